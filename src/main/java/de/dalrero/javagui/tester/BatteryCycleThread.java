/*
 * Takes the current and the two voltage limits from a modal dialog, then drives the owner panel on
 * channel 1. It starts the measurement, selects galvanostat mode and sets the current. Each loop
 * reads one sample, plots it and, at a limit, flips the sign of the current. The battery toggle is
 * the shared stop signal: it is cleared on cancel and read on every pass.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Battery cycle on channel 1: galvanostatic charge with the given current until the upper voltage
 * is reached, then discharge with the same current until the lower voltage, repeated while the
 * battery toggle stays selected; current and voltage are plotted against seconds since the start.
 */
final class BatteryCycleThread extends Thread {
	private DeviceTesterPanel owner;

	BatteryCycleThread(DeviceTesterPanel owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		JTextField currentField = new JTextField("100", 6);
		JTextField upperField = new JTextField("4.2", 6);
		JTextField lowerField = new JTextField("3.0", 6);
		JPanel panel = new JPanel(new GridLayout(3, 2));
		panel.add(new JLabel("Current [uA]"));
		panel.add(currentField);
		panel.add(new JLabel("Upper voltage [V]"));
		panel.add(upperField);
		panel.add(new JLabel("Lower voltage [V]"));
		panel.add(lowerField);
		// Cancel or closing the dialog also returns a value other than OK, so either one deselects
		// the toggle and no device command is sent.
		if (JOptionPane.showConfirmDialog(owner.frame, panel, "Battery Cycle", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			owner.batteryToggle.setSelected(false);
			return;
		}
		// Non-numeric text throws NumberFormatException here, which ends the thread before any
		// device command.
		double current = Double.parseDouble(currentField.getText());
		double upper = Double.parseDouble(upperField.getText());
		double lower = Double.parseDouble(lowerField.getText());
		Signal currentSignal = new Signal("Current [uA]");
		Signal voltageSignal = new Signal("Voltage [V]");
		PlotWindow pw = new PlotWindow(currentSignal);
		pw.addSignalPlotter(voltageSignal);
		pw.showWindow();
		owner.startMeasurement(1);
		owner.setGalvanostatMode(1);
		double setpoint = current;
		owner.setCurrent(1, setpoint);
		long start = System.currentTimeMillis();
		while (owner.batteryToggle.isSelected()) {
			double[] sample = owner.readSample();
			double time = (System.currentTimeMillis() - start) * 0.001;
			currentSignal.addSample(time, sample[0]);
			voltageSignal.addSample(time, sample[1]);
			pw.repaint();
			// With current 100 and limits 4.2/3.0, a reading of 4.21 switches the setpoint to
			// -100. A reading of 2.99 then switches it back to 100. A current of 0 never switches,
			// and a negative current starts with discharge.
			if ((setpoint > 0 && sample[1] >= upper) || (setpoint < 0 && sample[1] <= lower)) {
				setpoint = -setpoint;
				owner.setCurrent(1, setpoint);
			}
		}
		// This is reached only after the toggle is released, and the mode is reset before the
		// measurement stops.
		owner.setNoControlMode(1);
		owner.stopMeasurement();
	}
}
