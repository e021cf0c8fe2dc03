/*
 * Renames the first signal in the selection by appending "_REF" to its name, but only when that
 * name ends in "EIT".
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class EitReferenceSuffixAction implements ActionListener {
	private final Signal[] signals;

	EitReferenceSuffixAction(GraphListPanel graphListPanel, Signal signals[]) {
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Once renamed, "xEIT" becomes "xEIT_REF", which no longer ends in "EIT", so further
		// clicks leave it unchanged.
		if (signals[0].getName().endsWith("EIT"))
			signals[0].setName(signals[0].getName() + "_REF");
	}

}
