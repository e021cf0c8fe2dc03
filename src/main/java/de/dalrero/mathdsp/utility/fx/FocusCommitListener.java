/*
 * Commits a DoubleEditCell's edit when its editor loses focus, parsing the editor text as a
 * Double.
 */
package de.dalrero.mathdsp.utility.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class FocusCommitListener implements ChangeListener {
      private DoubleEditCell owner;

      FocusCommitListener(final DoubleEditCell owner) {
        this.owner = owner;
      }

      @Override
      public final void changed(final ObservableValue arg0, final Object oldPropertyValue, final Object newPropertyValue) {
        if (!(Boolean) newPropertyValue) {
          try {
            owner.commitEdit(Double.parseDouble(owner.editor.getText()));
          } catch (NumberFormatException e) {
        	  // Unparsable text is replaced by the current item's text, or by empty text for a
        	  // null item, and nothing is committed.
        	  owner.editor.setText(owner.formatItem());
          }
        }
      }

    }
