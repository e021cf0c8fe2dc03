/*
 * Menu action that writes a marker line to standard output and then asks the device view's data
 * tree to rename its current selection.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameAction implements ActionListener
{
    private SetupPanel owner;

    RenameAction(SetupPanel setupPanel)
    {
        owner = setupPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        System.out.println("from Item");
        owner.controller.getMainWindow().getDeviceView().getData().renameSelected();
    }
}
