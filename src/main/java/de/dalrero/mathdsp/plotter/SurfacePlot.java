/*
 * Draws a two-dimensional color map on a Swing plotting component. The data come in one of two
 * forms. A rasterized grid Matrix keeps x values in row 0 and y values in column 0, both from
 * index 1, with z values in the inner cells. Scattered point matrices with x, y and z columns are
 * kept in the inherited signals vector instead. Each data-changing entry point ends in
 * updateColors, which finds the z range, sets the ColorScale range and fills cellColors with one
 * color per grid cell or per scattered point. paintComponent then reads data, signals and
 * cellColors to draw the cells and calls drawAxes for the color bar. addData and paintComponent
 * synchronize on the instance, and static helpers build grid matrices in the header-row and
 * header-column layout.
 */
package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Axis ranges, viewRect, margins, dataToPixel and the tick, caption and axis-label drawing come
 * from BasePlotter; this class adds the z-to-color mapping, the cell painting and the color bar.
 */
public class SurfacePlot extends BasePlotter {
   
   // z view type definitions
   public static enum ViewType {
      /**
       * Each constant picks which quantity of each spectrum the spectrum constructor writes into
       * the z cells; electrodeArray has no case in that switch, so its z cells keep the NaN values
       * that createEmptyGrid puts there.
       */
      abs,phaseDegree,real,imag,dAbsPercent,dAbsPercentAbs,electrodeArray
   }

   /**
    * The returned text serves as both the tooltip and the caption in the spectrum constructor; any
    * constant without a case gets the placeholder text.
    */
   public static String describeViewType(ViewType type) {
      switch(type) {
         case abs:
            return "absolute values over time in seconds";
         case phaseDegree:
            return "phase values in degree over time in seconds";
         case real:
            return "real parts over time in seconds";
         case imag:
            return "imaginary parts over time in seconds";
         case dAbsPercent:
            return "relative change (%) of absolute values compared to first spectrum over time in seconds";
         case dAbsPercentAbs:
            return "relative change (%) of absolute values compared to first spectrum over time in seconds (Absolute)";
         case electrodeArray:
            return "absolute values of an electrode array";
         default:
            return "???";
      }
}
   
   // ColorMaps 
   private ColorScale colorScale = new ColorScale(0, 10, ColorMap.blueRed);   
   
   // field for background- and cell-colors
   private Color backgroundColor2 = Color.black;
   private boolean legendVisible;
   // label of the color bar (z axis), drawn above it
   private String zAxisLabel = null;
   /**
    * In rasterized mode the cell for data row j and column i is at [j-1][i-1]. In scattered mode
    * each point has its own row, in signal-then-row order, and only column 0 is used. The array
    * may be larger than needed because updateColors reuses any buffer that is big enough.
    */
   private Color[][] cellColors = null;
   
   // raw data for the surface/matrix plot
   public Matrix data = null;
   // Flag indicating that the grid is a valid rectangular grid
   private boolean dataIsRasterized = false;
   // data point index for accessing in cell-color matrix 
   private int pointIndex;

   // flag to indicate reduction behaviour for identical entries
   private boolean keepMaxOnDuplicate = true;
   
   // flag to indicate if z-limits are set manually
   boolean autoZLimits = true;
   
   //flag to indicate log scale for color levels
   private boolean zLogColor = false;
   
   // Axis variables 
   private boolean zLogScale = false;
   
   // cell dimensions for simple pixel based representation
   private int columnCount = 1;
   /**
    * columnCount and rowCount are only computed in the scattered branch of updateCellSize, where
    * they count the distinct x and y values.
    */
   private int rowCount = 1;
   /**
    * Pixel size of one cell, recomputed by updateCellSize on every paint; it also sets the
    * thickness of the gray strips that cover cells spilling past the plot area.
    */
   private int cellWidth = 20;
   private int cellHeight = 20;
   
   /**
    * Color range of the map and the end labels of the color bar. updateColors overwrites these
    * from the data while autoZLimits is true; setZLimits sets them by hand.
    */
   double zMin;
   double zMax;
   
   // number of ticks on the color bar
   int tickCount;
   
   // draw edge around the colored squares
   private boolean drawEdges = false;
   
   // margins - the normal sizes
   private int rightMargin = 100;
   /**
    * rightMargin and bottomMargin are subtracted from the component size to get the plot area, and
    * the color bar is drawn inside rightMargin, 50 pixels right of the plot area.
    */
   private int bottomMargin = 30;

   /**
    * Default constructor
    */
   @SuppressWarnings("LeakingThisInConstructor")
   public SurfacePlot() {
      // Gives the no-argument instance a small placeholder data matrix and a color array, so code
      // that reads data or cellColors before real data arrive does not meet null.
      initDefaults();      
   }
   
   /**
    * Default constructor for local applications
    * @param bioImpProperties
    */
   @SuppressWarnings("LeakingThisInConstructor")
   private SurfacePlot(AppSettings bioImpProperties) {
      // The settings object goes to BasePlotter; this private constructor is only reached from the
      // copy constructor.
      super(bioImpProperties);
      initDefaults();
   }
   
   /**
    * Initializing
    */
   private void initDefaults() {
      // visibleFlags gets one more TRUE entry each time setData, addData or addSignal runs.
      visibleFlags = new Vector<>();
      visibleFlags.add(Boolean.TRUE);
      plotType = PlotType.SURFACEPLOT;
      dataIsRasterized = true;
      // A 2x2 matrix is the smallest grid layout: one header row, one header column and a single z
      // cell.
      data = new Matrix(2, 2);
      cellColors = new Color[1][1];
      tickCount = 5;
   }
   
   public SurfacePlot(Matrix data, boolean dataIsRasterized) {
      this(data, true, null);
   }
   
