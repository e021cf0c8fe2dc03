/*
 * Runs an Ethernet streaming test. It opens a socket to the configured address and port and starts
 * a second thread that reads incoming frames into a 51-point frequency spectrum and plots it. It
 * then sends the start-up command sequence and waits. The socket, its streams, the spectrum and
 * the plot window are shared by both threads. Clearing the streaming toggle ends the test: the
 * reader thread sends a stop-burst command and closes the socket, and this thread closes it as
 * well once its own wait loop sees the toggle cleared.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.io.HexDump;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

final class EthernetConnectThread extends Thread {
  final MeasurementTester owner;
  
  EthernetConnectThread(MeasurementTester measurementTester, String name) {
    super(name);
    owner = measurementTester;
  }
  
  @Override
  public final void run() {
    // the device's address and port from the program's settings
    AppSettings settings = owner.controller.getSettings();
    try
    {
      final Socket socket = new Socket(settings.getProperty("ipaddress"), settings.getPort());
      System.out.println("Eth Connected");
      final OutputStream out = socket.getOutputStream();
      final InputStream in = socket.getInputStream();
      MeasurementSetup2 setup = null;
      try {
        (setup = new MeasurementSetup2(owner.device, 10, 2, "MAIN PORT", new int[0][], 0)).addBlock(5e3, 5e6, 51, 1, 1., 0.1, 20, 0., 0., 0.);
      }
      catch(Exception e1) {
        e1.printStackTrace();
      }
      FrequencySpectrum spec;
      (spec = new FrequencySpectrum(51)).setFrequencies(setup.getDdsFrequencies());
      final PlotWindow pw = new PlotWindow();
      new Thread("EthDataGobbler") {
        @Override
        public final void run() {
          pw.showWindow();
          // Polls available() instead of blocking on read, so a cleared toggle is noticed even
          // when no data arrives.
          while(!socket.isClosed() && owner.ethStreamingTestToggle.isSelected()) {
            try {
              if(in.available() > 0) {
                System.out.println("incoming data: " + (in.available()) + "Byte");
                byte[] inData = new byte[in.available()];
                in.read(inData);
                HexDump.printHex(inData);
                int[] intData;
                // frames starting with 184 carry the row in bytes 2-3 and two floats in bytes 4-11
                if((intData = MathUtil.unsignedBytesToInts(inData))[0] == 184) {
                  int row = (intData[2] << 8) + intData[3];
                  float f1 = Float.intBitsToFloat((intData[4] << 24) + (intData[5] << 16) + (intData[6] << 8) + intData[7]);
                  float f2 = Float.intBitsToFloat((intData[8] << 24) + (intData[9] << 16) + (intData[10] << 8) + intData[11]);
                  FrequencySpectrum spectrum = spec;
                  Complex phasor = new Complex(f1, f2);
                  int index = row;
                  spectrum.phasors[index] = phasor;
                  // Row 50 is the last of the 51 rows, so the plot is redrawn once per complete
                  // sweep.
                  if(row == 50)
                    pw.updateSignal(0, new Signal(spec.getFrequencies(), spec.getAbsoluteValues()));
                }
              }
            }
            catch(Exception e3) {
              e3.printStackTrace();
            }
          }
          try {
            // The burst is stopped over the still-open stream before the socket is closed.
            out.write(MathUtil.intsToBytes(CommandFactory.stopBurst()));
            socket.close();
          }
          catch(IOException e3) {
            e3.printStackTrace();
          }
        }
      }.start();
      // The commands go out with 100 ms pauses between them, in this order: enable output,
      // frequency scan, measurement configuration, applying the setup, then starting the burst.
      MathDspUtils.sleepMillis(100);
      System.out.println("outgoing data: " + CommandFactory.enableOutput().length + "Byte");
      System.out.println(MathDspUtils.intsToHex(CommandFactory.enableOutput()));
      out.write(MathUtil.intsToBytes(CommandFactory.enableOutput()));
      MathDspUtils.sleepMillis(100);
      System.out.println("outgoing data: " + CommandFactory.buildFrequencyScan(5e3, 5e6, 51, 1, 1., 0.1).length + "Byte");
      System.out.println(MathDspUtils.intsToHex(CommandFactory.buildFrequencyScan(5e3, 5e6, 51, 1, 1., 0.1)));
      out.write(MathUtil.intsToBytes(CommandFactory.buildFrequencyScan(5e3, 5e6, 51, 1, 1., 0.1)));
      MathDspUtils.sleepMillis(100);
      System.out.println("outgoing data: " + owner.helper.setMeasurementConfigDefault(2, 1, 1).length + "Byte");
      System.out.println(MathDspUtils.intsToHex(owner.helper.setMeasurementConfigDefault(2, 1, 1)));
      out.write(MathUtil.intsToBytes(owner.helper.setMeasurementConfigDefault(2, 1, 1)));
      // Empties the spectra still pending on the device object before the new setup is applied.
      while(owner.device.getPendingSpectraCount() != 0)
        owner.device.pollSpectra();
      owner.device.applySetup(setup);
      MathDspUtils.sleepMillis(100);
      PrintStream out1 = System.out;
      CommandFactory commands = owner.helper;
      out1.println("outgoing data: " + CommandFactory.startBurst(0).length + "Byte");
      PrintStream out2 = System.out;
      CommandFactory commands1 = owner.helper;
      out2.println(MathDspUtils.intsToHex(CommandFactory.startBurst(0)));
      CommandFactory commands2 = owner.helper;
      out.write(MathUtil.intsToBytes(CommandFactory.startBurst(0)));
      // The socket stays open while the toggle is selected; all receiving happens in the reader
      // thread.
      while(owner.ethStreamingTestToggle.isSelected())
        MathDspUtils.sleepMillis(100);
      socket.close();
    }
    catch(Exception e1) {
      e1.printStackTrace();
    }
  }
}
