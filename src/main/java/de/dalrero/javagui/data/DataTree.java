package de.dalrero.javagui.data;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.CachedImageIcon;
import de.dalrero.javagui.gui.MeasurementPanel;
import de.dalrero.javagui.gui.MeasurementPanel3;
import de.dalrero.javagui.gui.MeasurementPanel4;
import de.dalrero.javagui.gui.MeasurementPanel5;
import de.dalrero.javagui.gui.MeasurementPanel6;
import de.dalrero.javagui.gui.MeasurementSetupPanel;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.menu.DataTreeActions;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree of measurement setups, folders and data items rooted at "Measurements". Every insert
 * through treeModel expands the parent by way of TreeExpandListener.
 */
public final class DataTree extends JTree {
	private DefaultTreeModel treeModel;
	public DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Measurements");
	private MainController controller;

	public DataTree(MainController controller) {
		this.treeModel = new DefaultTreeModel(this.rootNode);
		this.controller       = controller;
		this.treeModel.addTreeModelListener(new DataTree.TreeExpandListener());
		super.setModel(this.treeModel);
		super.setCellRenderer(new DataTreeCellRenderer());
		super.setDragEnabled(true);
		super.setShowsRootHandles(true);
		// Delete removes, F2 renames and Ctrl+S saves. Save works on the folder when the node holds a String, and on the data
		// otherwise.
		super.addKeyListener(new KeyAdapter() {
			public final void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_DELETE) {
					removeSelectedObjects();
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_F2) {
					renameSelected();
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_S && e.getModifiers() == KeyEvent.CTRL_MASK) {
					// A Ctrl+S with nothing selected makes selectedNode() null, and this call
					// throws.
					if(selectedNode().getUserObject() instanceof String) {
						DataTreeActions.saveSelectedData(DataTree.this.controller);
					} else {
						DataTreeActions.saveSelectedData(DataTree.this.controller);
					}
				}
			}
		});
	}

	/**
	 * Renames every renameable selected node from one input dialog. Folder nodes (String user
	 * objects, but not the root), setups, spectra, signals, matrices and EIT data are renameable.
	 * Duplicates within one type get numeric suffixes so that names stay distinct.
	 */
	public final void renameSelected() {
		DefaultMutableTreeNode selNodesTmp[] = this.selectedNodes();
		int extensionSetup = 0;

		// selectedNodes() returns null when nothing is selected, so both null and empty mean
		// "nothing to rename".
		if(selNodesTmp == null || selNodesTmp.length == 0) {
			JOptionPane.showMessageDialog(this, "No item selected.", "Renaming Error", JOptionPane.ERROR_MESSAGE);
		} else {
			Vector<Object> setupNodes = new Vector<>();
			Vector<Object> specNodes  = new Vector<>();
			int notRenameableCounter = 0;

			int i;
			// First pass: counts the selected nodes that cannot be renamed, so that selNodes can
			// be sized to exactly the renameable ones.
			for(i = 0; i < selNodesTmp.length; ++i) {
				if(!(selNodesTmp[i].getUserObject() instanceof MeasurementSetup2)
						&& !(selNodesTmp[i].getUserObject() instanceof PgStatSetup)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup5)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup4)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetupExperiment)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup_FrequencySweep)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup_Epix)
						&& !(selNodesTmp[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum)
						&& !(selNodesTmp[i].getUserObject() instanceof Signal)
						&& !(selNodesTmp[i].getUserObject() instanceof Matrix)
						&& !(selNodesTmp[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.EitData)
						&& (!(selNodesTmp[i].getUserObject() instanceof String) || selNodesTmp[i].isRoot())) {
					++notRenameableCounter;
				}
			}

			// Maps each selection row to its node, so that nodes can later be taken in on-screen
			// row order. The user sees the suffixes in the order of the visible tree.
			int[] rowSel = this.getSelectionRows();
			Map<Integer, DefaultMutableTreeNode> sortMap = new HashMap<>(selNodesTmp.length);

			for(i = 0; i < rowSel.length; ++i) {
				sortMap.put(rowSel[i], selNodesTmp[i]);
			}

			Arrays.sort(rowSel);

			for(i = 0; i < rowSel.length; ++i) {
				selNodesTmp[i] = sortMap.get(rowSel[i]);
			}
			// Length equals selected minus non-renameable. Every later write through tmpCounter
			// has to stay inside this bound.
			DefaultMutableTreeNode[] selNodes = new DefaultMutableTreeNode[selNodesTmp.length - notRenameableCounter];
			int tmpCounter = 0;

			String name;
			for(i = 0; i < rowSel.length; ++i) {
				if(!(selNodesTmp[i].getUserObject() instanceof MeasurementSetup2)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup4)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup5)
						&& !(selNodesTmp[i].getUserObject() instanceof Signal)
						&& !(selNodesTmp[i].getUserObject() instanceof Matrix)
						&& !(selNodesTmp[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum)
						&& !(selNodesTmp[i].getUserObject() instanceof PgStatSetup)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetupExperiment)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup_Epix)
						&& !(selNodesTmp[i].getUserObject() instanceof MeasurementSetup_FrequencySweep)
						&& !(selNodesTmp[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.EitData)) {
					if(selNodesTmp[i].getUserObject() instanceof String && !selNodesTmp[i].isRoot()) {
						selNodes[tmpCounter++] = selNodesTmp[i];
					}
				} else {
					selNodes[tmpCounter++] = selNodesTmp[i];
				}
			}

			boolean specsWithAncestors = false;
			boolean specsWithOutAncestors = false;

			int j;
			// Collects the selected setup types that can own spectra or EIT data.
			// MeasurementSetup4 is not one of them.
			for(i = 0; i < selNodes.length; ++i) {
				if(selNodes[i].getUserObject() instanceof MeasurementSetup2 || selNodes[i].getUserObject() instanceof MeasurementSetup5 || selNodes[i].getUserObject() instanceof PgStatSetup || selNodes[i].getUserObject() instanceof MeasurementSetupExperiment || selNodes[i].getUserObject() instanceof MeasurementSetup_FrequencySweep || selNodes[i].getUserObject() instanceof MeasurementSetup_Epix) {
					setupNodes.addElement(selNodes[i]);
				}
			}

			// A spectrum or EIT item is classified by whether one of the selected setups contains
			// it. Mixing both kinds is rejected below, because the two kinds are named by
			// different rules. With no selected setups the inner loop does not run, and neither
			// flag is set.
			for(i = 0; i < selNodes.length; ++i) {
				if(selNodes[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum
						|| selNodes[i].getUserObject() instanceof de.dalrero.mathdsp.mathdsp.datatypes.EitData) {
					for(j = 0; j < setupNodes.size(); ++j) {
						if(((DefaultMutableTreeNode)setupNodes.get(j)).isNodeDescendant(selNodes[i])) {
							specsWithAncestors = true;
							break;
						}

						if(j == setupNodes.size() - 1) {
							specsWithOutAncestors = true;
						}
					}
				}
			}

			String oldName;
			// Both flags set means some spectra would take their setup's name and others the typed
			// name.
			if(specsWithAncestors && specsWithOutAncestors) {
				String msg = "This combination of selected data is not applicable for a rename.\nPlease select either only one type of data or all setups related to the selected data.";
				String[] opt = new String[]{"Abort"};
				JOptionPane.showOptionDialog(this, msg, "Renaming error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, opt, opt[0]);
			} else {
				if(selNodes.length == 0) {
					return;
				}

				// The dialog is prefilled from the first renameable node in row order. Matrices
				// are shown by getName() and not by toString().
				if(selNodes[0].getUserObject() instanceof Matrix) {
					oldName = ((Matrix)selNodes[0].getUserObject()).getName();
				} else {
					oldName = selNodes[0].toString();
				}

				name = JOptionPane.showInputDialog(this, "New Name", oldName);
				// Cancel returns null and leaves every name unchanged. An empty string is still
				// applied as a name.
				if(name == null) {
					return;
				}

				// Setups are renamed first, because the spectra below take their new names from
				// the setup's toString(). The first setup gets the bare name and later ones get "
				// (n)": typing "A" for three setups gives "A", "A (1)" and "A (2)". The counter is
				// shared across all setup types.
				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof MeasurementSetup2) {
						((MeasurementSetup2)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
						// This adds the setup to setupNodes again, so a setup can appear twice. A
						// spectrum under it then matches both entries and is renamed twice.
						setupNodes.addElement(selNodes[i]);
					} else if(selNodes[i].getUserObject() instanceof MeasurementSetup_FrequencySweep) {
						((MeasurementSetup_FrequencySweep)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
						setupNodes.addElement(selNodes[i]);
					} else if(selNodes[i].getUserObject() instanceof MeasurementSetup_Epix) {
						((MeasurementSetup_Epix)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
						setupNodes.addElement(selNodes[i]);
					} else if(selNodes[i].getUserObject() instanceof PgStatSetup) {
						((PgStatSetup)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
						setupNodes.addElement(selNodes[i]);
					} else if(selNodes[i].getUserObject() instanceof MeasurementSetupExperiment) {
						((MeasurementSetupExperiment)selNodes[i].getUserObject()).setExperimentId(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
						setupNodes.addElement(selNodes[i]);
					} else if(selNodes[i].getUserObject() instanceof MeasurementSetup5) {
						((MeasurementSetup5)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
					} else if(selNodes[i].getUserObject() instanceof MeasurementSetup4) {
						((MeasurementSetup4)selNodes[i].getUserObject()).setName(extensionSetup > 0 ? name + " (" + extensionSetup + ")" : name);
						++extensionSetup;
					}
				}

				int[] extensionSpecs;
				// Each setup has its own spectrum counter starting at 1. Two spectra under a setup
				// renamed "A" become "A_1" and "A_2".
				Arrays.fill(extensionSpecs = new int[setupNodes.size()], 1);

				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof FrequencySpectrum) {
						for(j = 0; j < setupNodes.size(); ++j) {
							if(((DefaultMutableTreeNode)setupNodes.get(j)).isNodeDescendant(selNodes[i])) {
								((FrequencySpectrum)selNodes[i].getUserObject()).setName(((DefaultMutableTreeNode)setupNodes.get(j)).getUserObject().toString() + "_" + extensionSpecs[j]);
								++extensionSpecs[j];
								specNodes.addElement(selNodes[i]);
							}
						}
					} else if(selNodes[i].getUserObject() instanceof EitData) {
						for(j = 0; j < setupNodes.size(); ++j) {
							if(((DefaultMutableTreeNode)setupNodes.get(j)).isNodeDescendant(selNodes[i])) {
								((EitData)selNodes[i].getUserObject()).setLabel(((DefaultMutableTreeNode)setupNodes.get(j)).getUserObject().toString() + "_" + extensionSpecs[j]);
								++extensionSpecs[j];
								specNodes.addElement(selNodes[i]);
							}
						}
					}
				}

				// Spectra outside any selected setup get the typed name: the first keeps it bare
				// and the rest get "_1", "_2", and so on. Each data type counts separately, so a
				// spectrum and a signal can both end up named "A".
				int extensionSpec = 0;

				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof FrequencySpectrum && !specNodes.contains(selNodes[i])) {
						((FrequencySpectrum)selNodes[i].getUserObject()).setName(extensionSpec > 0 ? name + "_" + extensionSpec : name);
						++extensionSpec;
					}
				}

				extensionSpec = 0;

				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof EitData && !specNodes.contains(selNodes[i])) {
						((EitData)selNodes[i].getUserObject()).setLabel(extensionSpec > 0 ? name + "_" + extensionSpec : name);
						++extensionSpec;
					}
				}

				extensionSpec = 0;

				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof Signal) {
						((Signal)selNodes[i].getUserObject()).setName(extensionSpec > 0 ? name + "_" + extensionSpec : name);
						++extensionSpec;
					}
				}

				extensionSpec = 0;

				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof Matrix) {
						((Matrix)selNodes[i].getUserObject()).setName(extensionSpec > 0 ? name + "_" + extensionSpec : name);
						++extensionSpec;
					}
				}

				extensionSpec = 0;

				// Folder names are stored in the user object itself, so the object is replaced
				// instead of calling a setter.
				for(i = 0; i < selNodes.length; ++i) {
					if(selNodes[i].getUserObject() instanceof String) {
						selNodes[i].setUserObject(new String(extensionSpec > 0 ? name + "_" + extensionSpec : name));
						++extensionSpec;
					}
				}

				// The data objects were changed behind the model's back. nodeChanged makes the
				// tree lay out and repaint the new text.
				for(i = 0; i < selNodes.length; ++i) {
					((DefaultTreeModel)this.getModel()).nodeChanged(selNodes[i]);
				}
			}

		}
	}

	/** Expands every node; the row count grows while rows are expanded, so all levels open. */
	public final void expandAll() {
		for(int row = 0; row < this.getRowCount(); row++) {
			this.expandRow(row);
		}
	}

	public final void collapseAll() {
		TreeNode root = (TreeNode)this.getModel().getRoot();
		this.collapseBranch(new TreePath(root));
	}

	/**
	 * Post-order: children are collapsed before their parent, so reopening the parent shows its
	 * branches closed as well.
	 */
	private void collapseBranch(TreePath parent) {
		TreeNode node = (TreeNode)parent.getLastPathComponent();
		if(node.getChildCount() >= 0) {
			Enumeration e = node.children();

			while(e.hasMoreElements()) {
				TreeNode n = (TreeNode)e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				this.collapseBranch(path);
			}
		}

		this.collapsePath(parent);
	}

	/**
	 * Adds a setup as a new top-level node, keeping the "Unsorted" folder as the last child. Name
	 * clashes are counted only among the root's children.
	 */
	public final void addSetup(Object setup) {
		/* Append a counter to the setup name if it is already used. */
		int count;
		// Only BaseSetup objects can be renamed. Another object type is inserted even if its name
		// clashes.
		if((count = countNameMatches(setup.toString(), this.rootNode)) > 0 && setup instanceof BaseSetup) {
			((BaseSetup)setup).setName(setup.toString() + "_" + count);
		}

		Enumeration childrenOFRoot = this.rootNode.children();

		/* Check if the root already has an unsorted folder. */
		boolean isUnsorted = false;
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject().equals("Unsorted")) {
				isUnsorted = true;
				break;
			}
		}

		/* The setup will then be inserted into the data tree. */
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(setup);

		/* If unsorted exists, place the item before it. Else, place it at the end. */
		if(!isUnsorted) {
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
		} else {
			// Inserting at count-1 puts the setup just before "Unsorted". This assumes "Unsorted"
			// is the last root child, which holds because every other method appends it at the
			// end.
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount() - 1);
		}

		/* Select and expand the path. */
		this.setSelectionPath(new TreePath(node.getPath()));
		this.expandPath(new TreePath(node.getPath()));
	}

	/**
	 * Adds a measurement to the "Unsorted" folder, creating the folder as the last root child if
	 * it is missing. The clash count is appended with no separator: "M" with 2 matches becomes
	 * "M2".
	 */
	public final void addMeasurement(BioImpMeasurement meas) {
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Check if the root already has an unsorted folder. */
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			int count;
			if(node.getUserObject().equals("Unsorted")) {
				/* Check for similar Measurement names inside the unsorted folder. */
				if((count = countNameMatches(meas.name, node)) > 0) {
					meas.name = meas.name + count;
				}

				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(meas), node, node.getChildCount());
				return;
			}
		}

		/* If the unsorted folder does not exist, create it. */
		DefaultMutableTreeNode unsortedNode = new DefaultMutableTreeNode("Unsorted");
		this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(meas), unsortedNode, 0);
	}

	/**
	 * Like addMeasurement, but for signals. The count is appended directly to the name.
	 */
	public final void addSignal(Signal sig) {
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains the "Unsorted" node in the root.
		 *
		 * Search for it while adding the signal to it.
		 * if not found, create it and add the signal.
		 */
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			int count;
			if(node.getUserObject().equals("Unsorted")) {
				/* Check for the name of the signal and rename it if needed. */
				if((count = countNameMatches(sig.getName(), node)) > 0) {
					sig.setName(sig.getName() + (count));
				}

				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), node, node.getChildCount());
				return;
			}
		}

		DefaultMutableTreeNode unsortedNode = new DefaultMutableTreeNode("Unsorted");
		this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), unsortedNode, 0);
	}

	/**
	 * Waveforms never get a name check. Duplicates keep their names.
	 */
	public final void addWaveform(XYData sig) {
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains the "Unsorted" node in the root.
		 *
		 * Search for it while adding the signal to it.
		 * if not found, create it and add the signal.
		 */
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject().equals("Unsorted")) {
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), node, node.getChildCount());
				return;
			}
		}

		DefaultMutableTreeNode unsortedNode = new DefaultMutableTreeNode("Unsorted");
		this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), unsortedNode, 0);
	}

	/**
	 * nodeName is matched against every root child's user object, so a setup whose equals()
	 * accepts the string would also be used.
	 */
	public final void addSignalUnder(String nodeName, Signal sig) {
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains a folder node in the root with the name nodeName.
		 *
		 * Search for it while adding the signal to it. If not found, create it and
		 * add the signal.
		 */
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			int count;
			if(node.getUserObject().equals(nodeName)) {
				/* Check for similar signal names inside the setup. */
				if((count = countNameMatches(sig.getName(), node)) > 0) {
					sig.setName(sig.getName() + (count));
				}

				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), node, node.getChildCount());
				return;
			}
		}

		DefaultMutableTreeNode unsortedNode = new DefaultMutableTreeNode(nodeName);
		this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(sig), unsortedNode, 0);
	}

	/**
	 * A null channel puts the signal directly under the setup node.
	 */
	public final void addSignalToSetup(BaseSetup setup, Signal signal) {
		addSignalToChannel(setup, null, signal);
	}

	/**
	 * Add the given signal to the parent setup into given subChannel node.
	 *
	 * @param setup Base setup
	 * @param subChannel Channel name
	 * @param signal Corresponding data
	 */
	public final void addSignalToChannel(BaseSetup setup, String subChannel, Signal signal) {
		/* Parent folder node */
		DefaultMutableTreeNode parent;
		/* Temporary child node. */
		DefaultMutableTreeNode node      = null;
		/* Temporary sub-child node, e.g. if subChannel is not null, along with setup. */
		DefaultMutableTreeNode n         = null;
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains a folder node in the root with the name of the setup.
		 *
		 * Search for it while adding the signal to it. If not found, create it and
		 * add the signal.
		 */
		while(childrenOFRoot.hasMoreElements()) {
			// If no child matches a given setup, node is null when the loop ends, and a new setup
			// node is made. With a null setup, node stays the last root child.
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(setup != null && node.getUserObject() instanceof BaseSetup) {
				/* In case the userObject is a setup,
				 *
				 * compare it directly with the
				 * setup.
				 */
				if(((BaseSetup)node.getUserObject()).equals(setup)) {
					break;
				}
			}

			if(setup != null) {
				node = null;
			}
		}

		if(node == null && setup != null) {
			node = new DefaultMutableTreeNode(setup);
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
		}

		if(subChannel != null) {
			Enumeration childrenOFNode = node.children();

			while(childrenOFNode.hasMoreElements()) {
				n = (DefaultMutableTreeNode)childrenOFNode.nextElement();
				if(n.getUserObject() instanceof String && ((String)n.getUserObject()).equals(subChannel)) {
					break;
				}
			}

			// The loop leaves n at the last child, so the match has to be checked again to tell
			// "found" from "ran out".
			if(n == null || !(n.getUserObject() instanceof String) || !((String)n.getUserObject()).equals(subChannel)) {
				n = new DefaultMutableTreeNode(subChannel);
				this.treeModel.insertNodeInto(n, node, node.getChildCount());
			}

			parent = n;
		} else {
			parent = node;
		}

		/* Check for similar signal names inside the setup and rename it if needed. */
		int count;
		if((count = countNameMatches(signal.toString(), parent)) > 0) {
			// Clashing names get a zero-padded counter, such as "sig_00002".
			signal.setName(formatUniqueName(signal.toString(), "_", "%05d", count));
		}

		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(signal), parent, parent.getChildCount());
	}

	/**
	 * Add an array of signals to the given setup.
	 *
	 * Create a folder node with the name of the timeStamp
	 * provided. Also create a node entry with the name of
	 * the setup, if it does not exists.
	 *
	 * @param setup Base setup
	 * @param timeStamp Time of the signals
	 * @param signals array of signals
	 */
	public final void addSignalsAtTime(MeasurementSetup4 setup, long timeStamp, Signal[] signals) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains a folder node in the root with the name of the setup.
		 *
		 * Search for it while adding the signal to it. If not found, create it and
		 * add the signal.
		 */
		DefaultMutableTreeNode node  = null;
		// Root children of other types (including "Unsorted") are skipped. No match leaves node
		// null, so a new setup node is made.
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetup4 && ((MeasurementSetup4)node.getUserObject()).equals(setup)) {
				break;
			}

			node = null;
		}

		if(node == null) {
			node = new DefaultMutableTreeNode(setup);
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
		}

		// The time folder is filled before it is inserted, so the model fires a single insert
		// event for the folder. That event is where the expand listener opens the folder.
		DefaultMutableTreeNode n  = new DefaultMutableTreeNode(MathDspUtils.formatDateTime(timeStamp));

		for(int i = 0; i < signals.length; ++i) {
			n.add(new DefaultMutableTreeNode(signals[i]));
		}

		this.treeModel.insertNodeInto(n, node, node.getChildCount());
	}

	/**
	 * Reuses an existing folder with the same formatted time. All of the setup's children must be
	 * Strings, because of the cast.
	 */
	public final void addSignalsAtSetupTime(MeasurementSetupECX2_32 setup, long timeStamp, Signal[] signals) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains a folder node in the root with the name of the setup.
		 *
		 * Search for it while adding the signal to it. If not found, create it and
		 * add the signal.
		 */
		DefaultMutableTreeNode node  = null;
		DefaultMutableTreeNode n1     = null;

		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetupECX2_32 && ((MeasurementSetupECX2_32)node.getUserObject()).equals(setup)) {
				break;
			}

			node = null;
		}

		if(node == null) {
			node = new DefaultMutableTreeNode(setup);
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
		}

		/* Iterator for child entries. */
		Enumeration childrenOFNode = node.children();

		while(childrenOFNode.hasMoreElements()) {
			n1 = (DefaultMutableTreeNode)childrenOFNode.nextElement();
			if(((String)n1.getUserObject()).equals(MathDspUtils.formatDateTime(timeStamp))) {
				break;
			}
		}

		if(n1 == null || !((String)n1.getUserObject()).equals(MathDspUtils.formatDateTime(timeStamp))) {
			n1 = new DefaultMutableTreeNode(MathDspUtils.formatDateTime(timeStamp));
			this.treeModel.insertNodeInto(n1, node, node.getChildCount());
		}

		// Added through the model, so an existing time folder is refreshed in the view.
		for(int i = 0; i < signals.length; ++i) {
			this.treeModel.insertNodeInto(new DefaultMutableTreeNode(signals[i]), n1, n1.getChildCount());
		}
	}

	/**
	 * Each call makes a new time folder under "Unsorted", even if one with the same time already
	 * exists.
	 */
	public final void addSignalsUnsorted(long timeStamp, Signal[] signals) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains the "Unsorted" node in the root.
		 *
		 * Search for it while adding the signal to it.
		 * if not found, create it and add the signal.
		 */
		DefaultMutableTreeNode unsortedNode = null;
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject().equals("Unsorted")) {
				unsortedNode = node;
				break;
			}
		}

		/* If the unsorted node does not exist, create it. */
		if(unsortedNode == null) {
			unsortedNode = new DefaultMutableTreeNode("Unsorted");
			this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		}

		DefaultMutableTreeNode n  = new DefaultMutableTreeNode(MathDspUtils.formatDateTime(timeStamp));

		for(int i = 0; i < signals.length; ++i) {
			n.add(new DefaultMutableTreeNode(signals[i]));
		}

		this.treeModel.insertNodeInto(n, unsortedNode, unsortedNode.getChildCount());
	}

	/**
	 * Adds the matrix to the setup's time-stamp folder, reusing the folder when the formatted time
	 * already exists. The setup's children must be Strings, because of the cast.
	 */
	public final void addMatrixAtTime(MeasurementSetup4 setup, long timeStamp, Matrix matrix) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains a folder node in the root with the name of the setup.
		 *
		 * Search for it while adding the signal to it. If not found, create it and
		 * add the signal.
		 */
		DefaultMutableTreeNode node  = null;
		DefaultMutableTreeNode timeStampNode = null;

		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetup4 && ((MeasurementSetup4)node.getUserObject()).equals(setup)) {
				break;
			}

			node = null;
		}

		/* Create a node entry for the setup, if it does not exists. */
		if(node == null) {
			node = new DefaultMutableTreeNode(setup);
			this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
		}

		Enumeration timeStampNodes = node.children();
		String timeString = MathDspUtils.formatDateTime(timeStamp);

		while(timeStampNodes.hasMoreElements()) {
			timeStampNode = (DefaultMutableTreeNode)timeStampNodes.nextElement();
			if(((String)timeStampNode.getUserObject()).equals(timeString)) {
				break;
			}

			// The variable is reset after each miss, so null after the loop reliably means "no
			// folder for this time".
			timeStampNode = null;
		}

		DefaultMutableTreeNode n;
		if(timeStampNode == null) {
			/* Create a folder with the name of the time stamp. */
			n = new DefaultMutableTreeNode(MathDspUtils.formatDateTime(timeStamp));
			this.treeModel.insertNodeInto(n, node, node.getChildCount());
		} else {
			n = timeStampNode;
		}

		/* Add the matrix to the time stamp node. */
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), n, n.getChildCount());
	}

	/**
	 * Does nothing when parentSetup is not a root child. A missing channel folder is created.
	 */
	public final void addMatrixToChannel(MeasurementSetup5 parentSetup, String channel, Matrix matrix) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetup5 && ((MeasurementSetup5)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(channel)) {
						/* Found channel. Add matrix. */
						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), channelNode, channelNode.getChildCount());
						return;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(channel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), newChannel, newChannel.getChildCount());
				return;
			}
		}
	}

	/**
	 * A PgStat setup is checked before a MeasurementSetup2. The matrix goes directly under the
	 * setup node and is never renamed. Nothing happens if neither setup is found.
	 */
	public final void addMatrixToSpectrum(PgStatSetup parentSetup, MeasurementSetup2 parentSetup3, Matrix matrix) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof PgStatSetup && ((PgStatSetup)node.getUserObject()).equals(parentSetup)) {
				/* Add matrix. */
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), node, node.getChildCount());
				return;
			} else if (node.getUserObject() instanceof MeasurementSetup2
					   && ((MeasurementSetup3)node.getUserObject()).equals(parentSetup3)) {
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), node, node.getChildCount());
				return;
			}
		}
	}

	public final void addMatrixUnsorted(long timeStamp, Matrix matrix) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains the "Unsorted" node in the root.
		 *
		 * Search for it while adding the signal to it.
		 * if not found, create it and add the signal.
		 */
		DefaultMutableTreeNode unsortedNode = null;
		while(childrenOFRoot.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject().equals("Unsorted")) {
				unsortedNode = node;
				break;
			}
		}

		/* If the unsorted node does not exist, create it. */
		if(unsortedNode == null) {
			unsortedNode = new DefaultMutableTreeNode("Unsorted");
			this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		}

		// A zero timestamp means "no time", and the matrix goes directly into "Unsorted" without a
		// time folder.
		if(timeStamp != 0L) {
			DefaultMutableTreeNode n  = new DefaultMutableTreeNode(MathDspUtils.formatDateTime(timeStamp));
			n.add(new DefaultMutableTreeNode(matrix));
			this.treeModel.insertNodeInto(n, unsortedNode, unsortedNode.getChildCount());
		} else {
			this.treeModel.insertNodeInto(new DefaultMutableTreeNode(matrix), unsortedNode, unsortedNode.getChildCount());
		}
	}

	public final void addSpectrum(FrequencySpectrum spec) {
		// An empty folder name means "Unsorted" in addObject.
		this.addSpectrumToFolder(spec, new String(""));
	}

	public final void addSpectrumToFolder(FrequencySpectrum spec, String folder) {
		this.addObject((Object)spec, folder);
	}

	/**
	 * Puts data into the top-level folder whose user object equals folder, or into "Unsorted" for
	 * a null or empty folder. A missing folder is created at the end of the root. Only when an
	 * existing folder is used is the object's name given the clash count, appended without a
	 * separator.
	 */
	public final void addObject(Object data, String folder) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(data);

		String folderName;
		if(folder == null || folder.equals("")) {
			folderName = "Unsorted";
		} else {
			folderName = folder;
		}

		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* Ensure the tree contains the "folderName" node in the root.
		 *
		 * Search for it while adding the data to it.
		 * If not found, create it and add the data.
		 */
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject().equals(folderName)) {
				int count;
				String objectName;
				if(data instanceof FrequencySpectrum) {
					objectName = ((FrequencySpectrum)data).toString();
					/* Check for similar spectrum names inside the folder. */
					if((count = countNameMatches(objectName, node)) > 0) {
						((FrequencySpectrum)data).setName(objectName + (count));
					}
				} else if(data instanceof Signal) {
					objectName = ((Signal)data).getName();
					/* Check for similar signal names inside the folder. */
					if((count = countNameMatches(objectName, node)) > 0) {
						((Signal)data).setName(objectName + (count));
					}
				} else if(data instanceof EitData) {
					objectName = ((EitData)data).getLabel();
					/* Check for similar signal names inside the folder. */
					if((count = countNameMatches(objectName, node)) > 0) {
						((EitData)data).setLabel(objectName + (count));
					}
				} else if (data instanceof Matrix) {
					objectName = ((Matrix)data).getName();
					/* Check for similar signal names inside the folder. */
					if((count = countNameMatches(objectName, node)) > 0) {
						((Matrix)data).setName(objectName + (count));
					}
				} else {
					// Other types are still inserted, just without a name check.
					System.err.println("addObject(Object data, String folder) name handling not implemented for this data typ");
				}

				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(data), node, node.getChildCount());
				return;
			}
		}

		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(folderName);
		this.treeModel.insertNodeInto(newNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(data), newNode, 0);
	}

    /**
     * Builds "<base>_<count>" with the count formatted by format. If removeLastSegment changed the
     * name, the name already had a counter, so count is raised by one first. For example, with
     * format "%05d" and count 2 on a name that has a counter, the result is "<base>_00003". On a
     * name without one it is "<name>_00002".
     */
    private static String formatUniqueName(String name, String separator, String format, int count) {
        String formatted;
        // The separator is always "_" here, no matter which separator was used to find the
        // segment.
        formatted = MathDspUtils.removeLastSegment(name, separator, format) + "_";
        if(!MathDspUtils.removeLastSegment(name, separator, format).equals(name)) {
            count++;
        }

        formatted = formatted + String.format(format, count);

        return formatted;
    }

	/**
	 * Adds the loaded file under its setup node, or under "Unsorted" when setup is null. The node
	 * is created when missing, so this always returns true.
	 */
	public final boolean addDataToSetup(BaseSetup setup, Hdf5Loader data) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(setup != null && node.getUserObject() instanceof BaseSetup && ((BaseSetup)node.getUserObject()).equals(setup)) {
				/* Found setup. Add the data to the setup. */
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(data), node, node.getChildCount());
				return true;
			}

			if(setup == null && node.getUserObject().equals("Unsorted")) {
				/* Add unsorted data. */
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(data), node, node.getChildCount());
				return true;
			}
		}

		/* Create node if the setup does not exists. */
		DefaultMutableTreeNode newNode;
		if(setup != null) {
			newNode = new DefaultMutableTreeNode(setup);
		} else {
			newNode = new DefaultMutableTreeNode("Unsorted");
		}

		this.treeModel.insertNodeInto(newNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(data), newNode, 0);
		return true;
	}

	/**
	 * Adds a spectrum under setup/channel. Returns false, and adds nothing, when parentSetup is
	 * not a root child.
	 */
	public final boolean addSpectrumToSetupChannel(FrequencySpectrum spec, String bisChannel, MeasurementSetup2 parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetup2 && ((MeasurementSetup2)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						/* Found channel. Add spectrum. Rename it if needed.*/
						int count;
						// A spectrum name that clashes gets a "_%05d" counter through
						// formatUniqueName. In a new channel it keeps its name.
						if((count = countNameMatches(spec.toString(), channelNode)) > 0) {
							spec.setName(formatUniqueName(spec.toString(), "_", "%05d", count));
						}

						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), channelNode, channelNode.getChildCount());
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newChannel, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false when the collection is not a root child. The spectrum has been renamed by then
	 * anyway.
	 */
	public final boolean addSpectrumToMeasurement(FrequencySpectrum spec, String bisChannel, MeasurementSetupCollection parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
            if(node.getUserObject() instanceof MeasurementSetupCollection && ((MeasurementSetupCollection)node.getUserObject()).equals(parentSetup)) {
                /* 2nd level: Iterate through setup child entries. */
                Enumeration channels = node.children();

                // Keeps only the first two "_" fields of the name. The name must contain at least
                // one "_", or split()[1] throws ArrayIndexOutOfBoundsException. For example,
                // "Z_A_00007" becomes "Z_A".
                String specName = spec.toString().split("_")[0] + "_" + spec.toString().split("_")[1];
                // Preset counter 00001. It is kept when a new channel node is created, because the
                // channel-match branch below is the only place that overwrites it.
                spec.setName(specName + "_" + String.format("%05d", 1));

                while(channels.hasMoreElements()) {
                    DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
                    if(channelNode.getUserObject().equals(bisChannel)) {
                        // The count runs after the preset rename, so it includes every sibling
                        // sharing the base "Z_A". With two matching siblings the spectrum becomes
                        // "Z_A_00003".
                        int count = countNameMatches(spec.toString(), channelNode);

                        spec.setName(specName + "_" + String.format("%05d", count + 1));
                        this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), channelNode, channelNode.getChildCount());
                        return true;
                    }
                }

                DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
                this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
                this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newChannel, 0);
                return true;
            }
		}

		return false;
	}

	/**
	 * @param parentSetup The user object of the root entry.
	 */
	public final boolean addSpectrumToSetupRoot(FrequencySpectrum spec, MeasurementSetupExperiment parentSetup) {
		// Spectra of an experiment go into a channel folder whose name is the empty string.
		String bisChannel = "";

		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		// Same two-field truncation and "_" precondition as for setup collections. The spectrum is
		// renamed even if parentSetup is never found and false is returned.
		String specName = spec.toString().split("_")[0] + "_" + spec.toString().split("_")[1];
		spec.setName(specName + "_" + String.format("%05d", 1));

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetupExperiment && ((MeasurementSetupExperiment)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						int count = countNameMatches(spec.toString(), channelNode);

						spec.setName(specName + "_" + String.format("%05d", count + 1));
						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), channelNode, channelNode.getChildCount());
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newChannel, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false when the PgStat setup is not a root child.
	 */
	public final boolean addSpectrumToSpectrumChannel(FrequencySpectrum spec, String bisChannel, PgStatSetup parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();
		// A null spec is allowed here. Only the channel folder is found or created, and true is
		// still returned.
		String specName = "";
		if(spec != null) {
			specName = spec.toString().split("_")[0] + "_" + spec.toString().split("_")[1];
			spec.setName(specName + "_" + String.format("%05d", 1));
		}

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof PgStatSetup && ((PgStatSetup)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						if (spec != null) {
							int count = countNameMatches(spec.toString(), channelNode);

							spec.setName(specName + "_" + String.format("%05d", count + 1));
							this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), channelNode, channelNode.getChildCount());
						}

						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				if (spec != null) {
					this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newChannel, 0);
				}

				return true;
			}
		}

		return false;
	}


	/**
	 * Three-level placement: setup, then channel, then bis channel, then spectrum. Returns false
	 * only when the setup is missing.
	 */
	public final boolean addSpectrumToEitChannel(FrequencySpectrum spec, String channel, String bisChannel, MeasurementSetup5 parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();

			if(node.getUserObject() instanceof MeasurementSetup5 && ((MeasurementSetup5)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(channel)) {
						/* If both bioimpChannel and spectrum are null, return because there is no more data available. */
						if(bisChannel == null && spec == null) {
							return true;
						}

						Enumeration bisChannels = channelNode.children();

						while(bisChannels.hasMoreElements()) {
							DefaultMutableTreeNode bisChannelNode = (DefaultMutableTreeNode)bisChannels.nextElement();
							if(bisChannelNode.getUserObject().equals(bisChannel)) {
								int count;
								if((count = countNameMatches(spec.toString(), bisChannelNode)) > 0) {
									spec.setName(formatUniqueName(spec.toString(), "_", "%05d", count));
								}

								this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), bisChannelNode, bisChannelNode.getChildCount());
								return true;
							}
						}

						DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
						this.treeModel.insertNodeInto(newChannel, channelNode, channelNode.getChildCount());
						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newChannel, 0);
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(channel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				// A new channel node gets its bis sub-folder and spectrum only when both are
				// given. Otherwise only the empty channel folder is added.
				if(bisChannel != null && spec != null) {
					DefaultMutableTreeNode newBisChannel = new DefaultMutableTreeNode(bisChannel);
					this.treeModel.insertNodeInto(newBisChannel, newChannel, newChannel.getChildCount());
					this.treeModel.insertNodeInto(new DefaultMutableTreeNode(spec), newBisChannel, 0);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Adds EIT data to "Unsorted". Its label is reset to "<first two fields>_<count>".
	 */
	public final void addEitData(EitData eitData) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(eitData);

		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		// Same two-field truncation. The label must contain "_". The "_00001" preset is what the
		// label keeps when a new Unsorted folder has to be created.
		String specName = eitData.toString().split("_")[0] + "_" + eitData.toString().split("_")[1];
		eitData.setLabel(specName + "_" + String.format("%05d", 1));
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();

			if(node.getUserObject().equals("Unsorted")) {
				int count;

				count = countNameMatches(eitData.toString(), node);
				eitData.setLabel(specName + "_" + String.format("%05d", count + 1));

				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), node, node.getChildCount());
				return;
			}
		}

		DefaultMutableTreeNode unsortedNode = new DefaultMutableTreeNode("Unsorted");
		this.treeModel.insertNodeInto(unsortedNode, this.rootNode, this.rootNode.getChildCount());
		this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), unsortedNode, 0);
	}

	/**
	 * @param parentSetup The userobject of the root entry.
	 */
	public final boolean addEitDataToChannel(EitData eitData, String bisChannel, MeasurementSetup3 parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetup3 && ((MeasurementSetup3)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						/* Found channel. Add spectrum. Rename it if needed.*/
						int count;
						if((count = countNameMatches(eitData.toString(), channelNode)) > 0) {
							eitData.setLabel(formatUniqueName(eitData.getLabel(), "_", "%05d", count));
						}

						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), channelNode, channelNode.getChildCount());
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), newChannel, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Add eitData to a channel node of the given measurement setup.
	 * @param parentSetup The userobject of the root entry.
	 */
	public final boolean addEitDataToMeasurement(EitData eitData, String bisChannel, MeasurementSetupCollection parentSetup) {
		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();
		// Same truncation and preset as in addSpectrumToMeasurement, applied to the EIT label.
		String specName = eitData.toString().split("_")[0] + "_" + eitData.toString().split("_")[1];
		eitData.setLabel(specName + "_" + String.format("%05d", 1));

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetupCollection && ((MeasurementSetupCollection)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						int count = countNameMatches(eitData.toString(), channelNode);
						eitData.setLabel(specName + "_" + String.format("%05d", count + 1));

						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), channelNode, channelNode.getChildCount());
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), newChannel, 0);
				return true;
			}
		}

		return false;
	}

	public final boolean addEitDataToSetupRoot(EitData eitData, MeasurementSetupExperiment parentSetup) {
		String bisChannel = "";

		/* Iterator for child entries. */
		Enumeration childrenOFRoot = this.rootNode.children();
		// The experiment's channel folder is the empty-string node, as for spectra.
		String specName = eitData.toString().split("_")[0] + "_" + eitData.toString().split("_")[1];
		eitData.setLabel(specName + "_" + String.format("%05d", 1));

		/* 1st level: Iterate through root entries. */
		DefaultMutableTreeNode node;
		while(childrenOFRoot.hasMoreElements()) {
			node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			if(node.getUserObject() instanceof MeasurementSetupExperiment && ((MeasurementSetupExperiment)node.getUserObject()).equals(parentSetup)) {
				/* 2nd level: Iterate through setup child entries. */
				Enumeration channels = node.children();

				while(channels.hasMoreElements()) {
					DefaultMutableTreeNode channelNode = (DefaultMutableTreeNode)channels.nextElement();
					if(channelNode.getUserObject().equals(bisChannel)) {
						int count = countNameMatches(eitData.toString(), channelNode);
						eitData.setLabel(specName + "_" + String.format("%05d", count + 1));

						this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), channelNode, channelNode.getChildCount());
						return true;
					}
				}

				DefaultMutableTreeNode newChannel = new DefaultMutableTreeNode(bisChannel);
				this.treeModel.insertNodeInto(newChannel, node, node.getChildCount());
				this.treeModel.insertNodeInto(new DefaultMutableTreeNode(eitData), newChannel, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the user object of the lead selection, or null when nothing is selected.
	 */
	public final Object selectedObject() {
		TreePath path;
		return (path = super.getSelectionPath()) == null?null:((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
	}

	public final DefaultMutableTreeNode selectedNode() {
		return super.getSelectionPath() == null?null:(DefaultMutableTreeNode)super.getSelectionPath().getLastPathComponent();
	}

	/**
	 * Returns null, not an empty array, when nothing is selected. Callers have to check for it.
	 */
	public final DefaultMutableTreeNode[] selectedNodes() {
		if(super.getSelectionPath() == null) {
			return null;
		} else {
			TreePath[] path = super.getSelectionPaths();
			DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[path.length];

			for(int i = 0; i < path.length; ++i) {
				nodes[i] = (DefaultMutableTreeNode)path[i].getLastPathComponent();
			}

			return nodes;
		}
	}

	public final Object[] selectedObjects() {
		TreePath[] path;
		if((path = super.getSelectionPaths()) == null) {
			return null;
		} else {
			Object[] selOs = new Object[path.length];

			for(int i = 0; i < path.length; ++i) {
				selOs[i] = ((DefaultMutableTreeNode)path[i].getLastPathComponent()).getUserObject();
			}

			return selOs;
		}
	}

	/**
	 * Returns only top-level MeasurementSetup2 objects, in root order. Nested setups are not
	 * included.
	 */
	public final MeasurementSetup2[] setups() {
		Vector<MeasurementSetup2> setups = new Vector<>();
		Enumeration childrenOFRoot = this.rootNode.children();

		DefaultMutableTreeNode tmpNode;
		while(childrenOFRoot.hasMoreElements()) {
			if((tmpNode = (DefaultMutableTreeNode)childrenOFRoot.nextElement()).getUserObject() instanceof MeasurementSetup2) {
				setups.add((MeasurementSetup2)tmpNode.getUserObject());
			}
		}

		MeasurementSetup2[] setups2 = new MeasurementSetup2[setups.size()];

		for(int i = 0; i < setups2.length; ++i) {
			setups2[i] = setups.get(i);
		}

		return setups2;
	}

	private static DefaultMutableTreeNode[] childNodesOf(DefaultMutableTreeNode motherNode) {
		DefaultMutableTreeNode[] childNodes = new DefaultMutableTreeNode[motherNode.getChildCount()];
		Enumeration childrenOFRoot = motherNode.children();

		for(int i = 0; i < childNodes.length; ++i) {
			childNodes[i] = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
		}

		return childNodes;
	}

	/**
	 * Pre-order depth-first list of all nodes below motherNode. motherNode itself is not included.
	 */
	public final ArrayList<DefaultMutableTreeNode> allDescendants(DefaultMutableTreeNode motherNode) {
		ArrayList<DefaultMutableTreeNode> childNodes = new ArrayList<>();
		Enumeration childrenOFRoot = motherNode.children();

		for(int i = 0; i < motherNode.getChildCount(); ++i) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)childrenOFRoot.nextElement();
			childNodes.add(node);
			// The result of this call is discarded. It has no effect on the returned list.
			childNodesOf(node);

			ArrayList childs = this.allDescendants(node);
			for(int j = 0; j < childs.size(); ++j) {
				childNodes.add((DefaultMutableTreeNode)childs.get(j));
			}
		}

		return childNodes;
	}

	public final void refreshNode(DefaultMutableTreeNode nodeToUpdate) {
		((DefaultTreeModel)this.getModel()).nodeChanged(nodeToUpdate);
	}

	/**
	 * Removes every selected non-root node. The root is skipped silently. Afterwards the running
	 * measurement of the current control panel is stopped.
	 */
	public final void removeSelectedObjects() {
		TreePath[] path;
		if((path = super.getSelectionPaths()) == null) {
			return;
		} else {
			boolean removeLeafs = false;

			for(int i = 0; i < path.length; ++i) {
				if(!((DefaultMutableTreeNode)path[i].getLastPathComponent()).isRoot()) {
					if(this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof OrganoPlateDevice) {
						OrganoPlateDevice device = (OrganoPlateDevice)this.controller.getConnection().getHandler();
						// On an OrganoPlate device with contact boards other than 64 and 4,
						// deleting a spectrum leaf asks for confirmation. One "Yes" covers all
						// later spectra in the same deletion.
						if(device.getTypeContactBoard() != 64 && device.getTypeContactBoard() != 4 && ((DefaultMutableTreeNode)path[i].getLastPathComponent()).isLeaf() && !removeLeafs && ((DefaultMutableTreeNode)path[i].getLastPathComponent()).getUserObject() instanceof FrequencySpectrum) {
							String msg = "If you delete a spectrum of the tree, it could be that spectra could not assign to a measurement in the Acme data analyzer. Do you want really delete this spectrum?  ";
							String title = "Delete spectrum";
							int result;
							/* Answering "No" keeps this spectrum. */
							if((result = JOptionPane.showConfirmDialog((Component)null, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE)) == JOptionPane.NO_OPTION) {
								continue;
							}

							removeLeafs = true;
						}
					}

					this.treeModel.removeNodeFromParent((DefaultMutableTreeNode)path[i].getLastPathComponent());
				}
			}

			// The stop runs after any removal, including one where every spectrum was kept.
			// Subclass checks must come before their superclass checks, or the wrong branch would
			// match first.
			if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel4) {
				((MeasurementPanel4)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel5) {
				((MeasurementPanel5)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel) {
				((MeasurementPanel)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel3) {
				((MeasurementPanel3)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementPanel6) {
				((MeasurementPanel6)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else if(this.controller.getMainWindow().getDeviceView() instanceof MeasurementSetupPanel) {
				((MeasurementSetupPanel)this.controller.getMainWindow().getDeviceView()).stopMeasurement();
				return;
			} else {
				System.err.println("controlpanel type is not implemented in removeSelectedObjects from DataTree " + this.controller.getMainWindow().getDeviceView());
			}
		}
	}

	/**
	 * Counts the children of node whose display text contains name, or contains name with its last
	 * "_" segment removed, so a hit is a substring match and not an exact one: for name "A",
	 * children "A", "AB" and "XA" all count. A null name gives 0. The result is used both as "is
	 * there a clash" (greater than 0) and, plus one, as the suffix number.
	 */
	private static int countNameMatches(String name, DefaultMutableTreeNode node) {
		if(name == null) {
			return 0;
		} else {
			int count = 0;

			for(int i = 0; i < node.getChildCount(); ++i) {
				String childName;
				// The second contains() test lets "spec_00003" match siblings "spec_00001" and
				// "spec_00002" through their shared base, provided removeLastSegment strips the
				// "_%05d" counter.
				if(node != null && node.getChildAt(i) != null && node.getChildAt(i).toString() != null && ((childName = node.getChildAt(i).toString()).contains(name) || childName.contains(MathDspUtils.removeLastSegment(name, "_", "%05d")))) {
					++count;
				}
			}

			return count;
		}
	}

	/**
	 * Renderer that picks icons by user-object type. Matrix and EitData nodes are shown by name or
	 * label instead of toString().
	 */
	final class DataTreeCellRenderer extends DefaultTreeCellRenderer {
		private ImageIcon openIcon = (ImageIcon)super.openIcon;
		private ImageIcon markerIcon = new ImageIcon(MainClass.class.getResource("icons/marker.png"));
		private ImageIcon calibratedMarkerIcon;
		private ImageIcon measurementIcon;
		private ImageIcon spectrumIcon;

		DataTreeCellRenderer() {
			// Hint 4 is Image.SCALE_SMOOTH. The marker icons are scaled to 16x16 to fit the tree
			// rows.
			this.markerIcon.setImage(this.markerIcon.getImage().getScaledInstance(16, 16, 4));
			this.calibratedMarkerIcon = new ImageIcon(MainClass.class.getResource("icons/marker_calibrated.png"));
			this.calibratedMarkerIcon.setImage(this.calibratedMarkerIcon.getImage().getScaledInstance(16, 16, 4));
		}

		@Override
		public final synchronized Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if(((DefaultMutableTreeNode)value).getUserObject() instanceof Matrix) {
				super.getTreeCellRendererComponent(tree, ((Matrix)((DefaultMutableTreeNode)value).getUserObject()).getName(), selected, expanded, leaf, row, hasFocus);
			} else {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}

			// The root and folder names fall through to the folder icon. The comparison with
			// "unsorted" is case-sensitive and does not match the "Unsorted" folder, which gets
			// the folder icon through the String branch instead.
			if(!((DefaultMutableTreeNode)value).getUserObject().equals("Measurements") && !((DefaultMutableTreeNode)value).getUserObject().equals("unsorted")) {
				if(((DefaultMutableTreeNode)value).getUserObject() instanceof BioImpMeasurement) {
					this.setIcon(this.measurementIcon);
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof FrequencySpectrum) {
					FrequencySpectrum userObject = (FrequencySpectrum)((DefaultMutableTreeNode)value).getUserObject();
					String[] lines = userObject.getCommentary().trim().split("\n");
					this.setIcon(this.spectrumIcon);

					// A later line can replace an earlier icon. An OVD line after an OCD line
					// gives the combined ocovd icon.
					for(int i = 0; i < lines.length; ++i) {
						if(lines[i].startsWith(Device.OCD_MARKER)) {
							this.setIcon(new CachedImageIcon(MainClass.class.getResource("icons/ocd.png")));
						}

						if(lines[i].startsWith(Device.OVD_MARKER)) {
							if(this.getIcon() instanceof CachedImageIcon && ((CachedImageIcon)this.getIcon()).equals(MainClass.class.getResource("icons/ocd.png"))) {
								this.setIcon(new CachedImageIcon(MainClass.class.getResource("icons/ocovd.png")));
								break;
							}

							this.setIcon(new CachedImageIcon(MainClass.class.getResource("icons/ovd.png")));
							break;
						}

						if(lines[i].startsWith("Data holdup detected")) {
							this.setIcon(new ImageIcon(MainClass.class.getResource("icons/dhd.png")));
							break;
						}
					}
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof BaseSetup) {
					BaseSetup userObject1 = (BaseSetup)((DefaultMutableTreeNode)value).getUserObject();
					String symbol = "S";
					// Modes 3, 4, 5, 2 and 9 map to K, C, E, Z and T. Any other mode shows "S".
					// Green marks an active setup.
					int measurementMode = userObject1.getMeasurementMode();
					if(measurementMode == 3) {
						symbol = "K";
					}

					if(measurementMode == 4) {
						symbol = "C";
					}

					if(measurementMode == 5) {
						symbol = "E";
					}

					if(measurementMode == 2) {
						symbol = "Z";
					}

					if(measurementMode == 9) {
						symbol = "T";
					}

					ImageIcon icon;
					if(userObject1.isEnabled()) {
						icon = createLabelIcon(symbol, Color.GREEN);
					} else {
						icon = createLabelIcon(symbol, Color.BLACK);
					}

					this.setIcon(icon);
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof String) {
					this.setIcon(this.openIcon);
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof Matrix) {
					this.setText(((Matrix)((DefaultMutableTreeNode)value).getUserObject()).getName());
					if(((Matrix)((DefaultMutableTreeNode)value).getUserObject()).getComment().contains("Data holdup detected")) {
						this.setIcon(new ImageIcon(MainClass.class.getResource("icons/dhd.png")));
					}
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof EitData) {
					this.setText(((EitData)((DefaultMutableTreeNode)value).getUserObject()).getLabel());
					if(((EitData)((DefaultMutableTreeNode)value).getUserObject()).getComment().contains("Data holdup detected")) {
						this.setIcon(new ImageIcon(MainClass.class.getResource("icons/dhd.png")));
					}
				} else if(((DefaultMutableTreeNode)value).getUserObject() instanceof Signal) {
					if(((Signal)((DefaultMutableTreeNode)value).getUserObject()).getDescription().contains("Data holdup detected")) {
						this.setIcon(new ImageIcon(MainClass.class.getResource("icons/dhd.png")));
					}
				}
			} else {
				this.setIcon(this.openIcon);
			}

			return this;
		}

		private static ImageIcon createLabelIcon(String text, Color color) {
			// The area around the letter stays transparent.
			BufferedImage setupSymbolImage = new BufferedImage(16, 19, BufferedImage.TYPE_INT_ARGB);
			Graphics2D setupSymbolGraphics = setupSymbolImage.createGraphics();
			setupSymbolGraphics.setFont(new Font("Sans", Font.BOLD, 16));
			setupSymbolGraphics.setColor(color);
			setupSymbolGraphics.getFontMetrics();
			setupSymbolGraphics.drawString(text, 4, 14);
			setupSymbolGraphics.drawImage(setupSymbolImage, null, 0, 0);
			ImageIcon icon = new ImageIcon(setupSymbolImage);
			return icon;
		}
	}

	final class TreeExpandListener implements TreeModelListener {
		private DataTree tree;

		TreeExpandListener() {
			this.tree = DataTree.this;
		}

		public final void treeNodesChanged(TreeModelEvent e) {
		}

		public final void treeNodesRemoved(TreeModelEvent e) {
		}

		public final void treeStructureChanged(TreeModelEvent e) {
		}

		/**
		 * Expands the parent of every inserted batch, so new data shows up opened. Nodes added
		 * with add() directly do not fire this.
		 */
		public final void treeNodesInserted(TreeModelEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getTreePath().getLastPathComponent();
			this.tree.expandPath(new TreePath(node.getPath()));
		}
	}
}
