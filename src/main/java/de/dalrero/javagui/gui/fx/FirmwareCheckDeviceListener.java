/*
 * Watches a device value and starts a firmware version check on a new thread when a non-null
 * device replaces a different device or none at all.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.Observable2;

final class FirmwareCheckDeviceListener
extends Observable2.ObservableListener {
    final MeasurementWindowMimetasController controller;

    FirmwareCheckDeviceListener(MeasurementWindowMimetasController measurementWindowMimetasController, Observable2 observable2) {
        // Qualified superclass call: ObservableListener is an inner class of Observable2, so each
        // listener must be tied to the given Observable2 instance.
        observable2.super();
        this.controller = measurementWindowMimetasController;
    }

    @Override
    public final void onChanged(Observable2 observable2, Object oldValue, Object newValue) {
        Device oldDevice = (Device)oldValue;
        Device newDevice = (Device)newValue;
        // A null old device always goes on to the null check, and an equal new device skips it.
        // For example, null to A starts a check, while A to A and A to null do not.
        block5 : {
            block4 : {
                if (oldDevice == null) break block4;
                if (oldDevice.equals(newDevice)) break block5;
            }
            if (newDevice != null) {
                FirmwareCheckThread thread = new FirmwareCheckThread(this);
                thread.start();
            }
        }
    }
}
