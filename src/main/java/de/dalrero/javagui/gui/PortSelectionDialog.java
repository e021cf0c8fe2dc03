/*
 * Modal Swing dialog for choosing a measurement port, its sub-channels and an impedance
 * compensation. The constructors build the components, optionally preselect the port, channels and
 * calibration, and then block in setVisible(true) until the dialog is hidden by ok with valid
 * input or by cancel. validateInput checks the chosen port's channels and the compensation
 * settings and packs them into result, which getResult returns afterwards. The port combo's
 * handler swaps the MEA or external multiplexer panel into the channel area and enables only the
 * controls that apply to the chosen port.
 */
package de.dalrero.javagui.gui;

import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.calibration.CalibrationSet;
import de.dalrero.mathdsp.calibration.CompensationModel;
import de.dalrero.mathdsp.utility.ChannelSettingsPanel2;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MeaPanelControl;
import de.dalrero.mathdsp.utility.selectionpanelsfx.MuxAny2AnySelectionPanelFx;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class PortSelectionDialog extends JDialog implements ActionListener {
    /* -- Fields ---------------------------------------- */
    private MeaPanelControl meaPanel;
    private ChannelSettingsPanel2 extMuxPanel;
    private CompensationPanel compensationPanel;

    private JComboBox portCombo;

    private JButton okButton;
    private JButton cancelButton;

    private JPanel mainPanel;
    private JPanel channelPanel;

    private JTabbedPane tabs;

    /**
     * Once filled, [0] is an Object[2] holding the port String and, for MEA or EXTMUX32 only, an
     * int[][] of {outputs, inputs}; [1] is the CalibrationSet. It stays null after cancel or a
     * failed validation.
     */
    private Object[] result;

    /* -- Constructors ---------------------------------- */

    public PortSelectionDialog() {
        this.initComponents();
        this.setModal(true);
        this.setVisible(true);
    }

    /**
     * Creates a new PortSelectionDialog with preselected entries.
     *
     * @param port
     *         The pre-selected port, e.g. "MEA" or "EXTMUX32". If null, no values are pre-selected.
     * @param extPortChannels
     *         External port channels, containing output channels in [0] and input channels in [1].
     * @param calData
     *         Calibration settings of the Port.
     */
    public PortSelectionDialog(String port, int[][] extPortChannels, CalibrationSet calData) {
        // When port is non-null, calData must be non-null too, and extPortChannels must be
        // non-null for MEA or EXTMUX32; only the calibration's compensation model may be null.
        this.initComponents();
        if (port != null) {
            CalibrationSet cal = calData;
            int[][] chans = extPortChannels;
            String p = port;

            /* Port */
            this.portCombo.setSelectedItem(p);
            /* Channels */
            if (p.equals("MEA")) {
                this.meaPanel.addPairs(chans[0], chans[1]);
            } else if (p.equals("EXTMUX32")) {
                this.extMuxPanel.addChannels(chans[0], chans[1]);
            }
            /* compensation */
            this.compensationPanel.setCalType(cal.getModelType());
            if (cal.getCompensationModel() != null) {
                this.compensationPanel.setCompensation(cal.getCompensationModel().getModel(),
                                                      cal.getCompensationModel().getValues());
            }
        }
        this.setModal(true);
        this.setVisible(true);
    }

    /* Methods --------------------------------------- */
    private void initComponents() {
        this.mainPanel = new JPanel();
        this.okButton = new JButton("ok");
        this.okButton.addActionListener(this);
        this.cancelButton = new JButton("cancel");
        this.cancelButton.addActionListener(this);
        this.portCombo = new JComboBox<>(new String[]{"MAIN PORT", "MEA", "EXTMUX32", "MUX32"});
        this.portCombo.addActionListener(this);
        this.meaPanel = new MeaPanelControl();
        this.extMuxPanel = new ChannelSettingsPanel2();
        new MuxAny2AnySelectionPanelFx();
        this.compensationPanel = new CompensationPanel();

        // Both channel panels start disabled because the combo's first item, MAIN PORT, is
        // selected by default.
        this.extMuxPanel.setPanelEnabled(false);
        this.meaPanel.setControlsEnabled(false);

        // Tab component
        this.tabs = new JTabbedPane();
        this.channelPanel = new JPanel();

        JPanel upper = new JPanel();
        upper.setLayout(new BoxLayout(upper, BoxLayout.PAGE_AXIS));
        JPanel temp = new JPanel();
        temp.add(this.portCombo);
        upper.add(temp);
        upper.add(this.channelPanel);

        this.tabs.addTab("Port", upper);
        this.tabs.addTab("Compensation", this.compensationPanel);

        JPanel buttons = new JPanel();
        buttons.add(this.okButton);
        buttons.add(this.cancelButton);

        // The MEA panel is the initial content of the channel area; actionPerformed replaces it
        // when the port changes.
        this.channelPanel.add(this.meaPanel);

        this.mainPanel.setLayout(new GridBagLayout());
        MathDspUtils.addToGridBag(mainPanel, this.tabs, 0, 0, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(mainPanel, buttons, 0, 1, 1, 1, 1.0, 0.0);

        // Tells the compensation panel the initial port, as actionPerformed does on every later
        // change.
        this.compensationPanel.setChannel(this.portCombo.getSelectedItem().toString());

        this.setContentPane(mainPanel);
        this.pack();
    }

    private boolean validateInput() {
        this.result = null;

        /* Check Port settings tab */
        if(portCombo.getSelectedItem() == "MEA") {
            // MEA requires a non-null input channel array, while EXTMUX32 requires a non-empty
            // one; MAIN PORT and MUX32 are not checked for channels.
            if(this.meaPanel.getInChannels() == null) {
                JOptionPane.showMessageDialog(this,
                        "Configure sub-channels for Extension-Port",
                        "",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else if(portCombo.getSelectedItem() == "EXTMUX32") {
            if(this.extMuxPanel.getInputChannels().length == 0) {
                JOptionPane.showMessageDialog(this,
                        "Configure sub-channels for Extension-Port",
                        "",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        ImpedanceCompensation.CompensationType calType;
        CompensationModel compModel = null;
        // An IllegalArgumentException shows its own message, and any other exception shows a
        // generic one; in both cases the dialog switches to the Compensation tab (index 1) and
        // result stays null.
        try {
            calType = this.compensationPanel.getCalType();
            compModel = this.compensationPanel.createCompensationModel();
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this,
                                          e.getMessage(),
                                          "Error in compensation parameter",
                                          JOptionPane.ERROR_MESSAGE);
            this.tabs.setSelectedIndex(1);
            return false;
        } catch(Exception e) {
            JOptionPane.showMessageDialog(this,
                                          "Invalid compensation option.",
                                          "",
                                          JOptionPane.ERROR_MESSAGE);
            this.tabs.setSelectedIndex(1);
            return false;
        }

        this.result = new Object[2];
        this.result[0] = new Object[2];
        ((Object[])this.result[0])[0] = this.portCombo.getSelectedItem(); // [0] = String port
        // For MAIN PORT and MUX32, element [1] of the port entry stays null.
        if (this.portCombo.getSelectedItem() == "MEA") {
            ((Object[])this.result[0])[1] = new int[][] {this.meaPanel.getOutChannels(), this.meaPanel.getInChannels()}; // [1] = int[[output],[input]] channels
        }
        else if(this.portCombo.getSelectedItem() == "EXTMUX32") {
            ((Object[])this.result[0])[1] = new int[][] {this.extMuxPanel.getOutputChannels(), this.extMuxPanel.getInputChannels()}; // [1] = int[[output],[input]] channels
        }
        this.result[1] = new CalibrationSet(calType, compModel); // [1] = CalibrationSet cal
        return true;
    }

    public final Object[] getResult() {
        return this.result;
    }

    /* -- ActionListener Interface Methods ------------------------*/
    @Override public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.portCombo) {
            // Update compensation panel
            this.compensationPanel.setChannel(this.portCombo.getSelectedItem().toString());

            // MAIN PORT disables the channel area but leaves its current panel in place.
            if (this.portCombo.getSelectedItem().equals("MAIN PORT")) {
                this.channelPanel.setEnabled(false);
                this.meaPanel.setControlsEnabled(false);
                this.extMuxPanel.setPanelEnabled(false);
            }
            else if (this.portCombo.getSelectedItem().equals("MEA")) {
                this.channelPanel.setEnabled(true);
                // removeAll, add and revalidate together make Swing lay out the swapped panel
                // again; without revalidate, the old layout would remain.
                this.channelPanel.removeAll();
                this.channelPanel.add(this.meaPanel);
                this.channelPanel.revalidate();
                this.meaPanel.setControlsEnabled(true);
                this.extMuxPanel.setPanelEnabled(false);
            }
            else if(this.portCombo.getSelectedItem().equals("EXTMUX32")) {
                this.channelPanel.setEnabled(true);
                this.channelPanel.removeAll();
                this.channelPanel.add(this.extMuxPanel);
                this.channelPanel.revalidate();
                this.meaPanel.setControlsEnabled(false);
                this.extMuxPanel.setPanelEnabled(true);
            }
            else if(this.portCombo.getSelectedItem().equals("MUX32")) {
                // MUX32 shows the external multiplexer panel but keeps its controls disabled.
                this.channelPanel.setEnabled(true);
                this.channelPanel.removeAll();
                this.channelPanel.add(this.extMuxPanel);
                this.channelPanel.revalidate();
                this.meaPanel.setControlsEnabled(false);
                this.extMuxPanel.setPanelEnabled(false);
            }
            else if(this.portCombo.getSelectedItem().equals("MUX96")) {
                this.channelPanel.setEnabled(true);
                this.channelPanel.removeAll();
                this.channelPanel.add(this.extMuxPanel);
                this.channelPanel.revalidate();
                this.meaPanel.setControlsEnabled(false);
                this.extMuxPanel.setPanelEnabled(false);
            }
        }
        else if (e.getSource() == this.okButton) {
            // If validation fails, an error is shown and the dialog stays open. Only valid input
            // or cancel hides the dialog and releases the blocked setVisible call in the
            // constructor.
            if (this.validateInput()) {
                this.setVisible(false);
            }
        }
        else if (e.getSource() == this.cancelButton) {
            // Cancel hides the dialog without setting result, so getResult returns null unless an
            // earlier ok succeeded.
            this.setVisible(false);
        }
    }

}
