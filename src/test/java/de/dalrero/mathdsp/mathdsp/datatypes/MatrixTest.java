/*
 * Exercises Matrix and its helpers on one symmetric 2x2 matrix, [[2,1],[1,3]]. Solving, inversion
 * and Gauss-Jordan reduction must all agree on the solution x = 1, y = 3. The eigenvalues are
 * checked against their closed form, and the QR factors must multiply back to a 3x2 matrix. A save
 * and load round trip must return the columns bit for bit, along with the column names and the
 * comment.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.mathdsp.mathdsp.EigenDecomposition;
import de.dalrero.mathdsp.mathdsp.QRDecomposition;
import de.dalrero.mathdsp.mathdsp.models.PolynomialFit;

class MatrixTest {

	/**
	 * Tolerance for results that pass through division or decomposition, where exact equality
	 * would fail on rounding.
	 */
	private static final double EPS = 1e-10;

	/**
	 * The matrix is symmetric, so its eigenvalues are real and getRealEigenvalues can be compared
	 * directly.
	 */
	private final Matrix a = new Matrix(new double[][] {{2, 1}, {1, 3}});

	@Test
	void solveAndInverse() {
		// 2x + y = 5, x + 3y = 10 -> x = 1, y = 3
		assertArrayEquals(new double[] {1, 3}, a.solve(new double[] {5, 10}), EPS);
		// A times its inverse must give the identity.
		Matrix product = a.times(a.inverse());
		// The identity is checked row by row because assertArrayEquals compares one-dimensional
		// arrays.
		assertArrayEquals(new double[] {1, 0}, product.getRow(0), EPS);
		assertArrayEquals(new double[] {0, 1}, product.getRow(1), EPS);
		// the augmented system reduced by Gauss-Jordan holds the solution in its last column
		Matrix rref = Matrix.gaussJordan(new Matrix(new double[][] {{2, 1, 5}, {1, 3, 10}}));
		// Column 2 is the right-hand side of the augmented system. Once the left block is reduced
		// to the identity, that column reads [1, 3].
		assertArrayEquals(new double[] {1, 3}, rref.getColumn(2), EPS);
	}

	@Test
	void decompositions() {
		// eigenvalues of [[2,1],[1,3]] are (5 -+ sqrt 5)/2
		double[] ev = new EigenDecomposition(a).getRealEigenvalues();
		// The expected values are in ascending order, about 1.382 and then 3.618, so the check
		// relies on the eigenvalues coming back in that order.
		assertArrayEquals(new double[] {(5 - Math.sqrt(5)) / 2, (5 + Math.sqrt(5)) / 2}, ev, EPS);
		Matrix b = new Matrix(new double[][] {{1, 2}, {3, 4}, {5, 6}});
		QRDecomposition qr = new QRDecomposition(b);
		Matrix qrProduct = qr.getQ().times(qr.getR());
		// b is not square, so reconstruction is checked on all three rows of Q times R.
		for (int i = 0; i < 3; i++) assertArrayEquals(b.getRow(i), qrProduct.getRow(i), EPS);
		// the straight-line fit solves its least squares problem through the QR decomposition
		assertEquals(3, new PolynomialFit(1, new double[] {0, 1, 2, 3}, new double[] {1, 4, 7, 10}).getCoefficient(0), EPS);
	}

	@Test
	void saveAndLoadKeepsTableAndComment(@TempDir Path dir) {
		Matrix m = new Matrix(2, 2);
		m.setColumn(0, new double[] {1, 2});
		// The value 1e-12 must survive the file. The round trip at the check below allows no
		// tolerance.
		m.setColumn(1, new double[] {-0.5, 1e-12});
		m.setColumnName(0, "frequencies");
		m.setColumnName(1, "open_real01");
		// The comment holds semicolons and a newline, and the loaded comment must match exactly,
		// so the file format has to keep both.
		m.setComment("1.0;Internal;line 1\nline 2");
		String file = new File(dir.toFile(), "cal.mat").getPath();
		assertEquals(true, m.save(file, true, false, true));
		Matrix loaded = Matrix.load(file);
		// A delta of 0 requires each written number to read back identically.
		assertArrayEquals(m.getColumn(1), loaded.getColumn(1), 0);
		assertArrayEquals(m.getLabels(), loaded.getLabels());
		assertEquals(m.getComment(), loaded.getComment());
	}
}
