/*
 * Reads the device's two parasitics compensation values, shows them for editing and sends back
 * whatever the user confirms. It requests parameter indices 1 and 2 in turn, waits for each reply
 * and stores the value under the index the device echoes. The user can then change both values in
 * SI notation. Cancelling the dialog, or entering text that does not parse, ends the run without
 * sending anything.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class ParasiticsCompensationThread extends Thread
{
   private MeasurementTester owner;
   ParasiticsCompensationThread(MeasurementTester owner, String name) {
      super(name);
      this.owner = owner;
   }

   @Override
   public final void run() {
         double[] paramsLC = new double[2];

         try {
            // read back the current parasitic inductance (1) and capacitance (2) settings
            for(int index = 0; index < 2; ++index) {
               // Clearing the stored reply first means the wait below sees only the answer to this
               // request; that wait has no timeout.
               this.owner.device.resetCalibrationB();
               this.owner.controller.getCommLink().sendCommand(CommandFactory.selectParameterIndex(index + 1));

               while(this.owner.device.getCalibrationB() == null) {
                  MathDspUtils.sleepMillis(10);
               }

               double[] params = this.owner.device.getCalibrationB();
               // Each reply holds the echoed index and the value, so {2, 1e-12} is stored in
               // paramsLC[1]. If an exception occurs, the values not yet read stay 0.
               paramsLC[(int)params[0] - 1] = params[1];
               System.out.println("Setting# " + params[0] + ":\t" + params[1]);
            }
         } catch (Exception ex) {
            System.out.println(ex);
         }

         JTextField tfParaInductance = new JTextField("");
         JTextField tfParaCapacitance = new JTextField("");
         tfParaInductance.setText(MathDspUtils.formatSiPrefix(paramsLC[0]));
         tfParaCapacitance.setText(MathDspUtils.formatSiPrefix(paramsLC[1]));
         JPanel panel = new JPanel(new GridLayout(3, 2));
         panel.add(new JLabel("Parasitic Inductance Setting (H)"));
         panel.add(new JLabel("Parasitic Capacitance Setting (F)"));
         panel.add(tfParaInductance);
         panel.add(tfParaCapacitance);
         int retval;
         if((retval = JOptionPane.showConfirmDialog(null, panel, "Parasitics Compensation Setting", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
            return;
         }

         
         try {
            paramsLC[0] = MathDspUtils.parseSiNumber(tfParaInductance.getText());
            paramsLC[1] = MathDspUtils.parseSiNumber(tfParaCapacitance.getText());
         } catch (Exception ex) {
            System.out.println(ex);
            JOptionPane.showConfirmDialog(null, "Wrong input", (String)null, JOptionPane.DEFAULT_OPTION);
            return;
         }

         // Both values are sent even if only one of them was edited.
         this.owner.controller.getCommLink().sendCommand(CommandFactory.setParameterValue(1, paramsLC[0]));
         this.owner.controller.getCommLink().sendCommand(CommandFactory.setParameterValue(2, paramsLC[1]));
   }
}
