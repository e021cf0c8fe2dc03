package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus signal files ending in .sig in any letter case.
 */
public final class SignalFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Only the end of the name counts: "x.SIG" matches, "x.sigma" does not.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".sig"));
  }

  @Override
  public final String getDescription()
  {
    return "Signal (*.sig)";
  }

}
