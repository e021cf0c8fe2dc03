package de.dalrero.mathdsp.plotter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;

/**
 * A labelled point on a plotter. The plotter draws a guide line through the point on each axis
 * whose coordinate is finite, in the marker's color and line style, and the name beside it.
 */
public class Marker
{
	/**
	 * Line style of markers and curves. NONE draws no guide line, only the label.
	 */
	public enum LineStyle
	{
		NONE, DURCHGEZOGEN, GESTRICHELT, GEPUNKTET;

		/**
		 * @return the stroke that draws this style
		 */
		public Stroke getStroke()
		{
			// Each call builds a new stroke, so callers can keep it without it changing later.
			switch (this)
			{
				case NONE:
					// a zero length dash paints nothing
					return new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {0f, 1e6f}, 0);
				case GESTRICHELT:
					// 8 px drawn and 6 px skipped, which repeats every 14 px at width 1.
					return new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {8f, 6f}, 0);
				case GEPUNKTET:
					// 2 px drawn and 4 px skipped, which repeats every 6 px.
					return new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {2f, 4f}, 0);
				// DURCHGEZOGEN has no case of its own and lands here as a solid line of width 1.
				default:
					return new BasicStroke(1);
			}
		}
	}

	private Point2D location;
	private String name;
	private Color color;
	private LineStyle style;
	private String description;

	/**
	 * @param location position in data coordinates; an infinite coordinate draws no guide line on that axis
	 * @param name label drawn beside the marker, null for none
	 * @param color color of guide lines and label
	 * @param style line style of the guide lines
	 * @param description free text kept with the marker
	 */
	public Marker(Point2D location, String name, Color color, LineStyle style, String description)
	{
		this.location = location;
		this.name = name;
		this.color = color;
		this.style = style;
		this.description = description;
	}

	/**
	 * A marker without a label.
	 */
	public Marker(Point2D location, Color color, LineStyle style, String description)
	{
		this(location, null, color, style, description);
	}

	public final Point2D getLocation()
	{
		return location;
	}

	public final String getName()
	{
		return name;
	}

	public final Color getColor()
	{
		return color;
	}

	public final void setColor(Color color)
	{
		this.color = color;
	}

	public final void setStyle(LineStyle style)
	{
		this.style = style;
	}

	public final Stroke getStroke()
	{
		// style must not be null here, and neither the constructor nor setStyle checks it.
		return style.getStroke();
	}

	@Override
	public String toString()
	{
		// A null name gives an empty label, so the text then starts with a space, e.g. " (1.0,
		// 2.0)".
		return (name == null ? "" : name) + " (" + location.getX() + ", " + location.getY() + ")"
				+ (description == null || description.isEmpty() ? "" : " " + description);
	}
}
