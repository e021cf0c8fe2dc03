package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus nEIT files ending in .neit (text) or .neitb (binary) in any letter case.
 */
public final class NeitFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Two separate checks are needed, because ".neit" is not a suffix of "x.neitb", so the binary
    // form would otherwise be rejected.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".neit") || file.getName().toLowerCase().endsWith(".neitb"));
  }

  @Override
  public final String getDescription()
  {
    return "nEIT data (*.neit, *.neitb)";
  }

}
