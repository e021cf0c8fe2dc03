/*
 * Loads the device of the owner's current connection on a SwingWorker thread. If there is no
 * connection or no handler, it unselects the owner's toggle button instead.
 */
package de.dalrero.javagui.gui;

import javax.swing.SwingWorker;

final class DeviceLoadWorker extends SwingWorker<Object, Object> {
	private MeasurementPanel owner;
	DeviceLoadWorker(MeasurementPanel owner) {
		this.owner = owner;
	}
	@Override
	protected final Object doInBackground() throws Exception {
		if(this.owner.controller.getConnection() == null || this.owner.controller.getConnection().getHandler() == null) {
			this.owner.toggleButton.setSelected(false);
			return null;
		}
		// The mean count spinner value is passed to loadDevice.
		int meanCount = ((Integer)this.owner.meanCountSpinner.getValue()).intValue();
		// loadDevice gets the connection's handler and the spinner's mean count.
		this.owner.controller.loadDevice(this.owner.controller.getConnection().getHandler(), meanCount);
		
		return null;
	}

}
