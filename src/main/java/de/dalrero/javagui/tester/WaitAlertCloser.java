package de.dalrero.javagui.tester;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

/**
 * Closes the alert through its cancel button and then clears the owner's measurementAborted flag.
 */
final class WaitAlertCloser
  implements Runnable
{
  private Alert alert;
  private Mimetas1607TesterFx owner;
  
  WaitAlertCloser(Mimetas1607TesterFx owner, Alert alert)
  {
    this.owner = owner;
    
    this.alert = alert;
  }
  
  public final void run()
  {
    // Fires a dialog button, so this must run on the JavaFX application thread.
    Button cancelButton = (Button)this.alert.getDialogPane().lookupButton(ButtonType.CANCEL);
    // Firing the cancel button makes the dialog close as if the user had cancelled it.
    cancelButton.fire();
    // The flag is cleared only after the alert closed, so it still holds while the cancel handling
    // of the dialog runs.
    if (this.owner.measurementAborted) {
      this.owner.measurementAborted = false;
    }
  }
}
