package de.dalrero.javagui.measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Copies a labelled device ID to the system clipboard.
 */
final class CopyDeviceIdListener implements ActionListener {
	private String[] deviceInfo;

	/**
	 * Constructor
	 * 
	 * @param mainController
	 *            The Instance of the parent object
	 * @param selectedSource
	 *            An array whose first entry holds the device ID
	 */
	CopyDeviceIdListener(MainController mainController, String[] selectedSource) {
		// The array is kept by reference, so a later change to entry 0 is what gets copied.
		deviceInfo = selectedSource;
	}

	/**
	 * Method is called when action is performed on component. Copies the
	 * labelled device ID to the system clipboard
	 */
	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// The text is a tab-separated label plus ID, e.g. "Device ID:\tABC". A null entry 0 is
		// copied as the text "null".
		String[] copyString = { "Device ID:\t" + deviceInfo[0] };
		StringSelection selection = new StringSelection(copyString[0]);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, null);
	}
}
