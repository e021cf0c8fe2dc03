/*
 * Commits an edited table cell by finding the edited row's EisfeChannel and storing the new cell
 * value as its label.
 */
package de.dalrero.mathdsp.utility.selectionpanelsfx;

import de.dalrero.mathdsp.mathdsp.datatypes.EisfeChannel;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

final class ChannelLabelCommitHandler implements EventHandler {
    
    ChannelLabelCommitHandler(EISfe64ch1907SelectionPanelFx owner) {
    }

    @Override
    public final void handle(Event event) {
        TableColumn.CellEditEvent cellEvent = (TableColumn.CellEditEvent) event;
        
        // The edit position's row indexes the table's item list, so each item must be an
        // EisfeChannel.
        EisfeChannel channel = (EisfeChannel)cellEvent.getTableView().getItems().get(
                cellEvent.getTablePosition().getRow());
        channel.setLabel((java.lang.String)cellEvent.getNewValue());
    }
    
}
