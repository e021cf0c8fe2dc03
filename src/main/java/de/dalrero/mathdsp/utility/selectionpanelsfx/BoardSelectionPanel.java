/*
 * Lays out a grid of channel panes, each with its own top toggle button, and keeps channel
 * selection in step across those buttons, their panes and header buttons that stand for whole rows
 * or columns. Subclasses supply the GridPane, the header button and new panes. buildChannelGrid
 * then fills cells from grid row and column 1 onward, recording each pane in channelButtons,
 * channelPaneByButton and paneCoordinates. Nearly every lookup below depends on those three
 * collections. Row and column header buttons are registered with a zero-based index that is
 * shifted by one to match pane coordinates, and channel numbers in the selection API are one-based
 * while button indexes are zero-based.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import de.dalrero.mathdsp.utility.fx.GridSelectionPanel;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

public abstract class BoardSelectionPanel extends OrganoPlateSelectionPanelBase
{
	/**
	 * Top toggles of the channel panes in the order buildChannelGrid adds them: down each column,
	 * then across, so a button's list index plus one is its channel number.
	 */
	protected final ArrayList<ToggleButton> channelButtons = new ArrayList<>();
	protected final ArrayList<ToggleButton> rowButtons = new ArrayList<>();
	protected final ArrayList<ToggleButton> columnButtons = new ArrayList<>();
	
	/**
	 * Row and column header buttons mapped to their zero-based line index; getPanesOfRowCol and
	 * selectRowColPanes add one to reach the grid coordinate of that line's panes.
	 */
	protected final Map<ToggleButton, Integer> rowColButtonIndexes = new HashMap<>();
	
	private boolean lastEmptyLine = false;
	/** channels of one group of the board (one column of chips) and the index of the rightmost column */
	protected int channelsPerGroup = 1;
	protected int rightColumn = 1;
	/**
	 * Divisor used by channelToRow.
	 */
	private int linesPerRow = 1;
	
	protected final Map<ToggleButton, AbstractChannelPane> channelPaneByButton = new HashMap<>();
	/**
	 * Each pane's grid cell as {row, column}; index 0 of the array is read for row buttons and
	 * index 1 for column buttons.
	 */
	protected final Map<AbstractChannelPane, int[]> paneCoordinates = new HashMap<>();
	public abstract AbstractChannelPane createPane();
	public abstract GridPane getGridPane();
	public abstract Button getHeaderButton();
	public abstract void setButtonHandler(EventHandler<ActionEvent> bHandler);
	public abstract void setPaneWidth(double width);
	public abstract void setHeaderWidth(double width);
	
	public BoardSelectionPanel(int channelCount)
	{
		this(channelCount, 1);
	}
	
	public BoardSelectionPanel(int channelCount, int numberOfLinesInOneRowOfGrid)
	{
		super(channelCount);
		linesPerRow = numberOfLinesInOneRowOfGrid;
	}
	
	public final int getLinesPerRow()
	{
		return linesPerRow;
	}
	
	public void addToGrid(Node elementToAdd, int row, int col, GridSelectionPanel gridSelectionPanel)
	{
		// Two input rows share one grid row, so rows 4 and 5 both land in grid row 2.
		int rowNew = row / 2;
		getGridPane().add(anchorToPane(elementToAdd), col, rowNew);
	}

	/**
	 * Width of grid column 0, taken from the header button with a floor of 25 plus a fixed 11 of
	 * spacing: a header 18 wide gives 25 + 11 = 36.
	 */
	protected double computeFirstColumnWidth()
	{
		double allButtonWidth;
		if ((allButtonWidth = getHeaderButton().widthProperty().get()) < 25)
		{
			allButtonWidth = 25.0;
		}
		return allButtonWidth + 4.0 + 5.0 + 2.0;
	}
	
	/**
	 * Listener splits whatever width is left after column 0 evenly over the remaining columns. For
	 * example, a grid 436 wide with a first column of 36 and five columns gives (436 - 36) / 4 =
	 * 100 as both min and max width for columns 1 to 4. A column constraint must already exist for
	 * every column index.
	 */
	public final void bindColumnWidths()
	{
		getGridPane().widthProperty().addListener((observable, oldWidth, newWidth) ->
		{
			if (!oldWidth.equals(newWidth))
			{
				double firstColumnWidth = computeFirstColumnWidth();
				double gridPaneWidth = newWidth.doubleValue();
				GridPane grid = getGridPane();
				double uniformWidth = (gridPaneWidth - firstColumnWidth) / (grid.getColumnCount() - 1);
				for (int i = 1; i < grid.getColumnCount(); i++)
				{
					(grid.getColumnConstraints().get(i)).setMinWidth(uniformWidth);
					(grid.getColumnConstraints().get(i)).setMaxWidth(uniformWidth);
				}
			}
		});
	}
	
	/**
	 * Rounds channelIndex / linesPerRow up. With 2 lines per row, channel 3 gives (3 - 1) / 2 + 1
	 * = 2, channel 4 gives 4 / 2 = 2, and 0 gives 0.
	 */
	public final int channelToRow(int channelIndex)
	{
		int rowNew;
		if (channelIndex % linesPerRow == 0)
		{
			rowNew = channelIndex / linesPerRow;
		}
		else
		{
			rowNew = (channelIndex - 1) / linesPerRow + 1;
		}
		return rowNew;
	}
	
	public final ArrayList<ToggleButton> getColumnButtons()
	{
		return columnButtons;
	}
	
	public final ArrayList<ToggleButton> getRowButtons()
	{
		return rowButtons;
	}
	
	protected final void setLastEmptyLine(boolean haveLastEmptyLine)
	{
		lastEmptyLine = true;
	}
	
	public final boolean isLastEmptyLine()
	{
		return lastEmptyLine;
	}
	
	public final boolean isRowButton(ToggleButton button)
	{
		return rowButtons.contains(button);
	}
	
	public final boolean isColumnButton(ToggleButton button)
	{
		return columnButtons.contains(button);
	}

	@Override
	public final void setControlsEnabled(boolean enable)
	{
		for (int i = 0; i < channelButtons.size(); i++)
		{
			(channelButtons.get(i)).setDisable(!enable);
		}
	}

	public final ArrayList<ToggleButton> getChannelButtons()
	{
		return channelButtons;
	}
	
	/**
	 * Two passes: the first counts selected buttons to size the array, and the second stores
	 * one-based channel numbers, so selected buttons 0 and 2 yield {1, 3}.
	 */
	@Override
	public final int[] getSelectedChannels()
	{
		int i = 0, selectedCnt = 0;
		for (; i < channelButtons.size(); i++)
		{
			if ((channelButtons.get(i)).isSelected())
			{
				selectedCnt++;
			}
		}
		int[] realySelectedChannel = new int[selectedCnt];
		selectedCnt = 0;
		for (i = 0; i < channelButtons.size(); i++)
		{
			if ((channelButtons.get(i)).isSelected())
			{
				realySelectedChannel[selectedCnt++] = i + 1;
			}
		}
		return realySelectedChannel;
	}
	
	/**
	 * Selects the button, then lets its pane sync its look from it; the button must have been
	 * registered by buildChannelGrid, since its pane is looked up here.
	 */
	public final AbstractChannelPane selectChannel(int index, boolean selected)
	{
		(channelButtons.get(index)).setSelected(selected);
		AbstractChannelPane channelPane = channelPaneByButton.get(channelButtons.get(index));
		channelPane.syncFromButton(channelButtons.get(index));
		return channelPane;
	}
	
	public final AbstractChannelPane getPaneForButton(ToggleButton button)
	{
		return channelPaneByButton.get(button);
	}
	
	/**
	 * Indexes at or beyond the button count give null instead of throwing.
	 */
	public final Color getChannelColor(int index)
	{
		if (index < channelButtons.size())
		{
			ToggleButton button = channelButtons.get(index);
			AbstractChannelPane pane = getPaneForButton(button);
			return pane.getChannelColor(button);
		}
		else
		{
			return null;
		}
	}
	
	public final ToggleButton getChannelButton(int index)
	{
		if (index < channelButtons.size())
		{
			return channelButtons.get(index);
		}
		else
		{
			return null;
		}
	}

	@Override
	public final int channelX(int channelIndex)
	{
		return 0;
	}

	@Override
	public final int channelY(int channelIndex)
	{
		return 0;
	}

	@Override
	public final double[] layoutSettings()
	{
		return new double[] {};
	}

	/**
	 * Channel numbers are one-based, so {1, 3} selects buttons 0 and 2.
	 */
	@Override
	public void selectChannels(int[] channelSelect)
	{
		for (int i = 0; i < channelButtons.size(); i++)
		{
			(channelButtons.get(i)).setSelected(false);
			// Clears every pane's selection and colour before the requested channels are set, so
			// the result replaces any earlier selection instead of adding to it.
			selectChannelWithColor(i, false, null);
		}
		for (int i = 0; i < channelSelect.length; i++)
		{
			(channelButtons.get(channelSelect[i] - 1)).setSelected(true);
		}
	}
	
	public final void selectChannelWithColor(int index, boolean selected, Color color)
	{
		AbstractChannelPane pane = selectChannel(index, selected);
		pane.setChannelColor(channelButtons.get(index), color);
	}
	
	public final void deselectAllChannels()
	{
		for (int i = 0; i < channelButtons.size(); i++)
		{
			selectChannelWithColor(i, false, null);
		}
	}

	@Override
	public final void addSelectionListener(ChangeListener<Boolean> listener)
	{
		for (int i = 0; i < channelButtons.size(); i++)
		{
			(channelButtons.get(i)).selectedProperty().addListener(listener);
		}
	}
	
	public final void setChannelHandler(EventHandler<ActionEvent> handler)
	{
		for (ToggleButton button : channelButtons)
		{
			button.setOnAction(handler);
		}
	}

	@Override
	public final void setControlsHidden(boolean isHidden)
	{
		// nothing to do
	}

	@Override
	public final void selectAll()
	{
		int[] channelArray = new int[getChannelCount()];
		for (int i = 0; i < getChannelCount(); i++)
		{
			channelArray[i] = i + 1;
		}
		selectChannels(channelArray);
	}
	
	@Override
	public final void clearSelection()
	{
		// An empty array leaves only the clearing pass of selectChannels to run.
		int[] channelArray = new int[0];
		selectChannels(channelArray);
	}
	
	public final int[] getChannelsOfColor(Color color)
	{
		ArrayList<Integer> channelList = new ArrayList<>();
		int[] selectedChannels = getSelectedChannels();
		for (int i = 0; i < selectedChannels.length; i++)
		{
			// Matches only when the pane returns the same Color instance, compared with ==.
			if (getChannelColor(selectedChannels[i] - 1) == color)
			{
				channelList.add(selectedChannels[i]);
			}
		}
		int[] channels = new int[channelList.size()];
		for (int i = 0; i < channelList.size(); i++)
		{
			channels[i] = channelList.get(i);
		}
		return channels;
	}

	public final void setRowColHandler(EventHandler<ActionEvent> handler)
	{
		for (ToggleButton button : rowColButtonIndexes.keySet())
		{
			button.setOnAction(handler);
		}
	}
	
	/**
	 * Built from a HashMap key set, so the order follows no fixed pattern.
	 */
	public final ArrayList<ToggleButton> getRowColButtons()
	{
		ArrayList<ToggleButton> rowColButtonList = new ArrayList<>();
		for (ToggleButton toggleButton : rowColButtonIndexes.keySet())
		{
			rowColButtonList.add(toggleButton);
		}
		return rowColButtonList;
	}
	
	/**
	 * A button must be registered here before it is given to hoverRowColPanes, bindPaneSelection
	 * or selectRowColPanes, since each of them looks up its index.
	 */
	protected final void registerRowColButton(ToggleButton togBtn, int index)
	{
		togBtn.setId("b3Lane");
		rowColButtonIndexes.put(togBtn, index);
	}

	protected final EventHandler<MouseEvent> createMouseHandler()
	{
		return new SelectAllHoverHandler(this);
	}
	
	/**
	 * The flag passed to every pane is true as soon as any row or column button is not selected,
	 * and false only when all of them are selected or none are registered.
	 */
	void updateRowColSelection(boolean mouseEntered)
	{
		boolean selectAll = false;
		for (ToggleButton button : rowColButtonIndexes.keySet())
		{
			if (!button.isSelected())
			{
				selectAll = true;
				break;
			}
		}
		for (ToggleButton channel : channelButtons)
		{
			channelPaneByButton.get(channel).updateMouseState(mouseEntered, selectAll);
		}
	}
	
	protected final void addMouseEnterHandler(ToggleButton togBtn, boolean isRowBtn)
	{
		togBtn.addEventHandler(MouseEvent.MOUSE_ENTERED, new RowColMouseEnterHandler(this, togBtn, isRowBtn));
	}
	
	protected final void addMouseExitHandler(ToggleButton togBtn, boolean isRowBtn)
	{
		togBtn.addEventHandler(MouseEvent.MOUSE_EXITED, new RowColMouseExitHandler(this, togBtn, isRowBtn));
	}
	
	/**
	 * Gives each pane in the button's line the hover state, plus whether clicking would select it,
	 * which is the inverse of the button's current state.
	 */
	void hoverRowColPanes(ToggleButton togBtn, boolean isRowBtn, boolean mouseEntered)
	{
		ArrayList<AbstractChannelPane> panes = getPanesOfRowCol(togBtn, isRowBtn);
		for (AbstractChannelPane pane : panes)
		{
			pane.updateMouseState(mouseEntered, !togBtn.isSelected());
		}
	}
	
	private ArrayList<AbstractChannelPane> getPanesOfRowCol(ToggleButton togBtn, boolean isRowBtn)
	{
		ArrayList<AbstractChannelPane> paneList = new ArrayList<>();
		// Header cells occupy grid row 0 and column 0, so line index 0 matches panes at coordinate
		// 1.
		int index = rowColButtonIndexes.get(togBtn)+1;										/* yes, +1 because of empty cells*/
		int rowOrCol;
		if(isRowBtn)
		{
			rowOrCol = 0;
		}
		else
		{
			rowOrCol = 1;
		}
		for (AbstractChannelPane pane : paneCoordinates.keySet())
		{
			if (index == paneCoordinates.get(pane)[rowOrCol])
			{
				paneList.add(pane);
			}
		}
		return paneList;
	}
	
	/**
	 * Keeps a header button in step with its line: whenever a pane's top toggle changes, the
	 * button becomes selected only if every pane in that pane's row or column is selected. Call
	 * this after buildChannelGrid and registerRowColButton, or no panes are found.
	 */
	protected final void bindPaneSelection(ToggleButton togBtn, boolean isRowBtn)
	{
		ArrayList<AbstractChannelPane> panes = getPanesOfRowCol(togBtn, isRowBtn);
		for (AbstractChannelPane pane : panes)
		{
			pane.getTopBigToggle().selectedProperty().addListener((observable, oldValue, newValue) ->
			{
				if (newValue == null)
				{
					return;
				}
				else
				{
					/* get panes of the same lane/row */
					int rowOrCol;
					if(isRowBtn)
					{
						rowOrCol = 0;
					}
					else
					{
						rowOrCol = 1;
					}
					int oneLane = paneCoordinates.get(pane)[rowOrCol];
					ArrayList<AbstractChannelPane> paneList = new ArrayList<>();
					for (AbstractChannelPane paneL : paneCoordinates.keySet())
					{
						if (oneLane == paneCoordinates.get(paneL)[rowOrCol])
						{
							paneList.add(paneL);
						}
					}
					/* on/off togglebutton */
					boolean selectTogBtn = true;
					for (AbstractChannelPane paneN : paneList)
					{
						if (!paneN.getTopBigToggle().isSelected())
						{
							selectTogBtn = false;
							break;
						}
					}
					togBtn.setSelected(selectTogBtn);
				}
			});
		}
	}
	
	/**
	 * Toggles a whole row or column. If every pane in the line is already selected and already has
	 * the given colour, all of them are deselected; otherwise all are selected. For a line of
	 * three selected red panes with red passed in, the line is cleared; if one is blue or
	 * unselected, the whole line is selected. Colours are compared with equals, and the toggles of
	 * the line are returned.
	 */
	public final ArrayList<ToggleButton> selectRowColPanes(ToggleButton togBtn, boolean isRowBtn, Color color)
	{
		ArrayList<ToggleButton> paneList = new ArrayList<>();
		int index = rowColButtonIndexes.get(togBtn)+1;										/* yes, +1 because of empty cells*/
		int rowOrCol;
		if(isRowBtn)
		{
			rowOrCol = 0;
		}
		else
		{
			rowOrCol = 1;
		}
		boolean selectTogBtn = false;
		allRowColSelected = true;
		for (AbstractChannelPane pane : paneCoordinates.keySet())
		{
			if (index == paneCoordinates.get(pane)[rowOrCol])
			{
				paneList.add(pane.getTopBigToggle());
				if(!selectTogBtn)
				{
					selectTogBtn = !pane.getChannelColor(pane.getTopBigToggle()).equals(color);
				}
			}
		}
		// One unselected pane forces the line to be selected and records that the line was not
		// fully selected beforehand.
		for (ToggleButton tb : paneList)
		{
			if(!tb.isSelected())
			{
				allRowColSelected = false;
				selectTogBtn = true;
				break;
			}
		}
		for (ToggleButton ppane : paneList)
		{
			// The toggles are also in channelButtons, so their index gives the channel for
			// selectChannel.
			selectChannel(channelButtons.indexOf(ppane), selectTogBtn);
			ppane.setSelected(selectTogBtn);
		}
		return paneList;
	}
	
	/**
	 * Set by selectRowColPanes to whether every pane of the last toggled line was selected before
	 * that call.
	 */
	private boolean allRowColSelected = false;
	public final boolean isAllRowColSelected()
	{
		return allRowColSelected;
	}
	
	/**
	 * Requires the row and column constraints to be in place, with index 0 of each kept for
	 * headers. With 3 row constraints and 4 column constraints, it makes 6 panes, and button 1
	 * sits at row 2, column 1.
	 */
	protected final void buildChannelGrid()
	{
		GridPane gridPaneMain = getGridPane();
		for (int col = 1; col < gridPaneMain.getColumnConstraints().size(); col++)
		{
			for (int row = 1; row < gridPaneMain.getRowConstraints().size(); row++)
			{
				AbstractChannelPane createdPane = createPane();

				/* set padding for each channel pane */
				double paddingTop = 0;
				double paddingRight = 0;
				double paddingLeft = 0;
				if (row == 1)
				{
					paddingTop = 2;
				}
				if (col == 1)
				{
					paddingLeft = 2;
				}
				if (col == gridPaneMain.getColumnConstraints().size() - 1)
				{
					paddingRight = 2;
				}
				// Every pane gets 2 at the bottom; only the first row adds 2 on top, and only the
				// first and last columns add 2 at the left and right.
				createdPane.setPadding(new Insets(paddingTop, paddingRight, 2, paddingLeft));
				gridPaneMain.add(createdPane, col, row);
				channelPaneByButton.put(createdPane.getTopBigToggle(), createdPane);
				channelButtons.add(createdPane.getTopBigToggle());
				paneCoordinates.put(createdPane, new int[] { row, col });
			}
		}
	}
	
}
