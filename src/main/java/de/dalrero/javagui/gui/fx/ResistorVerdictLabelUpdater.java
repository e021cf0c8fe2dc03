package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * Runnable that gives each label an OK or Wrong verdict, or Estimating when it has no slot or its
 * data is still null. The verdict combines the resistance error against the nominal resistor at
 * position i % 11 with a reference score from values, tested against threshold. The background
 * always follows the resistance error alone.
 */
final class ResistorVerdictLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private Complex[] data;
   private double[] values;
   private double threshold;
   private Analyzer owner;

   ResistorVerdictLabelUpdater(Analyzer owner, Label[] labels, Vector indices, Complex[] data, double[] values, double threshold) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.data = data;
      this.values = values;
      this.threshold = threshold;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         // Estimating only changes the text, so the previous background stays.
         if (this.indices.indexOf(i) == -1) {
            this.labels[i].setText("Estimating");
         } else if (this.data[this.indices.indexOf(i)] == null) {
            this.labels[i].setText("Estimating");
         } else {
            double resistorValue = Analyzer.resistorAt(i % 11);
            // Same deviation as the error labels, for example 97+0j against 100 gives 3.0 %.
            double relError = this.data[this.indices.indexOf(i)].subtract(resistorValue).getAbs() / resistorValue * 100.0D;
            // wrong when the resistance error exceeds 2 % or the reference deviation exceeds the threshold
            if (!(Math.abs(relError) > 2.0D) && (!(1.0D - this.values[this.indices.indexOf(i)] > this.threshold) || !(this.values[this.indices.indexOf(i)] >= 0.0D))) {
               // OK needs an error of at most 2 % and either 1 - score <= threshold or a negative
               // score, which means no reference data. For example, with threshold 0.1, a score of
               // 0.95 gives 0.05 and passes, while 0.85 gives 0.15 and fails.
               this.labels[i].setText("OK");
            } else {
               this.labels[i].setText("Wrong");
            }

            // A label can read Wrong because of the reference test yet still get the colour of a
            // small resistance error.
            BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(2.0D, Math.abs(relError)), null, null);
            this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
         }
      }

   }
}
