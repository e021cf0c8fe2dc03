/*
 * Runs a front-end check on the selected slots: one 101-point sweep from 500 Hz to 40 MHz is
 * recorded 10 times per slot, and the mean and spread of magnitude and phase are plotted. Commands
 * go out through the controller's link in a fixed order: slot select, output enable, measurement
 * configuration, frequency list, then burst start. Spectra are collected slot by slot while the
 * test toggle stays selected. Deselecting the toggle stops the burst and ends the thread without
 * plotting.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;

final class FrontEndTest extends Thread {
	private TestPanel tester;

	FrontEndTest(TestPanel testPanel, String arg0) {
		super(arg0);
		this.tester = testPanel;
	}

	public final void run() {
		int[] activeSlots = this.tester.selectSlots();
		
		int repeats = 10;
		
		//create setup for FrontendTest
		MeasurementSetup2 setup = null;
		try {
			// The setup is built from the first selected slot's device and then applied to every
			// selected device, so all slots run the same sweep.
			setup = new MeasurementSetup2(((Isx5v2Device) this.tester.controller.getConnection().getHandler()).getDevice(activeSlots[0]), repeats, 2, "MAIN PORT", new int[0][], 0, 1, 0);
			setup.addBlock(500, 40e6, 101, 1, 1, 0.1, 20, 0, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		FrequencySpectrum[][] specs = new FrequencySpectrum[activeSlots.length][repeats];
		
		//setup device
		for (int i = 0; i < activeSlots.length; i++) {
			((Isx3Device2) ((Isx5v2Device) this.tester.controller.getConnection().getHandler()).getDevice(activeSlots[i])).applySetup(setup);
		}
		
		//slotselect
		CommLink commLink = this.tester.controller.getCommLink();
		this.tester.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(activeSlots));
		
		//enable output
		this.tester.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
		
		//read&set MeasConf
		this.tester.controller.getCommLink().sendCommand(this.tester.commandFactory.setMeasurementConfigDefault(2, 1, 1));
		
		//build Frequencies
		this.tester.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(500, 40e6, 101, 1, 1, 0.1));
		

		//discard spectra that are still buffered
		for(int i=0; i<activeSlots.length; i++) {
			// Spectra left in a device's queue from earlier runs are drained, so the first
			// spectrum polled after the burst start belongs to this test.
			Device dev = ((Isx5v2Device) this.tester.controller.getConnection().getHandler()).getDevice(activeSlots[i]);
			while(dev.getPendingSpectraCount() != 0) {
				dev.pollSpectra();
			}
		}
		
		// Start Dataacquisition
		this.tester.controller.getCommLink().sendCommand(CommandFactory.startBurst(repeats));
		
		// Repeat until all Spectra finished or canceled
		for (int j1 = 0; j1 < activeSlots.length; j1++) {
			Device dev = ((Isx5v2Device) this.tester.controller.getConnection().getHandler()).getDevice(activeSlots[j1]);
			
			for (int i = 0; i < repeats; ++i) {
				// Waits in 10 ms steps for the next spectrum; only the first element of each poll
				// is kept.
				while (dev.getPendingSpectraCount() == 0 && this.tester.frontEndTestToggle.isSelected()) {
					MathDspUtils.sleepMillis(10);
				}
				if (!this.tester.frontEndTestToggle.isSelected()) {
					this.tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
					return;
				}
				specs[j1][i] = dev.pollSpectra()[0];
				// Progress restarts for each slot: with 10 repeats it goes 10, 20, ... 100 % for
				// every slot in turn.
				this.tester.controller.getProgressBar().setValue((int) ((i + 1) * 100.0 / repeats));
			}
		}
		this.tester.controller.getCommLink().sendCommand(CommandFactory.stopBurst());

		// Sending Data to GUI

		for (int i = 0; i < activeSlots.length; ++i) {
			// Statistics run over one slot's 10 repeats; the frequency axis for all four signals
			// is taken from that slot's first spectrum.
			SpectrumStatistics statResaults = new SpectrumStatistics(specs[i]);
			this.tester.controller.createPlotterWindow();
			PlotterWindow pw = this.tester.controller.getPlotterWindows().lastElement();

			Signal s = new Signal(specs[i][0].getFrequencies(), statResaults.getAbsMean(), "FrontEndTest CH" + (activeSlots[i] + 1) + "- ABS");
			this.tester.controller.showSignal(s);
			pw.addSignal2(s);
			// The caption and axis calls act on whichever plotter is last in the window at that
			// moment, so each group has to follow the signal it labels.
			pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("Abs");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("Z[\u2126]");

			s = new Signal(specs[i][0].getFrequencies(), statResaults.getRelativeAbsSD(), "FrontEndTest CH" + (activeSlots[i] + 1) + " - relSdAbs");
			// Adds a marker named Error-Threshold at 0.1 to the relative-SD plot and colours it
			// red.
			pw.showSignal(s);
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1))
					.addMarker(Double.POSITIVE_INFINITY, 0.1, "Error-Threshold");
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setColor(Color.RED);
			((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).getMarkers().lastElement().setStyle(Marker.LineStyle.DURCHGEZOGEN);
			this.tester.controller.showSignal(s);
			pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("relative standard deviation of Abs");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("RSD[%]");

			s = new Signal(specs[i][0].getFrequencies(), statResaults.getPhaseMean(), "FrontEndTest CH" + (activeSlots[i] + 1) + " - Phase");
			pw.showSignal(s);
			this.tester.controller.showSignal(s);
			pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("Phase");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("RSD[%]");

			s = new Signal(specs[i][0].getFrequencies(), statResaults.getPhaseSD(), "FrontEndTest CH" + (activeSlots[i] + 1) + " - SdAbs");
			pw.showSignal(s);
			this.tester.controller.showSignal(s);
			pw.getPlotters().get(pw.getPlotters().size() - 1).setCaption("standard deviation of Phase");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setXAxisLabel("f[Hz]");
			pw.getPlotters().get(pw.getPlotters().size() - 1).setYAxisLabel("SD[\u00b0]");
		}

		// The toggle is released here only after a full run; on cancel it is already deselected.
		this.tester.frontEndTestToggle.setSelected(false);
	}
}
