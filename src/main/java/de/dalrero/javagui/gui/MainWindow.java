/*
 * Builds the main application frame of the measurement GUI. It picks the central measurement
 * panel, assembles the File, View, Extra, Test and About menus plus a plot popup menu, and turns
 * menu clicks into calls on the shared MainController or into dialogs. Which panel and which menu
 * entries appear depends on the controller's static device type and manufacturer, the connected
 * handler's runtime class, the device id's project id, firmware value and extra-id flag bits, and
 * developer mode. The item fields are created in createMenuBar and createPopupMenu and matched by
 * object identity in actionPerformed. The icon and sync-time methods depend on createMenuBar
 * having run first: the icon methods return early while their label is null, and
 * updateSyncTimeLabel needs syncTimeLabel to exist.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.gui.fx.IsoIOConfigDialog;
import de.dalrero.javagui.gui.fx.MessageDialog;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.tester.TesterDialog;
import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.hardware.Daq96ChDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.DeviceType;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.Isx3Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.hardware.Isx5v2Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.PcM1909Device;
import de.dalrero.mathdsp.hardware.PolyPotDevice;
import de.dalrero.mathdsp.hardware.SpgStatBase;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.hardware.tester.fx.DeviceTesterFx;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;
import de.dalrero.mathdsp.utility.Observable2;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Frame subclass whose overridden factory methods supply the tool panel, popup menu and menu bar.
 * It registers itself as the ActionListener of each item it creates, so every click ends up in
 * actionPerformed.
 */
public final class MainWindow extends DeviceFrame {
	/**
	 * Each item field is assigned once per createMenuBar or createPopupMenu run and compared by
	 * reference in actionPerformed. Many are created on every build but placed into a menu only
	 * when the connected device qualifies, so an unplaced item can never fire.
	 */
	private javax.swing.JMenuItem closeItem;
	private javax.swing.JMenuItem aboutItem;
	private javax.swing.JMenuItem openServerItem;
	private javax.swing.JMenuItem setSynctimeItem;
	private javax.swing.JMenuItem loadPlotterGridItem;
	private javax.swing.JMenuItem newPlotterGridItem;
	private javax.swing.JMenuItem offsetItem;
	private javax.swing.JMenuItem ioConfigItem;
	private javax.swing.JMenuItem ioConfigSlotItem;
	private javax.swing.JMenuItem tempConfigItem;
	private javax.swing.JMenuItem temperatureRegulationItem;
	private javax.swing.JMenuItem dcBiasItem;
	private javax.swing.JMenuItem switchOutputModeItem;
	private javax.swing.JMenuItem isx3TestItem;
	private javax.swing.JMenuItem isx5TestItem;
	private javax.swing.JMenuItem daq96Item;
	private javax.swing.JMenuItem xChPgStatTestItem;
	private javax.swing.JMenuItem com1806TestItem;
	private javax.swing.JMenuItem csxTesterItem;
	private javax.swing.JMenuItem eisfe64TestItem;
	private javax.swing.JMenuItem ethConfigItem;
	private javax.swing.JMenuItem syncGroupConfigItem;
	private javax.swing.JMenuItem shortCircuitItem;
	private javax.swing.JMenuItem analyzerSettingsItem;
	private javax.swing.JMenuItem cellVoltageSettingsItem;
	private javax.swing.JMenuItem eitImagePlotterItem;
	private javax.swing.JMenuItem eitTestItem;
	private javax.swing.JMenuItem voltageMonitorItem;
	private javax.swing.JMenuItem voltageDifferencePlotterItem;
	private javax.swing.JMenuItem wlanConfigItem;

	private javax.swing.JMenuItem pcm1909TestItem;
	private javax.swing.JMenuItem performanceTestItem;
	private javax.swing.JMenuItem performanceTestAdvancedItem;
	private javax.swing.JMenuItem nacsTestItem;
	private javax.swing.JMenuItem batteryModeItem;
	private javax.swing.JMenuItem temperatureItem;
	private javax.swing.JMenuItem multiplexingItem;
	private javax.swing.JMenuItem stimulatorItem;
	private javax.swing.JMenuItem epixTesterItem;
	private javax.swing.JMenuItem tempConfigTestItem;

	private javax.swing.JMenuItem timeDataModeItem;
	private javax.swing.JMenuItem settlingTimeItem;
	private javax.swing.JMenuItem externalStimulatorItem;
	private javax.swing.JMenuItem neitMeasurementItem;
	private javax.swing.JMenuItem isoIoItem;
	private javax.swing.JMenuItem electrodeArrayPlotterItem;
	private javax.swing.JMenuItem frontendSettingsItem;
	private javax.swing.JMenuItem startSettlingItem;
	private javax.swing.JMenuItem connectionRelaysItem;
	private javax.swing.JMenuItem testStationItem;
	private javax.swing.JMenuItem disconnectItem;
	/**
	 * View check boxes. Each maps to a fixed view-mode number in actionPerformed, and those placed
	 * in the shared ButtonGroup act as mutually exclusive choices.
	 */
	private javax.swing.JCheckBoxMenuItem simpleViewItem;

	private javax.swing.JCheckBoxMenuItem advancedViewItem;
	private javax.swing.JCheckBoxMenuItem kineticViewItem;
	private javax.swing.JCheckBoxMenuItem hideMessageLogItem;
	private javax.swing.JCheckBoxMenuItem productionModeItem;

	private javax.swing.JCheckBoxMenuItem conductivityViewItem;

	/**
	 * Remembered so that a repeated Stimulator click brings a still-visible dialog to the front
	 * instead of opening a second one. A hidden or closed dialog is replaced by a new instance.
	 */
	private StimulatorDialog stimulatorWindow;
	/**
	 * Same reuse rule as stimulatorWindow, for the Iso I/O dialog.
	 */
	private IsoIOConfigDialog isoIoWindow;

	/**
	 * Kept as a field so addImagePlotterItems can append to it after the bar has been built. It is
	 * attached to the bar only if it held at least one item when createMenuBar finished.
	 */
	private javax.swing.JMenu extraMenu;

	private javax.swing.JMenuBar menuBar2;
	/**
	 * Created only when the handler is an Isx3Device2. For other handlers it stays null, and the
	 * over-icon methods then return without effect.
	 */
	private javax.swing.JLabel overLabel;
	/**
	 * Created on every createMenuBar run. Before that it is null, and the dhd icon methods return
	 * early without touching dhdActive.
	 */
	private javax.swing.JLabel statusLabel;
	/**
	 * Records whether the dhd icon was last shown (true) or cleared (false); it starts as false.
	 */
	private boolean dhdActive = false;

	/**
	 * Exists only when the handler is an Isx3Device2 or Isx5v2Device. updateSyncTimeLabel uses it
	 * without a null check, so that method must only run for those handlers and only after
	 * createMenuBar.
	 */
	private javax.swing.JLabel syncTimeLabel;
	/**
	 * Rebuilt from empty on each updateSyncTimeLabel call; an empty result means the label is
	 * hidden.
	 */
	private String syncTimeTooltip;

	/**
	 * Set while scanning the Isx5v2Device slots for configurable Isx3Device2 cells; when several
	 * slots match, the last one scanned wins. This pair is what the slot IO config action passes
	 * to the controller.
	 */
	private Isx3Device2 cellDevice;
	private int cellIndex;

	/**
	 * Holds the most recently created hardware tester; each tester click replaces it.
	 */
	private DeviceTesterFx hardwareTester = null;

	/**
	 * Builds the frame through the superclass, then hides it when the controller's static
	 * manufacturer is one of three specific constants. For any other manufacturer, visibility is
	 * left as the superclass set it.
	 */
	public MainWindow(final MainController controller) {
		super(controller);
		if (MainController.getManufacturer() == Manufacturer.MIMETAS
				|| MainController.getManufacturer() == Manufacturer.MINCE
				|| MainController.getManufacturer() == Manufacturer.IBIDI) {

			setVisible(false);
		}
	}

