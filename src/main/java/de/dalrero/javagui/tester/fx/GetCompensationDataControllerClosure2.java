package de.dalrero.javagui.tester.fx;

/**
 * Builds the current, voltage, DAC and DDS grids of the controller on the FX thread.
 */
final class GetCompensationDataControllerClosure2 implements Runnable {
	private GetCompensationDataController controller;

	GetCompensationDataControllerClosure2(GetCompensationDataController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.buildCurrentGrid();
		controller.buildGrid(controller.gpVoltage);
		controller.buildGrid(controller.gpDAC);
		controller.buildGrid(controller.gpDDS);
	}
}
