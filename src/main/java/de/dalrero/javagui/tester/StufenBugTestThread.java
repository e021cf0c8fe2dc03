/*
 * Runs a stepped test over every PLL setting in the sweep list for clock shift counts 0 to 9. Raw
 * signals, one screenshot per count and a table of ADC means go into a timestamped folder on the
 * desktop. For each count and PLL step it reconfigures the device, applies that many clock shifts,
 * waits for fresh samples and stores the means of signals2. It also copies recent plot data into a
 * second window. Afterwards the buttons are re-enabled and the results are printed and plotted
 * against the shift count.
 */
package de.dalrero.javagui.tester;

import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class StufenBugTestThread extends Thread {

	private StufenBugTestListener root;

	StufenBugTestThread(StufenBugTestListener c, String name) {
		super(name);
		root = c;
	}

	@Override
	public final void run() {
		root.nextPLLButton.setEnabled(false);
		root.clkShiftPlusButton.setEnabled(false);
		root.clkShiftMinusButton.setEnabled(false);

		String path = MathDspUtils.desktopDir + "StufenBug\\" + MathDspUtils.formatFileTimestamp(System.currentTimeMillis()) + "\\";
		new File(path).mkdirs();
		// completeSigs is indexed [PLL step][ADC 0 or 1][capture 0..2]. Plotter i of pw3 shows PLL
		// step i, with ADC 0 traces in lime and ADC 1 traces in orange.
		Signal[][][] completeSigs = new Signal[root.sweep.pllSteps.length][2][3];
		PlotWindow pw3 = new PlotWindow();
		pw3.showWindow();
		pw3.addEmptyPlotter();
		pw3.addEmptyPlotter();
		for (int i = 0; i < completeSigs.length; i++) {
			for (int j = 0; j < completeSigs[i].length; j++) {
				for (int k = 0; k < completeSigs[i][j].length; k++) {
					if (j == 0) {
						completeSigs[i][j][k] = new Signal(0);
						completeSigs[i][j][k].setName("2,5e6");
						pw3.updateSignalColor(i, completeSigs[i][j][k], PlotData.limeColor());
					} else {
						completeSigs[i][j][k] = new Signal(0);
						completeSigs[i][j][k].setName("6,25e6");
						pw3.updateSignalColor(i, completeSigs[i][j][k], PlotData.orangeColor());
					}
				}
			}
		}

		// results[i][adc][c] holds the mean of signals2 for PLL step i after c clock shift
		// commands.
		double[][][] results = new double[root.sweep.pllSteps.length][2][10];

		for (int c = 0; c < 10; c++) {
			root.signals2[root.sweep.pllIndex][0].clear();
			root.signals2[root.sweep.pllIndex][1].clear();

			for (int i = 0; i < root.sweep.pllSteps.length; i++) {
				// The burst is stopped before pllIndex and the PLL setting change. It is restarted
				// only after the setup is applied and skipFirst is set, so no data flows while the
				// configuration changes.
				root.sweep.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
				root.sweep.pllIndex = i;
				root.sweep.owner.controller.getCommLink().sendCommand(
						root.sweep.owner.helper.setPllSetting(
								root.sweep.pllSteps[root.sweep.pllIndex]));
				root.sweep.owner.device.applySetup(root.setup);

				root.sweep.skipFirst = true;
				root.sweep.owner.controller.getCommLink().sendCommand(
						CommandFactory.startBurst(0));
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				// The first sample after the restart is awaited before any clock shift is sent, so
				// the shifts act on a running burst.
				while (root.signals[root.sweep.pllIndex][0].getLength() <= 0)
					MathDspUtils.sleepMillis(20);

				// With c = 3, three shift commands go out 100 ms apart after every PLL change. The
				// count grows by one each outer round.
				for (int j = 0; j < c; j++) {
					root.sweep.owner.controller.getCommLink().sendCommand(new int[] {0x8A, 5, 10, 2, 0, 1, 10, 0x8A});
					MathDspUtils.sleepMillis(100);
				}
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				for (int j = 0; j < 3; j++) {
					completeSigs[i][0][j].clear();
					completeSigs[i][1][j].clear();
				}
				pw3.repaint();

				// Two samples after the shifts are discarded, every table is cleared, and three
				// new samples are awaited. Files are named by signal name plus c, for example
				// name_4.sig for c = 4.
				while (root.signals[root.sweep.pllIndex][0].getLength() < 2)
					MathDspUtils.sleepMillis(20);
				root.signals[root.sweep.pllIndex][0].clear();
				root.signals[root.sweep.pllIndex][1].clear();
				root.signals2[root.sweep.pllIndex][0].clear();
				root.signals2[root.sweep.pllIndex][1].clear();
				while (root.signals[root.sweep.pllIndex][0].getLength() < 3)
					MathDspUtils.sleepMillis(20);
				root.signals[root.sweep.pllIndex][0].saveToFile(path + root.signals[root.sweep.pllIndex][0].getName() + "_" + c + ".sig");
				root.signals[root.sweep.pllIndex][1].saveToFile(path + root.signals[root.sweep.pllIndex][1].getName() + "_" + c + ".sig");
				results[i][0][c] = Statistics.mean(root.signals2[root.sweep.pllIndex][0].getY());
				results[i][1][c] = Statistics.mean(root.signals2[root.sweep.pllIndex][1].getY());
				root.sweep.owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());

				// Each of the last three signals in plotter 0 of pw is split: values 0 to 19 go to
				// the ADC 0 trace and values 20 to 39 go to the ADC 1 trace. Both are placed at x
				// = 20·j, so capture j = 2 spans x 40..59 and the three captures sit side by side.
				for (int j = 0; j < 3; j++) {
					double[] xValues = MathUtil.arithmeticSequence(20d * j, 20, 1d);
					double[] xValues2 = MathUtil.arithmeticSequence(20d * j, 20, 1d);
					double[] values = ((Signal)((Plotter)root.pw.getPlotters().get(0)).getSignals().get(
							((Plotter)root.pw.getPlotters().get(0)).getSignals().size() - 3 + j)).getY();
					completeSigs[i][0][j].setColumns(xValues, MathUtil.subArray(values, 20, 0));
					completeSigs[i][1][j].setColumns(xValues2, MathUtil.subArray(values, 20, 20));
				}
				pw3.repaint();

			}

			// save screenshot: of copies of the plotters, and of the stats panels, which go back to
			// their window once it is written
			Container statsHome = root.statsPanelAdc1.getParent();
			// The two-column grid pairs plotter k of pw2 with plotter k of pw3 in each row, with
			// the stats panels in the last row.
			JPanel bla = new JPanel(new GridLayout(0, 2));
			bla.add(root.pw2.getPlotters().get(0).createCopy());
			bla.add(pw3.getPlotters().get(0).createCopy());
			bla.add(root.pw2.getPlotters().get(1).createCopy());
			bla.add(pw3.getPlotters().get(1).createCopy());
			bla.add(root.pw2.getPlotters().get(2).createCopy());
			bla.add(pw3.getPlotters().get(2).createCopy());
			bla.add(root.statsPanelAdc1);
			bla.add(root.statsPanelAdc2);

			JFrame f = new JFrame();
			f.setContentPane(bla);
			// pack lays out the frame without showing it. This gives bla the size that the
			// BufferedImage and the paint call use.
			f.pack();
			BufferedImage bufImage = new BufferedImage(bla.getSize().width, bla.getSize().height, BufferedImage.TYPE_INT_RGB);
			bla.paint(bufImage.createGraphics());
			File imageFile = new File(path + "screen" + c + ".jpeg");
			try {
				imageFile.createNewFile();
				ImageIO.write(bufImage, "jpeg", imageFile);
			} catch (Exception e) {}
			MathDspUtils.addToGridBag(statsHome, root.statsPanelAdc1, 0, 1);
			MathDspUtils.addToGridBag(statsHome, root.statsPanelAdc2, 0, 2);
			statsHome.revalidate();
		}

		root.nextPLLButton.setEnabled(true);
		root.clkShiftPlusButton.setEnabled(true);
		root.clkShiftMinusButton.setEnabled(true);

		PlotWindow pw = new PlotWindow();
		pw.showWindow();
		// For each PLL step two lines are printed, one per ADC, each holding the ten means in
		// shift count order 0..9. The PLL value precedes only the first of the two lines. Each
		// line is also plotted against x = 0..9.
		System.out.println("pll\tFadc\tclkShifts");
		for (int i = 0; i < results.length; i++) {
			System.out.print(root.sweep.pllSteps[i] + "\t");
			for (int j = 0; j < results[i].length; j++) {
				if (j == 0)
					System.out.print("2,5e6\t");
				else
					System.out.print("6,25e6\t");
				for (int k = 0; k < results[i][j].length; k++) {
					System.out.print(results[i][j][k] + "\t");
				}
				System.out.println();
				pw.updateSignal(0, new Signal(
						MathUtil.arithmeticSequence(0d, results[i][j].length, 1d),
						results[i][j],
						"PLL" + root.sweep.pllSteps[i] + " ADC" + j));
			}
		}
	}
}
