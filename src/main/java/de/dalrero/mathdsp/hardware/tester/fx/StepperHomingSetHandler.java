/*
 * Event handler that, for each event, calls stepperMotorCommand on its CoM1806TestFx with a new
 * one-element array holding CoM1806TestFx.stepperHomingOpcode.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Sends the homing settings of the selected stepper motor.
 */
final class StepperHomingSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  StepperHomingSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.stepperMotorCommand(new int[] {CoM1806TestFx.stepperHomingOpcode});
  }
}
