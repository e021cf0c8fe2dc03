/*
 * Modal dialog where the user picks which measurement channels to plot, whether to show
 * absolute-value and phase views, and the plot grid size, then builds a PlotterGrid from those
 * choices. The constructor used stores either a single setup or a multi-channel setup, builds the
 * widgets, and fills a checkbox table with one labelled row per mux entry below a leading "all"
 * row. It then proposes a near-square grid and blocks in setVisible until the dialog is disposed.
 * The OK and cancel handlers set the cancelled flag, and the caller then calls createGrid, which
 * turns every checked row into traces and spreads them over the grid cells row by row.
 * tableChanged keeps the "all" checkbox in step with the other rows.
 */
package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumTrace;
import de.dalrero.mathdsp.mathdsp.datatypes.Trace;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.plotter.PlotData;
import de.dalrero.mathdsp.utility.MathDspUtils;

/**
 * Acts as its own listener for both buttons and for every change to the channel table's model.
 */
public final class PlotterGridWizard extends JDialog implements ActionListener, TableModelListener
{
	/**
	 * The constructor used sets one of these two; if it passes null, both stay null and createGrid
	 * returns null.
	 */
	private MeasurementSetup2 setup = null;
	private MeasurementSetup5 multiSetup = null;
	/**
	 * Starts true, so closing the dialog any way other than a confirmed OK leaves createGrid
	 * returning null; only the OK path in actionPerformed sets it false.
	 */
	private boolean cancelled = true;
	/**
	 * Supplies the owner window for the dialog and the warning box, and is handed to every
	 * PlotterGrid built here.
	 */
	private MainController controller;

	private JTable channelTable;
	private JButton okButton;
	private JButton cancelButton;
	private JCheckBox showAbsBox;
	private JCheckBox showPhaseBox;
	private JTextField rowCountField;
	private JTextField colCountField;

	/**
	 * Returns only after the user has closed the dialog, because the dialog is modal and
	 * initialize ends with setVisible(true); createGrid is meant to be called after that.
	 */
	public PlotterGridWizard(MainController controller, MeasurementSetup2 s)
	{
		super(controller.getMainWindow(), "Plotter Grid Wizard", true);
		this.setup = s;
		this.controller = controller;
		initialize();
	}

	public PlotterGridWizard(MainController controller, MeasurementSetup5 s)
	{
		super(controller.getMainWindow(), "Plotter Grid Wizard", true);
		this.multiSetup = s;
		this.controller = controller;
		initialize();
	}

	private void initialize()
	{
		// The widgets must exist before the fill methods write rows into the table and numbers
		// into the size fields.
		buildLayout();
		if (this.setup != null)
			fillFromSetup();
		else if (this.multiSetup != null)
			fillFromMultiSetup();		
		setMinimumSize(new Dimension(250,180));
		// Packing after the fill lets the dialog size itself to the filled table and fields.
		pack();
		// For a modal dialog this call blocks until actionPerformed calls dispose.
		this.setVisible(true);						
	}