	/**
	 * Chooses the central panel and stores it in deviceView. Without a connection the
	 * MeasurementPanel4 variant is used whatever the device type; otherwise the controller's
	 * static device type selects a panel, and for ISX3 the handler class refines the choice
	 * further. When the device type matches no branch, deviceView is returned as it already was. A
	 * null return happens only after the mismatched-device shutdown below.
	 */
	@Override
	protected final javax.swing.JPanel createToolPanel() {
		if (this.controller.getConnection() == null) {
			this.deviceView = new MeasurementPanel4(this.controller);
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.ISX5) {
			this.deviceView = new MeasurementPanel3(this.controller);
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.PGEIS) {
			this.deviceView = new MeasurementPanel2(this.controller);
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.ISX3) {
			// OrganoPlateDevice under the first manufacturer constant. The device is reloaded
			// before needsInit is queried. When it reports that no init is needed, a message goes
			// to standard error, and MeasurementPanel6 is used in both cases.
			if (this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && MainController.getManufacturer() == Manufacturer.MIMETAS) {
				this.controller.reloadDevice();
				if (!((OrganoPlateDevice) this.controller.getConnection().getHandler()).needsInit()) {
					// The text differs only by developer mode: outside developer mode the closing
					// sentence is appended. It is only printed here, and panel creation continues
					// below.
					String info = "This is a Northwind software and a device is connected but contact board is not a northwind contact board.";
					if (!this.controller.developerMode) {
						info += " Software will be closed.";
					}
					System.err.println(info);
				}
				this.deviceView = new MeasurementPanel6(this.controller);
			} else if (this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && MainController.getManufacturer() != Manufacturer.MIMETAS && 
					((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() != 4 && 
					((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() != 64 &&
					((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() != 80 &&
					((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() != 81) {
				// Reached for an OrganoPlateDevice under any other manufacturer whose contact
				// board type is none of 4, 64, 80 or 81. For example, type 80 falls through to the
				// EitDevice and plain-panel checks, while type 5 ends here with an error dialog, a
				// controller shutdown and a null panel.
				JOptionPane.showMessageDialog(this.controller.getMainWindow(), "Northwind device is connected but Software is not for Northwind configured.", "Softwareversion not correct for device." , JOptionPane.ERROR_MESSAGE);
				System.err.println("Hardwareexception is not Northwind!");
				this.controller.shutdown();
				return null;
			} else if (this.controller.getConnection().getHandler() instanceof EitDevice) {
				// EIT handlers get the setup panel. Both this panel and MeasurementPanel receive
				// the frame as well as the controller.
				this.deviceView = new MeasurementSetupPanel(this.controller, this);
			} else {
				this.deviceView = new MeasurementPanel(this.controller, this);
			}
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.ELECTROCHEM) {
			this.deviceView = new SetupPanel2(this.controller);
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.ECX2_32) {
			this.deviceView = new SetupPanel(this.controller);
		} else if (MainController.getDeviceType() == MathDspUtils.DeviceType.PGSTAT) {
			this.deviceView = new MeasurementPanel5(this.controller);
		}
		return this.deviceView;
	}

	/**
	 * Builds the plot popup. The three default-grid entries carry the layout strings "1 1 1", "1
	 * 2" and "2 1" as action commands; actionPerformed matches these by text and forwards them
	 * unchanged to createPlotterGrid. The new and load entries are matched by identity through
	 * their fields, and both fields are reassigned on each call.
	 */
	@Override
	protected final javax.swing.JPopupMenu createPopupMenu() {
		javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();

		this.newPlotterGridItem = new JMenuItem("new Plottergrid");
		this.newPlotterGridItem.addActionListener(this);

		JMenu plotterGrid = new javax.swing.JMenu("default Plottergrid");
		JMenuItem grid111;
		(grid111 = new javax.swing.JMenuItem("111")).setActionCommand("1 1 1");
		grid111.addActionListener(this);
		JMenuItem grid12;
		(grid12 = new javax.swing.JMenuItem("12")).setActionCommand("1 2");
		grid12.addActionListener(this);
		JMenuItem grid21;
		(grid21 = new javax.swing.JMenuItem("21")).setActionCommand("2 1");
		grid21.addActionListener(this);
		plotterGrid.add(grid111);
		plotterGrid.add(grid12);
		plotterGrid.add(grid21);

		this.loadPlotterGridItem = new JMenuItem("load Plottergrid");
		this.loadPlotterGridItem.addActionListener(this);
		pop.add(this.newPlotterGridItem);
		pop.add(plotterGrid);
		pop.add(new javax.swing.JSeparator(javax.swing.SwingConstants.HORIZONTAL));
		pop.add(this.loadPlotterGridItem);

		return pop;
	}

	/**
	 * Creates every menu item, then adds only the ones the connection supports, reading the
	 * handler through controller.getConnection() again at each check. Without a connection the bar
	 * gets File, View, About, the Test menu in developer mode, and, for the PGEIS and PGSTAT
	 * device types, an Extra menu holding only Short Circuit Detection.
	 */
	@Override
	protected final JMenuBar createMenuBar() {
		this.menuBar2 = new JMenuBar();

		this.disconnectItem = new javax.swing.JMenuItem("Disconnect/Reconnect");
		this.disconnectItem.setMnemonic('C');
		this.disconnectItem.addActionListener(this);

		this.closeItem = new javax.swing.JMenuItem("Close");
		this.closeItem.setMnemonic('X');
		this.closeItem.addActionListener(this);

		this.openServerItem = new javax.swing.JMenuItem("Open Server");
		this.openServerItem.setMnemonic('O');
		this.openServerItem.addActionListener(this);

		this.setSynctimeItem = new javax.swing.JMenuItem("Set Synctime");
		this.setSynctimeItem.setMnemonic('S');
		this.setSynctimeItem.addActionListener(this);

		this.aboutItem = new javax.swing.JMenuItem("About");
		this.aboutItem.setMnemonic('A');
		this.aboutItem.addActionListener(this);

		this.offsetItem = new javax.swing.JMenuItem("Offset");
		this.offsetItem.setMnemonic('O');
		this.offsetItem.addActionListener(this);

		this.dcBiasItem = new javax.swing.JMenuItem("DC Bias");
		this.dcBiasItem.setMnemonic('O');
		this.dcBiasItem.addActionListener(this);

		this.ethConfigItem = new javax.swing.JMenuItem("Eth Config");
		this.ethConfigItem.setMnemonic('E');
		this.ethConfigItem.addActionListener(this);

		this.syncGroupConfigItem = new javax.swing.JMenuItem("SyncGroup Config");
		this.syncGroupConfigItem.setMnemonic('S');
		this.syncGroupConfigItem.addActionListener(this);

		this.switchOutputModeItem = new javax.swing.JMenuItem("Switch output mode");
		this.switchOutputModeItem.setMnemonic('S');
		this.switchOutputModeItem.addActionListener(this);

		this.ioConfigItem = new javax.swing.JMenuItem("IO Config");
		this.ioConfigItem.setMnemonic('I');
		this.ioConfigItem.addActionListener(this);

		// A separate object from ioConfigItem despite the same label, so the slot variant routes
		// to showIoConfigSlot with the stored cell while the plain one opens IoConfigDialog.
		this.ioConfigSlotItem = new javax.swing.JMenuItem("IO Config");
		this.ioConfigSlotItem.setMnemonic('I');
		this.ioConfigSlotItem.addActionListener(this);

		this.tempConfigItem = new javax.swing.JMenuItem("Temp Config");
		this.tempConfigItem.setMnemonic('P');
		this.tempConfigItem.addActionListener(this);

		this.temperatureRegulationItem = new javax.swing.JMenuItem("Temperature Regulation");
		this.temperatureRegulationItem.setMnemonic('T');
		this.temperatureRegulationItem.addActionListener(this);

		this.wlanConfigItem = new javax.swing.JMenuItem("WLAN configuration");
		this.wlanConfigItem.setMnemonic('W');
		this.wlanConfigItem.addActionListener(this);

		this.analyzerSettingsItem = new javax.swing.JMenuItem("Analyzer Settings");
		this.analyzerSettingsItem.setMnemonic('A');
		this.analyzerSettingsItem.addActionListener(this);

		this.eitImagePlotterItem = new javax.swing.JMenuItem("EIT Image Plotter");
		this.eitImagePlotterItem.setMnemonic('P');
		this.eitImagePlotterItem.addActionListener(this);

		this.electrodeArrayPlotterItem = new javax.swing.JMenuItem("Electrode Array Image Plotter");
		this.electrodeArrayPlotterItem.setMnemonic('E');
		this.electrodeArrayPlotterItem.addActionListener(this);

		this.voltageDifferencePlotterItem = new javax.swing.JMenuItem("Voltage Difference Plotter");
		this.voltageDifferencePlotterItem.setMnemonic('V');
		this.voltageDifferencePlotterItem.addActionListener(this);

		this.voltageMonitorItem = new javax.swing.JMenuItem("Voltage Monitor");
		this.voltageMonitorItem.addActionListener(this);

		this.performanceTestItem = new javax.swing.JMenuItem("Performance Test");
		this.performanceTestItem.addActionListener(this);

		this.performanceTestAdvancedItem = new javax.swing.JMenuItem("Performance Test Advanced");
		this.performanceTestAdvancedItem.addActionListener(this);

		this.batteryModeItem = new javax.swing.JMenuItem("Battery Mode");
		this.batteryModeItem.setMnemonic('B');
		this.batteryModeItem.addActionListener(this);

		this.temperatureItem = new javax.swing.JMenuItem("Temperature");
		this.temperatureItem.setMnemonic('P');
		this.temperatureItem.addActionListener(this);

		this.multiplexingItem = new javax.swing.JMenuItem("Multiplexing");
		this.multiplexingItem.setMnemonic('M');
		this.multiplexingItem.addActionListener(this);
		
		this.stimulatorItem = new javax.swing.JMenuItem("Stimulator");
		this.stimulatorItem.setMnemonic('S');
		this.stimulatorItem.addActionListener(this);

		this.epixTesterItem = new javax.swing.JMenuItem("Epix_Tester");
		this.epixTesterItem.setMnemonic('T');
		this.epixTesterItem.addActionListener(this);

		// Set for a handler that is a PGStatDevice in bypass, or for an Isx5v2Device with at least
		// one PGStatDevice slot in bypass. For example, slots [Isx3Device2, bypass PGStatDevice,
		// ...] stop the scan at index 1 with the flag set.
		boolean showCellVoltageItem = false;
		if (this.controller.getConnection() != null && (this.controller.getConnection().getHandler() instanceof PGStatDevice
				&& ((PGStatDevice) this.controller.getConnection().getHandler()).isBypass()
				|| this.controller.getConnection().getHandler() instanceof Isx5v2Device)) {
			if (this.controller.getConnection().getHandler() instanceof PGStatDevice) {
				showCellVoltageItem = true;
			}
			if (this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
				for (int index = 0; index < ((Isx5v2Device) this.controller.getConnection().getHandler()).getDeviceCount(); index++) {
					if (((Isx5v2Device) this.controller.getConnection().getHandler()).getDevice(index) instanceof PGStatDevice && 
							((PGStatDevice) ((Isx5v2Device) this.controller.getConnection().getHandler()).getDevice(index)).isBypass()) {
						showCellVoltageItem = true;
						break;
					}
				}
			}
		}

		// Because && binds tighter than ||, developerMode gates only the frontend clause. A
		// PGStatDevice handler with range active or auto range qualifies in any mode, while a
		// frontend that is range-active or auto-ranging counts only in developer mode.
		boolean showVoltageSettingsItem = false;
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof PGStatDevice && 
				(((PGStatDevice) this.controller.getConnection().getHandler()).isRangeActive() 
						|| ((PGStatDevice) this.controller.getConnection().getHandler()).isAutoRange() || 
						(((PGStatDevice) ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend()) != null 
								&& (((PGStatDevice) ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend()).isRangeActive() 
										|| ((PGStatDevice) ((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend()).isAutoRange()))
								&& this.controller.developerMode)) {
			showVoltageSettingsItem = true;
		}
		
		// The cell-limit flag alone gets the narrower label. Either flag together with the
		// voltage-settings flag, or the voltage-settings flag alone, gets the general label. With
		// neither flag the item is not created here, which the null check below and the later menu
		// check rely on.
		if (showCellVoltageItem && !showVoltageSettingsItem) {
			this.cellVoltageSettingsItem = new javax.swing.JMenuItem("Show/set cell voltage limit");
		} else if (showCellVoltageItem || showVoltageSettingsItem) {
			this.cellVoltageSettingsItem = new javax.swing.JMenuItem("Show/set settings");
		}
		// The mnemonic and listener are attached only when one of the two labels was chosen above.
		if (this.cellVoltageSettingsItem != null) {
			this.cellVoltageSettingsItem.setMnemonic('C');
			this.cellVoltageSettingsItem.addActionListener(this);
		}

		this.frontendSettingsItem = new javax.swing.JMenuItem("Set Frontend settings");
		this.frontendSettingsItem.addActionListener(this);
		
		this.connectionRelaysItem = new javax.swing.JMenuItem("Set connection relays");
		this.connectionRelaysItem.addActionListener(this);
		
		this.startSettlingItem = new javax.swing.JMenuItem("Set start measurement settling");
		this.startSettlingItem.addActionListener(this);
		
		this.testStationItem = new javax.swing.JMenuItem("Test Station");
		this.testStationItem.addActionListener(this);
		
		this.shortCircuitItem = new javax.swing.JMenuItem("Short Circuit Detection");
		this.shortCircuitItem.setMnemonic('S');
		this.shortCircuitItem.addActionListener(this);

		this.tempConfigTestItem = new javax.swing.JMenuItem("Temp Config");
		this.tempConfigTestItem.setMnemonic('T');
		this.tempConfigTestItem.addActionListener(this);
		
		// The check state is read and written through the public is/set methods. actionPerformed
		// has no branch for this item or productionModeItem, so a click just toggles the check
		// mark. Both items are created on every build, so those accessors work even when the items
		// are not shown.
		this.hideMessageLogItem = new javax.swing.JCheckBoxMenuItem("Hide Message Log");
		this.hideMessageLogItem.setSelected(false);
		this.hideMessageLogItem.setMnemonic('M');
		this.hideMessageLogItem.addActionListener(this);
				
		this.productionModeItem = new javax.swing.JCheckBoxMenuItem("production mode");
		this.productionModeItem.setSelected(false);
		this.productionModeItem.setMnemonic('P');
		this.productionModeItem.addActionListener(this);

		this.isx3TestItem = new javax.swing.JMenuItem("ISX3v2 Test");
		this.isx3TestItem.setMnemonic('3');
		this.isx3TestItem.addActionListener(this);

		this.isx5TestItem = new javax.swing.JMenuItem("ISX5v2 Test");
		this.isx5TestItem.setMnemonic('5');
		this.isx5TestItem.addActionListener(this);

		this.daq96Item = new javax.swing.JMenuItem("DAQ96Ch");
		this.daq96Item.setMnemonic('D');
		this.daq96Item.addActionListener(this);

		this.xChPgStatTestItem = new javax.swing.JMenuItem("XChPgStat Test");
		this.xChPgStatTestItem.setMnemonic('X');
		this.xChPgStatTestItem.addActionListener(this);

		this.com1806TestItem = new javax.swing.JMenuItem("CoM1806 Test");
		this.com1806TestItem.setMnemonic('6');
		this.com1806TestItem.addActionListener(this);
		
		this.csxTesterItem = new javax.swing.JMenuItem("CSX Tester");
		this.csxTesterItem.addActionListener(this);
		
		this.eisfe64TestItem = new javax.swing.JMenuItem("Eisfe64ch1907 Test");
		this.eisfe64TestItem.setMnemonic('7');
		this.eisfe64TestItem.addActionListener(this);
		
		this.pcm1909TestItem = new javax.swing.JMenuItem("PcM1909 Test");
		this.pcm1909TestItem.setMnemonic('8');
		this.pcm1909TestItem.addActionListener(this);
		
		this.nacsTestItem = new javax.swing.JMenuItem("Nacs Test");
		this.nacsTestItem.setMnemonic('9');
		this.nacsTestItem.addActionListener(this);

		this.eitTestItem = new javax.swing.JMenuItem("EIT Test");
		this.eitTestItem.setMnemonic('W');
		this.eitTestItem.addActionListener(this);

		this.timeDataModeItem = new javax.swing.JMenuItem("Time Data Mode");
		this.timeDataModeItem.setMnemonic('V');
		this.timeDataModeItem.addActionListener(this);

		this.settlingTimeItem = new javax.swing.JMenuItem("Settling Time");
		this.settlingTimeItem.setMnemonic('T');
		this.settlingTimeItem.addActionListener(this);

		this.externalStimulatorItem = new javax.swing.JMenuItem("External Stimulator Control");
		this.externalStimulatorItem.setMnemonic('E');
		this.externalStimulatorItem.addActionListener(this);

		this.neitMeasurementItem = new javax.swing.JMenuItem("nEIT Measurement");
		this.neitMeasurementItem.setMnemonic('N');
		this.neitMeasurementItem.addActionListener(this);
		
		this.isoIoItem = new javax.swing.JMenuItem("Iso I/O");
		this.isoIoItem.setMnemonic('I');
		this.isoIoItem.addActionListener(this);

		// Disconnect/Reconnect appears only for the ISX3, ISX5, PGEIS and PGSTAT device types. Set
		// Synctime additionally needs a connection, a handler that is none of OrganoPlateDevice,
		// TvisDevice or EitDevice, and a device type other than PGEIS and PGSTAT.
		javax.swing.JMenu closeMenu;
		(closeMenu = new javax.swing.JMenu("File")).setMnemonic('F');
		if (MainController.getDeviceType() == MathDspUtils.DeviceType.ISX3 || 
				MainController.getDeviceType() == MathDspUtils.DeviceType.ISX5 || 
				MainController.getDeviceType() == MathDspUtils.DeviceType.PGEIS || 
				MainController.getDeviceType() == MathDspUtils.DeviceType.PGSTAT) {
			closeMenu.add(this.disconnectItem);
			if (this.controller.getConnection() != null && !(this.controller.getConnection().getHandler() instanceof OrganoPlateDevice) && 
					!(this.controller.getConnection().getHandler() instanceof TvisDevice) && 
					!(this.controller.getConnection().getHandler() instanceof EitDevice) && 
					MainController.getDeviceType() != MathDspUtils.DeviceType.PGEIS && 
					MainController.getDeviceType() != MathDspUtils.DeviceType.PGSTAT) {
				closeMenu.add(this.setSynctimeItem);
			}
		}
		
		// the remote control server (SocketCommunication) drives an ISX3
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof Isx3Device) {
			closeMenu.add(this.openServerItem);
		}
    	// Close is added last and unconditionally, so the File menu always ends with it.
    	closeMenu.add(this.closeItem);

		javax.swing.JMenu aboutMenu;
		(aboutMenu = new javax.swing.JMenu("About")).setMnemonic('A');

		aboutMenu.add(this.aboutItem);

		// The Extra menu is assembled from independent checks, and the same item can be added by
		// more than one of them (wlanConfigItem, for example). Because a Swing component has only
		// one parent, a repeated add leaves a single entry at the later position.
		this.extraMenu = new javax.swing.JMenu("Extra");
		this.extraMenu.setMnemonic('E');
		if (this.controller.getConnection() != null) {
			if (this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
				Isx5v2Device isx5 = (Isx5v2Device) this.controller.getConnection().getHandler();
				// Every configurable Isx3Device2 slot adds the same ioConfigSlotItem. The menu
				// therefore shows one entry, and cellIndex and cellDevice end up describing the
				// last matching slot.
				for (int index = 0; index < isx5.getDeviceCount(); index++) {
					if (isx5.getDevice(index) instanceof Isx3Device2 && ((Isx3Device2) isx5.getDevice(index)).isConfigurable()) {
						this.cellIndex = index;
						this.cellDevice = ((Isx3Device2) isx5.getDevice(index));
						this.extraMenu.add(this.ioConfigSlotItem);
					}
				}
			}
			// Any Isx3Device handler gets Offset and DC Bias.
			if (this.controller.getConnection().getHandler() instanceof Isx3Device) {
				this.extraMenu.add(this.offsetItem);
				this.extraMenu.add(this.dcBiasItem);
			}
			// For firmware value 2 the entry depends on bit 0 of getExtraIds()[3]; with any other
			// firmware value it is shown only in developer mode. For example, extraIds[3] = 0x21
			// sets bits 0 and 5, giving IO Config here and Temperature Regulation below, but not
			// WLAN, which needs bit 6.
			if (this.controller.getConnection().getHandler() instanceof Isx3Device) {
				if (this.controller.getConnection().getDeviceId().getArmFirmware() == 2) {
					int flags;
					if ((flags = this.controller.getConnection().getDeviceId().getExtraIds()[3]
							& (1 << 0)) != 0 || this.controller.developerMode) {
						this.extraMenu.add(this.ioConfigItem);
					}
				} else if (this.controller.developerMode) {
					this.extraMenu.add(this.ioConfigItem);
				}
			}
			// For the EPIX_PHENOCOR project id, handlers other than EpiXMeaDevice get the
			// temperature, multiplexing and tester entries. The stimulator entry needs an
			// EpiXMeaDevice handler or developer mode.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.EPIX_PHENOCOR
					.getProjectId()) {
				if (!(this.controller.getConnection().getHandler() instanceof EpiXMeaDevice)) {
					this.extraMenu.add(this.temperatureItem);
					this.extraMenu.add(this.multiplexingItem);
					this.extraMenu.add(this.epixTesterItem);
				}
				if (this.controller.getConnection().getHandler() instanceof EpiXMeaDevice || this.controller.developerMode) {
					this.extraMenu.add(this.stimulatorItem);
				}
			}
			// Same firmware-2 rule as IO Config, using bit 5 of getExtraIds()[3] for Temperature
			// Regulation and bit 6 for WLAN. Any other firmware value shows both only in developer
			// mode.
			if (this.controller.getConnection().getHandler() instanceof Isx3Device) {
				if (this.controller.getConnection().getDeviceId().getArmFirmware() == 2) {
					int flags;
					if ((flags = this.controller.getConnection().getDeviceId().getExtraIds()[3]
							& (1 << 5)) != 0 || this.controller.developerMode) {
						this.extraMenu.add(this.temperatureRegulationItem);
					}
					int flags2;
					if ((flags2 = this.controller.getConnection().getDeviceId().getExtraIds()[3]
							& (1 << 6)) != 0 || this.controller.developerMode) {
						this.extraMenu.add(this.wlanConfigItem);
					}
				} else if (this.controller.developerMode) {
					this.extraMenu.add(this.temperatureRegulationItem);
					this.extraMenu.add(this.wlanConfigItem);
				}
			}
			// Temp Config is keyed on the ISX5V2 project id, not on the handler class.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.ISX5V2.getProjectId()) {
				this.extraMenu.add(this.tempConfigItem);
			}
			int flags;
			// WLAN for the EIT system needs firmware value 3 and either bit 1 of getExtraIds()[0]
			// or developer mode. For example, extraIds[0] = 2 qualifies outside developer mode,
			// and 1 does not.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.EITSYSTEM.getProjectId() && 
					this.controller.getConnection().getDeviceId().getArmFirmware() == 3 && 
					((flags = this.controller.getConnection().getDeviceId().getExtraIds()[0]
							& (1 << 1)) != 0 || this.controller.developerMode)) {
				this.extraMenu.add(this.wlanConfigItem);
			}
			// Eth Config is offered for any Isx3Device handler and for the ISX5V2, EITSYSTEM,
			// AS_PGSTAT_2103 and S_PGSTAT project ids. For the PGSTAT project id it is offered
			// only when the handler is a PGStatDevice whose isChannelActive is true.
			if (this.controller.getConnection().getHandler() instanceof Isx3Device || 
					this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.ISX5V2.getProjectId() ||
					this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.EITSYSTEM.getProjectId() || 
					this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.AS_PGSTAT_2103.getProjectId() || 
					this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.S_PGSTAT.getProjectId() || 
					(this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.PGSTAT.getProjectId() && 
					this.controller.getConnection().getHandler() instanceof PGStatDevice && 
					((PGStatDevice) this.controller.getConnection().getHandler()).isChannelActive())) {
				this.extraMenu.add(this.ethConfigItem);
			}
			// Sync groups are offered for the ISX5V2 project id unless the device type is PGEIS or
			// PGSTAT.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.ISX5V2.getProjectId() && 
					MainController.getDeviceType() != MathDspUtils.DeviceType.PGEIS && 
					MainController.getDeviceType() != MathDspUtils.DeviceType.PGSTAT) {
				this.extraMenu.add(this.syncGroupConfigItem);

			}
			// Analyzer settings are withheld for contact board type 64, the same type that gets
			// the simple view further down.
			if (this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && 
					((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() != 64) {
				this.extraMenu.add(this.analyzerSettingsItem);
			}
			// EIT image plotter for the EITSYSTEM project id, or for an Isx3Device2 handler that
			// reports EIT as configured. addImagePlotterItems can add it later when it is absent.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.EITSYSTEM.getProjectId() || 
					(this.controller.getConnection().getHandler() instanceof Isx3Device2 && 
					((Isx3Device2) this.controller.getConnection().getHandler()).isEitConfigured())) {
				this.extraMenu.add(this.eitImagePlotterItem);
			}
			// the electrode array plotter shows the MUX measurements of an ISX3 setup
			if (this.controller.getConnection().getHandler() instanceof Isx3Device) {
				this.extraMenu.add(this.electrodeArrayPlotterItem);
			}
			// Iso I/O appears for any handler exposing a non-null port state, whatever its class.
			if (this.controller.getConnection().getHandler() != null &&   
					this.controller.getConnection().getHandler().getIsoIoPortState() != null) {
				this.extraMenu.add(this.isoIoItem);
			}
			// The EITSYSTEM project id gets the plotting, performance and monitor entries. The
			// developer-only group below also adds the stimulator entry that the EPIX check uses.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.EITSYSTEM.getProjectId()) {
				this.extraMenu.add(this.voltageDifferencePlotterItem);
				this.extraMenu.add(this.performanceTestItem);
				this.extraMenu.add(this.performanceTestAdvancedItem);
				this.extraMenu.add(this.voltageMonitorItem);
				if (this.controller.developerMode) {
					this.extraMenu.add(this.switchOutputModeItem);
					this.extraMenu.add(this.timeDataModeItem);
					this.extraMenu.add(this.settlingTimeItem);
					this.extraMenu.add(this.stimulatorItem);
					this.extraMenu.add(this.externalStimulatorItem);
				}
				// nEIT needs developer mode, or a handler that both supports the extended
				// measurement and is currently in extended mode.
				if (this.controller.developerMode || 
						(this.controller.getConnection().getHandler().supportsExtendedMeasure() && 
								this.controller.getConnection().getHandler().isExtendedMode())) {
					this.extraMenu.add(this.neitMeasurementItem);
				}
			}
			// Hide Message Log and production mode need the ISX5V2 project id together with either
			// the PGSTAT device type or a project id equal to the PGSTAT project id.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.ISX5V2.getProjectId() && 
					(MainController.getDeviceType() == MathDspUtils.DeviceType.PGSTAT || 
					this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.PGSTAT.getProjectId())) {
				this.extraMenu.add(this.hideMessageLogItem);
				this.extraMenu.add(this.productionModeItem);
			}
			// The relay, settling and test-station dialogs are offered only for the AS_PGSTAT_2103
			// project id.
			if (this.controller.getConnection().getDeviceId().getArmProjectId() == DeviceType.AS_PGSTAT_2103.getProjectId()) {
				this.extraMenu.add(this.connectionRelaysItem);
				this.extraMenu.add(this.startSettlingItem);
				this.extraMenu.add(this.testStationItem);
			}
			// Added only when one of the earlier bypass or range checks created the item.
			if (this.cellVoltageSettingsItem != null) {
				this.extraMenu.add(this.cellVoltageSettingsItem);
			}
			if (this.controller.getConnection().getHandler() instanceof PGStatDevice && 
					((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend() != null) {
				this.extraMenu.add(this.frontendSettingsItem);
			}
			// Battery Mode needs a handler control panel; the same panel supplies the battery
			// label added to the bar at the end.
			if (this.controller.getConnection() != null && 
					this.controller.getConnection().getHandler().getControlPanel() != null) {
				this.extraMenu.add(this.batteryModeItem);
			}
			
		}
		// Short circuit detection depends only on the device type, so it is added even without a
		// connection.
		if (MainController.getDeviceType() == MathDspUtils.DeviceType.PGEIS || MainController.getDeviceType() == MathDspUtils.DeviceType.PGSTAT) {
			this.extraMenu.add(this.shortCircuitItem);
		}
        // For the PGEIS and PGSTAT device types, the Temp Config test entry needs an SpgStatBase
        // handler, or a configurable PolyPotDevice handler with a non-null frontend.
        if ((MainController.getDeviceType() == MathDspUtils.DeviceType.PGEIS || MainController.getDeviceType() == MathDspUtils.DeviceType.PGSTAT) && 
        		this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
        		(this.controller.getConnection().getHandler() instanceof SpgStatBase || 
        				(this.controller.getConnection().getHandler() instanceof PolyPotDevice && 
        				((PGStatDevice) this.controller.getConnection().getHandler()).getFrontend() != null && 
        				this.controller.getConnection().getHandler().isConfigurable()))) {
			this.extraMenu.add(this.tempConfigTestItem);
		}
		// DAQ96Ch appears when any slot device of an Isx5v2Device handler is a Daq96ChDevice; the
		// scan stops at the first match.
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null) {
			if (this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
				boolean hasDaq = false;
				// The handler is read through the Isx5Device type for getDevices, and each element
				// is cast to Device before the Daq96ChDevice test.
				for (Object item : ((Isx5Device) this.controller.getConnection().getHandler()).getDevices()) {
					Device device = (Device) item;
					if (device instanceof Daq96ChDevice) {
						hasDaq = true;
						break;
					}
				}
				if (hasDaq) {
					this.extraMenu.add(this.daq96Item);
				}
			}
		}
		// The Test menu is filled here but attached to the bar only in developer mode. The ISX3v2,
		// ISX5v2 and EIT tests are in it for every device.
		javax.swing.JMenu testMenu;
		(testMenu = new javax.swing.JMenu("Test")).setMnemonic('T');
		testMenu.add(this.isx3TestItem);
		testMenu.add(this.isx5TestItem);
		// XChPgStat Test is offered for a PGStatDevice handler, or for an Isx5v2Device whose
		// isAllIsx5 is true.
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				(this.controller.getConnection().getHandler() instanceof PGStatDevice || (this.controller.getConnection()
				.getHandler() instanceof Isx5v2Device && ((Isx5v2Device) this.controller.getConnection().getHandler())
				.isAllIsx5()))) {
			testMenu.add(this.xChPgStatTestItem);
		}
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof Com1806Device) {
			testMenu.add(this.com1806TestItem);
		}
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof CsxDevice) {
			testMenu.add(this.csxTesterItem);
		}
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof Eis64ChDevice) {
			testMenu.add(this.eisfe64TestItem);
		}
		// Nacs Test is offered only for an OrganoPlateDevice with contact board type 4.
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && 
				((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() == 4) {
			testMenu.add(this.nacsTestItem);
		}
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof PcM1909Device) {
			testMenu.add(this.pcm1909TestItem);
		}
		// epixTesterItem joins the Test menu only for EpiXMeaDevice handlers, which is exactly the
		// case where the EPIX check above keeps it out of Extra.
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null && 
				this.controller.getConnection().getHandler() instanceof EpiXMeaDevice) {
			testMenu.add(this.epixTesterItem);
		}
		testMenu.add(this.eitTestItem);
		
