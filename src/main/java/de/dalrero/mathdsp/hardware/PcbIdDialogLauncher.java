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
	 * @param device the owning device
	 * @param tester2 the tester
	 * @param tester the device
	 */
	PcbIdDialogLauncher(EitDevice device, TesterBase tester2, EitDevice tester) {
		// The parameter names are swapped: the first argument is the owner, the second the tester
		// and the third the device.
		owner = device;
		this.tester = tester2;
		this.device = tester;
	}

	@Override
	public final void run() {

		// A new JFXPanel is created before scheduling, so the toolkit exists before the dialog
		// task runs on the FX thread.
		FxGui.attachEmbed(new JFXPanel());
		FxGui.runLater(new EitDeviceLauncherTask(this));
	}

}
