/*
 * Gives the first selected signal an "F2_" prefix, replacing a leading F1 prefix instead of
 * stacking both prefixes.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class Frequency2PrefixAction implements ActionListener {
	private final Signal[] signals;

	Frequency2PrefixAction(GraphListPanel graphListPanel, Signal signals[]) {
		this.signals = signals;
	}

	/**
	 * The F1 branch drops the first three characters, so "F1_abc" becomes "F2_abc", while "abc"
	 * becomes "F2_abc" too.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// prefix the name with F2_, replacing an existing F1 prefix
		if (signals[0].getName().startsWith("F1"))
			signals[0].setName("F2_"
					+ signals[0].getName().substring(3, signals[0].getName().length()));
		else
			signals[0].setName("F2_" + signals[0].getName());
	}

}
