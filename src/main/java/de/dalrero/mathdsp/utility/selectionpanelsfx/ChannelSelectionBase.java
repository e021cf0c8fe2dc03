package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.fx.FxUtils;
import de.dalrero.mathdsp.utility.fx.GridSelectionPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The class provides information and functionalities for the selection of
 * channels for all the channels.
 */
public abstract class ChannelSelectionBase extends BoardSelectionPanel {

	/**
	 * Counter of the clicks on the arrow button; its value modulo 4 decides which
	 * channels are highlighted on hover.
	 */
	private int arrowMode = 0;
	private int clickCount = 0;
	private ToggleButton lastToggled = null;
	Color defaultColor = Color.GREEN;

	private final boolean emptyLinesBetweenChannels;

	ChannelSelectionBase root;

	/**
	 * @param channelCount
	 *            number of channels
	 * @param numberOfLinesInOneRowOfGrid
	 *            number of grid lines used by one row
	 * @param hasEmptyLinesBetweenChannels
	 *            whether an additional label is placed between channels
	 */
	public ChannelSelectionBase(int channelCount, int numberOfLinesInOneRowOfGrid, boolean hasEmptyLinesBetweenChannels) {
		super(channelCount, numberOfLinesInOneRowOfGrid);
		this.emptyLinesBetweenChannels = hasEmptyLinesBetweenChannels;
		this.root = this;
	}

	public final void resetClickState() {
		clickCount = 0;
		lastToggled = null;
	}

	/**
	 * Counts repeated clicks on the same button (cycling from 0 to 3) and resets
	 * the counter when another button is clicked.
	 *
	 * @param tb
	 *            button that is clicked with left mouse
	 * @param onlyCheckForReset
	 *            true/false --> false should be given when click really accepted,
	 *            true when to determine click just check if state should be reset
	 */
	public final void countRepeatedClicks(ToggleButton tb, boolean onlyCheckForReset) {

		// A repeated real click on the same button advances the counter 0,1,2,3 and then back to
		// 0.
		if (tb == lastToggled && !onlyCheckForReset) {

			if (clickCount == 3) {
				clickCount = 0;
			} else {
				clickCount++;
			}

		} else if (tb != lastToggled || !onlyCheckForReset) {
			clickCount = 0;
			lastToggled = tb;
		}
	}

	/**
	 * Assigns the row indices for the rowButtons
	 */
	protected final void assignChannelIndices() {

		int counterUnevenNumbers = 1;
		int counterEvenNumbers = 0;

		for (int i = 0; i < rowButtons.size(); i++) {

			if (i % 2 == 1) {
				// Odd list positions map to multiples of the lines per row; even positions get the
				// same multiple plus one. With 3 lines per row, positions 0,1,2,3 map to rows
				// 1,3,4,6.
				this.buttonRows.put(rowButtons.get(i), counterUnevenNumbers * this.getLinesPerRow());

				counterUnevenNumbers++;
			} else {
				this.buttonRows.put(rowButtons.get(i), (counterEvenNumbers * this.getLinesPerRow()) + 1);

				counterEvenNumbers++;
			}

		}

	}

	/**
	 * Only the tracked button reports the click counter; any other button counts as not clicked
	 * yet.
	 */
	private int getClickCount(ToggleButton tb) {
		if (tb == lastToggled) {
			return this.clickCount;
		} else {
			return 0;
		}
	}

