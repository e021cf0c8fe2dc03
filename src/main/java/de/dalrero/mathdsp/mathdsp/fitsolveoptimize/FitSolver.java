/*
 * fitPoles fits complex response samples Zm at angular frequencies Freqeuncy with a two-pole model
 * seeded from real initial poles, and polesInitial must hold at least two values. Each iteration
 * solves a normal-equation system, and when its scale term is non-negligible it replaces the poles
 * with eigenvalues of a 2x2 matrix. A final least-squares pass then solves for residues at the
 * settled poles. buildSpiFrame sizes its frame from the addressBits and dataBits fields, which
 * buildInitFrame resets to 16.
 */
package de.dalrero.mathdsp.mathdsp.fitsolveoptimize;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.EigenDecomposition;
import de.dalrero.mathdsp.mathdsp.MatrixNorm;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

public class FitSolver {
	public static double[][] fitPoles(double[] Freqeuncy, Complex[] Zm, double[] polesInitial,
			int MAXiteration, boolean isShow) throws Exception {
		
		double normZm = MathUtil.norm(Zm);
		Complex[] poles = new Complex[polesInitial.length];
		for(int i = 0; i < poles.length; i++){
			poles[i] = new Complex(polesInitial[i],0);
		}
		
		
		double dTilde = 0;
		int numFreqs = Freqeuncy.length;
		
		// Rows 0..numFreqs-1 hold real parts, the next numFreqs rows hold imaginary parts, and the
		// last row is a normalization row. Columns 0-1 hold residue terms, 2-3 hold the
		// Zm-weighted terms and column 4 holds the scale term.
		Matrix A = new Matrix(2*numFreqs+1, 5,0.0);
		Matrix d = new Matrix(2*numFreqs+1, 1,0.0);
		Complex num1 = new Complex(1,0);

		for(int k = 0; k < MAXiteration; k++){
			
			for(int i = 0; i < 2; i++){
				A.set(2*numFreqs, i+2, 0);
			}
			for(int n = 0; n < numFreqs; n++){
				Complex num = new Complex(0,Freqeuncy[n]);
				for(int m = 0; m < 2; m++){
					Complex denom1 = num1.divide( (num.subtract(poles[m])) );
					Complex denom2 = Zm[n].divide( (num.subtract(poles[m])) ).scale(-1);
					A.set(n, m, denom1.getReal());
					A.set(n+numFreqs,m,denom1.getImag());
					A.set(n, m+2, denom2.getReal());
					A.set(n+numFreqs,m+2,denom2.getImag());
					
					// Together with normZm in the last entry of d, this row keeps the
					// least-squares solution away from all zeros.
					A.set(2*numFreqs, m+2, A.getValue(2*numFreqs, m+2)+ denom1.getReal()*(normZm/numFreqs));
					if(m == 0){
						A.set(n, 4, -Zm[n].getReal());
						A.set(n+numFreqs,4,-Zm[n].getImag());
					}
				}
			}
			
			A.set(2*numFreqs, 4, normZm);
		
			d.set(2*numFreqs, 0, normZm);
			
			Matrix At = A.transpose();
			Matrix AA = At.times(A);
			double[] sol = null;
			try {
				sol = AA.solve(At.times(d).getColumn(0));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// poles are only relocated if dTilde is not close to zero
			dTilde = sol[4];
			if (Math.abs(dTilde) < 1e-8) continue;
			
			Matrix residue = new Matrix(MathUtil.subArray(sol, 2, 2), 2);
			
			
			Matrix b = new Matrix(2,1,1.0/dTilde);
			Matrix base = Matrix.diagonal(poles.length,new double[]{poles[0].getReal(),poles[1].getReal()});
			// H = diag(real parts of poles) - b*residue^T, where each entry of b is 1/dTilde; the
			// eigenvalues of H become the next poles.
			Matrix H = base.subtract(b.times(residue.transpose()));
	
			EigenDecomposition eigDecom = null;
			try {
				eigDecom = new EigenDecomposition(H);
			} catch (Exception e) {
				e.printStackTrace();
			}
			double[] eigenReal = eigDecom.getRealEigenvalues();
			double[] eigenImag = eigDecom.getImagEigenvalues();
			for(int i = 0; i < poles.length; i++){
				poles[i].setReal(eigenReal[i]);
				poles[i].setImag(eigenImag[i]);
			}

			// Positive real parts are mirrored into the left half-plane.
			for (int i = 0; i < poles.length; i++) {
				if(poles[i].getReal() > 0) poles[i].setReal(-poles[i].getReal());
			}
			MatrixNorm n = new MatrixNorm(residue);
			// Iteration stops early once the residue norm falls below 1e-8.
			if (n.getNorm() < 1e-8) break;
			
			
		}
		

		// With the poles fixed, only the two residues remain unknown, so an ordinary stacked
		// real/imaginary least-squares solve suffices.
		Matrix A1 = new Matrix (2*numFreqs,2);
		Matrix d1 = new Matrix (2*numFreqs,1);
		for(int n = 0; n < numFreqs; n++){
			for(int m = 0; m < 2; m++){
				Complex denom = num1.divide( (new Complex(0,Freqeuncy[n]).subtract(poles[m])) );
				A1.set(n, m, denom.getReal());
				A1.set(n+numFreqs,m, denom.getImag());				
			}
			d1.set(n, 0, Zm[n].getReal());
			d1.set(n+numFreqs, 0, Zm[n].getImag());
		}

		Matrix A1t = A1.transpose();
		Matrix AA1 = A1t.times(A1);
		double[] xq = null;
		try {
			xq = AA1.solve(A1t.times(d1).getColumn(0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Row 0 returns the pole real parts, with imaginary parts dropped; row 1 returns the
		// residues.
		double[][] sol = {{poles[0].getReal(),poles[1].getReal()},MathUtil.subArray(xq,2,0)};
		
		

		return sol;
		
	}
	
	private int addressBits = 16;
	private int dataBits = 16;



	public byte[] buildInitFrame(int addressBits, int dataBits) {
		byte[] init;

		// The arguments are ignored and both fields are forced to 16.
		this.addressBits = 16;
		this.dataBits = 16;

		init = new byte[6];
		init[0] = (byte) 0x26;
		init[1] = (byte) 0x03;
		init[2] = (byte) 138;
		init[3] = (byte) 0x02;
		init[4] = (byte) 0x00;
		init[5] = (byte) 0x26;

		return init;
	}

	public byte[] buildSpiFrame(int[] address, int[] data) {
	
		byte [] out;
		long bits;

		bits = 0;
		for (int i = 0; i < 2; i++) {
			byte temp = (byte) address[i];
			bits += temp;
		    bits = bits << 8;
		}
		for (int i = 0; i < data.length; i++) {
			bits += (long) data[i];
			
			bits = bits<<8;
			
		}
		bits = bits>>8;
				
		// With 16+16 bits the length is 4+1+3=8, and out[1]=5, so the loop writes out[6] down to
		// out[2], least significant byte last.
		out = new byte[(int) Math.ceil((this.addressBits + this.dataBits) / 8.0) + 1 + 3];
		out[0] = 0x26;
		out[1] = (byte) (out.length - 3);
		out[2] = 0;
		out[out.length - 1] = out[0];
				
		for (int i = out[1] - 1; i >= 0; i--) {
			
			out[i + 2] = (byte) (bits & 0xFF);
			
			bits >>= 8;
		}
		return out;
	}
}
