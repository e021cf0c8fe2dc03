/*
 * Calls owner.calibrateOffset with the fixed arguments "100" and "MAIN PORT" each time the action
 * fires.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OffsetCalibrationAction
	implements ActionListener
{
	private MeasurementTester owner;
	OffsetCalibrationAction(final MeasurementTester owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent actionEvent) {
		this.owner.calibrateOffset("100", "MAIN PORT");
	}
}
