/*
 * Sends a bench command built from the current values of three combo boxes whenever the event
 * fires. Bench and channel are read as Integer values and the port as a String.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.OrganoPlateDevice;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

final class BenchCommandHandler
  implements EventHandler
{
  private OrganoPlateDevice device;
  private ComboBox benchBox;
  private ComboBox channelBox;
  private ComboBox portBox;
  private Mimetas1607TesterFx owner;
  
  BenchCommandHandler(Mimetas1607TesterFx owner, OrganoPlateDevice device, ComboBox benchBox, ComboBox channelBox, ComboBox portBox)
  {
    this.owner = owner;this.device = device;this.benchBox = benchBox;this.channelBox = channelBox;this.portBox = portBox;
  }
  
  public final void handle(Event event)
  {
    // Each box must hold a value when the event fires, because an empty box returns null and the
    // intValue or toString call then throws NullPointerException.
    this.owner.controller.getCommLink().sendCommand(OrganoPlateDevice.buildBenchCommand(((Integer)this.benchBox.getValue()).intValue(), ((Integer)this.channelBox.getValue()).intValue(), ((String)this.portBox.getValue()).toString()));
  }
}
