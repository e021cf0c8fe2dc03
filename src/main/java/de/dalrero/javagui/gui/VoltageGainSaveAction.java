package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import de.dalrero.mathdsp.hardware.PGStatDevice;

/**
 * OK of the "save compensation values" frame: writes the evaluated gain and offset of the
 * voltage gain stage to the device, stores them permanently and closes the frame.
 */
final class VoltageGainSaveAction implements ActionListener {

	private final VoltageGainSubmitAction owner;

	private final JFrame confirmDialog;

	VoltageGainSaveAction(VoltageGainSubmitAction owner, JFrame confirmDialog) {
		this.owner = owner;
		this.confirmDialog = confirmDialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		CalibrationDialog dialog = owner.outer.outer;
		// Index 0 carries the gain and index 1 the offset, both for the range in owner.vGain. The
		// EEPROM save command is sent after both.
		dialog.sendWordCommand(owner.measurementDevice.buildGainStageValueCmd(owner.vGain, 0, owner.scale));
		dialog.sendWordCommand(owner.measurementDevice.buildGainStageValueCmd(owner.vGain, 1, owner.offset));
		dialog.sendWordCommand(PGStatDevice.buildSaveToEepromCmd());
		// The frame is hidden, not disposed. A new evaluation builds a new frame.
		confirmDialog.setVisible(false);
	}
}
