/*
 * Menu action that saves data for spectra, signals and matrices by delegating to the owning
 * panel's saveData.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SavePlotAction implements ActionListener
{
    private SetupPanel owner;

    SavePlotAction(SetupPanel setupPanel)
    {
        owner = setupPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        owner.saveData();
    }
}
