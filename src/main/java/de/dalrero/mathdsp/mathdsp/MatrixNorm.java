package de.dalrero.mathdsp.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 * Frobenius norm of a matrix (the Euclidean norm for a vector): the square root of the sum of
 * the squares of all elements.
 */
public class MatrixNorm {

	private final double norm;

	public MatrixNorm(Matrix a) {
		// The norm is computed once at construction; later changes to the matrix are not
		// reflected.
		double sum = 0;
		for (double[] row : a.toArray()) {
			for (double v : row) sum += v * v;
		}
		norm = Math.sqrt(sum);
	}

	public final double getNorm() {
		return norm;
	}
}
