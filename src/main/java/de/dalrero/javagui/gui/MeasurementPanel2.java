/*
 * Builds the measurement side panel and routes its events to the MainController. The panel holds
 * load, save and create-setup buttons, a view of the selected setup's name and channels, two
 * autosave rows with directory pickers, the data tree, a row with the measure, compensate and
 * reset buttons, a progress panel, an optional channel status strip and a logo panel. Selection in
 * the tree drives the rest: the tree selection listener and every click on the tree call
 * stopMeasurement, which walks up from the selected node to the nearest MeasurementSetup5 or
 * PgStatSetup and fills the name and channels fields from it. Editing the name field runs the same
 * upward walk and writes the text back into a PgStatSetup. Right clicks build a context menu whose
 * items depend on the type of the first selected object, double clicks open that object, and
 * clicks on the channel strip pause or resume single channels of the running Isx5Streamer.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * this is the GUI for measurements it holds the
 * measurement and compensation buttons, the setup fields,
 * the autosave settings and the data tree
 *
 */

public final class MeasurementPanel2 extends AbstractMeasurePanel implements  ChangeListener
{	
	/**
	 * Compensation Button to start up a Compensation Measurement
	 */
	private JToggleButton compensateButton;
	/**
	 * Button to Reset Compensation Data when Pressed
	 */
	private JButton	resetCompensationButton;
	
	
	/**
	 * The create-setup button opens the setup dialog that suits the connected device and adds its
	 * result to the device view's data. The two directory buttons ask the controller to choose
	 * autosave directory 0 or 1.
	 */
	private JButton createSetupButton;
	private JButton firstDirectoryButton;
	private JButton secondDirectoryButton;

	/**
	 * The autosave boxes are only read and set through getAutoSaveStates, setAutoSaveAll and
	 * setAutoSave. Index 0 is box 1 and index 1 is box 2, which matches slots 0 and 1 of the
	 * controller's save directories.
	 */
	private JCheckBox autoSave1Box;
	private JCheckBox autoSave2Box;

	/**
	 * Holds the left-side panel built in the constructor, which contains the buttons, setup
	 * fields, autosave rows and tree.
	 */
	private JPanel mainPanel;

	/**
	 * Read-only; stopMeasurement fills it with the channel list of the setup above the selection,
	 * or clears it.
	 */
	private JTextField channelsField;
	/**
	 * Read-only displays of controller.getSaveDirectories()[0] and [1]; they are set in the
	 * constructor and reread by startMeasurement, never typed into.
	 */
	private JTextField firstDirectoryField;
	private JTextField secondDirectoryField;

	/**
	 * Stays null when the connection handler is neither an Isx5v2Device nor an EpcosDevice, so
	 * getChannelView can return null and the panel is then laid out without the status strip.
	 */
	private ChannelStatusPanel channelView;
	
	/**
	 * constructor for the MeasurementPanel
	 * where its Buttons/Panes are created
	 * and toggled
	 * 
	 * @param controller
	 */
	
