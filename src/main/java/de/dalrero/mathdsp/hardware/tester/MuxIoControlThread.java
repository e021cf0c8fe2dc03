package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class MuxIoControlThread extends Thread {
        private Multiplexer tester;

        MuxIoControlThread(Multiplexer tester, String name) {
            super(name);
            this.tester = tester;

        }


        @Override
        public final void run() {
            JPanel panel = new JPanel(new GridBagLayout());
            JCheckBox[] ioBoxes_direction = new JCheckBox[4];
            for(int i = 0; i < 4; ++i) {
                // Column 0 holds the row captions, so IO i+1 sits in grid column i+1.
                MathDspUtils.addToGridBag(panel, new JLabel(Integer.toString(i + 1)), i + 1, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            }

            MathDspUtils.addToGridBag(panel, new JLabel("IO Number:"), 0, 0, 1, 1, 1.0D, 1.0D, 1, 10);
            for(int i = 0; i < 4; ++i) {
                ioBoxes_direction[i] = new JCheckBox();
                MathDspUtils.addToGridBag(panel, ioBoxes_direction[i], i + 1, 1, 1, 1, 1.0D, 1.0D, 1, 10);
            }

            MathDspUtils.addToGridBag(panel, new JLabel("Input?"), 0, 1, 1, 1, 1.0D, 1.0D, 1, 10);
            JCheckBox[] ioBoxes_state = new JCheckBox[4];
            for(int i = 0; i < 4; ++i) {
                ioBoxes_state[i] = new JCheckBox();
                MathDspUtils.addToGridBag(panel, ioBoxes_state[i], i + 1, 2, 1, 1, 1.0D, 1.0D, 1, 10);
            }

            MathDspUtils.addToGridBag(panel, new JLabel("High?"), 0, 2, 1, 1, 1.0D, 1.0D, 1, 10);
            int op;
            if ((op = JOptionPane.showConfirmDialog(this.tester.parent, panel, "sendToMUX", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
                return;
            }  else if (op == 0) {
                // Example: IO 3 with Input? unchecked and High? checked gives setIoDirection(3, 1)
                // then setIoState(3, 1); with Input? checked it gives setIoDirection(3, 0) and its
                // High? box is ignored.
                for(int i = 0; i < 4; ++i) {
                    // Direction 0 is input, 1 is output; the state is only set for outputs.
                    this.tester.setIoDirection(i + 1, ioBoxes_direction[i].isSelected() ? 0 : 1);
                    if (!ioBoxes_direction[i].isSelected()) {
                        this.tester.setIoState(i + 1, ioBoxes_state[i].isSelected() ? 1 : 0);
                    }
                }
            }

        }
    }
