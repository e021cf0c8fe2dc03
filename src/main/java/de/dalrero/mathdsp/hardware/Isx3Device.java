/*
 * Models one impedance measurement device: the hardware-info constructor picks helper objects
 * (channel mapper, frequency unit, basis board, sampler, gain encoder) from board numbers,
 * hardware name and control revision. The class also builds byte command frames for LEDs,
 * channels, gain, sync delays and SRAM reads. Incoming frames go to handleFrame, which dispatches
 * by tag: the device's own tag carries sine-fit parameter sets, tag 4 carries chunks of a raw
 * sample stream rebuilt into a BioImpMeasurement, and tag 128 carries single readings queued for
 * popSample. applySetup must run before fit data arrives, because it builds the per-row fit stacks
 * and counters that handleSineFitData fills and buildFitResults averages and clears. ledBits is
 * shared state: each LED command changes one bit and sends the whole mask.
 */
package de.dalrero.mathdsp.hardware;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.device.DdsSynthesizer;
import de.dalrero.mathdsp.device.FileFactorAdc;
import de.dalrero.mathdsp.device.FixedPllSynthesizer;
import de.dalrero.mathdsp.device.FixedRateAdc;
import de.dalrero.mathdsp.device.GainCodeEncoder;
import de.dalrero.mathdsp.device.GridAdc;
import de.dalrero.mathdsp.device.HighRangeSynthesizer;
import de.dalrero.mathdsp.device.PowerOfTwoAdc;
import de.dalrero.mathdsp.device.SimpleGridAdc;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.ModelSetup;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.CalibratingMuxEncoder;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.LedChannelMatrix;
import de.dalrero.mathdsp.mux.MuxCodec6;
import de.dalrero.mathdsp.mux.MuxCodec6Ref100m;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.mux.PlainMuxEncoder;
import de.dalrero.mathdsp.mux.SerialMarker;
import de.dalrero.mathdsp.mux.SimpleMuxEncoder;
import de.dalrero.mathdsp.utility.MathDspUtils;

public class Isx3Device extends MutaFuFDevice
{
	/**
	 * LEDs addressed by getLedOnCommand and getLedOffCommand; each maps to one bit of ledBits (RDY
	 * 0x02, MEAS 0x04, CAL 0x08, STAT 0x10, BNC_IN 0x20, EXT 0x40, BNC_OUT 0x80), so bit order
	 * differs from declaration order for EXT and BNC_OUT.
	 */
	public enum LedType
	{
		RDY,
		MEAS,
		CAL,
		STAT,
		BNC_IN,
		BNC_OUT,
		EXT
	}

	private static final Logger	logger					= LoggerFactory.getLogger(Isx3Device.class);
	/**
	 * Static and shared by all instances; each constructor that takes a deviceSpecificId
	 * overwrites it, so later instances built with the shorter constructors inherit the last value
	 * passed.
	 */
	private static int	defaultSpecificId		= DeviceType.ISX3V2.getProjectId();

	/**
	 * Starts at 0x81 in the hardware-info constructor; parseGenericFrame overwrites it with the
	 * first byte of any frame the superclass rejects.
	 */
	public int status;

	/**
	 * Current mask of all LED bits; every LED frame carries the whole mask, not just the bit that
	 * changed.
	 */
	protected int ledBits;
	protected ChannelMap channelMapper;
	protected LedChannelMatrix routing;
	protected MuxConfig basisBoard;
	protected AdcController frequencyUnit;
	protected AdcCommands sampler;

	private SerialMarker extraBoard;

	private GainCodeEncoder gainMapper;
	/**
	 * Limits fixed at construction: inputRange is returned by getMaxFrequencyCount and rangeMask
	 * by getMaxRepeatCount.
	 */
	private final int inputRange;
	private final int rangeMask;
	private final int limitMask;

	protected MeasurementSetup2 setup;

	/**
	 * Parallel per-row state built by applySetup: fitResults[row] holds row[5] results,
	 * fitCounts[row] counts how many have arrived, and lastParameter is the last row index
	 * received or -1.
	 */
	protected SineFit[] sineFitStack;
	protected Complex[][] fitResults;
	protected int[] fitCounts;
	protected int lastParameter;

	protected long startTime;
	protected Date timestamp = null;
	protected long lastTime = Long.MIN_VALUE;

	protected boolean syncEnabled = false;

	protected double[] frequencies = null;

	/**
	 * Holds tag-4 frames with their headers restored until the whole stream is in; reset to null
	 * once a stream is turned into a measurement.
	 */
	private Vector<Integer> streamBuffer; // to rebuild streaming mode raw
											// frames
	private Vector<Double> samples; // to rebuild SRAM language mode streaming
	// frames

	protected boolean ready = false;

	public Isx3Device(final int tag, final DeviceFirmwareInfo deviceId)
	{
		this(tag, deviceId, defaultSpecificId);
	}

