package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that sends the NTC Rn get command through the owning test window.
 */
final class CoM1806NtcRnGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806NtcRnGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    // Only the opcode differs between these NTC handlers; ntcCommand in the owner does the rest.
    this.testFx.ntcCommand(CoM1806TestFx.getNtcRnOpcode);
  }
}
