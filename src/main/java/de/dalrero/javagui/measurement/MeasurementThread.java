/*
 * Runs one measurement on its own thread for the setup selected in the device view. It builds a
 * U-I and a t-I signal for each channel bit set in the setup, shows them in a new plotter window,
 * and adds a small frame whose toggle buttons switch between the two views. It then starts the
 * streamer held in the static MainController.streamer and polls the device until the device view's
 * toggle button is deselected or the run time ends. Each polled row is added to the signals of the
 * module it belongs to. Afterwards it stops the streamer, resets the status displays and saves the
 * U-I signals of each module.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.ChannelStatusPanel;
import de.dalrero.javagui.gui.LayoutChooser;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.SetupPanel;
import de.dalrero.javagui.streamer.Ecx2Streamer;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Must be started only after a setup has been selected, because run reads the selection once at
 * its beginning.
 */
final class MeasurementThread extends Thread {
	
	// Variable which holds an instance of the enclosing class MainController
	final MainController owner;

	/**
	 * Constructor. Initialises thread with the instance of mainController
	 * 
	 * @param mainController
	 *            Instance of the enclosing object
	 * @param name
	 *            Name of the Thread
	 */
	MeasurementThread(MainController mainController, String name) {
		super(name);
		owner = mainController;
	}

	/**
	 * This method controls the execution of the measruement thread. First it
	 * initialises the streamer class which will provide measured data. Then it
	 * starts the streamer and polls data until the measuring toggle button is
	 * deselected or the run time has elapsed. Finally it stops the streamer
	 * and stores the data.
	 */
	@Override
	public final void run() {
		// The connection handler must be a VoltammetryDevice and the device view a SetupPanel, or
		// these casts throw ClassCastException.
		VoltammetryDevice dev = (VoltammetryDevice) owner.getConnection().getHandler();
		ChannelStatusPanel progressBar = ((SetupPanel) owner.getMainWindow().getDeviceView())
		.getProgressBar2();
		Object o = null;
		
		// Only an ECX2_32 setup starts a measurement; any other selection just deselects the
		// toggle button in the else branch.
		if ((o = owner.getMainWindow().getDeviceView().getData().selectedObject()) instanceof MeasurementSetupECX2_32) {
			MeasurementSetupECX2_32 setup = (MeasurementSetupECX2_32) o;
			MainController.streamer = new Ecx2Streamer(owner, dev, setup);
			
			int[] channels1 = setup.getChannels(1);
			int[] channels2 = setup.getChannels(2);
			
			int numChannels1 = 0;
			int numChannels2 = 0;
			
			// Each int of a channel array is read as an 8-bit mask, and its set bits are counted;
			// for example {0x05, 0x01} gives bits 0 and 2 plus bit 0, so 3 channels. channels2 is
			// indexed with the length of channels1, so both arrays must be at least that long.
			for (int i = 0; i < channels1.length; i++) {
				for (int bit = 0; bit < 8; bit++) {
					if ((channels1[i] & (1 << bit)) != 0) {
						numChannels1++;
					}
					if ((channels2[i] & (1 << bit)) != 0) {
						numChannels2++;
					}
				}
			}

			Signal[] signalsUi1 = new Signal[numChannels1];
			Signal[] signalsUi2 = new Signal[numChannels2];
			Signal[] signalsTi1 = new Signal[numChannels1];
			Signal[] signalsTi2 = new Signal[numChannels2];
			
			// The result is used both as the Hz value in each description and as samples per
			// second when t-I time stamps are computed.
			double freq = VoltammetryDevice.getMeasureInterval(setup
				.getFrequency());
			
			int channelCounter1 = 0;
			int channelCounter2 = 0;
			
			// The arrays are walked from the last element to the first, so the last int holds
			// channels 1 to 8. The channel number is i*8 + bit + 1; i=1 and bit=2 give
			// Module1_Ch11. Signals therefore end up in ascending channel order, which is the
			// order polled values are assigned to them below.
			for (int i = 0; i < channels1.length; i++) {
				for (int bit = 0; bit < 8; bit++) {
					if ((channels1[channels1.length - i - 1] & (1 << bit)) != 0) {
						signalsUi1[channelCounter1] = new Signal("Module1_Ch"
							+ ((i << 3) + (bit + 1)));
						signalsUi1[channelCounter1].setLabels("U[V]", "I[A]");
						signalsUi1[channelCounter1].setDescription(
							VoltammetryDevice
							.getModeName(setup.getMode(1))
							+ ": "
							+ Arrays.toString(setup.getParams(1))
							+ "\n" + freq + "Hz");
						
						signalsTi1[channelCounter1] = new Signal("Module1_Ch"
							+ ((i << 3) + (bit + 1)));
						signalsTi1[channelCounter1].setLabels("t[s]", "I[A]");
						signalsTi1[channelCounter1].setDescription(
							VoltammetryDevice
							.getModeName(setup.getMode(1))
							+ ": "
							+ Arrays.toString(setup.getParams(1))
							+ "\n" + freq + "Hz");
						
						channelCounter1++;
					}
					if ((channels2[channels2.length - i - 1] & (1 << bit)) != 0) {
						signalsUi2[channelCounter2] = new Signal("Module2_Ch"
							+ ((i << 3) + (bit + 1)));
						signalsUi2[channelCounter2].setLabels("U[V]", "I[A]");
						signalsUi2[channelCounter2].setDescription(
							VoltammetryDevice
							.getModeName(setup.getMode(2))
							+ ": "
							+ Arrays.toString(setup.getParams(2))
							+ "\n" + freq + "Hz");
						
						signalsTi2[channelCounter2] = new Signal("Module2_Ch"
							+ ((i << 3) + (bit + 1)));
						signalsTi2[channelCounter2].setLabels("t[s]", "I[A]");
						signalsTi2[channelCounter2].setDescription(
							VoltammetryDevice
							.getModeName(setup.getMode(2))
							+ ": "
							+ Arrays.toString(setup.getParams(2))
							+ "\n" + freq + "Hz");
						
						channelCounter2++;
					}
				}
			}
			
			// The window just created is taken as the last element of the owner's plotter list, so
			// createPlotterWindow must append to that list.
			owner.createPlotterWindow();
			
			int plotterOffset = 0;
			
			PlotterWindow currentPlotter = owner.getPlotterWindows().lastElement();
			
			// Module 1's U-I signals go to plot 0, and module 2's go to plot 1 only when both
			// modules have channels; otherwise they also use plot 0.
			for (int i = 0; i < signalsUi1.length; i++) {
				currentPlotter.addSignalAt(0, signalsUi1[i]);
			}
			
			if ((channelCounter2 > 0) && (channelCounter1 > 0)) {
				currentPlotter.clearPlotter();
				plotterOffset++;
			}
			
			for (int i = 0; i < signalsUi2.length; i++) {
				currentPlotter.addSignalAt(plotterOffset, signalsUi2[i]);
			}
			
			
			// The caption and axis labels of plot 0 name module 1 whenever it has channels.
			if (channelCounter1 > 0) {
				((Plotter) currentPlotter.getPlotters().get(0))
					.setCaption("Module 1: "
						+ VoltammetryDevice.getModeName(setup
							.getMode(1)));
				((Plotter) currentPlotter.getPlotters().get(0)).setXAxisLabel("U[V]");
				((Plotter) currentPlotter.getPlotters().get(0)).setYAxisLabel("I[A]");
			}
			// When both modules are active, Module 2's title goes to its own plot at index 1;
			// otherwise to plot 0.
			if ((channelCounter2 > 0) && (channelCounter1 > 0)) {
				((Plotter) currentPlotter.getPlotters().get(plotterOffset))
					.setCaption("Module 2: "
						+ VoltammetryDevice.getModeName(setup
							.getMode(2)));
				((Plotter) currentPlotter.getPlotters().get(plotterOffset)).setXAxisLabel("U[V]");
				((Plotter) currentPlotter.getPlotters().get(plotterOffset)).setYAxisLabel("I[A]");
			} else if ((channelCounter2 > 0) && (channelCounter1 == 0)) {
				((Plotter) currentPlotter.getPlotters().get(0))
					.setCaption("Module 2: "
						+ VoltammetryDevice.getModeName(setup
							.getMode(2)));
				((Plotter) currentPlotter.getPlotters().get(0)).setXAxisLabel("U[V]");
				((Plotter) currentPlotter.getPlotters().get(0)).setYAxisLabel("I[A]");
			}
		
			// Status index 0 stands for module 1 and index 1 for module 2; 1 is set while
			// measuring, and both are reset to 0 after the loop.
			if (numChannels1 > 0) {
				progressBar.setChannelStatus(0, 1);
			}
			if (numChannels2 > 0) {
				progressBar.setChannelStatus(1, 1);
			}
					
			final JToggleButton plotUIButton = new JToggleButton("U - I");
			final JToggleButton plotTIButton = new JToggleButton("t - I");
					
			plotUIButton.setPreferredSize(new Dimension(100, 15));
			plotTIButton.setPreferredSize(new Dimension(100, 15));
					
			// The ButtonGroup keeps at most one of the two view buttons selected.
			final ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(plotUIButton);
			buttonGroup.add(plotTIButton);
					
			final JPanel panel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(panel, plotUIButton, 0, 0);
			MathDspUtils.addToGridBag(panel, plotTIButton, 0, 1);
					
			final JInternalFrame internalFrame = new JInternalFrame("", false);
			internalFrame.setContentPane(panel);
					
			internalFrame.setFrameIcon(owner.frameIcon);
					
			owner.getMainWindow().getDesktop().add(internalFrame);
			internalFrame.toFront();
					
			internalFrame.setVisible(true);
			internalFrame.pack();
			internalFrame.revalidate();
					
			currentPlotter
				.getInternalFrame()
				.addInternalFrameListener(new PlotterFrameCloseListener(this,
					internalFrame));
					
			// Switches the plots between the U-I and the t-I view
			ActionListener changeModeListener = new ActionListener()
			{
				// The view now shown is 0 before any click, 1 for U-I and 2 for t-I. A click on
				// the view already shown returns early, so signals are never added to the plots
				// twice; the first click always redraws.
				private int mode = 0;
				
				@Override
				public final void actionPerformed(ActionEvent arg0) {
					if (arg0.getSource() == plotUIButton) {
						if (mode == 1) {
							return;
						}
						// This plotter offset is local to the listener and recomputed from the
						// signal array lengths, matching the layout chosen above.
						int plotterOffset = 0;
						
						currentPlotter.selectPlotter(0);
						for (int i = 0; i < signalsUi1.length; i++) {
							currentPlotter.addSignalAt(0,
								signalsUi1[i]);
						}
						if ((signalsUi2.length > 0)
							&& (signalsUi1.length > 0)) {
							plotterOffset++;
						}
						if (signalsUi2.length > 0) {
							currentPlotter
							.selectPlotter(plotterOffset);
							for (int i = 0; i < signalsUi2.length; i++) {
								currentPlotter.addSignalAt(
									plotterOffset,
									signalsUi2[i]);
							}
						}
						for (int i = 0; i < currentPlotter
								.getPlotters().size(); i++) {
							((Plotter) currentPlotter
								.getPlotters().get(i)).setXAxisLabel("U[V]");
							((Plotter) currentPlotter
								.getPlotters().get(i)).setYAxisLabel("I[A]");
						}
						mode = 1;
					} else {
						if (mode == 2) {
							return;
						}
						
						int plotterOffset = 0;
						
						currentPlotter.selectPlotter(0);
						for (int i = 0; i < signalsTi1.length; i++) {
							currentPlotter.addSignalAt(0,
								signalsTi1[i]);
						}
						if ((signalsTi2.length > 0)
							&& (signalsTi1.length > 0)) {
							plotterOffset++;
						}
						if (signalsTi2.length > 0) {
							currentPlotter
							.selectPlotter(plotterOffset);
							for (int i = 0; i < signalsTi2.length; i++) {
								currentPlotter.addSignalAt(
									plotterOffset,
									signalsTi2[i]);
							}
						}
						
						for (int i = 0; i < currentPlotter.getPlotters()
								.size(); i++) {
							((Plotter) currentPlotter
								.getPlotters().get(i)).setXAxisLabel("t[s]");
							((Plotter) currentPlotter
								.getPlotters().get(i)).setYAxisLabel("I[A]");
						}
						
						mode = 2;
					}
				}
			};
					
			plotUIButton.addActionListener(changeModeListener);
			plotTIButton.addActionListener(changeModeListener);

			MainController.streamer.start();
					
			// The first state value stays 0 until the streamer reports its outcome, so this waits
			// in 10 ms steps. A value of -2 means the device was still measuring, and run returns
			// after the error dialog.
			while (MainController.streamer.getState()[0] == 0) {
				MathDspUtils.sleepMillis(10);
			}
			if (MainController.streamer.getState()[0] == -2) {
				JOptionPane
					.showMessageDialog(
						owner.getMainWindow(),
						"Could not start measuring because device was still measuring",
						"",
							JOptionPane.ERROR_MESSAGE);
				return;
			}
					
			// Taken only after the streamer has started; the same value is passed to
			// saveMeasurement as the measurement's start time.
			long startTime = System.currentTimeMillis();
					
			// The run time in seconds becomes milliseconds, so 2.5 gives 2500; a value of 0
			// disables the time limit checked in the loop.
			long maxRunTime = (long) (((SetupPanel) owner.getMainWindow().getDeviceView())
				.getRunTime() * 1000.0);
			LayoutChooser lc = new LayoutChooser();
			while (owner.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
				lc.nudgeMouse();

				if (maxRunTime != 0) {
					if (System.currentTimeMillis() - startTime > maxRunTime) {
						break;
					}
				}
				
				double[][] polledData;
				// A null poll means no data yet; the thread sleeps 1 ms and rechecks the loop
				// condition and the time limit.
				if ((polledData = dev.pollWaveform()) == null) {
					MathDspUtils.sleepMillis(1);
					continue;
				}
				
				// First row holds the module number and the set value, the
				// second row the measured value of each channel
	
				double dacValue = polledData[0][1];
				
				Signal[] signalsUi = null;
				Signal[] signalsTi = null;
							
				// A first value of 1 selects module 1's signals; every other value selects module
				// 2's.
				if (polledData[0][0] == 1) {
					signalsUi = signalsUi1;
					signalsTi = signalsTi1;
				} else {
					signalsUi = signalsUi2;
					signalsTi = signalsTi2;
				}
							
				// Value i of the second row goes to channel signal i of the chosen module. U-I
				// uses the set value as x. t-I uses the sample count before adding divided by freq
				// as x, so with freq 10 the sixth sample is placed at 0.5 s.
				for (int i = 0; i < signalsUi.length; i++) {
					signalsUi[i].addSample(dacValue, polledData[1][i]);
					signalsTi[i].addSample(signalsTi[i].getLength() / freq,
						polledData[1][i]);
				}
					
				currentPlotter.refresh();
			}
					
			// The streamer is stopped and both status entries are cleared whether the loop ended
			// by the button or by the time limit.
			MainController.streamer.stopMeasurement();
			progressBar.setChannelStatus(0, 0);
			progressBar.setChannelStatus(1, 0);

			// Only the U-I signals are saved, in one call for each module that has channels.
			if (signalsUi1.length > 0) {
				owner.saveMeasurement(setup, startTime, signalsUi1);
			}
			if (signalsUi2.length > 0) {
				owner.saveMeasurement(setup, startTime, signalsUi2);
			}
			// Deselecting the button also makes the device view show the end of a measurement that
			// stopped on the time limit.
			owner.getMainWindow().getDeviceView().getToggleButton().setSelected(false);

			owner.getProgressBar().setIndeterminate(false);
			owner.getProgressBar().setValue(0);
			owner.getProgressBar().setString(null);
		} else {
			owner.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
		}
	}
}
