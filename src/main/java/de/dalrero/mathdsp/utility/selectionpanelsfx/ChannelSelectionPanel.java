package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Contains JavaFx checkboxes to select the channel number to be used by the
 * program calling this object by numbers.
 */
public final class ChannelSelectionPanel extends GridPane {

    /**
     * Creates a panel with the given number of channels, orientation, channels
     * per row and label style, and three selection buttons.
     *
     * @param channelCount number of channel checkboxes.
     * @param horizontal true to lay out the checkboxes in rows.
     * @param channelPerRow channels per row, or -1 for the default.
     * @param shortName true for short checkbox labels.
     */
    public ChannelSelectionPanel(final int channelCount, final boolean horizontal, final int channelPerRow, final boolean shortName) {
        this(channelCount, horizontal, null, false, channelPerRow, shortName);
    }

    private static int channelCount = 0;
    private Vector<CheckBox> checkBoxes = new Vector<>();

    private boolean horizontal = false;  // true: checkboxes are laid out in rows

    private int channelsPerColumn = 8;   // used when the layout is vertical
    private int channelsPerRow = 8;      // used when the layout is horizontal

    private int[] channelNumbers;

    // controls
    private Button selectAllButton;
    private Button selectNoneButton;
    private Button invertButton;
    private Button toggleAllButton;
    private boolean singleButton;

    private String channelPrefix = "channel";

