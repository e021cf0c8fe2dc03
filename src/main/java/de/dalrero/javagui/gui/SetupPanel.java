/*
 * Swing panel that lets the user load and save data, open the setup editor, start a measurement
 * and, in advanced mode, start a compensation. It also shows the data tree, the selected setup's
 * name and run time, and two progress displays. The constructor builds all components and lays
 * them out in a single grid-bag column, and button clicks arrive in actionPerformed and are passed
 * on to the controller. Tree selection changes refresh the name and run-time fields, and
 * double-clicks open the clicked item in a viewer or setup dialog chosen by its type. Right-clicks
 * build a type-specific popup whose items are small action classes, each handed this panel and the
 * current selection.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Panel with the controls for loading, saving, creating and running measurement setups,
 * the data tree and the progress display.
 */
public final class SetupPanel extends AbstractMeasurePanel
{
    /**
     * The name field is read-only and filled from the selected setup; the run time is editable and
     * read back through getRunTime.
     */
    private JTextField nameField, runTimeField;

    private JButton createSetupButton;

    /**
     * Created only in advanced mode, so it stays null otherwise; it is only touched after an
     * advanced-mode check or inside an identity comparison.
     */
    private JToggleButton compensateButton;

    /**
     * Second status display, placed below the generic progress panel and exposed through
     * getProgressBar2.
     */
    private ChannelStatusPanel progressBar2;

