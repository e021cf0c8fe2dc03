package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A color scale in two uses:
 * <ul>
 * <li>as an object, it maps values between a minimum and a maximum onto a {@link ColorMap}
 * (surface plots, colored signals);</li>
 * <li>as a panel, it is the color bar of the waterfall viewer. The waterfall's scale is shared
 * (static): its maximum, its log setting and its packed color table of 1536 steps plus one entry
 * below and one above.</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class ColorScale extends JPanel
{
	// waterfall color bar (shared)
	public static float maxValue = 200.f;
	private static boolean logScale = false;
	public static int[] colorMap = createColorMap(1538);

	private double min;
	private double max;
	private ColorMap map;

	/**
	 * Color bar of the waterfall viewer
	 *
	 * @param max maximum value of the shared scale
	 */
	public ColorScale(float max)
	{
		this(0, max, ColorMap.linearRGB_intense);
		// This overwrites the shared static maximum, so every waterfall bar shows the latest
		// value.
		maxValue = max;
		setPreferredSize(new Dimension(60, 300));
	}

	public ColorScale(ColorMap map)
	{
		this(0, 1, map);
	}

	public ColorScale(double min, double max, ColorMap map)
	{
		this.min = min;
		this.max = max;
		this.map = map;
	}

	public final void setRange(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	public final void setColorMap(ColorMap map)
	{
		this.map = map;
	}

	/**
	 * @return the color of the value; values outside the range get the color of the nearer end
	 */
	public final Color colorAt(double value)
	{
		// If min equals max, the quotient is infinite or NaN, and the map clamps it to an end
		// color.
		return map.colorAt((value - min) / (max - min));
	}

	public static float getMaxValue()
	{
		return maxValue;
	}

	public static boolean isLogScale()
	{
		return logScale;
	}

	public static void setLogScale(boolean log)
	{
		logScale = log;
	}

	public static int packColor(int a, int r, int g, int b)
	{
		// Masking keeps each channel to 8 bits, so an out-of-range value cannot spill into the
		// next channel.
		return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}

	// black over blue, cyan, green, yellow and red to white: six steps of 256
	private static int[] createColorMap(int size)
	{
		int[][] stops = { {0, 0, 0}, {0, 0, 255}, {0, 255, 255}, {0, 255, 0}, {255, 255, 0}, {255, 0, 0}, {255, 255, 255} };
		int[] ret = new int[size];
		for (int i = 0; i < size; i++) {
			double pos = (double) i / (size - 1) * (stops.length - 1);
			// The clamp keeps the last entry on the final segment with f = 1. For i = 1537 of
			// 1538, pos is 6, s is 5, and the result is white.
			int s = Math.min((int) pos, stops.length - 2);
			double f = pos - s;
			int[] c = new int[3];
			for (int k = 0; k < 3; k++) {
				c[k] = (int) Math.round(stops[s][k] + f * (stops[s + 1][k] - stops[s][k]));
			}
			ret[i] = packColor(255, c[0], c[1], c[2]);
		}
		return ret;
	}

	/**
	 * Paints the waterfall's color bar from 0 (bottom) to the shared maximum (top).
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int top = 15;
		int bottom = getHeight() - 15;
		// At least 1, so a panel under 30 pixels high does not divide by zero below.
		int h = Math.max(bottom - top, 1);
		for (int y = 0; y <= h; y++) {
			// The top row (y = 0) reads entry 1537 and the bottom row (y = h) reads entry 1. Entry
			// 0 is never painted.
			g.setColor(new Color(colorMap[1 + Math.round((float) (h - y) / h * 1536)]));
			g.drawLine(5, top + y, 20, top + y);
		}
		g.setColor(Color.BLACK);
		String unit = logScale ? "ln " : "";
		g.drawString(unit + maxValue, 22, top + 5);
		g.drawString(unit + maxValue / 2, 22, top + h / 2 + 5);
		g.drawString(unit + "0", 22, bottom + 5);
	}
}
