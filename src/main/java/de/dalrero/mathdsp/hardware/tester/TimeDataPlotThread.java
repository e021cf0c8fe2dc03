/*
 * On each Send press, parses the dialog's inputs into the listener and opens a plot window with
 * one signal per checked channel. It then configures the device through the owner and streams its
 * amplitude data into the plot. The command sequence ends with the channel mask, gain and
 * stack-buffer setup; buffered data is drained before the measurement starts, so only fresh
 * samples are plotted. Polling stops when the owner's time data toggle is deselected or the first
 * signal is full. Each signal is then smoothed with a 125-point moving average.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.filter.FilterUtils;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.MathDspUtils;

final class TimeDataPlotThread extends Thread
{
    private SendButtonListener listener;

    TimeDataPlotThread(SendButtonListener listener, String name)
    {
        super(name);
        this.listener = listener;
    }

    public final void run()
    {
        // Spaces are removed before splitting, so "1, 2" gives ["1","2"]; entries pair up by
        // position, plus[i] with minus[i]. A non-numeric entry throws NumberFormatException before
        // any command is sent.
        String[] s1 = this.listener.injectionMinusField.getText().replaceAll(" ", "").split(",");
        String[] s2 = this.listener.injectionPlusField.getText().replaceAll(" ", "").split(",");
        this.listener.injectionMinus = new int[s1.length];
        this.listener.injectionPlus = new int[s1.length];
        for (int i = 0; i < s1.length; i++)
        {
            this.listener.injectionMinus[i] = Integer.parseInt(s1[i]);
            this.listener.injectionPlus[i] = Integer.parseInt(s2[i]);
        }

        boolean activeGuard = this.listener.activeGuardBox.isSelected();
        this.listener.excitationFrequency = Double.parseDouble(this.listener.excitationFrequencyField.getText());
        this.listener.excitationAmplitude = Double.parseDouble(this.listener.excitationAmplitudeField.getText());
        this.listener.sampleFrequency = Double.parseDouble(this.listener.sampleFrequencyField.getText());
        this.listener.sampleCount = Integer.parseInt(this.listener.sampleCountField.getText());
        this.listener.burstCount = Integer.parseInt(this.listener.burstCountField.getText());
        
        // The requested frequency is turned into a divider and back, so the value stored and used
        // later is the one the divider yields, not necessarily the typed one.
        this.listener.sampleFrequency = EitDevice.computeSampleFrequencyFromDivider(
                EitDevice.computeDividerFromSampleFrequency(listener.sampleFrequency));

        // Combo index plus one: the first entry gives 1, the second 2 and the third 3.
        this.listener.rangeIndex = this.listener.rangeBox.getSelectedIndex() + 1;
        this.listener.gainIndex = (byte)this.listener.gainBox.getSelectedIndex();
        double adcRes;
        // Factor applied to each raw sample, picked by range index; any index other than 1 or 2
        // uses the last value.
        if(this.listener.rangeIndex == 1) {adcRes = 30.518043793392844/100000;}
        else if(this.listener.rangeIndex == 2) {adcRes = 3.0518043793392844/100000;}
        else  {adcRes = 15.259021896696422/100000;}
        System.out.println(adcRes);
        this.listener.channelMask = 0;
        int signalCount = 0;
        // Bit i of the mask is set for checked box i; with boxes 0 and 2 checked, the mask is 5
        // and signalCount is 2.
        for(int i = 0; i < this.listener.channelBoxes.length; i++) {if (this.listener.channelBoxes[i].isSelected()){this.listener.channelMask |= (1 << i); signalCount++;}}
        PlotWindow pw = new PlotWindow();
        pw.setDebug(true);
        Signal sg[] = new Signal[signalCount];
        int[] currentSignalPos = new int[signalCount];
        for(int i = 0, p = 0; i < this.listener.channelBoxes.length; i++)
        {
            if (((this.listener.channelMask >> i) & 1) != 0)
            {
                currentSignalPos[p] = 0;
                // Each buffer holds sampleCount samples per injection pair, e.g. 50000 x 1 = 50000
                // points.
                sg[p] = new Signal(this.listener.sampleCount * this.listener.injectionMinus.length);
                sg[p].setName("Channel " + (i + 1));
                pw.updateSignal(0, sg[p]);
                p++;
            }
        }

        pw.showWindow();

        this.listener.dialogThread.owner.send(this.listener.dialogThread.owner.eitDevice.buildModeCommand(this.listener.rangeIndex));
        this.listener.dialogThread.owner.send(EitDevice.buildReadVersionCommand());
        this.listener.dialogThread.owner.send(this.listener.dialogThread.owner.eitDevice.buildResetCommand());
        this.listener.dialogThread.owner.send(this.listener.dialogThread.owner.eitDevice.buildBurstCommand(this.listener.burstCount));
        this.listener.dialogThread.owner.send(EitDevice.buildActiveChannelMaskCommand(-1));
        this.listener.dialogThread.owner.send(EitDevice.buildSineFitCommand(this.listener.excitationFrequency, this.listener.sampleFrequency, this.listener.excitationAmplitude, this.listener.sampleCount));
        
        this.listener.dialogThread.owner.send(EitDevice.buildSwitchEnableCommand(true));
        this.listener.dialogThread.owner.send(EitDevice.buildOutputOptionCommand(EitDevice.SOURCE_ONE));
        
        for (int i = 0; i < this.listener.injectionPlus.length; i++)
        {
            this.listener.dialogThread.owner.send(this.listener.dialogThread.owner.eitDevice.buildChannelCommand(this.listener.injectionPlus[i], this.listener.injectionMinus[i]));
        }

        this.listener.dialogThread.owner.send(EitDevice.buildActiveChannelMaskCommand(this.listener.channelMask));
        this.listener.dialogThread.owner.send(new byte[]{(byte) 0xB0, 0x03, 0x09, 0x01, this.listener.gainIndex, (byte) 0xB0});
        this.listener.dialogThread.owner.eitDevice.initStackBuffers(this.listener.injectionMinus.length, 1);

        // discard data still buffered from earlier measurements
        while(this.listener.dialogThread.owner.eitDevice.pollAmplitudeData() != null);

        this.listener.dialogThread.owner.send(this.listener.dialogThread.owner.eitDevice.buildMeasureStartCommand(true));

        // The factor is divided by 10^gainIndex: range index 2 with gain index 1 gives
        // 3.0518043793392844e-5 / 10 ≈ 3.05e-6.
        double gainVal = Math.pow(10, this.listener.gainIndex);
        adcRes /= gainVal;
        // Time step between samples; at 500,000 Hz it is 2e-6 s.
        double time = 1/this.listener.sampleFrequency;

        while(this.listener.dialogThread.owner.timeDataTestButton.isSelected())
        {
            double[] timeData = this.listener.dialogThread.owner.eitDevice.pollAmplitudeData();
            if (timeData == null)
            {
                MathDspUtils.sleepMillis(10);
                continue;
            }
            // Value i of each polled array goes to the i-th plotted signal, and those signals
            // follow ascending channel order.
            for (int i = 0; i < signalCount; i ++)
            {
                double currentTime = currentSignalPos[i] * time;
                sg[i].setXAt(currentSignalPos[i], currentTime);
                sg[i].setYAt(currentSignalPos[i], timeData[i] * adcRes);
                currentSignalPos[i] += 1;
            }

            pw.repaint();

            // Only the first signal's fill level is checked; all positions advance together, so
            // they fill at the same time.
            if(sg[0].getLength() == currentSignalPos[0])
            {
                break;
            }
        }

        Signal[] filteredSig = new Signal[sg.length];
        for (int i = 0; i < sg.length; i ++){
            // A 125-point moving average is applied, then subSignal is taken with bounds 125 and
            // length - 125, so 50000 points give bounds 125 and 49875. Each result is passed to
            // the plot window, partly filled signals included.
            filteredSig[i]  = new Signal(sg[i].getX(), FilterUtils.movingAverage(sg[i].getY(), 125), sg[i].getName()).subSignal(125, sg[i].getX().length - 125);
            pw.updateSignal(0, filteredSig[i]);
        }

    }

}
