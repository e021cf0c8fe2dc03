package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class CoM1806TestFxClosure26
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806TestFxClosure26(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  /**
   * Requests the IO function from the device; the event object is not inspected.
   */
  @Override
  public final void handle(Event event) {
    this.testFx.requestIoFunction();
  }
}
