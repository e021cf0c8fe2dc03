package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.io.CsvWriter;
import de.dalrero.mathdsp.utility.CsvReader;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Bio-impedance measurement consisting of frequency blocks, which can be
 * loaded from and saved to CSV files.
 * 
 *
 */
public class BioImpMeasurement extends SpectrumBase implements Transferable, Cloneable 
{
		public String name;
		@SuppressWarnings("hiding") public Vector<FrequencyBlock> series;
		public static DataFlavor flavor = 
			new DataFlavor(BioImpMeasurement.class, "BioImpMeasurementFlavor");
		
		public BioImpMeasurement(String name)
		{
			this.name = name;
			this.date = new Date();
			this.series = new Vector<FrequencyBlock>();
		}
		

		/**
		 * Adds a block to the end of the series
		 * 
		 * @param differenceSignalFrequency
		 * @param sampleFrequency
		 * @param inaGain
		 * @param vgaGaindb
		 * @param numberOfValues
		 * @param v
		 */
		public final void addBlock(double differenceSignalFrequency, double sampleFrequency, int inaGain, double vgaGaindb, int numberOfValues, Vector<Double> v)
		{
			this.series.addElement(new FrequencyBlock(differenceSignalFrequency,
					sampleFrequency, inaGain, vgaGaindb, numberOfValues, v));
		}
		
		public static BioImpMeasurement load(File file)
		{
			BioImpMeasurement spec = new BioImpMeasurement(file.getName());
			
			
			try {
				CsvReader reader = new CsvReader(new FileReader(file), ',');
				
				String nextLine[];
				// initialize with negative values, so that the first data line
				// starts a new block
				double differenceSignalFrequency = -1.0;
				double sampleFrequency = -1.0;
				double vgaGaindb = -1.0;
				double inaGain = -1.0;
				// first line contains the file spec version
				if	((nextLine = reader.readNext()).length != 1) {
					return null;
				}
				int fileSpecVersion = Integer.parseInt(nextLine[0]);
				
				// Only version 2 stores a date, on the second line; in other versions the data
				// starts there.
				if (fileSpecVersion == 2) {
					nextLine = reader.readNext();
					spec.date = new Date(nextLine[0].replaceFirst("Date: ", ""));
				}
				
				while ((nextLine = reader.readNext()) != null) {
					// lines with one empty item are used as separator between blocks
					if (nextLine.length == 1) {
						differenceSignalFrequency = -1.0;
						continue;
					}
					double differenceSignalFrequencyTemp = Double.parseDouble(nextLine[0]);
					double sampleFrequencyTemp = Double.parseDouble(nextLine[1]);
					double vgaGaindbTemp = Double.parseDouble(nextLine[3]);
					// Column order in the file is difference frequency, sample frequency, value,
					// VGA gain, INA gain.
					double inaGainTemp = Integer.parseInt(nextLine[4]);
					// A new block starts whenever any of the four settings differs from the
					// previous line; equal settings append to the current block.
					if (!(differenceSignalFrequencyTemp == differenceSignalFrequency 
							&& sampleFrequencyTemp == sampleFrequency 
							&& inaGainTemp == inaGain 
							&& vgaGaindbTemp == vgaGaindb)) {
						// other entries in the line differ to previous line
						// create a new block
						differenceSignalFrequency = differenceSignalFrequencyTemp;
						sampleFrequency = sampleFrequencyTemp;
						vgaGaindb = vgaGaindbTemp;
						inaGain = inaGainTemp;
						spec.addBlock(Double.parseDouble(nextLine[0]), Double.parseDouble(nextLine[1]), 
								Integer.parseInt(nextLine[4]), Double.parseDouble(nextLine[3]), 
								0, new Vector<Double>());
					}
					spec.series.lastElement().numberOfValues++;
					spec.series.lastElement().values.addElement(Double.parseDouble(nextLine[2]));
				}

				reader.close();
		
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				// A malformed number aborts the load with null, while I/O errors only print and
				// return whatever was read so far.
				return null;
			}
			for (int i = 0; i< spec.series.size(); i++) {
				spec.series.get(i).calculateTimes();
			}
			return spec;
		}
			
