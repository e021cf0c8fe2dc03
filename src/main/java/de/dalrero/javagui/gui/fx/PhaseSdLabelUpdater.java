/*
 * Writes each channel's phase standard deviation into its label with the same suffix as the
 * absolute-deviation labels. Each label is coloured by Analyzer.backgroundColor against that
 * channel's own limit; channels with no file in the given measurement are skipped.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class PhaseSdLabelUpdater
  implements Runnable
{
  private Label[] labels;
  private int measurementIndex;
  private double[] values;
  private Vector channelOrder;
  /**
   * Per-channel limits stored at the same channelOrder positions as values, so label i reads both
   * at channelOrder.indexOf(i).
   */
  private double[] limits;
  private Analyzer analyzer;
  
  PhaseSdLabelUpdater(Analyzer analyzer, Label[] labels, int measurementIndex, double[] values, Vector channelOrder, double[] limits)
  {
    this.analyzer = analyzer;
    this.labels = labels;
    this.measurementIndex = measurementIndex;
    this.values = values;
    this.channelOrder = channelOrder;
    this.limits = limits;
  }
  
  @Override
  public final void run()
  {
    for (int i = 0; i < labels.length; i++) {
      if (analyzer.fileNames[measurementIndex][i] != null)
      {
        labels[i].setText(analyzer.decimalFormat.format(values[channelOrder.indexOf(Integer.valueOf(i))]) + "\u2126");
        
        BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(limits[channelOrder.indexOf(Integer.valueOf(i))], values[channelOrder.indexOf(Integer.valueOf(i))]), null, null);
        
        labels[i].setBackground(new Background(new BackgroundFill[] { backgroundFill }));
      }
    }
  }
}