		javax.swing.JMenu viewMenu;
		(viewMenu = new javax.swing.JMenu("View")).setMnemonic('V');
		// The simple item starts selected; the block below then settles the initial choice.
		this.simpleViewItem = new javax.swing.JCheckBoxMenuItem("simple", true);
		this.simpleViewItem.setMnemonic('s');
		this.simpleViewItem.addActionListener(this);
		this.advancedViewItem = new javax.swing.JCheckBoxMenuItem("advanced");
		this.advancedViewItem.setMnemonic('a');
		this.advancedViewItem.setEnabled(true);
		this.advancedViewItem.addActionListener(this);
		this.kineticViewItem = new javax.swing.JCheckBoxMenuItem("kinetic");
		this.kineticViewItem.setMnemonic('k');
		this.kineticViewItem.addActionListener(this);
		this.conductivityViewItem = new javax.swing.JCheckBoxMenuItem("conductivity");
		this.conductivityViewItem.setMnemonic('c');
		this.conductivityViewItem.addActionListener(this);

		// For an OrganoPlateDevice with contact board 64, simple stays the sole selection.
		// Otherwise advanced is selected as well, and once both are in the ButtonGroup the
		// later-added simple item is deselected, because ButtonGroup.add clears a selected button
		// when the group already has a selection.
		if (this.controller.getConnection() != null && 
				this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && 
				((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() == 64) {
			this.simpleViewItem.setSelected(true);
		} else {
			this.advancedViewItem.setSelected(true);
		}
		// Advanced is always in the group and in the View menu. Simple, kinetic and conductivity
		// join the group for any connected handler other than OrganoPlateDevice and TvisDevice;
		// for contact board 64 only simple joins.
		javax.swing.ButtonGroup b;
		(b = new javax.swing.ButtonGroup()).add(this.advancedViewItem);

		if (this.controller.getConnection() != null && 
				!(this.controller.getConnection().getHandler() instanceof OrganoPlateDevice) && 
				!(this.controller.getConnection().getHandler() instanceof TvisDevice)) {
			b.add(this.simpleViewItem);
			b.add(this.kineticViewItem);
			b.add(this.conductivityViewItem);
		} else if (this.controller.getConnection() != null && 
				this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && 
				((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() == 64) {
			b.add(this.simpleViewItem);
		}
		viewMenu.add(this.advancedViewItem);

		// The View menu shows simple, kinetic and conductivity under the same handler rule as the
		// group, except that the EITSYSTEM project id hides them. An EIT system therefore shows
		// only advanced, even though simple is still grouped.
		if (this.controller.getConnection() != null && 
				!(this.controller.getConnection().getHandler() instanceof OrganoPlateDevice) && 
				!(this.controller.getConnection().getHandler() instanceof TvisDevice) && 
				this.controller.getConnection().getDeviceId().getArmProjectId() != DeviceType.EITSYSTEM.getProjectId()) {
			viewMenu.add(this.simpleViewItem);
			viewMenu.add(this.kineticViewItem);
			viewMenu.add(this.conductivityViewItem);
		} else if (this.controller.getConnection() != null && 
				this.controller.getConnection().getHandler() instanceof OrganoPlateDevice && 
				((OrganoPlateDevice) this.controller.getConnection().getHandler()).getTypeContactBoard() == 64) {
			viewMenu.add(this.simpleViewItem);
		}
		// Left-to-right order is File, View, Extra when non-empty, Test in developer mode, then
		// About. The horizontal glue pushes statusLabel, overLabel, the sync-time label and the
		// battery label to the right edge, in that order.
		this.menuBar2.add(closeMenu);
		this.menuBar2.add(viewMenu);
		if (this.extraMenu.getItemCount() > 0) {
			this.menuBar2.add(this.extraMenu);
		}
		if (this.controller.developerMode) {
			this.menuBar2.add(testMenu);
		}
		this.menuBar2.add(aboutMenu);
		this.menuBar2.add(Box.createHorizontalGlue());

		this.statusLabel = new JLabel();
		this.menuBar2.add(this.statusLabel);

		// overLabel is added next to statusLabel only for Isx3Device2 handlers, which is why the
		// over-icon methods check it for null.
		if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof Isx3Device2) {
			this.overLabel = new JLabel();
			this.menuBar2.add(this.overLabel);
		}
		// Sync times are collected once per Isx3 slot for an Isx5v2Device handler, or once for an
		// Isx3Device2 handler.
		if ((this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof Isx3Device2) || 
				(this.controller.getConnection() != null && this.controller.getConnection().getHandler() instanceof Isx5v2Device)) {

			// Raw lists: indicesIsx3 holds the slot indices from getIsx3Indices, and syncTime
			// holds the read values in the same order, which updateSyncTimeLabel relies on to pair
			// them by position. indicesIsx3 stays null for an Isx3Device2 handler, and that null
			// selects the single-device text.
			ArrayList indicesIsx3 = null;
			ArrayList syncTime = new ArrayList();

			if (this.controller.getConnection().getHandler() instanceof Isx5v2Device) {
				if ((indicesIsx3 = ((Isx5v2Device) this.controller.getConnection().getHandler()).getIsx3Indices()) != null 
						&& !indicesIsx3.isEmpty()) {
					for (int index = 0; index < indicesIsx3.size(); ++index) {
						// For each index the controller sends a select command for that slot,
						// reads that slot device's sync time, then sends a select command with -1.
						// The read is the only call between the two selects.
						this.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[]{(Integer) indicesIsx3.get(index)}));
						syncTime.add(this.controller.getSyncTime((Isx3Device2) ((Isx5v2Device) this.controller.getConnection().getHandler()).getDevice((Integer) indicesIsx3.get(index))));
						this.controller.getCommLink().sendCommand(Isx5v2Device.buildSlotSelectCommand(new int[]{-1}));
					}
				}
			} else {
				syncTime.add(this.controller.getSyncTime((Isx3Device2) this.controller.getConnection().getHandler()));
			}

			this.syncTimeLabel = new javax.swing.JLabel();
			// The clock icon is loaded as a resource relative to MainClass, and three spaces of
			// text are set next to it.
			javax.swing.ImageIcon icon = new javax.swing.ImageIcon(MainClass.class.getResource("icons/clock.png"));
			this.syncTimeLabel.setIcon(icon);
			this.syncTimeLabel.setText("   ");

			// Sets the tooltip and visibility; when all times are zero the label is added to the
			// bar but stays hidden.
			updateSyncTimeLabel(syncTime, indicesIsx3);

			this.menuBar2.add(this.syncTimeLabel);
		}

		// The handler's control panel contributes its battery label and starts its icon updates
		// over the comm link's transceiver, on each build that finds a control panel.
		if (this.controller.getConnection() != null && 
				this.controller.getConnection().getHandler().getControlPanel() != null) {
			this.menuBar2.add(this.controller.getConnection().getHandler().getControlPanel().getBatteryLabel());
			this.controller.getConnection().getHandler().getControlPanel().startIconUpdates(
					this.controller.getCommLink().getTransceiver());
		}
		return this.menuBar2;
	}

