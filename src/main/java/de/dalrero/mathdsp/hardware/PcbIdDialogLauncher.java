package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.tester.TesterBase;

import javafx.embed.swing.JFXPanel;

/**
 * The Class PcbIdDialogLauncher.
 */
final class PcbIdDialogLauncher implements Runnable {

	/** The tester. */
	final TesterBase tester;
	
	/** The device. */
	final EitDevice device;
	
	/** The owner. */
	final EitDevice owner;

	/**
	 * Instantiates a new pcb id dialog launcher.
	 *
	 * @param owner the owning device
	 * @param tester the tester
	 * @param device the device
	 */
	PcbIdDialogLauncher(EitDevice owner, TesterBase tester, EitDevice device) {
		this.owner = owner;
		this.tester = tester;
		this.device = device;
	}

	@Override
	public final void run() {

		// A new JFXPanel is created before scheduling, so the toolkit exists before the dialog
		// task runs on the FX thread.
		FxGui.attachEmbed(new JFXPanel());
		// The task gets this launcher itself and reads owner, tester and device from its final
		// fields when it later runs on the FX thread.
		FxGui.runLater(new EitDeviceLauncherTask(this));
	}

}
