/*
 * Updates one label per result row with the standard deviation of that row's stdValues divided by
 * the row's norm, or with a status text on a fixed colour. Row i of the arrays maps to the label
 * at rowIndices.get(i). A row whose fitOk entry is false reads "(Estimating)" on gray, whatever
 * the samples hold. Otherwise MathUtil.fitStatus of samples[i] chooses the shown value (positive),
 * "No Data" on light gray (0) or "No Fit" on pink (-1). Because it changes Label nodes, run
 * belongs on the JavaFX application thread.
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

final class ErrStdLabelUpdater
        implements Runnable
{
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

    ErrStdLabelUpdater(final Analyzer owner, final boolean[] fitOk, final double[][] samples, final double[][] stdValues, final double[] norms, final Label[] labels, final Vector rowIndices) {
        this.fitOk = fitOk;
        this.samples = samples;
        this.stdValues = stdValues;
        this.norms = norms;
        this.labels = labels;
        this.rowIndices = rowIndices;
    }

    @Override
    public final void run() {
        // fitOk.length fixes the row count; samples, stdValues, norms and rowIndices need at least
        // that many entries.
        for (int i = 0; i < this.fitOk.length; ++i) {
            final double sampleValue = MathUtil.fitStatus(this.samples[i]);
            final double errStd;
            // Example: a spread of 0.1 over a norm of 0.5 gives 0.2; a zero norm gives Infinity or
            // NaN. The value is computed even when a status text is shown.
            final double errStdOverMeanStd = (errStd = Statistics.stdDev(this.stdValues[i])) / this.norms[i];
            if (!this.fitOk[i]) {
                this.labels[(int)this.rowIndices.get(i)].setText("(Estimating)");
                final BackgroundFill bf = new BackgroundFill(Color.GRAY, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue > 0.0) {
                this.labels[(int)this.rowIndices.get(i)].setText(MathDspUtils.formatSiPrefix(errStdOverMeanStd, 3));
                // Unlike the mean, average and Rteer labels, this one passes 5.0 as the limit to
                // backgroundColor.
                final BackgroundFill bf = new BackgroundFill(Analyzer.backgroundColor(5.0, errStdOverMeanStd), null, null);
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
