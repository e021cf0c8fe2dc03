/*
 * When the event fires, the handler builds a channel bit mask from a list of checkboxes and stores
 * it in the owner's channelMask. It then starts time-data streaming.
 */
package de.dalrero.javagui.tester;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;

final class TimeDataStartHandler
  implements EventHandler
{
  private int checkBoxCount;
  private List checkBoxes;
  private Mimetas1607TesterFx owner;
  
  TimeDataStartHandler(Mimetas1607TesterFx owner, int checkBoxCount, List checkBoxes)
  {
    this.owner = owner;
    // The count is always 24, so the list must hold at least 24 checkboxes, or get throws
    // IndexOutOfBoundsException.
    this.checkBoxCount = 24;
    this.checkBoxes = checkBoxes;
  }
  
  public final void handle(Event event)
  {
    System.out.println("start time data button was pushed");
    // The mask is cleared first so that boxes deselected since the last start no longer count.
    this.owner.channelMask = 0;
    for (int i = 0; i < this.checkBoxCount; i++) {
      if (((CheckBox)this.checkBoxes.get(i)).isSelected()) {
        // Box i sets bit i. For example, boxes 0 and 2 selected give a mask of 5.
        this.owner.channelMask |= 1 << i;
      }
    }
    this.owner.startTimeDataStreaming();
  }
}
