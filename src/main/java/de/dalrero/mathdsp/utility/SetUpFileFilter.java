package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus setup files ending in .setup in any letter case.
 */
public final class SetUpFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Only the end of the name counts: "a.SETUP" matches, "a.setup.old" does not.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".setup"));
  }

  @Override
  public final String getDescription()
  {
    return "Setup (*.setup)";
  }

}
