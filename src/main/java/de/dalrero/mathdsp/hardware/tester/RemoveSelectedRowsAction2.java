/*
 * All of the work sits in isEnabled. actionPerformed, setEnabled, putValue and the listener
 * methods do nothing, and getValue returns null, so the action has no name, icon or listeners.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Removes the selected rows of the injection table whenever its enabled
 * state is queried.
 */
final class RemoveSelectedRowsAction2 implements Action
{
    private JTable              injectionTable;
    private DefaultTableModel   model;

    RemoveSelectedRowsAction2(JTable injectionTable, DefaultTableModel model)
    {
        this.injectionTable = injectionTable;
        this.model          = model;
    }

    @Override
    public final void actionPerformed(ActionEvent ae)
    {}
    @Override
    public final void setEnabled(boolean b)
    {}
    @Override
    public final void removePropertyChangeListener(PropertyChangeListener pl)
    {}
    @Override
    public final void putValue(String key, Object value)
    {}

    @Override
    public final boolean isEnabled()
    {
        // getSelectedRow returns the lowest selected index, and the table drops deleted rows from
        // its selection, so the loop ends. With rows 2 and 5 selected, row 2 is removed, the other
        // selection shifts to 4, that row is removed, and the count reaches 0.
        while(injectionTable.getSelectedRowCount() > 0)
            model.removeRow(injectionTable.getSelectedRow());
        return false;
    }

    @Override
    public final Object getValue(String key)
    {
        return null;
    }
    @Override
    public final void addPropertyChangeListener(PropertyChangeListener pl)
    {}
}
