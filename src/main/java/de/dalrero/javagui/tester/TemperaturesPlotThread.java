/*
 * While owner.adjustToggle stays selected, samples three temperatures about once a second and
 * plots them against the seconds elapsed since the thread started. Each reading follows one
 * pattern: set the value to NaN, send a request, then wait up to 100 × 10 ms for the device to
 * replace it. If no reply arrives in time, NaN is added as the sample.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

	final class TemperaturesPlotThread
		extends Thread
{
	private MeasurementTester owner;
	TemperaturesPlotThread(final MeasurementTester owner, final String name) {
        super(name);
        this.owner = owner;
    }

	public final void run() {
		final long startTime = System.currentTimeMillis();
		PlotWindow plotWindow = MathDspUtils.createPlotterWindow(false);
		Signal feTemp = new Signal("FE");
		Signal outTemp = new Signal("Ambient");
		Signal kuehliTemp = new Signal("K?li");
		plotWindow.updateSignal(0, feTemp);
		plotWindow.updateSignal(0, outTemp);
		plotWindow.updateSignal(0, kuehliTemp);
		// The toggle is checked only at the start of each pass, so deselecting it ends the loop
		// after the current pass; with three timeouts and the final sleep, that can take about
		// four seconds.
		while (this.owner.adjustToggle.isSelected()) {
			this.owner.device.resetCompensationValue();
			this.owner.controller.getCommLink().sendCommand(this.owner.helper.readVersion());
			int timeOut = 100;
			while (Double.isNaN(this.owner.device.getCompensationValue()) && timeOut-- > 0) {
				MathDspUtils.sleepMillis(10);
			}
			// Elapsed time is converted to seconds; for example, 2500 ms gives 2.5.
			feTemp.addSample((System.currentTimeMillis() - startTime) / 1000.0, this.owner.device.getCompensationValue());
			this.owner.device.ntc1Temperature = Double.NaN;
			this.owner.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
			for (timeOut = 100; Double.isNaN(this.owner.device.ntc1Temperature) && timeOut-- > 0;) {
				MathDspUtils.sleepMillis(10);
			}
			outTemp.addSample((System.currentTimeMillis() - startTime) / 1000.0, this.owner.device.ntc1Temperature);
			this.owner.device.ntc2Temperature = Double.NaN;
			this.owner.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
			for (timeOut = 100; Double.isNaN(this.owner.device.ntc2Temperature) && timeOut-- > 0;) {
				MathDspUtils.sleepMillis(10);
			}
			kuehliTemp.addSample((System.currentTimeMillis() - startTime) / 1000.0, this.owner.device.ntc2Temperature);
			plotWindow.repaint();
			MathDspUtils.sleepMillis(1000);
		}
	}
}
