/*
 * Records ISO IO test results as rows of expected, received and sent strings. Each row goes into
 * three parallel static lists and, when all three VBoxes are given, into read-only text fields
 * appended to those boxes. Each constructor call adds one row to every list and to entries
 * together, so index i means the same row everywhere. copyToClipboard and printSummary both format
 * the rows through buildReport. clear2 empties the lists and, once the boxes have been remembered,
 * removes their fields too.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStages;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

final class IsoIoTestLog {
	/**
	 * Parallel lists whose index i describes one row; they are only appended together in the
	 * constructor and cleared together in clear2.
	 */
	private static List<String> expectedList = new ArrayList<>();
	private static List<String> receivedList = new ArrayList<>();
	private static List<String> sentList = new ArrayList<>();
	/**
	 * Holds every recorded instance; printSummary reports its size as the error count.
	 */
	private static List<IsoIoTestLog> entries = new ArrayList<>();

	/**
	 * Set from the constructor's arguments when fields are added, then used by clear2; null until
	 * the first fields are added.
	 */
	private static VBox receivedBox;
	private static VBox expectedBox;
	private static VBox sentBox;

	/**
	 * Per-instance flag set by the FX-thread task once its fields exist; the constructing thread
	 * polls it.
	 */
	private Boolean fxReady = Boolean.FALSE;


	public IsoIoTestLog(final String expected, final String value, final String sent,
			final VBox receivedBox, final VBox expectedBox, final VBox sentBox) {


		// When isShown() returns null the constructor returns at once, so that call adds nothing
		// to the boxes, the lists or entries.
		if (FxGuiStages.findByName("IsoIoTest").isShown() == null) {
			return;
		}
		// Fields are only built when all three boxes are given, but the row still goes into the
		// lists below in either case.
		if (receivedBox != null	&& expectedBox != null && sentBox != null) {
			// Scene-graph changes must happen on the FX thread, so a call from another thread
			// hands the work to runLater and then blocks until it is done.
			if (!(Thread.currentThread() == FxGui.getFxThread())) {
				FxGui.runLater(new Runnable() {
					@Override
					public void run() {
						TextField expectedField = new TextField();
						expectedField.setText(expected);
						expectedField.setId("valueField");
						expectedField.setEditable(false);
						expectedBox.getChildren().add(expectedField);
						IsoIoTestLog.expectedBox = expectedBox;

						TextField resultField = new TextField();
						resultField.setText(value);
						resultField.setId("valueField");
						resultField.setEditable(false);
						receivedBox.getChildren().add(resultField);
						IsoIoTestLog.receivedBox = receivedBox;

						// A null sent value still gets a field, with empty text and id emptyField,
						// so the three boxes keep equal child counts and stay row-aligned.
						if (sent != null) {
							TextField sentField = new TextField();
							sentField.setText(sent);
							sentField.setId("valueField");
							sentField.setEditable(false);
							sentBox.getChildren().add(sentField);
							IsoIoTestLog.sentBox = sentBox;
							fxReady = Boolean.TRUE;
						}
						else{
							TextField sentField = new TextField();
							sentField.setText("");
							sentField.setId("emptyField");
							sentField.setEditable(false);
							sentBox.getChildren().add(sentField);
							IsoIoTestLog.sentBox = sentBox;
							fxReady = Boolean.TRUE;
						}
					}
				});

				// wait until the FX thread has added the fields
				while (!fxReady) {
					// The constructor does not return until the runnable has run, so the fields
					// are on screen before the row is added to the lists.
					MathDspUtils.sleepMillis(10);
				}
			}
			else {
				// Already on the FX thread, so the fields are added directly with no waiting.
				TextField expectedField = new TextField();
				expectedField.setText(expected);
				expectedField.setId("valueField");
				expectedField.setEditable(false);
				expectedBox.getChildren().add(expectedField);
				IsoIoTestLog.expectedBox = expectedBox;

				TextField resultField = new TextField();
				resultField.setText(value);
				resultField.setId("valueField");
				resultField.setEditable(false);
				receivedBox.getChildren().add(resultField);
				IsoIoTestLog.receivedBox = receivedBox;

				TextField sentField = new TextField();
				sentField.setText(sent);
				sentField.setId("valueField");
				sentField.setEditable(false);
				sentBox.getChildren().add(sentField);
				IsoIoTestLog.sentBox = sentBox;
		}
			}

		expectedList.add(expected);
		receivedList.add(value);
		// A null sent value is stored as an empty string, which buildReport checks to choose the
		// row layout without a sent column.
		if (sent != null) {
			sentList.add(sent);
		} else {
			sentList.add("");
		}
		entries.add(this);
	}

	// ==================================================================================================
	public static void copyToClipboard() {
		String clipboardText = buildReport();
		StringSelection selection = new StringSelection(clipboardText);
		Clipboard systemClipboard = Toolkit.getDefaultToolkit()
				.getSystemClipboard();
		// The selection is also passed as the owner, so it is the object told when another program
		// takes the clipboard.
		systemClipboard.setContents(selection, selection);
	}

	// ==================================================================================================
	private static String buildReport() {
		String clipboardText = null;
		try {
			// The header lists the columns in the same order each row below prints them, expected
			// before received.
			clipboardText = "Sent Command | Expected Command | Received Command\n\n";
			for (int i = 0; i < expectedList.size(); i++) {
				// Rows with a sent value print three columns joined by " | ", e.g. sent A,
				// expected B, received C gives "A | B | C". Other rows pad the empty sent column
				// with spaces.
				if (sentList.get(i) != "") {
					clipboardText = clipboardText + sentList.get(i) + " | "
							+ expectedList.get(i) + " | "
							+ receivedList.get(i) + "\n";
				} else {
					clipboardText = clipboardText + ("             |    " + expectedList.get(i)
							+ "   |   " + receivedList.get(i) + "\n");
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return clipboardText;
	}

	// ==================================================================================================
	public static void clear2() {
		// Without remembered boxes only the lists are emptied, because there are no fields to
		// remove.
		if (receivedBox != null	&& expectedBox != null && sentBox != null) {
			receivedList.clear();
			receivedBox.getChildren().clear();
			expectedBox.getChildren().clear();
			sentBox.getChildren().clear();
			expectedList.clear();
			sentList.clear();
			entries.clear();
		} else {
			receivedList.clear();
			expectedList.clear();
			sentList.clear();
			entries.clear();
		}
	}

	// ==================================================================================================
	public static List<IsoIoTestLog> getEntries() {
		// Returns the live list rather than a copy, so callers see later additions and clear2.
		return entries;
	}

	// ==================================================================================================
	public static void printSummary() {
		// An empty log counts as success; any recorded row is reported as an error and is followed
		// by the full report.
		if (entries.size() <= 0) {
			System.out.println("ISO IO Test successful");
		} else {
			System.out.println("Encountered " + entries.size()
				+ " Errors during ISO IO Test");
			System.out.println(buildReport());
		}
	}
}
