/*
 * Loads the relay-settings tester FXML view and connects its controller to the owner's transceiver
 * and device. It then applies the shared stylesheet and shows the scene in the owner's secondary
 * FX panel. It fills the same panel as MeasurementSettingsSceneLoader, so whichever loader runs
 * last decides what the panel shows. Load failures are only printed.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.tester.MinceRelaySettingsTester;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class RelaySettingsSceneLoader implements Runnable {
	private MinceMeasurementFrame owner;

	RelaySettingsSceneLoader(MinceMeasurementFrame owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		try {
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/tester/MinceRelaySettingsTest.fxml"));
			Parent root = loader.load();
			owner.relaySettingsTester = (MinceRelaySettingsTester)loader.getController();
			// The controller must be stored on the owner before this call, which reaches the
			// transceiver through the owner's app controller.
			owner.relaySettingsTester.setConnection(owner.appController.getCommLink().getTransceiver(), owner.device);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
			owner.secondaryFxPanel.setScene(scene);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
