/*
 * Checks two voltage ranges of the device against a 100 ohm load. After confirming the device type
 * and getting the user's go-ahead, it builds one setup per range and streams ten spectra with
 * each. It then compares the filtered average magnitude at the first bin with 100. A range passes
 * when that average lies within 20 of 100, and the result is printed and shown in a dialog. Each
 * range runs on a new Streamer, and the previous streamer's setup is released first.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class VoltageRangeTestThread extends Thread {

    private Isx3Device2 device = null;
    private MeasurementSetup2 currentSetup = null;
    private MeasurementSetup2[] setups = null;
    private FrequencySpectrum[][] results = null;
    /**
     * Holds the previous range's streamer so its setup can be released before the next one starts.
     */
    private Streamer measurement = null;
    /**
     * Stays 0 until createRangeSetups sets it, so that method has to run before any spectra are
     * collected.
     */
    private int pointCount = 0;
    /**
     * Indexed like the setups: entry 0 goes with range X1, entry 1 with X11; the strings also name
     * the setups and the spectra.
     */
    private String[] rangeNames = {"1V", "90mV"};
    private String rangeSuffix = "_Range";
    private MeasurementTester tester;

    VoltageRangeTestThread(MeasurementTester tester, String threadName) {
        super(threadName);
        this.tester = tester;
    }

    @Override
    public final void run() {
        // A device of the wrong type is logged and ends the thread before any setup is built.
        if (!(tester.controller.getConnection().getHandler() instanceof Isx3Device2)) {
            System.err.println("wrong device");
            return;
        } else {
            device = (Isx3Device2) tester.controller.getConnection().getHandler();
        }
        int op = JOptionPane.showConfirmDialog(null, "Start voltage range measurement test? Connect 100R!",
                "Voltage Range Measurement Test", JOptionPane.OK_CANCEL_OPTION);

        if (op != JOptionPane.YES_OPTION) {
            return;
        }
        if (op == JOptionPane.YES_OPTION) {
            // This call also sets pointCount and allocates results; null means a setup could not
            // be built, and the test ends.
            setups = createRangeSetups();
            if (setups == null) {
                return;
            }
            for (int i = 0; i < setups.length; i++) {
                currentSetup = setups[i];
                results[i] = new FrequencySpectrum[pointCount];
                System.out.println("Start: " + MathDspUtils.formatFileTimestamp(System.currentTimeMillis()));
                if (measurement != null) {
                    measurement.releaseSetup();
                }
                measurement = new Streamer(tester.controller, device, currentSetup);
                measurement.start();
                // State 0 means still starting. -2 means the device was already measuring, and -1
                // is another failure. Both end the test without evaluating any results.
                while (measurement.getState()[0] == 0) {
                    MathDspUtils.sleepMillis(100);
                }
                if (measurement.getState()[0] == -2) {
                    JOptionPane.showMessageDialog(null,
                            "Could not start measuring because device was still measuring", "",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (measurement.getState()[0] == -1) {
                    return;
                }
                // j steps back whenever no spectrum is ready, so the loop ends only after
                // pointCount spectra are stored, polling every 10 ms with no limit. Names follow
                // the pattern 1V_Range_3.
                for (int j = 0; j < pointCount; j++) {
                    FrequencySpectrum[] spectra = measurement.getSpectra()[0];
                    if (spectra == null) {
                        j--;
                        MathDspUtils.sleepMillis(10);
                    } else {
                        results[i][j] = spectra[0];
                        results[i][j].setName(rangeNames[i] + rangeSuffix + "_" + j);
                    }
                }
                // Waits for the streamer to finish and ignores any exception from join, then
                // pauses a fixed second before the next range.
                try {
                    measurement.join();
                } catch (Exception ex) {
                }
                MathDspUtils.sleepMillis(1000);
                System.out.println("Stop: " + MathDspUtils.formatFileTimestamp(System.currentTimeMillis()));
            }
            boolean testPassed = true;
            double[] averages = new double[results.length];
            // Each range is reduced to one value at bin 0: 112 passes (off by 12), 125 fails (off
            // by 25). One failing range fails the whole test, but every range is still checked.
            for (int i = 0; i < results.length; i++) {
                FrequencySpectrum fs = FrequencySpectrum.averageFiltered(results[i]);
                averages[i] = fs.getAbsoluteValues()[0];
                if (Math.abs(100d - averages[i]) > 20d) {
                    System.err.println("TestFailed: " + rangeNames[i]);
                    testPassed = false;
                }
            }
            // Both averages are printed in either case, and only the dialog differs; indexes 0 and
            // 1 match the two setups that are always built.
            if (testPassed) {
                System.out.println("Average |Z| " + rangeNames[0] + ": "
                        + MathDspUtils.formatScientific(averages[0], 2));
                System.out.println("Average |Z| " + rangeNames[1] + ": "
                        + MathDspUtils.formatScientific(averages[1], 2));
                JOptionPane.showMessageDialog(null, "Voltage Range Test Passed", "RESULT", JOptionPane.INFORMATION_MESSAGE);
            } else {
                System.out.println("Average |Z| " + rangeNames[0] + ": "
                        + MathDspUtils.formatScientific(averages[0], 2));
                System.out.println("Average |Z| " + rangeNames[1] + ": "
                        + MathDspUtils.formatScientific(averages[1], 2));
                JOptionPane.showMessageDialog(null, "Voltage Range Test Failed", "RESULT", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Builds one setup per voltage range with ten points, reference "100" and a single block, each
     * named from rangeNames. As side effects it sets pointCount and allocates results, which run
     * depends on. Any exception returns null rather than a partial array.
     */
    private MeasurementSetup2[] createRangeSetups() {
        pointCount = 10;
        MeasurementSetup2[] rangeSetups = new MeasurementSetup2[2];
        MeasurementSetup2 setupTmp = null;
        results = new FrequencySpectrum[2][];
        for (int i = 0; i < rangeSetups.length; i++) {
            results[i] = new FrequencySpectrum[pointCount];
            try {
                setupTmp = new MeasurementSetup2(device, pointCount,
                        2, "MAIN PORT", new int[0][],
                        1);
                setupTmp.setZRef("100");
                setupTmp.addBlockWithUnit(100, 100, 1, 0, 1, 50,
                        0, 0, 0, 0, 0);
                // Setup 0 uses range X1 and setup 1 uses X11, matching the order of rangeNames.
                if (i == 0) {
                    setupTmp.setVoltRange(CommandFactory.VoltageRange.X1);
                } else {
                    setupTmp.setVoltRange(CommandFactory.VoltageRange.X11);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // Here setupTmp holds the setup built for this range.
            setupTmp.setName(rangeNames[i] + rangeSuffix);
            rangeSetups[i] = setupTmp;
        }
        return rangeSetups;
    }
}
