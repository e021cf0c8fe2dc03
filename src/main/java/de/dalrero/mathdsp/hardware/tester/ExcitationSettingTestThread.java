/*
 * Steps through every channel. For each channel k it commands an injection with plus on k and
 * minus on the next channel (wrapping to the first), then asks the user to confirm the relay
 * voltages with a voltmeter. The first entry of the shared results array records the outcome, and
 * cancelling a step stops the walk with false. After the loop, an all-zero injection command is
 * sent.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

final class ExcitationSettingTestThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /** Pass flag of the excitation setting test */
    private boolean[] results;

    /**
     * Creates a new \p ExcitationSettingTestThread for the given \p DeviceTester.
     */
    ExcitationSettingTestThread(DeviceTester tester, String inDummyParamDevice, boolean[] results) {

        super(inDummyParamDevice);
        this.tester = tester;
        this.results = results;
    }

    @Override
    public final void run() {

        int i;
        int k;

        // These check boxes are never shown; they only hold the selection from which the masks are
        // built.
        JCheckBox[] injectPlusBox = new JCheckBox[DeviceTester.channelCount];
        JCheckBox[] injectMinusBox = new JCheckBox[injectPlusBox.length];

        for (i = 0; i < injectMinusBox.length; i++) {
            injectPlusBox[i] = new JCheckBox();
            injectMinusBox[i] = new JCheckBox();
        }

        for (k = 0; k < DeviceTester.channelCount; k++) {
            int injectMinus = 0;
            int injectPlus = 0;

            for (i = 0; i < injectMinusBox.length; i++) {
                injectPlusBox[i].setSelected(false);
                injectMinusBox[i].setSelected(false);
            }
            int injIndexPlus = k;
            // With 8 channels, for example, k = 7 pairs plus on channel 8 with minus on channel 1.
            int injIndexMinus = (k+1)%DeviceTester.channelCount;
            injectPlusBox[injIndexPlus].setSelected(true);
            injectMinusBox[injIndexMinus].setSelected(true);

            for (i = 0; i < injectMinusBox.length; i++) {

                // Above 16 channels each value is the 1-based index of the selected box, so index
                // 19 gives 20. Otherwise each selected box sets its bit, so index 3 gives 0b1000 =
                // 8.
                if (DeviceTester.channelCount > 16) {
                    if (injectMinusBox[i].isSelected()) {
                        injectMinus = i + 1;
                    }

                    if (injectPlusBox[i].isSelected()) {
                        injectPlus = i + 1;
                    }

                } else {
                    if (injectMinusBox[i].isSelected()) {
                        injectMinus |= 1 << i;
                    }

                    if (injectPlusBox[i].isSelected()) {
                        injectPlus |= 1 << i;
                    }
                }
            }

            tester.send(EitDevice.buildInjectionCommand(injectPlus, injectMinus, 0));
            String description = "Are the voltage levels on the relay switches the same as decribed below?\n"
                    + "Channel " + (injIndexPlus+1) + " Plus :  low (~0.0 V) \n"
                    + "Channel " + (injIndexMinus+1) + " Minus :  low (~0.0 V) \n"
                    + "The other channels (<=8) : 5.6 V \n"
                    + "The other channels (>8) : 5.0 V";
            int showConfirmDialog = JOptionPane.showConfirmDialog(tester.frame,
                    description, "Excitation setting Test : Check voltage level of relay switch with a voltmeter", JOptionPane.OK_CANCEL_OPTION);
            // results[0] is overwritten at each step, so it ends true only when every step was
            // confirmed; with zero channels it is left as it was.
            if (showConfirmDialog != JOptionPane.YES_OPTION) {
                results[0] = false;
                break;
            } else {
                results[0] = true;
            }
        }
        // Clears the injection after the walk completes or is cancelled.
        tester.send(EitDevice.buildInjectionCommand(0,0,0));
    }
}
