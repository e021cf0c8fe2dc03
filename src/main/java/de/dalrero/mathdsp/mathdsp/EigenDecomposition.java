package de.dalrero.mathdsp.mathdsp;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 * Eigenvalues of a real square matrix (done by Jama).
 */
public class EigenDecomposition {

	private final Jama.EigenvalueDecomposition eig;

	public EigenDecomposition(Matrix a) {
		// The decomposition is computed once here; both getters return Jama's stored results.
		eig = new Jama.EigenvalueDecomposition(new Jama.Matrix(a.toArray()));
	}

	/**
	 * @return the real parts of the eigenvalues
	 */
	public final double[] getRealEigenvalues() {
		// Index i here pairs with index i of getImagEigenvalues.
		return eig.getRealEigenvalues();
	}

	/**
	 * @return the imaginary parts of the eigenvalues
	 */
	public final double[] getImagEigenvalues() {
		return eig.getImagEigenvalues();
	}
}
