package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Inverts the IO direction checkboxes.
 */
final class CoM1806TestFxClosure
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806TestFxClosure(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    CoM1806TestFx.invertCheckBoxes(this.testFx.ioDirectionBoxes);
  }
}
