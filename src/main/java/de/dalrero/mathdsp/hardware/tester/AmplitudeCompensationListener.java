/*
 * Holds the parameters of an amplitude compensation run and, on Send, starts an
 * AmplitudeCompensationThread that parses the dialog's fields into them. The fields start with
 * defaults and are overwritten by that thread, which also reads the device mode, the register
 * table and the owner chain from here. Each press starts a new thread on this same instance.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Send action listener that starts the amplitude compensation measurement.
 */
final class AmplitudeCompensationListener implements ActionListener {

	/**
	 * Gives the measurement thread access to the tester through owner.owner.
	 */
	final AmplitudeCompensationDialogThread owner;

	/**
	 * Standard arguments for the device to measure.
	 */
	int mode = 1;
	/**
	 * Defaults only; before sending, the measurement thread replaces the rate and count with the
	 * fixed per-frequency values of 500000 Hz and 50000 samples.
	 */
	int sampleCount = 5001;
	double sampleFrequency = 10000.0;
	double excitationFrequencyMin = 1000.0;
	double excitationFrequencyMax = 1000.0;
	int excitationFrequencySteps = 1;
	/**
	 * Bit i selects channel i; 16 marks only index 4, the box the dialog preselects. The thread
	 * rebuilds it from the checkboxes when a run starts.
	 */
	int channelMask = 16;
	boolean running = true;

	double vSetIncrement = 0.001;
	final JTextField vSetIncrementField;
	final JTextField sampleFrequencyField;
	final JTextField excitationFrequencyStepsField;
	final JTextField excitationFrequencyMinField;
	final JTextField excitationFrequencyMaxField;
	final JCheckBox[] channelBoxes;

	/* register initialisation */
	int[] registerAddresses = new int[] { 1 };
	/**
	 * Paired index by index with registerAddresses; its length also multiplies each signal's
	 * capacity and sets the number of stack buffers in the thread.
	 */
	int[] registerValues = new int[] { 2 };

	AmplitudeCompensationListener(AmplitudeCompensationDialogThread owner, JTextField vSetIncrementField,
			JTextField sampleFrequencyField, JTextField excitationFrequencyStepsField,
			JTextField excitationFrequencyMinField, JTextField excitationFrequencyMaxField,
			JCheckBox[] channelBoxes) {
		this.owner = owner;
		this.vSetIncrementField = vSetIncrementField;
		this.sampleFrequencyField = sampleFrequencyField;
		this.excitationFrequencyStepsField = excitationFrequencyStepsField;
		this.excitationFrequencyMinField = excitationFrequencyMinField;
		this.excitationFrequencyMaxField = excitationFrequencyMaxField;
		this.channelBoxes = channelBoxes;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		/* amplitude compensation plotter */
		Thread acPT = new AmplitudeCompensationThread(this, "amplitudeCompensationPlotter");
		// actionPerformed runs on the Swing event thread, so the blocking acquisition loop runs in
		// this separate thread instead of freezing the dialog.
		acPT.start();
	}
}
