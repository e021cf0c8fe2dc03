package de.dalrero.javagui.tester;

import javax.swing.JOptionPane;

/**
 * Current offset compensation of channel 1: with the channel in no-control mode and the 50 kOhm
 * current range, the mean of 100 current samples is the offset; it is stored as the current
 * offset of that range (config quantity 4).
 */
final class CurrentOffsetCompensationThread extends Thread {
	private DeviceTesterPanel owner;

	CurrentOffsetCompensationThread(DeviceTesterPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Range 2 here and in buildChannelConfigValueCmd must stay the same, so the offset is
		// stored for the range it was measured in.
		owner.resetCurrentRange(2);
		owner.setNoControlMode(1);
		owner.startMeasurement(1);
		// samples still queued from an earlier run (e.g. BatteryTest) are not this offset's
		while (owner.device.pollSamples() != null);
		double offset = 0.0;
		int count = 100;
		for (int i = 0; i < count; i++) {
			// Dividing each sample by count before adding gives the mean directly; for example,
			// 100 samples of 0.5 uA add up to 0.5 uA.
			offset += owner.readSample()[0] / count;
		}
		owner.stopMeasurement();
		owner.sendRaw(owner.device.buildChannelConfigValueCmd(1, 2, 4, offset));
		JOptionPane.showMessageDialog(owner.frame, "Current offset: " + offset + " uA");
	}
}
