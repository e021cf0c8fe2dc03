/*
 * Handles a file drop by showing the first file's name, reporting the drop as complete and then
 * walking every dropped file. For spectrum files (.spec), the first spectrum is read and the
 * model's simulated spectrum is used to set or check the cutoff field. Analysis files (.xml) are
 * loaded and their plot window shown. Other files are ignored, and exceptions are logged rather
 * than thrown.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

final class SpectrumFileDropHandler
implements EventHandler {
    private Label fileLabel;
    private RationalTransferFunction fitter;
    private CheckBox cutoffCheckBox;
    private TextField cutoffField;
    private MeasurementWindowMimetasController owner;

    SpectrumFileDropHandler(MeasurementWindowMimetasController measurementWindowMimetasController, Label label, RationalTransferFunction rationalTransferFunction, CheckBox checkBox, TextField textField, MeasurementWindowMimetasController owner) {
        this.fileLabel = label;
        this.fitter = rationalTransferFunction;
        this.cutoffCheckBox = checkBox;
        this.cutoffField = textField;
        this.owner = owner;
    }

    public final void handle(Event event) {
        boolean dropped;
        DragEvent dragEvent;
        Dragboard dragboard;
        block9 : {
            dragEvent = (DragEvent)event;
            dragboard = dragEvent.getDragboard();
            dropped = false;
            if (dragboard.hasFiles()) {
                // Only the first file's name is shown, even when several are dropped.
                this.fileLabel.setText(dragboard.getFiles().get(0).getName());
                dropped = true;
            }
            // Completion is reported and the event consumed before any file is processed, so the
            // drag result does not depend on what the file handling does.
            dragEvent.setDropCompleted(dropped);
            dragEvent.consume();
            if (!dropped) break block9;
            // One try wraps the whole loop, so an exception from an .xml file stops processing of
            // the files after it.
            try {
                for (File file : dragboard.getFiles()) {
                    // The match ignores case because the path is lowercased, so DATA.SPEC also
                    // counts as a spectrum file.
                    if (file.toString().toLowerCase().endsWith(".spec")) {
                        System.out.println(file.toString());
                        FrequencySpectrum measuredSpectrum = null;
                        try {
                            // Only the first spectrum in the file is used. A read failure leaves
                            // measuredSpectrum null, and that file is then skipped.
                            measuredSpectrum = FrequencySpectrum.readSpectra(file.getAbsolutePath())[0];
                        }
                        catch (Exception e) {
                            MathDspUtils.printTimestamped("Exception in FrequencySpectrum1.readFromFile2() " + e.toString());
                        }
                        if (measuredSpectrum != null) {
                            // The model is simulated at the measured spectrum's frequencies, and
                            // the maxima below are taken over the frequency arrays of both
                            // spectra.
                            FrequencySpectrum simulatedSpectrum = this.fitter.simulateSpectrum(measuredSpectrum.getFrequencies());
                            double simulatedMax = MathUtil.max(simulatedSpectrum.getFrequencies());
                            double measuredMax = MathUtil.max(measuredSpectrum.getFrequencies());
                            // With the cutoff box ticked, the typed text is parsed with
                            // parseSiNumber and written back as a plain double. If parsing fails,
                            // Analyzer.defaultCutoff is used. Math.min with positive infinity
                            // leaves the value as it is.
                            if (this.cutoffCheckBox.isSelected()) {
                                double cutoff;
                                try {
                                    cutoff = Math.min(Double.POSITIVE_INFINITY, MathDspUtils.parseSiNumber(this.cutoffField.getText()));
                                }
                                catch (Exception e) {
                                    MathDspUtils.printTimestamped("Exception in Math.min() " + e.toString());
                                    cutoff = Math.min(Double.POSITIVE_INFINITY, Analyzer.defaultCutoff);
                                }
                                this.cutoffField.setText("" + cutoff);
                            } else if (measuredMax > simulatedMax) {
                                this.cutoffCheckBox.setSelected(true);
                                this.cutoffField.setText("" + simulatedMax);
                            }
                            System.err.println("fitAndShowResult(spec, freqCut, transferFuncModel)");
                        }
                        continue;
                    }
                    if (!file.toString().toLowerCase().endsWith(".xml")) continue;
                    // Element 3 of loadAnalysis's result is cast to PlotWindow, with this
                    // handler's owner controller passed in.
                    PlotWindow plotWindow = (PlotWindow)Analyzer.loadAnalysis(file.getAbsolutePath(), this.owner)[3];
                    plotWindow.showWindow();
                }
            }
            catch (Exception e) {
                MathDspUtils.printTimestamped("Exception in testTeerFitting() " + e.toString());
            }
        }
    }
}
