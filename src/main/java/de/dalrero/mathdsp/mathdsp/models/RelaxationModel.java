/*
 * Models an impedance spectrum from resistance, alpha and cutoff parameters, at frequencies given
 * as log10 values. spectrumAt uses the current fields, while evaluate builds a separate model from
 * p and keeps only each result's getAbs value.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.ObjectiveFunction;

public final class RelaxationModel implements ObjectiveFunction
{	private double resistance=0;
	private double alpha=0;
	private double cutoff=0;
	
	public RelaxationModel(double resistance, double alpha, double cutoff)
	{	this.resistance=resistance;
		this.alpha=alpha;
		this.cutoff=cutoff;
	}

	private Complex impedanceAt(double frequency)
	{	Impedance imp=Impedance.rcParallel(this.resistance*1000, 3.5000000000000003e-10);
		double cutoffEval=this.cutoff*100e3;
		double fEval=Math.pow(10,frequency);
		// The RC-parallel impedance is divided by c²/(c²−f²+i·f·c·(3−alpha)²), which multiplies it
		// by that denominator over c².
		Complex ret=imp.evaluate(fEval).divide(new Complex(cutoffEval*cutoffEval).divide((new Complex(-fEval*fEval+cutoffEval*cutoffEval).add((new Complex(0,fEval*cutoffEval*(3-this.alpha)*(3-this.alpha)))))));
		// Packs log10 of the magnitude and the phase into the returned Complex.
		return new Complex(Math.log10(ret.getAbs()),ret.phase(),(byte)0);		
	}
	public final Complex[] spectrumAt(double[] frequencies)
	{	Complex[] ret = new Complex[frequencies.length];
		for(int i=0;i<ret.length;i++)
		{	ret[i]=this.impedanceAt(frequencies[i]);
		}
		return ret;
	}


	@Override
	public final void setParameters(double[] p)
	{	this.resistance=p[0];
		this.alpha=p[1];
		this.cutoff=p[2];
	}
	/**calculates the impedance spectrum over the given frequencies
	 * @param p containing resistance, alpha (without negative sign), and cutoff-frequency
	 * @param fspace frequency space (log10)
	 * @return impedance magnitude values at given frequency space
	 */
	@Override
	public final double[] evaluate(double[] p, double[] fspace)
	{	double[] ret=new double[fspace.length];
		// A fresh model is used, so evaluate never changes this instance's fields; only
		// setParameters does.
		RelaxationModel func=new RelaxationModel(p[0], p[1], p[2]);
		for(int i=0;i<ret.length;i++)
		{	
			ret[i]=func.impedanceAt(fspace[i]).getAbs();
		}
		return ret;
	}
}
