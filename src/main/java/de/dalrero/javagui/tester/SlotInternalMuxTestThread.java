/*
 * Runs the internal multiplexer test. After an explanatory dialog and slot selection, it applies
 * one setup, built from the first selected slot's device, to every chosen slot. It then opens a
 * plotter window with two reference curves and measures channels 1 to 16 one after another. For
 * each channel it reconfigures the registers, starts a ten-spectrum burst, averages the spectra
 * per slot, plots the averaged magnitude curve and writes that curve's first point into the slot's
 * summary curve. Clearing the test toggle while waiting for a spectrum stops the burst and ends
 * the thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class SlotInternalMuxTestThread extends Thread
{
	SlotInternalMuxTestThread(TestPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	private TestPanel owner;

	@Override
	public final void run() {
		int[] activeSlots;
		int[] muxChannels = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		double[] expectedValuesMux1408 = new double[] { 11034.0D, 12959.0D, 11994.0D, 14979.0D, 19869.0D, 15973.0D, 22003.0D, 17915.0D, 23869.0D, 29837.0D, 27041.0D, 35995.0D, 39035.0D, 47110.0D, 42998.0D, 51005.0D };
		// Holds the same sixteen values as the Mux1408 table, reordered in groups of eight so that
		// channels 1 to 4 alternate with channels 5 to 8. The second entry is the fifth Mux1408
		// value and the third entry is the second.
		double[] expectedValuesMux16x4 = new double[] { 11034.0D, 19869.0D, 12959.0D, 15973.0D, 11994.0D, 22003.0D, 14979.0D, 17915.0D, 23869.0D, 39035.0D, 29837.0D, 47110.0D, 27041.0D, 42998.0D, 35995.0D, 51005.0D };
		JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "InternalMuxTest\nDieser Test testet das InternalMuxModul (Mux1408).\nDazu muss der \"Mux1408 Testadapter\" an den entsprechenden Slots angeschlossen werden.\nDann wird auf den Kan\u00e4len 1 bis 16 eine Messung durchgef\u00fchrt.\nZur Auswertung des Tests wird dir Widerstandstabelle aus dem Mux1408Topic genommen und die Widerstandswerte verglichen.\nDer Test gilt als bestanden, wenn alle Kan\u00e4le erfolgreich schalten.");

		// With no selection the toggle is cleared and the thread ends before any command is sent.
		if ((activeSlots = owner.selectSlots()) == null)
		{
			owner.internalMuxTestToggle.setSelected(false);
			return;
		}
		MeasurementSetup2 setup = null;
		try {
			(setup = new MeasurementSetup2(((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[0]), 10, 2, "MAIN PORT", new int[0][], 0, 1, 0)).addBlock(10000.0D, 20000.0D, 10, 1, 1.0D, 0.1D, 20, 0.0D, 0.0D, 0.0D);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Reused for every channel: for each slot, it holds the ten spectra of the current burst.
		FrequencySpectrum[][] specs = new FrequencySpectrum[activeSlots.length][10];

		for (int i = 0; i < activeSlots.length; i++)
		{
			((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i])).applySetup(setup);
		}
		CommLink commLink = owner.controller.getCommLink();
		owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(activeSlots));
		owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
		Signal[][] muxSignals = new Signal[activeSlots.length][];
		for (int i = 0; i < muxSignals.length; i++)
		{
			muxSignals[i] = new Signal[16];
		}
		owner.controller.createPlotterWindow();
		PlotterWindow plotterWindow = owner.controller.getPlotterWindows().lastElement();
		((Plotter)plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setXAxisLabel("f[Hz]");
		((Plotter)plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setYAxisLabel("|Z| [\u2126]");
		// Plotter 0 of the fresh window takes the spectra; plotter 1, opened with the first reference
		// curve, takes the expected values and the per-slot summary curves.
		plotterWindow.showSignal(new Signal(new double[] {1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D }, expectedValuesMux1408, "expectedValuesMux1408"));
		plotterWindow.addSignalAt(1, new Signal(new double[] {1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D }, expectedValuesMux16x4, "expectedValuesMux16x4"));
		// One summary curve per slot, with x set to the channel number 1 to 16. Its y values start
		// at zero and are filled in one channel at a time.
		Signal[] muxSig = new Signal[activeSlots.length];
		for (int i = 0; i < muxSig.length; i++)
		{
			muxSig[i] = new Signal(new double[] {1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D, 14.0D, 15.0D, 16.0D }, new double[16], "Slot#" + (activeSlots[i] + 1));
			plotterWindow.addSignalAt(1, muxSig[i]);
		}
		((Plotter)plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setXAxisLabel("InternalMuxChannel#");
		((Plotter)plotterWindow.getPlotters().get(plotterWindow.getPlotters().size() - 1)).setYAxisLabel("|Z| [\u2126]");
		for (int k = 0; k < 16; k++)
		{
			owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2, 3, 2));
			// The channel number is written to all four register fields; for example, k = 4 writes
			// 5 everywhere.
			owner.controller.getCommLink().sendCommand(CommandFactory.setRegisters4(muxChannels[k], muxChannels[k], muxChannels[k], muxChannels[k]));
			owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
			owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(10000.0D, 20000.0D, 10, 1, 1.0D, 0.1D));
			// Stale spectra are drained before the burst, so the ten reads below belong to this
			// channel.
			for (int i = 0; i < activeSlots.length; i++)
			{
				Device device = ((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[i]);
				while (device.getPendingSpectraCount() != 0)
				{
					device.pollSpectra();
				}
			}
			// The burst length of 10 matches the ten spectra read per slot below.
			owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(10));
			for (int slot = 0; slot < activeSlots.length; slot++)
			{
				Device device = ((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(activeSlots[slot]);
				for (int i = 0; i < 10; i++) {
					// Sleeps in 10 ms steps and checks the toggle on every step, so the user can
					// abort in the middle of a burst.
					while (device.getPendingSpectraCount() == 0 && owner.internalMuxTestToggle.isSelected())
					{
						MathDspUtils.sleepMillis(10);
					}
					if (!owner.internalMuxTestToggle.isSelected())
					{
						owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
						return;
					}
					specs[slot][i] = device.pollSpectra()[0];
					// Progress restarts for each slot; after the fifth spectrum (i = 4) it shows
					// 50.
					owner.controller.getProgressBar().setValue((int)((i + 1) * 100.0D / 10.0D));
				}
			}
			owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			for (int slot = 0; slot < activeSlots.length; slot++)
			{
				// The ten spectra are averaged, and the absolute values form this channel's curve
				// on the first spectrum's frequency axis.
				muxSignals[slot][k] = new Signal(specs[slot][0].getFrequencies(), FrequencySpectrum.average(specs[slot]).getAbsoluteValues());
				muxSignals[slot][k].setName("Slot#" + (activeSlots[slot] + 1) + "-MuxCh" + (k + 1));
				plotterWindow.addSignalAt(0, muxSignals[slot][k]);
				// The summary curve takes the averaged magnitude at the first frequency point of
				// the scan.
				muxSig[slot].setYAt(k, muxSignals[slot][k].getYAt(0));
			}
			plotterWindow.refresh();
		}
	}
}