	public Isx3Device(final int tag, final DeviceFirmwareInfo deviceId, final int deviceSpecificId)
	{
		// Only firmware info is known here, so among the helpers this constructor assigns just
		// frequencyUnit and the sample queue, and the limits take fixed values.
		super(tag, (DeviceHardwareInfo) null, deviceId.getHardwareId());

		defaultSpecificId = deviceSpecificId;

		this.firmwareInfo = deviceId;
		inputRange = 2048;
		rangeMask = 255;
		limitMask = 0;
		frequencyUnit = new HighRangeSynthesizer();
		samples = new Vector<Double>();
	}

	/**
	 * Copies references, not objects: both instances share the helpers, the connection and the
	 * same sample queue, so a popSample on one removes from the other. Setup, fit stacks and
	 * frequencies are not carried over.
	 */
	public Isx3Device(final Isx3Device isx3)
	{
		super(isx3.tag, isx3.hardwareInfo, isx3.firmwareInfo.getHardwareId());
		inputRange = isx3.inputRange;
		rangeMask = isx3.rangeMask;
		limitMask = isx3.limitMask;
		channelMapper = isx3.channelMapper;
		routing = isx3.routing;
		basisBoard = isx3.basisBoard;
		frequencyUnit = isx3.frequencyUnit;
		sampler = isx3.sampler;
		extraBoard = isx3.extraBoard;
		gainMapper = isx3.gainMapper;
		samples = isx3.samples;
		ledBits = isx3.ledBits;
		timestamp = isx3.timestamp;
		connection = isx3.connection;
	}

	public Isx3Device(final int tag, final DeviceHardwareInfo deviceID)
	{
		this(tag, deviceID, defaultSpecificId);
	}

	private Isx3Device(final int tag, final DeviceHardwareInfo deviceID, final int deviceSpecificId)
	{
		super(tag, deviceID, deviceSpecificId);
		defaultSpecificId = deviceSpecificId;
		status = 0x81;

		// Control revision 855 is singled out here and again in the rangeMask, sync and point
		// delay rules.
		if (deviceID.getControlRevision() == 855)
		{
			channelMapper = new PlainMuxEncoder();
		}
		else
		{
			if (deviceID.getControlRevision() <= 164)
			{
				channelMapper = new SimpleMuxEncoder();
			}
			else
			{
				channelMapper = new CalibratingMuxEncoder();
			}
		}

		routing = new LedChannelMatrix();

		// The DDS board number selects the frequency unit; boards 3 and 4 use FixedPllSynthesizer
		// from control revision 257, and board 4 is also set to 25 MHz. Any other board number
		// falls back to HighRangeSynthesizer.
		if (deviceID.getDdsPlatine() == 2)
		{
			frequencyUnit = new DdsSynthesizer();
		}
		else if (deviceID.getDdsPlatine() == 3)
		{
			if (deviceID.getControlRevision() >= 257)
			{
				frequencyUnit = new FixedPllSynthesizer();
			}
			else
			{
				frequencyUnit = new HighRangeSynthesizer();
			}
		}
		else if (deviceID.getDdsPlatine() == 4)
		{
			if (deviceID.getControlRevision() >= 257)
			{
				frequencyUnit = new FixedPllSynthesizer();
			}
			else
			{
				frequencyUnit = new HighRangeSynthesizer();
			}
			frequencyUnit.setFrequency(25000000.0);
		}
		else
		{
			frequencyUnit = new HighRangeSynthesizer();
		}
		// Unrecognised hardware names print a message and fall back to MuxCodec6Ref100m, the same
		// board used for revB and revC.
		if (deviceID.getHardwareName().equals("BIS-1001-SW"))
		{
			basisBoard = new MuxCodec6();
		}
		else if (deviceID.getHardwareName().equals("BIS-1001-SW_revB"))
		{
			basisBoard = new MuxCodec6Ref100m();
		}
		else if (deviceID.getHardwareName().equals("BIS-1001-SW_revC"))
		{
			basisBoard = new MuxCodec6Ref100m();
		}
		else
		{
			System.out.println("could not recognice basis board ... init BIS1001SWB_B");
			basisBoard = new MuxCodec6Ref100m();
		}
		// The measurement board number selects the sampler; only board 2 also creates extraBoard,
		// which stays null otherwise.
		if (deviceID.getMeasPlatine() == 1)
		{
			sampler = new PowerOfTwoAdc(0, 2);
		}
		else if (deviceID.getMeasPlatine() == 2)
		{
			sampler = new FileFactorAdc();
			extraBoard = new SerialMarker();
		}
		else if (deviceID.getMeasPlatine() == 3)
		{
			sampler = new FixedRateAdc();
		}
		else if (deviceID.getMeasPlatine() == 4)
		{
			sampler = new PowerOfTwoAdc(0, 3);
		}
		else if (deviceID.getMeasPlatine() == 5)
		{
			if (deviceID.getControlRevision() < 255)
			{
				sampler = new GridAdc(2, 3);
			}
			else
			{
				sampler = new SimpleGridAdc(2, 3);
			}
		}
		else
		{
			sampler = new PowerOfTwoAdc(0, 3);
		}
		gainMapper = new GainCodeEncoder(6);

		// Example: control revision 43 gives inputRange 2048, rangeMask 65535 and limitMask 262143
		// (43 is not above 52); revision 60 gives limitMask 16777215 instead.
		if (deviceID.getControlRevision() > 0)
		{
			inputRange = 2048;
		}
		else
		{
			inputRange = 0;
		}

		if (deviceID.getControlRevision() >= 43 && deviceID.getControlRevision() != 855)
		{
			rangeMask = 65535;
		}
		else
		{
			if (deviceID.getControlRevision() > 0)
				rangeMask = 0;
			else
				rangeMask = 0;
		}

		if (deviceID.getControlRevision() > 52)
		{
			limitMask = 16777215;
		}
		else
		{
			if (deviceID.getControlRevision() == 855)
			{
				limitMask = 0;
			}
			else
			{
				limitMask = 262143;
			}
		}

		// ledBits starts with bit 0 set, the same value getLedResetCommands restores.
		samples = new Vector<Double>();
		ledBits = 0x01;
	}

