package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that only forwards to sendInterfaceData on the form.
 */
final class PdioInterfaceDataSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioInterfaceDataSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  /**
   * Sends the interface data; the event object is not inspected.
   */
  @Override
  public final void handle(Event event) {
    this.testFx.sendInterfaceData();
  }
}
