package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Measure mode changed: the injection order boxes are rebuilt (in differential mode only the first
 * box can be chosen) and the pattern controls follow the mode.
 */
final class MeasureModeChangeListener implements ChangeListener<Object> {
	private ChannelSelectionPanel_Eit_FX panel;

	MeasureModeChangeListener(ChannelSelectionPanel_Eit_FX panel) {
		this.panel = panel;
	}

	@Override
	public final void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
		// The current selections are captured before the rebuild, so the chosen order survives a
		// mode change.
		int[] order = new int[this.panel.injectionOrderBoxes.size()];
		for (int i = 0; i < order.length; ++i) {
			// An unselected box reports -1. It is clamped to 0 so the rebuilt order holds only
			// valid indices.
			order[i] = Math.max(0, this.panel.injectionOrderBoxes.get(i).getSelectionModel().getSelectedIndex());
		}
		this.panel.buildInjectionOrder(order);
		this.panel.setControlsDisabled(this.panel.isDifferentialMeasure());
	}
}
