package de.dalrero.javagui.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.tester.DeviceTester;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener {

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
    }

    enum CalibrationTestKind {

        LOG_LUT,
        HEAT_UP,
        RE_INPUT_BIAS,
        VOLTAGE_GAINSTAGE_TEST,
        HRDAC_GAIN_OFFSET,
        HRDAC_GAIN_OFFSET_CHECK,
        W2_BIAS_GAIN_OFFSET_TEST,
        AMPLITUDE_GAIN_OFFSET,
        HSDAC_GAIN_OFFSET,
        HSDAC_GAIN_OFFSET_CHECK,
        VOLTAGE_GAIN_OFFSET_X1,
        VOLTAGE_GAIN_OFFSET_X100,
        VOLTAGE_GAIN_OFFSET_X1_CHECK,
        VOLTAGE_GAIN_OFFSET_X100_CHECK,
        CTRLAMP_BW_TEST,
        CTRLAMP_INTEGRATOR_TEST,
        COMPLIANCE_CURRENT_TEST,
        COMPLIANCE_VOLTAGE_TEST,
        TIA_BW_TEST,
        NTC_TEST,
        CURRENT_GAIN_OFFSET_CH1,
        CURRENT_GAIN_OFFSET_CH2,
        CURRENT_GAIN_OFFSET_CH1_CHECK,
        CURRENT_GAIN_OFFSET_CH2_CHECK,
        DC_TEST_CH1,
        DC_TEST_CH2,
        DC_TEST_HS_CH1,
        DC_TEST_HS_CH2,
        PULSE_TEST,
        IMPEDANCE_TEST;
    }

    enum ExtendedTestKind {

        VOLTAGE_GAINSTAGE_TEST,
        CTRLAMP_BW_TEST,
        CTRLAMP_INTEGRATOR_TEST,
        COMPLIANCE_CURRENT_TEST,
        COMPLIANCE_VOLTAGE_TEST,
        TIA_BW_TEST,
        NTC_TEST,
        W2_BIAS_GAIN_OFFSET_TEST,
        HRDAC_GAIN_OFFSET,
        AMPLITUDE_GAIN_OFFSET,
        CURRENT_GAIN_OFFSET_CH1,
        CURRENT_GAIN_OFFSET_CH2,
        HSDAC_GAIN_OFFSET,
        CURRENT_GAIN_OFFSET_CH1_CHECK,
        CURRENT_GAIN_OFFSET_CH2_CHECK,
        DC_TEST_CH1,
        DC_TEST_CH2,
        DC_TEST_HS_CH1,
        DC_TEST_HS_CH2,
        RAMP_HR_TEST,
        RAMP_HS_TEST,
        PULSE_TEST,
        LINECHANGE_CYCLIC_TEST,
        LINECHANGE_CONST_TEST,
        EPSILON_VOLTAGE_TEST,
        EPSILON_CURRENT_TEST;
    }

    MainController controller2;
    PGStatDevice hardwareDevice;
    PGStatDevice measurementDevice;
    String deviceName;
    int channelCount;
    private Vector<AbstractButton> buttons;
    private JButton actionButton;
    private JButton cancelButton;
    private JButton cancelButton2;
    private JButton fwTestButton;
    private JButton closeButton;
    boolean running = false;
    DataStore dataStore = new DataStore();
    Multiplexer tester = new Multiplexer();
    SetupBuilder setupFactory = new SetupBuilder();
    ResultEvaluator helper = new ResultEvaluator();
    private ConfigState helper2 = new ConfigState();
    ProgressDialog controller;
    DeviceTester measurement;

    private String invalidObjectMessage = "Non valid measurement object. return";
    private String currentLabelPrefix = "Current [A] Ch ";
    private String dataMismatchMessage = "Data does not match in size. Return";
    String muxMessage = "close Mux connection / open Multimeter";
    String closeMessage = "close Multimeter connection / open Mux";

    final class SetupBuilder {

        private SetupBuilder() {
        }

        /**
         * Builds a setup for the given channel mask, pairing channels 1 and 2 when both are
         * enabled on a supported device.
         */
        private PgStatSetup setupForChannel(PGStatDevice measurementDevice, int chEn) {
            PgStatSetup setup = createSetup(measurementDevice);

            // Channel mask 3 enables both channels, and on these front ends they run as a
            // master/slave pair 1 and 2; other masks and devices get no combination list.
            if (((measurementDevice.getFrontend() instanceof BasicFrontEnd)
                    || (measurementDevice.getFrontend() instanceof AdvancedFrontEnd)
                    || (measurementDevice instanceof SpgStatBase)) && chEn == 3) {

                ArrayList combis = new ArrayList<>();
                combis.add(new int[]{1, 2});
                setup.setMasterSlaveCombinations(combis);
            }

            setup.setChannels(chEn);

            return setup;
        }

        private static PgStatSetup createSetup(PGStatDevice device) {
            PgStatSetup setup;
            // With a BasicFrontEnd or AdvancedFrontEnd the setup is built against the front end,
            // cast to PGStatDevice, rather than against the device itself.
            if ((device.getFrontend() instanceof BasicFrontEnd) || (device.getFrontend() instanceof AdvancedFrontEnd)) {
                setup = new PgStatSetup((PGStatDevice) device.getFrontend());
            } else {
                setup = new PgStatSetup(device);
            }
            return setup;
        }

        
        private PgStatSetup createCapLoadSetup(PGStatDevice measurementDevice, int chEn, int dutIndex,
                int gainRange) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);

            double[] setVoltage = {1};

            // Only AdvancedFrontEnd and SpgStatBase devices get the cap-load configuration and a
            // measurement block; any other device gets the bare channel setup with no blocks, not
            // null.
            if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(0);
                setup.setMeasureConfig(2);

                setup.setTiaBandwidth(0);
                setup.setSnubber(0);
                setup.setIntegrator(0);

                // Mask 3 is named as a channel 2 test and every other mask as channel 1.
                if (chEn == 3) {
                    setup.setName(Multiplexer.getDutName(dutIndex) + "_TIA_CapLoad_Test_Ch2");
                } else {
                    setup.setName(Multiplexer.getDutName(dutIndex) + "_TIA_CapLoad_Test_Ch1");
                }

                // DUT indices 11, 12 and 13 get no setup
                if (dutIndex != 11 && dutIndex != 12 && dutIndex != 13) {

                    setup.addPgStatBlock(0, 2, gainRange, 1, setVoltage, 1000, 0, 0, 0, 1, 0, 0.001);
                    return setup;

                } else {
                    // Returns null for these DUTs, so callers must check the result before using
                    // it.
                    MathDspUtils.printTimestamped(invalidObjectMessage);
                    return null;
                }
            }

            return setup;
        }

        
        private PgStatSetup createComplianceSetup(PGStatDevice measurementDevice, int chEn, int dutIndex,
                String connectDUT, int cGainRange, int complianceMode) {
            PgStatSetup setup = setupForChannel(measurementDevice, chEn);

            double[] setVoltagePlus = {10};
            double[] setVoltageMinus = {-10};

            // As with the cap-load setup, devices other than AdvancedFrontEnd and SpgStatBase get
            // an unconfigured channel setup with no blocks.
            if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);

                setup.setTiaBandwidth(0);
                setup.setSnubber(0);
                setup.setIntegrator(0);

                setup.setSettingMode(2);

                String name = connectDUT + "_Compliance";

                // complianceMode 0 names the current test and 1 the voltage test; any other value
                // leaves just the "_Compliance" suffix.
                if (complianceMode == 0) {
                    name += "_current";
                } else if (complianceMode == 1) {
                    name += "_voltage";
                }

                setup.setName(name);

                // Current compliance starts at +/-1.5 and narrows or widens only for DUT 9 in gain
                // ranges 8 and 9; any other mode keeps the initial +/-10.
                if (complianceMode == 0) {
                    setVoltagePlus[0] = 1.5;
                    setVoltageMinus[0] = -1.5;

                    if (dutIndex == 9 && cGainRange == 8) {
                        setVoltagePlus[0] = 5;
                        setVoltageMinus[0] = -5;
                    }
                    if (dutIndex == 9 && cGainRange == 9) {
                        setVoltagePlus[0] = 0.5;
                        setVoltageMinus[0] = -0.5;
                    }
                }

                // These per-DUT limits for indices 0 to 2 are set after the complianceMode 0
                // values and replace them, so the device type decides the amplitude for those DUTs
                // in either mode.
                if (measurementDevice instanceof SpgStatBase) {

                    if (dutIndex == 0) {
                        setVoltagePlus[0] = 0.03;
                        setVoltageMinus[0] = -0.03;

                    } else if (dutIndex == 1) {
                        setVoltagePlus[0] = 0.3;
                        setVoltageMinus[0] = -0.3;

                    } else if (dutIndex == 2) {
                        setVoltagePlus[0] = 3d;
                        setVoltageMinus[0] = -3d;
                    }
                } else if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd) {

                    if (dutIndex == 0) {
                        setVoltagePlus[0] = 0.02;
                        setVoltageMinus[0] = -0.02;

                    } else if (dutIndex == 1) {
                        setVoltagePlus[0] = 0.2;
                        setVoltageMinus[0] = -0.2;

                    } else if (dutIndex == 2) {
                        setVoltagePlus[0] = 2d;
                        setVoltageMinus[0] = -2d;
                    }
                }

                // DUT indices 11, 12 and 13 get no setup
                if (dutIndex != 11 && dutIndex != 12 && dutIndex != 13) {

                    // For dutIndex 2 the setpoint first climbs in 1 V steps from 0 (up to 2 on
                    // SpgStatBase) before the 750-sample positive block is added.
                    if (dutIndex == 2) {
                        setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{0}, 100, 0, 0, 0, 1, 0, 0.01);
                        setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{1}, 100, 0, 0, 0, 1, 0, 0.01);
                        if (measurementDevice instanceof SpgStatBase) {
                            setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{2}, 100, 0, 0, 0, 1, 0, 0.01);
                        }
                    }
                    setup.addPgStatBlock(0, 0, cGainRange, 1, setVoltagePlus, 750, 0, 0, 0, 1, 0, 0.01);

                    // The dutIndex 2 ramp walks the setpoint back down in 1 V steps (through 2 and
                    // -2 only on SpgStatBase) before the negative block, so the output never jumps
                    // straight from the positive to the negative limit.
                    if (dutIndex == 2) {    // reverse through the intermediate setpoints
                        if (measurementDevice instanceof SpgStatBase) {
                            setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{2}, 100, 0, 0, 0, 1, 0, 0.01);
                        }
                        setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{1}, 100, 0, 0, 0, 1, 0, 0.01);
                        setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{0}, 100, 0, 0, 0, 1, 0, 0.01);
                        setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{-1}, 100, 0, 0, 0, 1, 0, 0.01);
                        if (measurementDevice instanceof SpgStatBase) {
                            setup.addPgStatBlock(0, 0, cGainRange, 1, new double[]{-2}, 100, 0, 0, 0, 1, 0, 0.01);
                        }
                    }

                    setup.addPgStatBlock(0, 0, cGainRange, 1, setVoltageMinus, 750, 0, 0, 0, 1, 0, 0.01);

                    return setup;

                } else {
                    MathDspUtils.printTimestamped(invalidObjectMessage);
                    return null;
                }
            }

            return setup;
        }

        private static PgStatSetup createLineChangeConstSetup(PGStatDevice measurementDevice, String connectDUT) {

            // Only SpgStatBase devices get this test; all others yield null.
            if (measurementDevice instanceof SpgStatBase) {

                PgStatSetup setup = new PgStatSetup(measurementDevice);

                double[] voltage = {0.5};

                setup.setChannels(1);
                setup.setBandwidth(0);
                setup.setMeasureConfig(1);
                setup.setName(connectDUT + "_lineChangeConst");

                // The sign flips on every even i before its block, so the 100 blocks run -0.5
                // twice, then 0.5 twice, and so on; the array is reassigned rather than changed in
                // place.
                for (int i = 0; i < 100; i++) {
                    if (i % 2 == 0) {
                        voltage = MathUtil.multiply(voltage, -1.0);
                    }
                    setup.addPgStatBlock(0, 2, 1, 1, voltage, 50, 0, 0, 0, 1, 0.0, 0.001);
                }

                return setup;

            } else {
                // With cGain as a power of ten, 0.1 A scales down by that factor, e.g. cGain 2
                // gives setpoints 0 and 0.001.
                return null;
            }
        }

        private static PgStatSetup createLineChangeCyclicSetup(PGStatDevice measurementDevice, String connectDUT) {

            PgStatSetup setup;

            if (measurementDevice instanceof SpgStatBase) {

                setup = new PgStatSetup(measurementDevice);

                // Each of the 10 blocks plays this six-point sequence in mode 2 for 4000 samples.
                double[] voltage = {-1, 1, 1.0, 0.5, 0, 1};

                setup.setChannels(1);
                setup.setBandwidth(0);
                setup.setMeasureConfig(1);
                setup.setName(connectDUT + "_lineChangeCycl");

                for (int i = 0; i < 10; i++) {

                    setup.addPgStatBlock(0, 2, 1, 2, voltage, 4000, 0, 0, 0, 1, 0, 0.001);

                }
                return setup;
            } else {
                return null;
            }
        }

        private static PgStatSetup createEpsilonSetup(PGStatDevice measurementDevice, String connectDUT, int mode,
                int dac, int vGain, int cGain) {

            // Non-SpgStatBase devices yield null.
            if (measurementDevice instanceof SpgStatBase) {

                PgStatSetup setup = new PgStatSetup(measurementDevice);

                double[] voltage;

                setup.setChannels(1);
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setName(connectDUT + "_epsilonTest");
                setup.setSettingMode(dac);
                setup.setVoltageGain(vGain);

                // mode 2 steps voltage and mode 1 steps current; any other mode returns a named
                // setup with no blocks.
                if (mode == 2) {

                    voltage = new double[]{0.0, 1.0};

                    // With vGain 1 both setpoints scale down a hundredfold, giving 0 and 0.01.
                    if (vGain == 1) {
                        setup.setBandwidth(1);
                        voltage = MathUtil.divide(voltage, 100);
                    }
                    // Each step holds the zero setpoint for 1000 samples before the nonzero one
                    // for 3000.
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{voltage[0]}, 1000, 0, 0, 0, 1, 0.0, 0.001);
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{voltage[1]}, 3000, 0, 0, 0, 1, 0.0, 0.001);
                }

                if (mode == 1) {

                    double[] current = MathUtil.divide(new double[]{0.0, 0.1}, Math.pow(10, cGain));

                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{current[0]}, 1000, 0, 0, 0, 1, 0.0, 0.001);
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{current[1]}, 3000, 0, 0, 0, 1, 0.0, 0.001);
                }
                return setup;

            } else {
                return null;
            }
        }

    }
}
