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
  public final void changed(ObservableValue paramObservableValue, Object paramT1, Object paramT2) {
    this.testFx.updatePdioEnabled(this.testFx.uartParityBox);
  }
}
