/*
 * Holds the outer form, a toggle button, the sensor selector and four NTC text fields, all fixed
 * at construction. It forwards every event to runNtcSettings with the temperature get op code.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

/**
 * Toggle handler that reads the NTC temperature; unlike the other getters it passes a toggle button along
 * with the NTC fields.
 */
final class PcM1909NtcTempGetHandler implements EventHandler {
	private ToggleButton bGetTemp;
	private ComboBox ntcSensorCombo;
	private TextField tfNtcBeta;
	private TextField tfNtcRef;
	private TextField tfNtcTn;
	private TextField tfNtcTemp;

	private PcM1909TesterFx outer;

	PcM1909NtcTempGetHandler(PcM1909TesterFx testerFx, ToggleButton togglebutton, ComboBox sensorCombo, TextField betaField, TextField refField, TextField tnField, TextField tempField) {
		outer = testerFx;
		bGetTemp = togglebutton;
		ntcSensorCombo = sensorCombo;
		tfNtcBeta = betaField;
		tfNtcRef = refField;
		tfNtcTn = tnField;
		tfNtcTemp = tempField;
	}

	@Override
	public final void handle(Event event) {
		// The event itself is ignored, so any event type the handler is registered for triggers
		// the same call.
		outer.runNtcSettings(PcM1909TesterFx.ntcTempGetOp, bGetTemp, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);
	}
}
