/*
 * Listens for edits to a text field's document. Insert and attribute-change notifications return
 * at once, and a removal reads the field's text inside a try block that swallows any exception.
 */
package de.dalrero.mathdsp.hardware.tester;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class TextFieldEditListener implements DocumentListener {

    private JTextField textField;

    TextFieldEditListener(DeviceTester tester, JTextField textField) {
        this.textField = textField;
    }

    @Override
    public final void insertUpdate(DocumentEvent event) {

    }

    @Override
    public final void removeUpdate(DocumentEvent event) {

        try {

            textField.getText();
        } catch (Exception e) {

        }
    }

    @Override
    public final void changedUpdate(DocumentEvent event) {

    }
}
