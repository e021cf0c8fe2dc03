package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Temperature monitor: streams the NTC readings and adds the checked ones to the plot against
 * seconds since the start, one poll per monitor interval, until the monitor toggle is released or
 * the dialog is cancelled.
 */
final class TemperatureMonitorThread extends Thread {
	private TemperatureMonitorListener owner;
	private Signal tmp1;
	private Signal tmp2;
	private Signal tmp3;
	private PlotWindow pw;

	TemperatureMonitorThread(TemperatureMonitorListener owner, String name, Signal tmp1, Signal tmp2, Signal tmp3, PlotWindow pw) {
		super(name);
		this.owner = owner;
		this.tmp1 = tmp1;
		this.tmp2 = tmp2;
		this.tmp3 = tmp3;
		this.pw = pw;
	}

	@Override
	public final void run() {
		// Integer.parseInt throws on non-integer text, ending the thread before streaming is
		// enabled.
		int interval = Integer.parseInt(owner.rateField.getText());
		DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildNtcEnableCmd(3, 1));
		long start = System.currentTimeMillis();
		// Both conditions are read on each pass, so releasing the toggle or cancelling ends the
		// loop within one interval.
		while (owner.monButton.isSelected() && !owner.owner.stopped) {
			double[] values = DeviceTester.device.takeNtcData();
			// null means no new reading yet; the loop sleeps and polls again.
			if (values != null) {
				double time = (System.currentTimeMillis() - start) * 0.001;
				if (owner.ntc1Box.isSelected()) {
					tmp1.addSample(time, values[0]);
				}
				if (owner.ntc2Box.isSelected()) {
					tmp2.addSample(time, values[1]);
				}
				pw.repaint();
			}
			MathDspUtils.sleepMillis(interval);
		}
		// Streaming is switched off once the loop ends.
		DeviceTester.controller.getCommLink().sendCommand(PGStatDevice.buildNtcEnableCmd(3, 0));
	}
}
