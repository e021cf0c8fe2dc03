/*
 * Builds the developer test window: a grid of buttons that start device tests, plus a hex command
 * field with a send button and a short history navigated by arrow keys. For most buttons,
 * actionPerformed matches the event source and then starts a worker thread, opens a small form or
 * sends a query directly. Worker threads receive either this dialog or one of two inner hosts.
 * Which thread class runs depends on whether the connected handler is an EpiX device.
 * SetDeviceIdListener reads the slot tables held here and modifies them.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.MeaDevice;
import de.dalrero.mathdsp.hardware.battery.StimulatorCommands;
import de.dalrero.mathdsp.utility.HexTextField;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Test application for various communication and test protocols.
 */

public final class TesterDialog extends JDialog implements ActionListener {
	
	/**
	 * Hosts handed to worker threads; the EFP host serves non-EpiX devices and the HybridAmp host
	 * serves EpiX devices.
	 */
	private EfpTestHost efpHost;
	private HybridAmpTestHost hybridHost;
	private StimulatorCommands link;
	/**
	 * Taken from the connection's handler in the constructor; the cast throws ClassCastException
	 * there if the handler is not a MeaDevice.
	 */
	MeaDevice hardware;
	
	MainController controller;
	
	/**
	 * owner of the test threads used for devices that are not EpiX devices
	 */
	
	final class EfpTestHost {

		private EfpTestHost() {
		}

		/** the tester dialog this host belongs to */
		final TesterDialog dialog = TesterDialog.this;
		
	}
	
	
	/**
	 * owner of the HybridAmp test threads used for EpiX devices
	 */

	final class HybridAmpTestHost {

		private HybridAmpTestHost() {
		}

		/** the tester dialog this host belongs to */
		final TesterDialog dialog = TesterDialog.this;
		
		/**
		 * wraps a command into a forwarding frame (command 0x85)
		 */
		static int[] buildFrame(final int[] cmd) {
			// The command is copied starting at index 2 of the new frame, so a three-value command
			// lands in positions 2 to 4.
			final int[] forwardCmd = MathDspUtils.newFrame(0x85, cmd.length);
			for (int i = 0; i < cmd.length; i++ ) {
				forwardCmd[i+2] = cmd[i];
			}
			return forwardCmd;
		}
		
	}

	

	/**
	 * Every button registers this dialog as its listener, and actionPerformed tells them apart by
	 * identity.
	 */
	private JButton efpNoiseButton;
	private JButton readBufferButton;
	private JButton setIdButton;
	private JButton compAmpButton;
	private JButton eisModeButton;
	private JButton efpModeButton;
	private JButton checkLutButton;
	private JButton writeLutButton;
	private JButton eventBufferButton;
	private JButton systemStatusButton;
	private JButton hybridEisButton;
	private JButton ddsConfigButton;
	private JButton hybridAmpModeButton;
	private JButton calValuesButton;


	private JButton sendButton;
	
	private HexTextField commandField;
		
	/**
	 * Holds up to historyLimit sent texts, oldest first; historyIndex points at the entry shown,
	 * and an index equal to the size means the field is past the newest entry.
	 */
	private Vector<String> history;
	private int historyIndex;
	private int historyLimit = 20;
	

	/**
	 * Each config holds twelve values; SetDeviceIdListener overwrites positions 3 to 6 and 10 to
	 * 11 before sending all twelve.
	 */
	private final int[] hybridAmpConfig    = { 0x01, 0x00, 0x33, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0xa0, 0x00, 0x01 };
	private final int[] stimulatorConfig   = { 0x01, 0x00, 0x33, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x9f, 0x00, 0x03 };
	private final int[] sensorAdapterConfig = { 0x01, 0x00, 0x33, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0xa5, 0x00, 0x01 };
	private final int[] sensorCarrierConfig = { 0x01, 0x00, 0x33, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0xA6, 0x00, 0x02 };

	/**
	 * Uses the same slot index as slotChannels and slotNames, all nineteen entries long; entries 0
	 * to 15 are one and the same array object.
	 */
	final int[][] slotConfigs = { hybridAmpConfig, hybridAmpConfig, hybridAmpConfig, hybridAmpConfig,
			                      hybridAmpConfig, hybridAmpConfig, hybridAmpConfig, hybridAmpConfig,
			                      hybridAmpConfig, hybridAmpConfig, hybridAmpConfig, hybridAmpConfig,
			                      hybridAmpConfig, hybridAmpConfig, hybridAmpConfig, hybridAmpConfig,
			                      stimulatorConfig, sensorAdapterConfig, sensorCarrierConfig };
	
