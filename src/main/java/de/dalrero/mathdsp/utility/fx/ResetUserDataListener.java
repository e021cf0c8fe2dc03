/*
 * Sets the top left button's user data back to 0 whenever the observed boolean property turns
 * false; the owner argument is not stored.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

final class ResetUserDataListener implements ChangeListener
{
      private Button topLeftButton;

	ResetUserDataListener(final GridSelectionPanel owner, Button topLeftButton) {
          this.topLeftButton = topLeftButton;
      }


	@Override
      public final void changed(final ObservableValue arg0, final Object oldPropertyValue, final Object newPropertyValue) {

        // The value is unboxed here, so it must never be null.
        if (!(Boolean) newPropertyValue) {
          topLeftButton.setUserData(0);
        }
      }

    }
