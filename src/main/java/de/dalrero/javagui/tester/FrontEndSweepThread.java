/*
 * Runs a front-end sweep test on a worker thread. A dialog collects the repeat count, amplitude,
 * frequency, sample-count range and step count, channel and reference. Then, for each DDS
 * frequency entry and each ADC rate the device reports, every log-spaced sample count that passes
 * three timing checks becomes a one-block setup. The setup is sent to the device, and a burst of
 * spectra is collected while the owner's toggle stays selected; its first spectrum is dropped and
 * bin-0 statistics are stored by sample-count index. After each ADC rate, the accepted indices
 * form seven curves against sample count, which are added to seven plotter windows and under seven
 * data-tree nodes created on the first pass.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.Statistics;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Worker thread whose only state is the owning MeasurementTester. The device, comm link, helper,
 * controller and stop toggle are all reached through it, and starting the thread runs the whole
 * sweep in run.
 */
final class FrontEndSweepThread extends Thread
{
    /**
     * Set once in the constructor and read throughout run for device control, command sending,
     * plotting and the frontEndSweepToggle that stops a burst.
     */
    private MeasurementTester owner;
    FrontEndSweepThread(MeasurementTester owner, String name)
    {
        // The name is passed to Thread, so it becomes the thread name.
        super(name);
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        // These labels are passed to CommandFactory.parseChannel at 104. The ref labels go to
        // parseRef and also form BIS_Range, e.g. "10k" gives "R10k".
        JComboBox channelCombo = new JComboBox(new String[]{"MAIN PORT", "EXT2", "LOAD1", "LOAD2"});
        JComboBox refCombo = new JComboBox(new String[]{"100", "10k", "100k", "1M"});
        // A 6 by 3 grid filled left to right, where each row of labels sits above its row of
        // fields. Empty labels pad the third column of the last two rows.
        JPanel panel = new JPanel(new GridLayout(6, 3));
        panel.add(new JLabel("Repeat"));
        panel.add(new JLabel("Amplitude(V)"));
        panel.add(new JLabel("Frequency(Hz)"));
        JTextField fieldRepeatCount = new JTextField("20");
        JTextField fieldAmplitude = new JTextField("0.250");
        // Parsed below with MathDspUtils.parseSiNumber, unlike the amplitude, which uses
        // Double.parseDouble.
        JTextField fieldfmin = new JTextField("100");
        panel.add(fieldRepeatCount);
        panel.add(fieldAmplitude);
        panel.add(fieldfmin);
        panel.add(new JLabel("Sample min."));
        panel.add(new JLabel("Sample max."));
        panel.add(new JLabel("steps"));
        JTextField tfSampleMin = new JTextField("1000");
        JTextField tfSampleMax = new JTextField("65500");
        JTextField tfSampleStep = new JTextField("10");
        panel.add(tfSampleMin);
        panel.add(tfSampleMax);
        panel.add(tfSampleStep);
        panel.add(new JLabel("Channel"));
        panel.add(new JLabel("Ref"));
        panel.add(new JLabel(""));
        panel.add(channelCombo);
        panel.add(refCombo);
        panel.add(new JLabel(""));
        int showConfirmDialog;
        // Any result other than OK, including closing the window, ends the thread before anything
        // is sent to the device.
        if((showConfirmDialog = JOptionPane.showConfirmDialog(null,
            panel, "ChannelSelection", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION)
            return;
        
        double fest;
        double ampInV;
        double fmin;
        int repeatCount;
        int sampleMin;
        int sampleMax;
        int sampleStep;
        // All six values are parsed before any is used. Integer.parseInt rejects text such as
        // "20.0", and any such failure prints the exception and ends run.
        try
        {
            ampInV = Double.parseDouble(fieldAmplitude.getText());
            fmin = MathDspUtils.parseSiNumber(fieldfmin.getText());
            repeatCount = Integer.parseInt(fieldRepeatCount.getText());
            sampleMin = Integer.parseInt(tfSampleMin.getText());
            sampleMax = Integer.parseInt(tfSampleMax.getText());
            sampleStep = Integer.parseInt(tfSampleStep.getText());
        }
        catch(Exception ex)
        {
            System.out.println(ex);
            return;
        }
        double fmax, amp;
        // sampleStep sets both the number of log-spaced sample counts and the length of every
        // per-index result array below. With zero, no sample count is ever accepted and nothing is
        // measured.
        int[] sampleCountAll = new int[sampleStep];
        double[] sampleTemp = MathUtil.logspace(sampleMin, sampleMax, sampleStep);
        for(int i = 0; i < sampleStep; i++)
        {
            // Rounds to the nearest integer, e.g. 1234.6 becomes 1235. A narrow range with many
            // steps can round neighbouring points to the same sample count.
            sampleCountAll[i] = (int) (Math.round(sampleTemp[i]));
        }
        // Makes the DDS frequency list at 130 span fmin to fmin, so the sweep runs at a single DDS
        // frequency.
        fmax = fmin;
        System.out.println(fmax);
        System.out.println(fmin);
        final int channel = CommandFactory.parseChannel(channelCombo.getSelectedItem().toString());
        final int ref = CommandFactory.parseRef(refCombo.getSelectedItem().toString());
        // Used only in node, signal and caption labels, e.g. "R100k".
        final String BIS_Range = "R"+refCombo.getSelectedItem().toString();
        // Taken after the input dialog, so the total time printed at the end includes the
        // amplitude dialogs and all measurements but not the input dialog.
        long startTime = System.currentTimeMillis(); // starting measuring time
        // Volts to millivolts, e.g. the default 0.250 V gives 250 mV.
        amp = ampInV*1000; //mV
        // This value is the upper limit for amp and is quoted in mV in the dialog below.
        double maxAmp = owner.device.getAdcController().getFrequency();
        if (amp < 0.1)
        {
            // The dialog's answer is not read, so the clamp to 0.1 mV applies whether the user
            // presses OK or Cancel.
            JOptionPane.showConfirmDialog(null, 
                "Specified amplitude is smaller than 0.1 -> set to 0.1?", 
                "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            amp = 0.1;
        }
        else if (amp > maxAmp)
        {
            // Informational only; as above, amp is set to maxAmp whatever button is pressed.
            JOptionPane.showConfirmDialog(null, 
                "Specified amplitude is greater than the dds specific maximum amplitude "
                + "-> set to maximum " + maxAmp + " mV", 
                "Specified amplitude out of range", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            amp = maxAmp;
        }
        else // make amp multiple of 0.1
        {
            // Rounds to the nearest 0.1 mV: 250.04 gives 2500.4, rint gives 2500, and dividing
            // gives 250.0. The clamp branches above skip this rounding.
            amp = Math.rint(amp*10)/10;
        }

        double[] fdds = MathUtil.logspace(fmin, fmax, 1);
        int pllFactor = 0;
        for(int i = 0; i < fdds.length; i++)
        {
            // Picks the PLL factor by frequency: below 10 kHz gives 1, from 10 kHz to below 100
            // kHz gives 4, and anything higher gives 20. For example, the default 100 Hz gives 1.
            if(fdds[i] < 10000) 
            {
                pllFactor = 1;
            }
            else if(fdds[i] < 100000) 
                pllFactor = 4;
            else 
                pllFactor = 20;

            // The factor is set on the device before the frequency is converted, so the conversion
            // runs with the new factor in effect.
            owner.device.setPll(pllFactor);

            // Overwrites the frequency with the value from computeCode. From here on, fdds[k] in
            // the estimate, the checks and all labels is this returned value. pllFactor keeps the
            // factor of the last entry and is reused for every block at 226.
            fdds[i] = owner.device.getAdcController().computeCode(fdds[i]);
        }

        // An empty export channel list is passed to every setup created below.
        int[][] export_channel = new int[][]{};

        // Indexed by position in sampleCountAll and overwritten on each ADC rate. Only indices
        // accepted in the current rate are read when plotting, so values left at skipped indices
        // from an earlier rate are never plotted.
        double[] freqBase = new double[sampleStep];
        double[] AbsMean = new double[sampleStep];
        double[] AbsRelSD = new double[sampleStep];
        double[] PhaseMean = new double[sampleStep];
        double[] PhaseSD = new double[sampleStep];
        double[] RealMean = new double[sampleStep];
        double[] RealSD = new double[sampleStep];
        double[] AbsSD = new double[sampleStep];
        MeasurementSetup2 setup = null;
        // Assigned only on the first pass (k == 0, fadcIter == 0). Every later ADC rate adds its
        // curves beneath these same nodes.
        DefaultMutableTreeNode Node_AbsMean = null;
        DefaultMutableTreeNode Node_AbsRelSD = null;
        DefaultMutableTreeNode Node_PhaseMean = null;
        DefaultMutableTreeNode Node_PhaseSD = null;
        DefaultMutableTreeNode Node_RealMean = null;
        DefaultMutableTreeNode Node_RealSD = null;
        DefaultMutableTreeNode Node_AbsSD = null;

        // Boxed ADC rates reported by the device; each one is swept in turn for every DDS entry.
        Double[] fadcAll = owner.device.getAdcCommands().getFrequencies();

        // Counts blocks added over the whole run; it is only printed.
        int iter = 0;

        for(int k = 0; k < fdds.length; k++) {

            for(int fadcIter = 0; fadcIter < fadcAll.length; fadcIter++)
            {
                double fadc =  fadcAll[fadcIter];

                // The estimate starts as the converted DDS value and may then be folded or nudged
                // below.
                fest = fdds[k];

                // With a zero DDS value the first ADC rate is used and no folding or nudge
                // happens. Because fest stays 0, the first check at 201 gives 0 < 1 and skips
                // every sample count.
                if(fdds[k] == 0) 
                {
                    fadc = owner.device.getAdcCommands().getFrequencies()[0];
                }
                else
                {
                    // An ADC rate below twice the DDS value puts the tone above half the sampling
                    // rate, so the estimate is replaced by MeasurementUtils.foldFrequency.
                    if((fadc/fdds[k]) < 2) 
                    {
                        fest = MeasurementUtils.foldFrequency(fdds[k],fadc);
                    }

                    // avoid an estimated frequency that is an exact integer fraction of twice the ADC rate
                    if(Math.abs((fadc*2)/fest - Math.round((fadc*2)/fest)) < (1e-6))
                    {
                        // Example: fadc = 1000 and fest = 100 give 2000/100 = 20, an exact
                        // integer, so fest becomes 99.999999.
                        fest -= 1e-6;
                    }
                }

                // Collects, as boxed Integers, the sample-count indices measured for the current
                // ADC rate. It is rebuilt for each rate and drives the curves plotted after the
                // inner loop.
                Vector sampleIndxList = new Vector();

                for(int i = 0 ; i < sampleStep; i++)
                {		
                    // Skips windows shorter than one period of fest. Example: 1000 samples at fadc
                    // = 100000 last 0.01 s, and with fest = 50 that gives 0.5 periods, so the
                    // count is skipped.
                    if((sampleCountAll[i]/fadc)*fest < 1)
                    {
                        System.err.println("Skipped : sampleCount / fadc * fest = "+((sampleCountAll[i]/fadc)*fest)+" (fadc = "+fadc+" Hz, fest="+fest+" Hz)");
                        continue;
                    }
                    else if((1.0*sampleCountAll[i]/fadc) > Math.max(2/fest, 2) )
                    {	
                        System.err.println("Skipped : Too long time measuring, sampleCount / fadc = "+sampleCountAll[i]/fadc+" (fadc = "+fadc+" Hz)");
                        continue;
                    }
                    else if((fadc/fdds[k]) < 2) 
                    {
                        System.err.println("Skipped : Undersampling, fadc/fdds[k] = "+fadc/fdds[k]+" (fadc = "+fadc+" Hz)");
                        continue;
                    }

                    // The index is recorded before measuring, so the result arrays at i must be
                    // filled before the next index. If the constructor throws, the trace is
                    // printed and execution continues with whatever setup already holds.
                    sampleIndxList.addElement(i);
                    try 
                    {
                        // A fresh setup is built for each accepted sample count. It always names
                        // "MAIN PORT", while the channel chosen in the dialog reaches the device
                        // through setMeasurementConfigDefault at 271.
                        setup = new MeasurementSetup2(this.owner.device, repeatCount, 2, "MAIN PORT", export_channel, ref);
                        setup.setName("setup");
                    } catch (Exception ex) {
                        ex.printStackTrace();						
                    }

                    // The only block of this setup. It carries the DDS value, estimate, ADC rate,
                    // sample count, amplitude in mV and PLL factor; the other numeric arguments
                    // are the same constants for every block.
                    setup.addBlockWithEstimate(fdds[k],fest,fadc,sampleCountAll[i],1, 1, 1, amp ,pllFactor,0.0,0.0,0.0);
                    iter += 1;

                    // The period column is sampleCount / fadc * fdds, the number of DDS periods in
                    // the window. It uses fdds rather than fest.
                    System.out.format("k=%d (%d of %d), fdds = %f, fest = %f, fadc = %f, samples = %d, ampInV = %f, pll = %d, period = %f\n", k, fadcIter, fadcAll.length, fdds[k], fest, fadc, sampleCountAll[i],amp/1000,pllFactor, sampleCountAll[i]/fadc*fdds[k]);
                    System.out.println("Number of measuring data = " + iter);
                    // Output is enabled before the sweep rows are sent.
                    owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());

                    // Set measurement setup
                    for( int i3 = 0; i3 < setup.getRowCount(); i3++ )
                    {
                        // Row columns are read by position: 0 DDS, 1 ADC rate, 2 sample count, 5
                        // repeat, 7 amplitude in mV (divided by 1000 when building the command), 9
                        // PLL and 11 point delay.
                        double[] row = setup.getRow(i3);
                        double fdds_idx = row[0];
                        double fadc_idx = row[1];
                        int sampleCount_idx = (int)row[2];
                        int repeat_idx = (int)row[5];
                        double amp_idx = row[7];
                        int pll_idx = (int)row[9];
                        double pointdelay_idx = row[11];
                        // Only the first amplitude unit is used, and it applies to every row.
                        double[] ampVAll = setup.getAmplitudeUnits();
                        double ampV = ampVAll[0];
                        // The device PLL is set from each row before that row's sweep command is
                        // sent.
                        owner.device.setPll(pll_idx);

                        // The low byte of the ARM firmware version selects which sweep command form is sent.
                        // Only the 'Y' form carries the amplitude unit.
                        if((owner.device.getFirmwareInfo().getArmFirmware() & 0xFF) == 'Y')
                        {
                            owner.controller.getCommLink().sendCommand(
                                owner.helper.buildSweepCommandWithAmpUnit(fadc_idx, amp_idx/1000,
                                    sampleCount_idx, fdds_idx, repeat_idx, 0,
                                    pointdelay_idx,false, ampV
                                )
                            );
                        }
                        else
                        {
                            owner.controller.getCommLink().sendCommand(
                                owner.helper.buildSweepCommandDefault(fadc_idx, amp_idx/1000,
                                    sampleCount_idx, fdds_idx, repeat_idx, 0,
                                    pointdelay_idx)
                            );
                        }

                    }

                    // Both configuration calls are sent in this fixed order: first with 255 in
                    // every argument, then with 2, the selected channel and the ref.
                    owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(255, 255, 255)); 
                    owner.controller.getCommLink().sendCommand(owner.helper.setMeasurementConfigDefault(2, channel, ref));

                    // discard spectra left over from earlier measurements
                    while(owner.device.getPendingSpectraCount() != 0)
                    {
                        // pollSpectra empties the pending queue, so the loop ends. Draining before
                        // startBurst makes the spectra read below belong to this burst.
                        owner.device.pollSpectra();
                    }

                    // Order matters: the setup is applied and standard mode is sent before the
                    // burst starts. The progress bar is reset just before the burst.
                    owner.device.applySetup(setup);
                    FrequencySpectrum[] specs = new FrequencySpectrum[repeatCount];
                    owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
                    owner.controller.getProgressBar().setValue(0);
                    owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(repeatCount));
                    int spectraCount = 0;
                    // Waits for each spectrum in 10 ms steps. Clearing the toggle breaks out, and
                    // if the toggle is already clear the remaining iterations read nothing, so
                    // spectraCount stays below repeatCount.
                    for(int l = 0; l < repeatCount; l++)
                    {
                        if(owner.frontEndSweepToggle.isSelected())
                        {
                            while(owner.device.getPendingSpectraCount() == 0 && owner.frontEndSweepToggle.isSelected())
                            {
                                MathDspUtils.sleepMillis(10);
                            }
                            if(!owner.frontEndSweepToggle.isSelected())break;
                            // Takes only the first spectrum returned. Progress is the share read
                            // so far, e.g. l = 4 of 20 gives 25.
                            FrequencySpectrum spec = owner.device.pollSpectra()[0];
                            owner.controller.getProgressBar().setValue((int) (100.0 * (l + 1) / repeatCount));
                            spec.setName("" + l);
                            specs[l] = spec;
                            spectraCount++;
                        }
                    }
                    if (spectraCount != repeatCount){
                        owner.controller.getCommLink().sendCommand(CommandFactory.stopBurst());
                        // Stopping mid-burst ends the whole run. No curves are plotted for the
                        // current ADC rate and the total time is not printed.
                        return;
                    }

                    // drop the first spectrum
                    FrequencySpectrum[] specsTmp = new FrequencySpectrum[repeatCount-1];
                    // Copies spectra 1 to repeatCount-1, so statistics use repeatCount-1 spectra.
                    // repeatCount must be at least 2 for specs[0] below to exist.
                    for (int i3= 0; i3 < specsTmp.length; i3++) {
                        specsTmp[i3] = specs[i3+1];
                    }
                    specs = specsTmp;
                    // Only bin 0 of each statistic is stored, one value per sample-count index.
                    SpectrumStatistics statRes = new SpectrumStatistics(specs, setup);

                    // The base frequency comes from the first frequency of the first kept
                    // spectrum.
                    freqBase[i] = specs[0].getFrequencies()[0];
                    AbsMean[i] = statRes.getAbsMean()[0];
                    AbsRelSD[i] = statRes.getRelativeAbsSD()[0];
                    PhaseMean[i] = statRes.getPhaseMean()[0];
                    PhaseSD[i] = statRes.getPhaseSD()[0];
                    AbsSD[i] = statRes.getAbsSD()[0];
                    // The real-part mean and SD are computed here from bin 0 of each kept
                    // spectrum.
                    double[] tempDouble = new double[specs.length];
                    for(int j = 0; j < tempDouble.length; j++ ){
                        tempDouble[j] = specs[j].getReal()[0];
                    }
                    RealMean[i] = Statistics.mean(tempDouble);
                    RealSD[i] = Statistics.stdDev(tempDouble);

                    // A console report for this sample count. It omits the real and AbsSD values,
                    // which appear only in the plots.
                    String text = "";
                    text += "FrontEndTestResults:" + "\n";
                    text += "sampleCount\t= " + sampleCountAll[i] + "\n";
                    text += "freqBase\t= " + freqBase[i] + " Hz" + "\n";
                    text += "AbsMean\t= " + AbsMean[i] + "\n";
                    text += "AbsRelSD\t= " + AbsRelSD[i] + " %" + "\n";
                    text += "PhaseMean\t= " + PhaseMean[i] + " deg" + "\n";
                    text += "PhaseSD\t= " + PhaseSD[i]; 

                    System.out.println(text);

                }

                // Reached after every ADC rate, even one with no accepted sample count.
                DataTree dataTree = owner.controller.getMainWindow().getDeviceView().getData();
                DefaultMutableTreeNode rootNode = dataTree.rootNode;
                DefaultTreeModel model = (DefaultTreeModel) owner.controller.getMainWindow().getDeviceView().getData().getModel();


                // The seven plot windows and the seven parent nodes are created only on the very
                // first pass. Later ADC rates add their curves beneath these same nodes.
                if (k == 0 && fadcIter == 0){

                    // Seven windows are created in a row. All later lookups address them by
                    // offsets from the end of the plotter window list, so any window created after
                    // these would shift the mapping.
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();
                    owner.controller.createPlotterWindow();

                    // Node labels use the DDS value of the first pass, the range label and the
                    // amplitude as typed in volts.
                    Node_AbsMean = new DefaultMutableTreeNode("AbsMean ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_AbsMean,rootNode, rootNode.getChildCount());
                    Node_AbsRelSD = new DefaultMutableTreeNode("AbsRelSD ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_AbsRelSD,rootNode, rootNode.getChildCount());
                    Node_AbsSD = new DefaultMutableTreeNode("AbsSD ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_AbsSD,rootNode, rootNode.getChildCount());
                    Node_PhaseMean = new DefaultMutableTreeNode("PhaseMean ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_PhaseMean,rootNode, rootNode.getChildCount());
                    Node_PhaseSD = new DefaultMutableTreeNode("PhaseSD ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_PhaseSD,rootNode, rootNode.getChildCount());
                    Node_RealMean = new DefaultMutableTreeNode("RealMean ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_RealMean,rootNode, rootNode.getChildCount());
                    Node_RealSD = new DefaultMutableTreeNode("RealSD ("+"fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    model.insertNodeInto(Node_RealSD,rootNode, rootNode.getChildCount());
                }

                // An empty list means every sample count was skipped for this ADC rate, so nothing
                // is plotted or added to the tree.
                if (! sampleIndxList.isEmpty()){
                    DefaultMutableTreeNode node;
                    PlotterWindow plotterWindow;
                    Signal signal;
                    Object[] indx = sampleIndxList.toArray();
                    double[] sampleCounAllDouble = new double[indx.length];
                    double[] TmpARSD = new double[indx.length];
                    double[] TmpPSD = new double[indx.length];
                    double[] TmpAbsMean = new double[indx.length];
                    double[] TmpPhaseMean = new double[indx.length];
                    double[] TmpAbsSD = new double[indx.length];
                    double[] TmpRealMean = new double[indx.length];
                    double[] TmpRealSD = new double[indx.length];
                    // Compacts the accepted indices into dense curves. Accepted {2, 3, 5} give
                    // three points whose x values are sampleCountAll[2], [3] and [5].
                    for (int i4 = 0; i4 < indx.length; i4++) {
                        sampleCounAllDouble[i4] = sampleCountAll[((int) indx[i4])];
                        TmpARSD[i4] = AbsRelSD[(int) indx[i4]];
                        TmpPSD[i4] = PhaseSD[(int) indx[i4]];
                        TmpAbsMean[i4] = AbsMean[(int) indx[i4]];
                        TmpPhaseMean[i4] = PhaseMean[(int) indx[i4]];
                        TmpAbsSD[i4] = AbsSD[(int) indx[i4]];
                        TmpRealMean[i4] = RealMean[(int) indx[i4]];
                        TmpRealSD[i4] = RealSD[(int) indx[i4]];
                    }

                    // Window offsets follow node creation order: size-7 AbsMean, -6 AbsRelSD, -5
                    // AbsSD, -4 PhaseMean, -3 PhaseSD, -2 RealMean and the last window RealSD.
                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-7);
                    // Each signal goes under its tree node and into its window. Caption, axis
                    // labels and the signal go to the window's last plotter, while the coordinate
                    // system is set on its first plotter.
                    signal = new Signal(sampleCounAllDouble, TmpAbsMean, "fadc=" + fadc);
                    signal.setDescription("AbsMean(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_AbsMean, Node_AbsMean.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("AbsMean (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Ohm");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-6);
                    // The relative SD curve uses a doppelLog axis and a percent label; the mean
                    // curves use xLog.
                    signal = new Signal(sampleCounAllDouble, TmpARSD, "fadc=" + fadc);
                    signal.setDescription("AbsRelSD(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_AbsRelSD, Node_AbsRelSD.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("AbsRelSD (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("%");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-5);
                    // Same pattern for the absolute SD, with a doppelLog axis and Ohm label.
                    signal = new Signal(sampleCounAllDouble, TmpAbsSD, "fadc=" + fadc);
                    signal.setDescription("AbsSD(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_AbsSD, Node_AbsSD.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("AbsSD (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Ohm");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-4);
                    // Phase mean in degrees on an xLog axis.
                    signal = new Signal(sampleCounAllDouble, TmpPhaseMean, "fadc=" + fadc);
                    signal.setDescription("PhaseMean(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_PhaseMean, Node_PhaseMean.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("PhaseMean (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Degree");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-3);
                    // Phase SD in degrees on a doppelLog axis.
                    signal = new Signal(sampleCounAllDouble, TmpPSD, "fadc=" + fadc);
                    signal.setDescription("PhaseSD(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_PhaseSD, Node_PhaseSD.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("PhaseSD (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Degree");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    plotterWindow = owner.controller.getPlotterWindows().get(
                            owner.controller.getPlotterWindows().size()-2);
                    // Mean real part in Ohm on an xLog axis.
                    signal = new Signal(sampleCounAllDouble, TmpRealMean, "fadc=" + fadc);
                    signal.setDescription("RealMean(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_RealMean, Node_RealMean.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("RealMean (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Ohm");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 

                    // lastElement is the same window as offset size-1, which completes the
                    // seven-window mapping.
                    plotterWindow = owner.controller.getPlotterWindows().lastElement();
                    signal = new Signal(sampleCounAllDouble, TmpRealSD, "fadc=" + fadc);
                    signal.setDescription("RealSD(fadc="+fadc+", fdds="+fdds[k]+", "+BIS_Range+", "+ampInV+"V)");
                    node = new DefaultMutableTreeNode(signal);
                    model.insertNodeInto(node,Node_RealSD, Node_RealSD.getChildCount() );
                    plotterWindow.addSignal2(signal);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setCaption("RealSD (fdds = "+fdds[k]+" Hz) "+BIS_Range+", "+ampInV+"V)");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setXAxisLabel("Sample Count");
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).setYAxisLabel("Ohm");
                    ((Plotter) plotterWindow.getPlotters().get(0)).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
                    ((Plotter) plotterWindow.getPlotters().get(plotterWindow.getPlotters().size()-1)).addSignal(signal); 
                }
            }
        }

        // Milliseconds to seconds, e.g. 12345 ms prints 12.345 sec.
        long estimatedTime = System.currentTimeMillis() - startTime;   // total measuring time
        System.out.println("Total Time = " + (0.001*estimatedTime) + " sec");
    }

}
