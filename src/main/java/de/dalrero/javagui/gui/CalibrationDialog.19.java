package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import java.awt.event.ActionListener;
import javax.swing.JDialog;

public final class CalibrationDialog extends JDialog implements ActionListener {

    PGStatDevice hardwareDevice;
    PGStatDevice secondaryDevice;
    int channelCount;
    ProgressDialog controller;

    /**
     * Builds the test setups and the firmware step indices for the calibration tests
     */
    final class ConfigState {

        /**
         * Returns one row per setup, each row a one-element array holding what the setup factory
         * builds; the row count follows the chosen test, not a fixed size. An unlisted test kind
         * falls to the default branch and returns null, so callers must handle null. Per-DUT tests
         * read gainRanges[i] in step with dutIndices[i], so gainRanges must be at least as long as
         * dutIndices; single-setup tests only read index 0 of both.
         */
        final Object[][] buildSetups(
                CalibrationTestKind pruefTest,
                int[] dutIndices,
                int chEn,
                double[] duts,
                double[] w2Bias,
                double[] amplitude,
                int dacGainOffsetTime,
                double[] setValuesXDAC,
                double[] setValuesXDAC_Check,
                double[] voltageGainOffset_x1,
                double[] voltageGainOffset_x100,
                int voltageGainOffsetTime,
                int[] gainRanges,
                double[] voltageGainOffset_x1_check,
                double[] voltageGainOffset_x100_check) {
            Object[][] setups = null;

            switch (pruefTest) {
                case COMPLIANCE_CURRENT_TEST:
                case COMPLIANCE_VOLTAGE_TEST:
                    // COMPLIANCE_VOLTAGE_TEST passes mode 1 and COMPLIANCE_CURRENT_TEST passes
                    // mode 0 to the same setup builder.
                    int mode = pruefTest.equals(CalibrationTestKind.COMPLIANCE_VOLTAGE_TEST) ? 1 : 0;
                    setups = new Object[dutIndices.length][];
                    for (int i = 0; i < dutIndices.length; i++) {
                        setups[i] = new Object[]{setupFactory.createComplianceSetup(
                                hardwareDevice, chEn, dutIndices[i],
                                Multiplexer.getMuxNumber(dutIndices[i]), gainRanges[i], mode)};
                    }
                    break;
                case AMPLITUDE_GAIN_OFFSET:
                    // One setup per amplitude, all at the first gain range; an empty amplitude
                    // array gives an empty, non-null result.
                    setups = new Object[amplitude.length][];
                    for (int i = 0; i < amplitude.length; i++) {
                        setups[i] = new Object[]{setupFactory.buildAmpCheckAlt(hardwareDevice, chEn,
                                amplitude[i], gainRanges[0])};
                    }
                    break;
                case DC_TEST_CH1:
                case DC_TEST_CH2:
                case DC_TEST_HS_CH1:
                case DC_TEST_HS_CH2:
                    // DC_TEST_HS_CH1 and DC_TEST_HS_CH2 pass speed 2 and the other DC tests pass
                    // speed 1, so a new high-speed DC variant has to be added to this condition as
                    // well as to the case labels.
                    int speed = (pruefTest == CalibrationTestKind.DC_TEST_HS_CH1
                            || pruefTest == CalibrationTestKind.DC_TEST_HS_CH2) ? 2 : 1;

                    setups = new Object[dutIndices.length][];
                    for (int i = 0; i < dutIndices.length; i++) {
                        // duts is indexed by the DUT index itself, not by the loop counter, so
                        // duts must have at least max(dutIndices)+1 entries; for example
                        // dutIndices {0, 3} reads duts[0] and duts[3].
                        setups[i] = new Object[]{setupFactory.buildDcSetpoints(
                                hardwareDevice, channelCount, chEn, duts[dutIndices[i]],
                                dutIndices[i], Multiplexer.getMuxNumber(dutIndices[i]), 0, gainRanges[i], speed)};
                    }
                    break;
                case TIA_BW_TEST:
                    int[] tiaBandwidthSettings = new int[]{0, 1, 2};
                    setups = new Object[tiaBandwidthSettings.length][];
                    for (int i = 0; i < tiaBandwidthSettings.length; i++) {
                        setups[i] = new Object[]{
                            setupFactory.buildTiaBandwidthTest(hardwareDevice, chEn,
                                dutIndices[0], Multiplexer.getMuxNumber(dutIndices[0]),
                                tiaBandwidthSettings[i], gainRanges[0])
                        };
                    }
                    break;
                case PULSE_TEST:
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildShortPulseSetup(hardwareDevice, chEn,
                            dutIndices[0], Multiplexer.getMuxNumber(dutIndices[0]), gainRanges[0])
                    };
                    break;
                case W2_BIAS_GAIN_OFFSET_TEST:
                    // Only the number of w2Bias entries is used here; every row is built with the
                    // same arguments, since the bias values are not passed to the factory.
                    setups = new Object[w2Bias.length][];

                    for (int i = 0; i < w2Bias.length; i++) {
                        setups[i] = new Object[]{setupFactory.buildBiasGainOffset(hardwareDevice, gainRanges[0])};
                    }
                    break;
                case CTRLAMP_INTEGRATOR_TEST:
                    setups = new Object[2][];
                    int[] settings_ctrlAmp = new int[]{0, 1};
                    for (int i = 0; i < 2; i++) {
                        // Every row uses the same fixed arguments, 0 and 20000, and differs only
                        // in the control amplifier setting, 0 or 1.
                        setups[i] = new Object[]{setupFactory.buildCtrlAmpConfigTest(
                            hardwareDevice, chEn, 0, settings_ctrlAmp[i], 0, 20000, gainRanges[0])
                        };
                    }
                    break;
                case CTRLAMP_BW_TEST:
                    setups = new Object[3][];
                    settings_ctrlAmp = new int[]{0, 1, 2};
                    for (int i = 0; i < 3; i++) {
                        setups[i] = new Object[]{setupFactory.buildCtrlAmpBandwidthTest(
                            hardwareDevice, chEn, settings_ctrlAmp[i], gainRanges[0])
                        };
                    }
                    break;
                case VOLTAGE_GAINSTAGE_TEST:
                    setups = new Object[4][];
                    // Each gain stage setting appears twice, so four setups are built from
                    // settings 0, 0, 1, 1 in that order.
                    int[] vGainStageSettings = new int[]{0, 0, 1, 1};
                    for (int i = 0; i < 4; i++) {
                        setups[i] = new Object[]{setupFactory.buildVoltageGainMeasTest(
                            hardwareDevice, chEn, vGainStageSettings[i], gainRanges[0])
                        };
                    }
                    break;
                case VOLTAGE_GAIN_OFFSET_X1: {
                    setups = new Object[1][];
                    // VOLTAGE_GAIN_OFFSET_X1 and its check variant pass 0, while the X100 variants
                    // pass 1; the check variants differ only in which value array they use.
                    setups[0] = new Object[]{
                        setupFactory.buildVoltageMeasurementGainOffset(
                            hardwareDevice, chEn, voltageGainOffset_x1, voltageGainOffsetTime,
                            0, gainRanges[0])
                    };
                    break;
                }
                case VOLTAGE_GAIN_OFFSET_X100: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildVoltageMeasurementGainOffset(
                            hardwareDevice, chEn, voltageGainOffset_x100, voltageGainOffsetTime,
                            1, gainRanges[0])
                    };
                    break;
                }
                case CURRENT_GAIN_OFFSET_CH1:
                case CURRENT_GAIN_OFFSET_CH2:
                    setups = new Object[dutIndices.length][];
                    for (int i = 0; i < dutIndices.length; i++) {
                        // Unlike the compliance tests above, this overload also takes channelCount
                        // and no mode argument; the check variants below build identical setups.
                        setups[i] = new Object[]{setupFactory.createComplianceSetup(
                                hardwareDevice, channelCount, chEn, dutIndices[i],
                                Multiplexer.getMuxNumber(dutIndices[i]), gainRanges[i])
                        };
                    }

