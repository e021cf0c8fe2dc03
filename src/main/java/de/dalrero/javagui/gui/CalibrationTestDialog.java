package de.dalrero.javagui.gui;
import de.dalrero.javagui.analysis.ProgressDialog;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class CalibrationTestDialog extends JDialog implements ActionListener {
    PGStatDevice measDevice;
    ProgressDialog cont;

    DataStore dataStore = new DataStore();
    private ConfigState temp = new ConfigState();
    private String textData = "Data does not match in size. Return";

    final class ResultEvaluator {

	// ============================================
	// MultiMeter DMM
	// ============================================

	private void importMultimeterCsv(PGStatDevice pgstatDevice, double[] Voltages, int numberOfSamplepointsPerVoltage,
		int offsetStart, int offsetEnd, int axisValue, String timestamp, String myvs) {

	    boolean okay;
	    int status;
	    double[] MultiMeter;
	    JPanel VmeterPanel;
	    JTextField vMeter = new JTextField("W:\\Sciospec\\Data\\_Jira\\", 10);
	    JTextField[] vMeterData = new JTextField[Voltages.length];

	    VmeterPanel = new JPanel(new GridBagLayout());
	    MathDspUtils.addToGridBag(VmeterPanel, new JLabel("Import path"), 0, 0);
	    MathDspUtils.addToGridBag(VmeterPanel, vMeter, 0, 1);

	    status = JOptionPane.showConfirmDialog(null, VmeterPanel, "import DMM data from CSV", JOptionPane.OK_CANCEL_OPTION);
	    okay = (status == JOptionPane.OK_OPTION);

	    if (!okay)
		return;

	    // split the imported multimeter column into blocks of 600 samples
	    double[][] temp = splitCycles(DataStore.readTimeSeriesCsv(vMeter.getText())[1], 600);

	    MultiMeter = new double[temp.length];
	    // Each reading averages 200 samples ending 150 before the block end; for a 600-sample
	    // block that is indices 250 to 449, skipping the settling start and the tail.
	    for (int i = 0; i < temp.length; i++)
		MultiMeter[i] = Statistics.mean(MathUtil.subArray(temp[i], temp[i].length - 200 - 150, 200));

	    JFrame MultimeterData = new JFrame("MultimeterData");
	    JButton jbSubmit = new JButton("submit Data");
	    JButton jbCancel = new JButton("Cancel");
	    JPanel jpMeas1;
	    MultimeterData.setSize(400, 600);
	    jpMeas1 = new JPanel(new GridBagLayout());
	    MathDspUtils.addToGridBag(jpMeas1, new JLabel("SetVoltage"), 0, 0);
	    MathDspUtils.addToGridBag(jpMeas1, new JLabel("MeasuredVoltage"), 1, 0);

	    // MultiMeter must have at least as many blocks as Voltages has entries, otherwise this
	    // loop throws.
	    for (int i = 0; i < Voltages.length; i++) {
		vMeterData[i] = new JTextField(MathDspUtils.formatScientific(MultiMeter[i], 3), 6);
		MathDspUtils.addToGridBag(jpMeas1, new JLabel(MathDspUtils.formatScientific(Voltages[i], 3)), 0, i + 1);
		MathDspUtils.addToGridBag(jpMeas1, vMeterData[i], 1, i + 1);
	    }

	    MathDspUtils.addToGridBag(jpMeas1, jbSubmit, 0, Voltages.length + 1);
	    MathDspUtils.addToGridBag(jpMeas1, jbCancel, 0, Voltages.length + 1);

	    // The frame is shown before its content pane is set; the buttons are placed in the same
	    // grid cell.
	    MultimeterData.setVisible(true);
	    MultimeterData.setContentPane(jpMeas1);
	    MultimeterData.toFront();

	    // Submitting hands the computed readings to the closure; cancel only hides the frame.
	    jbSubmit.addActionListener(new XA2Closure12(this, MultimeterData, timestamp, MultiMeter, myvs, pgstatDevice, axisValue));

	    jbCancel.addActionListener(new ActionListener() {
		@Override
		public final void actionPerformed(ActionEvent e) {
		    MultimeterData.setVisible(false);
		}
	    });
	}

	final boolean evaluateVoltageGains(PGStatDevice pgstatDevice, double[] Voltages, double[] MultiMeter, double[] KeithleyStdDev, int axisValue, double[] SpecVoltage, String timestamp, boolean manual,
		boolean voltageAtC) {
	    Vector<Boolean> compensateVoltageX10 = new Vector<Boolean>();
	    compensateVoltageX10.add(false);
	    Vector<Double> IOffsets = new Vector<Double>();
	    IOffsets.add(0D);
	    Vector<Double> IGains = new Vector<Double>();
	    IGains.add(1D);
	    Vector<Boolean> compensateVoltageX1 = new Vector<Boolean>();
	    compensateVoltageX1.add(false);
	    Vector<Double> voltageOffsets = new Vector<Double>();
	    voltageOffsets.add(0D);
	    Vector<Double> voltageGains = new Vector<Double>();
	    voltageGains.add(1D);
	    Vector<Boolean> statusI = new Vector<Boolean>();
	    statusI.add(true);
	    statusI.add(true);

	    // Each set voltage needs exactly one meter reading; a mismatch logs a message and aborts
	    // before any device command.
	    if (Voltages.length != MultiMeter.length) {
		MathDspUtils.printTimestamped(CalibrationTestDialog.this.textData);
		return false;
	    }

	    // ================================================================
	    // Auswertung
	    // ================================================================
	    Thread auswertung = new Thread("Auswertung") {
		@Override
		public final void run() {
		    String statusSetups;
		    ArrayList<Matrix> mats = DataStore.loadMatFiles(timestamp);
		    ArrayList<PgStatSetup> setups = dataStore.loadSetups(timestamp);
		    int listCount = setups.size();

		    double[] vPGstat_Keithley = null;

		    double[] vPGstat_Keithley_atC = null;

		    // Candidate gains from 0.9 to 1.1 in steps of 0.0001, about 2001 values searched by
		    // findBestGain.
		    double[] stepSize = MathUtil.createRange(0.9, 1.1, 0.0001);
		    double[] resultAbsRel_atC = new double[Voltages.length];
		    double[] resultRealDif_atC = new double[Voltages.length];

		    // Every loaded matrix overwrites vPGstat_Keithley, so only the last setup's averaged
		    // steps are evaluated; mats and setups must be index-aligned and mats at least as long
		    // as setups.
		    for (int j = 0; j < listCount; j++) {
			Matrix m = mats.get(j);
			PgStatSetup setup = setups.get(j);
			if ((statusSetups = extractMatSetup(m, setup)) == null)
			    return;

			// Row 0 of the step averages must have one entry per set voltage, since it is indexed
			// alongside Voltages and MultiMeter below.
			vPGstat_Keithley = averageSteps(m, 20)[0];

			if (axisValue == 0 && false) {
			    vPGstat_Keithley_atC = averageSteps(m, 20)[1];
			}
		    }

		    // detect the offset and calculate the required gain
		    double[] correctedValues_Keithley = MathUtil.subtract(MultiMeter, vPGstat_Keithley);
		    // The offset is taken from the middle sample of the meter-minus-device differences,
		    // not averaged; with 5 set points it is element 2.
		    IOffsets.set(0, correctedValues_Keithley[correctedValues_Keithley.length / 2]);
		    double[] PGstatWithoutOffset = MathUtil.subtractScalar(vPGstat_Keithley, IOffsets.get(0));

		    // Raw per-point gain, saved as the uncorrected gain signal; the stored INA gain comes
		    // instead from the search in findBestGain.
		    double[] gain = MathUtil.divide(MultiMeter, PGstatWithoutOffset);
		    double[][] resultElli = findBestGain(MultiMeter, PGstatWithoutOffset, stepSize, 1);
		    IGains.set(0, resultElli[1][0]);
		    double[] resultAbsRel = resultElli[2];
		    double[] resultRealDif = resultElli[3];
		    double[] confRegion;

		    // The allowed deviation scale depends on the axis: 9e-2 for axis 1 and 9 for any other
		    // axis, passed to computeLimits with the spec values.
		    if (axisValue == 1) {

			confRegion = computeLimits(Voltages, SpecVoltage, 9e-2);
		    } else {

			confRegion = computeLimits(Voltages, SpecVoltage, 9e+0);
		    }
		    // Relative differences are rounded to three decimals and absolute ones to six, e.g.
		    // 0.0123456 becomes 0.012 and 0.000012; the rounded values are what get written and
		    // checked against the limits.
		    for (int i = 0; i < resultAbsRel.length; i++)
			resultAbsRel[i] = Math.round(resultAbsRel[i] * 1e3) / 1e3;
		    for (int j = 0; j < resultRealDif.length; j++)
			resultRealDif[j] = Math.round(resultRealDif[j] * 1e6) / 1e6;

		    Signal[] sig, GainSignal, sigForScreenshot;
		    if (!false) {
			sig = new Signal[] { new Signal(MultiMeter, resultAbsRel) };
			sigForScreenshot = new Signal[] { new Signal(Voltages, MathUtil.toPercent(resultRealDif)), new Signal(Voltages, confRegion, "Limits") };

		    } else {
			sig = new Signal[2];
			sigForScreenshot = new Signal[3];
			sig[0] = new Signal(MultiMeter, resultAbsRel);
			sigForScreenshot[0] = new Signal(Voltages, MathUtil.toPercent(resultRealDif), "Deviation");
			sigForScreenshot[1] = new Signal(Voltages, confRegion, "Limits");

		    }

		    GainSignal = new Signal[] { new Signal(MultiMeter, gain) };

		    if (axisValue == 0 && false) {
			correctedValues_Keithley = MathUtil.subtract(MultiMeter, vPGstat_Keithley_atC);
			voltageOffsets.set(0, correctedValues_Keithley[correctedValues_Keithley.length / 2]);

			PGstatWithoutOffset = MathUtil.subtractScalar(vPGstat_Keithley_atC, voltageOffsets.get(0));
			gain = MathUtil.divide(MultiMeter, PGstatWithoutOffset);

			resultElli = findBestGain(MultiMeter, PGstatWithoutOffset, stepSize, 0);
			voltageGains.set(0, resultElli[1][0]);

			resultAbsRel_atC = resultElli[2];
			resultRealDif_atC = resultElli[3];
			sig[1] = (new Signal(MultiMeter, resultAbsRel_atC));
			sigForScreenshot[2] = new Signal(Voltages, MathUtil.toPercent(resultRealDif_atC), "Deviation_CE");
		    }

		    String label = "";
		    if (axisValue == 0) {
			label = "10V";
		    } else if (axisValue == 1) {
			label = "100mV";
		    }

		    String header_part1 = "setVoltage[V]\tPGstatVoltage INA[V]\t";
		    if (axisValue == 0 && false)
			header_part1 += "PGstatVoltage AtC[V]\t";
		    header_part1 += "MultimeterVoltage [V]" + "MultimeterStdDev [V]" + "absDiff [V]" + "absRelDiff[%]";
		    String part1 = "";
		    for (int i = 0; i < Voltages.length; i++) {
			part1 += MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(vPGstat_Keithley[i], 5) + "\t";
			if (axisValue == 0 && false)
			    part1 += MathDspUtils.formatScientific(vPGstat_Keithley_atC[i], 5) + "\t";
			part1 += MathDspUtils.formatScientific(MultiMeter[i], 5) + "\t";
			// The standard deviation column is written only when KeithleyStdDev is given, so rows
			// can have one column fewer than the header names.
			if (null != KeithleyStdDev)
			    part1 += MathDspUtils.formatScientific(KeithleyStdDev[i], 5) + "\t";
			part1 += MathDspUtils.formatScientific(Math.abs(resultRealDif[i]), 5) + "\t";
			part1 += MathDspUtils.formatScientific(resultAbsRel[i], 5) + "\n";

		    }

		    String header_part2 = "Measuremnt" + "\toffset [V]" + "\tGain";
		    String part2 = "";
		    part2 += "INA" + "\t" + MathDspUtils.formatScientific(IOffsets.get(0), 3) + "\t" + MathDspUtils.formatScientific(IGains.get(0), 3) + "\n";

		    if (axisValue == 0 && false)
			part2 += ("VoltageAtC" + "\t" + MathDspUtils.formatScientific(voltageOffsets.get(0), 3) + "\t" + MathDspUtils.formatScientific(voltageGains.get(0), 3) + "\n");
		    // SpecVoltage must hold at least three entries or this print throws.
		    System.out.println("Specs" + "\t" + MathDspUtils.formatScientific(SpecVoltage[0], 3) + "\t" + MathDspUtils.formatScientific(SpecVoltage[1], 3) + "\t" + MathDspUtils.formatScientific(SpecVoltage[2], 3));

		    // Any point whose absolute deviation exceeds its limit marks the INA calibration as
		    // failed, which suppresses sending gain and offset to the device.
		    for (int i = 0; i < Voltages.length; i++) {
			if (Math.abs(resultRealDif[i]) > confRegion[i]) {
			    statusI.set(0, false);
			    MathDspUtils.printTimestamped(MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(resultAbsRel[i], 3) + "\t" + MathDspUtils.formatScientific(resultRealDif[i], 3));
			}
			if (axisValue == 0 && false && Math.abs(resultRealDif_atC[i]) > confRegion[i]) {
			    statusI.set(0, false);
			    MathDspUtils.printTimestamped(MathDspUtils.formatScientific(Voltages[i], 3) + "\t" + MathDspUtils.formatScientific(resultAbsRel_atC[i], 3) + "\t" + MathDspUtils.formatScientific(resultRealDif_atC[i], 3));
			}
		    }

		    System.out.println(IGains.get(0));
		    System.out.println(IOffsets.get(0));

		    // serialize messdaten
		    DataStore.writeTextFile(timestamp, "VoltageGainOffset", "MeasData_" + label, header_part1 + "\n" + part1);

		    // serialize Gain & Offset
		    DataStore.writeTextFile(timestamp, "VoltageGainOffset", "GainOffset_" + label, header_part2 + "\n" + part2);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\GainSignals_uncorrected", GainSignal);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\Differences_corrected", sigForScreenshot);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\AbsRelDifferences_corrected", sig);
		    DataStore.saveSignalArray(timestamp, "VoltageGainOffset\\sigsForScreenshot", sigForScreenshot);

		    if (!false) {
			// =================================
			// Compensate INA
			// =================================
			if (statusI.get(0)) {
			    CalibrationTestDialog.this.sendByteCommand(pgstatDevice.buildVoltageGainOffsetCommand(axisValue, 0, IGains.get(0)));
			    CalibrationTestDialog.this.sendByteCommand(pgstatDevice.buildVoltageGainOffsetCommand(axisValue, 1, IOffsets.get(0)));
			    CalibrationTestDialog.this.sendByteCommand(PGStatDevice.buildStoreCommand());

			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and saveCompensationData.get(0)=true -> " + "compensated_ina.set(0, true)");
			    compensateVoltageX10.set(0, true);
			} else {
			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and saveCompensationData.get(0)=false -> " + "compensated_ina.set(0, false)");
			    compensateVoltageX10.set(0, false);
			}
			// compensate EleVoltage
			if (axisValue == 0 && false && statusI.get(1)) {
			    int nr = pgstatDevice.getRangeCount();
			    for (int i = 0; i < nr; i++) {
				CalibrationTestDialog.this.sendByteCommand(pgstatDevice.buildRangeCalibrationCommand(3, i, 2, voltageGains.get(0)));
				CalibrationTestDialog.this.sendByteCommand(pgstatDevice.buildRangeCalibrationCommand(3, i, 4, voltageOffsets.get(0)));
			    }
			    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset !manual and " + "vGain == VOLTAGE_X1 && voltageAtC && saveCompensationData.get(1) -> " + "compensated_atC.set(0, true) " + axisValue + " == 0 && " + false + " && "
			    		+ statusI.get(1));
			    compensateVoltageX1.set(0, true);
			}
		    }
		}
	    };
	    auswertung.start();

	    // wait until auswertung thread has finished
	    try {
		// The worker thread is joined at once, so the caller blocks until evaluation ends; the
		// Vectors and single-element holders exist only because the anonymous thread cannot assign
		// captured locals.
		auswertung.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset " + "vGain == VOLTAGE_X1 && voltageAtC " + axisValue + " = 0 " + false);
	    MathDspUtils.printTimestamped("Info: pruefTestVoltageGainsOffset " + "compensated_ina.get(0) && compensated_atC.get(0) " + compensateVoltageX10.get(0) + " &&? " + compensateVoltageX1.get(0));
	    // The result reflects only whether the INA gain and offset were sent; if the thread
	    // returned early from extractMatSetup, compensateVoltageX10 keeps its initial false.
	    return compensateVoltageX10.get(0);
	}
    }

}
