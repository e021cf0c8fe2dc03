package de.dalrero.mathdsp.hardware;

import de.dalrero.mathdsp.utility.MathDspUtils;

public final class EpiXMeaDevice extends MeaDevice {
	
	/**
	 * Base offsets for the hybrid-amp numbering. mapSensorToHybridAmp jumps to one of these bases,
	 * plus an offset, at fixed sensor channels.
	 */
	private static int hybridAmpBase1 = 160;
	private static int hybridAmpBase2 = 192;
	private static int hybridAmpBase3 = 352;
	private static int hybridAmpBase4 = 384;
	
	/**
	 * The super call receives 51 whatever tag is passed in.
	 */
	public EpiXMeaDevice( int tag, DeviceHardwareInfo deviceID ) {
		super( 51, deviceID );
		buildStackBuffers();
	}
	
	public EpiXMeaDevice( final int tag, final DeviceFirmwareInfo deviceID ) {
		super( tag, deviceID );
		buildStackBuffers();
	}
		
	/**
	 * The order matters. channelNames must be sized before the maps are built because each loop
	 * runs over its length, and buildChannelNames reads chNumberSensorChNumberHybridAmp, so the hybrid-amp
	 * map must come first.
	 */
	private void buildStackBuffers() {

		totalCount = 64;
		
		// retrieve the device ids
		final int[] specificData = ( firmwareInfo != null ) ? firmwareInfo.getExtraIds() : null;
		
		// check the extra ids of the stack info to create a subdevice if present
		//
		if( specificData != null && specificData.length > 47 &&
				specificData[47] == 0xB ) {
			
			// Builds a firmware id from extra ids at index 47 onward. With two ids, 0x0B and 0x05,
			// the result is "01-000B-00050000-02-".
			String deviceIDString = "01-";
			
			for( int i = 47; i < specificData.length; ++i ) {
				
				deviceIDString += "00";
				
				// Values below zero get 256 added so they print as one unsigned byte. A single hex
				// digit is then padded to two.
				String tmp = Integer.toHexString( specificData[i] < 0 ? specificData[i] + 256 : specificData[i] ).toUpperCase();
				
				deviceIDString += tmp.length() == 1 ? "0" + tmp : tmp;
				
				deviceIDString += i < specificData.length - 1 ? "-" : "";
				
				deviceIDString += i == 48 ? "0000-02-" : "";
			}

			// A sub device is kept only when the handler is an Isx3Device2. Any other result
			// leaves subDevice unchanged.
			final Device tmp = new Device2( new DeviceFirmwareInfo( deviceIDString ) ).getHandler();
			
			if( tmp != null && tmp instanceof Isx3Device2 )
				subDevice = (Isx3Device2)tmp;
				
		}
		
		if( subDevice == null )
			System.err.println( "no info for isx3 available - isx3 = null" );
		else {
			
			subDevice.setRangeIndexEnabled( false );
			
			subDevice.getTimestampCommand( false );
			
			subDevice.getInternalMuxChannelCount();
			
			subDevice.initialize();
		}
		
		// get amount of available stacks
		if( specificData != null && specificData.length >= 43 ) {
			
			if( specificData[41] != 0 || specificData[42] != 0 )
				++readyCount;
			if( specificData[42] == 0x3 )
				++readyCount;
		} else {
			
			String info = "no info about meas available - default value 2 is used - specificData: ";
			
			if( specificData != null ) 
				info += MathDspUtils.intsToHex( specificData );
			
			System.err.println( info );
			
			readyCount = 2;
		}
		
		// fill the simple info for channel names
		channelNames = new String[ totalCount * readyCount ];

		// build the map from sensor channel to any2any channel
		mapSensorToAny2Any();

		// build the map from sensor info to the real hybrid amp info
		mapSensorToHybridAmp();
		
		// build the names of the channels for epix mea device
		buildChannelNames();
	}
	
	/**
	 * Sensor channels between the listed anchors continue consecutively from the last anchor. For
	 * example, sensor 1 maps to 55 and sensor 8 to 62, then sensor 9 restarts at 3. Both
	 * directions are stored, and a repeated any2any number overwrites the earlier entry in
	 * chNumberSensorMap.
	 */
	private void mapSensorToAny2Any() {
		
		int chNoAny2Any = 1; // 1 is real channel number, not index
		
		for( int chNoSensor = 1; chNoSensor < channelNames.length + 1; chNoSensor++ ) {
			
			// fill the physical positions of the stuff
			if(  chNoSensor == 1  ) chNoAny2Any = 55;  else
			if(  chNoSensor == 9  ) chNoAny2Any = 3;   else
			if(  chNoSensor == 61 ) chNoAny2Any = 2;   else
			if(  chNoSensor == 62 ) chNoAny2Any = 1;   else
			if(  chNoSensor == 63 ) chNoAny2Any = 64;  else
			if(  chNoSensor == 64 ) chNoAny2Any = 63;  else
			if(  chNoSensor == 65 ) chNoAny2Any = 119; else
			if(  chNoSensor == 73 ) chNoAny2Any = 67;  else
			if(  chNoSensor == 125 ) chNoAny2Any = 66; else
			if(  chNoSensor == 126 ) chNoAny2Any = 65; else
			if(  chNoSensor == 127 ) chNoAny2Any = 128;else
			if(  chNoSensor == 128 ) chNoAny2Any = 127;
			
			chNumberSensorChNumberAny2Any.put( chNoSensor, chNoAny2Any );
			
			chNumberSensorMap.put( chNoAny2Any, chNoSensor );
			
			chNoAny2Any++;
		}
	}
	
