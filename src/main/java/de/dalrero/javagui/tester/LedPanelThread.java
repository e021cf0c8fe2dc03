/*
 * Opens an internal frame on the main window's desktop with one labelled "set" button per LED
 * setting. Each button sends a fixed command frame carrying that setting's 16-bit value. The 15
 * names and 15 values are parallel arrays matched by index.
 */
package de.dalrero.javagui.tester;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class LedPanelThread extends Thread {
    final MeasurementTester owner;

    LedPanelThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void run() {
        JInternalFrame frame = new JInternalFrame("LED", true, true, true, true);
        JPanel panel = new JPanel(new GridLayout(0, 2));
        String[] ledName = {"All", "Status", "Compensate", "Measure", "Ready", "BNC_W", "EXT_Port", "BNC_C", "BNC_R", "BNC_WS", "Ext 2 C", "Ext 2 W", "Ext 2 R", "Ext 2 WS", "OFF"};
        // Each value is a single bit, except All, which sets all 16 bits, and OFF, which is 0.
        int[] ledSetting = {65535, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 1, 2, 4, 8, 16, 0};
        JButton[] but = new JButton[15];

        for (int i = 0; i < 15; i++) {
            // The listener captures this copy of the index, because the loop variable itself is
            // not effectively final.
            final int iFin = i;
            panel.add(new JLabel(ledName[i]));
            but[i] = new JButton("set");
            but[i].addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    int tmp = ledSetting[iFin];
                    // The value is split big-endian into the frame's fifth and sixth entries: 256
                    // gives 1, 0, 16 gives 0, 16, and 65535 gives 255, 255.
                    LedPanelThread.this.owner.controller.getCommLink().sendCommand(new int[]{138, 5, 9, 2, tmp >> 8 & 0xFF, tmp & 0xFF, 9, 138});
                }
            });
            panel.add(but[i]);
        }
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        frame.setResizable(false);
        this.owner.controller.getMainWindow().getDesktop().add(frame);
        frame.toFront();
        frame.revalidate();
    }
}
