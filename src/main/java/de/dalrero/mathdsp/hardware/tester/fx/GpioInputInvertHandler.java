/*
 * Button handler that passes the owning window's input checkbox list to the static
 * invertCheckBoxes; the window is used only for that list.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Inverts the input state checkboxes.
 */
final class GpioInputInvertHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  GpioInputInvertHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    CoM1806TestFx.invertCheckBoxes(this.testFx.inputStateBoxes);
  }
}
