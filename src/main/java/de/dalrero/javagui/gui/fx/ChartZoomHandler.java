/*
 * Zooms both axes around the point under the cursor on each scroll event. Auto-ranging is turned
 * off first so the new bounds are kept, and the event is consumed once the bounds are set.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.ScrollEvent;

final class ChartZoomHandler implements EventHandler
{
  private Node chartBackground;
  private ValueAxis xAxis, yAxis;
  private double zoomFactor;
 
  ChartZoomHandler(Node chartBackground, ValueAxis xAxis, ValueAxis yAxis, double zoomFactor){
    this.chartBackground= chartBackground;
    this.xAxis= xAxis;
    this.yAxis= yAxis;
    this.zoomFactor= 0.2;
  }

  @Override
  public final void handle(Event event)
  {
    ScrollEvent scrollEvent= (ScrollEvent) event;
    Point2D mousePoint= this.chartBackground.sceneToLocal(scrollEvent.getSceneX(),scrollEvent.getSceneY());
    this.xAxis.setAutoRanging(false);
    this.yAxis.setAutoRanging(false);

    //zoom the chart
    double minX= this.xAxis.getLowerBound();
    double maxX= this.xAxis.getUpperBound();
    double minY= this.yAxis.getLowerBound();
    double maxY= this.yAxis.getUpperBound();
    // The axis values under the cursor are the zoom centre.
    double xAnchor= this.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue();
    double yAnchor= this.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue();
    // Any positive delta zooms in by dividing by 1 + zoomFactor; a delta of zero or below divides
    // by 1 - zoomFactor, which widens the range.
    double zoom= (scrollEvent.getDeltaY()> 0)?
    (1+ this.zoomFactor):
    (1- this.zoomFactor);
    // Each bound keeps its distance to the anchor divided by zoom, so the anchor stays in place:
    // bounds 0 to 10 with anchor 4 and zoom 1.2 become 0.67 to 9, and with zoom 0.8 become -1 to
    // 11.5.
    double newMinX = xAnchor+((minX-xAnchor)/zoom);
    double newMaxX = xAnchor+((maxX-xAnchor)/zoom);
    double newMinY = yAnchor+((minY-yAnchor)/zoom);
    double newMaxY = yAnchor+((maxY-yAnchor)/zoom);
    this.xAxis.setLowerBound(newMinX);
    this.xAxis.setUpperBound(newMaxX);
    this.yAxis.setLowerBound(newMinY);
    this.yAxis.setUpperBound(newMaxY);
    scrollEvent.consume();
  }
}
