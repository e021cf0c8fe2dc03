/*
 * Reads model parameters, a frequency range, a point count and a noise tolerance from text fields,
 * then computes electrode-model impedances on log-spaced frequencies. When more than 200
 * frequencies result, it asks for confirmation first. It then adds random noise to the impedances
 * and wraps them in a named FrequencySpectrum. Parse or model errors are printed to standard
 * output and end the handler. The resulting spectrum stays local to handle, which finishes by
 * writing a line to standard error.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

final class TeerFitSimulationHandler
implements EventHandler {
    private TextField rTeer;
    private TextField qTeer;
    private TextField rSer;
    private TextField qPar;
    private TextField fMin;
    private TextField fMax;
    private TextField pointCount;
    private TextField tolerancePercent;
    private MeasurementWindowMimetasController controller;

    TeerFitSimulationHandler(MeasurementWindowMimetasController controller, TextField rTeer, TextField qTeer, TextField rSer, TextField qPar, TextField fMin, TextField fMax, TextField pointCount, TextField tolerancePercent) {
        this.controller = controller;
        this.rTeer = rTeer;
        this.qTeer = qTeer;
        this.rSer = rSer;
        this.qPar = qPar;
        this.fMin = fMin;
        this.fMax = fMax;
        this.pointCount = pointCount;
        this.tolerancePercent = tolerancePercent;
    }

    @Override
    public final void handle(Event event) {
        Complex[] impedances;
        double[] frequencies;
        // Declared outside the try because the noise step after it needs the parsed value.
        double tolerance = 0.0;
        try {
            double rTeerValue = MathDspUtils.parseSiNumber(this.rTeer.getText());
            double qTeerValue = MathDspUtils.parseSiNumber(this.qTeer.getText());
            double rSerValue = MathDspUtils.parseSiNumber(this.rSer.getText());
            double qParValue = MathDspUtils.parseSiNumber(this.qPar.getText());
            double fMinValue = MathDspUtils.parseSiNumber(this.fMin.getText());
            double fMaxValue = MathDspUtils.parseSiNumber(this.fMax.getText());
            // The cast to int drops any fraction, so a parsed 2.9 gives 2 points.
            int points = (int)MathDspUtils.parseSiNumber(this.pointCount.getText());
            tolerance = MathDspUtils.parseSiNumber(this.tolerancePercent.getText());
            // In this handler the first array carries both Q values and the second carries both
            // resistances, each with 1.0 as its last entry.
            double[] seriesParams = new double[]{qTeerValue, qParValue, 1.0};
            double[] teerParams = new double[]{rTeerValue, rSerValue, 1.0};
            frequencies = MathUtil.logspace(fMinValue, fMaxValue, points);
            impedances = ElectrodeModel.computeImpedances(frequencies, seriesParams, teerParams);
            System.out.println();
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
        // Checked after the impedances are already computed, so declining the dialog only skips
        // the noise step.
        if (frequencies.length > 200) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle("Cofirmation");
            alert.setHeaderText("Frequency points are too many. This will be take much time for fitting. Are you still want it?");
            // The alert's window is cast to Stage so it can take the main window's icon.
            Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(this.controller.mainWindow.getIcon());
            Optional result = alert.showAndWait();
            // Returns when the dialog closes without a result or with CANCEL; any other button,
            // including OK, goes on.
            if (!result.isPresent() || result.get() != ButtonType.OK && result.get() == ButtonType.CANCEL) {
                return;
            }
        }
        if (impedances == null) {
            return;
        }
        // add random noise scaled by the impedance magnitude and the tolerance in percent
        Complex[] noisyImpedances = new Complex[impedances.length];
        for (int i = 0; i < noisyImpedances.length; ++i) {
            // Worked example: tolerance 5 and |Z| = 1000 give 1000·5/100 = 50 as the second
            // argument to Statistics.normal for both the real and the imaginary part; tolerance 0
            // passes 0.
            noisyImpedances[i] = impedances[i].add(new Complex(Statistics.normal(0.0, impedances[i].getAbs() * tolerance / 100.0), Statistics.normal(0.0, impedances[i].getAbs() * tolerance / 100.0)));
        }
        FrequencySpectrum simulated = new FrequencySpectrum(noisyImpedances, frequencies);
        simulated.setName("specSimulated");
        simulated.setChannelName("ChannelTest");
        simulated.setSubChannels(new String[0]);
        System.err.println("fitAndShowResult(spec, freqCut, transferFuncModel)");
    }
}
