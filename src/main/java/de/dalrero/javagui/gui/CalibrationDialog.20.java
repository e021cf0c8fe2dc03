package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import java.awt.event.ActionListener;
import javax.swing.JDialog;

/**
 * Dialog that drives calibration runs on the attached Multiplexer tester and listens for its own
 * Swing actions through ActionListener.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {

    ProgressDialog controller;
    /**
     * Each dialog creates its own tester instance when it is constructed, so two open dialogs do
     * not share one Multiplexer object.
     */
    Multiplexer tester = new Multiplexer();

    /**
     * Lookup tables that map a test kind to its tester setup indices, its step numbers and its
     * file or display name. The tables are kept in step by hand: adding a CalibrationTestKind
     * means adding a case to getSetupIndices, getTestSteps and getTestName.
     */
    final class ConfigState {
        // tester setup indices used by each calibration test
        private int[] getSetupIndices(CalibrationTestKind pruefTest) {
            switch (pruefTest) {
                case DC_TEST_CH1:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case DC_TEST_CH2:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case DC_TEST_HS_CH1:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case DC_TEST_HS_CH2:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case HEAT_UP:
                    return new int[]{2};
                case PULSE_TEST:
                    return new int[]{5};
                case AMPLITUDE_GAIN_OFFSET:
                    return new int[]{5};
                case IMPEDANCE_TEST:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case COMPLIANCE_VOLTAGE_TEST:
                    // COMPLIANCE_VOLTAGE_TEST has seven setup indices (3 to 9) and seven steps (1
                    // to 7) in getTestSteps, so each step has one setup entry.
                    return new int[]{3, 4, 5, 6, 7, 8, 9};
                case COMPLIANCE_CURRENT_TEST:
                    return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
                case W2_BIAS_GAIN_OFFSET_TEST:
                    return new int[] {13};
                case CTRLAMP_INTEGRATOR_TEST:
                    return new int[] {4};
                case CTRLAMP_BW_TEST:
                    return new int[] {4};
                case VOLTAGE_GAINSTAGE_TEST:
                    return new int[] {4};
                case VOLTAGE_GAIN_OFFSET_X1:
                    return new int[] {6};
                case VOLTAGE_GAIN_OFFSET_X1_CHECK:
                    return new int[] {6};
                case VOLTAGE_GAIN_OFFSET_X100:
                    return new int[] {6};
                case VOLTAGE_GAIN_OFFSET_X100_CHECK:
                    return new int[] {6};
                case CURRENT_GAIN_OFFSET_CH1:
                    return new int[] {2, 3, 4, 5, 6, 7, 8, 9, 9};
                case CURRENT_GAIN_OFFSET_CH2:
                    return new int[] {2, 3, 4, 5, 6, 7, 8, 9, 9};
                case CURRENT_GAIN_OFFSET_CH1_CHECK:
                    return new int[] {2, 3, 4, 5, 6, 7, 8, 9, 9};
                case CURRENT_GAIN_OFFSET_CH2_CHECK:
                    return new int[] {2, 3, 4, 5, 6, 7, 8, 9, 9};
                case HRDAC_GAIN_OFFSET:
                    return new int[] {6};
                case HSDAC_GAIN_OFFSET:
                    return new int[] {6};
                case HRDAC_GAIN_OFFSET_CHECK:
                    return new int[] {6};
                case HSDAC_GAIN_OFFSET_CHECK:
                    return new int[] {6};
                case TIA_BW_TEST:
                    return new int[]{6};
                case NTC_TEST:
                    // NTC_TEST and LOG_LUT use no tester setup, yet getTestSteps still gives each
                    // of them one step.
                    return new int[0];
                case LOG_LUT:
                    return new int[0];
                case RE_INPUT_BIAS:
                    return new int[] {14};
                // Any kind not listed here gets no setup indices, while getTestSteps gives it the
                // single step {1}.
                default:
                    return new int[0];
            }
        }
        
        /**
         * Returns the step numbers for an extended test. The six kinds checked here have their own
         * fixed lists. Every other kind is routed to the calibration table through the string form
         * it shares with a CalibrationTestKind.
         */
        private int[] getFirmwareSteps(ExtendedTestKind fwTest) {
            if (fwTest.equals(ExtendedTestKind.LINECHANGE_CONST_TEST))
                return new int[] { 1 };
            if (fwTest.equals(ExtendedTestKind.LINECHANGE_CYCLIC_TEST))
                return new int[] { 1 };
            if (fwTest.equals(ExtendedTestKind.RAMP_HR_TEST))
                return new int[] { 2, 3 };
            if (fwTest.equals(ExtendedTestKind.RAMP_HS_TEST))
                return new int[] { 2, 3 };
            if (fwTest.equals(ExtendedTestKind.EPSILON_VOLTAGE_TEST))
                return new int[] { 1 };
            // EPSILON_CURRENT_TEST runs all nine steps (1 to 9), the same count as the channel DC
            // and current gain tests.
            if (fwTest.equals(ExtendedTestKind.EPSILON_CURRENT_TEST))
                return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
                
            // fall back to the calibration test of the same name
            CalibrationTestKind match = null;
            // Compares toString() values, so the routing depends on both enums keeping matching
            // string forms. If more than one kind matched, the last one found would win.
            for (CalibrationTestKind ptt : CalibrationTestKind.values()) {
                if (ptt.toString().equals(fwTest.toString()))
                    match = ptt;
            }
            return getTestSteps(match);
        }

        /**
         * Static because it reads nothing from the dialog, so it can be called without a
         * ConfigState instance. The lists hold 1-based step numbers. For example, the nine-step
         * tests give {1,...,9}, and VOLTAGE_GAIN_OFFSET_X100 runs only step 4.
         */
        private static int[] getTestSteps(CalibrationTestKind pruefTest) {
            switch (pruefTest) {
                case HEAT_UP:
                    // HEAT_UP runs no numbered steps, although getSetupIndices gives it setup
                    // index 2.
                    return new int[0];
                case COMPLIANCE_CURRENT_TEST:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case COMPLIANCE_VOLTAGE_TEST:
                    return new int[]{1,2,3,4,5,6,7}; 
                case AMPLITUDE_GAIN_OFFSET:
                    return new int[]{3};
                case DC_TEST_CH1:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case DC_TEST_CH2:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case DC_TEST_HS_CH1:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case DC_TEST_HS_CH2:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case IMPEDANCE_TEST:
                    return new int[]{1,2,3,4,5,6,7,8,9};
                case PULSE_TEST:
                    return new int[]{3};
                case TIA_BW_TEST:
                    return new int[]{5};
                case W2_BIAS_GAIN_OFFSET_TEST:
                    return new int[] {3};
                case CTRLAMP_INTEGRATOR_TEST:
                    return new int[] {3};
                case CTRLAMP_BW_TEST:
                    return new int[] {3};
                case VOLTAGE_GAINSTAGE_TEST:
                    return new int[] {3};
                case VOLTAGE_GAIN_OFFSET_X1:
                    return new int[] {1};
                case VOLTAGE_GAIN_OFFSET_X1_CHECK:
                    return new int[] {1};
                case VOLTAGE_GAIN_OFFSET_X100:
                    // Unlike the x1 pair and the x100 check, the x100 calibration runs step 4 and
                    // not step 1.
                    return new int[] {4};
                case VOLTAGE_GAIN_OFFSET_X100_CHECK:
                    return new int[] {1};
                case CURRENT_GAIN_OFFSET_CH1:
                    return new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
                case CURRENT_GAIN_OFFSET_CH1_CHECK:
                    return new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
                case CURRENT_GAIN_OFFSET_CH2:
                    return new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
                case CURRENT_GAIN_OFFSET_CH2_CHECK:
                    return new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
                case HRDAC_GAIN_OFFSET:
                    return new int[] {3};
                case HSDAC_GAIN_OFFSET:
                    return new int[] {3};
                case HRDAC_GAIN_OFFSET_CHECK:
                    return new int[] {3};
                case HSDAC_GAIN_OFFSET_CHECK:
                    return new int[] {3};
                case NTC_TEST:
                    return new int[]{1};
                case LOG_LUT:
                    return new int[]{1};
                case RE_INPUT_BIAS:
                    return new int[]{1};
                // Unknown kinds run one step, so a kind added without a case here still produces a
                // single pass.
                default:
                    return new int[]{1};
            }
        }
        
        /**
         * Name for an extended test. It follows the same pattern as getFirmwareSteps: six fixed
         * names first, then the calibration name of the kind with the same string form. The two
         * methods must stay in step so that the steps and the name come from the same kind.
         */
        private String getFirmwareTestName(ExtendedTestKind fwTest) {
            if (fwTest.equals(ExtendedTestKind.LINECHANGE_CONST_TEST))
                return "LineChange_Const";
            if (fwTest.equals(ExtendedTestKind.LINECHANGE_CYCLIC_TEST))
                return "LineChange_Cyclic";
            if (fwTest.equals(ExtendedTestKind.RAMP_HR_TEST))
                return "Ramp_HR_Test";
            if (fwTest.equals(ExtendedTestKind.RAMP_HS_TEST))
                return "Ramp_HS_Test";
            if (fwTest.equals(ExtendedTestKind.EPSILON_VOLTAGE_TEST))
                return "Epsilon_Voltage_Test";
            if (fwTest.equals(ExtendedTestKind.EPSILON_CURRENT_TEST))
                return "Epsilon_Current_Test";
                
            // fall back to the calibration test of the same name
            CalibrationTestKind match = null;
            for (CalibrationTestKind ptt : CalibrationTestKind.values()) {
                if (ptt.toString().equals(fwTest.toString()))
                    match = ptt;
            }
            return getTestName(match);
        }
        
        /**
         * Names used for each calibration test. Several differ from the enum constant, such as
         * AMPLITUDE_GAIN_OFFSET giving "Amplitude_Test" and RE_INPUT_BIAS giving
         * "RefInputBiasCurrent_Test". Change a name only together with whatever else reads it.
         */
        private static String getTestName(CalibrationTestKind pruefTest) {
            switch (pruefTest) {
                case DC_TEST_CH1:
                    return "DC_Test_Ch1";
                case DC_TEST_CH2:
                    return "DC_Test_Ch2";
                case DC_TEST_HS_CH1:
                    return "DC_Test_HS_Ch1";
                case DC_TEST_HS_CH2:
                    return "DC_Test_HS_Ch2";
                case HEAT_UP:
                    return "HeatUp";
                case PULSE_TEST:
                    return "Pulse_Test";
                case AMPLITUDE_GAIN_OFFSET:
                    return "Amplitude_Test";
                case IMPEDANCE_TEST:
                    return "Impedance_Test";
                case COMPLIANCE_VOLTAGE_TEST:
                    return "ComplianceVoltage_Test";
                case COMPLIANCE_CURRENT_TEST:
                    return "ComplianceCurrent_Test";
                case W2_BIAS_GAIN_OFFSET_TEST:
                    return "W2_Bias_Gain_Offset_Test";
                case CTRLAMP_INTEGRATOR_TEST:
                    return "CtrlAmp_Integrator_Test";
                case CTRLAMP_BW_TEST:
                    return "CtrlAmp_Bandwidth_Test";
                case VOLTAGE_GAINSTAGE_TEST:
                    return "VoltageGain_Test";
                case VOLTAGE_GAIN_OFFSET_X1:
                    return "Voltage_GainOffset_x1";
                case VOLTAGE_GAIN_OFFSET_X1_CHECK:
                    return "Voltage_GainOffset_x1_Check";
                case VOLTAGE_GAIN_OFFSET_X100:
                    return "Voltage_GainOffset_x100";
                case VOLTAGE_GAIN_OFFSET_X100_CHECK:
                    return "Voltage_GainOffset_x100_Check";
                case CURRENT_GAIN_OFFSET_CH1:
                    return "Current_Gain_Offset_Ch1";
                case CURRENT_GAIN_OFFSET_CH2:
                    return "Current_Gain_Offset_Ch2";
                case CURRENT_GAIN_OFFSET_CH1_CHECK:
                    return "Current_Gain_Offset_Ch1_Check";
                case CURRENT_GAIN_OFFSET_CH2_CHECK:
                    return "Current_Gain_Offset_Ch2_Check";
                case HRDAC_GAIN_OFFSET:
                    return "HRDAC_Gain_Offset";
                case HSDAC_GAIN_OFFSET:
                    return "HSDAC_Gain_Offset";
                case HRDAC_GAIN_OFFSET_CHECK:
                    return "HRDAC_Gain_Offset_Check";
                case HSDAC_GAIN_OFFSET_CHECK:
                    return "HSDAC_Gain_Offset_Check";
                case TIA_BW_TEST:
                    return "Tia_BW_Test";
                case NTC_TEST:
                    return "Ntc_Test";
                case LOG_LUT:
                    return "LogLUT_Test";
                case RE_INPUT_BIAS:
                    // This name does not follow the enum constant, so look it up here and do not
                    // build it from the constant name.
                    return "RefInputBiasCurrent_Test";
                default:
                    return "";
            }
        }
    }
    
}
