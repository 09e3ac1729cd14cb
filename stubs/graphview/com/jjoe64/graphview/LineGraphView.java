/*
 * Stand-in for the GraphView 3.x library, which no registry serves at that version: a small
 * replacement with only the members that GraphsActivity calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws each series as a line through its points.
 */
public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	/**
	 * This stub has no background fill or data-point drawing, which the library's LineGraphView
	 * offers.
	 */
	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint) {
		GraphViewData[] values = series.values;
		for (int i = 1; i < values.length; i++) {
			canvas.drawLine(toScreenX(values[i - 1].x), toScreenY(values[i - 1].y),
					toScreenX(values[i].x), toScreenY(values[i].y), paint);
		}
	}
}
