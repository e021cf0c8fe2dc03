package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.JOptionPane;

/**
 * Precision test on the resistor phantom: the adjacent pattern on channels 1 to 16 is measured
 * burstRepeat times (at least twice) with the sweep, amplitude and frame rate last entered in the
 * tester, until the button is released. The relative standard deviation of every voltage difference
 * is plotted per frequency, with its mean and maximum.
 */
final class EitPrecisionTestThread extends Thread {
	private DeviceTester tester;

	EitPrecisionTestThread(DeviceTester tester) {
		super("PrecisionTestThread");
		this.tester = tester;
	}

	@Override
	public final void run() {
		// At least two frames are requested, because a standard deviation needs two values. A null
		// result ends the test with no plot or dialog.
		final Object[] objs = tester.measureAdjacentStatistics("Precision Test", Math.max(2, tester.burstRepeat), tester.precisionTestButton);
		if (objs == null) {
			return;
		}
		// These indices must match the order of the array built by measureAdjacentStatistics. The
		// SNR test reads the same slots.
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
			// One curve per frequency, over measurement indices 1 to n.
			pw.addSignal(0, MathUtil.arithmeticSequence(1.0, relStd[f].length, 1.0), relStd[f], frequencies[f] + " Hz");
			text.append(String.format("%.1f\t%.4f\t%.4f\n", frequencies[f], relStdMax[f], relStdMean[f]));
		}
		pw.showWindow();
		JOptionPane.showMessageDialog(tester.frame, text.toString(), "Precision Test (" + objs[12] + " frames)", JOptionPane.INFORMATION_MESSAGE);
	}
}
