/*
 * Builds a non-modal dialog where the user picks pairs of voltage measuring channels and then
 * plots voltage spectra of the EIT data selected in the main window. A pattern table starts with a
 * ring of adjacent pairs. It can be replaced by a preconfigured pattern, or edited, loaded from
 * and saved to tab-separated text files once "User-defined" is chosen. Pressing one of three plot
 * buttons turns the table into a plus/minus pattern, checks the current tree selection and offers
 * a popup with one entry per injection of that data. Choosing an entry hands the spectra,
 * injection pair, pattern and plot kind to the controller.
 */
package de.dalrero.javagui.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * class creating the voltage difference plots for visualization of captured data
 */
public final class VoltageDiffPlotter extends JDialog {
	
	/**
	 * Used to reach the main window, the device connection and the spectra display.
	 */
	MainController controller;
	/**
	 * Last file chosen for loading or saving; its absolute path is the starting directory of both
	 * file choosers, so it is replaced after each chosen file.
	 */
	File injectionFile = new File("");
	/**
	 * Table of plus/minus channel pairs, assigned in createInjectionPanel and read by the plot
	 * buttons' press handlers, so it must exist before any button can be pressed.
	 */
	JTable injectionTable;

	/**
	 * Dialog window for plotting the voltage difference
	 * @param controller The main controller, through which the main GUI window is reached 
	 */
	public VoltageDiffPlotter(MainController controller) {
		super(controller.getMainWindow(), "Voltage Difference Plotter"); 
		this.controller = controller;
		// The device is reloaded before the connection is queried so the channel count comes from
		// the current device; without a connection 32 channels are assumed.
		controller.reloadDevice();
		int NumOfChannel = (controller.getConnection() != null ) ? 
				((EitDevice)controller.getConnection().getHandler()).getChannelCount(): 32;
		setContentPane(createContentPanel(NumOfChannel));
		setMinimumSize(new Dimension(400,500));
		setModal(false);
		setVisible(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Stacks the pattern panel above a column of three plot buttons and gives each button a press
	 * handler that differs only in the plot kind index it passes on.
	 */
	private JPanel createContentPanel(int NumOfChannel) {


		GridBagLayout 	layout 						 = new GridBagLayout();
		JPanel 			eitImagePanel 				 = new JPanel(layout);
		GridBagLayout 	layoutImagingModePanel 		 = new GridBagLayout();
			JPanel 			plotButtonPanel 			 = null;
				JButton 		showAbsPhasePlotButton 			 = new JButton("Abs & Phase Plot");
				JButton 		showRealImagePlotButton			 = new JButton("Real & Imaginary Plot");
				JButton 		showNquistPlotButton 			 = new JButton("Nyquist Plot");
		JPanel 			panel = null;

		
		// Must run before the handlers can fire, because it creates injectionTable, which they
		// read.
		panel = createInjectionPanel(NumOfChannel);
		plotButtonPanel = new JPanel(layoutImagingModePanel);
		plotButtonPanel.setBorder(BorderFactory.createTitledBorder(""));
		MeasurementUtils.addToGrid(plotButtonPanel, 		layoutImagingModePanel,		showAbsPhasePlotButton, 	0, 0, 1, 1, 0.0,0.0);
		MeasurementUtils.addToGrid(plotButtonPanel, 		layoutImagingModePanel,		showRealImagePlotButton, 	0, 1, 1, 1, 0.0,0.0);
		MeasurementUtils.addToGrid(plotButtonPanel, 		layoutImagingModePanel,		showNquistPlotButton, 		0, 2, 1, 1, 0.0,0.0);
		MeasurementUtils.addToGrid(eitImagePanel, 			layout, 					panel,				0, 0, 1, 1, 0.0,0.0);
		MeasurementUtils.addToGrid(eitImagePanel, 			layout, 					plotButtonPanel,				0, 1, 1, 1, 0.0,0.0);
		MouseListener[] mouseListeners =	new MouseListener[3]; 
			
		// One listener per button; index i (0 abs/phase, 1 real/imaginary, 2 Nyquist, matching the
		// addMouseListener calls below) is kept in iFinal for the showVoltageSpectra call.
		for (int i=0;i<3;i++) {
		final int iFinal = i;		
		mouseListeners[i] = new MouseListener() {
			@Override public void mouseClicked(MouseEvent arg0) {}
			@Override public void mouseEntered(MouseEvent arg0) {}
			@Override public void mouseExited(MouseEvent arg0) {}
			@Override public void mouseReleased(MouseEvent arg0) {}
			// Acts on press rather than click and rebuilds the measure pattern from the table each
			// time, so edits made since the last press are used.
			@Override public void mousePressed(MouseEvent e) {
				VoltageDiffPlotter plotter = VoltageDiffPlotter.this;
				int[][] voltageDiffMeasurePattern;
				// An empty table shows an error, but the handler goes on with an empty pattern
				// instead of returning.
				if (plotter.injectionTable.getRowCount() == 0) {
					JOptionPane.showMessageDialog(plotter, "No injection pattern selected.", "Selction error", JOptionPane.ERROR_MESSAGE);
					voltageDiffMeasurePattern = new int[0][];
				} else {
					// Row i of the table becomes column i of a 2×n array, row 0 holding the
					// Voltage+ channels and row 1 the Voltage- channels; rows (1,2) and (2,3) give
					// {{1,2},{2,3}}.
					int[] plusValues = new int[plotter.injectionTable.getRowCount()];
					int[] minusValues = new int[plotter.injectionTable.getRowCount()];
					for (int i = 0; i < minusValues.length; i++) {
						plusValues[i] = (Integer)plotter.injectionTable.getValueAt(i, 0);	
						minusValues[i] = (Integer)plotter.injectionTable.getValueAt(i, 1);
					}
					voltageDiffMeasurePattern = new int[][] {plusValues, minusValues};				
				}
			
			AbstractMeasurePanel activePanel	= controller.getMainWindow().getDeviceView();
			DefaultMutableTreeNode[] sel			= activePanel.getData().selectedNodes();
			// Only the first selected node is inspected; with no selection the user is asked to
			// select EIT data.
			if(sel != null){			
				if(sel[0].getUserObject() instanceof EitData){
					JPopupMenu popupMenu = new JPopupMenu();
					EitData eitData		 = (EitData) sel[0].getUserObject();
					// The injection pattern uses the same 2×n layout, so menu item k is labelled
					// from column k, for example "1->2", and specs[k] holds the spectra of that
					// injection.
					int[][] injectionPattern	= eitData.getInjectionPattern();
					FrequencySpectrum[][] specs 	= eitData.getSpecs();
					
					JMenuItem[] showInjectionItemsVoltDiff = new JMenuItem[injectionPattern[0].length];
					for(int k = 0; k < showInjectionItemsVoltDiff.length; k++){	
						// The loop index is copied into a final local so each menu item's listener
						// keeps its own injection index.
						final int j = k;
							showInjectionItemsVoltDiff[k] = new JMenuItem(injectionPattern[0][k]+"->"+injectionPattern[1][k]);
							popupMenu.add(showInjectionItemsVoltDiff[k]);
							showInjectionItemsVoltDiff[k].addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent arg0) {
									controller.showVoltageSpectra(
											specs[j], 
											new int[]{injectionPattern[0][j], injectionPattern[1][j]}, 
											voltageDiffMeasurePattern, 
											eitData.getLabel(),
											iFinal);
									
								}
							});
					}

					// The popup is anchored to the Abs & Phase button at the press coordinates
					// reported by the event.
					popupMenu.show(showAbsPhasePlotButton, e.getX(), e.getY());					
				} else {
					JOptionPane.showMessageDialog(null, "This is not an EIT data. Select an EIT data");
				}
			} else {
				JOptionPane.showMessageDialog(null, "Select an EIT data");	
			}
	};
		};
		}
		
