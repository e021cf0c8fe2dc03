/*
 * Draws one round indicator per channel, colored by an integer status, and maps mouse points back
 * to channel indexes. setChannelStatus stores a status and triggers a repaint. paintComponent lays
 * the channels out in one row for up to 16 channels or two rows above that, and records where each
 * circle was drawn and how big it is in shared fields. channelAt reads those recorded positions,
 * so it finds channels only after a paint has placed them.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import de.dalrero.mathdsp.plotter.PlotData;

public final class ChannelStatusPanel extends JPanel
{
    private static final Color colorIdle    = PlotData.grayColor();
    private static final Color colorReady   = PlotData.limeColor();
    private static final Color colorFault   = PlotData.orangeColor();
    private static final Font  labelFont    = new Font("Dialog", Font.BOLD, 12);
    /**
     * Status per channel: 0 idle, 1 ready, 2 fault; any other value is stored but not drawn.
     */
    private int[] channelStatus;
    /**
     * Top-left corners of the circles as last painted; written only in paintComponent and read by
     * channelAt.
     */
    private int[] indicatorX;
    private int[] indicatorY;
    private int channelCount;
    /**
     * Diameter shared by every circle, recomputed on each paint.
     */
    private int indicatorSize;
    /**
     * Cleared after the first paint that doubles the preferred height for more than 16 channels,
     * so the doubling happens once.
     */
    private boolean needsResize = true;

    /**
     * Every channel starts at status 0 (idle), and the count fixes the array lengths for the life
     * of the panel.
     */
    public ChannelStatusPanel (int channel)
    {
        channelCount = channel;
        channelStatus = new int[channelCount];
        indicatorX = new int[channelCount];
        indicatorY = new int[channelCount];

        for (int i = 0; i < channelStatus.length; i++)
            channelStatus[i] = 0;

        this.setBorder(BorderFactory.createLoweredBevelBorder());
    }

    /**
     * Set the status of one channel
     *
     * @param channel  index of the channel starting with "0"
     * @param status   setting, from where the channel has to be checked
     */
    public final void setChannelStatus(final int channel, final int status)
    {
        // Indexes at or above the count are ignored; a negative index still reaches the array and
        // throws ArrayIndexOutOfBoundsException.
        if (channel >= channelCount) return;

        channelStatus[channel] = status;
        this.repaint();
    }

    /**
     * There is no range check here, so an index outside 0..count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int getChannelStatus (final int channel)
    {
        return channelStatus[channel];
    }

    /**
     * Returnes the channel if really on a indicator, so one can click on it.
     *
     * @param  p point to check
     *
     * @return number of the channel (0,1,...) or -1 if not on a field
     */
    public final int channelAt(final Point p)
    {
        // A hit means the point is strictly inside the circle: its distance to the center (corner
        // plus half the diameter) is below the radius. Before any paint, positions and size are 0,
        // so every point gives -1. Channels whose status is not drawn keep whatever position they
        // last had.
        for (int i = 0; i < channelStatus.length; i++)
            if (p.distance(indicatorX[i] + indicatorSize / 2.0, indicatorY[i] + indicatorSize / 2.0) < indicatorSize / 2.0)
                return i;
        return -1;
    }

    @Override
    public final void paintComponent(final Graphics graphics)
    {
        super.paintComponents(graphics);

        graphics.setFont(ChannelStatusPanel.labelFont);

        graphics.setColor(new Color(212, 208, 200));
        graphics.fillRect(0,0,this.getWidth(),this.getHeight());

        // More than 16 channels go into two rows, so the first paint doubles the preferred height
        // to give each row room.
        if ((needsResize) && (channelCount > 16))
        {
            this.setPreferredSize(new Dimension(this.getWidth(),this.getHeight()*2));
            needsResize = false;
        }

        // set channel width
        int fieldWidth = 0;
        int height     = this.getHeight();
        if (channelCount != 0)
        {
            if (channelCount < 17)
                fieldWidth = this.getWidth()/channelCount;
            else
            {
                // Two rows of (count+1)/2 fields each; for 20 channels on a 500-pixel-wide panel
                // that is 10 fields of 50 pixels, and each row gets half the height.
                fieldWidth = this.getWidth()/((channelCount+1)/2);
                height = this.getHeight()/2;
            }
        }

        // draw all the indicators
        for (int i = 0; i < channelCount; i++)
        {
            switch (channelStatus[i])
            {
                case 0: // idle
                    graphics.setColor(colorIdle);
                    break;
                case 1: // ready
                    graphics.setColor(colorReady);
                    break;
                case 2: // fault
                    graphics.setColor(colorFault);
                    break;
                // An unknown status skips drawing and leaves this channel's stored position
                // unchanged.
                default: continue;
            }

            // The diameter is the field width less 2, capped by the row height less 4 and the full
            // height less 6; a 50-pixel field in a 30-pixel-high single row gives min(48, 26, 24)
            // = 24.
            indicatorSize = fieldWidth - 2;
            if (indicatorSize > height-4)
                indicatorSize = height-4;
            if (indicatorSize > this.getHeight()-6)
                indicatorSize = this.getHeight()-6;

            // Centers the block of fields horizontally when the width does not divide evenly by
            // the field count.
            int xOffset;
            if (channelCount < 17)
                xOffset = (this.getWidth() - fieldWidth*channelCount)/2;
            else
                xOffset = (this.getWidth() - fieldWidth*((channelCount+1)/2))/2;

            // Channels run right to left, so index 0 takes the rightmost field: with 8 channels,
            // 50-pixel fields, size 24 and no offset, channel 0 sits at 50*7+25-12 = 363. In
            // two-row mode i modulo the row length gives the column, so channel 12 of 20 lands in
            // column 10-2-1 = 7.
            if (channelCount < 17)
                indicatorX[i]  = fieldWidth*(channelCount-i-1)+fieldWidth/2-indicatorSize/2+xOffset;
            else
                indicatorX[i]  = fieldWidth*((channelCount+1)/2-(i%((channelCount+1)/2))-1)+fieldWidth/2-indicatorSize/2+xOffset;

            if (channelCount < 17)
                indicatorY[i]    = (this.getHeight()-indicatorSize)/2;
            else
            {
                // The first (count+1)/2 channels are centered in the upper half, the rest in the
                // lower half.
                if ((channelCount > 16) && (i < ((channelCount+1)/2)))
                    indicatorY[i]    = (height-indicatorSize)/2;
                else
                    indicatorY[i]    = this.getHeight()-indicatorSize-(height-indicatorSize)/2-1;
            }


            graphics.fillOval(indicatorX[i], indicatorY[i], indicatorSize, indicatorSize);

            graphics.setColor(Color.BLACK);
            graphics.drawOval(indicatorX[i], indicatorY[i], indicatorSize, indicatorSize);

            String channelString = Integer.toString(i+1);
            // Centers the 1-based channel number in the circle: x shifts by half the leftover
            // width, and the baseline lies about half a font height below the circle's middle.
            graphics.drawString(channelString,indicatorX[i]+1+(indicatorSize-graphics.getFontMetrics().stringWidth(channelString))/2,indicatorY[i]-2+(graphics.getFontMetrics().getHeight()+indicatorSize)/2);
        }
    }
}
