package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus plotter grid files ending in .grid in any letter case.
 */
public final class GridFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Lowercasing first lets "A.GRID" match; directories must pass so folders can be opened.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".grid"));
  }

  @Override
  public final String getDescription()
  {
    // This text is what the chooser lists in its file type box.
    return "Plotter grid (*.grid)";
  }

}
