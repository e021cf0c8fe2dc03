package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * "set SampleFreq": asks for the sample frequency (SI suffixes allowed, 500k by default) and sends
 * it; cancelling sends nothing.
 */
final class SampleFrequencyAction implements ActionListener {
	private DeviceTesterPanel owner;

	SampleFrequencyAction(DeviceTesterPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String text = JOptionPane.showInputDialog(null, "Sample frequency [Hz]", "500k");
		// Cancel returns null and sends nothing. Any other text, empty included, goes straight to
		// parseSiNumber.
		if (text == null) {
			return;
		}
		owner.sendRaw(owner.device.buildSetFrequencyCmd(MathDspUtils.parseSiNumber(text)));
	}
}
