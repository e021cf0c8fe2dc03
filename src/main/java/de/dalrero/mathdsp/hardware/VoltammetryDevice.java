package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotCurve;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Vector;

/**
 * {@link Device} for ECX2_32 voltammetry devices.
 */
public final class VoltammetryDevice extends Device {

    /** The device type code passed to the base class. */
    private static final int deviceCode = DeviceType.ECX2_32.getProjectId();

    /**
     * Received waveform frames, oldest first.
     */
    private Vector<double[][]> waveforms;

    /**
     * Creates a new VoltammetryDevice.
     * 
     * @param tag not used
     * @param id  id of the device
     */
    public VoltammetryDevice(int tag, DeviceFirmwareInfo id) {
        // The 129 passed here does not depend on the tag argument, so every instance gets the same
        // value.
        super(129, id, deviceCode);
        ackReceived = false;
        statusFlags = 0;
        waveforms = new Vector<double[][]>();
    }

    /**
     * Returns the newly acquired waveform or <code>null</code> if the data
     * buffer is empty. There are no guarantees regarding the write(s) performed
     * in this method (race conditions).
     * 
     * @return the newly acquired waveform or <code>null</code>
     */
    public final double[][] pollWaveform() {
        // new data ready ?
        if (waveforms.size() == 0) {
            // no, ignore
            return null;
        }
        // get waveforms and return
        return waveforms.remove(0);
    }

    /**
     * Builds a command for the given channel.
     * 
     * @param modul   the module (1 or 2)
     * @param channel the channel, exactly four values
     * 
     * @return the frame of bytes
     */
    public static int[] buildChannelCommand(boolean clear, int modul,
            int[] channel) {
        if (modul != 1 && modul != 2)
            throw new IllegalArgumentException(
                    "Module must be either MODULE_1 or MODULE_2.");

        // Six payload bytes follow the two-byte header: a zero byte, the module and the four
        // channel values, written from index 2.
        int[] bytes = MathDspUtils.newFrame(176, 6);
        int bufferIndex = 2;
        bytes[bufferIndex++] = 0;
        bytes[bufferIndex++] = modul;

        // This check runs after the frame is allocated and the module is written, so a wrong
        // length throws only after that work is done.
        if (channel.length != 4) {
            throw new IllegalArgumentException("Channel.Length must be 4.");
        } else {
            bytes[bufferIndex++] = channel[0];
            bytes[bufferIndex++] = channel[1];
            bytes[bufferIndex++] = channel[2];
            bytes[bufferIndex++] = channel[3];
        }

        return bytes;
    }

    /**
     * Builds a command for the given potential parameters. For the constant
     * mode the first parameter (params[]) is the potential to be measured. For
     * the cyclic mode the first parameter is the start potential (xe), the
     * second one is the reversal potential (ye) and the third parameter is the
     * scan speed (vel).
     * 
     * @param modul    the module (1 or 2)
     * @param measMode the measurement mode
     * @param params   the parameters for the module
     * 
     * @return the frame of bytes
     */
    public static int[] buildSetParamsCommand(boolean clear, int modul,
            int measMode, double[] params) {
        if (modul != 1 && modul != 2)
            throw new IllegalArgumentException(
                    "Module must be either MODULE_1 or MODULE_2.");

        // Each parameter takes four bytes; the three extra bytes hold a zero byte, the module and
        // the mode. Three params give 3 + 12 = 15 payload bytes.
        int[] bytes = MathDspUtils.newFrame(177, 3 + (params.length << 2));
        int bufferIndex = 2;
        bytes[bufferIndex++] = 0;
        bytes[bufferIndex++] = modul;
        bytes[bufferIndex++] = measMode;

        /*
         * Create and write frame.
         */
        int tmp;
        // bufferIndex is not advanced by the header writes in this loop, so it is still 5 here and
        // parameter p starts at byte 5 + 4p.
        for (int p = 0; p < params.length; p++) {
            // floatingpoint to integer
            tmp = Float.floatToIntBits((float) params[p]);
            // The unsigned shift keeps the top byte in 0..255 even when the sign bit is set.
            bytes[bufferIndex + p * 4] = tmp >>> 24;
            bytes[bufferIndex + p * 4 + 1] = (tmp >> 16) & 0x000000FF;
            bytes[bufferIndex + p * 4 + 2] = (tmp >> 8) & 0x000000FF;
            bytes[bufferIndex + p * 4 + 3] = tmp & 0x000000FF;
        }

        return bytes;
    }

