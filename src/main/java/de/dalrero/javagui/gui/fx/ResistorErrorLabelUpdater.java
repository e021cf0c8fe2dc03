package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * Runnable that writes into each mapped label the percent deviation of the measured complex value
 * from the nominal resistor for that label's position. It then colours the label against a 2.0
 * limit. Label i reads data[indices.indexOf(i)]. Labels with no slot or null data are left
 * unchanged.
 */
final class ResistorErrorLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private Complex[] data;
   private Analyzer owner;

   ResistorErrorLabelUpdater(Analyzer owner, Label[] labels, Vector indices, Complex[] data) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.data = data;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         if (this.indices.indexOf(i) != -1 && this.data[this.indices.indexOf(i)] != null) {
            // Labels repeat in groups of 11, so label 13 uses resistorAt(2).
            double resistorValue = Analyzer.resistorAt(i % 11);
            // This is the magnitude of the complex difference, so it is never negative; for
            // example, 102+0j against 100 gives 2 / 100 * 100 = 2.0 %.
            double relError = this.data[this.indices.indexOf(i)].subtract(resistorValue).getAbs() / resistorValue * 100.0D;
            this.labels[i].setText(this.owner.decimalFormat.format(relError) + "%");
            BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(2.0D, Math.abs(relError)), null, null);
            this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
         }
      }

   }
}
