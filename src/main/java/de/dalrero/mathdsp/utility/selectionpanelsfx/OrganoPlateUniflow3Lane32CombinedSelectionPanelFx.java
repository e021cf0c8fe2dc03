/*
 * Builds a JavaFX selection panel whose grid cells each hold a pane with two toggles, a top one
 * and a bottom one. The constructor loads its FXML layout with this object as root and controller.
 * When createChannelPanes is true, it adds size listeners and fills every grid cell beyond the
 * first row and column with a pane. It records both toggles of each pane, the pane's coordinates
 * and its padding. It then registers the 16 row and 4 column header toggles with one-based indices
 * and adds square-sizing and relayout listeners. When panes are created, it also adds hover
 * handlers that call onHover. channelLabel turns a zero-based channel into a letter from A to P
 * plus a column number, and getBank maps index ranges to banks.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/** This Class defines the OrganoPlate Uniflow 3 lane 32 combined.
 *  The header consists of 16 row buttons (A..P) and 4 column buttons (3..21).
 */
public class OrganoPlateUniflow3Lane32CombinedSelectionPanelFx extends ChannelSelectionBase
{
    // all row and column toggle buttons
    private ArrayList<ToggleButton> allToggleButtons = new ArrayList<ToggleButton>();

    // UI elements
    @FXML protected GridPane gpChannelSelection;
    /**
     * Added to rowButtons in this order, so tbA is registered as row 1 and tbP as row 16.
     */
    @FXML private ToggleButton
            tbA, tbB, tbC, tbD, tbE, tbF, tbG, tbH, tbI,
            tbJ, tbK, tbL, tbM, tbN, tbO, tbP;      // row
    /**
     * Registered as columns 1 to 4 in this order.
     */
    @FXML private ToggleButton tb3, tb9, tb15, tb21;      // columns

    @FXML
    protected Button bArrow;

    static {
        new HashMap<>();
    }

    /**
     * The public constructor always builds the channel panes; only the protected one can skip
     * them.
     */
    public OrganoPlateUniflow3Lane32CombinedSelectionPanelFx() {
        this(true);
    }

