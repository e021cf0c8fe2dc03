/*
 * Runs a list of potentiostat measurement setups on a background thread. For each setup it opens a
 * status window with one tab and one table per active module, plus a shared four-plot window for
 * the selected channel. run() sizes per-module, per-channel arrays from each setup's channel masks
 * and writes the setup and empty data matrices to autosave folders. It then starts a
 * PageStatStreamer, waits until the streamer reports measuring, and polls takeData() to append
 * samples, update tables, progress bars and logs, and store impedance spectra. The table selection
 * listener reads the same arrays and records selectedSlot and selectedChannel, which the polling
 * loop uses to extend the live plot. Every exit path goes through finishMeasurement(), which waits
 * on the streamer state and restores the device view's controls.
 */
package de.dalrero.javagui.measurement;

import de.dalrero.javagui.gui.LayoutChooser;
import de.dalrero.javagui.gui.MeasurementPanel2;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.streamer.MeasurementThread;
import de.dalrero.javagui.streamer.PageStatStreamer;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A Thread whose run() drives the whole measurement; the constructor only stores the controller
 * and setups, so nothing touches the device or the GUI until start() is called.
 */
final class SelectionGroupFrame extends Thread {

	private PlotterWindow	plotFrame;

	/**
	 * One table per active module slot, indexed like moduleIndices; package-visible and read by
	 * the selection listener to find which table fired an event.
	 */
	JTable[]	tables;

	private JTextArea[]	statusAreas;

	private JProgressBar[]	progressBars;

	/**
	 * Recorded data per slot and per table row, each a six-column matrix of time, step, voltage,
	 * current, charge and energy.
	 */
	private Matrix[][]	dataMatrices;

	/**
	 * Description text per slot and row: setup name, start time, one CSV line per expanded step,
	 * then appended compliance messages; it is copied into the matching matrix description each
	 * time it grows.
	 */
	private String[][]	comments;

	/**
	 * Maps a device module index to its position in moduleIndices; it is sized by the device
	 * count, so entries of inactive modules stay 0.
	 */
	private int[]	slotByModule;

	private int[]	moduleIndices;

	/**
	 * Per slot, a 16-entry lookup from 0-based channel number to table row; only entries of
	 * channels set in the mask are meaningful.
	 */
	private int[][]	channelSlotIndex;

	/**
	 * Per slot, the 0-based channel number shown in each table row, in ascending channel order.
	 */
	int[][]	channelNumbers;

	/**
	 * Slot and row of the channel chosen in a table, or -1 before any selection; the data loop
	 * appends live samples to the plot only for this pair.
	 */
	private int	selectedSlot;

	private int	selectedChannel;

	/**
	 * Plot series for the selected channel; their names and data are replaced on each selection
	 * and extended sample by sample while that channel keeps running.
	 */
	private Signal	currentSeries;

	private Signal	voltageSeries;

	private Signal	chargeSeries;

	private Signal	energySeries;

	private JInternalFrame	resultFrame;

	/**
	 * Streamer of the current setup; finishMeasurement() waits on its state only when it is not
	 * null.
	 */
	private MeasurementThread	acquisition;

	/**
	 * Elements are cast to MeasurementSetup5; a null array makes run() finish at once.
	 */
	private Object[]	setups;

	final MainController	controller;


	/**
	 * The title becomes the thread name.
	 */
	SelectionGroupFrame(MainController controller, String title, Object[] setups) {
		super(title);
		this.controller = controller;
		this.setups = setups;
	}


