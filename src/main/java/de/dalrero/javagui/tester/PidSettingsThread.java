package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class PidSettingsThread extends Thread {
    private DeviceTester tester;

    PidSettingsThread(DeviceTester tester, String name) {
        super(name);
        this.tester = tester;
    }

    @Override
    public final void run() {
        JPanel panel = new JPanel(new GridBagLayout());
        JTextField discardField_16bit = new JTextField("19", 6);
        JTextField discardField_20bit = new JTextField("149", 6);
        JTextField valuePField = new JTextField("1", 6);
        JTextField valueIField = new JTextField("0", 6);
        JTextField valueDField = new JTextField("0", 6);
        JTextField channelField = new JTextField("1", 6);

        MathDspUtils.addToGridBag(panel, new JLabel("Discard Samples 16bit: "), 0, 0);
        MathDspUtils.addToGridBag(panel, discardField_16bit, 1, 0);
        MathDspUtils.addToGridBag(panel, new JLabel("Discard Samples 20bit: "), 0, 1);
        MathDspUtils.addToGridBag(panel, discardField_20bit, 1, 1);
        // The separator and the Channel label are both placed at column 0, row 2, so they share
        // that cell.
        MathDspUtils.addToGridBag(panel, new JSeparator(SwingConstants.HORIZONTAL), 0, 2);
        MathDspUtils.addToGridBag(panel, new JLabel("Channel: "), 0, 2);
        MathDspUtils.addToGridBag(panel, channelField, 1, 2);
        MathDspUtils.addToGridBag(panel, new JLabel("P:"), 0, 3);
        MathDspUtils.addToGridBag(panel, valuePField, 1, 3);
        MathDspUtils.addToGridBag(panel, new JLabel("I:"), 0, 4);
        MathDspUtils.addToGridBag(panel, valueIField, 1, 4);
        MathDspUtils.addToGridBag(panel, new JLabel("D:"), 0, 5);
        MathDspUtils.addToGridBag(panel, valueDField, 1, 5);

        int res;
        // Anything but OK sends nothing.
        switch(res = JOptionPane.showConfirmDialog(DeviceTester.controller.getMainWindow(), panel, "Set PID values", JOptionPane.OK_CANCEL_OPTION)) {
            case JOptionPane.OK_OPTION:
				// either try to format values and send them, or dont send and throw exception
				int channel = Integer.parseInt(channelField.getText()) - 1;
				double[] values = new double[3];
				values[0] = Double.parseDouble(valuePField.getText());
				values[1] = Double.parseDouble(valueIField.getText());
				values[2] = Double.parseDouble(valueDField.getText());
				DeviceTester.setPidValues(channel, values);

				int[] discardCounts;
				DeviceTester.controller.getCommLink().sendCommand(DeviceTester.device.buildMacPairCmd(discardCounts = new int[] {
						Integer.parseInt(discardField_16bit.getText()),
    					Integer.parseInt(discardField_20bit.getText())
				}));
			default:
				break;
        }
	}

}
