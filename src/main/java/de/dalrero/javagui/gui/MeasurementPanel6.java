/*
 * Shows a side panel with load, save and create-setup buttons, a read-only name field and a tree
 * of measurement data, and routes their events to the controller. Button clicks reach
 * actionPerformed and are told apart by source identity. Mouse handling on the tree builds a
 * context menu chosen by the type of the first selected object and opens items on double-click.
 * After any tree click, stopMeasurement shows the name or id of the enclosing setup collection or
 * experiment in the field. openMeasurementWindow creates a splash frame whose ready callback leads
 * to loadMeasurementFxml, which builds the FXML window on the FX thread.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.fx.FxFrame;
import de.dalrero.javagui.gui.fx.MeasurementWindowMimetasController;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.gui.fx.FxGuiStage;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

//measurement panel with data tree
public final class MeasurementPanel6 extends AbstractMeasurePanel {

  //set the measurement-Window
  FxFrame frame;

  /**
   * Registers this panel as the listener for the buttons, tree mouse events and the Delete key, so
   * all user input arrives in actionPerformed and the mouse methods below.
   */
  public MeasurementPanel6(MainController controller) {
    super(controller);
    
    // In actionPerformed only a click that leaves this toggle selected starts a measurement; a
    // click that deselects it matches no branch there.
    this.toggleButton = new JToggleButton("measure");
    this.toggleButton.addActionListener(this);
    this.toggleButton.addMouseListener(this);
    this.toggleButton.setPreferredSize(new Dimension(90, 20));

    
    this.getLayout();
    
    //create Panel for elements at the top
    
    JPanel commandPanel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    commandPanel.setLayout(layout);
    commandPanel.setBorder(BorderFactory.createTitledBorder("Measurement"));
    // Labels and roles differ: actionButton shows "load" and triggers controller.loadData,
    // cancelButton shows "save" and triggers saveData.
    this.actionButton = new JButton("load");
    this.actionButton.setPreferredSize(new Dimension(120, 20));
    this.actionButton.addActionListener(this);
    this.cancelButton = new JButton("save");
    this.cancelButton.setPreferredSize(new Dimension(120, 20));
    this.cancelButton.addActionListener(this);
    this.createSetupButton = new JButton("create setup");
    this.createSetupButton.setPreferredSize(new Dimension(120, 20));
    this.createSetupButton.addActionListener(this);
    
    //set panel for info text
    JPanel freqPanel = new JPanel();
    freqPanel.setPreferredSize(new Dimension(100, 70));
    // Because rows is non-zero, GridLayout ignores the 3 and derives the column count as (2 + 2 -
    // 1) / 2 = 1 for the two added components, so the name label sits above the field.
    freqPanel.setLayout(new GridLayout(2, 3, 5, 0));
    freqPanel.setBorder(BorderFactory.createTitledBorder("Frequency-Setup"));
    freqPanel.setMaximumSize(new Dimension(330, 100));
    
    
    JLabel startLabel = new JLabel("Name:");
    startLabel.setToolTipText("The Name of the Measurement.");
    JLabel endLabel = new JLabel("Start:");
    endLabel.setToolTipText("The start-frequency of the sweep.");
    JLabel stepsLabel = new JLabel("End:");
    stepsLabel.setToolTipText("The end-frequency of the sweep.");
    JLabel stepCountLabel = new JLabel("Step Count:");
    stepCountLabel.setToolTipText("The number of steps");
    // Read-only display whose text is written only by stopMeasurement, with either a setup
    // collection name, an experiment id or an empty string.
    textField = new JTextField(1);
    textField.setHorizontalAlignment(JTextField.RIGHT);
    textField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    textField.setEditable(false);
    
    freqPanel.add(startLabel);
    freqPanel.add(textField);
    
    
    //create data-screen
    if (this.data == null) {
      this.data = new DataTree(this.controller);
      this.data.setTransferHandler(new DataTransferHandler(this.controller));
      // Discontiguous selection lets the user pick unrelated rows, and the context menu actions
      // loop over every selected object.
      this.data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      this.data.addMouseListener(this);
      // Delete with no modifier keys is delivered to this panel's actionPerformed, with the tree
      // as source, while the tree has focus.
      KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
      this.data.registerKeyboardAction(this, delete, JComponent.WHEN_FOCUSED);
    }
    JScrollPane scroller = new JScrollPane(this.data);
    scroller.setPreferredSize(new Dimension(100, 170));
    
    //add buttons, info panel and tree-Scroller
    MeasurementUtils.addToGridWithFill(commandPanel, layout, actionButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
    MeasurementUtils.addToGridWithFill(commandPanel, layout, cancelButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
    MeasurementUtils.addToGridWithFill(commandPanel, layout, createSetupButton, 0, 1, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
    MeasurementUtils.addToGrid(commandPanel, layout, freqPanel, 0, 2, 2, 1, 0, 0);
    
    // The scroller is the only component added with a last numeric argument of 1 instead of 0.
    MeasurementUtils.addToGrid(commandPanel, layout, scroller, 0, 3, 2, 1, 0, 1);
    this.add(commandPanel);
    
    this.setPreferredSize(new Dimension(270, 100)); 
  }

//open measurementWindow
public void openMeasurementWindow() {
  // The frame is created on the FX thread, and the frame field is assigned there before the splash
  // callback passes it to loadMeasurementFxml.
  FxGui.runLater(() -> {
    // The frame title is the controller version text with every occurrence of one fixed prefix,
    // including its trailing space, removed.
    frame = new FxFrame(MainController.getVersion().replace("MIMETAS ", "")) {
      @Override
      public void onSplashReady() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // onSplashReady fires on the FX side. The load is handed to Swing here and
            // loadMeasurementFxml hands it back to FX with Platform.runLater, so the FXML always
            // loads on the FX thread.
            loadMeasurementFxml(controller, frame);
          }});
      }
    };
  });
}

