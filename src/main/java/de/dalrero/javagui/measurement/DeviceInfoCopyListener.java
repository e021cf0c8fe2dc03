/*
 * When its action fires, copies a three-line device summary to the system clipboard, built from
 * the device info array and software version captured at construction.
 */
package de.dalrero.javagui.measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeviceInfoCopyListener implements ActionListener
{
	private String[] deviceInfo;
	private String softwareVersion;

	DeviceInfoCopyListener( MainController mainController, String[] deviceInfo, String softwareVersion)
	{
		this.deviceInfo = deviceInfo;
		this.softwareVersion = softwareVersion;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		String[] copyString = new String[1];
		// deviceInfo needs at least three entries: 0 is the device ID, and 1 and 2 share the FW
		// line, so {"A","B","C"} with "D" copies "Device ID:\tA\nFW:\tB\tC\nSW:\tD".
		copyString[0] = "Device ID:\t" + deviceInfo[0] + "\nFW:\t" + deviceInfo[1] + "\t" + deviceInfo[2] + "\nSW:\t" + softwareVersion;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copyString[0]), null);
	}

}
