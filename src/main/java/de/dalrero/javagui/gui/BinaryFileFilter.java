/*
 * Lets a Swing file chooser show directories, so the user can still navigate, plus files whose
 * name ends in .bin in any letter case.
 */
package de.dalrero.javagui.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Creates a filter for binary files
 */
final class BinaryFileFilter extends FileFilter{

	@Override
	public final boolean accept(File pathname) {
		if(pathname.isDirectory() || 
				pathname.getName().toLowerCase().endsWith(".bin")) return true;
		else return false;
	}

	@Override
	public final String getDescription() {
		return "Binary file (*.bin)";
	}
	
}
