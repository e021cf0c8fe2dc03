/*
 * Asks the user, on its own thread, for a new channel count, with the field prefilled from the
 * device's current count. The value is stored on tester.eitDevice only when OK is pressed, the
 * text parses as an integer and the value is at least 2. Any other outcome shows an error or just
 * returns, and the count stays as it was.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ChannelCountDialogThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /**
     * Creates a new \p ChannelCountDialogThread for the given \p DeviceTester.
     */
    ChannelCountDialogThread(DeviceTester tester, String inDummyParamDevice) {
        super(inDummyParamDevice);
        this.tester = tester;
    }

    @Override
    public final void run() {
        int channelCount = tester.eitDevice.getChannelCount();
        JTextField tfChannelCount = new JTextField("" + channelCount);

        JPanel panel = new JPanel(new GridLayout(2, 2));
        panel.add(new JLabel("Channel Count"));
        panel.add(tfChannelCount);
        int showConfirmDialog = JOptionPane.showConfirmDialog(null, panel, "Set ChannelCount", JOptionPane.OK_CANCEL_OPTION);
        // Non-OK results, including closing the window, return before any parsing.
        if (showConfirmDialog != 0) {
            return;
        }
        try {
            channelCount = Integer.parseInt(tfChannelCount.getText());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex, "", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // For example "1" parses but is refused here, while "abc" has already failed in the parse
        // above.
        if (channelCount < 2) {
            JOptionPane.showMessageDialog(null,
                "Channel count should be at least 2",
                "",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        tester.eitDevice.setChannelCount(channelCount);
    }
}