    /** Class constructor
     */
    protected OrganoPlateUniflow3Lane32CombinedSelectionPanelFx(boolean createChannelPanes) {
        super(64, 2, false);
        // map selection
        scale = 0.0057;
        // The 16 matches the sixteen letters in channelLabel. Half of it, 8, is also the row after
        // which extra bottom padding is added.
        channelsPerGroup = 16;
        rightColumn = 4;

        // The preferred width follows 1.5 times the height, so a height of 400 gives 600.
        this.prefWidthProperty().bind(this.heightProperty().multiply(1.5));
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(
                    testerSW.class.getResource("fxml/mimetas/3Lane32Combined.fxml"));
            // this = root and controller class for FXML file
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            // load() fills the @FXML fields, and everything below depends on them.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // With false, the size listeners, the pane grid and the hover handlers are all skipped,
        // and only the header buttons are set up.
        if (createChannelPanes) {
            this.widthProperty().addListener((obs, oldVal, newVal) -> setHeaderWidth(newVal.doubleValue()));
            this.heightProperty().addListener((obs, oldVal, newVal) -> setPaneWidth(newVal.doubleValue()));

            // Both loops start at 1, so row 0 and column 0 never receive a channel pane.
            for (int col = 1; col < gpChannelSelection.getColumnConstraints().size(); col++) {
                // iterate over columns, one icon per column and row
                for (int chRow = 1; chRow < gpChannelSelection.getRowConstraints().size(); chRow++) {
                    int top = 0, right = 0, bottom = 0, left = 0;

                    // The new pane is handled through its two-toggle type so that both of its big
                    // toggles can be reached.
                    Op3LaneBoard4003_2ChannelPane tetraflexPlatePane = (Op3LaneBoard4003_2ChannelPane) new Op3LaneBoard4003CombinedPane();
                    gpChannelSelection.add(tetraflexPlatePane, col, chRow);
                    // Both toggles map to the same pane, so each cell adds two entries to
                    // channelButtons, top first.
                    this.channelPaneByButton.put(tetraflexPlatePane.getTopBigToggle(),tetraflexPlatePane);
                    this.channelButtons.add(tetraflexPlatePane.getTopBigToggle());
                    this.channelPaneByButton.put(tetraflexPlatePane.getBottomBigToggle(),tetraflexPlatePane);
                    this.channelButtons.add(tetraflexPlatePane.getBottomBigToggle());
                    // Coordinates are stored row first: {chRow, col}.
                    this.paneCoordinates.put(tetraflexPlatePane, new int[]{chRow, col});
                    if (chRow == 1) top = 1;                    // outside rim
                    if (col == 1) left = 1;                    // outside rim
                    // The padding is built from the cell's position. Cell (1,1) gets top 1, left 1
                    // and bottom 1. Row 8 gets bottom 2+1 = 3, which leaves a wider gap after the
                    // eighth row. Column 4 gets right 3.
                    if (chRow == channelsPerGroup / 2) bottom = 2;
                    bottom = bottom + 1;                  // space between subsequent rows
                    if (col == rightColumn) right = 3;
                    ((Pane) tetraflexPlatePane).setPadding(new Insets(top, right, bottom, left));
                }
            }
        }
        // set up buttons & button listeners
        bArrow.setId("bArrowButton");
        // The header arrow button is fixed at a preferred size of 20 by 20.
        bArrow.setPrefSize(20, 20);
        columnButtons.add(tb3);
        columnButtons.add(tb9);
        columnButtons.add(tb15);
        columnButtons.add(tb21);
        rowButtons.add(tbA);
        rowButtons.add(tbB);
        rowButtons.add(tbC);
        rowButtons.add(tbD);
        rowButtons.add(tbE);
        rowButtons.add(tbF);
        rowButtons.add(tbG);
        rowButtons.add(tbH);
        rowButtons.add(tbI);
        rowButtons.add(tbJ);
        rowButtons.add(tbK);
        rowButtons.add(tbL);
        rowButtons.add(tbM);
        rowButtons.add(tbN);
        rowButtons.add(tbO);
        rowButtons.add(tbP);
        for (int row=1; row <= rowButtons.size(); row++) {
            // Indices passed here are one-based: row is 1 for tbA and 16 for tbP.
            registerRowColButton(rowButtons.get(row-1),row);
        }
        for (int col=1; col <= columnButtons.size(); col++) {
            registerRowColButton(columnButtons.get(col-1),col);
        }
        // Holds the row buttons first and then the column buttons, in registration order.
        allToggleButtons.addAll(rowButtons);
        allToggleButtons.addAll(columnButtons);
        // relayout the panes when a column button is resized
        for(ToggleButton colButton : columnButtons) {
            colButton.widthProperty().addListener(e ->
                    Platform.runLater(() -> {
                        // runLater queues the relayout on the FX application thread, after the
                        // current width-change notification has finished.
                        colButton.requestLayout();
                        setPaneWidth(this.getHeight());
                        setHeaderWidth(this.getWidth());
                    }));
        }
        // set each row button to the smaller of its preferred height and width (square buttons)
        for(ToggleButton rowButton : rowButtons) {
            // create squared buttons
            rowButton.widthProperty().addListener(new ChangeListener() {
                @Override
                public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    // Uses the smaller of the preferred height and width for both, so a preference
                    // of 30 by 24 becomes a 24 by 24 button.
                    Number n = (Number) newValue;
                    double minSize = Math.min(rowButton.prefHeight(n.doubleValue()),
                                                rowButton.prefWidth(n.doubleValue()));
                    rowButton.setPrefHeight(minSize);
                    rowButton.setPrefWidth(minSize);
                }
            });
        }
        // mouse exit/enter handlers are only registered when channel panes are created
        if (createChannelPanes) {
            for (int i = 0; i < rowButtons.size(); i++) {
                // iterate over rows
                rowButtons.get(i).addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler() {
                    @Override
                    public final void handle(Event event) {
                        MouseEvent mouseEvent = (MouseEvent)event;
                        // Leaving a button calls onHover with false and entering calls it with
                        // true; the event source identifies the button.
                        OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(),false);
                    }
                });
                rowButtons.get(i).addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler() {
                    @Override
                    public final void handle(Event event) {
                        MouseEvent mouseEvent = (MouseEvent)event;
                        OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(), true);
                    }
                });
            }
            for (int i = 0; i < columnButtons.size(); i++) {
                // iterate over columns
                columnButtons.get(i).addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler() {
                    @Override
                    public final void handle(Event event) {
                        MouseEvent mouseEvent = (MouseEvent)event;
                        OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(), false);
                    }
                });
                columnButtons.get(i).addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler() {
                    @Override
                    public final void handle(Event event) {
                        MouseEvent mouseEvent = (MouseEvent)event;
                        OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(), true);
                    }
                });
            }
            // The header arrow gets the same enter and exit hover calls as the row and column
            // toggles.
            bArrow.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler() {
                @Override
                public final void handle(Event event) {
                    MouseEvent mouseEvent = (MouseEvent)event;
                    OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(), true);
                }
            });
            bArrow.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler() {
                @Override
                public final void handle(Event event) {
                    MouseEvent mouseEvent = (MouseEvent)event;
                    OrganoPlateUniflow3Lane32CombinedSelectionPanelFx.this.onHover(mouseEvent.getSource(), false);
                }
            });
        }
    }

    @Override
    public final AbstractChannelPane createPane() { return new Op3LaneBoard4003CombinedPane(); }

    @Override
    public final GridPane getGridPane() { return gpChannelSelection; }

    @Override
    public final Button getHeaderButton() { return bArrow; }

    @Override
    public final void setHeaderWidth(double newVal) {
        // Unlike the height case, no extra margin is subtracted here. With width 600, a parent
        // width of 40 and 5 column constraints: 560/4 = 140 per pane.
        double temp = (newVal - ((Pane) bArrow.getParent()).getWidth()) /
                (gpChannelSelection.getColumnConstraints().size() - 1);

        for (AbstractChannelPane pane : paneCoordinates.keySet()) {
            pane.setPictureWidth(Math.floor(temp));
        }
    }

    @Override
    public final void setPaneWidth(double newVal) {
        // With height 400, a parent height of 30 and 17 row constraints: 370/16 = 23.125, floored
        // to 23.
        double temp = (newVal - ((Pane) bArrow.getParent()).getHeight()) /
                (gpChannelSelection.getRowConstraints().size() - 1);

        for (AbstractChannelPane pane : paneCoordinates.keySet()) {
            pane.setPictureHeight(Math.floor(temp));
        }
    }

    @Override
    public final String channelLabel(int channel) {
        // channel / 16 is integer division, so Math.floor leaves it unchanged. Channels 0–15 give
        // 3, 16–31 give 9, 32–47 give 15 and 48–63 give 21.
        int nr = (int) (3 + 6 * Math.floor(channel / (channelsPerGroup)));
        String ret;
        // The letter comes from channel % 16. For example, channel 37 gives 5, so "F", and with nr
        // 15 the label is "F15".
        if ((channel % (channelsPerGroup) == 0)) {
            ret = "A";
        } else if ((channel % (channelsPerGroup) == 1)) {
            ret = "B";
        } else if ((channel % (channelsPerGroup) == 2)) {
            ret = "C";
        } else if ((channel % (channelsPerGroup) == 3)) {
            ret = "D";
        } else if ((channel % (channelsPerGroup) == 4)) {
            ret = "E";
        } else if ((channel % (channelsPerGroup) == 5)) {
            ret = "F";
        } else if ((channel % (channelsPerGroup) == 6)) {
            ret = "G";
        } else if ((channel % (channelsPerGroup) == 7)) {
            ret = "H";
        } else if ((channel % (channelsPerGroup) == 8)) {
            ret = "I";
        } else if ((channel % (channelsPerGroup) == 9)) {
            ret = "J";
        } else if ((channel % (channelsPerGroup) == 10)) {
            ret = "K";
        } else if ((channel % (channelsPerGroup) == 11)) {
            ret = "L";
        } else if ((channel % (channelsPerGroup) == 12)) {
            ret = "M";
        } else if ((channel % (channelsPerGroup) == 13)) {
            ret = "N";
        } else if ((channel % (channelsPerGroup) == 14)) {
            ret = "O";
        } else {
            ret = "P";
        }
        // Pads single digits, so channel 3 becomes "D03".
        if (nr < 10) ret = ret + "0";
        ret = ret + nr;

        // save channel label <-> bank/index relation
        if (!this.channelIndexByName.containsKey(ret)) this.channelIndexByName.put(ret, channel+1);
        return ret;
    }

    @Override
    public final void setButtonHandler(EventHandler<ActionEvent> handler) { bArrow.setOnAction(handler); }

    @Override
    public String toString() { return new String("OrganoPlate3Lane32CombinedSelectionPanelFx"); }

    @Override
    public final String panelTitle() { return de.dalrero.mathdsp.mux.MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW3LANE32COMBINED"); }

    /**
     * Maps a one-based index by range. For example, 19 lies in 17–20 and returns 4. Any index of 0
     * or below, or above 58, returns 12.
     */
    public static int getBank(int index) {
        if (index > 0 && index <= 4) return 5;
        else if (index >= 5 && index <= 10) return 6;
        else if (index >= 11 && index <= 16) return 7;
        else if (index >= 17 && index <= 20) return 4;
        else if (index >= 21 && index <= 26) return 8;
        else if (index >= 27 && index <= 32) return 9;
        else if (index >= 33 && index <= 36) return 3;
        else if (index >= 37 && index <= 42) return 11;
        else if (index >= 43 && index <= 48) return 10;
        else if (index >= 49 && index <= 52) return 1;
        else if (index >= 53 && index <= 58) return 2;
        else return 12;
    }
}
