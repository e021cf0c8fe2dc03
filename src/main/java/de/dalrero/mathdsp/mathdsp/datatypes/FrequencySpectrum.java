package de.dalrero.mathdsp.mathdsp.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.models.RationalTransferFunction;
import de.dalrero.mathdsp.mathdsp.models.TransferFunctionModel;
import de.dalrero.mathdsp.mux.CommandFactory.VoltageRange;
import de.dalrero.mathdsp.mux.Impedance;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.CsvReader;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The Spectrum class implements a transfer function in frequency domain.
 * The source of data does not matter, i.e. it could be formed by calculation,
 * serving as an excitation signal or obtained as measurement result.
 *
 */
public class FrequencySpectrum extends SpectrumBase implements Transferable, Cloneable {

	/**
	 * Specialized data flavor for Spectrum.
	 */
	public static DataFlavor spectrumFlavor = new DataFlavor(FrequencySpectrum.class, "bioImpFrequencySpectrumFlavor");
	/**
	 * Nominal reference temperature for the conductivity conversion, 25 °C.
	 */
	public static double referenceTemperature = 25;

	/**
	 * The name of the spectrum to be displayed if desired.
	 */
	String spectrumName;			

	/**
	 * The Phasors contained in the spectrum.
	 */
	@JsonIgnore
	public Complex[] phasors;

	@JsonIgnore
	private Matrix errorData;

	/**
	 * The frequencies of 'value[]' in Hertz. Frequency[0] corresponds to Values[0], frequency[1] to Value[1] etc.
	 */
	private double[] frequencies;

	/**
	 * An identifier for the transfer function describing the properties of the establishment of the transfer function,
	 * e.g. the setting of a multiplexer. 
	 */
	private String channelName = "?"; 
	private String channelInfo = null;
	private String[] subChannels;
	private int module = 0;

	private VoltageRange [] voltageRanges = null;

	@JsonIgnore
	private String recording = "00";
	private String commentary = "";
	public SpectrumType type = SpectrumType.GENERIC;
	private String sourcePath=null;
	private boolean datFile = false;

	/**
	 * Constructor
	 *
	 * @param real Real parts of spectrum.
	 * @param imag Imaginary parts of spectrum.
	 * @param frequency Frequencies of spectrum in Hz.
	 */

	public FrequencySpectrum(double [] real, double[] imag, double []frequency) {		
		// On a length mismatch the constructor only prints a message and returns, leaving phasors,
		// frequencies and date null.
		if(real.length != frequency.length || imag.length != frequency.length) {
			System.err.println("FrequencySpectrum1: Length of parameters does not match");
			return;
		}
		this.date = new Date();

		this.phasors = new Complex[real.length];
		this.frequencies = frequency.clone();
		for (int i=0; i<real.length; i++) {
			this.phasors[i] = new Complex(real[i],imag[i]);
		}

	}

	/**
	 * Constructor
	 *
	 * @param c Complex representation of spectrum.
	 * @param frequency Frequencies of spectrum in Hz.
	 */
	public FrequencySpectrum(Complex [] c, double []frequency) {
		if (c.length != frequency.length) {
			System.err.println("FrequencySpectrum1: Length of parameters does not match");
			return;
		}
		this.date = new Date();

		this.phasors = c.clone();
		this.frequencies = frequency.clone();
	}

	/**
	 * Constructor
	 *
	 * @param abs Absolute values of spectrum.
	 * @param phaseInDegrees Phase values of spectrum.
	 * @param frequency Frequencies of spectrum in Hz.
	 * @param isAbsPhase Flag indicates that spectrum is represented by absolute values and phase in degrees.
	 */
	public FrequencySpectrum(double [] abs, double [] phaseInDegrees, double []frequency, boolean isAbsPhase) {
		if(abs.length != frequency.length) {
			System.err.println("FrequencySpectrum1: Length of parameters does not match");
			return;
		}
		this.date = new Date();

		this.phasors = new Complex[abs.length];
		this.frequencies = frequency.clone();
		for (int i=0; i<abs.length; i++) {
			// The byte argument selects the (magnitude, phase in degrees) form of Complex.
			this.phasors[i] = new Complex(abs[i],phaseInDegrees[i], (byte)0);
		}

	}

	/**
	 * Constructor
	 *
	 * @param magnitude Absolute values of spectrum.
	 * @param phaseRadians Phase values of spectrum.
	 * @param frequency Frequencies of spectrum in Hz.
	 * @param y unused parameter
	 */
	private FrequencySpectrum(double [] magnitude, double [] phaseRadians, double []frequency, byte y) {
		if(magnitude.length != frequency.length) {
			System.err.println("FrequencySpectrum1: Length of parameters does not match");
			return;
		}
		this.date = new Date();

		this.frequencies = frequency.clone();
		this.phasors = new Complex[magnitude.length];
		for (int i=0; i<magnitude.length; i++) {
			// Radians are converted to degrees because Phasor takes degrees.
			this.phasors[i] = new Phasor(magnitude[i],(180*phaseRadians[i]/Math.PI),frequency[i]).toComplex();
		}

	}




	/** 
	 * Constructor, used to stitch two or more fragments of a spectrum that overlap in several entries, 
	 * e.g. as measured in multi-decade spectra.
	 */
	public FrequencySpectrum(FrequencySpectrum specs[]) {
		this.spectrumName = "stitchedSpectrum";
		this.date = new Date();

		// Stitching: the first fragment is taken in order. Each entry of a later fragment is
		// inserted before the first stored frequency that is greater or equal, or appended after
		// the last one. Equal frequencies are kept twice, not merged.
		ArrayList frequencies = new ArrayList();
		ArrayList complexValues = new ArrayList();
		for (int i=0; i<specs.length; i++) {
			double [] frequ = specs[i].frequencies;
			Complex [] complex = specs[i].phasors;
			int index = 0;
			for (int j=0; j<frequ.length; j++) {
				if (i!=0) {
					// The search starts from the previous insertion point, so each later fragment
					// must be in ascending frequency order for the merge to stay sorted.
					for (int k=index; k<frequencies.size(); k++) {
						if (frequ[j]<=(Double)frequencies.get(k)) {
							index = k;
							frequencies.add(k, Double.valueOf(frequ[j]));
							complexValues.add(k, complex[j].copy());
							break;
						}
						else if (k==frequencies.size()-1) {
							index = k;
							frequencies.add(Double.valueOf(frequ[j]));
							complexValues.add(complex[j].copy());							
							break;
						}
					}		

				}
				else {	
					frequencies.add(Double.valueOf(frequ[j]));
					complexValues.add(complex[j].copy());
				}
			}
		}

		phasors = new Complex[complexValues.size()];
		this.frequencies = new double[frequencies.size()];		
		for (int i=0; i<complexValues.size(); i++) {
			this.frequencies[i] = (Double) frequencies.get(i);
			this.phasors[i] = ((Complex) complexValues.get(i)).copy();
		}
	}

	/**
	 * Private constructor for copying a Spectrum. The copy is a "deep copy", meaning that even the 
	 * Phasors of the new Spectrum have no relation to the values of the original Spectrum.
	 * 
	 * @param spec The Spectrum to be copied.
	 */
	private FrequencySpectrum(FrequencySpectrum spec) {
		// Sizing from spec.phasors means a spectrum with null phasors cannot be copied, because
		// this line throws first.
		this(spec.phasors.length);
		// Deep copy of phasors, errors and frequencies. The subchannel and voltage range arrays
		// are shared with the original.
		if (spec.spectrumName!=null) this.spectrumName = spec.spectrumName.toString();
		if (spec.phasors!=null) 	 this.phasors = MathUtil.copyComplexes(spec.phasors);
		this.type =        spec.type;
		this.date =        spec.date;
		this.unit =        spec.unit;
		this.timeStamp =   spec.timeStamp;
		this.sourceTag =   spec.sourceTag;
		this.sourceIndex = spec.sourceIndex;
		this.channelName = spec.channelName;
		this.subChannels = spec.subChannels;
		this.recording =   spec.recording;
		this.sourcePath =  spec.sourcePath;
		this.commentary =  spec.commentary;
		this.voltageRanges = spec.voltageRanges;
		if (spec.errorData!=null)  this.errorData = spec.errorData.copy();
		if (spec.frequencies!=null) this.frequencies = spec.frequencies.clone();
		if (spec.hasChannelInfo()) this.channelInfo = spec.channelInfo;
	}

	/**
	 *  Constructor
	 *  
	 *  @param spectrumSize
	 */
	public FrequencySpectrum(int spectrumSize) {
		this.phasors = new  Complex[spectrumSize];
		for (int i=0; i<this.phasors.length; i++) {
			this.phasors[i]=new Complex();
		}

		this.frequencies= new double[spectrumSize];
		this.date = new Date();
	}

	/**
	 * Constructor
	 * 
	 * @param magnitude
	 * @param phaseInDegrees
	 * @param size
	 */
	public FrequencySpectrum(double magnitude, double phaseInDegrees, int size) {
		this.phasors = new  Complex[size];
		this.frequencies = new double[size];
		for (int i=0; i<this.phasors.length; i++) {
			// Every entry gets the given magnitude and phase. Frequencies stay 0.
			this.phasors[i]=new Complex(magnitude,phaseInDegrees,(byte) 0);
		}

		this.date = new Date();
	}

	/**
	 * Constructs a transfer function from an impedance model.
	 * 
	 * @param imp The impedance model.
	 * @param frequencies The frequencies where the spectrum is to be calculated in Hz.
	 */   
	public FrequencySpectrum(Impedance imp, double[] frequencies) {
		this.phasors = new Complex[frequencies.length];
		this.frequencies = frequencies.clone();
		for (int i=0; i<this.phasors.length; i++) {
			this.phasors[i] = imp.evaluate(frequencies[i]);
		}
		this.date = new Date();
	}
	
	/**
	 * Constructs a transfer function from an impedance model.
	 * 
	 * @param func The impedance model.
	 * @param frequencies The frequencies where the spectrum is to be calculated in Hz.
	 */   
	public FrequencySpectrum(TransferFunctionModel func, double[] frequencies) {
		this.phasors = new Complex[frequencies.length];
		this.frequencies = frequencies.clone();
		for (int i=0; i<this.phasors.length; i++) {
			this.phasors[i] = func.transferAt(frequencies[i]);
		}
		this.date = new Date();
	}  

	/**
	 * Constructs a transfer function from an impedance model.
	 * 
	 * @param func The impedance model.
	 * @param frequencies The frequencies where the spectrum is to be calculated in Hz.
	 */   
	public FrequencySpectrum(RationalTransferFunction func, double[] frequencies) {
		this.phasors = new Complex[frequencies.length];
		this.frequencies = frequencies.clone();
		for (int i=0; i<this.phasors.length; i++) {
			this.phasors[i] = func.transferAt(frequencies[i]);
		}
		this.date = new Date();
	}  
	
	// *******************************************************************************************  


	public final String getRecording() {
		return recording;
	}

	public final void setRecording(String recording) {
		this.recording = recording;
	}

