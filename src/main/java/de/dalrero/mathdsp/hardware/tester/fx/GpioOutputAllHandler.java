package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ToggleButton;

/**
 * Sets every output state checkbox to the state of the "all" toggle.
 */
final class GpioOutputAllHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;
  private ToggleButton toggle;

  GpioOutputAllHandler(CoM1806TestFx testFx, ToggleButton toggle)
  {
    this.testFx = testFx;
    this.toggle = toggle;
  }

  @Override
  public final void handle(Event event) {
    // The toggle's current selection is passed on each click, setting all output boxes to match.
    CoM1806TestFx.setCheckBoxes(this.toggle.isSelected(), this.testFx.outputStateBoxes);
  }
}
