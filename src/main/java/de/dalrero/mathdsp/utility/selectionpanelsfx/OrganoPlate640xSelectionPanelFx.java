/*
 * Builds the selection panel for a 128-channel board. Channel index i is drawn at channelX and
 * channelY: i / 16 picks one of eight horizontal positions, captioned 02, 05 and so on up to 23,
 * and i % 16 picks one of sixteen vertical positions, captioned B1 to P2. channelLabel joins the
 * two captions into names such as B2_05 and records each name with its 1-based index in a map
 * shared by all instances, which channelIndexOf fills on demand for reverse lookups. The
 * constructor scales the board image, initializes the channel controls, then places the captions
 * using the same position methods. bankOfChannel maps 1-based channel numbers to bank numbers
 * without using the pane.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import de.dalrero.mathdsp.mux.MuxConfig;

/**
 * An {@code OrganoPlate640xSelectionPanelFx} is the selection panel of the OrganoPlate 640x.
 */
public final class OrganoPlate640xSelectionPanelFx extends OrganoPlateSelectionPanelBase
{
    /**
     * Static, so every instance and every call of channelLabel writes into and reads from the same
     * map.
     */
    private static Map<String, Integer> indexByName = new HashMap<>();

    /**
     * Constructs a pane for a 640x OrganoPlate with contact board.
     *
     * @param locationDefault The path location of the .png file that displays the dialog when no channel is 
     * selected.
     */
    public OrganoPlate640xSelectionPanelFx(String locationDefault)
    {
        // The two -1 arguments only select the private constructor; it ignores them.
        this(locationDefault, -1, -1);
    }


    /**
     * Private constructor, used by the public constructor to instantiate the pane.
     * Adds the row and column captions around the channels.
     * 
     * @param locationDefault The path location of the .png file that displays the 
     * dialog when no channel is selected.
     * @param bit0 Not used.
     * @param bit1 Not used.
     */
    private OrganoPlate640xSelectionPanelFx(String locationDefault, int bit0, int bit1)
    {
        // 128 matches the 16 columns times 8 rows set below.
        super(128);
        scale = 1.0;
        // channelLabel, channelX, channelY and the caption loop all read columns, so it must be
        // set before any of them run.
        columns = 16;
        rows = 8;
        defaultGui = new OrganoPlateDefaultGui(this);
        ImageView img;
        if (locationDefault != null)
            if ((img = defaultGui.loadImage(locationDefault)) != null)
            {
                // The image is shown at 0.8 of its size, so a 500 px wide image becomes 400 px and
                // the preferred width becomes 410.
                int width = (int) Math.round(defaultGui.getImage().getWidth() * 2 * 0.4);
                int height = (int) Math.round(defaultGui.getImage().getHeight() * 2 * 0.4);
                this.setPrefSize(width + 10.0, height + 60.0);
                defaultGui.resizeImage(width, height);
                defaultGui.positionImage();
                this.getChildren().add(img);
            }

        // Runs whether or not the image loaded.
        defaultGui.initChannelControls();
        
        for (int c = 0; c < 128; ++c)
        {
            // Only the first 16 iterations add letter captions, one per value of c % 16, placed at
            // channelY(c) so each lines up with all channels sharing that remainder; no X is set.
            if (c < this.columns)
            {
                Label label;
                if(c == 0)
                {
                	label = new Label("B1");
                }
                else if(c==1)
                {
                	label = new Label("B2");
                }
                else if(c==2)
                {
                	label = new Label("D1");
                }
                else if(c==3)
                {
                	label = new Label("D2");
                }
                else if(c==4)
                {
                	label = new Label("F1");
                }
                else if(c==5)
                {
                	label = new Label("F2");
                }
                else if(c==6)
                {
                	label = new Label("H1");
                }
                else if(c==7)
                {
                	label = new Label("H2");
                }
                else if(c==8)
                {
                	label = new Label("J1");
                }
                else if(c==9)
                {
                	label = new Label("J2");
                }
                else if(c==10)
                {
                	label = new Label("L1");
                }
                else if(c==11)
                {
                	label = new Label("L2");
                }
                else if(c==12)
                {
                	label = new Label("N1");
                }
                else if(c==13)
                {
                	label = new Label("N2");
                }
                else if(c==14)
                {
                	label = new Label("P1");
                }
                else
                {
                	label = new Label("P2");
                }
                label.setLayoutY(this.channelY(c));
                label.setStyle("-fx-text-fill: black;");
                this.getChildren().add(label);
            }
            // True for c = 0, 16, ..., 112, giving one number caption per horizontal position,
            // placed at channelX(c).
            if (c % this.columns == 0)
            {
                String curCaption = "";
                
                // Math.floor(c) yields a double, so the division is floating point, but it is
                // exact because c is a multiple of 16: c = 48 gives 2 + 3 * 3 = 11.
                int rowCaption = (int)(2+(Math.floor(c)/this.columns)*3);
                // Pads single digits, so the captions read 02, 05 and 08 before 11.
                if (rowCaption < 10) { curCaption += "0"; }
                curCaption += rowCaption;
                Label label = new Label(curCaption);
                label.setLayoutX(this.channelX(c));
                label.setStyle("-fx-text-fill: black;");
                this.getChildren().add(label);
            }
        }
    }


