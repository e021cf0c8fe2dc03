/*
 * Keeps the auto-save directory field and its chooser button enabled exactly when the auto-save
 * check box is ticked.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

final class AutoSaveEnableListener implements ActionListener
{
    private JTextField  autoSaveDirectoryField;
    private JCheckBox   autoSaveEnableCheckBox;
    private JButton     autoSaveSetDirectoryButton;

    AutoSaveEnableListener(JTextField autoSaveDirectoryField, JCheckBox autoSaveEnableCheckBox, JButton autoSaveSetDirectoryButton)
    {
        this.autoSaveDirectoryField     = autoSaveDirectoryField;
        this.autoSaveEnableCheckBox     = autoSaveEnableCheckBox;
        this.autoSaveSetDirectoryButton = autoSaveSetDirectoryButton;
    }

    @Override
    public final void actionPerformed(ActionEvent ae)
    {
            // This runs only on action events. A user click fires one, but a programmatic
            // setSelected does not, so the starting enabled state of both components has to be set
            // elsewhere.
            autoSaveDirectoryField.setEnabled(autoSaveEnableCheckBox.isSelected());
            autoSaveSetDirectoryButton.setEnabled(autoSaveEnableCheckBox.isSelected());
    }
}
