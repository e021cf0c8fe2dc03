/*
 * Builds the selection panel for a 48-channel board. The constructor loads its FXML layout with
 * this object as root and controller, adds resize listeners and builds the channel grid, then
 * wires three column buttons and sixteen row buttons. Panel and column-button size changes feed
 * setHeaderWidth and setPaneWidth, which size each pane's picture in paneCoordinates. The graft
 * flag, fixed at construction, picks the pane type and title. channelLabel and channelCaption name
 * a zero-based index by row letter and column number, recording it one-based in
 * channelIndexByName, and normalizeName turns a caption back into a label.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.mux.MuxConfig;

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

public class OrganoPlateUniflow1ContactBoard2307SelectionPanelFx extends BoardSelectionPanel
{
    static
    {
        Color white = Color.WHITE;
    }

    @FXML
    protected GridPane gridPaneMain;

    @FXML
    protected Button btnAll;

    @FXML
    private ToggleButton togBtn13, togBtn21, togBtn5, togBtnA, togBtnB, togBtnC, togBtnD, togBtnE, togBtnF, togBtnG, togBtnH, togBtnI, togBtnJ, togBtnK, togBtnL, togBtnM, togBtnN, togBtnO, togBtnP;

    /**
     * true selects graft panes in createPane and the graft title in panelTitle.
     */
    private boolean graft = false;

    public OrganoPlateUniflow1ContactBoard2307SelectionPanelFx()
    {
        this(false);
    }

    public OrganoPlateUniflow1ContactBoard2307SelectionPanelFx(boolean isGraftEb)
    {
        // The columns value of 16 is the count of row letters A to P that channelLabel cycles
        // through; 16 times 3 rows gives the 48 channels.
        super(48);
        this.scale = 0.00775D;
        this.columns = 16;
        this.rows = 3;
        graft = isGraftEb;
        this.prefWidthProperty().bind(this.heightProperty().multiply(1.5D));
        // load injects the @FXML fields, so it must finish before the listeners, buildChannelGrid
        // and initButtons use them; an IOException is rethrown unchecked.
        try
        {
            FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/mimetas/UniflowBoard1_2307.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception);
        }

        widthProperty().addListener((obs, oldVal, newVal) -> setHeaderWidth(newVal.doubleValue()));
        heightProperty().addListener((obs, oldVal, newVal) -> setPaneWidth(newVal.doubleValue()));
        buildChannelGrid();

        initButtons();
    }

    /**
     * Panel width minus the header parent's width and 5, over the column constraint count minus
     * one, gives every picture's width; e.g. width 505, header 100 and 5 constraints give
     * floor(400 / 4) = 100.
     */
    @Override
    public final void setHeaderWidth(double newVal)
    {
        // remove control width for header button with contained icon
        double calcWidth = Math.floor((newVal - (((Pane) btnAll.getParent())).getWidth() - 5) / (gridPaneMain.getColumnConstraints().size() - 1));
        for (AbstractChannelPane channelPane : paneCoordinates.keySet())
        {
            channelPane.setPictureWidth(calcWidth);
        }
    }

    /**
     * Takes the panel height and sets picture heights: height minus the header parent's height and
     * 10, over the row constraint count minus one; e.g. 330, header 40 and 18 constraints give
     * floor(280 / 17) = 16.
     */
    @Override
    public final void setPaneWidth(double newVal)
    {
        // remove control width for header button with contained icon
        double calcHeight = Math.floor((newVal - (((Pane)btnAll.getParent())).getHeight() - 10) / (gridPaneMain.getRowConstraints().size() - 1));
        for (AbstractChannelPane channelPane : paneCoordinates.keySet())
        {
            channelPane.setPictureHeight(calcHeight);
        }
    }

    /**
     * Lists are filled before the indexed loops, so each registered index is the button's
     * position: 0 to 2 for columns 5, 13 and 21, and 0 to 15 for rows A to P.
     */
    private void initButtons()
    {
        btnAll.setId("bArrowButton");
        btnAll.addEventHandler(MouseEvent.MOUSE_ENTERED, createMouseHandler());
        btnAll.addEventHandler(MouseEvent.MOUSE_EXITED, createMouseHandler());

        // Columns in order from left to right 5, 13, 21 (1 ... 24)
        columnButtons.add(togBtn5);
        columnButtons.add(togBtn13);
        columnButtons.add(togBtn21);

        for (ToggleButton colButton : columnButtons)
        {
            // Deferred with Platform.runLater so both picture sizes are recomputed after the
            // layout pass that changed the button width.
            colButton.widthProperty().addListener(event -> Platform.runLater(() ->
            {
                colButton.requestLayout();
                setPaneWidth(this.getHeight());
                setHeaderWidth(this.getWidth());
            }));
        }

        // Rows from top to bottom A - P
        rowButtons.add(togBtnA);
        rowButtons.add(togBtnB);
        rowButtons.add(togBtnC);
        rowButtons.add(togBtnD);
        rowButtons.add(togBtnE);
        rowButtons.add(togBtnF);
        rowButtons.add(togBtnG);
        rowButtons.add(togBtnH);
        rowButtons.add(togBtnI);
        rowButtons.add(togBtnJ);
        rowButtons.add(togBtnK);
        rowButtons.add(togBtnL);
        rowButtons.add(togBtnM);
        rowButtons.add(togBtnN);
        rowButtons.add(togBtnO);
        rowButtons.add(togBtnP);

        for (ToggleButton rowButton : rowButtons)
        {
            rowButton.widthProperty().addListener(new ChangeListener()
            {
                @Override
                public final void changed(ObservableValue oVal, Object oldVal, Object newVal)
                {
                    // Keeps each row button square at the smaller of its preferred width and
                    // height for the new width.
                    double currentWidth = ((Number) newVal).doubleValue();
                    double currentHeight = rowButton.prefHeight(currentWidth);
                    double currentNewWidthHeight = rowButton.prefWidth(currentWidth);
                    double newBoundedWidthHeight = Math.min(currentNewWidthHeight, currentHeight);
                    rowButton.setPrefHeight(newBoundedWidthHeight);
                    rowButton.setPrefWidth(newBoundedWidthHeight);
                }
            });
        }

        for (int i = 0; i < rowButtons.size(); i++)
        {
            registerRowColButton(rowButtons.get(i), i);
            addMouseEnterHandler(rowButtons.get(i), true);
            addMouseExitHandler(rowButtons.get(i), true);
            bindPaneSelection(rowButtons.get(i), true);
        }

        for (int i = 0; i < columnButtons.size(); i++)
        {
            registerRowColButton(columnButtons.get(i), i);
            addMouseEnterHandler(columnButtons.get(i), false);
            addMouseExitHandler(columnButtons.get(i), false);
            bindPaneSelection(columnButtons.get(i), false);
        }
    }

    @Override
    public final AbstractChannelPane createPane()
    {
        if (graft)
        {
            return new OrganoPlateGraft48SelectionPanelFx();
        }
        else
        {
            return new OrganoPlate2Lane48SelectionPanelFx();
        }
    }

    @Override
    public final GridPane getGridPane()
    {
        return gridPaneMain;
    }

    @Override
    public final String channelLabel(int i)
    {
        String dbgStr;
        // i % 16 picks the row letter A to P, and 5 + (i / 16) * 8 (the shift by 3) gives column
        // 5, 13 or 21; e.g. 0 gives A05, 17 gives B13, 47 gives P21.
        if (i % columns == 0) dbgStr = "A";
        else if (i % columns == 1) dbgStr = "B";
        else if (i % columns == 2) dbgStr = "C";
        else if (i % columns == 3) dbgStr = "D";
        else if (i % columns == 4) dbgStr = "E";
        else if (i % columns == 5) dbgStr = "F";
        else if (i % columns == 6) dbgStr = "G";
        else if (i % columns == 7) dbgStr = "H";
        else if (i % columns == 8) dbgStr = "I";
        else if (i % columns == 9) dbgStr = "J";
        else if (i % columns == 10) dbgStr = "K";
        else if (i % columns == 11) dbgStr = "L";
        else if (i % columns == 12) dbgStr = "M";
        else if (i % columns == 13) dbgStr = "N";
        else if (i % columns == 14) dbgStr = "O";
        else dbgStr = "P";

        int nr = 5 + ((i / columns) << 3);
        // For indexes 0 to 47, only column 5 is below 10, so it alone gets a leading zero.
        if (nr < 10)
        {
            dbgStr += "0";
        }
        dbgStr += nr;

        // The first index recorded for a name wins, stored one-based.
        if (!channelIndexByName.containsKey(dbgStr))
        {
            channelIndexByName.put(dbgStr, i + 1);
        }

        return dbgStr;
    }

    @Override
    public final String channelCaption(int i)
    {
        String dbgStr;
        // Same letter and number as channelLabel with an underscore after the letter, e.g. 17
        // gives B_13; the caption is recorded under its own underscored key.
        if (i % columns == 0) dbgStr = "A_";
        else if (i % columns == 1) dbgStr = "B_";
        else if (i % columns == 2) dbgStr = "C_";
        else if (i % columns == 3) dbgStr = "D_";
        else if (i % columns == 4) dbgStr = "E_";
        else if (i % columns == 5) dbgStr = "F_";
        else if (i % columns == 6) dbgStr = "G_";
        else if (i % columns == 7) dbgStr = "H_";
        else if (i % columns == 8) dbgStr = "I_";
        else if (i % columns == 9) dbgStr = "J_";
        else if (i % columns == 10) dbgStr = "K_";
        else if (i % columns == 11) dbgStr = "L_";
        else if (i % columns == 12) dbgStr = "M_";
        else if (i % columns == 13) dbgStr = "N_";
        else if (i % columns == 14) dbgStr = "O_";
        else dbgStr = "P_";

        int nr = 5 + ((i / columns) << 3);
        if (nr < 10)
        {
            dbgStr += "0";
        }
        dbgStr += nr;

        if (!channelIndexByName.containsKey(dbgStr))
        {
            channelIndexByName.put(dbgStr, i + 1);
        }

        return dbgStr;
    }

    @Override
    public final String normalizeName(String name)
    {
        // Removing every underscore turns a caption such as B_13 back into the label B13.
        return name.replace("_", "");
    }

    /**
     * Groups one-based channel numbers in runs of four into banks 1 to 12, e.g. 23 gives 3 and 38
     * gives 1. Anything outside the listed ranges, including 0, negatives and 45 to 48, falls
     * through to 11.
     */
    public static int bankOfChannel(int i)
    {
        if (i >  0 && i <=  4) return 6;
        if (i >= 5 && i <=  8) return 5;
        if (i >= 9 && i <= 12) return 8;
        if (i >=13 && i <= 16) return 7;
        if (i >=17 && i <= 20) return 4;
        if (i >=21 && i <= 24) return 3;
        if (i >=25 && i <= 28) return 10;
        if (i >=29 && i <= 32) return 9;
        if (i >=33 && i <= 36) return 2;
        if (i >=37 && i <= 40) return 1;
        if (i >=41 && i <= 44) return 12;
        return 11;
    }

    @Override
    public String toString()
    {
        return new String("OrganoPlateUniflow1_2307");
    }

    @Override
    public final String panelTitle()
    {
        if (graft)
        {
            return MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW1 2307 GRAFT");
        }
        else
        {
            return MuxConfig.getShortLabel("ORGANO PLATE UNIFLOW1 2307");
        }
    }

    @Override
    public final void setButtonHandler(EventHandler<ActionEvent> eh)
    {
        // setOnAction holds one handler, so a later call replaces this one.
        this.btnAll.setOnAction(eh);
    }

    @Override
    public final Button getHeaderButton()
    {
        return this.btnAll;
    }
}
