/*
 * Computes a correction term from a pair of channels and draws it alongside each channel's raw and
 * corrected spectra. The handler acts as a toggle through the shared Analyzer.transferCache. When
 * slot 0 is filled, it clears both slots and refreshes the analyzer. Otherwise it reads one
 * spectrum per channel, computes per-bin terms from the phasor ratio and the channels' mean
 * magnitudes, and stores the results in the cache. It then opens a four-panel plot and refreshes
 * the analyzer.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

final class TransferFunctionHandler implements EventHandler
{

    private LabelClickHandler owner;
    /**
     * One-based channel numbers, of which at least two are read, taken in reverse order as in the
     * loop below.
     */
    private int[] channelIndices;
    /**
     * This check item selects both the compensation formula and whether the TF spectrum is cached
     * in slot 1.
     */
    private CheckMenuItem compensationCheckItem;

    TransferFunctionHandler(LabelClickHandler owner, int[] channelIndices, CheckMenuItem compensationCheckItem)
    {
        this.owner = owner;
        this.channelIndices = channelIndices;
        this.compensationCheckItem = compensationCheckItem;
    }

    @Override
    public final void handle(Event e)
    {
        // A filled slot 0 marks a cached result, so activating the handler again only clears the
        // cache instead of recomputing it.
        if (Analyzer.transferCache[0] != null)
        {
            Analyzer.transferCache[0] = null;
            Analyzer.transferCache[1] = null;
            owner.analyzer.refresh();
            return;
        }
        FrequencySpectrum[] spectrum = new FrequencySpectrum[channelIndices.length];
        double[] mag = new double[channelIndices.length];
        for (int i = 0; i < channelIndices.length; i++)
        {
            int index = channelIndices[channelIndices.length - 1 - i] - 1;
            String label = owner.analyzer.channelName(index);
            String filePath;
            // Each channel is read from the same file name, spectrumFileName, inside that
            // channel's folder. No alternative folder lookup is tried.
            filePath = owner.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator + owner.analyzer.spectrumFileName;
            spectrum[i] = FrequencySpectrum.readSpectrum(owner.analyzer.dataDir + File.separator + filePath);
            if (spectrum[i] == null)
            {
                return;
            }
            // The reference magnitude is the mean of the slice that MathUtil.subArray selects from
            // the magnitudes.
            mag[i] = Statistics.mean(MathUtil.subArray(spectrum[i].getAbsoluteValues(), 2, 1));
        }
        // The frequency grid of the first spectrum is used for every per-bin result. This assumes
        // the second spectrum has at least as many bins on the same frequencies.
        double[] xTemp = spectrum[0].getFrequencies();
        Complex[] cImpedances = new Complex[xTemp.length];
        Complex[] TF = new Complex[xTemp.length];
        Complex[] phasor0 = spectrum[0].phasors;
        Complex[] phasor1 = spectrum[1].phasors;
        Complex[] parasiticCapacitance = new Complex[xTemp.length];
        Complex[] compensatedPhasor0 = new Complex[xTemp.length];
        Complex[] compensatedPhasor1 = new Complex[xTemp.length];
        Complex one = new Complex(1.0, 0.0);
        for (int i = 0; i < cImpedances.length; i++)
        {
            // derived from the channel ratio and both reference magnitudes
            Complex cTemp = phasor1[i].divide(phasor0[i]);
            // With c = p1/p0, this computes (1/mag0 - c/mag1)/(c - 1). For example, c = 2, mag0 =
            // 100 and mag1 = 50 give (0.01 - 0.04)/1 = -0.03.
            cImpedances[i] = cTemp.scale(-1.0 / mag[1]).add(1.0 / mag[0]).divide(cTemp.subtract(1.0));
            TF[i] = one.divide(cImpedances[i]);
            // The stored term is p0*(Z + 1/mag0). It is cached in slot 0 and divides both channels
            // below.
            parasiticCapacitance[i] = phasor0[i].multiply(cImpedances[i].add(1.0 / mag[0]));

            if (compensationCheckItem.isSelected())
            {
                // With compensation, each phasor is divided by the parasitic term minus the phasor
                // times Z. Without it, each phasor is divided by the parasitic term alone.
                compensatedPhasor0[i] = phasor0[i].divide(parasiticCapacitance[i].subtract(phasor0[i].multiply(cImpedances[i])));
                compensatedPhasor1[i] = phasor1[i].divide(parasiticCapacitance[i].subtract(phasor1[i].multiply(cImpedances[i])));
            }
            else
            {
                compensatedPhasor0[i] = phasor0[i].divide(parasiticCapacitance[i]);
                compensatedPhasor1[i] = phasor1[i].divide(parasiticCapacitance[i]);
            }
        }
        Analyzer.transferCache[0] = new FrequencySpectrum(parasiticCapacitance, xTemp);
        // Slot 1 is written only with compensation, and the "capacitance" curves below are drawn
        // only when slot 1 is non-null.
        if (compensationCheckItem.isSelected())
        {
            Analyzer.transferCache[1] = new FrequencySpectrum(TF, xTemp);
        }
        FrequencySpectrum compensatedFrequencySpectrum0 = new FrequencySpectrum(compensatedPhasor0, xTemp);
        FrequencySpectrum compensatedFrequencySpectrum1 = new FrequencySpectrum(compensatedPhasor1, xTemp);
        // Panel 0 shows magnitudes on log-log axes and panel 1 shows phases. Panels 2 and 3 show
        // the magnitude and phase of the slot 0 term.
        PlotWindow plotWindow = MathDspUtils.createPlotterWindow(4, "Transfer function and Parasitic capacitance");
        plotWindow.showWindow();
        plotWindow.setDebug(true);
        plotWindow.addSignal(0, spectrum[0].getFrequencies(), spectrum[0].getAbsoluteValues(), spectrum[0].getSubChannels()[0], null);
        plotWindow.addSignal(0, spectrum[1].getFrequencies(), spectrum[1].getAbsoluteValues(), spectrum[1].getSubChannels()[0], null);
        if (Analyzer.transferCache[1] != null)
        {
            plotWindow.addSignal(0, xTemp, Analyzer.transferCache[1].getAbsoluteValues(), "capacitance", null);
        }
        plotWindow.addSignal(0, compensatedFrequencySpectrum0.getFrequencies(), compensatedFrequencySpectrum0.getAbsoluteValues(), spectrum[0].getSubChannels()[0] + "_comp", null);
        plotWindow.addSignal(0, compensatedFrequencySpectrum1.getFrequencies(), compensatedFrequencySpectrum1.getAbsoluteValues(), spectrum[1].getSubChannels()[0] + "_comp", null);
        plotWindow.addSignal(1, spectrum[0].getFrequencies(), spectrum[0].getPhaseDegrees(), spectrum[0].getSubChannels()[0], null);
        plotWindow.addSignal(1, spectrum[1].getFrequencies(), spectrum[1].getPhaseDegrees(), spectrum[1].getSubChannels()[0], null);
        if (Analyzer.transferCache[1] != null)
        {
            plotWindow.addSignal(1, xTemp, Analyzer.transferCache[1].getPhaseDegrees(), "capacitance", null);
        }
        plotWindow.addSignal(1, compensatedFrequencySpectrum0.getFrequencies(), compensatedFrequencySpectrum0.getPhaseDegrees(), spectrum[0].getSubChannels()[0] + "_comp", null);
        plotWindow.addSignal(1, compensatedFrequencySpectrum1.getFrequencies(), compensatedFrequencySpectrum1.getPhaseDegrees(), spectrum[1].getSubChannels()[0] + "_comp", null);
        plotWindow.addSignal(2, xTemp, Analyzer.transferCache[0].getAbsoluteValues(), "T", null);
        plotWindow.addSignal(3, xTemp, Analyzer.transferCache[0].getPhaseDegrees(), "T", null);

        plotWindow.getPlotters().get(0).setCoordinateSystem(CoordinateSystem.doppelLog);
        plotWindow.getPlotters().get(1).setCoordinateSystem(CoordinateSystem.xLog);
        plotWindow.getPlotters().get(2).setCoordinateSystem(CoordinateSystem.xLog);
        plotWindow.getPlotters().get(3).setCoordinateSystem(CoordinateSystem.xLog);

        // The refresh runs after the cache is filled, just as it does after the cache is cleared
        // at the top.
        owner.analyzer.refresh();

    }
}
