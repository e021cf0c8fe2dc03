/*
 * Resets or calibrates the stage-1 gains of the selected slots. After the slots are selected, the
 * user chooses between restoring fixed default gains and running a compensation; closing the
 * dialog ends the thread. Compensation first writes neutral gains of 1. It then runs a 100 Ω step
 * and a 10 kΩ step, measuring each slot with the named resistor and dividing the entered
 * resistance by the mean measured magnitude. Finally it writes the two gains per slot and requests
 * a config read, using the same ACK wait of up to 200 × 10 ms as the other config reads.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class SlotTiaCompensationThread extends Thread
{
	private TestPanel owner;

	SlotTiaCompensationThread(TestPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		int[] slotSelect = owner.selectSlots();
		CommLink commLink = owner.controller.getCommLink();
		owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
		String[] options = new String[] { "reset Defaults", "Compensate" };
		int choice;
		// Option 0 is "reset Defaults". JOptionPane returns -1 when the dialog is closed, and the
		// choice != 1 check below turns that into a plain return.
		if ((choice = JOptionPane.showOptionDialog(null, "", "TIA Compensation", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1])) == 0) {
			// Indices 1 to 4 get 100, 10000, 1000000 and 1000000; the other twelve of the 16
			// entries are sent as 0.
			double[] defaultTiaGain = new double[16];
			defaultTiaGain[1] = 100.0D;
			defaultTiaGain[2] = 10000.0D;
			defaultTiaGain[3] = 1000000.0D;
			defaultTiaGain[4] = 1000000.0D;
			for (int i = 0; i < 16; i++) {
				owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, defaultTiaGain[i]));
			}
			commLink = owner.controller.getCommLink();
			owner.controller.getConnection().getHandler();
			commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
			owner.controller.getCommLink().setWaitEnabled(true);
			owner.controller.getConnection().getHandler().resetAck();
			owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
			int timeout = 200;
			while (!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
				MathDspUtils.sleepMillis(10);
			}
			if (timeout <= 0) {
				System.out.println("CommunicationError ... No ACK on save Settings");
			}
			owner.controller.getCommLink().setWaitEnabled(false);
			return;
		}
		if (choice != 1) {
			return;
		}
		// Index i is the calibration step. Step 0 uses TIA setting 1, reference 1, channel 1 and
		// the 100 Ω value; step 1 uses setting 2, reference 2, channel 1 and 10 kΩ.
		double[] amp = { 0.3D, 0.3D, 0.3D };
		int[] tiaSetting = { 1, 2 };
		int[] rRef = { 1, 2 };
		int[] channel = { 1, 1 };
		double[] calVals = { 100.0D, 10000.0D };
		String[] resString = { "100", "10k" };
		// Rows follow positions in slotSelect, not slot numbers: row 0 belongs to the first
		// selected slot.
		double[][] tiaGain = new double[slotSelect.length][16];
		double[][] tiaCompCap = new double[slotSelect.length][16];
		for (int i = 0; i < tiaGain.length; i++) {
			tiaGain[i][1] = 1.0D;
			tiaGain[i][2] = 1.0D;
			tiaGain[i][3] = 1.0D;
			tiaGain[i][4] = 1.0D;
			tiaCompCap[i][1] = 1.0E-15D;
			tiaCompCap[i][2] = 1.0E-15D;
			tiaCompCap[i][3] = 1.0E-15D;
			tiaCompCap[i][4] = 1.0E-15D;
		}
		System.out.println("Configure StreamingMode Impedance");
		owner.controller.getCommLink().sendCommand(((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[0])).getStandardModeCommand());
		System.out.println("Reset TiaGain-values to their defaults");
		// Row 0 is written while all selected slots are selected, so every slot starts with gain 1
		// at indices 1 to 4 and 0 everywhere else.
		for (int i = 0; i < tiaGain[0].length; i++) {
			owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, tiaGain[0][i]));
		}
		owner.controller.getCommLink().setWaitEnabled(true);
		owner.controller.getConnection().getHandler().resetAck();
		owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
		int timeout = 200;
		while (!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		if (timeout <= 0) {
			System.out.println("CommunicationError ... No ACK on save Settings");
		}
		owner.controller.getCommLink().setWaitEnabled(false);
		FrequencySpectrum[] tmpSpecs = new FrequencySpectrum[40];
		MeasurementSetup2 setup = null;
		for (int i = 0; i < 2; i++) {
			try {
				(setup = new MeasurementSetup2(((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(0), 40, 2, "MAIN PORT", new int[0][], 0, 1, 0)).addBlock(1000.0D, 1000000.0D, 2, 1, 1.0D, amp[i] * 1000.0D, 20, 0.0D, 0.0D, 0.0D);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			for (int j = 0; j < slotSelect.length; j++) {
				((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).applySetup(setup);
				// Spectra queued by earlier measurements are polled away, and each one is reported
				// on the console.
				while (((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).getPendingSpectraCount() > 0) {
					System.out.println("specs still in stack");
					((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).pollSpectra();
				}
			}
			for (int j = 0; j < slotSelect.length; j++) {
				String ret;
				// The entered value replaces the nominal one and becomes the default shown for the
				// next slot. Cancel ends the thread with no gains written, and a non-numeric entry
				// makes parseDouble throw.
				if ((ret = JOptionPane.showInputDialog(null, "Connect " + resString[i] + " Ohm resistor to the BNC Terminals of Slot " + (slotSelect[j] + 1), "" + calVals[i])) == null) {
					return;
				}
				calVals[i] = Double.parseDouble(ret);
				commLink = owner.controller.getCommLink();
				owner.controller.getConnection().getHandler();
				// Only the slot under calibration is selected while its burst runs.
				commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { slotSelect[j] }));
				owner.controller.getCommLink().sendCommand(CommandFactory.startMeasurement());
				owner.controller.getCommLink().sendCommand(owner.commandFactory.setMeasurementConfigDefault(2, channel[i], rRef[i]));
				owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(1000.0D, 1000000.0D, 2, 1, 1.0D, amp[i]));
				// Each burst has 140 spectra: the first 100 are discarded below and the next 40
				// feed the statistics.
				owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(140));
				// discard the first spectra
				for (int k = 0; k < 100; k++) {
					while (((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).getPendingSpectraCount() == 0)
						MathDspUtils.sleepMillis(10);
					((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).pollSpectra();
				}
				for (int k = 0; k < 40; k++) {
					while (((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).getPendingSpectraCount() == 0)
						MathDspUtils.sleepMillis(10);
					tmpSpecs[k] = ((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[j])).pollSpectra()[0];
				}
				SpectrumStatistics statRes = new SpectrumStatistics(tmpSpecs);
				// The gain is the entered resistance divided by the mean magnitude at the first
				// frequency point; for example, 100 Ω measured as 98.0 gives about 1.0204.
				tiaGain[j][tiaSetting[i]] = (calVals[i] / statRes.getAbsMean()[0]);
				if (tiaCompCap[j][tiaSetting[i]] < 1.0E-15D)
				{
					tiaCompCap[j][tiaSetting[i]] = 1.0E-15D;
				}
				System.out.println("---------------------------------------------------");
				System.out.println("TIA_CalValue:" + (float)tiaGain[j][tiaSetting[i]]);
			}
		}
		// After both steps, each slot is selected on its own and receives its own gains for TIA
		// settings 1 and 2.
		MathDspUtils.sleepMillis(1000);
		for (int j = 0; j < slotSelect.length; j++)
		{
			commLink = owner.controller.getCommLink();
			owner.controller.getConnection().getHandler();
			commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { slotSelect[j] }));
			for (int i = 0; i < 2; i++)
			{
				owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(tiaSetting[i], tiaGain[j][tiaSetting[i]]));
			}
		}
		// All slots are reselected for the final config read, and then the first slot's standard
		// mode command is sent again.
		commLink = owner.controller.getCommLink();
		owner.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
		owner.controller.getCommLink().setWaitEnabled(true);
		owner.controller.getConnection().getHandler().resetAck();
		owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
		int n = 200;
		while (!owner.controller.getConnection().getHandler().isAckReceived() && n-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		if (n <= 0) {
			System.out.println("CommunicationError ... No ACK on save Settings");
		}
		owner.controller.getCommLink().setWaitEnabled(false);
		owner.controller.getCommLink().sendCommand(((Isx3Device2)((Isx5v2Device)owner.controller.getConnection().getHandler()).getDevice(slotSelect[0])).getStandardModeCommand());
		System.out.println("TIA compensation completed");
	}
}
