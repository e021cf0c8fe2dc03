/*
 * Builds a JavaFX channel-selection panel whose layout comes from an FXML file. It fills a grid
 * with two-channel panes and wires the row and column header buttons to the base class. The
 * constructor loads the FXML with this object as both root and controller. When asked, it then
 * creates the channel panes, registers each pane's top and bottom toggles column by column, and
 * ties the panel's width and height to the methods that size every pane's picture. Channel indices
 * turn into names by arithmetic on the index, ten indices per column number, and each name lookup
 * also stores the 1-based index in a name-to-index map, so those maps fill only as names are
 * requested.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Custom channel selection panel for the OrganoPlate 3-lane contact board.
 */
public class OrganoPlate3LaneContactBoard1704SelectionPanelFx extends
		ChannelSelectionBase {
	/**
	 * Static, so every instance of this panel shares it; channelDisplayName stores the first
	 * 1-based index seen for each display name.
	 */
	private static Map<String,Integer> indexByName = new HashMap<>();
	private ArrayList<ToggleButton> allButtons = new ArrayList<>();

	/**
	 * setPaneWidth subtracts this region's height before splitting the remaining height among the
	 * grid rows.
	 */
	@FXML
	private AnchorPane apPLabel;
	@FXML
	protected GridPane gpChannelSelection;
	/**
	 * These fields are injected by FXMLLoader.load in the constructor and stay null until that
	 * call, so no code may use them earlier.
	 */
	@FXML
	private ToggleButton tbM, tbO, tbA, tbC, tbD, tbF, tbG, tbI, tbJ, tbL, tb1,
			tb4, tb7, tb10, tb13, tb16, tb19, tb22;
	@FXML
	protected Button bArrow;
	@FXML
	private Label lB, lE, lH, lK, lN, lP;

	/**
	 * Builds the full panel, with channel panes in the grid and hover handlers on the header
	 * buttons.
	 */
	public OrganoPlate3LaneContactBoard1704SelectionPanelFx() {
		this(true);
	}

	/**
	 * Create channel selection panel
	 * 
	 * @param withChannelsInTheCenter
	 *            true to fill the grid with channel panes and register the
	 *            hover handlers
	 * @throws RuntimeException
	 *             if the FXML layout cannot be loaded
	 */
	protected OrganoPlate3LaneContactBoard1704SelectionPanelFx(
			boolean withChannelsInTheCenter) {
		super(80, 3, true);

		setLastEmptyLine(true);
		scale=0.0057;
		// Below, these two fields serve as plain numbers: rows (8) marks the last column for right
		// padding, and columns / 2 + 1 (6) is the row that can get a thicker bottom line.
		columns = 10;
		rows = 8;
		// Keeps the panel three halves as wide as it is tall, e.g. a height of 400 gives a
		// preferred width of 600.
		prefWidthProperty().bind(heightProperty().multiply(1.5));
		// Load the FXML layout file:
		FXMLLoader fxmlLoader;
		// The load injects the @FXML fields into this object, so it must come before any use of
		// them; an IOException from it is rethrown unchecked.
		try {
			fxmlLoader = new FXMLLoader(testerSW.class
					.getResource("fxml/mimetas/3LaneBoard4003.fxml"));
			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
		if (withChannelsInTheCenter) {
			// Width changes go to setHeaderWidth, which sets picture widths; height changes go to
			// setPaneWidth, which sets picture heights.
			widthProperty()
					.addListener(
							(obs, oldVal, newVal) -> setHeaderWidth(newVal.doubleValue()));
			heightProperty()
					.addListener(
							(obs, oldVal, newVal) -> setPaneWidth(newVal.doubleValue()));
			// Both loops start at index 1, leaving row 0 and column 0 untouched; columns form the
			// outer loop, so panes and their toggles are registered column by column.
			for (int col = 1; col < gpChannelSelection.getColumnConstraints()
					.size(); col++) {
				for (int row = 1; row < gpChannelSelection.getRowConstraints()
						.size(); row++) {

					Pane pane = null;
					double top = 0, right = 0, bottom = 0, left = 0;

					// Every row but the last gets a new two-channel pane; its top toggle enters
					// channelButtons before its bottom one, so each pane supplies two consecutive
					// channel indices.
					if (row < gpChannelSelection.getRowConstraints().size() - 1) {
						pane = new Op3LaneBoard4003_2ChannelPane();
						gpChannelSelection.add(pane, col, row);
						channelPaneByButton
								.put(((Op3LaneBoard4003_2ChannelPane) pane)
										.getTopBigToggle(), (Op3LaneBoard4003_2ChannelPane) pane);
						channelButtons.add(((Op3LaneBoard4003_2ChannelPane) pane)
								.getTopBigToggle());
						channelPaneByButton
								.put(((Op3LaneBoard4003_2ChannelPane) pane)
										.getBottomBigToggle(), (Op3LaneBoard4003_2ChannelPane) pane);
						channelButtons
								.add(((Op3LaneBoard4003_2ChannelPane) pane)
										.getBottomBigToggle());
						// Coordinates are stored as {row, col}; the two sizing methods iterate
						// these keys, so only panes created here are resized.
						paneCoordinates.put((Op3LaneBoard4003_2ChannelPane) pane, new int[] { row, col });
					} else {
						// Last-row cells get left 2 except in column 1 and right 1 except in
						// column 8, before the shared adjustments below.
						if (col != 1)
							left = 2;
						if (col != rows)
							right =1;
					}
					final int fRow = row, fCol = col;
					// No pane was created for the last row, so the cell's existing child is found
					// by matching its grid row and column; Objects.equals copes with children that
					// have no index set, and if nothing matches the cell gets no padding.
					if (pane == null)
						pane = (Pane) Optional
								.ofNullable(gpChannelSelection.getChildren())
								.orElse(FXCollections.emptyObservableList())
								.stream()
								.filter(e -> {
									if (Objects.equals(GridPane
											.getRowIndex(e), fRow)
											&& Objects.equals(GridPane
													.getColumnIndex(e), fCol))
										return true;
									else
										return false;
								}).findFirst().orElse(null);
					// Example: a channel pane at row 1, column 1 gets top 1, right 0, bottom 1,
					// left 1; a last-row cell in column 8 gets left 2, right 2 and bottom 1.
					if (pane != null) {
						if (row == 1)
							top =1;
						if (col == 1)
							left+=1;
						// Only a cell that is not a channel pane qualifies, which in this loop
						// means the last row; with the +1 below its bottom padding becomes 3.
						if (row == columns / 2 + 1 && !(pane instanceof Op3LaneBoard4003_2ChannelPane)) 
							bottom = 2;  // the bottom line of short cells
						bottom=bottom+1;
						if (col == rows)
							right +=1;
						pane.setPadding(new Insets(top, right, bottom, left));
					}
				}
			}
		}
		bArrow.setId("bArrowButton");
		bArrow.setPrefSize(20, 20);

		// The insertion order sets each button's 1-based number below: tb1 is column 1 and tb22
		// column 8, tbA is row 1 and tbO row 10.
		columnButtons.add(tb1);
		columnButtons.add(tb4);
		columnButtons.add(tb7);
		columnButtons.add(tb10);
		columnButtons.add(tb13);
		columnButtons.add(tb16);
		columnButtons.add(tb19);
		columnButtons.add(tb22);
		rowButtons.add(tbA);
		rowButtons.add(tbC);
		rowButtons.add(tbD);
		rowButtons.add(tbF);
		rowButtons.add(tbG);
		rowButtons.add(tbI);
		rowButtons.add(tbJ);
		rowButtons.add(tbL);
		rowButtons.add(tbM);
		rowButtons.add(tbO);

		// Row and column buttons are numbered separately, each starting from 1, matching the grid
		// loops that also start at 1.
		for (int i = 1; i <= rowButtons.size(); i++)
			registerRowColButton(rowButtons.get(i - 1), i);
		for (int i = 1; i <= columnButtons.size(); i++)
			registerRowColButton(columnButtons.get(i - 1), i);

		allButtons.addAll(rowButtons);
		allButtons.addAll(columnButtons);

		// A column button's width change defers both size computations with Platform.runLater, so
		// they run on a later FX-thread turn, after the current change has been applied.
		for (ToggleButton columnButton : columnButtons) {
			columnButton.widthProperty().addListener(
					event -> Platform.runLater(() -> {
						columnButton.requestLayout();
						setPaneWidth(getHeight());
						setHeaderWidth(getWidth());
					}));
		}
		// Keeps each row button square: its preferred width and height both become the smaller of
		// the two preferred sizes computed for the new width, e.g. 30 and 24 give 24 for both.
		for (ToggleButton rowButton : rowButtons) {
			rowButton.widthProperty().addListener(
					new ChangeListener() {
						public final void changed(ObservableValue observable,
								Object oldValue, Object newValue) {
							Number newVal = (Number) newValue;
							double prefHeight = rowButton
									.prefHeight(newVal.doubleValue());
							double prefWidth = rowButton
									.prefWidth(newVal.doubleValue());
							double min = Math.min(prefWidth, prefHeight);
							rowButton.setPrefHeight(min);
							rowButton.setPrefWidth(min);
						}
					});
		}

		// Hover handlers exist only on the full panel; each passes its source button to onHover,
		// with true on enter and false on exit.
		if (withChannelsInTheCenter) {
			for (int i = 0; i < rowButtons.size(); i++) {
				rowButtons.get(i).addEventHandler(MouseEvent.MOUSE_EXITED,
						new EventHandler() {
							public final void handle(Event event) {
								MouseEvent mouseEvent = (MouseEvent) event;
								OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
										.onHover(mouseEvent.getSource(), false);
							}
						});
				rowButtons.get(i).addEventHandler(MouseEvent.MOUSE_ENTERED,
						new EventHandler() {
							public final void handle(Event event) {
								MouseEvent mouseEvent = (MouseEvent) event;
								OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
										.onHover(mouseEvent.getSource(), true);
							}
						});
			}
			for (int i = 0; i < columnButtons.size(); i++) {
				columnButtons.get(i).addEventHandler(MouseEvent.MOUSE_EXITED,
						new EventHandler() {
							public final void handle(Event event) {
								MouseEvent mouseEvent = (MouseEvent) event;
								OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
										.onHover(mouseEvent.getSource(), false);
							}
						});
				columnButtons.get(i).addEventHandler(MouseEvent.MOUSE_ENTERED,
						new EventHandler() {
							public final void handle(Event event) {
								MouseEvent mouseEvent = (MouseEvent) event;
								OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
										.onHover(mouseEvent.getSource(), true);
							}
						});
			}
			bArrow.addEventHandler(MouseEvent.MOUSE_ENTERED,
					new EventHandler() {
						public final void handle(Event event) {
							MouseEvent mouseEvent = (MouseEvent) event;
							OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
									.onHover(mouseEvent.getSource(), true);
						}
					});
			bArrow.addEventHandler(MouseEvent.MOUSE_EXITED,
					new EventHandler() {
						public final void handle(Event event) {
							MouseEvent mouseEvent = (MouseEvent) event;
							OrganoPlate3LaneContactBoard1704SelectionPanelFx.this
									.onHover(mouseEvent.getSource(), false);
						}
					});
		}

		labels.add(lB);
		labels.add(lE);
		labels.add(lH);
		labels.add(lK);
		labels.add(lN);
		labels.add(lP);
	}

	@Override
	public final void setButtonHandler(EventHandler<ActionEvent> handler) {
		bArrow.setOnAction(handler);
	}

	@Override
	public final AbstractChannelPane createPane() {
		// New panes use the same two-channel pane type that the constructor places in the grid.
		AbstractChannelPane ret = new Op3LaneBoard4003_2ChannelPane();
		return ret;
	}

	@Override
	public final GridPane getGridPane() {
		return gpChannelSelection;
	}

	@Override
	public final Button getHeaderButton() {
		return bArrow;
	}

	@Override
	public final void setHeaderWidth(double newVal) {
		// Subtracts the arrow's parent width and splits the rest over every column but one; e.g.
		// 900 wide, parent 60 and 9 constraints give 840 / 8 = 105 per picture.
		double width = (newVal - ((Pane) bArrow.getParent()).getWidth())
				/ (double) (gpChannelSelection.getColumnConstraints().size() - 1);
		for (AbstractChannelPane pane : paneCoordinates.keySet()) {
			pane.setPictureWidth(Math.floor(width));
		}
	}

	@Override
	public final void setPaneWidth(double newVal) {
		// Subtracts the arrow's parent height and the label area, then divides by the row count
		// minus two; e.g. 600 - 40 - 20 = 540 over 8 - 2 rows gives 90.
		double height = (newVal
				- ((Pane) bArrow.getParent()).getHeight() - apPLabel
				.getHeight())
				/ (gpChannelSelection.getRowConstraints().size() - 2) ;
		for (AbstractChannelPane pane : paneCoordinates.keySet()) {
			pane.setPictureHeight(Math.floor(height));
		}
	}

	@Override
	public final String channelLabel(int i) {
		return buildChannelName(i,true);
	}

	@Override
	public final String channelCaption(int i) {
		return buildChannelName(i,false);
	}

	/**
	 * Derives both an old-style name (letter, column and t or b) and a new-style name (its own
	 * letter and column) from a 0-based index, registers both, and returns the one requested.
	 */
	private String buildChannelName(int i, boolean newNaming) {
		// i / 10 is already integer division, so column runs 2, 5, 8, ...; e.g. i = 25 gives 2 + 2
		// * 3 = 8, and i = 70 gives 23.
		int column =  (int) (2 + Math.floor(i / 10) *3 );
		String oldName, name;
		// Indices below 30 produce the single-digit columns 2, 5 and 8, which get a leading 0, so
		// "B02t" matches the width of "B11t".
		if (i<30) {
			// Even remainders are a pane's top toggle (old suffix "t") and odd ones its bottom
			// toggle ("b"); e.g. i = 13 gives "E05b" and "F05".
			if (i % 10 == 0) {
				oldName = ("B0" + column + "t");
				name = "A0" + column;
			} else if (i % 10 == 1) {
				oldName = ("B0" + column + "b");
				name = "C0" + column;
			} else if (i % 10 == 2) {
				oldName = ("E0" + column + "t");
				name = "D0" + column;
			} else if (i % 10 == 3) {
				oldName = ("E0" + column + "b");
				name = "F0" + column;
			} else if (i % 10 == 4) {
				oldName = ("H0" + column + "t");
				name = "G0" + column;
			} else if (i % 10 == 5) {
				oldName = ("H0" + column + "b");
				name = "I0" + column;
			} else if (i % 10 == 6) {
				oldName = ("K0" + column + "t");
				name = "J0" + column;
			} else if (i % 10 == 7) {
				oldName = ("K0" + column + "b");
				name = "L0" + column;
			} else if (i % 10 == 8) {
				oldName = ("N0" + column + "t");
				name = "M0" + column;
			} else {
				oldName = ("N0" + column + "b");
				name = "O0" + column;
			}
		} else {
			if (i % 10 == 0) {
				oldName = ("B" + column + "t");
				name = "A" + column;
			} else if (i % 10 == 1) {
				oldName = ("B" + column + "b");
				name = "C" + column;
			} else if (i % 10 == 2) {
				oldName = ("E" + column + "t");
				name = "D" + column;
			} else if (i % 10 == 3) {
				oldName = ("E" + column + "b");
				name = "F" + column;
			} else if (i % 10 == 4) {
				oldName = ("H" + column + "t");
				name = "G" + column;
			} else if (i % 10 == 5) {
				oldName = ("H" + column + "b");
				name = "I" + column;
			} else if (i % 10 == 6) {
				oldName = ("K" + column + "t");
				name = "J" + column;
			} else if (i % 10 == 7) {
				oldName = ("K" + column + "b");
				name = "L" + column;
			} else if (i % 10 == 8) {
				oldName = ("N" + column + "t");
				name = "M" + column;
			} else {
				oldName = ("N" + column + "b");
				name = "O" + column;
			}
		}
		// Both names map to the 1-based index i + 1; an existing entry is kept, so the first index
		// to claim a name wins.
		if (!channelIndexByName.containsKey(name))
			channelIndexByName.put(name, i+1);
		if (!channelIndexByName.containsKey(oldName))
			channelIndexByName.put(oldName, i+1);
		if (newNaming) 
			return name;
		return oldName;
	}

	@Override
	public final String channelDisplayName(int i) {
		int column = (int) (2 + Math.floor(i / 10) *3 );
		String name;
		if (i<30) {
			if (i % 10 == 0) {
				name = "B0" + column;
			} else if (i % 10 == 1) {
				name = "B0" + column;
			} else if (i % 10 == 2) {
				name = "E0" + column;
			} else if (i % 10 == 3) {
				name = "E0" + column;
			} else if (i % 10 == 4) {
				name = "H0" + column;
			} else if (i % 10 == 5) {
				name = "H0" + column;
			} else if (i % 10 == 6) {
				name = "K0" + column;
			} else if (i % 10 == 7) {
				name = "K0" + column;
			} else if (i % 10 == 8) {
				name = "N0" + column;
			} else {
				name = "N0" + column;
			}
		} else {
			if (i % 10 == 0) {
				name = "B" + column;
			} else if (i % 10 == 1) {
				name = "B" + column;
			} else if (i % 10 == 2) {
				name = "E" + column;
			} else if (i % 10 == 3) {
				name = "E" + column;
			} else if (i % 10 == 4) {
				name = "H" + column;
			} else if (i % 10 == 5) {
				name = "H" + column;
			} else if (i % 10 == 6) {
				name = "K" + column;
			} else if (i % 10 == 7) {
				name = "K" + column;
			} else if (i % 10 == 8) {
				name = "N" + column;
			} else {
				name = "N" + column;
			}
		}
		// Only the first index to reach a name is stored, so "E05" maps to 13 (from i = 12) even
		// after i = 13 is requested.
		if (!indexByName .containsKey(name))	indexByName .put(name, i+1);
		return name;
	}

	public String toString() {
		return new String("OrganoPlate3LaneContactBoard1704SelectionPanelFx");
	}
	
	@Override
	public final String panelTitle() {
		// Passes a fixed key to MuxConfig.getShortLabel and returns whatever it gives.
		return MuxConfig.getShortLabel("ORGANO PLATE 3LANE 4003");
	}

	/**
	 * Maps a 1-based channel number to a bank using ranges checked in order, and returns 0 for any
	 * number in no range, such as 0 or 81; e.g. 12 gives 8, 58 gives 4, 75 gives 6. Banks 1, 4, 9
	 * and 12 each cover two separate ranges.
	 */
	public static int bankOf(int channel) {
	    int bank = 0;

	    if (channel>0 && channel<=6)
	    	bank = 7;
	    else if (channel>=7 && channel<=10)
	    	bank = 1;
	    else if (channel>=11 && channel<=16)
	    	bank = 8;
	    else if (channel>=17 && channel<=20)
	    	bank = 1;
	    else if (channel>=21 && channel<=24)
	    	bank = 9;
	    else if (channel>=25 && channel<=30)
	    	bank = 2;
	    else if (channel>=31 && channel<=34)
	    	bank = 9;
	    else if (channel>=35 && channel<=40)
	    	bank = 3;
	    	
	    else if (channel>=42 && channel<=46)
	    	bank = 10;
	    else if (channel>=48 && channel<=50)
	    	bank = 4;
	    else if (channel>=52 && channel<=56)
	    	bank = 11;
	    else if (channel>=57 && channel<=60)
	    	bank = 4;
	    else if (channel>=61 && channel<=64)
	    	bank = 12;
	    else if (channel>=65 && channel<=70)
	    	bank = 5;
	    	
	    else if (channel>=72 && channel<=74)
	    	bank = 12;
	    else if (channel>=75 && channel<=80)
	    	bank = 6;
	    return bank;
	}
}
