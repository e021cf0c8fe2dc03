package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

import de.dalrero.mathdsp.mux.MuxConfig;

/**
 * An {@code OrganoPlateTranswellContactBoard1711SelectionPanelFx} is the selection panel
 * of the OrganoPlate Transwell with contact board 1711.
 */
public final class OrganoPlateTranswellContactBoard1711SelectionPanelFx extends OrganoPlateSelectionPanelBase
{
    /**
     * Static map shared by all instances, mapping each label to its 1-based index.
     */
    private static Map<String, Integer> indexByName = new HashMap<>();

    /**
     * Constructs a pane for a OrganoPlateTranswell with contact board 
     * 1711.
     * 
     * @param locationDefault The path location of the .png file that displays the dialog when no channel 
     * is selected. 
     */
    public OrganoPlateTranswellContactBoard1711SelectionPanelFx(String locationDefault)
    {
        this(locationDefault, -1, -1);
    }


    /**
     * Private constructor for the pane.
     * 
     * @param locationDefault The path location of the .png file that displays the dialog when no channel 
     * is selected.
     * @param bit0 Not used.
     * @param bit1 Not used.
     */
    private OrganoPlateTranswellContactBoard1711SelectionPanelFx(String locationDefault, int bit0, int bit1)
    {
        // 24 channels in 6 columns of 4.
        super(24);
        columns = 4;
        rows = 6;
        scale = 1.0;
        defaultGui = new OrganoPlateDefaultGui(this);
        ImageView img;
        if (locationDefault != null)
            if ((img = defaultGui.loadImage(locationDefault)) != null)
            {
                // The image is shown at 0.8 times its natural size (2 * 0.4), with 10 px of width
                // and 60 px of height added around it.
                int width = (int) Math.round(defaultGui.getImage().getWidth() * 2 * 0.4);
                int height = (int) Math.round(defaultGui.getImage().getHeight() * 2 * 0.4);
                this.setPrefSize(width + 10.0, height + 60.0);
                defaultGui.resizeImage(width, height);
                this.getChildren().add(img);
            }

        defaultGui.initChannelControls();
    }


    /**
     * Calculates and returns the channel label. If the indexByName HashMap
     * does not contain the label, this method adds the label as well as the
     * 1-based index. 
     * 
     * @param index The channel index.
     * @return The channel label in string format. 
     */
    @Override
    public final String channelLabel(int index)
    {

        String label;
       
        // Letters A to D follow index % 4, and the number is 1 + index / 4. For example, 5 gives
        // "B2" and 23 gives "D6".
        if(index % 4 == 0) label = "A"+(int)(1+Math.floor(index / 4));
        else if (index % 4 == 1) label = "B"+(int)(1+Math.floor(index / 4));
        else if (index % 4 == 2) label = "C"+(int)(1+Math.floor(index / 4));
        else label = "D"+(int)(1+Math.floor(index / 4));
        
        
        if (!indexByName.containsKey(label))
            indexByName.put(label, index+1);
        return label;
    }


    /**
     * Finds and returns the channel index corresponding to the input label. If the label cannot be found in the 
     * HashTable, or = null, this method creates a set of labels and returns with the HashTable populated. 
     * If the label cannot yet be found, the method returns null.
     * 
     * @param label The channel label.
     * @return The channel index.
     */
    @Override
    public final Integer channelIndexOf(String label)
    {
        // All 24 labels are built on a miss, and null is returned if the label is still absent.
        if (indexByName.get(label) == null)
            for(int i=0; i<24; ++i)
                channelLabel(i);
        return indexByName.get(label);
    }


    @Override
    public final String toString()
    {
        return new String("OrganoPlateTranswellContactBoard1711SelectionPanelFx");
    }

    
    @Override
    public final String panelTitle()
    {
        return MuxConfig.getShortLabel("ORGANO PLATE TRANSWELL 1711");
    }
    

    /**
     * Calculates the bank number of the input channel.
     * 
     * @param channel The channel, valid inputs are 1 to 24.
     * @return The bank number, 0 for other inputs.
     */
    public static int bankOfChannel(int channel)
    {
        // Stays 0 for channels outside 1 to 24; each pair of channels shares a bank.
        int bank = 0;

        if (channel == 1 || channel == 2)
            bank = 7;
        else if (channel == 3 || channel == 4)
            bank = 1;
        else if (channel == 5 || channel == 6)
            bank = 8;
        else if (channel == 7 || channel == 8)
            bank = 2;
        else if (channel == 9 || channel == 10)
            bank = 9;
        else if (channel == 11 || channel == 12)
            bank = 3;
        else if (channel == 13 || channel == 14)
            bank = 10;
        else if (channel == 15 || channel == 16)
            bank = 4;
        else if (channel == 17 || channel == 18)
            bank = 11;
        else if (channel == 19 || channel == 20)
            bank = 5;
        else if (channel == 21 || channel == 22)
            bank = 12;
        else if (channel == 23 || channel == 24)
            bank = 6;
        return bank;
    }

    // returns the horizontal distance in pixels from the panel's upper left corner.
    @Override
    public final int channelX(int index)
    {
        // Columns are 61 px apart, less 1 px per 8 indices. For example, 8 gives 42 + 122 - 1 =
        // 163.
        return 42 + 61 * (int)Math.floor(index / 4.0) - 1 * (int)Math.floor(index / (double)8);
    }


    // returns the vertical distance in pixels from the panel's upper left corner.        
    @Override
    public final int channelY(int index)
    {
        // Even and odd offsets interleave, so index % 4 values 0, 1, 2 and 3 give 36, 97, 158 and
        // 219, evenly 61 px apart.
        if(index%2 == 0)
            return 36 + 61 * (index%4);
        else 
            return 97 + 61 * ((index%4)-1);

    }    
    

    /**
     * Returns the default layout settings of the panel.
     *
     * @return The layout settings as a double array.
     */
    @Override
    public final double[] layoutSettings()
    {
        // This array has six values where the other panels return five.
        return new double[]{20, 265, 16, 112, 10, 293};
    }
}
