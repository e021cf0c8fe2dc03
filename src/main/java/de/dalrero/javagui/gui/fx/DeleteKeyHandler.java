/*
 * Forwards a Delete key press on a tree view to owner.deleteItem for the tree's currently selected
 * item.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class DeleteKeyHandler implements EventHandler {
    private TreeView treeView;
    private Analyzer owner;

    DeleteKeyHandler(final Analyzer owner, final TreeView treeView) {
        this.owner = owner;
        this.treeView = treeView;
    }

    @Override
    public final void handle(final Event event) {
        // Meant to be registered for key events only, since any other event type makes this cast
        // throw ClassCastException.
        final KeyEvent keyEvent = (KeyEvent)event;
        final TreeItem selectedItem;
        // Both conditions must hold: with no selection, or with any key other than DELETE, the
        // event is ignored and not consumed.
        if ((selectedItem = (TreeItem) this.treeView.getSelectionModel().getSelectedItem()) != null && keyEvent.getCode().equals(KeyCode.DELETE)) {
            System.out.println("Delete key pressed on : " + selectedItem.toString());
            this.owner.deleteItem(selectedItem);
        }
    }
}
