/*
 * Table cell that shows an Integer as text and, while editing, swaps in a TextField that is built
 * on the first startEdit. That field gets an integer range filter and a formatter using the fixed
 * step 1 and the range 0 to Integer.MAX_VALUE. It also gets IntFocusCommitListener and
 * IntEditKeyHandler, which read the package-visible editor to commit. updateItem refreshes the
 * field text on each item change.
 */
package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.gui.fx.listener.IntRangeFilter;
import de.dalrero.mathdsp.gui.fx.listener.NumberFieldFormatter;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * 
 * an extension of the default TableCell class, tailored for an editable Integer
 * value with limited range {@link IntRangeFilter}
 * <p>
 */
public final class IntegerEditCell extends TableCell {

	private int step = 1;
	private int min = 0;
	private int max = Integer.MAX_VALUE;

	TextField editor;

	/**
	 * The arguments are ignored; the cell keeps its default step and range.
	 */
	public IntegerEditCell(final int defaultValue, final int min, final int max) {
	}

	@Override
	public final void startEdit() {

		super.startEdit();
		if (editor == null) {
			editor = new TextField(formatItem());
			editor.textProperty().addListener(new IntRangeFilter(editor, min, max));
			editor.focusedProperty().addListener(new NumberFieldFormatter(editor, step, min, max));
			editor.focusedProperty().addListener(new IntFocusCommitListener(this));
			editor.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
			editor.setOnKeyPressed(new IntEditKeyHandler(this));
		}
		setGraphic(editor);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		editor.selectAll();

	}

	@Override
	public final void cancelEdit() {

		super.cancelEdit();
		// String.valueOf turns a null item into the text "null", unlike formatItem, which yields
		// an empty string.
		setText(String.valueOf(getItem()));
		setContentDisplay(ContentDisplay.TEXT_ONLY);

	}

	private String formatItem() {

		if (null == getItem())
			return "";
		return (((Integer) getItem()).toString());

	}

	@Override
	public final void updateItem(final Object item, final boolean empty) {

		// The cast fails with ClassCastException for an item that is not an Integer, so the column
		// must hold Integers.
		super.updateItem((Integer) item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else {
			if (editor != null)
				editor.setText(formatItem());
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
