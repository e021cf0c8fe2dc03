/*
 * Change listener that discards the reported values and calls updateRs232Rs485Enabled, the same
 * refresh the function and baud-mode listeners trigger.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class Rs232InterfaceDataListener
  implements ChangeListener
{
  private CoM1806TestFx testFx;

  Rs232InterfaceDataListener(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
    this.testFx.updateRs232Rs485Enabled();
  }
}
