/*
 * Accepts folders, so the user can browse into them, and files whose name ends in .dat in any
 * letter case.
 */
package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class SpectrumDataFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".dat"));
  }

  @Override
  public final String getDescription()
  {
    return "SpectrumData (*.dat)";
  }

}
