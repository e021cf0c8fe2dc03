/*
 * Action listener that only hides the frame it was given, leaving it intact so it can be shown
 * again; the DeviceTester argument is not kept.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class HideFrameListener implements ActionListener {
    private JFrame frame;

    HideFrameListener(DeviceTester deviceTester, JFrame frame) { this.frame = frame; }

    @Override
    public final void actionPerformed(ActionEvent arg0) { frame.setVisible(false); }
}
