/*
 * Describes a 32-channel plate as 8 rows of 4 columns: each channel's lane letter comes from its
 * column, its number from its row, and its checkbox sits on a fixed pixel grid. The constructor
 * scales the plate image, lets OrganoPlateDefaultGui build checkboxes and buttons from channelX,
 * channelY and layoutSettings, then adds lane and number labels. channelLabel also fills a static
 * name-to-number map that channelIndexOf reads.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.mux.MuxConfig;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public final class OrganoPlateUniflow2LaneSelectionPanelFx extends OrganoPlateSelectionPanelBase {
    /**
     * Shared by all instances; it maps a label such as F_04 to its 1-based channel number and is
     * filled lazily by channelLabel.
     */
    private static Map<String, Integer> channelNumbers = new HashMap<>();

    public OrganoPlateUniflow2LaneSelectionPanelFx(String imageLocation) {
        this(imageLocation, -1, -1);
    }

    /**
     * columns, rows and defaultGui are set before initChannelControls, because the helper reads
     * the grid size and channel count from this panel.
     */
    private OrganoPlateUniflow2LaneSelectionPanelFx(String imageLocation, int x, int y) {
        super(32);
        columns = 4;
        rows = 8;
        scale = 5.7e-3;
        defaultGui = new OrganoPlateDefaultGui(this);
        ImageView imageView;
        if (imageLocation != null && (imageView = defaultGui.loadImage(imageLocation)) != null) {
            // Scales the image by 0.8 in each direction: a 500 x 300 image becomes 400 x 240, and
            // the panel adds 10 pixels of width and 60 of height.
            int prefWidth = (int) Math.round(defaultGui.getImage().getWidth() * 2.0 * 0.4);
            int prefHeight = (int) Math.round(defaultGui.getImage().getHeight() * 2.0 * 0.4);
            setPrefSize(prefWidth + 10., prefHeight + 60.);
            defaultGui.resizeImage(prefWidth, prefHeight);
            defaultGui.positionImage();
            this.getChildren().add(imageView);
        }
        defaultGui.initChannelControls();
        // Lane letters along the first column, well numbers along the top
        for (int i = 0; i < 32; ++i) {
            Label label;
            String prefix;
            // Indices 0 to 3 are one per lane, so their Y positions give one letter label per
            // lane.
            if (i < this.columns) {
                if(i==0)label = new Label("B");
                else if (i==1)label = new Label("F");
                else if (i==2)label = new Label("J");
                else  label = new Label("N");
                label.setLayoutY(this.channelY(i));
                label.setStyle("-fx-text-fill: black;");
                this.getChildren().add(label);
            }
            // At each row start (i = 0, 4, ..., 28) the label shows 1 + row * 3, padded with a
            // zero below 10: i = 4 gives 04 and i = 28 gives 22, placed at that row's X.
            if (i % this.columns == 0) {
                String string = "";
                int number;
                if((number=1+i / this.columns * 3)  < 10) {
                    string = "0";
                }
                prefix = string + number;
                (label = new Label(prefix)).setLayoutX(this.channelX(i));
                label.setStyle("-fx-text-fill: black;");
                this.getChildren().add(label);
            }
        }

    }

    @Override
    public final String channelLabel(int channel) {
        String name;
        // The column (channel % 4) picks the letter and the row (channel / 4) picks the number 1 +
        // 3 * row. Channel 5 is column 1, row 1, so it becomes F_04 and is stored as 6; only the
        // first mapping for a name is kept.
        if (channel % columns == 0) {
            name = "B_";
        } else if (channel % columns == 1) {
            name = "F_";
        } else if (channel % columns == 2) {
            name = "J_";
        } else {
            name = "N_";
        }
        int number;
        if((number=1+ (channel / columns) * 3) < 10) {
            name+= "0";
        }
        name = name + number;
        if (!channelNumbers.containsKey(name)) {
            channelNumbers.put(name, channel + 1);
        }
        return name;
    }

    @Override
    public final Integer channelIndexOf(String name) {
        // Labels all 32 channels to fill the shared map when the name is unknown. Returns the
        // 1-based channel number, or null for names that are still unknown.
        if (channelNumbers.get(name) == null) {
            for(int i=0; i < 32; ++i) {
                this.channelLabel(i);
            }
        }
        return channelNumbers.get(name);
    }

    @Override
    public final String toString() {
        return new String("OrganoPlateUniflow2_2307");
    }

    @Override
    public final String panelTitle() {
        return MuxConfig.getShortLabel("ORGANO PLATE 2LANE");
    }

    // Maps a 1-based channel number to its bank
    public static int bankForChannel(int channel) {

        // The chained conditionals test the channel against fixed sets, so channel 7 yields 7.
        // Anything outside those sets, including 31, 32, 0 and negatives, falls through to 12.
        return (channel == 1 || channel == 2) ? 6 :
                ((channel == 3 || channel == 4 || channel == 7) ? 7 :
                        ((channel == 5 || channel == 6) ? 5 :
                                ((channel == 8 || channel == 11 || channel == 12) ? 8 :
                                        ((channel == 9 || channel == 10 || channel == 13) ? 4 :
                                                ((channel == 14 || channel == 17 || channel == 18) ? 3 :
                                                        ((channel == 15 || channel == 16 || channel == 19) ? 9 :
                                                                ((channel == 20 || channel == 23 || channel == 24) ? 10 :
                                                                        ((channel == 21 || channel == 22 || channel == 25) ? 2 :
                                                                                ((channel == 26 || channel == 29 || channel == 30) ? 1 :
                                                                                        ((channel == 27 || channel == 28) ? 11 : 12))))))))));
    }

    @Override
    public final int channelX(int channelIndex) {
        // The four channels of one index row share an X, so index rows appear side by side on
        // screen: channel 5 (row 1) is at 58 + 94 = 152.
        return 58 + 94 * (int) Math.floor((double) channelIndex / columns);
    }

    @Override
    public final int channelY(int channelIndex) {
        // The lane sets Y in 31-pixel steps from 24; only lane 3 (above columns / 2 = 2) gets an
        // extra pixel, giving 24, 55, 86 and 118.
        int y = 24 + 31 * (channelIndex % columns);
        if (channelIndex % columns > columns / 2) {
            y++;
        }
        return y;
    }

    @Override
    public final double[] layoutSettings() {
        // With no sixth value, all five buttons share Y 180 at a stride of 112 + 10 = 122,
        // starting at X 100.
        return new double[]{100.0, 180.0, 16.0, 112.0, 10.0};
    }
}