                    break;
                case HRDAC_GAIN_OFFSET: {
                    setups = new Object[1][];
                    // HRDAC and HSDAC use different builders but the same value array and time;
                    // the check cases only swap in setValuesXDAC_Check.
                    setups[0] = new Object[]{
                        setupFactory.buildHrDacGainOffset(hardwareDevice, chEn, Multiplexer.getMuxNumber(dutIndices[0]),
                            setValuesXDAC, dacGainOffsetTime, gainRanges[0])};
                    break;
                }
                case HSDAC_GAIN_OFFSET: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildHsDacGainOffset(hardwareDevice, chEn, Multiplexer.getMuxNumber(dutIndices[0]),
                            setValuesXDAC, dacGainOffsetTime, gainRanges[0])};
                    break;
                }
                case HRDAC_GAIN_OFFSET_CHECK: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildHrDacGainOffset(hardwareDevice, chEn, Multiplexer.getMuxNumber(dutIndices[0]),
                            setValuesXDAC_Check, dacGainOffsetTime, gainRanges[0])};
                    break;
                }
                case HSDAC_GAIN_OFFSET_CHECK: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildHsDacGainOffset(hardwareDevice, chEn, Multiplexer.getMuxNumber(dutIndices[0]),
                            setValuesXDAC_Check, dacGainOffsetTime, gainRanges[0])};
                    break;
                }

                case IMPEDANCE_TEST:
                    setups = new Object[dutIndices.length][];
                    for (int i = 0; i < dutIndices.length; i++) {
                        setups[i] = new Object[]{setupFactory.buildImpedanceCheck(
                                hardwareDevice, chEn, dutIndices[i],
                                Multiplexer.getMuxNumber(dutIndices[i]), gainRanges[i])
                        };
                    }

                    break;

                case HEAT_UP:
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        SetupBuilder.buildHeatUpSetup(hardwareDevice)
                    };
                    break;

                case VOLTAGE_GAIN_OFFSET_X1_CHECK: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildVoltageMeasurementGainOffset(
                            hardwareDevice, chEn, voltageGainOffset_x1_check, voltageGainOffsetTime,
                            0, gainRanges[0])
                    };
                    break;
                }
                case VOLTAGE_GAIN_OFFSET_X100_CHECK: {
                    setups = new Object[1][];
                    setups[0] = new Object[]{
                        setupFactory.buildVoltageMeasurementGainOffset(
                            hardwareDevice, chEn, voltageGainOffset_x100_check, voltageGainOffsetTime,
                            1, gainRanges[0])
                    };
                    break;
                }
                case CURRENT_GAIN_OFFSET_CH1_CHECK:
                case CURRENT_GAIN_OFFSET_CH2_CHECK:
                    setups = new Object[dutIndices.length][];
                    for (int i = 0; i < dutIndices.length; i++) {
                        setups[i] = new Object[]{setupFactory.createComplianceSetup(
                                hardwareDevice, channelCount, chEn, dutIndices[i],
                                Multiplexer.getMuxNumber(dutIndices[i]), gainRanges[i])
                        };
                    }

                    break;
                default:
                    break;
            }
            return setups;
        }

        /**
         * Maps a firmware test kind to the setup indices it runs. The listed kinds return fixed
         * indices whatever calibration test is chosen; indices may repeat, as in
         * EPSILON_CURRENT_TEST where 9 appears three times, meaning that setup is used more than
         * once.
         */
        private int[] firmwareTestSettings(ExtendedTestKind fwTest) {
            int[] setupIndizes;

            //some special tests we know which test they call (independent of the chosen test)
            //and which setups from this are used
            if (fwTest.equals(ExtendedTestKind.LINECHANGE_CONST_TEST)) {
                setupIndizes = new int[]{11};
            } else if (fwTest.equals(ExtendedTestKind.LINECHANGE_CYCLIC_TEST)) {
                setupIndizes = new int[]{11};
            } else if (fwTest.equals(ExtendedTestKind.RAMP_HR_TEST)) {
                setupIndizes = new int[]{4, 5};
            } else if (fwTest.equals(ExtendedTestKind.RAMP_HS_TEST)) {
                setupIndizes = new int[]{4, 5};
            } else if (fwTest.equals(ExtendedTestKind.EPSILON_VOLTAGE_TEST)) {
                setupIndizes = new int[]{5};
            } else if (fwTest.equals(ExtendedTestKind.EPSILON_CURRENT_TEST)) {
                setupIndizes = new int[]{2, 4, 5, 6, 7, 8, 9, 9, 9};
            } else {//in this case, it can depend on the chosen test

                //select the corresponding calibration test for the fimware test
                CalibrationTestKind match = null;
                // The match is by identical toString text, so a firmware kind only finds a
                // calibration kind whose name is spelled exactly the same. The loop does not stop
                // at the first hit, so the last match wins. With no match, null is passed on to
                // getSetupIndices.
                for (CalibrationTestKind localtest : CalibrationTestKind.values()) {
                    if (localtest.toString().equals(fwTest.toString())) {
                        match = localtest;
                    }
                }
                setupIndizes = getSetupIndices(match);
            }

            return setupIndizes;
        }
    }

    /**
     * Types of calibration tests.
     */
    enum TestType {
    DEVICE_ID, MAC_ADRESS, LOG_LUT,
    /**
     * The declaration order sets each constant's ordinal and the order values() returns, so
     * inserting or reordering constants shifts both.
     */
    RE_INPUT_BIAS, VOLTAGE_GAINSTAGE_TEST, CTRLAMP_BW_TEST, CTRLAMP_INTEGRATOR_TEST, COMPLIANCE_TEST,
    TIA_CAPLOAD_CH1, TIA_CAPLOAD_CH2, DC_TEST, DC_TEST_CH2, AMPLITUDE_TEST, TIA_BW_TEST, PULSE_TEST, W2_BIAS_TEST, NTC_TEST,
    FRONTEND_RELAIS_TEST
}

    Multiplexer tester = new Multiplexer();
    SetupBuilder setupFactory = new SetupBuilder();
}
