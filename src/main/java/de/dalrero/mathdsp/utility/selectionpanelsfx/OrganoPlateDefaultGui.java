/*
 * Builds and drives the shared selection controls of a plate panel: one checkbox per channel at
 * the panel's own coordinates, an optional plate image, and a row of bulk-selection buttons, all
 * added as children of the panel passed in. The public API takes 1-based channel numbers, while
 * the checkbox vector is 0-based, so box k is channel k + 1. initChannelControls must run before
 * setControlsEnabled or setControlsHidden, since those use the buttons it creates; every control
 * starts disabled until enabled. All bulk operations end in selectChannels, which clears every box
 * and then ticks the listed ones.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public final class OrganoPlateDefaultGui {
    private OrganoPlateSelectionPanelBase panel;
    private ImageView plateImage = new ImageView();
    private Image image = null;
    private Button selectAllButton;
    private Button selectNoneButton;
    private Button invertButton;
    private ToggleButton rowSelectionButton;
    private ToggleButton columnSelectionButton;
    /**
     * Checkboxes in channel order, where position k is grid cell row k / columns and column k %
     * columns for the click handler. The capacity comes from the channel count, but the vector
     * stays empty until initChannelControls fills it.
     */
    private final Vector<CheckBox> channelBoxes;

    public OrganoPlateDefaultGui(OrganoPlateSelectionPanelBase organoPlate) {
        this.panel = organoPlate;
        this.channelBoxes = new Vector<>(organoPlate.getChannelCount());
    }

    /**
     * Loads the resource relative to testerSW's class, keeps it for getImage and shows it in the
     * reused plateImage view. Returns that view, or null for a null location or for any exception
     * while loading; after a failure the previously stored image stays in place.
     */
    public final ImageView loadImage(String imageLocation) {
        if (imageLocation == null) {
            return null;
        } else {
            try {
                InputStream imageInputStream = testerSW.class.getResourceAsStream(imageLocation);
                this.image = new Image(imageInputStream);
                this.plateImage.setImage(this.image);
            } catch (Exception e) {
                MathDspUtils.printTimestamped("Exception in OrganoPlateXDefaultGUI for initImageView.");
                return null;
            }

            return this.plateImage;
        }
    }

    /**
     * With preserveRatio off, the view is stretched to exactly this size and may change the
     * image's aspect ratio.
     */
    public final void resizeImage(int prefWidth, int prefHeight) {
        this.plateImage.setCache(true);
        this.plateImage.setPreserveRatio(false);
        this.plateImage.setFitWidth(prefWidth);
        this.plateImage.setFitHeight(prefHeight);
    }

    /**
     * Uses a fixed offset in the same panel coordinate space as channelX and channelY.
     */
    public final void positionImage() {
        this.plateImage.setLayoutX(17.0);
        this.plateImage.setLayoutY(15.0);
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * Each call appends a fresh checkbox per channel and a new set of buttons, both to the vector
     * and to the panel's children.
     */
    public final void initChannelControls() {

        for(int channel = 0; channel < this.panel.getChannelCount(); ++channel) {
            CheckBox box = new CheckBox();
            this.channelBoxes.addElement(box);
            box.setTooltip(new Tooltip(this.panel.channelLabel(channel)));
            box.setStyle("-fx-opacity: 1;");
            box.setPrefSize(18.0, 14.0);
            box.setVisible(true);
            // Boxes start disabled; setControlsEnabled(true) makes them clickable.
            box.setDisable(true);
            // While a line toggle is on, a click copies the clicked box's new state to a whole
            // grid line; the box's index is found by identity against the event source. The row
            // toggle keeps index % columns and sets that cell in every row: on a 4-column grid,
            // clicking index 6 sets 2, 6, 10 and so on. The column toggle keeps index / columns
            // and sets all cells of that row: index 6 sets 4 to 7.
            box.setOnAction((event) -> {
                if (rowSelectionButton.isSelected() || columnSelectionButton.isSelected()) {
                    for(int j = 0; j < this.channelBoxes.size(); ++j) {
                        if (event.getSource() == this.channelBoxes.get(j)) {
                            int index = j;
                            boolean selected = this.channelBoxes.get(index).isSelected();
                            int columns = this.panel.getColumns();
                            int rows = this.panel.getRows();
                            if (this.rowSelectionButton.isSelected()) {
                                int column = index % columns;

                                for(int r = 0; r < rows; ++r) {
                                    this.channelBoxes.get(r * columns + column).setSelected(selected);
                                }
                            }

                            if (this.columnSelectionButton.isSelected()) {
                                int row = (int)Math.floor((double)index / columns);

                                for(int k = 0; k < columns; ++k) {
                                    this.channelBoxes.get(row * columns + k).setSelected(selected);
                                }
                            }
                        }
                    }
                }

            });
            box.setLayoutX(this.panel.channelX(channel));
            box.setLayoutY(this.panel.channelY(channel));
            this.panel.getChildren().add(box);
        }

        double[] layout;
        // Needs at least start X, row Y, button height, button width and gap; with fewer values no
        // buttons are built and the button fields stay null.
        if ((layout = this.panel.layoutSettings()).length < 5) {
            MathDspUtils.printTimestamped("Problems for initializationButtons - not enough default layout settings " + Arrays.toString(layout));
        } else {
            double startX = layout[0];
            double rowY = layout[1];
            double customY = -1.0;
            double buttonHeight = layout[2];
            double buttonWidth;
            // Buttons step right by width plus gap: a width of 112 and a gap of 10 give a stride
            // of 122, so with start X 100 the three action buttons sit at 100, 222 and 344.
            double spacing = (buttonWidth= layout[3]) + layout[4];
            // An optional sixth value moves the three action buttons to their own Y; -1 marks it
            // as absent.
            if (layout.length > 5) {
                customY = layout[5];
            }

            this.selectAllButton = new Button("Select all");
            this.selectAllButton.setTooltip(new Tooltip("Push to select all channels"));
            this.selectAllButton.setPrefSize(buttonWidth, buttonHeight);
            this.selectAllButton.setVisible(true);
            this.selectAllButton.setDisable(true);
            this.selectAllButton.setLayoutX(startX);
            if (customY != -1.0) {
                this.selectAllButton.setLayoutY(customY);
            } else {
                this.selectAllButton.setLayoutY(rowY);
            }

            this.selectAllButton.setOnAction((event) -> {
                this.selectAllChannels();
            });
            this.selectNoneButton = new Button("Select none");
            this.selectNoneButton.setTooltip(new Tooltip("Push to unselect all channels"));
            this.selectNoneButton.setPrefSize(buttonWidth, buttonHeight);
            this.selectNoneButton.setVisible(true);
            this.selectNoneButton.setDisable(true);
            this.selectNoneButton.setLayoutX(startX + spacing);
            if (customY != -1.0) {
                this.selectNoneButton.setLayoutY(customY);
            } else {
                this.selectNoneButton.setLayoutY(rowY);
            }

            this.selectNoneButton.setOnAction((event) -> {
                this.clearSelection();
            });
            this.invertButton = new Button("Invert channel");
            this.invertButton.setTooltip(new Tooltip("Push to invert the current channel selection"));
            this.invertButton.setPrefSize(buttonWidth, buttonHeight);
            this.invertButton.setVisible(true);
            this.invertButton.setDisable(true);
            this.invertButton.setLayoutX(startX + spacing * 2.0);
            if (customY != -1.0) {
                this.invertButton.setLayoutY(customY);
            } else {
                this.invertButton.setLayoutY(rowY);
            }

            // Collects every unticked box as a 1-based channel number and hands that list to
            // selectChannels, which clears all boxes and ticks only those, so every box flips. For
            // example, with 32 channels and only 1 and 2 ticked, the array holds 3 to 32.
            this.invertButton.setOnAction((event) -> {
                int selectedCount = 0;

                int k;
                for(k = 0; k < this.channelBoxes.size(); ++k) {
                    if (this.channelBoxes.get(k).isSelected()) {
                        ++selectedCount;
                    }
                }

                int[] unselected = new int[this.panel.getChannelCount() - selectedCount];
                int n = 0;

                for(k = 0; k < this.channelBoxes.size(); ++k) {
                    if (!this.channelBoxes.get(k).isSelected()) {
                        unselected[n] = k + 1;
                        ++n;
                    }
                }

                this.selectChannels(unselected);
            });
            this.rowSelectionButton = new ToggleButton("Row selection");
            this.rowSelectionButton.setTooltip(new Tooltip("Push to select channels per row"));
            this.rowSelectionButton.setPrefSize(buttonWidth, buttonHeight);
            this.rowSelectionButton.setVisible(true);
            this.rowSelectionButton.setDisable(true);
            // Without a custom Y the toggles continue the same row at strides 3 and 4. With one,
            // they stay on rowY below the moved action buttons, shifted by half a stride: at
            // stride 122 they sit at 161 and 283.
            double rowX = startX + spacing * 3.0;
            if (customY != -1.0) {
                rowX = startX + spacing / 2.0;
            }

            this.rowSelectionButton.setLayoutX(rowX);
            this.rowSelectionButton.setLayoutY(rowY);
            this.rowSelectionButton.setOnAction((event) -> {
            });
            this.columnSelectionButton = new ToggleButton("Column selection");
            this.columnSelectionButton.setTooltip(new Tooltip("Push to select channels per column"));
            this.columnSelectionButton.setPrefSize(buttonWidth + 20.0, buttonHeight);
            this.columnSelectionButton.setVisible(true);
            this.columnSelectionButton.setDisable(true);
            double columnX = startX + spacing * 4.0;
            if (customY != -1.0) {
                columnX = startX + spacing / 2.0 + spacing;
            }

            this.columnSelectionButton.setLayoutX(columnX);
            this.columnSelectionButton.setLayoutY(rowY);
            this.columnSelectionButton.setOnAction((event) -> {
            });
            this.panel.getChildren().add(this.selectAllButton);
            this.panel.getChildren().add(this.selectNoneButton);
            this.panel.getChildren().add(this.invertButton);
            this.panel.getChildren().add(this.rowSelectionButton);
            this.panel.getChildren().add(this.columnSelectionButton);
            // The shared group lets at most one toggle be on, so the click handler applies a
            // single line mode, or none when both are off.
            ToggleGroup group = new ToggleGroup();
            this.rowSelectionButton.setToggleGroup(group);
            this.columnSelectionButton.setToggleGroup(group);
        }
    }

    /**
     * Each value v ticks box v - 1, so 0 or a value above the channel count makes Vector.get throw
     * ArrayIndexOutOfBoundsException; duplicates just tick a box twice. Clearing first makes the
     * call replace the selection instead of adding to it.
     */
    public final void selectChannels(int[] channelSelect) {
        int i;
        for(i = 0; i < this.channelBoxes.size(); ++i) {
            this.channelBoxes.get(i).setSelected(false);
        }

        for(i = 0; i < channelSelect.length; ++i) {
            this.channelBoxes.get(channelSelect[i] - 1).setSelected(true);
        }
    }

    public final void clearSelection() {
        int[] channelArray = new int[0];
        this.selectChannels(channelArray);
    }

    /**
     * Builds the numbers 1 to channelCount and routes them through selectChannels.
     */
    public final void selectAllChannels() {
        int[] channelArray = new int[this.panel.getChannelCount()];

        for(int i = 0; i < channelArray.length; ++i) {
            channelArray[i] = i + 1;
        }

        this.selectChannels(channelArray);
    }

    /**
     * Indexes boxes by the panel's channel count, so initChannelControls must already have filled
     * the vector.
     */
    public final void setControlsEnabled(boolean enable) {
        for(int i = 0; i < this.panel.getChannelCount(); ++i) {
            this.channelBoxes.get(i).setDisable(!enable);
        }

        this.selectAllButton.setDisable(!enable);
        this.selectNoneButton.setDisable(!enable);
        this.invertButton.setDisable(!enable);
        this.rowSelectionButton.setDisable(!enable);
        this.columnSelectionButton.setDisable(!enable);
    }

    /**
     * Makes two passes: one counts ticked boxes to size the array exactly, the next fills it with
     * ascending 1-based numbers. With nothing ticked, it returns an empty array.
     */
    public final int[] getSelectedChannels() {
        int i = 0;

        int j;
        for(j = 0; i < this.channelBoxes.size(); ++i) {
            if (this.channelBoxes.get(i).isSelected()) {
                ++j;
            }
        }

        int[] realySelectedChannel = new int[j];
        j = 0;

        for(i = 0; i < this.channelBoxes.size(); ++i) {
            if (this.channelBoxes.get(i).isSelected()) {
                realySelectedChannel[j++] = i + 1;
            }
        }

        return realySelectedChannel;
    }

    /**
     * Hides only the five buttons; the channel checkboxes stay visible.
     */
    public final void setControlsHidden(boolean isHidden) {
        this.selectAllButton.setVisible(!isHidden);
        this.selectNoneButton.setVisible(!isHidden);
        this.invertButton.setVisible(!isHidden);
        this.rowSelectionButton.setVisible(!isHidden);
        this.columnSelectionButton.setVisible(!isHidden);
    }

    /**
     * Adds the same listener to each existing box's selected property, so a bulk operation fires
     * it once for each box that changes. Boxes added by a later initChannelControls call don't get
     * it.
     */
    public final void addSelectionListener(ChangeListener<Boolean> listener) {
        for(int i = 0; i < this.channelBoxes.size(); ++i) {
            this.channelBoxes.get(i).selectedProperty().addListener(listener);
        }

    }
}
