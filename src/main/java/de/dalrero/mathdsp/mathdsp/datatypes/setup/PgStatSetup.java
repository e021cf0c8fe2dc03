/*
 * Holds one measurement setup for potentiostat-type devices and converts it to and from a
 * line-based text format. The sequence is stored as phases, each a Vector of blocks run
 * pgStatRepeats times, plus a list of impedance sweep lines. A block refers to sweep lines through
 * the id in its row 8, which matches index 6 of a line. Integer front-end settings start at
 * unsetValue, and compensation spectra are kept per range, channel and type. writeSetup emits the
 * sections in a fixed order and load reads them back in that same order, so the two must change
 * together.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device10V;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public final class PgStatSetup extends BaseSetup implements Serializable {

	/**
	 * Upper limit on the summed step counts of all impedance lines, checked in addImpedanceLine.
	 */
	private final int maxFrequencies;
	private final int maxSteps;
	
	private Vector<double[]> impedanceLines;               // pgStat impedance: <startFreq> <endFreq> <stepCount> <modeId> <precision> <amplitude> <id> <pointDelay> <pointDelayUnit>
	/**
	 * Number of phases given to each new instance. Because the field is static, changing it
	 * affects every setup created afterwards, including those built by load.
	 */
	private static int pgStatPhaseCount = 3;
	// per phase: blocks of [mode],[gain],[type],[setVal...],[time],[termCond],[termVal],[impCount],[impId],[complianceCurrent],[measureInterval](,[electrodeConfig])
	private Vector<double[][]>[] pgStatBlocks;
	/**
	 * Repeat count per phase, parallel to pgStatBlocks and starting at 1. Duration, block counts
	 * and flat block indexing all multiply a phase's blocks by this value.
	 */
	private int[] pgStatRepeats;
	
	/**
	 * Bitmask of selected channels: bit i set means channel i+1. For example, 5 (binary 101)
	 * selects channels 1 and 3.
	 */
	private int channels;
	private ArrayList<int[]> masterSlaveCombinations = new ArrayList<int[]>(); //MasterSlaveConfig with combinations for every Block [idx][master, slaveChan1, slaveChan2,  ...]
	/**
	 * Sentinel for a setting that has not been set. writeSetup leaves such settings out, and
	 * addPgStatBlock reads it as "no electrode config", so -1 itself cannot be stored through
	 * either path.
	 */
	public static int unsetValue = -1;
	private int measureConfig= unsetValue;
	private int bandwidth= unsetValue;
	private int tiaBandwidth= unsetValue;
	private int integrator= unsetValue;
	private int snubber= unsetValue;
	private int voltageGain= unsetValue;
	private int settingMode= unsetValue;
	private int cellOnAfterMeasurement= unsetValue;
	private int continuousSampling= unsetValue;
	// test station front-end settings: range (HR 1, ALLR 0), range function, gain range, ADC,
	// voltage control, output and trigger mode
	private int range= unsetValue;
	private int rangeFunction= unsetValue;
	private int gainRange= unsetValue;
	private int adc= unsetValue;
	private int voltageControl= unsetValue;
	private int outputMode= unsetValue;
	private int triggerMode= unsetValue;
	private FrequencySpectrum[][][] compensationSpectra= null; //range; measurement channel; spectrum type
	/**
	 * Number of spectrum types kept per range and channel. load also uses it as the cycle length
	 * when filling compensation slots from files other than version 2.
	 */
	public static int specTypeCount = 8;
	
	/**
	 * Returns an independent deep copy built by the copy constructor; clone delegates here.
	 */
	public PgStatSetup copy() {
		PgStatSetup setup = new PgStatSetup(this);
		return setup;
	}
	
	
	
	
	/**
	 * Builds a deep copy: this() first sets defaults and empty containers, then every array, block
	 * row, combination and spectrum is cloned, so later edits on either setup leave the other
	 * untouched. The source's device must be non-null, because it is copied with device.copy().
	 */
	public PgStatSetup(final PgStatSetup setup) {
		this();
		
		measurementMode = setup.getMeasurementMode();
		enabled = setup.isEnabled();
		name = new String(setup.name);
		date = (Date) setup.date.clone();
				
		measureConfig = setup.measureConfig;
		bandwidth = setup.bandwidth;
		tiaBandwidth = setup.tiaBandwidth;
		integrator = setup.integrator;
		snubber = setup.snubber;
		voltageGain = setup.voltageGain;
		settingMode = setup.settingMode;
		cellOnAfterMeasurement = setup.cellOnAfterMeasurement;
		continuousSampling = setup.continuousSampling;
		range = setup.range;
		rangeFunction = setup.rangeFunction;
		gainRange = setup.gainRange;
		adc = setup.adc;
		voltageControl = setup.voltageControl;
		outputMode = setup.outputMode;
		triggerMode = setup.triggerMode;
		
		device = setup.device.copy();
		channels = setup.channels;
		// The vector from this() is empty, so appending cloned lines reproduces the source order.
		for (int i = 0; i < setup.impedanceLines.size(); i++)
			impedanceLines.addElement(setup.impedanceLines.get(i).clone());
		
		pgStatRepeats = setup.pgStatRepeats.clone(); 
		// The phase count follows the source rather than pgStatPhaseCount. Each block is copied
		// row by row because clone on a double[][] would share the rows.
		pgStatBlocks = new Vector[setup.pgStatBlocks.length];
		
		for (int i = 0; i < pgStatBlocks.length; i++) {
			pgStatBlocks[i] = new Vector<double[][]>();
			for (int j = 0; j < setup.pgStatBlocks[i].size(); j++) {
				double[][] row = new double[setup.pgStatBlocks[i].get(j).length][];
				for (int k = 0; k < setup.pgStatBlocks[i].get(j).length; k++)
					row[k] = setup.pgStatBlocks[i].get(j)[k].clone();

				pgStatBlocks[i].addElement(row);
			}
		}
		for(int i = 0; i<setup.masterSlaveCombinations.size(); i++){
			this.masterSlaveCombinations.add(setup.masterSlaveCombinations.get(i).clone());
		}
		// compensationSpectra stays null from this() when the source has none. Empty slots are
		// kept as null so that writeSetup still writes a null line for them.
		if(setup.compensationSpectra !=null){
			this.compensationSpectra= new FrequencySpectrum[setup.compensationSpectra.length][][];
			for(int i =0; i<this.compensationSpectra.length; i++){
				this.compensationSpectra[i]=new FrequencySpectrum[setup.compensationSpectra[i].length][];
				for(int j =0; j<setup.compensationSpectra[i].length; j++){
					this.compensationSpectra[i][j]=new FrequencySpectrum[setup.compensationSpectra[i][j].length];
					for(int k=0; k<setup.compensationSpectra[i][j].length; k++){
						if(setup.compensationSpectra[i][j][k] != null){
							compensationSpectra[i][j][k] = setup.compensationSpectra[i][j][k].copy();
						}
						else{
							compensationSpectra[i][j][k] = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Used by load and the copy constructor. No device is set, and compensationSpectra stays null
	 * until initCompensation or load allocates it.
	 */
	public PgStatSetup() {
		super();
		
		name = "Setup";
		maxFrequencies = 128;
		maxSteps = 128;
		
		date = new Date();
		impedanceLines = new Vector<double[]>();
		
		// One empty Vector per phase with repeat 1, so every phase index below pgStatPhaseCount is
		// valid before any block is added.
		pgStatBlocks = new Vector[pgStatPhaseCount];
		pgStatRepeats = new int [pgStatBlocks.length];
		for (int i = 0; i < pgStatBlocks.length; i++) {
			pgStatRepeats[i] = 1;
			pgStatBlocks[i] = new Vector<double[][]>();
		}
		channels = 0;
	}
	
	/**
	 * Same defaults as the no-argument constructor, but keeps the given device and sizes the
	 * compensation table from it.
	 */
	public PgStatSetup(Device dev) {
		super();
		
		name = "Setup";
		maxFrequencies = 128;
		maxSteps = 128;
		
		date = new Date();
		device=dev;
		impedanceLines = new Vector<double[]>();
		
		pgStatBlocks = new Vector[pgStatPhaseCount];
		pgStatRepeats = new int [pgStatBlocks.length];
		for (int i = 0; i < pgStatBlocks.length; i++) {
			pgStatRepeats[i] = 1;
			pgStatBlocks[i] = new Vector<double[][]>();
		}
		channels = 0;
		// Indexed as [range][channel][spectrum type]; every slot starts null. An Epcos keeps none.
		if (this.device instanceof PGStatDevice) {
			compensationSpectra = new FrequencySpectrum[ ((PGStatDevice)this.device).getRangeCount()][((PGStatDevice)this.device).getChannelCount()][specTypeCount];
		}
		
		
		
	}
	
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up in this setup and in
	 * writeSetup.
	 */
	public void setMasterSlaveCombinations(ArrayList<int[]> channels){
		this.masterSlaveCombinations=channels;
	}
	
	public int getChannels() {
		return channels;
	}
	
	/**
	 * Returns the internal list; changes made through it alter this setup.
	 */
	public ArrayList<int[]> getMasterSlaveCombinations(){
		return this.masterSlaveCombinations;
	}
	

	public void setMeasureConfig(int measureConfig){
		this.measureConfig = measureConfig;
	}
	public int getMeasureConfig(){
		return measureConfig;
	}
	
	public void setBandwidth(int bandwidth){
		this.bandwidth = bandwidth;
	}
	public int getBandwidth(){
		return bandwidth;
	}
	
	
	public void setTiaBandwidth(int bandwidth2){
		this.tiaBandwidth = bandwidth2;
	}
	public int getTiaBandwidth(){
		return tiaBandwidth;
	}
	
	public void setIntegrator(int integrator){
		this.integrator = integrator;
	}
	public int getIntegrator(){
		return integrator;
	}
	
	public void setSnubber(int snubber){
		this.snubber = snubber;
	}
	public int getSnubber(){
		return snubber;
	}
	
	public void setVoltageGain(int gain){
		this.voltageGain = gain;
	}
	public int getVoltageGain(){
		return voltageGain;
	}
	
	public void setSettingMode(int mode){
		this.settingMode = mode;
	}
	public int getSettingMode(){
		return settingMode;
	}
	
	public void setCellOnAfterMeasurement(int cell){
		this.cellOnAfterMeasurement = cell;
	}
	public int getCellOnAfterMeasurement(){
		return cellOnAfterMeasurement;
	}
	
	public void setContinuousSampling(int contSampling){
		this.continuousSampling = contSampling;
	}
	public int getContinuousSampling(){
		return continuousSampling;
	}
	
	public void setRange(int range){
		this.range = range;
	}
	
	public void setRangeFunction(int rangeFunction){
		this.rangeFunction = rangeFunction;
	}
	
	public void setGainRange(int gainRange){
		this.gainRange = gainRange;
	}
	
	public void setAdc(int adc){
		this.adc = adc;
	}
	
	public void setVoltageControl(int voltageControl){
		this.voltageControl = voltageControl;
	}
	
	public void setOutputMode(int outputMode){
		this.outputMode = outputMode;
	}
	
	public void setTriggerMode(int triggerMode){
		this.triggerMode = triggerMode;
	}
	
	
	/**
	 * Adds up the first value of row 4 of each block (the time in milliseconds, as named in
	 * addPgStatBlock). Each phase's sum is multiplied by its repeat count, and the total is
	 * returned in seconds. Example: phase 0 with blocks of 2000 and 3000 ms repeated twice, and
	 * the other phases empty, gives 10000 ms, so 10.0 is returned.
	 */
	public double getTotalDuration() {
		double time = 0;
		double tmpTime;
		for (int j = 0; j < pgStatBlocks.length; j++) {
			tmpTime = 0;
			for (int i = 0; i < getPhaseBlockCount(j); i++) {
				tmpTime += pgStatBlocks[j].get(i)[4][0];
			}
			time += tmpTime * pgStatRepeats[j];
		}
		double duration = time / 1000;
		return duration;
	}
	
	public void clearImpedanceLines() {
		impedanceLines.removeAllElements();
	}
	
	/**
	 * Empties every phase and resets its repeat count to 1; the phase array keeps its length.
	 */
	public void clearPgStatBlocks() {
		for (int i = 0; i < pgStatBlocks.length; i++) {
			pgStatBlocks[i].removeAllElements();
			pgStatRepeats[i] = 1;
		}
	}
	
	/**
	 * Lists the impedance setting id (row 8) of each block in execution order, with repeats
	 * expanded and duplicates kept. Example: phase 0 holding blocks with ids 1 and 2 and repeat 2
	 * gives [1, 2, 1, 2].
	 */
	public int[] getPgStatImpedanceIds() {
		Vector<Integer> impedanceSettignsId = new Vector<Integer>();
		int id;
		
		for (int i = 0; i < pgStatBlocks.length; i++) {
			for (int repeat = 0; repeat < pgStatRepeats[i]; repeat++) {
				for (int j = 0; j < pgStatBlocks[i].size(); j++) {
					id = (int)pgStatBlocks[i].get(j)[8][0];
					impedanceSettignsId.addElement(id);
				}
			}
		}
		
		int[] ids = new int[impedanceSettignsId.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = impedanceSettignsId.get(i);
		
		return ids;
	}
	
	/**
	 * Returns the distinct ids at index 6 of the impedance lines, in order of first appearance and
	 * unsorted. contains works here because the int is boxed to an Integer and compared by equals.
	 */
	public int[] getImpedanceIds() {
		//get spectrum ids
		Vector<Integer> impedanceSettignsId = new Vector<Integer>();
		int id;
		
		for (int i = 0; i < impedanceLines.size(); i++) {
			id = (int)impedanceLines.get(i)[6];
			if (!impedanceSettignsId.contains(id))
				impedanceSettignsId.addElement(id);
		}
		
		int[] ids = new int[impedanceSettignsId.size()];
		
		for (int i = 0; i < ids.length; i++)
			ids[i] = impedanceSettignsId.get(i);
		
		return ids;
	}
	
	// returns frequency tables for every spectrum ID in the setup based on the saved scaling mode
	public double[][] getFrequencyTables() {
		//get spectrum ids
		Vector<Integer> impedanceSettignsId = new Vector<Integer>();
		int id;

		for (int i = 0; i < impedanceLines.size(); i++) {
			id = (int)impedanceLines.get(i)[6];
			if (!impedanceSettignsId.contains(id))
				impedanceSettignsId.addElement(id);
		}

		int[] ids = new int[impedanceSettignsId.size()];

		for (int i = 0; i < ids.length; i++)
			ids[i] = impedanceSettignsId.get(i);

		// Sorted ascending, so row i of the result belongs to the i-th smallest id. This can
		// differ from the order getImpedanceIds returns.
		Arrays.sort(ids);

		// Each row starts empty and grows by concatenation. A line's grid comes from linspace when
		// its mode (index 3) is 0 and from logspace for any other mode, running from fmin to fmax
		// with the line's step count. Lines that share an id are joined in list order.
		double[][] frequencies = new double[ids.length][0];
		for (int i = 0; i < ids.length; i++) {
			// go through all impedance lines to find those lines with id == ids[i]
			// and create the excitations
			for (int j = 0; j < impedanceLines.size(); j++) {
				if (ids[i] == impedanceLines.get(j)[6]) {
					double[] tmp;
					if(impedanceLines.get(j)[3] == 0) tmp= MathUtil.linspace(impedanceLines.get(j)[0], impedanceLines.get(j)[1],(int) impedanceLines.get(j)[2]);
					else tmp= MathUtil.logspace(impedanceLines.get(j)[0], impedanceLines.get(j)[1],(int) impedanceLines.get(j)[2]);
					frequencies[i] = MathUtil.concat(frequencies[i], tmp);
				}
			}//for each block in spectrum assigned to ids[i]
		} //for each spectrum
		return frequencies;
	}
	

	/**
	 * Rejects a line when the step counts of all existing lines plus the new one exceed
	 * maxFrequencies. Example: lines of 100 and 20 steps leave room for 8 more, so adding 10
	 * throws IllegalArgumentException and nothing is stored.
	 */
	public void addImpedanceLine(double fmin, double fmax, int steps, int mode, double prec, double amp, int id, double pointDelay, int pointDelayUnit) {
		
		double[] tmp;
		int sum = 0;
		for (int i = 0; i < impedanceLines.size(); i++)
			sum += impedanceLines.get(i)[2];
		
		if (sum + steps > maxFrequencies)
			throw new IllegalArgumentException("Configured frequency count exceeds maximum.");

		else {
			// Ints are stored as doubles here, and readers cast them back.
			tmp = new double[9];
			tmp[0] = fmin;
			tmp[1] = fmax;
			tmp[2] = steps;
			tmp[3] = mode;
			tmp[4] = prec;
			tmp[5] = amp;
			tmp[6] = id;
			tmp[7] = pointDelay;
			tmp[8] = pointDelayUnit;
			impedanceLines.addElement(tmp);
		}
	}
	
	/**
	 * The id argument replaces args[6]. The other values are taken from their fixed positions and
	 * passed on, so the same step limit applies.
	 */
	public void addImpedanceLine(double[] args, int id) {
		if (args.length >= 6){
			addImpedanceLine(args[0], args[1], (int)args[2],
					(int)args[3], args[4], args[5], id, args[7], (int)args[8]);
		}else{
			System.err.println("not enough arguments for adding an impedance line");
		}
	}
	
	/**
	 * Appends a block without an electrode config, which gives it 11 rows.
	 */
	public void addPgStatBlock(int pgStatPhase, int mode, int gain, int type, double[] setVal, int timeInMs, int terminationCondition, double terminationValue, int impCount, int impSettingId, double complianceCurrent, double measureInterval) {
		addPgStatBlock(pgStatPhase, mode, gain, type, setVal, timeInMs, terminationCondition, terminationValue, impCount, impSettingId, complianceCurrent, measureInterval,unsetValue,unsetValue);
	}

	/**
	 * Appends a block. A config other than unsetValue adds a 12th row, and that makes writeSetup
	 * write version 4.
	 */
	public void addPgStatBlock(int pgStatPhase, int mode, int gain, int type, double[] setVal, int timeInMs, int terminationCondition, double terminationValue, int impCount, int impSettingId, double complianceCurrent, double measureInterval,int electrodeConfig) {
		addPgStatBlock(pgStatPhase, mode, gain, type, setVal, timeInMs, terminationCondition, terminationValue, impCount, impSettingId, complianceCurrent, measureInterval, electrodeConfig,unsetValue);
	}

	/**
	 * Builds the block as one row per field. Every field is a one-element row except row 3, which
	 * is a copy of setVal, so later changes to the caller's array do not reach the setup. A
	 * negative line appends; otherwise the block is inserted at that index in the phase, shifting
	 * later blocks.
	 */
	private void addPgStatBlock(int pgStatPhase, int mode, int gain, int type, double[] setVal, int timeInMs, int terminationCondition, double terminationValue, int impCount, int impSettingId, double complianceCurrent, double measureInterval,int electrodeConfig,int line )
	{
		double[][] tmp;
		if(electrodeConfig != unsetValue){
			tmp = new double[12][];
			tmp[11] = new double[] {electrodeConfig}; 
		}else{
			tmp = new double[11][];
		}
		tmp[0] = new double[] {mode};
		tmp[1] = new double[] {gain};
		tmp[2] = new double[] {type};
		tmp[3] = setVal.clone();
		tmp[4] = new double[] {timeInMs};
		tmp[5] = new double[] {terminationCondition};
		tmp[6] = new double[] {terminationValue};
		tmp[7] = new double[] {impCount};
		tmp[8] = new double[] {impSettingId};
		tmp[9] = new double[] {complianceCurrent};
		tmp[10] = new double[] {measureInterval};			

		if(line>=0){
			pgStatBlocks[pgStatPhase].add(line,tmp);
		}else{
			pgStatBlocks[pgStatPhase].addElement(tmp);
		}
	}
	
	/**
	 * Finds the smallest measure interval (row 10) over all blocks and maps it to a class: below
	 * 0.1 gives 1, from 0.1 up to 1 gives 2, and anything else gives 3. Example: intervals 0.5 and
	 * 2 give class 2. With no blocks the minimum stays at Double.MAX_VALUE, so the class is 3.
	 */
	public int getMeasureSpeedClass(){
		double[] spec;
		double minDataRate = Double.MAX_VALUE;
		for (int j = 0; j < pgStatBlocks.length; j++) {
			for (int i = 0; i < pgStatBlocks[j].size(); i++) {
				spec= pgStatBlocks[j].get(i)[10];
				for(int k = 0; k< spec.length; k++){
					if(spec[k]<minDataRate){
						minDataRate = spec[k];
					}
				}
			}
		}
		if(minDataRate < 0.1){
			return 1;
		}else if(minDataRate < 1 && minDataRate >= 0.1){
			return 2;
		}else{
			return 3;
		}
	}
	
	public int getImpedanceLineCount() {
		return impedanceLines.size();
	}
	
	/**
	 * True only when at least one impedance line exists and some block asks for a positive
	 * impedance count in the first value of row 7.
	 */
	public boolean hasPgStatImpedance() {
		if (impedanceLines.size() == 0) 
			return false;
		else{
			for (int j = 0; j < pgStatBlocks.length; j++) {
				for (int i = 0; i < pgStatBlocks[j].size(); i++) {
					if(pgStatBlocks[j].get(i)[7][0]>0){
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public int getPhaseCount() {
		return pgStatBlocks.length;
	}
	
	/**
	 * Counts blocks as executed, with each phase's size multiplied by its repeat count. getBlockAt
	 * and isSameSetup index within this count.
	 */
	public int getTotalBlockCount() {
		int count = 0;
		
		for (int i = 0; i < pgStatBlocks.length; i++)
			count += pgStatBlocks[i].size() * pgStatRepeats[i];
		
		return count;
	}
	
	/**
	 * Returns the number of stored blocks in one phase, without repeats.
	 */
	public int getPhaseBlockCount(int pgStatPhase) {
		int count = 0;
		count += pgStatBlocks[pgStatPhase].size();
		
		return count;
	}

	/**
	 * Returns the stored array itself, so writes into it change the setup. Only an index at or
	 * past the end yields null.
	 */
	public double[] getImpedanceLine(int blockNumber) {
		if (blockNumber >= impedanceLines.size())
			return null;
		else return impedanceLines.get(blockNumber);
	}
	
	/**
	 * Returns null for a phase or block index at or past the end. The returned block is the stored
	 * one, not a copy.
	 */
	public double[][] getBlock(int pgStatPhase, int blockNumber) {
		if (pgStatPhase >= pgStatBlocks.length)
			return null;
		if (blockNumber >= pgStatBlocks[pgStatPhase].size())
			return null;
		else return pgStatBlocks[pgStatPhase].get(blockNumber);
	}
	
	public void removeBlock(int pgStatPhase, int blockNumber) {
		pgStatBlocks[pgStatPhase].remove(blockNumber);
	}

	/**
	 * Maps a flat index over the executed sequence, with repeats expanded, to a stored block.
	 * Example: phase 0 holds 2 blocks repeated 3 times (6 executed) and phase 1 holds 1 block.
	 * Index 4 lands in phase 0, 4/2 gives repeat 2, and 4-2*2 selects block 0. Index 6 passes
	 * phase 0 and selects block 0 of phase 1. An index past all phases returns null.
	 */
	public double[][] getBlockAt(int blockNumber) {
		int pgStatPhase = -1, block;
		int blocksInPhasesBefore = 0;
		
		for (int i = 0; i < pgStatBlocks.length; i++) {
			if (blockNumber < blocksInPhasesBefore + pgStatBlocks[i].size() * pgStatRepeats[i]) {
				pgStatPhase = i;
				break;
			}
			blocksInPhasesBefore += pgStatBlocks[i].size() * pgStatRepeats[i];
		}
		
		if (pgStatPhase == -1)
			return null;
		
		block = blockNumber - blocksInPhasesBefore;
		// An empty phase never reaches this point, since its size times repeat adds nothing to the
		// range, so the division is never by zero.
		block = block / pgStatBlocks[pgStatPhase].size();
		blockNumber = blockNumber - blocksInPhasesBefore;
		blockNumber = blockNumber - (pgStatBlocks[pgStatPhase].size()*block);
		return pgStatBlocks[pgStatPhase].get(blockNumber);
	}
	
	/**
	 * Only an index at or beyond the array length is rejected; the repeat value itself is stored
	 * unchecked.
	 */
	public void setPhaseRepeat(int pgStatPhase, int repeat) {
		if (pgStatPhase < pgStatRepeats.length)
			pgStatRepeats[pgStatPhase] = repeat;
		else
			throw new IllegalArgumentException("pgStatPhase is out of range");
	}
	
	public int getPhaseRepeat(int pgStatPhase) {
		if (pgStatPhase < pgStatRepeats.length)
			return pgStatRepeats[pgStatPhase];
		else
			throw new IllegalArgumentException("pgStatPhase is out of range");
	}

	/**
	 * Opens the file with FileWriter, replacing any existing content, and writes the setup. An
	 * IOException is printed and not passed on.
	 */
	@Override
	public void saveToFile(File file) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			writeSetup(bw);			
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the sections in the order load expects: header, version, name, date, device, firmware
	 * and software when set, channels, master/slave combinations, the settings that are set,
	 * repeats, blocks, impedance lines, compensation data and a closing end. An IOException is
	 * printed and stops the writing at that point.
	 */
	protected void writeSetup(BufferedWriter bw) {
		try {
			bw.write("Setup type: XchPGStat");
			bw.newLine();
			// Version 4 marks blocks that carry the electrode config as their 12th row.
			int version = 3;
			for (Vector<double[][]> phase : pgStatBlocks) {
				for (double[][] block : phase) {
					if (block.length == 12) version = 4;
				}
			}
			bw.write("Version: " + version);
			bw.newLine();
			bw.write("Name: " + getName2());
			bw.newLine();
			// Stored as epoch milliseconds; load rebuilds the Date from this number.
			bw.write("Date: " + date.getTime());
			bw.newLine();
			bw.write("Device: ");
			bw.write(device.getFirmwareInfo().toLongString());
			bw.newLine();
			if (this.firmware != null) {
				bw.write("Firmware: " + firmware);
				bw.newLine();
			}
			
			if (this.software != null) {
				bw.write("Software: " + software);
				bw.newLine();
			}
			
			// Channels are written as 1-based numbers for each set bit below the device's channel
			// count, so mask 5 gives "1, 3". Devices of any other type leave the line empty after
			// the label.
			bw.write("Channels: ");
			boolean firstChannel = true;
			if ((device instanceof PGStatDevice)||(device instanceof EpcosDevice)) {
				int channelCount;
				if(device instanceof PGStatDevice){
					channelCount = ((PGStatDevice)device).getChannelCount();
				}else{
					channelCount = EpcosDevice.getChannelCount();
				}
				for (int i = 0; i < channelCount; i++)
					if ((channels & 1 << i) != 0) {
						if (firstChannel) { 
							bw.write(Integer.toString(i+1)); 
							firstChannel = false;
						}
						else bw.write(", " + (i+1));
					}
			}
			bw.newLine();
			
			// write master/slave channel combinations
			bw.write("Master, measure channel structure ");
			// Each combination goes on its own line, master first, with values separated by ", ".
			// load reads such lines until it meets a setting or repeat key.
			for(int i=0; i<masterSlaveCombinations.size(); i++){
				for(int j=0; j<masterSlaveCombinations.get(i).length; j++){
					if(j==0){
						bw.newLine();
						bw.write(Integer.toString(masterSlaveCombinations.get(i)[j]));
					}else{
						bw.write(", " + Integer.toString(masterSlaveCombinations.get(i)[j]));
					}
				}
			}	
			bw.newLine();
			// write XchPgStat specific settings
			if(measureConfig != -1){
				// Settings still at -1 are left out, and load then keeps its own default of
				// unsetValue. The keys must stay in this order, because load checks them one after
				// another.
				bw.write("MeasureConfig: "+measureConfig);
				bw.newLine();
			}
			if(bandwidth != -1){
				bw.write("Bandwidth: "+bandwidth);
				bw.newLine();
			}
			if(tiaBandwidth != -1){
				bw.write("TIABandwidth: "+tiaBandwidth);
				bw.newLine();
			}
			if(integrator != -1){
				bw.write("Integrator: "+integrator);
				bw.newLine();
			}
			if(snubber != -1){
				bw.write("Snubber: "+snubber);
				bw.newLine();
			}
			if(voltageGain!= -1){
				bw.write("VoltageGain: "+voltageGain);
				bw.newLine();
			}
			if(settingMode!= -1){
				bw.write("SettingMode: "+settingMode);
				bw.newLine();
			}
			if(cellOnAfterMeasurement!= -1){
				bw.write("CellOn After Measurement: "+cellOnAfterMeasurement);
				bw.newLine();
			}
			if(continuousSampling!= -1){
				bw.write("Continuous Sampling: "+continuousSampling);
				bw.newLine();
			}
			
			// Repeat counts go on one line, for example "1, 2, 1". The number of items becomes the
			// length of pgStatRepeats on load.
			bw.write("PgStatRepeat: ");
			for (int i = 0; i < pgStatRepeats.length; i++) {
				if (i == 0)
					bw.write(Integer.toString(pgStatRepeats[i]));
				else bw.write(", " + pgStatRepeats[i]);
			}
			bw.newLine();
			bw.write("PgStat: ");
			bw.newLine();
			
			// Each block row becomes one line prefixed with its phase index, for example "0, 1.0".
			// An empty phase is written as a single null line, which load uses to tell phases
			// apart.
			for (int i = 0; i < pgStatBlocks.length; i++) {
				if(pgStatBlocks[i].size()==0){
					bw.write("null");
					bw.newLine();
				}
				for (int j = 0; j < pgStatBlocks[i].size(); j++) {
					for (int k = 0; k < pgStatBlocks[i].get(j).length; k++) {
						for (int l = 0; l < pgStatBlocks[i].get(j)[k].length; l++) {
							if (l == 0) bw.write(i + ", " + Double.toString(pgStatBlocks[i].get(j)[k][l]));
							else bw.write(", " + pgStatBlocks[i].get(j)[k][l]);
						}
						bw.newLine();
					}
				}
			}
			
			// Impedance lines are written only for a PGStatDevice, one text line per stored array.
			if (device instanceof PGStatDevice && !impedanceLines.isEmpty()) {
				bw.write("Impedance: ");
				bw.newLine();
				for (int i = 0; i < impedanceLines.size(); i++) {
					for (int j = 0; j < impedanceLines.get(i).length; j++) {
						if (j == 0) bw.write(Double.toString(impedanceLines.get(i)[j]));
						else bw.write(", " +  impedanceLines.get(i)[j]);
					}
					bw.newLine();
				}
			}
			
			// write the compensation spectra
			if(compensationSpectra!=null && compensationSpectra.length>0){
				bw.write("Compensation data: ");
				bw.newLine();
				// Slots are written range by range, then channel, then type, with null for an
				// empty slot. load relies on this order, since the file carries no indices.
				for(int range =0; range<compensationSpectra.length; range++){
					for(int chan =0; chan<compensationSpectra[range].length; chan++){
						for(int type = 0; type<compensationSpectra[range][chan].length; type++){
							if(compensationSpectra[range][chan][type]== null){
								bw.write("null");
								bw.newLine();
							}else{
								bw.write("Data type: FrequencySpectrum1");
								bw.newLine();
								// The spectrum writes its own lines, and an end marker for the
								// slot follows.
								this.compensationSpectra[range][chan][type].save(bw);
								bw.write("end");
								bw.newLine();
							}
						}
					}
				}
			}
			
			// Closes the whole setup; load returns when it reaches this line.
			bw.write("end");
			bw.newLine();
			bw.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a setup written by writeSetup from the current reader position. Header lines are
	 * matched by prefix in a fixed order, and optional ones advance the reader only when present.
	 * A non-numeric setting value makes it return null, while an IOException is swallowed and the
	 * setup read so far is returned.
	 */
	public static PgStatSetup load(BufferedReader reader) {

		// Starts from the no-argument constructor, so anything the file omits keeps its default.
		PgStatSetup setup = new PgStatSetup();

		String line;
		String[] tmp;
		int version=1; // files without a version line are version 1
		
		try {
			line = reader.readLine();
			if(line.startsWith("Setup type")) line = reader.readLine();
			
			if(line.startsWith("Version")){
				// Removes the key with its following character, and all whitespace, so "Version:
				// 3" becomes 3. The same pattern is used for name, date, device, firmware and
				// software, so spaces inside those values are dropped.
				version= Integer.parseInt(line.replaceAll("Version:\\W|\\s", ""));
				line = reader.readLine();
				}
			
			// The next line is read whether or not this one was a name line.
			if(line.startsWith("Name")) setup.setName(line.replaceAll("Name:\\W|\\s", ""));
			
			line = reader.readLine();
			if(line.startsWith("Date")) setup.date = new Date(Long.parseLong(line.replaceAll("Date:\\W|\\s", "")));
			
			line = reader.readLine();
			// The device is rebuilt from the firmware-info string that writeSetup wrote after the
			// Device key.
			if(line.startsWith("Device")){
				// find out which device was used
				setup.device = new Device2(new DeviceFirmwareInfo(line.replaceAll("Device:\\W|\\s", ""))).getHandler();
			}
			line = reader.readLine();
			if(line.startsWith("Firmware")){
				setup.firmware = line.replaceAll("Firmware:\\W|\\s", "");
				line = reader.readLine();
			}
			
			if(line.startsWith("Software")){
				setup.software = line.replaceAll("Software:\\W|\\s", "");
				line = reader.readLine();
			}
			
			// parse the selected channels
			if(line.startsWith("Channels")){
				line = line.replace("Channels: ", "");
				// Commas are dropped and the rest is split on spaces, so "1, 3" gives tokens 1 and
				// 3. Shift binds looser than minus, so each token sets bit n-1, giving mask 5. An
				// empty list yields one empty token whose parse error is ignored, leaving mask 0.
				tmp = line.replace(",", "").split(" ");
				int channels = 0;
				for (int i = 0; i < tmp.length; i++) {
					try {
						channels |= 1 << Integer.parseInt(tmp[i]) - 1;
					}
					catch (NumberFormatException e) { 
					}
				}
				setup.channels = channels;
			}

			//parse Master slave combinations
			line = reader.readLine();
			// Every line before the first setting or repeat key is a combination, and each becomes
			// an int array in file order.
			if(line.startsWith("Master, measure channel structure")){
				ArrayList<int[]> masterSlaveCombiList = new ArrayList<int[]>();
				
				line = reader.readLine();
				while(!line.startsWith("Measure speed") && !line.startsWith("MeasureConfig") && !line.startsWith("PgStatRepeat")
						&& !line.startsWith("Bandwidth") && !line.startsWith("TIABandwidth") && !line.startsWith("Integrator")
						&& !line.startsWith("Snubber") && !line.startsWith("VoltageGain") && !line.startsWith("SettingMode")
						&& !line.startsWith("CellOn") && !line.startsWith("Continuous")){
					tmp= line.replace(",", "").split(" ");
					int [] masterSlaveCombi = new int[tmp.length];
					for(int i=0; i<masterSlaveCombi.length; i++){
						masterSlaveCombi[i]=Integer.parseInt(tmp[i]);
					}
					masterSlaveCombiList.add(masterSlaveCombi.clone());
					
					line=reader.readLine();
				}
				setup.masterSlaveCombinations = masterSlaveCombiList;
				
			}
			
			// older setup files contain a measure speed line, which is skipped
			if(line.startsWith("Measure speed")){
				line = reader.readLine();
			}
			
			// parse XchPgStat specific settings
			if(line.startsWith("MeasureConfig")){
				// Each optional setting below is parsed only if its key comes next, in the order
				// writeSetup writes them. A missing one keeps unsetValue from the constructor, and
				// a value that is not an integer makes load return null.
				line = line.replace("MeasureConfig: ", "");
				int measureConfig;
				try {
					measureConfig = Integer.parseInt(line);
					setup.measureConfig = measureConfig;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("Bandwidth")){
				line = line.replace("Bandwidth: ", "");
				int bandwidth;
				try {
					bandwidth = Integer.parseInt(line);
					setup.bandwidth = bandwidth;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("TIABandwidth")){
				line = line.replace("TIABandwidth: ", "");
				int tiaBandwidth;
				try {
					tiaBandwidth = Integer.parseInt(line);
					setup.tiaBandwidth = tiaBandwidth;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("Integrator")){
				line = line.replace("Integrator: ", "");
				int integrator;
				try {
					integrator = Integer.parseInt(line);
					setup.integrator = integrator;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("Snubber")){
				line = line.replace("Snubber: ", "");
				int snubber;
				try {
					snubber = Integer.parseInt(line);
					setup.snubber = snubber;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("VoltageGain")){
				line = line.replace("VoltageGain: ", "");
				int voltageGain;
				try {
					voltageGain = Integer.parseInt(line);
					setup.voltageGain = voltageGain;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("SettingMode")){
				line = line.replace("SettingMode: ", "");
				int dacConfig;
				try {
					dacConfig = Integer.parseInt(line);
					setup.settingMode = dacConfig;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			if(line.startsWith("CellOn")){
				line = line.replace("CellOn After Measurement: ", "");
				int cellOnAfterConfig;
				try {
					cellOnAfterConfig = Integer.parseInt(line);
					setup.cellOnAfterMeasurement = cellOnAfterConfig;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			
			if(line.startsWith("Continuous")){
				line = line.replace("Continuous Sampling: ", "");
				int continuousSamplingConfig;
				try {
					continuousSamplingConfig = Integer.parseInt(line);
					setup.continuousSampling = continuousSamplingConfig;
				}
				catch (NumberFormatException e) { 
					return null;
				}
				line = reader.readLine();
			}
			
			// The repeat line is parsed even if the key is missing, so the line at this point must
			// hold the comma-separated counts.
			if(line.startsWith("PgStatRepeat")) line = line.replace("PgStatRepeat: ", "");
			
			tmp = line.replace(",", "").split(" ");
			// The file decides the array length, which may differ from the phase count used for
			// the blocks below.
			int[] pgStatRepeat = new int[tmp.length];
			
			for (int i = 0; i < pgStatRepeat.length; i++) pgStatRepeat[i] = Integer.parseInt(tmp[i]);
			setup.pgStatRepeats = pgStatRepeat.clone();
			
			// A block has 11 rows since version 2, 10 rows in version 1, and 12 rows (with the
			// electrode config) in version 4.
			int NumOfFieldOneStep=11; if(version==1) NumOfFieldOneStep=10; if(version==4) NumOfFieldOneStep=12;
			// Expected to be the PgStat header written by writeSetup.
			line=reader.readLine();
			if(line.startsWith("PgStat")){
				line = reader.readLine();
				// next holds the phase whose rows are being collected. Rows gather in
				// innerArrayVec and are cut into blocks of NumOfFieldOneStep rows when the phase
				// changes, at a null line, or at the end. Example for version 3: 22 buffered rows
				// become 2 blocks of 11, and only whole groups are formed.
				int next=-1;
				Vector<double[]> innerArrayVec = new Vector<double[]>();
				Vector<double[][]> outArrayVec = new Vector<double[][]>();
				// result gets one Vector per phase, so phases without rows end up empty.
				Vector<double[][]>[] result = new Vector[pgStatPhaseCount];
				for (int i=0; i<result.length; i++) result[i] = new Vector<double[][]>();
				
				// The block section ends at an empty line or at the first line that opens the
				// impedance, compensation, calibration, data-type or end part.
				while (!line.startsWith("Impedance") && line.length() > 0 && !line.startsWith("end") && !line.startsWith("Data type") && !line.startsWith("Calibration") && !line.startsWith("Compensation")){
					tmp = line.replace(",", "").split(" ");
					
					// A null line marks an empty phase. Rows of the current phase are flushed
					// first; then next jumps two ahead, and the phase before it (the empty one) is
					// pointed at outArrayVec. If the following line is another null, next steps
					// back one so that the next pass marks the phase after. Example: a leading
					// null gives next 1 and an empty phase 0, and rows tagged 1 then continue
					// phase 1.
					if(tmp[0].equals("null")){
						if(!innerArrayVec.isEmpty()){
							for(int kk = 0;kk<innerArrayVec.size()/NumOfFieldOneStep;kk++){
								double [][] pushIntoResult = new double[NumOfFieldOneStep][];
								for (int i = 0; i < pushIntoResult.length; i++) pushIntoResult[i] = innerArrayVec.get(i+kk*NumOfFieldOneStep).clone();
								result[next].add(pushIntoResult);
							}
							innerArrayVec.removeAllElements();
						}
						
						// outArrayVec is shared by every phase marked empty. It is emptied after
						// the loop, so those phases end with no blocks.
						outArrayVec.add(new double[0][]);
						next +=2;
						result[next-1] = outArrayVec;
						line = reader.readLine();
						tmp = line.replace(",", "").split(" ");
						if(tmp[0].equals("null")){
							next -=1;
						}
						continue;
					}
					else if (next == -1) next = Integer.parseInt(tmp[0]);
				    else if (Integer.parseInt(tmp[0]) != next && Integer.parseInt(tmp[0])>0){
				    	// A row tagged with a different positive phase closes the current one: its
				    	// buffered rows become blocks of phase next before next moves on. The
				    	// blocks also go into outArrayVec, which the clear after the loop removes
				    	// again.
				    	for(int kk = 0;kk<innerArrayVec.size()/NumOfFieldOneStep;kk++){
				    		double [][] pushIntoResult = new double[NumOfFieldOneStep][];
				    		for (int i = 0; i < pushIntoResult.length; i++) pushIntoResult[i] = innerArrayVec.get(i+kk*NumOfFieldOneStep).clone();
							outArrayVec.add(pushIntoResult);
							result[next].add(pushIntoResult);
				    	}
						innerArrayVec.removeAllElements();
						next = Integer.parseInt(tmp[0]);
				    }
				    else if(Integer.parseInt(tmp[0])!=next && Integer.parseInt(tmp[0])==0){
				    	// A row tagged 0 while another phase is current empties outArrayVec and is
				    	// then buffered like any other row.
				    	outArrayVec.removeAllElements();
				    }
					// Each buffered row keeps the written values without the leading phase index.
					double [] model1 = new double[tmp.length-1];
					for (int i = 0; i < model1.length; i++) model1[i] = Double.parseDouble(tmp[i+1]);// index 0 holds the phase
					innerArrayVec.add(model1);
					line = reader.readLine();
				}
				// Rows still buffered belong to the phase written last, stored at index 2. An
				// empty last phase was already flushed at its null line, which leaves nothing
				// here.
				if(innerArrayVec.size()>0){
					for(int kk = 0;kk<innerArrayVec.size()/NumOfFieldOneStep;kk++){
						double [][] pushIntoResult = new double[NumOfFieldOneStep][];
						for (int i = 0; i < pushIntoResult.length; i++) pushIntoResult[i] = innerArrayVec.get(i+kk*NumOfFieldOneStep).clone();
						outArrayVec.add(pushIntoResult);
						result[2].add(pushIntoResult);
					}
				}
				// Clearing the shared vector empties every phase that a null line pointed at it.
				outArrayVec.removeAllElements();
				setup.pgStatBlocks = result;
			}
			
			if(line!=null && line.startsWith("Impedance")){
				line = reader.readLine();

				Vector<double[]> vec = new Vector<double[]>();
				
				while(line.length()>0 && !line.startsWith("end") && !line.startsWith("Calibration") && !line.startsWith("Compensation")) {
					tmp = line.replace(",", "").split(" ");
					// Each line fills a nine-slot array, and missing trailing values stay 0.
					double[] model = new double [9];
					for (int i = 0; i < tmp.length; i++) model[i] = Double.parseDouble(tmp[i]);
					vec.add(model); 
					line = reader.readLine();
				}
				
				setup.impedanceLines = vec;
			}
				
				if(line!=null && (line.startsWith("Calibration") || line.startsWith("Compensation"))){
					line = reader.readLine();
					// range, channel and type track the slot for the next entry, since the file
					// lists slots in writeSetup's order without indices.
					int range= 0; int channel = 0; int type =0;
					FrequencySpectrum[] spectrums = null;

					while(line!=null && !line.startsWith("end")){
					// The table is allocated on first use from the loaded device's range and
					// channel counts.
					if(setup.compensationSpectra == null && setup.device != null && setup.device instanceof PGStatDevice){
						setup.compensationSpectra = new FrequencySpectrum[ ((PGStatDevice)setup.device).getRangeCount()][((PGStatDevice)setup.device).getChannelCount()][specTypeCount]; 			
					}
					spectrums = null;
					// A null line stores nothing but still advances the slot. A Data type line
					// hands the reader to FrequencySpectrum.readSpectra.
					if(line != null && line.startsWith("Data type")){
						spectrums = FrequencySpectrum.readSpectra(reader);
					}

					// Version 2 files carry seven types per channel: types 0 to 5 keep their slot
					// and the seventh goes to slot 7, leaving slot 6 empty.
					if(spectrums != null && spectrums.length > 0){
						// version 2 files have no spectrum at index 6
							if(version == 2 && type==6){
								setup.compensationSpectra[range][channel][type + 1] = spectrums[0];
							}else{
								setup.compensationSpectra[range][channel][type] = spectrums[0];						
							}
					}
					
					if(spectrums != null && spectrums.length > 1)
						System.err.println("Load Setup Error: more than one spectra available for range, channel and type spec");
					// advance to the next type, then channel, then range
					
					if((version==2 && type<6) || (version != 2 && type<setup.compensationSpectra[0][0].length - 1))
						type ++;
					else{
						// After the last type the channel advances, then the range. With 2 ranges
						// and 4 channels, the entry after range 0, channel 3, last type is range
						// 1, channel 0, type 0. Past the last slot the loop stops without reading
						// another line.
						type = 0;
						if(channel < setup.compensationSpectra[0].length - 1)
							channel ++;
						else{
							channel = 0;
							if(range < setup.compensationSpectra.length - 1){
								range ++;
							}
							else{
								break;
							}
						}
					}
					line = reader.readLine();
				}

				}
				
				// This branch and the fall-through below both return the setup.
				if (line.startsWith("end")) return setup;
			}
			
		catch (IOException e) { }
		return setup;
	}

	
	/**
	 * Stores a copy of spec. The table must already exist, made by the device constructor,
	 * initCompensation or load.
	 */
	public void setCompensation(int range, int channel, int specIndex, FrequencySpectrum spec ){
		this.compensationSpectra[range][channel][specIndex] = spec.copy();
	}
	
	/**
	 * Replaces any existing table with an empty one sized for a PGStatDevice; for other devices
	 * the field is left as it is.
	 */
	public void initCompensation(){
		if (this.device instanceof PGStatDevice) {
			this.compensationSpectra= new FrequencySpectrum[ ((PGStatDevice)this.device).getRangeCount()][((PGStatDevice)this.device).getChannelCount()][ specTypeCount];
		}
	}
	
	/**
	 * Returns the internal table, not a copy.
	 */
	public FrequencySpectrum[][][] getCompensation(){
		return this.compensationSpectra;
	}
	
	/**
	 * Returns a deep copy via copy() and never throws CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	/**
	 * Sums step counts and estimated sweep time over all impedance lines with the given id,
	 * returning {time, steps}. The estimate comes from whichever device subtype applies, and a
	 * device of another type only prints a message. An exception while handling a line is
	 * swallowed, so that line adds no time.
	 */
	private double[] getTimeAndSteps(int id){
		
		double specTime = 0;
		double stepCount = 0;
		for(int i =0; i<impedanceLines.size(); i++){
			try{
				if(id==getImpedanceLine(i)[6]){
					double tmpfMin = getImpedanceLine(i)[0];
					double tmpfMax = getImpedanceLine(i)[1];
					int tmpSteps = (int) getImpedanceLine(i)[2];
					int tmpScale = (int) getImpedanceLine(i)[3];
					double tmpPrec = getImpedanceLine(i)[4];
					double tmpPointDelay = getImpedanceLine(i)[7];
					int tmpPointDelayUnit = (int) getImpedanceLine(i)[8];
					double tmpAmp = getImpedanceLine(i)[5];

					stepCount = stepCount + tmpSteps;

					if (device != null){
						if (device instanceof EpcosDevice)
							specTime = specTime +((EpcosDevice)device).computeSweepTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec);
						else if (device instanceof Device10V)
							specTime +=((Device10V)device).estimateMeasurementTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec, tmpAmp, tmpPointDelay, tmpPointDelayUnit);
						else if(device instanceof PGStatDevice)
							specTime +=((PGStatDevice)device).estimateSweepTime(tmpfMin, tmpfMax, tmpSteps, tmpScale, tmpPrec,tmpPointDelay, tmpPointDelayUnit);
						else
							System.err.println("MeasurementWindowXChPgStat is not implemented for the device type: " + device.toString());
					}
				}
			}
			catch(Exception e){}
		}
		
		double[] timeAndSteps = new double[2]; 
		timeAndSteps[0] = specTime;
		timeAndSteps[1] = stepCount;		
		return timeAndSteps;
	}
	
	/**
	 * For every block whose rows 7, 4 and 8 have equal lengths, each entry with a positive
	 * impedance count gets its time replaced. The new time is the estimated sweep time of its
	 * impedance id plus 10, times 1000; for example, an estimate of 25 gives 35000. Entries with
	 * count 0 keep their time.
	 */
	public void applyTimePuffer(double timePufferInSec){
		for (int j = 0; j < pgStatBlocks.length; j++) {
			for (int i = 0; i < getPhaseBlockCount(j); i++) {
				double[] impCount = getBlock(j, i)[7];
				double[] time = getBlock(j,i)[4];
				double[] impID = getBlock(j,i)[8];
				if(impCount.length==time.length && time.length==impID.length){
					for(int k =0;k<impCount.length;k++){
						double newTime=getTimeAndSteps((int)impID[k])[0]+10; //puffer time for each single measurement set in sec 	
						if(impCount[k]>0) time[k] = newTime*1000;
					}
				}
			}
		}
		return;
	}
	
	/**
	 * True when the type row (row 2) of any block holds 3 or 4.
	 */
	public boolean usesSpecialType(){
		double[] type;
		for (int j = 0; j < pgStatBlocks.length; j++) {
			for (int i = 0; i < getPhaseBlockCount(j); i++) {
				type = getBlock(j, i)[2];
				for(int k = 0; k<type.length;k++){
					if(type[k]==3 || type[k]==4){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Two setups match when measureConfig, the channel mask, the executed block sequence with
	 * repeats expanded, and all impedance lines are equal value by value. Other settings, the
	 * device, the name and compensation data take no part. Because blocks are compared by flat
	 * index, phase 0 holding block A with repeat 2 equals phase 0 holding A twice with repeat 1.
	 */
	public static boolean isSameSetup(PgStatSetup setup1, PgStatSetup setup2){
		if(setup1 == setup2){
			return true;
		}
		if(setup1 == null || setup2 == null){
			return false;
		}
		
		if(setup1.measureConfig != setup2.measureConfig){
			return false;
		}
		if(setup1.channels != setup2.channels){
			return false;
		}
		if(setup1.getTotalBlockCount()!=setup2.getTotalBlockCount()){
			return false;
		}
		
		for(int i = 0; i<setup1.getTotalBlockCount();i++){
			for(int j =0; j<setup1.getBlockAt(i).length;j++){
				for(int k=0; k<setup1.getBlockAt(i)[j].length;k++){
					if(setup1.getBlockAt(i)[j][k]!=setup2.getBlockAt(i)[j][k]){
						return false;
					}
				}
			}
		}
		
		if(setup1.impedanceLines.size() != setup2.impedanceLines.size()){
			return false;
		}
		
		// Lines are compared pairwise in list order, using the lengths of setup1's lines.
		for(int i = 0; i<setup1.impedanceLines.size(); i++){
			for(int j =0; j<setup1.getImpedanceLine(i).length; j++){
				if(setup1.getImpedanceLine(i)[j] != setup2.getImpedanceLine(i)[j]){
					return false;
				}
			}
		}
		
		return true;
	}
}
