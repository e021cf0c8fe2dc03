package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Sends the typed DC level (the output offset, CommandFactory.setOffset); an empty or
 * non-numeric field throws NumberFormatException before anything is sent.
 */
final class DcLevelSetAction
	implements ActionListener
{
	private JTextField textField;

	private MeasurementTester owner;
	DcLevelSetAction(final MeasurementTester owner, final JTextField textField) {
		this.owner = owner;
		this.textField = textField;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		// The field is read each time the action fires; parseDouble also accepts exponents such as
		// 1e-3 and ignores leading or trailing blanks.
		owner.controller.getCommLink().sendCommand(CommandFactory.setOffset(Double.parseDouble(textField.getText())));
	}
}
