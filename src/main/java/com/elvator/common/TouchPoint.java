package com.elvator.common;

/**
 * One sampled touch position with its event time in milliseconds.
 */
public class TouchPoint {
	public final int x;
	public final int y;
	public final long t;

	public TouchPoint(int x, int y, long t) {
		this.x = x;
		this.y = y;
		this.t = t;
	}
}
