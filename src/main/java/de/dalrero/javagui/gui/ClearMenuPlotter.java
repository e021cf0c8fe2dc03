/*
 * Extends the plotter's own right-click menu with Connect points, Show points and Clear check and
 * menu items, then a separator and Configure at the end. Each item's start state is read from the
 * first signal's line and marker flags. Clicks go to separate action classes, which receive this
 * plot, or to the static PlotterGrid.setTracesVisible.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import de.dalrero.mathdsp.plotter.Plotter;

final class ClearMenuPlotter extends Plotter {
	final GridCellWizardThread wizardThread;
	ClearMenuPlotter(GridCellWizardThread wizardThread) {
		this.wizardThread = wizardThread;
	}
	@Override
	protected final JPopupMenu createPopupMenu(){

		JPopupMenu popUp;
		// When the superclass gives no menu, no items are built and null is passed on.
		if( (popUp = super.createPopupMenu()) == null ) return null;
		final Plotter plotter = this;

		JMenuItem configureItem = new JMenuItem("Configure");
		configureItem.addActionListener( new ClearMenuPlotterConfigureAction( this, plotter ) );

		JCheckBoxMenuItem connectPointsItem = new JCheckBoxMenuItem("Connect points");
		// With no signals the box starts unchecked, so isLineVisible(0) is only asked when a first
		// signal exists.
		if ( plotter.getSignals().size() > 0 )
			connectPointsItem.setSelected(plotter.isLineVisible(0));

		connectPointsItem.addActionListener( new ClearMenuPlotterConnectAction( this, plotter, connectPointsItem ) );


		JCheckBoxMenuItem showPointsItem = new JCheckBoxMenuItem("Show points");
		if ( plotter.getSignals().size() > 0 )
			showPointsItem.setSelected(plotter.isMarkerVisible(0));

		showPointsItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The new check state and this plot go to the static PlotterGrid.setTracesVisible.
				PlotterGrid.setTracesVisible( plotter, showPointsItem.isSelected() );
			}
		});

		JMenuItem clearItem = new JMenuItem("Clear");
		// Without signals Clear still appears in the menu but has no listener, so clicking it does
		// nothing.
		if ( plotter.getSignals().size() > 0 )
			clearItem.addActionListener( new ClearMenuPlotterClearAction( this, plotter ) );


		if ( (plotter instanceof Plotter) ) {
			popUp.add(new JSeparator());
			popUp.add(connectPointsItem);
			popUp.add(showPointsItem);
			popUp.add(clearItem);
		}
		// Configure stays last, after its own separator.
		popUp.add(new JSeparator());
		popUp.add(configureItem);

		return popUp;
	}

}
