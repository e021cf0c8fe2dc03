package de.dalrero.javagui.gui.fx;

import javafx.scene.control.RadioButton;

final class NoiseToggleRefresh
  implements Runnable
{
  private NoiseAnalysisTask task;
  
  NoiseToggleRefresh(NoiseAnalysisTask task)
  {
    this.task = task;
  }
  
  /**
   * Clearing the selection first makes fire() select it again, which triggers its handlers even
   * though it was already selected.
   */
  @Override
  public final void run()
  {
    // re-fire the selected button so the view picks up the new values
    RadioButton selectedButton = (RadioButton)task.toggleGroup.getSelectedToggle();
    selectedButton.setSelected(false);
    selectedButton.fire();
  }
}
