package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

	/**
	 * Turns repeats on or off with the "Show repeats" item; turning them on clears the
	 * "New project" item.
	 */
	final class RepeatsToggleHandler implements EventHandler {
		
		private CheckMenuItem newProjectItem;
        private Analyzer analyzer;
		
		RepeatsToggleHandler(Analyzer analyzer, CheckMenuItem newProjectItem) {
			this.analyzer = analyzer;
			this.newProjectItem = newProjectItem;
		}
		@Override
		public final void handle(Event event) {
			// Checking the show repeats item enables repeats and clears the new project item, so
			// only one of them stays selected.
			if(analyzer.showRepeatsMenuItem.isSelected()) {
				analyzer.repeatDisabled = false;
				newProjectItem.setSelected(false);
			} else {
				analyzer.repeatDisabled = true;
			}
			// The combo box is disabled exactly when repeats are off.
			analyzer.repeatComboBox.setDisable(analyzer.repeatDisabled);
			if (analyzer.repeatDisabled == true) {
				// Without repeats the setup count comes from newProjectSetups, and the panel hides
				// unless keepPanelVisible is set.
				analyzer.maxSetups = analyzer.newProjectSetups.length;
				// keepPanelVisible is static, so it is shared by all Analyzer instances.
				if (Analyzer.keepPanelVisible == false) {
					analyzer.setupPanel.setVisible(false);
				}
			} else {
				analyzer.maxSetups = analyzer.setupLists.length;
				// Turning repeats on always shows the panel, whatever keepPanelVisible is.
				analyzer.setupPanel.setVisible(true);
			}

			// The progress bar maximum follows the setup count chosen above, and the selection
			// restarts at the first row.
			analyzer.measurementPanel.getProgressBar().setMaximum(analyzer.maxSetups);
			// The reset runs after maxSetups has changed, so it starts at the first row of
			// whichever list now applies.
			analyzer.setSetupIndex(0);
		}
	}
