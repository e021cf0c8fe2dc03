/*
 * Drives USB devices through a native library behind the Connection interface, each instance
 * holding one native handle and the location id it was opened from. Opening sets a default bit
 * mode, and the boolean configuration methods report true only when the native call returns 0.
 * Static helpers open each location briefly to read its pid, one of them keeping only supported
 * pids. Reads and writes pass the stored handle to static natives and convert between signed bytes
 * and ints in 0..255.
 */
package BrabeTia;

import BrabeTia.NativeLoader.NativeLibrary;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class FT_Transceiver implements Connection{
	private static final Logger logger = LoggerFactory.getLogger(FT_Transceiver.class);
	/**
	 * Pids that listDevices keeps; any device whose pid is absent here is left out of its result.
	 */
	private static int[] supportedPids = {0x89d0, 0x89d1, 0x89d3, 0x89d4, 0x89d5, 0x6014, 0x89d6, 0x89d2, 0x9f16};
	public static String typeName = "USB";
	
	/**
	 * 0 until opened; isConnected treats any nonzero value as a candidate and then asks the native
	 * layer.
	 */
	private long handle;
	private long location = 0;
	private Device hardware = null;
	
	
	//load the native com library
	static{
		try{NativeLoader.loadNativeLibrary(NativeLibrary.COM);}
		catch(IOException e){
			MathDspUtils.logMessage("Could not load 'com' library: "+e, logger, Level.ERROR, e);
		}
	}
	
	
	public FT_Transceiver(){
		handle = 0;
	}
	
    /**
     * Stores the location for reconnect; true means only a non-negative handle, since the
     * setDefaultBitMode result is not checked.
     */
    public final boolean open(long deviceLocation){
		if(location != deviceLocation) location = deviceLocation;
		handle = openPort(deviceLocation);
		if(handle < 0) return false;
		setDefaultBitMode();
    		return true;
    }
    
	public static long[][] listDevices(){
		Vector<long[]> tmpDevs= new Vector<long[]>();

		long[] locID = getAvailableDevices();
		for(int i = 0; i < locID.length; i++){
			// The handle is used without checking the open result, and closed again after the pid
			// is read.
			long tmpDevHandle = openPort(locID[i]);
			int tmpPID = getPID(tmpDevHandle);
			if(MathUtil.contains(supportedPids, tmpPID)) tmpDevs.addElement(new long[]{locID[i], tmpPID});
			closePort(tmpDevHandle);
		}
		
		long[][] devs = new long[tmpDevs.size()][];
		for(int i = 0; i <  devs.length; i++){
			devs[i] = tmpDevs.get(i) ;
		}
			
		
	
		return devs;
	}
	
	// the latency timer is always set to 1, the argument is ignored
	public final void configureLatencyTimer(int timer){
		setLatencyTimer(handle, 1);
	}
	
	public final boolean reconnect(){
		
		// Failed opens are retried with 500 ms pauses; success on the first try leaves test at 0
		// and logs 1, while constant failure exits with test at 11 after eleven opens.
		int test = 0;
		while(!open(location) && test++ < 10) MathDspUtils.sleepMillis(500);
		if(test > 10){
			MathDspUtils.logMessage("Reconnect was not possible - tried 10 times.", logger, Level.ERROR);
			return false;
		}
		else MathDspUtils.logMessage("Reconnect was possible - tried "+(test+1)+" times.", logger, Level.ERROR);
		if(hardware != null) hardware.notifyReconnected(System.currentTimeMillis());
		return true;
	}
	
    private int readBytes(byte[] data, int bytesToRead){
    		return read(handle, data, bytesToRead);
    }

	// the baud rate is always set to 768000, the argument is ignored
	public final boolean configureBaudRate(int baudRate) {
		if(setBaudRate(handle, 768000) == 0){
			return true;
		}
		else return false;
	}
	
	/**
	 * Mode 0x40 is the one applied by open; setBitBangMode switches to 0x2 through the same native
	 * call.
	 */
	public final boolean setDefaultBitMode(){
		if(setBitMode(handle, 0x40) == 0){
			return true;
		}
		else return false;
	}

	// always 8 data bits, stop bits 0 and parity 0, the arguments are ignored
	public final boolean configureDataFormat(int dataBits, int stopBits, int parity){
		if(setDataCharacteristic(handle, 8, 0, 0) == 0) return true;
		else return false;
	}
	
	public final boolean setBitBangMode(){
		if(setBitMode(handle, 0x2) == 0) return true;
		else return false;
	}
	
	public final boolean setRtsState(boolean rts){
		if(setRTS(handle, rts) == 0) return true;
		else return false;
	}
    @Override
    public final int available2(){
    		return available(handle);
    }
    @Override
    public final void clearInput (){
    		// Discards input until available reports zero or less, reading the reported amount
    		// each pass.
    		while(available(handle) > 0){
    			byte[] b = new byte[available(handle)];
    			readBytes(b, b.length);
    		}
    }
	@Override
	public final boolean connect(Object deviceLocation){
		// Unboxing happens before the try, so only exceptions raised while opening are turned into
		// false.
		long comPort = (long) deviceLocation;
	    try{ 
			return open(comPort);
	    }catch (Exception e){return false;}
	}
	@Override
	public final void disconnect (){
		closePort(handle);
	}

	/**
	 * Unlike listDevices this keeps every location, paired with whatever pid the native call
	 * returns.
	 */
	public static long[][] listDeviceInfo(){
		Vector<long[]> tmpDevs= new Vector<long[]>();

		long[] locID = getAvailableDevices();
		for(int i = 0; i < locID.length; i++){
			long tmpDevHandle = openPort(locID[i]);
			int tmpPID = getPID(tmpDevHandle);
			tmpDevs.addElement(new long[]{locID[i], tmpPID});
			closePort(tmpDevHandle);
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
		if(handle != 0){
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
		// Maps the signed byte into 0..255, e.g. -128 becomes 128.
		if (data[0] < 0) return 256 + data[0];
		else return data[0];
	}
	@Override
	public final int readInto(int[] data) {
		byte[] byteCopy = new byte[data.length];
		int returnVal = readBytes(byteCopy, data.length);
		// Only the first returnVal entries are overwritten; the rest, and all entries on a
		// negative count, keep their old values.
		for(int i = 0; i < returnVal; i++){
			data[i] = (byteCopy[i] < 0) ? 256 + byteCopy[i] : byteCopy[i];
		}
		return returnVal;
	}
	@Override
	public final void setListener(Device device) {
		this.hardware = device;
	}

	@Override
	public final void write2(int[] data) {
		byte[] byteCopy = new byte[data.length];
		for(int i = 0; i < byteCopy.length; i++){
			// Keeps the low eight bits: 300 becomes 44, and -1 becomes 0xFF.
			byteCopy[i] = (byte) data[i];
		}
		write3(byteCopy);		
	}

	@Override
	public final void write3(byte[] data) {
		// Every outgoing buffer is echoed as hex on standard output before the native write.
		System.out.println("Out: "+MathDspUtils.bytesToHex(data));
		write(handle, data);
	}
	@Override
	public final Object getLocation() {
		return listDeviceInfo();
	}
	

	private static native int available(long handle);
	private static native void closePort(long handle);
	private static native long openPort(long location);
	private static native long[] getAvailableDevices();
    private static native int read(long handle, byte[] data, int bytesToRead);
    private static native int getPID(long handle);
    private static native int setBaudRate(long handle, int baudRate);
    private static native int setBitMode(long handle, int mode);
    private static native void write(long handle, byte[] data);
    private static native int setLatencyTimer(long handle, int time);
    private static native int setDataCharacteristic(long handle, int wordLength, int stopBits, int parity);
    private static native int setRTS(long handle, boolean isOn);
}
