package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;

final class CoM1806TestFxClosure47
  implements EventHandler
{
  private CoM1806TestFx testFx;

  CoM1806TestFxClosure47(CoM1806TestFx testFx)
  {
    this.testFx = testFx;
  }

  @Override
  public final void handle(Event event) {
    this.testFx.writeOutputStates();
  }
}
