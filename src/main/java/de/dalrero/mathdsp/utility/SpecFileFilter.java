package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus spectrum files ending in .spec in any letter case.
 */
public final class SpecFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Only the end of the name counts: "x.Spec" matches, "x.spectrum" does not.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".spec"));
  }

  @Override
  public final String getDescription()
  {
    return "Spectrum (*.spec)";
  }

}
