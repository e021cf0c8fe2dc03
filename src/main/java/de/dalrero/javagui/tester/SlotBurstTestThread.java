/*
 * Repeats a burst measurement on slots 0, 2, 4 and 6 while the general test toggle stays selected,
 * and counts the rounds in which a slot delivers no spectrum in time. One setup is built from the
 * first slot's device and applied to all four slots before the slot select and scan commands go
 * out. Each round drains stale spectra, re-applies the setup, restarts the scan and the burst, and
 * then waits on each slot in turn. After every round the running totals and the error percentage
 * go to the console.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class SlotBurstTestThread extends Thread
{
	private TestPanel owner;

	SlotBurstTestThread(TestPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The toggle is checked once here. The round loop below checks it again, so clearing it
		// ends the thread after the current round.
		if (!owner.generalTestToggle.isSelected()) {
			return;
		}
		int[] activeSlots = { 0, 2, 4, 6 };
		MeasurementSetup2 setup = null;
		try {
			(setup = new MeasurementSetup2(((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[0]), 10, 2, "MAIN PORT", new int[0][], 0, 1, 0)).addBlock(50000.0D, 5000000.0D, 30, 1, 1.0D, 0.1D, 20, 0.0D, 0.0D, 0.0D);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		for (int i = 0; i < 4; i++) {
			((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i])).applySetup(setup);
		}
		CommLink commLink = owner.controller.getCommLink();
		owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(activeSlots));
		owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
		owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2, 1, 1));
		owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(50000.0D, 5000000.0D, 30, 1, 1.0D, 0.1D));
		int errorCount = 0;
		int totalCount = 0;
		while (owner.generalTestToggle.isSelected()) {
			for (int i = 0; i < 4; i++) {
				Device device = ((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i]);
				// Spectra left over from the previous round are polled away, so the wait below
				// only sees output from the new burst.
				while (device.getPendingSpectraCount() != 0) {
					device.pollSpectra();
				}
				((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i])).applySetup(setup);
			}
			owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
			owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2, 1, 1));
			owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(50000.0D, 5000000.0D, 30, 1, 1.0D, 0.1D));
			owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(0));
			int slot = 0;
			while (slot < 4) {
				int timeout = 10;
				Device device = ((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[slot]);
				// Waits for at most ten sleeps of 100 ms. timeout stays positive only if a
				// spectrum arrived before the tenth sleep: a spectrum after the third sleep leaves
				// 7, and no spectrum at all leaves -1.
				while (device.getPendingSpectraCount() == 0 && timeout-- > 0)
				{
					MathDspUtils.sleepMillis(100);
				}
				if (timeout > 0) {
					device.pollSpectra();
					slot++;
					continue;
				}
				// Recovery stops the burst, selects slot -1, sends a raw three-word command,
				// pauses 20 s and reselects the four slots. The remaining slots of this round are
				// skipped.
				errorCount++;
				owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				commLink = owner.controller.getCommLink();
				owner.controller.getConnection().getHandler();
				commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
				owner.controller.getCommLink().sendCommand(new int[] { 161, 0, 161 });
				MathDspUtils.sleepMillis(20000);
				commLink = owner.controller.getCommLink();
				owner.controller.getConnection().getHandler();
				commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(activeSlots));
				break;
			}
			totalCount++;
			System.out.println("TotalCount: " + totalCount);
			System.out.println("ErrorCount: " + errorCount);
			// Share of failed rounds in percent; for example, 3 errors in 40 rounds prints 7.5.
			System.out.println("--> " + (errorCount * 100.0D / totalCount) + "%");
			owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			MathDspUtils.sleepMillis(100);
			for (int i = 0; i < 4; i++) {
				Device device = ((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i]);
				while (device.getPendingSpectraCount() != 0) {
					device.pollSpectra();
				}
			}
		}
		System.out.println("TotalCount: " + totalCount);
		System.out.println("ErrorCount: " + errorCount);
	}
}
