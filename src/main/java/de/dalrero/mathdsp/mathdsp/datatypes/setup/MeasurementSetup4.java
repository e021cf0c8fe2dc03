package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.mathdsp.MathUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * The measurement setup holds frequency, mode, scales, measurement time and
 * the channel configuration. A setup can be saved to and loaded from a file.
 */
public final class MeasurementSetup4 extends BaseSetup {

	// PROPERTIES : (SetupVersion 3)

	private int channelCount;
	
	// Save name, written to and read from the setup file
	private String saveName;
	
	private double[][] channels;
	
	//measurement time
	private double measureTime;
	
	private double frequency;
	private int mode;
	private int scaleA;
	private int scaleB;

	// END PROPERTIES

	/**
	 * 
	 * @param frequency
	 *            the frequency
	 * @param measureTime
	 *            the measurement time
	 * @param mode
	 *            1 or 2
	 * @param scaleA
	 *            first scale (1, 2 or 3)
	 * @param scaleB
	 *            second scale (1, 2 or 3)
	 */
	public MeasurementSetup4(double frequency, double measureTime,
			int mode, int scaleA, int scaleB) {
		this(frequency, measureTime, mode, scaleA, scaleB, null);
	}
	
	/**
	 * (internal) this constructor is for use while loading files
	 * 
	 * @param frequency
	 * @param measureTime
	 * @param mode
	 * @param scaleA
	 * @param scaleB
	 * @param device
	 */
	private MeasurementSetup4(double frequency, double measureTime, int mode, int scaleA,
			int scaleB, Device device) {
		super();
		if(device != null){
			this.device = device;
		}
		
		this.channelCount = 8;
		
		this.name = "Setup";
		this.saveName = "Setup_";
		
		// Only the constructors enforce these ranges; setMode, setScaleA and setScaleB assign
		// without checks.
		if (mode == 2 || mode == 1) {
			this.mode = mode;
		} else {
			throw new IllegalArgumentException("Illegal state of mode");
		}

		if (scaleA == 1
				|| scaleA == 3
				|| scaleA == 2) {
			this.scaleA = scaleA;
		} else {
			throw new IllegalArgumentException("Illegal state of scaleA");
		}
		if (scaleB == 1
				|| scaleB == 3
				|| scaleB == 2) {
			this.scaleB = scaleB;
		} else {
			throw new IllegalArgumentException("Illegal state of scaleB");
		}
		this.frequency = frequency;
		this.measureTime = measureTime;
		
		channels = new double[channelCount][];
		//set default parameter
		for(int i = 1; i <= channelCount; i++){
			// Default channel entry is {channelNumber, 0}: numbered and inactive, with only two
			// values. The type, method and parameter getters fail on such an entry until
			// setChannel has been called.
			channels[i-1] = new double[]{i, 0};
		}
	}

	/**
	 * Sets the save name
	 * 
	 * @param fileSaveName
	 */
	public final void setSaveName(String fileSaveName) {
		this.saveName = fileSaveName;
	}

	/**
	 * Gets the save name
	 * 
	 * @return
	 */
	public final String getSaveName() {
		return saveName;
	}

