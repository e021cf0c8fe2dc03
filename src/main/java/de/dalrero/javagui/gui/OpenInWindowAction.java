/*
 * Menu action that opens the captured selection in new windows. A matrix is converted into a
 * voltage-current signal and shown through the controller. Every other item, or the whole
 * selection when the first item is not a matrix, goes to DataTreeActions.openInNewWindow together
 * with the triggering event.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class OpenInWindowAction implements ActionListener
{
    private Object[] items;
    private SetupPanel owner;

    OpenInWindowAction(SetupPanel setupPanel, Object[] selectedItems)
    {
        owner = setupPanel;
        items = selectedItems;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The first item's type decides the path; when it is a Matrix, any non-matrix items in the
        // selection are handed to DataTreeActions one by one.
        if(items[0] instanceof Matrix)
        {
            for(int i=0; i<items.length; i++)
            {
                if(!(items[i] instanceof Matrix))
                {
                    // Wraps the single item in a one-element array so the shared helper can handle
                    // it, then skips the matrix conversion for it.
                    DataTreeActions.openInNewWindow(owner.controller, new Object[]{items[i]}, e);
                    continue;
                }
                Matrix m = (Matrix)items[i];
                Signal s;
                s = new Signal(m.getName());
                s.setDescription(m.getDescription());
                // Columns 1 and 2 hold voltage and current, matching the labels set next.
                s.setColumns(m.getColumn(1), m.getColumn(2));
                s.setLabels("U[V]", "I[A]");
                
                owner.controller.showSignal(s);
            }
        }else
        {
            DataTreeActions.openInNewWindow(owner.controller, items, e);
        }
    }
}
