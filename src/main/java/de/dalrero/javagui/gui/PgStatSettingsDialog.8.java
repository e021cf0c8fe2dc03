package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.VoltammetryDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;

/**
 * Dialog for the PG-Stat phase settings.
 */
public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener
{

	/**
	 * Helper class to allow user input of the start and end value to create a set value sweep.
	 */
	final class RangeEndListener implements DocumentListener
	{

		/**
		 * Text fields representing the data.
		 */
		private JTextField[] valueFields;

		/**
		 * Labels of the value fields.
		 */
		private JLabel[] nameLabels;

		/**
		 * Labels for the units of the value fields.
		 */
		private JLabel[] unitLabels;

		/**
		 * Drop-down list for the impedance measurement position.
		 */
		private JComboBox<Integer> typeBox2;

		/**
		 * Represents the data.
		 */
		private Signal plotData;

		/**
		 * Signal plotter.
		 */
		private Plotter plotter;

		/**
		 * Flag indicating if pulse mode is set. Otherwise square wave is used
		 */
		private boolean pulseMode = true;

		/**
		 * Main constructor.
		 *
		 * @param table        A reference to the table to get the set value settings from
		 * @param pgstatTableRow    A reference to the row of the set value drop down
		 * @param configValues A reference to intial values from an existing configuration.
		 * @param unitString   Unit of the set value.
		 */
		private RangeEndListener(final JTable table, final int pgstatTableRow, final double[] configValues, String unitString)
		{
			super();

			// Column 2 of the table row holds the mode; 4 selects square wave, and any other value
			// keeps pulse mode.
			if ((((Integer) table.getValueAt(pgstatTableRow, (2))).intValue() == 4))
			{
				this.pulseMode = false;
			}

			// The last slot always holds the impedance measurement position. Pulse mode has six
			// editable values before it, square wave has five, since square wave has no step
			// width.
			final double[] params;
			if (this.pulseMode)
			{
				params = new double[7];
			}
			else
			{
				params = new double[6];
			}

			// CHECKSTYLE:OFF
			for (int i = 0; i < configValues.length; i++)
			{
				// Copies a stored configuration whose length may not match the current mode. Equal
				// lengths copy one to one. A longer configuration (7 into 6) drops index 2 and
				// shifts later values down one. A shorter one (6 into 7) sets index 2 to 0.0 and
				// shifts indices above 2 up one. Indices 0 and 1 (min and max) always keep their
				// place.
				if ((configValues.length > params.length && i < 2) || (configValues.length < params.length && i < 2))
				{
					params[i] = configValues[i];
				}
				else if (configValues.length > params.length && i > 2)
				{
					params[i - 1] = configValues[i];
				}
				else if ((configValues.length < params.length && i == 2))
				{
					params[i] = 0.0;
				}
				else if (configValues.length < params.length && i > 2)
				{
					// For example, in pulse mode configValues[5] (the position) lands in
					// params[6], the last slot.
					params[i + 1] = configValues[i];
				}
				else
				{
					params[i] = configValues[i];
				}

			}
			// CHECKSTYLE:OFF

			RangeEndListener.this.plotData = new Signal();
			RangeEndListener.this.plotter = new Plotter();
			RangeEndListener.this.plotter.addSignal(RangeEndListener.this.plotData);
			// Strips every mouse, motion and wheel listener the plotter registers, so the preview
			// cannot be zoomed or panned. Each loop re-reads the listener array because every
			// removal shrinks it.
			while (RangeEndListener.this.plotter.getMouseListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseListener(RangeEndListener.this.plotter.getMouseListeners()[0]);
			}
			while (RangeEndListener.this.plotter.getMouseMotionListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseMotionListener(RangeEndListener.this.plotter.getMouseMotionListeners()[0]);
			}
			while (RangeEndListener.this.plotter.getMouseWheelListeners().length > 0)
			{
				RangeEndListener.this.plotter.removeMouseWheelListener(RangeEndListener.this.plotter.getMouseWheelListeners()[0]);
			}

			final String setValueUnit = unitString;
			RangeEndListener.this.plotter.setXAxisLabel("Time in s");
			RangeEndListener.this.plotter.setYAxisLabel("Set-Value in " + setValueUnit);
			// Signal 0 is the only signal, the one added just above.
			RangeEndListener.this.plotter.setSignalOption(0, true);
			RangeEndListener.this.plotter.setSignalFlag(0, false);

			RangeEndListener.this.typeBox2 = new JComboBox<Integer>(new Integer[] { Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)});
			// The position is stored as a double and truncated to an int index. A value outside
			// 0..3 matches no item, so the combo box keeps its default selection.
			RangeEndListener.this.typeBox2.setSelectedItem((int) params[params.length - 1]);

			// One text field per parameter except the last, which the combo box edits instead.
			RangeEndListener.this.valueFields = new JTextField[params.length - 1];

			if (RangeEndListener.this.pulseMode)
			{
				// Labels and units must line up index for index with params. The final name label
				// belongs to the combo box and has no unit label.
				RangeEndListener.this.nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("Step width"), new JLabel("Step height"), new JLabel("Pulse width"), new JLabel("Pulse height"), new JLabel("Impedance measurement position")};
			}
			else
			{
				RangeEndListener.this.nameLabels = new JLabel[] { new JLabel("Min-Value"), new JLabel("Max-Value"), new JLabel("Step height"), new JLabel("Pulse width"), new JLabel("Pulse height"), new JLabel("Impedance measurement position")};
			}

			if (RangeEndListener.this.pulseMode)
			{
				RangeEndListener.this.unitLabels = new JLabel[] { new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit)};
			}
			else
			{
				RangeEndListener.this.unitLabels = new JLabel[] { new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel(setValueUnit), new JLabel("s"), new JLabel(setValueUnit)};
			}

			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				RangeEndListener.this.valueFields[i] = new JTextField(20);
				// The listener is attached before setText so that filling in the initial values
				// already draws the preview plot.
				RangeEndListener.this.valueFields[i].getDocument().addDocumentListener(this);
				RangeEndListener.this.valueFields[i].setText(Double.toString(params[i]));
			}
			// CHECKSTYLE:ON

			final JPanel panel;
			panel = new JPanel(new GridBagLayout());

			final JLabel channelLabel;
			final JLabel channelTypeLabel;
			channelLabel = new JLabel("Module");
			channelTypeLabel = new JLabel(RangeEndListener.this.pulseMode ? "Pulse polarography"
					: "Square wave voltematry");

			// === Layouting ===================================================================================================================================================================================================== //
			int row = 0;
			// Add channel type and module description
			MathDspUtils.addToGridBag(panel, channelLabel, 0, row, 3, 1, 1.0, 0.0);
			row++;
			MathDspUtils.addToGridBag(panel, channelTypeLabel, 0, row, 3, 1, 1.0, 0.0);
			row++;

			MathDspUtils.addToGridBag(panel, RangeEndListener.this.plotter, 0, row, 3, 1, 1.0, 1.0);
			row++;

			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.nameLabels[i], 0, row, 1, 1, 0.0, 0.0);
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.valueFields[i], 1, row, 1, 1, 1.0, 0.0);
				MathDspUtils.addToGridBag(panel, RangeEndListener.this.unitLabels[i], 2, row, 1, 1, 0.0, 0.0);
				row++;
			}

			// The last name label is placed next to the combo box, below the value rows.
			MathDspUtils.addToGridBag(panel, RangeEndListener.this.nameLabels[RangeEndListener.this.nameLabels.length - 1], 0, row, 1, 1, 0.0, 0.0);
			MathDspUtils.addToGridBag(panel, RangeEndListener.this.typeBox2, 1, row, 1, 1, 1.0, 0.0);

			panel.setPreferredSize(new Dimension(300, 400));

			int showConfirmDialog;

			// The confirm dialog is modal, so the constructor blocks here until the user closes
			// it. Anything other than OK leaves the table untouched.
			if ((showConfirmDialog = JOptionPane.showConfirmDialog(PgStatSettingsDialog.this, panel, "Set-Value Wizard", JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION)
			{
				return;
			}

			// CHECKSTYLE:OFF
			for (int i = 0; i < RangeEndListener.this.valueFields.length; i++)
			{
				try
				{
					params[i] = Double.parseDouble(RangeEndListener.this.valueFields[i].getText());
				}
				catch (final NumberFormatException e1)
				{
					// On OK, a field that does not parse is stored as 0 rather than rejected.
					params[i] = 0;
				}
			}
			// CHECKSTYLE:ON

			// read selector settings
			params[params.length - 1] = Double.parseDouble(Integer.toString(((Integer) RangeEndListener.this.typeBox2.getSelectedItem()).intValue()));

			// A new array is written into column 3 of the same row. This fires the table model's
			// listeners, including this dialog's tableChanged.
			table.setValueAt((params), pgstatTableRow, (3));
		}

		@Override
		public final void changedUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		@Override
		public final void insertUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		@Override
		public final void removeUpdate(final DocumentEvent arg0)
		{
			this.updatePlot();
		}

		/**
		 * Update the plot when the set-values change.
		 */
		private void updatePlot()
		{
			// Only the text-field values are read here. The position from the combo box has no
			// effect on the preview.
			final double[] params;
			double[][] t;
			int i = 0;

			params = new double[this.valueFields.length];

			for (i = 0; i < this.valueFields.length; i++)
			{
				try
				{
					params[i] = Double.parseDouble(this.valueFields[i].getText());
					this.valueFields[i].setBackground(Color.WHITE);
				}
				catch (final NumberFormatException e1)
				{
					// The first unparseable field is marked red and the plot is emptied; later
					// fields are not checked until the next edit.
					this.valueFields[i].setBackground(Color.RED);
					this.plotData.clear();
					this.plotter.repaint();
					return;
				}
				catch (final Exception e1)
				{
					return;
				}
			}

			t = this.buildSweepValues(params);

			this.plotData.clear();

			// A result without a second row has no set-values to draw, so the plot is left empty.
			if (t == null || t.length <= 1)
			{
				this.plotter.repaint();
				return;
			}

			this.plotData.appendData(t[0], t[1]);

			this.plotter.repaint();
		}

		/**
		 * Generate the set-value sweep following the set configuration.
		 *
		 * @param params Array of parameter values.
		 * @return The generated set-values as 2D-Array of double values.
		 */
		private double[][] buildSweepValues(final double[] params)
		{
			// Index counter into params. In pulse mode the order is min, max, step width, step
			// height, pulse width, pulse height (indices 0 to 5). In square wave mode step width
			// is absent, so step height starts at index 2.
			int i = 0;
			final double[][] ds = new double[2][0];
			double min;
			double max;
			double stepHeigh;
			double pulseHeight;
			double pulseWidth;
			double stepWidth = 0;
			double[][] ds1;

			i++;
			min = params[0];
			i++;
			max = params[1];
			if (this.pulseMode)
			{
				i++;
				stepWidth = params[2];
			}
			else
			{
			}
			stepHeigh = params[i++];
			pulseWidth = params[i++];
			pulseHeight = params[i];

			final Object[] valuesAll;
			if (this.pulseMode)
			{
				// The trailing 0.0 is passed as a fixed last argument to both waveform generators.
				valuesAll = VoltammetryDevice.generateDifferentialPulseWaveform(min, max, stepHeigh, stepWidth, pulseWidth, pulseHeight, 0.0);
			}
			else
			{
				valuesAll = VoltammetryDevice.generateSquarePulseWaveform(min, max, stepHeigh, pulseWidth, pulseHeight, 0.0);
			}
			if (valuesAll == null)
			{
				return null;
			}
			// Only the first element of the generator result is used. It holds the time row and
			// the set-value row.
			return ds1 = (double[][]) valuesAll[0];

		}
	}

	/**
	 * Customized list renderer to display each channels description instead of the channel index number.
	 */
	final class ChannelNameRenderer extends DefaultListCellRenderer
	{

		private ChannelNameRenderer()
		{
			super();
		}

		/**
		 * The value is an index into the device's electrode configuration labels. This and the
		 * other renderers assume the dialog's device is a PGStatDevice.
		 */
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the electrode configuration label.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getElectrodeConfigLabel(((Integer) value).intValue());

			// Display the label.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each channels description instead of the channel index number.
	 */
	final class BandwidthRenderer extends DefaultListCellRenderer
	{

		private BandwidthRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the channel label.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getChannelLabel(((Integer) value).intValue());

			// Display the label.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each frequency range description instead of the frequency range index number.
	 */
	final class ChannelRangeRenderer extends DefaultListCellRenderer
	{

		private ChannelRangeRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the frequency range.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getRangeUnit(((Integer) value).intValue());

			// Display name of the frequency range.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each gain type description instead of the gain type index number.
	 */
	final class ChannelGainRenderer extends DefaultListCellRenderer
	{

		private ChannelGainRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the gain type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getTypeName(((Integer) value).intValue());

			// Display name of the gain type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each filter description instead of the filter index number.
	 */
	final class ChannelFilterRenderer extends DefaultListCellRenderer
	{

		private ChannelFilterRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the filter type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateName(((Integer) value).intValue());

			// Display name of the filter type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each offset type description instead of the offset type index number.
	 */
	final class ChannelOffsetRenderer extends DefaultListCellRenderer
	{

		private ChannelOffsetRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the offset type.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getOptionName(((Integer) value).intValue());

			// Display name of the offset type.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display each scan mode description instead of the scan mode index number.
	 */
	final class ChannelModeRenderer extends DefaultListCellRenderer
	{

		private ChannelModeRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the scan mode.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getEventName(((Integer) value).intValue());

			// Display name of the scan mode.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display the boolean flag option description instead of the flag index number.
	 */
	final class BoolFlagRenderer extends DefaultListCellRenderer
	{

		private BoolFlagRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the boolean flag.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateLabelA(((Boolean) value).booleanValue());

			// Display name of the boolean flag.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Customized list renderer to display the boolean flag option description instead of the flag index number.
	 */
	final class BoolToggleRenderer extends DefaultListCellRenderer
	{

		private BoolToggleRenderer()
		{
			super();
		}

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final String s;
			// Get the name of the boolean flag.
			s = ((PGStatDevice) PgStatSettingsDialog.this.device).getStateLabelB(((Boolean) value).booleanValue());

			// Display name of the boolean flag.
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Scroll panes of the phase tables.
	 */
	private JScrollPane[] scrollPanes = new JScrollPane[3];

	/**
	 * List of column to hide in detail view of the phase configuration.
	 */
	private int[] detailColumns = { 7, 8, 9, 12, 13, 16 };

	/**
	 * Temporary cache for changed values.
	 */
	private HashMap<int[], Object> cache = new HashMap<int[], Object>();

	/**
	 * Width of the scroll panes in the simple view.
	 */
	private int adjustableWidth = 0;

	/**
	 * Width of the scroll panes in the advanced view.
	 */
	private int activeRow = 0;

	/**
	 * Width of column 7 in the view mode.
	 */
	private int column7Width = -1;

	/**
	 * Widths of columns 8 and 9 in the view mode.
	 */
	private int selectedRow = -1;
	private int selectedColumn = -1;

	/**
	 * Width of column 12 in the view mode.
	 */
	private int selectedStep = -1;

	/**
	 * Width of column 13 in the view mode.
	 */
	private int column13Width = -1;

	private String advanceLabel = ">>";
	private String collapseLabel = "<<";
	private String advancedViewText = "advanced view";
	private String simpleTooltip = "simple view";

	/**
	 * Main GUI.
	 */
	private MainController m_mainController;

	/**
	 * Current device.
	 */
	Device device;

	/**
	 * Button to confirm the dialog.
	 */
	private JButton okButton;

	/**
	 * Button to close the dialog without applying new settings.
	 */
	private JButton cancelButton;

	/**
	 * Button to add another channel to the channel settings table.
	 */
	private JButton addMainRowButton;

	/**
	 * Toggle buttons to switch between advanced and simple view.
	 */
	private JButton[] expandButtons;

	/**
	 * Table for the phase configuration.
	 */
	private JTable[] phaseTables;

	private Vector<JComboBox<String>> comboBoxes;

	int deviceType = 0;
	int defaultFieldColumns = 20;

	/**
	 * Enable the view toggle buttons and refresh the highlight of changed values.
	 */
	private boolean enablePhaseButtons()
	{
		// CHECKSTYLE:OFF
		if (this.phaseTables == null)
		{
			return true;
		}
		for (int phase = 0; phase < this.phaseTables.length; phase++)
		{
			this.expandButtons[phase].setEnabled(true);
		}

		this.updateChangedHighlight();

		return true;
		// CHECKSTYLE:ON
	}

	/**
	 * Add Value cell content to the cache if it has been changed.
	 *
	 * @param phase    The number of the channel containing the table.
	 * @param row      Current row that has changed.
	 * @param col      Current column that has changed.
	 * @param newValue The new value that has been set.
	 */
	// CHECKSTYLE:OFF
	private void storeCellValue(final int phase, final int row, final int col, final Object newValue)
	{
		// A linear scan finds an existing key with equal contents, because a fresh int[] would
		// never match through the HashMap. Reusing the found key object replaces the value instead
		// of adding a duplicate entry.
		for (final Map.Entry<int[], Object> entry : this.cache.entrySet())
		{
			final int[] key;
			if ((key = (entry).getKey()) == null || key.length < 3)
			{
				continue;
			}
			final int phaseKey = key[0];
			final int rowKey = key[1];
			final int colKey = key[2];
			if (phaseKey != phase || rowKey != row || colKey != col)
			{
				continue;
			}
			this.cache.put(key, newValue);
			return;
		}
		this.cache.put(new int[] { phase, row, col }, newValue);
	}

	/**
	 * Highlight changed values by cache content.
	 */
	// CHECKSTYLE:OFF
	private void updateChangedHighlight()
	{
		// Compares each cached value with the table's current cell. Any difference colours every
		// expand button orange; otherwise they turn black.
		boolean valuesChanged = false;
		final HashMap<Integer, Object[]> termValOrUnit = new HashMap<Integer, Object[]>();
		final HashMap<Integer, Object[]> complianceValOrUnit = new HashMap<Integer, Object[]>();

		for (final Map.Entry<int[], Object> entry : this.cache.entrySet())
		{
			final int[] key; // 0 - phase, 1 - row, 2 - col
			final Object value;
			if ((key = (entry).getKey()) == null || key.length < 3)
			{
				continue;
			}
			value = entry.getValue();
			final int phase = key[0];
			final int row = key[1];
			final int col = key[2];
			// Entries pointing outside the current tables, or at empty cells, are ignored rather
			// than failing.
			if (phase < 0 || phase >= this.phaseTables.length)
			{
				continue;
			}
			if (row >= this.phaseTables[phase].getRowCount() || row < 0)
			{
				continue;
			}
			if (col >= this.phaseTables[phase].getColumnCount() || col < 0)
			{
				continue;
			}
			if (this.phaseTables[phase].getValueAt(row, col) == null || this.phaseTables[phase].getValueAt(row, col).toString().isEmpty())
			{
				continue;
			}

			// Columns 8/9 and 12/13 are value-and-unit pairs. They are compared as one parsed
			// quantity, so a change of unit that keeps the same quantity does not count as
			// changed.
			if (col == 8 || col == 9 || col == 12 || col == 13)
			{
				if (col == 8 || col == 9)
				{
					// The first cached half of a pair is only remembered. The comparison happens
					// when the second half of the same row is met. A pair with only one cached
					// half is never marked as changed.
					if (termValOrUnit.get(row) == null)
					{
						termValOrUnit.put(row, new Object[] { value, col });
						continue;
					}
					else
					{
						final double cellValue = this.parseQuantity(this.phaseTables[phase].getValueAt(row, 8), this.phaseTables[phase].getValueAt(row, 9));
						double defaultValue;
						// The remembered half's column decides which of the two values is the
						// number and which is the unit.
						if (((int) termValOrUnit.get(row)[1]) == 8)
						{
							defaultValue = this.parseQuantity(termValOrUnit.get(row)[0], value);
						}
						else
						{
							defaultValue = this.parseQuantity(value, termValOrUnit.get(row)[0]);
						}

						if (cellValue == defaultValue)
						{
							continue;
						}
					}
				}

				if (col == 13 || col == 12)
				{
					if (complianceValOrUnit.get(row) == null)
					{
						complianceValOrUnit.put(row, new Object[] { value, col });
						continue;
					}
					else
					{
						final double cellValue = this.parseQuantity(this.phaseTables[phase].getValueAt(row, 12), this.phaseTables[phase].getValueAt(row, 13));
						double defaultValue;
						if (((int) complianceValOrUnit.get(row)[1]) == 12)
						{
							defaultValue = this.parseQuantity(complianceValOrUnit.get(row)[0], value);
						}
						else
						{
							defaultValue = this.parseQuantity(value, complianceValOrUnit.get(row)[0]);
						}

						if (cellValue == defaultValue)
						{
							continue;
						}
					}
				}

				valuesChanged = true;
				break;
			}
			else
			{
				if (!this.phaseTables[phase].getValueAt(row, col).toString().equals(value.toString()))
				{
					valuesChanged = true;
					break;
				}
			}
		}

		for (int i = 0; i < this.expandButtons.length; i++)
		{
			if (valuesChanged)
			{
				this.expandButtons[i].setForeground(new Color(255, 140, 0));
			}
			else
			{
				this.expandButtons[i].setForeground(Color.BLACK);
			}
		}
	}

	// CHECKSTYLE:ON

	/**
	 * Toggle between the simple and the advanced column view of all phase tables.
	 */
	// CHECKSTYLE:OFF
	private void toggleColumnView()
	{
		// isDetailViewVisible checks the last table, so every phase in the loop sees the state
		// from before the toggle, and all tables switch the same way.
		for (int phase = 0; phase < this.phaseTables.length; phase++)
		{
			if (!this.isDetailViewVisible())
			{
				// Restores the widths saved when the columns were hidden. Max width is reset to
				// unbounded because hiding pinned it to 0.
				this.phaseTables[phase].getColumnModel().getColumn(7).setMinWidth(this.column7Width);
				this.phaseTables[phase].getColumnModel().getColumn(7).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(7).setPreferredWidth(this.column7Width);

				this.phaseTables[phase].getColumnModel().getColumn(8).setMinWidth(this.selectedRow);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(8).setPreferredWidth(this.selectedRow);

				this.phaseTables[phase].getColumnModel().getColumn(9).setMinWidth(this.selectedColumn);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(9).setPreferredWidth(this.selectedColumn);

				this.phaseTables[phase].getColumnModel().getColumn(12).setMinWidth(this.selectedStep);
				this.phaseTables[phase].getColumnModel().getColumn(12).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(12).setPreferredWidth(this.selectedStep);

				this.phaseTables[phase].getColumnModel().getColumn(13).setMinWidth(this.column13Width);
				this.phaseTables[phase].getColumnModel().getColumn(13).setMaxWidth(Integer.MAX_VALUE);
				this.phaseTables[phase].getColumnModel().getColumn(13).setPreferredWidth(this.column13Width);

				this.expandButtons[phase].setText(this.collapseLabel);
				this.expandButtons[phase].setToolTipText(this.simpleTooltip);

				if (this.device instanceof PGStatDevice)
				{
					// With impedance enabled the scroll pane is 90 pixels high instead of 100.
					if (((PGStatDevice) this.device).isImpedanceEnabled())
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 90));
					}
					else
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 100));
					}
				}
				else
				{
					this.scrollPanes[phase].setPreferredSize(new Dimension(this.activeRow, 100));
				}
			}
			else
			{
				// Widths are captured only once, from phase 0. All phase tables are assumed to
				// share the same column widths.
				if ((this.column7Width == -1) && phase == 0)
				{
					this.column7Width = this.phaseTables[phase].getColumnModel().getColumn(7).getPreferredWidth();
					this.selectedRow = this.phaseTables[phase].getColumnModel().getColumn(8).getPreferredWidth();
					this.selectedColumn = this.phaseTables[phase].getColumnModel().getColumn(9).getPreferredWidth();
					this.selectedStep = this.phaseTables[phase].getColumnModel().getColumn(12).getPreferredWidth();
					this.column13Width = this.phaseTables[phase].getColumnModel().getColumn(13).getPreferredWidth();
				}

				// Setting min, max and preferred width to 0 hides a column while keeping it in the
				// model, so cached column indices stay valid.
				this.phaseTables[phase].getColumnModel().getColumn(7).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(7).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(7).setPreferredWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(8).setPreferredWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(9).setPreferredWidth(0);

				this.phaseTables[phase].getColumnModel().getColumn(12).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(12).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(12).setPreferredWidth(0);

				this.phaseTables[phase].getColumnModel().getColumn(13).setMinWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(13).setMaxWidth(0);
				this.phaseTables[phase].getColumnModel().getColumn(13).setPreferredWidth(0);

				this.expandButtons[phase].setText(this.advanceLabel);
				this.expandButtons[phase].setToolTipText(this.advancedViewText);

				if (this.device instanceof PGStatDevice)
				{
					if (((PGStatDevice) this.device).isImpedanceEnabled())
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 90));
					}
					else
					{
						this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 100));
					}
				}
				else
				{
					this.scrollPanes[phase].setPreferredSize(new Dimension(this.adjustableWidth, 100));
				}
			}

			// Repacks after each phase so the dialog follows the new preferred scroll-pane sizes.
			this.pack();
		}
	}

	/**
	 * Check whether the detail columns are currently shown.
	 *
	 * @return true if the detail columns are shown.
	 */
	private boolean isDetailViewVisible()
	{
		// A width of 0 on column 7 is used as the marker that the detail columns are hidden.
		if (this.phaseTables[this.phaseTables.length - 1].getColumnModel().getColumn(7).getWidth() != 0)
		{
			return true;
		}
		return false;
	}

	// CHECKSTYLE:ON

}
