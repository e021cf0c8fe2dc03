/*
 * Lets the user choose a directory, starting at the tester's autosave location, and saves one
 * series of the temperature plot per sensor option as a .sig file under a unique name built from
 * the series name. Cancelling the chooser saves nothing.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;

final class PcM1909TempDataSaveHandler implements EventHandler {
	private ObservableList ntcSensorOptions;
	private PcM1909TesterFx outer;

	PcM1909TempDataSaveHandler(PcM1909TesterFx testerFx, ObservableList sensorOptions) {
		outer = testerFx;
		ntcSensorOptions = sensorOptions;
	}

	@Override
	public final void handle(Event event) {
		String s;
		if ((s = FxUtils.chooseDirectory(outer.tester.getAutosaveLocation(), null)) != null)
			for (int i = 0; i < ntcSensorOptions.size(); i++) {
				double data[][];
				// Series with no data, fewer than two rows or an empty first row are skipped; the
				// first two rows become the signal's x and y values.
				if ((data = outer.tempPlot.getSeriesData(i)) != null
						&& data.length > 1
						&& data[0] != null) {
					Signal signal = new Signal(data[0], data[1], outer.tempPlot.getSeriesName(i));
					signal.saveToFile(MathDspUtils.uniqueFilename(s, outer.tempPlot.getSeriesName(i), ".sig"));
				}
			}
	}
}
