/*
 * Lets a file chooser show directories for browsing and files ending in .spec or .setup, compared
 * case-insensitively, so "A.SETUP" matches too.
 */
package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class SpecSetupFileFilter extends FileFilter
{

	public final boolean accept(File file)
	{
		if( (!file.isDirectory())&&(!file.getName().toLowerCase().endsWith(".spec"))&&(!file.getName().toLowerCase().endsWith(".setup")) )
			return false;
		else
			return true;
	}

	public final String getDescription()
	{
		return "SpectrumData & SetupData (*.spec, *.setup)";
	}

}
