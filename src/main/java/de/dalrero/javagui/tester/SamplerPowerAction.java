package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * "power" of the sample dialog: powers the sampling part up or down with the toggle.
 */
final class SamplerPowerAction implements ActionListener {
	private DeviceTesterPanel owner;
	private JToggleButton output;

	SamplerPowerAction(DeviceTesterPanel owner, JToggleButton output) {
		this.owner = owner;
		this.output = output;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The toggle is read after the click, so each click sends the new state and not the old
		// one.
		owner.sendRaw(owner.device.buildPowerCmd(output.isSelected()));
	}
}
