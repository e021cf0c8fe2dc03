/*
 * Prints the tree view's selected item when the mouse event is a double click. Single clicks and
 * an empty selection do nothing, and the analyzer argument is not kept.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;

	/**
	 * Listener for treeView
	 */
	final class TreeDoubleClickHandler implements EventHandler {
		
		private TreeView treeView;
		
		TreeDoubleClickHandler(Analyzer analyzer, TreeView treeView) {
			this.treeView = treeView;
			}
		@Override
		public final void handle(Event event){
			// Any event other than a MouseEvent fails this cast with ClassCastException.
			MouseEvent mouseEvent = (MouseEvent) event;
			if (mouseEvent.getClickCount() == 2) {
				TreeItem<String> item = (TreeItem<String>) treeView.getSelectionModel().getSelectedItem();
				if (item != null) {
					System.out.println("Double clicked item : " + item.toString() );
				}
			}
		}
	}
