package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.plotter.PlotWindow;

import javax.swing.JOptionPane;

/**
 * SNR test on the resistor phantom: 20 frames of the adjacent pattern on channels 1 to 16 with the
 * sweep, amplitude and frame rate last entered in the tester. The SNR of every voltage difference is
 * plotted and judged by the criteria of the performance test (minimum 50 dB, mean 60 dB).
 */
final class EitSnrTestThread extends Thread {
	private DeviceTester tester;

	EitSnrTestThread(DeviceTester tester, String name) {
		super(name);
		this.tester = tester;
	}

	@Override
	public final void run() {
		// Fixed at 20 frames, and no button is passed for stopping early.
		final Object[] objs = tester.measureAdjacentStatistics("SNR Test", 20, null);
		if (objs == null) {
			return;
		}
		final double[][] relStd = (double[][]) objs[1];
		final double[] frequencies = (double[]) objs[5];
		final double[] relStdMax = (double[]) objs[8];
		final double[] relStdMean = (double[]) objs[9];

		final PlotWindow pw = new PlotWindow();
		pw.setTitle("SNR Test");
		pw.getPlotters().get(0).setXAxisLabel("measurement index");
		pw.getPlotters().get(0).setYAxisLabel("[dB]");
		boolean pass = true;
		final StringBuilder text = new StringBuilder("Frequency (Hz)\tSNR min (dB)\tSNR mean (dB)\n");
		for (int f = 0; f < frequencies.length; f++) {
			final double[] snr = new double[relStd[f].length];
			for (int k = 0; k < snr.length; k++) {
				snr[k] = DeviceTester.toSnrDb(relStd[f][k]);
			}
			pw.addSignal(0, MathUtil.arithmeticSequence(1.0, snr.length, 1.0), snr, frequencies[f] + " Hz");
			// The largest relative deviation is taken as the minimum SNR.
			final double snrMin = DeviceTester.toSnrDb(relStdMax[f]);
			final double snrMean = DeviceTester.toSnrDb(relStdMean[f]);
			// Both limits apply to every frequency, and a single frequency below either one fails
			// the whole test.
			if (snrMin < 50 || snrMean < 60) {
				pass = false;
			}
			text.append(String.format("%.1f\t%.1f\t%.1f\n", frequencies[f], snrMin, snrMean));
		}
		pw.showWindow();
		JOptionPane.showMessageDialog(tester.frame, text.toString(), pass ? "SNR Test: pass" : "SNR Test: FAIL",
				pass ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}
}
