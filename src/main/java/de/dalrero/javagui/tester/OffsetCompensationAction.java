/*
 * Asks through an option dialog which compensation step to run, with the second button
 * preselected.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class OffsetCompensationAction
	implements ActionListener
{
  private MeasurementTester owner;
  OffsetCompensationAction(final MeasurementTester owner) {
    this.owner = owner;
  }

  public final void actionPerformed(final ActionEvent actionEvent) {
    final String[] options = new String[] {
      "reset Compensation", "compensate"
    };
    final int option = JOptionPane.showOptionDialog(null, "OffsetCompensation", "", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
    // Index 0 (the first button) calls saveCompensation and index 1 starts startDacCalibration;
    // closing the dialog returns -1 and does nothing.
    if (option == 0) {
      this.owner.saveCompensation();
      return;
    }
    if (option == 1) {
      this.owner.startDacCalibration();
    }
  }
}
