package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.ScrollEvent;

/**
 * Zooms both value axes around the point under the mouse on scroll. Attach it to ScrollEvent only,
 * because handle() casts the event.
 */
final class ChartZoomHandler implements EventHandler
{
  private Node chartBackground;
  private ValueAxis xAxis, yAxis;
  private double zoomFactor;
 
  ChartZoomHandler(Node chartBackground, ValueAxis xAxis, ValueAxis yAxis, double zoomFactor){
    this.chartBackground= chartBackground;
    this.xAxis= xAxis;
    this.yAxis= yAxis;
    // The zoomFactor argument is ignored and the step is always 20%.
    this.zoomFactor= 0.2;
  }

  @Override
  public final void handle(Event event)
  {
    ScrollEvent scrollEvent= (ScrollEvent) event;
    ChartZoomHandler handler= this;
    Point2D mousePoint= handler.chartBackground.sceneToLocal(scrollEvent.getSceneX(),scrollEvent.getSceneY());
    handler.xAxis.setAutoRanging(false);
    handler.yAxis.setAutoRanging(false);

    //zoom the chart
    double minX= handler.xAxis.getLowerBound();
    double maxX= handler.xAxis.getUpperBound();
    double minY= handler.yAxis.getLowerBound();
    double maxY= handler.yAxis.getUpperBound();
    double xAnchor= handler.xAxis.getValueForDisplay(mousePoint.getX()).doubleValue();
    double yAnchor= handler.yAxis.getValueForDisplay(mousePoint.getY()).doubleValue();
    double zoom= (scrollEvent.getDeltaY()> 0)?
    (1+ handler.zoomFactor):
    (1- handler.zoomFactor);
    // The anchor stays fixed on screen. For example, with range [0, 10], anchor 5 and zoom 1.2 the
    // range becomes [0.83, 9.17]. Scrolling down uses 0.8 and widens the range to [-1.25, 11.25].
    double newMinX = xAnchor+((minX-xAnchor)/zoom);
    double newMaxX = xAnchor+((maxX-xAnchor)/zoom);
    double newMinY = yAnchor+((minY-yAnchor)/zoom);
    double newMaxY = yAnchor+((maxY-yAnchor)/zoom);
    handler.xAxis.setLowerBound(newMinX);
    handler.xAxis.setUpperBound(newMaxX);
    handler.yAxis.setLowerBound(newMinY);
    handler.yAxis.setUpperBound(newMaxY);
    scrollEvent.consume();
  }
}
