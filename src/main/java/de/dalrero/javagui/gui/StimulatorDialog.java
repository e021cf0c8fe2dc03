/*
 * Swing dialog embedding a JavaFX stimulator panel whose layout depends on the connected device.
 * The constructor stores the controller and device handler, creates the JFXPanel and queues a
 * StimulatorInit, which hands off to StimulatorLoad on the FX thread. StimulatorLoad fills exactly
 * one controller field: eitController for an EitDevice handler, stimulatorController otherwise.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.utility.fx.StimulatorModulEitFx;
import de.dalrero.mathdsp.utility.fx.StimulatorModulFx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Stimulator modul dialog, with a separate layout for EIT devices.
 */
public final class StimulatorDialog extends JDialog{
    MainController controller;
    Device hardware;

    JFXPanel fxPanel;

    // variant specific controller
    StimulatorModulFx stimulatorController;
    StimulatorModulEitFx eitController;

    public StimulatorDialog(MainController controller) {
        super(controller.getMainWindow(), "Stimulator Modul");

        this.controller = controller;
        this.hardware = controller.getConnection().getHandler();

        this.fxPanel = new JFXPanel();
        FxGui.attachEmbed(this.fxPanel);

        Platform.setImplicitExit(false);
        StimulatorInit sa = new StimulatorInit(this);
        SwingUtilities.invokeLater(sa);

        this.setContentPane(this.fxPanel);
        // Uses the same EitDevice test as StimulatorLoad, so 400x620 matches the EIT layout and
        // 600x800 matches the general one.
        if(this.controller.getConnection().getHandler() instanceof EitDevice) {
            this.setSize(400 ,620);
        } else {
            this.setSize(600, 800);
        }
    }
}
