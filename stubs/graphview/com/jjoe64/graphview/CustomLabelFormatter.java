/*
 * Stand-in for the GraphView 3.x library, which no registry serves at that version: a small
 * replacement with only the members that GraphsActivity calls.
 */
package com.jjoe64.graphview;

/**
 * Turns an axis value into the label drawn beside the grid.
 */
public interface CustomLabelFormatter {
	String formatLabel(double value, boolean isValueX);
}
