package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.mux.AbstractMuxConfig;
import de.dalrero.mathdsp.mux.FixedChannelMux;
import de.dalrero.mathdsp.mux.MuxConfig;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.selectionpanelsfx.EISfe64ch1907SelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.MuxAny2AnySelectionPanelFx;
import de.dalrero.mathdsp.utility.selectionpanelsfx.PortSelectionPanelFx;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This is a custom panel which is constructed to select a channel how to apply
 * a measurement and/or their properties.
 */
public final class ChannelSelectionPanel2 extends JPanel implements ItemListener {

	{
		// created but never added to the panel
		new JLabel("Config:");
	}

	Device device;
	Device parentDevice;
	
	private JComboBox<Integer> measureConfigCombo;
	private JComboBox<String> channelCombo;
	private JPanel cardPanel;
	private MeaControlPanel meaPanel;
	private ExtMuxSetting extMuxPanel;
	JFXPanel mux32FxPanel;
	JFXPanel meaFxPanel;
	JFXPanel mux96FxPanel;
	JFXPanel mainPortFxPanel;
	MuxAny2AnySelectionPanelFx mux32Panel;
	MuxAny2AnySelectionPanelFx ext2Panel;
	MuxAny2AnySelectionPanelFx mux96Panel;
	PortSelectionPanelFx portPanel;	
	private PortSelectionPanel ecisAdapterPanel;
	private PortSelectionPanel slideChipPanel;
	private ChannelSettingsPanel slideChip1910Panel;
	private ChannelSelectionPanel organoPlatePanel;
	private ChannelCheckPanel piaPanel;
	private FixedChannelSelectPanel tvisPanel;
	
	EISfe64ch1907SelectionPanelFx eisPanel;
	private ChannelGridPanel bisPanel;
	private int bisSelectorValue = -1;
	private ChannelSelectPanel cellZScopePanel;
	
	private int measureConfig;
	private int secondaryPortIndex;
	private String[] channelNames = {"MAIN PORT", "MEA", "EXTMUX32", "MUX32", "MUX96"};
	private Integer[] measureConfigs = {1, 2};
	private MuxConfig bis;
	int[][] selectedChannels = null;
	HashMap<int[], String> channelMap;

	/**
	 * Creates a new ChannelSelectionPanel.
	 */
	public ChannelSelectionPanel2() {
		// With this constructor, device and parentDevice stay null and the default channel names
		// and modes {1, 2} are used.
		channelMap = new HashMap<int[], String>();
		initUi();
	}

	/**
	 * Creates a new ChannelSelectionPanel set up with given parameters.
	 *
	 * @param avaibleBISchannels list of available options for the {@code channelCombo}.
	 * @param availableMeasureConfig available integer number of point modes (for {@code measureConfigCombo}).
	 */
	public ChannelSelectionPanel2(final String[] avaibleBISchannels, final int[] availableMeasureConfig) {
		channelMap = new HashMap<int[], String>();
		this.configure(null, null, avaibleBISchannels, availableMeasureConfig, -1, -1, -1);
	}

	/**
	 * Creates a new ChannelSelectionPanel set up with given parameters.
	 *
	 * @param device a device for panel set up (AKA configuration) / information
	 * about connected devices
	 * @param avaibleBISchannels list of available options for the {@code channelCombo}.
	 * @param availableMeasureConfig available integer number of point modes (for {@code measureConfigCombo}).
	 */
	public ChannelSelectionPanel2(final Device device, final String[] avaibleBISchannels, final int[] availableMeasureConfig) {
		channelMap = new HashMap<int[], String>();
		this.configure(null, device, avaibleBISchannels, availableMeasureConfig, -1, -1, -1);
	}

	/**
	 * Creates a new ChannelSelectionPanel set up with given parameters.
	 *
	 * @param device a device for panel set up (AKA configuration) / information
	 * about connected devices
	 * @param avaibleBISchannels list of available options for the {@code channelCombo}.
	 * @param availableMeasureConfig available integer number of point modes (for {@code measureConfigCombo}).
	 */
	public ChannelSelectionPanel2(final Device device, final String[] avaibleBISchannels, final
			int[] availableMeasureConfig, final int[][] selectedChannels) {
		channelMap = new HashMap<int[], String>();
		this.selectedChannels = selectedChannels;
		this.configure(null, device, avaibleBISchannels, availableMeasureConfig, -1, -1, -1);
	}
	