	/**
	 * Collects the buttons or panes of the row/column that belongs to the given
	 * button.
	 * 
	 * @param tb                             the row or column ToggleButton
	 * @param row                            boolean to indicate, whether action
	 *                                       concerns elements in row or column
	 * @param checkRowColButtonColor         null to select the buttons of the
	 *                                       row/column, otherwise the color that
	 *                                       all buttons of the row/column are
	 *                                       checked against
	 * @param returnOp3LaneChannelPanes      whether the
	 *                                       Op3LaneBoard4003_2ChannelPanes are
	 *                                       returned instead of their buttons
	 * @return list of collected ToggleButtons or Op3LaneBoard4003_2ChannelPanes
	 */
	private ArrayList<Object> collectPanes(ToggleButton tb, boolean row, Color checkRowColButtonColor,
			boolean returnOp3LaneChannelPanes) {

		ArrayList<Object> tbs = new ArrayList<>();

		if (this.rowColButtonIndexes.get(tb) == null) {
			return tbs;
		}

		boolean topButtons = false;
		boolean bottomButtons = false;

		int index = this.rowColButtonIndexes.get(tb);

		@SuppressWarnings("rawtypes")
		Iterator it = paneCoordinates.entrySet().iterator();

		// Column buttons use the click counter: 0 takes both lanes, 1 the top, 2 the bottom, and 3
		// neither.
		if (!row) {
			if (this.clickCount == 0) {

				topButtons = true;
				bottomButtons = true;

			} else if (this.clickCount == 1) {

				topButtons = true;

			} else if (this.clickCount == 2) {

				bottomButtons = true;

			}

		} else {

			// Row buttons with an odd index address top lanes and those with an even index address
			// bottom lanes.
			if (row && index % 2 == 1) {

				topButtons = true;

			} else {
				bottomButtons = true;
			}
		}

		// row/col of a channel
		int rowPair = index;

		// Two row buttons share one pane row. Index 4 (bottom) gives 4/2 = 2, and index 3 (top)
		// gives (3+1)/2 = 2.
		if (row && ((topButtons && !bottomButtons) || (!topButtons && bottomButtons))) {

			if (bottomButtons) {

				rowPair = index / 2;

			} else {

				rowPair = (index + 1) / 2; // row of interest rounded up
			}
		}

		boolean sameConditions = true;
		boolean firstChannelSelected = true;

		int i = 0;

		while (it.hasNext()) {

			// The counter includes the skipped entries and the panes outside the row or column, so
			// the i == 1 check below only fires when the first map entry is itself a match.
			i++;

			@SuppressWarnings("rawtypes")
			Map.Entry pair;

			// map<pane, {row, col}>
			if (!((pair = (Map.Entry) it.next()).getKey() instanceof Op3LaneBoard4003_2ChannelPane)) {
				MathDspUtils.printTimestamped("Error in setChannelsFromOp3LaneBoard4003_2ChannelPaneSelected: not expected"
						+ " type of channelPane " + ((AbstractChannelPane) pair.getKey()).getClass());
				continue;
			}

			Op3LaneBoard4003_2ChannelPane pane = (Op3LaneBoard4003_2ChannelPane) pair.getKey();

			int[] rowCol = (int[]) pair.getValue();

			/*
			 * Select panes with row/col-coordinates that coincide with the rowPair
			 */
			if ((row && rowCol.length > 0 && rowCol[0] == rowPair)
					|| ((!row && rowCol.length > 1 && rowCol[1] == rowPair))) {

				// When panes are returned, no toggle state is changed.
				if (returnOp3LaneChannelPanes) {
					tbs.add(pane);
					continue;
				}

				if (checkRowColButtonColor == null) {

					// This branch changes toggle state as a side effect, so a hover query through
					// hoverPanes also applies the selection when panes are not requested.
					if (topButtons) {

						tbs.add(pane.getTopBigToggle());

						// A column click always selects the chosen lanes; a row click mirrors the
						// row button's own state.
						if (!row) {
							pane.getTopBigToggle().setSelected(true);
						} else {
							pane.getTopBigToggle().setSelected(tb.isSelected());
						}

						// copySelection runs after setSelected so the pane picks up the new toggle
						// state.
						pane.copySelection(pane.getTopBigToggle());

					}

					if (bottomButtons) {
						tbs.add(pane.getBottomBigToggle());

						if (!row) {
							pane.getBottomBigToggle().setSelected(true);
						} else {
							pane.getBottomBigToggle().setSelected(tb.isSelected());
						}

						pane.copySelection(pane.getBottomBigToggle());
					}

					// in a column only the chosen lane stays selected
					if (!row) {

						if (!topButtons) {
							pane.getTopBigToggle().setSelected(false);
							pane.copySelection(pane.getTopBigToggle());
							pane.setChannelColor(pane.getTopBigToggle(), null);
						}

						if (!bottomButtons) {
							pane.getBottomBigToggle().setSelected(false);
							pane.copySelection(pane.getBottomBigToggle());
							pane.setChannelColor(pane.getBottomBigToggle(), null);
						}

					}

				} else { // check if ALL channels of a panel row are selected or deselected with the color

					// takes conditions of 1st channel in row/col
					if (i == 1) {

						if (topButtons && !bottomButtons) {
							firstChannelSelected = pane.getTopBigToggle().isSelected();
						} else {
							firstChannelSelected = pane.getBottomBigToggle().isSelected();
						}
					}

					// a top or bottom button that differs in selection or color breaks the condition
					if ((topButtons || !row) && ((pane.getTopBigToggle().isSelected() != firstChannelSelected)
							|| (pane.getChannelColor(pane.getTopBigToggle()) != checkRowColButtonColor)) ||
							(bottomButtons || !row) && ((pane.getBottomBigToggle().isSelected() != firstChannelSelected)
									|| (pane.getChannelColor(pane.getBottomBigToggle()) != checkRowColButtonColor))) {

						sameConditions = false;
						// The first mismatch decides the result, so the rest of the panes are not
						// checked.
						break;

					}

				}
			}
		}

		// In check mode the row or column button reflects whether every matching pane agreed; when
		// nothing matches, it stays selected.
		if (checkRowColButtonColor != null) {

			if (sameConditions) {
				tb.setSelected(true);
			} else {
				tb.setSelected(false);
			}

		}

		return tbs;
	}

