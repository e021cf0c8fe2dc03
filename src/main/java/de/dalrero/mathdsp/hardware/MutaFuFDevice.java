/*
 * Handles a device whose frames are dispatched by tag, and builds the int frames sent to it,
 * mainly for firmware upload and device info. handleFrame routes each tag to a parser in the base
 * class, caches the 0xD2 payload for getCachedData until clearCachedData, and decodes the 0xE7
 * table into an FpgaConfig. The start command carries firmware revision, size and the checksum
 * from computeCrc, which runs updateCrc over the firmware's 32-bit words and then over the
 * revision. Data blocks are limited to 252 bytes each. Most Device accessors return null, -1 or
 * NaN here.
 */
package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.device.AdcCommands;
import de.dalrero.mathdsp.device.AdcController;
import de.dalrero.mathdsp.exception.ChannelException;
import de.dalrero.mathdsp.exception.CommandException;
import de.dalrero.mathdsp.exception.ConnectionException;
import de.dalrero.mathdsp.exception.DeviceException;
import de.dalrero.mathdsp.exception.MessageException;
import de.dalrero.mathdsp.exception.TimeoutException;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.datatypes.FpgaConfig;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class MutaFuFDevice extends Device
{
	private final static Logger logger = LoggerFactory.getLogger( MutaFuFDevice.class );
	/**
	 * Bytes per config-table record in 0xE7 frames.
	 */
	private static int recordLength = 16;
	
	/**
	 * Copy of the last 0xD2 payload; null until one arrives, and null again after clearCachedData.
	 */
	private int[] cachedData = null;
	
	
	public MutaFuFDevice( final int tag, final DeviceHardwareInfo deviceId )
	{
		// This variant hands tag 0 and frame size -1 to the base class.
		super(0, deviceId, -1);
	}
	
	public MutaFuFDevice( final int tag, DeviceHardwareInfo deviceID, int frameSize )
	{
		super(tag, deviceID, frameSize);
	}
	
	public MutaFuFDevice( final int tag, DeviceFirmwareInfo firmwareDeviceID, int frameSize )
	{
		super( tag, firmwareDeviceID, frameSize );
	}
	public final long computeCrc(final byte[] firmware, final int revisionNumber)
	{
		int tmp;
	    // The register starts at 0xFFFFFFFF and is returned as-is after the last word, with no
	    // final inversion.
	    long crcInit = 0xFFFFFFFFL;
	    long crcValue = crcInit;
	
	    // Words are read four bytes at a time, a last incomplete word is left out; signed bytes are
	    // lifted to 0..255.
	    for ( int i=0; i + 4 <= firmware.length; ) 
	    {	
	    	long wert=0;
			for (int j = 0; j < 4; j++) 
			{
				if( (tmp = firmware[i++]) < 0)
				{
					tmp = tmp + 256;
				}
				// Bytes combine big-endian, so 0x12 0x34 0x56 0x78 become 0x12345678.
				wert = ((wert <<= 8) + tmp);
			}
			
			crcValue = updateCrc(crcValue, wert);
	  	}
	    
	    // The revision goes into the upper 16 bits of one last word: revision 0x0102 is fed as
	    // 0x01020000.
	    crcValue = updateCrc(crcValue, (((revisionNumber & 0xFFFF) << 16) & 0xFFFFFFFF));
	    
	    return crcValue;
	}

	
	public static int[] buildFirmwareStartCommand( int firmwareRevision, int firmwareSize, long crc, int hardwareRevision )
	{
		// Eleven payload bytes start at index 2, after the two header entries: revision (2), size
		// (3), checksum (4) and hardware revision (2), all big-endian.
		int[] firmwareStartCommand = MathDspUtils.newFrame( 0xE1, 11 );
		
		firmwareStartCommand[2] = (firmwareRevision >> 8) & 0xFF;
		firmwareStartCommand[3] = firmwareRevision & 0xFF;
		// Size takes 24 bits, so 0x012345 is sent as 0x01, 0x23, 0x45.
		firmwareStartCommand[4] = (firmwareSize >> 16) 	& 0xFF;
		firmwareStartCommand[5] = (firmwareSize >> 8)  	& 0xFF;
		firmwareStartCommand[6] = firmwareSize         	& 0xFF;
		firmwareStartCommand[7] = (int)((crc >> 24)		 & 0xFF);
		firmwareStartCommand[8] = (int)((crc >> 16)  	 & 0xFF);
		firmwareStartCommand[9] = (int)((crc >> 8)       & 0xFF);
		firmwareStartCommand[10] = (int)(crc         	 & 0xFF);
		firmwareStartCommand[11] = (hardwareRevision >> 8) & 0xFF;
		firmwareStartCommand[12] = (hardwareRevision & 0xFF);
		
		return firmwareStartCommand;	
	}
	
	public static int[] buildCommand226()
	{
		int[] command226Frame = MathDspUtils.newFrame( 0xE2, 0 );
		return command226Frame; 
	}
	
	
	public static int[] buildFirmwareDataCommand( byte[] firmwareData )
	{
		// Blocks over 252 bytes throw before any frame is built.
		if ( firmwareData.length > 252 )
			throw new IllegalArgumentException( "max. Datalength per block is 252Byte (256-3: 256 is UartBufferSize in Arm.)" );

		int[] firmwareBlock = MathDspUtils.newFrame( 0xE3, firmwareData.length );
		
		for ( int i=0; i < firmwareData.length; i++ )
		{
			firmwareBlock[i+2] = (int) firmwareData[i];
		}
		
		return firmwareBlock;
	}
	
	
	public static int[] buildCommand235()
	{
		int[] command235Frame = MathDspUtils.newFrame( 0xEB, 0 );
		
		return command235Frame;
	}
	
	
	public static int[] buildDeviceInfoCommand( int deviceId, int serNo, int deliverDate, int devDependendInfoNumber, int[] devDependendInfo )
	{		
		// The payload is 8 bytes plus 2 per extra entry: a leading 1, then device id, serial and
		// delivery date as 16-bit big-endian pairs, the entry-number byte, then each entry high
		// byte first; two entries give 12 bytes.
		int[] deviceInfoCommand = MathDspUtils.newFrame( 0xE8, 8 + devDependendInfo.length * 2 );
		
		deviceInfoCommand[2] = 1;
		deviceInfoCommand[3] = deviceId >> 8 & 0xFF;
		deviceInfoCommand[4] = (deviceId & 0xFF);
		deviceInfoCommand[5] = serNo >> 8 & 0xFF;
		deviceInfoCommand[6] = (serNo & 0xFF);
		deviceInfoCommand[7] = deliverDate >> 8 & 0xFF;
		deviceInfoCommand[8] = (deliverDate & 0xFF);
		deviceInfoCommand[9] = devDependendInfoNumber;
		
		int iterator = 10;
		for ( int i=0; i< devDependendInfo.length; i++ )
		{
			deviceInfoCommand[iterator++] = (devDependendInfo[i] >> 8) & 0xFF;
			deviceInfoCommand[iterator++] = (devDependendInfo[i] & 0xFF);
		}
		
		return deviceInfoCommand;
	}

	public static int[] buildDeviceInfoFrame( final int deviceId, final int serNo, final int deliverDate,	final int devDependendInfoNumber, final int[] devDependendInfo)
	{
		// Same layout as buildDeviceInfoCommand but without the frame header, starting at index 0.
		int[] deviceInfoFrame = new int[8 + devDependendInfo.length * 2 ];
	
		int mathdspCommand = 0;
		deviceInfoFrame[mathdspCommand++] = 1;
		deviceInfoFrame[mathdspCommand++] = ((deviceId >> 8) & 0xFF);
		deviceInfoFrame[mathdspCommand++] = (deviceId & 0xFF);
		deviceInfoFrame[mathdspCommand++] = ((serNo >> 8) & 0xFF);
		deviceInfoFrame[mathdspCommand++] = (serNo & 0xFF);
		deviceInfoFrame[mathdspCommand++] = ((deliverDate >> 8) & 0xFF);
		deviceInfoFrame[mathdspCommand++] = (deliverDate & 0xFF);
		deviceInfoFrame[mathdspCommand++] = devDependendInfoNumber;
		
		for ( int i = 0; i < devDependendInfo.length; i++ )
		{
			deviceInfoFrame[mathdspCommand++] = (devDependendInfo[i] >> 8) & 0xFF;
			deviceInfoFrame[mathdspCommand++] = devDependendInfo[i] & 0xFF;
		}
		
		return deviceInfoFrame;
	}

	
	public static int[] buildCommand210()
	{
		// Built directly rather than with newFrame: tag, zero length, tag again.
		return new int[] {210, 0, 210};
	}
	
	public final int[] getCachedData()
	{
		return this.cachedData;
	}
	
	public final void clearCachedData()
	{
		this.cachedData = null;
	}



	@Override
	public boolean handleFrame(final int tag, final int[] inArray) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
	{
		switch (tag)
		{
			case 0x17:
				 parseDeviceId( inArray );
				break;
				
			case 0x18:
				parseGenericFrame( inArray );
				break;
				
			case 0xD0:
				 parseFirmwareVersion( inArray );
				break;
				
			case 0xD1:
				forwardData( inArray );
				break;
				
			case 0xD2:
				// Cloned so later changes to the incoming array don't reach the cached copy.
				this.cachedData = inArray.clone();
				break;
				
			case 0xE7:
			{
				// the config table consists of records of recordLength bytes each
				if( inArray.length % recordLength != 0 )
				{
					System.err.println( "DataLength of ConfigTableFrame is not as expected" );
					break;
				}

				// Each 16-byte record holds one byte, two 16-bit words, one 32-bit word, three
				// 16-bit words and a byte split into nibbles, all big-endian; a last byte of 0xA7
				// gives high nibble 10 and low nibble 7. A length that isn't a multiple of 16 is
				// reported and skipped but still counts as handled.
				int entryCount = inArray.length / recordLength;
				int[] firstBytes = new int[entryCount];
				int[] firstWords = new int[entryCount];
				int[] secondWords = new int[entryCount];
				long[] longWords = new long[entryCount];
				int[] thirdWords = new int[entryCount];
				int[] fourthWords = new int[entryCount];
				int[] fifthWords = new int[entryCount];
				int[] highNibbles = new int[entryCount];
				int[] lowNibbles = new int[entryCount];

				for( int i = 0; i < entryCount; i++ )
				{
					firstBytes[i] = inArray[recordLength * i];
					firstWords[i] = (inArray[recordLength * i + 1] << 8) + inArray[recordLength * i + 2];
					secondWords[i] = (inArray[recordLength * i + 3] << 8) + inArray[recordLength * i + 4];
					// The long casts keep the top byte out of the int sign bit.
					longWords[i] = ((long) inArray[recordLength * i + 5] << 24) + ((long) inArray[recordLength * i + 6] << 16)
							+ ((long) inArray[recordLength * i + 7] << 8) + inArray[recordLength * i + 8];
					thirdWords[i] = (inArray[recordLength * i + 9] << 8) + inArray[recordLength * i + 10];
					fourthWords[i] = (inArray[recordLength * i + 11] << 8) + inArray[recordLength * i + 12];
					fifthWords[i] = (inArray[recordLength * i + 13] << 8) + inArray[recordLength * i + 14];
					highNibbles[i] = inArray[recordLength * i + 15] >> 4;
					lowNibbles[i] = inArray[recordLength * i + 15] & 0xF;
				}

				new FpgaConfig( firstBytes, firstWords, secondWords, longWords, thirdWords, fourthWords, fifthWords, highNibbles, lowNibbles );
				break;
			}
				
			case 0xE9:
				forwardData( inArray );
				break;
			
			case 0xEB:
				parseExtensionFrame( inArray );
				break;
				
			case 0xED:
				new DataFrame( inArray );
				break;
			
			default:
			{
				// Only unknown tags return false; every listed tag returns true.
				MathDspUtils.logMessage( "parse data should be implemented for " + MathDspUtils.intsToHex(inArray) + " tag " + tag, logger, Level.WARN );
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected boolean parseGenericFrame( final int[] inArray ) throws MessageException, TimeoutException, ConnectionException, DeviceException, ChannelException, CommandException
	{
		// The base class handles the notification first; only a frame it refuses is logged, with
		// its first entry shown as the notify tag.
		if( !super.parseGenericFrame( inArray ) )
		{
			MathDspUtils.logMessage("unknown NotifyTag: 0x" + Integer.toHexString(inArray[0]), logger, Level.WARN);
			return false;
		}
		
		return true;
	}


	private static long updateCrc(long crc, long wert)
	{
		// The word is XORed into the register, followed by 32 one-bit shifts, each also XORing
		// 0x04C11DB7 when the top bit was set; the mask keeps the register to 32 bits.
		crc ^= wert;
		for (int i = 0; i < 32; i++)
		{
			if ((crc & 0x80000000L) == 0x80000000L)
				crc = ((crc <<= 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL;
			else
				crc = (crc <<= 1) & 0xFFFFFFFFL;
		}
			
		return crc;
	}

	@Override
	public MuxConfig getMuxConfig()
	{
		// This device has no mux, channel mapping or ADC objects, and copy and clone return null.
		return null;
	}

	@Override
	public ChannelMap getChannelMapper() 
	{
		return null;
	}

	@Override
	public AdcCommands getAdcCommands() 
	{
		return null;
	}

	@Override
	public AdcController getAdcController()
	{
		return null;
	}

	@Override
	public int getMaxFrequencyCount()
	{
		return -1;
	}

	@Override
	public int getMaxRepeatCount() 
	{
		return -1;
	}

	@Override
	public Device copy() 
	{
		return null;
	}

	@Override
	public double getPointDelay( final double frequency )
	{
		return Double.NaN;
	}

	@Override
	public void setPll(int pll)
	{
	}

	@Override
	public byte[][] getRawFrames()
	{
		return null;
	}

	@Override
	public void openSetDeviceIdDialog( final TesterBase hardwareTesterFx )
	{
		System.err.println( "The method openSetDeviceIDDialog(HardwareTesterFx tester) is not implemented for MutaFuF." );
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return this.copy();	
	}


	/**
	 * Firmware state frame (tag 0xEB, answer to {@link #buildCommand235()}); kept by
	 * {@link Device#parseExtensionFrame(int[])}.
	 */
	public static final class FirmwareInfo
	{
		private boolean valid;

		private int[] data;

		private long headerSize;
		private long trailerSize;
		private long headerCrc;
		private long trailerCrc;

		private int[] payload;

		/**
		 * A one-entry frame leaves all four fields at -1 and valid false. Otherwise sizes and
		 * checksums are read as 32-bit big-endian values from bytes 9..24, the payload is
		 * everything from byte 26 on, and the frame is valid only when header and trailer agree on
		 * both size and checksum.
		 */
		public FirmwareInfo(int[] data)
		{
			this.data = data;

			if (data.length == 1)
			{
				headerSize = -1;
				trailerSize = -1;
				headerCrc = -1;
				trailerCrc = -1;
				return;
			}

			headerSize = ((long) data[9] << 24) + ((long) data[10] << 16) + ((long) data[11] << 8) + data[12];
			trailerSize = ((long) data[13] << 24) + ((long) data[14] << 16) + ((long) data[15] << 8) + data[16];
			headerCrc = ((long) data[17] << 24) + ((long) data[18] << 16) + ((long) data[19] << 8) + data[20];
			trailerCrc = ((long) data[21] << 24) + ((long) data[22] << 16) + ((long) data[23] << 8) + data[24];

			payload = new int[data.length - 26];
			for (int index = 26, inner = 0; index < data.length; ++index, ++inner)
				payload[inner] = data[index];

			if (headerSize != trailerSize)
			{
				System.out.println("FirmwareSize does not match");
				valid = false;
				return;
			}

			if (headerCrc != trailerCrc)
			{
				System.out.println("FirmwareCrc does not match");
				valid = false;
				return;
			}

			valid = true;
		}

		public final int[] getData()
		{
			// Returns a copy so callers can't change the stored frame.
			return data.clone();
		}

		public final boolean isValid()
		{
			return valid;
		}

		public final String toString()
		{
			return MathDspUtils.intsToHex(data);
		}
	}

	/**
	 * Holds a raw 0xED frame for hex output.
	 */
	public final class DataFrame
	{

		private int[] data;

		public DataFrame(int[] data)
		{
			this.data = data;
		}

		public final String toString()
		{
			return MathDspUtils.intsToHex(data);
		}
	}
}
