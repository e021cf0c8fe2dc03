/*
 * Asks the user for a target file in a JavaFX save dialog owned by the given stage, offering only
 * an .xls filter. It then passes the stored settings and the four result arrays to
 * analyzer.exportAnalysis with the chosen absolute path. Cancelling the dialog returns null, and
 * nothing is exported. The arrays are held by reference, so values written into them after
 * construction still reach the export. Because run opens a FileChooser, it must be called on the
 * JavaFX application thread.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

final class NoiseExportRunnable
  implements Runnable
{
  private Stage stage;
  private MeasurementSetupExperiment setup;
  private List measurementIndices;
  private Vector channelOrder;
  private String measurementName;
  private double cutOffFrequency;
  private boolean compensate;
  private boolean compensateParasitics;
  private int exportMode;
  private double extraValue;
  private double[] meanRelStdValues;
  private double[] maxRelStdValues;
  private double[] absDevValues;
  private double[] phaseSdValues;
  private Analyzer analyzer;
  
  NoiseExportRunnable(Analyzer analyzer, Stage stage, MeasurementSetupExperiment setup, List measurementIndices, Vector channelOrder, String measurementName, double cutOffFrequency, boolean compensate, boolean compensateParasitics, int exportMode, double extraValue, double[] meanRelStdValues, double[] maxRelStdValues, double[] absDevValues, double[] phaseSdValues)
  {
    this.analyzer = analyzer;
    this.stage = stage;
    this.setup = setup;
    this.measurementIndices = measurementIndices;
    this.channelOrder = channelOrder;
    this.measurementName = measurementName;
    this.cutOffFrequency = cutOffFrequency;
    this.compensate = compensate;
    this.compensateParasitics = compensateParasitics;
    this.exportMode = exportMode;
    this.extraValue = extraValue;
    this.meanRelStdValues = meanRelStdValues;
    this.maxRelStdValues = maxRelStdValues;
    this.absDevValues = absDevValues;
    this.phaseSdValues = phaseSdValues;
  }
  
  @Override
  public final void run()
  {
    FileChooser fileChooser = new FileChooser();
    FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("Excel files (*.xls)", new String[] { "*.xls" });
    
    fileChooser.getExtensionFilters().add(extensionFilter);
    File file;
    // showSaveDialog returns null on cancel, so the export happens only for a chosen file.
    if ((file = fileChooser.showSaveDialog(stage)) != null) {
      analyzer.exportAnalysis(file.getAbsolutePath(), setup, measurementIndices, measurementName, cutOffFrequency, compensate, compensateParasitics, exportMode, meanRelStdValues, maxRelStdValues, absDevValues, phaseSdValues);
    }
  }
}
