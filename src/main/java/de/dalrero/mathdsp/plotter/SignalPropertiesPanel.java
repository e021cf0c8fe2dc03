package de.dalrero.mathdsp.plotter;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Grid of per-signal settings: row 0 holds the headers, row 1 the "All" controls, and signal n
 * sits in row n + 2. Each list index equals the signal index in plotter.getSignals().
 */
public final class SignalPropertiesPanel extends JPanel implements ActionListener {
	private JColorChooser colorChooser;
	private BasePlotter plotter;
	
	private int columnCount, signalCount;
	private boolean allVisible, allMarkers, allLines;
	private static String[] columnLabels = { "label", "visible", "show marker", "show line", "marker size", "line width", "marker color", "line color", "marker style", "line style" };
	
	private String[] bulkLabels = { "set all", "set none" };
	
	private JButton allVisibleButton, allMarkersButton, allLinesButton;
	private JComboBox<String> allMarkerSizeBox, allLineWidthBox;
	
	private ArrayList<JTextField> focusOrder;
	ArrayList<JTextField> labelFields = new ArrayList<JTextField>();
	private ArrayList<JCheckBox> visibleBoxes = new ArrayList<JCheckBox>(),
								 markerBoxes  = new ArrayList<JCheckBox>(),
								 lineBoxes    = new ArrayList<JCheckBox>();
	private ArrayList<JButton> markerColorButtons = new ArrayList<JButton>(),
							   lineColorButtons   = new ArrayList<JButton>();
	private ArrayList<JComboBox<String>> markerSizeBoxes = new ArrayList<JComboBox<String>>(),
										 lineWidthBoxes  = new ArrayList<JComboBox<String>>();

	private JPanel gridPanel = new JPanel(new GridBagLayout());
	
	public SignalPropertiesPanel(BasePlotter plotter) {
		super();
		this.setLayout(new BorderLayout());
		this.plotter = plotter;
		// Only a Plotter gets the full set of columns; any other plotter shows only label and
		// visible.
		this.columnCount = (this.plotter instanceof Plotter) ? 8 : 2;
		
		this.signalCount = plotter.getSignals().size();
		this.allVisible = plotter.allSignalsVisible();
		// These casts run only for a Plotter; any other plotter shows only two columns.
		this.allMarkers = (this.plotter instanceof Plotter) && ((Plotter) plotter).allMarkersVisible();
		this.allLines = (this.plotter instanceof Plotter) && ((Plotter) plotter).allLinesVisible();
		
		this.focusOrder = new ArrayList<JTextField>();
		
		buildLayout();
		return;
	}
	
