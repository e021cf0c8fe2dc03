package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Skip setting of the channel groups changed: the channel group rows are rebuilt.
 */
final class ChannelGroupSkipListener implements ChangeListener<Object> {
	private ChannelSelectionPanel_Eit_FX panel;

	ChannelGroupSkipListener(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
		// The values are ignored; any change rebuilds all rows from the panel's current state.
		this.panel.refreshChannelGroupRows();
	}
}
