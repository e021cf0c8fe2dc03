/*
 * Computes TEER statistics for the selected channels in a background Task and, on success, adds
 * them to the analyzer's data tree and charts. call() reads the TEER array chosen by the radio
 * buttons and skips points equal to -1. It fills per-channel arrays, per-timepoint sums and the
 * overall mean and standard deviation, and returns false when a new group has no valid point or
 * the mean is -1. succeeded() runs on the FX thread: it attaches the prebuilt tree items and adds
 * the per-timepoint average chart. When a group is being created it also adds an average bar,
 * overlaid with a standard-deviation marker, that selects the group's channel labels.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.Vector;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

final class GroupingWorker extends Task {
  private String[] channelNames;
  /**
   * Rows follow positions in selectedChannels, not channel ids, so zero slots leave all-zero rows;
   * points whose TEER is -1 also stay 0.
   */
  private double[][] channelValues, channelTeer;
  /**
   * Per-timepoint sums over every valid point of the selected channels; succeeded() turns
   * timepointSums into means in place.
   */
  private double[] timepointSums, timepointSquareSums;
  /**
   * selectedChannels holds 1-based channel ids, and 0 marks an empty slot.
   */
  private int[] timepointCounts, selectedChannels;
  private int groupNumber;
  private Analyzer owner;
  private TreeItem<Object> groupItem, channelsItem;
  /**
   * Positions of the non-zero slots, in the same order as their channel tree items were added, so
   * succeeded() can pair the j-th entry with the j-th child of channelsItem.
   */
  private Vector<Integer> selectedIndices = new Vector<>();
  /**
   * Overall mean and standard deviation of all valid values, set in call() and read in succeeded()
   * for the bar chart.
   */
  private double[] meanAndStd = new double[2];
  private int validCount;
  private boolean createGroup;

  GroupingWorker(Analyzer analyzer, int[] selectedChannelIds, boolean grouping) {
    owner = analyzer;
    selectedChannels = selectedChannelIds;
    this.createGroup = grouping;

    // Create tree items for the group node and channels node
    validCount = 0;
    // The group number is taken here, while owner.groupCount is only incremented in succeeded().
    groupNumber = owner.groupCount;
    groupItem = new TreeItem("Group " + owner.groupCount);
    channelsItem = new TreeItem("Channels");
  }

  @Override
  protected final Object call() throws Exception {
    // Calculate the mean and standard deviation across all channels and timepoints
    double sumValues = 0;
    double sumSquares = 0;

    try {
      // groupItem is attached to the tree only in succeeded(), so the worker thread builds this
      // subtree before it is shown.
      groupItem.getChildren().add(channelsItem);

      // Initialize group's data storage arrays
      int numSelected = selectedChannels.length;
      channelNames = new String[numSelected];

      // Rows are sized by the number of slots, zero slots included, with one column per timepoint.
      channelValues = new double[numSelected][owner.timeSeries.length];
      channelTeer = new double[numSelected][owner.timeSeries.length];

      double[][] mtxRmse = new double[numSelected][owner.timeSeries.length];
      double[][] mtxAlpha = new double[numSelected][owner.timeSeries.length];

      // Initialize arrays to track averages and standard deviations across all channels per timepoint
      timepointSums = new double[owner.timeSeries.length];
      timepointSquareSums = new double[owner.timeSeries.length];
      timepointCounts = new int[owner.timeSeries.length];
      for (int t = 0; t < owner.timeSeries.length; t++) {
        timepointSums[t] = 0;
        timepointSquareSums[t] = 0;
        timepointCounts[t] = 0;
      }



      // Process each selected channel
      for (int c = 0; c < selectedChannels.length; c++) {
        // A zero slot gets no tree item, its channelNames entry stays null and its data rows stay
        // zero.
        if (selectedChannels[c] != 0) {
          selectedIndices.add(c);
          // Ids are 1-based, so id - 1 indexes the owner's per-channel arrays.
          String channelName = owner.channelName(selectedChannels[c] - 1);
          TreeItem ti_Channel = new TreeItem(channelName);
          channelsItem.getChildren().add(ti_Channel);
          TreeItem ti_lineChartSpec = new TreeItem("LineChartSpec");
          ti_Channel.getChildren().add(ti_lineChartSpec);
          channelNames[c] = channelName;

          // Process each timepoint for the current channel
          for (int t = 0; t < owner.timeSeries.length; t++) {
            updateMessage(channelName);
            // Progress restarts for each channel: with 5 timepoints it goes 1/5 to 5/5 and then
            // begins again for the next channel.
            updateProgress(t + 1, owner.timeSeries.length);
            double teerValue = 0;

            // Select TEER value based on which radio button is selected

            if (owner.teerRadioA.isSelected()) {
              teerValue = owner.teerA[selectedChannels[c] - 1][t];
            } else if (owner.teerRadioB.isSelected()) {
              teerValue = owner.teerB[selectedChannels[c] - 1][t];
            } else if (owner.teerRadioC.isSelected()) {
              teerValue = owner.teerC[selectedChannels[c] - 1][t];
            } else {
              teerValue = owner.teerDefault[selectedChannels[c] - 1][t];
            }

            // Only process valid TEER values (not -1)
            if (teerValue != -1) {
              // channelValues stores the raw value, while the statistics accumulate the TEER
              // value.
              channelValues[c][t] = owner.rawValues[selectedChannels[c] - 1][t];
              // These totals feed the overall mean; the timepoint totals below feed the average
              // line.
              sumValues += teerValue;
              sumSquares += teerValue * teerValue;
              validCount++;
              timepointSums[t] += teerValue;
              timepointSquareSums[t] += teerValue * teerValue;
              timepointCounts[t]++;
              channelTeer[c][t] = teerValue;
            }
          }
        }
      }
      // This pass recomputes the per-timepoint sums over the selected channels; 0 entries are
      // skipped as above.
      double[] avg = new double[owner.timeSeries.length];
      double[] std = new double[owner.timeSeries.length];

      // Per-timepoint average and standard deviation over the selected channels
      for(int t=0; t<owner.timeSeries.length; t++)
      {
        double temp = 0;
        double temp2 = 0;
        int count = 0;
        for(int c=0; c<selectedChannels.length; c++){
          int channelID = selectedChannels[c] ;
          if (channelID == 0) continue;
          double teerValue = 0;
          if (owner.teerRadioA.isSelected()) {
            teerValue = owner.teerA[channelID  - 1][t];
          } else if (owner.teerRadioB.isSelected()) {
            teerValue = owner.teerB[channelID  - 1][t];
          } else if (owner.teerRadioC.isSelected()) {
            teerValue = owner.teerC[channelID  - 1][t];
          } else {
            teerValue = owner.teerDefault[channelID  - 1][t];
          }

          if (teerValue != -1) {
          temp = temp + teerValue;
          temp2 = temp2 + (teerValue * teerValue);
          count++;
          }
        }

        // When every selected channel is -1 at a timepoint, count is 0 and both avg and std become
        // NaN (0/0).
        avg[t] = temp / count;
        std[t] = Math.sqrt(temp2/count - avg[t]*avg[t]);
      }

      // Results are appended on every run, whether or not a group is created.
      owner.groupResults.add(new double[][]{avg,std});
    } catch (Exception e) {
      MathDspUtils.printTimestamped("Exception in createWorkerWithEstimatedTEER " + e.toString());
      // the task fails, so no group is added without its results
      throw e;
    }

    updateProgress(3, 4);
    // Handle case where no valid TEER data was found: no group is made (see succeeded())
    if (validCount == 0 && createGroup) {
      // The UI is changed through runLater because call() runs on the worker thread.
      FxGui.runLater(() -> {
        owner.progressWindow.hide();
        owner.statusLabel.setText(owner.idleText);
      });
      // A false result becomes the task value, and succeeded() returns early on it.
      return false;
    }

    // Calculate overall mean and standard deviation
    double mean = sumValues / validCount;

    // This is the population standard deviation: for values 2 and 4 the mean is 3, the mean of
    // squares is 10 and std is sqrt(10 - 9) = 1.
    double std = Math.sqrt((sumSquares / validCount) - (mean * mean));
    // Populate the results array with calculated values

    meanAndStd[0] = mean;
    meanAndStd[1] = std;

    if(meanAndStd[0] == -1)
    {
      owner.progressWindow.hide();
      return false;
    }else {
      System.out.println("Avg : " + meanAndStd[0] + ", Std :" + meanAndStd[1]);
    }


    return true;
  }

  /**
   * Runs on the FX thread when call() throws. The status label is reset only for a new group,
   * matching the no-data path in call().
   */
  @Override
  protected final void failed() {
    super.failed();
    MathDspUtils.printTimestamped("MimetasDataAnalyzer : Grouping is failed");
    owner.progressWindow.hide();
    if (createGroup){
      owner.statusLabel.setText(owner.idleText);}
  }

  @Override
  protected final void finalize() {
    try {
      super.finalize();
    } catch (Throwable thr) {
      MathDspUtils.printTimestamped("throwable exception in finalize createWorkerWithEstimatedTEER " + thr.toString());
    }
    owner.progressWindow.hide();
  }

  @Override
  protected final void succeeded() {
    super.succeeded();
    // A false value means call() found nothing to add, so no tree or chart changes are made.
    if (Boolean.FALSE.equals(getValue())) {
      return;
    }
    // The group count grows only when a group is actually added.
    if (createGroup) {
      owner.groupCount++; //increment group count
      owner.dataTree.getRoot().getChildren().add(groupItem);
    }

    // The j-th child of channelsItem belongs to selectedIndices.get(j), because both were filled
    // in the same loop in call().
    for(int j=0; j<selectedIndices.size(); j++)
    {
      int kk = selectedIndices.get(j);
      TreeItem ti_lineChartTEER = new TreeItem("LineChartTEER");
      ((TreeItem) channelsItem.getChildren().get(j)).getChildren().add(ti_lineChartTEER);

      Vector vecIndex= new Vector();

      // Skipped points hold 0 rather than -1 (see call()), so this filter keeps every index. The
      // validValues and pointCount results of this loop are never used.
      for (int i = 0; i < channelValues[kk].length; i++) {
        if (channelValues[kk][i] != -1) {
          vecIndex.add(i);
        }
      }
      double[] validValues =  new double[vecIndex.size()];
      for(int i = 0; i< validValues.length; i++)
      {
        validValues[i] = channelValues[kk][(int) vecIndex.get(i)];
      }
      int pointCount= vecIndex.size();



    }

    // The Graphs node gets its two child items now, but they receive content below only when a
    // group is created.
    TreeItem groups = new TreeItem("Graphs");
    TreeItem ti_stackedBarChart = new TreeItem("StackedBarChart");
    TreeItem ti_lineChartTEERAverage = new TreeItem("LineChartTEERAverage");
    groups.getChildren().add(ti_stackedBarChart);
    groups.getChildren().add(ti_lineChartTEERAverage);
    groupItem.getChildren().add(groups);
    // Calculate averages for each timepoint
    Vector vecIndex= new Vector();

    // Dividing in place turns sums into means; timepoints with no valid point are left out of
    // vecIndex and of the arrays built from it.
    for (int i = 0; i < timepointSums.length; i++) {
      if (timepointCounts[i] != 0) {
        timepointSums[i] = timepointSums[i] / timepointCounts[i];
        vecIndex.add(i);
      }
    }
    double[] lastChannelValues =  new double[vecIndex.size()];
    double[] TEERAxisAllMeanCut =  new double[vecIndex.size()];
    double[] TEERAxisAllStdCut =  new double[vecIndex.size()];

    for(int i = 0; i< TEERAxisAllMeanCut.length; i++)
    {
      TEERAxisAllMeanCut[i] = timepointSums[(int) vecIndex.get(i)];
      // Per-timepoint population std, computed as mean of squares minus squared mean; for values 2
      // and 4 it is 1.
      TEERAxisAllStdCut[i] = Math.sqrt(timepointSquareSums[(int)vecIndex.get(i)]/timepointCounts[(int)vecIndex.get(i)] - TEERAxisAllMeanCut[i] * TEERAxisAllMeanCut[i]);
      for(int kk = 0; kk<channelValues.length; kk++)
      {
        if( channelValues[kk][(int) vecIndex.get(i)] != -1)
        {
          // lastChannelValues[i] ends up as the value of the last channel whose entry is not -1 at this
          // timepoint.
          lastChannelValues[i]= channelValues[kk][(int) vecIndex.get(i)];
        }
      }
    }

    // Add the average TEER line to the tree
    if (createGroup) {
      // The three arrays have one entry per timepoint with at least one valid value.
      ti_lineChartTEERAverage.getChildren().add(new TreeItem(owner.createAverageLineChart(lastChannelValues, TEERAxisAllMeanCut, TEERAxisAllStdCut, "Group " + groupNumber)));
    }

    // put avg and std into the stacked bar chart

    if(createGroup){
      XYChart.Series series = new XYChart.Series<>();
      series.setName("Group " + groupNumber);
      series.getData().add(new XYChart.Data("Avg", meanAndStd[0]));
      series.getData().add(new XYChart.Data("Std", meanAndStd[1]));
      String catagory = "Group " + groupNumber;

      // Both bars use the same category, so they stack in one column of the stacked chart.
      owner.barGraphPanel.getCategories().add(catagory);
      XYChart.Data data0;

      // a zero mean gets a small placeholder bar marked with extra value -1
      if(meanAndStd[0] ==0)
      {
        data0 = new XYChart.Data(catagory,0.099, -1);
      }else{
        data0 = new XYChart.Data(catagory,meanAndStd[0]);
      }
      XYChart.Data data1 = new XYChart.Data(catagory,meanAndStd[1]);

      ((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(0)).getData().add(data0);
      ((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(1)).getData().add(data1);


      ti_stackedBarChart.getChildren().add(new TreeItem(data0));
      ti_stackedBarChart.getChildren().add(new TreeItem(data1));


      // The bar just added is the last item of series 0. This code requires the stacked chart to
      // hold at least two series: the average in series 0 and the std in series 1.
      int groupIndex =((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(0)).getData().size() -1;
      StackPane avgBarNode = (StackPane) ((XYChart.Data) ((XYChart.Series) owner.barGraphPanel.getStackedBarChart().getData().get(0)).getData().get(groupIndex)).getNode();
      // The average bar is drawn above the std bar that stacks on it.
      avgBarNode.toFront();
      StackPane stdBarNode = (StackPane) ((XYChart.Data) ((XYChart.Series) owner.barGraphPanel.getStackedBarChart().getData().get(1)).getData().get(((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(1)).getData().size() -1)).getNode();
      // The std bar's fill is hidden, so only the border overlay added below is visible.
      stdBarNode.setStyle("-fx-background-color: transparent;");

      // select the group's channel labels on click and on hover of the average bar

      int[] m = selectedChannels;
      // A click replaces the grid selection with the labels of the group's channels and focuses
      // the first one; this needs at least one selected channel.
      avgBarNode.setOnMouseClicked(me -> {
        Vector<Label> vecLabel= new Vector(m.length);
        for(int i=0; i<m.length; i++)
        {
          vecLabel.add(owner.channelLabels[m[i] -1]);
        }
        owner.gridSelection.getSelectedLabels().clear();
        owner.gridSelection.getSelectedLabels().addAll(vecLabel);
        vecLabel.get(0).requestFocus();

      });

      // This is an invalidation listener, so it reads the current hover state itself: entering the
      // bar fills hoverSelection, and leaving it clears it.
      avgBarNode.hoverProperty().addListener(me -> {
        boolean newValue =  avgBarNode.hoverProperty().getValue();
        if (newValue){
          Vector<Label> vecLabel= new Vector(m.length);
          for(int i=0; i<m.length; i++)
          {
            vecLabel.add(owner.channelLabels[m[i] -1]);
          }
          owner.hoverSelection.clear();
          owner.hoverSelection.addAll(vecLabel);
          vecLabel.get(0).requestFocus();
        } else
        {
          owner.hoverSelection.clear();

        }
      });






      if(meanAndStd[0] ==0)
      {
        stdBarNode.setStyle("-fx-background-color: transparent;");
      }
      GridPane gridPaneNode = new GridPane();

      // dummy labels that draw the borders on the std bar
      Label lbDummyLeft = new Label();
      Label lbDummyRight = new Label();
      lbDummyLeft.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
      lbDummyRight.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

      // BorderStroke sides run top, right, bottom, left. The left cell draws its top and right
      // edges and the right cell only its top, which together make a full-width top line with a
      // vertical line down the bar's centre.
      Border borderTopRight = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
          Color.BLACK, Color.BLACK,
          BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID,
          BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
          CornerRadii.EMPTY, new BorderWidths(2), Insets.EMPTY));
      Border borderTop = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
          Color.BLACK, Color.BLACK,
          BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
          BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
          CornerRadii.EMPTY, new BorderWidths(2), Insets.EMPTY));
      lbDummyLeft.setBorder(borderTopRight);
      lbDummyRight.setBorder(borderTop);

      gridPaneNode.add(lbDummyLeft, 0, 0);
      gridPaneNode.add(lbDummyRight, 1, 0);

      // Two 50% columns put the vertical line exactly at the centre, and the single 100% row
      // stretches the lines over the bar's full height.
      ColumnConstraints column1 = new ColumnConstraints();
      column1.setFillWidth(true);
      column1.setHgrow(Priority.ALWAYS);
      column1.setPercentWidth(50);
      gridPaneNode.getColumnConstraints().add(column1);
      ColumnConstraints column2 = new ColumnConstraints();
      column2.setFillWidth(true);
      column2.setHgrow(Priority.ALWAYS);
      column2.setPercentWidth(50);
      gridPaneNode.getColumnConstraints().add(column2);

      RowConstraints row1 = new RowConstraints();
      row1.setFillHeight(true);
      row1.setVgrow(Priority.ALWAYS);
      row1.setPercentHeight(100);
      gridPaneNode.getRowConstraints().add(row1);

      // The overlay is added only for a non-zero mean; the placeholder bar for a zero mean gets
      // none.
      if(meanAndStd[0] !=0)
      {
        stdBarNode.getChildren().add(gridPaneNode);
        StackPane.setAlignment(gridPaneNode, Pos.TOP_LEFT);
      }

      stdBarNode.setPadding(new Insets(0,0,0,0));

      if(((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(0)).getData().size() !=0){
        System.out.println("size of group : " +((XYChart.Series)owner.barGraphPanel.getStackedBarChart().getData().get(0)).getData().size());

      }

    }
    owner.progressWindow.hide();
    owner.gridSelection.getSelectedLabels().clear();
    // A value of -1 means no group is selected, so the first group is selected by default.
    if (owner.selectedGroup == -1) {
      owner.selectedGroup = 0;
    }
    owner.selectGroup(owner.selectedGroup);

    if (createGroup) {

      // When the switch is on, the bar chart is selected, otherwise the stacked bar chart.
      if (owner.stackedSwitch.switchedOnProperty().getValue()) {
        owner.chartChoiceBox.getSelectionModel().select(owner.barGraphPanel.getBarChart());
      } else {
        owner.chartChoiceBox.getSelectionModel().select(owner.barGraphPanel.getStackedBarChart());
      }
    } else {
      if (owner.stackedSwitch.switchedOnProperty().getValue()) {
        owner.chartChoiceBox.getSelectionModel().select(owner.barGraphPanel.getBarChart());
      } else {
        owner.chartChoiceBox.getSelectionModel().select(owner.barGraphPanel.getStackedBarChart());
      }
    }
  }
}
