package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.MathUtil;

/**
 * This class solves the linear equation system
 * of a network of 16 electrodes.
 */
public final class ElectrodeSolver
extends PhasorBase {

//===============> Member Variables <===============================================================
	/**
	 * Result of the last solve.
	 */
	private double[] excitation;
	/**
	 * Partial Result Term.
	 */
	private double[] partialTerm;
	/**
	 * Switch dependent Term.
	 */
	private double[] currentTerm;	
	/**
	 * Excitation Vector.
	 */
	private double[] excitationVector;
	/**
	 * First block of the solution vector.
	 */
	private double[] responseA;
	/**
	 * Second block of the solution vector.
	 */
	private double[] responseB;
	/**
	 * Third block of the solution vector.
	 */
	private double[] responseC;
	/**
	 * Fourth block of the solution vector.
	 */
	private double[] responseD;
	/**
	 * Coefficient.
	 */
	private double[] coefficientA;
	/**
	 * Coefficient.
	 */
	private double[] coefficientB;
	/**
	 * Coefficient.
	 */
	private double[] coefficientC;
	/**
	 * Coefficient.
	 */
	private double[] coefficientD;
	/**
	 * Coefficient.
	 */
	private double[] coefficientE;
	/**
	 * System Matrix for Solving.
	 */
	private Matrix systemMatrix;
	/**
	 * Output Matrix.
	 */
	private Matrix outputMatrix;
	/**
	 * Electrode Switch States.
	 */
	private boolean[] switchStates;
	/**
	 * Scaling Factor.
	 */
	private double scaleFactor;
	
	
//===============> Constructors and Initialization <================================================

	/**
	 * Creates a new ElectrodeSolver object.
	 */
	public ElectrodeSolver() {
		this(100.0, 620.0, 68.0, 196.0, 6.2);
	}
	/**
	 * Creates a new ElectrodeSolver object.
	 * @param defaultA double
	 * @param defaultB double
	 * @param defaultC double
	 * @param defaultD double
	 * @param defaultE double
	 */
	private ElectrodeSolver(double defaultA, double defaultB, double defaultC, double defaultD, double defaultE) {
		super();
		
		// Construct
		excitation = new double[16];
		partialTerm = new double[16];
		currentTerm = new double[16];
		excitationVector = new double[16];
		responseA = new double[16];
		responseB = new double[16];
		responseC = new double[16];
		responseD = new double[16];
		coefficientA = new double[16];
		coefficientB = new double[16];
		coefficientC = new double[16];
		coefficientD = new double[16];
		coefficientE = new double[16];
		switchStates = new boolean[4];
		scaleFactor = 1.0;
		
		
		// Initialize
		switchStates[0] = false;
		switchStates[1] = false;
		switchStates[2] = false;
		switchStates[3] = false;
		
		for (int i = 0; i < 16; i++) {
			coefficientA[i] = 100.0;
			coefficientB[i] = 620.0;
			coefficientC[i] = 68.0;
			coefficientD[i] = 196.0;
			coefficientE[i] = 6.2;
		}
			
		this.buildSystem();
	}
	
	
//===============> User Accessible Methods <========================================================
	/**
	 * Solves the equation system for the given excitation.
	 * @param u double[]
	 * @param swA boolean
	 * @param swB boolean
	 * @param swC boolean
	 * @param swD boolean
	 * @return double[]
	 */
	public final double[] solve(double[] u, boolean swA, boolean swB, boolean swC, boolean swD) {
		// Returns null instead of throwing when u does not have exactly 16 entries, so callers
		// must check the result.
		if (u.length != 16) {
			return null;
		}
		
		if (MathUtil.sum(u) != 0) {
			return null;
		}
		
		// Save Switch States
		switchStates[0] = swA;
		switchStates[1] = swB;
		switchStates[2] = swC;
		switchStates[3] = swD;
		
		// Get Matrices for Solving equation system
		this.buildSystem();
		
		// Prepare x = -A\(B*u)
		Matrix vec = new Matrix(16, 1);
		// u becomes a 16x1 column so it can be multiplied by outputMatrix, whose columns are the
		// 16 excitation inputs.
		for (int i = 0; i < 16; i++) {
			vec.set(i, 0, u[i]);
		}
		
		// Solve: x = -A\(B*u)
		double[] x = MathUtil.scale(systemMatrix.solve(outputMatrix.times(vec).getColumn(0)), -1.0);
		
		// Assign Voltages of Interest
		for (int i = 0; i < 16; i++) {
			// x holds 64 unknowns in four blocks of 16, one block for each 16-column group of
			// systemMatrix.
			excitationVector[i] = u[i];
			responseA[i] = x[i];				// First block of the solution
			responseB[i] = x[i+(16*1)];	// Second block of the solution
			responseC[i] = x[i+(16*2)];	// Third block of the solution
			responseD[i] = x[i+(16*3)];	// Fourth block of the solution
		}

		/**
		 * I(1:16) = -coeff_{A} .* u(1:16) - coeff_{B} .* x_{1}(1:16) - coeff_{C} .* x_{2}(1:16);
		 */
		for (int i = 0; i < 16; i++) {
			// Uses the same switch rule as buildSystem, so the current term matches the system
			// that was just solved.
			double tmp = coefficientC[i];
			// A closed switch j zeroes coefficient C of electrode 4*j
			for (int j = 0; j < switchStates.length; j++) {
				if (i == j * 4 && switchStates[j]) {
					tmp = 0;
				}
			}
			currentTerm[i] = -tmp*responseB[i];
			partialTerm[i] = -coefficientB[i]*responseA[i] + currentTerm[i];
			excitation[i] = -coefficientA[i]*excitationVector[i] + partialTerm[i];
		}
		
		// Scales the excitation array in place or returns a copy, depending on MathUtil.scale. The
		// unscaled values stay in the excitation field until the next solve.
		return MathUtil.scale(excitation, scaleFactor);
	}
	
	/**
	 * Builds the system matrix for solving.
	 */
	private void buildSystem() {
		// There are 64 rows: four equation blocks of 16. There are 80 columns: the first 16 are
		// the inputs u, and the other 64 are the unknowns.
		Matrix A = new Matrix(64, 5 * 16);
		
		/**
		 * Fill the four row blocks of the 64x80 network matrix.
		 */
		for (int i = 0; i < 16; i++) {
			A.set(i, i, -1);
			A.set(i, i+16, 1);
			// The predecessor index wraps around the ring, so electrode 0 is coupled to electrode
			// 15.
			int tmp = i-1;
			if (tmp < 0) {
				tmp = 15;
			}
			A.set(i, tmp+48, 1);
			A.set(i, i+48, -1);
			
			A.set(i+16, i+16, -1);
			A.set(i+16, i+32, 1);
			A.set(i+16, tmp+64, 1);
			A.set(i+16, i+64, -1);
			
			// The successor index wraps the same way, so electrode 15 is coupled to electrode 0.
			tmp = i+1;
			if (tmp == 16) {
				tmp =0;
			}
			A.set(i+32, i+16, coefficientB[i]);
			A.set(i+32, tmp+16, -coefficientB[tmp]);
			A.set(i+32, i+48, coefficientD[i]);
			A.set(i+32, i+48+16, -coefficientE[i]);
			
			double ii, it;
			ii = coefficientC[i];
			it = coefficientC[tmp];
			// Switch j only affects electrode 4*j, that is electrode 0, 4, 8 or 12, and zeroes its
			// C coefficient on either side of the coupling.
			for (int j = 0; j < switchStates.length; j++) {
				if (i == j * 4 && switchStates[j]) {
					ii = 0;
				}
				if (tmp == j * 4 && switchStates[j]) {
					it = 0;
				}
			}
			A.set(i+48, i+32, ii);
			A.set(i+48, tmp+32, -it);
			A.set(i+48, i+64, coefficientE[i]);
		}
		
		/**
		 * Build system matrices.
		 */
		systemMatrix = A.subMatrix(0, 16, A.getRowCount()-1, A.columnCount()-1);
		// Columns 0..15 form the input matrix. The systemMatrix taken above covers columns 16..79,
		// giving the 64x64 square matrix that solveVector needs.
		outputMatrix = A.subMatrix(0, 0, A.getRowCount()-1, 16-1);
	}
	
	/**
	 * Solves fourier coeficients of all injections.
	 * @param pathDistance int
	 * @param reciprocity boolean
	 * @param Ielectrode double
	 * @param swA boolean
	 * @param swB boolean
	 * @param swC boolean
	 * @param swD boolean
	 * @param matlabMode int
	 * @return double[]
	 */
	public final double[] computeSpectrum(int pathDistance, boolean reciprocity, double Ielectrode,
	boolean swA, boolean swB, boolean swC, boolean swD, int matlabMode) {
		
		double currentAmplitude = Ielectrode;
		double[] u;
		
		int electrodeIndex;
		
		int[] electrodeChannels = new int[16];
		
		for (int i = 0; i < 16; i++) {
			// Channel numbers are 1-based, while the array indices are 0-based.
			electrodeChannels[i] = i + 1;
		}
		
		FrequencySpectrum[][] dummyDiagData = new FrequencySpectrum[16][16];
		Complex[] dummyMeasData = null;
		
		for (int i = 0; i < 16; i++) {
			u = new double[16];
			u[i] = currentAmplitude;
			// The sink electrode is (1 + i + pathDistance) mod 16. For example, i = 15 and
			// pathDistance = 0 give 0. If the result equals i, u[i] is overwritten with -I, the
			// sum is no longer zero, solve returns null, and diagVals[k] fails.
			electrodeIndex = (1 + i + pathDistance) % 16;
			u[electrodeIndex] = -currentAmplitude;
			double[] diagVals = solve(u, swA, swB, swC, swD);
			/**
			 * Build spectrum
			 */
			for (int k = 0; k < 16; k++) {
				// Each electrode value is wrapped as a one-bin spectrum at frequency 1.0, the form
				// EitData.computeMeasurements accepts.
				Complex[] fs = new Complex[1];
				double[] frq = new double[1];
				fs[0] = new Complex(diagVals[k]);
				frq[0] = 1.0;
				dummyDiagData[i][k] = new FrequencySpectrum(fs, frq);
			}
		}

		dummyMeasData = EitData.computeMeasurements(pathDistance, 0, reciprocity, electrodeChannels, dummyDiagData);
		
		return Complex.realParts(dummyMeasData);
	}
	
	/**
	 * Sets the scaling factor.
	 * @param d double
	 */
	public final void setScalingFactor(double d) {
		scaleFactor = d;
	}
	
}
