/*
 * Builds the Swing panel that creates, names, loads and saves measurement setups shown in a data
 * tree, starts and stops measurements, and runs compensation on the connected device. The
 * constructor picks which buttons appear from the connected handler's type (Isx5v2Device, or a
 * PGStatDevice and its frontend) and the controller's advancedMode flag, then lays out the
 * sub-panels. Button clicks reach actionPerformed, which mostly forwards to the MainController.
 * Tree selection and clicks call stopMeasurement, which copies the owning setup's name and
 * channels into the text fields. For one device id, pressing measure first reads each active
 * slot's calibration into a PropertyIndex, saves and reloads it, and writes the values back to the
 * device before toggling the measurement.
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
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.streamer.Isx5Streamer;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.hardware.AdvancedFrontEnd;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.SpectroFrontend;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.settings.PropertyIndex;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * This class is responsible for the Panel used to change settings for measurements and perform them as well.
 */
@SuppressWarnings("serial")
public final class MeasurementPanel5 extends AbstractMeasurePanel
{
	private JToggleButton compensateToggle;
	private JButton createSetupButton;
	/**
	 * resetCompButton and compensateToggle are added only on some devices, and
	 * compFromMatrixButton and compInfoButton only in advanced mode. actionPerformed still
	 * compares every event source against all of them.
	 */
	private JButton dirButtonOne, dirButtonTwo, resetCompButton, compFromMatrixButton, compInfoButton;
	private JCheckBox autoSaveBoxOne, autoSaveBoxTwo;
	private JPanel measurementPanel;
	/**
	 * Stays null unless the handler is an Isx5v2Device, so getHardwareView returns null on other
	 * devices.
	 */
	private ChannelStatusPanel hardwareView;
	private JTextField channelsField, dirFieldOne, dirFieldTwo;
	/**
	 * Holds compensation properties for the connected device. Property names are written by the
	 * persist methods, and the numbered value lists are filled by the key methods and read back by
	 * the read methods.
	 */
	private PropertyIndex calibrationStore;

