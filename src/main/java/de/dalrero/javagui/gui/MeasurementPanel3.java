/*
 * Builds and drives a Swing panel for preparing and running measurements: a tree of setups, name
 * and channel fields, device storage buttons, autosave options and start, wait, pause and
 * compensate toggles. The constructor assembles nested GridBag panels and registers this panel as
 * action and mouse listener on most controls, so actionPerformed and mouseClicked dispatch by
 * event source. Selecting or clicking in the tree calls stopMeasurement, which climbs from the
 * selected node to its enclosing MeasurementSetup5 and fills the name and channel fields; typing
 * in the name field writes back into that same setup. Most commands are forwarded to the
 * MainController, while pause and per-channel pause go straight to the static
 * MainController.streamer.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.utility.MathDspUtils;

/** Measurement panel with setup tree, device storage and file saving. */
public final class MeasurementPanel3 extends AbstractMeasurePanel {
    /** Compensate Button */
    private JToggleButton compensateButton;
    /** Pause Button */
    private JToggleButton pauseButton;
    /** Toggle Button during Waiting for Data */
    private JToggleButton waitButton;
    /** Create Setup Button */
    private JButton createSetupButton;
    /** Load Setup from Device Button */
    private JButton loadFromDeviceButton;
    /** Save Setup to Device Button */
    private JButton saveToDeviceButton;
    /** Directory Button */
    private JButton directoryButton;
    /** Resistance Limits Button */
    private JButton resistanceLimitsButton;
    /** Compensation Reset Button */
    private JButton resetCompensationButton;
    /** Autosave Checkbox */
    private JCheckBox autosaveCheckBox;
    /** Show compensation data Checkbox */
    private JCheckBox showCompensationCheckBox;
    /** File format combobox */
    private JComboBox<String> fileFormatComboBox;
    /** Parent Panel */
    private JPanel measurementPanel;
    /** Active Channels Textfield */
    private JTextField channelsField;
    /** Directory Textfield */
    private JTextField directoryField;
    /** Channel Status Panel */
    private ChannelStatusPanel channelSelector;
    /**
     * Constructor.
     * @param controller Controller the panel should be attached to
     */
    public MeasurementPanel3(MainController controller) {
        // Must run first: controller, data, toggleButton, actionButton, cancelButton, textField
        // and showTreeBox are not declared here and are used below, so they come from the
        // superclass.
        super(controller);

        // Each toggle reports clicks to this panel's actionPerformed, and the added mouse listener
        // also routes presses through mousePressed, which records the drop action before any drag.
        toggleButton = new JToggleButton("measure");
        toggleButton.addActionListener(this);
        toggleButton.addMouseListener(this);
        toggleButton.setPreferredSize(new Dimension(90,20));
        waitButton = new JToggleButton("wait for data");
        waitButton.addActionListener(this);
        waitButton.addMouseListener(this);
        waitButton.setPreferredSize(new Dimension(95,20));
        resistanceLimitsButton = new JButton("set resistance limits");
        resistanceLimitsButton.addActionListener(this);
        resistanceLimitsButton.addMouseListener(this);
        resistanceLimitsButton.setPreferredSize(new Dimension(140,20));
        compensateButton = new JToggleButton("compensate");
        compensateButton.addActionListener(this);
        compensateButton.addMouseListener(this);
        compensateButton.setPreferredSize(new Dimension(90,20));
        // The pause toggle gets no mouse listener, unlike the other toggles.
        pauseButton = new JToggleButton("pause");
        pauseButton.addActionListener(this);
        pauseButton.setPreferredSize(new Dimension(90,20));
        resetCompensationButton = new JButton("reset compensation");
        resetCompensationButton.addActionListener(this);
        
        JPanel limitPanel = new JPanel();
        limitPanel.setLayout(new GridLayout(1,2));
        limitPanel.add(resistanceLimitsButton);
        limitPanel.add(resetCompensationButton);
        // GridLayout ignores the column count when rows is non-zero, so these four buttons end up
        // in one row of four columns.
        JPanel okSendPanel = new JPanel();
        okSendPanel.setLayout(new GridLayout(1,2));
        okSendPanel.add(toggleButton);
        okSendPanel.add(waitButton);
        okSendPanel.add(pauseButton);
        okSendPanel.add(compensateButton);
        // Casting to GridBagLayout requires the superclass to have installed that layout; any
        // other layout throws ClassCastException here.
        GridBagLayout layout =(GridBagLayout) getLayout();
        JPanel panel;
        // self and owner both alias this panel so that the anonymous listeners below, where this
        // is the listener object, can reach the panel's fields.
        MeasurementPanel3 self = this;
        GridBagLayout panelLayout = new GridBagLayout();
        panel = new JPanel(panelLayout);
        panel.setBorder(BorderFactory.createTitledBorder("Measurement"));
        // actionPerformed compares event sources against these field references, so replacing a
        // button object must keep the field pointing at the one that was added to the layout.
        self.actionButton = new JButton("load");
        self.actionButton.setPreferredSize(new Dimension(120,20));
        self.actionButton.addActionListener(self);
        self.cancelButton = new JButton("save");
        self.cancelButton.setPreferredSize(new Dimension(120,20));
        self.cancelButton.addActionListener(self);
        self.createSetupButton = new JButton("create setup");
        self.createSetupButton.setPreferredSize(new Dimension(120,20));
        self.createSetupButton.addActionListener(self);
        self.loadFromDeviceButton = new JButton("load from device");
        self.loadFromDeviceButton.setPreferredSize(new Dimension(120,20));
        self.loadFromDeviceButton.addActionListener(self);
        self.saveToDeviceButton = new JButton("save to device");
        self.saveToDeviceButton.setPreferredSize(new Dimension(120,20));
        self.saveToDeviceButton.addActionListener(self);
        JPanel freqPanel;
        MeasurementPanel3 owner = this;
        freqPanel = new JPanel();
        // Zero rows means a single column that grows with each added component: the label, field,
        // label and field added below give four rows.
        freqPanel.setLayout(new GridLayout(0,1,5,0));
        freqPanel.setBorder(BorderFactory.createTitledBorder("Frequency-Setup"));

        JLabel nameLabel;
        nameLabel = new JLabel("Name:");
        nameLabel.setToolTipText("The Name of the Measurement.");
        JLabel channelsLabel = new JLabel("Channels:");
        channelsLabel.setToolTipText("Channels active in this setup");
        owner.textField = new JTextField(1);
        owner.textField.setBackground(new Color(238,238,238));
        owner.textField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // Keeps the enclosing setup's name in step with the field on every insertion or removal.
        // Because stopMeasurement fills this field with setText, those calls also fire these
        // events and write the displayed text back into the setup.
        owner.textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public final void changedUpdate(DocumentEvent e) {
                // attribute changes do not affect the name
            }
            @Override
            public final void insertUpdate(DocumentEvent e) {
                applyNameChange();
            }
            @Override
            public final void removeUpdate(DocumentEvent e) {
                applyNameChange();
            }

            /** Update the name if in tree. */
            private void applyNameChange() {
                // With nothing selected or the root selected there is no setup to rename.
                // Otherwise it climbs parents until a node holds a MeasurementSetup5; e.g. a child
                // selected under setup S renames S, and reaching the root first changes nothing.
                if (owner.data.selectedNode() != null) {
                    if (owner.data.selectedNode().isRoot()) return;
                    DefaultMutableTreeNode node = owner.data.selectedNode();
                    while (!(node.getUserObject() instanceof MeasurementSetup5)) {
                        if (node.isRoot()) {
                            return;
                        }
                        node = (DefaultMutableTreeNode) node.getParent();
                    }
                    MeasurementSetup5 msetup;
                    try {
                        msetup = (MeasurementSetup5) node.getUserObject();
                    } catch (ClassCastException cce) {
                        return;
                    }
                    // refreshNode followed by repaint lets the tree show the new label
                    // immediately.
                    msetup.setName(owner.textField.getText());
                    owner.data.refreshNode(node);
                    owner.data.repaint();
                }
            }
        });
        // Read-only; stopMeasurement fills it with the active channels of the selected setup.
        owner.channelsField = new JTextField(20);
        owner.channelsField.setEditable(false);
        owner.channelsField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        freqPanel.add(nameLabel);
        freqPanel.add(owner.textField);
        freqPanel.add(channelsLabel);
        freqPanel.add(owner.channelsField);
        // The tree and its listeners are set up only if the superclass did not already supply a
        // tree.
        if (self.data == null) {
            self.data = new DataTree(self.controller);
            self.data.setTransferHandler(new DataTransferHandler(self.controller));
            // Discontiguous selection lets the user pick several non-adjacent nodes at once.
            self.data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            self.data.addMouseListener(self);
            // Pressing Delete while the tree has focus sends an ActionEvent to this panel's
            // actionPerformed.
            self.data.registerKeyboardAction(self,KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
            self.data.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public final void valueChanged(TreeSelectionEvent me) {
                    // A null last-selected component means the selection was cleared; only a real
                    // selection refreshes the fields and notifies the controller.
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode) self.data.getLastSelectedPathComponent();
                    if (node == null) {
                        return;
                    }
                    self.stopMeasurement();
                    self.controller.updateSelection();
                }
            });
        }
        JPanel autosavePanel = new JPanel(new GridBagLayout());
        // Ticking or clearing Autosave enables or disables showTreeBox through
        // refreshEnabledState.
        self.autosaveCheckBox = new JCheckBox("Autosave");
        self.autosaveCheckBox.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent e) {
                self.refreshEnabledState();
            }
        });
        // Called once here so the initial state matches the unticked box, leaving showTreeBox
        // disabled at start.
        self.refreshEnabledState();
        // Entry order fixes what getFileFormatIndex returns: ".spec" at index 0 gives 1, ".xls" at
        // index 1 gives 2.
        self.fileFormatComboBox = new JComboBox<>(new String[] { ".spec", ".xls"});
        self.directoryButton = new JButton("directory");
        self.directoryButton.addActionListener(self);
        self.directoryField = new JTextField(37);
        self.directoryField.setFont(new Font("Dialog", Font.PLAIN, 10));
        // Shows the first save directory; the field cannot be typed into and is refreshed from the
        // controller in startMeasurement, while the directory button calls chooseDirectory(0) for
        // the same index.
        self.directoryField.setText(self.controller.getSaveDirectories()[0]);
        self.directoryField.setHorizontalAlignment(SwingConstants.LEFT);
        self.directoryField.setEditable(false);
        self.showCompensationCheckBox = new JCheckBox("Show compensation data");
        // panelY tracks the next free row of autosavePanel so showTreeBox lands below the optional
        // compensation checkbox: row 2 normally, row 3 when that checkbox is added.
        int panelY = 0;
        MathDspUtils.addToGridBag(autosavePanel, self.autosaveCheckBox , 0, 0, 1,1, 0, 0);
        MathDspUtils.addToGridBag(autosavePanel, self.directoryButton, 1, 0, 1, 1, 0, 0);
        // The format combo is created in every case but shown only when the handler is not a
        // TvisDevice; when hidden it keeps its first entry, so getFileFormatIndex returns 1.
        if (!(self.controller.getConnection().getHandler() instanceof TvisDevice)) {
            MathDspUtils.addToGridBag(autosavePanel, self.fileFormatComboBox, 2, 0, 1, 1, 0, 0);
        }
        panelY++;
        MathDspUtils.addToGridBag(autosavePanel, self.directoryField , 0, 1, 3,1, 0, 0);
        panelY++;
        // The compensation checkbox is placed only for this manufacturer, but it always exists, so
        // isShowCompensation still answers for others.
        if (MainController.getManufacturer() == MathDspUtils.Manufacturer.MICRONAS) {
            AppSettings s1 = self.controller.getSettings();
            String sh1 = s1.getProperty("showCompensationSpectra");
            // A missing setting gives false; Boolean.valueOf accepts "true" in any letter case and
            // treats every other string as false.
            self.showCompensationCheckBox.setSelected(
                    (sh1 == null) ? false : Boolean.valueOf(sh1).booleanValue());
            MathDspUtils.addToGridBag(autosavePanel, self.showCompensationCheckBox, 0, 2, 1, 1, 0, 0);
            panelY++;
        }
        MathDspUtils.addToGridBag(autosavePanel, self.showTreeBox , 0, panelY, 1, 1, 0, 0);
        JScrollPane jspSetups = new JScrollPane(self.data);
        jspSetups.setPreferredSize(new Dimension(100,170));
        // The four device and file buttons share two columns with weight 0.5 each; create setup
        // spans both columns on the row below.
        MeasurementUtils.addToGridWithFill(panel, panelLayout, self.actionButton, 0, 0, 1, 1, 0.5, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
        MeasurementUtils.addToGridWithFill(panel, panelLayout, self.cancelButton, 1, 0, 1, 1, 0.5, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
        MeasurementUtils.addToGridWithFill(panel, panelLayout, self.loadFromDeviceButton, 0, 1, 1, 1, 0.5, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
        MeasurementUtils.addToGridWithFill(panel, panelLayout, self.saveToDeviceButton, 1, 1, 1, 1, 0.5, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
        MeasurementUtils.addToGridWithFill(panel, panelLayout, self.createSetupButton, 0, 2, 2, 1, 1, 0.0,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
        MeasurementUtils.addToGrid(panel, panelLayout, freqPanel, 0, 3, 2, 1, 0, 0);
        MeasurementUtils.addToGrid(panel, panelLayout, autosavePanel, 0, 4, 2, 1, 0, 0);
        // The scroll pane holding the tree gets all of the panel's vertical weight, so extra
        // height goes to the setup tree.
        MeasurementUtils.addToGrid(panel, panelLayout, jspSetups, 0, 5, 2, 1,0.0, 1.0);
        self.measurementPanel = panel;
        // The number of channel cells comes from the device count, which requires the connection
        // handler to be an Isx5v2Device; any other handler makes this cast throw
        // ClassCastException.
        self.channelSelector = new ChannelStatusPanel(((Isx5v2Device) controller.getConnection().getHandler()).getDeviceCount());
        self.channelSelector.setPreferredSize(new Dimension(100, 30));
        self.channelSelector.addMouseListener(this);
        // Of the six rows, only the measurement panel (0.3) and the logo panel (0.7) take vertical
        // weight, so they share any extra height in that ratio.
        MeasurementUtils.addToGrid(this, layout, self.measurementPanel, 0, 0, 1, 1,1.0,0.3);
        MeasurementUtils.addToGridWithFill(this, layout, limitPanel, 0, 1, 1, 1,
                1, 0, GridBagConstraints.NONE ,GridBagConstraints.CENTER);
        MeasurementUtils.addToGridWithFill(this, layout, okSendPanel, 0, 2, 1, 1,
                1, 0, GridBagConstraints.NONE ,GridBagConstraints.CENTER);
        MeasurementUtils.addToGrid(this, layout, createProgressPanel(), 0, 3, 1, 1,1.0,0);
        MeasurementUtils.addToGrid(this, layout, channelSelector, 0, 4, 1, 1,1.0,0);
        MeasurementUtils.addToGrid(this, layout, createLogoPanel(), 0, 5, 1, 1,1.0,0.7);
    }

    @Override
    public final JToggleButton getToggleButton() {
        // Returns the "measure" toggle created in the constructor.
        return toggleButton;
    }

    public final JToggleButton getWaitButton() {
        // Returns the "wait for data" toggle.
        return waitButton;
    }

    /** 
     * Returns compensate button.
     * @return Compensate button
     */
    public final JToggleButton getCompensateButton() {
        return compensateButton;
    }

    /**
     * Autosave selected?.
     * @return <code>true</code> if autosave checkbox is selected, <code>false</code>else
     */
    public final boolean isAutosaveSelected() {
        return autosaveCheckBox.isSelected();
    }

    /**
     * Set the status of the autosave checkbox.
     * @param autoSave <code>true</code> if selected, <code>false</code> else
     */
    public final void setAutosave(boolean autoSave) {
        autosaveCheckBox.setSelected(autoSave);
    }

    /**
     * Show compensation data checkbox
     * selected?.
     * @return <code>true</code> if show compensation checkbox is selected, <code>false</code>else
     */
    public final boolean isShowCompensation() {
        return showCompensationCheckBox.isSelected();
    }

    /** 
     * Returns pause button.
     * @return Pause button
     */
    public final JToggleButton getPauseButton() {
        return pauseButton;
    }

    /** 
     * Returns channel status panel
     * @return Channel status panel
     */
    public final ChannelStatusPanel getChannelSelector() {
        return channelSelector;
    }

    /** Enable or disable the show tree checkbox. */
    private void refreshEnabledState() {
        // showTreeBox is usable only while autosave is ticked.
        showTreeBox.setEnabled(autosaveCheckBox.isSelected());
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // The measure, wait and compensate toggles act only when the click leaves them selected;
        // clearing one does nothing here.
        if (ae.getSource() == toggleButton && toggleButton.isSelected()) {
            controller.startMeasurement();
        }
        if (ae.getSource() == waitButton && waitButton.isSelected()) {
            controller.waitForData();
        } else if (ae.getSource() == compensateButton && compensateButton.isSelected()) {
            // Compensation starts for whatever object is currently selected in the tree.
            controller.startCompensation(data.selectedObject());
        } else if (ae.getSource() == createSetupButton) {
            // A null setup from the dialog leaves the tree unchanged; otherwise the new setup is
            // added to the tree.
            SlotSetupDialog dialog = new SlotSetupDialog(controller);
            MeasurementSetup5 sw = dialog.getSetup();
            if (sw != null) {
                data.addSetup(sw);
            }
        } else if (ae.getSource() == actionButton) {
            // The button labelled "load" is the actionButton; the "save" button is the
            // cancelButton and calls saveData.
            controller.loadData();
        } else if (ae.getSource() == cancelButton) {
            saveData();
        } else if (ae.getSource() == loadFromDeviceButton) {
            String s;
            // Prompts with default 1 until the user cancels or gives a number. Non-numeric text
            // re-prompts, a number outside 1..255 shows an error and ends without retry. E.g.
            // "abc" prompts again, "300" shows the error, "7" loads from location 7.
            while ((s = JOptionPane.showInputDialog(this, "Load from storage location:", 1)) != null) {
                int storage;
                try {
                    storage = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                if (storage <= 0 || storage > 255) {
                    JOptionPane.showMessageDialog(this, "Storage location is out of range (1 .. 255). ", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                controller.loadFromDevice(storage);
                return;
            }
        } else if (ae.getSource() == saveToDeviceButton) {
            String s;
            // Same prompt loop as loading: cancel returns null and exits, bad text re-prompts,
            // out-of-range numbers end with an error, and 1..255 is passed to saveToDevice.
            while ((s = JOptionPane.showInputDialog(this, "Save to storage location:", 1)) != null) {
                int storage;
                try {
                    storage = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                if (storage <= 0 || storage > 255) {
                    JOptionPane.showMessageDialog(this, "Storage location is out of range (1 .. 255). ", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                controller.saveToDevice(storage);
                return;
            }
        } else if (ae.getSource() == pauseButton) {
            // Pausing needs a streamer whose first state value is neither 2 nor -1; then the
            // streamer follows the toggle's new selected state.
            if (MainController.streamer == null) return;
            if (MainController.streamer.getState()[0]== 2
                ||MainController.streamer.getState()[0]== -1
                ||MainController.streamer.getState()[0]== 2) return;
                MainController.streamer.setPaused(this.pauseButton.isSelected());
        } else if (ae.getSource() == directoryButton) {
            // Index 0 is the same save directory that directoryField displays.
            controller.chooseDirectory(0);
        } else if (ae.getSource() == resistanceLimitsButton) {
            controller.openResistanceLimits();
        } else if (ae.getSource() == resetCompensationButton) {
            // After the reset, stopMeasurement refreshes the name and channel fields from the
            // current selection.
            controller.resetCompensation();
            this.stopMeasurement();
        }
    }

    @Override
    public final void mouseClicked(MouseEvent me) {
        // A click on a channel cell (channelAt gives -1 outside any cell) toggles that channel
        // while the streamer state is 1 or 3: status 1 pauses it and shows 2, status 2 resumes it
        // and shows 1, status 0 is left alone.
        if (me.getSource() == channelSelector) {
                    Point point = me.getPoint();
            int channel = channelSelector.channelAt(point);
            if (channel != -1 && MainController.streamer != null
                    && (MainController.streamer.getState()[0]!= 2
                    && MainController.streamer.getState()[0]!= -1
                    && MainController.streamer.getState()[0]!= 2)) {
                        if (MainController.streamer.getState()[0] == 1
                                || MainController.streamer.getState()[0] == 3 ) {
                if(this.channelSelector.getChannelStatus(channel) == 1){
                ((Isx5Streamer)MainController.streamer).setChannelPaused(this.channelSelector.channelAt(point), true);
                                this.channelSelector.setChannelStatus(channel, 2);
                } else if (this.channelSelector.getChannelStatus(channel) == 2) {
                            ((Isx5Streamer)MainController.streamer).setChannelPaused(this.channelSelector.channelAt(point), false);
                                        this.channelSelector.setChannelStatus(channel, 1);
                                } else if (this.channelSelector.getChannelStatus(channel) == 0) {
                                }
                }
                        }
                }
                // A right click on the tree opens its context menu.
                if (me.getSource() == data ) {
                    if(me.getButton() == MouseEvent.BUTTON3){
                        DataTreeActions.showTreePopupMenu(me, data, controller, null, this);
                    }
                }
                // Any click on the tree, including the right click above, refreshes the name and
                // channel fields.
                if (me.getSource() == data) {
                        this.stopMeasurement();
                }
                // A left double click opens the editor for the node on the path closest to the
                // click point.
                if (me.getSource() == data && me.getClickCount() == 2) {
                    if (me.getButton() == MouseEvent.BUTTON1) {
                        Object node =
                                data.getClosestPathForLocation(me.getX(), me.getY()).getLastPathComponent();
                        DataTreeActions.openNodeEditor(me, node, controller);
                    }
                }
    }

    @Override
    public final void mouseEntered(MouseEvent arg0) {

    }

    @Override
    public final void mouseExited(MouseEvent arg0) {

    }

    @Override
    public final void mousePressed(MouseEvent me) {
        // Records the modifier keys held at press time as the drop action of the main window's
        // transfer handler, so a drag that follows uses them.
        controller.getMainWindow().getTransferHandler().setDropAction(me.getModifiers());
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {

    }

    @Override
    public final void stopMeasurement() {
        // Refreshes the name and channel fields from the setup enclosing the selected node; msetup
        // stays null, and both fields are cleared, when nothing or the root is selected.
        MeasurementSetup5 msetup = null;
        if (data.selectedNode() != null) {
            if (!data.selectedNode().isRoot()) {
                // The selected node is refreshed in the tree before its setup is looked up.
                data.refreshNode(data.selectedNode());
                DefaultMutableTreeNode node = data.selectedNode();
                while (!(node.getUserObject() instanceof MeasurementSetup5)) {
                    // Climbing stops at the root or at a node whose user object equals "Unsorted";
                    // returning there leaves both fields showing their previous text.
                    if (!node.isRoot() && !node.getUserObject().equals("Unsorted")) {
                        node = (DefaultMutableTreeNode) node.getParent();
                    } else {
                        return;
                    }
                }
                try {
                    msetup = (MeasurementSetup5) node.getUserObject();
                } catch (ClassCastException cce) {
                    return;
                }
            }
        }
        if (msetup == null) {
            textField.setText("");
            channelsField.setText("");
        } else {
            textField.setText(msetup.getName2());
            // The active channels pass through MathUtil.incrementEach with 1 and are shown in
            // Arrays.toString form, such as "[1, 3]".
            channelsField.setText("" + (Arrays.toString(MathUtil.incrementEach(msetup.getActiveChannels(), 1))));
        }
    }

    @Override
    public final void startMeasurement() {
        // Starting a measurement refreshes the displayed save directory from the controller.
        directoryField.setText(controller.getSaveDirectories()[0]);
    }

    /** 
     * Return the selected file format (1 .spec, 2 .xls).
     * @return File format index
     */
    public final int getFileFormatIndex() {
        // Adds 1 to the zero-based combo index: ".spec" gives 1 and ".xls" gives 2.
        return fileFormatComboBox.getSelectedIndex() + 1;
    }
}
