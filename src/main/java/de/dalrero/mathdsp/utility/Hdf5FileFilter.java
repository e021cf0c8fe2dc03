package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus HDF5 files ending in .h5 in any letter case.
 */
public final class Hdf5FileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Lowercasing first lets "A.H5" match; directories must pass so folders can be opened.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".h5"));
  }

  @Override
  public final String getDescription()
  {
    // This text is what the chooser lists in its file type box.
    return "HDF5 (*.h5)";
  }

}
