/*
 * Opens two plot windows for an impedance fit of a pair of channels when the handler fires. The
 * handler locates and reads one stored spectrum per channel, drops each spectrum's first bin, and
 * divides the first spectrum by the second. It plots that ratio, then passes a scaled copy of it
 * to the analyzer's fitSpectrum. From the returned ElectrodeModel it draws the measured data, the
 * model curves and the two characteristic-frequency markers. If a file is missing, a read fails or
 * the fit throws, the handler returns early and the fit window is not created.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.plotter.Plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.BasePlotter.CoordinateSystem;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;

final class FitPlotHandler implements EventHandler
{

    /**
     * Gives access to the analyzer that supplies channel names, data paths, index tables and the
     * fit routine.
     */
    private LabelClickHandler owner;
    /**
     * One-based channel numbers. At least two are needed, because the handler reads ret[0] and
     * ret[1].
     */
    private int[] channelIndices;
    /**
     * Row of measurementIndices, or of timepointMeasurements when the analyzer uses timepoint
     * indices.
     */
    private int index;

    FitPlotHandler(LabelClickHandler owner, int[] channelIndices, int index)
    {
        this.owner = owner;
        this.channelIndices = channelIndices;
        this.index = index;
    }

    @Override
    public final void handle(Event e)
    {
        FrequencySpectrum[] ret;
        ret = new FrequencySpectrum[channelIndices.length];
        for (int i = 0; i < channelIndices.length; i++)
        {
            // Channels are taken in reverse, so ret[0] holds the last listed channel. The minus
            // one turns the stored numbers into zero-based indices.
            int channelIndex = channelIndices[channelIndices.length - 1 - i] - 1;
            String label = owner.analyzer.channelName(channelIndex);
            int[] indexSet;
            if (owner.analyzer.useTimepointIndex)
            {
                // With groups, the index set of the group's first member is cloned before slot 1
                // is overwritten, so the shared entry in measurementIndices stays unchanged for other
                // channels.
                int[] indexSet0 = owner.analyzer.measurementIndices[owner.analyzer.timepointMeasurements[index][0]];
                indexSet = indexSet0.clone();
                indexSet[1] = owner.analyzer.channelIds[channelIndex];
            }
            else
            {
                indexSet = owner.analyzer.measurementIndices[index];
            }
            // The file name depends only on indexSet and this folder, so it is reused unchanged
            // when the folder label is swapped below.
            String fileName = MeasurementSetupCollection.getSpectrumFileName(indexSet, owner.analyzer.dataDir + File.separator + owner.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator);
            String filePath = owner.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator + fileName;
            // A missing file is final only when there is no organoPlateBoard to supply an alternative
            // folder label; otherwise the lookup is retried below.
            if (!new File(owner.analyzer.dataDir + File.separator + filePath).exists() && owner.analyzer.organoPlateBoard == null)
            {
                return;
            }
            if (!new File(owner.analyzer.dataDir + File.separator + filePath).exists())
            {
                label = owner.analyzer.organoPlateBoard.channelCaption(channelIndex);
                filePath = owner.analyzer.gridSelection.getContactBoardName() + " " + label + File.separator + fileName;
                if (!new File(owner.analyzer.dataDir + File.separator + filePath).exists())
                {
                    return;
                }
            }
            ret[i] = FrequencySpectrum.readSpectrum(owner.analyzer.dataDir + File.separator + filePath);
            if (ret[i] == null)
            {
                return;
            }
            // After this cut, index 0 of each spectrum is the first bin kept, which is what the
            // Rteer and scaling lookups below read.
            ret[i] = ret[i].subSpectrum(1, ret[i].phasors.length - 1);  // cut the DC component away
        }

        FrequencySpectrum dataComplex, backgroundOhm;
        // The bin-by-bin ratio of the two channels is plotted as the background curve and is the
        // basis of the fitted data.
        backgroundOhm = FrequencySpectrum.divide(ret[0], ret[1]);
        // The ratio is scaled by the second channel's magnitude at its second remaining bin. The
        // first channel's sub-channel labels are copied onto it, and the fit window title uses
        // them.
        dataComplex = FrequencySpectrum.scale(backgroundOhm, ret[1].getAbsoluteValues()[1]);
        dataComplex.setSubChannels(ret[0].getSubChannels());

        // Uses r, the ratio magnitude at the first bin. With r = 2, a first-channel magnitude of
        // 100 and a second-channel magnitude of 50, the result is (2*100 - 50)/3 = 50.
        double rT90 = backgroundOhm.getAbsoluteValues()[0], Rtee = ret[0].getAbsoluteValues()[0], RTEEConstant = (rT90 * Rtee - ret[1].getAbsoluteValues()[0]) / (1 + rT90);

        PlotWindow plotWindow = new PlotWindow();

        // This window is already shown when the fit runs, so it stays open even if the fit fails.
        plotWindow.showWindow();
        plotWindow.setDebug(true);
        plotWindow.addEmptyPlotter();

        plotWindow.addSignal(0, backgroundOhm.getFrequencies(), backgroundOhm.getAbsoluteValues(), "Abs", null);
        plotWindow.addSignal(1, backgroundOhm.getFrequencies(), backgroundOhm.getPhaseDegrees(), "Phase", null);
        // The caption shows the computed constant with an SI prefix, and also that constant
        // multiplied by Analyzer.electrodeArea.
        plotWindow.getPlotters().get(0).setCaption(ret[0].getSubChannels()[0] + "/" + ret[1].getSubChannels()[0] + ", Rteer : " + MathDspUtils.formatSiPrefix(RTEEConstant, 3) + "\u2126" + ", Rteer(Ohm*cm2) : " + (RTEEConstant * Analyzer.electrodeArea));
        plotWindow.getPlotters().get(0).setCoordinateSystem(CoordinateSystem.xLog);
        plotWindow.getPlotters().get(1).setCoordinateSystem(CoordinateSystem.xLog);
        plotWindow.getPlotters().get(0).setXAxisLabel("f [Hz]");
        plotWindow.getPlotters().get(0).setYAxisLabel("|Z| [\u2126]");
        plotWindow.getPlotters().get(1).setCaption("Phase");
        plotWindow.getPlotters().get(1).setXAxisLabel("f [Hz]");
        plotWindow.getPlotters().get(1).setYAxisLabel("\u03c6[\u00b0]");

        double fc;

        FrequencySpectrum rawSpectrum = ret[0];

        // fit the electrode model to the scaled spectrum
        Object[] temp = null;
        try
        {
            // If fitSpectrum throws, the exception is only logged, not rethrown, and the
            // handler returns without opening the fit window.
            temp = owner.analyzer.fitSpectrum(dataComplex, Double.MAX_VALUE, (RationalTransferFunction) null);
        }
        catch (Exception e1)
        {
            MathDspUtils.printTimestamped("Exception for fitContosoDataNew: " + e1.getMessage());
            return;
        }
        // The casts expect fitSpectrum to return the model at slot 0 and two spectra at slots 1
        // and 2. Slot 1 supplies the frequencies for the model curves, and slot 2 supplies the
        // data being plotted.
        ElectrodeModel electrodeFit = (ElectrodeModel) temp[0];
        System.out.println("ChannelName : " + rawSpectrum.getSubChannels()[0] + ", GoodnessOfFit : " + electrodeFit.getRSquared());
        FrequencySpectrum scspTemp = (FrequencySpectrum) temp[1];
        FrequencySpectrum spectrumTemp = (FrequencySpectrum) temp[2];

        Complex[] fitImpedances;
        Complex[] checkImpedances;

        // Holds the shunt branch (Rser, Qpar, alphaPar) and the series branch (Rteer, Ql, alphaL),
        // in the order computeImpedances takes them.
        final double[] shuntParameters = {electrodeFit.getRser(), electrodeFit.getQpar(), electrodeFit.getAlphaPar()};
        final double[] seriesParameters = {electrodeFit.getRteer(), electrodeFit.getQl(), electrodeFit.getAlphaL()};

        // For example, Rser = 1000 and Qpar = 1e-6 give 1/(2*pi*1e-3), which is about 159.2 Hz.
        fc = 1.0 / (2.0 * Math.PI * electrodeFit.getRser() * electrodeFit.getQpar()); // characteristic arc frequency

        // These model impedances on the slot 1 frequencies feed only the phase "Fit" curve plotted
        // further down.
        fitImpedances = ElectrodeModel.computeImpedances(scspTemp.getFrequencies(), shuntParameters, seriesParameters);
        FrequencySpectrum fittedSpectrum = new FrequencySpectrum(fitImpedances, scspTemp.getFrequencies());
        checkImpedances = ElectrodeModel.computeImpedances(spectrumTemp.getFrequencies(), new double[]{electrodeFit.getRser(), electrodeFit.getQpar(), electrodeFit.getAlphaPar()}, new double[]{electrodeFit.getRteer(), electrodeFit.getQl(), electrodeFit.getAlphaL()});
        MathUtil.norm(MathUtil.subtractComplexes(checkImpedances, spectrumTemp.phasors));

        PlotWindow fitPlotWindow = MathDspUtils.createPlotterWindow(2, "Ch" + spectrumTemp.getSubChannels()[0] + ", " + dataComplex);
        fitPlotWindow.setDebug(true);
        fitPlotWindow.setIconImage(Analyzer.windowIcon.getImage());

        fitPlotWindow.getPlotters().get(0).setCoordinateSystem(CoordinateSystem.xLog);

        // The first signal added to panel 0 gets index 0, so the index-based visibility calls
        // below rely on the order in which signals are added.
        fitPlotWindow.updateSignal(0, new Signal(spectrumTemp.getFrequencies(), spectrumTemp.getAbsoluteValues(), "Data"));
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(0, false);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(0, true);

        // Uses 1001 linearly spaced frequencies spanning the data's lowest to highest frequency.
        double[] fitFrequencies = MathUtil.linspace(MathUtil.min(spectrumTemp.getFrequencies()), MathUtil.max(spectrumTemp.getFrequencies()), 1001);
        // The model is evaluated on log10 of the frequencies, and its output is raised as a power
        // of 10 to give the magnitude curve, which becomes signal index 1.
        fitPlotWindow.updateSignal(0, new Signal(fitFrequencies, MathUtil.powerOfBase(10.0, electrodeFit.evaluate(MathUtil.log10(fitFrequencies, 10.0))), "Fit"));
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(1, true);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(1, false);
        // The Teer value is Rteer multiplied by Analyzer.electrodeArea, shown without an SI
        // prefix. The other values are formatted to three digits.
        fitPlotWindow.getPlotters().get(0).setCaption("Teer: " + (electrodeFit.getRteer() * Analyzer.electrodeArea) + "\u2126"
                + "\u00b7\u33a0" + "; RTeer: " + MathDspUtils.formatSiPrefix(electrodeFit.getRteer(), 3) + "\u2126" + "; Ql: " + MathDspUtils.formatSiPrefix(electrodeFit.getQl(), 3) + "F" + "; RSer: " + MathDspUtils.formatSiPrefix(electrodeFit.getRser(), 3) + "\u2126" + "; Qpar: " + MathDspUtils.formatSiPrefix(electrodeFit.getQpar(), 3) + "F"
                + "  (Absolute)");

        fitPlotWindow.getPlotters().get(1).setCoordinateSystem(CoordinateSystem.xLog);

        Signal signal = new Signal(spectrumTemp.getFrequencies(), spectrumTemp.getPhaseDegrees(), "Data");
        fitPlotWindow.updateSignal(1, signal);

        ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(signal, false);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(signal, true);

        signal = new Signal(fittedSpectrum.getFrequencies(), fittedSpectrum.getPhaseDegrees(), "Fit");

        fitPlotWindow.updateSignal(1, signal);

        ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(signal, true);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(signal, false);
        fitPlotWindow.getPlotters().get(1).setCaption("Phase");

        signal = new Signal(rawSpectrum.getFrequencies(), rawSpectrum.getAbsoluteValues(), "Data Raw");
        Signal fitRaw;
        fitRaw = new Signal(scspTemp.getFrequencies(), scspTemp.getAbsoluteValues(), "Fit Initial");

        fitPlotWindow.updateSignal(0, signal);
        fitPlotWindow.updateSignal(0, fitRaw);

        ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(signal, false);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(signal, true);

        ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(fitRaw, true);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(fitRaw, false);
        // The raw first-channel data stays in the legend but is hidden at first, and so is the fc
        // marker further below.
        fitPlotWindow.getPlotters().get(0).setSignalVisible(signal, false);

        // Draws a vertical marker at fc that spans the data's magnitude range.
        signal = new Signal(new double[]{fc, fc}, new double[]{MathUtil.min(spectrumTemp.getAbsoluteValues()), MathUtil.max(spectrumTemp.getAbsoluteValues())}, "fCharacter");
        fitPlotWindow.updateSignal(0, signal);

        ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(signal, true);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(signal, false);
        ((Plotter) fitPlotWindow.getPlotters().get(0)).setSignalColor(signal, Color.ORANGE);
        fitPlotWindow.getPlotters().get(0).setSignalVisible(signal, false);

        double fCutoff;

        // A zero Rteer would otherwise divide by zero. In that case the cutoff is set to infinity
        // and no cutoff marker is drawn.
        if (electrodeFit.getRteer() == 0.0)
        {
            fCutoff = Double.POSITIVE_INFINITY;
        }
        else
        {
            // For example, Rteer = 500 and Ql = 1e-6 give about 318.3 Hz. A zero Ql with a nonzero
            // Rteer also yields infinity, so no marker is drawn for that case either.
            fCutoff = 1.0 / (2.0 * Math.PI * electrodeFit.getRteer() * electrodeFit.getQl()); // cut-off frequency
        }

        // The cutoff marker is red and visible, unlike the orange fc marker, which starts hidden.
        if (fCutoff != Double.POSITIVE_INFINITY)
        {
            signal = new Signal(new double[]{fCutoff, fCutoff}, new double[]{MathUtil.min(spectrumTemp.getAbsoluteValues()), MathUtil.max(spectrumTemp.getAbsoluteValues())}, "fCutOff");
            fitPlotWindow.updateSignal(0, signal);
            ((Plotter) fitPlotWindow.getPlotters().get(0)).setLineVisible(signal, true);
            ((Plotter) fitPlotWindow.getPlotters().get(0)).setMarkerVisible(signal, false);
            ((Plotter) fitPlotWindow.getPlotters().get(0)).setSignalColor(signal, Color.red);
        }

        signal = new Signal(rawSpectrum.getFrequencies(), rawSpectrum.getPhaseDegrees(), "Data Raw");
        fitPlotWindow.updateSignal(1, signal);

        ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(signal, false);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(signal, true);
        fitPlotWindow.getPlotters().get(1).setSignalVisible(signal, false);

        fitRaw = new Signal(scspTemp.getFrequencies(), scspTemp.getPhaseDegrees(), "Fit Initial");
        fitPlotWindow.updateSignal(1, fitRaw);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(fitRaw, true);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(fitRaw, false);

        // Mirrors the magnitude-panel markers, using the range of the data's phase instead.
        signal = new Signal(new double[]{fc, fc}, new double[]{MathUtil.min(spectrumTemp.getPhaseDegrees()), MathUtil.max(spectrumTemp.getPhaseDegrees())}, "fCharacter");
        fitPlotWindow.updateSignal(1, signal);

        ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(signal, true);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(signal, false);
        ((Plotter) fitPlotWindow.getPlotters().get(1)).setSignalColor(signal, Color.ORANGE);
        fitPlotWindow.getPlotters().get(1).setSignalVisible(signal, false);

        if (fCutoff != Double.POSITIVE_INFINITY)
        {
            signal = new Signal(new double[]{fCutoff, fCutoff}, new double[]{MathUtil.min(spectrumTemp.getPhaseDegrees()), MathUtil.max(spectrumTemp.getPhaseDegrees())}, "fCutOff");
            fitPlotWindow.updateSignal(1, signal);
            ((Plotter) fitPlotWindow.getPlotters().get(1)).setLineVisible(signal, true);
            ((Plotter) fitPlotWindow.getPlotters().get(1)).setMarkerVisible(signal, false);
            ((Plotter) fitPlotWindow.getPlotters().get(1)).setSignalColor(signal, Color.red);
        }

        fitPlotWindow.getPlotters().get(1).setCaption("(Phase)");

        fitPlotWindow.getPlotters().get(0).setXAxisLabel("f [Hz]");
        fitPlotWindow.getPlotters().get(0).setYAxisLabel("|Z| [\u2126]");
        fitPlotWindow.getPlotters().get(1).setXAxisLabel("f [Hz]");
        fitPlotWindow.getPlotters().get(1).setYAxisLabel("\u03c6[\u00b0]");
    }
}
