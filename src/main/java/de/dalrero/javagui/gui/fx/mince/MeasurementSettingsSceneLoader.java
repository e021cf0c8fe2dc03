/*
 * Loads the measurement-settings FXML view and gives its controller the owner's device as a
 * Mince2018Device. It then applies the shared stylesheet and installs the scene in the owner's
 * secondary FX panel. MeasurementSettingsSceneScheduler queues it through FxGui.runLater. An
 * IOException from loading is only printed and leaves the panel as it was.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.tester.MinceMeasurementSettingsController;
import de.dalrero.mathdsp.hardware.Mince2018Device;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class MeasurementSettingsSceneLoader implements Runnable{
	private MinceMeasurementFrame owner;

	MeasurementSettingsSceneLoader(MinceMeasurementFrame owner){
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		try {
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/mince/ChangeMeasurementSettingsGUI.fxml"));
			Parent root = loader.load();
			owner.measurementSettingsController = (MinceMeasurementSettingsController)loader.getController();
			// The cast throws ClassCastException if the owner's device is another type, and this
			// method does not catch it.
			owner.measurementSettingsController.setDevice((Mince2018Device)owner.device);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
			owner.secondaryFxPanel.setScene(scene);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
