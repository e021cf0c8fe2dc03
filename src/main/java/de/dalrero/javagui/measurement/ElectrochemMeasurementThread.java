/*
 * Runs one electrochemical measurement on a worker thread. It reads the selected
 * MeasurementSetup4, starts the device streamer and a plot update thread, and polls frames until
 * the expected count arrives or the device-view toggle button is released. It then stores one
 * time/voltage/current matrix per active channel with the setup. Readings go into the
 * package-visible vectors and plotType, which ElectrochemPlotUpdateThread reads once a second. A
 * small frame of three exclusive buttons switches the plot axes during the run.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.ChannelStatusPanel;
import de.dalrero.javagui.gui.LayoutChooser;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.SetupPanel2;
import de.dalrero.javagui.streamer.ElectrochemStreamer;
import de.dalrero.mathdsp.hardware.ScioStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

final class ElectrochemMeasurementThread extends Thread {
	/**
	 * Window holding one plotter per active channel, taken from the window opened for the first
	 * channel; the update thread refreshes it.
	 */
	PlotterWindow plotterWindow;
	Signal[] signals;
	/**
	 * Per active channel, the voltage and current readings in arrival order; element k of each
	 * belongs to element k of timeValues.
	 */
	Vector<Double> voltageValues[], currentValues[];
	/**
	 * Sample times in seconds, one per received frame and shared by all channels; its size tells
	 * the update thread how many samples exist.
	 */
	Vector<Double> timeValues;
	/**
	 * 1 plots current over voltage, 2 current over time, 3 voltage over time.
	 */
	int plotType;
	private JToggleButton currentVsVoltageButton;
	private JToggleButton voltageVsTimeButton;
	private JToggleButton currentVsTimeButton;
	private MainController owner;

	ElectrochemMeasurementThread(MainController owner, String name) {
		super(name);
		this.owner = owner;
	}

	/**
	 * Sets plotType from the selected button and relabels each channel's plotter. It then clears
	 * each plotter's first signal so the update thread, which appends from the signal's length,
	 * redraws the stored history in the new axes. With no button selected nothing changes.
	 */
	private void updatePlotterType() {
		if(currentVsVoltageButton.isSelected()) {
		plotType = 1;

		for(int i = 0; i < this.signals.length; ++i) {
			((Plotter)this.plotterWindow.getPlotters().get(i)).setXAxisLabel("U[V]");
			((Plotter)this.plotterWindow.getPlotters().get(i)).setYAxisLabel("I[A]");
			((Signal)((Plotter)this.plotterWindow.getPlotters().get(i)).getSignals().firstElement()).clear();
		}
		}
		else if(currentVsTimeButton.isSelected()) {
			plotType = 2;

			for(int i = 0; i < this.signals.length; ++i) {
				((Plotter)this.plotterWindow.getPlotters().get(i)).setXAxisLabel("t[s]");
				((Plotter)this.plotterWindow.getPlotters().get(i)).setYAxisLabel("I[A]");
				((Signal)((Plotter)this.plotterWindow.getPlotters().get(i)).getSignals().firstElement()).clear();
			}
		}
		else if(voltageVsTimeButton.isSelected()) {
			plotType = 3;
			for(int i = 0; i < this.signals.length; ++i) {
				((Plotter)this.plotterWindow.getPlotters().get(i)).setXAxisLabel("t[s]");
				((Plotter)this.plotterWindow.getPlotters().get(i)).setYAxisLabel("U[V]");
				((Signal)((Plotter)this.plotterWindow.getPlotters().get(i)).getSignals().firstElement()).clear();
			}
		}
	}

	public final void run() {
		ScioStatDevice sciostat = (ScioStatDevice)this.owner.getConnection().getHandler();
		ChannelStatusPanel statusIndicator = ((SetupPanel2)this.owner.getMainWindow().getDeviceView()).getProgressBar3();
		Object selected;
		// Without a MeasurementSetup4 selected the toggle is released and the thread ends without
		// a message.
		if (!((selected = this.owner.getMainWindow().getDeviceView().getData().selectedObject()) instanceof MeasurementSetup4)) {
			this.owner.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
		} else {
			MeasurementSetup4 setup = (MeasurementSetup4)selected;
			MainController.electrochemStreamer = new ElectrochemStreamer(this.owner, sciostat, setup);
			int[] activeChannels;
			int activeChannelCount;
			// With no active channel the toggle and progress bar are reset and nothing is
			// measured.
			if ((activeChannelCount = (activeChannels = setup.getActiveChannels()).length) == 0) {
				this.owner.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
				this.owner.getProgressBar().setValue(0);
				this.owner.getProgressBar().setString("");
			} else {
				// mode holds each active channel's type and later picks which value of a reading
				// pair decides that channel's status.
				int[] mode = new int[activeChannelCount];

				for(int i = 0; i < activeChannelCount; ++i) {
					mode[i] = setup.getChannelType(activeChannels[i]);
				}

				long measureTime;
				// A measure time of 0 means run until the toggle is released: measureTime becomes
				// Long.MAX_VALUE and the progress bar shows no percentage.
				if ((measureTime = (long)setup.getMeasureTime()) == 0L) {
					measureTime = Long.MAX_VALUE;
					this.owner.getProgressBar().setIndeterminate(true);
				} else {
					this.owner.getProgressBar().setIndeterminate(false);
				}

				String galvanoString = "galvanostat";
				String potentioString = "potentiostat";
				this.signals = new Signal[activeChannelCount];
				this.voltageValues = new Vector[activeChannelCount];
				this.currentValues = new Vector[activeChannelCount];
				this.timeValues = new Vector();
				this.plotterWindow = null;

				for(int i = 0; i < activeChannelCount; ++i) {
					statusIndicator.setChannelStatus(activeChannels[i] - 1, 2);
					setup.getChannelType(activeChannels[i]);
					setup.getChannelType(activeChannels[i]);
					setup.getChannelType(activeChannels[i]);
					// Type 0 is labelled galvanostat, any other type potentiostat.
					String typeString = setup.getChannelType(activeChannels[i]) == 0 ? galvanoString : potentioString;
					this.signals[i] = new Signal();
					this.signals[i].setName(setup.getSaveName() + activeChannels[i]);
					this.signals[i].setDescription(
							this.signals[i].getName() + "," + typeString + "," + Arrays.toString(setup.getChannel(activeChannels[i])));
					// The first channel opens a new plotter window through showSignal; that
					// window, the last in the owner's list, becomes plotterWindow.
					if (i == 0) {
						this.owner.showSignal(this.signals[i]);
						this.plotterWindow = this.owner.getPlotterWindows().lastElement();
					} else {
						// further channels are added to the plotter window of the first channel
						Signal signal = this.signals[i];
						if (this.owner.getPlotterWindows().size() > 0) {
							this.owner.getPlotterWindows().lastElement().addSignal2(signal);
							((Plotter)this.owner.getPlotterWindows().lastElement().getPlotters().get(this.owner.getPlotterWindows().lastElement().getPlotters().size() - 1))
									.setXAxisLabel(signal.getMatrix().getLabels()[0]);
							((Plotter)this.owner.getPlotterWindows().lastElement().getPlotters().get(this.owner.getPlotterWindows().lastElement().getPlotters().size() - 1))
									.setYAxisLabel(signal.getMatrix().getLabels()[1]);
						}
					}

					String caption = "Channel " + activeChannels[i] + " - " + typeString + " " + ScioStatDevice.channelTypeName(setup.getChannelMethod(activeChannels[i])) + " - ";
					caption = caption + Arrays.toString(setup.getChannelParameters(activeChannels[i]));
					((Plotter)this.plotterWindow.getPlotters().get(i)).setCaption(caption);
					this.voltageValues[i] = new Vector();
					this.currentValues[i] = new Vector();
				}

				this.plotterWindow.resetPlotter();
				try {
					this.plotterWindow.getInternalFrame().setMaximum(true);
				} catch (PropertyVetoException e) {
				}
				// The three buttons share one ButtonGroup so only one plot type is selected at a
				// time; each listener calls updatePlotterType.
				this.currentVsVoltageButton = new JToggleButton("Plotter Type: I-U");
				this.currentVsVoltageButton.addActionListener(actionEvent -> updatePlotterType());
				this.currentVsTimeButton = new JToggleButton("Plotter Type: I-T");
				this.currentVsTimeButton.addActionListener(actionEvent -> updatePlotterType());
				this.voltageVsTimeButton = new JToggleButton("Plotter Type: U-T");
				this.voltageVsTimeButton.addActionListener(actionEvent -> updatePlotterType());


				 ButtonGroup group = new ButtonGroup();
				 group.add(this.currentVsVoltageButton);
				 group.add(this.currentVsTimeButton);
				 group.add(this.voltageVsTimeButton);

				this.currentVsVoltageButton.setSelected(true);
				// Called directly because setSelected fires no action event, so the I-U labels are
				// in place before plotting starts.
				updatePlotterType();


				 JPanel panel = new JPanel();
				 panel.add(this.currentVsVoltageButton);
				 panel.add(this.currentVsTimeButton);
				 panel.add(this.voltageVsTimeButton);

				 JInternalFrame iFrame = new JInternalFrame("PlotterType",false,false,false);
				 iFrame.setFrameIcon(this.owner.frameIcon);
				 iFrame.setContentPane(panel);
				 this.owner.getMainWindow().getDesktop().add(iFrame);
				 iFrame.toFront();
				 iFrame.setVisible(true);

				 iFrame.pack();

				 iFrame.revalidate();

				// Overload flags are cleared before the streamer starts, so only flags raised
				// during this run are reported.
				sciostat.clearOverloadFlags();
				MainController.electrochemStreamer.start();
				(new ElectrochemPlotUpdateThread(this, "ElectroChem_plotterUpdater")).start();

				// State 0 means the streamer has not reported yet; -2 means the device was still
				// busy, and the thread ends after the message.
				while (MainController.electrochemStreamer
						.getState()[0] == 0) {
					MathDspUtils.sleepMillis(10);
				}

				if (MainController.electrochemStreamer
						.getState()[0] == -2) {
					JOptionPane.showMessageDialog(this.owner.getMainWindow(),
							"Could not start measuring because device was still measuring", "", JOptionPane.ERROR_MESSAGE);
					return;
				}

				long startTime = System.currentTimeMillis();
				double freq = setup.getFrequency();
				int datacount = 0;
				// Example: 60 s at 10 Hz gives 600 expected frames; after 300 frames currentTime
				// is 30000 ms against measureTime 60000 ms, so the bar shows 50% and "30s".
				long expectedValueCount = (long)((double)measureTime * freq);
				measureTime *= 1000L;
				JTextArea overloadTextArea;
				(overloadTextArea = new JTextArea()).setFont(
						new Font("Verdana", Font.PLAIN, 10));
				overloadTextArea.setEditable(false);
				JScrollPane scroll;
				(scroll = new JScrollPane(overloadTextArea)).setPreferredSize(
						new Dimension(300, 100));
				JDialog overloadDialog;
				(overloadDialog = new JDialog(this.owner.getMainWindow(), "Overload detected")).setContentPane(scroll);
				overloadDialog.pack();
				overloadDialog.setLocationRelativeTo(this.owner.getMainWindow());
				LayoutChooser robot = new LayoutChooser();

				// Ends when exactly the expected frame count has arrived or the toggle button is
				// released; each pass logs overloads and polls at most one frame.
				while((long) datacount != expectedValueCount) {
					robot.nudgeMouse();
				    long currentTime = (long)((double) datacount * 1000.0D / freq);

					if (!this.owner.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
						break;
					}

					if (measureTime != Long.MAX_VALUE) {
						this.owner.getProgressBar().setValue((int)((double)currentTime * 100.0D / (double)measureTime));
					}

					this.owner.getProgressBar().setString(Math.round(currentTime / 1000L) + "s");

					// Flag 1 is open circuit, 2 short circuit, 8 resistance out of range and 4
					// set-value not reached; any other value is skipped. A reported flag is
					// cleared on the device through its 1-based channel number, appended with a
					// timestamp, and the dialog is shown.
					for(int channel = 0; channel < sciostat.getOverloadFlags().length; ++channel) {
						String overloadString = (new SimpleDateFormat("HH:mm:ss: ")).format(new Date(System.currentTimeMillis()));
						if (sciostat.getOverloadFlags()[channel] == 1) {
							overloadString = overloadString + "Open circuit detected on channel " + (channel + 1) + "\n";
						} else if (sciostat.getOverloadFlags()[channel] == 2) {
							overloadString = overloadString + "Short circuit detected on channel " + (channel + 1) + "\n";
						} else if (sciostat.getOverloadFlags()[channel] == 8) {
							overloadString = overloadString + "Resistance out of range on channel " + (channel + 1) + "\n";
						} else {
							if (sciostat.getOverloadFlags()[channel] != 4) {
								continue;
							}

							overloadString = overloadString + "Could not reach set-value on channel " + (channel + 1) + "\n";
						}

						sciostat.clearOverload(channel + 1);
						overloadTextArea.append(overloadString);
						overloadDialog.setVisible(true);
					}

					double[] values;
					// A null frame means no data yet; the thread sleeps 5 ms and retries without
					// counting.
					if ((values = sciostat.pollFrame()) == null) {
						MathDspUtils.sleepMillis(5);
					} else {
						++datacount;
						// Time comes from the frame count rather than the clock, so the first
						// frame sits at 1/freq seconds.
						this.timeValues.addElement((double)datacount / freq);

						// values hold a voltage and a current reading per active channel
						for(int valueIndex = 0; valueIndex < values.length;) {
							// valueIndex/2 is the channel slot, and mode offsets into its pair:
							// type 0 tests the voltage, type 1 the current. Non-negative sets
							// status 1, negative sets status 2. For example, two channels give
							// [U1, I1, U2, I2] with slots 0, 0, 1, 1.
							if (values[valueIndex + mode[valueIndex / 2]] >= 0.0D) {
								statusIndicator.setChannelStatus(activeChannels[valueIndex / 2] - 1, 1);
							} else {
								statusIndicator.setChannelStatus(activeChannels[valueIndex / 2] - 1, 2);
							}

							this.voltageValues[valueIndex / 2].addElement(values[valueIndex++]);
							// valueIndex is odd here after the first increment, so valueIndex/2
							// still names the same channel.
							this.currentValues[valueIndex / 2].addElement(values[valueIndex++]);
						}
					}
				}

				MainController.electrochemStreamer.stopMeasurement();
					iFrame.dispose();

				// All eight indicator positions are reset, not only the active ones.
				for(int channel = 0; channel < 8; ++channel) {
					statusIndicator.setChannelStatus(channel, 0);

				}

				Matrix[] channelValues = new Matrix[activeChannelCount];
				double[] timeData = new double[this.timeValues.size()];

				for(int index = 0; index < timeData.length; ++index) {
					timeData[index] = this.timeValues.get(index).doubleValue();
				}

				// tmp is refilled for each column of each channel before setColumn.
				double[] tmp = new double[timeData.length];

				for(int channelIndex = 0; channelIndex < activeChannelCount; ++channelIndex) {
					channelValues[channelIndex] = new Matrix(this.timeValues.size(), 3);
					channelValues[channelIndex].setName(this.signals[channelIndex].getName());
					channelValues[channelIndex].setDescription(this.signals[channelIndex].getDescription());
					channelValues[channelIndex].setLabels(new String[]{"t[s]", "U[V]", "I[A]"});

					channelValues[channelIndex].setColumn(0, timeData);
					int row;
					for(row = 0; row < tmp.length; ++row) {
						tmp[row] = this.voltageValues[channelIndex].get(row).doubleValue();
					}

					channelValues[channelIndex].setColumn(1, tmp);
					for(row = 0; row < tmp.length; ++row) {
						tmp[row] = this.currentValues[channelIndex].get(row).doubleValue();
					}

					channelValues[channelIndex].setColumn(2, tmp);
					this.owner.getMainWindow().getDeviceView().getData().addMatrixAtTime(setup, startTime, channelValues[channelIndex]);
				}

				this.owner.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
				this.owner.getProgressBar().setIndeterminate(false);
				this.owner.getProgressBar().setValue(0);
				this.owner.getProgressBar().setString("");
			}
		}
	}
}
