/*
 * Change listener that ignores the old and new values. On every change it calls updatePdioEnabled
 * on its CoM1806TestFx with that object's uartParityBox field.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A new UART parity recomputes which PDIO controls are enabled.
 */
final class PdioUartParityListener
  implements ChangeListener
{
  private CoM1806TestFx testFx;

  PdioUartParityListener(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
    this.testFx.updatePdioEnabled(this.testFx.uartParityBox);
  }
}
