/*
 * Holds the end points, name, colour, style and description given to the constructor, and no
 * setter changes them. getStroke asks the style for a stroke on every call.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;

/**
 * A labelled straight line between two points in data coordinates, drawn by the plotter over its
 * signals.
 */
public class PlotCurve
{
	private Point2D startPoint;
	private Point2D endPoint;
	private String name;
	private Color color;
	private Marker.LineStyle style;
	private String description;

	public PlotCurve(Point2D startPoint, Point2D endPoint, String name, Color color, Marker.LineStyle style, String description)
	{
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.name = name;
		this.color = color;
		this.style = style;
		this.description = description;
	}

	public final Point2D getStartPoint()
	{
		return startPoint;
	}

	public final Point2D getEndPoint()
	{
		return endPoint;
	}

	public final String getName()
	{
		return name;
	}

	public final Color getColor()
	{
		return color;
	}

	public final Stroke getStroke()
	{
		return style.getStroke();
	}

	@Override
	public String toString()
	{
		// The description is added after a space only when it is non-null and non-empty: name
		// "Slope" with "" gives "Slope", and with "fit" gives "Slope fit".
		return name + (description == null || description.isEmpty() ? "" : " " + description);
	}
}
