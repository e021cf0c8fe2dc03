package de.dalrero.javagui;

import de.dalrero.javagui.measurement.MainController;

import javax.swing.SwingUtilities;

/**
 * Start of the measurement program. The class also anchors the program's resources
 * (icons, fxml, recon) under de/dalrero/javagui/.
 */
public final class MainClass {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new MainController().start());
	}
}
