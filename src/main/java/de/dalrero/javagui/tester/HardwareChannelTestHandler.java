package de.dalrero.javagui.tester;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Button handler that selects the channel fixed when the handler was created.
 */
final class HardwareChannelTestHandler
  implements EventHandler
{
  private int channel;
  private Mimetas1607TesterFx owner;
  
  HardwareChannelTestHandler(Mimetas1607TesterFx owner, int channel)
  {
    this.owner = owner;
    this.channel = channel;
  }
  
  public final void handle(Event event)
  {
    this.owner.showHardwareChannelTest(this.channel);
  }
}
