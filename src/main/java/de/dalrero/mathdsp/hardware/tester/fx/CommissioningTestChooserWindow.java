/*
 * Opens one shared window for choosing commissioning tests. The first call builds it on the JavaFX
 * thread and later calls show it again. When the stage is registered it is styled, given a fixed
 * size, a title and an icon, and the controller is given two basic tests.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;

public class CommissioningTestChooserWindow {
	
	/**
	 * Only assigned inside the deferred build, so it is still null until that runnable has run.
	 */
	private static FxGuiStage chooserStage;
	private static FxGui gui;

	private byte identifier = 0x25;

	public static void showChooser() {
		
		// gui is set before the build is queued, so every later call takes the else branch and
		// shows the existing chooserStage.
		if (gui == null) {
			gui = FxGui.getInstance();
			FxGui.runLater(() -> {
				var loader = gui.loaderFor("/de/dalrero/mathdsp/fxml/tester/CommissioningTestChooser.fxml");
				Pane root = null;
				try {
					root = loader.load();
				} catch (IOException e) {
				}

				var dps = FxGui.createScene(root);
				chooserStage = new FxGuiStage(null, dps, root.getStyle(), root, loader, "CommissioningTestChooser", null) {
					@Override
					public final void onRegistered(FxGuiStage fxstage) {
						fxstage.getScene().getStylesheets().add(FxUtils.styleSheetUrl);
						fxstage.stage.initStyle(StageStyle.DECORATED);
						fxstage.stage.setResizable(false);
						fxstage.stage.setTitle("Choose your tests...");

						fxstage.stage.getIcons().add(new Image(testerSW.class.getResourceAsStream("/de/dalrero/mathdsp/icons/logoWaves.png")));
						
						//Add basic tests
						fxstage.stage.setOnShown(e -> ((CommissioningTestChooserController) fxstage.getController()).setup());
						((CommissioningTestChooserController) fxstage.getController()).addTest("ISO IO Test");
						((CommissioningTestChooserController) fxstage.getController()).addTest("API Test");
						
						// show comes last, so the shown handler calls the controller's setup only
						// after both tests have been added.
						fxstage.show();
					}
				};
			});
		} else {
			chooserStage.show();
		}

	}

	public CommissioningTestChooserWindow(byte identifier) {
	}

	public byte getIdentifier() {
		return identifier;
	}
	
}
