package com.welsaza.views;

/** AxisDescriptor describes the axis of a graph */
public interface AxisDescriptor {
	/** 
	 * Returns a description of the axis. 
	 * @param value the graph value
	 * @return the description that is shown in the graph; if null nothing is shown
	 */
	public abstract String getLabelFor(int value);
}
