/*
 * Drives one burst through the device's shared state and compares a SineFit of the raw time data
 * with the device spectra. The setup is built first, then owner.device.timeData and its time axis
 * are prepared and adcCounter is zeroed before any command is sent. After the setup, sweep, stream
 * and tracing commands and the burst start, the thread waits for two spectra and then for
 * adcCounter to reach the setup total. Only then does it slice timeData per row. Cleanup stops the
 * burst and restores tracing and the toggle.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.plotter.Marker;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.geom.Point2D;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Worker thread that asks for one test configuration, sends it to device as identical rows, waits
 * for one spectrum and the full time data, and plots each row's samples next to a SineFit
 * amplitude.
 */
final class TimeDataTestThread2 extends Thread {

	private MeasurementTester owner;

	TimeDataTestThread2(MeasurementTester c, String threadName) {
		super(threadName);
		owner = c;
	}

	@Override
	public final void run() {
		// get signals from dialog and calculate
		JComboBox availableADCFreq = new JComboBox(owner.device.getAdcCommands().getFrequencies());
		// Preselects 1250 * 1e4, which is 1.25e7 Hz. This takes effect only if an equal item is
		// among the frequencies the device offers.
		availableADCFreq.setSelectedItem(1250 * 1e4);
		JTextField fField = new JTextField("51741.02261662483");
		JTextField ampField = new JTextField("0");
		JTextField samples = new JTextField("15000");
		JTextField rows = new JTextField("10");
		JPanel p = new JPanel(new GridBagLayout());
		
		MathDspUtils.addToGridBag(p, new JLabel("ADC"), 0, 0);
		MathDspUtils.addToGridBag(p, availableADCFreq, 1, 0);
		MathDspUtils.addToGridBag(p, new JLabel("Hz"), 2, 0);
		MathDspUtils.addToGridBag(p, new JLabel("F-DDS"), 0, 1);
		MathDspUtils.addToGridBag(p, fField, 1, 1);
		MathDspUtils.addToGridBag(p, new JLabel("Hz"), 2, 1);
		MathDspUtils.addToGridBag(p, new JLabel("Amp"), 0, 2);
		MathDspUtils.addToGridBag(p, ampField, 1, 2);
		MathDspUtils.addToGridBag(p, new JLabel("V"), 2, 2);
		MathDspUtils.addToGridBag(p, new JLabel("Sample"), 0, 3);
		MathDspUtils.addToGridBag(p, samples, 1, 3);
		MathDspUtils.addToGridBag(p, new JLabel(""), 2, 3);
		MathDspUtils.addToGridBag(p, new JLabel("RowCount"), 0, 4);
		MathDspUtils.addToGridBag(p, rows, 1, 4);
		MathDspUtils.addToGridBag(p, new JLabel(""), 2, 4);
		
		int j = JOptionPane.showConfirmDialog(null, p, "TimeDataTest7", JOptionPane.OK_CANCEL_OPTION);
		if (j != JOptionPane.OK_OPTION)
			return;
		int rowCount, s;
		double fDDS, ampDDS, fADC;
		// Any parse failure, such as a blank field, ends the thread before anything is sent to the
		// device, just as Cancel does.
		try {
			rowCount = Integer.parseInt(rows.getText());
			s = Integer.parseInt(samples.getText());
			fDDS = Double.parseDouble(fField.getText());
			// fADC is parsed from the selected item's toString, so the items must print as plain
			// numbers.
			fADC = Double.parseDouble(availableADCFreq.getSelectedItem().toString());
			ampDDS = Double.parseDouble(ampField.getText());
		} catch (Exception ex) {
			return;
		}

		// Every row receives the same values. The arrays exist so the later loops can read each
		// row by index.
		double[] amp = new double[rowCount];
		double[] f = new double[rowCount];
		double[] fadc = new double[rowCount];
		int[] sampleCount = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			amp[i] = ampDDS;
			f[i] = fDDS;
			fadc[i] = fADC;
			sampleCount[i] = s;
		}

