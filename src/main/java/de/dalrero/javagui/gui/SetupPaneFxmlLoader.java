/*
 * Runs the FXML load that SetupPaneLoader schedules through FxGui.runLater. It builds the setup
 * configuration pane, takes its controller and fills it from the dialog's device, mode, dialog
 * reference, control panel and setup. It then places the styled scene into the dialog's JFXPanel.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.Csx_TimeDataMeasurementSetupConfigurationPaneController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class SetupPaneFxmlLoader implements Runnable {

	private SetupPaneLoader outer;

	SetupPaneFxmlLoader(SetupPaneLoader setupPaneLoader) {
		this.outer = setupPaneLoader;
	}

	@Override
	public final void run() {
		try {
			//First the FXMLLoader-class loads the fxml-file and creates the Parent-Object.
			//After that we load the Css-stylesheet and add it to the scene 
			FXMLLoader fxmlLoader = new FXMLLoader(MainClass.class.getResource( "fxml/Csx_TimeDataMeasurementSetupConfigurationPane.fxml"));
			Parent root = (Parent) fxmlLoader.load();

			outer.dialog.configPane = (Csx_TimeDataMeasurementSetupConfigurationPaneController)fxmlLoader.getController();

			// loadSetup runs before the scene is set, so the pane is already filled when it first
			// appears; the control panel or the setup may be null, depending on the dialog's
			// constructor.
			outer.dialog.configPane.loadSetup(outer.dialog.device, outer.dialog.measureMode, outer.dialog.selfDialog, outer.dialog.controlPanel, outer.dialog.measurementSetup );

			Scene scene = new Scene(root);
			scene.getStylesheets().add(MainClass.class.getResource("fxml/Epix_style.css").toExternalForm());

			outer.dialog.fxPanel.setScene(scene);

		} catch (IOException ex) {
			// run cannot throw IOException, so a failed FXML load is rethrown unchecked.
			throw new RuntimeException(ex);
		}//catch

	}
}
