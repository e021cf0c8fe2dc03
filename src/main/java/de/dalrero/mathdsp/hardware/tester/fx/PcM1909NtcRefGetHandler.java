package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Button handler that reads the NTC Ref setting; the reference button and all NTC fields are passed on
 * to the outer form.
 */
final class PcM1909NtcRefGetHandler implements EventHandler {
	private Button bGetRef;
	private ComboBox ntcSensorCombo;
	private TextField tfNtcBeta;
	private TextField tfNtcRef;
	private TextField tfNtcTn;
	private TextField tfNtcTemp;

	private PcM1909TesterFx outer;

	/**
	 * The controls are stored as given and used only on a click; none is read in the constructor.
	 */
	PcM1909NtcRefGetHandler(PcM1909TesterFx testerFx, Button button, ComboBox sensorCombo, TextField betaField, TextField refField, TextField tnField, TextField tempField) {
		outer = testerFx;
		bGetRef = button;
		ntcSensorCombo = sensorCombo;
		tfNtcBeta = betaField;
		tfNtcRef = refField;
		tfNtcTn = tnField;
		tfNtcTemp = tempField;
	}

	@Override
	public final void handle(Event event) {
		// Same call as the beta get handler except for ntcRefGetOp, with bGetRef passed first.
		outer.runNtcSettings(PcM1909TesterFx.ntcRefGetOp, bGetRef, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);
	}
}
