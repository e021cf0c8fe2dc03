/*
 * Menu action for text entries in the data tree; it saves through the main window's device view
 * rather than through the panel.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveTextAction implements ActionListener
{
    private SetupPanel owner;
    SaveTextAction(SetupPanel setupPanel){owner = setupPanel;}

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        owner.controller.getMainWindow().getDeviceView().saveData();
    }
}