    // channelPerRow of -1 keeps the default; singleButtonOrAllButton is not used
    private ChannelSelectionPanel(final int channelCount, final boolean horizontal, final int[] channelNumbers, final boolean singleButtonOrAllButton, final int channelPerRow, final boolean shortName) {
        super();
        // The count is static, so every panel built overwrites it for all instances;
        // getChannelCount and selectAll read this shared value.
        ChannelSelectionPanel.channelCount = channelCount;
        this.horizontal = horizontal;
        if (channelPerRow != -1) {
            channelsPerRow = channelPerRow;
        }
        if (channelNumbers != null) {
            // Validate the parm combinations.
            if (channelNumbers.length != channelCount) {
                System.err.println("channelCount and channelNumbers.length are not equal");
                // Returning here skips buildUi, leaving the panel empty and its buttons null, so
                // setChannelsEnabled would then throw.
                return;
            }
        }
        if (channelNumbers != null) {
            // The array is cloned so later changes by the caller do not alter the labels or the
            // numbers returned by getSelectedChannels.
            this.channelNumbers = channelNumbers.clone();
        }
        singleButton = false;
        if (shortName == true) {
            channelPrefix = "";
        }
        buildUi();   // assemble the channel selection panel
    }

    
// ------- Generation of the checkboxes and style initialization ------ 
    private void buildUi() { // assemble the channel selection panel
        int columnCount = 0;
        int rowCount = 0;

        GridPane chPanel = new GridPane();
        for (int i = 0; i < channelCount; i++) {
            if (channelNumbers != null) {
                checkBoxes.addElement(new CheckBox(channelPrefix + channelNumbers[i]));
            } else {
                checkBoxes.addElement(new CheckBox(channelPrefix + (i + 1)));
            }
            // The tooltip always shows the position i + 1, even when the label shows a custom
            // channel number.
            checkBoxes.get(i).setTooltip(new Tooltip("channel " + (i + 1)));
            checkBoxes.get(i).setStyle("-fx-text-fill: grey;");
            checkBoxes.get(i).setPrefSize(50, 14);
            checkBoxes.get(i).setVisible(true);
            // Checkboxes start disabled; setChannelsEnabled is the only shown place that enables
            // them.
            checkBoxes.get(i).setDisable(true);

            // start a new column or row based on channels per column or channels per row
            if (horizontal == false && i % channelsPerColumn == 0) {
                columnCount++;
                rowCount = 0;
            } else if (horizontal == true && i % channelsPerRow == 0) {
                columnCount = 0;
                rowCount++;
            }

            chPanel.add(checkBoxes.get(i), columnCount, rowCount);

            // position next checkbox within current column or row
            if (horizontal == false) {
                rowCount++;
            } else {
                columnCount++;
            }
        }

        // setup and style the buttons
        selectAllButton = new Button("Select all");
        selectAllButton.setTooltip(new Tooltip("Push to select all channels"));
        selectAllButton.setPrefSize(120, 16);
        selectAllButton.setVisible(true);
        selectAllButton.setDisable(false);
        selectAllButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                selectAll();
            }
        });

        selectNoneButton = new Button("Select none");
        selectNoneButton.setTooltip(new Tooltip("Push to unselect all channels"));
        selectNoneButton.setPrefSize(120, 16);
        selectNoneButton.setVisible(true);
        selectNoneButton.setDisable(false);
        selectNoneButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                selectNone();
            }
        });

        invertButton = new Button("Invert channel");
        invertButton.setTooltip(new Tooltip("Push to invert the current channel selection"));
        invertButton.setPrefSize(120, 16);
        invertButton.setVisible(true);
        invertButton.setDisable(false);
        invertButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                invertSelection();
            }
        });

        toggleAllButton = new Button("select / deselect all");
        toggleAllButton.setTooltip(new Tooltip("Push to select/deselect all channels"));
        toggleAllButton.setPrefSize(120, 16);
        toggleAllButton.setVisible(true);
        toggleAllButton.setDisable(false);
        toggleAllButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                toggleAll();
            }
        });

        // setup the button panel
        GridPane buttonPanel = new GridPane();
        buttonPanel.setAlignment(Pos.CENTER);
        if (singleButton == false) {
            buttonPanel.add(selectAllButton, 0, 0);
            buttonPanel.add(selectNoneButton, 1, 0);
            buttonPanel.add(invertButton, 2, 0);
        } else {
            if (horizontal == true) {
                // The toggle button is placed at a grid column just past the last checkbox column,
                // so it lines up to the right of the channels.
                buttonPanel.add(toggleAllButton, channelsPerRow, 0);
            } else {
                buttonPanel.add(toggleAllButton, (checkBoxes.size() / channelsPerColumn) + 1, 0);
            }
        }

        // space off the channel and button panels
        GridPane channelPanel = new GridPane();

        Pane topSpace = new Pane();
        topSpace.setPrefHeight(12);

        Pane middleSpace = new Pane();
        middleSpace.setPrefHeight(12);

        Pane leftSpace = new Pane();
        leftSpace.setPrefWidth(12);

        // assemble the panel
        channelPanel.add(topSpace, 0, 0);
        channelPanel.add(chPanel, 0, 1);
        channelPanel.add(middleSpace, 0, 2);
        channelPanel.add(buttonPanel, 0, 3);

        add(leftSpace, 0, 0);
        add(channelPanel, 1, 0);
    }

    /**
     * Enables or disables all channel selection checkboxes and the selection buttons.
     *
     * @param enable true to enable the controls, false to disable them.
     */
    public void setChannelsEnabled(boolean enable) {
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setDisable(!enable);
        }
        selectAllButton.setDisable(!enable);
        selectNoneButton.setDisable(!enable);
        invertButton.setDisable(!enable);
    }

