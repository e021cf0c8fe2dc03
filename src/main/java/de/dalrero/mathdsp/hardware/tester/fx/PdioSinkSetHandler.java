package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that only forwards to sendSink on the form.
 */
final class PdioSinkSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioSinkSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  /**
   * Sends the UART Rx data sink; the event object is not inspected.
   */
  @Override
  public final void handle(Event event) {
    this.testFx.sendSink();
  }
}
