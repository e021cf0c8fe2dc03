/*
 * Parses the text field as a double and sends owner.helper.setVoltageLow with it; empty or
 * non-numeric text throws NumberFormatException before anything is sent.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

final class DdsDacSetAction
	implements ActionListener
{
	private JTextField textField;

	private MeasurementTester owner;

	DdsDacSetAction(final MeasurementTester owner, final JTextField textField) {
		this.owner = owner;
		this.textField = textField;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		owner.controller.getCommLink().sendCommand(owner.helper.setVoltageLow(Double.parseDouble(textField.getText())));
	}
}
