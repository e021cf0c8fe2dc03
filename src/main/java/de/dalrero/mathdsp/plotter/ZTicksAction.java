/*
 * Shows a modal dialog for a surface plot's z tick count, prefilled with the current value. A
 * listener updates the count while the user types, and OK parses the field again and repaints.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ZTicksAction implements ActionListener {
	final SurfacePlot plot;

	ZTicksAction(SurfacePlot surfacePlot) {
		super();
		plot = surfacePlot;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JPanel p1 = new JPanel(new GridBagLayout());
		int result = 0;
		final JTextField ticksField = new JTextField("" + Integer.toString(plot.tickCount), 4);

		ticksField.getDocument().addDocumentListener(new ZTicksListener(this, ticksField));
		MathDspUtils.addToGridBag(p1, new JLabel("Z-Ticks"), 0, 0);
		MathDspUtils.addToGridBag(p1, ticksField, 1, 0);
		// Any result other than CANCEL_OPTION, including closing the window, continues. Counts
		// stored by the listener while typing stay even after cancel.
		if ((result = JOptionPane.showOptionDialog(this.plot, p1, "Z-Ticks", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null)) == JOptionPane.CANCEL_OPTION)
			return;
		try {
			plot.tickCount = Integer.parseInt(ticksField.getText());
			plot.revalidate();
			plot.repaint();
		} catch (NumberFormatException err) {
			return;
		}
	}
}
