package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Sends the command text of the contact board panel, falling back to the default panel only when
 * the board type is 100.
 */
final class Mimetas1607TesterFxClosure7
  implements EventHandler
{
  private OrganoPlateDevice device;
  private int typeContactBoard;
  private Mimetas1607TesterFx owner;
  
  Mimetas1607TesterFxClosure7(Mimetas1607TesterFx paramMimetas1607TesterFx, OrganoPlateDevice paramOrganoPlateDevice, int paramInt)
  {
    this.owner = paramMimetas1607TesterFx;this.device = paramOrganoPlateDevice;this.typeContactBoard = paramInt;
  }
  
  public final void handle(Event paramEvent)
  {
    int[] arrayOfInt = null;
    if (this.owner.selectionPanel != null) {
      arrayOfInt = OrganoPlateDevice.parseCommand(this.owner.selectionPanel.getCommandText());
    } else if (this.typeContactBoard == 100) {
      arrayOfInt = OrganoPlateDevice.parseCommand(this.owner.testadapterPanel.getCommandText());
    }
    // A null or empty parse result means the text could not be turned into a command, so the user
    // gets an error dialog.
    if ((arrayOfInt != null) && (arrayOfInt.length != 0)) {
      this.owner.controller.getCommLink().sendCommand(arrayOfInt);
    } else {
      this.owner.showDialog("Error: Command could not be created. Command is only for one channel implemented.", "Error", null);
    }
  }
}
