/*
 * Holds the settings of a frequency sweep measurement: a seven-column sweep table with one row per
 * frequency, parallel per-segment arrays, the port lists and an optional calibration set. The
 * legacy constructors turn a frequency list into device codes and derive the ADC frequency,
 * estimate, sample count and repeat count for each frequency before filling the table;
 * addFrequency appends single rows instead. saveToFile writes everything in a version 3 text
 * format, and clone goes through the copy constructor.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.SineFitDevice;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.SetupMatrix;
import de.dalrero.mathdsp.mux.ChannelMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public final class MeasurementSetup extends BaseSetup implements Serializable, Cloneable {

    /**
     * precisions, modes, minFrequencies, maxFrequencies and stepCounts hold one entry per sweep
     * segment; writeTo walks all of them by the length of minFrequencies, so they must stay the
     * same length.
     */
    private double[] precisions;
    private int[] modes;
    private double[] minFrequencies;
    private double[] maxFrequencies;
    private Vector<String> ports;
    private Vector<Integer> calPorts;
    /**
     * Each entry is an {input, output} channel pair; writeTo reads it at the same index as the
     * port name in ports.
     */
    private Vector<Integer[]> portPairs;
    private CalibrationSet calibration;

    /**
     * Row layout, as filled by the constructor and by addFrequency: DDS value, ADC frequency,
     * sample count, ina, vga, repeat count, estimated frequency; getTotalSampleCount reads columns
     * 2 and 5.
     */
    private SetupMatrix sweepTable = new SetupMatrix(7);
    private int[] stepCounts;
    private int discardSamples;
    private int rangeIndex;
    private int repeat;
    private double rangeValue;
    private String rangeName;
    private double amplitude;
    private double dac = Double.NaN;
    private int pll;

    @Deprecated
    public MeasurementSetup(MeasurementSetup setup) {
        measurementMode = setup.getMeasurementMode();
        enabled = setup.isEnabled();
        sweepTable = setup.sweepTable.copy();
        pll = setup.pll;
        rangeValue = setup.rangeValue;
        discardSamples = setup.discardSamples;

        if (setup.getName2() != null)
            name = setup.getName2();
        else
            name = null;

        precisions = setup.precisions;
        rangeIndex = setup.rangeIndex;
        ports = (Vector<String>)setup.ports.clone();
        portPairs = (Vector<Integer[]>)setup.portPairs.clone();
        calPorts = (Vector<Integer>)setup.calPorts.clone();
        repeat = setup.repeat;
        amplitude = setup.amplitude;
        dac = setup.dac;
        rangeName = setup.rangeName;
        calibration = setup.calibration == null ? null : setup.calibration.copy();
        date = (Date)setup.date.clone();
        minFrequencies = setup.minFrequencies.clone();
        maxFrequencies = setup.maxFrequencies.clone();
        stepCounts = setup.stepCounts.clone();
        modes = setup.modes.clone();
        device = setup.device;
    }

    @Deprecated
    public MeasurementSetup() {
        sweepTable = new SetupMatrix(7);
        ports = new Vector<String>();
        calPorts = new Vector<Integer>();
        portPairs = new Vector<Integer[]>();
        date = new Date();
        name = "";
        pll = 20;
        discardSamples = 60;
        rangeValue = 1000D;
        rangeIndex = 0;
        precisions = new double[0];
        modes = new int[0];
        minFrequencies = new double[0];
        maxFrequencies = new double[0];
        stepCounts = new int[0];
    }

    @Deprecated
    public MeasurementSetup(Device dev, double fmin, double fmax, int steps, int mode, int repeat, double prec,
                            String port, int port1[], int port2[], double amp, int range, int pll) throws Exception {
        // Builds the frequency list and lets the private constructor derive the table. Its single
        // segment, which records mode 2, is then replaced with the requested mode, limits and step
        // count; the precision set there is kept.
        this(dev, buildFrequencies(mode, fmin, fmax, steps), repeat, prec, port, port1, port2, amp, range, pll);

        modes = new int[1];
        minFrequencies = new double[1];
        maxFrequencies = new double[1];
        stepCounts = new int[1];

        modes[0] = mode;
        minFrequencies[0] = fmin;
        maxFrequencies[0] = fmax;
        stepCounts[0] = steps;
    }

    /**
     * Mode 0 spaces the points with MathUtil.linspace and mode 1 with MathUtil.logspace; any other
     * mode throws before a setup exists.
     */
    private static double[] buildFrequencies(int mode, double fmin, double fmax, int steps) throws Exception {
        double fcust[] = null;
        if (mode == 0)
            fcust = MathUtil.linspace(fmin, fmax, steps);
        else
        if (mode == 1)
            fcust = MathUtil.logspace(fmin, fmax, steps);
        else
            throw new Exception("Incorrect mode selected");
        return fcust;
    }

    @Deprecated
    private MeasurementSetup(Device devOrigin, double fdds[], int repeat, double prec, String port, int port1[], int port2[], double amp, int range, int pll) throws Exception {
        this();
        if(devOrigin.getClass() != Isx3Device.class && devOrigin.getClass() != SineFitDevice.class)
            throw new Exception("Wrong Hardwaretype for MeasurementSetup2");

        Isx3Device dev = (Isx3Device)devOrigin.copy();
        int ina;
        int meanCount;
        int samples[]; //Array containing the sample count for every frequency
        int freqRepeatCount[];

        minFrequencies = new double[1];
        minFrequencies[0] = MathUtil.min(fdds);
        maxFrequencies = new double[1];
        maxFrequencies[0] = MathUtil.max(fdds);
        stepCounts = new int[1];
        stepCounts[0] = fdds.length;
        precisions = new double[1];
        precisions[0] = prec;

        rangeIndex = range;
        modes = new int[1];
        modes[0] = 2;
        device = dev;

        this.dac = Double.NEGATIVE_INFINITY;
        this.repeat = repeat;

        // An amplitude below 0.1 is raised to 0.1, and one above the controller's getFrequency
        // value is lowered to it, both with a warning. Otherwise it is rounded to one decimal, so
        // 2.37 becomes 2.4.
        if(amp < 0.10000000000000001D) {
            System.err.println("specified amplitude is out of Range");
            amplitude = 0.10000000000000001D;
        }
        else if(amp > dev.getAdcController().getFrequency()) {
            System.err.println("specified amplitude is out of Range");
            amplitude = dev.getAdcController().getFrequency();
        } else {
            amplitude = Math.round(amp * 10D) / 10D;
        }
        // setRange changes rangeValue and rangeIndex only for "100" and "100k", so the explicit
        // rangeValue assigned after each call decides the value; a range outside 0 to 2 throws.
        switch(range) {

            case 0:
                setRange("1k");
                rangeValue = 1000D;
                break;

            case 1:
                setRange("100k");
                rangeValue = 10000D;
                break;

            case 2:
                setRange("100");
                rangeValue = 1000D;
                break;

            default:
                throw new Exception("Measurment range not correctly specified!");
        }
        // Each k adds one entry to ports, and for MEA and EXTMUX32 port2 must be at least as long
        // as port1. For MEA, the equal code pairs -1, -2 and -3 map to (205,205), (204,204) and
        // (-1,-1); other codes are resolved to channel names, and a pair naming the same channel
        // on ch1 or ch2 throws. CALPORT stores only port1[k], and any other port name ends the
        // loop after its first entry.
        for(int k = 0; k < port1.length; k++) {
            ports.addElement(port);
            if(port.equals("MEA")) {
                if(port1[k] == -1 && port2[k] == -1)
                    addPortPair(205, 205);
                else if(port1[k] == -2 && port2[k] == -2) {
                    addPortPair(204, 204);
                } else if(port1[k] == -3 && port2[k] == -3) {
                    addPortPair(-1, -1);
                } else {
                    String ch1 = dev.getChannelMapper().channelName(port1[k]);
                    String ch2 = dev.getChannelMapper().channelName(port2[k]);
                    if(ch1.equals(ch2) && (ch1.equals(ChannelMap.ch1) || ch1.equals(ChannelMap.ch2)))
                        throw new Exception("Invalid port-settings");
                    if(ch1 == null || ch2 == null)
                        throw new Exception("Invalid port-settings");
                    addPortPair(port1[k], port2[k]);
                }
            } else
            if(port.equals("EXTMUX32")) {
                addPortPair(port1[k], port2[k]);
            } else {
                if(!port.equals("CALPORT"))
                    break;
                calPorts.addElement(port1[k]);
            }
        }

        if(amp <= 100D)
            ina = 2;
        else
        if(amp <= 25D)
            ina = 4;
        else
        if(amp <= 12.5D)
            ina = 8;
        else
            ina = 1;
        this.pll = pll;
        dev.setPll(pll);
        // This overwrites fdds in place with computeCode results, so the array passed in changes
        // too; every later step works on these values.
        for(int i = 0; i < fdds.length; i++) {
            fdds[i] = dev.getAdcController().computeCode(fdds[i]);
        }

        Matrix fddsMatrix = new Matrix(fdds.length, 1);
        fddsMatrix.setColumn(0, fdds);
        fdds = fddsMatrix.getColumn(0);

        if(fdds.length > dev.getMaxFrequencyCount())
            throw new Exception("Too many frequencies requested (max " + dev.getMaxFrequencyCount() + ")");
        double fadc[] = dev.getAdcCommands().toAdcFrequencies(fdds, 100D);

        double fest[] = fdds.clone();
        // Shift the estimate slightly when twice the ADC/estimate ratio is an integer
        for(int k = 0; k < fdds.length; k++) {

            if(fadc[k] / fdds[k] < 2D) {
                fest[k] = MeasurementUtils.foldFrequency(fdds[k], fadc[k]);
            }
            // Example: fadc 1000 and fest 250 give 2·fadc/fest = 8, within 1e-6 of an integer, so
            // fest becomes 249.999999; at fest 300 the ratio 6.67 leaves it unchanged.
            if(Math.abs((2D * fadc[k]) / fest[k] - (double)Math.round((2D * fadc[k]) / fest[k])) < 1.0E-006D) {
                fest[k] -= 1.0E-006D;
            }
        }

        if(prec < 0.0D) throw new Exception("A negative precision is not possible!");

        int time_res = 25; //Periods per unit of precision
        int baseSamples = 3100; //Samples per unit of precision
        // With prec 1 these give 30 periods, 3200 minimum samples and a mean count of 6; with prec
        // 0 they give 5, 100 and 2.
        int periods = (int)Math.ceil(prec * (double)time_res) + 5;
        int minimumSamples = (int)Math.ceil(baseSamples * prec) + 100;
        meanCount = (int)Math.floor(prec * 4D) + 2;
        samples = new int[fdds.length];

        // The sample ceiling per frequency is 15000 for an Isx3Device and 8191 for a SineFitDevice
        // or any other device.
        int absolutMaximumsampels;
        if(dev instanceof Isx3Device)
            absolutMaximumsampels = 15000;

        else if (dev instanceof SineFitDevice)
            absolutMaximumsampels = 8191;
        else
            absolutMaximumsampels = Math.min(15000, 8191);
        int freqMeanCount;
        int controlRevision;

        // FPGA firmware revision 43 or later, except 855, repeats each frequency meanCount times;
        // otherwise the base repeat is 1.
        if((controlRevision = dev.getFirmwareInfo().getFpgaFirmware()) >= 43 && controlRevision != 855)
            freqMeanCount = meanCount;
        else
            freqMeanCount = 1;
        freqRepeatCount = new int[fdds.length];
        for(int m = 0; m < fdds.length; m++) {
            // Below 50, the base repeat is multiplied by 100 divided by the ratio, truncated and
            // capped at 65535: with freqMeanCount 6, a ratio of 10 gives 60 repeats and a ratio of
            // 40 gives 6·2 = 12.
            if((fadc[m] / fdds[m]) < 50D) {   // if samples per period < 50
                freqRepeatCount[m] = freqMeanCount * MathFunctions.min(new int[] {
                    (int)(100D / (fadc[m] / fdds[m])), 65535
                });
            } else {
                freqRepeatCount[m] = freqMeanCount;
            }
            // The count covers `periods` estimated periods and is then clamped to at most 12·fadc,
            // at least ceil(fadc/fest) and at least minimumSamples. For example, periods 30, fadc
            // 1000 and fest 100 give 300, which a minimumSamples of 3200 raises to 3200.
            samples[m] = (int)Math.ceil(((double)periods * fadc[m]) / fest[m]);
            if(((double)samples[m] / fadc[m]) > 12D)
                samples[m] = (int)Math.floor(12D * fadc[m]);
            if(((double)samples[m] / fadc[m]) < (1.0D / fest[m]))
                samples[m] = (int)Math.ceil(fadc[m] / fest[m]);
            if(samples[m] < minimumSamples)
                samples[m] = minimumSamples;
            // Above the ceiling the count is cut to it. The excess is reduced by the ceiling while
            // it still exceeds it, adding one repeat per step: 40000 samples at a ceiling of 15000
            // leave 25000, which gives one extra repeat and 15000 samples.
            if(samples[m] > absolutMaximumsampels) {
                int lostSamples = samples[m] - absolutMaximumsampels;
                for(; lostSamples > absolutMaximumsampels; lostSamples -= absolutMaximumsampels)
                    freqRepeatCount[m]++;

                samples[m] = absolutMaximumsampels;
            }
            if(freqRepeatCount[m] > dev.getMaxRepeatCount())
                freqRepeatCount[m] = dev.getMaxRepeatCount();
            // When bit 8 (256) is set, bits 0 to 8 are cleared and 255 is added, keeping bits 9 to
            // 15: 300 becomes 255 and 768 becomes 767. This runs after the device's repeat limit
            // is applied.
            if((freqRepeatCount[m] & 0x100) == 256) {
                freqRepeatCount[m] = (freqRepeatCount[m] & 0xfe00) + 255;
            }
        }

        for(int k = 0; k < fdds.length; k++) {
            sweepTable.addRow(new double[] {
                fdds[k], fadc[k], samples[k], ina, 1.0D,
                freqRepeatCount[k], fest[k]
            }, 0);
        }
    }

    public final void addPortPair(int inChannel, int outChannel) {
        portPairs.addElement(new Integer[] {
            inChannel, outChannel
        });
    }

    public final void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    @Override
    public final boolean isConfigured() {
        if (calibration == null) {return false;}
        if (calibration.getCalSpecs() == null) {return false;}

        if (calibration.getLoadSpec() != null && calibration.getOpenSpec() != null &&
                calibration.getShortSpec() != null && calibration.getZLoadSpec() != null)
            return true;
        else
            return false;
    }

    public final void setAmplitude(double amp) {
        amplitude = amp;
    }

    public final void setDac(double dac) {
        this.dac = dac;
    }

    /**
     * Only "100" and "100k" change rangeValue and rangeIndex; any other name updates rangeName
     * alone, and a null name throws a NullPointerException.
     */
    public final void setRange(String zRef) {
        rangeName = zRef;
        if(zRef.equals("100")) {
            rangeValue = 1000D;
            rangeIndex = 0;
        } else
        if(zRef.equals("100k")) {
            rangeValue = 10000D;
            rangeIndex = 1;
        }
    }

    public final void addFrequency(double dds, double estimate, double adc, int samplecount,
                                   int ina, double vga, int freqRepeatCount) {
        // The second addRow argument is the segment count before appending. The five appends then
        // add a one-point segment with min and max equal to dds, one step, precision 0 and mode 0,
        // which keeps the segment arrays the same length.
        sweepTable.addRow(new double[] {
            dds, adc, samplecount, ina, vga, freqRepeatCount, estimate
        }, minFrequencies.length);
        minFrequencies = MathUtil.append(minFrequencies, dds);
        maxFrequencies = MathUtil.append(maxFrequencies, dds);
        stepCounts = MathUtil.append(stepCounts, 1);
        precisions = MathUtil.append(precisions, 0.0D);
        modes = MathUtil.append(modes, 0);
    }

    public final double[] getRow(int rowNumber) {

        double[] rowArray = sweepTable.getRow(rowNumber);
        return rowArray;
    }

    public final int getTotalSampleCount() {
        int count = 0;
        double[] samples = sweepTable.getColumn(2);
        double[] freqRepeatCount = sweepTable.getColumn(5);
        for(int i = 0; i < samples.length; i++) {
            // Sums sample count times repeat count over all rows: rows (3200, 6) and (15000, 2)
            // give 19200 + 30000 = 49200. The compound assignment casts each double sum back to
            // int.
            count += samples[i] * freqRepeatCount[i];
        }

        return count;
    }

    public final double getFirstFrequency() {
        return sweepTable.firstElement()[0];
    }

    public final double getLastFrequency() {
        return sweepTable.lastElement()[0];
    }

    public final double getAmplitude() {
        return amplitude;
    }

    public final int getRepeat() {
        return repeat;
    }

    public final int getFrequencyCount() {
        return sweepTable.size();
    }

    public final int getRangeIndex() {
        return rangeIndex;
    }

    public final double getRangeValue() {
        return rangeValue;
    }

    /**
     * getPorts, getCalPorts and getPortPairs return the live vectors, so changes made through them
     * alter this setup and its saved file.
     */
    public final Vector<String> getPorts() {
        return ports;
    }

    public final Vector<Integer> getCalPorts() {
        return calPorts;
    }

    public final int getPll() {
        return pll;
    }

    /**
     * The controller is updated before the loop, and then every column 0 value is passed through
     * computeCode and written back; the device passed in is changed as well.
     */
    public final void setPllFactor(Device dev, int newFactor) {
        dev.getAdcController().setChannel(newFactor);
        pll = newFactor;
        double[] ddsFrequencies = sweepTable.getColumn(0);
        for (int i = 0; i < ddsFrequencies.length; i++) {
            ddsFrequencies[i]= dev.getAdcController().computeCode(ddsFrequencies[i]);
        }
        sweepTable.setColumn(0, ddsFrequencies);
    }

    public final void setDiscardSamples(int discardSampleCount) {
        discardSamples = discardSampleCount;
    }

    public final int getDiscardSamples() {
        return discardSamples;
    }

    /**
     * Empties all three port lists together, since writeTo pairs ports with portPairs by index.
     */
    public final void clearPorts() {
        ports.removeAllElements();
        portPairs.removeAllElements();
        calPorts.removeAllElements();
    }

    public final String getRangeName() {
        return rangeName;
    }

    public final Vector<Integer[]> getPortPairs() {
        return portPairs;
    }

    @Override
    public final void saveToFile(File file) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            writeTo(bw);
            bw.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the header lines, then one line per port, where MEA and EXTMUX32 are followed by
     * their pair and by a comma unless last. Next come "Settings:" with
     * pll,amplitude,rangeIndex,repeat and rangeName,rangeValue, then min,max,mode,steps,precision
     * per segment, an optional CalData block and a closing blank line. A default setup writes
     * "20,0.0,0,0" and "null,1000.0".
     */
    private void writeTo(BufferedWriter bw) {
        try {
            bw.write("Version: 3");
            bw.newLine();
            bw.write("Name: " + getName2());
            bw.newLine();
            bw.write("Date: " + date.getTime());
            bw.newLine();
            bw.write("Device: ");

            bw.write(this.device.getFirmwareInfo().toString());
            bw.newLine();

            for(int i = 0; i < ports.size(); i++) {
                bw.write(ports.get(i));
                if(ports.get(i).equals("MEA") || ports.get(i).equals("EXTMUX32")) {
                    bw.write(" " + portPairs.get(i)[0] + " " + portPairs.get(i)[1]);
                    if(i < ports.size() - 1)
                        bw.write(",");
                }
                bw.newLine();
            }

            bw.write("Settings:");
            bw.newLine();
            bw.write(pll + "," + amplitude + "," + rangeIndex + "," + repeat);
            bw.newLine();
            bw.write(rangeName + "," + rangeValue);
            bw.newLine();

            for(int i = 0; i < minFrequencies.length; i++) {
                bw.write(minFrequencies[i] + "," + maxFrequencies[i] + "," + modes[i] + "," + stepCounts[i] + "," + precisions[i]);
                bw.newLine();
            }

            if (calibration != null)
            {
                bw.write("CalData:");
                bw.newLine();
                bw.write(calibration.getModelType() + ";");
                if(calibration.getCompensationModel() != null)
                    bw.write(calibration.getCompensationModel().toString());
                bw.newLine();

                if (calibration.getCalSpecs() != null)
                {
                    bw.write(calibration.getOpenSpec().serialize());
                    bw.newLine();
                    bw.write(calibration.getShortSpec().serialize());
                    bw.newLine();
                    bw.write(calibration.getLoadSpec().serialize());
                    bw.newLine();
                    bw.write(calibration.getZLoadSpec().serialize());
                    bw.newLine();
                }
            }

            bw.newLine();
            bw.flush();
        }
        catch (IOException e) { }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        MeasurementSetup result = new MeasurementSetup(this);
        return result;
    }
}
