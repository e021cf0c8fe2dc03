/*
 * Picks a device connection type and then a concrete device, through a chain of Swing dialogs. The
 * constructor loads AppSettings and, when no Connection is passed in, loops in chooseTransceiver
 * until one of four transport classes is built. connect() then branches on the transceiver's name.
 * The FT and serial paths list locations and ask for one, the USB3 path lists devices in a combo
 * box, and the Ethernet path hands over to IpAddressDialog with the loaded settings. The last
 * chosen PID and serial port are kept in fields, so a later connect() call on the same instance
 * preselects them.
 */
package de.dalrero.mathdsp.gui.dialog;

import BrabeTia.ComUsb3;
import BrabeTia.FT_Transceiver;

import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.serial.JSerialCommSerialPort;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class ConnectionChooser {
    private Connection transceiver;
    private AppSettings properties;
    /**
     * Last chosen port name; the next port prompt uses it as the default if it is still among the
     * listed ports.
     */
    private String serialPort;
    /**
     * Last chosen PID label as shown in the prompt, such as "0x1a2b"; it is preselected next time
     * only if the fresh list still contains it.
     */
    private String selectedPid;
    
    public ConnectionChooser() {
        this(MathDspUtils.dalreroDataDir, null);
    }
    
    public ConnectionChooser(final String appDataFolder) {
        this(appDataFolder, null);
    }
    
    /**
     * Settings are loaded first because the Ethernet path of connect() passes them to
     * IpAddressDialog. A null trans opens the type chooser, which returns only once a transceiver
     * exists; otherwise it ends the JVM.
     */
    public ConnectionChooser(final String appDataFolder, final Connection trans) {
        this.transceiver = null;
        this.properties = new AppSettings(appDataFolder);
        this.properties.loadSettings();
        if (trans != null) {
            this.transceiver = trans;
        }
        else {
            this.chooseTransceiver();
        }
    }
    
    /**
     * Repeats while no transceiver is set and branches on the chosen option text. Cancelling the
     * dialog, or a value that matches no option, calls System.exit(0) instead of returning.
     */
    private Connection chooseTransceiver() {
        while (this.transceiver == null) {
            final String[] options = {
                    "USB", "USB3", "Serial", "Ethernet"};
            final Object selType = JOptionPane.showInputDialog(null,
                            "Select the Connection", "connection type", 
                            JOptionPane.PLAIN_MESSAGE, null, (Object[])options, Integer.valueOf(0));
            if (selType == null) {
                // dialog was cancelled
                System.exit(0);
            }
            else if (selType.toString() == options[0]) {
                this.transceiver = new FT_Transceiver();
            }
            else if (selType.toString() == options[1]) {
                this.transceiver = new ComUsb3();
            }
            else if (selType.toString() == options[2]) {
                this.transceiver = new JSerialCommSerialPort();
            }
            else if (selType.toString() == options[3]) {
                this.transceiver = new EthernetConnection();
            }
            else {
                System.exit(0);
            }
        }
        return this.transceiver;
    }
    
    public final Connection getTransceiver() {
        return this.transceiver;
    }
    
    public final boolean connect() {
        boolean posConnection=false;
        // FT path: getLocation() is read as rows whose element 1 is a PID and element 0 the value
        // handed to connect. The chosen "0x…" label is parsed back as hex and matched to its row.
        // For example, row {3, 0x1a2b} is shown as "0x1a2b", parses to 6699, and connects with 3.
        // Cancelling the prompt, or finding no matching row, leaves l at -1 and returns false
        // without connecting.
        if (this.transceiver.getName() == FT_Transceiver.typeName) {
            final Connection trans = this.transceiver;
            boolean connected = false;
            final long[][] ls;
            if ((ls = (long[][])trans.getLocation()).length == 0) {
                JOptionPane.
                showMessageDialog(
                        new Frame(),"No product is available.", "Error", 0);
            }
            else {
                final String[] ss = new String[ls.length];
                for (int i = 0; i < ls.length; ++i) {
                    ss[i] = "0x" + Long.toHexString(ls[i][1]);
                }
                String s = ss[0];
                if (this.selectedPid != null && 
                        Arrays.asList(ss).contains(this.selectedPid)) {
                    s = this.selectedPid;
                }
                this.selectedPid = (String)JOptionPane.
                        showInputDialog(null, "Select device (PID) to connect to.",
                                                   "product selection", 2, null, ss, s);
                long l = -1L;
                if (this.selectedPid != null) {
                    final int parseInt = 
                            Integer.parseInt(this.selectedPid.
                                    replaceFirst("0x", ""), 16);
                    for (int i = 0; i < ls.length; ++i) {
                        if (ls[i][1] == parseInt) {
                            l = ls[i][0];
                            break;
                        }
                    }
                }
                if (l != -1L) {
                    connected = trans.connect(Long.valueOf(l));
                }
            }
            posConnection=connected;
        }
        else if (this.transceiver.getName() == ComUsb3.typeName) {
            posConnection=connectComUsb3(this.transceiver);
        }
        else if (this.transceiver.getName() == EthernetConnection.DEFAULT_NAME) {
            final IpAddressDialog ipDialog = 
                    new IpAddressDialog(this.transceiver, this.properties);
            posConnection=ipDialog.isConnected();
        }
        else {
            // Serial and any other type: getLocation() is read as an array of port names. The
            // chosen name is stored before connecting so it becomes the next default; a cancelled
            // prompt stores null and passes that null to connect.
            final Connection trans = this.transceiver;
            final String[] ss;
            // Reports an error and gives up when no port is listed.
            if ((ss = (String[])trans.getLocation()).length == 0) {
                JOptionPane.
                showMessageDialog(
                        new Frame(),"No port is available.", "Error", 0);
                return false;
            }
            String s = ss[0];
            if (this.serialPort != null && 
                    Arrays.asList(ss).contains(this.serialPort)) {
                s = this.serialPort;
            }
            this.serialPort = (String)JOptionPane.
                    showInputDialog(null, 
                                               "Select port to connect to.", 
                                               "product selection", 2, null, ss, s);
            posConnection=trans.connect(this.serialPort);
        }
        
        return posConnection;
    }
        
    

/**
 * Lists USB3 devices by PID in a combo box inside an OK/Cancel dialog. Anything but OK returns
 * false. On OK, connect receives the position of the chosen entry in the list, not its PID, so the
 * second listed device gives connect(1L).
 */
private static boolean connectComUsb3(final Connection trans) {
    final ComUsb3[] avlDev = ComUsb3.listDevices();
    if (avlDev.length == 0) {
        JOptionPane.showMessageDialog(
                new Frame(),
                "No product is available.", 
                "Error",
                JOptionPane.ERROR_MESSAGE);
    } else {
        String[] pids = new String[avlDev.length];
        for (int i = 0; i < avlDev.length; ++i) {
            pids[i] = "0x" + Long.toHexString(
                                                              avlDev[i].getPid());
        }
        final JComboBox<String> pidBox = 
                new JComboBox<String>(pids);
        final JPanel pane = new JPanel();
        pane.add(pidBox);
        final int showConfirmDialog = 
                JOptionPane.showConfirmDialog(null, pane, 
                                                            "Chooser", JOptionPane.OK_CANCEL_OPTION);
        if (showConfirmDialog != 0) {
            return false;
        }
        return trans.connect(Long.valueOf(pidBox.getSelectedIndex()));
    }
    return false;
}
}
