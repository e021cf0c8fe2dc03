/*
 * Runs the noise analysis as a JavaFX Task. For each channel that has a file in the measurement at
 * measurementIndex, it loads that channel's spectrum from every listed measurement, compensates it
 * as the flags select, and reduces the set with SpectrumStatistics to four figures. The figures
 * are written into the caller's arrays at the channel's channelOrder position. A
 * NoiseToggleRefresh is queued after each channel so the view updates while the task continues. A
 * missing name or unreadable spectrum queues a dialog and ends the task; when
 * analyzer.exportFilePath is non-empty, the results are exported at the end.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.scene.control.ToggleGroup;

final class NoiseAnalysisTask
  extends Task
{
  private int measurementIndex;
  private int spectrumCount;
  private List measurementIndices;
  private boolean compensate;
  private boolean compensateParasitics;
  private double cutOffFrequency;
  private double inductance;
  private double capacitance;
  /**
   * The four result arrays are shared with the caller and written in place; each needs a slot for
   * every channelOrder position used.
   */
  private double[] meanRelStdValues;
  private Vector channelOrder;
  private double[] maxRelStdValues;
  private double[] absDevValues;
  private double[] phaseSdValues;
  /**
   * Package-visible so NoiseToggleRefresh can re-fire the selected button.
   */
  final ToggleGroup toggleGroup;
  private MeasurementSetupExperiment setup;
  private String measurementName;
  private int exportMode;
  /**
   * Package-visible so NoiseFileLoadFailedDialog can read analyzer.dataDir.
   */
  final Analyzer analyzer;
  
  NoiseAnalysisTask(Analyzer analyzer, int measurementIndex, int spectrumCount, List measurementIndices, boolean compensate, boolean compensateParasitics, double cutOffFrequency, double inductance, double capacitance, double[] meanRelStdValues, Vector channelOrder, double[] maxRelStdValues, double[] absDevValues, double[] phaseSdValues, ToggleGroup toggleGroup, MeasurementSetupExperiment setup, String measurementName, int exportMode)
  {
    this.analyzer = analyzer;
    this.measurementIndex = measurementIndex;
    this.spectrumCount = spectrumCount;
    this.measurementIndices = measurementIndices;
    this.compensate = compensate;
    this.compensateParasitics = compensateParasitics;
    this.cutOffFrequency = cutOffFrequency;
    this.inductance = inductance;
    this.capacitance = capacitance;
    this.meanRelStdValues = meanRelStdValues;
    this.channelOrder = channelOrder;
    this.maxRelStdValues = maxRelStdValues;
    this.absDevValues = absDevValues;
    this.phaseSdValues = phaseSdValues;
    this.toggleGroup = toggleGroup;
    this.setup = setup;
    this.measurementName = measurementName;
    // always 28, regardless of the argument
    this.exportMode = 28;
  }
  
  @Override
  public final Object call()
    throws Exception
  {
    // Channels are chosen from the row at measurementIndex, but their files are then read from
    // each entry of measurementIndices.
    for (int i = 0; i < analyzer.fileNames[measurementIndex].length; i++) {
      if (analyzer.fileNames[measurementIndex][i] != null)
      {
        FrequencySpectrum[] spectra = new FrequencySpectrum[spectrumCount];
        for (int j = 0; j < measurementIndices.size(); j++)
        {
          int measurement = ((Integer)measurementIndices.get(j)).intValue();
          String fileName;
          // Ending here leaves results already written for earlier channels and leaves later
          // channels untouched.
          if ((fileName = analyzer.fileNames[measurement][i]) == null)
          {
            FxGui.runLater(new NoiseDataLoadFailedDialog(this));
            return null;
          }
          spectra[j] = FrequencySpectrum.readSpectra(analyzer.dataDir + File.separator + fileName)[0];
          if (spectra[j] == null)
          {
            FxGui.runLater(new NoiseFileLoadFailedDialog(this, fileName));
            return null;
          }
          if (compensate)
          {
            if (compensateParasitics) {
              spectra[j] = analyzer.compensateSpectrumParasitic(spectra[j], cutOffFrequency, analyzer.boards[0], inductance, capacitance);
            } else {
              spectra[j] = analyzer.compensateSpectrum(spectra[j], cutOffFrequency, analyzer.boards[0]);
            }
          }
          else {
            spectra[j] = analyzer.compensateSpectrum(spectra[j], cutOffFrequency, (RationalTransferFunction)null);
          }
        }
        SpectrumStatistics statistics = new SpectrumStatistics(spectra);
        
        double meanRelStd = statistics.getMeanRelativeSD();
        double maxRelStd = statistics.getMaxRelativeSD();
        // absDev is the mean magnitude SD, whereas the plot handler reports the mean maximum
        // deviation.
        double absDev = statistics.getMeanAbsSD();
        
        // A single spread value taken over the whole mean-phase curve, not a per-frequency SD.
        double phaseSd = Statistics.stdDev(statistics.getPhaseMean());
        meanRelStdValues[channelOrder.indexOf(Integer.valueOf(i))] = meanRelStd;
        maxRelStdValues[channelOrder.indexOf(Integer.valueOf(i))] = maxRelStd;
        

        absDevValues[channelOrder.indexOf(Integer.valueOf(i))] = absDev;
        phaseSdValues[channelOrder.indexOf(Integer.valueOf(i))] = phaseSd;
        
        // Queued once per channel, after its four values are stored, so results appear channel by
        // channel.
        FxGui.runLater(new NoiseToggleRefresh(this));
      }
    }
    System.out.println("Noise Analysis is done");
    // Export runs inside the task after all channels are done, and only when a path is set;
    // exportMode is the constant from the constructor.
    if ((analyzer.exportFilePath != null) && (analyzer.exportFilePath.length() != 0)) {
      analyzer.exportAnalysis(analyzer.exportFilePath, setup, measurementIndices, measurementName, cutOffFrequency, compensate, compensateParasitics, exportMode, meanRelStdValues, maxRelStdValues, absDevValues, phaseSdValues);
    }
    return null;
  }
}
