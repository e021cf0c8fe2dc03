package de.dalrero.mathdsp.hardware;

/**
 * The Class EitDeviceLauncherTask.
 */
final class EitDeviceLauncherTask implements Runnable {

	/** The launcher. */
	private PcbIdDialogLauncher launcher;

	/**
	 * Instantiates a new eit device launcher task.
	 *
	 * @param launcher the launcher
	 */
	EitDeviceLauncherTask(PcbIdDialogLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public final void run() {
		// This creates the dialog as an inner instance of the owner device. It is expected to run
		// on the FX thread.
		launcher.owner.new PcbIdDialog(launcher.tester, launcher.device);
	}

}
