/*
 * Opens a plot window of temperature signals when the handled event fires. Row 0 of the stored
 * array is the shared time axis, and each later row is drawn as one curve named tempSensor1,
 * tempSensor2 and so on. The caption carries the start and end times. When the array is null, the
 * click does nothing.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;

import javafx.event.Event;
import javafx.event.EventHandler;

final class TemperatureChartClickHandler implements EventHandler {

	TemperatureChartClickHandler(TemperatureLabelUpdater labelUpdater, double[][] temperatureSignals, String startTime, String endTime) {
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
