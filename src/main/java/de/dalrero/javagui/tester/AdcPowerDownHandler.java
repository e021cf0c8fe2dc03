package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that sends the ADC disable command (buildAdcEnableCommand(false)) over the owner's
 * device connection.
 */
final class AdcPowerDownHandler
  implements EventHandler
{
  /**
   * Kept only as a constructor argument; handle builds its command without it.
   */
  private OrganoPlateDevice device;
  private Mimetas1607TesterFx owner;
  
  AdcPowerDownHandler(Mimetas1607TesterFx owner, OrganoPlateDevice device)
  {
    this.owner = owner;
    
    this.device = device;
  }
  
  /**
   * Runs on the JavaFX application thread, so any wait inside sendCommand holds up the UI.
   */
  public final void handle(Event event)
  {
    // The command is built statically, so the device given to the constructor is never used.
    this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildAdcEnableCommand(false));
    // Printed once sendCommand returns; it logs that the command was issued, not its result.
    System.out.println("ADC power down");
  }
}
