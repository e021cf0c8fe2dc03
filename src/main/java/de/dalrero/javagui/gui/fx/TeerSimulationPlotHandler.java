/*
 * Builds a TEER test plot from parameters typed into text fields. It computes electrode-model
 * impedances on log-spaced frequencies twice: once with the given TEER element and once with a
 * zero TEER resistance. It adds random noise to the first result and shows magnitude, phase and
 * Nyquist plots in one plot window. Vertical lines mark the characteristic frequency and, when the
 * TEER resistance is nonzero, the cutoff frequency. In developer mode, a second window plots the
 * ratio of the noise-free spectrum to a second model. Any exception in the parse-and-compute step
 * is printed to standard output and ends the handler before a window opens.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

final class TeerSimulationPlotHandler
implements EventHandler {
    /**
     * Fields come in pairs; the ones ending in 2 feed the second model.
     */
    private TextField rTeer;
    private TextField rTeer2;
    private TextField rSer;
    private TextField rSer2;
    private TextField qTeer;
    private TextField qTeer2;
    private TextField qPar;
    private TextField qPar2;
    private TextField fMin;
    private TextField fMax;
    private TextField pointCount;
    private TextField tolerancePercent;
    private MeasurementWindowMimetasController controller;

    TeerSimulationPlotHandler(MeasurementWindowMimetasController controller, TextField rTeer, TextField rTeer2, TextField rSer, TextField rSer2, TextField qTeer, TextField qTeer2, TextField qPar, TextField qPar2, TextField fMin, TextField fMax, TextField pointCount, TextField tolerancePercent) {
        this.controller = controller;
        this.rTeer = rTeer;
        this.rTeer2 = rTeer2;
        this.rSer = rSer;
        this.rSer2 = rSer2;
        this.qTeer = qTeer;
        this.qTeer2 = qTeer2;
        this.qPar = qPar;
        this.qPar2 = qPar2;
        this.fMin = fMin;
        this.fMax = fMax;
        this.pointCount = pointCount;
        this.tolerancePercent = tolerancePercent;
    }

    @Override
    public final void handle(Event event) {
        double[] seriesParams;
        double[] teerParams;
        double[] frequencies;
        Complex[] impedances;
        Complex[] seriesOnlyImpedances;
        // Initialised outside the try because the title, the frequency markers and the
        // developer-mode branch read them after it. The arrays above need no default, since the
        // catch returns.
        double rTeerValue = 0.0;
        double rTeer2Value = 0.0;
        double rSerValue = 0.0;
        double rSer2Value = 0.0;
        double qTeerValue = 0.0;
        double qTeer2Value = 0.0;
        double qParValue = 0.0;
        double qPar2Value = 0.0;
        double tolerance = 0.0;
        try {
            rTeerValue = MathDspUtils.parseSiNumber(this.rTeer.getText());
            rTeer2Value = MathDspUtils.parseSiNumber(this.rTeer2.getText());
            rSerValue = MathDspUtils.parseSiNumber(this.rSer.getText());
            rSer2Value = MathDspUtils.parseSiNumber(this.rSer2.getText());
            qTeerValue = MathDspUtils.parseSiNumber(this.qTeer.getText());
            qTeer2Value = MathDspUtils.parseSiNumber(this.qTeer2.getText());
            qParValue = MathDspUtils.parseSiNumber(this.qPar.getText());
            qPar2Value = MathDspUtils.parseSiNumber(this.qPar2.getText());
            double fMinValue = MathDspUtils.parseSiNumber(this.fMin.getText());
            double fMaxValue = MathDspUtils.parseSiNumber(this.fMax.getText());
            // The cast to int drops any fraction of the parsed point count.
            int points = (int)MathDspUtils.parseSiNumber(this.pointCount.getText());
            tolerance = MathDspUtils.parseSiNumber(this.tolerancePercent.getText());
            // seriesParams carries the series resistance and parallel Q, teerParams the TEER
            // resistance and Q, each ending in 1.0.
            seriesParams = new double[]{rSerValue, qParValue, 1.0};
            teerParams = new double[]{rTeerValue, qTeerValue, 1.0};
            frequencies = MathUtil.logspace(fMinValue, fMaxValue, points);
            impedances = ElectrodeModel.computeImpedances(frequencies, seriesParams, teerParams);
            // Same series part, but with a TEER part whose resistance is 0, giving the reference
            // curve without the TEER element.
            seriesOnlyImpedances = ElectrodeModel.computeImpedances(frequencies, seriesParams, new double[]{0.0, 1.0, 1.0});
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
        // Checked before any window is built, so a null model result shows nothing.
        if (impedances == null) {
            return;
        }
        // add random noise scaled by the impedance magnitude and the tolerance in percent
        Complex[] noisyImpedances = new Complex[impedances.length];
        // Worked example: tolerance 2 and |Z| = 500 give 500·2/100 = 10 as the second argument to
        // Statistics.normal for each part. Only this noisy copy is plotted as markers; the clean
        // impedances go into trueSpectrum.
        for (int i = 0; i < noisyImpedances.length; ++i) {
            noisyImpedances[i] = impedances[i].add(new Complex(Statistics.normal(0.0, impedances[i].getAbs() * tolerance / 100.0), Statistics.normal(0.0, impedances[i].getAbs() * tolerance / 100.0)));
        }
        FrequencySpectrum simulated = new FrequencySpectrum(noisyImpedances, frequencies);
        // All three spectra share one frequency array: noisy data, noise-free model and
        // series-only reference.
        FrequencySpectrum trueSpectrum = new FrequencySpectrum(impedances, frequencies);
        FrequencySpectrum seriesOnly = new FrequencySpectrum(seriesOnlyImpedances, frequencies);
        simulated.setName("specSimulated");
        simulated.setChannelName("ChannelTest");
        simulated.setSubChannels(new String[0]);
        // The cutoff is 1/(2π·R·Q) of the TEER element: R = 1000 and Q = 1e-6 give 1/0.006283 ≈
        // 159.2 Hz. A zero resistance yields positive infinity, which the later checks use to skip
        // every cutoff marker.
        double cutOffFrequency = rTeerValue == 0.0 ? Double.POSITIVE_INFINITY : 1.0 / (rTeerValue * 6.283185307179586 * qTeerValue);
        // Same formula on the series resistance and parallel Q: 100 and 1e-6 give about 1591.5 Hz.
        double characteristicFrequency = 1.0 / (rSerValue * 6.283185307179586 * qParValue);
        // The title lists the first parameter set; the Ql label shows the TEER Q.
        PlotWindow plotWindow = MathDspUtils.createPlotterWindow(1, "Teer Fitting Test(RTeer: " + MathDspUtils.formatSiPrefix(teerParams[0], 3) + "\u2126; Ql: " + MathDspUtils.formatSiPrefix(teerParams[1], 3) + "F; RSer: " + MathDspUtils.formatSiPrefix(seriesParams[0], 3) + "\u2126; QPar: " + MathDspUtils.formatSiPrefix(seriesParams[1], 3) + "F)");
        plotWindow.setIconImage(this.controller.mainWindow.getSwingIcon().getImage());
        plotWindow.setDebug(true);
        ((Plotter)plotWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        // First plotter: magnitudes on a logarithmic frequency axis, set before the signals go in.
        Signal trueMagnitude = new Signal(trueSpectrum.getFrequencies(), trueSpectrum.getMagnitudes(), "DataTrue");
        Signal dataMagnitude = new Signal(simulated.getFrequencies(), simulated.getMagnitudes(), "Data");
        plotWindow.updateSignal(0, trueMagnitude);
        // The numeric indexes used just below, 0 for the true curve and 1 for the noisy data,
        // follow the order of these updateSignal calls. Reordering the calls swaps which signal is
        // drawn as a line and which as markers.
        plotWindow.updateSignal(0, dataMagnitude);
        ((Plotter)plotWindow.getPlotters().get(0)).setLineVisible(0, true);
        ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(0, false);
        ((Plotter)plotWindow.getPlotters().get(0)).setLineVisible(1, false);
        ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(1, true);
        // The series-only curve comes third, at index 2, and is drawn as a line.
        Signal seriesOnlyMagnitude = new Signal(seriesOnly.getFrequencies(), seriesOnly.getMagnitudes(), "DataSerOnly");
        plotWindow.updateSignal(0, seriesOnlyMagnitude);
        ((Plotter)plotWindow.getPlotters().get(0)).setLineVisible(2, true);
        ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(2, false);
        // Vertical line at the characteristic frequency: two points with equal x, spanning the
        // smallest to the largest noisy magnitude so it covers the plotted range.
        Signal characterMagnitude = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(simulated.getMagnitudes()), MathUtil.max(simulated.getMagnitudes())}, "fCharacter");
        plotWindow.updateSignal(0, characterMagnitude);
        ((Plotter)plotWindow.getPlotters().get(0)).setLineVisible(characterMagnitude, true);
        ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(characterMagnitude, false);
        // Skipped when the TEER resistance is 0; otherwise adds the cutoff line, drawn in red.
        if (cutOffFrequency != Double.POSITIVE_INFINITY) {
            Signal cutOffMagnitude = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(simulated.getMagnitudes()), MathUtil.max(simulated.getMagnitudes())}, "fCutOff");
            plotWindow.updateSignal(0, cutOffMagnitude);
            ((Plotter)plotWindow.getPlotters().get(0)).setLineVisible(cutOffMagnitude, true);
            ((Plotter)plotWindow.getPlotters().get(0)).setMarkerVisible(cutOffMagnitude, false);
            ((Plotter)plotWindow.getPlotters().get(0)).setLineColor(cutOffMagnitude, Color.red);
        }
        // Second plotter, index 1, holds the phases; unlike the first, it refers to its signals by
        // object rather than by index.
        plotWindow.addEmptyPlotter();
        ((Plotter)plotWindow.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
        // Phase signals reuse the names DataTrue, Data and DataSerOnly from the magnitude plot but
        // live in plotter 1.
        Signal truePhase = new Signal(trueSpectrum.getFrequencies(), trueSpectrum.getPhases(), "DataTrue");
        Signal dataPhase = new Signal(simulated.getFrequencies(), simulated.getPhases(), "Data");
        plotWindow.updateSignal(1, truePhase);
        plotWindow.updateSignal(1, dataPhase);
        Signal seriesOnlyPhase = new Signal(seriesOnly.getFrequencies(), seriesOnly.getPhases(), "DataSerOnly");
        plotWindow.updateSignal(1, seriesOnlyPhase);
        ((Plotter)plotWindow.getPlotters().get(1)).setLineVisible(truePhase, true);
        ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(truePhase, false);
        ((Plotter)plotWindow.getPlotters().get(1)).setLineVisible(dataPhase, false);
        ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(dataPhase, true);
        ((Plotter)plotWindow.getPlotters().get(1)).setLineVisible(seriesOnlyPhase, true);
        ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(seriesOnlyPhase, false);
        // Phase markers span the noisy data's phase range.
        Signal characterPhase = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(simulated.getPhases()), MathUtil.max(simulated.getPhases())}, "fCharacter");
        plotWindow.updateSignal(1, characterPhase);
        ((Plotter)plotWindow.getPlotters().get(1)).setLineVisible(characterPhase, true);
        ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(characterPhase, false);
        // Same infinity check as in the magnitude plot.
        if (cutOffFrequency != Double.POSITIVE_INFINITY) {
            Signal cutOffPhase = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(simulated.getPhases()), MathUtil.max(simulated.getPhases())}, "fCutOff");
            plotWindow.updateSignal(1, cutOffPhase);
            ((Plotter)plotWindow.getPlotters().get(1)).setLineVisible(cutOffPhase, true);
            ((Plotter)plotWindow.getPlotters().get(1)).setMarkerVisible(cutOffPhase, false);
            ((Plotter)plotWindow.getPlotters().get(1)).setLineColor(cutOffPhase, Color.red);
        }
        ((Plotter)plotWindow.getPlotters().get(1)).setCaption("Phase(degree)");
        // Third plotter, index 2: Nyquist curves with the real part on x and the negated imaginary
        // part on y, so a negative imaginary part plots upward. No logarithmic axis is set here.
        plotWindow.addEmptyPlotter();
        Signal trueNyquist = new Signal(trueSpectrum.getReal(), MathUtil.scale(trueSpectrum.getImag(), -1.0), "DataTrue");
        Signal dataNyquist = new Signal(simulated.getReal(), MathUtil.scale(simulated.getImag(), -1.0), "Data");
        Signal seriesOnlyNyquist = new Signal(seriesOnly.getReal(), MathUtil.scale(seriesOnly.getImag(), -1.0), "DataSerOnly");
        // Added in the same order as in the first plotter, so indexes 0, 1 and 2 below again mean
        // true, data and series-only.
        plotWindow.updateSignal(2, trueNyquist);
        plotWindow.updateSignal(2, dataNyquist);
        plotWindow.updateSignal(2, seriesOnlyNyquist);
        ((Plotter)plotWindow.getPlotters().get(2)).setLineVisible(0, true);
        ((Plotter)plotWindow.getPlotters().get(2)).setMarkerVisible(0, false);
        ((Plotter)plotWindow.getPlotters().get(2)).setLineVisible(1, false);
        ((Plotter)plotWindow.getPlotters().get(2)).setMarkerVisible(1, true);
        ((Plotter)plotWindow.getPlotters().get(2)).setLineVisible(2, true);
        ((Plotter)plotWindow.getPlotters().get(2)).setMarkerVisible(2, false);
        ((Plotter)plotWindow.getPlotters().get(2)).setCaption("Nyquist Plot");
        // The second window is built only in developer mode; the second-set fields are otherwise
        // parsed but unused.
        if (this.controller.mainWindow.getMainController().developerMode) {
            // compare the true spectrum against a second TEER model
            double[] seriesParams2 = new double[]{rSer2Value, qPar2Value, 1.0};
            // The second window's title appends the second parameter set to the first.
            PlotWindow ratioWindow = MathDspUtils.createPlotterWindow(1, "Teer Fitting Test(RTeer: " + MathDspUtils.formatSiPrefix(teerParams[0], 3) + "\u2126; Ql: " + MathDspUtils.formatSiPrefix(teerParams[1], 3) + "F; RSer: " + MathDspUtils.formatSiPrefix(seriesParams[0], 3) + "\u2126; QPar: " + MathDspUtils.formatSiPrefix(seriesParams[1], 3) + "F; RTeer2: " + MathDspUtils.formatSiPrefix(rTeer2Value, 3) + "\u2126; Ql2: " + MathDspUtils.formatSiPrefix(qTeer2Value, 3) + "F; RSer2: " + MathDspUtils.formatSiPrefix(seriesParams2[0], 3) + "\u2126; QPar2: " + MathDspUtils.formatSiPrefix(seriesParams2[1], 3) + "F)");
            ratioWindow.showWindow();
            // The second model uses the same frequencies, with the second TEER resistance and Q.
            Complex[] secondImpedances = ElectrodeModel.computeImpedances(frequencies, seriesParams2, new double[]{rTeer2Value, qTeer2Value, 1.0});
            // Quotient of the noise-free first model over the second model; both spectra use the
            // same frequency array.
            FrequencySpectrum ratio = FrequencySpectrum.divide(trueSpectrum, new FrequencySpectrum(secondImpedances, frequencies));
            // Magnitude gap between the full and the series-only first model at the first
            // frequency point, shown in the magnitude caption.
            double teerDifference = trueSpectrum.getMagnitudes()[0] - seriesOnly.getMagnitudes()[0];
            ratioWindow.setDebug(true);
            // Adds plotter 1, so the ratio's phase gets its own panel next to the magnitude in
            // plotter 0.
            ratioWindow.addEmptyPlotter();
            // addSignal takes raw x and y arrays and a name, while the signals elsewhere go in as
            // prebuilt Signal objects.
            ratioWindow.addSignal(0, ratio.getFrequencies(), ratio.getMagnitudes(), "Abs");
            ratioWindow.addSignal(1, ratio.getFrequencies(), ratio.getPhases(), "Phase");
            ((Plotter)ratioWindow.getPlotters().get(0)).setCaption("Zm / ZmSerOnly, Rteer : " + MathDspUtils.formatSiPrefix(teerDifference, 3) + "\u2126");
            ((Plotter)ratioWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
            ((Plotter)ratioWindow.getPlotters().get(1)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
            // The marker lines here span the ratio's own magnitude and phase ranges instead of the
            // noisy data's.
            Signal characterAbs = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(ratio.getMagnitudes()), MathUtil.max(ratio.getMagnitudes())}, "fCharacter");
            ratioWindow.updateSignal(0, characterAbs);
            ((Plotter)ratioWindow.getPlotters().get(0)).setLineVisible(characterAbs, true);
            ((Plotter)ratioWindow.getPlotters().get(0)).setMarkerVisible(characterAbs, false);
            Signal characterRatioPhase = new Signal(new double[]{characteristicFrequency, characteristicFrequency}, new double[]{MathUtil.min(ratio.getPhases()), MathUtil.max(ratio.getPhases())}, "fCharacter");
            ratioWindow.updateSignal(1, characterRatioPhase);
            ((Plotter)ratioWindow.getPlotters().get(1)).setLineVisible(characterRatioPhase, true);
            ((Plotter)ratioWindow.getPlotters().get(1)).setMarkerVisible(characterRatioPhase, false);
            // The cutoff lines for magnitude and phase each test the same infinity condition
            // separately.
            if (cutOffFrequency != Double.POSITIVE_INFINITY) {
                Signal cutOffAbs = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(ratio.getMagnitudes()), MathUtil.max(ratio.getMagnitudes())}, "fCutOff");
                ratioWindow.updateSignal(0, cutOffAbs);
                ((Plotter)ratioWindow.getPlotters().get(0)).setLineVisible(cutOffAbs, true);
                ((Plotter)ratioWindow.getPlotters().get(0)).setMarkerVisible(cutOffAbs, false);
                ((Plotter)ratioWindow.getPlotters().get(0)).setLineColor(cutOffAbs, Color.red);
            }
            if (cutOffFrequency != Double.POSITIVE_INFINITY) {
                Signal cutOffRatioPhase = new Signal(new double[]{cutOffFrequency, cutOffFrequency}, new double[]{MathUtil.min(ratio.getPhases()), MathUtil.max(ratio.getPhases())}, "fCutOff");
                ratioWindow.updateSignal(1, cutOffRatioPhase);
                ((Plotter)ratioWindow.getPlotters().get(1)).setLineVisible(cutOffRatioPhase, true);
                ((Plotter)ratioWindow.getPlotters().get(1)).setMarkerVisible(cutOffRatioPhase, false);
                ((Plotter)ratioWindow.getPlotters().get(1)).setLineColor(cutOffRatioPhase, Color.red);
            }
            ((Plotter)ratioWindow.getPlotters().get(1)).setCaption("Phase(degree)");
        }
    }
}
