/*
 * Lets the user configure impedance sweeps for eight channels of a connected device and writes
 * them into a MeasurementSetup5. The constructor builds one grid column per channel. When a loaded
 * setup is given, it then copies that setup's first-block values into the widgets through
 * fillFromSetup. Each Port/Cal button opens a PortSelectionDialog, whose result updates the
 * per-channel ports, portPairs and calibrations arrays; the grid only displays these through
 * updatePortText. Pressing ok runs applySetup, which parses every selected column into a
 * MeasurementSetup2 and stores it with a calibration. A newly created setup is then added to the
 * device view's data.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class ChannelSetupDialog extends JDialog implements ActionListener {

	public ChannelSetupDialog(MainController controller,
			MeasurementSetup5 loadedSetup) {
		super(controller.getMainWindow());
		this.controller = controller;
		this.setup = loadedSetup;
		this.setIconImage(this.controller.frameIcon.getImage());
		// Without a connection the dialog returns before buildLayout, which is the step that packs
		// and shows it, so nothing appears except the error message.
		if (controller.getConnection() == null) {
			JOptionPane.showMessageDialog(controller.getMainWindow(),
					"No device connected.", "", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The channel numbers are only used as column headings. Every array below is indexed from
		// 0, so heading 1 is index 0, and channel indices read from or written to the setup are
		// used as those same array indices.
		this.channels = new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
		portPairs = new int[channels.length][2];
		ports = new String[channels.length];
		calibrations = new CalibrationSet[channels.length];
		buildLayout();
		if (setup != null)
			fillFromSetup();
	}

	private void buildLayout() {
		// With zero rows, GridLayout adds rows as needed, and the extra column holds each row's
		// caption. Cells fill left to right, so each loop below adds exactly one row, and its i ==
		// 0 branch puts the caption first; the order of the loops is therefore the order of the
		// rows.
		JPanel chPanel = new JPanel(new GridLayout(0, channels.length + 1, 4, 1));
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel(""));
			JPanel tmpPanel = new JPanel(new GridBagLayout());
			JLabel chLabel = new JLabel("" + channels[i]);
			chLabel.setPreferredSize(new Dimension(100, 25));
			chLabel.setHorizontalAlignment(SwingConstants.CENTER);
			MathDspUtils.addToGridBag(tmpPanel, chLabel, 0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.NONE, 10);
			chPanel.add(tmpPanel);
		}
		calButtons = new JButton[channels.length];
		portAreas = new JTextArea[channels.length];
		selectBoxes = new JCheckBox[channels.length];
		// fillFromSetup and applySetup compare these range and frequency strings literally, so a
		// change to a label here needs the same change in both methods.
		String[] range = { "M\u2126", "k\u2126" };
		String[] fRanges = { "f < 100kHz",
				"f < 1MHz", "f < 10MHz" };
		portButtons = new JButton[channels.length];
		rangeBoxes = new JComboBox[channels.length];
		freqRangeBoxes = new JComboBox[channels.length];
		precisionFields = new JTextField[channels.length];
		amplitudeFields = new JTextField[channels.length];
		fMinFields = new JTextField[channels.length];
		fMaxFields = new JTextField[channels.length];
		logBoxes = new JCheckBox[channels.length];
		stepsFields = new JTextField[channels.length];
		repeatFields = new JTextField[channels.length];
		activeBoxes = new JCheckBox[channels.length];
		for (int i = 0; i < selectBoxes.length; ++i) {
			calButtons[i] = new JButton("Port/Cal");
			calButtons[i].addActionListener(this);
			portAreas[i] = new JTextArea();
			portAreas[i].setFont(new Font("Times New Roman", Font.PLAIN, 9));
			portAreas[i].setEditable(false);
			selectBoxes[i] = new JCheckBox("", false);
			selectBoxes[i].addActionListener(this);
			portButtons[i] = new JButton("Port");
			// The port buttons are created disabled and are never added to the grid, so port
			// selection goes only through the calButtons.
			portButtons[i].setEnabled(false);
			portButtons[i].addActionListener(this);
			rangeBoxes[i] = new JComboBox<String>(range);
			freqRangeBoxes[i] = new JComboBox<String>(fRanges);
			freqRangeBoxes[i].setSelectedItem("f < 10MHz");
			precisionFields[i] = new JTextField("1.0");
			amplitudeFields[i] = new JTextField("100.");
			fMinFields[i] = new JTextField("500.");
			fMaxFields[i] = new JTextField("5E6");
			logBoxes[i] = new JCheckBox("", true);
			stepsFields[i] = new JTextField("80");
			repeatFields[i] = new JTextField("0");
			activeBoxes[i] = new JCheckBox("", false);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Channel:"));
			JPanel tmpPanel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(tmpPanel, selectBoxes[i], 0, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.NONE, 10);
			chPanel.add(tmpPanel);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Port:"));
			chPanel.add(portAreas[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel(""));
			chPanel.add(calButtons[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Range:"));
			chPanel.add(rangeBoxes[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Precision:"));
			chPanel.add(precisionFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Amplitude (mV):"));
			chPanel.add(amplitudeFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("F-Min (Hz):"));
			chPanel.add(fMinFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("F-Max (Hz):"));
			chPanel.add(fMaxFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Use Log:"));
			chPanel.add(logBoxes[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Steps:"));
			chPanel.add(stepsFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("F-Range:"));
			chPanel.add(freqRangeBoxes[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Repeat:"));
			chPanel.add(repeatFields[i]);
		}
		for (int i = 0; i < channels.length; ++i) {
			if (i == 0)
				chPanel.add(new JLabel("Active:"));
			JPanel tmpPanel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(tmpPanel, activeBoxes[i], 0, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.NONE, 10);
			chPanel.add(tmpPanel);
		}
		okButton = new JButton("ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);
		// The closing row places ok and cancel between empty panels so they sit near the middle of
		// the grid.
		chPanel.add(new JPanel());
		chPanel.add(new JPanel());
		chPanel.add(new JPanel());
		chPanel.add(okButton);
		chPanel.add(cancelButton);
		chPanel.add(new JPanel());
		chPanel.add(new JPanel());
		chPanel.add(new JPanel());
		this.setContentPane(chPanel);
		// pack sizes the dialog from the filled grid before it is shown.
		this.pack();
		this.setVisible(true);
		this.setResizable(false);
	}

	/**
	 * Only element 0 of each per-block array (amplitudes, frequencies, precisions, PLL factors,
	 * scale types) is read, so a channel setup with several blocks shows only its first. The port
	 * pair is copied only for MEA; for other ports portPairs keeps its earlier value, which is
	 * zeros right after construction.
	 */
	private void fillFromSetup() {
		int[] usedChannels = setup.getUsedChannels();
		for (int i = 0; i < usedChannels.length; ++i) {
			MeasurementSetup2 channelSetup = (MeasurementSetup2) setup
					.getSetup(usedChannels[i]);
			selectBoxes[usedChannels[i]].setSelected(true);
			activeBoxes[usedChannels[i]].setSelected(setup
					.isActive(usedChannels[i]));
			amplitudeFields[usedChannels[i]].setText(Double
					.toString(channelSetup.getAmplitudes()[0]));
			stepsFields[usedChannels[i]].setText(Integer.toString(channelSetup.getRowCount()));
			fMinFields[usedChannels[i]].setText(MathDspUtils.formatSiPrefix(
					channelSetup.getStartFrequencies()[0], 3));
			fMaxFields[usedChannels[i]].setText(MathDspUtils.formatSiPrefix(
					channelSetup.getStopFrequencies()[0], 3));
			ports[usedChannels[i]] = channelSetup.getMuxSettings()
					.firstElement();
			if (channelSetup.getMuxSettings().firstElement()
					.equals("MEA")) {
				portPairs[usedChannels[i]][0] = (channelSetup
						.getPortSettings().firstElement())[0];
				portPairs[usedChannels[i]][1] = (channelSetup
						.getPortSettings().firstElement())[1];
			}
			precisionFields[usedChannels[i]].setText(Double
					.toString(channelSetup.getPrecisions()[0]));
			calibrations[usedChannels[i]] = channelSetup.getCalibration();
			// This maps the PLL factor back to a frequency range: 20 selects f < 10MHz, 4 selects
			// f < 1MHz, and any other value, such as 1, selects f < 100kHz. It reverses the
			// mapping in applySetup.
			if (channelSetup.getPllFactors()[0] == 20)
				freqRangeBoxes[usedChannels[i]]
						.setSelectedItem("f < 10MHz");
			else if (channelSetup.getPllFactors()[0] == 4)
				freqRangeBoxes[usedChannels[i]].setSelectedItem("f < 1MHz");
			else
				freqRangeBoxes[usedChannels[i]].setSelectedItem("f < 100kHz");
			repeatFields[usedChannels[i]].setText(Integer
					.toString(channelSetup.getRepeat()));
			// Range 1 shows MΩ and any other value shows kΩ, matching applySetup, where MΩ gives 1
			// and kΩ gives 0.
			if (channelSetup.getRange() == 1)
				rangeBoxes[usedChannels[i]].setSelectedItem("M\u2126");
			else
				rangeBoxes[usedChannels[i]].setSelectedItem("k\u2126");
			if (channelSetup.getScaleTypes()[0] == 1)
				logBoxes[usedChannels[i]].setSelected(true);
			else
				logBoxes[usedChannels[i]].setSelected(false);
			updatePortText(usedChannels[i]);
		}
	}

	/**
	 * When applySetup throws, the dialog stays open and shows the exception's message. A setup
	 * created by this attempt is dropped, so the next ok starts fresh, while an existing setup
	 * keeps the channels applied before the failure.
	 */
	@Override
	public final void actionPerformed(final ActionEvent e) {
		JButton source;
		if (e.getSource() == okButton) {
			boolean newSetup = (setup == null);
			try {
				applySetup();
				if (newSetup) {
					controller.getMainWindow().getDeviceView().getData().addSetup((BaseSetup) setup);
				}
				dispose();
			} catch (Exception ex) {
				if (newSetup) // Reset setup
					setup = null;
				JOptionPane.showMessageDialog(controller.getMainWindow(),
						ex.getMessage(), "Parsingerror",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if (e.getSource() == cancelButton) {
			dispose();
			return;
		} else if (e.getSource() instanceof JButton) {
			source = (JButton) e.getSource();
			int idx = -1;
			// Buttons are matched by identity. The port buttons are not in calButtons, so they
			// leave idx at -1 and trigger nothing.
			for (int j = 0; j < calButtons.length; ++j) {
				if (calButtons[j] == source) {
					idx = j;
				}
			}
			if (idx != -1) {
				// The current pair is passed as a 2x1 array with one port per row. The result is
				// read as element 0 = {port name, int[][] pair} and element 1 = the chosen
				// CalibrationSet; a null result means nothing changes.
				PortSelectionDialog portDialog = new PortSelectionDialog(
						ports[idx], new int[][] { { portPairs[idx][0] },
								{ portPairs[idx][1] } }, calibrations[idx]);
				Object[] result;
				if ((result = portDialog.getResult()) != null) {
					ports[idx] = (String) ((Object[]) result[0])[0];
					// Only MEA and EXTMUX32 carry a port pair; for any other port the previous
					// pair is left as it was.
					if (ports[idx].equals("MEA")
							|| ports[idx].equals("EXTMUX32")) {
						portPairs[idx][0] = ((int[][]) ((Object[]) result[0])[1])[0][0];
						portPairs[idx][1] = ((int[][]) ((Object[]) result[0])[1])[1][0];
					}
					calibrations[idx] = (CalibrationSet) result[1];
					updatePortText(idx);
				}
			}
		} else if (e.getSource() instanceof JCheckBox) {
			// Only selectBoxes register this listener, so checking a channel also marks it active
			// and unchecking it clears active.
			JCheckBox source2 = (JCheckBox) e.getSource();
			int idx = -1;
			for (int j = 0; j < selectBoxes.length; ++j) {
				if (selectBoxes[j] == source2)
					idx = j;
			}
			if (idx != -1)
				activeBoxes[idx].setSelected(selectBoxes[idx].isSelected());
		}
	}

	private void updatePortText(int channel) {
		// The area shows the port and the calibration model's label on two lines; if either one is
		// unset, the area is cleared.
		if (ports[channel] != null && calibrations[channel] != null) {
			portAreas[channel].setText(ports[channel]
					+ "\n"
					+ ImpedanceCompensation
							.getLabel(calibrations[channel]
									.getModelType()));
		} else {
			portAreas[channel].setText("");
		}
	}

	/**
	 * Columns are processed in order and setup is changed as the loop goes. For example, if
	 * channel 3 fails to parse, channels 1 and 2 have already been replaced in setup. The method
	 * always returns true and the caller ignores the value.
	 */
	private boolean applySetup() throws Exception {
		if (setup == null) {
			setup = new MeasurementSetup5();
			setup.setName("setup");
		}
		for (int i = 0; i < channels.length; ++i) {
			if (selectBoxes[i].isSelected()) {
				double fStart, fEnd, precision, stepAmplitude;
				int fSteps, fScale, nRepeat;
				try {
					fStart = MathDspUtils.parseSiNumber(fMinFields[i].getText());
					fEnd = MathDspUtils.parseSiNumber(fMaxFields[i].getText());
					fSteps = Integer.parseInt(stepsFields[i].getText());
					fScale = 0;
					if (logBoxes[i].isSelected())
						fScale = 1;
					nRepeat = Integer.parseInt(repeatFields[i].getText());
					precision = Double.parseDouble(precisionFields[i].getText());
					stepAmplitude = Double.parseDouble(amplitudeFields[i].getText());
				} catch (Exception e) {
					throw new Exception(
							"Could not parse setup-parameter (Channel "
									+ (i + 1) + ").");
				}
				// MΩ gives range 1; kΩ, and anything else, leaves it at 0.
				int measurementRange = 0;
				if (rangeBoxes[i].getSelectedItem().equals("M\u2126"))
					measurementRange = 1;
				else if (rangeBoxes[i].getSelectedItem().equals(
						"k\u2126"))
					measurementRange = 0;
				// For example, selecting f < 1MHz gives pllFactor 4, while f < 10MHz falls to the
				// else branch and gives 20.
				int pllFactor = 20;
				if (freqRangeBoxes[i].getSelectedItem().equals(
						"f < 100kHz"))
					pllFactor = 1;
				else if (freqRangeBoxes[i].getSelectedItem().equals(
						"f < 1MHz"))
					pllFactor = 4;
				else
					pllFactor = 20;
				String port = ports[i];
				// Ports other than MEA and EXTMUX32 keep -1 for both mode ports.
				int modePort1 = -1, modePort2 = -1;
				if (port != null) {
					if (port.equals("MEA")) {
						// An MEA pair with equal ports, such as 3 and 3, is rejected with an
						// exception that has no message.
						if (portPairs[i][0] == portPairs[i][1]) {
							throw new Exception();
						} else {
							modePort1 = portPairs[i][0];
							modePort2 = portPairs[i][1];
						}
					} else if (port.equals("EXTMUX32")) {
						modePort1 = portPairs[i][0];
						modePort2 = portPairs[i][1];
					}
				} else {
					throw new Exception("Please select a port first (Channel "
							+ (i + 1) + ").");
				}
				MeasurementSetup2 chSetup;
				try {
					// Column i uses the device the connection handler returns for index i. Any
					// failure in this step or in addBlock is reported as a generic creation error
					// for channel i + 1.
					chSetup = new MeasurementSetup2(
							((Isx5Device) controller.getConnection()
									.getHandler()).getDevice(i), nRepeat,
							1, port, new int[] { modePort1 },
							new int[] { modePort2 }, measurementRange);
					chSetup.addBlock(fStart, fEnd, fSteps,
							fScale, precision,
							stepAmplitude,
							pllFactor, 0.0, 0.0, 0.0);
				} catch (Exception e) {
					throw new Exception(
							"Could not create setup (Channel " + (i + 1) + ")");
				}
				chSetup.setName("subsetup");
				// The merged calibration keeps any calibration specs already stored in setup for
				// this channel, combined with the model type and compensation model chosen in the
				// port dialog. calibrations[i] must be non-null here; otherwise the resulting
				// NullPointerException reaches the ok handler.
				CalibrationSet cal = new CalibrationSet(
						(setup.getCalibration(i) != null) ? setup.getCalibration(i).getCalSpecs() : null,
						calibrations[i].getModelType(), calibrations[i].getCompensationModel()); // Merge calibrations
				// The channel setup is stored before matching. If matchCalibration returns null,
				// the chosen calibration is stored unmerged.
				setup.setSetup(chSetup, i, activeBoxes[i].isSelected());
				if ((cal = ImpedanceCompensation.matchCalibration(chSetup, cal)) != null)
					setup.setCalibration(i, cal);
				else
					setup.setCalibration(i, calibrations[i]);
			} else {
				// Remove component from setup, if present.
				setup.setSetup((MeasurementSetup2) null, i, false);
			}
		}
		return true;
	}

	private MainController controller;
	private int[] channels;
	private JCheckBox[] selectBoxes;
	private JButton[] portButtons;
	private JButton[] calButtons;
	private JComboBox[] rangeBoxes;
	private JComboBox[] freqRangeBoxes;
	private JTextField[] precisionFields;
	private JTextField[] amplitudeFields;
	private JTextField[] fMinFields;
	private JTextField[] fMaxFields;
	private JTextField[] stepsFields;
	private JTextField[] repeatFields;
	private JCheckBox[] logBoxes;
	private JCheckBox[] activeBoxes;
	private JTextArea[] portAreas;
	/**
	 * ports, portPairs and calibrations hold the Port/Cal results per column index. applySetup
	 * reads the port values from these arrays; the text areas only display them.
	 */
	private String[] ports;
	private int[][] portPairs;
	private CalibrationSet[] calibrations;
	private JButton okButton, cancelButton;
	private MeasurementSetup5 setup;
}