//load measurementWindow-fxml
public final static Observable2<Boolean> showOnStart = new Observable2<>(false);
/**
 * All work runs inside Platform.runLater, so callers on any thread are handled. The scene is first
 * created around the loaded root, then handed to the FXML controller, which returns the root
 * actually placed in the scene.
 */
final void loadMeasurementFxml(MainController controller, FxFrame frame) {
  Platform.runLater(() -> {
    try {
      //get measurement window to open
      FXMLLoader loader = new FXMLLoader(MainClass.class.getResource(
          "fxml/mimetas/MeasurementWindowMimetas.fxml"));

      // Loading must come before getController, because the loader only creates the controller
      // while it loads.
      Parent root = loader.load();
      MeasurementWindowMimetasController mainController = loader.getController();
      Scene s = new Scene(root);
      root = mainController.createMainWindow(s, controller);
      // The root built by createMainWindow replaces the one loaded from FXML, and the stylesheet
      // is added to the same scene afterwards.
      s.setRoot(root);
      s.getStylesheets().add(MainClass.class.getResource("fxml/mimetas/Mimetas_style.css").toExternalForm());

      //create window
      new FxGuiStage(mainController.getOwnerStage(), loader,
          "MeasurementWindowMimetas") {
        // Runs once the stage is registered. The stage is first sized to its minimum and then
        // maximized, so leaving the maximized state returns to the minimum size.
        @Override
        public void onRegistered(FxGuiStage fxstage) {
          //set window-properties and show it
          stage.setWidth(stage.getMinWidth());
          stage.setHeight(stage.getMinHeight());
          stage.setMaximized(true);

          // When showOnStart is already true, the stage is shown with its root hidden. After 200
          // ms the root is revealed and the splash is closed, so the splash stays up while the
          // window first appears. Otherwise a ShowOnStartListener is created with this stage and
          // the observable.
          if (showOnStart.get2()) {
            stage.getScene().getRoot().setVisible(false);
            show();
            // The delay runs on its own thread so the FX thread is not blocked, and the scene
            // change is passed back with Platform.runLater because scene nodes belong to the FX
            // thread.
            new Thread(() -> {
              MathDspUtils.sleepMillis(200);
              Platform.runLater(() -> {
                stage.getScene().getRoot().setVisible(true);
                frame.closeSplash();
              });
            }).start();
          } else new ShowOnStartListener(this, showOnStart);
        }
      };
      
      // Setting always-on-top and clearing it again raises the owner stage above other windows
      // without leaving it pinned there.
      mainController.getOwnerStage().setAlwaysOnTop(true);
      mainController.getOwnerStage().setAlwaysOnTop(false);

    } catch (IOException e) {
      e.printStackTrace();
      // On a load failure the loading frame is finished first so it does not stay open behind the
      // error dialog.
      frame.closeSplash();
      String description = "Fxml file could not be loaded.";
      // The message dialog is modal, so the controller shuts down only after the user dismisses
      // it.
      JOptionPane.showMessageDialog(controller.getMainWindow(), description, "Loading problem", JOptionPane.ERROR_MESSAGE);
      controller.shutdown();
    }
  });
}


  


  
  