	@Override
	public final int getMaxFrequencyCount()
	{
		return inputRange;
	}

	@Override
	public final int getMaxRepeatCount()
	{
		return rangeMask;
	}

	public final MeasurementSetup2 getSetup()
	{
		return setup;
	}

	public final void setSetup(final MeasurementSetup2 setup)
	{
		this.setup = setup;
	}

	public final boolean isSetupValid(final MeasurementSetup2 setup)
	{
		if (this.setup == null) return false;
		return false;
	}

	/**
	 * The false returned after a tag-4 frame differs from the true returned by most other
	 * branches; tags not matched fall through to true.
	 */
	@Override
	public boolean handleFrame(final int tag, final int[] data)
			throws MessageException, TimeoutException, ConnectionException, DeviceException,
			ChannelException, CommandException
	{
		if (this.tag == tag)
		{
			return handleSineFitData(data);
		}
		if (tag == 4)
		{
			// Requires a setup from applySetup or setSetup; its total sample count sizes both the
			// value array and the expected stream length.
			final double[] values = new double[this.setup.getTotalSamples()];
			final int bytesPerSample = this.sampler.getBytesPerSample();
			//data size plus 3 packages frames (bytes plus one end marker)
			final int capacity = (int) (bytesPerSample * values.length + Math.ceil(bytesPerSample * values.length / 255.0)
								* 3.0 + 3.0);
			// Capacity counts data bytes plus three wrapper entries (tag, length, end marker) per
			// frame of up to 255 bytes, plus three for a closing empty frame. Example: 3 bytes per
			// sample and 100 samples give 300 + 2*3 + 3 = 309, matching frames of 255 and 45 bytes
			// (258 + 48 entries) and an empty frame (3).
			if (this.streamBuffer == null)
			{
				this.streamBuffer = new Vector<Integer>(capacity);
			}
			//put back stripped out frame data
			this.streamBuffer.addElement(4);
			this.streamBuffer.addElement(data.length);
			for (int k = 0; k < data.length; k++)
			{
				this.streamBuffer.addElement(data[k]);
			}
			this.streamBuffer.addElement(4);
			//buffer has accumulated all frames for this stream
			if (this.streamBuffer.size() >= capacity)
			{
				// At each frame start the loop removes the tag and the length L, skips L data
				// entries and removes the end marker; a length of 0 marks the closing empty frame,
				// whose marker is removed before stopping, leaving only contiguous data bytes.
				int pos = 0;
				//strip out frame headers and rebuild contiguous data block
				while (true)
				{
					this.streamBuffer.remove(pos);
					final int intValue = this.streamBuffer.remove(pos).intValue();
					pos += intValue;
					//frame end (marker plus empty frame)
					if (intValue == 0)
					{
						this.streamBuffer.remove(pos);
						break;
					}
					//remove end marker
					this.streamBuffer.remove(pos);
				}
				//prepare the data scaler
				final double[] weights = new double[this.sampler.getBytesPerSample()];
				// Big-endian weights: with 3 bytes per sample they are 65536, 256 and 1, so bytes
				// 0x01 0x02 0x03 give 66051 before convertRaw.
				for (int k = 0; k < weights.length; k++)
				{
					weights[k] = Math.pow(256.0, weights.length - k - 1);
				}
				//convert raw sample data to real values
				int val = 0;
				for (int p = 0; p < values.length * weights.length;)
				{
					long v = 0;
					for (int b = 0; b < weights.length; b++)
					{
						v += (long) (this.streamBuffer.get(p++).intValue() * weights[b]);
					}
					values[val++] = this.sampler.convertRaw(v);
				}

				final String name = this.setup.getName2();
				int offset = 0;
				final BioImpMeasurement measurement = new BioImpMeasurement(name);
				// Rows take consecutive slices of the values: row[2] is the sample count of the
				// row, and offset moves past it so the next row starts where this one ended.
				for (int ch = 0; ch < this.setup.getRowCount(); ch++)
				{
					final double[] row = this.setup.getRow(ch);

					//map session value areas to real data mapping block and push to the session container
					final Vector vector = new Vector((int) row[2]);
					for (int idx = offset; idx < offset + row[2]; idx++)
					{
						vector.add(Double.valueOf(values[idx]));
					}
					measurement.addBlock(row[0], row[1], (int) row[3], row[4], (int) row[2], vector);
					offset += row[2];
				}
				this.addMeasurement(measurement);

				this.streamBuffer = null;
			}
			return false;
		}
		else if (tag == 128)
		{
			// The reading is the top 12 bits of two bytes in two's complement. Example: 0xFF 0xF0
			// gives 0xFFF, the sign bit is set, so (0x7FF) - 2048 = -1, stored as -0.0625.
			int val = (data[0] << 8) + data[1];
			val = val >> 4;
			// 12 bit two's complement
			if ((val & 0x0800) == 2048)
			{
				val = (val & 0x7FF) - 2048;
			}
			samples.addElement(val * 0.0625); //16steps per mV
		}
		else if (tag == STATUS_TAG)
		{
			return parseGenericFrame(data);
		}
		else if (tag == 29)
		{
			return parseEventBuffer(data);
		}
		else if (tag == 7)
		{
			return parseSystemStatus(data);
		}
		else if (tag == 241)
		{
			return parseGenericFrame(data);
		}
		else if (tag == 241)
		{
			return parseGenericFrame(data);
		}
		else if (tag == WLAN_QUERY_TAG)
		{
			return parseWlanFrame(data);
		}
		return true;
	}

