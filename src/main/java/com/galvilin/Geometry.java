package com.galvilin;

import android.graphics.Point;

/**
 * Plane geometry for touch handling, in screen coordinates (y grows downward).
 */
public final class Geometry {

	/**
	 * Straight-line distance between (x1, y1) and (x2, y2), rounded down.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The cast rounds down, so points one step apart diagonally give sqrt(2) = 1.41, which
		// becomes 1.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Direction from p to q in radians, from -PI to PI: 0 points right and PI / 2 points down, so
	 * p + r * (cos, sin) of the result lies on the way to q.
	 */
	public static double angle(Point p, Point q) {
		// atan2 takes y first; with y down, a positive result turns clockwise.
		return Math.atan2(q.y - p.y, q.x - p.x);
	}
}
