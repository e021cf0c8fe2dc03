/*
 * Empties the given table model whenever it is triggered.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.table.DefaultTableModel;

final class ClearTableAction implements ActionListener
{
    private DefaultTableModel model;

    ClearTableAction(DefaultTableModel model)
    {
            this.model = model;
    }

    @Override
    public final void actionPerformed(ActionEvent ev)
    {
        // Row 0 is removed until none remain, and each removal fires its own row-deleted event. An
        // empty model is left unchanged.
        while(model.getRowCount() > 0)
            model.removeRow(0);
    }
}
