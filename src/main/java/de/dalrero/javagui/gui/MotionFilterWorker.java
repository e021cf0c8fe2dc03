package de.dalrero.javagui.gui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

/**
 * Builds the motion filter U = I - (A·Aᵀ + λI)⁻¹·A·Aᵀ from boundarySensitivity, with λ
 * the motion parameter.
 */
final class MotionFilterWorker extends SwingWorker{
	
	private double motionParameter;
	
	private EitDataAnalyzerWindow owner;

	MotionFilterWorker(EitDataAnalyzerWindow parent, double val){
		this.owner=parent;
		motionParameter=val;
	}
	
	@Override
	public final void done() {
		// A failed or cancelled computation leaves the previous filter in place.
		try {
			get();
			System.out.println("Recomputation of MotionFilter is completed");
		} catch (ExecutionException failed) {
			System.err.println("Recomputation of MotionFilter failed: " + failed.getCause());
		} catch (InterruptedException | CancellationException cancelled) {
		}
	}

	@Override
	public final Object doInBackground() throws Exception {
		System.out.println("Recomputation of MotionFilter is started");
		// boundarySensitivity must be non-empty and rectangular, since the column count is taken
		// from row 0.
		Matrix A=new Matrix(owner.boundarySensitivity, owner.boundarySensitivity.length, owner.boundarySensitivity[0].length);
		Matrix Ap;
		Matrix I;
		Matrix AA;
		Matrix inv;
		Matrix U;
		Ap=A.transpose();
		AA=A.times(Ap);
		I=Matrix.identity(owner.boundarySensitivity.length, owner.boundarySensitivity.length);
		inv=I.scale(motionParameter);
		inv=AA.add(inv);
		
		// (AA + λI)⁻¹·AA is subtracted from I; a larger λ leaves U closer to I.
		U=I.subtract(inv.solve(AA));
		owner.regularizedInverse = U.toArray();
		return null;
	}

}