		// create setup
		MeasurementSetup2 setup = null;
		try {
			setup = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[][] {}, 0);
		} catch (Exception ex) {};
		for (int i = 0; i < rowCount; i++) {
			setup.addSingleBlock(f[i], fadc[i], sampleCount[i], 1, 1d, 1, amp[i], 20);
		}

		// create signal for time data
		owner.device.timeData = new Signal(setup.getTotalSamples());
		owner.device.timeData.setXData(setup.getTimeVector());

		// reset received sample counter
		owner.device.adcCounter = 0;

		// build the time axis over all rows
		double[] spectrumXValues = new double[0];
		double nextTimeValue = 0d;
		for (int i = 0; i < rowCount; i++) {
			spectrumXValues = MathUtil.concat(
					spectrumXValues,
					MathUtil.arithmeticSequence(nextTimeValue+1/fadc[i], sampleCount[i], 1/fadc[i]));
			nextTimeValue = spectrumXValues[spectrumXValues.length-1];
		}
		owner.device.timeData.setXData(spectrumXValues);

		// create signals for each element, add them to new planel
		Signal[] timeSig = new Signal[rowCount];
		// The per-row signals go into plotter 0 of this new window. Plotter 1, created later by
		// clearPlotter, receives the excerpt, the markers and the spectra.
		owner.controller.createPlotterWindow();
		for (int i = 0; i < rowCount; i++) {
			timeSig[i] = new Signal(sampleCount[i]);
			timeSig[i].setName("Row#" + (i+1));
			owner.controller.getPlotterWindows().lastElement().addSignalAt(0, timeSig[i]);
		}

		// set everything
		owner.device.applySetup(setup);
		owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
		owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
		owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));

		// Each sweep command takes its fields from the setup's stored row, except the amplitude,
		// which comes from amp[i].
		for (int i = 0; i < setup.getRowCount(); i++) {
			double[] row = setup.getRow(i);
			owner.controller.getCommLink().sendCommand(owner.helper.buildSweepCommandDefault(
					row[1],
					amp[i],
					(int)row[2],
					row[0],
					(int)row[5],
					1d,
					row[11]));
		}

		// set continuous and tracing
		owner.controller.getCommLink().sendCommand(owner.device.getStreamControlCommand(true, true));
		owner.controller.getCommLink().sendCommand(owner.helper.setTracing(true));
		owner.device.setStartTime(0L);
		owner.device.resetMarkers();

		// discard all messages
		while (owner.device.getPendingSpectraCount() != 0)
			owner.device.pollSpectra();

		// start the show
		owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
		// The drain just before the burst start makes the wait for exactly two pending spectra
		// count only this burst's pair. The loop body runs once, for j1 = 0.
		FrequencySpectrum specPC = new FrequencySpectrum(setup.getRowCount());
		for (int j1 = 0; j1 <= 0; j1++) {
			// wait for spectrum
			while (owner.device.getPendingSpectraCount() != 2)
				MathDspUtils.sleepMillis(10);
			// get spectrum and plot it
			FrequencySpectrum specU = owner.device.pollSpectra()[0];
			FrequencySpectrum specI = owner.device.pollSpectra()[0];
			System.out.println("Received Spec");

			specPC.setFrequencies(specU.getFrequencies());

			// The spectrum magnitudes get x = 0..rowCount-1, so each point lines up with the
			// sigTimeData point for the same row.
			Signal sigUIsx3 = new Signal(MathUtil.arithmeticSequence(0d, rowCount, 1), specU.getAbsoluteValues(), "SpecU - ISX3");
			Signal sigIIsx3 = new Signal(MathUtil.arithmeticSequence(0d, rowCount, 1), specI.getAbsoluteValues(), "SpecI - ISX3");
			Signal sigTimeData = new Signal("Spec - TimeData");
			owner.controller.getPlotterWindows().lastElement().clearPlotter(); // adds plotter 1

			// get elements
			while (owner.device.adcCounter != setup.getTotalSamples())
				MathDspUtils.sleepMillis(10);
			// tmpIndex is the start of the current row in timeData. With 15000 samples per row it
			// is 30000 when row 3 is read.
			int tmpIndex = 0;

			Signal sig = new Signal();
			owner.controller.getPlotterWindows().lastElement().addSignalAt(1, sig);
			for (int i = 0; i < rowCount; i++) {
				// Row 0 contributes its first 20 samples to sig. Each later row contributes 60
				// samples starting 20 before its own first sample, for example indices
				// 14980..15039 for row 2. The excerpt's x values start at sig's current length.
				double[] y = MathUtil.subArray(owner.device.timeData.getY(), sampleCount[i], tmpIndex);

				// create marker at end of this element
				if (i == 0)
					sig.setColumns(MathUtil.arithmeticSequence(sig.getLength(), 20, 1),
							MathUtil.subArray(owner.device.timeData.getY(), 20, tmpIndex));
				else sig.setColumns(MathUtil.arithmeticSequence(sig.getLength(), 60, 1),
							MathUtil.subArray(owner.device.timeData.getY(), 60, tmpIndex - 20));
				// The marker's x is sig's length after the update, and the marker goes to the
				// window's last plotter.
				Marker m = new Marker(new Point2D.Double(sig.getLength(), Double.NEGATIVE_INFINITY),
						PlotData.steelBlueColor(),
						Marker.LineStyle.GEPUNKTET, "");
				((Plotter)(owner.controller.getPlotterWindows().lastElement().getPlotters().get(owner.controller.getPlotterWindows().lastElement().getPlotters().size()-1))).addMarker(m);

				// use SineFit to get correct result
				SineFit sine = new SineFit();
				// The fit uses the row's DDS frequency, ADC rate and sample count, then the row's
				// samples. Only the magnitude of the complex amplitude is plotted, at x = i, while
				// the printed line also shows the phase.
				sine.setSampling(f[i], fadc[i], sampleCount[i]);
				sine.accumulateSums(y);
				// solveWithOffset returns {complex amplitude, offset}.
				Complex amplitude = (Complex) sine.solveWithOffset()[0];
				sigTimeData.addSample(i, amplitude.getAbs());
				System.out.println(amplitude + "\t" + amplitude.getAbs() + "\t" + amplitude.getPhase());
				// The same slice is paired with the matching part of the time axis, so each row
				// plot uses the times built above.
				y = MathUtil.subArray(owner.device.timeData.getY(), sampleCount[i], tmpIndex);
				double[] x = MathUtil.subArray(owner.device.timeData.getX(), sampleCount[i], tmpIndex);
				timeSig[i].setXData(x);
				timeSig[i].setYData(y);
				tmpIndex += sampleCount[i];
			}

			owner.controller.getPlotterWindows().lastElement().addSignalAt(1, sigUIsx3);
			owner.controller.getPlotterWindows().lastElement().addSignalAt(1, sigIIsx3);
			owner.controller.getPlotterWindows().lastElement().addSignalAt(1, sigTimeData);
			// adcCounter is zeroed once every row has been read.
			owner.device.adcCounter = 0;
		}

		// discard all messages
		while (owner.device.getPendingSpectraCount() != 0)
			owner.device.pollSpectra();

		// reset everything
		owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
		// Cleanup mirrors the start: tracing is switched off, the dual mode command sent before
		// the setup is sent again, and the continuous toggle is cleared.
		owner.controller.getCommLink().sendCommand(owner.helper.setTracing(false));
		owner.controller.getCommLink().sendCommand(owner.device.getDualModeCommand());
		owner.continuousToggle.setSelected(false);
	}

}
