/*
 * Runs on the FX thread after FxLoaderTask posts it. It loads the ChGroupPane FXML, puts the scene
 * into the owner dialog's fxPanel and stores the controller on the owner. It then gives the
 * controller the owner's device. Saved settings are applied only when settings exist and the
 * device is a PGStatDevice that is polypot or secondary-work.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.ChGroupPane;
import de.dalrero.mathdsp.hardware.PGStatDevice;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class ChGroupPaneLoader implements Runnable {

	ChGroupPaneLoader(FxLoaderTask task) {

		this.task = task;
		return;
	}

	public final void run() {

		try {
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/ChGroupPane.fxml"));
			Parent root = (Parent) loader.load();
			// Stored before setDevice and applySetup, which both reach the controller through this
			// owner field.
			task.owner.chGroupPane = (ChGroupPane)loader.getController();
			Scene scene = new Scene(root);

			task.owner.fxPanel.setScene(scene);

			task.owner.chGroupPane.setDevice(task.owner.device);

			// With no settings, the pane keeps only what setDevice gave it.
			if (task.owner.settings == null) {
			}
			else {
				if (task.owner.device instanceof PGStatDevice) {
					if(
							((PGStatDevice)task.owner.device).isPolypot() || 
							((PGStatDevice)task.owner.device).isSecondaryWork()
					) {
						task.owner.chGroupPane.applySetup(task.owner.settings);
					}
				}
			}

		}
		catch (IOException ex) {
			// run cannot throw checked exceptions, so a failed load is wrapped.
			throw new RuntimeException(ex);
		}
		return;
	}

	private FxLoaderTask	task;
}
