package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus calibration files ending in .cal in any letter case.
 */
public final class CalFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Lowercasing first lets "A.CAL" match; directories must pass or the chooser could not be
    // navigated.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".cal"));
  }

  @Override
  public final String getDescription()
  {
    // This text is what the chooser lists in its file type box.
    return "Calibration data (*.cal)";
  }

}
