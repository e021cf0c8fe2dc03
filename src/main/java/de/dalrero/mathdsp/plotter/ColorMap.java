package de.dalrero.mathdsp.plotter;

import java.awt.Color;

/**
 * The color maps a {@link ColorScale} can spread over its range. Each map is a row of colors
 * at equal distances, interpolated linearly in between.
 */
public enum ColorMap
{
	blueRed(new Color(0, 0, 255), new Color(255, 0, 0)),
	linearRGB_intense(new Color(0, 0, 255), new Color(0, 255, 255), new Color(0, 255, 0), new Color(255, 255, 0), new Color(255, 0, 0)),
	Viridis(new Color(68, 1, 84), new Color(59, 82, 139), new Color(33, 145, 140), new Color(94, 201, 98), new Color(253, 231, 37)),
	Inferno(new Color(0, 0, 4), new Color(66, 10, 104), new Color(147, 38, 103), new Color(221, 81, 58), new Color(252, 165, 10), new Color(252, 255, 164)),
	// green while a value is small (precise), over yellow to red
	precisionRange(new Color(0, 170, 0), new Color(255, 255, 0), new Color(255, 0, 0));

	private final Color[] stops;

	ColorMap(Color... stops)
	{
		this.stops = stops;
	}

	/**
	 * @param t position on the map from 0 (first color) to 1 (last color); outside values and NaN are clamped
	 * @return the interpolated color
	 */
	public final Color colorAt(double t)
	{
		// The negated test also catches NaN, which fails every comparison, so NaN ends up at the
		// first color.
		if (!(t > 0)) t = 0;
		if (t > 1) t = 1;
		double pos = t * (stops.length - 1);
		// Clamping puts t = 1 on the last segment with f = 1 instead of past the end. With five
		// stops, t = 0.6 gives pos 2.4, i = 2, f = 0.4.
		int i = Math.min((int) pos, stops.length - 2);
		double f = pos - i;
		Color a = stops[i];
		Color b = stops[i + 1];
		return new Color((int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
				(int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
				(int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())));
	}
}
