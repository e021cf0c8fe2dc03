/*
 * Side panel for a measurement controller. It has load, save and create-setup buttons, read-only
 * name and run-time fields, a scrolling data tree, a start toggle (plus a compensate toggle in
 * advanced mode) and a channel status strip. Button clicks arrive in actionPerformed and are
 * handed to controller calls. Tree selection changes refresh the info fields through
 * updateSetupInfo. A double click on a tree node opens a viewer or dialog picked by the node's
 * user object type. A right click builds a popup menu picked by the type of the first selected
 * object, and its items act on the whole selection captured when the menu opened.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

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

import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.mathdsp.hardware.ScioStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Uses controller, data, actionButton, cancelButton and toggleButton without declaring them, so
 * they come from the superclass. The panel itself is registered as the action and mouse listener
 * for its buttons and tree.
 */
public final class SetupPanel2 extends AbstractMeasurePanel {
	/**
	 * Read-only display fields. Only updateSetupInfo writes them.
	 */
	private JTextField nameField;
	private JTextField runTimeField;
	private JButton createSetupButton;
	/**
	 * Stays null unless controller.advancedMode is set, because it is only created in that branch.
	 */
	private JToggleButton compensateButton;
	
	/**
	 * Built with an argument of 8, placed in the last row but one, and exposed through
	 * getProgressBar3.
	 */
	private ChannelStatusPanel progressBar3;
	
