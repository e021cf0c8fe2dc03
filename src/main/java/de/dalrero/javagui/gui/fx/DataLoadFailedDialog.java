/*
 * Swing information dialog with a fixed "Data Loading failed" text, queued by TeerPlotClickHandler
 * when a spectrum reads as null.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class DataLoadFailedDialog implements Runnable
{
	DataLoadFailedDialog(final TeerPlotClickHandler teerPlotClickHandler)
	{
	}

	@Override
	public final void run()
	{
		JOptionPane.showMessageDialog(null, "Data Loading failed",
				"Information", JOptionPane.INFORMATION_MESSAGE);
	}
}
