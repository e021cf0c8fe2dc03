package de.dalrero.mathdsp.plotter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the diagram configuration of the owner's plotter on its signals tab (index 1).
 */
final class LClosure14 implements ActionListener {
	LClosure14(GraphListPanel graphlistpanel) {
		owner = graphlistpanel;
	}

	@Override
	public final void actionPerformed(ActionEvent actionevent) {
		owner.plotter.showDiagramConfig(1);
	}

	private GraphListPanel owner;
}