    /**
     * Builds the command to start or stop a measurement.
     * 
     * @param start <code>start == true</code> -&gt; start, <code>start == false</code> -&gt; stop
     * @param speed the transmission speed
     *
     * @return the frame of bytes
     */
    public static int[] buildStartCommand(boolean start, int speed) {
        // The payload is two bytes: the start/stop flag and the speed value.
        int[] bytes = MathDspUtils.newFrame(178, 2);
        bytes[2] = (start) ? 1 : 0;
        bytes[3] = speed;
        return bytes;
    }

    /**
     * Returns the name of the mode or null, in case the mode value is unknown
     * 
     * @param mode the measurement mode
     * @return the name of the mode or null, in case the mode value is unknown
     */
    public static String getModeName(int mode) {
        if (mode == 1) {
            return "constant voltammetry";
        }
        if (mode == 2) {
            return "cyclic voltammetry";
        }
        return null;
    }

    /**
     * Returns the measurement interval of the given mode, or NaN if the mode
     * has none.
     * 
     * @param mode the measurement mode
     * 
     * @return the measurement interval or NaN
     */
    public static double getMeasureInterval(int mode) {
        // Only mode 2 has an interval; every other mode, including unknown ones, yields NaN.
        if (mode == 2) {
            return 10d;
        }
        return Double.NaN;
    }

    /**
     * Generates the waveform of a linear sweep that starts at the minimum
     * potential in positive direction.
     * 
     * @param minPotential     Potential minimum in volt
     * @param maxPotential     Potential maximum in volt
     * @param scanRate         scan rate in volt/second
     * @param measureFrequency not used, the waveform is always sampled with 10 Hz
     * 
     * @return waveform with pairs of time as x value and potential (in volt) as y value
     */
    public static double[][] generateSweep(double minPotential,
            double maxPotential, double scanRate, double measureFrequency) {

        // generate sweep waveform with step size = 0
        return generateSweepWaveform(minPotential, maxPotential, scanRate,
                10.0, minPotential, 0, 1);
    }

