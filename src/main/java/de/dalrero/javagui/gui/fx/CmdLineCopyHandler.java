/*
 * Copies the controller's current command-line text to the system clipboard as a plain string
 * whenever the handled event fires, whatever kind of event it is.
 */
package de.dalrero.javagui.gui.fx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

final class CmdLineCopyHandler implements EventHandler
{
	private IsoIOPortSelectionPanelController controller;

	CmdLineCopyHandler( final IsoIOPortSelectionPanelController controller )
	{
		this.controller = controller;
	}

	@Override
	public final void handle( final Event event )
	{
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		// A fresh content object replaces everything previously on the clipboard.
		final ClipboardContent content = new ClipboardContent();
		content.putString( this.controller.getCmdLineText() );
		clipboard.setContent( content );
	}
}
