/*
 * Sends the Tia setting chosen in the combo box through owner.helper.setTiaSetting. The item's
 * text must parse as an int, otherwise NumberFormatException is thrown and nothing is sent.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class TiaSettingSetAction
	implements ActionListener
{
	private JComboBox tiaBox;

	private MeasurementTester owner;
	TiaSettingSetAction(final MeasurementTester owner, final JComboBox tiaBox) {
		this.owner = owner;
		this.tiaBox = tiaBox;
	}

	public final void actionPerformed(final ActionEvent arg0) {
		int tiaSetting = Integer.parseInt(tiaBox.getSelectedItem().toString());
		owner.controller.getCommLink().sendCommand(this.owner.helper.setTiaSetting(tiaSetting));
	}
}
