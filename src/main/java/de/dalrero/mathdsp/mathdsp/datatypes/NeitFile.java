/*
 * Writes measurement files in a text or binary form and reads them back into signals and a matrix.
 * The constructor picks the form from the setup's linked flag, opens the single output and writes
 * optional aux and time header records. writeData and writeRecord then append records to whichever
 * output is open, and close ends the file. readNeitFile reads either form record by record through
 * FrameIo and handles each record by its keyword or numeric tag. A dialog asks once per kind which
 * channels to keep, and the kept channels become signals.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import de.dalrero.mathdsp.io.FrameIo;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class NeitFile {
	/**
	 * Text output; at most one of this and eitFileBinaryOutput is non-null, and every write method
	 * picks the format by testing this field for null.
	 */
	private BufferedWriter eitFileWriter;
	
	/**
	 * Reader state is static and reset at the start of every readNeitFile call, so all reads share
	 * these two fields.
	 */
	private static BufferedReader eitFileReader;
	private static DataInputStream eitFileBinaryInput;
	/**
	 * 16 KiB buffer, used both when writing and when reading the binary form.
	 */
	private static int BUFFER_SIZE= 16*1024;
	
	private DataOutputStream eitFileBinaryOutput;
	private MeasurementSetup3 setup;
	private long starttime;
	/**
	 * True from construction until writeRecord has written the EIT header once.
	 */
	private boolean headerPending;

	
	/**
	 * With a null filename neither output is opened, so later writes get two null targets and
	 * close closes nothing.
	 */
	public NeitFile(String filename, MeasurementSetup3 setup, long starttime) {
		this.eitFileWriter= null;
		this.headerPending= true;
		this.eitFileBinaryOutput= null;
		this.setup= setup;
		this.starttime= starttime;
		
		//if filename given and not linked, open the text file
		if(filename!=null && !setup.isLinkedFlag()){
			try {
				File ouputfile = new File(filename);
				// createNewFile only reports whether the file existed; FileWriter then truncates
				// an existing file anyway, so old content is replaced.
				ouputfile.createNewFile();
				this.eitFileWriter= new BufferedWriter(new FileWriter(ouputfile));
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}	
		//if filename given and linked, open the binary file
		else if(filename!=null && setup.isLinkedFlag()){
			try {
				// The binary name is the given name plus "b", e.g. "run.neit" becomes "run.neitb",
				// the suffix readNeitFile uses to pick the binary reader.
				this.eitFileBinaryOutput= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(filename+"b")), BUFFER_SIZE));
			} catch (IOException e1) {
				MathDspUtils.printTimestamped("IOException in openBufferedOutputStream "+ e1.toString());
			}
		}
		// Header records come before any data record, aux before time, because the reader needs
		// the rates before it can time the samples.
		if(this.setup.isAuxDataEnabled()){
			if(this.eitFileWriter!=null){
				FrameIo.writeString("AUXDataHeader: "+this.setup.getDataRate(), this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeNewLine(this.eitFileWriter, this.eitFileBinaryOutput);
			}
			else{
				// Each binary record opens and closes with the same tag byte (0x01 here), and the
				// rate is narrowed from double to float.
				FrameIo.writeByte((byte)0x01, this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeByte((byte)4, this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeFloat((float)this.setup.getDataRate(), this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeByte((byte)1, this.eitFileWriter, this.eitFileBinaryOutput);
			}
		}
		if(this.setup.isTimeDataEnabled()){
			if(this.eitFileWriter!=null){
				FrameIo.writeString("TimeDataHeader: "+this.setup.getDataRate(), this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeNewLine(this.eitFileWriter, this.eitFileBinaryOutput);
			}
			else{
				// Same framing as the aux header, with tag 0x03.
				FrameIo.writeByte((byte)0x03, this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeByte((byte)4, this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeFloat((float)this.setup.getDataRate(), this.eitFileWriter, this.eitFileBinaryOutput);
				FrameIo.writeByte((byte)3, this.eitFileWriter, this.eitFileBinaryOutput);
			}
		}
	}
	/**
	* Method to close the nEit output file.
	*/
	public final void close(){
		// Which stream gets closed depends only on whether the text writer exists; with neither
		// open nothing is closed.
		if(this.eitFileWriter==null){
			if(this.eitFileBinaryOutput==null)
				return;
			try {
				this.eitFileBinaryOutput.flush();
				this.eitFileBinaryOutput.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		else{
			try {
				this.eitFileWriter.flush();
				this.eitFileWriter.close();
			}
			catch(IOException e2){
				e2.printStackTrace();
			}
		}
	}
	/**
	 * Appends one aux or time data record whose kind is given by values[0]: 1 means aux, 2 means
	 * time.
	 */
	public final void writeData(double[] values){
		double data= 0;
		
		// Only arrays with more than one value get a kind prefix; a single-value array is written
		// bare and ends with the time-data tag in binary form.
		if(values.length>1){
			data= values[0];
			if(data==1){
				if(this.eitFileWriter!=null)
					FrameIo.writeString("AUXData: ", this.eitFileWriter, this.eitFileBinaryOutput);
				else{
					FrameIo.writeByte((byte)0x02, this.eitFileWriter, this.eitFileBinaryOutput);
					FrameIo.writeByte((byte)32, this.eitFileWriter, this.eitFileBinaryOutput);
				}
			}
			else if(data==2){
				if(this.eitFileWriter!=null)
					FrameIo.writeString("TimeData: ", this.eitFileWriter, this.eitFileBinaryOutput);
				else{
					FrameIo.writeByte((byte)0x04, this.eitFileWriter, this.eitFileBinaryOutput);
					FrameIo.writeByte((byte)-128, this.eitFileWriter, this.eitFileBinaryOutput);
				}
			}
			else{
				// Any other first value drops the whole record, so nothing at all is written for
				// it.
				System.err.println("data typ unknown - data not added in nEit file: "+Arrays.toString(values));
				return;
			}
		}
		// The kind value in values[0] is written too, as the first of the doubles.
		FrameIo.writeDoubles(values, this.eitFileWriter, this.eitFileBinaryOutput);
		
		if(this.eitFileWriter!=null)
			FrameIo.writeNewLine(this.eitFileWriter, this.eitFileBinaryOutput);
		else{
			// Binary records close with the tag they opened with; any first value other than 1
			// closes with 0x04.
			if(values[0]==1)
				FrameIo.writeByte((byte)0x02, this.eitFileWriter, this.eitFileBinaryOutput);
			else
				FrameIo.writeByte((byte)0x04, this.eitFileWriter, this.eitFileBinaryOutput);
		}
	}
	/**
	 * Writes EIT data in nEIT format.
	 * 
	 * <p>The header of the EIT data is written once, before the first record.</p>
	 */
	public final void writeRecord(EitData eitData) {
		// The header comes from the first record passed in; headers of later records are never
		// written.
		if(this.headerPending){
			eitData.writeHeader(this.eitFileWriter, this.eitFileBinaryOutput);
			this.headerPending= false;
		}
		// Every record gets the start time given to the constructor.
		eitData.writeData(this.starttime, this.eitFileWriter, this.eitFileBinaryOutput);
	}
	/**
	 * Reads nEit file and returns data objects.
	 * 
	 * <p>
	 * First data object is list of signals (selected time data channels followed by selected eit channels).<br/>
	 * Second data object is list of eit data objects.<br/>
	 * Third data object is a matrix (aux Data) with the time in the first column.
	 * </p>
	 * 
	 * @param filename Path to nEit file to read
	 * @return the data objects or null if the file could not be read
	 */
	public static Object[] readNeitFile(String filename){
		Matrix auxData= null;
		ArrayList mSignals= new ArrayList();
		ArrayList eitData= new ArrayList();
		
		int eitFileVersion= 0;
		int f_count= 0;
		int inject0= 0;
		int inject1= 0;
		double freq[]= null;
		Complex phaseCorrector[]= null;
		double timedataTime= 0;
		double auxdataTime= 0;
		// -1 marks that no EitData record has been read yet; the first record's time becomes the
		// zero point.
		long starttime= -1;
		double auxdataFrequency= Double.NaN;
		double timedataFrequency= Double.NaN;
		String headerLine= "";
		double[] tmpValues= null;
		String[] tmpLabel;
		ArrayList neitChannels= new ArrayList(); //filled by selectChannels method
		ArrayList eitSignals= new ArrayList(); //filled by selectChannels method
		ArrayList timedataChannels= new ArrayList();
		boolean timedataSelected= false;
		boolean eitSelected= false;
		boolean firstEitChannels = false;
		// set when eit data lines carry a channel group prefix
		boolean channelsSelected= false;
		// Cleared so a failed earlier call leaves no stream behind for the close at the end.
		eitFileBinaryInput= null;
		eitFileReader= null;
		
		try{
			File eitfile= new File(filename);
			// use binary format
			if(filename.toLowerCase().endsWith(".neitb")){
				// The binary reader is used only for names ending in ".neitb" in any case; every
				// other name is read as text.
				eitFileBinaryInput= new DataInputStream(new BufferedInputStream(new FileInputStream(eitfile), BUFFER_SIZE));
			}
		
			//use ascii format
			else{
				eitFileReader= new BufferedReader(new FileReader(eitfile));
			}
			String label= "";
			String[] filenameTmp;
			// Text after "Inj" up to the first dot becomes a suffix on the matrix and signal
			// names, e.g. "measInj3.neit" gives "_3".
			if((filenameTmp= eitfile.getName().split("Inj"))!=null){
				if(filenameTmp.length>1){
					label+= "_"+ filenameTmp[1].substring(0, filenameTmp[1].indexOf("."));
				}
			}
			// Reading stops at the end of input or at the first empty line; each branch accepts
			// the text keyword or the numeric tag plus a space.
			while((headerLine= FrameIo.readLine(eitFileReader, eitFileBinaryInput))!=null && !headerLine.isEmpty()){
				/***************************************************************************************
				 *          AUXDataHeader:                                                             *
				 ***************************************************************************************/
				if(headerLine.startsWith("AUXDataHeader:") || headerLine.startsWith("1 ")){
					headerLine= headerLine.startsWith("AUXDataHeader:") ? headerLine.replace("AUXDataHeader: ", ""): headerLine.replaceFirst("1 ", "");
					// A missing or later header leaves the rate at NaN, which makes every aux time
					// NaN.
					auxdataFrequency= Double.parseDouble(headerLine);
				}
				/***************************************************************************************
				 *          TimeDataHeader:                                                            *
				 ***************************************************************************************/
				else if(headerLine.startsWith("TimeDataHeader:") || headerLine.startsWith("3 ")){
					headerLine= headerLine.startsWith("TimeDataHeader:") ? headerLine.replace("TimeDataHeader: ", ""): headerLine.replaceFirst("3 ", "");
					timedataFrequency= Double.parseDouble(headerLine);
				}
				/****************************************************************************************************
				 *          AUXData:                                                                                *
				 ***************************************************************************************************/
				else if(headerLine.startsWith("AUXData:") || headerLine.startsWith("2 ")){
					headerLine= headerLine.startsWith("AUXData:") ? headerLine.replace("AUXData: ", ""):  headerLine.replaceFirst("2 ", "");
					tmpValues= parseValues(headerLine);
					int c= 0;
					// The first aux line fixes the column count: its values plus a leading time
					// column, labelled "t [ms]", "Ch1" to "ChN".
					if(auxData==null){
						auxData= new Matrix(0, tmpValues.length+1);
						auxData.setName("AUXdata"+label);
						auxData.setCapacity(1000);
						tmpLabel= new String[tmpValues.length+1];
						tmpLabel[c++]= "t [ms]";
						for(int i=1; i<tmpLabel.length; i++){
							tmpLabel[c++]= "Ch"+i;
						}
						auxData.setLabels(tmpLabel);
					}
					// Times are in ms and advance before the row is stored, so at 50 Hz the first
					// row is at 20 ms, not 0.
					auxdataTime+= 1000/auxdataFrequency;
					auxData.setRow(auxData.getRowCount(), withTime(auxdataTime, tmpValues));
				}
				/****************************************************************************************************
				 *          TimeData:                                                                               *
				 ***************************************************************************************************/
				else if(headerLine.startsWith("TimeData:") || headerLine.startsWith("4 ")){
					headerLine= headerLine.startsWith("TimeData:") ? headerLine.replace("TimeData: ", ""):  headerLine.replaceFirst("4 ", "");
					tmpValues= parseValues(headerLine);
					// Lines with a single value are skipped; the channel dialog is shown only
					// once, and after it is confirmed later lines reuse the same selection.
					if(tmpValues.length>1){
						if(timedataSelected || (timedataSelected= selectChannels(eitfile.getName(), label, timedataChannels, mSignals, tmpValues.length, true))){
							// Sample i of signal k takes the value at the k-th chosen index; at
							// 1000 Hz successive samples are 1, 2, 3 ms apart.
							timedataTime+= 1000/timedataFrequency;
							for(int i=0; i<mSignals.size(); i++){
								((Signal)mSignals.get(i)).addSample(timedataTime, tmpValues[((Integer)timedataChannels.get(i)).intValue()]);
							}
						}
						else{
							// channel selection cancelled: stop reading
							break;
						}
					}
				}
				/********************************************************************************************************
				 *          EitHeader:                                                                                  *
				 ********************************************************************************************************/
				else if(headerLine.startsWith("EitHeader:") || headerLine.startsWith("5 ")){
					headerLine= headerLine.startsWith("EitHeader:") ? headerLine.replace("EitHeader: ", ""):  headerLine.replaceFirst("5 ", "");
					tmpValues= parseValues(headerLine);
					// A short header is skipped, so following EitData lines are rejected until a
					// valid header arrives.
					if(tmpValues.length<9){
						System.err.println("Eit data header has not enough data.");
						continue;
					}
					eitFileVersion= 2;
					int c= 0;
					// Layout: fmin, fmax, scale, frequency count, three ignored values, then the
					// two inject values (indices 7 and 8 in a 9-value header).
					double eitFmin= tmpValues[c++];
					double eitFmax= tmpValues[c++];
					int eitFscale= (int)tmpValues[c++];
					f_count= (int)tmpValues[c++];
					c++;//skip unused header value
					c++;//skip unused header value
					c++;//skip unused header value
					// a longer header has five more values before the inject pattern
					if(tmpValues.length>9){
						c++;
						c++;
						c++;
						c++;
						c++;
					}
					inject0= (int)tmpValues[c++];
					inject1= (int)tmpValues[c++];
					// The frequency base and phase corrector from the latest header are used for
					// every following EitData line.
					freq= EitData.computeFreqBase(eitFmin, eitFmax, f_count, eitFscale);
					phaseCorrector= EitData.computePhaseCorrector(freq, false);
				}
				/***********************************************************************************************************
				 *          EitData:                                                                                       *
				 **********************************************************************************************************/
				else if(headerLine.startsWith("EitData:") || headerLine.startsWith("6 ")){
					// EitData before any valid header is skipped, since frequency count and base
					// are not known yet.
					if(eitFileVersion==0 && f_count==0){
						System.err.println("Eit data could not read - missing header information.");
						continue;
					}
					headerLine= headerLine.startsWith("EitData:") ? headerLine.replace("EitData: ", ""):  headerLine.replaceFirst("6 ", "");
					String[] timePreData= headerLine.split(":");
					String[] lineParts;
					if((lineParts= headerLine.split(" "))!=null && lineParts.length>1){
						long timeStamp;
						// A colon in the line means a timestamp made of the first two
						// space-separated tokens; otherwise the first token is a channel group
						// flag and the second an integer time.
						if(timePreData!=null && timePreData.length>1){
							String line= lineParts[0]+" "+lineParts[1];
							headerLine= headerLine.replace(line+" ", "");
							if(starttime==-1){
								starttime= EitData.parseTimeStamp(line);
							}
							// Times are relative to the first EitData record, so that record gets
							// 0.
							timeStamp= EitData.parseTimeStamp(line)-starttime;
						}
						else{
							if(starttime==-1){
								starttime= Integer.parseInt(lineParts[1]);
							}
							timeStamp= Integer.parseInt(lineParts[1])-starttime;
							// The group flag "1" marks the first group of 16 channels; any other
							// flag marks the second.
							channelsSelected= true;
							firstEitChannels= lineParts[0].equals("1") ? true: false;
							headerLine= headerLine.replace(lineParts[0]+" "+lineParts[1]+" ", "");
						}
					
						Vector frequencySpectrums= new Vector();
						FrequencySpectrum[] spec= null;
						spec= EitData.parseSpecLine(headerLine, spec, 0, f_count, freq, false, phaseCorrector);
						
						frequencySpectrums.addElement(spec);
						int[][] injPattern= new int[][]{new int[]{inject0}, new int[]{inject1}};
						if(!eitSelected){
							// The binary form offers twice as many channels as spectra, covering
							// both groups of 16.
							int channelnumber= eitFileBinaryInput!=null? spec.length<<1: spec.length;
							if(!(eitSelected= selectChannels(eitfile.getName(), label, neitChannels, eitSignals, channelnumber, false))){
								// channel selection cancelled: stop reading
								break;
							}
						}
						
						for(int i=0; i<neitChannels.size(); i++){
							// Without group flags every chosen index is used directly; with them,
							// indices below 16 take lines flagged "1" and the rest take other
							// lines shifted down by 16, e.g. index 18 reads spec[2].
							if(!channelsSelected || (((Integer)neitChannels.get(i)).intValue()<16 && firstEitChannels) || (((Integer)neitChannels.get(i)).intValue()>=16 && !firstEitChannels)){
								int sourceChannel= (Integer)neitChannels.get(i);
								if(channelsSelected && !firstEitChannels){
									sourceChannel= sourceChannel-16;
								}
								// One sample per frequency, all at the same timestamp, holding the
								// phasor's magnitude.
								for(int ii=0; ii<spec[sourceChannel].phasors.length; ii++){
									((Signal)eitSignals.get(i)).addSample(timeStamp, spec[sourceChannel].phasors[ii].getAbs());
								}
							}
						}
					}
				}
				else{
					System.err.println("line from neit file could not parsed "+headerLine);
				}
			}
			// Reached after the end of input or a cancelled dialog, so partial results are still
			// returned then.
			if(eitFileReader!=null)
				eitFileReader.close();
			else
				eitFileBinaryInput.close();
		}
		catch(Exception e){
			// Any exception, including a number that fails to parse, discards everything read so
			// far and yields null.
			e.printStackTrace();
			return null;
		}
		
		// The EIT signals go after the time data signals in the first result list.
		for(int i=0; i<neitChannels.size(); i++){
			mSignals.add(eitSignals.get(i));
		}
		// auxData stays null when the file holds no aux data lines.
		return new Object[]{mSignals, eitData, auxData};
	}
	/**
	 * show a dialog where user can choose which channels should be loaded
	 * @return false if the dialog was not confirmed
	 */
    private static boolean selectChannels(String eitfilename, String label, final ArrayList<Integer> neitChannels, ArrayList<Signal> signals, int channelMaxCount, boolean timedata){
    	// The same dialog serves time and eit data; only the texts and signal units differ.
    	String channelsLabel= "";
    	if(timedata)
    		channelsLabel= "time";
    	else
    		channelsLabel= "eit";
    	
    	JPanel dialogPanel= new JPanel(new GridBagLayout());
    	int row= 0;
    	int col= 0;
    	
    	
		JLabel label_selectQuestion= new JLabel("Please select which channels from "+ channelsLabel +" data should be loaded:");
		// Checkboxes are laid out channelMaxCount/2 per row, so 32 channels give two rows of 16.
		MathDspUtils.addToGridBag(dialogPanel, label_selectQuestion, 0, row++, channelMaxCount/2, 1, 0d, 0d);
		
		final JCheckBox[] menuItemChannelOptions = new JCheckBox[channelMaxCount];
		// create menu items with checkboxes to select loading      
        for(int c=0; c<menuItemChannelOptions.length; c++){
            // Labels count from 1, while the indices stored in neitChannels count from 0.
            menuItemChannelOptions[c] = new JCheckBox(Integer.toString(c+1));
            MathDspUtils.addToGridBag(dialogPanel, menuItemChannelOptions[c], col++, row);
            // With one channel the half-width is 0, col never matches it and the box simply stays
            // in the first row.
            if(col== channelMaxCount/2){
            	col= 0;
            	row++;
            }
		}
        row++;
        final JButton selectAll= new JButton("select all");
        final JButton select_none= new JButton("select none");
        // One listener serves both buttons: boxes are checked when the source is "select all" and
        // cleared otherwise.
        ActionListener button_select= new ActionListener(){
            public void actionPerformed(ActionEvent e) {
            	for(int c=0; c < menuItemChannelOptions.length; c++){
                	menuItemChannelOptions[c].setSelected(e.getSource()==selectAll);
                }
            }
        };
        select_none.addActionListener(button_select);
        selectAll.addActionListener(button_select);
        // With 32 channels "select all" spans columns 0 to 7 and "select none" spans columns 8 to
        // 15.
        int width= menuItemChannelOptions.length/4;	
        MathDspUtils.addToGridBag(dialogPanel, selectAll, 0, row, width, 1, 0d, 0d);
        MathDspUtils.addToGridBag(dialogPanel, select_none, width, row, menuItemChannelOptions.length/2-width, 1, 0d, 0d);

        int result=0;
        // DEFAULT_OPTION shows only OK, so closing the window is the only way to cancel and stop
        // the read.
        if((result= JOptionPane.showConfirmDialog(null, dialogPanel, channelsLabel + " data channel selection - "+eitfilename, JOptionPane.DEFAULT_OPTION))!=JOptionPane.OK_OPTION){
        	return false;
        }
        // Names become e.g. "eitdataCh3_3" for the third eit channel of a file with suffix "_3".
        channelsLabel+= "data";
		for(int i=0; i<menuItemChannelOptions.length; i++){
			if(menuItemChannelOptions[i].isSelected()){
				// Confirming with nothing selected still returns true, so no samples of that kind
				// are loaded and the dialog is not shown again.
				neitChannels.add(Integer.valueOf(i));
				Signal sig= new Signal(channelsLabel+"Ch"+(i+1)+label);
				if(timedata){
					sig.setLabels("t [ms]", "U [V]");	
				}
				else{
					sig.setLabels("t [ms]", "|U| [V]");
				}
				sig.enableXAxisTime(true);
				signals.add(sig);
			}
		}
		return true;
	}
	/**
	 * create a new value array with the time value first, followed by a copy of the old values
	 */
	private static double[] withTime(double time, double[] oldVal){
		// Example: time 20 and values {5, 6} give {20, 5, 6}.
		double[] newVal= new double[oldVal.length+1];
		newVal[0]= time;
		for(int i=1; i<newVal.length; i++){
			newVal[i]= oldVal[i-1];
		}
		return newVal;
	}
	/**
	 * converts a csv string to a array of double values
	 */
	private static double[] parseValues(String line){
		// Splits only on commas; an empty line or a non-numeric part throws NumberFormatException,
		// which makes readNeitFile return null.
		String[] part= line.split(",");
		double[] newVal= new double[part.length];
		for(int i=0; i<newVal.length; i++){
			newVal[i]= Double.parseDouble(part[i]);
		}
		return newVal;
	}
}
