package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.mathdsp.filter.average.Averager;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class represents a channel of a TraceData object.
 *
 */
public final class  Trace{

	/**
	 * channel is a node of a tree which has it's parent equals to the root of the tree to which the channel is related.
	 */
	private DefaultMutableTreeNode	channel;	// the tree node of the related channel
	private String[]				subChannels;// the channel(s) of the related tree
	private int						channelNumber	= Integer.MIN_VALUE;
	private int						averageCount;
	private TraceType 				traceType;	// type of the channel; either a "normal" channel or a measurement averager
	private Averager				averager;
	private boolean					dirty;
	public	enum TraceType {EXISTING, CURRENT, AVERAGE};

	/**
	 * A null spectra array leaves frequencies and the average unset, so getSpectrum must not be
	 * called until addSpectrum has run. In other cases the frequency axis comes from spectra[0].
	 */
	public Trace(DefaultMutableTreeNode channel, TraceType traceType, FrequencySpectrum[] spectra, int noAvg){
		this.channel=channel;
		this.traceType=traceType;
		this.dirty=true;
		this.averageCount	= noAvg;
		this.averager	= new Averager(noAvg);
		if(spectra==null) return;	// sth went wrong. could not access data
		frequencies = spectra[0].getFrequencies();
		// AVERAGE traces feed each spectrum to the averager one by one. Other types add only one
		// pre-averaged spectrum.
		if(traceType==TraceType.AVERAGE){		// if this is the average/result trace item, all spectra that are related to the global id have to be averaged
			// The same tmp instance is refilled for every spectrum, so the loop is only valid if
			// Averager.add keeps no reference to it.
			Matrix tmp = new Matrix(spectra[0].phasors.length,2);
			for(int i=0; i<spectra.length; i++){	// add and average the spectra
				tmp.setColumn(0, spectra[i].getReal());
				tmp.setColumn(1, spectra[i].getImag());
				averager.add(tmp);
			}
		}else{
			addSpectrum(FrequencySpectrum.average(spectra));
		}
	}

	private double[] frequencies;

	public final void addSpectrum(FrequencySpectrum spec){
		Matrix tmp = new Matrix(spec.phasors.length,2);
		tmp.setColumn(0, spec.getReal());
		tmp.setColumn(1, spec.getImag());
		// A row-count change or an empty averager starts a fresh averager with the same count, and
		// the frequency axis is taken from this spectrum.
		if(averager.getAverage()==null || averager.getAverage().getRowCount()!=tmp.getRowCount()){
			averager = new Averager(averager.getCount());		// there was an error. clear average list
			frequencies = spec.getFrequencies();
		}
		averager.add(tmp);
		dirty=true;
	}

	public final FrequencySpectrum getSpectrum(){
		Matrix tmp = averager.getAverage();
		// Reading clears the dirty flag, and it is set again only by construction or addSpectrum.
		// resetAverager does not set it.
		dirty=false;
		return new FrequencySpectrum(tmp.getColumn(0),tmp.getColumn(1),frequencies);
	}

	public final boolean isDirty(){
		return dirty;
	}


	public final DefaultMutableTreeNode getChannel(){
		return channel;
	}

	public final void setChannelNumber(int channel){
		this.channelNumber	= channel;
	}

	public final int getChannelNumber(){
		return channelNumber;
	}

	public final String[] getSubChannels(){return subChannels;}
	public final void setSubChannels(String[] subChannel){this.subChannels=subChannel.clone();}
	public final void setSubChannels(int[] subChannel){
		if(subChannel==null) return;
		this.subChannels = new String[subChannel.length];
		for(int i = 0; i<subChannels.length;i++)
		  this.subChannels[i] = Integer.toString(subChannel[i]);
	}

	/**
	 * Sets the tree and extended channel.
	 * @param in number
	 * @param out
	 *            number
	 */
	public final void setSubChannels(int in, int out){
		// Port numbers in (100, 300] are shifted down by 100, for example 105 becomes 5 and 300
		// becomes 200; 100 and 301 stay unchanged.
		if(in>100&&in<=300)in=in-100;
		if(out>100&&out<=300)out=out-100;
		subChannels = new String[] {Integer.toString(in), Integer.toString(out)};
	}
	
	/**
	 * Needs at least four entries; any beyond four are ignored.
	 */
	public final void setFourSubChannels(int[] subChannels){
		String[] subs=new String[4];		
		for(int i =0; i<4; i++){
			subs[i]=Integer.toString( subChannels[i]);		
		}
	this.subChannels=subs;
	}

/**
 * Sets the tree and extended channel.
 * @param in port number
 * @param out port number
 */

	public final void setSubChannelsByPort(int in, int out){
		subChannels = new String[] {LedChannelMatrix.formatPortName(in), LedChannelMatrix.formatPortName(out)};
	}
	/**
	 * Sets the 4 Ports 
	 * @param cPort	Current
	 * @param rPort	Reference
	 * @param wsPort	Voltage 1
	 * @param wPort	Voltage 2
	 */
	public final void setSubChannels(int cPort, int rPort, int wsPort, int wPort){
		subChannels = new String[] {String.valueOf(cPort), String.valueOf(rPort), String.valueOf(wsPort), String.valueOf(wPort)};
	}
	
	/**
	 * Sets the tree and extended channel.
	 * @param cPort is the calibration Port
	 */
	public final void setSubChannels(int cPort){
		subChannels = new String[] {Integer.toString(cPort)};
	}
	/**
	 * Does not convert ports to string (for allready converted ports)
	 * @param in
	 * @param out
	 */
	public final void setSubChannels(String in, String out){
		subChannels = new String[] {in, out};
	}
	/**
	 * Sets the calibration Port 
	 * @param calPortNumber Port for the calibration
	 */
	public final void setCalPort(int calPortNumber){
		subChannels = new String[] {Integer.toString(calPortNumber)};
	}
	
	public final TraceType getTraceType(){return traceType;}

	/**
	 * Getter for averageCount
	 * @return int avgNo
	 */
	public final int getAverageCount(){
		return averageCount;
	}
	/**
	 * Setter for averageCount
	 * @param avgNo 
	 */
	public final void setAverageCount(int avgNo){
		this.averageCount = avgNo;
	}
	/**
	 * Resets the averager to empty
	 */
	public final void resetAverager(){
		// Keeps the averager's count, not averageCount, so setAverageCount has no effect on
		// averaging here.
		this.averager	= new Averager(averager.getCount());
	}
}
