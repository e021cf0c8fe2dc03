/*
 * Writes a table of transfer function parameters to the device on its own thread, then asks it to
 * store them. Each row goes to the parameter index at the same position in indices, 16 values per
 * row. indices therefore needs one entry per row, and every row needs at least 16 values. After
 * the write it sends a config read and waits up to about 2 s for an acknowledgement.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class TransferFunctionWriteThread extends Thread
{
   
   private MeasurementTester owner;
   private int[] indices;
   private double[][] data;
   TransferFunctionWriteThread(MeasurementTester owner, double[][] data, int[] indices) {
	   
      this.owner = owner;
      this.data = data;
      this.indices = indices;
      
   }

   @Override
   public final void run() {
      int[] deviceId;
      // only devices identifying with 89 support the transfer function parameters
      if((deviceId = this.owner.controller.getConnection().getDeviceId().getIdentifiers())[1] == 89) {
         for(int row = 0; row < this.data.length; ++row) {
            for(int column = 0; column < 16; ++column) {
               this.owner.controller.getCommLink().sendCommand(CommandFactory.setParameterDouble(this.indices[row], column, this.data[row][column]));
            }
         }

         // Wait mode is switched on only around the config read and is switched off again
         // afterwards.
         this.owner.controller.getCommLink().setWaitEnabled(true);
         this.owner.device.resetAck();
         this.owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());

         int timeout;
         // Polls 200 times at 10 ms intervals. If no ACK arrives in time, timeout ends at -1, so
         // the check below reports the missing ACK.
         for(timeout = 200; !this.owner.device.isAckReceived() && timeout-- > 0; MathDspUtils.sleepMillis(10)) {
            ;
         }

         if(timeout <= 0) {
            System.out.println("CommunicationError ... No ACK on save Settings");
         }

         this.owner.controller.getCommLink().setWaitEnabled(false);
         System.out.println("Cal settings done");
         JOptionPane.showMessageDialog(null, "Transfer function parameters are configured", "Done", JOptionPane.INFORMATION_MESSAGE);
      } else {
         System.out.println("Device is not compatible");
         JOptionPane.showMessageDialog(null, "Device is not compatible. Only BISfe1807 is supported", "Error", JOptionPane.ERROR_MESSAGE);
      }

   }
}
