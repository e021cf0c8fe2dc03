/*
 * Holds a timelapse measurement plan: a list of queue arrays, each paired by index with a sequence
 * of MeasurementSetup2 entries, plus result bundles, a description, a folder name and a
 * calibration flag. writeTo and readFrom/parseSetup store and restore the plan as line-based text:
 * header, name, date, device, optional electrode board id, description, then each queue line
 * followed by its setups. After parsing, applyFirstChannelSettings derives the contact board type.
 * The counting and index methods flatten the plan into measurement numbers: queues in order, and
 * inside a queue all setups of one repetition before the next, with index 1 of each queue array as
 * its repetition count.
 */
package de.dalrero.mathdsp.mathdsp.datatypes.setup;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Device2;
import de.dalrero.mathdsp.hardware.DeviceFirmwareInfo;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.DataBundle;
import de.dalrero.mathdsp.utility.fx.FxUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/** @see BaseSetup */
public final class MeasurementSetupCollection extends BaseSetup implements Serializable
{
	/** Alternative prefix of the spectrum file names. */
	public static String rawDataName = "raw data";
	
	/**
	 * The setup sequences, one list of measurement setups per queue.
	 * An entry is null if the queue has no setups.
	 */
	private ArrayList<ArrayList<MeasurementSetup2>> setupSequences = new ArrayList<>();
	
	/**
	 * The timelapse queues. Index 1 of a queue holds its number of repetitions.
	 */
	private ArrayList<double[]> queues = new ArrayList<>();
	
	/**
	 * The result bundles.
	 */
	private ArrayList<DataBundle> results = new ArrayList<>();
	
	/**
	 * just a 'notes' string to add description for the setup. 
	 */
	private String description = "";
	
	/**
	 * flag to see whether we have a calibration measurement or regular measurement. 
	 */
	private boolean calibrationSetting = false;
	
	/**
	 * a foldername as a String.
	 */
	private String folderName = "";

	
	/** Primary constructor. */
	public MeasurementSetupCollection()
	{
		// The device stays null here; parseSetup fills it from the file's Device line.
		this.name = "";
		this.date = new Date();
	}
	
	/**
	 * Creates an empty setup for the given device.
	 * @param device
	 */
	public MeasurementSetupCollection( Device device )
	{
		this.device = device;
		this.name = "";
		this.date = new Date();
	}
	
	/** Copy constructor. */
	public MeasurementSetupCollection( MeasurementSetupCollection setup )
	{
		// primitives
		this.measurementMode = setup.getMeasurementMode();
		this.enabled = setup.isEnabled();
		
		// initialize
		this.name = new String(setup.name);
		// The device is copied only when present, so a copy of a device-less setup stays
		// device-less.
		if (setup.device != null)
			this.device = setup.device.copy();
		this.date = (Date) setup.date.clone();
		
		// copy
		setQueues( setup.queues );
		// Queues and setups are deep-copied through the setters; results, description, folder name
		// and calibration flag are not carried over and keep their defaults.
		setSetupSequences( setup.setupSequences );
	}
	
	public final String getDescription()
	{
		return description;
	}

	public final void setDescription( String des )
	{
		description = des;
	}

	public final ArrayList<ArrayList<MeasurementSetup2>> getSetupSequences()
	{
		return setupSequences;
	}
	
	public final ArrayList<DataBundle> getResults()
	{
		return results;
	}
	
	/** Getter method for the queues. */
	public final ArrayList<double[]> getQueues()
	{
		return queues;
	}

	@Override
	public final void setDate(long millis) 
	{
		date = new Date(millis);
	}
	
	/** Getter method for the results. */
	public final DataBundle getResult( int index )
	{
		return results.get(index);
	}

	/** Adds an empty DataBundle. */
	public final void addResult()
	{
		results.add( new DataBundle() );
	}

