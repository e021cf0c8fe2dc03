/*
 * Builds a JavaFX selection panel with header toggle buttons and a grid of channel panes. The
 * constructor sets the grouping fields, loads its FXML layout with this object as both root and
 * controller, adds size listeners, calls buildChannelGrid, and then wires the header buttons.
 * Changes to the panel's width and height go to setHeaderWidth and setPaneWidth. These split the
 * free space evenly over the grid and push floored sizes into every pane in paneCoordinates.
 * channelLabel turns a zero-based channel into a row letter and column number, and getBank maps a
 * one-based index to a bank number.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * This Class defines the OrganoPLate Uniflow32_2508.
 */
public class OrganoPlateUniflow32_2508SelectionPanelFx extends BoardSelectionPanel {

    /**
     * Injected by FXMLLoader during load() in the constructor, so it is null before that call; the
     * two resize methods read its column and row counts.
     */
    @FXML
    protected GridPane gridPaneMain;
    @FXML
    protected Button btnAll;
    /**
     * The order in which setupControls adds these fixes their column index: togBtn3 is 0 and
     * togBtn21 is 3.
     */
    @FXML
    private ToggleButton togBtn3, togBtn9, togBtn15, togBtn21;      // colButtons
    /**
     * Added in this order as rows 0 to 7; their text is taken from rowLabels at the same index.
     */
    @FXML
    private ToggleButton togBtnB, togBtnD, togBtnF, togBtnH,
                         togBtnJ, togBtnL, togBtnN, togBtnP;        // rowButtons

    static {
        Color gridColor = Color.WHITE;
    }

    /**
     * Passes false, so the scale below is set to 0.0057.
     */
    public OrganoPlateUniflow32_2508SelectionPanelFx() {
        this(false);
    }

    /** Class constructor */
    public OrganoPlateUniflow32_2508SelectionPanelFx(boolean isGraftEb) {
        // The value 32 goes to the superclass first, and only then are the grouping fields
        // assigned.
        super(32);

        // map selection
        channelsPerGroup = 8;
        // channelsPerGroup of 8 matches the eight row letters in channelLabel, and rightColumn of
        // 4 matches the four column toggles.
        rightColumn = 4;
        // scale is left at the superclass value when isGraftEb is true.
        if (!isGraftEb) scale = 0.0057;

        // Keeps the preferred width at 1.5 times the height; for example, a height of 400 gives a
        // preferred width of 600.
        this.prefWidthProperty().bind(this.heightProperty().multiply(1.5));
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(
                    testerSW.class.getResource("fxml/mimetas/UniflowBoard32_2508.fxml"));
            // this = root and controller class for FXML file
            fxmlLoader.setRoot(this);
            // Both setRoot and setController must be called before load(), which builds the layout
            // into this panel and fills the @FXML fields.
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException exception) {
            // The IOException is wrapped in an unchecked exception, so a layout that fails to load
            // aborts construction.
            throw new RuntimeException(exception);
        }

        // These listeners are added after load() because both handlers dereference btnAll and
        // gridPaneMain.
        this.widthProperty().addListener((obs, oldVal, newVal) -> setHeaderWidth(newVal.doubleValue()));
        this.heightProperty().addListener((obs, oldVal, newVal) -> setPaneWidth(newVal.doubleValue()));

        buildChannelGrid();

