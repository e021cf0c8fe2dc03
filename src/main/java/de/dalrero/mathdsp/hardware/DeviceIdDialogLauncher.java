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
	 * @param owner the owning device
	 * @param tester the tester
	 * @param device the device
	 */
	DeviceIdDialogLauncher(EitDevice owner, TesterBase tester, EitDevice device) {
		this.owner = owner;
		this.tester = tester;
		this.device = device;
	}

	@Override
	public final void run() {

		// JFXPanel is created first so the FX toolkit is ready before the setup task is queued.
		FxGui.attachEmbed(new JFXPanel());
		// The task is handed this launcher itself, not copies, and reads owner, tester and device
		// from its final fields once it runs on the FX thread.
		FxGui.runLater(new EitDeviceSetupLauncherTask(this));
	}

}
