package de.dalrero.mathdsp.hardware.tester;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose cells cannot be edited. Always starts with no rows.
 */
final class NonEditableTableModel extends DefaultTableModel
{
    NonEditableTableModel(Object[] params, int row)
    {
        // The row argument is ignored, so the model always starts empty whatever the caller
        // passes.
        super(params, 0);
    }

    @Override
    public final boolean isCellEditable(int row, int column)
    {
        // This holds for every row, including rows added later through addRow.
        return false;  //Disables cell editing for all cells
    }
}