	@Override
	protected boolean parseGenericFrame(final int[] data)
			throws MessageException, TimeoutException, ConnectionException, DeviceException,
			ChannelException, CommandException
	{
		// An empty frame is accepted without touching the setup or the status.
		if (data.length == 0) return true;

		if (data[0] == 4 || data[0] == 132)
		{
			// Start markers 4 and 132 clear the setup through applySetup(null), so the fit
			// counters are emptied as well.
			applySetup((MeasurementSetup2) null);
			lastParameter = -1;
			fitCounts = new int[0];
		}
		if (!super.parseGenericFrame(data))
		{
			status = data[0];
			MathDspUtils.logMessage(
					"notifyFrame says there is an Error: " + MathDspUtils.intsToHex(data), logger,
					Level.WARN);
			return false;
		}
		return true;
	}

	/**
	 * Frame layout: two bytes give the row index, then three values of 12 bytes each, every value
	 * split into a high and a low 48-bit big-endian half; the frame must hold at least 38 entries.
	 */
	protected boolean handleSineFitData(final int[] data)
	{
		final int parameterCount = (data[0] << 8) + data[1];
		final double[] doubleValue = new double[3];
		if (sineFitStack == null)
		{
			System.err.println("sineFit DataStructure is not initialized");
			return true;
		}
		// Row indices beyond the stack are dropped without changing any counter.
		if (sineFitStack.length <= parameterCount)
		{
			System.out.println("incoming SineFitParameterSet is out of range... reseting Parameterstack ...");
			return true;
		}
		// row[5] is the number of repeats per row; frames beyond it are dropped so the fitResults
		// row cannot overflow.
		if (fitCounts[parameterCount] >= setup.getRow(parameterCount)[5])
		{
			System.out.println(
					"StreamingMode .... out of sync (" + (lastParameter + 1) + " " + parameterCount + ")");
			return true;
		}
		// Each value is high * 2^48 + low; example high 1 and low 5 give 281474976710661 before
		// scaling. Only the first value is scaled with the flag set to true.
		final BigDecimal multiplier = new BigDecimal(2).pow(48);
		for (int i = 0; i < 3; i++)
		{
			long longVal1 = 0;
			long longVal2 = 0;
			for (int k = 0; k < 6; k++)
			{
				longVal1 = (longVal1 << 8) + data[k + i * 12 + 2];
			}
			for (int k = 6; k < 12; k++)
			{
				longVal2 = (longVal2 << 8) + data[k + i * 12 + 2];
			}
			if (i == 0)
				doubleValue[i] = sampler.scaleValue(true,
						(new BigDecimal(longVal1).multiply(multiplier)).add(new BigDecimal(longVal2)));
			else
				doubleValue[i] = sampler.scaleValue(false,
						(new BigDecimal(longVal1).multiply(multiplier)).add(new BigDecimal(longVal2)));
		}

		// A nonzero row[0] (the row frequency) goes through the row's sine fit; a zero one stores
		// the first value divided by the row's sample count row[2] as a real number.
		if (setup.getRow(parameterCount)[0] != 0)
		{
			sineFitStack[parameterCount].setRightHandSide(doubleValue[0], doubleValue[1], doubleValue[2]);
			fitResults[parameterCount][fitCounts[parameterCount]] = sineFitStack[parameterCount]
					.getComplexAmplitude();
		}
		else
		{
			fitResults[parameterCount][fitCounts[parameterCount]] = new Complex(
					doubleValue[0] / this.setup.getRow(parameterCount)[2]);
			System.out.println(doubleValue[0]);
		}
		fitCounts[parameterCount]++;

		// last parameter set complete: publish the averaged spectrum
		if (sineFitStack.length - 1 == parameterCount
				&& (int) setup.getRow(parameterCount)[5] == fitCounts[parameterCount])
		{
			addSpectra(new FrequencySpectrum[] {buildFitResults()});
			lastParameter = -1;
		}
		else
		{
			lastParameter = parameterCount;
		}

		return true;
	}