	/** Setter method for the queues; the arrays are copied. */
	public final void setQueues( ArrayList<double[]> queues )
	{
		this.queues.clear();
		for ( int i = 0; i < queues.size(); i++)
			this.queues.add( queues.get(i).clone() );
	}
	
	/** Setter method for the setups; the setups are copied. */
	public final void setSetupSequences( ArrayList<ArrayList<MeasurementSetup2>> setups )
	{
		setupSequences.clear();
		for ( int i=0; i< setups.size(); i++ )
		{
			if( setups.get(i)==null ) setupSequences.add(null);
			else
			{
				ArrayList<MeasurementSetup2> setup_copy = new ArrayList<>();
				for ( int j =0 ; j< setups.get(i).size(); j++ )
					if( setups.get(i).get(j)==null ) setup_copy.add(null);
					else
						setup_copy.add( new MeasurementSetup2( setups.get(i).get(j) ));
				setupSequences.add(setup_copy);
			}
		}
	}
	
	/** Checks the content of two setups. */
	public final boolean isSameAs( MeasurementSetupCollection setup )
	{
		return MeasurementSetupCollection.haveSameContent( this, setup );
	}
	
	/** Checks the content of two setups. */
	private static boolean haveSameContent( MeasurementSetupCollection setup1, MeasurementSetupCollection setup2 )
	{
		// A null sequence matches only a null sequence. The name, date and device are not
		// compared.
		if ( setup1 == setup2 ) return true;
		if ( setup2 == null ) return false;
		
		// Both size checks run before the element loops, so the loops can index setup2's lists
		// with setup1's indices.
		if ( setup1.queues.size() != setup2.queues.size() ) return false;
		if ( setup1.setupSequences.size() != setup2.setupSequences.size() ) return false;
		
		for ( int i = 0; i < setup1.queues.size(); i++ )
			if ( !MathUtil.arraysEqual( setup1.queues.get(i), setup2.queues.get(i) ) ) return false;
		
		for ( int i = 0; i < setup1.setupSequences.size(); i++ )
			if ( setup1.setupSequences.get(i) == null || setup2.setupSequences.get(i) == null )
			{
				if ( setup1.setupSequences.get(i) != setup2.setupSequences.get(i) ) return false;
			}
			else if ( setup1.setupSequences.get(i).size() != setup2.setupSequences.get(i).size() ) return false;
			else
				for ( int j = 0; j < setup1.setupSequences.get(i).size(); j++ )
				{
					if ( !MeasurementSetup2.isSameMeasurement(setup1.setupSequences.get(i).get(j),setup2.setupSequences.get(i).get(j)) )
						return false;
				}
			
		return true;
	}
	
	@Override
	public final void saveToFile( File file )
	{
		try
		{
			// writeTo only flushes, so the writer is closed here; an IOException is printed and
			// the file may be left partly written.
			BufferedWriter writer = new BufferedWriter( new FileWriter( file ) );
			writeTo( writer );
			writer.close();
		}
		catch ( IOException ex ) { ex.printStackTrace(); }
	}

