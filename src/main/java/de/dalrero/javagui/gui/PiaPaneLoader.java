/*
 * Loads the PIA simple mode pane from its FXML resource. It stores the FXML controller as the
 * outer panel's piaPanel, passes it the main controller and whether a connection exists, and sets
 * the loaded scene on the outer panel's fxPanel.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.PIASimpleModePane;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class PiaPaneLoader implements Runnable {
	private PiaPanelInstaller owner;
	PiaPaneLoader(PiaPanelInstaller owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		try {
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/PIASimpleModePane.fxml"));
			Parent piaSimpleModeParent = loader.load();
			owner.outer.piaPanel = ((PIASimpleModePane)loader.getController());
			
			owner.outer.piaPanel.setController(owner.outer.controller);
			owner.outer.piaPanel.updateConnectionState(owner.outer.controller.getConnection() != null);
			
			Scene fxScene = new Scene(piaSimpleModeParent);
			owner.outer.fxPanel.setScene(fxScene);
			
		} catch (IOException exception) {
			// run cannot throw a checked IOException, so a failed load is rethrown unchecked.
			throw new RuntimeException(exception);
		}
	}
}