	/**
	 * Creates a new ChannelSelectionPanel set up with given parameters.
	 *
	 * @param device a device for panel set up (AKA configuration) / information
	 * about connected devices
	 * @param avaibleBISchannels list of available options for the {@code channelCombo}.
	 * @param bis is (Advanced) Bioimpedance module with defined modes.
	 */
	public ChannelSelectionPanel2(final Device device,
			final String[] avaibleBISchannels, final MuxConfig bis, int internalMuxPortCount, int internalMuxChannelCount) {
		channelMap = new HashMap<int[], String>();
		this.bis = bis;
		// bis must be non-null here, because its modes are read before configure runs.
		this.configure(null, device, avaibleBISchannels, bis.modes(), internalMuxPortCount, internalMuxChannelCount, -1);
	}
	
	/**
	 * Creates a new ChannelSelectionPanel set up with given parameters,
	 * including channel selection.
	 *
	 * @param parentDevice a device for panel set up (AKA configuration) / information
	 * about connected devices
	 * @param device a device for panel set up (AKA configuration) / information
	 * about connected devices
	 * @param avaibleBISchannels list of available options for the {@code channelCombo}.
	 * @param availableMeasureConfig available integer number of point modes (for {@code measureConfigCombo}).
	 * @param selectedChannels selected channels at the time of this current
	 * creation of the channelsetting GUI
	 */
	public ChannelSelectionPanel2(final Device parentDevice, final Device device, final String[] avaibleBISchannels, final
			int[] availableMeasureConfig, final int internalMuxPortCount, final int internalMuxChannelCount
			, final int[][] selectedChannels) {
		channelMap = new HashMap<int[], String>();
		this.selectedChannels = selectedChannels;
		this.configure(parentDevice, device, avaibleBISchannels, availableMeasureConfig, internalMuxPortCount, internalMuxChannelCount, -1);
	}
	
