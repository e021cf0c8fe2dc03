/*
 * Swing information dialog that names the file that failed to load, using the owning Analyzer's
 * data directory. TeerPlotClickHandler queues it with FxGui.runLater.
 */
package de.dalrero.javagui.gui.fx;

import java.io.File;

import javax.swing.JOptionPane;

final class DataLoadErrorDialog implements Runnable
{
	private String fileName;
	private TeerPlotClickHandler owner;

	DataLoadErrorDialog(final TeerPlotClickHandler caller, String fileName)
	{
		this.owner = caller;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		JOptionPane.showMessageDialog(null,
				"Data Loading failed\n " + this.owner.owner.dataDir
						+ File.separator + this.fileName,
				"Information", JOptionPane.INFORMATION_MESSAGE);
	}
}
