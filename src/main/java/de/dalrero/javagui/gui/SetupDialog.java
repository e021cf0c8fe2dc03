/*
 * Dialog for creating a new measurement setup or editing an existing one. The first tab holds the
 * frequency sweep parameters, and the second picks the port and, for the MEA port, the channel
 * pairs through a MeaPanelControl. With no setup given, OK parses every field in buildSetup and
 * adds the result to the device view's data. With a setup given, its sweep values are shown
 * read-only and OK only rewrites its ports and repeat count, copying it first when the port
 * changes. The dialog is modeless, so the constructor returns while it is open and all results
 * arrive through actionPerformed.
 */
package de.dalrero.javagui.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.utility.MeaPanelControl;

public final class SetupDialog extends JDialog implements ActionListener
{
    private JTabbedPane           tabbedPane;
    private JTextField            startFrequencyField;
    private JTextField            endFrequencyField;
    private JTextField            stepCountField;
    private JTextField            precisionField;
    private JComboBox             amplitudeBox;
    private JComboBox             zRefBox;
    private JComboBox             rangeBox;
    private JRadioButton          linearButton;
    private JRadioButton          logButton;
    private JButton               okButton;
    private JButton               saveButton;
    private JButton               cancelButton;
    private JSpinner              repeatSpinner;
    private JComboBox             portBox;
    private MainController        controller;
    private MeaPanelControl       channelPanel;
    /**
     * Setup being edited, or null to create a new one; replaced by a copy in actionPerformed when
     * the port changes.
     */
    private MeasurementSetup      setup;

