package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Reads the selected low side switch (get op 0x80, the set op plus 128).
 */
final class LowSideSwitchGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  LowSideSwitchGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    // Passes only the op code; which switch is read comes from the owner's selection.
    this.testFx.lowSideSwitchCommand(0x80);
  }
}
