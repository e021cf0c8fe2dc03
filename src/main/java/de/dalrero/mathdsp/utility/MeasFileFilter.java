package de.dalrero.mathdsp.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories so users can browse, plus measurement files ending in .meas in any letter case.
 */
public final class MeasFileFilter extends FileFilter
{

  @Override
  public final boolean accept(File file)
  {
    // Only the end of the name counts: "run.MEAS" matches, "run.meas.bak" does not.
    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".meas"));
  }

  @Override
  public final String getDescription()
  {
    return "MeasurementData (*.meas)";
  }

}
