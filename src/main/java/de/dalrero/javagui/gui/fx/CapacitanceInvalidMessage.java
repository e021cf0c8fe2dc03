package de.dalrero.javagui.gui.fx;

import javax.swing.JOptionPane;

/*
 * [Description]
 * Information dialog shown for an invalid value of Capacitance.
 */

final class CapacitanceInvalidMessage implements Runnable
{

	/**
	 * The owner argument is accepted but not kept; the dialog has no parent window.
	 */
	CapacitanceInvalidMessage(Analyzer owner) {
	}

	public final void run() {
			JOptionPane.showMessageDialog(null, "Invalid value for Capacitance", "Information", JOptionPane.INFORMATION_MESSAGE);
	}

}
