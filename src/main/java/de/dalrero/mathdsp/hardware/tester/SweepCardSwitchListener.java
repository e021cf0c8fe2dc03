/*
 * Shows the card in the card panel whose name matches the item selected in the sweep box.
 */
package de.dalrero.mathdsp.hardware.tester;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

final class SweepCardSwitchListener implements ActionListener
{
    private JPanel      frequencyPanel2CardPanel;
    private JComboBox   sweepSelectBox;

    SweepCardSwitchListener(JPanel cardPanel, JComboBox sweepSelectBox)
    {
        this.frequencyPanel2CardPanel = cardPanel;
        this.sweepSelectBox = sweepSelectBox;
    }

    /**
     * The panel's layout must be a CardLayout and the selected item a String, or the casts throw.
     * A name that matches no card leaves the current card shown.
     */
    @Override
    public final void actionPerformed(ActionEvent ae)
    {
        ((CardLayout)frequencyPanel2CardPanel.getLayout()).show(frequencyPanel2CardPanel, (String)sweepSelectBox.getSelectedItem());
    }
}
