/*
 * Runs one time-data test on channel 2 at the fixed test frequency 547.934326 and plots the
 * results. It sets up the owner's OrganoPlateDevice and sends status, sweep, stream enable,
 * channel and measure mode commands. While the owner's timeDataStreamingToggle stays selected, it
 * polls the device, adding time samples to a voltage and a current signal or plotting polled
 * spectra. Once the toggle is cleared it sends a stop command, fits a sine to each stored signal,
 * and prints and plots the scaled ratio of the two complex amplitudes.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.PlotWindow;

final class SignalAcquisitionThread extends Thread{

	private HardwareTester owner;

	SignalAcquisitionThread(final HardwareTester owner, final String name){
		super(name);
		this.owner = owner;
	}

	public final void run(){

		final int[] channels = new int[]{2};
		final PlotWindow plotWindow;
		(plotWindow = new PlotWindow()).showWindow();
		final Signal[] timeDataSignals = new Signal[2];

		// Runs once, with i equal to 0; both signals get buffer size 1000 and are registered on
		// plotter 0.
		for(int i=0; i<=0; i++){
			timeDataSignals[0] = new Signal(channels[0] + " Voltage");
			timeDataSignals[0].setBufferSize(1000);
			plotWindow.updateSignal(0, timeDataSignals[0]);
			timeDataSignals[1] = new Signal(channels[0] + " Current");
			timeDataSignals[1].setBufferSize(1000);
			plotWindow.updateSignal(0, timeDataSignals[1]);
		}

		plotWindow.addEmptyPlotter();

		double time = 0;
		final double testfrequ = 547.934326d;
		owner.organoPlateDevice.initMeasurement(new double[]{testfrequ}, new double[]{testfrequ}, new int[]{1}, new int[]{0}, channels);

		owner.send(OrganoPlateDevice.buildStatusCommand());
		owner.send(OrganoPlateDevice.buildSweepCommandLegacy(10000.0, 50000, 547.934326, 1, 0.1, 0));
		owner.send(OrganoPlateDevice.buildStreamEnableCommand());

		for(int i=0; i<=0; i++)
			owner.send(OrganoPlateDevice.buildChannelCommand(channels[0]));

		owner.send(OrganoPlateDevice.buildMeasureModeCommand(1));

		// The loop does not sleep and ends only when the toggle is cleared elsewhere. While the
		// device reports active, each pass plots every polled spectrum's absolute values against
		// its frequencies on plotter 1 and sends a stop command.
		while(owner.timeDataStreamingToggle.isSelected()){
			if(owner.organoPlateDevice.isActive()){
				System.out.println("blubb");
				final FrequencySpectrum[] frequSpecs = owner.organoPlateDevice.pollSpectra();
				for(int i=0; i< frequSpecs.length; i++){
					final Signal signalAbs;
					(signalAbs = new Signal("channel " + frequSpecs[i].getModule())).setColumns(frequSpecs[i].getFrequencies(), frequSpecs[i].getAbsoluteValues());
					plotWindow.updateSignal(1, signalAbs);
				}
				owner.send(OrganoPlateDevice.buildStopCommand());
				continue;
			}
			// Without new data the pass is skipped. Otherwise each value goes to the signal of the
			// same index, so pollData must return at most two values, and time advances by 0.0001
			// per sample, the reciprocal of the 10000 later passed to setSampling.
			if(!owner.organoPlateDevice.hasData()) continue;
			final double[] data = owner.organoPlateDevice.pollData();
			for(int i=0; i<data.length; i++){
				timeDataSignals[i].addSample(time, data[i]);
			}
			time += 0.0001;
		}

		owner.send(OrganoPlateDevice.buildStopCommand());

		final SineFit sine;
		(sine = new SineFit()).setSampling(547.934326d, 10000d, timeDataSignals[0].getLength());
		// One SineFit is set up with the test frequency, 10000 and the voltage signal's length,
		// and it is reused for the current signal. The ratio voltage / current, scaled by
		// -824.5614035087, gives both the printed resistance and the real part plotted at the test
		// frequency.
		sine.accumulateSums(timeDataSignals[0].getY());
		final Complex voltage = sine.getComplexAmplitude();
		System.out.println("Volatge: " + voltage);
		sine.accumulateSums(timeDataSignals[1].getY());
		final Complex current = sine.getComplexAmplitude();
		System.out.println("current: " + current);
		System.out.println("Resistance: " + voltage.divide(current).scale(-824.5614035087));

		final Signal signalAbs;
		(signalAbs = new Signal("Sine")).addSample(testfrequ, voltage.divide(current).scale(-824.5614035087).getReal());

		plotWindow.updateSignal(1, signalAbs);
	}
}
