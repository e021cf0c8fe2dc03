/*
 * Shows a modal dialog where the operator picks one multiplexer setting from a fixed list of
 * fourteen labels, on its own thread, and on OK sends the chosen position to the tester's
 * setMuxConfig and confirms the matching label; Cancel or closing the dialog changes nothing.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class MuxConfigSelectThread extends Thread {
        private Multiplexer tester;

        MuxConfigSelectThread(Multiplexer tester,String name) {
            super(name);
            this.tester = tester;
        }

        @Override
        public final void run() {
            JPanel panel = new JPanel(new GridBagLayout());
            String[] connectDUT = new String[]{"..."};
            connectDUT = new String[]{"0.1R", "1R", "10R", "100R", "1kR", "10kR", "100kR", "1MR", "10MR", "100MR", "1GR", "Open", "Short", "W2_Open"};
            JComboBox<String> connectDUTBox = new JComboBox<String>(connectDUT);
            MathDspUtils.addToGridBag(panel, new JLabel("Connect..."), 0, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            MathDspUtils.addToGridBag(panel, connectDUTBox, 1, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            int op;
            if ((op = JOptionPane.showConfirmDialog(this.tester.parent, panel, "sendToMUX", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
                return;
            } else if (op == 0) {
                // The position in connectDUT is what goes to the multiplexer, so the array order
                // defines the codes: picking 1kR sends 4, and reordering the labels changes what
                // each choice sets.
                int selectedRes = connectDUTBox.getSelectedIndex();
                this.tester.setMuxConfig(selectedRes);
                JOptionPane.showMessageDialog(this.tester.parent, "MUXconfig is set to " + connectDUT[selectedRes]);
            }

        }
    }
