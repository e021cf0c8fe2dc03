/*
 * Modal Swing dialog that assembles a MeasurementSetup5 for an ISX5 device holding several slots,
 * with one sub-setup per slot. The constructor either takes an existing setup (loaded mode, shown
 * with ok only) or creates an empty one sized by the connected device. It then works out the slot
 * count and whether any slot holds an Isx3Device2, and builds and shows the UI, blocking until it
 * closes. Per-slot set, clear and copy buttons edit the shared setup through device-specific
 * dialogs and mirror a short summary into two read-only fields. getSetup returns the setup only
 * after ok; cancel, closing the window or an empty slot list yield null.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.DaqSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class SlotSetupDialog extends JDialog implements ActionListener {

    private MainController controller;
    private Isx5v2Device device;
    private MeasurementSetup5 setup;
    /**
     * One entry per slot: a slot with a known subdevice holds that subdevice's id plus one, and
     * the others stay 0. Only its length is read in this class, as the slot count.
     */
    private int[] slotChannelCounts;
    /**
     * Indexed by slot number minus one. Entries stay null for slots skipped in buildUi, which is
     * harmless in actionPerformed because event sources are compared by identity.
     */
    private JButton[] setButtons, clearButtons, copyButtons;
    private JTextField[] rangeFields;
    private JTextField[] channelFields;
    private JCheckBox kineticCheckBox = new JCheckBox("Kinetic Mode");
    /**
     * Set when any slot holds an Isx3Device2; it decides whether the kinetic check box and its
     * extra top row appear.
     */
    private boolean hasKineticSubdevice = false;
    private JButton okButton, cancelButton;
    private boolean cancelled;
    /**
     * True when the dialog was constructed with an existing setup; it hides the cancel button.
     */
    private boolean loaded = false;

    public SlotSetupDialog(final MainController controller) {
        this(controller, null);
    }

    public SlotSetupDialog(final MainController controller, final MeasurementSetup5 setup) {
        super(controller.getMainWindow(), "ISX5 setup configuration");
        cancelled = true; // only cleared when the dialog is confirmed with ok

        this.controller = controller;

        if (setup != null) {
            //set the port setup
            this.setup = setup;
            this.loaded = true;
            if (setup.getDevice() != null) {
                // For a loaded setup the device is resolved in this order: the setup's own device,
                // then the connection's handler, then a placeholder device built from fixed values
                // so the dialog can open without a connection.
                device = (Isx5v2Device) setup.getDevice();
            } else if (controller.getConnection() != null) {
                device = (Isx5v2Device) controller.getConnection().getHandler();
            } else {
                device = new Isx5v2Device(0x81, new DeviceFirmwareInfo("0-0-0-0-3"));
            }

        } else {
            // Without a setup a connection is required, and the new setup is created with the
            // subdevice count and bound to this device.
            device = (Isx5v2Device) controller.getConnection().getHandler();
            this.setup = new MeasurementSetup5(device.getDeviceCount());
            this.setup.setName("setup");
            this.setup.setDevice(device);
        }

        // A loaded setup may reference slots beyond the device's count. The last active channel is
        // taken as the highest, so with 4 subdevices and active channels {0, 5} the slot arrays
        // get length 6.
        final int[] activeChannelsSetup = this.setup.getActiveChannels();

        if (setup != null
                && activeChannelsSetup.length > 0
                && activeChannelsSetup[activeChannelsSetup.length - 1] + 1 > device.getDeviceCount()
                ) {
            this.slotChannelCounts = new int[this.setup.getActiveChannels()[this.setup.getActiveChannels().length - 1] + 1];
        } else {
            this.slotChannelCounts = new int[device.getDeviceCount()];
        }

        for (int i = 0; i < slotChannelCounts.length; i++) {
            // Slots for which getDevice returns null keep count 0 and do not set the kinetic flag.
            if (device.getDevice(i) != null) {
                slotChannelCounts[i] = device.getDevice(i).getId() + 1;
                if (!hasKineticSubdevice && device.getDevice(i) instanceof Isx3Device2) {
                    hasKineticSubdevice = true;
                }
            }
        }

        if (slotChannelCounts.length == 0) {
            JOptionPane.showMessageDialog(controller.getMainWindow(),
                    "There are not enough information about subdevices to create a setup.",
                    "Create setup is not possible",
                    JOptionPane.INFORMATION_MESSAGE);
            // Returning before buildUi means the dialog is never shown and cancelled stays true,
            // so getSetup yields null.
            return;
        }

        buildUi();
    }

    private void buildUi() {

        JPanel contentPane, cbPanel;

        contentPane = new JPanel(new GridBagLayout());

        if (hasKineticSubdevice) {
            MathDspUtils.addToGridBag(cbPanel = new JPanel(new GridBagLayout()), kineticCheckBox, 0, 0);
            // The check box takes row 0 across both columns, which pushes every slot row down by
            // one.
            MathDspUtils.addToGridBag(contentPane, cbPanel, 0, 0, 2, 1, 1.0, 0.0, 0, 10);
        }

        setButtons = new JButton[slotChannelCounts.length];
        clearButtons = new JButton[slotChannelCounts.length];
        copyButtons = new JButton[slotChannelCounts.length];
        rangeFields = new JTextField[slotChannelCounts.length];
        channelFields = new JTextField[slotChannelCounts.length];

        int column = 0;

        for (int i = 0; i < setButtons.length; i++) {//i is the physical slot number-1

            // Slots holding PcM1909 or Daq96Ch subdevices get no controls and no grid cell, which
            // leaves gaps in the layout and null entries in the per-slot arrays.
            if ((this.device.getDevices().get(i) instanceof PcM1909Device) || (this.device.getDevices().get(i) instanceof Daq96ChDevice)) {
                continue;
            }

            setButtons[i] = new JButton("set");
            setButtons[i].addActionListener(this);
            clearButtons[i] = new JButton("clear");
            clearButtons[i].addActionListener(this);
            copyButtons[i] = new JButton("copy from");
            copyButtons[i].addActionListener(this);
            rangeFields[i] = new JTextField(30);
            rangeFields[i].setEditable(false);
            rangeFields[i].setHorizontalAlignment(JTextField.RIGHT);
            channelFields[i] = new JTextField(30);
            channelFields[i].setEditable(false);
            channelFields[i].setHorizontalAlignment(JTextField.RIGHT);

            JPanel buttonPanel, channelPanel;
            (buttonPanel = new JPanel(new GridLayout(1, 3))).add(setButtons[i]);
            buttonPanel.add(clearButtons[i]);
            buttonPanel.add(copyButtons[i]);

            MathDspUtils.addToGridBag(channelPanel = new JPanel(new GridBagLayout()), new JLabel(""), 0, 0, 1, 1, 0.0, 0.0);
            MathDspUtils.addToGridBag(channelPanel, rangeFields[i], 1, 0, 1, 1, 1.0, 0.0);
            MathDspUtils.addToGridBag(channelPanel, new JLabel("Channel"), 0, 1, 1, 1, 0.0, 0.0);
            MathDspUtils.addToGridBag(channelPanel, channelFields[i], 1, 1, 1, 1, 1.0, 0.0);

            MathDspUtils.addToGridBag(channelPanel, buttonPanel, 0, 2, 2, 1, 1.0, 0.0);

            JLabel channelCaptionLabel;
            (channelCaptionLabel = new JLabel("Ch " + (i + 1))).setFont(new Font("Arial", Font.BOLD, 14));

            final Insets insets = new Insets(5, 5, 0, 5);

            // ten slots per column pair
            if (i % 10 == 0 && i != 0) {
                column += 2;
            }

            // Slot index i goes to row i mod 10 of its column pair. For example, i = 12 lands in
            // columns 2 and 3 at row 2, or at row 3 when the kinetic row is present.
            int rowContentPane = i % 10;
            rowContentPane = (hasKineticSubdevice) ? rowContentPane + 1 : rowContentPane;

            MathDspUtils.addToGridBag(contentPane, channelCaptionLabel, column, rowContentPane, 1, 1, 0.0, 1.0, 0, 18, insets);
            MathDspUtils.addToGridBag(contentPane, channelPanel, column + 1, rowContentPane);

        }

        // The separator row starts past setButtons.length rows, plus the kinetic row, so it lies
        // below every slot row even when slots wrap into further column pairs.
        int row = setButtons.length;

        if (hasKineticSubdevice) {
            row++;
        }
        row++;

        final Insets inset = new Insets(5, 0, 5, 0);
        MathDspUtils.addToGridBag(contentPane, new JSeparator(SwingConstants.HORIZONTAL), 0, row, 2, 1, 1.0, 0.0, 2, 23, inset);
        row++;
        JPanel buttonPanel;
        buttonPanel = new JPanel(new GridBagLayout());
        okButton = new JButton("ok");
        okButton.addActionListener(this);
        cancelButton = new JButton("cancel");
        cancelButton.addActionListener(this);
        MathDspUtils.addToGridBag(buttonPanel, okButton, 0, 0);
        // A loaded setup offers only ok, so that dialog can be left only by ok or by closing the
        // window.
        if (!loaded) {
            MathDspUtils.addToGridBag(buttonPanel, cancelButton, 1, 0);
        }
        MathDspUtils.addToGridBag(contentPane, buttonPanel, 0, row, 2, 1, 1.0, 0.0, 0, 10);

        // Fields are filled from the setup before showing, because setVisible below blocks until
        // the modal dialog is disposed.
        applySetup(setup);

        this.setContentPane(contentPane);

        pack();
        setModal(true);
        setVisible(true);
        setResizable(true);
    }

    private void applySetup(final MeasurementSetup5 setup) {
        // Active channels are slot indexes, and each one's sub-setup is summarised into that
        // slot's range and channel fields.
        for (int i = 0; i < setup.getActiveChannels().length; i++) {//check all channels for valid settings
            BaseSetup tempSetup = null;

            if (setup.getSetup(setup.getActiveChannels()[i]) instanceof BaseSetup) {
                tempSetup = (BaseSetup) setup.getSetup(setup.getActiveChannels()[i]);
            }

            if (tempSetup instanceof MeasurementSetup2) {
                // The range text shows the first and last DDS frequency with an SI prefix; the
                // channel text shows the first mux setting.
                rangeFields[setup.getActiveChannels()[i]].setText(MathDspUtils.formatSiPrefix(((MeasurementSetup2) tempSetup).getFirstDds(), 2) + "Hz .. " + MathDspUtils.formatSiPrefix(((MeasurementSetup2) setup.getSetup(setup.getActiveChannels()[i])).getLastDds(), 2) + "Hz");
                channelFields[setup.getActiveChannels()[i]].setText(((MeasurementSetup2) tempSetup).getMuxSettings().firstElement());
                // A stored measurement mode of 3 ticks the kinetic check box; nothing here ever
                // unticks it.
                if (!kineticCheckBox.isSelected() && tempSetup.getMeasurementMode() == 3) {
                    kineticCheckBox.setSelected(true);
                }
            } else if (tempSetup instanceof PgStatSetup) {
                final PgStatSetup setupPGStat = (PgStatSetup) tempSetup;
                final int activeCh = setupPGStat.getChannels();
                String activeChannels = "";
                // parse and set the active channels
                for (int j = 0; j < 16; j++) {
                    // The PGStat channel mask is read bit by bit for bits 0 to 15 and listed as
                    // 1-based numbers. For example, mask 11 (bits 0, 1 and 3) gives "1, 2, 4".
                    if ((activeCh & (1 << j)) != 0) {
                        if (!activeChannels.isEmpty()) {
                            activeChannels = activeChannels + ", ";
                        }
                        activeChannels = activeChannels + (j + 1);
                    }
                }
                channelFields[setup.getActiveChannels()[i]].setText(activeChannels);
                rangeFields[setup.getActiveChannels()[i]].setText("Maximum Runtime: " + MathDspUtils.formatDuration(setupPGStat.getTotalDuration(), 2));
            }
        }
    }

    public final MeasurementSetup5 getSetup() {//gets the chosen setup
        if (cancelled) {
            return null;
        }

        return setup;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {//method that tells the Dialog what to do when one of the buttons is pressed
        int i;

        // Each slot's buttons are checked in turn. Every matching branch returns, so at most one
        // slot action runs per event.
        for (i = 0; i < slotChannelCounts.length; i++) {
            if (e.getSource() == setButtons[i]) {
                Object temp = null;
                Device ch = null;

                temp = setup.getSetup(i);
                ch = this.device.getDevice(i);
                // When the slot has no subdevice, the device stored in the slot's existing setup
                // decides which editor opens. With neither a subdevice nor a setup, the slot
                // cannot be edited.
                if (ch == null && temp != null) {
                    if (temp instanceof MeasurementSetup2) {
                        ch = ((MeasurementSetup2) temp).getDevice();
                    } else if (temp instanceof PgStatSetup) {
                        ch = ((PgStatSetup) temp).getDevice();
                    } else if (temp instanceof DaqSetup) {
                        ch = ((DaqSetup) temp).getDevice();
                    } else {
                        System.out.println("setup typ is not imlemented " + temp);
                    }

                } else if (ch == null && temp == null) {
                    JOptionPane.showMessageDialog(controller.getMainWindow(),
                            "There are not enough information about the subdevice to create a setup for this slot.",
                            "Create setup is not possible",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                if (ch instanceof Isx3Device2 || ch instanceof OrganoPlateDevice) { //device: isx3 or Organoplate
                    MeasurementSetup2 tempSetup;
                    // With kinetic mode on, an existing setup is switched to mode 3 before
                    // editing, and the editor receives mode 3 when the box is ticked, otherwise 2.
                    if (temp != null && kineticCheckBox.isSelected()) {
                        ((BaseSetup) temp).setMeasurementMode(3);
                    }

                    int meausrementModeSelectOnFraq = 0;
                    if (kineticCheckBox.isSelected()) {
                        meausrementModeSelectOnFraq = 3;
                    } else {
                        meausrementModeSelectOnFraq = 2;
                    }

                    // Only a non-null result from the editor replaces the slot's setup and
                    // refreshes its fields; a null result leaves both unchanged.
                    if ((tempSetup = new MeasurementSetupDialog(controller, ch, (MeasurementSetup2) temp, meausrementModeSelectOnFraq).getSetup()) != null) {
                        rangeFields[i].setText(MathDspUtils.formatSiPrefix(tempSetup.getFirstDds(), 2) + "Hz .. " + MathDspUtils.formatSiPrefix(tempSetup.getLastDds(), 2) + "Hz");
                        channelFields[i].setText(tempSetup.getMuxSettings().firstElement());
                        setup.setSetup(tempSetup, i, true);
                    }

                    return;
                } else if (ch instanceof EpcosDevice || ch instanceof PGStatDevice) { //device: EPCOS or PGStat
                    PgStatSetup tempSetup = null;

                    try {
                        // The stored setup is cast to PgStatSetup here, so a slot whose loaded
                        // setup is of another type lands in the catch and is reported instead of
                        // opened.
                        tempSetup = new PgStatSettingsDialog(controller, ch, (PgStatSetup) temp).getPgStatData();
                    } catch (ClassCastException ex) {
                        JOptionPane.showMessageDialog(controller.getMainWindow(),
                                String.format("The loaded setup type is not suitable for the hardware type of slot %s.", i + 1),
                                "Load setup is not possible",
                                JOptionPane.INFORMATION_MESSAGE);
                        ex.printStackTrace();
                        return;
                    }

                    if (tempSetup != null) {
                        setup.setSetup(tempSetup, i, true);
                        final int activeCh = tempSetup.getChannels();
                        String activeChannels = "";
                        // The same mask-to-list conversion as in applySetup, so a fresh edit and a
                        // loaded setup show identical text.
                        for (int k = 0; k < 16; k++) {
                            if ((activeCh & (1 << k)) != 0) {
                                if (!activeChannels.isEmpty()) {
                                    activeChannels = activeChannels + ", ";
                                }
                                activeChannels = activeChannels + (k + 1);
                            }
                        }
                        channelFields[i].setText(activeChannels);
                        rangeFields[i].setText("Maximum Runtime: " + MathDspUtils.formatDuration(tempSetup.getTotalDuration(), 2));
                    }
                    return;
                } else if (ch instanceof Daq96ChDevice) { //device: DAQ
                    DaqSetup tempSetup;
                    // DAQ setups are stored without updating the slot's text fields.
                    if ((tempSetup = new SetupDialog2(controller, (DaqSetup) temp).getSetup()) != null) {
                        setup.setSetup(tempSetup, i, true);
                    }
                    return;
                }
                return;
            }
            if (e.getSource() == clearButtons[i]) {
                // Clears only this slot in the shared setup and empties its summary fields.
                setup.clearChannel(i);
                channelFields[i].setText("");
                rangeFields[i].setText("");
                return;
            }

            if (e.getSource() == copyButtons[i]) {
                final Vector v = new Vector();

                // Offers the 1-based numbers of every slot within the device count that has a
                // setup, including the pressed slot itself.
                for (int j = 0; j < device.getDeviceCount(); j++) {
                    if (setup.getSetup(j) != null) {
                        v.add(j + 1);
                    }

                }

                if (v.size() == 0) {
                    JOptionPane.showMessageDialog(SlotSetupDialog.this, "It is no slot setup available to copy from a slot.", "", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                final Integer[] possibleValues = new Integer[v.size()];
                for (int j = 0; j < possibleValues.length; j++) {
                    possibleValues[j] = (Integer) v.get(j);
                }

                Object selectedValue = null;
                if ((selectedValue = JOptionPane.showInputDialog(SlotSetupDialog.this, "Select slot from where the setup should be copied.", "Copy Setup from other slot", JOptionPane.QUESTION_MESSAGE, null, possibleValues, possibleValues[0])) != null) {
                    Object o;
                    // The chosen number is turned back into a 0-based index. A PGStat setup is
                    // copied with its copy constructor, a MeasurementSetup2 copy also has its
                    // calibration cleared, and the result overwrites the destination slot.
                    if ((o = setup.getSetup(((Integer) selectedValue).intValue() - 1)) instanceof PgStatSetup) {
                        setup.setSetup(new PgStatSetup((PgStatSetup) o), i, true);
                    } else if (o instanceof MeasurementSetup2) {
                        MeasurementSetup2 tempSetup = new MeasurementSetup2((MeasurementSetup2) o);
                        tempSetup.clearCalibration();
                        setup.setSetup(tempSetup, i, true);
                    } else if (o == null) {
                        JOptionPane.showMessageDialog(controller.getMainWindow(),
                                String.format("No setup is set for slot %s.", selectedValue),
                                "Copy setup is not possible",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        System.err.println("Could not copy setup: unsupported setup type");
                        return;
                    }

                    // The summary text is copied from the source slot's fields instead of being
                    // recomputed from the copied setup.
                    channelFields[i].setText(channelFields[((Integer) selectedValue).intValue() - 1].getText());
                    rangeFields[i].setText(rangeFields[((Integer) selectedValue).intValue() - 1].getText());

                }
                return;
            }
        }
        if (e.getSource() == okButton) { //closes the dialog and keeps the configured setup

            // This is the only place cancelled is cleared, so getSetup returns the edited setup
            // only after ok.
            cancelled = false;
            dispose();
            return;
        }
        if (e.getSource() == cancelButton) {//discards the setup and closes the dialog
            // Nulls the setup as well as leaving cancelled set, so getSetup yields null from
            // either check.
            setup = null;
            dispose();
            return;
        }
        System.out.println("Unknown ActionSource");
    }
}
