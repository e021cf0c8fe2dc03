package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.event.ActionListener;
import javax.swing.JDialog;

/**
 * The enum lists the test kinds handled by this dialog. The SetupBuilder inside it builds a
 * PgStatSetup for each calibration step.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {
    PGStatDevice measurementDevice;
    ProgressDialog controller;
    enum TestType{
        DEVICE_ID,MAC_ADRESS,LOG_LUT,RE_INPUT_BIAS,VOLTAGE_GAINSTAGE_TEST,CTRLAMP_BW_TEST,
        CTRLAMP_INTEGRATOR_TEST, COMPLIANCE_TEST,TIA_CAPLOAD_CH1,TIA_CAPLOAD_CH2,DC_TEST,DC_TEST_CH2,AMPLITUDE_TEST,
        TIA_BW_TEST,
        PULSE_TEST,W2_BIAS_TEST,NTC_TEST,FRONTEND_RELAIS_TEST
    }
Multiplexer      tester=new Multiplexer();
        private String invalidObjectMessage ="Non valid measurement object. return";
        
      /**
       * The builders depend on owner only to read the invalid-object message printed when they
       * reject a dac value.
       */
      final class SetupBuilder{  
       private CalibrationDialog owner;
        
      /**
       * This builds the high-range DC load sweep for one channel. The 15 points run from -9.5 to
       * 9.5 and are scaled by DUT label and cGainRange.
       */
      private PgStatSetup buildDcLoadSetup(
            PGStatDevice measurementDevice,
            int chEn,
            double dut,
            String dutLabel,
            int vGain,
            int cGainRange,
            int dac) {

        PgStatSetup setup = setupForChannel(measurementDevice, chEn);
        // Only mode 2 is listed, so this setup emits nothing but mode 2 steps. Adding a mode here
        // also requires widening the loop bound at the for statement below.
        int[] mode = new int[]{2};
        setup.setRange(1);//HR(1) or ALLR(0) range
        setup.setGainRange(0);//gainrange
        setup.setAdc(2);//LADC
        setup.setVoltageControl(1);//vcont
        setup.setRangeFunction(1);//HR(1) or ALLR(0)functionrealize
        String rsString = dutLabel + "_DCLoadTest";
        rsString += "_HR"; //Hr stands for High Range load calibration
        // A chEn of 3 is named Ch2 and every other value is named Ch1. The same test also decides
        // which step branch runs below.
        if (chEn == 3) {
            rsString += "_Ch2";
        } else {
            rsString += "_Ch1";
        }
        setup.setName(rsString);
        // There are 15 evenly spaced points from -9.5 to 9.5, so the step is 19/14, about 1.357.
        // The middle point (index 7) is exactly 0, so the sweep passes through zero.
        double[] fullSweepPart = MathUtil.linspace(-9.5, 9.5, 15);
        // The cloned copy is scaled below, so fullSweepPart keeps the unscaled points.
        double[] sweepParts = fullSweepPart.clone();
        
        // scale the sweep to the DUT and the current gain range
        switch (dutLabel) {
            case "1R":
                sweepParts = MathUtil.multiply(sweepParts, 35);
                break;
            case "2R2":
                sweepParts = MathUtil.multiply(sweepParts, 16);
                break;
            case "3R6":
                 sweepParts = MathUtil.multiply(sweepParts, 9.4 );
                 break;
            case "6R2":
                sweepParts = MathUtil.multiply(sweepParts, 5.6 );
                break;
            case "10R":
                if( cGainRange == 1 ){
                 sweepParts = MathUtil.multiply(sweepParts, 3.5 );
                }
                else if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 68  );
                }
                break;
            case "22R":
                if( cGainRange == 1 ){
                 sweepParts = MathUtil.multiply(sweepParts, 1.6 );
                }
                else if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 32 );
                }
                break;
            case "39R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 17.5);
                }
                break;
            case "68R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 10);
                }	
                break;
            case "100R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 6.8 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 68 );
                }
                break;
            case "220R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 3.2 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 32 );
                }
                break;
            case "390R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.multiply(sweepParts, 1.75 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 17.5 );
                }	
                break;
            case "680R":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 10 );
                }	
                break;
            case "1kR":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 6.8 );
                }	
                break;
            case "2R2k":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 3.2 );
                }	
                break;
            case "3R9k":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.multiply(sweepParts, 1.75 );
                }	
                break;
        }            

                
        // The loop runs exactly once because mode holds a single entry. Each sweep point is
        // therefore added only as a mode 2 step, in ascending order from the most negative value
        // to the most positive.
        for (int m = 0; m <= 0; m++){
            if( chEn != 3){

                if (mode[m] == 0 || mode[m] == 2) {
                    for (int n = 0; n < sweepParts.length; n++) {

                        setup.addStep(0, mode[m], cGainRange,//dac
                                1,//plotfun
                                new double[]{sweepParts[n]}, 6000,//stepduration
                                0,//IspItem
                                0, //maxRangeFactor
                                0,//auto
                                1,//filter
                                0,//pulsee
                                0.01
                        );
                    }
                }
                //Only for load calibration to convert the current calibration range to voltage
                if(mode[m] == 1) {
                    double[] SwpParts =null;
                    SwpParts = MathUtil.multiply(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {
                        setup.addStep(0, mode[m], cGainRange,//dac
                                1,//plotfun
                                new double[]{SwpParts[n]}, 6000,//stepduration
                                0,//IspItem
                                0, //maxRangeFactor
                                0,//auto
                                1,//filter
                                0,//pulsee
                                0.01
                        );
                    }
                }
                
            }else {          
                    if(mode[m] == 0){
                    
                        for (int n = sweepParts.length - 1; n != -1; n--) {
                            
                            setup.addStep(0, mode[m], cGainRange,//dac
                                    1,//plotfun
                                    new double[]{sweepParts[n]}, 6000,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulsee
                                    0.01
                            );


                        }                        
                    
                    }
                    if(mode[m] == 2){
                        for (int n = 0; n < sweepParts.length; n++) {

                            setup.addStep(0, mode[m], cGainRange,//dac
                                    1,//plotfun
                                    new double[]{sweepParts[n]}, 6000,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulsee
                                    0.01
                            );

                        }                          
                    }
            }
        }
            
        //DC CALIBRATION              
        return setup;
    }
      
       /**
        * This builds the HSDAC DC setpoint sweep. The base points are ±9.5, ±6 and ±2, and they
        * are scaled by i and cGainRange.
        */
       private PgStatSetup buildDacSetpointSetup(
            PGStatDevice measurementDevice,
            int chEn,
            double dut,
            int i,
            String dutLabel,
            int cGainRange) {

        // The result stays null for any device that is not an SpgStat2301, so callers must check
        // for null before using it.
        PgStatSetup setup = null;
        if (measurementDevice instanceof SpgStat2301) {
            setup = new PgStatSetup(measurementDevice);
            setup.setChannel(chEn);
            // The modes run in the order 2, 1, 0. Mode 2 and mode 0 sweep in ascending order. Mode
            // 1 uses the same points multiplied by dut and runs them in descending order, so the
            // three blocks of six steps each give 18 steps in total.
            int[] mode = new int[]{2, 1, 0};
            setup.setRange(0);//HR(1) or ALLR(0) range
            setup.setGainRange(0);//gainrange
            setup.setAdc(2);//LADC
            setup.setRangeFunction(2);//HR(1) or ALLR(0) function
            setup.setName(dutLabel + "_DcSetpoints_HSDAC");
            double[] fullSweepPart = new double[]{-9.5, -6.0, -2.0, 2.0, 6.0, 9.5}; //sweep range in mA
            double[] sweepParts = fullSweepPart.clone(); //clone copies fullsweepparts into sweepparts

            if (i == 0 || i == 1 || i == 2) {
                // For i of 0, 1 or 2, the sweep is multiplied by 10^(3-i) and then halved. With i
                // = 0 that is ×500, so 9.5 becomes 4750. With i = 1 it is ×50, giving 475. With i
                // = 2 it is ×5, giving 47.5. Any other i keeps the base ±9.5 unless the next test
                // applies.
                sweepParts = MathUtil.divide(MathUtil.multiply(sweepParts, Math.pow(10, 3 - i)), 2);
            }
            // The ×10 applies only when both i and cGainRange are 9, giving ±95. Note that this
            // test follows the 0–2 case rather than replacing it.
            if (i == 9 && cGainRange == 9) {
                sweepParts = MathUtil.multiply(sweepParts, 10); //sweep range in mA
            }

            for (int m = 0; m < 3; m++) {
                if (mode[m] == 0 || mode[m] == 2) {
                    for (int n = 0; n < sweepParts.length; n++) {
                        setup.addStep(0, mode[m], cGainRange, //dac
                                1, //plotfun
                                new double[]{sweepParts[n]},1500, //stepduration   1500
                                0, //IspItem          
                                0, //maxRangeFactor
                                0, //auto
                                1, //filter
                                0, //pulse
                                1e-3 // IhFactor
                        );

                    }
                }
                if (mode[m] == 1) {

                    double[] SwpParts = null;
                    // Each mode 1 setpoint is the sweep value times dut. For example, with dut 10
                    // the point 9.5 becomes 95.
                    SwpParts = MathUtil.multiply(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {

                        setup.addStep(0, mode[m], cGainRange, //dac
                                1, //plotfun
                                new double[]{SwpParts[n]},1500, //stepduration
                                0, //IspItem
                                0, //maxRangeFactor
                                0, //auto
                                1, //filter
                                0, //pulse
                                1e-3 // IhFactor
                        );
                    }
                }

            }

        }
        return setup;
    }
    
    /**
     * This method is static and needs no owner. It returns null unless the device is an
     * SpgStatBase.
     */
    static PgStatSetup buildHeatUpSetup(PGStatDevice measurementDevice){
    PgStatSetup setup = null;
    if(measurementDevice instanceof SpgStatBase){
      
       
            setup=new PgStatSetup(measurementDevice);
            setup.setChannel(1);
            setup.setRange(0);//HR(1) or ALLR(0) range
            setup.setGainRange(0);//gainrange
            setup.setAdc(1);//LADC
            setup.setRangeFunction(1);//HR(1) or ALLR(0) function
            setup.setName("HeatUp");
            
            // A short first step at 0.8 comes before the long step at 1.5. Both steps use mode 2
            // on channel 1.
            setup.addStep(0, 2,1, 1, new double[]{0.8}, 5000, 0, 0.0, 0, 1, 0, 5);
            // The step duration is 36000000, in the same units as the other builders' stepduration
            // values. That makes this step by far the longest setup step in the file.
            setup.addStep(0, 2,1, 1, new double[]{1.5}, 36000000, 0, 0.0, 0, 1, 0, 5);
            
            
        }
        return setup;
      }
      
        /**
         * This builds the HRDAC DC setpoint sweep with the same steps as the HSDAC builder. Only
         * the name and range function differ.
         */
        private PgStatSetup buildHrDacSetpointSetup(
            PGStatDevice measurementDevice,
            int chEn,
            double dut,
            int i,
            String dutLabel,
            int cGainRange) {

        PgStatSetup setup = null;
        if (measurementDevice instanceof SpgStat2301) {
            setup = new PgStatSetup(measurementDevice);
            setup.setChannel(chEn);
            // The mode order and scaling match the HSDAC builder. The differences are the name and
            // the range function value of 1 instead of 2.
            int[] mode = new int[]{2, 1, 0};
            setup.setRange(0);//HR(1) or ALLR(0) range
            setup.setGainRange(0);//gainrange
            setup.setAdc(2);//LADC
            setup.setRangeFunction(1);//HR(1) or ALLR(0) function
            setup.setName(dutLabel + "_DcSetpoints_HRDAC");
            double[] fullSweepPart = new double[]{-9.5, -6.0, -2.0, 2.0, 6.0, 9.5}; //sweep range in mA
            double[] sweepParts = fullSweepPart.clone(); //clone copies fullsweepparts into sweepparts

            if (i == 0 || i == 1 || i == 2) {
                // This uses the same per-i scaling as the HSDAC setup: i = 0 gives ×500, i = 1
                // gives ×50, and i = 2 gives ×5.
                sweepParts = MathUtil.divide(MathUtil.multiply(sweepParts, Math.pow(10, 3 - i)), 2);
            }
            if (i == 9 && cGainRange == 9) {
                sweepParts = MathUtil.multiply(sweepParts, 10); //sweep range in mA
            }

            for (int m = 0; m < 3; m++) {
                if (mode[m] == 0 || mode[m] == 2) {
                    for (int n = 0; n < sweepParts.length; n++) {
                        setup.addStep(0, mode[m], cGainRange, //dac
                                1, //plotfun
                                new double[]{sweepParts[n]},1500, //stepduration  1500
                                0, //IspItem          
                                0, //maxRangeFactor
                                0, //auto
                                1, //filter
                                0, //pulse
                                1e-3 // IhFactor
                        );

                    }
                }
                if (mode[m] == 1) {

                    double[] SwpParts = null;
                    SwpParts = MathUtil.multiply(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {
                        setup.addStep(0, mode[m], cGainRange, //dac
                                1, //plotfun
                                new double[]{SwpParts[n]},1500, //stepduration
                                0, //IspItem
                                0, //maxRangeFactor
                                0, //auto
                                1, //filter
                                0, //pulse
                                1e-3 // IhFactor
                        );
                    }
                }

            }

        }
        return setup;
    }
 
    
     /**
      * This builds the compliance sweep over ±1.0 and ±0.5, scaled by front end and dac. It
      * returns null for unsupported dac values.
      */
     private PgStatSetup buildComplianceSetup(
            PGStatDevice measurementDevice,
            int chEn,
            double dut,
            int dac,
            String connectDUT,
            int gainRange) {

        PgStatSetup setup = setupForChannel(measurementDevice, chEn);
        int[] mode = new int[]{2, 0, 1};

        // The sweep is built only for a Basic or Advanced front end or an SpgStatBase device. In
        // any other case the configured but step-less setup from setupForChannel is returned.
        boolean isValidCombination
                = ((PGStatDevice) measurementDevice.getFrontend()) instanceof BasicFrontEnd
                || ((PGStatDevice) measurementDevice.getFrontend()) instanceof AdvancedFrontEnd
                || measurementDevice instanceof SpgStatBase;
        if (isValidCombination) {
            setup.setRange(1);//HR(1) or ALLR(0) range
            setup.setAdc(2);//LADC
            setup.setRangeFunction(1);
            setup.setName(connectDUT + "_DcSetpoints");
            double[] fullSweepPart = new double[]{-1.0, -0.5, 0.5, 1.0}; //sweep range in mA
            double[] sweepParts = fullSweepPart.clone();
            if (((PGStatDevice) measurementDevice.getFrontend()) instanceof BasicFrontEnd
                    || ((PGStatDevice) measurementDevice.getFrontend()) instanceof AdvancedFrontEnd) {
                // With a Basic or Advanced front end, the base points ±1.0 and ±0.5 become ±5.0
                // and ±2.5. This happens before any dac-specific scaling.
                sweepParts = MathUtil.multiply(sweepParts, 5);
            }
            // these DUT positions are not supported by this setup
            if (dac == 11 || dac == 12 || dac == 13) {
                MathDspUtils
                        .printTimestamped(owner.invalidObjectMessage);
        
                return null;
            }
            if (dac == 0 || dac == 1) {
                if (!(((PGStatDevice) measurementDevice.getFrontend()) instanceof BasicFrontEnd)
                        && !(((PGStatDevice) measurementDevice.getFrontend()) instanceof AdvancedFrontEnd)) {
                    // This scaling applies only to devices without a Basic or Advanced front end.
                    // With dac 0 the factor is ×500, so 1.0 becomes 500. With dac 1 it is ×50,
                    // giving 50.
                    sweepParts = MathUtil.divide(MathUtil.multiply(sweepParts, Math.pow(10, 3 - dac)), 2);
                }

            }
            if (dac == 2) {
                // Halving is applied after any front-end scaling. With a Basic front end, for
                // example, 5.0 becomes 2.5.
                sweepParts = MathUtil.divide(sweepParts, 2);
            }

            // For dac 9 the range is set to 1, which is the value already set above. Range 2 and
            // the ×10 sweep apply only when gainRange is also 9.
            if (dac == 9) {
                setup.setRange(1);
                if (gainRange == 9) {
                    sweepParts = (MathUtil.multiply(sweepParts, 10));
                    setup.setRange(2);
                }
            }

            // The modes run in the order 2, 0, 1. On channels other than 3, mode 2 is ascending,
            // mode 0 is descending and mode 1 is ascending. Channel 3 skips mode 1, so the
            // dut-scaled steps are never added there.
            for (int m = 0; m < 3; m++) {
                if (chEn != 3) {
                    if (mode[m] == 2) {
                        for (int n = 0; n < sweepParts.length; n++) {
                            setup.addStep(0, mode[m], gainRange,
                                    1,
                                    new double[]{sweepParts[n]}, 1500,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulse
                                    0.005);
                        }
                    } else if (mode[m] == 1) {
                        double[] SwpParts;
                        // With dut 2 and a Basic front end, the points ±5 and ±2.5 become ±10 and
                        // ±5.
                        SwpParts = MathUtil.multiply(sweepParts, dut);
                        // The loop bound uses sweepParts, which has the same length as SwpParts
                        // because the multiply is element-wise. Unlike the other builders, this
                        // mode 1 loop runs in ascending order.
                        for (int n = 0; n < sweepParts.length; n++) {
                            setup.addStep(0, mode[m], gainRange,
                                    1,
                                    new double[]{SwpParts[n]}, 1500,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulse
                                    0.005);
                        }
                    } else if (mode[m] == 0) {
                        for (int n = sweepParts.length - 1; n != -1; n--) {
                            setup.addStep(0, mode[m], gainRange,
                                    1,
                                    new double[]{sweepParts[n]}, 1500,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulse
                                    0.005);
                        }
                    };
                } else {
                    if (mode[m] == 2) {
                        for (int n = 0; n < sweepParts.length; n++) {
                            setup.addStep(0, mode[m], gainRange,
                                    1,
                                    new double[]{sweepParts[n]}, 1500,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulse
                                    0.005);
                        }
                    };
                    if (mode[m] == 0) {
                        for (int n = sweepParts.length - 1; n != -1; n--) {
                            setup.addStep(0, mode[m], gainRange,
                                    1,
                                    new double[]{sweepParts[n]}, 1500,//stepduration
                                    0,//IspItem
                                    0, //maxRangeFactor
                                    0,//auto
                                    1,//filter
                                    0,//pulse
                                    0.005);
                        }
                    };

                }
            };

        }

        return setup;
    }
    
     /**
      * This builds a single pulse-mode step. It returns null for dac 11 or 12.
      */
     private PgStatSetup buildPulseModeSetup(
            PGStatDevice measurementDevice,
            int chEn,
            int dac,
            String connectDUT,
            int gainRange) {

        PgStatSetup setup = setupForChannel(measurementDevice, chEn);

        boolean isValidCombination
                = ((PGStatDevice) measurementDevice.getFrontend()) instanceof BasicFrontEnd
                || ((PGStatDevice) measurementDevice.getFrontend()) instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase;
        if (isValidCombination) {
            setup.setRange(1);//HR(1) or ALLR(0) range 
            setup.setAdc(2);//LADC
            setup.setTriggerMode(0);
            setup.setVoltageControl(0);
            setup.setOutputMode(0);
            setup.setGainRange(0);
            setup.setName(connectDUT + "_pulseMode");
            // Invalid dac values return null only after the setup has already been named and
            // configured.
            if ((dac == 11) || (dac == 12)) {
                MathDspUtils.printTimestamped(owner.invalidObjectMessage);
                
                return null;
            }
            // This builds one plotfun 4 step whose six values are passed as-is. There is no sweep,
            // and dut plays no part.
            setup.addStep(0, 2, gainRange,
                    4,
                    new double[]{-5.0, 5.0f, 1.0f, 0.5f, 0.0, 0.0},
                    6000,//stepduration
                    0,//IspItem
                    0, //maxRangeFactor
                    0,//auto
                    1,//filter
                    0,//pulse
                    0.001);

        }

        return setup;
    }

    /**
     * This builds a single short pulse step. It returns null for dc 11 or 12.
     */
    final PgStatSetup buildShortPulseSetup(
     PGStatDevice measurementDevice,
     int chEn,
     int dc,
     String connectDUT,
     int gainRange) {

  
    PgStatSetup setup = setupForChannel(measurementDevice, chEn);
    // SpgStat2301 is accepted here in addition to the combinations the other builders allow.
    boolean isValidCombination 
            = measurementDevice.getFrontend() instanceof BasicFrontEnd 
            || measurementDevice.getFrontend() instanceof AdvancedFrontEnd || measurementDevice instanceof SpgStatBase 
            || measurementDevice instanceof SpgStat2301;
    if(isValidCombination){
        // Unlike the other pulse builder, this one uses range 0 and does not set the trigger mode.
        setup.setRange(0);   //HR(1) or ALLR(0) range 
        setup.setAdc(2);//LADC
        setup.setVoltageControl(0);
        setup.setOutputMode(0);
        setup.setGainRange(0);
        setup.setName(connectDUT + "_pulseMode");
        // For dc values 11 or 12 the method returns null instead of the partly configured setup.
        if ((dc == 11) || (dc == 12)) {
             MathDspUtils.printTimestamped(owner.invalidObjectMessage);
       
             return null;
        }
                    // This is a single plotfun 4 step lasting 10000 with its own six values. It
                    // shares its name suffix with the other pulse setup, so the two produce the
                    // same setup name for the same connectDUT.
                    setup.addStep(0, 2, gainRange, 
                            4, 
                            new double[]{-2.0, 2.0, 0.03, 0.05, 0.05, 0.00}, 
                            10000, //stepduration
                            0,//IspItem
                            0,//maxRangeFactor
                            0,//auto
                            1,//filter
                            0,//pulse
                            0.001 // IhFactor
                            );
                
    }
    
   return setup;
}
    
    
      }
      
  
      
}
