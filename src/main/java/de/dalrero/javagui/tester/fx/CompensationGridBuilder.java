package de.dalrero.javagui.tester.fx;

/**
 * Builds the current, voltage, DAC and DDS grids of the controller on the FX thread.
 */
final class CompensationGridBuilder implements Runnable {
	private GetCompensationDataController controller;

	CompensationGridBuilder(GetCompensationDataController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		// The current grid has its own builder; the voltage, DAC and DDS grids share buildGrid.
		controller.buildCurrentGrid();
		controller.buildGrid(controller.gpVoltage);
		controller.buildGrid(controller.gpDAC);
		controller.buildGrid(controller.gpDDS);
	}
}
