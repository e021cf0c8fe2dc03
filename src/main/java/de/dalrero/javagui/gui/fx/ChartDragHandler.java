/*
 * Pans the chart while the mouse is dragged. It reads the axis bounds and start values that
 * ChartDragStartHandler wrote at press time into the shared axisBounds array (x lower, x upper, y
 * lower, y upper) and dragStartCoordinate array (x, y); dragging with Control held does nothing.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.MouseDragEvent;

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
    
    if(!dragEvent.isControlDown())
    {
    // map the mouse coordinates
    Point2D mousePoint= this.chartBackground.sceneToLocal
    (
    dragEvent.getSceneX(),
    dragEvent.getSceneY()
    );
    // translate the chart
    double xAnchor= this.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue() - this.xAxis.getLowerBound() + this.axisBounds[0];
    // Each anchor is the cursor's value measured against the saved bounds rather than the current
    // ones, so successive drag events do not add up.
    double yAnchor= this.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue() - this.yAxis.getLowerBound() + this.axisBounds[2];
    // Both bounds shift by the start value minus the anchor, so the range width is kept and the
    // grabbed value stays under the cursor: with saved x bounds 0 to 10, a start value of 4 and
    // the cursor now where 6 is, the bounds become -2 to 8.
    this.xAxis.setLowerBound(this.axisBounds[0]- xAnchor + this.dragStartCoordinate[0]);
    this.xAxis.setUpperBound(this.axisBounds[1]- xAnchor + this.dragStartCoordinate[0]);
    this.yAxis.setLowerBound(this.axisBounds[2]- yAnchor + this.dragStartCoordinate[1]);
    this.yAxis.setUpperBound(this.axisBounds[3]- yAnchor + this.dragStartCoordinate[1]);
    }
  }
}
