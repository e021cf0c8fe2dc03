package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Serializable;

/**
 *	Description:
 *		Object representation of a Matrix with xy values (can be plotted in a XYPlot).
 */

public class XYData extends Signal implements Transferable, Serializable, Cloneable{

	static {
		// The created flavor is discarded, so this only runs the DataFlavor constructor once when
		// the class loads.
		new DataFlavor("application/x-java-jvm-local-objectref;class="+XYData.class.getCanonicalName(), "signalFlavor");
	}




public XYData(){
		super();
		data = new Matrix(0,2); //x+y
		data.setColumnName(0,"x");
		data.setColumnName(1,"y");
		this.xAxisTime = true;
	}

	
	public XYData(String name){
		this();
		this.name = name;
	}

	
	private XYData(Matrix data){
		super();
		this.data = data;
		length = data.getRowCount();
		this.xAxisTime = true;
	}

	
	private XYData(double[] x, double[] y){
		super();
		data = new Matrix(y.length,2);
		data.setColumn(0,x);
		data.setColumn(1,y);
		data.setColumnName(0,"x");
		data.setColumnName(1,"y");
		length = y.length;
		this.xAxisTime = true;
	}
	
	
	/**
	 * n and dt are not read; this always builds a single-row placeholder.
	 */
	private XYData(int n, double dt){
		super();
		length	= 1;
		data	= new Matrix(length,2);
		setTimeAxis(0,0);
		data.setColumnName(0,"x");
		data.setColumnName(1,"y");
		this.xAxisTime = true;
	}

	/*** returns a deep copy of this signal ***/
	public final XYData duplicate(){
		// The matrix is copied via data.copy(); name and description are shared as references,
		// which is harmless because strings are immutable.
		XYData dolli = new XYData(this.data.copy());
		dolli.length = this.length;
		dolli.name   = this.name;
		dolli.description = this.description;

		return dolli;
	}
	
	/*** ---------------- W R A P P I N G ---------------- ***/
	
	/*** performs the subSignal-method on the wrapped data ***/
	@Override
	public final Signal subSignal(int i, int i1){
		// Bounds may come in either order and are swapped. A start past the end yields the
		// placeholder, and the range is then clamped to [0, length-1], inclusive at both ends.
		if(i>i1){
			int buf = i;
			i = i1;
			i1 = buf;
		}
		
		if(i>this.length){
			return new XYData(1,0);
		}
		if(i<0) i = 0;
		if(i1>=this.length) i1 = this.length-1;
		// subArray receives the element count (i1+1-i) and then the start index.
		XYData w2    = new XYData(MathUtil.subArray(this.getX(),i1+1-i,i),MathUtil.subArray(this.getY(),i1+1-i,i));
		w2.setDescription(this.description);
		w2.setName(this.getName()+"_sub");
		return w2;
	}
	
	/*** gives a copy of this object ***/
	@Override
	public final Signal copy(){
		return this.duplicate();
	}
	
	/** java pattern for cloning ***/
	@Override
	public Object clone()
		 throws CloneNotSupportedException{
			return this.duplicate();
		}	
}
