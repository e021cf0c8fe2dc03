package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

/*
 * [Description]
 * Information dialog shown when more data than a single data set is needed.
 */

final class MoreDataRequiredMessage implements Runnable
{

	/**
	 * The owner argument is accepted but not kept; the dialog has no parent window.
	 */
	MoreDataRequiredMessage(Analyzer owner) {
	}

	public final void run() {
			JOptionPane.showMessageDialog(null, "Need more data than single data", "Information", JOptionPane.INFORMATION_MESSAGE);
	}

}
