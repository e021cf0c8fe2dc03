package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.MouseDragEvent;

/**
 * Pans the axes during a full-press drag so the data point grabbed at drag start stays under the
 * cursor. It relies on ChartDragStartHandler having filled the shared axisBounds and
 * dragStartCoordinate arrays.
 */
final class ChartDragHandler implements EventHandler
{
  private Node chartBackground;
  private ValueAxis xAxis, yAxis;
  private double[] axisBounds, dragStartCoordinate;
 
  ChartDragHandler(Node chartBackground, ValueAxis xAxis, ValueAxis yAxis, double[] axisBounds, double[] dragStartCoordinate){
    this.chartBackground= chartBackground;
    this.xAxis= xAxis;
    this.yAxis= yAxis;
    this.axisBounds= axisBounds;
    this.dragStartCoordinate= dragStartCoordinate;
  }

  @Override
  public final void handle(Event event)
  {
    MouseDragEvent dragEvent= (MouseDragEvent) event;
    ChartDragHandler handler= this;
    
    // Holding Control suppresses panning.
    if(!dragEvent.isControlDown())
    {
    // map the mouse coordinates
    Point2D mousePoint= handler.chartBackground.sceneToLocal
    (
    dragEvent.getSceneX(),
    dragEvent.getSceneY()
    );
    // translate the chart
    double xAnchor= handler.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue() - handler.xAxis.getLowerBound() + handler.axisBounds[0];
    double yAnchor= handler.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue() - handler.yAxis.getLowerBound() + handler.axisBounds[2];
    // New bounds equal the saved bounds shifted by (start - current) in data units. For example, a
    // start at x = 4 and a current position of x = 6 shift the range by -2.
    handler.xAxis.setLowerBound(handler.axisBounds[0]- xAnchor + handler.dragStartCoordinate[0]);
    handler.xAxis.setUpperBound(handler.axisBounds[1]- xAnchor + handler.dragStartCoordinate[0]);
    handler.yAxis.setLowerBound(handler.axisBounds[2]- yAnchor + handler.dragStartCoordinate[1]);
    handler.yAxis.setUpperBound(handler.axisBounds[3]- yAnchor + handler.dragStartCoordinate[1]);
    }
  }
}
