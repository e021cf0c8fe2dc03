/*
 * Base window for a connected device: builds a menu bar, a tool panel, and a desktop pane for
 * internal frames with a popup menu and drag-and-drop, then hands over to subclass hooks.
 * Subclasses supply those parts through four abstract methods called from this constructor, so
 * they run before any field initializers of the subclass. Closing the window asks the controller
 * to disconnect, and opening it reads the device's channel count from the connection.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.MainClass;
import de.dalrero.javagui.analysis.DataTransferHandler;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.EitDevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class DeviceFrame extends JFrame implements ActionListener
{
    /** MainController. */
    protected MainController controller;

    /** Channel count. */
	protected int channelCount = 0;

	/** Desktop holding the internal frames. */
	private JDesktopPane desktop;

	/** Menu bar of the frame. */
	private JMenuBar menuBar;

	/** View of the connected device. */
    protected AbstractMeasurePanel deviceView;

	/**
	 * Stays 0 until the window-opened event copies the handler's maximum frequency count.
	 */
	public final int getChannelCount()
	{
	    return channelCount;
	}

    /** Transfer handler of the desktop. */
    private DataTransferHandler transferHandler = null;

    public DeviceFrame(MainController mainController)
	{
	    // The controller must be non-null and report at least one device name; line breaks in the
	    // name become dashes.
	    super(MainController.getAppName() +" - Connected device: "+mainController.getDeviceNames()[0].trim().replaceAll("\n", "-"));

		this.controller = mainController;

		// When a connection with a handler exists, buildTitle replaces the provisional title;
		// otherwise the one passed to super remains.
		if (buildTitle() != null)
			setTitle(buildTitle());

		// Build GUI
        // create menubar
        menuBar = createMenuBar();
        // The subclass hooks run while this constructor is still executing, in the order menu bar,
        // tool panel, popup menu, initialize.
        setJMenuBar(menuBar);

        // create Contentpane (toolbars, desktop)
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createToolPanel(), BorderLayout.BEFORE_LINE_BEGINS);

		desktop = new JDesktopPane();
        desktop.setDesktopManager(new DefaultDesktopManager());
		mainPanel.add(desktop, BorderLayout.CENTER);

		this.setContentPane(mainPanel);

		// Transfer-handler for Drag&Drop
		transferHandler = new DataTransferHandler(mainController);

        // Drops onto the desktop go to a DataTransferHandler bound to the controller.
        desktop.setTransferHandler(transferHandler);
		desktop.setBackground(Color.WHITE);

		desktop.setComponentPopupMenu(createPopupMenu());

		// Init GUI specific methods
		initialize();

		this.addWindowListener(new WindowListener()
		{
			public void windowActivated(WindowEvent e) { }
			public void windowClosed(WindowEvent e) { }
			public void windowClosing(WindowEvent e)
			{
				// With DO_NOTHING_ON_CLOSE set below, this listener only disconnects; it neither
				// hides nor disposes the frame itself.
				controller.disconnect();
			}
			public void windowDeactivated(WindowEvent e) { }
			public void windowDeiconified(WindowEvent e) { }
			public void windowIconified(WindowEvent e) { }

			public void windowOpened(WindowEvent e)
			{
				// Fires after the setVisible call that ends the constructor; without a connection
				// the count keeps its previous value.
				if (controller.getConnection() != null)
					channelCount = controller.getConnection().getHandler().getMaxFrequencyCount();
			}
		});

		ImageIcon icon = new ImageIcon(MainClass.class.getResource("icons/logoWaves.gif"));
		// The logo is scaled to 16x16 for the title-bar icon.
		icon.setImage(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		this.setIconImage(icon.getImage());
		this.setMinimumSize(new Dimension(800, 600));
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setVisible(true);
		toFront();
	}

	private String buildTitle()
	{
		if ((controller != null) && (controller.getConnection() != null) && (controller.getConnection().getHandler() != null))
		{
			String title = MainController.getAppName() +" - Connected device: ";

			controller.getDeviceNames();

			// EitDevice names are used verbatim; other names are trimmed and their line breaks
			// turned into dashes.
			if (controller.getConnection().getHandler() instanceof EitDevice)
				title += controller.getDeviceNames()[0];
			else
				title += controller.getDeviceNames()[0].trim().replaceAll("\n", "-");

			return title;
		}
		else
			return null;
	}

	protected abstract JPanel createToolPanel();

	protected abstract JMenuBar createMenuBar();

	protected abstract JPopupMenu createPopupMenu();

	protected abstract void initialize();

    public final AbstractMeasurePanel getDeviceView()
    {
        return this.deviceView;
    }

    public final JDesktopPane getDesktop()
    {
        return desktop;
    }

    public final DataTransferHandler getTransferHandler() {
		return transferHandler;
	}
}