    /**
     * Generates the waveform of a sweep function (either linear sweep or step
     * wise).
     * 
     * @param minPotential Potential minimum in volt
     * @param maxPotential Potential maximum in volt
     * @param scanRate    scan rate in volt/second
     * @param measureFrequency measurement frequency in Hz
     * @param startPotential start value of the potential in volt
     * @param stepsize step size of the potential for step sweep function, 0 for sweep function
     * @param direction start direction of the function, 0 = negative, 1= positive potential
     * 
     * @return waveform with pairs of time as x value and potential (in volt) as y value
     */
    public static double[][] generateSweepWaveform(double minPotential,
            double maxPotential, double scanRate, double measureFrequency,
            double startPotential, double stepsize, int direction) {

        int sampleCount;
        double timeToReachStartPot;
        // This is the time for one full up-and-down pass. For a range of 0 to 1 V at 0.1 V/s it is
        // 10 / 0.1 * 2 = 20 s. The branches below scale it to about three passes.
        double stopTime = (maxPotential - minPotential) / scanRate * 2;
        timeToReachStartPot = ((startPotential - minPotential) / scanRate);
        if (startPotential == minPotential) {
            stopTime = stopTime * 3;
        } else if (startPotential == maxPotential) {
            stopTime = stopTime * 2.5;
        } else {
            // When the start lies inside the range, the time from the minimum to the start is
            // subtracted so the total stays near three passes.
            stopTime = stopTime * 3 - timeToReachStartPot;
        }
        // true while the potential decreases
        boolean direction2 = !(startPotential < maxPotential && direction == 1);
        double[] potentialArray, timeArray;
        double oldstop = startPotential;
        double offset = 0;

        if (stepsize == 0) {
            // generate sweep waveform with step size = 0
            sampleCount = (int) (stopTime * measureFrequency);
            timeArray = MathUtil.arithmeticSequence(0, sampleCount, 1 / measureFrequency);
            potentialArray = new double[timeArray.length];

            for (int i = 0; i < potentialArray.length; i++) {
                potentialArray[i] = oldstop
                        + (direction2 ? -1
                                : 1) * scanRate * (timeArray[i] - offset);
                // On overshoot, the remaining time is credited to the offset and the direction
                // flips. i-- recomputes the same sample from the turning point, so the curve folds
                // back instead of clipping.
                if (potentialArray[i] > maxPotential) {
                    offset = offset + (maxPotential - oldstop) / scanRate;
                    oldstop = maxPotential;
                    direction2 = true;
                    i--;
                } else if (potentialArray[i] < minPotential) {
                    offset = offset + (oldstop - minPotential) / scanRate;
                    oldstop = minPotential;
                    direction2 = false;
                    i--;
                } else {
                    // Each in-range sample becomes the new reference point, so the next one
                    // extends the line from here.
                    offset = timeArray[i];
                    oldstop = potentialArray[i];
                }
            }
        } else {
            // generate step waveform with step size > 0
            double timePerStep;
            boolean secondRun = false;
            ArrayList<Double> potentialList = new ArrayList<Double>();
            ArrayList<Double> timeList = new ArrayList<Double>();

            // If the step is not smaller than the range, no steps are produced and both arrays
            // stay empty.
            if ((maxPotential - minPotential) > stepsize) {
                int counter = 1;
                // One step lasts stepsize / scanRate. For example 0.01 V at 0.1 V/s gives 0.1 s.
                timePerStep = stepsize / scanRate;
                timeList.add(0.);
                potentialList.add(oldstop);

                while (offset <= stopTime) {
                    offset = counter * timePerStep;
                    timeList.add(offset);

                    // Each time value is added twice. The potential changes only on every second
                    // entry, which draws vertical edges between flat plateaus.
                    if (secondRun) {
                        oldstop = nextStepPotential(oldstop, !direction2,
                                maxPotential, minPotential, stepsize);
                        // Compares the new level with the previous one. If nextStepPotential
                        // reversed at a bound, the local direction flag flips to match.
                        if (potentialList
                                .get(potentialList.size() - 1) - oldstop < 0
                                        && direction2
                                || potentialList
                                        .get(potentialList.size()
                                                - 1) - oldstop > 0
                                && !direction2) {
                            direction2 = !direction2;
                        }
                    }
                    secondRun = !secondRun;
                    potentialList.add(oldstop);
                    if (!secondRun) {
                        counter++;
                    }
                }
            }

            // convert list to arrays
            timeArray = new double[timeList.size()];
            potentialArray = new double[timeList.size()];

            for (int i = 0; i < timeArray.length; i++) {
                timeArray[i] = timeList.get(i);
                potentialArray[i] = potentialList.get(i);
            }
        }

        return new double[][] { timeArray, potentialArray };
    }

    /**
     * Calculates the potential (in volt) for a given point with the choosen step size.
     * 
     * @param minPotential Potential minimum in volt
     * @param maxPotential Potential maximum in volt
     * @param direction direction of the function, true = positive potential
     * @param oldPotential old value of the potential in volt
     * @param stepsize step size of the potential for step sweep function
     * 
     * @return the next potential in volt
     */
    private static double nextStepPotential(double oldPotential,
            boolean direction, double maxPotential, double minPotential,
            double stepsize) {
        double newPotential;
        int reversals = 0;

        // Reverses the direction when a step would cross a bound. If the step does not fit in
        // either direction, the potential stays where it is.
        while (true) {
            if (direction) {
                newPotential = oldPotential + stepsize;
                if (newPotential > maxPotential) {
                    direction = !direction;
                } else
                    break;
            } else {
                newPotential = oldPotential - stepsize;
                if (newPotential < minPotential) {
                    direction = !direction;
                } else
                    break;
            }
            if (++reversals > 1) {
                newPotential = oldPotential;
                break;
            }
        }
        return newPotential;
    }

    /**
     * Generates the waveform of a differential pulse function.
     * 
     * @param minPotential Potential minimum in volt
     * @param maxPotential Potential maximum in volt
     * @param deltaPotential Potential difference of the steps in volt
     * @param period duration of one period in seconds
     * @param pulseWidth duration of one pulse in seconds
     * @param pulseHeight height of the pulse in volt
     * @param sampleTime sample time of the measurement after one period in seconds
     * 
     * @return object with waveform, markers and pulse parameters
     */

