/*
 * Opens a small Swing window that shows the host of the current Ethernet transceiver above OK and
 * Cancel buttons. OK starts a BootLoaderTestThread built from this thread, that host and the
 * window, and Cancel only sets the cancelled flag. run returns once the listeners are attached, so
 * both buttons act later on the event thread.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class BootLoaderDialogThread extends Thread {
	/**
	 * Starts false and becomes true only through the Cancel button; nothing here resets it.
	 */
	boolean cancelled = false;

	BootLoaderDialogThread(DeviceTester deviceTester, String name) { super(name); }

	@Override
	public final void run() {
		JFrame frame = new JFrame("BootLoader Test");
		JButton confirmBtn = new JButton("OK");
		JButton declineBtn = new JButton("Cancel");
    	// Both casts require the link's transceiver to be an EthernetConnection, or a
    	// ClassCastException ends this thread before the window is shown.
    	String ip = ((EthernetConnection)DeviceTester.controller.getCommLink().getTransceiver()).getHost();
    	final JTextField ipAdressField = new JTextField(((EthernetConnection)DeviceTester.controller.getCommLink().getTransceiver()).getHost());
        frame.setSize(250, 125);
        JPanel panel;
        MathDspUtils.addToGridBag((panel = new JPanel(new GridBagLayout())), ipAdressField, 0, 1, 2, 1, 1.0D, 1.0D,
             GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(panel, confirmBtn, 0, 2);
        MathDspUtils.addToGridBag(panel, declineBtn, 1, 2);
        frame.setContentPane(panel);
        frame.setVisible(true);
        frame.toFront();
        // Receives the host read when the dialog opened, not whatever is later typed into the text
        // field. The thread object is created once, so only the first OK click can start it;
        // Thread.start on a started thread throws IllegalThreadStateException.
        final Thread bootloaderTest = new BootLoaderTestThread(this, "BootLoaderTest", ip, frame);
        confirmBtn.addActionListener(new ActionListener() {
             @Override
            public final void actionPerformed(ActionEvent event) {
                bootloaderTest.start();
            }
         });
        declineBtn.addActionListener(new ActionListener() {
       	 @Override
       	 public final void actionPerformed(ActionEvent arg0) {
       		 cancelled = true;
       	 }
      });
	}
}
