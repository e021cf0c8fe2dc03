/*
 * JavaFX event handler that ignores the event and asks the owning test window to write its IO
 * directions.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class GpioDirectionSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  GpioDirectionSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.writeIoDirections();
  }
}
