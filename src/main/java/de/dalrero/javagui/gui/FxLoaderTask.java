/*
 * Posts a ChGroupPaneLoader for the owner dialog to the FX thread through FxGui.runLater.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGui;

final class FxLoaderTask implements Runnable {

	final PgStatSettingsDialog	owner;

	FxLoaderTask(PgStatSettingsDialog owner) {

		this.owner = owner;
		return;
	}

	public final void run() {

		FxGui.runLater(new ChGroupPaneLoader(this));
		return;
	}
}