	/**
	 * Initializes the Settings and the buttons for the measurement and the compensation.
	 * @param controller The controller responsible for the panel.
	 */
	public MeasurementPanel5( MainController controller )	
	{
		super( controller );
		// toggleButton is inherited. The panel registers itself as action and mouse listener on
		// its buttons, so actionPerformed and mouseClicked tell the buttons apart by event source.
		toggleButton = new JToggleButton( "measure" );
		toggleButton.addActionListener( this );
		toggleButton.addMouseListener(this);
		toggleButton.setPreferredSize( new Dimension( 90, 20 ) );
		compensateToggle = new JToggleButton( "compensate" );
		compensateToggle.addActionListener( this );
		compensateToggle.addMouseListener(this);
		compensateToggle.setPreferredSize( new Dimension( 110, 20 ) );
		// These two buttons go into calibratePanel, which is added to the panel only when
		// controller.advancedMode is true.
		compFromMatrixButton = new JButton( "compensate from matrix" );
		compFromMatrixButton.addActionListener( this );
		compFromMatrixButton.addMouseListener(this);
		compFromMatrixButton.setPreferredSize( new Dimension( 110, 20 ) );
		compInfoButton = new JButton( "get compensation info" );
		compInfoButton.addActionListener( this );
		compInfoButton.addMouseListener(this);
		compInfoButton.setPreferredSize( new Dimension( 110, 20 ) );
		final JPanel calibratePanel = new JPanel();
		calibratePanel.setLayout( new GridLayout( 1, 2 ) );
		calibratePanel.add( compFromMatrixButton );
		calibratePanel.add( compInfoButton );
		resetCompButton = new JButton( "reset compensation" );
		resetCompButton.addActionListener( this );
		resetCompButton.setPreferredSize( new Dimension( 90, 20 ) );

		final JPanel okSendPanel = new JPanel();
		okSendPanel.setLayout( new GridLayout( 1, 2 ) );
		okSendPanel.add( toggleButton );
		// Decides whether reset and compensate appear. An Isx5v2Device always gets them. Any other
		// handler is cast to PGStatDevice, so the handler must be one of these two types. A
		// PGStatDevice whose frontend is neither AdvancedFrontEnd nor SpectroFrontend gets them.
		// Those two frontends get them only in advanced mode.
		if (controller.getConnection().getHandler() instanceof Isx5v2Device)
		{
			okSendPanel.add(resetCompButton);
			okSendPanel.add( compensateToggle );
		}
		else if ( !(((PGStatDevice)controller.getConnection().getHandler()).getFrontend()
				instanceof AdvancedFrontEnd) && 
				!(((PGStatDevice)controller.getConnection().getHandler()).getFrontend()
				instanceof SpectroFrontend))
		{
			okSendPanel.add(resetCompButton);
			okSendPanel.add(compensateToggle);
		}
		else if (  ((((PGStatDevice)controller.getConnection().getHandler()).getFrontend() instanceof AdvancedFrontEnd ||
				((PGStatDevice)controller.getConnection().getHandler()).getFrontend() instanceof SpectroFrontend)) && 
				controller.advancedMode) 
		{
			okSendPanel.add(resetCompButton);
			okSendPanel.add(compensateToggle);
		}

		// The inherited layout must be a GridBagLayout, or this cast throws.
		final GridBagLayout layout = (GridBagLayout)getLayout();
		// Alias so the anonymous listeners below can reach the panel's fields and methods.
		final MeasurementPanel5 self = this;

		// filling the measurement panel
		final GridBagLayout panelLayout = new GridBagLayout();
		final JPanel panel = new JPanel( panelLayout );
		panel.setBorder( BorderFactory.createTitledBorder( "Measurement" ) );

		// The inherited actionButton is labelled load and cancelButton is labelled save;
		// actionPerformed maps them to loadData and saveSetup.
		self.actionButton = new JButton( "load" );
		self.actionButton.setPreferredSize( new Dimension( 120, 20 ) );
		self.actionButton.addActionListener( self );
		self.cancelButton = new JButton( "save" );
		self.cancelButton.setPreferredSize( new Dimension( 120, 20 ) );
		self.cancelButton.addActionListener( self );		
		self.createSetupButton = new JButton( "create setup" );
		self.createSetupButton.setPreferredSize( new Dimension( 120, 20 ) );
		self.createSetupButton.addActionListener( self );

		// filling the setup panel
		JPanel setupPanel = new JPanel();
		// Zero rows with one column means one component per row, with as many rows as are added.
		setupPanel.setLayout( new GridLayout( 0, 1, 5, 0 ) );
		setupPanel.setBorder( BorderFactory.createTitledBorder( "Setup" ) );
		JLabel nameLabel = new JLabel( "Name:" );
		nameLabel.setToolTipText( "The Name of the Measurement." );
		JLabel channelsLabel = new JLabel( "Channels:" );
		channelsLabel.setToolTipText( "Channels active in this setup" );
		self.textField = new JTextField( 1 );
		self.textField.setBackground( new Color( 238, 238, 238 ) );
		self.textField.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
		// Writes each edit of the name field straight into the owning setup. stopMeasurement fills
		// this field with setText, which fires removeUpdate and insertUpdate, so showing a setup
		// writes its own name back to it.
		self.textField.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public final void removeUpdate( DocumentEvent e )
			{
				updateSetupName();
			}

			@Override
			public final void insertUpdate( DocumentEvent e )
			{
				updateSetupName();
			}

			// Plain text fields do not report attribute changes, so only insert and remove need
			// handling.
			@Override
			public final void changedUpdate( DocumentEvent e ) {}

			// Climbs from the selected node to the nearest ancestor whose user object is a
			// MeasurementSetup5 or PgStatSetup. Only a PgStatSetup is renamed: if the found object
			// cannot be cast to it, the ClassCastException is caught and the edit is dropped.
			private void updateSetupName()
			{
				// When stopMeasurement clears the field for an empty or root selection,
				// removeUpdate fires and returns here, so no setup is renamed to an empty string.
				if ( self.data.selectedNode() == null ) return;
				if ( self.data.selectedNode().isRoot() ) return;

				// select the Setup
				DefaultMutableTreeNode node = self.data.selectedNode();
				while ( !( node.getUserObject() instanceof MeasurementSetup5 ) && !( node.getUserObject() instanceof PgStatSetup ) )
					node = (DefaultMutableTreeNode)node.getParent();

				// retrieve the setup
				PgStatSetup setup;
				try { setup = (PgStatSetup)node.getUserObject(); }
				catch ( ClassCastException e ) { return; }

				// change the name
				setup.setName( self.textField.getText() );

				// update the tree
				self.data.refreshNode( node );
				self.data.repaint();
			}
		} );
		self.channelsField = new JTextField( 20 );
		self.channelsField.setEditable( false );
		self.channelsField.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
		setupPanel.add( nameLabel );
		setupPanel.add( self.textField );
		setupPanel.add( channelsLabel );
		setupPanel.add( self.channelsField );

		// filling the data tree
		if ( self.data == null )
		{
			self.data = new DataTree( self.controller );
			self.data.setTransferHandler( new DataTransferHandler( self.controller ) );
			// Lets several nodes be selected that are not adjacent in the tree.
			self.data.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
			self.data.addMouseListener( self );
			// The Delete key, while the tree has focus, is delivered to this panel's
			// actionPerformed as an action event whose source is the tree.
			self.data.registerKeyboardAction( self, KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), JComponent.WHEN_FOCUSED );
			self.data.addTreeSelectionListener( new TreeSelectionListener() 
			{
				@Override public final void valueChanged( TreeSelectionEvent e ) 
				{
					// The listener reacts to the last selected path only. A null result, for
					// example when the selection is cleared, is ignored.
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)self.data.getLastSelectedPathComponent();
					if ( node == null ) return;

					// Called here to refresh the name and channel fields, not to stop hardware.
					// Only ISX-5 handlers also make the controller update its selection.
					self.stopMeasurement();
					if (self.controller.getConnection().getHandler() instanceof Isx5v2Device) {
						self.controller.updateSelection();
					}
				}
			} );
		}

		// panel to select the locations for autosaving
		final JPanel autosavePanel = new JPanel(new GridBagLayout());

		autoSaveBoxOne = new JCheckBox("Autosave");
		// The first autosave box gates the second: unchecking it clears and disables the second,
		// and checking it re-enables the second. Before the first box is ever clicked, the second
		// keeps its default enabled state.
		autoSaveBoxOne.addActionListener(new ActionListener() 
		{
			@Override
			public final void actionPerformed(ActionEvent e) 
			{
				if(autoSaveBoxOne.isSelected())
				{
					autoSaveBoxTwo.setEnabled(true);
				}
				else
				{
					autoSaveBoxTwo.setSelected(false);
					autoSaveBoxTwo.setEnabled(false);
				}
			}
		});
		autoSaveBoxTwo = new JCheckBox("Autosave");
		dirButtonOne = new JButton("directory");
		dirButtonOne.addActionListener(this);
		// The directory fields are read-only and show entries 0 and 1 of
		// controller.getSaveDirectories, so that array needs at least two entries.
		// startMeasurement refreshes them.
		dirFieldOne = new JTextField(37);
		dirFieldOne.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
		dirFieldOne.setText(controller.getSaveDirectories()[0]);
		dirFieldOne.setHorizontalAlignment(SwingConstants.LEFT);
		dirFieldOne.setEditable(false);
		dirButtonTwo = new JButton("directory");
		dirButtonTwo.addActionListener(this);
		dirFieldTwo = new JTextField(37);
		dirFieldTwo.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
		dirFieldTwo.setText(controller.getSaveDirectories()[1]);
		dirFieldTwo.setHorizontalAlignment(SwingConstants.LEFT);
		dirFieldTwo.setEditable(false);

		// Rows 0 to 4: each checkbox sits beside its directory button, each path field spans three
		// columns below them, and the inherited showTreeBox comes last.
		MathDspUtils.addToGridBag(autosavePanel, autoSaveBoxOne, 0, 0, 1, 1,0.0,0.0);
		MathDspUtils.addToGridBag(autosavePanel, dirButtonOne, 1, 0, 1, 1,0.0,0.0);
		MathDspUtils.addToGridBag(autosavePanel, dirFieldOne, 0, 1, 3, 1,0.0,0.0);		
		MathDspUtils.addToGridBag(autosavePanel, autoSaveBoxTwo, 0, 2, 1, 1,0.0,0.0);
		MathDspUtils.addToGridBag(autosavePanel, dirButtonTwo, 1, 2, 1, 1,0.0,0.0);
		MathDspUtils.addToGridBag(autosavePanel, dirFieldTwo, 0, 3, 3, 1,0.0,0.0);
		MathDspUtils.addToGridBag(autosavePanel, showTreeBox, 0, 4, 1, 1,0.0,0.0);

		// adding the tree to a scrollpane
		final JScrollPane treeScrollPane = new JScrollPane( self.data );
		treeScrollPane.setPreferredSize( new Dimension( 100, 170 ) );

		// adding all components to the measurement panel
		MeasurementUtils.addToGridWithFill(        panel, panelLayout, self.actionButton,       0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST );
		MeasurementUtils.addToGridWithFill(        panel, panelLayout, self.cancelButton,       1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST );
		MeasurementUtils.addToGridWithFill(        panel, panelLayout, self.createSetupButton,  0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST );
		MeasurementUtils.addToGrid(                panel, panelLayout, setupPanel,              0, 2, 2, 1, 0.0, 0.0  );
		MeasurementUtils.addToGrid(                panel, panelLayout, autosavePanel,           0, 3, 2, 1, 0.0, 0.0  );
		MeasurementUtils.addToGrid(				   panel, panelLayout, treeScrollPane,			0, 4, 2, 1, 0.0, 1.0  );

		self.measurementPanel = panel;
		// The slot status view is sized by the number of devices behind the ISX-5 handler.
		if(controller.getConnection().getHandler() instanceof Isx5v2Device)
		{// only if an ISX-5 is connected activate the hardware view
			hardwareView = new ChannelStatusPanel(((Isx5v2Device)controller.getConnection().getHandler()).getDeviceCount());
			hardwareView.setPreferredSize(new Dimension(100,30));
			hardwareView.addMouseListener(this);
		}

		// Outer rows 0 to 5. The measurement panel and logo split extra height 0.3 to 0.7. Rows 2
		// and 4 stay empty when advanced mode is off or no ISX-5 is connected.
		MeasurementUtils.addToGrid(       this, layout, self.measurementPanel,           0, 0, 1, 1, 1.0, 0.3 );
		MeasurementUtils.addToGridWithFill(this, layout, okSendPanel,                    0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER );
		if (controller.advancedMode)
				MeasurementUtils.addToGrid(this, layout, calibratePanel,                   0, 2, 1, 1, 1.0, 0.0  );
		MeasurementUtils.addToGrid(       this, layout, createProgressPanel(),           0, 3, 1, 1, 1.0, 0.0  );
		if(controller.getConnection().getHandler() instanceof Isx5v2Device)
			MeasurementUtils.addToGrid(this, layout, hardwareView,                       0, 4, 1, 1, 1.0, 0.0);
		MeasurementUtils.addToGrid(       this, layout, createLogoPanel(),               0, 5, 1, 1, 1.0, 0.7  );

		// turning off string painting on the progressbar
		self.progressBar.setStringPainted( false );
		
		// The store is named by the device id string and loaded at once, so stored compensation is
		// available before the first measure click.
		calibrationStore = new PropertyIndex(controller.getConnection().getDeviceId().toString());
		calibrationStore.loadFile();
	}

