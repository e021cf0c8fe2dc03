package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.gui.fx.ChGroupPane;
import de.dalrero.mathdsp.hardware.CompositeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;
import javafx.embed.swing.JFXPanel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelListener;

public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener {

	/**
	 * One scroll pane per phase, matching the three entries of phaseLabels.
	 */
	private JScrollPane[] scrollPanes = new JScrollPane[3];


	private int[] detailColumns = {7, 8, 9, 12, 13, 16};


	/**
	 * Arrays use identity for equals and hashCode, so a lookup only finds an entry when given the
	 * same int[] instance used to store it.
	 */
	private HashMap<int[], Object> cache = new HashMap<int[], Object>();
	private int adjustableWidth = 0;
	private int activeRow = 0;
	/**
	 * -1 marks a width or selection that has not been recorded yet.
	 */
	private int column7Width = -1;
	private int selectedRow = -1;
	private int selectedColumn = -1;
	private int selectedStep = -1;
	private int column13Width = -1;
	private String advanceLabel = ">>";
	private String collapseLabel = "<<";
	private String advancedViewText = "advanced view";
	private String simpleTooltip = "simple view";
	private MainController controller;
	Device device;


	private JButton okButton;
	private JButton cancelButton;
	private JButton addMainRowButton;
	private JButton[] phaseButtons;
	private JButton[] groupButtons;
	private JButton[] expandButtons;
	private JButton clearButton;
	private JTable impedanceTable;
	private JLabel impSpectrumLengthLabel;
	private JTable groupTable;
	private JTable pgStatTableSecond;
	private JTable pgStatTableThird;
	private JTable[] phaseTables;
	private JSpinner executionsSpinnerFirst;
	private JSpinner executionsSpinnerSecond;
	private JSpinner executionsSpinnerThird;
	private JSpinner[] executionSpinners;
	private JButton runButton;
	private JCheckBox[] channelCheckBoxes;
	JFXPanel fxPanel;
	ChGroupPane chGroupPane = null;
	private DefaultComboBoxModel<Integer> modeModel;
	private JComboBox<Integer> firstCombo;
	private JComboBox<Integer> secondCombo;
	private JComboBox<Integer> thirdCombo;
	private JComboBox<Integer> fourthCombo;
	private JComboBox<Integer> fifthCombo;
	private JComboBox<Integer> sixthCombo;

	private JComboBox<Integer> seventhCombo;


	private JComboBox<Boolean> boolCombo;
	private JComboBox<Boolean> boolCombo2;
	private Integer[] electrodeConfigValues;
	private Integer[] bandwidthValues;
	private Integer[] currentBandwidthValues;
	private Integer[] fourthValues;
	private Integer[] fifthValues;
	private Integer[] integerValues6;
	private Integer[] integerValues7;
	private Boolean[] boolValues;
	private Boolean[] boolValues2;
	private Vector<JComboBox<String>> comboRows;
	private Vector<JComboBox<String>> comboRows2;
	private Vector<JComboBox<String>> comboBoxes;
	PgStatSetup settings = null;
	private String[] voltageUnits = {"mV", "V"};
	private String[] currentUnits = {"µA", "mA", "A"};
	private String[] timeUnits = {"s", "min", "h"};
	private String[] frequencyUnits = {"mHz", "Hz", "kHz", "MHz"};
	private String[] phaseLabels = {"Pre-Treatment", "Treament", "Post-Treament"};
	private JComboBox<Integer> modeCombo = new JComboBox<Integer>(new Integer[]{1, 2});
	private Vector<Integer>[] highlightedRowsPerTable;
	private Vector<Integer> impErrorRows;
	private JLabel channelSettingsLabel;
	private JLabel channelHintLabel;


	int deviceType = 0;
	int defaultFieldColumns = 20;
	private int deviceVariant = 1;
	private boolean extendedMode = true;

	public PgStatSettingsDialog(MainController controller, Device subDevice) {
		this(controller, subDevice, null);
	}

	public PgStatSettingsDialog(MainController controller, PgStatSetup setup) {
		this(controller, null, setup);
	}

	/**
	 * Exactly one of subDevice and setup is expected to be non-null; a given setup wins and
	 * supplies the device, and loadSetup runs only in that case. The constructor blocks until the
	 * dialog closes because it is made modal before setVisible(true).
	 */
	public PgStatSettingsDialog(MainController controller, Device subDevice, PgStatSetup setup) {
		super(controller.getMainFrame(), "Setup Configuration");
		this.controller = controller;
		if (setup != null) {
			settings = setup;
			device = setup.getDevice();
		} else {
			device = subDevice;
		}
		// A linked PGStatDevice is replaced by the device it links to, so the renderers and
		// settings below work on the linked device rather than the one passed in or taken from the
		// setup.
		if (device instanceof PGStatDevice && ((PGStatDevice) device).getLinkedDevice() != null) {
			device = ((PGStatDevice) device).getLinkedDevice();
		}
		if (controller.getConnection() != null && controller.getConnection().getDevice() != null) {
			// A composite device reports the version of the given sub device instead of its own
			if (controller.getConnection().getDevice() instanceof CompositeDevice && subDevice != null
					&& subDevice.getMajorVersion() != -1) {
				// The major and minor version fields keep their defaults of 20 and 1 when no
				// connection exists or every reported major version is -1, and deviceType then
				// stays 0.
				defaultFieldColumns = subDevice.getMajorVersion();
				deviceVariant = subDevice.getMinorVersion();
			} else if (controller.getConnection().getDevice().getMajorVersion() != -1) {
				// This cast assumes any non-composite connected device with a known major version
				// is a PGStatDevice; another Device type here throws ClassCastException.
				deviceType = ((PGStatDevice) controller.getConnection().getDevice()).getDeviceType();
				defaultFieldColumns = controller.getConnection().getDevice().getMajorVersion();
				deviceVariant = controller.getConnection().getDevice().getMinorVersion();
			}
		}
		// Extended mode is not available on device type 21 up to version 41.18
		if (deviceType == 21 && (defaultFieldColumns < 41 || defaultFieldColumns == 41 && deviceVariant <= 18)) {
			extendedMode = false;
		}
		if (subDevice instanceof PGStatDevice && (((PGStatDevice) subDevice).isMeasuring()
				|| ((PGStatDevice) subDevice).isCalibrating())) {
			((PGStatDevice) subDevice).getSettings().clone();
		}
		KeyStroke esc = KeyStroke.getKeyStroke("ESCAPE");
		// Escape is routed to this dialog's actionPerformed with the command "escape" whenever the
		// window has focus.
		getRootPane().registerKeyboardAction(this, "escape", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Components must exist before loading, validation, highlighting and layout, since each of
		// those steps works on them.
		initComponents();
		if (setup != null) {
			loadSetup();
		}
		validateInput();
		updateHighlights();
		arrangeWindow();
		// Modality is set before showing; setting it after setVisible(true) would not make this
		// call wait.
		setModal(true);
		setVisible(true);
	}

	/**
	 * Each renderer below shows an Integer list value as text from the owning dialog's device,
	 * which must be a PGStatDevice and the values non-null Integers, otherwise the cast fails
	 * while rendering.
	 */
	final class BandwidthRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private BandwidthRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getChannelLabel(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	final class ChannelRangeRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private ChannelRangeRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getRangeUnit(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	final class ChannelGainRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private ChannelGainRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getTypeName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	final class ChannelFilterRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private ChannelFilterRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getStateName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	final class ChannelOffsetRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private ChannelOffsetRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getOptionName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	final class ChannelModeRenderer extends DefaultListCellRenderer {

		private PgStatSettingsDialog owner;

		private ChannelModeRenderer() {
			super();
			owner = PgStatSettingsDialog.this;
		}

		@Override
		public final Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String text = ((PGStatDevice) owner.device).getEventName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

}
