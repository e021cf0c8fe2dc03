package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Button handler that reads the NTC beta setting; the get button and the sensor fields are handed
 * to the outer form together.
 */
final class PcM1909NtcBetaGetHandler implements EventHandler {
	private ComboBox ntcSensorCombo;
	private TextField tfNtcBeta;
	private TextField tfNtcRef;
	private TextField tfNtcTn;
	private TextField tfNtcTemp;
	private Button bGet;

	private PcM1909TesterFx outer;

	PcM1909NtcBetaGetHandler(PcM1909TesterFx testerFx, Button button, ComboBox sensorCombo, TextField betaField, TextField refField, TextField tnField, TextField tempField) {
		outer = testerFx;
		bGet = button;
		ntcSensorCombo = sensorCombo;
		tfNtcBeta = betaField;
		tfNtcRef = refField;
		tfNtcTn = tnField;
		tfNtcTemp = tempField;
	}

	@Override
	public final void handle(Event event) {
		// Unlike the set handler this also passes its button; the fields are handed over as held,
		// not read here.
		outer.runNtcSettings(PcM1909TesterFx.ntcBetaGetOp, bGet, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);
	}
}
