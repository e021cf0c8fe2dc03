package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches the owner's plotter to mode 1 and does nothing else.
 */
final class LClosure14 implements ActionListener {
	LClosure14(GraphListPanel graphlistpanel) {
		owner = graphlistpanel;
	}

	@Override
	public final void actionPerformed(ActionEvent actionevent) {
		owner.plotter.setMode(1);
	}

	private GraphListPanel owner;
}