	public void applySetup(final MeasurementSetup2 setup)
	{
		startTime = System.currentTimeMillis();
		timestamp = null; //Tag will be reset here

		// synced mode for measurement modes 3 and 2 on firmware 52 and newer, always for model setups
		if (setup != null
				&& (setup.getMeasurementMode() == 3
				|| setup.getMeasurementMode() == 2)
				&& firmwareInfo.getArmFirmware() >= 52)
		{
			syncEnabled = true;
		}
		else
		{
			syncEnabled = false;
		}

		// The setup is copied, so later changes to the caller's object do not reach the fit
		// stacks; a ModelSetup keeps its subtype and forces sync mode.
		if (setup == null)
		{
			this.setup = null;
		}
		else
		{
			if (setup instanceof ModelSetup)
			{
				syncEnabled = true;
				this.setup = new ModelSetup((ModelSetup) setup);
			}
			else
			{
				this.setup = new MeasurementSetup2(setup);
			}
		}

		// A null setup marks the device not ready and returns before the fit stacks are rebuilt.
		if (this.setup == null)
		{
			ready = false;
			return;
		}

		//set up amplitude settings for the stacks
		final int size = this.setup.getRowCount();

		final Object[] res = createFitStacks();
		sineFitStack = (SineFit[]) res[0];
		fitResults = (Complex[][]) res[1];

		fitCounts = new int[size];
		lastParameter = -1;
	}

	/**
	 * Returns the SineFit array and the result matrix as a two-element array that applySetup casts
	 * back. A frequencies array whose length equals the row count overrides each row's own
	 * frequency row[0].
	 */
	protected final Object[] createFitStacks()
	{
		SineFit[] sineFitParamStack;
		final int size = setup.getRowCount();

		sineFitParamStack = new SineFit[size];

		final Complex[][] stackResults = new Complex[size][];

		for (int i = 0; i < size; i++)
		{
			final double[] row = setup.getRow(i);
			sineFitParamStack[i] = new SineFit();
			double freq;
			if (this.frequencies != null && this.frequencies.length == size)
			{
				freq = this.frequencies[i];
			}
			else
			{
				freq = row[0];
			}
			sineFitParamStack[i].setSampling(freq, row[1], (int) row[2]);
			stackResults[i] = new Complex[(int) row[5]];
		}

		final Object[] temp = new Object[] { sineFitParamStack, stackResults };
		return temp;
	}

	public final byte[][] buildSampleCommands(final double sampleFreq, final int sampleCount)
	{
		return sampler.getAcquisitionCommands(sampleFreq, sampleCount);
	}

	/**
	 * Always four frames: three LED frames, then the basis board mux frame. Each LED call changes
	 * ledBits, so every frame carries the mask left by the ones before it.
	 */
	public byte[][] getChannelCommands(final String channel, final String zRef)
	{
		final byte[][] out = new byte[4][];

		if (channel.equals("MAIN PORT"))
		{
			out[0] = getLedOnCommand(LedType.BNC_IN);
			out[1] = getLedOnCommand(LedType.BNC_OUT);
			out[2] = getLedOffCommand(LedType.EXT);
		}
		else if (channel.equals("MEA") || channel.equals("EXTMUX32"))
		{
			out[0] = getLedOffCommand(LedType.BNC_IN);
			out[1] = getLedOffCommand(LedType.BNC_OUT);
			out[2] = getLedOnCommand(LedType.EXT);
		}
		else
		{
			out[0] = getLedOffCommand(LedType.BNC_IN);
			out[1] = getLedOffCommand(LedType.BNC_OUT);
			out[2] = getLedOffCommand(LedType.EXT);
		}

		out[3] = basisBoard.encodeMux(channel, zRef);

		return out;
	}

	/**
	 * Frames here follow one pattern: command byte, payload length, payload, command byte again;
	 * this one has three zero payload bytes.
	 */
	public static byte[][] getResetCommands()
	{
		final byte[][] out = {
				{ 0x0B, 0x03, 0x00, 0x00, 0x00, 0x0B } };
		return out;
	}

	public byte[][] getGainCommands(final int gain)
	{
		return new byte[][] { gainMapper.buildGainCommand(gain) };
	}

	public final byte[][] getMuxCommands(final int inChannel, final int outChannel, final boolean calibrate)
	{
		return routing.routeChannels(inChannel, outChannel, false);
	}

	public final LedChannelMatrix getRouting()
	{
		return routing;
	}

