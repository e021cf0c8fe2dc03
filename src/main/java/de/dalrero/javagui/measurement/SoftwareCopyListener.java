/*
 * When its action fires, copies the software version captured at construction to the system
 * clipboard as a single line.
 */
package de.dalrero.javagui.measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SoftwareCopyListener implements ActionListener
{
	private String softwareVersion;

	SoftwareCopyListener( MainController mainController,String softwareVersion) 
	{
		this.softwareVersion = softwareVersion;
	}

	@Override
	public final void actionPerformed(ActionEvent event) 
	{
		String[] copyString = new String[1];
		// A version of "1.0" copies "SW:\t1.0".
		copyString[0] = "SW:\t" + softwareVersion;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copyString[0]), null);
	}

}
