/*
 * Configures a 16-channel PGStatDevice with fixed defaults and answers the superclass's label,
 * range and limit queries from static tables. All three constructors call initComponents after
 * super, which attaches a DdsControl28Bit settings object, adds mode 4 and creates a
 * StimulatorState. The four numeric lookups map codes 1..8 to a table and return -1.0 for any
 * other code. Sweep state is held here for callers to fill, read and clear together. Many
 * interface methods return empty arrays, null, 0 or false.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.hardware.battery.DdsControl28Bit;
import de.dalrero.mathdsp.hardware.battery.StimulatorState;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;

import java.util.ArrayList;

public final class PolyPotDevice extends PGStatDevice{
    
    /**
     * All three constructors pass this to the superclass, together with defaultMode,
     * defaultBufferSize, defaultGain and defaultStage.
     */
    private static int maxChannels = 16;
    private static int defaultGain = 2;
    private static int defaultBufferSize = 16;
    
    /**
     * getModeName returns these labels for codes 1..7. Code 1 uses this static name and code 8
     * uses the instance field customLabel.
     */
    private static String customRangeName = "custom"; 
    private static String label1mA = "1mA";
    private static String label100uA = "100µA";
    private static String label10uA = "10µA";
    private static String label1uA = "1µA";
    private static String label100nA = "100nA";
    private static String label10nA = "10nA";
    
    private String customLabel = "custom";
    private String customRangeLabel = "custom";
    
    /**
     * getCurrentRangeValue reads posLevel1..7 for codes 1..7 and zeroLevel for code 8. Level 1 is
     * 0.025, and levels 2..7 step down by decades from 0.001 to 0.00000001.
     */
    private static double posLevel1 = 0.025d;
    private static double posLevel2 = 0.001d;
    private static double posLevel3 = 0.0001d;
    private static double posLevel4 = 0.00001d;
    private static double posLevel5 = 0.000001d;
    private static double posLevel6 = 0.0000001d;
    private static double posLevel7 = 0.00000001d;
    private double zeroLevel = 0d;
    
    /**
     * getVoltageRangeValue reads these in the same way, with the same magnitudes negated and
     * zeroLevel2 for code 8.
     */
    private static double negLevel1 = -0.025d;
    private static double negLevel2 = -0.001d;
    private static double negLevel3 = -0.0001d;
    private static double negLevel4 = -0.00001d;
    private static double negLevel5 = -0.000001d;
    private static double negLevel6 = -0.0000001d;
    private static double negLevel7 = -0.00000001d;
    private double zeroLevel2 = 0.0d;
    
    /**
     * getFrequencyAt reads this set, which holds the same numbers as posLevel, with zeroLevel3 for
     * code 8.
     */
    private static double altPosLevel1 = 0.025d;
    private static double altPosLevel2 = 0.001d;
    private static double altPosLevel3 = 0.0001d;
    private static double altPosLevel4 = 0.00001d;
    private static double altPosLevel5 = 0.000001d;
    private static double altPosLevel6 = 0.0000001d;
    private static double altPosLevel7 = 0.00000001d;
    private double zeroLevel3 = 0d;
    
    /**
     * getPhaseAt reads this set, which holds the same numbers as negLevel, with zeroLevel4 for
     * code 8.
     */
    private static double altNegLevel1 = -0.025d;
    private static double altNegLevel2 = -0.001d;
    private static double altNegLevel3 = -0.0001d;
    private static double altNegLevel4 = -0.00001d;
    private static double altNegLevel5 = -0.000001d;
    private static double altNegLevel6 = -0.0000001d;
    private static double altNegLevel7 = -0.00000001d;
    private double zeroLevel4 = 0.0d;
    
    /**
     * Returned by both getMaxVoltage and getMeanValue.
     */
    private static double voltageLowerLimit = -10.0d;
    
    /**
     * Returned as they are by getVoltageStart, getVoltageStop, getVoltageStep and
     * getVoltageResolution.
     */
    private static double voltageStart = 0.01;
    private static double voltageStop = 100000.0;
    private static double voltageStep = 0.01;
    private static double voltageResolution = 9.5;
    
    private static int defaultMode = 1;
    private static int defaultStage = 1;
    
    /**
     * getChannelMap returns this array itself, so changes a caller makes to it reach the device.
     */
    private int[] channelArray = new int[]{1};
    
    /**
     * Created in initComponents and returned by getStimulatorModule.
     */
    private StimulatorState settings2 = null;
    /**
     * initModes returns this live list; addSweepData appends to it and clearSweep empties it.
     */
    private ArrayList<FrequencySpectrum[]> sweepData = new ArrayList<>();
    private PgStatSetup sweepSetup = null;
    private ArrayList<Matrix> sweepResults = new ArrayList<>();
    
    /**
     * Passes tag 0 and true for all three flags, whatever tag is given.
     */
    public PolyPotDevice( 
            int tag,
            DeviceFirmwareInfo deviceId){
        super(
                0, 
                deviceId,
                maxChannels, 
                true, 
                defaultMode, 
                true, 
                true, 
                defaultBufferSize,
                defaultGain, 
                false, 
                4, 
                defaultStage, 
                0);
        this.initComponents();
    }
    
    /**
     * Accepts hardware info in place of firmware info, but still passes tag 0 and true flags,
     * whatever its arguments are.
     */
    public PolyPotDevice(
            int tag,
            DeviceHardwareInfo deviceID,
            boolean impedance,
            boolean polypot,
            boolean secondaryWork){
        super(
                0, 
                deviceID, 
                maxChannels,
                true,
                defaultMode,
                true,
                true,
                defaultBufferSize,
                defaultGain, 
                false,
                4,
                defaultStage,
                0);
        this.initComponents();
    }
    
    /**
     * The only constructor that forwards tag and the three flags; copy uses it.
     */
    public PolyPotDevice( 
            int tag,
            DeviceFirmwareInfo deviceId,
            boolean impedance,
            boolean polypot,
            boolean secondaryWork){
        super(
                tag, 
                deviceId, 
                maxChannels, 
                impedance, 
                defaultMode, 
                polypot, 
                secondaryWork, 
                defaultBufferSize, 
                defaultGain, 
                false, 
                4, 
                defaultStage, 
                0);
        this.initComponents();
    }

    /**
     * Must run after super, because it writes the inherited settings field and adds to the
     * inherited modes list, which must already exist.
     */
    private void initComponents(){
        this.settings = new DdsControl28Bit(this);
        this.modes.add(4);
        this.settings2 = new StimulatorState(this);
    }

    @Override
    public final int[] getAdcRanges() {
        return new int[]{};
    }

    @Override
    public final int[] getAdcSettings() {
        return new int[]{};
    }

    @Override
    public final int[] getGainSettings() {
        return new int[]{};
    }

    @Override
    public final int[] getSampleRates() {
        return new int[]{};
    }

    @Override
    public final int[] getFilterSettings() {
        return new int[]{};
    }

    @Override
    public final int[] getOffsetSettings() {
        return new int[]{};
    }

    /**
     * For example, code 3 gives "100µA", and 0 or 9 gives "unknown".
     */
    @Override
    public final String getModeName(int value) {
        if(value == 1)
            return customRangeName;
        else if(value == 2)
            return label1mA;
        else if(value == 3)
            return label100uA;
        else if(value == 4)
            return label10uA;
        else if(value == 5)
            return label1uA;
        else if(value == 6)
            return label100nA;
        else if(value == 7)
            return label10nA;        
        else if(value == 8)
            return customLabel;
        else return "unknown";
    }

    @Override
    public final String getRangeLabel(int value) {
        if(value == 0)
            return customRangeLabel;
        else return "unknown";
    }

    /**
     * For example, code 3 gives 0.0001, and code 9 gives -1.0.
     */
    @Override
    public final double getCurrentRangeValue(int value) {
        if (value == 1)
            return posLevel1;
        else if(value == 2)
            return posLevel2;
        else if(value == 3)
            return posLevel3;
        else if(value == 4)
            return posLevel4;
        else if(value == 5)
            return posLevel5;
        else if(value == 6)
            return posLevel6;
        else if(value == 7)
            return posLevel7;
        else if(value == 8)
            return zeroLevel;
        else return -1.0d;
    }

    @Override
    public final double getVoltageRangeValue(int value) {
        if (value == 1)
            return negLevel1;
        else if(value == 2)
            return negLevel2;
        else if(value == 3)
            return negLevel3;
        else if(value == 4)
            return negLevel4;
        else if(value == 5)
            return negLevel5;
        else if(value == 6)
            return negLevel6;
        else if(value == 7)
            return negLevel7;
        else if(value == 8)
            return zeroLevel2;
        else return -1.0d;
    }

    @Override
    public final double getFrequencyAt(int value) {
        if (value == 1)
            return altPosLevel1;
        else if(value == 2)
            return altPosLevel2;
        else if(value == 3)
            return altPosLevel3;
        else if(value == 4)
            return altPosLevel4;
        else if(value == 5)
            return altPosLevel5;
        else if(value == 6)
            return altPosLevel6;
        else if(value == 7)
            return altPosLevel7;    
        else if(value == 8)
            return zeroLevel3;
        else return -1.0d;
    }

    @Override
    public final double getPhaseAt(int value) {
        if (value == 1)
            return altNegLevel1;
        else if(value == 2)
            return altNegLevel2;
        else if(value == 3)
            return altNegLevel3;
        else if(value == 4)
            return altNegLevel4;
        else if(value == 5)
            return altNegLevel5;
        else if(value == 6)
            return altNegLevel6;
        else if(value == 7)
            return altNegLevel7;
        else if(value == 8)
            return zeroLevel4;
        else return -1.0d;
    }

    /**
     * The copy keeps tag, firmware info and flags through the third constructor. Hardware info is
     * copied through its copy constructor only when present. Sweep lists and channelArray start
     * new in the copy.
     */
    @Override
    public final Device copy() {
        PolyPotDevice clone = new PolyPotDevice(this.tag,
                this.getFirmwareInfo(),
                this.isImpedanceEnabled(),
                this.isPolypot(),
                this.isSecondaryWork());
        if(this.hardwareInfo != null)
            clone.hardwareInfo = new DeviceHardwareInfo(this.hardwareInfo);
        return clone;
    }

    @Override
    public final int[] getChannelMap() {
        return channelArray;
    }

    @Override
    public final double getVoltageStart() {
        return voltageStart;
    }

    @Override
    public final double getVoltageStop() {
        return voltageStop;
    }

    @Override
    public final double getVoltageStep() {
        return voltageStep;
    }
    
    @Override
    public final double getVoltageResolution(){
        return voltageResolution;
    }
    
    @Override
    public final double getMinVoltage(){
        return 0.0;
    }
    
    @Override
    public final double getMaxVoltage(){
        return voltageLowerLimit;
    }
    
    @Override
    public final double getMinCurrent(){
        return Double.MAX_VALUE;
    }
    
    @Override
    public final double getMaxCurrent(){
        return 0.0;
    }
    
    @Override
    public final double getMeanValue(){
        return voltageLowerLimit;
    }

    @Override
    public final boolean isChannelActive() {
        return true;
    }

    @Override
    public final boolean isRangeActive() {
        return false;
    }
    
    @Override
    public final double getPeakValue(){
        return 0.0;
    }
    
    @Override
    public final double getRmsValue(){
        return 0.0;
    }
    
    @Override
    public final boolean isAutoRange(){
        return false;
    }
    
    public final ArrayList<FrequencySpectrum[]> initModes() {
        return sweepData;
    }
    
    /**
     * Resets all three pieces of sweep state together, so the data, setup and results stay in
     * step.
     */
    public final void clearSweep(){
        this.sweepData.clear();
        this.sweepSetup = null;
        this.sweepResults.clear();
    }
    
    /**
     * Adds the array by reference; it is not copied.
     */
    public final void addSweepData(FrequencySpectrum[] tmp){
        this.sweepData.add(tmp);
    }
    
    public final void setSweepSetup(PgStatSetup setup){
        this.sweepSetup = setup;
    }
    
    public final PgStatSetup getSweepSetup(){
        return this.sweepSetup;
    }

    public final ArrayList<Matrix> getSweepResults(){
        return this.sweepResults;
    }
    
    @Override
    public final StimulatorState getStimulatorModule(){
        return this.settings2;
    }

    @Override
    public final String getChannelLabel(int bandwidthConfig) {
        return null;
    }

    @Override
    public final String getRangeUnit(int tiaBandwidthConfig) {
        return null;
    }

    @Override
    public final String getStateName(int snubberConfig) {
        return null;
    }

    @Override
    public final String getOptionName(int voltageGain) {
        return null;
    }

    @Override
    public final String getTypeName(int integratorConfig) {
        return null;
    }

    @Override
    public final int[] getBandSettings() {
       return null;
    }

    @Override
    public final String getEventName(int dacConfig) {
        return null;
    }

    @Override
    public final boolean isGainEnabled() {
        return false;
    }

    @Override
    public final String getStateLabelA(boolean enable) {
        return null;
    }

    @Override
    public final boolean isOffsetEnabled() {
        return false;
    }

    @Override
    public final String getStateLabelB(boolean enable) {
       return null;
    }

    @Override
    public final double getDacValueAt(int value) {
        return 0.0d;
    }

    @Override
    public final double getDacMinAt(int value) {
        return 0.0d;
    }

    @Override
    public final double getDacMaxAt(int value) {
       return 0.0d;
    }

    @Override
    public final double getDacStepAt(int value) {
       return 0.0d;
    }

    /**
     * Delegates to copy, so it never throws the exception it declares.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

}
