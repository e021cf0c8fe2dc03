/*
 * Gives the first selected signal an "F1_" prefix, replacing a leading F2 prefix instead of
 * stacking both prefixes.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class Frequency1PrefixAction implements ActionListener {
	private final Signal[] signals;

	Frequency1PrefixAction(GraphListPanel graphListPanel, Signal signals[]) {
		this.signals = signals;
	}

	/**
	 * The F2 branch drops the first three characters, so "F2_abc" becomes "F1_abc", while "abc"
	 * becomes "F1_abc" too.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// prefix the name with F1_, replacing an existing F2 prefix
		if (signals[0].getName().startsWith("F2"))
			signals[0].setName("F1_"
					+ signals[0].getName().substring(3, signals[0].getName().length()));
		else
			signals[0].setName("F1_" + signals[0].getName());
	}

}
