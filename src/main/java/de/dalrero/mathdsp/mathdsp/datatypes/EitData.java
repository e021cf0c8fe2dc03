/*
 * Holds one EIT frame: a grid of FrequencySpectrum objects indexed by injection row and 0-based
 * channel column, plus the acquisition parameters that describe it. The public constructors first
 * run setInjectionPattern, which fixes the row count and resets rowOrder. They then run
 * initialize, which allocates the grid and derives channelOrder and electrodePattern;
 * setParameters and setSpecs fill it afterwards. load and writeFile share a line-based text
 * format, while writeHeader and writeData stream frames through FrameIo as text or binary.
 * Measurement methods read one frequency index and combine channel phasors by skip, channel order
 * and row order, and static statistics merge equally shaped frames cell by cell.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.io.FrameIo;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.serialization.FrequencySerializer;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3.Boundary;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3.MeasureMode;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3.SwitchType;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

public final class EitData{

    /**
     * Returned by toString and written by writeFile on its own header line; it stays null in
     * frames built by the public constructors until setLabel runs, and the statistics methods
     * append a suffix to it.
     */
    private String label;
    private String comment = "";
    private long timeStamp;
    /**
     * Stored with three rows by setInjectionPattern; row 2 is all zeros when only two rows were
     * given, as for every frame load builds.
     */
    private int[][] injectionPattern; // 0: positive, 1: negative
    /**
     * Built by MeasurementSetup3.createPatternFromChannels from the pattern index and
     * channelOrder, both in initialize and in applyChannelGroup.
     */
    private int[][] electrodePattern = null;
    private double fMin;
    private double fMax;
    private double amplitude;
    private double frameRate;
    /**
     * -1 for gain and adcRange is what load keeps when a file header has 11 or fewer lines;
     * writeHeader and writeFile write whatever value is held.
     */
    private double gain = -1;
    private int adcRange = -1;
    /**
     * measureMode, boundary and switchType stay null until a setup or a file sets them;
     * writeHeader and writeFile call getSetValue on all three, so those methods need them set. In
     * the combination methods a null measureMode selects the neighbour-difference path.
     */
    private MeasureMode measureMode = null;
    private Boundary boundary = null;
    private SwitchType switchType = null;
    /**
     * Written to and read from the "MeasurementChannels:" header line as comma-separated integers;
     * the measurement methods do not read it.
     */
    private ArrayList<Integer> measurementChannels;
    /**
     * When non-null and non-empty, the combination methods keep only injection-plus channels
     * listed here, and they find a channel's spectrum column by its position in this list rather
     * than by channel number minus one.
     */
    private ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern = null;
    private int frequencyCount;
    /**
     * A value of 1 makes computeFreqBase use logarithmic spacing; any other value gives linear
     * spacing.
     */
    private int frequencyScale;
    private boolean guard;
    /**
     * specs[row][column]: rows follow the injection pattern and columns are 0-based channel
     * positions, so wherever channelOrder is applied, channel number c is read from column c-1.
     */
    private FrequencySpectrum[][] specs;
    /**
     * Excluded from JSON; initialize allocates one slot per injection row.
     */
    @JsonIgnore
    private FrequencySpectrum[] rowSpecs;
    private int electrodeCount;
    private boolean calibrated = false;
    /**
     * Ordered short, load1, load2, zLoad1, zLoad2, which are the indices calibrateImpedance reads.
     */
    private FrequencySpectrum[] calibrationSpecs = null;
    /**
     * Also serves as the skip (Nskip) for neighbour differences; the combination methods and
     * calibrate turn -1 into skip 0.
     */
    private int injectionPatternIndex;
    /**
     * Holds 1-based channel numbers; initialize fills 1..electrodeCount when none is given, so the
     * default for 16 electrodes is 1,2,...,16.
     */
    private int[] channelOrder;
    private int[] rowOrder; //contains the rows order for the measurements
    private double phaseCorrection = 0;
    /**
     * Written as the second header line; load takes it from that line, or uses 1 for a 9-line
     * header.
     */
    private int fileVersion = 2;

    /**
     * electrodeCount is set before setInjectionPattern and initialize because initialize sizes the
     * grid and the default channelOrder from it; channelOrder is still null here, so the default
     * order is used.
     */
    public EitData(int[][] injectPatern, int electrodeCount) {

        this.electrodeCount = electrodeCount;
        setInjectionPattern(injectPatern.clone());
        initialize();

    }

    /**
     * Builds a frame from a measurement setup and reads only the first entry of each per-sweep
     * array. channelOrder and injectionPatternIndex are assigned before initialize so that it
     * keeps them. setParameters runs after initialize because initialize resets the frequency
     * fields to NaN and 0.
     */
    public EitData(int electrodeCount, MeasurementSetup3 setup) {

        this.electrodeCount = electrodeCount;
        setInjectionPattern(setup.getCurrentExcitationSetting().clone());
        channelOrder = setup.getChannelOrder().clone();
        injectionPatternIndex = setup.getCurrentExcitationPattern();
        initialize();
        gain = setup.getGain();
        adcRange = setup.getAdcRange();
        measureMode = setup.getMeasureMode();
        boundary = setup.getBoundary();
        switchType = setup.getSwitchType();
        if(setup.getChannelNames() != null) {
            measurementChannels = (ArrayList<Integer>) setup.getChannelNames().clone();
        }
        if(setup.hasChannelInfo() != null) {
            measurementChannelsIndependentFromInjectionPattern = (ArrayList<Integer>) setup.hasChannelInfo().clone();
        }
        // The amplitude is scaled by 0.001, so a setup amplitude of 500 is stored as 0.5.
        double amp = setup.getAmplitudes()[0]*0.001;
        this.setParameters(setup.getStartFrequencies()[0], setup.getStopFrequencies()[0], setup.getStepCounts()[0], setup.getScaleTypes()[0], amp, setup.getPllFactorsRaw()[0], false);
    }

    /**
     * Used by copy and the statistics methods. clone on an int[][] copies only the outer array, so
     * the rows of injectionPattern and electrodePattern stay shared with the source. specs gets
     * one more level of copying, but the FrequencySpectrum objects in it are shared with the
     * source.
     */
    private EitData(EitData data) {

        this.label = data.label;
        this.comment = data.comment;
        this.timeStamp = data.timeStamp;
        if(data.injectionPattern != null) this.injectionPattern = data.injectionPattern.clone();
        if(data.electrodePattern != null) this.electrodePattern = data.electrodePattern.clone();
        this.fMin = data.fMin;
        this.fMax = data.fMax;
        this.amplitude = data.amplitude;
        this.frameRate = data.frameRate;
        this.gain = data.gain;
        this.adcRange = data.adcRange;
        this.measureMode = data.measureMode;
        this.boundary = data.boundary;
        this.switchType = data.switchType;
        if (data.measurementChannels != null) this.measurementChannels = (ArrayList<Integer>) data.measurementChannels.clone();
        if (data.measurementChannelsIndependentFromInjectionPattern != null) this.measurementChannelsIndependentFromInjectionPattern = (ArrayList<Integer>) data.measurementChannelsIndependentFromInjectionPattern.clone();
        this.frequencyCount = data.frequencyCount;
        this.frequencyScale = data.frequencyScale;
        this.guard = data.guard;
        if(data.specs != null) {
            this.specs = data.specs.clone();
            // copy the rows too, so setSpecs on the copy leaves the original untouched
            for (int i = 0; i < this.specs.length; i++) {
                if (this.specs[i] != null) this.specs[i] = this.specs[i].clone();
            }
        }
        // rowSpecs, calibrationSpecs, channelOrder and rowOrder get one-level array copies, and
        // the spectra inside them are shared.
        if(data.rowSpecs != null) this.rowSpecs = data.rowSpecs.clone();
        this.electrodeCount = data.electrodeCount;
        this.calibrated = data.calibrated;
        if(data.calibrationSpecs != null) this.calibrationSpecs = data.calibrationSpecs.clone();
        this.injectionPatternIndex = data.injectionPatternIndex;
        if(data.channelOrder != null) this.channelOrder = data.channelOrder.clone();
        if(data.rowOrder != null) this.rowOrder = data.rowOrder.clone();
        this.phaseCorrection = data.phaseCorrection;
        this.fileVersion = data.fileVersion;
    }

    /**
     * Called only by load. Chaining to the public constructor allocates an empty grid of pattern
     * rows by electrodeCount columns. The parsed values then overwrite what initialize reset, and
     * setSpecs copies the parsed spectra into the grid. Both channel lists are cloned
     * unconditionally; load always passes lists, which are empty when the file has none.
     */
    private EitData(int[][] injectPatern, int electrodeCount, String label, String TimeStamp, double fMin, double fMax,
                    int frequencyScale, int frequencyCount, double amplitude, double frameRate, int fileVersion,
                    double phaseCorrection, Vector<FrequencySpectrum[]> specsVector, double gain, int adcRange, MeasureMode measureMode,
                    Boundary boundary, SwitchType switchType, ArrayList<Integer> measurementChannels,
                    ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern) {

        this(injectPatern, electrodeCount);

        this.label = label;
        timeStamp = parseTimeStamp(TimeStamp);
        this.fMin = fMin;
        this.fMax = fMax;
        this.frequencyScale = frequencyScale;
        this.frequencyCount = frequencyCount;
        this.amplitude = amplitude;
        this.frameRate = frameRate;
        this.fileVersion = fileVersion;
        this.phaseCorrection = phaseCorrection;
        // Each Vector entry becomes one grid row; setSpecs rejects the result if the row count
        // differs from the injection pattern length or the first row's length differs from
        // electrodeCount.
        FrequencySpectrum[][] specs = new FrequencySpectrum[specsVector.size()][];
        for(int i = 0; i < specsVector.size(); i++) {
            specs[i] = specsVector.get(i);
        }
        this.setSpecs(specs);
        this.gain = gain;
        this.adcRange = adcRange;
        this.measureMode = measureMode;
        this.boundary = boundary;
        this.switchType = switchType;
        this.measurementChannels = (ArrayList<Integer>) measurementChannels.clone();
        this.measurementChannelsIndependentFromInjectionPattern = (ArrayList<Integer>) measurementChannelsIndependentFromInjectionPattern.clone();
    }


    /**
     * Allocates the grid and resets the per-frame parameters, so it must run after
     * setInjectionPattern and before any setter that fills frequencies or spectra.
     */
    private void initialize() {

        // A default is filled only when a constructor has not already set channelOrder; the
        // channel numbers start at 1.
        if(channelOrder == null){
            channelOrder = new int[electrodeCount];
            for(int i = 0; i < electrodeCount; i++){
                channelOrder[i] = i+1;
            }
        }
        // Grid cells start as null; hasDataHoldup, markDataHoldup and the measurement methods
        // dereference every cell they touch, so the grid must be filled before they run.
        specs = new FrequencySpectrum[injectionPattern[0].length][electrodeCount];
        rowSpecs = new FrequencySpectrum[injectionPattern[0].length];
        fMin = Double.NaN;
        fMax = Double.NaN;
        frameRate = Double.NaN;
        frequencyCount = 0;
        frequencyScale = 0;
        guard = false;

        // Tries pattern indices 0 to 3 against rows 0 and 1 of the injection pattern. The loop has
        // no break, so when several indices match, the highest one wins. Indices for which the
        // pattern builder returns null are skipped, and with no match the index stays -1.
        if(injectionPatternIndex == -1){
            //find the pattern index whose pattern matches the injection pattern
            for(int i = 0; i < 4; i++){
                int[][] injectPatternCheck = MeasurementSetup3.createPatternFromChannels(i, channelOrder);
                if(injectPatternCheck == null) continue;
                if(MathUtil.arraysEqual(injectPatternCheck[0], injectionPattern[0]) && MathUtil.arraysEqual(injectPatternCheck[1], injectionPattern[1])) {
                    injectionPatternIndex = i;
                }
            }
        }


        injectionPatternIndex = injectionPatternIndex;

        // When no index matched, pattern 0 is used for electrodePattern while
        // injectionPatternIndex keeps the value -1.
        if(injectionPatternIndex == -1){
            electrodePattern = MeasurementSetup3.createPatternFromChannels(0, channelOrder);
        }else{
            electrodePattern = MeasurementSetup3.createPatternFromChannels(injectionPatternIndex, channelOrder);
        }
    }

    /**
     * Tries the format with milliseconds first and then the one without; a string that fits
     * neither yields 0 after a message on standard error. SimpleDateFormat parses in the default
     * time zone.
     */
    public static long parseTimeStamp(String timeStamp){
        long timeStampinMS = 0;
        try {
            timeStampinMS = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss.SSS").parse(timeStamp).getTime();
        } catch (ParseException ex) {
            try {
                timeStampinMS = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss").parse(timeStamp).getTime();
            } catch (ParseException ex1) {
                System.err.println("Could not parse timeStamp");
            }
        }
        return timeStampinMS;
    }

    /**
     * Plain assignment with no checks; the amplitude set here is the value that
     * getContactImpedances, calibrate and getCalibratedMeasurement divide by.
     */
    public final void setParameters(double fMin, double fMax, int frequencyCount, int frequencyScale, double amplitude, double frameRate, boolean guard) {

        this.fMin = fMin;
        this.fMax = fMax;
        this.amplitude = amplitude;
        this.frameRate = frameRate;
        this.frequencyCount = frequencyCount;
        this.frequencyScale = frequencyScale;
        this.guard = guard;
    }

    public final double getFMin() {
        return fMin;
    }

    public final double getFMax() {
        return fMax;
    }

    public final double getAmplitude() {
        return amplitude;
    }

    public final double getFrameRate() {
        return frameRate;
    }

    public final int getFrequencyCount() {
        return frequencyCount;
    }

    public final int getFrequencyScale() {
        return frequencyScale;
    }

    public final int getElectrodeCount() {
        return electrodeCount;
    }


    /**
     * Epoch milliseconds; writeData writes this relative to its starttime argument in binary mode.
     */
    public final void setTimeStamp(long newTime) {

        timeStamp = newTime;
    }

    public final long getTimeStamp() {

        return timeStamp;
    }

    public final void setLabel(String newName) {
        this.label = newName;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns the label, which is null until setLabel runs in frames built by the public
     * constructors.
     */
    @Override
    public final String toString() {
        return label;
    }


    /**
     * Accepts two or three rows of equal length; anything else throws IllegalArgumentException.
     * The stored pattern always has three rows, and a third row that was not supplied stays all
     * zeros. rowOrder is reset to 0..length-1, so any order set by applyChannelGroup is replaced.
     */
    private void setInjectionPattern(int[][] newInjectPattern) {

        if ((newInjectPattern.length != 2) && (newInjectPattern.length != 3)) {
            throw new IllegalArgumentException("new InjectPattern has wrong length");
        }
        if (newInjectPattern[0].length != newInjectPattern[1].length) {
            throw new IllegalArgumentException("Inject+ and Inject- must have the same length");
        }
        int length = newInjectPattern[0].length;
        injectionPattern = new int[3][length];
        injectionPattern[0] = newInjectPattern[0].clone();
        injectionPattern[1] = newInjectPattern[1].clone();
        if (newInjectPattern.length == 3) {
            injectionPattern[2] = newInjectPattern[2].clone();
        }
        // Example: a 16-row pattern gives rowOrder 0,1,...,15.
        rowOrder = new int[length];
        for(int i = 0; i < rowOrder.length; i++){
            rowOrder[i] = i;
        }
    }

    /**
     * Returns a fresh three-row copy, so callers cannot change the stored pattern through it.
     */
    public final int[][] getInjectionPattern() {
        int[][] ret = new int[3][injectionPattern[0].length];
        ret[0] = injectionPattern[0].clone();
        ret[1] = injectionPattern[1].clone();
        ret[2] = injectionPattern[2].clone();
        return ret;
    }

    /**
     * Jackson uses this setter for the "specs" property. It compares the row count and the first
     * row's length with the grid already allocated, then stores copy() of each spectrum, so the
     * caller's spectra are not aliased. A null cell throws NullPointerException.
     */
    @JsonProperty("specs")
    public final void setSpecs(FrequencySpectrum[][] specs) {

        if (specs.length != this.specs.length) {
            throw new IllegalArgumentException("Spec-Array does not have the rigth size - InjectionPatternLength does not match");
        }
        if (specs[0].length != this.specs[0].length) {
            throw new IllegalArgumentException("Spec-Array does not have the rigth size - ElectrodeCountLength does not match");
        }

        for (int injectionSetting = 0; injectionSetting < specs.length; injectionSetting++) {
            for (int electrode = 0; electrode < specs[injectionSetting].length; electrode++) {
                this.specs[injectionSetting][electrode] = specs[injectionSetting][electrode].copy();
            }
        }
    }

    /**
     * Scans every cell for the marker text that markDataHoldup appends; a single marked cell is
     * enough to return true.
     */
    public final boolean hasDataHoldup() {
        for (int i = 0; i < specs.length; i++) {
            for (int j = 0; j < specs[i].length; j++) {
                if (specs[i][j].getCommentary().contains("Data holdup detected")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends a newline and the marker to every cell's commentary; each call appends again, so
     * repeated calls repeat the text.
     */
    public final void markDataHoldup() {
        for (int i = 0; i < specs.length; i++) {
            for (int j = 0; j < specs[i].length; j++) {
                specs[i][j].setCommentary(specs[i][j].getCommentary() + "\n" + "Data holdup detected");
            }
        }
    }


    /**
     * Returns the stored spectrum, not a copy; the first argument is a row index and is unrelated
     * to the skip field of the same name.
     */
    public final FrequencySpectrum getSpec(int injectionPatternIndex, int electrodeIndex){
        return specs[injectionPatternIndex][electrodeIndex];
    }


    public final FrequencySpectrum getRowSpec(int injectionPatternIndex){
        return rowSpecs[injectionPatternIndex];
    }

    /**
     * Returns the live grid; FrequencySerializer decides its JSON form.
     */
    @JsonSerialize(using = FrequencySerializer.class)
    @JsonProperty("specs")
    public final FrequencySpectrum[][] getSpecs() {
        return specs;
    }


    /**
     * Load EIT-Measurement from text-file
     *
     * @param fileName full filepath of the text-file
     */
    public static EitData load(String fileName, boolean isPhaseCorrection, BufferedReader br) {

        // Reads the header line count first. A count of 9 means version 1, with no version,
        // phase-correction or setup lines. Counts above 11 add gain, adcRange and three enum set
        // values. Counts above 16 add the channel-list lines and a Comment block whose remaining
        // lines fill the count. The count includes its own line, so a file with both channel lists
        // and a two-line comment declares 16 + 2 + 2 = 20. An IOException is printed and null is
        // returned.
        EitData data = null;

        try {

            BufferedReader reader;
            // A reader supplied by the caller is used as is and left open, so several frames can
            // be read one after another from one stream; only a reader opened here is closed.
            if (br == null) {
                File file = new File(fileName);
                reader = new BufferedReader(new FileReader(file));
            } else {
                reader = br;
            }
            String line;
            int headerLines = Integer.parseInt(line = reader.readLine());
            // Counts the lines read after the count line; the comment loop reads until this
            // reaches headerLines - 1, which leaves the next read on the first data line.
            int readedLines = 0;
            int version = 1;
            if(headerLines != 9){
                version = Integer.parseInt(reader.readLine());
                readedLines++;
            }
            String name = reader.readLine();
            readedLines++;
            String timeStamp = reader.readLine();
            readedLines++;
            double fMin = Double.parseDouble(reader.readLine());
            readedLines++;
            double fMax = Double.parseDouble(reader.readLine());
            readedLines++;
            int freqscale = Integer.parseInt(reader.readLine());
            readedLines++;
            int freqCount = Integer.parseInt(reader.readLine());
            readedLines++;
            double amplitude = Double.parseDouble(reader.readLine());
            readedLines++;
            double frameRate = Double.parseDouble(reader.readLine());
            readedLines++;
            double phaseCorrection = 0;
            if(headerLines != 9) {
                phaseCorrection = Double.parseDouble(reader.readLine());
                readedLines++;
            }

            double gain = -1;
            int adcRange = -1;
            MeasureMode measureMode = null;
            Boundary boundary = null;
            SwitchType switchType = null;
            ArrayList<Integer> measurementChannels = new ArrayList<>();
            ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern = new ArrayList<>();
            String tmpComment = "";
            if(headerLines > 11){
                gain = Double.parseDouble(reader.readLine());
                readedLines++;
                adcRange = Integer.parseInt(reader.readLine());
                readedLines++;
                measureMode = MeasureMode.fromSetValue(Integer.parseInt(reader.readLine()));
                readedLines++;
                boundary = Boundary.fromSetValue(Integer.parseInt(reader.readLine()));
                readedLines++;
                switchType = SwitchType.fromSetValue(Integer.parseInt(reader.readLine()));
                readedLines++;
                // After the setup values this read gives either the first channel-list line or,
                // for a 16-line header, the first data-block line, which the data loop then
                // parses.
                line = reader.readLine();
                readedLines++;
                if(headerLines > 16) {
                    if (line.startsWith("MeasurementChannels:")) {
                        line = line.replace("MeasurementChannels: ", "");
                        String[] tmp = line.split(",");
                        for (int i = 0; i < tmp.length; i++) {
                            measurementChannels.add(Integer.parseInt(tmp[i]));
                        }
                    }
                    if (headerLines > 17) {
                        line = reader.readLine();
                        readedLines++;
                    }
                    if (line.startsWith("MeasurementChannelsIndependentFromInjectionPattern:")) {
                        line = line.replace("MeasurementChannelsIndependentFromInjectionPattern: ", "");
                        String[] tmp = line.split(",");
                        for (int i = 0; i < tmp.length; i++) {
                            measurementChannelsIndependentFromInjectionPattern.add(Integer.parseInt(tmp[i]));
                        }

                        // Moves to the next line only while header lines remain; otherwise line
                        // already holds the first data line.
                        if (headerLines > readedLines) {
                            line = reader.readLine();
                            readedLines++;
                        }
                    }
                    if (line.startsWith("Comment:")) {
                        line = line.replace("Comment: ", "");
                        tmpComment = line;
                        // The first comment line shares its line with the "Comment: " prefix, and
                        // this loop adds the rest, joined with newlines. Example: with headerLines
                        // 20 and readedLines 18 it reads one more line and stops at 19.
                        while (headerLines - 1 > readedLines){
                            tmpComment += "\n"+reader.readLine();
                            readedLines++;
                        }
                        line = reader.readLine();
                        readedLines++;
                    }
                }
            }

            // The frequencies are rebuilt from fMin, fMax, count and scale rather than read from
            // the file, so every parsed spectrum gets this base.
            double[] frequencyBase = computeFreqBase(fMin, fMax, freqCount, freqscale);
            Complex[] phCorr = computePhaseCorrector(frequencyBase, false);


            Vector injVec = new Vector();
            Vector specVec = new Vector();
            // Each block is a "plus minus" line followed by freqCount lines of tab-separated
            // values. An empty line or the end of the stream ends the data, and that empty line is
            // how writeFile marks the end of a frame written to a shared writer.
            while (line != null) {
                if (line.isEmpty()) {
                    break;
                }
                String[] tmpArr = line.split(" ");
                injVec.addElement(new int[]{Integer.parseInt(tmpArr[0]), Integer.parseInt(tmpArr[1])});
                FrequencySpectrum[] spec = null;
                for(int i = 0; i < freqCount; i++) {
                    line = reader.readLine();
                    spec = parseSpecLine(line, spec, i, freqCount, frequencyBase, false, phCorr);
                }
                specVec.addElement(spec);
                line = reader.readLine();
            }

            // Only the plus and minus rows are collected, so row 2 of the resulting pattern is
            // zero.
            int[][] injPattern = new int[2][injVec.size()];
            for (int i = 0; i < injPattern[0].length; i++) {
                injPattern[0][i] = ((int[]) injVec.get(i))[0];
                injPattern[1][i] = ((int[]) injVec.get(i))[1];
            }
            // electrodeCount comes from the first block's spectrum count, which is half the number
            // of values on its first frequency line.
            EitData result = new EitData(injPattern, ((FrequencySpectrum[]) specVec.firstElement()).length, name, timeStamp, fMin, fMax, freqscale, freqCount, amplitude, frameRate, version, phaseCorrection, specVec, gain, adcRange, measureMode, boundary, switchType, measurementChannels, measurementChannelsIndependentFromInjectionPattern);
            data = result;
            result.comment = tmpComment;
            if(br == null) reader.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A scale of 1 selects MathUtil.logspace and every other value selects linspace.
     */
    public static double[] computeFreqBase(double fMin, double fMax, int frequencyCount, int frequencyScale){
        double[] frequencyBase;
        if (frequencyScale == 1) {
            frequencyBase = MathUtil.logspace(fMin, fMax, frequencyCount);
        } else {
            frequencyBase = MathUtil.linspace(fMin, fMax, frequencyCount);
        }
        return frequencyBase;
    }

    /**
     * Returns null unless correction is requested; parseSpecLine reads the array only when its own
     * correction flag is set.
     */
    public static Complex[] computePhaseCorrector(double[] frequencyBase, boolean isPhaseCorrection){
        Complex[] phaseCorrector = null;
        if (isPhaseCorrection) {
            phaseCorrector = EitDevice.createCorrectors(frequencyBase);
        }
        return phaseCorrector;
    }

    /**
     * Called once per frequency line, with i as the frequency index. On the first call spec is
     * null, so one spectrum per value pair is allocated, each sized freqCount and given
     * frequencyBase. Later calls fill phasor i of the same spectra. The value count must be even
     * and no larger than on the first line.
     */
    public static FrequencySpectrum[] parseSpecLine(String line, FrequencySpectrum[] spec, int i, int freqCount, double[] frequencyBase, boolean isPhaseCorrection, Complex[] phaseCorrector){
        String[] tmpArr = line.split("\t");
        if(spec == null) {
            spec = new FrequencySpectrum[tmpArr.length / 2];
            for (int j = 0; j < spec.length; j++) {
                spec[j] = new FrequencySpectrum(freqCount);
                spec[j].setFrequencies(frequencyBase);
            }
        }

        if (isPhaseCorrection) {
            for (int j = 0; j < tmpArr.length;) {
                // The target spec[j / 2] is evaluated before the two j++ in the arguments, so j=0
                // fills electrode 0 from columns 0 and 1, and j=2 fills electrode 1 from columns 2
                // and 3.
                spec[j / 2].phasors[i] = new Complex(Double.parseDouble(tmpArr[j++]), Double.parseDouble(tmpArr[j++])).multiply(phaseCorrector[i]);
            }
        }else{
            for (int j = 0; j < tmpArr.length;) {
                spec[j / 2].phasors[i] = new Complex(Double.parseDouble(tmpArr[j++]), Double.parseDouble(tmpArr[j++]));
            }
        }

        return spec;
    }

    /**
     * Text mode is chosen whenever bw is non-null and writes one "EitHeader: " line of
     * comma-separated values ending with the first injection pair. Otherwise a binary record goes
     * to ds: two marker bytes, fourteen floats in the same order as the text fields, then a
     * closing marker byte. Values are narrowed to float, so doubles lose precision. measureMode,
     * boundary and switchType must be set.
     */
    public final void writeHeader(BufferedWriter bw, DataOutputStream ds) {
        if(bw != null) {
            FrameIo.writeString("EitHeader: ", bw, ds);
            FrameIo.writeString(fMin + ",", bw, ds);
            FrameIo.writeString(fMax + ",", bw, ds);
            FrameIo.writeString(frequencyScale + ",", bw, ds);
            FrameIo.writeString(frequencyCount + ",", bw, ds);
            FrameIo.writeString(amplitude + ",", bw, ds);
            FrameIo.writeString(frameRate + ",", bw, ds);
            FrameIo.writeString(phaseCorrection + ",", bw, ds);
            FrameIo.writeString(gain + ",", bw, ds);
            FrameIo.writeString(adcRange + ",", bw, ds);
            FrameIo.writeString(measureMode.getSetValue() + ",", bw, ds);
            FrameIo.writeString(boundary.getSetValue() + ",", bw, ds);
            FrameIo.writeString(switchType.getSetValue() + ",", bw, ds);
            FrameIo.writeString(injectionPattern[0][0] + ",", bw, ds);
            FrameIo.writeString("" + injectionPattern[1][0], bw, ds);
            FrameIo.writeNewLine(bw, ds);
        }else{
            FrameIo.writeByte((byte) 0x05,bw,ds);
            FrameIo.writeByte((byte) 0x38,bw,ds);
            FrameIo.writeFloat((float) fMin, bw, ds);
            FrameIo.writeFloat((float) fMax, bw, ds);
            FrameIo.writeFloat((float) frequencyScale, bw, ds);
            FrameIo.writeFloat((float) frequencyCount, bw, ds);
            FrameIo.writeFloat((float) amplitude, bw, ds);
            FrameIo.writeFloat((float) frameRate, bw, ds);
            FrameIo.writeFloat((float) phaseCorrection, bw, ds);
            FrameIo.writeFloat((float) gain, bw, ds);
            FrameIo.writeFloat((float) adcRange, bw, ds);
            FrameIo.writeFloat((float) measureMode.getSetValue(), bw, ds);
            FrameIo.writeFloat((float) boundary.getSetValue(), bw, ds);
            FrameIo.writeFloat((float) switchType.getSetValue(), bw, ds);
            FrameIo.writeFloat((float) injectionPattern[0][0], bw, ds);
            FrameIo.writeFloat((float) injectionPattern[1][0], bw, ds);
            FrameIo.writeByte((byte) 0x05,bw,ds);
        }
    }


    /**
     * In text mode the output starts with "EitData: " and the formatted timestamp, followed by the
     * channel lines, and the loop stops after one pass when ds is null. In binary mode each pass
     * writes a group record: marker bytes, the 1-based group number and the millisecond offset
     * from starttime, which is clamped to 0 when the frame is older. The channels of that group
     * follow. The offset is cast to int, so it holds up to 2147483647 ms.
     */
    public final void writeData(long starttime, BufferedWriter bw, DataOutputStream ds) {
        for(int i = 0; i < ((ds == null)?2:2); i++) {
            if(bw != null) {
                FrameIo.writeString("EitData: " + MathDspUtils.formatDateTimeMillis(timeStamp) + " ", bw, ds);
            }else{
                FrameIo.writeByte((byte) 0x06,bw,ds);
                FrameIo.writeByte((byte) 0x85,bw,ds);
                FrameIo.writeByte((byte) (i+1), bw, ds);
                if(starttime > timeStamp) {
                    FrameIo.writeInt(0, bw, ds);
                }else {
                    FrameIo.writeInt((int) (timeStamp - starttime), bw, ds);
                }
            }
            writeDataChannels(bw, ds, false, i == 0);
            if(ds == null) break;
            else FrameIo.writeByte((byte) 0x06,bw,ds);
        }
    }

    /**
     * writeFile calls this with ds null, so every column is written and each row is preceded by
     * its injection pair, which is the layout load reads.
     */
    private void writeDataBlock(BufferedWriter bw, DataOutputStream ds, boolean withInjectionpattern) {
        writeDataChannels(bw, ds, true, true);
    }

    /**
     * For each injection row it writes an optional "plus minus" line, then one unit per frequency
     * holding the real and imaginary parts of each column in order. With ds set, the first group
     * covers columns 0 to 15 and the second starts at column 16, so binary output needs at least
     * 16 columns per row. Without ds the whole row is written in one pass. Text values are
     * tab-separated with a newline per frequency, while binary values are bare floats.
     */
    private void writeDataChannels(BufferedWriter bw, DataOutputStream ds, boolean withInjectionpattern, boolean firstChannelGroup) {
        int start = 0;
        if(ds != null && !firstChannelGroup){
            start = 16;
        }

        for(int inj = 0; inj < injectionPattern[0].length; inj++) {
            if(withInjectionpattern) {
                FrameIo.writeInt(injectionPattern[0][inj], bw, ds);
                FrameIo.writeString(" ", bw, ds);
                FrameIo.writeInt(injectionPattern[1][inj], bw, ds);
                FrameIo.writeNewLine(bw, ds);
            }

            for (int freq = 0; freq < frequencyCount; freq++) {
                int end = specs[inj].length;
                if (ds != null && firstChannelGroup) {
                    end = 16;
                }
                for (int elec = start; elec < end; elec++) {
                    if ((elec > start) && bw != null)
                        FrameIo.writeString("\t", bw, ds);
                    if (bw != null) {
                        FrameIo.writeDouble(specs[inj][elec].getReal()[freq], bw, ds);
                        FrameIo.writeString("\t", bw, ds);
                        FrameIo.writeDouble(specs[inj][elec].getImag()[freq], bw, ds);
                    } else {
                        FrameIo.writeFloat((float) specs[inj][elec].getReal()[freq], bw, ds);
                        FrameIo.writeFloat((float) specs[inj][elec].getImag()[freq], bw, ds);
                    }
                }
                if (bw != null) FrameIo.writeNewLine(bw, ds);
            }
        }
    }

    /**
     * Writes the text format that load reads, creating the file or truncating an existing one.
     */
    public final void save(String fileName) {
        writeFile(fileName, null);
    }

    /**
     * The header count is 16 fixed lines, including the count line itself, plus one per non-null
     * channel list and one per comment line, which is the count load uses to find the data. A
     * writer passed in is left open and gets a trailing empty line, which load treats as the end
     * of the frame.
     */
    private void writeFile (String fileName, BufferedWriter bW){
        BufferedWriter bw;
        try
        {
            if(bW == null) {
                File file;
                (file = new File(fileName)).createNewFile();
                bw = new BufferedWriter(new FileWriter(file));
            }else{
                bw = bW;
            }

            int headerLines = 16;
            if(measurementChannels != null) headerLines++;
            if(measurementChannelsIndependentFromInjectionPattern != null) headerLines++;
            // Example: a comment "a\nb" adds 2 lines, giving 18 when neither channel list is set.
            if(comment != null && !comment.isBlank()) headerLines += getComment().split("\n").length;
            bw.write(headerLines + "");
            bw.newLine();
            bw.write(fileVersion + "");
            bw.newLine();
            bw.write(label);
            bw.newLine();
            bw.write(MathDspUtils.formatDateTimeMillis(getTimeStamp()) );
            bw.newLine();
            bw.write(fMin +"");
            bw.newLine();
            bw.write(fMax +"");
            bw.newLine();
            bw.write(frequencyScale+"");
            bw.newLine();
            bw.write(frequencyCount+"");
            bw.newLine();
            bw.write(amplitude+"");
            bw.newLine();
            bw.write(frameRate+"");
            bw.newLine();
            bw.write(phaseCorrection +"");
            bw.newLine();
            bw.write(gain +"");
            bw.newLine();
            bw.write(adcRange +"");
            bw.newLine();
            bw.write(measureMode.getSetValue() +"");
            bw.newLine();
            bw.write(boundary.getSetValue() +"");
            bw.newLine();
            bw.write(switchType.getSetValue() +"");
            bw.newLine();

            // The values are joined with commas and no spaces after the label, so [1,2,3] gives
            // "MeasurementChannels: 1,2,3".
            if(measurementChannels != null) {
                String tmp = "MeasurementChannels: ";
                for (int i = 0; i < measurementChannels.size(); i++) {
                    tmp += measurementChannels.get(i);
                    if(i < measurementChannels.size()-1) tmp += ",";
                }
                bw.write(tmp +"");
                bw.newLine();
            }

            if(measurementChannelsIndependentFromInjectionPattern != null) {
                String tmp = "MeasurementChannelsIndependentFromInjectionPattern: ";
                for (int i = 0; i < measurementChannelsIndependentFromInjectionPattern.size(); i++) {
                    tmp += measurementChannelsIndependentFromInjectionPattern.get(i);
                    if(i < measurementChannelsIndependentFromInjectionPattern.size()-1) tmp += ",";
                }
                bw.write(tmp +"");
                bw.newLine();
            }

            // The prefix and the first comment line share one line and each further line gets its
            // own, which is how load puts the text back together.
            if(comment != null && !comment.isBlank()) {
                String comment = getComment();
                String[] commentLines = comment.split("\n");
                bw.write("Comment: ");
                for (int i = 0; i < commentLines.length; i++) {
                    bw.write(commentLines[i]);
                    bw.newLine();
                }
            }

            writeDataBlock(bw, null, true);

            if(bW == null) bw.close();
            else bw.newLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new frame built by the copy constructor; its spectrum objects stay shared with
     * this frame until setSpecs on the copy replaces them with fresh copies.
     */
    public final EitData copy(){
        return new EitData(this);
    }

    /**
     * Uses the stored skip, channel order, row order, pattern, channel list and mode with the
     * given frequency index; measureFromValues decides which entries are produced.
     */
    public final Complex[] getMeasurements(int indxFreq, boolean isFullData) {
        return measureAtFrequency(injectionPatternIndex, indxFreq, isFullData, channelOrder, rowOrder, specs, false, injectionPattern, measurementChannelsIndependentFromInjectionPattern, measureMode);
    }

    /**
     * Passes no injection pattern, channel list or mode, so measureFromValues always takes the
     * neighbour-difference path.
     */
    private static Complex[] measureFromSpecs(int Nskip, int indxFreq, boolean isFullData, int[] subChannels, int[] injectionTableRowIndex, FrequencySpectrum[][] specs, boolean reciprocal) {
        return measureAtFrequency(Nskip, indxFreq, isFullData, subChannels, injectionTableRowIndex, specs, reciprocal, null, null, null);
    }

    /**
     * Row i is read from injectionTableRowIndex[i]. For each channel position j the entry is
     * either the channel's own value or its difference with the channel Nskip+1 positions further
     * round the ring. The own value is used when measureMode is set and not SINGLE_ENDED, or when
     * exactly one injection-plus channel is in the independent list; a null mode gives
     * differences. With reciprocal set, rows and channels swap roles: the row comes from j and the
     * channel from i.
     */
    private static Complex[] measureFromValues(int Nskip, boolean isFullData, int[] subChannels, int[] injectionTableRowIndex, Complex[][] specs, boolean reciprocal, int[][] injectPattern, ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern, MeasureMode measureMode) {

        if (Nskip == -1) Nskip = 0;
        int channelCount = subChannels.length;
        ArrayList<Integer> measuredInjectChannels = new ArrayList<>();
        if (injectPattern != null && injectPattern.length != 0 && !(measurementChannelsIndependentFromInjectionPattern == null || measurementChannelsIndependentFromInjectionPattern.isEmpty())) {
            for(int i = 0; i < injectPattern[0].length; i++){
                if(measurementChannelsIndependentFromInjectionPattern.contains(injectPattern[0][i])){
                    measuredInjectChannels.add(injectPattern[0][i]);
                }
            }
        }

        // Full data has one entry per row and channel position, stored row by row.
        if (isFullData) {
            Complex[] v = new Complex[injectionTableRowIndex.length * channelCount];
            int count = 0;
            for (int i = 0; i < injectionTableRowIndex.length; i++) {
                for (int j = 0; j < channelCount; j++) {
                    int jNext = (j + 1 + Nskip) % channelCount;
                    int iNext = (i + 1 + Nskip) % channelCount;
                    int secondIndex_j = (subChannels[j]) - 1;
                    int secondIndex_i = (subChannels[i]) - 1;
                    int secondIndex_jNext = (subChannels[jNext]) - 1;
                    int secondIndex_iNext = (subChannels[iNext]) - 1;

                    if (!reciprocal) {
                        if((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1 ) {
                            v[count] = specs[injectionTableRowIndex[i]][secondIndex_j];
                        }else{
                            v[count] = specs[injectionTableRowIndex[i]][secondIndex_j].subtract(specs[injectionTableRowIndex[i]][secondIndex_jNext]);
                        }
                    } else {
                        if((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1) {
                            v[count] = specs[injectionTableRowIndex[j]][secondIndex_i];
                        }else{
                            v[count] = specs[injectionTableRowIndex[j]][secondIndex_i].subtract(specs[injectionTableRowIndex[j]][secondIndex_iNext]);
                        }
                    }
                    count++;
                }
            }
            return v;
        } else {
            Complex[] v = new Complex[channelCount * (channelCount - 3)];
            int count = 0;
            for (int i = 0; i < channelCount; i++) {
                int injPlus = i;
                int injMinus = (i + 1 + Nskip) % channelCount;
                for (int j = 0; j < channelCount; j++) {
                    int jNext = (j + 1 + Nskip) % channelCount;
                    if (j != injPlus && j != injMinus && jNext != injPlus && jNext != injMinus) {
                        int iNext = (i + 1 + Nskip) % channelCount;
                        int secondIndex_j = (subChannels[j]) - 1;
                        int secondIndex_i = (subChannels[i]) - 1;
                        int secondIndex_jNext = (subChannels[jNext]) - 1;
                        int secondIndex_iNext = (subChannels[iNext]) - 1;
                        if (!reciprocal) {
                            if ((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1) {
                                v[count] = specs[injectionTableRowIndex[i]][secondIndex_j];
                            } else {
                                v[count] = specs[injectionTableRowIndex[i]][secondIndex_j].subtract(specs[injectionTableRowIndex[i]][secondIndex_jNext]);
                            }
                        } else {
                            if ((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1) {
                                v[count] = specs[injectionTableRowIndex[j]][secondIndex_i];
                            } else {
                                v[count] = specs[injectionTableRowIndex[j]][secondIndex_i].subtract(specs[injectionTableRowIndex[j]][secondIndex_iNext]);
                            }
                        }
                        count++;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Copies phasor indxFreq of every cell into a Complex grid and passes it to measureFromValues.
     */
    private static Complex[] measureAtFrequency(int Nskip, int indxFreq, boolean isFullData, int[] subChannels, int[] injectionTableRowIndex, FrequencySpectrum[][] specs, boolean reciprocal, int[][] injectPattern, ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern, MeasureMode measureMode) {

        Complex[][] values = new Complex[specs.length][specs[0].length];
        for(int i = 0; i < specs.length; i++){
            for(int j = 0; j < specs[i].length; j++){
                values[i][j] = specs[i][j].phasors[indxFreq];
            }
        }
        return measureFromValues(Nskip, isFullData, subChannels, injectionTableRowIndex, values, reciprocal, injectPattern, measurementChannelsIndependentFromInjectionPattern, measureMode);
    }

    /**
     * Same as getMeasurementsSkip with the stored skip and channel order.
     */
    public final Complex[] getCombinations(int indxFreq, boolean isFullData) {
        return getMeasurementsSkip(injectionPatternIndex, indxFreq, isFullData, channelOrder);
    }

    /**
     * Combines the caller's skip and channel set with the stored row order, injection pattern,
     * channel list and mode.
     */
    public final Complex[] getMeasurementsSkip(int Nskip, int indxFreq, boolean isFullData, int[] subChannels) {

        return computeCombinations(Nskip, indxFreq, isFullData, subChannels, rowOrder, specs, false, injectionPattern, measurementChannelsIndependentFromInjectionPattern, measureMode);
    }

    /**
     * Static entry for a bare spectrum grid; with no pattern or mode given, every entry is a
     * neighbour difference.
     */
    public static Complex[] computeMeasurements(int Nskip, int indxFreq, boolean isFullData, int[] subChannels, FrequencySpectrum[][] specs){
        int[] rows = new int[subChannels.length];
        for(int i = 0; i < subChannels.length; i++){
            rows[i] = i;
        }
        // Rows default to the identity 0..n-1.
        return computeCombinations(Nskip, indxFreq, isFullData, subChannels, rows, specs, false, null, null, null);
    }

    /**
     * Output index i is the channel offset from row j, with k = (i + j) mod n, so for n = 4, i = 1
     * and j = 3 give channel position 0. n is the number of injection-plus channels found in the
     * independent list when that list is non-empty, otherwise the length of subChannels. Columns
     * are then found by list position or as channel number minus one. The choice between direct
     * values and differences follows measureFromValues, and the reciprocal branch always takes
     * differences.
     */
    private static Complex[] computeCombinations(int Nskip, int indxFreq, boolean isFullData, int[] subChannels, int[] injectionTableRowIndex, FrequencySpectrum[][] specs, boolean reciprocal, int[][] injectPattern, ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern, MeasureMode measureMode) {

        if(Nskip == -1) Nskip = 0;
        int channelCount;
        ArrayList<Integer> measuredInjectChannels = new ArrayList<>();
        // Each injection-plus channel, in row order, is kept if the independent list contains it;
        // channels missing from the list are skipped, and a channel that repeats in the pattern is
        // added each time.
        if(injectPattern != null && injectPattern.length != 0 && !(measurementChannelsIndependentFromInjectionPattern == null || measurementChannelsIndependentFromInjectionPattern.isEmpty())) {
            for(int i = 0; i < injectPattern[0].length; i++){
                if(measurementChannelsIndependentFromInjectionPattern == null || measurementChannelsIndependentFromInjectionPattern.isEmpty() || !measurementChannelsIndependentFromInjectionPattern.contains(injectPattern[0][i])){
                    continue;
                }else{
                    measuredInjectChannels.add(injectPattern[0][i]);
                }
            }
            channelCount = measuredInjectChannels.size();
        }else{
            channelCount = subChannels.length;
        }

        if (isFullData) {
            Complex[] v = new Complex[channelCount * channelCount];
            int count = 0;
            for (int i = 0; i < channelCount; i++) {
                for (int j = 0; j < channelCount; j++) {
                    int k = (i + j) % channelCount;
                    int kNext = (k + 1 + Nskip) % channelCount;
                    int secondIndex_k, secondIndex_kNext;
                    if (!reciprocal) {
                        if(!measuredInjectChannels.isEmpty()){
                            secondIndex_k = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(k));
                            secondIndex_kNext = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(kNext));
                        }else{
                            secondIndex_k = (subChannels[k]) - 1;
                            secondIndex_kNext = (subChannels[kNext]) - 1;
                        }
                        if((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1 ) {
                            v[count] = specs[injectionTableRowIndex[j]][secondIndex_k].phasors[indxFreq];
                        }else{
                            v[count] = specs[injectionTableRowIndex[j]][secondIndex_k].phasors[indxFreq].subtract(specs[injectionTableRowIndex[j]][secondIndex_kNext].phasors[indxFreq]);
                        }
                    } else {
                        int jNext = (j + 1 + Nskip) % channelCount;
                        v[count] = specs[injectionTableRowIndex[k]][(subChannels[j]) - 1].phasors[indxFreq].subtract(specs[injectionTableRowIndex[k]][(subChannels[jNext]) - 1].phasors[indxFreq]);
                    }
                    count++;
                }
            }
            return v;
        } else {
            // Reduced data drops k when k or kNext coincides with the injection pair (j,
            // j+1+Nskip); with Nskip 0 and 16 channels, 208 entries remain.
            Complex[] v = new Complex[channelCount * (channelCount - 3)];
            int count = 0;
            for (int i = 0; i < channelCount; i++) {
                for (int j = 0; j < channelCount; j++) {
                    int k = (i + j) % channelCount;
                    int kNext = (k + 1 + Nskip) % channelCount;
                    int injPlus = j;
                    int injMinus = (j + 1 + Nskip) % channelCount;
                    if (k != injPlus && k != injMinus && kNext != injPlus && kNext != injMinus) {
                        int secondIndex_k, secondIndex_kNext;
                        if (!reciprocal) {
                            if(!measuredInjectChannels.isEmpty()){
                                secondIndex_k = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(k));
                                secondIndex_kNext = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(kNext));
                            }else{
                                secondIndex_k = (subChannels[k]) - 1;
                                secondIndex_kNext = (subChannels[kNext]) - 1;
                            }
                            if((measureMode != null && measureMode != MeasureMode.SINGLE_ENDED) || measuredInjectChannels.size() == 1 ) {
                                v[count] = specs[injectionTableRowIndex[j]][secondIndex_k].phasors[indxFreq];
                            }else{
                                v[count] = specs[injectionTableRowIndex[j]][secondIndex_k].phasors[indxFreq].subtract(specs[injectionTableRowIndex[j]][secondIndex_kNext].phasors[indxFreq]);
                            }
                        } else {
                            int jNext = (j + 1 + Nskip) % channelCount;
                            v[count] = specs[injectionTableRowIndex[k]][(subChannels[j]) - 1].phasors[indxFreq].subtract(specs[injectionTableRowIndex[k]][(subChannels[jNext]) - 1].phasors[indxFreq]);
                        }
                        count++;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Like getCombinations, but each entry is a single channel's value with no neighbour
     * subtracted.
     */
    public final Complex[] getMeasurementsIndependent(int indxFreq, boolean isFullData){
        return measureAtFrequencyIndependent(injectionPatternIndex, indxFreq, isFullData, channelOrder, rowOrder, specs, false, injectionPattern, measurementChannelsIndependentFromInjectionPattern);
    }

    /**
     * Follows computeCombinations index for index, with the same n, the same rotation k = (i + j)
     * mod n and the same column lookup, but always takes the single channel value. The reduced
     * branch still filters with kNext, so its entries line up with the reduced output of
     * computeCombinations.
     */
    private static Complex[] measureAtFrequencyIndependent(int Nskip, int indxFreq, boolean isFullData, int[] subChanels, int[] injRowIndex, FrequencySpectrum[][] specs, boolean rec, int[][] injectPattern, ArrayList<Integer> measurementChannelsIndependentFromInjectionPattern) {

        if (Nskip == -1) Nskip = 0;
        int channelCount;
        ArrayList<Integer> measuredInjectChannels = new ArrayList<>();
        if(injectPattern != null && injectPattern.length != 0 && !(measurementChannelsIndependentFromInjectionPattern == null || measurementChannelsIndependentFromInjectionPattern.isEmpty())) {
            for(int i = 0; i < injectPattern[0].length; i++){
                if(measurementChannelsIndependentFromInjectionPattern == null || measurementChannelsIndependentFromInjectionPattern.isEmpty() || !measurementChannelsIndependentFromInjectionPattern.contains(injectPattern[0][i])){
                    continue;
                }else{
                    measuredInjectChannels.add(injectPattern[0][i]);
                }
            }
            channelCount = measuredInjectChannels.size();
        }else{
            channelCount = subChanels.length;
        }

        if (isFullData) {
            Complex[] v = new Complex[channelCount * channelCount];
            int count = 0;
            for (int i = 0; i < channelCount; i++) {
                for (int j = 0; j < channelCount; j++) {
                    int k = (i + j) % channelCount;
                    int secondIndex_k;
                    if (!rec) {
                        if(!measuredInjectChannels.isEmpty()){
                            secondIndex_k = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(k));
                        }else{
                            secondIndex_k = (subChanels[k]) - 1;
                        }
                        v[count] = specs[injRowIndex[j]][secondIndex_k].phasors[indxFreq];
                    } else {
                        v[count] = specs[injRowIndex[j]][(subChanels[k]) - 1].phasors[indxFreq];
                    }
                    count++;
                }
            }
            return v;
        } else {
            Complex[] v = new Complex[channelCount * (channelCount - 3)];
            int count = 0;
            for (int i = 0; i < channelCount; i++) {
                for (int j = 0; j < channelCount; j++) {
                    int k = (i + j) % channelCount;
                    int kNext = (k + 1 + Nskip) % channelCount;
                    int injPlus = j;
                    int injMinus = (j + 1 + Nskip) % channelCount;
                    if (k != injPlus && k != injMinus && kNext != injPlus && kNext != injMinus) {
                        int secondIndex_k;
                        if (!rec) {
                            if(!measuredInjectChannels.isEmpty()){
                                secondIndex_k = measurementChannelsIndependentFromInjectionPattern.indexOf(measuredInjectChannels.get(k));
                            }else{
                                secondIndex_k = (subChanels[k]) - 1;
                            }
                            v[count] = specs[injRowIndex[j]][secondIndex_k].phasors[indxFreq];
                        } else {
                            v[count] = specs[injRowIndex[j]][(subChanels[k]) - 1].phasors[indxFreq];
                        }
                        count++;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Computes the combinations twice through measureFromSpecs, once as measured and once with the
     * injection and measurement roles swapped, and takes real parts of both. The MathUtil chain
     * then merges the two arrays element by element and scales the result by 100. Both calls use
     * the stored row order with the caller's skip, channels and frequency.
     */
    public final double[] computeErrorPercent(int Nskip, int indxFreq, boolean isFullData, int[] subChanels, boolean isRealOrImag) {

        double[] combi1;
        double[] combi2;

        int[] rowOrder1 = rowOrder;
        FrequencySpectrum[][] specs1 = specs;
        int[] subChannels = subChanels;
        boolean isFullData1 = isFullData;
        int indxFreq1 = indxFreq;
        int Nskip1 = Nskip;
        // the real parts are always taken; isRealOrImag is not consulted
        boolean useRealParts = true;
        if (useRealParts) {
            combi1 = Complex.realParts(measureFromSpecs(Nskip1, indxFreq1, isFullData1, subChannels, rowOrder1, specs1, false));
            combi2 = Complex.realParts(measureFromSpecs(Nskip1, indxFreq1, isFullData1, subChannels, rowOrder1, specs1, true));
        } else {
            combi1 = Complex.imagParts(measureFromSpecs(Nskip1, indxFreq1, isFullData1, subChannels, rowOrder1, specs1, false));
            combi2 = Complex.imagParts(measureFromSpecs(Nskip1, indxFreq1, isFullData1, subChannels, rowOrder1, specs1, true));
        }
        return MathUtil.scale(MathUtil.addScalar(MathUtil.scale(MathUtil.divide(MathUtil.fill(1, combi1.length), MathUtil.multiplyElementwise(MathUtil.divide(combi1, combi2), combi1)), -1), 1), 100);
    }

    /**
     * For each injection row it adds the spectra at the plus and minus injection channels, which
     * are 1-based and so shifted by -1. It then scales by 0.5/amplitude, dividing their mean by
     * the amplitude. The spectrum name records the pair, for example "(1+2)/2" for a row injecting
     * on channels 1 and 2.
     */
    public final FrequencySpectrum[] getContactImpedances(){
        FrequencySpectrum[] specContactImpedance = new FrequencySpectrum[injectionPattern[0].length];
        for (int i = 0; i < injectionPattern[0].length; i++) {
            specContactImpedance[i] = FrequencySpectrum.add(specs[i][injectionPattern[0][i] - 1], specs[i][injectionPattern[1][i] - 1]);
            specContactImpedance[i] = FrequencySpectrum.scale(specContactImpedance[i], 0.5 / amplitude);
            specContactImpedance[i].spectrumName = "(" + injectionPattern[0][i] + "+" + injectionPattern[1][i] + ")/2";
        }
        return specContactImpedance;
    }

    /**
     * The skip is the stored index, or 0 when that is -1. Rows are taken directly as
     * 0..electrodeCount-1 rather than through rowOrder, so the grid needs at least electrodeCount
     * rows. Each neighbour difference is divided by the amplitude and corrected by
     * calibrateImpedance, with calspecs in the order setCalibrationSpecs uses, then multiplied
     * back by the amplitude.
     */
    public final Complex[] calibrate(int indxFreq, boolean isFullData, FrequencySpectrum[] calspecs){
        int injPatternIndex = injectionPatternIndex;
        int Nskip = ((injPatternIndex != -1) ? injPatternIndex : 0);
        if (specs[0][0].getFrequencies().length != calspecs[0].getFrequencies().length){
            System.out.println("Frequency base is not same");
        }

        if (isFullData) {
            Complex[] v = new Complex[electrodeCount * electrodeCount];
            int count = 0;
            for (int i = 0; i < electrodeCount; i++) {
                for (int j = 0; j < electrodeCount; j++) {
                    int jNext = (j + 1 + Nskip) % electrodeCount;
                    Complex unCal = specs[i][channelOrder[j] - 1].phasors[indxFreq].subtract(specs[i][channelOrder[jNext] - 1].phasors[indxFreq]);
                    v[count] = calibrateImpedance(unCal.divide(amplitude), indxFreq, calspecs).scale(amplitude);
                    count++;
                }
            }
            return v;
        } else {
            // Uses the same reduced layout as measureFromValues, so 16 electrodes with skip 0 give
            // 208 values.
            Complex[] v = new Complex[electrodeCount * (electrodeCount - 3)];
            int count = 0;
            for (int i = 0; i < electrodeCount; i++) {
                int injPlus = i;
                int injMinus = (i + 1 + Nskip) % electrodeCount;
                for (int j = 0; j < electrodeCount; j++) {
                    int jNext = (j + 1 + Nskip) % electrodeCount;
                    if (j != injPlus && j != injMinus && jNext != injPlus && jNext != injMinus) {
                        Complex unCal = specs[i][channelOrder[j] - 1].phasors[indxFreq].subtract(specs[i][channelOrder[jNext] - 1].phasors[indxFreq]);
                        v[count] = calibrateImpedance(unCal.divide(amplitude), indxFreq, calspecs).scale(amplitude);
                        count++;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Returns the live pattern array.
     */
    public final int[][] getElectrodePattern() {
        return electrodePattern;
    }


    /**
     * Stores the five spectra only when all have the same number of frequencies and the same first
     * frequency rounded down. Otherwise it prints a message and keeps the previous calibration
     * set. The spectra are stored by reference.
     */
    public final void setCalibrationSpecs(FrequencySpectrum specShort, FrequencySpectrum specLoad1, FrequencySpectrum specLoad2, FrequencySpectrum specZLoad1, FrequencySpectrum specZLoad2) {
        int length_FreqCalspecs0 = specShort.getFrequencies().length;
        int length_FreqCalspecs1 = specLoad1.getFrequencies().length;
        int length_FreqCalspecs2 = specLoad2.getFrequencies().length;
        int length_FreqCalspecs3 = specZLoad1.getFrequencies().length;
        int length_FreqCalspecs4 = specZLoad2.getFrequencies().length;
        if (length_FreqCalspecs0 != length_FreqCalspecs1 || length_FreqCalspecs1 != length_FreqCalspecs2 || length_FreqCalspecs2 != length_FreqCalspecs3 || length_FreqCalspecs3 != length_FreqCalspecs4){
            System.out.println("Frequency base is not same");
            return;
        }
        double freq0 = Math.floor(specShort.getFrequencies()[0]);
        double freq1 = Math.floor(specLoad1.getFrequencies()[0]);
        double freq2 = Math.floor(specLoad2.getFrequencies()[0]);
        double freq3 = Math.floor(specZLoad1.getFrequencies()[0]);
        double freq4 = Math.floor(specZLoad2.getFrequencies()[0]);
        // Example: first frequencies of 1000.2 and 1000.9 both round down to 1000 and pass.
        if (freq0 != freq1 || freq1 != freq2 || freq2 != freq3 || freq3 != freq4){
            System.out.println("Frequency base is not same");
            return;
        }

        calibrationSpecs = new FrequencySpectrum[5];
        calibrationSpecs[0] = specShort;
        calibrationSpecs[1] = specLoad1;
        calibrationSpecs[2] = specLoad2;
        calibrationSpecs[3] = specZLoad1;
        calibrationSpecs[4] = specZLoad2;
    }

    public final void setCalibrated(boolean isToCalibrate) {
        calibrated = isToCalibrate;
    }

    /**
     * MeasurePlus and MeasureMinus are 0-based columns used directly, without channelOrder; the
     * difference is corrected the same way calibrate corrects it.
     */
    public final Complex getCalibratedMeasurement(int indxInjection , int MeasurePlus, int MeasureMinus, int indxFreq, FrequencySpectrum[] calSpecs){
        FrequencySpectrum[] specsInj =  specs[indxInjection];
        Complex unCal = specsInj[MeasurePlus].phasors[indxFreq].subtract(specsInj[MeasureMinus].phasors[indxFreq]);
        return calibrateImpedance(unCal.divide(amplitude), indxFreq, calSpecs).scale(amplitude);
    }

    /**
     * At indxFreq, s is calSpecs[0], load1 and load2 are entries 1 and 2, and zLoad1 and zLoad2
     * are entries 3 and 4. The result is (m* - s*)(L1 - L2) divided by (L1·L2/(s·m) + 1)(Z1* -
     * Z2*) - s*(L1/Z1 - L2/Z2) + m*(L1/Z2 - L2/Z1), where * is the complex conjugate. When m
     * equals s the numerator is zero, so a reading equal to the shorted one calibrates to zero.
     */
    private static Complex calibrateImpedance(Complex measuredImpedance, int indxFreq, FrequencySpectrum[] calSpecs) {

        Complex s = calSpecs[0].phasors[indxFreq];       // shorted
        Complex load1 = calSpecs[1].phasors[indxFreq];
        Complex load2 = calSpecs[2].phasors[indxFreq];
        Complex zLoad1 = calSpecs[3].phasors[indxFreq];
        Complex zLoad2 = calSpecs[4].phasors[indxFreq];

        Complex m = measuredImpedance;

        Complex numerator = (m.conjugate().subtract(s.conjugate())).multiply(load1.subtract(load2));
        Complex term1 = ((((load1.multiply(load2).divide(s.multiply(m)).add(1.0)).multiply(zLoad1.conjugate().subtract(zLoad2.conjugate())))));
        Complex termB = s.conjugate().multiply(load1.divide(zLoad1).subtract(load2.divide(zLoad2)));
        Complex termC = m.conjugate().multiply(load1.divide(zLoad2).subtract(load2.divide(zLoad1)));
        Complex denumerator = term1.subtract(termB).add(termC);

        return numerator.divide(denumerator);
    }

    /**
     * May be -1, which the measurement methods treat as skip 0.
     */
    public final int getInjectionPatternIndex() {
        return injectionPatternIndex;
    }

    /**
     * Only stored here; writeHeader and writeFile write it, and load reads it back from headers
     * with more than 9 lines.
     */
    public final void setPhaseCorrection(double phaseCorrection) {
        this.phaseCorrection = phaseCorrection;
    }

    /**
     * Averages cell by cell across the frames. The first frame sets the shape and, through copy(),
     * every other field, and each frame needs at least that many rows and columns. setSpecs gives
     * the result fresh spectrum copies, and the label gets "_avg". An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static EitData average(EitData[] eitDataArray){
        int nItems = eitDataArray.length;
        FrequencySpectrum[][] specsAvg = new FrequencySpectrum[eitDataArray[0].specs.length][];
        FrequencySpectrum[] specsForAvg = new FrequencySpectrum[nItems];

        for(int K = 0; K < eitDataArray[0].specs.length; K++){

            specsAvg[K] = new FrequencySpectrum[eitDataArray[0].specs[K].length];

            for(int J = 0; J < eitDataArray[0].specs[K].length; J++){

                for(int I = 0; I < nItems; I++){
                    specsForAvg[I] = eitDataArray[I].specs[K][J];
                }
                specsAvg[K][J] = FrequencySpectrum.average(specsForAvg);
            }
        }

        EitData eitDataAvg = eitDataArray[0].copy();
        eitDataAvg.setSpecs(specsAvg);
        eitDataAvg.label += "_avg";
        return eitDataAvg;
    }


    /**
     * Uses the same cell-by-cell scheme as average, with FrequencySpectrum.variationPercent per
     * cell and the label suffix "_relStd".
     */
    public static EitData relativeStd(EitData[] eitDataArray){
        int nItems = eitDataArray.length;
        FrequencySpectrum[][] specsStd = new FrequencySpectrum[eitDataArray[0].specs.length][];
        FrequencySpectrum[] specsForStd = new FrequencySpectrum[nItems];

        for(int K = 0; K < eitDataArray[0].specs.length; K++){

            specsStd[K] = new FrequencySpectrum[eitDataArray[0].specs[K].length];

            for(int J = 0; J < eitDataArray[0].specs[K].length; J++){

                for(int I = 0; I < nItems; I++){
                    specsForStd[I] = eitDataArray[I].specs[K][J];
                }
                specsStd[K][J] = FrequencySpectrum.variationPercent(specsForStd);
            }
        }

        EitData eitDataStd = eitDataArray[0].copy();
        eitDataStd.setSpecs(specsStd);
        eitDataStd.label += "_relStd";
        return eitDataStd;
    }


    /**
     * Uses the same template scheme as average, taking the first frame's copy and adding the label
     * suffix "_std".
     */
    public static EitData std(EitData[] eitDataArray){
        int nItems = eitDataArray.length;
        FrequencySpectrum[][] specsStd = new FrequencySpectrum[eitDataArray[0].specs.length][];
        FrequencySpectrum[] specsForStd = new FrequencySpectrum[nItems];

        for(int K = 0; K < eitDataArray[0].specs.length; K++){

            specsStd[K] = new FrequencySpectrum[eitDataArray[0].specs[K].length];

            for(int J = 0; J < eitDataArray[0].specs[K].length; J++){

                for(int I = 0; I < nItems; I++){
                    specsForStd[I] = eitDataArray[I].specs[K][J];
                }
                specsStd[K][J] = FrequencySpectrum.computeMeanSpectrum(specsForStd);
            }
        }

        EitData eitDataStd = eitDataArray[0].copy();
        eitDataStd.setSpecs(specsStd);
        eitDataStd.label += "_std";
        return eitDataStd;
    }

    /**
     * Returns the live array, so changes to it reach every measurement method.
     */
    public final int[] getChannelOrder() {
        return channelOrder;
    }

    // estimates the highest frame rate from the time needed per injection and frequency
    public final double computeMaxFrameRate() {
        double ret;
        int injectCount = injectionPattern[0].length;

        double[] freqs;
        // A frequencyScale of 0 gives linear spacing here, and any other value gives logarithmic
        // spacing.
        if (frequencyScale == 0) {
            freqs = MathUtil.linspace(fMin, fMax, frequencyCount);
        } else {
            freqs = MathUtil.logspace(fMin, fMax, frequencyCount);
        }

        // Each frequency adds at least 0.000208 s, or one period 1/f when that is longer; 1 kHz
        // adds 0.001 s and 10 kHz adds 0.000208 s.
        double pauseTimeFreqs = 0;
        for (int i = 0; i < freqs.length; i++) {
            pauseTimeFreqs += Math.max(0.000208d, 1d / (freqs[i]));
        }

        // Example: one frequency at 10 kHz and 16 injection rows give 16 x (0.000651 + 0.000208) =
        // 0.013744 s per frame, about 72.8 frames per second.
        double avgMeasureTimeSingle = 0.000651d + (0.000042d * (frequencyCount - 1));
        double avgMeasureTime = injectCount * (avgMeasureTimeSingle + pauseTimeFreqs);

        ret = 1 / (avgMeasureTime);

        return ret;
    }

    /**
     * Stores the reference as given and leaves electrodePattern and injectionPatternIndex
     * unchanged, whereas applyChannelGroup updates them.
     */
    public final void setChannelOrder(int[] channelOrder) {
        this.channelOrder = channelOrder;
    }



    /**
     * Applies the group only when electrodeCount is at least the group's channel-order code and
     * its highest injection row exists in the pattern; otherwise nothing changes. It replaces
     * channel order, skip and row order, then rebuilds electrodePattern the same way initialize
     * does, using pattern 0 for index -1.
     */
    public final void applyChannelGroup(ChannelGroupConfig channelGroup){
        if(electrodeCount >= channelGroup.getChannelOrderCode()) {
            if(injectionPattern[0].length-1 >= MathUtil.max(channelGroup.getInjectionRows())) {
                channelOrder = channelGroup.getChannelOrder();
                injectionPatternIndex = channelGroup.getExcitationPatternIndex();
                rowOrder = channelGroup.getInjectionRows();
                if (injectionPatternIndex == -1) {
                    electrodePattern = MeasurementSetup3.createPatternFromChannels(0, channelOrder);
                } else {
                    electrodePattern = MeasurementSetup3.createPatternFromChannels(injectionPatternIndex, channelOrder);
                }
            }
        }
    }


    /**
     * Never returns null, so writeFile and other callers can split the result directly.
     */
    public final String getComment() {
        if(comment == null){
            return "";
        }
        return comment;
    }

    /**
     * Returns copy() instead of calling Object.clone, so the class need not implement Cloneable,
     * and the declared exception is never thrown here.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException{
        return copy();
    }
}