/**
 * Compares the event source by identity with each button, and only the first matching branch runs.
 */
@Override
public void actionPerformed(ActionEvent ae) {
    if ((ae.getSource() == this.toggleButton) && (this.toggleButton.isSelected())) {
          this.controller.startMeasurement();
      } else if (ae.getSource() == this.createSetupButton) {
    	  new MimetasMainWindow(null, null, this.controller);
      }  else if (ae.getSource() == this.actionButton) {
      this.controller.loadData();
    } else if (ae.getSource() == this.cancelButton){
      saveData();
    } else if (ae.getSource() == this.actionButton2) {
    	openMeasurementWindow();
    }
 }



@Override
public void mouseEntered(MouseEvent me) {}

@Override
public void mouseExited(MouseEvent me) {}

@Override
public void mousePressed(MouseEvent me) {
// Every press on a listened component copies the event's modifier state into the main window's
// transfer handler as the drop action, so a drag that starts here carries it.
this.controller.getMainWindow().getTransferHandler().setDropAction(me.getModifiers());
}

@Override
public void mouseReleased(MouseEvent me) {}


@Override
public void mouseClicked(final MouseEvent me) {
  //context menu on right click in the data tree
  if ((me.getSource() == this.data) && (me.getButton() == MouseEvent.BUTTON3)) {
      
      // rows is null when nothing is selected and row is negative when the click misses every row;
      // either case skips the menu entirely.
      int[] rows = this.data.getSelectionRows();
      int row = this.data.getRowForLocation(me.getX(), me.getY());
      if (row >= 0 && rows != null) {

        // Keeps a multi-selection when the right-clicked row is part of it, and otherwise selects
        // only the clicked item. For example, with rows {2, 5} selected, a click on row 5 keeps
        // both, but a click on row 3 leaves only row 3.
        boolean isSelected = false;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == row) {
              isSelected = true;
              break;
            }
        }
        if (!isSelected) this.data.setSelectionPath(this.data.getClosestPathForLocation(me.getX(), me.getY()));
        
        // The menu is chosen by the type of selection[0] alone, while the actions below work on
        // every entry of the array.
        final Object[] selection = this.data.selectedObjects();
        
        //menu for the data tree
        JPopupMenu menu = new JPopupMenu();
        
        // Setup nodes get only a separator, rename and save. Rename then calls stopMeasurement,
        // which reads the enclosing setup's name into the field again.
        if ((selection[0] instanceof MeasurementSetupCollection) || (selection[0] instanceof MeasurementSetupExperiment)) {
           
          //save-Setup
          JMenuItem saveMenuItem = new JMenuItem("save");
          // The accelerator modifier here is 128+512, while the save item for data nodes uses 128
          // alone.
          saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 128+512));
          saveMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                  saveData();
                }});
          
          //rename
          JMenuItem renameMenuItem = new JMenuItem("rename");
          renameMenuItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
          renameMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                  controller.getMainWindow().getDeviceView().getData().renameSelected();
                  stopMeasurement();
                }});
          
          menu.add(new JSeparator(SwingConstants.HORIZONTAL));
          menu.add(renameMenuItem);
          menu.add(saveMenuItem);
          
        } else if (selection[0] instanceof FrequencySpectrum || selection[0] instanceof Signal) {

          JMenu openPlotterMenu = new JMenu("open new Plotter in");
          // One item is created per open plotter window, labelled with its title. With no windows
          // the submenu stays visible but disabled.
          if (controller.getPlotterWindows().size() == 0) openPlotterMenu.setEnabled(false);
          for (int i = 0; i < controller.getPlotterWindows().size(); i++) {
             // The index is copied to a final local because the anonymous listener below can only
             // capture effectively final variables.
             final int j = i;
             JMenuItem openplotter = new JMenuItem(controller.getPlotterWindows().get(i).title);
             openplotter.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                      // BioImpMeasurement is tested first, so a selection matching it is added as
                      // a measurement instead of being turned into a signal.
                      if (selection[0] instanceof BioImpMeasurement) {
                        for (int i = 0; i < selection.length; i++) controller.getPlotterWindows().get(j).addMeasurementToActive((BioImpMeasurement)selection[i]);      
                      } else if (selection[0] instanceof FrequencySpectrum) {
                        for (int i = 0; i < selection.length; i++) {
                            Signal signal;
                            // An action whose modifiers equal exactly 18 plots the phase in
                            // degrees; any other value plots the magnitudes. A spectrum whose
                            // toString is "S1" becomes a signal named "S1-Phase" or
                            // "S1-Amplitude".
                            if (ae.getModifiers() == 18) {
                              signal = new Signal(((FrequencySpectrum)selection[i]).getFrequencies(), ((FrequencySpectrum)selection[i]).getPhaseDegrees());
                              signal.setName(((FrequencySpectrum)selection[i]).toString() + "-Phase");
                            } else {
                              signal = new Signal(((FrequencySpectrum)selection[i]).getFrequencies(), ((FrequencySpectrum)selection[i]).getMagnitudes());
                              signal.setName(((FrequencySpectrum)selection[i]).toString() + "-Amplitude");
                            }
                            controller.getPlotterWindows().get(j).showSignal(signal);
                        }      
                      } else if (selection[0] instanceof Signal) {
                        for (int i = 0; i < selection.length; i++) controller.getPlotterWindows().get(j).showSignal((Signal)selection[i]);
                      } 
                }}); 
             openPlotterMenu.add(openplotter);
          }
          
          JMenuItem openPlotterWindowItem = new JMenuItem("open in new Window");
          openPlotterWindowItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent ae) {
                DataTreeActions.openInNewWindow(controller, selection, ae);
              }});
          
          // Builds one submenu per plotter window and one item per plotter in it. Only instances
          // of Plotter get an item, but the label keeps the 1-based index, so plotters [Plotter,
          // other, Plotter] give "Plotter #1" and "Plotter #3". The action command holds the
          // 0-based window and plotter indices.
          JMenu graphMenu = new JMenu("add new Graph in");
          if (controller.getPlotterWindows().size() == 0) graphMenu.setEnabled(false);
          for (int j = 0; j < controller.getPlotterWindows().size(); j++) {
              PlotterWindow window = controller.getPlotterWindows().get(j);
              JMenu visuMenu = new JMenu(controller.getPlotterWindows().get(j).title);
              // A window with no plotters still gets its submenu, but it is disabled.
              if (controller.getPlotterWindows().get(j).plotterPanel.getPlotters().size() == 0) visuMenu.setEnabled(false);
              for (int i = 0; i < controller.getPlotterWindows().get(j).plotterPanel.getPlotters().size(); i++) {
            	  JMenuItem plotter = new JMenuItem("Plotter #" + (i+1));
            	  plotter.setActionCommand("addGraph " + j + " " + i);
            	  if (controller.getPlotterWindows().get(j).plotterPanel.getPlotters().get(i) instanceof Plotter) {
            		  Plotter sp = (Plotter)controller.getPlotterWindows().get(j).plotterPanel.getPlotters().get(i);
            		  plotter.addActionListener(new PlotAddAction(this, selection, window, sp));
            		  visuMenu.add(plotter);
            	  }
              }
              graphMenu.add(visuMenu);
           }
          
          JMenuItem statisticItem = new JMenuItem("show statistics panel");
          // The statistics and info items receive the selection; the surface-plot, fit and kinetic
          // items further down get listeners built from this panel alone.
          statisticItem.addActionListener(new PlotRemoveAction(this, selection));
          
          JMenuItem infoItem = new JMenuItem("show Info");
          infoItem.addActionListener(new ToggleDisplayAction(this, selection));
          
          JMenu diffMenu = new JMenu("show relative difference");
          
          JMenuItem computeAmplitudeItem = new JMenuItem("abs");
          computeAmplitudeItem.addActionListener(new SpectraComputeAction(this, selection));
  
          JMenuItem computePhaseItem = new JMenuItem("phase");
          computePhaseItem.addActionListener(new SpectraComputeSecondModeAction(this, selection));
          
          diffMenu.add(computeAmplitudeItem);
          diffMenu.add(computePhaseItem);
          
          JMenu diffMenuNoAverage = new JMenu("show absolute difference");
          
          JMenuItem computeAmplitudeItemNoAverage = new JMenuItem("abs");
          computeAmplitudeItemNoAverage.addActionListener(new SpectraComputeNoAverageAction(this, selection));
  
          JMenuItem computePhaseItemNoAverage = new JMenuItem("phase");
          computePhaseItemNoAverage.addActionListener(new SpectraComputeNoAverageSecondModeAction(this, selection));
          
          diffMenuNoAverage.add(computeAmplitudeItemNoAverage);
          diffMenuNoAverage.add(computePhaseItemNoAverage);
          
          
          // Nests the absolute-difference submenu first and the relative one second, and each
          // offers an amplitude and a phase variant.
          JMenu fullDiffMenu = new JMenu("show difference");
          fullDiffMenu.add(diffMenuNoAverage);
          fullDiffMenu.add(diffMenu);
          
          
          JMenuItem spectrogramItem = new JMenuItem("show surfacePlot");
          spectrogramItem.addActionListener(new ClearPlotAction(this));
          
          
          JMenuItem tissueResistanceItem = new JMenuItem("show TEER fit");
          tissueResistanceItem.addActionListener(new ApplyPlotAction(this));
          
          JMenuItem kineticItem = new JMenuItem("show kinetic");
          kineticItem.addActionListener(new RefreshPlotAction(this));
          
          JMenuItem renameItem = new JMenuItem("rename");
          renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
          renameItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent ae) {
                  controller.getMainWindow().getDeviceView().getData().renameSelected();
              }});
          
          JMenuItem saveItem = new JMenuItem("save");
          saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 128));
          saveItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent ae) {
                saveData();
              }});
          
          //add all menu-Items!
          menu.add(openPlotterWindowItem);
          menu.add(openPlotterMenu);
          menu.add(graphMenu);
          menu.add(fullDiffMenu);
          menu.add(spectrogramItem);
          menu.add(tissueResistanceItem);
          menu.add(kineticItem);
          menu.add(renameItem);
          menu.add(saveItem);
          menu.add(infoItem);
          
          
        }
        // The popup is shown at the click point in both branches; for any other object type it has
        // no items.
        menu.show(me.getComponent(), me.getX(), me.getY());
      }
  }
  
  // Every click on the tree, with any button or count, refreshes the name field from the current
  // selection, including right-clicks that opened a menu.
  if (me.getSource() == this.data)
    stopMeasurement();
  
  
  
  //open the clicked object on double-click in the data tree
  if (me.getSource() == this.data && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {

    // The closest path is used, so a double-click below the last row opens the nearest row.
    Object source = this.data.getClosestPathForLocation(me.getX(), me.getY()).getLastPathComponent();
    // The first if-chain handles measurements and spectra. The setup chain and the signal check
    // after it are separate if statements, so one object can trigger actions from more than one of
    // them.
    if (((DefaultMutableTreeNode)source).getUserObject() instanceof BioImpMeasurement) 
      this.controller.openMeasurement((BioImpMeasurement)((DefaultMutableTreeNode)source).getUserObject());
    else if (((DefaultMutableTreeNode)source).getUserObject() instanceof FrequencySpectrum) 
      this.controller.showSpectrum((FrequencySpectrum)((DefaultMutableTreeNode)source).getUserObject(), me.getModifiers());
    
    if (((DefaultMutableTreeNode)source).getUserObject() instanceof MeasurementSetup2) {
    	// When the connection's handler is a TvisDevice, setup type 2 opens the channel
    	// configuration dialog with false. Otherwise it opens the general setup dialog with that
    	// handler.
    	if(this.controller.getConnection().getHandler() instanceof TvisDevice) {
    		new ChannelConfigDialog(this.controller, (MeasurementSetup2)((DefaultMutableTreeNode) source).getUserObject(), false);
    	} else {
    		new MeasurementSetupDialog(this.controller, this.controller.getConnection().getHandler(), (MeasurementSetup2) ((DefaultMutableTreeNode)source).getUserObject());
    	}
    } else if(((DefaultMutableTreeNode)source).getUserObject() instanceof MeasurementSetup5) {
    	new ChannelSetupDialog(this.controller, (MeasurementSetup5) ((DefaultMutableTreeNode)source).getUserObject());
    } else if(((DefaultMutableTreeNode)source).getUserObject() instanceof MeasurementSetupCollection) {
    	new MimetasMainWindow(null, null, this.controller, (MeasurementSetupCollection) ((DefaultMutableTreeNode)source).getUserObject());
    } else if(((DefaultMutableTreeNode)source).getUserObject() instanceof MeasurementSetupExperiment) {
    	new MimetasMainWindow(null, null, this.controller, (MeasurementSetupExperiment) ((DefaultMutableTreeNode)source).getUserObject());
    }
    
    if (((DefaultMutableTreeNode)source).getUserObject() instanceof Signal)
      this.controller.showSignal((Signal)((DefaultMutableTreeNode)source).getUserObject());
  }
}

