/*
 * For each row i, sets the label at rowIndices.get(i) from the mean of stdValues[i] or from a
 * status text; unlike the two error-ratio labels, it takes no norms array. When fitOk[i] is false
 * the label shows "(Estimating)" on gray regardless of the samples. Otherwise
 * MathUtil.fitStatus(samples[i]) chooses between the value (positive), "No Data" on light gray (0)
 * and "No Fit" on pink (-1). Because it changes Label nodes, run belongs on the JavaFX application
 * thread.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

/**
 * Shows the plain mean of each row's values, with no normalisation, colour-coded by backgroundColor.
 */
final class MeanLabelUpdater implements Runnable {
    private boolean[] fitOk;
    private double[][] samples;
    private double[][] stdValues;
    private Label[] labels;
    /**
     * Holds Integer label positions; the (int) cast unboxes each element, so other element types
     * throw ClassCastException.
     */
    private Vector rowIndices;

    MeanLabelUpdater(final Analyzer owner, final boolean[] fitOk, final double[][] samples, final double[][] stdValues, final Label[] labels, final Vector rowIndices) {
        this.fitOk = fitOk;
        this.samples = samples;
        this.stdValues = stdValues;
        this.labels = labels;
        this.rowIndices = rowIndices;
    }

    @Override
    public final void run() {
        // fitOk.length sets the row count, so samples, stdValues and rowIndices must each have at
        // least that many entries.
        for (int i = 0; i < this.fitOk.length; ++i) {
            final double sampleValue = MathUtil.fitStatus(this.samples[i]);
            // Example: values 2, 4 and 6 give a mean of 4, which is shown and coloured without any
            // division.
            final double mean = Statistics.mean(this.stdValues[i]);
            if (!this.fitOk[i]) {
                this.labels[(int)this.rowIndices.get(i)].setText("(Estimating)");
                final BackgroundFill bf = new BackgroundFill(Color.GRAY, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue > 0.0) {
                this.labels[(int)this.rowIndices.get(i)].setText(MathDspUtils.formatSiPrefix(mean, 3));
                // backgroundColor receives 1.0 as its limit along with the raw mean.
                final BackgroundFill bf = new BackgroundFill(Analyzer.backgroundColor(1.0, mean), null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue == 0.0) {
                this.labels[(int)this.rowIndices.get(i)].setText("No Data");
                final BackgroundFill bf = new BackgroundFill(Color.LIGHTGRAY, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue == -1.0) {
                this.labels[(int)this.rowIndices.get(i)].setText("No Fit");
                final BackgroundFill bf = new BackgroundFill(Color.PINK, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
        }
    }
}