   /** Surface Plot for 3d matrix
    * 
    */
   @SuppressWarnings("LeakingThisInConstructor")
   public SurfacePlot(Matrix data, boolean dataIsRasterized, AppSettings bioImpProperties) { 
      // settings may be null here when the two-argument constructor delegates to this one.
      super(bioImpProperties);
      
      // Besides registering the mouse listeners, initListeners resets the coordinate system to
      // linear and sets up visibleFlags, plotType and tickCount, so it has to run before the
      // fields below are set.
      initListeners();
      
      // In rasterized mode the ranges come from the header row and column, skipping the corner
      // cell at index 0. For example, a header row of x values 0.0, 0.5 and 1.0 gives xMin 0.0 and
      // xMax 1.0.
      if (dataIsRasterized) {
         this.data = data;
         this.dataIsRasterized = true;
         yMax = MathUtil.max(MathUtil.subArray(this.data.getColumn(0), this.data.getRowCount()-1, 1));
         yMin = MathUtil.min(MathUtil.subArray(this.data.getColumn(0), this.data.getRowCount()-1, 1));
         xMax = MathUtil.max(MathUtil.subArray(this.data.getRow(0), this.data.columnCount()-1, 1));
         xMin = MathUtil.min(MathUtil.subArray(this.data.getRow(0), this.data.columnCount()-1, 1));
      } else {
         // In scattered mode the whole matrix becomes the first signal: column 0 holds x, column 1
         // holds y and column 2 holds z.
         this.dataIsRasterized = false;
         signals = new Vector<>();
         signals.add(data);
         xMax = MathUtil.max(data.getColumn(0));
         xMin = MathUtil.min(data.getColumn(0));
         yMax = MathUtil.max(data.getColumn(1));
         yMin = MathUtil.min(data.getColumn(1));
      }
      
      // This call must come after data or signals and dataIsRasterized are set, because
      // updateColors branches on the flag and reads whichever source it names.
      updateColors();

   }
   
   
   /**
    * 
    * @param specs    Vector of Freqeuncy Spectra
    * @param type     data type specifier
    * 
    * Display a surface plot of a number of frequency spectra in time response
    * mode on the x axis: time in seconds, on the y-axis frequency in hertz
    */
   public SurfacePlot(FrequencySpectrum[] specs, SurfacePlot.ViewType type) {
      // This constructor takes no settings, so BasePlotter is built with its no-argument
      // constructor. initListeners resets coordinateSystem to linear, so the yLog assignment on
      // the next line has to follow it.
      initListeners();
      // set the coordinate system appropriate for the application
      this.coordinateSystem = CoordinateSystem.yLog;
      // we always use rasterized data as the spectra are frequency-rasterized
      this.dataIsRasterized = true;

      // create a plotter data matrix and fill him with some values
      FrequencySpectrum firstSpectrum;
      // x dimension = number of spectra and y dimension = number of phasors. The grid therefore
      // has one column per spectrum and one row per frequency, plus the header row and column,
      // with every z cell NaN. Every spectrum is expected to have as many phasors as the first,
      // and an empty array fails at specs[0].
      this.data = createEmptyGrid(specs.length, (firstSpectrum = specs[0]).phasors.length);
      // The earliest timestamp becomes time zero, and its array index marks the reference spectrum
      // for the percentage views. With timestamps of 1000, 400 and 700 ms, startTime is 400 and
      // index is 1, so the header times become 0.6, 0.0 and 0.3 s.
      long startTime = specs[0].timeStamp.getTime();
      int index = 0;
      for (int i = 0; i < specs.length; i++) {
         if (specs[i].timeStamp.getTime() < startTime) {
            startTime = specs[i].timeStamp.getTime();
            index = i;
         }
      }
      
      // time values increase with column number
      // The 1st line manages the starting point of the time axis
      for (int i = 0; i < specs.length; i++)
         this.data.set(0, i + 1, (1.0 * (specs[i].timeStamp.getTime() - startTime) * 0.001));
      
      // The 1st column contains frequency values that increase with row number
      double[] freqs = specs[0].getFrequencies();
      // The frequencies are read from the first spectrum only, and row i gets frequency i-1, so
      // all spectra are expected to share one frequency raster.
      for (int i = 1; i < this.data.getRowCount(); i++)
         this.data.set(i, 0, freqs[i-1]);
      
      double[] refSpec;
      
      // Chose the z type
      switch(type) {
         // Column i holds spectrum i-1 in array order, not in time order, and row j holds its
         // value at frequency j-1.
         case abs:
            for (int i = 1; i < this.data.columnCount(); i++) {
               double[] values = specs[i-1].getAbsoluteValues();
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         case phaseDegree:
            for (int i = 1; i < this.data.columnCount(); i++) {
               double[] values = specs[i-1].getPhaseDegrees();
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         case real:
            for (int i = 1; i < this.data.columnCount(); i++) {
               double[] values = specs[i-1].getReal();
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         case imag:
            for (int i = 1; i < this.data.columnCount(); i++) {
               double[] values = specs[i-1].getImag();
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         case dAbsPercent:
            // Each cell gets 100 * (|S| - |ref|) / |ref|, element by element. With a reference
            // magnitude of 2.0 and a current magnitude of 2.5 the cell holds 25.0, and the
            // reference spectrum's own column is all 0.
            refSpec = specs[index].getAbsoluteValues();
            for (int i = 1; i < this.data.columnCount(); i++) {
               double[] values = MathUtil.scale(MathUtil.divide(MathUtil.subtract(specs[i-1].getAbsoluteValues(), refSpec), refSpec), 100.0);
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         case dAbsPercentAbs:
            // Same as dAbsPercent, but MathUtil.abs drops the sign: a magnitude of 1.5 against a
            // reference of 2.0 gives -25, stored as 25.
            refSpec = specs[index].getAbsoluteValues();
            for (int i = 1; i < this.data.columnCount(); i++) {              
               double[] values = MathUtil.abs(MathUtil.scale(MathUtil.divide(MathUtil.subtract(specs[i-1].getAbsoluteValues(), refSpec), refSpec), 100.0));
               for (int j = 1; j < this.data.getRowCount(); j++)
                  this.data.set(j, i, values[j-1]);
            }
            break;
         // electrodeArray ends up here, so its grid keeps only the time and frequency headers.
         default:
            break;
      }

      setXAxisLabel("time (s) relative to first spectrum");
      setYAxisLabel("frequency (Hz)");
      setToolTipText(describeViewType(type));      
      setCaption(describeViewType(type));
      
      // resetZoom clears viewRect, so the view ranges are taken from the new time and frequency
      // headers before the colors are computed.
      resetZoom();
      
      updateColors();

   }   
  
   /**
    * init function
    */
   private void initListeners() {
      // Shared setup for the data constructors: the instance registers itself for mouse, motion
      // and wheel events, which BasePlotter's handlers receive.
      coordinateSystem = CoordinateSystem.linear;
      visibleFlags = new Vector<>();
      visibleFlags.add(Boolean.TRUE);
      plotType = PlotType.SURFACEPLOT;
      tickCount = 5;
      addMouseListener(this);
      addMouseMotionListener(this);
      addMouseWheelListener(this);
   }
   
   /**
    * copy constructor
    * @param plotter - the plotter to copy
    */
   public SurfacePlot(SurfacePlot plotter) {
      // The chained constructor runs initDefaults, so the placeholder data and cellColors exist
      // briefly before the assignments below replace them. Reference fields such as visibleFlags,
      // signals, data, cellColors, colorScale, viewRect and listenerList are assigned, not cloned.
      // The copy and the original therefore share these objects, and changes through one show in
      // the other.
      this(plotter.settings);
      
      this.legendVisible = plotter.legendVisible;
      this.accessibleContext = plotter.accessibleContext;
      this.backgroundColor = plotter.backgroundColor;
      this.coordinateSystem = plotter.coordinateSystem;
      this.gridColor  = plotter.gridColor;
      this.visibleFlags = plotter.visibleFlags;
      this.lastLabelEnd = plotter.lastLabelEnd;
      this.listenerList = plotter.listenerList;
      this.mouseButton = plotter.mouseButton;
      this.plotWidth = plotter.plotWidth;
      this.plotHeight = plotter.plotHeight;
      this.marginLeft = plotter.marginLeft;
      this.marginTop = plotter.marginTop;
      this.areaColor = plotter.areaColor;
      this.signals = plotter.signals;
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
      this.xMin = plotter.xMin;
      this.xMax = plotter.xMax;
      this.tickX = plotter.tickX;
      this.yAxisLabel = plotter.yAxisLabel;
      this.yMin = plotter.yMin;
      this.yMax = plotter.yMax;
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
      
      // surface plot specific fields
      this.colorScale = plotter.colorScale;
      // cellColors and data are shared, so an updateColors on either plot replaces only that
      // plot's own cellColors reference, while rows appended by addData reach the shared data
      // matrix.
      this.cellColors = plotter.cellColors;
      this.data = plotter.data;
      this.dataIsRasterized = plotter.dataIsRasterized;
      this.pointIndex = plotter.pointIndex;
      this.keepMaxOnDuplicate = plotter.keepMaxOnDuplicate;
      
      this.autoZLimits = plotter.autoZLimits;
      this.zLogColor = plotter.zLogColor;
      this.columnCount = plotter.columnCount;
      this.rowCount = plotter.rowCount;
         
      this.cellWidth = plotter.cellWidth;
      this.cellHeight = plotter.cellHeight;
      this.zMin = plotter.zMin;
      this.zMax = plotter.zMax;
      
      // tickCount is set to 5 here, not taken from the source plot.
      this.tickCount = 5;      
      this.drawEdges = plotter.drawEdges;
   }   
   
   /**
    * set data matrix,
    * data raster valid (see constructor)
    * @param data - data matrix   
    * @param dataIsRasterized - flag for lineaer coordinates
    */
   public final void setData(Matrix data, boolean dataIsRasterized) {
      // One visibility flag is appended per dataset, as in addData and addSignal.
      visibleFlags.add(Boolean.TRUE);
      this.data = data;
      updateRanges();
      this.dataIsRasterized = true;
      // The colors are recomputed for the new matrix, but nothing is repainted here; the caller
      // has to trigger a repaint or call refreshColors.
      updateColors();
   }
   
   /**   
    * add data to the existing matrix (synchronized with paintComponent, which so never sees the
    * added rows before their colors)
    * @param data - data matrix 
    * @param dataIsRasterized - flag for lineaer coordinates
    */
   public final synchronized void addData(Matrix data, boolean dataIsRasterized) {
      // Being synchronized, this method cannot interleave with paintComponent, so a paint never
      // sees rows whose colors updateColors has not yet built.
      visibleFlags.add(Boolean.TRUE);
      
      // A rasterized matrix replaces the current one when its header row of x values differs.
      // Otherwise its rows below the header are appended to the existing grid.
      if (dataIsRasterized) {
         // Equal header rows mean the same x values, so the new rows can be stacked under the
         // existing grid. Any difference replaces the whole grid.
         if (!MathUtil.arraysEqual(this.data.getRow(0), data.getRow(0))) {
            this.data = data;
            updateRanges();
            this.dataIsRasterized = true;
         } else {
            // Everything below the header row of the incoming matrix is appended. For example, a
            // 3-row matrix whose header matches adds 2 rows of y and z values to the current grid.
            this.data.appendRow(data.subMatrix(1, 0, data.getRowCount() - 1, data.columnCount() - 1));
            updateRanges();
            this.dataIsRasterized = true;
         }
      } else {
         this.dataIsRasterized = false;
         
         // signals is null when the plot was built in rasterized mode or with the no-argument
         // constructor, so it is created on the first scattered add.
         if (signals == null)
            signals = new Vector<>();
            
         // Create a temporary matrix for holding the new entries and insert it into the signal vector later
         Matrix dataToAdd = new Matrix(data.getRowCount(), data.columnCount()); // Temporary matrix holding the data the needs to be inserted
         
         // Fill all values with NaNs
         for (int i = 0; i < data.getRowCount(); i++)
            for (int j = 0; j < data.columnCount(); j++) 
               dataToAdd.set(i, j, Double.NaN);
         
         // Kept rows are packed from row 0 of dataToAdd. Rows after the last kept one stay all-NaN
         // and are stored along with the kept rows.
         int rowToAdd = 0;
         for (int i = 0; i < data.getRowCount(); i++) {
            boolean keepRow = true;
            // Each incoming row is compared by exact x and y equality with every stored row of
            // every signal. Only stored rows are searched, so two equal rows inside the same
            // incoming matrix are both kept.
            for (int j = 0; j < signals.size(); j++) {
               for (int k = 0; k < ((Matrix) signals.get(j)).getRowCount(); k++) {
                  // check X and Y value
                  if (data.getValue(i, 0) == ((Matrix) signals.get(j)).getValue(k, 0) && data.getValue(i, 1) == ((Matrix) signals.get(j)).getValue(k, 1)) {
                     // Duplicate !
                     keepRow = false;
                     // Keep Max / Min
                     if (keepMaxOnDuplicate) { 
                        // On a duplicate, the stored z is updated in place, not added again. With
                        // a stored z of 3.0, an incoming 5.0 replaces it when keeping maxima,
                        // while an incoming 2.0 leaves 3.0; with keepMaxOnDuplicate false the
                        // reverse holds.
                        if (data.getValue(i, 2) > ((Matrix) signals.get(j)).getValue(k, 2)) {
                           ((Matrix) signals.get(j)).set(k, 2, data.getValue(i, 2));
                        }
                     } else {
                        if (data.getValue(i, 2) < ((Matrix) signals.get(j)).getValue(k, 2)) {
                           ((Matrix) signals.get(j)).set(k, 2, data.getValue(i, 2));
                        }                    
                     }
                  }
                  // The search stops at the first matching stored row, so at most one stored point
                  // is updated per incoming row.
                  if (!keepRow) break;
               }
               if (!keepRow) break;
            }
            
            if (keepRow) {
               dataToAdd.set(rowToAdd, 0, data.getValue(i, 0));
               dataToAdd.set(rowToAdd, 1, data.getValue(i, 1));
               dataToAdd.set(rowToAdd, 2, data.getValue(i, 2));
               rowToAdd++;
            }
         }
         
         // Only cell (0,0) is tested. Because kept rows are packed from the top, NaN there means
         // no row was kept, for example when every incoming point already existed, and then
         // nothing is added.
         if (!Double.isNaN(dataToAdd.getValue(0, 0))) {
            // The padding rows of NaN go into signals too; updateColors gives them areaColor, and
            // the painting loops skip them by their NaN z but still advance pointIndex.
            Matrix.sortRows(dataToAdd);
            signals.add(dataToAdd); //Add new data to plotting vector
         
            // update ranges if plotted content exceeds existing limits
            double tmp;
            // In scattered mode the x and y ranges only grow here; they shrink only when
            // updateRanges recomputes them.
            if ((tmp = MathUtil.max(dataToAdd.getColumn(0))) > xMax) {
               xMax = tmp;
            }
            if ((tmp = MathUtil.min(dataToAdd.getColumn(0))) < xMin) {
               xMin = tmp;
            }
            if ((tmp = MathUtil.max(dataToAdd.getColumn(1))) > yMax) {
               yMax = tmp;
            }
            if ((tmp = MathUtil.min(dataToAdd.getColumn(1))) < yMin) {
               yMin = tmp;
            }
         }
      }      
      
      // Running inside the synchronized method, the color rebuild completes before any paint can
      // read the new signals.
      updateColors();
   }
   
   /**
    *  Adds a signal or projection signal with constant y position
    * @param sig    - signal to append
    * @param yValue - projection axis (geometric location)
    */
   public final void addSignal(Signal sig, double yValue) {
      // This appends one visibility flag, and the addData call below appends another.
      visibleFlags.add(Boolean.TRUE);
      // The signal becomes a three-column point list with x from the signal, y fixed at yValue and
      // z from the signal values. A signal with samples at x 0, 1 and 2 and a yValue of 4.5 gives
      // the rows (0, 4.5, y0), (1, 4.5, y1) and (2, 4.5, y2).
      Matrix tmp = new Matrix(sig.getLength(), 3);
      tmp.setColumn(0, sig.getX());
      tmp.setColumn(2, sig.getY());
      for (int i = 0; i < tmp.getRowCount(); i++)
         tmp.set(i, 1, yValue);
      // false selects the scattered path, so points that share x and yValue with stored points are
      // merged under keepMaxOnDuplicate.
      this.addData(tmp, false);
      updateColors();
   }   

   /**
    * Recomputes the cell colors and repaints the plot
    */
   public final void refreshColors() {
      // Unlike setColorMap or setZLimits, this method also repaints, so it is the call to use
      // after changing the data or limits from outside.
      updateColors();
      repaint();
   }   
   
   @Override
   protected JPopupMenu createPopupMenu() {
      JPopupMenu ret;
      // Without a base menu no entries are added and null is passed on.
      if ((ret = super.createPopupMenu()) == null)
         return null;
      
      JMenuItem setZLimitsItem = new JMenuItem("set Z-Limits");
      setZLimitsItem.addActionListener(new ZLimitsAction(this));
      
      JMenuItem setZTicksItem = new JMenuItem("set Z-Ticks");
      setZTicksItem.addActionListener(new ZTicksAction(this));
      
      JMenu colorScaleItem = new JMenu("Colorscale");
      final ColorMap[] names= ColorMap.values();
      // The menu is rebuilt on each call, with one item per ColorMap constant; each listener
      // captures its own constant through the final loop variable.
      for (final ColorMap scaleName : names) {
         JMenuItem menuItem = new JMenuItem(scaleName.toString());
         menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               setColorMap(scaleName);
               SurfacePlot.this.revalidate();
               SurfacePlot.this.repaint();
            }         
         });
         colorScaleItem.add(menuItem);
      }
      
      
      final JCheckBoxMenuItem colorLogItem = new JCheckBoxMenuItem ("Z-Log Color");
      colorLogItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // zLogColor changes both the z range search and the value-to-color mapping in
            // updateColors, so the colors must be rebuilt before repainting.
            zLogColor = colorLogItem.isSelected();
            updateColors();
            SurfacePlot.this.revalidate();
            SurfacePlot.this.repaint();
         }
      });
      
