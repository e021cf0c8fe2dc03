package de.dalrero.mathdsp.mathdsp.datatypes;

/**
 * A phasor is a complex number given by its magnitude and phase.
 * 
 * <p>
 * Optionally a frequency (f) in Hz and the corresponding radians frequency
 * (omega = 2*\u03C0*f) are stored.
 * </p>
 */
public final class Phasor implements Cloneable{
	/**
	 * constructor
	 */
	public Phasor(){
		this.magnitude= 0;
		this.phaseDegree= 0;
		this.phaseRadians= 0;
		this.frequency= Double.NaN;
		this.omega= Double.NaN;
	}
	/**
	 * constructor
	 */
	public Phasor(double magnitude, double phaseDegree){
		this.magnitude= magnitude;
		this.phaseDegree= phaseDegree;
		this.phaseRadians= Math.toRadians(phaseDegree);
		this.frequency= Double.NaN;
		this.omega= Double.NaN;
	}
	/**
	 * constructor
	 * @param frequency the frequency in Hz
	 */
	public Phasor(double magnitude, double phaseDegree, double frequency){
		this.magnitude= magnitude;
		this.phaseDegree= phaseDegree;
		this.frequency= frequency;
		this.omega= this.frequency*2*Math.PI;
		this.phaseRadians= Math.toRadians(phaseDegree);
	}
	/**
	 * constructor
	 */
	public Phasor(double magnitude){
		this.magnitude= magnitude;
		this.phaseDegree= 0;
		this.frequency= Double.NaN;
		this.omega= Double.NaN;
	}
	/**
	 * Instance variable for the amplitude of a phasor.
	 */
	private double magnitude;
	/**
	 * Instance variable for the phase of a phasor (<code>\u03A6</code>).
	 */
	private double phaseDegree, phaseRadians;
	/**
	 * instance variable for frequency (f) in Hz.
	 */
	private double frequency;
	/**
	 * instance variable for radians frequency (omega= f*2\u03C0)
	 */
	private double omega;
	/**
	 * @return the frequency (f) in Hz or Double.Nan if the frequency is not defined
	 */
	public final double getFrequency(){
		return this.frequency;
	}
	/**
	 * converts to a Complex object
	 * 
	 * @return Complex
	 */
	public final Complex toComplex(){
		return new Complex(this.magnitude, this.phaseDegree, (byte) 0);
	}
	public final Complex toComplexCopy(){
		return new Complex(this.magnitude, this.phaseDegree, (byte) 0);
	}
	/**
	 * @return the internal representation with magnitude < angle "<"  e.g.: 1<60deg
	 */
	@Override
	public final String toString(){
		return this.magnitude +"<"+ this.phaseDegree +"deg";
	}
	/**
	 * Return a phasor from the given string.
	 * <p>
	 *  The phasor is in the form "magnitude&lt;phase"; instead of '&lt;' an 'L' may be used.
	 *  The phase is given in degrees, optionally followed by 'd' or 'D', or in radians
	 *  when followed by 'r' or 'R'.
	 *  </p>
	 */
	public static Phasor parse(String str) {
		Phasor ph = new Phasor();

		str = str.trim();

		int idx = str.indexOf('<');
		if (idx == -1) {
			idx = str.indexOf('L');
			if (idx == -1) {
				throw new IllegalArgumentException("no angle symbol, <, in the string, ss");
			}
		}
		
		// Units are searched in the whole string, so a 'd' or 'r' anywhere, even in the magnitude,
		// is taken as the unit marker.
		int degidx = str.indexOf('d');
		
		if (degidx == -1) {
			degidx = str.indexOf('D');
		}
		int radidx = str.indexOf('r');
		
		if (radidx == -1) {
			radidx = str.indexOf('R');
		}

		String magstr = str.substring(0, idx);
		ph.magnitude = Double.parseDouble(magstr);
		if (degidx != -1 && radidx == -1) {
			ph.phaseDegree = Double.parseDouble(str.substring(idx + 1, degidx));
			ph.phaseRadians = Math.toRadians(ph.phaseDegree);
		}
		if (degidx == -1 && radidx == -1) {
			ph.phaseDegree = Double.parseDouble(str.substring(idx + 1));
			ph.phaseRadians = Math.toRadians(ph.phaseDegree);
		}
		// When both markers are present, radians take precedence.
		if (radidx != -1) {
			ph.phaseRadians = Double.parseDouble(str.substring(idx + 1, radidx));
			ph.phaseDegree = Math.toDegrees(ph.phaseRadians);
		}
	
		return ph;
	}
	@Override
	public final int hashCode() {
		long lmagnt = Double.doubleToLongBits(this.magnitude);
		long lphase = Double.doubleToLongBits(this.phaseDegree);
		int hmagnt = (int)(lmagnt ^ (lmagnt >>> 32));
		// Magnitude and phase are weighted differently so swapping them usually changes the hash;
		// equals is not overridden, so equal phasors are still different keys.
		int hphase = (int)(lphase ^ (lphase >>> 32));
                return (6 * (hmagnt / 10)) + (4 * (hphase / 10));
	}
	/**
	 * @return an array whose entries all refer to the same unity phasor
	 */
	public static Phasor[] createUnitArray(int length){
		Phasor[] phasorArray= new Phasor[length];
		Phasor unityPh= new Phasor();
		unityPh.magnitude= 1;
		unityPh.phaseDegree= 0;
		unityPh.phaseRadians= Math.toRadians(0);
		for(int i=0; i<length; i++){
			phasorArray[i]= unityPh;
		}
		return phasorArray;
	}
	
	/**
	 * The copy drops frequency and omega, leaving them NaN.
	 */
	public final Phasor copy(){
		if(this==null)
			return null;
		Phasor p= new Phasor();
		p.magnitude= this.magnitude;
		p.phaseDegree= this.phaseDegree;
		p.phaseRadians= this.phaseRadians;
		return p;
	}
	
	/**
	 * Operation divide
	 * @return this phasor divided by the phasor r.
	 */
	public final Phasor divide(Phasor r){
		// Keeps this phasor's frequency; the result has frequency NaN when this one has none.
		double mag= magnitude/r.magnitude;
		double pha= phaseDegree-r.phaseDegree;
		return new Phasor(mag,pha, frequency);
	}
	/**
	 * Operation power h to the power of n
	 * @return the phasor h to the power of n
	 */
	public static Phasor power(Phasor h, int n){
		double mag= Math.pow(h.magnitude, n);
		double pha= n*h.phaseDegree;
		return new Phasor(mag,pha, h.frequency);
	}
	/**
	 * return a Phasor with set to unity: magnitude=1, theta =0
	 * @return unity phasor
	 */
	public static Phasor unity(){
		Phasor un= new Phasor();
		un.magnitude= 1;
		un.phaseDegree= un.phaseRadians= 0;
		return un;
	}
	@Override
	public final Object clone() throws CloneNotSupportedException {
		Phasor p= (Phasor) null;
		p= new Phasor();
		p.magnitude= magnitude;
		p.phaseDegree= phaseDegree;
		p.phaseRadians= phaseRadians;
		p.frequency= frequency;
		// The first omega value is overwritten; the copy gets omega and a frequency recomputed
		// from it.
		p.omega= frequency*(2*Math.PI);
		p.omega= omega;
		p.frequency= p.omega/(2*Math.PI);
		return p;
	}
}
