package de.dalrero.mathdsp.hardware.tester;

/**
 * Channel and device test: queries and prints the device information and the hardware id, then
 * runs the channel test.
 */
final class EitDeviceChannelTestThread extends Thread {
	private DeviceTester tester;

	EitDeviceChannelTestThread(DeviceTester tester) {
		super("ChannelDeviceTestThread");
		this.tester = tester;
	}

	@Override
	public final void run() {
		tester.refreshStatus();
		tester.readHardwareVersion();
		tester.channelTestButton.setSelected(true);
		// run() is called rather than start(), so the channel test runs on this thread after
		// status and hardware id have been read.
		new EitChannelTestThread(tester, "ChannelTestThread").run();
	}
}