	/**
	 * 
	 * @param channel
	 *            1-8
	 * @param state
	 *            0(inactive) or 1(active)
	 */
	public final void setChannel(int channel, int state, int channelType, int method, double[] params) {
		if(channel <= 0 || channel > channelCount){
			throw new IllegalArgumentException("Illegal state: Channel-Number must be > 0 and < "+channelCount);
		}
		if(state != 0 && state != 1){
			throw new IllegalArgumentException("Illegal state: State must bei either 0(SETUP_STATE_INACTIVE) | 1(SETUP_STATE_ACTIVE)");
		}
		if(channelType != 0 && channelType != 1){
			throw new IllegalArgumentException("Illegal mode: Mode must bei either 0(SCIOSTAT_CHANNEL_MODE_GALVANOSTAT) | 1(ScioStat.SCIOSTAT_CHANNEL_MODE_POTENTIOSTAT)");
		}
		int count = 0;
		
		/*
		 * IMPORTANT
		 * Check possible Channel-Methods and parameter count here!
		 */
		
		if(method == 1)
			count = 1;
		else if(method == 2)
			count = 4;
		else if(method == 3)
			count = 4;
		else if(method == 4)
			count = 4;
		else if(method == 5)
			count = 4;
		
		// Unknown method numbers leave count at 0, so they are accepted only with an empty params
		// array.
		if(params.length != count)
			throw new IllegalArgumentException("Illegal parameter count: Parameter count should be "+count);
		
		// Stored layout: [channel, state, channelType, method, params...]. The getters below rely
		// on indices 1 to 3 and on parameters starting at index 4.
		channels[channel-1] = MathUtil.concat(new double[]{channel, state, channelType, method}, params);
	}
	
	/**
	 * 
	 * @param channel
	 * 
	 * @return the channel-array or null if channel does not exists
	 */
	public final double[] getChannel(int channel){
		if(channel <= 0 || channel > channelCount){
			return null;
		}
		return channels[channel-1];
	}
	
	/**
	 * Gets the parameters of a channel (the values after the first four), see also {@link #getChannel(int)}
	 * 
	 * @param channel
	 * 
	 * @return parameters of channel
	 */
	public final double[] getChannelParameters(int channel){
		// No bounds check: channel outside 1..channelCount throws, unlike getChannel, which
		// returns null.
		return Arrays.copyOfRange(channels[channel-1], 4, channels[channel-1].length);
	}
	
	/**
	 * Set the state of a channel without having to pass all other values from setChannel(...)
	 * 
	 * @param channel
	 * @param state
	 */
	public final void setChannelState(int channel, int state){
		// Unvalidated; any state other than 1 counts as inactive in getActiveChannels.
		channels[channel-1][1] = state;
	}
	
	/**
	 * Gets the channel type: Galvanostat or Potentiostat
	 * 
	 * @param channel
	 * 
	 * @return channel type
	 */
	public final int getChannelType(int channel){
		return (int) channels[channel-1][2];
	}
	
	/**
	 * Gets the channel method
	 * 
	 * @param channel
	 * 
	 * @return channel method
	 */
	public final int getChannelMethod(int channel){
		return (int) channels[channel-1][3];
	}

	/**
	 * Gets the frequency
	 * 
	 * @return
	 */
	public final double getFrequency() {
		return frequency;
	}

	/**
	 * 
	 * @return 1 or 2
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * Gets the first scale
	 * 
	 * @return
	 */
	public final int getScaleA() {
		return scaleA;
	}

	/**
	 * Gets the second scale
	 * 
	 * @return
	 */
	public final int getScaleB() {
		return scaleB;
	}

	/**
	 * Sets the first scale
	 * 
	 * @param scale
	 */
	public final void setScaleA(int scale) {
		this.scaleA = scale;
	}

	/**
	 * Sets the second scale
	 * 
	 * @param scale
	 */
	public final void setScaleB(int scale) {
		this.scaleB = scale;
	}

	/**
	 * Sets the mode
	 * 
	 * @param mode
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Sets the frequency
	 * 
	 * @param freq
	 */
	public final void setFrequency(double freq) {
		this.frequency = freq;
	}

	/**
	 * 
	 * @param measureTime
	 *            the measurement time
	 */
	public final void setMeasureTime(double measureTime) {
		this.measureTime = measureTime;
	}

	/**
	 * Gets the desired measurement time.
	 * 
	 * @return the measurement time
	 */
	public final double getMeasureTime() {
		return measureTime;
	}
	
