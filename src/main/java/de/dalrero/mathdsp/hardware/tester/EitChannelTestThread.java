/*
 * Builds an adjacent injection pattern over every device channel, has the tester measure it at one
 * frequency, and reduces the first returned frame to one peak magnitude per channel. The tester
 * supplies the device, the entered settings, the toggle button and the parent frame. The result is
 * shown as a plot, and a dialog names the channels whose peak stayed at zero.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.JOptionPane;

/**
 * Channel test: one frame of the adjacent pattern over all channels of the device at the first
 * frequency, amplitude and frame rate last entered in the tester. For every channel the largest
 * voltage seen over all injections is plotted; a channel that never shows a voltage fails.
 */
final class EitChannelTestThread extends Thread {
	private DeviceTester tester;

	EitChannelTestThread(DeviceTester tester, String name) {
		super(name);
		this.tester = tester;
	}

	@Override
	public final void run() {
		final int count = tester.eitDevice.getChannelCount();
		final int[][] excitation = new int[2][count];
		// Pair k injects from channel k + 1 to the next channel and wraps at the end, e.g. with 16
		// channels k = 15 gives 16 and 16 % 16 + 1 = 1.
		for (int k = 0; k < count; k++) {
			excitation[0][k] = k + 1;
			excitation[1][k] = (k + 1) % count + 1;
		}
		// The minimum frequency is passed as both sweep bounds with a count of 1, so the frame
		// holds a single frequency; the amplitude is multiplied by 1000 before it is passed on.
		final MeasurementSetup3 setup = tester.createSetup(tester.minFrequency, tester.minFrequency, 1, 0, 1,
				tester.frameRate, tester.amplitude * 1000.0, excitation, EitDevice.SETTING_ONE);
		final EitData[] data = tester.measureFrames(setup, tester.channelTestButton);
		// The button is deselected before the empty check, so it is released even when no frame
		// arrived.
		tester.channelTestButton.setSelected(false);
		if (data.length == 0) {
			JOptionPane.showMessageDialog(tester.frame, "Channel Test: no frame received.", "Channel Test", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final FrequencySpectrum[][] specs = data[0].getSpecs();
		// Sized by the channel count of the first injection row, so every row must be at least
		// this long; the zero start values let any positive reading raise the maximum.
		final double[] maxVoltage = new double[specs[0].length];
		for (int injection = 0; injection < specs.length; injection++) {
			for (int channel = 0; channel < maxVoltage.length; channel++) {
				// Index 0 of the absolute values is the single frequency of this setup.
				maxVoltage[channel] = Math.max(maxVoltage[channel], specs[injection][channel].getAbsoluteValues()[0]);
			}
		}
		final StringBuilder failed = new StringBuilder();
		for (int channel = 0; channel < maxVoltage.length; channel++) {
			// Written as a negated comparison, so a NaN maximum also counts as a failed channel.
			if (!(maxVoltage[channel] > 0.0)) {
				failed.append(" ").append(channel + 1);
			}
		}
		final PlotWindow pw = new PlotWindow();
		pw.setTitle("Channel Test");
		pw.getPlotters().get(0).setXAxisLabel("channel");
		pw.getPlotters().get(0).setYAxisLabel("max |V| [V]");
		// The x values run 1..n, so the plot shows the same 1-based channel numbers as the failure
		// list.
		pw.addSignal(0, MathUtil.arithmeticSequence(1.0, maxVoltage.length, 1.0), maxVoltage, "max |V|");
		pw.showWindow();
		if (failed.length() == 0) {
			JOptionPane.showMessageDialog(tester.frame, "All channels show a voltage.", "Channel Test: pass", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(tester.frame, "No voltage on channel(s):" + failed, "Channel Test: FAIL", JOptionPane.ERROR_MESSAGE);
		}
	}
}
