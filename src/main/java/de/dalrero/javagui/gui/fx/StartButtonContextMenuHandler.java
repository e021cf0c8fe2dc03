/*
 * Context-menu request handler for the owner's start button that updates the show-only-quick-fit
 * check item and then opens the menu.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;

final class StartButtonContextMenuHandler implements EventHandler {
   private CheckMenuItem showOnlyQuickFitItem;
   private ContextMenu contextMenu;
   private MeasurementWindowMimetasController owner;

   StartButtonContextMenuHandler(MeasurementWindowMimetasController owner, CheckMenuItem showOnlyQuickFitItem, ContextMenu contextMenu) {
      this.owner = owner;
      this.showOnlyQuickFitItem = showOnlyQuickFitItem;
      this.contextMenu = contextMenu;
   }

   public final void handle(Event event) {
      ContextMenuEvent menuEvent = (ContextMenuEvent)event;
      // The check state is read again from the main window each time the menu opens, so it shows
      // the current setting even if that setting changed elsewhere.
      this.showOnlyQuickFitItem.setSelected(this.owner.mainWindow.getOnlyShowQuickTeer());
      // The menu is anchored to the start button and opened at the screen position where the
      // context-menu request happened, for example the point of a right click.
      this.contextMenu.show(this.owner.bStartMeasurement, menuEvent.getScreenX(), menuEvent.getScreenY());
   }
}