	/**
	 * Turns sync times into the tooltip of syncTimeLabel, and an empty list hides the label. With
	 * indicesIsx3 null only syncTime.get(0) is used, and a value of 0.0 yields no text. With
	 * indices, both lists must have equal size, and each non-zero entry adds a slot part, with
	 * parts joined by "; ". For example, indices [0, 2] with times [0.0, 0.5] give one part, for
	 * slot 3. Mismatched sizes, an empty index list or all-zero times leave the tooltip empty and
	 * hide the label.
	 */
	public final void updateSyncTimeLabel(final ArrayList<Double> syncTime, final ArrayList<Integer> indicesIsx3) {
		if (syncTime.isEmpty()) {
			this.syncTimeLabel.setVisible(false);
			return;
		}
		this.syncTimeTooltip = "";
		if (syncTime.get(0) !=0.0 && indicesIsx3 == null) {
			this.syncTimeTooltip = "Synctime [s] set: " + MathDspUtils.formatSiPrefix(syncTime.get(0));
		} else if (indicesIsx3 != null && !indicesIsx3.isEmpty() && syncTime.size() == indicesIsx3.size()) {
			for (int index = 0; index < syncTime.size(); ++index) {
				if (syncTime.get(index) != 0.0) {
					if (!this.syncTimeTooltip.equals("")) {
						this.syncTimeTooltip += "; ";
					}
					// slot numbers are shown one-based
					this.syncTimeTooltip += "Synctime slot " + (indicesIsx3.get(index) + 1) + " [s] set: " + MathDspUtils.formatSiPrefix(syncTime.get(index));
				}
			}
		}

		if (this.syncTimeTooltip.equals("")) {
			this.syncTimeLabel.setVisible(false);
			return;
		}
		this.syncTimeLabel.setToolTipText(this.syncTimeTooltip);
		if (!this.syncTimeLabel.isVisible()) {
			this.syncTimeLabel.setVisible(true);
		}
	}

