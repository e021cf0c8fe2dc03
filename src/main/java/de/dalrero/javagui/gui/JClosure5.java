package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.EitFxView;

import javafx.scene.Group;
import javafx.scene.Scene;

/**
 * Creates the EIT view, wraps it in a Group scene and shows it in the owner's view panel.
 */
final class JClosure5 implements Runnable {
	private EitMeasurementWindow owner;

	JClosure5(EitMeasurementWindow owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.eitView = new EitFxView(owner.device, owner.controller.plotSettings);
		Group root = new Group();
		Scene scene = new Scene(root);
		root.getChildren().add(owner.eitView);
		if (owner.eitSetup != null) {
			// Patterns are applied only when a setup exists; otherwise the view keeps whatever it
			// started with.
			owner.eitView.setInjectionPattern(owner.eitSetup.getInjectionPattern());
			owner.eitView.setMeasurementPattern(owner.eitSetup.getMeasurementPattern());
		}
		// The Swing panel is sized from the scene's computed size, truncated to whole pixels.
		owner.eitViewPanel.setSize((int) scene.getWidth(), (int) scene.getHeight());
		owner.eitViewPanel.setScene(scene);
	}
}
