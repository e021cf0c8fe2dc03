/*
 * Builds one combined setup for slots 1 and 2 and selects both slots once, then runs rounds until
 * the EIT toggle is cleared. Each round resets the progress bar and the sync time and starts a
 * fresh streamer over that setup. It waits for the streamer's first state entry to leave 0, then
 * polls until each slot has delivered one spectrum. Finally it requests a stop and blocks until
 * every state entry reads -1 or 2, so two streamers never overlap.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Long-time EIT loop on slots 1 and 2 that starts a new streamer each round until the EIT test
 * toggle is cleared.
 */
final class SlotEitTestThread extends Thread
{
	SlotEitTestThread(TestPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	private TestPanel owner;

	@Override
	public final void run() {
		int[] slotSelect = { 1, 2 };
		Isx5v2Device isx5v2 = (Isx5v2Device)this.owner.controller.getConnection().getHandler();
		EitDevice eitDevice1 = (EitDevice)isx5v2.getDevice(slotSelect[0]);
		isx5v2.getDevice(slotSelect[1]);
		String port = "";
		int[][] extPortChannels = new int[0][];
		MeasurementSetup5 setup = new MeasurementSetup5();
		// Any failure while building the setup is logged, and the thread ends before any command
		// is sent.
		try {
			MeasurementSetup3 setupEit1 = new MeasurementSetup3(eitDevice1, 1, 1, port, extPortChannels, 1);
			MeasurementSetup3 setupEit2 = new MeasurementSetup3(eitDevice1, 1, 1, port, extPortChannels, 1);
			setup.setEitSetup(setupEit1, new int[] { slotSelect[0] });
			setup.setEitSetup(setupEit2, new int[] { slotSelect[1] });
		} catch (Exception exception) {
			exception.printStackTrace();
			MathDspUtils.printTimestamped("Error in ISX5 Tester - EIT Test: creation of the setup");
			return;
		}
		CommLink commLink = this.owner.controller.getCommLink();
		this.owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
		while (this.owner.eitTestToggle.isSelected())
		{
			this.owner.controller.getProgressBar().setValue(0);
			this.owner.controller.getCommLink().sendCommand(CommandFactory.setSyncTime(0.0D));
			Isx5Streamer isx5Streamer = new Isx5Streamer(this.owner.controller, this.owner.controller.getConnection().getHandler(), setup);
			isx5Streamer.start();
			while (isx5Streamer.getState()[0] == 0)
			{
				MathDspUtils.sleepMillis(10);
			}
			Matrix matrix = new Matrix(1,1);
			FrequencySpectrum[][] specs = new FrequencySpectrum[2][1];
			int[] count = new int[2];
			while (true)
			{
				// stop once one spectrum per slot has arrived
				boolean done = true;
				for (int i = 0; i < 2; i++)
				{
					if (count[i] != 1)
					{
						done = false;
					}
				}
				if (done)
				{
					break;
				}
				FrequencySpectrum[][] tempSpecs;
				// A null result means the streamer has nothing yet, so the loop sleeps 10 ms and
				// polls again.
				if ((tempSpecs = isx5Streamer.getSpectra()) == null)
				{
					MathDspUtils.sleepMillis(10);
					continue;
				}
				for (int i = 0; i < tempSpecs.length; i++)
				{
					// Row i of the result is taken as slot position i. Only its first spectrum is
					// stored and counted.
					if (tempSpecs[i] != null)
					{
						specs[i][count[i]] = tempSpecs[i][0];
						matrix.setRow(i, tempSpecs[i][0].getAbsoluteValues());
						count[i]++;
					}
				}
			}
			isx5Streamer.requestStop();
			// Every state entry must reach -1 or 2 before the next round creates another streamer.
			for (int i = 0; i < isx5Streamer.getState().length; i++)
			{
				while (isx5Streamer.getState()[i] != -1 && isx5Streamer.getState()[i] != 2)
				{
					MathDspUtils.sleepMillis(10);
				}
			}
		}
	}
}
