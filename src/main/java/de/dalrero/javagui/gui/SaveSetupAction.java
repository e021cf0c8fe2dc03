/*
 * Menu action behind the setup popup's plain save item; it delegates to the owning panel's
 * saveData.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSetupAction implements ActionListener
{
    private SetupPanel owner;

    SaveSetupAction(SetupPanel setupPanel)
    {
        owner = setupPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        owner.saveData();
    }
}