	public final void writeTo( BufferedWriter writer )
	{
		try
		{
			// The line order written here is the order parseSetup reads back, so the two methods
			// must be changed together.
			writer.write( "Setup type: MeasurementSetupColl" );
			writer.newLine();
			writer.write( "Version: 1" );
			writer.newLine();
			
			writer.write( "Name: " + this.getName2() ); writer.newLine();
			writer.write( "Date: " + date.getTime() ); writer.newLine();
			// With no device the line stays "Device: " and only a message goes to stderr.
			writer.write( "Device: " );
			if (device!=null)	writer.write( device.getFirmwareInfo().toLongString() ); 
			else System.err.println("device is unknown in save method of measurementSetupColl");
			writer.newLine();
			
			// This line is written only for an OrganoPlateDevice with an identity; parseSetup
			// consumes it only when it finds this prefix.
			if ( device != null && device instanceof OrganoPlateDevice 
				&& ((OrganoPlateDevice)device).getDeviceIdentity() != null )
			{
				writer.write( "DeviceID ElectrodeBoard: " );
				writer.write( ((OrganoPlateDevice)device).getDeviceIdentity().toLongString() );
				writer.newLine();
			}
			
			writer.write("Description: " + this.description);
			writer.newLine();
			
			MeasurementSetupCollection current = this;
			ArrayList<double[] > queueList = current.queues;
			current = this;
			ArrayList<ArrayList<MeasurementSetup2>> setups = current.setupSequences;

			for ( int i = 0; i < queueList.size(); i++ )
			{
				String queueString = "";
				queueString = "Queue: ";
				// Values are joined with "; ", so a queue {0.0, 3.0} becomes "Queue: 0.0; 3.0".
				for ( int k = 0; k < queues.get(i).length; k++ ){
					queueString += queues.get(i)[k];
					if (k!= queues.get(i).length-1)
						queueString += "; ";
				}

				writer.write( queueString );
				writer.newLine();

				// A null sequence writes no setup lines; on reading, a queue with no setups comes
				// back as a null sequence.
				if( setups.get(i) == null ) continue;

				for ( int j = 0; j < setups.get(i).size(); j++ )
				{
					// A null entry fails the instanceof test and is only reported on stderr, not
					// written.
					if( setups.get(i).get(j) instanceof MeasurementSetup2 ) (setups.get(i).get(j)).writeTo(writer);
					else
						System.err.println("setup type is not implemented in save method for measurementSetupColl: "+setups.get(i).get(j));	
				}
			}

			// The writer is flushed but not closed, because the caller owns it.
			writer.flush();
		}
		catch ( IOException ex ) { ex.printStackTrace(); }
	}

	public static MeasurementSetupCollection readFrom( BufferedReader reader , Device connectedDevice )
	{
		MeasurementSetupCollection setup = null;
		try
		{
			// read file header
			String stringBuffer = reader.readLine();

			// The "Setup type" line is optional: if the first line already starts with "Version",
			// it is used directly.
			if (stringBuffer.startsWith("Setup type")) stringBuffer = reader.readLine();

			// For "Version: 1" the regex removes "Version:" and all whitespace, leaving "1"; any
			// other first content returns null.
			if (stringBuffer.startsWith("Version")) stringBuffer = stringBuffer.replaceAll("Version\\W|\\s", "");
			else return null;

			// Version v1
			// parse setup
			int version = Integer.parseInt( stringBuffer );
			// Only version 1 is parsed; other versions leave the result null.
			if ( version == 1 )
				setup = MeasurementSetupCollection.parseSetup( reader,connectedDevice );
		}
		catch ( FileNotFoundException ex ) { ex.printStackTrace(); }
		catch ( IOException ex ) { ex.printStackTrace(); }
		return setup;
	}
	
