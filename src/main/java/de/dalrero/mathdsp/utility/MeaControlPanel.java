/*
 * Swing panel for building and showing a list of measurement rows, each an int[4] of C, R, W and
 * WS ports, drawn next to an MEA picture that carries one radio button per port. The combo box
 * switches between a generic edge layout and an MEA60 grid layout; switching converts every stored
 * row through ChannelMap and moves the buttons to match the loaded image. The add toggle starts a
 * click sequence in actionPerformed, tracked by the shared field step, that fills the four text
 * fields and then appends a row. Selecting a row highlights its ports, the Delete key removes
 * rows, and the column getters hand rows back in generic numbering whichever mode is active.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.javagui.gui.MuxRouting;
import de.dalrero.mathdsp.mux.ChannelMap;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.testerSW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Display and control panel for the MEA port configuration (MUX mapping).
 * List entries hold the ports C, R, W and WS; -4 marks REF and -1 marks GND.
 */
public final class MeaControlPanel extends JPanel implements ActionListener
{
    private MeaImagePanel imagePanel;
    private JToggleButton addToggle;
    private JComboBox modeCombo;
    private JTextField cField;
    private JTextField rField;
    private JTextField wField;
    private JTextField wsField;
    /**
     * One button per port, stored at index generic port number minus one, so every lookup by port
     * subtracts one; the loops in this class walk all 60 slots.
     */
    private Vector<JRadioButton> portButtons;
    /**
     * State of the add sequence: 0 idle, 1 waiting for C, 2 for R, 3 for W, 5 for WS;
     * actionPerformed reads it to decide what a port click means.
     */
    private int step = 0;
    private JList configList;
    private int lastIndex;
    /**
     * In the code this is true after layoutPorts (generic image and layout) and false after
     * choosing MEA60, and while false the stored rows hold MEA60 numbers rather than generic ones.
     */
    private boolean nativeMapping = true; //false - mea60 , true - generic mapping
    /**
     * The four role colours tint both the text fields and the port buttons, so a highlighted
     * button shows which column it belongs to.
     */
    private final Color cColor = PlotData.limeColor();
    private final Color rColor = PlotData.orangeColor();
    private final  Color wColor  = new Color(204, 153, 102);
    private final Color wsColor   = PlotData.steelBlueColor();

