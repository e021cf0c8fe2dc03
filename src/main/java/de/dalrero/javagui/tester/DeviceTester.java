package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Tools of the PGStat test station for SpgStat devices, opened beside the test station dialog:
 * setup sequences run through the main window and plotted from their saved files, temperatures,
 * the analysis of selected spectra, a linear polarisation resistance sweep, the log table upload,
 * the Ethernet, device ID, MAC address, external meter, boot loader and PID dialogs, and raw data
 * sampling. The tools reach the program and the device through the static controller and device.
 */
public final class DeviceTester {
	/**
	 * Static so the nested runners and DataLoader can reach them. Every new DeviceTester
	 * overwrites both for all open testers.
	 */
	static MainController controller;
	static PGStatDevice   device;
	/**
	 * Created when the class loads, before the constructor sets controller and device. Its methods
	 * read those fields only when called.
	 */
	static DataLoader     dataLoader = new DataLoader();
	JToggleButton         uploadToggle;
	JToggleButton         sweepToggle;
	private JFrame        frame;


	public DeviceTester(MainController controller, PGStatDevice device) {
		DeviceTester.controller = controller;
		DeviceTester.device = device;
		JPanel panel = new JPanel(new GridBagLayout());
		TestRunner testRunner = new TestRunner();
		int row = 0;
		// TestRunner switches on the action command, which addButton sets to the label, so these
		// labels must match its case labels.
		row = addButton(panel, row, "SweepRate Test", testRunner);
		row = addButton(panel, row, "Step Test", testRunner);
		row = addButton(panel, row, "Temperatures", testRunner);
		row = addButton(panel, row, "Analyze Selection", new AnalysisRunner());
		sweepToggle = new JToggleButton("LPR Sweep");
		sweepToggle.addActionListener(new SweepRunner(this));
		MathDspUtils.addToGridBag(panel, sweepToggle, 0, row++);
		uploadToggle = new JToggleButton("Upload LogTable");
		// Only switching the toggle on starts an upload. Switching it off starts nothing here.
		uploadToggle.addActionListener(e -> {
			if (uploadToggle.isSelected()) {
				new LogTableUploadThread(this, "LogTableUpload").start();
			}
		});
		MathDspUtils.addToGridBag(panel, uploadToggle, 0, row++);
		row = addButton(panel, row, "Ethernet Test", e -> new EthernetConnectionTestThread(this, "EthernetConnectionTest").start());
		row = addButton(panel, row, "Device ID", e -> new DeviceIdDialogThread(this, "DeviceIdDialog").start());
		row = addButton(panel, row, "MAC Address", e -> showMacDialog());
		row = addButton(panel, row, "Keithley Value", e -> new KeithleyDataThread(this, "KeithleyData").start());
		row = addButton(panel, row, "BootLoader Test", e -> new BootLoaderDialogThread(this, "BootLoaderDialog").start());
		row = addButton(panel, row, "PID Settings", e -> new PidSettingsThread(this, "PidSettings").start());
		JToggleButton samplingToggle = new JToggleButton("Raw Data Sampling");
		samplingToggle.addActionListener(new RawDataSamplingListener(this, samplingToggle));
		MathDspUtils.addToGridBag(panel, samplingToggle, 0, row++);
		frame = new JFrame("PGStat Tester");
		frame.setContentPane(panel);
		frame.pack();
		frame.setVisible(true);
	}


	/**
	 * Sends the P, I and D values of one channel (counted from 0), one float frame per value.
	 */
	static void setPidValues(int channel, double[] values) {
		// Entry i is sent as option i of the channel, one frame per entry. The array length is not
		// checked.
		for (int i = 0; i < values.length; i++) {
			controller.getCommLink().sendCommand(device.buildOptionFloatCmd(channel, i, values[i]));
		}
	}


	/**
	 * Places the button in column 0 at row and returns row + 1. The action command equals the
	 * label text.
	 */
	private static int addButton(JPanel panel, int row, String text, ActionListener listener) {
		JButton button = new JButton(text);
		button.setActionCommand(text);
		button.addActionListener(listener);
		MathDspUtils.addToGridBag(panel, button, 0, row);
		return row + 1;
	}


