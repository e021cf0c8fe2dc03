package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.JOptionPane;

/**
 * Precision test on the resistor phantom: the adjacent pattern on channels 1 to 16 is measured
 * burstRepeat times (at least twice) with the sweep, amplitude and frame rate last entered in the
 * tester, until the button is released. The relative standard deviation of every voltage difference
 * is plotted per frequency, with its mean and maximum.
 */
final class GClosure9 extends Thread {
	private DeviceTester tester;

	GClosure9(DeviceTester tester) {
		super("PrecisionTestThread");
		this.tester = tester;
	}

	@Override
	public final void run() {
		final int[] subChannels = new int[16];
		final int[][] excitation = new int[2][16];
		for (int k = 0; k < 16; k++) {
			subChannels[k] = k + 1;
			excitation[0][k] = k + 1;
			excitation[1][k] = (k + 1) % 16 + 1;
		}
		final MeasurementSetup3 setup = tester.createSetup(tester.minFrequency, tester.maxFrequency, tester.frequencyCount,
				tester.linLogMode, Math.max(2, tester.burstRepeat), tester.frameRate, tester.amplitude * 1000.0, excitation,
				EitDevice.SETTING_ONE);
		setup.setChannelOrder(subChannels);
		final EitData[] data = tester.measureFrames(setup, tester.precisionTestButton);
		tester.precisionTestButton.setSelected(false);
		if (data.length < 2) {
			JOptionPane.showMessageDialog(tester.frame, "Precision Test: not enough frames received.", "Precision Test", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final Object[] objs = DeviceTester.computeStatistics(data, subChannels, data[0].getInjectionPatternIndex(), false, 1.0);
		final double[][] relStd = (double[][]) objs[1];
		final double[] frequencies = (double[]) objs[5];
		final double[] relStdMax = (double[]) objs[8];
		final double[] relStdMean = (double[]) objs[9];

		final PlotWindow pw = new PlotWindow();
		pw.setTitle("Precision Test");
		pw.getPlotters().get(0).setXAxisLabel("measurement index");
		pw.getPlotters().get(0).setYAxisLabel("relative standard deviation [%]");
		final StringBuilder text = new StringBuilder("Frequency (Hz)\trel. SD max (%)\trel. SD mean (%)\n");
		for (int f = 0; f < frequencies.length; f++) {
			pw.addSignal(0, MathUtil.arithmeticSequence(1.0, relStd[f].length, 1.0), relStd[f], frequencies[f] + " Hz");
			text.append(String.format("%.1f\t%.4f\t%.4f\n", frequencies[f], relStdMax[f], relStdMean[f]));
		}
		pw.showWindow();
		JOptionPane.showMessageDialog(tester.frame, text.toString(), "Precision Test (" + data.length + " frames)", JOptionPane.INFORMATION_MESSAGE);
	}
}
