/*
 * Opens the directory named by MainController.getDataPath() in the platform's file browser when
 * the action fires; a missing directory prints a message and other I/O failures print a stack
 * trace.
 */
package de.dalrero.javagui.measurement;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

final class DataFolderOpenAction implements ActionListener {
	private MainController owner;

	DataFolderOpenAction(MainController owner) {
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent actionEvent) {
		Desktop desktop = Desktop.getDesktop();
		try {
			File path = new File(
					MainController.getDataPath());
			desktop.open(path);
		} catch (IllegalArgumentException e) {
			System.out
					.println("File Not Found");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
