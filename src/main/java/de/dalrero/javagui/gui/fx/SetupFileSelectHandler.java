package de.dalrero.javagui.gui.fx;

import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

/**
 * "Select setup from file directory" of the import dialog: picks a setup file in the setup folder
 * and shows it as the selected setup.
 */
final class SetupFileSelectHandler implements EventHandler<MouseEvent> {
	private MimetasMainWindow owner;
	private String selectedElement;

	SetupFileSelectHandler(MimetasMainWindow owner, String selectedElement) {
		this.owner = owner;
		this.selectedElement = selectedElement;
	}

	@Override
	public final void handle(MouseEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select setup");
		File dir = new File(owner.getSetupPath());
		// The initial directory is set only when the setup path is an existing directory;
		// otherwise the chooser uses its default.
		if (dir.isDirectory()) {
			fileChooser.setInitialDirectory(dir);
		}
		File file = fileChooser.showOpenDialog(owner.getScene2().getWindow());
		// A cancelled dialog returns null and leaves the label unchanged.
		if (file != null) {
			owner.setSelectedSetupLabel(selectedElement, file);
		}
	}
}
