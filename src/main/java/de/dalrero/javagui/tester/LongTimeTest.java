/*
 * Runs repeated randomized sweeps on slots 1, 3, 5 and 7 until the long-time toggle is deselected.
 * A dialog collects the ranges for frequency, step count and sync time, along with amplitude,
 * precision, repeat count, phase-sync use and a seed. A Mersenne Twister, seeded from that field
 * or from the clock, draws each run's parameters, so the same seed and inputs replay the same
 * sequence. Each run builds a setup and hands it to a new Isx5Streamer. It gathers the repeated
 * spectra per slot into the plot window, then stops the streamer and waits for it before the next
 * run.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.random.generator.MersenneTwister;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

final class LongTimeTest extends Thread {
	private TestPanel tester;
	
	LongTimeTest(TestPanel testPanel, String arg0) {
		super(arg0);
		tester = testPanel;
	}
	
	public final void run() {
		int[] slotSelect = { 1, 3, 5, 7 };
		
		// Both folders are named with the current millisecond time and created under the desktop
		// directory.
		String pathSD = MathDspUtils.desktopDir + "LongTimeTestIsx3\\" + System.currentTimeMillis() + "\\SD\\";
		String pathABS = MathDspUtils.desktopDir + "LongTimeTestIsx3\\" + System.currentTimeMillis() + "\\ABS\\";
		
		new File(pathSD).mkdirs();
		new File(pathABS).mkdirs();
		
		this.tester.controller.createPlotterWindow();
		tester.controller.getPlotterWindows().get(tester.controller.getPlotterWindows().size()-1);
		
		// Each entry is read as the last window in the controller's list, which at this point is
		// the window created just above.
		PlotterWindow[] pw = new PlotterWindow[4];
		for(int i = 0; i<4; i++) {
			pw[i] = tester.controller.getPlotterWindows().get(tester.controller.getPlotterWindows().size()-1);
			
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setCaption("Relative SD");
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setXAxisLabel("f[Hz]");
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setYAxisLabel("RSD [%]");
			
			pw[i].clearPlotter();
			
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setCaption("absolut Impedance");
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setXAxisLabel("f[Hz]");
			pw[i].getPlotters().get(pw[i].getPlotters().size()-1).setYAxisLabel("Z [Ohm]");
		}
		
		// create parameterPanel
		String channel = "MAIN PORT";
		
		JPanel configPanel;
		(configPanel = new JPanel(new GridLayout(0, 4))).add(new JLabel("Parameter"));
		configPanel.add(new JLabel("Value"));
		configPanel.add(new JLabel("Unit"));
		configPanel.add(new JLabel("fixed"));
		
		configPanel.add(new JSeparator());
		configPanel.add(new JSeparator());
		configPanel.add(new JSeparator());
		configPanel.add(new JSeparator());
		
		configPanel.add(new JLabel("fmin"));
		JTextField fminField = new JTextField("1k");
		configPanel.add(fminField);
		configPanel.add(new JLabel("Hz"));
		// A checked fixed box pins the parameter to its minimum field instead of a random draw;
		// the max rows have no box.
		JCheckBox fminBox = new JCheckBox("");
		configPanel.add(fminBox);
		
		configPanel.add(new JLabel("fmax"));
		JTextField fmaxField = new JTextField("10M");
		configPanel.add(fmaxField);
		configPanel.add(new JLabel("Hz"));
		JCheckBox fmaxBox = new JCheckBox("");
		configPanel.add(fmaxBox);
		
		configPanel.add(new JLabel("min Steps"));
		JTextField stepsMinField = new JTextField("1");
		configPanel.add(stepsMinField);
		configPanel.add(new JLabel(""));
		JCheckBox stepsMinBox = new JCheckBox("");
		configPanel.add(stepsMinBox);
		
		configPanel.add(new JLabel("max Steps"));
		JTextField stepsMaxField = new JTextField("501");
		configPanel.add(stepsMaxField);
		configPanel.add(new JLabel(""));
		configPanel.add(new JLabel(""));
		
		configPanel.add(new JLabel("min SyncTime"));
		JTextField syncMinField = new JTextField("0");
		configPanel.add(syncMinField);
		configPanel.add(new JLabel("s"));
		JCheckBox syncMinBox = new JCheckBox("");
		configPanel.add(syncMinBox);
		
		configPanel.add(new JLabel("max SyncTime"));
		JTextField syncMaxField = new JTextField("180");
		configPanel.add(syncMaxField);
		configPanel.add(new JLabel("s"));
		configPanel.add(new JLabel(""));
		
		configPanel.add(new JLabel("Amplitude"));
		JTextField ampField = new JTextField("500.0");
		configPanel.add(ampField);
		configPanel.add(new JLabel("mV"));
		configPanel.add(new JLabel(""));
				
		configPanel.add(new JLabel("Precision"));
		JTextField precField = new JTextField("1.0");
		configPanel.add(precField);
		configPanel.add(new JLabel(""));
		configPanel.add(new JLabel(""));
		
		configPanel.add(new JLabel("Repeat"));
		JTextField repeatField = new JTextField("10");
		configPanel.add(repeatField);
		configPanel.add(new JLabel(""));
		configPanel.add(new JLabel(""));
		
		configPanel.add(new JLabel("Use PhaseSync"));
		JCheckBox phaseSyncBox = new JCheckBox();
		configPanel.add(phaseSyncBox);
		configPanel.add(new JLabel(""));
		configPanel.add(new JLabel(""));
		
		configPanel.add(new JLabel("Random Seed"));
		JTextField seedField = new JTextField("5558731");
		configPanel.add(seedField);
		configPanel.add(new JLabel("long"));
		// The seed box starts checked, so the field's seed is used unless the box is cleared, in
		// which case System.nanoTime() seeds the generator.
		JCheckBox seedBox = new JCheckBox("",true);
		configPanel.add(seedBox);
		
		int choice;
		// Any answer but OK deselects the toggle and ends the thread before any command is sent.
		if((choice = JOptionPane.showOptionDialog(null, configPanel, "Long Time Test", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, MathDspUtils.loadLogoIcon(), null, null)) != JOptionPane.OK_OPTION) {
			this.tester.longTimeTestToggle.setSelected(false);
			return;
		}
		double prec = Double.parseDouble(precField.getText());
		double amp = Double.parseDouble(ampField.getText());
		int pll = MeasurementSetup2.DEFAULT_PLL_FACTOR;
		double usePhaseSync = phaseSyncBox.isSelected() ? 1.0 : 0.0;
		
		double maxFreq = MathDspUtils.parseSiNumber(fmaxField.getText());
		double minFreq = MathDspUtils.parseSiNumber(fminField.getText());
		int minStepCount = Integer.parseInt(stepsMinField.getText());
		int maxStepCount = Integer.parseInt(stepsMaxField.getText());
		
		int repeat = Integer.parseInt(repeatField.getText());
		
		long seed = seedBox.isSelected() ? Long.parseLong(seedField.getText()) : System.nanoTime();
		double minSyncTime = MathDspUtils.parseDuration(syncMinField.getText());
		double maxSyncTime = MathDspUtils.parseDuration(syncMaxField.getText());
		
		MersenneTwister twister = new MersenneTwister(seed);
		
		//slotselect
		CommLink commLink = this.tester.controller.getCommLink();
		this.tester.controller.getConnection().getHandler();
		commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(slotSelect));
		
		int counter = 0;
		Isx5v2Device isx5 = ((Isx5v2Device) this.tester.controller.getConnection().getHandler());
		Isx3Device2 isx3v2 = ((Isx3Device2) isx5.getDevice(slotSelect[0]));
		// The toggle is read only between runs; a run already started completes all its repeats
		// before the loop ends.
		while (tester.longTimeTestToggle.isSelected()) {
			//Reset Progress
			this.tester.controller.getProgressBar().setValue(0);
			
			//create setup for test
			MeasurementSetup2 setupIsx3 = null;
			try {
				setupIsx3 = new MeasurementSetup2(isx3v2, repeat, 2, channel, new int[0][], 2, 1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//SD Param
			double fmin;
			double fmax;
			int steps;
			int mode;
			double syncTime;
			double phaseSync;
			// The first run is a reference: full range, 51 steps, mode 1, zero sync time and no
			// phase sync, whatever the fixed boxes say.
			if(counter == 0) {
				fmin = minFreq;
				fmax = maxFreq;
				steps = 51;
				mode = 1;
				syncTime = 0;
				phaseSync = 0;
			}
			else {
				if(fminBox.isSelected()) {
					fmin = minFreq;
				}
				else {
					// Frequencies are drawn log-uniformly: with 1k and 10M and a draw of 0.5, the
					// exponent is 3 + 0.5 × 4 = 5, giving 100 kHz.
					fmin = Math.pow(10, (Math.log10(maxFreq)-Math.log10(minFreq)) * twister.nextDouble() + Math.log10(minFreq));
				}
				if(fmaxBox.isSelected()) {
					fmax = maxFreq;
				}
				else {
					fmax = Math.pow(10, (Math.log10(maxFreq)-Math.log10(minFreq)) * twister.nextDouble() + Math.log10(minFreq));
				}
				// The two frequency draws are independent, so they are swapped when they come out
				// in the wrong order.
				if(fmin > fmax) {
					double tmp = fmin;
					fmin = fmax;
					fmax = tmp;
				}
				if(stepsMinBox.isSelected()) {
					steps = minStepCount;
				}
				else {
					// The cast truncates: with the defaults 1 and 501 and a draw of 0.5, this
					// yields 251 steps.
					steps = (int) ((maxStepCount-minStepCount) * twister.nextDouble() + minStepCount);
				}
				if(syncMinBox.isSelected()) {
					syncTime = minSyncTime;
				}
				else {
					syncTime = (maxSyncTime-minSyncTime) * twister.nextDouble() + minSyncTime;
				}
				// Rounding a draw picks mode 0 or 1; the printout and the split below treat 0 as
				// linear and anything else as logarithmic.
				mode = (int) Math.round(twister.nextDouble());
				
				if(usePhaseSync == 1) {
					// Phase sync is drawn as 0 or 1 only when the dialog's phase-sync box was
					// checked.
					phaseSync = (int) Math.round(twister.nextDouble());
				}
				else {
					phaseSync = 0;
				}
			}
			this.tester.controller.getCommLink().sendCommand(CommandFactory.setSyncTime(syncTime));
			// Below 100 kHz phase sync is not used: a sweep lying entirely below 100 kHz, or one
			// with fewer than 2 steps, gets a single block without it.
			if(phaseSync == 1 && fmin < 100e3) {
				if(fmax < 100e3 || steps < 2) {
					setupIsx3.addBlock(fmin, fmax, steps, mode, prec, amp, pll, 0, 0, 0);
				}
				else {
					// split the sweep at 100 kHz: the upper block runs with phase sync
					double[] freq = (mode == 0 ? MathUtil.linspace(fmin, fmax, steps) : MathUtil.logspace(fmin, fmax, steps));
					// pos ends at the first point at or above 100 kHz, because a closest point
					// lying below is moved up one; since fmin is below 100 kHz, pos is at least 1
					// and freq[pos-1] exists.
					int pos = MathUtil.indexOfClosest(100e3, freq);
					
					if(freq[pos] < 100e3) {
						pos++;
					}
					
					// Example, linear from 50 kHz to 150 kHz in 11 steps with both ends included:
					// the points are 10 kHz apart and pos is 5. Block one covers 50 to 90 kHz in 5
					// steps, and block two covers 100 to 150 kHz in 6 steps with phase sync set.
					double fmin1 = fmin;
					double fmax1 = freq[pos-1];
					double fmin2 = freq[pos];
					double fmax2 = fmax;
					int steps1 = pos;
					int steps2 = steps-steps1;
					setupIsx3.addBlock(fmin1, fmax1, steps1, mode, prec, amp, pll, 0, 0, 0);
					setupIsx3.addBlock(fmin2, fmax2, steps2, mode, prec, amp, pll, 0, 0, 1);
				}
			}
			else {
				setupIsx3.addBlock(fmin, fmax, steps, mode, prec, amp, pll, 0, 0, phaseSync);
			}
			System.out.println(fmin+"Hz .. "+fmax+"Hz; "+steps+"Steps; "+(mode == 0 ? "lin" : "log")+";Time:"+MathDspUtils.formatDuration(setupIsx3.getTotalTime(), 3));
			
			//create setup for Isx5
			MeasurementSetup5 setup = new MeasurementSetup5();
			// The Isx3 setup is wrapped for the Isx5 with the same slot list.
			setup.setIsx3Setup(setupIsx3, slotSelect);
			
			Isx5Streamer streamer = new Isx5Streamer(this.tester.controller, this.tester.controller.getConnection().getHandler(), setup);
			streamer.start();
			
			//wait for Streamer to run
			while(streamer.getState()[0] == 0) {
				MathDspUtils.sleepMillis(10);
			}
			
			Matrix resultMatrix = new Matrix(repeat, steps);
			FrequencySpectrum[][] specs = new FrequencySpectrum[4][repeat];
			int[] count = new int[4];
			// Loops until every slot holds repeat spectra; each pass takes at most one spectrum
			// per slot from the streamer and sleeps 10 ms when none is available.
			boolean test = true;
			do {
				test = true;
				for(int i=0; i<4; i++) {
					if(count[i] != specs[i].length) {
						test = false;
					}
				}
				if(!test) {
					FrequencySpectrum[][] specsTemp;
					if((specsTemp = streamer.getSpectra()) != null) {
						// the streamer's spectra are by device index, the four slots' by their place in slotSelect
						for(int i=0; i<slotSelect.length; i++) {
							// Streamer spectra are indexed by slot number, while the local arrays
							// are indexed by position in slotSelect; any spectra beyond repeat for
							// a slot are dropped.
							if(specsTemp[slotSelect[i]] != null && count[i] < specs[i].length) {
								specs[i][count[i]] = specsTemp[slotSelect[i]][0];
								specs[i][count[i]].setCommentary(fmin+"Hz .. "+fmax+"Hz; "+steps+"Steps; "+(mode == 0 ? "lin" : "log"));
								// Each spectrum is inserted at position 1 of the window and named
								// by run counter and slot position, e.g. 3_2.
								pw[i].addSignalAt(1, new Signal(specs[i][count[i]].getFrequencies(), specs[i][count[i]].getAbsoluteValues(), counter+"_"+i));
								
								resultMatrix.setRow(i, specsTemp[slotSelect[i]][0].getAbsoluteValues());
								
								count[i]++;
							}
						}
					}
					else {
						MathDspUtils.sleepMillis(10);
					}
				}
			} while(!test);
			
			streamer.requestStop();
			
			counter++;
			
			//wait for Streamer to finish (state -1 or 2)
			for(int i=0; i<streamer.getState().length; i++) {
				while(streamer.getState()[i] != -1 && streamer.getState()[i] != 2) {
					MathDspUtils.sleepMillis(10);
				}
			}
		}
	}
}
