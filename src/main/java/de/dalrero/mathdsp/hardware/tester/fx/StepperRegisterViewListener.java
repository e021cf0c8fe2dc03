/*
 * Change listener that discards the observable and both values and, on every change, has the
 * owning test window refresh its stepper register view.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class StepperRegisterViewListener
  implements ChangeListener
{
  private CoM1806TestFx testFx;

  StepperRegisterViewListener(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
    this.testFx.updateStepperRegisterView();
  }
}
