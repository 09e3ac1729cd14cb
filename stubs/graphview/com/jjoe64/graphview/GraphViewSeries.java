/*
 * Stand-in for the GraphView 3.x library, which no registry serves at that version: a small
 * replacement with only the members that GraphsActivity calls.
 */
package com.jjoe64.graphview;

/**
 * A named series of points drawn in one colour and thickness.
 */
public class GraphViewSeries {

	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	final GraphView.GraphViewData[] values;

	/**
	 * Unlike the library's series, this stub has no appendData or resetData to change the points.
	 */
	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}
}
