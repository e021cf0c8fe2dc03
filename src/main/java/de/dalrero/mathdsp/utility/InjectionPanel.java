/*
 * Builds a Swing panel where the user composes a list of current injections: pairs of Inject+ and
 * Inject- channels, each tagged with a group number, plus a set of channels to measure. The main
 * injection table can be edited by hand, loaded from or saved to a tab-separated file, or extended
 * by the channel group wizard. The wizard turns a skip pattern and a user-chosen channel ordering
 * into injection pairs and appends them as a new group. Choosing a skip measure mode locks manual
 * editing and rebuilds the table through the wizard. The group configurations, the last channel
 * order, the wizard table and its Add button are static, so every instance of the panel shares
 * them. Callers read the result through the getters once the user is done.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public final class InjectionPanel extends JPanel implements ItemListener{

	/**
	 * Only read in itemStateChanged together with cardPanel and the four setting panels; none of
	 * them is assigned in this class.
	 */
	private JComboBox<String> modeBox;
	private JPanel cardPanel;
	private MeaControlPanel meaSetting;
	private ExtMuxSetting extMuxSetting;
	private PortSelectionPanel ecisSetting;
	private PortSelectionPanel ext2Setting;
	private JComboBox<Integer> groupBox,injectPlusBox,injectMinusBox;
	private JButton addButton, removeButton, clearButton,loadButton,saveButton;
	
	/**
	 * Index 0 is single ended; indices 1 to 3 pick a skip pattern and lock manual editing.
	 */
	JComboBox<String> measureModeBox;
	/**
	 * Index 0 is internal termination, index 1 is external; it is enabled only while a skip
	 * measure mode is chosen.
	 */
	JComboBox<String> terminationBox;

	/**
	 * Wizard table of generated Inject+ and Inject- pairs; static, so the last constructed panel
	 * owns it.
	 */
	private static JTable groupTable;
	
	/**
	 * Static so resetInjectionTable can click it to append the wizard pairs as a new group.
	 */
	private static JButton addGroupButton;
	
	/**
	 * Holds how many entries of channelBoxes form the channel order; the wizard listeners read its
	 * value as that count.
	 */
	JComboBox<Integer> injectionCountBox;
	/**
	 * Channel order of the last group added by the wizard, or the constructor's order; shared by
	 * all instances.
	 */
	private static int[] channelOrder;
	/**
	 * One box per channel; the first injectionCountBox entries give the ordered Inject+ channels.
	 */
	JComboBox<Integer>[] channelBoxes;
	private JComboBox<Integer> extPortBox;
	private JCheckBox[] channelChecks;
	private JCheckBox allCheck;
	private JCheckBox firstHalfCheck;
	private JCheckBox secondHalfCheck;
	
	/**
	 * Group configurations kept beside the injection table; remove and load rebuild it from the
	 * table, clear and reset empty it.
	 */
	static Vector<ChannelGroupConfig> channelGroups = new Vector<ChannelGroupConfig>();
	
	/**
	 * Cache of the last array handed out by getInjectionSetting.
	 */
	private int[][] lastInjection = null;
	
	/** The channel count. */
	public int channelCount;
	
	/**
	 * Start folder for the load and save dialogs; updated to the last chosen file.
	 */
	private File lastFile = new File("");
	
	/**
	 * Main injection table with columns Inject+, Inject- and Group; a null Group cell counts as
	 * group 0.
	 */
	private JTable injectionTable = null;
	private JComboBox<String> excitationPatternBox;

	/**
	 * Built by createChannelOrderBox; the constructor adds the Apply button to it afterwards.
	 */
	private JPanel channelOrderPanel;

	/**
	 * Returns the selected pattern index, -1 for index 6 and -2 when the pattern box does not
	 * exist.
	 */
	public final int getPatternIndex(){
		if(excitationPatternBox == null){
			System.err.println("comboxExcitationPattern is null");
			return -2;
		}else{
			if(excitationPatternBox.getSelectedIndex()==6)
				return -1;
			else
				return excitationPatternBox.getSelectedIndex();
		}
	}

	/**
	 * Reads the main table row by row into {plus, minus, group}, so column i of each array is
	 * table row i. An empty table shows an error dialog and returns an empty array. Rows added
	 * without a group have a null Group cell, which becomes 0 here. The result is also cached in
	 * lastInjection.
	 */
	public final int[][] getInjectionSetting() {
		if(injectionTable.getRowCount() == 0){
			JOptionPane.showMessageDialog(this, "No injection pattern selected.", "Selction error", JOptionPane.ERROR_MESSAGE);
			return new int[][]{};
		}
		int[] injectionPlus = new int[injectionTable.getRowCount()];
		int[] injectionMinus = new int[injectionTable.getRowCount()];
		int[] group = new int[injectionTable.getRowCount()];
		
		for(int i=0; i<injectionMinus.length; i++){
			injectionPlus[i] = (int) injectionTable.getValueAt(i, 0);
			injectionMinus[i] = (int) injectionTable.getValueAt(i, 1);
			if(injectionTable.getValueAt(i, 2) == null)
				group[i] = 0;
			else
				group[i] = (int) injectionTable.getValueAt(i, 2);
		}
		
		lastInjection = new int[][]{injectionPlus,injectionMinus,group};
		
		return lastInjection;
	}
	
	/**
	 * Switches the manual editing controls; the clear and save buttons are not affected.
	 */
	private void setInjectionEnabled(boolean isEnabled){
		groupBox.setEnabled(isEnabled);
		injectPlusBox.setEnabled(isEnabled);
		injectMinusBox.setEnabled(isEnabled);
		addButton.setEnabled(isEnabled);
		removeButton.setEnabled(isEnabled);				
		loadButton.setEnabled(isEnabled);
	}
	
	/**
	 * Empties the main table and the group list, refills the injection count choices for the
	 * termination mode, then clicks Add Channel Group so the wizard pairs become the single group
	 * of the table.
	 */
	private void resetInjectionTable(){
		DefaultTableModel model = (DefaultTableModel)injectionTable.getModel();
		int rowCount = model.getRowCount();
		// Always removing row 0 empties the model without index shifts.
		for(int i=0; i<rowCount; i++){
			model.removeRow(0);
		}
		
		channelGroups.removeAllElements();
		
		if(terminationBox.getSelectedIndex()==0){//Termination Mode : Internal			
			injectionCountBox.removeAllItems();
			// Adds steps of 16 while the rest stays positive and even. For 32 channels, 32-16=16
			// passes and 32-32=0 stops, giving 16 and 32; for 64 channels the choices are 16, 32,
			// 48 and 64.
			int counter = 1;
			while(channelCount-counter*16 > 0 && (channelCount-counter*16)%2 == 0){
				counter++;
			}			
			for(int i=0; i<counter; i++){
				injectionCountBox.addItem(16*(i+1));
			}			
		}else if(terminationBox.getSelectedIndex()==1){//Termination Mode : External
			injectionCountBox.removeAllItems();
			// External termination allows only one count: all channels.
			injectionCountBox.addItem(channelCount);
		}
		
		// The wizard must already hold its pairs here, since the click copies them into the
		// emptied table.
		addGroupButton.doClick();
	}
	
	
	
	/**
	 * One-based mode number: Single Ended gives 1, Skip 4 gives 4.
	 */
	public final int getMeasureMode(){
		return measureModeBox.getSelectedIndex()+1;
	}
	/**
	 * One-based: Internal gives 1, External gives 2.
	 */
	public final int getTerminationMode(){
		return terminationBox.getSelectedIndex()+1;
	}
	
	/**
	 * Item index equals the skip count, 0 to 5.
	 */
	public static JComboBox<String> createSkipPatternBox(){
		return new JComboBox<String>(new String[]{"Skip 0","Skip 1","Skip 2","Skip 3","Skip 4","Skip 5"});
	}
	
	/**
	 * Builds the whole panel. A null channel order becomes 1..numberOfChannel, and a null
	 * excitation setting is created by MeasurementSetup3 from the first skip pattern and that
	 * order. Each of its rows fills the main table as group 1, and one matching group config is
	 * added to the shared list. createChannelOrderBox must run before createChannelGroupPanel,
	 * because it fills channelBoxes and channelOrderPanel, which that call and the Apply button
	 * placement read.
	 */
	public InjectionPanel(final int numberOfChannel,int[][] currentExcitationSetting,int extPortModule,int[] channelOrderArg,Device subDevice) {
		if(channelOrderArg == null){
			channelOrderArg = new int[numberOfChannel];
			for(int i=0; i<channelOrderArg.length; i++){
				channelOrderArg[i] = i+1;
			}
		}
		this.channelCount = numberOfChannel;
		// Sets the shared order before createChannelOrderBox reads its length to preselect the
		// injection count.
		channelOrder = channelOrderArg;
		excitationPatternBox = createSkipPatternBox();
		
		if(currentExcitationSetting == null){
			currentExcitationSetting = MeasurementSetup3.createPatternWithGroup(excitationPatternBox.getSelectedIndex(),channelOrderArg, 1);
		}
		// Row 0 holds the Inject+ channels and row 1 the Inject- channels, one column per
		// injection.
		final int[] lastInjectionPlus = currentExcitationSetting[0];
		final int[] lastInjectionMinus = currentExcitationSetting[1];
		
		setLayout(new GridBagLayout());
		// add extension port panel (optional)
		JPanel extPortPanel = new JPanel(new GridBagLayout());
		Integer[] extPortChannels = {0,1,2,3};
		extPortBox = new JComboBox<Integer>(extPortChannels);
		extPortBox.setRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				l.setHorizontalAlignment(SwingConstants.RIGHT);
				// Value 0 means disconnecting; any other value is shown as an output number in
				// hex, e.g. 3 shows 0x3.
				if((int)value == 0){
					l.setText("Disconnect channels");
				}else{
					l.setText("Connect channels to output 0x"+Integer.toHexString((int)value));
				}
				return l;
			}
		});
		extPortPanel.setBorder(BorderFactory.createTitledBorder("ExtensionPort"));
		MathDspUtils.addToGridBag(extPortPanel, new JLabel("Channel"), 0,0,1,1,0,0);
		MathDspUtils.addToGridBag(extPortPanel, extPortBox, 1,0,1,1,1,0,GridBagConstraints.HORIZONTAL,10,new Insets(0,10,0,3));
		
		//default
		final DefaultTableModel model = new DefaultTableModel(new String[]{"Inject+","Inject-","Group"},0){
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Every initial injection starts in group 1.
		int[] channelGroupIndices = new int[lastInjectionMinus.length];
		for(int i=0; i<channelGroupIndices.length; i++){
			channelGroupIndices[i] = 1;
		}
		for(int i=0; i<lastInjectionMinus.length; i++){
			model.addRow(new Integer[]{lastInjectionPlus[i],lastInjectionMinus[i],channelGroupIndices[i]});
		}
		
		// The first group's config uses group 1 and the full channel order.
		ChannelGroupConfig chGroup = new ChannelGroupConfig(channelGroupIndices[0], channelOrderArg,excitationPatternBox.getSelectedIndex());
		channelGroups.add(chGroup);
		
		//channel order listener
		JComboBox channelBox = createChannelOrderBox(numberOfChannel,true);
		
		final JButton applyChannelOrder = new JButton("Apply");
		JPanel selectedChannelPanel = createChannelSelectPanel(numberOfChannel);
		// currentExcitationSetting is handed over as the wizard's channel group array; the wizard
		// later replaces its row 0 with the chosen order.
		JPanel injectionPanel = createChannelGroupPanel(numberOfChannel, lastInjectionPlus, lastInjectionMinus, excitationPatternBox,applyChannelOrder,channelBox,channelBoxes,currentExcitationSetting,model);
		JPanel channelGroupWizardPanel = new JPanel(new GridBagLayout());
		channelGroupWizardPanel.setBorder(BorderFactory.createTitledBorder("Channel Group Wizard"));
		// Row 4 sits below the count box, label and channel box scroll area placed by
		// createChannelOrderBox.
		MathDspUtils.addToGridBag(channelOrderPanel, applyChannelOrder, 0, 4, 2, 1, 0, 0);
		MathDspUtils.addToGridBag(channelGroupWizardPanel, injectionPanel,0,0,2,1,0,1);
		MathDspUtils.addToGridBag(channelGroupWizardPanel, channelOrderPanel,3,0,2,1,0,0);
		//additional panel
		final DefaultTableModel modelwithChannelGroup = model;
		JTable table = new JTable(modelwithChannelGroup);
		// Binds the Delete key to a row remover on the main table.
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"),"deleteRow");
		table.getActionMap().put("deleteRow", new TableRowRemover(table,modelwithChannelGroup));
		final JTable injectTableMain = table;
		injectionTable = injectTableMain;
		JScrollPane injectionMainScollPane = new JScrollPane(injectTableMain);
		injectionMainScollPane.setPreferredSize(new Dimension(180, 290));
		JPanel injectionPanelMain = createInjectionPanel(injectTableMain,numberOfChannel);
		
		JPanel injectionSelectionPanel = new JPanel(new GridBagLayout());
		measureModeBox = new JComboBox<String>(new String[]{"Single Ended","Skip 0","Skip 2","Skip 4"});
		// Choosing a skip mode copies its name into the pattern box, which fires the wizard's
		// pattern listener and rebuilds its pairs; then manual editing is locked and the table
		// rebuilt. Single Ended unlocks everything and offers counts 8 to channelCount.
		measureModeBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(measureModeBox.getSelectedIndex()>0){
					// terminationBox is assigned further down, before any user action can fire
					// this listener.
					terminationBox.setEnabled(true);
					excitationPatternBox.setSelectedItem(measureModeBox.getSelectedItem());
					excitationPatternBox.setEnabled(false);
					setInjectionEnabled(false);
					resetInjectionTable();
					
				}else{
					terminationBox.setEnabled(false);
					excitationPatternBox.setEnabled(true);
					setInjectionEnabled(true);
					injectionCountBox.removeAllItems();
					// For 32 channels this gives 25 choices, 8 to 32, and the last one is
					// selected.
					int injectionNumber = channelCount-8+1;
					for(int i=0; i<injectionNumber; i++){
						injectionCountBox.addItem(i+8);
					}
					injectionCountBox.setSelectedIndex(injectionCountBox.getItemCount()-1);					
				}

			}
		});
		terminationBox = new JComboBox<String>(new String[]{"Internal","External"});
		terminationBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A combo box fires a deselect and a select event per change; each reset clears
				// first, so the result still holds one wizard group.
				resetInjectionTable();
			}
		});
		terminationBox.setEnabled(false);
		
		JPanel panel2 = new JPanel(new GridBagLayout());
		panel2.setBorder(BorderFactory.createTitledBorder("Hardware Settings"));
		MathDspUtils.addToGridBag(panel2, new JLabel("  Measure Mode: "), 0, 0);
		MathDspUtils.addToGridBag(panel2, measureModeBox, 1, 0);
		MathDspUtils.addToGridBag(panel2, new JLabel(""), 2, 0);
		MathDspUtils.addToGridBag(panel2, new JLabel("  Termination: "), 3, 0);
		MathDspUtils.addToGridBag(panel2, terminationBox, 4, 0);		
		MathDspUtils.addToGridBag(injectionSelectionPanel, panel2,0,0,2,1,0,0);
		

		
		MathDspUtils.addToGridBag(injectionSelectionPanel, channelGroupWizardPanel,1,1,1,1,1,1);
		// The extension port panel is shown only when a module value other than 0 is given.
		if(extPortModule != 0){
			MathDspUtils.addToGridBag(injectionSelectionPanel, extPortPanel,0,0,1,1,1,1);
			MathDspUtils.addToGridBag(injectionSelectionPanel, injectionPanelMain,0,1,1,1,1,1);
		}else{
			MathDspUtils.addToGridBag(injectionSelectionPanel, injectionPanelMain,0,1,1,1,1,1);
		}
		MathDspUtils.addToGridBag(injectionSelectionPanel, selectedChannelPanel,0,2,2,1,0,0);
		
		MathDspUtils.addToGridBag(this, injectionSelectionPanel,0,1,2,5,1,1);
	}
	
	/**
	 * Builds the manual editing area around the given main table: channel and group pickers, add,
	 * remove, clear, load and save.
	 */
	private JPanel createInjectionPanel(JTable injectionTable,
			int numberOfChannel) {
		JScrollPane injectionScollPane = new JScrollPane(injectionTable);
		injectionScollPane.setPreferredSize(new Dimension(180, 290));
		final DefaultTableModel model = (DefaultTableModel)injectionTable.getModel();
		JLabel injectPlusLabel = new JLabel("Inject+");
		
		Integer[] channelNumbers = new Integer[numberOfChannel];
		for(int i=0; i<channelNumbers.length; i++){
			channelNumbers[i] = i+1;
		}
		// Group numbers 1 to 128, matching the 128-row limit.
		Integer[] channelGroupNumbers = new Integer[128];
		for(int i=0; i<channelGroupNumbers.length; i++){
			channelGroupNumbers[i] = i+1;
		}
		JLabel injectGroupLabel = new JLabel("Group");
		groupBox = new JComboBox<Integer>(channelGroupNumbers);
		injectPlusBox = new JComboBox<Integer>(channelNumbers);
		injectPlusBox.setPreferredSize(new Dimension(50, 20));
		JLabel injectMinusLabel = new JLabel("Inject-");
		injectMinusBox = new JComboBox<Integer>(channelNumbers);
		injectMinusBox.setPreferredSize(new Dimension(50, 20));
		addButton = new JButton("add");
		addButton.setPreferredSize(new Dimension(100, 20));
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Adds one row after rejecting equal channels or a full table of 128 rows;
				// channelGroups is left unchanged.
				int injPlus = (int)injectPlusBox.getSelectedItem();
				int injMinus = (int)injectMinusBox.getSelectedItem();
				int group = (int)groupBox.getSelectedItem();
				if(injPlus == injMinus){
					JOptionPane.showMessageDialog(null, "<html>Invalid selection.<br>inject<sub>+</sub> = inject<sub>-</sub></html>", "Selction error", JOptionPane.ERROR_MESSAGE);
					return;
				}else if(model.getRowCount()==128){
					JOptionPane.showMessageDialog(null, "<html> Exceeding the maximum number of injections : 128 </html>","Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				model.addRow(new Integer[]{injPlus,injMinus,group});
			}
		});
		removeButton = new JButton("remove");
		removeButton.setPreferredSize(new Dimension(100, 20));
		removeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// JTable returns the selected rows in ascending order, so each earlier removal
				// shifts the next index down by one: selecting rows 2 and 5 removes row 2, then
				// row 4.
				int[] selectedRows = injectionTable.getSelectedRows();
				int rowRemoveCount = 0;
				for(int selectedRow : selectedRows){
					int selectedRowShifted = selectedRow - rowRemoveCount;
					model.removeRow(selectedRowShifted);
					rowRemoveCount++;
				}				
				// Afterwards the group list is rebuilt from what remains in the table.
				int[][] inj = new int[3][injectionTable.getRowCount()];
				for(int i=0; i<inj[0].length; i++){
					inj[0][i] = (int)injectionTable.getValueAt(i, 0);
					inj[1][i] = (int)injectionTable.getValueAt(i, 1);
					Object groupValue = injectionTable.getValueAt(i, 2);
					inj[2][i] = groupValue == null ? 0 : (int)groupValue;
				}
				
				channelGroups.removeAllElements();
				ChannelGroupConfig[] chGroups = buildChannelGroups(inj);
				for(int i=0; i<chGroups.length; i++){
					channelGroups.add(chGroups[i]);
				}
				
			}
		});
		clearButton = new JButton("clear");
		clearButton.setPreferredSize(new Dimension(100, 20));
		clearButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int rowCount = model.getRowCount();
				for(int i=0; i<rowCount; i++){
					model.removeRow(0);
				}
				channelGroups.removeAllElements();
			}
		});
		loadButton = new JButton("load");
		loadButton.setPreferredSize(new Dimension(65, 20));
		loadButton.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent event) {
				// Reads a file chosen by the user, replaces all rows and rebuilds the group list
				// from the file's groups.
				JFileChooser chooser = new JFileChooser(lastFile);
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int op = chooser.showOpenDialog(null);
				if(op != JFileChooser.APPROVE_OPTION){
					return;
				}
				
				lastFile = chooser.getSelectedFile();
				// loadInjectionFile returns null when reading fails; the table is then left as it is.
				int[][] inj = loadInjectionFile(chooser.getSelectedFile().toString());
				if(inj == null){
					JOptionPane.showMessageDialog(null, "The file could not be read.", "Load injection", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				while(model.getRowCount()>0){
					model.removeRow(0);
				}
				for(int i=0; i<inj[0].length; i++){//rows of group 0 are added without a group
					if(inj[2][i] == 0){
						// A two-cell row leaves the Group cell null, which the readers treat as
						// group 0.
						model.addRow(new Integer[]{inj[0][i],inj[1][i]});
					}else{
						model.addRow(new Integer[]{inj[0][i],inj[1][i],inj[2][i]});
					}					
					
				}
				channelGroups.removeAllElements();
				ChannelGroupConfig[] chGroups = buildChannelGroups(inj);
				for(int i=0; i<chGroups.length; i++){
					channelGroups.add(chGroups[i]);
				}
			}
		});
		saveButton = new JButton("save");
		saveButton.setPreferredSize(new Dimension(65, 20));
		saveButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Asks for a target file; an existing file needs a confirmation where No reopens
				// the dialog and Cancel or closing aborts. Then all rows are written, null groups
				// as 0.
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File(lastFile.getAbsolutePath()));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int op;
				
				do{
				op = chooser.showSaveDialog(null);					
					if(op != JFileChooser.APPROVE_OPTION){
						return;
					}else{
						if(chooser.getSelectedFile().exists()){
							op = JOptionPane.showConfirmDialog(null, "File already exist.\nOverwrite existing file?", "Overwrite file", JOptionPane.YES_NO_CANCEL_OPTION);
							// Yes is 0 and breaks out; No is 1, continue re-checks the loop
							// condition, and since 1 differs from APPROVE_OPTION the dialog opens
							// again.
							if(op != 0){
								if(op == 1){
									continue;
								}else{
									return;
								}
							}
						}
						break;
					}
				}while(op != JFileChooser.APPROVE_OPTION);
				
				int[][] inj = new int[3][model.getRowCount()];
				for(int i=0; i<model.getRowCount(); i++){
					inj[0][i] = (int)model.getValueAt(i, 0);
					inj[1][i] = (int)model.getValueAt(i, 1);
					Object valueAt = model.getValueAt(i, 2);
					if(valueAt == null){
						inj[2][i] =0;
					}else{
						inj[2][i] = (int)model.getValueAt(i, 2);
					}
				}
				saveInjectionFile(chooser.getSelectedFile(), inj);
				lastFile = chooser.getSelectedFile();
			}
		});
		JPanel injectionPanel = new JPanel(new GridBagLayout());
		injectionPanel.setBorder(BorderFactory.createTitledBorder("Current Injection Pattern"));
		MathDspUtils.addToGridBag(injectionPanel, injectionScollPane, 0,3,1,6,3.,1);
		MathDspUtils.addToGridBag(injectionPanel, injectPlusLabel, 1,2,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, injectPlusBox, 1,3,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, injectMinusLabel, 2,2,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, injectMinusBox, 2,3,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, injectGroupLabel, 3,2,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, groupBox, 3,3,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, addButton, 1, 4, 3, 1, 0, 0);
		MathDspUtils.addToGridBag(injectionPanel, removeButton, 1, 5, 3, 1, 0, 0);
		MathDspUtils.addToGridBag(injectionPanel, clearButton, 1, 6, 3, 1, 0, 0);
		MathDspUtils.addToGridBag(injectionPanel, loadButton, 1, 7, 3, 1, 0, 0,2,11);
		MathDspUtils.addToGridBag(injectionPanel, saveButton, 1, 8, 3, 1, 0, 0,2,11);
		return injectionPanel;
	}
	
	/**
	 * Lays out one check box per channel, 16 per row, all ticked, plus all, first half and second
	 * half boxes. The half boxes tick or untick their range and then sync, so the aggregate boxes
	 * always reflect the channel boxes.
	 */
	private JPanel createChannelSelectPanel(int cumberOfChannel) {		
		JPanel selectedChannelPanel = new JPanel(new GridBagLayout());
		selectedChannelPanel.setBorder(BorderFactory.createTitledBorder("Selected Measurement Channels"));
		// Sized by channelCount, which the constructor sets to the same value as the parameter.
		channelChecks = new JCheckBox[channelCount];
		int column = 0;
		int row = 0;
		for(int i=0; i<cumberOfChannel; i++){
			channelChecks[i] = new JCheckBox(Integer.toString(i+1));
			channelChecks[i].setSelected(true);
			MathDspUtils.addToGridBag(selectedChannelPanel, channelChecks[i], column++, row,1,1,0.75,0.75);
			if((i+1)%16 == 0){
				column = 0;
				row++;
			}
		}
		
		//add all settings
		final int rangeFirstHalf = cumberOfChannel/2;
		final int rangeSecondHalf = cumberOfChannel;
		allCheck = new JCheckBox("all");
		firstHalfCheck = new JCheckBox("1-"+String.valueOf(rangeFirstHalf));
		secondHalfCheck = new JCheckBox(String.valueOf(rangeFirstHalf+1)+"-"+String.valueOf(rangeSecondHalf));
		firstHalfCheck.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(firstHalfCheck.isSelected()){
					for(int i=0; i<rangeFirstHalf; i++){
						channelChecks[i].setSelected(true);
					}					
				}else{
					for(int i=0; i<rangeFirstHalf; i++){
						channelChecks[i].setSelected(false);
					}
				}				
				syncChannelCheckboxes();
			}
		}); 
		MathDspUtils.addToGridBag(selectedChannelPanel, firstHalfCheck, 1, 2, 1, 1, 0.75, 0.75);
		secondHalfCheck.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(secondHalfCheck.isSelected()){
					for(int i=rangeFirstHalf; i<rangeSecondHalf; i++){
						channelChecks[i].setSelected(true);
					}					
				}else{
					for(int i=rangeFirstHalf; i<rangeSecondHalf; i++){
						channelChecks[i].setSelected(false);
					}
				}
				syncChannelCheckboxes();
			}
		});
		MathDspUtils.addToGridBag(selectedChannelPanel, secondHalfCheck, 2, 2, 1, 1, 0.75, 0.75);
		allCheck.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(allCheck.isSelected()){
					for(int i=0; i<cumberOfChannel; i++){
						channelChecks[i].setSelected(true);
					}					
				}else{
					for(int i=0; i<cumberOfChannel; i++){
						channelChecks[i].setSelected(false);
					}
				}  
				syncChannelCheckboxes();
			}
		});
		MathDspUtils.addToGridBag(selectedChannelPanel, allCheck,0, 2, 1, 1, 0.75, 0.75);
		for(int i=0; i<channelChecks.length; i++){
			channelChecks[i].addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					syncChannelCheckboxes();	
				}
			});
		}
		// Sets the aggregate boxes to match the initially ticked channels.
		syncChannelCheckboxes();
		
		return selectedChannelPanel;
	}

	
	/**
	 * Builds the wizard: the pattern box, a read-only table of generated pairs and the Add Channel
	 * Group button. A pattern change, the Apply button and a change of the injection count all
	 * regenerate the pairs through applyExcitationPattern. Apply and count changes first read the
	 * ordered channels from the first channelBox entries of channelBoxArray and store them in
	 * channelGroup row 0. Add Channel Group copies the pairs into the main table under a new group
	 * number and records a matching config.
	 */
	private static JPanel createChannelGroupPanel(final int numberOfChannel,
			final int[] lastInjectionPlus, final int[] lastInjectionMinus,
			final JComboBox<String> comboxExcitationPattern,JButton applyChannelOrder,final JComboBox<Integer> channelBox,final JComboBox<Integer>[] channelBoxArray,final int[][] channelGroup,DefaultTableModel modelwithChannelGroup) {
		addGroupButton = new JButton("Add Channel Group");
		
		ItemListener itemListener;
		JPanel injectionPanel = new JPanel(new GridBagLayout());

		final DefaultTableModel model = new DefaultTableModel(new String[]{"Inject+","Inject-"},0){
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for(int i=0; i<lastInjectionMinus.length; i++){
			model.addRow(new Integer[]{lastInjectionPlus[i],lastInjectionMinus[i]});
		}
		groupTable = new JTable(model);
		groupTable.getInputMap().put(KeyStroke.getKeyStroke("DELETE"),"deleteRow");
		// Swing checks isEnabled before running a bound action, so the deletion runs there and
		// returning false keeps actionPerformed from being called.
		groupTable.getActionMap().put("deleteRow", new Action() {
			
			@Override
			public void setEnabled(boolean b) {
				
			}
			
			@Override
			public void removePropertyChangeListener(PropertyChangeListener listener) {
				
			}
			
			@Override
			public void putValue(String key, Object value) {
				
			}
			
			@Override
			public boolean isEnabled() {
				//deleting all selected rows
				while(groupTable.getSelectedRowCount()>0){
					model.removeRow(groupTable.getSelectedRow());
				}
				
				return false;
			}
			
			@Override
			public Object getValue(String key) {
				
				return null;
			}
			
			@Override
			public void addPropertyChangeListener(PropertyChangeListener listener) {
				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		JScrollPane injectionScollPane = new JScrollPane(groupTable);
		injectionScollPane.setPreferredSize(new Dimension(120, 290));
		injectionScollPane.setEnabled(false);
		groupTable.setEnabled(false);
		
		itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				int state = itemEvent.getStateChange();
		        if (state == ItemEvent.SELECTED) {
		        	applyExcitationPattern(numberOfChannel, groupTable, comboxExcitationPattern, channelGroup);
		        }
			}

		};
		comboxExcitationPattern.addItemListener(itemListener);		
		// Duplicate channels in the order are rejected through the set size: picking 3, 5, 3 gives
		// a set of 2 against 3 entries.
		applyChannelOrder.addActionListener((e)->{
				Set set = new HashSet();
				int[] subChannelsTmp = new int[(Integer) channelBox.getSelectedItem()];
				for(int i=0; i<subChannelsTmp.length; i++){
					subChannelsTmp[i] = (Integer) channelBoxArray[i].getSelectedItem();
					set.add(subChannelsTmp[i]);
				}
				if(set.size() != subChannelsTmp.length){
					JOptionPane.showMessageDialog(null, "<html> Channels must be selected only once </html>", "Channel ordering error", JOptionPane.ERROR_MESSAGE);
					return ;
				}
				
				if(comboxExcitationPattern.getSelectedIndex() == 6){
					JOptionPane.showMessageDialog(null, "<html> Select other injection pattern than <b>User-defined</b> </html>", "Channel ordering error", JOptionPane.ERROR_MESSAGE);
					return;	
				}
				
				channelGroup[0] = subChannelsTmp;
				applyExcitationPattern(numberOfChannel, groupTable, comboxExcitationPattern,channelGroup);
			});
		
		channelBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
			
			Set set = new HashSet();
			
			// Removing all items, as resetInjectionTable does, leaves no selection; the event is
			// then ignored.
			if(channelBox.getSelectedItem() == null){
				return;
			}

			int[] subChannelsTmp = new int[(Integer) channelBox.getSelectedItem()];
			for(int i=0; i<subChannelsTmp.length; i++){
				subChannelsTmp[i] = (Integer) channelBoxArray[i].getSelectedItem();
				set.add(subChannelsTmp[i]);
			}
			if(set.size() != subChannelsTmp.length){
				JOptionPane.showMessageDialog(null, "<html> Channels must be selected only once </html>", "Channel ordering error", JOptionPane.ERROR_MESSAGE);
				return ;
			}
			if(comboxExcitationPattern.getSelectedIndex() == 6){
				JOptionPane.showMessageDialog(null, "<html> Select other injection pattern than <b>User-defined</b> </html>", "Channel ordering error", JOptionPane.ERROR_MESSAGE);
				return;	
			}		
			channelGroup[0] = subChannelsTmp;
			applyExcitationPattern(numberOfChannel, groupTable, comboxExcitationPattern,channelGroup);
			}			
		});
		
		MathDspUtils.addToGridBag(injectionPanel, comboxExcitationPattern,0,0,1,1,0,0);
		MathDspUtils.addToGridBag(injectionPanel, injectionScollPane,0,1,2,6,0,1);
		MathDspUtils.addToGridBag(injectionPanel, addGroupButton, 0,7,1,1,0,0);
		
		
		// Appends the wizard pairs to the main table under a new group number and records the
		// order and pattern as a group config.
		addGroupButton.addActionListener((e)->{
			//total injection number must not exceed 128			
			if(modelwithChannelGroup.getRowCount()+model.getRowCount() > 128){
				JOptionPane.showMessageDialog(null, "<html> Exceeding the maximum number of injections : 128 </html>", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			DefaultTableModel modeltmp = (DefaultTableModel)groupTable.getModel();
			@SuppressWarnings("rawtypes")
			Vector data = modelwithChannelGroup.getDataVector();
			// New group number is the largest one in the main table plus 1, skipping null groups:
			// groups 1 and 3 give 4, an empty table gives 1.
			int ChGroupMax = 0;
			for(int i=0; i<data.size(); i++){
				@SuppressWarnings("rawtypes")
				Vector vec = (Vector)data.get(i);
				if(vec.get(2) == null){
					continue;
				}
				if(ChGroupMax < (int)vec.get(2)){
					ChGroupMax = (int) vec.get(2);
				}
			}
			int ChGroupNew = ChGroupMax+1;
			
			
			int[][] inj = new int[2][modeltmp.getRowCount()];
			for(int i=0; i<model.getRowCount(); i++){
				inj[0][i] = (int)modeltmp.getValueAt(i, 0);
				inj[1][i] = (int)modeltmp.getValueAt(i, 1);
				modelwithChannelGroup.addRow(new Integer[]{inj[0][i],inj[1][i],ChGroupNew});
			}
			// The order is read again from the channel boxes without a duplicate check and also
			// becomes the shared channel order.
			int[] subChannelsTmp = new int[(Integer) channelBox.getSelectedItem()];
			for(int i=0; i<subChannelsTmp.length; i++){
				subChannelsTmp[i] = (Integer) channelBoxArray[i].getSelectedItem();
			}
			ChannelGroupConfig chGroup = new ChannelGroupConfig(ChGroupNew, subChannelsTmp,comboxExcitationPattern.getSelectedIndex());
			channelGroups.add(chGroup);
			channelOrder = subChannelsTmp;
		});
		injectionPanel.setBorder(BorderFactory.createTitledBorder("Channel Group"));
		
		
		return injectionPanel;
	}
	
	
	/**
	 * Creates the channel ordering area and returns the injection count box that drives it. The
	 * count offers 8 to numberOfChannel, so numberOfChannel below 7 makes the array length
	 * negative. If the shared order is longer than the channel count the last count is selected,
	 * else the order's length; a length not in the list leaves 8 selected. Each channel box lists
	 * all channels and starts at its own position.
	 */
	public final JComboBox<Integer> createChannelOrderBox(int numberOfChannel,boolean isEditable){
		Integer[] channelNumbers = new Integer[numberOfChannel];
		for(int i=0; i<channelNumbers.length; i++){
			channelNumbers[i] = i+1;
		}
		final JPanel channelOrderPanelInternal = new JPanel(new GridBagLayout());		
		channelBoxes = new JComboBox[numberOfChannel];
		Integer[] injectionNumber = new Integer[numberOfChannel-8+1];
		for(int i=0; i<injectionNumber.length; i++){
			injectionNumber[i] = i+8;
		}
		injectionCountBox = new JComboBox<Integer>(injectionNumber);
		injectionCountBox.setPreferredSize(new Dimension(50, 20));
		if(numberOfChannel<channelOrder.length){
			injectionCountBox.setSelectedIndex(injectionCountBox.getItemCount()-1);
		}else{
			injectionCountBox.setSelectedItem(channelOrder.length);
		}
		injectionCountBox.setEnabled(isEditable);
		for(int i=0; i<numberOfChannel; i++){
			JComboBox channelBoxTmp = new JComboBox<Integer>(channelNumbers);
			channelBoxTmp.setPreferredSize(new Dimension(100, 20));
			channelBoxTmp.setSelectedIndex(i);
			channelBoxes[i] = channelBoxTmp;
			channelBoxTmp.setEnabled(isEditable);
			MathDspUtils.addToGridBag(channelOrderPanelInternal, channelBoxTmp, 0, i, 1, 1, 0, 0);
		}
		final JScrollPane channelOrderScroll = new JScrollPane(channelOrderPanelInternal);
		channelOrderScroll.setPreferredSize(new Dimension(120, 330));
		channelOrderScroll.setBorder(null);
		
		channelOrderPanel = new JPanel(new GridBagLayout());

		channelOrderPanel.setBorder(BorderFactory.createTitledBorder("Channel Ordering"));
		
		ItemListener itemListenerchannelBox = new ChannelOrderListener(this,channelOrderPanelInternal,channelNumbers,numberOfChannel);
		injectionCountBox.addItemListener(itemListenerchannelBox);
		MathDspUtils.addToGridBag(channelOrderPanel, new JLabel("Number of injections"), 0,0,1,1,0,0);
		MathDspUtils.addToGridBag(channelOrderPanel, injectionCountBox, 0,1,1,1,0,0);
		MathDspUtils.addToGridBag(channelOrderPanel, new JLabel("Inject+"), 0,2,1,1,0,0);
		MathDspUtils.addToGridBag(channelOrderPanel, channelOrderScroll, 0,3,2,1,0,5);
		
		return injectionCountBox;
		
	}
	
	/**
	 * Fills the given table from skip pattern 0 to 5, mapping each one-based pattern position
	 * through channelGroup row 0. With order {3, 1, 2}, pattern position 1 becomes channel 3 and
	 * position 2 becomes channel 1. A null order means 1..numberOfChannel. The table's row count
	 * is set to the pattern length, and the table is locked; index 6 only unlocks it.
	 */
	public static void applyExcitationPattern(int numberOfChannel,JTable injectionTable,JComboBox<String> comboxExcitationPattern,int[][] channelGroup){

		
		int[] channelOrder = channelGroup[0];
		
		int selectedIndex = comboxExcitationPattern.getSelectedIndex();
		
		if(selectedIndex < 6){//0 - 5
			int[][] currentExcitationSetting;
				
			if(channelOrder == null){
				channelOrder = new int[numberOfChannel];
				for(int i=0; i<numberOfChannel; i++){
					channelOrder[i] = i+1;
				}
			}
			
			currentExcitationSetting = MeasurementSetup3.createExcitationPattern(selectedIndex,channelOrder.length);			
			
			int[] injectionPlus = currentExcitationSetting[0];
			int[] injectionMinus = currentExcitationSetting[1];

			DefaultTableModel model  = (DefaultTableModel) injectionTable.getModel();
			model.setRowCount(injectionPlus.length);
			for(int i=0; i<injectionPlus.length; i++){
				injectionTable.setValueAt(channelOrder[injectionPlus[i]-1], i, 0);
				injectionTable.setValueAt(channelOrder[injectionMinus[i]-1], i, 1);
			}
			injectionTable.setEnabled(false);			
		
		}else if(selectedIndex == 6){//user selected
			injectionTable.setEnabled(true);			
		}
		
	}
	
	/**
	 * Reads lines of the form plus, tab, minus, with an optional tab and group; a missing group
	 * becomes 0. Returns {plus, minus, group}, a 3 by 0 array for an empty file, or null when
	 * opening or reading fails. Only IO errors are caught; a non-numeric field or a line without a
	 * tab throws to the caller.
	 */
	private static int[][] loadInjectionFile(String fileName) {
		int[][] inj = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
			Vector in = new Vector();
			Vector out = new Vector();
			Vector group = new Vector();
			String line = null;
			String[] tmp = null;
			while((line = reader.readLine()) != null){
				tmp = line.split("\t");
				in.addElement(Integer.parseInt(tmp[0]));
				out.addElement(Integer.parseInt(tmp[1]));
				if(tmp.length>2)
					group.addElement(Integer.parseInt(tmp[2]));
				else
					group.addElement(0);
			}
			reader.close();
			inj = new int[3][in.size()];
			for(int i=0; i<in.size(); i++){
				inj[0][i] = (int)in.get(i);
				inj[1][i] = (int)out.get(i);
				inj[2][i] = (int)group.get(i);
			}			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inj;
	}
	
	/**
	 * Writes one line per column of inj, as plus, tab, minus, tab, group, replacing any existing
	 * content. Write errors are only printed.
	 */
	private static void saveInjectionFile(File file, int[][] inj) {
		try {
			if(!file.exists()){
				file.createNewFile();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for(int i=0; i<inj[0].length; i++){
				writer.write(inj[0][i]+"\t"+inj[1][i]+"\t"+inj[2][i]);
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Reacts only to the mode box: it fires CHANNEL_CHANGED, shows the card named like the
		// mode and enables only the settings panel matching it.
		if(e.getSource() == modeBox){
			firePropertyChange( "CHANNEL_CHANGED", null, modeBox.getSelectedItem());
			
			CardLayout cl = (CardLayout)(cardPanel.getLayout());
			cl.show(cardPanel, modeBox.getSelectedItem().toString());
			this.extMuxSetting.setControlsEnabled(modeBox.getSelectedItem().equals("EXTMUX32")); 
			ecisSetting.setPortsEnabled(modeBox.getSelectedItem().equals("ECISadapter"));
			meaSetting.setControlsEnabled(modeBox.getSelectedItem().equals("MEA"));
			ext2Setting.setPortsEnabled(modeBox.getSelectedItem().equals("EXT2"));
		}
	}
	
	
	/**
	 * Returns the one-based numbers of ticked channels in ascending order, e.g. ticks on boxes 0
	 * and 2 give [1, 3].
	 */
	public final ArrayList<Integer> getMeasurementChannels(){
		ArrayList<Integer> measurementChannelList = new ArrayList<Integer>();
		for(int i=0; i<channelChecks.length; i++){
			if(channelChecks[i].isSelected()){
				measurementChannelList.add(i+1);
			}
		}
		return measurementChannelList;
	}
	
	/**
	 * Derives the all and half boxes from the channel boxes. With 32 channels and channel 20
	 * unticked, the first half stays ticked while the second half and all are cleared. setSelected
	 * fires no action events, so the listeners that call this do not run again.
	 */
	private void syncChannelCheckboxes(){
		boolean firstHalfSelected = true;
		boolean secondHalfSelected = true;
		int rangeFirstHalf = channelChecks.length / 2;
		for(int i=0; i<channelChecks.length; i++){
			if(i<rangeFirstHalf && !channelChecks[i].isSelected()){
				firstHalfSelected = false;
			}
			if(i>=rangeFirstHalf && !channelChecks[i].isSelected()){
				secondHalfSelected = false;
			}
		}
		
		if(firstHalfSelected){
			firstHalfCheck.setSelected(true);
		}else{
			firstHalfCheck.setSelected(false);
		}
		
		if(secondHalfSelected){
			secondHalfCheck.setSelected(true);
		}else{
			secondHalfCheck.setSelected(false);
		}
		
		if(firstHalfSelected && secondHalfSelected){
			allCheck.setSelected(true);
		}else{
			allCheck.setSelected(false);
		}		
	}
	
	/**
	 * Returns null for pattern index 6, otherwise the shared order last set by the constructor or
	 * by Add Channel Group.
	 */
	public final int[] getChannelOrder() {
		if(excitationPatternBox.getSelectedIndex() == 6)
			return null;
		else
			return channelOrder;
	}
	public final JPanel getChannelOrderPanel(){
		return channelOrderPanel;
	}
	/**
	 * Returns the shared group configs after attaching to each the indices of its rows in the main
	 * table, with null groups counted as 0. Every config's group must have at least one row in the
	 * table, since the row list for a missing group is null.
	 */
	public final ChannelGroupConfig[] getChannelGroups(){
		ChannelGroupConfig[] chG = new ChannelGroupConfig[channelGroups.size()];
		for(int i=0; i<chG.length; i++){
			chG[i] = channelGroups.get(i);
		}
		DefaultTableModel model = (DefaultTableModel)injectionTable.getModel();
		Map memoizeHashMap = new HashMap<>();
		int[][] inj = new int[3][model.getRowCount()];
		for(int i=0; i<model.getRowCount(); i++){
			inj[0][i] = (int)model.getValueAt(i, 0);
			inj[1][i] = (int)model.getValueAt(i, 1);
			Object valueAt = model.getValueAt(i, 2);
			if(valueAt == null){
				inj[2][i] =0;
			}else{
				inj[2][i] = (int)model.getValueAt(i, 2);
			}
			
			if(memoizeHashMap.containsKey(inj[2][i])){
				((Vector<Integer>)memoizeHashMap.get(inj[2][i])).add(i);
			}else{
				Vector<Integer> rows = new Vector<Integer>();
				rows.add(i);
				memoizeHashMap.put(inj[2][i], rows);
			}
		}
		
		for(int i=0; i<chG.length; i++){
			Vector<Integer> rows;
			ChannelGroupConfig chGroup = chG[i];
			rows = (Vector<Integer>)memoizeHashMap.get(chGroup.getGroup());
			
			int[] injectionTableRowIndex = new int[rows.size()];
			for(int k=0; k<injectionTableRowIndex.length; k++){
				injectionTableRowIndex[k] = rows.get(k);
			}
			
			chGroup.setInjectionRows(injectionTableRowIndex);
		}

		
		return chG;
	}
	
	/**
	 * Groups the columns of inj by group number and builds one config per group other than 0, in
	 * the HashMap's key order. The group's Inject+ channels become its order. The pattern index is
	 * k-1 for the last row k whose Inject+ equals the group's first Inject-, else -1. A group
	 * whose first row injects 5 to 7 with Inject+ reading 5, 6, 7 gets index 1.
	 */
	public static ChannelGroupConfig[] buildChannelGroups(int[][] inj){
		Map memoizeHashMap = new HashMap<>();
		for(int i=0; i<inj[0].length; i++){			
			if(memoizeHashMap.containsKey(inj[2][i])){
				((Vector<Integer>)memoizeHashMap.get(inj[2][i])).add(i);
			}else{
				Vector<Integer> rows = new Vector<Integer>();
				rows.add(i);
				memoizeHashMap.put(inj[2][i], rows);				
			}
		}
		
		int numOfGroup;
		// Group 0 holds ungrouped rows and gets no config, so it is left out of the count.
		if(memoizeHashMap.get(0) != null){
			numOfGroup = memoizeHashMap.size()-1;
		}else{
			numOfGroup = memoizeHashMap.size();
		}
		ChannelGroupConfig[] chGs = new ChannelGroupConfig[numOfGroup];
		if(numOfGroup == 0){
			return chGs;
		}
		Set groups = memoizeHashMap.keySet();
		int count = 0;
		for(Object group : groups){
			if((int)group == 0){
				continue;
			}
			Vector<Integer> rows = (Vector<Integer>)memoizeHashMap.get(group);
			int[] injectionTableRowIndex = new int[rows.size()];
			int[] channelOrder = new int[rows.size()];
			int[] injectMinus = new int[rows.size()];
			int currentExcitationPatternIndex = -1;
			for(int k=0; k<injectionTableRowIndex.length; k++){
				injectionTableRowIndex[k] = rows.get(k);
				channelOrder[k] = inj[0][rows.get(k)];
				injectMinus[k] = inj[1][rows.get(k)];			
				if(channelOrder[k] == inj[1][rows.get(0)]){
					currentExcitationPatternIndex = k-1;
				}
			}
					
			ChannelGroupConfig chGroup = new ChannelGroupConfig((int)group, channelOrder, currentExcitationPatternIndex);
			chGroup.setInjectionRows(injectionTableRowIndex);
			chGs[count] = chGroup;
			count++;			
		}
		return chGs;
	}
}
