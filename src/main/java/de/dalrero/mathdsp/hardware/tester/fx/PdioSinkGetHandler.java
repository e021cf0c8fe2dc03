package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that only forwards to requestSink on the form.
 */
final class PdioSinkGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioSinkGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  /**
   * Requests the UART Rx data sink; the event object is not inspected.
   */
  @Override
  public final void handle(Event event) {
    this.testFx.requestSink();
  }
}