		showAbsPhasePlotButton.addMouseListener(mouseListeners[0]);

		showRealImagePlotButton.addMouseListener(mouseListeners[1]);

		showNquistPlotButton.addMouseListener(mouseListeners[2]);

		return eitImagePanel;
	}
	

	/**
	 * Builds the pattern table panel with its editing controls, fills the initial rows and assigns
	 * injectionTable.
	 */
	private JPanel createInjectionPanel(int numberOfChannel) {
		int[][] injectionPattern = null;
		if (injectionPattern == null) {			
			// The initial pattern pairs each channel with the next and wraps the last back to
			// channel 1; with 4 channels the rows are 1->2, 2->3, 3->4, 4->1.
			int[] lastInjectionPlus = new int[numberOfChannel];
			int[] lastInjectionMinus = new int[numberOfChannel];			
			for (int i = 0; i < numberOfChannel; i++) {
				lastInjectionPlus[i] = i + 1;
				lastInjectionMinus[i] = i + 2;
				if (i+2 == numberOfChannel + 1)
					lastInjectionMinus[i] = 1;
			}
			injectionPattern = new int[][] {lastInjectionPlus, lastInjectionMinus};			
		}
		
		final int[] lastInjectionPlus 		= injectionPattern[0];
		final int[] lastInjectionMinus 		= injectionPattern[1];
		
		setLayout(new GridBagLayout());	

		final JPanel injectionPanel = new JPanel(new GridBagLayout());
		injectionPanel.setBorder(BorderFactory.createTitledBorder("Voltage Measure Pattern"));
		
		// Cells cannot be edited in place, so rows change only through add, clear, load, the
		// Delete key or a preconfigured pattern.
		final DefaultTableModel model = new DefaultTableModel(new String[] { "Voltage+", "Voltage-" }, 0) {
			@Override public boolean isCellEditable(int row, int column) {
				return false;	// Cells are read-only
			}
		};
		for (int i = 0; i < lastInjectionMinus.length; i++) {
			model.addRow(new Integer[]{lastInjectionPlus[i], lastInjectionMinus[i]});
		}
		
		injectionTable = new JTable(model);
		// The Delete key maps to an Action whose isEnabled removes the first selected row again
		// and again until nothing is selected, then reports the action as disabled.
		injectionTable.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteRow");
		injectionTable.getActionMap().put("deleteRow", new Action() {
			@Override public void actionPerformed(ActionEvent arg0) {}
			@Override public void setEnabled(boolean arg0) {}
			@Override public void removePropertyChangeListener(PropertyChangeListener arg0) {}
			@Override public void putValue(String arg0, Object arg1) {} 
			@Override public boolean isEnabled() {
				while (injectionTable.getSelectedRowCount() > 0)
					model.removeRow(injectionTable.getSelectedRow());
				return false;
			}
			@Override public Object getValue(String arg0) {
				return null;
			}
			@Override public void addPropertyChangeListener(PropertyChangeListener arg0) {}
		});
		JScrollPane injectionScollPane = new JScrollPane(injectionTable);
		injectionScollPane.setPreferredSize(new Dimension(200, 290));
				
		JLabel  injectPlusLabel = new JLabel("<html>voltage<sub>+</sub></html>");
		// Both boxes offer channels 1 to 16 as Integer items, which the add handler casts back.
		JComboBox injectPlusBox = new JComboBox<>(new Integer[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16});
		injectPlusBox.setPreferredSize(new Dimension(50, 20));
		JLabel injectMinusLabel = new JLabel("<html>voltage<sub>-</sub></html>");
		JComboBox injectMinusBox = new JComboBox<>(new Integer[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16});
		injectMinusBox.setPreferredSize(new Dimension(50, 20));
		

		JButton addInjectionButton = new JButton("add");
		addInjectionButton.setPreferredSize(new Dimension(100, 20));
		addInjectionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int injPlus = (Integer)injectPlusBox.getSelectedItem();
				int injMinus = (Integer)injectMinusBox.getSelectedItem();
				// A pair with equal channels is rejected with an error, and once the table holds
				// 128 rows further pairs are dropped without a message.
				if (injPlus == injMinus) {
					JOptionPane.showMessageDialog(null, "<html>Invalid selection.<br>voltage<sub>+</sub> = voltage<sub>-</sub></html>", "Selction error", JOptionPane.ERROR_MESSAGE);
				} else if (model.getRowCount() == 128) {
					// table is full, ignore further rows
				} else {
					model.addRow(new Integer[]{injPlus, injMinus});
				}
			}
		});		

		JButton clearInjectionButton = new JButton("clear");
		clearInjectionButton.setPreferredSize(new Dimension(100, 20));
		clearInjectionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Removes row 0 repeatedly until the model is empty.
				while (model.getRowCount() > 0)
					model.removeRow(0);
			}
		});

		
		JButton loadInjectionButton = new JButton("load");
		loadInjectionButton.setPreferredSize(new Dimension(65, 20));
		loadInjectionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File(injectionFile.getAbsolutePath()));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// Cancelling the chooser leaves both the table and the remembered file
					// unchanged.
					if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
					injectionFile = chooser.getSelectedFile();
				int[][] inj = readInjectionPattern(injectionFile.toString());
				// A null result means opening or reading the file failed; the table then keeps its
				// rows, otherwise all rows are replaced by the file's pairs in file order.
				if (inj == null) {
					JOptionPane.showMessageDialog(null, "The selected file could not be read.", "Load error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				while (model.getRowCount() > 0) model.removeRow(0);
				for (int i=0; i<inj[0].length; i++)
					model.addRow(new Integer[]{inj[0][i], inj[1][i]});
			}
		});

		JButton saveInjectionButton = new JButton("save");
		saveInjectionButton.setPreferredSize(new Dimension(65, 20));
		saveInjectionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File(injectionFile.getAbsolutePath()));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// Shows the save dialog again until a target is settled: a new file or Yes to
				// overwrite goes on, No reopens the chooser, and Cancel or closing the confirm
				// dialog aborts.
				while(true) {
					if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) 
						return;
					if (!chooser.getSelectedFile().exists())
						break;
					int op = JOptionPane.showConfirmDialog(null, "File already exist.\nOverwrite existing file?", "Overwrite file", JOptionPane.YES_NO_CANCEL_OPTION);
					if (op == JOptionPane.YES_OPTION) 
						break;
					if (op != JOptionPane.NO_OPTION)
						return;
				}

				// Copies the table into the same 2×n layout the reader returns, so a saved file
				// loads back into the same rows.
				int[][] inj = new int[2][model.getRowCount()];
				for (int i=0; i<model.getRowCount(); i++) {
					inj[0][i] = (Integer)model.getValueAt(i, 0);
					inj[1][i] = (Integer)model.getValueAt(i, 1);
				}
				injectionFile = chooser.getSelectedFile();
				writeInjectionPattern(injectionFile, inj);
			}
		});

		JLabel patternLabel = new JLabel("<html>Preconfigured Patterns</html>");
		// Indices 0 to 5 select preconfigured patterns and index 6 enables manual editing; the
		// item listener depends on this order.
		final JComboBox comboxExcitationPattern = new JComboBox<>(new String[] {
				"Adjacent",
				"1-Skip",
				"2-Skip",
				"3-Skip",
				"4-Skip",
				"5-Skip",
				"User-defined"
		});
				
		// Editing controls start disabled because the first combo entry is a preconfigured one;
		// the rows stay the wrap-around pattern until another entry is chosen, since the listener
		// is added after the initial selection and reacts only to changes.
		injectionScollPane.setEnabled(false);
		injectPlusBox.setEnabled(false);
		injectMinusBox.setEnabled(false);
		addInjectionButton.setEnabled(false);
		clearInjectionButton.setEnabled(false);
		loadInjectionButton.setEnabled(false);
		saveInjectionButton.setEnabled(false);

		injectionTable.setEnabled(false);
		
		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				int state = itemEvent.getStateChange();
				// Only the SELECTED event is handled, so the DESELECTED event that comes with each
				// change does nothing.
				if (state == ItemEvent.SELECTED) {
					int injectionSelection = comboxExcitationPattern.getSelectedIndex();
					if (injectionSelection < 6) {
						// The combo index and the channel count go to
						// MeasurementSetup3.createExcitationPattern, whose first and second arrays
						// become the Voltage+ and Voltage- columns.
						int[][] currentExcitationSetting = MeasurementSetup3.createExcitationPattern(injectionSelection, numberOfChannel);
						int[] injectionPlus = currentExcitationSetting[0];
						int[] injectionMinus = currentExcitationSetting[1];
						DefaultTableModel model = (DefaultTableModel)injectionTable.getModel();
						// Setting the row count first makes every row written below exist,
						// dropping surplus rows or adding empty ones.
						model.setRowCount(injectionPlus.length);
						for (int i=0; i<injectionPlus.length; i++) {
							injectionTable.setValueAt(injectionPlus[i], i, 0);
							injectionTable.setValueAt(injectionMinus[i], i, 1);
						}

						injectionScollPane.setEnabled(false);
						injectPlusBox.setEnabled(false);
						injectMinusBox.setEnabled(false);
						addInjectionButton.setEnabled(false);
						clearInjectionButton.setEnabled(false);
						loadInjectionButton.setEnabled(false);
						saveInjectionButton.setEnabled(false);
						injectionTable.setEnabled(false);
											
					} else if (injectionSelection == 6) {
						injectionScollPane.setEnabled(true);
						injectPlusBox.setEnabled(true);
						injectMinusBox.setEnabled(true);
						addInjectionButton.setEnabled(true);
						clearInjectionButton.setEnabled(true);
						loadInjectionButton.setEnabled(true);
						saveInjectionButton.setEnabled(true);
						injectionTable.setEnabled(true);			
					}
				}
			}
		};
		comboxExcitationPattern.addItemListener(itemListener);

		
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			injectionScollPane, 				0, 2, 1, 5, 5.0, 0.0, GridBagConstraints.BOTH, 	GridBagConstraints.CENTER, 		new Insets(0, 20, 0, 20));
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			injectPlusLabel, 				1, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			injectPlusBox, 				1, 3, 1, 1, 0.0,0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			injectMinusLabel, 				2, 2, 1, 1, 0.0, 0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			injectMinusBox, 				2, 3, 1, 1, 0.0,0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			addInjectionButton, 				1, 4, 2, 1, 0.0,0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			clearInjectionButton, 					1, 5, 2, 1, 0.0,0.0);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			loadInjectionButton, 				1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, 	GridBagConstraints.NORTH);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			saveInjectionButton, 				2, 6, 1, 1, 0.0,0.0, GridBagConstraints.HORIZONTAL, 	GridBagConstraints.NORTH);
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			patternLabel, 					0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.BOTH, 	GridBagConstraints.NORTH, new Insets(10, 20, 0, 20));
		MathDspUtils.addToGridBag(
			injectionPanel, 		
			comboxExcitationPattern, 			0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.BOTH, 	GridBagConstraints.NORTH, new Insets(5, 20, 20, 20));
		
		add(injectionPanel);
		
		return injectionPanel;
	}

	
	/**
	 * Reads one pair per line, two integers separated by a tab, into a 2×n array with the first
	 * numbers in row 0 and the second in row 1; lines holding 1 and 3, then 2 and 4, give
	 * {{1,2},{3,4}}. Returns null if the file cannot be opened or read.
	 */
	private static int[][] readInjectionPattern(String fileName) {
		int[][] inj = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			String line;
			Vector<Integer> in = new Vector<Integer>();
			Vector<Integer> out = new Vector<Integer>();
			while ((line = reader.readLine()) != null) {
				String[] tmp = line.split("\t");
				in.addElement(Integer.parseInt(tmp[0]));
				out.addElement(Integer.parseInt(tmp[1]));
			}
			
			reader.close();
			
			inj = new int[2][in.size()];
			for (int i=0; i<in.size(); i++) {
				inj[0][i] = in.get(i);
				inj[1][i] = out.get(i);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inj;
	}

	/**
	 * Writes each column of inj as one line with the two channels separated by a tab, the format
	 * readInjectionPattern expects; an existing file is overwritten, and an IOException is only
	 * printed.
	 */
	private static void writeInjectionPattern(File file, int[][] inj) {
		try {
			if (!file.exists())
				file.createNewFile();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (int i=0; i<inj[0].length; i++) {
				writer.write(inj[0][i] + "\t" + inj[1][i]);
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
