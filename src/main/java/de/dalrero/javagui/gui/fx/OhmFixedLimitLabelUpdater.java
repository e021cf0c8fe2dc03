/*
 * Runnable that writes an ohm value into each mapped JavaFX label and colours it with
 * Analyzer.backgroundColor against one fixed limit. Label i reads slot indices.indexOf(i) of data
 * and values. Labels that have no slot, or whose data slot is null, are left unchanged.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class OhmFixedLimitLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private Complex[] data;
   private double[] values;
   private Analyzer owner;

   OhmFixedLimitLabelUpdater(Analyzer owner, Label[] labels, Vector indices, Complex[] data, double[] values) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.data = data;
      this.values = values;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         // indexOf boxes i, so indices must hold Integer objects; for indices [0, 4], label 4
         // reads slot 1.
         if (this.indices.indexOf(i) != -1 && this.data[this.indices.indexOf(i)] != null) {
            this.labels[i].setText(this.owner.decimalFormat.format(this.values[this.indices.indexOf(i)]) + "\u2126");
            // Every label gets the same first argument of 100.0 instead of a value for each
            // channel.
            BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(100.0D, this.values[this.indices.indexOf(i)]), null, null);
            this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
         }
      }

   }
}