	/**
	 * Two passes: the first counts the active channels to size the result, the second fills in
	 * their 1-based numbers in ascending order. The result is empty if none are active.
	 */
	public final int[] getActiveChannels() {
		
		int c = 0;
		for(int i = 0; i < channels.length; i++){
			if(channels[i][1] == 1)
				c++;
		}
		
		int[] res = new int[c];
		c = 0;
		for(int i = 1; i <= channels.length; i++){
			if(channels[i-1][1] == 1)
				res[c++] = i;
		}
		
		return res;
	}
	//------------------------------------------------
	// File - (Save/Load) - Management
	//------------------------------------------------
	
	@Override
	public final void saveToFile(File file) {
		BufferedWriter bw;
		try {
			// If writeSetup throws, its exception is caught inside writeSetup; an IOException from
			// close is only printed, and the method returns normally in either case.
			bw = new BufferedWriter(new FileWriter(file));
			writeSetup(bw);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * (internal) Writes the current setup to a file
	 * 
	 * @param writer
	 */
	private void writeSetup(BufferedWriter writer) {
		try {
			writer.write("Setup type: ElectroChem"); writer.newLine();
			writer.write("Version: 3"); writer.newLine();
			writer.write("Name: "+getName2()); writer.newLine();
			writer.write("Save-Name: " + saveName);writer.newLine();
			if(device != null){
				// The device line is written only when a device is set; readVersion3 treats it as
				// optional for this reason.
				writer.write("Device: ");writer.write(device.getFirmwareInfo().toLongString());writer.newLine();
			}
			writer.write("Frequency: " + frequency);writer.newLine();
			writer.write("Mode: " + mode);writer.newLine();
			writer.write("Scale: " + scaleA + "," + scaleB);writer.newLine();
			writer.write("Measure-Time: "+measureTime);writer.newLine();
			
			for(int i = 0; i < channels.length; i++){
				// Each channel is written as Arrays.toString, e.g. "[1.0, 0.0]", which is the form
				// readVersion3 parses back.
				writer.write(Arrays.toString(channels[i])); writer.newLine();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static MeasurementSetup4 load(File file){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		return read(br);
	}
	
	/**
	 * (internal) Reads a {@link MeasurementSetup4} from a {@link BufferedReader}
	 * can handle version 1 - 3
	 * 
	 * @param br
	 * 
	 * @return the measurement setup or null
	 */
	public static MeasurementSetup4 read(BufferedReader br) {
		try {
		
			String line = "";
			
			//skip the setup type line if present
			line = br.readLine();
			// A first line of null (empty input) throws NullPointerException here; only
			// IOException is caught.
			if(line.startsWith("Setup type")){
				line = br.readLine();
			}
			
			if(line.startsWith("Version")){
				// The regex removes "Version", one following non-word character and all
				// whitespace, so "Version: 3" leaves "3". Non-numeric text throws
				// NumberFormatException, which is not caught here.
				int version = Integer.parseInt(line.replaceAll("Version\\W|\\s", ""));
				
				if(version == 1){
					return readVersion1(br);
				}else if(version == 2){
					return readVersion2(br);
				}else if(version == 3){
					return readVersion3(br);
				}else{
					System.err.println("try to load unknown MeasurementSetup version: "+version);
				}
			}else{
				System.out.println("unknown syntax while trying to read MeasurementSetup");
			}
			// The reader is closed only on the unknown-version and unknown-syntax paths. The
			// version readers close it themselves.
			br.close();
			return null;
		
		} catch (IOException e) {
			return null;
		}
		
	}
	
	/**
	 * (internal) Read a setup from a stream (version 1 only)
	 * 
	 * @param br
	 * 
	 * @return the measurement setup or null
	 */
	private static MeasurementSetup4 readVersion1(BufferedReader br){
		try {
			String line = "", tmp = "";
			
			String name = "";
			String saveName = "";
			double frequency = 0;
			
			//Read Name
			line = br.readLine();
			if(line.startsWith("Name")){
				// The pattern also strips all whitespace, so a name such as "My Setup" is restored
				// as "MySetup".
				tmp = line.replaceAll("Name:\\W|\\s", "");
				name = tmp;
			}
			
			//Read Save-Name
			line = br.readLine();
			if(line.startsWith("Save-Name")){
				tmp = line.replaceAll("Save-Name:\\W|\\s", "");
				saveName = tmp;
			}
			
			//Read Frequency
			line = br.readLine();
			if(line.startsWith("Frequency")){
				// Unlike the name patterns, there is no \W here; the colon and whitespace are
				// removed and the rest must parse as a double.
				tmp = line.replaceAll("Frequency:|\\s", "");
				frequency = Double.parseDouble(tmp);
			}
			
			MeasurementSetup4 setup = new MeasurementSetup4(frequency, 0, 1, 1, 1);
			
			setup.setName(name);
			setup.saveName = saveName;
			
			//Read channel parameters
			String[] lineTmp;
			
			line = br.readLine();
			line = line.replaceAll("\\[|\\]|\\s", "");
			lineTmp = line.split(",");
			
			double[] d = new double[lineTmp.length];
			for(int i = 0; i < d.length; i++){
				d[i] = Double.parseDouble(lineTmp[i]);
			}
			
			setup.measureTime = d[0];
			
			for(int i = 0; i < setup.channels.length; i++){
				// Version 1 and 2 files keep all channels on one line: measureTime first, then
				// three values per channel (state, type, parameter). Channel i reads d[1+3i],
				// d[2+3i], d[3+3i]; for i = 2 that is d[7], d[8], d[9]. The method is fixed to 1,
				// which takes exactly one parameter.
				setup.setChannel(i+1, (int) d[1+i*3], (int) d[1+i*3+1], 1, new double[]{d[1+i*3+2]});
			}
			
			br.close();
			
			return setup;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e1){
			e1.printStackTrace();
		}
		
		return null;
	}
	
	private static MeasurementSetup4 readVersion2(BufferedReader br){
		try {
			String line = "", tmp = "";
			
			String name = "";
			String saveName = "";
			double frequency = 0;
			int mode = 0;
			int scaleA = 0, scaleB = 0;
			
			//Read Name
			line = br.readLine();
			if(line.startsWith("Name")){
				tmp = line.replaceAll("Name:\\W|\\s", "");
				name = tmp;
			}
			
			//Read Save-Name
			line = br.readLine();
			if(line.startsWith("Save-Name")){
				tmp = line.replaceAll("Save-Name:\\W|\\s", "");
				saveName = tmp;
			}
			
			//Read Frequency
			line = br.readLine();
			if(line.startsWith("Frequency")){
				tmp = line.replaceAll("Frequency:|\\s", "");
				frequency = Double.parseDouble(tmp);
			}
			
			//Read mode
			line = br.readLine();
			
			MeasurementSetup4 setup = new MeasurementSetup4(frequency, 0, 1, 1, 1);
			
			if(line.startsWith("Mode")){
				tmp = line.replaceAll("Mode:|\\s", "");
				mode = Integer.parseInt(tmp);
			}
			
			//Read Scale
			line = br.readLine();
			if(line.startsWith("Scale")){
				tmp = line.replaceAll("Scale:|\\s", "");
				String[] s = tmp.split(",");
				scaleA = Integer.parseInt(s[0]);
				scaleB = Integer.parseInt(s[1]);
			}
			
			// Written directly, bypassing validation, so out-of-range values from the file are
			// kept as read.
			setup.mode = mode;
			setup.scaleA = scaleA;
			setup.scaleB = scaleB;
			
			setup.setName(name);
			setup.saveName = saveName;
			
			//Read channel parameters
			String[] lineTmp;
			
			line = br.readLine();
			line = line.replaceAll("\\[|\\]|\\s", "");
			lineTmp = line.split(",");
			
			double[] d = new double[lineTmp.length];
			for(int i = 0; i < d.length; i++){
				d[i] = Double.parseDouble(lineTmp[i]);
			}
			
			setup.measureTime = d[0];
			
			for(int i = 0; i < setup.channels.length; i++){
				// Same single-line channel layout as version 1. A line shorter than 25 values
				// throws ArrayIndexOutOfBoundsException, which is not caught here.
				setup.setChannel(i+1, (int) d[1+i*3], (int) d[1+i*3+1], 1, new double[]{d[1+i*3+2]});
			}
			
			br.close();
			
			return setup;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e1){
			e1.printStackTrace();
		}
		
		return null;
	}
	
	private static MeasurementSetup4 readVersion3(BufferedReader br){
		try {
			String line = "", tmp = "";
			
			String name = "";
			String saveName = "";
			double frequency = 0;
			double measureTime = 0;
			Device device = null;
			int mode = 0;
			int scaleA = 0, scaleB = 0;
			
			//Read Name
			line = br.readLine();
			if(line.startsWith("Name")){
				tmp = line.replaceAll("Name:\\W|\\s", "");
				name = tmp;
			}
			
			//Read Save-Name
			line = br.readLine();
			if(line.startsWith("Save-Name")){
				tmp = line.replaceAll("Save-Name:\\W|\\s", "");
				saveName = tmp;
			}
			
			//Read Device (optional)
			line = br.readLine();
			// The device line is optional. The next line is read only when it is present, so that
			// in either case "line" holds the frequency line afterwards.
			if(line.startsWith("Device")){
				tmp = line.replaceAll("Device:\\W|\\s", "");
				device = new Device2(new DeviceFirmwareInfo(tmp)).getHandler();
				line = br.readLine();
			}
			
			//Read Frequency
			if(line.startsWith("Frequency")){
				tmp = line.replaceAll("Frequency:|\\s", "");
				frequency = Double.parseDouble(tmp);
			}
			
			//Read mode
			line = br.readLine();
				
			MeasurementSetup4 setup;
			// The placeholder mode/scales (1, 1, 1) only satisfy the constructor checks; the
			// values read from the file overwrite them below.
			if(device != null) setup = new MeasurementSetup4(frequency, 0, 1, 1, 1, device);
			else setup = new MeasurementSetup4(frequency, 0, 1, 1, 1);
			
			if(line.startsWith("Mode")){
				tmp = line.replaceAll("Mode:|\\s", "");
				mode = Integer.parseInt(tmp);
			}
			
			//Read Scale
			line = br.readLine();
			if(line.startsWith("Scale")){
				tmp = line.replaceAll("Scale:|\\s", "");
				String[] s = tmp.split(",");
				scaleA = Integer.parseInt(s[0]);
				scaleB = Integer.parseInt(s[1]);
			}
			
			setup.mode = mode;
			setup.scaleA = scaleA;
			setup.scaleB = scaleB;
			
			setup.setName(name);
			setup.saveName = saveName;
			
			line = br.readLine();
			
			//Read Measure-Time
			if(line.startsWith("Measure-Time")){
				tmp = line.replaceAll("Measure-Time:|\\s", "");
				measureTime = Double.parseDouble(tmp);
			}
			
			setup.measureTime = measureTime;
			
			
			/* NEW IN VERSION 3
			 * one line per channel
			 */
			
			//Read channel parameters
			String[] lineTmp;
			
			// Every remaining line is taken as a channel, until end of input. A blank or
			// non-numeric line fails in parseDouble, and the whole load returns null.
			while((line = br.readLine()) != null){
				
				line = line.replaceAll("\\[|\\]|\\s", "");
				lineTmp = line.split(",");
				
				double[] d = new double[lineTmp.length];
				for(int i = 0; i < d.length; i++){
					d[i] = Double.parseDouble(lineTmp[i]);
				}
				
				// The first value of each line is the 1-based channel number and picks the slot. A
				// line such as "[3.0, 1.0, 0.0, 2.0, a, b, c, d]" replaces channels[2] whole.
				// Channels with no line keep their default {n, 0}. A duplicate number overwrites
				// the earlier line.
				setup.channels[(int) d[0]-1] = d;
			}
			
			br.close();
			
			return setup;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e1){
			e1.printStackTrace();
		}
		
		return null;
	}
	
}
