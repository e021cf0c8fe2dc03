/*
 * Renders integer list entries as right-aligned text. Zero reads as disconnecting the channels,
 * and any other value names an output in hex, so 10 is shown as "Connect channels to output 0xa".
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

final class ChannelListRenderer extends DefaultListCellRenderer {

    ChannelListRenderer(DeviceTester tester) {

    }

    @Override
    public final Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
    ) {

        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setHorizontalAlignment(SwingConstants.RIGHT);

        // The cast needs every list value to be an Integer. The superclass call has already set
        // colours and selection state, and only the text is replaced here.
        if ((Integer) value == 0) {

            label.setText("Disconnect channels");
        } else {

            label.setText("Connect channels to output " +
                    "0x" + Integer.toHexString((Integer) value));
        }

        return label;
    }
}
