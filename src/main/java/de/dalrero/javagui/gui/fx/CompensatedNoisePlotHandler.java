/*
 * Handles a click on a channel label. It loads that channel's spectrum from each listed
 * measurement, compensates each spectrum as the two flags select, and combines them in
 * SpectrumStatistics. It then opens a four-pane plot window: pane 0 shows magnitudes with their
 * mean, pane 1 the relative standard deviation of the magnitude, pane 2 phases with their mean,
 * and pane 3 the phase standard deviation. Each file path is analyzer.dataDir, the platform
 * separator and the stored name. A missing name or unreadable spectrum queues a dialog and returns
 * before any window opens.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

final class CompensatedNoisePlotHandler
  implements EventHandler
{
  /**
   * Length of the spectra array. The loop stores one slot per entry of measurementIndices, so this
   * must be at least that size or the store throws.
   */
  private int spectrumCount;
  /**
   * Integer indices into the first dimension of analyzer.fileNames, one per spectrum to combine.
   */
  private List measurementIndices;
  private boolean compensate;
  /**
   * Read only when compensate is true; it picks the parasitic variant, which also uses inductance
   * and capacitance.
   */
  private boolean compensateParasitics;
  private double cutOffFrequency;
  private double inductance;
  private double capacitance;
  final Analyzer analyzer;
  
  CompensatedNoisePlotHandler(Analyzer analyzer, int spectrumCount, List measurementIndices, boolean compensate, boolean compensateParasitics, double cutOffFrequency, double inductance, double capacitance)
  {
    this.analyzer = analyzer;
    this.spectrumCount = spectrumCount;
    this.measurementIndices = measurementIndices;
    this.compensate = compensate;
    this.compensateParasitics = compensateParasitics;
    this.cutOffFrequency = cutOffFrequency;
    this.inductance = inductance;
    this.capacitance = capacitance;
  }
  
  @Override
  public final void handle(Event event)
  {
    MouseEvent mouseEvent = (MouseEvent)event;
    
    // the label's tooltip holds the 1-based channel number
    int channel = Integer.parseInt(((Label)mouseEvent.getSource()).getTooltip().getText()) - 1;
    
    FrequencySpectrum[] spectra = new FrequencySpectrum[spectrumCount];
    for (int i = 0; i < measurementIndices.size(); i++)
    {
      int measurement = ((Integer)measurementIndices.get(i)).intValue();
      String fileName;
      // A null name means this measurement has no file for the clicked channel, so the whole plot
      // is abandoned.
      if ((fileName = analyzer.fileNames[measurement][channel]) == null)
      {
        FxGui.runLater(new FileLoadFailedDialog(this, fileName));
        return;
      }
      // Only the first spectrum read from each file is used.
      spectra[i] = FrequencySpectrum.readSpectra(analyzer.dataDir + File.separator + fileName)[0];
      if (spectra[i] == null)
      {
        FxGui.runLater(new GenericLoadFailedDialog(this));
        
        return;
      }
      if (compensate)
      {
        if (compensateParasitics) {
          // Both compensating branches use analyzer.boards[0] as the transfer function, whichever
          // channel was clicked.
          spectra[i] = analyzer.compensateSpectrumParasitic(spectra[i], cutOffFrequency, analyzer.boards[0], inductance, capacitance);
        } else {
          spectra[i] = analyzer.compensateSpectrum(spectra[i], cutOffFrequency, analyzer.boards[0]);
        }
      }
      else {
        // Without compensation, compensateSpectrum is still called with the same cut-off frequency
        // and a null transfer function.
        spectra[i] = analyzer.compensateSpectrum(spectra[i], cutOffFrequency, (RationalTransferFunction)null);
      }
    }
    // Every mean and deviation curve below comes from this object and is plotted against
    // spectra[0]'s frequencies.
    SpectrumStatistics statistics = new SpectrumStatistics(spectra);
    
    PlotWindow plotWindow = new PlotWindow(Analyzer.plotSettings);
    // Three empty plotters are added here; the code below addresses plotters 0 to 3.
    for (int i = 1; i < 4; i++) plotWindow.addEmptyPlotter();
    plotWindow.setIconImage(Analyzer.windowIcon.getImage());
    // The title uses the first sub-channel of the first spectrum, not the number from the tooltip.
    plotWindow.setTitle("Noise Plot : Ch" + spectra[0].getSubChannels()[0]);
    plotWindow.showWindow();
    // Raw spectra are named spec_1, spec_2 and so on, in measurementIndices order; magnitudes go
    // to pane 0 and phases to pane 2.
    for (int i = 0; i < measurementIndices.size(); i++)
    {
      plotWindow.updateSignal(0, new Signal(spectra[i].getFrequencies(), spectra[i].getAbsoluteValues(), "spec_" + (i + 1)));
      
      plotWindow.updateSignal(2, new Signal(spectra[i].getFrequencies(), spectra[i].getPhases(), "spec_" + (i + 1)));
    }
    Signal signal = new Signal(spectra[0].getFrequencies(), statistics.getAbsMean(), "MeanAbs");
    

    ((Plotter)plotWindow.getPlotters().get(0)).setCaption("Abs");
    ((Plotter)plotWindow.getPlotters().get(0)).setXAxisLabel("f[Hz]");
    ((Plotter)plotWindow.getPlotters().get(0)).setYAxisLabel("Z[\u2126]");
    // The mean curve is added after the individual spectra and then made visible explicitly.
    plotWindow.updateSignal(0, signal);
    ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(signal, true);
    ((Plotter)plotWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
    

    // Relative SD of the magnitude goes alone into pane 1.
    signal = new Signal(spectra[0].getFrequencies(), statistics.getRelativeAbsSD(), "RelSdAbs");
    

    plotWindow.updateSignal(1, signal);
    ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(signal, true);
    ((Plotter)plotWindow.getPlotters().get(1)).setCaption("Relative standard deviation of Abs");
    ((Plotter)plotWindow.getPlotters().get(1)).setXAxisLabel("f[Hz]");
    ((Plotter)plotWindow.getPlotters().get(1)).setYAxisLabel("RSD[%]");
    ((Plotter)plotWindow.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
    

    signal = new Signal(spectra[0].getFrequencies(), statistics.getPhaseMean(), "MeanPhase");
    

    plotWindow.updateSignal(2, signal);
    ((Plotter)plotWindow.getPlotters().get(2)).setSignalVisible(signal, true);
    ((Plotter)plotWindow.getPlotters().get(2)).setCaption("Average of Phase");
    ((Plotter)plotWindow.getPlotters().get(2)).setXAxisLabel("f[Hz]");
    ((Plotter)plotWindow.getPlotters().get(2)).setYAxisLabel("SD[\u00b0]");
    ((Plotter)plotWindow.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
    

    signal = new Signal(spectra[0].getFrequencies(), statistics.getPhaseSD(), "SdPhase");
    

    plotWindow.updateSignal(3, signal);
    ((Plotter)plotWindow.getPlotters().get(3)).setSignalVisible(signal, true);
    ((Plotter)plotWindow.getPlotters().get(3)).setCaption("Standard deviation of Phase");
    ((Plotter)plotWindow.getPlotters().get(3)).setXAxisLabel("f[Hz]");
    ((Plotter)plotWindow.getPlotters().get(3)).setYAxisLabel("SD[\u00b0]");
    ((Plotter)plotWindow.getPlotters().get(3)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
    

    // Summary figures: mean and maximum relative SD in percent, and the mean maximum magnitude
    // deviation in ohms, each formatted by analyzer.decimalFormat on its own tab-aligned line.
    double meanRelStd = statistics.getMeanRelativeSD();
    double maxRelStd = statistics.getMaxRelativeSD();
    double maxAbsDev = statistics.getMeanAbsMaxDev();
    String meanLine = "MeanRelStd\t: " + analyzer.decimalFormat.format(meanRelStd) + "%; \n";
    String maxRelLine = meanLine + "MaxRelStd\t: " + analyzer.decimalFormat.format(maxRelStd) + "%; \n";
    // This summary later replaces the "Abs" caption that was set on pane 0 above.
    String summary = maxRelLine + "MaxAbsDev\t: " + analyzer.decimalFormat.format(maxAbsDev) + "\u2126";
    
    ((Plotter)plotWindow.getPlotters().get(0)).setCaption(summary);
  }
}
