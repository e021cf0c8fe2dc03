/*
 * Streams device readings into a live plot while the HX711 toggle stays selected. It opens a plot
 * window with one signal and sends a start command. It then polls the device's read value and adds
 * each new reading as a sample at the milliseconds elapsed since start. It sends a stop command
 * once the toggle is cleared.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.concurrent.Task;

final class Hx711PlotTask extends Task {
	private PcM1909TesterFx outer;

	Hx711PlotTask(PcM1909TesterFx testerFx) {
		super();
		outer = testerFx;
	}

	@Override
	public final Object call() throws Exception {
		if (outer.tbHX711.isSelected()) {
			Signal signal = new Signal("preasure");
			PlotWindow plotwindow = new PlotWindow();
			plotwindow.showWindow();
			((Plotter) plotwindow.getPlotters().get(0)).setCaption("Preasure");
			((Plotter) plotwindow.getPlotters().get(0)).setYAxisLabel("");
			((Plotter) plotwindow.getPlotters().get(0)).setXAxisLabel("t");
			((Plotter) plotwindow.getPlotters().get(0)).setXAxisTime(true);
			long startTime = System.currentTimeMillis();
			plotwindow.updateSignal(0, signal);
			// The start and stop commands differ only in their fourth value: 1 here, 0 after the
			// loop.
			outer.tester.send((new int[] {
				223, 2, 16, 1, 223
			}));
			while (outer.tbHX711.isSelected()) {
				int reading;
				// Integer.MIN_VALUE means no new reading is available yet
				if ((reading = ((PcM1909Device) outer.tester.getDevice()).getReadValue()) == 0x80000000)
					MathDspUtils.sleepMillis(10);
				else {
					((PcM1909Device) outer.tester.getDevice()).clearReadValue();
					signal.addSample(System.currentTimeMillis() - startTime, reading);
					plotwindow.repaint();
				}
			}
			outer.tester.send((new int[] {
				223, 2, 16, 0, 223
			}));
		}
		return null;
	}
}
