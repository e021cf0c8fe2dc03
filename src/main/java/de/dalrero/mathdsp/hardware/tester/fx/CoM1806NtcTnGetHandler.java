package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that sends the NTC Tn get command through the owning test window.
 */
final class CoM1806NtcTnGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806NtcTnGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    // Same path as the Tn set handler, differing only in the opcode passed.
    this.testFx.ntcCommand(CoM1806TestFx.getNtcTnOpcode);
  }
}