	/**
	 * builds the gui
	 */
	private void buildLayout() {
		JScrollPane scrollPane = new JScrollPane(gridPanel);
		
		for(int col = 0; col < columnCount; col++)
			MathDspUtils.addToGridBag(gridPanel, new JLabel(columnLabels[col]), col, 0);
		
		allVisibleButton = new JButton();
		updateToggleText(allVisibleButton, allVisible);
		allVisibleButton.addActionListener(this);
		
		//AND maybe the other buttons
		if(columnCount > 2) {
			allMarkersButton = new JButton();
			updateToggleText(allMarkersButton, allMarkers);
			allMarkersButton.addActionListener(this);
			allLinesButton = new JButton();
			updateToggleText(allLinesButton, allLines);
			allLinesButton.addActionListener(this);
			allMarkerSizeBox = new JComboBox<String>(plotter.textSizeLabels);
			syncMarkerSizeBox(allMarkerSizeBox);
			allMarkerSizeBox.addActionListener(this);
			allLineWidthBox = new JComboBox<String>(plotter.lineWidthLabels);
			syncLineWidthBox(allLineWidthBox);
			allLineWidthBox.addActionListener(this);
		}

		//put 'em
		MathDspUtils.addToGridBag(gridPanel, new JLabel("All"), 0, 1);
		
		MathDspUtils.addToGridBag(gridPanel, allVisibleButton, 1, 1);
		
		//AND maybe the other buttons
		if(columnCount > 2) {
			MathDspUtils.addToGridBag(gridPanel, allMarkersButton, 2, 1);
			MathDspUtils.addToGridBag(gridPanel, allLinesButton, 3, 1);
			MathDspUtils.addToGridBag(gridPanel, allMarkerSizeBox, 4, 1);
			MathDspUtils.addToGridBag(gridPanel, allLineWidthBox, 5, 1);
		}

		for( int signalNr = 0; signalNr < plotter.getSignals().size(); signalNr++) {
			JTextField tfLabel;
			tfLabel = new JTextField(((Signal) plotter.getSignals().get(signalNr)).getName());
			tfLabel.addActionListener(this);
			tfLabel.addFocusListener(new SignalLabelFocusListener(this));
			tfLabel.addKeyListener(new SignalLabelEnterListener(this,tfLabel));
			focusOrder.add(tfLabel);
			labelFields.add(tfLabel);
			MathDspUtils.addToGridBag(gridPanel, tfLabel, 0, (signalNr + 2));

			JCheckBox tempVisibleBox = new JCheckBox();
			tempVisibleBox.setSelected(plotter.isSignalVisible(signalNr));
			tempVisibleBox.addActionListener(this);
			visibleBoxes.add(tempVisibleBox);
			MathDspUtils.addToGridBag(gridPanel, tempVisibleBox, 1, (signalNr + 2));

			//AND maybe the other checkboxes/buttons etc.
			if(columnCount > 2) {
				JCheckBox tempMarkerBox = new JCheckBox();
				tempMarkerBox.setSelected(((Plotter) plotter).isMarkerVisible(signalNr));
				tempMarkerBox.addActionListener(this);
				markerBoxes.add(tempMarkerBox);
				MathDspUtils.addToGridBag(gridPanel, tempMarkerBox, 2, (signalNr + 2));

				JCheckBox tempLineBox = new JCheckBox();
				tempLineBox.setSelected(((Plotter) plotter).isLineVisible(signalNr));
				tempLineBox.addActionListener(this);
				lineBoxes.add(tempLineBox);
				MathDspUtils.addToGridBag(gridPanel, tempLineBox, 3, (signalNr + 2));

				JComboBox<String> tempMarkerSizeBox = new JComboBox<String>(plotter.textSizeLabels);
				markerSizeBoxes.add(tempMarkerSizeBox);
				syncMarkerSizeBox(tempMarkerSizeBox);
				tempMarkerSizeBox.addActionListener(this);
				MathDspUtils.addToGridBag(gridPanel, tempMarkerSizeBox, 4, (signalNr + 2));

				JComboBox<String> tempLineWidthBox = new JComboBox<String>(plotter.lineWidthLabels);
				lineWidthBoxes.add(tempLineWidthBox);
				syncLineWidthBox(tempLineWidthBox);
				tempLineWidthBox.addActionListener(this);
				MathDspUtils.addToGridBag(gridPanel, tempLineWidthBox, 5, (signalNr + 2));
			
				JButton tempMarkerColorButton = new JButton("set color");
				tempMarkerColorButton.setBackground(((Plotter) plotter).getSignalColor((Signal) plotter.getSignals().get(signalNr)));
				tempMarkerColorButton.setForeground(contrastColor(((Plotter) plotter).getSignalColor((Signal) plotter.getSignals().get(signalNr))));
				tempMarkerColorButton.setContentAreaFilled(false);
				tempMarkerColorButton.setOpaque(true);
				tempMarkerColorButton.addActionListener(this);
				markerColorButtons.add(tempMarkerColorButton);
				MathDspUtils.addToGridBag(gridPanel, tempMarkerColorButton, 6, (signalNr + 2));

				JButton tempLineColorButton = new JButton("set color");
				tempLineColorButton.setBackground(((Plotter) plotter).getLineColor((Signal) plotter.getSignals().get(signalNr)));
				tempLineColorButton.setForeground(contrastColor(((Plotter) plotter).getLineColor((Signal) plotter.getSignals().get(signalNr))));
				tempLineColorButton.setContentAreaFilled(false);
				tempLineColorButton.setOpaque(true);
				tempLineColorButton.addActionListener(this);
				lineColorButtons.add(tempLineColorButton);
				MathDspUtils.addToGridBag(gridPanel, tempLineColorButton, 7, (signalNr + 2));
			}
		}
		
		colorChooser = new JColorChooser();
		
		this.add(scrollPane, BorderLayout.CENTER);
		this.add(colorChooser, BorderLayout.SOUTH);
	}
	
