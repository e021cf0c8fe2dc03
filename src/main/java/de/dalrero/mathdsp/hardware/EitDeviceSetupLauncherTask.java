package de.dalrero.mathdsp.hardware;

/**
 * The Class EitDeviceSetupLauncherTask.
 */
final class EitDeviceSetupLauncherTask implements Runnable {

	/** The launcher. */
	private DeviceIdDialogLauncher launcher;

	/**
	 * Instantiates a new eit device setup launcher task.
	 *
	 * @param launcher the launcher
	 */
	EitDeviceSetupLauncherTask(DeviceIdDialogLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public final void run() {
		// The setup dialog is built as an inner instance of the owner and is expected to run on
		// the FX thread.
		launcher.owner.new DeviceIdDialog(launcher.tester, launcher.device);
	}

}
