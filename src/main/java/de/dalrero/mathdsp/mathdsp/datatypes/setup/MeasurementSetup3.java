/*
 * Holds one measurement setup and turns requested frequency blocks into per-frequency acquisition
 * rows. Each block is kept as an 11-value row in matrix and expands into 13-value rows in
 * blockTable tagged with the block index, either through the inline custom-sampling path in
 * addBlockRow or through computeRows; computeBlockRows is a precision-based variant that only
 * returns rows. After blocks change, updateCalibration2 rebuilds calibrationData from
 * measureConfig2, the device type and the TIA gain in settings3. writeTo and readSetup exchange a
 * line-based text format whose optional lines keep one fixed order, and loading re-runs
 * addBlockRow, so excitation setting and settings are read before the blocks.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.dalrero.javagui.gui.MuxRouting;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.DeviceHardwareInfo;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.hardware.currentsource.ChannelDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;
import de.dalrero.mathdsp.mathdsp.models.RelaxationModel;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.mux.MuxConfig2;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.InjectionPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The MeasurementSetup class holds all the information necessary for one "measurement": the device,
 * a table of DDS and ADC frequencies to be measured (and the number of samples to be recorded), as well as
 * the calibration for this measurement and the settings to be applied to the mux. It is also able to read
 * and write setups to files and to generate one from a set of parameters.
 */
