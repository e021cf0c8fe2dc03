/*
 * Paints an array of text lines on a filled background, sizing the font so all lines fit the panel
 * height and shrinking it further when the widest line is wider than the panel.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

public final class TextLinesPanel extends JPanel
{
	private String[] lines = new String[]
	{
		""
	};
	private Color bgcolor = new Color(238,238,238);
	private Color fontcolor = Color.BLACK;

	public final void setLines(String[] newValues)
	{
		// An empty array becomes one empty line so the division by the line count in
		// paintComponent has a nonzero divisor.
		lines = newValues.length == 0 ? new String[] { "" } : newValues;
		this.repaint();
	}

	public final void setLines(int[] newValues)
	{
		this.lines = new String[newValues.length];
		for(int i=0;i<newValues.length;i++)
			lines[i] = "" + newValues[i];

		this.repaint();
	}

	public final void setTextColor(Color fontColor)
	{
		// Takes effect at the next repaint.
		fontcolor = fontColor;
	}

	@Override
	public final void paintComponent(Graphics g)
	{
		// set the font size to display all lines
		int avail_height = this.getBounds().height, max_width=0;
		// Font size is the height per line minus ten points of spacing for that line.
		// For example, 200 px and 4 lines give 200/4-10 = 40.
		g.setFont(new Font(g.getFont().getName(), g.getFont().getStyle(), ((avail_height/lines.length)-10)));

		for( int i=0; i<lines.length; i++ )
			if( g.getFontMetrics().getStringBounds(lines[i], g).getWidth() > max_width )
				max_width = (int) (g.getFontMetrics().getStringBounds(lines[i], g).getWidth());

		// Scales the size by panel width over widest line; a 40 pt font whose widest line is 400
		// px in a 300 px panel becomes 40*300/400 = 30.
		if( max_width > this.getBounds().width )
			g.setFont(new Font(g.getFont().getName(), g.getFont().getStyle(), (int) ((double)g.getFont().getSize()*this.getBounds().getWidth()/(double)max_width)));

		g.setColor(bgcolor);
		g.fillRect(this.getBounds().x, this.getBounds().y, this.getBounds().width, this.getBounds().height);

		g.setColor(fontcolor);

		for( int i=0; i<lines.length; i++ )
		{
			// Baselines step by font size plus 10, so at size 30 the lines sit at y = 40, 80, 120.
			g.drawString(lines[i], 10, ((i+1)*(10+g.getFont().getSize())));
		}
	}
}
