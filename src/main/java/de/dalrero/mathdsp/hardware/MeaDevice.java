/*
 * Decodes incoming device frames into measurement state and builds outgoing command frames as int
 * arrays for an abstract multi-channel measurement device. handleFrame dispatches on the frame
 * tag. Sample frames fill per-channel Signal buffers created by configure. Impedance frames fill a
 * frequency-by-channel stack allocated by configureBurst, which is turned into FrequencySpectrum
 * results once the last frequency arrives. Option frames set the format flags that later impedance
 * frames are read with, so configure or configureBurst, and setSetup for impedance data, must run
 * before the matching data frames. Tags not handled here go to the stimulator parser and then to
 * the optional sub device.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.models.SineFit;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * The Device hooks for multiplexing, ADC access, frame counts and raw frames are fixed as final
 * here and return null or zero; the protected channel maps are only read in this class.
 */
public abstract class MeaDevice extends Device {
	/**
	 * Selects the sub-code written by createBurstCommand(BurstMode, int): INFINITE sends 0x01,
	 * COUNTER 0x02, and any other mode 0x03.
	 */
	public static enum BurstMode {
		INFINITE, COUNTER, TIMER;
	}
	private static final int PROJECT_ID = DeviceType.EPIX_PHENOCOR.getProjectId();
	/**
	 * One function value per electrode slot, written by tag 179 frames through a 1-based index
	 * taken from data[1].
	 */
	private int [] electrodeFunctions = new int [16];
	
	/**
	 * Returned as-is by getChannelNumberMap; none of the lookups below read this map.
	 */
	protected HashMap<String, Integer> channelNameChNumberMap = new HashMap<String, Integer>();
	
	/**
	 * Name-to-number table read by getChannelNumber.
	 */
	protected HashMap<String, Integer> channelNameChNumberSensorMap = new HashMap<String, Integer>();
	
	/**
	 * Number-to-name table used by getChannelName and by configure to name the sample buffers.
	 */
	protected HashMap<Integer, String> chNumberSensorChannelNameMap = new HashMap<Integer, String>();
	
	protected HashMap<Integer, String> chNumberHybridAmpNameMap = new HashMap<Integer, String>();
	
	/**
	 * Read by getHybridAmpChannelNumber.
	 */
	protected HashMap<Integer, Integer> chNumberSensorChNumberHybridAmp = new HashMap<Integer, Integer>();
	
	/**
	 * Used by mapChannels when inputChType is 1.
	 */
	protected HashMap<Integer, Integer> chNumberSensorMap = new HashMap<Integer, Integer>();
	
	/**
	 * Read by getSensorChannelNumber.
	 */
	protected HashMap<Integer, Integer> chNumberSensorChNumberAny2Any = new HashMap<Integer, Integer>();
	
	/**
	 * Used by mapChannels when inputChType is 2.
	 */
	protected HashMap<Integer, Integer> chNumberHybridAmpMap = new HashMap<Integer, Integer>();
	
	protected String [] channelNames;
	
	protected int readyCount = 0;
	
	protected int totalCount = 0;
	
	/**
	 * Stays -1 until setMeasurementMode is called; getModeName only gives a name for 0x01.
	 */
	private int measurementMode = -1;
	
	/**
	 * Receives frames whose tags no branch here handles and tag 183 frames with sub-code 0x04; its
	 * firmware info is updated from the trailing blocks of tag 210 frames.
	 */
	protected Isx3Device2 subDevice = null;
	
	private StimulatorCommands stimulatorCommands = new StimulatorCommands();
	
	/**
	 * Kept as strings and parsed to ints by getMaxPresetRate.
	 */
	public static final String [] presetSampleRates = {"10", "4000", "10000", "12500", "20000", "40000", "50000"};
	
	/**
	 * Grows by one value for each tag 11 frame.
	 */
	private ArrayList<Double> sensorValues = new ArrayList<Double>();
	
	private boolean streaming = false;
	
	private Semaphore lock = new Semaphore(1);
	
	private Vector<Double []> pendingValues = new Vector<Double []>();
	
	/**
	 * Set by a tag 169 frame whose first value is 0 and reset by configure.
	 */
	private boolean measurementStopped = false;
	
	/**
	 * One Signal per active channel, created by configure; a sample frame writes its values to
	 * these buffers in turn, one per channel.
	 */
	private Signal [] buffers;
	
	private FrequencySpectrum [] impedanceBuffers;
	
	/**
	 * Divisor in computeTimeMillis; the initial 1 keeps that division defined until configure sets
	 * the real rate.
	 */
	private int samplingRate = 1;
	
	/**
	 * Zero means the burst has no end; otherwise the number of rows after which burstComplete is
	 * set.
	 */
	private int burstCount;
	
	private int downSampleRate = 1;
	
	/**
	 * Number of rows in the live-view ring; configure only sets it when live view is enabled.
	 */
	private int rampLength = 0;
	
	/**
	 * While true, sample frames append to the buffers; after the first full ramp they overwrite
	 * the row at rampIndex instead.
	 */
	private boolean firstPass = true;
	
	private boolean burstComplete = false;
	
	/**
	 * Row that the next overwriting pass writes; wraps to 0 when it reaches rampLength.
	 */
	private int rampIndex = 0;
	
	/**
	 * Next channel buffer for a sample frame; unpacked impedance frames also use it as the next
	 * channel slot.
	 */
	private int bufferIndex = 0;
	
	/**
	 * Count of completed rows across all channels, which gives every sample's time and is compared
	 * with burstCount.
	 */
	private int bufferRound = 0;
	
	// Buffer dimensions for the impedance result, initialized in configureBurst.
	private int impFrequDim = 0;
	private int impChannelDim = 0;
	/**
	 * Indexed [frequency][channel][], and frames only ever write element 0 of the innermost array.
	 */
	private Complex [] [] [] impBufferSpec;
	/**
	 * One fit per frequency; buildStackBuffers takes each spectrum point's frequency from it.
	 */
	private SineFit [] aSineFit;
	
