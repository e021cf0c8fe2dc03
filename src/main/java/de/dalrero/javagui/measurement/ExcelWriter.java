/*
 * Writes a set of three-column matrices to a single sheet of a new Excel workbook using the jxl
 * library. Rows 0 and 1 hold the signal count and the timestamp. Each matrix gets its own
 * three-column block, side by side from row 2, holding name, description, size, a label row and
 * then one row per data row. saveMeasurement returns false on an I/O or jxl write error and true
 * otherwise. The constructor only reads the device view's data and keeps nothing.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public final class ExcelWriter
{
	public ExcelWriter(MainController controller)
	{
		controller.getMainWindow().getDeviceView().getData();
	}

	public static boolean saveMeasurement(String timeString, Matrix[] matrixToSave, String fileName)
	{
		int row=0,col=0;
		
		try
		{
			final WritableWorkbook w=Workbook.createWorkbook(new File(fileName));
			final WritableSheet s=w.createSheet("Measurement",0);
			
			
			s.addCell(new Label(0,row, "Signals"));
			s.addCell(new Number(1,row, matrixToSave.length));
			row++;
			s.addCell(new Label(0,row, "Timestamp"));
			s.addCell(new Label(1,row, timeString));
			row++;
			
			for(int i=0; i<matrixToSave.length; i++)
			{
				s.addCell(new Label(col,row, "Name"));
				s.addCell(new Label(col+1,row, matrixToSave[i].getName()));
				row++;
				s.addCell(new Label(col,row, "Description"));
				s.addCell(new Label(col+1,row, matrixToSave[i].getDescription()));
				row++;
				s.addCell(new Label(col,row, "Data"));
				// The size is written as columns x rows; for example, a 100-row, 3-column matrix
				// shows "3x100".
				s.addCell(new Label(col+1,row, matrixToSave[i].columnCount() + "x" + matrixToSave[i].getRowCount()));
				row++;
				
				// Each matrix needs at least three labels and three columns; only columns 0 to 2
				// are written.
				s.addCell(new Label(col  ,row, matrixToSave[i].getLabels()[0]));
				s.addCell(new Label(col+1,row, matrixToSave[i].getLabels()[1]));
				s.addCell(new Label(col+2,row, matrixToSave[i].getLabels()[2]));
				row++;
				for(int data=0; data<matrixToSave[i].getRowCount(); data++)
				{
					s.addCell(new Number(col  ,row, matrixToSave[i].getValue(data,0)));
					s.addCell(new Number(col+1,row, matrixToSave[i].getValue(data,1)));
					s.addCell(new Number(col+2,row, matrixToSave[i].getValue(data,2)));
					row++;
				}
				
				// every matrix starts below the header rows
				row=2;
				col+=3;
			}
			
			// Nothing reaches the file until write is called; close then releases the workbook.
			w.write();
			w.close();
		}
		catch (final IOException e)
		{
			return false;
		}
		catch (final RowsExceededException e)
		{
			return false;
		}
		catch (final WriteException e)
		{
			return false;
		}
		
		return true;
	}
}
