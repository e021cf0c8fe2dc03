/*
 * Builds and shows a measurement configuration dialog on its own thread, with inputs for
 * excitation, sampling, injection pairs, guard, ADC range, gain and channel selection. The dialog
 * never reads its inputs itself: Send hands the input components to a SendButtonListener, which
 * starts a TimeDataPlotThread on each press to parse them and drive the device. The dialog
 * therefore stays open and can be sent again. Cancel only disposes the dialog. The owner supplies
 * the parent frame and, through the listener, the device connection; the static
 * DeviceTester.channelCount sets the number of channel boxes.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class ConfigDialogThread extends Thread
{
    /**
     * Reached by TimeDataPlotThread through the listener to use the device and the owner's toggle
     * buttons.
     */
    final DeviceTester owner;

    ConfigDialogThread(DeviceTester owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    public final void run()
    {
        // Created without a modality argument, so the dialog is modeless and run returns right
        // after it is shown.
        final JDialog dialog = new JDialog(owner.frame);
        // Single-element defaults copied into the injection fields below, giving "1" for plus and
        // "4" for minus.
        int[] injectionPlus = {1};
        int[] injectionMinus = {4};
        final JTextField burstCountField = new JTextField("" + 1, 6);
        final JTextField sampleCountField = new JTextField("" + 50000, 6);
        // Numbers become text through string concatenation, so these fields start as "500000.0",
        // "10000.0" and "1.0E-6"; TimeDataPlotThread parses them back with Double.parseDouble.
        final JTextField sampleFrequencyField = new JTextField("" + 5e5d, 6);
        final JTextField excitationFrequencyField = new JTextField("" + 10e3d, 6);
        final JTextField excitationAmplitudeField = new JTextField("" + 1e-6d, 6);
        final JTextField injectionPlusField = new JTextField("", 6);
        final JTextField injectionMinusField = new JTextField("", 6);
        final JCheckBox activeGuardBox = new JCheckBox();
        final JComboBox rangeBox = new JComboBox<String>(new String[]{"+-10V", "+-1V", "+-5V"});
        // Index 1 ("+-1V") is preselected; TimeDataPlotThread adds 1 to the index, so this default
        // is sent as range 2.
        rangeBox.setSelectedIndex(1);
        // No selection call, so the first entry "1" stays selected and its index 0 is what gets
        // sent as the gain index.
        final JComboBox gainBox = new JComboBox<String>(new String[]{"1", "10", "100", "1000"});

        // Only index 0 is visited, so each field gets exactly one number, matching the one-element
        // arrays above.
        for (int i = 0; i <= 0; i++)
        {
            injectionPlusField.setText(injectionPlusField.getText() + "" + injectionPlus[i]);
            injectionMinusField.setText(injectionMinusField.getText() + "" + injectionMinus[i]);
        }
        activeGuardBox.setSelected(false);
        
        final JPanel signalConfPanel = new JPanel(new GridBagLayout());

        // Rows 0 to 9 each hold a label, its input and a unit label (empty where there is no unit)
        // at columns 0, 1 and 2.
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>f<sub>excit</sub></html>"), 0, 0); 				MathDspUtils.addToGridBag(signalConfPanel, excitationFrequencyField, 1, 0); MathDspUtils.addToGridBag(signalConfPanel, new JLabel("Hz"), 2, 0); 
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Amp<sub>excit</sub></html>"), 0, 1); 				MathDspUtils.addToGridBag(signalConfPanel, excitationAmplitudeField, 1, 1); MathDspUtils.addToGridBag(signalConfPanel, new JLabel("A"), 2, 1); 
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>f<sub>sample</sub></html>"), 0, 2); 				MathDspUtils.addToGridBag(signalConfPanel, sampleFrequencyField, 1, 2); 	MathDspUtils.addToGridBag(signalConfPanel, new JLabel("Hz"), 2, 2);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Sample<sub>Count</sub></html>"), 0, 3); 			MathDspUtils.addToGridBag(signalConfPanel, sampleCountField, 1, 3); 		MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 3);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Burst<sub>Count</sub></html>"), 0, 4); 			MathDspUtils.addToGridBag(signalConfPanel, burstCountField, 1, 4); 			MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 4);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Injection<sub>+</sub></html>"), 0, 5); 		MathDspUtils.addToGridBag(signalConfPanel, injectionPlusField, 1, 5); 		MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 5);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Injection<sub>-</sub></html>"), 0, 6); 			MathDspUtils.addToGridBag(signalConfPanel, injectionMinusField, 1, 6); 		MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 6);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Active Guard</html>"), 0, 7); 					MathDspUtils.addToGridBag(signalConfPanel, activeGuardBox, 1, 7);			 MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 7);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>ADC Range</html>"), 0, 8); 					MathDspUtils.addToGridBag(signalConfPanel, rangeBox, 1, 8);			 MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 8);
        MathDspUtils.addToGridBag(signalConfPanel, new JLabel("<html>Gain</html>"), 0, 9); 							MathDspUtils.addToGridBag(signalConfPanel, gainBox, 1, 9);			 MathDspUtils.addToGridBag(signalConfPanel, new JLabel(""), 2, 9);
        final JCheckBox[] channelBoxes = new JCheckBox[DeviceTester.channelCount];

        JPanel cbPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(cbPanel, new JLabel("Channels"), 0, 0, channelBoxes.length, 1, 1, 0);
        for(int i = 0; i < channelBoxes.length; i++)
        {
            // A box starts checked when bit i of 0x200 is set, which holds only for i = 9, so just
            // channel 10 is preselected if the tester has that many channels.
            channelBoxes[i] = new JCheckBox("", ((0x200 >> i) & 1) == 1);
            // Columns run in reverse: box 0, labelled 1, sits in the last column, and the highest
            // channel sits in column 0.
            MathDspUtils.addToGridBag(cbPanel, new JLabel("" + (i + 1)), channelBoxes.length - i - 1, 1);
            MathDspUtils.addToGridBag(cbPanel, channelBoxes[i], channelBoxes.length - i - 1, 2);
        }

        JCheckBox adcTestDataEnableBox = new JCheckBox("ADC TestData Enable", false );
        JPanel adcTestDataPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(adcTestDataPanel, adcTestDataEnableBox, 0, 0);

        final JPanel configPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(configPanel, signalConfPanel, 0, 0);
        MathDspUtils.addToGridBag(configPanel, cbPanel, 0, 1);
        MathDspUtils.addToGridBag(configPanel, (new JSeparator(SwingConstants.HORIZONTAL)), 0, 2);
        MathDspUtils.addToGridBag(configPanel, adcTestDataPanel, 0, 3);
        final JButton sendBtn = new JButton("Send");
        // Takes the minus field first and the plus field second, matching the listener's parameter
        // order; nothing is parsed until Send is pressed.
        sendBtn.addActionListener(new SendButtonListener(this, injectionMinusField, injectionPlusField, activeGuardBox, excitationFrequencyField, excitationAmplitudeField, sampleFrequencyField, sampleCountField, burstCountField, rangeBox, gainBox, channelBoxes));
        final JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });

        final JPanel dialogBtnFlow = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(dialogBtnFlow, sendBtn, 0, 0);
        MathDspUtils.addToGridBag(dialogBtnFlow, cancelBtn, 1, 0);

        final JPanel contentPane = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(contentPane, configPanel, 0, 0);
        MathDspUtils.addToGridBag(contentPane, dialogBtnFlow, 0, 1);

        dialog.setContentPane(contentPane);
        dialog.pack();
        dialog.setVisible(true);
    }
}
