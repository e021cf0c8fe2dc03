/*
 * Change listener that makes one toggle button of an array square each time an observed number
 * changes. It uses the new value as the size hint when asking for the button's preferred sizes.
 */
package de.dalrero.javagui.gui.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToggleButton;

final class SquareButtonListener implements ChangeListener {
   private ToggleButton[] buttons;
   private int index;

   SquareButtonListener(ToggleButton[] buttons, int index) {
      this.buttons = buttons;
      this.index = index;
   }

   // keeps the button square by using the smaller of its preferred width and height
   @Override
   public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
      // The observed value must be a Number or this cast throws.
      Number number = (Number)newValue;
      double size = this.buttons[this.index].prefHeight(number.doubleValue());
      double prefWidth = this.buttons[this.index].prefWidth(number.doubleValue());
      // Taking the smaller side keeps the square inside both preferences; for example, a height of
      // 30 and a width of 48 give a 30 by 30 button.
      size = Math.min(prefWidth, size);
      this.buttons[this.index].setPrefHeight(size);
      this.buttons[this.index].setPrefWidth(size);
   }
}
