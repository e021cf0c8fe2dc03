/*
 * Shows the stored temperature signals in a new plot window titled Temperature sensors, with the
 * start and end times in the caption. The first row supplies the x values for every later row, and
 * each later row is added to plotter 0 as tempSensor followed by its row number. No window opens
 * when no signal array was given.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;

import javafx.event.Event;
import javafx.event.EventHandler;

final class TemperatureReloadChartClickHandler implements EventHandler {

	TemperatureReloadChartClickHandler(TemperatureReloadLabelUpdater labelUpdater, double[][] temperatureSignals, String startTime, String endTime) {
		temperatureSignalsTmp = temperatureSignals;
		startTimeTmp = startTime;
		endTimeTmp = endTime;
	}

	private double[][] temperatureSignalsTmp;
	private String startTimeTmp;
	private String endTimeTmp;

	@Override
	public final void handle(Event event) {
		if (temperatureSignalsTmp != null) {
			PlotWindow plotWindow = new PlotWindow(Analyzer.plotSettings);

			plotWindow.setTitle("Temperature sensors");
			((Plotter) plotWindow.getPlotters().get(0)).setXAxisLabel("time[s]");
			((Plotter) plotWindow.getPlotters().get(0)).setYAxisLabel("temperature[°C]");
			((Plotter) plotWindow.getPlotters().get(0)).setCaption("Temperature sensors, start:" + startTimeTmp + ", end: " + endTimeTmp);


			double[] time = temperatureSignalsTmp[0];
			for (int i = 1; i < temperatureSignalsTmp.length; i++)
				plotWindow.addSignal(0, time, temperatureSignalsTmp[i], "tempSensor" + i, null);
			plotWindow.showWindow();
		}
	}
}
