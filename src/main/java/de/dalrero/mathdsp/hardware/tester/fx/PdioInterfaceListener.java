/*
 * Change listener that discards the observable and both values and, on every change, has the
 * owning window recompute which IO controls are enabled.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class PdioInterfaceListener
  implements ChangeListener
{
  private CoM1806TestFx testFx;

  PdioInterfaceListener(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
    this.testFx.updateIoEnabled();
  }
}
