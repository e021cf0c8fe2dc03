/*
 * JavaFX event handler that ignores the event and calls requestIoFunction on the owning test
 * window each time it fires.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class PdioIoFunctionGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioIoFunctionGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.requestIoFunction();
  }
}
