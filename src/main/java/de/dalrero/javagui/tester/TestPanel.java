/*
 * Builds a modeless Swing dialog of test controls for a device made of slot modules, and sends
 * every press to one actionPerformed. That method either runs a routine inline or starts a worker
 * thread that receives this panel. The inline routines write device ids, check sync lines, walk
 * the mux ports, set DDS and front-end values, set the MAC address and expected slots, and read
 * TIA gains. All commands go out through the controller's CommLink, and most reply waits clear a
 * stored reply first, then poll for it every 10 ms up to a timeout. A hex command field with a
 * bounded history sends raw bytes. showDialog must run before anything that touches the buttons or
 * that field.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.MutaFuFDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * One instance listens to every control it creates and is passed to each worker thread it starts,
 * so those threads share its controller, command factory and toggles. Handlers called by Swing run
 * on the event thread that delivered the press.
 */
public final class TestPanel implements ActionListener {
  /**
   * Gives access to the command link, the connected device handler and the main window; every
   * command in this class goes out through controller.getCommLink().
   */
  MainController                controller;
  /**
   * One factory shared by the mux test and the DDS and front-end dialogs for its instance methods;
   * setRegisters4, setFilter, parseChannel and parseRef are called on the class itself.
   */
  CommandFactory                commandFactory;
  /**
   * Package-private like several toggles below, so other classes in this package holding the panel
   * can read them; a press starts a front-end test thread only when it leaves the toggle selected,
   * and deselecting starts nothing here.
   */
  JToggleButton                 frontEndTestToggle;
  /**
   * Each starts its LUT thread only on the press that selects it.
   */
  JToggleButton                 writeLogLutToggle, checkLogLutToggle;
  /**
   * Unlike the selection-checked toggles, every press of this one starts a new compensation
   * thread, whether it ends selected or not.
   */
  private JToggleButton         tiaCompensationToggle;
  /**
   * Every press starts a new mux-run thread regardless of the selected state.
   */
  private JToggleButton         muxRunToggle;
  /**
   * Both start their temperature reader only on the press that selects them.
   */
  JToggleButton                 readSlotTempToggle, readSlotFeTempToggle;
  JToggleButton                 internalMuxTestToggle;
  /**
   * Every press starts a new burst test thread, with no selection check.
   */
  JToggleButton                 generalTestToggle;
  JToggleButton                 ethSpeedTestToggle; // Ethernet-Speedtest
  JToggleButton                 longTimeTestToggle;
  /**
   * Starts the EIT test thread only when a press selects it.
   */
  JToggleButton                 eitTestToggle;
  /**
   * The plain buttons are created only in showDialog and matched by identity in actionPerformed.
   */
  private JButton               readTiaSettingsButton;
  private JButton               muxTestButton;
  private JButton               writeDeviceIdButton;
  private JButton               initialConfigButton;
  private JButton               ddsCtrlButton;
  private JButton               dacCompensationButton;
  private JButton               feSettingsButton;
  private JButton               setMacButton;
  private JButton               setExpectedSlotsButton;
  private JButton               syncSignalTestButton;
  private JButton               sendCmdButton;
  /**
   * Null until showDialog runs; sendCommand and the three history methods all read or write it, so
   * none of them may run earlier.
   */
  JTextField                    cmdField;
  /**
   * Holds the texts exactly as typed, spaces included, oldest first; sendCommand trims it to
   * historyLimit entries by dropping the oldest.
   */
  private Vector<String>        cmdHistory;
  /**
   * Position in cmdHistory for Up and Down browsing, from 0 to cmdHistory.size(); the value size
   * means the field shows a blank line past the newest entry.
   */
  private int                   historyIndex;
  /**
   * With 20, sending a twenty-first command removes entry 0, so no more than 20 entries are kept.
   */
  private int                   historyLimit = 20;


  /**
   * Sets up only the command factory and an empty history at position 0; no widget exists until
   * showDialog.
   */
  public TestPanel(MainController controller) {

    this.controller = controller;
    commandFactory = new CommandFactory();
    cmdHistory = new Vector<>();
    historyIndex = 0;

  }


