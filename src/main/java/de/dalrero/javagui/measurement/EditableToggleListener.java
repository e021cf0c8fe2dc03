package de.dalrero.javagui.measurement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Switches a group of parameter text fields between editable and read-only to follow a locking
 * checkbox.
 */
final class EditableToggleListener implements ActionListener {
	private JTextField[] parameterFields;
	private JCheckBox lockingCheckBox;

	/**
	 * Constructor
	 * 
	 * @param mainController
	 *            The instance of the parent object
	 * @param parameterFields
	 *            An array of text field that will be locked or unlocked by
	 *            their editable attribute
	 * @param lockingCheckBox
	 *            A checkbox which governs if the text fields are free to be
	 *            edited or if they and grayed out and therefore uneditable
	 */
	EditableToggleListener(MainController mainController,
			JTextField[] parameterFields, JCheckBox lockingCheckBox) {
		this.parameterFields = parameterFields;
		this.lockingCheckBox = lockingCheckBox;
	}

	/**
	 * Method is called when action is performed on checkbox. Makes each of the
	 * text fields editable only while the checkbox is not selected
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// The checkbox state is read on each event, so the fields always match its current
		// selection. A selected box locks the fields.
		for (int j = 0; j < parameterFields.length; j++) {
		    parameterFields[j].setEditable(!lockingCheckBox.isSelected());
		}
	}
}