	private void configure(final Device parentDevice, final Device device, final String[] avaibleBISchannels, final int[] availableMeasureConfig, final int internalMuxPortCount, final int internalMuxChannelCount, final int channelCount) {
		this.device = device;
		this.parentDevice = parentDevice;
		channelNames = avaibleBISchannels;
		if (availableMeasureConfig != null) {
			// The first entry becomes the default mode, so a non-null array must hold at least one
			// entry or this throws.
			measureConfig = availableMeasureConfig[0];
			final Integer[] tmp = new Integer[availableMeasureConfig.length];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = availableMeasureConfig[i];
			}
			measureConfigs = tmp;
		}
		// Must run after channelNames is assigned, because hasSecondaryPort scans it. An index of
		// -1 means there is no secondary port.
		if (hasSecondaryPort()) {
			secondaryPortIndex = 0;
		} else {
			secondaryPortIndex = -1;
		}
		// bisSelectorValue stays -1 unless a "BiSfeHF1710" entry is listed and bis is a
		// FixedChannelMux. Only the MuxConfig constructor sets bis before this runs. The -1 later
		// decides whether the "Port" card is built.
		for (int i=0; i<avaibleBISchannels.length; i++) {
			if (avaibleBISchannels[i] != null) {
				if (avaibleBISchannels[i].equals("BiSfeHF1710") &&
						(bis instanceof FixedChannelMux)) {
					bisSelectorValue = ((FixedChannelMux)bis).getChannelCount();
				} else {
					if (avaibleBISchannels[i].equals("BiSfeHF1710") &&
							(bis == null)) {
						System.err.println("bis in ChannelSelectionPanel is null");
					}
				}
			}
		}
		// The UI is built last, so the combos and cards use the configured channel names and modes
		// instead of the field defaults.
		initUi();
	}

	@SuppressWarnings("unchecked")
	private void initUi() {

		/* General layout */

		this.setLayout(new GridBagLayout());

		// Holds the configured point modes. The renderer shows each mode's name rather than its
		// number.
		measureConfigCombo = new JComboBox<Integer>(measureConfigs);
		measureConfigCombo.setRenderer(new MeasureConfigRenderer());

		channelCombo = new JComboBox<String>();
		for (String channel : channelNames) {
			// "SECONDARY PORT" is never offered as a card. It is tracked only through
			// secondaryPortIndex.
			if (channel != "SECONDARY PORT") {
				channelCombo.addItem(channel);
			}
		}
		// The listener is added after the initial selection, so building the panel fires no
		// itemStateChanged.
		channelCombo.setSelectedItem(channelNames[0]);
		channelCombo.addItemListener(this);

		/* Card layout */

		// Mea multiplexer
		meaPanel = new MeaControlPanel();

		// Extmux 32
		extMuxPanel = new ExtMuxSetting();	
		
		mux32FxPanel = new JFXPanel();
		FxGui.attachEmbed(mux32FxPanel);
		
    	// Keeps the JavaFX runtime alive after its last window closes, so the embedded FX panels
    	// still work when this Swing panel is hidden and shown again.
    	Platform.setImplicitExit(false);
		
		// The FXML load is queued on the Swing thread and then handed to the FX thread, so it runs
		// after the constructor has returned. Until then mux32Panel is null, which is why
		// getChannelSelection checks it before use.
		SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
            	FxGui.runLater(new Runnable() {
					
					@Override
					public void run() {
						try {
							final FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/MuxAny2AnySelectionPane.fxml"));
							mux32Panel = new MuxAny2AnySelectionPanelFx();
							// The channel limit is applied only when the device reports a positive
							// internal mux channel count. Otherwise the panel keeps its own
							// default.
							if (device != null && device instanceof Isx3Device2 &&
									((Isx3Device2)device).getInternalMuxChannelCount() > 0) {
								mux32Panel.setMaxChannels(((Isx3Device2)device).getInternalMuxChannelCount());
							}
							loader.setController(mux32Panel);
							final Parent root = loader.load();
							final Scene mainScene = new Scene(root);
							mainScene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
							mux32FxPanel.setScene(mainScene);
							// The preset selection is pushed only if the internal mux (or EXT2)
							// card is the current combo choice when this deferred task runs.
							// selectedChannels may have been replaced by setSelectedChannel before
							// then.
							if (selectedChannels != null) {
								if (mux32Panel != null && isMuxSelected(false) == true) {
									mux32Panel.setChannelSelection(selectedChannels);
								}
							}
						} catch (final IOException ioe) {
							throw new RuntimeException(ioe);
						}
					}
				});
            }
          });

		meaFxPanel = new JFXPanel();
		FxGui.attachEmbed(meaFxPanel);
		
		// Like the MUX32 pane, these panes are filled after the constructor returns, so the fields
		// they set may still be null right after construction.
		final var muxAnySelectionTask = new MuxAnySelectionTask(this);
		SwingUtilities.invokeLater(muxAnySelectionTask);
		
		mux96FxPanel = new JFXPanel();
		FxGui.attachEmbed(mux96FxPanel);
		
		final var muxAnyTask = new MuxAnyTask(this);
		SwingUtilities.invokeLater(muxAnyTask);
		
		mainPortFxPanel = new JFXPanel();
		FxGui.attachEmbed(mainPortFxPanel);

		// Port Selection panel
		final var portSelectionTask = new PortSelectionTask(this);
		SwingUtilities.invokeLater(portSelectionTask);
		
		ecisAdapterPanel = new PortSelectionPanel(1, 8);
		slideChipPanel = new PortSelectionPanel(2, 25);
		slideChip1910Panel = new ChannelSettingsPanel();
		
		organoPlatePanel = new ChannelSelectionPanel();

		// PIA panel
		piaPanel = new ChannelCheckPanel();
		piaPanel.setChannelsEnabled(true);
		
		// TVIS panel
		tvisPanel = new FixedChannelSelectPanel();
		tvisPanel.setChannelsEnabled(true);

		// Cell-Z-scope
		cellZScopePanel =  new ChannelSelectPanel();
		cellZScopePanel.enableControls(true);

		// BiS fixed Multiplexer (bisSelectorValue is the channel count)
		bisPanel = new ChannelGridPanel(bisSelectorValue);
		bisPanel.setChannelsEnabled(true);

		/*
		 * Assemble all to a card layout. Do not add to ui yet, since card
		 * panel will be shown/hidden based on the selected channel.
		 */

		cardPanel = new JPanel(new CardLayout());

		// Card names must equal the combo item strings. CardLayout.show does nothing for a name
		// that has no card.
		cardPanel.add(mainPortFxPanel, "MAIN PORT");
		// The "MEA" card is the Swing meaPanel unless the parent is a MeaDevice. In that case the
		// FX panel takes the name below. getChannelSelection branches on the same test.
		if (parentDevice == null ||
				(!(parentDevice instanceof MeaDevice))) {
			cardPanel.add(meaPanel, "MEA");
		}
		
		cardPanel.add(ecisAdapterPanel, "ECISadapter");
		
		cardPanel.add(extMuxPanel, "EXTMUX32");
		if (parentDevice != null &&
				(parentDevice instanceof MeaDevice)) {
			cardPanel.add(meaFxPanel, "MEA");
		} else {
			if (device instanceof Isx3Device2) {
				if (((Isx3Device2)device).getExtPortAdapterName() != null &&
						(!((Isx3Device2)device).getExtPortAdapterName().equals("ECISadapter"))) {
					// The FX panel is named after the device's ext port module. ECISadapter is
					// skipped because it already has its own card.
					cardPanel.add(meaFxPanel, ((Isx3Device2)device).getExtPortAdapterName());
				}
			}
		}
		cardPanel.add(mux96FxPanel, "MUX96");
		if (device instanceof Isx3Device2) {
			// Named after the internal mux, so selecting that name makes isMuxSelected(false)
			// true.
			cardPanel.add(mux32FxPanel, ((Isx3Device2)device).getInternalMuxName());
		}
		cardPanel.add(slideChipPanel, "SLIDE CHIP ADAPTER");
		cardPanel.add(slideChip1910Panel, "SLIDE CHIP ADAPTER 1910");
		cardPanel.add(organoPlatePanel, "ORGANO PLATE");
		// A single-entry channel list picks one specialised card. When bisSelectorValue was set,
		// the BiS panel is registered as "Port" instead.
		if (channelNames.length == 1 &&
				channelNames[0] == "PIA") {
			cardPanel.add(piaPanel, "PIA");
		} else {		
			if (channelNames.length == 1 &&
					channelNames[0] == "Cell-Z-scope 2") {
				cardPanel.add(cellZScopePanel, "Cell-Z-scope 2");
			} else {
				if (channelNames.length == 1 &&
						channelNames[0] == "BiSfeHF1710") {
					cardPanel.add(bisPanel, "BiSfeHF1710");
				} else {
					if (bisSelectorValue != -1) {
						if (channelNames.length == 1 &&
								channelNames[0] == "Port") {
							bisPanel.updateChannelLabels();
						}
						cardPanel.add(bisPanel, "Port");
					} else {
						if (channelNames.length == 1 &&
								channelNames[0] == "TVIS") {
							cardPanel.add(tvisPanel, "TVIS");
						} else {
							if (channelNames.length == 1 &&
									channelNames[0] == "EISfe64ch1907") {
								final var eisFxPanel = new JFXPanel();
								FxGui.attachEmbed(eisFxPanel);
								cardPanel.add(eisFxPanel, "EISfe64ch1907");					
								// Same reason as above: the EIS FX pane must survive hidden
								// windows.
								Platform.setImplicitExit(false);
								final var eisfeSelectionTask = new EisfeSelectionTask(this, eisFxPanel);
								SwingUtilities.invokeLater(eisfeSelectionTask);
								
							}
						}
					}
				}
			}
		}
		( (CardLayout) cardPanel.getLayout()).show(cardPanel, channelCombo.getSelectedItem().toString());

		/*
		 * Assemble a selector panel for the channel selection.
		 */

		final JPanel channelPanel = new JPanel(new GridBagLayout());
		Insets inset = new Insets(0, 0, 0, 10);
 
		// A sole BiSfeHF1710 or Port entry hides the label and combo. The combo still exists and
		// still drives the selected card and getSelectedChannel.
		if (!(channelNames.length == 1 &&
				(channelNames[0] == "BiSfeHF1710" ||
				 channelNames[0] == "Port"))) {
			MathDspUtils.addToGridBag(channelPanel,
					new JLabel("Channel:"), 2, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.NONE, GridBagConstraints.EAST, inset);
			
			MathDspUtils.addToGridBag(channelPanel, channelCombo, 3, 0);
		}

		/*
		 * Assemble high level stuff.
		 */

		if (!(channelNames.length == 1 &&
				channelNames[0] == "EISfe64ch1907")) {
			// For a sole EISfe64ch1907 entry the whole selector row is left out, and grid row 0
			// stays empty.
			MathDspUtils.addToGridBag(this, channelPanel, 0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.HORIZONTAL);
		}
		MathDspUtils.addToGridBag(this, new JSeparator(SwingConstants.HORIZONTAL),
			0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		MathDspUtils.addToGridBag(this, cardPanel, 0, 2, 1, 1, 1.0, 1.0);
	}

	/**
	 * Tells, whether this channel selection panel has a secondary port in its
	 * configuration or not.
	 */
	final boolean hasSecondaryPort() {
		if (channelNames == null) {
			System.out.println("ChannelSelectionPanel hasBNC2() avaibleBISchannels is null.");
			return false;
		}
		for (final String BISchannel : channelNames) {
			if (BISchannel == null) {
				System.out.println("ChannelSelectionPanel hasBNC2() avaibleBISchannels is not null but one of the array elements.");
				continue;
			}
			if (BISchannel.equals("SECONDARY PORT")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the measure config.
	 */
	public final int getMeasureConfig() {
		return measureConfig;
		
	}
	
	/**
	 * Gets the secondary port index.
	 */
	public final int getSecondaryPortIndex() {
		return secondaryPortIndex;
	}

	/**
	 * Sets {@linkplain #measureConfig} to given mode.
	 */
	public final void setMeasureConfig(final int measureConfig) {
		this.measureConfig = measureConfig;
	}

	/**
	 * Sets the secondary port index to given value.
	 */
	public final void setSecondaryPortIndex(final int measureConfig) {
		this.secondaryPortIndex = measureConfig;
	}

	/**
	 * Returns the name of the channel on the {@link #channelCombo}.
	 */
	public final String getSelectedChannel() {
		return channelCombo.getSelectedItem().toString();
	}

	/**
	 * Returns the configuration of the currently selected channel.
	 * For the MEA and EXTMUX32 channels the returned array contains the
	 * C, R, W and WS columns.
	 *
	 * @return an array of InformationColumns; an entry in the array represents a MUX entry in the GUI
	 */
	public final int[][] getChannelSelection() {
		/*
		 * Collect selected channel configurations.
		 */

		int[][] ret = null;
		if (channelCombo.getSelectedItem().equals("MEA") &&
				(parentDevice == null ||
				(!(parentDevice instanceof MeaDevice)))) {
			
			// The MEA and EXTMUX32 results are column-major: the C, R, W and WS columns in that
			// order.
			ret = new int[4][];
			ret[0] = meaPanel.getCColumn();
			ret[1] = meaPanel.getRColumn();
			ret[2] = meaPanel.getWColumn();
			ret[3] = meaPanel.getWsColumn();
			
		} else if (channelCombo.getSelectedItem().equals("EXTMUX32")) {
			
			ret = new int[4][];
			ret[0] = extMuxPanel.getCPorts();
			ret[1] = extMuxPanel.getRPorts();
			ret[2] = extMuxPanel.getWPorts();
			ret[3] = extMuxPanel.getWSPorts();
			
		} else if (isMuxSelected(true) == true ||
				(channelCombo.getSelectedItem().equals("MEA") &&
				(parentDevice != null &&
				(parentDevice instanceof MeaDevice)))) {
			
			if(ext2Panel != null) {
				ret = ext2Panel.getChannelSelection();
			}

		} else if (channelCombo.getSelectedItem().equals("MUX96")) {
			
			if (mux96Panel != null) {
				ret = mux96Panel.getChannelSelection();
			}
			
		} else if (isMuxSelected(false) == true) {

			if (mux32Panel != null) {
				ret = mux32Panel.getChannelSelection();
			}
			
		} else if (channelCombo.getSelectedItem().equals("ECISadapter")) {
			
			ret = new int[1][];
			ret[0] = ecisAdapterPanel.getCPorts();
			
		} else if (channelCombo.getSelectedItem().equals("SLIDE CHIP ADAPTER")) {
		
			ret = new int[2][];
			ret[0] = slideChipPanel.getCPorts();
			ret[1] = slideChipPanel.getWPorts();
		
		} else if (channelCombo.getSelectedItem().equals("SLIDE CHIP ADAPTER 1910")) {

			ret = slideChip1910Panel.getChannelConfigs();
			
		} else if (channelCombo.getSelectedItem().equals("ORGANO PLATE")) {

			ret = new int[1][];
			ret[0] = organoPlatePanel.getSelectedChannels();
			
		} else if (channelCombo.getSelectedItem().equals("PIA")) {

			ret = new int[1][];
			ret[0] = piaPanel.getSelectedChannels();
		
		} else if (channelCombo.getSelectedItem().equals("BiSfeHF1710") ||
				channelCombo.getSelectedItem().equals("Port")) {
				
			ret = new int[1][];
			ret[0] = bisPanel.getSelectedChannels();
			
		} else if (channelCombo.getSelectedItem().equals("Cell-Z-scope 2")) {

			ret = new int[1][];
			ret[0] = cellZScopePanel.getSelectedChannels();
			
		} else if (channelCombo.getSelectedItem().equals("TVIS")) {

			ret = new int[1][];
			ret[0] = tvisPanel.getSelectedChannels();
		
		} else if (channelCombo.getSelectedItem().equals("EISfe64ch1907")) {
			
			if (eisPanel != null) {
				ret = eisPanel.getChannelSelection();
			}
		}
		return ret;
	}

	/**
	 * Sets the presented channel selection to the one specified as a parameter.
	 *
	 * @param bisChannel the channel to select
	 * @param extMuxChannels can be null; contains the channel configuration
	 * for the selected channel
	 */
	public final void setSelectedChannel(final String bisChannel, final
			int[][] extMuxChannels) {
		// set extmux selections if necessary
		channelCombo.setSelectedItem(bisChannel);
		if (bisChannel.equals("MEA") &&
				extMuxChannels != null &&
				(parentDevice == null ||
				(!(parentDevice instanceof MeaDevice)))) {
			// Each row is one mux entry and must hold at least four values, C, R, W and WS. Rows
			// are turned into columns, for example {{1,2,3,4},{5,6,7,8}} gives C {1,5}, R {2,6}, W
			// {3,7} and WS {4,8}.
			final int [] cPorts = new int[extMuxChannels.length];
			final int [] rPorts = new int[extMuxChannels.length];
			final int [] wPorts = new int[extMuxChannels.length];
			final int [] wsPorts = new int[extMuxChannels.length];
			for (int i=0; i<wsPorts.length; i++) {
				cPorts[i] = extMuxChannels[i][0];
				rPorts[i] = extMuxChannels[i][1];
				wPorts[i] = extMuxChannels[i][2];
				wsPorts[i] = extMuxChannels[i][3];
			}
			meaPanel.addConfigRow(cPorts, rPorts, wPorts, wsPorts);
		} else {
			if (bisChannel.equals("EXTMUX32") &&
					extMuxChannels != null) {
				final int [] cPorts = new int[extMuxChannels.length];
				final int [] rPorts = new int[extMuxChannels.length];
				final int [] wPorts = new int[extMuxChannels.length];
				final int [] wsPorts = new int[extMuxChannels.length];
				for (int i=0; i<wsPorts.length; i++) {
					cPorts[i] = extMuxChannels[i][0];
					rPorts[i] = extMuxChannels[i][1];
					wPorts[i] = extMuxChannels[i][2];
					wsPorts[i] = extMuxChannels[i][3];
				}
				extMuxPanel.addEntries(cPorts, rPorts, wPorts, wsPorts);
			} else {
				if (bisChannel.equals("ECISadapter") &&
						extMuxChannels != null) {
					// Only the first value of each row is used. The R, W and WS arrays are passed
					// all zero.
					final int [] cPorts = new int[extMuxChannels.length];
					final int [] rPorts = new int[extMuxChannels.length];
					final int [] wPorts = new int[extMuxChannels.length];
					final int [] wsPorts = new int[extMuxChannels.length];
					for (int i=0; i<cPorts.length; i++) {
						cPorts[i] = extMuxChannels[i][0];
					}
					ecisAdapterPanel.addPorts(cPorts, rPorts, wPorts, wsPorts);
				} else {
					if (bisChannel.equals("SLIDE CHIP ADAPTER") &&
							extMuxChannels != null) {
						final int [] cPorts = new int[extMuxChannels.length];
						final int [] rPorts = new int[extMuxChannels.length];
						final int [] wPorts = new int[extMuxChannels.length];
						final int [] wsPorts = new int[extMuxChannels.length];
						// Each row must hold at least two values, C then W. R and WS are passed as
						// zero.
						for (int i=0; i<cPorts.length; i++) {
							cPorts[i] = extMuxChannels[i][0];
							wPorts[i] = extMuxChannels[i][1];
						}
						slideChipPanel.addPorts(cPorts, rPorts, wPorts, wsPorts);
					} else {
						if (bisChannel.equals("SLIDE CHIP ADAPTER 1910") &&
								extMuxChannels != null) {
							final int [] cPorts = new int[extMuxChannels.length];
							final int [] rPorts = new int[extMuxChannels.length];
							final int [] wPorts = new int[extMuxChannels.length];
							final int [] wsPorts = new int[extMuxChannels.length];
							// - check if array also contains R and/or G port
							//   definitions
							
							// set all ports to '-1' (standard)
							for (int i=0; i<cPorts.length; i++) {
								cPorts[i] = -1;
								rPorts[i] = -1;
								wPorts[i] = -1;
								wsPorts[i] = -1;
							}
							for (int i=0; i<cPorts.length; i++) {
								if (extMuxChannels[i].length > 0) {
									cPorts[i] = extMuxChannels[i][0];
								}
								// if array length is 2, this represents a W port definition; set WS port to '-1'
								if (extMuxChannels[i].length == 2) {
									wPorts[i] = extMuxChannels[i][1];
								} else {
									if (extMuxChannels[i].length > 2) {
										rPorts[i] = extMuxChannels[i][1];
										wPorts[i] = extMuxChannels[i][2];
										if (extMuxChannels[i].length == 4) {
											wsPorts[i] = extMuxChannels[i][3];
										}
									}
								}
							}
							slideChip1910Panel.addChannelConfigs(cPorts, rPorts, wPorts, wsPorts);
						} else {
							if (bisChannel.equals("ORGANO PLATE") &&
									extMuxChannels != null) {
								final int [] cPorts = new int[extMuxChannels.length];
								for (int i=0; i<cPorts.length; i++) {
									cPorts[i] = extMuxChannels[i][0];
								}
								organoPlatePanel.setSelectedChannels(cPorts);
							} else {
								if (bisChannel.equals("PIA") &&
										extMuxChannels != null) {
									final int [] cPorts = new int[extMuxChannels.length];
									for (int i=0; i<cPorts.length; i++) {
										cPorts[i] = extMuxChannels[i][0];
									}
									piaPanel.setSelectedChannels(cPorts);
								} else {
									if ((bisChannel.equals("BiSfeHF1710") ||
											bisChannel.equals("Port")) &&
											extMuxChannels != null) {
										final int [] cPorts = new int[extMuxChannels.length];
										for (int i=0; i<cPorts.length; i++) {
											cPorts[i] = extMuxChannels[i][0];
										}
										bisPanel.setSelectedChannels(cPorts);
									} else {
										if (bisChannel.equals("Cell-Z-scope 2") &&
												extMuxChannels != null) {
											final int [] cPorts = new int[extMuxChannels.length];
											for (int i=0; i<cPorts.length; i++) {
												cPorts[i] = extMuxChannels[i][0];
											}
											cellZScopePanel.setSelectedChannels(cPorts);
										} else {
											if (bisChannel.equals("TVIS") &&
													extMuxChannels != null) {
												final int [] cPorts = new int[extMuxChannels.length];
												for (int i=0; i<cPorts.length; i++) {
													cPorts[i] = extMuxChannels[i][0];
												}
												tvisPanel.setSelectedChannels(cPorts);
											} else {
												// For any other channel, the array is only stored.
												// The deferred FX pane setup reads it, as the MUX32
												// load does.
												selectedChannels = extMuxChannels;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void itemStateChanged(final ItemEvent e) {
		// The old value is always null, so every channel change notifies listeners, even if the
		// same item is chosen again.
		if (e.getSource() == channelCombo) {
			/* Switch card for selected channel. */
			firePropertyChange("CHANNEL_CHANGED", null,
					channelCombo.getSelectedItem());
			if (channelCombo.getSelectedItem() != null) {
				( (CardLayout) cardPanel.getLayout()).show(cardPanel,
						channelCombo.getSelectedItem().toString());
			}
			mainPortFxPanel.setEnabled(channelCombo.getSelectedItem().equals("MAIN PORT"));			
			
			extMuxPanel.setControlsEnabled(channelCombo.getSelectedItem().equals("EXTMUX32"));
			
			meaFxPanel.setEnabled(isMuxSelected(true));
			
			mux96FxPanel.setEnabled(channelCombo.getSelectedItem().equals("MUX96"));
			
			ecisAdapterPanel.setPortsEnabled(channelCombo.getSelectedItem().equals("ECISadapter"));
			
			slideChipPanel.setPortsEnabled(channelCombo.getSelectedItem().equals("SLIDE CHIP ADAPTER"));
			
			slideChip1910Panel.setControlsEnabled(channelCombo.getSelectedItem().equals("SLIDE CHIP ADAPTER 1910"));
			if (channelCombo.getSelectedItem().equals("SLIDE CHIP ADAPTER 1910") == true) {
				// Selecting the 1910 adapter forces point mode 2. Switching away does not restore
				// the previous mode.
				measureConfig = 2;
			}

			meaPanel.setControlsEnabled(channelCombo.getSelectedItem().equals("MEA"));
			
			mux32FxPanel.setEnabled(isMuxSelected(false));
			
			organoPlatePanel.setChannelsEnabled(channelCombo.getSelectedItem().equals("ORGANO PLATE"));
			
			tvisPanel.setChannelsEnabled(channelCombo.getSelectedItem().equals("TVIS"));
		}
	}

	/**
	 *
	 * @param bis_mux32
	 * <ul>
	 * <li>bis_mux32 == true; return information on whether MUX32 or an alias
	 * is currently selected
	 * <li>bis_mux32 == false; return information on whether BIS,ext2 or an
	 * alias is currently selected
	 * </ul>
	 * @return whether the requested channel is currently selected
	 */
	public final boolean isMuxSelected(final boolean bis_mux32) {
		// true matches "MUX32" or the device's ext port name. false matches "EXT2" or the device's
		// internal mux name. Without an Isx3Device2, only the fixed names match.
		if ((bis_mux32 == true &&
				(channelCombo.getSelectedItem().equals("MUX32") ||
				(device instanceof Isx3Device2 &&
				((Isx3Device2)device).getExtPortName() != null &&
				channelCombo.getSelectedItem().equals(((Isx3Device2)device).getExtPortName()))))
				||
			(bis_mux32 == false &&
				(channelCombo.getSelectedItem().equals("EXT2") ||
				(device instanceof Isx3Device2 &&
				((Isx3Device2)device).getInternalMuxName() != null &&
				channelCombo.getSelectedItem().equals(((Isx3Device2)device).getInternalMuxName())))))
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A custom cell renderer which displays the point mode number as name
	 * (for entry in {@link ChannelSelectionPanel2}).
	 */
	public static final class MeasureConfigRenderer extends DefaultListCellRenderer {

		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value,
			final int index, final boolean isSelected, final boolean cellHasFocus) {

			// The value must be an Integer from measureConfigs, and the label is the point mode
			// name.
			final String label = AbstractMuxConfig.pointModeName((Integer) value);

			return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * @return the eisPanel
	 */
	public final EISfe64ch1907SelectionPanelFx getEisPanel() {
		return eisPanel;
	}
	
	public final void setChannelMap(final HashMap<int[], String> map) {
	    // Shallow copy: the map itself is new, but it holds the same array keys. int[] keys hash
	    // and compare by identity, so lookups need the same array instances.
	    channelMap = (HashMap<int[], String>) map.clone();
	}
	
	/**
	 * @return the 'measureConfigs' variable
	 */
	public final Integer[] getMeasureConfigs() {
		// Returns the internal array itself, so changes by the caller are seen by this panel.
		return measureConfigs;
	}
}
