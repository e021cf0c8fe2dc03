package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.mathdsp.MathFunctions;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javafx.embed.swing.SwingNode;
import javafx.scene.layout.AnchorPane;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Base panel to use as a plotter Can be extended to implement new plotters
 */
public abstract class BasePlotter extends JPanel implements ClipboardOwner,
		ActionListener, MouseListener, MouseMotionListener, MouseWheelListener,
		PropertyChangeListener, Cloneable {

	/**
	 * The interval percent increase and decreate of text size.<br>
	 */
	protected float[] textSizeFactors = { 1.3F, 1.2F, 1.1F, 1F, 0.9F,
			0.8F, 0.7F };

	/**
	 * Enumeration for the plot type.<br>
	 */
	public enum PlotType {
		/**
		 * 2D line plot.<br>
		 */
		PLOT2D,
		/**
		 * 3D surface plot.<br>
		 */
		SURFACEPLOT
	};

	/**
	 * Enumeration for the coordinate system.<br>
	 */
	public enum CoordinateSystem {
		/**
		 * Linear coordinate system.<br>
		 */
		linear,
		/**
		 * Logarithmic x-axis.<br>
		 */
		xLog,
		/**
		 * Logarithmic y-axis.<br>
		 */
		yLog,
		/**
		 * Logarithmic x- and y-axes.<br>
		 */
		doppelLog
	};

	/**
	 * Clipboard payload for a rendered plot image. It offers only DataFlavor.imageFlavor, so
	 * requests for text or file flavors are rejected.
	 */
	public final class ImageTransferable implements Transferable {

		private Image image;

		public ImageTransferable(Image image) {
			this.image = image;
		}

		@Override
		public final Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			// A null image is treated like an unsupported flavor, so the caller gets
			// UnsupportedFlavorException rather than a null result.
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		@Override
		public final DataFlavor[] getTransferDataFlavors() {
			// A new array is built on each call, so callers may change the returned array without
			// affecting later calls.
			DataFlavor flavors[] = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		@Override
		public final boolean isDataFlavorSupported(DataFlavor flavor) {
			// Delegates to getTransferDataFlavors so the supported list is defined in one place
			// only.
			DataFlavor flavors[] = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				if (flavor.equals(flavors[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Non-null only while a configuration dialog is open. It is cleared by the watcher thread
	 * started in showDiagramConfig.
	 */
	private PlotSettingsDialog settingsDialog = null;
	/**
	 * Polled by the watcher thread in showDiagramConfig. closeDiagramConfig sets it to false,
	 * which ends that thread.
	 */
	private boolean configThreadRunning = false;
	private boolean widthFixed = false;
	private boolean heightFixed = false;
	/**
	 * Time in ms for autorefresh.
	 * 
	 * If -1 no autorefresh is set.
	 */
	protected int refreshTime = -1;
	/**
	 * Time in milliseconds of the last update of a signal.<br>
	 * -1 stands for no signals were updated yet.
	 */
	protected long lastUpdateTime = -1;
	/**
	 * Pane where the plot and its settings are shown in detail when clicked.
	 */
	protected AnchorPane detailPane = null;
	/**
	 * Labels for text size factors.
	 */
	protected String[] textSizeLabels = { "+30%", "+20%", "+10%", "0%",
			"-10%", "-20%", "-30%" };
	/**
	 * Line width factors.
	 */
	protected float[] lineWidthFactors = { 2, 1.75F, 1.5F, 1.25F, 1F, 0.75F };
	/**
	 * Labels for line width factors.
	 */
	protected String[] lineWidthLabels = { "+100%", "+75%", "+50%", "+25%",
			"0%", "-25%" };
	private JComboBox<String> textSizeCombo;
	private JButton textColorButton, textColorAutoButton;
	private JButton backgroundColorButton, backgroundColorAutoButton;
	private JButton areaColorButton, areaColorAutoButton;
	private JButton loadSettingsButton = null;
	private JButton saveSettingsButton = null;
	private JButton settingsButton = null;
	private JTextField captionField;
	JTextField heightField;
	JTextField widthField;
	private JCheckBox widthAutoBox, heightAutoBox;
	/**
	 * Time stamps used to show the "bigger than maximum" warning at most once every 500 ms. Both a
	 * focus loss and an action event can fire for the same edit.
	 */
	private long lastHeightWarningTime = 0;
	private long lastWidthWarningTime = 0;
	private boolean popupEnabled = true;
	private GraphListPanel parentPanel = null;
	/**
	 * true if plotter is being displayed in full screen.
	 */
	protected boolean fullScreen = false;
	/**
	 * Needed for special mouse click handling.
	 */
	protected boolean clickToggle = true;
	/**
	 * Object specifying plot type (2D, 3D etc.).
	 */
	protected PlotType plotType;
	/**
	 * Specifies visibility at array index.
	 */
	protected Vector<Boolean> visibleFlags;
	/**
	 * Used when signals are displayed in pairs (e.g. Excel-like XY-plot).
	 */
	protected ArrayList<Signal[]> signalPairs = new ArrayList();
	/**
	 * Maximum x value shown.
	 */
	public double xMax;
	/**
	 * Maximum y value shown.
	 */
	public double yMax;

	/**
	 * Minimum y value shown.
	 */
	public double yMin;

	/**
	 * Minimum x value shown.
	 */
	public double xMin;

	/**
	 * Pending minimum x value.
	 */
	public double pendingXMin;

	/**
	 * Pending maximum x value.
	 */
	public double pendingXMax;

	/**
	 * Pending minimum y value.
	 */
	public double pendingYMin;

	/**
	 * Pending maximum y value.
	 */
	public double pendingYMax;

	/**
	 * A value of -1 means the interval is not set yet. computeTicks then works out an interval
	 * from the range and writes it back here.
	 */
	protected double xMajorInterval = -1, yMajorInterval = -1;
	protected double xMinorInterval = -1, yMinorInterval = -1;
	protected boolean xMinorTicks = true, yMinorTicks = true, xMajorTicks = true, yMajorTicks = true;

	/**
	 * When true the manually set tick intervals are used <br>
	 * When false grid intervals are recalculated according to range.
	 */
	protected boolean manualTicks = false;
	/**
	 * Show the tick labels of the y-axis when true.
	 */
	protected boolean drawLabels = true;

	/**
	 * The drawing area starts at (marginLeft, marginTop) and is plotWidth by plotHeight pixels.
	 * All pixel/data conversions are relative to this box.
	 */
	protected int marginLeft, marginTop;
	protected int plotWidth, plotHeight;
	/**
	 * All signals in a plot.
	 */
	protected Vector<Object> signals; 
	protected boolean showLines = true;
	protected boolean showMarkers = false;
	protected float lineWidth = 1.0f; // default: 1.0 pixel 
	/**
	 * Default: 1.0F.
	 */
	protected float markerSize = 1.0f; 
	/**
	 * Set to linear in the constructor. The log variants need strictly positive limits on their
	 * log axis, because Math.log10 of zero or a negative value gives -Infinity or NaN.
	 */
	protected CoordinateSystem coordinateSystem;
	/**
	 * Initially null.
	 */
	protected String xAxisLabel, yAxisLabel;
	/**
	 * Initially null;
	 */
	protected String caption;

	/**
	 * Multiplier applied to the current font size for the caption. 1 leaves the font unchanged,
	 * and it is kept in step with textSizeFactors through the combo box.
	 */
	private float textSize;
	private float axisLabelScale = 1.0f;
	private float tickLabelScale = 1.0f;
	/**
	 * Default axis color: light gray.
	 */
	protected Color defaultAxisColor = Color.LIGHT_GRAY;
	/**
	 * Default tick label color: light gray.
	 */
	protected Color defaultTickLabelColor = Color.LIGHT_GRAY;
	private Color defaultTextColor = Color.LIGHT_GRAY;
	/**
	 * Default background color for the drawing area: black.
	 */
	private Color defaultAreaColor = Color.BLACK;
	/**
	 * Gray (default background color).
	 */
	private Color defaultBackgroundColor = Color.GRAY;
	/**
	 * Default grid color: light gray.
	 */
	protected Color defaultGridColor = Color.LIGHT_GRAY;
	/**
	 * Color of the drawing area in the plotter.
	 */
	protected Color areaColor;
	/**
	 * Color of the coordinate axes and grid.
	 */
	protected Color gridColor;
	/**
	 * Background color of the plotter.
	 */
	protected Color backgroundColor;
	/**
	 * Color of labels and signal labels except axis labels and tick labels.
	 */
	private Color textColor;
	/**
	 * Color of the axis labels.
	 */
	private Color axisColor = defaultAxisColor;
	/**
	 * Color of the tick labels.
	 */
	private Color tickLabelColor = defaultTickLabelColor;
	/**
	 * Used with manual zooming: coordinates of plotting area.
	 */
	protected Rectangle2D viewRect;
	/**
	 * Shows area which is marked for enlargement when mouse is clicked.
	 */
	protected Rectangle2D selectionRect;
	/**
	 * When marking zoom area: Mouse drag start point needed a as start for new
	 * area.
	 */
	protected Point2D dragStart = null;
	/**
	 * Mouse button used for zoom and selection.
	 */
	protected MouseButton2 mouseButton;

	protected Point2D lastPoint;
	/**
	 * Used for drawing the zero lines.
	 */
	protected double linePosition;
	/**
	 * Stored as a double but always assigned a truncated int pixel value.
	 */
	private double tickCoordinate;
	/**
	 * Horizontal position of ticks and tick labels.
	 */
	protected int tickX;
	/**
	 * Half width of the rectangle in which the x-axis tick labels are being
	 * written.<Br>
	 * This is needed to decide whether to print out a following tick label or
	 * not.<br>
	 * It defines a distance needed between ticks and is determined by the
	 * largest x-values to be written.
	 */
	protected int halfTickWidth;
	/**
	 * Right end of the last written x-axis label.
	 */
	protected int lastLabelEnd = 0;
	/**
	 * {@value false} if Signal is not being used.
	 */
	protected boolean selected;
	/**
	 * When drawing the plot in reactance commute system and draw inductive and
	 * capacitive lines when true.
	 */
	protected boolean showLCGrid = false;
	protected double lastXValue = Double.NaN;
	protected double lastYValue = Double.NaN;
	protected double lastMinValue = Double.NaN;
	protected double lastMaxValue = Double.NaN;
	// number of after-comma digits
	private int decimalPrecision = 13; 
	// array used for drawing the grid lines at each interval point
	private double[] tickValues; 
	/**
	 * Menu item for the right mouse click (e.g. in 2D plot).<br>
	 * Allows the choice between linear, x-logarithmic, y-logarithmic and double
	 * logarithmic display.
	 */
	private JCheckBoxMenuItem linearItem, xLogItem, yLogItem, doubleLogItem;
	private JCheckBoxMenuItem autoZoomItem, gridItem;
	private JMenuItem captionItem, xLabelItem, yLabelItem, configItem;
	private JMenuItem pasteZoomItem, copyZoomItem;
	/**
	 * Default value: false.
	 */
	protected boolean xAxisTime = false, yAxisTime = false;
	/**
	 * Empty string means no unit prefix. Time axes fill this in with ms, s, min, h, d or a while
	 * drawing.
	 */
	private String xAxisUnit = "", yAxisUnit = "";

	/**
	 * Loaded plotter settings.
	 */
	protected AppSettings settings;

	/**
	 * Default constructor.
	 */
	public BasePlotter() {
		this(null);
	}

	/**
	 * Constructor for a new base plotter.<br>
	 * 
	 * @param settings
	 */
	public BasePlotter(AppSettings settings) {
		super();
		// Without a settings object, a fresh one is read from the data directory, so every plotter
		// then reads the shared file.
		if (settings != null) {
			this.settings = settings;
		} else {
			this.settings = new AppSettings(MathDspUtils.dalreroDataDir);
			this.settings.loadSettings();
		}
		// Storage location 1 is the default slot. Its name is always forced to "default" before it
		// is loaded.
		this.settings.getPlotterSettingsName(1);
		this.settings.setPlotterSettingsName("default", 1);
		coordinateSystem = BasePlotter.CoordinateSystem.linear;
		setMinimumSize(new Dimension(100, 100));
		marginLeft = 45;
		marginTop = 30;
		// Must run after the margins are set, because the auto width and height are derived from
		// getBounds minus the margins. Before layout the bounds are zero, so those sizes can come
		// out negative.
		loadSettings(1);
		// All-zero view rectangle means automatic zoom.
		viewRect = new Rectangle2D.Double(0, 0, 0, 0);
		selectionRect = new Rectangle2D.Double(0, 0, 0, 0);
		selected = false;
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		// Created here rather than in createConfigPanel so the same buttons, with their listeners,
		// are reused each time a config panel is built.
		loadSettingsButton = new JButton("load settings");
		loadSettingsButton.addActionListener(this);
		saveSettingsButton = new JButton("save settings");
		saveSettingsButton.addActionListener(this);
	}

	/**
	 * Loads all the plotter settings from the loaded settings file.
	 * <p>
	 * If loadedParameter = null in the loaded settingsFile then the
	 * defaultValue is taken. If loadedParameter != null then its parameterValue
	 * (e.g. from an XML file does not match its default value) the
	 * DefaultParameter of the class will be set to this parameterValue
	 * </p>
	 * 
	 * @param storageLocation
	 *            Place where the settings are stored.
	 */
	private void loadSettings(int storageLocation) {
		// Valid storage locations are 1 to 10, matching the ten entries offered in the load and
		// save dialogs. Anything else leaves all settings unchanged.
		if (storageLocation <= 0 || storageLocation > 10) {
			return;
		}
		// load text Color
		if (settings.getDiagramTextColor(storageLocation) != Integer.MIN_VALUE) {
			textColor = new Color(
					settings.getDiagramTextColor(storageLocation));
		} else {
			textColor = defaultTextColor;
		}
		// Location 1 is the default slot. Loading it also redefines the colors that the "auto"
		// buttons restore.
		if (storageLocation == 1) {
			defaultTextColor = textColor;
		}
		// The control fields are null until createConfigPanel has run, so every UI update here is
		// guarded.
		if (textColorButton != null) {
			textColorButton.setBackground(textColor);
		}
		// load background Area Color
		if (settings.getDiagramAreaColor(storageLocation) != Integer.MIN_VALUE) {
			areaColor = new Color(
					settings.getDiagramAreaColor(storageLocation));
		} else {
			areaColor = defaultAreaColor;
		}
		if (storageLocation == 1) {
			defaultAreaColor = areaColor;
		}
		if (areaColorButton != null) {
			areaColorButton.setBackground(areaColor);
		}
		// load background Color
		if (settings.getDiagramBackgroundColor(
				storageLocation) != Integer.MIN_VALUE) {
			backgroundColor = new Color(settings
					.getDiagramBackgroundColor(storageLocation));
		} else {
			backgroundColor = defaultBackgroundColor;
		}
		if (storageLocation == 1) {
			defaultBackgroundColor = backgroundColor;
		}
		if (backgroundColorButton != null) {
			backgroundColorButton.setBackground(backgroundColor);
		}

		// load text size
		if (settings.getDiagramTextSize(storageLocation) != Float.MIN_VALUE) {
			textSize = settings.getDiagramTextSize(storageLocation);
		} else {
			textSize = 1f;
		}
		if (textSizeCombo != null) {
			// lastIndexOf is called twice. The -1 check keeps setSelectedIndex from receiving
			// an invalid index.
			if (MathUtil.lastIndexOf(textSize, textSizeFactors) != -1) {
				textSizeCombo
						.setSelectedIndex(MathUtil.lastIndexOf(textSize, textSizeFactors));
			}
		}

		// load Auto diagram size
		if (settings.isAutoDiagramWidth(storageLocation) != !widthFixed) {
			widthFixed = !settings.isAutoDiagramWidth(storageLocation);
		}
		if (widthAutoBox != null) {
			widthAutoBox.setSelected(!widthFixed);
		}
		if (settings.isAutoDiagramHeight(storageLocation) != !heightFixed) {
			heightFixed = !settings.isAutoDiagramHeight(storageLocation);
		}
		if (heightAutoBox != null) {
			heightAutoBox.setSelected(!heightFixed);
		}
		// load Diagram width
		if (settings.getDiagramWidth(storageLocation) != -1) {
			plotWidth = settings.getDiagramWidth(storageLocation);
		} else {
			plotWidth = (int) (getBounds().getWidth() - marginLeft - 25);
		}
		// load Diagram height

		if (settings.getDiagramHeight(storageLocation) != -1) {
			plotHeight = settings.getDiagramHeight(storageLocation);
		} else {
			plotHeight = (int) (getBounds().getHeight() - marginTop - 40);
		}
		// Pushes the new sizes into the text fields if the config panel exists.
		updateSizeFields();

		// load enablers for major and minor x and y ticks
		if (yMajorTicks != settings
				.isYAxisShowMajorInterval(storageLocation)) {
			yMajorTicks = settings
					.isYAxisShowMajorInterval(storageLocation);
		}
		if (xMajorTicks != settings
				.isXAxisShowMajorInterval(storageLocation)) {
			xMajorTicks = settings
					.isXAxisShowMajorInterval(storageLocation);
		}
		if (yMinorTicks != settings
				.isYAxisShowMinorInterval(storageLocation)) {
			yMinorTicks = settings
					.isYAxisShowMinorInterval(storageLocation);
		}
		if (xMinorTicks != settings
				.isXAxisShowMinorInterval(storageLocation)) {
			xMinorTicks = settings
					.isXAxisShowMinorInterval(storageLocation);
		}

		// load axes labels text size
		if (axisLabelScale != settings.getAxesLabelTextSize(storageLocation)) {
			if (settings.getAxesLabelTextSize(storageLocation) != Float.MIN_VALUE) {
				axisLabelScale = settings.getAxesLabelTextSize(storageLocation);
			}
		}
		// load axes numbers text size
		if (tickLabelScale != settings.getAxesNumberTextSize(storageLocation)) {
			if (settings.getAxesNumberTextSize(storageLocation) != Float.MIN_VALUE) {
				tickLabelScale = settings
						.getAxesNumberTextSize(storageLocation);
			}
		}
		// load and set color of the tick labels
		if (settings.getAxesNumberColor(storageLocation) != Integer.MIN_VALUE) {
			tickLabelColor = new Color(
					settings.getAxesNumberColor(storageLocation));
		}
		if (storageLocation == 1) {
			defaultTickLabelColor = tickLabelColor;
		}
		// load and set grid Color
		if (settings.getAxesGridColor(storageLocation) != Integer.MIN_VALUE) {
			gridColor = new Color(settings.getAxesGridColor(storageLocation));
		} else {
			gridColor = defaultGridColor;
		}
		if (storageLocation == 1) {
			defaultGridColor = gridColor;
		}
		// load and set axes Color
		if (settings.getAxesTextColor(storageLocation) != Integer.MIN_VALUE) {
			axisColor = new Color(settings.getAxesTextColor(storageLocation));
		}
		if (storageLocation == 1) {
			defaultAxisColor = axisColor;
		}
		// load and set flag for drawing line or markers or both
		if (showMarkers != settings.isSignalShowLine(storageLocation)) {
			showMarkers = settings.isSignalShowLine(storageLocation);
		}
		if (showLines != settings
				.isSignalShowMarker(storageLocation)) {
			showLines = settings
					.isSignalShowMarker(storageLocation);
		}
		// At least one of lines or markers must stay on, otherwise signals would not be drawn at
		// all.
		if (!showMarkers && !showLines) {
			showLines = true;
		}
		// load and set signal line width and marker size
		boolean changedSignalsAllLineWidth = false;
		boolean changedSignalsAllMarkerSize = false;
		// A float equality check is enough here, because both sides come from the same stored
		// float value.
		if (lineWidth != settings.getSignalLineWidth(storageLocation)) {
			if (settings.getSignalLineWidth(storageLocation) != Float.MIN_VALUE) {
				lineWidth = settings.getSignalLineWidth(storageLocation);
				changedSignalsAllLineWidth = true;
			}
		}
		if (markerSize != settings.getSignalMarkerSize(storageLocation)) {
			if (settings
					.getSignalMarkerSize(storageLocation) != Float.MIN_VALUE) {
				markerSize = settings.getSignalMarkerSize(storageLocation);
				changedSignalsAllMarkerSize = true;
			}
		}
		if (settingsDialog != null) {
			settingsDialog.updateControls(changedSignalsAllLineWidth,
					changedSignalsAllMarkerSize);
		}
	}

	/**
	 * Returns the possible maximum height of the diagram.<br>
	 * This method is only called if auto-height is disabled.
	 * 
	 * @return maximum height of the diagram
	 */
	public abstract int getMaxHeight();

	/**
	 * Returns the possible maximum width of the diagram.<br>
	 * This method is only called if auto-width is disabled.
	 * 
	 * @return maximum width of the diagram
	 */
	public abstract int getMaxWidth();

	/**
	 * Sets the text color to the new value.
	 * 
	 * @param Color
	 *            value
	 */
	public final void setTextColor(Color value) {
		textColor = value;
	}

	/**
	 * Sets the axis color to the new value.
	 * 
	 * @param Color
	 *            value
	 */
	public final void setAxisColor(Color value) {
		axisColor = value;
	}

	/**
	 * Returns the current axis color.
	 * 
	 * @return current axis color
	 */
	public final Color getAxisColor() {
		return axisColor;
	}

	/**
	 * Sets the grid color to the new value.
	 * 
	 * @param Color
	 *            value
	 */
	public final void setGridColor(Color value) {
		gridColor = value;
	}

	/**
	 * Returns the current grid color.
	 * 
	 * @return grid color
	 */
	public final Color getGridColor() {
		return gridColor;
	}

	/**
	 * Shows or hides the L/C grid (the plotter's grid switch, as the popup's "L/C grid" item).
	 */
	public final void setGridVisible(boolean visible) {
		showLCGrid = visible;
		if (gridItem != null) {
			gridItem.setSelected(visible);
		}
		repaint();
	}

	/**
	 * Sets the background color to the new value.
	 * 
	 * @param color
	 *            value
	 */
	public final void setBackgroundColor(Color value) {
		backgroundColor = value;
	}

	/**
	 * Sets the area color to the new value.
	 * 
	 * @param color
	 *            value
	 */
	public final void setAreaColor(Color value) {
		areaColor = value;
	}

	/**
	 * Sets the tick label color to the new value.
	 * 
	 * @param Color
	 *            value
	 */
	public final void setTickLabelColor(Color value) {
		tickLabelColor = value;
	}

	/**
	 * Returns the current tick label color.
	 * 
	 * @return Color tickLabelColor
	 */
	public final Color getTickLabelColor() {
		return tickLabelColor;
	}

	/**
	 * Sets the axis label scaling to the new value.
	 * 
	 * @param float
	 *            value
	 */
	public final void setAxisLabelScale(float value) {
		axisLabelScale = value;
	}

	/**
	 * Returns the current axis label scaling.
	 * 
	 * @return float axisLabelScale
	 */
	public final float getAxisLabelScale() {
		return axisLabelScale;
	}

	/**
	 * Sets the tick label scaling to the new value.
	 * 
	 * @param float
	 *            value
	 */
	public final void setTickLabelScale(float value) {
		tickLabelScale = value;
	}

	/**
	 * Returns the current tick label scaling.
	 * 
	 * @return float tickLabelScale
	 */
	public final float getTickLabelScale() {
		return tickLabelScale;
	}

	public final void setSelected(boolean isSelected) {
		selected = isSelected;
	}

	/**
	 * Sets the coordinate system to the new value.<br>
	 * This method will set the coordinate system to the user-defined one.
	 * 
	 * @param PlotUtil.
	 *            CoordinateSystem csys
	 */
	public void setCoordinateSystem(BasePlotter.CoordinateSystem csys) {
		coordinateSystem = csys;
		// fix limits to positive values when switching to log scale.
		if (csys != CoordinateSystem.linear) {
			if (csys == CoordinateSystem.xLog
					|| csys == CoordinateSystem.doppelLog) {
				if (xMin <= 0) {
					viewRect.setRect(0, viewRect.getY(), viewRect.getWidth(),
							viewRect.getHeight());
				}
			}
			if (csys == CoordinateSystem.yLog
					|| csys == CoordinateSystem.doppelLog) {
				if (yMin <= 0) {
					viewRect.setRect(viewRect.getX(), 0, viewRect.getWidth(),
							viewRect.getHeight());
				}
			}
		}
	}

	/**
	 * Returns the current coordinate system.
	 * 
	 * @return PlotUtil.CoordinateSystem coordinateSystem
	 */
	public final BasePlotter.CoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}

	/**
	 * Conversion of the given data values into appropriate pixel coordinates.
	 * 
	 * @return Point pt
	 */
	public final Point dataToPixel(double x, double y) {
		Point pt;
		if (coordinateSystem == CoordinateSystem.linear) {
			// The constants 45.0 and 30.0 equal the margins set in the constructor. They must be
			// changed together with marginLeft and marginTop.
			pt = new Point(
					(int) (-(xMin - x) / (xMax - xMin) * plotWidth + 45.0),
					(int) (plotHeight + plotHeight / (yMax - yMin) * yMin
							- y * (plotHeight / (yMax - yMin)) + 30.0));
		} else if (coordinateSystem == CoordinateSystem.xLog) {
			Point2D ptNew = new Point2D.Double(x, y);

			// Log x position is (log x - log xMin)/(log xMax - log xMin)*plotWidth. With xMin=1,
			// xMax=1000, plotWidth=300, x=10 gives 100 px plus marginLeft.
			double xLochelp = Math.log10(ptNew.getX())
					/ (Math.log10(xMax) - Math.log10(xMin)) * plotWidth
					- Math.log10(xMin)
							/ (Math.log10(xMax) - Math.log10(xMin)) * plotWidth;
			double yLochelp = plotHeight
					+ plotHeight / (yMax - yMin) * yMin
					- ptNew.getY() * (plotHeight / (yMax - yMin)) + 30.0;
			xLochelp += marginLeft;
			pt = new Point((int) xLochelp, (int) yLochelp);
		} else if (coordinateSystem == CoordinateSystem.yLog) {
			Point2D ptNew = new Point2D.Double(x, y);
			double xLochelp = -(xMin - ptNew.getX()) / (xMax - xMin)
					* plotWidth + 45.0;
			double yLochelp = ptNew.getY();
			// The log y position is measured up from the bottom, so it is subtracted from
			// plotHeight+marginTop to get a screen row.
			yLochelp = Math.log10(yLochelp) / (Math.log10(yMax) - Math
					.log10(yMin)) * plotHeight
					- Math.log10(yMin) / (Math.log10(yMax) - Math.log10(yMin))
							* plotHeight;
			yLochelp = plotHeight + marginTop - yLochelp;

			pt = new Point((int) xLochelp, (int) yLochelp);
		} else {
			Point2D ptNew = new Point2D.Double(x, y);
			double yLochelp = Math.log10(ptNew.getY())
					/ (Math.log10(yMax) - Math.log10(yMin)) * plotHeight
					- Math.log10(yMin) / (Math.log10(yMax) - Math.log10(yMin))
							* plotHeight;
			yLochelp = (double) plotHeight + marginTop - yLochelp;
			double xLochelp = Math.log10(ptNew.getX())
					/ (Math.log10(xMax) - Math.log10(xMin)) * plotWidth
					- Math.log10(xMin) / (Math.log10(xMax) - Math.log10(xMin))
							* plotWidth;
			xLochelp += marginLeft;
			pt = new Point((int) xLochelp, (int) yLochelp);
		}
		return pt;
	}

	/**
	 * Conversion of the given pixel coordinates into appropriate data values.
	 * 
	 * @return Point2D ptLin
	 */
	public final Point2D pixelToData(double x, double y) {
		// case: linear coordinate system
		if (coordinateSystem == CoordinateSystem.linear) {
			return pixelToLinearData(x, y);
		}
		// case: x-log coordinate system
		if (coordinateSystem == CoordinateSystem.xLog) {
			Point2D ptNew = new Point2D.Double(x, y);
			Point2D pt_scaled = pixelToLinearData(
					ptNew.getX(), ptNew.getY());
			// (xMax - linX)/(xMax-xMin) is the fraction measured from the right edge. It scales
			// log10(xMin/xMax), which is negative, starting from log10(xMax). Example: xMin=1,
			// xMax=100, and a pixel halfway across gives 10^(0.5*-2+2)=10.
			double xLochelp = xMax - pt_scaled.getX();
			xLochelp = xLochelp / (xMax - xMin);
			xLochelp = xLochelp * Math.log10(xMin / xMax) + Math.log10(xMax);
			return new Point2D.Double(Math.pow(10, xLochelp), pt_scaled.getY());
		}
		// case: y-log coordinate system
		if (coordinateSystem == CoordinateSystem.yLog) {
			Point2D ptNew = new Point2D.Double(x, y);
			Point2D pt_scaled = pixelToLinearData(
					ptNew.getX(), ptNew.getY());
			double yLochelp = yMax - pt_scaled.getY();

			yLochelp = yLochelp / (yMax - yMin);
			yLochelp = yLochelp * Math.log10(yMin / yMax) + Math.log10(yMax);
			return new Point2D.Double(pt_scaled.getX(), Math.pow(10, yLochelp));
		}
		// case: double-log coordinate system
		if (coordinateSystem == CoordinateSystem.doppelLog) {
			Point2D pt = new Point2D.Double(x, y);
			Point2D ptLin = pixelToLinearData(pt.getX(),
					pt.getY());

			double xLochelp = xMax - ptLin.getX();
			xLochelp = xLochelp / (xMax - xMin);

			double yLochelp = yMax - ptLin.getY();
			yLochelp = yLochelp / (yMax - yMin);

			xLochelp = xLochelp * Math.log10(xMin / xMax) + Math.log10(xMax);
			yLochelp = yLochelp * Math.log10(yMin / yMax) + Math.log10(yMax);

			return new Point2D.Double(Math.pow(10, xLochelp), Math.pow(10, yLochelp));
		}
		// Every enum value is handled above, so null is returned only if a new CoordinateSystem
		// value is added.
		return null;
	}

	/**
	 * Linear pixel-to-data mapping using the plot box. Example: xMin=0, xMax=10, plotWidth=200,
	 * x=145 gives 10/200*100+0 = 5.
	 */
	private Point2D pixelToLinearData(double x, double y) {
		Point2D.Double pt = new Point2D.Double(
				(xMax - xMin) / plotWidth * (x - marginLeft) + xMin,
				(yMax - yMin) / plotHeight * (plotHeight - (y - marginTop))
						+ yMin);
		return pt;
	}

	/**
	 * Draws the caption on the plotter with respect to plot dimensions.
	 * 
	 * @param Graphics2D
	 *            g
	 */
	protected final void drawCaption(Graphics2D g) {
		if (caption == null) {
			return;
		}
		g.setColor(textColor);
		// Keeps the previous font size so it can be restored after drawing, and the caller's
		// Graphics is left as it was.
		float size = scaleFont(g, textSize, false);
		int textHight = g.getFontMetrics().getHeight() / 3;
		int textwidth = getFontMetrics(g.getFont()).stringWidth(caption);
		g.drawString(caption, marginLeft + (plotWidth - textwidth) / 2,
				marginTop - textHight * 2);
		scaleFont(g, size, true);
	}

	/**
	 * With doSet false, it multiplies the current size by factor, and skips the change entirely
	 * when factor is 1. With doSet true, factor is taken as an absolute size and is always
	 * applied. It returns the size from before any change, so the caller can restore it later.
	 */
	private static float scaleFont(Graphics2D g, float factor,
			boolean doSet) {
		Font font = g.getFont();
		float size;
		size = font.getSize2D();
		if (factor != 1 || doSet) {
			Font fontScaled = null;
			if (doSet) {
				fontScaled = font.deriveFont(factor);
			} else {
				// font.getSize() is the integer size, so fractional sizes are truncated before
				// scaling. Example: 12.5 pt times 1.2 gives 12*1.2 = 14.4.
				fontScaled = font.deriveFont(font.getSize() * factor);
			}
			g.setFont(fontScaled);
		}
		return size;
	}

	/**
	 * Draws the axis labels on the plotter with respect to plot dimensions.
	 * 
	 * @param Graphics
	 *            g
	 */
	protected final void drawAxisLabels(Graphics2D g) {
		int textHight = g.getFontMetrics().getHeight() / 3;
		g.setColor(axisColor);
		float size = scaleFont(g, axisLabelScale, false);
		// A unit prefix is inserted just after the first '[' of a label. Example: "U [V]" with
		// prefix "m" becomes "U [mV]". Labels without '[' are left as they are, unless the axis
		// holds time, in which case " [unit]" is appended.
		String search = "[";
		if (yAxisLabel != null) {
			String yLabel = yAxisLabel;
			if (!yAxisUnit.equals("")) {
				if (yAxisTime) {
					yLabel += " [" + yAxisUnit + "]";
				} else {
					int index = yLabel.indexOf(search);
					if (index != -1) {
						yLabel = yLabel.substring(0, index + 1) + yAxisUnit
								+ yLabel.substring(index + 1);
					}
				}
			}
			g.drawString(yLabel, marginLeft / 2, marginTop - textHight * 2);
		}
		if (xAxisLabel != null) {
			// Rotates the font by -90 degrees so the label is drawn vertically next to the right
			// edge of the plot box.
			AffineTransform at = new AffineTransform();
			at.rotate(Math.PI / -2.0);
			g.setFont(g.getFont().deriveFont(at));
			String xLabel = xAxisLabel;
			if (!xAxisUnit.equals("")) {
				if (xAxisTime) {
					xLabel += " [" + xAxisUnit + "]";
				} else {
					int index = xLabel.indexOf(search);
					if (index != -1) {
						xLabel = xLabel.substring(0, index + 1) + xAxisUnit
								+ xLabel.substring(index + 1);
					}
				}
			}
			g.drawString(xLabel, plotWidth + marginLeft + textHight * 3,
					plotHeight + marginTop + textHight);
			// Resets the font transform to identity so later text is not drawn rotated.
			g.setFont(g.getFont().deriveFont(new AffineTransform()));
		}
		scaleFont(g, size, true);
	}

	/**
	 * Sets the caption label to the given value.
	 * 
	 * @param String
	 *            caption
	 */
	public final void setCaption(String caption) {
		this.caption = caption;
		// The caption field may not exist yet, because createConfigPanel has not run. It is
		// created here so the caption text is always mirrored in it.
		if (captionField == null) {
			createCaptionField();
		}
		captionField.setText(caption);

	}

	/**
	 * Commits the caption both on Enter, through the action listener, and on focus loss.
	 */
	private void createCaptionField() {
		captionField = new JTextField("");
		captionField.addActionListener(this);
		captionField.addFocusListener(new FocusListener() {
			@Override
			public final void focusGained(FocusEvent e) {
			}

			@Override
			public final void focusLost(FocusEvent e) {
				applyCaptionField();
			}
		});
	}

	/**
	 * Returns the caption of the plotter.
	 * 
	 * @return String caption
	 */
	public final String getCaption() {
		return caption;
	}

	/**
	 * Returns the x-axis label of the plotter.
	 * 
	 * @return String xAxisLabel
	 */
	public final String getXAxisLabel() {
		return xAxisLabel;
	}

	/**
	 * Sets the x-axis label of the plotter to the given value.
	 * 
	 * @param xAxisLabel
	 */
	public final void setXAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	/**
	 * Returns the y-axis label of the plotter.
	 * 
	 * @return String yAxisLabel
	 */
	public final String getYAxisLabel() {
		return yAxisLabel;
	}

	/**
	 * Sets the y-axis label of the plotter to the given value.
	 * 
	 * @param yAxisLabel
	 */
	public final void setYAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}

	/**
	 * Sets the x-axis unit to time; the parameter is ignored.
	 * 
	 * @param enable
	 */
	public final void setXAxisTime(boolean enable) {
		xAxisTime = true;

	}

	/**
	 * Sets the y-axis unit to time; the parameter is ignored.
	 * 
	 * @param enable
	 */
	public final void setYAxisTime(boolean enable) {
		yAxisTime = true;
	}

	/**
	 * Sets the mouse button used for zooming and selection to the given value.
	 * 
	 * @param BasePlotter
	 *            .MouseButton value
	 */
	public final void setMouseButton(MouseButton2 button) {
		mouseButton = button;
		// Same cursor and selection setup as mousePressed does when it picks the button itself.
		if (mouseButton == MouseButton2.left) {
			setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
			selectionRect = null;
		} else if (mouseButton == MouseButton2.middle) {
			resetZoom();
		} else if (mouseButton == MouseButton2.right) {
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
			// The Rectangle created here is ignored during a pan. It only makes selectionRect
			// non-null.
			selectionRect = new Rectangle();
		}
	}

	public final MouseButton2 getMouseButton() {
		return mouseButton;
	}

	/**
	 * Switches the automatic zoom on (the view follows the data) or off (the range shown now is
	 * kept), as the popup's "Auto-zoom" item does.
	 */
	public final void setAutoScale(boolean enable) {
		if (enable) {
			resetZoom();
		} else {
			viewRect.setRect(xMin, yMin, xMax, yMax);
		}
		if (autoZoomItem != null) {
			autoZoomItem.setSelected(enable);
		}
	}

	/**
	 * Returns a copy of the current plotter which may be used to display and
	 * interactively investigate the data shown.
	 * 
	 * @return BasePlotter dolli
	 */
	public final BasePlotter createCopy() {
		// Copies by concrete subclass, chosen by plotType. The cast fails if plotType does not
		// match the runtime class. Any other plot type gives null.
		BasePlotter dolli;
		switch (plotType) {
		case PLOT2D:
			dolli = new Plotter((Plotter) this);
			break;
		case SURFACEPLOT:
			dolli = new SurfacePlot((SurfacePlot) this);
			break;
		default:
			dolli = null;
			break;
		}
		return dolli;
	}

	/**
	 * Is called when a mouse key is pressed. Determines the mouse button in
	 * use and stores the start point for dragging.
	 * 
	 * @param MouseEvent
	 *            e
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// determine what mouse button is being used
		if (mouseButton == null) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				mouseButton = MouseButton2.left;
				setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
				selectionRect = null;
			} else if (e.getButton() == MouseEvent.BUTTON2) {
				mouseButton = MouseButton2.middle;
				resetZoom();
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				mouseButton = MouseButton2.right;
				setCursor(new Cursor(Cursor.MOVE_CURSOR));
			}
		}
		// Panning needs the drag start in data units. mouseDragged measures every move against
		// this point.
		if (mouseButton == MouseButton2.right) {
			selectionRect = new Rectangle();
			dragStart = pixelToData(e.getPoint().getX(), e.getPoint().getY());
		}
	}

	/**
	 * Is called when a mouse key is released. Applies the selected zoom area.
	 * 
	 * @param MouseEvent
	 *            e
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Only a left-button drag with a selection applies a zoom. Other buttons just end the
		// gesture.
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (selectionRect != null) {
				// These read corner values, not a size: width holds the end x and height holds the
				// end y, because of the viewRect corner convention.
				double zoomXStart = selectionRect.getX(),
						zoomXEnd = selectionRect.getWidth(),
						zoomYStart = selectionRect.getY(),
						zoomYEnd = selectionRect.getHeight();

				// check the directions in which the zoom area is being drawn
				// and draw it anyway
				if (zoomXStart < zoomXEnd) {
					if (zoomYStart < zoomYEnd) {
						viewRect.setRect(zoomXStart, zoomYStart, zoomXEnd,
								zoomYEnd); // z.B. unten links nach oben
											// rechts
					} else {
						viewRect.setRect(zoomXStart, zoomYEnd, zoomXEnd,
								zoomYStart); // z.B. oben links nach unten
												// rechts
					}
				} else if (zoomYStart < zoomYEnd) {
					viewRect.setRect(zoomXEnd, zoomYStart, zoomXStart,
							zoomYEnd); // z.B. unten rechts nach oben
										// links
				} else {
					viewRect.setRect(zoomXEnd, zoomYEnd, zoomXStart,
							zoomYStart);
				} // z.B. von oben rechts nach unten links
				selectionRect = null;
				// A zero-width or zero-height selection, as from a plain click, would give an
				// empty range. It is rejected and the view goes back to automatic.
				if (viewRect.getX() != viewRect.getWidth()
						&& viewRect.getY() != viewRect.getHeight()) {
					repaint();
				} else {
					System.out.println("ZoomingError");
					viewRect.setRect(0, 0, 0, 0);
				}

			}
		}
		// Clears the whole gesture state so the next press picks a new button.
		mouseButton = null;
		dragStart = null;
		selectionRect = null;
	}

	/**
	 * Is called when a mouse key is clicked.<br>
	 * Opens the popup menu on graph.<br>
	 * Shows a copy of the plot in the detail pane on single click and in full
	 * screen on double click.<br>
	 * 
	 * @param MouseEvent
	 *            e
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// clickToggle makes every second click event do nothing. A handled click sets it to false,
		// and the next click only sets it back to true.
		if (clickToggle) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				JPopupMenu popupMenu = createPopupMenu();
				if (popupMenu == null) {
					return;
				}
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
			if ((e.getButton() == MouseEvent.BUTTON1)
					&& (e.getClickCount() == 1) && (detailPane != null)) {
				// The detail pane is a JavaFX node, so it must be changed on the FX thread.
				// SwingNode content must be set on the Swing thread, which is why the inner
				// invokeLater is used.
				FxGui.runLater(new Runnable() {
					@Override
					public final void run() {
						detailPane.getChildren().clear();
						BasePlotter dolli = ((BasePlotter) e.getSource())
								.createCopy();
						final SwingNode swingNode = new SwingNode();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public final void run() {
								// A copy is shown rather than this panel, so the original stays in
								// its own container.
								swingNode.setContent(dolli);
							}
						});
						AnchorPane.setBottomAnchor(swingNode, 10.0);
						AnchorPane.setTopAnchor(swingNode, 10.0);
						AnchorPane.setRightAnchor(swingNode, 100.0);
						AnchorPane.setLeftAnchor(swingNode, 100.0);
						detailPane.getChildren().add(swingNode);
					}
				});
			}

			// The fullScreen flag on the copy stops a double click inside the full-screen view
			// from opening another full-screen frame.
			if (!fullScreen
					&& (e.getButton() == MouseEvent.BUTTON1)
					&& (e.getClickCount() > 1)) {
				final JFrame fullScreenFrame = new JFrame();
				fullScreenFrame.setUndecorated(true);
				fullScreenFrame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
				BasePlotter dolli = ((BasePlotter) e.getSource())
						.createCopy();
				dolli.fullScreen = true;
				JMenuBar menuBar = new JMenuBar();
				menuBar.setBackground(Color.GRAY);
				menuBar.add(Box.createHorizontalGlue());
				menuBar.setBorder(
						BorderFactory.createMatteBorder(10, 0, 0, 0,
								Color.GRAY));
				final JMenuItem closeItem = new JMenuItem();
				closeItem.setBackground(Color.GRAY);
				ImageIcon closeIcon = new ImageIcon(
						testerSW.class
								.getResource("icons/Delete.gif"));
				closeIcon.setImage(closeIcon.getImage()
						.getScaledInstance(22, 22, Image.SCALE_AREA_AVERAGING));
				closeItem.setIconTextGap(0);
				closeItem.setBorder(BorderFactory.createMatteBorder(0, 0, 0,
						0, Color.GRAY));
				closeItem.setIcon(closeIcon);
				closeItem.setToolTipText("Close[Esc]");
				closeItem.setMaximumSize(new Dimension(30, 40));
				ActionListener actionListener = new ActionListener() {
					@Override
					public final void actionPerformed(ActionEvent e) {
						if (e.getSource() == closeItem) {
							fullScreenFrame.dispose();
						}
					}
				};
				closeItem.addActionListener(actionListener);
				menuBar.add(closeItem);
				closeItem.setBounds(0, 0, 22, 22);
				fullScreenFrame.setJMenuBar(menuBar);
				// Esc closes the frame only while the frame itself has key focus.
				fullScreenFrame.addKeyListener(new KeyListener() {
					@Override
					public final void keyTyped(KeyEvent e) {
					}

					@Override
					public final void keyReleased(KeyEvent e) {
					}

					@Override
					public final void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
							fullScreenFrame.dispose();
					}
				});
				fullScreenFrame.add(dolli);
				fullScreenFrame.setVisible(true);
			}
			clickToggle = false;
		} else {
			clickToggle = true;
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mouseMoved(MouseEvent arg0) {
	}

	/**
	 * Is called when a mouse button is dragged. With the right button the view
	 * is moved, otherwise the zoom selection is extended.
	 * 
	 * @param MouseEvent
	 *            e
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		double xStretch, yStretch;
		// Right-button drag pans the view. On linear axes both limits move by the data distance
		// from the drag start.
		if (mouseButton == MouseButton2.right) {
			Point2D ptDrag = pixelToData(e.getPoint().getX(),
					e.getPoint().getY());
			double distX = pixelToData(e.getPoint().getX(), e.getPoint().getY())
					.getX() - dragStart.getX();
			double distY = pixelToData(e.getPoint().getX(), e.getPoint().getY())
					.getY() - dragStart.getY();
			if (coordinateSystem == CoordinateSystem.linear) {
				viewRect.setRect(xMin - distX, yMin - distY, xMax - distX,
						yMax - distY);
			} else {
				// On log axes, panning multiplies the limits by the ratio start/current. This
				// keeps the log span the same: for example, 10..1000 times 2 gives 20..2000.
				xStretch = dragStart.getX() / ptDrag.getX();
				yStretch = dragStart.getY() / ptDrag.getY();
				if (coordinateSystem == CoordinateSystem.xLog) {
					viewRect.setRect(xMin * xStretch, yMin - distY,
							xMax * xStretch, yMax - distY);
				} else if (coordinateSystem == CoordinateSystem.yLog) {
					viewRect.setRect(xMin - distX, yMin * yStretch,
							xMax - distX, yMax * yStretch);
				} else if (coordinateSystem == CoordinateSystem.doppelLog) {
					viewRect.setRect(xMin * xStretch, yMin * yStretch,
							xMax * xStretch, yMax * yStretch);
				}
			}
			repaint();
			return;
		}
		// The drag point is clamped to the plot box before conversion, so the selection never
		// reaches outside the visible data range.
		Point2D ptDrag = new Point2D.Double(e.getX(), e.getY());
		if (ptDrag.getX() < marginLeft) {
			ptDrag.setLocation(marginLeft, ptDrag.getY());
		}
		if (ptDrag.getX() > marginLeft + plotWidth) {
			ptDrag.setLocation(marginLeft + plotWidth, ptDrag.getY());
		}
		if (ptDrag.getY() < marginTop) {
			ptDrag.setLocation(ptDrag.getX(), marginTop);
		}
		if (ptDrag.getY() > marginTop + plotHeight) {
			ptDrag.setLocation(ptDrag.getX(), marginTop + plotHeight);
		}
		// scale coordinates up to the current maximum data area
		ptDrag = pixelToData(ptDrag.getX(), ptDrag.getY());
		if (selectionRect == null) {
			selectionRect = new Rectangle2D.Double(ptDrag.getX(),
					ptDrag.getY(), 0, 0);
		} else {
			// Keeps the start corner and stores the current point as the end corner, using the
			// viewRect corner convention.
			selectionRect.setRect(selectionRect.getX(), selectionRect.getY(),
					ptDrag.getX(), ptDrag.getY());
		}
	}

	/**
	 * Is activated if an action is performed. Therefore this method checks
	 * which item of the popup menu is being used.
	 * 
	 * @param ActionEvent
	 *            e
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Unticking auto-zoom freezes the range currently shown by writing the current limits into
		// viewRect.
		if (e.getSource() == autoZoomItem) {
			setAutoScale(autoZoomItem.isSelected());
		} else if (e.getSource() == linearItem) {
			setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
		} else if (e.getSource() == xLogItem) {
			setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
		} else if (e.getSource() == yLogItem) {
			setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);
		} else if (e.getSource() == doubleLogItem) {
			setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
		} else if (e.getSource() == captionItem) {
			String newCaption = JOptionPane.showInputDialog(
					"Caption label of the Plotter:", caption);
			if (newCaption != null) {
				setCaption(newCaption);
			}
		} else if (e.getSource() == xLabelItem) {
			String newXLabel = JOptionPane.showInputDialog(
					"X-axis label of the Plotter:", xAxisLabel);
			if (newXLabel != null) {
				xAxisLabel = newXLabel;
			}
		} else if (e.getSource() == yLabelItem) {
			String newYLabel = JOptionPane.showInputDialog(
					"Y-axis label of the Plotter:", yAxisLabel);
			if (newYLabel != null) {
				yAxisLabel = newYLabel;
			}
		} else if (e.getSource() == configItem) {
			showDiagramConfig(0);
		} else if (e.getSource() == captionField) {
			applyCaptionField();
		} else if (e.getSource() == heightField || e.getSource() == widthField
				|| e.getSource() == heightAutoBox
				|| e.getSource() == widthAutoBox) {
			// TextField leave
			onSizeFieldChanged(e.getSource());
		} else if (e.getSource() == textSizeCombo) {
			// The combo index lines up with textSizeFactors. Example: index 0 gives a factor of
			// 1.3, shown as +30%.
			textSize = textSizeFactors[textSizeCombo.getSelectedIndex()];
			repaint();
		} else if (e.getSource() == textColorButton
				|| e.getSource() == backgroundColorButton
				|| e.getSource() == areaColorButton) {
			chooseColor((JButton) e.getSource());
		} else if (e.getSource() == textColorAutoButton) {
			textColor = defaultTextColor;
			textColorButton.setBackground(textColor);
		} else if (e.getSource() == areaColorAutoButton) {
			areaColor = defaultAreaColor;
			areaColorButton.setBackground(areaColor);
		} else if (e.getSource() == backgroundColorAutoButton) {
			backgroundColor = defaultBackgroundColor;
			backgroundColorButton.setBackground(backgroundColor);
		} else if (e.getSource() == loadSettingsButton) {
			showLoadSettingsDialog();
		} else if (e.getSource() == saveSettingsButton) {
			showSaveSettingsDialog();
		} else if (e.getSource() == settingsButton) {
			showDiagramConfig(0);
		} else if (e.getSource() == gridItem) {
			showLCGrid = gridItem.isSelected();
		} else if (e.getSource() == pasteZoomItem) {
			pasteZoom(false);
		} else if (e.getSource() == copyZoomItem) {
			copyZoomToClipboard();
		}
		// Repaints after every action, including ones that change no visible state.
		repaint();
	}

	/**
	 * Loads the stored settings into the current settings.
	 */
	public final void showLoadSettingsDialog() {
		JPanel configPanel = new JPanel(new GridLayout(2, 2));
		configPanel.add(new JLabel("storage place: "));
		final JLabel nameField = new JLabel();
		final JComboBox<Integer> combo = new JComboBox<>();
		for (int i = 0; i < 10; i++) {
			combo.addItem(i + 1);
		}

		configPanel.add(combo);

		combo.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Index 0 (location 1) shows an empty name in this dialog.
				if (combo.getSelectedIndex() > 0) {
					nameField.setText(settings.getPlotterSettingsName(
							Integer.parseInt(combo.getSelectedItem().toString())));
				} else {
					nameField.setText("");
				}
			}
		});
		// Selecting index 0 fires the listener, which sets the initial name label.
		combo.setSelectedIndex(0);
		configPanel.add(new JLabel("name of the settings: "));
		configPanel.add(nameField);

		// show the the dlg
		int i = JOptionPane.showConfirmDialog(this, configPanel,
				"Which settings should be loaded?", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (i == JOptionPane.OK_OPTION && combo.getSelectedIndex() != -1) {
			int storageLocation = Integer
					.parseInt(combo.getSelectedItem().toString());
			// Colors, sizes and tick flags come from loadSettings. Units, scale, intervals and
			// limits are applied below, because loadSettings does not handle them.
			loadSettings(storageLocation);

			if (!xAxisUnit.equals(settings.getXAxisUnitPrefix(storageLocation))) {
				xAxisUnit = settings.getXAxisUnitPrefix(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateUnitBox(true);
				}
			}

			if (!yAxisUnit.equals(settings.getYAxisUnitPrefix(storageLocation))) {
				yAxisUnit = settings.getYAxisUnitPrefix(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateUnitBox(false);
				}

			}
			// The stored scale is the enum name written by showSaveSettingsDialog. Any value other
			// than linear, yLog or xLog maps to doppelLog. An empty string leaves the scale
			// unchanged.
			if (!settings.getAxisScale(storageLocation).equals("")) {
				if (!coordinateSystem.toString()
						.equals(settings.getAxisScale(storageLocation))) {
					if (settings.getAxisScale(storageLocation)
							.equals("linear")) {
						coordinateSystem = BasePlotter.CoordinateSystem.linear;
					} else if (settings.getAxisScale(storageLocation)
							.equals("yLog")) {
						coordinateSystem = BasePlotter.CoordinateSystem.yLog;
					} else if (settings.getAxisScale(storageLocation)
							.equals("xLog")) {
						coordinateSystem = BasePlotter.CoordinateSystem.xLog;
					} else {
						coordinateSystem = BasePlotter.CoordinateSystem.doppelLog;
					}
					if (settingsDialog != null) {
						settingsDialog.updateScaleBoxes();
					}
				}
			}
			if (xMajorInterval != settings
					.getXAxisMajorInterval(storageLocation)) {
				xMajorInterval = settings
						.getXAxisMajorInterval(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateInterval(true, xMajorInterval, true);
				}
			}
			if (yMajorInterval != settings
					.getYAxisMajorInterval(storageLocation)) {
				yMajorInterval = settings
						.getYAxisMajorInterval(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateInterval(false, yMajorInterval, true);
				}
			}
			if (xMinorInterval != settings
					.getXAxisMinorInterval(storageLocation)) {
				xMinorInterval = settings
						.getXAxisMinorInterval(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateInterval(true, xMinorInterval, false);
				}
			}
			if (yMinorInterval != settings
					.getYAxisMinorInterval(storageLocation)) {
				yMinorInterval = settings
						.getYAxisMinorInterval(storageLocation);
				if (settingsDialog != null) {
					settingsDialog.updateInterval(false, yMinorInterval, false);
				}
			}
			// The loaded limits are copied into viewRect, so the view stays fixed to them instead
			// of auto-zooming.
			if (yMin != settings.getYAxisMinValue(storageLocation)) {
				yMin = settings.getYAxisMinValue(storageLocation);
			}
			if (yMax != settings.getYAxisMaxValue(storageLocation)) {
				yMax = settings.getYAxisMaxValue(storageLocation);
			}
			if (xMin != settings.getXAxisMinValue(storageLocation)) {
				xMin = settings.getXAxisMinValue(storageLocation);
			}
			if (xMax != settings.getXAxisMaxValue(storageLocation)) {
				xMax = settings.getXAxisMaxValue(storageLocation);
			}
			setZoomRect(xMin, yMin, xMax, yMax);
			if (settingsDialog != null) {
				settingsDialog.refreshLimits();
			}
			repaint();
		}
	}

	/**
	 * Saves the current settings to the element selected in the combo box.
	 * <p>
	 * The name of the settings can only be changed for storage places other
	 * than the first one.
	 * </p>
	 */
	public final void showSaveSettingsDialog() {
		JPanel configPanel = new JPanel(new GridLayout(2, 2));
		configPanel.add(new JLabel("storage place: "));
		final JTextField nameField = new JTextField();
		final JComboBox<Integer> combo = new JComboBox<>();
		for (int i = 0; i < 10; i++) {
			combo.addItem(i + 1);
		}

		configPanel.add(combo);

		combo.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Unlike the load dialog, location 1 also shows its name here. The name can only
				// be edited for locations 2 to 10.
				if (combo.getSelectedIndex() >= 0) {
					nameField.setText(settings.getPlotterSettingsName(
							Integer.parseInt(combo.getSelectedItem().toString())));
				} else {
					nameField.setText("");
				}
				nameField.setEnabled(combo.getSelectedIndex() > 0);
			}
		});
		configPanel.add(new JLabel("name for the settings: "));
		configPanel.add(nameField);

		// list select
		combo.setSelectedIndex(0);

		// show the the dlg
		int i = JOptionPane.showConfirmDialog(this, configPanel,
				"Where should the settings be saved?",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (i == 0 && combo.getSelectedIndex() != -1) {
			int storageLocation = Integer
					.parseInt(combo.getSelectedItem().toString());
			// the name of the first storage place is not changed
			if (combo.getSelectedIndex() != 0) {
				settings.setPlotterSettingsName(nameField.getText(),
						storageLocation);
			}

			settings.setDiagramTextSize(textSize, storageLocation);
			settings.setDiagramTextColor(textColor.getRGB(), storageLocation);
			settings.setDiagramBackgroundColor(backgroundColor.getRGB(),
					storageLocation);
			settings.setDiagramAreaColor(areaColor.getRGB(), storageLocation);
			settings.setDiagramHeight(plotHeight, storageLocation);
			settings.setAutoDiagramHeight(!heightFixed, storageLocation);
			settings.setDiagramWidth(plotWidth, storageLocation);
			settings.setAutoDiagramWidth(!widthFixed, storageLocation);
			settings.setXAxisShowMajorInterval(xMajorTicks, storageLocation);
			settings.setYAxisShowMajorInterval(yMajorTicks, storageLocation);
			settings.setXAxisShowMinorInterval(xMinorTicks, storageLocation);
			settings.setYAxisShowMinorInterval(yMinorTicks, storageLocation);
			settings.setAxesLabelTextSize(axisLabelScale, storageLocation);
			settings.setAxesNumberTextSize(tickLabelScale, storageLocation);
			settings.setAxesTextColor(axisColor.getRGB(), storageLocation);
			settings.setAxesNumberColor(tickLabelColor.getRGB(),
					storageLocation);
			settings.setAxesGridColor(gridColor.getRGB(), storageLocation);
			// These two setters take the swapped field, mirroring how loadSettings reads them
			// back. Change both methods together.
			settings.setSignalShowMarker(showLines, storageLocation);
			settings.setSignalShowLine(showMarkers, storageLocation);
			settings.setSignalMarkerSize(markerSize, storageLocation);
			settings.setSignalLineWidth(lineWidth, storageLocation);
			settings.setAxisScale(coordinateSystem.toString(), storageLocation);
			settings.setXAxisUnitPrefix(xAxisUnit, storageLocation);
			settings.setYAxisUnitPrefix(yAxisUnit, storageLocation);
			settings.setXAxisMajorInterval(xMajorInterval, storageLocation);
			settings.setYAxisMajorInterval(yMajorInterval, storageLocation);
			settings.setXAxisMinorInterval(xMinorInterval, storageLocation);
			settings.setYAxisMinorInterval(yMinorInterval, storageLocation);
			settings.setXAxisMinValue(xMin, storageLocation);
			settings.setYAxisMinValue(yMin, storageLocation);
			settings.setXAxisMaxValue(xMax, storageLocation);
			settings.setYAxisMaxValue(yMax, storageLocation);
			// Writes every storage location to the backing store at once.
			settings.saveSettings();
		}
	}

	/**
	 * Is called when the mouse wheel is moved. This method sets a zooming into
	 * the data set.
	 * 
	 * @param MouseWheelEvent
	 *            e
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// wheel up: zoom in
		if (e.getWheelRotation() < 0) {
			// finer zoom steps with control key
			if (e.isControlDown()) {
				// Each wheel notch zooms around the data point under the cursor. A factor of 2
				// halves the range, and 1.1 with Ctrl gives finer steps.
				zoomAt(pixelToData(e.getPoint().x, e.getPoint().y), 1.1);
			} else {
				zoomAt(pixelToData(e.getPoint().x, e.getPoint().y), 2.0);
			}
		} else {
			// wheel down: zoom out, finer steps with control key
			if (e.isControlDown()) {
				zoomAt(pixelToData(e.getPoint().x, e.getPoint().y),
						1 / 1.1);
			} else {
				zoomAt(pixelToData(e.getPoint().x, e.getPoint().y), 0.5);
			}
		}
	}

	/**
	 * Copies the current zoom area to the system clipboard.
	 */
	public final void copyZoomToClipboard() {
		// The field order is xMin yMin yMax xMax. pasteZoom reads the values in the same order, so
		// the two must be changed together.
		StringSelection string = new StringSelection(
				xMin + " " + yMin + " " + yMax + " " + xMax);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string,
				string);
	}

	/**
	 * Pastes the zoom area taken from the system clipboard into the current
	 * graph if possible.<br>
	 * If onlyCheck is true it is only checked if there is valid text in the
	 * system clipboard.<br>
	 * 
	 * @param onlyCheck
	 *            whether only to check the clipboard content
	 * 
	 * @return true if string was a number sequence and if onlyCheck was true,
	 *         or if string was a valid number sequence and the zoom area has
	 *         been set according to the values
	 */
	public final boolean pasteZoom(boolean onlyCheck) {
		String str = "";
		StringTokenizer st = null;
		try {
			boolean hasTransferableText = Toolkit.getDefaultToolkit()
					.getSystemClipboard()
					.isDataFlavorAvailable(DataFlavor.stringFlavor);
			// Returning early when there is no text avoids an UnsupportedFlavorException on every
			// popup menu build, because createPopupMenu calls this with onlyCheck true.
			if (!hasTransferableText) {
				return false;
			}
			str = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
					.getContents(this).getTransferData(DataFlavor.stringFlavor);
			st = new StringTokenizer(str, " ");
		} catch (UnsupportedFlavorException e1) {
			if (!onlyCheck) {
				e1.printStackTrace();
			}
			return false;
		} catch (IOException e1) {
			if (!onlyCheck) {
				e1.printStackTrace();
			}
			return false;
		}

		// Exactly four space-separated numbers are expected. Fewer raise NoSuchElementException,
		// and any extra tokens are ignored.
		try {
			double xLeft = Double.parseDouble(st.nextToken());
			double yBottom = Double.parseDouble(st.nextToken());
			double yTop = Double.parseDouble(st.nextToken());
			double xRight = Double.parseDouble(st.nextToken());
			// With onlyCheck, the text is still fully parsed, so the paste item is enabled only
			// for valid content.
			if (!onlyCheck) {
				setZoomRect(xLeft, yBottom, xRight, yTop);
				repaint();
			}
		} catch (NumberFormatException e) {
			if (!onlyCheck) {
				JOptionPane.showMessageDialog(this,
						"Please check if you copied zoom properties.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
			return false;
		} catch (NoSuchElementException e) {
			if (!onlyCheck) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Zooms around the point with specified position zoomCenter. Zooming
	 * direction depends on the cursor
	 * 
	 * @param zoomCenter
	 * @param zoomFactor
	 */
	private void zoomAt(Point2D zoomCenter, double zoomFactor) {
		// A non-positive factor would invert or collapse the range, so it is ignored.
		if (zoomFactor <= 0) {
			return;
		}
		if (coordinateSystem == CoordinateSystem.linear) {
			// Divides the span by the factor around the centre. Example: range 0..10, factor 2,
			// centre 5 gives 2.5..7.5.
			double xRange = (xMax - xMin) / zoomFactor;
			double yRange = (yMax - yMin) / zoomFactor;
			viewRect.setRect(zoomCenter.getX() - xRange / 2,
					zoomCenter.getY() - yRange / 2,
					zoomCenter.getX() + xRange / 2,
					zoomCenter.getY() + yRange / 2);
		} else if (coordinateSystem == CoordinateSystem.xLog) {
			double xRange, xMinLog, xMaxLog;
			double yRange;

			// On a log axis the span is measured in decades. Example: 1..1000 with factor 2 gives
			// 1.5 decades around the centre.
			xRange = Math.log10(xMax / xMin) / zoomFactor;
			yRange = (yMax - yMin) / zoomFactor;

			// A negative centre has no logarithm, so the current lower limit is used as the centre
			// instead.
			if (zoomCenter.getX() < 0) {
				xMinLog = Math.log10(xMin) - xRange / 2;
				xMaxLog = Math.log10(xMin) + xRange / 2;
			} else {
				xMinLog = Math.log10(zoomCenter.getX()) - xRange / 2;
				xMaxLog = Math.log10(zoomCenter.getX()) + xRange / 2;
			}

			viewRect.setRect(Math.pow(10, xMinLog),
					zoomCenter.getY() - yRange / 2, Math.pow(10, xMaxLog),
					zoomCenter.getY() + yRange / 2);
		} else if (coordinateSystem == CoordinateSystem.yLog) {
			double xRange, yRange, yMinLog, yMaxLog;

			xRange = (xMax - xMin) / zoomFactor;
			yRange = Math.log10(yMax / yMin) / zoomFactor;

			if (zoomCenter.getY() < 0) {
				yMinLog = Math.log10(yMin) - xRange / 2;
				yMaxLog = Math.log10(yMin) + xRange / 2;
			} else {
				yMinLog = Math.log10(zoomCenter.getY()) - yRange / 2;
				yMaxLog = Math.log10(zoomCenter.getY()) + yRange / 2;
			}

			viewRect.setRect(zoomCenter.getX() - xRange / 2,
					Math.pow(10, yMinLog), zoomCenter.getX() + xRange / 2,
					Math.pow(10, yMaxLog));

		} else if (coordinateSystem == CoordinateSystem.doppelLog) {
			double xRange, yRange, xMinLog, xMaxLog, yMinLog, yMaxLog;

			xRange = Math.log10(xMax / xMin) / zoomFactor;
			yRange = Math.log10(yMax / yMin) / zoomFactor;

			// checking negative values within the data points
			if (zoomCenter.getX() < 0) {
				xMinLog = Math.log10(xMin) - xRange / 2;
				xMaxLog = Math.log10(xMin) + xRange / 2;
			} else {
				xMinLog = Math.log10(zoomCenter.getX()) - xRange / 2;
				xMaxLog = Math.log10(zoomCenter.getX()) + xRange / 2;
			}

			if (zoomCenter.getY() < 0) {
				yMinLog = Math.log10(yMin) - xRange / 2;
				yMaxLog = Math.log10(yMin) + xRange / 2;
			} else {
				yMinLog = Math.log10(zoomCenter.getY()) - yRange / 2;
				yMaxLog = Math.log10(zoomCenter.getY()) + yRange / 2;
			}

			viewRect.setRect(Math.pow(10, xMinLog), Math.pow(10, yMinLog),
					Math.pow(10, xMaxLog), Math.pow(10, yMaxLog));
		}
		repaint();
	}

	/**
	 * Zooms by the given factor around the center of the current view.
	 * 
	 * @param zoomFactor
	 *            scaling factor for zooming
	 */
	public final void zoom(double zoomFactor) {
		if (coordinateSystem == CoordinateSystem.linear) {
			zoomAt(new Point2D.Double((xMin + xMax) * 0.5, (yMin + yMax) * 0.5),
					zoomFactor);
		} else if (coordinateSystem == CoordinateSystem.xLog) {
			zoomAt(new Point2D.Double(Math.sqrt(xMin * xMax),
					(yMin + yMax) * 0.5), zoomFactor);
		} else if (coordinateSystem == CoordinateSystem.yLog) {
			zoomAt(new Point2D.Double((xMin + xMax) * 0.5,
					Math.sqrt(yMin * yMax)), zoomFactor);
		} else if (coordinateSystem == CoordinateSystem.doppelLog) {
			zoomAt(new Point2D.Double(Math.sqrt(xMin * xMax),
					Math.sqrt(yMin * yMax)), zoomFactor);
		}
	}

	/**
	 * Creates and returns a popup menu, to be used on right click.
	 * <p>
	 * This method may be overridden in a subclass.
	 * </p>
	 * 
	 * @return JPopupMenu popupMenu, null if the popup menu is disabled
	 */
	protected JPopupMenu createPopupMenu() {
		// Returns null when the popup menu is disabled. mouseClicked checks for null.
		if (popupEnabled == false) {
			return null;
		}
		JPopupMenu popupMenu = new JPopupMenu();

		// check the kind of scaling of both axes
		linearItem = new JCheckBoxMenuItem("Lin-lin");
		linearItem.addActionListener(this);
		xLogItem = new JCheckBoxMenuItem("Log-lin");
		xLogItem.addActionListener(this);
		yLogItem = new JCheckBoxMenuItem("Lin-log");
		yLogItem.addActionListener(this);
		doubleLogItem = new JCheckBoxMenuItem("Log-log");
		doubleLogItem.addActionListener(this);
		ButtonGroup group = new ButtonGroup();
		group.add(linearItem);
		group.add(xLogItem);
		group.add(yLogItem);
		group.add(doubleLogItem);
		if (coordinateSystem == CoordinateSystem.linear) {
			linearItem.setSelected(true);
		} else if (coordinateSystem == CoordinateSystem.xLog) {
			xLogItem.setSelected(true);
		} else if (coordinateSystem == CoordinateSystem.yLog) {
			yLogItem.setSelected(true);
		} else if (coordinateSystem == CoordinateSystem.doppelLog) {
			doubleLogItem.setSelected(true);
		}

		autoZoomItem = new JCheckBoxMenuItem("Auto-zoom");
		autoZoomItem.addActionListener(this);

		pasteZoomItem = new JMenuItem("Paste Zoom");
		pasteZoomItem.addActionListener(this);

		// Probes the clipboard without side effects, so Paste Zoom is enabled only when it holds
		// four numbers.
		if (pasteZoom(true) == false) {
			pasteZoomItem.setEnabled(false);
		}
		copyZoomItem = new JMenuItem("Copy Zoom");
		copyZoomItem.addActionListener(this);

		captionItem = new JMenuItem("Set caption label");
		captionItem.addActionListener(this);

		xLabelItem = new JMenuItem("Set x-axis label");
		xLabelItem.addActionListener(this);

		yLabelItem = new JMenuItem("Set y-axis label");
		yLabelItem.addActionListener(this);

		ImageIcon crateMarkerIcon = new ImageIcon(
				testerSW.class
						.getResource("icons/marker.png"));
		crateMarkerIcon.setImage(crateMarkerIcon.getImage()
				.getScaledInstance(20, 20, Image.SCALE_DEFAULT));

		// An all-zero viewRect means automatic zoom, so the item is shown as ticked.
		if (viewRect.getX() == 0 && viewRect.getY() == 0
				&& viewRect.getWidth() == 0 && viewRect.getHeight() == 0) {
			autoZoomItem.setSelected(true);
		}

		configItem = new JMenuItem("Diagram configuration");
		configItem.addActionListener(this);
		gridItem = new JCheckBoxMenuItem("L/C grid");
		gridItem.setSelected(showLCGrid);
		gridItem.addActionListener(this);
		// develop popup menu
		JMenu setLabelMenu = new JMenu("Set labels");
		setLabelMenu.add(captionItem);
		setLabelMenu.add(xLabelItem);
		setLabelMenu.add(yLabelItem);
		popupMenu.add(linearItem);
		popupMenu.add(xLogItem);
		popupMenu.add(yLogItem);
		popupMenu.add(doubleLogItem);
		popupMenu.addSeparator();
		popupMenu.add(autoZoomItem);
		popupMenu.add(copyZoomItem);
		popupMenu.add(pasteZoomItem);
		// The L/C grid is offered only on log-log axes, where the reactance lines are straight.
		if (coordinateSystem == CoordinateSystem.doppelLog) {
			popupMenu.add(gridItem);
		}
		popupMenu.add(setLabelMenu);
		popupMenu.add(configItem);
		return popupMenu;
	}

	/**
	 * Enables or disables the popup menu.
	 * 
	 * @param enable
	 */
	public final void setPopupEnabled(boolean enable) {
		popupEnabled = enable;
	}

	/**
	 * Resets the plot to automatic ranges.
	 */
	public void resetZoom() {
		// All zeros is the marker for automatic range.
		viewRect.setRect(0, 0, 0, 0);
		repaint();
	}

	/**
	 * Shows the plotter configuration dialog over the given tab index.<br>
	 * 
	 * @param int
	 *            tabIndex the tab which will be shown first when the dialog has
	 *            been opened
	 */
	public final void showDiagramConfig(int tabIndex) {
		// The watcher thread clears settingsDialog once closeDiagramConfig has set the running
		// flag to false. Until then, loadSettings and computeTicks keep updating the dialog.
		settingsDialog = new PlotSettingsDialog(this, tabIndex);
		configThreadRunning = true;
		Thread thread = new Thread("diagramConfigThread") {
			@Override
			public final void run() {
				while (configThreadRunning) {
					// Polls every 10 ms. The flag is a plain field, not volatile.
					MathDspUtils.sleepMillis(10);
				}
				settingsDialog = null;
			}
		};
		thread.start();

		settingsDialog.setVisible(true);
	}

	/**
	 * Closes the diagram configuration dialog.
	 * 
	 * @param visible
	 *            whether the dialog is visible or not
	 */
	public final void closeDiagramConfig(boolean visible) {
		configThreadRunning = false;
	}

	public final boolean isWidthFixed() {
		return widthFixed;
	}

	public final void setWidthFixed(boolean fix) {
		widthFixed = fix;
	}

	public final boolean isHeightFixed() {
		return heightFixed;
	}

	public final void setHeightFixed(boolean fix) {
		heightFixed = fix;
	}

	/**
	 * Sets the displayed range to a new start and end value.
	 * 
	 * @param xMin
	 * @param yMin
	 * @param xMax
	 * @param yMax
	 */
	public final void setZoomRect(double xMin, double yMin, double xMax,
			double yMax) {
		// Stores corners, not a size: the arguments go into x, y, width and height as xMin, yMin,
		// xMax and yMax.
		viewRect.setRect(xMin, yMin, xMax, yMax);
		repaint();
	}

	/**
	 * Sets the selected area.
	 * 
	 * @param zoomRect
	 */
	public final void setZoomArea(Rectangle2D zoomRect) {
		viewRect.setRect(zoomRect);
		repaint();
	}

	public final Rectangle2D getViewRect() {
		return viewRect;
	}

	/**
	 * Returns signals of the plot.
	 * 
	 * @return signals
	 */
	public final Vector getSignals() {
		return signals;
	}

	/**
	 * Removes signal at index i.<br>
	 * 
	 * @param i
	 *            signal index
	 */
	public void removeSignal(int i) {
		signals.remove(i);
	}

	public void clearSignals() {
		signals.removeAllElements();
	}

	/**
	 * Returns visibility flag of signal at index i.
	 * 
	 * @param i
	 *            index of signal
	 * @return boolean visible
	 */
	public final boolean isSignalVisible(int i) {
		// Vector.get throws ArrayIndexOutOfBoundsException for a bad index, so an unknown index is
		// reported as not visible.
		try {
			return visibleFlags.get(i).booleanValue();
		} catch (ArrayIndexOutOfBoundsException exc) {
			return false;
		}
	}

	/**
	 * Returns visibility flag of signal s.
	 * 
	 * @param s
	 *            signal
	 * @return boolean visible
	 */
	public final boolean isSignalVisible(Signal s) {
		try {
			// indexOf returns -1 for a signal that is not in the list. get(-1) then throws, and
			// the signal is reported as not visible.
			return visibleFlags.get(signals.indexOf(s)).booleanValue();
		} catch (ArrayIndexOutOfBoundsException exc) {
			return false;
		}
	}

	/**
	 * Draws the ticks on the plotter with respect to plot dimensions.
	 * 
	 * @param Graphics2D
	 *            g
	 */
	protected final void drawTicks(Graphics2D g) {
		// A time axis without a unit defaults to ms, which is the base unit of the tick values.
		if (xAxisTime && xAxisUnit.equals("")) {
			xAxisUnit = "ms";
		}
		if (yAxisTime && yAxisUnit.equals("")) {
			yAxisUnit = "ms";
		}
		g.setColor(gridColor);
		// scale font
		float size = scaleFont(g, tickLabelScale, false);
		String tmpString;
		int textHight = g.getFontMetrics().getHeight() / 3;
		int timeIntervallUnit = 0;
		boolean logScale = false;
		// The y axis is laid out first. Its ticks are built into tickValues, which is overwritten
		// later for the x axis.
		if (coordinateSystem == CoordinateSystem.doppelLog
				|| coordinateSystem == CoordinateSystem.yLog) {
			computeLogTicks(false);
			logScale = true;
		} else {
			if (yAxisTime) {
				timeIntervallUnit = applyTimeUnits(false);
			} else {
				layoutTicks(false); // scaling of y ticks
			}
		}
		int lastCoord = Integer.MAX_VALUE;
		Map<Double, double[]> mayorTicks = new HashMap<>();
		// printTicks marks which tick indices get a grid line and label. Majors are chosen first
		// and minors fill the gaps.
		boolean[] printTicks = new boolean[tickValues.length];
		ArrayList<Double> mayorTicksDouble = new ArrayList<>();
		ArrayList<Integer> mayorTicksDoubleIndices = new ArrayList<>();

		for (int i = 0; i < printTicks.length; i++) {
			printTicks[i] = false;
		}
		for (int i = 0; i < tickValues.length; i++) {
			// Pixel rows grow downwards. lastCoord starts at MAX_VALUE, and each accepted major
			// must be more than three text-heights above the previous one.
			tickCoordinate = (int) dataToPixel(1, tickValues[i]).getY();
			if (tickCoordinate < marginTop
					|| tickCoordinate > marginTop + plotHeight) {
				continue;
			}
			boolean isMajor = isMajorTick(tickValues[i], yMajorInterval,
					logScale);
			// Only majors spaced far enough apart are recorded. Their rows are kept so minors can
			// keep clear of them.
			if (lastCoord - tickCoordinate > textHight * 3 && isMajor) {
				mayorTicksDouble.add(tickValues[i]);
				mayorTicksDoubleIndices.add(i);
				mayorTicks.put(tickValues[i], new double[] { tickCoordinate });
				lastCoord = (int) (tickCoordinate + textHight);
				if (yMajorTicks) {
					printTicks[i] = true; // this is a mayor tick coord position
				}
			}
		}
		lastCoord = Integer.MAX_VALUE;
		int indexMayor = 0;
		double nextMajor = Double.MAX_VALUE;
		int startMayor = 0;
		// Finds the first major that was actually marked for printing. Its row is the first
		// spacing limit for the minors.
		for (int i = 0; i < mayorTicksDouble.size(); i++) {
			indexMayor = i;
			if (printTicks[mayorTicksDoubleIndices.get(indexMayor)] == true) {
				nextMajor = mayorTicksDouble.get(indexMayor);
				startMayor = (int) mayorTicks.get(nextMajor)[0];
				break;
			}
		}
		for (int i = 0; i < tickValues.length; i++) {
			// Tick values are walked in array order. When a value equals the pending major, the
			// limit moves on to the next major.
			if (tickValues[i] == nextMajor) {
				indexMayor++;
				if (indexMayor < mayorTicksDouble.size()) {
					nextMajor = mayorTicksDouble.get(indexMayor);
					startMayor = (int) mayorTicks.get(nextMajor)[0];
				} else {
					nextMajor = Double.MAX_VALUE;
					startMayor = 0;
				}
			} else {
				tickCoordinate = (int) dataToPixel(1, tickValues[i]).getY();
				if (tickCoordinate < marginTop
						|| tickCoordinate > marginTop + plotHeight) {
					continue;
				}
				// minor label in monotonous increasing range with enough
				// space between minor and major label
				if (lastCoord - tickCoordinate > textHight * 3
						&& (int) (tickCoordinate + textHight)
								- startMayor > textHight * 3) {
					if (yMinorTicks) {
						printTicks[i] = true;
						lastCoord = (int) (tickCoordinate + textHight);
					}
				}
			}
		}
		// draw ticks
		lastCoord = Integer.MAX_VALUE;
		for (int i = 0; i < tickValues.length; i++) {
			boolean paint = printTicks[i];
			tickCoordinate = (int) dataToPixel(1, tickValues[i]).getY();
			if (tickCoordinate < marginTop
					|| tickCoordinate > marginTop + plotHeight) {
				continue;
			}
			int drawLine;
			if (isMajorTick(tickValues[i], yMajorInterval, logScale)) {
				drawLine = 2;
			} else {
				drawLine = 1;
			}
			if (paint) {
				// Majors are drawn twice. The second pass over the same pixels makes them look
				// heavier when antialiased.
				for (int drawCount = 0; drawCount < drawLine; drawCount++) {
					g.drawLine(marginLeft, (int) tickCoordinate,
							plotWidth + marginLeft, (int) tickCoordinate);
				}
			}
			if (!drawLabels) {
				continue;
			}

			// A label is drawn only if it stays three text-heights from the previous label. Lines
			// are still drawn for every marked tick.
			if (lastCoord - tickCoordinate > textHight * 3) {
				if (paint) {
					if (yAxisTime) {
						tmpString = MathDspUtils.formatTimeSpan(
								tickValues[i] * 0.001, 5, timeIntervallUnit, false) + " ";
					} else {
						tmpString = Double.toString(
								MathDspUtils.convertUnitValue(tickValues[i], "", yAxisUnit));
					}
					g.setColor(tickLabelColor);
					g.drawString(tmpString, 20, (int) (tickCoordinate + textHight));
					g.setColor(gridColor);
					lastCoord = (int) (tickCoordinate + textHight);
				}
			}
		}

		// lastLabelEnd value is needed for the decision rules.
		timeIntervallUnit = 0;
		logScale = false;
		// The x axis is laid out after the y axis, reusing tickValues. Log scaling takes priority
		// over time units.
		if (!xAxisTime) {
			if (coordinateSystem == CoordinateSystem.xLog
					|| coordinateSystem == CoordinateSystem.doppelLog) {
				computeLogTicks(true);
				logScale = true;
			} else {
				layoutTicks(true); // scaling of x ticks
			}
		} else if (coordinateSystem == CoordinateSystem.xLog
				|| coordinateSystem == CoordinateSystem.doppelLog) {
			computeLogTicks(true);
			logScale = true;
		} else if (xAxisTime) {
			timeIntervallUnit = applyTimeUnits(true);
		} else {
			layoutTicks(true); // scaling of x ticks
		}
		// lastLabelEnd tracks the right pixel edge of the last accepted label. A new label must
		// start to its right.
		lastLabelEnd = 0;
		mayorTicks = new HashMap<>();
		printTicks = new boolean[tickValues.length];
		mayorTicksDouble = new ArrayList<>();
		mayorTicksDoubleIndices = new ArrayList<>();
		for (int i = 0; i < printTicks.length; i++) {
			printTicks[i] = false;
		}
		for (int i = 0; i < tickValues.length; i++) {
			tickX = (int) dataToPixel(tickValues[i], 1).getX();
			if (tickX < marginLeft || tickX > plotWidth + marginLeft) {
				continue;
			}
			if (xAxisTime) {
				tmpString = MathDspUtils.formatTimeSpan(tickValues[i] * 0.001,
						5, timeIntervallUnit, false) + " ";
			} else {
				tmpString = Double.toString(
						MathDspUtils.convertUnitValue(tickValues[i], "", xAxisUnit))
						+ " ";
			}
			// Half the label width decides overlap, because labels are centred on their tick.
			halfTickWidth = (int) (g.getFontMetrics().getStringBounds(
					tmpString, g).getWidth() / 2);
			boolean isMajor = isMajorTick(tickValues[i], xMajorInterval,
					logScale);
			if (tickX - halfTickWidth > lastLabelEnd && isMajor) {
				mayorTicksDouble.add(tickValues[i]);
				mayorTicksDoubleIndices.add(i);
				mayorTicks.put(tickValues[i],
						new double[] { tickX - halfTickWidth,
								tickX + halfTickWidth });
				lastLabelEnd = tickX + halfTickWidth;
				if (xMajorTicks) {
					printTicks[i] = true; // this is a mayor tick label
				}
			}
		}
		lastLabelEnd = 0;
		indexMayor = 0;
		nextMajor = Double.MAX_VALUE;
		// MAX_VALUE lets minors after the last major pass the "ends before the next major" check.
		startMayor = Integer.MAX_VALUE;
		for (int i = 0; i < mayorTicksDouble.size(); i++) {
			indexMayor = i;
			if (printTicks[mayorTicksDoubleIndices.get(indexMayor)] == true) {
				nextMajor = mayorTicksDouble.get(indexMayor);
				startMayor = (int) mayorTicks.get(nextMajor)[0];
				break;
			}
		}
		for (int i = 0; i < tickValues.length; i++) {
			if (tickValues[i] == nextMajor) {
				indexMayor++;
				if (indexMayor < mayorTicksDouble.size()) {
					nextMajor = mayorTicksDouble.get(indexMayor);
					startMayor = (int) mayorTicks.get(nextMajor)[0];
				} else {
					nextMajor = Double.MAX_VALUE;
					startMayor = Integer.MAX_VALUE;
				}
			} else {
				tickX = (int) dataToPixel(tickValues[i], 1).getX();
				if (tickX < marginLeft || tickX > plotWidth + marginLeft) {
					continue;
				}
				if (xAxisTime) {
					tmpString = MathDspUtils.formatTimeSpan(
							tickValues[i] * 0.001, 5, timeIntervallUnit,
							false) + " ";
				} else {
					tmpString = Double.toString(MathDspUtils
							.convertUnitValue(tickValues[i], "", xAxisUnit))
							+ " ";
				}
				halfTickWidth = (int) (g.getFontMetrics().getStringBounds(
						tmpString, g).getWidth() / 2);
				// enough space between mayor and minor label
				if (tickX - halfTickWidth > lastLabelEnd
						&& tickX + halfTickWidth < startMayor) {
					if (xMinorTicks) {
						printTicks[i] = true;
						lastLabelEnd = tickX + halfTickWidth;
					}
				}
			}
		}
		lastLabelEnd = 0;
		for (int i = 0; i < tickValues.length; i++) {
			boolean paint = printTicks[i];
			tickX = (int) dataToPixel(tickValues[i], 1).getX();
			if (tickX < marginLeft || tickX > plotWidth + marginLeft) {
				continue;
			}
			if (xAxisTime) {
				tmpString = MathDspUtils.formatTimeSpan(tickValues[i] * 0.001,
						5, timeIntervallUnit, false) + " ";
			} else {
				tmpString = Double.toString(
						MathDspUtils.convertUnitValue(tickValues[i], "", xAxisUnit))
						+ " ";
			}
			halfTickWidth = (int) (g.getFontMetrics().getStringBounds(
					tmpString, g).getWidth() / 2);
			int drawLine;
			if (isMajorTick(tickValues[i], xMajorInterval, logScale)) {
				drawLine = 2;
			} else {
				drawLine = 1;
			}
			// A marked tick whose label would overlap still gets its grid line, but no label.
			if (tickX - halfTickWidth > lastLabelEnd && paint) {
				for (int drawCount = 0; drawCount < drawLine; drawCount++) {
					g.drawLine(tickX, marginTop, tickX, plotHeight + marginTop);
				}
				g.setColor(tickLabelColor);
				g.drawString(tmpString, tickX - halfTickWidth, plotHeight
						+ marginTop + 20);
				g.setColor(gridColor);
				lastLabelEnd = tickX + halfTickWidth;
			} else if (paint) {
				for (int drawCount = 0; drawCount < drawLine; drawCount++) {
					g.drawLine(tickX, marginTop, tickX, plotHeight + marginTop);
				}
			}
		}
		// Frames the plot box.
		g.drawLine(marginLeft, marginTop, marginLeft, marginTop + plotHeight);
		g.drawLine(marginLeft, marginTop, marginLeft + plotWidth, marginTop);
		g.drawLine(marginLeft, marginTop + plotHeight, marginLeft + plotWidth,
				marginTop + plotHeight);
		g.drawLine(marginLeft + plotWidth, marginTop + plotHeight, marginLeft
				+ plotWidth, marginTop);
		// draw lines of zero
		g.setStroke(new BasicStroke(2f)); // pixel thick
		g.setColor(Color.WHITE);
		// Zero lines are drawn only when zero lies strictly inside the range.
		if (yMin < 0 && yMax > 0) { // draw x-axis
			linePosition = dataToPixel(1, 0).getY();
			g.drawLine(marginLeft, (int) linePosition, marginLeft + plotWidth,
					(int) linePosition);
		}
		if (xMin < 0 && xMax > 0) { // draw y-axis
			linePosition = dataToPixel(0, 0).getX();
			g.drawLine((int) linePosition, marginTop, (int) linePosition,
					marginTop + plotHeight);
		}
		// Restore previous font
		scaleFont(g, size, true);
	}

	/**
	 * Draws the inductive and capacitive reactance grid lines in the diagram.
	 * 
	 * @param g
	 */
	protected final void drawReactanceGrid(Graphics2D g) {
		// draw inductance / capacitive lines
		Graphics2D gGrid = (Graphics2D) g.create();
		Stroke dash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 5.0f }, 0.0f);
		gGrid.setStroke(dash);
		Color grayAlpha = new Color(0.4f, 0.4f, 0.4f, 1.0f);
		gGrid.setColor(grayAlpha);
		// The visible data corners are used instead of xMin and xMax. Top-left gives the minimum x
		// and maximum y, and bottom-right gives the maximum x and minimum y.
		Point2D pTopLeft = pixelToData(marginLeft, marginTop);
		Point2D pBotRight = pixelToData(marginLeft + plotWidth,
				marginTop + plotHeight);
		double xxMin, xxMax, yyMin, yyMax;
		xxMin = pTopLeft.getX();
		xxMax = pBotRight.getX();
		yyMin = pBotRight.getY();
		yyMax = pTopLeft.getY();

		double C, L, Ctmp, Ltmp, Cmax, Lmax, startC, startL;
		// Capacitor lines follow X = 1/(2*pi*f*C), one line per decade of C. The largest C reaches
		// the bottom-left corner, and the smallest reaches the top-right. Example: f=1, X=1 gives
		// C=0.159, which rounds to decade 10^-1.
		Ctmp = 1.0 / (xxMin * 2.0 * Math.PI * yyMin);
		Cmax = Math.pow(10, Math.round(Math.log10(Ctmp)));
		Ctmp = 1.0 / (xxMax * 2.0 * Math.PI * yyMax);
		startC = Math.pow(10, Math.round(Math.log10(Ctmp)));
		for (C = startC; C <= Cmax; C *= 10.0) {
			// determine x1,y1 for capacitive line
			double x1, x2, y1, y2;
			x1 = xxMin;
			y1 = capacitiveReactance(C, xxMin);
			x2 = xxMax;
			y2 = capacitiveReactance(C, xxMax);
			// Where a line would leave through the bottom, its end is moved to where it meets
			// yyMin. Otherwise it ends at the right edge and is labelled there.
			if (y2 < yyMin) {
				x2 = 1.0 / (C * 2.0 * Math.PI * yyMin);
				y2 = yyMin;
			} else {
				Point pt2 = dataToPixel(xxMax, y2);
				gGrid.setColor(Color.LIGHT_GRAY);
				// formatSiPrefix with 0 decimals may still produce ".0". It is removed so labels
				// read like "10nF".
				String num = MathDspUtils.formatSiPrefix(C, 0)
						.replace(".0", "");
				gGrid.drawString(num + "F", (int) pt2.getX() + 2,
						(int) pt2.getY());
			}
			// Where a line would leave through the top, its start is moved to where it meets
			// yyMax.
			if (y1 > yyMax) {
				x1 = 1.0 / (C * 2 * Math.PI * yyMax);
				y1 = yyMax;
			}
			Point pt1 = dataToPixel(x1, y1);
			Point pt2 = dataToPixel(x2, y2);
			gGrid.setColor(grayAlpha);
			gGrid.drawLine((int) pt1.getX(), (int) pt1.getY(),
					(int) pt2.getX(), (int) pt2.getY());
		}
		// inductive lines
		Ltmp = yyMax / (xxMin * 2 * Math.PI);
		Lmax = Math.pow(10, Math.round(Math.log10(Ltmp)));
		Ltmp = yyMin / (xxMax * 2 * Math.PI);
		startL = Math.pow(10, Math.round(Math.log10(Ltmp)));
		for (L = startL; L <= Lmax; L *= 10.0) {
			double x1, x2, y1, y2;
			x1 = xxMin;
			y1 = xxMin * 2.0 * Math.PI * L;
			x2 = xxMax;
			y2 = xxMax * 2.0 * Math.PI * L;
			// Each line is clipped to the visible y range. It is labelled only where it leaves
			// through the right edge.
			if (y1 < yyMin) {
				x1 = yyMin / (L * 2 * Math.PI);
				y1 = yyMin;
			}
			if (y2 > yyMax) {
				x2 = yyMax / (L * 2 * Math.PI);
				y2 = yyMax;
			} else {
				Point pt2 = dataToPixel(xxMax, y2);
				gGrid.setColor(Color.LIGHT_GRAY);
				String num = MathDspUtils.formatSiPrefix(L, 0)
						.replace(".0", "");
				gGrid.drawString(num + "H", (int) pt2.getX() + 2,
						(int) pt2.getY());
			}
			Point pt1 = dataToPixel(x1, y1);
			Point pt2 = dataToPixel(x2, y2);
			gGrid.setColor(grayAlpha);
			gGrid.drawLine((int) pt1.getX(), (int) pt1.getY(),
					(int) pt2.getX(), (int) pt2.getY());
		}
		gGrid.dispose();
	}

	/**
	 * Returns capacitive reactance in ohm.
	 * 
	 * @param C
	 *            capacitance
	 * @param freq
	 *            freqeuncy
	 * @return capacitive reactance in ohm
	 */
	private static double capacitiveReactance(double C, double freq) {
		// X_C = 1/(2*pi*f*C). Example: f=1000 Hz and C=1e-6 F give about 159 ohm.
		return 1.0 / (freq * 2.0 * Math.PI * C);
	}

	/**
	 * Draws a border around the plotter.
	 * 
	 * @param g
	 *            graphics
	 */
	public final void drawBorder(Graphics g) {
		g.setColor(PlotData.limeColor());
		((Graphics2D) g).setStroke(new BasicStroke(2));
		// Inset by one pixel so the 2 px stroke stays inside the component bounds.
		g.drawRect(1, 1, getWidth() - 2, getHeight() - 3);
	}

	/**
	 * Draws the plotter with a thicker colored border around.
	 * 
	 * @param g
	 *            graphics
	 */
	public final void drawHighlightBorder(Graphics g) {
		g.setColor(backgroundColor);
		((Graphics2D) g).setStroke(new BasicStroke(3));
		g.drawRect(1, 1, getWidth() - 2, getHeight() - 3);
	}

	/**
	 * This is the default method of layoutTicks.<br>
	 * Automatically sets major and minor intervals according to range.
	 * 
	 * @param xAxis
	 *            axis in picture for ticks
	 */
	private void layoutTicks(boolean xAxis) {
		// Passing -1 for both limits makes computeTicks use the current axis limits and store the
		// interval it derives.
		computeTicks(xAxis, -1, -1);
	}

	/**
	 * Computes the ticks for the given range.<br>
	 * Automatically computes interval and minor interval if neither is defined.
	 * 
	 * @param xAxis
	 *            axis in picture for ticks
	 * @param minValue
	 *            min value of range
	 * @param maxValue
	 *            max value of range
	 */
	private void computeTicks(boolean xAxis, double minValue, double maxValue) {
		double interval, minorInterval;
		interval = minorInterval = -1;
		boolean showMinor, showMajor;
		showMinor = showMajor = true;
		double min, max;
		// -1 for both bounds means the axis limits are used. Any other pair, as passed from
		// applyTimeUnits in scaled units, is used as given, and the derived interval is not
		// stored.
		if (minValue != -1 && maxValue != -1) {
			min = minValue;
			max = maxValue;
		} else {
			if (xAxis) {
				min = xMin;
				max = xMax;
			} else {
				min = yMin;
				max = yMax;
			}
		}
		// Manual mode takes the user intervals and the show flags. In automatic mode both show
		// flags stay true.
		if (manualTicks && xAxis) {
			interval = xMajorInterval;
			minorInterval = xMinorInterval;
			showMinor = xMinorTicks;
			showMajor = xMajorTicks;
		}
		if (manualTicks && !xAxis) {
			interval = yMajorInterval;
			minorInterval = yMinorInterval;
			showMinor = yMinorTicks;
			showMajor = yMajorTicks;
		}

		if (!showMajor && !showMinor) {
			tickValues = new double[0];
			return;
		}
		// A reversed range is swapped so that range is never negative.
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		}
		double range = max - min;
		if (interval == -1 && minorInterval == -1) {
			// automatic generation according to range: choose a power of ten
			// so that the range holds between 3 and 20 increments
			int zehnerPotenz;
			double increment;
			int exponent = -1;
			boolean again = false;
			// Searches for a power of ten giving between 3 and 20 steps across the range. "again"
			// alternates, allowing at most one adjustment before the loop stops. Example: range 7
			// starts at 10^-1, giving 70 steps; one step up gives 10^0, which is 7 steps.
			do {
				again = !again;
				zehnerPotenz = (int) Math.floor(Math.log10(range)) + exponent;
				increment = Math.pow(10, zehnerPotenz);
				// min is snapped down to a multiple of the increment so ticks fall on round
				// values.
				min = Math.floor(min / increment) * increment;
				if (range / increment < 3) {
					exponent--;
					if (again) {
						continue;
					}
				}
				if (range / increment > 20) {
					exponent++;
					if (again) {
						continue;
					}
				}
				break;
			} while (true);

			// The +2 adds one tick past each end so the edges are covered after snapping.
			tickValues = new double[(int) (range / increment) + 2];

			for (int i = 0; i < tickValues.length; i++) {
				// Values are built as "<integer>E<exponent>" and parsed, so they are exact decimal
				// values. This avoids sums like 0.1*3 = 0.30000000000000004.
				tickValues[i] = Double.parseDouble(
						(Math.round((min + increment * i) / increment)) + "E"
								+ zehnerPotenz);
			}
			double newInterval;
			if (minValue == -1 && maxValue == -1) {
				// if interval has to be determined
				newInterval = MathDspUtils.roundToDigits(
						Math.abs(tickValues[tickValues.length - 1]
								- tickValues[tickValues.length - 2]),
						decimalPrecision);
				/*
				 * if newInterval is still 0.0 because of rounding errors set the
				 *  smallest valued digit to 1
				 */
				if (newInterval == 0.0) {
					// An interval that rounds to 0 is replaced by the smallest step at that
					// precision, 1e-13, and the ticks are rebuilt from it.
					newInterval = 1.0 / Math.pow(10, decimalPrecision);
					buildTicks(max, newInterval, range);
				}
				interval = newInterval;
				if (xAxis) {
					xMajorInterval = newInterval;
					xMinorInterval = newInterval;
				} else if (!xAxis) {
					yMajorInterval = newInterval;
					yMinorInterval = newInterval;
				}
			} else {
				if (tickValues != null && tickValues.length > 1) {
					interval = tickValues[tickValues.length - 1]
							- tickValues[tickValues.length - 2];
				}
			}
			minorInterval = interval;
		} else {
			// manual generation according to interval and minor interval
			if (!showMajor) {
				buildTicks(max, -1, minorInterval, range);
			} else if (!showMinor) {
				buildTicks(max, interval, -1, range);
			} else {
				buildTicks(max, interval, minorInterval, range);
			}
		}
		// The check uses the local min and max, so the dialog is updated unless a bound is exactly
		// -1.
		if (min != -1 && max != -1) { // update intervals in the settings dialog
			if (tickValues != null
					&& tickValues.length > 1 && settingsDialog != null) {
				settingsDialog.updateInterval(xAxis, interval, true);
				settingsDialog.updateInterval(xAxis, minorInterval, false);
			}
		}
	}

	/**
	 * Resets the tick intervals to new starting values.
	 */
	public final void resetTickIntervals() {
		xMajorInterval = -1;
		yMajorInterval = -1;
		xMinorInterval = -1;
		yMinorInterval = -1;
	}

	/**
	 * Builds the values for all ticks needed for one axis.
	 * 
	 * @param max
	 *            maximum value
	 * @param interval
	 *            value of a major tick
	 * @param range
	 * 
	 */
	private void buildTicks(double max, double interval, double range) {
		buildTicks(max, interval, -1, range);
	}

	/**
	 * Builds the values for all ticks needed for one axis.
	 * 
	 * @param max
	 *            maximum value
	 * @param interval
	 *            value for one major tick interval step
	 * @param minorInterval
	 *            value for one minor tick step
	 * @param range
	 *            range of signal, needed to determine tickValues array length
	 */
	private void buildTicks(double max, double interval, double minorInterval,
			double range) {
		// Negative intervals mean "not set". With neither interval set, no ticks are produced.
		if (interval < 0 && minorInterval < 0) {
			tickValues = new double[0];
			return;
		}
		if (minorInterval > 0) {
			// A major interval that is a whole multiple of the minor interval needs only the minor
			// grid. Majors are found later by isMajorTick.
			if (interval % minorInterval == 0) {
				interval = minorInterval;
			}
		}
		double[] minorTicks;
		tickValues = generateTicks(max, interval, range);
		// Otherwise the two grids are generated separately and concatenated. The result is not
		// sorted, and a value shared by both grids appears twice.
		if (minorInterval != -1 && interval % minorInterval != 0) {
			minorTicks = generateTicks(max, minorInterval, range);
			if (minorTicks.length == 0) {
				return;
			}
			if (tickValues.length == 0 && minorTicks.length == 0) {
				return;
			}
			if (tickValues.length == 0) {
				tickValues = minorTicks;
			} else {
				tickValues = MathUtil.concat(tickValues, minorTicks);
			}
		}
	}

	/**
	 * Generates a set of ticks for a given axis.<br>
	 * 
	 * @param max
	 *            maximum value
	 * @param interval
	 *            interval defines the u of one tick
	 * @param range
	 * 
	 * @return double[] ticks
	 */
	private double[] generateTicks(double max, double interval, double range) {
		// Ticks count down from the largest multiple of interval at or below max, filling the
		// array from the end. Example: max=9.5, interval=2, length 6 gives 8, 6, 4, 2, 0, -2.
		int counter = (int) (max / interval);

		double[] ticks;
		int length;
		// countTicks always adds 2. A negative count only comes from a negative or non-finite
		// range over interval.
		if ((length = tickCount(interval, range)) < 0) {
			ticks = new double[0];
			return ticks;
		}
		ticks = new double[length];
		for (int i = ticks.length; i > 0; i--) {
			ticks[i - 1] = MathDspUtils.roundToDigits(interval * counter--,
					decimalPrecision);
		}
		return ticks;
	}

	/**
	 * Returns the number of necessary ticks for the graph.
	 * 
	 * @param interval
	 *            major axis tick interval
	 * @param range
	 *            whole range of tick
	 * @return length necessary length of the array containing the ticks for the
	 *         x or y axis
	 */
	private int tickCount(double interval, double range) {
		return countTicks(interval, -1, range);
	}

	/**
	 * Returns number of ticks for given interval, minor interval and a range.
	 * 
	 * @param interval
	 *            major interval
	 * @param minorInterval
	 *            minor interval
	 * @param range
	 *            range of the data
	 * @return number of ticks
	 */
	public static int countTicks(double interval, double minorInterval,
			double range) {
		int length;
		if (minorInterval == -1) {
			length = ((int) (range / interval));
		} else if (interval % minorInterval == 0) {
			length = ((int) (range / minorInterval));
		} else {
			length = ((int) (range / interval))
					+ ((int) (range / minorInterval));
		}
		length += 2; // add ticks outside of range
		return length;
	}

	/**
	 * Changes tick values to time units.
	 * <p>
	 * Changes the labels of the axis to ms, s, min, h or days according to the
	 * range.
	 * 
	 * @return timeIntervallUnit specification for MathDspUtils.formatTimeSpan()
	 */
	private int applyTimeUnits(boolean xAxis) {
		double min;
		double max;
		String unit;
		if (xAxis) {
			min = xMin;
			max = xMax;
			unit = xAxisUnit;
		} else {
			min = yMin;
			max = yMax;
			unit = yAxisUnit;
		}
		double timeDiff;
		int returnValue;

		// Larger units are used only in automatic mode with a span of at least 3000 ms, or in
		// manual mode with a unit other than "" or ms. Otherwise ticks are laid out in ms.
		if ((!((timeDiff = max - min) < 1000) && !(timeDiff < 3000) || manualTicks)
				&& (!manualTicks || !unit.equals("") && !unit.equals("ms"))) {
			if (timeDiff < 180000 && !manualTicks || (manualTicks
					&& (unit.equals("") || unit.equals("s")))) { // seconds
				// Ticks are computed in the display unit, so round values land on whole seconds,
				// minutes and so on, then scaled back to ms. Example: 0..120000 ms gives second
				// ticks times 1000.
				computeTicks(xAxis, min * 0.001, max * 0.001);
				tickValues = MathUtil.scale(tickValues, 1000);
				returnValue = 1;
			} else if (timeDiff < 10800000 && !manualTicks
					|| (manualTicks && (unit.equals("") || unit.equals("min")))) { // minutes (up to 3 hours)
				// 1.666666666666667e-05 is 1/60000, converting ms to minutes.
				computeTicks(xAxis, min * 1.666666666666667e-05, max * 1.666666666666667e-05);
				tickValues = MathUtil.scale(tickValues, 60 * 1000);
				returnValue = 2;
			} else if (timeDiff < 259200000 && !manualTicks
					|| (manualTicks && (unit.equals("") || unit.equals("h")))) { // hours (up to 3 days)
				// 2.7777777777778e-07 is 1/3600000, converting ms to hours.
				computeTicks(xAxis, min * 2.7777777777778e-07,
						max * 2.7777777777778e-07);
				tickValues = MathUtil.scale(tickValues, 3600 * 1000);
				returnValue = 3;
			} else {
				if (unit.equals("a")) { // years
					// 3.1536E10 ms is 365 days, the year that formatTimeSpan labels.
					computeTicks(xAxis, min / 3.1536E10,
							max / 3.1536E10);
					tickValues = MathUtil.scale(tickValues,
							3.1536E10);
					returnValue = 5;
				} else { // days
					// 1.157407407407e-08 is 1/86400000, converting ms to days.
					computeTicks(xAxis, min * 1.157407407407e-08,
							max * 1.157407407407e-08);
					tickValues = MathUtil.scale(tickValues,
							3600 * 1000 * 24);
					returnValue = 4;
				}
			}
		} else { // ms
			computeTicks(xAxis, min, max);
			returnValue = 0;
		}
		// The code returned here is the unit selector passed to MathDspUtils.formatTimeSpan, and
		// it also sets the axis unit string shown in the label.
		String unitString;
		if (returnValue == 0) {
			unitString = "ms";
		} else if (returnValue == 1) {
			unitString = "s";
		} else if (returnValue == 2) {
			unitString = "min";
		} else if (returnValue == 3) {
			unitString = "h";
		} else if (returnValue == 4) {
			unitString = "d";
		} else {
			unitString = "a";
		}
		if (!unit.equals(unitString)) {
			if (xAxis) {
				xAxisUnit = unitString;
			} else {
				yAxisUnit = unitString;
			}
		}
		return returnValue;
	}

	/**
	 * Computes an array that represents the tick labels for a logarithmic
	 * axis.<br>
	 * xAxis param also automatically determines on which axis this method will
	 * be applied.
	 * 
	 * @param xAxis
	 *            true: this should be applied to the x-axis while false: this
	 *            should be applied to the y-axis
	 * @return double[]
	 */
	private double[] computeLogTicks(boolean xAxis) {
		String unit;
		double min, max, interval;
		boolean showMajor, showMinor;
		if (xAxis) {
			unit = xAxisUnit;
			min = xMin;
			max = xMax;
			// In automatic mode, and whenever no interval is set, log axes use base 10.
			if (xMajorInterval == -1 || !manualTicks) {
				xMajorInterval = 10; // default
			}
			interval = xMajorInterval;
			showMajor = xMajorTicks;
			showMinor = xMinorTicks;
		} else {
			unit = yAxisUnit;
			min = yMin;
			max = yMax;
			if (yMajorInterval == -1 || !manualTicks) {
				yMajorInterval = 10; // default
			}
			interval = yMajorInterval;
			showMajor = yMajorTicks;
			showMinor = yMinorTicks;
		}
		boolean logScaleInUnit = false;
		if (xAxis && !xAxisTime || !xAxis && !xAxisTime) {
			if (!unit.equals("")) {
				logScaleInUnit = true;
				min = MathDspUtils.convertUnitValue(min, "", unit);
				max = MathDspUtils.convertUnitValue(max, "", unit);
			}
		}
		if (min > max) {
			double tmp = min;
			min = max;
			max = tmp;
		}
		// The ticks span from the power of the base at or below min to the power at or above max.
		// Example: min=3, max=500, base 10 gives powers 0 to 3.
		int minIntervalPotenz = (int) Math
				.floor(MathFunctions.logBase(min, interval)); // minimum
																// interval
																// potenz
		int maxIntervalPotenz = (int) Math
				.ceil(MathFunctions.logBase(max, interval)); // maximum
																// interval
																// potenz
		int incrementIntervalPotenz;
		// The start is moved down to an exact power of the base, unless min already divides evenly
		// by it.
		if (min % Math.pow(interval, minIntervalPotenz) != 0) {
			min = Math.pow(interval, minIntervalPotenz);
		}
		// For a range narrower than its lowest decade, the step is made two powers finer so there
		// are still enough ticks.
		if (MathFunctions.logBase(max - min, interval) < minIntervalPotenz) {
			incrementIntervalPotenz = minIntervalPotenz - 2;
		} else {
			incrementIntervalPotenz = minIntervalPotenz;
		}

		try {
			// (base-1) ticks per power plus one. Example: base 10 over 3 powers gives 9*3+1 = 28
			// ticks, namely 1,2..9,10,20..90,100..1000.
			int length = (int) ((interval - 1) * (maxIntervalPotenz
					- incrementIntervalPotenz)) + 1;
			tickValues = new double[length];
		} catch (NegativeArraySizeException exc) {
			return null;
		}

		tickValues[0] = min;
		for (int i = 1; i < tickValues.length; i++) {
			tickValues[i] = tickValues[i - 1]
					+ Math.pow(interval, incrementIntervalPotenz);
			if (interval == 10) {
				// For base 10, each value is rebuilt from "<integer>E<power>" so the running sums
				// stay exact decimals.
				tickValues[i] = Double.parseDouble(
						(Math.round(tickValues[i]
								/ Math.pow(interval, incrementIntervalPotenz)))
								+ "E"
								+ incrementIntervalPotenz);
			}
			// Once a value reaches a whole multiple of the next power, the step grows by one
			// power. Example: after 9, 10 follows, and then steps of 10 begin.
			if (Math.round(tickValues[i]
					/ Math.pow(interval, incrementIntervalPotenz))
					% Math.pow(interval, 1) == 0) {
				incrementIntervalPotenz++;
			}
		}
		ArrayList<Double> lines = new ArrayList<Double>();
		for (int i = 0; i < tickValues.length; i++) {
			tickValues[i] = MathDspUtils.roundToDigits(tickValues[i],
					decimalPrecision);
			boolean isMajor = isMajorTick(tickValues[i], yMajorInterval, true);
			// Minor ticks keep every value. With minors hidden, only exact powers of the base
			// remain.
			if (showMinor || (showMajor && isMajor)) {
				lines.add(tickValues[i]);
			}
		}
		tickValues = new double[lines.size()];
		for (int i = 0; i < tickValues.length; i++) {
			// The ticks were computed in the prefixed unit and are converted back to base units
			// here, so dataToPixel receives raw values.
			if (logScaleInUnit) {
				tickValues[i] = MathDspUtils.convertUnitValue(lines.get(i),
						unit, "");
			} else {
				tickValues[i] = lines.get(i);
			}
		}
		return tickValues;
	}

	/**
	 * Returns true if this value is a major tick value.
	 * 
	 * @param value
	 *            numeric value which is being tested
	 * @param interval
	 *            either interval or base for logarithmic display
	 * @param logScale
	 *            true for logarithmic display
	 * 
	 * @return true if this value is a major tick value
	 */
	private boolean isMajorTick(double value, double interval,
			boolean logScale) {
		double potenz;
		if (logScale) {
			// On a log axis a major tick is an integer power of the base, to within 1e-13 in the
			// exponent. Example: 1000 for base 10 gives exponent 3.
			potenz = MathFunctions.logBase(value, interval);
			if (Math.abs(Math.round(potenz) - potenz) < 1.0
					/ Math.pow(10, decimalPrecision)) {
				return true;
			}
		} else {
			// On a linear axis a major tick is a multiple of the interval, to within 1e-13. The
			// (int) cast truncates towards zero, which also works for negative values.
			if (Math.abs(
					value - (int) (value / interval) * interval) < 1.0
							/ Math.pow(10, decimalPrecision)) {
				return true;
			}
		}
		return false;
	}

	public final double getYMajorInterval() {
		return yMajorInterval;
	}

	/**
	 * Sets the major interval for y axis to the given value.
	 * 
	 * @param value
	 */
	public final void setYMajorInterval(double value) {
		// Any negative value is stored as -1, meaning not set.
		if (value < 0) {
			value = -1;
		}
		yMajorInterval = value;
		// Keeps minor at or below major. A reset to -1 also resets the minor interval.
		if (yMajorInterval < yMinorInterval) {
			yMinorInterval = yMajorInterval;
		}
	}

	public final double getXMajorInterval() {
		return xMajorInterval;
	}

	/**
	 * Sets the major interval for x axis to the given value.
	 * 
	 * @param value
	 */
	public final void setXMajorInterval(double value) {
		if (value < 0) {
			value = -1;
		}
		xMajorInterval = value;
		if (xMajorInterval < xMinorInterval) {
			xMinorInterval = xMajorInterval;
		}
	}

	public final double getXMinorInterval() {
		return xMinorInterval;
	}

	/**
	 * Sets the minor interval for x axis to the given value.
	 * 
	 * @param value
	 * 
	 */
	public final void setXMinorInterval(double value) {
		if (value < 0) {
			value = -1;
		}
		xMinorInterval = value;
		// Raising the minor interval above the major interval also raises the major interval, so
		// major stays at least as large as minor.
		if (xMajorInterval < xMinorInterval) {
			xMajorInterval = xMinorInterval;
		}
	}

	public final double getYMinorInterval() {
		return yMinorInterval;
	}

	/**
	 * Sets the minor interval for y axis to the given value.
	 * 
	 * @param value
	 */
	public final void setYMinorInterval(double value) {
		if (value < 0) {
			value = -1;
		}
		yMinorInterval = value;
		if (yMajorInterval < yMinorInterval) {
			yMajorInterval = yMinorInterval;
		}
	}

	public final boolean isXMinorTicks() {
		return xMinorTicks;
	}

	/**
	 * Enables minor ticks for the diagram on x-axis.
	 * 
	 * @param true
	 *            if minor ticks for x-axis should be enabled.
	 */
	public final void setXMinorTicks(boolean value) {
		xMinorTicks = value;
	}

	public final boolean isYMinorTicks() {
		return yMinorTicks;
	}

	/**
	 * Enables minor ticks for the diagram on y-axis.
	 * 
	 * @param true
	 *            if minor ticks for y-axis should be enabled.
	 */
	public final void setYMinorTicks(boolean value) {
		yMinorTicks = value;
	}

	public final boolean isXMajorTicks() {
		return xMajorTicks;
	}

	/**
	 * Enables major ticks for the diagram on x-axis.
	 * 
	 * @param true
	 *            if major ticks for x-axis should be enabled.
	 */
	public final void setXMajorTicks(boolean value) {
		xMajorTicks = value;
	}

	public final boolean isYMajorTicks() {
		return yMajorTicks;
	}

	/**
	 * Enables major ticks for the diagram on y-axis.
	 * 
	 * @param true
	 *            if major ticks for y-axis should be enabled.
	 */
	public final void setYMajorTicks(boolean value) {
		yMajorTicks = value;
	}

	public final String getXAxisUnit() {
		return xAxisUnit;
	}

	/**
	 * Sets the x axis unit for the diagram.
	 * 
	 * @param value
	 */
	public final void setXAxisUnit(String value) {
		xAxisUnit = value;
	}

	public final String getYAxisUnit() {
		return yAxisUnit;
	}

	/**
	 * Sets the y axis unit for the diagram.
	 * 
	 * @param value
	 */
	public final void setYAxisUnit(String value) {
		yAxisUnit = value;
	}

	public final int getDecimalPrecision() {
		return decimalPrecision;
	}

	public final int getPlotWidth() {
		return plotWidth;
	}

	public final int getPlotHeight() {
		return plotHeight;
	}

	public final void setPlotWidth(int value) {
		plotWidth = value;
		updateSizeFields();
	}

	public final void setPlotHeight(int value) {
		plotHeight = value;
		updateSizeFields();
	}

	/**
	 * Returns true if all signals are set visible.
	 * 
	 * @return boolean areAllSignalsOn
	 */
	public final boolean allSignalsVisible() {
		// Both checks are vacuously true when there are no signals.
		for (int i = 0; i < visibleFlags.size(); i++) {
			if (!visibleFlags.get(i).booleanValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if no signal is set visible.
	 * 
	 * @return boolean areAllSignalsOff
	 */
	public final boolean noSignalsVisible() {
		for (int i = 0; i < visibleFlags.size(); i++) {
			if (visibleFlags.get(i).booleanValue()) {
				return false;
			}
		}
		return true;
	}

	public final void setParentPanel(GraphListPanel panel) {
		parentPanel = panel;
	}

	public final GraphListPanel getParentPanel() {
		return parentPanel;
	}

	/**
	 * Sets the visibility of signal at index i.
	 * 
	 * @param int
	 *            i
	 * @param boolean
	 *            visible
	 */
	public final void setSignalVisible(int i, boolean visible) {
		visibleFlags.set(i, visible);
	}

	/**
	 * Sets the visibility of the signal s.
	 * 
	 * @param Signal
	 *            s
	 * @param boolean
	 *            visible
	 */
	public final void setSignalVisible(Signal s, boolean visible) {
		setSignalVisible(signals.indexOf(s), visible);
	}

	public final float getLineWidth() {
		return lineWidth;
	}

	public final float getMarkerSize() {
		return markerSize;
	}

	/**
	 * Sets the line width to the given value.<br>
	 * This float width value is measured in pixels.
	 * 
	 * @param size
	 */
	public final void setLineWidth(float size) {
		lineWidth = size;
	}

	/**
	 * Sets the marker size to the given value.<br>
	 * This float width value is measured in pixels.
	 * 
	 * @param size
	 */
	public final void setMarkerSize(float size) {
		markerSize = size;
	}

	/**
	 * Defines the visibility of the signal's graph line.
	 * 
	 * @param visible
	 *            whether signal's graph line is visible or not
	 */
	public final void setShowLines(boolean visible) {
		showLines = visible;
	}

	/**
	 * Defines the visibility of the signal's graph markers.
	 * 
	 * @param visible
	 *            whether signal's graph marker is visible or not
	 */
	public final void setShowMarkers(boolean visible) {
		showMarkers = visible;
	}

	/**
	 * Check whether this double is greater than the biggest accuracy step.
	 * 
	 * @param value
	 * @return true if value is greater than the biggest accuracy step.
	 */
	public final boolean isNonZero(double value) {
		// Values within 1e-13 of zero count as zero, matching the tick rounding precision.
		if (Math.abs(value) > 1.0 / Math.pow(10, decimalPrecision)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves the current plot as image.
	 * <p>
	 * This method passes the call to
	 * {@link #saveImage(String fileName, boolean useWhiteBackground)}, with
	 * fileName being the absolute path specified by the parameter file.
	 * </p>
	 * 
	 * @param file
	 *            absolute path and filename.png where the image should be saved
	 * @param useWhiteBackground
	 *            whether white should be used for the background or not
	 */
	public final void saveImage(File file, boolean useWhiteBackground) {
		String fileString = null;
		// A null file is passed on as a null name, which copies the image to the clipboard instead
		// of writing a file.
		if (file != null) {
			fileString = file.toString();
		}
		saveImage(fileString, useWhiteBackground);
	}

	/**
	 * Saves the current plot as image.
	 * 
	 * @param fileName
	 *            absolute path and filename.png where the image should be
	 *            saved.<br>
	 *            If null copied to cliboard.
	 * @param useWhiteBackground
	 *            whether white should be used for the background or not
	 */
	public final void saveImage(String fileName, boolean useWhiteBackground) {
		// The white-background colours are assigned to the fields and not restored, so the plotter
		// keeps them afterwards.
		if (useWhiteBackground) {
			backgroundColor = Color.WHITE;
			areaColor = Color.WHITE;
			gridColor = Color.BLACK;
		}
		// get bounds for the image
		int width = this.getWidth();
		int height = this.getHeight();
		// create an image
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		// paint the panel into the image
		Graphics2D imageGraphics = image.createGraphics();
		// Painting into an offscreen image gives the same output as the screen at the component's
		// current size. A zero width or height throws in the BufferedImage constructor.
		this.paint(imageGraphics);
		imageGraphics.dispose();
		if (fileName == null) {
			// copy image to clipboard
			ImageTransferable transferable = new ImageTransferable(image);
			Clipboard clipboard = Toolkit.getDefaultToolkit()
					.getSystemClipboard();
			// This plotter is registered as clipboard owner, so lostOwnership is called when
			// another program takes the clipboard.
			clipboard.setContents(transferable, this);
		} else {
			// write out the image as png
			try {
				ImageIO.write(image, "png", new File(fileName));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void lostOwnership(Clipboard arg0, Transferable arg1) {
		System.out.println("Lost Clipboard Ownership");
	}

	/**
	 * Creates and returns a panel to configure the graph (text size, plot size,
	 * etc.)
	 * <p>
	 * This method should be called by the specific configuration dialog and
	 * embedded as a tab or subtab into the configuration dialog.
	 * 
	 * @return JPanel containing controls
	 */
	protected final JPanel createConfigPanel() {
		JPanel panelDiagramm = new JPanel(new BorderLayout());
		JPanel gridpane = new JPanel(new GridBagLayout());
		// create ScrollPane
		JScrollPane scrollPane = new JScrollPane(gridpane);
		panelDiagramm.add(scrollPane, BorderLayout.NORTH);
		// title
		Label title = new Label("diagram configuration");
		title.setAlignment(Label.CENTER);
		title.setBackground(Color.WHITE);
		MathDspUtils.addToGridBag(gridpane, title, 0, 0, 2, 1, 1.0, 1.0);
		// more options for the diagram
		settingsButton = new JButton(">>");
		settingsButton.setToolTipText("other settings");
		settingsButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, settingsButton, 2, 0);
		// Caption
		MathDspUtils.addToGridBag(gridpane, new Label("caption label:"), 0, 1);
		// Replaces any caption field made earlier by setCaption. Later events then refer to the
		// field in this panel.
		captionField = new JTextField(caption);
		captionField.addActionListener(this);
		captionField.addFocusListener(new FocusListener() {
			@Override
			public final void focusGained(FocusEvent e) {
			}

			@Override
			public final void focusLost(FocusEvent e) {
				applyCaptionField();
			}
		});
		MathDspUtils.addToGridBag(gridpane, captionField, 1, 1, 2, 1, 1.0, 1.0);
		// Textsize
		MathDspUtils.addToGridBag(gridpane, new Label("text size:"), 0, 2);
		textSizeCombo = new JComboBox<>(textSizeLabels);
		// A textSize with no nearest factor falls back to index 3, the 0% entry (factor 1).
		int index = MathUtil.lastIndexOf(textSize, textSizeFactors);
		if (index == -1) {
			index = 3;
		}
		textSizeCombo.setSelectedIndex(index); // defaut value
		textSizeCombo.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, textSizeCombo, 1, 2);
		// Text Color
		MathDspUtils.addToGridBag(gridpane, new Label("text color:"), 0, 3);
		textColorButton = new JButton();
		textColorButton.setBackground(textColor);
		textColorButton.setContentAreaFilled(false);
		textColorButton.setOpaque(true);
		textColorButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, textColorButton, 1, 3);
		textColorAutoButton = new JButton("auto");
		textColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, textColorAutoButton, 2, 3);
		// Background Color
		MathDspUtils.addToGridBag(gridpane,
				new Label("diagram background color:"), 0, 4);
		backgroundColorButton = new JButton();
		backgroundColorButton.setBackground(backgroundColor);
		backgroundColorButton.setContentAreaFilled(false);
		backgroundColorButton.setOpaque(true);
		backgroundColorButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, backgroundColorButton, 1, 4);
		backgroundColorAutoButton = new JButton("auto");
		backgroundColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, backgroundColorAutoButton, 2, 4);
		// Drawing Area Color
		MathDspUtils.addToGridBag(gridpane, new Label("drawing area color:"), 0,
				5);
		areaColorButton = new JButton();
		areaColorButton.setBackground(areaColor);
		areaColorButton.setContentAreaFilled(false);
		areaColorButton.setOpaque(true);
		areaColorButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, areaColorButton, 1, 5);
		areaColorAutoButton = new JButton("auto");
		areaColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, areaColorAutoButton, 2, 5);
		// Height Settings
		MathDspUtils.addToGridBag(gridpane, new Label("diagram height:"), 0, 6);
		heightField = new JTextField();
		// Sizes are shown as doubles, such as "300.0". parseField reads them back with
		// parseSiNumber.
		heightField.setText(Double.toString(plotHeight));
		heightField.addActionListener(this);
		heightField.addFocusListener(new FocusRelayListener(this));
		MathDspUtils.addToGridBag(gridpane, heightField, 1, 6);
		// The "value" property is one that JFormattedTextField fires. A plain JTextField does not
		// fire it, so in practice changes come in through the action and focus listeners.
		heightField.addPropertyChangeListener("value", this);
		heightAutoBox = new JCheckBox("auto");
		heightAutoBox.setSelected(!heightFixed);
		heightAutoBox.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, heightAutoBox, 2, 6);
		// Width Settings

		MathDspUtils.addToGridBag(gridpane, new Label("diagram width:"), 0, 7);
		widthField = new JTextField();
		widthField.setText(Double.toString(plotWidth));
		widthField.addActionListener(this);
		widthField.addFocusListener(new FocusRelayListener2(this));
		MathDspUtils.addToGridBag(gridpane, widthField, 1, 7);
		widthField.addPropertyChangeListener("value", this);
		widthAutoBox = new JCheckBox("auto");
		widthAutoBox.setSelected(!widthFixed);
		widthAutoBox.addActionListener(this);
		MathDspUtils.addToGridBag(gridpane, widthAutoBox, 2, 7);
		// load and save button
		MathDspUtils.addToGridBag(gridpane, loadSettingsButton, 0, 8);
		MathDspUtils.addToGridBag(gridpane, saveSettingsButton, 1, 8, 2, 1, 1.0,
				1.0);
		return panelDiagramm;
	}

	/**
	 * Applies caption text field value to plotter caption.
	 */
	private void applyCaptionField() {
		setCaption(captionField.getText());
		repaint();
	}

	/**
	 * Corrects plot dimensions according to user input in text field.
	 */
	void onSizeFieldChanged(Object field) {
		if (field == heightField) {
			// An unparsable entry gives -1 from parseField, after an error dialog.
			int height = (int) Math.round(parseField(heightField));
			// Values above the maximum are clamped, and the warning is shown at most once every
			// 500 ms.
			if (height > getMaxHeight()) {
				if ((System.currentTimeMillis() - lastHeightWarningTime) > 500) {
					lastHeightWarningTime = System.currentTimeMillis();
					JOptionPane.showMessageDialog(this,
							"Entered value is bigger than the maximum value.",
							"", JOptionPane.ERROR_MESSAGE);
				}
				height = getMaxHeight();
				heightField.setText(Integer.toString(height));
				heightFixed = false;
				heightAutoBox.setSelected(true);
			}
			setPlotHeight(height);
			// After an explicit size is entered, the axis becomes fixed and auto is unticked,
			// including right after an over-limit entry ticked it.
			if (heightAutoBox.isSelected()) {
				heightFixed = true;
				heightAutoBox.setSelected(false);
			}
		} else if (field == widthField) {
			int width = (int) Math.round(parseField(widthField));
			if (width > getMaxWidth()) {
				if (System.currentTimeMillis() - lastWidthWarningTime > 500) {
					lastWidthWarningTime = System.currentTimeMillis();
					JOptionPane.showMessageDialog(this,
							"Entered value is bigger than the maximum value.",
							"", JOptionPane.ERROR_MESSAGE);
				}
				width = getMaxWidth();
				widthField.setText(Integer.toString(width));
				widthFixed = false;
				widthAutoBox.setSelected(true);
			}
			setPlotWidth(width);
			if (widthAutoBox.isSelected()) {
				widthFixed = true;
				widthAutoBox.setSelected(false);
			}
		} else if (field == heightAutoBox) {
			// Unticking auto applies the typed size at once. Ticking it only clears the fixed
			// flag.
			heightFixed = !heightAutoBox.isSelected();
			if (!heightAutoBox.isSelected()) {
				setPlotHeight((int) Math.round(parseField(heightField)));
			}
		} else {
			widthFixed = !widthAutoBox.isSelected();
			if (!widthAutoBox.isSelected()) {
				setPlotWidth((int) Math.round(parseField(widthField)));
			}
		}
		repaint();
	}

	/**
	 * Catches property change in the size text fields and sets the display.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		onSizeFieldChanged((JTextField) evt.getSource());
	}

	/**
	 * Returns a checked user input.<br>
	 * If the input was invalid an error message is shown instead.
	 * 
	 * @param inputField
	 *            double input field
	 * @return double user input value
	 */
	public static double parseField(JTextField inputField) {
		// -1 is returned on parse failure, after an error dialog, so callers see it as a value.
		double value = -1;
		try {
			value = MathDspUtils.parseSiNumber(inputField.getText());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null,
					"Could not parse this value.", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		return value;
	}

	public final void chooseColor(JButton colorButton) {
		Color newColor = JColorChooser.showDialog(colorButton, "Color Chooser",
				colorButton.getBackground());
		if (newColor != null) { // if not cancelled
			colorButton.setBackground(newColor);
			if (colorButton == textColorButton) {
				textColor = newColor;
			} else if (colorButton == backgroundColorButton) {
				backgroundColor = newColor;
			} else if (colorButton == areaColorButton) {
				areaColor = newColor;
			} else if (colorButton == settingsDialog.getTextColorButton()) {
				axisColor = newColor;
			} else if (colorButton == settingsDialog.getGridColorButton()) {
				gridColor = newColor;
			} else if (colorButton == settingsDialog.getAxesColorButton()) {
				tickLabelColor = newColor;
			}
			repaint();
		}
	}

	/**
	 * Update the current plot size (width and height) shown in the size text
	 * fields.
	 */
	public final void updateSizeFields() {
		if (heightField != null) {
			heightField.setText(Double.toString(plotHeight));
		}
		if (widthField != null) {
			widthField.setText(Double.toString(plotWidth));
		}
	}

	/**
	 * Set a pair of signals for the plotter;.
	 * 
	 * @param x
	 *            x axis signal
	 * @param y
	 *            y axis signal
	 */
	public final void addSignalPair(Signal x, Signal y) {
		// Each pair is stored as {x, y}. The pairs are kept apart from the signals vector.
		signalPairs.add(new Signal[] { x, y });
	}

	/**
	 * Sets the refresh time in intervals of ms.
	 * 
	 * @param valueInMs
	 *            refresh time in ms
	 */
	public final void setRefreshTime(int valueInMs) {
		refreshTime = valueInMs;
	}

	public final void setDetailPane(AnchorPane value) {
		detailPane = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clone returns a new plotter built by the subclass copy constructor, not by Object.clone.
		// It is null for plot types without a copy branch.
		return createCopy();
	}


	/**
	 * Object specifying Mouse Button2 (right, left and middle).
	 */
	public enum MouseButton2 {
		/**
		 * Represents left MouseEvent Button.
		 */
		left,
		/**
		 * Represents middle MouseEvent Button.
		 */
		middle,
		/**
		 * Represents right MouseEvent Button.
		 */
		right
	};
}
