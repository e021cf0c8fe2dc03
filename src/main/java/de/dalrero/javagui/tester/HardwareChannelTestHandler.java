package de.dalrero.javagui.tester;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that opens the hardware channel test for the contact board type fixed when the
 * handler was created.
 */
final class HardwareChannelTestHandler
  implements EventHandler
{
  /**
   * The board type is fixed at construction, so every click opens the test for this same type.
   */
  private int typeOfContactBoard;
  private Mimetas1607TesterFx owner;
  
  HardwareChannelTestHandler(Mimetas1607TesterFx owner, int typeOfContactBoard)
  {
    this.owner = owner;
    this.typeOfContactBoard = typeOfContactBoard;
  }
  
  public final void handle(Event event)
  {
    this.owner.showHardwareChannelTest(this.typeOfContactBoard);
  }
}
