package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Button handler that starts the NTC Ref set operation using the NTC sensor selector and its beta,
 * reference, Tn and temperature fields.
 */
final class PcM1909NtcRefSetHandler implements EventHandler {
	/**
	 * Keeps references to the controls, not their text, so handle passes on whatever they hold at
	 * click time.
	 */
	private ComboBox ntcSensorCombo;
	private TextField tfNtcBeta;
	private TextField tfNtcRef;
	private TextField tfNtcTn;
	private TextField tfNtcTemp;

	private PcM1909TesterFx outer;

	PcM1909NtcRefSetHandler(PcM1909TesterFx testerFx, ComboBox sensorCombo, TextField betaField, TextField refField, TextField tnField, TextField tempField) {
		outer = testerFx;
		ntcSensorCombo = sensorCombo;
		tfNtcBeta = betaField;
		tfNtcRef = refField;
		tfNtcTn = tnField;
		tfNtcTemp = tempField;
	}

	@Override
	public final void handle(Event event) {
		// Only the op constant differs from the Tn set handler; which field supplies the value is
		// decided by the op.
		outer.startNtcOperation(PcM1909TesterFx.ntcRefSetOp, ntcSensorCombo, tfNtcBeta, tfNtcRef, tfNtcTn, tfNtcTemp);
	}
}
