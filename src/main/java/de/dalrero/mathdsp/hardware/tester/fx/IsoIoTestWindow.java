/*
 * Opens the ISO IO test window, building it on the first call and reusing it after that. The first
 * call loads the FXML layout on the FX thread and wraps it in an FxGuiStage registered under the
 * name IsoIoTest, the name IsoIoTestLog looks up before adding fields. The window is shown from
 * onRegistered once style, title and icon are applied. Later calls only show the stored stage.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.Observable2;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;

public final class IsoIoTestWindow {
	/**
	 * Set on the first call and used as the marker that the window has already been built.
	 */
	static FxGui gui;
	/**
	 * Holds the stage once the FX task below has created it.
	 */
	static Observable2<FxGuiStage> stageHolder = new Observable2<FxGuiStage>(null);

	// ================================================================================================
	public static void show() {

		// Both paths use this, so the first call shows the window from onRegistered after setup,
		// and later calls show it at once.
		Runnable runnable = (Runnable) () -> {
			stageHolder.get2().show();
		};
		if (gui == null) {
			gui = FxGui.getInstance();
			FxGui.runLaterTimeoutable(new Runnable() {
                @Override
                public void run() {
                        FXMLLoader loader = gui.loaderFor("/de/dalrero/mathdsp/fxml/tester/IsoIoTestGui.fxml");
                        Pane root = null;
                        try {
                                root = (Pane)loader.load();
                        } catch (IOException e1) {
                        }
                        Scene scene = FxGui.createScene(root);
                        IsoIoTestController controller = loader.getController();
                        // Runs when the window closes: clears the controller's result display and
                        // the whole test log, so a reopened window starts with no rows.
                        Runnable extraCloseActions = new Runnable() {
                            @Override
                            public void run() {
                            	controller.showResult(null);
                                IsoIoTestLog.clear2();
                            }
                        };
                        stageHolder.set2(new FxGuiStage(null, scene,
                                        root.getStyle(), root, loader,
                                        "IsoIoTest", extraCloseActions) {
                                @Override
                                public void onRegistered(
                                                FxGuiStage fxStage) {
                                        Scene scene = fxStage.getScene();
                                        scene.getStylesheets()
                                                        .add(FxUtils.styleSheetUrl);
                                        // JavaFX only accepts initStyle before a stage is first
                                        // shown, which is why this comes before runnable.run().
                                        fxStage.stage.initStyle(StageStyle.DECORATED);
                                        fxStage.stage.setResizable(false);
                                        fxStage.stage.setTitle("ISO IO Tests");
                                        fxStage.stage.getIcons().add(new Image(testerSW.class.
                        			        	getResourceAsStream("/de/dalrero/mathdsp/icons/logoWaves.png")));
                                        	
                                        runnable.run();
                                }
                        });
                }
        }, Boolean.FALSE);
		}
		else {
			runnable.run();
		}
	}
}
