/*
 * Measures Ethernet throughput. If the device has no IP address yet, it sends a connect command
 * and waits for one. It then opens a socket on port 5000, sets a 258-byte block size and reads
 * 258-byte blocks while the speed-test toggle is selected. Each block's byte pattern is checked,
 * and the received total and rate are printed about once a second.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JOptionPane;

final class EthernetReaderThread extends Thread {
  private MeasurementTester owner;
  EthernetReaderThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    int timeOut = 500;
    // Waits up to 500 polls of 10 ms, about 5 s. An address equal to four zeros is treated as a
    // failure as well.
    if(owner.device.getIpAddress() == null) {
      owner.controller.getCommLink().sendCommand(CommandFactory.connect());
      while(owner.device.getIpAddress() == null && timeOut-- > 0)
        MathDspUtils.sleepMillis(10);
      if(timeOut <= 0 || Arrays.equals(owner.device.getIpAddress(), new int[4])) {
        JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "Could not connect to the local area network.", 
                                      "Ethernet Error", JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
    int[] ipArr;
    // Joins the address values with dots into the host string.
    String ip = Integer.toString((ipArr = owner.device.getIpAddress())[0]);
    for(int i = 1; i < ipArr.length; i++)
      ip += "." + Integer.toString(ipArr[i]);
    try
    {
      Socket socket = new Socket(ip, 5000);
      System.out.println("Eth Connected");
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      out.write(MathUtil.intsToBytes(owner.helper.setBlockSize(258)));
      long totalByteCount = 0L;
      long byteCount = 0L;
      long time = System.currentTimeMillis();
      while(owner.ethSpeedTestToggle.isSelected()) {
        try {
          // Only whole 258-byte blocks are read, so both counters grow in steps of 258.
          if(in.available() >= 258) {
            byte[] inData = new byte[258];
            in.read(inData);
            int[] intData = MathUtil.unsignedBytesToInts(inData);
            // every byte is expected to equal its position modulo 256
            for(int i = 0; i < intData.length; i++) {
              if(intData[i] != (i & 255)) {
                System.err.println("detected Error: " + MathDspUtils.intsToHex(intData));
                break;
              }
            }
            byteCount += 258L;
            totalByteCount += 258L;
          }
          if(System.currentTimeMillis() - time > 1000L)
          {
            // Elapsed time is divided in whole seconds, so 1500 ms counts as 1 s. byteCount is
            // reset after each report, while totalByteCount keeps growing.
            System.out.println(MathDspUtils.formatSiPrefix(totalByteCount) + "B received\t" + byteCount / ((System.currentTimeMillis() - time) / 1000L) + "B/s");
            time = System.currentTimeMillis();
            byteCount = 0L;
          }
        }
        catch(Exception e1) 
        {
          e1.printStackTrace();
        }
      }
    }
    catch(Exception e1) 
    {
      e1.printStackTrace();
    }
  }
}
