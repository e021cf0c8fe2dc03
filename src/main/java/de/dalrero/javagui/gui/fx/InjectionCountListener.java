/*
 * Converts a newly chosen injection count, given as text, into the order 0..n-1 and has the panel
 * rebuild its injection order boxes from that order.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Number of injections changed: one injection order box per injection, numbered 1..n.
 */
final class InjectionCountListener implements ChangeListener<String> {
	private ChannelSelectionPanel_Eit_FX panel;

	InjectionCountListener(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		if (newValue == null) return;
		// Non-numeric text makes Integer.parseInt throw; a count of 0 gives an empty order, so no
		// boxes.
		int[] order = new int[Integer.parseInt(newValue)];
		for (int i = 0; i < order.length; ++i) order[i] = i;
		this.panel.buildInjectionOrder(order);
	}
}
