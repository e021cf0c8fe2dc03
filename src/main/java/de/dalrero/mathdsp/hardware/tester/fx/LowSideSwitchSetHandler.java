package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Switches the selected low side switch on or off (set op 0).
 */
final class LowSideSwitchSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  LowSideSwitchSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    // Op 0 is the set form; the get handler passes 0x80 for the same switch.
    this.testFx.lowSideSwitchCommand(0);
  }
}
