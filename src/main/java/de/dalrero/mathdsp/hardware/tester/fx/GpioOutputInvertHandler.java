/*
 * JavaFX event handler that ignores the event and passes the owning window's outputStateBoxes to
 * the static invertCheckBoxes helper on each firing.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Inverts the output state checkboxes.
 */
final class GpioOutputInvertHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  GpioOutputInvertHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    CoM1806TestFx.invertCheckBoxes(this.testFx.outputStateBoxes);
  }
}
