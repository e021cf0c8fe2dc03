package de.dalrero.mathdsp.mathdsp.triangulation;

/**
 * A point in the plane.
 */
public class Point {

	/**
	 * Both coordinates are final, so a Point never changes after construction.
	 */
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