/* public methods */

	/**
	 * Retrieves the setup selected in the data tree and displays its settings in this measurement panel.
	 */
	@Override public final void stopMeasurement() 
	{
		// Refreshes the name and channel fields from the setup that owns the selected node. It
		// never touches measurement state.
		MeasurementSetup5 setup = null;
		PgStatSetup setup2 = null;
		if ( data.selectedNode() == null || data.selectedNode().isRoot() ) setup = null;
		else
		{
			// find the setup node
			DefaultMutableTreeNode node = data.selectedNode();
			while( !( node.getUserObject() instanceof MeasurementSetup5 ) && !( node.getUserObject() instanceof PgStatSetup ) )
			{
				// Stops without changing the fields when the walk reaches the root or a node whose
				// user object equals "Unsorted". The fields then keep the previous setup's text.
				if ( node.isRoot() || node.getUserObject().equals( "Unsorted" ) ) return;
				node = (DefaultMutableTreeNode)node.getParent();
			}

			// find the setup
			try 
			{
				// Exactly one of setup and setup2 is filled from whichever type matched in the
				// walk; the other stays null.
				if(node.getUserObject() instanceof MeasurementSetup5)
					setup = (MeasurementSetup5)node.getUserObject();
				else
					setup2 = (PgStatSetup)node.getUserObject();
			}
			catch ( ClassCastException e ) { return; }
		}

		// fill in the gui based on the found setup
		if ( setup == null && setup2 == null )
		{
			// No selection, or the root selected, clears both fields.
			textField.setText( "" );
			channelsField.setText( "" );
		}
		else if(setup != null)
		{
				textField.setText( setup.getName2() );
				// The active channel array is passed through MathUtil.incrementEach with 1 and
				// printed by Arrays.toString as a bracketed, comma-separated list.
				channelsField.setText( Arrays.toString( MathUtil.incrementEach( setup.getActiveChannels(), 1 ) ) );				
		}
		// setup2 represents the more general PGstat Setup and is only executed if the previous setup is only applicable for the ISX-5		
		else if(setup2 != null)
		{	
			textField.setText(setup2.getName2());
			// getChannels is a bit mask in which bit i shows channel i+1. Example: mask 11 (binary
			// 1011) with four channels gives "1, 2, 4". If the handler is not a PGStatDevice,
			// maxChannels stays -1, the loop never runs and the field is emptied.
			int maxChannels = -1;
			if(controller.getConnection().getHandler() instanceof PGStatDevice)
				maxChannels = ((PGStatDevice) controller.getConnection().getHandler()).getChannelCount();
			String channels = "";
			for(int i =0; i<maxChannels;i++)
				if((setup2.getChannels()& (1<<i)) != 0)
					if(channels.length() == 0)
						channels += i+1;
					else
						channels += ", "+(i+1);
			channelsField.setText(channels);
		}
	}

	/**
	 * Method that listens to clicking on a Button and performs actions accordingly.
	 */
	@Override 
	public final void actionPerformed( ActionEvent e )
	{
		if ( e.getSource() == toggleButton ){
			// The calibration round trip runs only for this one device id, and only when the
			// toggle has just become selected.
			if (controller.getConnection().getDeviceId().toString().equals("01-0011-0078-0701") && getToggleButton().isSelected()) {
				if (controller.getConnection().getHandler() instanceof Isx5v2Device) {
					
					// Slots come from the setup selected in the main window's device view, which
					// must be a MeasurementSetup5. Each read follows a slot-select command for
					// that slot.
					int[] slots = ((MeasurementSetup5)controller.getMainWindow().getDeviceView().getData().selectedObject()).getActiveChannels();
					for( int i = 0 ; i < slots.length ; i++) {
						// read the calibration of each active slot
						int slot = slots[i];
						controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int []{slot}));
						PGStatDevice currentDevice =  (PGStatDevice)((Isx5v2Device)controller.getConnection().getHandler()).getDevice(slot);
						currentDevice.loadCalibration(controller.getConnection().getHandler(), controller.getCommLink().getTransceiver());	
						// Stored slot numbers are one-based: slot 0 is stored as "1", padded to
						// "01".
						persistCompensation(Integer.toString(slot+1),currentDevice);
					}
				}
				else {
					// A handler that is not an ISX-5 is handled as a single device stored under
					// slot "1".
					PGStatDevice currentDevice = (PGStatDevice)controller.getConnection().getHandler();
					currentDevice.loadCalibration(currentDevice, controller.getCommLink().getTransceiver());
					persistCompensation("1",currentDevice);
				}
				// The file is saved and reloaded so the store's in-memory state matches what was
				// just written before the key lists are resolved below.
				calibrationStore.saveFile();
				calibrationStore.loadFile();
				
				Connection commLink = controller.getCommLink().getTransceiver();
				if (controller.getConnection().getDeviceId().toString().equals("01-0011-0078-0701"))
				{
					PGStatDevice currentDevice = null;
					int[] slots = ((MeasurementSetup5)controller.getMainWindow().getDeviceView().getData().selectedObject()).getActiveChannels();
					for( int i = 0 ; i < slots.length ; i++) {
						// write the stored compensation back to each active slot
						int slot = slots[i];
						// For each slot: select it, point the key lists at that slot's properties,
						// parse them into the device tables, then write the tables back to the
						// hardware. This order matters, because applyCompensation reads the lists
						// that storeSlotCompensation resolves.
						controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int []{slot}));
						currentDevice = (PGStatDevice)((Isx5v2Device)controller.getConnection().getHandler()).getDevice(slot);
						storeSlotCompensation(Integer.toString(slot+1),currentDevice);
						applyCompensation(currentDevice);
						currentDevice.saveCalibration(controller.getConnection().getHandler(), commLink);
					}
				}else {
					PGStatDevice currentDevice = (PGStatDevice)controller.getConnection().getHandler();
					storeSlotCompensation("1",currentDevice);
					applyCompensation(currentDevice);
					currentDevice.saveCalibration(currentDevice, commLink);
				}
				// A fixed three-byte command is sent once, after all slots are written.
				controller.getCommLink().sendCommand(new int[]{0x90,0x00,0x90});
			}
			// Runs on every click of measure, on or off, after any calibration round trip.
			controller.toggleMeasurement();
		} else if ( e.getSource() == compensateToggle && compensateToggle.isSelected() )
			controller.startCompensation(data.selectedObject());
		else if ( e.getSource() == createSetupButton )
		{
			MeasurementSetup5 isx5Setup = null;
			PgStatSetup pgStatSetup = null;
			// The dialog matches the device type, and a null result from either dialog adds
			// nothing to the tree.
			if (controller.getConnection().getHandler() instanceof Isx5v2Device)
				isx5Setup = new SlotSetupDialog(controller).getSetup();
			else
				pgStatSetup = new PgStatSettingsDialog(controller,controller.getConnection().getHandler()).getPgStatData();
			if (isx5Setup != null)
				data.addSetup( isx5Setup );
			else if (pgStatSetup != null)
				data.addSetup(pgStatSetup);
		}
		else if ( e.getSource() == compFromMatrixButton )
		{
			// The selected object of the device view must be a Matrix; anything else, including
			// null, shows an error dialog.
			Object node2 = controller.getMainWindow().getDeviceView().getData().selectedObject();
			if ( node2 instanceof Matrix ) controller.compensateFromMatrix( (Matrix)node2 );
			else
				JOptionPane.showMessageDialog( controller.getMainWindow(), "Please select a matrix for this compensation.", "Selection error", JOptionPane.ERROR_MESSAGE );
		}
		else if ( e.getSource() == compInfoButton ) controller.showCompensationInfo();
		else if ( e.getSource() == actionButton ) controller.loadData();
		else if ( e.getSource() == cancelButton ) controller.saveSetup();
        else if ( e.getSource() == resetCompButton && (controller.getConnection().getHandler() instanceof Isx5v2Device)) controller.resetCompensation();
        else if ( e.getSource() == resetCompButton && !(controller.getConnection().getHandler() instanceof Isx5v2Device))controller.resetCompensation();
        else if ( e.getSource() == dirButtonOne)controller.chooseDirectory(0);
        else if ( e.getSource() == dirButtonTwo)controller.chooseDirectory(1);
	}

	/**
	 * 
	 * @return The button for compensating on this measurement panel.
	 */
	public final JToggleButton getCompensateToggle() { return compensateToggle; }
	
	/**
	 * 
	 * @return The Panel used to display the states of the different slots.
	 */
	public final ChannelStatusPanel getHardwareView() { return hardwareView; }
	
	/**
	 * @return The button for resetting the compensation of the currently chosen device.
	 */
    public final JButton getResetCompButton() { return resetCompButton; }

	/**
	 * Handles clicks on the slot view and the right click menu of the data tree.
	 */
	@Override
	public final void mouseClicked(MouseEvent e)
	{
			// Clicks on the slot view pause or resume one channel of the running stream. channelAt
			// gives -1 when no channel is under the point, and a null static streamer is ignored.
			if (e.getSource() == hardwareView)
			{
				Point pt = e.getPoint();
				int selPos = hardwareView.channelAt(pt);
				if(selPos != -1 && MainController.streamer != null)
				{
					// Taken with the inner test, a pause is toggled only when the first entry of
					// the streamer state is 1 or 3.
					if(!(MainController.streamer.getState()[0]==2 || MainController.streamer.getState()[0]==-1 || MainController.streamer.getState()[0]==2))
					{
						if(MainController.streamer.getState()[0]==1 || MainController.streamer.getState()[0]==3)
						{
							// Status 1 pauses the channel and shows 2, status 2 resumes it and
							// shows 1, and status 0 is left as it is. The cast to Isx5Streamer
							// relies on the view existing only for ISX-5 handlers.
							if(hardwareView.getChannelStatus(selPos)==1)
							{
								((Isx5Streamer) MainController.streamer).setChannelPaused(hardwareView.channelAt(pt), true);
								hardwareView.setChannelStatus(selPos,2);
							}
							else if(hardwareView.getChannelStatus(selPos)==2)
							{
								((Isx5Streamer) MainController.streamer).setChannelPaused(hardwareView.channelAt(pt), false);
								hardwareView.setChannelStatus(selPos,1);
							}
							else if(hardwareView.getChannelStatus(selPos)==0)
							{}
						}
					}
				}
			}

        // Right-click opens the tree popup. Any click on the tree refreshes the setup fields. A
        // left double-click opens the editor for the path closest to the pointer, which can be a
        // node beside the pointer rather than under it.
        if ( e.getSource() == data && e.getButton() == MouseEvent.BUTTON3 ) DataTreeActions.showTreePopupMenu( e, data, controller, null, this );
        if ( e.getSource() == data ) stopMeasurement();
        if ( e.getSource() == data && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
        {
        	Object object = data.getClosestPathForLocation( e.getX(), e.getY() ).getLastPathComponent();
        	DataTreeActions.openNodeEditor( e, object, controller );
        }

	}

    @Override public  final void mouseEntered( MouseEvent e ) {}
    @Override public  final void mouseExited( MouseEvent e ) {}
    @Override public final void mouseReleased( MouseEvent e ) {}
    @Override
    public final void mousePressed( MouseEvent e )
    {
            // The modifier bits held at press time are passed to the main window's transfer
            // handler as the drop action, so a drag from the tree takes them from the moment of
            // the press.
            controller.getMainWindow().getTransferHandler().setDropAction( e.getModifiers() );
    }

	/**
	 * Displays the current directories, where the files are written.
	 */
	@Override 
	public final void startMeasurement() 
	{
		// Only refreshes the two directory fields from the controller; no measurement is started
		// here.
		dirFieldOne.setText(controller.getSaveDirectories()[0]);
		dirFieldTwo.setText(controller.getSaveDirectories()[1]);
	}

	/**
	 * @return Returns an array containing the boolean values of the checkboxes for the autosave.
	 */
	public final boolean[] getAutoSaveStates()
	{
		// Index 0 is the first box and index 1 the second, the same order setAutoSaveIndex uses.
		return new boolean[]{autoSaveBoxOne.isSelected(),autoSaveBoxTwo.isSelected()};
	}
	/**
	 * 
	 * @param state Sets the checkboxes to the variable state.
	 */
	public final void setAutoSave(boolean state)
	{
		// setSelected fires no action event, so the first box's listener does not run and the
		// second box's enabled state stays as it was.
		autoSaveBoxOne.setSelected(state);
		autoSaveBoxTwo.setSelected(state);
	}
	/**
	 * 
	 * @param index Can be zero or one, depending on which box is checked.
	 * @param state Sets the checkbox corresponding to the index to the variable state.
	 */
	public final void setAutoSaveIndex(int index, boolean state)
	{
		// For index 1, state is applied only while the first box is checked; otherwise the second
		// box is disabled and state is ignored. Any other index only prints an error.
		if(index == 0)
			autoSaveBoxOne.setSelected(state);
		else if(index ==1)
		{
			if(!(autoSaveBoxOne.isSelected()))
				autoSaveBoxTwo.setEnabled(false);
			else
				autoSaveBoxTwo.setSelected(state);
		}
		else
			System.err.println("AutoSaveIndex out of Range");
	}

    /**
     * Parses the resolved value lists into the range, DAC and DDS tables of the device.
     * storeSlotCompensation must run first for the same slot, because it points the lists at that
     * slot's keys.
     */
    private void applyCompensation( PGStatDevice device) 
    {
    	readCompensationValues( device );
	     readDacCompensation(    device );
	     readDdsCompensation(    device );
    }
    
    /**
	    * Read in the compensation values from the calibration store, then replaces the compensation
	    * in the device
	    */
	    private void readCompensationValues( PGStatDevice device)
	    {
	    
	      // The table has rangeCount rows, each with channelCount rows of four values.
	      double[][][] compVal = new double[device.getRangeCount()][][];
	
	      for(int i=0;i<compVal.length;i++) 
	      {
	        compVal[i] = new double[device.getChannelCount()][];
	        for(int j=0;j<compVal[i].length;j++) 
	        	compVal[i][j] = new double[4];
	            
	      }
	
	      // counter walks the flat lists range by range. With two channels, range 1 channel 0
	      // reads index 2. Each list needs at least rangeCount times channelCount numeric entries,
	      // or parseDouble or get throws.
	      int counter = 0;
	
	      for(int range=0;range<compVal.length;range++)
	        for(int ch=0;ch<compVal[range].length;ch++){         
	            // Column order 0 to 3 is voltage gain, current gain, voltage offset, current
	            // offset. This is why the fifth, seventh, sixth and eighth lists are read in that
	            // order, matching props in saveVolCurProperties.
	            compVal[range][ch][0] = Double.parseDouble(calibrationStore.getFifthValues().get(counter));
	            compVal[range][ch][1] = Double.parseDouble(calibrationStore.getSeventhValues().get(counter));
	            compVal[range][ch][2] = Double.parseDouble(calibrationStore.getSixthValues().get(counter));
	            compVal[range][ch][3] = Double.parseDouble(calibrationStore.getEighthValues().get(counter++));
	        }
	
	      device.setCalCurrentRangeTable(compVal);
	    }
	
	    /**
	    * Read in the compensation values for the dac, then replace the compensation
	    * in the device
	    */
	    private void readDacCompensation( PGStatDevice device)
	    {

	      // One row per channel, the DAC gain in column 0 and the DAC offset in column 1, as the
	      // device keeps the table. They are read from the third and fourth value lists by channel
	      // index.
	      double[][] compValDac = new double[ device.getChannelCount() ][2];
	
	      // Each of the third and fourth lists needs one parseable entry per channel of this
	      // device.
	      for(int ch=0;ch<device.getChannelCount();ch++)
	      {
	          compValDac[ch][0] = Double.parseDouble(calibrationStore.getThirdValues().get(ch));              
	          compValDac[ch][1] = Double.parseDouble(calibrationStore.getFourthValues().get(ch));             
	      }
	      device.setCalDacTable(compValDac);
	    }
	
	    /**
	    * Read in the compensation values for the dds, then replace the compensation
	    * in the device
	    */
	    private void readDdsCompensation( PGStatDevice device)
	    {
	      double[] compValDds = new double[2];
	      // Only entry 0 of each list is used. saveDdsProperties writes a single gain and offset
	      // per slot, with no range or channel suffix.
	      compValDds[0] = Double.parseDouble(calibrationStore.getFirstValues().get(0));
	      compValDds[1] = Double.parseDouble(calibrationStore.getSecondValues().get(0));
	      device.setCalDdsAmpTable(compValDds);
	    }
	    
	    private void storeSlotCompensation( String slot, PGStatDevice device )
	    {
	      // The slot is padded first, so "1" becomes "01" and the prefixes match names written by
	      // persistCompensation.
	      slot = padToTwoDigits(slot,2);
	      writeVolCurKeys( slot );
	      writeDacKeys(    slot );
	      writeDdsKeys(    slot );
	    }
	
	    private void writeVolCurKeys( String slot)
	    {
	      // Each prefix, such as VOL_GAIN_01, is the start of the names saveVolCurProperties
	      // writes, for example VOL_GAIN_01_00_03. The resolve calls then fill the lists that
	      // readCompensationValues indexes. Fifth to eighth map to voltage gain, voltage offset,
	      // current gain and current offset.
	      calibrationStore.setFifthKeys("VOL_GAIN"+"_"+slot);
	      calibrationStore.setSixthKeys("VOL_OFFSET"+"_"+slot);
	      calibrationStore.setSeventhKeys("CUR_GAIN"+"_"+slot);
	      calibrationStore.setEighthKeys("CUR_OFFSET"+"_"+slot);
	      calibrationStore.resolveFifthValues();
	      calibrationStore.resolveSixthValues();
	      calibrationStore.resolveSeventhValues();
	      calibrationStore.resolveEighthValues();
	    }
	
	    private void writeDacKeys(String slot)
	    {
	      // The third and fourth lists carry the DAC gain and offset that readDacCompensation
	      // reads by channel index.
	      calibrationStore.setThirdKeys("DAC_GAIN"+"_"+slot);
	      calibrationStore.setFourthKeys("DAC_OFFSET"+"_"+slot);
	      calibrationStore.resolveThirdValues();
	      calibrationStore.resolveFourthValues();
	    }
	
	    private void writeDdsKeys(String slot)
	    {
	      // The first and second lists carry the single DDS gain and offset that
	      // readDdsCompensation reads.
	      calibrationStore.setFirstKeys("DDS_GAIN"+"_"+slot);
	      calibrationStore.setSecondKeys("DDS_OFFSET"+"_"+slot);
	      calibrationStore.resolveFirstValues();
	      calibrationStore.resolveSecondValues();

	    }
	    
	    /**
	    * Stores the compensation in a properties file, with a property key
	    * made of the before defined macros
	    */
	    private void persistCompensation( String slot, PGStatDevice device)
	    {
	    
	      // Properties are only set in the store here; they reach the file when saveFile is called
	      // after all slots are done.
	      slot = padToTwoDigits(slot,2);
	      saveVolCurProperties( slot, device);
	      saveDacProperties(    slot, device);
	      saveDdsProperties(    slot, device);

	    }
	

	    private void saveVolCurProperties( String slot, PGStatDevice device)
	    {
	      // Names are prefix, slot, range and channel joined by underscores and padded to two
	      // digits: slot "01", range 2, channel 0, option 3 gives CUR_OFFSET_01_02_00. Each
	      // innermost array must have at most four entries, one per prefix.
	      double[][][] compVals = device.getCalCurrentRangeTable();
	      
	      String[] props = new String[4];
	      props[0] = "VOL_GAIN";
	      props[1] = "CUR_GAIN";
	      props[2] = "VOL_OFFSET";
	      props[3] = "CUR_OFFSET";

	      for(int gear=0;gear<compVals.length;gear++)            
	          for(int ch=0;ch<compVals[gear].length;ch++)
	              for(int option=0;option<compVals[gear][ch].length;option++)
	              {
	                  // Every value is written, current gain and neutral values included, so each
	                  // list holds one entry per range and channel.
	                  {
	                       String propName =  props[option]+"_"+slot+"_" +                                                                                             
	                                          padToTwoDigits(Integer.toString(gear), 2)+
	                                          "_" +padToTwoDigits(Integer.toString(ch), 2);
	                       calibrationStore.setProperty(propName, Double.toString(compVals[gear][ch][option]));
	                   }
	              }
	    }

	    private void saveDacProperties( String slot, PGStatDevice device)
	    {
	      double[][] compValsDAC = device.getCalDacTable();
	      String[] props = new String[2];
	      
	      props[0] = "DAC_GAIN";
	      props[1] = "DAC_OFFSET";

	      for(int option=0;option<props.length;option++)
	      {   
	        // The DAC table has one row per channel, its gain in column 0 and its offset in
	        // column 1; both are written for every channel, zeros included.
	          
	          for(int ch=0;ch<compValsDAC.length;ch++)
	              {
	                  // Example: channel 5 of slot "01" gives DAC_GAIN_01_05 and DAC_OFFSET_01_05.
	                  // Each row needs at least two columns.
	                  String propName = props[option]+"_"+slot+"_" +padToTwoDigits(Integer.toString(ch), 2);
	                  calibrationStore.setProperty(propName, Double.toString(compValsDAC[ch][option]));
	              }
	      }
	    }

	    private void saveDdsProperties( String slot, PGStatDevice device)
	    {
	      double[] compValDds = device.getCalDdsAmpTable();

	      String[] props = new String[2];
	      props[0] = "DDS_GAIN";
	      props[1] = "DDS_OFFSET";

	      for(int i=0;i<compValDds.length;i++)
	      {
	          // Gives DDS_GAIN_01 and DDS_OFFSET_01 for slot "01"; the table may hold at most two
	          // entries, one per prefix.
	          String propName = props[i]+"_"+slot;
	          calibrationStore.setProperty(propName, Double.toString(compValDds[i]));
	      }     
	    }
	    
	    /**
	    * Prepends zeros to temp until it is at least two characters long;
	    * the digits parameter is not used.
	    */
	    private static String padToTwoDigits(String temp, int digits)
	    {
	      // Examples: "7" becomes "07", "" becomes "00", and "12" or "123" come back unchanged, so
	      // index 100 and above yields three digits.
	      for(int j=temp.length();j<2;j++) temp="0"+temp;
	
	      return temp;
	    }

}
