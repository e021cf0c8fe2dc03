/*
 * Runnable that shows a match score in each mapped label and colours it by how far the score falls
 * below 1, using the given level as the limit. Label i reads values[indices.indexOf(i)]. A
 * negative score turns the label grey with the text NoRefData. Labels with no slot are left
 * untouched, and no data array is checked here.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

final class ReferenceMatchLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private double[] values;
   private double level;
   private Analyzer owner;

   ReferenceMatchLabelUpdater(Analyzer owner, Label[] labels, Vector indices, double[] values, double level) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.values = values;
      this.level = level;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         if (this.indices.indexOf(i) != -1) {
            // negative values mark channels without reference data
            if (this.values[this.indices.indexOf(i)] >= 0.0D) {
               // A score of exactly 0.0 passes the check and is shown as a real score.
               this.labels[i].setText(this.owner.decimalFormat.format(this.values[this.indices.indexOf(i)]));
               // The colour is based on the complement, so a score of 0.93 is passed on as 0.07,
               // measured against level.
               BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(this.level, 1.0D - this.values[this.indices.indexOf(i)]), null, null);
               this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
            } else {
               // The grey fill replaces any colour that an earlier run set for this label.
               this.labels[i].setText("NoRefData");
               BackgroundFill fill = new BackgroundFill(Color.GRAY, null, null);
               this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
            }
         }
      }

   }
}
