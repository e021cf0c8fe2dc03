/*
 * Builds a read-only control panel around the data tree. It has two buttons that call the
 * MainController's start and stop measurement methods, a Setup box with the name and channels of
 * the setup that owns the selected tree node, and the tree itself in a scroll pane. Tree selection
 * and mouse clicks on the tree both lead to updateSetupInfo, which walks up from the selected node
 * to the nearest setup node. An EitPlotController is created lazily and is shared with the
 * MainController and the tree's popup menu.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;

public final class MeasurementPanel4 extends ControlPanel {
   private JPanel panel;
   private JTextField channelsField;
   /**
    * Stays null until a node holding EitData is first selected; mouseClicked passes it to the
    * popup menu as it is, so the menu can receive null before then.
    */
   private EitPlotController eitController;

   public MeasurementPanel4(MainController controller) {
      super(controller);
      // The cast needs the superclass to have installed a GridBagLayout on this panel; the
      // measurement box, progress panel and logo panel are added to it in three rows.
      GridBagLayout gridbag = (GridBagLayout)this.getLayout();
      GridBagLayout g = new GridBagLayout();
      JPanel pData = new JPanel(g);
      TitledBorder mesBorder = BorderFactory.createTitledBorder("Measurement");
      pData.setBorder(mesBorder);
      this.actionButton = new JButton("load");
      this.actionButton.setPreferredSize(new Dimension(120, 20));
      this.actionButton.addActionListener(this);
      this.cancelButton = new JButton("save");
      this.cancelButton.setPreferredSize(new Dimension(120, 20));
      this.cancelButton.addActionListener(this);
      JPanel types = new JPanel();
      types.setLayout(new GridLayout(0, 1, 5, 0));
      TitledBorder headerBorder = BorderFactory.createTitledBorder("Setup");
      types.setBorder(headerBorder);
      JLabel label1 = new JLabel("Name:");
      label1.setToolTipText("The Name of the Measurement.");
      this.textField = new JTextField(1);
      this.textField.setBackground(new Color(238, 238, 238));
      this.textField.setBorder(BorderFactory.createBevelBorder(1));
      // Both setup fields are display-only and are written solely by updateSetupInfo.
      this.textField.setEditable(false);
      JLabel label2 = new JLabel("Channels:");
      label2.setToolTipText("Channels active in this setup");
      this.channelsField = new JTextField(20);
      this.channelsField.setEditable(false);
      this.channelsField.setBorder(BorderFactory.createBevelBorder(1));
      types.add(label1);
      types.add(this.textField);
      types.add(label2);
      types.add(this.channelsField);
      // The tree and its listeners are set up only if the inherited field is still null; a tree
      // that already exists is put in the scroll pane without any of the handlers added here.
      if (this.data == null) {
         this.data = new DataTree(this.controller);
         this.data.setTransferHandler(new DataTransferHandler(this.controller));
         // Several nodes can be selected for the multi-argument actions.
         this.data.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
         this.data.addMouseListener(this);
         // The Delete key on the tree is sent to this panel's actionPerformed.
         KeyStroke buttonDel = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
         this.data.registerKeyboardAction(this, buttonDel, 0);
         this.data.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public final void valueChanged(TreeSelectionEvent e) {
               DefaultMutableTreeNode selNode;
               if ((selNode = (DefaultMutableTreeNode)MeasurementPanel4.this.data.getLastSelectedPathComponent()) != null) {
                  if (selNode.getUserObject() instanceof EitData) {
                     // the plot controller for EIT data is created on first selection
                     if (MeasurementPanel4.this.eitController == null) {
                        MeasurementPanel4.this.eitController = new EitPlotController(MeasurementPanel4.this.controller, MeasurementPanel4.this.controller.getMainWindow());
                        MeasurementPanel4.this.controller.setEitPlotController(MeasurementPanel4.this.eitController);
                     }

                     // This runs on every selection of EIT data, not only the first one.
                     MeasurementPanel4.this.controller.getMainWindow().addImagePlotterItems();
                  }

                  // Runs for any non-null selection, so the Setup box also follows selection
                  // changes that don't come from a mouse click, such as keyboard navigation.
                  MeasurementPanel4.this.updateSetupInfo();
               }

            }
         });
      }

      JScrollPane scrollPane = new JScrollPane(this.data);
      scrollPane.setPreferredSize(new Dimension(100, 170));
      MeasurementUtils.addToGridWithFill(pData, g, this.actionButton, 0, 0, 1, 1, 0.5D, 0.0D, 2, 13);
      MeasurementUtils.addToGridWithFill(pData, g, this.cancelButton, 1, 0, 1, 1, 0.5D, 0.0D, 2, 13);
      MeasurementUtils.addToGrid(pData, g, types, 0, 1, 2, 1, 0.0D, 0.0D);
      MeasurementUtils.addToGrid(pData, g, scrollPane, 0, 2, 2, 1, 0.0D, 1.0D);
      this.panel = pData;
      MeasurementUtils.addToGrid(this, gridbag, this.panel, 0, 0, 1, 1, 1.0D, 0.3D);
      MeasurementUtils.addToGrid(this, gridbag, this.createProgressPanel(), 0, 1, 1, 1, 1.0D, 0.0D);
      MeasurementUtils.addToGrid(this, gridbag, this.createLogoPanel(), 0, 2, 1, 1, 1.0D, 0.2D);
      progressBar.setStringPainted(false);
   }

   @Override
   public final void updateSetupInfo() {
      MeasurementSetup2 m_setup3 = null;
      MeasurementSetupExperiment setupExp = null;
      PgStatSetup m_xChPgStat = null;
      MeasurementSetup5 m = null;

      // With nothing selected, or only the root selected, all four setups stay null and both
      // fields are cleared below.
      if (this.data.selectedNode() != null && !this.data.selectedNode().isRoot()) {
         DefaultMutableTreeNode node;
         // Climbs parent by parent until the user object is one of the four setup types. Reaching
         // the root or an "Unsorted" node first returns early and leaves both fields showing their
         // previous text.
         for(node = this.data.selectedNode(); !(node.getUserObject() instanceof MeasurementSetup5) && !(node.getUserObject() instanceof PgStatSetup) && !(node.getUserObject() instanceof MeasurementSetup2) && !(node.getUserObject() instanceof MeasurementSetupExperiment); node = (DefaultMutableTreeNode)node.getParent()) {
            if (node.isRoot() || node.getUserObject().equals("Unsorted")) {
               return;
            }
         }

         try {
            if (node.getUserObject() instanceof MeasurementSetup5) {
               m = (MeasurementSetup5)node.getUserObject();
            } else if (node.getUserObject() instanceof PgStatSetup) {
               m_xChPgStat = (PgStatSetup)node.getUserObject();
            } else if (node.getUserObject() instanceof MeasurementSetup2) {
               m_setup3 = (MeasurementSetup2)node.getUserObject();
            } else if (node.getUserObject() instanceof MeasurementSetupExperiment) {
               setupExp = (MeasurementSetupExperiment)node.getUserObject();
            } else {
               System.err.println("setup type is not implemented in ControllPanelWithoutDevice");
            }
         } catch (ClassCastException e) {
            return;
         }
      }

      if (m == null && m_xChPgStat == null && m_setup3 == null && setupExp == null) {
         this.textField.setText("");
         this.channelsField.setText("");
      } else {
         int channelCount;
         if (m != null) {
            this.textField.setText(m.getName2());
            // The active channels are shown the way Arrays.toString prints an array, in brackets
            // and separated by commas.
            this.channelsField.setText(Arrays.toString(MathUtil.incrementEach(m.getActiveChannels(), 1)));
         } else if (m_xChPgStat != null) {
            this.textField.setText(m_xChPgStat.getName2());
            // A value of -1 keeps the loop below from running when the device is not an EitDevice,
            // so the channels field ends up empty.
            channelCount = -1;
            if (m_xChPgStat.getDevice() instanceof EitDevice) {
               channelCount = ((EitDevice)m_xChPgStat.getDevice()).getChannelCount();
            }

            String selectedChannels = "";

            // list the 1-based numbers of all channels whose bit is set
            for(int i = 0; i < channelCount; ++i) {
               // Example: a channels value of 11 (binary 1011) on a four-channel device has bits
               // 0, 1 and 3 set, which gives "1, 2, 4".
               if ((m_xChPgStat.getChannels() & 1 << i) != 0) {
                  if (selectedChannels.length() == 0) {
                     selectedChannels = selectedChannels + (i + 1);
                  } else {
                     selectedChannels = selectedChannels + ", " + (i + 1);
                  }
               }
            }

            this.channelsField.setText(selectedChannels);
         } else if (m_setup3 != null) {
            // These last two setup types set only the name; the channels field keeps whatever text
            // it had before.
            this.textField.setText(m_setup3.getName2());
         } else if (setupExp != null) {
            this.textField.setText(setupExp.getExperimentId());
         }

      }
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // Only the two buttons are matched by source; events from any other source are ignored.
      if (e.getSource() == this.actionButton) {
         this.controller.startMeasurement();
      } else if (e.getSource() == this.cancelButton) {
         this.controller.stopMeasurement();
      }

   }

   @Override
   public final void mouseClicked(MouseEvent e) {
      // A right-click on the tree opens the popup for the current selection; after that, every
      // click on the tree refreshes the Setup box.
      if (e.getSource() == this.data && e.getButton() == MouseEvent.BUTTON3) {
         DataTreeActions.showTreePopupMenu(e, this.data, this.controller, this.eitController, this);
      }

      if (e.getSource() == this.data) {
         this.updateSetupInfo();
      }

      // A left double-click opens the editor for the row nearest the click point, which need not
      // be the selected row.
      if (e.getSource() == this.data && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
         Object selectedObject = this.data.getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
         DataTreeActions.openNodeEditor(e, selectedObject, this.controller);
      }

   }

   @Override
   public final void mouseEntered(MouseEvent arg0) {
   }

   @Override
   public final void mouseExited(MouseEvent arg0) {
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      // Each press stores its modifier mask as the drop action on the main window's transfer
      // handler, ahead of any drag that starts from this press.
      this.controller.getMainWindow().getTransferHandler().setDropAction(e.getModifiers());
   }

   @Override
   public final void mouseReleased(MouseEvent arg0) {
   }

   @Override
   public final void updateDeviceInfo() {
   }
}
