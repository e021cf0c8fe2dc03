package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

import de.dalrero.mathdsp.mux.MuxConfig;

/**
 * A {@code OrganoPlate2LaneContactBoard1701SelectionPanelFx} is the selection panel
 * of the OrganoPlate 2-lane contact board 1701.
 */
public final class OrganoPlate2LaneContactBoard1701SelectionPanelFx extends OrganoPlateSelectionPanelBase
{
    /**
     * Static, so every instance of this board shares one label-to-index map, and the first index
     * stored for a label is kept.
     */
    private static Map<String, Integer> indexByName = new HashMap<>();

    /**
     * Constructs a pane for an OrganoPlate2LaneContactBoard 1701 board.
     * 
     * @param locationDefault The path location of the .png file that displays the dialog when no channel 
     * is selected. 
     */
    public OrganoPlate2LaneContactBoard1701SelectionPanelFx(String locationDefault)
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
    private OrganoPlate2LaneContactBoard1701SelectionPanelFx(String locationDefault, int bit0, int bit1)
    {
        // 96 channels, laid out as 16 per column over 6 columns.
        super(96);
        scale = 0.00775;
        columns = 16;
        rows = 6;
        defaultGui = new OrganoPlateDefaultGui(this);
        ImageView img;
        if (locationDefault != null)
            if ((img = defaultGui.loadImage(locationDefault)) != null)
            {
                // The image is shown at 40% of its natural size; the preferred size adds 10 px of
                // width and 33 px of height around it.
                int width = (int) Math.round(defaultGui.getImage().getWidth() * 0.4);
                int height = (int) Math.round(defaultGui.getImage().getHeight() * 0.4);
                this.setPrefSize(width + 10, height + 33);
                defaultGui.resizeImage(width, height);
                this.getChildren().add(img);
            }

        // Channel controls are set up last, even when no image was loaded, so the pane still has
        // its controls.
        defaultGui.initChannelControls();
    }


    /**
     * Calculates and returns the channel label. If the indexByName HashMap does
     * not contain the label, this method adds the label as well as the 1-based index. 
     * 
     * @param index The channel index.
     * @return The channel label in string format. 
     */
    @Override
    public final String channelLabel(int index)
    {
        // The letter cycles A to P over each group of 16 indices; the number is 3, 7, 11, ... per
        // group. For example, 0 gives "A03", 16 gives "A07", 32 gives "A11" and 95 gives "P23".
        String label = String.valueOf((char)(65 + (index) % 16));
        if(index < 32)
        {
            // Below index 32 the number is one digit, so it is zero-padded to keep labels two
            // digits long.
            label += "0"+(int)(3+Math.floor(index / 16) * 4);
        }
        else 
        {

            label += (int)(3+Math.floor(index / 16) * 4);
        }
        
        // The index is stored 1-based, so "A03" maps to 1.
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
        // When the label is unknown, all 96 labels are built once to fill the map; a label that is
        // still missing gives null.
        if (indexByName.get(label) == null)
            for(int i=0; i<96; ++i)
                channelLabel(i);
        return indexByName.get(label);
    }


    @Override
    public final String toString()
    {
        return new String("OrganoPlate2LaneContactBoard1701SelectionPanelFx");
    }

    
    @Override
    public final String panelTitle()
    {
        return MuxConfig.getShortLabel("ORGANO PLATE 2LANE");
    }
    

    /**
     * Calculates and returns the index of the bank that contains the input channel.
     * 
     * @param channel The channel, valid inputs are 1 to 96.
     * @return The bank number, 0 for other inputs.
     */
    public static int bankOf(int channel)
    {
        // Each run of 8 consecutive 1-based channels maps to one bank; channels outside 1 to 96
        // give 0.
        int bank;
        
        if (channel > 0 && channel <= 8)
            bank = 7;
        else if (channel >= 9 && channel <= 16)
            bank = 1;
        else if (channel >= 17 && channel <= 24)
            bank = 8;
        else if (channel >= 25 && channel <= 32)
            bank = 2;
        else if (channel >= 33 && channel <= 40)
            bank = 9;
        else if (channel >= 41 && channel <= 48)
            bank = 3;
        else if (channel >= 49 && channel <= 56)
            bank = 10;
        else if (channel >= 57 && channel <= 64)
            bank = 4;
        else if (channel >= 65 && channel <= 72)
            bank = 11;
        else if (channel >= 73 && channel <= 80)
            bank = 5;
        else if (channel >= 81 && channel <= 88)
            bank = 12;
        else if (channel >= 89 && channel <= 96)
            bank = 6;
        else
            bank = 0;
        
        return bank;
    }

    // returns the horizontal distance in pixels from the panel's upper left corner.
    @Override
    public final int channelX(int index)
    {
            // Column step is 95 px per group of 16, less 1 px for each 32 indices. For example, 16
            // gives 167 and 32 gives 261.
            return 72 + 95 * (index/16) - 1 * (int)Math.floor(index / 32.0);
    }


    // returns the vertical distance in pixels from the panel's upper left corner.        
    @Override
    public final int channelY(int index)
    {
            // The modulo applies to index/2, so the row offset shrinks by 1 px for every second
            // row. For example, 3 gives 28 + 72 - 1 = 99.
            return 28 + 24 * (index % 16) - 1 * (index / 2 ) % 8;
    }    
    

    /**
     * Returns the default layout settings of the panel.
     *
     * @return The layout settings as a double array.
     */
    @Override
    public final double[] layoutSettings()
    {
        return new double[]{8, 410, 16, 112, 7};
    }
}