	/**
	 * moves the focus from the current field to the next
	 * @param tfLabel the field which currently has the focus
	 */
	void focusNextField(JTextField tfLabel) {
		// When tfLabel is the last field, or is not in the list at all, indexOf gives size-1 or
		// -1; both wrap focus to the first field.
		int index;
		
		//check where we are
		if((index = focusOrder.indexOf(tfLabel)) < focusOrder.size() - 1)
			focusOrder.get(index + 1).requestFocus();
		else
			focusOrder.get(0).requestFocus();
		
		return;
	}

	/**
	 * sets the text of a toggle button according to its state
	 * @param btn button on which to change text
	 * @param isSelected what's the boolean state of click option
	 */
	private void updateToggleText(JButton btn, boolean isSelected) {
		// The text names the action a click will perform: when everything is already on, the
		// button offers "set none".
		if(isSelected)
			btn.setText(bulkLabels[1]);
		else
			btn.setText(bulkLabels[0]);
		return;
	}
	
	void applyLabel(JTextField field) {
		int index;

		//get the row
		if((index = labelFields.indexOf(field)) < 0) return;
		
		//set the label
		((Signal) plotter.getSignals().get(index)).setName(field.getText());
		
		//adjust labels of all rows which use this Signal
		for(int i = 0; i < plotter.getSignals().size(); i++) {
			// The same Signal object can appear in several rows, so its other rows show the new
			// name too.
			if(plotter.getSignals().get(i) == plotter.getSignals().get(index)) {
				if(i == index) continue; //do not adjust the one which is there already
				
				labelFields.get(i).setText(((Signal) plotter.getSignals().get(index)).getName());
			}
		}
		
		//redraw the label of the plotter diagram
		plotter.getParentPanel().repaint();
		
		return;
	}
	
	private void pickColor(JButton button, String type) {
		// The old color is kept so the button can be reverted when the type matches neither
		// branch.
		Color oldColor = button.getBackground();
		int index;
		
		//ask colorChooser for new color
		Color newColor = this.colorChooser.getColor();
		
		//set the button colors
		button.setBackground(newColor);
		button.setForeground(contrastColor(newColor));
		
		//what did we edit?
		if(type == "marker") {
			index = markerColorButtons.indexOf(button);
			
			((Plotter) plotter).setSignalColor((Signal) plotter.getSignals().get(index), newColor);
			
			plotter.getParentPanel().repaint();
			plotter.repaint();
			
			return;
		}
		if(type == "line") {
			index = lineColorButtons.indexOf(button);
			
			((Plotter) plotter).setLineColor((Signal) plotter.getSignals().get(index), newColor);
			
			plotter.getParentPanel().repaint();
			plotter.repaint();
			
			return;
		}
		
		//if the type is unknown - revert the button colors to the old values
		button.setBackground(oldColor);
		button.setForeground(contrastColor(oldColor));
		
		return;
	}
	
	private static Color contrastColor(Color backgroundColor) {
		// y is one minus the luma weighted 0.299/0.587/0.114. Example: white gives y = 0, so the
		// text is black; black gives y = 1, so the text is white.
		double y = 1 - (0.299 * backgroundColor.getRed() + 0.587 * backgroundColor.getGreen() + 0.114 * backgroundColor.getBlue()) / 255;
		return y < 0.5 ?
				Color.BLACK
			:
				Color.WHITE;
	}
	
