/*
 * Collects the buttons, plot windows, stats panels, measurement setup and signal tables that the
 * step test thread reads or changes, and starts one such thread per click.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SignalStatsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

final class StufenBugTestListener implements ActionListener {

	/**
	 * The three buttons are disabled while a test thread runs and enabled again when it finishes.
	 */
	final JButton nextPLLButton;
	final JButton clkShiftPlusButton;
	final JButton clkShiftMinusButton;
	final Signal[][] signals2;
	final MeasurementSetup2 setup;
	final Signal[][] signals;
	/**
	 * Plotter 0 of pw supplies the last three signals that the thread slices per PLL step. The
	 * first three plotters of pw2 are copied into every screenshot.
	 */
	final PlotWindow pw;
	final PlotWindow pw2;
	final SignalStatsPanel statsPanelAdc1;
	final SignalStatsPanel statsPanelAdc2;
	final PllSweepThread sweep;

	StufenBugTestListener(PllSweepThread sweep,
			JButton nextPLL,
			JButton clkShiftPlus,
			JButton clkShiftMinus,
			Signal[][] signals2,
			MeasurementSetup2 setup,
			Signal[][] signals,
			PlotWindow pw,
			PlotWindow pw2,
			SignalStatsPanel stats1,
			SignalStatsPanel stats2
	) {
		this.sweep = sweep;
		nextPLLButton = nextPLL;
		clkShiftPlusButton = clkShiftPlus;
		clkShiftMinusButton = clkShiftMinus;
		this.signals2 = signals2;
		this.setup = setup;
		this.signals = signals;
		this.pw = pw;
		this.pw2 = pw2;
		statsPanelAdc1 = stats1;
		statsPanelAdc2 = stats2;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		new StufenBugTestThread(this, "automaticStufenBugTest").start();
	}

}
