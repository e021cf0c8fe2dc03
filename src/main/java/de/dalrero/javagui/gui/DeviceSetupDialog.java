/*
 * Both public constructors pass labels and start values to the private one, which builds a
 * two-column form with one text field per value; the sweep constructor then appends a scale box to
 * that form. OK runs apply, which parses every field before it changes the setup, writes the name
 * and values, has the controller refresh the tree, and closes the dialog only on success; Cancel
 * closes without writing.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a setup of a PhenoCor device from the data tree: the name, and either the sample rate and
 * burst count (time data, MeasurementSetup_Epix) or the one frequency block of a sweep
 * (MeasurementSetup_FrequencySweep). OK writes the values into the setup.
 */
public final class DeviceSetupDialog extends JDialog {

	private final MainController controller;
	private final BaseSetup setup;
	private final JTextField nameField = new JTextField();
	private final JTextField[] fields;
	private JComboBox<String> scaleBox;

	public DeviceSetupDialog(MainController controller, MeasurementSetup_Epix setup) {
		this(controller, setup, new String[] {"sample rate", "burst count"},
				new double[] {setup.getFrequency(), setup.getBurstCount()});
	}

	/**
	 * With no block the fields start at 1000, 100000, 10 and 0.1, and the scale box at linear.
	 */
	public DeviceSetupDialog(MainController controller, MeasurementSetup_FrequencySweep setup) {
		// The first block row holds start, end, steps, scale mode, precision and amplitude.
		this(controller, setup, new String[] {"start frequency", "end frequency", "steps", "amplitude"},
				setup.getBlockCount() > 0
						? new double[] {setup.getBlockRow(0)[0], setup.getBlockRow(0)[1], setup.getBlockRow(0)[2], setup.getBlockRow(0)[5]}
						: new double[] {1000, 100000, 10, 0.1});
		scaleBox = new JComboBox<String>(new String[] {"linear", "logarithmic"});
		// Logarithmic, index 1, is chosen only when a first block exists and its scale entry,
		// element 3, is nonzero.
		scaleBox.setSelectedIndex(setup.getBlockCount() > 0 && setup.getBlockRow(0)[3] != 0 ? 1 : 0);
		((JPanel) getContentPane().getComponent(0)).add(new JLabel("scale"));
		((JPanel) getContentPane().getComponent(0)).add(scaleBox);
		// Packed again because the two added components enlarge the form after the private
		// constructor has already packed it.
		pack();
	}

	private DeviceSetupDialog(MainController controller, BaseSetup setup, String[] labels, double[] values) {
		super(controller.getMainWindow(), "Setup Configuration", true);
		this.controller = controller;
		this.setup = setup;
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("name"));
		nameField.setText(setup.getName2());
		form.add(nameField);
		fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			// Whole numbers show without a decimal part: 1000.0 becomes "1000", while 0.1 stays
			// "0.1".
			fields[i] = new JTextField(values[i] == Math.rint(values[i]) ? String.valueOf((long) values[i]) : String.valueOf(values[i]));
			form.add(fields[i]);
		}
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (apply())
					dispose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Returns false, leaving the setup unchanged, when any field is not a number; the Epix values
	 * are cut to int, so a sample rate of 1000.7 is stored as 1000.
	 */
	private boolean apply() {
		double[] v = new double[fields.length];
		try {
			for (int i = 0; i < v.length; i++)
				v[i] = Double.parseDouble(fields[i].getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Please enter numbers only.", "Setup Configuration", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		setup.setName(nameField.getText());
		if (setup instanceof MeasurementSetup_Epix) {
			((MeasurementSetup_Epix) setup).setFrequencyAndBurstCount((int) v[0], (int) v[1]);
		} else {
			MeasurementSetup_FrequencySweep sweep = (MeasurementSetup_FrequencySweep) setup;
			// The sweep is reduced to one block: start, end, steps, the scale box index, 1.0, the
			// amplitude, then fixed zeros for the remaining entries.
			sweep.clearBlocks();
			sweep.addBlock(v[0], v[1], (int) v[2], scaleBox.getSelectedIndex(), 1.0, v[3], 0, 0.0, 0.0, 0.0, 0.0);
		}
		controller.refreshTree();
		return true;
	}
}
