/*
 * Stand-in for the GraphView 3.x library, which no registry serves at that version: a small
 * replacement with only the members that GraphsActivity calls.
 */
package com.jjoe64.graphview;

/**
 * Sizes and grid of a GraphView.
 */
public class GraphViewStyle {

	public enum GridStyle {
		BOTH, HORIZONTAL
	}

	private int legendWidth = 120;
	private float textSize = 20f;
	private GridStyle gridStyle = GridStyle.BOTH;

	public int getLegendWidth() {
		return legendWidth;
	}

	public void setLegendWidth(int legendWidth) {
		this.legendWidth = legendWidth;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public GridStyle getGridStyle() {
		return gridStyle;
	}

	public void setGridStyle(GridStyle gridStyle) {
		this.gridStyle = gridStyle;
	}
}
