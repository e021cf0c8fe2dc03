package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Starts a temperature monitor each time the Monitor toggle is switched on. It keeps the dialog's
 * widgets so the monitor thread it creates can reach them through this listener.
 */
final class TemperatureMonitorListener implements ActionListener {
	
	final JToggleButton monButton;
	final JCheckBox ntc1Box;
	final JCheckBox ntc2Box;
	final JCheckBox sensorBox;
	final JTextField rateField;
	final JDialog dialog;
	final JTextField sensorField;
	final TemperatureDialogThread owner;
	
	
	/**
	 * The rate field, dialog, sensor field and owner are not read in this class; they are kept for
	 * the monitor thread, which receives this listener.
	 */
	TemperatureMonitorListener(TemperatureDialogThread owner, JToggleButton monButton, JCheckBox ntc1Box, JCheckBox ntc2Box, JCheckBox sensorBox, JTextField rateField, JDialog dialog, JTextField sensorField) {
		this.owner = owner;
		this.monButton = monButton;
		this.ntc1Box = ntc1Box;
		this.ntc2Box = ntc2Box;
		this.sensorBox = sensorBox;
		this.rateField = rateField;
		this.dialog = dialog;
		this.sensorField = sensorField;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// Only switching on is handled here; switching off does nothing in this method. Each
		// switch-on opens a new window and starts a new thread.
		if (monButton.isSelected()) {
			PlotWindow pw = new PlotWindow();
			pw.setDebug(true);
			Signal tmp1 = new Signal("NTC1");
			Signal tmp2 = new Signal("NTC2");
			Signal tmp3 = new Signal("TempSensor");
			// Only the checked readings are placed on plotter 0, yet all three signals are passed
			// to the thread below.
			if (ntc1Box.isSelected()) pw.updateSignal(0, tmp1);
			if (ntc2Box.isSelected()) pw.updateSignal(0, tmp2);
			if (sensorBox.isSelected()) pw.updateSignal(0, tmp3);
			((Plotter) pw.getPlotters().get(0)).setXAxisTime(true);
			((Plotter) pw.getPlotters().get(0)).setXAxisLabel("Time");
			((Plotter) pw.getPlotters().get(0)).setYAxisLabel("°C");
			pw.showWindow();
	
			// The thread gets the three signals, which stay empty until it fills them, and the
			// window that shows them.
			TemperatureMonitorThread t = new TemperatureMonitorThread(this, "TempMonitor", tmp1, tmp2, tmp3, pw);
			t.start();
		}
	}
}