	public MeasurementPanel2(MainController controller)
	{
		// The superclass constructor must leave a GridBagLayout on this panel, because getLayout
		// is cast to it below. It may already provide the data tree, which is then reused instead
		// of built here.
		super(controller);
		
		// generate the first panel with proper buttons 
		this.toggleButton = new JToggleButton("measure");
		// The measure button reports actions to actionPerformed and mouse events to the mouse
		// methods below; the compensate and reset buttons are wired the same way.
		this.toggleButton.addActionListener(this);
		this.toggleButton.addMouseListener(this); 
		this.toggleButton.setPreferredSize(new Dimension(110,20));
		
		
		this.compensateButton = new JToggleButton("compensate");
		this.compensateButton.addActionListener(this);
		this.compensateButton.addMouseListener(this);
		this.compensateButton.setPreferredSize(new Dimension(110,20));
		
		this.resetCompensationButton = new JButton("reset Compensation");
		this.resetCompensationButton.addActionListener(this);
		this.resetCompensationButton.addMouseListener(this);
		this.resetCompensationButton.setPreferredSize(new Dimension(120,20));

		JPanel okSendPanel = new JPanel();
		// A GridLayout with a fixed row count of 1 derives its column count from the number of
		// children, so the three buttons sit side by side in one row of equal cells.
		okSendPanel.setLayout(new GridLayout(1,1) );
		okSendPanel.add(this.toggleButton);
		okSendPanel.add(this.compensateButton);
		okSendPanel.add(resetCompensationButton);
		
		// get the Layout for the MeasurementPanel
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		
		// create the Leftsidepanel
		GridBagLayout lpLayout = new GridBagLayout();
		JPanel lp = new JPanel(lpLayout);
		
		
		lp.setBorder(BorderFactory.createTitledBorder("Measurement"));

		// actionButton and cancelButton are superclass fields reused here with the labels load and
		// save; actionPerformed maps them to controller.loadData and saveData.
		this.actionButton = new JButton("load");
		this.actionButton.setPreferredSize(new Dimension(120,20));
		this.actionButton.addActionListener(this);
		this.cancelButton = new JButton("save");
		this.cancelButton.setPreferredSize(new Dimension(120,20));
		this.cancelButton.addActionListener(this);
		this.createSetupButton = new JButton("create setup");
		this.createSetupButton.setPreferredSize(new Dimension(120,20));
		this.createSetupButton.addActionListener(this);

		JPanel setupPanel = new JPanel();
		// Zero rows and one column stack the name label, name field, channels label and channels
		// field vertically in the order they are added.
		setupPanel.setLayout(new GridLayout(0,1,5,0));
		setupPanel.setBorder(BorderFactory.createTitledBorder("Setup"));
		JLabel setupName = new JLabel("Name:");
		// Final reference to this panel, so the anonymous listeners below can reach its data tree
		// and text field.
		final MeasurementPanel2 owner = this;
		setupName.setToolTipText("The Name of the Measurement.");
		JLabel channelsView = new JLabel("Channels:");
		channelsView.setToolTipText("Channels active in this setup");
		// Shows and edits the name of the setup above the selected node; stopMeasurement fills it,
		// and the listener below writes each edit back.
		this.textField = new JTextField(1);
		this.textField.setBackground(new Color(238,238,238));
		this.textField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		// JTextField.setText replaces the content with a remove followed by an insert. Text set by
		// stopMeasurement therefore reaches updateSetupName as well, not only typed text.
		this.textField.getDocument().addDocumentListener(new DocumentListener() {
			// Attribute changes do not alter the text, so they are ignored.
			@Override
			public void changedUpdate(final DocumentEvent e) {
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				updateSetupName();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				updateSetupName();
			}

			// writes the edited name into the PgStat setup above the selected node
			@SuppressWarnings({"deprecation", "cast"})
			private void updateSetupName() {
				// With nothing selected, or with the root selected, there is no setup to rename,
				// and the edit changes only the field.
				if (owner.data.selectedNode() == null) {
					return;
				}
				if (owner.data.selectedNode().isRoot()) {
					return;
				}
				DefaultMutableTreeNode setupNode = owner.data.selectedNode();

				// Walks upward until a node holds a MeasurementSetup5 or PgStatSetup; reaching the
				// root first means the selection lies outside any setup.
				while (!(setupNode.getUserObject() instanceof MeasurementSetup5) &&
					!(setupNode.getUserObject() instanceof PgStatSetup)) {
					// no setup above this node
					if (setupNode.isRoot()) {
						return;
					}
					setupNode = (DefaultMutableTreeNode)setupNode.getParent();
				}
				PgStatSetup pgStatSetup;
				// The nearest setup may be a MeasurementSetup5 that is not a PgStatSetup. The cast
				// then throws, and the name is left unchanged.
				try{
					pgStatSetup = (PgStatSetup)setupNode.getUserObject();
				}
				catch (ClassCastException e0){
					return;
				}
				pgStatSetup.setName(owner.textField.getText());
				owner.data.refreshNode(setupNode);
				owner.data.repaint();
			}
		});

		// Twenty columns wide and not editable, because the channel list is derived from the
		// setup.
		this.channelsField = new JTextField(20);
		this.channelsField.setEditable(false);
		this.channelsField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			
		setupPanel.add(setupName);
		setupPanel.add(this.textField);
		setupPanel.add(channelsView);
		setupPanel.add(this.channelsField);

		// The tree is built and wired only when this.data is still null after the superclass
		// constructor; otherwise the existing tree goes into the scroll pane below as it is.
		if (this.data == null) {
			this.data = new DataTree(this.controller);
			this.data.setTransferHandler(new DataTransferHandler(this.controller));

			// Discontiguous selection lets the user select several separate nodes; the popup menu
			// actions then receive the whole selection as an array.
			this.data.getSelectionModel().
				setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

			// Mouse events on the tree go to mouseClicked and mousePressed below: right clicks
			// open context menus and double clicks open objects.
			this.data.addMouseListener(this);
			// While the tree has focus, the Delete key is delivered to this panel's
			// actionPerformed as an action event.
			this.data.registerKeyboardAction(
				this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
			this.data.addTreeSelectionListener(new TreeSelectionListener() {
				@SuppressWarnings({"deprecation", "cast"})
				@Override
				public void valueChanged(final TreeSelectionEvent e) {
					// A null selection, as after the selection is cleared, is ignored. Otherwise
					// stopMeasurement refreshes the name and channel fields before the controller
					// is told about the new selection.
					DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)owner.data.getLastSelectedPathComponent();
					if (selNode == null) {
						return;
					}
					stopMeasurement();
					owner.controller.updateSelection();
				}
			});
		}
		JPanel autosave1Panel = new JPanel(new GridBagLayout());
		JPanel autosave2Panel = new JPanel(new GridBagLayout());
		this.autoSave1Box = new JCheckBox("Autosave 1");
		this.autoSave2Box = new JCheckBox("Autosave 2");
		this.firstDirectoryButton = new JButton("directory");
		this.firstDirectoryButton.addActionListener(this);
		this.secondDirectoryButton = new JButton("directory");
		this.secondDirectoryButton.addActionListener(this);
		// Thirty-seven columns at a 10 point font and not editable; the path comes from slot 0 of
		// controller.getSaveDirectories().
		this.firstDirectoryField= new JTextField(37);
		this.firstDirectoryField.setFont(new Font("Dialog", Font.PLAIN, 10));
		this.firstDirectoryField.setText(this.controller.getSaveDirectories()[0]);
		this.firstDirectoryField.setHorizontalAlignment(JTextField.LEFT);
		this.firstDirectoryField.setEditable(false);
		this.secondDirectoryField= new JTextField(37);
		this.secondDirectoryField.setFont(new Font("Dialog", Font.PLAIN, 10));
		this.secondDirectoryField.setText(this.controller.getSaveDirectories()[1]);
		this.secondDirectoryField.setHorizontalAlignment(JTextField.LEFT);
		this.secondDirectoryField.setEditable(false);
		MathDspUtils.addToGridBag(autosave1Panel,this.autoSave1Box, 0, 0, 1, 1, 0.0D, 0.0D);
		MathDspUtils.addToGridBag(autosave1Panel,this.firstDirectoryButton, 1, 0, 1, 1, 0.0D, 0.0D);
		MathDspUtils.addToGridBag(autosave1Panel,this.firstDirectoryField, 0, 1, 3, 1, 0.0D, 0.0D);
		MathDspUtils.addToGridBag(autosave2Panel,this.autoSave2Box, 0, 0, 1, 1, 0.0D, 0.0D);
		MathDspUtils.addToGridBag(autosave2Panel,this.secondDirectoryButton, 1, 0, 1, 1, 0.0D, 0.0D);
		MathDspUtils.addToGridBag(autosave2Panel,this.secondDirectoryField, 0, 1, 3, 1, 0.0D, 0.0D);

		JScrollPane treeScroll = new JScrollPane(this.data);
		treeScroll.setPreferredSize(new Dimension(100, 170));

		MeasurementUtils.addToGridWithFill(lp, lpLayout, this.actionButton, 0, 0, 1, 1, 0.5D, 0.0D, 2, 13);
		MeasurementUtils.addToGridWithFill(lp, lpLayout, this.cancelButton, 1, 0, 1, 1, 0.5D, 0.0D, 2, 13);
		MeasurementUtils.addToGridWithFill(lp, lpLayout, this.createSetupButton, 0, 1, 2, 1, 1D, 0.0D, 2, 13);
		MeasurementUtils.addToGrid(lp, lpLayout, setupPanel, 0, 2, 2, 1, 0D, 0D);
		MeasurementUtils.addToGrid(lp, lpLayout, autosave1Panel, 0, 3, 2, 1, 0D, 0D);
		MeasurementUtils.addToGrid(lp, lpLayout, autosave2Panel, 0, 4, 2, 1, 0D, 0D);
		MeasurementUtils.addToGrid(lp, lpLayout, treeScroll, 0, 5, 2, 1, 0D, 1D);	
		
		this.mainPanel = lp;
		
		
		
		// The number of status channels depends on the device type. An Isx5v2Device supplies its
		// device count and an EpcosDevice gets a single channel. Any other handler is only
		// reported on standard error, which leaves channelView null.
		if(controller.getConnection().getHandler() instanceof Isx5v2Device){	
			this.channelView = new ChannelStatusPanel(((Isx5v2Device)controller.getConnection().getHandler()).getDeviceCount());
		}else if(controller.getConnection().getHandler() instanceof EpcosDevice){
			this.channelView = new ChannelStatusPanel(1);// with just one Channel
		}else{
			System.err.println("subdevice is not implemented " + controller.getConnection().getHandler());
		}
		// Every later use of channelView in the constructor is guarded by a null check, because
		// the strip may not exist.
		if (this.channelView != null) {
			this.channelView.setPreferredSize(new Dimension(100, 30));
			this.channelView.addMouseListener(this);
		}

		// add generated Panels to the MeasurementPanels main Panel
		MeasurementUtils.addToGrid(this, layout, this.mainPanel, 0, 0, 1, 1, 1D, 0.3D);
		MeasurementUtils.addToGridWithFill(this, layout, okSendPanel, 0, 1, 1, 1, 1D, 0D, 0, 10);
		MeasurementUtils.addToGridWithFill(this, layout, this.createProgressPanel(), 0, 2, 1, 1, 1D, 0D, 2, 10);
		if (this.channelView != null) {
			MeasurementUtils.addToGrid(this, layout, this.channelView, 0, 3, 1, 1, 1D, 0D);
		}
		MeasurementUtils.addToGrid(this, layout, this.createLogoPanel(), 0, 4, 1, 1, 1D,0.7D);
		
		// The progress bar draws no text string, only the bar itself.
		this.progressBar.setStringPainted(false);
	}

