package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import de.dalrero.mathdsp.hardware.PGStatDevice;

/**
 * OK of the "save compensation values" frame: writes the evaluated gain and offset of the
 * voltage gain stage to the device, stores them permanently and closes the frame.
 */
final class XA2Closure12x2 implements ActionListener {

	private final XA2Closure12 owner;

	private final JFrame confirmDialog;

	XA2Closure12x2(XA2Closure12 owner, JFrame confirmDialog) {
		this.owner = owner;
		this.confirmDialog = confirmDialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		CalibrationDialog dialog = owner.outer.outer;
		dialog.sendWordCommand(owner.measurementDevice.buildGainStageValueCmd(owner.vGain, 0, owner.scale));
		dialog.sendWordCommand(owner.measurementDevice.buildGainStageValueCmd(owner.vGain, 1, owner.offset));
		dialog.sendWordCommand(PGStatDevice.buildCommand144());
		confirmDialog.setVisible(false);
	}
}