	/**
	 * Gives the channel used for each slot when sending a device ID; the last three slots use
	 * channels 17, 19 and 20.
	 */
	int[] slotChannels = { 1, 2, 3, 4,
			               5, 6, 7, 8,
			               9, 10, 11, 12,
			               13, 14, 15, 16,
			               17, 19, 20 };
	
	private String[] slotNames = { "HybridAmp 1", "HybridAmp 2", "HybridAmp 3", "HybridAmp 4",
			                   "HybridAmp 5", "HybridAmp 6", "HybridAmp 7", "HybridAmp 8",
			                   "HybridAmp 9", "HybridAmp 10", "HybridAmp 11", "HybridAmp 12",
			                   "HybridAmp 13", "HybridAmp 14", "HybridAmp 15", "HybridAmp 16",
			                   "StimulatorModule", "SensorAdapter", "SensorCarrier" } ;	

	/**
	 * shows the previous command that was sent.
	 * This doesn't send the command, it only shows the text.
	 */
	
	private void showPreviousCommand() {
		// With history [a, b] and the index at 2, the first Up shows b, the next shows a, and
		// further presses stay at a.
		if (historyIndex == 0) return;
		commandField.setText( history.get(historyIndex-1) );
		historyIndex--;
	}
	
	/**
	 * shows the next command that was sent.
	 * This doesn't send the command, it only shows the text.
	 */
	
	private void showNextCommand() {
		// Moving past the newest entry clears the field, matching the state right after a send;
		// once the index equals the size, Down does nothing.
		if (historyIndex == history.size()) return;
		if (historyIndex == history.size()-1) {
			commandField.setText("");
		} else {
			commandField.setText( history.get(historyIndex+1) );
		}
		historyIndex++;
	}
	
	/**
	 * sets the text field empty
	 */
	
	private void clearCommandField() {
		commandField.setText("");
		// Resetting the index to the end makes the next Up start from the newest entry again.
		historyIndex = history.size();
	}
	
	/**
	 * a swing dialog that lets us do test commands on the device.
	 * @param controller
	 */
	