	/**
	 * Implementation of the {@code ActionListener} interface:
	 * buttons, textfields etc. by the user
	 * 
	 * @param ae
	 * 			the event, its source is the component the user acted on
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		int index;
		Object source;
		
		//get source of click or enter
		source = ae.getSource();
		
		//react
		if(source == allVisibleButton) {
			//reverse string and contents of all visibility toggle boxes, and adjust underlying signals accordingly
			for(int i = 0; i < signalCount; i++) {
				visibleBoxes.get(i).setSelected(!allVisible);
				// Every signal gets the inverted old state, so the whole group flips to one value
				// whatever each box showed before.
				plotter.setSignalVisible(i, !allVisible);
			}
			
			allVisible = !allVisible;
			
			//change toggle text
			updateToggleText(allVisibleButton, allVisible);
			
			plotter.getParentPanel().repaint();
			plotter.repaint();
			
			return;
		}
		
		if(source == allMarkersButton) {
			//reverse string and contents of all marker toggle boxes, and adjust underlying signals accordingly
			for(int i = 0; i < signalCount; i++) {
				markerBoxes.get(i).setSelected(!allMarkers);
				((Plotter) plotter).setMarkerVisible(i, !allMarkers);
			}
			
			allMarkers = !allMarkers;
			
			//change toggle text
			updateToggleText(allMarkersButton, allMarkers);
			
			plotter.getParentPanel().repaint();
			plotter.repaint();
			return;
		}
		
		if(source == allLinesButton) {
			//reverse string and contents of all line toggle boxes, and adjust underlying signals accordingly
			for(int i = 0; i < signalCount; i++) {
				lineBoxes.get(i).setSelected(!allLines);
				((Plotter) plotter).setLineVisible(i, !allLines);
			}
			
			allLines = !allLines;
			
			//change toggle text
			updateToggleText(allLinesButton, allLines);
			
			plotter.getParentPanel().repaint();
			plotter.repaint();
			return;
		}
		
		if(source == allMarkerSizeBox) {
			// The casts are unchecked, but they hold because only String combo boxes are
			// registered with this listener.
			onMarkerSizeSelected((JComboBox<String>) source);
			return;
		}
		
		if(source == allLineWidthBox) {
			onLineWidthSelected((JComboBox<String>) source);
			return;
		}
		
		/* was a label edited? */
		if(labelFields.contains(source)) {
			applyLabel((JTextField) source);
			
			return;
		}
		
		/* is the visibility of a signal changed? */
		if(visibleBoxes.contains(source)) {
			JCheckBox box = (JCheckBox) source;
			
			//if all signals were invisible, and one is now visible, reset the tick intervals too
			if(plotter.noSignalsVisible() && box.isSelected()) {
				plotter.resetTickIntervals();
			}
			
			if((index = visibleBoxes.indexOf(box)) >= 0) {
				plotter.setSignalVisible((Signal) plotter.getSignals().get(index), box.isSelected());
				
				// With a single signal, the "All" button text is not recomputed from that one box.
				if(signalCount > 1) {
					allVisible = plotter.allSignalsVisible();
					updateToggleText(allVisibleButton, allVisible);
				}
				
				//redraw the label of the plotter diagram
				plotter.getParentPanel().repaint();
				plotter.repaint();
			}
			
			return;
		}
		
		/* is the visibility of a marker changed? */
		if(markerBoxes.contains(source)) {
			JCheckBox box = (JCheckBox) source;
			
			if((index = markerBoxes.indexOf(box)) >= 0) {
				((Plotter) plotter).setMarkerVisible((Signal) plotter.getSignals().get(index), box.isSelected());
				
				if(signalCount > 1) {
					allMarkers = ((Plotter) plotter).allMarkersVisible();
					updateToggleText(allMarkersButton, allMarkers);
				}
				
				//redraw the label of the plotter diagram
				plotter.getParentPanel().repaint();
				plotter.repaint();
			}
			
			return;
		}
		
