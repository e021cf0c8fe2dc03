/*
 * Builds the JavaFX EIT channel selection view for a SetupDialog3 and installs it in the owner's
 * fxPanel. The panel is created from the owner's setup when one exists; otherwise it is created
 * from the owner's device, cast to EitDevice. The panel then serves as the controller of the
 * loaded FXML. An IOException from loading is rethrown unchecked.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.ChannelSelectionPanel_Eit_FX;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.devices.AlternateDevice;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

final class EitChannelPaneLoader implements Runnable {
	private SetupDialog3 owner;

	EitChannelPaneLoader(SetupDialog3 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			if (owner.setup != null) {
				owner.channelSelectionPanel = new ChannelSelectionPanel_Eit_FX(owner.setup,
						owner.controller.getSettings(),
						owner.device instanceof AlternateDevice, owner);
			} else {
				owner.channelSelectionPanel = new ChannelSelectionPanel_Eit_FX((EitDevice) owner.device,
						owner.controller.getSettings(),
						owner.device instanceof AlternateDevice, owner);
			}
			FXMLLoader loader = new FXMLLoader(MainClass.class.getResource("fxml/ChannelSelectionPanel_EIT.fxml"));
			// The controller has to be set before load so that the FXML binds its fields and
			// handlers to this panel instead of creating its own controller.
			loader.setController(owner.channelSelectionPanel);
			Parent root = (Parent) loader.load();
			// Without a stored channel selection, start from the current combo box selection
			if (owner.setup == null || owner.setup != null && owner.setup.getChannelSelection() == null) {
				owner.channelSelectionPanel.applyGainIndex(owner.gainBox.getSelectedIndex());
			}
			Scene scene = new Scene(root);
			owner.channelSelectionPanel.setScene(scene);
			owner.fxPanel.setScene(scene);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
