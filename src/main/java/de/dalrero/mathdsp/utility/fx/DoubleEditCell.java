/*
 * Table cell that shows a Double as text and, while editing, swaps in a TextField that is built on
 * the first startEdit. The field gets a range filter and a formatter bound to the fixed step and
 * range fields, plus FocusCommitListener and EditKeyHandler. Those two read the package-visible
 * editor and formatItem to commit a parsed Double or fall back. updateItem keeps the field's text
 * in step with the item, so a reused cell does not show stale text.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.gui.fx.listener.DoubleRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * an extension of the default TableCell class, tailored for an editable Double 
 * value with a range filter @see DoubleRangeFilter
 * <p>
 *   
 *
 */
public final class DoubleEditCell extends TableCell {


    private double step = 1;
    /**
     * This is -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive value.
     */
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;

  TextField editor;

    // the arguments are ignored; the cell keeps its default step and range
    public DoubleEditCell(final double defaultValue, final double min, final double max) {
    }

    @Override
    public final void startEdit() {
      super.startEdit();
      // The editor and its listeners are created once, and later edits reuse them, so listeners
      // are not added again on each edit.
      if (editor == null) {
        editor = new TextField(formatItem());
        editor.setMinWidth(this.getWidth() - this.getGraphicTextGap()*2);
		editor.textProperty().addListener(new DoubleRangeFilter(editor, min, max));
		editor.focusedProperty().addListener(new NumberFieldFormatter(editor, step, min, max));
 
        editor.focusedProperty().addListener(new FocusCommitListener(DoubleEditCell.this));
        editor.setOnKeyPressed(new EditKeyHandler(DoubleEditCell.this));
      }
      setGraphic(editor);
      setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      editor.selectAll();
    }

    @Override
    public final void cancelEdit() {
      super.cancelEdit();
      setText(String.valueOf(getItem()));
      setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    final String formatItem() {
    	if (null == getItem()) return "";
    	return ((Double)getItem()).toString();

    
    }

    @Override
    public final void updateItem(final Object item, final boolean empty) {
      super.updateItem((Double)item, empty);
      if (empty) {
        setText(null);
        setGraphic(null);
      } else {
    	  if(editor!=null) editor.setText(formatItem());
        if (isEditing()) {
          setGraphic(editor);
          setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        } else {
          setText(formatItem());
          setContentDisplay(ContentDisplay.TEXT_ONLY);
        }
      }
    }
  }
