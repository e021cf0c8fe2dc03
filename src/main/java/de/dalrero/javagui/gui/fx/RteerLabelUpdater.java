/*
 * For each row i, sets the label at rowIndices.get(i) to the standard deviation of stdValues[i]
 * divided by the standard deviation of stdErrValues[i], or to a status text. Both operands are
 * spreads: the error array contributes its standard deviation, not its mean. When fitOk[i] is
 * false the label shows "(Estimating)" on gray. Otherwise MathUtil.fitStatus(samples[i]) chooses
 * between the ratio (positive), "No Data" on light gray (0) and "No Fit" on pink (-1). Because it
 * changes Label nodes, run belongs on the JavaFX application thread.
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

final class RteerLabelUpdater implements Runnable {
    private boolean[] fitOk;
    private double[][] samples;
    private double[][] stdValues;
    private double[][] stdErrValues;
    private Label[] labels;
    /**
     * Holds Integer label positions; the (int) cast unboxes each element, so other element types
     * throw ClassCastException.
     */
    private Vector rowIndices;

    RteerLabelUpdater(final Analyzer owner, final boolean[] fitOk, final double[][] samples, final double[][] stdValues, final double[][] stdErrValues, final Label[] labels, final Vector rowIndices) {
        this.fitOk = fitOk;
        this.samples = samples;
        this.stdValues = stdValues;
        this.stdErrValues = stdErrValues;
        this.labels = labels;
        this.rowIndices = rowIndices;
    }

    @Override
    public final void run() {
        // fitOk.length sets the row count; samples, both value arrays and rowIndices need at least
        // that many entries.
        for (int i = 0; i < this.fitOk.length; ++i) {
            final double sampleValue = MathUtil.fitStatus(this.samples[i]);
            final double std = Statistics.stdDev(this.stdValues[i]);
            final double stdErr = Statistics.stdDev(this.stdErrValues[i]);
            // Example: a spread of 2.0 over an error spread of 0.5 gives 4.0; an error spread of 0
            // gives Infinity, or NaN when both spreads are 0.
            final double rteerStdOverErrStd = std / stdErr;
            if (!this.fitOk[i]) {
                this.labels[(int)this.rowIndices.get(i)].setText("(Estimating)");
                final BackgroundFill bf = new BackgroundFill(Color.GRAY, null, null);
                this.labels[(int)this.rowIndices.get(i)].setBackground(new Background(new BackgroundFill[] { bf }));
            }
            else if (sampleValue > 0.0) {
                this.labels[(int)this.rowIndices.get(i)].setText(MathDspUtils.formatSiPrefix(rteerStdOverErrStd, 3));
                // The ratio is coloured by backgroundColor against a limit of 1.0.
                final BackgroundFill bf = new BackgroundFill(Analyzer.backgroundColor(1.0, rteerStdOverErrStd), null, null);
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
