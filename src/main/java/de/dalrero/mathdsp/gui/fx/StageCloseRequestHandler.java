package de.dalrero.mathdsp.gui.fx;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

/**
 * Close request of a stage made by {@link FxGuiStage}: the stage counts as closed and the extra
 * close actions run.
 */
final class StageCloseRequestHandler implements EventHandler<WindowEvent> {
	private final FxGuiStage owner;
	private final Runnable extraCloseActions;

	StageCloseRequestHandler(FxGuiStage owner, Runnable extraCloseActions) {
		this.owner = owner;
		this.extraCloseActions = extraCloseActions;
	}

	@Override
	public void handle(WindowEvent event) {
		// The shown flag lowers the open stage count only once per shown stage, even when close is
		// requested twice.
		if (owner.shown) {
			owner.shown = false;
			FxGuiStages.stageClosed();
		}
		// Extra actions run on every close request, whether or not the stage counted as shown.
		if (extraCloseActions != null) extraCloseActions.run();
	}
}
