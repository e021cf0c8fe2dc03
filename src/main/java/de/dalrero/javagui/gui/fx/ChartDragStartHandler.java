/*
 * Records where a drag-pan starts when the chart is pressed. It turns off auto-ranging on both
 * axes, then stores their current bounds and the axis values under the cursor into the axisBounds
 * and dragStartCoordinate arrays, which ChartDragHandler reads on every later drag event.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.MouseEvent;

final class ChartDragStartHandler implements EventHandler
{
  private Node chartBackground;
  private LineChart lineChart;
  private ValueAxis xAxis, yAxis;
  private double[] axisBounds, dragStartCoordinate;
 
  ChartDragStartHandler(LineChart lineChart, Node chartBackground, ValueAxis xAxis, ValueAxis yAxis, double[] axisBounds, double[] dragStartCoordinate){
    this.lineChart= lineChart;
    this.chartBackground= chartBackground;
    this.xAxis= xAxis;
    this.yAxis= yAxis;
    this.axisBounds= axisBounds;
    this.dragStartCoordinate= dragStartCoordinate;
  }

  @Override
  public final void handle(Event event)
  {
    MouseEvent mouseEvent= (MouseEvent) event;
    // A full press-drag-release gesture makes JavaFX deliver MouseDragEvents, the type
    // ChartDragHandler casts its events to.
    this.lineChart.startFullDrag();
    // map the mouse coordinates
    Point2D mousePoint= this.chartBackground.sceneToLocal
    (
    mouseEvent.getSceneX(),
    mouseEvent.getSceneY()
    );
    // save bounds of axes and the drag start coordinates
    this.xAxis.setAutoRanging(false);
    // Auto-ranging is turned off so that bounds set while panning are not recomputed from the
    // data.
    this.yAxis.setAutoRanging(false);
    this.axisBounds[0]= this.xAxis.getLowerBound();
    this.axisBounds[1]= this.xAxis.getUpperBound();
    this.axisBounds[2]= this.yAxis.getLowerBound();
    this.axisBounds[3]= this.yAxis.getUpperBound();
    // Start values are in axis units, not pixels, because ChartDragHandler compares them with axis
    // values.
    this.dragStartCoordinate[0]= this.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue();
    this.dragStartCoordinate[1]= this.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue();
    mouseEvent.consume();
  }
}
