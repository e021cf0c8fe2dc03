/*
 * Updates a surface plot's tick count as the user types, capping it at 100. It only stores the
 * value and leaves the repaint to the dialog's OK handler.
 */
package de.dalrero.mathdsp.plotter;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ZTicksListener implements DocumentListener {

	private ZTicksAction owner;

    private JTextField ticksField;

    ZTicksListener(ZTicksAction owner, JTextField field) {

        this.owner = owner;

        this.ticksField = field;

    }

    @Override
    public final void changedUpdate(DocumentEvent e) {

        applyTicks();

    }

    @Override
    public final void removeUpdate(DocumentEvent e) {

        applyTicks();

    }

    @Override
    public final void insertUpdate(DocumentEvent e) {

        applyTicks();

    }

    private void applyTicks() {

        try {    
        		int zTicksTmp=0;
        		// "250" stores 100 and "7" stores 7. Empty or non-numeric text makes parseInt
        		// throw, which is swallowed, so the previous count stays.
        		if ((zTicksTmp=Integer.parseInt(ticksField.getText()))>100){
        			owner.plot.tickCount=100;
        			return;
        		}
        		else owner.plot.tickCount=zTicksTmp;
        }

        catch (Exception err) {}

    }

}
