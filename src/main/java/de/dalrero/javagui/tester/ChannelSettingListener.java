/*
 * Reads the selected channel and the amplitude and frequency fields, then sends an amplitude
 * command followed by a frequency command for that channel over the owner's comm link.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

final class ChannelSettingListener implements ActionListener {
  private JComboBox channelBox;
  private JTextField amplitudeField;
  private JTextField frequencyField;
  private MeasurementTester owner;
  ChannelSettingListener(MeasurementTester measurementTester, JComboBox box, JTextField field, JTextField field1) {
    owner = measurementTester;
    channelBox = box;
    amplitudeField = field;
    frequencyField = field1;
  }
  
  @Override
  public final void actionPerformed(ActionEvent evt) {
    // channel entries are shown as hex numbers
    int channel = Integer.parseInt(channelBox.getSelectedItem().toString().replaceAll("0x", ""), 16);
    double amp = Double.parseDouble(amplitudeField.getText());
    double frequ = Double.parseDouble(frequencyField.getText());
    owner.controller.getCommLink().sendCommand(owner.helper.setChannelAmplitude(channel, amp));
    owner.controller.getCommLink().sendCommand(owner.helper.setChannelFrequency(channel, frequ));
  }
}
