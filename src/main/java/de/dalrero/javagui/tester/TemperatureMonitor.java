/*
 * Plots two temperature readings per selected slot against elapsed time while the slot-temperature
 * toggle stays selected. Each slot gets its own plotter window holding two signals. Each pass
 * clears the devices' readings to NaN, sends two option commands, waits for the readings to arrive
 * and appends them as samples.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class TemperatureMonitor extends Thread {
	private TestPanel tester;
	
	TemperatureMonitor(TestPanel testPanel, String name) {
		super(name);
		this.tester = testPanel;
	}
	
	public final void run() {
		int[] slotSelect = this.tester.selectSlots();
		// A null or empty selection deselects the toggle and ends the thread.
		if (slotSelect == null || slotSelect.length == 0) {
			this.tester.readSlotTempToggle.setSelected(false);
			return;
		}
		
		CommLink commLink = this.tester.controller.getCommLink();
		this.tester.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
		
		Signal[] temp1 = new Signal[slotSelect.length];
		Signal[] temp2 = new Signal[slotSelect.length];
		Plotter[] plot2d = new Plotter[slotSelect.length];
		
		for(int i = 0; i < slotSelect.length; i++) 
		{
			// Slot indices are shown one-based, so slot 0 is labelled Slot#1.
			temp1[i] = new Signal("Temp-ADC2 Slot#" + (slotSelect[i] + 1));
			temp2[i] = new Signal("Temp-ADC3 Slot#" + (slotSelect[i] + 1));
			
			this.tester.controller.createPlotterWindow().addSignalAt(0, temp1[i]);
			(this.tester.controller.getPlotterWindows().lastElement()).addSignalAt(0, temp2[i]);
			this.tester.controller.showSignal(temp1[i]);
			this.tester.controller.showSignal(temp2[i]);
			
			// The axis labels go on the first plotter of the window just created.
			plot2d[i] = (Plotter) this.tester.controller.getPlotterWindows().lastElement().getPlotters().get(0);
			plot2d[i].setXAxisLabel("t[s]");
			plot2d[i].setYAxisLabel("Temp[\u00b0C]");
		}

		long startTime = System.currentTimeMillis();
		while (this.tester.readSlotTempToggle.isSelected()) {
			// Add Data to Signals
			for (int i = 0; i < slotSelect.length; i++) {
				((Isx3Device2) ((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc1Temperature = Double.NaN;
				((Isx3Device2) ((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc2Temperature = Double.NaN;
			}
			// The readings were set to NaN just before, so any non-NaN value seen below was
			// written after this pass started.
			this.tester.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
			this.tester.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
			// One budget of 50 waits of 2 ms (about 100 ms) is shared by both readings of all
			// slots; once it is spent, whatever value is present, NaN included, is added as a
			// sample.
			int timeOut = 50;
			for (int i = 0; i < slotSelect.length; ++i) {
				while (Double.isNaN(((Isx3Device2) ((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc1Temperature) && timeOut-- > 0) MathDspUtils.sleepMillis(2);
				// Time is in seconds since the loop started: 2500 ms elapsed gives x = 2.5.
				temp1[i].addSample((System.currentTimeMillis() - startTime) * 0.001, ((Isx3Device2)((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc1Temperature);
				while (Double.isNaN(((Isx3Device2) ((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc2Temperature) && timeOut-- > 0) MathDspUtils.sleepMillis(2);
				temp2[i].addSample((System.currentTimeMillis() - startTime) * 0.001, ((Isx3Device2)((Isx5v2Device)this.tester.controller.getConnection().getHandler()).getDevice(slotSelect[i])).ntc2Temperature);
				
				// Repainting each slot's plotter shows its new samples.
				plot2d[i].repaint();
			}
		}
	}
}