	/**
	 * Tags 183 and 184 are only handled while this is a MeasurementSetup_FrequencySweep; otherwise
	 * they fall through to the stimulator parser and the sub device.
	 */
	private BaseSetup currentSetup = null;

	
	protected MeaDevice(int productId, DeviceHardwareInfo deviceID) {
		super(productId, deviceID, PROJECT_ID);
	}

	protected MeaDevice(int productId, DeviceFirmwareInfo deviceID) {
		super(productId, deviceID, PROJECT_ID);
	}
	
	/**
	 * Returns the array as held; configure names the buffers from a local array and does not set
	 * this field.
	 */
	public final String [] getChannelNames() {
		return channelNames;
	}

	/**
	 * Returns true when the frame was consumed. A tag 210 trailer with an unknown flag, an
	 * out-of-range impedance index, or a tag no branch and no fallback accepts give false. Each
	 * data element carries one byte.
	 */
	@Override
	public final boolean handleFrame(int tag, int [] data) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException {
		boolean parsed = false;
		if(tag == 11) {

			// Fill one value
			double toFill = MathDspUtils.rawBitsToFloat((long) ((data[2] << 24) + (data[3] << 16) + (data[4] << 8)+ data[5]));

			sensorValues.add(toFill);
			
			parsed = true;
		} else if(tag == 63) {
			// Sub-codes 0x02, 0x03 and 0x04 are status messages, not samples; 0x03 also ends a
			// counted burst, while 0x04 is accepted without any effect.
			if((data[1] == 0x02) || (data[1] == 0x04) || (data[1] == 0x03) ) {
				if(data[1] == 0x03) {
					if(burstCount != 0) {
						burstComplete = true;
					}
					
					MathDspUtils.printTimestamped("Data Loss Message received");
				} else if(data[1] == 0x02) {
					MathDspUtils.printTimestamped("parsed Peak detection");
				}
			} else {
				// The payload after two header values is a run of big-endian 16-bit samples, one
				// per channel in turn. For example, 6 data values give (6 - 2) / 2 = 2 samples,
				// which is one row with 2 channels.
				int k = 2;
				// Number of samples
				int sampleCount = (data.length - 2) / 2;
				
				for(int x = 0; x < sampleCount; x++) {
					int rawValue = (data[k++] << 8) + data[k++];
					// All channels of one row share a time because bufferRound only advances once
					// a row is complete; round 10 with downsample 4 at 4000 Hz gives 10 * 4 / 4000
					// * 1e3 = 10 ms.
					double time = computeTimeMillis(bufferRound, downSampleRate, samplingRate);
					double yValue = convertRawValue(rawValue);

					// The first pass appends samples, later passes overwrite them at rampIndex.
					if(firstPass) {
						buffers[bufferIndex++].addSample(time, yValue);
					} else {
						buffers[bufferIndex].setXAt(rampIndex, time);
						buffers[bufferIndex++].setYAt(rampIndex, yValue);
					}

					// A finished row advances the round and the ramp row. With rampLength 0 (no
					// live view), rampIndex is already 1 when first compared, so it never wraps,
					// firstPass stays true and samples keep being appended.
					if(bufferIndex == buffers.length) {
						bufferIndex = 0;
						bufferRound++;
						rampIndex++;
						
						if(rampIndex == rampLength) {
							
							if(firstPass) {
								firstPass = false;
							} 

							rampIndex = 0;
						}
					}
				}
				
				// Checked once per frame after all of its samples; a burstCount of zero never
				// completes here.
				if(burstCount != 0) {
					if(burstCount == bufferRound) {
						burstComplete = true;
					}
				}
			}
			
			parsed = true;
		} else if(tag == 208) {

			for(int x = 0; x < data.length; x++ ) {
				System.out.print(data[x] + " ");
			}
			
			parsed = true;

		} else if(tag == 210) {
			
			// The first 9 values describe this device's hardware and are wrapped into the form
			// passed to DeviceHardwareInfo.parse; the next 6 update its ARM firmware info.
			int datacount = 15;
			
			if(data.length < 15) {
				MathDspUtils.printTimestamped("not enough info for EMM Arm and FPGA firmware version");
			} else {

				int [] dataCpy = new int [9];
				System.arraycopy(data, 0, dataCpy, 0, dataCpy.length);
				
				hardwareInfo = DeviceHardwareInfo.parse(MathUtil.concat(
								   MathUtil.concat(new int [] {0x17, 9}, dataCpy),
								   					new int [] {0x17}));
				
				
				dataCpy = new int [6];
				System.arraycopy(data, 9, dataCpy, 0, dataCpy.length);

				if(firmwareInfo != null) {
					firmwareInfo.updateArmFromData(dataCpy);
					if(hardwareInfo != null) {
						firmwareInfo.setFpgaFirmware(hardwareInfo.getControlRevision(), hardwareInfo.getSerialExtra(), hardwareInfo.getProject());
					}
				}
			}

			// Trailing blocks describe the sub device: a 9-value hardware block, then a flag at k
			// + 9 that marks a 6-value firmware block when it is 1. The step is arrayLength, so 9
			// at first and 15 once a flag follows. For a 30-value frame, k = 15 reads 15..23, the
			// flag at 24 is 1, 24..29 are read, and k becomes 30.
			if(data.length > datacount) {
				int arrayLength = 9;

				for(int k = datacount; k < data.length; k += (arrayLength - 1), k++) {

					int [] dataCpy = new int [9];
					System.arraycopy(data, k, dataCpy, 0, dataCpy.length);

					DeviceHardwareInfo ds = DeviceHardwareInfo.parse(MathUtil.concat(
							   MathUtil.concat(new int [] {0x17, 9}, dataCpy),
							   					new int [] {0x17}));
					
					if(subDevice != null) {
						if((subDevice.firmwareInfo != null) && (ds != null)) {
							subDevice.firmwareInfo.setFpgaFirmware(ds.getControlRevision(), ds.getSerialExtra(), ds.getProject());
						}
					}

					if((k + 9) < data.length) {
						
						if(arrayLength == 9) {
							arrayLength = 15;
						}
						
						if(data[k + 9] == 1) {
							
							dataCpy = new int [6];
							System.arraycopy(data, k + 9, dataCpy, 0, dataCpy.length);
							
							if(subDevice != null) {
								if(subDevice.firmwareInfo != null) {
									subDevice.firmwareInfo.updateArmFromData(dataCpy);
								}
							}
							
							
						} else {
							
							// Any flag other than 1 stops parsing and returns false; only a
							// nonzero one is logged.
							if(data[k + 9] != 0) {
								MathDspUtils.printTimestamped("parse version number of ARM firmware frame should be implemented");
							}
							return false;
						}
					}
				}
			}			
			
			parsed = true;
		} else if(tag == 174) {
			
			// Each value takes 5 entries from index 2: four big-endian bytes of float bits and one
			// skipped entry. measuredValues must already be allocated, and its length sets how
			// many values are read.
			int k = 2;
			
			for(int i = 0; i < measuredValues.length; i++) {
				
				measuredValues[i] = Float.intBitsToFloat(
						 (data[k++] << 24) 
						+(data[k++] << 16) 
						+(data[k++] << 8) 
						+ data[k++]);
				
				k++;
			}
			
			// getValues clears this flag again.
			valuesReady = true;
			
			parsed = true;
			
		} else if((tag == 184) && (currentSetup != null) && (currentSetup instanceof MeasurementSetup_FrequencySweep)) {
			
			// The layout follows the tag 152 flags: an optional 2-byte frequency label, an
			// optional 4-byte timestamp, then one channel's complex value (unpacked) or all
			// channels (packed). Without a label the index stays 0.
			int k = 0;
			int frequencyIndex = 0;
			long time = 0;
			int chId = 0;

			if(impedanceLabelEnabled) {
				frequencyIndex = (data[k++] << 8) + data[k++];
			}
			
			if(timeStampEnabled) {
				time = (data[k++] << 24) 
					 + (data[k++] << 16) 
					 + (data[k++] << 8) 
					 + data[k++];
			}

			// Rejects frames that arrive before configureBurst has allocated the stack, or that
			// carry a label outside it.
			if((impBufferSpec == null) || (frequencyIndex < 0) || (frequencyIndex >= impBufferSpec.length)) {
				MathDspUtils.printTimestamped("Impedance frequency index out of range: " + frequencyIndex);
				return false;
			}

			// Unpacked frames hold one channel; its slot comes from the running bufferIndex, and
			// the channel id in the frame is only printed.
			if(!packedFormat) {

				if(channelIdEnabled) {
					chId = (data[k++] << 8) + data[k++];
				}
				
				float realPart = Float.intBitsToFloat(
									  (data[k++] << 24) 
									+ (data[k++] << 16) 
									+ (data[k++] << 8) 
									+ data[k++]);
				
				float imgPart = Float.intBitsToFloat(
						  					(data[k++] << 24) 
										  + (data[k++] << 16) 
										  + (data[k++] << 8) 
										  + data[k]);
					
					impBufferSpec[frequencyIndex][bufferIndex++][0] = new Complex(realPart, imgPart);
					
					String s = "";
					
					if(impedanceLabelEnabled) {
						s += "Imp Data (" + frequencyIndex + ") ";
					}
					
					if(timeStampEnabled) {
						s += time + "s ";
					}
					
					if(channelIdEnabled) {
						s += "Ch (" +  chId + ") ";
					}

					System.out.println(s + realPart + " " + imgPart);
					
					// Wrapping at the channel count means frame n of a frequency goes to slot n
					// mod impChannelDim.
					if(bufferIndex == impChannelDim) {
						bufferIndex = 0;
					}
			} else {
				
				// Packed records are 8 entries (real, imaginary) or 10 with a channel id. k is
				// reset to packgk after each record, so record i starts at datalength * i +
				// packgk; with a label and ids, record 1 starts at 10 + 2 = 12.
				int datalength = 8;
				int packgk = k;
				
				if(channelIdEnabled) {
					datalength = 10;
				}

				for(int i = 0; i < impChannelDim; i++) {
					
					if(channelIdEnabled) {
						chId = (data[datalength * i + k++] << 8) + data[datalength * i + k++];
					}
					
					float realPart = Float.intBitsToFloat(
								   ( data[datalength * i + k++] << 24) 
								 + (data[datalength * i + k++] << 16) 
								 + (data[datalength * i + k++] << 8) 
								 + data[datalength * i + k++]);
					
					float imgPart = Float.intBitsToFloat( 
								   ( data[datalength * i + k++] << 24) 
								 + (data[datalength * i + k++] << 16) 
								 + (data[datalength * i + k++] << 8) 
								 + data[datalength * i + k]);

					k = packgk;

					impBufferSpec[frequencyIndex][i][0] = new Complex(realPart, imgPart);
					
					String s = "";
					
					if(impedanceLabelEnabled) {
						s += "Imp Data (" + frequencyIndex + ") ";
					}

					if(timeStampEnabled) {
						s += time + "s ";
					}
					
					if(channelIdEnabled) {
						s += "Ch (" +  chId + ") ";
					}
					
					System.out.println(s + realPart + " " + imgPart);
				}
			}
		
			// Spectra are built only when the last frequency arrives with the channel cursor back
			// at 0. With 3 frequencies and 2 unpacked channels, the frame for frequency 2, channel
			// 1 wraps bufferIndex to 0 and triggers the build.
			if(((impBufferSpec.length - 1) == frequencyIndex) && (bufferIndex == 0)) {
				FrequencySpectrum [] impDataIter = buildStackBuffers();
				
				if(impDataIter != null) {
					for(FrequencySpectrum impDataBuffer : impDataIter) {
						
						// Each channel's spectrum is passed to addSpectra on its own.
						addSpectra(new FrequencySpectrum[] {impDataBuffer});
					}
				}
			}
 			
			parsed = true;
		} else if(tag == 152) {

			// data[0] picks the flag, and data[1] of 1 sets it while 0 clears it; any other value,
			// or an unknown data[0], leaves every flag unchanged but still counts as parsed.
			switch(data[0]) {
				case 0x01:
					
					if(data[1] == 0x01) {
						timeStampEnabled = true;
					} else if (data[1] == 0x00) {
						timeStampEnabled = false;
					}

					break;
				case 0x02:
					
					if(data[1] == 0x01) {
						channelIdEnabled = true;
					} else if(data[1] == 0x00) {
						channelIdEnabled = false;
					}
					
					break;
				case 0x03:
					
					if(data[1] == 0x01) {
						packedFormat = true;
					} else if (data[1] == 0x00) {
						packedFormat = false;
					}
					break;
				case 0x04:
					
					if(data[1] == 0x01) {
						impedanceLabelEnabled = true;
					} else if(data[1] == 0x00) {
						impedanceLabelEnabled = false;
					}
					break;
			}

			parsed = true;
		} else if(tag == 24) {
			parsed = super.parseGenericFrame(data);
		} else if(tag == 29) {

			parsed = parseEventBuffer(data);

		} else if(tag == 7) {

			parsed = parseSystemStatus(data);

		} else if(tag == 169) {
			
			// Only a first value of 0 marks the measurement as stopped; anything else is logged.
			if(data[0] == 0x00) {
				
				measurementStopped = true;
				MathDspUtils.printTimestamped("Parsed measurement status stopped");
			} else {
				MathDspUtils.printTimestamped("Measurement status unexpected:" + MathDspUtils.intsToHex(data));
			}
			
			parsed = true;
			
 		} else if(tag == 246) {

 			// Frames shorter than 2 are rejected; longer ones are consumed without changing any
 			// state.
 			if(data.length < 2) {
				return false;
			} else {
				
				int [] timeData = Arrays.copyOfRange(data, 1, data.length);
				
				if(data[0] == 0x01) {
					MathDspUtils.intsToHex(timeData);
				} else {
					
					MathDspUtils.intsToHex(timeData);
				}
				
				parsed = true;
			}
		} else if((tag == 183) && (currentSetup != null) && (currentSetup instanceof MeasurementSetup_FrequencySweep)) {
			parsed = parseStatusFrame(data);
		} else if(tag == 179) {
			
			// Sub-code 0x01 with a 1-based electrode index from 1 to 16 in data[1] stores data[2]
			// as that electrode's function.
			if((data.length > 2) && (data[0] == 0x01) && (data[1] >= 1) && (data[1] <= electrodeFunctions.length)) {
				electrodeFunctions[data[1] - 1] = data[2];
				parsed = true;
			} else {
				MathDspUtils.printTimestamped("data could not be parsed for functional multiplexing: " + MathDspUtils.intsToHex(data));
			}
		} else {
			
			// Only tag 196 goes to the stimulator parser; anything still unparsed goes to the sub
			// device with the same tag, and without a sub device the result stays false.
			if((!parsed) && (stimulatorCommands != null)) {
				if(tag == 196) {
					parsed = stimulatorCommands.parseResponse(data);
				}
			}
			
			if((!parsed) && (subDevice != null)) {
				parsed = subDevice.handleFrame(tag, data);
			}
		}
		
		return parsed;
	}
	
