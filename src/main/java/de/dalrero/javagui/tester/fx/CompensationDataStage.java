package de.dalrero.javagui.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Stage of the compensation data view; once registered it gets the shared style sheet and its
 * title.
 */
final class CompensationDataStage extends FxGuiStage {
	private Runnable owner;

	CompensationDataStage(Runnable owner, Stage stage, Scene scene, String style, Pane root, FXMLLoader loader,
	                                        String stageName, Runnable extraCloseActions) {
		super(stage, scene, style, root, loader, stageName, extraCloseActions);
		this.owner = owner;
	}

	@Override
	public final void onRegistered(FxGuiStage fxStage) {
		// The style sheet and title go on the stage passed in, which need not be this one. Each
		// registration adds the sheet to the list again.
		fxStage.getScene().getStylesheets().add(FxUtils.styleSheetUrl);
		fxStage.stage.setTitle("Compensation Data");
	}
}
