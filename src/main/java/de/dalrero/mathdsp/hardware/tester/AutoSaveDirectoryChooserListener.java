/*
 * Lets the user pick the auto-save directory with a single-selection, directory-only file chooser.
 * The text field both sets the chooser's starting directory and receives the chosen path.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

final class AutoSaveDirectoryChooserListener implements ActionListener
{
    private JTextField  autoSaveDirectoryField;
    private JButton     autoSaveSetDirectoryButton;

    AutoSaveDirectoryChooserListener(JTextField autoSaveDirectoryField, JButton autoSaveSetDirectoryButton)
    {
        this.autoSaveDirectoryField = autoSaveDirectoryField;
        this.autoSaveSetDirectoryButton = autoSaveSetDirectoryButton;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        final JFileChooser fileChooser  = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(autoSaveDirectoryField.getText()));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // The dialog is placed relative to the set-directory button. Cancelling or an error
        // returns early, so the field keeps its previous text.
        final int result = fileChooser.showSaveDialog(autoSaveSetDirectoryButton);
        if(result != JFileChooser.APPROVE_OPTION)
            return;
        autoSaveDirectoryField.setText(fileChooser.getSelectedFile().toString());
    }
}
