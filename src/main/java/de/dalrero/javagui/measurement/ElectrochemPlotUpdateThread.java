/*
 * Keeps the electrochemical plots in step with the measurement. Once a second it appends, for each
 * channel, the readings received since the last pass to that channel's signal, picking the x and y
 * series by the owner's plotType, then refreshes the plotter window. The loop has no exit
 * condition, and it reads the owner's vectors while the measurement thread fills them.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.mathdsp.utility.MathDspUtils;

final class ElectrochemPlotUpdateThread extends Thread {
	private ElectrochemMeasurementThread owner;

	ElectrochemPlotUpdateThread(ElectrochemMeasurementThread owner, String name) {
		super(name);
		this.owner = owner;
	}

	public final void run() {
		while (true) {
			for (int channel = 0; channel < this.owner.signals.length; channel++) {

				// Only samples beyond the signal's current length are copied; e.g. length 40 with
				// 55 time values copies indices 40 to 54. A plotType other than 1, 2 or 3 leaves
				// both arrays at zeros.
				if (this.owner.signals[channel].getLength() < this.owner.timeValues
						.size()) {
					double[] tmpY, tmpX = new double[this.owner.timeValues
							.size() - this.owner.signals[channel].getLength()];
					tmpY = new double[tmpX.length];

					if (this.owner.plotType == 1) {
						for (int j = 0; j < tmpY.length; j++) {
							tmpX[j] = this.owner.voltageValues[channel]
									.get(this.owner.signals[channel].getLength()
											+ j);

							tmpY[j] = this.owner.currentValues[channel]
									.get(this.owner.signals[channel].getLength()
											+ j);
						}
					} else {
						if (this.owner.plotType == 2) {
							for (int j = 0; j < tmpY.length; j++) {
								tmpX[j] = this.owner.timeValues
										.get(this.owner.signals[channel]
												.getLength() + j);

								tmpY[j] = this.owner.currentValues[channel]
										.get(this.owner.signals[channel].getLength()
										+ j);
							}
						} else {
							if (this.owner.plotType == 3) {
								for (int j = 0; j < tmpY.length; j++) {
									tmpX[j] = this.owner.timeValues
											.get(this.owner.signals[channel]
													.getLength() + j);

									tmpY[j] = this.owner.voltageValues[channel]
											.get(this.owner.signals[channel]
													.getLength() + j);
								}
							}
						}
					}

					this.owner.signals[channel].setColumns(tmpX, tmpY);
				}
			}

			this.owner.plotterWindow.refresh();
			MathDspUtils.sleepMillis(1000);
		}

	}
}
