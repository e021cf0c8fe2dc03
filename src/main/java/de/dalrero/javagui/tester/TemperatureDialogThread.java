/*
 * Opens a small modeless Swing window for reading device temperatures, as long as the device is an
 * SpgStatBase. It shows fields for two NTC readings and an I²C sensor, a check box per reading
 * that chooses what to monitor, and a monitor interval field. Get hands the fields to an
 * NtcReadAction. Monitor hands the check boxes, interval field and dialog to a
 * TemperatureMonitorListener. Cancel hides the window and sets stopped. run returns once the
 * listeners are attached, and the window then works on the Swing event thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

final class TemperatureDialogThread extends Thread {

	TemperatureDialogThread(DeviceTester.TestRunner parent, String name) {
		super(name);
	}

	/**
	 * Set by Cancel and never reset here; other objects given this thread as owner can read it.
	 */
	boolean stopped = false;
	
	public final void run() {

		if (!(DeviceTester.device instanceof SpgStatBase)) {
			System.err.println("Device is not supported");
			return;
		}
		
		JDialog dialog = new JDialog();
		dialog.setSize(400, 125);
		dialog.setModalityType(Dialog.ModalityType.MODELESS);
		dialog.setTitle("Temperatures");

		JPanel panel = new JPanel(new GridBagLayout());

		JTextField ntc1 = new JTextField("0.0", 6);
		JTextField ntc2 = new JTextField("0.0", 6);
		JTextField tempSensor = new JTextField("0.0", 6);

		// The interval is typed in milliseconds and defaults to 100.
		final JTextField monRate = new JTextField("100", 6);

		final JCheckBox mon1 = new JCheckBox();
		final JCheckBox mon2 = new JCheckBox();
		final JCheckBox mon3 = new JCheckBox();

		// All three readings are monitored by default.
		mon1.setSelected(true);
		mon2.setSelected(true);
		mon3.setSelected(true);

		JButton getButton = new JButton("Get");
		JButton cancelButton = new JButton("Cancel");

		final JToggleButton monButton = new JToggleButton("Monitor");

		// Rows 0 to 2 hold a label, a monitor check box and a value field; row 3 holds the
		// interval; row 4 holds the three buttons.
		MathDspUtils.addToGridBag(panel, new JLabel("NTC1 [°C]: "), 0, 0);
		MathDspUtils.addToGridBag(panel, mon1, 1, 0);
		MathDspUtils.addToGridBag(panel, ntc1, 2, 0);

		MathDspUtils.addToGridBag(panel, new JLabel("NTC2 [°C]: "), 0, 1);
		MathDspUtils.addToGridBag(panel, mon2, 1, 1);
		MathDspUtils.addToGridBag(panel, ntc2, 2, 1);

		MathDspUtils.addToGridBag(panel, new JLabel("I²C Sensor [°C]:"), 0, 2);
		MathDspUtils.addToGridBag(panel, mon3, 1, 2);
		MathDspUtils.addToGridBag(panel, tempSensor, 2, 2);

		MathDspUtils.addToGridBag(panel, new JLabel("Monitor intervall [ms]:"), 0, 3);
		MathDspUtils.addToGridBag(panel, new JLabel(""), 1, 3);
		MathDspUtils.addToGridBag(panel, monRate, 2, 3);

		MathDspUtils.addToGridBag(panel, getButton, 0, 4);
		MathDspUtils.addToGridBag(panel, monButton, 1, 4);
		MathDspUtils.addToGridBag(panel, cancelButton, 2, 4);

		dialog.setContentPane(panel);

		// The dialog is shown before the listeners are attached, so a click in that short gap has
		// no effect.
		dialog.setVisible(true);

		final Vector data = new Vector();
		data.add(new Vector());
		data.add(new Vector());
		data.add(new Vector());
		data.add(new Vector());
		
		
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				stopped = true;
			}
		});
		
		// The Get action is given the three value fields and the dialog, and this thread as its
		// owner.
		getButton.addActionListener(new NtcReadAction(this, ntc1, ntc2, tempSensor, dialog));

		monButton.addActionListener(new TemperatureMonitorListener(this, monButton, mon1, mon2, mon3, monRate, dialog, tempSensor));
	}
}
