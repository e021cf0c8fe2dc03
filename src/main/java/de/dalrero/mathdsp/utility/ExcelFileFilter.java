package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus Excel files ending in .xls in any letter case.
 */
public final class ExcelFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Lowercasing first lets "A.XLS" match; directories must pass so folders can be opened.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".xls"));
  }

  @Override
  public final String getDescription()
  {
    // This text is what the chooser lists in its file type box.
    return "Excel (*.xls)";
  }

}
