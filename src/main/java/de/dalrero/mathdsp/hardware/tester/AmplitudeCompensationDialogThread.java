/*
 * Builds and shows the amplitude compensation setup dialog on its own thread, parented to the
 * tester's frame. The sweep text fields and one checkbox per channel are handed to an
 * AmplitudeCompensationListener on the Send button, so their contents are read only when a
 * measurement starts. Cancel just disposes the dialog, and each run builds a new one.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class AmplitudeCompensationDialogThread extends Thread {

	/**
	 * Tester whose frame parents the dialog; the measurement thread later reaches the device and
	 * the send method through this reference as owner.owner.
	 */
	final DeviceTester owner;

	AmplitudeCompensationDialogThread(DeviceTester tester, String threadName) {
		super(threadName);
		owner = tester;
	}

	@Override
	public final void run() {

		/* create amplitude compensation values gui */
		JDialog dialog = new JDialog(this.owner.frame);

		/* create selections boxes */
		JTextField excitationFrequencyMaxField = new JTextField("" + 1000.0, 6);
		// Min and max both default to 1000 Hz with one step, so an unchanged form measures a
		// single frequency.
		JTextField excitationFrequencyMinField = new JTextField("" + 1000.0, 6);
		JTextField excitationFrequencyStepsField = new JTextField("" + 1, 6);

		JTextField sampleFrequencyField = new JTextField("" + 4.87, 6);
		// Step between successive set amplitudes; the measurement thread sweeps from 0 to 0.01 in
		// this increment, so a smaller value means more acquisitions per frequency.
		JTextField vSetIncrementField = new JTextField("" + 0.001, 6);

		/* create sweep parameters field. */
		JPanel sweepParameterPanel = new JPanel(new GridBagLayout());
		// Rows 0 to 3 hold label, field and unit in columns 0 to 2; the empty labels keep the unit
		// column filled on rows that have no unit.
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("<html>f<sub>excitMin</sub></html>"), 0, 0);
		MathDspUtils.addToGridBag(sweepParameterPanel, excitationFrequencyMinField, 1, 0);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("Hz"), 2, 0);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("<html>f<sub>excitMax</sub></html>"), 0, 1);
		MathDspUtils.addToGridBag(sweepParameterPanel, excitationFrequencyMaxField, 1, 1);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("Hz"), 2, 1);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("<html>f<sub>excitSteps</sub></html>"), 0, 2);
		MathDspUtils.addToGridBag(sweepParameterPanel, excitationFrequencyStepsField, 1, 2);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel(""), 2, 2);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel("<html>V<sub>Set</sub>inkr</html>"), 0, 3);
		MathDspUtils.addToGridBag(sweepParameterPanel, vSetIncrementField, 1, 3);
		MathDspUtils.addToGridBag(sweepParameterPanel, new JLabel(""), 2, 3);

		// One box per hardware channel; the array is filled in the loop below and handed to the
		// listener, which reads the selection state only when Send is pressed.
		JCheckBox[] channelBoxes = new JCheckBox[DeviceTester.channelCount];

		/* add channel setup panel */
		JPanel channelPanel = new JPanel(new GridBagLayout());
		// Puts the label on channelPanel, spanning the width of all
		// channel columns.
		MathDspUtils.addToGridBag(channelPanel, new JLabel("Channels"), 0, 0, channelBoxes.length, 1, 1.0,
				0.0);
		for (int i = 0; i < channelBoxes.length; i++) {
			// Box i starts checked when bit i of 16 is set, so with at least five channels only
			// index 4 (labelled 5) is preselected, matching the listener's default channelMask of
			// 16.
			channelBoxes[i] = new JCheckBox("", ((16 >> i) & 1) == 1);
			// Columns run right to left: with eight channels, index 0 lands in column 7 and index
			// 7 in column 0, so the boxes read like a binary mask with bit 0 on the right.
			MathDspUtils.addToGridBag(channelPanel, new JLabel("" + (i + 1)), channelBoxes.length - i - 1, 1);
			MathDspUtils.addToGridBag(channelPanel, channelBoxes[i], channelBoxes.length - i - 1, 2);
		}

		/* create import panel */
		JPanel importPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(importPanel, sweepParameterPanel, 0, 0);
		MathDspUtils.addToGridBag(importPanel, channelPanel, 0, 1);

		/* create buttons */
		JButton sendButton = new JButton("Send");
		// The listener keeps references to the live fields, so edits made after the dialog opens
		// still apply when Send is pressed.
		sendButton.addActionListener(new AmplitudeCompensationListener(AmplitudeCompensationDialogThread.this, vSetIncrementField, sampleFrequencyField, excitationFrequencyStepsField, excitationFrequencyMinField, excitationFrequencyMaxField, channelBoxes));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Only closes the window; no device command is sent.
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(buttonPanel, sendButton, 0, 0);
		MathDspUtils.addToGridBag(buttonPanel, cancelButton, 1, 0);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(contentPanel, importPanel, 0, 0);
		MathDspUtils.addToGridBag(contentPanel, buttonPanel, 0, 1);
		dialog.setContentPane(contentPanel);
		// Sizes the dialog to the preferred sizes of the nested grid panels before it is shown.
		dialog.pack();
		dialog.setVisible(true);
	}

}