	public static byte[] getPingCommand()
	{
		return new byte[] { 0x15, 0x03, (byte) 0xDF, (byte) 0xEF, (byte) 0xFF, 0x15 }; //PING
	}

	/**
	 * Frame layout is 0x09, 0x01, mask, 0x09. Example: from ledBits 0x01, MEAS on gives mask 0x05
	 * and the frame 09 01 05 09.
	 */
	public final byte[] getLedOnCommand(final LedType led)
	{
		final byte[] out = { 0x09, 0x01, 0x00, 0x09 };
		int op = 0x00;
		if (led == LedType.RDY)
		{
			op = 0x02;
		}
		else if (led == LedType.MEAS)
		{
			op = 0x04;
		}
		else if (led == LedType.CAL)
		{
			op = 0x08;
		}
		else if (led == LedType.STAT)
		{
			op = 0x10;
		}
		else if (led == LedType.BNC_IN)
		{
			op = 0x20;
		}
		else if (led == LedType.EXT)
		{
			op = 0x40;
		}
		else if (led == LedType.BNC_OUT)
		{
			op = 0x80;
		}
		ledBits = ledBits | op;
		out[2] = (byte) ledBits;
		return out;
	}

	/**
	 * Each off value is the complement of the matching on bit, so only that bit is cleared; MEAS
	 * off turns mask 0x05 back into 0x01.
	 */
	public final byte[] getLedOffCommand(final LedType led)
	{
		final byte[] out = { 0x09, 0x01, 0x00, 0x09 };
		int op = 0x00;
		if (led == LedType.RDY)
		{
			op = 0xFD;
		}
		else if (led == LedType.MEAS)
		{
			op = 0xFB;
		}
		else if (led == LedType.CAL)
		{
			op = 0xF7;
		}
		else if (led == LedType.STAT)
		{
			op = 0xEF;
		}
		else if (led == LedType.BNC_IN)
		{
			op = 0xDF;
		}
		else if (led == LedType.EXT)
		{
			op = 0xBF;
		}
		else if (led == LedType.BNC_OUT)
		{
			op = 0x7F;
		}
		ledBits = ledBits & op;
		out[2] = (byte) ledBits;
		return out;
	}

	/**
	 * From mask 0x01 with the connector bits clear, the nine frames carry 0x03, 0x07, 0x0F, 0x1F,
	 * then 0x0F, 0x07, 0x03, 0x01, and finally 0x03 with RDY lit again.
	 */
	public byte[][] getLedTestCommands()
	{
		final byte[][] out = new byte[9][];
		out[0] = getLedOnCommand(LedType.RDY);
		out[1] = getLedOnCommand(LedType.MEAS);
		out[2] = getLedOnCommand(LedType.CAL);
		out[3] = getLedOnCommand(LedType.STAT);
		out[4] = getLedOffCommand(LedType.STAT);
		out[5] = getLedOffCommand(LedType.CAL);
		out[6] = getLedOffCommand(LedType.MEAS);
		out[7] = getLedOffCommand(LedType.RDY);
		out[8] = getLedOnCommand(LedType.RDY);
		return out;
	}

	public final byte[][] getLedResetCommands()
	{
		final byte[][] out = new byte[1][];
		out[0] = new byte[] { 0x09, 0x01, 0x00, 0x09 };
		ledBits = 0x01;
		out[0][2] = (byte) ledBits;
		return out;
	}

	/**
	 * Order of the result: channel mapper init frames, the DISABLE channel frames, the routing
	 * frames for no channels (-1, -1), and the routing LED frame last; the array is sized for
	 * exactly these parts.
	 */
	@Override
	public byte[][] getRawFrames()
	{
		final byte[][] out0 = channelMapper.buildInitFrames();
		routing.clearLeds();
		final byte[][] out1 = getChannelCommands("DISABLE", "DISABLE");
		final byte[][] out12 = routing.routeChannels(-1, -1, false);
		final byte[] out2 = routing.setLed(0x65);
		final byte[][] out = new byte[out0.length + out1.length + out12.length + 1][];
		for (int i = 0; i < out0.length; i++)
		{
			out[i] = out0[i];
		}
		for (int i = 0; i < out1.length; i++)
		{
			out[out0.length + i] = out1[i];
		}
		for (int i = 0; i < out12.length; i++)
		{
			out[out0.length + out1.length + i] = out12[i];
		}
		out[out.length - 1] = out2;
		return out;
	}

