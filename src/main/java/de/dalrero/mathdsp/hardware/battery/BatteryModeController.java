/*
 * Builds command frames for a device's battery controller, sends them through FrameSender, and
 * decodes get-responses into static fields that the dialogs and the icon updater read.
 * handleResponse and storeRegister are the only writers of the shared battery state: charging,
 * supply, capacity, battery mode, minimum capacity, register bytes and input relay. The builders
 * read the static command ids set by the constructor, so an instance must be created before any
 * frame is built. The dialogs and the updater thread send a request first and then read the stored
 * fields.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.HexTextField;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Represents the Battery Controller.
 * 
 */
public final class BatteryModeController implements FrameSender {

    /**
     * Passed to every FrameSender.send call made by this controller.
     */
    Device device;
    private JLabel batteryLabel;
    private boolean active = false;

    /**
     * Static and overwritten by each construction, so every instance and every static builder uses
     * the ids from the most recent constructor call.
     */
    private static int setCommand, getCommand;
    /**
     * Only readCurrent uses these; their quotient 1.5625e-6 / 0.01 = 1.5625e-4 is the factor
     * applied per raw count.
     */
    private static double adcScale = 1.5625e-6, shuntOhms = 0.01;

    /**
     * Written by handleResponse and read by the dialogs and the updater thread; they stay false or
     * 0 until a matching response arrives.
     */
    static boolean charging = false, internalSupply = false, measureOnBattery = false;
    /**
     * Starts at 5, matching the dialog's lowest limit, until an option 3 response replaces it.
     */
    private static int minCapacity = 5;
    static int remainingCapacity = 0;
    /**
     * Null until the first 0x81 or 0x82 response; each holds the whole response payload, so
     * register bytes start at index 1.
     */
    static int[] reg11Data, max17055Data;
    private static boolean inputRelayOn = false;

    /**
     * Created in showBatteryModeDialog, so applyMinCapacity depends on that dialog having been
     * built first.
     */
    JCheckBox measureOnBatteryBox;
    JTextField minCapacityField;

    /**
     * This constructor determines get- and setCommand
     * 
     * @param device
     *            the {@link Device} that belongs to this battery controller
     * @param setCommand
     *            the command id used for set frames
     * @param getCommand
     *            the command id used for get frames
     */
    public BatteryModeController(Device device, int setCommand, int getCommand) {
	this.device = device;
	BatteryModeController.setCommand = setCommand;
	BatteryModeController.getCommand = getCommand;
    }

    /**
     * Returns true only when subCmd equals the get command id; payload[0] then picks the option.
     * For example, payload {1, 0x03, 80} sets charging and internalSupply to true and
     * remainingCapacity to 80. An unknown option still returns true but changes nothing.
     */
    public final boolean handleResponse(int subCmd, int[] payload) throws MessageException, TimeoutException,
    ConnectionException {
	boolean isActivated = false;

	if (subCmd == getCommand) {
	    isActivated = true;
	    switch (payload[0]) {
	    case 1:
		// Bit 0 of the status byte is the charging flag and bit 1 is the supply flag; other bits
		// are ignored.
		charging = (payload[1] & 0x01) != 0;
		internalSupply = (payload[1] & 0x02) != 0;
		remainingCapacity = payload[2];
		break;
	    case 2:
		measureOnBattery = payload[1] != 0;
		break;
	    case 3:
		minCapacity = payload[1];
		break;
	    // Register responses are stored under their option code, which equals the regType sent by
	    // buildReadRegister.
	    case 0x81:
		storeRegister(payload, 0x81);
		break;
	    case 0x82:
		storeRegister(payload, 0x82);
		break;
	    case 0x83:
		// Only the value 1 counts as on; any other value turns the flag off.
		inputRelayOn = payload[1] == 1;

		System.out.println("Input Relay: " + inputRelayOn);
		break;
	    }
	}

	return isActivated;
    }

