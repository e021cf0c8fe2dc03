/*
 * Describes a device with seven fixed current ranges, 25mA, 10mA, 1mA, 100µA, 10µA, 100nA and
 * 10nA, plus a custom slot, and one 10V voltage range, all held as lookup tables on top of
 * PGStatDevice. Each constructor hands fixed device constants to PGStatDevice and then runs
 * initModes, which switches off bypass, calibration streaming and bypass ramp, installs a
 * DdsControl28Bit for this device and adds mode 4. The mode-indexed getters map m from 1 to 8 onto
 * names and signed amp values, with 8 giving the custom name or a zero offset and any other m
 * giving "unknown" or -1. Most other overrides return constants, empty arrays or null.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;

/**
 * Device with current ranges from 25mA down to 10nA and a single 10V voltage range.
 */
final public class HighCurrentDevice extends PGStatDevice {

	/**
	 * Device specific settings passed to the base class.
	 */
	private static final int DEFINED_DEVICE = 5, EXTRA_BYTES = 5, TCP_CHANNELS = 5;

	// defined measurement modes
	final private static String RANGE_25mA_NAME = "25mA",        RANGE_10mA_NAME = "10mA",
								RANGE_1mA_NAME = "1mA",          RANGE_100uA_NAME = "100\u00b5A",
								RANGE_10uA_NAME = "10\u00b5A",   RANGE_100nA_NAME = "100nA",
								RANGE_10nA_NAME = "10nA",        RANGE_CUSTOM_NAME = "custom";

	// defined voltage ranges
	final private static String VOLTAGE_RANGE_10V = "10V";

	// positive current ranges
	final static private double RANGE_25mA_POSITIVE = 0.025,        RANGE_10mA_POSITIVE = 0.01,
							    RANGE_1mA_POSITIVE = 0.001,         RANGE_100uA_POSITIVE = 0.0001,
							    RANGE_10uA_POSITIVE = 0.00001,      RANGE_100nA_POSITIVE = 0.0000001,
									RANGE_10nA_POSITIVE = 0.00000001;

	// ZeroOffset
	final private double RANGE_DEFAULT_ZERO_OFFSET = 0.0;

	// defined negative range
	final private static double RANGE_25mA_NEGATIVE = -0.025,        RANGE_10mA_NEGATIVE = -0.01,
									 			 RANGE_1mA_NEGATIVE = -0.001,         RANGE_100uA_NEGATIVE = -0.0001,
									 			 RANGE_10uA_NEGATIVE = -0.00001,      RANGE_100nA_NEGATIVE = -0.0000001,
									 			 RANGE_10nA_NEGATIVE = -0.00000001;

	// negative ZeroOffset
  final private double RANGE_DEFAULT_ZERO_OFFSET_B = 0.0;

  // phase shift ranges
	final private static double PHASE_SHIFT_25mA = 0.025,        PHASE_SHIFT_10mA = 0.01,
									 			 PHASE_SHIFT_1mA = 0.001,         PHASE_SHIFT_100uA = 0.0001,
									 			 PHASE_SHIFT_10uA = 0.00001,      PHASE_SHIFT_100nA = 0.0000001,
									 			 PHASE_SHIFT_10nA = 0.00000001;

	// phase shift ZeroOffset
  final private double RANGE_DEFAULT_ZERO_OFFSET_C = 0.0;

  // negative phase shift ranges
	final private static double PHASE_SHIFT_25mA_NEGATIVE = -0.025,        PHASE_SHIFT_10mA_NEGATIVE = -0.01,
									 				 PHASE_SHIFT_1mA_NEGATIVE = -0.001,         PHASE_SHIFT_100uA_NEGATIVE = -0.0001,
									 				 PHASE_SHIFT_10uA_NEGATIVE = -0.00001,      PHASE_SHIFT_100nA_NEGATIVE = -0.0000001,
									 				 PHASE_SHIFT_10nA_NEGATIVE = -0.00000001;

	// negative phase shift ZeroOffset
  final private double RANGE_DEFAULT_ZERO_OFFSET_D = 0.0;

