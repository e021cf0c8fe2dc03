package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * class for the dialog used for editing the plot settings
 *
 */
public final class PlotSettingsDialog extends JDialog implements ActionListener {
	/** keeps reference to frame, where the dialog for plot settings is opened from */
	BasePlotter plotter;	
	/** text field for insertion of label text for x-axis */
	private JTextField xLabelField;
	/** text field for insertion of label text for y-axis */
	private JTextField yLabelField;	
	/** comboBox to define the textSize for the axes labels  */
	private JComboBox<String> xLabelSizeBox;		
	/** comboBox to define the textSize for ticks, next to the axes */
	private JComboBox<String> yLabelSizeBox;	
	/** button to choose the color for the labels of the axes */
	private JButton textColorButton;	
	/** button to choose the (default) color for the labels of the axes */
	private JButton textColorAutoButton;	
	/** button to choose the color of the grid */
	private JButton gridColorButton;	
	/** button to set the color of the grid to the default value */
	private JButton gridColorAutoButton;	
	/** button to choose the color of the axes and ticks */
	private JButton axesColorButton;	
	/** button to choose the (default) color of the axes and ticks */
	private JButton axesColorAutoButton;	
	/** button to save the settings */
	private JButton saveSettingsButton;	
	/** button to load the settings */
	private JButton loadSettingsButton;	
	/** text field to enter xMin value */
	JTextField xMinField;
	/** text field to enter xMax value */
	JTextField xMaxField;
	/** text field to enter yMin value */
	JTextField yMinField;
	/** text field to enter yMax value */
	JTextField yMaxField;
	/** text field to enter major interval for x-axis */
	JTextField xMajorIntervalField;		
	/** text field to enter major interval for y-axis */
	JTextField yMajorIntervalField;		
	/** text field to enter minor interval for x-axis */
	JTextField xMinorIntervalField;		
	/** text field to enter minor interval for y-axis */
	JTextField yMinorIntervalField;	
	/** combo box for x-axis to choose the unit scale */
	private JComboBox<String> xScaleBox;		
	/** combo box for y-axis to choose the unit scale */
	private JComboBox<String> yScaleBox;	
	/** combo box for x-axis to choose the unit */
	private JComboBox<String> xUnitBox;		
	/** combo box for y-axis to choose the unit */
	private JComboBox<String> yUnitBox;	
	/** comboBox to define the markerSize for the signal points  */
	private JComboBox<String> markerSizeBox;			
	/** comboBox to define the lineWidth, line is used to connect the signalpoints  */
	private JComboBox<String> lineWidthBox;	
	/** predefined selectable line widths which can be assigned to the line width combo box */
	private float[] lineWidths = new float[] {2f, 1.75f, 1.5f, 1.25f, 1f, 0.75f};	
	/** array of scale names displayed in the box for choosing the unit scale of x- or y-axis */
	private String[] scaleNames = new String[] {"linear", "logarithmic"};	
	/** array of prefixes displayed in the box for choosing the unit prefix of x- or y-axis */
	private String[] linearPrefixes = new String[] {"E", "P", "T", "G", "M", "k", "", "m",
			"\u00b5", "n", "p", "f", "a"};	
	/** array of time units displayed in the box for choosing the unit of x- or y-axis */
	private String[] timeUnits = new String[] { "a", "d", "h", "min", "s", "ms"};			
	/** button to automatically set the x-axis major ticks */
	private JButton autoMajorXButton;	
	/** button to automatically set the y-axis major ticks */
	private JButton autoMajorYButton;	
	/** button to automatically set the x-axis minor ticks */
	private JButton autoMinorXButton;	
	/** button to automatically set the y-axis minor ticks */
	private JButton autoMinorYButton;	
	/** radiobutton to set the same scaling for all given axes */
	private JRadioButton sameScalingRadio;
	/** radiobutton to enable the display of major ticks for the x-axis */
	private JRadioButton majorXOnRadio;
	/** radiobutton to enable the display of minor ticks for the x-axis */
	private JRadioButton minorXOnRadio;
	/** radiobutton to enable display of major ticks for the y-axis */
	private JRadioButton majorYOnRadio;
	/** radiobutton to enable display of minor ticks for the y-axis */
	private JRadioButton minorYOnRadio;
	/** radiobutton to enable auto zooming for the minimum of the x axis */
	private JRadioButton xMinAutoRadio;
	/** radiobutton to enable auto zooming for the minimum of the y axis */
	private JRadioButton yMinAutoRadio;
	/** radiobutton to enable auto zooming for the maximum of the x axis */
	private JRadioButton xMaxAutoRadio;
	/** radiobutton to enable auto zooming for the maximum of the y axis */
	private JRadioButton yMaxAutoRadio;	
	/** index of the selected tab */
	private int tabIndex = 0;
	
	/**
	 * Constructor calls BasePlotter for storing the reference and to know
	 * which plotter called the Dialog, it also defines the plot settings dialog in general 
	 * @param plotter The BasePlotter for which the settings should be made
	 * @param tabIndex The index of the tab displayed first
	 */
	public PlotSettingsDialog(BasePlotter plotter, int tabIndex) {
		this.plotter = plotter;
		this.tabIndex = tabIndex;
				
		String title = "diagram configuration";
        // The caption is appended only when it is non-null and non-empty, so there is no trailing
        // " - ".
        if (plotter.getCaption() != null && !plotter.getCaption().equals(""))
        		title = title + " - " + plotter.getCaption();
        setTitle(title);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(780, 550));
		// Application-modal: other windows of the application stay blocked until this dialog is
		// closed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.addWindowListener(new PlotSettingsCloseListener(this));
		
		// Opening the dialog switches the plotter to manual ticks, so interval values edited here
		// are not overridden by automatic tick selection.
		plotter.manualTicks = true;
		
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		
		JPanel axesPanel = new JPanel(new GridBagLayout());
		JScrollPane scrollPane = new JScrollPane(axesPanel);
        
