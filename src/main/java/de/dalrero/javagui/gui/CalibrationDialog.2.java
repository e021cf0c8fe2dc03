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
import java.util.Vector;
import javax.swing.JDialog;

/**
 * Dialog that builds PgStatSetup measurement plans for calibration tests; each SetupBuilder method
 * configures one test on the given device and channel.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {

    PGStatDevice measurementDevice;
    ProgressDialog controller;

    /**
     * Identifiers for the individual calibration and production tests this dialog can run.
     */
    static enum TestType{DEVICE_ID, MAC_ADRESS, LOG_LUT, RE_INPUT_BIAS, VOLTAGE_GAINSTAGE_TEST, CTRLAMP_BW_TEST, CTRLAMP_INTEGRATOR_TEST,
        COMPLIANCE_TEST,TIA_CAPLOAD_CH1,TIA_CAPLOAD_CH2,DC_TEST,DC_TEST_CH2,AMPLITUDE_TEST,TIA_BW_TEST,PULSE_TEST,
        W2_BIAS_TEST,NTC_TEST,FRONTEND_RELAIS_TEST};
    
    /**
     * Builds one PgStatSetup per test. Builders that reject a device or DUT return null, while
     * others return a setup that has no blocks when the device type does not match, so callers
     * must handle both outcomes.
     */
    final class SetupBuilder{
        private CalibrationDialog owner;
        /**
         * Current gain/offset sweep: one potentiostatic block per voltage step at the given gain
         * range, 750 per block. Returns null for DUT indices 11 to 13.
         */
        private PgStatSetup buildCurrentGainsOffsets(PGStatDevice measurementDevice, int fwRevision, int chEn, int dutIndex, String connectDUT, int gainRange){
        	PgStatSetup setup= setupForChannel(measurementDevice, chEn);
        	boolean w2 = false;
        	// Channel enable value 3 on these device types is treated as the second working
        	// electrode, which selects the "_Ch2" name suffix.
        	if(((measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) && chEn == 3)) {
        		w2 = true;
        	}
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                double[] voltageInkr;
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setSettingMode(1);
                if(measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                	setup.setIntegrator(0);
            	}
                String sName = connectDUT + "_CurrentGainsOffsets";
           		if(!w2) {
           			sName = sName + "_Ch1";
           		} else {
           			sName = sName + "_Ch2";
           		}
                setup.setName(sName);
                // This default sweep is overwritten by both firmware branches below, so the
                // scaling applied to it here does not reach the blocks.
                voltageInkr = new double[] { -9.5, -9.0, -8.0, -7.0, -6.0, -5.0, -4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0,
                4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 9.5 };
                if(measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd) {
                    MathUtil.scale(voltageInkr, 5.0);
                }
                // DUT indices 11 to 13 are not supported by this test
                if(dutIndex == 11 || dutIndex == 12 || dutIndex == 13) {
            		// owner is never assigned in this class, so this dereference depends on it
            		// being set from outside before the call.
            		MathDspUtils.printTimestamped(owner.invalidObjectMessage);
            		return null;
            	}
                // From firmware revision 43 on, a finer sweep is used: -1.5 to 1.5 in steps of
                // 0.125. DUT 2 widens this to ±2.5 in steps of 0.25.
                if (fwRevision >= 43){
                	voltageInkr = MathUtil.range(-1.5, 1.5, 0.125);
                	if(dutIndex == 2) {
                		voltageInkr = MathUtil.range(-2.5, 2.5, 0.25);
                	}
                	if(dutIndex == 7 || dutIndex == 8) {
                		setup.setBandwidth(1);
                	}
                	if(dutIndex == 9) {
                		setup.setBandwidth(2);
                		// DUT 9 keeps the sweep just inside ±5 V. Gain range 9 scales it by 10, so
                		// ±4.95 becomes ±49.5.
                		voltageInkr = new double[] {-4.95, -4.50, -4.00, -3.50, -3.00, -2.50, -2.00, -1.50, -1.00, -0.50, 0.00, 0.50, 1.00, 1.50, 2.00, 2.50, 3.00, 3.50, 4.00, 4.50, 4.95};
                		if (gainRange == 9) {
							voltageInkr = MathUtil.scale(voltageInkr, 10);
						}
                	}
                }else {
                	voltageInkr = new double[] { -9.5, -9.0, -8.0, -7.0, -6.0, -5.0, -4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0,
                		4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 9.5 };
                	if (dutIndex == 0 || dutIndex == 1 || dutIndex == 2) {
                		if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd)) {
                			// For low DUT indices on devices without these front ends, the sweep
                			// is scaled by 10^(3-dutIndex). For example, DUT 0 scales by 1000, so
                			// 9.5 becomes 9500. The result is rounded to 2 decimals.
                			voltageInkr = MathUtil.round(MathUtil.scale(voltageInkr, Math.pow(10, 3 - dutIndex)), 2);         			
                		}
                	}
                	if (dutIndex == 9 && gainRange == 9) {
						voltageInkr = MathUtil.scale(voltageInkr, 10);
					}
                }
                for (int i1 = 0; i1 < voltageInkr.length; i1++) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{voltageInkr[i1]},750, 0, 0.0, 0, 1, 0.0, 0.01);
                }
                return setup;
            }
            return setup;

        }

        /**
         * High-resolution DAC gain/offset: one potentiostatic block per set value with integrator
         * on and setting mode 1. Unsupported devices get an unnamed setup with no blocks.
         */
        private PgStatSetup buildHrDacGainOffset (PGStatDevice measurementDevice, int chEn, String connectDUT, double[] setValues, int time, int gainRange){
            PgStatSetup setup= setupForChannel(measurementDevice, chEn);
            int measureTime = time;

            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase|| measurementDevice instanceof SpgStat2301) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setIntegrator(1);
                setup.setSettingMode(1);
                setup.setName(connectDUT + "_HRDacGainOffset");
                for (int i1 = 0; i1 < setValues.length; i1++) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{setValues[i1]},measureTime, 0, 0.0,0, 1, 0.0, 1.0);
                }
            }

            return setup;

        }

        /**
         * Same as the HR DAC variant, except it uses setting mode 2 and the last block argument is
         * 0.01 instead of 1.0.
         */
        private PgStatSetup buildHsDacGainOffset (PGStatDevice measurementDevice, int chEn, String connectDUT, double[] setValues, int time, int gainRange){
            PgStatSetup setup= setupForChannel(measurementDevice, chEn);
            int measureTime = time;

            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setIntegrator(1);
                setup.setSettingMode(2);
                setup.setName(connectDUT + "_HSDacGainOffset");
                for (int i1 = 0; i1 < setValues.length; i1++) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{setValues[i1]},measureTime, 0, 0.0,0, 1, 0.0, 0.01);
                }
            }
            return setup;

        }

        /**
         * Voltage measurement gain/offset sweep. Voltage gain is applied only when the front end
         * is not BasicFrontEnd, and gain 1 also forces bandwidth 2 with integrator and snubber
         * off. On other devices, the returned setup is named but has no blocks.
         */
        private PgStatSetup buildVoltageMeasurementGainOffset (PGStatDevice measurementDevice, int chEn, double[] voltageInkr, int measureTime, int vGain, int gainRange) {
            PgStatSetup setup= setupForChannel(measurementDevice, chEn);
            setup.setName("VoltageMeasurementGainOffset");

            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(0);
                setup.setMeasureConfig(2);
                setup.setSettingMode(1);
                if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd)) {
                    setup.setVoltageGain(vGain);
                    if (vGain == 1) {
                       setup.setBandwidth(2);
                       setup.setIntegrator(0);
                       setup.setSnubber(0);   
                    }
                }
                for (int i1 = 0; i1 < voltageInkr.length; i1++) {
                    setup.addPgStatBlock(0, 2, gainRange, 1, new double[]{voltageInkr[i1]},measureTime , 0, 0.0, 0, 1, 0.0, 0.01);
                }
            } else {
                MathDspUtils.printTimestamped("Method not yet implemented for connected device. Return null");
            }
            return setup;
        }

        /**
         * Stability test on channel 1 regardless of chEn. Gain ranges start at 1 to 4 and add one
         * more range per DUT index above 2; for example, DUT 5 gives ranges 1 to 7. Returns null
         * for DUT indices below 2.
         */
        private PgStatSetup buildVoltageStabilityTest (PGStatDevice measurementDevice, int chEn, int bandwidth, int currentBW, int dutIndex) {
            PgStatSetup setup= setupForChannel(measurementDevice, 1);
            setup.setName("voltage_x100Stab");
            Vector<Integer> gain = new Vector<Integer>();
            gain.add(1);
            gain.add(2);
            gain.add(3);
            gain.add(4);
            
            if(dutIndex < 2) {
            	 return null; 
            }
            if(dutIndex != 2) {
                for (int i1 = 0; i1 < (dutIndex - 2); i1++) {
                	gain.add((4 + 1) + i1);
                }
            }
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(bandwidth);
                setup.setTiaBandwidth(currentBW);
                setup.setMeasureConfig(2);
                setup.setVoltageGain(1);
                // Each gain range gets a mode 0 block followed by a mode 2 block, both at 0.001
                // for 2000.
                for (int j=0; j<gain.size(); j++) {
                	setup.addPgStatBlock(0, 0, gain.get(j), 1, new double[]{0.001},2000, 0, 0.0, 0, 1, 0.0, 0.01);
                	setup.addPgStatBlock(0, 2, gain.get(j), 1, new double[]{0.001},2000, 0, 0.0, 0, 1, 0.0, 0.01);
                }
            } else {
                MathDspUtils.printTimestamped("Method not yet implemented for connected device. Return null");
            }
            return setup;
        }

        /**
         * Single-step control amplifier test at 1.0 V. Only AdvancedFrontEnd or SpgStatBase
         * devices are accepted; others get null.
         */
        private PgStatSetup buildCtrlAmpConfigTest(PGStatDevice measurementDevice, int chEn, int snubber, int integrator, int bandwidth, int measureTime, int gainRange) {
            PgStatSetup setup= setupForChannel(measurementDevice, chEn);

            if (!(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                MathDspUtils.printTimestamped("device does not support the test. abort");
                return null;
            }

            setup.setBandwidth(bandwidth);
            setup.setMeasureConfig(1);

            setup.setIntegrator(integrator);
            setup.setSnubber(snubber);
            setup.setSettingMode(2);
            setup.setName("CtrlAmpConfigTest_");

            double[] setVoltage = {1.0};

            setup.addPgStatBlock(0, 0, gainRange, 1, setVoltage,measureTime, 0, 0.0, 0, 1, 0.0, 1.0);

            return setup;
        }

        private PgStatSetup buildCtrlAmpBandwidthTest(PGStatDevice measurementDevice, int chEn, int bandwidth, int gainRange) {
        	PgStatSetup setup= setupForChannel(measurementDevice, chEn);

            if (!(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                MathDspUtils.printTimestamped("device does not support the test. abort");
                return null;
            }

            setup.setBandwidth(bandwidth);
            setup.setMeasureConfig(2);

            setup.setIntegrator(0);
            setup.setSnubber(0);
            setup.setName("CtrlAmpBandwidthTest_");

            // The parameters of this block type 4 are passed through as given.
            double[] swvParams = {0.0,1.0,1.0,0.6,0.0,0.0};
            setup.addPgStatBlock(0, 0, gainRange, 4, swvParams, 2500,0, 0.0, 0, 1, 0.0, 0.001);

            return setup;
        }

        /**
         * Voltage gain check at 0.05 V that always uses gain range 3. Returns null on unsupported
         * devices.
         */
        final PgStatSetup buildVoltageGainTest(PGStatDevice measurementDevice, int chEn, int voltageGain) {
        	PgStatSetup setup = setupForChannel(measurementDevice, chEn);

            if (!(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase)) {
                MathDspUtils.printTimestamped("device does not support the test. abort");
                return null;
            }
            setup.setBandwidth(0);
            setup.setMeasureConfig(1);
            setup.setVoltageGain(voltageGain);
            setup.setSettingMode(1);
            setup.setName("VoltageGainTest_");
            double[] setVoltage = {0.05};
            setup.addPgStatBlock(0, 2, 3 , 1, setVoltage,3000, 0, 0.0, 0, 1, 0.0, 1.0);
            return setup;
        }

        /**
         * Unlike the other control amplifier tests, SpgStat2301 is also accepted here.
         */
        final PgStatSetup buildVoltageGainMeasTest(PGStatDevice measurementDevice, int chEn, int voltageGain, int gainRange) {
        	PgStatSetup setup = setupForChannel(measurementDevice, chEn);

        	if ( !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd) && !(measurementDevice instanceof SpgStatBase) && !(measurementDevice instanceof SpgStat2301)) {
        		MathDspUtils.printTimestamped("device does not support the test. abort");
                return null;
            }
            setup.setBandwidth(1);
            setup.setMeasureConfig(1);
            setup.setVoltageGain(voltageGain);
            setup.setSettingMode(1);
            setup.setName("VoltageGainMeasTest_");
            double[] setVoltage = {0.01};
            setup.addPgStatBlock(0, 0, gainRange , 1, setVoltage,2000, 0, 0.0, 0, 1, 0.0, 0.01);
            return setup;
        }

        /**
         * Impedance check: a settling block of 40000, followed by a sweep from 110 to 95000 with
         * 16 points.
         */
        private PgStatSetup buildImpedanceCheck(PGStatDevice measurementDevice, int chEn, int dutIndex, String connectDUT, int gainRange) {
        	PgStatSetup setup= setupForChannel(measurementDevice, chEn);
            // Only mode 0 is ever set, so the galvanostatic branch below is not reached with the
            // array as written.
            int[] mode = new int[] {0}; //0: no control, 1: galvanostatic, 2: potentiostatic
            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setName(connectDUT + "_ImpCheck");
                double amplitude = 8.0;
                
                if((dutIndex == 0 || dutIndex == 1)) {
                    	// Amplitude is reduced for low-ohmic DUTs. DUT 0 gives 8/100 = 0.08, and
                    	// DUT 1 gives 8/10 = 0.8.
                    	amplitude = 8.0/ Math.pow(10, 2 - dutIndex); 
                    }
                if(dutIndex == 9 && gainRange==9) {
					  amplitude = amplitude/10;
				}
                for (int i1 = 0; i1 <= 0; i1++) {
                    if (mode[i1] == 0 || mode[i1] == 2) {
                        setup.addPgStatBlock(0, mode[i1], gainRange, 1, new double[]{0},40000, 0,0.0, 10, 1, 0.0, 5.0);
                    } else if (mode[i1] == 1) {
                        setup.addPgStatBlock(0, mode[i1], gainRange, 1, new double[]{0},40000,0, 0.0, 10, 2, 0.0, 5.0);
                    }
                }
                setup.addImpedanceLine( 110, 95000, 16, 1, 1, amplitude, 1, 0, 0);
            }
            return setup;
        }

        /**
         * Precision range impedance test from 1 Hz to 1 MHz with 19 points. The name always uses
         * the "Pot" label, whatever the mode argument is.
         */
        private PgStatSetup buildPrecisionRangeTest(PGStatDevice measurementDevice, int chEn, int connectDUTSelected, String connectDUT, int mode, double precission, int gain) {
        	PgStatSetup setup= setupForChannel(measurementDevice, chEn);
            String[] modeString = new String[] {"NoCtrl", "Galv", "Pot"};

            if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase) {
                setup.setBandwidth(0);
                setup.setMeasureConfig(2);
                setup.setName(Integer.toString(gain) + "_" + connectDUT + "_" + String.format("%.2f", precission) + "_"  + modeString[2] + "_PrecRange");
                
                double amplitude = 10.0;
                int gainDutDiff;
                // The gain-to-DUT offset is 2 for these front ends and 1 for other devices. Each
                // step of mismatch divides the amplitude by 10; for example, gain 3 with DUT 3 on
                // a front end gives a difference of 2, so the amplitude is 0.1.
                if(measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd) {
                	gainDutDiff = (gain+2) - connectDUTSelected; 
                } else {
                	gainDutDiff = (gain+1) - connectDUTSelected; 
                }
                if(gainDutDiff > 0) {
                	amplitude = amplitude/ Math.pow(10, gainDutDiff);
                }
                
                setup.addPgStatBlock(0, 2, gain, 1, new double[]{0.0}, 90000, 0, 0.0, 20, 1, 0.0, 1.0);
                setup.addImpedanceLine(1.0, 1000000.0, 19, 1, precission, amplitude, 1, 0.0, 0);
            }
            return setup;
        }

        /**
         * Single-frequency TIA bandwidth check at 1000 with the requested TIA bandwidth. DUT
         * indices below 2 reduce the amplitude from 8, the same way as in the impedance check.
         */
        private PgStatSetup buildTiaBandwidthTest(PGStatDevice measurementDevice, int chEn, int dutIndex, String connectDUT, int tiaBandwidth, int gainRange ) {
        	PgStatSetup setup= setupForChannel(measurementDevice, chEn);

            if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
                setup.setBandwidth(1);
                setup.setMeasureConfig(2);
                setup.setTiaBandwidth(tiaBandwidth);
                setup.setName(connectDUT + "_TiaBwCheck");
                setup.setSettingMode(2);

                double amplitude = 8;
                if(dutIndex < 2) {
                	amplitude = 8.0/ Math.pow(10, 2 - dutIndex); 
            	}
     
                setup.addPgStatBlock(0, 0, gainRange, 1, new double[]{0}, 2000,0, 0.0,1, 1, 0.0,1.0);
                setup.addImpedanceLine(1000.0, 1000.0, 1, 1, 1.0, amplitude, 1, 0.0, 0);
            }
            return setup;
        }
    	}
}
