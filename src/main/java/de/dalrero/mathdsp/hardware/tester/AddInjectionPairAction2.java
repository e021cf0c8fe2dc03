package de.dalrero.mathdsp.hardware.tester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

final class AddInjectionPairAction2 implements ActionListener
{
    private JComboBox           injectPlusBox, injectMinusBox;
    private JPanel              panel;
    private DefaultTableModel   model;

    /**
     * Adds the selected injection pairs to the injection table.
     *
     * @param injectPlus Box holding the selected injectPlus value.
     * @param injectMinus Box holding the selected injectMinus value.
     * @param panel The parent panel for error dialogs.
     * @param model The DefaultTableModel of the injectionTable.
     */
    AddInjectionPairAction2(JComboBox injectPlus, JComboBox injectMinus, JPanel panel, DefaultTableModel model)
    {
        this.injectPlusBox  = injectPlus;
        this.injectMinusBox = injectMinus;
        this.panel          = panel;
        this.model          = model;
    }

    @Override
    public final void actionPerformed(ActionEvent ae)
    {
        // Both boxes must hold non-null Integer items, because the unboxing casts throw on null or
        // on other types.
        final int injPlus = (int)injectPlusBox.getSelectedItem();
        final int injMinus = (int)injectMinusBox.getSelectedItem();

        // A pair whose two entries are equal is rejected with an error dialog, and no row is
        // added.
        if((injPlus == injMinus))
        {
            JOptionPane.showMessageDialog(panel, "<html>Invalid selection.<br>inject<sub>+</sub> = inject<sub>-</sub></html>", "Selction error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The table is capped at 128 rows, and further pairs are dropped silently without a
        // dialog.
        if(model.getRowCount() == 128)
        {
            return;
        }

        // Each row stores the plus value in column 0 and the minus value in column 1.
        model.addRow(new Integer[]{injPlus, injMinus});
    }
}