		MathDspUtils.addToGridBag(axesPanel, new Label("x-axis"), 1, 0);
		MathDspUtils.addToGridBag(axesPanel, new Label("y-axis"), 3, 0);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("axis label:"), 0, 1);

        xLabelField = new JTextField(plotter.getXAxisLabel());
        xLabelField.addActionListener(this);
        xLabelField.addFocusListener(new XLabelFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, xLabelField, 1, 1);
        
        yLabelField = new JTextField(plotter.getYAxisLabel());        
        yLabelField.addActionListener(this);
        yLabelField.addFocusListener(new YLabelFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, yLabelField, 3, 1);
        
		MathDspUtils.addToGridBag(axesPanel, new Label("unit prefix"), 0, 2);

		// x-unit prefix
		if (plotter.xAxisTime) {
			xUnitBox = new JComboBox<>(timeUnits);
		} else {
			xUnitBox = new JComboBox<>(linearPrefixes);
		}
		// The current unit is selected before the action listener is attached, so the initial
		// selection does not trigger the unit conversion in actionPerformed.
		selectUnit(xUnitBox);
        xUnitBox.addActionListener(this);       
		MathDspUtils.addToGridBag(axesPanel, xUnitBox, 1, 2);
		
		// y-unit prefix
		if (plotter.yAxisTime) {
			yUnitBox = new JComboBox<>(timeUnits);
		} else {
			yUnitBox = new JComboBox<>(linearPrefixes);
		}
		selectUnit(yUnitBox);
        yUnitBox.addActionListener(this);       
		MathDspUtils.addToGridBag(axesPanel, yUnitBox, 3, 2);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("scale"), 0, 3);
		
        xScaleBox = new JComboBox<>(scaleNames);
        if (plotter.xAxisTime)
        		xScaleBox.setEnabled(false);
        MathDspUtils.addToGridBag(axesPanel, xScaleBox, 1, 3);

        yScaleBox = new JComboBox<>(scaleNames);
        if (plotter.yAxisTime)
			yScaleBox.setEnabled(false);        
        // The scale boxes are synced with the plotter's coordinate system before their listeners
        // are added, for the same reason: no coordinate-system change or interval reset fires
        // during construction.
        updateScaleBoxes();        
        xScaleBox.addActionListener(this);
        yScaleBox.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, yScaleBox, 3, 3);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("major interval"), 0, 4);

		xMajorIntervalField = new JTextField();
		xMajorIntervalField.setText(Double.toString(plotter.getXMajorInterval()));
        xMajorIntervalField.addActionListener(this);
        xMajorIntervalField.addFocusListener(new XMajorIntervalFocusListener(this));   
		MathDspUtils.addToGridBag(axesPanel, xMajorIntervalField, 1, 4);
		xMajorIntervalField.addPropertyChangeListener("value", plotter);
		
		majorXOnRadio = new JRadioButton("On");
		majorXOnRadio.addActionListener(this);	
		majorXOnRadio.setSelected(plotter.isXMajorTicks());
		MathDspUtils.addToGridBag(axesPanel, majorXOnRadio, 2, 4);
		
		yMajorIntervalField = new JTextField();
		yMajorIntervalField.setText(Double.toString(plotter.getYMajorInterval()));
        yMajorIntervalField.addActionListener(this);  
        yMajorIntervalField.addFocusListener(new YMajorIntervalFocusListener(this));     
		MathDspUtils.addToGridBag(axesPanel, yMajorIntervalField, 3, 4);
		yMajorIntervalField.addPropertyChangeListener("value", plotter);
		
		majorYOnRadio = new JRadioButton("On");
		majorYOnRadio.addActionListener(this);	
		majorYOnRadio.setSelected(plotter.isYMajorTicks());
		MathDspUtils.addToGridBag(axesPanel, majorYOnRadio, 4, 4);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("minor interval"), 0, 5);

		xMinorIntervalField = new JTextField();
		xMinorIntervalField.setText(Double.toString(plotter.getXMinorInterval()));
        xMinorIntervalField.addActionListener(this);
        xMinorIntervalField.addFocusListener(new XMinorIntervalFocusListener(this));       
		MathDspUtils.addToGridBag(axesPanel, xMinorIntervalField, 1, 5);
		xMinorIntervalField.addPropertyChangeListener("value", plotter);
		
		minorXOnRadio = new JRadioButton("On");
		minorXOnRadio.addActionListener(this);	
		minorXOnRadio.setSelected(plotter.isXMinorTicks());
		MathDspUtils.addToGridBag(axesPanel, minorXOnRadio, 2, 5);
		
		yMinorIntervalField = new JTextField();
		yMinorIntervalField.setText(Double.toString(plotter.getYMinorInterval()));
        yMinorIntervalField.addActionListener(this); 
        yMinorIntervalField.addFocusListener(new YMinorIntervalFocusListener(this));        
		MathDspUtils.addToGridBag(axesPanel, yMinorIntervalField, 3, 5);
		yMinorIntervalField.addPropertyChangeListener("value", plotter);
		
		minorYOnRadio = new JRadioButton("On");
		minorYOnRadio.addActionListener(this);	
		minorYOnRadio.setSelected(plotter.isYMinorTicks());
		MathDspUtils.addToGridBag(axesPanel, minorYOnRadio, 4, 5);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("default major interval"), 0, 6);

		autoMajorXButton = new JButton("auto");
		autoMajorXButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, autoMajorXButton, 1, 6);
		
		autoMajorYButton = new JButton("auto");
		autoMajorYButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, autoMajorYButton, 3, 6);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("default minor interval"), 0, 7);

		autoMinorXButton = new JButton("auto");
		autoMinorXButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, autoMinorXButton, 1, 7);
		
		autoMinorYButton = new JButton("auto");
        
		autoMinorYButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, autoMinorYButton, 3, 7);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("min value"), 0, 8);

		xMinField = new JTextField();
		refreshLimit(xMinField);
        xMinField.addActionListener(this);
        xMinField.addFocusListener(new XMinFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, xMinField, 1, 8);
		xMinField.addPropertyChangeListener("value", plotter);
		
		xMinAutoRadio = new JRadioButton("auto");
		xMinAutoRadio.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, xMinAutoRadio, 2, 8);

		yMinField = new JTextField();
		refreshLimit(yMinField);
        yMinField.addActionListener(this);
        yMinField.addFocusListener(new YMinFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, yMinField, 3, 8);
		yMinField.addPropertyChangeListener("value", plotter);
		yMinAutoRadio = new JRadioButton("auto");
		yMinAutoRadio.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, yMinAutoRadio, 4, 8);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("max value"), 0, 9);

		xMaxField = new JTextField();
		refreshLimit(xMaxField);
        xMaxField.addActionListener(this);
        xMaxField.addFocusListener(new XMaxFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, xMaxField, 1, 9);
		xMaxField.addPropertyChangeListener("value", plotter);
		xMaxAutoRadio = new JRadioButton("auto");
		xMaxAutoRadio.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, xMaxAutoRadio, 2, 9);
		
		yMaxField = new JTextField();
		refreshLimit(yMaxField);
        yMaxField.addActionListener(this);
        yMaxField.addFocusListener(new YMaxFocusListener(this));
		MathDspUtils.addToGridBag(axesPanel, yMaxField, 3, 9);
		yMaxField.addPropertyChangeListener("value", plotter);
		yMaxAutoRadio = new JRadioButton("auto");
		yMaxAutoRadio.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, yMaxAutoRadio, 4, 9);		
		
		MathDspUtils.addToGridBag(axesPanel, new Label("both axes"), 1, 10);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("label text size:"), 0, 11);
        xLabelSizeBox = new JComboBox<>(plotter.textSizeLabels);
        int index = MathUtil.lastIndexOf(plotter.getAxisLabelScale(), plotter.textSizeFactors);
        // If the current scale is not one of the predefined text size factors, index 3 is used as
        // the fallback selection.
        if (index == -1) index = 3;
        xLabelSizeBox.setSelectedIndex(index);
        xLabelSizeBox.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, xLabelSizeBox, 1, 11);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("number text size:"), 0, 12);				
        yLabelSizeBox = new JComboBox<>(plotter.textSizeLabels);
        index = MathUtil.lastIndexOf(plotter.getTickLabelScale(), plotter.textSizeFactors);
        if (index == -1) index = 3;
        yLabelSizeBox.setSelectedIndex(index);
        yLabelSizeBox.addActionListener(this);						
		MathDspUtils.addToGridBag(axesPanel, yLabelSizeBox, 1, 12);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("same scaling:"), 0, 13);			
		sameScalingRadio = new JRadioButton("On");
		sameScalingRadio.addActionListener(this);
		// The initial state of the radio button only reflects whether the current limits already
		// scale equally. Passing true means nothing is adjusted while the dialog is being built.
		sameScalingRadio.setSelected(isSameScalingMet(true));
		MathDspUtils.addToGridBag(axesPanel, sameScalingRadio, 1, 13);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("text color:"), 0, 14);
		textColorButton = new JButton();
		textColorButton.setBorder(new LineBorder(Color.WHITE));
		textColorButton.setBackground(plotter.getAxisColor());
		textColorButton.setContentAreaFilled(false);
		textColorButton.setOpaque(true);
		textColorButton.addActionListener(this);
        MathDspUtils.addToGridBag(axesPanel, textColorButton, 1, 14);
        
        textColorAutoButton = new JButton("auto");
        textColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, textColorAutoButton, 2, 14);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("axes number color:"), 0, 15);
		axesColorButton = new JButton();
		axesColorButton.setBorder(new LineBorder(Color.WHITE));
		axesColorButton.setBackground(plotter.getTickLabelColor());
		axesColorButton.setContentAreaFilled(false);
		axesColorButton.setOpaque(true);
		axesColorButton.addActionListener(this);
        MathDspUtils.addToGridBag(axesPanel, axesColorButton, 1, 15);
		
        axesColorAutoButton = new JButton("auto");
        axesColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, axesColorAutoButton, 2, 15);
		
		MathDspUtils.addToGridBag(axesPanel, new Label("grid color:"), 0, 16);
		gridColorButton = new JButton();
		gridColorButton.setBorder(new LineBorder(Color.WHITE));
		gridColorButton.setBackground(plotter.getGridColor());
		gridColorButton.setContentAreaFilled(false);
		gridColorButton.setOpaque(true);
		gridColorButton.addActionListener(this);
        MathDspUtils.addToGridBag(axesPanel, gridColorButton, 1, 16);
		
        gridColorAutoButton = new JButton("auto");
        gridColorAutoButton.addActionListener(this);
		MathDspUtils.addToGridBag(axesPanel, gridColorAutoButton, 2, 16);
		

		tabs.addTab("axes", scrollPane);
		
		// The signals tab exists only when the plotter has signals. A tabIndex that points past
		// the available tabs makes setSelectedIndex throw IndexOutOfBoundsException.
		if (plotter.getSignals() != null && plotter.getSignals().size() != 0)
			tabs.addTab("signals", new SignalPropertiesPanel(plotter));
		
		tabs.setSelectedIndex(tabIndex);
		
		add(tabs, BorderLayout.CENTER);
		
		loadSettingsButton = new JButton("load settings");
		loadSettingsButton.addActionListener(this);
		saveSettingsButton = new JButton("save settings");
		saveSettingsButton.addActionListener(this);
		
		JPanel settingsPanel = new JPanel(new FlowLayout());
		settingsPanel.add(loadSettingsButton);
		settingsPanel.add(saveSettingsButton);
		
		add(settingsPanel, BorderLayout.PAGE_END);
		pack();
	}
	
	void applyFieldValue(JTextField field) {
		double value = BasePlotter.parseField(field);
		// parseField signals an unparsable entry with -1. A typed interval of exactly -1 is
		// therefore dropped too, and the plotter is left unchanged.
		if (value == -1) return;
		
		boolean isTimeAxis = false;
		String unitValue = "";
		String scaleValue = "";
		// Any field other than the two x interval fields is treated as a y field. Callers must
		// pass only one of the four interval fields.
		if (field == xMajorIntervalField || field == xMinorIntervalField) {
			isTimeAxis = plotter.xAxisTime;
			unitValue = xUnitBox.getSelectedItem().toString();
			scaleValue = xScaleBox.getSelectedItem().toString();
		} else {
			isTimeAxis = plotter.yAxisTime;
			unitValue = yUnitBox.getSelectedItem().toString();
			scaleValue = yScaleBox.getSelectedItem().toString();
		}
		
		// Intervals are converted from the shown prefix to the base unit only on linear, non-time
		// axes with a non-empty prefix. Time and logarithmic intervals are passed through as
		// entered.
		if (!isTimeAxis && !unitValue.equals("") && scaleValue.equals("linear"))
			value = MathDspUtils.convertUnitValue(value, unitValue, "");
		
		if (field == xMajorIntervalField) plotter.setXMajorInterval(value);
		else if (field == yMajorIntervalField) plotter.setYMajorInterval(value);
		else if (field == xMinorIntervalField) plotter.setXMinorInterval(value);
		else plotter.setYMinorInterval(value);
		
		plotter.repaint();
	}
	
	/**
	 * Calls refreshLimit(JTextField textField) for the values of all four text fields of the limits,
	 * it updates the shown limits by using it
	 */
	public final void refreshLimits() {
		refreshLimit(xMinField);
		refreshLimit(xMaxField);
		refreshLimit(yMinField);
		refreshLimit(yMaxField);
	}	
	
	/**
	 * Function updates the limit in one of the fields of the dialog.
	 * It knows which textField is selected and updates the corresponding limit with the value in xMin/xMax/yMin/yMax.
	 * This function will be called after changing one of the scales
	 * @param textfield
	 */
	private void refreshLimit(JTextField textfield) {
		// Double.MIN_VALUE (the smallest positive double, not the most negative one) is the
		// sentinel that tells setLimit to read the current limit from the plotter. So an explicit
		// limit of exactly that value can never be shown through setLimit.
		setLimit(textfield, Double.MIN_VALUE);
	}
	
	/**
	 * Function updates the limit in one of the fields of the dialog.
	 * It knows which textField is selected and updates it with the given value,
	 * or with the value in xMin/xMax/yMin/yMax if Double.MIN_VALUE is given.
	 * @param textfield
	 */
	private void setLimit(JTextField textfield, double newValueInDefault) {	
		// newValueInDefault takes priority. The plotter's own limit is read only when the sentinel
		// is passed, and the field decides which of xMin, xMax, yMin or yMax is used.
		double newValue = Double.MIN_VALUE;
		if (newValueInDefault != Double.MIN_VALUE)
			newValue = newValueInDefault;
		else if (textfield == xMinField) newValue = plotter.xMin;
		else if (textfield == xMaxField) newValue = plotter.xMax;
		else if (textfield == yMinField) newValue = plotter.yMin;
		else newValue = plotter.yMax;
		
		// The null checks are needed because the constructor calls refreshLimit before the
		// matching auto radio button has been created.
		if (textfield == xMinField && plotter.pendingYMax != newValue && xMinAutoRadio != null) 
			xMinAutoRadio.setSelected(false);
		else if (textfield == xMaxField && plotter.pendingXMin != newValue && xMaxAutoRadio != null) 
			xMaxAutoRadio.setSelected(false);
		else if (textfield == yMaxField && plotter.pendingXMax != newValue && yMaxAutoRadio != null) 
			yMaxAutoRadio.setSelected(false);
		else if (textfield == yMinField && plotter.pendingYMin != newValue && yMinAutoRadio != null) 
			yMinAutoRadio.setSelected(false);
		
		
		// The unit box is chosen by which field is being set. Any field other than the x limits
		// uses the y axis.
		JComboBox unitBox = yUnitBox;
		if (textfield == xMinField || textfield == xMaxField)			
			unitBox = xUnitBox;			
		String unitValue = unitBox.getSelectedItem().toString();
		
		boolean isTimeAxis = false;
		if (((textfield == xMinField || textfield == xMaxField) && plotter.xAxisTime) ||
				((textfield == yMinField || textfield == yMaxField) && plotter.yAxisTime)) {
			isTimeAxis = true;			
		}		
		
		if (!unitValue.equals("") || unitValue.equals("ms")) {
			if (isTimeAxis) {
				newValue = MathDspUtils.convertTime(newValue, "ms", unitValue);
			} else {
				newValue = MathDspUtils.convertUnitValue(newValue, "", unitValue);
			}
		}
		// The value is rounded to the plotter's decimal precision after the unit conversion, so
		// the text shows the precision in the displayed unit rather than in the base unit.
		newValue = MathDspUtils.roundToDigits(newValue, plotter.getDecimalPrecision());
		if (textfield == xMinField) xMinField.setText(Double.toString(newValue));
		else if (textfield == xMaxField) xMaxField.setText(Double.toString(newValue));
		else if (textfield == yMinField) yMinField.setText(Double.toString(newValue));
		else yMaxField.setText(Double.toString(newValue));
	}
	
	/**
	 * The function is called, when one of the text fields of the axis limits are updated.
	 * Depending on which field was updated it applies the new limits and adjusts the typical ticks.
	 * @param textfield
	 */
	void onLimitChanged(JTextField textfield) {		
		// The limits are captured before parsing, because setLimit and the same-scaling formulas
		// start from the state before this edit, except for the edited limit.
		double oldXMin = plotter.xMin;
		double oldYMin = plotter.yMin;
		double oldXMax = plotter.xMax;
		double oldYMax = plotter.yMax;
		
		double value = BasePlotter.parseField(textfield);
		
		JComboBox unitBox = yUnitBox;
		String scaleValue = yScaleBox.getSelectedItem().toString();
		if (textfield == xMinField || textfield == xMaxField) {			
			unitBox = xUnitBox;	
			scaleValue = xScaleBox.getSelectedItem().toString();
		}
		String unitValue = unitBox.getSelectedItem().toString();
		
		boolean isTimeAxis = false;
		if ((unitBox == xUnitBox && plotter.xAxisTime) || (unitBox == yUnitBox && plotter.yAxisTime)) 
			isTimeAxis = true;		
		// Time axes are kept in milliseconds internally, so time values are converted to ms. Other
		// axes are converted from the selected prefix back to the base unit (empty prefix).
		if (isTimeAxis) {
			value = MathDspUtils.toMilliseconds(value, unitValue);			
		} else if (!isTimeAxis && !unitValue.equals("")) {
			value = MathDspUtils.convertUnitValue(value, unitValue, "");
		}
		
		if (textfield == xMinField && plotter.pendingYMax != value) 
			xMinAutoRadio.setSelected(false);
		else if (textfield == xMaxField && plotter.pendingXMin != value) 
			xMaxAutoRadio.setSelected(false);
		else if (textfield == yMaxField && plotter.pendingXMax != value) 
			yMaxAutoRadio.setSelected(false);
		else if (textfield == yMinField && plotter.pendingYMin != value) 
			yMinAutoRadio.setSelected(false);
		
		// Keeping the same scaling needs a free limit to absorb the change. If none of the three
		// limits other than the edited one is set to auto, the option is switched off and the user
		// is told why.
		if (sameScalingRadio.isSelected()) {	
			if ((!xMinAutoRadio.isSelected() && !xMaxAutoRadio.isSelected() && 
					!yMinAutoRadio.isSelected() && textfield == yMaxField) ||
					(!xMinAutoRadio.isSelected() && !xMaxAutoRadio.isSelected() && 
							!yMaxAutoRadio.isSelected() && textfield == yMinField) ||
							(!xMinAutoRadio.isSelected() && !yMaxAutoRadio.isSelected() && 
									!yMinAutoRadio.isSelected() && textfield == xMaxField) ||
									(!xMaxAutoRadio.isSelected() && !yMaxAutoRadio.isSelected() && 
											!yMinAutoRadio.isSelected() && textfield == xMinField)) {
				sameScalingRadio.setSelected(false);
				repaint();
				JOptionPane.showMessageDialog(PlotSettingsDialog.this, 
						"One of the auto zooming radiobuttons need to be selected for the same" +
						" scaling option. If one value of the min/max values was changed than an" +
						" other auto scaling radiobutton need to be selected.",
						"Configuration error", JOptionPane.ERROR_MESSAGE);
			} else {
				// get the other coordinates, depending on the modified coordinate, modify also one of the two other coordinates
				// The edited limit enters the formulas with its new value.
				if (textfield == xMinField) oldXMin = value;
				else if (textfield == xMaxField) oldXMax = value;
				else if (textfield == yMinField) oldYMin = value;
				else oldYMax = value;
				
				// Only one limit is recomputed. The first auto-enabled limit other than the edited
				// one is chosen, checked in the order yMin, xMin, yMax, xMax.
				if (textfield != yMinField && yMinAutoRadio.isSelected()) {
					// Same scaling means equal units per pixel on both axes: (xMax-xMin)/width ==
					// (yMax-yMin)/height. Solving for yMin gives yMax - (xMax-xMin)*height/width.
					// Example: x from 0 to 100, width 500, height 250, yMax 80 gives a y span of
					// 50, so yMin is 30.
					oldYMin = -(((oldXMax-oldXMin)/plotter.getPlotWidth()*plotter.getPlotHeight())-oldYMax);
					setLimit(yMinField, oldYMin);
				} else if (textfield != xMinField && xMinAutoRadio.isSelected()) {
					// This is the same ratio solved for xMin: xMax - (yMax-yMin)*width/height.
					// Example: y from 30 to 80 (span 50), width 500, height 250 gives an x span of
					// 100.
					oldXMin = -(((oldYMax-oldYMin)/plotter.getPlotHeight()*plotter.getPlotWidth())-oldXMax);
					setLimit(xMinField, oldXMin);
				} else if (textfield != yMaxField && yMaxAutoRadio.isSelected()) {
					// This solves for yMax: yMin + (xMax-xMin)*height/width.
					oldYMax = ((oldXMax-oldXMin)/plotter.getPlotWidth()*plotter.getPlotHeight())+oldYMin;
					setLimit(yMaxField, oldYMax);
				} else {
					// This is the fallback when no earlier auto limit applies. It solves for xMax:
					// xMin + (yMax-yMin)*width/height.
					oldXMax = ((oldYMax-oldYMin)/plotter.getPlotHeight()*plotter.getPlotWidth())+oldXMin;
					setLimit(xMaxField, oldXMax);
				}
			}
		}
		// The tick count guard runs only for linear axes. Logarithmic axes use a fixed major
		// interval of 10 and a disabled minor interval.
		if (scaleValue.equals("linear"))
			checkTickCount(textfield == xMinField || textfield == xMaxField);
		
		// The old* variables may have been overwritten by the same-scaling branch, so the zoom
		// rectangle combines the edited value with the recomputed partner limit.
		if (textfield == xMinField) plotter.setZoomRect(value, oldYMin, oldXMax, oldYMax);
		else if (textfield == yMinField) plotter.setZoomRect(oldXMin, value, oldXMax, oldYMax);
		else if (textfield == xMaxField) plotter.setZoomRect(oldXMin, oldYMin, value, oldYMax);
		else if (textfield == yMaxField) plotter.setZoomRect(oldXMin, oldYMin, oldXMax, value);		
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {		
		if (e.getSource() == xLabelSizeBox) {	
			plotter.setAxisLabelScale(plotter.textSizeFactors[xLabelSizeBox.getSelectedIndex()]);
			plotter.repaint();
		} else if (e.getSource() == yLabelSizeBox) {	
			plotter.setTickLabelScale(plotter.textSizeFactors[yLabelSizeBox.getSelectedIndex()]);
			plotter.repaint();
		} else if (e.getSource() == xLabelField)
			applyXLabel();
		else if (e.getSource() == yLabelField)
			applyYLabel();
		else if (e.getSource() == textColorButton || e.getSource() == gridColorButton || (e.getSource() == axesColorButton))
			plotter.chooseColor((JButton) e.getSource());
		else if (e.getSource() == textColorAutoButton) {
			plotter.setAxisColor(plotter.defaultAxisColor);
			textColorButton.setBackground(plotter.getAxisColor());
			plotter.repaint();
		}
		else if (e.getSource() == axesColorAutoButton) {
			plotter.setTickLabelColor(plotter.defaultTickLabelColor);
			axesColorButton.setBackground(plotter.getTickLabelColor());
			plotter.repaint();
		}
		else if (e.getSource() == gridColorAutoButton) {
			plotter.setGridColor(plotter.defaultGridColor);
			gridColorButton.setBackground(plotter.getGridColor());
			plotter.repaint();
		}
		else if (e.getSource() == xMinField)
			onLimitChanged(xMinField);
		else if (e.getSource() == yMinField)
			onLimitChanged(yMinField);
		else if (e.getSource() == xMaxField)
			onLimitChanged(xMaxField);
		else if (e.getSource() == yMaxField)
			onLimitChanged(yMaxField);		
		else if (e.getSource() == xScaleBox || e.getSource() == yScaleBox) {
			JComboBox scaleBox = (JComboBox) e.getSource();
			boolean enableSameScaling = false;
			// Both boxes are read together, because the plotter holds one combined coordinate
			// system: both log, both linear, x-only log or y-only log.
			if (xScaleBox.getSelectedItem().equals("logarithmic") && yScaleBox.getSelectedItem().equals("logarithmic"))
				plotter.setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
			else if (xScaleBox.getSelectedItem().equals("linear") && yScaleBox.getSelectedItem().equals("linear")) {
				plotter.setCoordinateSystem(BasePlotter.CoordinateSystem.linear);
				enableSameScaling = true;			
			}
			else if (xScaleBox.getSelectedItem().equals("logarithmic"))
				plotter.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);			
			else
				plotter.setCoordinateSystem(BasePlotter.CoordinateSystem.yLog);		
			
			if (scaleBox == xScaleBox) {
				if (plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.xLog || plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.doppelLog) {
					// A logarithmic axis gets a major interval of 10 (one tick per decade) and has
					// no editable minor interval.
					xMajorIntervalField.setText(Double.toString(10.0));
					applyFieldValue(xMajorIntervalField);
					xMinorIntervalField.setEnabled(false);
				} else {
					xMinorIntervalField.setEnabled(true);
				}
			}
			if (scaleBox == yScaleBox) {
				if (plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.yLog || plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.doppelLog) {
					yMajorIntervalField.setText(Double.toString(10.0));
					applyFieldValue(yMajorIntervalField);
					yMinorIntervalField.setEnabled(false);
				} else {
					yMinorIntervalField.setEnabled(true);
				}
			}
			// Same scaling is offered only when both axes are linear. Leaving linear also clears
			// the selection so no stale constraint remains.
			sameScalingRadio.setEnabled(enableSameScaling);	
			if (!enableSameScaling) sameScalingRadio.setSelected(enableSameScaling);
			if (scaleBox.getSelectedItem().equals("linear"))
			checkTickCount(scaleBox == xScaleBox);				
			plotter.repaint();
		} else if (e.getSource() == xMinAutoRadio || e.getSource() == yMinAutoRadio || e.getSource() == xMaxAutoRadio || e.getSource() == yMaxAutoRadio) {
			Object source = e.getSource();
			// Only selecting an auto radio button acts. Deselecting leaves the current limits in
			// place. Selecting one also cancels same scaling, because the limit is now taken from
			// the plotter's pending values.
			if (!(source instanceof JRadioButton) || ((JRadioButton) source).isSelected()) {
				sameScalingRadio.setSelected(false);
				if (source == xMinAutoRadio) {
					plotter.setZoomRect(plotter.pendingYMax, plotter.yMin, plotter.xMax, plotter.yMax);
					xMinField.setText(Double.toString(plotter.pendingYMax));
				} else if (source == xMaxAutoRadio) {
					plotter.setZoomRect(plotter.xMin, plotter.yMin, plotter.pendingXMin, plotter.yMax);
					xMaxField.setText(Double.toString(plotter.pendingXMin));
				}else if (source == yMinAutoRadio) {
					plotter.setZoomRect(plotter.xMin, plotter.pendingYMin, plotter.xMax, plotter.yMax);
					yMinField.setText(Double.toString(plotter.pendingYMin));
				} else {
					plotter.setZoomRect(plotter.xMin, plotter.yMin, plotter.xMax, plotter.pendingXMax);
					yMaxField.setText(Double.toString(plotter.pendingXMax));
				}
			}
		} else if (e.getSource() == xMajorIntervalField || e.getSource() == yMajorIntervalField ||
				e.getSource() == xMinorIntervalField || e.getSource() == yMinorIntervalField) {
			applyFieldValue( (JTextField) e.getSource());
		} else if ((e.getSource() == xUnitBox || e.getSource() == yUnitBox)) {
			JComboBox unitBox = (JComboBox) e.getSource();
			String compareUnitValue = unitBox.getSelectedItem().toString();
			boolean isTimeAxis = false;
			if ((unitBox == xUnitBox && plotter.xAxisTime) || (unitBox == yUnitBox && plotter.yAxisTime)) 
				isTimeAxis = true;
			
			double major = 0.0;
			double minor = 0.0;
			double min = 0.0;
			double max = 0.0;
			String scaleValue = "0";
			String compareValue = "0";
			
			if (unitBox == xUnitBox) {
				compareValue = plotter.getXAxisUnit();
				major = BasePlotter.parseField(xMajorIntervalField);
				minor = BasePlotter.parseField(xMinorIntervalField);
				min = BasePlotter.parseField(xMinField);
				max = BasePlotter.parseField(xMaxField);	
				scaleValue = xScaleBox.getSelectedItem().toString();
			} else {				
				compareValue = plotter.getYAxisUnit();
				major = BasePlotter.parseField(yMajorIntervalField);
				minor = BasePlotter.parseField(yMinorIntervalField);
				min = BasePlotter.parseField(yMinField);
				max = BasePlotter.parseField(yMaxField);		
				scaleValue = yScaleBox.getSelectedItem().toString();
			}						
			
			// Index 0 is the major interval, 1 the min limit, 2 the max limit and 3 the minor
			// interval. Intervals are rescaled only on linear axes, while the limits are always
			// rescaled.
			for (int i=0; i<4; i++) {
				// up to 4 values have to be changed
				double newValue = 0.0;
				if (i == 0 || i  == 3) {
					if (!scaleValue.equals("linear")) continue;
					if (i == 0 ) newValue = major;
					else newValue = minor;
				} else if (i == 1) {
					newValue = min;
				} else {
					newValue = max;
				}
				// compareValue is the plotter's unit before the change. The plotter is updated
				// with the new unit only after the loop, so the conversion runs from old to new.
				if (!compareUnitValue.equals(compareValue)) {
					if (isTimeAxis) newValue = MathDspUtils.convertTime(newValue, compareValue, compareUnitValue);
					else newValue = MathDspUtils.convertUnitValue(newValue, compareValue, compareUnitValue);
					newValue = MathDspUtils.roundToDigits(newValue, plotter.getDecimalPrecision());
					if (unitBox == xUnitBox) {
						// On time axes the converted interval goes straight to the plotter. On
						// other axes only the field text changes, because the plotter stores
						// base-unit intervals that do not depend on the shown prefix.
						if (i == 0 && isTimeAxis) plotter.setXMajorInterval(newValue);
						else if (i == 0 && !isTimeAxis) xMajorIntervalField.setText(Double.toString(newValue));
						else if (i == 3 && isTimeAxis) plotter.setXMinorInterval(newValue);
						else if (i == 3 && !isTimeAxis) xMinorIntervalField.setText(Double.toString(newValue));
						else if (i == 1) xMinField.setText(Double.toString(newValue));
						else xMaxField.setText(Double.toString(newValue));
					} else {
						if (i == 0 && isTimeAxis) plotter.setYMajorInterval(newValue);
						else if (i == 0 && !isTimeAxis) yMajorIntervalField.setText(Double.toString(newValue));	
						else if (i == 3 && isTimeAxis) plotter.setYMinorInterval(newValue);
						else if (i == 3 && !isTimeAxis) yMinorIntervalField.setText(Double.toString(newValue));
						else if (i == 1) yMinField.setText(Double.toString(newValue));
						else yMaxField.setText(Double.toString(newValue));
					}
				}
			}			
			
			if (unitBox == xUnitBox) plotter.setXAxisUnit(compareUnitValue);
			else if (unitBox == yUnitBox) plotter.setYAxisUnit(compareUnitValue);
			plotter.repaint();
		} else if (e.getSource() == sameScalingRadio) {
			isSameScalingMet(false);
		} else if (e.getSource() == autoMajorXButton || e.getSource() == autoMajorYButton
				|| e.getSource() == autoMinorXButton || e.getSource() == autoMinorYButton) {
			JButton autoTickButton = (JButton) e.getSource();
			if (autoTickButton == autoMajorXButton) {
				// An interval of -1 asks the plotter for an automatic major interval.
				// checkTickCount relies on the same convention.
				plotter.setXMajorInterval(-1);				
			} else if (autoTickButton == autoMajorYButton) {
				plotter.setYMajorInterval(-1);
			} else if (autoTickButton == autoMinorXButton) {
				// Setting the minor interval to the major interval means no extra ticks lie
				// between the major ticks.
				plotter.setXMinorInterval(plotter.getXMajorInterval());
			} else {
				plotter.setYMinorInterval(plotter.getYMajorInterval());
			}
			plotter.repaint();
		} else if (e.getSource() == majorXOnRadio || e.getSource() == minorYOnRadio || e.getSource() == minorXOnRadio || e.getSource() == majorYOnRadio) {
			JRadioButton tickRadio = (JRadioButton) e.getSource();
			if (tickRadio == majorXOnRadio) plotter.setXMajorTicks(tickRadio.isSelected());
			else if (tickRadio == majorYOnRadio) plotter.setYMajorTicks(tickRadio.isSelected());
			else if (tickRadio == minorYOnRadio) plotter.setYMinorTicks(tickRadio.isSelected());
			else plotter.setXMinorTicks(tickRadio.isSelected());				
			plotter.repaint();
		} else if (e.getSource() == loadSettingsButton) {
			plotter.showLoadSettingsDialog();
		} else if (e.getSource() == saveSettingsButton) {
			plotter.showSaveSettingsDialog();
		}
	}
	
	/**
	 * The function checks, if the axes are scaled the same (pixel distance between two values are nearly the same on both axes,
	 * if not user is informed and possibly the scaling is adjusted
	 * @param onlySameScalingCheck if true, the scaling is only checked and not adjusted
	 * @return true if the scaling is the same for both axes
	 */
	private boolean isSameScalingMet(boolean onlySameScalingCheck) {
		double diffX = 0;
		if (plotter.xAxisTime) {
			diffX = MathDspUtils.toMilliseconds(BasePlotter.parseField(xMaxField), xUnitBox.getSelectedItem().toString())
					- MathDspUtils.toMilliseconds(BasePlotter.parseField(xMinField), xUnitBox.getSelectedItem().toString());
		} else {
			diffX = MathDspUtils.convertUnitValue(BasePlotter.parseField(xMaxField), xUnitBox.getSelectedItem().toString(), "")
					- MathDspUtils.convertUnitValue(BasePlotter.parseField(xMinField), xUnitBox.getSelectedItem().toString(), "");
		}
		// diffX and diffY become units per pixel in base units (ms for time axes), so axes with
		// different prefixes or sizes can be compared.
		diffX /= plotter.getPlotWidth();
		
		double diffY = 0;
		if (plotter.yAxisTime) {
			diffY = MathDspUtils.toMilliseconds(BasePlotter.parseField(yMaxField), yUnitBox.getSelectedItem().toString())
					- MathDspUtils.toMilliseconds(BasePlotter.parseField(yMinField), yUnitBox.getSelectedItem().toString());
		} else {
			diffY = MathDspUtils.convertUnitValue(BasePlotter.parseField(yMaxField), yUnitBox.getSelectedItem().toString(), "")
					- MathDspUtils.convertUnitValue(BasePlotter.parseField(yMinField), yUnitBox.getSelectedItem().toString(), "");
		}
		diffY /= plotter.getPlotHeight();		
		
		if (onlySameScalingCheck) {
			// isNonZero is applied to the difference of the two per-pixel scales, so a tiny
			// rounding difference still counts as equal scaling.
			if (plotter.isNonZero(diffX - diffY)) {
				return false;
			}
		} else {		
			if (plotter.isNonZero(diffX - diffY) && sameScalingRadio.isSelected()) {
				// When an x limit or yMax is set to auto, the adjustment starts from yMin,
				// otherwise from yMax. onLimitChanged then recomputes an auto partner limit to
				// restore equal scaling.
				if (xMaxAutoRadio.isSelected() || xMinAutoRadio.isSelected() || yMaxAutoRadio.isSelected())
					onLimitChanged(yMinField);
				else
					onLimitChanged(yMaxField);
				// This path returns true after adjusting, even though the scaling was not equal
				// before the call.
				return true;
			}
		}
		return true;
	}
	
	/**
	 * The function is called, if modifications to the plot settings are made.
	 * It updates the dialog to show the new values.
	 * @param changedSignalsAllLineWidth true, if the line width of all signals have to be changed
	 * @param changedSignalsAllMarkerSize true, if the marker size of all signals have to be changed
	 */
	public final void updateControls(boolean changedSignalsAllLineWidth, boolean changedSignalsAllMarkerSize) {		
		majorYOnRadio.setSelected(plotter.isYMajorTicks());
		minorXOnRadio.setSelected(plotter.isXMinorTicks());
		minorYOnRadio.setSelected(plotter.isYMinorTicks());
		majorXOnRadio.setSelected(plotter.isXMajorTicks());
		
		// Selection is changed only when the plotter's scale matches a predefined factor.
		// Otherwise the combo box keeps its previous entry.
		if (MathUtil.lastIndexOf(plotter.getAxisLabelScale(), plotter.textSizeFactors) != -1)
			xLabelSizeBox.setSelectedIndex(MathUtil.lastIndexOf(plotter.getAxisLabelScale(), plotter.textSizeFactors));
		if (MathUtil.lastIndexOf(plotter.getTickLabelScale(), plotter.textSizeFactors) != -1) 
			yLabelSizeBox.setSelectedIndex(MathUtil.lastIndexOf(plotter.getTickLabelScale(), plotter.textSizeFactors));
		
		axesColorButton.setBackground(plotter.getTickLabelColor());
		gridColorButton.setBackground(plotter.getGridColor());
		textColorButton.setBackground(plotter.getAxisColor());
		
		if (changedSignalsAllMarkerSize && markerSizeBox != null) {
			if (MathUtil.lastIndexOf(plotter.getMarkerSize(), plotter.textSizeFactors) != -1) 
				markerSizeBox.setSelectedIndex(MathUtil.lastIndexOf(plotter.getMarkerSize(), plotter.textSizeFactors));
		}
		if (changedSignalsAllLineWidth && lineWidthBox != null) {
			if (MathUtil.lastIndexOf(plotter.getLineWidth(), lineWidths) != -1)
				lineWidthBox.setSelectedIndex(MathUtil.lastIndexOf(plotter.getLineWidth(), lineWidths));
		}		
	}
	
	/**
	 * The function checks, if the number of visible ticks exceeds 1000.
	 * If this is the case, the major interval is set automatically.
	 * @param isXAxis true, if x-axis otherwise y-axis
	 */
	private void checkTickCount(boolean isXAxis) {
		double major = 0;
		double minor = 0;
		double min = 0;
		double max = 0;
		if (isXAxis) {
			major = BasePlotter.parseField(xMajorIntervalField);
			minor = BasePlotter.parseField(xMinorIntervalField);
			min = BasePlotter.parseField(xMinField);
			max = BasePlotter.parseField(xMaxField);		
		} else {
			major = BasePlotter.parseField(yMajorIntervalField);
			minor = BasePlotter.parseField(yMinorIntervalField);
			min = BasePlotter.parseField(yMinField);
			max = BasePlotter.parseField(yMaxField);
		}
		// The limits are swapped when reversed so the span passed to countTicks is never negative.
		if (min > max) {
			double oldMax = max;
			max = min;
			min = oldMax;
		}
		
		int ticks =  BasePlotter.countTicks(major, minor, max-min);
		// More than 1000 ticks falls back to an automatic major interval. This guards against a
		// tiny interval over a wide range, for example an interval of 0.001 over a span of 10.
		if (ticks > 1000) {
			if (isXAxis) plotter.setXMajorInterval(-1);
			else plotter.setYMajorInterval(-1);
		}		
	}
	
	/**
	 * Function applies and redraws the new x-axis labels, it is called, if changes to the x-axis label text field are made
	 */
	final void applyXLabel() {
		plotter.setXAxisLabel(xLabelField.getText());
		plotter.repaint();
	}
	
	/**
	 * Function applies and redraws the new y-axis labels, it is called, if changes to the y-axis label text field are made
	 */
	final void applyYLabel() {
		plotter.setYAxisLabel(yLabelField.getText());
		plotter.repaint();
	}
	
	/**************************************************************************
	 * The function is called, if the major or minor interval was auto-set.
	 * It updates the dialog to show the new value.
	 * @param isXAxis true, if x-axis otherwise y-axis
	 * @param interval new interval of the axis in default unit
	 * @param isDefaultInterval true, if interval is the major interval otherwise minor interval
	 */
	public final void updateInterval(boolean isXAxis, double interval, boolean isDefaultInterval) {
		// The interval arrives in the base unit and is rounded after the prefix conversion. Time
		// axes keep the value as it is.
		double newValue = interval;
		String unitValue ="";
		if (isXAxis) unitValue = xUnitBox.getSelectedItem().toString();
		else unitValue = yUnitBox.getSelectedItem().toString();
		
		// check if signal shows time axis
		boolean isTimeAxis = false;
		if ((isXAxis && plotter.xAxisTime) || (!isXAxis && plotter.yAxisTime)) 
			isTimeAxis = true;
		
		if (!isTimeAxis) newValue = MathDspUtils.convertUnitValue(newValue, "", unitValue);
		newValue = MathDspUtils.roundToDigits(newValue, plotter.getDecimalPrecision());
		
		if (isXAxis && isDefaultInterval) 
			xMajorIntervalField.setText(Double.toString(newValue));
		else if (isXAxis && !isDefaultInterval)
			xMinorIntervalField.setText(Double.toString(newValue));
		else if (!isXAxis && isDefaultInterval)
			yMajorIntervalField.setText(Double.toString(newValue));
		else
			yMinorIntervalField.setText(Double.toString(newValue));
	}
	
	/**
	 * The function updates the scale boxes for x- and y-axis
	 * so that they display the correct scaling, if the scaling was changed somewhere
	 */
	public final void updateScaleBoxes() {
		// check if signal shows logarithmic axis
		int xScaleValue = 0;
		// Index 1 is "logarithmic" and index 0 is "linear", matching the order in scaleNames.
		if (plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.xLog || plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.doppelLog) 
			xScaleValue = 1;
		// setSelectedIndex is called only when the index differs. This avoids an action event that
		// would reset coordinate systems and intervals through actionPerformed.
		if (xScaleBox.getSelectedIndex() != xScaleValue) xScaleBox.setSelectedIndex(xScaleValue);
		int yScaleValue = 0;
		if (plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.yLog || plotter.getCoordinateSystem() == BasePlotter.CoordinateSystem.doppelLog) 
			yScaleValue = 1;
		if (yScaleBox.getSelectedIndex() != yScaleValue) yScaleBox.setSelectedIndex(yScaleValue);	
	}	
	
	/**
	 * The function updates one of the unit boxes with the correct value for the axis
	 * @param isXUnitBox true if the unit for the x-axis need to be updated
	 */
	public final void updateUnitBox(boolean isXUnitBox) {
		if (isXUnitBox) selectUnit(xUnitBox);
		else selectUnit(yUnitBox);
	}
	
	/**
	 * The function selects the correct value in the combobox for the unit prefixes,
	 * the correct prefix is used according to the values of xUnit and yUnit.
	 * @param box
	 */
	private void selectUnit(JComboBox<String> box) {
		String unit = "";
		if (box == xUnitBox) unit = plotter.getXAxisUnit();
		else unit = plotter.getYAxisUnit();
		// For a non-editable combo box, a unit not in the list leaves the previous selection
		// unchanged.
		box.setSelectedItem(unit);
	}
	
	/**
	 * gets the text color button
	 * @return text color button
	 */
	public final JButton getTextColorButton() {
		return textColorButton;
	}
	
	/**
	 * gets the grid color button
	 * @return grid color button
	 */
	public final JButton getGridColorButton() {
		return gridColorButton;
	}
	
	/**
	 * gets the axes color button
	 * @return axes color button
	 */
	public final JButton getAxesColorButton() {
		return axesColorButton;
	}	
}
