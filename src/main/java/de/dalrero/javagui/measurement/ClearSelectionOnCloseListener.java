/*
 * When the internal frame this listener is registered on is closed, it clears the row selection of
 * every table in the owner's tables array.
 */
package de.dalrero.javagui.measurement;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class ClearSelectionOnCloseListener extends InternalFrameAdapter
{
	private SelectionGroupFrame owner;
	
	ClearSelectionOnCloseListener(SelectionGroupFrame owner)
	{
		this.owner=owner;
	}
	
	@Override
	public final void internalFrameClosed(InternalFrameEvent e) 
	{
		for(int j=0;j<owner.tables.length;j++)
        {
			owner.tables[j].clearSelection();
        }
	}

}
