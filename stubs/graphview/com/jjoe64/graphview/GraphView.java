/*
 * Stand-in for the GraphView 3.x library, which no registry serves at that version: a small
 * replacement with only the members that GraphsActivity calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph of one or more series, scaled to the bounds of all their points, with a grid, labels
 * made by the CustomLabelFormatter and an optional legend.
 */
public abstract class GraphView extends View {

	public static class GraphViewData {
		final double x;
		final double y;

		public GraphViewData(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	public enum LegendAlign {
		TOP, BOTTOM
	}

	private static final int GRID_LINES = 4;

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle style = new GraphViewStyle();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showLegend;
	private LegendAlign legendAlign = LegendAlign.TOP;
	private CustomLabelFormatter labelFormatter;

	private double minX, maxX, minY, maxY;
	private float left, top, width, height;

	/**
	 * This stub extends View directly, while the library's GraphView is a LinearLayout holding
	 * separate label and content views.
	 */
	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendAlign(LegendAlign legendAlign) {
		this.legendAlign = legendAlign;
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void setCustomLabelFormatter(CustomLabelFormatter labelFormatter) {
		this.labelFormatter = labelFormatter;
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint);

	protected float toScreenX(double x) {
		return left + (float) ((x - minX) / (maxX - minX) * width);
	}

	protected float toScreenY(double y) {
		return top + height - (float) ((y - minY) / (maxY - minY) * height);
	}

	private String label(double value, boolean isValueX) {
		String s = labelFormatter != null ? labelFormatter.formatLabel(value, isValueX) : null;
		return s != null ? s : String.valueOf(value);
	}

	private void computeBounds() {
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		minY = 0;
		maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.x);
				maxX = Math.max(maxX, d.x);
				minY = Math.min(minY, d.y);
				maxY = Math.max(maxY, d.y);
			}
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
		}
		if (maxX == minX)
			maxX = minX + 1;
		if (maxY <= minY)
			maxY = minY + 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bounds here always fit every point; the library also offers setViewPort and
		// setManualYAxisBounds, which this stub lacks.
		computeBounds();
		float textSize = style.getTextSize();
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1);

		float labelWidth = Math.max(paint.measureText(label(maxY, false)), paint.measureText(label(minY, false)));
		float legendHeight = showLegend ? (textSize + 8) * series.size() : 0;
		left = labelWidth + 8;
		top = textSize + (showLegend && legendAlign == LegendAlign.TOP ? legendHeight : 0);
		width = getWidth() - left - 8;
		height = getHeight() - top - textSize * 2 - (showLegend && legendAlign == LegendAlign.BOTTOM ? legendHeight : 0);

		if (title != null && title.length() > 0) {
			paint.setColor(Color.DKGRAY);
			canvas.drawText(title, left, textSize, paint);
		}

		// the grid with its labels
		for (int i = 0; i <= GRID_LINES; i++) {
			paint.setColor(Color.LTGRAY);
			float y = top + height * i / GRID_LINES;
			canvas.drawLine(left, y, left + width, y, paint);
			float x = left + width * i / GRID_LINES;
			if (style.getGridStyle() == GraphViewStyle.GridStyle.BOTH)
				canvas.drawLine(x, top, x, top + height, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(label(maxY - (maxY - minY) * i / GRID_LINES, false), 0, y + textSize / 2, paint);
			String xLabel = label(minX + (maxX - minX) * i / GRID_LINES, true);
			canvas.drawText(xLabel, Math.min(x, getWidth() - paint.measureText(xLabel)), top + height + textSize * 1.5f, paint);
		}

		for (GraphViewSeries s : series) {
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			drawSeries(canvas, s, paint);
		}

		if (showLegend) {
			float legendTop = legendAlign == LegendAlign.TOP ? textSize : top + height + textSize * 2;
			float legendLeft = getWidth() - style.getLegendWidth() - 8;
			for (int i = 0; i < series.size(); i++) {
				GraphViewSeries s = series.get(i);
				float y = legendTop + (textSize + 8) * i;
				paint.setColor(s.style.color);
				canvas.drawRect(legendLeft, y, legendLeft + textSize, y + textSize, paint);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(s.description, legendLeft + textSize + 8, y + textSize, paint);
			}
		}
	}
}
