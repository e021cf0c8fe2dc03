package de.dalrero.mathdsp.utility;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Simple Progressbar
 *
 */
public final class ProgressWindow2
{
    
    private JFrame frame = new JFrame("Progress");
    private JPanel contentPanel = new JPanel(new GridLayout(0, 1));
    private JProgressBar[] bars;
    
    /**
     * Create a Window with two ProgressBar
     * @param progressBarCount number of progress bars (the window always creates two)
     * @param maxValue for scaling of corresponding progress bar
     */
    public ProgressWindow2(int progressBarCount, int[] maxValue)
    {
        int[] max = maxValue;
        // Exactly two bars are always created, whatever progressBarCount says. maxValue must
        // therefore hold at least two entries.
        bars = new JProgressBar[2];

        for (int i = 0; i < bars.length; i++)
        {
            bars[i] = new JProgressBar(0, max[i]);
            contentPanel.add(bars[i]);
        }

        frame.setContentPane(contentPanel);
        frame.setAlwaysOnTop(true);
        frame.setSize(new Dimension(400, 100));
        frame.setResizable(false);
        frame.setVisible(true);
        frame.setIconImage(MathDspUtils.loadLogoImage());
    }
    
    /**
     * Set value of progress bar
     * @param progressBar index
     * @param value in range [0 progressbar max]
     */
    public final void setProgress(int progressBar, int value)
    {
        
        // progressBar must be 0 or 1. Values outside the bar's range are clamped by JProgressBar.
        bars[progressBar].setValue(value);
        
    }
    
    /**
     * Close progress bar
     */
    public final void close()
    {
        
        frame.dispose();
    }
    
    /**
     * Set the second progress bar indeterminate
     * @param progressBar number
     * @param b on/off
     */
    public final void setIndeterminate2(int progressBar, boolean b)
    {
        
        // Always affects the second bar, whatever index is passed in.
        bars[1].setIndeterminate(b);
    }
    
}
