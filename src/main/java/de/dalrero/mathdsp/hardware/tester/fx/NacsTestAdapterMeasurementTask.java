/*
 * Task that runs maxRepeats rounds over maxChannel channels on the OrganoPlateDevice, saves every
 * received spectrum to a file and adds each completed round to measuredSpecs. The one-element
 * working array is a stop flag shared with the caller, and every loop checks it. Only after an
 * unstopped run does it close the alert and call owner.saveResults on the FX thread.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Test-adapter measurement: measures the setup maxRepeats times on every channel, saves each
 * spectrum as "name channel\setup_n.spec" under pathSave (the layout of the reference data), then
 * closes the wait dialog and shows and saves the per-channel result.
 */
final class NacsTestAdapterMeasurementTask extends Task<Void> {
	private NacsTesterFx owner;
	private int maxChannel;
	/**
	 * Clearing working[0] ends waiting, measuring and saving at the next check. The stop command
	 * is still sent.
	 */
	private boolean[] working;
	private long maxRepeats;
	private MeasurementSetup2 setup;
	private String pathSave;
	private Vector<FrequencySpectrum[]> measuredSpecs;
	private int[] channels;
	private Alert alert;
	private FrequencySpectrum[] specRef;
	private String name;

	NacsTestAdapterMeasurementTask(NacsTesterFx owner, int maxChannel, boolean[] working, long maxRepeats, MeasurementSetup2 setup, String pathSave,
	                    Vector<FrequencySpectrum[]> measuredSpecs, int[] channels, Alert alert, FrequencySpectrum[] specRef, String name) {
		this.owner = owner;
		this.maxChannel = maxChannel;
		this.working = working;
		this.maxRepeats = maxRepeats;
		this.setup = setup;
		this.pathSave = pathSave;
		this.measuredSpecs = measuredSpecs;
		this.channels = channels;
		this.alert = alert;
		this.specRef = specRef;
		this.name = name;
	}

	@Override
	protected final Void call() {
		OrganoPlateDevice device = (OrganoPlateDevice) owner.tester.getDevice();
		// The burst starts once before any polling, and the stop command after the loops is sent
		// whether or not the run was stopped.
		owner.tester.send(OrganoPlateDevice.buildBurstCommand(0));
		for (long repeat = 0; repeat < maxRepeats && working[0]; repeat++) {
			FrequencySpectrum[] specs = new FrequencySpectrum[maxChannel];
			for (int i = 0; i < maxChannel && working[0]; i++) {
				// This polls every 10 ms until a spectrum is pending or working[0] is cleared.
				// Only the first spectrum of each poll is kept.
				while (device.getPendingSpectraCount() == 0 && working[0]) {
					MathDspUtils.sleepMillis(10);
				}
				if (!working[0]) {
					break;
				}
				specs[i] = device.pollSpectra()[0];
				// pathSave must end in a separator because it is joined directly. Example:
				// pathSave "out\", name "A", channels[i] 3 and the first repeat give out\A
				// 3\setup_1.spec, since file numbers start at 1.
				String dir = pathSave + name + " " + channels[i] + "\\";
				new File(dir).mkdirs();
				specs[i].save(dir + "setup_" + (repeat + 1) + ".spec");
			}
			// A round cut short by a stop is left out, so every stored array holds maxChannel
			// spectra.
			if (working[0]) {
				measuredSpecs.add(specs);
			}
		}
		owner.tester.send(OrganoPlateDevice.buildStopCommand());
		// Alert closing and saving run through FxGui.runLater, and only when the run was not
		// stopped.
		if (working[0]) {
			FxGui.runLater(() -> {
				alert.setResult(ButtonType.OK);
				alert.close();
				owner.saveResults(measuredSpecs, maxChannel, specRef, name, pathSave);
			});
		}
		return null;
	}
}
