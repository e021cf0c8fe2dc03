/*
 * Reads temperature data and grades each sensor against its target, showing the result on labels
 * held by a TemperatureLoadTask. run() gets an array of signals, start time and end time from
 * Analyzer.readTemperatureData and writes the time labels. Then, for every sensor row, it sets OK
 * or Wrong, a background colour and a click handler that plots all signals. A read error shows a
 * modal alert instead and leaves every label unchanged.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javafx.scene.control.Alert;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.stage.Modality;

final class TemperatureLabelUpdater implements Runnable {

	private TemperatureLoadTask owner;

	TemperatureLabelUpdater(TemperatureLoadTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		Object[] res;

		try {
			res = Analyzer.readTemperatureData(owner.fTemper, owner.analyzer.temperatureOptions);
		} catch (Exception e) {
			MathDspUtils.printTimestamped("Error for reading temperatur data: " + e);

			String contentText = String.format("Update temperature later");

			Alert exeptionalert = new Alert(Alert.AlertType.ERROR);
			exeptionalert.initModality(Modality.APPLICATION_MODAL);
			exeptionalert.setTitle("Error");
			exeptionalert.setHeaderText(null);
			exeptionalert.setContentText(contentText);
			exeptionalert.getDialogPane().getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());
			exeptionalert.getDialogPane().getStyleClass().add("dialog-pane");
			exeptionalert.showAndWait();
			return;
		}

		// A null signal array also leaves all labels unchanged, time labels included.
		if (res[0] == null) return;


		double[][] temperatureSignals = ((double[][]) res[0]);
		String startTime = (String) res[1];
		String endTime = (String) res[2];

		if (startTime != null) {
			owner.lbStartTime.setText("Start Time : " + startTime);
		}

		if (endTime != null) {
			owner.lbEndTime.setText("End Time : " + endTime);
		}

		// check if temperatures are valid
		for (int i = 1; i < temperatureSignals.length; i++) {

			// Row 0 holds time, so sensor row i uses tols, tempValues and labelsTemperature at i -
			// 1, and each of those arrays needs at least one entry per sensor row.
			double tol = owner.tols[i - 1];
			double tempValue = owner.tempValues[i - 1];

			boolean ok = true;
			double diff = 0;
			// A sensor is OK only if every sample lies within tol of its target, and diff keeps
			// the largest deviation. For example, target 37, tol 0.5 and samples 36.8 and 37.6
			// give Wrong with diff 0.6, and the colour comes from backgroundColor(1.3, 0.6). An
			// empty row stays OK with diff 0.
			for (int k = 0; k < temperatureSignals[i].length; k++) {

				if (Math.abs(temperatureSignals[i][k] - tempValue) > tol)
					ok = false;

				if (Math.abs(temperatureSignals[i][k] - tempValue) > diff)
					diff = Math.abs(temperatureSignals[i][k] - tempValue);
			}

			if (ok)
				owner.labelsTemperature[i - 1].setText("OK");
			else
				owner.labelsTemperature[i - 1].setText("Wrong");

			// calc color
			BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(tol + 0.8, diff), null, null);

			owner.labelsTemperature[i - 1].setBackground(new Background(backgroundFill));

			// click listener: plot temperatures
			owner.labelsTemperature[i - 1].setOnMouseClicked(new TemperatureChartClickHandler(this, temperatureSignals, startTime, endTime));
		}


	}
}
