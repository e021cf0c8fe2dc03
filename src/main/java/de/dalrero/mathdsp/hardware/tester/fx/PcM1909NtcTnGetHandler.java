package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Button handler that reads the NTC Tn setting; the Tn button and all NTC fields are passed on to the
 * outer form.
 */
final class PcM1909NtcTnGetHandler implements EventHandler {
	/**
	 * Held as a plain Button; in the settings thread only a ToggleButton makes a read repeat, so
	 * this one reads once.
	 */
	private Button bGetTn;
	private ComboBox ntcSensorCombo;
	private TextField tfNtcBeta;
	private TextField tfNtcRef;
	private TextField tfNtcTn;
	private TextField tfNtcTemp;
	private PcM1909TesterFx outer;

	PcM1909NtcTnGetHandler(PcM1909TesterFx testerFx, Button button, ComboBox sensorCombo, TextField betaField, TextField refField, TextField tnField, TextField tempField) {
		outer = testerFx;
		bGetTn = button;
		ntcSensorCombo = sensorCombo;
		tfNtcBeta = betaField;
		tfNtcRef = refField;
		tfNtcTn = tnField;
		tfNtcTemp = tempField;
	}

	@Override
	public final void handle(Event event) {
		// Every NTC field is passed along, so whichever field matches the reply's op can be
		// updated.
		outer.runNtcSettings(PcM1909TesterFx.ntcTnGetOp, bGetTn, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);
	}
}
