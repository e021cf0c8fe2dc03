/*
 * Any action clears the tester's measuring flag, which ends loops that poll it, such as
 * ProgressUpdateThread's.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StopFlagListener implements ActionListener {
  private MeasurementTester owner;

  StopFlagListener(MeasurementTester owner) {
    this.owner = owner;
  }

  public final void actionPerformed(ActionEvent ae) {
    owner.measuring = false;
  }
}
