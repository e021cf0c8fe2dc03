/*
 * Applies the DC offset dialog. The field is parsed first, so empty or non-numeric text throws
 * NumberFormatException and nothing is sent.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

final class DcOffsetSetAction
	implements ActionListener
{
	final JTextField offsetField;

	private JToggleButton adjustButton;

	final JButton disableButton;

	final JDialog dialog;

	final MeasurementTester owner;

	DcOffsetSetAction(final MeasurementTester owner, final JTextField offsetField, final JToggleButton adjustButton, final JButton disableButton, final JDialog dialog) {
		this.owner = owner;
		this.offsetField = offsetField;
		this.adjustButton = adjustButton;
		this.disableButton = disableButton;
		this.dialog = dialog;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		double offset = Double.parseDouble(offsetField.getText());
		// With the adjust toggle selected, the work goes to a new DcOffsetAdjustThread that
		// receives this action and the parsed value; otherwise only resetOffset is sent, and the
		// parsed value goes unused.
		if (adjustButton.isSelected()) {
			new DcOffsetAdjustThread(this, "DcOffsetAdjust", offset).start();
			return;
		}
		this.owner.controller.getCommLink().sendCommand(CommandFactory.resetOffset());
	}
}