    /**
     * Stores the register data received from the device
     * 
     * @param payload
     *            the received register data
     * @param regType
     *            the register type (0x81 or 0x82)
     */
    private static void storeRegister(int[] payload, int regType){

	// Keeps the payload array reference itself, so later reads see that array; a regType other
	// than 0x81 or 0x82 stores nothing but is still printed.
	if(regType == 0x81)
	    reg11Data = payload;
	else if(regType == 0x82)
	    max17055Data = payload;

	System.out.println("Register: " + MathDspUtils.intsToHex(payload));
    }

    /**
     * This method puts the passed option and its value inside the command array
     * 
     * @param subCmd
     *            the option to set
     * @param payload
     *            the first value is written as the option's value
     * @return cmd the command to send
     */
    public static int[] buildSetCommand(int subCmd, int[] payload) {

	// Every builder writes the option at index 2 and its values after it; only payload[0] is sent,
	// extra values are dropped, and an empty array throws ArrayIndexOutOfBoundsException.
	int[] cmd = MathDspUtils.newFrame(setCommand, 2);
	cmd[2] = subCmd;
	cmd[3] = payload[0];
	return cmd;
    }

    /**
     * Builds the command requesting the battery state (option 1)
     * 
     * @return cmd the command to send
     */
    public static int[] buildGetStatus() {
	// Option 1 requests the status decoded by case 1 of handleResponse.
	int[] cmd = MathDspUtils.newFrame(getCommand, 1);
	cmd[2] = 1;
	return cmd;
    }

    /**
     * Frame length is 3 for 0x81 (type, address, one data byte) and 4 for 0x82 (two data bytes),
     * so regData needs two elements when regType is 0x82. For example, 0x82, address 0x12 and data
     * {0x34, 0x56} give 0x82, 0x12, 0x34, 0x56 from index 2.
     */
    public static int[] buildWriteRegister(int regType, int regAdr, int[] regData) {
	int len = 3;
	if(regType == 0x82)
	    len = 4;

	int[] cmd = MathDspUtils.newFrame(setCommand, len);

	cmd[2] = regType;
	cmd[3] = regAdr;
	cmd[4] =  regData[0];
	if(regType == 0x82)
	    cmd[5] = regData[1];

	return cmd;
    }

    /**
     * The reply comes back under option regType and is kept by storeRegister.
     */
    public static int[] buildReadRegister(int regType, int regAdr) {

	int[] cmd = MathDspUtils.newFrame(getCommand, 2);

	cmd[2] = regType;
	cmd[3] = regAdr;

	return cmd;
    }

    /**
     * Option 0x83 carries 1 to switch the relay on and 0 to switch it off.
     */
    public static int[] buildSetInputRelay(boolean active){
	int[] cmd = MathDspUtils.newFrame(setCommand, 2);
	cmd[2] = 0x83;

	if(active)
	    cmd[3] = 1;
	else
	    cmd[3] = 0;

	return cmd;
    }
    
    public static int[] buildGetInputRelay(){
	
	int[] cmd = MathDspUtils.newFrame(getCommand, 1);
	cmd[2] = 0x83;
	return cmd;
    }

