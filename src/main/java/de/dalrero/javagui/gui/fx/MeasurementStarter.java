/*
 * Runs on the JavaFX application thread and starts either a regular measurement built from the
 * window's experiment setup or, when the thread carries a calibration collection, a compensation
 * premeasurement. Failed preconditions (project name, plate ID, a channel, a reachable device, a
 * writable data folder) stop the measurement, reset the controls and return, mostly after an
 * alert. For quick runs and the precheck it rewrites the first setup's blocks, and for the
 * precheck it also merges all channels into one setup with one timepoint. It then stamps device,
 * date and versions on the experiment setup, derives the save path, starts save threads and helper
 * threads that wait for the analyzer, and asks the main controller to start measuring.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.Vector;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

final class MeasurementStarter implements Runnable {
	final MeasurementStartThread thread;

	MeasurementStarter(final MeasurementStartThread thread) {
		this.thread = thread;
	}

	@Override
	public final void run() {
		// Name checks apply only outside the precheck; a missing project name is reported before a
		// missing plate ID, and either one returns to the setup tab so nothing is started.
		if (thread.window.isPrecheckPassed() == false) {
			if (thread.window.measurementWindowController.getExperimentName().isEmpty()) {
				thread.window.measurementWindowController.selectSetupTab();
				thread.window.showAlert("Please type 'Project name'", "Information");
				thread.window.stopMeasurement();
				thread.window.getMeasurementWindowController().updateStoppedMeasurement();
			
				thread.window.measurementWindowController.setProgressText("Measurement was canceled");
				return;
			} else if (thread.window.measurementWindowController.getPlateName().isEmpty()) {
				thread.window.measurementWindowController.selectSetupTab();
				thread.window.showAlert("Please type 'Organo Plate ID'", "Information");
				thread.window.stopMeasurement();
				thread.window.getMeasurementWindowController().updateStoppedMeasurement();

				thread.window.measurementWindowController.setProgressText("Measurement was canceled");
				return;
			}
		}

		// OK clears the analyzer's running flag and the start continues, while Cancel stops the
		// new measurement and leaves the estimation running.
		if ((thread.window.dataAnalyzer != null) && thread.window.dataAnalyzer.isRunning()) {
			// TEER estimation is still running
			final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

			alert.initModality(Modality.APPLICATION_MODAL);
			alert.setTitle("Teer estimation in progress");
			alert.setHeaderText(null);
			alert.setContentText("Teer estimation is still in progress.\n Do you want to stop?");
			alert.initOwner(thread.window.getScene2().getWindow());

			final Stage window = (Stage)alert.getDialogPane().getScene().getWindow();

			window.getIcons().add(thread.window.icon);

			// showAndWait blocks this FX event handler until the dialog closes, so nothing below
			// runs before the user answers.
			final Optional<ButtonType> result = alert.showAndWait();

			if (result.get() == null) {
				return;
			}
			// ... user chose OK
			if (result.get() == ButtonType.OK) {
				thread.window.dataAnalyzer.setRunning(false);
			} else if (result.get() == ButtonType.CANCEL) {
				// User canceled the new measurement
				thread.window.stopMeasurement();
				thread.window.getMeasurementWindowController().updateStoppedMeasurement();

				return;
			}
		}

		if (thread.setupCalibration == null) {
			// regular measurement, no compensation premeasurement
			thread.window.updateSetupFromWindow();

			// These reads come after updateSetupFromWindow so they see the window's current
			// values; at least one sequence holding one setup is required, and setupCheck serves
			// only the channel check.
			final MeasurementSetup2    setupCheck = thread.window.experimentSetup.getFirstPlate().getFirstSetup().getSetupSequences().get(0).get(0);
			final ArrayList<ArrayList<MeasurementSetup2>> setups = thread.window.experimentSetup.getFirstPlate().getFirstSetup().getSetupSequences();

			// eventually update Device inside setup
			for (int i = 0; i < setups.size(); i++) {
				for (int j = 0; j < setups.get(i).size(); j++) {
					final MeasurementSetup2 tmp = setups.get(i).get(j);

					// The connected hardware is cast to OrganoPlateDevice, so this branch needs it
					// to be one; each OrganoPlateDevice in any sequence takes its contact board
					// type.
					if (tmp.getDevice() instanceof OrganoPlateDevice) {
						((OrganoPlateDevice) tmp.getDevice()).setTypeContactBoardByCode(((OrganoPlateDevice) thread.window.hardware).getTypeContactBoard());
					}
				}
			}

			// check if we have some channels
			final Vector<Integer[]> channels = setupCheck.getPortSettings();

			// An empty channel list blocks only runs outside the precheck; in the precheck the
			// merge below can fill channels from the selected measurement.
			if (thread.window.isPrecheckPassed() == false
			&&	channels.size() == 0) {
				thread.window.measurementWindowController.selectSetupTab();
				thread.window.showAlert("Please select a channel for measurement", "No channel configured");
				thread.window.stopMeasurement();
				thread.window.getMeasurementWindowController().updateStoppedMeasurement();
				return;
			}

			// Mode -1 outside the precheck keeps the configured blocks and leaves setupCollection
			// as it was; any other mode, or the precheck, measures the first setup collection with
			// replaced blocks.
			if ((thread.mode != -1) || thread.window.isPrecheckPassed()) {
				// quick run or precheck: adjust the blocks of the first setup
				final MeasurementSetupCollection setupCollQuickStart = thread.window.experimentSetup.getFirstPlate().getFirstSetup();
				thread.window.setupCollection = setupCollQuickStart;

				final MeasurementSetup2 setup = setupCollQuickStart.getSetupSequences().get(0).get(0);
				setup.clearBlocks(); // first of all clear all the blocks

				if (thread.window.isPrecheckPassed()) {
					setup.addBlock(1000, 1000, 1, 1, 1.0, 100, 20, 0, 0, 0.0);

					// merge the channels of all setups of the first sequence into its first setup
					final ArrayList<ArrayList<MeasurementSetup2>> sequences = setupCollQuickStart.getSetupSequences();

					// The first mux setting found, from this setup or later from another setup of
					// the sequence, is paired with every channel added below and may stay null.
					String muxSetting = null;
					if (setup.getMuxSettings() != null
                    &&  setup.getMuxSettings().size() > 0) {
						muxSetting = setup.getMuxSettings().get(0);
					}

					// The merge runs whenever at least one sequence exists.
					if ((sequences.size() > 0)
					||  ((sequences.size() > 0)
					  && (sequences.get(0).size() > 1))	) {
						final ArrayList<ArrayList<MeasurementSetup2>> mergedSequences = new ArrayList<ArrayList<MeasurementSetup2>>();
						final ArrayList<MeasurementSetup2 >           mergedSetups = new ArrayList<MeasurementSetup2 >();

						// integrate all configured channels to one first setup and forget the others
						final Vector<Integer[]> extPortChannelsFirstSetup = setup.getPortSettings(); // only keep the first setup!

						// With one mux entry and no port, dropping the last entry leaves both
						// lists empty, so the pairwise additions below keep them the same length.
						if (	setup.getMuxSettings().size() > 0
						    &&	extPortChannelsFirstSetup.size() == 0) {
                            setup.getMuxSettings().remove(setup.getMuxSettings().size()-1);
                        }

						// Setups from index 1 on are folded in. Example: setups with 2, 0 and 3
						// ports leave 5 entries in extPortChannelsFirstSetup and add 3 mux
						// entries.
						for (int i = 1; i < sequences.get(0).size(); i++) {
                            final MeasurementSetup2 setup2 = sequences.get(0).get(i);
                            final Vector<Integer[]> extPortChannels = setup2.getPortSettings();

							if (	   muxSetting                         == null
							    &&	sequences.get(0).get(i).getMuxSettings() != null
                                &&	sequences.get(0).get(i).getMuxSettings().size()  >  0) {
                                muxSetting = sequences.get(0).get(i).getMuxSettings().get(0);
                            }

                            for (int j = 0; j < extPortChannels.size(); j++) {
                                setup.addMuxSetting(muxSetting);
                                extPortChannelsFirstSetup.add(extPortChannels.get(j));
                            }
                        }

						// no channel configured: use the contacts of the selected measurement
						if (    extPortChannelsFirstSetup.size()              == 0
                        &&      thread.window.measurementWindowController.getSelectedMeasurement() != null) {
                            // Each selected contact becomes a one-element port array, paired with
                            // the same mux setting.
                            final int[] timepointContactsSelected = thread.window.measurementWindowController.getSelectedMeasurement().getSelectedChannels();

                            for (int i = 0; i<timepointContactsSelected.length; i++) {
                                setup.addMuxSetting(muxSetting);
                                Integer[] port = {timepointContactsSelected[i]};
                                extPortChannelsFirstSetup.add(port);
                            }
						}

						// Only the first setup survives; every other setup and sequence leaves the
						// collection.
						mergedSetups.add(setup);
						mergedSequences.add(mergedSetups);

						setupCollQuickStart.setSetupSequences(mergedSequences);
					}

					// change the queue (only one timepoint)
					final ArrayList<double[]> queues;
					// Queues shrink to the first one with index 1 set to 1, on a clone so the old
					// array is untouched. Example: [[a, 5.0], [b, 2.0]] becomes [[a, 1.0]]; one
					// queue whose count is 1.0 or less is kept.
					if ((queues = setupCollQuickStart.getQueues()).size() >  1
					||  ((queues.size() >  0)
					  && (queues.get(0).length > 1)
					  && (queues.get(0)[1]     > 1.0)) ) { // more than one timepoint defined!
							final double[] qs = queues.get(0).clone();
							qs[1] = 1; // max timepoints always 1
							final ArrayList<double[]> firstQueueOnly = new ArrayList<double[]>();
							firstQueueOnly.add(qs);
							setupCollQuickStart.setQueues(firstQueueOnly); // keep only the first queue
					}

					System.out.println("Precheck settings - only one short measurement");
				} else if ((thread.mode == 0)
						|| (thread.mode == 1)) {
					// Quick-run modes come in pairs (0/1, 2/3, 4/5) sharing an experiment ID and
					// block; a mode outside 0 to 5 adds no block to the cleared setup.
					thread.window.experimentSetup.setExperimentId("QuickRun_Standard"); // Standard
					setup.addBlock(10, 150000, 40, 1, 0.0, 100, 20, 0, 0, 0.0);
					System.out.println("Standard Setting");
				} else if ((thread.mode == 2) || (thread.mode == 3)) { // Low TEER Setting!
					thread.window.experimentSetup.setExperimentId("QuickRun_LowTeer");
					setup.addBlock(1000, 150000, 75, 1, 0.5, 100, 20, 0, 0, 0.0);
					System.out.println("Low Teer Setting");
				} else if ((thread.mode == 4) || (thread.mode == 5)) { // High TEER Setting!
					thread.window.experimentSetup.setExperimentId("QuickRun_HighTeer");
					setup.addBlock(1, 150000, 40, 1, 0, 100, 20, 0, 0, 0.0);
					System.out.println("High Teer Setting");
				}
			}
			final String expIDnew = thread.window.experimentSetup.getExperimentId();

			thread.window.experimentSetup.setExperimentId(expIDnew);

			// Totals come from setupCollection, which holds the quick-start collection only if the
			// branch above assigned it.
			thread.window.measurementWindowController.getProgressSlider().setMax(thread.window.setupCollection.countTimepoints());  // number of timepoints for the progress bar
			thread.window.measurementWindowController.stepCount = thread.window.setupCollection.countTimepoints();  // within the measurement controller

			thread.window.measurementWindowController.setSpectrumTotal(thread.window.setupCollection.countSpectrums());

			thread.window.setSetupCollectionIndex(0); // begin with the first setup

			// The analyzer is created only while the precheck is disabled, and the helper threads
			// below that wait for dataAnalyzer are started under the same condition.
			if (thread.window.precheck.get2().isPrecheckEnabled() == false) {
				thread.window.initDataAnalyzer(thread.window.onlyShowQuickTeer);
			}

			thread.window.log("<Measurement Started " + thread.window.timeFormat.format(new Date()));

			// generate measurement start time
			thread.window.measurementStartTime = System.currentTimeMillis();
		}

		// From here on, regular runs and premeasurements share the path: the device toggle is set
		// and the inputs are locked while measuring.
		thread.window.mainController.getMainWindow().getDeviceView().getToggleButton().setSelected(true);
		thread.window.measurementWindowController.setInputsEditable(false);

		if (thread.window.measurementWindowController.isCompensatedSelected()) {
			final Analyzer.CompensationMode postComp = thread.window.measurementWindowController.updateCompensationState();
			thread.window.measurementWindowController.applyCompensationType(postComp);

			if (thread.window.precheck.get2().isPrecheckEnabled() == false) {
				// hand the compensation state to the analyzer once it exists
				new Thread(()-> {
					// Polls at most 900 times every 5 ms, about 4.5 seconds, for the analyzer
					// built by initDataAnalyzer; it runs off the FX thread so the UI keeps going,
					// and postComp is fixed before it starts.
					for (int i = 0; i < 900 && thread.window.dataAnalyzer == null; i++) {
						// Wait for dataAnalyzer
						MathDspUtils.sleepMillis(5);
					}

					thread.window.dataAnalyzer.setCompensationState(postComp);
				}
				).start();
			}
		}

		final long timestampMillis = System.currentTimeMillis();
		// Firmware info strings are compared; on a mismatch the setup takes the connected handler,
		// so the saved setup names the device actually used.
		final String connectedDeviceID = thread.window.mainController.getConnection().getHandler().getFirmwareInfo().toString();
		final String setupDeviceID = thread.window.experimentSetup.getDevice().getFirmwareInfo().toString();

		if (!connectedDeviceID.equals(setupDeviceID)) {
			thread.window.experimentSetup.setDevice(thread.window.mainController.getConnection().getHandler());
		}

		thread.window.experimentSetup.setDate(timestampMillis);
	
		thread.window.experimentSetup.setSoftwareAndFirmware(MainController.getVersion(), thread.window.mainController.getConnection());
		// The link check follows the metadata updates, so an aborted start still leaves the new
		// date, device and versions on experimentSetup.
		if (!thread.window.mainController.getCommLink().isReady()) {
			// Abort measurement, device not reachable
			thread.window.showAlert("Measurement canceled. Please check the connection to the device.", "Error");
			thread.window.stopMeasurement();
			thread.window.getMeasurementWindowController().updateStoppedMeasurement();

			return;
		}
		// One timestamp names both the last-measured-setup save and the data folder, tying them to
		// the same run.
		final String timestamp = MathDspUtils.formatFileTimestamp(timestampMillis);

		if (thread.window.isPrecheckPassed() == false) {
			// runs in the background, the UI continues
			new LastMeasuredSetupSaveThread(this, "saveSetupAsLastMeasuredSetups", timestamp).start();
		}

		// layout: dataPath/experiment/session/timestamp
		final String dataSavingFolder = thread.window.experimentSetup.getExperimentId() + File.separator + thread.window.experimentSetup.getFirstPlate().getPlateId();

		// Only the first save directory is used. Example: directory D, experiment E, plate P and
		// timestamp T give D/E/P/T with the platform separator.
		final String dataSaveAbsoltuePath = thread.window.mainController.getSaveDirectories()[0] + File.separator + dataSavingFolder + File.separator + timestamp;
		// the analyzer reads the data of this run from here
		thread.window.experimentSetup.setTimeStampPath(dataSaveAbsoltuePath);

		if (thread.setupCalibration == null) {
			if (thread.window.isPrecheckPassed() == false) {
				// Write access is checked only for regular runs outside the precheck; the precheck
				// and premeasurements skip the check and save no setup.
				if (MathDspUtils.canWriteToDirectory(dataSaveAbsoltuePath) == false) {
					thread.window.showAlert("Measurement canceled. Please check your write permission for saving the data under " + dataSaveAbsoltuePath, "Error");
					thread.window.stopMeasurement();
					thread.window.getMeasurementWindowController().updateStoppedMeasurement();

					return;
				}

				// save the setups next to the data of this measurement
				new SetupSaveThread(this, "saveSetup", dataSaveAbsoltuePath).start();
			}

			// wait for the Analyzer instance, then pass the session name
			if (thread.window.precheck.get2().isPrecheckEnabled() == false) {
				new Thread(()-> {
					// Unbounded wait: the analyzer is only created outside precheck, so this
					// thread is only started then.
					while (thread.window.dataAnalyzer == null) {
						MathDspUtils.sleepMillis(5);
					}

					thread.window.dataAnalyzer.sessionName = thread.window.experimentSetup.getFirstPlate().getPlateId();
				}
				).start();
			}

			// finally Measure!
			thread.window.mainController.startMeasurement(new Object[] {thread.window.setupCollection}, dataSavingFolder, timestamp);
		} else {
			// wait for the Analyzer instance, then pass the session name
			new Thread(()-> {
				// The premeasurement waits without a limit and without checking the precheck flag.
				while (thread.window.dataAnalyzer == null) {
					MathDspUtils.sleepMillis(5);
				}

				thread.window.dataAnalyzer.sessionName = thread.window.experimentSetup.getFirstPlate().getPlateId();
			}
			).start();

			// The calibration collection is measured under the experiment ID alone, not the
			// experiment/plate folder of a regular run, and the log line follows the start
			// request.
			thread.window.mainController.startMeasurement(new Object[] {thread.setupCalibration}, thread.window.experimentSetup.getExperimentId(), timestamp);
			thread.window.log("<Premeasurement for Compensation>");
		}
	}
}