    @Override
    public final String channelLabel(int index)
    {
        String label = "";
        
        // The letter part matches the captions added by the constructor, with an underscore before
        // the number.
        if(index % columns == 0) label = "B1_";
        else if (index % columns == 1) label = "B2_";
        else if (index % columns == 2) label = "D1_";
        else if (index % columns == 3) label = "D2_";
        else if (index % columns == 4) label = "F1_";
        else if (index % columns == 5) label = "F2_";
        else if (index % columns == 6) label = "H1_";
        else if (index % columns == 7) label = "H2_";
        else if (index % columns == 8) label = "J1_";
        else if (index % columns == 9) label = "J2_";
        else if (index % columns == 10) label = "L1_";
        else if (index % columns == 11) label = "L2_";
        else if (index % columns == 12) label = "N1_";
        else if (index % columns == 13) label = "N2_";
        else if (index % columns == 14) label = "P1_";
        else label = "P2_";
        
        // Integer division: index 17 gives 2 + 1 * 3 = 5, padded to 05, so the label is B2_05.
        int rowCaption = 2 + index / columns * 3;
        if (rowCaption < 10) { label += "0"; }
        label += rowCaption;

        // Only the first index stored for a label is kept, and the value is 1-based, so B2_05 maps
        // to 18.
        if (!indexByName.containsKey(label))
            indexByName.put(label, index+1);
        return label;
    }


    @Override
    public final Integer channelIndexOf(String label)
    {
        // Fills all 128 labels only when the lookup misses; an unknown or null label still returns
        // null after the fill.
        if (indexByName.get(label) == null)
            for(int i=0; i<128; ++i)
                channelLabel(i);
        return indexByName.get(label);
    }


    @Override
    public final String toString()
    {
        return new String("OrganoPlate640x");
    }


    @Override
    public final String panelTitle()
    {
        return MuxConfig.getShortLabel("ORGANO PLATE 640X");
    }


    /**
     * Calculates and returns the index of the bank that contains the input 
     * channel.
     * 
     * @return The bank index, 12 for channels not listed.
     */
    public static int bankOfChannel(int channel)
    {
        int bank;
       
        // Channels are 1-based; each listed group of four or six channels shares a bank, for
        // example channel 11 gives 6 and channel 49 gives 2, and any channel not named in a
        // condition, such as 0, 53 or 61, falls through to 12.
        if (channel == 1 ||  channel == 2 || channel == 3 || channel == 4
            || channel == 11 || channel == 12)
            bank = 6;
        else if (channel == 5 || channel == 6 || channel == 7 || channel == 8
            || channel == 13 || channel == 14)
            bank = 7;
        else if (channel == 9 || channel == 10 
            || channel == 17  || channel == 18 || channel == 19 || channel == 20)
            bank = 5;
        else if (channel == 15 || channel == 16
            || channel == 21 || channel == 22 || channel == 23 || channel == 24)
            bank = 8;
        else if (channel == 25 || channel == 26 || channel == 27 || channel == 28)
            bank = 4;
        else if (channel == 29 || channel == 30 || channel == 31 || channel == 32)
            bank = 9;
        else if (channel == 33 || channel == 34 || channel == 35 || channel == 36)
            bank = 3;
        else if (channel == 37 || channel == 38 || channel == 39 || channel == 40)
            bank = 10;
        else if (channel == 41 || channel == 42 || channel == 43 || channel == 44
            || channel == 49  || channel == 50)
            bank = 2;
        else if (channel == 45 || channel == 46 || channel == 47 || channel == 48
            || channel == 55  || channel == 56)
            bank = 11;
        else if (channel == 51 || channel == 52 
            || channel == 57  || channel == 58 || channel == 59 || channel == 60)
            bank = 1;
        else
            bank = 12;
                
        return bank;
    }


    @Override
    public final int channelX(int index)
    {
        // Each run of 16 consecutive indices shares one X; index 20 gives 57 + 94 * 1 = 151.
        return (57 + 94 * (int)Math.floor((double)index / columns));
    }


    @Override
    public final int channelY(int index)
    {
        // Y depends only on index % 16, in 31 px steps.
        int y = 24 + 31 * (index % columns);
        // Remainders above 8 get one extra pixel: index 8 gives 272, index 9 gives 24 + 279 + 1 =
        // 304.
        if (index % columns > columns / 2)
            y = 24 + 31 * (index % columns) + 1;
        
        return y;
    }


    /**
     * Returns the default layout settings of the panel.
     *
     * @return The layout settings as a double array.
     */
    @Override
    public final double[] layoutSettings()
    {
        // A new array is built on each call, so a caller changing it does not affect later calls.
        return new double[] {100, 538, 16, 112, 10};
    }
}
