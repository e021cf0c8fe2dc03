/*
 * Sends the gain chosen in the combo box through owner.helper.setGain. The item's text must parse
 * as an int, otherwise NumberFormatException is thrown; with no selection, toString on null throws
 * NullPointerException.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class InaGainSetAction
	implements ActionListener
{
	private JComboBox gainBox;

	private MeasurementTester owner;
	InaGainSetAction(final MeasurementTester owner, final JComboBox gainBox) {
		this.owner = owner;
		this.gainBox = gainBox;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		int gain = Integer.parseInt(gainBox.getSelectedItem().toString());
		owner.controller.getCommLink().sendCommand(owner.helper.setGain(gain));
	}
}
