/*
 * Evaluates a scaled, offset Lorentzian peak at each x; setParameters keeps only the peak position
 * p[1].
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.ObjectiveFunction;

public final class LorentzianModel implements ObjectiveFunction
{	private double center=1.0;
	public final double getCenter(){return this.center;}

	@Override
	public final double[] evaluate(double[] p, double[] x)
	{	double[] ret=new double[x.length];
		// Per point: p[0]/(pi*p[2]*(1+((x-p[1])/p[2])^2)) + p[3]; p needs four entries.
		for(int i=0;i<ret.length;i++)	//Lorentz
		{	ret[i]=p[0]*
			((double)1/((1+(x[i]-p[1])*(x[i]-p[1])/(p[2]*p[2]))*p[2]*Math.PI))+p[3];
		}
		return ret;
	}
	@Override
	public final void setParameters(double[] p){center=p[1];}
}