	/**
	 * MAC address dialog: "set" sends the typed address and closes the dialog.
	 */
	private void showMacDialog() {
		JFrame macFrame = new JFrame("MAC Address");
		JPanel panel = new JPanel(new GridBagLayout());
		// 17 columns fit six two-digit bytes plus five separators, 6 * 2 + 5 = 17.
		JTextField field = new JTextField(17);
		JButton setButton = new JButton("Set");
		JButton getButton = new JButton("Get");
		JButton cancelButton = new JButton("Cancel");
		setButton.addActionListener(new SendFieldAndHideListener(this, field, macFrame));
		getButton.addActionListener(new MacAddressFillListener(this, field, panel));
		cancelButton.addActionListener(new HideFrameListener(this, macFrame));
		MathDspUtils.addToGridBag(panel, field, 0, 0, 3, 1, 1.0, 0.0);
		MathDspUtils.addToGridBag(panel, setButton, 0, 1);
		MathDspUtils.addToGridBag(panel, getButton, 1, 1);
		MathDspUtils.addToGridBag(panel, cancelButton, 2, 1);
		macFrame.setContentPane(panel);
		macFrame.pack();
		macFrame.setVisible(true);
	}


	/**
	 * Starts the test of the pressed button: the sweep rate and step sequences and the temperature
	 * dialog.
	 */
	final class TestRunner implements ActionListener {

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Any command other than the two test labels, "Temperatures" included, opens the
			// temperature dialog.
			switch (e.getActionCommand()) {
				case "SweepRate Test":
					new SweepRateTestThread(this, "SweepRateTest").start();
					break;
				case "Step Test":
					new StepTestThread(this, "StepTest").start();
					break;
				default:
					new TemperatureDialogThread(this, "Temperatures").start();
			}
		}
	}


	/**
	 * Starts the analysis of the spectra selected in the data tree.
	 */
	final class AnalysisRunner implements ActionListener {

		@Override
		public final void actionPerformed(ActionEvent e) {
			new ShuntSpectraAnalysisThread(this, "Analysis").start();
		}
	}


	/**
	 * Starts the linear polarisation resistance sweep when the sweep toggle is switched on; it
	 * runs until the toggle is released.
	 */
	static final class SweepRunner implements ActionListener {
		final DeviceTester owner;

		SweepRunner(DeviceTester owner) {
			this.owner = owner;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Releasing the toggle fires this listener as well, but then no thread is started.
			if (owner.sweepToggle.isSelected()) {
				new LprSweepThread(this, "LprSweep").start();
			}
		}
	}


	/**
	 * Builds the PgStat setups of the sequences: potentiostatic, on current range gain, one
	 * block per cycle.
	 */
	static final class SetupFactory {

		private SetupFactory() {
		}


		/**
		 * Cyclic voltammetry from start to upper, down to lower and back to start at rate V/s,
		 * repeated cycles times; the block time is the sweep path over the rate.
		 */
		static PgStatSetup create(double upper, double lower, double rate, double start, int gain, int cycles) {
			PgStatSetup setup = new PgStatSetup(device);
			setup.setChannels(1);
			setup.setMeasureConfig(2);
			// Doubles print through toString, e.g. upper 1, lower -1 and rate 0.1 give
			// "CV_1.0_-1.0_0.1Vps".
			setup.setName("CV_" + upper + "_" + lower + "_" + rate + "Vps");
			// Start to upper, upper to lower, lower back to start. Example: upper 1, lower -1,
			// start 0 gives 1 + 2 + 1 = 4 V.
			double path = Math.abs(upper - start) + Math.abs(upper - lower) + Math.abs(start - lower);
			// At 0.1 V/s that path gives 40 s, so 40000 ms. The cast truncates, and rate 0 gives
			// Integer.MAX_VALUE.
			int timeInMs = (int) (path / rate * 1000.0);
			// Every cycle adds the same block. A cycles value of 0 or less leaves the setup
			// without blocks.
			for (int i = 0; i < cycles; i++) {
				setup.addPgStatBlock(0, 2, gain, 2, new double[] {lower, upper, rate, start, 0.0, 1.0}, timeInMs, 0, 0.0, 0, 1, 0.0, 0.001);
			}
			return setup;
		}


		/**
		 * Constant potential steps: levels[i] held for durations[i] seconds, the whole sequence
		 * repeated cycles times, then the start potential held for one second.
		 */
		static PgStatSetup create(double[] levels, double[] durations, double start, int gain, int cycles) {
			PgStatSetup setup = new PgStatSetup(device);
			setup.setChannels(1);
			setup.setMeasureConfig(1);
			setup.setName("Steps_" + levels.length + "x" + cycles);
			for (int c = 0; c < cycles; c++) {
				for (int i = 0; i < levels.length; i++) {
					// durations needs at least levels.length entries. Seconds are truncated to
					// whole ms, so 2.5 gives 2500.
					setup.addPgStatBlock(0, 2, gain, 1, new double[] {levels[i]}, (int) (durations[i] * 1000.0), 0, 0.0, 0, 1, 0.0, 0.001);
				}
			}
			// Added once after all cycles, even when cycles is 0.
			setup.addPgStatBlock(0, 2, gain, 1, new double[] {start}, 1000, 0, 0.0, 0, 1, 0.0, 0.001);
			return setup;
		}
	}


	/**
	 * Sends device ID and MAC address to the connected device over the controller's link.
	 */
	static final class DataLoader {

		/**
		 * Asks the device for its MAC address (option 2) and returns the answer as hex bytes joined
		 * by ":", or null while none has arrived.
		 */
		final String getMacAddress() {
			// Cleared first so an answer to an earlier request cannot be returned as this one.
			device.clearExtendedSettings();
			controller.getCommLink().sendCommand(PGStatDevice.buildSelectOptionCmd(2));
			int[] mac = device.getExtendedSettings();
			if (mac == null)
				return null;
			String address = "";
			for (int i = 0; i < mac.length; i++) {
				// Each byte is padded to two upper-case digits, so 10 becomes "0A".
				address += (i > 0 ? ":" : "") + String.format("%02X", mac[i]);
			}
			return address;
		}

		/**
		 * Sends six hex bytes separated by ":", " " or "-"; other text sends nothing.
		 */
		final void setMacAddress(String text) {
			// Each single ":", " " or "-" splits, and mixed separators are accepted. Two
			// separators in a row leave an empty part.
			String[] bytes = text == null ? new String[0] : text.trim().split("[: -]");
			if (bytes.length != 6) {
				MathDspUtils.printTimestamped("mac address text format not accepted!");
				return;
			}
			int[] address = new int[6];
			for (int i = 0; i < 6; i++) {
				// Parsed as base 16, so "0a" and "0A" both give 10. A part that is not hex throws
				// before anything is sent.
				address[i] = Integer.parseInt(bytes[i], 16);
			}
			controller.getCommLink().sendCommand(device.buildMacCmd(address));
			// Sent after the MAC command, so the save follows the new address.
			controller.getCommLink().sendCommand(PGStatDevice.buildSaveToEepromCmd());
		}


		/**
		 * Sends a device ID of 20, 24 or 28 hex digits (" " and "-" ignored) as one 0xE8 frame: the
		 * digits in fields of 1, 2, 2, 1, 1, 1 and 2 bytes plus one 2 byte field per 4 further digits.
		 */
		final void setDeviceId(String text) {
			// Only spaces and "-" are removed. Any other character stays and counts toward the
			// length.
			String id = text.replace(" ", "").replace("-", "");
			if (id.length() != 20 && id.length() != 24 && id.length() != 28) {
				MathDspUtils.printTimestamped("wrong byteCount");
				return;
			}
			// One data byte per two digits, e.g. 24 digits give 12 bytes. Data starts at index 2
			// of the frame.
			int[] cmd = MathDspUtils.newFrame(0xE8, id.length() / 2);
			for (int i = 0; i < id.length() / 2; i++) {
				// Digit pairs are read left to right, so "A1B2..." gives 0xA1, then 0xB2.
				cmd[i + 2] = Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
			}
			controller.getCommLink().sendCommand(cmd);
		}
	}
}
