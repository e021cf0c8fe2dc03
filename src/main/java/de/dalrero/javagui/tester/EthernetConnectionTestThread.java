/*
 * Shows a window with IP and port fields and Reconnect Test, Alive Test and Cancel buttons.
 * Reconnect Test starts a loop that closes the command link's port, waits 5 s, reopens a TCP port
 * to the typed address and port, waits 5 s more and resets the stream. The loop repeats while the
 * link reports ready and cancelled is false. Cancel is handled by a ConnectionTestCancelAction
 * given this thread, and Alive Test starts an AliveTestThread built from it.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class EthernetConnectionTestThread extends Thread {
	/**
	 * Checked by the reconnect loop only before each cycle, so a cycle already under way still
	 * finishes both of its 5 s waits.
	 */
	boolean cancelled = false;

	EthernetConnectionTestThread(DeviceTester deviceTester, String name) { super(name); }

	@Override
	public final void run() {
		 JFrame frame = new JFrame("Ethernet Connection TEst");
		 JButton confirmButton = new JButton("Reconnect Test");
		 JButton declineButton = new JButton("Cancel");
		 JButton aliveTestButton = new JButton("Alive Test");
		 final JTextField ipAdress = new JTextField("192.168.050.");
		 final JTextField port = new JTextField("5000");

         frame.setSize(250, 125);
         JPanel panel;
         MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), new JLabel("IP"), 0, 0);
         MathDspUtils.addToGridBag(panel, new JLabel("port"), 1, 0);
         MathDspUtils.addToGridBag(panel, ipAdress, 0, 1);
         MathDspUtils.addToGridBag(panel, port, 1, 1);
         MathDspUtils.addToGridBag(panel, confirmButton, 0, 2);
         MathDspUtils.addToGridBag(panel, aliveTestButton, 1, 2);
         MathDspUtils.addToGridBag(panel, declineButton, 2, 2);
         frame.setContentPane(panel);
         frame.setVisible(true);
         frame.toFront();

         Thread ether = new Thread("EthernetConnect") {
        	 @Override
			public final void run() {
        		 int counter = 0;
        		 while (!cancelled && DeviceTester.controller.getCommLink().isReady()) {
        			 DeviceTester.controller.getCommLink().closePort();
        			 System.out.println("closed Socket...wait");
        			 MathDspUtils.sleepMillis(5000);
        			 // The fields are read anew in each cycle; a non-numeric port makes parseInt
        			 // throw, which ends the loop thread.
        			 DeviceTester.controller.getCommLink().openTcpPort(ipAdress.getText(), Integer.parseInt(port.getText()));
        			 counter ++;
        			 System.out.println("opened Socket: " + Integer.toString(counter));
        			 System.out.println("opened Socket...wait");
        			 MathDspUtils.sleepMillis(5000);
        			 DeviceTester.controller.getCommLink().resetStream();
        		 }
        	 }

         };

         Thread aliveTest = new AliveTestThread(this, "AliveTest");

         confirmButton.addActionListener(new ActionListener() {
       	  @Override
			public final void actionPerformed(ActionEvent arg0) {
       		  // Each thread here is created once, so only the first click on its button can start
       		  // it; Thread.start on a started thread throws IllegalThreadStateException.
       		  ether.start();
       	  }
         });

         declineButton.addActionListener(new ConnectionTestCancelAction(this));

         aliveTestButton.addActionListener(new ActionListener() {
          	  @Override
			public final void actionPerformed(ActionEvent arg0) {
          		  aliveTest.start();
          	  }
          });
	}
}
