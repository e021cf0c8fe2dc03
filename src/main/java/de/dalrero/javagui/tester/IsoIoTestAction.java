/*
 * Opens the ISO/IO test window. When the owner has a connection, its handler, transceiver and
 * serial strings are first handed to IsoIoTestController; without one, those setters are skipped.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.tester.fx.IsoIoTestController;
import de.dalrero.mathdsp.hardware.tester.fx.IsoIoTestWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class IsoIoTestAction
		implements ActionListener
{
	private MeasurementTester owner;
    IsoIoTestAction(final MeasurementTester owner) {
        this.owner = owner;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
    	if (this.owner.controller.getConnection() != null) {
    		IsoIoTestController.setDevice(this.owner.controller.getConnection().getHandler());
    		IsoIoTestController.setCommunication(this.owner.controller.getCommLink().getTransceiver());
    		IsoIoTestController.setFirmware(this.owner.controller.getSerialStrings());
    	}
        final Thread thread;
        (thread = new Thread(new Runnable() {
			public final void run() {
				IsoIoTestWindow.show();
			}
		}))
        .start();
    }
}