	@Override
	public final MuxConfig getMuxConfig() {
		return null;
	}
	
	@Override
	public final ChannelMap getChannelMapper() {
		return null;
	}
	
	@Override
	public final AdcCommands getAdcCommands() {
		return null;
	}
	
	@Override
	public final AdcController getAdcController() {
		return null;
	}
	
	@Override
	public final int getMaxFrequencyCount() {
		return 0;
	}
	
	@Override
	public final int getMaxRepeatCount() {
		return 0;
	}
	
	/**
	 * Returns 0 unless hardware info is present, its control revision is at least 258 and it is
	 * not 0x357. Otherwise the delay is clamped to at most 200, and values below 2.88e-7 become 0:
	 * 500 gives 200, 1e-8 gives 0.
	 */
	@Override
	public final double getPointDelay(double pointDelay) {
		
		double ret = 0;
		
		if(hardwareInfo != null) {
			if(hardwareInfo.getControlRevision() >= 258) {
				if(hardwareInfo.getControlRevision() != 0x357) {
					if(pointDelay > 200.0d) {
						ret = 200.0d;
					} else if(pointDelay < 2.88e-7) {
						ret = (double)0;
					} else {
						ret = pointDelay;
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public final void openSetDeviceIdDialog(TesterBase tester) {}
	
	@Override
	public final void setPll(int pll) {}
	
	public final Map<String, Integer> getChannelNumberMap() {
		return channelNameChNumberMap;
	}
	
	public final String getChannelName(int ch) {
		return lookupChannelName(ch, false);
	}
	
	public final String getHybridAmpChannelName(int ch) {
		return lookupChannelName(ch, true);
	}
	
	/**
	 * A missing entry is logged and gives an empty string rather than null, so configure names an
	 * unmapped channel's buffer "".
	 */
	private String lookupChannelName(int ch, boolean hybridAmp) {
		
		String text = "Channel " + ch + " is not in ";
		String tmp;
		
		if(hybridAmp) {
			tmp = chNumberHybridAmpNameMap.get(ch);
			text += "chNumberHybridAmpMapNameMap";
		} else {
			tmp = chNumberSensorChannelNameMap.get(ch);
			text += "chNumberSensorChannelNameMap";
		}
		
		if(tmp == null) {
			MathDspUtils.printTimestamped(text);
			return "";
		}

		return tmp;
	}
	
	public final int getChannelNumber(String str) {
		return lookupChannelNumber(str, -1, false);
	}
	
	public final int getHybridAmpChannelNumber(int sensorChannel) {
		return lookupChannelNumber(null, sensorChannel, true);
	}
	
	public final int getSensorChannelNumber(int sensorChannel) {
		return lookupChannelNumber(null, sensorChannel, false);
	}
	
	/**
	 * A sensorChannel of -1 selects a lookup by name; any missing entry is logged and gives -1.
	 */
	private int lookupChannelNumber(String channelName, int sensorChannel, boolean hybridamp) {
		String text = "Channel ";
		
		if(sensorChannel != -1) {
			text = "SensorChannel " + sensorChannel;
		} 
		
		text +=  " is not in ";
		Integer tmp;
		
		if(sensorChannel != -1) {
			
			if(hybridamp) {
				text += "chNumberSensorChNumberHybridAmp";
				tmp = chNumberSensorChNumberHybridAmp.get(sensorChannel);
			} else {
				text += "chNumberSensorChNumberAny2Any";
				tmp = chNumberSensorChNumberAny2Any.get(sensorChannel);
			}
			
		} else {
			text += "channelNameChNumberSensorMap";
			tmp = channelNameChNumberSensorMap.get(channelName);
		}
		
		if(tmp == null) {
			MathDspUtils.printTimestamped(text);
			return -1;
		}
		
		return tmp;
	}
	
	/**
	 * Null input gives null. An unknown number, an unknown inputChType, or a mapped value of -1
	 * makes the whole result an empty array rather than a partial one.
	 */
	public final int [] mapChannels(int [] inputCh, int inputChType) {
		
		if(inputCh == null) {
			return null;
		}
		
		int [] outputCh = new int [inputCh.length];
		
		for(int x = 0; x < inputCh.length; x++) {
			
			int number = inputCh[x];
			Integer tmp;
			
        	if(inputChType == 1) {
        		
        		tmp = chNumberSensorMap.get(number);
        	} else if(inputChType == 2) {
        		
        		tmp = chNumberHybridAmpMap.get(number);
        	} else {
        		MathDspUtils.printTimestamped("Non-valid option");
        		tmp = -1;
        	}
        	
        	if(tmp == null) {
    			MathDspUtils.printTimestamped("Channel number " + number + " is not in available");
    			tmp = -1;
        	}

			if(tmp == -1) {
				outputCh = new int [0];
				return outputCh;
			}
			
			outputCh[x] = tmp;
		}
		
		return outputCh;
	}
	
	@Override
	public final byte [] [] getRawFrames() {
		return null;
	}
	
	/**
	 * Builders write the payload from index 2 onward; here that is 0x00 followed by the mode.
	 */
	public static int [] createMeasurementModeCommand(int measuremMode) {
		
		int [] cmd = MathDspUtils.newFrame(180, 2);
		cmd[2] = 0x00;
		cmd[3] = measuremMode;
		
		return cmd;
	}
	
	/**
	 * Option 1 sends sub-code 0x01 and a 64-byte mask in which channel c sets bit (c - 1) % 8 of
	 * cmd[66 - (c - 1) / 8]. Channel 1 sets bit 0 of cmd[66], and channel 10 sets bit 1 of
	 * cmd[65]. Channels must be distinct, because the bit is added with += and a repeat carries
	 * into the next bit. Option 2 needs exactly four channels, or an empty array comes back, and
	 * any other option gives null.
	 */
	public static int [] buildChannelCommand(int [] activeChannels, int option) {
		
		int [] cmd = null;

		if(option == 1){
			cmd = MathDspUtils.newFrame(176, 65);
			
			cmd[2] = 0x01;
			
			// one bit per channel, the lowest channels in the last byte
			for(int i = 0; i < activeChannels.length; i++) {
				cmd[66 - (((activeChannels[i] - 1) / 8))] += (1 << (((activeChannels[i] - 1)) % 8));
			}
			
		} else if(option == 2) {
			cmd = MathDspUtils.newFrame(176, 5);
			
			cmd[2] = 0x02;
			
			if(activeChannels.length != 4) {
				return new int [0];
			}
			
			for(int i = 0; i < 4; i++) {
				cmd[i + 3] = activeChannels[i];
			}
		}
		
		
		return cmd;
	}
	
	/**
	 * Null input gives an empty array.
	 */
	public static int [] toChannelNumbers(short [] chInBinary) {
		if(chInBinary == null) {
			return new int [0];
		}
		
		return binaryToChannels(MathUtil.shortsToInts(chInBinary));
	}
	
	/**
	 * Reads the mask the other way round: the last element holds channels 1 to 8, and each element
	 * is tested as a byte, bits 7 down to 0. For [0x00, 0x05], 0x05 gives channels 3 and 1, which
	 * are returned sorted as [1, 3].
	 */
	public static int [] binaryToChannels(int [] chInBinary) {

		ArrayList<Integer> tmpRtn = new ArrayList<Integer>();
		int eightChannelsCounter = 0;

		for(int k = (chInBinary.length - 1); k >= 0; k--) {

			int temp = chInBinary[k];

			for(int l = 7; (temp >= 0) && (l >= 0); l--) {
				if((temp/Math.pow(2, l)) >= 1) {
					temp -= Math.pow(2, l);
					tmpRtn.add((eightChannelsCounter << 3) + l + 1);
				}
			}

			eightChannelsCounter++;
		}

		Collections.sort(tmpRtn);
		
		if(tmpRtn.isEmpty()) {
			return new int [0];
		}

		int [] returnCh = new int [tmpRtn.size()];

		for(int i = 0; i < tmpRtn.size(); i++) {
			returnCh[i] = tmpRtn.get(i);
		}

		return returnCh;
	}
	
	/**
	 * Payload 0 then 1.
	 */
	public static int [] createResetCommand() {
		
		int [] cmd = MathDspUtils.newFrame(245, 2);
		
		cmd[2] = 0;
		cmd[3] = 1;
		
		return cmd;
	}
	
	/**
	 * The count is clamped to 0..16777215 so it fits the three big-endian bytes after the start
	 * flag; 70000 is sent as 0x01, 0x11, 0x70.
	 */
	public static int [] createBurstCommand(boolean start, int burstCount) {
		if(burstCount > 16777215) {
			burstCount = 16777215;
		}
		
		if(burstCount < 0) {
			burstCount = 0;
		}
		
		int [] cmd = MathDspUtils.newFrame(169, 4);
		cmd[2] = start ? 0x01 : 0x00;
		cmd[3] = ((burstCount >> 16));
		cmd[4] = ((burstCount >> 8) & 0xFF);
		cmd[5] = ((burstCount) & 0xFF);

		return cmd;
	}
	
	/**
	 * The 8-byte payload with count and downsample rate is only sent when starting with a rate
	 * other than 1; otherwise the frame carries just the start flag.
	 */
	public static int [] createDownsampledBurstCommand(boolean start, int burstCount, int downSampleRate) {
		if(burstCount > 16777215) {
			burstCount = 16777215;
		}
		
		if(burstCount < 0) {
			burstCount = 0;
		}
		
		int l = 1;
		
		if((downSampleRate != 1) && (start)) {
			l = 8;
		}
		
		int [] cmd = MathDspUtils.newFrame(169, l);
		cmd[2] = start ? 1: 0;
		
		if(l > 4) {
			cmd[3] = ((burstCount >> 16));
			cmd[4] = ((burstCount >> 8) & 0xFF);
			cmd[5] = ((burstCount) & 0xFF);
			cmd[6] = ((downSampleRate >> 24));
			cmd[7] = ((downSampleRate >> 16) & 0xFF);
			cmd[8] = ((downSampleRate >> 8) & 0xFF);
			cmd[9] = ((downSampleRate) & 0xFF);
		}
		
		return cmd;
	}
	
	/**
	 * The frequency is sent as big-endian IEEE 754 single-precision bits; 1000 becomes 0x44, 0x7A,
	 * 0x00, 0x00.
	 */
	public static int [] createFrequencyCommand(int frequency) {
		
		float measureFrequency = frequency;
		int [] cmd = MathDspUtils.newFrame(170, 4);

        int tmpFreq = Float.floatToIntBits(measureFrequency);  

        cmd[2] = (tmpFreq >> 24); 
		cmd[3] = (tmpFreq >> 16) & 0xFF;
		cmd[4] = (tmpFreq >> 8) & 0xFF;
		cmd[5] = tmpFreq & 0xFF;
        
		return cmd;
	}
	
	public static int [] createEnableCommand() {
		
		int [] cmd = MathDspUtils.newFrame(182, 1);
		cmd[2] = 0x01;
		
		return cmd;
	}
	
	/**
	 * The payload is sub-code 0x02 followed by 1 or 0.
	 */
	public static int [] createChannelEnableCommand(int option, boolean enable) {
		
		int [] cmd = MathDspUtils.newFrame(151, 2);
		cmd[2] = 0x02;
		cmd[3] = enable ? 1 : 0;
		
		return cmd;
	}

	/**
	 * One option byte under tag 152, the same tag whose frames handleFrame reads as format flags.
	 */
	public static int [] createOptionCommand(int option) {
		
		int [] cmd = MathDspUtils.newFrame(152, 1);
		
		cmd[2] = option;
		
		return cmd;
	}
	
	public static int [] createHybridAmpCommand(int hybridamp, int channel, int mode) {

		int [] cmd = MathDspUtils.newFrame(223, 4);
		
		cmd[2] = 0x02;
		cmd[3] = hybridamp;
		cmd[4] = channel;
		cmd[5] = mode;
		
		return cmd;
	}
	
	/**
	 * Option 0 writes sub-code 0x05 and option 1 writes 0x06, with the float from index 3; any
	 * other option puts the float at index 2, right after the header.
	 */
	public static int [] createValueCommand(int option, double value) {
		int [] cmd = MathDspUtils.newFrame(223, 5);
		int position = 2;
		
		if(option == 0) {
			position++;
			cmd[2] = 0x05;
		} else if(option == 1) {
			position++;
			cmd[2] = 0x06;
		}
		
		MeasurementUtils.putFloat(cmd, position, value); // fills the cmd command with the necessary bytes
		
		return cmd;
	}
	
	/**
	 * The option byte is followed by the value as a float from index 3.
	 */
	public static int [] createScalarCommand(int option, double value) {
		
		int [] cmd = MathDspUtils.newFrame(153, 5);
		
		cmd[2] = option;
		
		MeasurementUtils.putFloat(cmd, 3, value);
		
		return cmd;
	}
	
	/**
	 * The scalar frame without option and value: the device takes the values sent with
	 * {@link #createScalarCommand(int, double)} and keeps them in its memory.
	 */
	public static int [] createSaveCommand() {
		
		return MathDspUtils.newFrame(153, 0);
	}
	
	/**
	 * Layout is sub-code 0x03, then floats for start, stop and count, one scale byte, then floats
	 * for precision and amplitude: 1 + 4 + 4 + 4 + 1 + 4 + 4 = 22 payload bytes. putFloat returns
	 * the next free position.
	 */
	public static int [] createSweepCommand(double startFreq, double stopFreq, int count, int scale, double prec, double amp) {
		
		int [] cmd = MathDspUtils.newFrame(182, 22);
		
		cmd[2] = 0x03;
		
		int position = MeasurementUtils.putFloat(cmd, 3, startFreq);
		position = MeasurementUtils.putFloat(cmd, position, stopFreq);
		position = MeasurementUtils.putFloat(cmd, position, count);
		cmd[position++] = scale;
		position = MeasurementUtils.putFloat(cmd, position, prec);
		MeasurementUtils.putFloat(cmd, position, amp);
		
		return cmd;
	}
	
	/**
	 * The count is sent as a float; it is written for COUNTER and TIMER, while INFINITE sends only
	 * the sub-code.
	 */
	public static int [] createBurstCommand(BurstMode burstMode, int burstCount) {
		
		int [] cmd;
		
		if(burstMode.equals(BurstMode.INFINITE)) {
			cmd = MathDspUtils.newFrame(184, 1);
			
			cmd[2] = 0x01;

		} else if(burstMode.equals(BurstMode.COUNTER)) {
			cmd = MathDspUtils.newFrame(184, 5);
			
			cmd[2] = 0x02;
			
			MeasurementUtils.putFloat(cmd, 3, burstCount);
			
		} else {
			cmd = MathDspUtils.newFrame(184, 5);
			
			cmd[2] = 0x03;
			
			MeasurementUtils.putFloat(cmd, 3, burstCount);
		}
		
		return cmd;
	}
	
	/**
	 * Uses tag 184 like the burst-mode frames, with sub-code 0x00.
	 */
	public static int [] createDisableCommand() {
		
		int [] cmd = MathDspUtils.newFrame(184, 1);
		
		cmd[2] = 0x00;
		
		return cmd;
	}
	
	/**
	 * The raw value is sign-extended from 16 bits before scaling, so 0xFFFF becomes -1 and gives
	 * -3.814697265625e-07.
	 */
	public static double convertRawValue(int rawValue) {
		
		// scales the signed 16-bit raw sample
		return 3.814697265625e-07 * MathDspUtils.toSignedInt(rawValue, 16);
	}
	
	/**
	 * row * downSampleRate / sampleFreq gives seconds, and multiplying by 1e3 gives milliseconds.
	 */
	public final double computeTimeMillis(int row, int downSampleRate, int sampleFreq) {
		return ((((double)row)*downSampleRate)/sampleFreq)*1e3;
	}
	
	/**
	 * Sub-code 0x07 is accepted without any state change. 0x04 goes to the sub device, and any
	 * exception, including one from a missing sub device, is logged and leaves the frame unparsed.
	 * Other frames are logged in hex.
	 */
	private boolean parseStatusFrame(int [] data) {
		boolean parsed = false;

		if((data.length > 1) && (data[0] == 0x07)) {
			
			Arrays.copyOfRange(data, 1, data.length);
			parsed = true;
			
		} else if((data.length > 1) && (data[0] == 0x04)) {

			try {
				parsed = subDevice.handleFrame(183, data);
			} catch (Exception e) {
				MathDspUtils.printTimestamped("parsing exception");
			}
			
		} else {
			MathDspUtils.printTimestamped("did not parse " + MathDspUtils.toHexPadded(183, 1) + " " + MathDspUtils.toHexPadded(data.length, 1) + " " + MathDspUtils.intsToHex(data) + " " + MathDspUtils.toHexPadded(183, 1));
		}
		
		return parsed;
	}
	
	// Builds one spectrum per channel from the buffered impedance stack and clears the stack.
	// Returns null if the stack was incomplete.
	private FrequencySpectrum [] buildStackBuffers() {
		
		impedanceBuffers = new FrequencySpectrum [impChannelDim];
		
		for(int i = 0; i < impChannelDim; i++) {
			impedanceBuffers[i] = new FrequencySpectrum(impFrequDim);
		}

		try {
			
			for(int i = 0; i < impFrequDim; i++) {
				
				for(int k = 0; k < impChannelDim; k++) {
					
					// A slot with no received value is null and throws here, which sends control
					// to the reset below. Replacing each slot with a fresh array lets the next
					// sweep start empty.
					impedanceBuffers[k].setValue(i, new Complex(impBufferSpec[i][k][0].getReal(), impBufferSpec[i][k][0].getImag()), aSineFit[i].getFrequency());
					
					impBufferSpec[i][k] = new Complex [impBufferSpec[i][k].length];
				}
			}
			
		} catch (Exception e) {
			
			MathDspUtils.printTimestamped("Stack not corretly send ... resetting dataStructure");
			
			for(int x = 0; x < impFrequDim; x++) {
				
				for(int y = 0; y < impBufferSpec[x].length; y++) {
					
					impBufferSpec[x][y] = new Complex [impBufferSpec[x][y].length];
				}
			}
			
			return null;
		}

		return impedanceBuffers;
	}

	/**
	 * Epix setups supply the sample parameters and buffer names from their sorted channel indices;
	 * any other setup is cast to MeasurementSetup_FrequencySweep, so a different type throws
	 * ClassCastException.
	 */
	public final void configure(BaseSetup setup) {
		
		bufferIndex = 0;
		measurementStopped = false;
		String [] channelNames = null;
		
		int dim0 = 0;
		
		if(setup instanceof MeasurementSetup_Epix) {
			dim0 = ((MeasurementSetup_Epix)setup).getChannelIndices().length;
			
			downSampleRate = ((MeasurementSetup_Epix)setup).getCycleCount();
			samplingRate = ((MeasurementSetup_Epix)setup).getFrequency();
			burstCount = ((MeasurementSetup_Epix)setup).getBurstCount();
			
			burstComplete = false;
			bufferIndex = 0;
			bufferRound = 0;
			
			channelNames = new String [((MeasurementSetup_Epix)setup).getChannelIndices().length];
			
			int [] activeCh = ((MeasurementSetup_Epix)setup).getChannelIndices();
			
			Arrays.sort(activeCh);
			
			for(int x = 0; x < channelNames.length; x++) {
				
				int chNr = activeCh[x];
				
				channelNames[x] = lookupChannelName(chNr, false);
			}
		} else {
			dim0 = ((MeasurementSetup_FrequencySweep)setup).getChannelIndices().length;
			
			burstCount = ((MeasurementSetup_FrequencySweep)setup).getDefaultLimit();
			samplingRate = ((MeasurementSetup_FrequencySweep)setup).getDefaultPeriod();
		}
		
		buffers = new Signal [dim0];
		
		// Without live view the buffer length is one second of rows at samplingRate, or burstCount
		// rows when that is positive.
		int dim1 = samplingRate;
		
		if((setup instanceof MeasurementSetup_Epix) && 
		    (((MeasurementSetup_Epix)setup).isEnabled2())) {
			// With live view, the display window (in minutes) sets the buffer length in rows. For
			// example, at 4000 Hz for 1 minute with downsample 4, the length is 60 * 4000 / 4 =
			// 60000 rows, and this also becomes the ramp length.
			dim1 = 60 * samplingRate * (((MeasurementSetup_Epix)setup).getSampleCount());
			
			if(downSampleRate > 1) {
				dim1 /= downSampleRate;
			}
			
			rampLength = dim1;
		} else if(burstCount > 0) {
			dim1 = burstCount;
		}
		
		for(int i = 0; i < buffers.length; i++) {
			buffers[i] = new Signal();
			buffers[i].setBufferSize(dim1);
			buffers[i].enableXAxisTime(true);
			
			if(channelNames != null) {
				buffers[i].setName(channelNames[i]);
			}
		}
	}
	
	public final void setSetup(BaseSetup currentSetup) {
		this.currentSetup = currentSetup;
	}
	
	// Allocates the impedance stack buffers for a frequency sweep.
	public final void configureBurst(MeasurementSetup_FrequencySweep setup, int burstCount) {
		this.burstCount = burstCount;
		
		burstComplete = false;
		bufferIndex = 0;
		bufferRound = 0;
		
		impFrequDim = setup.getBlockCount();
		impChannelDim = setup.getChannelIndices().length;
		
		impBufferSpec = new Complex [impFrequDim] [impChannelDim] [];
		aSineFit = new SineFit [impFrequDim];
		
		for(int x = 0; x < impFrequDim; x++) {
			
			for(int y = 0; y < impChannelDim; y++) {
				
				// Each frequency's block row gives the sine-fit sampling parameters in columns 0
				// to 2 and the slot array length in column 5.
				double [] sweepParams = setup.getBlockRow(x);
				
				aSineFit[x] = new SineFit();
				aSineFit[x].setSampling(sweepParams[0], sweepParams[1], (int)sweepParams[2]);
				
				impBufferSpec[x][y] = new Complex [(int) sweepParams[5]];
			}
		}
	}
	
	public final boolean isBurstComplete() {
		return burstComplete;
	}
	
	public final Signal [] getChannelBuffers() {
		return buffers;
	}
	
	/**
	 * The three header bytes are 0xD2, 0x00 and 0xD2.
	 */
	public static byte [] getHeaderBytes() {
		return new byte [] {(byte) 0xD2, 0x00, (byte) 0xD2};
	}

	/**
	 * Sub-code 0x00 followed by each id plus one, so 0-based ids are sent as 1-based; tag 174
	 * frames are read into measuredValues using that same tag number.
	 */
	public static int [] createSensorCommand(int [] sensorIds) {
		
		int [] cmd = MathDspUtils.newFrame(174, sensorIds.length + 1);
		
		int wrPos = 2;
		
		cmd[wrPos++] = 0x00;
		
		for(int x = 0; x < sensorIds.length; x++) {
			cmd[wrPos++] = ((sensorIds[x] + 1));
		}

		return cmd;
	}
	
	private double [] measuredValues;
	
	private boolean valuesReady = false;
	
	/**
	 * Must run before tag 174 frames arrive, because the array length sets how many values each
	 * frame is read for.
	 */
	public final void allocateValues(int length) {
		measuredValues = new double [length];
	}
	
	/**
	 * Returns the live array that later frames overwrite, and clears the ready flag.
	 */
	public final double [] getValues() {
		valuesReady = false;
		return measuredValues;
	}
	
	public final boolean isValuesReady() {
		return valuesReady;
	}
	
	/**
	 * These four flags are set by tag 152 frames and decide how tag 184 frames are read; only the
	 * frequency label starts enabled.
	 */
	private boolean timeStampEnabled = false;
	
	private boolean channelIdEnabled = false;
	
	private boolean packedFormat = false;
	
	private boolean impedanceLabelEnabled = true;

	/**
	 * Payload 1, channel, function, which is the same layout handleFrame reads for tag 179.
	 */
	public static int [] createFunctionCommand(int channel, int function) {
		
		int [] cmd = MathDspUtils.newFrame(178, 3);
		
		cmd[2] = 1;
		cmd[3] = channel;
		cmd[4] = function;
		 
		return cmd;
	}
	
	public final boolean isMeasurementStopped() {
		return measurementStopped;
	}

	public final int getMeasurementMode() {
		return measurementMode;
	}
	
	public final void setMeasurementMode(int value) {
		measurementMode = 0x01;
	}
	
	public final String getModeName() {
		
		if(measurementMode == 0x01) {
			return "MEA";
		}
		
		return null;
	}
	
	public final Isx3Device2 getSubDevice() {
		return subDevice;
	}
	
	public final void setSubDevice(Isx3Device2 isx3) {
		this.subDevice = isx3;
	}

	/**
	 * Throws NullPointerException while channelNames is unset.
	 */
	public final int getChannelNameCount() {
		return channelNames.length;
	}
	
	public final int getSampleCount() {
		return readyCount;
	}
	
	public final int getReadyCount() {
		return totalCount;
	}
	
	/**
	 * The extra id at index 47 equal to 0x0B selects EpiXMeaDevice, and anything else selects
	 * PhenoCorDevice; both get product id 51 and the same fixed hardware info.
	 */
	public static Device createDevice(DeviceFirmwareInfo deviceID) {
		
		Device subDevice = null;
		int [] extraIds = deviceID.getExtraIds();
		
		if((extraIds.length > 47) && (extraIds[47] == 0x0B)) {
			subDevice = new EpiXMeaDevice(51, deviceID);
		} else {
			subDevice = new PhenoCorDevice(51, deviceID);
		}
		 
		subDevice.hardwareInfo = new DeviceHardwareInfo(4, 1, 9, 0, 339, 9, 1, 0, "0", "0");

		return subDevice;
	}
	
	/**
	 * Parses each preset and returns the largest, which is 50000 for the list above.
	 */
	public static int getMaxPresetRate() {
		int r = -1;
				
		if(presetSampleRates == null) {
			return -1;
		}
		
		for(int i = 0; i < presetSampleRates.length; i++) {
			int vl = Integer.parseInt(presetSampleRates[i]);
			
			if(vl > r) {
				r = vl;
			}
		}
		
		return r;
	}
	
	/**
	 * Returns the parser that handleFrame uses for tag 196 frames.
	 */
	public final StimulatorCommands getExtraDataParser() {
		return stimulatorCommands;
	}
}
