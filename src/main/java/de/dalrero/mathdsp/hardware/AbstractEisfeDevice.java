/*
 * Turns incoming tagged frames into queued raw sample blocks, firmware version data and
 * per-channel impedance spectra (plus voltage spectra in mode 3), and builds outgoing command
 * frames as int arrays. configureSweep, usually reached through applySetup, must run before
 * impedance frames arrive: it fixes the frequency list, the channel order that indexes the result
 * arrays and the number of values that make up one complete set. handleFrame fills those arrays
 * value by value and, once a set is complete, hands one FrequencySpectrum per channel to
 * addSpectra. The mode command builders also set measurementMode, which decides whether each
 * impedance frame carries a second voltage value. Raw sample blocks wait in a queue that pollFrame
 * empties oldest first.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.DacControl;
import de.dalrero.mathdsp.hardware.battery.DacControlAlt;
import de.dalrero.mathdsp.hardware.battery.DdsControl;
import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.FrequencyMapper;
import de.dalrero.mathdsp.hardware.battery.QuotientFrequencyMap;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testtools.LogLutTester;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractEisfeDevice extends Device {

    /**
     * Project id handed to Device by both constructors and shared by every instance.
     */
    private static final int deviceType = DeviceType.DAQ_BASED_MODULAR_SYSTEMS
            .getProjectId();
    public static String RES_100R = "100R";
    public static String RES_1K = "1kOhm";
    public static String RES_10K = "10kOhm";
    public static String RES_100K = "100kOhm";
    public static String RES_1M = "1MOhm";
    public static String RES_10M = "10MOhm";
    public static String RES_100M = "100MOhm";
    public static String RES_1G = "1GOhm";
	private DdsControl frequencySweep;
	private FrequencyMapper burstHandler;
	private DacControl dataHandler;
	private LogLutTester dataReceiver;


    /**
     * Both constructors set the same defaults: frequency count -1 until configureSweep runs, an
     * empty sample queue, helper objects bound to this device, and measurement mode 4, under which
     * impedance frames carry only the impedance pair.
     */
    public AbstractEisfeDevice(int i__ID, DeviceHardwareInfo deviceInfo) {
        super(i__ID, deviceInfo, deviceType);
		new Vector<int[]>();
		new Vector<String>();
		this.frameQueue=new Vector<double[]>();
		new Vector<String>();
		this.impStackS=-1;
		this.totalFrequencyCount=-1;
		this.impStackC=0;

		frequencySweep =new DdsControl28Bit(223, 1, 900.0, this);
		burstHandler = new QuotientFrequencyMap(this);
		dataHandler =  new DacControlAlt(this, 4);
		dataReceiver = new LogLutTester(this);
		this.measurementMode=4;
    }

    /**
     * Same initialisation as the hardware-info constructor; only the info type given to Device
     * differs.
     */
    public AbstractEisfeDevice(int i__ID, DeviceFirmwareInfo deviceInfo) {
        super(i__ID, deviceInfo, deviceType);
		new Vector<int[]>();
		new Vector<String>();
		this.frameQueue=new Vector<double[]>();
		new Vector<String>();
		this.impStackS=-1;
		this.totalFrequencyCount=-1;
		this.impStackC=0;

		frequencySweep =new DdsControl28Bit(223, 1, 900.0, this);
		burstHandler = new QuotientFrequencyMap(this);
		dataHandler =  new DacControlAlt(this, 4);
		dataReceiver = new LogLutTester(this);
		this.measurementMode=4;
    }
    
	public final LogLutTester getDataReceiver() {
		return dataReceiver;
	}
	
	public final DdsControl getFrequencySweep() {
		return frequencySweep;
	}
	
	public final FrequencyMapper getBurstHandler() {
		return burstHandler;
	}
	
	public final DacControl getDataHandler() {
		return dataHandler;
	}

    @Override
    public final boolean handleFrame(final int command, final int[] data)
				throws MessageException, TimeoutException,
				ConnectionException, DeviceException, ChannelException,
				CommandException {
		// 0x18 returns the generic parser's result and 0x3F returns true; every other tag falls
		// through to false.
		if (command == 0x18)
    		return super.parseGenericFrame(data);
    	else if (command == 0x3F) {
    		// raw 16 bit samples, queued for pollFrame()
    		double y[] =new double[(data.length-2)/2];
    		for (int z=0; z<y.length;z++){
    			// For sample z the high byte is data[2z+2] and the low byte data[2z+3]; for
    			// example 0xFF, 0xFE give 0xFFFE before MathDspUtils.toSignedInt is applied with
    			// width 16.
    			y[z]=MathDspUtils.toSignedInt( ((data[2*(z+1)]<<8)+data[2*(z+1)+1]) , 16);
    		}
    		
			frameQueue.addElement(y);
			return true;
    	} else if (command == 0xD2){
    		// device info and firmware versions
    		int content[] = new int[9];
    		// The first 9 bytes are wrapped as 0x17, 0x09, content, 0x17 so that
    		// DeviceHardwareInfo.parse receives a complete framed record.
    		int header[] = new int[] { 0x17, 0x09 };
    		System.arraycopy(data, 0, content, 0, 9);
    		hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat((MathUtil
			     				.concat(header, content)),
    							new int[] { 0x17 }));
    		// The FPGA part of firmwareInfo is taken from the hardware record just parsed.
    		firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(),
    				hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
			// Byte 9 flags whether an ARM version block follows in bytes 10 to 14; only flag value
			// 1 is decoded.
			if (data[9] != 1)
				MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be"
						+ " implemented");
			else {
				int major = data[10];
				// Minor and sequence numbers are two-byte big-endian, e.g. bytes 0x01, 0x02 give
				// 258; major is a single byte.
				int temp1 = data[11];
				temp1 <<= 8;
				temp1 += data[12];
				int minor = temp1;
				int temp = data[13];
				temp <<= 8;
				temp += data[14];
				int seq = temp;
				if (firmwareInfo != null)
					 firmwareInfo.setArmFirmware(minor, seq, major);
			}
    	} else if (command == 0xB8) {
    		// either a timestamp or one impedance value of a channel at a frequency index
    		int z = 0;
    		// Layout: 5 channel bytes, a 2-byte big-endian frequency index, then the payload.
    		int[] channel = new int[5];
    		for (int x = 0; x < 0x05; x++)
    			channel[x] = data[z++];
    		int i = (data[z++] << 8) + data[z++];
    		// Channel byte 0 together with index 0 marks a timestamp frame: the next 8 bytes form
    		// a big-endian long that createSpectra later stamps on each spectrum.
    		if (channel[0x00] == 0x00 && i == 0x00) {
    			// Each byte is widened to long before shifting because an int shift distance is
    			// taken modulo 32, so shifting an int by 56 would actually shift by 24.
    			timestamp  = ((long) data[z++]) << 56;
    			timestamp += ((long) data[z++]) << 48;
    			timestamp += ((long) data[z++]) << 40;
    			timestamp += ((long) data[z++]) << 32;
    			timestamp += ((long) data[z++]) << 24;
    			timestamp += ((long) data[z++]) << 16;
    			timestamp += ((long) data[z++]) << 8;
    			timestamp += ((long) data[z]);
    		} else {
    			// Real and imaginary parts arrive as big-endian IEEE 754 single-precision bit
    			// patterns, combined into an int and reinterpreted by intBitsToFloat.
    			int h1 = (data[z++] << 24)+(data[z++] << 16) + (data[z++] << 8) + data[z++];
    			int h2 = (data[z++] << 24)+(data[z++] << 16) + (data[z++] << 8) + data[z++];
				float real = Float.intBitsToFloat(h1);
				float imaginary = Float.intBitsToFloat(h2);
    			// The row comes from channelIndex, so configureSweep must already have run with
    			// this exact channel tuple, and the index must be below the frequency count.
    			impedanceSpectra[channelIndex.get(toChannelKey(channel))]
							   [i] = new Complex(real, imaginary);
    			System.out.println("("+impStackC+") Ch "+Arrays.toString(channel)+" #freq "+i+": "+impedanceSpectra[channelIndex.get(toChannelKey(channel))][i]);
    			// In mode 3 a second float pair follows, stored as the voltage value for the same
    			// channel and frequency.
    			if (measurementMode==3){
    				h1 = (data[z++] << 24)+(data[z++] << 16) + (data[z++] << 8) + data[z++];
    				h2 = (data[z++] << 24)+(data[z++] << 16) + (data[z++] << 8) + data[z];
    				real = Float.intBitsToFloat(h1);
    				imaginary = Float.intBitsToFloat(h2);
        			voltageSpectra[channelIndex.get(toChannelKey(channel))]
    							   [i] = new Complex(real, imaginary);
        			System.out.println("("+impStackC+") Ch "+Arrays.toString(channel)+" #freq "+i+": "+voltageSpectra[channelIndex.get(toChannelKey(channel))][i]);

    			}
    			// impStackC counts the values received in the current set; the set completes at
    			// channelCount times totalFrequencyCount values, e.g. 2 channels and 10
    			// frequencies trigger on the value that arrives with impStackC at 19. The count
    			// advances on every value frame, including repeated indices.
    			if ((channelCount*totalFrequencyCount)-1==impStackC){
    				FrequencySpectrum[] y = createSpectra(false);
    				for (int z2=0; z2< y.length; z2++){
    					// Spectra are handed over one per call, impedance first, then voltage in
    					// mode 3.
    					addSpectra(new FrequencySpectrum[] { y[z2] });
    				}
    				if (measurementMode==3){
    					FrequencySpectrum[] z3 = createSpectra(true);
    					for (int z4=0; z4< z3.length; z4++){
    						addSpectra(new FrequencySpectrum[] { z3[z4] });
    					}
    					System.out.println("Spannungsspectrum hinzugefügt");
    				}
    				// Resetting lets the next set reuse the same arrays; old values remain until
    				// they are overwritten.
    				impStackC=0;
    			} else{
    				impStackC++;
    			}
    		}

    	} else if (command == 0xF0) {
    		// 0xF0 answers are passed on to the LUT tester helper.
    		dataReceiver.handleLutAnswer(data);
    	}
    	else {
    		System.out.println("parse data should be implemented for "+ Arrays.toString(data) + " tag"+command);
    	}
    	return false;
	}
    
    /**
     * Maps codes 1 to 8 to the resistor labels in ascending decade order; any other code,
     * including 0, yields "unknown".
     */
    public static String getResistorString(final int data) {
		if (data == 1)
			return RES_100R;
		if (data == 2)
			return RES_1K;
		if (data == 3)
			return RES_10K;
		if (data == 4)
			return RES_100K;
		if (data == 5)
			return RES_1M;
		if (data == 6)
			return RES_10M;
		if (data == 7)
			return RES_100M;
		if (data == 8)
			return RES_1G;
		return "unknown";
	}
    
  //----------------------------------------------------------------------------
  // Private attributes.
	private long timestamp=-1;
	/**
	 * Set by configureSweep; -1 until then.
	 */
	private int channelCount=-1;
	private int[][] channelSettings;
	/**
	 * Keys are ArrayList copies of the channel tuples because int[] uses identity equality, so two
	 * arrays with equal contents would not find the same entry.
	 */
	private Map<ArrayList<Integer>, Integer> channelIndex;
	/**
	 * Sample blocks from 0x3F frames, oldest first.
	 */
	private Vector<double[]> frameQueue;
	private int impStackS;
	private MeasurementSetup2 measurementSetup;
	private Complex[][] impedanceSpectra;
	private Complex[][] voltageSpectra;
	/**
	 * Sum of the step counts over all sweep segments; -1 before configureSweep.
	 */
	private int totalFrequencyCount;
	private int impStackC;
	private double[] frequencies;
   
	
	private FrequencySpectrum[] createSpectra(final boolean voltages) {
		// One spectrum per channel, in channelSettings order, which matches the rows of the value
		// arrays.
		FrequencySpectrum[] calc = new FrequencySpectrum[channelCount];
		FrequencySpectrum so = new FrequencySpectrum(frequencies.length);
		for(int a=0; a<channelCount; a++){
			for(int b=0; b<frequencies.length; b++){
				if (voltages){
					so.setValue(b, voltageSpectra[a][b], frequencies[b]);
				} else {
					so.setValue(b, impedanceSpectra[a][b], frequencies[b]);
				}
				so.setModule(channelCode(channelSettings[a]));
			}
			// One working spectrum serves every channel, so each result is taken through copy()
			// and gets the module code reassigned.
			calc[a] = so.copy();
			calc[a].setModule(so.getModule());
			// Applied only after a timestamp frame has set the value.
			if (timestamp!=-1)
				calc[a].date.setTime(timestamp);
    		String calcRec = "";
    		// Values below 10 get a leading zero, e.g. 7 gives "07".
    		if (impStackS < 10)
    			calcRec += "0";
    		calcRec += impStackS;
			calc[a].setName(calcRec);
			if (impStackS!=-1)
	    		calc[a].setRecording(calcRec);
		}
		
		return calc;
		
	}
	
	/**
	 * Joins the tuple as decimal digits, e.g. {1,2,0,0,3} gives 12003.
	 */
	private static int channelCode(final int [] input){
		int x=0;
		for(int a=0;a<input.length;a++)
			x=x*10+input[a];
		return x;
	}
  
    public final void applySetup(final MeasurementSetup2 setup) {
		// Stores a copy of the setup, then derives the sweep from the setup's start, stop, step
		// and scale arrays and its expanded channel tuples.
		if (setup == null)
			measurementSetup=null;
		else
			measurementSetup = new MeasurementSetup2(setup);
		new Vector<Object>();
		configureSweep(setup.getStartFrequencies(), setup
				.getStopFrequencies(), setup
				.getStepCounts(), setup
				.getScaleTypes(), getChannelPairs(setup));
		
		
	}
    
	/**
	 * Stores the reference as given, without copying it and without reconfiguring the sweep.
	 */
	public final void setSetup(final MeasurementSetup2 setup){
		measurementSetup=setup;
	}


	public final void configureSweep(final double[] fmins, final double[] fmaxs, final int[] stepsa,
				final int[] scales, final int[][] channels) {
		// Example: step counts {3, 2} give 5, the per-channel count that handleFrame waits for.
		int freqPointSum = 0;
		for (int i = 0; i < stepsa.length; i++)
			freqPointSum += stepsa[i];
		totalFrequencyCount=freqPointSum;
		frequencies = null;
		for (int i = 0; i < stepsa.length; i++) {
			double[] freq;
			// Scale 0 selects linear spacing and any other value logarithmic spacing; segments are
			// appended in order.
			if (scales[i] == 0) {
				freq = MathUtil.linspace(fmins[i], fmaxs[i],
								stepsa[i]);
			} else {
				freq = MathUtil.logspace(
						fmins[i], fmaxs[i], stepsa[i]);
			}
			if (frequencies != null) {
				frequencies = MathUtil.concat(frequencies, freq);
			} else {
				frequencies = freq.clone();
			}
		}
		
		channelCount=channels.length;
		channelIndex=new HashMap<ArrayList<Integer>,Integer>();
		// Channel order here fixes the row order of the result arrays; clone copies only the outer
		// array, so the inner tuples are shared with the caller.
		channelSettings=channels.clone();
		for (int i=0; i<channels.length; i++)
			channelIndex.put(toChannelKey(channels[i]), i);
		
		// With no segments, frequencies stays null and the value arrays from any earlier sweep are
		// kept.
		if (frequencies!=null){
			impedanceSpectra=new Complex[channelCount][frequencies.length];
			voltageSpectra=new Complex[channelCount][frequencies.length];
		}
		// Discards the progress of a partially received set.
		impStackC=0;

	}
	
	private static ArrayList<Integer> toChannelKey(final int[] channel){
		ArrayList<Integer> channels_i = new ArrayList<Integer>();
		for (int j = 0; j < channel.length; j++)
			channels_i.add(channel[j]);
		return channels_i;
	}
	
	public static int[] getDefaultModes(){
		return new int[]{1,3,2};
	}
	
	@Override
	public final MuxConfig getMuxConfig() {
		return null;
	}

	@Override
	public final ChannelMap getChannelMapper() {
		return null;
	}

	@Override
	public final AdcCommands getAdcCommands() {
		return null;
	}

	@Override
	public final AdcController getAdcController() {
		return null;
	}

	@Override
	public final int getMaxFrequencyCount() {
		// 128 frequency points.
		return 0x80;
	}

	@Override
	public final int getMaxRepeatCount() {
		// 1024 repeats.
		return 0x0400;
	}

	@Override
	public abstract Device copy();

	@Override
	public final double getPointDelay(final double x) {
		// Clamps the value to the range 0 to 200: 250 gives 200, 1e-7 gives 0, and values in
		// between pass through unchanged.
		if (x > 200d)
			return 200d;
		if (x < 2.88e-07)
			return 0;
		return x;
	}

	@Override
	public final void setPll(final int nominalValue) {
	}

	@Override
	public final byte[][] getRawFrames() {
		return null;
	}

	public static byte[] getHeaderBytes() {
		return new byte[] {-46, 0, -46};
	}
	
	public static int[][] getChannelsFromSetup(final MeasurementSetup2 setup) {
		// Each Integer[] port setting is unboxed into an int[] in the same order.
		Vector<Integer[]> extPortChannels=setup.getPortSettings();
		int out[][] = new int[extPortChannels.size()][];
		for (int x=0; x< out.length; x++){
			out[x] = new int[extPortChannels.get(x).length];
			for (int i = 0; i<extPortChannels.get(x).length; i++)
				out[x][i]=extPortChannels.get(x)[i];
		}
		return out;
	}
	
	public final int[][] getChannelPairs(MeasurementSetup2 setup) {
		return expandChannelPairs( getChannelsFromSetup( setup ) );
	}
	
	// in[0] = {id, #c, #r, #ws, #w, c..., r..., ws..., w...}; builds every combination
	public static int[][] expandChannelPairs(final int[][] in){
		// Only the first row is read; a missing row or one shorter than the 5 count fields gives
		// an empty result.
		if (in==null||in.length==0||in[0].length<5)
			return new int[0][0];
		
		// Output size is the product of the non-zero counts, but ws is multiplied in only when r
		// is non-zero, and r only when w is non-zero.
		int length=in[0][1];
		if (in[0][4]!=0){
			length*=in[0][4];
			if (in[0][2]!=0){
				length*=in[0][2];
				if (in[0][3]!=0)
					length*=in[0][3];
			}
		}
		
		int[][] out=new int[length][5];
		int i=0;
		// Example: {7, 2, 1, 0, 2, 10, 11, 20, 30, 31} has c values 10 and 11, r value 20, no ws
		// and w values 30 and 31, so length is 4 and the rows are {7,10,20,0,30}, {7,10,20,0,31},
		// {7,11,20,0,30} and {7,11,20,0,31}.
		for (int c=5; c<5+in[0][1]; c++){
				// w values run to the end of the row, so any entries after the ws block are
				// treated as w values.
				for(int w=5+in[0][1]+in[0][2]+in[0][3]; w< in[0].length; w++){
					for(int r=5+in[0][1]; r<5+in[0][1]+in[0][2]; r++){
						for(int ws=5+in[0][1]+in[0][2]; ws<5+in[0][1]+in[0][2]+in[0][3]; ws++){
							out[i++]=new int[]{in[0][0],in[0][c], in[0][r], in[0][ws],in[0][w]};
						}
						// A zero count at a level puts 0 in that position instead of dropping the
						// combination.
						if (in[0][3]==0)
							out[i++]=new int[]{in[0][0],in[0][c], in[0][r], 0,in[0][w]};
					}
					if (in[0][2]==0)
						out[i++]=new int[]{in[0][0],in[0][c], 0, 0,in[0][w]};
				}
				if (in[0][4]==0)
					out[i++]=new int[]{in[0][0],in[0][c], 0, 0, 0};
		}
		
		return out;
	}

	public static int[] createChannelCommand(final int[] data) {
		// The payload is subcommand 0x03 followed by the tuple, hence one more than the data
		// length; filling starts at index 2.
		int[] command = MathDspUtils.newFrame(0xB6, data.length + 1);
		int i = 2;
		command[i++] = 0x03;
		for (int x = 0; x < data.length; x++)
			command[i++] = data[x];
		return command;
	}
	
	public static int[]createBurstCommand(final int burstCount){
		// Payload: 0x01, then the count as high and low byte, e.g. 300 gives 1 and 44.
		int[] command = MathDspUtils.newFrame(0xB8, 0x03);
		command[2] = 0x01;
		command[3] = burstCount >> 8;
		command[4] = burstCount & 0xFF;
		return command;
	}
	
	public static int[] createStatusCommand() {
		int[] command = MathDspUtils.newFrame(0xB6, 1);
		command[2] = 1;
		return command;
	}

	public static int[] createFrequencyCommand(double min, double max,
			int steps, int scaling, double prec, double amplitude) {
		// Each numeric field, including steps, is sent as a big-endian IEEE 754 float in four
		// bytes; scaling takes a single byte.
		int[] command = MathDspUtils.newFrame(0xB6, 26);

		command[2] = 4;

		int temp = Float.floatToIntBits( (float) min);
		// The unsigned shift keeps the top byte free of sign bits; the lower bytes are masked with
		// 0xFF.
		command[3] = temp >>> 24;
		command[4] = (temp >> 0x10) & 0xFF;
		command[5] = (temp >> 8) & 0xFF;
		command[6] = temp & 0xFF;

		temp = Float.floatToIntBits((float) max);
		command[7] = temp >>> 24;
		command[8] = (temp >> 0x10) & 0xFF;
		command[9] = (temp >> 8) & 0xFF;
		command[10] = temp & 0xFF;

		temp = Float.floatToIntBits( (float) steps);
		command[0xB] = temp >>> 24;
		command[0xC] = (temp >> 0x10) & 0xFF;
		command[0xD] = (temp >> 8) & 0xFF;
		command[0xE] = temp & 0xFF;

		command[0xF] = scaling & 0xFF;

		temp = Float.floatToIntBits( (float) prec);
		command[0x10] = temp >>> 24;
		command[0x11] = (temp >> 0x10) & 0xFF;
		command[0x12] = (temp >> 8) & 0xFF;
		command[0x13] = temp & 0xFF;
		
		temp = Float.floatToIntBits( (float) amplitude);
		command[0x14] = temp >>> 24;
		command[0x15] = (temp >> 0x10) & 0xFF;
		command[0x16] = (temp >> 8) & 0xFF;
		command[0x17] = temp & 0xFF;

			return command;
	}

	public static int[] createSweepCommand(
			double sampleFrequency,
			int samples, 
			double signalFrequency, 
			double fest, 
			int freqRepeat,
			double signalAmp, 
			int pointDelay) {
		// Subcommand 0x84 is followed by seven 4-byte float fields in wire order: sample
		// frequency, signal amplitude, sample count, signal frequency, fest, frequency repeat and
		// a voltage amplitude of 0.0, then a 4-byte integer channel number of 0.
		int[] command = MathDspUtils.newFrame(0xB6, 12 + 21);

		command[0x02] = 0x84;

		int temp = Float.floatToIntBits( (float) sampleFrequency);
		command[0x03] = temp >>> 24;
		command[0x04] = (temp >> 0x10) & 0xFF;
		command[0x05] = (temp >> 8) & 0xFF;
		command[0x06] = temp & 0xFF;

		temp = Float.floatToIntBits( (float) signalAmp);
		command[0x07] = temp >>> 24;
		command[0x08] = (temp >> 0x10) & 0xFF;
		command[0x09] = (temp >> 8) & 0xFF;
		command[0x0A] = temp & 0xFF;

		temp = Float.floatToIntBits( (float) samples);
		command[0x0B] = temp >>> 24;
		command[0x0C] = (temp >> 0x10) & 0xFF;
		command[0x0D] = (temp >> 8) & 0xFF;
		command[0x0E] = temp & 0xFF;
		
		temp = Float.floatToIntBits( (float) signalFrequency);
		command[0x0F] = temp >>> 24;
		command[0x10] = (temp >> 0x10) & 0xFF;
		command[0x11] = (temp >> 8) & 0xFF;
		command[0x12] = temp & 0xFF;

		temp = Float.floatToIntBits( (float) fest);
		command[0x13] = temp >>> 24;
		command[0x14] = (temp >> 0x10) & 0xFF;
		command[0x15] = (temp >> 8) & 0xFF;
		command[0x16] = temp & 0xFF;

		temp = Float.floatToIntBits( (float) freqRepeat);
		command[0x17] = temp >>> 24;
		command[0x18] = (temp >> 0x10) & 0xFF;
		command[0x19] = (temp >> 8) & 0xFF;
		command[0x1A] = temp & 0xFF;

		final double voltAmp = 0;
		temp = Float.floatToIntBits( (float) voltAmp);
		command[0x1B] = temp >>> 24;
		command[0x1C] = (temp >> 0x10) & 0xFF;
		command[0x1D] = (temp >> 8) & 0xFF;
		command[0x1E] = temp & 0xFF;

		final int channelToSet = 0;
		command[0x1F] = (channelToSet >> 0x18) & 0xFF;
		command[0x20] = (channelToSet >> 0x10) & 0xFF;
		command[0x21] = (channelToSet >> 8) & 0xFF;
		command[0x22] = channelToSet & 0xFF;

		return command;
	}

	public static int[] createStopCommand() {
		// Same 0xB8 frame type as the burst command, with subcommand 0 instead of 1.
		int[] command = MathDspUtils.newFrame(0xB8, 1);
		command[2] = 0;
		return command;
	}

	public final double[] pollFrame() {
		// Returns the oldest queued sample block, or null when none is queued.
		if (frameQueue.size() == 0)
			return null;
		return frameQueue.remove(0);
	}

	public final boolean hasFrame() {
		if (!frameQueue.isEmpty())
			return true;
		return false;
	}

	public final void clearFrames() {
		frameQueue.clear();
	}

	@Override
	public final boolean hasAccelerometer() {
		return true;
	}

	public static int[] createOutputEnableCommand(final boolean enable) {
		// Subcommand 21, followed by 1 to enable or 0 to disable.
		int[] command = MathDspUtils.newFrame(0xDF, 2);
		command[2] = 21;
		command[3] = enable ? 1 : 0;
		return command;
	}

	@Override
	public final void openSetDeviceIdDialog(final TesterBase tester) {
		System.err
				.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is "
						+ "not implemented for the Eisfe devices.");
	}

    public final int[] createModeFourCommand() {
    	return createModeCommand(0x04);
    }
    
    public final int[] createModeThreeCommand() {
    	return createModeCommand(0x03);
    }
    
    public final int[] createModeOneCommand() {
    	return createModeCommand(0x01);
    }
    
    public final int[] createModeTwoCommand() {
    	return createModeCommand(0x02);
    }
    
    private int[] createModeCommand(final int mode) {
    	// Subcommand 0x12 carries the mode. measurementMode changes when the command is built, not
    	// when it is sent, so handleFrame expects one or two float pairs per value according to
    	// the last mode command created.
    	int[] command = MathDspUtils.newFrame(0xDF, 2);
    	command[2] = 0x12;
    	command[3] = mode;
    	measurementMode=mode;
    	return command;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	// Cloning delegates to the subclass's copy().
    	return copy();
    }
    
  }
