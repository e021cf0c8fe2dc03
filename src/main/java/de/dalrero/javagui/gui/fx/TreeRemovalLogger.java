/*
 * Prints each tree item removed in a list change to standard output. Because next() is called only
 * once, only the first change block is read and any later blocks are ignored.
 */
package de.dalrero.javagui.gui.fx;

import java.util.Iterator;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

final class TreeRemovalLogger
  implements ListChangeListener<TreeItem<Object>>
{
  TreeRemovalLogger(Analyzer analyzer) {}
  
  @Override
  public final void onChanged(ListChangeListener.Change<? extends TreeItem<Object>> change)
  {
    if (change.next())
    {
      List removed = change.getRemoved();
      Iterator iterator = removed.iterator();
      while (iterator.hasNext())
      {
        TreeItem item = (TreeItem)iterator.next();
        System.out.println("Removed : " + item.toString());
      }
    }
  }
}
