/*
 * A Swing plot component that draws signals as dots and connecting lines inside a margin framed by
 * axes, ticks and labels from the base class, and then draws annotation markers and labelled line
 * segments on top. Per-signal state lives in two forms: the vectors signals, visibleFlags,
 * markerVisibility, lineVisibility and markerPoints must stay index-aligned, while colors, widths,
 * marker sizes and stepping live in maps keyed by the Signal object. paintComponent finds the data
 * range, either automatically with a small padding or from the view rectangle, then paints the
 * background, axes, clipped signals, filled signal-pair bands and finally the annotations. The
 * copy constructor shares these containers by reference, so two plotters built that way draw and
 * edit the same data.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

@SuppressWarnings("serial")
public class Plotter extends BasePlotter
{
	
	private static int initialCount = 0;
	/**
	 * Edge length in pixels of one cell of the marker occupancy grid; at most one dot is drawn per
	 * 3x3 pixel block in each paint.
	 */
	private int cellSize = 3;

	// objects
	//----------------
	private Vector<Marker> markers;
	/**
	 * Straight annotation segments drawn by drawAnnotations; clearSignals leaves them and the
	 * markers in place.
	 */
	private Vector<PlotCurve> lines;
	/**
	 * Entry j belongs to signals.get(j); addSignal and both removeSignal methods keep this vector
	 * aligned with signals.
	 */
	private Vector<Boolean> markerVisibility;
	private Vector<Boolean> lineVisibility;
	
	// margin between the plot and the edge of the window
	// (this is not the plot path margin, but the border margin)
	private static int defaultMargin = 2;
	// minimum size of the compact layout
	private static Dimension compactMinimumSize = new Dimension(10, 10);
	// minimum size of the default layout
	private static Dimension defaultMinimumSize = new Dimension(100, 100);
	
	// the corner offset compensates for cases where a marker / line is
	// right on the borders
	private int offsetXCorrection = -55; 
	/**
	 * Negative values shrink the plot area below the margins: with the default layout a 400 px
	 * high component gives a plot 400 - 30 - 30 = 340 px high. resetLayout sets both offsets to
	 * zero.
	 */
	private int offsetYCorrection = -30;
	
	/**
	 * Dot color per signal, while lineColors holds the connecting-line color; addSignal stores the
	 * same color in both maps.
	 */
	private HashMap<Signal,Color> signalColors;
	private HashMap<Signal,Color> lineColors;
	/**
	 * Lookups in these maps use the Signal object as key, so painting needs an entry for every
	 * signal in the list, as addSignal puts there.
	 */
	private HashMap<Signal,Float> markerSizes;
	private HashMap<Signal,Float> lineWidths;
	// signals whose line is drawn as steps (horizontal first, then vertical)
	private HashSet<Signal> steppedSignals;
	private Vector<Point[]> markerPoints;
	/**
	 * These buffers are reassigned to each visible signal's arrays during range finding and may be
	 * sorted in place in the log-axis branches.
	 */
	private double xValuesBuffer[];
	private double yValuesBuffer[];
	private double scratchValues[];
	// cells of the plot area that already hold a marker
	private boolean[][] occupiedCells;
	private Matrix dataSettings;
	private Matrix gridSettings;

	private JCheckBoxMenuItem gridMenuItem;
	private JCheckBoxMenuItem zoomMenuItem;
	private JCheckBoxMenuItem autoscaleMenuItem;
	private JCheckBoxMenuItem legendMenuItem;
	
	
	/**
	 * Empty constructor
	 * 
	 * create a plotter object with default setting
	 */
	public Plotter()
	{
		// Passing null to initialize leaves the view rectangle all zero, which paintComponent
		// takes as autoscaling.
		super();
		initialize(null);
	}
	
	/**
	 * Constructor
	 * 
	 * Create an empty plotter object with stored plotter settings
	 */
	public Plotter(AppSettings settings)
	{
		super(settings);
		initialize(null);
	}
	
	/**
	 * Constructor
	 * 
	 * Creates an empty plotter object with stored plotter settings and
	 * zoom values
	 */
	public Plotter(double zoomValues[], AppSettings settings)
	{
		super(settings);
		initialize(zoomValues);
	}

	
	/**
	 * Switches to a compact layout: a 10x10 minimum size, 2 px margins, no offsets and no labels,
	 * so the plot fills nearly the whole component.
	 */
	public final void resetLayout()
	{
		setMinimumSize(compactMinimumSize);
		marginLeft = defaultMargin;
		marginTop = defaultMargin;
		offsetXCorrection = 0; 
		offsetYCorrection = 0;
		drawLabels = false;
	}
	
	/**
	 * Creates fresh containers for all per-signal state and registers this component as its own
	 * mouse, motion and wheel listener. The view rectangle comes from zoomValues only when at
	 * least four entries are given; paintComponent reads entries 2 and 3 back as xMax and yMax
	 * rather than as sizes.
	 */
	private void initialize(double zoomValues[])
	{
		signals = new Vector<>();
		markerPoints = new Vector<Point[]>();
		visibleFlags = new Vector<Boolean>();
		lineVisibility = new Vector<Boolean>();
		markerVisibility = new Vector<Boolean>();
		markers = new Vector<Marker>();
		lines = new Vector<PlotCurve>();
		signalColors = new HashMap<Signal,Color>();
		lineColors = new HashMap<Signal,Color>();
		markerSizes = new HashMap<Signal,Float>();
		lineWidths = new HashMap<Signal,Float>();
		steppedSignals = new HashSet<Signal>();
		coordinateSystem = CoordinateSystem.linear;
		plotType = PlotType.PLOT2D;
		setMinimumSize(defaultMinimumSize);
		// The margin can be changed to add some space into the borders
		marginLeft = 45;
		marginTop = 30;
		// axes labels are null by default
		xAxisLabel = null;
		yAxisLabel = null;
		// create the view rectangle			
		if(zoomValues != null && zoomValues.length > 3)
		{
			viewRect = new Rectangle2D.Double(zoomValues[0], zoomValues[1], zoomValues[2], zoomValues[3]);
		}
		else
		{
			// An all-zero rectangle is the marker for autoscaling in paintComponent.
			viewRect = new Rectangle2D.Double(0, 0, 0, 0);
		}
		// create a rectangle to store the selected area for the zoom
		selectionRect = new Rectangle2D.Double(0, 0, 0, 0);
		// add the mouse listener to interact with the plot
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}
	
	/**
	 * This constructor creates a plotter that shares the state of an existing plotter.
	 * @param plotter an existing plotter object
	 */
	public Plotter(Plotter plotter)
	{
		// The delegated constructor builds default containers, and the assignments below replace
		// them with references to the source's objects. Afterwards both plotters see the same
		// signals, maps, vectors and view rectangle. offsetXCorrection and offsetYCorrection are
		// not copied, so they keep their field defaults here.
		this(plotter.settings);
		this.dataSettings = plotter.dataSettings;
		this.gridSettings=plotter.gridSettings;
		this.legendMenuItem=plotter.legendMenuItem;
		this.accessibleContext = plotter.accessibleContext;
		this.backgroundColor = plotter.backgroundColor;
		this.coordinateSystem = plotter.coordinateSystem;
		this.gridMenuItem = plotter.gridMenuItem;
		this.occupiedCells = plotter.occupiedCells;
		this.cellSize = plotter.cellSize;
		this.gridColor = plotter.gridColor;
		this.visibleFlags = plotter.visibleFlags;
		this.lastLabelEnd = plotter.lastLabelEnd;
		this.listenerList = plotter.listenerList;
		this.markers = plotter.markers;
		this.lines = plotter.lines;
		this.mouseButton = plotter.mouseButton;
		this.plotWidth = plotter.plotWidth;
		this.plotHeight = plotter.plotHeight;
		// Margins are copied only when the source is not in the compact layout; otherwise the copy
		// keeps the 45/30 margins set by initialize.
		if(plotter.marginLeft != defaultMargin) this.marginLeft = plotter.marginLeft;
		if(plotter.marginTop != defaultMargin) this.marginTop = plotter.marginTop;
		this.areaColor = plotter.areaColor;
		this.markerPoints = plotter.markerPoints;
		this.scratchValues = plotter.scratchValues;
		this.signalColors = plotter.signalColors;
		this.lineColors = plotter.lineColors;
		this.lineWidths = plotter.lineWidths;
		this.steppedSignals = plotter.steppedSignals;
		this.markerSizes = plotter.markerSizes;
		this.signals = plotter.signals;
		this.lineVisibility = plotter.lineVisibility;
		this.markerVisibility = plotter.markerVisibility;
		this.halfTickWidth = plotter.halfTickWidth;
		this.fullScreen = plotter.fullScreen;
		this.clickToggle = plotter.clickToggle;
		this.dragStart = plotter.dragStart;
		this.lastPoint = plotter.lastPoint;
		this.selectionRect = plotter.selectionRect;
		this.linePosition = plotter.linePosition;
		this.plotType = plotter.plotType;
		this.ui = plotter.ui;
		this.xAxisLabel = plotter.xAxisLabel;
		this.zoomMenuItem = plotter.zoomMenuItem;
		this.xMin = plotter.xMin;
		this.xMax = plotter.xMax;
		this.xValuesBuffer = plotter.xValuesBuffer;
		this.tickX = plotter.tickX;
		this.yAxisLabel = plotter.yAxisLabel;
		this.autoscaleMenuItem = plotter.autoscaleMenuItem;
		this.yMin = plotter.yMin;
		this.yMax = plotter.yMax;
		this.yValuesBuffer = plotter.yValuesBuffer;
		// The shared rectangle is changed in place by setCoordinateSystem and paintComponent, so
		// both plotters see those changes. setZoomValues assigns a new object and separates them.
		this.viewRect = plotter.viewRect;
		this.xAxisTime = plotter.xAxisTime;
		this.yAxisTime = plotter.yAxisTime;
		this.xMajorInterval = plotter.xMajorInterval;
		this.xMinorInterval = plotter.xMinorInterval;
		this.xMajorTicks = plotter.xMajorTicks;
		this.xMinorTicks = plotter.xMinorTicks;
		this.yMajorInterval = plotter.yMajorInterval;
		this.yMinorInterval = plotter.yMinorInterval;
		this.yMajorTicks = plotter.yMajorTicks;
		this.yMinorTicks = plotter.yMinorTicks;
		this.manualTicks = plotter.manualTicks;
	}
	
	/**
	 * Needs at least four entries and replaces the rectangle instead of changing it in place; four
	 * zeros bring back autoscaling.
	 */
	public final void setZoomValues(double[] zoomValues)
	{
		viewRect = new Rectangle2D.Double(zoomValues[0], zoomValues[1], zoomValues[2], zoomValues[3]);
	}

	/**
	 * Add a new signal with a color chosen from the signal count
	 * 
	 * @param data signal to be added
	 */
	public final void addSignal(Signal data)
	{
		// Picks a color from an eight-entry cycle using the current signal count; for example,
		// with three signals already present 3 % 8 = 3 selects steel blue, and the ninth signal
		// wraps around to lime.
		Color color=null;
		switch(signals.size() % 8)
		{
			case 0: color = PlotData.limeColor(); break;
			case 1: color = PlotData.orangeColor(); break;
            case 2: color = PlotData.grayColor(); break;
            case 3: color = PlotData.steelBlueColor(); break;
            case 4: color = PlotData.brownColor(); break;
            case 5: color = PlotData.paleLimeColor(); break;
            case 6: color = PlotData.tanColor(); break;
            case 7: color = PlotData.beigeColor(); break;
		}
		addSignal(data, color);
	}

	/**
	 * add a new signal
	 * 
	 * @param data signal to be added
	 * @param color color of the markers and lines of the signal
	 */
	public final void addSignal(Signal data, Color color)
	{
		// Appends one entry to each aligned vector, so the new signal's index in signals also
		// indexes the visibility flags and markerPoints.
		signals.addElement(data);
		lineVisibility.add(showMarkers);
		markerVisibility.add(showLines);
		// One Point per sample, sized to the signal length at the moment it is added.
		markerPoints.addElement(new Point[data.getLength()]);
		for(int i=0; i<markerPoints.lastElement().length; i++) markerPoints.lastElement()[i] = new Point();
		visibleFlags.addElement(true);
		setSignalAndLineColors(data, color);
		// The style starts from the plotter-wide lineWidth and markerSize fields.
		setSignalStyle(data, lineWidth, markerSize);
	}

	/**
	 * Gives dots and line the same color; setSignalColor and setLineColor change only one of them.
	 */
	public final void setSignalAndLineColors(Signal s, Color c)
	{
		this.signalColors.put(s, c);
		lineColors.put(s, c);
	}
	
	private void setSignalStyle(Signal s, Float lineWidth, Float markerSize)
	{
		lineWidths.put(s, lineWidth);
		markerSizes.put(s, markerSize);
	}

	/**
	 * Wraps the bare y values in a Signal, which gets an automatic color from the cycle.
	 */
	public final void addYValues(double[] yValues)
	{
		addSignal(new Signal(yValues));
	}

	public final void addMarker(Marker m)
	{
		markers.addElement(m);
	}
	
	public final void addMarker(double xValue, double yValue, String label)
	{
		markers.addElement(new Marker(new Point2D.Double(xValue, yValue), label, PlotData.steelBlueColor(), Marker.LineStyle.GESTRICHELT, ""));
	}
	
	public final void clearMarkers()
	{
		markers.removeAllElements();
	}

	/**
	 * On a log axis, if the data minimum and the view's left edge are not positive, the edge is
	 * moved to zero; paintComponent then treats any edge <= 0 as a request to use the smallest
	 * positive sample. An all-zero view rectangle stays all zero, so autoscaling continues.
	 */
	@Override
	public final void setCoordinateSystem(CoordinateSystem csys)
	{
		coordinateSystem = csys;

		// If switching from linear to any other coordinate system, 
		// make sure there are no negative or zero values in the visible data.
		if (csys != CoordinateSystem.linear) {
			if ((csys == CoordinateSystem.xLog) || (csys == CoordinateSystem.doppelLog)) {
				if ((xMin <= 0) && viewRect.getX() <= 0) {
						viewRect.setRect(0, viewRect.getY(), viewRect.getWidth(), viewRect.getHeight());
				}
			}
			if ((csys == CoordinateSystem.yLog) || (csys == CoordinateSystem.doppelLog)) {
				if ((yMin <= 0)) {
						viewRect.setRect(viewRect.getX(), 0, viewRect.getWidth(), viewRect.getHeight());
				}	
			}
		}
	}

	public final Vector<Marker> getMarkers()
	{
		return markers;
	}
	
	public final Color getSignalColor(Signal s)
	{
		return signalColors.get(s);
	}
	
	public final void setSignalColor(Signal s, Color c)
	{
		signalColors.put(s, c);
	}

	/**
	 * Returns the size shared by all signals, or -1 when any differs or there are no signals; for
	 * example sizes 1, 1, 2 give -1 and sizes 1.5, 1.5 give 1.5. Every listed signal needs an
	 * entry in markerSizes, because the Float is unboxed for the comparison.
	 */
	public final Float getCommonMarkerSize()
	{
		float tmpSize=-1;
		for(int i=0;i<getSignals().size();i++)
		{
			if(i==0)
			{
				tmpSize= getMarkerSize((Signal) getSignals().get(i));
			}
			else
			{
				if(getMarkerSize((Signal) getSignals().get(i))!=tmpSize)
				{
					return -1f;
				}
			}
		}
		return tmpSize;
	}
	

	/**
	 * Works like getCommonMarkerSize but over line widths: the shared width, or -1 on any mismatch
	 * or with no signals.
	 */
	public final Float getCommonLineWidth()
	{
		float tmpWidth=-1f;
		for(int i=0;i<getSignals().size();i++)
		{
			if(i==0)
			{
				tmpWidth= getLineWidth((Signal) getSignals().get(i));
			}
			else
			{
				if(getLineWidth((Signal) getSignals().get(i))!=tmpWidth)
				{
					return -1f;
				}
			}
		}
		return tmpWidth;
	}

	public final Float getMarkerSize(Signal s)
	{
		return markerSizes.get(s);
	}
	
	public final void setMarkerSize(Signal s, Float markerSize)
	{
		markerSizes.put(s, markerSize);
	}
	

	public final Float getLineWidth(Signal s)
	{
		return lineWidths.get(s);
	}
	
	public final void setLineWidth(Signal s, Float lineWidth)
	{
		lineWidths.put(s, lineWidth);
	}
	
	public final Color getLineColor(Signal s)
	{
		return lineColors.get(s);
	}
	
	public final void setLineColor(Signal s, Color c)
	{
		lineColors.put(s, c);
	}

	/**
	 * Draws the line of the signal as a staircase: from each point horizontally to the next x,
	 * then vertically to the next y.
	 */
	public final void setStepped(Signal s, boolean stepped)
	{
		// The HashSet ignores a duplicate add, and removing a signal that is not stepped changes
		// nothing.
		if(stepped) steppedSignals.add(s);
		else steppedSignals.remove(s);
	}
	
	/**
	 * The index must be in range; the Signal overload passes indexOf, and its -1 for an unknown
	 * signal makes Vector.set throw.
	 */
	public final void setMarkerVisible(int index, boolean visible)
	{
		markerVisibility.set(index, visible);
		setShowLines(allMarkersVisible());
	}
	
	public final void setMarkerVisible(Signal s, boolean visible)
	{
		setMarkerVisible(signals.indexOf(s), visible);
	}
	
	public final boolean isMarkerVisible(int index)
	{
		return markerVisibility.get(index);
	}
	
	public final boolean isMarkerVisible(Signal s)
	{
		return isMarkerVisible(signals.indexOf(s));
	}	
	
	/**
	 * Returns true for an empty plotter too.
	 */
	public final boolean allMarkersVisible()
	{
		for(int i=0; i<markerVisibility.size(); i++) if(!markerVisibility.get(i)) return false;
		return true;
	}

	/**
	 * The index must be in range, as with setMarkerVisible.
	 */
	public final void setLineVisible(int index, boolean visible)
	{
		lineVisibility.set(index, visible);
		setShowMarkers(allLinesVisible());
	}
	
	public final void setLineVisible(Signal s, boolean visible)
	{
		setLineVisible(signals.indexOf(s), visible);
	}
	
	public final boolean isLineVisible(int index)
	{
		return lineVisibility.get(index);
	}
	
	public final boolean isLineVisible(Signal s)
	{
		return isLineVisible(signals.indexOf(s));
	}
	
	/**
	 * Returns true when there are no signals.
	 */
	public final boolean allLinesVisible()
	{
		for(int i=0; i<lineVisibility.size(); i++) if(!lineVisibility.get(i)) return false;
		return true;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// When a refresh interval is set, paints that come sooner than refreshTime milliseconds
		// after the last drawn one return at once without drawing anything.
		if(refreshTime > 0)
		{
			if(lastUpdateTime > 0 && System.currentTimeMillis() - lastUpdateTime < refreshTime) return;
			lastUpdateTime = System.currentTimeMillis();
		}

		// Calculate height and width of the plot
		int px = (int)getBounds().getHeight()-marginTop + offsetYCorrection;
		int py = (int)getBounds().getWidth()-marginLeft + offsetXCorrection;
		
		// recalculate size of the plotter if the background color has to be redrawn
		if((plotWidth != getBounds().width-marginLeft+offsetXCorrection) || (plotHeight != getBounds().height-marginTop+offsetYCorrection))
		{
			if(!isWidthFixed()) plotWidth = py;
			if(!isHeightFixed()) plotHeight = px;
		}
		// and start paint the window
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// first draw the background of the area around the ticks
		g2d.setColor(backgroundColor);
		// Adding the margin and subtracting the offset back gives the full component size, so this
		// fills the whole background.
		g2d.fillRect(0,0,py + marginLeft-offsetXCorrection, px + marginTop-offsetYCorrection);

		// and then fill the plot area with the given backround color
		g2d.setColor(areaColor);
		g2d.fillRect(marginLeft, marginTop, plotWidth, plotHeight);

		// determine if autozoom should be applied
		// this is the case if the view rectangle is empty
		boolean autozoom = false;
		// An all-zero view rectangle means the axis range is derived from the data.
		if(viewRect.getHeight() == 0 && viewRect.getWidth() == 0 && viewRect.getX() == 0 && viewRect.getY() == 0)
		{
			autozoom = true;
		}
		// check the empty condition; this means: if the currently visible signals are all empty
		// or if there are no visible signals
		boolean empty = true;			
		// empty stays true when no signal is visible or every visible signal has no samples; in
		// that case the 0..10 default ranges below are used.
		try
		{
			for(int k=0; k<signals.size(); ++k)
			{
				if(visibleFlags.get(k)==true) 
				{
					if(((Signal) signals.get(k)).getLength() != 0)
					{
						empty=false;
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.out.println(signals.firstElement());
		}
		if(signals.size() != 0 && empty != true)
		{
			// first run through data to find min/max values
			if(viewRect.getHeight() == 0 && viewRect.getWidth() == 0 && viewRect.getX() == 0 && viewRect.getY() == 0)
			{
				// reset the min/max values
				yMin = Double.POSITIVE_INFINITY;
				xMin = Double.POSITIVE_INFINITY;
				yMax = Double.NEGATIVE_INFINITY;
				xMax = Double.NEGATIVE_INFINITY;
				for(int j = 0; j<signals.size(); j++)
				{
					if(visibleFlags.get(j) == true)
					{
						xValuesBuffer = ((Signal) signals.get(j)).getX();
						yValuesBuffer = ((Signal) signals.get(j)).getY();
						// run over all elements
						for(int k=0; k<xValuesBuffer.length; k++)
						{
							// update the min/max values
							if(!Double.isNaN(xValuesBuffer[k]) && !Double.isInfinite(xValuesBuffer[k]))
							{
								if(xMin > xValuesBuffer[k]) xMin = xValuesBuffer[k];	
								if(xMax < xValuesBuffer[k]) xMax = xValuesBuffer[k];
							}
							if(!Double.isNaN(yValuesBuffer[k]) && !Double.isInfinite(yValuesBuffer[k]))
							{
								if(yMin > yValuesBuffer[k]) yMin = yValuesBuffer[k];	
								if(yMax < yValuesBuffer[k]) yMax = yValuesBuffer[k];
							}
						}
						// A log axis cannot start at or below zero. The current signal's x values
						// are sorted and the first positive one becomes xMin; for example {-1, 0,
						// 2, 5} gives xMin = 2.
						if((coordinateSystem == CoordinateSystem.xLog) || (coordinateSystem == CoordinateSystem.doppelLog))
						{
							// On a log axis the lower limit must be positive. getX returns a copy,
							// so sorting the buffer leaves the signal's own data in order.
							if((xMin <= 0))
							{
								Arrays.sort(xValuesBuffer);
								for(int k=0;k<xValuesBuffer.length; k++)
								{
									if(xValuesBuffer[k] > 0)
									{
										xMin = xValuesBuffer[k];
										break;
									}
								}
							}
						}
						if(coordinateSystem == CoordinateSystem.yLog || coordinateSystem == CoordinateSystem.doppelLog)
						{
							if((yMin <= 0))
							{
								Arrays.sort(yValuesBuffer);
								for(int k=0; k<yValuesBuffer.length; k++)
								{
									if(yValuesBuffer[k] > 0)
									{
										yMin = yValuesBuffer[k];
										break;
									}
								}
							}
						}
					}
				}
				// save the true max and min for autozoom
				lastXValue = xMin;
				lastMaxValue = xMax;
				lastYValue = yMin;
				lastMinValue = yMax;
				// add a range of 2% at each end of the axes
				if(coordinateSystem == CoordinateSystem.linear)
				{
					double xMargin = Math.abs(xMax-xMin);
					double yMargin = Math.abs(yMax-yMin);
					xMin -= xMargin*0.02;
					xMax += xMargin*0.02;
					yMin -= yMargin*0.02;
					yMax += yMargin*0.02;
				}
				else if(coordinateSystem == CoordinateSystem.xLog)
				{
					double yMargin = Math.abs(yMax-yMin);
					yMin -= yMargin*0.02;
					yMax += yMargin*0.02;
					double factor = Math.pow(xMax/xMin, 0.02);
					xMin = xMin/factor;
					xMax = xMax*factor;
				}
				else if(coordinateSystem == CoordinateSystem.yLog)
				{
					double xMargin = Math.abs(xMax-xMin);
					double factor = Math.pow(yMax/yMin, 0.02);
					xMin -= xMargin*0.02;
					xMax += xMargin*0.02;
					yMin = yMin/factor;
					yMax = yMax*factor;
				}
				else if(coordinateSystem == CoordinateSystem.doppelLog)
				{
					double factorX = Math.pow(xMax/xMin, 0.02);
					double factorY = Math.pow(yMax/yMin, 0.02);
					xMin = xMin/factorX;
					xMax = xMax*factorX;
					yMin = yMin/factorY;
					yMax = yMax*factorY;
				}
			}
			else
			// use the given view rectangle
			{
				// With a fixed view on a log x axis, a left edge <= 0 is replaced by the smallest
				// positive x among the visible signals, and that value is stored back into the
				// rectangle.
				if((coordinateSystem == CoordinateSystem.xLog) || (coordinateSystem == CoordinateSystem.doppelLog))
				{
					if(viewRect.getX() <= 0)
					{
						double tempXMin = Double.MAX_VALUE;
						for(int j = 0; j<signals.size(); j++)
						{
							if(visibleFlags.get(j) == true)
							{
								xValuesBuffer = ((Signal) signals.get(j)).getX();
								Arrays.sort(xValuesBuffer);
								for(int k=0;k<xValuesBuffer.length; k++)
								{
									if(xValuesBuffer[k] > 0)
									{
										xMin = xValuesBuffer[k];
										break;
									}
								}
								if(tempXMin >= xMin)
								{
									tempXMin = xMin;
								}
							}
						}
						viewRect.setRect(tempXMin, viewRect.getY(), viewRect.getWidth(), viewRect.getHeight());
					}
				}

				if((coordinateSystem == CoordinateSystem.yLog) || (coordinateSystem == CoordinateSystem.doppelLog))
				{
					if((viewRect.getY() <= 0) )
					{
						double tempYMin = Double.MAX_VALUE;
						for(int j = 0; j<signals.size(); j++)
						{
							if(visibleFlags.get(j) == true)
							{
								yValuesBuffer = ((Signal) signals.get(j)).getY();
								Arrays.sort(yValuesBuffer);
								for(int k=0; k<yValuesBuffer.length; k++)
								{
									if(yValuesBuffer[k] > 0)
									{
										yMin = yValuesBuffer[k];
										break;
									}
								}
								if(tempYMin >= yMin)
								{
									tempYMin = yMin;
								}
							}
						}
						viewRect.setRect(viewRect.getX(), tempYMin, viewRect.getWidth(), viewRect.getHeight());
					}
				}
				// The rectangle's x and y are the axis minima, and its width and height fields are
				// read as the maxima, not as extents.
				xMin = viewRect.getX();
				yMin = viewRect.getY();
				xMax = viewRect.getWidth();
				yMax = viewRect.getHeight();
			
				// Widens the recorded extremes with each visible signal's own limits, so they span
				// all the data even while zoomed in.
				for(int j = 0; j<signals.size(); j++)
				{
					if(visibleFlags.get(j) == true)
					{
						double val = ((Signal) signals.get(j)).getMinX();
						if(val < lastXValue) lastXValue = val;
						val = ((Signal) signals.get(j)).getMaxX();
						if(val > lastMaxValue) lastMaxValue = val;
						for(double y : ((Signal) signals.get(j)).getY()) if(y < lastYValue && !Double.isInfinite(y)) lastYValue = y;
						val = ((Signal) signals.get(j)).getMaxY();
						if(val > lastMinValue) lastMinValue = val;
					}
				}
			}
			// A zero-width x range is widened by 10% of its value on each side; for example 5..5
			// becomes 4.5..5.5. The next check turns 0..0, which this step cannot widen, into
			// 0..1.
			if(xMin == xMax)
			{
				xMin = xMin - Math.abs(xMin*0.1);
				xMax = xMax + Math.abs(xMax*0.1);
			}

			if(xMin == 0 && xMax == 0)
			{
				xMax = 1;
			}

			// A zero-height y range is widened around its value, and a range of 0..0 becomes
			// -1..1.
			if(yMin == yMax)
			{
				yMin = yMin - Math.abs(yMin*0.1);
				yMax = yMax + Math.abs(yMin*0.1);
			}
			if(yMin == 0 && yMax == 0)
			{
				yMin = -1;
				yMax = 1;
			}
		}
		else
		{
			// With nothing to show, both axes default to 0..10.
			xMin = 0;
			lastXValue = 0;
			xMax = 10;
			lastMaxValue=0;
			yMin = 0;
			lastYValue = 0;
			yMax = 10;
			lastMinValue=0;
		}

		if(autozoom)
		{
			pendingYMax = xMin;
			pendingXMin = xMax;
			pendingYMin = yMin;
			pendingXMax = yMax;
		}

        // Draws the Axes and the Ticks on the Axes, this contains also the grid lines
        drawCaption(g2d);
        drawTicks(g2d);
        drawAxisLabels(g2d);

		// The reactance grid is drawn only in the double-log system and only when showLCGrid is
		// set.
		if(showLCGrid && coordinateSystem == CoordinateSystem.doppelLog)
		{
			drawReactanceGrid(g2d);
		}
		// set the clipping region to the plot area and draw in it
		g.setClip(marginLeft, marginTop, plotWidth, plotHeight);

		// Labelled block, so a plot size too small for the grid skips the signals and pair bands
		// but still draws the annotations and border.
		drawSignals:
		{
			try
			{
				// Sized (plotWidth + cellSize) / cellSize so that a point on the right or bottom
				// edge still has a cell: a width of 300 gives 101 columns, and pixel 300 falls
				// into column 100. A width of -6 or less gives a negative size and throws.
				occupiedCells = new boolean[(plotWidth+cellSize)/ cellSize][(plotHeight+cellSize)/ cellSize];
			}
			catch(NegativeArraySizeException e)
			{
				break drawSignals;
			}

	        // Signals are painted from last to first, so the first signal's lines end up on top.
	        // Dots of the later-added signals claim grid cells first, and earlier signals' dots in
	        // the same cells are skipped.
	        for(int j=signals.size()-1; j>=0; j--)
			{
				// The stroke is set even for hidden signals, so every signal needs a lineWidths
				// entry.
				g2d.setStroke(new BasicStroke(lineWidths.get(signals.get(j))));
				if(visibleFlags.get(j) == true){
					double[] xValues = ((Signal) signals.get(j)).getX();
					double[] yValues = ((Signal) signals.get(j)).getY();
					// draw the curve M (markers) and L (lines)
						g2d.setColor(signalColors.get(signals.get(j)));
						if(markerVisibility.get(j) == true)
							for(int i=0; i<xValues.length; i++)
							{
								Point point = dataToPixel(xValues[i], yValues[i]);
								// Dots outside the plot area are skipped; this also keeps the grid
								// indices below in range.
								if (point.getX() - marginLeft < 0) continue;
								if (point.getY() - marginTop < 0) continue;
								if (point.getX() - marginLeft > plotWidth) continue;
								if (point.getY() - marginTop > plotHeight) continue;
								// A marker size of 1 gives a 4 px dot, and each 0.1 above it adds
								// 1 px; for example 1.5 gives 4 + 5 = 9 px.
								int width=4+Math.round(10*(markerSizes.get(signals.get(j))-1)); 
									// Only the first dot to land in a cell is drawn, which thins
									// out dense data.
									if(	occupiedCells[((int) (point.getX()-marginLeft))/ cellSize][((int) (point.getY()-marginTop))/ cellSize] == false)
									{
										g2d.fillOval((int)point.getX() - width/2,
										           (int)point.getY() - width/2,
										           width,
										           width);
										occupiedCells[((int) (point.getX()-marginLeft))/ cellSize][((int) (point.getY()-marginTop))/ cellSize] = true;
									}
							}
						if(lineVisibility.get(j))
						{
							// this draws the real connect-the-dots curve
							g2d.setColor(lineColors.get(signals.get(j)));
							// Consecutive samples are joined without a bounds check; the clip set
							// above cuts off any part outside the plot area.
							for(int i=1; i<xValues.length; i++)
							{
								//Converts a 2D Point in the Coordinate Systems, to a Point for the Pixels on the Screen
								Point last_point = dataToPixel(xValues[i-1], yValues[i-1]);
								Point point = dataToPixel(xValues[i], yValues[i]);
								// A stepped signal is drawn as a horizontal run at the previous y
								// and then a vertical rise; for example pixels (0,1) to (2,3)
								// become (0,1)-(2,1) and (2,1)-(2,3).
								if(steppedSignals.contains(signals.get(j)))
								{
									g2d.drawLine((int)last_point.getX(),(int)last_point.getY(),(int)point.getX(),(int)last_point.getY());
									g2d.drawLine((int)point.getX(),(int)last_point.getY(),(int)point.getX(),(int)point.getY());
								}
								else
									g2d.drawLine((int)last_point.getX(),(int)last_point.getY(),(int)point.getX(),(int)point.getY());
							}
						}
				}
			}

			// Each pair is filled as one polygon: the first signal's points in order, then the
			// second signal's points reversed. For samples A1..An and B1..Bm this gives the
			// outline A1..An, Bm..B1, which closes the band between the two curves.
			if(!signalPairs.isEmpty())
			{
				for(int i=0;i<signalPairs.size();i++){
				  	double[] xPlotValues = MathUtil.concat(signalPairs.get(i)[0].getX(), MathUtil.reverse(signalPairs.get(i)[1].getX()));
				  	double[] yPlotValues = MathUtil.concat(signalPairs.get(i)[0].getY(), MathUtil.reverse(signalPairs.get(i)[1].getY()));
				  	int[] xValues = new int[xPlotValues.length];
				  	int[] yValues = new int[xPlotValues.length];
				  	for(int k=0;k<xPlotValues.length;k++)
				  	{
				  		Point p = dataToPixel(xPlotValues[k], yPlotValues[k]);
				  		xValues[k] = (int) p.getX();
				  		yValues[k] = (int) p.getY();
				  	}
				    g2d.fillPolygon(xValues, yValues, xValues.length);
				}
			}
		}
        drawAnnotations(g2d);
		if(selected) drawBorder(g);
	}

	/**
	 * While there are markers or lines, label text is drawn with the font rotated by -π/8, so it
	 * slants upward to the right. The identity transform at the end undoes this.
	 */
	private void drawAnnotations(Graphics2D g2d)
	{
		if(markers.size() > 0 || lines.size() > 0)
		{
			AffineTransform at = new AffineTransform();
			at.rotate(-Math.PI/8);
			g2d.setFont(g2d.getFont().deriveFont(at));	
		}
		for(int i = 0; i < markers.size(); i++)
		{
			g2d.setColor(markers.get(i).getColor());
			g2d.setStroke(markers.get(i).getStroke());
			// The marker's vertical and horizontal guide lines are drawn only when the coordinate
			// lies strictly inside the axis range. An infinite coordinate draws no guide line on
			// that axis and puts the label at the middle of the plot on that axis instead.
			lastPoint = dataToPixel(markers.get(i).getLocation().getX(), markers.get(i).getLocation().getY());
			if(!Double.isInfinite(markers.get(i).getLocation().getX()))
			{
				if(markers.get(i).getLocation().getX() < xMax && markers.get(i).getLocation().getX() > xMin)
					g2d.drawLine((int)lastPoint.getX(), marginTop, (int)lastPoint.getX(), marginTop + plotHeight);
			}
			else
			{
				lastPoint.setLocation(marginLeft + plotWidth/2, lastPoint.getY());
			}
			if(!Double.isInfinite(markers.get(i).getLocation().getY()))
			{
				if(markers.get(i).getLocation().getY() < yMax && markers.get(i).getLocation().getY() > yMin)
					g2d.drawLine(marginLeft, (int)lastPoint.getY(), marginLeft + plotWidth, (int)lastPoint.getY());
			}
			else
			{
				lastPoint.setLocation(lastPoint.getX(), marginTop + plotHeight/2);
			}
			// The small box and leader line at the label are drawn with a 5 px stroke.
			Stroke bs3 = new BasicStroke(5);
			g2d.setStroke(bs3);
			// A label is drawn only when the point lies strictly inside the plot area and has a
			// name; the text sits 20 px right and 20 px up, joined by a leader line.
			if(lastPoint.getX() < marginLeft + plotWidth && lastPoint.getX() > marginLeft && lastPoint.getY() < marginTop + plotHeight && lastPoint.getY() > marginTop && markers.get(i).getName() != null)
			{
				g2d.drawRect((int)lastPoint.getX()-2, (int)lastPoint.getY()-2, 4, 4); 
				g2d.drawString(markers.get(i).getName(), (int)(lastPoint.getX()+20), (int)(lastPoint.getY()-20));
				g2d.drawLine((int)lastPoint.getX(), (int)lastPoint.getY(), (int)(lastPoint.getX()+20), (int)(lastPoint.getY()-20));
			}
		}
		// Each annotation segment is drawn with its own stroke, and its name is placed at the
		// midpoint; for example pixels (100,200) to (300,100) give a midpoint of (200,150) and
		// text at (220,130).
		for(int i = 0; i < lines.size(); i++)
		{
			g2d.setColor(lines.get(i).getColor());
			g2d.setStroke(lines.get(i).getStroke());
			Point start = dataToPixel(lines.get(i).getStartPoint().getX(), lines.get(i).getStartPoint().getY());
			Point end = dataToPixel(lines.get(i).getEndPoint().getX(), lines.get(i).getEndPoint().getY());
			g2d.drawLine((int)start.getX(), (int)start.getY(), (int)end.getX(), (int)end.getY());
			Stroke bs3 = new BasicStroke(1);
			g2d.setStroke(bs3);
			start.setLocation(start.getX()+(end.getX()-start.getX())*(0.5), start.getY()+(end.getY()-start.getY())*(0.5)); 
			g2d.drawString(lines.get(i).getName(), (int)(start.getX()+20), (int)(start.getY()-20));
			g2d.drawLine((int)start.getX(), (int)start.getY(), (int)(start.getX()+20), (int)(start.getY()-20));
		}
		if(markers.size() > 0 || lines.size() > 0)
		{
			AffineTransform at = new AffineTransform();
			g2d.setFont(g2d.getFont().deriveFont(at));
		}
	}

	// *************************** DRAWING RANGEMARKS **********************************************
	public final void drawRangeMark(Graphics g, double xstart, double xend){
		Point2D start = dataToPixel(xstart,yMax);
		Point2D end = dataToPixel(xend,yMin);
	   	double x = (int)start.getX();
	   	double width = (int)end.getX();
	   	int y = (int) start.getY()-5;
	   	int height = (int) end.getY()-marginTop+10;
		Rectangle rangemark = new Rectangle((int)x,y,(int)(width-x),height);
		
		g.setColor(Color.PINK);
		((Graphics2D)g).setStroke(new BasicStroke(3));
		
		g.drawRect(rangemark.x+2, rangemark.y, rangemark.width, rangemark.height);
	}

	// **************************** INTERFACES *******************************************************
	@Override
	public final void removeSignal(int index)
	{
		// Vector.remove throws for an index out of range. The same index is then removed from each
		// aligned vector so the rest stay in step.
		Object data = signals.remove(index);
		signalColors.remove(data);
		lineColors.remove(data);
		markerPoints.remove(index);
		visibleFlags.remove(index);
		lineVisibility.remove(index);
		markerVisibility.remove(index);
		if(data instanceof Signal){
			removeSignalPairs((Signal) data);
		}
	}

	public final void removeSignal(Signal data)
	{
		int s;
		// A signal that is not in the list is ignored.
		if((s = signals.indexOf(data)) != -1)
		{
			signals.remove(s);
			signalColors.remove(data);
			lineColors.remove(data);
			markerPoints.remove(s);
			visibleFlags.remove(s);
			lineVisibility.remove(s);
			markerVisibility.remove(s);
			removeSignalPairs(data);
		}
	}

	/**
	 * Finds every pair that contains the signal, using equals, and removes them from the highest
	 * index down so the remaining indices stay valid; for example matches [1, 3] remove index 3
	 * first and then index 1.
	 */
	private void removeSignalPairs(Signal s) {
		if(signalPairs.isEmpty()) return;
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for(int i=0; i < signalPairs.size(); i++)
		{
			if(signalPairs.get(i)[0].equals(s) || signalPairs.get(i)[1].equals(s))
			{
				indexes.add(i);
			}
		}
		if(indexes.isEmpty()) return;
		for(int i = indexes.size(); i > 0; i--){
			signalPairs.remove((int) indexes.get(i-1));
		}
	}

	/**
	 * Clears the signal data and pair bands only; markers and annotation lines stay.
	 */
	@Override
	public final void clearSignals()
	{
		signalColors.clear();
		lineColors.clear();
		signals.removeAllElements();
		markerPoints.removeAllElements();
		visibleFlags.removeAllElements();
		lineVisibility.removeAllElements();
		markerVisibility.removeAllElements();
		signalPairs.clear();
	}

	@Override
	public final int getMaxHeight()
	{
		// Uses the same formula paintComponent uses for the plot height when the height is not
		// fixed.
		return getBounds().height + offsetYCorrection - marginTop;
	}

	@Override
	public final int getMaxWidth()
	{
		// The width counterpart of getMaxHeight.
		return getBounds().width + offsetXCorrection - marginLeft;
	}
}
