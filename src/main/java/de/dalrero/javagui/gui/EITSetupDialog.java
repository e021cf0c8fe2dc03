package de.dalrero.javagui.gui;

import de.dalrero.javagui.gui.fx.Csx_TimeDataMeasurementSetupConfigurationPaneController;
import de.dalrero.javagui.streamer.MeasurementUtils;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;

import java.awt.Frame;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Swing dialog whose content is a JavaFX pane. The fields below are read by SetupPaneFxmlLoader on
 * the FX thread, so they must be set before that loader runs.
 */
public final class EITSetupDialog extends JDialog {
	Device device;

	JFXPanel fxPanel;

	Csx_TimeDataMeasurementSetupConfigurationPaneController configPane;
	int measureMode;
	/**
	 * Kept so the FX loader can hand the dialog itself to the configuration pane.
	 */
	final JDialog selfDialog;
	MeasurementPanel controlPanel;	// Can be null
	BaseSetup measurementSetup;		// Can be null
	private boolean debugMode;
	//--------------------------------------------------------------------------

	/**Creates the dialog for an existing {@link BaseSetup}; device and
	 * measurement mode are taken from the setup.
	 */

	public EITSetupDialog(Frame parent, BaseSetup setup, boolean debug)
	{
		// setup must not be null here; its device and mode are read before delegation.
		this(parent, setup.getDevice(), setup.getMeasurementMode(), null, setup, debug);
	}

	//--------------------------------------------------------------------------
	/**Creates the dialog for a device and measurement mode, associated with
	 * an existing {@link MeasurementPanel}.
	 */

	public EITSetupDialog(Frame parent, Device devNew, int measureMode_new, MeasurementPanel controllPanel, boolean debug ) 
	{
		this(parent, devNew, measureMode_new, controllPanel, null, debug);
	}

	//--------------------------------------------------------------------------
	/**Internal constructor; a supplied setup is handed on to the
	 * configuration pane.
	 */

	private EITSetupDialog(Frame parent, Device devNew, int measureMode_new, MeasurementPanel controllPanel, BaseSetup setup, boolean debug ) 
	{
		//Create the dialog
		super(parent, MeasurementUtils.codeToMeasureMode(measureMode_new) + " Setup Configuration");

		debugMode = debug;
		device = devNew;
		measureMode = measureMode_new;
		// All fields are assigned before the loader is queued, so the FX thread sees them filled
		// in.
		selfDialog =  this;
		controlPanel = controllPanel;
		measurementSetup = setup;

		//Create a JFXPanel (A component that can be added to the dialog)
		fxPanel = new JFXPanel();

		//Initializes an embedded JavaFX panel.
		FxGui.attachEmbed(fxPanel);

		//Keep the JavaFX runtime alive when its last window is closed
		Platform.setImplicitExit(false);

		//Here we make sure that all GUI methods run on the GUI thread
		SwingUtilities.invokeLater(new SetupPaneLoader(this));

		//Add the panel to the dialog
		setContentPane(fxPanel);
		// configPane stays null until the queued loaders have run on both UI threads; code reading
		// it right after construction may find it unset.
		this.setSize(350, 420);

	}

}