	/**
	 * Puts the ocd icon with three-space text on overLabel, and does nothing when overLabel was
	 * not created. showOvdIcon swaps in the ovd icon on the same label, so only one of the two
	 * icons can show at a time.
	 */
	public final void buildTitle() {
		if (this.overLabel == null) {
			return;
		}
		javax.swing.ImageIcon icon = new javax.swing.ImageIcon(MainClass.class.getResource("icons/ocd.png"));
		this.overLabel.setIcon(icon);
		this.overLabel.setText("   ");
	}

	/**
	 * Replaces whatever icon overLabel shows with the ovd icon, under the same null guard as
	 * buildTitle.
	 */
	public final void showOvdIcon() {
		if (this.overLabel == null) {
			return;
		}
		javax.swing.ImageIcon icon = new javax.swing.ImageIcon(MainClass.class.getResource("icons/ovd.png"));
		this.overLabel.setIcon(icon);
		this.overLabel.setText("   ");
	}

	/**
	 * Shows the dhd icon on statusLabel and sets dhdActive. Before createMenuBar has run the call
	 * is ignored and the flag stays unchanged.
	 */
	public final void showDhdIcon() {
		if (this.statusLabel == null) {
			return;
		}
		javax.swing.ImageIcon icon = new javax.swing.ImageIcon(MainClass.class.getResource("icons/dhd.png"));
		this.statusLabel.setIcon(icon);
		this.statusLabel.setText("   ");
		this.dhdActive = true;
	}

