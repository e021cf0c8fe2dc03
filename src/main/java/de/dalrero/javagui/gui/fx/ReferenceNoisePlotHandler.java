/*
 * Mouse handler for a channel label that opens a noise plot built from repeated measurements. It
 * takes the clicked channel from the label's tooltip and loads the first spectrum of each file
 * named by owner.measurementIndices for the positions in indices. It averages these spectra with
 * SpectrumStatistics and fills a four-panel plot window: magnitude, relative SD of magnitude,
 * phase mean and phase SD. When a reference spectrum exists for the channel, it is laid over
 * panels 0 and 2. If any file fails to load, a failure runnable is queued through FxGui.runLater
 * and no window opens.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

final class ReferenceNoisePlotHandler implements EventHandler {
   /**
    * Length of the spectra array; it must be at least indices.size(), since the i-th loaded file
    * goes into slot i.
    */
   private int size;
   /**
    * Integer positions into owner.measurementIndices, one for each spectrum to load.
    */
   private List indices;
   private int groupIndex;
   private String basePath;
   private FrequencySpectrum[] refSpectra;
   /**
    * Maps a 0-based channel to its slot in refSpectra through indexOf.
    */
   private Vector refIndices;
   private Analyzer owner;

   ReferenceNoisePlotHandler(Analyzer owner, int size, List indices, int groupIndex, String basePath, FrequencySpectrum[] refSpectra, Vector refIndices) {
      this.owner = owner;
      this.size = size;
      this.indices = indices;
      this.groupIndex = groupIndex;
      this.basePath = basePath;
      this.refSpectra = refSpectra;
      this.refIndices = refIndices;
   }

   @Override
   public final void handle(Event event) {
      // Only valid for mouse events from a Label whose tooltip holds an integer; anything else
      // makes the casts or parseInt throw.
      MouseEvent mouseEvent = (MouseEvent)event;
      // the label's tooltip holds the 1-based channel number
      int channel = Integer.parseInt(((Label)mouseEvent.getSource()).getTooltip().getText()) - 1;
      // Sized by size rather than indices.size(); only the first indices.size() slots are filled.
      FrequencySpectrum[] spectra = new FrequencySpectrum[this.size];

      for(int i = 0; i < this.indices.size(); ++i) {
         int setIndex = ((Integer)this.indices.get(i)).intValue();
         String groupLabel = this.owner.groupLabel(this.groupIndex);
         // The file name is looked up inside the full folder basePath + board name + space + group
         // label + separator.
         String fileName = MeasurementSetupCollection.getSpectrumFileName(this.owner.measurementIndices[setIndex], this.basePath + this.owner.gridSelection.getContactBoardName() + " " + groupLabel + File.separator);
         String relativePath;
         // Prefixes the same folder without basePath; for example, board B and group label G give
         // "B G" + separator + name.
         fileName = relativePath = this.owner.gridSelection.getContactBoardName() + " " + groupLabel + File.separator + fileName;
         // Only the first spectrum read from each file is used.
         spectra[i] = FrequencySpectrum.readSpectra(this.basePath + fileName)[0];
         // A null spectrum stops the handler here, so no statistics are computed and no window is
         // shown.
         if (spectra[i] == null) {
            FxGui.runLater(new DataLoadFailedRunnable(this));
            return;
         }
      }

      SpectrumStatistics statistics = new SpectrumStatistics(spectra);
      // Creates four panels, indexed 0 to 3 below. The title uses the first sub-channel of the
      // first loaded spectrum, not the clicked label's channel.
      PlotWindow plotWindow = MathDspUtils.createPlotterWindow(4, "Noise Plot : Ch" + spectra[0].getSubChannels()[0]);
      plotWindow.setIconImage(Analyzer.windowIcon.getImage());
      plotWindow.setIconImage(Analyzer.windowIcon.getImage());
      plotWindow.setTitle("Noise Plot : Ch" + spectra[0].getSubChannels()[0]);
      plotWindow.showWindow();

      for(int i = 0; i < this.indices.size(); ++i) {
         // Each raw spectrum is added as a magnitude curve to panel 0 and a phase curve to panel
         // 2, named spec_1, spec_2 and so on, before the mean curves.
         plotWindow.updateSignal(0, new Signal(spectra[i].getFrequencies(), spectra[i].getAbsoluteValues(), "spec_" + (i + 1)));
         plotWindow.updateSignal(2, new Signal(spectra[i].getFrequencies(), spectra[i].getPhases(), "spec_" + (i + 1)));
      }

      // Every statistics curve is drawn on the frequency axis of the first loaded spectrum.
      Signal signal = new Signal(spectra[0].getFrequencies(), statistics.getAbsMean(), "MeanAbs");
      ((Plotter)plotWindow.getPlotters().get(0)).setCaption("Abs");
      ((Plotter)plotWindow.getPlotters().get(0)).setXAxisLabel("f[Hz]");
      ((Plotter)plotWindow.getPlotters().get(0)).setYAxisLabel("Z[\u2126]");
      plotWindow.updateSignal(0, signal);
      ((Plotter)plotWindow.getPlotters().get(0)).setLineWidth(signal, 2f);
      ((Plotter)plotWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
      // refIndices must contain the channel, because indexOf returns -1 otherwise and the array
      // access would throw.
      if (this.refSpectra[this.refIndices.indexOf(channel)] != null) {
         Signal refSignal = new Signal(this.refSpectra[this.refIndices.indexOf(channel)].getFrequencies(), this.refSpectra[this.refIndices.indexOf(channel)].getAbsoluteValues(), "RefData");
         plotWindow.updateSignal(0, refSignal);
         ((Plotter)plotWindow.getPlotters().get(0)).setLineWidth(refSignal, 2f);
      }

      // Panel 1 has no raw curves, only the relative SD of magnitude across the loaded spectra.
      signal = new Signal(spectra[0].getFrequencies(), statistics.getRelativeAbsSD(), "RelSdAbs");
      plotWindow.updateSignal(1, signal);
      ((Plotter)plotWindow.getPlotters().get(1)).setLineWidth(signal, 2f);
      ((Plotter)plotWindow.getPlotters().get(1)).setCaption("Relative standard deviation of Abs");
      ((Plotter)plotWindow.getPlotters().get(1)).setXAxisLabel("f[Hz]");
      ((Plotter)plotWindow.getPlotters().get(1)).setYAxisLabel("RSD[%]");
      ((Plotter)plotWindow.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
      // The phase mean goes to panel 2, on top of the raw phase curves added earlier.
      signal = new Signal(spectra[0].getFrequencies(), statistics.getPhaseMean(), "MeanPhase");
      plotWindow.updateSignal(2, signal);
      ((Plotter)plotWindow.getPlotters().get(2)).setLineWidth(signal, 2f);
      ((Plotter)plotWindow.getPlotters().get(2)).setCaption("Average of Phase");
      ((Plotter)plotWindow.getPlotters().get(2)).setXAxisLabel("f[Hz]");
      ((Plotter)plotWindow.getPlotters().get(2)).setYAxisLabel("SD[\u00b0]");
      ((Plotter)plotWindow.getPlotters().get(2)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
      // Uses the same reference slot as the magnitude overlay, now with its phases.
      if (this.refSpectra[this.refIndices.indexOf(channel)] != null) {
         Signal refSignal = new Signal(this.refSpectra[this.refIndices.indexOf(channel)].getFrequencies(), this.refSpectra[this.refIndices.indexOf(channel)].getPhases(), "RefData");
         plotWindow.updateSignal(2, refSignal);
         ((Plotter)plotWindow.getPlotters().get(2)).setLineWidth(refSignal, 2f);
      }

      // Panel 3 holds only the phase SD curve.
      signal = new Signal(spectra[0].getFrequencies(), statistics.getPhaseSD(), "SdPhase");
      plotWindow.updateSignal(3, signal);
      ((Plotter)plotWindow.getPlotters().get(3)).setLineWidth(signal, 2f);
      ((Plotter)plotWindow.getPlotters().get(3)).setCaption("Standard deviation of Phase");
      ((Plotter)plotWindow.getPlotters().get(3)).setXAxisLabel("f[Hz]");
      ((Plotter)plotWindow.getPlotters().get(3)).setYAxisLabel("SD[\u00b0]");
      ((Plotter)plotWindow.getPlotters().get(3)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
      double meanRelStd = statistics.getMeanRelativeSD();
      double maxRelStd = statistics.getMaxRelativeSD();
      double maxAbsDev = statistics.getMeanAbsMaxDev();
      // Replaces the Abs caption set earlier on panel 0 with the three summary statistics, each
      // formatted by owner.decimalFormat.
      String summary = "MeanRelStd\t: " + this.owner.decimalFormat.format(meanRelStd) + "%; \nMaxRelStd\t: " + this.owner.decimalFormat.format(maxRelStd) + "%; \nMaxAbsDev\t: " + this.owner.decimalFormat.format(maxAbsDev) + "\u2126";
      ((Plotter)plotWindow.getPlotters().get(0)).setCaption(summary);
   }
}