	public final void run() {
		// With no setups nothing is started, but finishMeasurement() still runs so the toggle and
		// buttons are reset.
		if (setups == null) {
			finishMeasurement();
			return;
		}
		((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getCompensateButton().setEnabled(false);
		((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getResetCompensationButton().setEnabled(false);
		//start new stat recording
		boolean isAutoSave = this.controller.getAutoSaveFlags()[0] || this.controller.getAutoSaveFlags()[1];
		// If an enabled autosave target has an empty directory, the user is asked for one before
		// any setup starts; flag 0 and flag 1 each have their own directory.
		if (this.controller.getAutoSaveFlags()[0] && this.controller.getSaveDirectories()[0].equals("")) //if dir for autosave is not set
			this.controller.chooseDirectory(0);
		if (this.controller.getAutoSaveFlags()[1] && this.controller.getSaveDirectories()[1].equals("")) //if dir for autosave is not set
			this.controller.chooseDirectory(1);
		int option;
		boolean loopSetups = false;
		// The loop question is asked only for two or more setups: Cancel ends the run, Yes makes
		// the setup loop restart at the first setup after the last one, and No runs each setup
		// once.
		if (this.setups.length > 1) { //check if setups should be repeated
			if ((option = JOptionPane.showConfirmDialog(this.controller.getMainWindow(), "Loop setups?", "Measurement option", JOptionPane.YES_NO_CANCEL_OPTION))
					== JOptionPane.CANCEL_OPTION) {
				finishMeasurement();
				return;
			}
			if (option == JOptionPane.YES_OPTION)
				loopSetups = true;
		}
		//reset output
		this.selectedSlot = -1;
		this.selectedChannel = -1;
		// A fresh plot window holds four series in slots 0 to 3: current, voltage, charge and
		// energy, all against time in ms. The selection listener and the data loop refer to the
		// plotters by these indices.
		this.plotFrame = new PlotterWindow(this.controller); //reset plotter
		this.plotFrame.close();
		this.plotFrame.clearPlotter();
		this.plotFrame.clearPlotter();
		this.plotFrame.clearPlotter();
		this.currentSeries = new Signal("Current");
		this.currentSeries.setLabels("Time[ms]", "I[A]");
		this.voltageSeries = new Signal("Voltage");
		this.voltageSeries.setLabels("Time[ms]", "U[V]");
		this.chargeSeries = new Signal("Charge");
		this.chargeSeries.setLabels("Time[ms]", "Q[C]");
		this.energySeries = new Signal("Energy");
		this.energySeries.setLabels("Time[ms]", "E[J]");
		this.plotFrame.addSignalAt(0, this.currentSeries);
		this.plotFrame.addSignalAt(1, this.voltageSeries);
		this.plotFrame.addSignalAt(2, this.chargeSeries);
		this.plotFrame.addSignalAt(3, this.energySeries);
		this.plotFrame.getInternalFrame().addInternalFrameListener(new ClearSelectionOnCloseListener(this));
		((Plotter) this.plotFrame.getPlotters().get(0)).setXAxisLabel("Time");
		((Plotter) this.plotFrame.getPlotters().get(0)).setYAxisLabel("I[A]");
		((Plotter) this.plotFrame.getPlotters().get(0)).setCaption("Current");
		((Plotter) this.plotFrame.getPlotters().get(0)).setXAxisTime(true);
		((Plotter) this.plotFrame.getPlotters().get(1)).setXAxisLabel("Time");
		((Plotter) this.plotFrame.getPlotters().get(1)).setYAxisLabel("U[V]");
		((Plotter) this.plotFrame.getPlotters().get(1)).setCaption("Voltage");
		((Plotter) this.plotFrame.getPlotters().get(1)).setXAxisTime(true);
		((Plotter) this.plotFrame.getPlotters().get(2)).setXAxisLabel("Time");
		((Plotter) this.plotFrame.getPlotters().get(2)).setYAxisLabel("Q[C]");
		((Plotter) this.plotFrame.getPlotters().get(2)).setCaption("Charge");
		((Plotter) this.plotFrame.getPlotters().get(2)).setXAxisTime(true);
		((Plotter) this.plotFrame.getPlotters().get(3)).setXAxisLabel("Time");
		((Plotter) this.plotFrame.getPlotters().get(3)).setYAxisLabel("E[J]");
		((Plotter) this.plotFrame.getPlotters().get(3)).setCaption("Energy");
		((Plotter) this.plotFrame.getPlotters().get(3)).setXAxisTime(true);
		// Renderer shared by every table: rows alternate light gray and gray, the selected row
		// uses the lime color, and column 1 turns the integer mode code into text.
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {

			public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// The super call supplies the default label and text, which are then recolored and
				// realigned.
				final JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column); //set defaults

				if (!isSelected) {
					if (row % 2 != 0)
						l.setBackground(Color.LIGHT_GRAY);
					else
						l.setBackground(Color.GRAY);
				}
				else
					l.setBackground(PlotData.limeColor());
				l.setForeground(Color.BLACK); //set mode
				// Mode codes: 0 no control, 1 galvanostat, 2 potentiostat, -1 initializing (the
				// value of new rows), -2 blank (set when a channel reports it is done); any other
				// value keeps the default text.
				if (column == 1) {
					l.setHorizontalAlignment(SwingConstants.CENTER);
					if (value == null)
						return l;
					else if (((Integer) value).intValue() == 0)
						l.setText("No Ctrl");
					else if (((Integer) value).intValue() == 2)
						l.setText("Potentiostat");
					else if (((Integer) value).intValue() == 1)
						l.setText("Galvanostat");
					else if (((Integer) value).intValue() == -1)
						l.setText("Initializing");
					else if (((Integer) value).intValue() == -2)
						l.setText("");
				}
				else { //align to right when displaying values
					// Columns 3 and 4 hold the formatted voltage and current strings.
					if (column == 3 || column == 4)
						l.setHorizontalAlignment(SwingConstants.RIGHT);
					else
						l.setHorizontalAlignment(SwingConstants.CENTER);
				}

				return l;
			}
		};
		// One listener is shared by all tables of the current setup, so it identifies the table by
		// comparing the event source with each table's selection model.
		final ListSelectionListener selectionListener = new ListSelectionListener() {
			private SelectionGroupFrame	owner;

			{
				this.owner = SelectionGroupFrame.this;
			}


			public final void valueChanged(ListSelectionEvent e) {
				// Intermediate events are ignored while the selection is still changing, so the
				// plot is rebuilt once per click.
				if (e.getValueIsAdjusting()) //if value is changing
					return;
				int slotIndex = -1;
				for (int i = 0; i < this.owner.tables.length; i++) { //get what table was selected
					if (e.getSource() == this.owner.tables[i].getSelectionModel()) {
						slotIndex = i;
						break;
					}
				}
				if (slotIndex == -1) //if table is not found
					return;
				int channel;
				// A row of -1 means the selection was cleared.
				if ((channel = this.owner.tables[slotIndex].getSelectedRow()) == -1) //if a blank line was selected when clicking on list
					return;
				// Example: the slot for module index 2 with a row showing channel 4 (0-based 3)
				// gives the name "Current M3_4". Each series takes matrix column 0 (time) as x and
				// column 3 current, 2 voltage, 4 charge or 5 energy as y, so all data recorded so
				// far is shown at once.
				this.owner.currentSeries.setName("Current M" + (this.owner.moduleIndices[slotIndex] + 1) + "_" + (this.owner.channelNumbers[slotIndex][channel] + 1));
				this.owner.currentSeries.setData(this.owner.dataMatrices[slotIndex][channel].getColumn(0),
						this.owner.dataMatrices[slotIndex][channel].getColumn(3)); //set values in plot
				this.owner.voltageSeries.setName("Voltage M" + (this.owner.moduleIndices[slotIndex] + 1) + "_" + (this.owner.channelNumbers[slotIndex][channel] + 1));
				this.owner.voltageSeries.setData(this.owner.dataMatrices[slotIndex][channel].getColumn(0),
						this.owner.dataMatrices[slotIndex][channel].getColumn(2)); //set values in plot
				this.owner.chargeSeries.setName("Charge M" + (this.owner.moduleIndices[slotIndex] + 1) + "_" + (this.owner.channelNumbers[slotIndex][channel] + 1));
				this.owner.chargeSeries.setData(this.owner.dataMatrices[slotIndex][channel].getColumn(0),
						this.owner.dataMatrices[slotIndex][channel].getColumn(4)); //set values in plot
				this.owner.energySeries.setName("Energy M" + (this.owner.moduleIndices[slotIndex] + 1) + "_" + (this.owner.channelNumbers[slotIndex][channel] + 1));
				this.owner.energySeries.setData(this.owner.dataMatrices[slotIndex][channel].getColumn(0),
						this.owner.dataMatrices[slotIndex][channel].getColumn(5)); //set values in plot
				((Plotter) this.owner.plotFrame.getPlotters().get(0)).setCaption(this.owner.currentSeries.getName());
				((Plotter) this.owner.plotFrame.getPlotters().get(1)).setCaption(this.owner.voltageSeries.getName());
				((Plotter) this.owner.plotFrame.getPlotters().get(2)).setCaption(this.owner.chargeSeries.getName());
				((Plotter) this.owner.plotFrame.getPlotters().get(3)).setCaption(this.owner.energySeries.getName());
				// Closing the plot window only hides it, so it is re-added to the desktop and
				// brought to the front when a new channel is picked.
				if (!this.owner.plotFrame.getInternalFrame().isVisible()) { //if window is closed reopen it
					this.owner.plotFrame.getInternalFrame().setVisible(true);
					this.owner.controller.getMainWindow().getDesktop().add(this.owner.plotFrame.getInternalFrame());
					this.owner.plotFrame.getInternalFrame().toFront();
				}
				this.owner.plotFrame.setTitle("Module " + (this.owner.moduleIndices[slotIndex] + 1) + " | Channel " + (this.owner.channelNumbers[slotIndex][channel] + 1));
				this.owner.plotFrame.refresh(); //refresh plot
				// These are stored after the series are filled, so the data loop only appends to a
				// series that already holds this channel's history.
				this.owner.selectedSlot = slotIndex; //set current graph
				this.owner.selectedChannel = channel;
			}

		};
		// setupIndex may be set to -1 at the end of the body, which the loop increment turns into
		// 0 when setups are looped.
		for (int setupIndex = 0; setupIndex < this.setups.length; setupIndex++) {
			final MeasurementSetup5 setup = (MeasurementSetup5) this.setups[setupIndex];
			((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getToggleButton().setEnabled(false);
			String[] setupDir = null;
			// One timestamp is shared by this setup's folder name and its description text.
			final String startTime = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
			if (isAutoSave) { //if any autosave selected
				// Collects the enabled directories, skipping directory 1 if it equals directory 0
				// so the same folder is not written twice. Each target becomes
				// dir/setupName/startTime/, and the setup object is serialized there as
				// setupName.setup; a failed write is only printed.
				Vector dirs = new Vector();
				if (this.controller.getAutoSaveFlags()[0])
					dirs.addElement(this.controller.getSaveDirectories()[0]);
				if (this.controller.getAutoSaveFlags()[1] && !dirs.contains(this.controller.getSaveDirectories()[1]))
					dirs.addElement(this.controller.getSaveDirectories()[1]);
				setupDir = new String[dirs.size()];
				for (int i = 0; i < dirs.size(); i++) {
					setupDir[i] = (String) dirs.get(i) + File.separator + setup.getName2();
					setupDir[i] += File.separator + startTime + File.separator;
					new File(setupDir[i]).mkdirs(); //create directory
					final File file = new File(setupDir[i] + setup.getName2() + ".setup");
					try { //open file for writing
						final ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(file));
						stream.writeObject(setup); //save file
						stream.close();
					}
					catch (final IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			// Example: active modules {1, 3} on a four-module device give slotByModule {0, 0, 0,
			// 1}, so slot 0 is module 1 and slot 1 is module 3.
			this.moduleIndices = setup.getActiveChannels();
			final double[] activeSlotMaxRunTime = new double[this.moduleIndices.length];
			this.slotByModule = new int[((Isx5v2Device) this.controller.getConnection().getHandler()).getDeviceCount()];
			for (int i = 0; i < this.moduleIndices.length; i++)
				this.slotByModule[this.moduleIndices[i]] = i;
			this.channelNumbers = new int[this.moduleIndices.length][];
			this.channelSlotIndex = new int[this.moduleIndices.length][];
			final int[][] channelRow = new int[this.moduleIndices.length][];
			final int[][] specCount = new int[this.moduleIndices.length][];
			final long[][] channelTime = new long[this.moduleIndices.length][];
			for (int i = 0; i < this.channelNumbers.length; i++) {
				// The total duration is kept per slot in seconds; sample times in ms are scaled by
				// 0.001 before being compared with it.
				activeSlotMaxRunTime[i] = ((PgStatSetup) setup.getSetup(this.moduleIndices[i])).getTotalDuration();
				// The mask is scanned twice over 16 bits, first to count the set bits and then to
				// fill the arrays. Example: mask 0b0101 gives count 2, channelNumbers {0, 2}, and
				// channelSlotIndex[0]=0, channelSlotIndex[2]=1.
				final int channelMask = ((PgStatSetup) setup.getSetup(this.moduleIndices[i])).getChannels(); //get active channels
				int count = 0;
				for (int ch = 0; ch < 16; ch++)
					if ((channelMask & 1 << ch) != 0)
						count++;
				this.channelNumbers[i] = new int[count];
				this.channelSlotIndex[i] = new int[16];
				channelRow[i] = new int[count];
				channelTime[i] = new long[count];
				specCount[i] = new int[count];
				count = 0;
				for (int ch = 0; ch < 16; ch++) {
					if ((channelMask & 1 << ch) != 0) {
						this.channelNumbers[i][count] = ch;
						this.channelSlotIndex[i][ch] = count;
						// channelTime accumulates the ms of completed steps and is added to each
						// sample's step time; channelRow holds the current 1-based step, with 0
						// meaning finished; specCount numbers the spectra from 1.
						channelTime[i][count] = 0; //no elapsed time yet
						channelRow[i][count] = 1; //first measurement step
						specCount[i][count] = 1; //no measurements performed yet
						count++;
					}
				}
			} // get names of columns in status table
			// The column order matches the table writes below: 1 mode code, 2 step text, 3 to 6
			// formatted voltage, current, charge and energy.
			String[] currentChannelStatusTableColumnNames = new String[] { "Ch", "Mode", "Step", "Voltage", "Current", "Charge", "Energy" };

			this.tables = new JTable[this.moduleIndices.length]; //init tables
			this.statusAreas = new JTextArea[this.moduleIndices.length];
			this.progressBars = new JProgressBar[this.moduleIndices.length];
			JTabbedPane currentChannelStatusPanel = new JTabbedPane(); //init table tabs
			this.dataMatrices = new Matrix[this.moduleIndices.length][];
			this.comments = new String[this.moduleIndices.length][];
			String[][][] dataMatrixAutoSaveNames = new String[this.moduleIndices.length][][];
			boolean successful = true;
			for (int i = 0; i < this.moduleIndices.length; i++) { //init tables per slot
				// Cells are read-only so the user cannot edit the status values.
				DefaultTableModel model = new DefaultTableModel(currentChannelStatusTableColumnNames, 0) {
					public final boolean isCellEditable(int row, int column) {
						return false;
					}
				};
				this.statusAreas[i] = new JTextArea(3, 50);
				this.statusAreas[i].setEditable(false);
				this.tables[i] = new JTable(model);
				this.tables[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				this.tables[i].getSelectionModel().addListSelectionListener(selectionListener);
				this.tables[i].getTableHeader().setReorderingAllowed(false);
				this.tables[i].setDefaultRenderer(Object.class, renderer);
				this.tables[i].getColumnModel().getColumn(0).setPreferredWidth(50);
				this.tables[i].getColumnModel().getColumn(1).setPreferredWidth(70);
				this.tables[i].getColumnModel().getColumn(2).setPreferredWidth(50);
				this.tables[i].getColumnModel().getColumn(3).setPreferredWidth(100);
				this.tables[i].getColumnModel().getColumn(4).setPreferredWidth(100);
				this.tables[i].getColumnModel().getColumn(5).setPreferredWidth(100);
				this.tables[i].getColumnModel().getColumn(6).setPreferredWidth(100);
				this.progressBars[i] = new JProgressBar(0, 100);
				this.progressBars[i].setStringPainted(true);
				this.dataMatrices[i] = new Matrix[this.channelNumbers[i].length];
				this.comments[i] = new String[this.channelNumbers[i].length];
				dataMatrixAutoSaveNames[i] = new String[this.channelNumbers[i].length][];
				final PgStatSetup pgStat = (PgStatSetup) setup.getSetup(this.moduleIndices[i]);
				for (int ch = 0; ch < this.channelNumbers[i].length; ch++) {
					((DefaultTableModel) this.tables[i].getModel()).addRow(new Object[] { new Integer(this.channelNumbers[i][ch] + 1),
							new Integer(-1), "", "", "" });
					// Each matrix starts with zero rows and six columns; rows are appended at
					// index getRowCount() as samples arrive.
					this.dataMatrices[i][ch] = new Matrix(0, 6);
					this.dataMatrices[i][ch].setName("Module " + (this.moduleIndices[i] + 1) + ", Channel " + (this.channelNumbers[i][ch] + 1));
					this.dataMatrices[i][ch].setCapacity(1000);
					this.dataMatrices[i][ch].setLabels(new String[] { "Time [ms]", "Step", "Voltage [V]", "Current [A]", "Charge [C]", "Energy [J]" });
					String parameterStr;
					String parameterInfoStr;
					// Builds the setup name, start time and CSV header into the description;
					// parameterStr is only an intermediate.
					parameterInfoStr = (parameterStr = (parameterStr = setup.getName2() + "\n") + "Starttime: " + startTime + "\n") + "Setup Configuration:\n";
					parameterInfoStr = this.comments[i][ch] =
							parameterInfoStr + "Step, Mode, Current Range, Function, Set Value, Unit, Time, Unit, Termination, Termination Value, Unit, Impedance Count, Current Limit, Unit, Data Interval, Unit";
					// Steps are numbered over the expanded sequence, with every phase's blocks
					// listed once per repeat, so a phase with 2 blocks repeated 3 times yields
					// steps 1 to 6.
					int stepCount = 1;
					for (int l = 0; l < pgStat.getPhaseCount(); l++) {
						final int phaseRepeat = pgStat.getPhaseRepeat(l);
						for (int n = 0; n < phaseRepeat; n++) {
							for (int k = 0; k < pgStat.getPhaseBlockCount(l); k++) {
								double[][] block = pgStat.getBlock(l, k);
								String modeString;
								if (block[0][0] == 1.0D)
									modeString = "Galvanostat";
								else if (block[0][0] == 2.0D)
									modeString = "Potentiostat";
								else
									modeString = "No Control";
								String rangeString;
								// The range name comes from the frontend if the handler is a
								// PGStatDevice whose frontend is also one, otherwise from the
								// handler itself, and otherwise from the fixed codes 2 and 1.
								if (this.controller.getConnection().getHandler() instanceof PGStatDevice && ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend() != null && ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend() instanceof PGStatDevice)
									rangeString = ((PGStatDevice) ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend()).getModeName((int) block[1][0]);
								else if (this.controller.getConnection().getHandler() instanceof PGStatDevice)
									rangeString = ((PGStatDevice) this.controller.getConnection().getHandler()).getModeName((int) block[1][0]);
								else
									if (block[1][0] == 2.0D)
										rangeString = "100uA";
									else if (block[1][0] == 1.0D)
										rangeString = "100mA";
									else
										rangeString = "???";
								String functionString;
								if (block[2][0] == 1.0D)
									functionString = "Constant";
								else if (block[2][0] == 2.0D)
									functionString = "Cyclic";
								else
									functionString = "???";
								// The set value unit follows the mode, amps under galvanostat mode
								// 1 and volts otherwise; the termination unit below is the
								// reverse.
								String setUnitString;
								if (block[0][0] == 1.0D)
									setUnitString = "A";
								else
									setUnitString = "V";
								// Duration is stored in ms and scaled to the largest fitting unit;
								// for example, 5400000 ms becomes 5400 s, then 90 min, then 1.5 h.
								double duration = block[4][0];
								String durationUnitString = "ms";
								if (duration > 1000.0D) {
									duration /= 1000.0D;
									durationUnitString = "s";
									if (duration > 60.0D) {
										duration /= 60.0D;
										durationUnitString = "min";
										if (duration > 60.0D) {
											duration /= 60.0D;
											durationUnitString = "h";
										}
									}
								}
								String terminationConditionStr;
								if (block[5][0] == 0.0D)
									terminationConditionStr = "No Termination";
								else if (block[5][0] == 2.0D)
									terminationConditionStr = "Maximum";
								else if (block[5][0] == 1.0D)
									terminationConditionStr = "Minimum";
								else
									terminationConditionStr = "???";
								String terminationUnitString;
								if (block[0][0] == 1.0D)
									terminationUnitString = "V";
								else
									terminationUnitString = "A";
								String setValueStr = "";
								// Set values are joined with spaces so the whole list fits one CSV
								// field.
								for (int m = 0; m < block[3].length; m++) {
									setValueStr = setValueStr + block[3][m];
									if (m < block[3].length - 1)
										setValueStr = setValueStr + " ";
								}
								String termValueString = "" + block[6][0];
								String impCountString = "" + block[7][0];
								String currentLimitString = "" + block[9][0];
								String currentLimitUnitString = "A";
								String dataIntervalString = "" + block[10][0];
								String dataIntervalUnitString = "s";
								this.comments[i][ch] =
										this.comments[i][ch] + "\n" + stepCount + ", " + modeString + ", " + rangeString + ", " + functionString + ", "
												+ setValueStr + ", " + setUnitString + ", " + duration + ", " + durationUnitString + ", "
												+ terminationConditionStr + ", " + termValueString + ", " + terminationUnitString + ", " + impCountString
												+ ", " + currentLimitString + ", " + currentLimitUnitString + ", " + dataIntervalString + ", "
												+ dataIntervalUnitString;
								stepCount++;
							}
						}
					}
					// Compliance messages from the data loop are appended after this line.
					this.comments[i][ch] += "\nMessage Log:\n"; //add seperate line for message log
					this.dataMatrices[i][ch].setDescription(this.comments[i][ch]);
					// Writes an initial matrix file to every autosave target under setupDir/Module
					// N/, and ANDs each result into successful so that one failed save triggers
					// the write-error question.
					if (isAutoSave) {
						dataMatrixAutoSaveNames[i][ch] = new String[setupDir.length];
						for (int k = 0; k < setupDir.length; k++) {
							dataMatrixAutoSaveNames[i][ch][k] = setupDir[k] + "Module " + (this.moduleIndices[i] + 1) + File.separator;
							new File(dataMatrixAutoSaveNames[i][ch][k]).mkdirs();
							dataMatrixAutoSaveNames[i][ch][k] += this.dataMatrices[i][ch].getName() + ".mat";
							successful &= this.dataMatrices[i][ch].save(dataMatrixAutoSaveNames[i][ch][k], true, false, true);
						}
					}
				}
				final JScrollPane statusScroll = new JScrollPane(this.statusAreas[i]);
				final JScrollPane tableScroll = new JScrollPane(this.tables[i]);
				// The table height fits all rows plus 30 pixels for the header.
				tableScroll.setPreferredSize(new Dimension(400, this.tables[i].getRowCount() * this.tables[i].getRowHeight() + 30));
				tableScroll.setMinimumSize(new Dimension(400, this.tables[i].getRowCount() * this.tables[i].getRowHeight() + 30));
				final JPanel panel = new JPanel(new GridBagLayout());
				MathDspUtils.addToGridBag(panel, tableScroll, 0, 0, 1, 1, 1.0D, 0.0D);
				MathDspUtils.addToGridBag(panel, statusScroll, 0, 1, 1, 1, 1.0D, 1.0D);
				currentChannelStatusPanel.addTab("Module " + (this.moduleIndices[i] + 1), panel);
			}
			// Header grid: rows 0 and 1 hold the setup name and start time, row 2 the runtime
			// caption, then one module label and progress bar per slot.
			JPanel upperPanel = new JPanel(new GridBagLayout());
			int setRow = 0;
			MathDspUtils.addToGridBag(upperPanel, new JLabel("Setup:"), 0, setRow, 1, 1, 0.0D, 1.0D);
			final JLabel label = new JLabel(setup.getName2());
			setRow++;
			MathDspUtils.addToGridBag(upperPanel, label, 1, setRow - 1, 1, 1, 1.0D, 1.0D);
			MathDspUtils.addToGridBag(upperPanel, new JLabel("Start Time: "), 0, setRow, 1, 1, 0.0D, 1.0D);
			final JLabel label1 = new JLabel(MathDspUtils.formatDateTime(System.currentTimeMillis()));
			setRow++;
			MathDspUtils.addToGridBag(upperPanel, label1, 1, setRow - 1, 1, 1, 1.0D, 1.0D);
			final JLabel label2 = new JLabel("Max. Runtime ");
			setRow++;
			MathDspUtils.addToGridBag(upperPanel, label2, 0, setRow - 1, 1, 1, 0.0D, 1.0D);
			for (int k = 0; k < this.moduleIndices.length; k++) {
				MathDspUtils.formatTimeSpan(((PgStatSetup) setup.getSetup(this.moduleIndices[k])).getTotalDuration(), 2, 1);
				MathDspUtils.addToGridBag(upperPanel, new JLabel("Module " + (this.moduleIndices[k] + 1) + ": "), 0, setRow, 1, 1, 0.0D, 1.0D, 0,
						GridBagConstraints.EAST);
				MathDspUtils.addToGridBag(upperPanel, this.progressBars[k], 1, setRow++, 1, 1, 1.0D, 1.0D, GridBagConstraints.BOTH,
						GridBagConstraints.CENTER);
			}
			JPanel internalPanel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(internalPanel, upperPanel, 0, 0, 1, 1, 1.0D, 0.0D);
			MathDspUtils.addToGridBag(internalPanel, currentChannelStatusPanel, 0, 1, 1, 1, 1.0D, 1.0D);
			// The result frame is created without being closable; it becomes closable after the
			// setup's loop ends or in finishMeasurement().
			this.resultFrame = new JInternalFrame(setup.getName2(), true, false, true, true);
			this.resultFrame.setFrameIcon(this.controller.frameIcon);
			this.resultFrame.setContentPane(internalPanel);
			this.resultFrame.setVisible(true);
			this.controller.getMainWindow().getDesktop().add(this.resultFrame);
			this.resultFrame.toFront();
			this.resultFrame.pack();
			this.resultFrame.revalidate();
			// Yes disables autosave and continues; any other answer ends the whole run.
			if (!successful) { //if it was not writeable
				if ((option = JOptionPane.showConfirmDialog(this.controller.getMainWindow(),
							"There is no write permision for this directory.\nDo you want to deactivate autosave?\nPress \"Yes \" to deactivate the autosave and continue measurement.\nPress \"No\" to stop the measurement and choose a different location.",
							"Write Error", JOptionPane.YES_NO_OPTION)) != JOptionPane.YES_OPTION) {
					finishMeasurement();
					return;
				}
				this.controller.setAutoSaveEnabled(false);
			}
			// Recomputed so the rest of this setup follows the user's choice; with autosave off,
			// the matrices are registered with the device view instead.
			isAutoSave = this.controller.getAutoSaveFlags()[0] || this.controller.getAutoSaveFlags()[1];
			// Per slot, a text table of impedance lines that is attached to each spectrum received
			// for that slot; line[3] of 0 selects lin, and anything else selects log.
			final String[] impedanceCommentary = new String[this.moduleIndices.length];
			for (int i = 0; i < impedanceCommentary.length; i++) {
				impedanceCommentary[i] = "Min f, Unit, Max f, Unit, Steps, Scale, Precision, Amp[%]";
				final PgStatSetup pgStat = (PgStatSetup) setup.getSetup(this.moduleIndices[i]);
				for (int ch = 0; ch < pgStat.getImpedanceLineCount(); ch++) {
					String spacingString;
					double[] impedanceLine;
					if ((impedanceLine = pgStat.getImpedanceLine(ch))[3] == 0.0D)
						spacingString = "lin";
					else
						spacingString = "log";
					impedanceCommentary[i] =
							impedanceCommentary[i] + "\r\n" + impedanceLine[0] + ", Hz, " + impedanceLine[1] + ", Hz, " + impedanceLine[2] + ", " + spacingString
									+ ", " + impedanceLine[4] + ", " + impedanceLine[5];
				}
			}
			// Calibration prompting is requested only when a single setup is run.
			this.acquisition = new PageStatStreamer(this.controller, this.controller.getConnection().getHandler(), setup); //init measurement
			((PageStatStreamer) this.acquisition).setAskForCalibration(this.setups.length == 1);
			this.acquisition.start(); //start measurement
			MathDspUtils.sleepMillis(100);
			boolean streamerCanceled = false;
			boolean streameMeasure = false;
			// Waits until every streamer state other than -3 equals 1, or until the slots are no
			// longer marked running. A state of -1 or 2 counts as canceled and ends the run.
			while (this.controller.isSlotRunning(this.moduleIndices) && !streameMeasure) {
				final int[] streamerStatus = this.acquisition.getState();
				streameMeasure = true;
				for (int i = 0; i < streamerStatus.length; i++) {
					if (streamerStatus[i] == -3)
						continue;
					else if (streamerStatus[i] == -1
							|| streamerStatus[i] == 2) {
						streamerCanceled = true;
						break;
					}
					streameMeasure &= streamerStatus[i] == 1;
				}
				MathDspUtils.sleepMillis(10);
			}
			if (streamerCanceled) {
				finishMeasurement();
				return;
			}
			// The slots are marked running only after the streamer reports measuring, and then the
			// toggle is re-enabled.
			this.controller.setSlotsRunning(this.moduleIndices, true);
			((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getToggleButton().setEnabled(true);
			this.controller.getProgressBar().setIndeterminate(true);
			for (int i = 0; i < this.moduleIndices.length; i++) {
				for (int ch = 0; ch < this.channelNumbers[i].length; ch++) { //get current step
					// Initial display for every channel: the mode of block 0 and the step text "1
					// / total blocks".
					final int mode = (int) ((PgStatSetup) setup.getSetup(this.moduleIndices[i])).getBlockAt(0)[0][0];
					final String stepString = 1 + " / " + ((PgStatSetup) setup.getSetup(this.moduleIndices[i])).getTotalBlockCount();
					((DefaultTableModel) this.tables[i].getModel()).setValueAt(mode, ch, 1);
					((DefaultTableModel) this.tables[i].getModel()).setValueAt(stepString, ch, 2);
				}
			}
			// Without autosave, the empty matrices are handed to the device view's data store
			// under "Slot N" before any data arrives.
			if (!isAutoSave) {
				for (int i = 0; i < this.moduleIndices.length; i++)
					for (int ch = 0; ch < this.channelNumbers[i].length; ch++) //make sure the matrices are stored
						this.controller.getMainWindow().getDeviceView().getData().addMatrixToChannel(setup, "Slot " + (this.moduleIndices[i] + 1), this.dataMatrices[i][ch]);
			}
			long autoSaveLastSaveTime = System.currentTimeMillis(); //last save time is now
			boolean isRunning = true;
			final LayoutChooser robot = new LayoutChooser();
			// Each pass checks for a user stop and drains one batch from the streamer. It then
			// autosaves on the interval and tests whether every channel is finished.
			while (isRunning) { //main loop to get measurement data
				// Called once per pass, including passes that only sleep.
				robot.nudgeMouse();
				// Turning the toggle off clears the running flag; answering No sets the flag again
				// and reselects the toggle, so the loop carries on.
				if (!this.controller.isSlotRunning(this.moduleIndices)) { //if the measurement was stopped by the user
					if ((option =
							JOptionPane.showConfirmDialog(this.controller.getMainWindow(), "Should the currently running measurement be aborted.",
									"Abort measurement", JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION)
						isRunning = false;
					else {
						this.controller.setSlotsRunning(this.moduleIndices, true);
						this.controller.getMainWindow().getDeviceView().getToggleButton().setSelected(true);
					}
				}
				//get data
				Object[][] allTmpData;
				boolean dataChanged = false;
				Double[][] tmpData;
				FrequencySpectrum[][] tmpSpecs;
				// takeData returns one entry per module index: either a Double[] packet or a
				// FrequencySpectrum[]. Null means nothing new this round.
				if ((allTmpData = ((PageStatStreamer) this.acquisition).takeData()) != null) { //if data is available
					// Entries are indexed by module index, so slotByModule converts i to a slot.
					tmpData = new Double[allTmpData.length][];
					tmpSpecs = new FrequencySpectrum[allTmpData.length][];
					for (int i = 0; i < allTmpData.length; i++) {
						if (allTmpData[i] != null && allTmpData[i] instanceof Double[]) {
							tmpData[i] = (Double[]) allTmpData[i];
							// Packet type 176 carries a sample: [1] channel, [2] step time, [3]
							// voltage, [4] current, [5] charge, [6] energy. The matrix column
							// order is time, step, voltage, current, charge, energy.
							if (tmpData[i][0].doubleValue() == 176.0D) { //if it is a data packet
								// Channel fields are 1-based, hence the -1. Example: a time offset
								// of 120000 ms plus a step time of 500 gives 120500.
								final int index1 = this.slotByModule[i]; //get index of module in table
								final int index2 = this.channelSlotIndex[index1][(int) (tmpData[i][1].doubleValue() - 1)]; //get index of channel in table
								final double time = channelTime[index1][index2] + tmpData[i][2].doubleValue(); //get current time
								this.dataMatrices[index1][index2].setRow(this.dataMatrices[index1][index2].getRowCount(),
										new double[] { time, channelRow[index1][index2], tmpData[i][3].doubleValue(),
										tmpData[i][4].doubleValue(), tmpData[i][5].doubleValue(),
										tmpData[i][6].doubleValue() }); //add data to table
								// activeSlotMaxRunTime is in seconds and time is in ms. Example:
								// 30000 ms against a 120 s maximum gives a bar value of
								// 30000/120*0.1 = 25 and 90 s left.
								final double timeLeft = activeSlotMaxRunTime[index1] - time * 0.001; //get time left
								this.progressBars[index1].setValue((int) (time / activeSlotMaxRunTime[index1] * 0.1D));
								if (timeLeft > 0.0D) //if there is time left (it is not done)
									this.progressBars[index1].setString("Estimated max. remaining time: " + MathDspUtils.formatTimeSpan(timeLeft,
											1, 1)); //update time left
								else
									this.progressBars[index1].setString("Done");
								((DefaultTableModel) this.tables[index1].getModel()).setValueAt(MathDspUtils.formatSiPrefix(tmpData[i][3].doubleValue(), 4) + "V", index2, 3);
								((DefaultTableModel) this.tables[index1].getModel()).setValueAt(MathDspUtils.formatSiPrefix(tmpData[i][4].doubleValue(), 4) + "A", index2, 4);
								((DefaultTableModel) this.tables[index1].getModel()).setValueAt(MathDspUtils.formatSiPrefix(tmpData[i][5].doubleValue(), 4) + "C", index2, 5);
								((DefaultTableModel) this.tables[index1].getModel()).setValueAt(MathDspUtils.formatSiPrefix(tmpData[i][6].doubleValue(), 4) + "J", index2, 6);
								// Live plotting happens only for the selected channel and only
								// while its window is visible; earlier rows were loaded by the
								// selection listener.
								if (index1 == this.selectedSlot && index2 == this.selectedChannel && this.plotFrame.getInternalFrame().isVisible()) { //if plotter is visible
									this.currentSeries.addSample(time, tmpData[i][4].doubleValue());
									this.voltageSeries.addSample(time, tmpData[i][3].doubleValue());
									this.chargeSeries.addSample(time, tmpData[i][5].doubleValue());
									this.energySeries.addSample(time, tmpData[i][6].doubleValue());
									this.plotFrame.refresh(); //add data
								}
							}
							else if (tmpData[i][0].doubleValue() == 177.0D) { //if it is a message
								final int index1 = this.slotByModule[i]; //get index of module in table
								final int index2 = this.channelSlotIndex[index1][(int) (tmpData[i][2].doubleValue() - 1)]; //get index of channel in table
								// Message kind 1 is a step change: field 4 is the time added to
								// the channel's offset, and field 3 is the new 1-based step, with
								// 0 meaning the channel has finished.
								if (tmpData[i][1].doubleValue() == 1.0D) { //if it is a new step
									channelTime[index1][index2] += tmpData[i][4].doubleValue(); //get time that the experiment ran
									channelRow[index1][index2] = tmpData[i][3].intValue();
									String stepString; //get label string
									int mode;
									// Mode -2 makes the renderer show an empty mode cell; the
									// voltage and current cells are blanked too.
									if (tmpData[i][3].doubleValue() == 0.0D) { //it is done (row = 0)
										stepString = "Done";
										mode = -2;
										((DefaultTableModel) this.tables[index1].getModel()).setValueAt("", index2, 3); //erase text displaying values that no longer is correct
										((DefaultTableModel) this.tables[index1].getModel()).setValueAt("", index2, 4);
									}
									else {
										// Step numbers are 1-based, so the block index is the step
										// minus 1.
										mode = (int) ((PgStatSetup) setup.getSetup(this.moduleIndices[index1])).getBlockAt((int) (tmpData[i][3].doubleValue() - 1.0D))[0][0];
										stepString = tmpData[i][3].intValue() + " / " + ((PgStatSetup) setup.getSetup(this.moduleIndices[index1])).getTotalBlockCount();
									}
									((DefaultTableModel) this.tables[index1].getModel()).setValueAt(mode, index2, 1); //update table
									((DefaultTableModel) this.tables[index1].getModel()).setValueAt(stepString, index2, 2);
									// Re-estimates the slot's maximum runtime from the elapsed
									// seconds of the channel with the lowest unfinished step, plus
									// the durations of the blocks from that step to the last.
									// Example: lowest step 3 with 60000 ms elapsed and 5 blocks
									// gives 60 s plus blocks 2, 3 and 4. If no row qualifies, the
									// sum loop does nothing and the old estimate stays.
									int lowestRowOfSlot = Integer.MAX_VALUE; //find active channel with lowest next row
									for (int ch = 1; ch < channelRow[index1].length; ch++) {
										if (lowestRowOfSlot > channelRow[index1][ch] && channelRow[index1][ch] != 0) {
											lowestRowOfSlot = channelRow[index1][ch];
											activeSlotMaxRunTime[index1] = channelTime[index1][ch] * 0.001D; //we do not have real time any more so use the time we have got so far.
										}
									}
									final PgStatSetup pgStat = (PgStatSetup) setup.getSetup(this.moduleIndices[index1]);
									lowestRowOfSlot--; //reduce to make the index one lower because I want the phase index
									for (int ch = lowestRowOfSlot; ch < pgStat.getTotalBlockCount(); ch++)
										activeSlotMaxRunTime[index1] += pgStat.getBlockAt(ch)[4][0] * 0.001D;
								}
								else if (tmpData[i][1].doubleValue() == 2.0D) {
									if (!this.controller.getMainWindow().isHideMessageLogSelected()) {
										String str;
										str = MathDspUtils.formatTimeSpan((channelTime[index1][index2] + tmpData[i][3].doubleValue()) * 0.001D, 1, 1) + " | Ch " + tmpData[i][2]
												.intValue() + " left DC compliance range: Step " + channelRow[index1][index2] + "\n";
										this.statusAreas[index1].append(str); //add text to status area
										this.statusAreas[index1].setCaretPosition(this.statusAreas[index1].getDocument().getLength());
										final String[] ss = this.comments[index1];
										ss[index2] = ss[index2] + str;
										this.dataMatrices[index1][index2].setDescription(this.comments[index1][index2]);
									}
								}
								else if (tmpData[i][1].doubleValue() == 3.0D) {
									if (!this.controller.getMainWindow().isHideMessageLogSelected()) {
										String str;
										str = MathDspUtils.formatTimeSpan((channelTime[index1][index2] + tmpData[i][3].doubleValue()) * 0.001D, 1, 1) + " | Ch " + tmpData[i][2]
												.intValue() + " entered DC compliance range: Step " + channelRow[index1][index2] + "\n";
										this.statusAreas[index1].append(str); //add text to status area
										this.statusAreas[index1].setCaretPosition(this.statusAreas[index1].getDocument().getLength());
										final String[] ss = this.comments[index1];
										ss[index2] = ss[index2] + str;
										this.dataMatrices[index1][index2].setDescription(this.comments[index1][index2]);
									}
								}
							}
						}
						else if (allTmpData[i] != null && allTmpData[i] instanceof FrequencySpectrum[]) {
							tmpSpecs[i] = (FrequencySpectrum[]) allTmpData[i];
							final int index1 = this.slotByModule[i]; //get index of module in table
							final int index2 = this.channelSlotIndex[index1][Integer.parseInt(tmpSpecs[i][0].getChannelName().replaceAll("Ch ", "")) - 1]; //get index of channel in table
							final String specName = ("Z_M" + (this.moduleIndices[this.slotByModule[i]] + 1) + "_" + tmpSpecs[i][0].getChannelName() + "_" + specCount[index1][index2]).replaceAll(" ", "");
							tmpSpecs[i][0].setName(specName);
							tmpSpecs[i][0].setCommentary("Step " + channelRow[index1][index2] + "\r\n" + impedanceCommentary[this.slotByModule[i]]);
							if (isAutoSave) {
								for (int ch = 0; ch < setupDir.length; ch++) {
									tmpSpecs[i][0].save(setupDir[ch] + "Module " + (this.moduleIndices[this.slotByModule[i]] + 1) + File.separator + tmpSpecs[i][0].getChannelName() + " (" + specCount[index1][index2] + ").spec", true, null);
								}
							}
							else
								this.controller.getMainWindow().getDeviceView().getData().addSpectrumToEitChannel(tmpSpecs[i][0], "Slot " + (this.moduleIndices[this.slotByModule[i]] + 1), tmpSpecs[i][0].getChannelName(), setup); //store spectrum
							// Counted per channel after storing, so names and file numbers stay in
							// step.
							specCount[index1][index2]++;
						}
					}
					// Any non-null batch counts as a change, even if no entry matched.
					dataChanged = true;
				}
				// When nothing arrived, the loop pauses 10 ms and skips the save and completion
				// checks.
				if (!dataChanged) { //if not modified then just do this
					MathDspUtils.sleepMillis(10);
					continue;
				}
				// The periodic autosave rewrites every matrix to every target once the
				// controller's interval has passed since the last save.
				if (isAutoSave && System.currentTimeMillis()
						- autoSaveLastSaveTime > this.controller.autoSaveIntervalMs) { //if it is time to autosave
					for (int ch = 0; ch < this.dataMatrices.length; ch++) { //autosave the matrices
						for (int k = 0; k < this.dataMatrices[ch].length; k++) {
							for (int l = 0; l < setupDir.length; l++)
								this.dataMatrices[ch][k].save(dataMatrixAutoSaveNames[ch][k][l], true, false, true);
						}
					}
					autoSaveLastSaveTime = System.currentTimeMillis(); //last autosave is now
				}
				// The run ends on its own once every channel's step has reached 0.
				boolean allChannelsFinished = true; //check if all channels are done
				for (int i = 0; i < channelRow.length && allChannelsFinished; i++) {
					for (int ch = 0; ch < channelRow[i].length; ch++) {
						if (channelRow[i][ch] != 0) {
							allChannelsFinished = false;
							break;
						}
					}
				}
				if (allChannelsFinished)
					break;
			}
			this.controller.getProgressBar().setIndeterminate(false);
			// Stops the streamer and, with autosave on, writes each matrix one last time.
			this.acquisition.requestStop(); //stop measurement
			if (isAutoSave) {
				for (int i = 0; i < this.moduleIndices.length; i++)
					for (int ch = 0; ch < this.channelNumbers[i].length; ch++)
						for (int k = 0; k < setupDir.length; k++)
							this.dataMatrices[i][ch].save(dataMatrixAutoSaveNames[i][ch][k], true, false, true); //save saved data
			}
			this.resultFrame.setClosable(true);
			// A toggle that is still selected means the user did not abort, so the next setup
			// starts, and after the last one the index wraps to the first when looping was chosen.
			// An unselected toggle ends the run.
			if (this.controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) {
				if (setupIndex == this.setups.length - 1 && loopSetups)
					setupIndex = -1;
			}
			else
				break;
		}
		finishMeasurement();
	}


	/**
	 * Common exit for the normal end, cancel, write error and abort. It re-enables the toggle,
	 * reports completion if the toggle is still selected, and waits until every streamer state
	 * equals 2. Only then does it mark the slots stopped and reset the progress bar, toggle and
	 * compensation buttons.
	 */
	private void finishMeasurement() {
		((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getToggleButton().setEnabled(true);
		if (this.controller.getMainWindow().getDeviceView().getToggleButton().isSelected()) //if this measurement was still selected
			JOptionPane.showMessageDialog(this.controller.getMainWindow(), "Measurement complete.");
		if (this.resultFrame != null)
			this.resultFrame.setClosable(true); //free closing visualization frame
		if (this.acquisition != null) {
			// Loops with no pause until no state differs from 2.
			while (true) { //check all streamers are canceled
				final int[] status = this.acquisition.getState();
				boolean test = false;
				for (int i = 0; i < status.length; i++)
					test |= status[i] != 2;
				if (!test)
					break;
			}
		}
		this.controller.setSlotsRunning(this.moduleIndices, false);
		this.controller.getProgressBar().setValue(0);
		this.controller.getMainWindow().getDeviceView().getToggleButton().setSelected(false);
		((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getCompensateButton().setEnabled(true);
		((MeasurementPanel2) this.controller.getMainWindow().getDeviceView()).getResetCompensationButton().setEnabled(true);
	}
}