	public final void setArrowMode(int counterArrowButton) {
		this.arrowMode = counterArrowButton;
	}

	public final int getArrowMode() {
		return this.arrowMode;
	}

	public final void resetArrowMode() {

		this.arrowMode = 0;

		// The click counter is cleared as well, so the next column click starts again with both
		// lanes.
		this.resetClickState();
	}

	/**
	 * Deselects all top and/or bottom buttons that have the given color.
	 */
	public final void deselectByColor(Color color, boolean top, boolean bottom) {

		@SuppressWarnings("rawtypes")
		Iterator it = this.paneCoordinates.entrySet().iterator();

		while (it.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry pair;
			if ((pair = (Map.Entry) it.next()).getKey() instanceof Op3LaneBoard4003_2ChannelPane) {

				Op3LaneBoard4003_2ChannelPane pane = (Op3LaneBoard4003_2ChannelPane) pair.getKey();

				// equals is called on the given color, so a null color throws; a pane without a
				// color never matches.
				if (top && color.equals(pane.getChannelColor(pane.getTopBigToggle()))) {
					pane.getTopBigToggle().setSelected(false);
					pane.setChannelColor(pane.getTopBigToggle(), null);
					pane.copySelection(pane.getTopBigToggle());
					// The pane is refreshed per toggle, so a pane whose top and bottom both match
					// is refreshed twice.
					pane.refreshButtons();
				}

				if (bottom && color.equals(pane.getChannelColor(pane.getBottomBigToggle()))) {
					pane.getBottomBigToggle().setSelected(false);
					pane.setChannelColor(pane.getBottomBigToggle(), null);
					pane.copySelection(pane.getBottomBigToggle());
					pane.refreshButtons();
				}
			}
		}

	}

	public final void onHover(Object source, boolean mouseEntered) {
		applyHover(source, mouseEntered, null);
	}

