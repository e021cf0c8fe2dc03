/*
 * Fills each channel's label with a resistance value in ohms and gives it a background colour from
 * Analyzer.backgroundColor, using a fixed limit of 100. Labels whose channel has no file in the
 * given measurement keep their text and background.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

final class AbsDevLabelUpdater
  implements Runnable
{
  private Label[] labels;
  private int measurementIndex;
  private double[] values;
  /**
   * Maps channels to positions in values: label i reads values[channelOrder.indexOf(i)]; for
   * example, with order [2, 0, 1], label 0 reads values[1].
   */
  private Vector channelOrder;
  private Analyzer analyzer;
  
  AbsDevLabelUpdater(Analyzer analyzer, Label[] labels, int measurementIndex, double[] values, Vector channelOrder)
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
        // indexOf compares Integers with equals. A channel that has a file but is missing from
        // channelOrder gets -1, and the array access then throws.
        labels[i].setText(analyzer.decimalFormat.format(values[channelOrder.indexOf(Integer.valueOf(i))]) + "\u2126");
        
        BackgroundFill backgroundFill = new BackgroundFill(Analyzer.backgroundColor(100.0D, values[channelOrder.indexOf(Integer.valueOf(i))]), null, null);
        
        labels[i].setBackground(new Background(new BackgroundFill[] { backgroundFill }));
      }
    }
  }
}
