/*
 * JavaFX event handler that ignores the event it receives and calls the owning test window's
 * analogVoltageCommand with the shared getVoltageOpcode constant.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Reads the selected analog voltage input.
 */
final class AnalogVoltageGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  AnalogVoltageGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.analogVoltageCommand(CoM1806TestFx.getVoltageOpcode);
  }
}
