/*
 * JavaFX event handler that calls pdioInterfaceCommand with false; the matching settings-set
 * handler calls the same method with true instead.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Reads the PDIO interface settings.
 */
final class PdioInterfaceSettingsGetHandler
  implements EventHandler
{
  private CoM1806TestFx testFx;

  PdioInterfaceSettingsGetHandler(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.pdioInterfaceCommand(false);
  }
}
