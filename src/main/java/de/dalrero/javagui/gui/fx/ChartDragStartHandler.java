package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.MouseEvent;

/**
 * Records the axis bounds and the data coordinate under the mouse on press. It shares its arrays
 * with ChartDragHandler, which reads them while dragging.
 */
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
    ChartDragStartHandler handler= this;
    // A full press-drag-release gesture is required so MouseDragEvents reach ChartDragHandler.
    handler.lineChart.startFullDrag();
    // map the mouse coordinates
    Point2D mousePoint= handler.chartBackground.sceneToLocal
    (
    mouseEvent.getSceneX(),
    mouseEvent.getSceneY()
    );
    // save bounds of axes and the drag start coordinates
    handler.xAxis.setAutoRanging(false);
    handler.yAxis.setAutoRanging(false);
    handler.axisBounds[0]= handler.xAxis.getLowerBound();
    handler.axisBounds[1]= handler.xAxis.getUpperBound();
    handler.axisBounds[2]= handler.yAxis.getLowerBound();
    handler.axisBounds[3]= handler.yAxis.getUpperBound();
    handler.dragStartCoordinate[0]= handler.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue();
    handler.dragStartCoordinate[1]= handler.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue();
    mouseEvent.consume();
  }
}