    public SetupPanel(MainController controller)
    {
        super(controller);

        System.err.println("check ControllPanelECX2_32 class for setup casts");
        /*
         * Text fields, buttons
         */
        nameField = new JTextField("", 15);
        nameField.setEditable(false);

        runTimeField = new JTextField("", 5);
        runTimeField.setEditable(true);

        createSetupButton = new JButton("create setup");
        createSetupButton.addActionListener(this);

        // The inherited action button is labelled load and the inherited cancel button save;
        // actionPerformed maps them to loadData and saveData.
        actionButton = new JButton("load");
        actionButton.addActionListener(this);

        cancelButton = new JButton("save");
        cancelButton.addActionListener(this);

        toggleButton = new JToggleButton("start");
        toggleButton.addActionListener(this);
        // Mouse events from the toggle also reach this panel. mouseClicked ignores them because it
        // reacts only to the tree, but mousePressed still updates the drop action.
        toggleButton.addMouseListener(this);

        if(controller.advancedMode)
        {
            compensateButton = new JToggleButton("compensate");
            compensateButton.addActionListener(this);
        }

        // initializing DnD stuff
        if(data == null)
        {
            data = new DataTree(controller);
            data.setTransferHandler(new DataTransferHandler(controller));
            // Discontiguous selection allows Ctrl-click multi-selection, which the popup actions
            // then receive as an array.
            data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            data.addMouseListener(this);
            // Delete pressed while the tree has focus is routed to this panel's actionPerformed.
            data.registerKeyboardAction(
                    this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                    JComponent.WHEN_FOCUSED);
        }

        // Every selection change, including a cleared selection, refreshes the setup info fields.
        data.addTreeSelectionListener(new TreeSelectionListener()
        {
            @Override
            public final void valueChanged(TreeSelectionEvent e)
            {
                refreshInfo();
            }
        });

        progressBar2 = new ChannelStatusPanel(2);
        progressBar2.setPreferredSize(new Dimension(100, 25));
        
        JPanel buttonPanel, setupInfoPanel;
        buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBorder(BorderFactory.createTitledBorder(""));
        // Load and save sit side by side on row 0, and create setup spans both columns on row 1;
        // all of them stretch horizontally only.
        MathDspUtils.addToGridBag(buttonPanel, actionButton, 0, 0, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(buttonPanel, cancelButton, 1, 0, 1, 1, 1.0, 0.0);
        MathDspUtils.addToGridBag(buttonPanel, createSetupButton, 0, 1, 2, 1, 1.0, 0.0);

        // data tree scroll pane
        JScrollPane scroll = new JScrollPane(data);
        scroll.setPreferredSize(new Dimension(100, 170));

        setPreferredSize(new Dimension(280, 300));

        JPanel dalreroLogoPanel = createLogoPanel();
        final JPanel progressBarPanel = createProgressPanel();

        setupInfoPanel = new JPanel();
        setupInfoPanel.setBorder(BorderFactory.createTitledBorder(""));
        setupInfoPanel.setLayout(new GridBagLayout());
        // Labels are right-aligned in column 1 and fields sit in column 2. The name field spans
        // two columns so that it lines up over the run-time field plus its unit label.
        MathDspUtils.addToGridBag(
                setupInfoPanel, new JLabel("Name "),
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST);
        MathDspUtils.addToGridBag(setupInfoPanel, nameField, 2, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(setupInfoPanel, new JLabel("Run-Time "),
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST);
        MathDspUtils.addToGridBag(setupInfoPanel, runTimeField, 2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.CENTER);
        MathDspUtils.addToGridBag(setupInfoPanel, new JLabel(" s"), 3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NONE, GridBagConstraints.WEST);

        JPanel separatePanel;
        // In advanced mode, start and compensate split the row into two equal halves; otherwise
        // start takes the whole row.
        if(controller.advancedMode)
        {
            separatePanel = new JPanel(new GridLayout(1, 2));
            separatePanel.add(toggleButton);
            separatePanel.add(compensateButton);
        }else
        {
            separatePanel = new JPanel(new GridLayout(1, 1));
            separatePanel.add(toggleButton);
        }

        // The outer column uses rows 0 to 6. Only the tree scroll pane (row 2) and the logo panel
        // (row 6) have vertical weight 1.0, so they share any extra height while the other rows
        // keep their preferred height.
        MathDspUtils.addToGridBag(this, buttonPanel, 0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.BOTH);
        MathDspUtils.addToGridBag(this, setupInfoPanel, 0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.BOTH);
        MathDspUtils.addToGridBag(this, scroll, 0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.BOTH);
        MathDspUtils.addToGridBag(this, separatePanel, 0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.BOTH);
        MathDspUtils.addToGridBag(this, progressBarPanel, 0, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.HORIZONTAL);
        MathDspUtils.addToGridBag(this, progressBar2, 0, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.HORIZONTAL);
        MathDspUtils.addToGridBag(this, dalreroLogoPanel, 0, 6, 1, 1, 1.0, 1.0,
                GridBagConstraints.BOTH);
    }

    /**
     * Parses the run-time field with parseSiNumber. When that throws for any reason, the field is
     * reset to 0 and 0.0 is returned instead of propagating the exception.
     */
    public final double getRunTime()
    {
        try {
            return MathDspUtils.parseSiNumber(runTimeField.getText());
        } catch (Exception e) {
            runTimeField.setText("0");
            return 0.0;
        }
    }

    /**
     * Dispatches on event source by identity. The start toggle calls startMeasurement only when it
     * becomes selected, and deselecting it does nothing here. The compensate toggle likewise
     * starts compensation only on selection, for the object selected in this panel's tree.
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == toggleButton)
        {
            if (toggleButton.isSelected())
                controller.startMeasurement();
        }else if(e.getSource() == createSetupButton)
        {
            new SetupEditor(controller);

        }else if(e.getSource() == compensateButton)
        {
            if(compensateButton.isSelected())
                controller.startCompensation(data.selectedObject());
        }else
            if(e.getSource() == cancelButton)
            {
               saveData();
            }
            // This test is not chained with else to the ones above, so it is checked for every
            // source; it matches only the load button.
            if(e.getSource() == actionButton)
            {
                controller.loadData();
            }
    }

    /**
     * Left empty; this panel reacts to the start toggle in actionPerformed instead.
     */
    @Override
    public final void startMeasurement()
    {
    }

    @Override
    public final void stopMeasurement()
    {
    }

    public final ChannelStatusPanel getProgressBar2()
    {
        return progressBar2;
    }

    /**
     * Clears both fields when nothing or only the root is selected. Otherwise it reads the
     * selected object from the device view's data tree and fills name and run time only for a
     * MeasurementSetup4; any other selection leaves the previous text in place.
     */
    private void refreshInfo()
    {
        if(data.selectedNode()==null || data.selectedNode().isRoot())
        {
            nameField.setText("");
            runTimeField.setText("");
            return;
        }
        Object selection;
        if((selection=controller.getMainWindow().getDeviceView().getData().selectedObject())!=null)
        {
            if(selection instanceof MeasurementSetup4)
            {
                nameField.setText(((MeasurementSetup4)selection).getName2());
                // Shown as Double.toString output, e.g. a measure time of 10 becomes 10.0.
                runTimeField.setText(Double.toString(((MeasurementSetup4)selection).getMeasureTime()));
            }
        }
    }

    /*
     *  *********** EVENT LISTENERS AND HANDLERS **********************************************************************
     */
    @Override
    public final void mouseClicked(MouseEvent e)
    {
        // Only a left double-click on the tree opens an item; the first click of the pair has
        // already changed the selection.
        if (e.getSource() == data && e.getClickCount() == 2 &&
                e.getButton() == MouseEvent.BUTTON1) // LEFT
        {
            // if there was a double-click on a single Selection, the selection has automatically been changed from the
            // MouseListener of the Tree-Object!
            // try to output double-clicked selection
            TreePath path = data.getClosestPathForLocation(e.getX(), e.getY());
            DefaultMutableTreeNode node;

            // object is saved in a DefaultMutableTreeNode object, which only takes this one object as parameter!
            node = (DefaultMutableTreeNode) path.getLastPathComponent();
            // This first chain handles measurements and spectra. The second chain below is
            // evaluated afterwards regardless and handles setups, signals and matrices.
            if (node.getUserObject() instanceof BioImpMeasurement)
                controller.openMeasurement(
                    (BioImpMeasurement)node.getUserObject());
            else if (node.getUserObject() instanceof FrequencySpectrum)
                controller.showSpectrum((FrequencySpectrum)node.getUserObject(),
                        e.getModifiers());

            if (node.getUserObject() instanceof MeasurementSetup2)
            {
                new MeasurementSetupDialog(controller, null, (MeasurementSetup2) node.getUserObject());
            }else if (node.getUserObject() instanceof MeasurementSetup4)
            {
                new SetupDialog4(controller, (MeasurementSetup4) node.getUserObject());
            }else if(node.getUserObject() instanceof MeasurementSetup5)
            {
                new ChannelSetupDialog(controller, (MeasurementSetup5)node.getUserObject());
            }else if(node.getUserObject() instanceof MeasurementSetupECX2_32)
            {
                new SetupEditor(controller, (MeasurementSetupECX2_32)node.getUserObject());
            }else if(node.getUserObject() instanceof Signal)
            {
                controller.showSignal((Signal)node.getUserObject());
            }else if(node.getUserObject() instanceof Matrix)
            {
                Matrix m = (Matrix)node.getUserObject();
                Signal s = new Signal(m.getName());
                // Shift is tested before Ctrl, so Shift+Ctrl gives voltage over time. Per the
                // labels, column 0 is time, column 1 voltage and column 2 current.
                if(e.isShiftDown()) // shift: columns 0/1
                {
                    s.setColumns(m.getColumn(0), m.getColumn(1));
                    s.setLabels("t[s]", "U[V]");
                }else if(e.isControlDown()) // ctrl: columns 0/2
                {
                    s.setColumns(m.getColumn(0), m.getColumn(2));
                    s.setLabels("t[s]", "I[A]");
                }else
                {
                    s.setColumns(m.getColumn(1), m.getColumn(2));
                    s.setLabels("U[V]", "I[A]");
                }
                controller.showSignal(s);
            }
            return;
        } // right click -> show popup
        else if(e.getSource() == data && e.getButton() == MouseEvent.BUTTON3) // RIGHT
        {
            int[] selRows = data.getSelectionRows();

            int row = data.getRowForLocation(e.getX(), e.getY());
            
            // No menu appears for a click outside any row (row -1) or when nothing was selected
            // before the click.
            if(row < 0 || selRows == null)
                return;

            // Linear search of the selected rows, e.g. selRows {2,5,7} with row 5 sets found on
            // the second pass and stops.
            boolean found = false;
            for(int j=0; j<selRows.length; j++)
            {
                found = selRows[j]==row;
                // if the current tree row is already inside the selection
                if(found)break;
            }
            if(!found)
                // select this single tree row
                data.setSelectionPath(data.getClosestPathForLocation(e.getX(), e.getY()));

            JPopupMenu rightClickMouseMenu = new JPopupMenu();

            // The selection is read after any reselection. Only objs[0] decides which menu is
            // built, but the whole array is handed to the actions.
            Object[] objs;
            objs = data.selectedObjects();

            // Setups get rename, save setup and save, in that order.
            if(objs[0] instanceof MeasurementSetup4) // rightClick on setup
            {
                JMenuItem saveFileMenu, saveMenu, renameMenu;
                saveMenu = new JMenuItem("save setup");
                saveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
                saveMenu.addActionListener(new SetupSaveAction(this));

                saveFileMenu = new JMenuItem("save");
                // The modifier masks are distinct single bits, so adding them gives the same value
                // as combining them with |.
                saveFileMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK+KeyEvent.ALT_DOWN_MASK));
                saveFileMenu.addActionListener(new SaveSetupAction(this));

                renameMenu = new JMenuItem("rename");
                renameMenu.setAccelerator(KeyStroke.getKeyStroke("F2"));
                renameMenu.addActionListener(new RenameAction(this));
                rightClickMouseMenu.add(renameMenu);
                rightClickMouseMenu.add(saveMenu);
                rightClickMouseMenu.add(saveFileMenu);

            }else if(objs[0] instanceof String) // rightClick on textfile
            {
                JMenuItem saveMenu = new JMenuItem("save");
                saveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
                saveMenu.addActionListener(new SaveTextAction(this));
                rightClickMouseMenu.add(saveMenu);
            }else if(objs[0] instanceof FrequencySpectrum || objs[0] instanceof Signal || objs[0] instanceof Matrix) // rightClick on spectrum, signal or matrix
            {
                JMenu openInPlotterMenu = new JMenu("open new Plotter in");
                // With no plotter windows open, the submenu stays visible but is disabled.
                if(controller.getPlotterWindows().size()==0)
                    openInPlotterMenu.setEnabled(false);
                for(int i=0; i<controller.getPlotterWindows().size(); i++)
                {
                    JMenuItem plotterMenuItem = new JMenuItem(controller.getPlotterWindows().get(i).title);
                    // Each item captures its window index i, which AddToPlotterAction resolves
                    // again when clicked.
                    plotterMenuItem.addActionListener(new AddToPlotterAction(this, objs, i));
                    openInPlotterMenu.add(plotterMenuItem);
                }

                JMenuItem openInWindowMenu = new JMenuItem("open in new Window");
                openInWindowMenu.addActionListener(new OpenInWindowAction(this, objs));

                JMenuItem saveFileMenu = new JMenuItem("save");
                saveFileMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
                saveFileMenu.addActionListener(new SavePlotAction(this));

                JMenu addGraphMenu = new JMenu("add new Graph in");
                if(controller.getPlotterWindows().size()==0) // if no Plotters are open -> disable
                    addGraphMenu.setEnabled(false);
                for(int i=0; i<controller.getPlotterWindows().size(); i++)
                {
                    PlotterWindow plotterWindow = controller.getPlotterWindows().get(i);

                    JMenu graphMenuItem = new JMenu(plotterWindow.title);
                    // Windows without plotters stay listed but are disabled.
                    if(plotterWindow.plotterPanel.getPlotters().size() == 0) // if no plotters available in this window -> disable
                        graphMenuItem.setEnabled(false);
                    for(int j=0; j<plotterWindow.plotterPanel.getPlotters().size(); j++)
                    {
                        JMenuItem plotMenuItem = new JMenuItem("Plotter #"+(j+1));
                        // The action command encodes window and plotter index, e.g. addGraph 1 0
                        // for the first plotter of the second window.
                        plotMenuItem.setActionCommand("addGraph "+i+" "+j); // plotWindow x, plot y
                        // Only entries that are Plotter instances get a menu item. Skipped entries
                        // still count in the numbering, so labels can jump, e.g. Plotter #1
                        // followed by Plotter #3.
                        if(plotterWindow.plotterPanel.getPlotters().get(j) instanceof Plotter){
                            Plotter p = (Plotter)plotterWindow.plotterPanel.getPlotters().get(j);
                            plotMenuItem.addActionListener(new AddGraphAction(this, objs, plotterWindow, p));
                            graphMenuItem.add(plotMenuItem);
                        }
                    }
                    addGraphMenu.add(graphMenuItem);
                }
                JMenuItem statsMenu = new JMenuItem("show statistics panel");
                statsMenu.addActionListener(new ShowStatisticsAction(this, objs));

                JMenuItem infoMenu = new JMenuItem("show Info");
                infoMenu.addActionListener(new ShowInfoAction(this, objs));

                JMenu showRelDiffMenu = new JMenu("show relative difference");
                JMenuItem relDiffAbsMenu = new JMenuItem("abs");
                relDiffAbsMenu.addActionListener(new RelativeDiffAbsAction(this, objs));
                JMenuItem relDiffPhaseMenu = new JMenuItem("phase");
                relDiffPhaseMenu.addActionListener(new RelativeDiffPhaseAction(this, objs));
                showRelDiffMenu.add(relDiffAbsMenu);
                showRelDiffMenu.add(relDiffPhaseMenu);

                JMenu showAbsDiffMenu = new JMenu("show absolute difference");
                JMenuItem absDiffAbsMenu = new JMenuItem("abs");
                absDiffAbsMenu.addActionListener(new AbsoluteDiffAbsAction(this, objs));
                JMenuItem absDiffPhaseMenu = new JMenuItem("phase");
                absDiffPhaseMenu.addActionListener(new AbsoluteDiffPhaseAction(this, objs));
                showAbsDiffMenu.add(absDiffAbsMenu);
                showAbsDiffMenu.add(absDiffPhaseMenu);

                JMenu showDiffMenu = new JMenu("show difference");
                showDiffMenu.add(showAbsDiffMenu);
                showDiffMenu.add(showRelDiffMenu);

                JMenuItem renameMenuItem = new JMenuItem("rename");
                renameMenuItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
                renameMenuItem.addActionListener(new RenameDataAction(this));
                rightClickMouseMenu.add(openInWindowMenu);
                rightClickMouseMenu.add(openInPlotterMenu);
                rightClickMouseMenu.add(addGraphMenu);
                rightClickMouseMenu.add(renameMenuItem);
                rightClickMouseMenu.add(saveFileMenu);
                rightClickMouseMenu.add(infoMenu);
            }
            // Shown even when no branch matched, in which case the popup has no items.
            rightClickMouseMenu.show(e.getComponent(), e.getX(), e.getY());
            return;
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
        // for use with ctrl/shift-keys on Drop
        controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
    }

    @Override
    public final void mouseReleased(MouseEvent e)
    {
    }
}
