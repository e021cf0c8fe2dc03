package de.dalrero.mathdsp.utility.selectionpanelsfx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Toggle;

/**
 * Measure configuration (two-, three-, four-point) chosen: the port mode is the toggle's user data;
 * the ports are reset to C and the channels cleared.
 */
final class MeasureConfigToggleListener implements ChangeListener<Toggle> {
	private final MuxAny2AnySelectionPanelFx owner;

	MeasureConfigToggleListener(MuxAny2AnySelectionPanelFx owner) {
		this.owner = owner;
	}

	@Override
	public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
		// A null toggle means the group lost its selection; the port mode and the channels are
		// then kept.
		if (newValue == null) return;
		// The user data must be an Integer, else this cast throws.
		owner.portMode = (Integer) newValue.getUserData();
		owner.resetPortState();
		owner.clearAllChannels();
	}
}
