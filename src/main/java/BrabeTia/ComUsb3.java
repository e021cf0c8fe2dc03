/*
 * Wraps a native USB library behind the Connection interface, each instance holding one native
 * handle and the location id it was opened from. Static helpers enumerate location ids, either as
 * unopened instances or as {location, pid} pairs found by opening each device briefly. Every I/O
 * call passes the stored handle to a static native method, so an instance must be connected first;
 * bytes are converted between signed Java bytes and ints in 0..255.
 */
package BrabeTia;

import BrabeTia.NativeLoader.NativeLibrary;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ComUsb3 implements Connection{
	private static final Logger logger = LoggerFactory.getLogger(ComUsb3.class);
	public static String typeName = "USB3"; 
		
	/**
	 * -1 until an open succeeds; isConnected requires it to be above zero.
	 */
	private long handle;
	private long location = 0;
	private Device hardware = null;
	
	
	//load the native comUsb3 library
	static{
		try{NativeLoader.loadNativeLibrary(NativeLibrary.COM_USB3);}
		catch(IOException e){
			MathDspUtils.logMessage("Could not load 'comUsb3' library: "+e, logger, Level.ERROR, e);
		}
	}
	
	
	public ComUsb3(){
		handle = -1;
	}
	
	private ComUsb3(long locationId){
		location = locationId;
		handle = -1;
	}

	/**
	 * Returns null for any unlisted pid, including the -1 that listDeviceInfo reports for a device
	 * it could not open.
	 */
	public static String getProductName(int pid){
		switch(pid){
		case 0x601F:	return "EpiX";
		case 0x89D0:	return "ISX-3";
		case 0x89D1:	return "ISX-5";
		case 0x89D2:	return "EIT";
		case 0x89D3:	return "PAS";
		case 0x89D4:	return "EPhys";
		case 0x89D5:	return "AWG";
		case 0x89D6:	return "Electrochem";
		default: return null;
		}
		
		
	}
	
	public static ComUsb3[] listDevices(){
		long[] locationIDs = getAvailableDevices();
		ComUsb3[] coms = new ComUsb3[ locationIDs.length ];
		for(int i = 0; i < coms.length; i++){
			coms[i] = new ComUsb3(locationIDs[i]);
		}
		
		return coms;
	}
	
    /**
     * The location is stored before opening so reconnect retries this device even after a failed
     * open.
     */
    private boolean openDevice(long deviceLocation){
		if(location != deviceLocation) location = deviceLocation;
		handle = openPort(deviceLocation);
		if(handle < 0) return false;

		return true;
    }
    
	public final int getPid(){
		return getPID(handle);
	}
	
	public final boolean reconnect(){
		
		// If the third open succeeds, test ends at 2 and the log says 3; if every open fails, test
		// reaches 11 after eleven opens and ten 500 ms sleeps.
		int test = 0;
		while(!openDevice(location) && (test++ < 10)) MathDspUtils.sleepMillis(500);
		if(test > 10){
			MathDspUtils.logMessage("Reconnect was not possible - tried 10 times.", logger, Level.ERROR);
			return false;
		}
		else MathDspUtils.logMessage("Reconnect was possible - tried "+(test+1)+" times.", logger, Level.INFO);
		if(hardware != null) hardware.notifyReconnected(System.currentTimeMillis());
		return true;
	}
	
    private int readBytes(byte[] data, int bytesToRead){
    		return read(handle, data, bytesToRead);
    }
    @Override
    public final int available2(){
    		return available(handle);
    }
    @Override
    public final void clearInput (){
    		// Input is read and discarded until available reports zero or less.
    		while(available(handle) > 0){
    			byte[] b = new byte[available(handle)];
    			readBytes(b, b.length);
    		}
    }
    
	@Override
	public final boolean connect(Object deviceLocation){
		// The unboxing cast sits outside the try, so a null or non-Long argument throws to the
		// caller.
		long comPort = (long) deviceLocation;
	    try{ 
			return openDevice(comPort);
	    }catch (Exception e){return false;}
	}
	@Override
	public final void disconnect (){
		closePort(handle);
	}

	public static long[][] listDeviceInfo(){
		Vector<long[]> tmpDevs= new Vector<long[]>();

		long[] locID = getAvailableDevices();
		ComUsb3[] coms = new ComUsb3[locID.length];
		for(int i = 0; i < coms.length; i++){
			coms[i] = new ComUsb3(locID[i]);
		}

		for(int i = 0; i < locID.length; i++){
			// Each instance is opened briefly so its PID is queried with a valid handle.
			long tmpPID = -1;
			if(coms[i].openDevice(locID[i])){
				tmpPID = getPID(coms[i].handle);
				coms[i].disconnect();
			}
			// Each entry is {location, pid}; the first slot holds the location id that
			// FT_Transceiver stores.
			tmpDevs.addElement(new long[]{locID[i], tmpPID});
		}

		
		long[][] devs = new long[tmpDevs.size()][];
		for(int i = 0; i <  devs.length; i++){
			devs[i] = tmpDevs.get(i) ;
		}


		return devs;
	}

	@Override
	public final String getName() {
		return typeName;
	}

	@Override
	public final boolean isConnected() {
		if(handle > 0){
			if(available2() < 0){
				return false;
			}
			else return true;
		}
		else{
			return false;
		}
	}
	@Override
	public final int read2() {
		byte[] data = new byte[1];
		read(handle, data, 1);
		// Maps the signed byte into 0..255, e.g. -1 becomes 255.
		if (data[0] < 0) return 256 + data[0];
		else return data[0];
	}
	@Override
	public final int readInto(int[] data) {
		byte[] byteCopy = new byte[data.length];
		// Every element is converted regardless of the count the native read returns.
		int returnVal = readBytes(byteCopy, data.length);
		for(int i = 0; i < byteCopy.length; i++){
			data[i] = (byteCopy[i] < 0) ? 256 + byteCopy[i] : byteCopy[i];
		}
		return returnVal;
	}
	@Override
	public final void setListener(Device device) {
		this.hardware = device;
	}
	@Override
	public final void write3(byte[] data) {
		// Each outgoing buffer is echoed as hex to standard output.
		System.out.println("Out: "+MathDspUtils.bytesToHex(data));
		write(handle, data);
	}

	@Override
	public final void write2(int[] data) {
		byte[] byteCopy = new byte[data.length];
		for(int i = 0; i < byteCopy.length; i++){
			// The cast keeps the low eight bits, so 255 is sent as 0xFF and 256 as 0x00.
			byteCopy[i] = (byte) data[i];
		}
		write3(byteCopy);
	}
	@Override
	public final Object getLocation() {
		// Returns a fresh enumeration of all devices, not this instance's location.
		return listDeviceInfo();
	}
	

	/**
	 * Static natives take the handle explicitly; the instance fields are the only per-connection
	 * state.
	 */
	private static native int available(long handle);
	private static native void closePort(long handle);
	private static native long openPort(long location);
	private static native long[] getAvailableDevices();
    private static native int read(long handle, byte[] data, int bytesToRead);
    private static native int getPID(long handle);
    private static native void write(long handle, byte[] data);
    
}
