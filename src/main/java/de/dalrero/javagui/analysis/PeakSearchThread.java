package de.dalrero.javagui.analysis;

import java.util.ArrayList;

/**
 * Background peak search of a {@link PeakAnalyzer}: finds the peaks in the in-range data, the area
 * under each peak and the baseline, then marks the analyzer finished.
 */
final class PeakSearchThread extends Thread {
	private final PeakAnalyzer owner;

	PeakSearchThread(PeakAnalyzer owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The flags bracket the search: finished stays false until peaks, areas and baseline have
		// all been stored.
		this.owner.calculating = true;
		this.owner.finished = false;
		ArrayList<double[]> peaks = this.owner.findPeaks(this.owner.peakMethod, this.owner.windowSize, this.owner.heightFactor,
				this.owner.minDistance, this.owner.xInRange, this.owner.yInRange);
		// One area per peak, in the order of the peak list.
		ArrayList<Double> areas = new ArrayList<Double>();
		for (double[] peak : peaks) {
			areas.add(PeakAnalyzer.computeArea(this.owner.windowSize, (int) peak[2], this.owner.xInRange, this.owner.yInRange));
		}
		this.owner.baseline = PeakAnalyzer.fitBaseline(this.owner.windowSize, peaks, this.owner.xInRange, this.owner.yInRange);
		// Peaks and areas are assigned only after the baseline fit, just before finished is set to
		// true.
		this.owner.peaks = peaks;
		this.owner.peakFunctionValues = areas;
		this.owner.calculating = false;
		this.owner.finished = true;
	}
}
