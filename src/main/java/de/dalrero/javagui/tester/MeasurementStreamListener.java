/*
 * Streams slow sensor readings while a toggle button is selected. Each press that leaves the
 * toggle selected shows the plot and starts a worker that first joins its predecessor. Once per
 * interval, the worker sends a device command for every checked channel and waits for its two-byte
 * IO option answer. It converts that answer, writes the value to the channel's field and appends
 * it to the channel's signal at the elapsed seconds. When the toggle is cleared or a newer worker
 * takes over, the signals that hold samples go to the device view's data.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.NtcThermistor;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

final class MeasurementStreamListener implements ActionListener {
  final MeasurementTester owner;
  final JToggleButton toggle;
  final Signal photoMon1Signal;
  final Signal photoMon2Signal;
  final Signal extTemp1Signal;
  final Signal extTemp2Signal;
  final Signal intTempSignal;
  final PlotWindow plot;
  final JCheckBox photoMon1Check;
  final JTextField photoMon1Field;
  final DecimalFormat format;
  final JCheckBox photoMon2Check;
  final JTextField photoMon2Field;
  final JCheckBox extTemp1Check;
  final JTextField extTemp1Field;
  final JCheckBox extTemp2Check;
  final JTextField extTemp2Field;
  final JCheckBox intTempCheck;
  final JTextField intTempField;
  final JTextField intervalField;
  /**
   * Written on the event thread and read in each worker's loop test; volatile makes a replacement
   * visible so the older worker stops after its current pass.
   */
  private volatile Thread streamThread;

  MeasurementStreamListener(MeasurementTester owner, JToggleButton  toggle, Signal u1, Signal u2,
                            Signal u3, Signal u4, Signal u5, PlotWindow plot, JCheckBox box1,
                            JTextField field1, DecimalFormat format, JCheckBox box2,
                            JTextField field2, JCheckBox box3, JTextField field3, JCheckBox box4,
                            JTextField field4, JCheckBox box5, JTextField field5, JTextField field6)
  {
    this.owner = owner;
    this.toggle = toggle;
    photoMon1Signal = u1;
    photoMon2Signal = u2;
    extTemp1Signal = u3;
    extTemp2Signal = u4;
    intTempSignal = u5;
    this.plot = plot;
    photoMon1Check = box1;
    photoMon1Field = field1;
    this.format = format;
    photoMon2Check = box2;
    photoMon2Field = field2;
    extTemp1Check = box3;
    extTemp1Field = field3;
    extTemp2Check = box4;
    extTemp2Field = field4;
    intTempCheck = box5;
    intTempField = field5;
    intervalField = field6;
  }

  public final void actionPerformed(ActionEvent ae) {
    // Only a press that leaves the toggle selected acts here; deselection is noticed by the
    // worker's loop test.
    if (toggle.isSelected()) {
      // Read before the field is replaced, so the new worker can join the one it supersedes and
      // two workers never poll the device at once.
      final Thread previous = streamThread;
      plot.showWindow();
      streamThread = new Thread("bfm Stream") {
        public final void run() {
          if (previous != null) {
            try {
              previous.join();
            } catch (InterruptedException e) {
              return;
            }
          }
          // Clearing once the previous run has ended means a new run never appends to samples
          // from the previous one.
          photoMon1Signal.clear();
          photoMon2Signal.clear();
          extTemp1Signal.clear();
          extTemp2Signal.clear();
          intTempSignal.clear();
          int data[];
          double daten;
          int[] frame, tmpframe;
          double startTime = System.currentTimeMillis();
          double currentTime;
          long time;
          // Fails once a later press installs a newer worker, ending this loop even while the
          // toggle stays selected.
          while (toggle.isSelected() && streamThread == this) {
            time = System.currentTimeMillis();
            // Elapsed time in fractional seconds since the run began, the x value for every sample
            // of this pass; 2500 ms gives 2.5.
            currentTime = (System.currentTimeMillis() - startTime) / 1000;
            // Same pattern as the next three blocks: clear the stored answer, send two
            // concatenated frames that differ between channels only in byte 4 of the first, then
            // poll up to 100 times at 10 ms.
            if (photoMon1Check.isSelected()) {
              owner.device.resetIoOptionData();
              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 112;
              frame[4] = 2;  // PhotoMon1
              tmpframe = frame;
              frame = MathDspUtils.newFrame(154, 3);
              frame[2] = 3;
              frame[3] = 72;
              frame[4] = 2;
              tmpframe = MathUtil.concat(tmpframe, frame);
              owner.controller.getCommLink().sendCommand(tmpframe);
              int count = 0;
              while (owner.device.getIoOptionData() == null && count < 100) {
                MathDspUtils.sleepMillis(10);
                count++;
              }
              // continue restarts the outer loop, so later channels, the repaint and the interval
              // wait are skipped for this pass.
              if (count >= 100) {
                System.err.println("Timeout: PhotoMon1");
                continue;
              }
              data = owner.device.getIoOptionData();
              // A length other than 2 is only logged; processing goes on with data[0] and data[1].
              if (data.length != 2)
                System.err.println("Warning: datasize incorrect");
              // The bytes form a big-endian 16-bit word read as signed and scaled by 0.000125;
              // bytes 0x03 and 0xE8 give 1000, so 0.125.
              daten = MathDspUtils.toSignedInt((data[0] << 8) + data[1], Short.SIZE) * 0.000125;  // photomon voltage
              photoMon1Field.setText(format.format(daten));
              photoMon1Signal.addSample(currentTime, daten);
              // Cleared after use so the next block's poll waits for its own answer instead of
              // seeing this one.
              owner.device.resetIoOptionData();
            }
            if (photoMon2Check.isSelected()) {
              owner.device.resetIoOptionData();
              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 112;
              frame[4] = 1;  // PhotoMon2
              tmpframe = frame;
              frame = MathDspUtils.newFrame(154, 3);
              frame[2] = 3;
              frame[3] = 72;
              frame[4] = 2;
              tmpframe = MathUtil.concat(tmpframe, frame);
              owner.controller.getCommLink().sendCommand(tmpframe);
              int count = 0;
              while (owner.device.getIoOptionData() == null && count < 100) {
                MathDspUtils.sleepMillis(10);
                count++;
              }
              if (count >= 100) {
                System.err.println("Timeout: PhotoMon2");
                continue;
              }
              data = owner.device.getIoOptionData();
              if (data.length != 2)
                System.err.println("Warning: datasize incorrect");
              daten = MathDspUtils.toSignedInt((data[0] << 8) + data[1], Short.SIZE) * 0.000125;  // photomon voltage
              photoMon2Field.setText(format.format(daten));
              photoMon2Signal.addSample(currentTime, daten);
              owner.device.resetIoOptionData();
            }
            if (extTemp1Check.isSelected()) {
              owner.device.resetIoOptionData();
              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 112;
              frame[4] = 4;  // ExtTemp1
              tmpframe = frame;
              frame = MathDspUtils.newFrame(154, 3);
              frame[2] = 3;
              frame[3] = 72;
              frame[4] = 2;
              tmpframe = MathUtil.concat(tmpframe, frame);
              owner.controller.getCommLink().sendCommand(tmpframe);
              int count = 0;
              while (owner.device.getIoOptionData() == null && count < 100) {
                MathDspUtils.sleepMillis(10);
                count++;
              }
              if (count >= 100) {
                System.err.println("Timeout: ExtTemp1");
                continue;
              }
              data = owner.device.getIoOptionData();
              if (data.length != 2)
                System.err.println("Warning: datasize incorrect");
              daten = MathDspUtils.toSignedInt((data[0] << 8) + data[1], Short.SIZE) * 0.000125;
              // The scaled voltage becomes a resistance using 4.096 and 10000, then Celsius
              // through an NtcThermistor built from 4300 and 10.0E3; the ExtTemp2 block uses the
              // same values.
              daten = (new NtcThermistor(4300.0, 10.0E3)).
                      resistanceToCelsius(NtcThermistor.ntcVoltageToResistance(4.096, 10000,
                daten));
              extTemp1Field.setText(format.format(daten));
              extTemp1Signal.addSample(currentTime, daten);
              owner.device.resetIoOptionData();
            }
            if (extTemp2Check.isSelected()) {
              owner.device.resetIoOptionData();
              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 112;
              frame[4] = 128;  // ExtTemp2
              tmpframe = frame;
              frame = MathDspUtils.newFrame(154, 3);
              frame[2] = 3;
              frame[3] = 72;
              frame[4] = 2;
              tmpframe = MathUtil.concat(tmpframe, frame);
              owner.controller.getCommLink().sendCommand(tmpframe);
              int count = 0;
              while (owner.device.getIoOptionData() == null && count < 100) {
                MathDspUtils.sleepMillis(10);
                count++;
              }
              if (count >= 100) {
                System.err.println("Timeout: extTemp2");
                continue;
              }
              data = owner.device.getIoOptionData();
              if (data.length != 2)
                System.err.println("Warning: datasize incorrect");
              daten = MathDspUtils.toSignedInt((data[0] << 8) + data[1], Short.SIZE) * 0.000125;
              daten = (new NtcThermistor(4300.0, 10000.0)).
                      resistanceToCelsius(NtcThermistor.ntcVoltageToResistance(4.096, 10000, daten));
              extTemp2Field.setText(format.format(daten));
              extTemp2Signal.addSample(currentTime, daten);
              owner.device.resetIoOptionData();
            }
            // Unlike the blocks above, four frames are concatenated before waiting for one
            // two-byte answer.
            if (intTempCheck.isSelected()) {
              owner.device.resetIoOptionData();
              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 112;
              frame[4] = 32;
              tmpframe = frame;

              frame = MathDspUtils.newFrame(153, 4);
              frame[2] = 3;
              frame[3] = 73;
              frame[4] = 16;
              frame[5] = 96;
              tmpframe = MathUtil.concat(tmpframe, frame);

              frame = MathDspUtils.newFrame(153, 3);
              frame[2] = 3;
              frame[3] = 73;
              frame[4] = 0;
              tmpframe = MathUtil.concat(tmpframe, frame);

              frame = MathDspUtils.newFrame(154, 3);
              frame[2] = 3;
              frame[3] = 73;
              frame[4] = 2;
              tmpframe = MathUtil.concat(tmpframe, frame);

              owner.controller.getCommLink().sendCommand(tmpframe);
              int count = 0;
              while (owner.device.getIoOptionData() == null && count < 100) {
                MathDspUtils.sleepMillis(10);
                count++;
              }
              if (count >= 100) {
                System.err.println("Timeout: intTemp");
                continue;
              }
              data = owner.device.getIoOptionData();
              if (data.length != 2)
                System.err.println("Warning: datasize incorrect");
              // 12-bit signed value in the upper bits of the response
              daten = MathDspUtils.toSignedInt(((data[0] << 8) + data[1]) >> 4, 12) * 0.0625;
              // Bytes 0x19 and 0x00 give 6400, shifted right by 4 to 400, times 0.0625 is 25.0.
              intTempField.setText(format.format(daten));
              intTempSignal.addSample(currentTime, daten);
              owner.device.resetIoOptionData();
            }
            plot.repaint();
            // The field is parsed in seconds on every pass, so edits take effect on the next wait,
            // and the wait counts from the start of the pass: with 0.5 and 120 ms of polling,
            // about 380 ms more is slept. Text that Float.parseFloat cannot read throws
            // NumberFormatException.
            while (System.currentTimeMillis() - time < Float.parseFloat(intervalField.getText()) * 1000) 
              MathDspUtils.sleepMillis(10);
          }
          // Runs once the loop ends; each signal with at least one sample is added to the main
          // window's device view data, and empty ones are left out.
          if (photoMon1Signal.getLength() != 0)
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(photoMon1Signal.copy());
          if (photoMon2Signal.getLength() != 0)
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(photoMon2Signal.copy());
          if (extTemp1Signal.getLength() != 0)
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(extTemp1Signal.copy());
          if (extTemp2Signal.getLength() != 0)
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(extTemp2Signal.copy());
          if (intTempSignal.getLength() != 0)
            owner.controller.getMainWindow().getDeviceView().getData().addSignal(intTempSignal.copy());
        }
      };
      streamThread.start();
    }
  }
}
