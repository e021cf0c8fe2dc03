/*
 * Fits a polynomial of a given order to x/y pairs by building a Vandermonde matrix and solving it
 * through a QR decomposition. Coefficients are stored highest power first, which is the order
 * toString and getCoefficient rely on. clone rebuilds an instance with a copied coefficient array.
 */
package de.dalrero.mathdsp.mathdsp.models;

import de.dalrero.mathdsp.mathdsp.QRDecomposition;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

import java.text.DecimalFormat;

public final class PolynomialFit implements Cloneable
{	private int degree;
	private double[] coefficients;
	public PolynomialFit(int order, double[] x, double[] y)
	{	this.degree=order;
		coefficients=new double[degree+1];
		this.polyFit(x, y, order);
	}
	private PolynomialFit(int order, double[] coeff)
	{	this.degree=order;
		this.coefficients=new double[order+1];
		this.coefficients=coeff;
	}
	private void polyFit(double[] x, double[] y, int n)
	{	
		// On unequal lengths no fit runs and coefficients stay the zero array allocated by the
		// constructor.
		if(y.length != x.length){System.err.println("POLYFIT: X and Y vectors must be of equal length!"); return;}
		// Example: three points with order 5 reduce the degree to 2.
		if(x.length <= n){n=x.length-1;System.err.println("POLYFIT: At least (order+1) value pairs needed for fit - n was set to "+n);}
		this.degree=n;
		this.coefficients=new double[degree+1];
		
		Matrix vandermonde = new Matrix(x.length, n+1);
		// The rightmost column is all ones and each column to its left multiplies by x, so column
		// j holds x^(n-j); for x=3, n=2 the row is 9, 3, 1.
		for(int i=0;i<x.length;i++)vandermonde.set(i, n, 1);
		double[] xPowers=x.clone();	//expand X-values to matrix-polynome
		for(int j=n-1;j>=0;j--)
		{	for(int i=0;i<xPowers.length;i++)
			{	vandermonde.set(i, j, xPowers[i]*vandermonde.getValue(i,j+1));
			}
		}
		
		QRDecomposition qr;
		Matrix Q = (qr=new QRDecomposition(vandermonde)).getQ();
		Matrix R = qr.getR();
		// Infinite y values are overwritten with Double.MIN_VALUE in the caller's own array before
		// solving.
		for(int i=0;i<y.length;i++)
		{	if(Double.isInfinite(y[i])){y[i]=Double.MIN_VALUE;}
		}
		Matrix yVal = new Matrix(y,1).transpose();
		Matrix coeff=R.solve(Q.transpose().times(yVal));	//solve R*c = Q^T*y
		for(int i=0;i<=this.degree;i++)
		{	this.coefficients[i]=coeff.getValue(i,0);
		}
	}
	@Override
	public final String toString()
	{	StringBuffer sB=new StringBuffer();
		DecimalFormat format=new DecimalFormat("#0.##E0");
		sB.append("f(x)=");
		for(int i=0;i<this.degree;i++)
		{	sB.append(format.format(this.coefficients[i])+" * x^"+(this.degree-i));
			// The sign comes from the next coefficient: negatives print their own minus, so only a
			// space is added before them.
			if(this.coefficients[i+1]<0)	//calculate correct sign
			{	sB.append(" ");
			}
			else sB.append(" + ");
		}
		sB.append(format.format(this.coefficients[this.coefficients.length-1]));
		return sB.toString();	
	}
	public final double getCoefficient(int i){return this.coefficients[i];}
	@Override
    public final Object clone() throws CloneNotSupportedException
    {   PolynomialFit source = this;
        return new PolynomialFit(source.degree,source.coefficients.clone());
    }
}
