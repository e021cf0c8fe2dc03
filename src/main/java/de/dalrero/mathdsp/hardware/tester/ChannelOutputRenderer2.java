/*
 * Labels each channel output choice in a right-aligned list cell. The value 0 is shown as a
 * disconnect, and any other value as a hexadecimal output number.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * Renders the JList elements of the channel output selection.
 */
final class ChannelOutputRenderer2 extends DefaultListCellRenderer
{
    @Override
    public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        final JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        l.setHorizontalAlignment(SwingConstants.RIGHT);
        // Every value must be an Integer, since a null fails on unboxing. Example: 10 renders as
        // "Connect channels to output 0xa", in lowercase hex with no padding.
        if((int)value == 0)
            l.setText("Disconnect channels");
        else
            l.setText("Connect channels to output 0x" + Integer.toHexString((int)value));
        return l;
    }
}
