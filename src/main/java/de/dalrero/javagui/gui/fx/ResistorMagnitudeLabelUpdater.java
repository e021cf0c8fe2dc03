package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * Runnable that shows the measured impedance magnitude with an SI prefix in each mapped label. The
 * background colour comes from the percent deviation from the nominal resistor, not from the
 * magnitude shown.
 */
final class ResistorMagnitudeLabelUpdater implements Runnable {
   private Label[] labels;
   private Vector indices;
   private Complex[] data;
   private Analyzer owner;

   ResistorMagnitudeLabelUpdater(Analyzer owner, Label[] labels, Vector indices, Complex[] data) {
      this.owner = owner;
      this.labels = labels;
      this.indices = indices;
      this.data = data;
   }

   @Override
   public final void run() {
      for(int i = 0; i < this.labels.length; ++i) {
         // Only the index mapping is checked here, so every mapped data slot must hold a value or
         // the subtract call throws.
         if (this.indices.indexOf(i) != -1) {
            // Labels repeat in groups of 11; label 22 uses resistorAt(0).
            double resistorValue = Analyzer.resistorAt(i % 11);
            double relError = this.data[this.indices.indexOf(i)].subtract(resistorValue).getAbs() / resistorValue * 100.0D;
            this.labels[i].setText(MathDspUtils.formatSiPrefix(this.data[this.indices.indexOf(i)].getAbs(), 2) + "\u2126");
            BackgroundFill fill = new BackgroundFill(Analyzer.backgroundColor(2.0D, Math.abs(relError)), null, null);
            this.labels[i].setBackground(new Background(new BackgroundFill[]{fill}));
         }
      }

   }
}