	/** Parses a setup object from the given reader. */
	private static MeasurementSetupCollection parseSetup( BufferedReader reader, Device connectedDevice )
	{
		MeasurementSetupCollection setup = new MeasurementSetupCollection();
		
		// copy connected device
		if(connectedDevice !=null ) setup.connectedDevice = connectedDevice.copy();

		// An IOException ends parsing silently; the setup filled so far still goes through
		// applyFirstChannelSettings and is returned.
		try
		{
			String stringBuffer = reader.readLine();

			// setup name
			if ( stringBuffer.startsWith("Name")) {
				// Strips the "Name: " prefix and every character not in FxUtils.allowedChars.
				String name = stringBuffer.replaceAll( "Name: "+"|"+"[^" + FxUtils.allowedChars + "]" , "" );
				setup.setName(name);
			}

			// setup date
			stringBuffer = reader.readLine();
			if ( stringBuffer.startsWith("Date") ){
				// "Date: 12345" becomes "12345", read as milliseconds since the epoch, as written
				// by writeTo.
				stringBuffer = stringBuffer.replaceAll("Date:\\W|\\s","" );
				setup.date = new Date( Long.parseLong(stringBuffer) );
			}

			stringBuffer = reader.readLine();
			if ( stringBuffer.startsWith("Device") ){
				// All whitespace is removed from the firmware string before the device is rebuilt
				// through Device2's handler.
				setup.device = new Device2( new DeviceFirmwareInfo( stringBuffer.replaceAll( "Device:\\W|\\s","" ) ) ).getHandler();
			}

			stringBuffer = reader.readLine();
			// The device type is checked first, so for other devices this line is taken as the
			// description line below.
			if ( setup.device != null && setup.device instanceof OrganoPlateDevice 
						&& stringBuffer.startsWith("DeviceID ElectrodeBoard: ") ){
				((OrganoPlateDevice)setup.device)
					.setDeviceIdentity( new DeviceFirmwareInfo( stringBuffer.replaceAll( "DeviceID ElectrodeBoard:\\W|\\s","" ) ) );
				stringBuffer = reader.readLine();
			}

			if ( stringBuffer.startsWith("Description")) {
				// Every occurrence of "Description: " is removed, not only the leading one.
				String s = stringBuffer.replaceAll( "Description: "  , "" );
				MeasurementSetupCollection m1 = setup;
				setup.description = s;
				stringBuffer = reader.readLine();
			}

			MeasurementSetup2 subSetup3 = null;

			// Starting at -1 means the first Queue line pushes nothing; each later Queue line
			// closes the sequence collected since the previous one, and the loop end closes the
			// last. Queue, Setup, Setup, Queue, Queue yields sequences [2 setups], null, null.
			int queueCount = -1;
			ArrayList<MeasurementSetup2> setupSequence = new ArrayList<>();

			while ( stringBuffer != null )
			{
				if( stringBuffer.startsWith( "Queue" )){
					stringBuffer = stringBuffer.replace( "Queue: ", "" );
					// Splitting "0.0; 3.0" on ";" gives " 3.0"; Double.parseDouble ignores the
					// leading space.
					String[] subStrings = stringBuffer.split(";");
					double[] queue = new double[subStrings.length];

					for ( int i = 0; i < queue.length; i++ )
						queue[i] = Double.parseDouble( subStrings[i]);

					setup.queues.add( queue );
					queueCount++;

					if (queueCount > 0 ){
						if( setupSequence.size()>0 ) {
							setup.setupSequences.add(setupSequence);
							setupSequence = new ArrayList<>();
						} else setup.setupSequences.add( null );
					}
				}
				else if (stringBuffer.startsWith("Setup") ){
					// substring(12) skips the twelve characters of "Setup type: ", so only lines
					// whose type text starts with "ISX3" are read as MeasurementSetup2.
					if ( stringBuffer.substring(12).startsWith("ISX3") )
						subSetup3 = MeasurementSetup2.readSetup( reader , connectedDevice == null ? null : connectedDevice.copy() );
					else
						System.err.println("load setup type in measurementSetupColl is not implemented: "+stringBuffer);

					// The setup read is appended to the sequence of the most recent Queue line.
					if ( subSetup3 != null) setupSequence.add( subSetup3 );
				}
				else
					System.err.println("setup structure is unknown");

				stringBuffer = reader.readLine();
			}

			if( setupSequence.size()>0 )
				setup.setupSequences.add(setupSequence);
			else setup.setupSequences.add(null);
		}
		catch ( IOException ex ) {}

		// This sets the contact board type only for an OrganoPlateDevice and skips null
		// sequences.
		applyFirstChannelSettings(setup);

		return setup;
	}
	
	/** Returns the number of setups of the given queue, 0 if it has none. */
	private int sequenceSize( int queueIndex )
	{
		// Callers loop over queues.size(), so setupSequences must hold at least one entry per
		// queue.
		return setupSequences.get(queueIndex) == null ? 0 : setupSequences.get(queueIndex).size();
	}
	
