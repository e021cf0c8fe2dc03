package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.testerSW;

import javafx.scene.image.Image;

/**
 * 32-Channel Picture with Top/Low Selection with combined top/low rows.
 *
 *
 */
public final class Op3LaneBoard4003CombinedPane extends Op3LaneBoard4003_2ChannelPane {
    /**
     * The images are static, so they are loaded once when the class loads; a missing resource then
     * fails class initialization.
     */
    private static Image notSelectedImage = new Image(testerSW.class.getResourceAsStream("icons/3Lane32CombinedNotSelected.png"));
    private static final Image bothSelectedImage = new Image(testerSW.class.getResourceAsStream("icons/3Lane32CombinedBothSelected.png"));
    private static final Image topSelectedImage = new Image(testerSW.class.getResourceAsStream("icons/3Lane32CombinedTopSelected.png"));
    private static final Image bottomSelectedImage = new Image(testerSW.class.getResourceAsStream("icons/3Lane32CombinedBottomSelected.png"));

    /**
     * Standard Constructor
     */
    public Op3LaneBoard4003CombinedPane() {
        super(notSelectedImage,
                bothSelectedImage,
                topSelectedImage,
                bottomSelectedImage);
    }

    /**
     * @return The height of the top row as factor of the total height
     */
    @Override
    protected final double getTopRatio() {
        return 0.65;
    }
}
