/*
 * Runnable that formats one temperature and writes it to the same sensor's four labels on the
 * Mince window, for the start, summary, 2D and 3D views.
 */
package de.dalrero.javagui.gui.fx.mince;

final class MinceTemperatureLabelUpdater implements Runnable {

	private double temperature;

	private int sensorIndex;

	private MainWindowMinceController controller;

	MinceTemperatureLabelUpdater(MainWindowMinceController controller, double temperature, int sensorIndex) {
		this.controller = controller;
		this.temperature = temperature;
		this.sensorIndex = sensorIndex;
	}

	@Override
	public void run() {
		final String temperatureStr;
		// NaN or exactly -99.0 shows as a dash; anything else goes through the shared
		// decimalFormat with a °C suffix.
		if(Double.isNaN(temperature) || temperature == -99.0)
			temperatureStr = "-";
		else
			temperatureStr = MainWindowMinceController.decimalFormat.format(temperature) + " °C";

		// Only sensor indices 1 and 2 have labels; any other index formats the value and changes
		// nothing.
		if(sensorIndex == 1)
		{
			// start
			controller.lTemperature1.setText(temperatureStr);
			// summary
			controller.lTemperature11.setText(temperatureStr);
			// 2D
			controller.lTemperature21.setText(temperatureStr);
			// 3D
			controller.lTemperature31.setText(temperatureStr);

		}
		else if (sensorIndex == 2)
		{
			// start
			controller.lTemperature2.setText(temperatureStr);
			// summary
			controller.lTemperature12.setText(temperatureStr);
			// 2D
			controller.lTemperature22.setText(temperatureStr);
			// 3D
			controller.lTemperature32.setText(temperatureStr);
		}
	}

}