	/**
	 * Highlights the panes affected by the hovered button.
	 *
	 * @param channelsShownSelected null to use the button state, 1 to show the
	 *                              channels selected, otherwise deselected
	 */
	@SuppressWarnings("unchecked")
	private void applyHover(Object source, boolean mouseEntered, Integer channelsShownSelected) {
		if (source instanceof ToggleButton) {

			boolean topButtons = false;
			boolean bottomButtons = false;
			int counter;

			ToggleButton tb = (ToggleButton) source;

			if (root.isColumnButton(tb)) {

				if ((counter = this.getClickCount((ToggleButton) source)) == 0) {

					topButtons = true;
					bottomButtons = true;

				} else if (counter == 1) {

					topButtons = true;

				} else if (counter == 2) {

					bottomButtons = true;
				}
			}

			// By default the hover previews the opposite of the button's current state, which is
			// what a click would produce.
			boolean shownAsSelected = !tb.isSelected();

			if (channelsShownSelected != null) {

				if (channelsShownSelected == 1) {
					shownAsSelected = true;
				} else {
					shownAsSelected = false;
				}
			}

			ArrayList<Object> obj;

			// hoverPanes with returnOp3LaneChannelPanes true only collects panes and leaves the
			// toggles unchanged.
			if ((obj = hoverPanes((ToggleButton) source, isRowButton((ToggleButton) source), true)) != null
					&& obj.size() > 0) {

				if (obj.get(0) instanceof Op3LaneBoard4003_2ChannelPane) {

					for (int i = 0; i < obj.size(); i++) {

						// A forced state, set by the arrow button, highlights both lanes of the
						// row.
						if (channelsShownSelected != null && isRowButton((ToggleButton) source)) {

							((Op3LaneBoard4003_2ChannelPane) obj.get(i)).updateHoverState(mouseEntered, true, true,
									shownAsSelected);

						} else if (isRowButton((ToggleButton) source)) {
							((Op3LaneBoard4003_2ChannelPane) obj.get(i)).updateHoverState(mouseEntered,
									isUpperChannel((ToggleButton) source), !isUpperChannel((ToggleButton) source),
									shownAsSelected);

						} else {

							// Counter value 3 selects no lane, so both are highlighted.
							if (!topButtons && !bottomButtons) {

								((Op3LaneBoard4003_2ChannelPane) obj.get(i)).updateHoverState(mouseEntered, true, true,
										true);

							} else {
								((Op3LaneBoard4003_2ChannelPane) obj.get(i)).updateHoverState(mouseEntered, topButtons,
										bottomButtons, true);
							}

							((Op3LaneBoard4003_2ChannelPane) obj.get(i)).updateButtonText(mouseEntered, !topButtons,
									true, false);

						}

					}
				}
			}

		} else if (source instanceof Button) {

			// Arrow modes 0 and 3 preview all rows as selected or as deselected; modes 1 and 2
			// preview only the top or only the bottom rows.
			if (this.arrowMode % 4 == 0 || this.arrowMode % 4 == 3) {

				boolean allTubes = true;

				if (this.arrowMode % 4 == 3) {
					allTubes = false;
				}

				/*
				 * Highlight the panes of all row buttons
				 */
				ArrayList<ToggleButton> tbs = this.getRowButtons();

				for (int i = 0; i < tbs.size(); i++) {

					if (allTubes) {
						applyHover(tbs.get(i), mouseEntered, 1);
					} else {
						applyHover(tbs.get(i), mouseEntered, 0);
					}
				}

			} else if (this.arrowMode % 4 == 1 || this.arrowMode % 4 == 2) {

				ArrayList<ToggleButton> tbs = getRowButtons();
				boolean topRow = true;

				if (this.arrowMode % 4 == 2) {
					topRow = false;
				}

				for (int i = 0; i < tbs.size(); i++) {

					if ((isUpperChannel(tbs.get(i)) && topRow) || (!isUpperChannel(tbs.get(i)) && !topRow)) {
						applyHover(tbs.get(i), mouseEntered, null);
					} else {
						ArrayList<Object> obj;

						if ((obj = hoverPanes(tbs.get(i), isRowButton(tbs.get(i)), true)) != null
								&& obj.size() > 0 && obj.get(0) instanceof Op3LaneBoard4003_2ChannelPane) {

							for (int k = 0; k < obj.size(); k++) {

								((Op3LaneBoard4003_2ChannelPane) obj.get(k)).updateButtonText(mouseEntered, !topRow,
										topRow, false);
							}

						}

					}
				}

			}
		}
	}

	/**
	 * @return whether the button is a row button with an uneven index
	 */
	public final boolean isUpperChannel(ToggleButton tb) {

		int row;

		// The index is unboxed before the row check, so a button that is not in
		// rowColButtonIndexes throws a NullPointerException instead of returning false.
		if ((row = this.rowColButtonIndexes.get(tb)) % 2 == 1 && this.isRowButton(tb)) {

			return true;

		} else {
			return false;
		}
	}

	/**
	 * Returns the ToggleButtons or panes of the row or column that belongs to the
	 * given button.
	 * 
	 * @param tb                        specification for the considered button
	 * @param row                       boolean to indicate, whether action
	 *                                  concerns elements in row or column
	 * @param returnOp3LaneChannelPanes whether panes instead of buttons are
	 *                                  returned
	 * @return list of collected ToggleButtons or Op3LaneBoard4003_2ChannelPanes
	 */
	public final ArrayList<Object> hoverPanes(ToggleButton tb, boolean row, boolean returnOp3LaneChannelPanes) {
		return collectPanes(tb, row, null, returnOp3LaneChannelPanes);
	}

	/**
	 * Returns a list of buttons associated to channels which were not selected
	 */
	public final ArrayList<ToggleButton> getUnselectedChannels() {

		ArrayList<ToggleButton> notSelectedChannels = new ArrayList<ToggleButton>();

		for (int i = 0; i < this.channelButtons.size(); i++) {
			if (!this.channelButtons.get(i).isSelected()) {

				notSelectedChannels.add(this.channelButtons.get(i));
			}
		}

		return notSelectedChannels;
	}

