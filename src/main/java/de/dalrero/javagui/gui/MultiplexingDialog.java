/*
 * Shows a dialog for choosing channels 1 to 16, or all of them, and one multiplexer function, and
 * sends function commands over the controller's communication link. Listeners keep the channel
 * boxes in step. The "all" box at index 0 checks or clears every other box. Each numbered box
 * clears or sets "all" as the choice becomes partial or complete. Pressing send reads the boxes in
 * index order, and cancel only disposes the dialog.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class MultiplexingDialog extends JDialog
{
    private MainController controller;
    private Device device;
    /**
     * Index 0 is the "all" box, and index i from 1 to 16 is channel i. This index is passed
     * unchanged as the channel number of the command.
     */
    private JCheckBox[] channelBoxes;
    private JComboBox<String> functionBox;
    /**
     * The send button passes on the position in this array, not the text, as the function code, so
     * reordering the entries changes the codes sent; for example "lowz_Ref" is sent as 3.
     */
    private String[] functionNames = {"Disable", "EXT_IN", "highz_Ref", 
            "lowz_Ref", "EISexcite+Stim"};
    public MultiplexingDialog(MainController controller)
    {
        super(controller.getMainWindow(), "Multiplexing");
        this.controller = controller;
        device = controller.getConnection().getHandler();
        JPanel channelPanel = this.createChannelPanel();
        functionBox = new JComboBox<String>(functionNames);
        JPanel selectPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(selectPanel, functionBox,0, 0);
        
        JButton enableButton = new JButton("send");
        // Lets the anonymous listeners reach the dialog's fields through a plain local name.
        MultiplexingDialog owner = this;
        enableButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                // Walks the boxes from index 0 upward, so a checked "all" box is handled first and
                // only one command goes out. Otherwise each checked channel gets its own command
                // with the same function; for example, channels 2 and 7 give two commands.
                for(int i=0; i<owner.channelBoxes.length; i++)
                {
                    if(owner.channelBoxes[i].isSelected())
                    {
                        int function = owner.functionBox.getSelectedIndex();
                        int[] command = MeaDevice.createFunctionCommand(i, function);
                        owner.controller.getCommLink().sendCommand(command);
                        // index 0 addresses all channels at once
                        if(i==0)
                        {
                            return;
                        }
                    }
                }
            }
        });
        JButton cancelButton = new JButton("cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                owner.dispose();
            }
        });
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(buttonPanel, enableButton, 0, 0);
        MathDspUtils.addToGridBag(buttonPanel, cancelButton, 1, 0);
        
        JPanel fillPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(fillPanel, channelPanel, 0, 0);
        MathDspUtils.addToGridBag(fillPanel, selectPanel, 0, 1);
        MathDspUtils.addToGridBag(fillPanel, buttonPanel, 0, 2);
        this.setContentPane(fillPanel);
        this.pack();
    }
    private JPanel createChannelPanel()
    {
        // Seventeen boxes: one "all" box plus sixteen channels.
        this.channelBoxes = new JCheckBox[17];
        for(int i=0; i<this.channelBoxes.length; i++)
        {
            if(i != 0)
            {
                channelBoxes[i] = new JCheckBox(Integer.toString(i));
                channelBoxes[i].addActionListener(this.createChannelListener(channelBoxes[i]));
            }
            else
            {
                this.channelBoxes[i] =  new JCheckBox("all");
                this.channelBoxes[i].addActionListener(this.createAllListener(channelBoxes[i]));
            }
        }
        JPanel channelPanel = new JPanel(new GridBagLayout());
        for(int i=0; i<this.channelBoxes.length; i++)
        {
            // All boxes go into a single row, box i in column i.
            MathDspUtils.addToGridBag(channelPanel, this.channelBoxes[i], i, 0);
        }
        return channelPanel;
    }
    /**
     * Checks or clears channels 1 to 16 to match the "all" box. setSelected fires no ActionEvent,
     * so these changes do not trigger the channel listeners in turn.
     */
    private ActionListener createAllListener(final JCheckBox box)
    {
        ActionListener listener = new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                if(box.isSelected())
                {
                    for(int i=1; i<channelBoxes.length; i++)
                    {
                        channelBoxes[i].setSelected(true);
                    }
                }
                else
                {
                    for(int i=1; i<channelBoxes.length; i++)
                    {
                        channelBoxes[i].setSelected(false);
                    }
                }
            }
        };
        return listener;
    }
    /**
     * Keeps the "all" box in step with the numbered boxes after a user click on one of them.
     */
    private ActionListener createChannelListener(final JCheckBox box)
    {
        ActionListener listener = new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                // Unchecking any channel means the choice is no longer complete.
                if(!box.isSelected() && channelBoxes[0].isSelected())
                {
                    channelBoxes[0].setSelected(false);
                }
                // Checking the last unchecked channel completes the choice; for example, clicking
                // 16 while 1 to 15 are checked sets "all".
                if(box.isSelected() && allChannelsSelected())
                {
                    channelBoxes[0].setSelected(true);
                }
            }
        };
        return listener;
    }
    /**
     * Looks only at indexes 1 to 16 and ignores the "all" box itself. Returns false at the first
     * unchecked channel.
     */
    private boolean allChannelsSelected()
    {
        for(int i=1; i<channelBoxes.length; i++)
        {
            if(!channelBoxes[i].isSelected())
            {
                return false;
            }
        }
        return true;
    }
}
