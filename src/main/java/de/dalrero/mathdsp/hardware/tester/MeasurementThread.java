/*
 * Collects an EIT measurement configuration from a modal dialog and then streams device frames
 * into live plots on the calling worker thread. The dialog is pre-filled from the tester's stored
 * fields, and its values are parsed and range-checked before being written back to the tester.
 * They are then turned into a setup object that is applied to the device. A polling loop reads
 * frames from the device's queue and turns each frame into magnitude and phase samples, both per
 * channel and for each voltage pair in the table. The run ends when the owning toggle is released
 * or the burst count is reached, and every exit path, including a cancelled or rejected dialog,
 * deselects that toggle.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.Complex;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.TimeUnit;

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
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Worker thread that shows the EIT setup dialog, checks the entered values, stores them on the
 * tester, configures the device and streams incoming frames into two plot windows until the
 * toggle that started it is released or the burst count is reached.
 */
final class MeasurementThread extends Thread {
	/**
	 * Shared configuration and device holder: the dialog reads its defaults from these fields,
	 * writes the accepted values back, and all device commands go through it.
	 */
	final DeviceTester tester;
	/** The toggle that started this thread: it measures while that toggle is pressed. */
	final JToggleButton button;

	/**
	 * The name is passed to Thread; nothing runs until start() calls run(), which blocks on the
	 * dialog and then on the measurement loop.
	 */
	MeasurementThread(DeviceTester tester, String name, JToggleButton button){
		super(name);
		this.tester = tester;
		this.button = button;
	}