	public final boolean isDhdActive() {
		return this.dhdActive;
	}

	/**
	 * Removes only the icon; the three-space text set by buildTitle or showOvdIcon remains on the
	 * label.
	 */
	public final void clearOverIcon() {
		if (this.overLabel == null) {
			return;
		}
		this.overLabel.setIcon(null);
	}

	/**
	 * Counterpart of showDhdIcon: clears the icon and the flag together, but leaves both untouched
	 * while statusLabel does not exist.
	 */
	public final void clearDhdIcon() {
		if (this.statusLabel == null) {
			return;
		}
		this.statusLabel.setIcon(null);
		this.dhdActive = false;
	}

	/**
	 * The frame opens maximized in both directions.
	 */
	@Override
	protected final void initialize() {
		this.setExtendedState(javax.swing.JFrame.MAXIMIZED_BOTH);
	}

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
    	// Dispatches by comparing the event source with the stored item fields, returning after
    	// the first match. The default-grid entries are the exception and are recognised by their
    	// action-command text. An item field that was never created, such as an absent
    	// cell-voltage item, is null and cannot equal a real source. A source that matches no
    	// branch is ignored.
    	if (e.getSource() == this.closeItem) {
    		this.controller.shutdown();
    		return;
    	} else if (e.getSource() == this.disconnectItem) {
    		this.controller.toggleConnection();
    		return;
		} else if (e.getSource() == this.aboutItem) {
			this.controller.openAbout();
			return;
		} else if (e.getSource() == this.simpleViewItem) {
			// View modes are numbered 1 for simple, 2 for advanced, 3 for kinetic and 4 for
			// conductivity.
			this.controller.setViewMode(1);
			return;
		} else if (e.getSource() == this.advancedViewItem) {
			this.controller.setViewMode(2);
			return;
		} else if (e.getSource() == this.kineticViewItem) {
			this.controller.setViewMode(3);
			return;
		} else if (e.getSource() == this.conductivityViewItem) {
			this.controller.setViewMode(4);
			return;
		} else if (e.getSource() == this.openServerItem) {
			this.controller.openServer();
			return;
    	} else if (e.getSource() == this.setSynctimeItem) {
    		this.controller.setSynctime();
    		return;
    	} else if (e.getActionCommand().equals("1 1 1")) {
    		this.controller.createPlotterGrid(e.getActionCommand());
    		return;
    	} else if (e.getActionCommand().equals("1 2")) {
    		this.controller.createPlotterGrid(e.getActionCommand());
    		return;
    	} else if (e.getActionCommand().equals("2 1")) {
    		this.controller.createPlotterGrid(e.getActionCommand());
    		return;
    	} else if (e.getSource() == this.loadPlotterGridItem) {
    		this.controller.loadPlotterGrid();
    		return;
    	} else if (e.getSource() == this.newPlotterGridItem) {
    		this.controller.newPlotterGrid();
    		return;
    	} else if (e.getSource() == this.offsetItem) {
    		this.controller.offset();
    		return;
    	} else if (e.getSource() == this.dcBiasItem) {
    		this.controller.dcBias();
    		return;
    	} else if (e.getSource() == this.switchOutputModeItem) {
    		this.controller.switchOutputMode();
    		return;
    	} else if (e.getSource() == this.ioConfigItem) {
    		// IoConfigDialog is obtained through getInstance and re-initialized with the
    		// controller on every click before it is shown.
    		IoConfigDialog ioDialog;
    		(ioDialog = IoConfigDialog.getInstance()).initialize(this.controller);
    		ioDialog.showDialog();
    		return;
    	} else if (e.getSource() == this.ioConfigSlotItem) {
    		// Uses the cell captured while the Extra menu was built, that is, the last
    		// configurable Isx3Device2 slot found.
    		this.controller.showIoConfigSlot(this.cellDevice, this.cellIndex);
    		return;
    	} else if (e.getSource() == this.tempConfigItem) {
			new TemperatureConfigDialog(this.controller);
			return;
		} else if (e.getSource() == this.tempConfigTestItem) {
			// NtcDialog follows the same getInstance, initialize, show sequence as IoConfigDialog.
			NtcDialog ntcDialog;
    		(ntcDialog = NtcDialog.getInstance()).initialize(this.controller);
    		ntcDialog.show();
			return;
		} else if (e.getSource() == this.temperatureRegulationItem) {
			new TemperatureRegulationDialog(this.controller);
			return;
		} else if (e.getSource() == this.wlanConfigItem) {
			// The WLAN entry opens MessageDialog with the controller.
			new MessageDialog(this.controller);
			return;
    	} else if (e.getSource() == this.isx3TestItem) {
    		this.controller.runIsx3Test();
    		return;
    	} else if (e.getSource() == this.isx5TestItem) {
    		this.controller.runIsx5Test();
    		return;
    	} else if (e.getSource() == this.ethConfigItem) {
    		this.controller.ethConfig();
    		return;
		} else if (e.getSource() == this.syncGroupConfigItem) {
			new SyncDialog(this.controller).setVisible(true);
			return;
    	} else if (e.getSource() == this.daq96Item) {
    		this.controller.daq96Test();
    		return;
    	} else if (e.getSource() == this.xChPgStatTestItem) {
    		this.controller.xChPgStatTest();
    		return;
    	} else if (e.getSource() == this.eisfe64TestItem || 
    			e.getSource() == this.pcm1909TestItem || 
    			e.getSource() == this.com1806TestItem || 
    			e.getSource() == this.nacsTestItem || 
    			e.getSource() == this.csxTesterItem) {
			Device device = null;
			if (this.controller.getConnection() != null && this.controller.getConnection().getHandler() != null) {
				device = this.controller.getConnection().getHandler();
				device.prepareMeasurement();
			}
			if (device == null) {
                JOptionPane.showConfirmDialog(this.controller.getMainWindow(), "No device connected.", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                return;
			}
			// getSaveDirectories() must hold at least one entry, since index 0 is read.
			this.hardwareTester = new DeviceTesterFx(this.controller.getCommLink().getTransceiver(), 
					device, this.controller.getDeviceNames(), this.controller.getSaveDirectories()[0]);
			Observable2 signalEvents = this.hardwareTester.getSignalEvents();
			new TesterSignalListener(this, signalEvents).fireFrom(null);
    		return;
    	} else if (e.getSource() == this.analyzerSettingsItem) {
    		new AnalyzerSettingsDialog(this.controller);
    		return;
    	} else if (e.getSource() == this.eitImagePlotterItem) {
			new EitDataAnalyzerWindow(this.controller);
			return;
    	} else if (e.getSource() == this.electrodeArrayPlotterItem) {
    		new ElectrodeArrayPlotterDialog(this.controller);
        	return;
		} else if (e.getSource() == this.voltageDifferencePlotterItem) {
			new VoltageDiffPlotter(this.controller);
			return;
		} else if (e.getSource() == this.voltageMonitorItem) {
			new VoltageMonitor(this.controller);
			return;
		} else if (e.getSource() == this.performanceTestItem) {
			this.controller.runPerformanceTest(false);
			return;
		} else if (e.getSource() == this.performanceTestAdvancedItem) {
    		this.controller.runPerformanceTest(true);
    		return;
    	} else if (e.getSource() == this.cellVoltageSettingsItem) {
    		new DeviceSettingsDialog(this.controller);
    		return;
    	} else if (e.getSource() == this.frontendSettingsItem) {
    		new FrontendSettingsDialog(this.controller);
    		return;
    	} else if (e.getSource() == this.eitTestItem) {
            this.controller.eitTest();
    		return;
    	} else if (e.getSource() == this.timeDataModeItem) {
    		// The item is disabled while its dialog is open, so the dialog cannot be opened a
    		// second time from here. Both windowClosing and windowClosed re-enable it, covering a
    		// close through the window frame as well as a dispose from code.
    		TimeDataModeDialog timeDataWindow;
    		(timeDataWindow = new TimeDataModeDialog(this.controller)).addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent event) {
					timeDataModeItem.setEnabled(false);
				}

				@Override
				public void windowIconified(WindowEvent event) {
				}

				@Override
				public void windowDeiconified(WindowEvent event) {
				}

				@Override
				public void windowDeactivated(WindowEvent event) {
				}

				@Override
				public void windowClosing(WindowEvent event) {
					timeDataModeItem.setEnabled(true);
				}

				@Override
				public void windowClosed(WindowEvent event) {
					timeDataModeItem.setEnabled(true);
				}

				@Override
				public void windowActivated(WindowEvent event) {
				}
			});
    		timeDataWindow.setVisible(true);
    		return;
    	} else if (e.getSource() == this.settlingTimeItem) {
			SettlingTimeDialog settlingTimeWindow;
			(settlingTimeWindow = new SettlingTimeDialog(this.controller)).addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent event) {
					settlingTimeItem.setEnabled(false);
				}

				@Override
				public void windowIconified(WindowEvent event) {
				}

				@Override
				public void windowDeiconified(WindowEvent event) {
				}

				@Override
				public void windowDeactivated(WindowEvent event) {
				}

				@Override
				public void windowClosing(WindowEvent event) {
					settlingTimeItem.setEnabled(true);
				}

				@Override
				public void windowClosed(WindowEvent event) {
					settlingTimeItem.setEnabled(true);
				}

				@Override
				public void windowActivated(WindowEvent event) {
				}
			});
			settlingTimeWindow.setVisible(true);
			return;
    	} else if (e.getSource() == this.shortCircuitItem) {
    		this.controller.shortCircuitTest();
    		return;
    	} else if (e.getSource() == this.batteryModeItem) {
    		// Passes this frame as parent, the comm link transceiver and the value 5 to the
    		// control panel's battery mode dialog. It relies on the item having been added only
    		// when a control panel exists.
    		this.controller.getConnection().getHandler().getControlPanel().showBatteryModeDialog(this, 
    				this.controller.getCommLink().getTransceiver(), 5);
    		return;
    	} else if (e.getSource() == this.temperatureItem) {
    		new TemperatureStreamingDialog(this.controller).setVisible(true);
    		return;
    	} else if (e.getSource() == this.multiplexingItem) {
    		new MultiplexingDialog(this.controller).setVisible(true);
    		return;
    	} else if (e.getSource() == this.stimulatorItem) {
    		// A new dialog is created when none exists or the previous one is no longer visible;
    		// otherwise the visible dialog just receives focus.
    		if (this.stimulatorWindow == null || !this.stimulatorWindow.isVisible()) {
    			this.stimulatorWindow = new StimulatorDialog(this.controller);
    			this.stimulatorWindow.setVisible(true);
    			return;
    		}
    		this.stimulatorWindow.requestFocus();
    		return;
    	} else if (e.getSource() == this.externalStimulatorItem) {
			ExternalStimulatorDialog stimModExtPane;
			(stimModExtPane = new ExternalStimulatorDialog(this.controller)).addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent event) {
					externalStimulatorItem.setEnabled(false);
				}

				@Override
				public void windowIconified(WindowEvent event) {
				}

				@Override
				public void windowDeiconified(WindowEvent event) {
				}

				@Override
				public void windowDeactivated(WindowEvent event) {
				}

				@Override
				public void windowClosing(WindowEvent event) {
					externalStimulatorItem.setEnabled(true);
				}

				@Override
				public void windowClosed(WindowEvent event) {
					externalStimulatorItem.setEnabled(true);
				}

				@Override
				public void windowActivated(WindowEvent event) {
				}
			});
			stimModExtPane.setVisible(true);
			return;
    	} else if (e.getSource() == this.neitMeasurementItem) {
    		MeasurementDialog measurementDialog;
    		(measurementDialog = new MeasurementDialog(this.controller)).setVisible(true);
    		return;
    	} else if (e.getSource() == this.isoIoItem) {
    		// Same reuse rule as the stimulator dialog.
    		if (this.isoIoWindow == null || !this.isoIoWindow.isVisible()) {
    			this.isoIoWindow = new IsoIOConfigDialog(this.controller);
    			this.isoIoWindow.setVisible(true);
    			return;
    		}
    		this.isoIoWindow.requestFocus();
    		return;
    	} else if (e.getSource() == this.epixTesterItem) {
			new TesterDialog(this.controller).setVisible(true);
			return;
    	} else if (e.getSource() == this.startSettlingItem) {
    		new SettlingRelayDialog(this.controller);
    		return;
    	} else if (e.getSource() == this.connectionRelaysItem) {
    		new OutputRelayDialog(this.controller);
    		return;
    	} else if (e.getSource() == this.testStationItem) {
			new CalibrationDialog(this.controller);
			return;
    	}
    }

	/**
	 * Reads the check box directly; valid once createMenuBar has created the item, whether or not
	 * it is shown.
	 */
	public final boolean isHideMessageLogSelected() {
		return hideMessageLogItem.isSelected();
	}
	
	public final void setHideMessageLogSelected(final boolean selected) {
		this.hideMessageLogItem.setSelected(selected);
	}

	/**
	 * Same read-through for production mode, with the same precondition.
	 */
	public final boolean isProductionModeSelected() {
		return productionModeItem.isSelected();
	}
	
	public final void setProductionModeSelected(final boolean selected) {
		this.productionModeItem.setSelected(selected);
	}

	/**
	 * Adds the EIT image plotter and voltage difference plotter to the Extra menu unless the image
	 * plotter is already there. Presence is tested only for eitImagePlotterItem, so an existing
	 * voltage difference entry is moved to the end by the second add. Items added here are visible
	 * only if the Extra menu was attached to the bar when it was built.
	 */
	public final void addImagePlotterItems() {
		boolean isContainMenu = false;

		for (int index = 0; index < this.extraMenu.getItemCount(); index++) {
			if (this.extraMenu.getItem(index).equals(eitImagePlotterItem)) {
				isContainMenu = true;
			}
		}

		if (!isContainMenu) {
			this.extraMenu.add(this.eitImagePlotterItem);
			this.extraMenu.add(this.voltageDifferencePlotterItem);
		}
	}
}
