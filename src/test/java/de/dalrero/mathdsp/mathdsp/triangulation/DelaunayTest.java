/*
 * Triangulates scattered points and interpolates values that lie on a plane. The result must match
 * the plane exactly at an interior point and be NaN outside the points. Collinear points must
 * raise DelaunayException.
 */
package de.dalrero.mathdsp.mathdsp.triangulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelaunayTest {

	@Test
	void interpolatesAPlaneExactlyInsideTheHull() throws DelaunayException {
		// scattered points on axes of very different scale, as frequency against |Z|
		List<Point> points = new ArrayList<Point>();
		double[] values = new double[12];
		for (int i = 0; i < values.length; i++) {
			// Multiplying by 7 and by 5 modulo 12 visits each of 0..11 once, so x takes 12
			// distinct values in 100..90100 and y 12 distinct values in 0.5..1.5. For i = 1, x is
			// about 57373 and y about 0.955.
			double x = 100 + 9e4 * ((i * 7) % 12) / 11.0, y = 0.5 + (i * 5 % 12) / 11.0;
			points.add(new Point(x, y));
			// The values are linear in x and y, so linear interpolation inside any triangle
			// reproduces them up to rounding.
			values[i] = 2e-5 * x - 3 * y + 1;
		}
		Delaunay d = new Delaunay(points);
		d.triangulate();
		// The point (45100, 1.0) is the middle of both ranges. The point x = 2e5 lies beyond the
		// largest x of 90100.
		double[] result = d.interpolate(values, Arrays.asList(new Point(45100, 1.0), new Point(2e5, 1.0)));
		assertArrayEquals(new double[] {2e-5 * 45100 - 3 + 1}, new double[] {result[0]}, 1e-9);
		assertTrue(Double.isNaN(result[1]), "outside the points");
	}

	@Test
	void pointsOnALineCantBeTriangulated() {
		Delaunay d = new Delaunay(Arrays.asList(new Point(0, 0), new Point(1, 1), new Point(2, 2)));
		// Three points on one line enclose no triangle.
		assertThrows(DelaunayException.class, d::triangulate);
	}
}
