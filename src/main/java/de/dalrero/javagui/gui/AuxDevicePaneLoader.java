package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.DevicePane;

import javafx.scene.Group;
import javafx.scene.Scene;

/**
 * Creates the aux module view, wraps it in a Group scene and shows it in the owner's aux panel.
 */
final class AuxDevicePaneLoader implements Runnable {
	private SetupDialog3 owner;

	AuxDevicePaneLoader(SetupDialog3 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Any view the owner held before is replaced by this new one.
		owner.channelFxPanel = new DevicePane(owner.device, owner.controller.debug);
		Group root = new Group();
		Scene scene = new Scene(root);
		root.getChildren().add(owner.channelFxPanel);
		if (owner.setup != null) {
			// The setup's ECG mode and data rate are applied only when a setup exists; otherwise the view keeps whatever it
			// started with.
			owner.channelFxPanel.setMode(owner.setup.getEcgMeasurementMode());
			owner.channelFxPanel.setValue(owner.setup.getEcgDataRate());
		}
		// The Swing panel is sized from the scene's computed size, truncated to whole pixels.
		owner.auxFxPanel.setSize((int) scene.getWidth(), (int) scene.getHeight());
		owner.auxFxPanel.setScene(scene);
	}
}
