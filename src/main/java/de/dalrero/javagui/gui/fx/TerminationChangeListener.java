package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Termination changed: the offered number of injections follows the termination and the injection
 * order boxes are rebuilt.
 */
final class TerminationChangeListener implements ChangeListener<Object> {
	private ChannelSelectionPanel_Eit_FX panel;

	TerminationChangeListener(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
		// A null termination skips the option update, but the order is still rebuilt.
		if (newValue != null) this.panel.updateInjectionCountOptions(newValue.toString());
		// The current box choices are read back after the options change. A box with no selection
		// reports -1 and counts as 0, so no order entry is negative.
		int[] order = new int[this.panel.injectionOrderBoxes.size()];
		for (int i = 0; i < order.length; ++i) {
			order[i] = Math.max(0, this.panel.injectionOrderBoxes.get(i).getSelectionModel().getSelectedIndex());
		}
		this.panel.buildInjectionOrder(order);
	}
}
