/*
 * Parses owner.inaOffsetField as a double and sends setVoltageHigh with that value; unparsable
 * text throws NumberFormatException and sends nothing.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InaDacSetAction
implements ActionListener
{
	private MeasurementTester owner;

	InaDacSetAction(final MeasurementTester owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		this.owner.controller.getCommLink().sendCommand(this.owner.helper.setVoltageHigh(Double.parseDouble(this.owner.inaOffsetField.getText())));
	}
}
