/*
 * Runs a two-pass analysis of one group of measurement rows on a background JavaFX task, filling
 * arrays passed to the constructor in place. For every row that has a file in group groupIndex,
 * the first pass loads one spectrum per tab in tabIndices, processes it and stores four spread
 * statistics. The second pass loads the same files again, fits a model to each, stores seven
 * per-frame parameter arrays and marks the row done. After each row the selected radio button is
 * re-fired on the FX thread so the view redraws from the partly filled arrays. When
 * Analyzer.outputPath is set, the finished arrays are exported to an Excel file.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.models.ElectrodeModel;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import javax.swing.JOptionPane;

final class TeerAnalysisTask extends Task {
    private int groupIndex;
    /**
     * Length of each per-row frame array. It must be at least tabIndices.size(); slots beyond that
     * stay null in the first pass and 0.0 in the second.
     */
    private int specCount;
    private List tabIndices;
    private boolean useCorrection;
    private boolean useFullFit;
    private double excitationFreq;
    private double fitLowBound;
    private double fitHighBound;
    private double[] meanRelStdAll;
    /**
     * Maps a row index of fileNames to its result slot through indexOf, so every row with a file
     * in the group must appear in it. indexOf returns -1 for a missing row, and the array writes
     * then throw ArrayIndexOutOfBoundsException.
     */
    private Vector indexList;
    private double[] maxRelSdAll;
    private double[] meanStdAll;
    private double[] maxStdAll;
    /**
     * Its selected toggle is cleared and re-fired after each row. It must hold a selected
     * RadioButton, otherwise the cast fails or the call on null throws.
     */
    final ToggleGroup toggleGroup;
    private double[][] rteerRows;
    private double[][] serRows;
    private double[][] qLRows;
    private double[][] qParRows;
    private double[][] rSquaredRows;
    private double[][] estErrorRows;
    private double[][] rteerNoiseRows;
    /**
     * One flag per result slot, set to true only after that slot's seven fit arrays are stored.
     */
    private boolean[] doneFlags;
    private MeasurementSetupExperiment dataModel;
    private String outputName;
    final Analyzer analyzer;

    TeerAnalysisTask(final Analyzer analyzer, final int groupIndex, final int specCount, final List tabIndices, final boolean useCorrection, final boolean useFullFit, final double excitationFreq, final double lowBound, final double highBound, final double[] meanRelStdAll, final Vector indexVector, final double[] maxRelSdAll, final double[] meanStdAll, final double[] maxStdAll, final ToggleGroup toggleGroup, final double[][] rteerRows, final double[][] serRows, final double[][] qLRows, final double[][] qParRows, final double[][] rSquaredRows, final double[][] estErrorRows, final double[][] rteerNoiseRows, final boolean[] done, final MeasurementSetupExperiment dataModel, final String outputName) {
        super();
        this.analyzer = analyzer;
        this.groupIndex = groupIndex;
        this.specCount = specCount;
        this.tabIndices = tabIndices;
        this.useCorrection = useCorrection;
        this.useFullFit = useFullFit;
        this.excitationFreq = excitationFreq;
        this.fitLowBound = lowBound;
        this.fitHighBound = highBound;
        this.meanRelStdAll = meanRelStdAll;
        this.indexList = indexVector;
        this.maxRelSdAll = maxRelSdAll;
        this.meanStdAll = meanStdAll;
        this.maxStdAll = maxStdAll;
        this.toggleGroup = toggleGroup;
        this.rteerRows = rteerRows;
        this.serRows = serRows;
        this.qLRows = qLRows;
        this.qParRows = qParRows;
        this.rSquaredRows = rSquaredRows;
        this.estErrorRows = estErrorRows;
        this.rteerNoiseRows = rteerNoiseRows;
        this.doneFlags = done;
        this.dataModel = dataModel;
        this.outputName = outputName;
    }

    /**
     * Returns null on every path. An early return after a load failure leaves the rows finished so
     * far in the arrays and skips the export.
     */
    private Void runTeerAnalysis() {
        // The row count comes from the length of group groupIndex's file list. A row is analysed
        // only when that group has a file for it, yet its frames are read from every tab in
        // tabIndices.
        for (int rowIndx = 0; rowIndx < this.analyzer.fileNames[this.groupIndex].length; ++rowIndx) {
            if (this.analyzer.fileNames[this.groupIndex][rowIndx] != null) {
                final FrequencySpectrum[] specsTmp = new FrequencySpectrum[this.specCount];
                for (int frameIndx = 0; frameIndx < this.tabIndices.size(); ++frameIndx) {
                    // Each element of tabIndices must be an Integer; it selects which group's file
                    // supplies frame frameIndx of this row.
                    final int tabIndx = (int)this.tabIndices.get(frameIndx);
                    final String path;
                    // A row present in groupIndex but missing from any listed tab stops the whole
                    // task, not just this row, after queueing an error dialog on the FX thread.
                    if ((path = this.analyzer.fileNames[tabIndx][rowIndx]) == null) {
                        FxGui.runLater(new Runnable() {
                            @Override
                            public final void run() {
                                JOptionPane.showMessageDialog(null, "Data Loading failed", "Information", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                        return null;
                    }
                    // Only the first spectrum that readSpectra returns for the file is used.
                    specsTmp[frameIndx] = FrequencySpectrum.readSpectra(this.analyzer.dataDir + File.separator + path)[0];
                    if (specsTmp[frameIndx] == null) {
                        FxGui.runLater(new Runnable() {
                            @Override
                            public final void run() {
                                JOptionPane.showMessageDialog(null, "Data Loading failed\n " + TeerAnalysisTask.this.analyzer.dataDir + File.separator + path, "Information", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                        return null;
                    }
                    // The correction reference is always boards[0]. The fitted range
                    // applies only when both correction and full fit are on.
                    if (this.useCorrection) {
                        if (this.useFullFit) {
                            specsTmp[frameIndx] = this.analyzer.processSpectrumWithRange(specsTmp[frameIndx], this.excitationFreq, this.analyzer.boards[0], this.fitLowBound, this.fitHighBound);
                        }
                        else {
                            specsTmp[frameIndx] = this.analyzer.processSpectrum(specsTmp[frameIndx], this.excitationFreq, this.analyzer.boards[0]);
                        }
                    }
                    else {
                        specsTmp[frameIndx] = this.analyzer.processSpectrum(specsTmp[frameIndx], this.excitationFreq, (RationalTransferFunction)null);
                    }
                }
                final SpectrumStatistics statRes;
                // The mean and maximum relative spread and the mean absolute spread come from
                // SpectrumStatistics over the processed frames; the maximum absolute spread is the
                // largest entry of getAbsSD's array.
                final double meanRelStd = (statRes = new SpectrumStatistics(specsTmp)).getMeanRelativeSD();
                final double maxRelSd = statRes.getMaxRelativeSD();
                final double meanStd = statRes.getMeanAbsSD();
                final double maxStd = MathUtil.max(statRes.getAbsSD());
                // indexOf autoboxes rowIndx and is repeated for each store, so all four writes
                // land in the same slot.
                this.meanRelStdAll[this.indexList.indexOf(rowIndx)] = meanRelStd;
                this.maxRelSdAll[this.indexList.indexOf(rowIndx)] = maxRelSd;
                this.meanStdAll[this.indexList.indexOf(rowIndx)] = meanStd;
                this.maxStdAll[this.indexList.indexOf(rowIndx)] = maxStd;
                // RadioButton.fire does nothing for a button already selected in a group, so the
                // selection is cleared first. fire then selects the button again and sends its
                // action, which makes the view rebuild from the arrays.
                FxGui.runLater(new Runnable() {
                    @Override
                    public final void run() {
                        RadioButton selectedButton;
                        (selectedButton = (RadioButton) TeerAnalysisTask.this.toggleGroup.getSelectedToggle()).setSelected(false);
                        selectedButton.fire();
                    }
                });
            }
        }
        // The second pass reads the same files again from disk, because the first pass kept only
        // processed spectra and discarded them with each row. The fits below receive the freshly
        // read spectra.
        for (int rowIndx = 0; rowIndx < this.analyzer.fileNames[this.groupIndex].length; ++rowIndx) {
            if (this.analyzer.fileNames[this.groupIndex][rowIndx] != null) {
                final FrequencySpectrum[] specsTmp = new FrequencySpectrum[this.specCount];
                // Fresh arrays are created for each row, so a frame whose fit fails keeps 0.0 in
                // every one of them.
                final double[] rTeerAll = new double[this.specCount];
                final double[] rSerAll = new double[this.specCount];
                final double[] qLAll = new double[this.specCount];
                final double[] qParAll = new double[this.specCount];
                final double[] rSquaredAll = new double[this.specCount];
                final double[] estErrorAll = new double[this.specCount];
                final double[] rTeerToNoiseRatioAll = new double[this.specCount];
                for (int frameIndx = 0; frameIndx < this.tabIndices.size(); ++frameIndx) {
                    final int tabIndx = (int)this.tabIndices.get(frameIndx);
                    final String path;
                    if ((path = this.analyzer.fileNames[tabIndx][rowIndx]) == null) {
                        FxGui.runLater(new Runnable() {
                            @Override
                            public final void run() {
                                JOptionPane.showMessageDialog(null, "Data Loading failed", "Information", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                        return null;
                    }
                    specsTmp[frameIndx] = FrequencySpectrum.readSpectra(this.analyzer.dataDir + File.separator + path)[0];
                    if (specsTmp[frameIndx] == null) {
                        FxGui.runLater(new Runnable() {
                            @Override
                            public final void run() {
                                JOptionPane.showMessageDialog(null, "Data Loading failed\n " + TeerAnalysisTask.this.analyzer.dataDir + File.separator + path, "Information", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                        return null;
                    }
                    // objs stays null if the fit throws or returns null, and that frame is then
                    // skipped.
                    Object[] objs = null;
                    try {
                        if (this.useCorrection) {
                            if (this.useFullFit) {
                                objs = this.analyzer.fitSpectrumWithRange(specsTmp[frameIndx], this.excitationFreq, this.analyzer.boards[0], this.fitLowBound, this.fitHighBound);
                            }
                            else {
                                try {
                                    objs = this.analyzer.fitSpectrum(specsTmp[frameIndx], this.excitationFreq, this.analyzer.boards[0]);
                                }
                                catch (Exception ex) {
                                    MathDspUtils.printTimestamped("Exception for fitMimetasDataNew in analyzeTeer(): " + ex.toString());
                                }
                            }
                        }
                        else {
                            try {
                                objs = this.analyzer.fitSpectrum(specsTmp[frameIndx], this.excitationFreq, (RationalTransferFunction)null);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (InterruptedException ie) {
                        MathDspUtils.printTimestamped("InterruptedException in analyzeTeer(): " + ie.toString());
                    }
                    catch (ExecutionException ee) {
                        MathDspUtils.printTimestamped("ExecutionException in analyzeTeer(): " + ee.toString());
                    }
                    if (objs == null) {
                        continue;
                    }
                    // The fit result holds the model at element 0 and a boxed Double at element 6,
                    // which is unboxed as the estimated standard error.
                    final ElectrodeModel func = (ElectrodeModel)objs[0];
                    final double estimatedSTDErr = (double)objs[6];
                    rSquaredAll[frameIndx] = func.getRSquared();
                    rTeerAll[frameIndx] = func.getRteer();
                    qParAll[frameIndx] = func.getQpar();
                    qLAll[frameIndx] = func.getQl();
                    rSerAll[frameIndx] = func.getRser();
                    estErrorAll[frameIndx] = estimatedSTDErr;
                    // Example: an Rteer of 1200 over an estimated error of 40 gives a ratio of 30;
                    // a zero error gives Infinity or NaN under double division.
                    final double rTeerToNoiseRatio = rTeerAll[frameIndx] / estimatedSTDErr;
                    rTeerToNoiseRatioAll[frameIndx] = rTeerToNoiseRatio;
                    // This line is reached only for frames whose fit succeeded.
                    System.out.println(specsTmp[frameIndx].getSubChannels()[0] + " " + frameIndx);
                }
                // The row's arrays are stored by reference, and the done flag is set only after
                // all seven of them are in place.
                final int ii = this.indexList.indexOf(rowIndx);
                this.rteerRows[ii] = rTeerAll;
                this.serRows[ii] = rSerAll;
                this.qLRows[ii] = qLAll;
                this.qParRows[ii] = qParAll;
                this.rSquaredRows[ii] = rSquaredAll;
                this.estErrorRows[ii] = estErrorAll;
                this.rteerNoiseRows[ii] = rTeerToNoiseRatioAll;
                this.doneFlags[ii] = true;
                FxGui.runLater(new Runnable() {
                    @Override
                    public final void run() {
                        RadioButton selectedButton;
                        (selectedButton = (RadioButton) TeerAnalysisTask.this.toggleGroup.getSelectedToggle()).setSelected(false);
                        selectedButton.fire();
                    }
                });
            }
        }
        System.out.println("TEER Analysis is done");
        // The export runs here, on the task's thread, only when outputPath is neither null nor
        // empty. It never runs after an earlier load failure has returned.
        if (this.analyzer.outputPath != null && this.analyzer.outputPath.length() != 0) {
            this.analyzer.exportExcel(this.analyzer.outputPath, this.dataModel, this.tabIndices, this.outputName, this.excitationFreq, this.useFullFit, this.useCorrection, Analyzer.labelSet, this.meanRelStdAll, this.maxRelSdAll, this.meanStdAll, this.maxStdAll, this.rteerRows, this.serRows, this.qLRows, this.qParRows, this.rSquaredRows, this.estErrorRows, this.rteerNoiseRows);
        }
        return null;
    }

    /**
     * Task entry point. Its value is always null, so the results have to be read from the arrays
     * rather than from the task's value.
     */
    @Override
    public final Object call() throws Exception {
        return this.runTeerAnalysis();
    }
}