		/* is the visibility of a line changed? */
		if(lineBoxes.contains(source)) {
			JCheckBox box = (JCheckBox) source;
			
			if((index = lineBoxes.indexOf(box)) >= 0) {
				((Plotter) plotter).setLineVisible((Signal) plotter.getSignals().get(index), box.isSelected());
				
				if(signalCount > 1) {
					allLines = ((Plotter) plotter).allLinesVisible();
					updateToggleText(allLinesButton, allLines);
				}
				
				//redraw the label of the plotter diagram
				plotter.getParentPanel().repaint();
				plotter.repaint();
			}
			
			return;
		}
		
		/* is any of the color buttons pressed? */
		if(markerColorButtons.contains(source)) {
			pickColor((JButton) source, "marker");
			return;
		}
		if(lineColorButtons.contains(source)) {
			pickColor((JButton) source, "line");
			return;
		}
		
		if(markerSizeBoxes.contains(source)) {
			onMarkerSizeSelected((JComboBox<String>) source);
			return;
		}
		
		if(lineWidthBoxes.contains(source)) {
			onLineWidthSelected((JComboBox<String>) source);
			return;
		}
	}

	/**
	 * handles changes in the marker size combo boxes
	 * @param box the combo box whose selection changed
	 */
	private void onMarkerSizeSelected(JComboBox<String> box) {
		int i = 0;
		float size;

		// An index of -1 means no selection, which happens when the "All" box is cleared to show
		// that sizes are mixed; that case is ignored.
		if(box.getSelectedIndex() == -1) return;
		
		size = plotter.textSizeFactors[box.getSelectedIndex()];

		//first apply this to the underlying signals
		if(box == allMarkerSizeBox) {
			for(i = 0; i < signalCount; i++) ((Plotter) plotter).setMarkerSize((Signal) plotter.getSignals().get(i), size);
		}
		else if(markerSizeBoxes.contains(box)) {
			int index;
			if((index = markerSizeBoxes.indexOf(box)) < 0) return;

			((Plotter) plotter).setMarkerSize((Signal) plotter.getSignals().get(index), size);
			
			//adjust all rows which use this Signal
			for(i = 0; i < signalCount; i++) {
				if(plotter.getSignals().get(i) == plotter.getSignals().get(index)) {
					if(i == index) continue; //do not adjust the one which is there already
					
					((Plotter) plotter).setMarkerSize((Signal) plotter.getSignals().get(i), size);
				}
			}
			
			if(signalCount > 1) {
				// A result of -1 from allMarkerSize means the signals differ, so the "All" box is
				// left with no selection.
				if(((Plotter) plotter).getCommonMarkerSize() == -1.0f)
					allMarkerSizeBox.setSelectedIndex(-1);
				else
					syncMarkerSizeBox(allMarkerSizeBox);
			}
		}

		//now sync all fields
		for(i = 0; i < markerSizeBoxes.size(); i++) syncMarkerSizeBox(markerSizeBoxes.get(i));
		
		//now sync the plot marker size
		size = 1.0f;
		// The plot-wide size follows the "All" box only when there are several signals and the box
		// has a selection; otherwise it is 1.0.
		if(signalCount > 1 && allMarkerSizeBox.getSelectedIndex() != -1) size = plotter.textSizeFactors[allMarkerSizeBox.getSelectedIndex()];
		if(plotter.getMarkerSize() != size && (box == allMarkerSizeBox || markerSizeBoxes.contains(box)))
			plotter.setMarkerSize(size);
		
		//redraw the label of the plotter diagram
		plotter.repaint();
		
		return;
	}


	/**
	 * handles changes in the line width combo boxes
	 * @param box the combo box whose selection changed
	 */
	private void onLineWidthSelected(JComboBox<String> box) {
		int i = 0;
		float width;

		if(box.getSelectedIndex() == -1) return;
		
		width = plotter.lineWidthFactors[box.getSelectedIndex()];

		//first apply this to the underlying signals
		if(box == allLineWidthBox) {
			for(i = 0; i < signalCount; i++) ((Plotter) plotter).setLineWidth((Signal) plotter.getSignals().get(i), width);
		}
		else if(lineWidthBoxes.contains(box)) {
			int index;
			if((index = lineWidthBoxes.indexOf(box)) < 0) return;

			((Plotter) plotter).setLineWidth((Signal) plotter.getSignals().get(index), width);
			
			//adjust all rows which use this Signal
			for(i = 0; i < signalCount; i++) {
				if(plotter.getSignals().get(i) == plotter.getSignals().get(index)) {
					if(i == index) continue; //do not adjust the one which is there already
					
					((Plotter) plotter).setLineWidth((Signal) plotter.getSignals().get(i), width);
				}
			}
			
			if(signalCount > 1) {
				if(((Plotter) plotter).getCommonLineWidth() == -1.0f)
					allLineWidthBox.setSelectedIndex(-1);
				else
					syncLineWidthBox(allLineWidthBox);
			}
		}

		//now sync all fields
		for(i = 0; i < lineWidthBoxes.size(); i++) syncLineWidthBox(lineWidthBoxes.get(i));
		
		//now sync the plot line width
		width = 1.0f;
		if(signalCount > 1 && allLineWidthBox.getSelectedIndex() != -1) width = plotter.lineWidthFactors[allLineWidthBox.getSelectedIndex()];
		// Unlike the marker branch, this compares against allLineWidth(), which can be -1 when
		// widths are mixed.
		if(((Plotter) plotter).getCommonLineWidth() != width && (box == allLineWidthBox || lineWidthBoxes.contains(box)))
			plotter.setLineWidth(width);
		
		//redraw the label of the plotter diagram
		plotter.repaint();
		
		return;
	}

	/**
	 * selects the entry of a marker size box which matches the current marker size
	 * @param box the "All" box or one of the signal boxes
	 */
	private void syncMarkerSizeBox(JComboBox<String> box) {
		int index = -1;
		
		//do we need to get the index from "all" or a single signal marker size
		if(box == allMarkerSizeBox) {
			index = MathUtil.lastIndexOf(((Plotter) plotter).getCommonMarkerSize(), plotter.textSizeFactors);
		}
		else if(markerSizeBoxes.contains(box)) {
			int boxindex = markerSizeBoxes.indexOf(box);
			index = MathUtil.lastIndexOf(((Plotter) plotter).getMarkerSize((Signal) plotter.getSignals().get(boxindex)), plotter.textSizeFactors);
		}
		
		//fall back to the fourth entry
		if(index == -1) index = 3;
		
		//adjust
		if(box.getSelectedIndex() != index)
			box.setSelectedIndex(index);
			
		return;
	}

	/**
	 * selects the entry of a line width box which matches the current line width
	 * @param box the "All" box or one of the signal boxes
	 */
	private void syncLineWidthBox(JComboBox<String> box) {
		int index = -1;
		
		//do we need to get the index from "all" or a single signal line width
		if(box == allLineWidthBox) {
			index = MathUtil.lastIndexOf(((Plotter) plotter).getCommonLineWidth(), plotter.lineWidthFactors);
		}
		else if(lineWidthBoxes.contains(box)) {
			int boxindex = lineWidthBoxes.indexOf(box);
			index = MathUtil.lastIndexOf(((Plotter) plotter).getLineWidth((Signal) plotter.getSignals().get(boxindex)), plotter.lineWidthFactors);
		}
		
		//fall back to the fourth entry
		if(index == -1) index = 3;
		
		//adjust
		if(box.getSelectedIndex() != index)
			box.setSelectedIndex(index);
			
		return;
	}
}
