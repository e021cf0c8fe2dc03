/*
 * Adds the outer panel's fxPanel to the given panel's grid bag. It then hands a PiaPaneLoader to
 * FxGui.runLater, which fills that fxPanel.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JPanel;

final class PiaPanelInstaller implements Runnable {
	private JPanel panel;
	final MeasurementPanel outer;
	PiaPanelInstaller(MeasurementPanel outer, JPanel panel) {
		this.outer = outer;
		this.panel = panel;
	}
	@Override
	public final void run() {		
		MathDspUtils.addToGridBag(this.panel, this.outer.fxPanel,0,0,1,1,1,1);
		PiaPaneLoader fxThread = new PiaPaneLoader(this);
		FxGui.runLater(fxThread);
	}
	
}