	/**
	 * Returns the real parts of this spectrum.
	 * 
	 * @return The real parts of this spectrum
	 */
	public final double[] getReal() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = phasors[i].getReal();
		}
		return ret;
	}


	/**
	 * Returns the imaginary parts of this spectrum.
	 * 
	 * @return Imaginary parts of the spectrum.
	 */
	public final double[] getImag() {
		double[]ret = new double[phasors.length];
		for (int i=0;i<phasors.length; i++) {
			ret[i] = phasors[i].getImag();
		}
		return ret;
	}


	/**
	 * Sets the data of the spectrum.
	 * 
	 * @param spectrum The new complex Values[] array
	 */
	public final void setValues(Complex []spectrum) {
		// Replaces the values by reference and resets all frequencies to 0.
		phasors = spectrum;
		frequencies = new double[spectrum.length];
	}



	public final void setPolarValues(Phasor []spectrum) {
		Phasor [] qs  = spectrum;
		Complex [] b_s = new Complex[spectrum.length];
		for (int i=0; i<b_s.length; i++) {
			// Each Phasor is copied to a Complex, and frequencies are reset to 0 instead of taken
			// from the phasors.
			b_s[i]   = qs[i].toComplexCopy();
		}
		phasors = b_s;
		frequencies = new double[spectrum.length];
	}


	/**
	 * Returns true if this spectrum contains error information.
	 */
	private boolean hasErrorData() {
		if (errorData != null) {
			return true;
		}
		return false;
	}

	/**
	 * Saves an array of Spectrum objects to a file with given name.
	 * The format  contains the frequencies only once, in the first column, followed by a series of (real, imag)
	 * columns. 
	 * 
	 * @param fileName The name the file is given.
	 * @param specsToSave The Spectrum objects to be written.
	 */
	public static void writeSpectra(String fileName, FrequencySpectrum[] specsToSave){
		File file = new File(fileName);
		BufferedWriter bw;	

		try {
			bw = new BufferedWriter(new FileWriter(file));
			// The fixed header length 4 covers the count, names, dates and column line. There is
			// no channel line here, so parseSpectra skips channel and date parsing for this
			// format.
			bw.write(""+4);
			bw.newLine();
			for (int i=0; i<specsToSave.length; i++) {
				if (specsToSave[i].spectrumName!=null) bw.write(specsToSave[i].spectrumName);
				if (i!=specsToSave.length-1) bw.write(",");
			}
			bw.newLine();
			for (int i=0; i<specsToSave.length; i++) {
				bw.write(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss:SSS a",Locale.CANADA).format(specsToSave[i].date));
				if (i!=specsToSave.length-1) bw.write(",");
			}
			bw.newLine();
			String columnNames="frequency[Hz],Re,Im";
			// The column units follow the first spectrum's type only.
			if(specsToSave[0].type==SpectrumType.GENERIC || specsToSave[0].type==SpectrumType.IMPEDANCE) {
				columnNames="frequency[Hz],Re[Ohm],Im[Ohm]";
			}
			else if (specsToSave[0].type==SpectrumType.CONDUCTIVITY) columnNames="frequency[Hz],Re[mS/cm],Im[mS/cm]";
			bw.write(columnNames);
			bw.newLine();
			// Frequencies come from the first spectrum. All spectra must be at least that long, or
			// the write throws an index error.
			for (int i=0; i<specsToSave[0].phasors.length; i++) {
				bw.write(specsToSave[0].frequencies[i]+",");
				for(int j=0; j < specsToSave.length; j++){
					bw.write(specsToSave[j].phasors[i].getReal() + "," + specsToSave[j].phasors[i].getImag());
					if (j!=specsToSave.length-1) bw.write(",");
				}
				bw.newLine();
			}
			bw.flush();
			bw.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the Spectrum as complex data with the columns frequency, real and imaginary part.
	 * 
	 * @param fileName The name of the file where the Spectrum will be written.
	 */
	public final void save(String fileName) {
		int index=1;
		String name=fileName;
		save(name, true, null);
	}

	/**
	 * Saves the spectrum as real and imaginary part.
	 * 
	 * @param fileName The name of the file where the spectrum will be written.
	 * @param saveAsRealImag Not used; the data is always saved as real and imaginary part.
	 */
	public final void save(String fileName, boolean saveAsRealImag) {
		save(fileName, true, null);
	}

	/**
	 * Saves the spectrum, including the error data if present.
	 * 
	 * @param fileName The name of the file where the spectrum will be written.
	 * @param saveAsRealImag Saves the data as real and imaginary part if set to true.
	 * @param bw The BufferedWriter for writing to a common file.
	 */
	public final void save(String fileName, boolean saveAsRealImag, BufferedWriter bw) {
		if (hasErrorData()){
			writeSpectrum(fileName, saveAsRealImag, true, false, bw);
		}
		else {
			writeSpectrum(fileName, saveAsRealImag, false, false, bw);
		}	
	}   

	/**
	 * Saves the spectrum to the given writer.
	 * 
	 * @param bw The BufferedWriter for writing to an already opened file.
	 */
	public final void save(BufferedWriter bw) {
		save(null, true, bw);
	}

	/**
	 * Saves the spectrum as real and imaginary part without error data.
	 * 
	 * @param fileName The name of the file where the spectrum will be written.
	 * @param saveAsRealImag Not used.
	 * @param includeError Not used.
	 * @param includeSpecifications Not used.
	 */   
	public final void save(String fileName, boolean saveAsRealImag, boolean includeError, boolean includeSpecifications) {
		// All flags are ignored: this always writes real/imaginary without error data.
		writeSpectrum(fileName, true, false, false, null);
	}

	/**
	 * Private method for determining the column in the measurement file.
	 * 
	 * @param saveAsRealImag
	 * @param includeError
	 * @return String of the column title.
	 */
	private String getColumnHeader(boolean saveAsRealImag, boolean includeError) {
		String header = "";
		if (type==SpectrumType.GENERIC) {
			if(saveAsRealImag == true){
				if (includeError) {
					header = "frequency[Hz],Re,Im,stdDev(Re),stdDev(Im)";
				}
				else {
					// default format for complex spectrum
					header="frequency[Hz],Re,Im";
				}
			}
			else {  // save as abs/phase
				if (includeError) {
					header = "frequency[Hz],Abs,Phi[?,stdDev(Abs)[%],stdDev(phi)[?";
				}
				else {
					header = "frequency[Hz],Abs,Phi[?";
				}
			}    	   
		}
		else if (type==SpectrumType.VOLTAGE||type==SpectrumType.CURRENT) {
			String unitName;
			if (type==SpectrumType.VOLTAGE) unitName="V";
			else                            unitName="A";
			if(saveAsRealImag) {
				if (includeError) {
					header = "frequency[Hz],Re[" + unitName + "],Im[" + unitName + "],stdDev(Re)[" + unitName + "],stdDev(Im)[" + unitName + "]";
				}	
				else {
					header = "frequency[Hz],Re[" + unitName + "],Im[" + unitName + "]";
				}
			}
			else {  // save as abs/phase
				if (includeError) {
					header = "frequency[Hz],Abs[" + unitName + "],Phi[?,stdDev(Abs)[%],stdDev(phi)[?";
				}
				else {
					header = "frequency[Hz],Abs[" + unitName + "],Phi[?";
				}
			}    
		}
		else if (type==SpectrumType.IMPEDANCE) {
			if(saveAsRealImag == true){
				if (includeError) {
					header = "frequency[Hz],Re[Ohm],Im[Ohm],stdDev(Re)[Ohm],stdDev(Im)[Ohm]";
				}
				else {
					// default format for complex spectrum
					header="frequency[Hz],Re[Ohm],Im[Ohm]";
				}
			}
			else {  // save as abs/phase
				if (includeError) {
					header = "frequency[Hz],Abs[V],Phi[?,stdDev(Abs)[%],stdDev(phi)[?";
				}
				else {
					header = "frequency[Hz],Abs[V],Phi[?";
				}
			}    		
		}
		else if (type==SpectrumType.CONDUCTIVITY) {
			if(saveAsRealImag == true){
				if (includeError) {
					header = "frequency[Hz],Re[mS/cm],Im[mS/cm],stdDev(Re)[mS/cm],stdDev(Im)[mS/cm]";
				}
				else {
					// default format for complex spectrum
					header="frequency[Hz],Re[mS/cm],Im[mS/cm]";
				}
			}
			else {  // save as abs/phase
				if (includeError) {
					header = "frequency[Hz],Abs[mS/cm],Phi[?,stdDev(Abs)[%],stdDev(phi)[?";
				}
				else {
					header = "frequency[Hz],Abs[mS/cm],Phi[?";
				}
			}    				
		}
		return header;    	
	}

	/**
	 * Private method for writing the measurement into a file.
	 * 
	 * @param fileName Path and name of the file to be written.
	 * @param saveAsRealImag
	 * @param includeError
	 * @param writer BufferedWriter for writing the file.
	 */       
	private void writeSpectrum(String fileName, boolean saveAsRealImag, boolean includeError, boolean includeSpecifications, BufferedWriter writer)  {
		File file = null;
		// With neither a file name nor a writer nothing is written.
		if (fileName==null&&writer==null) return;
		if (fileName!=null) file = new File(fileName);

		BufferedWriter bw;
		try {
			if (file!=null) {
				File parent = file.getParentFile();
				if (parent!=null) parent.mkdirs();
				file.createNewFile();
				bw = new BufferedWriter(new FileWriter(file));
			}
			else bw = writer;
			// The first line holds the header length, and parseSpectra reads it back. The base of
			// 5 covers the count line, name, channel, date and column header. Each commentary line
			// and the voltage range line add one. For example, commentary "a\nb" plus voltage
			// ranges gives 5 + 2 + 1 = 8.
			int headerSize = 5;

			if(commentary != null && commentary.isEmpty() == false) {
				headerSize++;
				// A commentary with n line breaks spans n+1 lines, so each '\n' adds one to the
				// count.
				for (int i=0; i<commentary.length(); i++) {
					if (commentary.charAt(i)=='\n') {
						headerSize++;
					}
				}
			}
			if (voltageRanges!=null) headerSize++;
			bw.write(""+headerSize);
			bw.newLine();

			if (spectrumName!=null) bw.write(spectrumName);
			bw.newLine();
			if(commentary != null && commentary.isEmpty() == false) {
				bw.write(commentary);
				bw.newLine();
			}

			if(voltageRanges!=null){
				bw.write("VoltRange:");
				ArrayList ranges = new ArrayList();
				for (VoltageRange vr:voltageRanges) {
					ranges.add(vr.getValue());
				}
				bw.write(ranges.toString());
				bw.newLine();
			}

			if (hasChannelInfo()) {
				bw.write("ChannelInfo: " + channelInfo);
			}
			else {
				// These channel names are written as a bare "Channel:" so that no device label
				// ends up in the file.
				if(channelName.equals("BiSfeHF1710") || channelName.equals("EISfe64ch1907") || channelName.equals("?")){
					bw.write("Channel:");
				}
				else {
					bw.write("Channel: " + channelName);
				}
				if(subChannels != null && channelName.equals("EISfe64ch1907")){
					String [] description = {"Range: ","C-","R-","WS-","W-"};
					// Subchannel 0 holds a resistor range index. Entries 1 to 4 are labelled with
					// the matching prefixes, so more than five subchannels would overrun the label
					// array.
					for (int i=1; i<subChannels.length; i++) {
						bw.write(" " + description[i] + subChannels[i]);					
					}				
					String range = Eis64ChDevice.getResistorString(Integer.parseInt(subChannels[0]));
					bw.write("; " + description[0] + range);

				}
				else if(subChannels != null){
					for (int i=0; i<subChannels.length; i++) {
						bw.write(" " + subChannels[i]);					
					}
				}
			}

			bw.newLine();

			TimeZone timeZone = DateFormat.getTimeInstance().getTimeZone();
			int timeZoneOffset = timeZone.getRawOffset();
			DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss:SSS a",Locale.CANADA);			
			bw.write(formatter.format(date));
			bw.newLine();

			String columnNames = getColumnHeader(saveAsRealImag, includeError);

			bw.write(columnNames);
			bw.newLine();
			double [] error1 = null;
			double [] error2 = null;
			if (includeError) {
				if (saveAsRealImag) {
					error1 = getRealErrors();
					error2 = getImagErrors();
				}
				else {
					error1 = getAbsErrorsPercent();
					error2 = getPhaseErrorsDegrees();
				}
			}
			for (int i=0; i<this.phasors.length; i++) {
				if (saveAsRealImag) bw.write(frequencies[i]+ "," + this.phasors[i].getReal() + "," + this.phasors[i].getImag());
				else bw.write(frequencies[i]+ "," + this.phasors[i].getAbs() + "," + this.phasors[i].getPhase());
				if (includeError) {
					bw.write("," + error1[i] + "," + error2[i]);
				}					
				bw.newLine();			
			}  	    	
			bw.flush();
			// A writer passed in by the caller stays open, and only files opened here are closed.
			if (writer==null) bw.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}            
	}    

	/**
	 * Saves an array of spectra as a time series to a file with given name.
	 * After the header, the frequencies are written once, followed by one line per spectrum holding the time
	 * relative to startTime and a series of (magnitude, phase) pairs.
	 * 
	 * @param specs The Spectrum objects to be written.
	 * @param fileName The name the file is given.
	 * @param startTime The reference time in milliseconds.
	 */
	public static void writeTimeSeries(FrequencySpectrum[] specs, String fileName, long startTime){
		File file = new File(fileName);
		BufferedWriter bw;	
		try {
			file.createNewFile();
			bw = new BufferedWriter(new FileWriter(file));

			bw.write("Timestamp;" + new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS",Locale.CANADA).format(startTime));
			bw.newLine();
			bw.write("Channel;" + specs[0].channelName);
			if (specs[0].subChannels!=null) {
				for (int i=0; i<specs[0].subChannels.length; i++) {
					bw.write(" "+specs[0].subChannels[i]);
				}
			}
			bw.newLine();
			if (specs[0].recording!=null) {
				bw.write("Recording;" + specs[0].recording);
				bw.newLine();
			}

			String tmp = "time;";

			double[]frequencyBase = specs[0].frequencies;	
			for(int i = 0; i < frequencyBase.length; i++){
				if(i != frequencyBase.length -1){
					// Each frequency is written twice so that the header lines up with the
					// magnitude and phase columns that follow. readSpectraCsv relies on this
					// layout.
					tmp += String.format(Locale.US,"%.5f", frequencyBase[i]) + ";" + String.format(Locale.US,"%.5f", frequencyBase[i]) + ";";
				}
				else{
					tmp += String.format(Locale.US,"%.5f", frequencyBase[i]) + ";" + String.format(Locale.US,"%.5f", frequencyBase[i]);
				}				
			}

			bw.write(tmp);
			bw.newLine();

			for (int i=0; i<specs.length; i++) {
				// Elapsed time is in whole seconds and hours are not wrapped at 24. For example,
				// 3725 s is written as "01:02:05".
				long timeTmp = (specs[i].date.getTime()-startTime)/1000;
				int hour   = (int)Math.floor(timeTmp/3600);
				timeTmp= timeTmp-(hour*60*60);
				int minute = (int)Math.floor(timeTmp/60);
				timeTmp = timeTmp-(minute*60);
				int second = (int)timeTmp;

				String timeDiff = "";
				if(hour<10)timeDiff +="0";
				timeDiff +=hour;
				timeDiff +=":";
				if(minute<10)timeDiff +="0";
				timeDiff +=minute;
				timeDiff += ":";
				if(second<10)timeDiff +="0";
				timeDiff +=second;
				double[] absValue = specs[i].getMagnitudes();
				double[]phase = specs[i].getPhaseRadians();
				tmp = timeDiff + ";";
				for(int j = 0; j < frequencyBase.length; j++){

					if(j != frequencyBase.length -1){
						// Phase is written in radians with five decimals, using Locale.US so the
						// decimal separator is always '.', not the ';' field separator.
						tmp += String.format(Locale.US,"%.5f", absValue[j]) + ";" + String.format(Locale.US,"%.5f", phase[j]) + ";";
					}
					else{
						tmp += String.format(Locale.US,"%.5f", absValue[j]) + ";" + String.format(Locale.US,"%.5f", phase[j]);
					}
				}
				bw.write(tmp);
				bw.newLine();
			}
			bw.newLine();
			bw.flush();
			bw.close();        
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeMeasurementReport(FrequencySpectrum[] specs,String fileName, MeasurementSetup2 setup){
		Date startTime = specs[0].date;
		double scanInterval = 0;
		if(setup != null){
			scanInterval = setup.getTimeInterval();
		}
		double[] amp = new double[specs[0].frequencies.length];
		if(setup != null){
			for (int i=0; i<amp.length; i++) {
				double[] row = setup.getRow(i);
				// Column 7 of each setup row is written as the minimum amplitude. The setup must
				// have at least as many rows as the first spectrum has frequencies.
				amp[i] = row[7];
			}
		}
		File file = new File(fileName);
		BufferedWriter bw;	
		try {
			file.createNewFile();
			bw = new BufferedWriter(new FileWriter(file));
			bw.newLine();
			bw.write("Channel: " + specs[0].getDisplayName());
			bw.newLine();
			bw.write("MEASUREMENT PARAMETERS");
			bw.newLine();						
			bw.write("Started " + DateFormat.getDateTimeInstance(3, 2,Locale.FRENCH).format(startTime));
			bw.newLine();
			bw.write("Method: Freq Scan");
			bw.newLine();	
			bw.write("Frequency: from " + specs[0].frequencies[0] + " To " + specs[0].frequencies[specs[0].frequencies.length-1]);
			bw.newLine();
			bw.write("Scan Interval: " + scanInterval + " Sec");
			bw.newLine();
			bw.write("Number Of Scans: " + specs.length);
			bw.newLine();							
			bw.newLine();
			String columnNames="\"Scan\",\"Time\",\"Freq\",\"Min Ampl\",\"Max Ampl\",\"Res\",\"Dc Bias\",\"Z1'\",\"Z1''\",\"C1'F\",\"C1''F\",\"Res\",\"ER2\"";
			bw.write(columnNames);
			bw.newLine();

			for (int i=0; i<specs.length; i++) {
				double[] frequencies =specs[i].frequencies;
				double[] minAmp = amp;
				double[] maxAmp = MathUtil.fill(0, frequencies.length);
				double[] res = MathUtil.fill(0, frequencies.length);
				double[] dcBias = MathUtil.fill(0, frequencies.length);
				double[] zRe = specs[i].getReal();
				double[] zIm = specs[i].getImag();
				double[] capRe = specs[i].getCapReal();
				double[] capIm = specs[i].getCapImag();
				double[] er2 = MathUtil.fill(0, frequencies.length);
				// Elapsed whole seconds since the first spectrum, by integer division before
				// widening to double.
				double time = (specs[i].date.getTime()-startTime.getTime())/1000;

				for(int j=0; j < frequencies.length; j++){
					bw.write((i+1)+","+time+","+frequencies[j]+","+minAmp[j]+","+maxAmp[j]+","+res[j]+","+dcBias[j]+","+zRe[j]+","+zIm[j]+","+capRe[j]+","+capIm[j]+","+res[j]+","+er2[j]);
					bw.newLine();
				}

			}
			bw.newLine();
			bw.flush();
			bw.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final String serialize () {    	
		StringBuffer sb = new StringBuffer();
		for(int k=0; k < phasors.length; k++){

			// Serialized form is "f re im" per point, joined by ';'. deserialize reads back
			// exactly this format.
			sb.append(frequencies[k] + " " + phasors[k].getReal() +  " " + phasors[k].getImag() );
			if(k < phasors.length-1)sb.append(";");
		}      
		return sb.toString();
	}  

	public static FrequencySpectrum deserialize (String string) {
		String [] tmp = string.split(";");
		FrequencySpectrum specTmp = new FrequencySpectrum(tmp.length);
		for(int k=0; k < tmp.length; k++){
			// Any entry that is exactly "null" makes the whole result null.
			if(tmp[k].equals("null")){
				specTmp = null;
				return specTmp;
			}
			String [] str = tmp[k].split(" ");
			specTmp.setValue(k, new Complex(Double.parseDouble(str[1]),Double.parseDouble(str[2])), Double.parseDouble(str[0]));
		}           
		if (specTmp.sourcePath==null) {
			String separator = "\\"; 
			String [] pathParts;
			// The source path is taken from the serialized string only if it contains backslashes,
			// using its last two parts.
			if ((pathParts = string.split(Pattern.quote(separator))).length>1){
				specTmp.sourcePath = pathParts[pathParts.length - 2] + "\\" + pathParts[pathParts.length - 1];
			}
		}
		return specTmp;
	}

	public static FrequencySpectrum[] readSpectraCsv(String fileName){
		int channel               = -1;
		String [] nextLine;
		String [] tmp;
		String recording = "00";
		Vector specs = new Vector();
		try {
			CsvReader reader = new CsvReader(new FileReader(fileName));
			try {
				nextLine = reader.readNext();
				Calendar date = Calendar.getInstance();
				// The timestamp is either "Timestamp" followed by raw epoch milliseconds from
				// character 11 on, or "Timestamp;" followed by the pattern written by
				// writeTimeSeries. Unparseable dates silently keep the current time.
				if (nextLine[0].startsWith("Timestamp")) {
					String[] timeParts;
					if ((timeParts = nextLine[0].split(";")).length==1) {
						date.setTimeInMillis(Long.parseLong(nextLine[0].substring(11, nextLine[0].length()))); 
					}
					else {
						try {
							date.setTime(new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS",Locale.CANADA).parse(timeParts[1]));
						}
						catch (ParseException e) {
							try {
								date.setTime(new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS",Locale.GERMANY).parse(timeParts[1]));
							}
							catch (ParseException e2) {
								try {
									date.setTime(new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS").parse(timeParts[1]));
								}
								catch (ParseException e3) {}
							}
						}
					}
				}
				nextLine = reader.readNext();
				if (nextLine[0].startsWith("Channel")) {
					String[] timeParts;
					if ((timeParts = nextLine[0].split(";")).length==1) {
						// The channel number follows a fixed-length prefix: 13 characters in the
						// single-field form, or 4 characters into the second field in the
						// semicolon form.
						channel = Integer.parseInt(nextLine[0].substring(13, nextLine[0].length()));
					}
					else {
						channel = Integer.parseInt(timeParts[1].substring(4, timeParts[1].length()));
					}
				}
				nextLine = reader.readNext();
				if (nextLine[0].startsWith("Recording")) {
					recording = nextLine[0].substring(10, nextLine[0].length());
					nextLine = reader.readNext();	
				}
				tmp = nextLine.clone();
				if (nextLine.length==1) tmp = nextLine[0].split(";");
				// Each frequency appears twice in the header row (see writeTimeSeries), so only
				// the odd columns are taken. For example, 7 fields give 3 frequencies.
				double[] frequencyPoints = new double[(tmp.length-1)/2];
				for (int i=0; i<frequencyPoints.length; i++) {
					frequencyPoints[i] = Double.parseDouble(tmp[(i<<1)+1]);
				}								  								

				double[] absValue = new double[frequencyPoints.length];
				double[] phase = new double[frequencyPoints.length];

				long l = -1;
				while ((nextLine = reader.readNext())!=null) {
					int index = 0;
					if (nextLine.length==0||nextLine[0].isEmpty()) break;
					tmp = nextLine.clone();
					if (nextLine.length==1) tmp = nextLine[0].split(";");

					for(int k = 0; k<tmp.length; k++) {
						if (index >= frequencyPoints.length)
							break;
						if (k==0) {
							String[] timeParts;
							timeParts = tmp[0].split(":");
							// Row times are hh:mm:ss offsets and are added to the file timestamp
							// in milliseconds.
							l = Integer.parseInt(timeParts[0])*60*60*1000 +
									Integer.parseInt(timeParts[1])*60*1000 +
									Integer.parseInt(timeParts[2])*1000;
						}
						else if (k%2==0&&k!=0) {
							phase[index++] = Double.parseDouble(tmp[k]);
						} 
						else {
							absValue[index] =  Double.parseDouble(tmp[k]);
						}												
					}

					// Phases in the file are radians, and this constructor converts them to
					// degrees. absValue and phase are reused for every row, which works because
					// the constructor builds new Complex values from them.
					FrequencySpectrum tmpSpec = new FrequencySpectrum(absValue, phase, frequencyPoints, (byte)0);
					tmpSpec.date.setTime(date.getTimeInMillis() + l);
					specs.add(tmpSpec);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}  
		FrequencySpectrum [] f = new FrequencySpectrum[specs.size()];
		for (int i=0; i<f.length; i++) {
			f[i] = (FrequencySpectrum) specs.get(i);
			// Every spectrum read here is labelled "PIA", with the channel number from the header
			// as its only subchannel.
			f[i].channelName = "PIA";
			f[i].setSubChannels(new int[] {channel});
			f[i].recording = recording;
			if (f[i].recording!=null) {
				f[i].spectrumName = "bioz" + "_ch_" + channel + "_recording_" + f[i].recording + "_"  + (i+1);
			}
			else f[i].spectrumName = "bioz" + "_ch_" + channel + "_recording_" + "00" + "_"  + (i+1);    		
		}
		return f;
	}

	public static FrequencySpectrum[] readTvisFile(String fileName){
		File file = new File(fileName);
		String [] nextLine;
		Vector frequTmp = new Vector();		
		int k = 0;
		int lineTmp = 0;
		int specNumber = 0;
		int channel               = -1;
		int counter = 0;
		int numberOfSpectra = 0;
		Date [] readDate = null;
		boolean isDatFile = false;
		Vector tmp = new Vector();
		Vector time = new Vector();
		Vector linesPerSpec = new Vector();


		// A file name ending in "channel" plus one character before a four-character extension
		// carries the channel number after "channel", cut at a later '_' or at the extension.
		if(file.toString().substring(0,file.toString().length()-5).endsWith("channel")){
			String name = file.getName();
			int indexStart = name.indexOf("channel");
			int indexExt = name.lastIndexOf("_");
			int indexDot = name.lastIndexOf("."); 
			if(indexExt != -1 && indexExt > indexStart){
				channel = Integer.parseInt(name.substring(indexStart+7, indexExt));
			}
			else {
				channel = Integer.parseInt(name.substring(indexStart+7, indexDot));
			}
			isDatFile = true;
		}

		try {
			CsvReader reader = new CsvReader(new FileReader(fileName));
			try {
				nextLine = reader.readNext();
				nextLine = reader.readNext();
				String channelNumber = "";
				for(k = 0; k < nextLine.length; k++)channelNumber += nextLine[k];

				if(channelNumber.startsWith("Channel")){	
					if(channelNumber.contains("TVIS")){
						isDatFile = true;
					}
					String channelNew = "";
					for (int i=0; i<channelNumber.length(); i++) {
						if (Character.isDigit(channelNumber.charAt(i))) {
							channelNew += channelNumber.charAt(i);
						}
					}
					if (channelNew!="") {
						channel = Integer.parseInt(channelNew); 
					}
					nextLine = reader.readNext();
				}

				nextLine = reader.readNext();
				// The first eight characters of the date line are a label and are dropped before
				// parsing the French short-date/medium-time format.
				nextLine = new String[] {nextLine[0].substring(8, nextLine[0].length())};
				try {
					readDate = new Date[nextLine.length];
					for (int i=0; i<=0; i++) {
						readDate[i] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
								Locale.FRENCH).parse(nextLine[i]);
					}
				}
				catch(ParseException e) {
				}

				nextLine = reader.readNext();
				nextLine = reader.readNext();
				nextLine = reader.readNext();
				String acLine = "";
				for(k = 0; k < nextLine.length; k++)acLine += nextLine[k];
				if (acLine.startsWith("AC Voltage")) {
					nextLine = reader.readNext();
				}
				nextLine = reader.readNext();
				if (nextLine.length==1 && !nextLine[0].equals("")) {
					// Seventeen characters of label precede the scan count on this line. Without
					// this line numberOfSpectra stays 0 and an empty array is returned.
					nextLine = nextLine[0].substring(17).split(" ");
					numberOfSpectra = Integer.parseInt(nextLine[0]);
				}
				nextLine = reader.readNext();
				nextLine = reader.readNext();

				while ((nextLine = reader.readNext())!=null) {
					if (nextLine.length==0||nextLine[0].isEmpty()) break;

					// Consecutive rows with the same scan number in column 0 form one spectrum. A
					// new number closes the previous group, and the final group is added after the
					// loop.
					if (specNumber==0) {
						specNumber = Integer.parseInt(nextLine[0]);
						counter++;
					}
					else if (specNumber==Integer.parseInt(nextLine[0])) {
						counter++;
					}
					else{
						linesPerSpec.add(counter);
						counter = 1;
						specNumber = Integer.parseInt(nextLine[0]);
					}
					if (counter==1) {
						// Column 1 of the first row of each scan holds its time in seconds from
						// the file date. Column 2 holds the frequency, and columns 7 and 8 hold
						// the real and imaginary parts.
						time.add(Double.parseDouble(nextLine[1]));
					}
					frequTmp.addElement(Double.parseDouble(nextLine[2])); 
					Complex c = new Complex(Double.parseDouble(nextLine[7]), Double.parseDouble(nextLine[8]));
					tmp.addElement(c);
				}
				linesPerSpec.add(counter);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		FrequencySpectrum [] f = new FrequencySpectrum[numberOfSpectra];
		for (int i=0; i<f.length; i++) {
			f[i] = new FrequencySpectrum((Integer)linesPerSpec.get(i));
			f[i].channelName = "TVIS";
			f[i].setSubChannels(new int[] {channel});
			// Seconds are converted to milliseconds and added to the date from the header.
			// Fractional milliseconds are truncated by the cast.
			f[i].date.setTime((long)((Double)time.get(i)*1000+readDate[0].getTime()));
			f[i].datFile = isDatFile;

			if (channel==-1) {
				f[i].spectrumName = "Measurement"  + (i+1);
			}
			else {
				f[i].spectrumName = "Ch" + channel + "_"  + (i+1);
			}
			for (int j=0; j<(Integer)linesPerSpec.get(i); j++) {
				f[i].phasors[j] = (Complex) tmp.get(lineTmp);
				f[i].frequencies[j] = (Double) frequTmp.get(lineTmp);
				lineTmp++;
			}				
		}
		return f;
	}// End of readTvisFile

	public static FrequencySpectrum readSpectrum(String filePath) {
		FrequencySpectrum tmpSpec = null;
		try {
			// Only the first spectrum of the file is returned. Any exception, including an empty
			// result, yields null.
			tmpSpec = readSpectra(filePath)[0];
		}
		catch(Exception e) {
			MathDspUtils.printTimestamped("Exception for reading file " + filePath);
		}   
		return tmpSpec;
	}

	public static FrequencySpectrum[] readSpectra(String fileName) {
		return parseSpectra(fileName, null);
	}
	public static FrequencySpectrum[] readSpectra(BufferedReader br) {
		return parseSpectra(null, br);
	}

	/**
	 * Parses a stream of spectra from a source file or reader.
	 *
	 * @param fileName The name of the file.
	 * @param br The BufferedReader to read from if no fileName is given.
	 * @return Array of FrequencySpectrum.
	 */
	private static FrequencySpectrum[] parseSpectra(String fileName, BufferedReader br) {
		File file = null;
		if (fileName!=null) file = new File(fileName);
		String [] nextLine;
		Vector frequTmp = new Vector();
		Vector tmp = new Vector();
		Vector error1 = new Vector();
		Vector error2 = new Vector();
		String completeChannelInfo = null;
		int module = 0;
		String channel               = "?";
		String [] subChannel         = null;
		String [] arrValues;
		Date [] readDate = null;
		boolean realImag      = true;
		boolean errorsIncluded= false;
		SpectrumType readType = SpectrumType.GENERIC;
		String commentary = "";
		String[] name = null;
		CsvReader reader = null;
		// open file
		try {
			if (br==null) reader = new CsvReader(new FileReader(fileName));
			try {
				String [] text;
				if (reader!=null) text = reader.readNext();
				else 			  text = br.readLine().split(",");
				// An optional leading "Data type" line is skipped, so the header count may be on
				// either the first or the second line.
				if (text[0].startsWith("Data type")) {
					if (reader!=null) text = reader.readNext();
					else 			  text = br.readLine().split(",");
				}
				int numberOfLines;
				// A header length below 3 is rejected with NumberFormatException before any
				// further line is read.
				if((numberOfLines = Integer.parseInt(text[0]))<3) throw new NumberFormatException(); // settings length which is in line1          		

				if (reader!=null) nextLine = reader.readNext();
				else 			  nextLine = br.readLine().split(",");
				// name of spectrum
				if(nextLine[0].length() == 0 && file!=null) name = new String[] {file.getName()};   // no name given
				else if(nextLine[0].length() == 0 && file==null) name = new String[] {"spectrum"};  // no file
				else{  // name found
					name = new String[nextLine.length];
					for(int z=0; z<nextLine.length; z++){
						name[z] = nextLine[z];
					}
				}
				// Mirrors writeSpectrum: every header line beyond the base five is treated as
				// commentary. This includes a "VoltRange:" line, which ends up in the commentary
				// text.
				if(numberOfLines >= 5) { // additional header lines hold the commentary
					int commentaryLines = numberOfLines - 5;
					for(int i=0; i<commentaryLines; i++){
						if (reader!=null) nextLine = reader.readNext();
						else 			  nextLine = br.readLine().split(",");
						for(int j=0; j<nextLine.length; j++){
							commentary += nextLine[j];
							// A commentary field containing "Module" is expected to carry the module
							// number from character 7 on.
							if(nextLine[j].contains("Module")) module = Integer.parseInt(nextLine[j].substring(7));
							if(j<nextLine.length-1)commentary += ",";
						}
						if(i<commentaryLines-1)commentary += "\n";
					}    				 					
					if (reader!=null) nextLine = reader.readNext();
					else 			  nextLine = br.readLine().split(",");
				}
				if (nextLine.length>=2&&nextLine[0].startsWith("commentary")) {
					int commentaryLines = Integer.parseInt(nextLine[1]);
					for(int i=0; i<commentaryLines; i++){
						if (reader!=null) nextLine = reader.readNext();
						else 			  nextLine = br.readLine().split(",");
						for(int j=0; j<nextLine.length; j++){
							commentary += nextLine[j];
							if(j<nextLine.length-1)commentary += ",";
						}
						if(i<commentaryLines-1)commentary += "\n";
					}    				 					
					if (reader!=null) nextLine = reader.readNext();
					else 			  nextLine = br.readLine().split(",");
				}				
				if (numberOfLines>3) {
					if(nextLine.length > 0 && nextLine[0].startsWith("ChannelInfo: ")){
						completeChannelInfo = nextLine[0].replace("ChannelInfo: ", "");
						for (int z=1; z<nextLine.length; z++) completeChannelInfo+=","+nextLine[z];					
					}
					else if(nextLine.length==1&&!nextLine[0].equals("")){  // channel information in one line
						Object [] channelInfo;
						channelInfo = parseChannel(nextLine);
						channel = (String) channelInfo[0];
						subChannel = (String []) channelInfo[1];
					}		    	    


					// time and date
					if (reader!=null) nextLine = reader.readNext();
					else 			  nextLine = br.readLine().split(",");
					try {
						// The number of spectra in the file is taken from the number of
						// comma-separated fields in the date line. Each data row must therefore
						// hold a (re, im) or (abs, phase) pair for each of those spectra.
						readDate = new Date[nextLine.length];
						for (int i=0; i<nextLine.length; i++) {
							arrValues = nextLine[i].split(":");
							try {
								// Three colon-separated parts mean the medium date-time style of
								// older files. Otherwise the format is the millisecond pattern
								// written by writeSpectra and writeSpectrum. Each is tried with Canadian,
								// German and then default/English locale.
								if(arrValues.length==3){
									readDate[i] = DateFormat.getDateTimeInstance(2,2,Locale.CANADA).parse(nextLine[i]);
								}else{
									readDate[i] = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss:SSS a",Locale.CANADA).parse(nextLine[i]);
								}
							}
							catch(ParseException e) {
								try {
									if(arrValues.length==3){
										readDate[i] = DateFormat.getDateTimeInstance(2,2,Locale.GERMANY).parse(nextLine[i]);
									}else{
										readDate[i] = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss:SSS a",Locale.GERMANY).parse(nextLine[i]);
									}
								}
								catch(ParseException e2) {
									if(arrValues.length==3){
										readDate[i] = DateFormat.getDateTimeInstance(2,2).parse(nextLine[i]);
									}else{
										readDate[i] = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss:SSS a",Locale.ENGLISH).parse(nextLine[i]);
									}
								}
							}
						}}
					catch(ParseException e) {
					}
				}
				// data type e.g. Re/Im[V],stdDev(Re),stdDev(Im)
				if (reader!=null) nextLine = reader.readNext();
				else 			  nextLine = br.readLine().split(",");
				// The unit suffix of the second column selects the spectrum type. Headers without
				// a recognised suffix stay GENERIC.
				if (nextLine[1].startsWith("Abs")) realImag = false;
				if (nextLine.length>3&&nextLine[3].contains("stdDev")) errorsIncluded = true;
				if      (nextLine[1].endsWith("[Ohm]"))  readType = SpectrumType.IMPEDANCE;
				else if (nextLine[1].endsWith("[V]"))    readType = SpectrumType.VOLTAGE;
				else if (nextLine[1].endsWith("[mS/cm]"))readType = SpectrumType.CONDUCTIVITY;

				if (reader!=null) nextLine = reader.readNext();
				else 			  nextLine = br.readLine().split(",");

				// Data rows are read until end of input, an empty first field, or a line starting
				// with "end".
				while (nextLine!=null && nextLine.length>0 && nextLine[0].isEmpty() == false && !nextLine[0].startsWith("end")) {
					frequTmp.addElement(Double.parseDouble(nextLine[0])); 
					if (realImag) {
						Complex []c = new Complex[(nextLine.length-1)/2];
						for (int i=0; i<c.length; i++) {
							c[i] = new Complex(Double.parseDouble(nextLine[(i<<1)+1]), Double.parseDouble(nextLine[(i<<1)+2]));
						}
						tmp.addElement(c);
					}
					else {
						Complex []c = new Complex[(nextLine.length-1)/2];
						for (int i=0; i<c.length; i++) {
							c[i] = new Complex(Double.parseDouble(nextLine[(i<<1)+1]), Double.parseDouble(nextLine[(i<<1)+2]), (byte)0);
						}
						tmp.addElement(c);
					}
					// Error columns are only read for real/imag files and only at columns 3 and 4,
					// that is, for the first spectrum of the row.
					if (errorsIncluded&&realImag) {
						error1.addElement(Double.parseDouble(nextLine[3])); 
						error2.addElement(Double.parseDouble(nextLine[4]));
					}
					if (reader!=null) nextLine = reader.readNext();
					else {
						String line = br.readLine();
						nextLine = (line!=null) ? line.split(",") : null;
					}
				} 
			}
			catch (IOException e) {
				MathDspUtils.printTimestamped("IOException in readFromFile2: " + e.toString());
			}
		}
		catch (FileNotFoundException e1) {
			MathDspUtils.printTimestamped("FileNotFoundException in readFromFile2: " + e1.toString());
		}

		// create spectra array
		if (readDate==null) readDate = new Date[tmp.isEmpty() ? 0 : ((Complex []) tmp.get(0)).length];
		FrequencySpectrum [] f = new FrequencySpectrum[readDate.length];
		for (int i=0; i<f.length; i++) {
			f[i] = new FrequencySpectrum(tmp.size());
			if (completeChannelInfo!=null) f[i].channelInfo = completeChannelInfo;
			if (module!=0)                 f[i].module = module;
			f[i].channelName = channel;
			if(subChannel != null){
				f[i].setSubChannels(subChannel);
			}
			f[i].commentary = commentary;
			if (readDate[i]!=null) f[i].date = readDate[i];
			if (name.length>1) {
				f[i].spectrumName = name[i];
			}
			else {
				f[i].spectrumName = name[0];
			}
			f[i].type = readType;
			for (int j=0; j<tmp.size(); j++) {
				// Row j holds the values of all spectra at one frequency, and entry i of that row
				// belongs to spectrum i.
				f[i].phasors[j] = ((Complex []) tmp.get(j))[i];
				f[i].frequencies[j] = (Double) frequTmp.get(j);
			}
			if (errorsIncluded) {
				f[i].errorData = new Matrix(error1.size(), 2);
				for (int h=0; h<f[i].errorData.getRowCount(); h++) {
					f[i].errorData.set(h,0, ((Double)error1.get(h)).doubleValue());
					f[i].errorData.set(h,1, ((Double)error2.get(h)).doubleValue());
				}
			}

			// The source path keeps only the last two backslash-separated parts of the file name,
			// for example "dir\\file.csv". Paths without a backslash leave it null.
			if (f[i].sourcePath==null&&fileName!=null) {
				String separator = "\\"; 
				String [] pathParts;
				if ((pathParts = fileName.split(Pattern.quote(separator))).length>1){
					f[i].sourcePath = pathParts[pathParts.length - 2] + "\\" + pathParts[pathParts.length - 1];
				}
			}
		}	
		if(reader!=null) {
			try {
				reader.close();
			}
			catch(IOException e) {
				// A failure while closing is rethrown unchecked, unlike read errors, which are
				// only logged.
				throw new UncheckedIOException("Error closing file reader", e);
			}
		}
		return f;
	}

	/**
	 * Gets the Channel String and the subChannel String [] of the spectra.
	 * 
	 * @param nextLine
	 * @return Object [] {new String, new String[]} 
	 */
	private static Object [] parseChannel(String [] nextLine) {
		String channel               = "?";
		String [] subChannel         = null;
		String boardtype = "";

		// The "Channel: " prefix is stripped, and the rest is split on single spaces.
		if (nextLine[0].length()>"Channel: ".length()) {
			nextLine = nextLine[0].substring("Channel: ".length()).split(" ");
		}
		// a bare "Channel:" is written for the unknown channel "?"
		else if (nextLine[0].equals("Channel:")) {
			return new Object [] {channel,subChannel};
		}
		// More than three tokens are read as a board type followed by a port. All tokens but the
		// last form the board type.
		if(nextLine.length > 3 && !nextLine[0].equals("EISfe64ch1907")){  // channel is given by a board type
			for (int i=0; i<nextLine.length-1;i++) {
				boardtype += nextLine[i];	                
				if(i<nextLine.length-2)boardtype += " ";	                
			}

			// The checks test whether a known name contains the read board type, so any prefix of
			// a listed name, even a single word, is accepted.
			if("ORGANO PLATE 2LANE".contains(boardtype) ||
					"ORGANO PLATE 3LANE 4003".contains(boardtype) ||
					"ORGANO PLATE 3LANE 6405".contains(boardtype) ||
					"ORGANO PLATE ALIEB 2212".contains(boardtype) ||
					"ORGANO PLATE 3LANE".contains(boardtype) ||
					"ORGANO PLATE TESTADAPTER".contains(boardtype) ||
					"ORGANO PLATE TRANSWELL 1711".contains(boardtype) ||
					"ORGANO PLATE 640X".contains(boardtype) ||
					"ORGANO PLATE 640I".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW1 2307".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW1 2307 GRAFT".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW2 2307".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW3PO 2405".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW3PO 2405 DOUBLE".contains(boardtype) ||	
					"ORGANO PLATE UNIFLOW3PO 2405 DOUBLe".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW3LANE32COMBINED".contains(boardtype) ||
					"ORGANO PLATE UNIFLOW32 2508".contains(boardtype) ||
					"Cell-Z-scope 2".contains(boardtype) ||
					"ORGANO PLATE 3LANE HD".contains(boardtype)){

				// The lower-case spelling variant is normalised to the upper-case one, so both
				// read as the same channel.
				if("ORGANO PLATE UNIFLOW3PO 2405 DOUBLe".contains(boardtype)){
					boardtype = "ORGANO PLATE UNIFLOW3PO 2405 DOUBLE";
				}
				channel = boardtype;
				subChannel = new String[1];
				subChannel[0] = nextLine[nextLine.length-1];                	
			}
			else if("EXT PORT ADAPTER 1709".contains(boardtype)){
				// With four tokens the port is the fourth token, otherwise the fifth. Any tokens
				// after it are ignored.
				if(nextLine.length == 4) {
					channel = boardtype + " " + nextLine[3];	
				}
				else {
					channel = boardtype + " " + nextLine[4];                  	
				}
			}
			else{
				channel = "";
				for (int i=0; i<nextLine.length; i++) {
					if (i<nextLine.length-1) channel += nextLine[i] + " ";
					else 					 channel += nextLine[i];
				}
			}           
		}
		else{
			// A leading number means a plain channel list. For example, "Channel: 3 1 2" gives
			// channel "?" and subchannels {"1","2"}, because the array with the first number is
			// replaced when more tokens follow.
			try{    	// trying to read first entry as number
				int channelNumber = Integer.parseInt(nextLine[0]);
				subChannel = new String[] {Integer.toString(channelNumber)};

			}
			catch(NumberFormatException e1){
				channel = nextLine[0];
			}
			int i = 1;
			if (nextLine.length>1) {
				try {
					subChannel = new String[nextLine.length-1];
				}
				catch(NumberFormatException e1){
					channel += " "+nextLine[1];
					subChannel = new String[nextLine.length-2];
					i++;
				}            	
			}           
			// Remaining tokens are copied from position i on. Text tokens are stored as they are.
			for (int j=i; j<nextLine.length; j++) {
				subChannel[j-i] = nextLine[j];
			}	            
		}
		return new Object [] {channel,subChannel};

	}

	private void setPolar(int position, Phasor p) {
		phasors[position] = p.toComplexCopy();
		frequencies[position] = p.getFrequency();
	}

	/**
	 * Sets a complex signal value at the given position in the value array.
	 * 
	 * @param position The position
	 * @param p The complex value of the signal
	 * @param frequency The frequency in Hz
	 */
	public final void setValue(int position, Complex p, double frequency) {
		phasors[position] = p;
		frequencies[position] = frequency;
	}

	public final void setSourcePath(String filePath) {
		sourcePath = filePath;
	}

	/**
	 * Sets a complex signal value at the given position in the value array.
	 * 
	 * @param position
	 * @param real
	 * @param imag
	 * @param frequency
	 */
	public final void setValue(int position, double real, double imag, double frequency) {
		phasors[position] = new Complex (real, imag);
		frequencies[position] = frequency;
	}


	public final double[] getFrequencies() {
		return frequencies;
	}

	/**
	 * Gets the phase in degrees of the spectrum
	 * 
	 * @return double[] phases of signal
	 */
	@JsonIgnore
	public final double[] getPhaseDegrees() {
		double[] phi = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			phi[i] = phasors[i].getPhase();
		}
		return phi;
	}

	/**
	 * Gets the phase in radians of the spectrum
	 * 
	 * @return double[] phases of signal
	 */
	@JsonIgnore
	public final double[] getPhaseRadians() {
		double[] phi = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			phi[i] = phasors[i].phase();
		}
		return phi;
	}

	/**
	 * Gets the magnitude of the spectrum
	 * 
	 * @return double[] magnitudes of signal
	 */
	@JsonIgnore
	public final double[] getMagnitudes() {
		double[] mag = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			mag[i] = phasors[i].getAbs();
		}
		return mag;

	}

	/**
	 * Subtracts this Spectrum from the given Spectrum.
	 * 
	 * @param spec1 The Spectrum this Spectrum is subtracted from.
	 */
	public final FrequencySpectrum subtract(FrequencySpectrum spec1) {
		// On a length mismatch spec1 itself is returned, not a new spectrum, so callers cannot
		// tell the failure from the result.
		if (spec1.phasors.length != phasors.length) {
			System.err.println("Spectrum Subtract: Spectra must be of equal length!");
			return spec1;
		}
		FrequencySpectrum newSpec = new FrequencySpectrum(spec1.phasors.length);

		for (int i=0; i<spec1.phasors.length; i++) {                                      
			// The result is spec1 − this, and it takes this spectrum's frequencies.
			newSpec.setValue(i, (spec1.phasors[i].subtract(phasors[i])),frequencies[i]);
		}		
		return newSpec;
	}

	/**
	 * Combines the values of two spectra at the frequencies contained in both.
	 * 
	 * @param spec1 The first Spectrum.
	 * @param spec2 The second Spectrum.
	 */
	public static FrequencySpectrum add(FrequencySpectrum spec1, FrequencySpectrum spec2) {
		// Despite the name, this returns spec1 minus spec2 at frequencies present in both, matched
		// by exact double equality. The order follows spec2. When spec1 has a duplicate frequency,
		// its later value wins.
		Hashtable temp = new Hashtable();
		Vector complex = new Vector();
		Vector freq = new Vector();
		for (int i=0; i<spec1.phasors.length; i++) {
			temp.put(spec1.frequencies[i], spec1.phasors[i]);
		}

		for (int i=0; i<spec2.phasors.length; i++) {
			if(temp.containsKey(spec2.frequencies[i])){
				Complex plusPhasor = ((Complex) temp.get(spec2.frequencies[i])).subtract(spec2.phasors[i]);
				complex.addElement(plusPhasor);
				freq.addElement(spec2.frequencies[i]);
			}
		}

		FrequencySpectrum newSpec = new FrequencySpectrum(complex.size());
		for(int i=0; i<complex.size(); i++) {
			newSpec.setValue(i, (Complex)complex.get(i), (Double)freq.get(i));
		}		
		return newSpec;
	}

	/**
	 * Divides the Spectrum given as parameter by this Spectrum.
	 * 
	 * @param spec1 The dividend
	 * @return The resulting Spectrum spec1 / this
	 */
	public final FrequencySpectrum divide(FrequencySpectrum spec1) {
		if (spec1.phasors.length != phasors.length) {
			System.err.println("Spectrum Divide: Spectra must be of equal length!");
			return spec1;
		}

		FrequencySpectrum newSpec = new FrequencySpectrum(spec1.phasors.length);
		
		for (int i=0; i < spec1.phasors.length; i++) {
			newSpec.setValue(i, spec1.phasors[i].divide(phasors[i]),frequencies[i]);
		} 
		return newSpec;			
	}

	/**
	 * Returns the Spectrum resulting from the division of two spectra.
	 * 
	 * @param spec1 The dividend
	 * @param spec2 The divisor
	 * @return The resulting Spectrum when dividing spec1/spec2
	 */
	public static FrequencySpectrum divide(FrequencySpectrum spec1, FrequencySpectrum spec2) {
		if (Arrays.equals(spec1.frequencies, spec2.frequencies)) {
			// The instance method computes its argument divided by this, so this call yields spec1
			// / spec2. Frequencies must match exactly, element by element.
			return spec2.divide(spec1);
		}
		else {
			throw new IllegalArgumentException("FrequencySpectrum1.divide not working");
		}
	}

	/**
	 * Multiplies this spectrum with another spectrum (per element).
	 * 
	 * @param spec1 The spectrum to multiply this one with
	 */
	public final FrequencySpectrum multiply(FrequencySpectrum spec1) {
		if (spec1.phasors.length != phasors.length) {
			System.err.println("Spectrum Multiply: Spectra must be of equal length!");
			return spec1;
		}
		
		FrequencySpectrum newSpec = new FrequencySpectrum(spec1.phasors.length);
		// The result shares this spectrum's frequency array, so later changes to one show in the
		// other.
		newSpec.frequencies = frequencies;
		
		for (int i=0; i<spec1.phasors.length; i++) {
			newSpec.phasors[i] = spec1.phasors[i].multiply(phasors[i]);
		} 
		return newSpec;
	}

	public static FrequencySpectrum scale(FrequencySpectrum spec,double factor) {
		// Scales in place: the given spectrum is modified and returned, not a copy.
		FrequencySpectrum newSpec = spec;
		for (int i=0; i<newSpec.phasors.length;i++) {
			newSpec.phasors[i] = new Complex(newSpec.phasors[i].getReal()*factor, newSpec.phasors[i].getImag()*factor);
		}
		return newSpec;
	}


	/**
	 * Returns the Spectrum resulting from the division of two spectra.
	 * 
	 * @param spec1 The dividend
	 * @param spec2 The divisor
	 * @return The resulting Spectrum when dividing spec1/spec2
	 */
	public static FrequencySpectrum divideBy(FrequencySpectrum spec1, FrequencySpectrum spec2) {
		// Returns spec1 / spec2, the same as the static divide but without the frequency check.
		return spec2.divide( spec1);
	}

	/**
	 * Averages a vector of spectra by taking the mean of all real parts and of all imaginary parts separately. 
	 * If <= 2 spectra, simple mean is taken,
	 * If > 2 spectra, outliers are damped before the mean is calculated.
	 * 
	 * 
	 * @param spec The vector of spectra  
	 * @return The averaged resulting spectrum.
	 */
	public static FrequencySpectrum average(FrequencySpectrum [] spec){
		// A single spectrum is returned as the same instance, not a copy. Other lengths copy the
		// first spectrum's metadata and frequencies.
		if (spec.length==1) return spec[0];
		FrequencySpectrum ret = spec[0].copy();
		ret.commentary = spec[0].commentary;
		double [] realValues = new double[spec.length];
		double [] imagValues = new double[spec.length];
		for (int i=0; i<ret.phasors.length; i++) {
			for (int j=0; j<spec.length; j++) {
				realValues[j] = spec[j].phasors[i].getReal();
				imagValues[j] = spec[j].phasors[i].getImag();
			}
			// Outlier damping needs more than two spectra, and filterOutliers itself acts only on
			// four or more values.
			if (spec.length > 2) {
				realValues = filterOutliers(realValues);
				imagValues = filterOutliers(imagValues);
			}
			ret.setValue(i, new Complex(Statistics.mean(realValues),Statistics.mean(imagValues)), ret.frequencies[i]);
		}

		return ret;
	}

	/**
	 * Averages a vector of spectra by taking the mean of all absolute values and of all unwrapped phases separately. 
	 * If <= 2 spectra, simple mean is taken,
	 * If > 2 spectra, the values are filtered before the mean is calculated.
	 * 
	 * 
	 * @param spec The vector of spectra  
	 * @return The averaged resulting spectrum.
	 */
	public static FrequencySpectrum averageFiltered(FrequencySpectrum [] spec){
		if (spec.length==1) return spec[0];
		FrequencySpectrum ret = spec[0].copy();

		double [] realValues = new double[spec.length];
		double [] imagValues = new double[spec.length];
		for (int i=0; i<ret.phasors.length; i++) {
			for (int j=0; j<spec.length; j++) {
				realValues[j] = spec[j].phasors[i].getAbs();
				// Phases are unwrapped across spectra before filtering, so averaging does not jump
				// at ±180°. The averaged magnitude and phase are then stored as the real and
				// imaginary parts of a Complex.
				imagValues[j] = spec[j].phasors[i].getPhase();
			}
			imagValues = Statistics.unwrap(imagValues);
			if (spec.length > 2) {
				realValues = FilterUtils.filter(realValues, 1d, 3, 0.1d);
				imagValues = FilterUtils.filter(imagValues, 1d, 3, 0.1d);
			}
			ret.setValue(i, new Complex(Statistics.mean(realValues), Statistics.mean(imagValues)), ret.frequencies[i]);
		}

		return ret;
	}

	public static FrequencySpectrum computeMeanSpectrum(FrequencySpectrum [] specs) {
		FrequencySpectrum ret = new FrequencySpectrum(specs[0].phasors.length);
		double [] freq = specs[0].frequencies;
		double [] tmpAbs = new double[specs.length];
		double [] tmpPhase = new double[specs.length];
		double [][] abs = new double[specs.length][];
		double [][] phase = new double[specs.length][];
		for (int i=0; i<abs.length; i++) {
			abs[i] = specs[i].getAbsoluteValues();
			phase[i] = specs[i].getPhases();
		}
		for (int i=0; i<ret.phasors.length; i++) {
			for (int j=0; j<tmpAbs.length; j++) {
				tmpAbs[j] = abs[j][i];
				tmpPhase[j] = phase[j][i];
			}
			// Despite the name, each entry holds the standard deviation across spectra of the
			// magnitude and of the unwrapped phase in degrees, stored as a polar value.
			ret.setPolar(i, new Phasor(Statistics.stdDev(tmpAbs), Statistics.stdDev(Statistics.unwrap(tmpPhase)),freq[i]));
		}
		return ret;
	}

	public static FrequencySpectrum variationPercent(FrequencySpectrum [] specs) {
		double [] freq = specs[0].frequencies;

		double[] absSd = FrequencySpectrum.computeMeanSpectrum(specs).getAbsoluteValues();
		double[] phaseSd = FrequencySpectrum.computeMeanSpectrum(specs).getPhaseDegrees();

		double[] absMean = FrequencySpectrum.average(specs).getAbsoluteValues();
		double[] phaseMean = FrequencySpectrum.average(specs).getPhaseDegrees();

		FrequencySpectrum ret = new FrequencySpectrum(absSd.length);
		for (int i=0; i<ret.phasors.length; i++) {
			// The relative spread is given as percent of the mean. For example, a magnitude spread
			// of 2 with mean 40 gives 5. The phase term falls back to 0 when the spread or the
			// mean phase is zero, to avoid dividing by zero.
			if (phaseSd[i]!=0 && phaseMean[i]!=0) ret.setPolar(i, new Phasor(absSd[i]/absMean[i]*100, phaseSd[i]/phaseMean[i]*100, freq[i]));
			else ret.setPolar(i, new Phasor(absSd[i]/absMean[i]*100, 0, freq[i]));
		}
		return ret;
	}

	public static FrequencySpectrum computeMeanSpectrumAlt(FrequencySpectrum [] specs) {
		FrequencySpectrum ret = new FrequencySpectrum(specs[0].phasors.length);
		double [] freq = specs[0].frequencies;
		double [] tmpAbs = new double[specs.length];
		double [] tmpPhase = new double[specs.length];
		double [][] abs = new double[specs.length][];
		double [][] phase = new double[specs.length][];
		for (int i=0; i<abs.length; i++) {
			abs[i] = specs[i].getAbsoluteValues();
			phase[i] = specs[i].getPhases();
		}
		for (int i=0; i<ret.phasors.length; i++) {
			for (int j=0; j<tmpAbs.length; j++) {
				tmpAbs[j] = abs[j][i];
				tmpPhase[j] = phase[j][i];
			}
			// Each entry holds the mean absolute deviation from the mean of the magnitudes and of
			// the phases, without unwrapping.
			ret.setPolar(i, new Phasor(Statistics.mean(MathUtil.abs(MathUtil.subtractScalar(tmpAbs, Statistics.mean(tmpAbs)))), 
					Statistics.mean(MathUtil.abs(MathUtil.subtractScalar(tmpPhase, Statistics.mean(tmpPhase)))),freq[i]));
		}
		return ret;
	}


	/**
	 * Calculate the Absolute value of each entry in the Spectrum.
	 *
	 * @return The values of the Spectrum
	 */
	public final double[] getAbsoluteValues(){
		double[] ret = new double[phasors.length]; 
		for (int i=0; i<phasors.length; i++) {
			ret[i]=phasors[i].getAbs();
		}
		return ret; 
	}

	/**
	 * Returns a String describing this Spectrum (used e.g. for combo boxes).
	 * 
	 * @return The Spectrum name.	
	 */
	@Override
	public String toString() {
		return this.spectrumName;
	}

	/**
	 * Sets the spectrum name.
	 * 
	 * @param name The name of the spectrum.
	 */
	public final void setName(String name) {
		this.spectrumName = name;
	}

	/**
	 * Returns the name of the spectrum.
	 * 
	 * @return The name of the spectrum.
	 */
	public final String getName() {
		return this.spectrumName;
	}

	/**
	 * Gets the phase in degrees of the spectrum.
	 * 
	 * @return double[] phases in degrees of the signal.
	 */
	public final double[] getPhases() {
		double[] ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = phasors[i].getPhase();
		}
		return ret;
	}


	/**
	 * Returns whether the data flavor is supported.
	 * 
	 * @param flavor The data flavor to check.
	 */
	@Override
	@JsonIgnore
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// The flavor is matched by identity, so only the shared static instance is accepted.
		if (flavor==spectrumFlavor) return true;
		return false;
	}

	/**
	 * Returns the list of supported data flavors.
	 * 
	 * @return The list of supported data flavors.
	 */
	@Override
	@JsonIgnore
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {spectrumFlavor};
	}
	
	/**
	 * Returns the transfer data.
	 * 
	 * @param flavor The data flavor of the object to return.
	 * 
	 * @return this object
	 * 
	 * @throws UnsupportedFlavorException
	 * @throws IOException
	 */
	@Override
	@JsonIgnore
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor==spectrumFlavor) {
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Returns a copy of this spectrum.
	 * 
	 * @return The copy of the spectrum.
	 */
	public final FrequencySpectrum copy() {
		return new FrequencySpectrum(this);
	}

	/**
	 * Changes this spectrums frequencies to the new array.
	 * NOTE: Allows non-linear spacing, but no consistency check of the length of the array is performed!
	 * 
	 * @param freq The new array of frequency in Hz.
	 */
	public final void setFrequencies(double[] freq) {
		// The array is stored by reference, so the caller must not change it afterwards.
		frequencies = freq;
	}

	/**
	 * Assigns this spectrum a unique name consisting of the frequency setup name, settings and a number size of five digits.
	 * The numbers count measurements of the current frequency setup in chronological order.
	 * And Adds the Subchannels to it for future referencing.
	 * 
	 * @param setup The frequency setup used.
	 * @param currentChannel The index of the current channel in the setup.
	 * @param current The current index.
	 */
	public final void configure(MeasurementSetup2 setup, int currentChannel, int current) {
		configure(setup, currentChannel, current, 5);
	}

	/**
	 * Assigns this spectrum a unique name consisting of the frequency setup name, settings and a number of five digits.
	 * The numbers count measurements of the current frequency setup in chronological order.
	 * And Adds the Subchannels to it for future referencing.
	 * 
	 * @param setup The frequency setup used.
	 * @param currentChannel The index of the current channel in the setup.
	 * @param current The current index.
	 * @param digits Not used; the number always has five digits.
	 */
	public final void configure(MeasurementSetup2 setup, int currentChannel, int current, int digits) {
		String nameString = setup.getName2();
		// The mux setting of the current channel is appended to the name except for the two
		// settings excluded here.
		if(!setup.getMuxSettings().get(currentChannel).toString().contains("BiSfeHF1710") && !setup.getMuxSettings().get(currentChannel).equals("MUX96")){
			nameString += " " + setup.getMuxSettings().get(currentChannel).toString();
		}
		if(setup.getMuxSettings().get(currentChannel).equals("MEA")||setup.getMuxSettings().get(currentChannel).equals("EXTMUX32")||setup.getMuxSettings().get(currentChannel).equals("MUX32")||setup.getMuxSettings().get(currentChannel).equals("EXT2")){
			nameString += " " + Arrays.toString((Object[])setup.getPortSettings().get(currentChannel)); 
		}         
		this.channelName = setup.getMuxSettings().get(currentChannel).toString();
		if(setup.getMuxSettings().get(currentChannel).equals("MEA")||setup.getMuxSettings().get(currentChannel).equals("EXTMUX32")){
			// These settings store four port numbers, and all four become subchannels.
			this.setSubChannels(new int[] {(int)(setup.getPortSettings().get(currentChannel))[0],(int)(setup.getPortSettings().get(currentChannel))[1],(int)(setup.getPortSettings().get(currentChannel))[2],(int)(setup.getPortSettings().get(currentChannel))[3]});    // subchannels  
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("EXT2") || MuxConfig.isInternalLabel(setup.getMuxSettings().get(currentChannel)) || setup.getMuxSettings().get(currentChannel).equals("MUX32") || MuxConfig.isExternalLabel(setup.getMuxSettings().get(currentChannel)) || setup.getMuxSettings().get(currentChannel).equals("MUX96")){
			this.setSubChannels(MathUtil.unboxToInts(setup.getPortSettings().get(currentChannel)));  // subchannels  
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("CALPORT")) {
			setSubChannels(new int[]{(int)setup.getChannelNumbers().get(0)});
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("MAIN PORT")) {
			setSubChannels(new int[0]);
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("ECISadapter")){
			this.setSubChannels(new int[]{setup.getPortSettings().get(currentChannel)[0]});        	
		}
		else if (setup.getMuxSettings().get(currentChannel).equals("SLIDE CHIP ADAPTER")||setup.getMuxSettings().get(currentChannel).equals("SLIDE CHIP ADAPTER 1910")) {
			this.setSubChannels(MathDspUtils.toIntArray(setup.getPortSettings().get(currentChannel)));
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("ORGANO PLATE")) {
			this.setSubChannels(new int[]{setup.getPortSettings().get(currentChannel)[0]});    // subchannels     
		}
		else if(setup.getMuxSettings().get(currentChannel).equals("BiSfeHF1710")){
			this.setSubChannels(new int[]{setup.getPortSettings().get(currentChannel)[0]});    // subchannels  
		}
		// The running number is always padded to five digits. For example, 42 becomes "_00042".
		this.spectrumName = nameString + "_" + String.format(Locale.US, "%0"+5+"d", current);  
	}

	/**
	 * Sets the specified channel name.
	 * 
	 * @param channel The name of the channel.
	 */
	public final void setChannelName(String channel) {
		channelName = channel;
	}

	/**
	 * Returns the specified channel name.
	 * 
	 * @return The channel name.
	 */
	public final String getChannelName() {
		return channelName;
	}

	public final String getCommentary() {
		return commentary;
	}

	public final void setCommentary(String newCommentary) {
		commentary = newCommentary;
	}

	/**
	 * Returns the channel name which will be displayed.
	 * 
	 * @return The displayed name.
	 */
	public final String getDisplayName() {
		if (hasChannelInfo()) {
			return channelInfo;
		}
		String name;
		// Names containing this device label are shown as plain "Channel" followed by the
		// subchannels.
		if(!channelName.contains("BiSfeHF1710")){
			name = channelName;
		}
		else{
			name = "Channel";
		}
		if (subChannels!=null && subChannels.length>0) {
			for (String channel:subChannels) {				
				name += " " + channel;
			}	
		}
		return name;
	}

	public final void setSubChannels(int[] subChannel) {
		this.subChannels = new String[subChannel.length];
		for(int i=0; i<subChannel.length; i++){
			// Integer subchannel -4 is written as "REF". The replace works on text, so any value
			// containing "-4", such as -40, is also altered.
			this.subChannels[i] = Integer.toString(subChannel[i]).replace("-4", "REF");
		}
	}

	public final void setSubChannels(String[] subChannel) {
		if(subChannel == null) return;
		this.subChannels = new String[subChannel.length];
		for(int i=0; i<subChannel.length; i++){
			this.subChannels[i] = subChannel[i];
		}
	}

	/**
	 * @return SubChannel Array
	 */
	public final String[] getSubChannels() {
		return subChannels;
	}

	public final int getModule() {
		return module;
	}

	public final void setModule(int channel) {
		module = channel;
	}     

	/**
	 * Returns a sub-spectrum of this spectrum consisting of the values with indices start at fromIndex (inclusive) 
	 * and end at toIndex (inclusive).
	 * 
	 * @param firstIndex The first index of the range to be returned (inclusive).
	 * @param lastIndex The last index of the range to be returned (inclusive).
	 * @return A sub-spectrum of this spectrum.
	 */
	public final FrequencySpectrum subSpectrum(int firstIndex, int lastIndex) {
		// Reversed bounds are swapped, so both orders select the same inclusive range.
		if(firstIndex>lastIndex) {
			int tmp = firstIndex;
			firstIndex=lastIndex;
			lastIndex=tmp;
		}
		Complex   []comp = new Complex  [lastIndex-firstIndex+1];
		double [] freq = new double [lastIndex-firstIndex+1];
		for (int i=0; i<comp.length; i++) {
			// The new spectrum holds the same Complex objects as this one, so changing a value in
			// place affects both.
			comp[i] = phasors[i+firstIndex];
			freq[i] = frequencies[i+firstIndex];  
		}
		FrequencySpectrum ret = new FrequencySpectrum(comp, freq);
		ret.spectrumName = this.spectrumName;
		ret.commentary = this.commentary;
		ret.module = this.module;
		ret.channelName = this.channelName;
		ret.setSubChannels(this.subChannels);
		return ret;
	}

	@JsonIgnore
	private double[] getRealErrors() {
		if (errorData!=null) {
			return errorData.getColumn(0);
		}
		// Without error data a zero array of the spectrum length is returned.
		return new double [phasors.length];
	}

	@JsonIgnore
	private double[] getImagErrors() {
		if (errorData!=null) {
			return errorData.getColumn(1);
		}
		return new double [phasors.length];
	}

	@JsonIgnore
	private double[] getAbsErrorsPercent() {
		if (errorData!=null) {
			double[]ret = new double[errorData.getRowCount()];
			// Relative magnitude error, scaled to percent.
			for (int i=0; i<ret.length; i++) ret[i] = 100*Complex.relativeAbsError(phasors[i].getReal(), phasors[i].getImag(), errorData.getValue(i, 0), errorData.getValue(i, 1));
			return ret;
		}
		return new double [phasors.length];
	}

	@JsonIgnore
	private double[] getPhaseErrorsDegrees() {
		if (errorData!=null) {
			double[]ret = new double[errorData.getRowCount()];
			for (int i=0; i<ret.length; i++) ret[i] = Math.toDegrees(Complex.phaseError(phasors[i].getReal(), phasors[i].getImag(), errorData.getValue(i, 0), errorData.getValue(i, 1)));
			return ret;
		}
		return new double [phasors.length];
	}

	/**
	 * Damps values that lie far from the overall mean by pulling them toward the mean of three
	 * neighbouring entries. Arrays of three or fewer entries are returned unchanged, as the same
	 * array instance.
	 */
	private static double[] filterOutliers(double[] data) {
		double[]filtered = data.clone();
		if (data.length<=3) return data;

		double aAvg = Statistics.mean(data);
		double aAvgDev = Statistics.stdDev(data);
		int offset=0;
		double subAverage = 0;
		double[]subAverageArray = new double[3];
		// The filtered array is updated in place, so later windows already see the damped values
		// of earlier steps.
		for (int step=0; step<data.length; step++) {
			// take three neighbouring values, shifted inwards at the ends of the array
			if (step<=0) {
				// At step 0 the offset is -2, so the window reads indices 1, 2 and 3 instead of
				// running below 0.
				offset=step-2;
				if (offset>0) offset=0;
				for (int i=0; i<3; i++) {
					subAverageArray[i] = filtered[step+i-1-offset];
				}
			}
			else {
				// Near the end the window shifts inwards. For step = length-1 the offset becomes
				// 1, and the window reads the last three entries. In the middle it reads step-1,
				// step and step+1.
				offset=data.length-(step+2);
				if (offset>0) offset=0;   
				offset=-offset;
				for (int i=0; i<3; i++) {
					subAverageArray[i] = filtered[i+step-1-offset];
				}
			} 

			subAverage = Statistics.mean(subAverageArray);

			// This is the distance from the overall mean multiplied by the standard deviation.
			// Only values where this product exceeds 1 are damped.
			double mul = Math.abs((data[step]-aAvg)*aAvgDev);           		
			if (mul>1) {
				// Weighted blend of the original value and the neighbour mean. For example, with
				// data 10, mul 2 and neighbour mean 5, the result is (1 + 20) / 4.1 ≈ 5.12, so a
				// large mul leaves almost only the neighbour mean.
				filtered[step] = (data[step]*0.1 + mul*2*subAverage)/(mul*2 + 0.1);
			}
		}
		return filtered;
	}

	@JsonIgnore
	public final double[] getRealAdmittance() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			// The admittance is 1/Z = conj(Z)/|Z|², so the real part is Re(Z)/|Z|² and the
			// imaginary part is −Im(Z)/|Z|². A zero phasor gives NaN.
			ret[i] = phasors[i].getReal()/(phasors[i].getAbs()*phasors[i].getAbs());
		}
		return ret;
	}

	@JsonIgnore
	public final double[] getImagAdmittance() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = -phasors[i].getImag()/(phasors[i].getAbs()*phasors[i].getAbs());
		}
		return ret;
	}

	@JsonIgnore
	public final double[] getAdmittanceMagnitude() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = 1/phasors[i].getAbs();
		}
		return ret;
	}

	@JsonIgnore
	public final double[] getAdmittancePhaseDegrees() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = Math.toDegrees(Math.atan2(-phasors[i].getImag(), phasors[i].getReal()));
		}
		return ret;
	}

	@JsonIgnore
	public final double[] getAdmittancePhaseRadians() {
		double[]ret = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			ret[i] = Math.atan2(-phasors[i].getImag(), phasors[i].getReal());
		}
		return ret;
	}

	public final double[] getCapReal() {
		double[]cR = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			cR[i]=getCapRealAt(i);
		}
		return cR;
	}

	@JsonIgnore
	public final double getCapRealAt(int index) {
		return phasors[index].capacitanceReal(frequencies[index]);
	}

	public final double[] getCapImag() {
		double[]cI = new double[phasors.length];
		for (int i=0; i<phasors.length; i++) {
			cI[i]=getCapImagAt(i);
		}
		return cI;
	}

	@JsonIgnore
	public final double getCapImagAt(int index) {	
		return phasors[index].capacitanceImag(frequencies[index]);
	}

	public final boolean isDatFile() {
		return datFile;
	}

	/**
	 * Conductivity spectra are returned as the same instance. Impedance and generic spectra give a
	 * converted copy, and every other type throws IllegalArgumentException.
	 */
	public final FrequencySpectrum convertToConductivity(double cellConstant, double alpha, double temperature) {
		if (type==SpectrumType.CONDUCTIVITY) {
			return this;
		}
		if (type==SpectrumType.IMPEDANCE) {
			FrequencySpectrum frequencySpectrumNew = this.copy();
			frequencySpectrumNew.type=SpectrumType.CONDUCTIVITY;
			for (int i=0; i<phasors.length; i++) {
				Complex conductivity = phasors[i].reciprocal();
				// Real part: conductance × cell constant × 1000, corrected linearly to the
				// reference temperature. For example, at 30 °C with alpha 2 %/K the factor is 1 +
				// 5·2/100 = 1.1.
				conductivity.setReal(conductivity.getReal()*cellConstant*1000*(1+(((temperature-referenceTemperature)*alpha)/100)));
				// Imaginary part: susceptance scaled by the cell constant, the same temperature
				// factor and 100, then divided by 2πf and the vacuum permittivity in F/m. A zero
				// frequency gives an infinite or NaN value.
				conductivity.setImag(conductivity.getImag()*cellConstant*100*(1+(((temperature-referenceTemperature)*alpha)/100))/2/Math.PI/frequencies[i]/8.8541878128E-12);
				frequencySpectrumNew.phasors[i]=conductivity;
			}
		return frequencySpectrumNew;
		}
		else if (type==SpectrumType.GENERIC) {
			FrequencySpectrum frequencySpectrumNew = this.copy();
			frequencySpectrumNew.type=SpectrumType.CONDUCTIVITY;
			for (int i=0; i<phasors.length; i++) {
				Complex conductivity = phasors[i].reciprocal();
				conductivity.setReal(conductivity.getReal()*cellConstant*1000*(1+(((temperature-referenceTemperature)*alpha)/100)));
				conductivity.setImag(conductivity.getImag()*cellConstant*100*(1+(((temperature-referenceTemperature)*alpha)/100))/2/Math.PI/frequencies[i]/8.8541878128E-12);
				frequencySpectrumNew.phasors[i]=conductivity;
			}
			return frequencySpectrumNew;
		}
		throw new IllegalArgumentException();
	}

	@JsonIgnore
	public final VoltageRange[] getVoltRanges() {
		return voltageRanges;
	}

	public final void setVoltRanges(VoltageRange []voltRanges) {
		this.voltageRanges=voltRanges;
	}

	private boolean hasChannelInfo() {
		if (channelInfo==null) return false;
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}
	
	public enum SpectrumType {
		GENERIC(0), IMPEDANCE(1), ADMITTANCE(2), CONDUCTIVITY(3), PERMITTIVITY(4), VOLTAGE(5), CURRENT(6);

		SpectrumType(int code) {}
	}

}
