/*
 * Builds the measurement control panel with buttons to load, save and create setups, a read-only
 * setup info area, autosave and directory controls, the data tree, and a measure toggle.
 * actionPerformed routes each button event by comparing its source with the stored components.
 * Tree selection and mouse clicks call stopMeasurement. Despite its name, that method only walks
 * up from the selected node to the nearest setup and writes its name and channels into the info
 * fields. The EitPlotController created in the constructor is registered with the main controller,
 * and this panel uses it to measure, compensate, save and send simulated data.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.ElectrodeSolver;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public final class MeasurementSetupPanel extends ControlPanel {

	private JPanel panel;
	private JTextField channelsField;
	private EitPlotController dataController;
	private JTextField directoryField;
	private JButton createSetupButton;
	private JButton directoryButton;
	private JCheckBox autoSaveBox;
	private JToggleButton compensateButton;
	private JToggleButton phaseCorrectionButton;
	
	public MeasurementSetupPanel(MainController controller, DeviceFrame mainWindow) {
		super(controller);
		// The plot controller is created and registered with the main controller before any widget
		// exists, so later handlers and the tree popup can rely on it being set.
		this.dataController = new EitPlotController(controller, mainWindow);
		controller.setEitPlotController(this.dataController);
		
		// The main panel containing buttons, setup info about the current setup and the data of files
		GridBagLayout gridbag = (GridBagLayout) getLayout();

		// Panel for buttons, checkboxes and setup info
		this.panel = new JPanel(new GridBagLayout());
		GridBagLayout panel1gb = (GridBagLayout) this.panel.getLayout();
		this.panel.setBorder(BorderFactory.createTitledBorder("Measurement"));

		// The buttons for loading and saving data, as well as creating a setup
		actionButton = new JButton("load");
		actionButton.setPreferredSize(new Dimension(120, 20));
		actionButton.addActionListener(this);
		cancelButton = new JButton("save");
		cancelButton.setPreferredSize(new Dimension(120, 20));
		cancelButton.addActionListener(this);
		createSetupButton = new JButton("create setup");
		createSetupButton.setPreferredSize(new Dimension(120, 20));
		createSetupButton.addActionListener(this);
		
		this.toggleButton = new JToggleButton("measure");
		this.toggleButton.addActionListener(this);
		this.toggleButton.addMouseListener(this);
		this.toggleButton.setPreferredSize(new Dimension(90, 20));
		this.compensateButton = new JToggleButton("compensate");
		this.compensateButton.addActionListener(this);
		this.compensateButton.addMouseListener(this);
		this.compensateButton.setPreferredSize(new Dimension(90, 20));
		this.phaseCorrectionButton = new JToggleButton("corr. phase");
		this.phaseCorrectionButton.addActionListener(this);
		this.phaseCorrectionButton.addMouseListener(this);
		this.phaseCorrectionButton.setPreferredSize(new Dimension(90, 20));
		this.autoSaveBox = new JCheckBox("Autosave");
		this.directoryField = new JTextField(20);
		this.directoryButton = new JButton("directory");
		this.directoryButton.addActionListener(this);
		this.directoryField.setFont(new Font("Dialog", Font.PLAIN, 10));
		// Shows only the first save directory, and the user cannot edit it. startMeasurement
		// rereads it, and the directory button changes it through the controller.
		this.directoryField.setText(this.controller.getSaveDirectories()[0]);
		this.directoryField.setHorizontalAlignment(JTextField.LEFT);
		this.directoryField.setEditable(false);

		// Setup Info
		JPanel setupPanel = new JPanel();
		{
			// Zero rows with one column stacks the components vertically in the order added, so
			// each label sits directly above its field.
			setupPanel.setLayout(new GridLayout(0, 1, 5, 0));
			setupPanel.setBorder(BorderFactory.createTitledBorder("Setup"));
			JLabel nl = new JLabel("Name:");
			nl.setToolTipText("The Name of the Measurement.");
			textField = new JTextField(1);
			textField.setBackground(new Color(238, 238, 238));
			textField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			textField.setEditable(false);
			JLabel cl = new JLabel("Channels:");
			cl.setToolTipText("Channels active in this setup");
			channelsField = new JTextField(20);
			channelsField.setEditable(false);
			channelsField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			setupPanel.add(nl);
			setupPanel.add(textField);
			setupPanel.add(cl);
			setupPanel.add(channelsField);
		}
		
		// Tree
		if (data == null) {
			data = new DataTree(this.controller);
			data.setTransferHandler(new DataTransferHandler(
					this.controller));
			data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			data.addMouseListener(this);
			// Pressing Delete while the tree has focus sends an action event to this panel's
			// actionPerformed.
			data.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
			data.addTreeSelectionListener(new TreeSelectionListener() {
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) data.getLastSelectedPathComponent();
					// An empty selection returns without refreshing, so the info fields keep their
					// previous text.
					if (node == null) { // nothing is selected.
						return;
					}
					stopMeasurement();
				}
			});
		}
		JScrollPane scrollPane = new JScrollPane(data);
		scrollPane.setPreferredSize(new Dimension(100, 170));
		// Adding all to the gridbag panel
		JPanel directoryPanel = new JPanel(new GridBagLayout());

		// The autosave box and the directory button sit in columns 0 and 1. The blank label in
		// column 3 has weight 1.0 and takes the spare width, which keeps both controls on the
		// left. The path field spans four columns in the row below.
		MathDspUtils.addToGridBag(directoryPanel, autoSaveBox, 0, 0, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(directoryPanel, directoryButton, 1, 0, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(directoryPanel, new JLabel(""), 3, 0, 1, 1, 1.0, 0.0);
		MathDspUtils.addToGridBag(directoryPanel, directoryField, 0, 1, 4, 1, 1.0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);

		JPanel buttons = new JPanel();
		buttons.setLayout(new GridLayout(1, 0));
		buttons.add(toggleButton);
		// The phase correction button is offered only in debug mode.
		if (this.controller.debug) {
			buttons.add(phaseCorrectionButton);
		}

		// Rows from top to bottom: load and save share row 0 at weight 0.5 each, create setup
		// spans row 1, then setup info, directory and tree, with toggles last. Only the tree's row
		// has vertical weight, so it takes all extra height.
		MeasurementUtils.addToGridWithFill(this.panel, panel1gb, actionButton, 0, 0, 1, 1, 0.5, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGridWithFill(this.panel, panel1gb, cancelButton, 1, 0, 1, 1, 0.5, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGridWithFill(this.panel, panel1gb, createSetupButton, 0,	1, 2, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGrid(this.panel, panel1gb, setupPanel, 0, 2, 2, 1, 0.0, 0.0);
		MeasurementUtils.addToGridWithFill(this.panel, panel1gb, directoryPanel, 0,		3, 2, 1, 1.0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
		MeasurementUtils.addToGrid(this.panel, panel1gb, scrollPane, 0, 4, 2, 1, 0.0, 1.0);
		MeasurementUtils.addToGridWithFill(this.panel, panel1gb, buttons, 0, 5, 2, 1, 1.0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		
		// The outer layout splits extra height 0.3 to the measurement panel, 0.2 to the logo and
		// nothing to the progress panel.
		MeasurementUtils.addToGrid(this, gridbag, this.panel, 0, 0, 1, 1, 1.0, 0.3);
		MeasurementUtils.addToGrid(this, gridbag, createProgressPanel(), 0, 1, 1, 1, 1.0, 0.0);
		MeasurementUtils.addToGrid(this, gridbag, createLogoPanel(), 0, 2, 1, 1, 1.0, 0.2);

	}

	public EitPlotController getController() {
		return this.dataController;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// Toggle buttons act only when they become selected. A click that deselects measure or
		// compensate matches none of the later branches, so nothing is called.
		if (ae.getSource() == this.toggleButton && this.toggleButton.isSelected()) {
			this.dataController.startMeasurement();
		} else if (ae.getSource() == this.compensateButton && this.compensateButton.isSelected()) {
			this.dataController.toggleCompensation();
		} else if (ae.getSource() == this.actionButton) {
			this.controller.loadData();
		} else if (ae.getSource() == this.cancelButton) {
			this.dataController.saveData();
		} else if (ae.getSource() == this.createSetupButton) {
			// The dialog returns null when no setup is created; only a non-null result is added to the
			// tree, after which the setup info is refreshed.
			MeasurementSetup2 newSetup = new SetupDialog3(this.controller, this.controller.getConnection().getHandler()).getSetup();
			if (newSetup != null) {
				this.data.addSetup(newSetup);
				this.stopMeasurement();
			}
		} else if (ae.getSource() == this.directoryButton) {
			this.controller.chooseDirectory(0);
		} else if (ae.getSource() == this.phaseCorrectionButton) {
			// The current value is printed and used as the dialog's default text. Cancelling
			// returns null and leaves the device value unchanged.
			double phaseCorrection = EitDevice.getPhaseCorrection();
			System.out.println(phaseCorrection);
			JFrame parent = new JFrame();
			String message = "Set Phase correction Parameter";
			String answer = JOptionPane.showInputDialog(parent, message, new String("" + phaseCorrection));
			if (answer == null) {
				return;
			}
			phaseCorrection = Double.parseDouble(answer);
			EitDevice.setPhaseCorrection(phaseCorrection);
		}
	}

	@Override
	public void startMeasurement() {
		// Starting a measurement here only refreshes the displayed save directory.
		this.directoryField.setText(this.controller.getSaveDirectories()[0]);
	}
	
	@Override
	public void stopMeasurement() {
		MeasurementSetup3 meassetup3 = null;
		MeasurementSetup5 meassetup5 = null;
		PgStatSetup pgsetup = null;
		MeasurementSetup2 measSetup2 = null;

		// find selected node
		if (data.selectedNode() != null && !data.selectedNode().isRoot()) {
			DefaultMutableTreeNode node = data.selectedNode();
			// Climbs from the selected node to the first ancestor, or the node itself, whose
			// object is a MeasurementSetup5, PgStatSetup or MeasurementSetup2.
			while (!(node.getUserObject() instanceof MeasurementSetup5)
					&& !(node.getUserObject() instanceof PgStatSetup)
					&& !(node.getUserObject() instanceof MeasurementSetup2)) {
				if (node.isRoot()
						|| node.getUserObject().equals("Unsorted")) {
					return;
				}
				node = (DefaultMutableTreeNode) node.getParent();
			}
			try {
				// MeasurementSetup3 is tested before MeasurementSetup2, so an object that is an
				// instance of both is treated as MeasurementSetup3.
				if (node.getUserObject() instanceof MeasurementSetup5) {
					meassetup5 = (MeasurementSetup5) node.getUserObject();
				} else if (node.getUserObject() instanceof PgStatSetup) {
					pgsetup = (PgStatSetup) node.getUserObject();
				} else if (node.getUserObject() instanceof MeasurementSetup3) {
					meassetup3 = (MeasurementSetup3) node.getUserObject();
				} else if (node.getUserObject() instanceof MeasurementSetup2) {
					measSetup2 = (MeasurementSetup2) node.getUserObject();
				} else {
					System.err.println("setup type is not implemented in ControllPanelWithoutDevice");
				}
				
			} catch (ClassCastException cce) {
				return;
			}
		} else {
			meassetup5 = null;
		}
		// When no setup was found, both fields are cleared and the method returns here.
		if (meassetup5 == null && pgsetup == null && measSetup2 == null && meassetup3 == null) {
			this.textField.setText("");
			this.channelsField.setText("");
			return;
		}
		if (meassetup5 != null) {
			this.textField.setText(meassetup5.getName2());
			// The array returned by MathUtil.incrementEach is shown in Arrays.toString form,
			// bracketed and comma-separated.
			int[] channels = MathUtil.incrementEach(meassetup5.getActiveChannels(), 1);
			this.channelsField.setText(Arrays.toString(channels));
			return;
		}
		if (pgsetup != null) {
			this.textField.setText(pgsetup.getName2());
			// When the device is not a PGStatDevice, the count stays -1, the loop runs zero times
			// and the channels field becomes empty.
			int Channels = -1;
			if (pgsetup.getDevice() instanceof PGStatDevice) {
				Channels = ((PGStatDevice)pgsetup.getDevice()).getChannelCount();
			}
			String channels = "";
			for (int i = 0; i < Channels; i++) {
				// Bit i of the channel mask selects channel i+1. Example with 4 channels and mask
				// 0b1011: bits 0, 1 and 3 are set, giving "1, 2, 4".
				if ((pgsetup.getChannels() & (1 << i)) != 0) {
					if (channels.length() == 0) {
						channels = channels + (i + 1);
					} else {
						channels = channels + ", " + (i + 1);
					}
				}
			}
			this.channelsField.setText(channels);
			return;
		}
		// For MeasurementSetup2 and MeasurementSetup3 only the name is written, and the channels
		// field keeps whatever it showed before.
		if (measSetup2 != null) {
			this.textField.setText(measSetup2.getName2());
			return;
		}
		if (meassetup3 != null) {
			this.textField.setText(meassetup3.getName2());
			return;
		}
	}

	public boolean isAutoSave() {
		return this.autoSaveBox.isSelected();
	}

	/**
	 * This only sets the checkbox. The panel holds no other autosave state.
	 */
	public void setAutoSave(final boolean autoSave) {
		this.autoSaveBox.setSelected(autoSave);
	}
	
	@Override
	public void mouseClicked(final MouseEvent e) {
		// A click anywhere on the data first refreshes the setup info, before any double-click or
		// popup handling.
		if (e.getSource() == this.data) {
			this.stopMeasurement();
		}
		if (e.getSource() == this.data
				&& (e.getClickCount() == 2)) {
			
			// The modifiers must equal left button plus Ctrl exactly. The two masks are distinct
			// bits, so the sum equals their OR, and adding Shift or Alt fails the test. This debug
			// path builds simulated data instead of opening an editor.
			if ((e.getModifiers() == (InputEvent.BUTTON1_MASK + InputEvent.CTRL_MASK)) && this.controller.debug) {
				// Picks the tree row closest to the click, even when the click lies below the last
				// row.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.data
						.getClosestPathForLocation(e.getX(), e.getY())
						.getLastPathComponent();
				if (node.getUserObject() instanceof MeasurementSetup3) {
					MeasurementSetup3 opt = (MeasurementSetup3) node.getUserObject();
					// At most 16 electrodes are simulated. If the setup's highest channel is above
					// 16, simulatedData stays null and nothing is sent.
					int inputChannels = 16;

					ElectrodeSolver solver = new ElectrodeSolver();
					EitData simulatedData = null;
					if (inputChannels < MathUtil.max(opt.getChannelOrder())) {
						// the setup uses more channels than can be simulated
					} else {
						int[][] requestedChannels = opt.getCurrentExcitationSetting();
						simulatedData = new EitData(inputChannels, opt);
						// Generate several spectra based on the setup
						double amps = opt.getAmplitudes()[0] * 1e-3;
						double[] frequencies;
						// Only the first frequency band is used. Scale type 0 spaces the steps
						// linearly, and any other value spaces them logarithmically between the
						// start and stop frequencies.
						if (opt.getScaleTypes()[0] == 0) {
							frequencies = MathUtil.linspace(opt.getStartFrequencies()[0], opt.getStopFrequencies()[0], opt.getStepCounts()[0]);
						} else {
							frequencies = MathUtil.logspace(opt.getStartFrequencies()[0], opt.getStopFrequencies()[0], opt.getStepCounts()[0]);
						}
						// There is one row per excitation pair (the column count of
						// requestedChannels) and one column per simulated input channel.
						FrequencySpectrum[][] specs = new FrequencySpectrum[requestedChannels[0].length][inputChannels];
						for (int i = 0; i < specs.length; i++) {
							// for each measurement, we set the requested electrode excitation
							double[] excitation = new double[inputChannels];
							// Electrode numbers are 1-based. For pair (1, 2) with amps 0.005,
							// excitation[0] becomes 0.005 and excitation[1] becomes -0.005, and
							// all other electrodes stay 0.
							excitation[requestedChannels[0][i]-1] = amps;
							excitation[requestedChannels[1][i]-1] = -amps;
							double[] potentials = solver.solve(excitation, false, false, false, false);
							// use the potential as a constant complex value over all frequencies of each channel
							for (int c = 0; c < inputChannels; c++) {
								// Each channel's spectrum repeats the same solved potential at
								// every frequency, sharing one Complex instance across the array.
								Complex[] values = new Complex[frequencies.length];
								Complex cPot = new Complex(potentials[c]);
								for (int j = 0; j < values.length; j++) {
									values[j] = cPot;
								}
								specs[i][c] = new FrequencySpectrum(values, frequencies);
							}
						}
						simulatedData.setSpecs(specs);
					}
					if (simulatedData != null) {
						simulatedData.setLabel("Simulated");
						dataController.sendEitData(simulatedData, opt, null);
					}
				}
				// Returning here keeps a debug double click from also opening the node editor
				// below.
				return;
			}

			// A plain left double click opens the editor for the node nearest the click.
			if (e.getButton() == MouseEvent.BUTTON1) {
				Object node = this.data.getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
				DataTreeActions.openNodeEditor(e, node, this.controller);
			}
		} else if (e.getSource() == this.data && e.getButton() == MouseEvent.BUTTON3) {
			DataTreeActions.showTreePopupMenu(e, this.data, this.controller, this.dataController, this);
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// On every press, the raw event modifiers are passed to the main window's transfer handler
		// before any drag starts from the tree.
		this.controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
	}
}