  /**
   * Builds a modeless dialog owned by the main window, creates every button and toggle with this
   * panel as listener, and lines them up with the command field. Each call replaces the button
   * fields, so presses on the buttons of an earlier dialog match no branch in actionPerformed and
   * reach its final else.
   */
  public final void showDialog() {
    JDialog dialog;
    (dialog = new JDialog(this.controller.getMainWindow())).setTitle("ISX-5v2 TestPanel");
    JPanel panel = new JPanel(new GridBagLayout());
    this.writeDeviceIdButton = new JButton("Write SlotModul DeviceId");
    this.writeDeviceIdButton.addActionListener(this);
    this.setMacButton = new JButton("set MacAddress");
    this.setMacButton.addActionListener(this);
    this.setExpectedSlotsButton = new JButton("set Expected Slots");
    this.setExpectedSlotsButton.addActionListener(this);
    this.syncSignalTestButton = new JButton("syncSignal Test");
    this.syncSignalTestButton.addActionListener(this);
    this.ethSpeedTestToggle = new JToggleButton("Eth SpeedTest");
    this.ethSpeedTestToggle.addActionListener(this);
    this.ddsCtrlButton = new JButton("DDC-Ctrl");
    this.ddsCtrlButton.addActionListener(this);
    this.feSettingsButton = new JButton("FeSettings");
    this.feSettingsButton.addActionListener(this);
    this.frontEndTestToggle = new JToggleButton("Frontend-TEst");
    this.frontEndTestToggle.addActionListener(this);
    this.longTimeTestToggle = new JToggleButton("LongTimeTest-TEst");
    this.longTimeTestToggle.addActionListener(this);
    this.internalMuxTestToggle = new JToggleButton("InternalMux-Test");
    this.internalMuxTestToggle.addActionListener(this);
    this.initialConfigButton = new JButton("InitialConfig");
    this.initialConfigButton.addActionListener(this);
    this.tiaCompensationToggle = new JToggleButton("TiaCompensation");
    this.tiaCompensationToggle.addActionListener(this);
    this.dacCompensationButton = new JButton("DacCompensation");
    this.dacCompensationButton.addActionListener(this);
    this.muxRunToggle = new JToggleButton("MuxRunTest");
    this.muxRunToggle.addActionListener(this);
    this.muxTestButton = new JButton("MuxTest");
    this.muxTestButton.addActionListener(this);
    this.readSlotFeTempToggle = new JToggleButton("Read Slot FeTemp");
    this.readSlotFeTempToggle.addActionListener(this);
    this.readSlotTempToggle = new JToggleButton("Read SlotTemp");
    this.readSlotTempToggle.addActionListener(this);
    this.readTiaSettingsButton = new JButton("Read TiaSettings");
    this.readTiaSettingsButton.addActionListener(this);
    this.writeLogLutToggle = new JToggleButton("Write LogLut");
    this.writeLogLutToggle.addActionListener(this);
    this.checkLogLutToggle = new JToggleButton("Check LogLut");
    this.checkLogLutToggle.addActionListener(this);
    this.generalTestToggle = new JToggleButton("GeneralTest");
    this.generalTestToggle.addActionListener(this);
    this.eitTestToggle = new JToggleButton("EIT test");
    this.eitTestToggle.addActionListener(this);
    // The four key bindings below use WHEN_IN_FOCUSED_WINDOW, so Enter, Up, Escape and Down reach
    // their actions whenever the dialog window has focus, even while a button rather than the
    // field holds it.
    this.cmdField = new JTextField(20);
    this.cmdField.registerKeyboardAction(new CmdFieldSendAction(this),
                                              KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.cmdField.registerKeyboardAction(new CmdFieldPreviousAction(this),
                                              KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.cmdField.registerKeyboardAction(new CmdFieldClearAction(this),
                                              KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.cmdField.registerKeyboardAction(new CmdFieldNextAction(this),
                                              KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.sendCmdButton = new JButton("send Cmd");
    this.sendCmdButton.addActionListener(this);
    // Each control gets its own grid index 0 to 23 with the other index fixed at 0, so they form a
    // single line in the order written here; inserting a control means renumbering the ones after
    // it.
    MathDspUtils.addToGridBag(panel, this.writeDeviceIdButton, 0, 0);
    MathDspUtils.addToGridBag(panel, this.setMacButton, 0, 1);
    MathDspUtils.addToGridBag(panel, this.setExpectedSlotsButton, 0, 2);
    MathDspUtils.addToGridBag(panel, this.syncSignalTestButton, 0, 3);
    MathDspUtils.addToGridBag(panel, this.ethSpeedTestToggle, 0, 4);
    MathDspUtils.addToGridBag(panel, this.ddsCtrlButton, 0, 5);
    MathDspUtils.addToGridBag(panel, this.feSettingsButton, 0, 6);
    MathDspUtils.addToGridBag(panel, this.frontEndTestToggle, 0, 7);
    MathDspUtils.addToGridBag(panel, this.longTimeTestToggle, 0, 8);
    MathDspUtils.addToGridBag(panel, this.internalMuxTestToggle, 0, 9);
    MathDspUtils.addToGridBag(panel, this.initialConfigButton, 0, 10);
    MathDspUtils.addToGridBag(panel, this.tiaCompensationToggle, 0, 11);
    MathDspUtils.addToGridBag(panel, this.dacCompensationButton, 0, 12);
    MathDspUtils.addToGridBag(panel, this.readTiaSettingsButton, 0, 13);
    MathDspUtils.addToGridBag(panel, this.muxRunToggle, 0, 14);
    MathDspUtils.addToGridBag(panel, this.muxTestButton, 0, 15);
    MathDspUtils.addToGridBag(panel, this.readSlotFeTempToggle, 0, 16);
    MathDspUtils.addToGridBag(panel, this.readSlotTempToggle, 0, 17);
    MathDspUtils.addToGridBag(panel, this.writeLogLutToggle, 0, 18);
    MathDspUtils.addToGridBag(panel, this.checkLogLutToggle, 0, 19);
    MathDspUtils.addToGridBag(panel, this.generalTestToggle, 0, 20);
    MathDspUtils.addToGridBag(panel, this.eitTestToggle, 0, 21);
    MathDspUtils.addToGridBag(panel, this.cmdField, 0, 22);
    MathDspUtils.addToGridBag(panel, this.sendCmdButton, 0, 23);
    // pack sizes the dialog to the panel before it is shown.
    dialog.setContentPane(panel);
    dialog.pack();
    dialog.setVisible(true);
  }


  /**
   * Lets the user tick any of eight slots and, after OK, sends one device-info command per ticked
   * slot, wrapped in two frames. The values written are the same fixed numbers for every slot.
   */
  private void writeSlotDeviceIds() {
    // Eight entries regardless of how many devices the handler reports; index i is slot S(i+1).
    JCheckBox[] slotToWriteBox = new JCheckBox[8];
    JTextField[] slotSerNoField = new JTextField[8];
    JTextField[] slotDeviceTypeField = new JTextField[8];
    JTextField[] slotDeliveryDateField = new JTextField[8];
    JTextField[] slotDeviceDependendInfoNumberField = new JTextField[8];
    JTextField[] slotControllerBoardField = new JTextField[8];
    JTextField[] slotFrontEndBoardField = new JTextField[8];
    JTextField[] slotPowerField = new JTextField[8];
    JTextField[] slotOptionField = new JTextField[8];
    for (int i = 0; i < 8; i++) {
      slotToWriteBox[i] = new JCheckBox("S" + (i + 1));
      slotSerNoField[i] = new JTextField("0x0000");
      slotDeviceTypeField[i] = new JTextField("0x0000");
      slotDeliveryDateField[i] = new JTextField();
      String tmpDateString;
      // Packs the current year minus 2010 into the high byte and the month into the low byte;
      // shift binds looser than subtraction, so the year term is (year - 2010) << 8, and
      // Calendar.MONTH counts from 0, hence the + 1. The empty loop body prepends zeros until four
      // hex digits: a year offset of 14 and month value 3 give 3587, hex e03, padded to 0e03.
      for (tmpDateString = Integer.toHexString((Calendar.getInstance().get(Calendar.YEAR) - 2010
                                                 << 8)
                                               + (Calendar.getInstance().get(Calendar.MONTH)
                                                    + 1)); tmpDateString.length() < 4;
          tmpDateString = "0" + tmpDateString) {
      }
      // toHexString yields lower-case digits, so the text reads like 0x0e03.
      tmpDateString = "0x" + tmpDateString;
      slotDeliveryDateField[i].setText(tmpDateString);
      slotDeviceDependendInfoNumberField[i] = new JTextField("0x02");
      slotControllerBoardField[i] = new JTextField("0x001C");
      slotFrontEndBoardField[i] = new JTextField("0x0027");
      slotPowerField[i] = new JTextField("0x0015");
      slotOptionField[i] = new JTextField("0x0000");
    }
    // Only the eight checkboxes go into the dialog, one per grid index 0 to 7.
    JPanel panel = new JPanel(new GridBagLayout());
    int row = 0;
    for (int i = 0; i < 8; i++) {
      MathDspUtils.addToGridBag(panel, slotToWriteBox[i], 0, row);
      row++;
    }
    int showConfirmDialog;
    // Cancel or closing the dialog sends nothing.
    if ((showConfirmDialog = JOptionPane.showConfirmDialog(writeDeviceIdButton,
                                                           panel,
                                                           "Write SlotModul DeviceID",
                                                           JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) { return; }
    // Slots are handled in ascending order and each ticked slot gets its own framed command; with
    // none ticked, OK sends nothing.
    for (int i = 0; i < 8; i++)
      if (slotToWriteBox[i].isSelected()) {
        int[] devDependendInfo;
        (devDependendInfo = new int[4])[0] = 28;
        devDependendInfo[1] = 39;
        devDependendInfo[2] = 21;
        devDependendInfo[3] = 4;
        new MutaFuFDevice(0, null);
        // buildDeviceInfoCommand is called as a static method; its result is the innermost payload
        // that the two wraps below enclose.
        int[] cmd = MutaFuFDevice.buildDeviceInfoCommand(11,
                                                       106,
                                                       1542,
                                                       2,
                                                       devDependendInfo);
        // Java evaluates the outer call's arguments left to right, so the inner assignment happens
        // first and cmd[0] in the second argument is already the tag 80 + i, while cmd.length
        // inside is the length before wrapping. For slot index 2 and an n-int payload the result
        // is 82, n, payload, 82, which is n + 3 ints long.
        cmd = MathUtil.concat(cmd = MathUtil.concat(new int[] { 80 + i, cmd.length },
                                                              cmd),
                                   new int[] { cmd[0] });
        // The same wrap again with tag 138 gives 138, n + 3, inner frame, 138, n + 6 ints in all;
        // the fixed commands in runSlotTests follow this layout, 138 and 16 enclosing a 59 frame
        // of 13 bytes.
        cmd = MathUtil.concat(cmd = MathUtil.concat(new int[] { 138, cmd.length }, cmd),
                                   new int[] { cmd[0] });
        // Sent as soon as it is built, so several ticked slots produce several back-to-back sends.
        controller.getCommLink().sendCommand(cmd);
      }
  }


  /**
   * For each slot whose device is an Isx3Device2 it writes slot registers through fixed framed
   * commands, deselects all slots, reads the sync register and checks the bits for that slot,
   * filling a slot-by-test table of booleans shown at the end as a read-only checkbox grid. Each
   * read waits up to about one second; a read that stays null skips the rest of that slot, leaving
   * its later tests false.
   */
  private void runSlotTests() {
    Isx5v2Device device = (Isx5v2Device) controller.getConnection().getHandler();
    new CommandFactory();
    // One row per device in the handler and seven test columns; rows of slots that are not
    // Isx3Device2 stay all false.
    boolean[][] tests = new boolean[device.getDeviceCount()][7];
    for (int testX = 0; testX < tests.length; testX++)
      for (int testY = 0; testY < tests[testX].length; testY++)
        tests[testX][testY] = false;
    String[] ss = {
        "SlotArt",
        "Sync A&B Slot->BP auf low",
        "SyncA Slot->BP auf high",
        "Sync B Slot->BP auf high",
        "PDI",
        "Sync Bp->Slot auf high"
    };
    for (int i = 0; i < device.getDeviceCount(); i++)
      if (device.getDevice(i) instanceof Isx3Device2) {

        // Column 0 marks that the slot was recognized and tested, set before any reply can be
        // missing.
        tests[i][0] = true;
        // Selecting only slot i routes the two register writes below to that slot.
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { i }));
        // The 13-byte payload inside the 59 frame carries 3 and then 48 at fixed positions; the
        // next command is the same with 8 in place of 3, matching the register 3 and register 8
        // named in the note further down.
        int[] cmd = new int[] { 138,
                                16,
                                59,
                                13,
                                0,
                                0,
                                0,
                                1,
                                3,
                                0,
                                0,
                                0,
                                0,
                                0,
                                48,
                                0,
                                0,
                                59,
                                138 };
        controller.getCommLink().sendCommand(cmd);
        cmd = new int[] { 138,
                          16,
                          59,
                          13,
                          0,
                          0,
                          0,
                          1,
                          8,
                          0,
                          0,
                          0,
                          0,
                          0,
                          48,
                          0,
                          0,
                          59,
                          138 };
        controller.getCommLink().sendCommand(cmd);
        // Selecting -1 deselects the slots before the backplane sync register is read, as
        // setMacAddress also does before its read.
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
        // Clearing the stored register first makes the wait below end only on a fresh reply, not
        // on one left from an earlier read.
        device.clearSyncRegister();
        controller.getCommLink().sendCommand(device.getSyncRegisterCommand());
        // Up to 100 sleeps of 10 ms; timeout-- is compared before it decrements, so a reply that
        // never arrives leaves timeout at -1.
        int timeout = 100;
        while (device.getSyncRegister() == null && timeout-- > 0)
          MathDspUtils.sleepMillis(10);
        // continue skips every later test of this slot, so they keep false.
        if (device.getSyncRegister() == null)
          continue;
        // Printed tab-separated without a line break, so the values of several slots run onto one
        // console line.
        System.out.print("\t" + MathDspUtils.intsToBinary(device.getSyncRegister()));

        // & binds looser than <<, so the mask is 8224 << i; 8224 is bits 5 and 13, so for slot 1
        // the mask is 0x4040. Test 1 passes only when both bits of this slot read clear after the
        // two writes with 48.
        if ((device.getSyncRegister()[2] & 8224 << i) != 0)
          tests[i][1] = false;
        else
          tests[i][1] = true;
        // Register 3 is written again with 0 in place of 48, and the register is then read anew.
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { i }));
        cmd = new int[] { 138,
                          16,
                          59,
                          13,
                          0,
                          0,
                          0,
                          1,
                          3,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          59,
                          138 };
        controller.getCommLink().sendCommand(cmd);
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
        device.clearSyncRegister();
        controller.getCommLink().sendCommand(device.getSyncRegisterCommand());
        timeout = 100;
        while (device.getSyncRegister() == null && timeout-- > 0)
          MathDspUtils.sleepMillis(10);
        if (device.getSyncRegister() == null)
          continue;
        // Test 3 passes when bit 5 + i reads set after register 3 was written with 0; for slot 2
        // that is 32 << 2, bit 7.
        if ((device.getSyncRegister()[2] & 32 << i) == 0)
          tests[i][3] = false;
        else
          tests[i][3] = true;
        // line B is the slot's register 8, so the slot is selected again, as for register 3
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { i }));
        // Register 8 is written with 0; test 4 then checks bit 13 + i.
        cmd = new int[] { 138,
                          16,
                          59,
                          13,
                          0,
                          0,
                          0,
                          1,
                          8,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          0,
                          59,
                          138 };
        controller.getCommLink().sendCommand(cmd);
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
        device.clearSyncRegister();
        controller.getCommLink().sendCommand(device.getSyncRegisterCommand());
        timeout = 100;
        while (device.getSyncRegister() == null && timeout-- > 0)
          MathDspUtils.sleepMillis(10);
        if (device.getSyncRegister() == null)
          continue;
        // 8192 << i is bit 13 + i; for slot 0 the mask is 8192 itself.
        if ((device.getSyncRegister()[2] & 8192 << i) == 0)
          tests[i][4] = false;
        else
          tests[i][4] = true;

        // With all slots deselected, a frame in a 64 wrapper carrying byte 5 + i goes out, then
        // slot i is selected again and its measurement info is cleared before the sync-register
        // request, so the wait sees only a new reply.
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
        cmd = new int[] { 138, 16, 64, 13, 0, 0, 0, 1, 5 + i, 0, 0, 0, 0, 0, 0, 0, 0, 64, 138 };
        controller.getCommLink().sendCommand(cmd);
        controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { i }));
        ((Isx3Device2) device.getDevice(i)).resetMeasurementInfo();
        controller.getCommLink().sendCommand(device.getSyncRegisterCommand());
        timeout = 100;
        // Waits on the slot's own measurement info, not on the backplane register.
        while (((Isx3Device2) device.getDevice(i)).getMeasurementInfo() == null && timeout-- > 0)
          MathDspUtils.sleepMillis(10);
        // Judged by the counter: a reply seen at the first check keeps 100, one never seen ends at
        // -1, and a reply that comes during the hundredth sleep leaves 0 and counts as a miss
        // here, while test 6 below still reads it.
        if (timeout <= 0)
          tests[i][5] = false;
        else
          tests[i][5] = true;
        // Test 6 passes only when byte 2 of the measurement info has bit 0x80 set; a missing reply
        // fails it.
        if (((Isx3Device2) device.getDevice(i)).getMeasurementInfo() == null
            || (((Isx3Device2) device.getDevice(i)).getMeasurementInfo()[2] & 0x80) == 0)
          tests[i][6] = false;
        else
          tests[i][6] = true;

      }
    // One grid row j + 1 per device and one column j2 per test; the disabled boxes only show
    // results.
    JCheckBox[][] testBoxes = new JCheckBox[tests.length][];
    JPanel panel = new JPanel(new GridBagLayout());
    for (int j = 0; j < testBoxes.length; j++) {
      testBoxes[j] = new JCheckBox[tests[j].length];
      for (int j2 = 0; j2 < testBoxes[j].length; j2++) {
        testBoxes[j][j2] = new JCheckBox();
        testBoxes[j][j2].setEnabled(false);
        testBoxes[j][j2].setSelected(tests[j][j2]);
        MathDspUtils.addToGridBag(panel, testBoxes[j][j2], j2, j + 1);
      }
    }
    // Shown with no parent, so it is not tied to the test dialog.
    JOptionPane.showMessageDialog(null, panel);
  }


  /**
   * Moves one step back in the history and shows that entry; at position 0 it does nothing. With
   * three entries at position 3, Up shows entry 2 and sets position 2.
   */
  final void showPreviousCommand() {
    if (historyIndex == 0) {
      return;
    }
    cmdField.setText(cmdHistory.get(historyIndex - 1));
    --historyIndex;
  }


  /**
   * Moves one step forward: from the last entry it clears the field and ends at size, and at size
   * it does nothing. With three entries at position 1, Down shows entry 2 at position 2, and Down
   * again gives a blank field at position 3.
   */
  final void showNextCommand() {
    if (historyIndex == cmdHistory.size()) {
      return;
    }
    if (historyIndex == cmdHistory.size() - 1) {
      cmdField.setText("");
    } else {
      cmdField.setText(cmdHistory.get(historyIndex + 1));
    }
    ++historyIndex;
  }


  /**
   * Setting the position to size means the next Up shows the newest entry.
   */
  final void clearCommandField() {
    cmdField.setText("");
    historyIndex = cmdHistory.size();
  }


  /**
   * Turns the field's text into bytes: spaces are removed, each pair of characters is read as one
   * hex byte, and the bytes are sent through the command link. Odd length or a non-hex pair turns
   * the field yellow and keeps the text for editing. For example 8A 02 3B becomes 8A023B and is
   * sent as 138, 2, 59.
   */
  final void sendCommand() {
    String cmdTextOriginal;
    String cmdText;
    // Only spaces are stripped; tabs or other separators stay in the text and make the pair
    // parsing fail.
    if ((cmdText = (cmdTextOriginal = cmdField.getText()).replaceAll(" ", "")).length() % 2 != 0) {
      cmdField.setBackground(Color.YELLOW);
      return;
    }
    // Restores white after an earlier yellow mark once the length check passes; a later parse
    // failure sets yellow again.
    cmdField.setBackground(Color.WHITE);
    // An empty field passes both checks, so an empty array is sent and an empty text is stored in
    // the history.
    int[] cmdToSend = new int[cmdText.length() / 2];
    try {
      int i = 0;
      while (i < cmdToSend.length) {
        // Integer.parseInt accepts a leading sign, so a pair such as -1 parses to -1 rather than
        // failing.
        cmdToSend[i] = Integer.parseInt(cmdText.substring(i * 2, i * 2 + 2), 16);
        ++i;
      }
    } catch (NumberFormatException e) {
      cmdField.setBackground(Color.YELLOW);
      return;
    }
    // The history is updated only after the send call returns; if it throws, nothing is stored and
    // the text remains.
    controller.getCommLink().sendCommand(cmdToSend);
    // The original text with its spaces is stored, so recalled entries look as typed.
    cmdHistory.addElement(cmdTextOriginal);
    if (cmdHistory.size() > historyLimit) {
      cmdHistory.remove(0);
    }
    // Browsing restarts past the newest entry, matching the field cleared next.
    historyIndex = cmdHistory.size();
    cmdField.setText("");
  }


  /**
   * Asks which slots to use, one checkbox per device reported by the handler, and returns their
   * 0-based indices in ascending order, counted in a first pass and filled in a second. Returns
   * null unless the dialog ends with OK, and an empty array when OK is pressed with none ticked;
   * ticking the second and fourth of four gives [1, 3].
   */
  final int[] selectSlots() {
    Isx5v2Device device;
    int slotCount;
    JCheckBox[] activeSlotsBox = new JCheckBox[slotCount = (device = (Isx5v2Device) controller.getConnection().getHandler()).getDeviceCount()];
    JPanel slotPanel = new JPanel();
    for (int i1 = 0; i1 < activeSlotsBox.length; ++i1) {
      activeSlotsBox[i1] = new JCheckBox();
      MathDspUtils.addToGridBag(slotPanel, new JLabel("Ch" + (i1 + 1)), 0, i1);
      MathDspUtils.addToGridBag(slotPanel, activeSlotsBox[i1], 0, i1);
    }
    // 0 is JOptionPane.OK_OPTION; Cancel and closing the window both return null.
    if (0 != JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                           slotPanel,
                                           "SlotSelect",
                                           JOptionPane.OK_CANCEL_OPTION)) { return null; }
    int count = 0;
    for (int i1 = 0; i1 < activeSlotsBox.length; ++i1)
      if (activeSlotsBox[i1].isSelected()) {
        ++count;
      }
    int[] activeSlots = new int[count];
    count = 0;
    for (int i1 = 0; i1 < activeSlotsBox.length; ++i1)
      if (activeSlotsBox[i1].isSelected()) {
        activeSlots[count++] = i1;
      }
    return activeSlots;
  }


  /**
   * Selects the chosen slots, sends a default measurement configuration, then walks 32 ports of
   * each group C, R, W and WS: per port it writes four register values, resets, and asks whether
   * the port checked out. Yes continues, No records the port, Cancel ends the test at once without
   * a summary; closing a question box returns -1 and counts like Yes. A summary lists every port
   * answered No, one per line, or No Errors.
   */
  private void testMuxChannels() {
    int[] slotSelect;
    // Returns at once when the slot dialog is cancelled or nothing is ticked.
    if ((slotSelect = selectSlots()) != null && slotSelect.length != 0) {
      CommLink commLink = controller.getCommLink();
      controller.getConnection().getHandler();
      commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
      controller.getCommLink().sendCommand(commandFactory.setMeasurementConfigDefault(2, 2, 2));
      // Each row holds the four values for setRegisters4; the port under test, i + 1 for 1 to 32,
      // sits in its group's column: C column 0, R column 1, W column 2, WS column 3.
      int[][] cCheck = new int[32][4];
      int[][] rCheck = new int[32][4];
      int[][] wCheck = new int[32][4];
      int[][] wsCheck = new int[32][4];
      Vector errorVec = new Vector();
      for (int i = 0; i < cCheck.length; ++i) {
        cCheck[i][0] = i + 1;
        rCheck[i][1] = i + 1;
        wCheck[i][2] = i + 1;
        wsCheck[i][3] = i + 1;
        // C
        if (cCheck[i][0] < 9) {
          cCheck[i][2] = 9;
          cCheck[i][1] = 1;
        } else {
          cCheck[i][2] = 3;
          cCheck[i][1] = 9;
        }
        // These two cases keep the second value off the port's own number: port 1 would otherwise
        // share 1, port 9 would share 9.
        if (cCheck[i][0] == 1) {
          cCheck[i][1] = 2;
        }
        if (cCheck[i][0] == 9) {
          cCheck[i][1] = 10;
        }
        // The last value follows the adjusted second value, 10 when it is below 9, else 4, which
        // is one above the third value (9 or 3).
        if (cCheck[i][1] < 9) {
          cCheck[i][3] = 10;
        } else {
          cCheck[i][3] = 4;
        }
        // R
        if (rCheck[i][1] < 9) {
          rCheck[i][2] = 9;
          rCheck[i][0] = 1;
        } else {
          rCheck[i][2] = 3;
          rCheck[i][0] = 9;
        }
        if (rCheck[i][1] == 1) {
          rCheck[i][0] = 2;
        }
        if (rCheck[i][1] == 9) {
          rCheck[i][0] = 10;
        }
        if (rCheck[i][0] < 9) {
          rCheck[i][3] = 10;
        } else {
          rCheck[i][3] = 4;
        }
        // W
        if (wCheck[i][2] < 9) {
          wCheck[i][1] = 9;
          wCheck[i][3] = 1;
        } else {
          wCheck[i][1] = 3;
          wCheck[i][3] = 9;
        }
        if (wCheck[i][2] == 1) {
          wCheck[i][3] = 2;
        }
        if (wCheck[i][2] == 9) {
          wCheck[i][3] = 10;
        }
        if (wCheck[i][3] < 9) {
          wCheck[i][0] = 10;
        } else {
          wCheck[i][0] = 4;
        }
        // WS
        if (wsCheck[i][3] < 9) {
          wsCheck[i][0] = 9;
          wsCheck[i][2] = 1;
        } else {
          wsCheck[i][0] = 3;
          wsCheck[i][2] = 9;
        }
        if (wsCheck[i][3] == 1) {
          wsCheck[i][2] = 2;
        }
        if (wsCheck[i][3] == 9) {
          wsCheck[i][2] = 10;
        }
        if (wsCheck[i][2] < 9) {
          wsCheck[i][1] = 10;
        } else {
          wsCheck[i][1] = 4;
        }
      }
      int showConfirmDialog;
      // Cancelling or closing this first prompt ends the test before any port registers are
      // written.
      if ((showConfirmDialog = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                             "Check C-Ports",
                                                             "Test C-Port Channel",
                                                             JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) { return; }
      // Rows go out in port order, each printed to stdout before it is sent; setRegisters4 is a
      // static factory method while reset uses the shared instance.
      for (int i = 0; i < cCheck.length; ++i) {
        System.out.println(Arrays.toString(cCheck[i]));
        controller.getCommLink().sendCommand(CommandFactory.setRegisters4(cCheck[i][0],
                                                                          cCheck[i][1],
                                                                          cCheck[i][2],
                                                                          cCheck[i][3]));
        controller.getCommLink().sendCommand(commandFactory.reset());
        int op;
        // No adds C-Port#n to the list; 2 is CANCEL_OPTION and abandons the whole test, so the
        // errors gathered so far are never shown.
        if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                "Check C-Port: " + cCheck[i][0],
                                                "Test C-Port Channel",
                                                JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.NO_OPTION)
          errorVec.addElement("C-Port#" + cCheck[i][0]);
        else if (op == 2) { return; }
      }
      int op;
      // Between groups, anything but OK ends the test without a summary, including the errors
      // collected so far.
      if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                              "C-Ports ckeck complete.\nChecking R-Ports now.",
                                              "Test C-Port Channel",
                                              JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) { return; }
      // R ports are labelled by column 1, the port number in this table.
      for (int i = 0; i < rCheck.length; ++i) {
        System.out.println(Arrays.toString(rCheck[i]));
        controller.getCommLink().sendCommand(CommandFactory.setRegisters4(rCheck[i][0],
                                                                          rCheck[i][1],
                                                                          rCheck[i][2],
                                                                          rCheck[i][3]));
        controller.getCommLink().sendCommand(commandFactory.reset());
        if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                "Check R-Port: " + rCheck[i][1],
                                                "Test R-Port Channel",
                                                JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.NO_OPTION)
          errorVec.addElement("R-Port#" + rCheck[i][1]);
        else if (op == 2) { return; }
      }
      if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                              "R-Ports ckeck complete.\nChecking W-Ports now.",
                                              "Test R-Port Channel",
                                              JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
        return;
      }

      // W ports are labelled by column 2.
      for (int i = 0; i < wCheck.length; ++i) {
        System.out.println(Arrays.toString(wCheck[i]));
        controller.getCommLink().sendCommand(CommandFactory.setRegisters4(wCheck[i][0],
                                                                          wCheck[i][1],
                                                                          wCheck[i][2],
                                                                          wCheck[i][3]));
        controller.getCommLink().sendCommand(commandFactory.reset());
        if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                "Check W-Port: " + wCheck[i][2],
                                                "Test W-Port Channel",
                                                JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.NO_OPTION)
          errorVec.addElement("W-Port#" + wCheck[i][2]);
        else if (op == 2) { return; }
      }
      if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                              "W-Ports ckeck complete.\nChecking WS-Ports now.",
                                              "Test W-Port Channel",
                                              JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
        return;
      }

      // WS ports are labelled by column 3.
      for (int i = 0; i < wsCheck.length; ++i) {
        System.out.println(Arrays.toString(wsCheck[i]));
        controller.getCommLink().sendCommand(CommandFactory.setRegisters4(wsCheck[i][0],
                                                                          wsCheck[i][1],
                                                                          wsCheck[i][2],
                                                                          wsCheck[i][3]));
        controller.getCommLink().sendCommand(commandFactory.reset());
        if ((op = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                "Check WS-Port: " + wsCheck[i][3],
                                                "Test WS-Port Channel",
                                                JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.NO_OPTION)
          errorVec.addElement("WS-Port#" + wsCheck[i][3]);
        else if (op == 2) { return; }
      }
      // The answer to this last box is not used; the summary follows whatever is chosen.
      JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                    "WS-Ports ckeck complete.",
                                    "Test WS-Port Channel",
                                    JOptionPane.YES_NO_OPTION);
      // Failures appear in the order they were answered, C first, then R, W and WS.
      String message = "MuxTest complete.\n";
      if (errorVec.size() == 0)
        message = String.valueOf(message) + "No Errors.";
      else
        for (int i = 0; i < errorVec.size(); ++i)
          message = String.valueOf(message) + (String) errorVec.get(i) + "\n";
      JOptionPane.showMessageDialog(controller.getMainWindow(), message);
    }
  }


  /**
   * Asks for slots once, then opens a modeless dialog whose power toggle and set button each
   * reselect those slots before their command, so a selection changed by other actions meanwhile
   * is sent again first.
   */
  private void showDdsControl() {
    int[] slots = selectSlots();
    JToggleButton powerButton = new JToggleButton("power");
    powerButton.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent e) {
        CommLink commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
        // Sends the state the toggle has after this click: selected powers up, deselected sends
        // false.
        controller.getCommLink().sendCommand(commandFactory.setPowerUp(powerButton.isSelected()));
      }
    });
    JComboBox channelBox = new JComboBox(new String[] { "0x40", "0x80", "0xC0" });
    JTextField ampField = new JTextField("0.5", 4);
    JTextField frequenyField = new JTextField("1000", 7);
    JButton sendButton = new JButton("set");
    sendButton.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent e) {
        // The channel text has its 0x removed and is read as hex: 0x40 gives 64, 0x80 gives 128,
        // 0xC0 gives 192.
        int channel = Integer.parseInt(channelBox.getSelectedItem().toString().replaceAll("0x", ""),
                                       16);
        // Non-numeric amplitude or frequency text makes parseDouble throw before the slot
        // selection or either setting is sent.
        double amp = Double.parseDouble(ampField.getText());
        double frequ = Double.parseDouble(frequenyField.getText());
        CommLink commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        // Selection, then amplitude, then frequency, as three separate sends.
        commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
        controller.getCommLink().sendCommand(commandFactory.setChannelAmplitude(channel, amp));
        controller.getCommLink().sendCommand(commandFactory.setChannelFrequency(channel, frequ));
      }
    });
    JPanel ddsContentPane;
    MathDspUtils.addToGridBag(ddsContentPane = new JPanel(new GridBagLayout()),
                              powerButton,
                              0,
                              0,
                              3,
                              1,
                              1.0,
                              0.0);
    MathDspUtils.addToGridBag(ddsContentPane,
                              new JSeparator(SwingConstants.HORIZONTAL),
                              0,
                              1,
                              3,
                              1,
                              1.0,
                              0.0);
    MathDspUtils.addToGridBag(ddsContentPane, new JLabel("Channel"), 0, 2);
    MathDspUtils.addToGridBag(ddsContentPane, new JLabel("Amp [V]"), 1, 2);
    MathDspUtils.addToGridBag(ddsContentPane, new JLabel("Frequency [Hz]"), 2, 2);
    MathDspUtils.addToGridBag(ddsContentPane, channelBox, 0, 3);
    MathDspUtils.addToGridBag(ddsContentPane, ampField, 1, 3);
    MathDspUtils.addToGridBag(ddsContentPane, frequenyField, 2, 3);
    MathDspUtils.addToGridBag(ddsContentPane, sendButton, 0, 4, 3, 1, 1.0, 0.0);
    // The title lists the chosen indices, for example DDSCtrl Slots [0, 2] for the first and third
    // slot.
    JDialog ddsDialog;
    (ddsDialog = new JDialog(controller.getMainWindow(),
                             "DDSCtrl Slots " + Arrays.toString(slots))).setContentPane(ddsContentPane);
    ddsDialog.pack();
    ddsDialog.setVisible(true);
  }


  /**
   * Asks for slots once and opens a modeless dialog with three independent set buttons: INA gain,
   * TIA setting, and a front-end configuration of mode, reference and channel. Each button first
   * reselects the same slots, then sends its one command; the configuration button adds a reset
   * after it.
   */
  private void showFeSettings() {
    final int[] slots = selectSlots();
    JComboBox inaBox = new JComboBox(new String[] { "1", "10", "100", "1000" });
    JButton setInaButton = new JButton("set");
    setInaButton.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent arg0) {
        // Parsed as decimal from the fixed entries 1, 10, 100 or 1000, so the parse cannot fail.
        int gain = Integer.parseInt(inaBox.getSelectedItem().toString());
        CommLink commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
        controller.getCommLink().sendCommand(commandFactory.setGain(gain));
      }
    });
    JComboBox tiaBox = new JComboBox(new String[] { "1",
                                                    "2",
                                                    "3",
                                                    "4",
                                                    "5",
                                                    "6",
                                                    "7",
                                                    "8",
                                                    "9",
                                                    "10",
                                                    "11",
                                                    "12",
                                                    "13",
                                                    "14",
                                                    "15",
                                                    "16"
    });
    JButton setTiaButton = new JButton("set");
    setTiaButton.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent arg0) {
        // The entries are the decimals 1 to 16.
        int tiaSetting = Integer.parseInt(tiaBox.getSelectedItem().toString());
        CommLink commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
        controller.getCommLink().sendCommand(commandFactory.setTiaSetting(tiaSetting));
      }
    });
    final JComboBox channelBox = new JComboBox(new String[] { "MAIN PORT",
                                                              "LOAD1",
                                                              "LOAD2",
                                                              "EXTMUX32",
                                                              "MEA",
                                                              "EXT2",
                                                              "DISABLE"
    });
    final JComboBox refBox = new JComboBox(new String[] { "100", "10k", "100k", "1M", "10M" });
    final JComboBox modeBox = new JComboBox(new String[] { "2 Point", "4 Point" });
    JButton setFeButton = new JButton("set");
    setFeButton.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent e) {
        CommLink commLink = controller.getCommLink();
        controller.getConnection().getHandler();
        commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
        // The mode is the list position plus 1, so 2 Point sends 1 and 4 Point sends 2; channel
        // and reference texts are turned into numbers by CommandFactory.parseChannel and parseRef.
        controller.getCommLink()
                  .sendCommand(commandFactory.setMeasurementConfigDefault(modeBox.getSelectedIndex() + 1,
                                                                          CommandFactory.parseChannel(channelBox.getSelectedItem().toString()),
                                                                          CommandFactory.parseRef(refBox.getSelectedItem().toString())));

        // reset follows the configuration, as testMuxChannels does after each register write.
        controller.getCommLink().sendCommand(commandFactory.reset());
      }
    });
    JPanel panel;
    MathDspUtils.addToGridBag(panel = new JPanel(new GridBagLayout()), new JLabel("INA-Gain"), 0, 0);
    MathDspUtils.addToGridBag(panel, new JLabel("TIA-Setting"), 1, 0);
    MathDspUtils.addToGridBag(panel, inaBox, 0, 1);
    MathDspUtils.addToGridBag(panel, tiaBox, 1, 1);
    MathDspUtils.addToGridBag(panel, setInaButton, 0, 2);
    MathDspUtils.addToGridBag(panel, setTiaButton, 1, 2);
    MathDspUtils.addToGridBag(panel,
                              new JSeparator(SwingConstants.HORIZONTAL),
                              0,
                              3,
                              3,
                              1,
                              1.0,
                              0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("MeasureMode"), 0, 4);
    MathDspUtils.addToGridBag(panel, new JLabel("Ref"), 1, 4);
    MathDspUtils.addToGridBag(panel, new JLabel("Channel"), 2, 4);
    MathDspUtils.addToGridBag(panel, modeBox, 0, 5);
    MathDspUtils.addToGridBag(panel, refBox, 1, 5);
    MathDspUtils.addToGridBag(panel, channelBox, 2, 5);
    MathDspUtils.addToGridBag(panel, setFeButton, 0, 6, 3, 1, 1.0, 0.0);
    JDialog dialog;
    (dialog = new JDialog(controller.getMainWindow(),
                          "FeSettings" + Arrays.toString(slots))).setContentPane(panel);
    // The dialog is modeless, so setVisible returns at once and pack then fits it to the panel.
    dialog.setVisible(true);
    dialog.pack();
  }


  /**
   * Shows eight slot checkboxes, builds a bit mask from the ticked ones, sends it, then polls and
   * waits up to about two seconds for the device to acknowledge; a missing acknowledgement is only
   * reported on stderr.
   */
  private void setExpectedSlots() {
    Isx5v2Device device = (Isx5v2Device) controller.getConnection().getHandler();
    JPanel panel = new JPanel(new GridBagLayout());
    JCheckBox[] slotsBoxes = new JCheckBox[8];
    MathDspUtils.addToGridBag(panel, new JLabel("Set expected Slots."), 0, 0, 8, 1, 1.0, 1.0);
    for (int i = 0; i < 8; ++i) {
      slotsBoxes[i] = new JCheckBox("S" + (i + 1));
      // 1 is SwingConstants.TOP and 0 is SwingConstants.CENTER, placing each label centred above
      // its box.
      slotsBoxes[i].setVerticalTextPosition(1);
      slotsBoxes[i].setHorizontalTextPosition(0);
      MathDspUtils.addToGridBag(panel, slotsBoxes[i], i, 1);
    }
    int showConfirmDialog;
    if ((showConfirmDialog = JOptionPane.showConfirmDialog(controller.getMainWindow(),
                                                           panel,
                                                           "Set Expected Slots",
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.QUESTION_MESSAGE)) != JOptionPane.OK_OPTION) { return; }
    int expectedSlots = 0;
    for (int i = 0; i < 8; ++i)
      if (slotsBoxes[i].isSelected()) {
        // Slot S(i+1) sets bit i: ticking S1 and S3 gives 1 | 4 = 5, and ticking none sends 0.
        expectedSlots |= 1 << i;
      }
    controller.getCommLink().sendCommand(Isx5v2Device.buildExpectedSlotsCommand(expectedSlots));
    // Waiting is enabled on the link and the poll bytes go out through transmit rather than
    // sendCommand; the loop then polls the handler's acknowledgement flag.
    controller.getCommLink().setWaitEnabled(true);
    int timeOut = 200;
    controller.getCommLink().transmit(Isx5v2Device.getPollBytes());
    // 200 sleeps of 10 ms, about two seconds, twice the read waits elsewhere in this class.
    while (!device.isAckReceived() && timeOut-- > 0)
      MathDspUtils.sleepMillis(10);
    if (!device.isAckReceived()) {
      System.err.println("ACK error on saving setting");
    }
  }


  /**
   * Reads the device MAC address, shows its six bytes as editable two-digit hex fields, and after
   * OK sends the edited address followed by the poll bytes. Unlike setExpectedSlots it does not
   * wait for an acknowledgement.
   */
  private void setMacAddress() {
    Isx5v2Device device = (Isx5v2Device) controller.getConnection().getHandler();
    JPanel panel = new JPanel(new GridBagLayout());
    JTextField mac1Field = new JTextField(2);
    JTextField mac2Field = new JTextField(2);
    JTextField mac3Field = new JTextField(2);
    JTextField mac4Field = new JTextField(2);
    JTextField mac5Field = new JTextField(2);
    JTextField mac6Field = new JTextField(2);
    // The stored address is cleared first so the wait below sees only a fresh reply. The wait
    // lasts up to about one second. The slots are deselected first, so the master answers and
    // not the slot modules a test left selected.
    device.clearMacAddress();
    controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] { -1 }));
    controller.getCommLink().sendCommand(Isx5v2Device.buildReadMacCommand());
    int timeOut = 100;
    while (device.getMacAddress() == null && timeOut-- > 0)
      MathDspUtils.sleepMillis(10);
    int[] mac;
    // If the read address matches the compared header (00-00-00), the fixed default below is
    // offered instead; a missing address reaches the message below.
    if (device.getMacAddress() == null || !MathDspUtils.isSameHeader(device.getMacAddress(), new int[6])) {
      mac = device.getMacAddress();
    } else {
      mac = new int[] { 0, 80, 194, 156, 96, 255 };
    }
    // mac is null only when no reply came; the user is told and nothing is sent.
    if (mac == null) {
      JOptionPane.showMessageDialog(null, "Could not read MAC-Address.");
      return;
    }
    String tmp;
    // Each byte is shown upper-case and padded to two digits: 10 gives A, shown as 0A.
    if ((tmp = Integer.toHexString(mac[0]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac1Field.setText(tmp);
    if ((tmp = Integer.toHexString(mac[1]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac2Field.setText(tmp);
    if ((tmp = Integer.toHexString(mac[2]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac3Field.setText(tmp);
    if ((tmp = Integer.toHexString(mac[3]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac4Field.setText(tmp);
    if ((tmp = Integer.toHexString(mac[4]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac5Field.setText(tmp);
    if ((tmp = Integer.toHexString(mac[5]).toUpperCase()).length() < 2) {
      tmp = "0" + tmp;
    }
    mac6Field.setText(tmp);
    MathDspUtils.addToGridBag(panel, new JLabel("MacAddress of Device:"), 0, 0, 11, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac1Field, 0, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("-"), 1, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac2Field, 2, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("-"), 3, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac3Field, 4, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("-"), 5, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac4Field, 6, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("-"), 7, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac5Field, 8, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, new JLabel("-"), 9, 1, 1, 1, 1.0, 0.0);
    MathDspUtils.addToGridBag(panel, mac6Field, 10, 1, 1, 1, 1.0, 0.0);
    int showConfirmDialog;
    // Cancel or closing returns without sending; the fields are read only after OK.
    if ((showConfirmDialog = JOptionPane.showConfirmDialog(null,
                                                           panel,
                                                           "MacAddress",
                                                           JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) { return; }
    // Each field is parsed as hex with no range check, so 1FF gives 511, and non-hex text throws
    // before anything is sent. The edited values go into the same array that was read or built
    // above.
    mac[0] = Integer.parseInt(mac1Field.getText(), 16);
    mac[1] = Integer.parseInt(mac2Field.getText(), 16);
    mac[2] = Integer.parseInt(mac3Field.getText(), 16);
    mac[3] = Integer.parseInt(mac4Field.getText(), 16);
    mac[4] = Integer.parseInt(mac5Field.getText(), 16);
    mac[5] = Integer.parseInt(mac6Field.getText(), 16);
    // The new address is sent, then the poll bytes follow through transmit.
    controller.getCommLink().sendCommand(Isx5v2Device.buildMacCommand(mac));
    controller.getCommLink().transmit(Isx5v2Device.getPollBytes());
  }


  /**
   * Dispatches by comparing the event source with each control field by identity; one branch runs
   * per event. The inline routines, including the TIA read, run on the Swing event thread, so
   * their reply waits hold it; the long tests run in their own threads, each given this panel.
   */
  @Override
  public final void actionPerformed(final ActionEvent e) {

    if (e.getSource() == this.frontEndTestToggle) {
      // Only the press that selects the toggle starts a thread; deselecting starts none here.
      if (frontEndTestToggle.isSelected()) {
        new FrontEndTest(this, "FrontEndTest").start();
      }
    } else if (e.getSource() == this.longTimeTestToggle) {
      if (this.longTimeTestToggle.isSelected()) {
        new LongTimeTest(this, "LongTimeTestThread").start();
      }
    } else if (e.getSource() == internalMuxTestToggle) {
      if (internalMuxTestToggle.isSelected()) {
        new SlotInternalMuxTestThread(this, "InternalMuxTest").start();
      }
    } else if (e.getSource() == tiaCompensationToggle) {
      // Started on every press, with no selection check.
      new SlotTiaCompensationThread(this, "TiaCompensation").start();
    } else if (e.getSource() == readTiaSettingsButton) {
      // The TIA read: for each of the 16 settings, send setFilter to the chosen slots and collect
      // each slot's reported gain, then show them in a scrolling text box.
      int[] slots = selectSlots();
      // cancelled or nothing selected
      if (slots == null || slots.length == 0) {
        return;
      }
      CommLink commLink = controller.getCommLink();
      controller.getConnection().getHandler();
      commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slots));
      // One row per chosen slot, in selection order, with 16 entries; a slot that never answers a
      // setting keeps 0.0 there. slots is non-empty here, so tiaGains[0] exists.
      double[][] tiaGains = new double[slots.length][16];
      for (int i = 0; i < tiaGains[0].length; i++) {
        // Range data is cleared on every slot before each setFilter, so the wait below sees only
        // replies to this setting. The wait lasts up to about one second per slot.
        for (int i1 = 0; i1 < slots.length; i1++) {
          ((Isx3Device2) ((Isx5v2Device) controller.getConnection().getHandler()).getDevice(slots[i1])).resetRangeData();
        }
        // Sent once per setting, after the range data of every chosen slot was cleared.
        controller.getCommLink().sendCommand(CommandFactory.setFilter(i));
        for (int i1 = 0; i1 < slots.length; i1++) {
          int timeout = 100;
          while (((Isx3Device2) ((Isx5v2Device) controller.getConnection().getHandler()).getDevice(slots[i1])).getRangeData() == null && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
          }
          double[] rangeData = ((Isx3Device2) ((Isx5v2Device) controller.getConnection().getHandler()).getDevice(slots[i1])).getRangeData();
          if (rangeData == null) {
            continue;
          }
          // The entry index comes from the reply's first value, not from the loop counter: a reply
          // of [3.0, g] stores g at setting 3 whichever setting was requested, and an index
          // outside 0 to 15 throws ArrayIndexOutOfBoundsException.
          tiaGains[i1][(int) rangeData[0]] = rangeData[1];
          // The console prints the device index from slots, while the text box below numbers rows
          // by position in the selection.
          System.out.println("Slot# " + slots[i1] + ":\tSetting# " + rangeData[0] + ":\t" + rangeData[1]);
        }
      }

      JTextArea area;
      (area = new JTextArea(8, 10)).setEditable(false);
      for (int i = 0; i < tiaGains.length; i++) {
        // Numbers rows 1, 2 and so on by position: a selection of [2, 5] shows Slot#1 and Slot#2
        // for devices 2 and 5.
        area.append("Slot#" + (i + 1) + "\n");
        for (int i1 = 0; i1 < tiaGains[i].length; i1++) {
          area.append("Setting#" + i1 + "\t" + tiaGains[i][i1] + "\n");
        }
        area.append("-----------------------------\n");
      }
      JScrollPane pane;
      (pane = new JScrollPane(area)).setPreferredSize(new Dimension(320, 150));
      JOptionPane.showMessageDialog(controller.getMainWindow(),
                                    pane,
                                    "TIA-Gains",
                                    JOptionPane.INFORMATION_MESSAGE);

    } else if (e.getSource() == muxRunToggle) {
      new SlotMuxRunThread(this, "MuxRun").start();
    } else if (e.getSource() == muxTestButton) {
      testMuxChannels();
    } else if (e.getSource() == readSlotFeTempToggle) {
      if (readSlotFeTempToggle.isSelected()) {
        new SlotFeTemperatureThread(this, "SlotFeTempReader").start();
      }
    } else if (e.getSource() == readSlotTempToggle) {
      if (readSlotTempToggle.isSelected()) {
        new TemperatureMonitor(this, "SlotTempReader").start();
      }
    } else if (e.getSource() == writeLogLutToggle) {
      if (writeLogLutToggle.isSelected())
        new SlotLogLutWriterThread(this, "LugLutWriter").start();
    } else if (e.getSource() == checkLogLutToggle) {
      if (checkLogLutToggle.isSelected())
        new SlotLogLutCheckThread(this, "LogLutChecker").start();
    } else if (e.getSource() == writeDeviceIdButton) {
      writeSlotDeviceIds();
    } else if (e.getSource() == dacCompensationButton) {
      new SlotDacCompensationThread(this, "dacCompensationThread").start();
    } else if (e.getSource() == ddsCtrlButton) {
      showDdsControl();
    } else if (e.getSource() == feSettingsButton) {
      showFeSettings();
    } else if (e.getSource() == initialConfigButton) {
      // This thread is built from the panel alone, with no thread name passed.
      new SlotInitialConfigThread(this).start();
    } else if (e.getSource() == generalTestToggle) {
      // Every press starts a new burst test thread.
      new SlotBurstTestThread(this, "Test").start();
    } else if (e.getSource() == eitTestToggle) {
      if (eitTestToggle.isSelected())
        new SlotEitTestThread(this, "EIT Test ISX5").start();
    } else if (e.getSource() == setMacButton) {
      setMacAddress();
    } else if (e.getSource() == setExpectedSlotsButton) {
      setExpectedSlots();
    } else if (e.getSource() == ethSpeedTestToggle) {
      if (ethSpeedTestToggle.isSelected()) {
        new EthernetReceiver(this, "W5200SpeedTester").start();
      }
    } else if (e.getSource() == syncSignalTestButton) {
      runSlotTests();
    } else if (e.getSource() == sendCmdButton) {
      sendCommand();
    } else {
      // Reached by any source not matched above, such as a button of an earlier dialog from
      // showDialog.
      System.out.println("Unknown acktionSource: " + e.getSource());
    }

  }


}