    public static Object[] generateDifferentialPulseWaveform(
            double minPotential, double maxPotential, double deltaPotential,
            double period, double pulseWidth, double pulseHeight,
            double sampleTime) {

        int numberOfSteps;
        // The step count includes both end points. For 0..1 V with 0.1 V steps it is 11.
        numberOfSteps = (int) (Math.abs(maxPotential - minPotential)
                / Math.abs(deltaPotential) + 1);
        // Each step lasts one period, its pulse included.
        double stopTime = numberOfSteps * period;
        // 100 samples per step
        int sampleCount = (int) (numberOfSteps * 100.0);
        double[] timeArray = MathUtil.linspace(0, stopTime, sampleCount);

        if (timeArray == null || timeArray.length == 0) {
            return null;
        }

        double[] potentialArray = new double[timeArray.length];

        // marker definition

        Marker minMark = new Marker(new Point2D.Double(0., minPotential),
                "MinPotential", PlotData.limeColor(),
                Marker.LineStyle.GESTRICHELT, "");
        Marker maxMark;
        // This is always true, because an empty array has already returned null above.
        if (timeArray.length > 0) {
            maxMark = new Marker(
                    new Point2D.Double(timeArray[timeArray.length - 1],
                            maxPotential),
                    "MaxPotential", PlotData.limeColor(),
                    Marker.LineStyle.GESTRICHELT, "");
        } else {
            maxMark = new Marker(new Point2D.Double(0., maxPotential),
                    "MaxPotential", PlotData.limeColor(),
                    Marker.LineStyle.GESTRICHELT, "");
        }

        // pulse definition

        PlotCurve deltaPot = new PlotCurve(
                new Point2D.Double(period * 0.5, minPotential),
                new Point2D.Double(period * 0.5,
                        minPotential + deltaPotential),
                "StepPotential", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve periodPlot = new PlotCurve(
                new Point2D.Double(0,
                        minPotential + 3 * deltaPotential),
                new Point2D.Double(period, minPotential + 3 * deltaPotential),
                "Period", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve pulseHeightPlot = new PlotCurve(
                new Point2D.Double(period * 1.5 - pulseWidth,
                        minPotential + deltaPotential),
                new Point2D.Double(period * 1.5 - pulseWidth,
                        minPotential + deltaPotential + pulseHeight),
                "PulseHeight", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve pulseWidthPlot = new PlotCurve(
                new Point2D.Double(period * 2,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period * 2 - pulseWidth,
                        minPotential + 5 * deltaPotential),
                "PulseWidth", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve sampleTimePlot1 = new PlotCurve(
                new Point2D.Double(period - pulseWidth - period / 100,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period - pulseWidth - period / 100,
                        minPotential + 5 * deltaPotential),
                "SampleTime", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve sampleTimePlot2 = new PlotCurve(
                new Point2D.Double(period - period / 100,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period - period / 100,
                        minPotential + 5 * deltaPotential),
                "SampleTime", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");

        // generating potential waveform

        if (minPotential < maxPotential) {

            double potential = minPotential;
            // Each step fills exactly 100 consecutive samples. The pulse occupies the last
            // pulseWidth/period fraction of the block; for pulseWidth/period = 0.2 that is indices
            // 80..99.
            for (int j = 0; j < numberOfSteps; j++) {
                if (j == 0) {
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i] = potential;
                        } else {
                            potentialArray[i] = potential + pulseHeight;
                        }
                    }
                } else {
                    potential = potential + deltaPotential;
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i
                                    + j * 100] = potential;
                        } else {
                            potentialArray[i
                                    + j * 100] = potential
                                            + pulseHeight;
                        }
                    }
                }
            }
        } else if (minPotential > maxPotential) {

            double potential = minPotential;
            for (int j = 0; j < numberOfSteps; j++) {
                if (j == 0) {
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i] = potential;
                        } else {
                            potentialArray[i] = potential - pulseHeight;
                        }
                    }
                } else {
                    potential = potential - deltaPotential;
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i
                                    + j * 100] = potential;
                        } else {
                            potentialArray[i
                                    + j * 100] = potential
                                            - pulseHeight;
                        }
                    }
                }
            }
        }

        double[][] waveform = new double[][] { timeArray, potentialArray };
        Marker[] markers = new Marker[] { minMark, maxMark };
        PlotCurve[] curves = new PlotCurve[] { deltaPot, periodPlot,
                pulseHeightPlot, pulseWidthPlot, sampleTimePlot1,
                sampleTimePlot2 };
        // The caller must unpack the result by position: waveform, then markers, then curves.
        return new Object[] { waveform, markers, curves };
    }

    /**
     * Generates the waveform of a square pulse function.
     * 
     * @param minPotential Potential minimum in volt
     * @param maxPotential Potential maximum in volt
     * @param deltaPotential Potential difference of the steps in volt
     * @param pulseWidth duration of one pulse in seconds, half of the period
     * @param pulseHeight height of the pulse in volt
     * @param sampleTime sample time of the measurement after one period in seconds
     * 
     * @return object with waveform, markers and pulse parameters
     */

    public static Object[] generateSquarePulseWaveform(double minPotential,
            double maxPotential, double deltaPotential, double pulseWidth,
            double pulseHeight, double sampleTime) {

        int numberOfSteps;
        // The pulse width is half the period, so pulseWidth/period is 0.5. Each 100-sample block
        // is +pulseHeight for indices 0..49 and -pulseHeight for 50..99.
        double period = pulseWidth * 2;
        numberOfSteps = (int) (Math.abs(maxPotential - minPotential)
                / Math.abs(deltaPotential) + 1);
        double stopTime = numberOfSteps * period;
        // 100 samples per step
        int sampleCount = (int) (numberOfSteps * 100.0);
        double[] timeArray = MathUtil.linspace(0, stopTime, sampleCount);

        if (timeArray == null || timeArray.length == 0) {
            return null;
        }

        double[] potentialArray = new double[timeArray.length];

        // marker definition

        Marker minMark = new Marker(new Point2D.Double(0., minPotential),
                "MinPotential", PlotData.limeColor(),
                Marker.LineStyle.GESTRICHELT, "");
        Marker maxMark = new Marker(
                new Point2D.Double(timeArray[timeArray.length - 1],
                        maxPotential),
                "MaxPotential", PlotData.limeColor(),
                Marker.LineStyle.GESTRICHELT, "");

        // pulse wave form definition

        PlotCurve deltaPot = new PlotCurve(
                new Point2D.Double(period * 0.5, minPotential),
                new Point2D.Double(period * 0.5,
                        minPotential + deltaPotential),
                "StepPotential", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve periodPlot = new PlotCurve(
                new Point2D.Double(0,
                        minPotential + 3 * deltaPotential),
                new Point2D.Double(period, minPotential + 3 * deltaPotential),
                "Period", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve pulseHeightPlot = new PlotCurve(
                new Point2D.Double(period * 1.5,
                        minPotential + deltaPotential),
                new Point2D.Double(period * 1.5,
                        minPotential + deltaPotential + pulseHeight),
                "PulseHeight", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve pulseWidthPlot = new PlotCurve(
                new Point2D.Double(period * 2,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period * 2 - pulseWidth,
                        minPotential + 5 * deltaPotential),
                "PulseWidth", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve sampleTimePlot1 = new PlotCurve(
                new Point2D.Double(period - pulseWidth - period / 100,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period - pulseWidth - period / 100,
                        minPotential + 5 * deltaPotential),
                "SampleTime", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");
        PlotCurve sampleTimePlot2 = new PlotCurve(
                new Point2D.Double(period - period / 100,
                        minPotential + 5 * deltaPotential),
                new Point2D.Double(period - period / 100,
                        minPotential + 5 * deltaPotential),
                "SampleTime", PlotData.limeColor(),
                Marker.LineStyle.DURCHGEZOGEN, "");

        // generating potential waveform

        if (minPotential < maxPotential) {

            double potential = minPotential;
            for (int j = 0; j < numberOfSteps; j++) {
                if (j == 0) {
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i] = potential + pulseHeight;
                        } else {
                            potentialArray[i] = potential - pulseHeight;
                        }
                    }
                } else {
                    potential = potential + deltaPotential;
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i
                                    + j * 100] = potential
                                            + pulseHeight;
                        } else {
                            potentialArray[i
                                    + j * 100] = potential
                                            - pulseHeight;
                        }
                    }
                }
            }
        } else if (minPotential > maxPotential) {

            double potential = minPotential;
            for (int j = 0; j < numberOfSteps; j++) {
                if (j == 0) {
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i] = potential + pulseHeight;
                        } else {
                            potentialArray[i] = potential - pulseHeight;
                        }
                    }
                } else {
                    potential = potential - deltaPotential;
                    for (int i = 0; i < 100.0; i++) {
                        if (i / 100.0 < 1
                                - (pulseWidth / period)) {
                            potentialArray[i
                                    + j * 100] = potential
                                            + pulseHeight;
                        } else {
                            potentialArray[i
                                    + j * 100] = potential
                                            - pulseHeight;
                        }
                    }
                }
            }
        }

        double[][] waveform = new double[][] { timeArray, potentialArray };
        Marker[] markers = new Marker[] { minMark, maxMark };
        PlotCurve[] curves = new PlotCurve[] { deltaPot, periodPlot,
                pulseHeightPlot, pulseWidthPlot, sampleTimePlot1,
                sampleTimePlot2 };
        return new Object[] { waveform, markers, curves };
    }

    /**
     * Checks whether the given parameters are valid with respect to the given mode.
     * For the constant mode the first parameter (params[]) is the potential to
     * be measured. For the cyclic mode the first parameter is the start
     * potential (xe), the second one is the reversal potential (ye) and the
     * third parameter is the scan speed (vel).
     * 
     * @param mode   the mode (1: constant, 2: cyclic)
     * @param params the array of parameters
     * 
     * @return <code>true</code> if parameters are valid, <code>false</code> otherwise.
     */
    public static boolean isValidParams(int mode, double[] params) {
        if (mode == 1) {
            if (params.length != 1) {
                return false;
            }
            if (params[0] > 2 || params[0] < -2) {
                return false;
            }
        } else if (mode == 2) {
            if (params.length != 3) {
                return false;
            }
            if (params[0] > 2 || params[0] < -2) {
                return false;
            }
            if (params[1] > 2 || params[1] < -2) {
                return false;
            }
            if (params[2] < 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected final boolean parseGenericFrame(int[] data)
            throws MessageException {
        // Code 4 and code 132 abort processing by throwing. Code 129 sets bit 0 of statusFlags and
        // code 131 (ACK) marks the command as acknowledged. Other codes are ignored but still reported as handled.
        switch (data[0]) {
        case 4:
            throw new MessageException("FPGA Restarted");
        case 129:
            statusFlags |= 1;
            break;
        case 131:
            ackReceived = true;
            break;
        case 132:
            throw new MessageException("ARM Restarted");
        }
        return true;
    }

    @Override
    public final boolean handleFrame(int subtype, int[] data)
            throws MessageException, TimeoutException, ConnectionException {

        int index, bufferIndex;

        /*
         * React on the frame tag. All data sent from the device are received
         * as an array of integer bytes.
         */
        switch (subtype) {
        case 24:
            // handle status
            parseGenericFrame(data);
            break;

        case 208:
            parseFirmwareVersion(data);
            break;
        case 178:
            // one leading value and a float, followed by the float samples
            index = 0;
            bufferIndex = 0;
            double[][] waveform = new double[2][];
            waveform[0] = new double[2];
            // Extra bytes that do not complete a 4-byte group would make the loop read past the
            // end of data.
            waveform[1] = new double[(data.length - 1) / 4 - 1];
            waveform[0][index++] = data[bufferIndex++];
            waveform[0][index++] = Float
                    .intBitsToFloat((data[bufferIndex++] << 24)
                            + (data[bufferIndex++] << 16)
                            + (data[bufferIndex++] << 8)
                            + data[bufferIndex++]);
            index = 0;
            while (bufferIndex < data.length)
                waveform[1][index++] = Float
                        .intBitsToFloat((data[bufferIndex++] << 24)
                                + (data[bufferIndex++] << 16)
                                + (data[bufferIndex++] << 8)
                                + data[bufferIndex++]);
            // Frames are appended at the end and pollWaveform removes from the front, so they are
            // consumed oldest first.
            waveforms.addElement(waveform);
            break;
        default:
            System.out.println("Unknown Tag:" + subtype);
            return false;
        }
        return true;
    }

    /**
     * Copies are not supported for this device.
     * 
     * @return always <code>null</code>
     */
    @Override
    public final Device copy() {
        // Callers must handle the null result.
        return null;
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
    public final void setPll(int pll) {
    }

    @Override
    public final double getPointDelay(double delay) {
        return 0;
    }

    @Override
    public final byte[][] getRawFrames() {
        return new byte[0][];
    }

    @Override
    public final int getMaxFrequencyCount() {
        return 0;
    }

    @Override
    public final int getMaxRepeatCount() {
        return 0;
    }

    @Override
    public final void openSetDeviceIdDialog(TesterBase topPane) {
        System.err.println(
                "The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the ECX2_32 devices.");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return null;
    }

}
