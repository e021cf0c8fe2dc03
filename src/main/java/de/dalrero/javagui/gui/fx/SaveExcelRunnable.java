/*
 * Lets the user pick an .xls destination in a save dialog owned by ownerStage and, if one is
 * chosen, passes the stored analysis results to owner.exportExcel under that absolute path. The
 * constructor keeps only references to the arrays, so the export writes whatever values they hold
 * when run executes, not when the runnable was built. Cancelling the dialog makes showSaveDialog
 * return null, and then nothing is exported. FileChooser must be shown on the JavaFX application
 * thread, so run has to execute there.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

final class SaveExcelRunnable implements Runnable {
    private Stage ownerStage;
    private MeasurementSetupExperiment dataModel;
    private List tabIndices;
    private Vector indexList;
    private String outputName;
    private double excitationFreq;
    private boolean useFullFit;
    private boolean useCorrection;
    private double fitHighBound;
    private double[] meanRelStdAll;
    private double[] maxRelSdAll;
    private double[] meanStdAll;
    private double[] maxStdAll;
    private double[][] rteerRows;
    private double[][] serRows;
    private double[][] qLRows;
    private double[][] qParRows;
    private double[][] rSquaredRows;
    private double[][] estErrorRows;
    private double[][] rteerNoiseRows;
    private Analyzer owner;

    SaveExcelRunnable(final Analyzer owner, final Stage ownerStage, final MeasurementSetupExperiment dataModel, final List tabIndices, final Vector indexList, final String outputName, final double excitationFreq, final boolean useFullFit, final boolean useCorrection, final double highBound, final double[] meanRelStdAll, final double[] maxRelSdAll, final double[] meanStdAll, final double[] maxStdAll, final double[][] rteerRows, final double[][] serRows, final double[][] qLRows, final double[][] qParRows, final double[][] rSquaredRows, final double[][] estErrorRows, final double[][] rteerNoiseRows) {
        this.owner = owner;
        this.ownerStage = ownerStage;
        this.dataModel = dataModel;
        this.tabIndices = tabIndices;
        this.indexList = indexList;
        this.outputName = outputName;
        this.excitationFreq = excitationFreq;
        this.useFullFit = useFullFit;
        this.useCorrection = useCorrection;
        this.fitHighBound = highBound;
        this.meanRelStdAll = meanRelStdAll;
        this.maxRelSdAll = maxRelSdAll;
        this.meanStdAll = meanStdAll;
        this.maxStdAll = maxStdAll;
        this.rteerRows = rteerRows;
        this.serRows = serRows;
        this.qLRows = qLRows;
        this.qParRows = qParRows;
        this.rSquaredRows = rSquaredRows;
        this.estErrorRows = estErrorRows;
        this.rteerNoiseRows = rteerNoiseRows;
    }

    @Override
    public final void run() {
        final FileChooser fileChooser = new FileChooser();
        // The filter only narrows what the dialog lists. The code adds no extension to the name
        // the user returns.
        final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel files (*.xls)", new String[] { "*.xls" });
        fileChooser.getExtensionFilters().add(extFilter);
        final File file;
        // showSaveDialog blocks until the dialog closes.
        if ((file = fileChooser.showSaveDialog(this.ownerStage)) != null) {
            // Analyzer.labelSet is read from the static field at export time and is not captured
            // by the constructor; the export path is the chosen file's absolute path.
            this.owner.exportExcel(file.getAbsolutePath(), this.dataModel, this.tabIndices, this.outputName, this.excitationFreq, this.useFullFit, this.useCorrection, Analyzer.labelSet, this.meanRelStdAll, this.maxRelSdAll, this.meanStdAll, this.maxStdAll, this.rteerRows, this.serRows, this.qLRows, this.qParRows, this.rSquaredRows, this.estErrorRows, this.rteerNoiseRows);
        }
    }
}