public final class MeasurementSetup3
extends MeasurementSetup2
{	
	
	/**
	 * Unit suffixes used only in the range messages of clampAmplitude; a block whose column 10
	 * equals 2 is treated as milliamp, any other value as volt.
	 */
	public static String VOLT_UNIT = "V";
	public static String MILLIAMP_UNIT = "mA";
	
	/**
	 * When true, clampAmplitude returns the typed amplitude unchanged. This and the other display
	 * and acquisition flags below are written by writeTo as label: value lines and read back by
	 * readSetup in the same order.
	 */
	private boolean neitModusEnabled = false;
	private boolean auxPlotEnabled = false;
	private boolean timePlotEnabled = false;
	private boolean eitPlotEnabled = false;
	private boolean auxDataEnabled = false;
	private boolean timeDataEnabled = false;
	private boolean stimulator2Enabled = false;
	private boolean useEitMeasurement = true;
	
	/**
	 * Second-stimulator pulse width, height and frequency, NaN until set. getStimulatorParams
	 * returns them in this order, writeTo writes them only when stimulator2Enabled is true, and
	 * readSetup accepts the stored line only if it holds exactly three values.
	 */
	private double pulseWidth2nd = Double.NaN;
	private double pulseHeight2nd = Double.NaN;
	private double pulseFrequency2nd = Double.NaN;
	
	/**
	 * NaN means unset, in which case writeTo leaves out the MeasurementTime line;
	 * getSettingsWithoutRepeat returns this value.
	 */
	private double measurementTimeMs = Double.NaN;
	
	/**
	 * Held in memory only: the copy constructor carries these two fields, but writeTo does not
	 * write them.
	 */
	private int channel2nd = -1;
	private boolean linkedFlag = false;
	
	/**
	 * -1 means unset; writeTo writes the ECG lines only for other values and readSetup restores
	 * them when present.
	 */
	private int ecgMeasurementMode = -1;
	private int ecgDataRate = -1;

	/**
	 * Chooses the path in addBlockRow: true runs the inline sampling calculation with a fixed ADC
	 * frequency, false delegates to computeRows.
	 */
	public boolean useCustomSampling = false;
	
	/**
     * current source used by the setup
     */
    public int currentSource = EitDevice.SETTING_ONE;
	
    /**
     * [0]: first channel, [1]: second channel, [2]: group; one column per current excitation
     */
    private int[][] currentExcitationSetting;
    
    /**
     * gain settings per current excitation setting
     */
    private byte[][] gainSettings = null;
    
    /**
     * Setting for showing the Image of the actual setup
     */
    private boolean showImage;
    
    /**
     * Measurement channel pairs per excitation, filled only by the pattern-based constructor and
     * shared, not copied, by the copy constructor.
     */
    @Deprecated
    private int[][][] patternPairs;
	
	/**
	 * index of the pattern the current excitation setting was generated from, -1 if it was not generated
	 * from a pattern
	 */
	private int currentExcitationPattern;
	
    /**
     * Channel numbers in excitation order. The default constructor leaves it null, the
     * channel-count constructor fills 1..n, the pattern constructor stores the caller's array, and
     * readSetup keeps the first ChannelOrder line of a file.
     */
    private int[] channelOrder;
    
    /**
     * Per-group channel order and pattern index; writeTo writes one ChannelOrder line per group,
     * and readSetup rebuilds the groups from the loaded excitation setting through
     * InjectionPanel.buildChannelGroups. The copy constructor clones only the array, so the group
     * objects themselves are shared.
     */
    private ChannelGroupConfig[] channelGroups;
    
    /**
     * determines which channel is used to connect the device to the external port adapter
     */

    private int extPortChannel;

    /**
     * NaN until set through setDataRate; not written to files.
     */
    private double dataRate = Double.NaN;

	/**
	 * Negative gain or ADC range and null enum values mean unset; writeTo writes each line only
	 * when set, and readSetup fills missing MeasureMode, Boundary and SwitchType lines with
	 * SINGLE_ENDED, INTERNAL and REED_RELAY.
	 */
	private double gain = -1;
	private int adcRange = -1;
	private MeasureMode measureMode = null;
	private Boundary boundary = null;
	private SwitchType switchType = null;
	/**
	 * -1 until set through setBurstCount; not written to files.
	 */
	private int burstCount = -1;
	
	/**
	 * One mux setting name per configured port; in the device constructor each column of the port
	 * table adds the same name once more. writeTo writes each name on its own line.
	 */
	private Vector<String> portNames = new Vector<>();
	private Vector<Integer> ports = new Vector<>();
	/**
	 * Port settings in insertion order: addPortSettings adds four values in the order c, r, w, ws,
	 * addChannelSetting adds a channel list of any length, so entries of different lengths share
	 * this vector.
	 */
	private Vector<Integer[]> portSettings2 = new Vector<>();
	/**
	 * Nine scalar settings by index: 1 repeat, 2 zLoad, 3 range, 4 a value getTotalTime adds to
	 * each row for some control revisions, 6 TIA gain setting, 7 mean count, 8 time interval.
	 * writeTo writes all nine as one Settings line and readSetup reads up to nine values back by
	 * position.
	 */
	private double[] settings3;
	/**
	 * Measure config code; updateCalibration2 replaces the calibration with an internal 4-point
	 * set for 2 and a 2-point set for 1, and leaves it alone for other values.
	 */
	private int measureConfig2;
	/**
	 * May be null. Each block change runs updateCalibration2, which can replace this object, so
	 * readSetup applies a calibration from CalData only after all blocks are read.
	 */
	private CalibrationSet calibrationData;
	/**
	 * Channels measured; readSetup fills it from the first channel order line and getChannelNames
	 * returns this same list.
	 */
	private ArrayList<Integer> measurementChannels;
	
	/**
	 * datatype into which the frequencies are stored which are created by a block. possibly with syncvalues and
	 * ampUnits
	 */
	private final SetupMatrix blockTable;

	/**
	 * datatpye into which the blocks are stored. each block is one line in this matrix
	 */
	private final Matrix matrix;

	/**
	 * frequency options
	 */
	public static String[] FREQUENCY_OPTIONS = {"1", "10", "100", "1000"};
	
	/**
	 * frequency option for the advanced mode
	 */
	public static String ADVANCED_MODE = "Advanced";
	
	/**
	 * Creates a setup without measurement blocks and with default settings.
	 */
	public MeasurementSetup3()
	{
		measurementMode = 5;
		// Entry 4 starts at 60 and the device constructor resets it from the control revision;
		// entries 0 and 5 are read by no method here besides the Settings file line, and range
		// starts at 1.
		settings3 = new double[9];
		settings3[0] = -1.0;
		settings3[3] = 1.0;
		settings3[1] = 0.0; // repeat setting
		settings3[4] = 60.0;
		settings3[2] = 1000.0; // zLoad
		settings3[5] = 0;
		settings3[6] = 1; // TIA gain setting
		settings3[7] = 1; // meancount
		settings3[8] = 0; // time interval
		measureConfig2 = 1;
		

		// Block rows, one per added block: 0 fmin, 1 fmax, 2 steps, 3 scale, 4 frame rate (read as
		// precision by computeBlockRows), 5 amplitude, 6 PLL, 7 deltaT, 8 point delay, 9 phase
		// sync, 10 amplitude unit.
		matrix = new Matrix(0, 11);
		// Expanded rows tagged with their block index: 0 DDS frequency, 1 ADC frequency, 2 sample
		// count, 3 ina, 4 vga, 5 repeat count, 6 estimate, 7 amplitude, 8 deltaT, 9 PLL, 10
		// uses-RAM flag, 11 point delay, 12 phase sync or undersampling flag.
		blockTable = new SetupMatrix(13);

		// -1 marks a setting not built from a pattern. While currentExcitationSetting stays null,
		// addBlockRow returns false, because both sampling paths divide the frame time by
		// currentExcitationSetting[0].length and the resulting exception is caught there.
		currentExcitationPattern = -1;
		currentExcitationSetting = null;
		patternPairs = null;
		showImage=false;
		
		// do not use ext port by default
		extPortChannel = -1;
		channelOrder = null;
	}

	/**
	 * Copies another setup. Tables, settings, calibration, date, device and channel order get
	 * their own copies and the vectors are new but hold the same elements, while the excitation
	 * setting, gain settings, channel lists and pattern pairs stay shared with old. old.date and
	 * old.device must be non-null, since both are dereferenced.
	 */
	public MeasurementSetup3(MeasurementSetup3 old)
	{
		measurementMode = old.getMeasurementMode();
		enabled = old.isEnabled();
		extPortChannel = old.extPortChannel;
		blockTable = old.blockTable.copy();
		matrix = old.matrix.copy();
		settings3 = old.settings3.clone();
		measureConfig2 = old.measureConfig2;
		
		if( old.getName2() != null )
		{
			name = old.getName2();
		}
		else
		{
			name =null;
		}
		portNames = (Vector<String>) old.portNames.clone();
		portSettings2 = (Vector<Integer[]>) old.portSettings2.clone();
		ports = (Vector<Integer>) old.ports.clone();
		calibrationData = old.calibrationData == null ? null : old.calibrationData.copy();
		date = (Date) old.date.clone();
		device = old.device.copy();
		useCustomSampling = old.useCustomSampling;
		
        // These arrays and lists are assigned by reference, so changing their contents in either
        // setup changes both.
        currentExcitationSetting = old.currentExcitationSetting;
        gainSettings = old.gainSettings;
        measurementChannels = old.measurementChannels;
        independentChannels = old.independentChannels;
        patternPairs = old.patternPairs;
        currentExcitationPattern = old.currentExcitationPattern;
        channelOrder = old.channelOrder != null ? old.channelOrder.clone() : null;
        showImage = old.showImage;
        
        // channelGroups stays null in the copy when old has none.
        if(old.channelGroups != null) {
            channelGroups = old.channelGroups.clone();
        }
        
        gain = old.gain;
        adcRange = old.adcRange;
        measureMode = old.measureMode;
        boundary = old.boundary;
        switchType = old.switchType;
        currentSource = old.currentSource;
        neitModusEnabled = old.neitModusEnabled;
        useEitMeasurement = old.useEitMeasurement;
        auxDataEnabled = old.auxDataEnabled;
        auxPlotEnabled = old.auxPlotEnabled;
        timeDataEnabled = old.timeDataEnabled;
        timePlotEnabled = old.timePlotEnabled;
        eitPlotEnabled = old.eitPlotEnabled;
        stimulator2Enabled = old.stimulator2Enabled;
        pulseWidth2nd = old.pulseWidth2nd;
        pulseHeight2nd = old.pulseHeight2nd;
        pulseFrequency2nd = old.pulseFrequency2nd;
        measurementTimeMs = old.measurementTimeMs;
        channel2nd = old.channel2nd;
        linkedFlag = old.linkedFlag;
        burstCount = old.burstCount;
        dataRate = old.dataRate;
        ecgMeasurementMode = old.ecgMeasurementMode;
        ecgDataRate = old.ecgDataRate;
        software = old.software;
        firmware = old.firmware;
	}

	/**
	 * With pattern 0 over 16 channels the excitation pairs run 1-2, 2-3, ..., 15-16, 16-1, all in
	 * group 1.
	 */
	public MeasurementSetup3(
		Device dev, 
		int repeat, 
		int measureConfig, 
		String port,
		int[][] extPortChannels,
		int range
    )
        throws Exception {
		// Repeat, measureConfig and range are forwarded; mean count 1, time interval 0, the
		// adjacent excitation pattern and 16 channels are used.
		this(dev, repeat, measureConfig, port, extPortChannels, range, 1, 0, createExcitationPattern(0, 16), 16);
	}

	/**
	 * Builds a setup from an explicit excitation setting whose rows 0 to 2 hold first channel,
	 * second channel and group, one column per excitation. The array is stored by reference and
	 * the channel order becomes 1..numberOfChannels, e.g. {1, 2, 3, 4} for 4, without being
	 * checked against the excitation columns.
	 */
	public MeasurementSetup3(
		Device dev, 
		int repeat, 
		int measureConfig, 
		String port, 
		int[][] extPortChannels,
		int range, 
		int meanCount, 
		int timeInterval, 
		int[][] currentExcitationSettingIn,
		int numberOfChannels
	)
        throws Exception {
		
	    this(dev, repeat, measureConfig, port, extPortChannels, range, meanCount, timeInterval);
	    
        currentExcitationSetting =currentExcitationSettingIn;
        
        // unknown excitation Pattern
        currentExcitationPattern = -1; 
        
        // default channel order 1..n
        channelOrder = new int[numberOfChannels];
        for (int i = 0; i < numberOfChannels; i++) {
            channelOrder[i] = i + 1;
        }
	}

	/**
	 * Builds the excitation setting from a pattern index and channel order through
	 * createPatternFromChannels, which returns null for a negative index, a null order or an index
	 * above half the channel count; the measurement pairs below are derived from the same index.
	 */
	public MeasurementSetup3(Device dev, int repeat, int measureConfig, String port, int[][] extPortChannels,
			int range, int meanCount, int timeInterval, int currentExcitationPatternIn, int[] channelOrderIn)
			throws Exception {
				
		this(dev, repeat, -1, port, extPortChannels, range, meanCount, timeInterval);
		currentExcitationPattern = currentExcitationPatternIn;
		currentExcitationSetting = createPatternFromChannels(currentExcitationPatternIn, channelOrderIn);
		
		int[][][] pairs;
		// Each excitation i drives channel i and channel i+1+pattern. Measurement pairs use the
		// same skip and leave out any pair that touches either driven channel. Three pairs fall
		// away, or two when the skip is half the channel count minus one.
		if (currentExcitationPatternIn >= 0 && channelOrderIn != null) {
			int length = channelOrderIn.length;
			// Above half the channel count, rounded, no pairs are built; this is the same limit at
			// which createPatternFromChannels returns null.
			if (currentExcitationPatternIn > Math.round(length * 0.5)) {
				pairs = null;
			} else {
				// measurePair[currentpatternId][measurementID][ms/mon] 
				pairs = new int[length][(2 * currentExcitationPatternIn + 2) % length == 0 ? length - 2 : length - 3][2];
				
				// create ms/mon Pairs
				for(int i = 0; i < length; ++i) {
					int ms = i;
					int mon = (i + 1 + currentExcitationPatternIn) % length;
					
					int mid = 0;
					for(int j = 0; j < length; ++j) {
						int monTmp = (j + 1 + currentExcitationPatternIn) % length;

						// Pairs are stored as channel numbers taken from channelOrderIn, not as
						// indices, and mid counts up to the size allotted above.
						if (j != ms && j != mon && monTmp != ms && monTmp != mon) {
							pairs[i][mid][0] = channelOrderIn[j];
							pairs[i][mid][1] = channelOrderIn[monTmp];
							
							mid++;
						}
					}
				}
			}
		} else {
			pairs = null;
		}
		patternPairs = pairs; 
		// The caller's array is stored without copying.
		channelOrder = channelOrderIn;

	} 

	/**
	 * Common base for the public device constructors: starts from the no-argument defaults, then
	 * sets date, an empty name, repeat, mean count and time interval, validates the measure config
	 * for the device type and records the port configuration. Throws IllegalArgumentException for
	 * an unsupported config and Exception for an incompatible MEA routing.
	 */
	private MeasurementSetup3(
		Device dev, 
		int repeat, 
		int measureConfig, 
		String port, 
		int[][] extPortChannels,
		int range, 
		int meanCount, 
		int timeInterval
    )
        throws Exception {
		this();
		
		portNames = new Vector<String>();
		ports = new Vector<Integer>();
		portSettings2 = new Vector<Integer[]>();
		
		date = new Date();
		name = "";

		// Entry 4 of settings3 is 60 for the control revisions tested here and 0 otherwise;
		// getTotalTime switches formulas on the same revision test.
		if( dev != null && dev.getHardwareInfo() != null && (dev.getHardwareInfo().getControlRevision() < 0x0102 || dev.getHardwareInfo().getControlRevision() == 0x0357) )
		{
			settings3[4] = 60;
		}
		else
		{
			settings3[4] = 0;
		}
		settings3[1] = repeat;
		settings3[7] = meanCount;
		settings3[8] = timeInterval;

		// check if the measureconfig is applicable to the given device
		if( dev instanceof OrganoPlateDevice) {
			if( !MathUtil.contains( OrganoPlateDevice.getDefaultMode(), measureConfig) ) {
				throw new IllegalArgumentException( "MeasurementConfig is not applicable for this Device" );
			}
		}
		else if( dev instanceof TvisDevice )
		{
			if( !MathUtil.contains( TvisDevice.getSupportedMeasureConfigs(), measureConfig) )
			{
				throw new IllegalArgumentException( "MeasurementConfig is not applicable for this Device" );
			}
		}
		else
		{
			if( dev instanceof EitDevice ) {
				// EIT devices are not checked here
			}
			else
			{
				if( !MathUtil.contains( dev.getMuxConfig().modes(), measureConfig) ) {
					throw new IllegalArgumentException( "MeasurementConfig is not applicable for this Device" );
				}
			}
		}

		measureConfig2 = measureConfig;

		setRange(range);
		device = dev;

		// With no port table, or an empty first row, the port name is recorded once with no
		// settings. Otherwise each column i of row 0 adds the name again plus one setting taken
		// from that column.
		if( extPortChannels == null || extPortChannels.length == 0 || extPortChannels[0] == null || extPortChannels[0].length == 0 )
		{
			portNames.addElement(port);
		}
		else
		{
			for(int i = 0; i < extPortChannels[0].length; ++i) {
	
				// first parameter is always port
				portNames.addElement(port);
				
				// MEA and EXTMUX32 take rows 0 to 3 of column i as the four port values, so the
				// table needs at least four rows; only MEA is first checked with MuxRouting.
				if(port.equals("MEA")) {
					boolean valid = new MuxRouting().isCompatible(extPortChannels[0][i], extPortChannels[1][i], extPortChannels[2][i], extPortChannels[3][i]);
					if( !valid ) {
						throw new Exception("Invalid port-settings");
					}
					addPortSettings(extPortChannels[0][i], extPortChannels[1][i], extPortChannels[2][i], extPortChannels[3][i]);
				}
				else if(port.equals("EXTMUX32")) {
					addPortSettings(extPortChannels[0][i], extPortChannels[1][i], extPortChannels[2][i], extPortChannels[3][i]);
				}
				else if(port.equals("EXT2")) {
					// EXT2 gathers column i across every row, e.g. a 3-row table gives a 3-channel
					// setting.
					int[] tmp = new int[extPortChannels.length];
					for(int j = 0; j < tmp.length; ++j) {
						tmp[j] =  extPortChannels[j][i];
					}
					addChannelSetting(tmp);
				}
				else if(port.equals("ECISadapter")) {
					addChannelSetting(new int[]{extPortChannels[0][i]});
				}
				else if(port.equals("SLIDE CHIP ADAPTER")) {
					addChannelSetting(new int[]{extPortChannels[0][i], extPortChannels[1][i]});
				}
				else if(port.equals("SLIDE CHIP ADAPTER 1910")) {
					// Unlike the other ports, this and CALPORT index the table by row i instead of
					// by column.
					addChannelSetting(extPortChannels[i]);
				}
				else if(port.equals("CALPORT")) {
					// the cal port is the first entry of the row
					addCalPort(extPortChannels[i][0]);
				}
				else {
					// An unknown port name keeps the name added at the start of this iteration and
					// stops processing further columns.
					return;
				}
			}
		}
		
	}

	/**
	 * calculates the divider for a given frequency 
	 * @param adcFrequency the frequency for which the divider shall be calculated
	 * @return the divider
	 */
	private static long frequencyToDivider(double adcFrequency) {
		// Divides 1.15E7 by the frequency, rounds and subtracts one; dividerToFrequency below is
		// its inverse. E.g. 100000 Hz gives round(115) - 1 = 114, and divider 114 maps back to
		// 1.15E7 / 115 = 100000 Hz.
		return (int)Math.round((1.15E7) / adcFrequency) - 1;
	}
	
	/**
	 * calculates the frequency for a given divider 
	 * @param acdFrequencyDivider the divider
	 * @return the frequency
	 */
	private static double dividerToFrequency(long acdFrequencyDivider) {
		return (1.15E7 / (double)(acdFrequencyDivider + 1));
	}
	
	/**
	 * Returns the block amplitude limited to the range of its unit: column 10 equal to 2 means
	 * milliamp with limits read from the device, which then must be an EitDevice; otherwise volt
	 * with limits 1 to 1000. An out-of-range value shows a dialog, whose answer is ignored, and is
	 * written back into column 5 so the stored block keeps the limited value. An in-range value is
	 * rounded to four decimals, e.g. 12.345678 to 12.3457, without changing the row.
	 */
	private double clampAmplitude(double[] blockMatrixRow)
	{
		boolean unit_mA = blockMatrixRow[10] == 2;
		// nEIT setups keep the amplitude typed; their panel checks its own range (10 to 300 mA).
		if (neitModusEnabled) {
			return blockMatrixRow[5];
		}
		
		// set unit specific ampltiude boundaries
		double amp = blockMatrixRow[5];
		final double ampMaxValue;
		final double ampMinValue;
		final String unit;

			if (unit_mA)
            {
                ampMaxValue = ((EitDevice)device).ddsGainDefault;
                ampMinValue = ((EitDevice)device).toleranceDefault;
                unit = MILLIAMP_UNIT;
            } 
            else
            {
                ampMaxValue = 1000;
                ampMinValue = 1;
                unit = VOLT_UNIT;
            }
			
			if( amp < ampMinValue ) {
				JOptionPane.showConfirmDialog(null, "Specified amplitude is smaller than "+ ampMinValue + " -> set to " + ampMinValue + unit + ".", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
				amp = ampMinValue;
				blockMatrixRow[5] = amp;
			} else if( amp > ampMaxValue ) {
				JOptionPane.showConfirmDialog(null, "Specified amplitude is greater than the dds specific maximum amplitude -> set to maximum " + ampMaxValue + unit + ".", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
				amp = ampMaxValue;
				blockMatrixRow[5] = amp;
			}else {
				amp = Math.rint(amp*10000.0d)/10000.0d;
			}

			return amp;
		
	}
	
	
	/**
	 * Turns one block row into acquisition rows on the 10x-oversampling path used when custom
	 * sampling is off. A copy of the device is used so the PLL changes made per frequency do not
	 * reach the setup's device. Throws for a scale other than 0 or 1, for too many distinct
	 * frequencies and when no excitation setting is present; addBlockRow turns every such
	 * exception into a false return.
	 */
	private double[][] computeRows(double[] blockMatrixRow)
			throws Exception
			{
		Device handler = device.copy();
		double fmin = blockMatrixRow[0];
		double fmax = blockMatrixRow[1];
		int steps = (int)blockMatrixRow[2];
		int scale = (int)blockMatrixRow[3];
		double frameRate= blockMatrixRow[4];
		double amp = clampAmplitude(blockMatrixRow);
		final int pllFactor = (int)blockMatrixRow[6];

        double deltaT = blockMatrixRow[7];
        double pointDelay = blockMatrixRow[8];
        // point delay conversion by the device
        pointDelay = handler.getPointDelay(pointDelay);

        // The INA value falls as the amplitude grows: up to 12.5 gives 8, up to 25 gives 4, up to
        // 125 gives 2, above that 1; e.g. 20 gives 4.
        int ina;
        if (amp <= 12.5) {
            ina = 8;
        } else if (amp <= 25) {
            ina = 4;
        } else if (amp <= 125) {
            ina = 2;
        } else {
            ina = 1;
        }

        double[] fdds;
        switch (scale) {
            case 0:
                // linear scale
                fdds = MathUtil.linspace(fmin, fmax, steps);
                break;
            case 1:
                // logarithmic scale
                fdds = MathUtil.logspace(fmin, fmax, steps);
                break;
            case 2:
                throw new Exception("UNDEFINDSCALE is deprecated");
            default:
                throw new Exception("Wrong Scale selected");
		}
		
		// Each frequency gets PLL 1 below 10 kHz, 4 below 100 kHz and 20 above, and its device
		// code is computed with that PLL. The value left in pll after the loop, the one for the
		// last frequency, is what every row receives in column 9.
		int pll = pllFactor;
		for(int i = 0; i < fdds.length; ++i) {
		    // the PLL multiplier is chosen from the frequency
		    if (fdds[i] < 10000) {
		        pll = 1;
		    } else if (fdds[i] < 100000) {
		        pll = 4;
		    } else {
		        pll = 20;
		    }
			handler.setPll(pll);
			fdds[i] = ((EitDevice)handler).getAdcController().computeCode(fdds[i]);
		}

		// Several requested frequencies can map to one device code, so duplicates are removed
		// before counting against the device limit.
		Matrix m = new Matrix(fdds.length, 1);
		m.setColumn(0, fdds);
		fdds = m.uniqueByColumn(0).getColumn(0);
		
		if( fdds.length > handler.getMaxFrequencyCount() )
		{
			throw new Exception( "Too many frequencies requested (max " + handler.getMaxFrequencyCount() + ")" );
		}

		double[] fadc = new double[fdds.length];
		int[] isUndersampling = new int[fdds.length];
		double[] fest = fdds.clone();
		double tmp;
		for(int i = 0; i < fadc.length; ++i)
		{
			// The ADC rate starts at ten times the signal frequency on the divider grid, capped at
			// 479166.666666 Hz. Worked for 1000 Hz: 10000 Hz maps to divider 1149 and back to
			// 10000 Hz, a whole ratio 2 * 10000 / 1000 = 20, so the divider moves to 1150, about
			// 9991.3 Hz; the ratio 19.98 is then not whole and the estimate stays 1000 Hz.
			fadc[i] = dividerToFrequency(frequencyToDivider(fdds[i] * 10));
			if (fadc[i] > 479166.666666) {
				fadc[i] = 479166.666666;
			}
			
			if (Math.abs(Math.round(tmp = (fadc[i] * 2 / fdds[i])) - tmp) < 1E-6) {
				fadc[i] = dividerToFrequency(frequencyToDivider(fadc[i]) + 1);
			}
			
			
			// If the ratio is still whole after the divider step, the estimate is lowered by 0.1
			// percent; the same happens below when the plain ADC-to-signal ratio is whole.
			if( Math.abs( Math.round( tmp = (fadc[i] * 2 / fdds[i]) ) - tmp) < 1E-6)
			{
				fest[i] = fdds[i] * 0.999;
			} else
			{
				fest[i] = fdds[i];
			}
			
			// The undersampling flag is always 0 on this path and ends in column 12 of every row.
			isUndersampling[i] = 0;
			if( Math.abs( Math.round( tmp = (fadc[i] / fdds[i]) ) - tmp) < 1E-6)
			{
				fest[i] = fdds[i] * 0.999;
			}
		}

		// One frame lasts 1/frameRate, split over all excitations, minus 5 ms and 40 microseconds
		// per frequency. E.g. frame rate 10, 16 excitations and 5 frequencies give 0.1 / 16 -
		// 0.005 - 0.0002 = 0.00105 s per sweep.
		double measurementTimePerSetup = (1d / frameRate);
		
		// number of current excitation setups
        int setupExcitationSettingCount = currentExcitationSetting[0].length;
        
		double measurementTimePerSweep = (measurementTimePerSetup / (double) setupExcitationSettingCount) - 0.005 - (40E-6 * fdds.length);
	
		double measurementTimePerFrequency[] = new double[fdds.length];
		double totalTimeForCurrentMeasurementRounded = 0;
		// Each frequency first gets one period of its estimate, at least 80 microseconds.
		for (int i = 0; i < fdds.length; ++i) {
			measurementTimePerFrequency[i] = 1d / fest[i];
			if (measurementTimePerFrequency[i] < 80E-6)
				measurementTimePerFrequency[i] = 80E-6;
			totalTimeForCurrentMeasurementRounded += measurementTimePerFrequency[i];
		}
		
		// test if all frequencies can be measured, if every frequency is measured only once
        if (totalTimeForCurrentMeasurementRounded < measurementTimePerSweep) {
			
		    // fast cycling of all frequencies
			int factor = (int) (measurementTimePerSweep / totalTimeForCurrentMeasurementRounded);
			
			// allocate time for each measured frequency
			for (int i = 0; i < fdds.length; ++i) {
				// When one period each fits into the sweep, every frequency gets the same whole
				// number of periods, floor(sweep / total). E.g. five frequencies near 10 kHz take
				// about 500 microseconds, so a 1050-microsecond sweep gives factor 2 and about 200
				// microseconds each.
				measurementTimePerFrequency[i] = (double)factor / fest[i];
				if (measurementTimePerFrequency[i] < 80E-6)
					measurementTimePerFrequency[i] = 80E-6;
				}
		}
		
		// Samples are measurement time times ADC rate, truncated. A count under 100 is raised to
		// 100; a count over 300000 leaves the while loop after one pass with 150000 samples and
		// repeat count 2.
		int[] freqRepeatCount = new int[fdds.length];
		int[] samples = new int[fdds.length];
		for(int i = 0; i < fest.length; i++) {
			freqRepeatCount[i] = 1;
			
			samples[i] = (int)(measurementTimePerFrequency[i] * fadc[i]);
			
			if(samples[i] > 300000){
			while (samples[i] > 300000){
				samples[i] = 300000;
				freqRepeatCount[i] += 1;
				samples[i] = samples[i] / 2;
			}
		}else if(samples[i] < 100)
		{
			samples[i] = 100;
		}
			if(samples[i] < 300000)
			{
				// raise the ADC frequency while the sample count allows it
				if( fest[i] == fdds[i] )
				{
					// For frequencies whose estimate was not shifted, the divider is stepped down,
					// raising the ADC rate, while the sample count stays under 300000 and the rate
					// stays within 479166.666666 Hz; the count is recomputed from the last
					// accepted rate. The highest rate reached is 460000 Hz at divider 24, since
					// divider 23 gives a value just above the cap.
					long code = frequencyToDivider(fadc[i]);
					double newADCFrequency;
					while(samples[i] < 300000 && !((newADCFrequency = dividerToFrequency(--code)) > 479166.666666) && !(measurementTimePerFrequency[i] * (newADCFrequency) > 300000)) {
						samples[i] = (int)(measurementTimePerFrequency[i] * newADCFrequency);
						fadc[i] = newADCFrequency;
					}
				}
			}
		}
		
		// One 13-value row per distinct frequency in the blockTable layout; the buffer row is
		// reused and each entry is a clone of it.
		double[][] ret = new double[fdds.length][13];
		double[] row = new double[13];
		for(int i = 0; i < fdds.length; ++i) {
			row[0] = fdds[i];
			row[1] = fadc[i];
			row[2] = samples[i];
			row[3] = ina;
			row[4] = 1;
			row[5] = freqRepeatCount[i];
			row[6] = fest[i];
			row[7] = amp;
			row[8] = deltaT;
			row[9] = pll;
			row[10] = 0;
			row[12] = isUndersampling[i];
			row[11] = pointDelay;
			ret[i] = row.clone();
		}
		
		return ret;
	}
	
	/**
	 * Precision-based variant that returns rows without storing them: column 4 is read as a
	 * precision in bits instead of a frame rate, and the device's own ADC frequency list is
	 * searched instead of the divider grid. It limits the amplitude in the row passed in and
	 * throws for an unsupported scale, a too-low lowest frequency, undersampling, too many
	 * frequencies or a negative precision.
	 */
	@Override
	public final double[][] computeBlockRows(double[] blockMatrixRow) throws Exception
	{

		if(!(device instanceof Isx3Device2) && !(device instanceof OrganoPlateDevice) && !(device instanceof TvisDevice)) {
			boolean isEitDevice = device instanceof EitDevice;
		}
		
		Device handler = device.copy();
		double fmin = blockMatrixRow[0];
		double fmax = blockMatrixRow[1];
		int steps = (int)blockMatrixRow[2];
		int scale = (int)blockMatrixRow[3];
		double prec = blockMatrixRow[4];
		double amp = blockMatrixRow[5];

        int pllFactor = (int)blockMatrixRow[6];

        double deltaT = blockMatrixRow[7];

        double pointDelay = blockMatrixRow[8];
        double phaseSync = blockMatrixRow[9];
        // point delay conversion by the device
        pointDelay = handler.getPointDelay(pointDelay);

        // The amplitude upper limit depends on the device type and the lower limit is fixed at
        // 0.1; an out-of-range value shows a dialog and is written back into column 5.
        double maxAmp;
        if( device instanceof OrganoPlateDevice )
        {
        	maxAmp = ((OrganoPlateDevice)handler).getAccelerometerHandler().getMaxAmplitude();
        }
        else if( device instanceof TvisDevice )
        {
        	maxAmp = ((TvisDevice)handler).getTransport().getMaxAmplitude();
        }
		else if (device instanceof EitDevice) {
			maxAmp = 10e-3;
        }
        else
        {
        	maxAmp = handler.getAdcController().getFrequency();
        }
		
		if( amp < 0.1 ) {
			JOptionPane.showConfirmDialog(null, "Specified amplitude is smaller than 0.1 -> set to 0.1?", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			amp = 0.1;
			blockMatrixRow[5] = 0.1;
		} else if( amp > maxAmp ) {
			JOptionPane.showConfirmDialog(null, "Specified amplitude is greater than the dds specific maximum amplitude -> set to maximum " + maxAmp + " mV", "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			amp = maxAmp;
			blockMatrixRow[5] = amp;
		}
		

		// maximum number of samples: 2^18 - 1
		int absolutMaximumsamples = (int)Math.pow(2, 18) - 1;
		
		// The sample ceiling is 2^18 - 1 = 262143. The ADC frequencies come from the device's bank
		// handler, frame source or ADC commands depending on its type, and the loop below finds
		// their lowest and highest value.
		double ADCfreqs[];

		if(device instanceof OrganoPlateDevice )
		{
			ADCfreqs = ((OrganoPlateDevice)handler).getBankHandler().getAdcFrequencies();
		}
        else if( device instanceof TvisDevice )
        {
        	ADCfreqs = ((TvisDevice)handler).getFrameSource().getAdcFrequencies();
        }
		else {
			Double[] ADCfreqsDouble = handler.getAdcCommands().getFrequencies();
			ADCfreqs = new double[ADCfreqsDouble.length];
			
			for( int i=0; i < ADCfreqs.length; ++i ) {
				ADCfreqs[i] = ADCfreqsDouble[i];
			}
		}
		
		double minADCfreq=ADCfreqs[0];
		double maxADCfreq=ADCfreqs[0];
		
		for(int i=0; i < ADCfreqs.length; ++i) {
			double freq = ADCfreqs[i];
			if(minADCfreq > freq) {
				minADCfreq = freq;
			}
				
			if(maxADCfreq < freq) {
				maxADCfreq = freq;
			}
		}
			
		// check, wheter signal frequency is too low for measurement
		if(1.0/fmin * minADCfreq > absolutMaximumsamples) {
			// Rejects setups where one period of fmin at the lowest ADC rate needs more than
			// 262143 samples, e.g. 1 Hz at 300 kHz; the next check rejects any fmax above half the
			// highest ADC rate.
			throw new Exception("Measurement Setup is not applicable because of either too low signal frequency or too sample frequency");
		}
		
		if( maxADCfreq / fmax < 2  )
		{
			throw new Exception( "Undersampling is not supported" );
		}
		
		double[] fdds;
		
		// With a MuxConfig2 mux the INA value is always 1; otherwise it follows the same amplitude
		// steps as computeRows.
		int ina;
		if(	device.getMuxConfig() != null && device.getMuxConfig() instanceof MuxConfig2 ) {
		    ina = 1;
		} else {
		    if (amp <= 12.5) {
		        ina = 8;
		    } else if (amp <= 25) {
		        ina = 4;
		    } else if (amp <= 125) {
		        ina = 2;
		    } else {
		        ina = 1;
		    }
		}
		
		switch( scale ) {
			case 0:
				// linear scale
				fdds = MathUtil.linspace( fmin, fmax, steps );
				break;
			case 1:
				// logarithmic scale
				fdds = MathUtil.logspace( fmin, fmax, steps );
				break;
			case 2:
				throw new Exception("UNDEFINDSCALE is deprecated");
			default:
				throw new Exception("Wrong Scale selected");
		}
		
		int pll = pllFactor;
		for( int i = 0; i < fdds.length; ++i ) {
		    // the PLL multiplier is chosen from the frequency
		    if (fdds[i] < 10000) {
		        pll = 1;
		    } else if (fdds[i] < 100000) {
		        pll = 4;
		    } else {
		        pll = 20;
		    }
		    handler.setPll(pll);
		    
			if(device instanceof OrganoPlateDevice) {
				fdds[i] = ((OrganoPlateDevice)handler).getAccelerometerHandler().roundFrequency( fdds[i] );
			}
	        else if( device instanceof TvisDevice )
	        {
	        	fdds[i] = ((TvisDevice)handler).getTransport().roundFrequency( fdds[i] );
	        }
			else {
				fdds[i] = handler.getAdcController().computeCode( fdds[i] );
			}
		}
		
		//calculating unique frequencies because there could be multiple calculations for dds frequencies if the dds resolution is coarse
		Matrix m = new Matrix( fdds.length, 1 );
		// Duplicates from coarse frequency rounding are dropped before the count check.
		m.setColumn( 0, fdds );
		fdds = m.uniqueByColumn( 0 ).getColumn( 0 );
		
		if( fdds.length > handler.getMaxFrequencyCount() )
		{
			throw new Exception( "Too many frequencies requested (max " + handler.getMaxFrequencyCount() + ")" );
		}
		
		// conversion from bits to samples
		int minimumSamples = (int)Math.pow(2,prec+15) - 1;
		
		// Precision p asks for 2^(p+15) - 1 samples, e.g. 32767 for p = 0. Above 262143 the
		// request is capped and a repeat count is derived by halving: p = 4 asks for 524287,
		// halves to 262144 and 131072.5, and ends with repeat count 2.
		int freqMeanCount = 1;
		if(minimumSamples > absolutMaximumsamples) {
			double tmp = minimumSamples;
			while(tmp > absolutMaximumsamples) {
				++freqMeanCount;
				tmp = (tmp + 1) * 0.5;
			}
			--freqMeanCount;
			minimumSamples = absolutMaximumsamples;
		}
		
		// ADC frequency with the maximum allowed measurement period for every signal frequency
		double[] fadc = new double[fdds.length];
		// Marks frequencies where even the chosen ADC rate gives fewer samples per period than the
		// precision needs; those get several periods below.
		boolean[] enoughBitsAvailable = new boolean[fadc.length];
		for(int i = 0; i < enoughBitsAvailable.length; i++) {
			enoughBitsAvailable[i] = true;
		}
		// Per frequency, picks the ADC rate that yields the most samples per period, ceil(fadc /
		// f) + 1, without passing 262143; on ties the earlier rate wins. E.g. 1000 Hz with rates
		// 10 kHz and 100 kHz gives counts 11 and 101, so 100 kHz. If no rate fits, the lowest rate
		// is used.
		for(int i = 0; i < fadc.length; ++i) {
			double tmpCalculatedADCfreq = minADCfreq;
			int maxCount = 0;
			for(int j = 0; j < ADCfreqs.length; ++j) {
				int tmpCount = (int)Math.ceil(1/fdds[i] * ADCfreqs[j])+1;
				if(maxCount < tmpCount && tmpCount <= absolutMaximumsamples) {
					maxCount = tmpCount;
					tmpCalculatedADCfreq = ADCfreqs[j];
				}
			}
			fadc[i] = tmpCalculatedADCfreq;
			
			// one period gives less samples than the precision requires
			if(1.0 * fadc[i]/fdds[i] < minimumSamples) {
				enoughBitsAvailable[i] = false;
			}
		}
		
		double fest[] = fdds.clone();
				
		// a DC signal uses the first ADC frequency
		for(int i = 0; i < fdds.length; ++i) {
			// A DC frequency of 0 takes the first entry of the device's ADC list, not the lowest;
			// other frequencies with fewer than two ADC samples per period get a folded estimate.
			if( fdds[i] == 0 ) {
				if(device instanceof OrganoPlateDevice) {
					fadc[i] = ((OrganoPlateDevice)handler).getBankHandler().getAdcFrequencies()[0];
				}
		        else if( device instanceof TvisDevice )
		        {
		        	fadc[i] = ((TvisDevice)handler).getFrameSource().getAdcFrequencies()[0];
		        }
				else {
					fadc[i] = handler.getAdcCommands().getFrequencies()[0];
				}
			} else {
				if(fadc[i]/fdds[i] < 2) {
					fest[i] = MeasurementUtils.foldFrequency(fdds[i], fadc[i]);
				}
				
				// E.g. ADC rate 100000 and estimate 1000 give 200, a whole number, so the estimate
				// becomes 999.999999.
				double tmp= 2*fadc[i]/fest[i];
				// avoids an estimate that is an exact multiple of half the ADC frequency
				if(Math.abs(Math.round(tmp) - tmp) < 1E-6 ) {
					fest[i] -= 1E-6;
				}
			}
		}
		
		
		// A negative precision throws here, before any sample counts are assigned.
		if( prec < 0 )
		{
			throw new Exception("A negative precision is not possible!");
		}
				
		int[] freqRepeatCount = new int[fdds.length];
		for(int i = 0; i < freqRepeatCount.length; ++i) {
			freqRepeatCount[i] = freqMeanCount;
		}
		
		// With enough bits one period is taken: ceil(fadc / fest). Otherwise a whole number of
		// periods covers the precision: with fadc 100000, fest 1000 and 32767 samples needed,
		// ceil(327.67) = 328 periods of 100 samples give 32800.
		int[] samples = new int[fdds.length];
		for(int i = 0; i < samples.length; ++i) {
			if(enoughBitsAvailable[i]) {
				samples[i] = (int)Math.ceil(1/fest[i] * fadc[i]);
			} else {
				samples[i] = (int)(Math.ceil(minimumSamples / fadc[i] * fest[i]) * fadc[i] / fest[i]);
			}
			
			//to avoid a 2^18 sample overflow!
			if(samples[i] > absolutMaximumsamples) {
				// Above 262143 the count is cut back to end on a whole period: with fadc 1000000
				// and fest 1000 the ceiling spans 262.143 periods, and removing the fractional
				// part, about 143 samples, leaves about 262000.
				double period = absolutMaximumsamples / fadc[i] * fest[i];
				samples[i] = absolutMaximumsamples - (int)Math.ceil(( period - Math.floor(period) ) / fest[i] * fadc[i]);
			}
		}
		double[][] ret = new double[fdds.length][13];
		double[] row = new double[13];
		for(int i = 0; i < fdds.length; ++i) {
			row[0] = fdds[i];
			row[1] = fadc[i];
			row[2] = samples[i];
			row[3] = ina;
			row[4] = 1;
			row[5] = freqRepeatCount[i];
			row[6] = fest[i];
			row[7] = amp;
			row[8] = deltaT;
            row[9] = pll;
			row[10] = 0;
			// Unlike computeRows, column 12 carries the block's phase sync value.
			row[12] = phaseSync;
            row[11] = pointDelay;
			ret[i] = row.clone();
		}
		
		return ret;
	}
	
	/**
	 * Packs the block parameters into the 11-column block row in matrix order and returns
	 * addBlockRow's result.
	 */
	@Override
	public final boolean addBlockWithUnit(
		double fmin, 
		double fmax, 
		int steps, 
		int mode, 
		double frameRate, 
		double amp, 
		int pll, 
		double deltaT, 
		double pointDelay,
		double usePhaseSync,
		double ampUnit
	)
	{
		double[] blockMatrixRow = new double[11];
		
		blockMatrixRow[0] = fmin;
		blockMatrixRow[1] = fmax;
		blockMatrixRow[2] = steps;
		blockMatrixRow[3] = mode;
		blockMatrixRow[4] = frameRate;
		blockMatrixRow[5] = amp;
		blockMatrixRow[6] = pll;

        blockMatrixRow[7] = deltaT;

        blockMatrixRow[8] = pointDelay;
		blockMatrixRow[9] = usePhaseSync;
		blockMatrixRow[10] = ampUnit;
		
		return addBlockRow(blockMatrixRow);
	}
	
	/**
	 * Same as addBlockWithUnit with unit 2.0, which clampAmplitude reads as milliamp.
	 */
	@Override
	public final boolean addBlock(
		double fmin, 
		double fmax, 
		int steps, 
		int mode, 
		double frameRate, 
		double amp, 
		int pll, 
		double deltaT, 
		double edelay,
		double usePhaseSync
	)
	{
		return addBlockWithUnit(
			fmin, 
			fmax, 
			steps, 
			mode, 
			frameRate, 
			amp, 
			pll, 
			deltaT, 
			edelay,
			usePhaseSync,
			2.0
		);
	}
	
	/**
	 * Adds one block. The requested steps must fit into the device frequency limit together with
	 * the rows already present, checked before duplicates are removed; e.g. limit 100, 90 rows and
	 * 20 steps return false. On success the block row goes to matrix at the next index, its
	 * expanded rows are appended under that index and the calibration is rebuilt.
	 */
	@Override
	public final boolean addBlockRow(double[] blockMatrixRow)
	{
		if( blockTable.size() + blockMatrixRow[2] > device.getMaxFrequencyCount() )
		{
			return false;
		}
		
		double[][] rows;	
		
		try
		{
            // Inline sampling for custom mode: the ADC rate is fixed at 479166.666666 Hz and spare
            // sweep time is shared among frequencies whose period is short. It works on the raw
            // frequencies, not estimates, and leaves column 12 at 0.
            if (useCustomSampling) {
                double[] input = blockMatrixRow;
                // Works on a copy of the device so setPll does not touch the setup's device.
                Device handler = this.device.copy();

                double fmin = input[0];
                double fmax = input[1];
                int steps = (int) input[2];
                int mode = (int) input[3];
                double frameRate = input[4];
                double amp = clampAmplitude(input);
                int pll = (int) input[6];
                double deltaT = input[7];
                double pointDelay = handler.getPointDelay(input[8]);

                int ina;
                if (amp <= 12.5) {
                    ina = 8;
                } else if (amp <= 25) {
                    ina = 4;
                } else if (amp <= 125) {
                    ina = 2;
                } else {
                    ina = 1;
                }

                double[] fdds;
                switch (mode) {
                    case 0:
                        // linear scale
                        fdds = MathUtil.linspace(fmin, fmax, steps);
                        break;
                    case 1:
                        // logarithmic scale
                        fdds = MathUtil.logspace(fmin, fmax, steps);
                        break;
                    case 2:
                        throw new Exception("UNDEFINDSCALE is deprecated");
                    default:
                        throw new Exception("Wrong Scale selected");
                }

                // the PLL multiplier is chosen from the frequency
                for (int i = 0; i < fdds.length; ++i) {
                    if (fdds[i] < 10000) {
                        pll = 1;
                    } else if (fdds[i] < 100000) {
                        pll = 4;
                    } else {
                        pll = 20;
                    }
                    handler.setPll(pll);
                    fdds[i] = ((EitDevice)handler).getAdcController().computeCode(fdds[i]);
                }

                Matrix m = new Matrix(fdds.length, 1);
                m.setColumn(0, fdds);
                fdds = m.uniqueByColumn(0).getColumn(0);

                if (fdds.length > handler.getMaxFrequencyCount()) {
                    throw new Exception("Too many frequencies requested (max " + handler.getMaxFrequencyCount() + ")");
                }    

                double[] fadc = new double[fdds.length];
                double[] fest = fdds.clone();
                int[] freqRepeatCount = new int[fdds.length];
                int[] samples = new int[fdds.length];

                // Sweep time is the per-excitation share of one frame minus 604 microseconds and
                // 40 microseconds per frequency; e.g. frame rate 10, 16 excitations and 2
                // frequencies give 0.00625 - 0.000604 - 0.00004 - 0.00004 = 0.005566 s.
                double measurementTimePerSetup = 1d / frameRate;
                // number of current excitation setups
                int setupExcitationSettingCount = currentExcitationSetting[0].length;
                // time per sweep without the fixed overhead per setup and per frequency
                double measurementTimePerSweep = measurementTimePerSetup / setupExcitationSettingCount - 0.000604
                        - 4e-05 * (fdds.length - 1) - 4e-05;

                // minimum measurement time: 100 samples at the maximum ADC frequency
                final double minimumTimePerFrequency = 0.0002086956521742034;

                // A frequency counts as long only if its period exceeds both the minimum time and
                // an even share of the sweep; long ones add their period to the minimum sweep
                // time, short ones add the minimum and are counted.
                double[] measurementTimePerFrequency = new double[fdds.length];
                double minimumTimePerSweep = 0;
                int shortFrequencyCount = 0;
                for (int i = 0; i < fdds.length; ++i) {
                    measurementTimePerFrequency[i] = 1d / fdds[i];
                    if (!(measurementTimePerFrequency[i] <= minimumTimePerFrequency)
                            && !(measurementTimePerFrequency[i] <= measurementTimePerSweep / fdds.length)) {
                        minimumTimePerSweep += measurementTimePerFrequency[i];
                    } else {
                        minimumTimePerSweep += minimumTimePerFrequency;
                        shortFrequencyCount++;
                    }
                }

                double totalTime = 0;
                for (int i = 0; i < fdds.length; ++i) {
                    freqRepeatCount[i] = 1;
                    fadc[i] = 479166.666666;
                    if (2.0 * fdds[i] >= fadc[i]
                            && Math.abs(Math.sin(2.0 * Math.PI * fdds[i] / 479166.666666)) < 0.1) {
                        fadc[i] = 479166.666666;
                    }
                    // short periods share the remaining time of the sweep
                    if (measurementTimePerFrequency[i] <= minimumTimePerFrequency
                            || measurementTimePerFrequency[i] <= measurementTimePerSweep / fdds.length) {
                        // Short frequencies get the minimum plus an equal share of the spare time.
                        // Worked with 10 kHz and 50 kHz in the 0.005566 s sweep: both are short,
                        // the minimum sweep is about 417.4 microseconds, each gets about 2783
                        // microseconds, giving round(0.002783 * 479166.67) = 1334 samples.
                        measurementTimePerFrequency[i] = minimumTimePerFrequency;
                        if (measurementTimePerSweep > minimumTimePerSweep) {
                            measurementTimePerFrequency[i] += (measurementTimePerSweep - minimumTimePerSweep) / shortFrequencyCount;
                        }
                    }
                    // Counts are rounded and kept within 100 to 300000; above 300000 the repeat
                    // count is samples / 300000 rounded down, e.g. a 1 Hz period gives 479167
                    // samples, stored as 300000 samples with repeat 1.
                    samples[i] = (int) Math.round(measurementTimePerFrequency[i] * fadc[i]);
                    if (samples[i] > 300000) {
                        freqRepeatCount[i] = samples[i] / 300000;
                        samples[i] = 300000;
                    } else if (samples[i] < 100) {
                        samples[i] = 100;
                    }
                    totalTime += measurementTimePerFrequency[i] * freqRepeatCount[i];
                }
                // The printed rate uses the same overhead terms as getFrameDuration, with each
                // frequency's time multiplied by its repeat count.
                double achievableFrameRate = 1.0
                        / ((totalTime + 4e-05 + 4e-05 * (fdds.length - 1) + 0.000604) * (1.0 * setupExcitationSettingCount));
                System.out.println("Achievable frame rate : " + achievableFrameRate);

                rows = new double[fdds.length][13];
                double[] row = new double[13];
                for (int i = 0; i < fdds.length; ++i) {
                    row[0] = fdds[i];
                    row[1] = fadc[i];
                    row[2] = samples[i];
                    row[3] = ina;
                    row[4] = 1;
                    row[5] = freqRepeatCount[i];
                    row[6] = fest[i];
                    row[7] = amp;
                    row[8] = deltaT;
                    row[9] = pll;
                    row[10] = 0;
                    row[11] = pointDelay;
                    rows[i] = row.clone();
                }
                
            } else {
                // Without custom sampling the 10x-oversampling path in computeRows is used.
                rows = computeRows(blockMatrixRow);
            }
		}
		catch(Exception e)
		{
			// Every failure, including a missing excitation setting or too many distinct
			// frequencies, returns false before matrix or blockTable are touched.
			return false;
		}
		
		// The block index is the current matrix row count, so the rows added below stay tied to
		// this block row.
		int newBlockNumber = matrix.getRowCount();

		matrix.setRow(newBlockNumber, blockMatrixRow);
		for(int i = 0; i < rows.length; ++i)
		{
			blockTable.addRow(rows[i], newBlockNumber);
		}
		
		// Outside MuxConfig2 devices the calibration spectra are cleared before updateCalibration2
		// runs.
		if( this.calibrationData != null && !(device.getMuxConfig() instanceof MuxConfig2) ) {
			this.calibrationData.setCalSpecs( (FrequencySpectrum[])null );
		}

		updateCalibration2();
		return true;
	}

	/**
	 * Rebuilds calibrationData from measureConfig2 and the device. Configs 2 and 1 install fresh
	 * internal 4-point or 2-point sets, TVIS devices passing their channel count; other configs
	 * keep the present set. Only for an Isx3Device2 are calibration spectra then computed from a
	 * relaxation model of the TIA gain at the current DDS frequencies, which needs calibrationData
	 * to be set.
	 */
	private void updateCalibration2() {
		// replace the calibration by an internal one for the measure config
		if( device instanceof TvisDevice ) {
			if( measureConfig2 == 2) {
				calibrationData = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_4Pt, null, ((TvisDevice)device).getChannelCount());
			}
			else if (measureConfig2 == 1 ) {
				calibrationData = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_2Pt, null, ((TvisDevice)device).getChannelCount());
			}
		}
		else
			if( measureConfig2 == 2) {
				calibrationData = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_4Pt, null);
			}
			else if (measureConfig2 == 1 ) {
				calibrationData = new CalibrationSet(ImpedanceCompensation.CompensationType.Internal_2Pt, null);
			}

		if( !(device instanceof Isx3Device2) )
		{
			return;
		}
		
		// The TIA gain setting is entry 6 of settings3 and selects the model constants; settings
		// 1, 3 and 4 share one set, and a setting outside 0 to 4 leaves func null.
		int tiaGainSetting = (int) settings3[6];
		double tiaGain = ((MuxConfig2)((Isx3Device2)device).getMuxConfig()).tiaGain( tiaGainSetting );
		
		double freq[] = this.getDdsFrequencies();
		
		RelaxationModel func = null;
		switch( tiaGainSetting ) {
			case( 0 ):
				func = new RelaxationModel(tiaGain, 1, 1e10);
				break;
				
			case( 1 ):
				func = new RelaxationModel(tiaGain, 1.61352, 1.30799e7);
				break;
				
			case( 2 ):
				func = new RelaxationModel(tiaGain, 1.71031, 6.04619e6);
				break;
				
			case( 3 ):
				func = new RelaxationModel(tiaGain, 1.61352, 1.30799e7);
				break;
				
			case( 4 ):
				func = new RelaxationModel(tiaGain, 1.61352, 1.30799e7);
				break;
		}
		
		// One spectrum with one phasor per DDS frequency, in blockTable order, becomes the only
		// calibration spectrum.
		Complex[] spectrum = func.spectrumAt( freq );
		FrequencySpectrum spec = new FrequencySpectrum( freq.length );
		spec.phasors = spectrum;
		spec.setFrequencies( freq );
		
		calibrationData.setCalSpecs( new FrequencySpectrum[]{ spec } );
	}
	
	/**
	 * Sorts the expanded rows by column 0, the DDS frequency, before rebuilding, so the
	 * calibration spectrum follows that order.
	 */
	@Override
	public final void resetCalibration() {
		blockTable.sortRows(0);
		updateCalibration2();
	}

	/**
	 * Appends c, r, w and ws as one four-value entry.
	 */
	@Override
	public final void addPortSettings(int cPort, int rPort, int wPort, int wsPort) {
		portSettings2.addElement(new Integer[]{cPort, rPort, wPort, wsPort});
	}
	
	@Override
	public final void addChannelSetting(int[] channelSetting) {
		portSettings2.addElement(MathUtil.toIntegerObjects(channelSetting));
	}
	
	/**
	 * Calibration ports go to a separate vector, returned by getChannelNumbers.
	 */
	@Override
	public final void addCalPort(int port) {
		ports.addElement(port);
	}
	
	@Override
	public final void addMuxSetting(String muxSettings) {
		portNames.addElement(muxSettings);
	}
	
	/**
	 * These setters write single entries of settings3: repeat to 1, mean count to 7, time interval
	 * to 8.
	 */
	@Override
	public final void setRepeat(int repeat) {
		settings3[1] = repeat;
	}
	
	@Override
	public final void setMeanCount(int meanCount) {
		settings3[7] = meanCount;
	}
	
	@Override
	public final void setTimeInterval(int timeInterval) {
		settings3[8] = timeInterval;
	}
	
	@Override
	public final void setCalibration(CalibrationSet calibData) {
		this.calibrationData = calibData;
	}
	
	@Override
	public final CalibrationSet getCalibration() {
		return calibrationData;
	}
	
	/**
	 * Devices with a MuxConfig2 mux and organo plates count as configured; all others need a
	 * calibration whose spectra and load, open, short and zLoad spectra are all present.
	 */
	@Override
	public final boolean isConfigured() {
		if (device.getMuxConfig() instanceof MuxConfig2 || device instanceof OrganoPlateDevice ) {
			return true;
		} else {
			if (calibrationData == null) {
				return false;
			} else {
				if (calibrationData.getCalSpecs() == null) {
					return false;
				} else {
					if (	calibrationData.getLoadSpec() == null ||
							calibrationData.getOpenSpec() == null ||
							calibrationData.getShortSpec() == null ||
							calibrationData.getZLoadSpec() == null
					) {
						return false;
					} else {
						return true;
					}
				}
			}
		}
	}
	
	/**
	 * Adds one single-frequency block whose estimate equals its DDS frequency and whose phase sync
	 * is 1, through addBlockWithEstimate.
	 */
	@Override
	public final void addSingleBlock(
		double dds, 
		double adc, 
		int samplecount, 
		int ina, 
		double vga, 
		int freqRepeatCount, 
		double amp, 
		int pll
	)
	{
		addBlockWithEstimate(dds, dds, adc, samplecount, ina, vga, 1, amp, pll, 0.0, 0.0, 1);
	}
	
	/**
	 * Forwards to addBlockWithSRam with deltaT, point delay and the uses-RAM flag all 0.
	 */
	@Override
	public final void addBlockWithEstimate(
        double dds, 
        double estimate, 
        double adc, 
        int samplecount, 
        int ina, 
        double vga,
        int freqRepeatCount, 
        double amp, 
        int pll, 
        double deltaT, 
        double edelay, 
        double usePhaseSync
    )
    {
		addBlockWithSRam(dds, estimate, adc, samplecount, ina, vga, freqRepeatCount, amp, pll, 0, 0, usePhaseSync, 0);
	}
	
	/**
	 * Adds one single-frequency block with caller-given acquisition values, skipping the sampling
	 * calculation, amplitude limits and device frequency limit. The block row has steps 1, scale
	 * 0, frame rate 0 and unit column 10 left at 0; the expanded row copies the arguments
	 * directly.
	 */
	@Override
	public final void addBlockWithSRam(
		double dds, 
		double estimate, 
		double adc, 
		int samplecount,
		int ina, 
		double vga, 
		int freqRepeatCount, 
		double amp, 
		int pll, 
		double deltaT, 
		double pointDelay, 
		double usePhaseSync, 
		double usesRam
	)
	{
		int newBlockNumber = matrix.getRowCount();
		
		double[] row;
		double[] blockMatrixRow = new double[11];
		blockMatrixRow[0] = dds;
		blockMatrixRow[1] = dds;
		blockMatrixRow[2] = 1;
		blockMatrixRow[3] = 0;
		blockMatrixRow[4] = 0;
		blockMatrixRow[5] = amp;
		blockMatrixRow[6] = pll;
        blockMatrixRow[7] = deltaT;
        blockMatrixRow[8] = pointDelay;
		blockMatrixRow[9] = usePhaseSync;
		
		row = new double[13];
		row[0] = dds;
		row[1] = adc;
		row[2] = samplecount;
		row[3] = ina;
		row[4] = vga;
		row[5] = freqRepeatCount;
		row[6] = estimate;
		row[7] = amp;
		row[9] = pll;
        row[8] = deltaT;
        row[10] = usesRam;
        row[11] = pointDelay;
		row[12] = usePhaseSync;

		matrix.setRow(newBlockNumber, blockMatrixRow);
		
		blockTable.addRow(row, newBlockNumber);
		updateCalibration2();
	}
	
	@Override
	public final double[] getRow(int rowNumber) {
		return blockTable.getRow(rowNumber);
	}

	@Override
	public final void clearBlocks()
	{
		blockTable.removeAllElements();
		matrix.clear();
		updateCalibration2();
	}
	
	/**
	 * Replaces the expanded row at rowNumber with a 13-value row and returns false for any other
	 * length. Each call appends a new single-frequency block row rebuilt from the row, and the
	 * replaced row is tagged with that new block index, so the block matrix grows with every call.
	 */
	@Override
	public final boolean setRow(double[] row, int rowNumber) {
		if( row.length != 13 ) {
			return false;
		}
		int newBlockNumber = matrix.getRowCount();
		
		double[] blockMatrixRow = new double[11];
		blockMatrixRow[0] = row[0];
		blockMatrixRow[1] = row[0];
		blockMatrixRow[2] = 1;
		blockMatrixRow[3] = 0;
		blockMatrixRow[4] = 0;
		blockMatrixRow[5] = row[7];
		blockMatrixRow[6] = row[9];
		blockMatrixRow[7] = row[8];
		blockMatrixRow[8] = row[11];
		blockMatrixRow[9] = row[12];

		matrix.setRow(newBlockNumber, blockMatrixRow);
		
		blockTable.setRow(rowNumber, row, newBlockNumber);
		updateCalibration2();
		return true;
	}

	/**
	 * Sums sample count times repeat count over all rows, e.g. 1000 samples repeated twice and 500
	 * once give 2500; the running sum is an int, so each addition is truncated.
	 */
	@Override
	public final int getTotalSamples() {
		int count = 0;
		double[] co = blockTable.getColumn(2);
		double[] rc = blockTable.getColumn(5);
		for (int i = 0; i < co.length; ++i) {
			count += (co[i] * rc[i]);
		}
		return count;
	}

	/**
	 * Estimates acquisition time in seconds with one of two formulas, chosen by the device's
	 * control revision or ChannelDevice type.
	 */
	@Override
	public final double getTotalTime() {
		double totalTime;

		// Older-revision formula: each row costs its sampling time plus settings3[4] extra
		// samples, counted as 0.8 microseconds each below 1.25 MHz or at the ADC rate above, plus
		// 315 microseconds, all times the repeat count.
		if( device != null && device.getHardwareInfo() != null && (device.getHardwareInfo().getControlRevision() < 0x0102 || device.getHardwareInfo().getControlRevision() == 0x0357 || device instanceof ChannelDevice) )
		{
			double[] co = this.blockTable.getColumn(2);
			double[] rc = this.blockTable.getColumn(5);
			double[] ad = this.blockTable.getColumn(1);
			totalTime = 0;
			
			for(int i = 0; i < co.length; ++i )
			{
				if (ad[i] < 1.25E6) {
					totalTime += ((1/ad[i] * co[i] + 8e-07*settings3[4] + 315E-6) * rc[i]);
				} else {
					totalTime += ((1/ad[i] * (co[i] + settings3[4]) + 315E-6) * rc[i]);
				}
			}
		}
		else
		{
			// Newer formula per row: seven extra samples per repeat, point delay and 315
			// microseconds; DC rows also add deltaT, others add two signal periods when column 12
			// is 1. E.g. 1000 Hz, 100 kHz ADC, 1000 samples, repeat 1, no delay, phase sync 1:
			// 1007 / 100000 + 0.000315 + 0.002 = 0.012385 s.
			totalTime = 0;
			for( int i = 0; i < blockTable.size(); ++i )
			{
				double block[] = blockTable.get( i );
				if( block[0] == 0 )
				{
					totalTime += ((block[2] + 7d) / block[1] * block[5] + block[11] + block[8] + 315E-6);
				}
				else
				{
					double delay;
					if( block[12] == 1 )
					{
						delay = 2d / block[0];
					}
					else
					{
						delay = 0;
					}
					
					totalTime += ((block[2] + 7d) / block[1] * block[5] + block[11] + 315E-6 + delay);
				}
			}
		}
		
		return totalTime;
	}

	/**
	 * The getters below return whole columns: blockTable columns for per-frequency values, matrix
	 * columns for per-block values such as amplitude, unit, start and stop frequency, step count
	 * and scale.
	 */
	@Override
	public final double[] getDdsFrequencies() {
		return blockTable.getColumn( 0 );
	}

	@Override
	public final double[] getAdcFrequencies() {
		return blockTable.getColumn( 1 );
	}
	
	@Override
	public final double[] getFreqRepeatCounts()
	{
		return blockTable.getColumn( 5 );
	}

	@Override
	public final double[] getEstimates() 
	{
		return blockTable.getColumn( 6 );
	}

	@Override
	public final double[] getAmplitudes() {
		return matrix.getColumn( 5 );
	}
	
	@Override
	public final double[] getAmplitudeUnits() {
		return matrix.getColumn( 10 );
	}
	
	@Override
	public final int[] getPllFactors() {
	    return MathUtil.truncate( blockTable.getColumn( 9 ));
	}
	
	@Override
	public final double[] getPointDelays() {
		return blockTable.getColumn( 11 );
	}
	
	@Override
	public final double[] getPhaseSyncs() {
		return blockTable.getColumn( 12 );
	}
	
	@Override
	public final int[] getSampleCounts() {
		return MathUtil.truncate( blockTable.getColumn( 2 ));
	}
	
	@Override
	public final double[] getStartFrequencies() {
		return matrix.getColumn( 0 );
	}
	
	@Override
	public final double[] getStopFrequencies() {
		return matrix.getColumn( 1 );
	}
	
	@Override
	public final int[] getStepCounts() {
		return MathUtil.truncate( matrix.getColumn( 2 ));
	}
	
	@Override
	public final int[] getScaleTypes() {
		return MathUtil.truncate( matrix.getColumn( 3 ));
	}
	
	/**
	 * Returns matrix column 4, the column setFrameRates writes.
	 */
	public final double[] getPllFactorsRaw() {
	    return matrix.getColumn( 4 );
	}
	
	/**
	 * Overwrites column 4 of every block row; the expanded rows already computed keep their sample
	 * counts.
	 */
	public final void setFrameRates(double frameRate) {
		double[] frameRates = matrix.getColumn(4);
		for(int i = 0; i < frameRates.length; ++i) {
			frameRates[i] = frameRate;
		}
		matrix.setColumn(4, frameRates);
	}
	
	/**
	 * First and last refer to blockTable order, which is insertion order until resetCalibration
	 * sorts it.
	 */
	@Override
	public final double getFirstDds() {
		return blockTable.firstElement()[0];
	}
	
	@Override
	public final double getLastDds() {
		return blockTable.lastElement()[0];
	}
	
	@Override
	public final int getRepeat() {
		return (int)settings3[1];
	}
	
	/**
	 * Returns the stored measurement time in milliseconds, NaN when unset.
	 */
	public final double getSettingsWithoutRepeat() {
		return measurementTimeMs;
	}

	
	/**
	 * Sets the total time for the setups measurement
	 * Can be used for time calculation
	 */
	
	public final void setMeasurementTimeMs(double measurementTimeInMs) {
		measurementTimeMs = measurementTimeInMs;
	}
	
	/**
	 * Returns the channel names that are or will be measured
	 * @return, ArrayList<Integer>
	 */
	public final ArrayList<Integer> getChannelNames() {
		return measurementChannels;
	}
	
	/**
	 * Returns a list of channels included in the measurement that are or can be measured independent from the injection pattern
	 * @return, ArrayList<Integer>
	 */
	public final ArrayList<Integer> hasChannelInfo() {
		return independentChannels;
	}
	
	@Override
	public final int getMeanCount() {
		return (int)settings3[7];
	}

	@Override
	public final int getTimeInterval() {
		return (int)settings3[8];
	}
	
	@Override
	public final int getRowCount() {
		return blockTable.size();
	}

	@Override
	public final int getRange() {
		return (int)settings3[3];
	}
	
	@Override
	public final Device getDevice() {
		return device;
	}
	
	@Override
	public final double getZLoad() {
		return settings3[2];
	}
	
	@Override
	public final void setZLoad(double zLoad) {
		settings3[2] = zLoad;
	}
	
	@Override
	public final int getTiaGainSetting() {
		return (int)settings3[6];
	}
	
	@Override
	public final int getMeasureConfig() {
		return measureConfig2;
	}
	
	@Override
	public final void setMeasureConfig(int measureConfig) {
		measureConfig2 = measureConfig;
	}
	
	@Override
	public final Vector<String> getMuxSettings() {
		return portNames;
	}

	@Override
	public final Vector<Integer> getChannelNumbers() {
		return ports;
	}

	/**
	 * Returns a copy of the block matrix rather than the field.
	 */
	@Override
	public final Matrix getBlockMatrixCopy() {
	    return matrix.copy();
	}

	/**
	 * Clears mux names, port settings and calibration ports; blocks and calibration remain.
	 */
	@Override
	public final void clearSetup() {
		portNames.removeAllElements();
		portSettings2.removeAllElements();
		ports.removeAllElements();
	}
	
	@Override
	public final Vector<Integer[]> getPortSettings() {
		return portSettings2;
	}
	
	/**
	 * Writes the setup through writeTo; IO errors are printed, not thrown.
	 */
	@Override
	public final void saveToFile(File file)
	{
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			this.writeTo(bw);
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the text format readSetup reads. Optional lines must keep this order, because the
	 * reader checks each one once and advances only on a match; lines for unset values are left
	 * out. The final empty line ends the calibration spectra for the reader.
	 */
	@Override
	protected final void writeTo(BufferedWriter bw)
	{
		try
		{
			bw.write("Setup type: EITsystem");
			bw.newLine();
			bw.write("Version: 2");
			bw.newLine();
			bw.write("Name: " + this.getName2() );
			bw.newLine();
			bw.write("Date: " + date.getTime());
			bw.newLine();
			
			// The firmware long string is what applyDevice parses back into a device.
			bw.write("Device: ");
			bw.write(device.getFirmwareInfo().toLongString());
			bw.newLine();
			
			if (connectedDevice != null)
            {
                bw.write("ConnectedDevice: ");
                bw.write(connectedDevice.getFirmwareInfo().toLongString());
                bw.newLine();
			}

			if( device instanceof ChannelDevice )
			{
				bw.write( "ChannelCount: " );
				bw.write( Integer.toString( ((ChannelDevice) device).getChannelCount() ) );
				bw.newLine();
			}
			
			if (firmware != null)
            {
                bw.write("Firmware: " + firmware);
                bw.newLine();
			}

			if (software != null)
            {
                bw.write("Software: " + software);
                bw.newLine();
			}

			if (!Double.isNaN(measurementTimeMs))
            {
                bw.write("MeasurementTime: " + measurementTimeMs);
                bw.newLine();
			}

			if (ecgMeasurementMode != -1) {
                bw.write("ECGMeasurementMode: " + ecgMeasurementMode);
                bw.newLine();
            }

            if (ecgDataRate != -1) {
                bw.write("ECGDataRate: " + ecgDataRate);
                bw.newLine();
            }

            bw.write("NEitModusEnabled: " + neitModusEnabled);
            bw.newLine();

            bw.write("useEitMeasurement: " + useEitMeasurement);
            bw.newLine();

            bw.write("AUXDataEnabled: " + auxDataEnabled);
            bw.newLine();

            bw.write("AUXDataPlotEnabled: " + auxPlotEnabled);
            bw.newLine();

            bw.write("TimeDataEnabled: " + timeDataEnabled);
            bw.newLine();

            bw.write("TimeDataPlotEnabled: " + timePlotEnabled);
            bw.newLine();

            bw.write("EitDataPlotEnabled: " + eitPlotEnabled);
            bw.newLine();

            bw.write("2ndStimulatorEnabled: " + stimulator2Enabled);
            bw.newLine();

            // Parameters are joined by commas in the order width, height, frequency.
            if (stimulator2Enabled) {
                bw.write("2ndStimulatorSettings: ");
                for (int i = 0; i < getStimulatorParams().length; i++) {
                    bw.write("" + getStimulatorParams()[i]);
                    if (i != (getStimulatorParams().length - 1)) bw.write(",");
                }
                bw.newLine();
            }

			// Each mux name is written with spaces removed, matching the reader's comparisons,
			// e.g. SLIDE CHIP ADAPTER becomes SLIDECHIPADAPTER; BiSfeHF1710 is written as Channel.
			for( int i = 0; i < portNames.size(); ++i )
			{
				// the device "BiSfeHF1710" has the channels as ports
				if( portNames.get(i).equals( "BiSfeHF1710" ) )
				{
					bw.write("Channel");
				}
				else
				{
					bw.write( portNames.get(i).replaceAll( " ", "" ) );
				}
				bw.newLine();
			}
			
            bw.write("CurrentSource: " + currentSource);
            bw.newLine();
            
			bw.write( "MeasureConfig: " + measureConfig2 );
			bw.newLine();

            bw.write("ExtPortChannel: " + extPortChannel);
            bw.newLine();
            
            if (gain > -1) {
                bw.write("Gain: " + gain);
                bw.newLine();
            }

            if (adcRange >= 0) {
                bw.write("ADCRange: " + adcRange);
                bw.newLine();
            }

            if (measureMode != null) {
                bw.write("MeasureMode: " + measureMode.getSetValue());
                bw.newLine();
            }

            if (boundary != null) {
                bw.write("Boundary: " + boundary.getSetValue());
                bw.newLine();
            }

            if (switchType != null) {
                bw.write("SwitchType: " + switchType.getSetValue());
                bw.newLine();
            }
			if (independentChannels != null) {
				bw.write("MeasurementChannelsIndependentFromInjectionPattern: ");
				for (int i = 0; i < independentChannels.size(); i++) {
					bw.write("" + independentChannels.get(i));
					if (i != (independentChannels.size() - 1)) bw.write(",");
				}
				bw.newLine();
			}
            // With channel groups, one order line per group and then a line of pattern indices;
            // without, the single value null, at which the reader stops its order loop.
            bw.write("ChannelOrder: ");

            if( channelGroups != null )
            {
                for (int kk = 0; kk < channelGroups.length; kk++) {
                    int[] channelOrderRow = channelGroups[kk].getChannelOrder();
                    for (int i = 0; i < channelOrderRow.length; i++) {
                        if (i == (channelOrderRow.length - 1)) {
                            bw.write("" + channelOrderRow[i]);
                        } else {
                            bw.write(channelOrderRow[i] + ", ");
                        }
                    }

                    if (kk != channelGroups.length - 1) bw.newLine();
                }
                bw.newLine();

                bw.write("CurrentExcitationPattern: ");
                for (int kk = 0; kk < channelGroups.length; kk++) {
                    bw.write("" + channelGroups[kk].getExcitationPatternIndex());
                    if (kk != channelGroups.length - 1) bw.write(", ");
                }
                bw.newLine();
            } else {
                bw.write("null");
                bw.newLine();
            }
            // One excitation per line as first, second, group, with a trailing comma on every line
            // but the last; readSetup uses that comma to know another line follows, e.g. 1, 2, 1,
            // then 16, 1, 1 as the last line.
            if (currentExcitationSetting != null) {
                for (int i = 0; i < currentExcitationSetting[0].length; i++) {

                    if (currentExcitationSetting.length > 0) {
                        bw.write("" + currentExcitationSetting[0][i]);
                        bw.write(", ");
                    }
                    if (currentExcitationSetting.length > 1)
                        bw.write("" + currentExcitationSetting[1][i]);
                    if (currentExcitationSetting.length > 2) {
                        bw.write(", ");
                        bw.write("" + currentExcitationSetting[2][i]);
                    }

                    if (i != currentExcitationSetting[0].length - 1) bw.write(",");

                    bw.newLine();
                }
            }
            // One comma-separated byte row per excitation; the first row shares the line with its
            // label, and the reader reads as many lines as there are excitations.
            if (gainSettings != null && gainSettings.length > 0) {
                bw.write("GainSettingPerCurrentExcitationSetting: ");
                for (int i = 0; i < gainSettings.length; i++) {

                    for (int j = 0; j < gainSettings[i].length; j++) {
                        bw.write(Byte.toString(gainSettings[i][j]));
                        if (j != gainSettings[i].length - 1) bw.write(",");
                    }
                    bw.newLine();
                }
            }
			// All nine settings on one comma-separated line, then each block row as 11 values
			// separated by comma and space.
			bw.write("Settings: ");
			for(int i = 0; i < settings3.length; ++i)
			{
				bw.write("" + settings3[i]);
				if(i != 8) {
					bw.write(",");
				}
			}
			bw.newLine();
			for(int i = 0; i < matrix.getRowCount(); ++i)
			{
				for(int j = 0; j < 11; ++j)
				{
					bw.write("" + matrix.getValue(i,j));
					if(j != 10) {
						bw.write(", ");
					}
				}
				bw.newLine();
			}
			// Calibration: model type and optional model joined by a semicolon, then every
			// spectrum of every spectrum row serialized on its own line, or null.
			if( this.calibrationData != null )
			{
				bw.write("CalData:");
				bw.newLine();
			
				bw.write( this.calibrationData.getModelType() + ";" );
				if( this.calibrationData.getCompensationModel() != null )
				{
					bw.write( this.calibrationData.getCompensationModel().toString() );
				}
				bw.newLine();
				
				if( this.calibrationData.getAllCalSpecs() != null )
				{
					for( int i = 0; i < this.calibrationData.getAllCalSpecs().length; ++i)
					{
						for(int j = 0; j < this.calibrationData.getAllCalSpecs()[i].length; ++j )
						{
							if(  this.calibrationData.getAllCalSpecs()[i][j] != null )
							{
								bw.write( this.calibrationData.getAllCalSpecs()[i][j].serialize() );
							}
							else
							{
								bw.write( "null" );
							}
							bw.newLine();
						}
					}
				}
			}
			bw.newLine();
			bw.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * static methode to read a MeasurementSetup from a previous saved File.
	 * @param br: reader of the saved setup
	 * @return MeasurementSetup3, or null if the file could not be read
	 */
	public static MeasurementSetup3 load(BufferedReader br)
	{
		// Accepts an optional Setup type line, then requires a Version line; versions 1 and 2 are
		// both read by readSetup. The reader is closed only on the paths that return null without
		// reading, and an IOException here also gives null.
		try {
			String line = br.readLine();

			if(line.startsWith("Setup type")) {
				line = br.readLine();
			}
			if(line.startsWith("Version")) {

				// Removes the label and whitespace, so Version: 2 becomes 2.
				int version = Integer.parseInt(line.replaceAll("Version\\W|\\s", ""));

				// Version 1 (old setup)
				if(version==1){
					return readSetup(br);
				}
				// Version 2 (new setup)
				if(version==2){
					return readSetup(br);
				}
				System.err.println("try to load unknown MeasurementSetup version: " + version);
			}else {
				System.out.println("unknown syntax while trying to read MeasurementSetup");
			}
			br.close();
			return null;

		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Creates the device described by a Device or ConnectedDevice line and stores it in the setup.
	 */
	private static void applyDevice(boolean connectedDevice, String line, MeasurementSetup3 setup) {
        // Strips the label, its following character and all whitespace before parsing the firmware
        // string.
        DeviceFirmwareInfo firmware;
        if (!connectedDevice) {
            firmware = new DeviceFirmwareInfo(line.replaceAll("Device:\\W|\\s", ""));
        } else {
            firmware = new DeviceFirmwareInfo(line.replaceAll("ConnectedDevice:\\W|\\s", ""));
        }

        Device dev;
        // A main device whose last extra id has bit 0x400 set becomes a ChannelDevice with fixed
        // hardware info and 32 channels, which a later ChannelCount line can change; any other
        // firmware goes through Device2's handler.
        if (!connectedDevice && firmware.getExtraIds().length > 0 && ((firmware.getExtraIds()[firmware.getExtraIds().length - 1] & 0x400) == 0x400)) {
            dev = new ChannelDevice(0, new DeviceHardwareInfo(4, 1, 9, 0, 379, 9, 1, 0, "0", "0"), 32);
        } else {
            dev = new Device2(firmware).getHandler();
		}
		if (!connectedDevice) {
            setup.device = dev;
		} else {
            setup.connectedDevice = dev;
        }
	}
	
	/**
	 * Reads one Setup for version 2 or version 1.
	 * @param br: reader positioned after the version line
	 * @return oneSetup: The MeasurementSetup3 which have been loaded
	 */
	private static MeasurementSetup3 readSetup(BufferedReader br){
		// Reads the fields in the order writeTo writes them; most optional fields are taken only
		// if the current line starts with their label, and line always holds the next unread line
		// afterwards. IOExceptions are printed and the partly filled setup is returned.
		String arr[];
		boolean hasCont = false;
		
		// Starts from defaults, so any field absent from the file keeps its constructor value.
		MeasurementSetup3 oneSetup = new MeasurementSetup3();
		
		try {
			String line;

			// Set name and date of setup
			if((line = br.readLine()).startsWith("Name")) {
				// Every whitespace character is removed, so Name: a b loads as ab.
				oneSetup.setName(line.replaceAll("Name:\\W|\\s", ""));
			}
			if((line = br.readLine()).startsWith("Date")) {
				oneSetup.date = new Date(Long.parseLong(line.replaceAll("Date:\\W|\\s", "")));
			}

			if((line = br.readLine()).startsWith("Device")) {
				applyDevice(false, line, oneSetup);
			}
			// The line read here is either the connected device or already the next field, which
			// is why a new line is read only on a match.
			if((line = br.readLine()).startsWith("ConnectedDevice")) {
				applyDevice(true, line, oneSetup);
				line = br.readLine();
			}

			// The channel count applies only when applyDevice produced a ChannelDevice.
			if(line.startsWith( "ChannelCount" ) && oneSetup.device instanceof ChannelDevice) {
				line = line.replace( "ChannelCount: ", "" );
				int channelCount = Integer.parseInt(line);
				((ChannelDevice) oneSetup.device).setChannelCount( channelCount );
				line = br.readLine();
			}

			if(line.startsWith("Firmware")) {
				oneSetup.firmware =line.replaceAll("Firmware:\\W|\\s", "");
				line = br.readLine();
			}

			if(line.startsWith("Software")) {
				oneSetup.software = line.replaceAll("Software:\\W|\\s", "");
				line = br.readLine();
			}

			if(line.startsWith("MeasurementTime")) {
				line = line.replace( "MeasurementTime: ", "" );
				oneSetup.measurementTimeMs = Double.parseDouble(line);
				line = br.readLine();
            }


            if (line.startsWith("ECGMeasurementMode")) {
                line = line.replace("ECGMeasurementMode: ", "");
                oneSetup.ecgMeasurementMode = Integer.parseInt(line);
                line = br.readLine();
            }

            if (line.startsWith("ECGDataRate")) {
                line = line.replace("ECGDataRate: ", "");
                oneSetup.ecgDataRate = Integer.parseInt(line);
                line = br.readLine();
            }

            if (line.startsWith("NEitModusEnabled")) {
                line = line.replace("NEitModusEnabled: ", "");
                oneSetup.neitModusEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("useEitMeasurement")) {
                line = line.replace("useEitMeasurement: ", "");
				oneSetup.useEitMeasurement = Boolean.parseBoolean(line);
				line = br.readLine();
			}

            if (line.startsWith("AUXDataEnabled")) {
                line = line.replace("AUXDataEnabled: ", "");
                oneSetup.auxDataEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("AUXDataPlotEnabled")) {
                line = line.replace("AUXDataPlotEnabled: ", "");
                oneSetup.auxPlotEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("TimeDataEnabled")) {
                line = line.replace("TimeDataEnabled: ", "");
                oneSetup.timeDataEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("TimeDataPlotEnabled")) {
                line = line.replace("TimeDataPlotEnabled: ", "");
                oneSetup.timePlotEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("EitDataPlotEnabled")) {
                line = line.replace("EitDataPlotEnabled: ", "");
                oneSetup.eitPlotEnabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("2ndStimulatorEnabled")) {
                line = line.replace("2ndStimulatorEnabled: ", "");
                oneSetup.stimulator2Enabled = Boolean.parseBoolean(line);
                line = br.readLine();
            }

            if (line.startsWith("2ndStimulatorSettings")) {
                line = line.replace("2ndStimulatorSettings: ", "");
                String[] tmp = line.split(",");
                // Kept only when exactly three values are present.
                if (tmp.length == 3) {
                    oneSetup.setStimulatorParams(Double.parseDouble(tmp[0]), Double.parseDouble(tmp[1]), Double.parseDouble(tmp[2]));
                }
				line = br.readLine();
			}

			// Mux lines: a trailing comma means another mux line follows. Commas are removed and
			// the rest split on single spaces, so MEA 1 2 3 4 adds MEA with four port values.
			// Names are compared with spaces removed, BNC is read as MAIN PORT, and unknown names
			// are skipped.
			do {
				// a trailing ',' announces another line
				hasCont = line.endsWith(",");
				// remove ','
				line = line.replaceAll(",", "");
				arr = line.split(" ");
			
				if(arr[0].equals( "MEA".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting("MEA");
					oneSetup.addPortSettings( 
						Integer.parseInt( arr[1] ), 
						Integer.parseInt( arr[2] ), 
						Integer.parseInt( arr[3] ), 
						Integer.parseInt( arr[4] ) 
					);
				}else if (arr[0].equals("EIT")) {
					oneSetup.addMuxSetting("EIT");
                }
				else if( arr[0].equals("EXTMUX32".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting("EXTMUX32");
					oneSetup.addPortSettings(
						Integer.parseInt( arr[1] ), 
						Integer.parseInt( arr[2] ), 
						Integer.parseInt( arr[3] ), 
						Integer.parseInt( arr[4] ) 
					);
				}else if( arr[0].equals("ECISadapter".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting( "ECISadapter" );
					int channels[] = { Integer.parseInt( arr[1] ) };
					oneSetup.addChannelSetting( channels );
				}
				else if( arr[0].equals("SLIDE CHIP ADAPTER".replaceAll(" ", "")) )
				{
					oneSetup.addMuxSetting( "SLIDE CHIP ADAPTER" );
					int channels[] = { Integer.parseInt( arr[1] ), Integer.parseInt( arr[2] ) };
					oneSetup.addChannelSetting( channels );
				}
				else if( arr[0].equals("SLIDE CHIP ADAPTER 1910".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting( "SLIDE CHIP ADAPTER 1910" );
					int channels[] = new int[arr.length-1];
					for(int i = 0; i < channels.length; ++i) {
						channels[i] = Integer.parseInt(arr[i+1]);
					}
					oneSetup.addChannelSetting( channels );
				}else if( arr[0].equals("PIA".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting("PIA");
					if(arr.length > 1) {
						int channels[] = { Integer.parseInt( arr[1] ) };
						oneSetup.addChannelSetting( channels );
					}
				}else if( arr[0].equals("Cell-Z-scope 2".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting("Cell-Z-scope 2");
					if(arr.length > 1) {
						int tmpArray[] = { Integer.parseInt(arr[1]) };
						oneSetup.addChannelSetting(tmpArray);
					}
				}
				else if(
					(arr[0].equals( "Channel" ) && oneSetup.device.getMuxConfig() instanceof FixedChannelMux)
					|| arr[0].equals("BiSfeHF1710".replaceAll(" ", ""))
				) {
					// "Channel" is written for the "BiSfeHF1710" mux setting
					oneSetup.addMuxSetting( "BiSfeHF1710" );
					// Channel is accepted only when the device's mux is a FixedChannelMux; both
					// spellings are stored as BiSfeHF1710.
					if (arr.length > 1)
                    oneSetup.addChannelSetting(new int[]{Integer.parseInt(arr[1])});
				} else if( arr[0].equals("Port") ){
					oneSetup.addMuxSetting( "Port" );
					if( arr.length > 1 )
					{
						int port[] = { Integer.parseInt( arr[1] ) };
						oneSetup.addChannelSetting( port );
					}
				} else if( arr[0].equals("TVIS".replaceAll(" ", "")) ){
					oneSetup.addMuxSetting( "TVIS" );
					int channel[] = { Integer.parseInt( arr[1] ) };
					oneSetup.addChannelSetting( channel );
				}
				else if( arr[0].equals("CALPORT".replaceAll(" ", "")) ){
					oneSetup.addMuxSetting( "CALPORT" );
					oneSetup.addCalPort( Integer.parseInt( arr[1] ) );
				}
				else if( arr[0].equals("MAIN PORT".replaceAll(" ", "")) || arr[0].equals("BNC")) {
					oneSetup.addMuxSetting("MAIN PORT");
				}
				else if( arr[0].equals("EXT PORT ADAPTER 1709".replaceAll(" ", "")) ) {
					oneSetup.addMuxSetting("EXT PORT ADAPTER 1709");
				}
				else if( arr[0].equals("EXT2".replaceAll(" ", "")) ){
					oneSetup.addMuxSetting("EXT2");
					int[] channelSetting = new int[arr.length-1];
					for(int i = 0; i < channelSetting.length; ++i) {
						channelSetting[i] = Integer.parseInt(arr[i+1]);
					}

					if(channelSetting.length > 0) {
						oneSetup.addChannelSetting(channelSetting);
					}
				}
				
				// The line after the last mux line is left in line for the CurrentSource check.
				line = br.readLine();
			} while( hasCont );
			
            // The line read after the mux block is checked for CurrentSource.
            if (line.startsWith("CurrentSource")) {
                // For this and the following numeric header fields up to the independent channels,
                // a value that fails to parse makes the whole load return null.
                line = line.replace("CurrentSource: ", "");
                try {
                    oneSetup.currentSource = Integer.parseInt(line);
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            }

			if(line.startsWith("MeasureConfig")) {
				line = line.replace("MeasureConfig: ", "");
				try {
					oneSetup.measureConfig2 = Integer.parseInt(line);
				}catch(NumberFormatException nfe) {
					return null;
				}
				line = br.readLine();
			}
			
			if(line.startsWith("ExtPortChannel")) {
				line = line.replace("ExtPortChannel: ", "");
				try {
					oneSetup.extPortChannel = Integer.parseInt(line);
				}catch(NumberFormatException nfe) {
					return null;
				}
				line = br.readLine();
			}

            if (line.startsWith("Gain")) {
                line = line.replace("Gain: ", "");
                try {
                    oneSetup.gain = Double.parseDouble(line);
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            }

            if (line.startsWith("ADCRange")) {
                line = line.replace("ADCRange: ", "");
                try {
                    oneSetup.adcRange = Integer.parseInt(line);
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            }

            if (line.startsWith("MeasureMode")) {
                line = line.replace("MeasureMode: ", "");
                try {
                    // fromSetValue returns null for an unknown code, and that null is stored.
                    MeasureMode measureMode = MeasureMode.fromSetValue(Integer.parseInt(line));
                    oneSetup.measureMode = measureMode;
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            } else {
                // Default: SINGLE_ENDED
                oneSetup.measureMode = MeasureMode.SINGLE_ENDED;
            }

            if (line.startsWith("Boundary")) {
                line = line.replace("Boundary: ", "");
                try {
                    Boundary boundary = Boundary.fromSetValue(Integer.parseInt(line));
                    oneSetup.boundary = boundary;
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            } else {
                // Default: INTERNAL boundary
                oneSetup.boundary = MeasurementSetup3.Boundary.INTERNAL;
            }

            if (line.startsWith("SwitchType")) {
                line = line.replace("SwitchType: ", "");
                try {
                    SwitchType switchType = SwitchType.fromSetValue(Integer.parseInt(line));
                    oneSetup.switchType = switchType;
                } catch (NumberFormatException nfe) {
                    return null;
                }
                line = br.readLine();
            } else {
                // Default: REED RELAY
                oneSetup.switchType = SwitchType.REED_RELAY;
			}
			if (line.startsWith("MeasurementChannelsIndependentFromInjectionPattern: ")) {

				line = line.replace("MeasurementChannelsIndependentFromInjectionPattern: ", "");
				String[] inputs = line.split(",");
				oneSetup.independentChannels = new ArrayList<>();
				for(int i=0; i < inputs.length; i++) oneSetup.independentChannels.add(Integer.parseInt(inputs[i]));
				line = br.readLine();
			}

            Vector vec_ChannelOrder = new Vector();

            int[] channelOrderTmp = null;
            // Order lines run until the CurrentExcitationPattern line or a null value; blank lines
            // are skipped, and only the first parsed line becomes channelOrder and
            // measurementChannels, the rest are read and discarded.
            if (line.startsWith("ChannelOrder")) {
                line = line.replace("ChannelOrder: ", "");

                while (!line.startsWith("CurrentExcitationPattern") && !line.startsWith("null")) {

                    String[] channelOrder = line.split(", ");
                    
                    if(channelOrder.length > 0 && !channelOrder[0].equals("") ){
                        
                        if(channelOrder.length > 0 && channelOrder[0].length() != 0)
				{
					try
					{
                                channelOrderTmp = new int[channelOrder.length];
                                for (int k = 0; k < channelOrderTmp.length; k++) {
                                    channelOrderTmp[k] = Integer.parseInt(channelOrder[k]);
                                }

							} 
					catch (NumberFormatException nfe) {
						return null;
					}
				}

                        line = br.readLine();
                        vec_ChannelOrder.add(channelOrderTmp.clone());
                    } else {
                        line = br.readLine();
                    }

                }

            }
            if (vec_ChannelOrder.size() == 0)
                oneSetup.channelOrder = null;
			else {
                oneSetup.channelOrder = (int[]) vec_ChannelOrder.get(0);
                
                oneSetup.measurementChannels = new ArrayList<>();
                	for( int i = 0; i < oneSetup.channelOrder.length; i++) {
                		oneSetup.measurementChannels.add(oneSetup.channelOrder[i]);
                	}
                
            }
            
            int currentExcitationPattern = -1;

            // Only the first index of a comma-separated list is kept; -1 remains when the line is
            // absent or blank.
            if (line.startsWith("CurrentExcitationPattern")
                    && !(line = line.replace("CurrentExcitationPattern: ", "")).isBlank() && !line.isEmpty()) {
                try {
                    // only the first pattern is used
                    arr = line.split(", ");
                    int[] patterns = new int[arr.length];
                    for (int i = 0; i < arr.length; ++i) {
                        patterns[i] = Integer.parseInt(arr[i]);
                    }
                    currentExcitationPattern = patterns[0];
                    oneSetup.currentExcitationPattern = currentExcitationPattern;
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
            Vector vect_Pattern = new Vector();

            do {
                // Excitation lines use the same trailing-comma continuation as the mux lines. Two
                // values are a first and second channel, three add a group, more than three return
                // null, and a value that fails to parse only logs the line and skips it.
                hasCont = (line = br.readLine()).endsWith(",");
                line = line.replaceAll(",", "");

                arr = line.split(" ");
                if (arr.length > 3) return null;
                try {
                    if (arr.length == 2) {
                        vect_Pattern.add(new int[]{Integer.parseInt(arr[0]), Integer.parseInt(arr[1])});
                    } else {
                        vect_Pattern.add(new int[]{Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2])});
                    }

                } catch (NumberFormatException e) {

                    MathDspUtils.printTimestamped("problems for parsing currentExcitationPattern " + Arrays.toString(arr));
                }

            }
            while (hasCont);
            
            // Lines without a group get group 1 when a pattern index was read and 0 otherwise;
            // e.g. 1, 2 under pattern 0 becomes the column {1, 2, 1}.
            int[][] setToLoad = new int[3][vect_Pattern.size()];

            for (int i = 0; i < vect_Pattern.size(); i++) {
                setToLoad[0][i] = ((int[]) vect_Pattern.get(i))[0];
                setToLoad[1][i] = ((int[]) vect_Pattern.get(i))[1];
                if (((int[]) vect_Pattern.get(i)).length == 3) {
                    setToLoad[2][i] = ((int[]) vect_Pattern.get(i))[2];
                } else if (currentExcitationPattern != -1) {
                    setToLoad[2][i] = 1;
                } else {
                    setToLoad[2][i] = 0;
                }
            }

            // The excitation setting is set before the block rows are read, since addBlockRow
            // divides the frame time by its column count and fails without it.
            oneSetup.currentExcitationSetting = setToLoad;
            
            oneSetup.channelGroups = InjectionPanel.buildChannelGroups(setToLoad);

            // If the gain line is absent, the line just read must be the Settings line.
            if ((line = br.readLine()).startsWith("GainSettingPerCurrentExcitationSetting: ")) {
                line = line.replace("GainSettingPerCurrentExcitationSetting: ", "");

                byte[][] setToLoadGain = new byte[setToLoad[0].length][];
                for (int i = 0; i < setToLoad[0].length; i++) {
                    arr = line.split(",");

                    setToLoadGain[i] = new byte[arr.length];
                    for (int j = 0; j < arr.length; j++) setToLoadGain[i][j] = Byte.parseByte(arr[j]);

                    line = br.readLine();
                }
                oneSetup.gainSettings = setToLoadGain;
            }

            // Settings is required; more than nine values return null, and fewer leave the
            // remaining defaults in place.
            if (!line.startsWith("Settings")) return null;

            line = line.replace("Settings:", "");
            arr = line.split(",");
            if (arr.length > 9) return null;
            for (int i = 0; i < arr.length; ++i) {
                oneSetup.settings3[i] = Double.parseDouble(arr[i]);
			}
			// block rows follow until "CalData" or a line of another format
			double[] blockRow = new double[11];
			// Block rows are lines of 11 or 10 comma-separated values; 10-value rows get unit 2.0,
			// milliamp. Each row is recomputed through addBlockRow with the loaded device and
			// settings, so the expanded rows come from that computation, amplitude dialogs may
			// appear, and a rejected block is dropped silently.
			while( (line = br.readLine()) != null && !line.startsWith("CalData")
					&& ((arr = line.split(",")).length == 11 || arr.length == 10) ){
				for(int j = 0; j < arr.length; ++j) {
					blockRow[j] = Double.parseDouble(arr[j]);
				}
				if( arr.length == 10 )
				{
					blockRow[10] = 2.0;
				}

				oneSetup.addBlockRow(blockRow);
			}
			// Calibration is read last, replacing whatever updateCalibration2 set while blocks
			// were added. Internal_Comp requires a model after the semicolon, Extension_MUX32
			// takes one if present, and an unknown type name makes valueOf throw.
			if( line != null && line.startsWith( "CalData" ) )
			{
				arr = (line = br.readLine()).split(";");
				ImpedanceCompensation.CompensationType calType = ImpedanceCompensation.CompensationType.valueOf(arr[0]);

				CompensationModel compModel = null;

				if( calType == ImpedanceCompensation.CompensationType.Internal_Comp ) {
					if( arr.length == 2 ) {
						compModel = CompensationModel.parse( arr[1] );
					}
					else {
						throw new IllegalArgumentException("Could not parse compensationModel");
					}
				}
				else if ( calType == ImpedanceCompensation.CompensationType.Extension_MUX32) {
					if( arr.length == 2 ) {
						compModel = CompensationModel.parse( arr[1] );
					}
				}

				Vector calSpecs = new Vector();

				while ( ( line = br.readLine() ) != null && !line.isEmpty() ) {
					FrequencySpectrum fSpec = FrequencySpectrum.deserialize( line );
					calSpecs.addElement( fSpec );
				}
				FrequencySpectrum[][] cal = null;

				// Spectra are grouped into rows of four in read order, e.g. 8 spectra give two
				// rows; one to three spectra give a single row padded with nulls.
				if( calSpecs.size()/4 == 0 && calSpecs.size() > 0) {
					cal = new FrequencySpectrum[1][4];
				}
				else {
					cal = new FrequencySpectrum[calSpecs.size()/4][4];
				}

				for(int i = 0; i < calSpecs.size(); ++i) {
					cal[i/4][i%4] = (FrequencySpectrum) calSpecs.get(i);
				}
				oneSetup.calibrationData = new CalibrationSet(cal, calType, compModel);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return oneSetup;
	}

	/**
	 * Resets the repeat count of every expanded row to 1.
	 */
	public final void clearBlocksCount() {
		this.setRepeatCount(1);
	}
	
	@Override
	public final void setRepeatCount(int n) {
		for(int i = 0; i < blockTable.size(); ++i) {
			blockTable.setValue(i, 5, n);
		}
	}

	@Override
	public final int getBlockRowCount() {
		return blockTable.size();
	}

	private MeasurementSetup3 copySetup() {
		MeasurementSetup3 setup = new MeasurementSetup3(this);
		return setup;
	}
	
	/**
	 * One timestamp per recorded sample, continuing across rows and repeats with a step of 1 / ADC
	 * rate, so its length matches getTotalSamples. E.g. rows of 3 samples at 1000 Hz and 2 at 500
	 * Hz give 0, 0.001, 0.002, 0.003, 0.005.
	 */
	@Override
	public final double[] getTimeVector()
	{
		double[] ret = new double[this.getTotalSamples()];
		double currentTime = 0;
		int ri = 0;
		for(int i = 0; i < this.blockTable.size(); ++i)
		{
			
			double[] row = this.getRow(i);
			//row legend{"dds", "adc", "Sampling Count", "ina", "vga", "Repeat Count", "estimate", "amplitude",};
			for(int rc = 0; rc < (int)row[5]; ++rc)
			{
				for(int j = 0; j < (int)row[2]; ++j)
				{
					ret[ri] = currentTime;
					currentTime += 1d / row[1];		//Sample per second
					++ri;
				}
			}
		}
		
		return ret;
	}

	@Override
	public final void setDevice(Device dev) {
		this.device = dev;
	}
	
	/**
	 * Returns the array, which describes the current current excitation
	 * @return
	 */
	public final int[][] getCurrentExcitationSetting() {
		return currentExcitationSetting;
	}
	
	public final void setCurrentExcitationSetting(int[][] currentExcitationSettingIn) {
	    currentExcitationSetting = currentExcitationSettingIn;
	}
	
	/**
	 * Stores the flag in showImage and returns nothing.
	 */
	public final void getMuxLines(boolean isShowImage) {
		showImage = isShowImage;
	}
	/**
	 * Creates a cyclic current excitation setting.
	 * <br>
	 * <br>
	 * injection channels are accessible by result[0], second channels by result[1], groups by result[2]
	 * @param patternIndex, number of channels skipped between the two channels of one excitation
	 * @param numOfChannels, number of mux channels on the device
	 * @return the excitation setting, or null if the pattern index is negative or greater than half the channel count
	 */
	
	public static int[][] createExcitationPattern(int patternIndex, int numOfChannels) {
		// Channels are numbered from 1 and the second channel wraps: index 1 over 4 channels gives
		// 1-3, 2-4, 3-1, 4-2, all in group 1. The limit uses Math.round, so 5 channels allow index
		// 3.
		if (patternIndex < 0) {
			return null;
		}
		if(patternIndex > Math.round(numOfChannels*0.5)) {
			return null;
		}
		
		int[][] result = new int[3][numOfChannels];
		for(int i = 0; i < numOfChannels; ++i) {
			result[0][i] = i+1;
			result[1][i] = ((i+1+patternIndex)%(numOfChannels)+1);
			result[2][i] = 1;
		}

		return result;
	}
	
	/**
	 * Same cycle over the given channel numbers instead of 1..n: order {5, 6, 7, 8} with index 0
	 * gives 5-6, 6-7, 7-8, 8-5 in group 1. Returns null for a negative index, a null order or an
	 * index above half the count, rounded.
	 */
	public static int[][] createPatternFromChannels(int patternIndex, int[] channelOrderIn) {
		int[][] result = null;
		
		if( patternIndex >= 0 && channelOrderIn != null)
		{
			if(patternIndex > Math.round( channelOrderIn.length *0.5)) {
				return null;
			}
			else {
				int cc = channelOrderIn.length;
				
				result = new int[3][cc];
				for(int i = 0; i < cc; ++i) {
					result[0][i] = channelOrderIn[i];
					result[1][i] = channelOrderIn[(i + 1 + patternIndex) % cc];
					result[2][i] = 1;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * As createPatternFromChannels, but every excitation is put into the given group.
	 */
	public static int[][] createPatternWithGroup(int patternIndex, int[] channelOrderIn, int group)
	{
	    int[][] result = null;
	    
	    if ( patternIndex >= 0 && channelOrderIn != null ) {
	        int cc = channelOrderIn.length;
	        if ( patternIndex > Math.round(cc * 0.5)) {
	            return null;
	        } else {
	            result = new int[3][cc];
	            for (int i = 0; i < cc; i++) {
	                result[0][i] = channelOrderIn[i];
	                result[1][i] = channelOrderIn[(i + 1 + patternIndex) % cc];
	                result[2][i] = group;
	            }
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Returns the index of an excitation pattern
	 * @return int, Returns -1 if no pattern is used
	 */
	public final int getCurrentExcitationPattern() {
		return currentExcitationPattern;
	}
	
	/**
	 * Sets the excitation pattern, which was used to populate the measurement matrix
	 * @param currentExcitationPatternIn; excitation pattern
	 */
	public final void setCurrentExcitationPattern(int currentExcitationPatternIn) {
		currentExcitationPattern = currentExcitationPatternIn;
	}
	
	/**
	 * Returns the channel via which the device is connected to the device
	 * 
	 */
	
	public final int getExtPortChannel() {
		return extPortChannel;
	}
	
	/**
	 * Sets the channel via which the device is connected to the device
	 * 
	 */
	public final void setExtPortChannel(int extPortChannelIn) {
		extPortChannel = extPortChannelIn;
	}


	/**
	 * public Methode to set ArrayList<Integer> channels, where the
	 * channel of an object of this class is known.
	 * @param ArrayList<Integer> channels
	 */
	public final void setMeasurementChannels(ArrayList<Integer> measurementChannelsIn) {
		measurementChannels = measurementChannelsIn;
	}
	
	/**
	 * channels that are measured independently from the injection pattern
	 */
	private ArrayList<Integer> independentChannels = null;
	/**
	 * public Methode to set measurementChannelsIndependentFromInjectionPattern, where defined channels can be additionally measured 
	 * <Parameter> @Integer, numbers of Channels
	 */
	public final void setIndependentChannels(ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern) {
		this.independentChannels = measurementChannelsIndependentFromInjectionPattern;
	}
	
	
	/**
	 * Sets the sequence of channels on which the setup is working
	 * @param channelOrderIn
	 */
	public final void setChannelOrder(int[] channelOrderIn) {
		channelOrder = channelOrderIn;
	}
	
	/**
	 * Returns the channelOrder for a defined setup
	 * @return
	 */
	public final int[] getChannelOrder() {
		return channelOrder;
	}
	
	/**
	 * Returns frames per second: sampling time of all rows with repeats plus fixed overhead, times
	 * the number of excitations, inverted. E.g. one row of 1000 samples at 100 kHz: 0.01 + 0.00004
	 * + 0.000604 = 0.010644 s, times 16 excitations gives 0.1703 s, about 5.87 per second. Needs a
	 * non-null excitation setting.
	 */
	public final double getFrameDuration() {
		double samplingTime = 0;

        for (int i = 0; i < getDdsFrequencies().length; i++) {
            samplingTime += 1.0 * getSampleCounts()[i] / getAdcFrequencies()[i] * getFreqRepeatCounts()[i];
        }
        // add the fixed overhead of the sweep and of every frequency
        double measurementTime = samplingTime + 4e-05 + 4e-05 * (getDdsFrequencies().length - 1) + 0.000604;
        
        // add measurement time for each injection pattern
        double correctedFrameRate = measurementTime * (1.0 * this.currentExcitationSetting[0].length);
        // invert measurement time to the achievable framerate
        return 1.0 / correctedFrameRate;
    }
	
	/**
	 * Sets channel grouping config
	 * @param channelGroup
	 */
	public final void setChannelGroups(ChannelGroupConfig[] channelGroupIn) {
		channelGroups = channelGroupIn;
	}
	
	/**
	 * Returns the channel grouping config
	 */
	public final ChannelGroupConfig[] getChannelGroups() {
		return channelGroups;
	}

	/**
	 * Sets gain
	 */
	
	public final void setGain(double gainIn) {
		gain = gainIn;
	}
	
	/**
	 * Returns the gain
	 */
	public final double getGain() {
		return gain;
	}

	public final void setBurstCount(int burstCountIn) {
		burstCount = burstCountIn;
	}
	
	public final int getBurstCount() {
		return burstCount;
	}
	
	/**
	 * Sets ADC Range
	 */
	public final void setAdcRange(int adcRangeIn) {
		adcRange = adcRangeIn;
	}
	
	/**
	 * Returns the ADC Range
	 */
	
	public final int getAdcRange() {
		return adcRange;
	}
	
	/**
	 * Sets Measure Mode
	 * @param measureModeIn, e.g. MeasureMode.SINGLE_ENDED
	 */
	public final void setMeasureMode(MeasureMode measureModeIn) {
		measureMode = measureModeIn;
	}
	
	/**
	 * Returns MeasureMode
	 * @return
	 */
	public final MeasureMode getMeasureMode() {
		return measureMode;
	}
	
	/**
	 * Sets Boundary Mode
	 * @param boundarysetting; Boundary.INTERNAL, Boundary.EXTERNAL
	 */
	public final void setBoundary(Boundary boundaryIn) {
		boundary = boundaryIn;
	}
	
	public final Boundary getBoundary() {
		return boundary;
	}

	public final SwitchType getSwitchType() {
		return switchType;
	}

	public final void setSwitchType(SwitchType switchTypeIn) {
		switchType = switchTypeIn;
	}

	/**
	 * Sets the enable flag and the three pulse parameters together.
	 */
	public final void setStimulator2nd(boolean enable2ndStimulator, double pulseWidth2ndStimulator,
			double pulseHeight2ndStimulator, double pulseFrequency2ndStimulator) {
		stimulator2Enabled = enable2ndStimulator;

		setStimulatorParams(pulseWidth2ndStimulator, pulseHeight2ndStimulator, pulseFrequency2ndStimulator);
	}
	
	
	private void setStimulatorParams(double pulseWidth2ndStimulator, double pulseHeight2ndStimulator,	double pulseFrequency2ndStimulator) {
		this.pulseWidth2nd = pulseWidth2ndStimulator;
		this.pulseHeight2nd = pulseHeight2ndStimulator;
		this.pulseFrequency2nd = pulseFrequency2ndStimulator;
	}
	
	public final void setTimeDataEnabled(boolean enableTimeData) {
		this.timeDataEnabled = enableTimeData;
	}

	public final boolean isTimeDataEnabled() {
		return timeDataEnabled;
	}
	
	public final void setTimePlotEnabled(boolean enablePlotTimeData) {
		this.timePlotEnabled = enablePlotTimeData;
	}

	public final boolean isTimePlotEnabled() {
		return timePlotEnabled;
	}
	
	public final void setEitPlotEnabled(boolean enablePlotEitData) {
		this.eitPlotEnabled = enablePlotEitData;
	}

	public final boolean isEitPlotEnabled() {
		return eitPlotEnabled;
	}

	public final void setAuxDataEnabled(boolean enableAUX_Data) {
		this.auxDataEnabled = enableAUX_Data;
	}

	public final boolean isAuxDataEnabled() {
		return this.auxDataEnabled;
	}

	public final void setAuxPlotEnabled(boolean enablePlotAUX_Data) {
		this.auxPlotEnabled = enablePlotAUX_Data;
	}

	public final boolean isAuxPlotEnabled() {
		return this.auxPlotEnabled;
	}

	public final void setNeitModusEnabled(boolean enableNEitModus) {
		this.neitModusEnabled = enableNEitModus;
	}

	public final boolean isNeitModusEnabled() {
		return this.neitModusEnabled;
	}

	public final boolean isStimulator2Enabled() {
		return stimulator2Enabled;
	}

	/**
	 * Returns a new array on each call in the order width, height, frequency, the order writeTo
	 * writes and readSetup reads.
	 */
	public final double[] getStimulatorParams() {
		double[] params = {pulseWidth2nd, pulseHeight2nd, pulseFrequency2nd};
		return params;
	}

	public final void setChannel2nd(int channel) {
		channel2nd = channel;
	}
	
	public final int getChannel2nd() {
		return channel2nd;
	}

	public final void setLinkedFlag(boolean value) {
		linkedFlag = value;
	}

	public final boolean isLinkedFlag() {
		return linkedFlag;
	}

	public final void setEcgMeasurementMode(int mode) {
		ecgMeasurementMode = mode;
	}

	public final int getEcgMeasurementMode() {
		return ecgMeasurementMode;
	}

	public final void setEcgDataRate(int value) {
		ecgDataRate = value;
	}

	public final int getEcgDataRate() {
		return ecgDataRate;
	}
	
	public final double getDataRate() {
		return dataRate;
	}

	public final void setDataRate(double dataRateIn) {
		dataRate = dataRateIn;
	}

    public final void setGainSettings(byte[][] values) {
        gainSettings = values;
    }
    
    public final byte[][] getGainSettings() {
        return gainSettings;
    }

	public final boolean isUseEitMeasurement() {
		return useEitMeasurement;
	}

	public final void setUseEitMeasurement(boolean useEitMeasurementIn) {
		useEitMeasurement = useEitMeasurementIn;
	}

    @Override
    public final Date getDate() {
        return date;
    }

    /**
     * copy and clone both build a new setup through the copy constructor.
     */
    @Override
    public final MeasurementSetup2 copy() {
        return copySetup();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copySetup();
    }

    /**
     * Measure modes with a numeric code stored in files and a display name returned by toString;
     * the JSON names map the lower-case labels.
     */
    public enum MeasureMode {

        @JsonProperty("single ended")
        SINGLE_ENDED(1, "Single Ended", -1), @JsonProperty("skip 0")
        DIFFERENTIAL_SKIP_0(2, "Skip 0", 0), @JsonProperty("skip 2")
        DIFFERENTIAL_SKIP_2(3, "Skip 2", 2), @JsonProperty("skip 4")
        DIFFERENTIAL_SKIP_4(4, "Skip 4", 4);

        private final int setValue;
        private final String displayName;

        private MeasureMode(int setValue, String displayName, int nSkip) {
            this.setValue = setValue;
            this.displayName = displayName;
        }

        public final int getSetValue() {
            return setValue;
        }

        @Override
        public final String toString() {
            return displayName;
        }

        /**
         * Linear search by code; an unknown code prints a message to standard error and returns
         * null. Boundary and SwitchType below follow the same scheme.
         */
        public static MeasureMode fromSetValue(int setValue) {
            for (MeasureMode measureMode : MeasureMode.values()) {
                if (measureMode.setValue == setValue) {
                    return measureMode;
                }
            }
            System.err.println("There is no MeasureMode type for the input setvalue.");
            return null;
        }
    }

    /**
     * Boundary modes with codes 1 and 2, stored in files by code.
     */
    public enum Boundary {

        @JsonProperty("internal")
        INTERNAL(1, "Internal"), @JsonProperty("external")
        EXTERNAL(2, "External");

        private final int setValue;
        private final String displayName;

        private Boundary(int setValue, String displayName) {
            this.setValue = setValue;
            this.displayName = displayName;
        }

        public final int getSetValue() {
            return setValue;
        }

        @Override
        public final String toString() {
            return displayName;
        }

        public static Boundary fromSetValue(int setValue) {
            for (Boundary boundary : Boundary.values()) {
                if (boundary.setValue == setValue) {
                    return boundary;
                }
            }
            System.err.println("There is no boundary type for the input setvalue.");
            return null;
        }
    }

    /**
     * Switch types with codes 1 and 2, stored in files by code.
     */
    public enum SwitchType {

        @JsonProperty("reed relay")
        REED_RELAY(1, "Reed Relay"), @JsonProperty("semiconductor")
        SEMICONDUCTOR(2, "Semiconductor");

        private final int setValue;
        private final String displayName;

        private SwitchType(int setValue, String displayName) {
            this.setValue = setValue;
            this.displayName = displayName;
        }

        public final int getSetValue() {
            return setValue;
        }

        @Override
        public final String toString() {
            return displayName;
        }

        public static SwitchType fromSetValue(int setValue) {
            for (SwitchType switchType : SwitchType.values()) {
                if (switchType.setValue == setValue) {
                    return switchType;
                }
            }
            System.err.println("There is no switch type for the input setvalue.");
            return null;
        }
    }
}
