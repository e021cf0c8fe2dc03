/*
 * Keeps a surface plot's lower z limit in step with a text field. It reparses the text on every
 * document change and applies it only while it stays below the upper limit.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class LowerLimitListener implements DocumentListener {

	private ZLimitsAction owner;

    private JTextField lowerLimitField;

    LowerLimitListener(ZLimitsAction owner, JTextField field) {

        this.owner =owner;

        this.lowerLimitField = field;

    }

    @Override

    public final void changedUpdate(DocumentEvent e) {

        applyLowerLimit();

    }

    @Override

    public final void removeUpdate(DocumentEvent e) {

        applyLowerLimit();

    }

    @Override

    public final void insertUpdate(DocumentEvent e) {

        applyLowerLimit();

    }

    private void applyLowerLimit() {

        try {
            double zMinTmp=0;

            // With zMax 10, "12" is ignored and "5" gives limits (5, 10). Text that fails to parse
            // hits the empty catch, so the limits stay unchanged.
            if ( (zMinTmp=MathDspUtils.parseSiNumber(lowerLimitField.getText()) )>= owner.plot.zMax)
            {
            	return;
            }
            else owner.plot.setZLimits(zMinTmp, owner.plot.zMax);
            owner.plot.revalidate();
            owner.plot.repaint();

        }

        catch (Exception err) {}

    }

}
