/*
 * Event handler that calls sendIoFunction on its CoM1806TestFx for every event it receives,
 * whatever the event.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class PdioIoFunctionSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioIoFunctionSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.sendIoFunction();
  }
}
