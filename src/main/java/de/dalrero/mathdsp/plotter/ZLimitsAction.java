/*
 * Opens a dialog to edit a surface plot's z range. Two fields prefilled with the current limits
 * push typed values to the plot through document listeners, and an "auto set" box disables both.
 * On confirm, the plot either switches to automatic limits or gets both parsed fields at once.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ZLimitsAction implements ActionListener {
	/**
	 * Package-visible so the limit listeners can read and change the plot through their owner.
	 */
	final SurfacePlot plot;

	ZLimitsAction(SurfacePlot surfacePlot) {
		super();
		plot = surfacePlot;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JPanel p1 = new JPanel(new GridLayout(3, 2));
		final JCheckBox autoSetLimitBox = new JCheckBox("auto set");
		final JTextField lowerLimitField = new JTextField("" + MathDspUtils.formatScientific(plot.zMin, 1), 4);
		final JTextField upperLimitField = new JTextField("" + MathDspUtils.formatScientific(plot.zMax, 1), 4);
		int result = 0;

		lowerLimitField.getDocument().addDocumentListener(new LowerLimitListener(this, lowerLimitField));
		upperLimitField.getDocument().addDocumentListener(new UpperLimitListener(this, upperLimitField));
		autoSetLimitBox.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent arg0) {
				lowerLimitField.setEnabled(!((JCheckBox) arg0.getSource()).isSelected());
				upperLimitField.setEnabled(!((JCheckBox) arg0.getSource()).isSelected());
			}

		});
		p1.add(new JLabel("lower Limit"));
		p1.add(new JLabel("upper Limit"));
		p1.add(lowerLimitField);
		p1.add(upperLimitField);
		p1.add(autoSetLimitBox);
		// Only CANCEL_OPTION returns early, so closing the window proceeds like OK. Limits already
		// applied by the listeners while typing remain after cancel.
		if ((result = JOptionPane.showOptionDialog(this.plot, p1, "Z-Limits", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null)) == JOptionPane.CANCEL_OPTION)
			return;
		try {
			if (autoSetLimitBox.isSelected()) {
				plot.autoZLimits = true;
				plot.updateColors();
			} else {
				double lowerlimit;
				double upperLimit;
				lowerlimit = MathDspUtils.parseSiNumber(lowerLimitField.getText());
				upperLimit = MathDspUtils.parseSiNumber(upperLimitField.getText());
				plot.setZLimits(lowerlimit, upperLimit);
			}
			plot.revalidate();
			plot.repaint();
		} catch (NumberFormatException err) {
			return;
		}
	}
}
