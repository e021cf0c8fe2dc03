package de.dalrero.mathdsp.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 * QR decomposition A = Q*R of an m x n matrix with m >= n (Householder, done by Jama): Q is
 * m x n with orthonormal columns, R is n x n upper triangular.
 */
public class QRDecomposition {

	private final Jama.QRDecomposition qr;

	public QRDecomposition(Matrix a) {
		// Factorizes once; getQ and getR build their results from the stored factorization.
		qr = new Jama.QRDecomposition(new Jama.Matrix(a.toArray()));
	}

	public final Matrix getQ() {
		return new Matrix(qr.getQ().getArray());
	}

	public final Matrix getR() {
		return new Matrix(qr.getR().getArray());
	}
}
