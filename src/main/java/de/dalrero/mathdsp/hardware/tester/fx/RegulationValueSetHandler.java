package de.dalrero.mathdsp.hardware.tester.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

/**
 * "set" of the regulation dialog: sends the typed value for the chosen function.
 */
final class RegulationValueSetHandler
  implements EventHandler
{
  private PcM1909TesterFx outer;
  private TextField tfValue;

  RegulationValueSetHandler(PcM1909TesterFx outer, TextField tfValue)
  {
    this.outer = outer;
    this.tfValue = tfValue;
  }

  @Override
  public final void handle(Event event) {
    // The raw text goes on unparsed, so this handler itself raises no parse error.
    this.outer.sendFunctionValue(this.tfValue.getText());
  }
}
