/*
 * JavaFX event handler that calls pdioInterfaceCommand with true; the matching settings-get
 * handler calls the same method with false instead.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Sends the PDIO interface settings.
 */
final class PdioInterfaceSettingsSetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioInterfaceSettingsSetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.pdioInterfaceCommand(true);
  }
}
