/*
 * Streams spectra from the device and draws them as growing surface plots of frequency against
 * elapsed time, until the owner's kinetic toggle is deselected. After the user picks a display
 * option, it builds a single impedance plot in measure mode 1, or a voltage and a current plot
 * otherwise. It then starts a Streamer for the current setup, waits for it to report state 1, and
 * polls its latest spectra. The first spectrum of each plotted quantity is kept as a reference and
 * not drawn; each later one adds a new time row. At the end the streamer is asked to stop.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.SurfacePlot;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

//Thread for the kinetic observation

final class KineticMonitorThread extends Thread {
	private MeasurementTester owner;

	KineticMonitorThread(MeasurementTester owner, String name) {
		super(name);
		this.owner = owner;
	}

	public final void run() {
		MeasurementSetup2 setup;
		// With no current setup, or if the dialog below is cancelled, it returns before any plot
		// or stream is created, after setting the toggle selected.
		if ((setup = (MeasurementSetup2) owner.controller.getCurrentSetup()) == null) {
			owner.advancedKineticToggle.setSelected(true);
			return;
		}
		String[] options = {"difference [%] relative to first spec",
				"abs [Ohm]", "relative Std Deviation [%] within 10 spectra"};
		Object option;
		if ((option = JOptionPane.showInputDialog(null, "Options", "", JOptionPane.QUESTION_MESSAGE, null,
				options, options[0])) == null) {
			owner.advancedKineticToggle.setSelected(true);
			return;
		}
		double[] ref = null;
		double[] ref2 = null;
		// The comparison with options[0] is by reference, which matches because the dialog returns
		// the chosen array element. For any other option the reference arrays start empty rather
		// than null, so no reference is captured and every spectrum is plotted as its raw absolute
		// values.
		if (option != options[0]) {
			ref = new double[0];
			ref2 = new double[0];
		}
		SurfacePlot plotImpedance = null;
		SurfacePlot plotVoltage = null;
		SurfacePlot plotCurrent = null;
		// In the template, index 0 holds the frequencies at positions 1..n, leaving position 0 for
		// the time stamp that each data row fills in.
		Matrix matrixTemplate = SurfacePlot.createEmptyGrid(setup.getRowCount(),
				1);
		for (int i = 0; i < setup.getRowCount(); i++) {
			matrixTemplate.set(0, i + 1, setup.getDdsFrequencies()[i]);
		}
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setPreferredSize(new Dimension(600, 500));
		if (owner.device.getMeasureMode() == 1) {
			(plotImpedance = new SurfacePlot(matrixTemplate.copy(), true))
					.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
			plotImpedance.setCaption("KineticMode Impedance (" + option + ")");
			plotImpedance.setXAxisLabel("Frequency[Hz]");
			plotImpedance.setYAxisLabel("time [s]");
			MathDspUtils.addToGridBag(panel, plotImpedance, 0, 0);
		} else {
			(plotVoltage = new SurfacePlot(matrixTemplate.copy(), true))
					.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
			plotVoltage.setCaption("KineticMode Voltage (" + option + ")");
			plotVoltage.setXAxisLabel("Frequency[Hz]");
			plotVoltage.setYAxisLabel("time [s]");
			(plotCurrent = new SurfacePlot(matrixTemplate.copy(), true))
					.setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
			plotCurrent.setCaption("KineticMode Current  (" + option + ")");
			plotCurrent.setXAxisLabel("Frequency[Hz]");
			plotCurrent.setYAxisLabel("time [s]");
			MathDspUtils.addToGridBag(panel, plotVoltage, 0, 0);
			MathDspUtils.addToGridBag(panel, plotCurrent, 0, 1);
		}
		JFrame frame;
		(frame = new JFrame()).setContentPane(panel);
		frame.pack();
		frame.setVisible(true);
		Streamer streamer;
		(streamer = new Streamer(owner.controller, owner.device, setup))
				.start();
		// Spectra are read only after the streamer reports state 1, checking every millisecond.
		while (streamer.getState()[0] != 1) {
			MathDspUtils.sleepMillis(1);
		}
		long startTime = System.currentTimeMillis();
		int count = 0;
		boolean firstRunImpedance = true;
		boolean firstRunVoltage = true;
		boolean firstRunCurrent = true;
		while (owner.advancedKineticToggle.isSelected()) {
			FrequencySpectrum[] gs;
			// When no new spectrum has arrived, it sleeps 10 ms and retries without advancing
			// count.
			if ((gs = streamer.getSpectra()[0]) == null) {
				MathDspUtils.sleepMillis(10);
				continue;
			}
			double[] curr;
			if (owner.device.getMeasureMode() == 1) {
				if (ref == null) {
					ref = gs[0].getAbsoluteValues();
				} else {
					curr = gs[0].getAbsoluteValues();
					// Percentage difference (ref - curr) / ref * 100 per frequency: ref 200 with
					// curr 190 gives 5, and curr 210 gives -5.
					if (option == options[0]) {
						curr = MathUtil.scale(
								MathUtil.divide(MathUtil.subtract(ref, curr), ref), 100.0);
					}
					Matrix addDataMatrix;
					(addDataMatrix = matrixTemplate.copy()).set(1, 0, 0.001
							* (System.currentTimeMillis() - startTime));
					for (int i = 0; i < curr.length; i++) {
						addDataMatrix.set(1, i + 1, curr[i]);
					}
					// The first row replaces the template data through setData; later rows are
					// appended with addData.
					if (firstRunImpedance) {
						plotImpedance.setData(addDataMatrix, true);
						firstRunImpedance = false;
					} else {
						plotImpedance.addData(addDataMatrix, true);
					}
					plotImpedance.repaint();
				}
			} else if (count % 2 == 0) {
				if (ref == null) {
					ref = gs[0].getAbsoluteValues();
				} else {
					curr = gs[0].getAbsoluteValues();
					if (option == options[0]) {
						curr = MathUtil.scale(
								MathUtil.divide(MathUtil.subtract(ref, curr), ref), 100.0);
					}
					Matrix addDataMatrix;
					(addDataMatrix = matrixTemplate.copy()).set(1, 0, 0.001
							* (System.currentTimeMillis() - startTime));
					for (int i = 0; i < curr.length; i++) {
						addDataMatrix.set(1, i + 1, curr[i]);
					}
					if (firstRunVoltage) {
						plotVoltage.setData(addDataMatrix, true);
						firstRunVoltage = false;
					} else {
						plotVoltage.addData(addDataMatrix, true);
					}
					plotVoltage.repaint();
				}
			} else if (ref2 == null) {
				ref2 = gs[0].getAbsoluteValues();
			} else {
				curr = gs[0].getAbsoluteValues();
				if (option == options[0]) {
					curr = MathUtil.scale(MathUtil.divide(MathUtil.subtract(ref2, curr), ref2),
							100.0);
				}
				Matrix addDataMatrix;
				(addDataMatrix = matrixTemplate.copy()).set(1, 0,
						0.001 * (System.currentTimeMillis() - startTime));
				for (int i = 0; i < curr.length; i++) {
					addDataMatrix.set(1, i + 1, curr[i]);
				}
				if (firstRunCurrent) {
					plotCurrent.setData(addDataMatrix, true);
					firstRunCurrent = false;
				} else {
					plotCurrent.addData(addDataMatrix, true);
				}
				plotCurrent.repaint();
			}
			count++;
		}
		// Reached once the toggle is deselected; the loop above is the only place the streamer is
		// read.
		streamer.requestStop();
	}
}
