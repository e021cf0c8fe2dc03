/*
 * Sends three commands in a fixed order: a measurement config with all three arguments set to 255,
 * then a config built from the three combo boxes, then startMeasurement.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class MeasureChannelSetAction
	implements ActionListener
{
	private JComboBox firstBox;

	private JComboBox secondBox;

	private JComboBox thirdBox;

	private MeasurementTester owner;

	MeasureChannelSetAction(final MeasurementTester owner, final JComboBox firstBox, final JComboBox secondBox, final JComboBox thirdBox) {
		this.owner = owner;
		this.firstBox = firstBox;
		this.secondBox = secondBox;
		this.thirdBox = thirdBox;
	}

	public final void actionPerformed(final ActionEvent actionEvent) {
		this.owner.controller.getCommLink().sendCommand(this.owner.helper.setMeasurementConfigDefault(255, 255, 255));
		// The first box's index is shifted by one, so index 0 sends 1. The texts of the second and
		// third boxes are mapped through CommandFactory.parseChannel and parseRef.
		this.owner.controller.getCommLink().sendCommand(this.owner.helper.setMeasurementConfigDefault(this.firstBox.getSelectedIndex() + 1, CommandFactory.parseChannel(this.secondBox.getSelectedItem().toString()), CommandFactory.parseRef(this.thirdBox.getSelectedItem().toString())));
		this.owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
	}
}
