/*
 * Change listener that ignores the old and new values. On every change it calls updatePdioEnabled
 * on its CoM1806TestFx with that object's spiPolarityBox field.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A new SPI polarity recomputes which PDIO controls are enabled.
 */
final class PdioSpiPolarityListener
  implements ChangeListener
{
  private CoM1806TestFx testFx;

  PdioSpiPolarityListener(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
    this.testFx.updatePdioEnabled(this.testFx.spiPolarityBox);
  }
}