    /**
     * Constructor which initializes Display, computes port button layouts in image and create GUI
     */
    public MeaControlPanel()
    {

        lastIndex = 0;
        portButtons = new Vector<JRadioButton>(60);
        imagePanel = new MeaImagePanel();
        imagePanel.setLayout(null);
        JPanel meaControllPanel = new JPanel();

        addToggle = new JToggleButton("add");
        // The toggle and the combo box stay disabled until setControlsEnabled(true) is called.
        addToggle.setEnabled(false);
        addToggle.addActionListener(this);

        modeCombo = new JComboBox(new String[]{"MEA60", "GENERIC"});
        modeCombo.addActionListener(this);
        modeCombo.setEnabled(false);
        // The action listener is already attached, so this selection runs actionPerformed; at this
        // point portButtons is still empty, so the generic branch only reloads the image and lays
        // out nothing.
        modeCombo.setSelectedIndex(1);

        cField = new JTextField(5);
        cField.setEditable(false);
        cField.setBackground(cColor);
        JPanel cPanel = new JPanel();
        cPanel.add(cField);
        cPanel.setBorder(BorderFactory.createTitledBorder("C"));

        rField = new JTextField(5);
        rField.setEditable(false);
        rField.setBackground(rColor);
        JPanel rPanel = new JPanel();
        rPanel.add(rField);
        rPanel.setBorder(BorderFactory.createTitledBorder("R"));

        wField = new JTextField(5);
        wField.setEditable(false);
        wField.setBackground(wColor);
        JPanel wPanel = new JPanel();
        wPanel.add(wField);
        wPanel.setBorder(BorderFactory.createTitledBorder("W"));

        wsField = new JTextField(5);
        wsField.setEditable(false);
        wsField.setBackground(wsColor);
        JPanel wsPanel = new JPanel();
        wsPanel.add(wsField);
        wsPanel.setBorder(BorderFactory.createTitledBorder("WS"));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setPreferredSize(new Dimension(150, 45));
        MathDspUtils.addToGridBag(buttonPanel, addToggle, 0, 0);
        buttonPanel.setBorder(BorderFactory.createTitledBorder("MEA"));

        // Every other method casts the model to DefaultListModel and each element to int[4], so
        // rows must be added only in that form.
        configList = new JList(new DefaultListModel());
        configList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public final void valueChanged(ListSelectionEvent e)
            {
                // Runs on every selection change, including the adjusting events fired while
                // dragging a selection.
                showSelectedConfig();
            }
        });

        configList.setCellRenderer(new ChannelRowRenderer());
        configList.addKeyListener(new KeyAdapter()
        {
            @Override
            public final void keyReleased(KeyEvent e)
            {
                // 127 is the ASCII delete character, so releasing Delete removes all selected
                // rows.
                if (e.getKeyChar() == 127)
                {
                    removeSelectedConfigs();
                }
            }
        });
        JScrollPane scroll = new JScrollPane(configList);
        scroll.setPreferredSize(new Dimension(20, 70));

        meaControllPanel.setLayout(new GridBagLayout());

        MathDspUtils.addToGridBag(meaControllPanel, modeCombo, 0, 0, 2, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, buttonPanel, 0, 1, 2, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, cPanel, 0, 2, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, rPanel, 1, 2, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, wPanel, 0, 3, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, wsPanel, 1, 3, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(meaControllPanel, scroll, 0, 4, 2, 1, 1.0, 1.0);
        this.add(meaControllPanel);

        this.add(imagePanel);

        this.add(imagePanel);

        // Must run after imagePanel exists, because the buttons are placed on it with absolute
        // coordinates (its layout is null).
        buildPortButtons();
    }

    /**
     * Create port buttons and set location
     */
    private void buildPortButtons()
    {

        // Row 0 of this table supplies the generic port numbers; one button is created per entry.
        int[][] ports = ChannelMap.getGenericPorts();
        // Pads the vector with nulls so set(index) below can fill slots in any order.
        portButtons.setSize(60);
        for (int i = 0; i < ports[0].length; i++)
        {

            JRadioButton button = new JRadioButton();
            button.setToolTipText("" + ports[0][i]);
            // The name keeps the generic port number permanently, while the tooltip changes with
            // the mode; both layout methods read the name to recover the port.
            button.setName("" + ports[0][i]);
            button.setVisible(true);
            button.setEnabled(false);
            button.setSize(16, 16);

            imagePanel.add(button);
            button.addActionListener(this);
            // A port number outside 1..60 would be out of range for this 60 slot vector.
            portButtons.set(ports[0][i] - 1, button);
        }
        layoutPorts();
    }

    /**
     * Switch to the generic mapping: convert the list entries and lay out the port buttons on the generic MEA image
     */
    private void layoutPorts()
    {

        // Rows are converted back only when leaving MEA60 mode; in generic mode they are already
        // generic and stay untouched.
        if (!nativeMapping)
        {  //convert entries back to generic ports

            for (int i = 0; i < this.configList.getModel().getSize(); i++)
            {
                // Taking the head and appending at the tail keeps the size constant, so after n
                // passes each row was converted once and the order is kept, e.g. [A,B,C] ->
                // [B,C,A'] -> [C,A',B'] -> [A',B',C'].
                int[] entry = (int[]) ((DefaultListModel) this.configList.getModel()).remove(0);

                // REF (-4) is kept as is; every other value, GND included, goes through
                // ChannelMap.toGenericPort.
                if (entry[0] != -4)

                { entry[0] = ChannelMap.toGenericPort(entry[0]);
                }

                if (entry[1] != -4)
                {
                    entry[1] = ChannelMap.toGenericPort(entry[1]);
                }

                if (entry[2] != -4)
                {
                    entry[2] = ChannelMap.toGenericPort(entry[2]);
                }
                if (entry[3] != -4)
                {
                    entry[3] = ChannelMap.toGenericPort(entry[3]);
                }

                ((DefaultListModel) this.configList.getModel()).addElement(entry);
            }
        }

        nativeMapping = true;
        imagePanel.loadImage(testerSW.class.getResource("icons/mea-generic.jpg"));
        for (int i = 0; i < this.portButtons.size(); i++)
        {
            int port = Integer.parseInt(this.portButtons.get(i).getName());
            portButtons.get(i).setToolTipText("" + port);
            // Zero-based port so that port / 15 picks one of the four edges of 15 ports each.
            port--;
            switch (port / 15)
            {
                case 0:
                    // Top edge, right to left: port 1 (0) lands at x 275, port 15 (14) at x 275.2
                    // - 240.8 = 34.
                    this.portButtons.get(i).setLocation((int) (275.2 - port * 17.2), 12);
                    break;
                case 1:
                    // Left edge, top to bottom: port 16 at y 12, port 30 at y 12 + 14 * 17.7 =
                    // 259.
                    this.portButtons.get(i).setLocation(15, (int) (12 + (port - 15) * 17.7));
                    break;
                case 2:
                    // Bottom edge, left to right: port 31 (30) at x 275.2 - 15 * 17.2 = 17, port
                    // 45 (44) at x 258.
                    this.portButtons.get(i).setLocation((int) (275.2 - (15 - (port - 30)) * 17.2), 277);
                    break;
                case 3:
                    // Right edge, bottom to top: port 46 (45) at y 12 + 15 * 17.7 = 277, port 60
                    // (59) at y 29; a port above 60 matches no case and keeps its position.
                    this.portButtons.get(i).setLocation(275, (int) (12 + (15 - (port - 45)) * 17.7));
                    break;
            }
        }
    }

    /**
     * Selects/Highlights the ports which are assigned to selected configuration
     */
    public final void showSelectedConfig()
    {
        int[] cfg;
        // Clearing the selection, for example by removing rows, fires this with no selected value,
        // so there is nothing to show.
        if(this.configList.getSelectedValue()==null)return;

         // Works on a copy so the conversion below does not change the row held in the list.
         cfg = ((int[]) this.configList.getSelectedValue()).clone();

        // In MEA60 mode the stored values are turned back into generic ports, because the buttons
        // are indexed by generic port minus one.
        if (!nativeMapping)
        {
            for (int k = 0; k < 4; k++)
            {
                cfg[k] = toGenericCode(cfg[k]);
            }
        }

        //reset buttons
        for (int i = 0; i < this.portButtons.size(); i++)
        {
            // Every button is cleared first so the ports of the previously selected row do not
            // stay highlighted.
            this.portButtons.get(i).setBackground(Color.lightGray);
            this.portButtons.get(i).setSelected(false);
        }

        //show selection
        if (cfg[0] == -4)
        {
            this.cField.setText("REF");
        }
        else if (cfg[0] == -1)
        {
            this.cField.setText("GND");
        }
        else
        {
            // Needs cfg[0] in 1..60 because the button index is port - 1. -4 and -1 are handled as
            // special values above.
            this.portButtons.get(cfg[0] - 1).setBackground(this.cColor);
            this.portButtons.get(cfg[0] - 1).setSelected(true);
            this.cField.setText("" + cfg[0]);
        }

        if (cfg[1] == -4)
        {
            this.rField.setText("REF");
        }
        else if (cfg[1] == -1)
        {
            this.rField.setText("GND");
        }
        else
        {
            this.portButtons.get(cfg[1] - 1).setBackground(this.rColor);
            this.portButtons.get(cfg[1] - 1).setSelected(true);
            this.rField.setText("" + cfg[1]);
        }

        if (cfg[2] == -4)
        {
            this.wField.setText("REF");
        }
        else if (cfg[2] == -1)
        {
            this.wField.setText("GND");
        }
        else
        {
            this.portButtons.get(cfg[2] - 1).setBackground(this.wColor);
            this.portButtons.get(cfg[2] - 1).setSelected(true);
            this.wField.setText("" + cfg[2]);
        }

        if (cfg[3] == -4)
        {
            this.wsField.setText("REF");
        }
        else if (cfg[3] == -1)
        {
            this.wsField.setText("GND");
        }
        else
        {
            this.portButtons.get(cfg[3] - 1).setBackground(this.wsColor);
            this.portButtons.get(cfg[3] - 1).setSelected(true);
            this.wsField.setText("" + cfg[3]);
        }

    }

    /**
     * Set control enabled
     *
     * @param enable
     */
    public final void setControlsEnabled(boolean enable)
    {
        // Port buttons are not touched here; they are enabled only by the add sequence.
        this.addToggle.setEnabled(enable);
        this.modeCombo.setEnabled(enable);
        this.configList.setEnabled(enable);
    }

    /**
     * Remove the selected configurations from the list and reset the port buttons.
     *
     */
    public final void removeSelectedConfigs()
    {
        int[] indicesToRemove = this.configList.getSelectedIndices();
        // Sorted and removed from the highest index down, so each removal leaves the smaller
        // indices still to be removed unchanged, e.g. [1,3] removes 3 then 1.
        Arrays.sort(indicesToRemove);
        if (indicesToRemove.length > 0)
        {
            for (int i = indicesToRemove.length - 1; i >= 0; i--)
            {
                ((DefaultListModel) this.configList.getModel()).remove(indicesToRemove[i]);
            }
            this.cField.setText("");
            this.rField.setText("");
            this.wField.setText("");
            this.wsField.setText("");
            // Clears the highlights and also un-toggles add, ending any add sequence in progress.
            this.resetPortButtons();

        }
    }

    /**
     * Return all entries of the C column
     *
     * @return int array with all entries or null if no entries are included
     */
    public final int[] getCColumn()
    {
        // The result has one value per row in list order, or null when the list is empty; C values
        // are converted to generic numbers in MEA60 mode.
        int[] inChannels = new int[((DefaultListModel) this.configList.getModel()).getSize()];
        if (inChannels.length == 0)return null;
        for (int i = 0; i < inChannels.length; i++)
        {
            if (!nativeMapping)
            {
                inChannels[i] = toGenericCode(((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[0]);
            }
            else
            {
                inChannels[i] = ((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[0];
            }
        }
        return inChannels;
    }

    /**
     * Return all entries of the R column
     *
     * @return int array with all entries or null if no entries are included
     */
    public final int[] getRColumn()
    {
        // Same as getCColumn, but for index 1 of each row.
        int[] outChannels = new int[((DefaultListModel) this.configList.getModel()).getSize()];
        if (outChannels.length == 0)return null;
        for (int i = 0; i < outChannels.length; i++)
        {
            if (!nativeMapping)
            {
                outChannels[i] = toGenericCode(((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[1]);
            }
            else
            {
                outChannels[i] = ((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[1];
            }
        }
        return outChannels;
    }

    /**
     * Return all entries of the W column
     *
     * @return int array with all entries or null if no entries are included
     */
    public final int[] getWColumn()
    {
        // Same as getCColumn, but for index 2 of each row.
        int[] outChannels = new int[((DefaultListModel) this.configList.getModel()).getSize()];
        if (outChannels.length == 0)return null;
        for (int i = 0; i < outChannels.length; i++)
        {
            if (!nativeMapping)
            {
                outChannels[i] = toGenericCode(((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[2]);
            }
            else
            {
                outChannels[i] = ((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[2];
            }
        }
        return outChannels;
    }

    /**
     * Return all entries of the WS column
     *
     * @return int array with all entries or null if no entries are included
     */
    public final int[] getWsColumn()
    {
        // Same as getCColumn, but for index 3 of each row.
        int[] outChannels = new int[((DefaultListModel) this.configList.getModel()).getSize()];
        if (outChannels.length == 0)return null;
        for (int i = 0; i < outChannels.length; i++)
        {
            if (!nativeMapping)
            {
                outChannels[i] = toGenericCode(((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[3]);
            }
            else
            {
                outChannels[i] = ((int[]) ((DefaultListModel) this.configList.getModel()).elementAt(i))[3];
            }
        }
        return outChannels;
    }

    /**
     * Used by showSelectedConfig and the column getters to turn stored MEA60 values back into
     * generic ports while in MEA60 mode.
     */
    private static int toGenericCode(int port)
    {
        // REF (-4) and GND (-1) are kept as they are.
        return (port == -4 || port == -1) ? port : ChannelMap.toGenericPort(port);
    }

    /**
     * Add a configuration series
     *
     * @param cCol
     * @param rCol
     * @param wCol
     * @param wsCol
     */
    public final void addConfigRow(int[] cCol, int[] rCol, int[] wCol, int[] wsCol)
    {
        // The row count comes from cCol, so the other three arrays need at least as many entries;
        // in MEA60 mode the caller's arrays are overwritten with the converted values.
        for (int i = 0; i < cCol.length; i++)
        {
            if (!nativeMapping)
            {
                // As in the mode switch, -4 is kept and not passed to toMea60Port.
                cCol[i] = cCol[i] == -4 ? -4 : ChannelMap.toMea60Port(cCol[i]);
                rCol[i] = rCol[i] == -4 ? -4 : ChannelMap.toMea60Port(rCol[i]);
                wCol[i] = wCol[i] == -4 ? -4 : ChannelMap.toMea60Port(wCol[i]);
                wsCol[i] = wsCol[i] == -4 ? -4 : ChannelMap.toMea60Port(wsCol[i]);
            }

            ((DefaultListModel) this.configList.getModel()).addElement(new int[]{cCol[i], rCol[i], wCol[i], wsCol[i]});
        }
    }

    /**
     * Deselect all Port Buttons
     */
    private void resetPortButtons()
    {
        this.addToggle.setSelected(false);
        for (int i = 0; i < this.portButtons.size(); i++)
        {
            this.portButtons.get(i).setBackground(Color.lightGray);
            this.portButtons.get(i).setEnabled(false);
            this.portButtons.get(i).setVisible(true);
        }
    }

    private void handleWPortClick(JRadioButton wPort)
    {
        // The W port's tooltip text becomes the W field text, then the board is hidden so that
        // only valid WS candidates can be clicked.
        this.wField.setText(wPort.getToolTipText());
        for (int i = 0; i < this.portButtons.size(); i++)
        {
            this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
            this.portButtons.get(i).setEnabled(false);
            this.portButtons.get(i).setVisible(false);
            this.portButtons.get(i).setSelected(false);
        }
        // The WS candidates are the channels that MuxRouting reports for the chosen R port, which
        // the R field must hold as an integer.
        int[] availableWPorts = new MuxRouting().getRPortChannels(Integer.parseInt(this.rField.getText()));
        for (int i = 0; i < availableWPorts.length; i++)
        {
            this.portButtons.get(availableWPorts[i] - 1).setBackground(this.wsColor);
            this.portButtons.get(availableWPorts[i] - 1).setEnabled(true);
            this.portButtons.get(availableWPorts[i] - 1).setVisible(true);
        }
        // Step 5 means the next port click is taken as WS.
        this.step = 5;

    }

    /**
     * Various actions depending on the mode combo box or on interaction with the MEA image
     *
     * @param e
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == this.modeCombo)
        {

            // Index 0 is "MEA60"; any other index returns to the generic layout through
            // layoutPorts.
            if (this.modeCombo.getSelectedIndex() == 0)
            {

                // Rows are converted only when coming from the generic mode, so choosing MEA60
                // twice does not convert twice.
                if (nativeMapping)
                {  //generic mapping

                    for (int i = 0; i < this.configList.getModel().getSize(); i++)
                    {
                        // Same head-to-tail rotation as in layoutPorts: each row is converted once
                        // and the order is kept.
                        int[] entry = (int[]) ((DefaultListModel) this.configList.getModel()).remove(0);

                        if (entry[0] != -4)
                        { entry[0] = ChannelMap.toMea60Port(entry[0]);
                        }

                        if (entry[1] != -4)
                        {
                            entry[1] = ChannelMap.toMea60Port(entry[1]);
                        }

                        if (entry[2] != -4)
                        {
                            entry[2] = ChannelMap.toMea60Port(entry[2]);
                        }
                        if (entry[3] != -4)
                        {
                            entry[3] = ChannelMap.toMea60Port(entry[3]);
                        }

                        ((DefaultListModel) this.configList.getModel()).addElement(entry);
                    }
                }

                this.nativeMapping = false;
                this.imagePanel.loadImage(testerSW.class.getResource("icons/MEA60-8x8-GND+ref.jpg"));
                for (int i = 0; i < this.portButtons.size(); i++)
                {
                    // The button name holds the generic port; its MEA60 number, as a string,
                    // decides both the tooltip and the position on the grid image.
                    String s = "" + ChannelMap.toMea60Port(Integer.parseInt(this.portButtons.get(i).getName()));
                    if (s.equals("-1"))
                    {
                        this.portButtons.get(i).setToolTipText("GND");
                        // The port that maps to GND (-1) gets a fixed spot on the picture instead
                        // of a grid cell.
                        this.portButtons.get(i).setLocation(48, 235);
                    }
                    else
                    {
                        this.portButtons.get(i).setToolTipText(s);
                        // The first digit is the column and the second the row, e.g. "21" gives
                        // col 2, row 1 and the location (96, 78).
                        int col = Integer.parseInt(s.substring(0, 1));
                        int row = Integer.parseInt(s.substring(1, 2));
                        this.portButtons.get(i).setLocation(60 + col * 18, 60 + row * 18);
                    }
                }
            }
            else
            {
                this.layoutPorts();
            }
        }
        else if (e.getSource() == this.addToggle && !this.addToggle.isSelected())
        {
            // Releasing the add toggle cancels the sequence and clears the highlights, but step
            // keeps its value.
            resetPortButtons();

        }//----------------make new entry ------------------
        else if (e.getSource() == this.addToggle && this.addToggle.isSelected())
        {

            this.configList.getModel().getSize();

            this.cField.setText("");
            this.rField.setText("");
            this.wField.setText("");
            this.wsField.setText("");

            // Every port is offered as a C candidate in the C colour.
            for (int i = 0; i < this.portButtons.size(); i++)
            {
                this.portButtons.get(i).setEnabled(true);
                this.portButtons.get(i).setBackground(this.cColor);
            }
            this.step = 1;

        }
        else if (e.getSource() instanceof JRadioButton && this.addToggle.isSelected() && this.step == 1)
        {//c 
            JRadioButton source = (JRadioButton) e.getSource();
            this.cField.setText(source.getToolTipText());
            // Clears the check mark that the click on this radio button just set.
            source.setSelected(false);
            for (int i = 0; i < this.portButtons.size(); i++)
            {
                this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
                this.portButtons.get(i).setEnabled(false);
                this.portButtons.get(i).setVisible(false);
                this.portButtons.get(i).setSelected(false);
            }
            // Any port can be R, so all buttons are shown again, tinted in the R colour.
            for (int i = 0; i < this.portButtons.size(); i++)
            {
                this.portButtons.get(i).setEnabled(true);
                this.portButtons.get(i).setVisible(true);
                this.portButtons.get(i).setBackground(this.rColor);
            }
            this.step = 2;

        }
        else if (e.getSource() instanceof JRadioButton && this.addToggle.isSelected() && this.step == 2)
        {//r
            JRadioButton source = (JRadioButton) e.getSource();
            this.rField.setText(source.getToolTipText());
            for (int i = 0; i < this.portButtons.size(); i++)
            {
                this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
                this.portButtons.get(i).setEnabled(false);
                this.portButtons.get(i).setVisible(false);
                this.portButtons.get(i).setSelected(false);
            }
            // The W candidates depend on the C port chosen in step 1, so the C field must hold an
            // integer for the lookup.
            int[] channels = new MuxRouting().getCPortChannels(Integer.parseInt(this.cField.getText()));
            for (int i = 0; i < channels.length; i++)
            {
                this.portButtons.get(channels[i] - 1).setBackground(this.wColor);
                this.portButtons.get(channels[i] - 1).setEnabled(true);
                this.portButtons.get(channels[i] - 1).setVisible(true);
            }
            this.step = 3;

        }
        else if (e.getSource() instanceof JRadioButton && this.addToggle.isSelected() && this.step == 3)
        {//w
            JRadioButton source = (JRadioButton) e.getSource();
            // The W port is taken and the board narrowed to the WS candidates.
            this.handleWPortClick(source);

        }     else if (e.getSource() instanceof JRadioButton && this.addToggle.isSelected() && this.step == 4)
        {
            JRadioButton source = (JRadioButton) e.getSource();
           // Step 4 is handled the same way as step 3.
           this.handleWPortClick(source);
        }
        else if (e.getSource() instanceof JRadioButton && this.addToggle.isSelected() && this.step == 5)
        {//ws
            JRadioButton source = (JRadioButton) e.getSource();
            this.wsField.setText(source.getToolTipText());

            for (int i = 0; i < this.portButtons.size(); i++)
            {
                this.portButtons.get(i).setBackground(Color.LIGHT_GRAY);
                this.portButtons.get(i).setEnabled(false);
                this.portButtons.get(i).setVisible(true);
                this.portButtons.get(i).setSelected(false);
            }
            // The sequence is over; further port clicks do nothing until add is toggled on again.
            this.step = 0;

            this.addToggle.setSelected(false);
            //----------------------------------
            int cVal;
            // The field text is mapped back to the stored codes: REF becomes -4, GND becomes -1,
            // and anything else must be an integer.
            if (this.cField.getText().equals("REF"))
            {
                cVal = -4;
            }
            else if (this.cField.getText().equals("GND"))
            {
                cVal = -1;
            }
            else
            {
                cVal = Integer.parseInt(this.cField.getText());
            }

            int rVal;
            if (this.rField.getText().equals("REF"))
            {
                rVal = -4;
            }
            else if (this.rField.getText().equals("GND"))
            {
                rVal = -1;
            }
            else
            {
                rVal = Integer.parseInt(this.rField.getText());
            }

            int wVal;
            if (this.wField.getText().equals("REF"))
            {
                wVal = -4;
            }
            else if (this.wField.getText().equals("GND"))
            {
                wVal = -1;
            }
            else
            {
                wVal = Integer.parseInt(this.wField.getText());
            }

            int wsVal;
            if (this.wsField.getText().equals("REF"))
            {
                wsVal = -4;
            }
            else if (this.wsField.getText().equals("GND"))
            {
                wsVal = -1;
            }
            else
            {
                wsVal = Integer.parseInt(this.wsField.getText());
            }

            ((DefaultListModel) this.configList.getModel()).addElement(new int[]{cVal, rVal, wVal, wsVal});
        }
    }


    /**
     * Class to handle the display
     */
    public final class MeaImagePanel extends JPanel
    {

        /**
         * Scaled to 300 x 300 pixels; the button coordinates in both layout methods are in this
         * scaled space.
         */
        private Image image;

        /**
         * Constructor to load and display image
         */
        public MeaImagePanel()
        {


            loadImage(testerSW.class.getResource("icons/mea-generic.jpg"));
        }

        /**
         * Loads image file from URL specified image location
         * @param url
         */
        public final void loadImage(URL url)
        {
            try
            {
                // ImageIO.read returns null when no reader understands the data, in which case the
                // previous size and repaint are skipped.
                image = ImageIO.read(url);
                if (image != null)
                {
                    // The preferred size is set to match the scaled image so the enclosing layout
                    // reserves the whole picture.
                    image = image.getScaledInstance(300, 300, Image.SCALE_SMOOTH);
                    setPreferredSize(new Dimension(300, 300));
                    repaint();
                }
            }
            catch (IOException ex)
            {
                System.err.println("Error loading Picture: " + url.toString());
                ex.printStackTrace();
            }
        }

        /**
         * Function to display selected image in JPanel
         */
        @Override
        protected final void paintComponent(Graphics g)
        {
            // Until an image has loaded, nothing is drawn, and the buttons sit on an empty panel.
            if (image != null)
            {
                g.drawImage(image, 0, 0, this);
            }
        }
    }

    /**
     * Renderer to format the list output view
     */
    final class ChannelRowRenderer extends DefaultListCellRenderer
    {
        /**
         * The constructor is private, so only the enclosing panel creates the renderer.
         */
        private ChannelRowRenderer()
        {
        }

        @Override
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            String s;
            // Each of the four columns prints REF for -4, GND for -1, or the number itself, joined
            // in the order C, R, W, WS.
            if (((int[]) value)[0] == -4)
            {
                s = "REF -";
            }
            else if (((int[]) value)[0] == -1)
            {
                s = "GND -";
            }
            else
            {
                s = ((int[]) value)[0] + " -";
            }

            if (((int[]) value)[1] == -4)
            {
                s += " REF -";
            }
            else if (((int[]) value)[1] == -1)
            {
                s += " GND -";
            }
            else
            {
                s += " " + ((int[]) value)[1] + " -";
            }

            if (((int[]) value)[2] == -4)
            {
                s += " REF";
            }
            else if (((int[]) value)[2] == -1)
            {
                s += " GND";
            }
            else
            {
                s += " " + ((int[]) value)[2] + " -";
            }

            if (((int[]) value)[3] == -4)
            {
                s += " REF";
            }
            else if (((int[]) value)[3] == -1)
            {
                s += " GND";
            }
            else
            {
                s += " " + ((int[]) value)[3];
            }

            // The built text replaces the int[] as the value, so the default renderer's selection
            // and focus colouring still applies.
            return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
        }
    }
}
