package de.dalrero.mathdsp.utility.selectionpanelsfx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

import de.dalrero.mathdsp.mux.MuxConfig;

/**
 * An {@code OrganoPlate3LaneHDContactBoard1803SelectionPanelFx} is the selection panel
 * of the 3-lane OrganoPlate with HD contact board 1803.
 */
public final class OrganoPlate3LaneHDContactBoard1803SelectionPanelFx extends OrganoPlateSelectionPanelBase
{
    /**
     * Static, so the map is shared by all instances; only the first index stored for a label is
     * kept.
     */
    private static Map<String, Integer> indexByName = new HashMap<>();

    /**
     * Constructs a pane for a 3-lane OrganoPlate with HD contact board 1803.
     *
     * @param location The path location of the .png file that displays the dialog when no channel is 
     * selected.
     */
    public OrganoPlate3LaneHDContactBoard1803SelectionPanelFx(String location)
    {
        this(location, -1, -1);
    }


    /**
     * Private constructor, used by the public constructor to instantiate the pane.
     * 
     * @param location The path location of the .png file that displays the 
     * dialog when no channel is selected.
     * @param bit0 Not used.
     * @param bit1 Not used.
     */
    private OrganoPlate3LaneHDContactBoard1803SelectionPanelFx(String location, int bit0, int bit1)
    {
        // 64 channels in 8 columns of 8.
        super(64);
        columns = 8;
        rows = 8;
        defaultGui = new OrganoPlateDefaultGui(this);
        ImageView img;
        if (location != null)
            if ((img = defaultGui.loadImage(location)) != null)
            {
                int width = (int) Math.round(defaultGui.getImage().getWidth() * 0.4);
                int height = (int) Math.round(defaultGui.getImage().getHeight() * 0.4);
                this.setPrefSize(width + 10, height + 33);
                defaultGui.resizeImage(width, height);
                this.getChildren().add(img);
            }

        defaultGui.initChannelControls();
    }


    /**
     * Calculates and returns the channel label. 
     * If the indexByName HashMap does not contain the label, this
     * method adds the label as well as the 1-based index. 
     * 
     * @param index The channel index.
     * @return The channel label in string format.
     */
    @Override
    public final String channelLabel(int index)
    {
    	// Indices 0 to 23 get a zero-padded number, since their numbers 2, 5 and 8 are single
    	// digits.
    	String str = "";
    	if(index > 23) str = "";
    	else str = "0";
        // The letter is one of B, D, F, ..., P by index % 8; the number is 2 + 3 * (index / 8).
        // For example, 0 gives "B02", 8 gives "B05", 24 gives "B11" and 63 gives "P23".
        if(index % 8 == 0) 
            str = "B"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 1)
            str = "D"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 2)
            str = "F"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 3)
            str = "H"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 4) 
            str = "J"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 5)
            str = "L"+str+(int)(2+Math.floor(index / 8) * 3);
        else if (index % 8 == 6)
            str = "N"+str+(int)(2+Math.floor(index / 8) * 3);
        else 
            str = "P"+str+(int)(2+Math.floor(index / 8) * 3); 
        
        
        if (!indexByName.containsKey(str))
            indexByName.put(str, index+1);
        return str;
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
        // All 64 labels are built on a miss, and null is returned if the label is still absent.
        if (indexByName.get(label) == null)
            for(int i=0; i<64; ++i)
                channelLabel(i);
        return indexByName.get(label);
    }


    @Override
    public final String toString()
    {
        return new String("OrganoPlate3LaneHDContactBoard1803SelectionPanelFx");
    }


    
    @Override
    public final String panelTitle()
    {
        return MuxConfig.getShortLabel("ORGANO PLATE 3LANE HD");
    }


    /**
     * Returns the bank of this platform.
     * 
     * @return Always 0.
     */
    public static int defaultBank()
    {
        int bank = 0;
     
        return bank;
    }

    // returns the horizontal distance in pixels from the panel's upper left corner.
    @Override
    public final int channelX(int index)
    {
    	// Columns are 69 px apart, less 1 px per 16 indices. For example, 8 gives 119 and 16 gives
    	// 187.
    	int x = 50 + 69 * (int)Math.floor(index / 8.0) - (int)Math.floor(index/16.0);
        return x;
    }


    // returns the vertical distance in pixels from the panel's upper left corner.
    @Override
    public final int channelY(int index)
    {
    	// Rows are 45 px apart, plus 2 px for each pair of rows. For example, 3 gives 47 + 135 + 2
    	// = 184.
    	int y = 47 + 45 * (index % 8) + 2 * (int) Math.floor(index % 8 / 2.0);
                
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
        return new double[]{8, 410, 16, 108, 7};
    }
}
