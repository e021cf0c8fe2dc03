/*
 * A background JavaFX task that writes one measurement to an Excel workbook with jxl. It writes a
 * Settings sheet of setup parameters and one sheet per repeat run, filled from the first matrix of
 * the last data set. Matrix rows are split across the run sheets wherever the time column falls
 * from non-negative to negative. The task's value is false when creating or saving the workbook
 * throws. succeeded and failed then unbind the owner's progress bar and report the outcome in its
 * progress label.
 */
package de.dalrero.javagui.gui.fx.mince;

import de.dalrero.mathdsp.mathdsp.datatypes.DataBundle;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup6;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import javafx.concurrent.Task;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

final class MinceExcelExportTask extends Task{

	private String filePath;
	private MeasurementSetup6 measurement;
	private MinceMeasurementFrame owner;
	
	MinceExcelExportTask(MinceMeasurementFrame owner, String filePath, MeasurementSetup6 measurement){
		super();
		this.owner = owner;
		this.filePath = filePath;
		this.measurement = measurement;
	}
	
	@Override
	protected final Object call() throws Exception {
		// Becomes false only in the outer or save catches. A WriteException while filling cells is
		// printed, and the workbook is still saved.
		boolean returnValue = true;
		
		try {
			WritableWorkbook workbook = Workbook.createWorkbook(new File(filePath));
			WritableSheet settingsSheet = workbook.createSheet("Settings", 0);
			// Only the first matrix of the most recent data set is exported. It is null when the
			// setup, its data sets or its matrices are missing or empty.
			Matrix data = null;
			Vector matrices = null;
			if (measurement != null) {
				if (measurement.getDataSets() != null) {
					if (measurement.getDataSets().size() > 0) {
						matrices = measurement.getDataSets().get(measurement.getDataSets().size() - 1).getMatrices();
						if (matrices.size() > 0) {
							data = (Matrix) matrices.get(0);
						}
					}
				}
			}
			// One sheet per run of the measurement
			ArrayList runSheets = new ArrayList();
			// Run sheets start at index 1, after Settings at index 0. For example, a counter of 3
			// gives sheets Run 1, Run 2 and Run 3.
			for (int i = 1; i <= measurement.getCounter(); i++) {
				runSheets.add(workbook.createSheet("Run " + i, i));
			}
			
			WritableCellFormat border = new WritableCellFormat();
			border.setBorder(Border.ALL, BorderLineStyle.THIN);
			border.setAlignment(Alignment.CENTRE);
			border.setVerticalAlignment(VerticalAlignment.CENTRE);
			
			try {
				settingsSheet.addCell(new Label(0, 0, "MeasurementData"));
				settingsSheet.addCell(new Label(0, 1, "Setup name:"));
				settingsSheet.addCell(new Label(1, 1, measurement.getName2()));
				settingsSheet.addCell(new Label(0, 2, "Start time:"));
				SimpleDateFormat sdf = new SimpleDateFormat(MinceMeasurementFrame.timestampPattern);
				settingsSheet.addCell(new Label(1, 2, sdf.format(measurement.getTimestamp())));
				settingsSheet.addCell(new Label(0, 4, "Setup configuration:"));
				settingsSheet.addCell(new Label(0, 5, "Anion:"));
				// The anion flag is written as the text "true" or "false", not as a numeric cell.
				if (measurement.getAnionType()) {
					settingsSheet.addCell(new Label(1, 5, "true"));
				} else {
					settingsSheet.addCell(new Label(1, 5, "false"));
				}
				settingsSheet.addCell(new Label(0, 6, "Injection voltage:"));
				settingsSheet.addCell(new Number(1, 6, measurement.getInjectionVoltage()));
				settingsSheet.addCell(new Label(0, 7, "Injection duration:"));
				settingsSheet.addCell(new Number(1, 7, measurement.getInjectionDuration()));
				settingsSheet.addCell(new Label(0, 8, "Separation voltage:"));
				settingsSheet.addCell(new Number(1, 8, measurement.getSeparationVoltage()));
				settingsSheet.addCell(new Label(0, 9, "Separation duration:"));
				settingsSheet.addCell(new Number(1, 9, measurement.getSeparationDuration()));
				settingsSheet.addCell(new Label(0, 10, "Repeat counter:"));
				settingsSheet.addCell(new Number(1, 10, measurement.getCounter()));
				settingsSheet.addCell(new Label(0, 12, "Chip comment:"));
				settingsSheet.addCell(new Label(1, 12, measurement.getChipComment()));
				settingsSheet.addCell(new Label(0, 13, "Backgroundbuffer comment:"));
				settingsSheet.addCell(new Label(1, 13, measurement.getBackgroundComment()));

				// Row 0 of every run sheet holds the column labels. The row counter is incremented
				// before each write, so data starts at row 1.
				int row = 0;
				String[] colLabels = data.getLabels();
				for (int col = 0; col < colLabels.length; col++) {
					for (int i = 0; i < runSheets.size(); i++) {
						((WritableSheet)runSheets.get(i)).addCell(new Label(col, 0, colLabels[col]));
					}
				}
				double[] oldData;
				double[] currentData;
				int sheetID = 0;
				if (data.getRowCount() > 0) {
					oldData = data.getRow(0);
					if (oldData.length > 0) {
						// Seeding with the first row's time means a negative first time does not
						// switch sheets. Example with times 0, 1, 2, -1, 0: rows 1 to 3 go to Run
						// 1, then -1 moves to Run 2 at row 1, and 0 follows at row 2.
						double lastTime = oldData[0];
						for (int i = 0; i < data.getRowCount(); i++) {
							row++;
							currentData = data.getRow(i);
							// An empty row writes nothing and keeps lastTime, but it still uses up
							// a row index.
							if (currentData.length > 0) {
								// A jump from non-negative to negative time starts the next run
								if (lastTime >= 0 && currentData[0] < 0) {
									sheetID++;
									row = 1;
								}
								lastTime = currentData[0];
							}
							for (int col = 0; col < currentData.length; col++) {
								((WritableSheet)runSheets.get(sheetID)).addCell(new Number(col, row, currentData[col]));
							}
						}
					}
				}
			} catch (WriteException e) {
				e.printStackTrace();
			}
			
			// Save
			try {
				// The workbook must be written before it is closed. A failure in either step makes
				// the result false.
				workbook.write();
				workbook.close();
			} catch (IOException  | WriteException e) {
				e.printStackTrace();
				returnValue = false;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			returnValue = false;
		} catch (WriteException e) {
			e.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}
	
	@Override
	protected final void succeeded() {
		super.succeeded();
		owner.mainWindowController.getProgressBar().progressProperty().unbind();
		owner.mainWindowController.getProgressBar().setProgress(0);
		// getValue is the Boolean returned by call, so errors caught inside call still arrive here
		// and show the failure text.
		owner.mainWindowController.getProgressLabel().setText(Boolean.FALSE.equals(getValue()) ? "Exporting data is failed." : "Exporting data is done");
	}
	
	@Override
	protected final void failed() {
		// This runs only when call throws something it does not catch itself. Unlike succeeded, it
		// leaves the progress value as it was.
		super.failed();
		MathDspUtils.printTimestamped("MimetasDataAnalyzer : Data Export is failed");
		owner.mainWindowController.getProgressBar().progressProperty().unbind();
		
		owner.mainWindowController.getProgressLabel().setText("Exporting data is failed.");
	}
	
	@Override
	protected final void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		owner.mainWindowController.getProgressBar().progressProperty().unbind();
	}
}