        // set up buttons & button listeners
        setupControls();
    }

    /** Recalculates the picture width of all channel panes from the new panel width.
     *
     * @param newVal    new width of the panel
     */
    @Override
    public final void setHeaderWidth(double newVal) {
        // The parent of btnAll and a 5-pixel margin are subtracted, and the rest is split over all
        // columns but one. With width 600, a parent width of 40 and 5 column constraints:
        // (600-40-5)/4 = 138.75, floored to 138.
        double temp = (newVal - ((Pane) btnAll.getParent()).getWidth() - 5) /
                (gridPaneMain.getColumnConstraints().size() - 1);

        for (AbstractChannelPane pane : paneCoordinates.keySet()) {
            (pane).setPictureWidth(Math.floor(temp));
        }
    }

    /** Recalculates the picture height of all channel panes from the new panel height.
     *
     * @param newVal    new height of the panel
     */
    @Override
    public final void setPaneWidth(double newVal) {
        // The same split applied to rows, with a 10-pixel margin. With height 400, a parent height
        // of 30 and 9 row constraints: (400-30-10)/8 = 45.
        double temp = (newVal - ((Pane) btnAll.getParent()).getHeight() - 10) /
                (gridPaneMain.getRowConstraints().size() - 1);

        for (AbstractChannelPane pane : paneCoordinates.keySet()) {
            (pane).setPictureHeight(Math.floor(temp));
        }
    }

    /**
     * Must run after load(), because every toggle it touches is an injected field.
     */
    private void setupControls() {

        // buttons
        btnAll.setId("bArrowButton");
        // Each call creates a separate handler, one for entering and one for leaving the button.
        btnAll.addEventHandler(MouseEvent.MOUSE_ENTERED, createMouseHandler());
        btnAll.addEventHandler(MouseEvent.MOUSE_EXITED, createMouseHandler());

        columnButtons.add(togBtn3);
        columnButtons.add(togBtn9);
        columnButtons.add(togBtn15);
        columnButtons.add(togBtn21);
        for (ToggleButton colButtons : columnButtons) {
            // relayout the panes when a column button is resized
            colButtons.widthProperty().addListener(e ->
                    Platform.runLater(() -> {
                        // runLater queues the relayout on the FX application thread, so it runs
                        // after the current width-change notification instead of inside it.
                        colButtons.requestLayout();
                        setPaneWidth(this.getHeight());
                        setHeaderWidth(this.getWidth());
                    }));
        }

        rowButtons.add(togBtnB);
        rowButtons.add(togBtnD);
        rowButtons.add(togBtnF);
        rowButtons.add(togBtnH);
        rowButtons.add(togBtnJ);
        rowButtons.add(togBtnL);
        rowButtons.add(togBtnN);
        rowButtons.add(togBtnP);
        for(ToggleButton rowButtons : rowButtons) {
            // create squared buttons
            rowButtons.widthProperty().addListener(new ChangeListener() {
                    @Override
                    public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        // Makes the button square using the smaller of its preferred height and
                        // width; a preference of 30 by 24 becomes 24 by 24.
                        Number n = (Number) newValue;
                        double minSize = Math.min(rowButtons.prefHeight(n.doubleValue()),
                                rowButtons.prefWidth(n.doubleValue()));
                        rowButtons.setPrefHeight(minSize);
                        rowButtons.setPrefWidth(minSize);
                    }
            });
        }

        for (int i = 0; i < rowButtons.size(); i++) {
            // Index i runs from 0 to 7, so the label array must have at least eight entries.
            rowButtons.get(i).setText(OrganoPlate3LaneContactBoard6405SelectionPanelFx.rowLabels[i]);
            // Row buttons are registered with zero-based indices, B as 0 and P as 7.
            registerRowColButton(rowButtons.get(i), i);
            addMouseEnterHandler(rowButtons.get(i),true);
            addMouseExitHandler(rowButtons.get(i),true);
            // The true flag marks row buttons; the column loop below passes false.
            bindPaneSelection(rowButtons.get(i),true);
        }

        for (int i = 0; i < columnButtons.size(); i++) {
            // iterate over columns
            registerRowColButton(columnButtons.get(i),i);
            addMouseEnterHandler(columnButtons.get(i),false);
            addMouseExitHandler(columnButtons.get(i),false);
            bindPaneSelection(columnButtons.get(i),false);
        }
    }

    @Override
    public final AbstractChannelPane createPane() {
        return new OrganoPlateGraft32SelectionPanelFx();
    }
    @Override
    public final GridPane getGridPane() { return gridPaneMain; }
    @Override
    public final String channelLabel(int channel) {
        String ret;
        // The letter comes from channel % 8. For example, channel 10 gives 10 % 8 = 2, so "F".
        if ((channel % (channelsPerGroup) == 0)) {
            ret = "B";
        } else if ((channel % (channelsPerGroup) == 1)) {
            ret = "D";
        } else if ((channel % (channelsPerGroup) == 2)) {
            ret = "F";
        } else if ((channel % (channelsPerGroup) == 3)) {
            ret = "H";
        } else if ((channel % (channelsPerGroup) == 4)) {
            ret = "J";
        } else if ((channel % (channelsPerGroup) == 5)) {
            ret = "L";
        } else if ((channel % (channelsPerGroup) == 6)) {
            ret = "N";
        } else {
            ret = "P";
        }
        // Integer division picks the column block. Channel 10 gives 3*(1+2*1) = 9, so the label is
        // "F09"; channel 25 gives 3*(1+2*3) = 21, so "D21". Channels 0 to 31 yield only 3, 9, 15
        // and 21.
        int nr = 3 * (1 + 2 * (channel / (channelsPerGroup)));
        // Pads to two digits, so channel 0 becomes "B03".
        if (nr < 10) ret = ret + "0";
        ret = ret + nr;

        // save channel label <-> bank/index relation
        if (!channelIndexByName.containsKey(ret)) channelIndexByName.put(ret, channel+1);
        return ret;
    }
    /** Returns the 1 based bank index for a given channel index.
     *
     * @param index channel index
     * @return 1 based bank index.
     */
    public static int getBank(int index) {
        int ret;
        // Takes a one-based index; for example, 12 falls in the 11–13 group and returns 8. Any
        // index that matches no case, such as 0, returns 12.
        switch (index) {
            case 1:
            case 2:
                ret = 5;
                break;
            case 3:
            case 4:
            case 5:
                ret = 6;
                break;
            case 6:
            case 7:
            case 8:
                ret = 7;
                break;
            case 9:
            case 10:
                ret = 4;
                break;
            case 11:
            case 12:
            case 13:
                ret = 8;
                break;
            case 14:
            case 15:
            case 16:
                ret = 9;
                break;
            case 17:
            case 18:
                ret = 3;
                break;
            case 19:
            case 20:
            case 21:
                ret = 11;
                break;
            case 22:
            case 23:
            case 24:
                ret = 10;
                break;
            case 25:
            case 26:
                ret = 1;
                break;
            case 27:
            case 28:
            case 30:
                ret = 2;
                break;
            default:
                ret = 12;
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        return new String("OrganoPlateUniflow32_2508");
    }

    @Override
    public final String panelTitle() { return de.dalrero.mathdsp.mux.MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW32 2508"); }

    @Override
    public final void setButtonHandler(EventHandler<ActionEvent> handler) {
        // Replaces any action handler set earlier on the header button.
        btnAll.setOnAction(handler);
    }

    @Override
    public final Button getHeaderButton() { return btnAll; }
}
