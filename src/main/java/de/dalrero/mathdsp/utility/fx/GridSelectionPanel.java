/*
 * Builds and drives a JavaFX GridPane in which each channel of a contact board is a Label, with
 * toggle buttons in row 0 and column 0 and a corner button for selecting many channels at once.
 * Callers first set the captions, board name, shared selection set and channel map, then call
 * buildGrid. buildGrid either takes the grid and buttons from a layout panel chosen by the board
 * panel's type, or builds its own. It then creates one label per channel, picks each label's
 * border from its position, and records label-to-row, column and button maps. Every click, drag
 * and key handler installed there reads and writes the shared ObservableSet of selected labels.
 * The corner and column buttons keep a mode number in their user data, and nextMode advances it
 * after each click.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3Lane32CombinedSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405IndexedSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateUniflow3LaneSelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlateSelectionPanelBase;
import de.dalrero.mathdsp.utility.selectionpanelsfx.BoardSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.ChannelSelectionBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/** Builds a selection panel for contact boards
 * 
 *
 */
public final class GridSelectionPanel {
	/**
	 * BorderStroke takes colors and styles in top, right, bottom, left order, so this 3-pixel
	 * border draws only the right edge.
	 */
	private static Border plainBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.NONE, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
			BorderStrokeStyle.NONE, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the top and left edges.
	 */
	private static Border outerBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
			BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the top and right edges.
	 */
	private static Border topBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
			BorderStrokeStyle.NONE, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the top, right and bottom edges.
	 */
	private static Border bottomBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID,
			BorderStrokeStyle.NONE, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the right and left edges.
	 */
	private static Border rightBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.NONE, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
			BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws all four edges.
	 */
	private static Border bottomRightBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK,BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID,
			BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the top, right and left edges.
	 */
	private static Border topLeftBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
			BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the right, bottom and left edges.
	 */
	private static Border bottomLeftBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.NONE, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID,
			BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	/**
	 * Draws the right and bottom edges.
	 */
	private static Border rightEdgeBorder = new Border(new BorderStroke(Color.BLACK, Color.BLACK,
			Color.BLACK, Color.BLACK, BorderStrokeStyle.NONE, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID,
			BorderStrokeStyle.NONE, CornerRadii.EMPTY, new BorderWidths(3), Insets.EMPTY));
	
