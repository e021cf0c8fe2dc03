/*
 * Runs the owner's front-end tests, turns their results into a text protocol, shows it in a dialog
 * with a copy button, and then saves it with the raw spectra. The 2-point test always runs, while
 * the 3-point and 4-point tests run only when the device reports the SLIDE CHIP ADAPTER 1910. Each
 * test returns an array whose element 0 is the Boolean verdict, element 1 the detail text and
 * element 2 a two-dimensional array of spectra. Saving starts only after the dialog closes, writes
 * into a new timestamped folder inside a folder the user picks, and ends by zipping that folder.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class FrontEndTestProtocolThread extends Thread {
	private boolean[] passResults;
	/**
	 * Used only as text in the protocol line for the connected adapter.
	 */
	private DeviceFirmwareInfo slideChipAdapter;
	private MeasurementTester owner;

	/**
	 * //! Constructor
	 * //! @param name Name of the new thread
	 */
	FrontEndTestProtocolThread(MeasurementTester owner, String name,
			boolean[] passResults, DeviceFirmwareInfo slideChipAdapter) {
		super(name);
		this.owner = owner;
		// The caller's array is filled in place, so the caller sees the pass flags after the
		// thread ends. Indices 1 and 2 are written only with the 1910 adapter.
		this.passResults = passResults;
		this.slideChipAdapter = slideChipAdapter;
	}

	@Override
	public final void run() {
		// Blocks this thread until the test finishes. Its element 0 sets the first pass flag,
		// element 1 goes into the protocol text and element 2 is saved as spectra.
		Object[] objsFront1 = owner.runTwoPointTest();
		passResults[0] = (Boolean) objsFront1[0];

		Object objsFront2[] = null;
		Object objsFront3[] = null;

		// The 3-point and 4-point tests run only with the slide chip adapter 1910 (external port
		// module 6). With any other adapter objsFront2 and objsFront3 stay null, and every later
		// use of them sits behind the same adapter check.
		if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName())) {
			objsFront2 = owner.measure3PtConfig();
			passResults[1] = (Boolean) objsFront2[0];

			objsFront3 = owner.measure4PtConfig();
			passResults[2] = (Boolean) objsFront3[0];
		}

		TextArea description = new TextArea("");
		description.setSize(1200, 2000);

		// With the 1910 adapter all entries count toward the overall verdict. Otherwise only index 0
		// counts, so stale values at indices 1 and 2 cannot fail the result.
		boolean result = true;
		// For example, {true, false, false} passes with another adapter because only index 0
		// counts, while {true, false, true} fails with the 1910 adapter.
		for (int i = 0; i < passResults.length; i++) {
			if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName()) || i <= 0) {
				result = result && passResults[i];
			}
		}
		if (result) {
			description.append(" ====== Pass ====== ");
		} else {
			description.append(" ====== Fail ====== ");
		}
		description.append("\n");

		// If reading the version or device details throws, the stack trace is printed and the
		// protocol keeps whatever was appended before the exception.
		try {
			description.append(MainController.getVersion());
			description.append("\n");
			// Device and firmware lines are added only while the comm link reports ready.
			if (owner.controller.getCommLink().isReady()) {
				description.append("Connected Slide Chip Adapter:\t"
						+ slideChipAdapter);
				description.append("\n");
				description.append("Connected Device:\t"
						+ owner.controller.getConnection().getDeviceId().toString());
				description.append("\n");
				description.append("Firmware:\t\t"
						+ owner.controller.getConnection().getDeviceId().getArmFirmware());
				description.append("\n");
				description.append("\t\t\t"
						+ owner.controller.getConnection().getDeviceId().getArmBuild());
			} else {
				description.append("Connected Device:\tNot Connected");
			}
			description.append("\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Each counted test gets a blank line, its name, its verdict and then the detail text
		// returned by that test.
		for (int i = 0; i < passResults.length; i++) {
			if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName()) || i <= 0) {
				String testName = null;
				description.append("\n");
				switch (i) {
				case 0:
					testName = " [2 Point-configuration - resistor SNR and absolute accuracy]";
					break;
				case 1:
					testName = " [3 Point-configuration - resistor SNR and absolute accuracy]";
					break;
				case 2:
					testName = " [4 Point-configuration - resistor SNR and absolute accuracy]";
					break;
				default:
				}

				if (passResults[i]) {
					description.append(testName + " : Pass" + "\n");
				} else {
					description.append(testName + " : Fail" + "\n");
				}

				if (i == 0) {
					description.append((String) objsFront1[1]);
				}
				// The detail text for the 3-point and 4-point tests is added only when their
				// result array has a second element.
				if (i == 1 && objsFront2.length > 1) {
					description.append((String) objsFront2[1]);
				}
				if (i == 2 && objsFront3.length > 1) {
					description.append((String) objsFront3[1]);
				}
			}
		}

		JButton btCopyToClip = new JButton("Copy to Clipboard");

		JPanel buttonPane = new JPanel();
		buttonPane.setSize(5000, 5000);
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(description);
		buttonPane.add(btCopyToClip);

		// copies the protocol text to the system clipboard
		btCopyToClip.addActionListener(
				(ActionEvent event) -> {
					// Reads the text at click time, so the whole protocol as displayed is copied.
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection strSel = new StringSelection(description.getText());
					clipboard.setContents(strSel, null);
		});

		// The dialog is modal, so saving waits until it is closed. The chosen option is ignored.
		JOptionPane.showConfirmDialog(owner.controller.getMainWindow(), buttonPane,
				"frontEndTestProtocol Test Result",	JOptionPane.DEFAULT_OPTION);
		System.out.println("Save data!");

		FrequencySpectrum[][] specsAll2PT = (FrequencySpectrum[][]) objsFront1[2];
		FrequencySpectrum[][] specsAll3PT = null;
		FrequencySpectrum[][] specsAll4PT = null;
		if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName())) {
			specsAll3PT = (FrequencySpectrum[][]) objsFront2[2];
			specsAll4PT = (FrequencySpectrum[][]) objsFront3[2];
		}

		DalreroFileChooser chooser = new DalreroFileChooser(
				owner.controller.getMainWindow(), DalreroFileChooser.FileType.Folder,
				DalreroFileChooser.DialogMode.SAVE);

		// Cancelling the folder choice ends the thread without writing files or printing the
		// protocol to the console.
		if (!chooser.confirmSelection()) {
			return;
		}

		String path = chooser.getSelectedFile().getAbsolutePath();
		String timestamp = MathDspUtils.formatFileTimestamp(System
				.currentTimeMillis());
		// The timestamp keeps each run's folder separate. Paths are joined with the platform's
		// own separator.
		String saveDir = path + File.separator + "SlideChipAdapterTestProtocol_" + timestamp;
		// mkdir() fails if the folder already exists or its parent is missing. Only a message is
		// printed, and writing is still attempted.
		if (!(new File(saveDir).mkdir())) {
			System.out.println("No permision to write");
		}

		System.out.println(description.getText());

		try {

			File file = new File(saveDir + File.separator + "SlideChipAdapterTestProtocol_Result.txt");
			// Opened in append mode, so an existing result file would keep its old content ahead
			// of this run.
			FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
			fw.write(timestamp + "\n");
			fw.write(description.getText());

			fw.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Save 2PoinSpecs
		String pathFront1 = saveDir + File.separator + "2PtConfig";
		new File(pathFront1).mkdir();
		// The mkdir() result is ignored, and the existence check decides whether the spectra are
		// written.
		if (new File(pathFront1).exists()) {
			for (int i = 0; i < specsAll2PT.length; i++) {
				for (int j = 0; j < specsAll2PT[i].length; j++) {
					if (specsAll2PT[i][j] != null) {
						// File names use 1-based indices, so specsAll2PT[0][1] is saved as
						// 2PtConfig_1_2.spec. Null entries are skipped.
						specsAll2PT[i][j].save(pathFront1 + File.separator + "2PtConfig_"
								+ (i + 1) + "_" + (j + 1) + ".spec", true, null);
					}
				}
			}
		}

		// Save 3PointSpecs

		if ("SLIDE CHIP ADAPTER 1910".equals(owner.device.getExtPortAdapterName())) {

			String pathFront2 = saveDir + File.separator + "3PtConfig";
			new File(pathFront2).mkdir();
			if (new File(pathFront2).exists()) {
				for (int i = 0; i < specsAll3PT.length; i++) {
					for (int j = 0; j < specsAll3PT[i].length; j++) {
						if (specsAll3PT[i][j] != null) {
							specsAll3PT[i][j].save(pathFront2 + File.separator + "3PtConfig_"
									+ (i + 1) + "_" + (j + 1) + ".spec", true,
									null);
						}
					}
				}
			}

			// Save 4PointSpecs

			String pathFront3 = saveDir + File.separator + "4PtConfig";
			new File(pathFront3).mkdir();
			if (new File(pathFront3).exists()) {
				for (int i = 0; i < specsAll4PT.length; i++) {
					for (int j = 0; j < specsAll4PT[i].length; j++) {
						if (specsAll4PT[i][j] != null) {
							specsAll4PT[i][j].save(pathFront3 + File.separator + "4PtConfig_"
									+ (i + 1) + "_" + (j + 1) + ".spec", true,
									null);
						}
					}
				}
			}
		}

		// Packs the whole timestamped folder, including the result text and the spectra
		// subfolders, into an archive.
		ChannelGroupConfig.zipDirectory(saveDir, true);
	}
}