		public final void save(final File file, final JProgressBar progressBar)
		{
			int itemsToWrite = 0;
			for (int i = 0; i< series.size(); i++) {
				itemsToWrite += series.get(i).numberOfValues;
			}
			final int total = itemsToWrite;
			
			SwingWorker worker = new SwingWorker() {
			
					private Void writeSeries() throws Exception
					{
						try {
							CsvWriter writer = new CsvWriter(new FileWriter(file), ',','\0');

							int added = 0;
							// The version written depends on the date: version 2 with a date line,
							// version 1 without, matching what load expects.
							if (date != null) {
								// write version information and date
								writer.writeNext(new String[]{"2"});
								writer.writeNext(new String[]{"Date: "+date.toGMTString()});
							}
							else {
								writer.writeNext(new String[]{"1"});
							}

							for (int i = 0; i< series.size(); i++) {

								for (int j = 0; j< series.get(i).values.size(); j++) {

									setProgress((int)(((double)added/(double)total)*100));
									String[] stringToWrite = {
											""+series.get(i).differenceSignalFrequency, 
											""+series.get(i).sampleFrequency, 
											""+series.get(i).values.get(j),							
											""+series.get(i).vgaGaindb,
											""+series.get(i).inaGain
											};

									writer.writeNext(stringToWrite);
								
									added++;
								}
								// write an empty line, except the last block ends without a new line
								if (i < series.size() - 1) {
									writer.writeNext(new String[]{});
								}
							}
							setProgress(100);
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected final Object doInBackground() throws Exception {
						return writeSeries();
					}
			};
			
			if (progressBar != null) {
				worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public final void propertyChange(PropertyChangeEvent evt) {
					// Property names from SwingWorker are interned constants, which this reference
					// comparison relies on.
					if ("progress" == evt.getPropertyName() ) {
			            int progress = (Integer) evt.getNewValue();
			            progressBar.setValue(progress);
			        } 
				}
			});
			}
			worker.execute();
		}
		
		/**
		 * Calculates the times at which the samples in the series were taken
		 * 
		 * @return an array with the times in seconds
		 */
		public final double[] getTimes()
		{
			int allItems = 0;
			for (int i = 0; i< series.size(); i++) {
				allItems += series.get(i).numberOfValues;
			}
			double[] time = new double[allItems];
			int arrayPos = 0;
			double zero = 0;
			for (int i = 0; i< series.size(); i++) {
				for (int j=0; j<series.get(i).numberOfValues; j++ )
				{
					time[arrayPos]= zero + series.get(i).times.get(j);
					arrayPos++;
				}
				if ((i + 1) < series.size()) {
					// Each following block starts one sample period of its own sample frequency
					// after the last time of the previous block, so times increase across blocks.
					zero = time[arrayPos - 1] + 1 / series.get(i + 1).sampleFrequency;
				}
			}
			return time;
		}
		
		
		/**
		 * Returns all values in series as simple array
		 * 
		 * @return values as array
		 */
		public final double[] getValues()
		{
			int itemsToWrite = 0;
			for (int i = 0; i < this.series.size(); i++) {
				itemsToWrite += series.get(i).numberOfValues;
			}
			double[] values = new double[itemsToWrite];
			int startIdx = 0;
			for (int i = 0; i < series.size(); i++) {
				for (int j = 0; j < series.get(i).numberOfValues; j++) {
					values[startIdx + j] = series.get(i).values.get(j);
				}
				startIdx += series.get(i).numberOfValues;
			}
			return values;
		}

        @Override
        public String toString()
        {
        	return this.name;
        }

        /**
         * Created a {@link Signal} object containing sampling time and value
         * info from the BioImpMeasurement.
         * 
         * @return New signal object
         */
        public final Signal toSignal()
        {
        	return new Signal(this.getTimes(), this.getValues());
        }
        
        @Override
        public Object getTransferData(DataFlavor requestedFlavor)
        		throws UnsupportedFlavorException, IOException 
        {
        	if ( requestedFlavor == flavor) {
        		return this;
        	} else {
        		throw new UnsupportedFlavorException(requestedFlavor);
        	}
        }


        @Override
        public DataFlavor[] getTransferDataFlavors() 
        {
           return new DataFlavor[] {flavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor requestedFlavor) 
        {
            if (requestedFlavor == flavor) {
                return true;
            } else {
                return false;
            } 
        }
        
        @Override
		public Object clone() throws CloneNotSupportedException{
        	//Deep copy
        	BioImpMeasurement spectrum = new BioImpMeasurement(this.name);
           	// The date object is shared with the copy; only the blocks are copied.
           	spectrum.date = this.date;
           	Vector<FrequencyBlock> series = new Vector<FrequencyBlock>(this.series.size());
           	for (int i = 0; i < this.series.size(); i++) {
           		series.addElement(this.series.get(i).copy());
           	}
           	spectrum.series = series;
        	return spectrum;
        }
}
