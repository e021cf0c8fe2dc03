/*
 * Shows a dialog that picks temperature channels and a sampling period, then runs a background
 * thread that repeatedly asks the device for the chosen sensor values, plots them live and writes
 * each signal to a file. The start button creates a SamplingThread only when no earlier one is
 * alive, at least one channel is checked and the period parses as an integer. The thread reads the
 * channel and period settings once, when it starts. The stop button sets the thread's stop flag
 * and interrupts it. The dialog and its inner thread share the device, the plot window and the
 * widgets.
 */
package de.dalrero.javagui.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

public final class TemperatureStreamingDialog extends JDialog
{
    private MainController controller;
    /**
     * Cast from the connection's handler at construction, so a handler of any other type makes the
     * constructor throw ClassCastException.
     */
    private MeaDevice device;
    /**
     * Holds the most recent sampling thread even after it has ended, so the start button can test
     * isAlive.
     */
    private SamplingThread streamer;
    
    private JCheckBox[] channelBoxes;
    /**
     * A name's position here is the channel index sent to the device, so HA01 is channel 0 and
     * BP02 is channel 21.
     */
    private String[] channelNames = {"HA01", "HA02", "HA03", "HA04",
                                     "HA05", "HA06", "HA07", "HA08",
                                     "HA09", "HA10", "HA11", "HA12",
                                     "HA13", "HA14", "HA15", "HA16",
                                     "SeAd", "SeSu", "SeCa", "StMo",
                                     "BP01", "BP02"};
    /**
     * Period as a whole number in the unit chosen in unitBox.
     */
    private JTextField sleepField;
    private JComboBox<String> unitBox;
    private String[] unitNames = {"s", "min", "h"};
    private PlotWindow plotWindow;
    public TemperatureStreamingDialog(MainController controller)
    {
        super(controller.getMainWindow(), "Temperature Streaming");
        this.controller = controller;
        this.device = (MeaDevice) controller.getConnection().getHandler();
        JPanel channelPanel = this.createChannelPanel();
        this.sleepField = new JTextField("5");
        this.unitBox = new JComboBox<String>(unitNames);
        JPanel sleepPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(sleepPanel, new JLabel("Sleeping Time: "), 0, 0);
        MathDspUtils.addToGridBag(sleepPanel, sleepField, 1, 0);
        MathDspUtils.addToGridBag(sleepPanel, unitBox, 2, 0);
        
        TemperatureStreamingDialog owner = this;
        JButton startButton = new JButton("start");
        startButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                // All three conditions must hold. A click while the old thread still runs, even
                // after stop, does nothing.
                if((owner.streamer == null || !owner.streamer.isAlive()) && !owner.noChannelSelected()
                   && owner.isSleepValid())
                {
                    owner.streamer = new SamplingThread();
                    owner.streamer.start();
                }
            }
        });
        JButton stopButton = new JButton("stop");
        stopButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                if(owner.streamer == null)
                {
                    return;
                }
                // The old thread finishes its current cycle before it sees the stop flag; the
                // interrupt cuts its sleep short. The field keeps the thread, so a new start waits
                // until it has ended.
                owner.streamer.requestStop();
                owner.streamer.interrupt();
            }
        });
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(buttonPanel, startButton, 0, 0);
        MathDspUtils.addToGridBag(buttonPanel, stopButton, 1, 0);
        
        JPanel fillPanel = new JPanel(new GridBagLayout());
        MathDspUtils.addToGridBag(fillPanel, channelPanel, 0, 0);
        MathDspUtils.addToGridBag(fillPanel, sleepPanel, 0, 1);
        MathDspUtils.addToGridBag(fillPanel, buttonPanel, 0, 2);
        this.setContentPane(fillPanel);
        this.pack();
    }
    private JPanel createChannelPanel()
    {
        JPanel channelPanel = new JPanel(new GridBagLayout());
        // One box per name, all checked at first, so by default every channel is sampled.
        this.channelBoxes = new JCheckBox[this.channelNames.length];
        int x = 0;
        int y = 0;
        for(int i=0; i<this.channelNames.length; i++)
        {
            this.channelBoxes[i] = new JCheckBox(this.channelNames[i]);
            this.channelBoxes[i].setSelected(true);
            // x is used, then incremented. With 22 names the boxes end up as two rows of eleven.
            MathDspUtils.addToGridBag(channelPanel, this.channelBoxes[i], (x++), y);
            // wrap into a second row after the eleventh box
            if(i==10)
            {
                x = 0;
                y++;
            }
        }
        return channelPanel;
    }
    /**
     * Called from the sampling thread, so each start opens a new window for its own plotter and
     * replaces the reference in plotWindow.
     */
    private void createPlotWindow(Plotter plotter)
    {
        this.plotWindow = new PlotWindow(plotter);
        this.plotWindow.setSize(640, 400);
        this.plotWindow.setLocationRelativeTo(null);
        this.plotWindow.setAlwaysOnTop(true);
        ((Plotter) this.plotWindow.getPlotters().get(0)).setYAxisLabel("T[" + '\u00B0' + "C]");
        ((Plotter) this.plotWindow.getPlotters().get(0)).setXAxisLabel("t");
        ((Plotter) this.plotWindow.getPlotters().get(0)).setAutoScale(true);
        // The window is shown only after the first plotter's axis labels and auto scaling are set.
        this.plotWindow.setVisible(true);
    }
    /**
     * Accepts the text only if Integer.parseInt succeeds, so "5" passes and "2.5" or "five" fail.
     * The parsed value is discarded and parsed again in run.
     */
    private boolean isSleepValid()
    {
        if(this.sleepField.getText() == "" || this.sleepField.getText().length()==0)
        {
            return false;
        }
        try
        {
            @SuppressWarnings("unused")
            int sleep = Integer.parseInt(this.sleepField.getText());
        }
        catch(Exception exc)
        {
            return false;
        }
        return true;
    }
    /**
     * Returns false at the first checked box, and true only when all 22 boxes are unchecked.
     */
    private boolean noChannelSelected()
    {
        for(int i=0; i<this.channelBoxes.length; i++)
        {
            if(this.channelBoxes[i].isSelected())
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Runs the measuring loop until requestStop is called, and reaches the dialog through its
     * enclosing instance.
     */
    final class SamplingThread extends Thread
    {
        private boolean stopped = false;
        private TemperatureStreamingDialog dialog;
        private SamplingThread()
        {
            this.dialog = TemperatureStreamingDialog.this;
        }
        public final void run()
        {
            long currentTime = 0;
            // Settings are read once here, so changes made in the dialog during a run take effect
            // only on the next start.
            int sleep = Integer.parseInt(this.dialog.sleepField.getText());
            int multiplier;
            switch((String)this.dialog.unitBox.getSelectedItem())
            {
                case "s":
                {
                    multiplier = 1;
                    break;
                }
                case "min":
                {
                    multiplier = 60;
                    break;
                }
                case "h":
                {
                    multiplier = 3600;
                    break;
                }
                default:
                {
                    multiplier = 1;
                    break;
                }
            }
            // Converts to milliseconds: 5 with "min" gives 5 * 60 * 1000 = 300000.
            sleep = sleep * multiplier * 1000;
            int[] channels;
            // Two passes: the first counts the checked boxes to size the array, and the second
            // fills it with their indexes. For example, checking only HA03 and SeAd gives channels
            // {2, 17}.
            int checkedCount = 0;
            for(int i=0; i<this.dialog.channelBoxes.length; i++)
            {
                if(this.dialog.channelBoxes[i].isSelected())
                {
                    checkedCount++;
                }
            }
            channels = new int[checkedCount];
            checkedCount = 0;
            for(int i=0; i<this.dialog.channelBoxes.length; i++)
            {
                if(this.dialog.channelBoxes[i].isSelected())
                {
                    channels[checkedCount++] = i;
                }
            }
            Signal signals[];
            signals = new Signal[channels.length];
            Plotter plotter = new Plotter();
            // signals[i] belongs to channels[i] and is named after it, so both arrays share
            // positions.
            for(int i=0; i<signals.length; i++)
            {
                String name = this.dialog.channelNames[channels[i]];
                signals[i] = new Signal(name);
                plotter.addSignal(signals[i]);
            }
            this.dialog.createPlotWindow(plotter);
            // The device is told how many values to expect before any sensor command is sent.
            this.dialog.device.allocateValues(channels.length);
            // Data files go to a Data folder under the working directory. mkdirs creates it when
            // it is missing and leaves an existing one alone.
            String saveFolder = new File("").getAbsolutePath();
            saveFolder += File.separator + "Data";
            new File(saveFolder).mkdirs();
            // The flag is checked only at the top of each cycle.
            while(!this.stopped)
            {
                int[] command = MeaDevice.createSensorCommand(channels);
                this.dialog.controller.getCommLink().sendCommand(command);
                // poll until the device has delivered the requested values
                while(!this.dialog.device.isValuesReady())
                {
                    MathDspUtils.sleepMillis(10);
                }
                // Values are taken by position: temperature[i] goes to signals[i]. The device must
                // therefore return them in channel order and return no more than were requested.
                double[] temperature = this.dialog.device.getValues();
                for(int i=0; i<temperature.length; i++)
                {
                    signals[i].addSample(currentTime, temperature[i]);
                    // Files are numbered by position in the selection, not by channel: with
                    // channels {2, 17}, TempSignal0 holds HA03 and TempSignal1 holds SeAd.
                    signals[i].saveToFile(saveFolder + File.separator +
                                          "TempSignal" + i + ".sig");
                }
                this.dialog.plotWindow.repaint();
                MathDspUtils.sleepMillis(sleep);
                // The time axis adds only the planned sleep in milliseconds, not the time spent
                // measuring, so a 5 s period puts samples at 0, 5000, 10000 and so on.
                currentTime += sleep;
            }
        }
        /**
         * Sets the flag that the loop in run tests before each cycle.
         */
        public final void requestStop()
        {
            this.stopped = true;
        }
    }
}
