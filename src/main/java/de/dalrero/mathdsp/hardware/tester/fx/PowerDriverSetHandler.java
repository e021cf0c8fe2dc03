/*
 * Builds a four-value power driver command from the op code, the selected driver, a direction and
 * a power level. It wraps the command with buildCommand181 and sends it, showing an alert with the
 * command in hex if no acknowledgement comes back.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.event.Event;
import javafx.event.EventHandler;

final class PowerDriverSetHandler implements EventHandler {
	private PcM1909TesterFx outer;

	PowerDriverSetHandler(PcM1909TesterFx testerFx) {
		outer = testerFx;
	}

	@Override
	public final void handle(Event event) {
		// Direction is 1 when AB is selected and 2 otherwise.
		int direction = outer.directionAB.isSelected() ? 1 : 2;
		// Non-integer text makes parseInt throw before anything is sent.
		int power = Integer.parseInt(outer.powerField.getText());
		int command[] = {
			PcM1909TesterFx.powerDriverOp, outer.powerDriverCombo.getSelectionModel().getSelectedItem(), direction, power
		};
		boolean acknowledged;
		if (!(acknowledged = outer.tester.send(PcM1909Device.buildCommand181(command))))
			FxUtils.showInfoAlert((new StringBuilder()).append("No Ack on: ").append(MathDspUtils.intsToHex(PcM1909Device.buildCommand181(command))).toString(), "Error", outer.cssUrl);
	}
}
