package de.dalrero.javagui.gui.fx;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Auto-selection switch of the channel group pane: rebuilds the channel selection from the
 * current excitation pattern.
 */
final class AutoChannelSelectionHandler implements EventHandler<ActionEvent> {
	private ChannelSelectionPanel_Eit_FX panel;

	AutoChannelSelectionHandler(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void handle(ActionEvent event) {
		// The event itself is ignored; every action from this switch triggers the rebuild through
		// the panel.
		this.panel.updateAutoSelection();
	}
}
