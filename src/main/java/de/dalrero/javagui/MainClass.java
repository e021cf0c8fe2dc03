package de.dalrero.javagui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;

import javax.swing.SwingUtilities;

/**
 * Start of the measurement program. The class also anchors the program's resources
 * (icons, fxml, recon) under de/dalrero/javagui/.
 */
public final class MainClass {

	/**
	 * An argument that names no Manufacturer constant makes valueOf throw IllegalArgumentException
	 * before any window opens.
	 */
	public static void main(String[] args) {
		// the product line (MIMETAS, MINCE, IBIDI) as first argument, none for the general program
		Manufacturer manufacturer = args.length > 0 ? Manufacturer.valueOf(args[0]) : Manufacturer.NULL;
		// The controller is built and started on the Swing event thread.
		SwingUtilities.invokeLater(() -> new MainController(manufacturer).start());
	}
}
