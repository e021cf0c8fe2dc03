/*
 * Handles a click by loading the stored impedance spectra of the selected channels, dividing the
 * first by the second, and showing that ratio and an electrode-model fit of it in two plot
 * windows. It takes everything it needs from the analyzer reached through the outer
 * LabelClickHandler: channel names, measurement index tables, the data directory and the contact
 * board name. Each spectrum file is looked up in a directory named after the board and the channel
 * label, with a second try under the alternate channel caption. A missing file or an unreadable
 * spectrum ends the handler before anything is plotted. Once all spectra are loaded, the first
 * window shows the unscaled quotient, and the second shows the data, the fit curves and the
 * frequency markers that come from fitSpectrum on the scaled quotient.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Each instance holds the channels to compare and the spectrum to use. At least two channel
 * indices are needed, because the quotient reads spectra[0] and spectra[1]; any further channels
 * are loaded but not plotted.
 */
final class SpectrumRatioPlotHandler implements EventHandler {
   /**
    * One-based channel numbers; handle subtracts one before using them to index the analyzer's
    * channel tables.
    */
   private int[] channelIndices;
   /**
    * Row to read in timepointMeasurements when the analyzer indexes by timepoint, otherwise in
    * measurementIndices.
    */
   private int spectrumIndex;
   /**
    * Gives access to the analyzer whose tables and settings drive the file lookup and the fit.
    */
   private LabelClickHandler outer;

   SpectrumRatioPlotHandler(final LabelClickHandler outer, final int[] channelIndices, final int spectrumIndex) {
      this.outer = outer;
      this.channelIndices = channelIndices;
      this.spectrumIndex = spectrumIndex;
   }

