/*
 * Creates list cells that show each string item. When the text contains one of four TEER labels,
 * the cell gets a tooltip with that setting's approximate resistance range. The constructor
 * ignores its pane argument.
 */
package de.dalrero.javagui.gui.fx;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

final class MeasureSettingCellFactory implements Callback
{
	MeasureSettingCellFactory( final MeasurementPane measurementPane )
	{

	}

	@Override
	public final Object call( final Object param )
	{
		final ListCell<String> cell = new ListCell<String>()
		{
			@Override
			public final void updateItem( final String item, final boolean empty )
			{
				super.updateItem( item, empty );
				if ( item != null )
				{
					this.getStyleClass().add( "measurement-list-cell" ); // for CSS
					this.setText( item );

					// Matching uses contains, not equality, and the first matching test wins, so
					// an item holding several labels gets the tooltip of the earliest one.
					if ( item.contains( "Low TEER" ) )
					{
						this.setTooltip( new Tooltip( "Low TEER (\u22482~50 \u2126\u00b7\u33a0)" ) );
					}
					else if ( item.contains( "Medium TEER" ) )
					{
						this.setTooltip( new Tooltip( "Medium TEER (\u224825~800 \u2126\u00b7\u33a0)" ) );
					}
					else if ( item.contains( "High TEER" ) )
					{
						this.setTooltip( new Tooltip( "High TEER (\u2248500~5000  \u2126\u00b7\u33a0)" ) );
					}
					else if ( item.contains( "Combined" ) )
					{
						this.setTooltip( new Tooltip( "Combined (\u22482~5000  \u2126\u00b7\u33a0)" ) );
					}
				}
				else
				{
					this.setText( null );
				}
			}
		};
		return cell;
	}
}
