package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds and sends DAC setting frames of the form tag, payload size, payload, tag.
 */
public abstract class DacControl implements FrameSender {

	private int cmdTag = 223;

	private int optByte;

	private int channelCount;

	private Connection transport;
	
	private Device device;
	
	public DacControl(int cmdtag, int optaddr, int channelcount, Device dev) {
		// the command tag stays fixed and a single channel is used
		optByte = optaddr;
		// channelcount and cmdtag are ignored; one channel and tag 223 (0xDF) are always used.
		channelCount = 1;
		device = dev;
	}
	/**
	 * Builds the command that sets the voltage of one channel in volt.
	 * 
	 * @param channelnumber the channel
	 * @param voltageInVolt voltage for that channel
	 * @return array containing the command bytes
	 */
	public final int[] buildVoltageCommand(int channelnumber, double voltageInVolt) {
		int[] out = new int[10];
		// The voltage is narrowed to a 32-bit float and sent big-endian; the unsigned shift keeps
		// the top byte in 0 to 255.
		int intBits = Float.floatToIntBits((float) voltageInVolt);
		int[] tmp = new int[4];
		tmp[0] = intBits >>> 24;
		tmp[1] = (intBits >> 16) & 0xFF;
		tmp[2] = (intBits >> 8) & 0xFF;
		tmp[3] = intBits & 0xFF;
		out[0] = cmdTag; // frame tag
		// Payload size 7 counts bytes 2 to 8: address, identifier, channel and four float bytes.
		out[1] = 7; // payload size
		out[2] = optByte; // dac address
		out[3] = 1; // board parameter identifier
		out[4] = channelnumber; // channel
		for (int i = 0; i < 4; i++) {
			out[i + 5] = tmp[i]; // voltage as float bytes
		}
		out[9] = cmdTag; // frame tag

		return out;
	}

	protected final void buildTestWindow(Connection trans) {
		// Must be set before any button sends, since transmit uses this field.
		transport = trans;
		
		JFrame frame = new JFrame();
		frame.setTitle("test DAC");
		
		// create ComboBox with all possible channels
		Integer[] getChannels = new Integer[channelCount];
		for (int i = 0; i < getChannels.length; i++) {
			getChannels[i] = i + 1;
		}
		JComboBox<Integer> channelBox;
		JLabel cbxlabel = new JLabel("choose the channel: ");
		cbxlabel.setHorizontalAlignment(JLabel.CENTER);
		channelBox = new JComboBox<Integer>(getChannels);
		((JLabel) channelBox.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		
		// create Formatted Text field to enter the voltage
		JFormattedTextField voltField;
		NumberFormat formatter = new DecimalFormat("####0.00");
		voltField = new JFormattedTextField(formatter);
		voltField.setValue(1.00);
		voltField.setColumns(10);
		JLabel voltLabel = new JLabel("voltage in volt: ");
		voltLabel.setHorizontalAlignment(JLabel.CENTER);
		// create button to set voltage
		JButton setVoltage = new JButton("set voltage");
		setVoltage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Throws if the field holds no number; a failed send is not reported in this
				// window.
				transmit(buildVoltageCommand((Integer)channelBox.getSelectedItem(), ((Number)voltField.getValue()).doubleValue()));
			}
		});
		
		// create content pane, attach elements and make frame visible
		JPanel contentPane = new JPanel(new GridBagLayout());
		MathDspUtils.addToGridBag(contentPane, cbxlabel, 0, 0, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, channelBox, 1, 0, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, voltLabel, 0, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, voltField, 1, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(contentPane, setVoltage, 0, 2, 2, 1, 1, 1);
		frame.setContentPane(contentPane);
		frame.setSize(300, 125);
		frame.setVisible(true);
	}
	
	
	protected final boolean transmit(int[] arrToSend) {
		// Sends with a timeout value of 1000 and returns the result.
		return FrameSender.send(arrToSend, device, transport, 1000);
	}
}
