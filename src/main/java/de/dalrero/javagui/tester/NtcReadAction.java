/*
 * Answers the dialog's read button by draining queued NTC readings, enabling the channels, polling
 * for a fresh reading, disabling the channels and then writing the first two values to the fields.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * "Get" of the temperature dialog: switches both NTC readings on, shows the first reading of NTC1
 * and NTC2 (up to 1 s wait) and switches them off again.
 */
final class NtcReadAction implements ActionListener {
	private TemperatureDialogThread owner;
	private JTextField ntc1;
	private JTextField ntc2;
	private JTextField tempSensor;
	private JDialog dialog;

	NtcReadAction(TemperatureDialogThread owner, JTextField ntc1, JTextField ntc2, JTextField tempSensor, JDialog dialog) {
		this.owner = owner;
		this.ntc1 = ntc1;
		this.ntc2 = ntc2;
		this.tempSensor = tempSensor;
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Discards readings queued before the enable, so the values shown come from after this
		// press.
		while (DeviceTester.device.takeNtcData() != null) {
		}
		DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildNtcEnableCmd(3, 1));
		double[] values = null;
		// 100 polls of 10 ms each allow about one second of waiting.
		int timeout = 100;
		while ((values = DeviceTester.device.takeNtcData()) == null && timeout-- > 0) {
			MathDspUtils.sleepMillis(10);
		}
		// Sent whether or not a reading arrived; on timeout values stays null and both fields keep
		// their old text.
		DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildNtcEnableCmd(3, 0));
		if (values != null) {
			ntc1.setText(MathDspUtils.formatScientific(values[0], 3));
			ntc2.setText(MathDspUtils.formatScientific(values[1], 3));
		}
		dialog.repaint();
	}
}
