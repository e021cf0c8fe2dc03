package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Swing dialog of hardware test actions for an ISX-3 device (Isx3Device2), the counterpart of
 * TestPanel. Each button or toggle starts the thread or listener of its test; the tests reach the
 * device through controller, helper and device, and long tests run while their toggle stays
 * selected.
 */
public final class MeasurementTester {
	/**
	 * Package-private so the test threads and listeners of this package reach the controller, the
	 * command factory and the device through the tester.
	 */
	MainController controller;
	CommandFactory helper;
	Isx3Device2    device;
	/** Mux relay bytes of the BFM measurement, sent by RelayToggleListener and MeasurementThread2. */
	int[]          muxSettings = new int[3];
	/** Start time of the running BFM measurement in milliseconds. */
	long           timestamp;
	/** Cleared by the BFM stop button; MeasurementThread2 runs while it is set. */
	boolean        measuring;
	/** Set while the amplitude range toggle is on; AmpRangeWatchThread clears the toggle once it drops. */
	boolean        ampRangeRunning;
	JTextField     commandField, inaOffsetField;
	JToggleButton  continuousToggle, frontEndTestToggle, interpolationTestToggle, mux96Toggle,
	               accuracyToggle, frontEndSweepToggle, frontEndDdsToggle, advancedKineticToggle,
	               internalMuxTestToggle, longTimeTestToggle, ethStreamingTestToggle,
	               ethSpeedTestToggle, checkLogLutToggle, lutWriterToggle, driftTestToggle,
	               adjustToggle, ampRangeToggle, generalTestToggle, adc23Toggle, measureToggle;
	/**
	 * Up to historyLimit sent commands, oldest first, stored as typed.
	 */
	private Vector<String> cmdHistory = new Vector<>();
	/** Position in cmdHistory; cmdHistory.size() means past the newest entry. */
	private int            historyIndex;
	private int            historyLimit = 20;
	private JPanel         panel;
	private int            row;


	public MeasurementTester(MainController controller) {
		this.controller = controller;
		helper = new CommandFactory();
		// The connection's handler must be an Isx3Device2; any other handler makes the constructor
		// throw ClassCastException.
		device = (Isx3Device2) controller.getConnection().getHandler();
	}


