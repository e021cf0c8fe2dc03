/*
 * Duplicates output: bytes written through write(byte[], int, int) go to the main stream and then
 * to the secondary one, flush flushes both, and exceptions from either write are discarded.
 */
package de.dalrero.mathdsp.utility;

import java.io.OutputStream;
import java.io.PrintStream;

public final class TeePrintStream extends PrintStream
{
	private final PrintStream secondaryStream;
	
	public TeePrintStream(OutputStream main, PrintStream second)
	{
		super(main, true);
		secondaryStream = second;
	}
	
	@Override
	public final void write(byte buf[], int off, int len)
	{
		try
		{
			super.write(buf, off, len);
			secondaryStream.write(buf, off, len);
		}
		catch( Exception e )
		{
		}
	}
	
	public final void flush()
	{
		super.flush();
		secondaryStream.flush();
	}
}