	// Voltage range characteristics
	final private static double VOLTAGE_RANGE_10V_START = 0.01,
												   VOLTAGE_RANGE_10V_STOP = 100000.00,
												   VOLTAGE_RANGE_10V_STEP =     0.01,
												   VOLTAGE_RANGE_10V_RESOLUTION = 9.5;

	/**
	 * Passed to the base as the range count; it matches the seven fixed ranges at modes 1 to 7,
	 * not counting the custom slot at 8.
	 */
	final private static int CURRENT_RANGE_COUNT = 7;

	final private static int SYSTEM_STAGE_COUNT = 1;

	// current channel map identifier
	final private int[] channelMap = new int[]{ 1 };

	public HighCurrentDevice(final int tag,
						     final DeviceHardwareInfo deviceID,
						     final boolean impedance) {
		// Calls the base with fixed values: tag 0, impedance true, polypot true and secondary work
		// false.
		super(0, deviceID, DEFINED_DEVICE, true, CURRENT_RANGE_COUNT,
						true, false, EXTRA_BYTES, TCP_CHANNELS, false,
						0, SYSTEM_STAGE_COUNT, 1);
		// initModes must run after super returns, because it calls setters on base state and
		// writes the inherited settings and modes fields.
		initModes();
	}

	public HighCurrentDevice(final int tag,
							 final DeviceFirmwareInfo deviceId,
							 final boolean impedance) {
		super(0, deviceId, DEFINED_DEVICE, true,
										CURRENT_RANGE_COUNT, true, false,
										EXTRA_BYTES, TCP_CHANNELS, false, 0,
										SYSTEM_STAGE_COUNT, 1);
		initModes();
	}

	private HighCurrentDevice(final int tag,
							  final DeviceFirmwareInfo deviceId,
							  final boolean impedance,
							  final boolean polypot,
							  final boolean secondaryWork) {
		// Within this class only copy calls this constructor; it forwards tag and every flag, so a
		// copy keeps the source's tag, impedance, polypot and secondary work state instead of the
		// fixed values of the public constructors.
		super(tag, deviceId, DEFINED_DEVICE, impedance, CURRENT_RANGE_COUNT,
							  polypot, secondaryWork, EXTRA_BYTES,
							  TCP_CHANNELS, false, 0,
							  SYSTEM_STAGE_COUNT, 1);
		initModes();
	}

	private void initModes() {

		setBypass(false);

		setCalStreaming(false);

		setBypassRamp(false);

		// A new DdsControl28Bit is built around this device on each call, so every instance,
		// copies included, gets its own settings object.
		settings = new DdsControl28Bit(this);

		// Adds mode number 4, which getModeName labels "100µA" for this device.
		modes.add(4);
	}

	@Override
	final public int[] getAdcRanges() {
		// Each of these six getters returns a fresh zero-length array, so callers can loop over it
		// without a null check, unlike getBandSettings.
		return new int[0];
	}

	@Override
	final public int[] getAdcSettings() {
		return new int[0];
	}

	@Override
	final public int[] getSampleRates() {
		return new int[0];
	}

	@Override
	final public int[] getFilterSettings() {
		return new int[0];
	}

	@Override
	final public int[] getGainSettings() {
		return new int[0];
	}

	@Override
	final public int[] getOffsetSettings() {
		return new int[0];
	}

	/**
	 * Modes are 1-based: 1 to 7 run from 25mA down to 10nA with no 1µA step, 8 is the custom slot,
	 * and 0, negatives or 9 and above fall through to "unknown".
	 */
	@Override
	final public String getModeName(final int m) {

		if( m == 1 ) {

			return RANGE_25mA_NAME;

		} else if( m == 2 ) {

			return RANGE_10mA_NAME;

		} else if( m == 3 ) {

			return RANGE_1mA_NAME;

		} else if( m == 4 ) {

			return RANGE_100uA_NAME;

		} else if( m == 5 ) {

			return RANGE_10uA_NAME;

		} else if( m == 6 ) {

			return RANGE_100nA_NAME;

		} else if( m == 7 ) {

			return RANGE_10nA_NAME;

		} else if( m == 8 ) {

			return RANGE_CUSTOM_NAME;
		}
		return "unknown";
	}

