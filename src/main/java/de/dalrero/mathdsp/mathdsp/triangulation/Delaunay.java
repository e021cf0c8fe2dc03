package de.dalrero.mathdsp.mathdsp.triangulation;

import java.util.ArrayList;
import java.util.List;

/**
 * Delaunay triangulation of scattered points (Bowyer-Watson) and linear interpolation of values
 * given at the points on the triangles.
 */
public class Delaunay {

	private final List<Point> points;
	/** triangles as indices into points */
	private final List<int[]> triangles = new ArrayList<int[]>();

	public Delaunay(List<Point> points) {
		// Copying means later changes to the caller's list can't shift the indices stored in
		// triangles.
		this.points = new ArrayList<Point>(points);
	}

	/**
	 * Triangulates the points.
	 * @throws DelaunayException for fewer than three points or when all points lie on a line
	 */
	public final void triangulate() throws DelaunayException {
		int n = points.size();
		if (n < 3) throw new DelaunayException("at least three points are needed, got " + n);
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point p : points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		// coordinates are scaled to the unit square so that far different axis ranges work
		double sx = maxX > minX ? maxX - minX : 1, sy = maxY > minY ? maxY - minY : 1;
		// Slots 0 to n-1 hold the scaled points, and slots n, n+1 and n+2 hold the corners of the
		// enclosing triangle.
		double[][] v = new double[n + 3][];
		for (int i = 0; i < n; i++) v[i] = new double[] {(points.get(i).x - minX) / sx, (points.get(i).y - minY) / sy};
		// a triangle holding the unit square
		v[n] = new double[] {-10, -10};
		v[n + 1] = new double[] {20, -10};
		v[n + 2] = new double[] {0.5, 20};
		List<int[]> tris = new ArrayList<int[]>();
		// Starting from the enclosing triangle alone means every point falls inside some
		// triangle's circumcircle.
		tris.add(new int[] {n, n + 1, n + 2});
		// Each step removes the triangles whose circumcircle holds point p and refills the hole
		// with a fan of triangles around p.
		for (int p = 0; p < n; p++) {
			List<int[]> bad = new ArrayList<int[]>();
			for (int[] t : tris) {
				if (inCircumcircle(v[t[0]], v[t[1]], v[t[2]], v[p])) bad.add(t);
			}
			List<int[]> edges = new ArrayList<int[]>();
			for (int[] t : bad) {
				for (int e = 0; e < 3; e++) {
					// An edge of a bad triangle that no other bad triangle shares lies on the
					// boundary of the hole.
					int a = t[e], b = t[(e + 1) % 3];
					boolean shared = false;
					for (int[] o : bad) {
						// The reference compare keeps t from matching itself.
						if (o != t && contains(o, a) && contains(o, b)) shared = true;
					}
					if (!shared) edges.add(new int[] {a, b});
				}
			}
			// Equality on int[] is identity, so only the exact bad arrays are removed.
			tris.removeAll(bad);
			for (int[] e : edges) tris.add(new int[] {e[0], e[1], p});
		}
		triangles.clear();
		for (int[] t : tris) {
			// This drops triangles that touch an enclosing corner, and slivers whose scaled area
			// is at most 1e-14.
			if (t[0] < n && t[1] < n && t[2] < n && Math.abs(area(v[t[0]], v[t[1]], v[t[2]])) > 1e-14) triangles.add(t);
		}
		if (triangles.isEmpty()) throw new DelaunayException("the points lie on a line");
	}

	/**
	 * Interpolates linearly on the triangles.
	 * @param values value at each point of the triangulation
	 * @param query points to interpolate at
	 * @return the interpolated values, NaN outside the triangulated area
	 */
	public final double[] interpolate(double[] values, List<Point> query) {
		double[] ret = new double[query.size()];
		for (int q = 0; q < ret.length; q++) {
			Point p = query.get(q);
			ret[q] = Double.NaN;
			// With no triangles, every result stays NaN.
			for (int[] t : triangles) {
				Point a = points.get(t[0]), b = points.get(t[1]), c = points.get(t[2]);
				// The barycentric weights use the unscaled points. Scaling each axis is affine, so
				// the weights match the scaled triangulation.
				double det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
				double l1 = ((b.y - c.y) * (p.x - c.x) + (c.x - b.x) * (p.y - c.y)) / det;
				double l2 = ((c.y - a.y) * (p.x - c.x) + (a.x - c.x) * (p.y - c.y)) / det;
				double l3 = 1 - l1 - l2;
				// A slight negative tolerance lets points on a shared edge match. The first
				// matching triangle wins.
				double eps = -1e-9;
				if (l1 >= eps && l2 >= eps && l3 >= eps) {
					// values is indexed like points and needs at least as many entries.
					ret[q] = l1 * values[t[0]] + l2 * values[t[1]] + l3 * values[t[2]];
					break;
				}
			}
		}
		return ret;
	}

	private static boolean contains(int[] t, int i) {
		return t[0] == i || t[1] == i || t[2] == i;
	}

	/**
	 * This is the signed area, positive for counter-clockwise corners. For example, (0,0), (1,0),
	 * (0,1) gives 0.5.
	 */
	private static double area(double[] a, double[] b, double[] c) {
		return ((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2;
	}

	private static boolean inCircumcircle(double[] a, double[] b, double[] c, double[] p) {
		double ax = a[0] - p[0], ay = a[1] - p[1];
		double bx = b[0] - p[0], by = b[1] - p[1];
		double cx = c[0] - p[0], cy = c[1] - p[1];
		// This is the in-circle determinant with p moved to the origin. For counter-clockwise a,
		// b, c it is positive when p lies inside.
		double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
				+ (cx * cx + cy * cy) * (ax * by - bx * ay);
		// the sign of the determinant depends on the orientation of the triangle
		return area(a, b, c) > 0 ? det > 0 : det < 0;
	}
}
