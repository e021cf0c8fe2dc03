package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;

/**
 * Base of the main window's panels that work from the data tree rather than from a device panel
 * (the panel without a device and the EIT setup panel): a summary of the selected setup, shown by
 * updateSetupInfo, above the tree.
 */
public abstract class ControlPanel extends AbstractMeasurePanel {

	public ControlPanel(MainController controller) {
		super(controller);
	}

	/**
	 * Shows name and channels of the setup the selected tree node belongs to.
	 */
	public void updateSetupInfo() {
	}

	/**
	 * Shows the connected device's information; a panel without a device shows none.
	 */
	public void updateDeviceInfo() {
	}

	/**
	 * Starting does nothing here; only stopping refreshes the setup summary.
	 */
	@Override
	public void startMeasurement() {
	}

	/**
	 * Nothing measures on this panel itself; the summary is brought up to date with the tree.
	 */
	@Override
	public void stopMeasurement() {
		// The base update methods are empty, so this shows nothing unless a subclass fills them.
		updateSetupInfo();
	}
}