	/**
	 * Runs the whole sequence in this order: build the dialog, show it, validate the input, store
	 * the settings, create the plot windows, configure the device, then loop over frames until
	 * stopped.
	 */
	@Override
	public final void run() {

		JPanel panel,captionPanel;
		JLabel captionLabel;
		JPanel freqPanel,multiFreqPanel,singleFreqPanel,burstPanel;
		JLabel	ampUnitLabel,fminLabel,fmaxLabel,
				scaleLabel,frameRateLabel,frameRateUnitLabel,
				burstLabel,
				amplitudeLabel,
				fSingleLabel,fCountLabel;
		JTextField amplitudeField,frameRateField,burstField;
		JTextField fminField,fmaxField;
		JTextField fSingleField;
		JCheckBox activeGuardBox;
		JComboBox scaleBox;
		JComboBox multiSingleFreqBox;
		JSpinner fcountSpinner;
		// These seed the voltage table with one default row, voltage+ 1 and voltage- 2, so the
		// dialog opens with a usable pattern.
		int[] lastInjectionPlus = new int[]{1};
		int[] lastInjectionMinus= new int[]{2};
	/*
	 * Setup the freq. Panel
	 */
		panel = new JPanel(new GridBagLayout());
		captionPanel = new JPanel(new GridBagLayout());
		captionLabel = new JLabel("EIT Setup");
		captionLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC,25));
		captionPanel.add(captionLabel);


		freqPanel = new JPanel(new GridBagLayout());
		multiSingleFreqBox = new JComboBox(new String[]{"single frequency","multi frequency sweep"});

		frameRateLabel = new JLabel("<html>frame<sub>rate</sub></html>");
		frameRateUnitLabel = new JLabel("frames/s");
		// Each field starts from the tester's last stored value, so reopening the dialog shows the
		// previous accepted settings.
		frameRateField = new JTextField(Double.toString(tester.frameRate),5);
		frameRateField.setHorizontalAlignment(JTextField.RIGHT);
		amplitudeLabel = new JLabel("<html>amplitude</html>");
		ampUnitLabel = new JLabel("A");
		// SI-prefixed text is written here and read back with parseSiNumber after the dialog, so
		// the two formats must stay compatible.
		amplitudeField = new JTextField(MathDspUtils.formatSiPrefix(tester.amplitude),5);
		amplitudeField.setHorizontalAlignment(JTextField.RIGHT);
		burstLabel = new JLabel("<html>burstcount</html>");
		burstField = new JTextField(Integer.toString(tester.burstRepeat),5);
		new JLabel("<html>active guard</html>");
		activeGuardBox = new JCheckBox("",tester.activeGuard);
		burstField.setHorizontalAlignment(JTextField.RIGHT);

		fminLabel = new JLabel("<html>f<sub>min</sub> [Hz]</html>");
		fminLabel.setHorizontalAlignment(JLabel.CENTER);
		fminField = new JTextField(MathDspUtils.formatSiPrefix(tester.minFrequency),10);
		fminField.setHorizontalAlignment(JTextField.RIGHT);
		fmaxLabel = new JLabel("<html>f<sub>max</sub> [Hz]</html>");
		fmaxLabel.setHorizontalAlignment(JLabel.CENTER);
		fmaxField = new JTextField(MathDspUtils.formatSiPrefix(tester.maxFrequency),10);
		fmaxField.setHorizontalAlignment(JTextField.RIGHT);
		scaleLabel = new JLabel("<html>scale</html>");
		scaleLabel.setHorizontalAlignment(JTextField.RIGHT);
		scaleBox = new JComboBox(new String[]{"lin","log"});
		scaleBox.setSelectedIndex(tester.linLogMode);

		fSingleLabel = new JLabel("<html>f [Hz]</html>");
		fSingleLabel.setHorizontalAlignment(JLabel.CENTER);
		fSingleField = new JTextField(MathDspUtils.formatSiPrefix(tester.minFrequency),10);
		fSingleField.setHorizontalAlignment(JTextField.RIGHT);

		fCountLabel = new JLabel("<html>f<sub>count</sub></html>");
		fCountLabel.setHorizontalAlignment(JLabel.CENTER);
		// The spinner allows 1 to 128 sweep points in steps of 1, so a stored frequencyCount
		// outside that range is not a valid value.
		fcountSpinner = new JSpinner(new SpinnerNumberModel(1,1,128,1));
		fcountSpinner.setValue(tester.frequencyCount);

		MathDspUtils.addToGridBag(burstPanel = new JPanel(new GridBagLayout()),frameRateLabel,0,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(burstPanel,frameRateField,1,0,1,1,0.0,0.0,GridBagConstraints.NONE, GridBagConstraints.CENTER, new Insets(0,10,0,10));
		MathDspUtils.addToGridBag(burstPanel,frameRateUnitLabel,2,0,1,1,1.0,0.0);
		MathDspUtils.addToGridBag(burstPanel,burstLabel,0,1,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(burstPanel,burstField,1,1,1,1,0.0,0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, new Insets(0,10,0,10));
		MathDspUtils.addToGridBag(burstPanel,amplitudeLabel,0,2,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(burstPanel,amplitudeField,1,2,1,1,0.0,0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, new Insets(0,10,0,10));
		MathDspUtils.addToGridBag(burstPanel,ampUnitLabel,2,2,1,1,1.0,0.0);

		multiFreqPanel = new JPanel(new GridBagLayout());
		singleFreqPanel = new JPanel(new GridBagLayout());

		final JPanel freqTypePanel = new JPanel(new GridBagLayout());
		final JPanel freqTypeSelectPanel = new JPanel(new CardLayout());

		MathDspUtils.addToGridBag(multiFreqPanel, fminLabel, 0,0);
		MathDspUtils.addToGridBag(multiFreqPanel, fminField, 0,1);
		MathDspUtils.addToGridBag(multiFreqPanel, fmaxLabel, 1,0);
		MathDspUtils.addToGridBag(multiFreqPanel, fmaxField, 1,1);
		MathDspUtils.addToGridBag(multiFreqPanel, scaleLabel,2,0);
		MathDspUtils.addToGridBag(multiFreqPanel, scaleBox,  2,1);
		MathDspUtils.addToGridBag(multiFreqPanel, fCountLabel,  3,0);
		MathDspUtils.addToGridBag(multiFreqPanel, fcountSpinner,  3,1);

		MathDspUtils.addToGridBag(singleFreqPanel, fSingleLabel, 0,0);
		MathDspUtils.addToGridBag(singleFreqPanel, fSingleField, 0,1);

		freqTypeSelectPanel.add("single frequency", singleFreqPanel);
		freqTypeSelectPanel.add("multi frequency sweep", multiFreqPanel);
		// The card names equal the combo items, so the selected item string directly names the
		// card to show.
		multiSingleFreqBox.addActionListener(new ActionListener(){@Override public final void actionPerformed(ActionEvent e){
			((CardLayout)freqTypeSelectPanel.getLayout()).show(freqTypeSelectPanel, (String)multiSingleFreqBox.getSelectedItem());
		}});
		// Setting the index fires the listener above, which shows the matching card. The mode
		// follows the stored frequency count, for example a count of 3 selects the sweep card, and
		// the box is then locked so the user cannot switch modes.
		multiSingleFreqBox.setSelectedIndex((tester.frequencyCount>1)?1:0);
		multiSingleFreqBox.setEnabled(false);

		MathDspUtils.addToGridBag(freqTypePanel, multiSingleFreqBox,0,0,4,1,0.0,1.0,GridBagConstraints.NONE, GridBagConstraints.CENTER);
		MathDspUtils.addToGridBag(freqTypePanel, freqTypeSelectPanel,0,1,4,1,0.0,1.0,GridBagConstraints.NONE, GridBagConstraints.CENTER);

		MathDspUtils.addToGridBag(freqPanel, burstPanel, 0,0);
		MathDspUtils.addToGridBag(freqPanel, freqTypePanel, 0, 1);

	/*
	 * Setup  ExtensionPort Panel
	*/
		JPanel panelExtPort = new JPanel(new GridBagLayout());
		final JComboBox comboBoxExtensionPort = new JComboBox<>(new Integer[]{0,1,2,3});
		// Value 0 is shown as a disconnect entry, and values 1 to 3 are shown as output 0x1 to
		// 0x3. The stored Integer is unchanged and is read back later.
		comboBoxExtensionPort.setRenderer(new DefaultListCellRenderer(){@Override public final Component getListCellRendererComponent(JList<?> list,	Object value,	int index,	boolean isSelected,	boolean cellHasFocus){
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			if(((Integer)value)==0) label.setText("Disconnect channels");
			else label.setText("Connect channels to output 0x"+Integer.toHexString(((Integer)value)));
			return label;
		}});
		panelExtPort.setBorder(BorderFactory.createTitledBorder("ExtensionPort"));
		MathDspUtils.addToGridBag(panelExtPort, new JLabel("Channel"),0,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelExtPort, comboBoxExtensionPort,1,0,1,1,1.0,0.0,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER, new Insets(0,10,0,3));
	/*
	 * Setup Voltage measurement pattern Panel
	 */
		final JPanel panelVoltageMeasurePattern;
		final JComboBox voltagePlusBox,voltageMinusBox;
		final JButton addButton,clearButton;
		final JButton buttonLoadVoltPattern,buttonSaveVoltPattern;
		(panelVoltageMeasurePattern = new JPanel(new GridBagLayout())).setBorder(BorderFactory.createTitledBorder("Voltage-Difference"));
	/*
	 * Setup Injection measurement pattern Panel
	 */
		final JPanel panelInjectionPattern;
		final JComboBox comboBoxPlus,comboBoxMinus;
		(panelInjectionPattern = new JPanel(new GridBagLayout())).setBorder(BorderFactory.createTitledBorder("Injection"));
		// Channel numbers are one-based, from 1 to channelCount, and later code subtracts 1 to
		// index the spectra.
		final Integer[] channelItems = new Integer[DeviceTester.channelCount];
		for(int i = 0; i<channelItems.length;i++) channelItems[i] = i+1;
		JLabel labelInjectionPlus = new JLabel("<html>inject<sub>+</sub></html>");
		comboBoxPlus = new JComboBox<>(channelItems);
		comboBoxPlus.setPreferredSize(new Dimension(50, 20));
		JLabel labelInjectionMinus = new JLabel("<html>inject<sub>-</sub></html>");
		comboBoxMinus = new JComboBox<>(channelItems);
		comboBoxMinus.setPreferredSize(new Dimension(50, 20));
		// Index 1 holds channel 2, so the default injection pair is 1 and 2 and passes the check
		// that the two must differ.
		comboBoxMinus.setSelectedIndex(1);
		MathDspUtils.addToGridBag(panelInjectionPattern, labelInjectionPlus, 0,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelInjectionPattern, labelInjectionMinus,1,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelInjectionPattern, comboBoxPlus,0,1,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelInjectionPattern, comboBoxMinus,1,1,1,1,0.0,0.0);
		DefaultTableModel tableModel = new DefaultTableModel(new String[]{"Voltage+","Voltage-"},0){@Override public final boolean isCellEditable(int r, int c){return false;}};
		// One row is added per entry of the seed arrays, which here gives the single row 1 and 2.
		for(int i = 0;i<lastInjectionPlus.length;i++) tableModel.addRow(new Integer[]{lastInjectionPlus[i],lastInjectionMinus[i]});
		JTable voltageTable = new JTable(tableModel);
		// DELETE is bound to the table's own input map, so it works only while the table has
		// focus.
		voltageTable .getInputMap().put(KeyStroke.getKeyStroke("DELETE"),"deleteRow");
		voltageTable.getActionMap().put("deleteRow",new Action(){@Override public final void setEnabled(boolean b){}
			// The rows are removed inside isEnabled, which Swing queries when the key binding
			// fires. It removes selected rows until none remain, then returns false so
			// actionPerformed is not called.
			@Override public final boolean isEnabled(){while(voltageTable.getSelectedRowCount()>0) tableModel.removeRow(voltageTable.getSelectedRow());
			return false;}@Override public final Object getValue(String key){return null;}@Override public final void putValue(String key, Object value){}@Override
			public final void removePropertyChangeListener(PropertyChangeListener listener){}@Override public final void addPropertyChangeListener(PropertyChangeListener listener){}
			@Override public final void actionPerformed(ActionEvent e){}});
		JScrollPane paneScroll = new JScrollPane(voltageTable);
		paneScroll.setPreferredSize(new Dimension(80, 100));
		JLabel labelVoltagePlus = new JLabel("<html>voltage<sub>+</sub></html>");
		voltagePlusBox = new JComboBox<>(channelItems);
		voltagePlusBox.setPreferredSize(new Dimension(50, 20));
		JLabel labelVoltageMinus = new JLabel("<html>voltage<sub>-</sub></html>");
		voltageMinusBox = new JComboBox<>(channelItems);
		voltageMinusBox.setPreferredSize(new Dimension(50, 20));
		addButton = new JButton("add");
		addButton.setPreferredSize(new Dimension(100, 20));
		addButton.addActionListener(new ActionListener(){@Override public final void actionPerformed(ActionEvent e) {
			// This reads the two selected channels. A pair with equal channels is rejected with a
			// dialog and no row is added.
			int a = (Integer)voltagePlusBox.getSelectedItem();
			int b = (Integer)voltageMinusBox.getSelectedItem();
			if(a==b){
				JOptionPane.showMessageDialog(panel,"<html>Invalid selection.<br>voltage<sub>+</sub> = voltage<sub>-</sub></html>","Selction error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Once the table holds 128 rows, further adds are ignored without a message.
			if(tableModel.getRowCount()==128) return;
			tableModel.addRow(new Integer[]{a,b});
		}});
		clearButton = new JButton("clear");
		clearButton.setPreferredSize(new Dimension(100, 20));
		clearButton.addActionListener(new ActionListener(){@Override public final void actionPerformed(ActionEvent e) {
			while(tableModel.getRowCount()>0) tableModel.removeRow(0);
		}});
		buttonLoadVoltPattern = new JButton("load");
		buttonLoadVoltPattern.setPreferredSize(new Dimension(65, 20));
		// The load and save actions get the same table model, so a loaded pattern replaces or
		// extends exactly the rows the measurement later reads.
		buttonLoadVoltPattern.addActionListener(new VoltagePatternLoadAction(this, tableModel));
		buttonSaveVoltPattern = new JButton("save");
		buttonSaveVoltPattern.setPreferredSize(new Dimension(65, 20));
		buttonSaveVoltPattern.addActionListener(new VoltagePatternSaveAction(this, tableModel));
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, paneScroll, 0,0,1,5,5.0,0.0,GridBagConstraints.BOTH, GridBagConstraints.CENTER, new Insets(0,20,0,20));
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, labelVoltagePlus,1,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, voltagePlusBox,1,1,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, labelVoltageMinus,2,0,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, voltageMinusBox,2,1,1,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, addButton,1,2,2,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, clearButton,1,3,2,1,0.0,0.0);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, buttonLoadVoltPattern,1,4,1,1,0.0,0.0,GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);
		MathDspUtils.addToGridBag(panelVoltageMeasurePattern, buttonSaveVoltPattern,2,4,1,1,0.0,0.0,GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);

		JPanel autosaveTab = new JPanel(new GridBagLayout());
		final JCheckBox autoSaveBox = new JCheckBox("auto save");
		autoSaveBox.setSelected(tester.autoSave);
		final JTextField autoSaveDirectoryField = new JTextField(20);
		// The stored directory is shown as an absolute path, so a relative default resolves
		// against the working directory.
		autoSaveDirectoryField.setText(new File(tester.autoSaveDirectory).getAbsolutePath());
		autoSaveDirectoryField.setEnabled(autoSaveBox.isSelected());
		final JButton autoSaveSetDirectoryButton = new JButton("set");
		autoSaveSetDirectoryButton.setEnabled(autoSaveBox.isSelected());
		// The directory field and its button are enabled only while auto save is ticked, both at
		// creation and on every toggle.
		autoSaveBox.addActionListener(new ActionListener() {@Override public final void actionPerformed(ActionEvent e) {
			autoSaveDirectoryField.setEnabled(autoSaveBox.isSelected());
			autoSaveSetDirectoryButton.setEnabled(autoSaveBox.isSelected());
		}});
		autoSaveSetDirectoryButton.addActionListener(new ActionListener() { @Override public final void actionPerformed(ActionEvent arg0) {
			JFileChooser fileChooser = new JFileChooser();
			// The chooser opens in whatever directory the text field currently names, and a
			// cancelled chooser leaves the field unchanged.
			fileChooser.setCurrentDirectory(new File(autoSaveDirectoryField.getText()));
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);
			int open = fileChooser.showSaveDialog(autoSaveSetDirectoryButton);
			if (open != JFileChooser.APPROVE_OPTION) return;
			autoSaveDirectoryField.setText(fileChooser.getSelectedFile().toString());
		}});
		MathDspUtils.addToGridBag(autosaveTab, autoSaveBox,0,0);
		MathDspUtils.addToGridBag(autosaveTab, autoSaveDirectoryField,0,1);
		MathDspUtils.addToGridBag(autosaveTab, autoSaveSetDirectoryButton, 1, 1, 1, 1, 0, 1);
	/*
	 * Setup Debug Panel
	 */
		JPanel debugPanel;
		(debugPanel = new JPanel(new GridBagLayout())).setBorder(BorderFactory.createTitledBorder("Debug"));

	/*
	 * Place the panels in the main panel
	 */
		int y = 0;
		// Rows are stacked with an incrementing y, so when the extension port panel is left out,
		// the later panels move up one row.
		MathDspUtils.addToGridBag(panel,captionPanel,0,y++);
		MathDspUtils.addToGridBag(panel,freqPanel,0,y++);
		if(tester.extPortStatus!=0) MathDspUtils.addToGridBag(panel,panelExtPort,0,y++);
		MathDspUtils.addToGridBag(panel,panelInjectionPattern,0,y++);
		MathDspUtils.addToGridBag(panel,panelVoltageMeasurePattern,0,y++);
		MathDspUtils.addToGridBag(panel,autosaveTab,0,y);
		if(tester.debugMode)MathDspUtils.addToGridBag(panel,debugPanel,0,4);
		Object[] options = { "measure", "cancel" };
		int dialogOption;
		// Anything other than index 0 ("measure"), including closing the dialog, which returns -1,
		// releases the toggle and ends the thread.
		if ((dialogOption = JOptionPane.showOptionDialog(tester.frame,panel,"Measurement configuration for Monitoring",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0])) != 0){
			button.setSelected(false); return; }
		/*
		 * Check Input
		*/
		if(tableModel.getRowCount()==0) {
			// An empty voltage table is rejected, because the difference plots and the loop below
			// are driven by its rows.
			JOptionPane.showMessageDialog(panel, "No voltage measure pattern selected.","Selction error", JOptionPane.ERROR_MESSAGE);
			button.setSelected(false); return;
		}

		double frameRate,ampInAmpere,fMax,fMin;
		int scale,burstCount,fCount;
		boolean activeGuard;
		boolean autoSave;
		// Any exception in this block, whether from an unparsable number such as "abc" or from
		// creating directories, leads to the same "Could not parse values" message and releases
		// the toggle.
		try{
			frameRate = Double.parseDouble(frameRateField.getText());
			ampInAmpere = MathDspUtils.parseSiNumber(amplitudeField.getText());
			burstCount	= Integer.parseInt(burstField.getText());

			activeGuard	= activeGuardBox.isSelected();

			// In single mode one frequency serves as both bounds, with linear scale and one point.
			// For example, 10k gives fMin = fMax = 10000, scale 0 and fCount 1.
			if(multiSingleFreqBox.getSelectedIndex()==0){
				fMin = fMax = MathDspUtils.parseSiNumber(fSingleField.getText());
				scale = 0;
				fCount = 1;
			} else {
				fMin = MathDspUtils.parseSiNumber(fminField.getText());
				fMax = MathDspUtils.parseSiNumber(fmaxField.getText());
				scale = scaleBox.getSelectedIndex();
				fCount = (Integer)fcountSpinner.getValue();
			}
			// A new run folder is created under the chosen directory, named after the current date
			// and time with colons replaced by dots.
			if(autoSave = autoSaveBox.isSelected()){
				File file;
				if(!(file = new File(autoSaveDirectoryField.getText())).exists()) file.mkdirs();
				String path = autoSaveDirectoryField.getText();
				// The run folder is joined with the platform's own separator.
				if(!path.endsWith(File.separator)) path += File.separator;
				path += MathDspUtils.formatDateTime(System.currentTimeMillis()).replaceAll(":","."); int i=1;
				file = new File(path);
				// On a name clash a counter suffix is appended to the path built so far. A second
				// clash adds another, giving name(1)(2).
				while(file.exists()) {
					path += "("+(i++)+")";
					file = new File(path);
				}
				file.mkdirs();
			}
		}catch (Exception e1){
			JOptionPane.showMessageDialog(tester.frame, "Could not parse values.","Selction error", JOptionPane.ERROR_MESSAGE);
			button.setSelected(false); return;
		}if(fMin>10000000||fMax>10000000||fMin<100||fMax<100){
			JOptionPane.showMessageDialog(tester.frame, "Freqeuncy is out of range.","Selction error", JOptionPane.ERROR_MESSAGE);
			button.setSelected(false); return;
		}
		// The amplitude must lie between 1e-7 A and 0.01 A inclusive, so 0.02 A or 5e-8 A is
		// rejected.
		if(ampInAmpere>0.01||ampInAmpere<0.0000001){
			JOptionPane.showMessageDialog(tester.frame, "Amplitude is out of range.","Selction error", JOptionPane.ERROR_MESSAGE);
			button.setSelected(false); return;
		}

		/*
		 * Store settings
		 */

		tester.amplitude = ampInAmpere;
		tester.maxFrequency  = fMax;
		tester.minFrequency  = fMin;
		tester.frameRate = frameRate;
		tester.burstRepeat = burstCount;
		tester.linLogMode  = scale;
		tester.frequencyCount  = fCount;
		tester.activeGuard = activeGuard;
		tester.autoSave = autoSave;
		// The tester keeps the chosen base directory, not the timestamped run folder created
		// above.
		tester.autoSaveDirectory = autoSaveDirectoryField.getText();

		// Single-element arrays hold the one injection pair. The check below runs after the
		// settings have already been written to the tester.
		final int[] injectionPlus	= new int[]{(Integer)comboBoxPlus.getSelectedItem()};
		final int[] injectionMinus = new int[]{(Integer)comboBoxMinus.getSelectedItem()};

		for(int i = 0; i < injectionPlus.length; i++) {
			if(injectionPlus[i]==injectionMinus[i]) {
				JOptionPane.showMessageDialog(tester.frame, "Injection+ and injection- should not be the same","Selction error", JOptionPane.ERROR_MESSAGE);
				button.setSelected(false); return;
			}
		}
		lastInjectionPlus  = injectionPlus.clone();
		lastInjectionMinus = injectionMinus.clone();
		tester.injectionPlus = injectionPlus;
		tester.injectionMinus = injectionMinus;
		if(scale==0) MathUtil.linspace(fMin, fMax, fCount);
		else MathUtil.logspace(fMin, fMax, fCount);
		int extPortChannel = 0;
		// The extension port channel is read only when the port panel was shown. Otherwise 0 is
		// applied.
		if(tester.extPortStatus!=0) extPortChannel = (Integer)comboBoxExtensionPort.getSelectedItem();
		final double[] 	fexcitaion		= {fMin};
		final double[] fSample	= {479166.666666};
		final int[]   sampleCount 		= {41000};
		/*
		 * Print info message to output
		 */
		System.out.println("fExcitation : "+fexcitaion[0]);
		System.out.println("fSample : "+fSample[0]);
		System.out.println("sampleCount : "+sampleCount[0]);
		/*
		 * Create plotter elements
		 */
			//--Plotter elements for raw input voltages
				Signal[] signalsRawVolt			= new Signal[DeviceTester.channelCount];
			//--- Plotter elements for raw voltage differences between channels
				Signal[] signalsVoltDiff		= new Signal[voltageTable.getRowCount()];
				//--- Plotter elements for raw phase voltages
				Signal[] signalsRawVoltPhase	= new Signal[DeviceTester.channelCount];
				//--- Plotter elements for phase voltage differences between channels
				Signal[] signalsVoltDiffPhase	= new Signal[voltageTable.getRowCount()];
		/*
		 * Setup plotter elements
		 */
				for(int i = 0; i < signalsRawVolt.length; i++){
					// Each channel gets one magnitude signal and one phase signal. Both are named
					// ChannelN with one-based N and go into separate plotters.
					signalsRawVolt[i] = new Signal("Channel"+(i+1));
					signalsRawVolt[i].setBufferSize(3000);
					signalsRawVoltPhase[i] = new Signal("Channel"+(i+1));
					signalsRawVoltPhase[i].setBufferSize(3000);
					}
				for(int i = 0; i < signalsVoltDiff.length; i++){
					// Difference signals are named after their table row. For example, row
					// voltage+ 3 and voltage- 5 becomes "3-5".
					signalsVoltDiff[i] = new Signal(((Integer)voltageTable.getValueAt(i, 0))+"-"+(Integer)voltageTable.getValueAt(i, 1));
					signalsVoltDiff[i].setBufferSize(3000);
					signalsVoltDiffPhase[i] = new Signal(((Integer)voltageTable.getValueAt(i, 0))+"-"+(Integer)voltageTable.getValueAt(i, 1));
					signalsVoltDiffPhase[i].setBufferSize(3000);
				}

				// addEmptyPlotter adds a second plotter, so indices 0 (magnitude) and 1 (phase)
				// are both valid for the caption calls that follow.
				PlotWindow pw = new PlotWindow();
				pw.getActivePlotter().setAutoScale(true);
				pw.setTitle("Raw voltages over time");
				pw.addEmptyPlotter();
				pw.showWindow();
				((Plotter)pw.getPlotters().get(0)).setCaption("Raw Voltage (Abs)");
				((Plotter)pw.getPlotters().get(0)).setXAxisLabel("time (s)");
				((Plotter)pw.getPlotters().get(0)).setYAxisLabel("volt (V)");
				((Plotter)pw.getPlotters().get(1)).setCaption("Raw Voltage (Phase)");
				((Plotter)pw.getPlotters().get(1)).setXAxisLabel("time (s)");
				((Plotter)pw.getPlotters().get(1)).setYAxisLabel("degree");
				for(int i = 0; i < signalsRawVolt.length; i++){
					// Registering every signal once links it to its plotter. Later addSample calls
					// and a repaint then update the display without registering again.
					pw.updateSignal(0,signalsRawVolt[i]);
					pw.updateSignal(1,signalsRawVoltPhase[i]);
				}

				PlotWindow pwDiff = new PlotWindow();
				pwDiff.getActivePlotter().setAutoScale(true);
				pwDiff.setTitle("Difference Plotter");
				pwDiff.addEmptyPlotter();
				pwDiff.showWindow();
				// The same pattern applies to the difference window: plotter 0 gets magnitudes and
				// plotter 1 gets phases, one signal per table row.
				for(int i = 0; i < signalsVoltDiff.length; i++){
					pwDiff.updateSignal(0,signalsVoltDiff[i]);
					pwDiff.updateSignal(1,signalsVoltDiffPhase[i]);
				}
				((Plotter)pwDiff.getPlotters().get(0)).setCaption("Voltage Difference (Abs)");
				((Plotter)pwDiff.getPlotters().get(0)).setXAxisLabel("time (s)");
				((Plotter)pwDiff.getPlotters().get(0)).setYAxisLabel("volt (V)");
				((Plotter)pwDiff.getPlotters().get(1)).setCaption("Voltage Difference (Phase)");
				((Plotter)pwDiff.getPlotters().get(1)).setXAxisLabel("time (s)");
				((Plotter)pwDiff.getPlotters().get(1)).setYAxisLabel("degree");
		/*
		 * Run measurement
		 */
				final int[][] injection = new int[][]{injectionPlus,injectionMinus};
				// Counts processed frames for the burst limit below.
				int burstCounter 		= 0;
				// The x axis is measured from this moment, not from the first frame's timestamp.
				long timeStampStart 	= System.currentTimeMillis();
				// The setup takes the amplitude in milliamperes. For example, 0.0005 A becomes
				// 0.5.
				double ampInMilliAmpere = ampInAmpere*1000;
				System.out.println("ampInMilliAmpere : "+ampInMilliAmpere);
				MeasurementSetup3 measurementSetup = tester.createSetup(fMin,
															   fMax,
															   fCount,
															   scale,
															   burstCount,
															   frameRate,
															   ampInMilliAmpere,
															   injection,EitDevice.SETTING_ONE
															   );
				measurementSetup.setExtPortChannel(extPortChannel);
				// The setup is applied through the tester and then handed to the device object,
				// after its cached replies are cleared.
				tester.applySetup(measurementSetup);
				// clear the device reply caches before configuring
				tester.eitDevice.clearDeviceInfo();
				tester.eitDevice.clearStatusInfo();
				tester.eitDevice.clearStatusValues();
				// Frames left in the queue are drained after this call and before the start
				// command, so the loop sees only frames from this run.
				tester.eitDevice.setSetup(measurementSetup);
				while(tester.eitDevice.getFrameQueueSize()!=0) tester.eitDevice.pollFrameQueue();
				tester.send(tester.eitDevice.buildMeasureStartCommand(true));
				// The loop is driven by the toggle state, which the UI can change at any time.
				// When the queue is empty it waits 10 ms and polls again.
				while(button.isSelected()){

					EitData[] eitData;
					if((eitData = tester.eitDevice.pollFrameQueue())==null){
						try {
							TimeUnit.MILLISECONDS.sleep(10) ;
						} catch (InterruptedException e1) { }
						continue;
					}
					// Only the first element of each polled array is used.
					EitData newData = eitData[0];
					// The toggle is re-checked after a frame arrives, so a release while waiting
					// sends the stop command without plotting that frame.
					if(!button.isSelected()) {
						tester.send(tester.eitDevice.buildMeasureStartCommand(false));
						break;
					}
			/*
			 * Load data object
			 */

					long timeStamp = newData.getTimeStamp();
					// Only the first row of spectra and the first phasor of each channel's
					// spectrum are plotted.
					FrequencySpectrum[][] spectra = newData.getSpecs();
			/*
			 * Split data
			 */
					for(int i = 0; i < signalsRawVolt.length; i++){
						// Elapsed time is the millisecond difference scaled by 0.001. For example,
						// a frame stamped 2500 ms after the start is plotted at 2.5 s.
						signalsRawVolt[i]     .addSample((timeStamp-timeStampStart)*0.001, spectra[0][i].phasors[0].getAbs());
						signalsRawVoltPhase[i].addSample((timeStamp-timeStampStart)*0.001, spectra[0][i].phasors[0].phase());
					}
					for(int i = 0; i < signalsVoltDiff.length; i++){
						// Table cells are read again on every frame. The one-based channels are
						// shifted to zero-based spectrum indices, so row 3-5 uses indices 2 and 4.
						int c1 = (Integer)voltageTable.getValueAt(i, 0), c2 = (Integer)voltageTable.getValueAt(i, 1);
						// The complex difference is taken before the magnitude and phase are
						// computed, so it is a phasor difference, not a difference of magnitudes.
						Complex serialComplex = spectra[0][c1-1].phasors[0].subtract(spectra[0][c2-1].phasors[0]);
						signalsVoltDiff[i]     .addSample((timeStamp-timeStampStart)*0.001, serialComplex.getAbs());
						signalsVoltDiffPhase[i].addSample((timeStamp-timeStampStart)*0.001, serialComplex.phase());
					}
					// Both windows are repainted once per frame, after all samples for that frame
					// have been added.
					pw.repaint();
					pwDiff.repaint();
			/*
			 * Manage and finish burst
			 */
					burstCounter++;
					// A burst count of 0 means no limit. For example, a count of 5 ends the loop
					// right after the fifth frame is plotted.
					if(burstCount!=0&&burstCounter==burstCount) break;
				}
				System.out.println("Amplitude = "+ampInAmpere);
				// The stop command is sent on every loop exit. After an in-loop release it is sent
				// a second time.
				tester.send(tester.eitDevice.buildMeasureStartCommand(false));
				// Deselecting here releases the toggle when the burst limit ends the run, so the
				// UI matches the stopped state.
				button.setSelected(false);}}
