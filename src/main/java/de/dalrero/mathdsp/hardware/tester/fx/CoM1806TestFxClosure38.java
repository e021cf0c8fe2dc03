package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Sends the PDIO interface settings.
 */
final class CoM1806TestFxClosure38
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806TestFxClosure38(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.pdioInterfaceCommand(true);
  }
}
