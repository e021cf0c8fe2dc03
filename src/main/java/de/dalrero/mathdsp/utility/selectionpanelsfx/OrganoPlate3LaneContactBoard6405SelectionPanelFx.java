/*
 * Builds the selection panel for a 64-channel board laid out as an 8 by 8 grid. The constructor
 * loads the FXML layout with this object as both root and controller. When channels are shown in
 * the center, it then adds resize listeners and builds the channel grid, and in either case it
 * wires eight column and eight row toggle buttons. Panel and column-button size changes feed
 * setHeaderWidth and setPaneWidth, which size the picture of every pane in the inherited
 * paneCoordinates map. channelLabel turns a zero-based index into a well name recorded one-based
 * in channelIndexByName, and bankOfChannel groups one-based channel numbers into twelve banks.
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

public class OrganoPlate3LaneContactBoard6405SelectionPanelFx extends BoardSelectionPanel
{
    public static final Color WHITE = Color.WHITE;

    @FXML
    protected GridPane gridPaneMain;

    @FXML
    protected Button btnAll;

    @FXML
    private ToggleButton togBtn1, togBtn4, togBtn7, togBtn10, togBtn13, togBtn16, togBtn19, togBtn22, togBtnB, togBtnD, togBtnF, togBtnH, togBtnJ, togBtnL, togBtnN, togBtnP;
    /**
     * Each entry stacks two plate row letters, so each of the eight row buttons stands for a pair
     * of rows; rowButtons index i receives rowLabels[i], and both hold eight entries.
     */
    public final static String[] rowLabels = new String[]{"A\n\nB", "C\n\nD", "E\n\nF", "G\n\nH", "I\n\nJ", "K\n\nL", "M\n\nN", "O\n\nP"};
    /**
     * Set once in the constructor; when false, no resize listeners are added, no channel grid is
     * built and the header button gets no hover handlers.
     */
    private boolean channelsInCenter;

    public OrganoPlate3LaneContactBoard6405SelectionPanelFx()
    {
        this(true);
    }

    protected OrganoPlate3LaneContactBoard6405SelectionPanelFx(boolean withChannelsInTheCenter)
    {
        // Passes 64 channels to the base class, matching the 8 columns times 8 rows set below.
        super(64);
        this.scale = 0.0057D;
        this.columns = 8;
        this.rows = 8;

        this.channelsInCenter = withChannelsInTheCenter;

        //noinspection DuplicatedCode
        this.prefWidthProperty().bind(this.heightProperty().multiply(1.5D));
        // load injects the @FXML fields (gridPaneMain, btnAll and the toggle buttons) that every
        // later step reads, so root and controller must be set first; an IOException from loading
        // is rethrown unchecked.
        try
        {
            FXMLLoader fxmlLoader = new FXMLLoader(testerSW.class.getResource("fxml/mimetas/3LaneBoard6405.fxml"));
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception);
        }
        if (withChannelsInTheCenter)
        {
            // Width changes drive picture widths and height changes drive picture heights, spread
            // over the panes in paneCoordinates.
            widthProperty().addListener((obs, oldVal, newVal) -> setHeaderWidth(newVal.doubleValue()));
            heightProperty().addListener((obs, oldVal, newVal) -> setPaneWidth(newVal.doubleValue()));
            buildChannelGrid();
        }


        initButtons();
    }

    @Override
    public final Button getHeaderButton()
    {
        return this.btnAll;
    }

    /**
     * Subtracts the header button's parent width and a margin of 5 from the panel width, then
     * divides by the column constraint count minus one to leave out the header column; e.g. width
     * 905, header 100 and 9 constraints give floor(800 / 8) = 100 for every picture.
     */
    @Override
    public final void setHeaderWidth(double newVal)
    {
        // remove control width for header button with contained icon
        double calcWidth = Math.floor((newVal - ((Pane) btnAll.getParent()).getWidth() - 5) / (gridPaneMain.getColumnConstraints().size() - 1));
        for (AbstractChannelPane channelPane : paneCoordinates.keySet())
        {
            channelPane.setPictureWidth(calcWidth);
        }
    }

    /**
     * Takes the panel height and sets picture heights: height minus the header parent's height and
     * 10, over the row constraint count minus one; e.g. height 410, header 50 and 9 constraints
     * give floor(350 / 8) = 43.
     */
    @Override
    public final void setPaneWidth(double newVal)
    {
        // remove control width for header button with contained icon
        double calcHeight = Math.floor((newVal - ((Pane) btnAll.getParent()).getHeight() - 10) / (gridPaneMain.getRowConstraints().size() - 1));

        for (AbstractChannelPane channelPane : paneCoordinates.keySet())
        {
            channelPane.setPictureHeight(calcHeight);
        }
    }

    /**
     * Both lists are filled before the indexed loops, so the index given to registerRowColButton
     * is the button's position, left to right for columns and top to bottom for rows; the boolean
     * passed to the helpers is true for rows and false for columns.
     */
    private void initButtons()
    {
        this.btnAll.setId("bArrowButton");
        if (channelsInCenter)
        {
            this.btnAll.addEventHandler(MouseEvent.MOUSE_ENTERED, createMouseHandler());
            this.btnAll.addEventHandler(MouseEvent.MOUSE_EXITED, createMouseHandler());
        }

        // Columns in order from left to right (1 ... 24)
        this.columnButtons.add(togBtn1);
        this.columnButtons.add(togBtn4);
        this.columnButtons.add(togBtn7);
        this.columnButtons.add(togBtn10);
        this.columnButtons.add(togBtn13);
        this.columnButtons.add(togBtn16);
        this.columnButtons.add(togBtn19);
        this.columnButtons.add(togBtn22);

        for (ToggleButton colButton : columnButtons)
        {
            // Posted with Platform.runLater so both picture sizes are reapplied from the panel's
            // current height and width after the layout pass that changed the button.
            colButton.widthProperty().addListener(event -> Platform.runLater(() ->
            {
                colButton.requestLayout();
                setPaneWidth(this.getHeight());
                setHeaderWidth(this.getWidth());
            }));
        }

        this.rowButtons.add(togBtnB);
        this.rowButtons.add(togBtnD);
        this.rowButtons.add(togBtnF);
        this.rowButtons.add(togBtnH);
        this.rowButtons.add(togBtnJ);
        this.rowButtons.add(togBtnL);
        this.rowButtons.add(togBtnN);
        this.rowButtons.add(togBtnP);

        for (ToggleButton buttton : this.rowButtons)
        {
            buttton.widthProperty().addListener(new ChangeListener()
            {
                @Override
                public final void changed(ObservableValue oVal, Object oldVal, Object newVal)
                {
                    // Keeps the row button square at the smaller of its preferred width and height
                    // for the new width; e.g. preferred width 40 and height 60 give 40 by 40.
                    double currentWidth = ((Number) newVal).doubleValue();
                    double currentHeight = buttton.prefHeight(currentWidth);
                    double currentNewWidthHeight = buttton.prefWidth(currentWidth);
                    double newBoundedWidthHeight = Math.min(currentNewWidthHeight, currentHeight);
                    buttton.setPrefHeight(newBoundedWidthHeight);
                    buttton.setPrefWidth(newBoundedWidthHeight);
                }
            });
        }

        // Contact row names
        for (int i = 0; i < rowButtons.size(); i++)
        {
            rowButtons.get(i).setText(rowLabels[i]);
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
    public final String channelLabel(int i)
    {
        String dbgStr;
        // Indexes up to 23 yield numbers 2, 5 or 8, so only they get a leading zero.
        String id = i > 23 ? "" : "0";
        // i % 8 picks the even row letters B, D, F up to P, and i / 8 the column number 2 + 3 * (i
        // / 8); e.g. 0 gives B02, 9 gives D05, 24 gives B11, 63 gives P23.
        if(i % 8 == 0)
            dbgStr = "B" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 1)
            dbgStr = "D" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 2)
            dbgStr = "F" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 3)
            dbgStr = "H" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 4)
            dbgStr = "J" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 5)
            dbgStr = "L" + id + (int) (2 + (3 * Math.floor(i/8)));
        else if(i % 8 == 6)
            dbgStr = "N" + id + (int) (2 + (3 * Math.floor(i/8)));
        else
            dbgStr = "P" + id + (int) (2 + (3 * Math.floor(i/8)));

        // Only the first index seen for a name is kept, stored one-based as i + 1.
        if (!channelIndexByName.containsKey(dbgStr))
        {
            channelIndexByName.put(dbgStr, i + 1);
        }

        return dbgStr;
    }

    /**
     * Sorts a one-based channel number into one of twelve banks; banks 3, 4, 9 and 10 hold four
     * channels, the others six, and the cases cover 1 to 64 once each. Any other number, such as 0
     * or 65, returns -1. E.g. channel 51 is in bank 1, channel 9 in bank 5.
     */
    public static int bankOfChannel(int i)
    {
        switch (i)
        {
            case 57:
            case 58:
            case 59:
            case 60:
            case 51:
            case 52:
            {
                return 1;
            }
            case 49:
            case 50:
            case 41:
            case 42:
            case 43:
            case 44:
            {
                return 2;
            }
            case 33:
            case 34:
            case 35:
            case 36:
            {
                return 3;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            {
                return 4;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 9:
            case 10:
            {
                return 5;
            }
            case 11:
            case 12:
            case 1:
            case 2:
            case 3:
            case 4:
            {
                return 6;
            }
            case 13:
            case 14:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                return 7;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 15:
            case 16:
            {
                return 8;
            }
            case 29:
            case 30:
            case 31:
            case 32:
            {
                return 9;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            {
                return 10;
            }
            case 55:
            case 56:
            case 45:
            case 46:
            case 47:
            case 48:
            {
                return 11;
            }
            case 61:
            case 62:
            case 63:
            case 64:
            case 53:
            case 54:
            {
                return 12;
            }
        }
        return -1;
    }

    @Override
    public AbstractChannelPane createPane()
    {
        return new Op3LaneBoard6405_ChannelPane();
    }

    @Override
    public final GridPane getGridPane()
    {
        return gridPaneMain;
    }

    @Override
    public String toString()
    {
        return new String("OrganoPlate3LaneHDContactBoard1803SelectionPanelFx");
    }

    @Override
    public String panelTitle()
    {
        return MuxConfig.getShortLabel("ORGANO PLATE 3LANE 6405");
    }

    @Override
    public final void setButtonHandler(EventHandler<ActionEvent> eh)
    {
        // setOnAction holds one handler, so a later call replaces the earlier one.
        this.btnAll.setOnAction(eh);
    }
}
