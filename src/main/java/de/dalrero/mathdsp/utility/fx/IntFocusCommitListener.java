/*
 * Commits an IntegerEditCell's edit whenever its editor loses focus, turning the editor text into
 * an Integer with Integer.parseInt.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class IntFocusCommitListener implements ChangeListener {

  	private IntegerEditCell owner;

	IntFocusCommitListener(final IntegerEditCell owner) {

		this.owner = owner;
	}



	@Override
    public final void changed(final ObservableValue arg0, final Object oldPropertyValue, final Object newPropertyValue) {

      // Only the change to false, meaning focus was lost, triggers the commit.
      if (!(Boolean) newPropertyValue) {
          owner.commitEdit(Integer.parseInt(owner.editor.getText()));
        }
      
    }

  }
