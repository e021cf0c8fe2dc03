/*
 * Passes itself, with its package-visible owner and label, to each new LabelFlashThread; threads
 * from earlier actions keep running.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Listener that starts a new LabelFlashThread on every action.
 */
final class LabelFlashListener implements ActionListener {
  final MeasurementTester owner;
  final JLabel label;

  LabelFlashListener(MeasurementTester owner, JLabel label) {
    this.owner = owner;
    this.label = label;
  }

  public final void actionPerformed(ActionEvent ae) {
    new LabelFlashThread(this).start();
  }
}
