/*
 * Runs one impedance measurement on a TVIS device on a worker thread. It checks that a
 * MeasurementSetup2 with compensation data is selected, prepares auto-save if enabled, opens a
 * PlotterFrame and starts a Streamer. While the device-view toggle stays selected, it compensates
 * each incoming spectrum, records temperatures, saves or adds results to the data tree and redraws
 * three plots. After release it stops the streamer, writes final files under auto-save and
 * restores the progress bar.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.streamer.Streamer;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.plotter.GraphListPanel;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotterFrame;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

final class TvisMeasurementThread extends Thread {
	private MainController owner;

	TvisMeasurementThread(MainController owner, String name) {
		super(name);
		this.owner = owner;
	}

	public final void run() {
		TvisDevice tvis = (TvisDevice) this.owner.getConnection().getHandler();
		Object selected;
		if (!((selected = this.owner
				.getMainWindow().getDeviceView().getData().selectedObject()) instanceof MeasurementSetup2)) {
			this.owner.getMainWindow().getDeviceView().getToggleButton()
					.setSelected(false);
			JOptionPane.showMessageDialog(this.owner.getMainWindow(),
					"Could not start measuring without selected setup.", "",
					JOptionPane.ERROR_MESSAGE);
		} else {
			MeasurementSetup2 setup = (MeasurementSetup2) selected;
			String timestamp = MathDspUtils.formatFileTimestamp(
					System.currentTimeMillis());
			// Collects every compensated spectrum of the run under auto-save; each save writes the
			// whole collection under the same timestamp.
			Vector specVector = new Vector();
			// With auto-save flag 0 set and an empty first save directory, a directory is asked
			// for before anything else.
			if (this.owner.getAutoSaveFlags()[0]
					&& this.owner.getSaveDirectories()[0].equals(""))
				this.owner.chooseDirectory(0);
			// With auto-save on, a save path is ensured first. A false result from saveFile
			// aborts before any frame is opened.
			if (this.owner.getAutoSaveFlags()[0]) {
				if (this.owner.getSaveDirectories() == null
						|| this.owner.getSaveDirectories().length == 0)
					this.owner.promptSavePath();
				if (!this.owner.saveFile(this.owner.getSaveDirectories()[0], timestamp,
						setup, null, null))
					return;
			}

			Vector channelVector = setup.getPortSettings();
			if(setup.getCalibration()==null)
			{
				JOptionPane.showMessageDialog(this.owner.getMainWindow(),
						"Setup has no compensation data.",
						"Information",
						JOptionPane.ERROR_MESSAGE);
				this.owner.getMainWindow().getDeviceView().getToggleButton()
						.setSelected(false);
				return;
			}
			else
			{
				// Each port setting is an Integer[] whose first element is the channel number. A
				// channel fails when it has no calibration spectra, or when entries 0, 2 and 3 are
				// all null.
				for (int i = 0; i < channelVector.size(); i++) {
					FrequencySpectrum[] calSpecs;
					if ((calSpecs = setup.getCalibration()
							.getCalSpecs(((Integer[]) channelVector.get(i))[0]
									.intValue())) == null
									|| calSpecs[0] == null && calSpecs[2] == null
									&& calSpecs[3] == null) {
						JOptionPane.showMessageDialog(this.owner.getMainWindow(),
								"No compensation data for channel "
										+ ((Integer[]) channelVector.get(i))[0],
										"Information",
										JOptionPane.ERROR_MESSAGE);
						this.owner.getMainWindow().getDeviceView().getToggleButton()
						.setSelected(false);
						return;
					}
				}
			}

			int confirmResult;
			// Any zero offset marks the temperature channels as uncalibrated; a null tempCalData
			// leaves this true but still leads to the confirmation dialog below.
			boolean tempChannelsCalibrated = true;
			if (setup.getTempCalData() != null) {
				double[] tempCalData = setup.getTempCalData();
				for (int i = 0; i < tempCalData.length; i++) {
					if (tempCalData[i] == 0) {
						tempChannelsCalibrated = false;
						break;
					}
				}
			}

			// The measurement proceeds without asking only when offsets exist and none is zero;
			// otherwise the user must answer Yes.
			if (setup.getTempCalData() != null && tempChannelsCalibrated
					|| (confirmResult = JOptionPane.showConfirmDialog(
							this.owner.getMainWindow(),
							"The configured setup contains not for all temperature channels compensation data.\nProceed with the measurement?",
							"Missing compensation data",
							JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {
				PlotterFrame frame = new PlotterFrame(setup.getName2(),
						this.owner.frameIcon, this.owner.advancedMode,
						this.owner.getSettings());
				this.owner.getPlotterManager().add(frame);
				ArrayList plotterInfoPanel = frame.getPlotterInfos();
				ArrayList plotter = frame.getPlotters();
				this.owner.getMainWindow().getDesktop().add(frame);
				frame.pack();
				frame.setVisible(true);

				try {
					frame.setMaximum(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}

				((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
				.getProgressBar().setIndeterminate(true);
				// The previous progress text is kept so it can be restored at the end or when the
				// device is busy.
				String progressBarStart = ((MeasurementPanel) this.owner.getMainWindow()
						.getDeviceView()).getProgressBar().getString();
				((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
				.getProgressBar().setString("measure");
				Streamer streamer;
				(streamer = new Streamer(this.owner, tvis, setup)).start();
				long startTime = System.currentTimeMillis();
				// Up to five temperature traces, each created on the first reading at its index.
				Signal[] tempSignals = new Signal[5];

				while (this.owner.getMainWindow().getDeviceView()
						.getToggleButton().isSelected()) {
					// State 0 means the streamer has not reported yet, -2 that the device was
					// still measuring, and -1 that it stopped with an error message; only the -2
					// path releases the toggle button.
					while (streamer.getState()[0] == 0) {
						MathDspUtils.sleepMillis(10);
					}

					if (streamer.getState()[0] == -2) {
						JOptionPane.showMessageDialog(this.owner.getMainWindow(),
								"Could not start measuring because device was still measuring",
								"", JOptionPane.ERROR_MESSAGE);
						this.owner.getMainWindow().getDeviceView().getToggleButton()
						.setSelected(false);
						((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
						.getProgressBar().setIndeterminate(false);
						((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
						.getProgressBar().setString(progressBarStart);
						return;
					}

					if (streamer.getState()[0] == -1) {
						this.owner.getProgressBar().setString("measurement canceled");
						this.owner.getProgressBar().setIndeterminate(false);
						this.owner.getProgressBar().setValue(0);
						MathDspUtils.printTimestamped(
								streamer.getErrorMessage());
						return;
					}

					// Nyquist plot bounds for the current sweep. Double.MIN_VALUE is the smallest
					// positive double, so minXY moves only once a value is at or below it.
					double minXY = Double.MIN_VALUE;
					double maxXY = Double.MIN_VALUE;

					while (this.owner.getMainWindow().getDeviceView()
							.getToggleButton().isSelected()) {
						FrequencySpectrum[] specs;
						// Only the first entry of the streamer's spectra array is read; null makes
						// the thread sleep 10 ms and check again.
						if ((specs = streamer.getSpectra()[0]) == null) {
							MathDspUtils.sleepMillis(10);
						} else {
							for (int i = 0; i < specs.length; i++) {
								// The channel number is parsed from the spectrum's first
								// sub-channel name and keys every calibration lookup below.
								int channel = Integer
										.parseInt(specs[i].getSubChannels()[0]);
								// compensate the measured spectrum with the setup's calibration data of this channel:
								// open compensation m*o/(o - m) (subtract gives o - m, divide gives its argument
								// over this spectrum)
								FrequencySpectrum calImp = specs[i]
										.subtract(setup
												.getCalibration()
												.getOpenSpec(channel))
												.divide(specs[i]
														.multiply(setup
																.getCalibration()
																.getOpenSpec(
																		channel)));
								// The channel's load spectrum is open-compensated the same way; z is the
								// measured one over the load one times the load's model value (zload), so
								// the load itself reads its model value.
								FrequencySpectrum calRef = setup
										.getCalibration().getLoadSpec(channel)
										.subtract(setup
												.getCalibration()
												.getOpenSpec(channel))
												.divide(setup
														.getCalibration()
														.getLoadSpec(channel)
														.multiply(setup
																.getCalibration()
																.getOpenSpec(
																		channel)));
								FrequencySpectrum z = calRef
										.divide(calImp)
										.multiply(setup
												.getCalibration()
												.getZLoadSpec(channel))

												;

												// The compensated spectrum keeps the measured
												// sub-channels and name, with channel name TVIS, the
												// name also passed when it joins the data tree.
												z.setSubChannels(
														specs[i].getSubChannels());
												z.setChannelName("TVIS");
												z.setName(specs[i].getName());
												String commentary = "";
												// Temperatures are read only with the first
												// configured channel's spectrum. Each reading is
												// shifted by its offset, logged against milliseconds
												// since start and joined into the commentary;
												// readings 21.5 and 22.0 with offsets 0.5 and -0.5
												// give "22.0;21.5;". Other channels' spectra get an
												// empty commentary.
												if (channel == ((Integer[]) channelVector.get(0))[0]
														.intValue()) {
													double[] temp = ((TvisDevice) this.owner.getConnection()
															.getHandler())
															.getReadings();
													commentary = "";

													for (int t = 0; t < temp.length; t++) {
														if (setup
																.getTempCalData() != null) {
															temp[t] = temp[t]
																	+ setup
																	.getTempCalData()[t];
														}

														if (tempSignals[t] == null) {
															tempSignals[t] = new Signal(
																	"temp channel "
																			+ (t
																					+ 1));
														}

														tempSignals[t]
																.addSample(
																		System
																		.currentTimeMillis()
																		- startTime,
																		temp[t]);
														commentary = commentary + temp[t]
																+ ";";
													}

													frame.plotTraces(tempSignals);
												}

												z.setCommentary(commentary);
												// Under auto-save, the collection so far is written
												// whenever a spectrum of the first configured
												// channel arrives.
												if (this.owner.getAutoSaveFlags()[0]) {
													specVector.add(z);
													if ((setup
															.getPortSettings()
															.get(0))[0]
															.intValue() == channel) {
														this.owner.saveSpectra(specVector,
																this.owner.getSaveDirectories()[0],
																null,
																timestamp, true);
													}
												}

												// Spectra go to the data tree when auto-save is off,
												// or when it is on and the device view is an
												// AbstractMeasurePanel with show-tree selected.
												if (!this.owner.getAutoSaveFlags()[0]
														|| this.owner.getAutoSaveFlags()[0]
																&& this.owner
																.getMainWindow()
																.getDeviceView() instanceof AbstractMeasurePanel
																&& this.owner
																.getMainWindow()
																.getDeviceView()
																.isShowTreeSelected()) {
													// firstSpectrumSeen is set on the first spectrum
													// added to the tree while auto-save is off.
													if (!this.owner
															.getAutoSaveFlags()[0]
																	&& !this.owner.firstSpectrumSeen) {
														this.owner.firstSpectrumSeen = true;
													}

													this.owner.getMainWindow().getDeviceView().getData().addSpectrumToSetupChannel(z,
															z.getChannelName(), setup);
												}

												// signal1 is imaginary capacitance over frequency,
												// signal2 real capacitance over frequency, and
												// signal3 the real part against the negated
												// imaginary part.
												Signal signal1 = new Signal(
														z.getFrequencies(),
														z.getCapImag());
												signal1.setName("channel " + channel);
												Signal signal2 = new Signal(
														z.getFrequencies(),
														z.getCapReal());
												signal2.setName("channel " + channel);
												Signal signal3 = new Signal(
														z.getReal(),
														MathUtil.scale(
																z.getImag(),
																-1.0D));
												signal3.setName("channel " + channel);
												// A spectrum of the first configured channel starts
												// a new sweep on screen: plotters 1 to 3 are emptied
												// and the bounds reset, so later channels add to
												// that sweep.
												if ((setup
														.getPortSettings()
														.get(0))[0].intValue() == channel) {
													((Plotter) plotter.get(1)).clearSignals();
													((Plotter) plotter.get(2)).clearSignals();
													((Plotter) plotter.get(3)).clearSignals();
													minXY = Double.MIN_VALUE;
													maxXY = Double.MIN_VALUE;
												}

												double maxReal = MathUtil
														.max(z.getReal());
												double maxImag = MathUtil
														.max(MathUtil.scale(
																z.getImag(),
																-1.0D));
												double minReal = MathUtil
														.min(z.getReal());
												double minImag = MathUtil
														.min(MathUtil.scale(
																z.getImag(),
																-1.0D));
												// Bounds cover both the real part and the negated
												// imaginary part, and the zoom uses the same scaled
												// range twice. For example, real 10 to 50 and
												// negated imaginary -5 to 30 give min -5 and max 50,
												// hence -5.5 and 55.
												if (maxReal > maxXY
														|| maxImag > maxXY) {
													maxXY = maxReal < maxImag
															? maxImag : maxReal;
												}

												if (minReal < minXY
														|| minImag < minXY) {
													minXY = minReal < minImag
															? minReal : minImag;
												}

												((Plotter) plotter.get(1)).addSignal(
														signal1);
												((GraphListPanel) plotterInfoPanel.get(1))
												.updateGraphList();
												((Plotter) plotter.get(1)).repaint();
												((Plotter) plotter.get(2)).addSignal(
														signal2);
												((GraphListPanel) plotterInfoPanel.get(2))
												.updateGraphList();
												((Plotter) plotter.get(2)).repaint();
												((Plotter) plotter.get(3))
												.setZoomValues(new double[]{
														minXY * 1.1D,
														minXY * 1.1D,
														maxXY * 1.1D,
														maxXY * 1.1D});
												((Plotter) plotter.get(3)).addSignal(
														signal3);
												((GraphListPanel) plotterInfoPanel.get(3))
												.updateGraphList();
												((Plotter) plotter.get(3)).repaint();
							}
						}
					}
				}

				// The streamer is asked to stop. Under auto-save the full collection is written
				// once more, and each temperature trace is saved as a .sig file named from the
				// save directory, timestamp and trace name.
				streamer.requestStop();
				if (this.owner.getAutoSaveFlags()[0]) {
					this.owner.saveSpectra(specVector,
							this.owner.getSaveDirectories()[0], null,
							timestamp, true);
					for (int i = 0; i < tempSignals.length; i++) {
						if (tempSignals[i] != null) {
							tempSignals[i].saveToFile(this.owner.getSaveDirectories()[0] + timestamp + "_"
									+ tempSignals[i].getName() + ".sig");
						}
					}
				}

				if (!this.owner.getAutoSaveFlags()[0]
						|| this.owner.getAutoSaveFlags()[0]
								&& this.owner.getMainWindow()
								.getDeviceView() instanceof AbstractMeasurePanel
								&& this.owner.getMainWindow()
								.getDeviceView()
								.isShowTreeSelected()) {
					// Temperature signals are added under the same condition that adds spectra
					// to the data tree.
					for (int i = 0; i < 5; i++) {
						if (tempSignals[i] != null) {
							this.owner.getMainWindow().getDeviceView().getData().addSignalToSetup(setup, tempSignals[i]);
						}
					}
				}

				((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
				.getProgressBar().setIndeterminate(false);
				((MeasurementPanel) this.owner.getMainWindow().getDeviceView())
				.getProgressBar().setString(progressBarStart);
			} else {
				// Answering No releases the toggle without opening a frame or starting the
				// streamer.
				this.owner.getMainWindow().getDeviceView().getToggleButton()
				.setSelected(false);
			}
		}
	}
}
