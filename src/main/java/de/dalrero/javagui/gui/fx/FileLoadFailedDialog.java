/*
 * Runnable that opens a modal information box naming the file that failed to load, with its path
 * built from the owner's analyzer data folder, the platform separator and the file name.
 */
package de.dalrero.javagui.gui.fx;

import java.io.File;

import javax.swing.JOptionPane;

final class FileLoadFailedDialog implements Runnable{

	FileLoadFailedDialog(CompensatedNoisePlotHandler owner, String fileName) {

		this.owner = owner;
		this.fileName = fileName;
	}

	private CompensatedNoisePlotHandler owner;
	private String fileName;

	@Override
	public final void run() {
		JOptionPane.showMessageDialog(null, "Data Loading failed\n " + owner.analyzer.dataDir + File.separator + fileName,"Information", JOptionPane.INFORMATION_MESSAGE);
	}
}
