package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.ArrayUtils;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.tester.DeviceTester;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.BasicFrontEnd;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.mathdsp.fitsolveoptimize.LinearFit;
import de.dalrero.mathdsp.mathdsp.models.PolynomialFit;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.plotter.ColorScale;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.CsvReader;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * This dialog is used to calibrate the PGStat.
 * It evaluates the DUT measurements and stores the gain and offset
 * values of the current ranges to the PGStat.
 */
public final class CalibrationDialog extends JDialog implements ActionListener {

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


    enum TestStep {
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
        FRONTEND_RELAIS_TEST
    }


    MainController controller2;

    PGStatDevice hardwareDevice;

    
    /**
     * Device whose gain and offset commands are built and sent by the evaluator methods; its
     * concrete type decides which command layout is used.
     */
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

    /**
     * Loads, saves and plots measurement data.
     */
    DataStore dataStore = new DataStore();

    /**
     * Each dialog creates its own tester instance when it is constructed, so two open dialogs do
     * not share one Multiplexer object.
     */
    Multiplexer tester = new Multiplexer();

    SetupBuilder setupFactory = new SetupBuilder();

    ResultEvaluator helper = new ResultEvaluator();

    private ConfigState helper2 = new ConfigState();

    ProgressDialog progressDialog;

    DeviceTester measurement;


    private String invalidObjectMessage = "Non valid measurement object. return";

    private static String currentLabelPrefix = "Current [A] Ch ";

    private String dataMismatchMessage = "Data does not match in size. Return";

    String muxMessage = "close Mux connection / open Multimeter";

    String closeMessage = "close Multimeter connection / open Mux";


	/**
	 * Constructor
	 * 
	 * @param parent the parent MainController
	 */
	public CalibrationDialog(MainController parent) {

		// The title is shown on the dialog frame; the parent frame keeps this dialog above the
		// main window.
		super(parent.getMainWindow(), "TestStation");
		
		this.controller2 = parent;
		
		// SpgStatBase and SpgStat2301 devices are measured directly, so measurementDevice stays
		// null for them.
		if (parent.getConnection().getHandler() instanceof SpgStatBase || parent.getConnection().getHandler() instanceof SpgStat2301) {
			this.hardwareDevice = (PGStatDevice) parent.getConnection().getHandler();
		}
		else {
			this.hardwareDevice = (PGStatDevice) parent.getConnection().getHandler();
			// Any other device must be a PolyPotDevice with a frontend, because the frontend
			// becomes the measurement device; otherwise the constructor returns early with no
			// buttons, layout or visible dialog.
			if (!(this.hardwareDevice instanceof PolyPotDevice) || this.hardwareDevice.getFrontend() == null) {
				JOptionPane.showMessageDialog(null, "not implemented for the connected device");
				return;
			}
			// get Frontend Device
			this.measurementDevice = (PGStatDevice) this.hardwareDevice.getFrontend();
		}

		// Channel count, name and tester are read only after a usable device has been established.
		this.channelCount = this.hardwareDevice.getChannelCount();
		this.deviceName = this.hardwareDevice.getHardwareInfo().getHardwareName();
		this.measurement = new DeviceTester(parent, this.hardwareDevice);

		// Buttons must exist before layoutContent, which iterates the buttons vector.
		createButtons();
		this.layoutContent();

		this.setMinimumSize(new Dimension(300, 200));
		this.setPreferredSize(new Dimension(300, 200));
		// Modeless, so the main window stays usable while tests run in their own threads.
		this.setModalityType(ModalityType.MODELESS);
		this.setVisible(true);
	}


	/**
	 * Action performed event for the calibration dialog
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {

		if (e.getSource() == this.actionButton) {
			// Each test run starts on a new thread so the Swing event thread is not blocked during
			// long measurements.
			new AutomatedTestsThread(helper2, "automated Tests").start();

		} else if (e.getSource() == this.cancelButton) {
			new CommissioningTestThread(helper2, "IBN-Test").start();
			
		} else if (e.getSource() == this.cancelButton2) {
			// The PruefProtokoll and Potentiostat buttons start the same test thread and differ
			// only in the running flag set just before it.
			running = false;
			helper2.startTestThread();
			
		} else if (e.getSource() == this.fwTestButton) {
			new FirmwareCheckTestThread(helper2, "FirmwareCheck MeasTest").start();
			
		} else if (e.getSource() == this.closeButton) {
			running = true;
			helper2.startTestThread();
		}
	}


	/**
	 * Layout of the main dialog
	 */
	private void layoutContent() {

		JPanel contentPane = new JPanel(new GridBagLayout());

		int row = 0;
		// Buttons are stacked in a single column, one grid row each, in the order they were added.
		for (int i = 0; i < buttons.size(); i++) {
			MathDspUtils.addToGridBag(contentPane, buttons.get(i), 0, row++);
		}

		setContentPane(contentPane);
	}


	/**
	 * Creates the buttons for the Calibration dialog
	 */
	private void createButtons() {

		this.buttons = new Vector<>();

		this.actionButton = new JButton("Automated Test");
		this.cancelButton = new JButton("IBN Test");
		this.cancelButton2 = new JButton("PruefProtokoll Test");
		this.fwTestButton = new JButton("FW Test");
		this.closeButton = new JButton("PotentiostatTest");

		// Outside expert mode only the Potentiostat test button is offered.
		if (this.controller2.developerMode) {
			this.buttons.add(this.actionButton);
			this.buttons.add(this.cancelButton);
			this.buttons.add(this.cancelButton2);
			this.buttons.add(this.fwTestButton);
		}
		this.buttons.add(this.closeButton);

		// One listener handles every button; actionPerformed tells them apart by event source.
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).addActionListener(this);
		}
	}


	/**
	 * Sends a word command to the device
	 * 
	 * @param raw raw command packet
	 * @return true if sending the command was successful
	 */
	boolean sendWordCommand(int[] raw) {
		return this.controller2.getCommLink().sendCommand(raw);
	}


	/**
	 * Sends a byte command to the device
	 * 
	 * @param raw raw command bytes
	 * @return true if sending the command was successful
	 */
	private boolean sendByteCommand(byte[] raw) {
		return this.controller2.getCommLink().transmit(raw);
	}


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
                    setup.setName(Multiplexer.getMuxNumber(dutIndex) + "_TIA_CapLoad_Test_Ch2");
                } else {
                    setup.setName(Multiplexer.getMuxNumber(dutIndex) + "_TIA_CapLoad_Test_Ch1");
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
                        voltage = MathUtil.scale(voltage, -1.0);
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
                        voltage = MathUtil.divideScalar(voltage, 100);
                    }
                    // Each step holds the zero setpoint for 1000 samples before the nonzero one
                    // for 3000.
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{voltage[0]}, 1000, 0, 0, 0, 1, 0.0, 0.001);
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{voltage[1]}, 3000, 0, 0, 0, 1, 0.0, 0.001);
                }

                if (mode == 1) {

                    double[] current = MathUtil.divideScalar(new double[]{0.0, 0.1}, Math.pow(10, cGain));

                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{current[0]}, 1000, 0, 0, 0, 1, 0.0, 0.001);
                    setup.addPgStatBlock(0, mode, cGain, 1, new double[]{current[1]}, 3000, 0, 0, 0, 1, 0.0, 0.001);
                }
                return setup;

            } else {
                return null;
            }
        }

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
            		MathDspUtils.printTimestamped(CalibrationDialog.this.invalidObjectMessage);
            		return null;
            	}
                // From firmware revision 43 on, a finer sweep is used: -1.5 to 1.5 in steps of
                // 0.125. DUT 2 widens this to ±2.5 in steps of 0.25.
                if (fwRevision >= 43){
                	voltageInkr = MathUtil.rangeByIncrement(-1.5, 1.5, 0.125);
                	if(dutIndex == 2) {
                		voltageInkr = MathUtil.rangeByIncrement(-2.5, 2.5, 0.25);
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
                    MathDspUtils.printTimestamped(CalibrationDialog.this.invalidObjectMessage);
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
                        scanRates = MathUtil.divideScalar(scanRates, 10.0);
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
                        voltageInkr = MathUtil.scale(voltageInkr, 3.3);
                        if (cGainRange == 9) {
                            voltageInkr = MathUtil.divideScalar(voltageInkr, 10.0);
                        }
                    }
                } else {
                    if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd) {
                        // Before firmware 43, BasicFrontEnd or AdvancedFrontEnd use one fifth of
                        // the table, so 9.5 becomes 1.9.
                        voltageInkr = MathUtil.divideScalar(voltageInkr, 5.0);
                    }

                    if (dutIndex == 0 || dutIndex == 1 || dutIndex == 2) {
                        if (!(measurementDevice.getFrontend() instanceof BasicFrontEnd) && !(measurementDevice.getFrontend() instanceof AdvancedFrontEnd)) {
                            // For index 0, 9.5 / 1000 * 2 = 0.019; for index 2 it is 9.5 / 10 * 2
                            // = 1.9.
                            voltageInkr = MathUtil.scale(MathUtil.divideScalar(voltageInkr, Math.pow(10.0, (double)(3 - dutIndex))), 2.0);
                        }
                    }

                    if (dutIndex == 9 && cGainRange == 9) {
                        voltageInkr = MathUtil.divideScalar(voltageInkr, 10.0);
                    }
                }

                int j;
                if (vGain == 1) {
                    // Voltage gain 1 divides all steps by 100 after every other scaling, for both
                    // firmware branches.
                    voltageInkr = MathUtil.divideScalar(voltageInkr, 100.0);
                    setup.setVoltageGain(vGain);
                    if (measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
                        setup.setBandwidth(1);
                    }
                }

                // DUT indices 11 to 13 are rejected for this test
                if (dutIndex == 11 || dutIndex == 12 || dutIndex == 13) {
                    MathDspUtils.printTimestamped(CalibrationDialog.this.invalidObjectMessage);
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
                                double[] currents = MathUtil.divideScalar(voltageInkr, dut);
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
                sweepParts = MathUtil.scale(sweepParts, 35);
                break;
            case "2R2":
                sweepParts = MathUtil.scale(sweepParts, 16);
                break;
            case "3R6":
                 sweepParts = MathUtil.scale(sweepParts, 9.4 );
                 break;
            case "6R2":
                sweepParts = MathUtil.scale(sweepParts, 5.6 );
                break;
            case "10R":
                if( cGainRange == 1 ){
                 sweepParts = MathUtil.scale(sweepParts, 3.5 );
                }
                else if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 68  );
                }
                break;
            case "22R":
                if( cGainRange == 1 ){
                 sweepParts = MathUtil.scale(sweepParts, 1.6 );
                }
                else if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 32 );
                }
                break;
            case "39R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 17.5);
                }
                break;
            case "68R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 10);
                }	
                break;
            case "100R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 6.8 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 68 );
                }
                break;
            case "220R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 3.2 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 32 );
                }
                break;
            case "390R":
                if( cGainRange == 2 ){
                 sweepParts = MathUtil.scale(sweepParts, 1.75 );
                }
                else if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 17.5 );
                }	
                break;
            case "680R":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 10 );
                }	
                break;
            case "1kR":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 6.8 );
                }	
                break;
            case "2R2k":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 3.2 );
                }	
                break;
            case "3R9k":
                if( cGainRange == 3 ){
                 sweepParts = MathUtil.scale(sweepParts, 1.75 );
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

                        setup.addPgStatBlock(0, mode[m], cGainRange,//dac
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
                    SwpParts = MathUtil.scale(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {
                        setup.addPgStatBlock(0, mode[m], cGainRange,//dac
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
                            
                            setup.addPgStatBlock(0, mode[m], cGainRange,//dac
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

                            setup.addPgStatBlock(0, mode[m], cGainRange,//dac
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
            setup.setChannels(chEn);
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
                sweepParts = MathUtil.divideScalar(MathUtil.scale(sweepParts, Math.pow(10, 3 - i)), 2);
            }
            // The ×10 applies only when both i and cGainRange are 9, giving ±95. Note that this
            // test follows the 0–2 case rather than replacing it.
            if (i == 9 && cGainRange == 9) {
                sweepParts = MathUtil.scale(sweepParts, 10); //sweep range in mA
            }

            for (int m = 0; m < 3; m++) {
                if (mode[m] == 0 || mode[m] == 2) {
                    for (int n = 0; n < sweepParts.length; n++) {
                        setup.addPgStatBlock(0, mode[m], cGainRange, //dac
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
                    SwpParts = MathUtil.scale(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {

                        setup.addPgStatBlock(0, mode[m], cGainRange, //dac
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
     * This method is static and needs no CalibrationDialog.this. It returns null unless the device is an
     * SpgStatBase.
     */
    static PgStatSetup buildHeatUpSetup(PGStatDevice measurementDevice){
    PgStatSetup setup = null;
    if(measurementDevice instanceof SpgStatBase){
      
       
            setup=new PgStatSetup(measurementDevice);
            setup.setChannels(1);
            setup.setRange(0);//HR(1) or ALLR(0) range
            setup.setGainRange(0);//gainrange
            setup.setAdc(1);//LADC
            setup.setRangeFunction(1);//HR(1) or ALLR(0) function
            setup.setName("HeatUp");
            
            // A short first step at 0.8 comes before the long step at 1.5. Both steps use mode 2
            // on channel 1.
            setup.addPgStatBlock(0, 2,1, 1, new double[]{0.8}, 5000, 0, 0.0, 0, 1, 0, 5);
            // The step duration is 36000000, in the same units as the other builders' stepduration
            // values. That makes this step by far the longest setup step in the file.
            setup.addPgStatBlock(0, 2,1, 1, new double[]{1.5}, 36000000, 0, 0.0, 0, 1, 0, 5);
            
            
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
            setup.setChannels(chEn);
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
                sweepParts = MathUtil.divideScalar(MathUtil.scale(sweepParts, Math.pow(10, 3 - i)), 2);
            }
            if (i == 9 && cGainRange == 9) {
                sweepParts = MathUtil.scale(sweepParts, 10); //sweep range in mA
            }

            for (int m = 0; m < 3; m++) {
                if (mode[m] == 0 || mode[m] == 2) {
                    for (int n = 0; n < sweepParts.length; n++) {
                        setup.addPgStatBlock(0, mode[m], cGainRange, //dac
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
                    SwpParts = MathUtil.scale(sweepParts, dut);
                    for (int n = SwpParts.length - 1; n != -1; n--) {
                        setup.addPgStatBlock(0, mode[m], cGainRange, //dac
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
                sweepParts = MathUtil.scale(sweepParts, 5);
            }
            // these DUT positions are not supported by this setup
            if (dac == 11 || dac == 12 || dac == 13) {
                MathDspUtils
                        .printTimestamped(CalibrationDialog.this.invalidObjectMessage);
        
                return null;
            }
            if (dac == 0 || dac == 1) {
                if (!(((PGStatDevice) measurementDevice.getFrontend()) instanceof BasicFrontEnd)
                        && !(((PGStatDevice) measurementDevice.getFrontend()) instanceof AdvancedFrontEnd)) {
                    // This scaling applies only to devices without a Basic or Advanced front end.
                    // With dac 0 the factor is ×500, so 1.0 becomes 500. With dac 1 it is ×50,
                    // giving 50.
                    sweepParts = MathUtil.divideScalar(MathUtil.scale(sweepParts, Math.pow(10, 3 - dac)), 2);
                }

            }
            if (dac == 2) {
                // Halving is applied after any front-end scaling. With a Basic front end, for
                // example, 5.0 becomes 2.5.
                sweepParts = MathUtil.divideScalar(sweepParts, 2);
            }

            // For dac 9 the range is set to 1, which is the value already set above. Range 2 and
            // the ×10 sweep apply only when gainRange is also 9.
            if (dac == 9) {
                setup.setRange(1);
                if (gainRange == 9) {
                    sweepParts = (MathUtil.scale(sweepParts, 10));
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
                            setup.addPgStatBlock(0, mode[m], gainRange,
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
                        SwpParts = MathUtil.scale(sweepParts, dut);
                        // The loop bound uses sweepParts, which has the same length as SwpParts
                        // because the multiply is element-wise. Unlike the other builders, this
                        // mode 1 loop runs in ascending order.
                        for (int n = 0; n < sweepParts.length; n++) {
                            setup.addPgStatBlock(0, mode[m], gainRange,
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
                            setup.addPgStatBlock(0, mode[m], gainRange,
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
                            setup.addPgStatBlock(0, mode[m], gainRange,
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
                            setup.addPgStatBlock(0, mode[m], gainRange,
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
                MathDspUtils.printTimestamped(CalibrationDialog.this.invalidObjectMessage);
                
                return null;
            }
            // This builds one plotfun 4 step whose six values are passed as-is. There is no sweep,
            // and dut plays no part.
            setup.addPgStatBlock(0, 2, gainRange,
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
             MathDspUtils.printTimestamped(CalibrationDialog.this.invalidObjectMessage);
       
             return null;
        }
                    // This is a single plotfun 4 step lasting 10000 with its own six values. It
                    // shares its name suffix with the other pulse setup, so the two produce the
                    // same setup name for the same connectDUT.
                    setup.addPgStatBlock(0, 2, gainRange, 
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

		
		/**
		 * Method containing the setup for DPV measurement
		 */
		@SuppressWarnings("unused")
		private PgStatSetup buildDpvSetup(PGStatDevice measurementDevice, int chEn, int connectDUTSelected,
				String connectDUT) {
			
			PgStatSetup setup = setupForChannel(measurementDevice, chEn);
			// Devices not matching these types get the channel setup back with no blocks and no
			// name.
			if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd 
				|| measurementDevice instanceof SpgStatBase || measurementDevice instanceof SpgStat2301) {
				setup.setBandwidth(0 /* off */);
				setup.setMeasureConfig(1);
				
				setup.setName(connectDUT+"_DPV-Mode");			//change for the specific DUT and the measurement mode
				
				// DUT indices 11 and 12 abort with null after logging; any other index adds a
				// single DPV block.
				if (connectDUTSelected == 11 || connectDUTSelected == 12) {
					MathDspUtils.printTimestamped(invalidObjectMessage);
					return null;
				} else {
					setup.addPgStatBlock(0, 0, 3, 3,
							new double[] { -1,  1, 0.2, 0.025, 0.05, 0.05, 0 },
							30*1000, 0, 0.0, 0, 1, 0.0, 0.001);
				}
			}
			
			return setup;
		}

		
		/**
		 * Method containing a measurement setup.
		 * @param measurementDevice
		 * @param chEn
		 * @param dut factor by which the voltage values are scaled to current values
		 * @param connectDUTSelected
		 * @param connectDUT
		 *
		 * @return the setup, or null if the selected DUT is not valid.
		 */
		@SuppressWarnings("unused")
		private PgStatSetup buildMeasurementSetup(PGStatDevice measurementDevice, int chEn, double dut, int connectDUTSelected, 
				String connectDUT, boolean doRamps) {

			// The channel is always 1 here; the chEn argument is not used for this setup.
			PgStatSetup setup = setupForChannel(measurementDevice, 1);

			//Overall three test modes [0,1,2], indicating the control mode of the potentiostat
			int [] mode = new int [] {0,1,2};
			// DUT indices 11 and 12 yield no setup; callers must handle the null return.
			if (connectDUTSelected == 11 || connectDUTSelected == 12) {
				MathDspUtils.printTimestamped("non valid DUT selected. return");
				return null;
			} else {
				
				if (measurementDevice.getFrontend() instanceof BasicFrontEnd || measurementDevice.getFrontend() instanceof AdvancedFrontEnd
						|| measurementDevice instanceof SpgStatBase) {
					setup.setBandwidth(0 /* off */);				//TODO does it have to be varied too? as bandwidth differs?
					setup.setMeasureConfig(1);	//same here?
					// The extra frontend settings apply only to advanced frontends and SpgStatBase
					// devices; BasicFrontEnd keeps its defaults.
					if (measurementDevice.getFrontend() instanceof AdvancedFrontEnd 	|| measurementDevice instanceof SpgStatBase) {
						setup.setIntegrator(0);
						setup.setSnubber(0);
						setup.setTiaBandwidth(2);
						setup.setVoltageGain(0);
					}	

					setup.setName(connectDUT+"_measTest");			//change for the specific DUT and the measurement mode

					int [] gain = {1, 2, 3, 4, 5, 6, 7, 8, 9};

					int gainLimit = connectDUTSelected;
					// Caps the limit at 7 so gainCycleLength never exceeds gain.length and gain[j]
					// stays in bounds.
					if (connectDUTSelected >= 7) {
						gainLimit = 7;
					}
					// Number of gain indices walked: gain.length minus (7 - gainLimit). With 9
					// gains, DUT 5 gives 9 - 2 = 7, so gains 1..7 are used; DUT 7 or above gives
					// all 9.
					int gainCycleLength = gain.length - (7 - gainLimit);
					int startGainCycle = 0;
					// For DUT index 4 and above the lowest gains are skipped: DUT 6 starts at j =
					// 2, i.e. gain 3. Below 4 every cycle starts at the first gain.
					if (connectDUTSelected >= 4) {
						startGainCycle = connectDUTSelected - 4;
					}

					double [] currentCVValues;
					double [][] voltageConstSetValues = new double [3][];
					double [][] currentConstSetValues = new double [3][];

					//when performing the preceding functions add the blocks to the setup file
					for (int j = startGainCycle; j < gainCycleLength; j++) {			//gain cycle

						// Arrays are rebuilt on every gain cycle because the branch below
						// overwrites them in place; reusing them would carry one gain's narrowed
						// values into the next.
						double [] voltageCVValues = {-10, 10, 4.0, -10, 0, 1};
						voltageConstSetValues[0] = new double[]{0};
						voltageConstSetValues[1] = new double[]{-10};
						voltageConstSetValues[2] = new double[]{10};

						// Divisor that narrows the tested voltage span per gain step: 10^(j -
						// connectDUTSelected + 2). For DUT 5 and j = 4 this is 10, so the span
						// becomes +/-0.2 instead of +/-2.
						double dev = Math.pow(10, j-connectDUTSelected+2);

						// Only gains above connectDUTSelected - 3 get the narrowed span; lower
						// gains keep the full +/-10 V defaults set at the top of the loop.
						if (j > connectDUTSelected - 3) {
							//range to be tested
							voltageConstSetValues[1][0] = - 2.0 / dev;
							voltageConstSetValues[2][0] = + 2.0 / dev;

							voltageCVValues[0] = - 2.0 / dev;
							voltageCVValues[1] = + 2.0 / dev;
							voltageCVValues[2] = + 0.8 / dev;
							voltageCVValues[3] = - 2.0 / dev;
						}

						// Current set values are the voltage set values multiplied by dut, so both
						// control modes cover the same electrical span for the selected DUT.
						for (int i = 0; i < 3; i++) {
							currentConstSetValues[i] = MathUtil.scale (voltageConstSetValues[i], dut);
						}

						currentCVValues = MathUtil.scale (voltageCVValues, dut);
						// scaleArray also scaled the last CV entry, which is a scaling factor
						// rather than a level, so it is reset to 1 after conversion to current.
						currentCVValues[currentCVValues.length-1] /*override the value used for scaling*/ = 1;

						for (int i = 0; i < mode.length; i++) {
							// Modes 0 and 2 are driven with voltage values and mode 1 with current
							// values; each gets three constant steps (0, low, high) of 1000 ms
							// followed by one 5500 ms CV block.
							if (mode[i] == 0 || mode[i] == 2) {
								for (double [] setValue : voltageConstSetValues) {
									//potential constant value scanTime 1000 ms
									setup.addPgStatBlock(0, mode[i], gain[j], 1, setValue, 1000, 0, 0.0, 0, 1,0,0.01);

								}

								//potential cyclic voltammetry
								setup.addPgStatBlock(0, mode[i], gain[j], 2, voltageCVValues, 5500, 0, 0.0, 0, 1,0,0.01);

							} else if (mode[i] == 1) {

								for (double [] setValue : currentConstSetValues) {
									//current constant value scanTime 1000 ms
									setup.addPgStatBlock(0, mode[i], gain[j], 1, setValue, 1000, 0, 0.0, 0, 1,0,0.01);
								}

								//current cyclic voltammetry
								setup.addPgStatBlock(0, mode[i], gain[j], 2, currentCVValues, 5500, 0, 0.0, 0, 1,0,0.01);
							}					
						}				
					}
				}
			}
			return setup;
		}
    }




	
	public final class DataStore {

		
		private DataStore() {
			
		}

		
		private static void logValue(double value) {
			MathDspUtils.printTimestamped("####\t"+MathDspUtils.formatScientific(value, 3));
		}

		
		private static void logMeanStdDev(double mean, double stdDev) {
			MathDspUtils.printTimestamped("####\t"+MathDspUtils.formatScientific(mean, 3)
					+" +/- "+MathDspUtils.formatScientific(Math.abs(stdDev), 3));
		}

		
		private static double [][] readTimeSeriesCsv(String inPath) {
			CsvReader cread;
			ArrayList<Double> time = new ArrayList<Double>();
			ArrayList<Double> data = new ArrayList<Double>();
			String [] arr; int counter = 0; double offset = 0; int offsetHour = 0; 
			int offsetSecond = 0; int offsetMinute = 0;
			try {
				cread = new CsvReader(new FileReader(new File(inPath)), ',', '\0', 9);
				while ((arr = cread.readNext()) != null) {
					// The first row fixes the time origin: its clock time in column 15 and its
					// sub-second value in column 16 are subtracted from every row, so the first
					// sample is at t = 0.
					if (counter++ == 0) {
						offset = Double.parseDouble(arr[16]);
						offsetHour = Integer.parseInt(arr[15].split(":")[0]); 
						offsetMinute = Integer.parseInt(arr[15].split(":")[1]);
						offsetSecond = Integer.parseInt(arr[15].split(":")[2]); 
					}
					
					// Elapsed seconds are rebuilt from the hour:minute:second clock. Hour
					// differences are not wrapped, so a series crossing midnight gets negative
					// times.
					int hour = (Integer.parseInt(arr[15].split(":")[0]) - offsetHour);
					int minute = (Integer.parseInt(arr[15].split(":")[1])- offsetMinute) + hour*60;
					int second = Integer.parseInt(arr[15].split(":")[2])+minute*60 - offsetSecond;
					// Time is whole elapsed seconds plus the difference of the column 16 values;
					// column 1 is the measured value.
					time.add((Double.parseDouble(arr[16])-offset)+second);
					data.add(Double.parseDouble(arr[1]));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Row 0 holds times and row 1 the data values, with equal length.
			double [][] returnData = new double [2][time.size()];
			for (int i = 0; i < time.size(); i++) {
				returnData[0][i] = time.get(i);
				returnData[1][i] = data.get(i);
			}
			return returnData;
		}

		
		private static void showTwoPanelTextWindow (int panelCount, String frameTitle, String panelLabel1, 
				String panelLabel2, String panelHeader1, String panelHeader2,		//labels of the two result panels
				String dataPanel1, String dataPanel2) {						//string information to be transferred into the text panels 
			
			//limit the number of digits behind the decimal separator is set to 4
			DecimalFormat decimalFormat = new DecimalFormat ("####0.0###", DecimalFormatSymbols.getInstance(Locale.CANADA));
			NumberFormatter textFormatter = new NumberFormatter(decimalFormat);
			textFormatter.setOverwriteMode(false);
			textFormatter.setAllowsInvalid(false);
			String header2 = "";
			// Tabs are widened to spaces because JLabel does not expand tab stops; this keeps the
			// column headers aligned.
			String header1 = panelHeader1.replaceAll("\t", "      ");
			// panelHeader2 may be null when only one panel is shown; header1 must not be null.
			if (panelHeader2 != null) {
				header2 = panelHeader2.replaceAll("\t", "      ");
			}
			JFrame frame = new JFrame(frameTitle);				
			frame.setSize(750, 500);	
			frame.setResizable(true);
			JPanel contentPane = new JPanel(new GridBagLayout());		//overall main panel of the result window
			JPanel panel1 = new JPanel(new GridBagLayout());
			JTextArea textfeld1 = new JTextArea(10,50);
			textfeld1.setLineWrap(true); 
			textfeld1.setWrapStyleWord(true);
			JScrollPane scrollpane1 = new JScrollPane(textfeld1);
			// -- put components on the content pane in vertical order
			MathDspUtils.addToGridBag(panel1, new JLabel(panelLabel1), 		 	0,0, 1,1, 1.0,1.0,  1, 10);
			MathDspUtils.addToGridBag(panel1, new JLabel(header1), 		0,1, 1,1, 1.0,1.0,  1, 10);
			MathDspUtils.addToGridBag(panel1, scrollpane1, 						0,2, 1,10, 1.0,1.0,  1, 10);
			MathDspUtils.addToGridBag(contentPane, panel1, 	0,0);
			String stringTextfeld1 = dataPanel1;
			textfeld1.setText(stringTextfeld1);
			// The second panel is built only when panelCount is exactly 2; otherwise panelLabel2
			// and dataPanel2 are ignored.
			if (panelCount == 2) {
				JPanel panel2 = new JPanel(new GridBagLayout());
				JTextArea textfeld2 = new JTextArea(10,50);
				textfeld2.setLineWrap(true); 
				textfeld2.setWrapStyleWord(true);
				JScrollPane scrollpane2 = new JScrollPane(textfeld2);
				MathDspUtils.addToGridBag(contentPane, panel2, 	0,1);
				MathDspUtils.addToGridBag(panel2, new JLabel(panelLabel2), 0,0, 1,1, 1.0,1.0,  1, 10);
				MathDspUtils.addToGridBag(panel2, new JLabel(header2), 		0,1, 1,1, 1.0,1.0,  1, 10);
				MathDspUtils.addToGridBag(panel2, scrollpane2, 		0,2, 1,10, 1.0,1.0,  1, 10);
				MathDspUtils.addToGridBag(contentPane, panel2, 0,1);
				String stringTextfeld2 = dataPanel2;
				textfeld2.setText(stringTextfeld2);
			}
			//add the complete panel ot the result frame
			frame.add(contentPane);	
			//display result frame
			frame.setVisible(true);
		}

		
		private static String formatPassStatus(String sName, boolean passFAIL,
				boolean pass) {
			String stringToReturn;
			// passFAIL selects the wording: true reports pass, false reports compensated. A
			// failing check prints FAIL! either way.
			if (passFAIL) {
				if (pass) {
				stringToReturn = sName + "\tpass";
				} else {
				stringToReturn = sName + "\tFAIL!";	
				}
			} else {
				if (pass) {
				stringToReturn = sName + "\tcompensated";
				} else {
				stringToReturn = sName + "\tFAIL!";
				}
			}
			return stringToReturn;
		}

		
		private static String [] formatResultLines(String sName,
				int tmpMode, int stepCounter, double vExp,
				double cExp, double avgVoltage, double avgCurrent,
				double stdDevVoltage, double stdDevCurrent, double diffVoltage,
				double diffCurrent, boolean specFailString) {

			String stringResultsCurrent = sName+"\t" + Integer.toString(stepCounter) + "\t";
			String stringResultsVoltage = sName+"\t" + Integer.toString(stepCounter) + "\t";
			
			// Mode 0 is printed as NoCtrl, 2 as Potent, 1 as Galvan; any other mode adds no label,
			// which shifts the columns.
			if (tmpMode == 0) {
				stringResultsVoltage += "NoCtrl\t";
				stringResultsCurrent += "NoCtrl\t";
			} else if (tmpMode == 2) {
				stringResultsVoltage += "Potent\t";
				stringResultsCurrent += "Potent\t";
			} else if (tmpMode == 1) {
				stringResultsVoltage += "Galvan\t";
				stringResultsCurrent += "Galvan\t";
			}

			stringResultsVoltage += String.format("%6.2e",vExp) + "\t" + String.format("%6.3e",avgVoltage) + "\t"
					+ String.format("%6.3e",stdDevVoltage) + "\t";
			stringResultsCurrent += String.format("%6.2e",cExp) + "\t" + String.format("%6.3e",avgCurrent) + "\t" 
					+ String.format("%6.3e",stdDevCurrent) + "\t";
			// Relative deviation is diff*100/expected in percent, e.g. diff 0.01 at expected 2
			// gives 0.5. A zero expected voltage prints "-" for both lines to avoid dividing by
			// zero; the current line is only checked through vExp.
			if (vExp == 0) {
				stringResultsCurrent += "-\t";
				stringResultsVoltage += "-\t";
			} else {	
			stringResultsVoltage += String.format("%6.3e", Math.abs(diffVoltage*100/vExp));
			stringResultsCurrent += String.format("%6.3e", Math.abs(diffCurrent*100/cExp));
			}
			// A trailing X marks a result outside specification.
			if (specFailString) {
				stringResultsCurrent +="\tX\n";
				stringResultsVoltage +="\tX\n";
			} else {
				stringResultsCurrent +="\n";
				stringResultsVoltage +="\n";
			}
			// Element 0 is the voltage line and element 1 the current line.
			String [] formattedString = new String [] {stringResultsVoltage,stringResultsCurrent};
			return formattedString;
		}


		private PlotWindow createPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {
			
			// The timeBased and signalPlot arguments are ignored; this plot is always linear, not
			// time based, not displayed, and has markers.
			return createSignalPlot(signal, plotterTitle, xLabel, ylabel, false /*timeBased*/,
					CoordinateSystem.linear /* coordinateSystem */, false,
					true);
		}

		
		private static PlotWindow createSignalPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, 
				CoordinateSystem coords,
				boolean showPlot, boolean includeMarkers) {
			
			
			PlotWindow pw = new PlotWindow();
			pw.setTitle(plotterTitle);
			pw.setDebug(true);
			pw.setSize(800,800);
			
			pw.getPlotters().get(0).setXAxisLabel(xLabel);
			pw.getPlotters().get(0).setYAxisLabel(ylabel);
			
			pw.getPlotters().get(0).setCaption(plotterTitle);
			pw.getPlotters().get(0).setCoordinateSystem(coords);
			
			ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
			
			Color[] cs = new Color[signal.length];
			String[] name = new String[signal.length];
			
			double[] x = new double[signal.length];
			double[] y = new double[signal.length];
			
			for (int i = 0; i < signal.length; i++) {
				// Signals whose name contains "Limit" are drawn red so limit lines stand apart
				// from the colour-scaled data.
				name[i] = "_"+signal[i].getName();
				if (name[i].contains("Limit")) {
					cs[i] = Color.red;
				} else {
					cs[i] = cScale.colorAt((double)i/signal.length);
				}
				x[i] = signal[i].getX()[signal[i].getX().length - 1];
				// The label y value is read at the index in x closest to this signal's x endpoint,
				// so it comes from this signal's data at the position of another signal's
				// endpoint.
				y [i] = signal [i].getY()[MathUtil.indexOfClosest(x[i], x)];
				
				pw.updateSignalColor(0, signal[i], cs[i]);
				
			}
			
			if (includeMarkers) {
				
				double yMax = MathUtil.max(y);
				for (int i = signal.length-1; i >= 0; i--) {

					// Markers are stacked downward from half the highest label y value, 0.1*yMax
					// apart per signal, so names do not overlap.
					Marker m = new Marker(new Point2D.Double(x[i],
							yMax*(0.5-0.1*i)), 
							name[i], cs[i], Marker.LineStyle.NONE, name[i]);
					((Plotter) pw.getPlotters().get(0)).addMarker(m);
					
				}
			}
			
			if (timeBased) {
				pw.getPlotters().get(0).setXAxisTime(true);
			}
			
			//show plot
			if (showPlot) {
				pw.showWindow();
		    }
		    
			return pw;
		}

		
		final PlotWindow createMarkedPlot(Signal [] signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {
			
			// This plot is shown at once and has no markers.
			return createSignalPlot(signal, plotterTitle, xLabel, ylabel, timeBased,
					CoordinateSystem.linear /* coordinateSystem */, true,
					false);
		}

		
		
		@SuppressWarnings("unused")
		private PlotWindow createVectorPlot (Vector<Signal> signal, String plotterTitle, String xLabel,
				String ylabel, boolean timeBased, boolean signalPlot) {

			Signal[] sigs = new Signal[signal.size()];
			for (int s=0; s<sigs.length; s++) {
				sigs[s] = signal.get(s);
			}

			return createSignalPlot(sigs, plotterTitle, xLabel, ylabel, false/*timeBased*/,
					CoordinateSystem.linear /* coordinateSystem */, true /*showPlot*/, false /*includeMarkers*/);	

		}

	
		
		public static void showDualPlotWindow (String plotterTitle, Signal [] signal1, String caption1,
							String xLabel1, String ylabel1, boolean timeBased1, CoordinateSystem coords1, 
							Signal[] signal2, String caption2, String xLabel2, String ylabel2, boolean timeBased2,
							CoordinateSystem coords2) {
			
			PlotWindow pw = new PlotWindow();
			pw.setTitle(plotterTitle);
			pw.setSize(400,1000);
			pw.setDebug(true);
			// A second plotter is added so that indices 0 and 1 both exist below.
			pw.addEmptyPlotter();
			
			// First plot diagram ------------------------------------------------------------------
			
			pw.getPlotters().get(0).setXAxisLabel(xLabel1);
			pw.getPlotters().get(0).setYAxisLabel(ylabel1);
			pw.getPlotters().get(0).setCaption(caption1);
			pw.getPlotters().get(0).setCoordinateSystem(coords1);
			
			// Second plot diagram ------------------------------------------------------------------
			
			pw.getPlotters().get(1).setXAxisLabel(xLabel2);
			pw.getPlotters().get(1).setYAxisLabel(ylabel2);
			pw.getPlotters().get(1).setCaption(caption2);
			pw.getPlotters().get(1).setCoordinateSystem(coords2);

			if (timeBased1) {
				pw.getPlotters().get(0).setXAxisTime(true);
			}
			if (timeBased2) {
				pw.getPlotters().get(1).setXAxisTime(true);
			}
			
			for (int i = 0; i < signal1.length; i++) {
				// Colours are spread evenly over the Inferno scale by index, so the last signal
				// never reaches the top colour value 1.0.
				ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
				pw.updateSignalColor(0, signal1[i], cScale.colorAt((double)i/signal1.length));
			}
			for (int i = 0; i < signal2.length; i++) {
				ColorScale cScale = new ColorScale(0.0,1.0,ColorMap.Inferno);
				pw.updateSignalColor(1, signal2[i], cScale.colorAt((double)i/signal2.length));
			}
			pw.showWindow();
		}

		
		@SuppressWarnings("unused")
		private void showDualVectorPlot(String plotterTitle, 
				Vector<Signal> signal1, String caption1,
				String xLabel1, String yLabel1, boolean timeBased1, 
				Vector<Signal> signal2, String caption2,
				String xLabel2, String yLabel2, boolean timeBased2){
			
			Signal[] sigs1 = new Signal[signal1.size()];
			Signal[] sigs2 = new Signal[signal2.size()];
			for (int s=0; s<sigs1.length; s++) {
				sigs1[s] = signal1.get(s);
			}
			for (int s=0; s<sigs2.length; s++) {
				sigs2[s] = signal2.get(s);
			}
			
			showDualPlotWindow(plotterTitle, sigs1, caption1, xLabel1, yLabel1,
					false, CoordinateSystem.linear, sigs2, caption2,
					xLabel2, yLabel2, false,
					CoordinateSystem.linear);

		}


		/**
		 * saves each recording as a Signal file named after its mean value
		 * @param rootDir
		 * 				- working directory
		 * @param saveDir
		 * 				- saving path
		 * @param recordedData
		 * 				- recordings
		 */
		private void saveRecordings(String rootDir, String saveDir, Vector<Vector<Double>> recordedData) {
			// create one Signal per recording
			Vector<de.dalrero.mathdsp.mathdsp.datatypes.Signal> signals = new Vector<>();
			double scale = Math.pow(10.0, 2.0); // round mean value to 2 digits
			for (Iterator<Vector<Double>> iterator = recordedData.iterator(); iterator.hasNext();) {
				Vector<Double> vec = iterator.next();
				double[] dataOfMeas = new double[vec.size()];

				for (int i = 0; i < dataOfMeas.length; i++)
					dataOfMeas[i] = vec.remove(0); // also empties the vector
				double mean = de.dalrero.mathdsp.mathdsp.Statistics.mean(dataOfMeas);
				// Rounds to two decimals; for example a mean of 3.14159 becomes 314.159, rounds to
				// 314 and is divided back to 3.14. The formatted value becomes the Signal name and
				// therefore the file name, so two recordings with the same rounded mean write to
				// the same .sig path and the later one overwrites the earlier.
				double mean2Digit = Math.round(mean * scale) / scale;
				// The x axis is the sample index, stepping by 1.0 from 0.0 up to the sample count.
				double[] xScale = de.dalrero.mathdsp.mathdsp.MathUtil.rangeByIncrement(0.0, (double) dataOfMeas.length, 1.0);
				signals.add(new de.dalrero.mathdsp.mathdsp.datatypes.Signal(xScale, dataOfMeas, de.dalrero.mathdsp.utility.MathDspUtils.formatSiPrefix(mean2Digit, 2)));
			}
			saveSignals(rootDir, saveDir, signals);
		}


		/**
		 * saves each Signal as .sig file named after the Signal
		 *
		 * @param rootDir
		 * @param saveDir
		 * @param signals
		 */
		private static void saveSignals(String rootDir, String saveDir, Vector<de.dalrero.mathdsp.mathdsp.datatypes.Signal> signals) {
			(new File(rootDir + File.separator + saveDir)).mkdirs();
			int i;
			for (i = 0; i < signals.size(); i++) {
				signals.get(i).saveToFile(rootDir + File.separator + saveDir + File.separator + signals.get(i).getName() + ".sig");
			}
		}


		private static void saveSignalArray(String rootDir, String saveDir, de.dalrero.mathdsp.mathdsp.datatypes.Signal[] signals) {
			(new File(rootDir + File.separator + saveDir)).mkdirs();
			int i;
			for (i = 0; i < signals.length; i++) {
				signals[i].saveToFile(rootDir + File.separator + saveDir + File.separator + signals[i].getName() + ".sig");
			}
		}


		/**
		 * saves text as TXT
		 *
		 * @param rootDir
		 * 				- working directory
		 * @param saveDir
		 * 				- path to write/find .txt-file
		 * @param fileName
		 * @param stringToSave
		 * @return true when the file was written
		 */
		public static boolean writeTextFile(String rootDir, String saveDir, String fileName, String stringToSave) {
			(new File(rootDir + File.separator + saveDir)).mkdirs();
			PrintWriter out = null;
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + File.separator + saveDir + File.separator + fileName;
			else {
				filePath = rootDir + File.separator + fileName;
			}
			filePath += ".txt";

			try {
				out = new PrintWriter(filePath);
				out.print(stringToSave);
			} catch (FileNotFoundException e) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("FileNotFoundException: " + filePath);
				return false;
			} finally {
				if (out != null)
					out.close();
			} // finally
			return true;
		}


		/**
		 * saves Plotter as PNG
		 *
		 * @param rootDir
		 * @param saveDir
		 * @param fileName
		 * @param plotter
		 * 				- contains figure to save
		 * @param scaling
		 * 				- scale of figures coordinate system
		 * @return always true
		 */
		private static boolean savePlotAsPng(String rootDir, String saveDir, String fileName, de.dalrero.mathdsp.plotter.Plotter plotter, de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem scaling) {
			(new File(rootDir + File.separator + saveDir)).mkdirs();
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + File.separator + saveDir + File.separator + fileName + ".png";
			else {
				filePath = rootDir + File.separator + fileName + ".png";
			}

			double max = ((de.dalrero.mathdsp.mathdsp.datatypes.Signal) plotter.getSignals().get(0)).getMaxX();
			double min = ((de.dalrero.mathdsp.mathdsp.datatypes.Signal) plotter.getSignals().get(0)).getMinX();
			// Tick spacing on both axes is one tenth of the x span of the first signal. For
			// example x values from 0 to 50 give a tick every 5. The plotter must hold at least
			// one signal.
			double intervall = (max - min) * .1;

			plotter.setSize(780, 780);

			plotter.setXMajorInterval(intervall);
			plotter.setYMajorInterval(intervall);

			plotter.setCoordinateSystem(scaling);
			plotter.saveImage(filePath, true);
			return true;
		}


		private static void appendTimestampedLine(String rootDir, final String idString, String saveDir, String fileName, String stringToSave) {
			rootDir = rootDir + File.separator + idString;
			(new File(rootDir + File.separator + saveDir)).mkdirs();
			PrintWriter out = null;
			String filePath;
			if (!saveDir.equals(""))
				filePath = rootDir + File.separator + saveDir + File.separator + fileName;
			else {
				filePath = rootDir + File.separator + fileName;
			}
			filePath += ".tmp";

			// encode with timestamp
			stringToSave = de.dalrero.mathdsp.utility.MathDspUtils.formatDateTime(System.currentTimeMillis()) + "\t" + stringToSave;

			try {
				File file;
				// Both branches print the same line; the only difference is whether FileWriter
				// opens the file in append mode. Each call adds one timestamped line to the .tmp
				// file under rootDir\idString.
				if (!(file = new File(filePath)).exists()) {
					out = new PrintWriter(new FileWriter(filePath));
					out.println(stringToSave);
				} else {
					out = new PrintWriter(new FileWriter(filePath, true));
					out.println(stringToSave);
				}
			} catch (IOException e) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("FileNotFoundException: " + filePath);
			} finally {
				if (out != null)
					out.close();
			} // finally
		}


		/** find and load setup in given directory */
		private static de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup loadSetup(String pathToSetup) {
			FileReader setupReader = null;
			de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup setup = null;
			String pathToMatData;
			String[] files = (new File(pathToSetup)).list();
			for (int i = 0; i < files.length; i++) {
				// If several .setup files are present, each one is loaded in turn and only the
				// last one is returned. If none is present, the method returns null.
				if (files[i].endsWith(".setup") || files[i].endsWith(".setUp")) {
					pathToMatData = pathToSetup + files[i];
					try {
						setupReader = new FileReader(new File(pathToMatData));
					} catch (FileNotFoundException e) {
						de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("FileNotFoundException: " + pathToMatData);
					}
					setup = de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup.load(new BufferedReader(setupReader));
				}
			}
			return setup;
		}


		public static ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.Matrix> loadMatFiles(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.Matrix> mats = new ArrayList<>();
			String pathToMat;
			int retriesCounter = 0;
			int x = 10;
			String err = "Timeout exceeded. Retry #";
			String[] datafoldersSetupsModule = (new File(rootSavePath)).list();
			// sorted like loadSetups, so that the matrices and setups pair up by index
			Arrays.sort(datafoldersSetupsModule);
			for (String str0 : datafoldersSetupsModule) {
				if (str0.startsWith("0")) { // is setup?
					String[] datafoldersTimeStamp = (new File(rootSavePath + File.separator + str0)).list();
					// The latest timestamp folder is used. An empty setup folder throws
					// ArrayIndexOutOfBoundsException here.
					Arrays.sort(datafoldersTimeStamp);
					String pathToModuleDir = rootSavePath + File.separator + str0 + File.separator + datafoldersTimeStamp[datafoldersTimeStamp.length - 1] + File.separator;
					for (String module : (new File(pathToModuleDir)).list()) {
						// grep all folders except setup
						if (!module.endsWith("setup") && !module.endsWith("setUp")) {
							String[] matFiles = (new File(pathToModuleDir + module)).list();
							for (String str1 : matFiles) {
								if (str1.endsWith(".mat")) {
									pathToMat = pathToModuleDir + module + File.separator + str1;
									System.out.println("Loading " + pathToMat);
									mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat));

									// wait for matrix
									retriesCounter = 0;
									// Only the most recently added matrix is checked and replaced,
									// so the remove and add below must stay paired to keep the
									// list order matching the file order.
									while (retriesCounter < 30) {
										x = 10;
										// Polls every 100 ms while the last loaded matrix is still
										// empty, for at most 10 polls (about one second). x
										// reaching 0 means the matrix is still empty after that
										// second.
										while (mats.get(mats.size() - 1).getRowCount() == 0 && x != 0) {
											x--;
											de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(100);
										}
										// The retry branches back off more and more: retries 0–4
										// wait 1 s, 5–9 wait 5 s, 10–19 wait 10 s and 20–29 wait
										// 30 s after reloading. A matrix that never fills is still
										// left in the list as the last entry once retriesCounter
										// reaches 30.
										if (x == 0 && retriesCounter < 5) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(1000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 5 && retriesCounter < 10) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(5000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 10 && retriesCounter < 20) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(10000);
											retriesCounter++;
										} else if (x == 0 && retriesCounter >= 20) { // timeout exceeded
											de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(err + Integer.toString(retriesCounter + 1));
											mats.remove(mats.size() - 1);
											mats.add(de.dalrero.mathdsp.mathdsp.datatypes.Matrix.load(pathToMat)); // attempt to reload matrix
											de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(30000);
											retriesCounter++;
										} else
											break;
									}
								}
							}
						}
					}
				}
			}
			return mats;
		}


		private static ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum> loadSpecs(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum> specs = new ArrayList<>();
			String pathToSpec;
			File[] datafoldersSetupsModule = new File(rootSavePath).listFiles();
			// Sorting keeps the spectra in a stable, repeatable order, unlike loadMatFiles, which
			// relies on the unsorted list() order.
			Arrays.sort(datafoldersSetupsModule);
			for (File str0 : datafoldersSetupsModule) {
				if (str0.getName().startsWith("0")) { // is setup?
					File[] datafoldersTimeStamp = str0.listFiles();
					Arrays.sort(datafoldersTimeStamp);
					// After sorting, the last timestamp folder is the one whose modules are read.
					File[] moduleFolder = datafoldersTimeStamp[datafoldersTimeStamp.length - 1].listFiles();
					for (File module : moduleFolder) {
						// grep all folders except setup
						if (!module.getName().endsWith("setup") && !module.getName().endsWith("setUp")) {
							File[] matFiles = module.listFiles();
							Arrays.sort(matFiles);
							for (File str1 : matFiles) {
								if (str1.getName().endsWith(".spec")) {
									pathToSpec = str1.getAbsolutePath();
									// Only the first spectrum in each .spec file is kept.
									specs.add(de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum.readSpectra(pathToSpec)[0]);
								}
							}
						}
					}
				}
			}
			return specs;
		}


		final ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup> loadSetups(String rootSavePath) {
			ArrayList<de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup> setups = new ArrayList<>();
			File[] datafoldersSetupsModule = new File(rootSavePath).listFiles();
			Arrays.sort(datafoldersSetupsModule);
			for (File str0 : datafoldersSetupsModule) {
				if (str0.getName().startsWith("0")) { // is setup?
					File[] datafoldersTimeStamp = str0.listFiles();
					// As in loadSpecs, the latest timestamp folder is picked. The trailing separator
					// is needed because loadSetup appends the file name directly to the path.
					Arrays.sort(datafoldersTimeStamp);
					String pathToSetup = datafoldersTimeStamp[datafoldersTimeStamp.length - 1].getAbsolutePath() + File.separator;
					setups.add(loadSetup(pathToSetup));
				}
			}
			return setups;
		}


		private static Vector<String> readIdFile(String getIDPath, String fileName) {
			Vector<String> ids = new Vector<String>();
			String context;
			BufferedReader reader = null;
			for (String context1 : (new File(getIDPath)).list()) {
				if (context1.equals(fileName + ".txt")) {
					try {
						reader = new BufferedReader(new FileReader(getIDPath + File.separator + context1));
						while ((context = reader.readLine()) != null)
							ids.add(context);
					} catch (final Exception e2) {
						de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("Exception occurred trying to read " + context1 + ".");
						// On a read failure the method returns null rather than a partial list, so
						// callers must handle a null result. A missing file gives an empty vector
						// instead.
						ids = null;
					} finally {
						try {
							if (reader != null)
								reader.close();
						} catch (final IOException ioe) {
							de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("IOException for try to close BufferedReader.");
						}
					} // finally
					return ids;
				}
			}
			return ids;
		}


		/** searches for setup nodes in the data tree whose setup name contains matchString */
		private ArrayList<DefaultMutableTreeNode> findSetupNodes(String matchString) {

			// check if there are setup-nodes in the tree
			if (CalibrationDialog.this.controller2.getMainWindow().getDeviceView().getData().rootNode.children() != null) {
				int count = CalibrationDialog.this.controller2.getMainWindow().getDeviceView().getData().rootNode.getChildCount();

				ArrayList<DefaultMutableTreeNode> tmpSetupNodeList = new ArrayList<>();
				DefaultMutableTreeNode setupNode;
				for (int i = 0; i < count; i++) {
					// Every child of the root node is assumed to hold a PgStatSetup user object.
					// Any other type throws ClassCastException.
					if ((((de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup) (setupNode = (DefaultMutableTreeNode) CalibrationDialog.this.controller2.getMainWindow().getDeviceView().getData()
							.rootNode.getChildAt(i)).getUserObject()).getName2().contains(matchString)))
						tmpSetupNodeList.add(setupNode);
				}
				return tmpSetupNodeList;
			} else
				return null;
		}


		final String getMacAddress() {
			CalibrationDialog.this.hardwareDevice.clearExtendedSettings();
			CalibrationDialog.this.sendWordCommand(de.dalrero.mathdsp.hardware.PGStatDevice.buildSelectOptionCmd(2));

			int[] mac;
			if ((mac = CalibrationDialog.this.hardwareDevice.getExtendedSettings()) == null)
				return null;
			else {
				String macAdress = "";
				for (Integer intByte : mac) {
					// Values below 16 are padded with a leading zero so that every byte shows as
					// two hex digits. For example 10 becomes "0A" and 171 becomes "AB".
					if (intByte < 16)
						macAdress += "0" + Integer.toHexString(intByte).toUpperCase() + ":";
					else
						macAdress += Integer.toHexString(intByte).toUpperCase() + ":";
				}
				// Strips the trailing ":" left by the loop. An empty mac array would make this
				// call substring(0, -1) and throw.
				return macAdress.substring(0, (macAdress = macAdress).length() - 1);
			}
		}


		/**
		 * parses two character hexadecimal byte strings from string
		 * where ":", " " and "-" are accepted as delimiter
		 * and sends the address to the device
		 *
		 * @param macAdress
		 */
		private void setMacAddress(String macAdress) {
			final int[] adressArray = new int[6];
			String[] tmp = null;
			if (macAdress != null) {
				// The first matching delimiter decides how the string is split, so mixed
				// delimiters produce a part count other than 6 and the method stops. Each part is
				// parsed as base 16; a non-hex part throws NumberFormatException.
				if (macAdress.contains(":")) {
					tmp = macAdress.split(":");
				} else if (macAdress.contains(" ")) {
					tmp = macAdress.split(" ");
				} else if (macAdress.contains("-")) {
					tmp = macAdress.split("-");
				} else
					de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("mac address text format not accepted!");
			}

			if (tmp == null)
				return;

			if (tmp.length != 6) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("not enough adress bytes");
				return;
			}

			for (int i = 0; i < 6; i++) {
				adressArray[i] = Integer.parseInt(tmp[i], 16);
			}

			// The MAC command is sent first and the save-to-EEPROM command after it; this order
			// is kept.
			CalibrationDialog.this.sendWordCommand(CalibrationDialog.this.hardwareDevice.buildMacCmd(adressArray));
			CalibrationDialog.this.sendWordCommand(de.dalrero.mathdsp.hardware.PGStatDevice.buildSaveToEepromCmd());
		}


		/**
		 * sends the device ID to the device
		 * accepted length: 20, 24 or 28 hex digits
		 * the ID may contain the separators " " or "-"
		 *
		 * @param deviceID
		 * 				- String containing the hex digits of the ID
		 * @return result of sending the command
		 */
		final boolean sendDeviceId(String deviceID) {

			if (deviceID.contains(" "))
				deviceID = deviceID.replace(" ", "");
			if (deviceID.contains("-"))
				deviceID = deviceID.replace("-", "");
			// Only an even number of hex digits is accepted here. Lengths of 20, 24 and 28 select
			// 7, 8 or 9 blocks; any other even length of at least 20 is treated as 7 blocks, and
			// fewer than 20 digits throws StringIndexOutOfBoundsException.
			if ((deviceID.length() % 2) != 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("wrong byteCount");
				return false;
			}

			int deviceIDBlocks = 7;

			if (deviceID.length() == 24 || deviceID.length() == 28)
				deviceIDBlocks++;
			if (deviceID.length() == 28)
				deviceIDBlocks++;

			int[] dataSend = new int[deviceIDBlocks];

			// The digits split into fields of 1, 2, 2, 1, 1, 1 and 2 bytes, plus one optional
			// 2-byte field for each extra block. For example "0A1234..." gives dataSend[0] = 0x0A
			// and dataSend[1] = 0x1234.
			dataSend[0] = Integer.parseInt(deviceID.substring(0, 2), 16);
			dataSend[1] = Integer.parseInt(deviceID.substring(2, 6), 16);
			dataSend[2] = Integer.parseInt(deviceID.substring(6, 10), 16);
			dataSend[3] = Integer.parseInt(deviceID.substring(10, 12), 16);
			dataSend[4] = Integer.parseInt(deviceID.substring(12, 14), 16);
			dataSend[5] = Integer.parseInt(deviceID.substring(14, 16), 16);
			dataSend[6] = Integer.parseInt(deviceID.substring(16, 20), 16);
			if (deviceIDBlocks == 8 || deviceIDBlocks == 9)
				dataSend[7] = Integer.parseInt(deviceID.substring(20, 24), 16);
			if (deviceIDBlocks == 9)
				dataSend[8] = Integer.parseInt(deviceID.substring(24, 28), 16);

			// This converts to hex and straight back, so the result is simply the byte count: 20
			// digits give 10, and 28 digits give 14.
			int length = Integer.parseInt(Integer.toHexString(deviceID.length() / 2), 16);
			int[] cmd2Send = de.dalrero.mathdsp.utility.MathDspUtils.newFrame(0x00E8, length);
			cmd2Send[2] = dataSend[0];
			// Two-byte fields are written high byte first. For example 0x1234 becomes 0x12
			// followed by 0x34.
			cmd2Send[3] = dataSend[1] >> 8 & 0xFF;
			cmd2Send[4] = dataSend[1] & 0xFF;
			cmd2Send[5] = dataSend[2] >> 8 & 0xFF;
			cmd2Send[6] = dataSend[2] & 0xFF;
			cmd2Send[7] = dataSend[3];
			cmd2Send[8] = dataSend[4];
			cmd2Send[9] = dataSend[5];
			cmd2Send[10] = dataSend[6] >> 8 & 0xFF;
			cmd2Send[11] = dataSend[6] & 0xFF;
			if (deviceIDBlocks == 8 || deviceIDBlocks == 9) {
				cmd2Send[12] = dataSend[7] >> 8 & 0xFF;
				cmd2Send[13] = dataSend[7] & 0xFF;
			}
			if (deviceIDBlocks == 9) {
				cmd2Send[14] = dataSend[8] >> 8 & 0xFF;
				cmd2Send[15] = dataSend[8] & 0xFF;
			}

			return CalibrationDialog.this.sendWordCommand(cmd2Send);
		}


		/**
		 * may be comm port, ethernet connection or no connection
		 *
		 * @return int value representing the used connection type
		 */
		final int getConnectionType() {
			// check connection
			if (CalibrationDialog.this.controller2.getCommLink().getTransceiver() instanceof de.dalrero.mathdsp.serial.PureCommSerialPort ||
					CalibrationDialog.this.controller2.getCommLink().getTransceiver() instanceof de.dalrero.mathdsp.serial.JSerialCommSerialPort) // com port connected
				return 2;
			else if (CalibrationDialog.this.controller2.getCommLink().getTransceiver() instanceof de.dalrero.mathdsp.serial.EthernetConnection) // Ethernet connected
				return 1;
			else
				return 0;
		}


		/** connects to device via com port */
		final void connectToPort(String comPort) {
			if (comPort == null) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("no port provided!");
				return;
			}
			CalibrationDialog.this.controller2.getCommLink().selectInterface(2);
			CalibrationDialog.this.controller2.getCommLink().openSerialPort(comPort);
			int wait2Connect = 3000;
			// Polls every 10 ms for up to 3000 polls, about 30 s. After the loop, wait2Connect is
			// -1 on timeout; the check also catches a connection that succeeded on the final poll,
			// which leaves the counter at 0.
			while (!CalibrationDialog.this.controller2.getCommLink().isReady() && wait2Connect-- > 0)
				de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(10);
			if (wait2Connect <= 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("connection timeout!");
				return;
			} else {
				System.out.println("connected to " + comPort);
			}
		}


		/** connects to ethernet device */
		final void connectToIp(String ip) {
			if (ip == null) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("no ip provided!");
				return;
			}
			CalibrationDialog.this.controller2.getCommLink().selectInterface(1);
			CalibrationDialog.this.controller2.getCommLink().openTcpPort(ip, 5000);

			int wait = 3000;
			// Uses the same 30 s polling budget as connectToPort. The 5000 passed above is handed
			// to connectEthernet separately.
			while (!CalibrationDialog.this.controller2.getCommLink().isReady() && wait-- > 0)
				de.dalrero.mathdsp.utility.MathDspUtils.sleepMillis(10);
			if (wait <= 0) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("connection timeout!");
				return;
			} else {
				System.out.println("connected to PGstat");
			}
		}
    }


	public final class ResultEvaluator {

		/** The dialog; the evaluation closures send their values through it. */
		final CalibrationDialog outer = CalibrationDialog.this;

		private ResultEvaluator() {}


		/** e.g. for comparing the loaded set up with the MAT file */
		private static String extractMatSetup(de.dalrero.mathdsp.mathdsp.datatypes.Matrix m, de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup setup) {
			String matSetup = null;
			String setupName = setup.getName2();
			// The first description line is taken as the setup name. A description that is exactly
			// "\n" counts as having no setup, and null is returned in that case without any error.
			if (!m.getDescription().equals("\n"))
				matSetup = m.getDescription().split("\n")[0];
			if (!(matSetup == null) &&
					!matSetup.equals(setupName)) {
				de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("Somethings wrong".concat(" - matSetup != setup name"));
				return null;
			} else
				return matSetup;
		}

		/**
		 * Returns the mean of one voltage column after dropping its first samples. With gainOffset
		 * false it reads "Work voltage [V] Ch 2" and drops 5 samples. Otherwise it reads "Voltage
		 * [V]" and drops 30. If the label is absent, w2Voltage stays null and the length read
		 * throws NullPointerException.
		 */
		private static double meanWorkVoltage(Matrix m, boolean gainOffset)
		{
			double[] w2Voltage = null;
			String[] labels = m.getLabels();
			for(int i = 0; i < labels.length; ++i)
			{
				if(gainOffset == false)
				{
					if(labels[i].equals("Work voltage [V] Ch 2"))
					{
						w2Voltage = m.getColumn(i);
						break;
					}
				}
				else
				{
					if(labels[i].equals("Voltage [V]"))
					{
						w2Voltage = m.getColumn(i);
						break;
					}
				}
				
			}
			
			int dataLength = w2Voltage.length;
			
			int discardStart;
			
			if(gainOffset == false)
			{
				discardStart = 5;
			}
			else
			{
				discardStart = 30;
			}
			// subArray takes (array, count, start) here, so this keeps every sample from index
			// discardStart to the end. For example, 100 samples with 30 dropped leaves 70 samples
			// starting at index 30.
			double[] trimmed = MathUtil.subArray(w2Voltage, dataLength - discardStart, discardStart);
			double mean = Statistics.mean(trimmed);
			return mean;
		}

		
		/**
		 * Returns {expected voltages, expected currents, averaged voltages, averaged currents}.
		 * There is one expected entry per block, taken from column 0 of each expectation row.
		 * Averages drop the first 200 samples of every step.
		 */
		private double[][] buildExpectedValues(PgStatSetup setup, Matrix m, double rDut, boolean w2)
		{
			double[][] expectedValuesVoltage = computePgStatExpectations(setup, rDut)[0];
			double[][] expectedValuesCurrent = computePgStatExpectations(setup, rDut)[1];
			int stepNumber = setup.getTotalBlockCount();
			
			
			
			double[] vExp = new double[stepNumber];
			double[] cExp = new double[stepNumber];
			
			double[][] averages = averageSteps(m, 200);
			double[] avgVoltage = averages[0];
			double[] avgCurrent;
			
			// w2 selects the averaged second current channel instead of the first.
			if(w2 == false)
			{
				avgCurrent = averages[2];
			}
			else
			{
				avgCurrent = averages[3];
			}
			for(int i = 0; i < stepNumber; ++i)
			{
				// The tiny offsets keep expected values nonzero, so that later divisions by them
				// stay finite when a step expects exactly zero.
				vExp[i] = expectedValuesVoltage[i][0] - 1e-12;
				cExp[i] = expectedValuesCurrent[i][0] - 1e-15;
			}
			double[][] result = new double[][]{vExp, cExp, avgVoltage, avgCurrent};
			return result;
		}

		
		private static double fitAmplitude(Matrix m, double frequency, double fSample, int sampleCount)
		{
			double[] voltage = null;
			String[] labels;
			if((labels = m.getLabels()) != null)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].equals("Voltage [V]"))
					{
						voltage = m.getColumn(i);
						break;
					}
				}
			}
			// discard the first 50 samples:
			voltage = MathUtil.subArray(voltage, voltage.length-50, 50);
			SineFit sineFit = new SineFit();
			sineFit.setSampling(frequency, fSample, sampleCount);
			sineFit.accumulateSums(voltage);
			double amplitude = sineFit.getComplexAmplitude().getAbs();
			return amplitude;
		}

		
		/**
		 * For each candidate gain, scales y and subtracts it from x. It then fits a first-order
		 * polynomial to the difference, taken from slices around the middle of the data. The gain
		 * whose coefficient 0 has the smallest magnitude wins. Returns {index of that gain, that
		 * gain, its abs-relative-difference array, its difference array}. The index is stored as a
		 * double. setGains must not be empty.
		 */
		static double[][] findBestGain(double[] x, double[] y, double[] setGains, int neglectEdge)
		{
			double[][] absRelDiff = new double[setGains.length][];// containts RFE of [x] and [y] multiplied with setGain for every setGain value
			double[][] diff = new double[setGains.length][];// containts difference between [x] and [y] multiplied with setGain for every setGain value
			
			double[] diffGain = new double[setGains.length];
			
			// neglect first and last sets
			
			double[] trimmedX;
			
			double[] tmpX = MathUtil.concat(
					(trimmedX = MathUtil.subArray(x, (x.length / 2) - neglectEdge, neglectEdge)),
					MathUtil.subArray(x, (x.length / 2) - neglectEdge, (x.length / 2) + 1 - neglectEdge));
			
			for(int j = 0; j < setGains.length; ++j)
			{
				double[] gainCorrected = MathUtil.scale(y, setGains[j]);
				absRelDiff[j] = Statistics.relativeDifference(x, gainCorrected);
				
				diff[j] = MathUtil.subtract(x, gainCorrected);
				
				double[] trimmedDiff;
				
				double[] tmpDiff = MathUtil.concat(
						(trimmedDiff = MathUtil.subArray(diff[j], (diff[j].length / 2) - neglectEdge, neglectEdge)),
						MathUtil.subArray(diff[j], (diff[j].length / 2) - neglectEdge, (diff[j].length / 2) + 1 - neglectEdge));
				
				PolynomialFit pol = new PolynomialFit(1, tmpX, tmpDiff);
				diffGain[j] = pol.getCoefficient(0);
			}
			
			int posBestGain = MathUtil.indexOfMin(MathUtil.abs(diffGain));
			double bestGain = setGains[posBestGain];
			
			double[][] ret = new double[4][];
			
			ret[0] = new double[]{posBestGain};
			ret[1] = new double[]{bestGain};
			ret[2] = absRelDiff[posBestGain];
			ret[3] = diff[posBestGain];
			
			return ret;
		}

		
		/**
		 * Maps columns into a fixed 10-slot layout, keyed by the number of labels: 8, 10 or 7. Any
		 * other count, or an unmatched label, leaves the slot null. Slots 8 and 9 are only filled
		 * in the 10-column layout, and slot 5 is never filled in the 7-column layout.
		 */
		private static double[][] mapColumns(Matrix mat)
		{
			double[][] ret = new double[10][];
			String[] labels;
			if((labels = mat.getLabels()).length == 8)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].startsWith("Current"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Counter"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].startsWith("Work"))
						ret[5] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
				}
			}
			else if(labels.length == 10)
			{
				// 0=step, 1=time, 2=voltage, 3=current, 4=counter-volt, 5=work-volt, 6=charge, 7=energy, 8=current-ch2, 9=w-volt-ch2
				for(int i = 0; i < labels.length; ++i)
				{
					// Branch order matters. The exact "Ch 1" current match must come before the
					// generic "Current ... Ch 2" test. "Work voltage [V] Ch 2" fails the exact
					// "Work voltage [V]" match and falls through to slot 9.
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].equals(currentLabelPrefix + "1"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Counter"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].equals("Work voltage [V]"))
						ret[5] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
					else if(labels[i].startsWith("Current") && labels[i].endsWith("Ch 2"))
						ret[8] = mat.getColumn(i);
					else if(labels[i].startsWith("Work") && labels[i].endsWith("Ch 2"))
						ret[9] = mat.getColumn(i);
				}
			}
			else if(labels.length == 7)
			{
				for(int i = 0; i < labels.length; ++i)
				{
					if(labels[i].startsWith("Step"))
						ret[0] = mat.getColumn(i);
					else if(labels[i].startsWith("Time"))
						ret[1] = mat.getColumn(i);
					else if(labels[i].startsWith("Voltage"))
						ret[2] = mat.getColumn(i);
					else if(labels[i].equals(currentLabelPrefix +  "1"))
						ret[3] = mat.getColumn(i);
					else if(labels[i].startsWith("Cell"))
						ret[4] = mat.getColumn(i);
					else if(labels[i].startsWith("Charge"))
						ret[6] = mat.getColumn(i);
					else if(labels[i].startsWith("Energy"))
						ret[7] = mat.getColumn(i);
				}
			}
			return ret;
		}

		
		/**
		 * Averages each step's samples. Step numbers are expected to start at 1 and rise by one;
		 * the number of steps is the largest step value. Returns {voltage, counter or cell
		 * voltage, current ch1, current ch2}. The ch2 array stays all zero when there is no ch2
		 * column. Only a missing Step column is checked; missing voltage or current columns are
		 * not.
		 */
		double[][] averageSteps(Matrix m, int discardStart)
		{
			double[] steps = null;
			double[] voltage = null;
			double[] current = null;
			double[] current2 = null;
			double[] voltageAtC = null;
			double[][] dataSnip = new double[4][];
			String[] labels = m.getLabels();
			
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
				{
					current2 = m.getColumn(i);
				}
				else if(labels[i].equals("Step"))
				{
					steps = m.getColumn(i);
				}
				else if(labels[i].equals("Voltage [V]"))
				{
					voltage = m.getColumn(i);
				}
				else if(labels[i].equals(currentLabelPrefix +  "1"))
				{
					current = m.getColumn(i);
				}
				else if(labels[i].equals("Counter voltage [V]") || labels[i].equals("Cell voltage [V]"))
				{
					voltageAtC = m.getColumn(i);
				}
			}
			
			if(steps == null)
			{
				MathDspUtils.printTimestamped("No steps found in matrix in get_Avg_OfSteps.");
				return new double[0][];
			}
			
			int dataLength = m.getRowCount();
			
			int stepNumber = (int)MathUtil.max(steps);
			double[] avgVoltage = new double[stepNumber];
			double[] avgCurrent = new double[stepNumber];
			double[] avgCurrent2 = new double[stepNumber];
			
			double[] avgVoltageAtC = new double[stepNumber];
			int stepCounter = 1;
			int n0 = 0;
			for(int i = 0; i < dataLength; ++i)
			{
				// A step ends where the next step number first appears, or at the last row. The
				// slice covers the rows from n0 + discardStart up to i - 1. For example, a step
				// spanning rows 0..999 with discardStart 200 is averaged over rows 200..999. The
				// first discardStart rows after each boundary are discarded so settling is left
				// out.
				if(((int)steps[i] == stepCounter + 1) || i == (dataLength - 1))
				{
					// apply statistics function
					dataSnip[0] = MathUtil.subArray(voltage, i-n0 - discardStart, n0 + discardStart);
					
					dataSnip[1] = MathUtil.subArray(voltageAtC, i-n0 - discardStart, n0 + discardStart);
					dataSnip[2] = MathUtil.subArray(current, i-n0 - discardStart, n0 + discardStart);
					
					avgVoltage[stepCounter - 1] = Statistics.mean(dataSnip[0]);
					avgVoltageAtC[stepCounter - 1] = Statistics.mean(dataSnip[1]);
					avgCurrent[stepCounter - 1] = Statistics.mean(dataSnip[2]);
					
					if(current2 != null)
					{
						dataSnip[3] = MathUtil.subArray(current2, i-n0 - discardStart, n0 + discardStart);
						avgCurrent2[stepCounter - 1] = Statistics.mean(dataSnip[3]);
					}
					
					n0 = i;
					++stepCounter;
				}
			}
			double[][] ret = new double[4][];
			ret[0] = avgVoltage;
			ret[1] = avgVoltageAtC;
			ret[2] = avgCurrent;
			ret[3] = avgCurrent2;
			return ret;
		}

		/**
		 * Same slicing as averageSteps, but it yields standard deviations. It only recognises
		 * "Counter voltage [V]" for slot 1, and it does no check for a missing Step column.
		 */
		private double[][] stdDevSteps(Matrix m, int discardStart)
		{
			double[] steps = null;
			double[] voltage = null;
			double[] current = null;
			double[] current2 = null;
			double[] voltageAtC = null;
			double[][] dataSnip = new double[4][];
			String[] labels = m.getLabels();
			
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
					current2 = m.getColumn(i);
				if(labels[i].equals("Step"))
					steps = m.getColumn(i);
				if(labels[i].equals("Voltage [V]"))
					voltage = m.getColumn(i);
				if(labels[i].equals(currentLabelPrefix + "1"))
					current = m.getColumn(i);
				if(labels[i].equals("Counter voltage [V]"))
					voltageAtC = m.getColumn(i);
			}
			int dataLength = m.getRowCount();
			
			int stepNumber = (int)MathUtil.max(steps);
			
			int stepCounter = 1;
			int n0 = 0;
			double[] stdDevVoltage = new double[stepNumber];
			double[] stdDevCurrent = new double[stepNumber];
			double[] stdDevCurrent2 = new double[stepNumber];
			
			double[] stdDevVoltageAtC = new double[stepNumber];
			for(int i = 0; i < dataLength; ++i)
			{
				if(((int)steps[i] == stepCounter + 1) || i == (dataLength - 1))
				{
					// apply statistics function
					dataSnip[0] = MathUtil.subArray(voltage, i-n0 - discardStart, n0 + discardStart);
					
					dataSnip[1] = MathUtil.subArray(voltageAtC, i-n0 - discardStart, n0 + discardStart);
					dataSnip[2] = MathUtil.subArray(current, i-n0 - discardStart, n0 + discardStart);
					
					stdDevVoltage[stepCounter - 1] = Statistics.stdDev(dataSnip[0]);
					stdDevVoltageAtC[stepCounter - 1] = Statistics.stdDev(dataSnip[1]);
					stdDevCurrent[stepCounter - 1] = Statistics.stdDev(dataSnip[2]);
					
					if(current2 != null)
					{
						dataSnip[3] = MathUtil.subArray(current2, i-n0 - discardStart, n0 + discardStart);
						stdDevCurrent2[stepCounter - 1] = Statistics.stdDev(dataSnip[3]);
					}
					
					n0 = i;
					++stepCounter;
				}
			}
			double[][] ret = new double[4][];
			ret[0] = stdDevVoltage;
			ret[1] = stdDevVoltageAtC;
			ret[2] = stdDevCurrent;
			ret[3] = stdDevCurrent2;
			return ret;
		}

		
		/**
		 * Cuts input into dataLength / intervall consecutive slices of intervall samples. For
		 * example, 1000 samples at 100 give 10 slices starting at 0, 100, ..., 900. The last slice
		 * ends before the final sample.
		 */
		private static double[][] splitCycles(double[] input, int intervall)
		{
			int dataLength = input.length;
			int cycleCount = dataLength / intervall;
			int cycleIndex = 0;
			int n0 = 0;
			double[][] ret = new double[cycleCount][];
			for(int i = 1; i < dataLength; ++i)
			{
				
				if(((i % intervall) == 0 && i != 0) || i == (dataLength - 1))
				{
					ret[cycleIndex] = (MathUtil.subArray(input, i - n0, n0));
					
					++cycleIndex;
					n0 = i;
				}
			}
			return ret;
		}

		
		/**
		 * Derives per-step offset and gain from averaged step values against expected values
		 * (index 0 = voltage, 1 = current). Returns 14 arrays: {vExp, cExp}, then offset, gain and
		 * offset-corrected averages for voltage, counter voltage, current ch1 and current ch2. The
		 * ch2 entries are 0, null, null when no ch2 column exists.
		 */
		private double[][] offsetAndGainCorrect(Matrix m, double[][][] expectedValues, int discardValue)
		{
			double[] steps = null;
			double[] current2 = null;
			String[] labels = m.getLabels();
			for(int i = 0; i < labels.length; ++i) // map out relevant cols
			{
				if(labels[i].equals(currentLabelPrefix + "2"))
					current2 = m.getColumn(i);
				if(labels[i].equals("Step"))
					steps = m.getColumn(i);
			}
			int stepNumber = (int)MathUtil.max(steps);
			double[][] avgValues = averageSteps(m, discardValue);
			double[] avgVoltage = avgValues[0];
			double[] avgVoltageAtC = avgValues[1];
			double[] avgCurrent = avgValues[2];
			double[] avgCurrent2 = avgValues[3];
			
			
			double[] vExp = new double[stepNumber];
			double[] cExp = new double[stepNumber];
			for(int i = 0; i < stepNumber; ++i)
			{
				vExp[i] = expectedValues[0][i][0] - 1e-12;
				cExp[i] = expectedValues[1][i][0] - 1e-15;
			}
			// The offset is the average of the middle step. For example, 7 steps use index 3. The
			// epsilon keeps the offset-corrected value of that step from being exactly zero.
			double offset_Voltage = avgVoltage[(stepNumber - 1) / 2]  + 1e-12;
			double offset_VoltageAtC = avgVoltageAtC[(stepNumber - 1) / 2] + 1e-12;
			double offset_Current = avgCurrent[(stepNumber - 1) / 2] + 1e-15;
			double offset_Current2 = 0;
			
			double[] avgVoltage_OffsetCorrected = MathUtil.subtractScalar(avgVoltage, offset_Voltage);
			double[] avgVoltageAtC_OffsetCorrected = MathUtil.subtractScalar(avgVoltageAtC, offset_VoltageAtC);
			double[] avgCurrent_OffsetCorrected = MathUtil.subtractScalar(avgCurrent, offset_Current);
			double[] avgCurrent2_OffsetCorrected = null;
			
			// Gain is the offset-corrected average divided by the expected value, step by step.
			// vExp and cExp were shifted by epsilons so that no divisor is zero.
			double[] gain_Voltage = MathUtil.divide(avgVoltage_OffsetCorrected, vExp);
			double[] gain_VoltageAtC = MathUtil.divide(avgVoltageAtC_OffsetCorrected, vExp);
			double[] gain_Current = MathUtil.divide(avgCurrent_OffsetCorrected, cExp);
			double[] gain_Current2 = null;
			if(current2 != null)
			{
				offset_Current2 = avgCurrent2[(stepNumber - 1) / 2] + 1e-15;
				avgCurrent2_OffsetCorrected = MathUtil.subtractScalar(avgCurrent2, offset_Current2);
				gain_Current2 = MathUtil.divide(avgCurrent2_OffsetCorrected, cExp);
			}
			
			
			double[][] ret = new double[14][];
			ret[0] = vExp;
			ret[1] = cExp;
			ret[2] = new double[]{offset_Voltage};
			ret[3] = gain_Voltage;
			ret[4] = avgVoltage_OffsetCorrected;
			ret[5] = new double[]{offset_VoltageAtC};
			ret[6] = gain_VoltageAtC;
			ret[7] = avgVoltageAtC_OffsetCorrected;
			ret[8] = new double[]{offset_Current};
			ret[9] = gain_Current;
			ret[10] = avgCurrent_OffsetCorrected;
			ret[11] = new double[]{offset_Current2};
			ret[12] = gain_Current2;
			ret[13] = avgCurrent2_OffsetCorrected;
			
			return ret;
		}


        private static double[][] computeVoltageError(Matrix m, int mode, final double[] params) {
            double[] time = null;
            double[] steps = null;
            double[] voltage = null;
            double[][] dataSnip = new double[2][];
            double[] vExp;
            double[] diff;
            double[] absRelDiff;
                
            String[] labels = m.getLabels();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals("Time [ms]")) {
                    time = m.getColumn(i);
                }
                if (labels[i].equals("Step")) {
                    steps = m.getColumn(i);
                }
                if (labels[i].equals("Voltage [V]")) {
                    voltage = m.getColumn(i);
                }
            }
            
            int dataLength = m.getRowCount();
            
            // Both the steps column and the time column must be present. If any label is missing,
            // the matching array stays null and the method fails here or at time[0].
            int stepNumber = (int)MathUtil.max(steps);
            int stepCounter = 1;
            int n0 = 0;

            double tmpTime = time[0];
            double tmpV = params[0];

            vExp = new double[dataLength];
            diff = new double[dataLength];
            absRelDiff = new double[dataLength];
            
            //step
            if(mode == 3) {
                boolean stepOver = false;
                boolean pulseOver = false;
                // Widths come in seconds and are scaled by 1000 to match the "Time [ms]" column.
                // For example, params[2]=0.5 and params[4]=0.1 give 500 ms and 600 ms.
                double stepWidth = params[2]*1000;
                double stepPulseWidth=  (params[2]+params[4])*1000;
                
                for (int i = 0; i < dataLength; i++) {
                    // Both remainders are taken from the time of the last pulse end (tmpTime), not
                    // from the start. A step boundary only counts when the remainder is exactly
                    // 0.0, so time stamps must fall exactly on multiples of the widths.
                    double tmpStepTime = (time[i]-tmpTime)%stepWidth;
                    double tmpStepPulseTime = (time[i]-tmpTime)%stepPulseWidth;

                    // The step check comes before the pulse check. When both remainders are zero
                    // at the same sample, only the step branch runs and tmpTime is not reset.
                    if( tmpStepTime == 0 && (i != 0) ) {
                        stepOver = true;
                    } else if( tmpStepPulseTime == 0 && (i != 0) ) {
                        pulseOver = true;
                        tmpTime = time[i];
                    }
                    if(stepOver == true) {
                        // Starting a new step adds the step increment params[3] plus the pulse
                        // height params[5]. A later pulse end takes params[5] away again, leaving
                        // a net gain of params[3] per step.
                        tmpV = tmpV + params[3]+params[5];
                        stepOver = false;
                    }
                    if( pulseOver == true) {
                        tmpV = tmpV - params[5];
                        pulseOver = false;
                    }
                    vExp[i]=tmpV;
                }
            }
            //push pull
            if(mode == 4) {
                boolean up = true;
                boolean stepDone = false;
                double pulsewidth = params[3]*1000;
                double d1;
                int counter = 1;
                
                for (int i = 0; i < dataLength; i++) {
                    // A direction flip needs an exact match of elapsed time against
                    // counter*pulsewidth. With pulsewidth 200 ms, flips happen at 200, 400, 600 ms
                    // and so on after time[0].
                    if(( d1 = ((time[i]-tmpTime)-(counter*pulsewidth))) == 0.0 && ( i != 0)) {    
                        up = !up;
                        stepDone = false;
                        counter = counter + 1;
                    }
                    // Runs once per half period, because stepDone stops it until the next flip. On
                    // i==0 it also adds params[4] to the start value params[0].
                    if( up && !stepDone) {
                        tmpV = tmpV + params[4];
                        // This is checked only at the start of an up half period. From the second
                        // up phase on, the voltage is lifted further by params[2]+params[4].
                        if((time[i]-tmpTime)-(pulsewidth*2) >= 0) { // generate additional step up once two pulse widths have passed
                            tmpV = tmpV+(params[2]+params[4]);
                        }
                        stepDone=true;
                    }
                    if( !up && !stepDone) {
                        // Going down subtracts twice the pulse amplitude, so the level swings from
                        // +params[4] to -params[4] around the running base.
                        tmpV = tmpV - 2*params[4];
                        stepDone = true;
                    }
                    vExp[i] = tmpV;
                }
            }            
            for( int i = 0; i < dataLength; i++) {
                // Rows are only cut per step when there is more than one step. With a single step,
                // diff and absRelDiff are computed once, on the last index. With several steps
                // they stay all zero; dataSnip is filled but overwritten each time and never
                // returned.
                if(stepNumber >1 ) {
                // more than one step: cut the data at each step change
                    if( ((int)steps[i]) == stepCounter+1 || (i == dataLength-1)) {
                            // Passes the length i-n0 and then the start n0 to subArray, so each
                            // piece spans from the previous cut to just before the current step
                            // change.
                            dataSnip[0] = MathUtil.subArray(time, i-n0,  n0);
                            dataSnip[1] = MathUtil.subArray(voltage, (i-n0),  n0);
                            n0=i;
                            stepCounter ++;
                    }
                }  else if (i == (time.length -1) && stepNumber == 1 ) {
                   diff = MathUtil.subtract(voltage, vExp);
                   absRelDiff = Statistics.relativeDifference(voltage,vExp);  
                }
            }
            double[][] ret = new double[3][];
            ret[0] = vExp;
            ret[1] = diff;
            ret[2] = absRelDiff;
            return ret;
        }

              
        private static double[][][] computePgStatExpectations(PgStatSetup setup,  double rDut) {
            double[][][] pgStatBlock;
            int rowCount;
            rowCount = setup.getTotalBlockCount();
            pgStatBlock = new double[rowCount][][];
            for (int i = 0; i < rowCount; i++) {
                pgStatBlock[i] = setup.getBlockAt(i);
            }
            
            double[][] vExp = new double[rowCount][];
            double[][] cExp = new double[rowCount][];
            double[] mode = new double[rowCount];
            for (int i = 0; i < rowCount; i++) {
                // Column [0][0] of each block holds the mode. Modes 0 and 2 set a voltage, so the
                // expected current is V/rDut. For example, 1 V over 1000 Ω gives 1 mA. Mode 1 sets
                // a current, so the expected voltage is I*rDut. Other modes leave both entries
                // null.
                if (pgStatBlock[i][0][0] == 0 || pgStatBlock[i][0][0] == 2 ) {
                    vExp[i] = pgStatBlock[i][3];
                    cExp[i] = MathUtil.divideScalar(pgStatBlock[i][3],rDut);
                    
                } else if (pgStatBlock[i][0][0] == 1) {
                    vExp[i] = MathUtil.scale(pgStatBlock[i][3],rDut); //Voltage
                    cExp[i] = pgStatBlock[i][3];                        //current
                    
                 }
                mode[i] = pgStatBlock[i][0][0];
            }
            // The third slot wraps the mode array as a single row, so callers read the modes from
            // result[2][0].
            return new double[][][]{vExp, cExp, {mode}};
        }


        private static double[] computeLimits(double[] setValues, double[] thresholds, double thresholdSplit) {
            double ampVal;

            // thresholds is [relative % low, relative % high, absolute floor] when it has three
            // entries. With only two entries, [1] becomes the floor and only [0] is used as a
            // percentage.
            if (thresholds.length > 2) {
                ampVal = thresholds[2];
            } else {
                ampVal = thresholds[1];
            }

            double[] limit = new double[setValues.length];
            for (int i = 0; i < limit.length; i++) {
                double rel_Limit;
                if (thresholds.length > 2 && Math.abs(setValues[i]) >= thresholdSplit) {
                    rel_Limit = Math.abs(setValues[i] * thresholds[1] / 100);
                } else {
                    rel_Limit = Math.abs(setValues[i] * thresholds[0] / 100);
                }
                // Each limit never falls below the absolute floor. For example, setValue 2,
                // threshold 1 % and floor 0.05 give max(0.02, 0.05) = 0.05.
                limit[i] = rel_Limit < ampVal ? ampVal : rel_Limit;
            }
            return limit;
        }


        /**
         *
         * compares the measured values in inputArrays[1], taken at the times
         * in inputArrays[0], to a computed ideal ramp described by the
         * parameters in rampParameterVoltage
         *
         * [0] = min; [1] = max; [2] = scanRate; [3] = start; [5] = up/down;
         *
         * @return the ideal ramp and its difference to the measured values
         */
        private static double[][] computeIdealRamp(final double[][] inputArrays, double[] rampParameterVoltage) {
            double[] idealCV;
            double[] diffCV;
            double deltaT;
            double tmpValue;
            boolean invert;
            invert = false;
            // Times and measured values must have the same length. Otherwise the method returns
            // null, and callers must handle that.
            if (inputArrays[0].length != inputArrays[1].length) {
                System.out.println("Ramp InputArrays don't match in size. Break!");
                return null;
            }
            idealCV = new double[inputArrays[0].length];
           
            double min = rampParameterVoltage[0];
            double max = rampParameterVoltage[1];
            double scanRate = rampParameterVoltage[2];
            double start = rampParameterVoltage[3];
            double direction = rampParameterVoltage[5];

            tmpValue = start;

            for (int i = 0; i < idealCV.length; i++) { //for each data point if i is equal 0 nothing is changed
                if (i != 0) {
                    // The times are in milliseconds. Dividing by 1000 lets scanRate work in units
                    // per second.
                    deltaT = (inputArrays[0][i] - inputArrays[0][i - 1]) / 1000;		//the amount of time elapsed since last point
                    if (invert == false) {
                        tmpValue = tmpValue + (scanRate * deltaT * direction); //set next target
                    } else {
                        tmpValue = tmpValue - (scanRate * deltaT * direction); //set prev target
                    }

                    // The 0.1 % margin stops the peak turning too early because of rounding. On
                    // overshoot the value steps back by two increments to mirror the slope. This
                    // assumes |direction| is 1.
                    if (tmpValue > (max + max * 0.001)) { 				//When we hit the peak
                        tmpValue = tmpValue - (scanRate * 2 * deltaT);
                        if (direction < 0) {
                            invert = false;
                        } else {
                            invert = true;
                        }
                    }
                    // Note that for negative min, min - min*0.001 lies above min. The margin then
                    // narrows instead of widening.
                    if (tmpValue < (min - min * 0.001)) {
                        tmpValue = tmpValue + (scanRate * 2 * deltaT);
                        if (direction < 0) {
                            invert = true;
                        } else {
                            invert = false;
                        }
                    }
                }
                idealCV[i] = tmpValue;
            }
            diffCV = MathUtil.subtract(idealCV, inputArrays[1]);

            return new double[][]{idealCV, diffCV};
        }


        /**
         *
         * splits the measurement data into cycles
         *
         * @return per cycle the ten data columns of that cycle
         */
        public static double[][][] splitCycles(Matrix mat, int steps2cycle) {
            double[][] data = mapColumns(mat);
            //data[0] step; data[1] time; data[6] cumulative charge

            int dataLength = data[0].length;
            // The number of cycles is taken from the last step value. This assumes steps start at
            // 1 and rise by one per cycle, so every cycle can get its slot in ret.
            int cycleCount = ((int) data[0][dataLength - 1]);
            int stepIndex = (int) (data[0][0]);
            int cycleIndex = 0;
            int n0 = 0;

            double[][][] ret = new double[cycleCount][10][];

            // A cycle is cut whenever the step moves one above stepIndex, or at the final sample.
            // The cycleIndex guard stops writing past ret when extra steps appear.
            for (int i = 1; i < dataLength; i++) {
                if (cycleIndex < cycleCount
                        && (data[0][i] == (stepIndex + 1) || i == (dataLength - 1))) {
                    double[] tmpStep = MathUtil.subArray(data[0], i - n0, n0);
                    double[] tmpTime = MathUtil.subArray(data[1], i - n0, n0);
                    double[] tmpCharge = MathUtil.subArray(data[6], i - n0, n0);

                    // Each cycle's step numbers are renumbered to start at 1. Time and cumulative
                    // charge are rebased to 0 at the start of the cycle.
                    ret[cycleIndex][0] = MathUtil.subtractScalar(tmpStep, tmpStep[0] - 1);
                    ret[cycleIndex][1] = MathUtil.subtractScalar(tmpTime, tmpTime[0]);
                    ret[cycleIndex][2] = MathUtil.subArray(data[2], i - n0, n0);
                    ret[cycleIndex][3] = MathUtil.subArray(data[3], i - n0, n0);
                    ret[cycleIndex][6] = MathUtil.subtractScalar(tmpCharge, tmpCharge[0]);
                    ret[cycleIndex][7] = MathUtil.subArray(data[7], i - n0, n0);
                    // Columns 4/5 and 8/9 may be missing from the matrix, and are copied only when
                    // both of a pair exist.
                    if (data[4] != null && data[5] != null) {
                        ret[cycleIndex][4] = MathUtil.subArray(data[4], i - n0, n0);
                        ret[cycleIndex][5] = MathUtil.subArray(data[5], i - n0, n0);
                    }
                    if (data[8] != null && data[9] != null) {
                        ret[cycleIndex][8] = MathUtil.subArray(data[8], i - n0, n0);
                        ret[cycleIndex][9] = MathUtil.subArray(data[9], i - n0, n0);
                    }
                    stepIndex = stepIndex + 1;
                    cycleIndex = cycleIndex + 1;
                    n0 = i;
                }
            }
            return ret;
        }

        
        private boolean runComplianceTest( 
                final PGStatDevice measurementDevice, final String[] connectDUT, 
                final int mode, final String rootSavePath, final String id) {
            // A Vector holds the pass flag, so the anonymous thread can change a result that the
            // final local can still read. Entry 0 starts true, and any failed check sets it to
            // false.
            final Vector pass;
            
            pass = new Vector();
            pass.add(true);

            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    Signal[] sCompliance ={ new Signal("compliance")};
                    String stringResults = "";
                    String stringResultsStdDev = "";
                    
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    double[][][] avgValues = new double[setupsSize][][];
                    double[][][] stdDevValues = new double[setupsSize][][];
                    
                    for (int i = 0; i < setupsSize; i++) {
                        double currentCompliance; 
                        String dutString = "";
                        PgStatSetup setup;
                        Matrix m = (Matrix) mats.get(i);
                        String setupName;
                        int rowCount;
                        int arrayIndex_1 = 0;
                        int arrayIndex_2 = 0;
                        
                        setup = (PgStatSetup) setups.get(i);
                        setupName = setup.getName2();
                        rowCount = setup.getTotalBlockCount();
                        
                        
                        String s;
                        // If a matrix and a setup do not match, the thread returns early. The pass
                        // flag and the files written so far are left as they are.
                        if( (s = extractMatSetup(m, setup)) == null)
                            return;
                        
                        // take the first part of the setup name that matches a connected DUT
                        String[] tmpName = setupName.split("_");
                        int k = tmpName.length;
                        // k >= tmpName.length means no match yet. After a break, k stays below
                        // that bound, so the outer loop stops at the first matching DUT.
                        for (int j = 0; j < connectDUT.length && k >= tmpName.length; j++) {
                            for (k = 0; k < tmpName.length; k++) {
                                if (tmpName[k].equals(connectDUT[j])) {
                                    dutString = tmpName[k];
                                    break;
                                }
                            }
                        }
                        
                        if(  mode== 0){                                 //complianceTest
                            currentCompliance = measurementDevice.getCurrentRangeValue(i+1);
                            
                            // A 10R DUT uses averages without the 20-sample skip. It keeps only
                            // two device-specific columns (indices depend on the device type) and
                            // limits the table to 2 rows.
                            if(!dutString.equals("10R") ) {
                                avgValues[i] = averageSteps(m, 20);
                                stdDevValues[i] = stdDevSteps(m, 20);
                            } else {
                                
                                if ((measurementDevice instanceof SpgStatBase) 
                                        || (measurementDevice instanceof SpgStat2301)) {
                                    arrayIndex_1 = 3;
                                    arrayIndex_2 = 9;
                                } else if (measurementDevice instanceof AdvancedFrontEnd) {
                                    arrayIndex_1 = 2;
                                    arrayIndex_2 = 6;
                                }
                                rowCount = 2;
                            
                                avgValues[i] = averageSteps(m, 0 );
                                stdDevValues[i] = stdDevSteps(m, 0 );
                                
                                double[][] tmp = new double[avgValues[i].length][];
                                double[][] tmp2 = new double[avgValues[i].length][];
                                for (int j = 0 ; j < avgValues[i].length; j++) {
                                    tmp[j] = new double[]{avgValues[i][j][arrayIndex_1],avgValues[i][j][arrayIndex_2]};
                                    tmp2[j] = new double[]{stdDevValues[i][j][arrayIndex_1],stdDevValues[i][j][arrayIndex_2]};
                                }
                                
                                avgValues[i] = tmp; 
                                stdDevValues[i] = tmp2;
                            }
                            
                            double[] avgCurrent = MathUtil.abs(avgValues[i][2]);
                            for(double c: avgCurrent) {
                                // Each averaged current must stay within 10 % of the compliance
                                // range value for that setup. A range of 0 would divide by zero.
                                if ( (Math.abs(currentCompliance-c)*100/currentCompliance )>10) {
                                    pass.set(0, false);
                                }
                            }
                            sCompliance[0].setColumns(new double[]{currentCompliance,currentCompliance}, avgCurrent);
                            
                        }
                            
                        if(mode== 1) {                  //currentTest
                            avgValues[i] = averageSteps(m, 20);
                            stdDevValues[i] = stdDevSteps(m, 20);
                            
                            double[] voltageAtC =MathUtil.abs(avgValues[i][1]);
                            for(double v: voltageAtC) {
                                // In current mode, every voltage must lie within 10 mV of 10 V.
                                if (Math.abs(10-v)>0.01) {
                                    pass.set(0, false);       
                                }
                            }
                            sCompliance[0].setColumns(MathUtil.abs(avgValues[i][2]), voltageAtC);
                        }
                        
                        // String Builder for table
                        for (int j = 0; j < rowCount; j++) {
                            stringResults = stringResults + dutString + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][1][j], 3) + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][0][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(avgValues[i][2][j], 2) + "\n";
                            
                            stringResultsStdDev = stringResultsStdDev + dutString + "\t" 
                                    + MathDspUtils.formatScientific(stdDevValues[i][1][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(stdDevValues[i][0][j], 2) + "\t"
                                    + MathDspUtils.formatScientific(stdDevValues[i][2][j], 2) + "\n";
                            
                        }
                    }

                    String headerPanel = "DUT\tvoltCompl.\tvoltage\tcurrent";

                    DataStore.writeTextFile(rootSavePath,"ComplianceTestData" + "_" + id,"avgValues",headerPanel+"\n"+stringResults);
                    DataStore.writeTextFile(rootSavePath,"ComplianceTestData" + "_" + id,"stdDev",headerPanel+"\n"+stringResultsStdDev);
                    DataStore.saveSignalArray(rootSavePath, "ComplianceTestData" + "_" + id+"\\"+"ComplianceSignal", sCompliance);
                }
            };
            auswertung.start();
            try {
                // The test runs on its own thread but is joined at once, so the call blocks and
                // pass is final on return. If interrupted, the flag as it stands then is returned.
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }

        
        private boolean runFrontendRelaisTest(final String rootSavePath, final String id, final boolean showInfo) {
            final Vector pass;
            
            pass = new Vector();
            pass.add(true);
            
            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    String stringResults = "";
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    for (int i= 0 ; i < setupsSize; i++) {
                        int conf;
                        double[][] avgValues;
                        double[][][] expectedValues; //[U,I, MODE]
                        double absRelDiff_c;
                        double absRelDiff_ina;
                        double absRelDiff_tia;
                        PgStatSetup setup;
                        Matrix m = (Matrix) mats.get(i);
                        String measConfigString;
                        String s;
                        
                        setup = (PgStatSetup) setups.get(i);
                        
                        if( (s = extractMatSetup(m, setup))== null )
                            return;
                        
                        // Config codes map as 1→2pt, 2→4pt, 3→3pt, 4→3ptSE. Any other code fails
                        // the whole test and stops evaluation.
                        if((conf = setup.getMeasureConfig() )== 1)
                            measConfigString = "2pt";
                        else if(conf == 3)
                            measConfigString = "3pt";
                        else if(conf == 2)
                            measConfigString = "4pt";
                        else if(conf == 4)
                            measConfigString = "3ptSE";
                        else {
                            MathDspUtils.printTimestamped("Invalid measurement config");
                            pass.set(0,false);
                            return;
                        }
                        
                        
                        avgValues = averageSteps(m, 10);
                        // A 1000 Ω DUT is assumed, which matches the expected 1 V and 1 mA in the
                        // panel label.
                        expectedValues = computePgStatExpectations(setup,1*1000);     //U, I; 
                        
                        //MeasConf Volt at C Volt I(INA) Current                        
                        stringResults = stringResults+ 
                                measConfigString+"\t"
                                +MathDspUtils.formatScientific(avgValues[1][0], 3)+"\t"
                                +MathDspUtils.formatScientific(avgValues[0][0],3)+"\t"     //volt
                                +MathDspUtils.formatScientific(avgValues[2][0],3)+"\t"; //volt current measure (TIA)
                        
                        absRelDiff_c = Statistics.relativeDifference(avgValues[1],expectedValues[0][0])[0];
                        absRelDiff_ina = Statistics.relativeDifference(avgValues[0],expectedValues[0][0])[0];
                        absRelDiff_tia = Statistics.relativeDifference(avgValues[2],expectedValues[1][0])[0];
                        
                        // Each path fails when it differs from its expectation by more than 25 %.
                        // An X marks the failing column, and the tabs keep the columns aligned.
                        if(absRelDiff_c > 25.00) {                          //compliance voltage defect
                            stringResults = stringResults+ "X";
                            pass.set(0, false);
                        }
                        stringResults = stringResults+ "\t";
                        if(absRelDiff_ina > 25.00) {                        //INA defect
                            stringResults = stringResults+ "X";
                            pass.set(0, false);
                        }
                        stringResults = stringResults+ "\t";
                        if(absRelDiff_tia > 25.00) {                       //TIA defect
                            stringResults = stringResults+ "X";
                            pass.set(0, false);
                        }
                        stringResults = stringResults+ "\n";
                    }

                    String frameTitle = "Frontend Relais";
                    String panelLabel1 = "<html>Measurement Values | Expected: 1V, 1mA</html>";

                    String headerPanel1 = "MeasConf\tVolt.At C\tVoltage\tCurrent\tFail C\tFail INA\tFail TIA";
                    
                    if(showInfo)
                        DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, null, headerPanel1, null, stringResults, null);

                    DataStore.writeTextFile(rootSavePath, "Frontend_Relais" + "_" + id,"avgValues",headerPanel1+"\n"+stringResults);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }

        
        private boolean runInputBiasTest(final String rootSavePath,
                final double[] measValues, final double threshold,
                final boolean showInfo) {
            
            final Vector pass;
            
            pass = new Vector();
            pass.add(true);
            
            Thread auswertung;

            auswertung = new Thread("Auswertung") {

                @Override
                public final void run() {
                    String stringResults;
                
                    stringResults = 
                                MathDspUtils.formatScientific(measValues[0]/1E7, 3)+"\t"
                                +MathDspUtils.formatScientific(measValues[1]/1E7 ,3) +"\t"; 
                    
                    double refInputBias;
                    
                    // Subtracting the base value from the bias value and dividing by 1E7 gives a
                    // current. For example, a difference of 1.5E-4 gives 15 pA. The test fails
                    // when the magnitude is above threshold.
                    refInputBias = (measValues[1]-measValues[0])/1E7;
                    stringResults = stringResults + 
                                MathDspUtils.formatScientific((refInputBias),3)+"\t";
                    
                    if(Math.abs(refInputBias)> threshold ) {
                        stringResults = stringResults+ "X";
                        pass.set(0, false);
                    }

                    String frameTitle = "Reference inputBiasCurrents";
                    String panelLabel1 = "<html>Reference inputBiasCurrent. Expected ~15pA</html>";
                    String headerPanel1 = "Base Measurent [A]\tBias Measurement [A]"
                            + "\tbase corrected Bias [A]\tFail";
                    
                    // The constant false means showInfo is never used here, and the window is
                    // never shown.
                    if(false)
                        DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, null, headerPanel1, null, stringResults, null);

                    DataStore.writeTextFile(rootSavePath, "Ref_InputBias","values",headerPanel1+"\n"+stringResults);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return (Boolean) pass.get(0);
        }


private boolean runNtcTest(final PGStatDevice measurementDevice, final String rootSavePath)
{
	// Single-slot Vector holding the verdict, because the anonymous thread cannot assign a local;
	// it starts true and is only ever set to false.
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
		String stringValue = "";
		int ntcCount = measurementDevice.getNtcSensorCount();
		// Never reset inside the loop, so once one NTC is rewritten every later line is also
		// tagged "Reconfigured".
		boolean reset = false;
		double[] ntcTemp = new double[ntcCount];
		double[] ntcTempStdDev = new double[ntcCount];
		double[] ntcBeta = new double[ntcCount];
		double[] ntcRef = new double[ntcCount];
		double[] ntcTn = new double[ntcCount];

		for(int i = 0; i < ntcCount; i++)
		{
			// Clearing first keeps a missing reply from leaving the previous NTC's values in
			// place.
			hardwareDevice.clearStartValue();
			hardwareDevice.clearLowerLimit();
			hardwareDevice.clearUpperLimit();
			hardwareDevice.clearStepValue();

			// Queries parameters 1 to 4 of NTC i+1 (one-based on the device); the replies fill the
			// start, lower-limit, upper-limit and step values cleared above.
			sendWordCommand(PGStatDevice.buildParamQueryCmd(1, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(2, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(3, i + 1));
			sendWordCommand(PGStatDevice.buildParamQueryCmd(4, i + 1));

			ntcBeta[i] = hardwareDevice.getLowerLimit();
			ntcRef[i] = hardwareDevice.getUpperLimit();
			ntcTn[i] = hardwareDevice.getStepValue();

			// Beta and reference resistance are compared exactly; Tn gets a 0.01 K tolerance
			// because 298.15 does not survive a float round-trip exactly.
			if(ntcBeta[i] != 3892)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(1, i + 1, 3892.0));
				reset = true;
			}
			if(ntcRef[i] != 10000)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(2, i + 1, 10000.0));
				reset = true;
			}
			if(Math.abs(ntcTn[i] - 298.15) > 0.01)
			{
				sendWordCommand(PGStatDevice.buildParamValueCmd(3, i + 1, 298.15));
				reset = true;
			}

			// ntcTemp is still all zero here; temperatures are measured only after this loop.
			stringValue += "NTC" + Integer.toString(i+1) + "\t" + MathDspUtils.formatScientific(ntcBeta[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcRef[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcTn[i], 3)
					+ "\t" + MathDspUtils.formatScientific(ntcTemp[i], 3);
			if(reset) stringValue += "\tReconfigured";
			stringValue += "\n";
		}
		// Persists the rewritten parameters once, after all NTCs are checked.
		if(reset) sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

		sendWordCommand(PGStatDevice.buildTimeSettingCmd(100));
		sendWordCommand(PGStatDevice.buildNtcEnableCmd(3,1));
		Vector ntc1 = new Vector();
		Vector ntc2 = new Vector();
		// 500 polls at 100 ms each, about 50 s of sampling; polls with no data are skipped rather
		// than retried.
		int timeout = 500;
		while(timeout-- > 0)
		{
			double[] data;
			if ((data = hardwareDevice.takeNtcData()) != null)
			{
				ntc1.add(data[0]);
				ntc2.add(data[1]);
			}
			MathDspUtils.sleepMillis(100);
		}
		// Only NTC 1 and 2 are averaged, so this needs getNtcCount() of at least 2; any further
		// entries stay 0 and fail the 25 °C check below.
		ntcTemp[0] = Statistics.mean(ntc1);
		ntcTemp[1] = Statistics.mean(ntc2);
		ntcTempStdDev[0] = Statistics.stdDev(ntc1);
		ntcTempStdDev[1] = Statistics.stdDev(ntc2);

		// Passes only if every mean is within 25 ± 0.25 °C and every standard deviation is at most
		// 0.15.
		for(double d : ntcTemp)
			if(Math.abs(d - 25.0) > 0.25)
				pass.set(0, false);
		for(double d : ntcTempStdDev)
			if(d > 0.15)
				pass.set(0, false);
			
			String sv2 = "";
			for(int x = 0; x < 2; x++)
				sv2 += "NTC" + Integer.toString(x+1) + "\t" + MathDspUtils.formatScientific(ntcTemp[x], 2) + "\t" +
					MathDspUtils.formatScientific(ntcTempStdDev[x], 2) + "\n";

			String headerPanel1 = "NTC-count \t" + "Beta[K] \t" + "Ref[K] \t" + "Tn[K] \t" + "Temp [°C]";
			DataStore.writeTextFile(rootSavePath, "", "NTCTest_ParameterValues", headerPanel1 + "\n" + stringValue );
			DataStore.writeTextFile(rootSavePath, "", "NTCTest_Statisitics", "NTC\t mean\tstdDev\n" + sv2);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	// Reads the verdict only after join, so it reflects every pass/fail change made on the worker
	// thread; if join is interrupted the worker may still be running and the value can be stale.
	return (Boolean)pass.get(0);
}


private boolean runSetupTest(final String rootSavePath, final int type)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
		ArrayList setups = dataStore.loadSetups(rootSavePath);
		ArrayList mats = DataStore.loadMatFiles(rootSavePath);
		int setupCount = setups.size();

		for(int i = 0; i < setupCount; i++)
		{
			// Assumes mats and setups load in the same order and that mats has at least as many
			// entries as setups.
			Matrix m = (Matrix)mats.get(i);
			PgStatSetup setup = (PgStatSetup)setups.get(i);
			String err;
			// A null result from extractMatSetup ends the whole evaluation early, and the
			// remaining setups are never checked.
			if((err = extractMatSetup(m, setup)) == null) return;

			if(type == 1)
			{
				// Type 1 checks column 3 for outliers: fails if any sample lies more than 5
				// standard deviations from the mean, e.g. mean 1.0 and stdDev 0.01 fail on any
				// sample outside 0.95..1.05.
				double[][] signal = {mapColumns(m)[3]};
				double mean = Statistics.mean(signal[0]);
				double stdDev = Statistics.stdDev(signal[0]);
				double[] arrDev = MathUtil.subtractScalar(signal[0], mean);
				double absMaxDev = MathUtil.max(MathUtil.abs(arrDev));
				if(absMaxDev > 5.0 * stdDev)
				{
					pass.set(0, false);
				}
			}
			else if(type == 2)
			{
				// Type 2 compares column 2 of every step against step 0; any point differing by
				// more than 0.001 fails.
				double[][][] steps = splitCycles(m, 1);
				for(int s = 1; s < steps.length; s++)
				{
					double[] res = MathUtil.subtract(steps[0][2], steps[s][2]);
					double maxRes = MathUtil.max(MathUtil.abs(res));
					if(maxRes > 0.001)
						pass.set(0, false);
				}
			}
		}
	}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}


private boolean runRampTest(final String[] connectDUT, final double[] duts, final String rootSavePath, final String id)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
			ArrayList setups = dataStore.loadSetups(rootSavePath);
			ArrayList mats = DataStore.loadMatFiles(rootSavePath);
			int setupCount = setups.size();
			Vector sigs = new Vector();
			Vector sigsDiff = new Vector();
			String stringValue1 = "";

			for(int i = 0; i < setupCount; i++)
			{
				Matrix m = (Matrix)mats.get(i);
				PgStatSetup setup = (PgStatSetup)setups.get(i);
				String message1;
				if((message1 = extractMatSetup(m, setup)) == null) return;

				double[][][] data = splitCycles(m, 1);
				int blockCount = setup.getTotalBlockCount();

				if(blockCount != data.length) {
					System.err.println("Data mismatch. Abort");
					return;
				}

				String dutName = setup.getName2();
				String tmpName = "";
				String[] dutNames = dutName.split("_");
				int dutNamesCount = dutNames.length;
				// dutNamesCount starts at dutNames.length and is left below it only when an inner
				// search breaks on a match, so the outer loop stops at the first connectDUT entry
				// found.
				for(int d = 0; d < connectDUT.length; d++)
				{
					if(dutNamesCount < dutNames.length) break;
					for(dutNamesCount = 0; dutNamesCount < dutNames.length; dutNamesCount++)
					{
						if(dutNames[dutNamesCount].equals(connectDUT[d]))
						{
							tmpName = dutNames[dutNamesCount];
							break;
						}
					}
				}

				int settingMode = setup.getSettingMode();

				for(int b = 0; b < blockCount; b++)
				{
					// Channel 1 is paired with data column 3 and every other channel with column
					// 2, each plotted against column 1.
					double channel = setup.getBlockAt(b)[0][0];
					double[] params = setup.getBlockAt(b)[3];
					double[][] xy;
					if(channel == 1)
						xy = new double[][]{data[b][1], data[b][3]};
					else
						xy = new double[][]{data[b][1], data[b][2]};

					double[][] calcRamp = computeIdealRamp(xy, params);
					// The baseline is the measured value where the ideal ramp is closest to zero;
					// subtracting it removes the offset before the gain fit.
					int baseIndex = MathUtil.indexOfMin(MathUtil.abs(calcRamp[0]));
					double baseValue = xy[1][baseIndex];
					double[] correctedYs = MathUtil.subtractScalar(xy[1], baseValue);

					double gainFrom = 0.95;
					double gainTo = 1.05;
					double gainStep = 0.001;
					// Candidate gains run from 0.95 to 1.05 in steps of 0.001, about 100 values; a
					// fit result outside ±1 % fails GAIN.
					double[] gains = MathUtil.rangeByIncrement(gainFrom, gainTo, gainStep);
					int fitIt = 10;
					double[][] result = findBestGain(calcRamp[0], correctedYs, gains, fitIt);
					
					if (settingMode == 1)
						stringValue1 += "HR";
					else if (settingMode == 2)
						stringValue1 += "HS";
					stringValue1 += "\t" + tmpName + "\t" + MathDspUtils.formatScientific(params[2], 3)
						+ "\t" + MathDspUtils.formatScientific(result[1][0], 3)
						+ "\t" + MathDspUtils.formatScientific(baseValue, 3)
						+ "\t" + MathDspUtils.formatScientific(Statistics.mean(calcRamp[1]), 3);
					if(Math.abs(result[1][0]-1) > 0.01)
					{
						stringValue1 += "\t GAIN";
						pass.set(0, false);
					}
					// An offset above 0.001 in absolute value fails, in the units of the measured
					// column.
					if(Math.abs(baseValue) > 0.001)
					{
						stringValue1 += "\t OFFSET";
						pass.set(0, false);
					}
					stringValue1 += "\n";

					Signal sig1 = new Signal(xy[0], xy[1], tmpName + "_data_" + Double.toString(params[2]));
					Signal sig2 = new Signal(xy[0], calcRamp[0], tmpName + "_ideal_" + Double.toString(params[2]));
					Signal sig3 = new Signal(xy[0], correctedYs, tmpName + "_offset_" + Double.toString(params[2]));
					Signal sig4 = new Signal(xy[0], calcRamp[1], tmpName + "_" + Double.toString(channel) + "_" + Double.toString(params[2]));
					sigs.add(sig1);
					sigs.add(sig2);
					sigs.add(sig3);
					sigsDiff.add(sig4);
				}
			}

			String headerPanel1 = "DAC \t DUT \t scanRate \t Gain \t Offset \t MeanDiff \t Error";
			DataStore.writeTextFile(rootSavePath, "RampTest_" + id, "RampTest", headerPanel1 + "\n" + stringValue1);
			Signal[] sigArray = new Signal[sigs.size()];
			for(int x = 0; x < sigs.size(); x++)
				sigArray[x] = (Signal)sigs.get(x);
			// Both signal arrays go to the same folder under the same name, so what the second
			// write does to the first depends on saveSignalArray.
			DataStore.saveSignalArray(rootSavePath, "RampTest_" + id + "\\signals", sigArray);
			sigArray = new Signal[sigsDiff.size()];
			for(int x = 0; x < sigsDiff.size(); x++)
				sigArray[x] = (Signal)sigsDiff.get(x);
			DataStore.saveSignalArray(rootSavePath, "RampTest_" + id + "\\signals", sigArray);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}


private boolean runEpsilonTest(final double[][] thresholds, final String rootSavePath, final String id)
{
	Vector pass = new Vector();
	pass.add(true);
	Thread auswertung = new Thread("Auswertung")
	{
		@Override
		public void run()
		{
			ArrayList setups = dataStore.loadSetups(rootSavePath);
			ArrayList mats = DataStore.loadMatFiles(rootSavePath);
			int setupCount = setups.size();
			Vector sigs = new Vector();
			String stringValue1 = "";

			for(int i = 0; i < setupCount; i++)
			{
				Matrix m = (Matrix)mats.get(i);
				PgStatSetup setup = (PgStatSetup)setups.get(i);
				String err;
				if((err = extractMatSetup(m, setup)) == null) return;

				double[][][] data = splitCycles(m, 1);
				int blockCount = setup.getTotalBlockCount();
				if(blockCount != data.length) {
					System.err.println("Data mismatch. Abort");
					return;
				}
				
				double channel = setup.getBlockAt(0)[0][0];
				int settingMode = setup.getSettingMode();

				double[][][] steps = splitCycles(m, 1);
				// 1000 is passed to both per-step statistics; the window matches discardPoints
				// below.
				double[][] stdDevs = stdDevSteps(m, 1000);
				double[][] avgs = averageSteps(m, 1000);
				
				if(channel == 2.0)
				{
					MathDspUtils.sleepMillis(200);

					int textIndex = 0;
					// With voltage gain 1 the 100 mV row (index 1) of thresholds is used;
					// otherwise the 10 V row.
					if(setup.getVoltageGain() == 1)
						textIndex = 1;

					double target = setup.getBlockAt(1)[3][0];
					
					int discardPoints = 1000;
					
					double devCurrent = Math.abs(avgs[0][1] - target);
					// Takes the last 1000 samples of step 1, so step 1 must hold at least that
					// many.
					double[] xTimeCurrent = MathUtil.subArray(steps[1][1], steps[1][1].length - discardPoints, discardPoints);
					double[] yCurrent = MathUtil.subArray(steps[1][2], steps[1][2].length - discardPoints, discardPoints);
					double[] yCurrentFiltered1 = FilterUtils.movingAverage(yCurrent, 11);
					// 20 points of the smoothed tail, starting 40 from the end, skip the last 20
					// values affected by the 11-point moving-average edge.
					double[] yCurrentFiltered2 = MathUtil.subArray(yCurrentFiltered1, yCurrentFiltered1.length-40, 20);
					double devCurrentFiltered = Math.abs(Statistics.mean(yCurrentFiltered2) - target);
					
					String chName = "";
					if(textIndex == 0) chName += "10V";
					else if(textIndex == 1) chName += "100mV";
					stringValue1 += chName;
					if (settingMode == 1) {
						stringValue1 += "\t HR";
						chName += "_HR";
					}
					else if (settingMode == 2) {
						stringValue1 += "\t HS";
						chName += "_HS";
					}
					// settingMode must be 1 or 2, otherwise the threshold lookup goes out of
					// range.
					stringValue1 += "\t" + Double.toString(thresholds[textIndex][settingMode-1])
							+ "\t" + Double.toString(stdDevs[0][1]) + "\t"
							+ Double.toString(devCurrent) + "\t" + Double.toString(devCurrentFiltered);
					// Noise above twice epsilon is only reported; MEAN_DEV and MAX_DEV fail, and
					// MAX_DEV is checked only when the mean passes.
					if(stdDevs[0][1] > 2.0 * thresholds[textIndex][settingMode-1])
						stringValue1 += "\tNOISE";
					if(devCurrent > thresholds[textIndex][settingMode-1])
					{
						stringValue1 += "\tMEAN_DEV";
						pass.set(0, false);
					}else if(devCurrentFiltered > 2.0 * thresholds[textIndex][settingMode-1])
					{
						stringValue1 += "\tMAX_DEV";
						pass.set(0, false);
					}
					stringValue1 += "\n";
					Signal sigCurrent = new Signal(xTimeCurrent, MathUtil.subtractScalar(yCurrent, target), chName + "_raw");
					Signal sigCurrentFiltered = new Signal(xTimeCurrent, MathUtil.subtractScalar(yCurrentFiltered1, target), chName + "_filter");
					sigs.add(sigCurrent);
					sigs.add(sigCurrentFiltered);
				}
				else if(channel == 1.0)
				{
					MathDspUtils.sleepMillis(200);

					// The DAC number from block 1 picks the threshold row one-based, so it must be
					// between 1 and thresholds.length.
					int textIndex = (int)setup.getBlockAt(1)[1][0];
					double target = setup.getBlockAt(1)[3][0];
					
					int discardPoints = 1000;
					
					double devVSE = Math.abs(avgs[2][1] - target);
					double[] xTimeVSE = MathUtil.subArray(steps[1][1], steps[1][1].length - discardPoints, discardPoints);
					double[] yVSE = MathUtil.subArray(steps[1][3], steps[1][3].length - discardPoints, discardPoints);
					double[] yVSEFiltered1 = FilterUtils.movingAverage(yVSE, 11);
					double[] yVSEFiltered2 = MathUtil.subArray(yVSEFiltered1, yVSEFiltered1.length-40, 20);
					double devVSEFiltered = Math.abs(Statistics.mean(yVSEFiltered2) - target);
					
					String chName = Integer.toString(textIndex);
					stringValue1 += chName;
					if (settingMode == 1) {
						stringValue1 += "\t HR";
						chName += "_HR";
					}
					else if (settingMode == 2) {
						stringValue1 += "\t HS";
						chName += "_HS";
					}
					stringValue1 += "\t" + Double.toString(thresholds[textIndex-1][settingMode-1])
							+ "\t" + Double.toString(stdDevs[2][1]) + "\t"
							+ Double.toString(devVSE) + "\t" + Double.toString(devVSEFiltered);
					if(stdDevs[2][1] > 2.0 * thresholds[textIndex-1][settingMode-1])
						stringValue1 += "\tNOISE";
					if(devVSE > thresholds[textIndex-1][settingMode-1])
					{
						stringValue1 += "\tMEAN_DEV";
						pass.set(0, false);
					}else if(devVSEFiltered > 2.0 * thresholds[textIndex-1][settingMode-1])
					{
						stringValue1 += "\tMAX_DEV";
						pass.set(0, false);
					}
					stringValue1 += "\n";
					Signal sigVSE = new Signal(xTimeVSE, MathUtil.subtractScalar(yVSE, target), chName + "_raw");
					Signal sigVSEFiltered = new Signal(xTimeVSE, MathUtil.subtractScalar(yVSEFiltered1, target), chName + "_filter");
					sigs.add(sigVSE);
					sigs.add(sigVSEFiltered);
				}

			}
			
			String headerPanel1 = "Range \t DAC \t Epsilon \t stdDev \t absMeanDev \t absMaxDev \t Error";
			DataStore.writeTextFile(rootSavePath, "EpsilonTestData_" + id, "EpsilonTestData", headerPanel1 + "\n" + stringValue1);
			Signal[] sigArray = new Signal[sigs.size()];
			for(int x = 0; x < sigs.size(); x++)
				sigArray[x] = (Signal)sigs.get(x);
			DataStore.saveSignalArray(rootSavePath, "EpsilonTestData_" + id + "\\signals", sigArray);
		}
	};
	
	auswertung.start();
	try {
		auswertung.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	return (Boolean)pass.get(0);
}


		private boolean runIntegratorTest(String rootSavePath, String id)
		{
			// The worker thread cannot assign a captured local, so the pass flag lives in element
			// 0 of a one-element Vector that starts as true and is only ever cleared.
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					// Every evaluator reads the matrices and setups back from rootSavePath and
					// pairs them by index, so both lists must be stored in the same order; a
					// matrix list shorter than the setup list throws inside the worker thread and
					// leaves the result at true.
					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = mats.get(i);
						PgStatSetup setup = setups.get(i);

						String error;

						// A null result from extractMatSetup ends the whole evaluation without
						// writing the result file and without clearing pass.
						if ((error = ResultEvaluator.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						// A non-zero first entry of block 0 marks a setup that is not in NoCtrl
						// mode; such a run fails the test and stops further evaluation.
						if (setup.getBlockAt(0)[0][0] != 0.0) {
							MathDspUtils.printTimestamped("Not in NoCtrl-Mode");
							pass.set(0, Boolean.valueOf(false));
							return;
						}

						boolean integrator = setup.getIntegrator() == 1;

						String[] labels = matrix.getLabels();
						int counter = 0;
						double[] voltage = null;
						double[] time = new double[0];
						// The scan stops once two matching labels have been counted; if "Voltage
						// [V]" is absent voltage stays null and the trimming below throws.
						for (int labelIndex = 0; (labelIndex < labels.length) && (counter < 2); labelIndex++) {
							if (labels[labelIndex].equals("Voltage [V]")) {
								voltage = matrix.getColumn(labelIndex);
								counter++;
							}
							if (labels[labelIndex].equals("Time [ms]")) {
								time = matrix.getColumn(labelIndex);
								counter++;
							}
						}
						// Voltage and time are trimmed with identical arguments so both arrays
						// keep the same length for the fit.
						voltage = MathUtil.subArray(voltage, voltage.length - 1, 1);
						double[] timeTrimmed;
						double[] linReg = LinearFit.linearRegression(timeTrimmed = MathUtil.subArray(time, time.length - 1, 1), voltage);

						if (integrator) {
							dataPanel1 = dataPanel1 + "Enable\t" + MathDspUtils.formatScientific(linReg[0], 3) + "\t" + MathDspUtils.formatScientific(linReg[1], 3) + "\n";
							// With the integrator enabled the fitted slope (linReg[0]) must reach
							// at least 1e-7 in magnitude; with it disabled it must stay at or
							// below 1e-7.
							if (Math.abs(linReg[0]) < 1e-07) {
								pass.set(0, Boolean.valueOf(false));
								System.out.println("Integrator: " + integrator + ", Slope: " + MathDspUtils.formatScientific(linReg[0], 2));
							}

						}
						else
						{
							dataPanel1 = dataPanel1 + "Disable\t" + MathDspUtils.formatScientific(linReg[0], 3) + "\t" + MathDspUtils.formatScientific(linReg[1], 3) + "\n";
							if (Math.abs(linReg[0]) > 1e-07) {
								pass.set(0, Boolean.valueOf(false));
								System.out.println("Integrator: " + integrator + ", Slope: " + MathDspUtils.formatScientific(linReg[0], 2));
							}
						}
					}
					String headerPanel1 = "IntegratorMode\tslope[V/s].\tOffset [V]";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "IntegratorTestData_" + id, "integratorTestData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			// The thread is started and then joined right away, so the caller blocks until
			// evaluation finishes; this method gains nothing in parallelism but reads pass only
			// after the worker has stopped.
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			return (pass.get(0)).booleanValue();
		}


		private boolean runTiaCapLoadTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					// One averaged current per setup; column 3 of the step averages is used when
					// the setup has three channels, column 2 otherwise.
					double[] currentAvg = new double[setups.size()];

					for (int i = 0; i < currentAvg.length; i++) {
						Matrix matrix = mats.get(i);
						PgStatSetup setup = setups.get(i);

						String error;

						if ((error = ResultEvaluator.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						if (setup.getChannels() == 3)
							currentAvg[i] = averageSteps(matrix, 200)[3][0];
						else {
							currentAvg[i] = averageSteps(matrix, 200)[2][0];
						}

					}

					// Neighbouring measurements are compared pairwise from index 1, so a single
					// setup yields no rows and passes. The difference is scaled by 1e5, and a
					// scaled magnitude above 0.01 fails; for example a raw step of 2e-7 gives 0.02
					// and fails.
					for (int i = 1; i < currentAvg.length; i++) {
						double tmpDiff = (currentAvg[i] - currentAvg[(i - 1)]) * 100000.0D;
						dataPanel1 = dataPanel1 + Integer.toString(i) + "\t" + MathDspUtils.formatScientific(tmpDiff, 3);
						if (Math.abs(tmpDiff) > 0.01D) {
							pass.set(0, Boolean.valueOf(false));
							dataPanel1 = dataPanel1 + "\tX";
						}
						dataPanel1 = dataPanel1 + "\n";
					}

					String headerPanel1 = "#Measurement\t" + "Δ".toUpperCase() + "TIA_Vout [V]\t > 10mV?";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "TiaCapLoad_" + id, "TiaCapLoadData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			return (pass.get(0)).booleanValue();
		}


		private boolean runVoltageGainstageTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					String dataPanel1 = "";

					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					// vGain is indexed by getVoltageGain(), so the gain setting must be 0 or 1.
					String[] vGain = { "x1", "x100" };

					double[] setVoltage = new double[setups.size()];
					double[] avg = new double[setups.size()];

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = mats.get(i);
						PgStatSetup setup = setups.get(i);

						String error;

						if ((error = ResultEvaluator.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						int vGainSetting = setup.getVoltageGain();
						setVoltage[i] = setup.getBlockAt(0)[3][0];
						avg[i] = averageSteps(matrix, 100)[0][0];
						dataPanel1 = dataPanel1 + vGain[vGainSetting] + "\t" + MathDspUtils.formatScientific(avg[i], 3) + "\n";
					}

					// The checks are positional: index 1 expects the set voltage times 100 within
					// 0.5, index 3 expects it divided by 100 within 5e-5, and even indices expect
					// it unchanged within 0.005. For example, set 0.01 V at index 1 must read
					// between 0.5 and 1.5 V.
					for (int i = 0; i < setups.size(); i++)
						if ((i == 1) && (Math.abs(avg[i] - setVoltage[i] * 100.0D) > 0.5D)) {
							pass.set(0, Boolean.valueOf(false));
						}
						else if ((i == 3) && (Math.abs(avg[i] - setVoltage[i] / 100.0D) > 5.0E-005D))
							pass.set(0, Boolean.valueOf(false));
						else if ((i % 2 == 0) && (Math.abs(avg[i] - setVoltage[i]) > 0.005D))
						{
							pass.set(0, Boolean.valueOf(false));
							MathDspUtils.printTimestamped("SetValue and MeasValue do not conincide");
						}

					String headerPanel1 = "voltageGain Setup\tmeasValue.";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "VoltageGainstageMeasData_" + id, "VoltageGainstageMeasData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			return (pass.get(0)).booleanValue();
		}


		final boolean runCtrlAmpBandwidthTest(String rootSavePath, String id)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					ArrayList<Matrix> mats = CalibrationDialog.DataStore.loadMatFiles(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					String[] bandwidthSettings = { "high", "normal", "low" };

					double[] slopes = new double[3];
					double[] r2 = new double[3];
					String dataPanel1 = "";

					// Exactly three setups are required, one per bandwidth setting; otherwise
					// nothing is written and pass stays true.
					if (setups.size() != 3) {
						MathDspUtils.printTimestamped("Somethings wrong");
						return;
					}

					for (int i = 0; i < setups.size(); i++) {
						Matrix matrix = mats.get(i);
						PgStatSetup setup;
						int setupBandwidth = (setup = setups.get(i)).getBandwidth();
						int tmp = 0;
						String[] labels = matrix.getLabels();
						double[] measData = null;
						double[] time = null;
						String error;
						if ((error = ResultEvaluator.extractMatSetup(matrix, setup)) == null) {
							return;
						}

						int counter = 0;
						for (int labelIndex = 0; labelIndex < labels.length; labelIndex++) {
							if (labels[labelIndex].equals("Voltage [V]")) {
								measData = matrix.getColumn(labelIndex);
								counter++;
							}
							if (labels[labelIndex].equals("Time [ms]")) {
								time = matrix.getColumn(labelIndex);
								counter++;
							}
							if (counter == 2)
								break;
						}
						// tmp is the first sample above 0.8 V; if none exceeds it, tmp stays 0.
						for (int sampleIndex = 0; sampleIndex < measData.length; sampleIndex++) {
							if (measData[sampleIndex] > 0.8D) {
								tmp = sampleIndex;
								break;
							}
						}

						// The bandwidth value is used directly as an index into slopes, r2 and
						// bandwidthSettings, so it must be 0, 1 or 2; the high setting uses a
						// different subArray argument (20) than the other two (1000).
						if (setupBandwidth == 0) {
							measData = MathUtil.subArray(measData, 20, tmp);
							time = MathUtil.subArray(time, 20, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.linearRegression(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.linearRegression(time, measData)[2];
						}
						else if (setupBandwidth == 1) {
							measData = MathUtil.subArray(measData, 1000, tmp);
							time = MathUtil.subArray(time, 1000, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.linearRegression(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.linearRegression(time, measData)[2];
						}
						else if (setupBandwidth == 2) {
							measData = MathUtil.subArray(measData, 1000, tmp);
							time = MathUtil.subArray(time, 1000, tmp);
							slopes[setupBandwidth] = Math.abs(LinearFit.linearRegression(time, measData)[0]);
							r2[setupBandwidth] = LinearFit.linearRegression(time, measData)[2];
						}

						dataPanel1 = dataPanel1 + bandwidthSettings[setupBandwidth] + "\t" + MathDspUtils.formatScientific(slopes[setupBandwidth], 3) + "\n";
					}

					// The test fails only when none of the three slope comparisons holds, meaning
					// slope 0 is at most slopes 1 and 2 and slope 1 is at least slope 2.
					if ((slopes[0] > slopes[1]) || (slopes[1] < slopes[2]) || (slopes[0] > slopes[2]))
					{
						;
					}
					else
						pass.set(0, Boolean.valueOf(false));
					String headerPanel1 = "BandwidthSetting\tsettlingSlope [V/s]";
					CalibrationDialog.DataStore.writeTextFile(rootSavePath, "CtrlAmpBandwidthTestData_" + id, "CtrlAmpBandwidthTestData", headerPanel1 + "\n" + dataPanel1);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			return (pass.get(0)).booleanValue();
		}


		private boolean runImpedanceTest(PGStatDevice measurementDevice, String[] connectDUT, double[][] freq_limits, double[] thresholds, String rootSavePath)
		{
			Vector<Boolean> pass = new Vector();
			pass.add(Boolean.valueOf(true));

			Thread auswertung = new Thread("Auswertung") {

				@Override
				public final void run()
				{
					ArrayList<FrequencySpectrum> specs = CalibrationDialog.DataStore.loadSpecs(rootSavePath);
					ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

					int setupsSize = setups.size();
					int specSize = specs.size();
					String dataPanel1 = "";
					String dataPanel2 = "";

					Signal[][] sRelSDAbs = new Signal[setupsSize][2];
					Signal[][] sStdDevPhi = new Signal[setupsSize][2];
					double[] frequencies = null;

					for (int i = 0; i < setupsSize; i++) {
						FrequencySpectrum[] specs_Freq;
						int specCount;
						PgStatSetup setup;
						String setupName = (setup = setups.get(i)).getName2();
						// The spectra are assumed to be divided evenly among the setups, with the
						// first two of each group discarded; for example 12 spectra and 2 setups
						// give 6 per setup, of which 4 are evaluated.
						specs_Freq = new FrequencySpectrum[specCount = specSize / setupsSize - 2];

						String dutString = "";
						String[] tmpName;
						// partIndex starts at the name length so the outer loop runs; it stops as
						// soon as an inner search breaks early on a DUT match.
						int partIndex = (tmpName = setupName.split("_")).length;
						for (int j = 0; (j < connectDUT.length) && (partIndex >= tmpName.length); j++) {
							for (partIndex = 0; partIndex < tmpName.length; partIndex++) {
								if (tmpName[partIndex].equals(connectDUT[j])) {
									dutString = tmpName[partIndex];
									break;
								}
							}
						}

						int range = (int) setup.getBlockAt(0)[1][0];
						String rangeStr = measurementDevice.getModeName(range);

						// Spectra are consumed from the head of the shared list, so the per-setup
						// groups must be stored contiguously and in setup order.
						for (int j = 0; j < specCount; j++) {
							if (j == 0) {
								specs.remove(0);
								specs.remove(0);
							}
							specs_Freq[j] = specs.remove(0);
						}

						frequencies = specs_Freq[0].getFrequencies();
						FrequencySpectrum stdDev = FrequencySpectrum.computeMeanSpectrum(specs_Freq);
						FrequencySpectrum relSD = FrequencySpectrum.variationPercent(specs_Freq);

						dataPanel1 = dataPanel1 + dutString + "\t";

						// The range read from block 0 is 1-based; range 1 selects freq_limits[0].
						double[] rangeLimits = freq_limits[(range - 1)];
						double[] thresholdValues = thresholds;
						double[] bins = rangeLimits;
						double[] freqs = frequencies;
						double[] limitValues = new double[frequencies.length];
						int bitMask = 0;

						// bitMask keeps only the highest bin whose bound the frequency exceeds,
						// since each match overwrites it; up to three bins map to thresholds 1 to
						// 3, and with no bin exceeded threshold 0 applies. bitMask is not reset
						// per frequency, so a frequency below every bound keeps the previous
						// value.
						for (int freqIndex = 0; freqIndex < limitValues.length; freqIndex++) {
							for (int binIndex = 0; binIndex < bins.length; binIndex++) {
								if (freqs[freqIndex] > bins[binIndex]) {
									bitMask = 1 << binIndex;
								}
							}

							if (bitMask == 0) {
								limitValues[freqIndex] = thresholdValues[0];
							}
							if (bitMask == 1) {
								limitValues[freqIndex] = thresholdValues[1];
							}
							if (bitMask == 2) {
								limitValues[freqIndex] = thresholdValues[2];
							}
							if (bitMask == 4) {
								limitValues[freqIndex] = thresholdValues[3];
							}
						}

						double[] limit = limitValues;

						double[] absRelSD = relSD.getAbsoluteValues();
						for (int j = 0; j < absRelSD.length; j++) {
							if (absRelSD[j] > limit[j]) {
								pass.set(0, Boolean.valueOf(false));
								MathDspUtils.printTimestamped("FAILED relSD " + dutString);
							}

							dataPanel1 = dataPanel1 + MathDspUtils.formatScientific(absRelSD[j], 3) + "\t";
						}
						dataPanel1 = dataPanel1 + "\n";

						dataPanel2 = dataPanel2 + dutString + "\t";

						double[] stdDevValues = stdDev.getPhases();
						double[] stdDevPhi = stdDevValues;
						double[] phases = stdDevValues;
						int length = stdDevValues.length;
						for (int k = 0; k < length; k++) {
							double value = phases[k];
							dataPanel2 = dataPanel2 + MathDspUtils.formatScientific(Math.abs(value), 3) + "\t";
							// Each absolute phase value above 0.1 fails the test; the same 0.1
							// constant is drawn as the phase limit line.
							if (Math.abs(value) > 0.1D) {
								pass.set(0, Boolean.valueOf(false));
								MathDspUtils.printTimestamped("FAILED Phi " + dutString);
							}
						}

						dataPanel2 = dataPanel2 + "\n";

						sRelSDAbs[i][0] = new Signal(frequencies, relSD.getAbsoluteValues(), dutString);
						sRelSDAbs[i][1] = new Signal(frequencies, limit, "Limit_" + dutString);

						sStdDevPhi[i][0] = new Signal(frequencies, stdDevPhi, dutString);
						sStdDevPhi[i][1] = new Signal(frequencies, MathUtil.fill(0.1D, frequencies.length), "Limit_" + dutString);

						// The text files are rewritten on every iteration with the accumulated
						// panels, so after the loop they hold every DUT row.
						CalibrationDialog.DataStore.writeTextFile(rootSavePath, "ImpedanceTest", "absRelDiff_Z", dataPanel1);
						CalibrationDialog.DataStore.writeTextFile(rootSavePath, "ImpedanceTest", "absDiff_Phi", dataPanel2);

						CalibrationDialog.DataStore.saveSignalArray(rootSavePath, "ImpedanceTest\\sigsForScreenshot\\relStdDevAbs\\" + rangeStr, sRelSDAbs[i]);
						CalibrationDialog.DataStore.saveSignalArray(rootSavePath, "ImpedanceTest\\sigsForScreenshot\\stdDevPhi\\" + rangeStr, sStdDevPhi[i]);
					}

					String frameTitle = "Impedance Data Data";
					String panelLabel1 = "relStdDev(|Z|)";
					String panelLabel2 = "stdDev(φ)";

					String headerPanel1 = "DUT\t";
					double[] axisFreq = frequencies;
					int length = frequencies.length;
					for (int i1 = 0; i1 < length; i1++) {
						double freq = axisFreq[i1];
						headerPanel1 = headerPanel1 + MathDspUtils.formatScientific(freq, 3) + "\t";
					}

					CalibrationDialog.DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel1, dataPanel1, dataPanel2);
				}
			};
			auswertung.start();

			try {
				auswertung.join();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			return (pass.get(0)).booleanValue();
		}


        // ac amplitude evaluation based on stored spectra
        private boolean[] evaluateAcAmplitudeFromSpectra(PGStatDevice measurementDevice, double[] threshold,
                String rootSavePath, boolean manual) {
            // init pass/fail flag
            Vector<Boolean> pass_compensated = new Vector<Boolean>();
            // Index 0 is the pass flag and starts true until a point fails. Index 1 is the
            // compensated flag and starts false until values are written. A Vector holds them so
            // the anonymous thread and the listener can change them through a final reference.
            pass_compensated.add(true);
            pass_compensated.add(false);

            // start evaluation
            Vector<Double> compensationData = new Vector<Double>();
            // The worker is joined right after start, so this method blocks until evaluation ends.
            // The flags and compensationData are read only after that.
            Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    // real signals
                    Signal sVpeak = new Signal("PeakAmplitude");
                    Signal sDiffVpeak = new Signal("Diff");
                    Signal sAbsRelDiffVpeak = new Signal("abs(rel.Diff)");
                    Signal sDiffVpeak_gainCorr = new Signal("gainCorr(Diff)");
                    Signal sDiffVpeak_fullyCorr = new Signal("FullyCorr(Diff)");
                    Signal sAbsRelDiffVpeak_corr = new Signal("corr(abs(rel.Diff))");
                    // limit signal
                    Signal sLimit = new Signal("Limit");

                    // prepare strings
                    String dataPanel1 = "";

                    // load data
                    ArrayList<?> specs = DataStore.loadSpecs(rootSavePath);
                    ArrayList<?> setups = dataStore.loadSetups(rootSavePath);
                    double[] ampSet = new double[setups.size()];
                    double[] ampMeas = new double[setups.size()];

                    // Setups drive the loop, so specs must hold at least as many entries, in the
                    // same order. Spectrum i belongs to setup i.
                    for (int i = 0; i < setups.size(); i++) {
                        FrequencySpectrum spec = (FrequencySpectrum) specs.get(i);
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        // set amplitude is stored scaled by 10
                        ampSet[i] = setup.getImpedanceLine(0)[5] / 10.0;
                        ampMeas[i] = spec.getAbsoluteValues()[0];
                    }

                    // report to dialog
                    double[] diff = MathUtil.subtract(ampMeas, ampSet);
                    double[] absRelDiff = Statistics.relativeDifference(ampMeas, ampSet);

                    // gainCorrection: y=a*x+b
                    double[] linearRegression = LinearFit.linearRegression(ampSet, ampMeas);
                    // The gain factor is the inverse of the fitted slope. For example, a slope of
                    // 1.02 gives a factor of about 0.980, so a 1.02 V reading maps back to 1.00 V.
                    double[] gainCorrected = MathUtil.scale(ampMeas, 1.0 / linearRegression[0]);
                    double[] diff_gaincorr = MathUtil.subtract(ampSet, gainCorrected);

                    // offset-correction
                    double offset = Statistics.mean(diff_gaincorr);
                    double[] fullyCorrected = MathUtil.addScalar(gainCorrected, offset);
                    // diff/relDiff
                    double[] absDiff_fullyCorr = MathUtil.abs(MathUtil.subtract(ampSet, fullyCorrected));
                    double[] absRelDiff_fullyCorr = Statistics.relativeDifference(fullyCorrected, ampSet);

                    // build the limit
                    double[] limit = ResultEvaluator.computeLimits(ampSet, threshold, 0.0);

                    // data
                    sVpeak.setData(ampSet, ampMeas);
                    sDiffVpeak.setData(ampSet, MathUtil.subtract(ampMeas, ampSet));
                    sAbsRelDiffVpeak.setData(ampSet, absRelDiff);
                    sDiffVpeak_gainCorr.setData(ampSet, diff_gaincorr);
                    sDiffVpeak_fullyCorr.setData(ampSet, absDiff_fullyCorr);
                    sAbsRelDiffVpeak_corr.setData(ampSet, absRelDiff_fullyCorr);
                    sLimit.setData(ampSet, limit);

                    // regression data
                    compensationData.add(1.0 / linearRegression[0]);
                    compensationData.add(offset * -1.0);

                    // compare
                    for (int i = 0; i < ampSet.length; i++) {
                        // A single point above its limit fails the whole evaluation. Flag 0 is
                        // never set back to true.
                        if (absDiff_fullyCorr[i] > limit[i]) {
                            pass_compensated.set(0, false);
                            MathDspUtils.printTimestamped(
                                    "Failed specs at: " +
                                            MathDspUtils.formatScientific(ampSet[i], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_fullyCorr[i], 3) + "\t" +
                                            MathDspUtils.formatScientific(absDiff_fullyCorr[i], 3));
                        }
                    }

                    // csv
                    for (int i = 0; i < ampSet.length; i++) {
                        dataPanel1 +=
                                // setup
                                MathDspUtils.formatScientific(ampSet[i], 3) + "\t" +
                                        // result
                                        MathDspUtils.formatScientific(ampMeas[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(diff[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff[i], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff_fullyCorr[i], 3) + "\n";
                    }

                    // regression data
                    String stringRegressionData = MathDspUtils.formatScientific(compensationData.get(0), 3) + "\t" +
                            MathDspUtils.formatScientific(compensationData.get(1), 3) + "\t" +
                            MathDspUtils.formatScientific(linearRegression[2], 3) + "\n";

                    // Header for the regression line written below: gain, offset, R², tab
                    // separated.
                    String stringRegression = "LinearRegression (a*vset + b)\n" + "...........\n" + "a\t b\t R\u00b2\n";

                    String headerPanel1 = "setAmp [V]\tmeas [V]\tuncorr. diff [V]\tuncorr. relDiff[%]\tcorr. relDiff[%]";

                    // save data
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData", "regressionData",
                            stringRegression + "\n" + stringRegressionData);
                    // The subfolder name uses a backslash as the separator.
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData\\AcAmplitude_signals",
                            new Signal[] {
                                    sVpeak, sDiffVpeak, sAbsRelDiffVpeak,
                                    sDiffVpeak_gainCorr, sDiffVpeak_fullyCorr, sAbsRelDiffVpeak_corr
                            });
                    DataStore.writeTextFile(rootSavePath,
                            "Ac_AmplitudeData", "rawData", headerPanel1 + "\n" + dataPanel1);
                    // array for screenshot of result
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData\\sigsForScreenshot", new Signal[] {
                            sDiffVpeak_fullyCorr,
                            sLimit
                    });

                    // auto-compensate, if pass
                    if (!manual && pass_compensated.get(0)) {
                        // scaling
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            // On this device family, option 0 takes the gain factor and option 1
                            // the offset. Gain goes first, then offset, and the EEPROM save
                            // command follows both.
                            sendWordCommand(measurementDevice.buildOptionValueCmd(0, compensationData.get(0)));
                            // offset-correction
                            sendWordCommand(measurementDevice.buildOptionValueCmd(1, compensationData.get(1)));
                        } else {
                            // SpgStat2301 takes the same two values through channel gain commands.
                            // The third argument selects 0 for gain and 1 for offset.
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 0,
                                    compensationData.get(0))); // NOSONAR
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 1,
                                    compensationData.get(1))); // NOSONAR
                        }

                        // send save to eeprom
                        sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

                        // set flag
                        pass_compensated.set(1, true);
                    }
                }
            };
            // run
            auswertung.start();
            // wait for evaluation
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace(); // NOSONAR
            }

            // write result to device, if manual
            if (manual) {
                // construct confirmation dialog
                JFrame confirmDialog = new JFrame("Set values?");
                // Manual mode asks before anything is written. Flag 1 is set only when OK is
                // pressed.
                JButton confirmButton = new JButton("OK");
                JButton declineButton = new JButton("Cancel");
                confirmDialog.setSize(250, 75);
                JPanel confirmPanel = new JPanel(new GridBagLayout());
                MathDspUtils.addToGridBag(confirmPanel, confirmButton, 0, 0);
                MathDspUtils.addToGridBag(confirmPanel, declineButton, 1, 0);
                confirmDialog.setContentPane(confirmPanel);
                // The frame is shown before the listeners are attached. A click in that short
                // window does nothing.
                confirmDialog.setVisible(true);
                confirmDialog.toFront();

                // add functions
                confirmButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        // This runs on the Swing event thread while the calling thread polls in
                        // the loop below. Flag 1 is set before the commands are sent.
                        pass_compensated.set(1, true);
                        // scaling
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            sendWordCommand(measurementDevice.buildOptionValueCmd(0, compensationData.get(0)));
                            // offset-correction
                            sendWordCommand(measurementDevice.buildOptionValueCmd(1, compensationData.get(1)));
                        } else {
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 0,
                                    compensationData.get(0))); // NOSONAR
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(5, 1, 1,
                                    compensationData.get(1))); // NOSONAR
                        }

                        // store data
                        sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

                        // close
                        confirmDialog.setVisible(false);
                    }
                });

                declineButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        // Cancel only hides the frame. No values are sent and flag 1 stays false.
                        confirmDialog.setVisible(false);
                    }
                });

                // The caller waits by polling every 10 ms until the frame is hidden. Closing it
                // with the window button also hides it, since HIDE_ON_CLOSE is the JFrame default,
                // and that counts as declining.
                while (confirmDialog.isVisible())
                    MathDspUtils.sleepMillis(10);
            }

            // return result
            return new boolean[] { pass_compensated.get(0), pass_compensated.get(1) };
        }


        // ac amplitude evaluation based on stored time-domain matrices, with plot
        private boolean[] evaluateAcAmplitudeFromMatrices(PGStatDevice measurementDevice, double[] threshold,
                String rootSavePath, String id, boolean manual) {
            // init pass/fail flag
            Vector<Boolean> pass_compensated = new Vector<Boolean>();
            // Index 0 is pass and starts true. Index 1 is compensated and starts false.
            pass_compensated.add(true);
            pass_compensated.add(false);

            // start evaluation
            ArrayList<Double> linearRegData = new ArrayList<Double>();
            // The worker is joined right away, so the caller waits for plotting, saving and any
            // device write.
            Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    // plot window with three plotters
                    PlotWindow pw = new PlotWindow();
                    pw.setTitle("Amplitude Check");
                    // The window starts with one plotter and gains two here. Indices 0 to 2 are
                    // used below.
                    pw.addEmptyPlotter();
                    pw.addEmptyPlotter();
                    ((Plotter) pw.getPlotters().get(0)).setXAxisLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(0)).setYAxisLabel("Vpeak[V]");
                    ((Plotter) pw.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) pw.getPlotters().get(2)).setXAxisLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(2)).setYAxisLabel("Vpeak/Vset[%]");
                    ((Plotter) pw.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) pw.getPlotters().get(1)).setXAxisLabel("Vset[V]");
                    ((Plotter) pw.getPlotters().get(1)).setYAxisLabel("Vpeak-Vset[V]");
                    ((Plotter) pw.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);

                    // real signals
                    Signal sVpeak = new Signal("PeakAmplitude");
                    Signal sDiffVpeak = new Signal("Diff");
                    Signal sAbsRelDiffVpeak = new Signal("abs(rel.Diff)");
                    Signal sDiffVpeak_corr = new Signal("corr(Diff)");
                    Signal sAbsRelDiffVpeak_corr = new Signal("corr(abs(rel.Diff))");

                    // prepare strings
                    String dataPanel1 = "";

                    // load data
                    ArrayList<?> mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList<?> setups = dataStore.loadSetups(rootSavePath);
                    double[] ampSet = new double[setups.size()];
                    double[] ampMeas = new double[setups.size()];

                    // Matrices and setups are paired by index, so mats needs at least
                    // setups.size() entries.
                    for (int i = 0; i < setups.size(); i++) {
                        Matrix m = (Matrix) mats.get(i);
                        PgStatSetup setup = (PgStatSetup) setups.get(i);
                        // abort evaluation on invalid measurement
                        if (ResultEvaluator.extractMatSetup(m, setup) == null) {
                            return;
                        }
                        int sampleCount = m.getRowCount();
                        double frequency = setup.getImpedanceLine(0)[0];
                        // The sample rate is the reciprocal of the stored sample interval. For
                        // example, 1e-5 s gives 100 kHz.
                        double fSample = 1.0 / setup.getBlockAt(0)[10][0];
                        // set amplitude is stored scaled by 10
                        ampSet[i] = setup.getImpedanceLine(0)[5] / 10.0;
                        // The peak amplitude is taken at the generator frequency from the
                        // time-domain samples.
                        ampMeas[i] = ResultEvaluator.fitAmplitude(m, frequency, fSample, sampleCount);
                    }

                    // report to dialog
                    double[] diff = MathUtil.subtract(ampMeas, ampSet);
                    double[] absRelDiff = Statistics.relativeDifference(ampMeas, ampSet);

                    // correction: y=a*x+b
                    double[] linearRegression = LinearFit.linearRegression(ampSet, ampMeas);
                    // The list receives slope, intercept and R² in that order. The device write
                    // later reads indices 0 and 1.
                    for (int i1 = 0; i1 < 3; i1++) {
                        linearRegData.add(linearRegression[i1]);
                    }
                    // corrected = meas / a - b. With a = 1.02, b = 0.01 and meas = 1.03: 1.0098 -
                    // 0.01 = 0.9998 V.
                    double[] corrected = MathUtil.addScalar(MathUtil.scale(ampMeas, 1.0 / linearRegression[0]),
                            -1.0 * linearRegression[1]);
                    double[] diff_corr = MathUtil.subtract(corrected, ampSet);
                    double[] absRelDiff_corr = Statistics.relativeDifference(corrected, ampSet);

                    // data
                    sVpeak.setData(ampSet, ampMeas);
                    sDiffVpeak.setData(ampSet, MathUtil.subtract(ampMeas, ampSet));
                    sAbsRelDiffVpeak.setData(ampSet, absRelDiff);
                    sDiffVpeak_corr.setData(ampSet, diff_corr);
                    sAbsRelDiffVpeak_corr.setData(ampSet, absRelDiff_corr);

                    // compare: absolute limit where the relative limit is below it, else relative limit
                    for (int i1 = 0; i1 < ampSet.length; i1++) {
                        // threshold[0] is a percentage and threshold[1] an absolute voltage. With
                        // {1, 0.01}, a 0.5 V point has a relative limit of 0.005 V, so the 0.01 V
                        // absolute limit applies. A 2 V point has a relative limit of 0.02 V, so
                        // the 1 % test applies.
                        if (Math.abs(ampSet[i1] * threshold[0] / 100.0) < threshold[1]
                                && Math.abs(diff_corr[i1]) > threshold[1]) {
                            pass_compensated.set(0, false);
                            MathDspUtils.printTimestamped(
                                    "Failed specs at: " +
                                            MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(diff_corr[i1], 3));
                        } else if (Math.abs(ampSet[i1] * threshold[0] / 100.0) > threshold[1]
                                && absRelDiff_corr[i1] > threshold[0]) {
                            // A point whose relative limit equals threshold[1] exactly matches
                            // neither branch and passes.
                            pass_compensated.set(0, false);
                            MathDspUtils.printTimestamped(
                                    MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\t" +
                                            MathDspUtils.formatScientific(diff_corr[i1], 3));
                        }
                    }

                    // csv
                    for (int i1 = 0; i1 < ampSet.length; i1++) {
                        dataPanel1 +=
                                // setup
                                MathDspUtils.formatScientific(ampSet[i1], 3) + "\t" +
                                        // result
                                        MathDspUtils.formatScientific(ampMeas[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(diff[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff[i1], 3) + "\t" +
                                        MathDspUtils.formatScientific(absRelDiff_corr[i1], 3) + "\n";
                    }

                    // regression data
                    String stringRegressionData = MathDspUtils.formatScientific(1.0 / linearRegression[0], 3) + "\t" +
                            MathDspUtils.formatScientific(-1.0 * linearRegression[1], 3) + "\t" +
                            MathDspUtils.formatScientific(linearRegression[2], 3) + "\n";

                    // Header for the regression line. Here the values shown are 1/a and -b, the
                    // same ones sent to the device.
                    String stringRegression = "LinearRegression (a*vset + b)\n" + "...........\n" + "a\t b\t R\u00b2\n";
                    String frameTitle = "getAmpScaling";
                    String panelLabel1 = "<html>AmplitudeCheck</html>";
                    String panelLabel2 = "<html>Regression</html>";
                    String headerPanel1 = "setAmp [V]\tmeas [V]\tuncorr. diff [V]\tuncorr. relDiff[%]\tcorr. relDiff[%]";

                    // report to dialog
                    DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, stringRegression,
                            dataPanel1, stringRegressionData);

                    // plot
                    ((Plotter) pw.getPlotters().get(0))
                            .setCaption("(a*vset + b) and R\u00b2    " + stringRegressionData.replace("\t", "    "));
                    // Plotter 0 gets measured against set amplitude. Plotter 1 gets raw and
                    // corrected differences, and plotter 2 gets raw and corrected relative
                    // differences.
                    pw.updateSignal(0, sVpeak);
                    pw.updateSignal(1, sDiffVpeak);
                    pw.updateSignal(1, sDiffVpeak_corr);
                    pw.updateSignal(2, sAbsRelDiffVpeak);
                    pw.updateSignal(2, sAbsRelDiffVpeak_corr);
                    pw.showWindow();

                    // save data
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData_" + id, "regressionData",
                            stringRegression + "\n" + stringRegressionData);
                    // Only the uncorrected signals are saved. The corrected ones appear only in
                    // the plot.
                    DataStore.saveSignalArray(rootSavePath, "Ac_AmplitudeData_" + id + "\\AcAmplitude_signals",
                            new Signal[] { sVpeak, sDiffVpeak, sAbsRelDiffVpeak });
                    DataStore.writeTextFile(rootSavePath, "Ac_AmplitudeData_" + id, "rawData",
                            headerPanel1 + "\n" + dataPanel1);

                    // auto-compensate, if pass
                    if (!false && pass_compensated.get(0)) {
                        // Option 0 receives 1/a and option 1 receives -b. These are the same
                        // values as in stringRegressionData.
                        sendWordCommand(measurementDevice.buildOptionValueCmd(0, 1.0 / linearRegData.get(0)));
                        sendWordCommand(measurementDevice.buildOptionValueCmd(1, -1.0 * linearRegData.get(1)));

                        // send save to eeprom
                        sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

                        // set flag
                        pass_compensated.set(1, true);
                    }
                }
            };
            // run
            auswertung.start();
            // wait for evaluation
            try {
                auswertung.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace(); // NOSONAR
            }

            // return result
            return new boolean[] { pass_compensated.get(0), pass_compensated.get(1) };
        }

		private boolean[] evaluateDcSetpointData(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath, String id) {

			// Slot 0 turns false on any relative deviation above 10 %, and slot 1 turns false on
			// any spec failure. Both are only ever cleared, so one failing point fails the whole
			// run.
			final Vector<Boolean> pass = new Vector<Boolean>();
			pass.add(true);	// no relative deviation above 10 %
			pass.add(true);	// all points within spec

			// The evaluation runs on its own thread but is joined right away, so the caller blocks
			// until it ends. The flags are read only after the join.
			Thread auswertung = new Thread("Auswertung") {
				public final void run() {

					String dataPanel1 = "";
					String dataPanel2 = "";

					ArrayList mats = DataStore.loadMatFiles(rootSavePath);

					ArrayList setups = dataStore.loadSetups(rootSavePath);

					int setupsSize = setups.size();
					boolean w2 = false;

					for (int i = 0; i < setupsSize; i++) {

						Matrix m = (Matrix) mats.get(i);

						PgStatSetup setup = (PgStatSetup) setups.get(i);

						double rDut = 0;

						int rangeCount = measurementDevice.getRangeCount();

						String setupName = setup.getName2();

						String s = extractMatSetup(m, setup);
						if (s == null) {
							// A setup whose data cannot be extracted ends the whole thread, so no
							// window is shown and no file is written. The pass flags keep whatever
							// state earlier setups gave them.
							return;
						}

						String dutString = "";

						String[] tmpName = setupName.split("_");
						// The loop ends once a name token matches a DUT: break leaves k below
						// tmpName.length, so the outer condition fails. With no match rDut stays 0
						// and dutString stays empty.
						for (int j = 0, k = tmpName.length; j < connectDUT.length && k >= tmpName.length; j++) {

							for (k = 0; k < tmpName.length; k++) {

								if (tmpName[k].equals(connectDUT[j])) {

									rDut = dutsClone[j];
									dutString = tmpName[k];
									break;
								}
							}
						}

						double[][] currentSpecs = new double[rangeCount][3];
						double[][] voltageSpecs = new double[rangeCount][3];

						for (int j = 0; j < currentSpecs.length; j++) {

							currentSpecs[j][0] = 0.2; // [%] current-error upper
														// threshold

							currentSpecs[j][1] = 2; // [%] current-error under
													// crit

							currentSpecs[j][2] = 1e-05 / Math.pow(10, (int) setup.getBlockAt(j)[1][0] - 1);

							// The top two ranges use a 2 % limit both below and above the 9 V /
							// rDut switch point.
							if (j >= rangeCount - 2) { // index top two ranges

								currentSpecs[j][0] = 2;
								currentSpecs[j][1] = 2;
							}

							// Only row 0 of voltageSpecs is filled, and the checks below read only
							// that row.
							if (j == 0) {
								voltageSpecs[j][0] = 0.2;
								voltageSpecs[j][1] = 2;
								voltageSpecs[j][2] = 0.0001;
							}
						}

						String[] currentRange = new String[setup.getTotalBlockCount()];
						String[] measureMode = new String[setup.getTotalBlockCount()];
						String[] modes = new String[] { "NoCtrl", "Galv", "Pot" };
						int[] currentRangeInt = new int[setup.getTotalBlockCount()];

						for (int k = 0; k < currentRange.length; k++) {

							currentRangeInt[k] = (int) setup.getBlockAt(k)[1][0];

							int tmp2 = (int) setup.getBlockAt(k)[0][0];

							currentRange[k] = measurementDevice.getModeName(currentRangeInt[k]);
							measureMode[k] = modes[tmp2];
						}

						// w2 is never reset, so once any setup has three channels it stays true
						// for every later setup.
						if (setup.getChannels() == 3) {
							w2 = true;
						}
						double[][] results;
						// The expected values come back as rows 0 and 1 (set voltage and current)
						// and rows 2 and 3 (measured averages). There must be one column per setup
						// block; otherwise evaluation stops and the remaining setups are skipped.
						if ((results = buildExpectedValues(setup, m, rDut, w2))[0].length != setup.getTotalBlockCount()) {
							MathDspUtils.printTimestamped("data-setup mismatch. abort");
							break;
						}

						for (int j = 0; j < results[0].length; j++) {

							double diffVoltage = Math.abs(results[0][j] - results[2][j]);
							double diffCurrent = Math.abs(results[1][j] - results[3][j]);

							// A set value of 0 makes this division give Infinity or NaN.
							double relDiffVoltage = Math.abs((diffVoltage * 100) / results[0][j]);
							double relDiffCurrent = Math.abs((diffCurrent * 100) / results[1][j]);

							boolean voltageSpecFail_1 = false;
							boolean voltageSpecFail_2 = false;
							boolean currentSpecFail_1 = false;
							boolean currentSpecFail_2 = false;

							// Up to 9 V the point fails if it is off by more than 0.2 %. When 0.1
							// % of the set value is under 100 µV, it also fails if the absolute
							// error exceeds 100 µV. Above 9 V only the 2 % limit applies.
							if (Math.abs(results[0][j]) <= 9.0) {

								if (relDiffVoltage > voltageSpecs[0][0]
										|| (Math.abs(0.001 * results[0][j]) < voltageSpecs[0][2]
												&& diffVoltage > voltageSpecs[0][2])) {
									voltageSpecFail_1 = true;
								}
							}

							if (Math.abs(results[0][j]) > 9.0 && relDiffVoltage > voltageSpecs[0][1]) {
								voltageSpecFail_2 = true;
							}

							// The current switch point is the current 9 V drives through the DUT.
							// With rDut 0 the bound becomes infinite, so every point takes the
							// lower-level branch.
							if (Math.abs(results[1][j]) <= 9.0 / rDut) {

								// currentRangeInt is 1-based, so range r reads spec row r-1.
								if (relDiffCurrent > currentSpecs[currentRangeInt[j] - 1][0]
										|| (Math.abs(0.001 * results[1][j]) < currentSpecs[currentRangeInt[j] - 1][2]
												&& diffCurrent > currentSpecs[currentRangeInt[j] - 1][2])) {
									currentSpecFail_1 = true;
								}
							}

							if (Math.abs(results[1][j]) > 9.0 / rDut
									&& relDiffCurrent > currentSpecs[currentRangeInt[j] - 1][1]) {
								currentSpecFail_2 = true;
							}

							dataPanel1 += dutString + "\t" + currentRange[j] + "\t" + measureMode[j] + "\t"
									+ MathDspUtils.formatScientific(results[0][j], 3) + "\t"
									+ MathDspUtils.formatScientific(results[2][j], 3) + "\t"
									+ MathDspUtils.formatScientific(diffVoltage, 3) + "\t"
									+ MathDspUtils.formatScientific(relDiffVoltage, 3);

							if (voltageSpecFail_1) {

								dataPanel1 += "\tX";
								pass.set(1, false);
							} else if (voltageSpecFail_2) {

								dataPanel1 += "\tX";
								pass.set(1, false);
							}

							// A point that has a spec failure already owns one X column, so a
							// relative deviation above 10 % adds just one more tab. Without a spec
							// failure it needs two tabs to land in the same column.
							if ((voltageSpecFail_1 || voltageSpecFail_2) && relDiffVoltage > 10) {

								dataPanel1 += "\tX";
								pass.set(0, false);
							} else if (relDiffVoltage > 10) {

								dataPanel1 += "\t\tX";
								pass.set(0, false);
							}

							dataPanel1 += "\n";

							dataPanel2 += dutString + "\t" + currentRange[j] + "\t" + measureMode[j] + "\t"
									+ MathDspUtils.formatScientific(results[1][j], 3) + "\t"
									+ MathDspUtils.formatScientific(results[3][j], 3) + "\t"
									+ MathDspUtils.formatScientific(diffCurrent, 3) + "\t"
									+ MathDspUtils.formatScientific(relDiffCurrent, 3);

							if (currentSpecFail_1) {

								dataPanel2 += "\tX";
								pass.set(1, false);
							} else if (currentSpecFail_2) {

								dataPanel2 += "\tX";
								pass.set(1, false);
							}

							if ((currentSpecFail_1 || currentSpecFail_2) && relDiffCurrent > 10) {

								dataPanel2 += "\tX";
								pass.set(0, false);
							} else if (relDiffCurrent > 10) {

								dataPanel2 += "\t\tX";
								pass.set(0, false);
							}

							dataPanel2 += "\n";
						}
					}

					String frameTitle = "get DcSetpoint Data";
					String panelLabel1 = "<html>voltage</html>";
					String panelLabel2 = "<html>current</html>";
					String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL PRÜF\tFAIL IBN";

					DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1,
							headerPanel1, dataPanel1, dataPanel2);

					// Three-channel setups write extra W2-named files in addition to the regular
					// ones.
					if (w2) {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageDataW2_" + id,
								headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentDataW2_" + id,
								headerPanel1 + "\n" + dataPanel2);
					}

					DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageData_" + id,
							headerPanel1 + "\n" + dataPanel1);
					DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentData_" + id,
							headerPanel1 + "\n" + dataPanel2);
				}
			};

			auswertung.start();
			try {
				auswertung.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return new boolean[] { pass.get(0), pass.get(1) };
		}


		
		private boolean evaluateDcSetpointLimits(PGStatDevice measurementDevice, String[] connectDUT,
				double[] dutsClone, double[][] voltageThresholds_Meas,
				double[][] voltageThresholds_Set, double[][] currentThresholds_Meas,
				double[][] currentThresholds_Set, String rootSavePath) {

			final Vector<Boolean> pass = new Vector<Boolean>();
			pass.add(true);

			Thread auswertung = new Thread("Auswertung") {
				public final void run() {

					String dataPanel1 = "";
					String dataPanel2 = "";

					ArrayList mats = DataStore.loadMatFiles(rootSavePath);
					ArrayList setups = dataStore.loadSetups(rootSavePath);
				
					int setupsSize = setups.size();
					boolean w2 = false;
					
					// One switch point per current range, indexed by range-1. computeLimits uses
					// it with the per-range thresholds.
					double[] currentThresholdSwitch = new double[] { 0.225, 0.0135, 0.00135, 0.000135, 0.0000135,
							0.00000135, 0.000000135, 0.00000005, 0.000000005 };
					
					for (int i = 0; i < setupsSize; i++) {

						Matrix m = (Matrix) mats.get(i);

						PgStatSetup setup = (PgStatSetup) setups.get(i);

						double rDut = 0;

						String setupName = setup.getName2();

						String s = extractMatSetup(m, setup);
						if (s == null) {
							return;
						}

						String dutString = "";

						String[] tmpName = setupName.split("_");
						for (int j = 0, k = tmpName.length; j < connectDUT.length && k >= tmpName.length; j++) {

							for (k = 0; k < tmpName.length; k++) {

								if (tmpName[k].equals(connectDUT[j])) {

									rDut = dutsClone[j];
									dutString = tmpName[k];
									break;
								}
							}
						}

						if (setup.getChannels() == 3) {
							w2 = true;
						}
						
						double[][] results;
						if ((results = buildExpectedValues(setup, m, rDut, w2))[0].length != setup.getTotalBlockCount()) {
							MathDspUtils.printTimestamped("data-setup mismatch. abort");
							break;
						}
						
						double[] absDiffVol = new double[results[0].length];
						double[] absDiffCurr = new double[results[0].length];
						
						double[] absRelDiffVol = new double[results[0].length];
						double[] absRelDiffCurr = new double[results[0].length];
						
						// All blocks of a setup are assumed to share the current range of block 0,
						// which names the panel rows and the signal folders.
						int currentRangeIndex = (int) setup.getBlockAt(0)[1][0];
						String currentRange = "";
						
						// The range name comes from the frontend when there is one, otherwise from
						// a custom device. If neither applies it stays empty.
						if (hardwareDevice.getFrontend() instanceof PGStatDevice) {
							currentRange = ((PGStatDevice) hardwareDevice.getFrontend()).getModeName(currentRangeIndex);
						} else if (hardwareDevice instanceof SpgStatBase) {
							currentRange = hardwareDevice.getModeName(currentRangeIndex);
						}
						
						String[] measureMode = new String[setup.getTotalBlockCount()];
						String[] modes = new String[] { "NoCtrl", "Galv", "Pot" };
						
						for (int k = 0; k < setup.getTotalBlockCount(); k++) {
							int tmp2 = (int) setup.getBlockAt(k)[0][0];
							measureMode[k] = modes[tmp2];
						}

						for (int k = 0; k < absDiffVol.length; k++) {
							absDiffVol[k] = Math.abs(results[0][k] - results[2][k]);
							absDiffCurr[k] = Math.abs(results[1][k] - results[3][k]);
							
							absRelDiffVol[k] = Math.abs((absDiffVol[k] * 100) / results[0][k]);
							absRelDiffCurr[k] = Math.abs((absDiffCurr[k] * 100) / results[1][k]);
						}
						
						boolean currSpecFail, volSpecFail;
						
						// calculate limits
						double[] voltageMeasLimit = computeLimits(results[0], 
								voltageThresholds_Meas[currentRangeIndex - 1], 0.9 * measurementDevice.getDacValueAt(0));
						
						double[] voltageSetLimit = computeLimits(results[0], 
								voltageThresholds_Set[currentRangeIndex - 1], 0.9 * measurementDevice.getDacValueAt(0));
						
						double[] currentMeasLimit = computeLimits(results[1], 
								currentThresholds_Meas[currentRangeIndex - 1], currentThresholdSwitch[currentRangeIndex - 1]);
						
						double[] currentSetLimit = computeLimits(results[1], 
								currentThresholds_Set[currentRangeIndex - 1], currentThresholdSwitch[currentRangeIndex - 1]); 
						
						Signal sPotVol = new Signal("Deviation " + currentRange);
						Signal sNoCtrlVol = new Signal("Deviation " + currentRange);
						Signal sGalvCurr = new Signal("Deviation " + currentRange);
						
						Signal sLimitGalvCurr = new Signal("Limit " + currentRange);
						Signal sLimitPotVol = new Signal("Limit " + currentRange);
						Signal sLimitNoCtrlVol = new Signal("Limit " + currentRange);
						
						
						
						for (int k = 0; k < results[0].length; k++) {
							
							// In galvanostatic mode current is the controlled quantity, so it is
							// checked against the set limit and voltage against the measurement
							// limit. The other modes swap these.
							if (measureMode[k].equals("Galv")) {
								currSpecFail = absDiffCurr[k] > currentSetLimit[k];
								volSpecFail = absDiffVol[k] > voltageMeasLimit[k];
							} else {
								volSpecFail = absDiffVol[k] > voltageSetLimit[k];
								currSpecFail = absDiffCurr[k] > currentMeasLimit[k];
							}
							

							// Only a failure of the controlled quantity clears the pass flag. The
							// other quantity's failure is flagged with "!" as information only.
							if (measureMode[k].equals("Galv") && currSpecFail || !measureMode[k].equals("Galv") && volSpecFail) {
								pass.set(0, false);
							}
							
							dataPanel1 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
									+ MathDspUtils.formatScientific(results[0][k], 3) + "\t"
									+ MathDspUtils.formatScientific(results[2][k], 3) + "\t"
									+ MathDspUtils.formatScientific(absDiffVol[k], 3) + "\t"
									+ MathDspUtils.formatScientific(absRelDiffVol[k], 3);
							
							if (volSpecFail) {
								if(!measureMode[k].equals("Galv")) {
									dataPanel1 += "\tX";
								} else {
									dataPanel1 += "\t!";
								}
							}
							
							dataPanel2 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
									+ MathDspUtils.formatScientific(results[1][k], 3) + "\t"
									+ MathDspUtils.formatScientific(results[3][k], 3) + "\t"
									+ MathDspUtils.formatScientific(absDiffCurr[k], 3) + "\t"
									+ MathDspUtils.formatScientific(absRelDiffCurr[k], 3);
							
							if (currSpecFail) {
								if(measureMode[k].equals("Galv")) {
									dataPanel2 += "\tX";
								} else {
									dataPanel2 += "\t!";
								}
							}
							
							dataPanel1 += "\n";
							dataPanel2 += "\n";
							
							if (measureMode[k].equals("Galv")) {
								sGalvCurr.addSample(results[1][k], absDiffCurr[k]);
								sLimitGalvCurr.addSample(results[1][k], currentSetLimit[k]);
								
							} else if (measureMode[k].equals("Pot")) {
								sPotVol.addSample(results[0][k], absDiffVol[k]);
								sLimitPotVol.addSample(results[0][k], voltageSetLimit[k]);
							
							} else if (measureMode[k].equals("NoCtrl")) {
								sNoCtrlVol.addSample(results[0][k], absDiffVol[k]);
								sLimitNoCtrlVol.addSample(results[0][k], voltageSetLimit[k]);
								
							}
						}
							
						// Each setup writes deviation and limit signals into a folder per range
						// and mode. Setups that share a range write to the same folder.
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\Potentiostat\\", new Signal[] { sPotVol , sLimitPotVol});
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\Galvanostat\\", new Signal[] { sGalvCurr , sLimitGalvCurr});
						DataStore.saveSignalArray(rootSavePath, "DC_Setpoints\\sigsForScreenshots\\" + currentRange + "\\NoCtrl\\", new Signal[] { sNoCtrlVol , sLimitNoCtrlVol});
					}
					
					String frameTitle = "get DcSetpoint Data";
					String panelLabel1 = "<html>voltage</html>";
					String panelLabel2 = "<html>current</html>";
					String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL PRUEF";
					
					DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1,
							headerPanel1, dataPanel1, dataPanel2);

					// Unlike the data evaluation, the file names carry no id, so W2 and regular
					// outputs are mutually exclusive. Each run overwrites the previous one.
					if (w2) {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageDataW2", headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentDataW2", headerPanel1 + "\n" + dataPanel2);
					} else {
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "voltageData", headerPanel1 + "\n" + dataPanel1);
						DataStore.writeTextFile(rootSavePath, "DC_SetPoints", "currentData", headerPanel1 + "\n" + dataPanel2);
					}

					
				}
			};
			
			auswertung.start();
			try {
				auswertung.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return pass.get(0);
		}

        private boolean compensateDacGainOffset(
                final PGStatDevice measurementDevice,
                final double[] setValues,
                final double[] multimeter,
                final double[] multimeterStdDev,
                final int dac,
                final double[] thresholds,
                final String rootSavePath,
                final boolean manual)
        {
            final Vector<Boolean> compensated = new Vector<Boolean>();
            compensated.add(false);
            final Vector<Double> offset = new Vector<Double>();
            final Vector<Double> bestGain = new Vector<Double>();
            /*
             * Create a separate thread for the evaluation.
             */
            final Vector<Boolean> saveCompensationData = new Vector<Boolean>();
            saveCompensationData.add(true);
            // The point-by-point loops index multimeter with the indices of setValues. A mismatch
            // is rejected here before any thread is started. multimeterStdDev is not
            // length-checked and may be null, in which case its column is left out.
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            // Anonymous threads can only write to effectively final locals, so results come back
            // through one-element Vectors (compensated, offset, bestGain, saveCompensationData)
            // that run() updates with set(0, ...) or add().
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    // The gain search grid runs from 0.9 to 1.1 in steps of 0.0001, roughly 2001
                    // candidates. A true gain outside this band can only be matched by an edge
                    // value.
                    double[] setGains = MathUtil.rangeByIncrement(0.9, 1.1, 0.0001);
                    double[] measDiff = MathUtil.subtract(setValues,
                            multimeter);
                    // The offset is taken from the middle sample of the set-minus-measured
                    // differences, not from an average. With nine set points, index 4 is used.
                    // This assumes the set values are ordered so that the middle entry is the
                    // intended reference point.
                    offset.add(measDiff[measDiff.length / 2]);
                    double[] offsetCorrected = MathUtil.addScalar(
                            multimeter, offset.get(0));
                    double[] gain = MathUtil.divide(setValues,
                            offsetCorrected);
                    // The last argument picks the fit mode: 0 here for the DAC voltage path, 1 in
                    // evaluateCurrentGainOffset for the current path. Row 1 of the result holds
                    // the chosen gain in element 0, row 2 the absolute relative differences and
                    // row 3 the signed differences.
                    double[][] fitResults = findBestGain(setValues,
                            offsetCorrected, setGains, 0);
                    bestGain.add(fitResults[1][0]);
                    double[] bestAbsRelDiff = fitResults[2];
                    double[] bestAbsDiff = MathUtil.abs(
                            fitResults[3]);
                    for (int i = 0; i < bestAbsRelDiff.length; i++) {
                        double val = bestAbsRelDiff[i];
                        // Rounds to six decimals so that stored and logged deviations stay
                        // readable. For example, 0.12345678 becomes 0.123457. The comparison
                        // against the limit further down uses these rounded values.
                        val = Math.round(val * 1000000) / 1000000.0d;
                        bestAbsRelDiff[i] = val;
                    }
                    for (int i = 0; i < bestAbsDiff.length; i++) {
                        double val = bestAbsDiff[i];
                        // Differences are rounded to nine decimals (nanovolt resolution) before
                        // the limit comparison, so deviations below 5e-10 read as zero.
                        val = Math.round(val * 1000000000) / 1000000000.0d;
                        bestAbsDiff[i] = val;
                    }
                    double[] limit = computeLimits(setValues,
                            thresholds, 0.0);
                    Signal[] absRelDiffSignals = { new Signal(
                            setValues, bestAbsRelDiff) };
                    Signal[] diffSignals = {
                            new Signal(setValues, bestAbsDiff,
                                    "Deviation"),
                            new Signal(setValues, limit, "Limit") };
                    Signal[] sGains = { new Signal(setValues, gain) };
                    // Only dac values 1 and 2 get a label. Any other value leaves it empty, and
                    // files are then written as "MeasData_" and "GainOffset_" with no suffix.
                    String label = "";
                    if (dac == 1) {
                        label = "HRDAC";
                    } else if (dac == 2) {
                        label = "HSDAC";
                    }
                    String headerPanel1 = "setVoltage[V]\tMulimeter[V]\tStdDev [V]";
                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                5) + "\t"
                                + MathDspUtils.formatScientific(
                                        multimeter[index], 5);
                        if (multimeterStdDev != null) {
                            dataPanel1 += "\t"
                                    + MathDspUtils.formatScientific(
                                            multimeterStdDev[index],
                                            5);
                        }
                        dataPanel1 += "\n";
                    }
                    String headerPanel2 = "offset [V]\tGain";
                    String s = "";
                    String dataPanel2 = 
                            "" + MathDspUtils.formatScientific(offset.get(0), 5) + "\t"
                            + MathDspUtils.formatScientific(bestGain.get(0), 5) + "\n";
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        // A point fails if its corrected deviation exceeds its limit. A failing
                        // point with a set value of exactly 0 is ignored, so a failure at zero
                        // volts alone still lets compensation be stored. Every failing point is
                        // logged, and any single one blocks saving.
                        if (bestAbsDiff[index] > limit[index]) {
                            if (setValues[index] != 0) {
                                saveCompensationData.set(0, false);
                                MathDspUtils.printTimestamped(
                                        MathDspUtils.formatScientific(
                                                setValues[index], 3)
                                                + "\t"
                                                + MathDspUtils.formatScientific(
                                                        bestAbsRelDiff[index],
                                                        3)
                                                + "\t"
                                                + MathDspUtils.formatScientific(
                                                        bestAbsDiff[index],
                                                        3));
                            }
                        }
                    }
                    System.out.println(bestGain.get(0));
                    System.out.println(offset.get(0));
                    // This condition is constant true, so the compensation branch is always taken.
                    // The manual parameter is never read.
                    if (!false) {
                        if (saveCompensationData.get(0)) {
                            // The device receives three commands in order: the gain (second
                            // argument 0), then the offset (second argument 1) for DAC index dac -
                            // 1, then command 144. The first argument is zero-based, so dac 1 maps
                            // to 0 and dac 2 maps to 1.
                            sendWordCommand(
                                    measurementDevice.buildGainCmd(
                                            dac - 1, 0,
                                            bestGain.get(0)));
                            sendWordCommand(
                                    measurementDevice.buildGainCmd(
                                            dac - 1, 1,
                                            offset.get(0)));
                            sendWordCommand(
                                    PGStatDevice.buildSaveToEepromCmd());
                            MathDspUtils.printTimestamped(
                                    "Info: pruefTestDACeGainsOffset !manual and saveCompensationData.get(0)=true -> compensated.set(0, true)");
                            compensated.set(0, true);
                        } else {
                            MathDspUtils.printTimestamped(
                                    "Info: pruefTestDACGainsOffset !manual and saveCompensationData.get(0)=false -> compensated.set(0, false)");
                            compensated.set(0, false);
                        }
                    }
                    // Result files are written whether or not compensation passed, so a failed run
                    // still leaves its measurement data on disk. Subpaths use backslash
                    // separators.
                    DataStore.writeTextFile(rootSavePath, "DACGainOffset",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                    DataStore.writeTextFile(rootSavePath, "DACGainOffset",
                            "GainOffset_" + label,
                            headerPanel2 + "\n" + dataPanel2);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\GainSignals_uncorrected", sGains);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\Differences_corrected",
                            diffSignals);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\AbsRelDifferences_corrected",
                            absRelDiffSignals);
                    DataStore.saveSignalArray(rootSavePath,
                            "DACGainOffset\\sigsForScreenshot", diffSignals);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns false if the thread was interrupted before it set the flag, or if any
            // non-zero point exceeded its limit.
            return compensated.get(0);
        }


        /**
         * Checks DAC output against the multimeter without changing the device. The result is true
         * only if every |set - measured| is within its limit, including points where the set value
         * is 0. Only the text table is written.
         */
        private boolean checkDacGainOffset(
                final double[] setValues,
                final double[] multimeter,
                final double[] keithleyStdDev,
                final int dac,
                final double[] thresholds,
                final String rootSavePath)
        {
            Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);
            /*
             * Create a separate thread for the evaluation.
             */
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    double[] measDiff = MathUtil.subtract(setValues,
                            multimeter);
                    double[] absRelDiff = Statistics.relativeDifference(
                            setValues, multimeter);
                    double[] limits = computeLimits(setValues, thresholds,
                            0);
                    for (int i = 0; i < absRelDiff.length; i++) {
                        double val = absRelDiff[i];
                        val = Math.round(val * 1000000) / 1000000.0d;
                        absRelDiff[i] = val;
                    }
                    for (int i = 0; i < measDiff.length; i++) {
                        double val = measDiff[i];
                        // Uses eight-decimal rounding, one digit coarser than the nine decimals
                        // used when compensating.
                        val = Math.round(val * 100000000) / 100000000.0d;
                        measDiff[i] = val;
                    }
                    String label = "";
                    if (dac == 1)
                        label = "HRDAC";
                    else if (dac == 2) {
                        label = "HSDAC";
                    }
                    // The header always lists a standard-deviation column. When keithleyStdDev is
                    // null, rows have one field fewer and the columns shift left.
                    String headerPanel1 = "setVoltage[V]\tMultimeterVoltage [V]\tMultimeterStdDev [V]\tAbsDiff[V]\tabsRelDiff[%]";
                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                3) + "\t"
                                + MathDspUtils.formatScientific(
                                        multimeter[index], 5);
                        if (keithleyStdDev != null) {
                            dataPanel1 += "\t"
                                    + MathDspUtils.formatScientific(
                                            keithleyStdDev[index],
                                            5);
                        }
                        dataPanel1 += "\t"
                                + MathDspUtils.formatScientific(
                                        Math.abs(measDiff[index]),
                                        5)
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        absRelDiff[index], 5)
                                + "\n";
                    }
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        if (Math.abs(measDiff[index]) > limits[index]) {
                            pass.set(0, false);
                        }
                    }
                    DataStore.writeTextFile(rootSavePath, "DACGainOffsetCheck",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }


        /**
         * Computes a current gain and offset per setup. Setups and mat files are loaded from
         * rootSavePath and paired by index, and row i of multimeter must correspond to setup i.
         * The method always returns false, and results are only displayed and saved.
         */
        private boolean evaluateCurrentGainOffset(
                final double[][] multimeter,
                final String[] dutLabels,
                final String rootSavePath,
                final String id)
        {
            /*
             * Create a separate thread for the evaluation.
             */
            final Vector<Vector<Double>> offset = new Vector<Vector<Double>>();
            final Vector<Vector<Double>> bestGain = new Vector<Vector<Double>>();
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    // The current path searches a wider gain band than the DAC path: 0.8 to 1.2 in
                    // steps of 0.0001.
                    double[] setGains = MathUtil.rangeByIncrement(0.8, 1.2, 0.0001);
                    double[][] avgCurrent = new double[setupsSize][];
                    double[][] bestAbsRelDiff = new double[setupsSize][];
                    double[][] bestDiff = new double[setupsSize][];
                    Vector<Signal> sGains = new Vector<Signal>();
                    Vector<Signal> absRelDiffSignals = new Vector<Signal>();
                    Vector<Signal> diffSignals = new Vector<Signal>();
                    for (int i = 0; i < setupsSize; ++i) {
                        offset.add(new Vector<Double>());
                        bestGain.add(new Vector<Double>());
                        Matrix m = (Matrix)mats.get(i);
                        PgStatSetup setup = (PgStatSetup)setups.get(i);
                        
                        String s;
                        // If extraction fails for any setup, run() returns at once. Nothing is
                        // plotted or saved, and the setups already processed are discarded.
                        if ((s = extractMatSetup(m, setup)) == null) {
                            return;
                        }
                        
                        String setupName = setup.getName2();
                        String dutString = "";
                        // The DUT label is the first underscore-separated part of the setup name
                        // that equals one of dutLabels, tried in dutLabels order. j only drops
                        // below tmpName.length once a match breaks the inner loop, and that ends
                        // the outer loop. If nothing matches, dutString stays empty.
                        String[] tmpName = setupName.split("_");
                        int j = tmpName.length;
                        for (int k = 0; k < dutLabels.length; k++) {
                            if (j < tmpName.length) {
                                break;
                            }
                            for (j = 0; j < tmpName.length; j++) {
                                if (tmpName[j].equals(dutLabels[k])) {
                                    dutString = tmpName[j];
                                    break;
                                }
                            }
                        }
                        // Row 2 of the stepped averages is used as the device current. The voltage
                        // check uses row 0. The 20 is passed unchanged to averageSteps.
                        avgCurrent[i] = averageSteps(m, 20)[2];
                        double[] measDiff = MathUtil.subtract(
                                multimeter[i], avgCurrent[i]);
                        // The middle-sample offset rule is the same as for the DAC, here in
                        // amperes per setup.
                        offset.get(i).add(measDiff[measDiff.length / 2]);
                        double[] offsetCorrected = MathUtil.addScalar(
                                avgCurrent[i], offset.get(i).get(0));
                        double[] gain = MathUtil.divide(multimeter[i],
                                offsetCorrected);
                        double[][] fitResults = findBestGain(
                                multimeter[i], offsetCorrected, setGains,
                                1);
                        bestGain.get(i).add(fitResults[1][0]);
                        bestAbsRelDiff[i] = fitResults[2];
                        bestDiff[i] = fitResults[3];
                        for (int j1 = 0; j1 < bestAbsRelDiff[i].length; j1++) {
                            double val = bestAbsRelDiff[i][j1];
                            val = Math.round(val * 10000) / 10000.0d;
                            bestAbsRelDiff[i][j1] = val;
                        }
                        for (int j1 = 0; j1 < bestDiff[i].length; j1++) {
                            double val = bestDiff[i][j1];
                            // Rounds to twelve decimals (picoampere resolution). Relative
                            // differences are kept to four decimals.
                            val = Math.round(val * 1000000000000.0d) / 1000000000000.0d;
                            bestDiff[i][j1] = val;
                        }
                        absRelDiffSignals.add(new Signal(multimeter[i],
                                bestAbsRelDiff[i], dutString));
                        diffSignals.add(new Signal(multimeter[i],
                                MathUtil.abs(bestDiff[i]),
                                dutString));
                        sGains.add(new Signal(multimeter[i], gain, dutString));
                    }
                    dataStore.createVectorPlot(sGains,
                            "TIA R-Range: Current Measurement Gain",
                            "I_PGstat [A]", "Gain I_multi/I_PG", false, true);
                    dataStore.showDualVectorPlot(
                            "|relDiff Current Measurement| to Ideal ()", absRelDiffSignals,
                            "TIA R-Range |relDiff| to Ideal ()",
                            "I_Multi [A]", "|relDiff| [%]", false,
                            diffSignals, 
                            "|Difference| to Ideal ()",
                            "I_Multi [A]", "|Difference| [A]", false);
                    String frameTitle = "get CurrentMeasurement GainOffset";
                    String panelLabel1 = "CurrentMeasurement";
                    String headerPanel1 = "DUT\tPGstatCurrent[A]\tMultimeterCurrent [A]";
                    String dataPanel1 = "";
                    // The tables iterate over multimeter.length and use dutLabels[i]. Both must
                    // therefore have at least as many entries as there are rows, and offset and
                    // bestGain must cover every row.
                    for (int i = 0; i < multimeter.length; i++) {
                        for (int j = 0; j < multimeter[i].length; j++) {
                            dataPanel1 += dutLabels[i]
                                    + "\t"
                                    + MathDspUtils.formatScientific(avgCurrent[i][j], 5)
                                    + "\t"
                                    + MathDspUtils.formatScientific(multimeter[i][j], 5)
                                    + "\n";
                        }
                    }
                    String panelLabel2 = "CurrentMeasurement GainOffset";
                    String headerPanel2 = "DUT\tOffset [A]\tGain";
                    String dataPanel2 = "";
                    for (int i = 0; i < multimeter.length; i++) {
                        dataPanel2 += dutLabels[i]
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        offset.get(i).get(0), 5)
                                + "\t"
                                + MathDspUtils.formatScientific(
                                        bestGain.get(i).get(0), 5)
                                + "\n";
                    }
                    DataStore.showTwoPanelTextWindow(
                            2,
                            frameTitle, /* title */
                            panelLabel1, panelLabel2, headerPanel1,
                            headerPanel2, dataPanel1, dataPanel2);
                    DataStore.writeTextFile(rootSavePath, "CurrentGainOffset_" + id,
                            "MeasData_",
                            headerPanel1 + "\n" + dataPanel1);
                    DataStore.writeTextFile(rootSavePath, "CurrentGainOffset_" + id,
                            "GainOffset_",
                            headerPanel2 + "\n" + dataPanel2);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_GainSignals_uncorrected", sGains);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_Differences_corrected", diffSignals);
                    DataStore.saveSignals(rootSavePath, "CurrentGainOffset_" + id
                            + "\\Current_AbsRelDifferences_corrected",
                            absRelDiffSignals);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return false;
        }


        /**
         * Compares the voltage read by the device with the multimeter reading. Only the last
         * setup's averaged row 0 is kept in ds, and it is compared element by element, so its
         * length must match setValues. If there are no setups, ds stays null.
         */
        final boolean checkVoltageGainOffset(
                final double[] setValues,
                final double[] multimeter,
                final double[] multimeterStdDev,
                final int vGain,
                final double[] thresholds,
                final String rootSavePath)
        {
            Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);
            /*
             * Create a separate thread for the evaluation.
             */
            if (setValues.length != multimeter.length) {
                MathDspUtils.printTimestamped(dataMismatchMessage);
                return false;
            }
            Thread auswertung = new Thread("Auswertung")
            {
                @Override
                public final void run()
                {
                    ArrayList mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();
                    double[] ds = null;
                    for (int i = 0; i < setupsSize; ++i) {
                        Matrix m = (Matrix)mats.get(i);
                        PgStatSetup setup = (PgStatSetup)setups.get(i);
                        String s;
                        if ((s = extractMatSetup(m, setup)) == null) {
                            return;
                        }
                        ds = averageSteps(m, 20)[0];
                    }
                    double[] measDiff = MathUtil.subtract(
                            multimeter, ds);
                    double[] absRelDiff = Statistics.relativeDifference(
                            multimeter, ds);
                    double[] limits;
                    // The third argument to computeLimits depends on vGain: 0.09 for vGain 1 and
                    // 9.0 otherwise. Labels are "x1" for 0 and "x100" for 1.
                    if (vGain == 1) {
                        limits = computeLimits(setValues, thresholds,
                                0.09);
                    } else {
                        limits = computeLimits(setValues, thresholds,
                                9.0);
                    }

                    for (int i = 0; i < absRelDiff.length; i++) {
                        double val = absRelDiff[i];
                        val = Math.round(val * 1000000) / 1000000.0d;
                        absRelDiff[i] = val;
                    }
                    for (int i = 0; i < measDiff.length; i++) {
                        double val = measDiff[i];
                        val = Math.round(val * 100000000) / 100000000.0d;
                        measDiff[i] = val;
                    }
                    // Three threshold entries are printed here, so thresholds needs a length of at
                    // least 3. The DAC methods read only two.
                    System.out.println("Specs"+"\t"+
                            MathDspUtils.formatScientific(thresholds[0], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[1], 3) + "\t" +
                            MathDspUtils.formatScientific(thresholds[2], 3));
                    for (int index = 0; index < setValues.length; index++) {
                        if (Math.abs(measDiff[index]) > limits[index]) {
                            pass.set(0, false);
                        }
                    }
                    String label = "";
                    if (vGain == 0) {
                        label = "x1";
                    } else if (vGain == 1) {
                        label = "x100";
                    }
                    String headerPanel1 = "setVoltage[V]\tPGstatVoltage INA[V]\tMultimeterVoltage [V]";
                    // The standard-deviation header column is added only when data for it exists,
                    // so the header stays aligned with the rows.
                    if (multimeterStdDev != null) {
                        headerPanel1 += "\tMultimeterStdDev [V]";
                    }
                    headerPanel1 += "\tabsDiff [V]\tabsRelDiff [%]";

                    String dataPanel1 = "";
                    for (int index = 0; index < setValues.length; index++) {
                        dataPanel1 += MathDspUtils.formatScientific(setValues[index],
                                3) + "\t"
                                + MathDspUtils.formatScientific(ds[index], 5) + "\t";
                        dataPanel1 += MathDspUtils.formatScientific(multimeter[index], 5)
                                + "\t";
                        if (multimeterStdDev != null) {
                            dataPanel1 += MathDspUtils.formatScientific(multimeterStdDev[index],
                                    5) + "\t";
                        }
                        dataPanel1 += MathDspUtils.formatScientific(Math.abs(measDiff[index]),
                                5) + "\t";
                        dataPanel1 += MathDspUtils.formatScientific(absRelDiff[index], 5)
                                + "\n";
                    }
                    DataStore.writeTextFile(rootSavePath, "VoltageGainOffsetCheck",
                            "MeasData_" + label,
                            headerPanel1 + "\n" + dataPanel1);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }


        /**
         * Returns true only if every point of every range stays within its limit. The work runs on
         * a separate thread that is joined at once, so the caller blocks until evaluation and file
         * writing finish. The single-element Vectors exist because the anonymous thread can only
         * write to effectively final holders.
         */
        private boolean checkCurrentRanges(final PGStatDevice measurementDevice, final String[] tmp_s, final double[] rDut, final String rootSavePath, final double[][] threshold) {
            final Vector<Boolean> w2 = new Vector<>();
            w2.add(Boolean.FALSE);
            final Vector<Integer> rangeInt = new Vector<>();
            final Vector<Boolean> pass = new Vector<>();
            // Starts as passed; any point above its limit clears it. If the thread returns early
            // because extraction failed, this stays true.
            pass.add(Boolean.TRUE);

            final Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    String dataPanel = "";
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);

                    double[] idealCurrent = new double[setups.size()];

                    double[] current = null;
                    double[] abs_diff_current = null;
                    double[] abs_reldiff_current = null;
                    String[] permanentName = new String[setups.size()];
                    Signal[] rangeGainSignals = new Signal[setups.size()];
                    Signal[] diffSignals = new Signal[setups.size()];
                    Signal[] sLimits = new Signal[setups.size()];

                    double[][] gainAndOffset;
                    // Three channels in the first setup means the second working electrode was
                    // measured; this choice is applied to all setups.
                    w2.set(0, setups.get(0).getChannels() == 3);

                    // Row of the averaged matrix holding the measured current: row 2 for WE1, row
                    // 3 for WE2.
                    int dataIndex = 2;
                    if (w2.get(0)) {
                        dataIndex = 3;
                    }

                    // mats and setups are matched by index, so both lists must have the same order
                    // and mats at least as many entries as setups.
                    for (int m = 0; m < setups.size(); m++) {
                        Matrix mat = mats.get(m);
                        PgStatSetup setup = setups.get(m);
                        String name = setup.getName2();
                        final String extractedError = ResultEvaluator.extractMatSetup(mat, setup);
                        // A null result ends the whole evaluation; no text or signal files are
                        // written and pass stays at its current value.
                        if (extractedError == null) {
                            return;
                        }
                        final String[] tmpName = name.split("_");

                        int flag = tmpName.length;
                        // Finds the first tmp_s entry that equals any underscore-separated part of
                        // the setup name and takes the rDut value at the same index. Without a
                        // match idealCurrent stays 0. flag is left below tmpName.length only on a
                        // match, but the labelled break already leaves the loop then, so the guard
                        // at the top never triggers.
                        loop:
                        for (int counter = 0; counter < tmp_s.length; counter++) {
                            if (flag < tmpName.length) {
                                break;
                            }
                            for (flag = 0; flag < tmpName.length; flag++) {
                                if (tmpName[flag].equals(tmp_s[counter])) {
                                    idealCurrent[m] = rDut[counter];
                                    break loop;
                                }
                            }
                        }

                        // The range number comes from the first block's row 1, column 0; it
                        // selects the mode name, range value and the device command index.
                        int ri = (int) setup.getBlockAt(0)[1][0];
                        rangeInt.add(ri);
                        permanentName[m] = measurementDevice.getModeName(ri);

                        double[][][] data = ResultEvaluator.computePgStatExpectations(setup, idealCurrent[m]);
                        gainAndOffset = ResultEvaluator.this.averageSteps(mat, 25);
                        current = gainAndOffset[dataIndex];

                        abs_diff_current = new double[current.length];
                        abs_reldiff_current = new double[current.length];
                        double[] cIdeal = new double[current.length];

                        for (int c = 0; c < gainAndOffset[dataIndex].length; c++) {
                            cIdeal[c] = data[1][c][0];
                            double tmp = Math.abs(gainAndOffset[dataIndex][c] - cIdeal[c]);
                            abs_diff_current[c] = tmp;
                            // Relative deviation in percent; an ideal current of 0 gives Infinity
                            // or NaN here.
                            abs_reldiff_current[c] = Math.abs((tmp / cIdeal[c])) * 100.0d;
                        }

                        // split threshold is 90% of the range value, range 1 uses a fixed value
                        double gainVal = 0.9 * measurementDevice.getCurrentRangeValue(ri);
                        if (ri == 1) {
                            gainVal = 0.225;
                        }
                        // limits has one entry per ideal current point, and threshold must have a
                        // row for every setup index.
                        double[] limits = ResultEvaluator.computeLimits(cIdeal, threshold[m], gainVal);

                        String signalName = permanentName[m];
                        if (w2.get(0)) {
                            signalName += "_WE2";
                        } else {
                            signalName += "_WE1";
                        }
                        rangeGainSignals[m] = new Signal(cIdeal, abs_reldiff_current, signalName);
                        diffSignals[m] = new Signal(cIdeal, abs_diff_current, signalName);
                        sLimits[m] = new Signal(cIdeal, limits, "Limit_" + permanentName[m]);
                        for (int idx = 0; idx < cIdeal.length; idx++) {
                            dataPanel += permanentName[m] + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(cIdeal[idx], 3) + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(abs_diff_current[idx], 3) + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(abs_reldiff_current[idx], 3);
                            // The comparison uses the absolute deviation in amperes, not the
                            // percentage; a failing row gets an extra "X" column.
                            if (abs_diff_current[idx] > limits[idx]) {
                                pass.set(0, Boolean.FALSE);
                                dataPanel += "\t" + "X";
                            }
                            dataPanel += "\n";
                        }
                        DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\sigsForScreenshot\\" + permanentName[m], new Signal[]{diffSignals[m], sLimits[m]});
                    }
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\absDiff_Signals", diffSignals);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset_CHECK\\absRelDiff_Signals", rangeGainSignals);
                    String head = "Range\tidealCurrent [A]\tabs.Diff [A]\tabs.relDiff[%]\tFAIL";

                    // WE2 and WE1 results go to differently named text files, so one run does not
                    // overwrite the other electrode's report.
                    if (w2.get(0)) {
                        DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset_CHECK", "CurrentRangeW2", head + "\n" + dataPanel);
                        return;
                    }
                    DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset_CHECK", "CurrentRange", head + "\n" + dataPanel);
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Read only after join, so the value written by the worker thread is visible here.
            return pass.get(0);
        }


        /**
         * Fits gain and offset per current range, records whether each corrected range is within
         * limits, and writes the values to the device. Automatic mode writes only in-limit ranges
         * and passes only if all are in limit; manual mode asks first and writes every range.
         */
        private boolean compensateCurrentRanges(final PGStatDevice measurementDevice, final String[] tmp_s, final double[] rDut, final String rootSavePath, final double[][] threshold, final boolean manual) {
            final Vector<Boolean> w2 = new Vector<>();
            w2.add(Boolean.FALSE);
            final Vector<Double> bestGain = new Vector<>();
            final Vector<Double> offset = new Vector<>();
            final Vector<Integer> rangeInt = new Vector<>();

            final Vector<Boolean> pass = new Vector<>();
            // Starts as failed; it becomes true only after values are sent.
            pass.add(Boolean.FALSE);

            final Vector<Boolean> saveCompensationData = new Vector<>();

            final Thread auswertung = new Thread("Auswertung") {
                @Override
                public final void run() {
                    String dataPanel = "";
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
                    ArrayList<PgStatSetup> setups = CalibrationDialog.this.dataStore.loadSetups(rootSavePath);
                    final double[] idealCurrent = new double[setups.size()];
                    // Candidate gains from 0.5 to 2.0 in steps of 1e-4 that findBestGain searches.
                    final double[] gainsToCheck = MathUtil.rangeByIncrement(0.5, 2.0, 1.0E-4);

                    double[][] absRelDiff = new double[setups.size()][];
                    double[][] absDiffCurrent = new double[setups.size()][];
                    double[] gainAndOffsetData = null;
                    double[][][] gainAndOffset = new double[setups.size()][][];
                    String[] permanentName = new String[setups.size()];
                    Signal[] rangeGainSignals = new Signal[setups.size()];
                    Signal[] absRelDiffSignal = new Signal[setups.size()];
                    Signal[] absDiffSignal = new Signal[setups.size()];
                    Signal[] sLimits = new Signal[setups.size()];

                    w2.set(0, setups.get(0).getChannels() == 3);

                    for (int i = 0; i < setups.size(); i++) {
                        Matrix mat = mats.get(i);

                        PgStatSetup setup = setups.get(i);
                        String name = setup.getName2();

                        final String extractedError = ResultEvaluator.extractMatSetup(mat, setup);
                        if (extractedError == null) {
                            return;
                        }
                        final String[] tmpName = name.split("_");
                        int flag = tmpName.length;
                        loop:
                        for (int counter = 0; counter < tmp_s.length; counter++) {
                            if (flag < tmpName.length) {
                                break;
                            }
                            for (flag = 0; flag < tmpName.length; flag++) {
                                if (tmpName[flag].equals(tmp_s[counter])) {
                                    idealCurrent[i] = rDut[counter];
                                    break loop;
                                }
                            }
                        }
                        double[][][] data = ResultEvaluator.computePgStatExpectations(setup, idealCurrent[i]);
                        // Fits against expected values with the argument 20. The returned rows are
                        // indexed below: row 1 is the current axis, rows 8 to 10 belong to WE1 and
                        // rows 11 to 13 to WE2.
                        gainAndOffset[i] = ResultEvaluator.this.offsetAndGainCorrect(mat, data, 20);
                        int ri = (int) setup.getBlockAt(0)[1][0];
                        rangeInt.add(ri);
                        permanentName[i] = measurementDevice.getModeName(ri);

                        if (w2.get(0)) {
                            gainAndOffsetData = gainAndOffset[i][13];
                            rangeGainSignals[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), gainAndOffset[i][12], "RangeW2_" + permanentName[i]);
                            // The stored offset is the negated fitted value, so the same sign is
                            // sent to the device.
                            offset.add(-1.0 * gainAndOffset[i][11][0]);
                        } else {
                            gainAndOffsetData = gainAndOffset[i][10];
                            rangeGainSignals[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), gainAndOffset[i][9], "Range_" + permanentName[i]);
                            offset.add(-1.0 * gainAndOffset[i][8][0]);
                        }
                        // resultAfter row 1 holds the chosen gain, row 2 the relative error and
                        // row 3 the signed difference after correction.
                        double[][] resultAfter = ResultEvaluator.findBestGain(gainAndOffset[i][1], gainAndOffsetData, gainsToCheck, 2);
                        absRelDiff[i] = resultAfter[2];
                        absDiffCurrent[i] = MathUtil.abs(resultAfter[3]); //now absolute differences
                        bestGain.add(resultAfter[1][0]);

                        // split threshold is 90% of the range value, range 1 uses a fixed value
                        double gainVal = 0.9 * measurementDevice.getCurrentRangeValue(ri);
                        if (ri == 1) {
                            gainVal = 0.225;
                        }
                        double[] limits = ResultEvaluator.computeLimits(gainAndOffset[i][1], threshold[i], gainVal);

                        String signalName = permanentName[i];
                        if (w2.get(0)) {
                            signalName += "_WE2";
                        } else {
                            signalName += "_WE1";
                        }

                        //absolute relative difference with rdut.
                        absRelDiffSignal[i] = new Signal(MathUtil.scale(gainAndOffset[i][1], idealCurrent[i]), absRelDiff[i], signalName);
                        //absolute difference
                        absDiffSignal[i] = new Signal(gainAndOffset[i][1], absDiffCurrent[i], signalName);
                        sLimits[i] = new Signal(gainAndOffset[i][1], limits, "Limit_" + permanentName[i]);
                        dataPanel += permanentName[i]
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(idealCurrent[i], 3)
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(offset.get(i), 3)
                                + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(bestGain.get(i), 3) + "\n";

                        // One flag per processed range, added in the same order as offset and
                        // bestGain so index i matches across all three.
                        saveCompensationData.add(true);
                        // The first two and last two points are skipped in the limit check.
                        for (int j = 2; j < gainAndOffset[i][1].length - 2; j++) {
                            if (absDiffCurrent[i][j] > limits[j]) {
                                //dont save compensation data
                                saveCompensationData.set(i, false);
                                de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped(permanentName[i] + " out of spec: "
                                        + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(gainAndOffset[i][1][j], 3)
                                        + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(absRelDiff[i][j], 3)
                                        + "\t" + de.dalrero.mathdsp.utility.MathDspUtils.formatScientific(absDiffCurrent[i][j], 3));
                            }
                        }
                        DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\sigsForScreenshot\\" + permanentName[i], new Signal[]{absDiffSignal[i], sLimits[i]});
                    }

                    String head = "Range\trDut [Ohm]\toffset [A]\tGain";
                    DataStore.writeTextFile(rootSavePath, "CurrentRangeGainOffset", "CurrentRangeData", head + "\n" + dataPanel);

                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\gainSignals_uncorrected", rangeGainSignals);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\differences_corrected", absDiffSignal);
                    // Uses the same name as the corrected differences, so limits are written to
                    // the same target.
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\differences_corrected", sLimits);
                    DataStore.saveSignalArray(rootSavePath, "CurrentRangeGainOffset\\absRelDifferences_corrected", absRelDiffSignal);

                    if (!manual) {
                        for (int i = 0; i < offset.size(); i++) {
                            if (!saveCompensationData.get(i)) {
                                continue; //do not save compensationdata to PGStat
                            }
                            if (w2.get(0)) {
                                // Devices other than SpgStat2301 use a zero-based range and
                                // parameter slots 2 and 4. SpgStat2301 uses the range number
                                // directly with slots 0 and 1, and channel 3 or 2 instead of 5 or
                                // 1.
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 1, offset.get(i)));
                                }
                            } else {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 1, offset.get(i)));
                                }
                            }
                        }
                        // Sent once after all range values, even when no range was written.
                        CalibrationDialog.this.sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
                        if (!saveCompensationData.contains(false)) {
                            pass.set(0, true);
                        }
                    }
                }
            };
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Sizes differ only when the worker stopped partway, for example on an extraction
            // failure; nothing is reported as passed then.
            if (offset.size() != saveCompensationData.size()) {
                de.dalrero.mathdsp.utility.MathDspUtils.printTimestamped("ERROR");
                return false;
            }

            // Manual mode shows a small OK/Cancel frame and polls every 10 ms until it is hidden.
            // It must therefore not run on the event dispatch thread, or the buttons could never
            // be handled.
            if (manual) {
                final JFrame confirmDialog = new JFrame("save values");
                final JButton confirmButton = new JButton("OK");
                final JButton declineButton = new JButton("Cancel");

                confirmDialog.setSize(250, 75);
                final JPanel confirmPanel = new JPanel(new GridBagLayout());

                de.dalrero.mathdsp.utility.MathDspUtils.addToGridBag(confirmPanel, confirmButton, 0, 0);
                de.dalrero.mathdsp.utility.MathDspUtils.addToGridBag(confirmPanel, declineButton, 1, 0);

                confirmDialog.setContentPane(confirmPanel);
                confirmDialog.setVisible(true);
                confirmDialog.toFront();

                confirmButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent arg0) {
                        // Unlike automatic mode, this writes every range regardless of its limit
                        // result.
                        for (int i = 0; i < offset.size(); i++) {
                            if (w2.get(0)) {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(5, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(3, rangeInt.get(i), 1, offset.get(i)));
                                }
                            } else {
                                if (!(measurementDevice instanceof SpgStat2301)) {
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 2, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(measurementDevice.buildChannelGainValueCmd(1, rangeInt.get(i) - 1, 4, offset.get(i)));
                                } else {
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 0, bestGain.get(i)));
                                    CalibrationDialog.this.sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(2, rangeInt.get(i), 1, offset.get(i)));
                                }
                            }
                        }
                        CalibrationDialog.this.sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
                        pass.set(0, true);
                        confirmDialog.setVisible(false);
                    }
                });
                declineButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent arg0) {
                        // Cancel only hides the frame, so nothing is sent and pass stays false.
                        confirmDialog.setVisible(false);
                    }
                });
                while (confirmDialog.isVisible()) {
                    MathDspUtils.sleepMillis(10);
                }
            }
            return pass.get(0);
        }

        
        /**
         * Evaluates a series of DC measurements that have been performed in the
         * process of DAC calibration.
         *
         * @param measurementDevice Device that receives the compensation values.
         * @param rootSavePath     Path to the folder where the data is located.
         * @param setValue         The values to which the DAC was set in this
         *                         step (same for both electrodes).
         * @param dac              Distinguish between HRDAC (1), HSDAC (2) and
         *                         W2Bias (3).
         * @param threshold        Relative tolerance [%] and abs tolerance [V]
         *                         allowed for voltage error
         * @return whether the compensation values were sent to the device
         */
        private boolean runDacGainOffsetTest(PGStatDevice measurementDevice,
                final String rootSavePath, double[] setValue, final int dac, final double[] threshold,
                boolean manual) {

            // Each Vector holds one value so the anonymous evaluation thread can write a result
            // that this method reads after join(); locals captured by the thread must be
            // effectively final, so the slot is mutated instead of the variable.
            final Vector<Double> bestGain = new Vector<Double>();
            // Neutral defaults: if the thread returns early (setup extraction fails), gain 1.0 and
            // offset 0.0 remain and nothing is sent to the device.
            bestGain.add(1.0);
            final Vector<Double> offset = new Vector<Double>();
            offset.add(0.0);
            final Vector<Boolean> compensated = new Vector<Boolean>();
            compensated.add(false);
            final Vector<Boolean> saveCompensationData = new Vector<Boolean>();
            // Starts true and is only cleared when a point exceeds its limit, so an early return
            // inside the thread still reports "met specs" as true while compensated stays false.
            saveCompensationData.add(true);

            // run the evaluation in a separate thread and wait for it
            Thread auswertung = new Thread("Auswertung") {
                @Override

                public final void run() {
                    String dataPanel1 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    /**
                     * Fields to hold data
                     */
                    Matrix m = null;
                    PgStatSetup setup = null;
                    double[] measuredVoltage = new double[setValue.length];
                    double[] limit = new double[setValue.length];
                    double[] ds = null;
                    double[] bestAbsDiff = null;
                    Signal[] absRelDiffSignal = null, diffSignal = null;
                    Signal[] sGain = null;

                    String label = "";
                    int neglectEdge = 0;

                    /**
                     * Build data and file labels
                     */
                    if (dac == 1) {
                        label = "HRDAC";
                        // The first and last two set points are excluded from both the gain fit
                        // and the limit check for HRDAC and HSDAC; W2Bias keeps neglectEdge at 0
                        // and checks every point.
                        neglectEdge = 2;
                    } else if (dac == 2) {
                        label = "HSDAC";
                        neglectEdge = 2;
                    } else if (dac == 3) {
                        label = "W2Bias";
                    }

                    /**
                     * Calculate the limits for further evaluation.
                     * Percent of setPoint with min value
                     */
                    for (int i = 0; i < limit.length; i++) {
                        // The limit per point is the larger of the relative and the absolute
                        // tolerance. Example: setValue 0.5 V, threshold {0.1, 100e-6} gives 0.1 %
                        // of 0.5 = 500e-6 V, which exceeds 100e-6, so the limit is 500e-6 V; at
                        // 0.05 V the relative part is 50e-6 and the limit becomes 100e-6 V.
                        final double rel_Limit = Math.abs(setValue[i] * threshold[0] / 100.0);
                        limit[i] = rel_Limit < threshold[1] ? threshold[1] : rel_Limit;
                    }

                    double[] setGains, offsetCorrected;
                    double[][] fitResults;

                    /**
                     * Up to this point, the processing of the DACs was the same.
                     * From here on, it diverts.
                     */
                    if (dac == 1 || dac == 2) {
                        // Candidate gains from 0.95 to 1.05 in steps of 0.0001, assuming linspace
                        // takes (start, end, step); the best fit is restricted to ±5 %.
                        setGains = MathUtil.rangeByIncrement(0.95, 1.05, 0.0001);
                        /**
                         * Take the last loaded matrix and setup
                         */
                        for (int i = 0; i < setupsSize; i++) {
                            // Only the last matrix and setup survive the loop, so the HRDAC/HSDAC
                            // evaluation expects a single measurement holding all set points. If
                            // no setups were loaded, m and setup stay null when passed on.
                            m = mats.get(i);
                            setup = setups.get(i);
                        }

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }
                        // The 1e12 argument is passed as is to computePgStatExpectations; the
                        // discard test passes 10e3 instead.
                        double[][][] expectedValues = computePgStatExpectations(setup, 1e12);

                        // Number of leading samples handed to offsetAndGainCorrect; HRDAC uses 75
                        // instead of 30.
                        int disc = 30;
                        if (dac == 1) {
                            disc = 75;
                        }

                        /**
                         * Correct the offsets
                         */
                        double[][] extractedData = offsetAndGainCorrect(m, expectedValues, disc);

                        offsetCorrected = extractedData[4];
                        // The stored offset is the negated value from extractedData[2][0], so it
                        // is the correction to apply rather than the measured offset.
                        offset.set(0, -1.0 * extractedData[2][0]); // set the offset

                        /**
                         * Find the gain that fits the offset corrected voltages best.
                         * Evaluate the difference between the voltage set multiplied with different gains
                         * and the measured value.
                         */
                        fitResults = findBestGain(extractedData[0],
                                offsetCorrected,
                                setGains,
                                neglectEdge);

                        // fitResults layout as used here: [1][0] is the best gain, [2] the
                        // per-point relative deviation, and [3] the per-point difference at that
                        // gain.
                        ds = fitResults[2];
                        bestAbsDiff = MathUtil.abs(fitResults[3]);
                        bestGain.set(0, fitResults[1][0]);

                        absRelDiffSignal = new Signal[]{new Signal(extractedData[0], ds, "DacSetPoint")};
                        diffSignal = new Signal[]{new Signal(extractedData[0], bestAbsDiff, "DacSetPoint"),
                            new Signal(extractedData[0], limit, "Limit")};

                        sGain = new Signal[]{new Signal(extractedData[0], extractedData[3], "DACgain")};

                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(offset.get(0), 3) + "\t"
                                + MathDspUtils.formatScientific(bestGain.get(0), 3) + "\n";

                    } else if (dac == 3) {
                        // W2Bias needs one measurement per set point because measuredVoltage[i] is
                        // matched to setValue[i] by index.
                        if (setupsSize != setValue.length) {
                            MathDspUtils.printTimestamped("Data does not match. Abort");
                            return;
                        }

                        double offset_Voltage = 0.0;

                        // W2Bias allows a wider gain search window, 0.5 to 1.5.
                        setGains = MathUtil.rangeByIncrement(0.5, 1.5, 0.0001);

                        for (int i = 0; i < setupsSize; i++) {
                            /**
                             * for each gainStep, take the Mat and the Matching pgStatSetup
                             */
                            m = mats.get(i);
                            setup = setups.get(i);

                            String s = extractMatSetup(m, setup);

                            if (s == null) {
                                return;
                            }

                            /**
                             * Compute measured voltage 
                             */
                            measuredVoltage[i] = -1.0 * meanWorkVoltage(m, true);

                            // The zero set point defines the offset. The 1e-12 subtraction mirrors
                            // the 1e-12 added to setValue on the next line, presumably so both
                            // sides stay nonzero for the ratio in sGain. If no set point is
                            // exactly zero, offset_Voltage stays 0.0 and the stored offset stays
                            // at its default.
                            if (setValue[i] == 0) {
                                offset_Voltage = measuredVoltage[i] - 1e-12;
                                offset.set(0, (-1.0 * measuredVoltage[i]));
                            }
                            // This modifies the caller's array in place: every set value is raised
                            // by 1e-12, and the labels, limit check and later uses all see the
                            // shifted values.
                            setValue[i] += 1e-12;
                        }

                        offsetCorrected = MathUtil.addScalar(measuredVoltage, offset_Voltage);

                        fitResults = findBestGain(setValue,
                                offsetCorrected,
                                setGains,
                                neglectEdge);

                        ds = fitResults[2];
                        bestAbsDiff = MathUtil.abs(fitResults[3]);
                        bestGain.set(0, fitResults[1][0]);

                        absRelDiffSignal = new Signal[]{new Signal(setValue, ds, "absRelDiff")};
                        diffSignal = new Signal[]{new Signal(setValue, bestAbsDiff, "difference"),
                            new Signal(setValue, limit, "Limit")};

                        // The gain signal is the ratio of the set values to the offset-corrected
                        // measured values at each point; it uses no fit.
                        sGain = new Signal[]{new Signal(setValue, MathUtil.divide(setValue, offsetCorrected))};

                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(offset_Voltage, 3) + "\t"
                                + MathDspUtils.formatScientific(fitResults[1][0], 3) + "\n";

                    }

                    System.out.println("Specs\t"
                            + MathDspUtils.formatScientific(threshold[0], 3) + "\t"
                            + MathDspUtils.formatScientific(threshold[1], 3)
                    );

                    // Only interior points are judged. Any single point above its limit blocks
                    // sending compensation values. If dac is not 1–3, bestAbsDiff stays null here.
                    for (int i = neglectEdge; i < setValue.length - neglectEdge; i++) {
                        if (bestAbsDiff[i] > limit[i]) {
                            saveCompensationData.set(0, false);

                            MathDspUtils.printTimestamped(
                                    MathDspUtils.formatScientific(setValue[i], 3) + "\t"
                                    + MathDspUtils.formatScientific(ds[i], 3) + "\t"
                                    + MathDspUtils.formatScientific(bestAbsDiff[i], 3));
                        }
                    }
                    String headerPanel1 = "offset [V]\tGain";

                    DataStore.writeTextFile(rootSavePath, label + "_GainOffset", label + "_GainOffset", headerPanel1 + "\n" + dataPanel1);
                    // The subfolder separator is a hard-coded backslash.
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "gainSignals_uncorrected", sGain);
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "differences_corrected", diffSignal);
                    DataStore.saveSignalArray(rootSavePath, label + "_GainOffset"
                            + "\\" + "absRelDifferences_corrected", absRelDiffSignal);

                    // Gain and offset are only written to the device when every checked point met
                    // its limit.
                    if (saveCompensationData.get(0)) {
                        // The SpgStat2301 uses a channel-addressed command with channel 4 and the
                        // raw dac number. Other devices take the zero-based dac index; the third
                        // argument selects gain (0) or offset (1).
                        if (!(measurementDevice instanceof SpgStat2301)) {
                            sendWordCommand(measurementDevice.buildGainCmd(dac - 1, 0, bestGain.get(0)));
                            sendWordCommand(measurementDevice.buildGainCmd(dac - 1, 1, offset.get(0)));

                        } else {
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(4, dac, 0, bestGain.get(0)));
                            sendWordCommand(((SpgStat2301) measurementDevice).buildChannelGainValueCmd(4, dac, 1, offset.get(0)));
                        }
                        // Sent after both values so it follows the gain and offset writes.
                        sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
                        compensated.set(0, true);
                    }
                };
            };

            /**
             * Start the calculations.
             */
            auswertung.start();
            try {
                // The method blocks until evaluation finishes, so calling from the Swing event
                // thread freezes the UI for the duration. On interrupt the trace is printed and
                // whatever the result slots hold at that moment is returned.
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            MathDspUtils.printTimestamped("Met specs? " + saveCompensationData.get(0));

            return compensated.get(0);
        }


        /**
         * Compares the measured W2 bias against each requested value w2Bias[i], where i is the
         * index of the loaded setup. Writes a table to a window and to a file and returns false if
         * any nonzero set point fails. w2Bias must have at least as many entries as there are
         * setups.
         */
        private boolean checkW2Bias(final double[] w2Bias, final String rootSavePath, final String id) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {
                    String dataPanel1 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            // An extraction failure aborts without showing or saving anything, and
                            // pass stays true.
                            return;
                        }

                        /**
                         * Compute the measured W2Bias
                         */
                        double w2BiasData = meanWorkVoltage(m, false);
                        double diff = Math.abs(w2Bias[i] - w2BiasData);

                        /** fill datapanel with evaluation data */
                        dataPanel1 = dataPanel1
                                + MathDspUtils.formatScientific(w2Bias[i], 3) + "\t"
                                + MathDspUtils.formatScientific(w2BiasData, 3);
                        double absRelDiff = 0.0;
                        // Relative deviation is undefined for a zero set point, so such rows print
                        // "-" and are never marked as failures.
                        if (w2Bias[i] != 0) {
                            absRelDiff = Math.abs(diff / w2Bias[i]) * 100.0;
                        }
                        if (w2Bias[i] == 0) {
                            dataPanel1 = dataPanel1 + "\t-";
                        } else {
                            dataPanel1 = dataPanel1
                                    + "\t" + MathDspUtils.formatScientific(absRelDiff, 3);
                        }
                        /**
                         * Evaluate voltage result wrt limits.
                         * All measurements where set voltage is not zero and
                         *      - the relative deviation is more than 0.1% or
                         *      - 0.1% of the set voltage is below 100uV and the deviation is higher than 100uV
                         * are considered failures.
                         */
                        if (w2Bias[i] != 0 && (absRelDiff > 0.1 || Math.abs(0.001 * w2Bias[i]) < 100e-6 && diff > 100e-6)) {
                            dataPanel1 = dataPanel1 + "\t" + "X";
                            pass.set(0, false);
                        }
                        dataPanel1 = dataPanel1 + "\n";

                    }
                    String frameTitle = "W2 Bias";
                    String panelLabel1 = "W2-Bias Values";
                    final String panelLabel2 = null;
                    String headerPanel1 = "setVoltage [V]\tmeasVoltage [V]\t|rel.Diff| [%]\tFAIL?";
                    final String headerPanel2 = null;
                    final String dataPanel2 = null;

                    DataStore.showTwoPanelTextWindow(1, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel2, dataPanel1, dataPanel2);
                    DataStore.writeTextFile(rootSavePath, "W2_BiasTest_" + id, "W2_BiasTestData", headerPanel1 + "\n" + dataPanel1);
                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();
            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return pass.get(0);
        }


        /**
         * Tabulates averaged voltages per control/TIA bandwidth pair and plots the raw traces.
         * There is no pass criterion, so it always returns true.
         */
        private boolean checkGainStability(final String rootSavePath) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {
                    String dataPanel1 = "";
                    String dataPanel2 = "";

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    Signal[] sVoltage = new Signal[setupsSize];

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }
                        int ctrl_BW = setup.getBandwidth();
                        int tia_BW = setup.getTiaBandwidth();

                        double[] avgV_NoCtrl, avgV_Pot, avgV;
                        // The averaged values interleave two modes per range, even indices being
                        // no-control and odd indices potentiostat; an odd trailing value is
                        // dropped by the integer division.
                        avgV = averageSteps(m, 10)[0];
                        avgV_NoCtrl = new double[avgV.length / 2];
                        avgV_Pot = new double[avgV.length / 2];

                        for (int j = 0; j < avgV_NoCtrl.length; j++) {
                            avgV_NoCtrl[j] = avgV[j << 1];
                            avgV_Pot[j] = avgV[(j << 1) + 1];
                        }

                        /**
                         * Get column index
                         */
                        int counter = 0;
                        double[] time = null, voltage = null;
                        String[] labelsCol = m.getLabels();
                        for (int j = 0; j < labelsCol.length; j++) {
                            if (labelsCol[j].equals("Voltage [V]")) {
                                voltage = m.getColumn(j);
                                counter++;
                            }
                            if (labelsCol[j].equals("Time [ms]")) {
                                time = m.getColumn(j);
                                counter++;
                            }
                            // Scanning stops once both columns are found; if either is missing it
                            // stays null and goes into the Signal.
                            if (counter == 2) {
                                break;
                            }
                        }

                        /**
                         * Name the voltage signal after the bandwidths
                         */
                        String sName = Integer.toString(ctrl_BW) + "_" + Integer.toString(tia_BW);

                        sVoltage[i] = new Signal(time, voltage, sName);

                        dataPanel1 = dataPanel1
                                + Integer.toString(ctrl_BW)
                                + "\t"
                                + Integer.toString(tia_BW);
                        dataPanel2 = dataPanel2
                                + Integer.toString(ctrl_BW)
                                + "\t"
                                + Integer.toString(tia_BW);

                        for (int j = 0; j < avgV_NoCtrl.length; j++) {
                            dataPanel1 = dataPanel1 + "\t" + MathDspUtils.formatScientific(avgV_NoCtrl[j], 3);
                            dataPanel2 = dataPanel2 + "\t" + MathDspUtils.formatScientific(avgV_Pot[j], 3);
                        }
                        dataPanel1 = dataPanel1 + "\n";
                        dataPanel2 = dataPanel2 + "\n";
                    }
                    dataStore.createMarkedPlot(sVoltage, "whatEver", "time", "Voltage", true, true);
                    String frameTitle = "x100";
                    final String panelLabel1 = "NoCtrl";
                    final String panelLabel2 = "Potentiostat";
                    String headerPanel1 = "ctrl BW\tTIA BW\tRange1\tRange2\tRange3\tRange4";
                    final String headerPanel2 = headerPanel1;

                    DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, headerPanel1, headerPanel2, dataPanel1, dataPanel2);
                    DataStore.saveSignalArray(rootSavePath, "gainStabTestSignals", sVoltage);

                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }


        /**
         * Plots per setup the absolute difference between the measured voltage and the ideal step
         * voltage. It never sets pass to false.
         */
        final boolean checkDiscardTest(String rootSavePath) {
            final Vector<Boolean> pass = new Vector<Boolean>();
            pass.add(true);

            Thread auswertung = new Thread() {
                @Override

                public final void run() {

                    /** 
                     * Load all Matrices
                     */
                    ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);

                    /** 
                     * Load all setups
                     */
                    ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
                    int setupsSize = setups.size();

                    Signal[] sVoltage = new Signal[setupsSize];

                    for (int i = 0; i < setupsSize; i++) {
                        /**
                         * For each step, start the evaluation of the current setup with averaged setup
                         */
                        Matrix m = mats.get(i);
                        PgStatSetup setup = setups.get(i);

                        String s = extractMatSetup(m, setup);

                        if (s == null) {
                            return;
                        }

                        /**
                         * create ideal voltage set array
                         */
                        double[][][] setupValues = computePgStatExpectations(setup, 10e3);
                        double[] vSet = new double[setupValues[0].length];

                        for (int j = 0; j < vSet.length; j++) {
                            // Only the first element of each step's expectation is taken as the
                            // ideal set voltage.
                            vSet[j] = setupValues[0][j][0];
                        }

                        /**
                         * Get column index
                         */
                        double[] time = null, step = null;
                        double[] voltage = null;
                        String[] labelsCol = m.getLabels();
                        for (int j = 0; j < labelsCol.length; j++) {
                            if (labelsCol[j].equals("Voltage [V]")) {
                                voltage = m.getColumn(j);
                            }
                            if (labelsCol[j].equals("Time [ms]")) {
                                time = m.getColumn(j);
                            }
                            if (labelsCol[j].equals("Step")) {
                                step = m.getColumn(j);
                            }

                            if (time != null && step != null && voltage != null) {
                                break;
                            }
                        }

                        /**
                         * Create a comparison vector of the ideal voltage per step
                         */
                        if (step == null) {
                            MathDspUtils.printTimestamped("No steps found in matrix in discardTest.");
                            return;
                        }

                        double[] idealV = new double[voltage.length];
                        int stepCounter = 0;
                        for (int j = 0; j < voltage.length; j++) {
                            // The step counter advances whenever the Step column differs from
                            // counter+1, which assumes Step values start at 1 and rise by exactly
                            // one; a gap or a repeated lower value would advance it anyway and
                            // could run past the end of vSet.
                            if (step[j] != stepCounter + 1) {
                                stepCounter++;
                            }
                            idealV[j] = vSet[stepCounter];
                        }
                        /**
                         * Compute the absolute difference of measured and set voltage
                         */
                        double[] vAbsDiff = MathUtil.abs(MathUtil.subtract(voltage, idealV));

                        // The signal name uses the third and fourth underscore-separated parts of
                        // getName2, so that name needs at least four parts.
                        sVoltage[i] = new Signal(time, vAbsDiff, (setup.getName2().split("_")[2] + "_" + setup.getName2().split("_")[3]));

                    }

                    DataStore.createSignalPlot(sVoltage, "whatEver", "time", "Voltage", true, CoordinateSystem.yLog, true, false);
                    DataStore.saveSignalArray(rootSavePath, "DiscardTestSignals", sVoltage);

                }

                ;
            };

            /**
             * Start the calculations.
             */
            auswertung.start();

            try {
                auswertung.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return pass.get(0);
        }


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
                    sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
                    sendWordCommand(PGStatDevice.buildIntervalCmd(5));
                    sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

                    // Gives the device time to apply the new settings before the status request.
                    MathDspUtils.sleepMillis(1000);

                    sendWordCommand(PGStatDevice.buildGetStatusCmd());

                    int timeout = 100;

                    
                    // With connInt 1 the link is deliberately dropped and rebuilt ten times; only
                    // the first three tries disconnect and wait 5 s, the later ones just confirm
                    // the link stays up.
                    if (connInt == 1) {
                        for (int i = 0; i < 10; i++) {
                            timeout = 200;
                            if (i < 3) {
                                    
                                    controller2.getCommLink().closePort();
                                    MathDspUtils.sleepMillis(100);
                                    controller2.getCommLink().isReady();
                                    

                                    MathDspUtils.sleepMillis(5000);
                                } // add time for reestablishing connection
                            
                            boolean connected;
                           
                            
                            // Assignment inside the condition keeps the last connection state for
                            // the log line below; the loop stops once connected or after about 200
                            // tries with 100 ms pauses.
                            while (!(connected = controller2.getCommLink().isReady()) && (timeout-- > 0)) {
                                
                                    controller2.getCommLink().openTcpPort(comPort_ip, 5000);

                                    MathDspUtils.sleepMillis(100);
                                
                            }
                            if(i<3)
                            System.out.println("Reconnection try " + (i + 1) + ": " + Boolean.toString(connected));
                            // timeout is -1 after the loop only when every try failed, so this
                            // also accepts a link that came up on the very last check.
                            if (timeout > 0 || controller2.getCommLink().isReady()) {

                            } else {
                                System.err.println("Timeout exceeded at reconnection try " + (i + 1));
                                pass.set(0, false);
                                return;
                            }
                            MathDspUtils.sleepMillis(1000);
                        }
                    
                    }

                   

                    // For connInt other than 1 timeout stays 100, so this branch is taken only
                    // after the reconnect loop; any timeout there already returned early with pass
                    // set to false.
                    if (timeout <= 0) {
                        JOptionPane.showMessageDialog(null, "Could not connect! Connection timeout!");
                        progressDialog.setAborted(true);
                        
                    } else  {
                    
                        System.out.println("connected to " + comPort_ip);

                        int pingCount = 0;
                        // Up to five failed pings each trigger a full disconnect and reconnect
                        // before the final commands are sent regardless of the ping result.
                        while ((pingCount < 5) && (!sendWordCommand(PGStatDevice.buildGetStatusCmd()))) {
                            pingCount++;
                            timeout = 200;
                            
                                controller2.getCommLink().closePort();
                                MathDspUtils.sleepMillis(100);
                            
                            
                            while (!controller2.getCommLink().isReady() && (timeout-- > 0)) {
                                
                                    controller2.getCommLink().openTcpPort(comPort_ip, 5000);
                                    MathDspUtils.sleepMillis(100);
                                
                            }
                        }

                        MathDspUtils.sleepMillis(1000);
                        sendWordCommand(PGStatDevice.buildIpCmd(3, new int[]{1}));
                        sendWordCommand(PGStatDevice.buildIntervalCmd(60));
                        sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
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
                        double[] diffNoOutlier = FilterUtils.filter(pulseVoltage[1], 2.0, 3, 0.0);

                        double[] absRelDiffNoOutlier = MathUtil.abs(MathUtil.divideScalar(MathUtil.divide(diffNoOutlier, pulseVoltage[0]), 100.0));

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
                    SurfacePlot surfPlot = SpectrumStatistics.plotStdDevGrid(
                            MathUtil.logspace(frequency[0], frequency[frequency.length - 1], 200),
                            MathUtil.logspace(0.1, 2e9, 200),
                            specs[i], true);

                    PlotWindow o1 = new PlotWindow(surfPlot);
                    o1.showWindow();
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
                        dataPanel1 += "100k" + (char) 0x2126 + "\t" + tiaBW[i] + "\t" + MathDspUtils.formatScientific(absVal[i], 3) + "\n";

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


        /**
         * Builds a report for each setup under rootSavePath: the ideal waveform from the expected
         * values, per-step averages checked against a 0.2 % limit, and two plot windows plus a
         * two-panel text window. Setups and mat files are paired by index, so loadMatFiles must
         * hold at least as many entries as loadSetups, in the same order.
         */
        private void exportReport(String[] connectDUT, double[] dutsClone, String rootSavePath) {
            PlotWindow pw;
            (pw = new PlotWindow()).setTitle("timeData");
            pw.addEmptyPlotter();
            pw.addEmptyPlotter();
            pw.setDebug(true);
            pw.getPlotters().get(0).setXAxisLabel("time");
            pw.getPlotters().get(0).setYAxisLabel("Current [A]");
            pw.getPlotters().get(1).setXAxisLabel("time");
            pw.getPlotters().get(1).setYAxisLabel("Voltage [V]");
            pw.getPlotters().get(2).setXAxisLabel("time");
            pw.getPlotters().get(2).setYAxisLabel("Charge [Q]");
            pw.getPlotters().get(0).setXAxisTime(true);
            pw.getPlotters().get(1).setXAxisTime(true);
            pw.getPlotters().get(2).setXAxisTime(true);
            PlotWindow pw2;
            (pw2 = new PlotWindow()).setTitle("timeData Differences");
            pw2.addEmptyPlotter();
            pw2.addEmptyPlotter();
            pw2.setDebug(true);
            pw2.getPlotters().get(0).setXAxisLabel("time");
            pw2.getPlotters().get(0).setYAxisLabel("Current [A]");
            pw2.getPlotters().get(1).setXAxisLabel("time");
            pw2.getPlotters().get(1).setYAxisLabel("Voltage [V]");
            pw2.getPlotters().get(2).setXAxisLabel("time");
            pw2.getPlotters().get(2).setYAxisLabel("Charge [Q]");
            pw2.getPlotters().get(0).setXAxisTime(true);
            pw2.getPlotters().get(1).setXAxisTime(true);
            pw2.getPlotters().get(2).setXAxisTime(true);
            PgStatSetup setup;
            String dataPanel1 = "";
            String dataPanel2 = "";
            ArrayList mats = DataStore.loadMatFiles(rootSavePath);
            ArrayList setups;
            int setupsSize = (setups = dataStore.loadSetups(rootSavePath)).size();
            String dutString = "";
            double rDut = 0.0d;
            for (int i = 0; i < setupsSize; ++i) {
                Matrix matrix = (Matrix) mats.get(i);
                String setupName = (setup = (PgStatSetup) setups.get(i)).getName2();
                int rowCount = setup.getTotalBlockCount();
                String matSetup;
                // A setup without a matching mat setup ends the whole report early, so neither the
                // text window nor the plots are shown, even for setups already processed.
                if ((matSetup = extractMatSetup(matrix, setup)) == null) {
                    return;
                }

                //DUT iteration
                String[] tmpName = setupName.split("_");
                for (int dutIdx = 0; dutIdx < connectDUT.length; ++dutIdx) {
                    for (int tokIdx = 0; tokIdx < tmpName.length; ++tokIdx) {
                        if (tmpName[tokIdx].equals(connectDUT[dutIdx])) {
                            rDut = dutsClone[dutIdx];
                            dutString = tmpName[tokIdx];
                            break;
                        }
                    }
                }
                double[][][] expectedValues = computePgStatExpectations((PgStatSetup) setups.get(i), rDut);
                int window = 10;

                double[][][] expected = expectedValues;
                PgStatSetup pgSetup = setup;
                Matrix mat = matrix;
                double[] wave1 = null, ampWave = null, curWave = null;
                double[][] columns;
                double[] stepIdx = (columns = mapColumns(mat))[0];
                double[] colB = columns[1];
                double[] colC = columns[2];
                double[] colD = columns[3];
                int sampleCount = mat.getRowCount();
                int stepNo = 1;
                // Starts at 10 so the first block covers the 10 samples before the first step
                // change. Every later block runs from the previous change index to the current
                // one.
                int prevEnd = 10;
                double[][] segment = null;
                double[][] blocks = new double[5][];
                int i4;
                // A block is closed when the step column reaches stepNo + 1 or the last sample is
                // reached. Steps that skip a number never match, and everything up to the last
                // sample then falls into one block.
                for (i4 = 0; i4 < sampleCount; ++i4) {
                    if ((int) stepIdx[i4] == stepNo + 1 || i4 == sampleCount - 1) {
                        // MathUtil.subArray is called as (array, start, length), so i4 - prevEnd
                        // looks like a length, not an offset. The first 10 samples are taken from
                        // index i4 - 10.
                        blocks[0] = MathUtil.subArray(colB, i4 - prevEnd, prevEnd);
                        blocks[1] = MathUtil.subArray(colC, i4 - prevEnd, prevEnd);
                        blocks[2] = MathUtil.subArray(colD, i4 - prevEnd, prevEnd);
                        // Blocks 3 and 4 reach window samples further back than blocks 0 to 2.
                        // With i4 = 50 and prevEnd = 20, blocks 0 to 2 span 20 samples starting at
                        // 30, and blocks 3 and 4 span 30 samples starting at 20.
                        blocks[3] = MathUtil.subArray(colC, i4 - prevEnd - window, prevEnd + window);
                        blocks[4] = MathUtil.subArray(colD, i4 - prevEnd - window, prevEnd + window);
                        // Element [2][0] of a setup block selects the waveform type: 1.0 builds a
                        // constant level, 2.0 builds a triangle ramp. Any other value leaves
                        // segment as it was for the previous step, or null on the first step.
                        if (pgSetup.getBlockAt(stepNo - 1)[2][0] == 1.0d) {
                            double vStart = expected[0][stepNo - 1][0];
                            double vAmp = expected[1][stepNo - 1][0];
                            double vLevel = vStart;
                            double[][] blk = blocks;
                            double[][] seg4;
                            // All three measured columns must have the same length. Otherwise the
                            // segment is null and the access to segment[0] below throws.
                            if (blocks[0].length == blk[1].length && blk[1].length == blk[2].length && blk[0].length == blk[2].length) {
                                double[] stepArr, ampArr;
                                int length;
                                stepArr = new double[length = blk[0].length];
                                ampArr = new double[length];
                                for (int i5 = 0; i5 < length; ++i5) {
                                    stepArr[i5] = vLevel;
                                    ampArr[i5] = vAmp;
                                }
                                // The products are stored in the segment, but only its first two
                                // rows (level and amplitude) are used afterwards.
                                double[] prod1 = MathUtil.concat(blk[1], stepArr);
                                double[] prod2 = MathUtil.concat(blk[2], ampArr);
                                double[][] seg4Arr;
                                seg4 = seg4Arr = new double[][]{stepArr, ampArr, prod1, prod2};
                            } else {
                                MathDspUtils.printTimestamped("InputArrays don't match in size. Break!");
                                seg4 = null;
                            }
                            segment = seg4;
                        } else if (pgSetup.getBlockAt(stepNo - 1)[2][0] == 2.0d) {
                            double[] rampStart = expected[0][stepNo - 1];
                            double[] rampSlope = expected[1][stepNo - 1];
                            double[] ramp0 = rampStart;
                            double[][] blk = blocks;
                            double[][] rampSeg;
                            if (blocks[0].length == blk[1].length && blk[1].length == blk[2].length && blk[0].length == blk[2].length) {
                                final double[] rampVal, rampAmp;
                                final int length;
                                rampVal = new double[length = blk[0].length];
                                rampAmp = new double[length];
                                int dir = 0;
                                // expected[0] holds lower limit, upper limit and slope for the
                                // first wave, and expected[1] holds start value and slope for the
                                // second wave.
                                double lo = ramp0[0];
                                double span = ramp0[1];
                                double slope = ramp0[2];
                                double slopeB = rampSlope[0];
                                double slopeC = rampSlope[2];
                                double cur = lo;
                                double curB = slopeB;
                                // follow the ramp along the sample times, turning back at its upper and lower limit
                                for (int i6 = 0; i6 < length; ++i6) {
                                    if (i6 != 0) {
                                        // The time column is in milliseconds, so dt is in seconds.
                                        // For example, samples at 12 ms and 14 ms give dt = 0.002.
                                        double dt = (blk[0][i6] - blk[0][i6 - 1]) / 1000.0d;
                                        if (dir == 0) {
                                            cur += slope * dt;
                                            curB += slopeC * dt;
                                        } else {
                                            cur -= slope * dt;
                                            curB -= slopeC * dt;
                                        }
                                        // Leaving the range by more than 0.1 % of the upper limit
                                        // reflects the step back by two increments and reverses
                                        // the direction. With lo = 0, span = 1 and slope = 10 V/s,
                                        // a value of 1.01 turns back to 0.99 when dt = 0.001.
                                        if (cur > span + span * 0.001d) {
                                            cur -= slope * 2.0d * dt;
                                            curB -= slopeC * 2.0d * dt;
                                            dir = 1;
                                        }
                                        // The lower tolerance is also scaled by span, not by lo.
                                        if (cur < lo - span * 0.001d) {
                                            cur += slope * 2.0d * dt;
                                            curB += slopeC * 2.0d * dt;
                                            dir = 0;
                                        }
                                    }
                                    rampVal[i6] = cur;
                                    rampAmp[i6] = curB;
                                }
                                double[] rampP1 = MathUtil.concat(rampVal, blk[1]);
                                double[] rampP2 = MathUtil.concat(rampAmp, blk[2]);
                                double[][] rampOut;
                                rampSeg = rampOut = new double[][]{rampVal, rampAmp, rampP1, rampP2};
                            } else {
                                MathDspUtils.printTimestamped("Ramp InputArrays don't match in size. Break!");
                                rampSeg = null;
                            }
                            segment = rampSeg;
                        }
                        // The first block starts the waveforms, and later blocks are appended to
                        // them. If no step change is ever found, the arrays remain null and
                        // building the charge array throws.
                        if (stepNo == 1) {
                            wave1 = segment[0];
                            ampWave = segment[1];
                            curWave = blocks[0];
                        } else {
                            wave1 = MathUtil.concat(wave1, segment[0]);
                            ampWave = MathUtil.concat(ampWave, segment[1]);
                            curWave = MathUtil.concat(curWave, blocks[0]);
                        }
                        prevEnd = i4;
                        ++stepNo;
                    }
                }
                double[] charge = new double[curWave.length];
                for (i4 = 0; i4 < curWave.length; ++i4) {
                    if (i4 == 0) {
                        // Charge is summed up from dt (ms converted to s) times the ideal current.
                        // The first sample uses its own time stamp as dt, so with t = 5 ms and I =
                        // 2 A the start value is 0.01.
                        charge[i4] = curWave[i4] / 1000.0d * ampWave[i4];
                    } else {
                        charge[i4] = charge[i4 - 1] + (curWave[i4] - curWave[i4 - 1]) / 1000.0d * ampWave[i4];
                    }
                }
                double[][] idealValues;
                (idealValues = new double[4][])[0] = curWave;
                idealValues[1] = wave1;
                idealValues[2] = ampWave;
                idealValues[3] = charge;
                double[][] ideal_Values = idealValues;
                int block = 10;
                // Step averages and standard deviations are computed over blocks of 10 samples.
                // Row 0 is compared with the voltage expectations and row 2 with the current
                // expectations.
                double[][] avg_Values = averageSteps(mat, block);
                double[][] stdDev_Values = stdDevSteps(mat, block);
                double[] voltage = null, current = null, time = null, chargeData = null;
                String[] labels = mat.getLabels();
                // Columns are found by their exact label text. Any label that is missing leaves
                // the matching array null for the plots below. The current column used is channel
                // 1.
                for (int i2 = 0; i2 < labels.length; ++i2) {
                    if (labels[i2].equals("Voltage [V]")) {
                        voltage = mat.getColumn(i2);
                    } else if (labels[i2].equals(currentLabelPrefix + "1")) {
                        current = mat.getColumn(i2);
                    } else if (labels[i2].equals("Charge [C]")) {
                        chargeData = mat.getColumn(i2);
                    } else if (labels[i2].equals("Time [ms]")) {
                        time = mat.getColumn(i2);
                    }
                }
                // Short name: the part of the mat name after the first space up to and including
                // the first comma, followed by the part after the last space. For "Run M3, x Ch1"
                // this gives "M3,Ch1". The name must contain a space and a comma.
                String sName = mat.getName().substring(mat.getName().indexOf(32) + 1, mat.getName().indexOf(44) + 1) + mat.getName().substring(mat.getName().lastIndexOf(32) + 1);
                boolean specFail = false;
                boolean specFailStringVoltage = false;
                boolean specFailStringCurrent = false;
                // Only constant-level steps (type 1) are checked and reported. A step whose
                // expected voltage or current is 0 is never marked as failed.
                for (int k = 0; k < rowCount; ++k) {
                    if (((PgStatSetup) setups.get(i)).getBlockAt(k)[2][0] == 1.0d) {
                        double vExp = expected[0][k][0];
                        double cExp = expected[1][k][0];
                        double diffVoltage = avg_Values[0][k] - vExp;
                        double diffCurrent = avg_Values[2][k] - cExp;

                        // The limit is 0.2 % of the expected value. With 2.0 V expected, 2.005 V
                        // is off by 0.25 % and fails.
                        if ((vExp != 0.0d) && (cExp != 0.0d) && ((Math.abs(diffCurrent * 100.0d / cExp) > 0.2d) || (Math.abs(diffVoltage * 100.0d / vExp) > 0.2d))) {
                            // The voltage and current fail flags are set by the same combined
                            // condition. Once set, a flag stays true for all later steps of this
                            // setup.
                            specFailStringVoltage = true;
                            specFail = true;
                        }
                        if ((vExp != 0.0d) && (cExp != 0.0d) && ((Math.abs(diffCurrent * 100.0d / cExp) > 0.2d) || (Math.abs(diffVoltage * 100.0d / vExp) > 0.2d))) {
                            specFailStringCurrent = true;
                            specFail = true;
                        }
                        int tmpMode = (int) ((PgStatSetup) setups.get(i)).getBlockAt(k)[0][0];
                        dataPanel1 = dataPanel1 + dutString + "\t";
                        dataPanel2 = dataPanel2 + dutString + "\t";
                        // formatResultLines returns the voltage line at index 0 and the current
                        // line at index 1. Each call is given its own fail flag.
                        dataPanel1 = dataPanel1 + DataStore.formatResultLines(sName, tmpMode, k + 1, vExp, cExp, avg_Values[0][k], avg_Values[2][k], stdDev_Values[0][k], stdDev_Values[2][k], diffVoltage, diffCurrent, specFailStringVoltage)[0];
                        dataPanel2 = dataPanel2 + DataStore.formatResultLines(sName, tmpMode, k + 1, vExp, cExp, avg_Values[0][k], avg_Values[2][k], stdDev_Values[0][k], stdDev_Values[2][k], diffVoltage, diffCurrent, specFailStringCurrent)[1];
                    }
                }
                Signal sVoltage = new Signal();
                Signal sCurrent = new Signal();
                Signal sCharge = new Signal();
                sCurrent.setName(sName + "_" + dutString);
                sVoltage.setName(sName + "_" + dutString);
                sCharge.setName(sName + "_" + dutString);
                Signal sVoltageIdeal = new Signal();
                Signal sCurrentIdeal = new Signal();
                Signal sChargeIdeal = new Signal();
                sVoltageIdeal.setName(sName + "_" + dutString + "_exp");
                sCurrentIdeal.setName(sName + "_" + dutString + "_exp");
                sChargeIdeal.setName(sName + "_" + dutString + "_exp");
                Signal sVoltageDiff = new Signal();
                Signal sCurrentDiff = new Signal();
                Signal sChargeDiff = new Signal();
                sVoltageDiff.setName(sName + "_" + dutString);
                sCurrentDiff.setName(sName + "_" + dutString);
                sChargeDiff.setName(sName + "_" + dutString);
                sVoltage.setColumns(time, voltage);
                sCurrent.setColumns(time, current);
                sCharge.setColumns(time, chargeData);
                sVoltageIdeal.setColumns(ideal_Values[0], ideal_Values[1]);
                sCurrentIdeal.setColumns(ideal_Values[0], ideal_Values[2]);
                sChargeIdeal.setColumns(ideal_Values[0], ideal_Values[3]);
                // MathUtil.combine is used for the difference plots, so the measured columns and
                // the ideal waveforms are expected to have matching lengths, while ideal_Values[0]
                // supplies the time axis.
                sVoltageDiff.setColumns(ideal_Values[0], MathUtil.concat(voltage, ideal_Values[1]));
                sCurrentDiff.setColumns(ideal_Values[0], MathUtil.concat(current, ideal_Values[2]));
                sChargeDiff.setColumns(ideal_Values[0], MathUtil.concat(chargeData, ideal_Values[3]));
                pw2.updateSignal(0, sCurrentDiff);
                pw2.updateSignal(1, sVoltageDiff);
                pw2.updateSignal(2, sChargeDiff);
                // The measured curves are drawn gold when any step of the setup failed and lime
                // when none did. The ideal curves are always red.
                if (specFail) {
                    pw.updateSignalColor(0, sCurrent, PlotData.goldColor());
                    pw.updateSignalColor(1, sVoltage, PlotData.goldColor());
                    pw.updateSignalColor(2, sCharge, PlotData.goldColor());
                    pw.updateSignalColor(0, sCurrentIdeal, Color.red);
                    pw.updateSignalColor(1, sVoltageIdeal, Color.red);
                    pw.updateSignalColor(2, sChargeIdeal, Color.red);
                } else {
                    pw.updateSignalColor(0, sCurrent, PlotData.limeColor());
                    pw.updateSignalColor(1, sVoltage, PlotData.limeColor());
                    pw.updateSignalColor(2, sCharge, PlotData.limeColor());
                    pw.updateSignalColor(0, sCurrentIdeal, Color.red);
                    pw.updateSignalColor(1, sVoltageIdeal, Color.red);
                    pw.updateSignalColor(2, sChargeIdeal, Color.red);
                }
            }
            String frameTitle = "FrontEndTest";
            // The same header is used for both panels, and tabs separate the columns inside the
            // HTML label.
            String panelHeader1 = "<html>DUT\t" + "Module,Ch" + "\t" + "step" + "\t" + "mode" + "\t" + "exp.Value" + "\t" + "avgValue" + "\t" + "stdDev" + "\t" + "Dev in % exp.Value" + "\t" + "fail" + "</html>";
            String panelLabel1 = "Voltage";
            String panelLabel2 = "Current";
            DataStore.showTwoPanelTextWindow(2, frameTitle, panelLabel1, panelLabel2, panelHeader1, panelHeader1, dataPanel1, dataPanel2);
            pw.showWindow();
            pw2.showWindow();
        }


		/**
		 * builds array of DC results and prints table of result to text file
		 * 
		 * @param measurementDevice device that took the measurement
		 * @param connectDUT        DUT identifier; e.g. 100k
		 * @param dutsClone         DUT resistance values for calculating the
		 *                          expectation value
		 * @param rootSavePath      root-save path to reload Matlab data matrix and
		 *                          add text file
		 * @return returns TRUE for a totally passed test sequence
		 */
		private boolean evaluateDcIbn(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath) {
			boolean pass = true;
			boolean w2;

			int setupIndexArray;

			// DC string buffer
			String dataPanel1 = "";
			String dataPanel2 = "";
			String extractError;

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			// mats and setups are read from the same folder and paired by index; the loop is
			// bounded by the setup count, so fewer matrices than setups throws.
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			setupIndexArray = setups.size();

			w2 = false;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);
				double rDut = 0;
				String setupName = setup.getName2();

				extractError = extractMatSetup(mat, setup);

				// A null result from extractMatSetup ends the whole evaluation as failed, before
				// any text file is written.
				if (extractError == null)
					return false;

				String dutString = "";

				String[] tmpName = setupName.split("_");
				int tmpNameLength = tmpName.length;

				// The outer loop runs while the inner loop broke early (tmpNameLength below
				// tmpName.length), so it stops at the first DUT whose identifier appears as a
				// "_"-separated token of the setup name; later DUTs are not checked.
				for (int k = 0; k < connectDUT.length && tmpNameLength >= tmpName.length; k++) {

					for (tmpNameLength = 0; tmpNameLength < tmpName.length; tmpNameLength++) {

						if (tmpName[tmpNameLength].equals(connectDUT[k])) {

							rDut = dutsClone[k];

							dutString = tmpName[tmpNameLength];
							break;

						}
					}
				}

				// currentRange
				int currentRangeIndex = (int) setup.getBlockAt(0)[1][0];
				String currentRange = hardwareDevice.getModeName(currentRangeIndex);

				String[] measureMode = new String[setup.getTotalBlockCount()];
				String[] modes = { "NoCtrl", "Galv", "Pot" };

				for (int k = 0; k < setup.getTotalBlockCount(); k++) {
					int modeIdx = (int) setup.getBlockAt(k)[0][0];
					// The mode index from block column 0 must be 0, 1 or 2, otherwise the lookup
					// throws.
					measureMode[k] = modes[modeIdx];
				}

				// A single three-channel setup switches the output to the W2 file names for the
				// whole run.
				if (setup.getChannels() == 3)
					w2 = true;

				double[][] results;

				// buildExpectedValues must return one column per setup block; rows 0 and 1 hold
				// expected voltage and current, rows 2 and 3 the measured averages. On a mismatch
				// the remaining setups are skipped, but the partial tables are still written.
				if ((results = buildExpectedValues(setup, mat, rDut, w2))[0].length != setup.getTotalBlockCount()) {
					MathDspUtils.printTimestamped("data-setup mismatch. abort");
					break;
				}

				for (int k = 0; k < results[0].length; k++) {

					double expVoltage = results[0][k];

					double avgVoltage = results[2][k];
					double diffVoltage = Math.abs(results[0][k] - results[2][k]);
					// Relative deviation in percent, e.g. expected 1.0 V and measured 0.8 V gives
					// 20. An expected value of zero yields Infinity or NaN here.
					double relDiffVoltage = Math.abs(100.0 * (diffVoltage) / results[0][k]);

					double expCurrent = results[1][k];
					double avgCurrent = results[3][k];
					double diffCurrent = Math.abs(results[1][k] - results[3][k]);
					double relDiffCurrent = Math.abs(100.0 * (diffCurrent) / results[1][k]);

					dataPanel1 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
							+ MathDspUtils.formatScientific(expVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(avgVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(diffVoltage, 3) + "\t"
							+ MathDspUtils.formatScientific(relDiffVoltage, 3);

					dataPanel2 += dutString + "\t" + currentRange + "\t" + measureMode[k] + "\t"
							+ MathDspUtils.formatScientific(expCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(avgCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(diffCurrent, 3) + "\t"
							+ MathDspUtils.formatScientific(relDiffCurrent, 3);

					// The 25 % limit and the "X" fail mark apply only to SpgStatBase devices;
					// other devices only get their values tabulated.
					if (measurementDevice instanceof SpgStatBase) {
						if (relDiffVoltage > 25) {
							dataPanel1 += "\tX";
							pass = false;
						}
					}

					if (measurementDevice instanceof SpgStatBase) {
						if (relDiffCurrent > 25) {
							dataPanel2 += "\tX";
							pass = false;
						}
					}

					dataPanel1 += "\n";
					dataPanel2 += "\n";

				}
			}

			String headerPanel1 = "DUT\tCurRange\tMode\t\tsetValue\tavgValue\t\tDiff\t\trelDiff[%]\t\tFAIL IBN";

			if (w2) {
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "voltageDataW2", headerPanel1 + "\n" + dataPanel1);
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "currentDataW2", headerPanel1 + "\n" + dataPanel2);
			} else {
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "voltageData", headerPanel1 + "\n" + dataPanel1);
				DataStore.writeTextFile(rootSavePath, "DC_IBN", "currentData", headerPanel1 + "\n" + dataPanel2);
			}

			return pass;
		}


		/**
		 * uses AC result data to verify each passed step for this test
		 * 
		 * @param rootSavePath saving path for root and text file output
		 * @param id           ID for this run
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateTiaBw(String rootSavePath, String id) {
			boolean pass = true;

			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);
			ArrayList<FrequencySpectrum> specs = DataStore.loadSpecs(rootSavePath);

			int setupsSize = setups.size();
			double[] absValues = new double[setupsSize];
			String[] tiaBWSetting = new String[setupsSize];
			String[] tiaBWLabels = new String[] { "high", "normal", "low" };

			String dataPanel1 = "";

			for (int i = 0; i < setupsSize; i++) {

				PgStatSetup setup = setups.get(i);
				// Spectra are assumed stored setup by setup, totalSpecCount per setup, e.g. 9
				// spectra over 3 setups gives indices 3*i to 3*i+2. Only the first value of the
				// last spectrum of each setup is kept.
				int totalSpecCount = specs.size() / setupsSize;
				FrequencySpectrum[][] specsSorted = new FrequencySpectrum[setupsSize][totalSpecCount];
				for (int j = 0; j < totalSpecCount; j++) {

					specsSorted[i][j] = specs.get(totalSpecCount * i + j);
					absValues[i] = specsSorted[i][j].getAbsoluteValues()[0];
					// getTiaBandwidth must be 0, 1 or 2 to index the labels.
					tiaBWSetting[i] = tiaBWLabels[setup.getTiaBandwidth()];
				}
				dataPanel1 += "100k\u2126\t" + tiaBWSetting[i] + "\t"
						+ MathDspUtils.formatScientific(absValues[i], 3) + "\n";

			}
			// Passes only if the values rise strictly from the first to the third setup; this
			// reads indices 0 to 2 and so requires at least three setups.
			if (!(absValues[0] < absValues[1] && absValues[1] < absValues[2]))
				pass = false;

			String headerPanel1 = "DUT\tTiaBW\tAbsValue";
			DataStore.writeTextFile(rootSavePath, "TIA_BW_Test_" + id, "TIA_BW_results",
					headerPanel1 + "\n" + dataPanel1);

			return pass;
		}


		/**
		 * checks if the filtered compliance power stays below the limit
		 * 
		 * @param rootSavePath saving path for root and text file output
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateCompliancePower(String rootSavePath) {

			boolean pass = true;

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			String extractError;

			int setupsIdx = setups.size();

			for (int i = 0; i < setupsIdx; i++) {

				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				int pgStatRowCount = setup.getTotalBlockCount();
				// Mode and parameters are taken from the last block of the setup.
				int mode = (int) setup.getBlockAt(pgStatRowCount - 1)[2][0];
				double[] params = setup.getBlockAt(pgStatRowCount - 1)[3];
				double[][] dataSet = computeVoltageError(mat, mode, params);
				double[] powerSet = dataSet[2];
				// Drops the first 2000 power samples before comparing the peak against the 50
				// limit.
				double[] filteredPower = MathUtil.subArray(powerSet, 2000, 0);

				double maxPower = 50;
				if (MathUtil.absMax(filteredPower) > maxPower)
					pass = false;
			}

			return pass;
		}


		final boolean evaluateW2Bias(double[] w2Bias, String rootSavePath, String id) {
			String dataPanel1 = "";
			boolean pass = true;
			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupIndexArray = setups.size();
			double diff;
			double absRelDiff;
			String extractError;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				double w2BiasData = meanWorkVoltage(mat, false);
				// w2Bias is indexed by setup, so it needs at least as many entries as there are
				// setups.
				diff = Math.abs(w2Bias[i] - w2BiasData);

				dataPanel1 += MathDspUtils.formatScientific(w2Bias[i], 3) + "\t"
						+ MathDspUtils.formatScientific(w2BiasData, 3);

				absRelDiff = 0;

				// A zero set voltage has no relative difference; it prints "-" and can never fail.
				if (w2Bias[i] != 0)
					absRelDiff = Math.abs(diff / w2Bias[i]) * 100.0;

				if (w2Bias[i] == 0)
					dataPanel1 += "\t-";
				else
					dataPanel1 += "\t" + MathDspUtils.formatScientific(absRelDiff, 3);

				// Fails above 10 % deviation, or, for small set voltages where 10 % is below 1 mV
				// (|set| under 10 mV), when the absolute deviation exceeds 1 mV. E.g. set 5 mV,
				// measured 7 mV: 40 % fails either way.
				if (w2Bias[i] != 0 && (absRelDiff > 10 || Math.abs(0.1 * w2Bias[i]) < 1e-3 && diff > 1e-3)) {
					dataPanel1 += "\tX";
					pass = false;
				}
				dataPanel1 += "\n";
			}

			String headerPanel1 = "setVoltage [V]\tmeasVoltage [V]\t|rel.Diff| [%]\tFAIL?";
			DataStore.writeTextFile(rootSavePath, "W2_BiasCheck_" + id, "W2_BiasCheckData",
					headerPanel1 + "\n" + dataPanel1);
			return pass;
		}


		final boolean evaluateAmplitude(String rootSavePath, String id) {
			boolean pass = true;
			String dataPanel1 = "";

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupIndexArray = setups.size();
			int sampleCount;
			double frequency;
			double fSample;
			double ampSet;
			double ampMeas;
			double[] absRelDiff;
			String extractError;

			for (int i = 0; i < setupIndexArray; i++) {
				Matrix mat = mats.get(i);
				PgStatSetup setup = setups.get(i);

				extractError = extractMatSetup(mat, setup);
				if (extractError == null)
					return false;

				frequency = setup.getImpedanceLine(0)[0];
				// Block row 10 holds the sample period, so its reciprocal is the sample rate.
				fSample = 1.0 / setup.getBlockAt(0)[10][0];
				sampleCount = mat.getRowCount();

				// Impedance line column 5 is divided by 10 to give the set amplitude in volts.
				ampSet = setup.getImpedanceLine(0)[5] / 10.0;
				ampMeas = fitAmplitude(mat, frequency, fSample, sampleCount);

				absRelDiff = Statistics.relativeDifference(new double[] { ampMeas }, new double[] { ampSet });

				dataPanel1 += MathDspUtils.formatScientific(ampSet, 3) + "\t"
						+ MathDspUtils.formatScientific(ampMeas, 3) + "\t"
						+ MathDspUtils.formatScientific(absRelDiff[0], 3) + "\n";
				// Only amplitudes above 0.5 V are judged, with a 50 % limit, so small amplitudes
				// never fail.
				if (ampSet > 0.5 && absRelDiff[0] > 50.0)
					pass = false;
			}

			String headerPanel1 = "setAmp [V]\tmeas [V]\trelDiff[%]";
			DataStore.writeTextFile(rootSavePath, "Amplitude_IBN_" + id, "rawData_" + id,
					headerPanel1 + "\n" + dataPanel1);
			return pass;
		}


		/**
		 * Looks if compliance--voltage corresponds to chosen limit voltage.
		 * 
		 * @param rootSavePath      saving path for root and text file output
		 * @param measurementDevice device that took the measurement
		 * @param connectDUT        DUT identifier; e.g. 100k
		 * @param dutsClone         DUT resistance values for calculating the
		 *                          expectation value
		 * @param id                ID for this run
		 * @return returns TRUE for a totally passed test sequence
		 */
		final boolean evaluateCompliance(PGStatDevice measurementDevice, String[] connectDUT, double[] dutsClone,
				String rootSavePath, String id) {

			boolean pass = true;

			String stringResults = "";

			ArrayList<Matrix> mats = DataStore.loadMatFiles(rootSavePath);
			ArrayList<PgStatSetup> setups = dataStore.loadSetups(rootSavePath);

			int setupsIdx = setups.size();

			double[][][] avgValues = new double[setupsIdx][][];

			for (int i = 0; i < setupsIdx; i++) {

				Matrix mat = mats.get(i);
				PgStatSetup setup;
				String setupName = (setup = setups.get(i)).getName2();

				String extractError;

				if ((extractError = extractMatSetup(mat, setup)) == null)
					return false;

				int rowCount = setup.getTotalBlockCount();

				String dutString = "";
				String setupNumber = "";
				String[] tmpName = setupName.split("_");

				int tmpNameLength = tmpName.length;

				for (int k = 0; k < connectDUT.length && tmpNameLength >= tmpName.length; k++) {

					for (tmpNameLength = 0; tmpNameLength < tmpName.length; tmpNameLength++) {

						// The first name token is kept as the setup number; it is compared with
						// "009" below.
						if (tmpNameLength == 0)

							setupNumber = tmpName[tmpNameLength];

						if (tmpName[tmpNameLength].equals(connectDUT[k])) {

							dutString = tmpName[tmpNameLength];
							break;

						}
					}
				}

				// All DUTs but "10R" are averaged with parameter 20 and keep every block row.
				if (!dutString.equals("10R"))
					avgValues[i] = averageSteps(mat, 20);

				else {
					// cut-off values
					int arrayIndex_1 = 0;
					int arrayIndex_2 = 0;

					// For "10R" only two rows are printed, and two columns per row are kept,
					// chosen by device type; for other device types both indices stay 0 and the
					// same column is copied twice.
					rowCount = 2;
					avgValues[i] = averageSteps(mat, 0);

					if (measurementDevice instanceof SpgStatBase) {
						arrayIndex_1 = 3;
						arrayIndex_2 = 9;
					} else if (measurementDevice instanceof AdvancedFrontEnd) {
						arrayIndex_1 = 2;
						arrayIndex_2 = 6;
					}

					// keep only the two selected columns of each row
					double[][] tmp = new double[avgValues[i].length][];
					for (int j = 0; j < avgValues[i].length; j++) {

						tmp[j] = new double[] { avgValues[i][j][arrayIndex_1], avgValues[i][j][arrayIndex_2] };
					}
					avgValues[i] = tmp;
				}

				// Row 1 of the averaged data is treated as the compliance voltage; the loop below
				// also reads row 2, so the result must have at least three rows.
				double[] voltageAtC = MathUtil.abs(avgValues[i][1]);

				for (int g = 0; g < rowCount; g++) {

					stringResults += dutString + "\t" + MathDspUtils.formatScientific(avgValues[i][1][g], 3) + "\t"
							+ MathDspUtils.formatScientific(avgValues[i][0][g], 3) + "\t"
							+ MathDspUtils.formatScientific(avgValues[i][2][g], 3) + "\n";
				}

				// Setup "009" and the "10R" DUT are only tabulated. Otherwise each compliance
				// voltage must lie within 1 V of 10 V, e.g. 9.2 passes and 8.9 fails.
				if (!dutString.equals("10R") && !setupNumber.equals("009")) {

					for (double value : voltageAtC) {
						if (Math.abs(10 - value) > 1)
							pass = false;
					}
				}
			}

			String headerPanel1 = "DUT\tvoltCompl.\tvoltage\tcurrent";

			DataStore.writeTextFile(rootSavePath, "Compliance_IBN_" + id, "Compliance_" + id,
					headerPanel1 + "\n" + stringResults);

			return pass;
		}


	// ============================================
	// MultiMeter DMM
	// ============================================

	private void importMultimeterCsv(PGStatDevice pgstatDevice, double[] Voltages, int numberOfSamplepointsPerVoltage,
		int offsetStart, int offsetEnd, int axisValue, String timestamp, String myvs) {

	    boolean okay;
	    int status;
	    double[] MultiMeter;
	    JPanel VmeterPanel;
	    JTextField vMeter = new JTextField("W:\\Sciospec\\Data\\_Jira\\", 10);
	    JTextField[] vMeterData = new JTextField[Voltages.length];

	    VmeterPanel = new JPanel(new GridBagLayout());
	    MathDspUtils.addToGridBag(VmeterPanel, new JLabel("Import path"), 0, 0);
	    MathDspUtils.addToGridBag(VmeterPanel, vMeter, 0, 1);

	    status = JOptionPane.showConfirmDialog(null, VmeterPanel, "import DMM data from CSV", JOptionPane.OK_CANCEL_OPTION);
	    okay = (status == JOptionPane.OK_OPTION);

	    if (!okay)
		return;

	    // split the imported multimeter column into blocks of 600 samples
	    double[][] temp = splitCycles(DataStore.readTimeSeriesCsv(vMeter.getText())[1], 600);

	    MultiMeter = new double[temp.length];
	    // Each reading averages 200 samples ending 150 before the block end; for a 600-sample
	    // block that is indices 250 to 449, skipping the settling start and the tail.
	    for (int i = 0; i < temp.length; i++)
		MultiMeter[i] = Statistics.mean(MathUtil.subArray(temp[i], temp[i].length - 200 - 150, 200));

	    JFrame MultimeterData = new JFrame("MultimeterData");
	    JButton jbSubmit = new JButton("submit Data");
	    JButton jbCancel = new JButton("Cancel");
	    JPanel jpMeas1;
	    MultimeterData.setSize(400, 600);
	    jpMeas1 = new JPanel(new GridBagLayout());
	    MathDspUtils.addToGridBag(jpMeas1, new JLabel("SetVoltage"), 0, 0);
	    MathDspUtils.addToGridBag(jpMeas1, new JLabel("MeasuredVoltage"), 1, 0);

	    // MultiMeter must have at least as many blocks as Voltages has entries, otherwise this
	    // loop throws.
	    for (int i = 0; i < Voltages.length; i++) {
		vMeterData[i] = new JTextField(MathDspUtils.formatScientific(MultiMeter[i], 3), 6);
		MathDspUtils.addToGridBag(jpMeas1, new JLabel(MathDspUtils.formatScientific(Voltages[i], 3)), 0, i + 1);
		MathDspUtils.addToGridBag(jpMeas1, vMeterData[i], 1, i + 1);
	    }

	    MathDspUtils.addToGridBag(jpMeas1, jbSubmit, 0, Voltages.length + 1);
	    MathDspUtils.addToGridBag(jpMeas1, jbCancel, 0, Voltages.length + 1);

	    // The frame is shown before its content pane is set; the buttons are placed in the same
	    // grid cell.
	    MultimeterData.setVisible(true);
	    MultimeterData.setContentPane(jpMeas1);
	    MultimeterData.toFront();

	    // Submitting hands the computed readings to VoltageGainSubmitAction; cancel only hides the frame.
	    jbSubmit.addActionListener(new VoltageGainSubmitAction(this, MultimeterData, timestamp, MultiMeter, myvs, pgstatDevice, axisValue));

	    jbCancel.addActionListener(new ActionListener() {
		@Override
		public final void actionPerformed(ActionEvent e) {
		    MultimeterData.setVisible(false);
		}
	    });
	}


	final boolean evaluateVoltageGains(PGStatDevice pgstatDevice, double[] Voltages, double[] MultiMeter, double[] KeithleyStdDev, int axisValue, double[] SpecVoltage, String timestamp, boolean manual,
		boolean voltageAtC) {
	    Vector<Boolean> compensateVoltageX10 = new Vector<Boolean>();
	    compensateVoltageX10.add(false);
	    Vector<Double> IOffsets = new Vector<Double>();
	    IOffsets.add(0D);
	    Vector<Double> IGains = new Vector<Double>();
	    IGains.add(1D);
	    Vector<Boolean> compensateVoltageX1 = new Vector<Boolean>();
	    compensateVoltageX1.add(false);
	    Vector<Double> voltageOffsets = new Vector<Double>();
	    voltageOffsets.add(0D);
	    Vector<Double> voltageGains = new Vector<Double>();
	    voltageGains.add(1D);
	    Vector<Boolean> statusI = new Vector<Boolean>();
	    statusI.add(true);
	    statusI.add(true);

	    // Each set voltage needs exactly one meter reading; a mismatch logs a message and aborts
	    // before any device command.
	    if (Voltages.length != MultiMeter.length) {
		MathDspUtils.printTimestamped(CalibrationDialog.this.dataMismatchMessage);
		return false;
	    }

	    // ================================================================
	    // Auswertung
	    // ================================================================
	    Thread auswertung = new Thread("Auswertung") {
		@Override
		public final void run() {
		    String statusSetups;
		    ArrayList<Matrix> mats = DataStore.loadMatFiles(timestamp);
		    ArrayList<PgStatSetup> setups = dataStore.loadSetups(timestamp);
		    int listCount = setups.size();

		    double[] vPGstat_Keithley = null;

		    double[] vPGstat_Keithley_atC = null;

		    // Candidate gains from 0.9 to 1.1 in steps of 0.0001, about 2001 values searched by
		    // findBestGain.
		    double[] stepSize = MathUtil.rangeByIncrement(0.9, 1.1, 0.0001);
		    double[] resultAbsRel_atC = new double[Voltages.length];
		    double[] resultRealDif_atC = new double[Voltages.length];

		    // Every loaded matrix overwrites vPGstat_Keithley, so only the last setup's averaged
		    // steps are evaluated; mats and setups must be index-aligned and mats at least as long
		    // as setups.
		    for (int j = 0; j < listCount; j++) {
			Matrix m = mats.get(j);
			PgStatSetup setup = setups.get(j);
			if ((statusSetups = extractMatSetup(m, setup)) == null)
			    return;

			// Row 0 of the step averages must have one entry per set voltage, since it is indexed
			// alongside Voltages and MultiMeter below.
			vPGstat_Keithley = averageSteps(m, 20)[0];

			if (axisValue == 0 && false) {
			    vPGstat_Keithley_atC = averageSteps(m, 20)[1];
			}
		    }

		    // detect the offset and calculate the required gain
		    double[] correctedValues_Keithley = MathUtil.subtract(MultiMeter, vPGstat_Keithley);
		    // The offset is taken from the middle sample of the meter-minus-device differences,
		    // not averaged; with 5 set points it is element 2.
		    IOffsets.set(0, correctedValues_Keithley[correctedValues_Keithley.length / 2]);
		    double[] PGstatWithoutOffset = MathUtil.subtractScalar(vPGstat_Keithley, IOffsets.get(0));

		    // Raw per-point gain, saved as the uncorrected gain signal; the stored INA gain comes
		    // instead from the search in findBestGain.
		    double[] gain = MathUtil.divide(MultiMeter, PGstatWithoutOffset);
		    double[][] resultElli = findBestGain(MultiMeter, PGstatWithoutOffset, stepSize, 1);
		    IGains.set(0, resultElli[1][0]);
		    double[] resultAbsRel = resultElli[2];
		    double[] resultRealDif = resultElli[3];
		    double[] confRegion;

		    // The allowed deviation scale depends on the axis: 9e-2 for axis 1 and 9 for any other
		    // axis, passed to computeLimits with the spec values.
		    if (axisValue == 1) {

			confRegion = computeLimits(Voltages, SpecVoltage, 9e-2);
		    } else {

			confRegion = computeLimits(Voltages, SpecVoltage, 9e+0);
		    }
		    // Relative differences are rounded to three decimals and absolute ones to six, e.g.
		    // 0.0123456 becomes 0.012 and 0.000012; the rounded values are what get written and
		    // checked against the limits.
		    for (int i = 0; i < resultAbsRel.length; i++)
			resultAbsRel[i] = Math.round(resultAbsRel[i] * 1e3) / 1e3;
		    for (int j = 0; j < resultRealDif.length; j++)
			resultRealDif[j] = Math.round(resultRealDif[j] * 1e6) / 1e6;

		    Signal[] sig, GainSignal, sigForScreenshot;
		    if (!false) {
			sig = new Signal[] { new Signal(MultiMeter, resultAbsRel) };
			sigForScreenshot = new Signal[] { new Signal(Voltages, MathUtil.scale(resultRealDif, 100)), new Signal(Voltages, confRegion, "Limits") };

		    } else {
			sig = new Signal[2];
			sigForScreenshot = new Signal[3];
			sig[0] = new Signal(MultiMeter, resultAbsRel);
			sigForScreenshot[0] = new Signal(Voltages, MathUtil.scale(resultRealDif, 100), "Deviation");
			sigForScreenshot[1] = new Signal(Voltages, confRegion, "Limits");

		    }

		    GainSignal = new Signal[] { new Signal(MultiMeter, gain) };

		    if (axisValue == 0 && false) {
			correctedValues_Keithley = MathUtil.subtract(MultiMeter, vPGstat_Keithley_atC);
			voltageOffsets.set(0, correctedValues_Keithley[correctedValues_Keithley.length / 2]);

			PGstatWithoutOffset = MathUtil.subtractScalar(vPGstat_Keithley_atC, voltageOffsets.get(0));
			gain = MathUtil.divide(MultiMeter, PGstatWithoutOffset);

			resultElli = findBestGain(MultiMeter, PGstatWithoutOffset, stepSize, 0);
			voltageGains.set(0, resultElli[1][0]);

			resultAbsRel_atC = resultElli[2];
			resultRealDif_atC = resultElli[3];
			sig[1] = (new Signal(MultiMeter, resultAbsRel_atC));
			sigForScreenshot[2] = new Signal(Voltages, MathUtil.scale(resultRealDif_atC, 100), "Deviation_CE");
		    }

		    String label = "";
		    if (axisValue == 0) {
			label = "10V";
		    } else if (axisValue == 1) {
			label = "100mV";
		    }

		    String header_part1 = "setVoltage[V]\tPGstatVoltage INA[V]\t";
		    if (axisValue == 0 && false)
			header_part1 += "PGstatVoltage AtC[V]\t";
		    header_part1 += "MultimeterVoltage [V]" + "MultimeterStdDev [V]" + "absDiff [V]" + "absRelDiff[%]";
		    String part1 = "";
		    for (int i = 0; i < Voltages.length; i++) {
			part1 += MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(vPGstat_Keithley[i], 5) + "\t";
			if (axisValue == 0 && false)
			    part1 += MathDspUtils.formatScientific(vPGstat_Keithley_atC[i], 5) + "\t";
			part1 += MathDspUtils.formatScientific(MultiMeter[i], 5) + "\t";
			// The standard deviation column is written only when KeithleyStdDev is given, so rows
			// can have one column fewer than the header names.
			if (null != KeithleyStdDev)
			    part1 += MathDspUtils.formatScientific(KeithleyStdDev[i], 5) + "\t";
			part1 += MathDspUtils.formatScientific(Math.abs(resultRealDif[i]), 5) + "\t";
			part1 += MathDspUtils.formatScientific(resultAbsRel[i], 5) + "\n";

		    }

		    String header_part2 = "Measuremnt" + "\toffset [V]" + "\tGain";
		    String part2 = "";
		    part2 += "INA" + "\t" + MathDspUtils.formatScientific(IOffsets.get(0), 3) + "\t" + MathDspUtils.formatScientific(IGains.get(0), 3) + "\n";

		    if (axisValue == 0 && false)
			part2 += ("VoltageAtC" + "\t" + MathDspUtils.formatScientific(voltageOffsets.get(0), 3) + "\t" + MathDspUtils.formatScientific(voltageGains.get(0), 3) + "\n");
		    // SpecVoltage must hold at least three entries or this print throws.
		    System.out.println("Specs" + "\t" + MathDspUtils.formatScientific(SpecVoltage[0], 3) + "\t" + MathDspUtils.formatScientific(SpecVoltage[1], 3) + "\t" + MathDspUtils.formatScientific(SpecVoltage[2], 3));

		    // Any point whose absolute deviation exceeds its limit marks the INA calibration as
		    // failed, which suppresses sending gain and offset to the device.
		    for (int i = 0; i < Voltages.length; i++) {
			if (Math.abs(resultRealDif[i]) > confRegion[i]) {
			    statusI.set(0, false);
			    MathDspUtils.printTimestamped(MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(resultAbsRel[i], 3) + "\t" + MathDspUtils.formatScientific(resultRealDif[i], 3));
			}
			if (axisValue == 0 && false && Math.abs(resultRealDif_atC[i]) > confRegion[i]) {
			    statusI.set(0, false);
			    MathDspUtils.printTimestamped(MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(resultAbsRel_atC[i], 3) + "\t" + MathDspUtils.formatScientific(resultRealDif_atC[i], 3));
			}
		    }

		    System.out.println(IGains.get(0));
		    System.out.println(IOffsets.get(0));

		    // serialize messdaten
		    DataStore.writeTextFile(timestamp, "VoltageGainOffset", "MeasData_" + label, header_part1 + "\n" + part1);

		    // serialize Gain & Offset
		    DataStore.writeTextFile(timestamp, "VoltageGainOffset", "GainOffset_" + label, header_part2 + "\n" + part2);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\GainSignals_uncorrected", GainSignal);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\Differences_corrected", sigForScreenshot);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\AbsRelDifferences_corrected", sig);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\sigsForScreenshot", sigForScreenshot);

		    if (!false) {
			// =================================
			// Compensate INA
			// =================================
			if (statusI.get(0)) {
			    CalibrationDialog.this.sendWordCommand(pgstatDevice.buildGainStageValueCmd(axisValue, 0, IGains.get(0)));
			    CalibrationDialog.this.sendWordCommand(pgstatDevice.buildGainStageValueCmd(axisValue, 1, IOffsets.get(0)));
			    CalibrationDialog.this.sendWordCommand(PGStatDevice.buildSaveToEepromCmd());

			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and saveCompensationData.get(0)=true -> " + "compensated_ina.set(0, true)");
			    compensateVoltageX10.set(0, true);
			} else {
			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and saveCompensationData.get(0)=false -> " + "compensated_ina.set(0, false)");
			    compensateVoltageX10.set(0, false);
			}
			// compensate EleVoltage
			if (axisValue == 0 && false && statusI.get(1)) {
			    int nr = pgstatDevice.getRangeCount();
			    for (int i = 0; i < nr; i++) {
				CalibrationDialog.this.sendWordCommand(pgstatDevice.buildChannelGainValueCmd(3, i, 2, voltageGains.get(0)));
				CalibrationDialog.this.sendWordCommand(pgstatDevice.buildChannelGainValueCmd(3, i, 4, voltageOffsets.get(0)));
			    }
			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and " + "vGain == VOLTAGE_X1 && voltageAtC && saveCompensationData.get(1) -> " + "compensated_atC.set(0, true) " + axisValue + " == 0 && " + false + " && "
			    		+ statusI.get(1));
			    compensateVoltageX1.set(0, true);
			}
		    }
		}
	    };
	    auswertung.start();

	    // wait until auswertung thread has finished
	    try {
		// The worker thread is joined at once, so the caller blocks until evaluation ends; the
		// Vectors and single-element holders exist only because the anonymous thread cannot assign
		// captured locals.
		auswertung.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset " + "vGain == VOLTAGE_X1 && voltageAtC " + axisValue + " = 0 " + false);
	    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset " + "compensated_ina.get(0) && compensated_atC.get(0) " + compensateVoltageX10.get(0) + " &&? " + compensateVoltageX1.get(0));
	    // The result reflects only whether the INA gain and offset were sent; if the thread
	    // returned early from extractMatSetup, compensateVoltageX10 keeps its initial false.
	    return compensateVoltageX10.get(0);
	}
    }


	/**
	 * The Pruef-Test: measures the calibration test the user picks and evaluates it; the
	 * PruefProtokoll and Potentiostat buttons start it.
	 */
	final class PruefTestThread extends Thread {

		private final ConfigState inner;

		PruefTestThread(ConfigState inner, String name) {
			super(name);
			this.inner = inner;
		}

		@Override
		public final void run() {
			CalibrationTestKind kind = (CalibrationTestKind) JOptionPane.showInputDialog(CalibrationDialog.this, "Test",
					getName(), JOptionPane.QUESTION_MESSAGE, null, CalibrationTestKind.values(), CalibrationTestKind.values()[0]);
			if (kind == null)
				return;
			String rootSavePath = inner.createSavePath(ConfigState.getTestName(kind));
			inner.measureSetups(inner.calibrationSetups(kind), rootSavePath);
			inner.writeVerdict(rootSavePath, ConfigState.getTestName(kind), inner.evaluate(kind, rootSavePath));
		}
	}


	/**
	 * Firmware check: measures the extended test the user picks and evaluates it; tests that share
	 * their name with a calibration test are evaluated like it.
	 */
	final class FirmwareCheckTestThread extends Thread {

		private final ConfigState inner;

		FirmwareCheckTestThread(ConfigState inner, String name) {
			super(name);
			this.inner = inner;
		}

		@Override
		public final void run() {
			ExtendedTestKind kind = (ExtendedTestKind) JOptionPane.showInputDialog(CalibrationDialog.this, "Test",
					getName(), JOptionPane.QUESTION_MESSAGE, null, ExtendedTestKind.values(), ExtendedTestKind.values()[0]);
			if (kind == null)
				return;
			String name = inner.getFirmwareTestName(kind);
			int[] dutIndices = inner.firmwareTestSettings(kind);
			String rootSavePath = inner.createSavePath(name);
			inner.measureSetups(inner.createTestSetups(kind, dutIndices, 1, inner.duts, inner.w2Bias, inner.amplitude,
					inner.setValuesXDAC, inner.setValuesXDAC_Check, inner.getFirmwareSteps(kind)), rootSavePath);

			String[] labels = new String[dutIndices.length];
			double[] values = new double[dutIndices.length];
			for (int i = 0; i < dutIndices.length; i++) {
				labels[i] = Multiplexer.getMuxNumber(dutIndices[i]);
				values[i] = inner.duts[dutIndices[i]];
			}
			// epsilon limits per HR and HS DAC: 0.1 % of the voltage range (10 V, 100 mV) or of
			// the current range (rows 1 to 9)
			PGStatDevice device = measurementDevice != null ? measurementDevice : hardwareDevice;
			double[][] thresholds = new double[9][];
			for (int i = 0; i < thresholds.length; i++) {
				double limit = kind == ExtendedTestKind.EPSILON_VOLTAGE_TEST ? (i == 0 ? 10e-3 : 100e-6)
						: 1e-3 * device.getCurrentRangeValue(i + 1);
				thresholds[i] = new double[] {limit, limit};
			}
			boolean pass;
			switch (kind) {
				case RAMP_HR_TEST:
				case RAMP_HS_TEST:
					pass = helper.runRampTest(labels, values, rootSavePath, name);
					break;
				case LINECHANGE_CONST_TEST:
					pass = helper.runSetupTest(rootSavePath, 1);
					break;
				case LINECHANGE_CYCLIC_TEST:
					pass = helper.runSetupTest(rootSavePath, 2);
					break;
				case EPSILON_VOLTAGE_TEST:
				case EPSILON_CURRENT_TEST:
					pass = helper.runEpsilonTest(thresholds, rootSavePath, name);
					break;
				default:
					pass = inner.evaluate(CalibrationTestKind.valueOf(kind.name()), rootSavePath);
			}
			inner.writeVerdict(rootSavePath, name, pass);
		}
	}


	/**
	 * IBN test (commissioning): runs every step of the procedure in order, from device ID and MAC
	 * address to the measured tests, each in its own folder with its verdict.
	 */
	final class CommissioningTestThread extends Thread {

		private final ConfigState inner;

		CommissioningTestThread(ConfigState inner, String name) {
			super(name);
			this.inner = inner;
		}

		@Override
		public final void run() {
			PGStatDevice device = measurementDevice != null ? measurementDevice : hardwareDevice;
			for (TestType step : TestType.values()) {
				String rootSavePath = inner.createSavePath("IBN_" + step);
				int[] dutIndices = inner.getChannelSettings(step);
				int chEn = step == TestType.DC_TEST_CH2 || step == TestType.TIA_CAPLOAD_CH2 ? 3 : 1;
				Object[][] setups = inner.buildSetups(step, dutIndices, chEn, inner.duts, inner.w2Bias, ConfigState.getGainRanges(step));
				if (setups != null)
					inner.measureSetups(setups, rootSavePath);

				String[] labels = new String[dutIndices.length];
				double[] values = new double[dutIndices.length];
				for (int i = 0; i < dutIndices.length; i++) {
					labels[i] = Multiplexer.getMuxNumber(dutIndices[i]);
					values[i] = inner.duts[dutIndices[i]];
				}
				String id = step.toString();
				boolean pass;
				switch (step) {
					case DEVICE_ID:
						String deviceId = JOptionPane.showInputDialog(CalibrationDialog.this, "Device ID");
						pass = deviceId != null && dataStore.sendDeviceId(deviceId);
						break;
					case MAC_ADRESS:
						String mac = dataStore.getMacAddress();
						pass = mac != null && DataStore.writeTextFile(rootSavePath, "", "MacAddress", mac);
						break;
					case NTC_TEST:
						pass = helper.runNtcTest(device, rootSavePath);
						break;
					case DC_TEST:
					case DC_TEST_CH2:
						pass = helper.evaluateDcIbn(device, labels, values, rootSavePath);
						break;
					case COMPLIANCE_TEST:
						pass = helper.evaluateCompliance(device, labels, values, rootSavePath, id);
						break;
					case TIA_BW_TEST:
						pass = helper.evaluateTiaBw(rootSavePath, id);
						break;
					case AMPLITUDE_TEST:
						pass = helper.evaluateAmplitude(rootSavePath, id);
						break;
					case W2_BIAS_TEST:
						pass = helper.evaluateW2Bias(inner.w2Bias, rootSavePath, id);
						break;
					case CTRLAMP_INTEGRATOR_TEST:
						pass = helper.runIntegratorTest(rootSavePath, id);
						break;
					case CTRLAMP_BW_TEST:
						pass = helper.runCtrlAmpBandwidthTest(rootSavePath, id);
						break;
					case VOLTAGE_GAINSTAGE_TEST:
						pass = helper.runVoltageGainstageTest(rootSavePath, id);
						break;
					case TIA_CAPLOAD_CH1:
					case TIA_CAPLOAD_CH2:
						pass = helper.runTiaCapLoadTest(rootSavePath, id);
						break;
					case FRONTEND_RELAIS_TEST:
						pass = helper.runFrontendRelaisTest(rootSavePath, id, false);
						break;
					case PULSE_TEST:
						pass = helper.checkPulseTest(rootSavePath, id, new double[] {1.0, 0.001});
						break;
					default:
						// LOG_LUT and RE_INPUT_BIAS have no measurement of their own here
						pass = true;
				}
				inner.writeVerdict(rootSavePath, "IBN_" + step, pass);
			}
		}
	}


	/**
	 * Automated tests: measures every calibration test in order; each one is evaluated by an
	 * analysis step while the device view shows its progress.
	 */
	final class AutomatedTestsThread extends Thread {

		private final ConfigState inner;

		AutomatedTestsThread(ConfigState inner, String name) {
			super(name);
			this.inner = inner;
		}

		@Override
		public final void run() {
			for (CalibrationTestKind kind : CalibrationTestKind.values()) {
				String rootSavePath = inner.createSavePath(ConfigState.getTestName(kind));
				Object[][] setups = inner.calibrationSetups(kind);
				AnalysisStep step = new AnalysisStep(inner, kind, rootSavePath);
				if (setups == null) {
					// tests that only talk to the device (NTC, log table, input bias)
					step.analyze(rootSavePath);
					continue;
				}
				inner.measureSetups(setups, rootSavePath);
				Thread analysis = new Thread(new CalibrationAnalysisTask(step), "Analysis");
				analysis.start();
				try {
					analysis.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}


	/**
	 * Starts test runs and creates the setups for the tests.
	 */
	final class ConfigState {


		/** The dialog; the test threads and analysis steps reach the controller through it. */
		final CalibrationDialog outer = CalibrationDialog.this;

		/**
		 * Reference DUT values [Ohm] in mux config order (Multiplexer.getMuxNumber): 0.1R to 1GR,
		 * Open, Short, W2_Open.
		 */
		final double[] duts = {0.1, 1.0, 10.0, 100.0, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, Double.POSITIVE_INFINITY, 0.0, Double.POSITIVE_INFINITY};

		/** W2 bias, AC amplitude, DAC and voltage set values [V] of the tests. */
		final double[] w2Bias = {-1.0, 0.0, 1.0};

		final double[] amplitude = {0.01, 0.1, 1.0};

		final double[] setValuesXDAC = MathUtil.linspace(-9.5, 9.5, 9);

		final double[] setValuesXDAC_Check = MathUtil.linspace(-9.0, 9.0, 7);

		final double[] voltageSetValues_x1 = MathUtil.linspace(-9.5, 9.5, 9);

		final double[] voltageSetValues_x100 = MathUtil.linspace(-0.095, 0.095, 9);

		/** Time [ms] per set value of the gain offset setups. */
		final int stepTime = 2000;

		/**
		 * Time [ms] per set value of the HR DAC setups: at their 1 s interval more samples than
		 * their evaluation discards (75).
		 */
		final int hrDacStepTime = 80000;


		private ConfigState() {
		}


		/**
		 * Folder of one test run in the first save directory: test name, device name and time.
		 */
		final String createSavePath(String testName) {
			return controller2.getSaveDirectories()[0] + File.separator + testName + "_" + deviceName + "_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		}


		/**
		 * Measures the rows one after the other through the controller's streamer, saved into
		 * rootSavePath (one folder per setup, named with its run number first, as DataStore reads
		 * them); each setup is added to the data tree. Rows the builders left empty (device without
		 * that function) are skipped. A run is over when the device reports line 0, at the latest
		 * 10 s after the sum of its block times; then the controller saves its data.
		 */
		final void measureSetups(Object[][] setups, String rootSavePath) {
			if (setups == null)
				return;
			String dataDir = controller2.getSaveDirectories()[0];
			boolean autoSave = controller2.getAutoSaveFlags()[0];
			controller2.getSaveDirectories()[0] = rootSavePath + File.separator;
			controller2.getAutoSaveFlags()[0] = true;
			int number = 0;
			for (Object[] row : setups) {
				if (row == null || row[0] == null)
					continue;
				PgStatSetup setup = (PgStatSetup) row[0];
				setup.setName(String.format("%03d_", number++) + setup.getName2());
				int polls = 100;
				for (int k = 0; k < setup.getTotalBlockCount(); k++)
					polls += (int) (setup.getBlockAt(k)[4][0] / 100);
				controller2.getMainWindow().getDeviceView().getData().addSetup(setup);
				// no stale line state from the run before
				hardwareDevice.setCurrentLine(257);
				hardwareDevice.setLineStatus(0);
				controller2.runSetups(row);
				while ((hardwareDevice.getLineStatus() != 1 || hardwareDevice.getCurrentLine() != 0) && polls-- > 0)
					MathDspUtils.sleepMillis(100);
				MainController.streamer.requestStop();
				try {
					// the controller writes the matrices once its streamer has ended
					controller2.pgStatCollector.get();
				} catch (InterruptedException | java.util.concurrent.ExecutionException e) {
					return;
				}
			}
			controller2.getSaveDirectories()[0] = dataDir;
			controller2.getAutoSaveFlags()[0] = autoSave;
		}


		/**
		 * Setups of a calibration test: its DUTs (setup indices) with one current range (test step)
		 * each; the Ch2 tests run on both channels.
		 */
		final Object[][] calibrationSetups(CalibrationTestKind kind) {
			int chEn = kind.name().contains("CH2") ? 3 : 1;
			return buildSetups(kind, getSetupIndices(kind), chEn, duts, w2Bias, amplitude,
					kind.name().startsWith("HRDAC") ? hrDacStepTime : stepTime, setValuesXDAC, setValuesXDAC_Check, voltageSetValues_x1, voltageSetValues_x100, stepTime, getTestSteps(kind),
					voltageSetValues_x1, voltageSetValues_x100);
		}


		/**
		 * Evaluates the saved measurement of a calibration test; the calibrations write their gain
		 * and offset values to the device. Tests that need external meter readings import them
		 * (voltage gain) or are only measured and saved.
		 */
		final boolean evaluate(CalibrationTestKind kind, String rootSavePath) {
			PGStatDevice device = measurementDevice != null ? measurementDevice : hardwareDevice;
			String id = getTestName(kind);
			int[] dutIndices = getSetupIndices(kind);
			int[] ranges = getTestSteps(kind);
			String[] labels = new String[dutIndices.length];
			double[] values = new double[dutIndices.length];
			double[][] thresholds = new double[dutIndices.length][];
			for (int i = 0; i < dutIndices.length; i++) {
				// the RE input bias config (14) has no reference DUT
				if (dutIndices[i] >= duts.length)
					continue;
				labels[i] = Multiplexer.getMuxNumber(dutIndices[i]);
				values[i] = duts[dutIndices[i]];
				// 0.1 % of the value, at least 0.1 % of the current range (HEAT_UP has none)
				if (ranges.length > 0)
					thresholds[i] = new double[] {0.1, 1e-3 * device.getCurrentRangeValue(ranges[Math.min(i, ranges.length - 1)])};
			}
			switch (kind) {
				case CURRENT_GAIN_OFFSET_CH1:
				case CURRENT_GAIN_OFFSET_CH2:
					return helper.compensateCurrentRanges(device, labels, values, rootSavePath, thresholds, false);
				case CURRENT_GAIN_OFFSET_CH1_CHECK:
				case CURRENT_GAIN_OFFSET_CH2_CHECK:
					return helper.checkCurrentRanges(device, labels, values, rootSavePath, thresholds);
				case HRDAC_GAIN_OFFSET:
					return helper.runDacGainOffsetTest(device, rootSavePath, setValuesXDAC, 1, new double[] {0.1, 100e-6}, false);
				case HSDAC_GAIN_OFFSET:
					return helper.runDacGainOffsetTest(device, rootSavePath, setValuesXDAC, 2, new double[] {0.1, 100e-6}, false);
				case DC_TEST_CH1:
				case DC_TEST_CH2:
				case DC_TEST_HS_CH1:
				case DC_TEST_HS_CH2:
					return !ArrayUtils.contains(helper.evaluateDcSetpointData(device, labels, values, rootSavePath, id), false);
				case COMPLIANCE_CURRENT_TEST:
					return helper.runComplianceTest(device, labels, 0, rootSavePath, id);
				case COMPLIANCE_VOLTAGE_TEST:
					return helper.runComplianceTest(device, labels, 1, rootSavePath, id);
				case AMPLITUDE_GAIN_OFFSET:
					return !ArrayUtils.contains(helper.evaluateAcAmplitudeFromMatrices(device, new double[] {1.0, 0.001}, rootSavePath, id, false), false);
				case PULSE_TEST:
					return helper.checkPulseTest(rootSavePath, id, new double[] {1.0, 0.001});
				case TIA_BW_TEST:
					return helper.checkTiaBandwidth(rootSavePath, id);
				case CTRLAMP_INTEGRATOR_TEST:
					return helper.runIntegratorTest(rootSavePath, id);
				case CTRLAMP_BW_TEST:
					return helper.runCtrlAmpBandwidthTest(rootSavePath, id);
				case VOLTAGE_GAINSTAGE_TEST:
					return helper.runVoltageGainstageTest(rootSavePath, id);
				case W2_BIAS_GAIN_OFFSET_TEST:
					return helper.checkW2Bias(w2Bias, rootSavePath, id);
				case NTC_TEST:
					return helper.runNtcTest(device, rootSavePath);
				case VOLTAGE_GAIN_OFFSET_X1:
					helper.importMultimeterCsv(device, voltageSetValues_x1, 600, 0, 0, 0, rootSavePath, id);
					return true;
				case VOLTAGE_GAIN_OFFSET_X100:
					helper.importMultimeterCsv(device, voltageSetValues_x100, 600, 0, 0, 1, rootSavePath, id);
					return true;
				default:
					// HEAT_UP, LOG_LUT, RE_INPUT_BIAS, IMPEDANCE_TEST and the meter checks: the
					// data are saved for inspection
					return true;
			}
		}


		/**
		 * Writes the verdict of a test into its folder.
		 */
		final void writeVerdict(String rootSavePath, String testName, boolean pass) {
			DataStore.writeTextFile(rootSavePath, "", "Result", testName + "\t" + (pass ? "PASS" : "FAIL"));
		}


		/**
		 * Starts the test thread.
		 */
		private void startTestThread() {
			// The test thread is started once per call; nothing here prevents a second concurrent
			// run.
			new PruefTestThread(this, "Pruef-Test").start();
		}


		/**
		 * Helper to conveniently create setups for the basic calibration test type.
		 * 
		 * @param testKind            Type of test
		 * @param dutIndices          DUT indices to used for biasing
		 * @param chEn                Enables channel 1 and 2
		 * @param duts                Array containing DUT resistor values
		 * @param w2Bias              W2 bias values
		 * @param amplitude           Amplitude values
		 * @param setValuesXDAC       Dac set values
		 * @param setValuesXDAC_Check Dac check values
		 * @param gainRanges          Gain Range
		 * 
		 * @return Array of Arrays holding setup definitions.
		 */
		final Object[][] createTestSetups(ExtendedTestKind testKind, int[] dutIndices, int chEn, double[] duts,
				double[] w2Bias, double[] amplitude, double[] setValuesXDAC, double[] setValuesXDAC_Check,
				int[] gainRanges) {

			// Line-change tests use only the first DUT index and build a single setup.
			if (testKind.equals(ExtendedTestKind.LINECHANGE_CONST_TEST))
				return new Object[][] { { SetupBuilder
						.createLineChangeConstSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0])) } };

			else if (testKind.equals(ExtendedTestKind.LINECHANGE_CYCLIC_TEST))
				return new Object[][] { { SetupBuilder
						.createLineChangeCyclicSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0])) } };

			else if (testKind.equals(ExtendedTestKind.RAMP_HR_TEST)) {
				Object[][] setups = new Object[dutIndices.length][];
				for (int i = 0; i < dutIndices.length; i++) {
					// The ramp tests differ only in the last argument, 1 for HR and 2 for HS;
					// gainRanges must have one entry per DUT index.
					setups[i] = new Object[] { setupFactory.buildRampTest(hardwareDevice, chEn,
							duts[dutIndices[i]], dutIndices[i], Multiplexer.getMuxNumber(dutIndices[i]), 0, gainRanges[i], 1) };
				}
				return setups;
			}

			else if (testKind.equals(ExtendedTestKind.RAMP_HS_TEST)) {
				Object[][] setups = new Object[dutIndices.length][];
				for (int i = 0; i < dutIndices.length; i++) {
					setups[i] = new Object[] { setupFactory.buildRampTest(hardwareDevice, chEn,
							duts[dutIndices[i]], dutIndices[i], Multiplexer.getMuxNumber(dutIndices[i]), 0, gainRanges[i], 2) };
				}
				return setups;
			} else if (testKind.equals(ExtendedTestKind.EPSILON_VOLTAGE_TEST)) {
				// Four epsilon-voltage setups cover both DAC selections 1 and 2, each with the
				// flag 0 and 1, all on the first DUT and first gain range.
				Object[][] setups = new Object[4][];
					setups[0] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0]), 2, 1, 0, gainRanges[0]) };
					setups[1] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0]), 2, 1, 1, gainRanges[0]) };
					setups[2] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0]), 2, 2, 0, gainRanges[0]) };
					setups[3] = new Object[] {
							SetupBuilder.createEpsilonSetup(hardwareDevice, Multiplexer.getMuxNumber(dutIndices[0]), 2, 2, 1, gainRanges[0]) };
				return setups;

			} else if (testKind.equals(ExtendedTestKind.EPSILON_CURRENT_TEST)) {
				int[] dacCurrent = new int[] { 1, 2 };

				// Two setups per DUT: all DUTs with DAC current 1 first, then all with DAC current
				// 2, so setup k*n+i belongs to DUT i.
				Object[][] setups = new Object[dutIndices.length << 1][];
				for (int k = 0; k < 2; k++) {
					for (int i = 0; i < dutIndices.length; i++) {
						setups[k * dutIndices.length
								+ i] = new Object[] { SetupBuilder.createEpsilonSetup(hardwareDevice,
										Multiplexer.getMuxNumber(dutIndices[i]), 1, dacCurrent[k], 0, gainRanges[i]) };

					}
				}
				return setups;
			} else {
				CalibrationTestKind calTest = null;

				// The matching is done by enum name. If no CalibrationTestKind shares the name,
				// calTest stays null and is passed on as null.
				for (CalibrationTestKind k : CalibrationTestKind.values())
					if (k.toString().equals(testKind.toString()))
							calTest = k;

				return buildSetups(calTest, dutIndices, chEn, duts, w2Bias, amplitude, 0, setValuesXDAC,
						setValuesXDAC_Check, null, null, 0, gainRanges, null, null);
			}
		}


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
                        // Unlike the compliance tests above, this builder also takes channelCount
                        // and no mode argument; the check variants below build identical setups.
                        setups[i] = new Object[]{setupFactory.buildCurrentGainsOffsets(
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
                        setups[i] = new Object[]{setupFactory.buildCurrentGainsOffsets(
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


		/**
		 * Generates all the settings needed for the testcases.
		 * 
		 * @param testMode   specifies the testcase that will be run
		 * @param dutIndices DUT selection vector
		 * @param chEn       the desired channels that should be enabled
		 * @param duts       values of the DUTs, indexed by the DUT indices
		 * @param w2Bias     bias values for the W2 port, one setup per value
		 * @param gainRanges the desired gain ranges for the calculation
		 * @return the setups for the testcase, or null for a testcase without setups
		 */
		final Object[][] buildSetups(TestType testMode, int[] dutIndices, int chEn, double[] duts, double[] w2Bias, int[] gainRanges) {

			// Stays null for test types without a case below, such as NTC_TEST, LOG_LUT,
			// DEVICE_ID, MAC_ADRESS and RE_INPUT_BIAS.
			Object[][] setups = null;
			
			int[] settings_ctrlAmp;
			
			switch(testMode){
			case COMPLIANCE_TEST:
				// One setup per DUT index; gainRanges must be at least as long as dutIndices
				// because gainRanges[i] is paired with dutIndices[i].
				setups=new Object[dutIndices.length][];
				for(int i=0;i<dutIndices.length;i++){
					Object[] tmpSetup = {setupFactory.createComplianceSetup(hardwareDevice,chEn,dutIndices[i],
				    										Multiplexer.getMuxNumber(dutIndices[i]), gainRanges[i],1)};
					setups[i]=tmpSetup;
				}
			    
				break;
			case AMPLITUDE_TEST:
				// Three amplitude steps from 0.5 to 5.0 give three setups, all using the first
				// gain range.
				double[] settings_amps = MathUtil.linspace(0.5, 5.0, 3);
				setups=new Object[settings_amps.length][];
				for(int i=0;i<settings_amps.length;i++){
					Object[] tmpSetup = {setupFactory.buildAmpCheck(hardwareDevice, chEn, settings_amps[i],gainRanges[0])};
					setups[i] = tmpSetup;
				}
				break;
			case DC_TEST:
				setups=new Object[dutIndices.length][];
				for(int i=0;i<dutIndices.length;i++){
					// duts is indexed by the DUT index, not by the loop position, so it must cover
					// the largest index in dutIndices.
					Object[] tmpSetup = {setupFactory.buildComplianceSetup(hardwareDevice, chEn, duts[dutIndices[i]], dutIndices[i], Multiplexer.getMuxNumber(dutIndices[i]),gainRanges[i])};
					setups[i] = tmpSetup;
				}
			    
				break;
			case DC_TEST_CH2:
				setups=new Object[dutIndices.length][];
				for(int i=0;i<dutIndices.length;i++){
					// Channel enable is fixed to 3 here instead of chEn, so the channel-2 variant
					// ignores the caller's channel selection.
					Object[] tmpSetup = {setupFactory.buildComplianceSetup(hardwareDevice, 3, duts[dutIndices[i]], dutIndices[i], Multiplexer.getMuxNumber(dutIndices[i]),gainRanges[i])};
					setups[i] = tmpSetup;
				}
				break;
			case TIA_BW_TEST:
				// Three bandwidth settings are measured on the first DUT only; dutIndices must not
				// be empty.
				int[] settings_idx ={0,1,2};
				setups=new Object[settings_idx.length][];
				for(int i=0;i<settings_idx.length;i++){
					Object[] tmpSetup = {setupFactory.buildTiaBandwidthTest(hardwareDevice, chEn, dutIndices[0] , Multiplexer.getMuxNumber(dutIndices[0]),settings_idx[i],gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case PULSE_TEST: {
				setups=new Object[1][];
				Object[] tmpSetup = {setupFactory.buildPulseModeSetup(hardwareDevice, chEn, dutIndices[0] ,Multiplexer.getMuxNumber(dutIndices[0]),gainRanges[0])};
				setups[0] = tmpSetup;
				break;
			}
			case W2_BIAS_TEST:
				// The number of setups follows the length of w2Bias, but each setup is built from
				// the first gain range alone.
				setups=new Object[w2Bias.length][];
				for(int i=0;i<w2Bias.length;i++){
					Object[] tmpSetup = {setupFactory.buildBiasCheckWide(hardwareDevice, gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case CTRLAMP_INTEGRATOR_TEST:
				// Two integrator settings, 0 and 1, each with the fixed value 20000 passed to the
				// builder.
				setups=new Object[2][];
				settings_ctrlAmp = new int[]{0,1};
				for(int i=0;i<2;i++){
					Object[] tmpSetup = {setupFactory.buildCtrlAmpConfigTest(hardwareDevice, chEn, 0, settings_ctrlAmp[i], 0,20000, gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case CTRLAMP_BW_TEST:
				setups=new Object[3][];
				settings_ctrlAmp = new int[]{0,1,2};
				for(int i=0;i<3;i++){
					Object[] tmpSetup = {setupFactory.buildCtrlAmpBandwidthTest(hardwareDevice, chEn, settings_ctrlAmp[i], gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case VOLTAGE_GAINSTAGE_TEST:
				setups=new Object[4][];
				
				// Each gain stage setting appears twice, giving four setups in the order 0, 0, 1,
				// 1.
				int[] settings_vga = {0,0,1,1};
				for(int i=0;i<4;i++){
					Object[] tmpSetup = {setupFactory.buildVoltageGainMeasTest(hardwareDevice, chEn, settings_vga[i], gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case TIA_CAPLOAD_CH1:
				// Fixed at 20 setups, so dutIndices and gainRanges must both hold at least 20
				// entries.
				setups=new Object[20][];
				for(int i=0;i<20;i++){
					Object[] tmpSetup = {setupFactory.createCapLoadSetup(hardwareDevice, chEn, dutIndices[i], gainRanges[i])};
					setups[i] = tmpSetup;
				}
				
				break;
			case TIA_CAPLOAD_CH2:
				setups=new Object[20][];
				for(int i=0;i<20;i++){
					// Same as the channel-1 case but with channel enable fixed to 3.
					Object[] tmpSetup = {setupFactory.createCapLoadSetup(hardwareDevice, 3, dutIndices[i], gainRanges[i])};
					setups[i] = tmpSetup;
				}
				break;
				case FRONTEND_RELAIS_TEST:
					// Four relay setups, with the loop index passed as the relay selector.
					setups=new Object[4][];
					for(int i=0;i<4;i++){
						Object[] tmpSetup = {setupFactory.buildRelaisCheck(hardwareDevice, gainRanges[0],i)};
						setups[i] = tmpSetup;
					}
					break;
			default:
				break;
			}
			
			return setups;
		}


		/**
		 * Set the correct multiplexer channels for the selected test case.
		 * 
		 * @param testMode the testcase whose channels will be determined
		 * @return the correct channels for the selected test
		 */
		private int[] getChannelSettings(TestType testMode) {
			
			switch(testMode){
			case COMPLIANCE_TEST:
				// Nine entries, one per gain range returned by getGainRanges for the same test;
				// channel 9 appears twice.
				return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
			case AMPLITUDE_TEST:
				return new int[]{5};
			case DC_TEST:
				return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
			case DC_TEST_CH2:
				return new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9};
			case TIA_BW_TEST:
				return new int[]{6};
			case PULSE_TEST:
				return new int[]{5};
			case W2_BIAS_TEST:
				return new int[]{11};
			case CTRLAMP_INTEGRATOR_TEST:
				return new int[]{4};
			case CTRLAMP_BW_TEST:
				return new int[]{11};
			case VOLTAGE_GAINSTAGE_TEST:
				return new int[]{4}; 
			case TIA_CAPLOAD_CH1:
				// Twenty identical entries, matching the twenty setups built for the capacitive
				// load tests.
				int[] tmp_mux_settings = new int[20];
				for(int i=0;i<20;i++) tmp_mux_settings[i] = 6;
				
				return tmp_mux_settings;
			case TIA_CAPLOAD_CH2:
				tmp_mux_settings = new int[20];
				for(int i=0;i<20;i++) tmp_mux_settings[i] = 6;
				
				return tmp_mux_settings;
			case FRONTEND_RELAIS_TEST:
				return new int[]{4};
			case NTC_TEST:
				return new int[]{3};
			case LOG_LUT:
				return new int[]{3};
			case RE_INPUT_BIAS:
				return new int[]{4};
			case DEVICE_ID:
				return new int[]{3};
			case MAC_ADRESS:
				return new int[]{3};
			default:
				// Unlisted test types get an empty array rather than null.
				return new int[]{};
			}
		}


		/**
		 * Set the correct gain ranges for the desired testcase.
		 * 
		 * @param testMode The test case
		 * @return The correct gain ranges for the selected test
		 */
		private static int[] getGainRanges(TestType testMode) {
			
			// Remains null for any test type not listed, so callers must check before indexing.
			int[] gainRanges = null;
			
			switch(testMode){
				case COMPLIANCE_TEST:
					// Gain ranges 1 to 9 pair by position with the nine entries from
					// getChannelSettings for the same test.
					gainRanges = new int[]{1,2,3,4,5,6,7,8,9};
					break;
				case AMPLITUDE_TEST:
					gainRanges = new int[]{3};
					break;
				case DC_TEST:
					gainRanges = new int[]{1,2,3,4,5,6,7,8,9};
					break;
				case DC_TEST_CH2:
					gainRanges = new int[]{1,2,3,4,5,6,7,8,9};
					break;
				case TIA_BW_TEST:
					gainRanges = new int[]{5};
					break;
				case PULSE_TEST:
					gainRanges = new int[]{3};
					break;
				case W2_BIAS_TEST:
					gainRanges = new int[]{3};
					break;
				case CTRLAMP_INTEGRATOR_TEST:
					gainRanges = new int[]{3};
					break; 
				case CTRLAMP_BW_TEST:
					gainRanges = new int[]{3};
					break;
				case VOLTAGE_GAINSTAGE_TEST:
					gainRanges = new int[]{3};
					break;
				case TIA_CAPLOAD_CH1:
					gainRanges = new int[20];
					// Twenty entries of range 5, one for each capacitive load setup.
					for(int i=0;i<20;i++) gainRanges[i] = 5;
					break;
				case TIA_CAPLOAD_CH2:
					gainRanges = new int[20];
					for(int i=0;i<20;i++) gainRanges[i] = 5;
					
					break;
				case NTC_TEST:
					gainRanges = new int[]{0};
					break;
				case LOG_LUT:
					gainRanges = new int[]{0};
					break;
				case DEVICE_ID:
					gainRanges = new int[]{0};
					break;
				case MAC_ADRESS:
					gainRanges = new int[]{0};
					break;
				case FRONTEND_RELAIS_TEST:
					gainRanges = new int[]{1};
					break;
				case RE_INPUT_BIAS:
					gainRanges = new int[]{0};
					break;
				default:
					break;
				}
			
			return gainRanges;
		}
    }
}
