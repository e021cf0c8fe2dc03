/*
 * Key action that clears the owner's command field, but only when that field has keyboard focus at
 * the moment the action fires.
 */
package de.dalrero.javagui.tester;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CommandClearKeyAction extends AbstractAction
{
   private MeasurementTester owner;
   CommandClearKeyAction(MeasurementTester owner) {
      this.owner = owner;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      if (this.owner.commandField.hasFocus()) {
         this.owner.clearCommandField();
      }
   }
}