      // The checkbox states are read from the fields each time the menu is built, so they match
      // earlier choices.
      colorLogItem.setSelected(zLogColor);
      final JCheckBoxMenuItem colorScaleLogItem = new JCheckBoxMenuItem ("Z-Log Scale");
      colorScaleLogItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // zLogScale is read only by drawAxes, where it spaces the color bar and its tick
            // labels logarithmically.
            zLogScale = colorScaleLogItem.isSelected();
            updateColors();
            SurfacePlot.this.revalidate();
            SurfacePlot.this.repaint();
         }
      });
      colorScaleLogItem.setSelected(zLogScale);
      

      
      ret.add(new javax.swing.JSeparator(JSeparator.HORIZONTAL));
      ret.add(colorLogItem);
      ret.add(colorScaleLogItem);
      ret.add(setZLimitsItem);
      ret.add(setZTicksItem);
      ret.add(colorScaleItem);
      
      final JCheckBoxMenuItem edgeColorItem = new JCheckBoxMenuItem ("Edge Color");
      edgeColorItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // drawEdges switches the painting between outlining each cell in its own color and a
            // separate pass of dark gray outlines.
            drawEdges = edgeColorItem.isSelected();
            updateColors();
            SurfacePlot.this.revalidate();
            SurfacePlot.this.repaint();
         }
      });
      edgeColorItem.setSelected(drawEdges);
      
      
      ret.add(new javax.swing.JSeparator(JSeparator.HORIZONTAL));
      ret.add(edgeColorItem);

      
      return ret;
   }
   
   /**
    * Function to create a color cellMatrix, to create a needed
    * colormap for the plotter
    */
   final void updateColors() {
      // The search starts from the opposite extremes, so the first valid value replaces both. If
      // no value is valid, zMin_tmp stays at MAX_VALUE and zMax_tmp at -MAX_VALUE.
      double zMin_tmp = Double.MAX_VALUE;
      double zMax_tmp = -Double.MAX_VALUE;
      
      // zArray is set whenever data is not null. It is used for color assignment below only in
      // rasterized mode.
      double [][] zArray = null;
      Matrix zValues = null;
      if (data != null) {
         // zArray is indexed [row][column] like data: zArray.length is the number of rows, and row
         // 0 and column 0 are the headers.
         zArray = data.toArray();
      }      
      
      // Check for maxima in data
      if (dataIsRasterized) {
         // The header row and column are skipped. NaN cells are left out of the range, and in log
         // color mode so are values at or below zero, which have no logarithm.
         for (int i = 1; i < zArray[0].length; i++) {
            for (int j = 1; j < zArray.length; j++) {
               double value = zArray[j][i];
               if (zLogColor && (value <= 0.0))
                  continue;
               if (Double.valueOf(value).isNaN())
                  continue;
               
               if (zMin_tmp > value)
                  zMin_tmp = value;
               if (zMax_tmp < value)
                  zMax_tmp = value;
            }
         }
      } else {
         // The z values of all signals are flattened into one column in signal-then-row order.
         // paintComponent and drawCells walk the signals in that same order with pointIndex, so
         // cellColors[pointIndex] lines up with each point.
         int tmpSize = 0;
         for (int i = 0; i < signals.size(); i++)
            tmpSize += ((Matrix) signals.get(i)).getRowCount();
         zValues = new Matrix(tmpSize, 1);
         tmpSize = 0;
         if (zLogColor) {
            for (int i = 0; i < signals.size(); i++) {
               for (int j = 0; j < ((Matrix) signals.get(i)).getRowCount(); j++) {
                  double tmp_val;
                  // In log mode, points with z at or below zero become NaN and later get
                  // areaColor; only positive values widen the range.
                  if ((tmp_val = ((Matrix) signals.get(i)).getValue(j, 2)) <= 0) {
                     zValues.set(tmpSize, 0, Double.NaN);
                  } else {
                     zValues.set(tmpSize, 0, Math.log10(tmp_val));
                     if (zMin_tmp > tmp_val)
                        zMin_tmp = tmp_val;
                     if (zMax_tmp < tmp_val)
                        zMax_tmp = tmp_val;
                  }
                  tmpSize += 1;
               }
            }
         } else {
            for (int i = 0; i < signals.size(); i++)                     //Build up a single list of z values from all the signals
               for (int j = 0; j < ((Matrix) signals.get(i)).getRowCount(); j++) {
                  zValues.set(tmpSize, 0, ((Matrix) signals.get(i)).getValue(j, 2));
                  tmpSize += 1;
               }
         }
      }
      
      // Manual limits set through setZLimits turn autoZLimits off, so they survive this
      // recompute.
      if (autoZLimits) {
         // When autoZLimits is off, the limits from setZLimits are kept, and the values just found
         // are used only by the log-mode check below.
         zMin = zMin_tmp;
         zMax = zMax_tmp;
      }
            
      // verify z - limits
      if (zLogColor) {
         // Log color mode needs positive limits, so a non-positive limit is replaced by the
         // smallest or largest positive value in the data. After setZLimits(0, 100), turning log
         // color on replaces zMin with the smallest positive z.
         if (zMin <= 0 || zMax <= 0) {
            System.err.println("In logscale, 'zMin' and 'zMax' should be positive");
         }
         if (zMin <= 0)
            zMin = zMin_tmp;
         if (zMax <= 0)
            zMax = zMax_tmp;
      }
      
      // Set color range based on Z-Limits
      colorScale.setRange(zMin, zMax);
      
      // These logarithms are only used in the log color branches below.
      double zMinLog = Math.log10(zMin);
      double zMaxLog = Math.log10(zMax);
      
      Color[][] colors;
      if (dataIsRasterized) {
         // The existing color array is reused when it is at least as large as the grid. This keeps
         // the enlarged buffer from enlargeColorBuffer.
         if (cellColors == null || cellColors.length < zArray.length-1 || cellColors[0].length < zArray[0].length-1) {
            colors = new Color[zArray.length - 1][zArray[0].length - 1];
         } else {
            colors = cellColors;
         }
                     
         for (int i = 1; i < zArray.length; i++) {
            for (int j = 1; j < zArray[0].length; j++) {
               double value;
               if (zLogColor) {
                  if (zArray[i][j] < 0)
                     value = Double.NaN;
                  else {
                     // The value is moved to where its logarithm falls between log zMin and log
                     // zMax, rescaled to the linear color range. With zMin 1 and zMax 100, a z of
                     // 10 has log position 0.5 and maps to 0.5 * 99 + 1 = 50.5, the middle color.
                     value = ((Math.log10(zArray[i][j]) - zMinLog) / (zMaxLog - zMinLog)) * (zMax - zMin) + zMin;
                  }
               } else {
                  value = zArray[i][j];
               }
               
               // The NaN test uses the raw cell, so empty grid cells always get the inherited
               // areaColor, whatever the log setting.
               if (Double.valueOf(zArray[i][j]).isNaN())
                  colors[i-1][j-1] =areaColor;
               else
                  colors[i-1][j-1] = colorScale.colorAt(value);
            }
         }
      } else {
         // zValues has one column, so colDim is 1 and each point's color sits at [pointIndex][0].
         int rowDim = zValues.getRowCount();
         int colDim = zValues.columnCount();

         if (cellColors == null || cellColors.length < rowDim || cellColors[0].length < colDim) {
            colors = new Color[rowDim][colDim];
         } else {
            colors = cellColors;
         }
         
         for (int i = 0; i < rowDim; i++) {
            for (int j = 0; j < colDim; j++) {
               double value;
               if (zLogColor) {
                  if (zValues.getValue(i, j) < 0) {
                     value = Double.NaN;
                  } else {
                     value = ((Math.log10(zValues.getValue(i, j)) - zMinLog) / (zMaxLog - zMinLog)) * (zMax - zMin) + zMin;
                  }
               } else {
                  value = zValues.getValue(i, j);
               }
               
               if (Double.valueOf(zValues.getValue(i, j)).isNaN())
                  colors[i][j] = areaColor;
               else
                  colors[i][j] = colorScale.colorAt(value);
            }
         }
      }
      
      // apply new colors to field
      cellColors = colors;
   }

   /**
    * The label is drawn left-aligned at the color bar's x offset, 15 pixels above the top of the
    * plot area.
    */
   public final void setZAxisLabel(String label) {
      this.zAxisLabel = label;
      repaint();
   }

   // other goodies
   public final void setColorMap(ColorMap scale) {
      // colorScale may be shared with copies made by the copy constructor, so changing its map
      // affects them too, though their colors are rebuilt only when they recompute.
      this.colorScale.setColorMap(scale);
      updateColors();
   }
   
   /**
    * Enlarges the cell color buffer to 30000 columns
    */
   public final void enlargeColorBuffer(int buffer) {
      
      // Each existing row is copied into a 30000-column row, and rows beyond the current column
      // count stay null until updateColors fills them. Nothing happens when the buffer is already
      // that wide.
      if (cellColors[0].length >= 30000) return;
      
      Color [][] colors = new Color[cellColors.length][30000];
      
      for (int i = 0; i < cellColors.length; i++)
         for (int j = 0; j < cellColors[0].length; j++)
            colors[i][j] = cellColors[i][j];
      cellColors = colors;
      
   }

   // Draw Plotter
   @Override
   public synchronized void paintComponent(Graphics g) {
      // set margins depending on plotter size
      plotWidth = ((int) getBounds().getWidth() - marginLeft - rightMargin);
      // The plot area is the component bounds minus the margins on both sides; with a width of 800
      // and a marginLeft of 60 it would be 800 - 60 - 100 = 640 pixels.
      plotHeight = ((int) getBounds().getHeight() - marginTop - bottomMargin);
      
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      
      // The whole component is filled gray first; the plot area is then filled with
      // backgroundColor2, and cells are painted over it.
      g2.setColor(Color.GRAY);
      g2.fillRect(0, 0, plotWidth + marginLeft + rightMargin, plotHeight + marginTop + bottomMargin);
      
      g2.setColor(backgroundColor2);
      g2.fillRect(marginLeft, marginTop, plotWidth, plotHeight);
      
      // do initial view
      if (viewRect.isEmpty()) {
         // viewRect stores the zoom window as xMin, yMin, xMax and yMax in its x, y, width and
         // height slots. resetZoom clears it to all zeros, which isEmpty treats as no zoom, and
         // the data ranges are then used.
         updateRanges();
      } else {
         xMin = viewRect.getX();
         xMax = viewRect.getWidth();
         yMin = viewRect.getY();
         yMax = viewRect.getHeight();
      }
      
      // check for increased ordering for all x and y values
      boolean isIncreasedOrderedData = data != null && data.getRowCount() > 2 && data.columnCount() > 2;
      // The grid counts as ordered only if each axis has two values (the cell edges lie between
      // neighbours) and every axis value lies between the first and last value and never goes
      // down. Otherwise painting falls back to drawCells, which uses fixed-size squares.
      double tmp = Double.MIN_VALUE;
      for (int i = 1; data != null && i < data.columnCount(); i++ ) {
         if (!(data.getValue(0, i) >= data.getValue(0, 1) && data.getValue(0, i) <= data.getValue(0, data.columnCount()-1)  
              && data.getValue(0, i) >= tmp)) {
            isIncreasedOrderedData = false;
            break;
         }
         tmp = data.getValue(0, i);
      }
      tmp = Double.MIN_VALUE;
      for (int i = 1; data != null && i < data.getRowCount(); i++ ) {
         if (!(data.getValue(i, 0) >= data.getValue(1, 0) && data.getValue(i, 0) <= data.getValue(data.getRowCount()-1, 0) 
              && data.getValue(i, 0) >= tmp)) {
            isIncreasedOrderedData = false;
            break;
         }
         tmp = data.getValue(i, 0);
      }      
      
      // check order if column and row values
      if (isIncreasedOrderedData) {
         // Draw the cellColorField         
         g2.setStroke(new BasicStroke(1));
         // In the ordered path cellWidth and cellHeight only size the gray cover strips, since
         // each rectangle is built from its neighbours' pixel positions.
         updateCellSize();
         Point2D tmpPoint;
         if (dataIsRasterized) {
            for (int i = 1; i < data.columnCount(); i++) {
               for (int j = 1; j < data.getRowCount(); j++) {
                  if (Double.valueOf(data.getValue(j, i)).isNaN())
                     continue;
                  // tmpPoint is the pixel position of the grid point; each cell reaches halfway
                  // toward each neighbour. With x values 0, 1 and 2 at pixels 100, 200 and 300,
                  // the middle column spans pixels 150 to 250.
                  tmpPoint = dataToPixel(data.getValue(0, i), data.getValue(j, 0));
                  
                  // The color index is shifted by one in each direction because cellColors has no
                  // header row or column.
                  g2.setColor(cellColors[j-1][i-1]);
                  
                  // make edge for each cell if needed                  
                  if (i == 1 && j == 1) { // Top left corner
                     // At the grid edges there is no outer neighbour, so the cell stops at the
                     // data point itself and extends only halfway toward the inner neighbour. y
                     // values grow upward on screen, so row j+1 maps to a smaller pixel y and the
                     // rectangle runs from y1 down to the point.
                     Point2D point1 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     
                     double y1 = (point2.getY() + tmpPoint.getY()) * 0.5; 
                     double x1 = tmpPoint.getX();
                     double x2 = (point1.getX() + tmpPoint.getX()) * 0.5;
                     
                     // When separate edges are off, drawRect in the fill color adds one pixel on
                     // the right and bottom, which closes gaps left by truncating the coordinates
                     // to int.
                     g2.fillRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                  } else if (i == data.columnCount()-1 && j == data.getRowCount()-1) { // Bottom right corner
                     Point2D point1 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     
                     double y2 = (point2.getY() + tmpPoint.getY()) * 0.5; 
                     double x2 = tmpPoint.getX();
                     double x1 = (point1.getX() + tmpPoint.getX()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                  } else if(i == 1 && j == data.getRowCount()-1) { // Bottom left corner
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     
                     double y2 = (point1.getY() + tmpPoint.getY()) * 0.5; 
                     double x1 = tmpPoint.getX();
                     double x2 = (point2.getX() + tmpPoint.getX()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                  } else if(i == data.columnCount()-1 && j == 1) { // top right corner
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     
                     double y1 = (point1.getY() + tmpPoint.getY()) * 0.5; 
                     double x2 = tmpPoint.getX();
                     double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                  } else if (i == 1) {  //on the left hand side
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     Point2D point3 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     
                     double x1 = tmpPoint.getX();
                     double x2 = (point2.getX() + tmpPoint.getX()) * 0.5;
                     double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                     double y1 = (point3.getY() + tmpPoint.getY()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                  } else if (i == data.columnCount()-1) { //on the right hand side
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     Point2D point3 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     
                     double x2 = tmpPoint.getX();
                     double x1 = (point3.getX() + tmpPoint.getX()) * 0.5;
                     double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                     double y1 = (point2.getY() + tmpPoint.getY()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                  } else if (j == 1) {  //on the top
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     Point2D point3 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     
                     double y1 = (point1.getY() + tmpPoint.getY()) * 0.5;
                     double y2 = tmpPoint.getY();
                     double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                     double x2 = (point3.getX() + tmpPoint.getX()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                  } else if (j == data.getRowCount()-1) { //on the bottom
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     Point2D point3 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     
                     double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                     double y1 = tmpPoint.getY();
                     double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                     double x2 = (point3.getX() + tmpPoint.getX()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                  } else {
                     Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                     Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                     Point2D point3 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                     Point2D point4 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                     
                     double x1 = (point3.getX() + tmpPoint.getX()) * 0.5;
                     double x2 = (point4.getX() + tmpPoint.getX()) * 0.5;
                     double y2 = (point2.getY() + tmpPoint.getY()) * 0.5;
                     double y1 = (point1.getY() + tmpPoint.getY()) * 0.5;
                     
                     g2.fillRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     if (!drawEdges) 
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                  }
               }
            }
            // Outlines are drawn in a second pass after all fills, so no later fill paints over an
            // earlier cell's edge.
            if (drawEdges) {
                g2.setColor(Color.DARK_GRAY);
                for (int i = 1; i < data.columnCount(); i++) {
                  for (int j = 1; j < data.getRowCount(); j++) {
                     if (Double.valueOf(data.getValue(j, i)).isNaN())
                        continue;
                     tmpPoint = dataToPixel(data.getValue(0, i), data.getValue(j, 0));
                                        
                     // make edge for each cell if needed                  
                     if (i == 1 && j == 1) { // Top left corner
                        Point2D point1 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        
                        double y1 = (point2.getY() + tmpPoint.getY()) * 0.5; 
                        double x1 = tmpPoint.getX();
                        double x2 = (point1.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                     } else if (i == data.columnCount()-1 && j == data.getRowCount()-1) { // Bottom right corner
                        Point2D point1 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        
                        double y2 = (point2.getY() + tmpPoint.getY()) * 0.5; 
                        double x2 = tmpPoint.getX();
                        double x1 = (point1.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                     } else if(i == 1 && j == data.getRowCount()-1) { // Bottom left corner
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        
                        double y2 = (point1.getY() + tmpPoint.getY()) * 0.5; 
                        double x1 = tmpPoint.getX();
                        double x2 = (point2.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)(tmpPoint.getY()), (int)(x2 - x1), (int)(y2-tmpPoint.getY()));
                     } else if(i == data.columnCount()-1 && j == 1) { // top right corner
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        
                        double y1 = (point1.getY() + tmpPoint.getY()) * 0.5; 
                        double x2 = tmpPoint.getX();
                        double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)(y1), (int)(x2 - x1), (int)(tmpPoint.getY()-y1));
                     } else if (i == 1) {  //on the left hand side
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        Point2D point3 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        
                        double x1 = tmpPoint.getX();
                        double x2 = (point2.getX() + tmpPoint.getX()) * 0.5;
                        double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                        double y1 = (point3.getY() + tmpPoint.getY()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     } else if (i == data.columnCount()-1) { //on the right hand side
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        Point2D point3 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        
                        double x2 = tmpPoint.getX();
                        double x1 = (point3.getX() + tmpPoint.getX()) * 0.5;
                        double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                        double y1 = (point2.getY() + tmpPoint.getY()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     } else if (j == 1) {  //on the top
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        Point2D point3 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        
                        double y1 = (point1.getY() + tmpPoint.getY()) * 0.5;
                        double y2 = tmpPoint.getY();
                        double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                        double x2 = (point3.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     } else if (j == data.getRowCount()-1) { //on the bottom
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        Point2D point3 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        
                        double y2 = (point1.getY() + tmpPoint.getY()) * 0.5;
                        double y1 = tmpPoint.getY();
                        double x1 = (point2.getX() + tmpPoint.getX()) * 0.5;
                        double x2 = (point3.getX() + tmpPoint.getX()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     } else {
                        Point2D point1 = dataToPixel(data.getValue(0, i), data.getValue(j+1, 0));
                        Point2D point2 = dataToPixel(data.getValue(0, i), data.getValue(j-1, 0));
                        Point2D point3 = dataToPixel(data.getValue(0, i-1), data.getValue(j, 0));
                        Point2D point4 = dataToPixel(data.getValue(0, i+1), data.getValue(j, 0));
                        
                        double x1 = (point3.getX() + tmpPoint.getX()) * 0.5;
                        double x2 = (point4.getX() + tmpPoint.getX()) * 0.5;
                        double y2 = (point2.getY() + tmpPoint.getY()) * 0.5;
                        double y1 = (point1.getY() + tmpPoint.getY()) * 0.5;
                        
                        g2.drawRect((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
                     }
                  } 
               }
            }
         } else {
            // pointIndex advances for every point, in the same signal and row order used
            // in updateColors.
            pointIndex = 0;          
            for (int i = 0; i < signals.size(); i++) {
               for (int j = 0; j < ((Matrix) signals.get(i)).getRowCount(); j++) {
                  // Points with NaN z, including the NaN padding rows stored by addData, are not
                  // drawn but still advance pointIndex, keeping later points aligned with their
                  // colors.
                  if (Double.valueOf(((Matrix) signals.get(i)).getValue(j, 2)).isNaN()) {
                     pointIndex++;
                     continue;
                  }
                  tmpPoint = dataToPixel(((Matrix) signals.get(i)).getValue(j, 0),
                                         ((Matrix) signals.get(i)).getValue(j, 1));
                  g2.setColor(cellColors[pointIndex][0]);
                  pointIndex++;
                  // Scattered points are drawn as fixed-size rectangles centred on the point,
                  // sized by the distinct-value counts in updateCellSize.
                  g2.fillRect((int)(tmpPoint.getX() - cellWidth/2.0), (int)(tmpPoint.getY() - cellHeight/2.0), cellWidth, cellHeight);
               }
            }
         }
         
         // color the borders of the surface plot area to cover invalid cells
         g2.setColor(Color.GRAY);
         // Edge cells can spill past the plot area, up to half a cell in the fallback painting.
         // These gray strips along the bottom, left, top and right cover the spill, each one cell
         // thick.
         g2.fillRect(marginLeft, plotHeight+marginTop, plotWidth+cellWidth, cellHeight);
         g2.fillRect(0, 0, marginLeft, plotHeight+marginTop+cellHeight);
         g2.fillRect(0, 0, plotWidth+marginLeft+cellWidth, marginTop);
         g2.fillRect(marginLeft + plotWidth, 0, cellWidth, marginTop + plotHeight);
         
      } else {
         // drawCells is used when the grid is too small or its axis values are not in order, since
         // halfway edges need ordered neighbours.
         drawCells(g2);
      }
      
      // draw axis
      drawTicks(g2);
      // Caption and axis labels are drawn after the cells and the cover strips, so they stay on
      // top.
      drawCaption(g2);
      drawAxisLabels(g2);
      
      
      // LC-Grid for Impedance-Plot
      if (showLCGrid) {
         // The reactance grid is drawn only when it is enabled and both axes are logarithmic.
         if (coordinateSystem == CoordinateSystem.doppelLog) {
            this.drawReactanceGrid(g2);
         }
      }
      
      // The color bar is drawn last, to the right of the plot area, and uses zMin and zMax as
      // updateColors left them.
      drawAxes(g2);
      
      // restrict the clip to the plot area
      g.setClip(marginLeft, marginTop, plotWidth, plotHeight);
   }
   
   /**
    * draws the color bar with its limits and ticks
    */
   private void drawAxes(Graphics2D g2) {
      // place the colorbar outside the surface plot area
      int xOffset = plotWidth + marginLeft + 20 + 30;
      // The bar sits 50 pixels right of the plot area, inside the 100-pixel right margin. Its
      // labels are centred 30 pixels to the right of xOffset.
      int yy;
      
      // draw max and min values on colorbar
      g2.setColor(Color.LIGHT_GRAY);
      if (zAxisLabel != null)
         g2.drawString(zAxisLabel, xOffset, marginTop - 15);
      // zMax is labelled level with the top of the plot area and zMin 15 pixels below its bottom,
      // matching the top-to-bottom order of the bar.
      g2.drawString("" + MathDspUtils.formatScientific(zMax, 1), 
              xOffset - 
              ((int) (g2.getFontMetrics().getStringBounds(MathDspUtils.formatScientific(zMax, 1), g2).getWidth() / 2)) + 30, marginTop);
      g2.drawString("" + MathDspUtils.formatScientific(zMin, 1), 
              xOffset -
              (int) (g2.getFontMetrics().getStringBounds(MathDspUtils.formatScientific(zMin, 1), g2).getWidth() / 2) + 30, marginTop + plotHeight + 15);
         
      // Decide on tick variables and draw ticks
      double[] linearTicks, logTicks;
      // Both operands are ints, so the spacing is truncated before it becomes a double. A
      // plotHeight of 401 with 5 ticks gives 100 pixels; 400 gives 399 / 4 = 99.
      double dist = (plotHeight - 1) / (tickCount - 1);
      
      // linearTicks holds one value per pixel row, running from zMax at the top to zMin at the
      // bottom, and logTicks holds the tickCount labelled values. zLogScale switches both to
      // logarithmic spacing.
      if (zLogScale) {
         linearTicks = MathUtil.logspace(zMax, zMin, plotHeight);
         logTicks    = MathUtil.logspace(zMax, zMin, tickCount);
      } else {
         linearTicks = MathUtil.linspace(zMax, zMin, plotHeight);
         logTicks =  MathUtil.linspace(zMax, zMin, tickCount);
      }
      for (int i = 0; i < logTicks.length; i++) {
         // The first and last tick values equal zMax and zMin, which are already labelled above,
         // so only the inner ticks get text and a short mark.
         if (i == 0 || i == logTicks.length -1) continue;
         yy = (int) (marginTop + i * dist); 
         g2.drawString(
                     "" + MathDspUtils.formatScientific(logTicks[i], 1), 
                     xOffset - 
                     (int) (g2.getFontMetrics().getStringBounds(MathDspUtils.formatScientific(logTicks[i], 1), g2).getWidth() / 2) + 30,
                     yy + 5
                     );
         g2.drawLine(xOffset,             yy, xOffset + 7, yy);               
      }      
      
      // Draw Color-/Scaling bar values
      for (int i = 0; i < linearTicks.length; i++) {
         // Each pixel row of the 5-pixel-wide bar is painted in the color of its value, giving a
         // gradient from the zMax color at the top to the zMin color at the bottom.
         g2.setColor(colorScale.colorAt(linearTicks[i]));
         g2.drawLine(xOffset, marginTop + i, xOffset + 5, marginTop + i);
      }
   }
  
   /**
    * Function for drawing the cell color
    * @param g - graphic handle
    */
   private void drawCells(Graphics2D g) {
      // Fallback painting: every point gets a rectangle of the same cellWidth by cellHeight
      // centred on it, with no neighbour lookups, so it also works for unordered or very small
      // grids.
      g.setStroke(new BasicStroke(1));
      updateCellSize();
      Point2D tmpPoint;
      if (dataIsRasterized) {
         for (int i = 1; i < data.columnCount(); i++) {
            for (int j = 1; j < data.getRowCount(); j++) {
               if (Double.valueOf(data.getValue(j, i)).isNaN())
                  continue;
               tmpPoint = dataToPixel(data.getValue(0, i), data.getValue(j, 0));
               g.setColor(cellColors[j-1][i-1]);
               g.fillRect((int)(tmpPoint.getX() - cellWidth/2.0), (int)(tmpPoint.getY() - cellHeight/2.0), cellWidth, cellHeight);
               // As in the ordered path, an outline in the fill color closes gaps between cells
               // when separate dark edges are off.
               if (!drawEdges)
                  g.drawRect((int)(tmpPoint.getX() - cellWidth/2.0), (int)(tmpPoint.getY() - cellHeight/2.0), cellWidth, cellHeight);
            }
         } 
        
        // Dark gray outlines come in a separate pass so that neighbouring fills cannot cover them.
        if (drawEdges) {
           for (int i = 1; i < data.columnCount(); i++) {
              for (int j = 1; j < data.getRowCount(); j++) {
                 if (Double.valueOf(data.getValue(j, i)).isNaN())
                    continue;
                 tmpPoint = dataToPixel(data.getValue(0, i), data.getValue(j, 0));
                 g.setColor(Color.DARK_GRAY);
                 g.drawRect((int)(tmpPoint.getX() - cellWidth/2.0), (int)(tmpPoint.getY() - cellHeight/2.0), cellWidth, cellHeight);
              }
           }
        }
      } else {
         // pointIndex runs in the same signal-then-row order that updateColors used to flatten the
         // z values.
         pointIndex = 0;          
         for (int i = 0; i < signals.size(); i++) {
            for (int j = 0; j < ((Matrix) signals.get(i)).getRowCount(); j++) {
               if (Double.valueOf(((Matrix) signals.get(i)).getValue(j, 2)).isNaN()) {
                  pointIndex++;
                  continue;
               }
               tmpPoint = dataToPixel(((Matrix) signals.get(i)).getValue(j, 0),
                                      ((Matrix) signals.get(i)).getValue(j, 1));
               g.setColor(cellColors[pointIndex][0]);
               pointIndex++;
               g.fillRect((int)(tmpPoint.getX() - cellWidth/2.0), (int)(tmpPoint.getY() - cellHeight/2.0), cellWidth, cellHeight);
            }
         }
      }
      
      // color the borders of the surface plot area to cover invalid cells
      g.setColor(Color.GRAY);
      g.fillRect(marginLeft, plotHeight+marginTop, plotWidth+cellWidth, cellHeight);
      g.fillRect(0, 0, marginLeft, plotHeight+marginTop+cellHeight);
      g.fillRect(0, 0, plotWidth+marginLeft+cellWidth, marginTop);
      g.fillRect(marginLeft + plotWidth, 0, cellWidth, marginTop + plotHeight);
   }
   
   /**
    * Function to create a grid according to xValues and yValues with all z values set to NaN.
    * @param xValues  Vector of x values
    * @param yValues  vector of y values
    * @return         empty surface plot grid (t1 ... tn, f1...fm) 
    * The method is good for creating an empty grid for later filling.
    */
   public static Matrix createGrid(double [] xValues, double [] yValues) {
      // yValues give the rows and xValues the columns, and every z cell is set to NaN explicitly
      // instead of relying on the Matrix's initial contents. With x values 1, 2, 3 and y values
      // 10, 20, the result is a 3 by 4 grid with x in row 0 and y in column 0.
      Matrix ret = new Matrix(yValues.length, xValues.length);
      for (int i = 0; i < ret.getRowCount(); i++) {
         for (int j = 0; j < ret.columnCount(); j++) {
            ret.set(i, j, Double.NaN);
         }
      }
    
      return createGridWithValues(xValues, yValues, ret);
   }

   /**
    * Function to create a grid according to xValues and yValues filled with zValues.
    * @param xValues
    * @param yValues
    * @param zValues
    * @return
    */
   public static Matrix createGridWithValues(double [] xValues, double [] yValues, Matrix zValues) {
      // One extra row and column hold the headers; zValues must be yValues.length by
      // xValues.length and is placed from (1,1). The corner cell (0,0) is not set here.
      Matrix ret = new Matrix(yValues.length+1, xValues.length+1);
      
      for (int i = 0; i < xValues.length; i++) {
         ret.set(0, i+1, xValues[i]);
      }
      for (int i = 0; i < yValues.length; i++) {
         ret.set(i+1, 0, yValues[i]);
      }
      ret.setSubMatrix(1, 1, zValues);
      return ret;      
   }

   
   /**
    * Function to create an empty grid with the given numbers of x and y values.
    * @param xDimension
    * @param yDimension
    * @return
    */
   public static Matrix createEmptyGrid(int xDimension, int yDimension) {
      // The axis values are the x arrays of two Signal objects built from the given dimensions, so
      // the grid size follows the lengths of those arrays.
      return createGrid((new Signal(xDimension, 1.0)).getX(), (new Signal(yDimension, 1.0)).getX() );
   }   
   
   /**
    * Sets the z-limits manually; a NaN limit keeps the current one
    * @param zMin - lower z limit
    * @param zMax - upper z limit
    */
   public final void setZLimits(double zMin, double zMax) {
      // autoZLimits is turned off before the colors are rebuilt, so updateColors keeps these
      // limits instead of replacing them with the data range.
      this.autoZLimits = false;
      
      if (!Double.isNaN(zMax))
         this.zMax = zMax;
      else if (this.zMin < 0)
         this.zMax += this.zMin;
      
      if (!Double.isNaN(zMin))
         this.zMin = zMin;
      else if (this.zMin < 0)
         this.zMax -= this.zMin;
      
      // The color scale range follows the new limits at once; the caller must repaint to show
      // them.
      updateColors();
   }   
   
   // switches the log color scale off if it is active
   public final void turnZLogColorOff(boolean zLogColor) {
      // Colors are rebuilt only when the mode actually changes.
      if (this.zLogColor) {
         this.zLogColor = false;
         updateColors();
      }
   }
   
   public final void turnZLogScaleOn(boolean zLogColorScale) {
      // Turns the logarithmic color bar on, and rebuilds the colors only if it was off.
      if (true != this.zLogScale) {
         this.zLogScale = true;
         updateColors();
      }
   }
   
   public final void setTickCount(int ticks) {
      this.tickCount = 7;
   }
   
   @Override
   public final void setCoordinateSystem(CoordinateSystem csys) {
      // The coordinate system has to be set before any range update, because BasePlotter's mapping
      // depends on it.
      coordinateSystem = csys;
      // An all-zero viewRect means no zoom, so the full data ranges are recomputed; a zoomed view
      // keeps its window.
      if (viewRect.getHeight() == 0 && viewRect.getWidth() == 0 && viewRect.getX() == 0 && viewRect.getY() == 0) {
         updateRanges();
      }
      if (csys != CoordinateSystem.linear) {
         if (csys == CoordinateSystem.xLog || csys == CoordinateSystem.doppelLog) {
            if (MathUtil.min(MathUtil.subArray(this.data.getRow(0), this.data.columnCount()-1, 1)) <= 0)
               viewRect.setRect(0, viewRect.getY(), viewRect.getWidth(), viewRect.getHeight());
         }
         if (csys == CoordinateSystem.yLog || csys == CoordinateSystem.doppelLog) {
            if (MathUtil.min(MathUtil.subArray(this.data.getColumn(0), this.data.getRowCount()-1, 1)) <= 0)
               viewRect.setRect(viewRect.getX(), 0, viewRect.getWidth(), viewRect.getHeight());
         }
      }
   }
   
   private void updateRanges() {
      // In rasterized mode the ranges come only from the header row and column, skipping the
      // corner cell.
      if (dataIsRasterized) { // if color mesh plot edit grid values and ranges seperatly
            xMax = MathUtil.max(MathUtil.subArray(this.data.getRow(0), this.data.columnCount()-1, 1));
            xMin = MathUtil.min(MathUtil.subArray(this.data.getRow(0), this.data.columnCount()-1, 1));
            yMax = MathUtil.max(MathUtil.subArray(this.data.getColumn(0), this.data.getRowCount()-1, 1));
            yMin = MathUtil.min(MathUtil.subArray(this.data.getColumn(0), this.data.getRowCount()-1, 1));
      } else {
         // In scattered mode the ranges start at the opposite extremes and widen over every stored
         // signal; with no signals they stay at those extremes.
         yMax = -Double.MAX_VALUE;
         yMin = Double.MAX_VALUE;
         xMax = -Double.MAX_VALUE;
         xMin = Double.MAX_VALUE;
         
         for (int i = 0; i < signals.size(); i++) {
            double tmp;
            if ((tmp = MathUtil.max(((Matrix) signals.get(i)).getColumn(0))) > xMax) {
               xMax = tmp;
            }
            if ((tmp = MathUtil.min(((Matrix) signals.get(i)).getColumn(0))) < xMin) {
               xMin = tmp;
            }
            if ((tmp = MathUtil.max(((Matrix) signals.get(i)).getColumn(1))) > yMax) {
               yMax = tmp;
            }
            if ((tmp = MathUtil.min(((Matrix) signals.get(i)).getColumn(1))) < yMin) {
               yMin = tmp;
            }
         }
      }
   }
   
   @Override
   public final void resetZoom() {
      // Clearing viewRect to all zeros is the no-zoom mark that paintComponent and
      // setCoordinateSystem test for.
      viewRect.setRect(0, 0, 0, 0);
      updateRanges();
      repaint();
   }
   
   /**
    * Function for estimate pixel size
    */
   private void updateCellSize() {
      // In rasterized mode the cell size comes from how many distinct, rising header values fall
      // inside the current view. With x values 1, 2, 3, 4, a view from 1 to 3 and a plotWidth of
      // 640, three values count and each cell is 640 / 2 = 320 pixels wide. Fewer than two values
      // count as 4, so the plot is divided by 3.
      if (dataIsRasterized) { // if color mesh plot edit grid values and ranges separately
         // calculate the number of points in the Y and X direction in the zoom rect
         int counterXinZoomRect = 0;
         int counterYinZoomRect = 0;
         double tmp = Double.MIN_VALUE;
         for (int i = 1; i < data.columnCount(); i++ ) {
            if (data.getValue(0, i) >= xMin && data.getValue(0, i) <= xMax 
                 && data.getValue(0, i) > tmp) {
               counterXinZoomRect++;
               tmp = data.getValue(0, i);
            }
         }
         tmp = Double.MIN_VALUE;
         for (int i = 1; i < data.getRowCount(); i++ ) {
            if (data.getValue(i, 0) >= yMin && data.getValue(i, 0) <= yMax 
                 && data.getValue(i, 0) > tmp) {
               counterYinZoomRect++;
               tmp = data.getValue(i, 0);
            }
         }
         if (counterXinZoomRect < 2)
            counterXinZoomRect = 4;
         if (counterYinZoomRect < 2)
            counterYinZoomRect = 4;         
         cellWidth =  (plotWidth / (counterXinZoomRect - 1));
         cellHeight = (plotHeight / (counterYinZoomRect - 1));
         
      } else {
         // The counts are reset so they reflect only the current signals.
         columnCount = 0;
         rowCount = 0;
         
         if (dataIsRasterized) {
            this.columnCount = data.columnCount()-1;
            this.rowCount = data.getRowCount()-1;            
         } else {
            // Vector.contains compares boxed Doubles with equals, so each exactly equal x or y
            // value is counted once.
            Vector<Double> xValues = new Vector<>();
            double[] xValues_tmp;
            Vector<Double> yValues = new Vector<>();
            double[] yValues_tmp;
            
            for (int i = 0; i < signals.size(); i++) {
               xValues_tmp = ((Matrix) signals.get(i)).getColumn(0);
               for (int j = 0; j < xValues_tmp.length; j++) { // collect distinct x-values
                  if (!xValues.contains(xValues_tmp[j]))
                     xValues.add(xValues_tmp[j]);
               }
               yValues_tmp = ((Matrix) signals.get(i)).getColumn(1);
               for (int j = 0; j < yValues_tmp.length; j++) { // collect distinct y-values
                  if (!yValues.contains(yValues_tmp[j]))
                     yValues.add(yValues_tmp[j]);
               }
            }   
            // calculate the number of points in the Y and X direction
            columnCount = xValues.size();
            rowCount = yValues.size();
         }
         
         // calculate the pixel size of the picture
         cellWidth =  (plotWidth / columnCount);
         cellHeight = (plotHeight / rowCount);
      }
   }
   
  /**
    * Lets the user choose a .mat file and sets it as file name of the data matrix
    */
   public final void chooseDataFileName() {
      // userSaveDir starts empty and is set to the chosen file's folder, which the auto-rename
      // step below uses.
      String pathWithFileName = "", fileName = "", userSaveDir = "";   
      
      // create file dialog      
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            
      boolean override_all = false;
      boolean add_counter_all = false;
      boolean override = true;
      
      Matrix dataMatrix = null;
      dataMatrix = data;
      java.io.File file = null;
      
      // The loop shows the chooser again whenever the overwrite question is answered with
      // something other than Yes, Auto rename or Cancel, such as Back or closing the dialog.
      while (!override_all && !add_counter_all) {
         override = true;
         chooser.setCurrentDirectory(new java.io.File(userSaveDir));
         // The chooser is preselected with the data matrix's current name.
         chooser.setSelectedFile(new java.io.File(dataMatrix.getName()));
         // opens dialog for file choose
         int result = chooser.showDialog(this, "Save plotter - graph ");
         if (result == JFileChooser.CANCEL_OPTION) {
            return;
         }      
         // ".mat" is added unless the name already ends with it, ignoring case: "run1" becomes
         // "run1.mat", while "RUN.MAT" is kept.
         if (chooser.getSelectedFile().toString().toLowerCase().endsWith(".mat")) {
            file = chooser.getSelectedFile();
         } else {
            file = new java.io.File(chooser.getSelectedFile() + ".mat");
         }        
         if (file.exists() && !override_all && !add_counter_all) {
            Object[] options = {"Yes", "Back", "Auto rename", "Cancel"};
            JCheckBox checkbox = new JCheckBox("Apply to all files.");
            String txt = "File already exists. Override file?";
            Object[] arguments = {txt};
            // Only the message text is passed as dialog content, and the answer is the index of
            // the chosen entry in options.
            int n = JOptionPane.showOptionDialog(this, arguments, "", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, null);
            // option indices: 0 = "Yes", 1 = "Back", 2 = "Auto rename", 3 = "Cancel"
            if (checkbox.isSelected() && n == 0) {
               override_all = checkbox.isSelected();
            }
            if (checkbox.isSelected() && n == 2) {
               add_counter_all = checkbox.isSelected();
            }
            if (n == 0) {
               break;
            } else if (n == 3) {
               return;
            } else if (n == 2) {
               override = false;
               break;
            }
         } else {
            break;
         }
      }      
      
      if (file != null) {
         pathWithFileName = file.getAbsolutePath();
         java.nio.file.Path path = java.nio.file.Paths.get(pathWithFileName);
         // The parent folder and the base name are kept for building numbered names if auto-rename
         // was chosen.
         userSaveDir = path.getParent().toString();
         pathWithFileName = file.getAbsolutePath();
         // Only the last extension is removed, so "data.v2.mat" becomes "data.v2".
         fileName = file.getName().replaceFirst("[.][^.]+$", "");
      } else {
         pathWithFileName = userSaveDir + java.io.File.separator + dataMatrix.getName() + ".mat";
         fileName = dataMatrix.getName();
      }      
      
      // check if file already exists there and change it’s counter number til a not used will is available
      if (!override) {
         java.io.File tmpFile;
         int counter = 1;
         tmpFile = new java.io.File(pathWithFileName);
         // Counters are tried from 1 upward until a free name is found: if "run.mat" exists,
         // "run_1.mat" is tried, then "run_2.mat".
         while (tmpFile.exists()) {
            pathWithFileName = userSaveDir + java.io.File.separator + fileName + "_" + counter + ".mat";
            tmpFile = new java.io.File(pathWithFileName);
            counter++;
         }
      }
      
      // Only the target path is recorded on the matrix; no file is written here.
      dataMatrix.setFileName(pathWithFileName);
   }
   
   @Override
   public final int getMaxHeight() {
      // The height is the component height plus this class's bottom margin minus the inherited top
      // margin.
      return this.getBounds().height + bottomMargin - marginTop;
   }
   
   @Override
   public final int getMaxWidth() {
      // The width is the component width plus the color bar margin on the right minus the
      // inherited left margin.
      return this.getBounds().width + rightMargin - marginLeft;
   }
   
}
