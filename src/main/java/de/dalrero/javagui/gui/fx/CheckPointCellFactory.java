/*
 * Builds table cells that show the controller's checkMark in green or its crossMark in red. The
 * choice comes from the checkpoint flag of the row's OverviewItem, not from the cell's own item,
 * and empty cells show no text or graphic.
 */
package de.dalrero.javagui.gui.fx;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;
import javafx.util.Callback;

final class CheckPointCellFactory implements Callback
{
	final IsoIOPortSelectionPanelController controller;

	CheckPointCellFactory( final IsoIOPortSelectionPanelController controller )
	{
		this.controller = controller;
	}

	@Override
	public final Object call( final Object param )
	{
		final TableColumn column = (TableColumn) param;
		return new TableCell()
		{
			@Override
			protected final void updateItem( final Object item, final boolean empty )
			{
				final Boolean value = (Boolean) item;
				super.updateItem( value, empty );
				if ( empty )
				{
					this.setText( null );
					this.setGraphic( null );
				}
				else
				{
					// A cell not yet bound to a row has index -1, so it is clamped to 0 and the
					// lookup reads the first row instead of an invalid position.
					int index = this.indexProperty().getValue();
					if ( index < 0 )
					{
						index = 0;
					}
					final IsoIOPortSelectionPanelController.OverviewItem o = (IsoIOPortSelectionPanelController.OverviewItem) column
							.getTableView().getItems().get( index );
					// The flag is read again from the row object on every update, so the mark
					// follows that item's current state.
					final boolean checkPoint = o.getCheckPoint();
					if ( !checkPoint )
					{
						this.setText( CheckPointCellFactory.this.controller.crossMark );
						this.setTextFill( Color.RED );
					}
					else
					{
						this.setText( CheckPointCellFactory.this.controller.checkMark );
						this.setTextFill( Color.GREEN );
					}
				}
			}
		};
	}
}
