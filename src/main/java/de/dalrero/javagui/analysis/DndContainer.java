package de.dalrero.javagui.analysis;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is used for transferring multiple transferable objects to drop targets.
 *
 */
public class DndContainer implements Transferable
{
	/* Data flavor */
	public static DataFlavor dataFlavor = new DataFlavor(DndContainer.class, "bioImpDnDContainerFlavor");
	
	/* Collected transferable objects */
	private Vector<Transferable> items;
	
	/**
	 * Constructor of the DndContainer class.
	 */
	public DndContainer()
	{
		items = new Vector<Transferable>();
	}
	
	/**
	 * Method to add an transferable object to the container.
	 * @param object - Transferable object
	 */
	public final void add(Transferable object)
	{
			items.addElement(object);
	}
	
	/**
	 * Method to get the number of transferable objects inside this container.
	 * @return Number of transferable objects
	 */
	public final int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Method to get a transferable object from the container.
	 * @param index - Integer index of the desired object.
	 */
	public final Transferable getItem(int index)
	{
		return items.get(index);
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		// Identity comparison is deliberate: only the shared static flavor instance matches, so a
		// separately built DataFlavor describing the same class is rejected.
		if(flavor == dataFlavor) {
			// The container is its own payload; the receiver unpacks it with getItemCount and
			// getItem.
			return this;
		}
		else {
			throw new UnsupportedFlavorException(flavor);
		}
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {dataFlavor};
	}
	
	@Override
	public boolean	isDataFlavorSupported(DataFlavor flavor)
	{
		if(flavor == dataFlavor) {
			return true;
		}
		return false;
	}
	
}
