package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.Utils;

/**
 * Dialog that runs the device test and calibration steps.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {

    private JButton actionButton;
    boolean running = false;
    ProgressDialog controller;
    MainController mainController;

    private JButton cancelButton;

    DataStore dataStore = new DataStore();

    private ConfigState configState = new ConfigState();

    String closeMessage = "close Multimeter connection / open Mux";

    PGStatDevice hardwareDevice;
    PGStatDevice measurementDevice;

    /**
     * Helper class for confirming the correct functionality of the box
     * after various calibration/check functions.
     */
    final class ResultEvaluator {

        /**
         * Writes the MAC address and IP settings to the device, lets it restart
         * and reconnects to it.
         *
         * @param mac        MAC address to set
         * @param connInt    connection type, 1 reconnects after the restart
         * @param comPort_ip COM port or IP address used for reconnecting
         * @return false if reconnecting timed out
         */
        private boolean connectDut(String mac, int connInt, String comPort_ip) {

            // One-element holder written by the worker thread and read after join; starts as true.
            final Vector pass;
            pass = new Vector();
            pass.add(true);

            Thread setID = new Thread() {
                public void run() {

                    dataStore.setMacAddress(mac);

                    hardwareDevice.clearIpSettings();

                    sendWordCommand(PGStatDevice.buildSelectOptionCmd(1));
                    int[] ip = hardwareDevice.getIpSettings();

                    sendWordCommand(PGStatDevice.buildIpCmd(3, new int[]{0}));
                    sendWordCommand(PGStatDevice.buildIpCmd(1, ip));
                    sendWordCommand(PGStatDevice.buildCommand144());
                    sendWordCommand(PGStatDevice.buildIntervalCmd(5));
                    sendWordCommand(PGStatDevice.buildCommand144());

                    // Gives the device time to apply the new settings before the status request.
                    Utils.sleep(1000);

                    sendWordCommand(PGStatDevice.buildGetStatusCmd());

                    int timeout = 100;

                    
                    // With connInt 1 the link is deliberately dropped and rebuilt ten times; only
                    // the first three tries disconnect and wait 5 s, the later ones just confirm
                    // the link stays up.
                    if (connInt == 1) {
                        for (int i = 0; i < 10; i++) {
                            timeout = 200;
                            if (i < 3) {
                                    
                                    mainController.getConnection().disconnect();
                                    Utils.sleep(100);
                                    mainController.getConnection().isConnected();
                                    

                                    Utils.sleep(5000);
                                } // add time for reestablishing connection
                            
                            boolean connected;
                           
                            
                            // Assignment inside the condition keeps the last connection state for
                            // the log line below; the loop stops once connected or after about 200
                            // tries with 100 ms pauses.
                            while (!(connected = mainController.getConnection().isConnected()) && (timeout-- > 0)) {
                                
                                    mainController.getConnection().connect(comPort_ip, 5000);

                                    Utils.sleep(100);
                                
                            }
                            if(i<3)
                            System.out.println("Reconnection try " + (i + 1) + ": " + Boolean.toString(connected));
                            // timeout is -1 after the loop only when every try failed, so this
                            // also accepts a link that came up on the very last check.
                            if (timeout > 0 || mainController.getConnection().isConnected()) {

                            } else {
                                System.err.println("Timeout exceeded at reconnection try " + (i + 1));
                                pass.set(0, false);
                                return;
                            }
                            Utils.sleep(1000);
                        }
                    
                    }

                   

                    // For connInt other than 1 timeout stays 100, so this branch is taken only
                    // after the reconnect loop; any timeout there already returned early with pass
                    // set to false.
                    if (timeout <= 0) {
                        Utils.showMessage("Could not connect! Connection timeout!");
                        controller.setAborted(true);
                        
                    } else  {
                    
                        System.out.println("connected to " + comPort_ip);

                        int pingCount = 0;
                        // Up to five failed pings each trigger a full disconnect and reconnect
                        // before the final commands are sent regardless of the ping result.
                        while ((pingCount < 5) && (!sendWordCommand(PGStatDevice.buildPingCmd()))) {
                            pingCount++;
                            timeout = 200;
                            
                                mainController.getConnection().disconnect();
                                Utils.sleep(100);
                            
                            
                            while (!mainController.getConnection().isConnected() && (timeout-- > 0)) {
                                
                                    mainController.getConnection().connect(comPort_ip, 5000);
                                    Utils.sleep(100);
                                
                            }
                        }

                        Utils.sleep(1000);
                        sendWordCommand(PGStatDevice.buildIpCmd(3, new int[]{1}));
                        sendWordCommand(PGStatDevice.buildIntervalCmd(60));
                        sendWordCommand(PGStatDevice.buildCommand144());
                    }

                }
            };
            // The work runs on its own thread but is joined at once, so the caller blocks until it
            // finishes.
            setID.start();
            try {
                setID.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();;
            }

            // The worker thread cannot return a value, so its verdict travels through this
            // one-element vector; it starts true and is only ever set to false, so a run that ends
            // without a failure reports success.
            return pass.get(0).equals(true);
        }

        /**
         * Evaluates the pulse test recordings against the given limits and
         * saves the measured, ideal and difference signals.
         *
         * @param rootSavePath root folder of the recorded data
         * @param id           test id used in the output folder name
         * @param thresholds   relative limit in percent and absolute limit
         * @return false if a deviation exceeds the limits
         */
        private boolean checkPulseTest(String rootSavePath, String id, double[] thresholds) {
            
            final Vector pass;

            pass = new Vector();
            pass.add(true);
            
            Thread auswertung;

            auswertung = new Thread() {
                public void run() {

                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    Signal[] sMeas = new Signal[2 * setups.size()];
                    Signal[] sDiff = new Signal[setups.size() + 1];
                    Signal[] sAbsRelDiff = new Signal[setups.size() + 1];
                    Signal[] sVsetDiff = new Signal[setups.size() + 1];
                    Signal[] sVsetAbsRelDiff = new Signal[setups.size() + 1];

                    for (int i = 0; i < setups.size(); i++) {
                        Matrix m = (Matrix) mats.get(i);
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        
                        String s = extractMatSetup(m, setup);

                        // A setup that does not match its recording ends the whole evaluation with
                        // no files saved; pass keeps its current value, so this alone does not
                        // report failure.
                        if (s == null) {
                            return;
                        }
                        
                        int pgStatRowCount = setup.getTotalBlockCount();
                        
                        // The last block of the setup describes the pulse: row 2 holds the mode,
                        // row 3 its parameters.
                        int mode = (int) setup.getBlockAt(pgStatRowCount - 1)[2][0];
                        
                        double[] params = setup.getBlockAt(pgStatRowCount - 1)[3];
                        

                        double[][] pulseVoltage = computeVoltageError(m, mode, params);

                        // Outliers are removed before the limits are checked, so single spikes do
                        // not fail the test.
                        double[] diffNoOutlier = FilterUtils.removeOutliers(pulseVoltage[1], 2.0, 3, 0.0);

                        double[] absRelDiffNoOutlier = MathUtil.absolute(MathUtil.divide(MathUtil.divide(diffNoOutlier, pulseVoltage[0]), 100.0));

                        double[] time = null;
                        double[] voltage = null;

                        String[] labels = m.getLabels();
                        int counter = 0;

                        // Stops as soon as both the time and the voltage column are found; if
                        // either is missing it stays null and is passed to Signal as such.
                        for (int j1 = 0; j1 < labels.length && counter != 2; j1++) {
                            if (labels[j1].equals("Time [ms]")) {
                                time = m.getColumn(j1);
                                counter++;
                            }

                            if (labels[j1].equals("Voltage [V]")) {
                                voltage = m.getColumn(j1);
                                counter++;
                            }
                        }

                        for (int j1 = 0; j1 < pulseVoltage[0].length; j1++) {
                            // relative deviation above the limit
                            if (absRelDiffNoOutlier[j1] > thresholds[0] && Math.abs(pulseVoltage[0][j1] * thresholds[0] / 100) >= thresholds[1]) {
                                pass.set(0, false);
                            }

                            // absolute deviation above the limit for set values near zero
                            if (Math.abs(pulseVoltage[0][j1] * thresholds[0] / 100) < 0.001 && Math.abs(diffNoOutlier[j1]) > thresholds[1]) {
                                pass.set(0, false);
                            }
                        }

                        sMeas[2 * i] = new Signal(time, voltage, "measurement");
                        sMeas[2 * i + 1] = new Signal(time, pulseVoltage[0], "ideal");

                        sDiff[i] = new Signal(time, pulseVoltage[1], "diff");
                        // Index i + 1 is overwritten by the next setup's raw signal, so only the
                        // last setup keeps its outlier-free entry; all five arrays share this
                        // layout.
                        sDiff[i + 1] = new Signal(time, diffNoOutlier, "diffNoOutlier");

                        sAbsRelDiff[i] = new Signal(time, pulseVoltage[2], "absRelDiff");
                        sAbsRelDiff[i + 1] = new Signal(time, absRelDiffNoOutlier, "absRelDiffNoOutlier");

                        sVsetDiff[i] = new Signal(pulseVoltage[0], pulseVoltage[1]);
                        sVsetDiff[i + 1] = new Signal(pulseVoltage[0], diffNoOutlier);

                        sVsetAbsRelDiff[i] = new Signal(pulseVoltage[0], pulseVoltage[2]);
                        sVsetAbsRelDiff[i + 1] = new Signal(pulseVoltage[0], absRelDiffNoOutlier);
                    }
                    
                    
                    // All five arrays go to the same folder and name; whether later calls replace
                    // earlier files depends on saveSignalArray.
                    DataStore.saveSignalArray(rootSavePath, "PulseTest_" +id +"\\pulseTestSignals", sMeas);
                    DataStore.saveSignalArray(rootSavePath, "PulseTest_" +id +"\\pulseTestSignals", sDiff);
                    DataStore.saveSignalArray(rootSavePath, "PulseTest_" +id +"\\pulseTestSignals", sAbsRelDiff);
                    DataStore.saveSignalArray(rootSavePath, "PulseTest_" +id +"\\pulseTestSignals", sVsetDiff);
                    DataStore.saveSignalArray(rootSavePath, "PulseTest_" +id +"\\pulseTestSignals", sVsetAbsRelDiff);
                }
            };
            
            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();;
            }

            return pass.get(0).equals(true);
        }


        /**
         * plot the precision range data
         *
         * @param measurementDevice device whose ranges are plotted
         * @param dutLabels dut names
         * @param dutValues dut values
         */
        private void plotPrecRanges(PGStatDevice measurementDevice, String[] dutLabels, double[] dutValues) {
            // Setup names are expected as prefix_range_dut, where range is 1-based and dut matches
            // one of dutLabels.
            ArrayList tmpSetupNodeList = dataStore.findSetupNodes("PrecRange");

            int setups = tmpSetupNodeList.size();
            int rCount = 0;
            // With a frontend attached, its range count is used instead of the device's own.
            if (measurementDevice.getFrontend() != null) {
                rCount = ((PGStatDevice) measurementDevice.getFrontend()).getRangeCount();
            } else {
                rCount = measurementDevice.getRangeCount();
            }

            FrequencySpectrum[][][] specs = new FrequencySpectrum[rCount][dutValues.length][];

            for (int i = 0; i < rCount; i++) {
                for (int j = 0; j < setups; j++) {
                    PgStatSetup userObject = (PgStatSetup) ((DefaultMutableTreeNode) tmpSetupNodeList.get(j)).getUserObject();
                    String s = userObject.getName2();
                    String[] tmp = s.split("_");
                    if (Integer.parseInt(tmp[1]) == i + 1) {

                        int tmpIndex = 0;
                        for (int k = 0; k < dutLabels.length; k++) {
                            if (tmp[2].equals(dutLabels[k])) {
                                // A name whose dut part matches no label falls back to index 0.
                                tmpIndex = k;
                                break;
                            }
                        }

                        int totalSpecCount = ((DefaultMutableTreeNode) tmpSetupNodeList.get(j)).getChildAt(0).getChildCount();
                        specs[i][tmpIndex] = new FrequencySpectrum[totalSpecCount];

                        for (int k = 0; k < totalSpecCount; k++) {
                            specs[i][tmpIndex][k] = (FrequencySpectrum) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) tmpSetupNodeList.get(j)).getChildAt(0).getChildAt(k)).getUserObject();
                        }

                    }
                }
                // Frequencies come from the first range and first DUT for every plot, so
                // specs[0][0] must be filled before the first loop pass ends.
                double[] frequency = specs[0][0][0].getFrequencies();

                if (specs[i] != null) {
                    SurfacePlot surfPlot = SpectrumStatistics.buildSurfacePlot(
                            MathUtil.logSpace(frequency[0], frequency[frequency.length - 1], 200),
                            MathUtil.logSpace(0.1, 2e9, 200),
                            specs[i], true);

                    PlotWindow o1 = new PlotWindow(surfPlot);
                    o1.show();
                }
            }
        }

        /**
         * Checks that the measured magnitude rises over the TIA bandwidth
         * settings in setup order and saves the result table.
         *
         * @param rootSavePath root folder of the recorded data
         * @param id           test id used in the output folder name
         * @return false if the magnitudes do not rise
         */
        final boolean checkTiaBandwidth(final String rootSavePath, final String id) {

            final Vector pass;

            pass = new Vector();
            pass.add(true);
            
            

            Thread auswertung = new Thread("Auswertung") {
                public void run() {

                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    ArrayList specs = DataStore.loadSpecs(rootSavePath);

                    double[] absVal = new double[setups.size()];

                    String[] tiaBW = new String[setups.size()];
                    String[] tiaBWLabel = new String[]{"high", "normal", "low"};

                    String dataPanel1 = "";


                    for (int i = 0; i < setups.size(); i++) {
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        // Spectra are stored setup after setup in equal groups; e.g. 30 spectra
                        // over 3 setups gives 10 per setup, and integer division drops any
                        // remainder.
                        int totalSpecCount = specs.size() / setups.size();
                        FrequencySpectrum[][] specsSorted = new FrequencySpectrum[setups.size()][totalSpecCount];

                        for (int j = 0; j < totalSpecCount; j++) {
                            specsSorted[i][j] = ((FrequencySpectrum) specs.get(totalSpecCount * i + j));
                            // Each setup keeps the magnitude of the first frequency of its last
                            // spectrum.
                            absVal[i] = specsSorted[i][j].getAbsoluteValues()[0];
                            // getTiaBandwidth must be 0, 1 or 2 to index high, normal and low.
                            tiaBW[i] = tiaBWLabel[setup.getTiaBandwidth()];
                        }
                        // Each line is DUT, bandwidth label and magnitude with three significant
                        // digits; 0x2126 is the ohm sign.
                        dataPanel1 += "100k" + (char) 0x2126 + "\t" + tiaBW[i] + "\t" + Utils.formatScientific(absVal[i], 3) + "\n";

                    }

                    // Needs at least three setups, ordered high, normal, low; a correct bandwidth
                    // setting makes the magnitude rise strictly across them.
                    if (absVal[0] < absVal[1] && absVal[1] < absVal[2]) {
                        dataPanel1 += "\n" + "\nTiaBandwidthSettings work!";
                    } else {
                        dataPanel1 += "\n" + "\nTiaBandwidthSettings DO NOT work!";
                        pass.set(0, false);
                    }

                    String headerPanel1 = "DUT" + "\t" + "TiaBW" + "\t" + "AbsValue";
                    DataStore.writeTextFile(rootSavePath, "TIA_BW_"+id, "TIA_BW_Data", headerPanel1+"\n"+dataPanel1);
                    
                }

            };


            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();;
            }

            return pass.get(0).equals(true);
        }
    }

    /** Test steps of the procedure. */
    enum TestType {
        DEVICE_ID,
        MAC_ADRESS,
        LOG_LUT,
        RE_INPUT_BIAS,
        VOLTAGE_GAINSTAGE_TEST,
        CTRLAMP_BW_TEST,
        CTRLAMP_INTEGRATOR_TEST,
        COMPLIANCE_TEST,
        TIA_CAPLOAD_CH1,
        TIA_CAPLOAD_CH2,
        DC_TEST,
        DC_TEST_CH2,
        AMPLITUDE_TEST,
        TIA_BW_TEST,
        PULSE_TEST,
        W2_BIAS_TEST,
        NTC_TEST,
        FRONTEND_RELAIS_TEST;
    };
}
