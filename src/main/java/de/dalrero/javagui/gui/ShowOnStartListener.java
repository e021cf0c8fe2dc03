package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.utility.Observable2;

/**
 * Shows the measurement stage as soon as showOnStart turns true, when it was still false while
 * the stage was registered; then it stops listening.
 */
final class ShowOnStartListener extends Observable2.ObservableListener {

	private FxGuiStage stage;

	ShowOnStartListener(FxGuiStage stage, Observable2 showOnStart) {
		showOnStart.super();
		this.stage = stage;
	}

	@Override
	protected final void onChanged(Observable2 observable, Object oldValue, Object newValue) {
		// The cast throws if the value is not a Boolean, and a null value throws on unboxing.
		if (((Boolean) newValue).booleanValue()) {
			requestRemoval();
			stage.show();
		}
	}
}
