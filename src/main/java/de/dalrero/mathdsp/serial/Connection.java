/*
 * Declares the transport operations the device code uses: polling and reading bytes, writing int
 * or byte arrays, connecting, disconnecting and reporting state, location and name.
 */
package de.dalrero.mathdsp.serial;

import de.dalrero.mathdsp.hardware.Device;

public interface Connection
{
	public int read2();

	public int readInto(int[] targetDataBuffer);

	public int available2();

	public void clearInput();

	public void write2(int[] bytes);

	public void write3(byte[] bytes);

	public boolean connect(Object portIdentifier);

	public void disconnect();

	public boolean isConnected();

	public Object getLocation();

	public String getName();

	public void setListener(Device hardware);
}
