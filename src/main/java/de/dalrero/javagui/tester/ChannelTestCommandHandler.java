package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Sends the channel test command for the channel selected on the contact board panel, falling back
 * to the test adapter panel only when the board type is 100.
 */
final class ChannelTestCommandHandler
  implements EventHandler
{
  private OrganoPlateDevice device;
  private int typeContactBoard;
  private Mimetas1607TesterFx owner;
  
  ChannelTestCommandHandler(Mimetas1607TesterFx owner, OrganoPlateDevice device, int typeContactBoard)
  {
    this.owner = owner;this.device = device;this.typeContactBoard = typeContactBoard;
  }
  
  public final void handle(Event event)
  {
    // Stays null when there is no selection panel and the board type is not 100, which leads to
    // the error dialog.
    int[] command = null;
    // The selection panel takes precedence whenever it exists, whatever typeContactBoard is.
    if (this.owner.selectionPanel != null) {
      command = OrganoPlateDevice.buildChannelTestCommand(this.owner.selectionPanel.getSelectedChannels());
    } else if (this.typeContactBoard == 100) {
      command = OrganoPlateDevice.buildChannelTestCommand(this.owner.testadapterPanel.getSelectedChannels());
    }
    // A null or empty result means no command could be built (not exactly one channel selected),
    // so the user gets an error dialog.
    if ((command != null) && (command.length != 0)) {
      this.owner.controller.getCommLink().sendCommand(command);
    } else {
      this.owner.showDialog("Error: Command could not be created. Command is only for one channel implemented.", "Error", null);
    }
  }
}