	/**
	 * Returns the total number of measurements over all queues.
	 * @return
	 */
	public final int countMeasurements()
	{
		int totalMeasurements = 0;
		// Each queue array needs at least two values, since index 1 is read. With repetitions 3
		// and 2 and sequence sizes 2 and 1, the total is 3*2 + 2*1 = 8.
		for ( int queueIndex = 0; queueIndex < queues.size(); queueIndex++ )
		{
			int measurementCount = sequenceSize(queueIndex);
			// Index 1 of each queue is its repetition count, truncated to int. A queue with a null
			// sequence counts as having no setups.
			totalMeasurements += (int)queues.get(queueIndex)[1] * measurementCount;
		}
		return totalMeasurements;
	}
	
	/**
	 * Returns the total number of spectrums over all queues.
	 * @return
	 */
	public final int countSpectrums()
	{
		int totalSpectrum = 0;
		for ( int queueIndex = 0; queueIndex < queues.size(); queueIndex++ )
		{
			int measurementCount = sequenceSize(queueIndex);
			int numOfspecs = 0;
			for ( int measurementIndex = 0; measurementIndex < measurementCount; measurementIndex++ )
			{
				// Each setup is read from a fresh copy, so the stored setups are not touched.
				MeasurementSetup2 setup3 = new MeasurementSetup2( setupSequences.get(queueIndex).get(measurementIndex) );
				// A setup with repeat 2 and 3 mux settings gives 6 spectra, doubled to 12 unless
				// its measurement mode is 2; the sum is then multiplied by the queue's
				// repetitions.
				long numberOfRepeats = (long)setup3.getRepeat()*setup3.getMuxSettings().size();
				if( setup3.getMeasurementMode()!=2) numberOfRepeats = 2*numberOfRepeats;
				numOfspecs += numberOfRepeats;
			}
			totalSpectrum += (int)queues.get(queueIndex)[1] * numOfspecs;
		}
		return totalSpectrum;
	}
	
	public final String getFolderName()
	{
		return folderName;
	}

	public final void setFolderName( String folderName ) 
	{
		this.folderName = folderName;
	}

	public final boolean getCalibrationSetting()
	{
		return calibrationSetting;
	}
	
	public final void setCalibrationSetting(boolean isCalibrationSetting)
	{
		this.calibrationSetting = isCalibrationSetting;
	}

	public final int[][] getMeasurementIndices()
	{
		int[][] measurementIndices = new int[queues.size()][];
		
		int totalMeasurements = 0;
		for ( int timplapse = 0; timplapse < measurementIndices.length; timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			// Each queue gets a consecutive block; with repetitions 3 and 2 and sizes 2 and 1,
			// queue 0 gets 0..5 and queue 1 gets 6 and 7.
			measurementIndices[timplapse] = new int[measurementRepeat * measurementCount];
			
			for ( int i = 0; i < measurementIndices[timplapse].length; i++)
				measurementIndices[timplapse][i] = i + totalMeasurements;
			
			totalMeasurements += measurementRepeat * measurementCount;
		}
		return measurementIndices;
	}
	
