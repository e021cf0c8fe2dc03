/*
 * Writes each channel's maximum relative standard deviation into its label, formatted and followed
 * by a percent sign. Each label is coloured by Analyzer.backgroundColor against that channel's own
 * limit. Labels whose channel has no file in the given measurement keep their text and background.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class MaxRelStdLabelUpdater
  implements Runnable
{
  private Label[] labels;
  private int measurementIndex;
  private double[] values;
  private Vector channelOrder;
  /**
   * Per-channel limits stored at the same channelOrder positions as values: label i uses limits[k]
   * and values[k], where k = channelOrder.indexOf(i).
   */
  private double[] limits;
  private Analyzer analyzer;
  
  MaxRelStdLabelUpdater(Analyzer analyzer, Label[] labels, int measurementIndex, double[] values, Vector channelOrder, double[] limits)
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
        labels[i].setText(analyzer.decimalFormat.format(values[channelOrder.indexOf(Integer.valueOf(i))]) + "%");
        
        BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(limits[channelOrder.indexOf(Integer.valueOf(i))], values[channelOrder.indexOf(Integer.valueOf(i))]), null, null);
        
        labels[i].setBackground(new Background(new BackgroundFill[] { backgroundFill }));
      }
    }
  }
}
