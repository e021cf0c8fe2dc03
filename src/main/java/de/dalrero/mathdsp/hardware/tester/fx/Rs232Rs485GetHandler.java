/*
 * Event handler that calls rs232Rs485Command with the argument false on its CoM1806TestFx for
 * every event it receives.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Reads the RS232/RS485 function chosen in the dialog.
 */
final class Rs232Rs485GetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  Rs232Rs485GetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.rs232Rs485Command(false);
  }
}