	public SetupPanel2( MainController controller ) {
		super(controller);
		
		nameField = new JTextField("", 15);
		nameField.setEditable(false);
		runTimeField = new JTextField("", 5);
		runTimeField.setEditable(false);
		
		createSetupButton = new JButton("create setup");
		createSetupButton.addActionListener(this);
		// The inherited actionButton and cancelButton are reused as "load" and "save".
		// actionPerformed maps them to controller.loadData and to the device view's saveData.
		actionButton = new JButton("load");
		actionButton.addActionListener(this);
		cancelButton = new JButton("save");
		cancelButton.addActionListener(this);
		toggleButton = new JToggleButton("start");
		toggleButton.addActionListener(this);
		// This mouse listener means mousePressed also runs for presses on the start toggle.
		// mouseClicked ignores the toggle because it checks for the tree as the source.
		toggleButton.addMouseListener(this);
		
		// Outside advanced mode no compensate button exists. The compensate comparison in
		// actionPerformed then compares against null and never matches a real event source.
		if( controller.advancedMode ) {
			compensateButton = new JToggleButton("compensate");
			compensateButton.addActionListener(this);
		}
		
		// The tree is built and wired only if the superclass left it null. If a tree already
		// exists, it keeps its own transfer handler, selection mode and listeners, and only the
		// selection listener below is added.
		if(data == null) {
			data = new DataTree( controller );
			data.setTransferHandler( new DataTransferHandler( controller ));
			// Discontiguous selection lets several rows be selected. The popup menu relies on this
			// to act on many objects at once.
			data.getSelectionModel().setSelectionMode( javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
			// Routes double clicks and right clicks on the tree to mouseClicked below.
			data.addMouseListener( this );
			// add key delete listener:
			data.registerKeyboardAction( this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
		}
		// Added in both cases, so the info fields follow the selection whether or not the tree was
		// created here.
		data.addTreeSelectionListener(new TreeSelectionListener() {
			public final void valueChanged(TreeSelectionEvent e) {
				updateSetupInfo();
			}
		});
		
		ScioStatDevice device = (ScioStatDevice)controller.getConnection().getHandler();
		progressBar3 = new ChannelStatusPanel(8);
		progressBar3.setPreferredSize(new Dimension(100,25));
		
		JPanel setupButtonPanel = new JPanel(new GridBagLayout());
		setupButtonPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
		MathDspUtils.addToGridBag(setupButtonPanel, actionButton, 0, 0, 1, 1, 1, 0);
		MathDspUtils.addToGridBag(setupButtonPanel, cancelButton, 1, 0, 1, 1, 1, 0);
		MathDspUtils.addToGridBag(setupButtonPanel, createSetupButton, 0, 1, 2, 1, 1, 0);
		
		JScrollPane scroll = new JScrollPane(data);
		scroll.setPreferredSize(new Dimension(100, 170));

		this.setPreferredSize( new Dimension( 280, 300 ) );
		
		JPanel dalreroLogoPanel = createLogoPanel();
		JPanel progressBarPanel = createProgressPanel();
				
		// add infos
		JPanel infoPanel = new JPanel();
		infoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
		infoPanel.setLayout(new GridBagLayout());
		MathDspUtils.addToGridBag(infoPanel, new JLabel("Name "), 1, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST);
		MathDspUtils.addToGridBag(infoPanel, nameField, 2, 0, 2, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(infoPanel, new JLabel("Run-Time "), 1, 1, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST);
		MathDspUtils.addToGridBag(infoPanel, runTimeField, 2, 1, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(infoPanel, new JLabel(" s"), 3, 1, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST);
		
		JPanel measureControlPanel;
		// GridLayout(1,2) puts start and compensate side by side in one row. Otherwise the start
		// toggle fills the row alone.
		if( controller.advancedMode ) {
			measureControlPanel = new JPanel( new GridLayout(1,2));
			measureControlPanel.add(toggleButton);
			measureControlPanel.add(compensateButton);
		} else {
			measureControlPanel = new JPanel( new GridLayout(1, 1) );
			measureControlPanel.add(toggleButton);
		}
		
		
		// add all those to this panel
		MathDspUtils.addToGridBag(this, setupButtonPanel, 0, 0, 1, 1, 1, 0, 1);
		// The second grid argument rises from 0 to 6, so the blocks stack top to bottom in the
		// order they are added.
		MathDspUtils.addToGridBag(this, infoPanel, 0, 1, 1, 1, 1, 0, 1);
		MathDspUtils.addToGridBag(this, scroll, 0, 2, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, measureControlPanel, 0, 3, 1, 1, 1, 0, 1);
		MathDspUtils.addToGridBag(this, progressBarPanel, 0, 4, 1, 1, 1, 0, 2);
		MathDspUtils.addToGridBag(this, progressBar3, 0, 5, 1, 1, 1, 0, 2);
		MathDspUtils.addToGridBag(this, dalreroLogoPanel, 0, 6, 1, 1, 1, 1, 1);
	}
	
	
	@Override
	public final void 
	actionPerformed(ActionEvent e) {
		// Only the switch to selected starts a measurement. Deselecting the toggle falls through
		// and does nothing here.
		if(e.getSource() == toggleButton) {
			if(toggleButton.isSelected()) {
				controller.startMeasurement();
				return; 
			}
		} else if(e.getSource() == this.createSetupButton) {
			// Opened with only the controller, unlike the double-click path, which passes an
			// existing MeasurementSetup4 for editing.
			new SetupDialog4(controller);
			return;
		} else if(e.getSource() == this.compensateButton) {
			// Compensation starts with whatever data.selectedObject() returns at click time, and
			// only when the toggle turns on.
			if(this.compensateButton.isSelected()) controller.startCompensation(data.selectedObject());
			return;
		} else if(e.getSource() == this.cancelButton) {
			controller.getMainWindow().getDeviceView().saveData();
			return;
		} else if(e.getSource() == this.actionButton) {
			controller.loadData();
			return;
		}
	}

	/**
	 * Left empty. The start toggle calls controller.startMeasurement directly in actionPerformed.
	 */
	@Override
	public final void 
	startMeasurement() {
	}

	@Override
	public final void 
	stopMeasurement() {
	}

	
	public final ChannelStatusPanel 
	getProgressBar3() { return progressBar3; }
	
	final void 
	updateSetupInfo() {
		// No selection, or the root node selected, blanks both fields and returns before the
		// selected object is read.
		if( data.selectedNode() == null || data.selectedNode().isRoot() ) {
			nameField.setText("");
			runTimeField.setText("");
			return;
		}
		
		// The object is read from the main window's device view tree, while the check above uses
		// this panel's data tree.
		Object selected = controller.getMainWindow().getDeviceView().getData().selectedObject();
		// Only a MeasurementSetup4 fills the fields. Any other type leaves the previous text in
		// place. A measure time of 12.5 shows as "12.5" through Double.toString.
		if(selected != null && selected instanceof MeasurementSetup4) {
			nameField.setText(((MeasurementSetup4)selected).getName2());
			runTimeField.setText(Double.toString(((MeasurementSetup4)selected).getMeasureTime()));
		}
	}
	
	@Override
	public final void 
	mouseClicked( MouseEvent click ) {
		// Only a double click with the left button on the tree opens anything.
		if( click.getSource() == data && click.getClickCount() == 2 && click.getButton() == MouseEvent.BUTTON1 ) {
			// The closest path is used, so a click below the last row still resolves to the
			// nearest node.
			DefaultMutableTreeNode select = (DefaultMutableTreeNode)data.getClosestPathForLocation( click.getX(), click.getY() ).getLastPathComponent();
			// This first chain covers measurements and spectra. The next chain is a separate if,
			// so its checks run after this one whatever it matched.
			if( select.getUserObject() instanceof BioImpMeasurement ) controller.openMeasurement( (BioImpMeasurement)select.getUserObject() );
			else if( select.getUserObject() instanceof FrequencySpectrum ) controller.showSpectrum( (FrequencySpectrum)select.getUserObject(), click.getModifiers() );
			// Setups open in their dialogs, each passing the node's object. Plain signals go to
			// the controller's viewer.
			if( select.getUserObject() instanceof MeasurementSetup2 ) new MeasurementSetupDialog( controller, null, (MeasurementSetup2)select.getUserObject() );
			else if( select.getUserObject() instanceof MeasurementSetup4 ) new SetupDialog4( controller, (MeasurementSetup4)select.getUserObject());
			else if( select.getUserObject() instanceof MeasurementSetup5 ) new ChannelSetupDialog( controller, (MeasurementSetup5)select.getUserObject());
			else if( select.getUserObject() instanceof Signal ) controller.showSignal( (Signal)select.getUserObject() );
			else if( select.getUserObject() instanceof Matrix ) {
				Matrix mat = (Matrix)select.getUserObject();
				Signal sig = new Signal( mat.getName() );
				// The keys pick the columns and labels. Shift gives column 0 against column 1
				// (t[s], U[V]). Ctrl gives column 0 against column 2 (t[s], I[A]). No key gives
				// column 1 against column 2 (U[V], I[A]). Shift is tested first, so Shift plus
				// Ctrl gives voltage over time.
				if( click.isShiftDown() ) { sig.setColumns( mat.getColumn(0), mat.getColumn(1) ); sig.setLabels( "t[s]", "U[V]" ); }
				else if( click.isControlDown() ) { sig.setColumns( mat.getColumn(0), mat.getColumn(2) ); sig.setLabels( "t[s]", "I[A]" ); }
				else { sig.setColumns( mat.getColumn( 1 ), mat.getColumn( 2 ) ); sig.setLabels( "U[V]", "I[A]" ); }
				controller.showSignal( sig );
			}
		} else if( click.getSource() == data && click.getButton() == MouseEvent.BUTTON3 ) {

			// first get current selection paths
			int [] rows = data.getSelectionRows();
			// Returns -1 when no row lies under the cursor.
			int proc=data.getRowForLocation( click.getX(), click.getY() );
			// if right selected not in list set it
			boolean shouldSet = false;
			// With no row under the cursor, or nothing selected (rows is null), the method returns
			// and no menu appears.
			if( proc >=0 && rows != null ) {
				// look in the selected paths
				for( int pi = 0; pi < rows.length; pi++ ) {
					// shouldSet becomes true when the clicked row is already in the selection. In
					// that case the whole multi-selection is kept, so the menu acts on all
					// selected items.
					if( rows[pi] == proc ) { shouldSet = true; break; }
				}
				if( shouldSet == false ) {
					// sets new path
					this.data.setSelectionPath( this.data.getClosestPathForLocation( click.getX(), click.getY() ));
				}
			} else return;

			// The array is captured by the listeners below. They act on the selection as it was
			// when the menu opened, not when an item is chosen. Each item casts every element to
			// the type found in selection[0].
			Object[] selection = this.data.selectedObjects();
			// give menu tied to selection
			JPopupMenu pop = new JPopupMenu();
			// change menu on selected obj
			if( selection[0] instanceof MeasurementSetup4 ) {
				JMenuItem saveasItem = new JMenuItem( "save setup" );
				saveasItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
				saveasItem.addActionListener( new SetupPanel2StopMeasurementAction( this ) );
				JMenuItem saveItem = new JMenuItem( "save" );
				// CTRL and ALT masks are separate bits, so adding them equals OR-ing them into
				// Ctrl+Alt+S.
				saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK));
				// pass on this task to the main controller
				saveItem.addActionListener( new ActionListener(){
					public final void actionPerformed( ActionEvent e ) {
						controller.getMainWindow().getDeviceView().saveData();
					}
				});

				JMenuItem renameItem = new JMenuItem( "rename" );
				renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
				renameItem.addActionListener( new ActionListener() {
					public final void actionPerformed( ActionEvent e ) {
						System.out.println("from Item");
						// The rename acts on the device view tree's selection, not on the captured
						// array.
						controller.getMainWindow().getDeviceView().getData().renameSelected();
					}
				});
				pop.add( renameItem );
				pop.add( saveasItem );
				pop.add( saveItem );
			} else if( selection[0] instanceof String ) {
				JMenuItem saveItem = new JMenuItem( "save" );
				saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
				// pass on this task to the main controller
				saveItem.addActionListener( new ActionListener(){
					public final void actionPerformed( ActionEvent e ) {
						// For String nodes, saving goes through DataTreeActions with the
						// controller rather than the device view.
						DataTreeActions.saveSelectedData(controller);
					}
				});
				pop.add( saveItem );
			} else if( selection[0] instanceof FrequencySpectrum || selection[0] instanceof Signal || selection[0] instanceof Matrix ) {
				JMenu subMenu = new JMenu( "open new Plotter in" );
				// With no plotter windows the loop adds nothing, and the submenu is shown
				// disabled.
				if( controller.getPlotterWindows().size() == 0 ) subMenu.setEnabled( false );
				for( int i = 0; i < controller.getPlotterWindows().size(); i++ ) {
					// copy of i for use in the listener
					final int index = i;

					JMenuItem mitem = new JMenuItem( controller.getPlotterWindows().get(i).title );
					mitem.addActionListener(new ActionListener() {
						public final void actionPerformed( ActionEvent e ) {
							if( selection[0] instanceof BioImpMeasurement ) {
								for( int j = 0; j < selection.length; j++ ) {
									controller.getPlotterWindows().get(index).addMeasurementToActive( (BioImpMeasurement)selection[j] );
								}
							} else if( selection[0] instanceof FrequencySpectrum ) {
								for( int j = 0; j < selection.length; j++ ) {
									Signal spec;
									// The modifiers must equal exactly Ctrl plus button 1 to plot
									// phases. Any other combination plots amplitudes. A spectrum
									// whose toString is "S1" becomes "S1-Phase" or "S1-Amplitude".
									if( e.getModifiers() == InputEvent.CTRL_MASK + InputEvent.BUTTON1_MASK ) {
										spec = new Signal( ((FrequencySpectrum)selection[j]).getFrequencies(), ((FrequencySpectrum)selection[j]).getPhases() );
										spec.setName( ((FrequencySpectrum)selection[j]).toString() + "-Phase" );
									} else {
										spec = new Signal( ((FrequencySpectrum)selection[j]).getFrequencies(), ((FrequencySpectrum)selection[j]).getAbsoluteValues() );
										spec.setName( ((FrequencySpectrum)selection[j]).toString() + "-Amplitude");
									}
									controller.getPlotterWindows().get(index).showSignal(spec);
								}
							} else if(selection[0] instanceof Signal) {
								for( int j = 0; j < selection.length; j++ ) {
									controller.getPlotterWindows().get(index).showSignal((Signal)selection[j]);
								}
							} else if( selection[0] instanceof Matrix ) {
								for( int j = 0; j < selection.length; j++ ) {
									// Matrices are plotted as column 1 against column 2, with the
									// description copied. The double-click path does not copy the
									// description.
									Signal sig = new Signal( ((Matrix)selection[j]).getName() );
									sig.setDescription( ((Matrix)selection[j]).getDescription() );
									sig.setColumns(((Matrix)selection[j]).getColumn(1), ((Matrix)selection[j]).getColumn(2));
									sig.setLabels("U[V]", "I[A]");

									controller.getPlotterWindows().get(index).showSignal( sig );
								}
							}
						}
					});
					subMenu.add( mitem );
				}
				JMenuItem newEmpty = new JMenuItem( "open in new Window" );
				newEmpty.addActionListener( new ActionListener() {
					public final void actionPerformed( ActionEvent e ) {
						// In a new window, matrices are converted one by one and passed to
						// controller.showSignal. Other types go to DataTreeActions.openInNewWindow
						// together with the event.
						if( selection[0] instanceof Matrix ) {
							for( int j = 0; j < selection.length; j++ ) {
								Matrix mat = (Matrix)selection[j];
								Signal sig = new Signal( mat.getName() );
								sig.setDescription( mat.getDescription() );
								sig.setColumns( mat.getColumn(1), mat.getColumn(2) );
								sig.setLabels("U[V]", "I[A]");
								controller.showSignal( sig );
							}
						} else {
							DataTreeActions.openInNewWindow( controller, selection, e );
						}
					}
				});
				JMenuItem saveItem = new JMenuItem( "save" );
				saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
				// pass on this task to the main controller
				saveItem.addActionListener( new ActionListener(){
					public final void actionPerformed( ActionEvent e ) {
						controller.getMainWindow().getDeviceView().saveData();
					}
				});
				// create submenu for each window
				JMenu subGraphMenu = new JMenu( "add new Graph in" );
				// One submenu per plotter window and one item per plotter. Windows without
				// plotters get a disabled entry.
				if( controller.getPlotterWindows().size() == 0 ) subGraphMenu.setEnabled(false);
				for( int i = 0; i < controller.getPlotterWindows().size(); i++ ) {
					final PlotterWindow plotterWindow = controller.getPlotterWindows().get(i);
					JMenu onemenu = new JMenu( plotterWindow.title );
					if( plotterWindow.plotterPanel.getPlotters().size() == 0 ) onemenu.setEnabled( false );
					for( int j = 0; j < plotterWindow.plotterPanel.getPlotters().size(); j++ ) {
						// The label uses the position in the full plotter list. Entries that are
						// not Plotter instances get no item, so numbers can skip.
						JMenuItem plotterItem = new JMenuItem("Plotter #" + (j+1));
						plotterItem.setActionCommand("addGraph " + i + " " + j );

						// The cast plotter is captured as final, so each item adds to its own
						// plotter later.
						if( plotterWindow.plotterPanel.getPlotters().get(j) instanceof Plotter ) {
							final Plotter plotter = (Plotter)plotterWindow.plotterPanel.getPlotters().get(j);

							plotterItem.addActionListener( new ActionListener() {
								public final void actionPerformed(ActionEvent arg0) {
									if( selection[0] instanceof BioImpMeasurement ) {
										for( int j = 0; j < selection.length; j++ )
											plotterWindow.addMeasurement2( (BioImpMeasurement)selection[j] );
									} else if( selection[0] instanceof FrequencySpectrum ) {
										for( int j = 0; j < selection.length; j++ ) {
											Signal spec = null;
											if( arg0.getModifiers() == InputEvent.CTRL_MASK + InputEvent.BUTTON1_MASK ) {
												spec = new Signal( ((FrequencySpectrum)selection[j]).getFrequencies(), ((FrequencySpectrum)selection[j]).getPhases() );
												spec.setName( ((FrequencySpectrum)selection[j]).toString() + "-Phase" );
											} else {
												spec = new Signal( ((FrequencySpectrum)selection[j]).getFrequencies(), ((FrequencySpectrum)selection[j]).getAbsoluteValues() );
												spec.setName( ((FrequencySpectrum)selection[j]).toString() + "-Amplitude");
											}
											// Spectra follow the same Ctrl-click phase and
											// amplitude rule as above, but are added to the chosen
											// plotter instead of a window.
											plotterWindow.addSignalToPlotter( plotter, spec );
										}
									} else if(selection[0] instanceof Signal) {
										for( int j = 0; j < selection.length; j++ ) {
											plotterWindow.addSignalToPlotter( plotter, (Signal)selection[j] );
										}
									} else if( selection[0] instanceof Matrix ) {
										for( int j = 0; j < selection.length; j++ ) {
											Matrix mat = (Matrix)selection[j];
											Signal sig = new Signal( mat.getName() );
											sig.setDescription( mat.getDescription() );
											sig.setColumns( mat.getColumn( 1 ), mat.getColumn( 2 ) );
											sig.setLabels("U[V]", "I[A]");

											plotterWindow.addSignalToPlotter( plotter, sig );
										}
									}
								}
							});
							onemenu.add( plotterItem );
						}
					}
					subGraphMenu.add( onemenu );
				}
				JMenuItem statisticsItem = new JMenuItem( "show statistics panel" );
				statisticsItem.addActionListener( new SetupPanel2ShowSignalAction( this, selection ) );
				JMenuItem editInfoItem = new JMenuItem("show Info");
				editInfoItem.addActionListener( new SetupPanel2InfoAction( this, selection ) );
				// add difference menu
				JMenu diffRelSubMenu = new JMenu( "show relative difference" );
				JMenuItem diffRel = new JMenuItem( "abs" );
				diffRel.addActionListener( new SetupPanel2RelativeDiffAbsAction( this, selection ) );
				JMenuItem diffRelPhase = new JMenuItem( "phase" );
				diffRelPhase.addActionListener( new SetupPanel2RelativeDiffPhaseAction( this, selection ) );
				diffRelSubMenu.add( diffRel );
				diffRelSubMenu.add( diffRelPhase );
				JMenu diffAbsSubMenu = new JMenu( "show absolute difference" );
				JMenuItem diffAbs = new JMenuItem( "abs" );
				diffAbs.addActionListener( new SetupPanel2AbsoluteDiffAbsAction( this, selection ) );
				JMenuItem diffAbsPhase = new JMenuItem( "phase" );
				diffAbsPhase.addActionListener( new SetupPanel2AbsoluteDiffPhaseAction( this, selection ) );
				diffAbsSubMenu.add( diffAbs );
				diffAbsSubMenu.add( diffAbsPhase );
				JMenu diff = new JMenu( "show difference" );
				diff.add( diffAbsSubMenu );
				diff.add( diffRelSubMenu );
				JMenuItem renameItem = new JMenuItem( "rename" );
				renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
				renameItem.addActionListener( new SetupPanel2RenameAction( this ) );
				// Menu order is new window, open in plotter window, add graph, rename, save, info.
				pop.add( newEmpty );
				pop.add( subMenu );
				pop.add( subGraphMenu );
				pop.add( renameItem );
				pop.add( saveItem );
				pop.add( editInfoItem );
			}
			// and show
			pop.show(click.getComponent(), click.getX(), click.getY());
		}
	}

	@Override
	public final void 
	mousePressed( MouseEvent e ) {
		// Every press on the tree or the start toggle forwards the event's modifier bits to the
		// main window's transfer handler as the drop action. This happens before any drag that
		// follows the press.
		controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
	}

	@Override
	public final void mouseEntered( MouseEvent arg0 ) {}
	@Override
	public final void mouseExited( MouseEvent arg0 ) {}
	@Override
	public final void mouseReleased( MouseEvent arg0 ) {}
}
