/*
 * Polls up to eight I2C sensors in turn while the SHT21 toggle stays selected, plotting humidity
 * in one plotter and temperature in a second. Each loop pass moves to the next channel. It sends a
 * select command carrying that channel's bit, triggers and reads a humidity measurement, then does
 * the same for temperature. A channel that fails to acknowledge or answer has its bit cleared in
 * sensorMask and is never polled again.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.testtools.I2cTestPanel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.concurrent.Task;

final class Sht21PlotTask extends Task {
	private PcM1909TesterFx outer;

	Sht21PlotTask(PcM1909TesterFx testerFx) {
		super();
		outer = testerFx;
	}

	@Override
	public final Object call() throws Exception {
		if (outer.tbSHT21.isSelected()) {
			// one bit per sensor channel; a channel is dropped after a failed transfer
			int sensorMask = 63;
			// Starting at 255 makes the first increment wrap to channel 0.
			int channel = 255;
			int selectCommand[] = {
				I2cTestPanel.writeOp, 224, 0
			};
			int measureCommand[] = {
				I2cTestPanel.writeOp, 128, 245
			};
			int readCommand[] = {
				I2cTestPanel.readOp, 128, 3
			};
			int response[] = null;
			Signal humiditySignals[] = new Signal[8];
			Signal temperatureSignals[] = new Signal[8];
			PlotWindow plotwindow = new PlotWindow();
			// Provides the second plotter, index 1, which holds the temperature signals.
			plotwindow.addEmptyPlotter();
			plotwindow.showWindow();
			((Plotter) plotwindow.getPlotters().get(0)).setCaption("Humidity");
			((Plotter) plotwindow.getPlotters().get(0)).setYAxisLabel("Hum[%]");
			((Plotter) plotwindow.getPlotters().get(0)).setXAxisLabel("t");
			((Plotter) plotwindow.getPlotters().get(0)).setXAxisTime(true);
			((Plotter) plotwindow.getPlotters().get(1)).setCaption("Temperature");
			((Plotter) plotwindow.getPlotters().get(1)).setYAxisLabel("T[\260C]");
			((Plotter) plotwindow.getPlotters().get(1)).setXAxisLabel("t");
			((Plotter) plotwindow.getPlotters().get(1)).setXAxisTime(true);
			long startTime = System.currentTimeMillis();
			// Only channels whose bit is set in the mask get signals. 63 is binary 111111, so
			// channels 0 to 5 do, while slots 6 and 7 stay null and are never polled.
			for (int k = 0; k < 8; k++)
				if ((sensorMask & 1 << k) != 0) {
					humiditySignals[k] = new Signal((new StringBuilder()).append("Hum #")
							.append(k + 1).toString());
					humiditySignals[k].setDescription((new StringBuilder()).append(
							MathDspUtils.formatDateTime(startTime)).append("\n").append(startTime)
							.toString());
					humiditySignals[k].setBufferSize(1000);
					temperatureSignals[k] = new Signal((new StringBuilder()).append("Temp #")
							.append(k + 1).toString());
					temperatureSignals[k].setDescription((new StringBuilder()).append(
							MathDspUtils.formatDateTime(startTime)).append("\n").append(startTime)
							.toString());
					temperatureSignals[k].setBufferSize(1000);
					plotwindow.updateSignal(0, humiditySignals[k]);
					plotwindow.updateSignal(1, temperatureSignals[k]);
				}

			while (outer.tbSHT21.isSelected()) {
				if (++channel > 7)
					channel = 0;
				if ((sensorMask & 1 << channel) != 0) {
					// The bit is known to be set, so this is just 1 << channel, e.g. 8 for channel
					// 3.
					selectCommand[2] = sensorMask & 1 << channel;
					outer.tester.send(((PcM1909Device) outer.tester.getDevice())
							.getSensorHandler().buildCommand(selectCommand));
					// A full second passes between selecting a channel and measuring it, so each
					// channel's turn takes at least that long.
					MathDspUtils.sleepMillis(1000);
					measureCommand[2] = 245;
					boolean acknowledged;
					boolean retried;
					// The humidity trigger is resent once if not acknowledged; the temperature
					// trigger below gets no resend.
					if (!(acknowledged = outer.tester.send(((PcM1909Device) outer.tester.getDevice())
							.getSensorHandler().buildCommand(measureCommand)))
							&& !(retried = outer.tester.send(((PcM1909Device) outer.tester
									.getDevice()).getSensorHandler()
									.buildCommand(measureCommand)))) {
						sensorMask &= ~(1 << channel);
					} else {
						MathDspUtils.sleepMillis(50);
						// Up to 20 read attempts with no delay between them; the answer is cleared
						// before each one so an old answer is not taken as new.
						for (int attempt = 0; attempt < 20; attempt++) {
							((PcM1909Device) outer.tester.getDevice()).getSensorHandler()
									.clearAnswer();
							outer.tester.send(((PcM1909Device) outer.tester.getDevice())
									.getSensorHandler().buildCommand(readCommand));
							if ((response = ((PcM1909Device) outer.tester.getDevice())
									.getSensorHandler().getAnswer()) != null)
								break;
						}

						if (response == null) {
							sensorMask &= ~(1 << channel);
						} else {
							// The value is the big-endian 16-bit number in answer bytes 2 and 3,
							// e.g. 0x66 and 0x80 give 26240.
							int rawHumidity = (response[2] << 8) + response[3];
							humiditySignals[channel].addSample(System.currentTimeMillis() - startTime,
									MeasurementUtils.rawToVoltage(rawHumidity));
							// Switches the reused measure command to its temperature variant; it
							// is reset to 245 at the start of the next channel's turn.
							measureCommand[2] = 243;
							boolean temperatureAcknowledged;
							if (!(temperatureAcknowledged = outer.tester.send(((PcM1909Device) outer.tester
									.getDevice()).getSensorHandler()
									.buildCommand(measureCommand)))) {
								sensorMask &= ~(1 << channel);
							} else {
								MathDspUtils.sleepMillis(50);
								for (int attempt = 0; attempt < 20; attempt++) {
									((PcM1909Device) outer.tester.getDevice())
											.getSensorHandler().clearAnswer();
									outer.tester.send(((PcM1909Device) outer.tester.getDevice())
											.getSensorHandler().buildCommand(readCommand));
									if ((response = ((PcM1909Device) outer.tester.getDevice())
											.getSensorHandler().getAnswer()) != null)
										break;
								}

								if (response == null) {
									sensorMask &= ~(1 << channel);
								} else {
									int rawTemperature = (response[2] << 8) + response[3];
									temperatureSignals[channel].addSample(
											System.currentTimeMillis() - startTime,
											MeasurementUtils.rawToTemperature(rawTemperature));
									plotwindow.repaint();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}
