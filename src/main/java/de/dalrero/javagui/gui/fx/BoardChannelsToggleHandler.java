/*
 * Reacts to a row/column toggle on the board panel by setting every channel button's selection at
 * once. It then rebuilds each queued measurement's channel set from the colors now painted on the
 * board and refreshes the controller's total duration. The panel and the controller are shared
 * with the rest of the window; this handler reads toggle states and writes channel selection and
 * measurement channels.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.utility.selectionpanelsfx.BoardSelectionPanel;
import de.dalrero.mathdsp.utility.selectionpanelsfx.OrganoPlate3LaneContactBoard6405SelectionPanelFx;

import java.util.Iterator;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

final class BoardChannelsToggleHandler
implements EventHandler {
    private BoardSelectionPanel shownBoard;
    private MeasurementWindowMimetasController controller;

    BoardChannelsToggleHandler(MeasurementWindowMimetasController measurementWindowMimetasController, BoardSelectionPanel boardSelectionPanel) {
        this.controller = measurementWindowMimetasController;
        this.shownBoard = boardSelectionPanel;
    }

    @Override
    public final void handle(Event event) {
        boolean anyUnselected;
        Color color;
        // Finds whether at least one row/column button is off. The labeled block is left at the
        // first unselected button, so anyUnselected is false only when all buttons are selected or
        // the list is empty.
        block3 : {
            Iterator<ToggleButton> iterator = this.shownBoard.getRowColButtons().iterator();
            while (iterator.hasNext()) {
                ToggleButton toggleButton;
                System.out.println("togglebutton " + (toggleButton = iterator.next()).toString() + " selected " + toggleButton.isSelected());
                if (toggleButton.isSelected()) continue;
                anyUnselected = true;
                break block3;
            }
            anyUnselected = false;
        }
        // With any button off, channels are set using the current measurement's background color;
        // when all are on, white is passed instead, and anyUnselected is the selection flag in
        // both cases.
        if (anyUnselected) {
            color = this.controller.selectedMeasurement.getBackgroundColor();
        } else {
            color = OrganoPlate3LaneContactBoard6405SelectionPanelFx.WHITE;
        }
        for (int i = 0; i < this.shownBoard.getChannelButtons().size(); ++i) {
            this.shownBoard.selectChannelWithColor(i, anyUnselected, color);
        }
        // Channel ownership is recomputed by color: each measurement in every QueuePane gets the
        // channels now painted in its own background color. This has to run after the recolor loop
        // above. Queue nodes that are not QueuePane are skipped.
        for (int i = 0; i < this.controller.getQueueNodes().size(); ++i) {
            if (!(this.controller.getQueueNodes().get(i) instanceof QueuePane)) continue;
            for (int j = 0; j < ((QueuePane)this.controller.getQueueNodes().get(i)).getMeasurements().size(); ++j) {
                QueuePane queuePane;
                MeasurementPane measurementPane = (queuePane = (QueuePane)this.controller.getQueueNodes().get(i)).getMeasurements().get(j);
                measurementPane.setChannels(this.shownBoard.getChannelsOfColor(measurementPane.getBackgroundColor()));
            }
        }
        this.controller.updateTotalDuration();
    }
}
