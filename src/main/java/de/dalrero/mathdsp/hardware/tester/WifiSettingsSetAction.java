package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wifi action listener class.
 */
final class WifiSettingsSetAction implements ActionListener {
	/** Reference to the wifi-mode select box class member variable. */
	private JComboBox selectBox;
	/** Reference to the first wifi checkbox class member variable. */
	private JCheckBox firstCheckBox;
	/** Reference to the second wifi checkbox class member variable. */
	private JCheckBox secondCheckBox;
	/** Reference to the IP-address text field member variable. */
	private JTextField ipAddressField;
	/** Reference to the TCP port textfield member variable. */
	private JTextField portField;
	/** Reference to the network name textfield member variable. */
	private JTextField nameField;
	/** Reference to the key textfield member variable. */
	private JTextField keyField;
	/** Reference to panel on which error messages are displayed. */
	private JPanel parentPanel;
	/** Reference to the containing device tester. */
	private DeviceTester owner;

	/**
	 * Constructs an action listener with the given references.
	 * @param owner reference to the containing device tester
	 * @param selectBox select box for the wifi mode used and displayed within the class
	 * @param firstCheckBox first activation checkbox
	 * @param secondCheckBox second activation checkbox
	 * @param ipAddressField textfield to set the IP-address displayed
	 * @param parentPanel panel on which error messages are displayed
	 * @param portField textfield to set the tcp port number to use
	 * @param nameField textfield to set the wifi network name
	 * @param keyField textfield to set the wifi passkey
	 */
	WifiSettingsSetAction(DeviceTester owner, JComboBox selectBox, JCheckBox firstCheckBox,
			JCheckBox secondCheckBox, JTextField ipAddressField, JPanel parentPanel,
			JTextField portField, JTextField nameField, JTextField keyField) {
		this.owner = owner;
		this.selectBox = selectBox;
		this.firstCheckBox = firstCheckBox;
		this.secondCheckBox = secondCheckBox;
		this.ipAddressField = ipAddressField;
		this.parentPanel = parentPanel;
		this.portField = portField;
		this.nameField = nameField;
		this.keyField = keyField;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		// Combo index is zero-based, while the device mode numbers start at 1.
		owner.send(owner.eitDevice.buildModeCommand(selectBox.getSelectedIndex() + 1));
		// Mode and enable flags are sent before parsing, so they apply even when the address or
		// port below fails to parse.
		owner.send(owner.eitDevice.buildWifiEnableCommand(firstCheckBox.isSelected()));
		owner.send(owner.eitDevice.buildEnableCommand(secondCheckBox.isSelected()));

		// The dot is escaped because split takes a regex. Trailing empty parts are dropped, so a
		// trailing dot yields three parts and is rejected.
		String[] ipArrString = ipAddressField.getText().split("\\.");
		if (ipArrString.length != 4) {
			JOptionPane.showMessageDialog(parentPanel, "Could not parse settings.");
			return;
		}
		int[] staticIp = new int[4];
		for (int i = 0; i < 4; i++) {
			try {
				// An empty part between two dots fails here. The values are not range-checked, so
				// 300 or -1 is accepted.
				staticIp[i] = Integer.parseInt(ipArrString[i]);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(parentPanel, "Could not parse settings.");
				return;
			}
		}
		int socketPort;
		try {
			// The port is not range-checked; any int that parses is sent.
			socketPort = Integer.parseInt(portField.getText());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(parentPanel, "Could not parse settings.");
			return;
		}

		// Address, name and port are sent only once all of them have parsed.
		owner.send(owner.eitDevice.buildStaticIpCommand(staticIp));
		// The name is sent as typed, even when empty.
		owner.send(owner.eitDevice.buildSsidCommand(nameField.getText()));
		owner.send(owner.eitDevice.buildPortCommand(socketPort));

		// An empty key field leaves the device password unchanged.
		if (keyField.getText().length() > 0) {
			owner.send(owner.eitDevice.buildWifiPasswordCommand(keyField.getText()));
		}
	}
}
