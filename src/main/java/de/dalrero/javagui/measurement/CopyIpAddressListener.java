package de.dalrero.javagui.measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Joins the octet fields into a dotted IP address and puts it on the system clipboard.
 */
final class CopyIpAddressListener implements ActionListener {
	private JTextField[] ipAddressFields;
	private MainController mainController;

	/**
	 * Constructor. Initializes the class with the instance of the parent object
	 * and an array of text fields which are joined to an ip address.
	 * 
	 * @param mainController
	 *            Instance of the parent object
	 * @param ipAddressFieldArray
	 *            Array of text fields which are joined to an ip address
	 */
	CopyIpAddressListener(MainController mainController,
			JTextField[] ipAddressFieldArray) {
		this.mainController = mainController;
		ipAddressFields = ipAddressFieldArray;
	}

	/**
	 * Method is invoked when action is performed on component. Joins the texts
	 * of the given text fields with dots and copies the resulting ip address
	 * to the system clipboard.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		String copyString = new String("");
		for (int j = 0; j < ipAddressFields.length; j++) {
		    try {
		        copyString = copyString + ipAddressFields[j].getText();
		        if (j < ipAddressFields.length - 1) {
		            copyString = copyString + ".";
		        }
		    } catch (NumberFormatException ex) {
		        // Shows a confirm dialog and then returns, so nothing is copied to the clipboard.
		        JOptionPane.showConfirmDialog(mainController.getMainWindow(),
						"Could not parse Ip-Address");
		        return;
		    }
		}
		StringSelection selection = new StringSelection(copyString);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, null);
	}
}