	public final int[][] getMeasurementChannels()
	{
		int[][] measurementsToChannels = new int[countMeasurements()][];
		
		int totalMeasurements = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			
			for ( int k = 0; k < measurementCount; k++ )
			{
				MeasurementSetup2 measurementSetup = setupSequences.get(timplapse).get(k);
				// The first value of each port setting is taken as the channel number.
				Vector<Integer[]> exportChannels = measurementSetup.getPortSettings();
				int[] channels = new int[exportChannels.size()];
				for ( int i = 0; i < channels.length; i++ )
					channels[i] = exportChannels.get(i)[0];
				
				// Within a queue, entry k of repetition j sits at offset + k + j * count, so with
				// 2 setups, setup 1 in repetition 2 is offset + 5. The same channel array is
				// stored for every repetition of a setup.
				for ( int j = 0; j < measurementRepeat; j++ )
					measurementsToChannels[totalMeasurements + k + j * measurementCount] = channels;
			}
			
			totalMeasurements += measurementRepeat * measurementCount;
		}
		return measurementsToChannels;
	}
	
	public final int[][] getMeasurementCoordinates()
	{
		int[][] measurements = new int[countMeasurements()][];
		
		int totalMeasurements = 0;
		int totalmeasurementRepeat = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			
			for ( int k = 0; k < measurementCount; k++ )
			{
				for ( int j = 0; j < measurementRepeat; j++ )
				{
					measurements[totalMeasurements + k + j * measurementCount] = new int[4];
					measurements[totalMeasurements + k + j * measurementCount][0] = timplapse;
					measurements[totalMeasurements + k + j * measurementCount][1] = k;
					measurements[totalMeasurements + k + j * measurementCount][2] = j;
					// Entries are queue, setup index, repetition within the queue, and global
					// timepoint; with a first queue of 3 repetitions, repetition 1 of the second
					// queue is timepoint 4.
					measurements[totalMeasurements + k + j * measurementCount][3] = j + totalmeasurementRepeat;
				}
			}
			totalmeasurementRepeat += measurementRepeat;
			totalMeasurements += measurementRepeat * measurementCount;
		}
		return measurements;
	}
	
	/**
	 * Each repetition of a queue is one timepoint; repetitions 3 and 2 give 5.
	 */
	public final int countTimepoints()
	{
		int totalmeasurementRepeat = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementRepeat = (int)queues.get(timplapse)[1];
			totalmeasurementRepeat += measurementRepeat;
		}
		return totalmeasurementRepeat;
	}
	
	public final int[][] getTimepointMeasurementIndices()
	{
		int totalmeasurementRepeat = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementRepeat = (int)queues.get(timplapse)[1];
			totalmeasurementRepeat += measurementRepeat;
		}
		
		int[][] measureindiciesForTimepoints = new int[totalmeasurementRepeat][];
		
		totalmeasurementRepeat = 0;
		int measurementIndex = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			
			for ( int i = 0; i < measurementRepeat; i++ )
			{
				// Rows follow the repetition-major order; with sizes 2 and 1 and repetitions 3 and
				// 2, timepoint 0 holds [0, 1], timepoint 3 holds [6] and timepoint 4 holds [7].
				measureindiciesForTimepoints[i+totalmeasurementRepeat] = new int[measurementCount];
				for ( int k = 0; k < measurementCount; k++ )
				{
					measureindiciesForTimepoints[i+totalmeasurementRepeat][k] = measurementIndex;
					measurementIndex++;
				}
			}
			totalmeasurementRepeat +=measurementRepeat;
		}
		
		return measureindiciesForTimepoints;
	}
	
	/**
	 * Returns the time index of each measurement index.
	 * @return
	 */
	public final int[] getTimepointIndices()
	{
		int totalmeasurementRepeat = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementRepeat = (int)queues.get(timplapse)[1];
			totalmeasurementRepeat += measurementRepeat;
		}
		
		int[][] measureindiciesForTimepoints = new int[totalmeasurementRepeat][];
		int[] timepointIndiciesForMeasureindicies = new int[countMeasurements()];
		
		totalmeasurementRepeat = 0;
		int measurementIndex = 0;
		for ( int timplapse = 0; timplapse < queues.size(); timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			
			for ( int i = 0; i < measurementRepeat; i++ )
			{
				measureindiciesForTimepoints[i+totalmeasurementRepeat] = new int[measurementCount];
				for ( int k = 0; k < measurementCount; k++ )
				{
					measureindiciesForTimepoints[i+totalmeasurementRepeat][k] = measurementIndex;
					// This is the inverse mapping; in the same example measurement 5 maps to
					// timepoint 2.
					timepointIndiciesForMeasureindicies[measurementIndex] = i+totalmeasurementRepeat;
					measurementIndex++;
				}
			}
			totalmeasurementRepeat +=measurementRepeat;
		}
		return timepointIndiciesForMeasureindicies;
	}

	public static String getSpectrumFileName( int[] indices, String path )
	{
		String name = "";
		
		name = buildSpectrumFileName(indices, path, "setup" );
		// The path is joined by plain concatenation, so it must end with a separator; the raw data
		// name is returned without checking that it exists.
		if ( new File(path+name).exists() ) return name;
		
		name = buildSpectrumFileName(indices, path, MeasurementSetupCollection.rawDataName );
		return name;
	}
	
	private static String buildSpectrumFileName(int[] indices, String path, String startString)
	{
		String name = startString;
		
		// Queue and measure are shown 1-based; indices {0, 1, 0} give
		// "setup_1_queue1_measure2.spec".
		if( indices[2]==0 )
			name += "_1_queue" + (indices[0]+1) + "_measure" + (indices[1]+1) + ".spec";
		else {
			name += "_1_queue" + (indices[0]+1) + "_measure" + (indices[1]+1) + "_" + (indices[2]) + ".spec";
			// For {0, 1, 2} the name ending "_measure2_2.spec" is tried first, and
			// "_measure2_3.spec" is used unchecked if it is not on disk.
			if ( !new File(path+name).exists() ) name = startString + "_1_queue" +(indices[0]+1) + "_measure" + (indices[1]+1)+ "_" + (indices[2]+1) + ".spec";
		}
		return name;
	}

	public final int getMeasurementIndex( int timpelapseIndex, int setupIndex, int repeatIndex, boolean isOverlapChannelsForDifferentSetup)
	{
		int totalMeasurements = 0;
		for ( int timplapse = 0; timplapse < timpelapseIndex; timplapse++ )
		{
			int measurementCount = sequenceSize(timplapse);
			int measurementRepeat = (int)queues.get(timplapse)[1];
			// With the flag, only repetitions are counted and setupIndex is ignored, so the result
			// is the global timepoint: a first queue of 3 repetitions and repeatIndex 1 give 4.
			if(isOverlapChannelsForDifferentSetup)
				totalMeasurements += measurementRepeat;
			else totalMeasurements += measurementRepeat * measurementCount;
		}
		int measurementCount = sequenceSize(timpelapseIndex);
		if(isOverlapChannelsForDifferentSetup)
			totalMeasurements +=repeatIndex;
		else totalMeasurements += measurementCount*repeatIndex+setupIndex;
		return totalMeasurements;
	}
	
	/**
	 * If no contact board type is set (-1), it is set by name from the first
	 * mux setting of the first setup that has one.
	 */
	public static void applyFirstChannelSettings( MeasurementSetupCollection setup )
	{
		MeasurementSetupCollection m1 = setup;
		ArrayList<ArrayList<MeasurementSetup2>> setups = setup.setupSequences;
		for( int i=0; i<setups.size(); i++ )
		{
			// This stops as soon as a contact board type is set, so only the first setup with mux
			// settings decides it. The device is checked to be an OrganoPlateDevice before the cast.
			if(!(setup.getDevice() instanceof OrganoPlateDevice) || ((OrganoPlateDevice) setup.getDevice()).getTypeContactBoard()!=-1) break;
			
			for ( int j=0;j<setup.sequenceSize(i);j++ )
			{
				if(((OrganoPlateDevice) setup.getDevice()).getTypeContactBoard()!=-1) break;
				
				Vector channelSettings;
				// The first mux setting is cast to String, so it must hold a contact board name.
				if( setup.getDevice() instanceof OrganoPlateDevice &&
						setups.get(i).get(j) != null && setups.get(i).get(j) instanceof MeasurementSetup2 &&
						( channelSettings = ( setups.get(i).get(j))
							.getMuxSettings() ) !=null && channelSettings.size()>0)
									((OrganoPlateDevice) setup.getDevice())
										.setTypeContactBoardByName((String) channelSettings.get(0));
			}
		}
	}
}
