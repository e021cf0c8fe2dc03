/*
 * Runs a long drift measurement that records an averaged impedance spectrum along with
 * temperatures, two offset readings and an optional Keithley value, all against elapsed minutes.
 * After a settings dialog it configures the device, runs the bias step at zero offset, optionally
 * runs an open-short-load compensation, and then applies the chosen bias. Each cycle of the main
 * loop runs while the owner's drift-test toggle is selected. It averages a burst of spectra, reads
 * each value by setting a device field to NaN and polling until it changes, writes every signal to
 * a DriftTest folder on the desktop, and updates a surface plot and a signal window. Between
 * cycles it keeps logging temperatures about once per second until the chosen interval has passed.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.plotter.ColorMap;
import de.dalrero.mathdsp.device.KeithleyMeter;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.ColorScale;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class DriftTestThread extends Thread {
	/**
	 * Supplies the controller whose comm link sends every command, the device whose fields the
	 * polling loops read, the helper that builds commands, and the toggle that keeps the loop
	 * running.
	 */
	private MeasurementTester owner;

	/**
	 * //! Constructor
	 * //! @param name Name of the new thread
	 */
	DriftTestThread(MeasurementTester owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {

		JCheckBox useKeithleyBox = new JCheckBox("use Keithley");
		JCheckBox useOslCalibration = new JCheckBox("use OSL-Compensation");
		JTextField dcBiasField = new JTextField("2.0");
		JTextField intervallField = new JTextField("1.0");
		// This field sets the wait between two spectrum cycles, and the temperature-logging loop
		// near the end of run() fills that wait.
		intervallField.setToolTipText(
			"Wartezeit zwischen zwei Durchl?fen der Impedanzmessung, Temperaturmessung l?ft weiter, aber Impedanzmessung beendet");
		// Default of 100 spectra averaged per cycle, limited to 1 to 1000. The value also sizes
		// the specs array.
		JSpinner meanSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
		JPanel panel = new JPanel(new GridBagLayout());
		
		// Each row is advanced after its last cell is placed, and the two check boxes span both
		// columns.
		int row = 0;
		MathDspUtils.addToGridBag(panel, useKeithleyBox, 0, row++, 2, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, useOslCalibration, 0, row++, 2, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, new JLabel("DcBias [V]"), 0, row, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, dcBiasField, 1, row++, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, new JLabel("Intervall [min]"), 0, row, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, intervallField, 1, row++, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, new JLabel("SpecMeanCount"), 0, row, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(panel, meanSpinner, 1, row++, 1, 1, 1, 1);
		
		// Any answer other than OK ends the thread before any device command is sent.
		if(JOptionPane.showConfirmDialog(null, panel) != JOptionPane.OK_OPTION)
			return;
		
		KeithleyMeter keithley = new KeithleyMeter();
		
		if(useKeithleyBox.isSelected()){
			String[] ports = KeithleyMeter.listPorts();
			// The returned index selects the port name from the listed ports.
			int port = JOptionPane.showOptionDialog(null, "Select Keithley ComPort", "Keithley Connection",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, ports, ports[0]);
			keithley.openPort(ports[port]);
		}
		
		double dcBias = Double.parseDouble(dcBiasField.getText());
		// Converts minutes to milliseconds, for example 1.0 becomes 60000 and 2.5 becomes 150000.
		// The cast drops any fractional millisecond.
		long tIntervall = (long) (Double.parseDouble(intervallField.getText())*60*1000);
		int repeatCount = (int) meanSpinner.getValue();
		
		MeasurementSetup2 test = null;
		try {
			
			test = new MeasurementSetup2(owner.device, 0, 2, "MAIN PORT", new int[0][], 
							0);
			// The first two values match the start and stop values of the frequency scan built
			// later in this method.
			test.addBlock(5000.0, 5E06, 40, 1, 1.0, 500.0, 20, 0.0, 0.0, 0.0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		owner.device.applySetup(test);
		// Reused every cycle, and each cycle's loop overwrites all repeatCount entries before the
		// statistics are computed.
		FrequencySpectrum[] specs = new FrequencySpectrum[repeatCount];
		
		owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
		
		//set front end
		owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));
		// The same raw command is sent again after the bias has been set.
		owner.controller.getCommLink().sendCommand(new int[]{0xDF, 0x02, 0x17, 0x00, 0xDF});
		owner.controller.getCommLink().sendCommand(CommandFactory.setOffset(0.0));
		owner.controller.getCommLink().sendCommand(CommandFactory.enableCalibration());
		// Polls every 10 ms with no upper bound until the device reports a nonzero step. A step
		// equal to the character code of '1', which is 49, counts as success, and any other value
		// only shows a notice.
		while(owner.device.getCompensationStep() == 0)
			MathDspUtils.sleepMillis(10);
		if (owner.device.getCompensationStep() != (int)'1')
			JOptionPane.showConfirmDialog(null, "DC-Bias war nicht erfolgreich");
		
		owner.controller.getCommLink().sendCommand(CommandFactory.disableCalibration());
		owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(5000.0, 5E06, 40, 1, 1.0, 0.5));

		if (useOslCalibration.isSelected()) {

			owner.device.resetCompensationStatus();
			owner.controller.getCommLink().sendCommand(CommandFactory.setAcquisitionMode16());
			// Each compensation stage follows the same order: clear the status, send the
			// acquisition command, and wait until the device sets a nonzero status. Each prompt
			// appears only after the previous acquisition has finished.
			while (owner.device.getCompensationStatus() == 0) {
				MathDspUtils.sleepMillis(10);
			}
			JOptionPane.showMessageDialog(null, "Configure Open");

			owner.device.resetCompensationStatus();
			owner.controller.getCommLink().sendCommand(CommandFactory.setAcquisitionMode17());
			while (owner.device.getCompensationStatus() == 0) {
				MathDspUtils.sleepMillis(10);
			}
			JOptionPane.showMessageDialog(null, "Configure Short");

			owner.device.resetCompensationStatus();
			owner.controller.getCommLink().sendCommand(CommandFactory.setAcquisitionMode17());

			while (owner.device.getCompensationStatus() == 0) {
				MathDspUtils.sleepMillis(10);
			}

			String valueString = JOptionPane.showInputDialog("Configure a Load and enter the value");
			if (valueString == null) {
				// Cancelling the load dialog ends the thread without setting the bias or starting
				// the drift loop.
				return;
			}
			// Text that is not a number throws NumberFormatException here, which ends the thread.
			double value = Double.parseDouble(valueString);

			owner.device.resetCompensationStatus();
			owner.controller.getCommLink().sendCommand(CommandFactory.setLoadResistance((float) value));

			// now use O-S-L calibration
			owner.controller.getCommLink().sendCommand(CommandFactory.setAcquisitionMode17());
			while (owner.device.getCompensationStatus() == 0) {
				MathDspUtils.sleepMillis(10);
			}
			owner.device.resetCompensationStatus();
			System.out.println("Compensation done");
		}
		// Clears the step left from the zero-offset run so that the wait below sees only the
		// result of the new bias.
		owner.device.resetCompensationStep();

		//set dcBias to desired value
		owner.controller.getCommLink().sendCommand(CommandFactory.setOffset(dcBias));
		owner.controller.getCommLink().sendCommand(CommandFactory.enableCalibration());
		while(owner.device.getCompensationStep() == 0)
			MathDspUtils.sleepMillis(10);
		if (owner.device.getCompensationStep() != (int)'1')
			JOptionPane.showConfirmDialog(null, "DC-Bias war nicht erfolgreich"); 
		MathDspUtils.sleepMillis(1000);
		owner.controller.getCommLink().sendCommand(new int[]{0xDF, 0x02, 0x17, 0x00, 0xDF});
		
		boolean firstRun = true;
		PlotWindow surfRel = null;
		PlotWindow pw = null;
		SurfacePlot plot = null;
		
		Signal temperature1Signal = new Signal("Temperature-IOPortNtc1");
		Signal temperature2Signal = new Signal("Temperature-IOPortNtc2");
		Signal temperatureFeSignal = new Signal("Temperature-Fe");
		Signal offsetASignal = new Signal("OffsetA");
		Signal offsetBSignal = new Signal("OffsetB");
		Signal keithleySig = new Signal("Keithley");
		// The folder name is appended to desktopDir without a separator. mkdirs() reports an
		// existing folder as false, and that result is ignored.
		File folder = new File(MathDspUtils.desktopDir + "DriftTest");
		folder.mkdirs();
		
		long startTime = System.currentTimeMillis();
		// The toggle is checked once per cycle, so clearing it ends the run only after the current
		// cycle and its interval wait finish.
		while (owner.driftTestToggle.isSelected()) {		
			// Drains queued spectra so the average uses only spectra from this burst.
			while (owner.device.pollSpectra() != null)
				;
			// Reapplied every cycle, because the interval wait switches the measurement config and
			// only restores it at the cycle's end.
			owner.device.applySetup(test);

			owner.controller.getCommLink().sendCommand(owner.helper.startBurst(0));
			for (int i=0; i<repeatCount; i++) {
				FrequencySpectrum[] spec;
				// Waits without a timeout for each spectrum and keeps only the first element of
				// each poll result.
				while ((spec = owner.device.pollSpectra()) == null)
					MathDspUtils.sleepMillis(10);
				specs[i] = spec[0];
			}
			// Averages the repeatCount spectra. The plotted and saved signal is their mean
			// absolute value over frequency.
			SpectrumStatistics result = new SpectrumStatistics(specs);
			Signal abs = new Signal(result.getFrequency(), result.getAbsMean());
			
			owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			
			// Elapsed time in minutes, e.g. 90000 ms becomes 1.5. The first cycle is at 0: startTime
			// is reset when its plots are created, and later cycles count from there.
			double timeStamp = firstRun ? 0 : 1.0/60000.0 * (System.currentTimeMillis()-startTime);
			
			// The receiving side is expected to overwrite the NaN. The wait gives up after 100
			// sleeps of 10 ms, about 1 s, and then NaN itself is stored as the sample.
			owner.device.ntc1Temperature = Double.NaN;
			owner.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
			int timeOut = 100;
			while (Double.isNaN(owner.device.ntc1Temperature) && timeOut-- > 0)
				MathDspUtils.sleepMillis(10);
			temperature1Signal.addSample(timeStamp, owner.device.ntc1Temperature);
			
			owner.device.ntc2Temperature = Double.NaN;
			owner.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
			timeOut = 100;
			while (Double.isNaN(owner.device.ntc2Temperature) && timeOut-- > 0)
				MathDspUtils.sleepMillis(10);
			temperature2Signal.addSample(timeStamp, owner.device.ntc2Temperature);
			
			// The front-end temperature is read through the compensation value, which is requested
			// with the helper's readVersion command.
			owner.device.resetCompensationValue();
			owner.controller.getCommLink().sendCommand(owner.helper.readVersion());
			timeOut = 100;
			while (Double.isNaN(owner.device.getCompensationValue()) && timeOut-- > 0)
				MathDspUtils.sleepMillis(10);
			temperatureFeSignal.addSample(timeStamp, owner.device.getCompensationValue());
			// Drains again so spectra left from the burst are not waiting when the real-value
			// burst starts.
			while (owner.device.pollSpectra() != null)
				;
			
			owner.device.sampleReal = Double.NaN;
			owner.device.sampleImag = Double.NaN;
			owner.controller.getCommLink().sendCommand(owner.device.getRealValueModeCommand());
			owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(1));
			// Only sampleImag ends this wait, and there is no timeout. Standard mode is restored
			// right after the burst stops.
			while (Double.isNaN(owner.device.sampleImag)) {
				MathDspUtils.sleepMillis(10);
			}
			owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
			
			owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());

			offsetASignal.addSample(timeStamp, owner.device.sampleReal);
			offsetBSignal.addSample(timeStamp, owner.device.sampleImag);
			
			MathDspUtils.sleepMillis(500);
			
			if(useKeithleyBox.isSelected())
				keithleySig.addSample(timeStamp, keithley.readValue());
			
			//save data to file
			abs.saveToFile(folder.toString()+"\\"+System.currentTimeMillis()+".sig");
			temperature1Signal.saveToFile(folder.toString()+"\\Temp1.sig");
			temperature2Signal.saveToFile(folder.toString()+"\\Temp2.sig");
			temperatureFeSignal.saveToFile(folder.toString()+"\\TempFe.sig");
			offsetASignal.saveToFile(folder.toString()+"\\offsetA.sig");
			offsetBSignal.saveToFile(folder.toString()+"\\OffsetB.sig");
			keithleySig.saveToFile(folder.toString()+"\\Keithley.sig");
			System.out.println(owner.device.sampleReal+" \t "+owner.device.sampleImag);
			// On the first cycle the surface is built with a single row at time 0. Later cycles
			// each append one row at their own timestamp.
			if (firstRun) {
				Matrix surfDrel = SurfacePlot.createGridWithValues(abs.getX(), new double[] { timeStamp }, new Matrix(abs.getY(), 1));
				
				surfRel = new PlotWindow(surfDrel, true);
				pw = new PlotWindow();
				// The surface plot is taken as the last plotter the window holds.
				plot = (SurfacePlot) surfRel.getPlotters().get(surfRel.getPlotters().size() - 1);
				plot.setColorMap(ColorMap.linearRGB_intense);
				plot.turnZLogColorOff(false);
				plot.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
				plot.setXAxisLabel("f[Hz]");
				plot.setYAxisLabel("t[min]");
				
				// Each signal is labelled through the last plotter, which is the one just added.
				pw.addSignalPlotter(temperature1Signal);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[\u00b0C]");
				
				pw.addSignalPlotter(temperature2Signal);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[\u00b0C]");
				
				pw.addSignalPlotter(temperatureFeSignal);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("Temp[\u00b0C]");

				pw.addSignalPlotter(offsetASignal);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");

				pw.addSignalPlotter(offsetBSignal);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");

				pw.addSignalPlotter(keithleySig);
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setXAxisLabel("t[min]");
				((Plotter) pw.getPlotters().get(pw.getPlotters().size() - 1)).setYAxisLabel("U[V]");
				
				surfRel.showWindow();
				pw.showWindow();
				firstRun = false;
				// Resetting here measures later timestamps from after the windows open, not from
				// the start of the first burst.
				startTime = System.currentTimeMillis();
			} else {
				plot.addData(SurfacePlot.createGridWithValues(abs.getX(), new double[] { timeStamp }, new Matrix(abs.getY(), 1)), true);
			}
			// Index 0 is the empty plotter the window was built with (the signal plotters follow
			// it), so each cycle adds its averaged spectrum there.
			pw.updateSignal(0, abs);
			surfRel.repaint();
			pw.repaint();
			
			// The measurement config is switched and the device reset for the logging wait, and
			// the config is restored once the wait ends.
			owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 3, 1));
			owner.controller.getCommLink().sendCommand(owner.helper.reset());
			long startTime2 = System.currentTimeMillis();
			// keep logging temperatures until the interval has elapsed
			while (true) {
				long time = System.currentTimeMillis();
				
				owner.device.resetCompensationValue();
				owner.controller.getCommLink().sendCommand(owner.helper.readVersion());
				timeOut = 100;
				while (Double.isNaN(owner.device.getCompensationValue()) && timeOut-- > 0)
					MathDspUtils.sleepMillis(10);
				// Uses the same minute scale measured from startTime as the cycle samples, so both
				// sets of samples share one time axis.
				temperatureFeSignal.addSample(1.0/60000.0 * (time-startTime), owner.device.getCompensationValue());

				owner.device.ntc1Temperature = Double.NaN;
				owner.controller.getCommLink().sendCommand(CommandFactory.setOption4(4));
				timeOut = 100;
				while (Double.isNaN(owner.device.ntc1Temperature) && timeOut-- > 0)
					MathDspUtils.sleepMillis(10);
				temperature1Signal.addSample(1.0/60000.0 * (time-startTime), owner.device.ntc1Temperature);

				owner.device.ntc2Temperature = Double.NaN;
				owner.controller.getCommLink().sendCommand(CommandFactory.setOption158(4));
				timeOut = 100;
				while (Double.isNaN(owner.device.ntc2Temperature) && timeOut-- > 0)
					MathDspUtils.sleepMillis(10);
				temperature2Signal.addSample(1.0/60000.0 * (time-startTime), owner.device.ntc2Temperature);		

				pw.repaint();
				
				MathDspUtils.sleepMillis(1000);
				if (time-startTime2 >= tIntervall)
					break;
			}
			owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, 1, 1));
			
		}
		// Runs once the toggle is cleared and the last interval wait has finished.
		owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
		System.out.println("DONE");
	}
}
