/*
 * Plots a spectrum in a line chart and lays a translucent rectangle over it, which the user drags
 * or resizes by two corner handles to pick a frequency range. Every change to the rectangle's
 * position or size is converted through the axes into data values. Those values update a label,
 * the public freqMin/freqMax and the stored rect bounds. When the chart resizes, the stored bounds
 * are converted back to scene pixels, so the rectangle stays on the same data. Both buttons push
 * freqMin/freqMax to the measurement pane, and setSpectrum replaces the plot and refits the
 * selection to the full data extent.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;
import de.dalrero.mathdsp.mathdsp.MathUtil;

public final class SpectrumRangePane extends AnchorPane{
	
	/**
	 * Selection bounds in axis data units, not pixels: XMin/XMax are frequencies, YMax is the
	 * value at the rectangle's top edge and YMin the value at its bottom edge. rectChangeListener
	 * writes them and chartResizeListener reads them; all are 0 until the rectangle first changes.
	 */
	private double rectXMin = 0;
	private double rectXMax = 0;
	private double rectYMin = 0;
	private double rectYMax = 0;
	
	/**
	 * Latest selected frequency range, written by rectChangeListener and handed to the measurement
	 * pane by both buttons.
	 */
	public double freqMin = 0;
	public double freqMax = 0;
	
	/**
	 * Upper frequency limit checked by every drag handler; the shown code never changes it.
	 */
	private double maxFrequency = 1000000;
	
	
	
	private XYChart.Series<Number, Number> spectrumSeries;
    
	/**
	 * Assigned the constructor's local rectangle once setup is done; it stays null, like the axes
	 * and chart, if the constructor returns early.
	 */
	public Rectangle selectionRect = null;
	private TextArea infoArea;
	Axis<Number> xAxis;
    Axis<Number> yAxis;
    private LineChart<Number, Number> chart;
	
	public SpectrumRangePane(Stage stage, MeasurementPane measurementPane, MeasurementWindowMimetasController fxController, double [] X, double [] Y)
	{
		
		// On mismatched lengths the pane is left empty and no field below is initialised.
		if(!(X.length == Y.length)) {
			System.out.println("lengths of X and Y are not the same");
			return;
		}
		
		
		this.getStyleClass().add("pane");
		
		xAxis = new NumberAxis();   
		yAxis = new NumberAxis();
		chart = new LineChart<Number, Number>(xAxis,yAxis);
		xAxis.setLabel("Frequency [Hz]");
		chart.setTitle("Prerunning");
		
		this.spectrumSeries = new XYChart.Series<>();
        this.spectrumSeries.setName("Spectrum (Abs)");
        // Points are added in array order, each X[i] paired with Y[i].
        for(int i=0;i<X.length;i++)
    		spectrumSeries.getData().add(new XYChart.Data(X[i], Y[i]));
        
        chart.getData().add(spectrumSeries);
        
        Button buttonRunAgain = new Button("Run Again");
        buttonRunAgain.setPrefSize((double)120, (double)40);
        // Pushes the current range to the measurement pane, then calls bCalibrateRangeClick with a
        // null event; the stage stays open.
        buttonRunAgain.setOnAction(e -> {
    		System.out.println("Run Again");
    		measurementPane.setMinFrequency(freqMin);
			measurementPane.setMaxFrequency(freqMax);
    		measurementPane.bCalibrateRangeClick(null);
        	});
        Button buttonOkay = new Button("OK");
        buttonOkay.setPrefSize((double)120, (double)40);
        // Pushes the range, closes the stage and only then calls clearCompensationStage.
        buttonOkay.setOnAction(e -> {
    		measurementPane.setMinFrequency(freqMin);
			measurementPane.setMaxFrequency(freqMax);
			stage.close();
    		measurementPane.clearCompensationStage();
        	});
        
        
        infoArea = new TextArea("Precision : "+measurementPane.getPrecisionText()+"\n"+" Averaging : "+measurementPane.getAveraging()+"\n Steps : "+ measurementPane.getStepsText()  );
        infoArea.setPrefSize((double)180, (double)70);
        infoArea.setEditable(false);
        
        this.setPrefHeight(400);
		this.setPrefWidth(800);
        System.out.println("anchorpane width "+ this.getPrefWidth());
		
        System.out.println("textarea width "+ infoArea.getPrefWidth());
        // 800 - 180 - 40 gives the chart 580 px, leaving room for the right-hand column anchored
        // 10 px from the edge.
        chart.setPrefWidth(this.getPrefWidth()-infoArea.getPrefWidth()-40);
        final Label labelFrequencyInfo = new Label("Label for frequency range");
        
     // a selection rect
        final double selectionSize = 200;
        // Starts at x=200, y=150 with size 200 by 100. The handlers pass these coordinates to
        // sceneToLocal, so they are treated as scene coordinates.
        final Rectangle selectionRect = new Rectangle(selectionSize, 150, selectionSize, selectionSize/2);
         
         // top left resize handle:
         // resize by moving top left point and change x, y of the selection rect
         // so that bottom right point stays at the same place
        final Rectangle resizeHandleNW = new Rectangle(8, 8, Color.WHITESMOKE);
        // Offsetting the 8 px handle by 4 centres it on the top-left corner.
        resizeHandleNW.xProperty().bind(selectionRect.xProperty().subtract(4));
        resizeHandleNW.yProperty().bind(selectionRect.yProperty().subtract(4));
        resizeHandleNW.setStroke(Color.BLACK);
        resizeHandleNW.setStrokeWidth(1);
         
         // bottom right resize handle:
         // resize by moving bottom right point
        final Rectangle resizeHandleSE = new Rectangle(8, 8, Color.WHITESMOKE);
        // x + width - 8 + 4 = x + width - 4, which centres the 8 px handle on the bottom-right
        // corner.
        resizeHandleSE.xProperty().bind(selectionRect.xProperty().add(selectionRect.widthProperty()).subtract(8).add(4));
        resizeHandleSE.yProperty().bind(selectionRect.yProperty().add(selectionRect.heightProperty()).subtract(8).add(4));
        resizeHandleSE.setStroke(Color.BLACK);
        resizeHandleSE.setStrokeWidth(1);
         
         // listen to parent of selection rect (or should this rather be the
         // other way round?) - to make handles follow the selection.
        selectionRect.parentProperty().addListener((obs, oldParent, newParent) -> { 
             for (Shape shape : Arrays.asList(resizeHandleNW, resizeHandleSE)) {
                 if (shape.getParent() != null) {
                     ((Pane) shape.getParent()).getChildren().remove(shape);
                 }
                 ((Pane) newParent).getChildren().add(shape);
             }
         });
         
         // A single holder is shared by all three shapes. It is set when a drag is detected and
         // cleared on release, so only the shape being dragged updates it.
         LocationHolder<Point2D> dragStart = new LocationHolder<>();
         
         makeDraggable(resizeHandleNW, dragStart);
         makeDraggable(resizeHandleSE, dragStart);
         makeDraggable(selectionRect, dragStart);
         
         resizeHandleNW.setOnMouseDragged(ev -> {
        	 
                // Drag events that arrive before a drag is detected are ignored.
                if (dragStart.location == null) return;
                
                // calculate change
                double deltaX = ev.getSceneX() - dragStart.location.getX();
                double deltaY = ev.getSceneY() - dragStart.location.getY();
                
                //Converting the rectangle width and heigth to coordinates and validating the coordinates
                double newX = selectionRect.getX() + deltaX;
                double newY = selectionRect.getY() + deltaY;
                Point2D p00 = new Point2D(newX, newY); 
                // The proposed top-left corner is converted into axis values, through each axis's
                // local coordinates, for the range check below.
                double xx = xAxis.sceneToLocal(p00).getX();
	            double yy = yAxis.sceneToLocal(p00).getY();
	            double xCoordnew = (Double) xAxis.getValueForDisplay(xx);
	            double yCoordnew = (Double) yAxis.getValueForDisplay(yy);
                
                // resize selection rect:
	            if (newX >= 8 && newX <= selectionRect.getX() + selectionRect.getWidth() - 8)
                {
                    // The same check gates both directions: the new corner must map to a positive
                    // frequency below maxFrequency and a positive y value.
                    if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
                    {
		            	selectionRect.setX(newX);
		            	selectionRect.setWidth(selectionRect.getWidth() - deltaX);
		            	    	
                    }
                 }
                if (newY >= 8 && newY <= selectionRect.getY() + selectionRect.getHeight() - 8)
                {
                	if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
		            {
                		selectionRect.setY(newY);
	                    selectionRect.setHeight(selectionRect.getHeight() - deltaY);	
		            }
                }
                // The location is updated even when the resize was rejected, so rejected movement
                // is discarded rather than accumulated.
                dragStart.location = new Point2D(ev.getSceneX(), ev.getSceneY());
            });
         
         resizeHandleSE.setOnMouseDragged(ev -> {
                if (dragStart.location == null) return;
                // calculate change
                double deltaX = ev.getSceneX() - dragStart.location.getX();
                double deltaY = ev.getSceneY() - dragStart.location.getY();
                
                //Converting the rectangle width and heigth to coordinates and validating the coordinates
                double newMaxX = selectionRect.getX() + selectionRect.getWidth() + deltaX;
                double newMaxY = selectionRect.getY() + selectionRect.getHeight() + deltaY;
                Point2D p00 = new Point2D(newMaxX, newMaxY); 
                double xx = xAxis.sceneToLocal(p00).getX();
	            double yy = yAxis.sceneToLocal(p00).getY();
	            double xCoordnew = (Double) xAxis.getValueForDisplay(xx);
	            double yCoordnew = (Double) yAxis.getValueForDisplay(yy);
                // resize selection rect:
	            if (newMaxX >= selectionRect.getX()  && newMaxX <= selectionRect.getParent().getBoundsInLocal().getWidth() - 8)
                {
                    if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
		            {
                    	// x is unchanged, so growing the width moves only the right edge.
                    	selectionRect.setWidth(selectionRect.getWidth() + deltaX);                    	
		            }

                 }
                if (newMaxY >= selectionRect.getY() && newMaxY <= selectionRect.getParent().getBoundsInLocal().getHeight() - 8)
                {
                	if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
		            {
                		selectionRect.setHeight(selectionRect.getHeight() + deltaY);		            	
		            }
                }
                dragStart.location = new Point2D(ev.getSceneX(), ev.getSceneY());
            });
         
         // Moving keeps the size. The horizontal check uses the new top-left corner, while the
         // vertical check uses the new bottom-right corner, so there the right and bottom edges
         // must also map to valid values.
         selectionRect.setOnMouseDragged(ev -> {
                 if (dragStart.location == null) return;
                 // calculate change
                 double deltaX = ev.getSceneX() - dragStart.location.getX();
                 double deltaY = ev.getSceneY() - dragStart.location.getY();
                 
                 //Converting the rectangle width and heigth to coordinates and validating the coordinates
                 double newMinX = selectionRect.getX() + deltaX;
                 double newMaxX = newMinX + selectionRect.getWidth();
                 double newMinY = selectionRect.getY() + deltaY;
                 double newMaxY = newMinY + selectionRect.getHeight();
                 
                 // drag its bounding rectangle:
                 if (newMinX >= 8
                         && newMaxX <= selectionRect.getParent().getBoundsInLocal().getWidth() - 8)
                 {   	
                     Point2D p00 = new Point2D(newMinX, newMinY);
                     
                     double xx = xAxis.sceneToLocal(p00).getX();
                     double yy = yAxis.sceneToLocal(p00).getY();
                     double xCoordnew = (Double) xAxis.getValueForDisplay(xx);
                     double yCoordnew = (Double) yAxis.getValueForDisplay(yy);
                     
                     
                     if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
                     {
                    	 selectionRect.setX(newMinX);                    	 
                     }
                     
                 }
                 if (newMinY >= 8
                         && newMaxY <= selectionRect.getParent().getBoundsInLocal().getHeight() - 8)
                 {
                     
                	 
                	 Point2D p00 = new Point2D(newMaxX, newMaxY); 
                     double xx = xAxis.sceneToLocal(p00).getX();
   	            	 double yy = yAxis.sceneToLocal(p00).getY();
   	            	 double xCoordnew = (Double) xAxis.getValueForDisplay(xx);
   	            	 double yCoordnew = (Double) yAxis.getValueForDisplay(yy);
                     if(xCoordnew > 0 && yCoordnew > 0 && xCoordnew < maxFrequency)
                     {
		                    selectionRect.setY(newMinY);
		            }
		                    
                 }
                 dragStart.location = new Point2D(ev.getSceneX(), ev.getSceneY());
             });
         this.selectionRect = selectionRect;
         // Half-transparent grey, so the spectrum stays visible under the selection.
         selectionRect.setFill(Color.rgb(200,200,200,0.5));
         
	 	//Listener converting the selection rectangle to axis values and updating the label and the stored range
	 	ChangeListener<Number> rectChangeListener = new ChangeListener<Number>() {
            @Override 
            public void changed(ObservableValue<? extends Number> ov, Number oldV, Number newV) {
             	// The top-left corner gives the lower frequency and the larger y value, because
             	// screen y grows downward while axis values grow upward.
             	Point2D coords_00 = new Point2D(selectionRect.getX(),selectionRect.getY());
     			double x = xAxis.sceneToLocal(coords_00).getX();
 	            double y = yAxis.sceneToLocal(coords_00).getY();
 	            double xCoord = (Double) xAxis.getValueForDisplay(x);
 	            double yCoord = (Double) yAxis.getValueForDisplay(y);
             	
             	Point2D point00 = new Point2D(xAxis.localToScene(new Point2D(x,y)).getX(),yAxis.localToScene(new Point2D(x,y)).getY());
             	
     			// The bottom-right corner gives the upper frequency and the smaller y value.
     			Point2D coords_11 = new Point2D(selectionRect.getX()+selectionRect.getWidth(),selectionRect.getY()+selectionRect.getHeight());
     			x = xAxis.sceneToLocal(coords_11).getX();
 	            y = yAxis.sceneToLocal(coords_11).getY();
 	            double xCoord11 = (Double) xAxis.getValueForDisplay(x);
 	            double yCoord11 = (Double) yAxis.getValueForDisplay(y);
             	  
             	  double minX = xCoord;
             	  double minY = yCoord;
             	  double maxX = xCoord11;
             	  double maxY = yCoord11;
             	  // With two decimals, a range from 100 to 5000 shows as "(100.00, 5000.00) Hz".
             	  String s = String.format("(%.2f, %.2f) Hz", minX ,maxX);
             	  labelFrequencyInfo.setText(s);
             	  freqMin = minX;
             	  freqMax = maxX;
             	  // YMin comes from the bottom corner and YMax from the top, matching the inverted
             	  // screen axis.
             	  setRectXMin(xCoord);
        		  setRectXMax(xCoord11);
        		  setRectYMin(yCoord11);
        		  setRectYMax(yCoord);  
            } 
   	     };
   	  //Listener called when chart is resized
   	  ChangeListener<Number> chartResizeListener = new ChangeListener<Number>() {
   		  // This is the inverse of rectChangeListener: stored data bounds become axis display
   		  // positions and then scene coordinates.
   		  public void changed(ObservableValue<? extends Number> o, Number oldVal,	Number newVal) {
   			  //Converting the rectangle coords to chart points and settting the values
   			  double x = xAxis.getDisplayPosition(getRectXMin());
               double y = yAxis.getDisplayPosition(getRectYMax());
               double g = xAxis.localToScene(x, y).getX();
               double h = yAxis.localToScene(x, y).getY();
               // Both corners are converted before any setter runs, because each setter fires
               // rectChangeListener, which overwrites the stored bounds.
               double q = xAxis.getDisplayPosition(getRectXMax());
               double r = yAxis.getDisplayPosition(getRectYMin());                        	              	
               double i = xAxis.localToScene(q, r).getX();
               double j = yAxis.localToScene(q, r).getY();
               // NaN and non-positive results are skipped, leaving that edge where it was.
               if(!Double.isNaN(g))
               {
   	            	if(g > 0)
   	            		selectionRect.setX(g);
               }
               if(!Double.isNaN(h))
               {
   	            	if(h > 0)
   	            		selectionRect.setY(h);
               }
               if(!Double.isNaN(i - g))
               {
   	            	// A size is applied only when it comes out positive.
   	            	if(i > g)
   	            		selectionRect.setWidth(i - g);
               }
               if(!Double.isNaN(j - h))
               {
   	            	if(j > h)
   	            		selectionRect.setHeight(j - h);
               }
            }  
   	  					  };
         //listeners for update the rectagnle and the points when the rectangle postion changes
    	 selectionRect.xProperty().addListener(rectChangeListener);
    	 selectionRect.yProperty().addListener(rectChangeListener);
    	 selectionRect.widthProperty().addListener(rectChangeListener);
    	 selectionRect.heightProperty().addListener(rectChangeListener);
    	 //listeners for update the rectangle size when the size of the chart changes
    	 chart.widthProperty().addListener(chartResizeListener);
    	 chart.heightProperty().addListener(chartResizeListener);    	 
    	 
    	 this.getChildren().add(chart);
    	 this.getChildren().add(selectionRect);
    	 this.getChildren().add(buttonRunAgain);
    	 this.getChildren().add(buttonOkay);
    	 this.getChildren().add(infoArea);
    	 this.getChildren().add(labelFrequencyInfo);
         
         AnchorPane.setTopAnchor(chart, 0.0);
         AnchorPane.setTopAnchor(infoArea, 30.0);
         AnchorPane.setRightAnchor(infoArea, 10.0);
         // Right-hand column stacked with 5 px gaps: Run Again at 30+70+5=105, OK at 105+40+5=150,
         // the label at 150+40+5=195.
         double topOffset = 30+infoArea.getPrefHeight()+5;
         AnchorPane.setTopAnchor(buttonRunAgain, topOffset);
         AnchorPane.setRightAnchor(buttonRunAgain, 10.0);
         topOffset += buttonRunAgain.getPrefHeight()+5;
         AnchorPane.setTopAnchor(buttonOkay, topOffset);
         AnchorPane.setRightAnchor(buttonOkay, 10.0);
         topOffset += buttonOkay.getPrefHeight()+5;
         AnchorPane.setTopAnchor(labelFrequencyInfo, topOffset);
         AnchorPane.setRightAnchor(labelFrequencyInfo, 10.0);
	}
	/**
	 * Marks the start of a drag on the shared holder and clears it on release, so any later drag
	 * events without a new detection are ignored. The cursor is set on the parent, not on the
	 * shape.
	 */
	private static void makeDraggable(Rectangle rect, LocationHolder<Point2D> mouseLocation) {
    	rect.setOnDragDetected(ev -> {
    		rect.getParent().setCursor(Cursor.CLOSED_HAND);
    		mouseLocation.location = new Point2D(ev.getSceneX(), ev.getSceneY());
    	});
          rect.setOnMouseReleased(ev -> {
        	  rect.getParent().setCursor(Cursor.DEFAULT);
        	  mouseLocation.location = null; });
      }
     
      /**
       * A mutable box lets the lambdas share and reassign the drag point, since captured locals
       * must be effectively final.
       */
      static final class LocationHolder<T> {
          T location ;
          
      }
      
     
      public final double getRectXMin() {
  		return this.rectXMin;
  	}
  	public final void setRectXMin(double RectxMinInCoord) {
  		this.rectXMin = RectxMinInCoord;
  		
  	}
  	public final double getRectXMax() {
  		return this.rectXMax;
  	}
  	public final void setRectXMax(double RectxMaxInCoord) {
  		this.rectXMax = RectxMaxInCoord;
  	}
  	public final double getRectYMin() {
  		return this.rectYMin;
  	}
  	public final void setRectYMin(double rectyMinInCoord) {
  		this.rectYMin = rectyMinInCoord;
  	}
  	public final double getRectYMax() {
  		return this.rectYMax;
  	}
  	public final void setRectYMax(double RectyMaxInCoord) {
  		this.rectYMax = RectyMaxInCoord;
  	}
  	
  
  	/**
  	 * X and Y are the top-left corner in data units, with Y as the upper value. The bottom edge is
  	 * Y - heigth, so a height of 40 from Y=50 ends at 10. Both corners are converted to scene
  	 * coordinates before any setter fires rectChangeListener.
  	 */
  	public final void updateSelection(double X, double Y, double width, double heigth)
  	{
  		double xLocal = xAxis.getDisplayPosition(X);
  		double yLocal = yAxis.getDisplayPosition(Y);
        double xScene = xAxis.localToScene(xLocal, yLocal).getX();
        double yScene = yAxis.localToScene(xLocal, yLocal).getY();
        
        xLocal = xAxis.getDisplayPosition(X + width);
  		yLocal = yAxis.getDisplayPosition(Y - heigth);
        double xScene1 = xAxis.localToScene(xLocal, yLocal).getX();
        double yScene1 = yAxis.localToScene(xLocal, yLocal).getY();
        
                 
        // The guards match chartResizeListener: NaN or non-positive positions and non-positive
        // sizes are skipped.
        if(!Double.isNaN(xScene))
            {
	            	if(xScene > 0)
	            		selectionRect.setX(xScene);
            }
            if(!Double.isNaN(yScene))
            {
	            	if(yScene > 0)
	            		selectionRect.setY(yScene);
            }
            if(!Double.isNaN(xScene1 - xScene))
            {
	            	if(xScene1 > xScene)
	            		selectionRect.setWidth(xScene1 - xScene);
            }
           if(!Double.isNaN(yScene1 - yScene))
           {
	            	if(yScene1 > yScene)
	            		selectionRect.setHeight(yScene1 - yScene);
           }
            		
           System.out.println();
  	}
  	
  	/**
  	 * There is no length check here: a shorter Y throws, and extra Y values are ignored. The new
  	 * series gets no name.
  	 */
  	public final void setSpectrum(double [] X, double [] Y)
  	{
  		
  		spectrumSeries = new XYChart.Series<>();
        
        for(int i=0;i<X.length;i++)
        	spectrumSeries.getData().add(new XYChart.Data(X[i], Y[i]));
        
        // This replaces the series at index 0, which the constructor added; it throws if the chart
        // has no series.
        chart.getData().remove(0);
        chart.getData().add(spectrumSeries);
        
        
        
        //fits the selection to the data range whenever the axes are laid out again
        ChangeListener axisChangeListener = new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue)
			{	
				
				// The selection spans the whole data extent. Passing height yMax - yMin makes the
				// bottom edge yMax - (yMax - yMin) = yMin.
				double xMin = MathUtil.min(X);
				double yMax = MathUtil.max(Y);
				
				double xMax = MathUtil.max(X);
				double yMin = MathUtil.min(Y);				
				
				updateSelection(xMin, yMax, xMax-xMin, yMax-yMin);				
			}
		};
		
	    // Axis bounds change when the axes are laid out with the new data, so the fit runs against
	    // the updated scale; the layout requests trigger that pass.
	    xAxis.boundsInLocalProperty().addListener(axisChangeListener);
        yAxis.boundsInLocalProperty().addListener(axisChangeListener);
        chart.requestLayout();
        requestLayout();
  	}

	public final TextArea getInfoArea() {
		return infoArea;
	}
}