   @Override
   public final void handle(final Event event) {
      FrequencySpectrum[] spectra = new FrequencySpectrum[this.channelIndices.length];
      int index = 0;

      // Each pass reads the spectrum of one channel and advances index. When every channel has
      // been read, control falls through to the plotting code, which ends in return, so the
      // plotting runs at most once.
      while(true) {
         if(index < this.channelIndices.length) {
            int channel = this.channelIndices[index] - 1;
            String label = this.outer.analyzer.channelName(channel);
            int[] indices;
            if(this.outer.analyzer.useTimepointIndex) {
               // In timepoint mode, the first entry of the timepoint row picks a measurement index
               // set, and its second element is replaced by this channel's id, so each channel
               // gets its own file name from a shared row.
               int[] mapping = this.outer.analyzer.timepointMeasurements[this.spectrumIndex];
               // The clone keeps the write to indices[1] below from changing the shared
               // measurementIndices entry.
               indices = this.outer.analyzer.measurementIndices[mapping[0]].clone();
               indices[1] = this.outer.analyzer.channelIds[channel];
            } else {
               indices = this.outer.analyzer.measurementIndices[this.spectrumIndex];
            }

            // The file name comes from the index set and the channel directory dataDir/<board
            // name> <label>/. The same relative path is then checked for existence under dataDir.
            String fileName = MeasurementSetupCollection.getSpectrumFileName(indices, this.outer.analyzer.dataDir + File.separator + this.outer.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator);
            String relativePath = this.outer.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator + fileName;
            if(!(new File(this.outer.analyzer.dataDir + File.separator + relativePath)).exists()) {
               // Without an organoPlateBoard there is no alternate caption, so a missing file
               // prints an error and aborts the whole handler.
               if(this.outer.analyzer.organoPlateBoard == null) {
                  MathDspUtils.printTimestamped("Error: could not found file under " + this.outer.analyzer.dataDir + File.separator + relativePath);
                  return;
               }

               // fall back to the directory named after the alternate label
               String alternateLabel = this.outer.analyzer.organoPlateBoard.channelCaption(channel);
               relativePath = this.outer.analyzer.gridSelection.getContactBoardName() + " " + alternateLabel + File.separator + fileName;
               // A file that is also missing under the alternate caption aborts the handler as
               // well, this time without a message.
               if(!(new File(this.outer.analyzer.dataDir + File.separator + relativePath)).exists()) {
                  return;
               }
            }

            spectra[index] = FrequencySpectrum.readSpectrum(this.outer.analyzer.dataDir + File.separator + relativePath);
            if(spectra[index] == null) {
               return;
            }

            // Trims each spectrum with subSpectrum(1, length - 1). The Rteer difference and the
            // scale factor below use indices of these trimmed spectra.
            spectra[index] = spectra[index].subSpectrum(1, spectra[index].phasors.length - 1);
            ++index;
            continue;
         }

         // Element-wise ratio of the first channel's spectrum to the second's; the trimmed spectra
         // are used as they stand.
         FrequencySpectrum quotient = FrequencySpectrum.divide(spectra[0], spectra[1]);
         // The fit works on the quotient scaled by the second spectrum's magnitude at index 1,
         // while the overview window plots the unscaled quotient.
         FrequencySpectrum scaledQuotient = FrequencySpectrum.scale(quotient, spectra[1].getAbsoluteValues()[1]);
         scaledQuotient.setSubChannels(spectra[0].getSubChannels());
         quotient.getAbsoluteValues();
         // Rteer here is the difference of the magnitudes at the first remaining frequency. It is
         // shown in ohms and, multiplied by Analyzer.electrodeArea, in ohm times square
         // centimetre.
         double rteer = spectra[0].getAbsoluteValues()[0] - spectra[1].getAbsoluteValues()[0];
         PlotWindow overviewWindow;
         (overviewWindow = new PlotWindow()).showWindow();
         overviewWindow.setDebug(true);
         // addEmptyPlotter provides plotter 1, which the phase signal below needs.
         overviewWindow.addEmptyPlotter();
         overviewWindow.addSignal(0, quotient.getFrequencies(), quotient.getAbsoluteValues(), "Abs", null);
         overviewWindow.addSignal(1, quotient.getFrequencies(), quotient.getPhaseDegrees(), "Phase", null);
         ((Plotter)overviewWindow.getPlotters().get(0)).setCaption(spectra[0].getSubChannels()[0] + "/" + spectra[1].getSubChannels()[0] + ", Rteer : " + MathDspUtils.formatSiPrefix(rteer, 3) + "Ω" + ", Rteer(Ohm*cm2) : " + rteer * Analyzer.electrodeArea);
         ((Plotter)overviewWindow.getPlotters().get(0)).setCoordinateSystem(CoordinateSystem.xLog);
         ((Plotter)overviewWindow.getPlotters().get(1)).setCoordinateSystem(CoordinateSystem.xLog);
         ((Plotter)overviewWindow.getPlotters().get(0)).setXAxisLabel("f [Hz]");
         ((Plotter)overviewWindow.getPlotters().get(0)).setYAxisLabel("|Z| [Ω]");
         ((Plotter)overviewWindow.getPlotters().get(1)).setCaption("Phase");
         ((Plotter)overviewWindow.getPlotters().get(1)).setXAxisLabel("f [Hz]");
         ((Plotter)overviewWindow.getPlotters().get(1)).setYAxisLabel("φ[°]");
         // The trimmed first-channel spectrum before division; it is plotted as "Data Raw" beside
         // the fit results.
         FrequencySpectrum rawSpectrum = spectra[0];
         Object[] fitResult = null;

         try {
            // Passes Double.MAX_VALUE and no starting transfer function. The result array holds
            // the model at 0, an initial fit spectrum at 1 and the data spectrum at 2, as the
            // casts below read them.
            fitResult = this.outer.analyzer.fitSpectrum(scaledQuotient, Double.MAX_VALUE, (RationalTransferFunction)null);
         } catch (Exception e) {
            MathDspUtils.printTimestamped("Exception for fitClientDataNew. " + e.getMessage());
         }

         ElectrodeModel model = (ElectrodeModel)fitResult[0];
         // Prints the goodness of fit to standard output for this channel pair.
         System.out.println("ChannelName : " + rawSpectrum.getSubChannels()[0] + ", GoodnessOfFit : " + model.getRSquared());
         FrequencySpectrum initialFit = (FrequencySpectrum)fitResult[1];
         FrequencySpectrum dataSpectrum = (FrequencySpectrum)fitResult[2];
         // Groups the fitted parameters into the two triples that computeImpedances takes: Rser,
         // Qpar and alphaPar, then Rteer, Ql and alphaL.
         double[] rserQparAlpha = new double[]{model.getRser(), model.getQpar(), model.getAlphaPar()};
         double[] rteerQlAlpha = new double[]{model.getRteer(), model.getQl(), model.getAlphaL()};
         // Computed as 1/(2π·Rser·Qpar); for example, Rser = 100 Ω and Qpar = 1e-6 F give
         // 1/(2π·1e-4) ≈ 1591.5 Hz.
         double characteristicFrequency = 1.0D / (6.283185307179586D * model.getRser() * model.getQpar());
         // Model impedances at the initial fit's frequencies become the "Fit" phase curve on
         // plotter 1.
         Complex[] modelImpedances = ElectrodeModel.computeImpedances(initialFit.getFrequencies(), rserQparAlpha, rteerQlAlpha);
         FrequencySpectrum modelSpectrum = new FrequencySpectrum(modelImpedances, initialFit.getFrequencies());
         Complex[] dataImpedances = ElectrodeModel.computeImpedances(dataSpectrum.getFrequencies(), new double[]{model.getRser(), model.getQpar(), model.getAlphaPar()}, new double[]{model.getRteer(), model.getQl(), model.getAlphaL()});
         PlotWindow plotWindow;
         (plotWindow = MathDspUtils.createPlotterWindow(2, "Ch" + dataSpectrum.getSubChannels()[0] + ", " + scaledQuotient)).setDebug(true);
         plotWindow.setIconImage(Analyzer.windowIcon.getImage());
         ((Plotter)plotWindow.getPlotters().get(0)).setCoordinateSystem(CoordinateSystem.xLog);
         // The positional calls after these updates rely on Data being added first, at position 0,
         // and Fit second, at position 1. Data is shown as markers only and Fit as a line.
         plotWindow.updateSignal(0, new Signal(dataSpectrum.getFrequencies(), dataSpectrum.getAbsoluteValues(), "Data"));
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(0, false);
         ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(0, true);
         // 1001 evenly spaced points between the lowest and highest data frequency give a smooth
         // fit curve; for example, 10 Hz to 100010 Hz gives a step of 100 Hz.
         double[] fitFrequencies = MathUtil.linspace(MathUtil.min(dataSpectrum.getFrequencies()), MathUtil.max(dataSpectrum.getFrequencies()), 1001);
         // The model works on log10 values: the frequencies go in as log10 and the result comes
         // back as 10^x, so the fit curve is in the same units as the data.
         plotWindow.updateSignal(0, new Signal(fitFrequencies, MathUtil.powerOfBase(10.0D, model.evaluate(MathUtil.log10(fitFrequencies, 10.0D))), "Fit"));
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(1, true);
         ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(1, false);
         ((Plotter)plotWindow.getPlotters().get(0)).setCaption("Teer: " + model.getRteer() * Analyzer.electrodeArea + "Ω·㎠; RTeer: " + MathDspUtils.formatSiPrefix(model.getRteer(), 3) + "Ω; Ql: " + MathDspUtils.formatSiPrefix(model.getQl(), 3) + "F; RSer: " + MathDspUtils.formatSiPrefix(model.getRser(), 3) + "Ω; Qpar: " + MathDspUtils.formatSiPrefix(model.getQpar(), 3) + "F" + "  (Absolute)");
         ((Plotter)plotWindow.getPlotters().get(1)).setCoordinateSystem(CoordinateSystem.xLog);
         // From here on, signals are addressed by object rather than by position.
         Signal phaseData = new Signal(dataSpectrum.getFrequencies(), dataSpectrum.getPhaseDegrees(), "Data");
         plotWindow.updateSignal(1, phaseData);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseData, false);
         ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseData, true);
         Signal phaseFit = new Signal(modelSpectrum.getFrequencies(), modelSpectrum.getPhaseDegrees(), "Fit");
         plotWindow.updateSignal(1, phaseFit);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseFit, true);
         ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseFit, false);
         ((Plotter)plotWindow.getPlotters().get(1)).setCaption("Phase");
         // The trimmed first-channel spectrum is shown as markers and the initial fit as a line,
         // overlaid on the magnitude plot.
         Signal absRaw = new Signal(rawSpectrum.getFrequencies(), rawSpectrum.getAbsoluteValues(), "Data Raw");
         Signal absInitialFit = new Signal(initialFit.getFrequencies(), initialFit.getAbsoluteValues(), "Fit Initial");
         plotWindow.updateSignal(0, absRaw);
         plotWindow.updateSignal(0, absInitialFit);
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(absRaw, false);
         ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(absRaw, true);
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(absInitialFit, true);
         ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(absInitialFit, false);
         // A vertical orange line at the characteristic frequency, drawn as a two-point signal
         // that spans the data's magnitude range.
         Signal absCharacter = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(dataSpectrum.getAbsoluteValues()), MathUtil.max(dataSpectrum.getAbsoluteValues())}, "fCharacter");
         plotWindow.updateSignal(0, absCharacter);
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(absCharacter, true);
         ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(absCharacter, false);
         ((Plotter)plotWindow.getPlotters().get(0)).setSignalColor(absCharacter, Color.ORANGE);
         double cutOffFrequency;
         // A zero Rteer would divide by zero, so the cutoff becomes infinity and its marker lines
         // are skipped. For example, Rteer = 1000 Ω and Ql = 1e-6 F give 1/(2π·1000·1e-6) ≈ 159.2
         // Hz.
         if(model.getRteer() == 0.0D) {
            cutOffFrequency = Double.POSITIVE_INFINITY;
         } else {
            cutOffFrequency = 1.0D / (6.283185307179586D * model.getRteer() * model.getQl());
         }

         if(cutOffFrequency != Double.POSITIVE_INFINITY) {
            Signal absCutOff = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(dataSpectrum.getAbsoluteValues()), MathUtil.max(dataSpectrum.getAbsoluteValues())}, "fCutOff");
            plotWindow.updateSignal(0, absCutOff);
            ((Plotter)plotWindow.getPlotters().get(0)).setSignalVisible(absCutOff, true);
            ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(absCutOff, false);
            ((Plotter)plotWindow.getPlotters().get(0)).setSignalColor(absCutOff, Color.red);
         }

         // Raw phase markers, matching the raw magnitude markers on plotter 0.
         Signal phaseRaw = new Signal(rawSpectrum.getFrequencies(), rawSpectrum.getPhaseDegrees(), "Data Raw");
         plotWindow.updateSignal(1, phaseRaw);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseRaw, false);
         ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseRaw, true);
         Signal phaseInitialFit = new Signal(initialFit.getFrequencies(), initialFit.getPhaseDegrees(), "Fit Initial");
         plotWindow.updateSignal(1, phaseInitialFit);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseInitialFit, true);
         ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseInitialFit, false);
         // An orange characteristic-frequency line spanning the data's phase range, in the same
         // style as on the magnitude plot.
         Signal phaseCharacter = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(dataSpectrum.getPhaseDegrees()), MathUtil.max(dataSpectrum.getPhaseDegrees())}, "fCharacter");
         plotWindow.updateSignal(1, phaseCharacter);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseCharacter, true);
         ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseCharacter, false);
         ((Plotter)plotWindow.getPlotters().get(1)).setSignalColor(phaseCharacter, Color.ORANGE);
         // The same infinity guard as on the magnitude plot, so a zero Rteer adds no red cutoff
         // line to either plotter.
         if(cutOffFrequency != Double.POSITIVE_INFINITY) {
            Signal phaseCutOff = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(dataSpectrum.getPhaseDegrees()), MathUtil.max(dataSpectrum.getPhaseDegrees())}, "fCutOff");
            plotWindow.updateSignal(1, phaseCutOff);
            ((Plotter)plotWindow.getPlotters().get(1)).setSignalVisible(phaseCutOff, true);
            ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(phaseCutOff, false);
            ((Plotter)plotWindow.getPlotters().get(1)).setSignalColor(phaseCutOff, Color.red);
         }

         ((Plotter)plotWindow.getPlotters().get(1)).setCaption("(Phase)");
         ((Plotter)plotWindow.getPlotters().get(0)).setXAxisLabel("f [Hz]");
         ((Plotter)plotWindow.getPlotters().get(0)).setYAxisLabel("|Z| [Ω]");
         ((Plotter)plotWindow.getPlotters().get(1)).setXAxisLabel("f [Hz]");
         ((Plotter)plotWindow.getPlotters().get(1)).setYAxisLabel("φ[°]");
         // Ends the handler once both windows are filled; the while loop only repeats while
         // spectra are still being read.
         return;
      }
   }
}
