/*
 * JavaFX event handler that ignores the event and calls stepperRegisterCommand on the owning test
 * window each time it fires.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class StepperRegisterSendHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  StepperRegisterSendHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.stepperRegisterCommand();
  }
}
