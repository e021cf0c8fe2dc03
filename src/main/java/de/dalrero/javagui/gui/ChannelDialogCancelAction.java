/*
 * Disposes the given channel dialog when its action fires, leaving the owner panel's channel
 * settings as they were.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class ChannelDialogCancelAction implements ActionListener {
	private JDialog dialog;
	ChannelDialogCancelAction(MeasurementPanel owner, final JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		this.dialog.dispose();
	}

}
