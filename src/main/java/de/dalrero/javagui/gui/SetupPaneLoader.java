package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGui;

/**
 * First hop: runs on the Swing thread and then queues the FXML loading for the FX thread.
 */
final class SetupPaneLoader implements Runnable {
	final EITSetupDialog dialog;

	SetupPaneLoader(EITSetupDialog d)
	{
		this.dialog = d;
	}

	@Override
	public final void run() {
		//This is the place where our fx-related code is executed
		//But we need to make sure that it runs on the fx application thread
		FxGui.runLater(new SetupPaneFxmlLoader(this));

	}
}
