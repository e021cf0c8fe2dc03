/*
 * Puts the first selected signal on the system clipboard as the Transferable itself, with no
 * ownership callback, and ignores the rest of the selection.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalCopyAction implements ActionListener {
	private final Signal[] signals;

	SignalCopyAction(GraphListPanel graphListPanel, Signal signals[]) {
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// An empty selection leaves the clipboard untouched.
		if (signals.length > 0)
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(signals[0], null);
	}
}
