/*
 * Re-reads temperature data for the labels held by a TemperatureReloadTask and regrades every
 * sensor. Analyzer.readTemperatureData returns signals, start time and end time. The time labels
 * are written first; then each sensor row after the time row gets OK or Wrong, a background colour
 * and a click handler that plots the data. If reading throws, the stack trace is printed and a
 * modal alert is shown instead.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.MainClass;

import javafx.scene.control.Alert;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.stage.Modality;

/**
 * Reload variant of the temperature label updater; like the initial one it skips a null signal
 * array.
 */
final class TemperatureReloadLabelUpdater implements Runnable {

	private TemperatureReloadTask owner;

	TemperatureReloadLabelUpdater(TemperatureReloadTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		Object[] res;

		try {
			res = Analyzer.readTemperatureData(owner.fTemper, owner.analyzer.temperatureOptions);
		} catch (Exception e) {
			e.printStackTrace();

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

		// A null signal array does not end the method here. The times below are still written, and
		// only the grading loop is skipped.
		double[][] temperatureSignals = ((double[][]) res[0]);
		String startTime = (String) res[1];
		String endTime = (String) res[2];

		// update start and end time
		if (startTime != null) {
			owner.lbStartTime.setText("Start Time : " + startTime);
		}

		// update start and end time
		if (endTime != null) {
			owner.lbEndTime.setText("End Time : " + endTime);
		}

		// check if temperatures are valid
		for (int i = 1; temperatureSignals != null && i < temperatureSignals.length; i++) {

			double tol = owner.tols[i - 1];
			double tempValue = owner.tempValues[i - 1];

			// calculate max diff
			boolean ok = true;
			// ok turns false once any sample strays beyond tol from the target, and diff ends as
			// the largest deviation. For example, target 20 with tol 1 and samples 20.5 and 18.6
			// gives Wrong and diff 1.4, so the colour comes from backgroundColor(1.8, 1.4).
			double diff = 0;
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

			// calc color and set it
			BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(tol + 0.8, diff), null, null);
			owner.labelsTemperature[i - 1].setBackground(new Background(backgroundFill));

			// click listener: plot temperatures
			owner.labelsTemperature[i - 1].setOnMouseClicked(new TemperatureReloadChartClickHandler(this, temperatureSignals, startTime, endTime));
		}
	}
}
