/*
 * When its action fires, copies a one-line firmware string to the system clipboard, built from the
 * device info array captured at construction.
 */
package de.dalrero.javagui.measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FirmwareCopyListener implements ActionListener
{
	private String[] deviceInfo;

	FirmwareCopyListener( MainController mainController, String[] deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		String[] copyString = new String[1];
		// Entry 0 is ignored, but the array still needs at least three entries; entries "B" and
		// "C" give "FW:\tB\tC".
		copyString[0] = "FW:\t" + deviceInfo[1] + "\t" + deviceInfo[2];
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copyString[0]), null);
	}

}
