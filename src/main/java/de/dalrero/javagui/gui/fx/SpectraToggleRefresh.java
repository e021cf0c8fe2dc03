package de.dalrero.javagui.gui.fx;

import javafx.scene.control.RadioButton;

/**
 * Re-runs the action of the currently selected radio button.
 */
final class SpectraToggleRefresh implements Runnable {
   private SpectraAnalysisTask owner;

   SpectraToggleRefresh(SpectraAnalysisTask owner) {
      this.owner = owner;
   }

   // deselects and fires the selected radio button so its action runs again
   @Override
   public final void run() {
      // A selected RadioButton in a group ignores fire, so it is deselected first. With no toggle
      // selected, the call on null throws.
      RadioButton selectedButton;
      (selectedButton = (RadioButton)this.owner.toggleGroup.getSelectedToggle()).setSelected(false);
      selectedButton.fire();
   }
}