	public TesterDialog(MainController controller) {
		
		// setup essential fields
		super(controller.getMainWindow(), "EpiX Tester");

		this.controller = controller;
		this.hardware = (MeaDevice)controller.getConnection().getHandler();
		
		efpHost = new EfpTestHost();
		hybridHost = new HybridAmpTestHost();
		link = new StimulatorCommands();
		
		final JPanel contentPanel;
		final TesterDialog tester = this;
		
		final JPanel rootPanel = contentPanel = new JPanel(new GridBagLayout());

		tester.efpNoiseButton = new JButton("EFP Noise Test");
		tester.efpNoiseButton.addActionListener(tester);
		tester.readBufferButton = new JButton( "Read Buffer" );
		tester.readBufferButton.addActionListener(tester);
		tester.setIdButton = new JButton( "Set device ID" );
		tester.setIdButton.addActionListener(tester);
		tester.compAmpButton = new JButton( "Compensate AC Amp" );
		tester.compAmpButton.addActionListener(tester);

		tester.eisModeButton = new JButton( "EIS Mode Test" );
		tester.eisModeButton.addActionListener(tester);
		
		tester.efpModeButton = new JButton( "---" );
		tester.efpModeButton.addActionListener(tester);
		
		tester.checkLutButton = new JButton( "checkLogLUT ISX-3" );
		tester.checkLutButton.addActionListener(tester);

		tester.writeLutButton = new JButton( "writeLogLUT ISX-3" );
		tester.writeLutButton.addActionListener(tester);
		
		// The same button starts a different test depending on the device kind, so only its label
		// changes here.
		if ( !(tester.hardware instanceof EpiXMeaDevice)) {
			tester.efpModeButton.setText( "EFP Mode Test" );
		} else {
			tester.efpModeButton.setText( "EFP Signal Test" );							
		}
		
		tester.eventBufferButton = new JButton ("Event Buffer");
		tester.eventBufferButton.addActionListener(tester);
		
		tester.systemStatusButton = new JButton("System Status");
		tester.systemStatusButton.addActionListener(tester);
		tester.hybridEisButton = new JButton("HybridAmp EIS Test");
		tester.hybridEisButton.addActionListener(tester);
		
		tester.ddsConfigButton = new JButton("DDS config");
		tester.ddsConfigButton.addActionListener(tester);
		
		tester.hybridAmpModeButton = new JButton("HybridAmp mode");
		tester.hybridAmpModeButton.addActionListener(tester);
		
		tester.calValuesButton = new JButton("Set ACamp CalValues");
		tester.calValuesButton.addActionListener(tester);
		
		
		tester.commandField = new HexTextField();
		// All four key bindings are window-wide, so each checks that the command field has focus;
		// otherwise Enter or an arrow key pressed in another component would act on the command
		// field.
		tester.commandField.registerKeyboardAction(
				new AbstractAction() {
					@Override
					public final void actionPerformed(
							ActionEvent e) {
						if (
								tester.commandField.hasFocus()) {
							tester.sendCommandField();
						}
					}
				},
				KeyStroke
				.getKeyStroke(
						KeyEvent.VK_ENTER,
						0, false),
						JComponent.WHEN_IN_FOCUSED_WINDOW);

		tester.commandField.registerKeyboardAction(
				new AbstractAction() {
					@Override
					public final void actionPerformed(ActionEvent e) {
						if (
								tester.commandField
								.hasFocus()) {
							tester.showPreviousCommand();
						}
					}
				},
				KeyStroke.getKeyStroke("UP"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		tester.commandField.registerKeyboardAction(
				new AbstractAction() {
					@Override
					public final void actionPerformed(ActionEvent e) {
						if (
								tester.commandField
								.hasFocus()) {
							tester.clearCommandField();
						}
					}
				},
				KeyStroke.getKeyStroke(
						KeyEvent.VK_ESCAPE,
						0,
						false),
						JComponent.WHEN_IN_FOCUSED_WINDOW);
		tester.commandField.registerKeyboardAction(
				new AbstractAction() {
					@Override
					public final void actionPerformed(ActionEvent e) {
						if (
								tester.commandField
								.hasFocus()) {
							tester.showNextCommand();
						}
					}
				},
				KeyStroke.getKeyStroke("DOWN"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
										
		// The bindings above only read the history when a key is pressed, after construction, so
		// creating it here still comes before any use.
		tester.history = new Vector<String>();
		tester.historyIndex = 0;
		tester.sendButton = new JButton("send");
		tester.sendButton.addActionListener(tester);
		
		final JPanel buttonPanel = new JPanel(new GridBagLayout());

		int row = 0;

		// Outside developer mode the window shows only the command field and the send button; the
		// test buttons are built and wired but never added.
		if (tester.controller.developerMode) {
			final JLabel generalLabel = new JLabel("General");
			MathDspUtils.addToGridBag(buttonPanel, generalLabel, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.setIdButton, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.eventBufferButton, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.systemStatusButton, 0, row++);
			
			final JSeparator generalSeparator = new JSeparator(SwingConstants.HORIZONTAL);
			MathDspUtils.addToGridBag(buttonPanel, generalSeparator, 0, row++);
			
			final JLabel deviceLabel = new JLabel("Device / FE Config");
			MathDspUtils.addToGridBag(buttonPanel, deviceLabel, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.hybridAmpModeButton, 0, row++);
			
			final JSeparator deviceSeparator = new JSeparator(SwingConstants.HORIZONTAL);
			MathDspUtils.addToGridBag(buttonPanel, deviceSeparator, 0, row++);
			
			final JLabel efpLabel = new JLabel("EFP Tests");
			MathDspUtils.addToGridBag(buttonPanel, efpLabel, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.efpNoiseButton, 0, row++);
			
			final JSeparator efpSeparator = new JSeparator(SwingConstants.HORIZONTAL);
			MathDspUtils.addToGridBag(buttonPanel, efpSeparator, 0, row++);
			
			final JLabel eisLabel = new JLabel("EIS Tests");
			MathDspUtils.addToGridBag(buttonPanel, eisLabel, 0, row++);
			MathDspUtils.addToGridBag(buttonPanel, tester.compAmpButton, 0, row++);

			// Non-EpiX devices get the EIS mode, calibration value and DDS buttons; EpiX devices
			// get the HybridAmp EIS and log table buttons instead.
			if ( !(tester.hardware instanceof EpiXMeaDevice)) {
				MathDspUtils.addToGridBag(buttonPanel, tester.eisModeButton, 0, row++);								
				MathDspUtils.addToGridBag(buttonPanel, tester.calValuesButton, 0, row++);
				MathDspUtils.addToGridBag(buttonPanel, tester.ddsConfigButton, 0, row++);
			} else {
				MathDspUtils.addToGridBag(buttonPanel, tester.hybridEisButton, 0, row++);
				MathDspUtils.addToGridBag(buttonPanel, tester.checkLutButton, 0, row++);
				MathDspUtils.addToGridBag(buttonPanel, tester.writeLutButton, 0, row++);
			}
		}
		
		// The command field and send button always take the last two rows, whatever row count the
		// sections above reached.
		MathDspUtils.addToGridBag(buttonPanel, tester.commandField, 0, row++);
		MathDspUtils.addToGridBag(buttonPanel, tester.sendButton, 0, row);
		
		MathDspUtils.addToGridBag(rootPanel, buttonPanel, 0, 0);						
		
		tester.setContentPane( contentPanel );
		tester.pack();			
		
	}
	
	/**
	 * parse the command that is in the command field, and send it
	 */
	
	private void sendCommandField() {
		final String cmdTextOriginal;
		final String cmdText;
		// Spaces are removed first, so "0A 1f" becomes "0A1f"; an odd count of characters cannot
		// form whole bytes, so it marks the field yellow without sending.
		if ( (cmdText = (cmdTextOriginal = this.commandField.getText()).replaceAll(" ", "")).length()%2 != 0 ) {
			this.commandField.setBackground(Color.YELLOW);
			return;
		}
		this.commandField.setBackground(Color.WHITE);
		final int[] cmdToSend = new int[cmdText.length() / 2];
		try {
			for ( int i = 0; i < cmdToSend.length; i++ ) {
				// Each pair of characters is read as base 16, so "0A1f" gives [10, 31]; a pair
				// such as "0G" throws and marks the field yellow, leaving the text in place for
				// correction.
				cmdToSend[i] = Integer.parseInt( cmdText.substring( 2*i, 2*i+2 ), 16 );
			}
		} catch ( NumberFormatException nfe ) {
			this.commandField.setBackground(Color.YELLOW);
			return;
		}
		this.controller.getCommLink().sendCommand(cmdToSend);
		// The text is stored as typed, spaces included, and only after a successful send; once
		// there are more than twenty entries the oldest is dropped.
		this.history.addElement(cmdTextOriginal);
		if (this.history.size() > this.historyLimit) {
			this.history.remove(0);
		}
		// Pointing past the newest entry means the next Up recalls the command just sent.
		this.historyIndex = this.history.size();
		this.commandField.setText( "" );
		
	}
	
	/**
	 * send a command
	 * @param cmdToSend
	 *            the command bytes
	 */
	
	final void sendCommand(final int[] cmdToSend) {
		controller.getCommLink().sendCommand(cmdToSend);
	}
	
	/**
	 * handles action events and dispatches them to the various test routines
	 */
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
	
		final Object src;
		
		
		// Each branch returns after handling its source, so at most one branch runs per event; a
		// source that matches no button is ignored.
		if ( (src = e.getSource()) == this.efpNoiseButton ) {
			
			if ( !(this.hardware instanceof EpiXMeaDevice)) {
				
				new EfpNoiseTestThread(this.efpHost, "EFP_NoiseTest").start();

			} else {
				
				new NoiseTestThread(this.hybridHost, "EFP_NoiseTest").start();
				
			}			

			return;

		}
		
		// Clicks on this button are accepted and do nothing.
		if (src == this.readBufferButton) {
			return;
		}
		
		if (src == this.sendButton) {
			this.sendCommandField();
			return;
		}

		if (src == this.setIdButton) {
			// The date defaults to the year minus the base year in the code and to the month, each
			// as two uppercase hex digits; Calendar months are 0-based, hence the plus one, so
			// March gives "03" and a year offset of 15 gives "0F".
			final int year = Calendar.getInstance().get(Calendar.YEAR) - 2010;
			final int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
			String yearHex = Integer.toHexString( year ).toUpperCase();
			String monthHex = Integer.toHexString( month ).toUpperCase();
			if (yearHex.length() == 1) {
				yearHex = "0" + yearHex;
			}
			if (monthHex.length() == 1) {
				monthHex = "0" + monthHex;
			}
			final JComboBox slotBox = new JComboBox(slotNames);
			final JButton setIdSendButton = new JButton("send");
			final HexTextField serialField = new HexTextField( "00 00", 4 );
			final HexTextField dateField = new HexTextField ( yearHex + " " + monthHex, 4 );
			final HexTextField uidField = new HexTextField( "00 00", 4);
			final JDialog dialog = new JDialog(this, "Set Device ID");
			// The listener receives the fields themselves and reads their text only when send is
			// pressed, so edits made after the form opens are used.
			final SetDeviceIdListener listener = new SetDeviceIdListener(this, serialField, dateField, dialog, slotBox, uidField);
			setIdSendButton.addActionListener(listener);
			final JPanel dialogPanel = new JPanel(new GridBagLayout());
			MathDspUtils.addToGridBag(dialogPanel, slotBox, 0, 0);
			MathDspUtils.addToGridBag(dialogPanel, new JLabel("Serial number:"), 1, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, serialField, 5, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, new JLabel("Date:"), 9, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, dateField, 13, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, new JLabel("UID:"), 17, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, uidField, 21, 0, 4, 1, 1.0, 1.0);
			MathDspUtils.addToGridBag(dialogPanel, setIdSendButton, 25, 0);
			dialog.setContentPane(dialogPanel);
			dialog.pack();
			// The form is non-modal with this dialog as owner, so control returns at once and the
			// tester stays usable.
			dialog.setVisible(true);
			return;
		}

		// Runs a sensor dummy calibration on non-EpiX devices and an amplitude calibration on EpiX
		// devices.
		if (src == this.compAmpButton) {
			
			if (!(this.hardware instanceof EpiXMeaDevice)) {

				new SensorDummyCalibrationThread(this.efpHost, "CompAmp").start();

			} else {

				new AmplitudeCalibrationThread(this.hybridHost, "CompAmp").start();

			}			

			return;
		}
		
		if (src == this.eisModeButton) {
			
			new EisModeTestThread(this.efpHost, "EIS_Modus_Tests").start();

			return;
		}

		if (src == this.efpModeButton) {
			
			if ( !(this.hardware instanceof EpiXMeaDevice)) {
				
				new SineFitTestThread(this.efpHost, "EFP_Mode_Test").start();
				
			} else {
				
				new SignalTestThread(this.hybridHost, "EFP_SignalTest").start();					
				
			}			
			
			return;			
			
		}

		if (src == this.checkLutButton) {
			
			new LogLutChecker(this.hybridHost, "LogLutChecker").start();					
			
			return;			
			
		}

		if (src == this.writeLutButton) {
			
			new LogLutWriterThread(this.hybridHost, "LogLUTWriter").start();
			
			return;
			
		}
		
		// Turns on the link's wait mode, sends the request and keeps wait mode on for 100 ms
		// before turning it off; the sleep runs on the event thread, so the window does not
		// respond during it.
		if (src == this.eventBufferButton) {
			
			this.controller.getCommLink().setWaitEnabled(true);
			this.controller.getCommLink().sendCommand( this.hardware.getLookupTableIds() );			
			MathDspUtils.sleepMillis(100);			
			this.controller.getCommLink().setWaitEnabled(false);			
			
			return;			
			
		}

		// Uses the same wait, send, sleep and disable sequence as the event buffer branch, but
		// sends a system status query.
		if (src == this.systemStatusButton) {
			
			this.controller.getCommLink().setWaitEnabled(true);
			this.controller.getCommLink().sendCommand( Device.buildSystemStatusQuery() );			
			MathDspUtils.sleepMillis(100);			
			this.controller.getCommLink().setWaitEnabled(false);			
			
			return;			
			
		}
		
		if (src == this.hybridEisButton) {
			
			new EisTestThread(this.hybridHost, "EIS_Modus_Tests").start();
			
			return;			
			
		}
		
		// These three take this dialog itself as owner and read its controller to reach the link,
		// unlike the test threads, which take a host.
		if (src == this.ddsConfigButton) {
			new DdsSettingsThread(this, "DDS config").start();
			return;
		}

		if (src == this.hybridAmpModeButton) {
			new HybridAmpModeThread(this, "HybridAmpMode").start();
			return;
		}		
		
		if (src == this.calValuesButton) {
			new DdsCalValuesThread(this, "DDS calValues").start();
			return;
		}
	}

}
