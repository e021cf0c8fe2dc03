/*
 * Ignores the event details and passes itself to each new LabelBlinkThread, giving it the
 * package-visible owner and label; earlier threads are not stopped.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Listener that starts a new LabelBlinkThread on every action.
 */
final class LabelBlinkListener implements ActionListener {
  final MeasurementTester owner;
  final JLabel label;

  LabelBlinkListener(MeasurementTester owner, JLabel label) {
    this.owner = owner;
    this.label = label;
  }

  public final void actionPerformed(ActionEvent ae) {
    new LabelBlinkThread(this, "action").start();
  }
}
