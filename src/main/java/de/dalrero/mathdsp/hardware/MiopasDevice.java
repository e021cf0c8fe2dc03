/*
 * Turns tagged frames from one measurement device into measurements, spectra and sensor value
 * lists. handleFrame dispatches on the tag. Frames with the device's own tag carry sine-fit
 * parameter sets, which become complex amplitudes per frequency and are folded into a
 * FrequencySpectrum by buildSpectrum once the last frequency has its full count. Tag 4 frames are
 * buffered by processSamples until a whole raw sample stream has arrived, then split into
 * frequency blocks as the MeasurementSetup describes. Other tags feed voltage, temperature and
 * per-channel converter readings into vectors. Which hardware objects the constructor builds
 * depends on the reported hardware name, and both the fit path and the sample path read setup and
 * adcCommands.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.device.DdsSynthesizer;
import de.dalrero.mathdsp.device.FixedRateAdc;
import de.dalrero.mathdsp.device.GainCodeEncoder;
import de.dalrero.mathdsp.fpga.SineRecurrence;
import de.dalrero.mathdsp.hardware.tester.RegressionAnalyzer;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.hardware.tester.fx.CommissioningTestChooserWindow;
import de.dalrero.mathdsp.io.HexDump;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxCodec6Ref100m;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.communication.EthernetBroadcast;

import java.math.BigDecimal;
import java.util.Vector;

public final class MiopasDevice extends Device
{
	private MuxConfig			config;
	private AdcController		adcController;
	private AdcCommands			adcCommands;

	private MeasurementSetup	setup;
	/**
	 * One fit, one row of collected complex amplitudes and one counter per frequency index;
	 * counts[i] says how many slots of complexValues[i] are filled and is capped by column 5 of
	 * setup row i.
	 */
	private SineFit[]			sineFits;
	private Complex[][]			complexValues;
	private int[]				counts;
	/**
	 * Index of the last accepted parameter set, or -1 after a spectrum was built; it is only used
	 * to report the expected next index when frames fall out of sync.
	 */
	private int					pendingIndex;

	private SineRecurrence		sineRecurrence;
	private CommissioningTestChooserWindow	chooser;
	private EthernetBroadcast	ethernetA;
	private EthernetBroadcast	ethernetB;
	private EthernetBroadcast	ethernetC;
	private EthernetBroadcast	ethernetD;
	private EthernetBroadcast	ethernetE;
	private Vector<Double>		voltageValues;
	private Vector<Double>		temperatureValues;
	private Vector<Double>		adsNValues;
	private Vector<Double>		adsKValues;
	private Vector<Double>		adsLValues;
	private Vector<Double>		adsMValues;
	private Vector<Double>		adsOValues;
	private Vector<Long>		jValues;
	private Vector<Long>		zeroValues;
	/**
	 * Created lazily by processSamples and set back to null after each finished measurement, so it
	 * holds at most one sample stream at a time.
	 */
	private Vector<Integer>  frameBuffer;


	public MiopasDevice(int tag, DeviceHardwareInfo deviceID)
	{
		super(tag, deviceID, -1);

		// Controller and mux config are only created for this hardware name, and adcCommands also
		// needs measurement board 3; otherwise the matching getters return null.
		if( deviceID.getHardwareName().equals("BIS-1001-SW_revC"))
		{

			adcController = new DdsSynthesizer();
			config = new MuxCodec6Ref100m();
			if( deviceID.getMeasPlatine() == 3 ) {
				adcCommands = new FixedRateAdc();
			}
			new GainCodeEncoder( 6 );
			new RegressionAnalyzer((byte) 22, 3.0);
		}
		// handleFrame compares incoming tags with the identifiers of these objects, so each of the
		// five broadcasts routes to its own value vector in parseAdsData.
		sineRecurrence = new SineRecurrence( (byte)27, 5.0 );
		ethernetA = new EthernetBroadcast( (byte) 31, 5.0 );
		ethernetB = new EthernetBroadcast( (byte) 34, 5.0 );
		ethernetC = new EthernetBroadcast( (byte) 29, 5.0 );
		ethernetD = new EthernetBroadcast( (byte) 28, 5.0 );
		ethernetE = new EthernetBroadcast( (byte) 26, 5.0 );

		new RegressionAnalyzer( (byte) 35, 5.0 );
		new RegressionAnalyzer( (byte) 36, 5.0 );
		new RegressionAnalyzer( (byte) 17, 3.0 );

		chooser = new CommissioningTestChooserWindow( (byte) 37 );

		new HexDump( 5.1 );

		voltageValues = new Vector<Double>();
		temperatureValues = new Vector<Double>();
		adsNValues = new Vector<Double>();
		adsKValues = new Vector<Double>();
		adsLValues = new Vector<Double>();
		adsOValues = new Vector<Double>();
		adsMValues = new Vector<Double>();
		jValues = new Vector<Long>();
		zeroValues = new Vector<Long>();
	}

	@Override
	public final boolean handleFrame(int tag, int[] data)
	{
		if( this.tag == tag )
		{
			// Parameter set index from the first two bytes, big-endian: data {0x00, 0x05, ...}
			// selects frequency 5.
			int index = (data[0] << 8) + data[1];
			// A frame is rejected with a message, but still reported as handled, when no fit
			// structure exists, when the index lies beyond it, or when that frequency already
			// holds its setup row's column-5 count of amplitudes.
			if( this.sineFits == null )
				System.err.println( "sineFit DataStructure is not initialized" );
			else if( this.sineFits.length <= index )
				System.err.println( "incoming SineFitParameterSet is out of range... reseting Parameterstack" );
			else if( this.counts[index] >= this.setup.getRow( index )[5] )
				System.out.println( "StreamingMode .... out of sync (" + (this.pendingIndex+1) + " " + index + ")");
			else
			{
				double[] fitResult = new double[3];
				// Each value is rebuilt exactly as high * 2^48 + low in BigDecimal, because 96
				// bits don't fit a long; value k occupies data[2+12k .. 13+12k], so value 1 is
				// data[14..25].
				BigDecimal offset = new BigDecimal( 2 ).pow( 48 );
				// each of the three values is sent as two 48 bit halves
				for( int index2 = 0; index2 < 3; ++index2 )
				{
					long high = 0;
					long low = 0;
					int index3;

					for( index3 = 0; index3 < 6; ++index3 )
					{
						high <<= 8;
						high += data[index3+index2*12+2];
					}
					for( index3 = 6; index3 < 12; ++index3 )
					{
						low <<= 8;
						low += data[index3+index2*12+2];
					}

					// Only the first of the three values is scaled with the flag set to true.
					if( index2 == 0 )
					{
						fitResult[index2] = adcCommands.scaleValue( true, new BigDecimal( high ).multiply( offset ).add( new BigDecimal( low ) ) );
					}
					else
					{
						fitResult[index2] = adcCommands.scaleValue( false, new BigDecimal( high ).multiply( offset ).add( new BigDecimal( low ) ) );
					}
				}

				// The three scaled values set the fit's right-hand side, and the resulting complex
				// amplitude is stored in this frequency's next free slot.
				this.sineFits[index].setRightHandSide( fitResult[0], fitResult[1], fitResult[2] );
				this.complexValues[index][this.counts[index]] = this.sineFits[index].getComplexAmplitude();

				++this.counts[index];

				// A spectrum is built only when the last frequency index completes its count; with
				// 3 frequencies and 4 repeats, that is the 4th set for index 2. Earlier sets just
				// advance pendingIndex.
				if( this.sineFits.length - 1 == index && (int) this.setup.getRow( index )[5] == this.counts[index] )
				{
					this.addSpectra( new FrequencySpectrum[] { this.buildSpectrum() } );

					this.pendingIndex = -1;
				}
				else
					this.pendingIndex = index;
			}
			// Own-tag frames are reported as handled whichever branch was taken.
			return true;
		}
		else if( tag == 4 )
		{
			// Raw sample frames return false until processSamples holds a complete stream.
			return this.processSamples( data );
		}
		else if( tag == sineRecurrence.getIdentifier() )
		{
		}
		else if( tag == ethernetA.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == ethernetA.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == ethernetB.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == ethernetC.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == ethernetD.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == ethernetE.getIdentifier() )
		{
			parseAdsData( tag, data );
		}
		else if( tag == chooser.getIdentifier() )
		{
			// Two-byte big-endian value, so {0x01, 0x2C} gives 300.
			long value = 0;
			value += (data[0] << 8);
			value += data[1];
			jValues.addElement( value );
		}
		else if( tag == 20 )
		{
			storeValues( data );

		}
		else if( tag == 15 )
		{
			// Only a zero marker is recorded; the frame content is not read.
			zeroValues.addElement( (long)0 );
		}
		else
		{
			System.out.println( "unknown tag: 0x" + Integer.toHexString( tag ) );
		}

		return true;
	}

	private boolean processSamples( final int[] inArray )
	{
		int totalSampleCount;
		// Worked size: 100 samples of 3 bytes give 300 + ceil(300/255)*3 + 3 = 300 + 6 + 3 = 309
		// buffer entries before the stream is decoded.
		double[] samples = new double[totalSampleCount = this.setup.getTotalSampleCount()];
		int bytesPerSample = this.adcCommands.getBytesPerSample();
		// all sample bytes plus tag, length and closing tag for every frame of up to 255 bytes and for the closing empty frame
		int escapes = (int) (totalSampleCount * bytesPerSample + Math.ceil( (double) bytesPerSample * totalSampleCount / 0xFF ) * 3.0 + 3.0);

		if( this.frameBuffer == null )
		{
			this.frameBuffer = new Vector<Integer>( escapes );
		}

		// Each frame is re-wrapped as tag 4, length, payload, tag 4, so the buffer size can be
		// compared with the expected wire size.
		this.frameBuffer.addElement( 4 );
		this.frameBuffer.addElement( inArray.length );
		for( int index = 0; index < inArray.length; ++index )
			this.frameBuffer.addElement( inArray[index] );
		this.frameBuffer.addElement( 4 );

		if( this.frameBuffer.size() < escapes )
			return false;

		// strip tag, length and closing tag of every frame; an empty frame ends the stream
		int position = 0;
		int frameLength;
		do
		{
			// Removes the opening tag, reads and removes the length, skips the payload and removes
			// the closing tag; after the loop only payload bytes remain, back to back from index
			// 0.
			this.frameBuffer.remove( position );
			frameLength = this.frameBuffer.remove( position ).intValue();
			position += frameLength;
			this.frameBuffer.remove( position );
		}
		while( frameLength != 0 );

		// Big-endian byte weights; for 3 bytes per sample they are 65536, 256 and 1.
		double[] rawValues = new double[bytesPerSample = this.adcCommands.getBytesPerSample()];

		for( int bit = 0; bit < rawValues.length; bit++ ){
			rawValues[bit] = Math.pow( 2.0, (bytesPerSample - bit - 1) << 3 );
		}

		int length = totalSampleCount * bytesPerSample;
		// Each sample combines bytesPerSample buffer entries, so 0x01 0x02 0x03 give 66051, before
		// convertRaw turns the result into a value.
		for( int index = 0, counter = 0; index < length; counter++ ){
			long rawData = 0;

			for( int ii = 0; ii < bytesPerSample; ii++ ){
				rawData += (long) (this.frameBuffer.get( index++ ).intValue() * rawValues[ii]);
			}
			samples[counter] = this.adcCommands.convertRaw( rawData );
		}

		String setupName = this.setup.getName2();
		int index = 0;
		BioImpMeasurement measurement = new BioImpMeasurement( setupName );
		// Samples are split into consecutive blocks, one per frequency, with the block size taken
		// from column 2 of each setup row; with sizes 50 and 80, the second block is samples
		// 50..129.
		for( int block = 0; block < this.setup.getFrequencyCount(); block++ ){

			double[] setupRow = this.setup.getRow(block);
			Vector<Double> converted2 = new Vector<Double>( (int) setupRow[2] );
			for( int ii = index; ii < index + setupRow[2]; ii++ ){
				converted2.add(samples[ii]);
			}
			measurement.addBlock(setupRow[0], setupRow[1], (int) setupRow[3], setupRow[4], (int) setupRow[2], converted2 );
			index += setupRow[2];
		}

		addMeasurement( measurement );
		// Dropping the buffer lets the next stream start from an empty, freshly sized buffer.
		frameBuffer = null;


		// Returns false even when a measurement was added.
		return false;
	}

	private FrequencySpectrum buildSpectrum()
	{
		// For each frequency, the real and imaginary parts of all collected amplitudes are
		// filtered and averaged separately, and the resulting complex mean is stored with that
		// fit's frequency.
		FrequencySpectrum ret = new FrequencySpectrum( this.sineFits.length );
		try
		{
			for( int index = 0; index < this.sineFits.length; ++index )
			{
				double[] data;
				double[] data2 = new double[this.complexValues[index].length];

				data = new double[this.complexValues[index].length];

				for( int ii = 0; ii < data2.length; ++ii )
				{
					data[ii] = this.complexValues[index][ii].getReal();
					data2[ii] = this.complexValues[index][ii].getImag();
				}

				ret.setValue( index, new Complex( Statistics.mean(FilterUtils.filter(data, 1.0, 3, 0.1)), Statistics.mean(FilterUtils.filter(data2, 1.0, 3, 0.1)) ), this.sineFits[index].getFrequency() );

				// Slots and counters are emptied so the next round of parameter sets fills from
				// index 0.
				this.complexValues[index] = new Complex[this.complexValues[index].length];
				this.counts[index] = 0;
			}

			return ret;
		}
		catch( Exception exc )
		{
			// Any failure, such as an empty slot left by a missing set, resets every frequency and
			// yields null instead of a partial spectrum.
			System.err.println( "Stack not corretly send ... reseting" );

			for( int index = 0; index < this.sineFits.length; ++index )
			{
				this.complexValues[index] = new Complex[this.complexValues[index].length];
				this.counts[index] = 0;
			}

			return null;
		}
	}

	private void storeValues( int[] data )
	{
		// All bytes are combined big-endian, and bit 1 of the result chooses voltage or
		// temperature.
		int value = 0;
		int index;

		for( index = 0; index < data.length; ++index )
		{
			value <<= 8;
			value +=data[index];
		}

		if( (value & 2) == 2 )
		{
			// For example, bytes {0x12, 0x36} give 0x1236, which has bit 1 set, so 0x1230 goes to
			// rawToVoltage; voltage keeps bits 4..15 and temperature keeps bits 2..15.
			value &= 0xFFF0;
			voltageValues.addElement( MeasurementUtils.rawToVoltage(value));
		}
		else
		{
			value &= 0xFFFC;
			temperatureValues.addElement( MeasurementUtils.rawToTemperature(value));
		}
	}

	private void  parseAdsData( final int tag, final int[] data )
	{
		// The first three bytes form a 24-bit big-endian raw reading, which the broadcast owning
		// the tag converts and appends to that tag's own vector.
		int value = 0;

		for( int i = 0; i < 3; ++i )
		{
			value <<= 8;
			value += data[i];
		}

		if( tag == ethernetD.getIdentifier() )
			adsNValues.addElement( ethernetD.convertRaw(value) );
		else if( tag == ethernetE.getIdentifier() )
			adsOValues.addElement( ethernetE.convertRaw(value) );
		else if( tag == ethernetC.getIdentifier() )
			adsMValues.addElement( ethernetC.convertRaw(value) );
		else if( tag == ethernetA.getIdentifier() )
			adsKValues.addElement( ethernetA.convertRaw(value) );
		else if( tag == ethernetB.getIdentifier() )
			adsLValues.addElement( ethernetB.convertRaw(value) );
		else
			System.err.println("Unknown Tag while parsing ADS1100-Data");
	}

	@Override
	public final AdcCommands getAdcCommands()
	{
		return this.adcCommands;
	}

	@Override
	public final MuxConfig getMuxConfig()
	{
		return this.config;
	}

	@Override
	public final AdcController getAdcController()
	{
		return this.adcController;
	}

	@Override
	public final ChannelMap getChannelMapper()
	{
		// This device provides no channel mapping, frequency or repeat limits, raw frames or point
		// delay.
		return null;
	}

	@Override
	public final int getMaxFrequencyCount()
	{
		return 0;
	}

	@Override
	public final int getMaxRepeatCount()
	{
		return 0;
	}

	@Override
	public final byte[][] getRawFrames()
	{
		return new byte[0][];
	}

	@Override
	public final Device copy()
	{
		// The copy is rebuilt from tag and hardware info only; collected values, fits and buffers
		// are not carried over.
		Device copy = new MiopasDevice( this.tag, hardwareInfo );

		return copy;
	}

	@Override
	public final void setPll( int pll )
	{
		// The controller exists only for the revC hardware name.
		this.adcController.setFrequency( pll );
	}

	@Override
	public final double getPointDelay( double frequency )
	{
		return Double.NaN;
	}

	@Override
	public final void openSetDeviceIdDialog( TesterBase hardwareTesterFx )
	{
		System.err.println( "The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the miopas devices." );
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return this.copy();
	}
}