	/**
	 * actionPerformed only starts a compensation when this toggle ends up selected.
	 */
	public JToggleButton getCompensateButton() {
		return this.compensateButton;
	}

	/**
	 * Returns a new two-element array on each call: element 0 for Autosave 1 and element 1 for
	 * Autosave 2.
	 */
	public boolean[] getAutoSaveStates() {
		boolean[] results = new boolean[] { this.autoSave1Box.isSelected(), this.autoSave2Box.isSelected() };
		return results;
	}

	public void setAutoSaveAll(final boolean state) {
		this.autoSave1Box.setSelected(state);
		this.autoSave2Box.setSelected(state);
	}

	/**
	 * Index 0 addresses Autosave 1 and index 1 Autosave 2. Any other index, such as 2 or -1,
	 * changes nothing and only prints a message to standard error.
	 */
	public void setAutoSave(final int index, final boolean state) {
		if (index == 0) {
			this.autoSave1Box.setSelected(state);
		}else if (index == 1) {
			this.autoSave2Box.setSelected(state);
		}
		else {
			System.err.println("AutoSaveIndex out of Range");
		}
	}

	/**
	 * May return null when the device type has no channel view.
	 */
	public ChannelStatusPanel getChannelView()
	{
		return this.channelView;
	}

	/**
	 * @return the Reset CompensationButton
	 */
	public JButton getResetCompensationButton()
	{
		return this.resetCompensationButton;
	}

