package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.tester.TesterBase;

import javafx.embed.swing.JFXPanel;

/**
 * The Class DeviceIdDialogLauncher.
 */
final class DeviceIdDialogLauncher implements Runnable {

	/** The tester. */
	final TesterBase tester;
	
	/** The device. */
	final EitDevice device;
	
	/** The owner. */
	final EitDevice owner;

	/**
	 * Instantiates a new device id dialog launcher.
	 *
	 * @param device the owning device
	 * @param tester2 the tester
	 * @param tester the device
	 */
	DeviceIdDialogLauncher(EitDevice device, TesterBase tester2, EitDevice tester) {
		// The parameter names are swapped: the first argument is the owner, the second the tester
		// and the third the target device.
		owner = device;
		this.tester = tester2;
		this.device = tester;
	}

	@Override
	public final void run() {

		// JFXPanel is created first so the FX toolkit is ready before the setup task is queued.
		FxGui.attachEmbed(new JFXPanel());
		FxGui.runLater(new EitDeviceSetupLauncherTask(this));
	}

}
