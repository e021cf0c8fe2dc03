/*
 * Handles an action by passing the owner's connection handler, comm-link transceiver and serial
 * strings to the static setters of IsoIoTestController, then opening the commissioning test
 * chooser; the setters run before the chooser is shown.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.tester.fx.CommissioningTestChooserWindow;
import de.dalrero.mathdsp.hardware.tester.fx.IsoIoTestController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommissioningTestsAction
	implements ActionListener
{
	private MeasurementTester owner;

	CommissioningTestsAction(final MeasurementTester owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent actionEvent) {
		IsoIoTestController.setDevice(owner.controller.getConnection().getHandler());
		IsoIoTestController.setCommunication(owner.controller.getCommLink().getTransceiver());
		IsoIoTestController.setFirmware(owner.controller.getSerialStrings());
		CommissioningTestChooserWindow.showChooser();
	}
}
