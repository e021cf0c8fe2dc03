/*
 * Asks the user for the IP address and port of an Ethernet device and keeps retrying until a
 * connection succeeds or the dialog window is closed. The constructor runs the whole loop, so
 * isConnected() can be read as soon as construction returns. Inside the loop the class acts as its
 * own listener: keyTyped filters what is typed into the IP field, and actionPerformed fills a
 * device list from a network broadcast and copies the address of a picked device into that field.
 * On success the host and port are written back to AppSettings and saved.
 */
package de.dalrero.mathdsp.gui.dialog;

import de.dalrero.mathdsp.communication.EthernetBroadcast;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.serial.EthernetConnection;
import de.dalrero.mathdsp.utility.IpFieldVerifier;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public final class IpAddressDialog implements ActionListener, KeyListener {
    /**
     * Characters keyTyped lets into the IP field: the ten digits and the dot.
     */
    private List<Character> allowedChars;
    private boolean connected;
    private JButton searchButton;
    private JComboBox<String> deviceList;
    /**
     * Raw serial strings from the last search, added in the same order as the formatted combo box
     * entries; findSerialNumber maps a combo box label back through this list.
     */
    private Vector<String> serialNumbers;
    /**
     * Search result: each key is what gets written into the IP field when its device is picked,
     * and each value is the raw serial reported for it.
     */
    private HashMap<String, String> deviceMap;
    private final JFormattedTextField ipField;
    private String ip;
    
    /**
     * trans must be an EthernetConnection, because askConnection casts it. The constructor blocks
     * until the loop in askConnection ends.
     */
    public IpAddressDialog(final Connection trans, final AppSettings bioImpProperties) {
        
        this.allowedChars = Arrays.asList(
                                Character.valueOf('0'), Character.valueOf('1'), 
                                Character.valueOf('2'), Character.valueOf('3'), 
                                Character.valueOf('4'), Character.valueOf('5'),
                                Character.valueOf('6'), Character.valueOf('7'), 
                                Character.valueOf('8'), Character.valueOf('9'),
                                Character.valueOf('.'));
        this.connected = false;
        this.ipField = new JFormattedTextField();
        this.ip = "";
        this.askConnection(trans, bioImpProperties);
    }
    
    private void askConnection(final Connection trans, 
                               final AppSettings bioImpProperties) {
        // Each pass rebuilds the panel, port field and device list, but reuses the same IP field
        // object. Text from a failed attempt therefore stays, unless a saved ipaddress setting
        // overwrites it.
        while (!this.connected) {
            this.ipField.setToolTipText(
                    "Every part should be a number between 0 and 255.");
            this.ipField.setInputVerifier(new IpFieldVerifier(this.ipField));
            this.ipField.setColumns(11);
            this.ipField.addKeyListener(this);
            if (bioImpProperties.getProperty("ipaddress") != null) {
                this.ipField.setText(bioImpProperties.getProperty("ipaddress"));
            }
            final JTextField portField = new JTextField(10);
            // A stored port of -1 leaves the port field empty.
            if (bioImpProperties.getPort() != -1) {
                portField.setText(bioImpProperties.getPort().toString());
            }
            final JPanel inputPanel = new JPanel(new BorderLayout());
            final JPanel fixAdressAndPort = new JPanel();
            fixAdressAndPort.add(new JLabel("IP:"));
            fixAdressAndPort.add(this.ipField);
            fixAdressAndPort.add(Box.createHorizontalStrut(15));
            fixAdressAndPort.add(new JLabel("Port:"));
            fixAdressAndPort.add(portField);
            inputPanel.add(fixAdressAndPort, "Center");
            final JPanel broadcastResult = new JPanel();
            broadcastResult.add(this.searchButton = new JButton(
                                                                             "Search for devices"));
            this.searchButton.addActionListener(this);
            broadcastResult.add(this.deviceList = new JComboBox<String>());
            this.deviceList
                    .setPrototypeDisplayValue("                                ");
            this.deviceList.addActionListener(this);
            inputPanel.add(broadcastResult, "North");
            // Host and port are cleared before every attempt, so a failed try leaves nothing set
            // on the connection; after OK they are set again from the fields.
            final int selectedButton;
            ((EthernetConnection)trans).setHost((String)null);
            ((EthernetConnection)trans).setPort(-1);
            inputPanel.setBorder(BorderFactory.createTitledBorder(
                    "Please enter IP address and port for" + 
                    " the connection."));
            // The only option is OK, so showOptionDialog returns 0 for OK and -1 when the window
            // is closed. A return of -1 ends the loop with connected still false.
            final Object[] optionsEth = {"OK"};
            selectedButton = 
                    JOptionPane.
                    showOptionDialog(null, inputPanel,
                                                "IP address and port", 0, 
                                                1, null, optionsEth,
                                                optionsEth[0]);
            
            if (selectedButton == 0)
            {
                // The pattern allows four groups of one to three digits. formatIp pads the groups
                // and returns null if the text does not match or an octet exceeds 255, and that
                // null is what setHost and connect then receive.
                final Pattern pattern = 
                        Pattern.compile(
                        "([0-9]{1,3})[.]([0-9]{1,3})[.]([0-9]{1,3})" +
                        "[.]([0-9]{1,3})");

                final Matcher ethMatcher = 
                        pattern.matcher(this.ipField.getText());

                ip = IpAddressDialog.formatIp(ethMatcher);
                ((EthernetConnection)trans).setHost(this.ip);
                try {
                    ((EthernetConnection)trans).
                    setPort(Integer.parseInt(portField.getText()));
                    if (trans.connect(this.ip)) {
                        this.connected = true;
                        bioImpProperties.setProperty("ipaddress", 
                                               ((EthernetConnection)trans).getHost());
                        bioImpProperties.setProperty(
                                               "port", Integer.toString(((EthernetConnection)trans).getPort()));
                        bioImpProperties.saveSettings();
                    }else 
                    {
                        JOptionPane.
                                showMessageDialog(
                                                  new Frame(), 
                                                  "Create connection failed."+
                                                  " Please check IP address and port: "+
                                                  ((EthernetConnection)trans).getHost()+
                                                  ", "+((EthernetConnection)trans).getPort(), 
                                                  "Error", 0);
                    }
                }
                catch (NumberFormatException e) {
                    JOptionPane.
                    showMessageDialog(new Frame(),
                            "Port should be a number.", "Error", 0);
                }
            }else if( selectedButton == -1)
            {
                break;
            }
        }
    }
    
    public final boolean isConnected() {
        return this.connected;
    }
    
    @Override
    public final void keyTyped(final KeyEvent e) {
        if (e.getSource().equals(this.ipField)) {
            if (e.getKeyChar() != '\b' && e.getKeyChar() != '\u001b'
                 && e.getKeyChar() != '\u2421') {
                if (!this.allowedChars.contains(e.getKeyChar())) {
                    e.consume();
                }
                else if (this.ipField.getText().length() > 2) {
                    final String last3Chars = this.ipField.
                            getText().substring(this.ipField.getText().length() - 3);
                    if (e.getKeyChar() == '.') {
                        if (StringUtils.
                                countMatches(this.ipField.getText(), ".") < 3) {
                            return;
                        }
                    }
                    else {
                        if (last3Chars.contains(".")) {
                            return;
                        }
                        if (StringUtils.
                                countMatches(this.ipField.getText(), ".") < 3) {
                            this.ipField.setText(
                                    String.valueOf(
                                            this.ipField.getText()) + ".");
                            return;
                        }
                    }
                    e.consume();
                }
            }
        }
        else {
            System.out.println(      "action for key listener event not implemented" + 
                                               e.getSource());
        }
    }
    
    @Override
    public final void keyPressed(final KeyEvent e) {
    }
    
    @Override
    public final void keyReleased(final KeyEvent e) {
    }
    
    /**
     * Search: broadcasts with the argument 8000 and appends one formatted combo box entry per
     * found device; earlier entries in the box are kept.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (e.getSource().equals(this.searchButton)) {
            this.serialNumbers = new Vector<>();
            this.deviceMap = EthernetBroadcast.discoverDevices(8000);
            // The raw serial is added before addItem because adding the first item to an empty
            // JComboBox selects it and fires an action event. That event runs the lookup branch
            // below straight away, which needs the raw serial already present.
            for (final String key : this.deviceMap.keySet()) {
                this.serialNumbers.add(this.deviceMap.get(key));
                this.deviceList.addItem(formatSerialNumber(this.deviceMap.get(key)));
            }
        }
        else if (e.getSource().equals(this.deviceList)) {
            // Selection: the formatted label is mapped back to its raw serial, then to the map key
            // holding that serial, which goes into the IP field. If two keys share a serial, the
            // last one iterated wins because the loop does not break.
            if (this.deviceList.getSelectedItem() != null && 
                    this.deviceMap.containsValue(findSerialNumber(
                    (String) this.deviceList.getSelectedItem(), this.serialNumbers))) {
                final String deviceID = findSerialNumber(
                        (String) this.deviceList.getSelectedItem(), this.serialNumbers);
                for (final String key : this.deviceMap.keySet()) {
                    if (this.deviceMap.get(key).equals(deviceID)) {
                        this.ipField.setText(key);
                    }
                }
            }
        }
        else {
            System.out.println(
                      "action for action listener event not implemented");
        }
    }
    
    /**
     * Takes characters 7 to 26 of the raw serial, splits them on single spaces and joins the first
     * seven parts with dashes. For example, "AB CD EF 12 34 56 78" in that range gives
     * "AB-CDEF-1234-5678". Inputs shorter than 27 characters, or with fewer than seven parts,
     * throw.
     */
    private static String formatSerialNumber(final String input) {
        String[] tmp;
        return (tmp = input.substring(7, 27).split(" "))[0] + "-" + 
                tmp[1] + tmp[2] + "-" + tmp[3] + tmp[4] + "-" + tmp[5] + tmp[6];
    }
    
    /**
     * Linear search for the first raw serial whose formatted form equals the label; returns an
     * empty string when none matches.
     */
    private String findSerialNumber(
            final String formattedSerialNumber, 
            final Vector<String> serialNumbers) {
        String ret = "";
        for (final String serialNumber : serialNumbers) {
            if (IpAddressDialog.formatSerialNumber(serialNumber)
                .equals(formattedSerialNumber)) {
                ret = serialNumber;
                break;
            }
        }
        return ret;
    }
    
    public static String formatIp(final Matcher ethMatcher) {
        if (ethMatcher.matches()) {
            String ip = "";
            for (int o = 0; o < 4; ++o) {
                if (Integer.parseInt(ethMatcher.group(o + 1)) > 255) {
                    System.err.println("Error while trying to parse ip");
                    return null;
                }
                int length;
                if ((length = ethMatcher.group(o + 1).length()) == 1 || 
                         length == 2) {
                    ip = String.valueOf(ip) + "0";
                    if (length == 1) {
                        ip = String.valueOf(ip) + "0";
                    }
                }
                ip = String.valueOf(ip) + ethMatcher.group(o + 1) + ".";
            }
            // Every octet appends a trailing dot, so this strips the one after the fourth.
            if (ip.endsWith(".")) {
                ip = ip.substring(0, ip.length() - 1);
            }
            return ip;
        }
        return null;
    }
}