	/**
	 * Between anchors the amp number counts down when setMinus is set and up otherwise. For
	 * example, sensors 1 and 2 map to 215 and 216, while sensors 61 and 62 map to 162 and 161.
	 */
	private void mapSensorToHybridAmp() {
		
		int chNoHybridAmp = hybridAmpBase1; // initial base is base 1
		boolean setMinus = false;
		
		for( int chNoSensor = 1; chNoSensor < channelNames.length + 1; chNoSensor++ ) {
			
			// fill the physical positions of the stuff
			if( chNoSensor == 1 ) {
				chNoHybridAmp = hybridAmpBase2;
				chNoHybridAmp += 23;
			} else if( chNoSensor == 9 ) {
				chNoHybridAmp = hybridAmpBase1;
				chNoHybridAmp += 3;
			} else if( chNoSensor == 39 ) {
				chNoHybridAmp = hybridAmpBase2;
				chNoHybridAmp += 1;
			} else if( chNoSensor == 61 ) {
				chNoHybridAmp = hybridAmpBase1;
				chNoHybridAmp += 2;
				setMinus = true;
			} else if( chNoSensor == 63 ) {
				chNoHybridAmp = hybridAmpBase2;
				chNoHybridAmp += 32;
				setMinus = true;
			} else if( chNoSensor == 65 ) {
				chNoHybridAmp = hybridAmpBase4;
				chNoHybridAmp += 10;
				setMinus = true;
			} else if( chNoSensor == 73 ) {
				chNoHybridAmp = hybridAmpBase3;
				chNoHybridAmp += 3;
				setMinus = false;
			} else if( chNoSensor == 103 ) {
				chNoHybridAmp = hybridAmpBase4;
				chNoHybridAmp += 32;
				setMinus = true;
			} else if( chNoSensor == 125 ) {
				chNoHybridAmp = hybridAmpBase3;
				chNoHybridAmp += 2;
				setMinus = true;
			} else if( chNoSensor == 127 ) {
				chNoHybridAmp = hybridAmpBase4;
				chNoHybridAmp += 1;
				setMinus = false;
			}
			
			chNumberSensorChNumberHybridAmp.put( chNoSensor, chNoHybridAmp );
			
			chNumberHybridAmpMap.put( chNoHybridAmp, chNoSensor );
			
			if( setMinus ) chNoHybridAmp--;
			else	   	   chNoHybridAmp++;
		}
	}
	
	private void buildChannelNames() {
		
		int row = 1, col = 1, mea = 1, tmp = 0;
		
		for( int chSensor = 1; chSensor < channelNames.length + 1; chSensor++ ) {

			// Since totalCount + 1 is 65, the check triggers at sensor 65, which moves to
			// stack 2 and restarts the row and column.
			if( chSensor % ( totalCount + 1 ) == 0 ) {
				mea++; // jump to the next stack
				row = 1;
				col = 1;
			}
				
			if( mea == 1 )
				tmp = chSensor;
			else if( mea == 2 )
				tmp = chSensor - totalCount;
				
			// Per-stack channels 61 and above are named as external inputs: 61 gives Ext1 and 64
			// gives Ext4.
			if( tmp < 61 ) {
				
				// Rows advance at channels 7, 15, 23 and so on, each time resetting the column.
				if( ( tmp - 7 ) % 8 == 0 ) {
					col = 1;
					row++;
					if( tmp == 1 || row == 8 )
						col++;
				} else
					col++;
					
				channelNames[ chSensor - 1 ] = "MEA" + Integer.toString( mea ) + "_Ch" +
									Integer.toString( col ) + Integer.toString( row );
			} else
				channelNames[ chSensor - 1 ] = "MEA" + Integer.toString( mea ) + "_Ext" +
													Integer.toString( tmp - 60 );
			
			channelNameChNumberSensorMap.put(   channelNames[ chSensor - 1 ], chSensor );
			
			chNumberSensorChannelNameMap.put( chSensor, channelNames[ chSensor - 1 ] );
			
			channelNameChNumberMap.put( channelNames[ chSensor - 1 ],
					chNumberSensorChNumberHybridAmp.get( chSensor ) );			
			
			chNumberHybridAmpNameMap.put( chNumberSensorChNumberHybridAmp.get( chSensor ),
																		   channelNames[ chSensor - 1 ] );
		}
	}
	
	@Override
	public String toString() {
		return "EpiX MEA";
	}
	
	/**
	 * The sub device, if one exists, is copied with the Isx3Device2 copy constructor so the new
	 * instance does not share it.
	 */
	@Override
	public Device copy() {
		final EpiXMeaDevice newInstance = new EpiXMeaDevice( tag, firmwareInfo );
		if( getSubDevice() != null )
			newInstance.subDevice = new Isx3Device2( getSubDevice() );
		return newInstance;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
