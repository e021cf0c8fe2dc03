/*
 * Opens a device-specific JavaFX tester panel inside a Swing window for one device and its
 * connection, and gives the tester controllers the send calls and a time-data measurement they
 * call back into. The constructor stores the device, connection and connected-info array, then
 * schedules openWindow on the Swing event thread unless the GUI is turned off or the device type
 * is excluded. openWindow sizes and shows the frame, then on the FX thread loads the FXML that
 * matches the device type and hands this instance to its controller. Every send goes through
 * FrameSender with the stored device and connection. createSignal builds a one-block measurement
 * setup, sends the Nacs command sequence, and fills two plotted signals from polled data while the
 * attached time-data button stays selected.
 */
package de.dalrero.mathdsp.hardware.tester.fx;

import de.dalrero.mathdsp.gui.fx.FxGui;
import de.dalrero.mathdsp.hardware.Com1806Device;
import de.dalrero.mathdsp.hardware.CsxDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Eis64ChDevice;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.hardware.battery.FrameSender;
import de.dalrero.mathdsp.hardware.tester.TesterBase;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.testerSW;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class DeviceTesterFx extends TesterBase {

    /**
     * Loaded from the classpath next to testerSW; openWindow scales it to 16x16 before using it as
     * the frame icon.
     */
    private ImageIcon logoIcon = new ImageIcon(testerSW.class.getResource("icons/logoWaves.gif"));
    private Connection transport;
    Device device;
    private JFrame frame;
    /**
     * Replaced by a new panel in openWindow, so getFxPanel returns a different instance before and
     * after the window opens.
     */
    JFXPanel fxPanel = new JFXPanel();
    /**
     * Set to this in openWindow and passed to the controllers from inside the FX runnable; it
     * stays null when no window is opened.
     */
    DeviceTesterFx owner;//soft version of getter to provide .this
    /**
     * Element 0 is shown as the device ID; null means no info, and showDeviceId then falls back to
     * the connection state.
     */
    private String[] connectedInfo = null;
    /**
     * Defaults to false; this class only stores the flag and never reads it itself.
     */
    private boolean powerOnDownHandling;
    private String autosaveLocation;
    /**
     * Set by attachTimeDataButton; createSignal polls data only while it is selected and deselects
     * it when the measurement ends or the plot window closes.
     */
    private ToggleButton timeDataButton = null;

    public DeviceTesterFx(Connection trans, Device device, String[] connectedInfo) {
        // The three public constructors all delegate to the private one; the autosave location
        // defaults to an empty string and the GUI defaults to on.
        this(trans, device, connectedInfo, new String(""), true);
    }

    public DeviceTesterFx(Connection trans, Device device, String[] connectedInfo, Boolean startWithGUI) {
        this(trans, device, connectedInfo, new String(""), startWithGUI);
    }

    public DeviceTesterFx(Connection trans, Device device, String[] connectedInfo, String autosaveLocation) {
        this(trans, device, connectedInfo, autosaveLocation, true);
    }

    /**
     * startWithGUI is unboxed in the check below, so it must not be null.
     */
    private DeviceTesterFx(Connection trans, Device device, String[] connectedInfo, String autosaveLocation, Boolean startWithGUI) {
        // The instance is not kept; any effect comes from the CommandFactory constructor.
        new CommandFactory();

        this.device = device;
        this.transport = trans;
        this.connectedInfo = connectedInfo;
        this.autosaveLocation = autosaveLocation;
        // start window
        if (((device instanceof OrganoPlateDevice && ((OrganoPlateDevice) device).getTypeContactBoard() != 4) || (device instanceof Mince2018Device))
            || !startWithGUI) {
            // No window opens for an OrganoPlate device whose contact board type is not 4, for a
            // Mince2018 device, or when the GUI is turned off; for example, an OrganoPlate with
            // board type 64 returns here, while board type 4 gets the Nacs window.
            return;
        } else {
            // The window is built on the Swing event thread because openWindow creates Swing
            // components.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    openWindow(connectedInfo);
                }
            });
        }
    }

    /**
     * Checks in a fixed order: connected info first, then the live connection; for example,
     * connectedInfo {"A1"} gives "Device ID: A1" without touching transport. transport must be
     * non-null when connectedInfo is null. A null label is ignored.
     */
    public void showDeviceId(Label lDeviceID) {
        if (lDeviceID == null) {
            return;
        }
        if (connectedInfo != null) {
            lDeviceID.setText("Device ID: " + connectedInfo[0]);
            return;
        }
        if (transport.isConnected()) {
            lDeviceID.setText("Device ID: unknown");
            return;
        }
        lDeviceID.setText("Device ID: not connected");
    }

    private void openWindow(String[] connectedInfo) {
        owner = this;
        frame = new JFrame();
        Dimension windowDim = null;
        // Window size and title follow the device type; any device that matches none of these
        // branches gets the PcM1909 layout. The same order of checks is repeated when the FXML is
        // chosen below.
        if (device instanceof Com1806Device) {
            windowDim = new Dimension(256, 570);
            frame.setTitle("Com1806 Tester");
        } else if (device instanceof CsxDevice) {
            windowDim = new Dimension(850, 200);
            frame.setTitle("CSX Tester");
        } else if (device instanceof PGStatDevice) {
            windowDim = new Dimension(500, 660);
            frame.setTitle("StimulatorModul Tester");
        } else if (device instanceof Eis64ChDevice) {
            windowDim = new Dimension(256, 500);
            frame.setTitle("EISfe64ch1907 Tester");
        } else if (device instanceof OrganoPlateDevice) {
            windowDim = new Dimension(256, 650);
            frame.setTitle("Nacs Tester");
        } else {
            windowDim = new Dimension(256, 450);
            frame.setTitle("PcM1909 Tester");
        }

        // Hint 4 is Image.SCALE_SMOOTH.
        logoIcon.setImage(logoIcon.getImage().getScaledInstance(16, 16, 4));
        frame.setIconImage(logoIcon.getImage());
        // A fresh panel each time the window opens; it is the one that receives the scene.
        fxPanel = new JFXPanel();

        frame.setResizable(true);
        frame.setMinimumSize(windowDim);
        fxPanel.setMinimumSize(windowDim);
        frame.getContentPane().add(fxPanel, BorderLayout.CENTER);
        // Window.setSize enlarges any dimension below the minimum size, so a CSX device (minimum
        // 850x200) opens at 850x500 and a PGStat device (minimum 500x660) at 500x660.
        frame.setSize(256, 500);
        // Closing is left to the listener below, which disposes the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                if (frame != null) {
                    try {
                        // Only the frame is disposed; the device and connection stay as they are.
                        frame.dispose();
                    } catch (NullPointerException ex) {
                    }
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }
        });

        frame.setVisible(true);
        // The frame is shown before the scene exists, so the panel stays empty and getRoot returns
        // null until the FX runnable sets the scene.
        FxGui.attachEmbed(fxPanel);

        FxGui.runLater(new Runnable() {

            @Override
            public void run() {
                // Keeps the JavaFX runtime running after its last window closes, so closing this
                // frame does not end JavaFX for other embedded panels.
                Platform.setImplicitExit(false);
                Scene scene;
                try {
                    Parent root;
                    // Each controller type is attached through its own method; the Com1806, CSX,
                    // EIS and PcM1909 controllers also receive connectedInfo.
                    if (device instanceof Com1806Device) {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/CoM1806Tester.fxml"));
                        root = (Parent) loader.load();
                        CoM1806TestFx controller = loader.getController();
                        controller.attachTester(owner, connectedInfo);
                    } else if (device instanceof CsxDevice) {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/CSXTester.fxml"));
                        root = (Parent) loader.load();
                        CSXTesterFx controller = loader.getController();
                        controller.setup(owner, connectedInfo);
                        // Every new value the CSX controller publishes is cast to Signal and
                        // re-published through signalEvents, so listeners of getSignalEvents also
                        // receive CSX signals.
                        Observable2 signals2 = controller.getSignals();
                        Objects.requireNonNull(signals2);
                        // forward signals of the CSX tester to this tester's own events
                        signals2.new ObservableListener() {
                            @Override
                            public final void onChanged(Observable2 source, Object old, Object newv) {
                                Signal signal = (Signal) newv;
                                signalEvents.set2(signal);
                            }
                        }.fireFrom(null);
                    } else if (device instanceof PGStatDevice) {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/StimulatorModulTester.fxml"));
                        root = (Parent) loader.load();
                        StimulatorModulTesterFx controller = loader.getController();
                        controller.attachTester(owner);
                    } else if (device instanceof Eis64ChDevice) {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/EISfe64ch1907Tester.fxml"));
                        root = loader.load();
                        EISfe64ch1907TesterFx controller = loader.getController();
                        controller.setTester(owner, connectedInfo);
                    } else if (device instanceof OrganoPlateDevice) {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/NacsTester.fxml"));
                        root = (Parent) loader.load();
                        NacsTesterFx controller = loader.getController();
                        controller.setTester(owner);
                    } else {
                        FXMLLoader loader = new FXMLLoader(testerSW.class.getResource("fxml/tester/PcM1909Tester.fxml"));
                        root = (Parent) loader.load();
                        PcM1909TesterFx controller = loader.getController();
                        controller.showTester(owner, connectedInfo);
                    }
                    scene = new Scene(root);
                    // The stylesheet is added after the root is loaded and before the scene is
                    // placed in the panel.
                    scene.getStylesheets().add(testerSW.class.getResource("fxml/mimetas/Dalrero_old_Mimetas_style.css").toExternalForm());
                    fxPanel.setScene(scene);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

// --------------------------------------------------------------------------
    public final Observable2<Signal> getSignalEvents() {
        return signalEvents;
    }

    /**
     * Starts with a null value; it is filled only by the forwarded CSX signals.
     */
    Observable2<Signal> signalEvents = new Observable2<>(null);

// --------------------------------------------------------------------------
    public JFXPanel getFxPanel() {
        return fxPanel;
    }

    /**
     * Root of the tester's scene, or null before the scene is set.
     */
    public Parent getRoot() {
        // Null until the FX runnable in openWindow has set the scene.
        return fxPanel.getScene() == null ? null : fxPanel.getScene().getRoot();
    }

    /**
     * Whether the device's power on/down is handled by the tester (the power control radio
     * button).
     */
    public boolean isPowerOnDownHandling() {
        return powerOnDownHandling;
    }

    public void setPowerOnDownHandling(boolean powerOnDownHandling) {
        this.powerOnDownHandling = powerOnDownHandling;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public Connection getTransceiver() {
        return transport;
    }

    public boolean isConnected() {
        // Null-safe, unlike the connection check in showDeviceId.
        return transport != null && transport.isConnected();
    }

    @Override
    public boolean send(final int[] arrToSend) {
        // Uses a default timeout of 1000 ms; sendCommandWithTimeout lets the caller choose it.
        return FrameSender.send(arrToSend, device, transport, 1000);
    }

    public boolean sendCommandWithTimeout(final int[] arrToSend, final int timeOutInMillis) {
        return FrameSender.send(arrToSend, device, transport, timeOutInMillis);
    }

    public boolean sendBytes(byte[] arrToSend) {
        return FrameSender.send(arrToSend, device, transport, 1000);
    }

    @Override
    public boolean send(byte[][] arrToSend) {
        // Stops at the first frame that fails, so if the second of three frames fails, the third
        // is never sent; an empty array returns true.
        for (int i = 0; i < arrToSend.length; i++) {
            if (!sendBytes(arrToSend[i])) {
                return false;
            }
        }
        return true;
    }

    public String getAutosaveLocation() {
        return autosaveLocation;
    }

    /**
     * Only amplitude, samplingCount, channel, pointDelay, amplitudeUnit and the two frequencies
     * feed the setup; range and isCurrentPlotNeeded are not read here.
     */
    @Override
    protected Signal createSignal(
        final double ddsFrequency
        , final double adcFrequency
        , final double amplitude
        , final int samplingCount
        , final int channel
        , final int range
        , final double pointDelay
        , final boolean isCurrentPlotNeeded
        , final double amplitudeUnit
        , final boolean isImpedanceWanted) {
        // Only an OrganoPlate device with contact board type 4 receives the command sequence
        // below; other devices still go through draining, plotting and the return of the signal.
        final boolean isNacs;
        if (device instanceof OrganoPlateDevice && ((OrganoPlateDevice) device).getTypeContactBoard() == 4) {
            isNacs = true;
        } else {
            System.err.println("check time data test for this device!");
            isNacs = false;
        }

        // get new measurement setup
        MeasurementSetup2 setup = null;
        try {
            // The setup has one block built from the arguments and one channel setting holding
            // only the requested channel.
            setup = new MeasurementSetup2(device, 0, 2, "MAIN PORT", new int[0][0], 0);
            setup.addBlockFull(
                ddsFrequency
                , ddsFrequency
                , adcFrequency
                , samplingCount
                , 1
                , 1.0
                , 1
                , amplitude
                , 1
                , 0.0
                , pointDelay
                , 0.0
                , 0.0
                , amplitudeUnit);
            setup.addChannelSetting(new int[]{channel});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isNacs) {
            // Commands go out in this order: status, optional acceleration timing, one sweep per
            // row, sync for board type 64, channel selection, then power off and measure mode
            // after the setup is stored on the device.
            send(OrganoPlateDevice.buildStatusCommand());
            if (setup.isAccelerationEnabled()) {
                send(OrganoPlateDevice.buildMeasureTimingCommand(setup.getAccSynTime(), setup.getAccMeasTime(), setup.getAccSampleCount()));
            }

            if (setup.isImpedanceEnabled()) {
                final double[] amplitudes = setup.getAmplitudes();
                // The same amplitude setting, the first amplitude divided by 1000 (for example 500
                // becomes 0.5), is sent with every row.
                final double ampSetting = amplitudes[0] / 1000.0D;
                for (int i = 0; i < setup.getRowCount(); i++) {
                    // Row values are read by position: 0 DDS frequency, 1 ADC frequency, 2 sample
                    // count, 5 repeat count, 6 estimated DDS frequency, 7 amplitude, 11 point
                    // delay.
                    final double[] row = setup.getRow(i);
                    double fdds = row[0];
                    double fadc = row[1];
                    int sample = (int) row[2];
                    int freqRepeatCount = (int) row[5];
                    double fest = row[6];
                    double amp = row[7];
                    int pointDelaySetup = (int) row[11];

                    System.out.println("=================================================");
                    System.out.println("Amplitude[" + i + "]    = " + amp);
                    System.out.println("FrequenciesDDS[" + i + "]    = " + fdds);
                    System.out.println("FrequenciesDDSest[" + i + "] = " + fest);
                    System.out.println("FrequenciesADC[" + i + "] = " + fadc);
                    System.out.println("FreqRepeatCount[" + i + "] = " + freqRepeatCount);
                    System.out.println("SamplingCounts[" + i + "] = " + sample);
                    System.out.println("Measuring time [" + i + "] = " + ((double) sample / fadc));
                    System.out.println("Point delay [" + i + "] = " + pointDelay);

                    // The number of DDS periods in one measurement is samples divided by ADC rate
                    // times DDS rate; for example 1000 samples at 10000 Hz with a 5 Hz DDS gives
                    // 0.1 s times 5, or 0.5 periods, which is below one and is printed with a
                    // timestamp.
                    if (((double) sample / fadc) * fdds < 1.0D) {
                        MathDspUtils.printTimestamped("Period of Measuring [" + i + "] = " + ((double) sample / fadc) * fdds);
                    } else {
                        System.out.println("Period of Measuring [" + i + "] = " + ((double) sample / fadc) * fdds);
                    }

                    send(OrganoPlateDevice.buildSweepCommand(fadc, sample, fdds, fest, freqRepeatCount, ampSetting, pointDelaySetup));
                }

                System.out.println("==================================================================================================");
            }

            if (device instanceof OrganoPlateDevice && ((OrganoPlateDevice) device).getTypeContactBoard() == 64) {
                send(OrganoPlateDevice.buildSyncCommand(setup.getTimeInterval() * 1000));
            }

            if (device instanceof OrganoPlateDevice) {
                if (setup.isImpedanceEnabled()) {
                    // The individual channels are sent only if sending channel 0 first succeeded;
                    // their send results are not checked.
                    if (send(OrganoPlateDevice.buildChannelCommand(0))) {
                        int[] channels = OrganoPlateDevice.channelsOf(setup);

                        for (int i = 0; i < channels.length; i++) {
                            send(OrganoPlateDevice.buildChannelCommand(channels[i]));
                        }
                    }
                }
            }

            ((OrganoPlateDevice) device).setSetup(setup);

            send(((OrganoPlateDevice) device).buildPowerOffCommand(false));

            send(OrganoPlateDevice.buildMeasureModeCommand(1));
        }

        //clean all data from potentially former tests
        while (device.pollSpectra() != null) {
            ;
        }

        if (device instanceof OrganoPlateDevice) {
            while (((OrganoPlateDevice) device).pollAccelerometerData() != null) {
                ;
            }
        }

        int pos = 0;
        // Voltage and current signals have the setup's total sample count and share the same time
        // axis in milliseconds.
        final Signal timeDataSignal = new Signal(setup.getTotalSamples());
        timeDataSignal.setName("voltage");
        timeDataSignal.setXData(setup.getTimeVectorMs());

        final Signal timeDataCurrent = new Signal(setup.getTotalSamples());
        timeDataCurrent.setName("current");
        timeDataCurrent.setXData(setup.getTimeVectorMs());
        final PlotWindow plotWindow = new PlotWindow(timeDataCurrent);
        plotWindow.addSignalPlotter(timeDataSignal);
        plotWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Closing the plot window disposes it and deselects the time-data button, which ends the
        // acquisition loop below.
        plotWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent ev) {
                plotWindow.setVisible(false);
                plotWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                plotWindow.dispose();

                if (timeDataButton != null) {
                    timeDataButton.setSelected(false);
                }
            }
        });
        plotWindow.setSize(1000, 1000);
        plotWindow.repaint();
        plotWindow.show();

        // Without impedance the loop runs until voltage sample samplingCount - 1 is nonzero; with
        // impedance it runs until a spectrum is pending. In both cases it also needs the button
        // selected and an OrganoPlate device. Each poll with at least two values stores one
        // voltage and current pair at pos; an empty poll waits 10 ms.
        while (((isImpedanceWanted == false) && (timeDataSignal.getY()[samplingCount - 1] == 0)
            || (isImpedanceWanted == true) && (device.getPendingSpectraCount() == 0))
            && timeDataButton.isSelected() && device instanceof OrganoPlateDevice) {
            final double[] tmpData;
            if ((tmpData = ((OrganoPlateDevice) device).pollData()) != null) {
                if (tmpData.length > 1) {
                    timeDataSignal.setYAt(pos, tmpData[0]);
                    timeDataCurrent.setYAt(pos++, tmpData[1]);
                }
            } else {
                MathDspUtils.sleepMillis(10);
            }
        }

        if (isImpedanceWanted) {
            System.err.print("implement showImpedance functionality in time method");
        }

        plotWindow.repaint();

        if (device instanceof OrganoPlateDevice) {
            System.err.println("stop time data test");
            send(OrganoPlateDevice.buildStopCommand());
            send(((OrganoPlateDevice) device).buildPowerOffCommand(false));
        }

        if (timeDataButton != null) {
            timeDataButton.setSelected(false);
        }

        // Returns a copy of the voltage signal; the current signal is only plotted.
        return timeDataSignal.copy();
    }

    /**
     * The button is stored before showTimeDataDialog is called, so createSignal and the plot
     * window listener can already read it.
     */
    public void attachTimeDataButton(Device device, JFrame window, ToggleButton timeDataTestButton) {
        this.timeDataButton = timeDataTestButton;
        showTimeDataDialog(device, window, timeDataTestButton);
    }
}