private JButton createSetupButton;

private JButton actionButton2;

/**
 * Stored and returned only through the setter and getter below; nothing else in this class reads
 * it.
 */
private MimetasMainWindow measurementWindow;

public void setMeasurementWindow(MimetasMainWindow measurementWindow) {
	this.measurementWindow = measurementWindow;
}

public MimetasMainWindow getMeasurementWindow() {
	return this.measurementWindow;
}


/**
 * Has no effect; a measurement is started by calling controller.startMeasurement directly from
 * actionPerformed.
 */
@Override
public void startMeasurement() {
}

/**
 * Walks from the selected node up to its nearest setup collection or experiment and shows that
 * node's name or id. A selected spectrum under experiment node E shows E's experiment id; with no
 * selection, or with only the root selected, the field is cleared.
 */
@Override
public void stopMeasurement() {
	MeasurementSetupCollection setupCol = null;
	MeasurementSetupExperiment setupExp = null;
	
	if (data.selectedNode() != null && !data.selectedNode().isRoot()) {
		DefaultMutableTreeNode node = this.data.selectedNode();
		while(!((node.getUserObject() instanceof MeasurementSetupCollection) || (node.getUserObject() instanceof MeasurementSetupExperiment))) {
			// Reaching the root, or a node whose user object equals "Unsorted", ends the method
			// early and leaves the field text unchanged instead of clearing it.
			if (node.isRoot() || node.getUserObject().equals("Unsorted")) return;
			node = (DefaultMutableTreeNode)node.getParent();		
		}
		try {
			if (node.getUserObject() instanceof MeasurementSetupCollection) setupCol = (MeasurementSetupCollection)node.getUserObject();
			else setupExp = (MeasurementSetupExperiment)node.getUserObject();
		} catch (ClassCastException e) {
			return;
		}
	}
	// Only one of the two can be set, since the loop stops at the first ancestor of either type.
	if((setupCol == null) && (setupExp == null)) this.textField.setText("");
	else {
		//only one of them is != null
		if(setupCol != null) this.textField.setText(setupCol.getName2());
		else if(setupExp != null) this.textField.setText(setupExp.getExperimentId());
	}
}

}
