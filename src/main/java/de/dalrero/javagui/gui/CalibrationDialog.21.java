package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.tester.DeviceTester;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.SpgStat2301;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.tester.Multiplexer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class CalibrationDialog extends JDialog implements ActionListener {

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
	ProgressDialog controller;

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
		FRONTEND_RELAIS_TEST
	}

	Multiplexer tester = new Multiplexer();
	DeviceTester measurement;

	/**
	 * Helper class that selects the values that are needed to create the hardware settings
	 * for the selected test cases.
	 */
	final class ConfigState {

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
				    										Multiplexer.getDutMuxSetting(dutIndices[i]), gainRanges[i],1)};
					setups[i]=tmpSetup;
				}
			    
				break;
			case AMPLITUDE_TEST:
				// Three amplitude steps from 0.5 to 5.0 give three setups, all using the first
				// gain range.
				double[] settings_amps = MathUtil.valueRange(0.5, 5.0, 3);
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
					Object[] tmpSetup = {setupFactory.buildComplianceSetup(hardwareDevice, chEn, duts[dutIndices[i]], dutIndices[i], Multiplexer.getDutMuxSetting(dutIndices[i]),gainRanges[i])};
					setups[i] = tmpSetup;
				}
			    
				break;
			case DC_TEST_CH2:
				setups=new Object[dutIndices.length][];
				for(int i=0;i<dutIndices.length;i++){
					// Channel enable is fixed to 3 here instead of chEn, so the channel-2 variant
					// ignores the caller's channel selection.
					Object[] tmpSetup = {setupFactory.buildComplianceSetup(hardwareDevice, 3, duts[dutIndices[i]], dutIndices[i], Multiplexer.getDutMuxSetting(dutIndices[i]),gainRanges[i])};
					setups[i] = tmpSetup;
				}
				break;
			case TIA_BW_TEST:
				// Three bandwidth settings are measured on the first DUT only; dutIndices must not
				// be empty.
				int[] settings_idx ={0,1,2};
				setups=new Object[settings_idx.length][];
				for(int i=0;i<settings_idx.length;i++){
					Object[] tmpSetup = {setupFactory.buildTiaBandwidthTest(hardwareDevice, chEn, dutIndices[0] , Multiplexer.getDutMuxSetting(dutIndices[0]),settings_idx[i],gainRanges[0])};
					setups[i] = tmpSetup;
				}
				
				break;
			case PULSE_TEST: {
				setups=new Object[1][];
				Object[] tmpSetup = {setupFactory.buildPulseModeSetup(hardwareDevice, chEn, dutIndices[0] ,Multiplexer.getDutMuxSetting(dutIndices[0]),gainRanges[0])};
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

	SetupBuilder setupFactory = new SetupBuilder();
	private ConfigState helper2 = new ConfigState();

	/**
	 * Constructor
	 * 
	 * @param parent the parent MainController
	 */
	public CalibrationDialog(MainController parent) {

		// The title is shown on the dialog frame; the parent frame keeps this dialog above the
		// main window.
		super(parent.getMainFrame(), "TestStation");
		
		this.controller2 = parent;
		
		// SpgStatBase and SpgStat2301 devices are measured directly, so measurementDevice stays
		// null for them.
		if (parent.getConnection().getDevice() instanceof SpgStatBase || parent.getConnection().getDevice() instanceof SpgStat2301) {
			this.hardwareDevice = (PGStatDevice) parent.getConnection().getDevice();
		}
		else {
			this.hardwareDevice = (PGStatDevice) parent.getConnection().getDevice();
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
		this.deviceName = this.hardwareDevice.getDeviceInfo().getName();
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
			new XCClosure4(helper2, "automated Tests").start();

		} else if (e.getSource() == this.cancelButton) {
			new XCClosure3(helper2, "IBN-Test").start();
			
		} else if (e.getSource() == this.cancelButton2) {
			// The PruefProtokoll and Potentiostat buttons start the same test thread and differ
			// only in the running flag set just before it.
			running = false;
			helper2.startTestThread();
			
		} else if (e.getSource() == this.fwTestButton) {
			new XCClosure2(helper2, "FirmwareCheck MeasTest").start();
			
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
		if (this.controller2.expertMode) {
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
	private boolean sendWordCommand(int[] raw) {
		return this.controller2.getCommunicator().sendWords(raw);
	}

	/**
	 * Sends a byte command to the device
	 * 
	 * @param raw raw command bytes
	 * @return true if sending the command was successful
	 */
	private boolean sendByteCommand(byte[] raw) {
		return this.controller2.getCommunicator().sendBytes(raw);
	}
}