    public SetupDialog (final MainController controller, final MeasurementSetup setup)
    {
        this.controller = controller;
        this.setup      = setup;

        // Without a connection the dialog gets no content and is never shown, though the caller
        // still receives the constructed object.
        if (controller.getConnection() == null)
        {
            JOptionPane.showMessageDialog(controller.getMainWindow(),"No device connected.","",JOptionPane.ERROR_MESSAGE);
            return;
        }

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane();

        // TAB
        JPanel tab = new JPanel();

        // COORD
        JPanel coordsPanel = new JPanel();
        coordsPanel.setLayout(new GridLayout(2,2));

        startFrequencyField = new JTextField(10);
        endFrequencyField   = new JTextField(10);

        coordsPanel.add(new JLabel("Startfrequency"));
        coordsPanel.add(startFrequencyField);
        coordsPanel.add(new JLabel("Endfrequency"));
        coordsPanel.add(endFrequencyField);

        // MODE
        JPanel modePanel = new JPanel();

        ButtonGroup modeGroup = new ButtonGroup();
        linearButton = new JRadioButton("linear");
        logButton    = new JRadioButton("log");

        modeGroup.add(linearButton);
        modeGroup.add(logButton);

        // Linear is the default sweep mode for new setups.
        linearButton.setSelected(true);

        modePanel.add(linearButton);
        modePanel.add(logButton);

        // PARAMS
        // amplitude, stepcount, range, precision
        JPanel paramsPanel = new JPanel();
        paramsPanel.setLayout(new GridLayout(6,2));

        stepCountField    = new JTextField(10);

        // The box is editable, and buildSetup parses its selected text as a double, so choosing
        // "other" without typing a number ends in the parsing error message.
        amplitudeBox      = new JComboBox(new String[] {"100", "50", "25", "12.5", "other"});
        amplitudeBox.addActionListener(this);
        amplitudeBox.setEditable(true);

        rangeBox          = new JComboBox(new String[] {"f < 100kHz", "f < 1MHz", "f < 10MHz"});
        rangeBox.setSelectedItem("f < 10MHz");

        precisionField = new JTextField("1.0");
        precisionField.setToolTipText("1: Agilent precision; < 1: faster, but less precise; > 1: more precise, but slower; = 0: fastest");

        zRefBox = new JComboBox(new String[] {"KiloOhm", "MegaOhm"});
        zRefBox.setSelectedItem("MegaOhm");
        zRefBox.addActionListener(this);

        paramsPanel.add(new JLabel("Range"));
        paramsPanel.add(rangeBox);
        paramsPanel.add(new JLabel("Stepcount"));
        paramsPanel.add(stepCountField);
        paramsPanel.add(new JLabel("Precision"));
        paramsPanel.add(precisionField);
        paramsPanel.add(new JLabel("DDS output-Amp"));
        paramsPanel.add(amplitudeBox);
        paramsPanel.add(new JLabel("zRef"));
        paramsPanel.add(zRefBox);


        // Repeat count from 0 upward in steps of 1; the value is always an Integer, which the
        // casts in buildSetup and actionPerformed rely on.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0,0, Integer.MAX_VALUE,1);
        repeatSpinner = new JSpinner(spinnerModel);

        JPanel repeatPanel = new JPanel();
        repeatPanel.add(new JLabel("Frequency repeat"));

        JPanel repeatPanel2 = new JPanel();
        repeatPanel2.setLayout(new GridLayout(1,2));
        repeatPanel2.add(new JLabel("setup repeat"));
        repeatPanel2.add(repeatSpinner);

        // OVERALL
        tab.setLayout(new GridBagLayout());
        // One constraints object is reused, so each add inherits every field not reset before it:
        // the content rows keep weighty 0.6, and the right filler inherits gridheight 5 from the
        // left one.
        GridBagConstraints c = new GridBagConstraints();

        // Column 1 holds the content between empty spacer panels in rows 0 and 6, while columns 0
        // and 2 get empty panels with weightx 0.25 so the content stays centered as the tab grows.
        c.gridx  = 1;
        c.gridy  = 0;
        c.weightx = 0.5;
        c.weighty = 0.6;
        c.gridwidth = 1;
        c.fill    = GridBagConstraints.BOTH;
        tab.add(new JPanel(), c);

        c.gridx  = 1;
        c.gridy  = 1;
        c.weightx = 0;
        c.weighty = 0.6;
        c.gridwidth = 1;
        c.fill    = GridBagConstraints.BOTH;
        tab.add(coordsPanel, c);

        c.gridy = 2;
        tab.add(modePanel, c);

        c.gridy = 3;
        tab.add(paramsPanel, c);

        c.gridy = 4;
        tab.add(repeatPanel2,c);

        c.gridy = 6;
        c.gridx  = 1;
        c.weightx = 0.5;
        c.weighty = 0.6;
        c.gridwidth = 1;
        c.fill    = GridBagConstraints.BOTH;
        tab.add(new JPanel(), c);

        // fill left side
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0.25;
        c.weighty = 0.6;
        c.gridwidth = 1;
        c.gridheight = 5;
        c.fill    = GridBagConstraints.BOTH;
        tab.add(new JPanel(), c);

        // fill right side
        c.gridy = 0;
        c.gridx  = 2;
        c.weightx = 0.25;
        c.weighty = 0.6;
        c.gridwidth = 1;
        c.fill    = GridBagConstraints.BOTH;
        tab.add(new JPanel(), c);

        tabbedPane.addTab("Quickguide", tab);

        JPanel channelTab = new JPanel();

        // The selected port decides whether the channel panel's controls are enabled;
        // actionPerformed keeps this in step when the selection changes.
        portBox = new JComboBox(new String[] {"MAIN PORT", "MEA"});
        portBox.setSelectedItem("MAIN PORT");
        portBox.addActionListener(this);

        channelPanel = new MeaPanelControl();
        channelPanel.refresh();

        final JPanel comboPanel = new JPanel();

        comboPanel.add(new JLabel("Channel "));
        comboPanel.add(portBox);

        channelTab.setLayout(new BoxLayout(channelTab, BoxLayout.PAGE_AXIS));
        channelTab.add(comboPanel);
        channelTab.add(new JSeparator(SwingConstants.HORIZONTAL));
        channelTab.add(channelPanel);

        tabbedPane.addTab("Channel", channelTab);

        // Measurement Parameter
        if (setup != null)
        {
            // An existing setup fixes the sweep: each sweep field is filled from it and disabled,
            // leaving the repeat spinner and the channel tab as the only editable parts.
            startFrequencyField.setText(""+this.setup.getFirstFrequency());
            startFrequencyField.setEnabled(false);

            endFrequencyField.setText(""+this.setup.getLastFrequency());
            endFrequencyField.setEnabled(false);

            double[] vector = this.setup.getRow(1);

            // Chooses log when the linear step times the step count misses the frequency span by
            // more than 0.5. For example, 100 to 1000 with 10 points and a second point of 200
            // gives 100*9 = 900, a difference of 0 from the span, so linear.
            if (Math.abs((vector[0]-this.setup.getFirstFrequency())*(this.setup.getFrequencyCount()-1)-(this.setup.getLastFrequency()-this.setup.getFirstFrequency())) > 0.5)
                logButton.setSelected(true);
            else
                linearButton.setSelected(true);

            logButton.setEnabled(false);
            linearButton.setEnabled(false);

            // The setup's PLL value picks the range entry shown; a value matched by none of these
            // branches keeps the "f < 10MHz" default.
            if (this.setup.getPll() == 100000)
                rangeBox.setSelectedItem("f < 100kHz");
            else if (this.setup.getPll() == 1000000)
                rangeBox.setSelectedItem("f < 1MHz");
            else if (this.setup.getPll() == 5000000)
                rangeBox.setSelectedItem(5000000);

            rangeBox.setEnabled(false);

            stepCountField.setText(""+this.setup.getFrequencyCount());
            stepCountField.setEnabled(false);

            // Precision is blanked because editing never reparses it; only buildSetup, used when
            // no setup was given, reads this field.
            precisionField.setText("");
            precisionField.setEnabled(false);

            amplitudeBox.setSelectedItem(this.setup.getAmplitude());
            amplitudeBox.setEnabled(false);

            // A range name of "100k" selects MegaOhm (index 1); any other name selects KiloOhm.
            if ("100k".equals(this.setup.getRangeName()))
                zRefBox.setSelectedIndex(1);
            else
                zRefBox.setSelectedIndex(0);

            zRefBox.setEnabled(false);

            repeatSpinner.setValue(this.setup.getRepeat());

            // Channel
            if (setup.getPorts().size() != 0)
            {
                // Only the first stored port sets the combo box and the channel panel's enabled
                // state; a name matching neither entry leaves both as they were.
                String firstPort = this.setup.getPorts().firstElement();

                portBox.setSelectedItem(firstPort);

                if (firstPort.equals("MAIN PORT"))
                {
                    // main port was selected
                    // disable meaPanel
                    channelPanel.setControlsEnabled(false);
                }
                else if (firstPort.equals("MEA"))
                {
                    // for MEA port
                    // enable meaPanel
                    channelPanel.setControlsEnabled(true);
                }
            }

        }

        contentPane.add(tabbedPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();

        okButton     = new JButton("ok");
        okButton.addActionListener(this);
        saveButton   = new JButton("save");
        saveButton.addActionListener(this);
        cancelButton = new JButton("cancel");
        cancelButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        contentPane.add(buttonPanel, BorderLayout.PAGE_END);

        this.setContentPane(contentPane);

        // display the frame
        this.pack();
        this.setVisible(true);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
    }

    /**
     * Parses the Quickguide fields and the port selection into a new MeasurementSetup, or returns
     * null. A malformed start or end frequency, step count, precision or amplitude shows "Parsing
     * Error"; any exception from the MeasurementSetup constructor returns null with no message.
     * Either way actionPerformed keeps the dialog open.
     */
    private MeasurementSetup buildSetup ()
    {
        try
        {
            // generate a new setup
            double fMin = Double.parseDouble(startFrequencyField.getText());
            double fMax = Double.parseDouble(endFrequencyField.getText());

            int     steps   = Integer.parseInt(stepCountField.getText());
            int     logLin;

            // 0: linear, 1: logarithmic
            if (linearButton.isSelected())
                logLin = 0;
            else
                logLin = 1;

            int     repeat      = (Integer) repeatSpinner.getValue();
            double  precision   = Double.parseDouble(precisionField.getText());
            String  port        = portBox.getSelectedItem().toString();
            int[]   inChannels;
            int[]   outChannels;

            channelPanel.getInChannels();
            channelPanel.getOutChannels();

            // Only the MEA port uses the channel panel's pairs; the main port is passed as a
            // single pair of -1.
            if (port.equals("MEA"))
            {
                inChannels  = channelPanel.getInChannels();
                outChannels = channelPanel.getOutChannels();
            }
            else
            {
                inChannels  = new int[] {-1};
                outChannels = new int[] {-1};
            }

            double  amplitude  = Double.parseDouble(amplitudeBox.getSelectedItem().toString());
            // zRef is the combo index: 0 for KiloOhm, 1 for MegaOhm.
            int     zRef       = zRefBox.getSelectedIndex();

            boolean rangeFail = false;
            // Each range entry sets a PLL code and an upper frequency limit: 1 with 1E5, 4 with
            // 1E6, 20 with 5E6. For example "f < 1MHz" with an end frequency of 2E6 sets the flag
            // and asks for confirmation.
            int pll = 20;
            if (rangeBox.getSelectedItem().equals("f < 100kHz"))
            {
                pll = 1;
                if (fMax > 1E5)
                    rangeFail = true;
            }
            else if (rangeBox.getSelectedItem().equals("f < 1MHz"))
            {
                pll = 4;
                if (fMax > 1E6)
                    rangeFail = true;
            }
            else if (rangeBox.getSelectedItem().equals("f < 10MHz"))
            {
                pll = 20;
                if (fMax > 5E6)
                    rangeFail = true;
            }

            if (rangeFail)
            {
                int choice;
                choice = JOptionPane.showConfirmDialog(this, "Selected range setting may not lead to accurate results.", "", JOptionPane.OK_CANCEL_OPTION);
                // Only an explicit Cancel aborts; OK, or closing the confirmation (which returns
                // CLOSED_OPTION), continues building the setup.
                if (choice == JOptionPane.CANCEL_OPTION)
                    return null;
            }

            // Construct the measurement Setup
            try
            {
                MeasurementSetup mySetup = new MeasurementSetup( controller.getConnection().getHandler(), fMin, fMax,
                                                   steps, logLin, repeat, precision, port, inChannels,
                                                   outChannels, amplitude, zRef, pll);

                // Every setup built here gets the fixed name "Setup".
                mySetup.setName("Setup");
                return mySetup;
            }
            catch (Exception ex) {}

            return null;
        }
        catch (NumberFormatException ex)
        {
            JOptionPane.showMessageDialog(this,"Parsing Error","",JOptionPane.ERROR_MESSAGE);
        }

        return null;
    }

    /**
     * Cancel disposes at once, OK builds a new setup or edits the given one, and a port change
     * toggles the channel controls. Events from other registered sources, such as the amplitude
     * and zRef boxes, match no branch and do nothing.
     */
    public final void actionPerformed(final ActionEvent e)
    {
        // cancel button
        if (e.getSource() == cancelButton) {
            this.dispose();
            return;
        }

        // ok button
        if (e.getSource() == okButton) {
            // For a new setup the dialog closes only when building succeeded; on null it stays
            // open so the fields can be corrected.
            if (setup == null)
            {
                // Construct the measurement Setup
                final MeasurementSetup mySetup = this.buildSetup();
                if (mySetup != null)
                {
                    // tell mainController to use this setup
                    controller.getMainWindow().getDeviceView().getData().addSetup(mySetup);

                    this.dispose();
                }
                return;
            }

            try
            {
                // An empty port list makes firstElement throw, and the catch below then returns
                // with the dialog still open.
                String port = this.setup.getPorts().firstElement();

                boolean ch_change = false;

                // A different port means a copy made with the copy constructor; all later changes
                // go to the copy, which is added to the data at the end. With the same port the
                // given setup object is changed directly.
                if (!port.equals(portBox.getSelectedItem()))
                {
                    this.setup = new MeasurementSetup(this.setup);
                    ch_change = true;

                    port = portBox.getSelectedItem().toString();
                }

                if (port.equals("MEA"))
                {
                    final int[] inChannels  = channelPanel.getInChannels();
                    final int[] outChannels = channelPanel.getOutChannels();

                    // Missing channel selections abort through the catch before any ports are
                    // cleared, and the dialog stays open.
                    if ((inChannels == null) || (outChannels == null))
                        throw new Exception();

                    this.setup.clearPorts();

                    // Ports are rebuilt from scratch, one port entry and one in/out pair per input
                    // channel, pairing by index, so the output array must be at least as long as
                    // the input array or the loop throws into the catch.
                    for (int i = 0; i < inChannels.length; i++)
                    {
                        this.setup.getPorts().addElement(portBox.getSelectedItem().toString());
                        controller.getConnection().getHandler().getChannelMapper();
                        ChannelMap.channelName(inChannels[i]);
                        controller.getConnection().getHandler().getChannelMapper();
                        ChannelMap.channelName(outChannels[i]);
                        this.setup.addPortPair(inChannels[i], outChannels[i]);
                    }
                }
                else
                {
                    // MAIN PORT
                    this.setup.clearPorts();
                    this.setup.getPorts().addElement(portBox.getSelectedItem().toString());
                }

                // The repeat count is the only sweep setting that can be edited on an existing
                // setup.
                this.setup.setRepeat((Integer) repeatSpinner.getValue());

                // Adds the copy made on a port change; without one, the edited object is the setup
                // the dialog was given.
                if (ch_change)
                    controller.getMainWindow().getDeviceView().getData().addSetup(this.setup);
            }
            catch (Exception ex)
            {
                return;
            }

            this.dispose();
            return;
        }

        // portchange
        if (e.getSource()==portBox) {
            // set channel corresponding to port
            channelPanel.setControlsEnabled(portBox.getSelectedItem().equals("MEA"));
        }
    }
}
