/*
 * Runnable that writes an ohm value into each mapped JavaFX label and colours it with
 * Analyzer.backgroundColor, judged against that channel's own reference value. Label i is tied to
 * slot k of the data, values and referenceValues arrays through k = indices.indexOf(i). Labels
 * that have no slot, or whose data slot is null, keep their earlier text and colour.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class OhmChannelLimitLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private Complex[] data;
   private double[] values;
   private double[] referenceValues;
   private Analyzer owner;

   OhmChannelLimitLabelUpdater(Analyzer owner, Label[] labels, Vector indices, Complex[] data, double[] values, double[] referenceValues) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.data = data;
      this.values = values;
      this.referenceValues = referenceValues;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         // indexOf boxes i and compares with equals, so indices must hold Integer objects; with
         // indices [3, 7], label 7 reads slot 1 of every array.
         if (this.indices.indexOf(i) != -1 && this.data[this.indices.indexOf(i)] != null) {
            this.labels[i].setText(this.owner.decimalFormat.format(this.values[this.indices.indexOf(i)]) + "\u2126");
            // The limit for slot k is referenceValues[k], so this array has to be as long as
            // indices.
            BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(this.referenceValues[this.indices.indexOf(i)], this.values[this.indices.indexOf(i)]), null, null);
            this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
         }
      }

   }
}
