package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * "power" of the DDS dialog: switches the DDS output on or off with the toggle.
 */
final class DdsPowerAction implements ActionListener {
	private DeviceTesterPanel owner;
	private JToggleButton output;

	DdsPowerAction(DeviceTesterPanel owner, JToggleButton output) {
		this.owner = owner;
		this.output = output;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// A toggle button changes state before its listeners run, so each click sends the new
		// state.
		owner.sendRaw(owner.device.buildOutputEnableCmd(output.isSelected()));
	}
}
