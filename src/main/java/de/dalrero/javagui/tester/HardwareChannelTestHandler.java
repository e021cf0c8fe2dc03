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
  
  HardwareChannelTestHandler(Mimetas1607TesterFx paramMimetas1607TesterFx, int paramInt)
  {
    this.owner = paramMimetas1607TesterFx;
    this.channel = paramInt;
  }
  
  public final void handle(Event paramEvent)
  {
    this.owner.showHardwareChannelTest(this.channel);
  }
}
