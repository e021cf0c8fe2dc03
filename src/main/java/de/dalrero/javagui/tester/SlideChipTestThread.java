/*
 * Identifies a slide chip adapter from the next frame on the command link, shows what was found
 * and, on a match, opens a dialog whose toggle button starts and stops a measurement precision
 * test. A match needs hardware id 0x0f and an extension port module of 4 or 6. Anything else shows
 * "No device is found" and ends the thread once that dialog closes. Selecting the button starts a
 * new PrecisionTestThread with a fixed channel table and the polled firmware info; deselecting it
 * sends a stop-burst command.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.TaggedDeviceA;
import de.dalrero.mathdsp.hardware.TaggedDeviceB;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

final class SlideChipTestThread extends Thread {

    private MeasurementTester tester;

    SlideChipTestThread(MeasurementTester tester, String threadName) {
        super(threadName);
        this.tester = tester;
    }

    @Override
    public final void run() {
        DeviceFirmwareInfo DeviceId;
        // The polled frame is used as the device's firmware info, both for the check below and by
        // the precision test.
        DeviceId = tester.controller.getCommLink().pollNextFrame();
        DeviceId.getHardwareId();
            System.out.println("Connected SlideChip Adapter : \t" + DeviceId.toLongString());
            // readStateB is sent after the info is printed; its reply is not read in this method.
            tester.controller.getCommLink().sendCommand(CommandFactory.readStateB());
            
           
        boolean flag = true;
        String deviceName;
            // Module 4 or 6 picks which adapter's default tag is shown as the PCB ID; the serial
            // number is the info's high serial part in hex.
            if (DeviceId.getHardwareId()==0x0f){
            if (tester.device.getExtPortModule() == 4) {
                deviceName = "Device Found : Slide Chip Adapter 1606\n PCB ID : 0x"+Integer.toHexString(TaggedDeviceA.defaultTag).toUpperCase()+
                    "\n Serial number : 0x"+Integer.toHexString(DeviceId.getSerialHigh());
                } else if (tester.device.getExtPortModule() == 6) {
                deviceName = "Device Found : Slide Chip Adapter 1910\n PCB ID : 0x"+Integer.toHexString(TaggedDeviceB.defaultSpeedTag).toUpperCase()+
                    "\n Serial number : 0x"+Integer.toHexString(DeviceId.getSerialHigh());
            } else {
                deviceName = "No device is found";
                flag = false;
            }
            } else {
                deviceName = "No device is found";
                flag = false;
            }
            // The raw info text is appended whether or not a device was found.
            deviceName+="\nDeviceID : \t" + DeviceId.toString();
       // The dialog's answer is ignored; only flag decides whether the thread goes on.
       JOptionPane.showConfirmDialog(tester.controller.getMainWindow(), deviceName, "Configured slide chip adapter", JOptionPane.DEFAULT_OPTION);
            if (!flag) return;
   
        // The button's selected state acts as the run switch, because a toggle button changes its
        // state before its action listener runs.
        final JToggleButton precisionTestButton = new JToggleButton("Start");
        JPanel panel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(panel, new JLabel("Measurement Precision Test"), 0, 0, 1, 1, 1, 1);
        MathDspUtils.addToGridBag(panel, precisionTestButton, 0, 1, 1, 1, 1, 1);
        JDialog dialog = new JDialog(tester.controller.getMainWindow(), "Measurement Precision Test Protocol");
        dialog.add(panel);
        dialog.pack();
        dialog.setVisible(true);
        dialog.setMinimumSize(new Dimension(500, 300));
        // The listener runs on the Swing event thread, so the test is handed to a new thread;
        // every selection starts another one.
        precisionTestButton.addActionListener((ActionEvent ae) -> {
            boolean[] running = {false};
            if (!precisionTestButton.isSelected()) {
                    tester.send(CommandFactory.stopBurst());
            } else {
               
                // Twelve rows of four values; row k holds 2k+1, k+1, 2k+1, k+1, so row 2 is 5, 3,
                // 5, 3 and row 11 is 23, 12, 23, 12.
                int channelPairs[][] = new int[12][4];
                channelPairs[0][0] = 1; channelPairs[0][1] = 1; channelPairs[0][2] = 1; channelPairs[0][3] = 1;
                channelPairs[1][0] = 3; channelPairs[1][1] = 2; channelPairs[1][2] = 3; channelPairs[1][3] = 2;
                channelPairs[2][0] = 5; channelPairs[2][1] = 3; channelPairs[2][2] = 5; channelPairs[2][3] = 3;
                channelPairs[3][0] = 7; channelPairs[3][1] = 4; channelPairs[3][2] = 7; channelPairs[3][3] = 4;
                channelPairs[4][0] = 9; channelPairs[4][1] = 5; channelPairs[4][2] = 9; channelPairs[4][3] = 5;
                channelPairs[5][0] = 11; channelPairs[5][1] = 6; channelPairs[5][2] = 11; channelPairs[5][3] = 6;   
                channelPairs[6][0] = 13; channelPairs[6][1] = 7; channelPairs[6][2] = 13; channelPairs[6][3] = 7;
                channelPairs[7][0] = 15; channelPairs[7][1] = 8; channelPairs[7][2] = 15; channelPairs[7][3] = 8;
                channelPairs[8][0] = 17; channelPairs[8][1] = 9; channelPairs[8][2] = 17; channelPairs[8][3] = 9;
                channelPairs[9][0] = 19; channelPairs[9][1] = 10; channelPairs[9][2] = 19; channelPairs[9][3] = 10;
                channelPairs[10][0] = 21; channelPairs[10][1] = 11; channelPairs[10][2] = 21; channelPairs[10][3] = 11;
                channelPairs[11][0] = 23; channelPairs[11][1] = 12; channelPairs[11][2] = 23; channelPairs[11][3] = 12;
                new PrecisionTestThread(tester, "measurementPrecisionTest", precisionTestButton, channelPairs, DeviceId).start();
                boolean wasRunning = running[0];
            }
        });
    }

}