	/**
	 * Only the first mux setting and the first port pair are used; MEA routes through the channel
	 * mapper, EXTMUX32 through the routing matrix.
	 */
	public byte[][] getRowCommands(final MeasurementSetup2 setup, final int row)
	{
		final Vector cmds = new Vector();
		byte[][] tmp = getChannelCommands(setup.getMuxSettings().get(0), setup.getZRefName());
		for (int i = 0; i < tmp.length; i++)
		{
			cmds.addElement(tmp[i]);
		}
		// TODO check if this switching of muxing mode is necessary/appropriate
		int index1;
		int index2;
		if (setup.getMuxSettings().get(0).equals("MEA"))
		{
			index1 = setup.getPortSettings().get(0)[0];
			index2 = setup.getPortSettings().get(0)[1];
			tmp = channelMapper.routeChannels(index1, index2, false);
		}
		else if (setup.getMuxSettings().get(0).equals("EXTMUX32"))
		{
			index1 = setup.getPortSettings().get(0)[0];
			index2 = setup.getPortSettings().get(0)[1];
			tmp = getMuxCommands(index1, index2, false);
		}

		for (int i = 0; i < tmp.length; i++)
		{
			cmds.addElement(tmp[i]);
		}

		tmp = new byte[cmds.size()][];
		for (int i = 0; i < tmp.length; i++)
		{
			tmp[i] = (byte[]) cmds.get(i);
		}
		return tmp;
	}

	@Override
	public String toString()
	{
		return "ISX3";
	}

