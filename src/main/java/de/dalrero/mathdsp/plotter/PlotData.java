package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Data of the device's plot stream (ECG module, frame tag 205): the sample frames it sends, queued
 * until they are taken, and the command that selects its measurement mode. Also holds the colors
 * the plots and panels share.
 */
public class PlotData
{
	// tag of the plot stream frames and commands
	private static final int TAG = 205;

	/**
	 * This queue is unbounded and lock-free. Frames can be added on one thread while another takes
	 * them, and poll never blocks.
	 */
	private final ConcurrentLinkedQueue<int[]> samples = new ConcurrentLinkedQueue<int[]>();

	/**
	 * Queues the payload of one sample frame.
	 */
	public final void addSamples(int[] data)
	{
		// The array itself is queued, not a copy, so the caller must not refill it afterwards.
		samples.add(data);
	}

	/**
	 * @return the oldest queued sample frame, or null when none is left
	 */
	public final int[] takeSamples()
	{
		return samples.poll();
	}

	/**
	 * Drops all queued samples.
	 */
	public final void reset()
	{
		samples.clear();
	}

	/**
	 * Command selecting the measurement mode of the plot stream (0 = off). Sub command 1 beside
	 * the data rate's sub command 2.
	 */
	public static int[] modeCommand(int mode)
	{
		// [tag][length][sub command][mode][tag]
		return new int[] {TAG, 0x02, 0x01, mode & 0xff, TAG};
	}

	// shared colors
	public static Color limeColor()
	{
		// Each call returns a new Color. Compare these with equals, not identity.
		return new Color(170, 230, 0);
	}

	public static Color paleLimeColor()
	{
		return new Color(210, 245, 130);
	}

	public static Color orangeColor()
	{
		return new Color(255, 140, 0);
	}

	public static Color grayColor()
	{
		return new Color(128, 128, 128);
	}

	public static Color steelBlueColor()
	{
		return new Color(70, 130, 180);
	}

	public static Color brownColor()
	{
		return new Color(139, 69, 19);
	}

	public static Color tanColor()
	{
		return new Color(210, 180, 140);
	}

	public static Color beigeColor()
	{
		return new Color(245, 245, 220);
	}

	public static Color goldColor()
	{
		return new Color(255, 215, 0);
	}

	// current output (injecting) and input (measuring) electrodes
	public static Color getOutputColor()
	{
		// The electrode colors reuse orange and lime, so changing those methods recolors the
		// electrodes too.
		return orangeColor();
	}

	public static Color getInputColor()
	{
		return limeColor();
	}

	// test results: single points and their median
	public static Color passedPoints()
	{
		// The points are a lighter shade of their median's hue, so the median stands out among
		// them.
		return new Color(120, 200, 120);
	}

	public static Color passedMedian()
	{
		return new Color(0, 128, 0);
	}

	public static Color failedPoints()
	{
		return new Color(240, 128, 128);
	}

	public static Color failedMedian()
	{
		return new Color(200, 0, 0);
	}
}
