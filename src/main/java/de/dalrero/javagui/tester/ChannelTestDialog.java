/*
 * Shows a small Swing dialog whose toggle runs a live measurement of selected DAQ channels, plus
 * an optional button that sends signal-generator settings. Switching the toggle on starts a worker
 * thread that asks for channels, rate, record time and burst length. It then sends slot, rate,
 * channel-mask and burst commands through the controller's CommLink, polls the device stream, and
 * writes samples into one Signal per channel in a new plotter window. The toggle's selected state
 * is shared between the event thread and the worker: the worker loops while it stays selected and
 * clears it when finished. showDialog must run before actionPerformed, because it creates the
 * buttons that events are compared against.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.CommLink;
import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/*
 * Display a dialog window that allows selection of a specific channel and display of its
 * response in real time.
 */
public final class ChannelTestDialog implements ActionListener {
    Daq96ChDevice daq;
    MainController controller;
    JDialog dialog;
    /**
     * Slot sent in a slot-select command before each measurement; -1 skips that command.
     */
    int slotNumber;
    /**
     * Its selected state is both the start trigger and the stop flag that the worker thread polls
     * on every loop pass.
     */
    JToggleButton measureToggle;
    private JButton signalOutButton;
    
    public ChannelTestDialog(MainController controller, Daq96ChDevice daq, int isx5SlotNumber) {
        this.controller = controller;
        this.daq = daq;
        this.slotNumber = isx5SlotNumber;
    }
    
