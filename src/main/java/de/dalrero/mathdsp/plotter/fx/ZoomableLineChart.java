/*
 * Wraps a line chart with marker overlays in an AnchorPane that fills its parent, and seeds the
 * first series from the constructor's x and y arrays. Scrolling zooms both axes around the
 * pointer. A right-button drag zooms to the box between where it starts and where it leaves the
 * chart, and a middle click hands the bounds back to auto ranging. Markers live in observable
 * lists in the nested chart; any change to them triggers layoutPlotChildren, which maps their data
 * values to plot pixels. New points pass through appendPoint, which tracks the data span to
 * coarsen the x tick unit.
 */
package de.dalrero.mathdsp.plotter.fx;

import java.util.ArrayList;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public final class ZoomableLineChart extends AnchorPane {

    /**
     * Package-visible axes that the zoom and drag handlers read and rebound.
     */
    NumberAxis xAxis;
    NumberAxis yAxis;

    /**
     * Boxed copies of the constructor arrays, read only while initChart seeds the first series.
     */
    private ArrayList<Double> xValues;
    private ArrayList<Double> yValues;
    /**
     * The chart's x axis itself, since the chart hands back the axis it was built with;
     * appendPoint adjusts its tick unit.
     */
    private NumberAxis xTickAxis;

    /**
     * Running data bounds that appendPoint maintains and resetBounds restores to their start
     * values; they feed the tick-unit rule.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    MarkerChart<Number, Number> chart;

    /**
     * Scrolling up divides the visible span by 1.2 and scrolling down divides it by 0.8, so a span
     * of 10 becomes about 8.33 or 12.5.
     */
    double zoomFactor = 0.2;
    /**
     * Data coordinates where a right-button drag began; set when the drag is detected and read
     * when the drag leaves the chart.
     */
    double dragStartX;
    double dragStartY;

    /**
     * Every series created so far, in creation order. Index 0 is created by initChart and is kept
     * by clearSeries.
     */
    private ArrayList<XYChart.Series<Number, Number>> dataSeries = new ArrayList<>();

    /**
     * Same as the full constructor, with the first series left unnamed.
     */
    public ZoomableLineChart(double[] x, double[] y, String labelXAxis, String labelYAxis, String title) {
        this(x, y, labelXAxis, labelYAxis, title, null);
    }

    /**
     * Arrays of different lengths make initChart return before any chart is created, so the pane
     * gets no children.
     */
    public ZoomableLineChart(double[] x, double[] y, String labelXAxis, String labelYAxis, String title, String nameFirstDataSeries) {
        xValues = new ArrayList<>();
        yValues = new ArrayList<>();
        for(int i = 0; i < x.length; i++) {
            xValues.add(x[i]);
        }
        for(int i = 0; i < y.length; i++) {
            yValues.add(y[i]);
        }
        initChart(labelXAxis, labelYAxis, title, nameFirstDataSeries);
        // These constraints only matter when the parent is an AnchorPane, where they stretch this
        // pane to all four edges.
        AnchorPane.setTopAnchor(this, 0.0);
        AnchorPane.setLeftAnchor(this, 0.0);
        AnchorPane.setRightAnchor(this, 0.0);
        AnchorPane.setBottomAnchor(this, 0.0);
    }

    /**
     * Creates a marker at x = xStart and stores it through addHorizontalMarker, which draws it as
     * a vertical line at that x. While the left button drags it, the line follows the pointer and
     * the marker's x value is updated, which relayouts the chart. The new x is also written into
     * the text field, if there is one. Returns the marker so the caller can read its x value or
     * remove it.
     */
    public final XYChart.Data<Number, Number> addDraggableLine(double xStart, double yStart, Color color, TextField textField) {

        final XYChart.Data<Number, Number>[] lineMarker = new XYChart.Data[1];
        lineMarker[0] = new XYChart.Data<>(xStart, 0.0);
        chart.addHorizontalMarker(lineMarker[0], color);

        Line line = ((Line)(lineMarker[0].getNode()));
        line.setCursor(Cursor.MOVE);
        line.setOnMouseDragged(event -> {

            // Only the primary button moves the line; other buttons' drag events are consumed and
            // ignored.
            if(event.getButton() != MouseButton.PRIMARY) {
                event.consume();
                return;
            }

            // The line is moved at once; the x-value update below then makes layoutPlotChildren
            // place it from the data value.
            line.setStartX(event.getX());
            line.setEndX(event.getX());

            double xNew = (double)chart.getXAxis().getValueForDisplay(event.getX());
            lineMarker[0].setXValue(xNew);

            if(textField != null) {
                // String concatenation writes the full double form, for example 0.25 becomes
                // "0.25".
                textField.setText(xNew + "");
            }
        });

        // Dashes of 10 pixels on and 10 pixels off, with a 2-pixel stroke.
        line.getStrokeDashArray().addAll(10.0, 10.0);
        line.setStrokeWidth(2.0);

        return lineMarker[0];
    }

    public final void removeHorizontalMarker(XYChart.Data<Number, Number> marker) {
        chart.removeHorizontalMarker(marker);
    }

    /**
     * The second value is read as an x position too: layoutPlotChildren draws a full-height
     * rectangle from x = xStart to x = yStart, so (1, 3) shades x from 1 to 3.
     */
    public final XYChart.Data<Number, Number> addRangeMarker(double xStart, double yStart) {

        final XYChart.Data<Number, Number>[] lineMarker = new XYChart.Data[1];
        lineMarker[0] = new XYChart.Data<>(xStart, yStart);
        chart.addRangeMarker(lineMarker[0]);

        return lineMarker[0];
    }

    public final void removeRangeMarker(XYChart.Data<Number, Number> marker) {
        chart.removeRangeMarker(marker);
    }

    /**
     * The end point travels as the extra value, a double array {xEnd, yEnd}, which
     * layoutPlotChildren casts back to draw a segment between the two points in data coordinates.
     */
    public final XYChart.Data<Number, Number> addLineMarker(double xStart, double yStart, double xEnd, double yEnd, Color color) {
        XYChart.Data<Number, Number> lineMarker = new XYChart.Data<>(xStart, yStart, new double[] {xEnd, yEnd});
        chart.addLineMarker(lineMarker, color);
        return lineMarker;
    }

    public final void removeLineMarker(XYChart.Data<Number, Number> marker) {
        chart.removeLineMarker(marker);
    }

    /**
     * Only records the series; the caller must add it to the chart's data for it to show, as
     * initChart and addSeries do.
     */
    private void addDataSeries(String name){
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        if(name != null) {
            series.setName(name);
        }
        dataSeries.add(series);
    }

    /**
     * Builds the chart, loads the seeded points into series 0 and installs the zoom and reset
     * mouse handlers. Returns early, leaving the chart unset, when the x and y lists differ in
     * length.
     */
    private void initChart(String labelXAxis, String labelYAxis, String title, String nameFirstDataSeries) {

        if(xValues.size() != yValues.size()){
            System.out.println("lengths of X and Y are not the same in ZoomableLineChart");
            return;
        }

        // Create X and Y Axis
        xAxis = new NumberAxis();
        yAxis = new NumberAxis();

        // Create a LineChart
        chart = new MarkerChart<>(xAxis,yAxis);
        chart.addPosition(5);
        xTickAxis = (NumberAxis) chart.getXAxis();

        // Without this, auto ranging would always stretch the axes to include zero.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);

        // No animation, so rebounding the axes and adding points show up at once.
        chart.setAnimated(false);

        if(labelXAxis != null) {
            xAxis.setLabel(labelXAxis);
        }
        if(labelYAxis != null) {
            yAxis.setLabel(labelYAxis);
        }

        if(title != null) {
            chart.setTitle(title);
        }

        addDataSeries(nameFirstDataSeries);

        // The first appended point overwrites these, because series 0 is still empty at that
        // point.
        minX = Double.MAX_VALUE;
        maxX = Double.MIN_VALUE;
        minY = Double.MAX_VALUE;
        maxY = Double.MIN_VALUE;

        for (int i = 0; i < xValues.size(); i++) {
            // Points go into series 0 before it is attached to the chart, so the chart receives
            // them all at once.
            appendPoint(xValues.get(i), yValues.get(i), 0, false);
        }
        chart.getData().add(dataSeries.get(0));
        chart.setLegendVisible(false);

        // The plot background region is made transparent, and its local space is used to turn
        // event scene positions into axis display positions.
        Node chartBackground = chart.lookup(".chart-plot-background");
        chartBackground.setStyle("-fx-background-color : transparent;");

        // handle zooming
        chart.setOnScroll(new EventHandler() {
            @Override
            public void handle(Event event) {
                ScrollEvent scrollEvent = (ScrollEvent)event;
                Point2D d = chartBackground.sceneToLocal(scrollEvent.getSceneX(), scrollEvent.getSceneY());
                // Switching auto ranging off makes the bounds set below stick.
                xAxis.setAutoRanging(false);
                yAxis.setAutoRanging(false);

                double lowerBoundX = xAxis.getLowerBound();
                double upperBoundX = xAxis.getUpperBound();
                double lowerBoundY = yAxis.getLowerBound();
                double upperBoundY = yAxis.getUpperBound();

                // The data point under the pointer, which stays at the same place on screen after
                // the zoom.
                double centerX = xAxis.getValueForDisplay(d.getX()).doubleValue();
                double centerY = yAxis.getValueForDisplay(d.getY()).doubleValue();

                double zoomFactorWithSign;
                // A delta of exactly zero falls into the zoom-out branch.
                if (scrollEvent.getDeltaY() > 0) {
                    zoomFactorWithSign = 1 + zoomFactor;
                } else {
                    zoomFactorWithSign = 1 - zoomFactor;
                }

                // Each bound's distance from the pointer is scaled by 1 over the factor. With
                // bounds 0..10, pointer at 5 and scroll up, the factor is 1.2 and the new range is
                // 0.833..9.167.
                double lowerBoundXnew = (lowerBoundX - centerX) / zoomFactorWithSign + centerX;
                double upperBoundXnew = (upperBoundX - centerX) / zoomFactorWithSign + centerX;
                double lowerBoundYnew = (lowerBoundY - centerY) / zoomFactorWithSign + centerY;
                double upperBoundYnew = (upperBoundY - centerY) / zoomFactorWithSign + centerY;

                xAxis.setLowerBound(lowerBoundXnew);
                xAxis.setUpperBound(upperBoundXnew);
                yAxis.setLowerBound(lowerBoundYnew);
                yAxis.setUpperBound(upperBoundYnew);

                scrollEvent.consume();
            }});

        // handle dragging to zoom in
        chart.setOnDragDetected(new EventHandler(){
            @Override
            public void handle(Event event) {
                MouseEvent mouseEvent = (MouseEvent)event;

                // Only the right button starts a drag zoom.
                if(mouseEvent.getButton() != MouseButton.SECONDARY) {
                    mouseEvent.consume();
                    return;
                }

                Point2D d = chartBackground.sceneToLocal(mouseEvent.getSceneX(), mouseEvent.getSceneY());

                // A full drag makes the chart receive MouseDragEvents, which the drag-exited
                // handler below depends on.
                chart.startFullDrag();
                xAxis.setAutoRanging(false);
                yAxis.setAutoRanging(false);

                dragStartX = xAxis.getValueForDisplay(d.getX()).doubleValue();
                dragStartY = yAxis.getValueForDisplay(d.getY()).doubleValue();

                mouseEvent.consume();
            }
        });

        chart.setOnMouseDragExited(new EventHandler() {
            @Override
            public void handle(Event event) {
                MouseDragEvent dragEvent = (MouseDragEvent)event;

                if(dragEvent.getButton() != MouseButton.SECONDARY) {
                    dragEvent.consume();
                    return;
                }

                // The box's second corner is where the pointer leaves the chart, not where the
                // button is released.
                Point2D d = chartBackground.sceneToLocal(dragEvent.getSceneX(), dragEvent.getSceneY());

                double x = xAxis.getValueForDisplay(d.getX()).doubleValue();
                double y = yAxis.getValueForDisplay(d.getY()).doubleValue();

                // min and max make any drag direction work: a start at (2, 8) with an exit at (6,
                // 3) gives x 2..6 and y 3..8.
                xAxis.setLowerBound(Math.min(dragStartX, x));
                xAxis.setUpperBound(Math.max(dragStartX, x));
                yAxis.setLowerBound(Math.min(dragStartY, y));
                yAxis.setUpperBound(Math.max(dragStartY, y));

                dragEvent.consume();

            }});

        // reset axis bounds on middle click
        chart.setOnMousePressed(event -> {
            // Middle click refits the axes to the data. Any other press freezes the current
            // bounds, so later zooms start from them.
            if(event.getButton() == MouseButton.MIDDLE) {
                xAxis.setAutoRanging(true);
                yAxis.setAutoRanging(true);
            } else {
                xAxis.setAutoRanging(false);
                yAxis.setAutoRanging(false);
            }
        });

        AnchorPane.setTopAnchor(chart, 0.0);
        AnchorPane.setBottomAnchor(chart, 0.0);
        AnchorPane.setLeftAnchor(chart, 0.0);
        AnchorPane.setRightAnchor(chart, 0.0);

        getChildren().add(chart);

    }

    public final void addPointToSeries(double x, double y, int dataSeriesIndex) {
        addPointToSeries(x, y, dataSeriesIndex, false);
    }

    /**
     * Returns {x values, y values} of equal length for the series, or null when the index is past
     * the end; a negative index throws.
     */
    public final double[][] getSeriesData(int dataSeriesIndex) {
        if(dataSeriesIndex >= dataSeries.size()) {
            return null;
        }
        ObservableList<XYChart.Data<Number, Number>> data = dataSeries.get(dataSeriesIndex).getData();
        double[][] returnValues = new double[2][data.size()];

        for(int i = 0; i < data.size(); i++) {
            returnValues[0][i] = data.get(i).getXValue().doubleValue();
            returnValues[1][i] = data.get(i).getYValue().doubleValue();
        }

        return returnValues;
    }

    /**
     * Null for an index past the end, and also for a series that was never given a name.
     */
    public final String getSeriesName(int dataSeriesIndex) {
        if(dataSeriesIndex >= dataSeries.size()) {
            return null;
        }

        return dataSeries.get(dataSeriesIndex).getName();
    }

    /**
     * The index must name an existing series. When withoutDots is true, the point gets no visible
     * symbol.
     */
    public final void addPointToSeries(double x, double y, int dataSeriesIndex, boolean withoutDots) {
        appendPoint(x, y, dataSeriesIndex, withoutDots);
    }

    public final void addPointToLastSeries(double x, double y, boolean withoutDots) {
        // With only the first series present, this appends to index 0.
        addPointToSeries(x, y, dataSeries.size() - 1, withoutDots);
    }

    /**
     * Unlike the seeded first series, this one is attached to the chart at once, so points added
     * later show straight away.
     */
    public final void addSeries(String name) {
        addDataSeries(name);
        chart.getData().add(dataSeries.get(dataSeries.size() - 1));
    }

    /**
     * Keeps every series attached but empties each, and resets the tracked bounds.
     */
    public final void clearSeriesData() {
        for(int i = 0; i < dataSeries.size(); i++) {
            dataSeries.get(i).getData().clear();
        }
        resetBounds();
    }

    public final void clearSeries() {
        // keeps the first series (emptied) and removes all others
        int i = 0;
        // Index 1 is removed repeatedly while i stays 1. With three series: clear 0, remove 1 (2
        // left), remove 1 (1 left), stop.
        while(i < dataSeries.size()) {
            if (i == 0) {
                dataSeries.get(0).getData().clear();
                i++;
            } else {
                chart.getData().remove(dataSeries.remove(1));
            }
        }
        resetBounds();
    }

    private void resetBounds() {
        // Start values that the next append into an empty series 0 replaces outright.
        minX = Double.MAX_VALUE;
        maxX = Double.MIN_VALUE;
        minY = Double.MAX_VALUE;
        maxY = Double.MIN_VALUE;
    }

    /**
     * Updates the tracked bounds, builds the data point and appends it to the chosen series, then
     * widens the x tick unit when the span has grown too large for it. Whether the bounds are
     * reseeded depends on series 0 being empty, whichever series receives the point.
     */
    private void appendPoint(double x, double y, int dataSeriesIndex, boolean withoutDots) {

        boolean boundsChanged = true;

        if(dataSeries.get(0).getData().size() == 0) {
            minX = x;
            maxX = x;
            minY = y;
            maxY = y;
        } else if(x < minX) {
            minX = x;
        } else if(x > maxX) {
            maxX = x;
        } else {
            boundsChanged = false;
        }

        if(y < minY) {
            minY = y;
        } else if(y > maxY) {
            maxY = y;
        } else {
            boundsChanged = false;
        }

        XYChart.Data<Number, Number> data = new XYChart.Data<>(x, y);
        if(withoutDots) {
            // A zero-size hidden node takes the place of the default symbol, so no dot is drawn
            // for this point.
            Rectangle rect = new Rectangle(0, 0);
            rect.setVisible(false);
            data.setNode(rect);
        }

        dataSeries.get(dataSeriesIndex).getData().add(data);

        // Keeps the x span at about 1000 tick units or fewer. With a tick unit of 5 and a span of
        // 20000 the ratio is 4000, which is over 2000, so the unit becomes 20.
        if(boundsChanged && ((maxX - minX) / xTickAxis.getTickUnit() > 2_000)) {
            xTickAxis.setTickUnit((maxX - minX) / 1000);
        }
    }

    /**
     * Line chart that draws marker overlays in its plot area. Each marker is a Data item whose
     * node is the drawn shape, and that node is added to the plot children.
     */
    public final class MarkerChart<X, Y> extends LineChart {

        private ObservableList<Data<X, Y>> horizontalMarkers;
        private ObservableList<Data<X, Y>> verticalMarkers;
        private ObservableList<Data<X, X>> verticalRangeMarkers;
        private ObservableList<Data<X, Y>> lineMarkers;
        private ObservableList<Integer> positions;

        public MarkerChart(Axis<X> xAxis, Axis<Y> yAxis) {
            super(xAxis,yAxis);
            // The extractor makes a change to an element's watched value fire the list's
            // listeners, so moving a marker relayouts the chart.
            horizontalMarkers = FXCollections.<Data<X, Y>>observableArrayList(data -> new Observable[]{data.YValueProperty()});
            horizontalMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());
            verticalMarkers = FXCollections.<Data<X, Y>>observableArrayList(data -> new Observable[]{data.XValueProperty()});
            verticalMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());
            verticalRangeMarkers = FXCollections.<Data<X, X>>observableArrayList(data -> new Observable[]{data.XValueProperty()});
            verticalRangeMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());

            lineMarkers = FXCollections.<Data<X, Y>>observableArrayList(data -> new Observable[]{data.XValueProperty()});
            lineMarkers = FXCollections.<Data<X, Y>>observableArrayList(data -> new Observable[]{data.YValueProperty()});
            lineMarkers = FXCollections.<Data<X, Y>>observableArrayList(data -> new Observable[]{data.extraValueProperty()});
            lineMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());

            // Each entry is wrapped in a new property object, so only adding or removing entries
            // notifies the listener.
            positions = FXCollections.<Integer>observableArrayList(data -> new Observable[]{new SimpleIntegerProperty(data).asObject()});

            positions.addListener((InvalidationListener) observable -> layoutPlotChildren());
        }

        /**
         * Stores the marker in verticalMarkers, so it is drawn as a full-height line at its x
         * value. Adding the same marker again does nothing, and a null color keeps the line's
         * default stroke.
         */
        public final void addHorizontalMarker(Data<X, Y> marker, Color color) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (verticalMarkers.contains(marker)) return;
            Line line = new Line();
            if(color != null) {
                line.setStroke(color);
            }
            marker.setNode(line);
            getPlotChildren().add(line);
            verticalMarkers.add(marker);
        }

        /**
         * Detaches and clears the node before dropping the marker, so a second call on the same
         * marker changes nothing.
         */
        public final void removeHorizontalMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (marker.getNode() != null) {
                getPlotChildren().remove(marker.getNode());
                marker.setNode(null);
            }
            verticalMarkers.remove(marker);
        }

        public final void addRangeMarker(Data<X,X> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (verticalRangeMarkers.contains(marker)) return;
            Rectangle rectangle = new Rectangle(0,0,0,0);
            rectangle.setStroke(Color.TRANSPARENT);
            // Blue at 20 percent of its opacity, so the data stays visible through the band.
            rectangle.setFill(Color.BLUE.deriveColor(1, 1, 1, 0.2));
            marker.setNode(rectangle);
            getPlotChildren().add(rectangle);
            verticalRangeMarkers.add(marker);
        }

        public final void removeRangeMarker(Data<X,X> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (marker.getNode() != null) {
                getPlotChildren().remove(marker.getNode());
                marker.setNode(null);
            }
            verticalRangeMarkers.remove(marker);
        }

        public final void addLineMarker(Data<X, Y> marker, Color color) {
            Objects.requireNonNull(marker, "the marker must not be null");
            // Repeat additions are ignored; the color is applied as given.
            if (lineMarkers.contains(marker)) return;
            Line line = new Line();
            line.setStroke(color);
            marker.setNode(line);
            getPlotChildren().add(line);
            lineMarkers.add(marker);
        }

        public final void removeLineMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (marker.getNode() != null) {
                getPlotChildren().remove(marker.getNode());
                marker.setNode(null);
            }
            lineMarkers.remove(marker);
        }

        public final void addPosition(Integer position) {
            positions.add(position);
        }

        /**
         * Runs after the base layout has placed the series, and on every marker-list change. It
         * turns marker values into plot coordinates via the axes. The 0.5 offset centres one-pixel
         * strokes on pixel rows. Lines are brought to the front, while range rectangles go to the
         * back behind the data.
         */
        @Override
        protected final void layoutPlotChildren() {
            super.layoutPlotChildren();

            for (Data<X, Y> horizontalMarker : horizontalMarkers) {
                Line line = (Line) horizontalMarker.getNode();
                line.setStartX(0);
                line.setEndX(getBoundsInLocal().getWidth());
                line.setStartY(getYAxis().getDisplayPosition(horizontalMarker.getYValue()) + 0.5);
                line.setEndY(line.getStartY());
                line.toFront();
            }

            for (Data<X, Y> verticalMarker : verticalMarkers) {
                Line line = (Line) verticalMarker.getNode();
                line.setStartX(getXAxis().getDisplayPosition(verticalMarker.getXValue()) + 0.5);
                line.setEndX(line.getStartX());
                line.setStartY(0);
                line.setEndY(getBoundsInLocal().getHeight());
                line.toFront();
            }

            for (Data<X, Y> lineMarker : lineMarkers) {
                Line line = (Line) lineMarker.getNode();
                line.setStartX(getXAxis().getDisplayPosition(lineMarker.getXValue()) + 0.5);
                // The cast requires the extra value to be a double array, as addLineMarker
                // supplies; any other extra value throws a ClassCastException here.
                line.setEndX(getXAxis().getDisplayPosition( ((double[])lineMarker.getExtraValue())[0] ) + 0.5);
                line.setStartY(getYAxis().getDisplayPosition(lineMarker.getYValue()) + 0.5);
                line.setEndY(getYAxis().getDisplayPosition( ((double[])lineMarker.getExtraValue())[1] ) + 0.5);
                line.toFront();
            }

            for (Data<X, X> verticalRangeMarker : verticalRangeMarkers) {
                Rectangle rectangle = (Rectangle) verticalRangeMarker.getNode();
                rectangle.setX(getXAxis().getDisplayPosition(verticalRangeMarker.getXValue()) + 0.5);
                // The rectangle's width is the pixel distance on the x axis between the range's
                // start and end values.
                rectangle.setWidth(getXAxis().getDisplayPosition(verticalRangeMarker.getYValue())
                        - getXAxis().getDisplayPosition(verticalRangeMarker.getXValue()));
                rectangle.setY(0);
                rectangle.setHeight(getBoundsInLocal().getHeight());
                rectangle.toBack();
            }
        }
    }

    public void showLegend(boolean visible) {
        chart.setLegendVisible(visible);
    }
}