	/**
	 * Updates the selection of every row and column button depending on whether
	 * all of its channels have the given color, then refreshes all panes.
	 */
	public final void applyColorToAll(Color checkRowColButtonColor) {

		boolean rowFlag;

		// Each call sets the selection of its row or column button from whether all its channels
		// match the color.
		for (Map.Entry<?, ?> entry : this.rowColButtonIndexes.entrySet()) {

			ToggleButton tb = (ToggleButton) entry.getKey();

			rowFlag = isRowButton(tb);
			collectPanes(tb, rowFlag, checkRowColButtonColor, false);
		}

		for (Map.Entry<?, ?> entry : this.paneCoordinates.entrySet()) {
			AbstractChannelPane pane = (AbstractChannelPane) entry.getKey();
			pane.refreshButtons();
		}

	}

	public final void installHandlers() {

		EventHandler<ActionEvent> eh = new ChannelButtonHandler(this);
		addHandlers(eh);
	}

	/**
	 * Applies the default color to the given buttons; a deselected button that
	 * does not have the default color is selected again.
	 */
	void updatePanes(ArrayList<ToggleButton> list) {

		for (int index = 0; index < list.size(); index++) {
			ToggleButton tb = list.get(index);

			// The color is always set through the pane that owns the button.
			if (root != null) {
				
				AbstractChannelPane channelPane = root.getPaneForButton(tb);

				if (tb.isSelected()) {

					channelPane.setChannelColor(tb, defaultColor);

				} else {
					
					// A button without a color stays deselected.
					if (!tb.isSelected() && channelPane.getChannelColor(tb) != null
							&& !channelPane.getChannelColor(tb).equals(defaultColor)) {
						tb.setSelected(true);
						channelPane.setChannelColor(tb, defaultColor);
					} else {
						channelPane.setChannelColor(tb, null);
					}
				}

				channelPane.syncFromButton(tb);
			}
		}
	}
	
	/**
	 * Registers the handler at the row, column and channel buttons.
	 */
	public final void addHandlers(EventHandler<ActionEvent> h) {

		setRowColHandler(h);
		setChannelHandler(h);
	}

	@Override
	public final void selectChannels(int[] channels) {

		// clear all
		for (int i = 0; i < this.channelButtons.size(); i++) {

			this.channelButtons.get(i).setSelected(false);
			// Every channel is cleared before the new set is applied, so channels that are left
			// out end up deselected.
			this.selectChannelWithColor(i, false, null);
		}

		// set all included channels selected
		for (int i = 0; i < channels.length; i++) {
			// Channel numbers are 1-based and are shifted to 0-based indices.
			this.selectChannel(channels[i] - 1, true);
		}
	}

	@Override
	// adds the element to the box of the grid cell
	public final void addToGrid(Node elementToAdd, int row, int col, GridSelectionPanel gridPanel) {
        int rowNew = row / 2;
		Node node = FxUtils.findGridChild(getGridPane(), col, rowNew);
		AnchorPane apIntheMiddle = null;

		VBox box;

		// A new VBox is created when the grid cell is empty. A VBox that already holds exactly one
		// child gets the element appended. Any other content is logged and left unchanged.
		if (node == null) {
			box = new VBox();
			GridPane.setColumnIndex(box, col);
			GridPane.setRowIndex(box, rowNew);
			this.getGridPane().add(box, col, rowNew);

		} else if (node instanceof VBox && ((VBox) node).getChildren().size() == 1) {

			box = (VBox) node;

			if (this.emptyLinesBetweenChannels) {
				Label l;
				// The label is placed between the existing child and the new element.
				apIntheMiddle = anchorToPane(l = gridPanel.createLabel(row, col));
			}

		} else {
			String text = "addLabel was not possible: element is a VBox " + (node instanceof VBox);

			if (node instanceof VBox) {
				text += " size of the box " + ((VBox) node).getChildren().size();
			}
			MathDspUtils.printTimestamped(text);
			return;

		}

		AnchorPane ap = anchorToPane(elementToAdd);

		if (apIntheMiddle != null) {
			box.getChildren().add(apIntheMiddle);
		}

		box.getChildren().add(ap);
	}

	@Override
	protected final double computeFirstColumnWidth() {
		double allButtonWidth;
		// The header button's width is at least 22; padding of 2 and then 5 is added, so a 30 px
		// button gives 37.
		if ((allButtonWidth = getHeaderButton().widthProperty().get()) < 22) {
			allButtonWidth = 22;
		}
		return (allButtonWidth + 2) + 5;
	}
}
