/*
 * Button handler that asks the owning CoM1806TestFx window to read the input states; it keeps no
 * state of its own.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class GpioInputGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  GpioInputGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.readInputStates();
  }
}