	// setup the Listener- Events of the SetupPanels Buttons
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Start a new Measurement
		if(e.getSource() == this.toggleButton) {
			// The measure button always delegates to the controller; the button's own selected
			// state is not checked here.
			this.controller.startMeasurement();
		} 
		
		// start a compensation
		else if(e.getSource() == this.compensateButton) {
			// A toggle button fires an action on every click. Only a click that leaves it selected
			// starts a compensation, with the selected tree object as the argument; unselecting
			// does nothing here.
			if (this.compensateButton.isSelected()) {
				this.controller.startCompensation(this.data.selectedObject());
			}
		}

		else if (e.getSource() == this.createSetupButton) {
			MeasurementSetup5 isx5Setup = null;
			PgStatSetup pgStatSetup = null;
			// An Isx5v2Device connection gets a slot setup dialog that produces a
			// MeasurementSetup5. Every other handler gets the PgStat settings dialog, which
			// produces a PgStatSetup.
			if (this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
				isx5Setup = new SlotSetupDialog(this.controller).getSetup();
			} else {
				pgStatSetup = new PgStatSettingsDialog(this.controller,this.controller.getConnection().getHandler()).getPgStatData();
			}
			// At most one of the two results is non-null, and a null result from the dialog adds
			// nothing to the device view's data.
			if (isx5Setup == null) {
				if (pgStatSetup != null) {
					this.controller.getMainWindow().getDeviceView().getData().addSetup(pgStatSetup);
				}
			} else {
				this.controller.getMainWindow().getDeviceView().getData().addSetup(isx5Setup);
			}
		} else if (e.getSource() == this.actionButton) {
			// Loading goes through the controller, while saving goes through saveData on this
			// panel.
			this.controller.loadData();
		} else if (e.getSource() == this.cancelButton) {
			saveData();
		} else if (e.getSource() == this.firstDirectoryButton) {
			// The directory indexes match the autosave indexes, 0 for the first row and 1 for the
			// second; startMeasurement refreshes the shown paths.
			this.controller.chooseDirectory(0);
		} else if (e.getSource() == this.secondDirectoryButton) {
			this.controller.chooseDirectory(1);
		} else if (e.getSource() == this.resetCompensationButton
				&& this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
			// The compensation reset is forwarded only for Isx5v2Device and EpcosDevice
			// connections; with any other handler the button does nothing.
			this.controller.resetCompensation();
		}else if (e.getSource() == this.resetCompensationButton
				&& this.controller.getConnection().getHandler() instanceof EpcosDevice) {
			this.controller.resetCompensation();
		}
	}

	/**
	 * this method handles Mouseevents from JPanels
	 * of this GUI
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		if(e.getSource() == this.channelView)
		{
			Point p = e.getPoint();
			// channelAt returns -1 when the point hits no channel. Status 1 becomes 2 after
			// setChannelPaused(ch, true), status 2 becomes 1 after setChannelPaused(ch, false),
			// and any other status leaves the channel untouched. The streamer is cast to
			// Isx5Streamer for this.
			int ch = this.channelView.channelAt(p);
			
			// only act while there is an active stream in state 1 or 3
			if(ch != -1 && MainController.streamer != null
					&& (MainController.streamer.getState()[0] != 2
						&& MainController.streamer.getState()[0] != -1
						&& MainController.streamer.getState()[0] != 2)
					&& (MainController.streamer.getState()[0] == 1
						|| MainController.streamer.getState()[0] == 3))
			{
				// check channel status
				if(this.channelView.getChannelStatus(ch) == 1)
				{
					// set channel paused
					Isx5Streamer is = (Isx5Streamer)MainController.streamer;
					is.setChannelPaused(this.channelView.channelAt(p), true);
					this.channelView.setChannelStatus(ch, 2);
				}else if(this.channelView.getChannelStatus(ch) == 2)
				{
					// set channel unpaused
					Isx5Streamer is = (Isx5Streamer)MainController.streamer;
					is.setChannelPaused(this.channelView.channelAt(p), false);
					this.channelView.setChannelStatus(ch, 1);
				}else
				{
					this.channelView.getChannelStatus(ch);
				}
			}
		}

		// a right click on the tree shows the context menu of the selected object
		if (e.getSource() == this.data && 
				e.getButton() == MouseEvent.BUTTON3)
			{
				// now we get the paths of the current selection
				int[] selRows = this.data.getSelectionRows();

				// the row below the mouse pointer
				int row = this.data.getRowForLocation(e.getX(), e.getY());
				// row is -1 when the click is not over a row, and a null selection array means
				// nothing is selected; in either case no menu is shown.
				if (row >= 0 && selRows != null) {
					// A right click on a row that is already part of the selection keeps the whole
					// multi-selection. A click on any other row replaces the selection with that
					// row alone, so the menu acts on what the user pointed at or had already
					// selected.
					boolean selected = false;
					
					// check if the path is already selected
					for (int i=0; i < selRows.length; i++)
					{
						if (selRows[i] == row)
						{
							selected = true;
							break;
						}
					}
					
					// select the new path
					if (!selected)
					{
						this.data.setSelectionPath(this.data.getClosestPathForLocation(e.getX(), e.getY()));
					}
					
					// the objects of the current selection
					Object[] iis = this.data.selectedObjects();
					// Only iis[0] decides which menu appears; the other selected objects are
					// passed along to the actions that take iis. The branch-level node is
					// recognised by its user object being the string Measurements.
					if (iis[0].equals("Measurements"))
					{
						// menu for the complete measurements branch
						JPopupMenu popupMenu = new JPopupMenu();

						// first add the popup
						JMenuItem colItem = new JMenuItem("collapse all");
						colItem.addActionListener(new TreeCollapseAllAction(this));
						popupMenu.add(colItem);
						
						// and now show the Popup
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
					// Setup nodes get rename, save setup and save. Ctrl+S is shown next to save
					// setup and Ctrl+Alt+S next to save.
					if(iis[0] instanceof MeasurementSetup5 || iis[0] instanceof PgStatSetup)
					{
						JPopupMenu popupMenu = new JPopupMenu();
						
						// add a plotter
						JMenuItem addPlotter = new JMenuItem("add new PlotterGrid - ABS");
						addPlotter.addActionListener(new TreeAddAbsGridAction(this, iis));

						JMenuItem addPlotterPhase = new JMenuItem("add new PlotterGrid - ABS/Phase");
						addPlotterPhase.addActionListener(new TreeAddAbsPhaseGridAction(this, iis));
						
						// add a plotter
						JMenuItem addCustomPlotter = new JMenuItem("add new custom PlotterGrid");
						addCustomPlotter.addActionListener(new TreeAddCustomGridAction(this, iis));
						
						// add a save setup option
						JMenuItem saveSetup = new JMenuItem("save setup");
						saveSetup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
						saveSetup.addActionListener(new TreeSaveSetupAction(this));
						
						// add a save option
						JMenuItem save = new JMenuItem("save");
						save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
						save.addActionListener(new TreeSetupDataSaveAction(this));
						
						// add a load compensation data option
						JMenuItem loadCompensation = new JMenuItem("load compensation data");
						loadCompensation.addActionListener(new TreeLoadCompensationAction(this));
						JMenuItem saveCompensation = new JMenuItem("save compensation data");
						saveCompensation.addActionListener(new TreeSaveCompensationAction(this));
						
						// add a rename option
						JMenuItem rename = new JMenuItem("rename");
						rename.setAccelerator(KeyStroke.getKeyStroke("F2"));
						rename.addActionListener(new TreeSetupRenameAction(this));
					
						popupMenu.add(rename);				
						popupMenu.add(saveSetup);
						popupMenu.add(save);
						
						// and now show the Popup
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}

					// Matrix nodes get rename, save and show Info, in that order.
					if (iis[0] instanceof Matrix)
					{
						// add a rename option
						JMenuItem rename = new JMenuItem("rename");
						rename.setAccelerator(KeyStroke.getKeyStroke("F2"));
						rename.addActionListener(new TreeMatrixRenameAction(this));
						
						// add a save option
						JMenuItem save = new JMenuItem("save");
						save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
						save.addActionListener(new TreeMatrixSaveAction(this));
						
						// add an info option
						JMenuItem info = new JMenuItem("show Info");
						info.addActionListener(new TreeMatrixInfoAction(this));
						
						JPopupMenu popupMenu = new JPopupMenu();
				
						// add a rename option
						popupMenu.add(rename);

						popupMenu.add(save);
						popupMenu.add(info);						
						
						// and now show the Popup
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}

					// menu for measurements and spectra
					if (iis[0] instanceof BioImpMeasurement || iis[0] instanceof FrequencySpectrum)
					{
						JPopupMenu popupMenu = new JPopupMenu();
						
						// add a menu to open a plotter in an existing plotter window
						JMenu openInPlotterMenu = new JMenu("open new Plotter in");
						// With no plotter windows open, the submenu stays disabled. Otherwise it
						// gets one item per window, and each item's action is created with the
						// window index i.
						if (controller.getPlotterWindows().size() == 0) openInPlotterMenu.setEnabled(false);
						for (int i=0; i < controller.getPlotterWindows().size(); i++)
						{
							JMenuItem menuItem = new JMenuItem(controller.getPlotterWindows().get(i).title);
							menuItem.addActionListener(new TreeOpenInPlotterAction(this, iis, i));
							
							// add menue entry
							openInPlotterMenu.add(menuItem);
						}
						JMenuItem openIn = new JMenuItem("open in new Window");
						openIn.addActionListener(new TreeOpenInWindowAction(this, iis));
						
						// add a save option
						JMenuItem save = new JMenuItem("save");
						save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
						save.addActionListener(new TreeMeasurementSaveAction(this));
						JMenuItem saveLeicester = new JMenuItem("save Leicester");
						saveLeicester.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
						saveLeicester.addActionListener(new TreeSaveLeicesterAction(this));
						
						// now add the submenu to a menubar
						JMenu addPlotMenu = new JMenu("add new Graph in");
						if (controller.getPlotterWindows().size() == 0) addPlotMenu.setEnabled(false);
						for (int j=0; j < controller.getPlotterWindows().size(); j++)
						{
							PlotterWindow window = controller.getPlotterWindows().get(j);
							JMenu menuItem = new JMenu(window.title);
							// A window without plotters gives a disabled submenu. Within a window,
							// plotter i is listed as Plotter #(i+1), so the third plotter of
							// window 0 gets the label Plotter #3 and the command addGraph 0 2.
							if (window.plotterPanel.getPlotters().size() == 0) menuItem.setEnabled(false);
							for (int i=0; i < window.plotterPanel.getPlotters().size(); i++)
							{
								// only add here Plotters for addGraph
								JMenuItem subItem = new JMenuItem("Plotter #"+(i+1));
								subItem.setActionCommand("addGraph "+j+" "+i);
								
								// we have to cast here to a Plotter (not AbstractPlotter!)
								if (window.plotterPanel.getPlotters().get(i) instanceof Plotter)
								{
									// Only plotters that are instances of Plotter get an entry,
									// because TreeAddGraphAction takes a Plotter. Other plotters
									// leave a gap in the numbering, for example Plotter #1 and
									// Plotter #3 with no #2.
									final Plotter plotter = (Plotter)window.plotterPanel.getPlotters().get(i);
									
									// add actionlistener
									subItem.addActionListener(new TreeAddGraphAction(this, iis, window, plotter));
									
									// add menue entry
									menuItem.add(subItem);
								}
							}
							
							// add menue entry
							addPlotMenu.add(menuItem);
						}
						
						// show statistics panel
						JMenuItem stats = new JMenuItem("show statistics panel");
						stats.addActionListener(new TreeShowSignalAction(this, iis));
						
						// Plot information of Measurement
						JMenuItem info = new JMenuItem("show Info");
						info.addActionListener(new TreeMeasurementInfoAction(this));
						
						// add a show difference menu
						JMenu differenceRel = new JMenu("show relative difference");
						JMenuItem differenceRelAbs = new JMenuItem("abs");
						differenceRelAbs.addActionListener(new TreeRelativeDiffAbsAction(this, iis));
						JMenuItem differenceRelPhase = new JMenuItem("phase");
						differenceRelPhase.addActionListener(new TreeRelativeDiffPhaseAction(this, iis));
						differenceRel.add(differenceRelAbs);
						differenceRel.add(differenceRelPhase);
						JMenu differenceAbs = new JMenu("show absolute difference");
						JMenuItem differenceAbsAbs = new JMenuItem("abs");
						differenceAbsAbs.addActionListener(new TreeAbsoluteDiffAbsAction(this, iis));
						JMenuItem differenceAbsPhase = new JMenuItem("phase");
						differenceAbsPhase.addActionListener(new TreeAbsoluteDiffPhaseAction(this, iis));
						differenceAbs.add(differenceAbsAbs);
						differenceAbs.add(differenceAbsPhase);
						// The difference submenu nests absolute and relative variants, and each
						// offers abs and phase actions built on the whole selection.
						JMenu differenceMenu = new JMenu("show difference");
						differenceMenu.add(differenceAbs);
						differenceMenu.add(differenceRel);
						
						// add a rename option
						JMenuItem rename = new JMenuItem("rename");
						rename.setAccelerator(KeyStroke.getKeyStroke("F2"));
						rename.addActionListener(new TreeMeasurementRenameAction(this));
					
						popupMenu.add(openIn);
						popupMenu.add(openInPlotterMenu);
						popupMenu.add(addPlotMenu);
						popupMenu.add(differenceMenu);						
						popupMenu.add(rename);
						popupMenu.add(save);
						popupMenu.add(info);
						
						// and now show the Popup
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		
		// now go handle the mouse event as selection event
		if (e.getSource() == this.data) this.stopMeasurement();
		
		// Open up mathdsp datatypes in a new Frame
		if (e.getSource() == this.data && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
		{
			// now we get the paths of the current selection
			TreePath path = this.data.getClosestPathForLocation(e.getX(), e.getY());
			// The path closest to the click is used, so a double click beside a row still opens
			// the nearest node.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

			// The if chains here are independent. Measurements and spectra open through the
			// controller, setups open their editing dialog by type, a Matrix opens through
			// showMatrix, and a Signal is checked on its own. The mouse modifiers are passed on
			// for spectra and matrices.
			if (node.getUserObject() instanceof BioImpMeasurement){			
				this.controller.openMeasurement(((BioImpMeasurement)node.getUserObject()));
			}else if (node.getUserObject() instanceof FrequencySpectrum){
				this.controller.showSpectrum((FrequencySpectrum)node.getUserObject(), e.getModifiers());
			}
				
			if (node.getUserObject() instanceof MeasurementSetup){
				// try to open the Object
				new de.dalrero.javagui.gui.SetupDialog(this.controller, (MeasurementSetup)node.getUserObject());
			}else if (node.getUserObject() instanceof MeasurementSetup5){
				new de.dalrero.javagui.gui.SlotSetupDialog(this.controller, (MeasurementSetup5)node.getUserObject());
			}else if (node.getUserObject() instanceof PgStatSetup){
				new de.dalrero.javagui.gui.PgStatSettingsDialog(this.controller, this.controller.getConnection().getHandler(),(PgStatSetup)node.getUserObject());
				// After the PgStat dialog, the name and channel fields are refreshed from the
				// current selection.
				stopMeasurement();
			} else if (node.getUserObject() instanceof Matrix) {
				this.controller.showMatrix((Matrix)node.getUserObject(), e.getModifiers(), null);
			}
			
			if (node.getUserObject() instanceof Signal)
			{
				controller.showSignal((Signal)node.getUserObject());
			}
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent e){}
	@Override
	public void mouseExited(MouseEvent e){}
	/**
	 * A press comes before any drag from a component this panel listens to, so the main window's
	 * transfer handler holds the modifier keys of this press as its drop action.
	 */
	@Override
	public void mousePressed(MouseEvent e){
		// use to save actual modifiers
		this.controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
	}
	@Override
	public void mouseReleased(MouseEvent e){}

	// shows name and channels of the setup above the selected tree node
	@Override
	public void stopMeasurement()
	{
		MeasurementSetup5 setup = null;
		PgStatSetup pgSetup = null;
		
		// With nothing selected or the root selected, both setups stay null and both fields are
		// cleared below.
		if (this.data.selectedNode() != null && !this.data.selectedNode().isRoot())
		{
			DefaultMutableTreeNode node = this.data.selectedNode();
			// Walks up to the nearest setup. Reaching the root, or a node whose user object equals
			// Unsorted, returns at once and leaves both fields as they were.
			while (!(node.getUserObject() instanceof MeasurementSetup5) && !(node.getUserObject() instanceof PgStatSetup))
			{
				// no setup above this node
				if (node.isRoot() || node.getUserObject().equals("Unsorted")) return;
				
				// set to parent
				node = (DefaultMutableTreeNode)node.getParent();
			}
			
			// cast
			try
			{
				// Only a MeasurementSetup5 or a PgStatSetup can end the loop above, so the else
				// branch always receives a PgStatSetup.
				if(node.getUserObject() instanceof MeasurementSetup5){
					setup = (MeasurementSetup5)node.getUserObject();
				}
				else{
					pgSetup = (PgStatSetup)node.getUserObject();
				}
			}
			catch (ClassCastException e)
			{
				return;
			}
		}

		// When no setup is found, both fields are emptied, and the name field's listener then
		// finds no setup to rename either.
		if (setup == null && pgSetup == null)
		{
			// set the name to nothing
			this.textField.setText("");
			this.channelsField.setText("");
			return;
		}
		if(setup!=null){
			// Setting the name field fires its document listener, which writes the field text into
			// the PgStatSetup above the selection when there is one.
			this.textField.setText(setup.getName2());
			// The active channels pass through MathUtil.incrementEach with 1, and Arrays.toString
			// prints them as a bracketed, comma-separated list.
			this.channelsField.setText(Arrays.toString(MathUtil.incrementEach(setup.getActiveChannels(), 1)));
		}else if(pgSetup!=null){
			this.textField.setText(pgSetup.getName2());
			// cc stays -1 for handlers other than EpcosDevice, so the loop below does not run and
			// the channels field becomes empty.
			int cc = -1;
			if (this.controller.getConnection().getHandler() instanceof EpcosDevice) {
				cc = ((EpcosDevice) this.controller.getConnection().getHandler()).getChannelCount();
			}
			else
			{
				System.err.println("subdevice is not implemented " + this.controller.getConnection().getHandler());
			}
			String chString = "";
			for (int k=0; k < cc; k++){
				// getChannels is read as a bit mask in which bit k means channel k+1. With mask 5
				// (binary 101) and four channels, the field shows 1, 3; bits at or above cc are
				// not shown.
				if ((pgSetup.getChannels() & (1<<k)) != 0){
					if (chString.length() == 0) chString += k+1;
					else chString += ", "+(k+1);
				}
			}
			this.channelsField.setText(chString);
		}
	}

	// refreshes the shown autosave directories
	@Override
	public void startMeasurement(){
		// Rereads both autosave directories from the controller, so the fields follow the
		// controller's current values each time this is called.
		this.firstDirectoryField.setText(this.controller.getSaveDirectories()[0]);
		this.secondDirectoryField.setText(this.controller.getSaveDirectories()[1]);

	}
	
	
	
	/**
	 * Required by ChangeListener; change events that reach this panel are ignored.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// rest does nothing!!
	}
	
}
