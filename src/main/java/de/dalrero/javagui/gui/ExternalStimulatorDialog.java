/*
 * Swing dialog that hosts a JavaFX control panel for an external stimulator source. The
 * constructor stores the controller, the device handler and a new JFXPanel in package-visible
 * fields, then queues an ExternalStimulatorInit on the Swing event thread. That runnable passes
 * the work to the FX thread, where ExternalStimulatorLoad builds the scene and fills
 * stimulatorController.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.utility.fx.StimulatorModulExternalFx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Stimulator modul dialog for external sources
 */
public final class ExternalStimulatorDialog extends JDialog{
    MainController controller;
    Device hardware;
    JFXPanel fxPanel;
    /**
     * Stays null until ExternalStimulatorLoad has run on the FX thread.
     */
    StimulatorModulExternalFx stimulatorController;

    public ExternalStimulatorDialog(MainController controller) {
        super(controller.getMainWindow(), "External Stimulator Control");

        this.controller = controller;
        this.hardware = controller.getConnection().getHandler();

        this.fxPanel = new JFXPanel();
        FxGui.attachEmbed(this.fxPanel);

        // Keeps the JavaFX runtime alive after its last window closes, so the embedded panel can
        // be shown again later.
        Platform.setImplicitExit(false);
        ExternalStimulatorInit sa = new ExternalStimulatorInit(this);
        SwingUtilities.invokeLater(sa);

        this.setContentPane(this.fxPanel);
        this.setSize(350 ,300);
    }
 }
