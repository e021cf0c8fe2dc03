/*
 * Runs a three-part precision test on its own thread, with the owning MeasurementTester doing the
 * measuring. A dialog asks for the sweep settings, and the thread then runs the sweep and the
 * setup batches from createSetups(1) and createSetups(2) one after another. Results are plotted as
 * a deviation surface and as time-over-frequency curves, and a timed summary with device info is
 * shown in a dialog that can copy it to the clipboard. If the user then picks a folder, setups,
 * spectra, statistics, plots and signals are written into a timestamped folder, which is zipped at
 * the end.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.DalreroFileChooser;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Holds the owner, the toggle button passed to every run, the channel map and the adapter info
 * shown in the report; all are set once in the constructor and read only by run.
 */
final class PrecisionTestThread
extends Thread {

	private JToggleButton measurementButton;

	private int[][] channelMap;
	private DeviceFirmwareInfo slideChipDevice;
	private MeasurementTester owner;

	PrecisionTestThread(MeasurementTester owner, String name, JToggleButton measurementButton,
			int[][] channelMap, DeviceFirmwareInfo slideChipDevice) {
		super(name);
		this.owner = owner;
		this.measurementButton = measurementButton;
		this.channelMap = channelMap;
		this.slideChipDevice = slideChipDevice;
	}

	@Override
	public final void run() {
		// The port is fixed to the 1910 adapter: the combo is preselected and disabled, so it only
		// displays the port name handed to the sweep.
		JComboBox<String> channelCombo;
		(channelCombo = new JComboBox<String>(new String[] {"MAIN PORT", "EXT2", "LOAD1", "LOAD2", "SLIDE CHIP ADAPTER 1910"})).setSelectedItem("SLIDE CHIP ADAPTER 1910");
		{channelCombo.setEnabled(false);}
		JComboBox<String> refCombo;
		(refCombo = new JComboBox<String>(new String[] {"100",
				"10k",
				"100k",
				"1M",
				"100M"
		})).setSelectedItem("100");
		// Six-row, three-column grid filled row by row, so each row of labels is followed by its
		// row of inputs, with empty labels padding the last two rows.
		JPanel panel;
		(panel = new JPanel(new GridLayout(6, 3))).add(new JLabel("Repeat"));
		panel.add(new JLabel("Amplitude(V)"));
		panel.add(new JLabel("Precision"));
		JTextField fieldRepeatCount = new JTextField("10");
		JTextField fieldAmplitude = new JTextField("0.250");
		JTextField fieldPrec = new JTextField("0");
		panel.add(fieldRepeatCount);
		panel.add(fieldAmplitude);
		panel.add(fieldPrec);

		panel.add(new JLabel("FreqMin (Hz)"));
		panel.add(new JLabel("FreqMax (Hz)"));
		panel.add(new JLabel("steps"));
		JTextField fieldfmin = new JTextField("0.1");
		JTextField fieldfmax = new JTextField("10M");
		JTextField tfStep = new JTextField("100");
		panel.add(fieldfmin);
		panel.add(fieldfmax);
		panel.add(tfStep);

		panel.add(new JLabel("Channel"));
		panel.add(new JLabel("Ref"));
		panel.add(new JLabel(""));
		panel.add(channelCombo);
		panel.add(refCombo);
		panel.add(new JLabel(""));
		int showConfirmDialog;
		// Any choice other than OK, including closing the dialog, ends the thread before any
		// measurement starts.
		if ((showConfirmDialog = JOptionPane.showConfirmDialog(null, panel, "Advanced Setting", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
			return;
		}
		int repeatCount;double ampInV;double prec;double fmin;double fmax;int steps;
		// Amplitude and frequency fields go through parseSiNumber, which handles suffixed text
		// such as the default 10M, while repeat, precision and steps must be plain numbers; any
		// parse failure prints the exception and ends the run without measuring.
		try {
			repeatCount = Integer.parseInt(fieldRepeatCount.getText());
			ampInV = MathDspUtils.parseSiNumber(fieldAmplitude.getText());
			prec = Double.parseDouble(fieldPrec.getText());
			fmin = MathDspUtils.parseSiNumber(fieldfmin.getText());
			fmax = MathDspUtils.parseSiNumber(fieldfmax.getText());
			steps = Integer.parseInt(tfStep.getText());
		} catch (Exception ex) {
			System.out.println(ex);
			return;
		}
		String strRange = refCombo.getSelectedItem().toString();
		double minFreq = fmin;
		double maxFreq = fmax;
		// The sweep is given the amplitude in millivolts, so the default 0.250 V becomes 250 mV.
		double ampInMilliVolt = ampInV * 1000.0D;
		String port = channelCombo.getSelectedItem().toString();
		// The reference label picks a range code: 100 gives 2, 10k gives 0, 100k gives 1, 1M gives
		// 3 and 100M gives 5; the value stays -1 only if no label matched.
		int range = -1;
		if (strRange == "100")
			range = 2;
		else if (strRange == "10k")
			range = 0;
		else if (strRange == "100k")
			range = 1;
		else if (strRange == "1M")
			range = 3;
		else if (strRange == "100M")
			range = 5;
		if (range == -1) {
			System.err.println(
					"Range setting is not set correctly.");
			return;
		}

		System.out.println("===== Precision Surface Plot ===== ");
		long startTime, endTime;
		startTime=System.currentTimeMillis();
		// The three runs happen one after another on this thread, and each returns only when it is
		// done; each is timed in wall-clock milliseconds converted to seconds, so 2500 ms gives
		// 2.5.
		Object[] objs = owner.runMeasurements(this.measurementButton, minFreq, maxFreq, steps, repeatCount, prec, ampInMilliVolt, range, 2, this.channelMap, port);
		endTime=System.currentTimeMillis();
		double elapsed0 = (endTime - startTime) * 0.001D;

		System.out.println("===== Accuracy Over Precision Plot ===== ");
		startTime=System.currentTimeMillis();
		Object[] objsMode1 = owner.runSetups(this.measurementButton, owner.createSetups(1));
		endTime=System.currentTimeMillis();
		double elapsed1 = (endTime - startTime) * 0.001D;

		System.out.println("===== MeasurementTime Over Precision Plot ===== ");
		startTime=System.currentTimeMillis();
		Object[] objsMode2 = owner.runSetups(this.measurementButton, owner.createSetups(2));
		endTime=System.currentTimeMillis();
		double elapsed2 = (endTime - startTime) * 0.001D;

		MeasurementSetup2[] setupsSurf = null;
		FrequencySpectrum[][] specsAll4PT = null;
		SurfacePlot surfPlot = null;
		// A null result from a run skips its plot here and also its saving later, because its save
		// folder is only created for non-null results.
		if (objs != null) {
			// Each result array holds the setups at index 0 and, at index 1, one row of repeated
			// spectra per setup.
			setupsSurf = (MeasurementSetup2[])objs[0];
			specsAll4PT = (FrequencySpectrum[][])objs[1];

			double[] Frequency;
			// The surface axes are 200 log-spaced frequencies spanning the first spectrum's own
			// frequency range and 200 log-spaced values from 0.001 to 1e8, so the first spectrum
			// of the first setup must exist.
			surfPlot = SpectrumStatistics.plotStdDevGrid(MathUtil.logspace((Frequency = specsAll4PT[0][0].getFrequencies())[0], Frequency[Frequency.length - 1], 200),
					MathUtil.logspace(0.001D, 100000000.0D, 200), specsAll4PT, true);
			PlotWindow plotWindow;
			(plotWindow = new PlotWindow(surfPlot)).showWindow();
		}

		MeasurementSetup2[] setupsMode1 = null;
		FrequencySpectrum[][] specsAllMode1 = null;
		if (objsMode1 != null) {
			setupsMode1 = (MeasurementSetup2[])objsMode1[0];
			specsAllMode1 = (FrequencySpectrum[][])objsMode1[1];
		}

		MeasurementSetup2[] setupsMode2 = null;
		FrequencySpectrum[][] specsAllMode2 = null;
		// The time plot assumes six precision levels, 0 to 5, and nine log-spaced frequencies from
		// 0.1 Hz to 10 MHz, so the elapsed-time array at index 2 must hold at least 6 × 9 = 54
		// entries.
		double[] precAllMode2 = {0.0D, 1.0D, 2.0D, 3.0D, 4.0D, 5.0D};
		double[] freqAllMode2 = MathUtil.logspace(0.1D, 10000000.0D, 9);
		double[][] meaTimeOverPrec = new double[precAllMode2.length][freqAllMode2.length];
		Signal[] signalMode2 = new Signal[precAllMode2.length];
		if (objsMode2 != null) {
			setupsMode2 = (MeasurementSetup2[])objsMode2[0];
			specsAllMode2 = (FrequencySpectrum[][])objsMode2[1];
			double[] elapsedTimeAllMode2 = (double[])objsMode2[2];

			PlotWindow pw = new PlotWindow();
			for (int i = 0; i < meaTimeOverPrec.length; i++) {
				for (int j = 0; j < meaTimeOverPrec[i].length; j++) {
					// Row-major lookup: precision row i and frequency column j read entry i·9 + j,
					// so row 2, column 3 reads entry 21.
					meaTimeOverPrec[i][j] = elapsedTimeAllMode2[i * meaTimeOverPrec[0].length + j];
				}
				signalMode2[i] = new Signal(freqAllMode2, meaTimeOverPrec[i], "prec " + precAllMode2[i]);
				// Every curve is passed with slot index 0 of the same window.
				pw.updateSignal(0, signalMode2[i]);
			}



			pw.showWindow();
		}



		// The report text is shown in the result dialog, copied to the clipboard and written to
		// the protocol file.
		final TextArea description;
		(description = new TextArea("")).setSize(1200, 2000);
		// Device details are only queried when the link reports ready; any failure while reading
		// them is printed, and the report goes on with the timing lines.
		try {
			description.append(MainController.getVersion());
			description.append("\n");
			if (owner.controller.getCommLink().isReady()) {
				description.append("Connected Slide Chip Adapter:\t" + this.slideChipDevice);
				description.append("\n");
				description.append("Connected Device:\t" + owner.controller.getConnection().getDeviceId().toLongString());
				description.append("\n");
				description.append("Firmware:\t\t" + owner.controller.getConnection().getDeviceId().getArmFirmware());
				description.append("\n");
				description.append("\t\t\tARM " + owner.controller.getConnection().getDeviceId().toArmString() + ", FPGA " + owner.controller.getConnection().getDeviceId().toFpgaString());
			}
			else {
				description.append("Connected Device:\tNot Connected");
			}
			description.append("\n");
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		description.append("\n");
		// In order, the three times are the surface sweep, the mode 1 setups and the mode 2
		// setups.
		description.append("Elpased time : " + elapsed0 + " seconds\n");
		description.append("Elpased time : " + elapsed1 + " seconds\n");
		description.append("Elpased time : " + elapsed2 + " seconds\n");

		final JButton btCopyToClip = new JButton("Copy to Clipboard");

		JPanel buttonPane;
		(buttonPane = new JPanel()).setSize(5000, 5000);
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());

		buttonPane.add(description);
		buttonPane.add(btCopyToClip);
		// Copies the text as it is at click time, so edits made in the text area are included.
		btCopyToClip.addActionListener(event -> {
			Toolkit defaultToolkit;
			Clipboard clipboard = (defaultToolkit = Toolkit.getDefaultToolkit()).getSystemClipboard();
			StringSelection strSel = new StringSelection(description.getText());
			clipboard.setContents(strSel, null);
		});

		// Blocks until the result dialog is closed, and saving only starts after that.
		JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), buttonPane,
				"MesurementPrecision Test Result",
				JOptionPane.DEFAULT_OPTION);


		System.out.println("Save data!");
		DalreroFileChooser chooser;
		// Cancelling the folder choice ends the thread with nothing saved, while the plot windows
		// stay open.
		if (!(chooser = new DalreroFileChooser(owner.controller.getMainWindow(), DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE)).confirmSelection()) {
			return;
		}
		String path = chooser.getSelectedFile().getAbsolutePath();
		String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
		String saveDir = path + File.separator + "MesurementPrecisionTestProtocol_" + timestamp;
		// If the folder can't be created, a message is printed and the run carries on.
		if (!new File(saveDir).mkdir()) {
			System.out.println("No permision to write");
		}
		System.out.println(description.getText());
		try {
			File file = new File(saveDir + File.separator + "MesurementPrecisionTestProtocol_Result.txt");
			FileWriter fw;
			(fw = new FileWriter(file.getAbsoluteFile(), true)).write(timestamp + "\n");
			fw.write(description.getText());
			fw.close();
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
		}

		// A subfolder is made only for a run that returned data; the save blocks below test
		// whether these folders exist rather than testing the results.
		String precSurfPlot = saveDir + File.separator + "PrecisionSurfacePlot";
		if (objs != null) {
			new File(precSurfPlot).mkdir();
		}
		String pathMode1 = saveDir + File.separator + "AccuracyPrecisionPlot";
		if (objsMode1 != null) {
			new File(pathMode1).mkdir();
		}
		String pathMode2 = saveDir + File.separator + "MeasurementTimePrecisionPlot";
		if (objsMode2 != null) {
			new File(pathMode2).mkdir();
		}

		if (new File(precSurfPlot).exists()) {
			for (int i = 0; i < specsAll4PT.length; i++) {
				// Each setup's folder is named after the four values of its first port setting,
				// for example (C,R,W,Ws)=(1, 2, 3, 4); unlike the mode folders below, no setup
				// number is prefixed.
				Integer[] extchs = setupsSurf[i].getPortSettings().get(0);
				String pathTmp = precSurfPlot + File.separator + "(C,R,W,Ws)=(" + extchs[0] + ", " + extchs[1] + ", " + extchs[2] + ", " + extchs[3] + 
						")";
				new File(pathTmp).mkdir();
				if (new File(pathTmp).exists()) {
					setupsSurf[i].saveToFile(new File(pathTmp + File.separator + "setup.setup"));
					for (int j = 0; j < specsAll4PT[i].length; j++) {
						if (specsAll4PT[i][j] != null) {
							// Spectra are numbered from 1 by their repeat index, and null entries
							// are skipped, which leaves gaps in the numbering.
							FrequencySpectrum spectrum = specsAll4PT[i][j]; String fileName = pathTmp + File.separator + "measurement_" + ( j + 1) + ".spec";
							spectrum.save(fileName, true, null);
						}
					}
					SpectrumStatistics statRes;
					(statRes = new SpectrumStatistics(specsAll4PT[i])).save(pathTmp + File.separator + "StatisticalResults1.mat");
				} 
			} 
			// The surface data and a 2000 × 1000 image of it are saved next to the setup folders.
			surfPlot.data.save(precSurfPlot + File.separator + "precisionPlot.mat", true, true, true);
			surfPlot.setSize(2000, 1000);
			surfPlot.saveImage(precSurfPlot + File.separator + "precisionPlot.png", false);
		} 

		if (new File(pathMode1).exists()) {
			for (int i = 0; i < specsAllMode1.length; i++) {
				Integer[] extchs = setupsMode1[i].getPortSettings().get(0);
				String pathTmp = pathMode1 + File.separator + "setup" + (i + 1) + "_(C,R,W,Ws)=(" + extchs[0] + ", " + extchs[1] + ", " + extchs[2] + ", " + extchs[3] + 
						")";
				new File(pathTmp).mkdir();
				if (new File(pathTmp).exists()) {
					setupsMode1[i].saveToFile(new File(pathTmp + File.separator + "setup.setup"));
					for (int j = 0; j < specsAllMode1[i].length; j++) {
						if (specsAllMode1[i][j] != null) {
							FrequencySpectrum spectrum = specsAllMode1[i][j]; String fileName = pathTmp + File.separator + "measurement_" + ( j + 1) + ".spec";
							spectrum.save(fileName, true, null);
						}
					}
					// Statistics are written only when a setup has more than one spectrum, whereas
					// the surface branch above always writes them.
					if (specsAllMode1[i].length > 1) {
						SpectrumStatistics statRes;
						(statRes = new SpectrumStatistics(specsAllMode1[i])).save(pathTmp + File.separator + "StatisticalResults1.mat");
					}
				} 
			} 
		} 

		if (new File(pathMode2).exists()) {
			for (int i = 0; i < specsAllMode2.length; i++) {
				Integer[] extchs = setupsMode2[i].getPortSettings().get(0);
				String pathTmp = pathMode2 + File.separator + "setup" + (i + 1) + "_(C,R,W,Ws)=(" + extchs[0] + ", " + extchs[1] + ", " + extchs[2] + ", " + extchs[3] + 
						")";
				new File(pathTmp).mkdir();
				if (new File(pathTmp).exists()) {
					setupsMode2[i].saveToFile(new File(pathTmp + File.separator + "setup.setup"));
					for (int j = 0; j < specsAllMode2[i].length; j++) {
						if (specsAllMode2[i][j] != null) {
							FrequencySpectrum spectrum = specsAllMode2[i][j]; String fileName = pathTmp + File.separator + "measurement_" + ( j + 1) + ".spec";
							spectrum.save(fileName, true, null);
						}
					}
					if (specsAllMode2[i].length > 1) {
						SpectrumStatistics statRes;
						(statRes = new SpectrumStatistics(specsAllMode2[i])).save(pathTmp + File.separator + "StatisticalResults1.mat");
					}
				}
			}
			// One signal file is written per precision curve, named by its precision value, for
			// example signalPrec_2.0.sig.
			for (int i = 0; i < precAllMode2.length; i++) {
				signalMode2[i].saveToFile(pathMode2 + File.separator + "signalPrec_" + precAllMode2[i] + ".sig");
			}
		}

		// Packs the whole protocol folder into an archive as the last step.
		ChannelGroupConfig.zipDirectory(saveDir, true);
	}
}