	public static final KeyCombination SELECT_ALL_KEYS = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);

	/**All defined contact board types
	 * 
	 *
	 */
	public enum ContactBoardType{
		ORGANO_PLATE2LANE1701,
		ORGANO_PLATE3LANE1704,
		ORGANO_PLATE_TRANSWELL1711,
		ORGANO_PLATE_TEST_ADAPTER,
		ORGANO_PLATE640X,
		ORGANO_PLATE640I,
		ORGANO_PLATE3LANE6405,
		ORGANO_PLATE_UNIFLOW1_2307,
		ORGANO_PLATE_UNIFLOW2_2307,
		ORGANO_PLATE_UNIFLOW3LANE32COMBINED,
		ORGANO_PLATE_UNIFLOW3PO_2405
	}

	/**Contains information about a click or drag action for multi-selection
	 * 
	 *
	 */
	public static final class DragAnchor {
		/** column of the cell where the drag started */
		public int 	column;
		
		/** row of the cell where the drag started */
		public int row;
	}
	/**
	 * Layout extension that buildGrid picks from the board panel's type, or null when there is
	 * none; when set, its grid, header buttons and lines-per-row grouping are used instead of the
	 * ones built here.
	 */
	private BoardSelectionPanel layoutPanel;
	/**
	 * Cell where the current drag began, as 1-based column and row; drag-detected handlers write
	 * it, and selectRange reads it on every drag-entered event.
	 */
	DragAnchor lastCell = new DragAnchor();
	/**
	 * These four fields hold, in order, the smallest x, smallest y, largest x and largest y
	 * channel coordinate set by buildGrid; they are -1 until a grid is built and decide label
	 * borders.
	 */
	private int rightColumn = -1;
	private int selectedRow = -1;
	private int leftColumn = -1;
	private int bottomRow = -1;
	/**
	 * Must be set before buildGrid when no layout panel applies, because that path calls equals on
	 * it to size the buttons.
	 */
	private String contactBoardName = null;
	ArrayList<ToggleButton> rowButtons = new ArrayList<ToggleButton>();             //buttons in the left column to select whole rows
	ArrayList<ToggleButton> columnButtons = new ArrayList<ToggleButton>();          //buttons in the top row to select whole columns
	private ArrayList<Label> panelLabels = new ArrayList<Label>();                  //Labels of the current grid pane
	/**
	 * The column captions and row captions give the number of header buttons built here and the
	 * percentage size of each grid track.
	 */
	private String[] columnLabels;
	private String[] rowLabels;
	private GridPane grid;                                                          //gridPane with all child nodes
	/**
	 * Stays -1 until refreshTextSize stores the first size returned by FxUtils.changeTextSize.
	 */
	private double labelTextSize = -1.0;
	private long lastResizeTime = System.currentTimeMillis();
	private Button selectAllButton;                                                 //top left button for selecting/deselecting all channels
	/**
	 * Shared set, supplied through setSelectedLabels, that every selection handler changes; it
	 * must be set before the user clicks or drags.
	 */
	private ObservableSet<Label> selectedLabels;                                    //Labels that are currently selected (FX labels)
	/**
	 * These four maps are filled with one entry per channel label in buildGrid and cleared at the
	 * start of each build.
	 */
	private HashMap<Label,Integer> labelRows = new HashMap<>();
	private HashMap<Label,Integer> labelColumns = new HashMap<>();
	private HashMap<Label,ToggleButton> labelToRowButton = new HashMap<>();
	private HashMap<Label,ToggleButton> labelToColumnButton = new HashMap<>();
	/**
	 * Maps [row-1][column-1] to a 1-based channel number, or 0 for an empty cell; selectRange
	 * reads it, so it must be set before a drag.
	 */
	private int[][] coordsToChannel;
	/**
	 * Channel labels in channel order, holding the same objects as the labels array; the text-size
	 * refresh works on this list.
	 */
	private ArrayList<Label> gridLabels = new ArrayList<>();
	private Label[] labels = null;
	private OrganoPlateSelectionPanelBase panel;
	/**
	 * True when a layout panel supplied the grid; buildGrid then skips its own constraints and
	 * filler cells.
	 */
	private boolean panelBuilt = false;
	/**
	 * Sliders whose heights follow the grid height, and the extra amount subtracted from it.
	 */
	private Slider[] anchorSliders;
	private double anchorDiff = 0.0;




	/**Returns an array of all labels
	 * @return array of all labels
	 */
	public final Label[] getLabels() {
		// Returns the array itself, indexed by channel number minus one, or null before the first
		// buildGrid.
		return labels;
	}



	/**Returns the indices of the row button and the column button the label belongs to
	 * @param label
	 * @return array with the row and column button index of the label
	 */
	public final int[] getButtonIndices(Label label) {
		// Both positions come from the maps that buildGrid fills, so they refer to the button
		// lists of the most recent build.
		return new int[] {rowButtons.indexOf(labelToRowButton.get(label)),
				columnButtons.indexOf(labelToColumnButton.get(label))};
	}


	

	private void refreshTextSize() {
		// The returned size is stored only when it differs, and the timestamp is renewed then, so
		// the next call gets the time of the last real change.
		double newTextSizeOfLabels = FxUtils.changeTextSize(gridLabels, labelTextSize, lastResizeTime);
		if (labelTextSize != newTextSizeOfLabels) {
			labelTextSize = newTextSizeOfLabels;
			lastResizeTime = System.currentTimeMillis();
		}
	}



	/** "helper function" that selects cell with labels which are visually selected while dragging.
	 * @param mouseDown anchor cell where the drag started
	 * @param x column of an entered label
	 * @param y row of an entered label
	 * @param isRemove is the drawn area selecting or deselecting the buttons
	 * @param coordsToChannel channel numbers (1-based, 0 for none) by row and column
	 * @param lData Labels array containing all labels
	 * @param listDataLabel observable list of all currently selected labels
	 */
	public static void selectRange(DragAnchor mouseDown, int x, int y, boolean isRemove,
			int[][] coordsToChannel, Label[] lData, ObservableSet<Label> listDataLabel) {
		// Worked case: anchor column 2 row 3 and entered cell column 4 row 1 give columns 2 to 4
		// and rows 1 to 3, nine cells, in either drag direction.
		Set<Label> newSelection = new HashSet<>();
		int startX = Math.min(x, mouseDown.column);
		int endX = Math.max(x, mouseDown.column);
		int startY = Math.min(y, mouseDown.row);
		int endY = Math.max(y, mouseDown.row);
		for (int j=startY; j<=endY;j++) {
			for (int i=startX; i<=endX;i++) {
				// Coordinates are 1-based, so cell (i, j) is read at [j-1][i-1]; a channel number
				// n is the label at index n-1, and 0 cells are skipped.
				if (coordsToChannel[j-1][i-1] != 0) {
					Label lb = lData[coordsToChannel[j-1][i-1]-1];
					if (lb != null) {
						newSelection.add(lb);
						// Each found label requests focus in turn, so the last cell in
						// row-then-column order ends up focused.
						lb.requestFocus();
					}		
				}
			}
		}

		// With isRemove the selection shrinks to the rectangle and then fills it, so it becomes
		// exactly the rectangle; without it the rectangle is only added to what was already
		// selected.
		if (isRemove) {
			listDataLabel.retainAll(newSelection);
		}
		listDataLabel.addAll(newSelection);
	}


	/**function that configures top left button easier
	 * @param bTopLeft top left button to configure
	 */
	private void configureSelectAllButton(Button bTopLeft) {
		// The mode number in the user data chooses what the next click does: 0 all, 1 and 2 line
		// subsets, 3 none.
		bTopLeft.setUserData(0); //Starts with select all
		bTopLeft.setAlignment(Pos.CENTER);
		GridPane.setHalignment(bTopLeft, HPos.CENTER);
		GridPane.setValignment(bTopLeft, VPos.CENTER);
		bTopLeft.setPrefSize(20, 20);
		bTopLeft.setId("leftTopSelectionButon");
		bTopLeft.setFont(Font.font("Digital Sans EF", FontWeight.BOLD, 13));

		bTopLeft.setOnAction(e-> {
			// The mode is read before the switch and advanced only after it, so each click runs
			// the mode stored by the previous click.
			int nUI = (Integer) bTopLeft.getUserData();
			switch (nUI) {
			case 0: {
				// Mode 0 adds every channel label that has a tooltip and keeps whatever was
				// already selected.
				for (Map.Entry<Label,Integer> mapEntry : labelRows.entrySet()) {
					Label lb = mapEntry.getKey();
					if (lb.getTooltip()!=null) {
						if (! selectedLabels.contains(lb)) {
							selectedLabels.add(lb);
						}
					}
				}
				break;
			}
			case 1: {
				selectedLabels.clear();
				for (Map.Entry<Label,Integer> mapEntry : labelRows.entrySet()) {
					Label lb = mapEntry.getKey();
					int nRow = mapEntry.getValue();
					// Mode 1 keeps only the first line of each row group. With 3 lines per row
					// that is rows 1, 4, 7 and so on. Mode 2 below keeps rows where the remainder
					// is 0, which is the last line of each group. Without a layout extension
					// both modes select nothing.
					if (layoutPanel == null) {
						continue;
					}
					if (nRow%layoutPanel.getLinesPerRow()==1) {						
						if (lb.getTooltip()!=null) {
							if (! selectedLabels.contains(lb)) {
								selectedLabels.add(lb);
							}
						}
					}
				}
				break;
			}
			case 2: {
				selectedLabels.clear();
				for (Map.Entry<Label,Integer> mapEntry : labelRows.entrySet()) {
					Label lb = mapEntry.getKey();
					int nRow = mapEntry.getValue();
					if (layoutPanel != null && nRow%layoutPanel.getLinesPerRow()==0) {
						if (lb.getTooltip()!=null) {
							if (! selectedLabels.contains(lb)) {
								selectedLabels.add(lb);
							}
						}
					}
				}
				break;
			}
			// Mode 3 empties the shared selection.
			case 3: {
				selectedLabels.clear();
				break;
			}
			}
			// On a 6405 board this alternates between 0 and 3; otherwise it goes 0, 1, 2, 3 and
			// back to 0.
			bTopLeft.setUserData(nextMode(nUI));

		});


		// Both handlers receive this object and the button; grid must already be assigned, which
		// buildGrid does in each branch before calling this method.
		bTopLeft.focusedProperty().addListener(new ResetUserDataListener(this, bTopLeft)); 
		grid.setOnKeyPressed(new AcceleratorFireHandler(this, bTopLeft));	
	}


	/**Binds the heights of all sliders to the height of the gridpane
	 * @param slider Array of all Sliders
	 * @param anchoreDiff additional height subtracted from the height of the gridPane
	 */
	public final void bindSliderHeights(Slider[] slider, double anchoreDiff) {
		// Needs a grid from buildGrid; each call adds one more height listener and replaces the
		// stored sliders and difference.
		anchorSliders = slider;
		anchorDiff = anchoreDiff;
		grid.heightProperty().addListener(new ChangeListener() {

			@Override
			public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
				updateSliderHeights();
			}                
		});
	}

	/**Updates the heights of all sliders
	 * from the current height of the gridPane.
	 */
	public final void updateSliderHeights() {
		// Example: anchorDiff 5, header parent 30 high and grid 400 high give 5 + 30 + 10 = 45, so
		// every slider is fixed at 355; with no parent the margin is 15, giving 380.
		double h = anchorDiff;
		AnchorPane parent = null;
		if (panel instanceof BoardSelectionPanel) {
			// The header button's parent is cast to AnchorPane, so it must be one whenever it is
			// not null.
			parent = (AnchorPane)((BoardSelectionPanel)panel).getHeaderButton().getParent();
		}
		h += parent != null ? parent.getHeight() + 10.0 : 15.0;					
		if (anchorSliders != null) {
			for (int k=0;k<anchorSliders.length;k++) {
				anchorSliders[k].setMinHeight(grid.heightProperty().get() - h);
				anchorSliders[k].setMaxHeight(grid.heightProperty().get() - h);
			}
		}
	}



	/**Builds the {@link GridPane} it returns with all child nodes
	 * @param organoPlateXContactBoard selection panel of the contact board
	 * @param maxChannel maximum number of channels
	 * @param xCoord array with all x coordinates of the channels in order
	 * @param yCoord array with all y coordinates of the channels in order
	 * @param contactBoard {@link ContactBoardType} of the contact board
	 * @return {@link GridPane} with all child nodes
	 */
	public final GridPane buildGrid(OrganoPlateSelectionPanelBase organoPlateXContactBoard, int maxChannel, int[] xCoord, int[] yCoord, ContactBoardType contactBoard) {
		Border borderButtonY = new Border(new BorderStroke(Color.web("#BEDA63"), BorderStrokeStyle.SOLID, new CornerRadii(20.0), BorderWidths.DEFAULT));
		this.rightColumn = MathUtil.min(xCoord);
		this.selectedRow = MathUtil.min(yCoord);
		this.leftColumn = MathUtil.max(xCoord);
		this.bottomRow = MathUtil.max(yCoord);
		// Mappings from an earlier build are dropped here, so handlers from the previous grid no
		// longer match any entry.
		this.labelRows.clear();
		this.labelColumns.clear();
		this.labelToRowButton.clear();
		this.labelToColumnButton.clear();
		this.panelLabels.clear();
		this.gridLabels.clear();
		this.panel = organoPlateXContactBoard;
		this.panelBuilt = false;
		
		/* Construct layout extension if possible*/
		this.layoutPanel = null;
		// Only three board panel types get a layout extension; every other type builds its own
		// grid below.
		if (panel instanceof OrganoPlate3LaneContactBoard1704SelectionPanelFx) {
			layoutPanel = new OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx();
		} else if (panel instanceof OrganoPlate3LaneContactBoard6405SelectionPanelFx) {
			layoutPanel = new OrganoPlate3LaneContactBoard6405IndexedSelectionPanelFx();
		} else if (panel instanceof OrganoPlateUniflow3Lane32CombinedSelectionPanelFx) {
			layoutPanel =  new OrganoPlateUniflow3LaneSelectionPanelFx();
		}




		// layoutPanel is declared as BoardSelectionPanel, so this test holds exactly when one of
		// the three extensions above was created.
		if (layoutPanel instanceof BoardSelectionPanel) {
			this.grid = layoutPanel.getGridPane();
			this.rowButtons  = layoutPanel.getRowButtons();
			this.columnButtons  =  layoutPanel.getColumnButtons();
			int nOffset = 0;
			BoardSelectionPanel chPanel = layoutPanel;
			GridPane pane = this.grid;
			// When the layout's last line is left empty, the clearing loop stops one row earlier
			// and keeps that row.
			if (chPanel.isLastEmptyLine()) {
				nOffset = 1;
			}


			// Indices start at 1, so row 0 and column 0, which hold the header buttons, keep their
			// children.
			for (int i=1; i<(pane.getRowCount()-nOffset); ++i) {				
				for (int j=1 ; j<pane.getColumnCount(); ++j) {
					FxUtils.removeGridChild(i, j, pane);
				}
			}

			// On the 1704 layout every cell of the last grid row except column 0 is replaced by a
			// filler label, built with bottomRow + 1 as its row for the border choice.
			if ((layoutPanel instanceof OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx)) {
				OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx p = ((OrganoPlate3LaneContactBoard1704DefaultSelectionPanelFx) layoutPanel);
				GridPane gP = p.getGridPane();
				int nRow = gP.getRowCount()-1;
				for (int i= 1; i<gP.getColumnCount(); ++i) {


					FxUtils.removeGridChild(nRow, i, gP);
					Label lb = createLabel(bottomRow+1, i);

					AnchorPane aPane = OrganoPlateSelectionPanelBase.anchorToPane(lb);
					GridPane.setColumnIndex(aPane, i);
					GridPane.setRowIndex(aPane, nRow);
					gP.add(aPane, i, nRow);

				}
			}

			// The layout's own header button becomes the select-all button, and the grid counts as
			// built, which skips the constraint and filler steps.
			this.configureSelectAllButton(layoutPanel.getHeaderButton());
			this.panelLabels = layoutPanel.getLabels();		
			this.panelBuilt = true;
		}else {
			// Without a layout extension the grid is built from scratch, so rowLabels,
			// columnLabels and contactBoardName must all be set beforehand.
			this.grid = new GridPane();
			this.rowButtons.clear();
			this.columnButtons.clear();
			this.selectAllButton = new Button();


			configureSelectAllButton(selectAllButton);					
			this.grid.add(selectAllButton, 0, 0);

			for (int i = 0; i < rowLabels.length; i++) {	
				rowButtons.add(new ToggleButton(rowLabels[i]));
				rowButtons.get(i).setBorder(borderButtonY);
				if (contactBoardName.equals("ORGANO PLATE TESTADAPTER")) {
					rowButtons.get(i).setPrefSize(100, 20);
				}
				rowButtons.get(i).setAlignment(Pos.CENTER);
				rowButtons.get(i).setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
				rowButtons.get(i).getStyleClass().add("toggle_button_Analyzer");

				int i2=i;
				rowButtons.get(i).widthProperty().addListener(new SquareSizeListener(this, i2)); 
			}

			for (int i=0; i<columnLabels.length;i++) {
				columnButtons.add(new ToggleButton(columnLabels[i]));

				if (contactBoardName.equals("ORGANO PLATE TESTADAPTER")) {
					columnButtons.get(i).setPrefSize(120, 25);
				} else {
					columnButtons.get(i).setPrefSize(55, 25);
				}
				columnButtons.get(i).setAlignment(Pos.CENTER);
				columnButtons.get(i).setMaxWidth(Double.MAX_VALUE);
				columnButtons.get(i).getStyleClass().add("toggle_button_Analyzer");

				int i2=i;
				columnButtons.get(i2).focusedProperty().addListener(new ClearUserDataListener(this, i2));   	

			}
			for (int i=0;i< rowLabels.length;i++) {
				GridPane.setHalignment(rowButtons.get(i), HPos.CENTER);
				GridPane.setValignment(rowButtons.get(i), VPos.CENTER);
				// Row button i goes to row 1 + i of column 0, so channel row y later maps to
				// rowButtons.get(y - 1).
				grid.add(rowButtons.get(i), 0, 1+i);
			}


			for (int i=0;i< columnLabels.length;i++) {
				GridPane.setHalignment(columnButtons.get(i), HPos.CENTER);
				GridPane.setValignment(columnButtons.get(i), VPos.CENTER);
				// Column button i goes to column 1 + i of row 0, matching columnButtons.get(x - 1)
				// used for each label.
				grid.add(columnButtons.get(i), 1+i, 0);
			}
		}


		for (int i=0;i< rowButtons.size();i++) {
			int i2=i;
			// Installed in both branches, so row buttons taken from a layout panel get the same
			// behavior.
			rowButtons.get(i2).setOnMouseClicked(e-> {

				ToggleButton tb = rowButtons.get(i2);
				// Read when the mouse click arrives, so it is the toggle state after this click:
				// selected adds every label of the row, unselected removes them.
				boolean selected = tb.isSelected();
				for (Map.Entry<Label,ToggleButton> mapEntry : labelToRowButton.entrySet()) {
					Label lb = mapEntry.getKey();
					ToggleButton tbResult =  mapEntry.getValue();
					if (tbResult.equals(tb)) {
						if (!selected) {							
							selectedLabels.remove(lb);						
						}else if (selected && selectedLabels != null) {
							if (!selectedLabels.contains(lb)) {
								selectedLabels.add(lb);	
							}							
						}
					}
				}
			});

		}

		for (int i=0;i< columnButtons.size();i++) {
			// Each column button starts in mode 0 and keeps its own mode separate from the other
			// column buttons and the corner button.
			columnButtons.get(i).setUserData(0);    //starts with select all
			int i2=i;
			columnButtons.get(i2).setOnMouseClicked(e-> {
				int nUI = (Integer) columnButtons.get(i2).getUserData();
				
				
				// Here the mode is forced to 3 when the click left the toggle unselected;
				// nextMode(3) then yields 0, so the next selecting click selects the whole column.
				if (organoPlateXContactBoard instanceof OrganoPlate3LaneContactBoard6405SelectionPanelFx) {
					if (!columnButtons.get(i2).isSelected()) {
						nUI=3; //on the 6405 board an unselected button always deselects its channels
					}
				}

				ToggleButton tb = columnButtons.get(i2);
				switch (nUI) {
				case 0: { //select all
					for (Map.Entry<Label,ToggleButton> mapEntry : labelToColumnButton.entrySet()) {
						Label lb = mapEntry.getKey();
						ToggleButton tbResult =  mapEntry.getValue();
						if (tbResult.equals(tb)) {

							if (lb.getTooltip()!=null) {			
								if (! selectedLabels.contains(lb)) {
									selectedLabels.add(lb);
								}
							}

						}
					}

					break;
				}
				case 1: { //first row of grouped channels
					for (Map.Entry<Label,ToggleButton> mapEntry : labelToColumnButton.entrySet()) {
						Label lb = mapEntry.getKey();
						ToggleButton tbResult =  mapEntry.getValue();
						if (tbResult.equals(tb)) {
							// Unlike the corner button this uses a fixed group of 3: rows 1, 4, 7
							// are added and the column's other rows are removed.
							if (labelRows.get(lb)%3==1) {
								if (lb.getTooltip()!=null) {			
									if (! selectedLabels.contains(lb)) {
										selectedLabels.add(lb);
									}
								}
							}else {
								if (lb.getTooltip()!=null) {			
									if (selectedLabels.contains(lb)) {
										selectedLabels.remove(lb);
									}
								}

							}
						}
					}

					break;
				}
				case 2: { //second row of grouped Channels 
					for (Map.Entry<Label,ToggleButton> mapEntry : labelToColumnButton.entrySet()) {
						Label lb = mapEntry.getKey();
						ToggleButton tbResult =  mapEntry.getValue();
						if (tbResult.equals(tb)) {
							// Rows 3, 6, 9 are kept and the column's other rows are removed.
							if (labelRows.get(lb)%3==0) {
								if (lb.getTooltip()!=null) {			
									if (! selectedLabels.contains(lb)) {
										selectedLabels.add(lb);
									}
								}
							}else {
								if (lb.getTooltip()!=null) {			
									if (selectedLabels.contains(lb)) {
										selectedLabels.remove(lb);
									}
								}

							}
						}
					}
					break;
				}
				case 3: { //Deselect all

					for (Map.Entry<Label,ToggleButton> mapEntry : labelToColumnButton.entrySet()) {
						Label lb = mapEntry.getKey();
						ToggleButton tbResult =  mapEntry.getValue();
						if (tbResult.equals(tb)) {
							if (lb.getTooltip()!=null) {
								selectedLabels.remove(lb);
							}										
						}
					}
					break;

				}
				// Reached only when the user data holds a number outside 0 to 3; the mode is still
				// advanced below.
				default: {
					MathDspUtils.printTimestamped("implement default case in onMouseClicked of column buttons");
					break;
				}
				}
				nUI = nextMode(nUI);
				columnButtons.get(i2).setUserData(nUI);

			});

		}

		
		
		
		/**Create labels that symbolize the channels and save all lables in a label array*/
		int nCurrentChannel=0;
		// One label per channel; index i holds channel i + 1, and every channel label gets a
		// tooltip with that number, which the selection handlers check.
		BackgroundFill backFill = new BackgroundFill(Color.LIGHTGRAY, (CornerRadii)null, (Insets)null);
		this.labels = new Label[maxChannel];
		for(int i=0;i<maxChannel;i++) {
			Label lData = new Label("No Data");
			Font font = lData.getFont();
			lData.getStyleClass().remove("label");
			lData.setFont(new Font(font.getFamily(), font.getSize()));
			gridLabels.add(lData);
			labels[i] = lData;
			lData.setBackground(new Background(backFill));
			lData.setTooltip(new Tooltip(""+(nCurrentChannel+1)));

			// The first matching rule wins. Example with 3 lines per row: a cell at row 4 in the
			// smallest column matches the rows-modulo-3-equals-1 rule and gets the top, right and
			// left edges.
			if (layoutPanel instanceof ChannelSelectionBase) {
				if (yCoord[i]==selectedRow && xCoord[i]==1) {
					lData.setBorder(topLeftBorder);
				} else if (yCoord[i]==selectedRow && xCoord[i]==leftColumn) {
					lData.setBorder(this.topBorder);
				}else if ((yCoord[i] % layoutPanel.getLinesPerRow())==1 && xCoord[i]==rightColumn) {
					lData.setBorder(topLeftBorder);
				}else if ((!layoutPanel.isLastEmptyLine() && yCoord[i]==bottomRow && xCoord[i]==rightColumn)) {
					lData.setBorder(bottomLeftBorder);
				}else if ((!layoutPanel.isLastEmptyLine() && yCoord[i]==bottomRow)) {
					lData.setBorder(rightEdgeBorder);
				}else if ((yCoord[i] % layoutPanel.getLinesPerRow())==0 && xCoord[i]==rightColumn) {
					lData.setBorder(this.rightBorder);
				}else if ((yCoord[i] % layoutPanel.getLinesPerRow())==1) {
					lData.setBorder(this.topBorder);
				}else if (panelBuilt && (yCoord[i] % layoutPanel.getLinesPerRow())==2 && yCoord[i]==bottomRow-1) {
					lData.setBorder(this.topBorder);
				}else {
					lData.setBorder(this.plainBorder);
				}
			} else if (contactBoard.equals(ContactBoardType.ORGANO_PLATE640X) || contactBoard.equals(ContactBoardType.ORGANO_PLATE640I)) {
				if (yCoord[i]==1 && xCoord[i]==1) {
					lData.setBorder(topLeftBorder);
				}else if (yCoord[i]==1 && xCoord[i]==leftColumn) {
					lData.setBorder(this.topBorder);
				}else if (yCoord[i]==1) {
					lData.setBorder(this.topBorder);
				}else if (yCoord[i] % 2==0 && xCoord[i]==rightColumn) {
					lData.setBorder(bottomLeftBorder);
				}else if (yCoord[i] % 2==1 && xCoord[i]==rightColumn) {
					lData.setBorder(this.rightBorder);
				}else if (yCoord[i] % 2==0) {
					lData.setBorder(rightEdgeBorder);
				}else {
					lData.setBorder(this.plainBorder);
				}
			} else if (contactBoard.equals(ContactBoardType.ORGANO_PLATE3LANE6405) || contactBoard.equals(ContactBoardType.ORGANO_PLATE_UNIFLOW2_2307) || contactBoard.equals(ContactBoardType.ORGANO_PLATE_UNIFLOW1_2307) || contactBoard.equals(ContactBoardType.ORGANO_PLATE_UNIFLOW3PO_2405)) {
				// On these boards column 1 in the largest row gets all four edges, other column 1
				// cells get top, right and left, the largest row gets top, right and bottom, and
				// all other cells get top and right.
				if (yCoord[i]==bottomRow && xCoord[i]==1) {
					lData.setBorder(bottomRightBorder);
				}else if (xCoord[i]==1) {
					lData.setBorder(topLeftBorder);
				}else if (yCoord[i]==bottomRow) {
					lData.setBorder(this.bottomBorder);
				}else {
					lData.setBorder(this.topBorder);
				}
			} else {
				lData.setBorder(outerBorder);}
			lData.setAlignment(Pos.CENTER);
			lData.setTextFill(Color.WHITE);


			GridPane.setHalignment(lData, HPos.CENTER);
			GridPane.setValignment(lData, VPos.CENTER);
			if (layoutPanel!=null) {
				// bindColumnWidths runs once for each label.
				layoutPanel.bindColumnWidths();
				// The layout panel places the label and gives its row button; this object is
				// passed so the panel can call back into it.
				layoutPanel.addToGrid(lData, yCoord[i], xCoord[i], this);
				labelToRowButton.put(lData, layoutPanel.rowToggle(yCoord[i]));
			}else {
				GridPane.setColumnIndex(lData, yCoord[i]);
				GridPane.setRowIndex(lData, xCoord[i]);	
				grid.add(OrganoPlateSelectionPanelBase.anchorToPane(lData), xCoord[i],yCoord[i]);
				// y must lie in 1 to rowLabels.length here, since it indexes the row buttons built
				// above.
				labelToRowButton.put(lData, this.rowButtons.get(yCoord[i]-1));		
			}



			labelColumns.put(lData, xCoord[i]);
			labelRows.put(lData, yCoord[i]);
			// In both branches x must lie in 1 to the number of column buttons.
			labelToColumnButton.put(lData, this.columnButtons.get(xCoord[i]-1));

			int i2 = i;
			int y2 = yCoord[i];
			int x2 = xCoord[i];

			// Starting a drag stores the anchor, replaces the selection unless Control is held,
			// and adds this label.
			lData.setOnDragDetected(e->{       
				this.lastCell.column=x2;
				this.lastCell.row=y2;
				if (!e.isControlDown()) {               //Clears selected field only if Control isn't pressed---> select and multi-select
					selectedLabels.clear();
				}
				selectedLabels.add(gridLabels.get(i2));
				// startFullDrag makes JavaFX send MOUSE_DRAG_ENTERED events to other nodes, which
				// the next handler needs.
				gridLabels.get(i2).startFullDrag();
			});
			lData.setOnMouseDragEntered(e->{
				// Without Control the selection becomes the rectangle from the anchor; with
				// Control the rectangle is added.
				selectRange(lastCell, x2, y2, !e.isControlDown(),
						this.coordsToChannel, this.labels, this.selectedLabels);

			});
			// The key handler gets this label's 1-based column and row.
			lData.setOnKeyPressed(new ShiftSelectHandler(this,x2,y2));
			nCurrentChannel++;
		}


		// Needs maxChannel of at least 1, as the last label is fetched by index; only that label's
		// size changes trigger a refresh for all labels.
		gridLabels.get(gridLabels.size()-1).widthProperty().addListener((e)->{ //Will invoke a refresh of the textsize of all Labels
			refreshTextSize();
		});
		gridLabels.get(gridLabels.size()-1).heightProperty().addListener((e)->{//same
			refreshTextSize();
		});
		
		if (!this.panelBuilt) {
			// Counts are taken after all buttons and channel labels are placed, so they span the
			// whole occupied grid.
			int rowCount = grid.getRowCount();
			int colCount = grid.getColumnCount();

			//Construct Row Constraints
			for (int r =0;r< rowCount;r++) {

				RowConstraints rc = new RowConstraints();
				rc.setFillHeight(true);
				rc.setVgrow(Priority.ALWAYS);
				if (r==0) {
					rc.setPercentHeight(3.0);
				} else {
					// Row 0 takes 3 percent and the rest share 97 evenly; with 8 row captions each
					// row gets 12.125 percent.
					rc.setPercentHeight((97.0/(rowLabels.length)));
				}

				this.grid.getRowConstraints().add(rc);
			}

			//construct column constraints
			for (int c =0;c< colCount;c++) {
				ColumnConstraints cc = new ColumnConstraints();
				cc.setFillWidth(true);
				cc.setHgrow(Priority.ALWAYS);

				if (c==0) {
					if (contactBoard.equals(ContactBoardType.ORGANO_PLATE_TEST_ADAPTER)) {
						cc.setPercentWidth(7.0);
					}else {
						cc.setPercentWidth(3.0);
					}
				}else {
					if (contactBoard.equals(ContactBoardType.ORGANO_PLATE_TEST_ADAPTER)) {
						// With column 0 at 7 percent, 12 column captions give 93 / 12 = 7.75
						// percent each.
						cc.setPercentWidth((93.0/(columnLabels.length)));
					}else {
						// With column 0 at 3 percent, 12 column captions give 97 / 12, about 8.08
						// percent each.
						cc.setPercentWidth((97.0/(columnLabels.length)));

					}
				}
				this.grid.getColumnConstraints().add(cc);		
			}
			
			

			// fill empty cells with border labels
			for (int ri =0;ri< rowCount;ri++) {
				for (int ci=0;ci<colCount;ci++) {
					// Every cell still without a child gets a filler label, so the borders form a
					// closed outline.
					if (FxUtils.findGridChild(this.grid, ci, ri) == null) {
						Label lb = this.createLabel(ri, ci);
						this.grid.add(lb, ci, ri);
					}
				}
			}

		}


		return grid;

	}



	/**
	 * Makes a filler label with no tooltip; its border depends on the row and column against 1,
	 * bottomRow + 1 and rightColumn, so buildGrid must set those before calling it.
	 */
	public final Label createLabel(int row, int col) {


		Label lb = new Label();
		lb.setMinWidth(40);
		lb.setMinHeight(10);

		//Add the proper border
		if ((row == 1) && (col == 1)) {
			lb.setBorder(this.topLeftBorder);
		}else if (row == 1) {
			lb.setBorder(this.topBorder);
		}else if ((row == bottomRow+1 && col == rightColumn)) {
			lb.setBorder(this.bottomRightBorder);
		}else if (row == bottomRow+1) {
			lb.setBorder(this.bottomBorder);
		}else if ((col == rightColumn)) {
			lb.setBorder(this.rightBorder);
		}else {
			lb.setBorder(this.plainBorder);

		}

		lb.setAlignment(Pos.CENTER);	
		GridPane.setHalignment(lb, HPos.CENTER);
		GridPane.setValignment(lb, VPos.CENTER);
		// The label may widen freely but stays at most 15 high, with a minimum of 40 by 10.
		lb.setMaxSize(Double.MAX_VALUE, 15);








		// Filler cells start drags like channel labels, using their own column and row as the
		// anchor.
		lb.setOnDragDetected(e->{
			this.lastCell.column=col;
			this.lastCell.row=row;
			if (!e.isControlDown()) {
				selectedLabels.clear();
			}
			selectedLabels.add(lb);
			lb.startFullDrag();
		});
		// The range is read from coordsToChannel with this cell's column and row.
		lb.setOnMouseDragEntered(e->{
			selectRange(lastCell, col, row, !e.isControlDown(),
					this.coordsToChannel, this.labels, this.selectedLabels);

		});
		return lb;
	}



	/**
	 * Example: mode 3 on other boards gives (3 + 5) % 4 = 0, and mode 1 gives 2; on the 6405 board
	 * 0 gives 3, and any other value gives 0.
	 */
	private int nextMode(int currentMode) {
		int mod = 4;	

		if (this.panel instanceof OrganoPlate3LaneContactBoard6405SelectionPanelFx) {
			if (currentMode == 0) {
				currentMode =(currentMode+(mod-1))%mod;
			} else {
				currentMode = 0;
			}
		} else {
			currentMode =(currentMode+(mod+1))%mod;
		}

		return currentMode;
	}

	/**
	 * The array is kept as given and is read on each later drag.
	 */
	public final void setCoordsToChannel(int[][] coordsToChannel) {
		this.coordsToChannel = coordsToChannel;
	}

	public final DragAnchor getLastCell(){
		return this.lastCell;
	}

	public final ObservableSet<Label> getSelectedLabels(){
		return this.selectedLabels;
	}


	public final String getContactBoardName() {
		return this.contactBoardName;
	}

	public final void setContactBoardName(String cbName) {
		this.contactBoardName=cbName;
	}

	/**
	 * Stores the caller's set itself, so every change the handlers make shows up in that set.
	 */
	public final void setSelectedLabels(ObservableSet<Label> listDataLabel) {
		this.selectedLabels = listDataLabel;

	}


	/**
	 * Returns the column captions; getYLabels returns the row captions.
	 */
	public final String[] getXLabels() {
		return this.columnLabels;
	}


	public final void setXLabels(String[] xLabels) {
		this.columnLabels=xLabels;
	}


	public final String[] getYLabels() {
		return this.rowLabels;
	}


	public final void setYLabels(String[] yLabels) {
		rowLabels = yLabels;
	}

	public final ArrayList<ToggleButton> getRowButtons() {
		return rowButtons;
	}

	public final ArrayList<ToggleButton> getColumnButtons(){
		return columnButtons;
	}


}