    /**
     * Builds a new dialog on every call; the signal-out button is only added when
     * controller.developerMode is true.
     */
    public final void showDialog() {
        // Each call replaces the dialog and button fields, so events from buttons of an older
        // dialog no longer match either source in actionPerformed and are ignored.
        dialog = new JDialog(controller.getMainWindow(), "Daq96Ch1301 Test");
        JPanel panel = new JPanel(new GridBagLayout());

        measureToggle = new JToggleButton("start Measurement");
        measureToggle.addActionListener(this);
        
        signalOutButton = new JButton("signal out");
        signalOutButton.addActionListener(this);

        dialog.setContentPane(panel);
        MathDspUtils.addToGridBag(panel, measureToggle, 0, 0);
        if (controller.developerMode == true) MathDspUtils.addToGridBag(panel, signalOutButton, 0, 1);
        
        dialog.pack();
        dialog.setVisible(true);
    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        
        // Only the switch to selected starts work; deselecting needs no handling here, because the
        // running worker sees the state and leaves its loop.
        if (ae.getSource() == measureToggle) {
            if (measureToggle.isSelected() == true) {
                // The modal configuration dialogs, the command sequence and the polling loop all
                // run on this thread rather than on the event thread.
                Thread thr = new Thread("MeasureThread") {
                    @Override
                    public void run() {                                   
                        /*Display dialog window for channel selection*/
                        JPanel channelPanel, panel;
                        int dialogRet = 0;
                        int row = 0, buttonIndex = 0, channelID, channelCounter;
                        // One box per device step, labelled from 1, so box index i stands for
                        // channel ID i+1.
                        JCheckBox[] channelBox = new JCheckBox[daq.getStepCount()];                           
                        JCheckBox allChannelCheckBox = new JCheckBox("all");
                        JCheckBox noneChannelCheckBox = new JCheckBox("none");
                        JTextField measureRateField;
                        JComboBox measureRateBox;
                        JTextField recordTimeField;
                        JTextField burstLengthField;
                        JCheckBox useDbgCmd;
                        JCheckBox useOfficialCmd;
                        ButtonGroup channelGroup, modeGroup;
                    
                        /*Initialize channel selection check boxes*/
                        channelGroup = new ButtonGroup();
                        // all and none share a ButtonGroup, so at most one of them shows as
                        // chosen; clicking any single channel clears both.
                        channelGroup.add(allChannelCheckBox);
                        channelGroup.add(noneChannelCheckBox);
                        channelPanel = new JPanel(new GridBagLayout());
                        MathDspUtils.addToGridBag(channelPanel, allChannelCheckBox, 0, 0);
                        MathDspUtils.addToGridBag(channelPanel, noneChannelCheckBox, 1, 0);
                        row++;
                        allChannelCheckBox.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // setSelected does not fire ActionEvents, so the per-channel
                                // listeners that clear the group are not triggered here.
                                for (int i = 0; i < channelBox.length; i++) channelBox[i].setSelected(true);
                            }                 
                        });
                        noneChannelCheckBox.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                for (int i = 0; i < channelBox.length; i++) channelBox[i].setSelected(false);
                            }                 
                        });
                        for (int i = 0; i < channelBox.length; i++) {
                            channelBox[i] = new JCheckBox(""+(i+1), false);                                
                            channelBox[i].addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    channelGroup.clearSelection();
                                }                 
                            });
                        }                           
                        /*Add checkboxes to grid-bag*/
                        for (int rowCounter = 0; rowCounter < 12; rowCounter++) {
                            for (int colCounter = 0; colCounter < 8; colCounter++) {                    
                                MathDspUtils.addToGridBag(channelPanel, channelBox[buttonIndex++], colCounter, row);
                            }
                            row++;
                        }
                        // Channel 1 is preselected, so the first confirm already has a valid
                        // selection.
                        channelBox[0].setSelected(true);                           
                           
                        /*Initialize measurement rate dialog*/
                        measureRateField = new JTextField("500000");
                        // Read only in debug-command mode; the default of 500000 Hz gives a
                        // divisor of 11.5e6/500000 = 23.
                        measureRateField.setToolTipText("Aus dieser Frequenz wird der FrequenzTeiler ermittelt: 11.5MHz/Frequenz. Dieser Teiler wird mittels DbgCmd übertragen");
                        // Rates offered in official-command mode; the selected item is cast back
                        // to Double when the frequency is read.
                        measureRateBox = new JComboBox(new Double[] {4e3, 10e3, 20e3, 40e3, 50e3});
                        recordTimeField = new JTextField("20");
                        // A length of 0 means stop when the record buffer is first filled; a
                        // positive length means stop after that many samples on the first channel.
                        burstLengthField = new JTextField("0");
                        useOfficialCmd = new JCheckBox("official cmd");
                        useDbgCmd = new JCheckBox("debug cmd");
                        modeGroup = new ButtonGroup();
                        modeGroup.add(useOfficialCmd);
                        modeGroup.add(useDbgCmd);
                        // Outside developer mode the mode boxes are never added to the panel, so
                        // official mode cannot be changed.
                        useOfficialCmd.setSelected(true);
                           
                        /*Create layout for measurement rate dialog*/
                        panel = new JPanel(new GridBagLayout());                                                      
                        row = 0;
                        /*channelPanel*/
                        MathDspUtils.addToGridBag(panel, channelPanel, 0, row, 4, 1, 0, 1);                                                      
                        row++;                           
                        /*"Measure Frequenz"*/
                        MathDspUtils.addToGridBag(panel, new JLabel("Measure-Frequ:"), 0, row, 4, 1, 0, 1);
                        row++;
                        /*"DbgCmd" CheckBox*/
                        if (controller.developerMode) {
                            MathDspUtils.addToGridBag(panel, useOfficialCmd, 0, row, 2, 1, 0, 1);
                            MathDspUtils.addToGridBag(panel, useDbgCmd, 2, row, 2, 1, 0, 1);
                            row++;
                        }
                        /*measureRate inputs*/
                        MathDspUtils.addToGridBag(panel, measureRateBox, 0, row, 1, 1, 0, 1);
                        MathDspUtils.addToGridBag(panel, new JLabel("Hz"), 1, row, 1, 1, 1, 1);
                        if (controller.developerMode) {
                            MathDspUtils.addToGridBag(panel, measureRateField, 2, row, 1, 1, 1, 1);
                            MathDspUtils.addToGridBag(panel, new JLabel("Hz"), 3, row, 1, 1, 0, 1);
                        }
                        row++;   
                           
                        /*"Record time"*/                           
                        MathDspUtils.addToGridBag(panel, new JLabel("Record-Time:"), 0, row, 4, 1, 0, 1);
                        row++;
                        MathDspUtils.addToGridBag(panel, recordTimeField, 0, row, 3, 1, 1, 1);
                        MathDspUtils.addToGridBag(panel, new JLabel("s"), 3, row, 1, 1, 0, 1);
                        row++;
                        /*"Burst length"*/
                        MathDspUtils.addToGridBag(panel, new JLabel("Burst-Length:"), 0, row, 4, 1, 0, 1);
                        row++;
                        MathDspUtils.addToGridBag(panel, burstLengthField, 0, row, 3, 1, 1, 1);
                                                                         
                        /*At least one channel must be selected*/
                        channelCounter = 0;
                        // Re-shows the same panel, keeping earlier choices, until at least one
                        // channel is checked or the user cancels.
                        while (channelCounter == 0) {
                            /*Show dialog*/
                            dialogRet = JOptionPane.showConfirmDialog(dialog, panel, "Config", JOptionPane.OK_CANCEL_OPTION);
                            // Cancel or close ends the thread before any command is sent.
                            if (dialogRet != JOptionPane.OK_OPTION) return;
                            /*Count channels*/
                            channelCounter = 0;
                            for (int i = 0; i < channelBox.length; i++) if (channelBox[i].isSelected()) channelCounter++;
                            /*Show error message, if no channel has been selected*/
                            if (channelCounter == 0) {
                                JOptionPane.showMessageDialog(dialog, "Please select one or more channels for the measurement.", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }                            
                        
                        /*Valid channel selection*/                               
                        /*hardware measurement increment*/
                        final double measureFrequency, measureInterval;
                        if (useOfficialCmd.isSelected()) measureFrequency = (Double)measureRateBox.getSelectedItem();
                        else measureFrequency = Double.parseDouble(measureRateField.getText());
                        // Example: 4000 Hz gives an interval of 0.00025 s, which is used both for
                        // buffer sizing and for the x values.
                        measureInterval = 1.0/measureFrequency;   
                                
                        final double recordTimeInSek = Double.parseDouble(recordTimeField.getText());
                           
                        /*Create array containing the channel IDs of the selected channels*/
                        final int[] channelIDs = new int[channelCounter];      
                        // Example: 20 s at 0.00025 s per sample gives 80000 slots per signal; a
                        // fractional result is truncated.
                        final int maxSignalLength = (int)(recordTimeInSek/measureInterval);                                                              
                        channelID = 0;
                        for (int i = 0; i < channelBox.length; i++) {
                            // IDs are filled in ascending order, so position i in channelIDs
                            // matches stream channel index i.
                            if (channelBox[i].isSelected()) channelIDs[channelID++] = i+1;
                        }
                                                                                                                                     
                        /*Position iterator for each channel signal*/
                        int[] currPosInSignal = new int[channelIDs.length];
                        /*Measurement iterator for each channel signal*/
                        int[] signalDataCount = new int[channelIDs.length];
                        /*Signal object declaration for each channel signal*/
                        Signal[] channelSigs = new Signal[channelID];
                        /*Fresh plotter window for the channel signals*/
                        controller.createPlotterWindow();
                        // Takes the window just added by createPlotterWindow, and labels the last
                        // plotter in it.
                        PlotterWindow plotter = controller.getPlotterWindows().lastElement();
                        ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setXAxisLabel("t[s]");
                        ((Plotter)plotter.getPlotters().get(plotter.getPlotters().size() - 1)).setYAxisLabel("U[V]");
                           
                        /*Init autosave feature*/
                        long autoSaveLastSaveTime = System.currentTimeMillis();
                        boolean dataChanged = false;
                           
                        /*Setup channels and create a signal for each of them*/
                        for (int i = 0; i < channelSigs.length; i++) {
                            // A fixed-length buffer, written as a ring once more samples arrive
                            // than it holds.
                            channelSigs[i] = new Signal(maxSignalLength);
                            channelSigs[i].setName("Ch"+channelIDs[i]);
                            currPosInSignal[i] = 0;
                            signalDataCount[i] = 0;
                            /*Add each signal once to the plotter*/                               
                            plotter.addSignal2(channelSigs[i]);
                            /*Add each signal once to the jtree*/
                            if (controller.getAutoSaveFlags()[0] == true && !controller.getMainWindow().getDeviceView().isShowTreeSelected()) continue;
                            controller.showSignal(channelSigs[i]);
                        }

                        /*Generate filename for autosave functionality*/
                        String sNow = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
                        // This first save writes the still-empty signals; later saves reuse the
                        // same timestamped paths, so every save targets the same files.
                        if (controller.getAutoSaveFlags()[0] == true) {
                            for (Signal channelSig : channelSigs) channelSig.saveToFile(controller.getSaveDirectories()[0] + sNow + "_" + channelSig.getName() + ".sig");
                            autoSaveLastSaveTime = System.currentTimeMillis();
                        }                                
                           
                        /*Select target slot*/
                        if (slotNumber != -1) {
                            CommLink commLink = controller.getCommLink();
                            controller.getConnection().getHandler();
                            commLink.sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[] {slotNumber}));
                        }
                                                       
                        /*Configure measurement frequency*/                           
                        if (useOfficialCmd.isSelected()) {
                            controller.getCommLink().sendCommand(Daq96ChDevice.encodeMeasureRate(measureFrequency));
                        }
                        else {
                            // The rounded divisor follows the tooltip formula, e.g. 300000 Hz
                            // gives 38.33, which is sent as 38.
                            int divisor = (int)Math.round(11.5e6/measureFrequency);
                            controller.getCommLink().sendCommand(Daq96ChDevice.encodeDivisor(divisor));
                        }
                        
                        /*Configure channel selection*/
                        controller.getCommLink().sendCommand(daq.encodeChannelMask(channelIDs));
                                                                                          
                        /*Start burst engine*/  
                        daq.clearStreamData();
                        // The order is: stale stream data cleared, channel count set, then burst
                        // started, so the loop reads only samples from this run.
                        final int burstLength = Integer.parseInt(burstLengthField.getText());
                        daq.setStreamChannelCount(channelIDs.length);
                        controller.getCommLink().sendCommand(daq.encodeBurst(true, burstLength));
                        /*Set device mode*/
                        ((Isx5v2Device)controller.getConnection().getHandler()).setMode(0);                            
                           
                        /*Main loop - read measurement data from the stream*/
                        double[] measurement;
                        // Deselecting the toggle from the event thread stops the run after the
                        // current pass.
                        while (measureToggle.isSelected()) {
                            // Polls every 1 ms while the stream is empty.
                            if (daq.getStreamDataCount() == 0) {
                                MathDspUtils.sleepMillis(1);
                                continue;
                            }
                            measurement = daq.takeStreamData();
                            /*Assign measurement data to signal instance*/
                            boolean maxSignalLengthReached = false;
                            for (int i = 0; i < channelIDs.length; i++) {                                    
                                // measurement[0] is a 0-based index into channelIDs, not the
                                // channel ID; measurement[1] is a raw value scaled into volts for
                                // the U[V] axis.
                                if (measurement[0] == i) {                                        
                                    // Ring position, e.g. sample 80001 of an 80000-slot buffer
                                    // lands at slot 1.
                                    int signalPos = currPosInSignal[i]%maxSignalLength;
                                    // Flags the write into the last slot, e.g. slot 79999 of
                                    // 80000, which ends a run whose burst length is 0.
                                    if (signalPos == maxSignalLength-1 && currPosInSignal[i] > 0) maxSignalLengthReached = true;
                                    // x comes from the unwrapped count, so time keeps rising after
                                    // the buffer wraps.
                                    channelSigs[i].setXAt(signalPos, signalDataCount[i]*measureInterval);                                    
                                    channelSigs[i].setYAt(signalPos, 0.00015259021896696422*measurement[1]);
                                    currPosInSignal[i]++;
                                    signalDataCount[i]++;
                                    // Repaints once per stored sample.
                                    plotter.refresh();
                                    if (!dataChanged) dataChanged = true;
                                }
                            }
                            /*Check autosave data*/
                            if (dataChanged == true && controller.getAutoSaveFlags()[0] == true) {
                                // Saves at most once per autoSaveIntervalMs, and only when samples
                                // have arrived since the last save.
                                if (System.currentTimeMillis()-autoSaveLastSaveTime > controller.autoSaveIntervalMs) {
                                    for (Signal channelSig : channelSigs) channelSig.saveToFile(controller.getSaveDirectories()[0] + sNow + "_" + channelSig.getName() + ".sig");
                                    autoSaveLastSaveTime = System.currentTimeMillis();
                                    dataChanged = false;
                                }
                            }
                            /*Check finish condition*/
                            if (burstLength > 0) {
                                // Only the first selected channel's count is checked; a negative
                                // burst length matches neither branch, so the loop runs until the
                                // toggle is cleared.
                                if (signalDataCount[0] == burstLength) break;
                            }
                            else if (burstLength == 0) {
                                if (maxSignalLengthReached) break;
                            }
                        }
                           
                        /*Stop burst engine*/
                        controller.getCommLink().sendCommand(daq.encodeBurst(false, 0));
                        /*Check data ready for autosave*/
                        if (dataChanged == true && controller.getAutoSaveFlags()[0] == true) {
                            // A final save covers samples that arrived after the last interval
                            // save.
                            for (Signal channelSig : channelSigs) channelSig.saveToFile(controller.getSaveDirectories()[0] + sNow + "_" + channelSig.getName() + ".sig");
                        }
                        // Clears the toggle, so the next click starts a new run.
                        measureToggle.setSelected(false);
                    }
                };
                thr.start();
            }                       
        }
        
        else if (ae.getSource() == signalOutButton) {

            // Default generator settings: 1000 Hz and 0.5 V, parsed as doubles only after OK.
            final JTextField frequencyField = new JTextField("1000");
            final JTextField amplitudeField = new JTextField("0.5");
            /*Layout for dialog window*/
            JPanel panel = new JPanel(new GridBagLayout());
            MathDspUtils.addToGridBag(panel, new JLabel("Frequency"), 0, 0);
            MathDspUtils.addToGridBag(panel, frequencyField, 1, 0);
            MathDspUtils.addToGridBag(panel, new JLabel("Hz"), 2, 0);
            MathDspUtils.addToGridBag(panel, new JLabel("Amplitude"), 0, 1);
            MathDspUtils.addToGridBag(panel, amplitudeField, 1, 1);
            MathDspUtils.addToGridBag(panel, new JLabel("V"), 2, 1);
            int ret = JOptionPane.showConfirmDialog(this.dialog, panel, "Select Channels", JOptionPane.OK_CANCEL_OPTION);
            // Cancel sends nothing; after OK, amplitude, frequency and reset are sent in that
            // order.
            if (ret != JOptionPane.OK_OPTION) return;

            /*Send new amplitude*/
            this.controller.getCommLink().sendCommand(Daq96ChDevice.encodeAmplitude(Double.parseDouble(amplitudeField.getText())));
            /*Send new frequency*/
            this.controller.getCommLink().sendCommand(Daq96ChDevice.encodeFrequency(Double.parseDouble(frequencyField.getText())));
            /*Send reset command*/
            this.controller.getCommLink().sendCommand(Daq96ChDevice.encodeReset());
        }
    }
}
