package de.dalrero.javagui.gui.fx;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * In differential mode the first injection box sets the start channel; the other boxes follow it
 * channel by channel, wrapping at the channel count.
 */
final class DifferentialInjectionOrderHandler implements EventHandler<ActionEvent> {
	private ChannelSelectionPanel_Eit_FX panel;

	DifferentialInjectionOrderHandler(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void handle(ActionEvent event) {
		if (this.panel.injectionOrderBoxes.isEmpty()) return;
		int first = this.panel.injectionOrderBoxes.get(0).getSelectionModel().getSelectedIndex();
		if (first < 0) return;
		for (int i = 1; i < this.panel.injectionOrderBoxes.size(); ++i) {
			// Box i gets start plus i modulo channelCount; with 8 channels and start 6, boxes 1
			// and 2 get 7 and 0.
			this.panel.injectionOrderBoxes.get(i).getSelectionModel().select((first + i) % this.panel.channelCount);
		}
	}
}
