/*
 * Event handler that, for any event, calls requestInterface on the CoM1806TestFx it was given.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class PdioInterfaceDataGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioInterfaceDataGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.requestInterface();
  }
}