	/**
	 * Start and end are written as 24-bit big-endian addresses into a 9-byte frame framed by 0x03
	 * with payload length 6. Example: start 0x012345 gives bytes 0x01, 0x23, 0x45.
	 */
	public final byte[][] getSramReadCommand(final int start, final int end)
	{
		String binBytesToReadFromSRAM = Integer.toBinaryString(start);
		while (binBytesToReadFromSRAM.length() < 24)
		{
			binBytesToReadFromSRAM = "0" + binBytesToReadFromSRAM;
		}
		final byte[] rec = new byte[9];
		rec[0] = 0x03;
		rec[1] = 0x06;
		rec[2] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(0, 8), 2);
		rec[3] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(8, 16), 2);
		rec[4] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(16, 24), 2);
		binBytesToReadFromSRAM = Integer.toBinaryString(end);
		while (binBytesToReadFromSRAM.length() < 24)
		{
			binBytesToReadFromSRAM = "0" + binBytesToReadFromSRAM;
		}
		rec[5] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(0, 8), 2);
		rec[6] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(8, 16), 2);
		rec[7] = (byte) Integer.parseInt(binBytesToReadFromSRAM.substring(16, 24), 2);
		rec[8] = 0x03;

		try
		{
			setup = new MeasurementSetup2(this, 0, 1, "MAIN PORT",
					new int[] { -1 }, new int[] { -1 }, 0x01);
			setup.addSingleBlock(0, 0, end - start + 1, 0x01, 0, 0x01, 0, 20);
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		// The setup left in place is this one, with a single block of end - start + 1 samples,
		// which sizes the tag-4 stream buffer; if building it throws, null is returned instead of
		// the frame.
		try
		{
			setup = new MeasurementSetup2(this, 0, 1, "MAIN PORT",
					new int[] { -1 }, new int[] { -1 }, 0x02);
			setup.addSingleBlock(0, 0, end - start + 1, 0x01, 0, 0x01, 0, 0x01);
		}
		catch (final Exception ex)
		{
			return null;
		}
		return new byte[][] { rec };
	}

	/**
	 * From control revision 258 (except 855) the delay becomes a 4-byte count at 2.083e7 per
	 * second minus 5; 1 ms gives 20825, bytes 00 00 51 59. Older hardware uses a 2-byte count at
	 * 20 MHz capped at 0x3FFF; 0.5 ms gives 10000, bytes 27 10.
	 */
	@Override
	public byte[] getSyncBytes(double waitTime)
	{
		waitTime = getSyncValue(waitTime);
		byte[] out;
		if (hardwareInfo.getControlRevision() >= 258 && hardwareInfo.getControlRevision() != 855)
		{
			out = new byte[] { 0x29, 0x04, 0x00, 0x00, 0x00, 0x00, 0x29 };
			long value = (long) (waitTime * 2.083e7) - 5;
			if (value < 0) value = 0;
			if (value > 0xFFFFFFFFL) value = 0xFFFFFFFFL;
			out[2] = (byte) ((value >> 24) & 0xFF);
			out[3] = (byte) ((value >> 16) & 0xFF);
			out[4] = (byte) ((value >> 8) & 0xFF);
			out[5] = (byte) ((value) & 0xFF);
		}
		else
		{
			out = new byte[] { 0x29, 0x02, 0x00, 0x00, 0x29 };
			int value = (int) Math.round((waitTime * 20000000));
			if (value > 0x3FFF) value = 0x3FFF;
			if (value < 0) value = 0x0000;
			out[2] = (byte) (value >> 8);
			out[3] = (byte) value;
		}
		return out;
	}

	/**
	 * Newer hardware accepts up to 200 s and maps delays below 2.88e-7 s to zero; older hardware
	 * caps at 0.0008 s and zeroes delays below 50 ns.
	 */
	@Override
	public double getSyncValue(final double syncTime)
	{
		double ret = syncTime;

		if (hardwareInfo.getControlRevision() >= 258 && hardwareInfo.getControlRevision() != 855)
		{
			if (syncTime > 200.0)
			{
				ret = 200.0;
			}
			else if (syncTime < 2.88e-7)
			{
				ret = 0.0;
			}
		}
		else
		{
			if (syncTime > 0.0008)
			{
				ret = 0.0008;
			}
			else if (syncTime < 50e-9)
			{
				ret = 0.0;
			}
		}

		return ret;
	}

	/**
	 * Point delays use the newer range only; missing hardware info or older revisions always give
	 * zero.
	 */
	@Override
	public final double getPointDelay(final double pointDelay)
	{
		double ret = 0;
		if (hardwareInfo != null && hardwareInfo.getControlRevision() >= 258
				&& hardwareInfo.getControlRevision() != 855)
		{
			if (pointDelay > 200.0)
			{
				ret = 200.0;
			}
			else if (pointDelay < 2.88e-7)
			{
				ret = 0.0;
			}
			else
			{
				ret = pointDelay;
			}
		}
		else
		{
			ret = 0.0;
		}
		return ret;
	}

	// analog board configuration frames
	public static byte[][] getConfigCommands()
	{
		// out[1] keeps the 6-byte array from the allocation while out[0] and out[2] are replaced
		// by 7 and 5 bytes, so each frame's second byte matches its payload length (4, 3, 2)
		// between the 0x08 bytes.
		final byte[][] out = new byte[3][6];
		out[0] = new byte[7];
		out[0][0] = (byte) 0x08;
		out[0][1] = (byte) 0x04;
		out[0][2] = (byte) 0x03;
		out[0][3] = (byte) 0x92;
		out[0][4] = (byte) 0x01;
		out[0][5] = (byte) 0x60;
		out[0][6] = (byte) 0x08;

		out[1][0] = (byte) 0x08;
		out[1][1] = (byte) 0x03;
		out[1][2] = (byte) 0x02;
		out[1][3] = (byte) 0x92;
		out[1][4] = (byte) 0x00;
		out[1][5] = (byte) 0x08;

		out[2] = new byte[5];
		out[2][0] = (byte) 0x08;
		out[2][1] = (byte) 0x02;
		out[2][2] = (byte) 0x03;
		out[2][3] = (byte) 0x93;
		out[2][4] = (byte) 0x08;

		return out;
	}

	/**
	 * For each row the real and imaginary parts are filtered and averaged separately, then stored
	 * with the row's fit frequency. Each row is cleared afterwards so the next cycle starts empty.
	 */
	protected FrequencySpectrum buildFitResults()
	{
		final FrequencySpectrum ret = new FrequencySpectrum(sineFitStack.length);
		try
		{
			for (int i = 0; i < sineFitStack.length; i++)
			{
				final double[] real =
						new double[fitResults[i].length];
				final double[] imag =
						new double[fitResults[i].length];

				for (int j = 0; j < imag.length; j++)
				{
					real[j] = fitResults[i][j].getReal();
					imag[j] = fitResults[i][j].getImag();
				}

				final Complex value = new Complex(
						Statistics.mean(FilterUtils.filter(real, 1.0, 3,
								0.1)),
						Statistics.mean(FilterUtils.filter(imag, 1.0, 3,
								0.1)));

				ret.setValue(i, value, sineFitStack[i].getFrequency());

				fitResults[i] = new Complex[fitResults[i].length];
				fitCounts[i] = 0;
			}
		}
		catch (final Exception e)
		{
			System.err.println("Stack not corretly send ... resetting dataStructure");
			for (int i = 0; i < sineFitStack.length; i++)
			{

				fitResults[i] = new Complex[fitResults[i].length];
				fitCounts[i] = 0;
			}
			return null;
		}
		return ret;
	}

	@Override
	public final AdcCommands getAdcCommands()
	{
		return sampler;
	}

	@Override
	public final MuxConfig getMuxConfig()
	{
		return basisBoard;
	}

	@Override
	public final AdcController getAdcController()
	{
		return frequencyUnit;
	}

	@Override
	public final ChannelMap getChannelMapper()
	{
		return channelMapper;
	}

	/**
	 * Samples leave in arrival order; an empty queue gives negative infinity instead of throwing.
	 */
	public final double popSample()
	{
		if (samples.size() > 0) return samples.remove(0).doubleValue();
		return Double.NEGATIVE_INFINITY;
	}

	public final long getStartTime()
	{
		return startTime;
	}

	/**
	 * Builds a fresh device from the hardware info, so helpers are created anew, ledBits returns
	 * to 0x01 and no setup or fit state is carried over.
	 */
	@Override
	public Device copy()
	{
		return new Isx3Device(tag, hardwareInfo);
	}

	@Override
	public final void setPll(final int pll)
	{
		frequencyUnit.setChannel(pll);
	}

	//TODO: implement this method
	@Override
	public final void openSetDeviceIdDialog(final TesterBase tester)
	{
		System.err.println("The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for the isx3 devices.");
	}

	public final void setTimestamp(final Date date)
	{
		timestamp = date;
	}

	public final double[] getFrequencies()
	{
		return frequencies;
	}

	public final void clearFrequencies()
	{
		frequencies = null;
	}

	public final boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

}