	@Override
	final public String getRangeLabel(final int r) {

		// Only range index 0 exists, the single 10V range; this index starts at 0 while mode
		// numbers start at 1.
		if( r == 0 ) {

			return VOLTAGE_RANGE_10V;
		}
		return "unknown";
	}

	@Override
	final public double getCurrentRangeValue(final int m) {

		// Returns the range limit in amps; for example m = 3 gives 0.001, the 1mA range, and m = 8
		// gives the zero offset 0.0.
		if( m == 1 ) {

			return RANGE_25mA_POSITIVE;

		} else if( m == 2 ) {

			return RANGE_10mA_POSITIVE;

		} else if( m == 3 ) {

			return RANGE_1mA_POSITIVE;

		} else if( m == 4 ) {

			return RANGE_100uA_POSITIVE;

		} else if( m == 5 ) {

			return RANGE_10uA_POSITIVE;

		} else if( m == 6 ) {

			return RANGE_100nA_POSITIVE;

		} else if( m == 7 ) {

			return RANGE_10nA_POSITIVE;

		} else if( m == 8 ) {

			return RANGE_DEFAULT_ZERO_OFFSET;
		}
		// No listed range value is negative here, so the -1 return marks an m outside 1 to 8.
		return -1;
	}

	@Override
	final public double getVoltageRangeValue(final int m) {

		// Returns the negative current limit in amps for mode m, mirroring getCurrentRangeValue: m
		// = 2 gives -0.01 and m = 8 gives 0.0.
		if( m == 1 ) {

			return RANGE_25mA_NEGATIVE;

		} else if( m == 2 ) {

			return RANGE_10mA_NEGATIVE;

		} else if( m == 3 ) {

			return RANGE_1mA_NEGATIVE;

		} else if( m == 4 ) {

			return RANGE_100uA_NEGATIVE;

		} else if( m == 5 ) {

			return RANGE_10uA_NEGATIVE;

		} else if( m == 6 ) {

			return RANGE_100nA_NEGATIVE;

		} else if( m == 7 ) {

			return RANGE_10nA_NEGATIVE;

		} else if( m == 8 ) {

			return RANGE_DEFAULT_ZERO_OFFSET_B;
		}
		return -1;
	}

	@Override
	final public double getFrequencyAt(final int m) {

		// Returns phase shift constants equal in value to the positive range limits, e.g. m = 5
		// gives 0.00001; m = 8 gives 0.0.
		if( m == 1 ) {

			return PHASE_SHIFT_25mA;

		} else if( m == 2 ) {

			return PHASE_SHIFT_10mA;

		} else if( m == 3 ) {

			return PHASE_SHIFT_1mA;

		} else if( m == 4 ) {

			return PHASE_SHIFT_100uA;

		} else if( m == 5 ) {

			return PHASE_SHIFT_10uA;

		} else if( m == 6 ) {

			return PHASE_SHIFT_100nA;

		} else if( m == 7 ) {

			return PHASE_SHIFT_10nA;

		} else if( m == 8 ) {

			return RANGE_DEFAULT_ZERO_OFFSET_C;
		}
		return -1;
	}

	@Override
	final public double getPhaseAt(final int m) {

		// Negative counterpart of getFrequencyAt: m = 7 gives -0.00000001, m = 8 gives 0.0 and any
		// other m gives -1.
		if( m == 1 ) {

			return PHASE_SHIFT_25mA_NEGATIVE;

		} else if( m == 2 ) {

			return PHASE_SHIFT_10mA_NEGATIVE;

		} else if( m == 3 ) {

			return PHASE_SHIFT_1mA_NEGATIVE;

		} else if( m == 4 ) {

			return PHASE_SHIFT_100uA_NEGATIVE;

		} else if( m == 5 ) {

			return PHASE_SHIFT_10uA_NEGATIVE;

		} else if( m == 6 ) {

			return PHASE_SHIFT_100nA_NEGATIVE;

		} else if( m == 7 ) {

			return PHASE_SHIFT_10nA_NEGATIVE;

		} else if( m == 8 ) {

			return RANGE_DEFAULT_ZERO_OFFSET_D;
		}
		return -1;
	}

