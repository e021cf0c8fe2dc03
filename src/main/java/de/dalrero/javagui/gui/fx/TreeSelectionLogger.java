/*
 * Prints each newly selected tree item to standard output, skipping a cleared selection (null) and
 * a change whose new item is the same instance as the old one. The analyzer argument is ignored.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

	/**
	 * Logs newly selected tree items
	 */
	final class TreeSelectionLogger implements ChangeListener {
		
		TreeSelectionLogger(Analyzer analyzer) {
		}
		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
			TreeItem<String> old = (TreeItem<String>) oldValue, cur = (TreeItem<String>) newValue;
			if (cur != null && cur != old) {
				System.out.println("Newly selected Item : " + cur.toString());
			}
		}
	}
