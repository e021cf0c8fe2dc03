/*
 * Updates one label per result row with the mean of that row's stdValues divided by the row's
 * norm, or with a status text on a fixed colour. Row i of the arrays maps to the label at
 * rowIndices.get(i), so labels need not be in array order. fitOk decides first: a row not yet
 * fitted reads "(Estimating)" on gray whatever the samples hold. Otherwise MathUtil.fitStatus of
 * samples[i] chooses the shown value (positive), "No Data" on light gray (0) or "No Fit" on pink
 * (-1). Because it changes Label nodes, run belongs on the JavaFX application thread.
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

final class ErrAvgLabelUpdater implements Runnable {
    private boolean[] fitOk;
    private double[][] samples;
    private double[][] stdValues;
    private double[] norms;
    private Label[] labels;
    /**
     * Holds Integer label positions; the (int) cast unboxes each element, so any other element
     * type throws ClassCastException.
     */
    private Vector rowIndices;

    ErrAvgLabelUpdater(final Analyzer owner, final boolean[] fitOk, final double[][] samples, final double[][] stdValues, final double[] norms, final Label[] labels, final Vector rowIndices) {
        this.fitOk = fitOk;
        this.samples = samples;
        this.stdValues = stdValues;
        this.norms = norms;
        this.labels = labels;
        this.rowIndices = rowIndices;
    }

    @Override
    public final void run() {
        // fitOk.length fixes the row count; samples, stdValues, norms and rowIndices must each
        // have at least that many entries.
        for (int i = 0; i < this.fitOk.length; ++i) {
            final double sampleValue = MathUtil.fitStatus(this.samples[i]);
            final double errAvg;
            // The ratio is computed even for rows that end up showing a status text. Example: a
            // mean of 0.02 over a norm of 0.5 gives 0.04; a zero norm gives Infinity or NaN under
            // double division.
            final double errAvgOverMeanStd = (errAvg = Statistics.mean(this.stdValues[i])) / this.norms[i];
            if (!this.fitOk[i]) {
                this.labels[(int)this.rowIndices.get(i)].setText("(Estimating)");
                final BackgroundFill bf = new BackgroundFill(Color.GRAY, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue > 0.0) {
                this.labels[(int)this.rowIndices.get(i)].setText(MathDspUtils.formatSiPrefix(errAvgOverMeanStd, 3));
                // The limit 1.0 is passed to backgroundColor together with the ratio to pick the
                // background colour.
                final BackgroundFill bf = new BackgroundFill(Analyzer.backgroundColor(1.0, errAvgOverMeanStd), null, null);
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
