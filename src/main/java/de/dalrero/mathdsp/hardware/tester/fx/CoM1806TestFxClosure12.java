package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Inverts the output state checkboxes.
 */
final class CoM1806TestFxClosure12
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806TestFxClosure12(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    CoM1806TestFx.invertCheckBoxes(this.testFx.outputStateBoxes);
  }
}