	@Override
	final public Device copy() {

		// Builds the copy through the private constructor so the current tag and flags carry over;
		// the new instance runs initModes again and gets its own settings object.
		final HighCurrentDevice newInstance = new HighCurrentDevice( tag, getFirmwareInfo(),
										isImpedanceEnabled(), isPolypot(), isSecondaryWork() );

		// hardwareInfo is not a constructor argument, so it is set afterwards from a new
		// DeviceHardwareInfo built from the current one; when it is null nothing is assigned.
		if( hardwareInfo != null )
			newInstance.hardwareInfo = new DeviceHardwareInfo( hardwareInfo );

		return newInstance;
	}

	@Override
	final public int[] getChannelMap() {
		// Returns the field itself, not a copy, so a caller that writes into the array changes
		// what later calls see; it starts out holding the single channel 1.
		return channelMap;
	}

	@Override
	final public double getMinVoltage() {
		return 0.002;
	}

	@Override
	final public double getMaxVoltage() {
		return 0;
	}

	@Override
	public double getMinCurrent() {
		return 16775.0;
	}

	@Override
	public double getMaxCurrent() {
		return 0.0;
	}

	@Override
	public double getMeanValue() {
		return 0.001;
	}

	@Override
	public boolean isChannelActive() {
		return false;
	}

	@Override
	public boolean isRangeActive() {
		return false;
	}

	// current peak value
	//
	@Override
	public double getPeakValue() {
		return 0.0;
	}

	// current square mean value
	//
	@Override
	public double getRmsValue() {
		return 0.0;
	}

	@Override
	public boolean isAutoRange() {
		return false;
	}

	@Override
	public boolean isGainEnabled() {
		return false;
	}

	@Override
	public boolean isOffsetEnabled() {
		return false;
	}

	@Override
	public double getDacValueAt(final int c) {
		return 0.0;
	}

	@Override
	public double getDacMinAt(final int c) {
		return 0.0;
	}

	@Override
	public double getDacMaxAt(final int c) {
		return 0.0;
	}

	@Override
	public double getDacStepAt(final int c) {
		return 0.0;
	}

	@Override
	public StimulatorState getStimulatorModule() {

		// Returns null on every call, so callers must check the result before using it.
		return null;
	}

	@Override
	public double getVoltageStart() {
		// Start, stop and step describe the 10V range grid: going from 0.01 to 100000 in steps of
		// 0.01 gives (100000 - 0.01) / 0.01 = 9,999,999 steps.
		return VOLTAGE_RANGE_10V_START;
	}

	@Override
	public double getVoltageStop() {
		return VOLTAGE_RANGE_10V_STOP;
	}

	@Override
	public double getVoltageStep() {
		return VOLTAGE_RANGE_10V_STEP;
	}

	@Override
	public double getVoltageResolution() {
		return VOLTAGE_RANGE_10V_RESOLUTION;
	}

	@Override
	public String getChannelLabel(final int bandwidthConfig) {
		// This getter and the label and name getters after it return null for every argument, so
		// callers need a null check.
		return null;
	}

	@Override
	public String getRangeUnit(int tiaBandwidthConfig) {
		return null;
	}

	@Override
	public String getTypeName(int integratorConfig) {
		return null;
	}

	@Override
	public String getStateName(int snubberConfig) {
		return null;
	}

	@Override
	public String getOptionName(int voltageGainConfig) {
		return null;
	}

	@Override
	public String getStateLabelA(boolean enable) {
		return null;
	}

	@Override
	public String getStateLabelB(boolean enable) {
		return null;
	}

	@Override
	public String getEventName(int dacConfig) {
		return null;
	}

	@Override
	public int[] getBandSettings() {
		// Unlike the empty arrays returned by the ADC, filter, gain and offset getters, band
		// settings come back as null.
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Delegates to copy, so clone behaves exactly like copy and never throws
		// CloneNotSupportedException itself.
		return copy();
	}
}
