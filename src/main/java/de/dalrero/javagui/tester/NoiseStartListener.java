/*
 * Parses the three dialog inputs into fields of the owning test thread and derives its sample
 * count. The frame is hidden only as the last step, so every field is written before the frame
 * stops being visible.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Reads the dialog values into the thread. Hiding the frame releases the wait loop in
 * EfpNoiseTestThread.run.
 */
final class NoiseStartListener implements ActionListener {

	private JComboBox sampleRateBox;
	private JComboBox blockSizeBox;
	private JTextField repeatField;
	private EfpNoiseTestThread owner;

	NoiseStartListener(EfpNoiseTestThread owner, JComboBox sampleRateBox, JComboBox blockSizeBox, JTextField repeatField) {

		this.owner = owner;
		this.sampleRateBox = sampleRateBox;
		this.blockSizeBox = blockSizeBox;
		this.repeatField = repeatField;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		owner.sampleRate = Integer.parseInt((String) sampleRateBox.getSelectedItem());
		owner.channelBlockSize = Integer.parseInt((String) blockSizeBox.getSelectedItem());
		// Non-numeric text makes parseInt throw NumberFormatException before the frame is hidden,
		// so the dialog stays open. Entering rate 1000 and 5 repeats gives repeatCount 6 and
		// sampleCount 6000.
		owner.repeatCount = Integer.parseInt(repeatField.getText());
		owner.repeatCount += 1; // measure one throwaway-block
		owner.sampleCount = owner.sampleRate * owner.repeatCount;
		owner.frame.setVisible(false);
	}
}
