/*
 * Fills JavaFX result labels with a sample mean and a status color, one label per entry of valid.
 * For each position i, run takes the fit status of fitData[i] and the Statistics.mean of
 * sampleData[i], then writes into labels[indices.get(i)]. The label shows "(Estimating)" on gray
 * while the position is not valid, the mean on dark khaki when fitted, and otherwise "No Data" or
 * "No Fit". The arrays are read when run executes.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

final class DarkKhakiMeanLabelUpdater
  implements Runnable
{
  /**
   * Its length sets the loop count, so fitData, sampleData and indices need at least that many
   * entries.
   */
  private boolean[] valid;
  private double[][] fitData;
  private double[][] sampleData;
  private Label[] labels;
  private Vector indices;
  
  DarkKhakiMeanLabelUpdater(Analyzer analyzer, boolean[] valid, double[][] fitData, double[][] sampleData, Label[] labels, Vector indices)
  {
    this.valid = valid;
    this.fitData = fitData;
    this.sampleData = sampleData;
    this.labels = labels;
    this.indices = indices;
  }
  
  @Override
  public final void run()
  {
    for (int i = 0; i < this.valid.length; i++)
    {
      // fit status: > 0 fitted, 0 no data, -1 no fit
      double fitStatus = MathUtil.fitStatus(this.fitData[i]);
      double mean = Statistics.mean(this.sampleData[i]);
      // Validity is checked before fit status, and a status other than positive, 0 or -1 leaves
      // the label as it was. Example: valid, status 2 and indices.get(i) = 5 put the mean on
      // labels[5] in dark khaki.
      if (!this.valid[i])
      {
        this.labels[((Integer)this.indices.get(i)).intValue()].setText("(Estimating)");
        Background background = new Background(new BackgroundFill(Color.GRAY, null, null));
        this.labels[((Integer)this.indices.get(i)).intValue()].setBackground(background);
      }
      else if (fitStatus > 0.0D)
      {
        this.labels[((Integer)this.indices.get(i)).intValue()].setText(MathDspUtils.formatSiPrefix(mean, 3));
        Background background = new Background(new BackgroundFill(Color.DARKKHAKI, null, null));
        this.labels[((Integer)this.indices.get(i)).intValue()].setBackground(background);
      }
      else if (fitStatus == 0.0D)
      {
        this.labels[((Integer)this.indices.get(i)).intValue()].setText("No Data");
        Background background = new Background(new BackgroundFill(Color.LIGHTGRAY, null, null));
        this.labels[((Integer)this.indices.get(i)).intValue()].setBackground(background);
      }
      else if (fitStatus == -1.0D)
      {
        this.labels[((Integer)this.indices.get(i)).intValue()].setText("No Fit");
        Background background = new Background(new BackgroundFill(Color.PINK, null, null));
        this.labels[((Integer)this.indices.get(i)).intValue()].setBackground(background);
      }
    }
  }
}