	/**
	 * Builds and shows the test dialog: one column of test starters, one of toggles for the long
	 * running tests, one of device settings, and the raw command field.
	 */
	public final void showDialog() {
		// A JDialog built with this constructor is modeless, so showDialog returns while the
		// dialog stays open.
		JDialog dialog = new JDialog(controller.getMainWindow(), "ISX-3 MeasurementTester");
		panel = new JPanel(new GridBagLayout());
		// Every add helper places its component at the current row and then advances row, so each
		// column fills from top to bottom.
		row = 0;
		addButton("IsoIo Test", new IsoIoTestAction(this));
		addButton("Commissioning Tests", new CommissioningTestsAction(this));
		addButton("OffsetCompensation", new OffsetCompensationAction(this));
		addButton("Offset Calibration", new OffsetCalibrationAction(this));
		addThreadButton("DdsCompensation", () -> new DdsCompensationThread(this, "DdsCompensation"));
		addThreadButton("Disable CalSettings", () -> new DisableCalSettingsThread(this));
		addThreadButton("Reference Gains", () -> new ReferenceGainsThread(this));
		addThreadButton("TiaCompensation", () -> new TiaCompensationThread(this, "TiaCompensation"));
		addThreadButton("Parasitics Compensation", () -> new ParasiticsCompensationThread(this, "Parasitics"));
		addThreadButton("FrequencyList Check", () -> new FrequencyListCheckThread(this, "FrequencyListCheck"));
		addThreadButton("DcBias Test", () -> new DcBiasTestThread(this, "DcBiasTest"));
		addThreadButton("Statistics", () -> new StatisticsThread(this, "Statistics"));
		addThreadButton("VoltageRange Test", () -> new VoltageRangeTestThread(this, "VoltageRangeTest"));
		addThreadButton("SlideChip Precision Test", () -> new SlideChipTestThread(this, "SlideChipTest"));
		addThreadButton("SlideChip FrontEnd Test", () -> new SlideChipTestThread2(this, "SlideChipTest2"));
		addThreadButton("LED Panel", () -> new LedPanelThread(this, "LedPanel"));
		addButton("DC Offset", e -> showDcOffsetDialog());
		addButton("BFM Measurement", e -> showBfmDialog());
		// Remembers the height of the button column; the command field goes below the taller of
		// this column and the toggle column.
		int lastRow = row;

		// The toggle column starts again at the top.
		row = 0;
		continuousToggle = addToggle("Continuous Test", 1, e -> {
			if (continuousToggle.isSelected()) {
				// These names are the dialog's options, and the chosen index picks the factory, so
				// they must stay in the order of the factories below.
				startChosen(continuousToggle, new String[] {"FrequencySweep", "ImpedanceTest", "NoiseMeasure", "SpectrumSweep", "SweepSave", "TimeData", "TimeData2"},
				            () -> new FrequencySweepThread(this, "FrequencySweep"),
				            () -> new ImpedanceTestThread(this, "ImpedanceTest"),
				            () -> new NoiseMeasureThread(this, "NoiseMeasure"),
				            () -> new SpectrumSweepThread(this, "SpectrumSweep"),
				            () -> new SweepSaveThread(this, "SweepSave"),
				            () -> new TimeDataTestThread(this, "TimeDataTest"),
				            () -> new TimeDataTestThread2(this, "TimeDataTest2"));
			}
		});
		frontEndTestToggle = addToggle("FrontEnd Test", 1, e -> {
			if (frontEndTestToggle.isSelected()) {
				startChosen(frontEndTestToggle, new String[] {"FrontEndTest", "PrecisionSweep"},
				            () -> new FrontEndTestThread(this, "FrontEndTest"),
				            () -> new MeasurementThread(this, "PrecisionSweep"));
			}
		});
		frontEndDdsToggle = addToggleThread("FrontEnd DDS Test", () -> new FrontEndTestDdsThread(this, "FrontEndTestDds"));
		frontEndSweepToggle = addToggleThread("FrontEnd Sweep", () -> new FrontEndSweepThread(this, "FrontEndSweep"));
		interpolationTestToggle = addToggleThread("Interpolation Test", () -> new MeasurementRunThread(this, "InterpolationTest"));
		mux96Toggle = addToggleThread("Mux Test 96", () -> new Mux96TestThread(this, "MuxTest"));
		internalMuxTestToggle = addToggleThread("InternalMux Test", () -> new InternalMuxTestThread(this, "InternalMuxTest"));
		accuracyToggle = addToggleThread("Accuracy Test", () -> new AccuracyTestThread(this, "AccuracyTest"));
		longTimeTestToggle = addToggleThread("LongTime Test", () -> new LongTimeSweepThread(this, "LongTimeTest"));
		advancedKineticToggle = addToggleThread("Kinetic Monitor", () -> new KineticMonitorThread(this, "KineticMonitor"));
		generalTestToggle = addToggleThread("PLL Test", () -> new PllSweepThread(this, "PllTest"));
		ethStreamingTestToggle = addToggleThread("Eth Streaming Test", () -> new EthernetConnectThread(this, "EthStreamingTest"));
		ethSpeedTestToggle = addToggleThread("Eth SpeedTest", () -> new EthernetReaderThread(this, "EthSpeedTest"));
		checkLogLutToggle = addToggleThread("Check LogLut", () -> new LogLutCheckThread(this, "LogLutChecker"));
		lutWriterToggle = addToggleThread("Write LogLut", () -> new LogLutFillThread(this, "LogLutWriter"));
		driftTestToggle = addToggleThread("Drift Test", () -> new DriftTestThread(this, "DriftTest"));
		adjustToggle = addToggleThread("Temperatures", () -> new TemperaturesPlotThread(this, "Temperatures"));
		adc23Toggle = addToggleThread("ADC2/3 Temperatures", () -> new TemperatureLogThread(this, "Adc23Temperatures"));
		measureToggle = addToggle("Group Measurement", 1, e -> {
			if (measureToggle.isSelected()) {
				MeasurementHandler handler = new MeasurementHandler(this);
				// Cancelling the port choice releases the toggle so it can be switched on again.
				if (handler.choosePort()) {
					handler.start();
				} else {
					measureToggle.setSelected(false);
				}
			}
		});
		ampRangeToggle = addToggle("Amplitude Range", 1, e -> {
			// The flag follows the toggle both ways; switching off clears the flag the watch
			// thread reads.
			ampRangeRunning = ampRangeToggle.isSelected();
			if (ampRangeRunning) {
				new AmpRangeWatchThread(this, "AmpRange").start();
			}
		});
		// Added without a listener first because ToggleButtonListener needs the toggle it belongs
		// to.
		JToggleButton powerToggle = addToggle("PowerUp", 1, null);
		powerToggle.addActionListener(new ToggleButtonListener(this, powerToggle));
		lastRow = Math.max(lastRow, row);

		// device settings: one field or box and its "set" button per row
		row = 0;
		JTextField ddsDacField = new JTextField("0.0", 6);
		addSetting("DDS DAC", ddsDacField, new DdsDacSetAction(this, ddsDacField));
		inaOffsetField = new JTextField("0.0", 6);
		addSetting("INA DAC", inaOffsetField, new InaDacSetAction(this));
		JTextField dcLevelField = new JTextField("0.0", 6);
		addSetting("DC Level", dcLevelField, new DcLevelSetAction(this, dcLevelField));
		JComboBox gainBox = new JComboBox(new String[] {"1", "10", "100", "1000"});
		addSetting("INA Gain", gainBox, new InaGainSetAction(this, gainBox));
		JComboBox tiaBox = new JComboBox(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"});
		addSetting("TIA Setting", tiaBox, new TiaSettingSetAction(this, tiaBox));
		JComboBox modeBox = new JComboBox(new String[] {"2 Point", "4 Point"});
		JComboBox portBox = new JComboBox(new String[] {"MAIN PORT", "LOAD1", "LOAD2", "EXTMUX32", "MEA", "EXT2", "DISABLE"});
		JComboBox refBox = new JComboBox(new String[] {"100", "10k", "100k", "1M", "10M"});
		JPanel channelPanel = new JPanel();
		channelPanel.add(modeBox);
		channelPanel.add(portBox);
		channelPanel.add(refBox);
		addSetting("Channel", channelPanel, new MeasureChannelSetAction(this, modeBox, portBox, refBox));
		JComboBox ddsChannelBox = new JComboBox(new String[] {"0x40", "0x80", "0xC0"});
		JTextField ampField = new JTextField("0.5", 4);
		JTextField frequencyField = new JTextField("1000", 7);
		JPanel ddsPanel = new JPanel();
		ddsPanel.add(ddsChannelBox);
		ddsPanel.add(ampField);
		ddsPanel.add(frequencyField);
		addSetting("DDS Channel [V, Hz]", ddsPanel, new ChannelSettingListener(this, ddsChannelBox, ampField, frequencyField));

		// Enter, Up, Escape and Down act only while the command field has focus.
		commandField = new JTextField(20);
		register(new CommandSendKeyAction(this), KeyEvent.VK_ENTER);
		register(new CommandPreviousKeyAction(this), KeyEvent.VK_UP);
		register(new CommandClearKeyAction(this), KeyEvent.VK_ESCAPE);
		register(new CommandNextKeyAction(this), KeyEvent.VK_DOWN);
		JButton sendButton = new JButton("send Cmd");
		sendButton.addActionListener(e -> sendCommand());
		// Row lastRow + 1 lies below both the button and the toggle column; the field spans
		// columns 0 and 1.
		MathDspUtils.addToGridBag(panel, commandField, 0, lastRow + 1, 2, 1, 1.0, 0.0);
		MathDspUtils.addToGridBag(panel, sendButton, 2, lastRow + 1);
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setVisible(true);
	}


	private void addButton(String text, ActionListener listener) {
		JButton button = new JButton(text);
		button.addActionListener(listener);
		MathDspUtils.addToGridBag(panel, button, 0, row++);
	}


	private void addThreadButton(String text, ThreadFactory factory) {
		addButton(text, e -> factory.create().start());
	}


	private JToggleButton addToggle(String text, int column, ActionListener listener) {
		JToggleButton toggle = new JToggleButton(text);
		if (listener != null) {
			toggle.addActionListener(listener);
		}
		MathDspUtils.addToGridBag(panel, toggle, column, row++);
		return toggle;
	}


	/**
	 * A toggle that starts its test when switched on; the test runs while the toggle stays selected.
	 */
	private JToggleButton addToggleThread(String text, ThreadFactory factory) {
		// One-element holder: the lambda needs the toggle, which exists only after addToggle
		// returns, and a local captured by a lambda must be effectively final.
		JToggleButton[] toggle = new JToggleButton[1];
		toggle[0] = addToggle(text, 1, e -> {
			// Switching the toggle off starts nothing here.
			if (toggle[0].isSelected()) {
				factory.create().start();
			}
		});
		return toggle[0];
	}


	private void addSetting(String label, JComponent input, ActionListener listener) {
		JButton setButton = new JButton("set");
		setButton.addActionListener(listener);
		JPanel line = new JPanel();
		line.add(new JLabel(label));
		line.add(input);
		line.add(setButton);
		MathDspUtils.addToGridBag(panel, line, 2, row++);
	}


	private void register(AbstractAction action, int key) {
		// WHEN_IN_FOCUSED_WINDOW binds the key for the whole focused window that holds the field,
		// so it also fires while another control of that window has focus.
		commandField.registerKeyboardAction(action, KeyStroke.getKeyStroke(key, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}


	/**
	 * Lets the user pick one of the tests that share a toggle and starts it; cancelling releases
	 * the toggle.
	 */
	private void startChosen(JToggleButton toggle, String[] names, ThreadFactory... factories) {
		int choice = JOptionPane.showOptionDialog(controller.getMainWindow(), "Select test:", toggle.getText(),
		                                          JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		// Closing the option dialog returns -1 (CLOSED_OPTION); the toggle is released so it
		// doesn't stay selected with no test running.
		if (choice < 0) {
			toggle.setSelected(false);
			return;
		}
		// The index of the chosen name selects the factory, so names and factories must be
		// parallel arrays.
		factories[choice].create().start();
	}


	private interface ThreadFactory {
		Thread create();
	}


	/**
	 * DC offset dialog: "set" sets the typed offset while "adjust" is selected and otherwise resets
	 * the offset; "disable" switches the offset calibration off.
	 */
	private void showDcOffsetDialog() {
		JDialog dialog = new JDialog(controller.getMainWindow(), "DC Offset");
		JTextField offsetField = new JTextField("0.0", 6);
		JToggleButton adjustButton = new JToggleButton("adjust");
		JButton disableButton = new JButton("disable");
		JButton setButton = new JButton("set");
		setButton.addActionListener(new DcOffsetSetAction(this, offsetField, adjustButton, disableButton, dialog));
		disableButton.addActionListener(e -> send(CommandFactory.disableCalibration()));
		JPanel offsetPanel = new JPanel();
		offsetPanel.add(offsetField);
		offsetPanel.add(adjustButton);
		offsetPanel.add(setButton);
		offsetPanel.add(disableButton);
		dialog.setContentPane(offsetPanel);
		dialog.pack();
		dialog.setVisible(true);
	}


	/**
	 * BFM dialog: QCM and ring spectra with LED photodiode phases (MeasurementThread2), the three
	 * mux relay bits, and the photodiode and temperature stream.
	 */
	private void showBfmDialog() {
		// The BFM dialog needs at least one setup from the device view to fill its two setup
		// boxes.
		MeasurementSetup2[] setups = controller.getMainWindow().getDeviceView().getData().setups();
		if (setups == null || setups.length == 0) {
			JOptionPane.showMessageDialog(controller.getMainWindow(), "No measurement setup");
			return;
		}
		JComboBox qcmBox = new JComboBox(setups);
		JComboBox ringBox = new JComboBox(setups);
		JTextField pdMeasField = new JTextField("1.0", 5);
		JTextField pdIntervalField = new JTextField("0.3", 5);
		JTextField measTimeField = new JTextField("60", 5);
		JTextField waitField = new JTextField("1.0", 5);
		JTextField channelField = new JTextField("MAIN PORT", 8);
		JButton startButton = new JButton("start");
		JButton stopButton = new JButton("stop");
		startButton.addActionListener(e -> {
			// Set before the thread starts so its loop sees it; the stop button clears it. A
			// non-numeric field makes parseDouble throw, and then no thread starts.
			measuring = true;
			new MeasurementThread2(this, Double.parseDouble(pdMeasField.getText()), Double.parseDouble(pdIntervalField.getText()),
			                       Double.parseDouble(measTimeField.getText()), (MeasurementSetup2) qcmBox.getSelectedItem(),
			                       channelField.getText(), (MeasurementSetup2) ringBox.getSelectedItem(),
			                       Double.parseDouble(waitField.getText())).start();
		});
		stopButton.addActionListener(new StopFlagListener(this));
		JToggleButton bit1Toggle = new JToggleButton("Relay 1");
		JToggleButton bit2Toggle = new JToggleButton("Relay 2");
		JToggleButton bit4Toggle = new JToggleButton("Relay 3");
		RelayToggleListener relayListener = new RelayToggleListener(this, bit1Toggle, bit2Toggle, bit4Toggle);
		bit1Toggle.addActionListener(relayListener);
		bit2Toggle.addActionListener(relayListener);
		bit4Toggle.addActionListener(relayListener);

		// The stream listener takes the five signals by position, and row i of checks and values
		// belongs to streamSignals[i]; all three arrays must keep the same length and order.
		Signal[] streamSignals = {new Signal("PhotoMon1"), new Signal("PhotoMon2"), new Signal("ExtTemp1"), new Signal("ExtTemp2"), new Signal("IntTemp")};
		PlotWindow streamPlot = new PlotWindow(streamSignals[0]);
		for (int i = 1; i < streamSignals.length; i++) {
			streamPlot.addSignalPlotter(streamSignals[i]);
		}
		JCheckBox[] checks = new JCheckBox[5];
		JTextField[] values = new JTextField[5];
		JPanel bfmPanel = new JPanel(new GridBagLayout());
		for (int i = 0; i < checks.length; i++) {
			checks[i] = new JCheckBox(streamSignals[i].getName(), true);
			values[i] = new JTextField(8);
			values[i].setEditable(false);
			MathDspUtils.addToGridBag(bfmPanel, checks[i], 2, i);
			MathDspUtils.addToGridBag(bfmPanel, values[i], 3, i);
		}
		JTextField intervalField = new JTextField("1.0", 5);
		JToggleButton streamToggle = new JToggleButton("Stream");
		streamToggle.addActionListener(new MeasurementStreamListener(this, streamToggle, streamSignals[0], streamSignals[1], streamSignals[2],
		                                                             streamSignals[3], streamSignals[4], streamPlot, checks[0], values[0],
		                                                             new DecimalFormat("0.000"), checks[1], values[1], checks[2], values[2],
		                                                             checks[3], values[3], checks[4], values[4], intervalField));
		// labels[i] and inputs[i] share row i (0 to 6), which is why start and stop sit in row 7
		// and the relay toggles in row 8.
		String[] labels = {"QCM Setup", "Ring Setup", "PD Meas [s]", "PD Interval [s]", "Meas Time [s]", "Wait [s]", "Channel"};
		JComponent[] inputs = {qcmBox, ringBox, pdMeasField, pdIntervalField, measTimeField, waitField, channelField};
		for (int i = 0; i < labels.length; i++) {
			MathDspUtils.addToGridBag(bfmPanel, new JLabel(labels[i]), 0, i);
			MathDspUtils.addToGridBag(bfmPanel, inputs[i], 1, i);
		}
		MathDspUtils.addToGridBag(bfmPanel, startButton, 0, 7);
		MathDspUtils.addToGridBag(bfmPanel, stopButton, 1, 7);
		MathDspUtils.addToGridBag(bfmPanel, bit1Toggle, 0, 8);
		MathDspUtils.addToGridBag(bfmPanel, bit2Toggle, 1, 8);
		MathDspUtils.addToGridBag(bfmPanel, bit4Toggle, 2, 8);
		MathDspUtils.addToGridBag(bfmPanel, new JLabel("Interval [s]"), 2, 5);
		MathDspUtils.addToGridBag(bfmPanel, intervalField, 3, 5);
		MathDspUtils.addToGridBag(bfmPanel, streamToggle, 3, 6);
		JDialog dialog = new JDialog(controller.getMainWindow(), "BFM");
		dialog.setContentPane(bfmPanel);
		dialog.pack();
		dialog.setVisible(true);
	}


	/**
	 * Up arrow: step back one history entry. Nothing happens at the oldest entry.
	 */
	final void selectPreviousCommand() {
		// At the oldest entry, and also with an empty history, Up does nothing.
		if (historyIndex == 0) {
			return;
		}
		// Shows the entry below the current position and then moves there, so historyIndex names
		// the entry shown.
		commandField.setText(cmdHistory.get(historyIndex - 1));
		--historyIndex;
	}


	/**
	 * Down arrow: step forward. Leaving the newest entry clears the field.
	 */
	final void selectNextCommand() {
		if (historyIndex == cmdHistory.size()) {
			return;
		}
		// Stepping past the newest entry shows an empty field, matching the position
		// cmdHistory.size().
		if (historyIndex == cmdHistory.size() - 1) {
			commandField.setText("");
		} else {
			commandField.setText(cmdHistory.get(historyIndex + 1));
		}
		++historyIndex;
	}


	/**
	 * Escape: empty the field and put the history position past the newest entry.
	 */
	final void clearCommandField() {
		commandField.setText("");
		historyIndex = cmdHistory.size();
	}


	/**
	 * Parses the field as hex bytes with spaces ignored, so "8a 10" sends {0x8A, 0x10}. An odd digit
	 * count or a non-hex pair turns the field yellow and sends nothing.
	 */
	final void sendCommand() {
		String typed = commandField.getText();
		// Only spaces are removed; tabs or other separators reach parseInt and turn the field
		// yellow.
		String hex = typed.replaceAll(" ", "");
		// An empty field passes both checks: it sends a zero-length command and adds the empty
		// text to the history.
		if (hex.length() % 2 != 0) {
			commandField.setBackground(Color.YELLOW);
			return;
		}
		int[] cmd = new int[hex.length() / 2];
		try {
			for (int i = 0; i < cmd.length; i++) {
				cmd[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
		} catch (NumberFormatException e) {
			commandField.setBackground(Color.YELLOW);
			return;
		}
		// Clears the yellow left by an earlier failed attempt.
		commandField.setBackground(Color.WHITE);
		send(cmd);
		// Stored as typed, spaces included, and only after the send; once the history holds more
		// than historyLimit entries the oldest is dropped.
		cmdHistory.addElement(typed);
		if (cmdHistory.size() > historyLimit) {
			cmdHistory.remove(0);
		}
		// After a send the position is past the newest entry, so Up first shows the command just
		// sent.
		historyIndex = cmdHistory.size();
		commandField.setText("");
	}


	final void send(int[] cmd) {
		controller.getCommLink().sendCommand(cmd);
	}


	/**
	 * Sets the INA and DDS offset compensation back to neutral: no offset, gain factor 1.
	 */
	final void resetCompensation() {
		send(helper.setInaOffset(0.0, 0.0));
		send(helper.setInaFactor(1.0));
		send(helper.setDdsOffset(0.0));
	}


	/**
	 * Resets the compensation and stores it in the device (readConfig with the ACK handshake).
	 */
	final void saveCompensation() {
		resetCompensation();
		// Cleared before the request so an ACK from an earlier command isn't taken for this one.
		device.resetAck();
		send(CommandFactory.readConfig());
		// 100 polls of 10 ms: the ACK is awaited for about 1 s.
		int timeout = 100;
		while (!device.isAckReceived() && timeout-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		// Checked again because the loop also ends on timeout.
		if (!device.isAckReceived()) {
			System.out.println("NoAck on save settings");
		}
	}


	/**
	 * Starts the INA and DDS DAC compensation wizard.
	 */
	final void startDacCalibration() {
		new DacCompensationThread(this, "DacCompensation").start();
	}


	/**
	 * Offset calibration on a reference and port: with the offset reset and no excitation, the
	 * mean of a time-data block (10000 samples at 390625 Hz) is the offset, and its negative is sent
	 * as the new offset.
	 */
	final void calibrateOffset(String ref, String port) {
		// Runs off the event thread so the waits in acquire, up to 10 s, don't freeze the UI.
		new Thread("OffsetCalibration") {
			@Override
			public final void run() {
				// The offset is reset first so the measured mean is the raw offset, not what
				// remains after an earlier correction.
				send(CommandFactory.resetOffset());
				// Amplitude 0.0 means no excitation, so the mean holds only the offset; 10000
				// samples at 390625 Hz take 25.6 ms.
				Signal block = acquire(1000.0, 390625.0, 0.0, 10000, CommandFactory.parseChannel(port), CommandFactory.parseRef(ref), 0.0, false, false);
				if (block == null) {
					JOptionPane.showMessageDialog(controller.getMainWindow(), "Offset calibration: no time data");
					return;
				}
				double offset = 0.0;
				for (double value : block.getY()) {
					// Summing value / n gives the mean; e.g. samples 0.002 and 0.004 give 0.001 +
					// 0.002 = 0.003.
					offset += value / block.getLength();
				}
				send(CommandFactory.setOffset(-offset));
				JOptionPane.showMessageDialog(controller.getMainWindow(), "Offset " + ref + " / " + port + ": " + (-offset));
			}
		}.start();
	}


	/**
	 * Takes one time-data block of sampleCount samples of the DDS frequency fdds at the ADC rate
	 * fadc on the given channel and reference range. The device sends the voltage block and then
	 * the current block; with current set the current block is returned. With impedance set |Z| of
	 * the block's spectrum is printed as well. Returns null when no block arrives within 10 s.
	 */
	final Signal acquire(double fdds, double fadc, double amp, int sampleCount, int channel, int range, double pointDelay, boolean current, boolean impedance) {
		MeasurementSetup2 setup;
		try {
			// Repeat 1, configuration 2, MAIN PORT, no channel map, range 0; the channel and range
			// actually used are sent with setMeasurementConfigDefault below.
			setup = new MeasurementSetup2(device, 1, 2, "MAIN PORT", new int[][] {}, 0);
			setup.addBlockFull(fdds, 0.0, fadc, sampleCount, 0, 1.0, 1, amp, 1, 0.0, pointDelay, 0.0, 0.0, 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		device.applySetup(setup);
		send(CommandFactory.enableOutput());
		send(helper.setMeasurementConfigDefault(2, channel, range));
		// the row itself, so that the device samples as the setup says
		send(helper.buildSweepCommandDefault(fadc, amp, sampleCount, fdds, 1, 1.0, pointDelay));
		send(helper.setTracing(true));
		// Drains old time data so the block polled below belongs to this burst.
		while (device.pollTimeData() != null) {
		}
		// Drains old spectra so the spectra polled after the burst belong to it.
		while (device.getPendingSpectraCount() != 0) {
			device.pollSpectra();
		}
		send(CommandFactory.startBurst(1));
		BioImpMeasurement block = null;
		// With current set the loop runs twice and block keeps the second block. Each wait is up
		// to 1000 polls of 10 ms, i.e. 10 s, so with current up to 20 s in all.
		for (int i = 0; i < (current ? 2 : 1); i++) {
			int timeout = 1000;
			while ((block = device.pollTimeData()) == null && timeout-- > 0) {
				MathDspUtils.sleepMillis(10);
			}
		}
		// Burst and tracing are switched off even when no block arrived.
		send(CommandFactory.stopBurst());
		send(helper.setTracing(false));
		FrequencySpectrum[] specs = device.pollSpectra();
		if (impedance && specs != null && specs.length > 0) {
			// Only the first |Z| value is printed.
			System.out.println("|Z| = " + specs[0].getAbsoluteValues()[0]);
		}
		return block == null ? null : block.toSignal();
	}


	/**
	 * Measures repeatCount spectra of one sweep from minFreq to maxFreq on the given reference range
	 * and port. The result is [0] MeasurementSetup2[], [1] FrequencySpectrum[][] (spectra per setup),
	 * [2] double[] seconds per setup, or null if the setup can't be built or the toggle was
	 * released.
	 */
	final Object[] runMeasurements(JToggleButton button, double minFreq, double maxFreq, int steps, int repeatCount, double precision,
	                               double ampInMilliVolt, int range, int measureConfig, int[][] channelMap, String port) {
		MeasurementSetup2 setup;
		try {
			setup = new MeasurementSetup2(device, repeatCount, measureConfig, port, channelMap, range);
			setup.addBlock(minFreq, maxFreq, steps, 1, precision, ampInMilliVolt, 20, 0.0, 0.0, 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return runSetups(button, new MeasurementSetup2[] {setup});
	}


	/**
	 * Measures each setup in turn, taking as many spectra as the setup repeats (at least one), while
	 * button stays selected. The result layout is that of runMeasurements.
	 */
	final Object[] runSetups(JToggleButton button, MeasurementSetup2[] setups) {
		FrequencySpectrum[][] spectra = new FrequencySpectrum[setups.length][];
		double[] elapsed = new double[setups.length];
		for (int i = 0; i < setups.length; i++) {
			long start = System.currentTimeMillis();
			// A setup with repeat 0 still yields one spectrum.
			spectra[i] = measure(setups[i], Math.max(1, setups[i].getRepeat()), button);
			// Milliseconds to seconds, e.g. 2500 ms gives 2.5 s.
			elapsed[i] = (System.currentTimeMillis() - start) * 0.001;
			// A released toggle ends the whole run, and the spectra of earlier setups are dropped
			// with it.
			if (spectra[i] == null) {
				return null;
			}
		}
		return new Object[] {setups, spectra, elapsed};
	}


	/**
	 * Mode 1: one 0.1 Hz to 10 MHz sweep (100 steps) per precision 0 to 5. Mode 2: per precision 0
	 * to 5, one single-frequency setup at each of nine log-spaced frequencies from 0.1 Hz to 10 MHz,
	 * precision by precision, as PrecisionTestThread reads the elapsed times. Each setup measures the
	 * slide chip adapter 1910's first channel (C, R, W, Ws 1, 1, 1, 1), whose port setting names
	 * the folder PrecisionTestThread saves it in.
	 */
	final MeasurementSetup2[] createSetups(int mode) {
		double[] precisions = {0.0, 1.0, 2.0, 3.0, 4.0, 5.0};
		// Nine log-spaced points over eight decades, one per decade: 0.1, 1, 10, ..., 1.0E7.
		double[] frequencies = MathUtil.logspace(0.1, 1.0E7, 9);
		Vector<MeasurementSetup2> setups = new Vector<>();
		// An exception ends the building, and the setups made so far are returned; the array can
		// be empty.
		try {
			for (double precision : precisions) {
				// Any mode other than 1 builds the single-frequency setups.
				if (mode == 1) {
					MeasurementSetup2 setup = new MeasurementSetup2(device, 1, 2, "SLIDE CHIP ADAPTER 1910", new int[][] {{1, 1, 1, 1}}, 2);
					setup.addBlock(0.1, 1.0E7, 100, 1, precision, 250.0, 20, 0.0, 0.0, 0.0);
					setups.add(setup);
				} else {
					for (double f : frequencies) {
						MeasurementSetup2 setup = new MeasurementSetup2(device, 1, 2, "SLIDE CHIP ADAPTER 1910", new int[][] {{1, 1, 1, 1}}, 2);
						setup.addBlock(f, f, 1, 1, precision, 250.0, 20, 0.0, 0.0, 0.0);
						// Mode 2 thus gives 6 × 9 = 54 setups, mode 1 gives 6.
						setups.add(setup);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setups.toArray(new MeasurementSetup2[0]);
	}


	final Object[] runTwoPointTest() {
		return runResistorTest(1);
	}


	final Object[] measure3PtConfig() {
		return runResistorTest(3);
	}


	final Object[] measure4PtConfig() {
		return runResistorTest(2);
	}


	/**
	 * Resistor SNR and absolute accuracy in the given measurement configuration (the device's code: 1
	 * two-point, 2 four-point, 3 three-point): ten spectra from 100 Hz to 1 MHz on each reference
	 * resistor. A resistor passes when the maximum relative SD of |Z| is at
	 * most 0.1 % and the mean |Z| is within 1 % of its nominal value. The result is [0] Boolean
	 * pass, [1] String report, [2] FrequencySpectrum[][] (spectra per resistor).
	 */
	private Object[] runResistorTest(int measureConfig) {
		String[] refs = {"100", "10k", "100k", "1M"};
		FrequencySpectrum[][] spectra = new FrequencySpectrum[refs.length][];
		StringBuilder report = new StringBuilder();
		boolean pass = true;
		// No control can release this toggle, so measure never aborts here and waits for every
		// spectrum without a time limit.
		JToggleButton always = new JToggleButton();
		always.setSelected(true);
		for (int i = 0; i < refs.length; i++) {
			MeasurementSetup2 setup;
			try {
				setup = new MeasurementSetup2(device, 10, measureConfig, "MAIN PORT", new int[][] {}, CommandFactory.parseRef(refs[i]));
				setup.addBlock(100.0, 1.0E6, 31, 1, 1.0, 250.0, 20, 0.0, 0.0, 0.0);
			} catch (Exception e) {
				e.printStackTrace();
				// The failing resistor and those after it are skipped; spectra holds only the
				// resistors measured before it.
				return new Object[] {false, "setup failed: " + e + "\n", spectra};
			}
			// The device configuration for this resistor is sent before its burst.
			send(helper.setMeasurementConfigDefault(measureConfig, 1, CommandFactory.parseRef(refs[i])));
			spectra[i] = measure(setup, 10, always);
			double nominal = MathDspUtils.parseSiNumber(refs[i]);
			SpectrumStatistics stat = new SpectrumStatistics(spectra[i]);
			double maxRelSd = stat.getMaxRelativeSD();
			double maxDev = 0.0;
			for (double abs : stat.getAbsMean()) {
				// Worst deviation over all frequencies in percent; e.g. a mean of 101 Ohm against
				// a nominal 100 Ohm is 1.0 %, still a pass.
				maxDev = Math.max(maxDev, Math.abs(abs - nominal) / nominal * 100.0);
			}
			boolean ok = maxRelSd <= 0.1 && maxDev <= 1.0;
			// A failed resistor doesn't stop the loop, so the report covers all four.
			pass &= ok;
			report.append(refs[i] + " Ohm:\tmaxRelSD = " + maxRelSd + " %\tmaxDev = " + maxDev + " %\t" + (ok ? "Pass" : "Fail") + "\n");
		}
		return new Object[] {pass, report.toString(), spectra};
	}


	/**
	 * Sends the setup (its amplitudes in mV, as the program keeps them, the frames in V), drains
	 * old spectra, starts a burst of count sweeps and collects the first spectrum of each while
	 * toggle stays selected; returns null (burst stopped) if it is released.
	 */
	final FrequencySpectrum[] measure(MeasurementSetup2 setup, int count, JToggleButton toggle) {
		device.applySetup(setup);
		send(CommandFactory.enableOutput());
		double[] fMin = setup.getStartFrequencies();
		for (int i = 0; i < fMin.length; i++) {
			// Amplitudes are kept in mV and sent in V: 250 mV goes out as 0.25.
			send(CommandFactory.buildFrequencyScan(fMin[i], setup.getStopFrequencies()[i], setup.getStepCounts()[i], setup.getScaleTypes()[i],
			                                       setup.getPrecisions()[i], setup.getAmplitudes()[i] / 1000.0));
		}
		// Drains spectra left from earlier runs so that only this burst's spectra are collected.
		while (device.getPendingSpectraCount() != 0) {
			device.pollSpectra();
		}
		FrequencySpectrum[] specs = new FrequencySpectrum[count];
		send(CommandFactory.startBurst(count));
		for (int i = 0; i < count; i++) {
			while (device.getPendingSpectraCount() == 0 && toggle.isSelected()) {
				MathDspUtils.sleepMillis(10);
			}
			// On release the burst is stopped and the spectra taken so far are dropped.
			if (!toggle.isSelected()) {
				send(CommandFactory.stopBurst());
				return null;
			}
			// Only the first spectrum of each poll is kept; any others returned by the same poll
			// are not stored.
			specs[i] = device.pollSpectra()[0];
			specs[i].setName("" + i);
		}
		return specs;
	}
}
