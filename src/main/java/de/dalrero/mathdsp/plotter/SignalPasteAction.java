/*
 * Reads a Signal from the system clipboard and hands it to the owner's plotter window, which
 * updates the plot this panel belongs to.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

final class SignalPasteAction implements ActionListener {
	SignalPasteAction(GraphListPanel graphListPanel) {
		owner = graphListPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Without a plotter window there is nowhere to deliver the signal, so the paste is
		// skipped.
		if (owner.plotterWindow == null)
			return;
		try {
			// paste the signal from the clipboard into this panel's plotter
			Signal signal = (Signal) Toolkit
					.getDefaultToolkit().getSystemClipboard()
					.getData(Signal.dataFlavor);
			// The target is chosen by position, with this panel's plotter index in the window's
			// list selecting the plot that receives the signal.
			owner.plotterWindow.updateSignal(
					owner.plotterWindow.getPlotters().indexOf(owner.plotter), signal);
			return;
		} catch (HeadlessException ex) {
			// Clipboard failures are only printed, and nothing is updated.
			ex.printStackTrace();
		} catch (UnsupportedFlavorException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private GraphListPanel owner;
}
