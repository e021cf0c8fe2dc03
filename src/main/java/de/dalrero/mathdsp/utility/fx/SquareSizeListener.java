/*
 * Keeps one row header button square whenever the observed size value changes, by setting both
 * preferred sizes to the smaller of its preferred width and height.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SquareSizeListener implements ChangeListener
{
      private int index;
      private GridSelectionPanel owner;

      SquareSizeListener(final GridSelectionPanel owner, int index) {
        this.owner = owner;
        this.index=index;
      }

      @Override
      public final void changed(final ObservableValue arg0, final Object oldPropertyValue, final Object newPropertyValue) {
          // The new value is passed as the size for both queries; for example, a preferred height
          // of 20 and a width of 34 give 20 for both.
          double h = owner.rowButtons.get(index).prefHeight(((Number) newPropertyValue).doubleValue());
          double w = owner.rowButtons.get(index).prefWidth(((Number) newPropertyValue).doubleValue());
          double W = Math.min(w, h); //keep it square and small
          owner.rowButtons.get(index).setPrefHeight(W);
          owner.rowButtons.get(index).setPrefWidth(W);
          
        }

    }
