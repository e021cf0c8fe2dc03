package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class PdioInterfaceDataSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioInterfaceDataSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  /**
   * Applies the interface settings; the event object is not inspected.
   */
  @Override
  public final void handle(Event event) {
    this.testFx.sendInterfaceData();
  }
}
