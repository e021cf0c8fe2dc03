/*
 * Implements Connection over a TCP socket to the host and port held in fields. connect and
 * getLocation open a fresh socket through openSocket, and connect then binds the input and output
 * streams that reads and writes use. Reads return values 0 to 255, or -1 on end of stream or
 * error, and fire notifyDisconnect, which acts once until the next successful connect resets
 * notified. Writes print each outgoing buffer as hex to standard output and report failures only
 * through the log.
 */
package de.dalrero.mathdsp.serial;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthernetConnection implements Connection
{
	private static final Logger logger = LoggerFactory
			.getLogger(EthernetConnection.class);
	public static String DEFAULT_NAME = "Ethernet";

	/**
	 * Tracking variables
	 */
	private String host; // host address of the socket
	private int port; // port of the socket
	private Socket socket; // this stores the connected socket
	private OutputStream output; // from socket to write to
	private InputStream input; // to read from from socket

	private Runnable disconnectListener;
	/**
	 * volatile, so a reset made in connect is visible to reads on other threads.
	 */
	private volatile boolean notified = false;

	public EthernetConnection()
	{
		this("0.0.0.0", 0);
	}

	private EthernetConnection(String ip, int port)
	{
	    host = ip;
		this.port = 0;
	}

	public final String getHost()
	{
		return host;
	}

	public final void setHost(String host)
	{
		this.host = host;
	}

	public final int getPort()
	{
		return port;
	}

	public final void setPort(int port)
	{
		this.port = port;
	}

	@Override
	public final int available2()
	{
		try
		{
			// Returns the byte count readable without blocking; every call above 128 KB logs a
			// warning and above 64 KB an info line, e.g. 70000 bytes logs at INFO.
			int avail = input.available();

			// High buffer warning - this would cause TCP backpressure!
			if(avail > 131072)
			{ // >128KB is very bad
				MathDspUtils.logMessage("[ETH-AVAIL] WARNING: Buffer high! available=" + avail + " bytes (>128KB). Risk of TCP backpressure!", logger, org.slf4j.event.Level.WARN);
			}
			else if(avail > 65536)
			{ // >64KB is elevated
				MathDspUtils.logMessage("[ETH-AVAIL] Buffer elevated: available=" + avail + " bytes", logger, org.slf4j.event.Level.INFO);
			}

			return avail;
		}
		catch(IOException ex)
		{
			MathDspUtils.logMessage("IOException in available(): " + ex, logger, org.slf4j.event.Level.ERROR, ex);
			// An I/O error is reported as -1 and as a disconnect.
			notifyDisconnect();
			return -1;
		}
	}

	@Override
	public final void clearInput()
	{
		try
		{
			// Drains byte by byte until nothing is buffered; bytes arriving afterwards remain, and
			// errors are only logged.
			while(input.available() > 0)
			{
				input.read();
			}
		} catch(IOException ex)
		{
			MathDspUtils.logMessage("IOException in clearInput: " + ex, logger, org.slf4j.event.Level.ERROR, ex);
		}
	}

	@Override
	public final boolean connect(Object portIdentifier)
	{
		// portIdentifier is ignored; the host and port fields decide the endpoint.
		try
		{
			boolean success = openSocket();
			if(success)
			{
				output = socket.getOutputStream();
				input = socket.getInputStream();
				// Resetting notified lets the next failure fire notifyDisconnect again.
				notified = false; // reset disconnect notification
			}
			return success;
		} catch(UnknownHostException e)
		{
			return false;
		} catch(IOException e)
		{
			return false;
		}
	}

	@Override
	public final void disconnect()
	{
		try
		{
			// Notification runs in finally, so it fires even if close throws; the streams stay
			// assigned.
			if(socket != null)
			{
				socket.close();
			}
			socket = null;
		}
		catch(IOException ioex)
		{
			MathDspUtils.logMessage(
					"IOException in disconnect: " + ioex.toString(), logger,
					org.slf4j.event.Level.ERROR);
		}
		catch(Exception ex)
		{
			MathDspUtils.logMessage("Exception in disconnect: " + ex.toString(),
					logger, org.slf4j.event.Level.ERROR);
		}
		finally
		{
			notifyDisconnect();
		}
	}

	@Override
	public final Object getLocation()
	{
		// Probes reachability by opening a new socket, which closes any current one; returns host
		// on success, null otherwise.
		if(openSocket())
		{
			return host;
		}
		else
		{
			return null;
		}

	}

	@Override
	public final String getName()
	{
		return DEFAULT_NAME;
	}

	@Override
	public final boolean isConnected()
	{
		// Reflects only whether a socket object exists, not whether the peer is still reachable.
		if(socket != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public final int read2()
	{
		try
		{
			// input.read gives 0 to 255, or -1 at end of stream, which is passed on after
			// notifying.
			int val = input.read();
			if(val == -1)
			{
				notifyDisconnect();
			}
			return val;
		}
		catch(IOException ex)
		{
			notifyDisconnect();
			return -1;
		}
	}

	@Override
	public final int readInto(int[] targetDataBuffer)
	{
		// Reads at most the buffer's length in one call and may return fewer bytes; only that many
		// entries are filled.
		byte[] readBufferByte = new byte[targetDataBuffer.length];
		int value = -1;
		try
		{
			value = input.read(readBufferByte);
			if(value == -1)
			{
				notifyDisconnect();
			}
		}
		catch(IOException ex)
		{
			notifyDisconnect();
			return -1;
		}

		// Maps signed bytes to 0 to 255, e.g. -1 becomes 255 and -128 becomes 128.
		for(int b = 0; b < value; b++)
		{
			// expand byte to 0x00 to 0xFF,
			targetDataBuffer[b] = (readBufferByte[b] < 0) ? 256
					+ readBufferByte[b] : readBufferByte[b];
		}
		return value;
	}

	@Override
	public final void setListener(Device hardware)
	{
	}

	@Override
	public final void write2(int[] bytes)
	{
		// Casting to byte keeps the low 8 bits, e.g. 255 and -1 both send 0xFF and 256 sends 0x00.
		byte[] byteCopy = new byte[bytes.length];
		for(int i = 0; i < byteCopy.length; i++)
		{
			byteCopy[i] = (byte) (bytes[i]);
		}
		writeBytes(byteCopy);
	}

	@Override
	public final void write3(byte[] bytes)
	{
		writeBytes(bytes);
	}

	private boolean openSocket()
	{
		try
		{
			if(socket != null)
			{
				socket.close();
			}
			// Buffer size and no-delay are set before connecting, as a receive buffer above 64 KB
			// only takes effect if set before connect; connect waits at most 1000 ms.
			socket = new Socket();
			socket.setReceiveBufferSize(256 * 1024); // 256KB receive buffer
			socket.setTcpNoDelay(true);          // Low latency
			socket.connect(new InetSocketAddress(host, port), 1000);
			MathDspUtils.logMessage("[ETH] Socket receive buffer: " + (socket.getReceiveBufferSize() / 1024) + "KB", logger, org.slf4j.event.Level.INFO);
			return true;
		} catch(IOException e)
		{
			// On failure the partial socket is closed and cleared so isConnected reports false.
			if(socket != null)
			{
				try
				{
					socket.close();
				} catch(IOException ignored)
				{
				}
			}
			socket = null;
			return false;
		}
	}

	/**
	 * Fires the disconnect listener only once until the next successful
	 * connect.
	 */
	private void notifyDisconnect()
	{
		if(!notified)
		{
			notified = true;
			MathDspUtils.logMessage("[ETH-DISCONNECT] notifyDisconnect called, firing callback", logger, org.slf4j.event.Level.WARN);

			if(disconnectListener != null)
			{
				disconnectListener.run();
			}
		}
	}

	private boolean writeBytes(byte[] out)
	{
		// Without a bound output stream the write fails and counts as a disconnect; an I/O error
		// while writing is only logged, and write2 and write3 ignore the returned flag.
		if(output == null)
		{
			MathDspUtils.logMessage(
					"Send command not possible: OutputStream null in EthInterface",
					logger, org.slf4j.event.Level.ERROR);
			notifyDisconnect();
			return false;
		}

		// Now actually send the bytes
		try
		{
			System.out.println("Out: " + MathDspUtils.bytesToHex(out));
			output.write(out);
			output.flush();
			return true;
		} catch(IOException err)
		{
			MathDspUtils.logMessage("no ACK on: " + MathDspUtils.bytesToHex(out), logger, org.slf4j.event.Level.ERROR, err);
			return false;
		}
	}

}