// ------- Methods to handle the CheckBox change listeners -------------------
    /**
     * Adds a ChangeListener to the selected property of every channel
     * selection checkbox.
     *
     * @param listener ChangeListener to be added to the selection checkboxes.
     */
    public void addSelectionListener(ChangeListener<Boolean> listener) {
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).selectedProperty().addListener(listener);
        }
    }

    /**
     * @return the current selected channels.
     */
    public int[] getSelectedChannels() {
        int selectedChannelCount = 0;
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isSelected()) {
                selectedChannelCount++;
            }
        }

        int[] selectedChannel = new int[selectedChannelCount];

        selectedChannelCount = 0;
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isSelected()) {
                if (channelNumbers == null) {
                    selectedChannel[selectedChannelCount++] = i + 1;
                } else {
                    selectedChannel[selectedChannelCount++] = channelNumbers[i];
                }
            }
        }
        return selectedChannel;
    }

    /**
     * @postcondition only the checkboxes corresponding to entries in the array parm are selected
     *
     * @param channelSelect - channel numbers to be selected in each checkbox.
     */
    public void selectChannels(int[] channelSelect) {
        // All boxes are cleared first, so the result holds exactly the given channels; the
        // precheck style classes are removed in the same pass.
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setSelected(false);
            // clear the precheck styles
            checkBoxes.get(i).getStyleClass().remove("check-box-precheck-good");
            checkBoxes.get(i).getStyleClass().remove("check-box-precheck-bad");

        }

        for (int i = 0; i < channelSelect.length; i++) {
            setChannelSelected(channelSelect[i], true);
        }
    }

    /**
     * @postcondition Sets a single channel checkbox selection and returns
     * the associated checkbox back to the caller.
     *
     * @param ch channel number of the checkbox to be manipulated
     * @param enable selection or deselection of the checkbox.
     *
     * @return CheckBox that was modified, or null if none matches.
     */
    public CheckBox setChannelSelected(int ch, boolean enable) {
        CheckBox cb = null;

        if (channelNumbers == null) {
            // Without custom numbers, ch is the 1-based position; a value outside 1 to the
            // checkbox count makes the Vector lookup throw.
            checkBoxes.get(ch - 1).setSelected(enable);
            cb = checkBoxes.get(ch - 1);
        } else {
            // Every checkbox whose number equals ch is set, so with duplicate numbers the last
            // match is returned; no match returns null.
            for (int j = 0; j < channelNumbers.length; j++) {
                if (channelNumbers[j] == ch) {
                    checkBoxes.get(j).setSelected(enable);
                    cb = checkBoxes.get(j);
                }
            }
        }
        return cb;
    }

    /**
     * @postcondition - selects all channel checkboxes.
     */
    public void selectAll() {
        // These are positions 1 to channelCount; with custom channel numbers they are matched
        // against those numbers, not positions, so only checkboxes whose number falls in that
        // range get selected.
        int[] channelArray = new int[channelCount];
        for (int i = 0; i < channelCount; i++) {
            channelArray[i] = i + 1;
        }
        selectChannels(channelArray);
    }

    /**
     * Deselects all channel checkboxes if all are selected, otherwise selects
     * all of them.
     */
    private void toggleAll() {
        boolean primary = true;
        int i = 0;
        for (i = 0; i < checkBoxes.size(); i++) {
            // Non-short-circuit AND over all boxes; primary stays true only if every box is
            // selected, and is true for an empty panel.
            primary = primary & checkBoxes.get(i).isSelected();
        }
        for (i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setSelected(!primary);
        }
    }

    /**
     * @postcondition no channel checkbox is selected.
     */
    public void selectNone() {
        int[] channelArray = new int[0];
        selectChannels(channelArray);
    }

    /**
     * Selects the channels that are currently not selected and deselects the
     * others.
     */
    private void invertSelection() {
        int selectedChannelCount = 0;

        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isSelected()) {
                selectedChannelCount++;
            }
        }

        // The size assumes channelCount equals the number of checkboxes; if another panel changed
        // the static count, this array is the wrong size.
        int[] selectedChannel = new int[channelCount - selectedChannelCount];
        selectedChannelCount = 0;

        for (int i = 0; i < checkBoxes.size(); i++) {
            if (!checkBoxes.get(i).isSelected()) {
                // Positions i + 1 are passed, which only match the intended boxes when no custom
                // channel numbers are set.
                selectedChannel[selectedChannelCount++] = i + 1;
            }
        }

        selectChannels(selectedChannel);
    }

    /**
     * @return channelCount - the number of channels handled by this object.
     */
    public static int getChannelCount() {
        return channelCount;
    }

}
