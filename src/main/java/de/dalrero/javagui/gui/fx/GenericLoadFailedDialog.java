/*
 * When run, shows a blocking Swing information dialog with no parent window, stating that data
 * loading failed.
 */
package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

final class GenericLoadFailedDialog implements Runnable{

	@SuppressWarnings ("unused")
	GenericLoadFailedDialog(CompensatedNoisePlotHandler owner) {

	}


	@Override
	public final void run() {
		JOptionPane.showMessageDialog(null, "Data Loading failed","Information", JOptionPane.INFORMATION_MESSAGE);
	}
}
