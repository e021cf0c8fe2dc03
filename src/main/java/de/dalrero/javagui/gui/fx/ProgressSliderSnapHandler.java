/*
 * Mouse handler that, on a primary-button event, rounds the owner's progress slider to the nearest
 * whole value.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class ProgressSliderSnapHandler implements EventHandler {
   private MeasurementWindowMimetasController owner;

   ProgressSliderSnapHandler(MeasurementWindowMimetasController owner) {
      this.owner = owner;
   }

   public final void handle(Event event) {
      // snap the progress slider to a whole value on primary click
      if (((MouseEvent)event).getButton() == MouseButton.PRIMARY) {
         // Math.round rounds halves upward: 2.5 becomes 3, 2.4 becomes 2, and -2.5 becomes -2. Any
         // event other than a MouseEvent makes the cast throw.
         double value = this.owner.sProgressSlider.getValue();
         this.owner.sProgressSlider.setValue((double)Math.round(value));
      }

   }
}
