package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JDialog;

public final class CalibrationDialog extends JDialog implements ActionListener {

    PGStatDevice measurementDevice;
    private JButton cancelButton;
    ProgressDialog controller;
    private String invalidObjectMessage = "Non valid measurement object. return";

    final class SetupBuilder {

        private CalibrationDialog owner;

        /**
         * Returns the bare channel setup, with nothing set, when the front end is neither
         * BasicFrontEnd nor AdvancedFrontEnd and the device is no SpgStatBase.
         */
        private PgStatSetup buildAmpCheck(PGStatDevice measurementDevice, int chEn, double amplitude, int gainRange) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);
            if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                return setup;
            } else {
                setup.setBandwidth(1);
                setup.setMeasureConfig(3);
                setup.setName(String.format("%.2f", amplitude) + "_AmpCheck");
                setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{0.0}, 3000, 0, 0.0, 1, 1, 0.0, 0.002);
                setup.addImpedanceLine(10.0, 10.0, 1, 1, 2.0, amplitude, 1, 30.0, 1);
                return setup;
            }
        }

        private PgStatSetup buildAmpCheckAlt(PGStatDevice measurementDevice, int chEn, double amplitude, int gainRange) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);
            // Unlike buildAmpCheck, SpgStat2301 devices are also accepted here; any other device
            // gets the bare channel setup back.
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setName(String.format("%.2f", amplitude) + "_AmpCheck");
                setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{0.0}, 4000, 0, 0.0, 1, 1, 0.0, 1.0);
                setup.addImpedanceLine(10.0, 10.0, 1, 1, 1.0, amplitude, 1, 10.0, 1);
            }

            return setup;
        }

        final PgStatSetup buildBiasCheckWithOption(PGStatDevice measurementDevice) {
            // && binds tighter than ||, so this is (front end present and range active) or device
            // range active. The cast assumes the front end is a PGStatDevice.
            if (measurementDevice.getFrontend() != null && ((PGStatDevice) measurementDevice.getFrontend()).isRangeActive() || measurementDevice.isRangeActive()) {
                PgStatSetup setup = setupForChannel(measurementDevice, 3);
                if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                    setup.setBandwidth(0);
                    setup.setMeasureConfig(1);
                    setup.setName("W2BiasCheck_");
                    setup.addPgStatBlock(0, 0, 3, 1, new double[]{0.0}, 500, 0, 0.0, 0, 1, 0.0, 0.05);
                }

                return setup;
            } else {
                MathDspUtils.printTimestamped("Device has no secondaryWork with BiasOption available");
                // Callers have to handle null when neither the front end nor the device has the
                // range active.
                return null;
            }
        }

        final PgStatSetup buildRelaisCheck(PGStatDevice measurementDevice, int gainRange, int config) {
            PgStatSetup setup;
            (setup = createSetup(measurementDevice)).setChannels(1);
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(1);
                if (config == 0) {
                    setup.setMeasureConfig(1);
                    setup.setName("2pt_RelaisCheck");
                } else if (config == 1) {
                    setup.setMeasureConfig(3);
                    setup.setName("3pt_RelaisCheck");
                } else if (config == 2) {
                    setup.setMeasureConfig(2);
                    setup.setName("4pt_RelaisCheck");
                } else {
                    // Only config 0 to 3 are accepted; any other value logs and returns null.
                    if (config != 3) {
                        MathDspUtils.printTimestamped("wrong measurement config");
                        return null;
                    }

                    setup.setMeasureConfig(4);
                    setup.setName("3ptSE_RelaisCheck");
                }

                setup.addPgStatBlock(0, 0, gainRange, 1, new double[]{1.0}, 3000, 0, 0.0, 0, 1, 0.0, 0.1);
            }

            return setup;
        }

        private PgStatSetup buildDiscardTest(PGStatDevice measurementDevice, int chEn, double[] voltageLevel, int gainRange, int discardCount) {
            PgStatSetup setup;
            (setup = createSetup(measurementDevice)).setChannels(chEn);
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(0);
                setup.setMeasureConfig(2);
                setup.setTiaBandwidth(0);
                setup.setName("DiscardTest_" + discardCount);

                int idx;
                // voltageLevel needs at least 7 entries, or an ArrayIndexOutOfBoundsException is
                // thrown.
                for (idx = 0; idx < 7; ++idx) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{voltageLevel[idx]}, 300, 0, 0.0, 0, 1, 0.0, 0.001);
                }

                // Levels are stepped up and then back down, giving 14 blocks with level 6 used
                // twice in the middle.
                for (idx = 6; idx != -1; --idx) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{voltageLevel[idx]}, 300, 0, 0.0, 0, 1, 0.0, 0.001);
                }
            }

            return setup;
        }

        private PgStatSetup buildBiasGainOffset(PGStatDevice measurementDevice, int gainRange) {
            if (measurementDevice.getFrontend() != null && ((PGStatDevice) measurementDevice.getFrontend()).isRangeActive() || measurementDevice.isRangeActive()) {
                PgStatSetup setup = setupForChannel(measurementDevice, 3);
                if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                    setup.setBandwidth(0);
                    setup.setMeasureConfig(2);
                    setup.setTiaBandwidth(2);
                    setup.setName("W2BiasGainOffset_");
                    setup.addPgStatBlock(0, 4, gainRange, 1, new double[]{0.0}, 1000, 0, 0.0, 0, 1, 0.0, 0.01);
                }

                return setup;
            } else {
                MathDspUtils.printTimestamped("Device has no secondaryWork with BiasOption available");
                return null;
            }
        }

        private PgStatSetup buildBiasCheckWide(PGStatDevice measurementDevice, int gainRange) {
            if (measurementDevice.getFrontend() != null && ((PGStatDevice) measurementDevice.getFrontend()).isRangeActive() || measurementDevice.isRangeActive()) {
                PgStatSetup setup = setupForChannel(measurementDevice, 3);
                if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                    setup.setBandwidth(0);
                    setup.setMeasureConfig(1);
                    setup.setName("W2BiasCheck_");
                    setup.addPgStatBlock(0, 0, gainRange, 1, new double[]{0.0}, 1000, 0, 0.0, 0, 1, 0.0, 0.1);
                }

                return setup;
            } else {
                MathDspUtils.printTimestamped("Device has no secondaryWork with BiasOption available");
                return null;
            }
        }

        /**
         * Returns null for a dac other than 1 or 2 and for DUT index 11 to 13; returns the setup
         * with nothing configured for unsupported devices.
         */
        final PgStatSetup buildRampTest(PGStatDevice measurementDevice, int chEn, double dut, int dutIndex, String dutLabel, int vGain, int cGainRange, int dac) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);
            int[] mode = new int[]{2};
            double[] scanRates = new double[]{0.05, 0.1, 0.5, 1.0, 2.0, 4.0, 6.0, 8.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0, 40.0, 45.0, 50.0, 100.0};
            double minVoltage = -2.0;
            double maxVoltage = 2.0;
            int[] measureTime = new int[18];
            double[] measureInterval = new double[18];

            int r;
            double tmp;
            for (r = 0; r < 18; ++r) {
                // With 8000.0 / scanRate truncated to int, 0.05 gives 160000 and 100.0 gives 80;
                // the interval below is derived from this unscaled value.
                measureTime[r] = (int)(8000.0 / scanRates[r]);
                // Interval is time / 1000 / 250, so 160000 gives 0.64 and 80 gives 0.00032, which
                // the floor below raises to 0.001.
                tmp = (double) measureTime[r] / 1000.0 / 250.0;
                if (tmp < 0.001) {
                    measureInterval[r] = 0.001;
                } else {
                    measureInterval[r] = tmp;
                }

                // The time is multiplied by 5 only after the interval is taken, so 0.05 ends at
                // 800000 while its interval stays 0.64.
                measureTime[r] *= 5;
            }

            if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                return setup;
            } else {
                setup.setBandwidth(0);
                setup.setTiaBandwidth(0);
                setup.setMeasureConfig(2);
                setup.setSettingMode(dac);
                String name = dutLabel + "_RampTest";
                // Only dac 2 (HS) and 1 (HR) are valid; the setting mode has already been set
                // before this check.
                if (dac == 2) {
                    name = name + "_HS";
                } else {
                    if (dac != 1) {
                        System.out.println("wrong DAC. Abort");
                        return null;
                    }

                    name = name + "_HR";
                }

                // chEn 3 is named Ch2 and every other value Ch1.
                if (chEn == 3) {
                    name = name + "_Ch2";
                } else {
                    name = name + "_Ch1";
                }

                setup.setName(name);
                // DUT indices 11 to 13 are rejected for this test
                if (dutIndex == 11 || dutIndex == 12 || dutIndex == 13) {
                    MathDspUtils.printTimestamped(this.owner.invalidObjectMessage);
                    return null;
                } else {
                    int i;
                    if (dutIndex == 0 || dutIndex == 1 || dutIndex == 2) {
                        if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd)) {
                            // The negative limit is only scaled when the front end is neither
                            // BasicFrontEnd nor AdvancedFrontEnd; otherwise it stays at -2.0 while
                            // the positive limit is scaled.
                            minVoltage = -4.0 / Math.pow(10.0, (double)(3 - dutIndex));
                        }

                        // For index 0 this gives 4 / 1000 = 0.004, for 1 it gives 0.04 and for 2
                        // it gives 0.4.
                        maxVoltage = 4.0 / Math.pow(10.0, (double)(3 - dutIndex));
                        tmp = maxVoltage * 2.0;

                        for (i = 0; i < 18; ++i) {
                            // These times replace the ones from the first loop, without the factor
                            // 5; with maxVoltage 0.4 and rate 0.05 it is (int)(0.8 / 0.05 * 1000)
                            // = 16000, while the intervals keep their earlier values.
                            measureTime[i] = (int)(tmp / scanRates[i] * 1000.0);
                        }
                    }

                    if (dutIndex == 9 && cGainRange == 9) {
                        minVoltage /= 10.0;
                        maxVoltage /= 10.0;
                        // Only the rates are divided here, so measureTime and measureInterval
                        // still belong to the undivided rates.
                        scanRates = MathUtil.divide(scanRates, 10.0);
                    }

                    // mode holds one entry, so this loop runs once with mode 2; the mode 1 branch
                    // below can run only if mode gets an entry of 1.
                    for (i = 0; i <= 0; ++i) {
                        if (chEn != 3) {
                            if (mode[i] == 0 || mode[i] == 2) {
                                for (r = 0; r < scanRates.length; ++r) {
                                    // Parameters are min, max, rate, min again, 0.0 and 1.0; one
                                    // block is added per scan rate, 18 in all, using the time and
                                    // interval at the same index.
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 2, new double[]{minVoltage, maxVoltage, scanRates[r], minVoltage, 0.0, 1.0}, measureTime[r], 0, 0.0, 0, 1, 0.0, measureInterval[r]);
                                }
                            }

                            double scaledMin;
                            double scaledMax;
                            double scaledRate;
                            if (mode[i] == 1) {
                                for (r = 0; r < scanRates.length; ++r) {
                                    // Dividing by dut gives scaled values; a dut of 0.0 yields
                                    // infinite or NaN values, as double division does not throw.
                                    scaledMin = minVoltage / dut;
                                    scaledMax = maxVoltage / dut;
                                    scaledRate = scanRates[r] / dut;
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 2, new double[]{scaledMin, scaledMax, scaledRate, scaledMin, 0.0, 1.0}, measureTime[r], 0, 0.0, 0, 1, 0.0, measureInterval[r]);
                                }
                            }
                        } else {
                            // With chEn 3 only modes 0 and 2 add blocks; mode 1 has no branch
                            // here.
                            if (mode[i] == 0 || mode[i] == 2) {
                                for (r = 0; r < scanRates.length; ++r) {
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 2, new double[]{minVoltage, maxVoltage, scanRates[r], minVoltage, 0.0, 1.0}, measureTime[r], 0, 0.0, 0, 1, 0.0, measureInterval[r]);
                                }
                            }
                        }
                    }

                    return setup;
                }
            }
        }

        /**
         * Returns null for a dac other than 1 or 2 and for DUT index 11 to 13; the three modes are
         * applied in the order 2, 0, 1.
         */
        final PgStatSetup buildDcSetpoints(PGStatDevice measurementDevice, int fwRevision, int chEn, double dut, int dutIndex, String dutLabel, int vGain, int cGainRange, int dac) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);
            int[] mode = new int[]{2, 0, 1};
            if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                return setup;
            } else {
                setup.setBandwidth(0);
                setup.setTiaBandwidth(0);
                setup.setMeasureConfig(2);
                setup.setSettingMode(dac);
                String name = dutLabel + "_DcSetpoints";
                if (dac == 2) {
                    name = name + "_HS";
                } else {
                    if (dac != 1) {
                        System.out.println("wrong DAC. Abort");
                        return null;
                    }

                    name = name + "_HR";
                }

                if (chEn == 3) {
                    name = name + "_Ch2";
                } else {
                    name = name + "_Ch1";
                }

                setup.setName(name);
                double[] voltageInkr = new double[]{-9.5, -6.0, -2.0, 2.0, 6.0, 9.5};
                int i;
                // From firmware 43 on, the finer 16-step table replaces the 6-step table, and the
                // scaling below replaces the front-end and DUT-index scaling in the else branch.
                if (fwRevision >= 43) {
                    voltageInkr = new double[]{-1.5, -1.35, -1.2, -1.0, -0.8, -0.6, -0.4, -0.2, 0.2, 0.4, 0.6, 0.8, 1.0, 1.2, 1.35, 1.5};
                    if (dutIndex == 2) {
                        // Index 2 uses a wider table with the same 16 steps.
                        voltageInkr = new double[]{-2.5, -2.25, -2.0, -1.65, -1.3, -1.0, -0.65, -0.3, 0.3, 0.65, 1.0, 1.3, 1.65, 2.0, 2.25, 2.5};
                    }

                    if (dutIndex != 7) {
                        if (dutIndex == 8) {
                            setup.setBandwidth(1);
                        }
                    } else {
                        setup.setBandwidth(1);
                    }

                    // Bandwidth 2 for index 9 is set after indices 7 and 8 set bandwidth 1; the
                    // index values are exclusive, so only one of them applies.
                    if (dutIndex == 9) {
                        setup.setBandwidth(2);
                        // With the factor 3.3, the outer step 1.5 becomes 4.95, and 0.495 if
                        // cGainRange is also 9.
                        voltageInkr = MathUtil.multiply(voltageInkr, 3.3);
                        if (cGainRange == 9) {
                            voltageInkr = MathUtil.divide(voltageInkr, 10.0);
                        }
                    }
                } else {
                    if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd) {
                        // Before firmware 43, BasicFrontEnd or AdvancedFrontEnd use one fifth of
                        // the table, so 9.5 becomes 1.9.
                        voltageInkr = MathUtil.divide(voltageInkr, 5.0);
                    }

                    if (dutIndex == 0 || dutIndex == 1 || dutIndex == 2) {
                        if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd)) {
                            // For index 0, 9.5 / 1000 * 2 = 0.019; for index 2 it is 9.5 / 10 * 2
                            // = 1.9.
                            voltageInkr = MathUtil.multiply(MathUtil.divide(voltageInkr, Math.pow(10.0, (double)(3 - dutIndex))), 2.0);
                        }
                    }

                    if (dutIndex == 9 && cGainRange == 9) {
                        voltageInkr = MathUtil.divide(voltageInkr, 10.0);
                    }
                }

                int j;
                if (vGain == 1) {
                    // Voltage gain 1 divides all steps by 100 after every other scaling, for both
                    // firmware branches.
                    voltageInkr = MathUtil.divide(voltageInkr, 100.0);
                    setup.setVoltageGain(vGain);
                    if (measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
                        setup.setBandwidth(1);
                    }
                }

                // DUT indices 11 to 13 are rejected for this test
                if (dutIndex == 11 || dutIndex == 12 || dutIndex == 13) {
                    MathDspUtils.printTimestamped(this.owner.invalidObjectMessage);
                    return null;
                } else {
                    for (i = 0; i < 3; ++i) {
                        if (chEn != 3) {
                            if (mode[i] == 2) {
                                double[] voltages = voltageInkr;
                                int count = voltageInkr.length;

                                for (j = 0; j < count; ++j) {
                                    Double setValue = voltages[j];
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 1, new double[]{setValue}, 1500, 0, 0.0, 0, 1, 0.0, 0.005);
                                }
                            } else if (mode[i] == 1) {
                                // Current set points are the voltage steps divided by dut; a dut
                                // of 0.0 yields infinite or NaN values.
                                double[] currents = MathUtil.divide(voltageInkr, dut);
                                int count = currents.length;

                                for (j = 0; j < count; ++j) {
                                    Double setValue = currents[j];
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 1, new double[]{setValue}, 1500, 0, 0.0, 0, 1, 0.0, 0.005);
                                }
                            } else if (mode[i] == 0) {
                                // Mode 0 walks the table from last to first, so the steps go in
                                // the reverse order of mode 2.
                                for (j = voltageInkr.length - 1; j != -1; --j) {
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 1, new double[]{voltageInkr[j]}, 1500, 0, 0.0, 0, 1, 0.0, 0.005);
                                }
                            }
                        } else {
                            // For chEn 3, mode 1 adds no blocks, so that channel gets only the
                            // mode 2 and mode 0 sweeps.
                            if (mode[i] == 0) {
                                for (j = voltageInkr.length - 1; j != -1; --j) {
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 1, new double[]{voltageInkr[j]}, 1500, 0, 0.0, 0, 1, 0.0, 0.005);
                                }
                            }

                            if (mode[i] == 2) {
                                for (j = 0; j < voltageInkr.length; ++j) {
                                    setup.addPgStatBlock(0, mode[i], cGainRange, 1, new double[]{voltageInkr[j]}, 1500, 0, 0.0, 0, 1, 0.0, 0.005);
                                }
                            }
                        }
                    }

                    return setup;
                }
            }
        }
    }
}