    /**
     * Creates the {@link JDialog}, which initiates the battery mode setting
     * 
     * @param mainFrame
     *            the main {@link JFrame}
     * @param conn
     *            the {@link Connection}
     * @param minCap
     *            not used, the lower limit shown is fixed
     */
    public final void showBatteryModeDialog(final JFrame mainFrame, final Connection conn, final int minCap) {
	// update values
	FrameSender.send(buildGetStatus(), device, conn, 1000);

	// Options 2 and 3 are requested after the status, before the widgets are built, so the
	// checkbox and text field start from the latest stored measureOnBattery and minCapacity.
	int[] batMode = MathDspUtils.newFrame(getCommand, 1);

	batMode [2] = 2;
	FrameSender.send(batMode, device, conn, 1000);

	batMode = MathDspUtils.newFrame(getCommand, 1);
	batMode [2] = 3;
	FrameSender.send(batMode, device, conn, 1000);

	// Dialog
	final JDialog dialog = new JDialog(mainFrame, "Battery Mode");

	JPanel panel = new JPanel(new GridBagLayout());

	// lowest selectable capacity in percent
	final int minLimit = 5;

	JLabel elemLabel;

	
	elemLabel = new JLabel("Measure on Battery");
	measureOnBatteryBox = new JCheckBox();
	measureOnBatteryBox.setSelected(measureOnBattery);

	JLabel infoLabel = new JLabel("Set min capacity for changing to external power source");

	JLabel minCapacityLabel = new JLabel("Min. Capacity (" + Integer.toString(minLimit) + "-100):");
	minCapacityField = new JTextField(Integer.toString(minCapacity));
	// The field is editable only while the checkbox is ticked; the listener below keeps this in
	// step with later clicks.
	minCapacityField.setEnabled(measureOnBatteryBox.isSelected());

	JPanel boxPanel = new JPanel(new GridBagLayout());

	// action listeners
	measureOnBatteryBox.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		minCapacityField.setEnabled(measureOnBatteryBox.isSelected());
	    }

	});

	minCapacityField.addFocusListener(new MinCapacityFocusListener(this, minLimit));

	MathDspUtils.addToGridBag(boxPanel, elemLabel, 0, 0);
	MathDspUtils.addToGridBag(boxPanel, measureOnBatteryBox, 1, 0);
	MathDspUtils.addToGridBag(boxPanel, infoLabel, 0, 1, 2, 1, 1.0, 1.0);
	MathDspUtils.addToGridBag(boxPanel, minCapacityLabel, 0, 2);
	MathDspUtils.addToGridBag(boxPanel, minCapacityField, 1, 2);
	MathDspUtils.addToGridBag(panel, boxPanel, 0, 0);

	JButton setButton = new JButton("send");
	setButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// The values are read from the widgets when the button is pressed, not when the dialog
		// opens.
		applyMinCapacity(conn);
	    }

	});	
	JButton closeButton = new JButton("close");
	closeButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	    }

	});

	JPanel buttonPanel = new JPanel(new GridBagLayout());
	MathDspUtils.addToGridBag(buttonPanel, setButton, 0, 0);
	MathDspUtils.addToGridBag(buttonPanel, closeButton, 1, 0);
	MathDspUtils.addToGridBag(panel, buttonPanel, 0, 1);

	// dialog
	dialog.setContentPane(panel);
	dialog.pack();
	dialog.setVisible(true);
    }

    /**
     * With the checkbox ticked and non-empty text, it sends option 2 = 1 and then option 3 = the
     * parsed number; otherwise it sends only option 2 = 0. For example, text "20" gives frames (2,
     * 1) then (3, 20). A failed send shows an error dialog but does not stop the next send.
     */
    final void applyMinCapacity(Connection conn) {
	int[] payload = new int[1];

	if(measureOnBatteryBox.isSelected() && isPresent(minCapacityField.getText()) && !minCapacityField.getText().isEmpty()){
	    payload[0] = 1;
	    if (!FrameSender.send(buildSetCommand(2, payload), device, conn, 1000)) {
		JOptionPane.showMessageDialog(null,
			"An error occurred while sending the command.",
			"No Acknowledge", JOptionPane.ERROR_MESSAGE);
	    }

	    // Non-numeric text makes parseInt throw NumberFormatException after option 2 has already
	    // been sent.
	    payload[0] = Integer.parseInt(minCapacityField.getText());

	    if (!FrameSender.send(buildSetCommand(3, payload), device, conn, 1000)) {
		JOptionPane.showMessageDialog(null,
			"An error occurred while sending the command.",
			"No Acknowledge", JOptionPane.ERROR_MESSAGE);
	    }
	}else
	{
	    payload[0] = 0;

	    if (!FrameSender.send(buildSetCommand(2, payload), device, conn, 1000)) {
		JOptionPane.showMessageDialog(null,
			"An error occurred while sending the command.",
			"No Acknowledge", JOptionPane.ERROR_MESSAGE);
	    }
	}

    }

    /**
     * @return the battery {@link JLabel}
     */
    public final JLabel getBatteryLabel() {
	// Each call creates a new label, and the updater thread draws on whichever label this call
	// created last, so it must run before startIconUpdates.
	batteryLabel = new JLabel("        ");
	return batteryLabel;
    }

    /**
     * Starts a {@link Thread} that requests the battery status every 20 seconds and
     * updates the battery icons accordingly.
     * 
     * @param conn
     *            the {@link Connection}
     */
    public final void startIconUpdates(final Connection conn) {
	// Loops without end, requesting the status every 20 seconds; the thread is never stopped here.
	Thread updater = new Thread() {
	    public void run() {
		while (true) {
		    String iconLink = "icons/battery_";
		    FrameSender.send(buildGetStatus(), device, conn, 1000);
		    String text = "";

		    // Picks a quarter bucket from the stored capacity. For example, 60 and not charging
		    // give "icons/battery_3_4_d.png" and the tooltip "60%, left".
		    if (remainingCapacity < 25)
			iconLink += "1_4_";
		    else if (remainingCapacity < 50)
			iconLink += "2_4_";
		    else if (remainingCapacity < 75)
			iconLink += "3_4_";
		    else
			iconLink += "4_4_";

		    if (charging) {
			iconLink += "c.png";
			text = ", charging";
		    } else {
			iconLink += "d.png";
			text = ", left";
		    }

		    text = remainingCapacity + "%" + text;
		    // The path is resolved as a resource relative to the testerSW class.
		    ImageIcon imageIcon = new ImageIcon(testerSW.class.getResource(iconLink));
		    batteryLabel.setIcon(imageIcon);
		    batteryLabel.setToolTipText(text);
		    batteryLabel.repaint();
		    MathDspUtils.sleepMillis(20000);
		}
	    }
	};
	updater.start();
    }

    /**
     * Returns the milliseconds between the given time and now, as a double.
     */
    private static double elapsedSince(double time) {
	double now = System.currentTimeMillis();
	return now - time;
    }

    /**
     * Calculates current.
     * 
     * @return current
     */
    static double readCurrent() {
	// Joins payload bytes 1 (high) and 2 (low) into a 16-bit value, converts it to signed, and
	// scales it by adcScale / shuntOhms. For example, bytes 0x01 and 0x00 give 256, and 256 ×
	// 1.5625e-4 = 0.04. Needs a stored 0x82 response.
	double multiplier;

	multiplier = adcScale / shuntOhms;
	int uintCurrent = (max17055Data[1] << 8) + max17055Data[2];
	double current = multiplier * MathDspUtils.toSignedInt(uintCurrent, 16);

	return current;
    }

    /**
     * Sums the weights of the set bits 0 to 6 of reg11Data[1], plus an offset; regNumb only
     * chooses the weight table and offset. For example, with byte 0x05 and regNumb 0x11, 100 + 400
     * + 2600 = 3100; any other regNumb gives 20 + 80 + 2304 = 2404.
     */
    private static double computeBitSum(int regNumb)
    {
	double currentLeft = 0, bitSet = 0;
	int[] reg11 = new int[] {100, 200, 400, 800, 1600, 3200, 6400};
	int[] regOther = new int[] {20, 40, 80, 160, 320, 640, 1280};
	int[] whichReg = null;
	int offset = 0;

	if(regNumb == 0x11)
	{
	    whichReg = reg11;
	    offset = 2600;
	}else
	{
	    whichReg = regOther;
	    offset = 2304;
	}

	for(int i = 0; i<7; i++)
	{
	    int flag = 1 << i; 
	    if((reg11Data[1] & flag) != 0)
		bitSet += (double)whichReg[i];
	}

	currentLeft += offset + bitSet;
	return currentLeft;
    }


    /**
     * Creates the {@link JDialog} that initiates the battery charge monitoring.
     * 
     * @param conn
     *            the {@link Connection}
     */
    @Override
    public final void show(final Connection conn) {

	// dialog
	JPanel panel = new JPanel(new GridBagLayout());


	// Row for setting the battery mode; the hex field supplies the minimum capacity.
	JPanel panel0 = new JPanel(new GridBagLayout());
	String[] comboBoxItems0 = { "Measure not on Battery", "Meas on Bat min Cap"};
	final JComboBox box0 = new JComboBox<String>(comboBoxItems0);
	final HexTextField hexField0 = new HexTextField();
	hexField0.setPreferredSize(new Dimension(50, 25));

	JButton setBatMode = new JButton("Set Bat Mode");
	setBatMode.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent arg0) {
		// "Measure not on Battery" sends option 2 = 0; the other item sends option 2 = 1 and then
		// option 3 with the first hex byte. The == test matches because the selected item is the
		// same literal string held in the item array.
		int mode = 2;
		int[] data = new int[1];

		data[0] = 0;
		if (box0.getSelectedItem().toString() == "Meas on Bat min Cap") {
		    data[0] = 1;
		    FrameSender.send(buildSetCommand(mode, data), device, conn, 1000);
		    mode = 3;
		    data = hexField0.getBytes();
		}
		FrameSender.send(buildSetCommand(mode, data), device, conn, 1000);

	    }
	});

	MathDspUtils.addToGridBag(panel0, box0, 0, 0);
	MathDspUtils.addToGridBag(panel0, hexField0, 1, 0);
	MathDspUtils.addToGridBag(panel0, setBatMode, 2, 0);

	MathDspUtils.addToGridBag(panel, panel0, 0, 0);

	// button
	JButton updateButton = new JButton("Get Battery Status");
	updateButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Prints the stored fields after the status request returns.
		FrameSender.send(buildGetStatus(), device, conn, 1000);
		System.out.println("Charging:\t\t" + charging);
		System.out.println("Internal PS:\t" + internalSupply);
		System.out.println("Measure On Bat:\t" + measureOnBattery);
		System.out.println("Rem. Cap.:\t\t" + remainingCapacity);
	    }
	});

	JPanel panel1 = new JPanel(new GridBagLayout());
	MathDspUtils.addToGridBag(panel1, updateButton, 0, 0);
	MathDspUtils.addToGridBag(panel, panel1, 0, 1);

	// panel
	JPanel panel2 = new JPanel(new GridBagLayout());

	String[] comboBoxItems = { "BQ25896", "MAX17055" };
	final JComboBox box1 = new JComboBox<String>(comboBoxItems);
	final HexTextField hexField1 = new HexTextField();
	hexField1.setPreferredSize(new Dimension(50, 25));

	JButton writeRegButton = new JButton("Write Register");
	writeRegButton.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent arg0) {

		// The first hex byte is the register address and the rest is data; BQ25896 uses one data
		// byte and MAX17055 uses two.
		int regType = 0x81;
		if(box1.getSelectedItem().toString() == "MAX17055")
		    regType = 0x82;

		int[] data = hexField1.getBytes();

		int regAdr = data[0];
		int[] regData = new int [data.length - 1];

		for(int i = 0 ; i < regData.length; i++)
		    regData[i] = data[i+1];

		FrameSender.send(buildWriteRegister(regType, regAdr, regData), device, conn, 1000);
	    }
	});

	MathDspUtils.addToGridBag(panel2, box1, 0, 0);
	MathDspUtils.addToGridBag(panel2, hexField1, 1, 0);
	MathDspUtils.addToGridBag(panel2, writeRegButton, 2, 0);

	MathDspUtils.addToGridBag(panel, panel2, 0, 2);

	// panel
	JPanel panel3 = new JPanel(new GridBagLayout());

	String[] comboBoxItems1 = { "BQ25896", "MAX17055" };
	final JComboBox box2 = new JComboBox<String>(comboBoxItems1);
	final HexTextField hexField2 = new HexTextField();
	hexField2.setPreferredSize(new Dimension(50, 25));

	JButton readRegButton = new JButton("Read Register");
	readRegButton.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent arg0) {

		int regType = 0x81;
		if(box2.getSelectedItem().toString() == "MAX17055")
		    regType = 0x82;

		int[] data = hexField2.getBytes();

		// Only the first hex byte is used, as the address.
		int regAdr = data[0];

		FrameSender.send(buildReadRegister(regType, regAdr), device, conn, 1000);

		int[] readReg;
		
		// Prints whatever array is stored for the chosen chip when send returns.
		if(box2.getSelectedItem().toString() == "MAX17055")
		    readReg = max17055Data;
		else
		    readReg = reg11Data;
		
		System.out.println("Reg Data: ");
		for(int i = 0 ; i < readReg.length; i++){
		    System.out.print(readReg[i] + " ");
		}
	    }
	});

	MathDspUtils.addToGridBag(panel3, box2, 0, 0);
	MathDspUtils.addToGridBag(panel3, hexField2, 1, 0);
	MathDspUtils.addToGridBag(panel3, readRegButton, 2, 0);

	MathDspUtils.addToGridBag(panel, panel3, 0, 3);
	
	// panel
	JPanel panel4 = new JPanel(new GridBagLayout());

	String[] comboBoxItems2 = { "Enable", "Disable" };
	final JComboBox box3 = new JComboBox<String>(comboBoxItems2);

	JButton readInputRelayButton = new JButton("Set Input Relay");
	readInputRelayButton.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent arg0) {

		// Any item other than "Enable" sends the off value.
		boolean activate = false;
		if(box3.getSelectedItem().toString() == "Enable")
		    activate = true;

		FrameSender.send(buildSetInputRelay(activate), device, conn, 1000);
	    }
	});

	MathDspUtils.addToGridBag(panel4, box3, 0, 0);
	MathDspUtils.addToGridBag(panel4, readInputRelayButton, 1, 0);

	MathDspUtils.addToGridBag(panel, panel4, 0, 4);
	
	JButton inputRelayButton = new JButton("Get Input Relay");
	inputRelayButton.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent arg0) {

		FrameSender.send(buildGetInputRelay(), device, conn, 1000);
	    }
	});

	JPanel panel5 = new JPanel(new GridBagLayout());
	MathDspUtils.addToGridBag(panel5, inputRelayButton, 0, 0);
	MathDspUtils.addToGridBag(panel, panel5, 0, 5);
	
	// button
	final JToggleButton activateButton = new JToggleButton("Start Monitoring");
	activateButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// A monitor thread is started only when the button becomes selected; it receives the
		// button and the connection.
		if (activateButton.isSelected()) {
		    new BatteryMonitorThread(BatteryModeController.this, activateButton, conn).start();
		}
	    }
	});

	JPanel panel6 = new JPanel(new GridBagLayout());
	MathDspUtils.addToGridBag(panel6, activateButton, 0, 0);
	MathDspUtils.addToGridBag(panel, panel6, 0, 6);

	JDialog dialog = new JDialog();

	dialog.setContentPane(panel);
	dialog.pack();
	dialog.setVisible(true);
    }

    /**
     * Returns true for any non-null string, including an empty one, which is why applyMinCapacity
     * also checks isEmpty.
     */
    private static boolean isPresent(String strNum) {
	if (strNum == null) {
	    return false;
	}
	return true;
    }
}