	private void buildLayout()
	{
		JPanel contentPane = new JPanel();
		GridBagLayout g = new GridBagLayout();
		contentPane.setLayout(g);

		// Starts with two columns and no rows; column 0 reports Boolean so the table draws it as a
		// checkbox.
		channelTable = new JTable(new DefaultTableModel(new Object[] {"" , "channel"}, 0) {
			public final Class<?> getColumnClass(int columnIndex) {
				if(columnIndex == 0)
					return Boolean.class;
				else if(columnIndex == 1)
					return Integer.class;
				else
					return String.class;
			}
			// Only the checkbox column is editable, so the label text stays exactly as the fill
			// methods wrote it; createMultiGrid and muxIndexOfRow parse that text later.
			public final boolean isCellEditable(int row, int column) {
				if(column == 0)
					return true;
				else
					return false;
			}
		});
		channelTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Registered before the fill methods run, so each addRow there also fires tableChanged.
		channelTable.getModel().addTableModelListener(this);
		channelTable.getColumnModel().getColumn(0).setPreferredWidth(1);
		// Column 1 gets its own plain renderer so its labels can be centered.
		channelTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
		((DefaultTableCellRenderer)channelTable.getColumnModel().getColumn(1).getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		JScrollPane channelTableScroll = new JScrollPane(channelTable);
		channelTableScroll.setPreferredSize(new Dimension(150,120));

		showAbsBox = new JCheckBox("show Abs", true);
		showPhaseBox = new JCheckBox("show Phase", false);

		rowCountField = new JTextField(4);

		colCountField = new JTextField(4);

		okButton = new JButton("ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("cancel");
		cancelButton.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(okButton);
		buttons.add(cancelButton);



		JPanel spacer = new JPanel();
		spacer.setBackground(Color.green);

		MeasurementUtils.addToGrid(contentPane, g, channelTableScroll,
				0, 0, 1, 4, 10.0, 1.0);

		MeasurementUtils.addToGrid(contentPane, g, showAbsBox,
				1, 0, 2, 1, 0.0, 0.0);

		MeasurementUtils.addToGrid(contentPane, g, showPhaseBox,
				1, 1, 2, 1, 0.0, 0.0);

		MeasurementUtils.addToGrid(contentPane, g, new JLabel("Row count"),
				1, 2, 1, 1, 0.0, 0.0);
		MeasurementUtils.addToGrid(contentPane, g, this.rowCountField,
				2, 2, 1, 1, 0.0, 0.0);

		MeasurementUtils.addToGridWithFill(contentPane, g, new JLabel("Col count"),
				1, 3, 1, 1, 0.0, 0.0, 0, 11);		
		MeasurementUtils.addToGridWithFill(contentPane, g, this.colCountField,
				2, 3, 1, 1, 0.0, 0.0, 0, 11);

		MeasurementUtils.addToGrid(contentPane, g, buttons,
				0, 4, 2, 1, 1.0, 0.0);

		this.setContentPane(contentPane);

	}

	/**
	 * Adds the "all" row, then one checked row per mux entry of the single setup, and proposes
	 * grid dimensions from the entry count.
	 */
	private void fillFromSetup()
	{
		// add all channel
		((DefaultTableModel)channelTable.getModel()).addRow(new Object[] {true, "all"});

		// add muxes
		String label = "";
		// Table row i+1 belongs to mux entry i because row 0 is "all"; createGrid relies on that
		// offset.
		for (int i=0; i<this.setup.getMuxSettings().size(); i++)
		{
			label = this.setup.getMuxSettings().get(i);
			// These labels take their first two port values, so "MUX32" with ports [3, 5] shows as
			// "MUX32 3 - 5"; the match is exact, so "SLIDE CHIP ADAPTER 1910" falls through to its
			// own branch below.
			if (label.equals("MEA")||label.equals("EXTMUX32")||label.equals("MUX32")||label.equals("MUX96")||label.equals("SLIDE CHIP ADAPTER"))
			{
				label += " "+this.setup.getPortSettings().get(i)[0]+" - "+this.setup.getPortSettings().get(i)[1];
			}
			else if (MuxConfig.isInternalLabel(this.setup.getMuxSettings().get(i)) || MuxConfig.isExternalLabel(this.setup.getMuxSettings().get(i)))
			{
				// Appends the bracketed array and then every value again, so label L with ports
				// [1, 2] becomes "L [1, 2] - 1 - 2".
				label += " "+Arrays.toString((Object[])this.setup.getPortSettings().get(i));
				for (int j=0; j<this.setup.getPortSettings().get(i).length; j++)
				{					
					label += " - "+this.setup.getPortSettings().get(i)[j];
				}
			}
			else if (label.equals("SLIDE CHIP ADAPTER 1910"))
			{
				// The length check lets an empty port array leave the label bare; ports [4, 7, 9]
				// give "... 4 - 7 - 9".
				if(this.setup.getPortSettings().get(i).length > 0)
					label += " "+this.setup.getPortSettings().get(i)[0];
				for (int j=1; j<this.setup.getPortSettings().get(i).length; j++)
				{					
					label += " - "+this.setup.getPortSettings().get(i)[j];
				}
			}
			else if (label.equals("ECISadapter") || label.equals("TVIS"))
				label += " "+this.setup.getPortSettings().get(i)[0];
			else if (label.equals("PIA") || label.equals("BiSfeHF1710") || label.equals("Cell-Z-scope 2") || label.equals("ORGANO PLATE TESTADAPTER"))
				label += " "+this.setup.getPortSettings().get(i)[0];
			
			((DefaultTableModel)channelTable.getModel()).addRow(new Object[] {true, label});
		}

		// create a roughly square grid according to number of traces
		int col, row;
		// Five entries give col = ceil(sqrt(5)) = 3 and row = ceil(5/3) = 2; two entries give a 2
		// by 1 grid; with none, col is 0 and 0.0/0 is NaN, which casts to a row of 0.
		if (this.setup.getMuxSettings().size() > 2)
			col = (int) Math.ceil(Math.sqrt(this.setup.getMuxSettings().size()));
		else
			col = this.setup.getMuxSettings().size();
		row = (int) Math.ceil((double)(this.setup.getMuxSettings().size())/col);
		this.rowCountField.setText(""+row);
		this.colCountField.setText(""+col);
	}

	/**
	 * Same as fillFromSetup, but walks every active channel's own setup and prefixes each label
	 * with the one-based channel name, such as "CH2".
	 */
	private void fillFromMultiSetup()
	{
		// add all channel
		((DefaultTableModel)channelTable.getModel()).addRow(new Object[] {true, "all"});

		// add muxes
		String label = "";
		int[] channels = this.multiSetup.getActiveChannels();
		for (int i=0; i<channels.length; i++)
		{
			// Rows are added grouped per channel in entry order; muxIndexOfRow depends on that to
			// recover entry k from a row.
			for (int k=0; k<((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getMuxSettings().size(); k++)
			{

				// The label is built as "CH" + (channel + 1), so createMultiGrid subtracts 1 again
				// when it looks the setup up.
				label = "CH"+(channels[i]+1)+" "+((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getMuxSettings().get(k);
				// endsWith is used because the label already starts with the "CHn " prefix.
				if (label.endsWith("MEA")||label.endsWith("EXTMUX32")||label.endsWith("MUX32")||label.endsWith("MUX96"))
				{
					label += " "+((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k)[0]
							+" - "+((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k)[1];
				}
				else if (MuxConfig.isInternalLabel(((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getMuxSettings().get(k))
						|| MuxConfig.isExternalLabel(((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getMuxSettings().get(k)))
				{
					label += " "+Arrays.toString((Object[])((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k));
					for (int j=0; j<((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k).length; j++)
					{
						label += " - "+((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k)[j];
					}
				}
				else if (label.endsWith("ECISadapter"))
					label += " "+((MeasurementSetup2)this.multiSetup.getSetup(channels[i])).getPortSettings().get(k)[0];
				((DefaultTableModel)channelTable.getModel()).addRow(new Object[] {true, label});
			}

		}

		// create a roughly square grid according to number of traces
		int col, row;
		// The row count includes "all", hence the minus one: seven rows mean six entries, giving
		// col = ceil(sqrt(6)) = 3 and row = 2; with two or fewer entries the grid is one row wide.
		if (this.channelTable.getRowCount() > 3)
			col = (int) Math.ceil(Math.sqrt(this.channelTable.getRowCount()-1));
		else
			col = this.channelTable.getRowCount()-1;
		row = (int) Math.ceil((double)(this.channelTable.getRowCount()-1)/col);
		this.rowCountField.setText(""+row);
		this.colCountField.setText(""+col);
	}

	/**
	 * Builds the grid from the dialog's final state after it has closed; the multi-channel case is
	 * passed to createMultiGrid.
	 */
	public final PlotterGrid createGrid()
	{
		if (this.setup != null)
		{
			// Returns null after a cancel, after closing the window directly, or after the warning
			// was aborted.
			if (this.cancelled) return null;

			// get grid size
			int row, col;
			// Both fields must hold integers, or parseInt throws NumberFormatException; col must
			// also be non-zero for the modulo steps below.
			row = Integer.parseInt(this.rowCountField.getText());
			col = Integer.parseInt(this.colCountField.getText());

			// get number of view per channel
			int tmpInt = 0;
			if (this.showAbsBox.isSelected())
				tmpInt++;
			if (this.showPhaseBox.isSelected())
				tmpInt++;
			// With neither view chosen no grid is built; otherwise every requested row becomes
			// tmpInt plotter rows, so 2 rows with both views give 4.
			if (tmpInt == 0)
				return null;
			else
				row *= tmpInt;

			// initialize plottergrid
			int[] cols = new int[row];
			// Every plotter row gets the same number of columns.
			for (int i=0; i<cols.length; i++)
			{
				cols[i] = col;
			}
			PlotterGrid grid = new PlotterGrid(this.controller, cols);

			// create a vector of trace lists to be plotted in the grid
			Vector<SpectrumTrace>[] tmpTraceListArray = new Vector[row*col];
			// One trace list per grid cell, indexed row-major as row * col + column.
			for (int i=0; i<tmpTraceListArray.length; i++)
			{
				tmpTraceListArray[i] = new Vector<SpectrumTrace>();
			}

			// helpers
			int colCount = 0;
			int rowCount = 0;
			SpectrumTrace tmpTrace;
			Trace sourceTrace;
			Color[] cArray = {PlotData.limeColor(), 
					PlotData.orangeColor(),
					PlotData.steelBlueColor(),
					PlotData.brownColor(),
					PlotData.tanColor()};
			Color c;

			// go thru all active traces, and distribute them on the available grids
			for (int i=0; i<this.setup.getMuxSettings().size(); i++)
			{
				// Colors cycle through the five entries by mux index, so entries 0 and 5 share a
				// color whether or not the ones between are checked.
				c = cArray[i%5];

				// Skips entries whose checkbox in table row i+1 is cleared.
				if (!this.channelTable.getValueAt(i+1, 0).equals(false))
				{
					// create a trace list (to fill the traces in the spectrumtrace
					sourceTrace =  new Trace(new DefaultMutableTreeNode(this.setup.getMuxSettings().get(i)), 
							Trace.TraceType.CURRENT,
							new FrequencySpectrum[] {new FrequencySpectrum(1)},
							1);
					// set mux settings
					if (this.setup.getMuxSettings().firstElement().equals("MEA"))
					{
						// The branch is chosen by the label of the first mux entry and applied to
						// every entry, while the port values come from entry i; the MEA branch
						// reads four of them.
						Integer[] muxSettings = this.setup.getPortSettings().get(i);
						sourceTrace.setFourSubChannels(new int[] {muxSettings[0].intValue(),
								muxSettings[1].intValue(),
								muxSettings[2].intValue(),
								muxSettings[3].intValue()});
					}
					else if (this.setup.getMuxSettings().firstElement().equals("EXTMUX32") || this.setup.getMuxSettings().firstElement().equals("MUX32")||this.setup.getMuxSettings().firstElement().equals("MUX96"))
					{
						// These devices take the first two port values as a port pair.
						Integer[] muxSettings2 = this.setup.getPortSettings().get(i);
						sourceTrace.setSubChannelsByPort(muxSettings2[0].intValue(), muxSettings2[1].intValue());
					}
					else if (MuxConfig.isInternalLabel(this.setup.getMuxSettings().firstElement())
							|| MuxConfig.isExternalLabel(this.setup.getMuxSettings().firstElement()))
						sourceTrace.setSubChannels(MathUtil.unboxToInts(this.setup.getPortSettings().get(i)));
					else if (this.setup.getMuxSettings().firstElement().equals("ECISadapter"))
						sourceTrace.setSubChannels(this.setup.getPortSettings().get(i)[0]);
					else if (this.setup.getMuxSettings().firstElement().equals("SLIDE CHIP ADAPTER"))
					{
						Integer[] tmpMuxSettings = this.setup.getPortSettings().get(i);
						sourceTrace.setSubChannelsByPort(tmpMuxSettings[0].intValue(), tmpMuxSettings[1].intValue());
					}
					else if (this.setup.getMuxSettings().firstElement().equals("SLIDE CHIP ADAPTER 1910"))
						sourceTrace.setSubChannels(MathDspUtils.integersToStrings(this.setup.getPortSettings().get(i)));						
					else if (this.setup.getMuxSettings().firstElement().equals("CALPORT"))
						sourceTrace.setCalPort(this.setup.getChannelNumbers().firstElement().intValue());
					else if (this.setup.getMuxSettings().firstElement().equals("PIA") || this.setup.getMuxSettings().firstElement().equals("BiSfeHF1710") || this.setup.getMuxSettings().firstElement().equals("Cell-Z-scope 2") || this.setup.getMuxSettings().firstElement().equals("ORGANO PLATE TESTADAPTER"))
					{
						// These adapters use only the first port value, passed as a one-element
						// string array.
						Integer[] tmpMuxSettings = this.setup.getPortSettings().get(i);
						sourceTrace.setSubChannels(new String[] {Integer.toString(tmpMuxSettings[0].intValue())});
					}					
					else if (this.setup.getMuxSettings().firstElement().equals("TVIS"))
					{
						// TVIS passes its first port value as a one-element int array.
						Integer[] tmpMuxSettings = this.setup.getPortSettings().get(i);
						sourceTrace.setSubChannels(new int[] {tmpMuxSettings[0].intValue()});
					}					


					// check if abs trace shall be shown
					if (this.showAbsBox.isSelected())
					{
						// create new trace
						tmpTrace = new SpectrumTrace(SpectrumTrace.TraceType.IMPEDANCE_ABS,
								SpectrumTrace.ComparisonMode.SINGLE,
								new Trace[] {sourceTrace},
								SpectrumTrace.AxisScale.linear);
						// The cell index is colCount % col + col * rowCount; with col 3 and
						// rowCount 2 the fourth trace lands in cell 6.
						tmpTrace.setColor(c);
						// add the trace to the according grid
						tmpTraceListArray[colCount%col+col*rowCount].addElement(tmpTrace);
					}

					// check if phase trace shall be shown
					if (this.showPhaseBox.isSelected())
					{
						// create new trace
						tmpTrace = new SpectrumTrace(SpectrumTrace.TraceType.IMPEDANCE_PHI_DEG,
								SpectrumTrace.ComparisonMode.SINGLE,
								new Trace[] {sourceTrace},
								SpectrumTrace.AxisScale.linear);
						// With both views on, phase goes one plotter row below the matching abs
						// trace (+col); with col 3 the first trace puts abs in cell 0 and phase in
						// cell 3.
						tmpTrace.setColor(c);
						// add the trace to the according grid
						if (this.showAbsBox.isSelected())
							tmpTraceListArray[colCount%col+col*rowCount + col].addElement(tmpTrace);
						else
							tmpTraceListArray[colCount%col+col*rowCount].addElement(tmpTrace);
					}

					// increment colcount
					colCount++;
					// if there are enough cols in the current row...
					if ((colCount > 0) && (colCount % col == 0))
						// switch row
						rowCount += tmpInt;
					// if there are enough rows on the current grid
					if ((rowCount % row == 0) && (rowCount != 0))
					{
						// start on a new grid
						colCount = 0;
						// After every col traces rowCount grows by tmpInt, and once it reaches row
						// it wraps to 0 so later traces overlay cells from the top; with row 4,
						// col 3 and both views, trace 6 goes back to cell 0.
						rowCount = 0;
					}
				}
			}

			// create an spectraltrace array from the list of traces and assign them to the grid
			SpectrumTrace[] tmpTraceArray;
			// Cells that received no traces are left without a plotter.
			for (int i=0; i<tmpTraceListArray.length; i++)
			{
				// convert vector to array
				tmpTraceArray = new SpectrumTrace[tmpTraceListArray[i].size()];
				for (int j=0; j<tmpTraceArray.length; j++)
				{
					tmpTraceArray[j] = tmpTraceListArray[i].get(j);
				}
				// assign to grid
				if (tmpTraceArray.length != 0)
					grid.addPlotter(i, tmpTraceArray);
			}


			// return the populated plotter grid
			return grid;
		}

		else if (this.multiSetup != null)
			return createMultiGrid();

		else
			return null;
	}


	/**
	 * Mirrors the single-setup branch of createGrid, but walks the table rows and recovers the
	 * channel and mux entry from each row's label text.
	 */
	private PlotterGrid createMultiGrid()
	{

		if (this.cancelled) return null;

		// get grid size
		int row, col;
		row = Integer.parseInt(this.rowCountField.getText());
		col = Integer.parseInt(this.colCountField.getText());

		// get number of view per channel
		int tmpInt = 0;
		if (this.showAbsBox.isSelected())
			tmpInt++;
		if (this.showPhaseBox.isSelected())
			tmpInt++;
		if (tmpInt == 0)
			return null;
		else
			row *= tmpInt;

		// initialize plottergrid
		int[] cols = new int[row];
		for (int i=0; i<cols.length; i++)
		{
			cols[i] = col;
		}
		PlotterGrid grid = new PlotterGrid(this.controller, cols);

		// create a vector of trace lists to be plotted in the grid
		Vector<SpectrumTrace>[] tmpTraceListArray = new Vector[row*col];
		for (int i=0; i<tmpTraceListArray.length; i++)
		{
			tmpTraceListArray[i] = new Vector<SpectrumTrace>();
		}


		// helper
		int colCount = 0;
		int rowCount = 0;
		SpectrumTrace tmpTrace;
		Trace sourceTrace;
		Color[] cArray = {PlotData.limeColor(), 
				PlotData.orangeColor(),
				PlotData.steelBlueColor(),
				PlotData.brownColor(),
				PlotData.tanColor()};
		Color c;
		int channelIndex;
		// go thru all active traces, and distribute them on the available grids
		for (int i=1; i<this.channelTable.getRowCount(); i++)
		{
			// Row 0 is "all", so the loop starts at 1 and handles only checked entry rows.
			if (!this.channelTable.getValueAt(i, 0).equals(false))
			{
				// Colors follow the table row index here, not a per-channel entry index.
				c = cArray[i%5];

				// A label such as "CH2 MEA 1 - 4" splits to "CH2", "MEA", ...; a mux name with
				// spaces contributes only its first word to the trace node.
				String[] tmpStringArray = this.channelTable.getValueAt(i, 1).toString().split(" ");
				// Converts the one-based channel name back into the number whose minus one selects
				// that channel's setup.
				channelIndex = Integer.parseInt(tmpStringArray[0].replace("CH", ""));
				// create a trace list (to fill the traces in the spectrumtrace
				sourceTrace =  new Trace(new DefaultMutableTreeNode(tmpStringArray[1]), 
						Trace.TraceType.CURRENT,
						new FrequencySpectrum[] {new FrequencySpectrum(1)},
						1);
				sourceTrace.setChannelNumber(channelIndex);
				// Port settings are looked up at this entry's position within its channel, not at
				// the table row.
				int muxIndex = muxIndexOfRow(i);
				// set mux settings
				if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("MEA"))
				{

					// Port settings are read at the entry's index within this channel's setup.
					Integer[] muxSettings = ((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex);
					sourceTrace.setFourSubChannels(new int[] {muxSettings[0].intValue(),
							muxSettings[1].intValue(),
							muxSettings[2].intValue(),
							muxSettings[3].intValue()});
				}
				else if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("EXTMUX32")||((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("MUX32")||((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("MUX96"))
				{
					Integer[] muxSettings2 = ((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex);
					sourceTrace.setSubChannelsByPort(muxSettings2[0].intValue(), muxSettings2[1].intValue());
				}
				else if (MuxConfig.isInternalLabel(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement())
						|| MuxConfig.isExternalLabel(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement()))
					sourceTrace.setSubChannels(MathUtil.unboxToInts(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex)));
				else if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("ECISadapter"))
					sourceTrace.setSubChannels(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex)[0]);
				else if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("SLIDE CHIP ADAPTER"))
				{
					Integer[] tmpMuxSettings = ((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex);
					sourceTrace.setSubChannelsByPort(tmpMuxSettings[0].intValue(), tmpMuxSettings[1].intValue());
				}
				else if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("SLIDE CHIP ADAPTER 1910"))
					sourceTrace.setSubChannels(MathDspUtils.integersToStrings(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getPortSettings().get(muxIndex)));						
				else if (((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getMuxSettings().firstElement().equals("CALPORT"))
					sourceTrace.setCalPort(((MeasurementSetup2)this.multiSetup.getSetup(channelIndex-1)).getChannelNumbers().firstElement().intValue());

				// check if abs trace shall be shown
				if (this.showAbsBox.isSelected())
				{
					// create new trace
					tmpTrace = new SpectrumTrace(SpectrumTrace.TraceType.IMPEDANCE_ABS,
							SpectrumTrace.ComparisonMode.SINGLE,
							new Trace[] {sourceTrace},
							SpectrumTrace.AxisScale.linear);
					tmpTrace.setColor(c);
					// add the trace to the according grid
					tmpTraceListArray[colCount%col+col*rowCount].addElement(tmpTrace);
				}
				// check if phase trace shall be shown
				if (this.showPhaseBox.isSelected())
				{
					// create new trace
					tmpTrace = new SpectrumTrace(SpectrumTrace.TraceType.IMPEDANCE_PHI_DEG,
							SpectrumTrace.ComparisonMode.SINGLE,
							new Trace[] {sourceTrace},
							SpectrumTrace.AxisScale.linear);
					tmpTrace.setColor(c);
					// add the trace to the according grid
					if (this.showAbsBox.isSelected())
						tmpTraceListArray[colCount%col+col*rowCount + col].addElement(tmpTrace);
					else
						tmpTraceListArray[colCount%col+col*rowCount].addElement(tmpTrace);
				}
				// increment colcount
				colCount++;

				// if there are enough cols in the current row...
				if ((colCount > 0) && (colCount % col == 0))
					// switch row
					rowCount += tmpInt;
				// if there are enough rows on the current grid
				if ((rowCount % row == 0) && (rowCount != 0))
				{
					// start on a new grid
					colCount = 0;
					// Same wrap rule as in createGrid: once the plotter rows are full, placement
					// restarts at cell 0 and traces overlay.
					rowCount = 0;
				}
			}
		}

		// create an spectraltrace array from the list of traces and assign them to the grid
		SpectrumTrace[] tmpTraceArray;
		for (int i=0; i<tmpTraceListArray.length; i++)
		{
			// convert vector to array
			tmpTraceArray = new SpectrumTrace[tmpTraceListArray[i].size()];
			for (int j=0; j<tmpTraceArray.length; j++)
			{
				tmpTraceArray[j] = tmpTraceListArray[i].get(j);
			}
			// assign to grid
			if (tmpTraceArray.length != 0)
				grid.addPlotter(i, tmpTraceArray);
		}


		// return the populated plotter grid
		return grid;

	}

	/**
	 * Counts the rows above this one whose label has the same "CHn " prefix, giving the row's
	 * entry index within its channel.
	 */
	private int muxIndexOfRow(int row)
	{
		// The trailing space keeps "CH1 " from matching labels that start with "CH10".
		String prefix = this.channelTable.getValueAt(row, 1).toString().split(" ")[0] + " ";
		int k = 0;
		// Row 0 is "all" and is skipped; for rows all, CH1, CH1, CH2, CH1, row 4 gets index 2.
		for (int r=1; r<row; r++)
		{
			if (this.channelTable.getValueAt(r, 1).toString().startsWith(prefix))
				k++;
		}
		return k;
	}

	/**
	 * OK checks capacity before accepting; cancel just marks the dialog cancelled; every path
	 * except "No" ends in dispose, which releases the blocked setVisible call.
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {

			// check if the number of current traces to be plotted are more 
			// then possible grids
			int currentTraceCount = 0;
			// Uses the raw field values, before createGrid multiplies rows by the number of views.
			int rowCount = Integer.parseInt(this.rowCountField.getText());
			int colCount = Integer.parseInt(this.colCountField.getText());
			// Counts checked entry rows, skipping "all" at row 0.
			for (int i=1; i<this.channelTable.getRowCount(); i++)
			{
				if (this.channelTable.getValueAt(i, 0).equals(true))
					currentTraceCount++;
			}
			if (currentTraceCount > rowCount*colCount)
			{
				int option = JOptionPane.showConfirmDialog(this.controller.getMainWindow(),
						"There are more traces than available plottergrids.\nPress: OK to allow multiple traces per plotter" +
						"\n       No to reconfigure the Grid\n       Cancel to abort",
						"Warning ", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				// "No" returns without disposing, so the dialog stays open for the user to change
				// the grid size.
				if (option == JOptionPane.NO_OPTION)
					return;
				else if (option == JOptionPane.YES_OPTION)
				{;}
				else
				{
					// Cancel or closing the warning aborts the whole dialog, as the cancel button
					// does.
					this.cancelled = true;
					this.dispose();
					return;
				}
			}
			// Reached on "Yes" or when the traces fit; createGrid will then build the grid.
			this.cancelled = false;
		}
		else if (e.getSource() == cancelButton) {
			this.cancelled  = true;
		}
		this.dispose();
	}

	/**
	 * Keeps the "all" checkbox consistent: checking it checks every row, and otherwise it ends up
	 * checked only when every other row is.
	 */
	public final void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		// Detached while it writes, so its own setValueAt calls fire no nested tableChanged; it is
		// reattached before each return.
		this.channelTable.getModel().removeTableModelListener(this);
		// Clearing "all" falls to the else branch, which finds row 0 false and leaves the other
		// rows unchanged.
		if (row == 0 && ((DefaultTableModel)this.channelTable.getModel()).getValueAt(0, 0).equals(true))
		{

			for (int i=0; i<this.channelTable.getRowCount(); i++)
			{
				((DefaultTableModel)this.channelTable.getModel()).setValueAt(true, i, 0);
			}
		}

		else
		{
			// The scan includes row 0, so one cleared row anywhere clears "all" and returns at
			// once.
			for (int i=0; i<this.channelTable.getRowCount(); i++)
			{
				if (((DefaultTableModel)this.channelTable.getModel()).getValueAt(i, 0).equals(false))
				{
					((DefaultTableModel)this.channelTable.getModel()).setValueAt(false, 0, 0);
					this.channelTable.getModel().addTableModelListener(this);
					return;
				}
			}

			((DefaultTableModel)this.channelTable.getModel()).setValueAt(true, 0, 0);
		}
		// Reattaches the listener on the two paths that do not return early.
		this.channelTable.getModel().addTableModelListener(this);
	}

}
