/*
 * Saves the selected signals one after another, opening a save dialog for each one that is
 * pre-filled with the signal's name.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalSaveAction implements ActionListener {
	private final Signal[] signals;

	SignalSaveAction(GraphListPanel graphListPanel, Signal signals[]) {
		owner = graphListPanel;
		this.signals = signals;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		int i = 0;
		do {
			if (i >= signals.length)
				break;
			fileChooser.setSelectedFile(new File(signals[i].getName()));
			// Cancelling stops the whole loop, so the signals after the cancelled one are not
			// saved.
			if (fileChooser.showSaveDialog(owner.plotter) == JFileChooser.CANCEL_OPTION)
				break;
			String s = fileChooser.getSelectedFile().toString();
			// A missing extension is added, so "data" becomes "data.sig", while "x.SIG" is kept as
			// it is.
			if (!s.toLowerCase().endsWith(".sig"))
				s = s + ".sig";
			signals[i].saveToFile(s);
			i++;
		} while (true);
	}

	private GraphListPanel owner;
}
