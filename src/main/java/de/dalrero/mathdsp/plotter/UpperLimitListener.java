/*
 * Mirrors the lower-limit listener for the upper z limit. Each document change reparses the field,
 * and the value is applied only while it stays above the current lower limit.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class UpperLimitListener implements DocumentListener {

	private ZLimitsAction owner;

    private JTextField upperLimitField;

    UpperLimitListener(ZLimitsAction owner, JTextField field) {

        this.owner = owner;

        this.upperLimitField = field;

    }

    @Override
    public final void changedUpdate(DocumentEvent e) {

        applyUpperLimit();

    }

    @Override
    public final void removeUpdate(DocumentEvent e) {

        applyUpperLimit();

    }

    @Override
    public final void insertUpdate(DocumentEvent e) {

        applyUpperLimit();

    }

    private void applyUpperLimit() {

        try {    
        		double zMaxTmp=0;
        		// With zMin 2, "1" or "2" is ignored and "8" gives limits (2, 8). Unparsable
        		// partial text hits the empty catch and changes nothing.
        		if ((zMaxTmp=MathDspUtils.parseSiNumber(upperLimitField.getText()))<=owner.plot.zMin){
        			return;
        		}
        		else owner.plot.setZLimits(owner.plot.zMin, zMaxTmp);
                owner.plot.revalidate();
                owner.plot.repaint();

        }

        catch (Exception err) {}

    }

}
