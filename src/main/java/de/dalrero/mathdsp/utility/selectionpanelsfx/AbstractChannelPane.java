/*
 * Defines what every channel-selection pane built on an AnchorPane must provide: picture sizing,
 * copying and syncing toggle-button selection, refreshing buttons, per-button colours and
 * mouse-state updates. Subclasses implement all of it except the default colour, which this class
 * keeps.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * Superclass of all channel panes; offers an abstraction
 *
 */
public abstract class AbstractChannelPane extends AnchorPane {
    /**
     * Starts as white; subclasses may reassign it, and getDefaultColor returns whatever it holds
     * when called.
     */
    protected Color defaultColor = Color.WHITE;

    public abstract void setPictureHeight(double value);
    public abstract void setPictureWidth(double value);

    public abstract void copySelection(ToggleButton sourceButton);
    public abstract void syncFromButton(ToggleButton button);
    public abstract void refreshButtons();
    public abstract ToggleButton getTopBigToggle();

    public abstract Color getChannelColor(ToggleButton button);
    public abstract void setChannelColor(ToggleButton button, Color color);
    public abstract void updateMouseState(boolean value, boolean isSelected);

    public final Color getDefaultColor() {
        return defaultColor;
    }
}
