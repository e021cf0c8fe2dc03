/*
 * Shows a Swing frame that embeds a JavaFX panel for the HVTester view. show stores the
 * connection, builds the frame and queues HvTesterLoader onto JavaFX through FxGui.runLater, and
 * that loader fills in the scene and the contr field afterwards. The contr, fxPanel and transport
 * fields are package-private so the loader can read the connection and device and write the
 * controller.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.tester.fx.HVTester;
import de.dalrero.mathdsp.serial.Connection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class HvTesterPanel implements FrameSender {

    /**
     * Public static limits shared by every instance.
     */
    public static double lowLimit = 0.0;
    public static double highLimit = 4.000000;
    private static int windowWidth = 256;
    private static int windowHeight = 200;
    HVTester contr = null;
    JFXPanel fxPanel = null;
    protected Device device;
    Connection transport;

    public HvTesterPanel(Device device) {
        super();
        this.device = device;
    }

    @Override
	public final void show(Connection connection) {
        this.transport = connection;
        final JFrame frame = new JFrame();
        frame.setTitle("HVTester");
        fxPanel = new JFXPanel();
        FxGui.attachEmbed(fxPanel);
        frame.setResizable(true);
        final Dimension dim = new Dimension(windowWidth, windowHeight);
        frame.setMinimumSize(dim);
        fxPanel.setMinimumSize(dim);
        frame.getContentPane().add(fxPanel, BorderLayout.CENTER);
        frame.setSize(windowWidth, windowHeight);
        // Keeps the JavaFX runtime alive when its last window closes, so it stays usable after
        // this frame is disposed.
        Platform.setImplicitExit(false);
        // The loader runs after show returns, so contr stays null until JavaFX has executed it.
        SwingUtilities.invokeLater(() -> FxGui.runLater(new HvTesterLoader(this)));
        // Closing goes through the listener below, which disposes the frame; the JavaFX side is
        // not shut down.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent e) {
                frame.dispose();
            }

            @Override
            public final void windowClosed(WindowEvent e) {
            }
        });
        frame.setVisible(true);
    }

}
