/*
 * Sets one column button's user data back to 0 whenever the observed boolean property becomes
 * false.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class ClearUserDataListener implements ChangeListener
{
      private int index;
      private GridSelectionPanel owner;

      ClearUserDataListener(final GridSelectionPanel owner, int index) {
        this.owner = owner;
        this.index=index;
      }


      @Override
      public final void changed(final ObservableValue arg0, final Object oldPropertyValue, final Object newPropertyValue) {
        // Boolean.FALSE.equals treats a null new value as not false, so nothing changes then.
        if (Boolean.FALSE.equals((newPropertyValue)))
        {
          owner.columnButtons.get(index).setUserData(0);
        }
      }

    }
