/*
 * Writes each channel's mean relative standard deviation into its label with a percent sign and
 * colours the label through Analyzer.backgroundColor. Labels whose channel has no file in the
 * given measurement are skipped.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class MeanRelStdLabelUpdater
  implements Runnable
{
  private Label[] labels;
  private int measurementIndex;
  private double[] values;
  private Vector channelOrder;
  private Analyzer analyzer;
  
  MeanRelStdLabelUpdater(Analyzer analyzer, Label[] labels, int measurementIndex, double[] values, Vector channelOrder)
  {
    this.analyzer = analyzer;
    this.labels = labels;
    this.measurementIndex = measurementIndex;
    this.values = values;
    this.channelOrder = channelOrder;
  }
  
  @Override
  public final void run()
  {
    for (int i = 0; i < labels.length; i++) {
      if (analyzer.fileNames[measurementIndex][i] != null)
      {
        labels[i].setText(analyzer.decimalFormat.format(values[channelOrder.indexOf(Integer.valueOf(i))]) + "%");
        
        // The limit here is a fixed 5.0 for every channel, not a per-channel array.
        BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(5.0D, values[channelOrder.indexOf(Integer.valueOf(i))]), null, null);
        
        labels[i].setBackground(new Background(new BackgroundFill[] { backgroundFill }));
      }
    }
  }
}
