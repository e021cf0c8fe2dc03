package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;

/**
 * Sets every IO direction checkbox to the state of the "all" toggle.
 */
final class GpioDirectionAllHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;
  private ToggleButton toggle;

  GpioDirectionAllHandler(CoM1806TestFx testFx, ToggleButton toggle)
  {
    this.testFx = testFx;
    this.toggle = toggle;
  }

  @Override
  public final void handle(Event event) {
    // The toggle's state is read at click time, so every direction box follows its current
    // selection.
    CoM1806TestFx.setCheckBoxes(this.toggle.isSelected(), this.testFx.ioDirectionBoxes);
  }
}
