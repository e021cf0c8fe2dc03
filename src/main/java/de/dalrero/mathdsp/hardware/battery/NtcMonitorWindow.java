/*
 * Opens a Swing window that polls up to six NTC temperature channels on a background thread and
 * plots them live. The Start handler turns the ticked boxes into NTC numbers 1 to 6, rebuilds one
 * chart series per number, sends a select command for each and starts the poll thread. The loop
 * requests each channel, waits, reads the values cached on the device and appends them to the
 * chart and the log. Stop and window closing both go through stopMeasurement, which clears the
 * shared running flag and interrupts the thread.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public final class NtcMonitorWindow implements FrameSender {

    private final Device device;
    private Connection connection;

    /**
     * Written on the event thread and read by the poll thread, hence volatile. It also keeps a
     * second Start click from launching another loop.
     */
    private volatile boolean running = false;
    private Thread pollThread = null;

    /**
     * Maps an NTC number (1 to 6) to its chart series. It is cleared and refilled on each start,
     * and its keys decide how many stop commands are sent.
     */
    private final Map<Integer, XYSeries> seriesByNtc = new HashMap();
    /**
     * Wall-clock start of the current run and the zero point of the chart's time axis.
     */
    private long startTime;

    public NtcMonitorWindow(Device device) {
        this.device = device;
    }

    @Override
    public final void show(Connection trans) {
        this.connection = trans;

        JFrame frame = new JFrame("NTC Multi-Sensor Test");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JTextArea output = new JTextArea(8, 50);
        output.setEditable(false);
        JScrollPane scroll = new JScrollPane(output);

        // NTC-Auswahl
        JPanel ntcPanel = new JPanel(new GridLayout(1, 6));
        JCheckBox[] ntcChecks = new JCheckBox[6];
        for (int i = 0; i < 6; i++) {
            ntcChecks[i] = new JCheckBox("NTC" + (i + 1));
            ntcPanel.add(ntcChecks[i]);
        }

        JButton btnStart = new JButton("Start Continuous");
        JButton btnStop = new JButton("Stop Continuous");
        btnStop.setEnabled(false);

        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controlPanel.add(new JLabel("Select NTCs:"));
        controlPanel.add(ntcPanel);
        controlPanel.add(btnStart);
        controlPanel.add(btnStop);

        // Chart
        XYSeriesCollection dataset = new XYSeriesCollection();
        JFreeChart chart = ChartFactory.createXYLineChart(
                "NTC Temperatures",
                "Time (s)",
                "Temperature (°C)",
                dataset
        );
        ChartPanel chartPanel = new ChartPanel(chart);

        frame.setLayout(new BorderLayout());
        frame.add(controlPanel, BorderLayout.NORTH);
        frame.add(scroll, BorderLayout.CENTER);
        frame.add(chartPanel, BorderLayout.SOUTH);

        frame.pack();
        frame.setSize(800, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        btnStart.addActionListener(e -> {
            if (running) {
                return;
            }

            // Checkbox i maps to NTC i+1, so ticking the first and third boxes gives [1, 3].
            List<Integer> selected = new ArrayList();
            for (int i = 0; i < ntcChecks.length; i++) {
                if (ntcChecks[i].isSelected()) {
                    selected.add(i + 1);
                }
            }
            if (selected.isEmpty()) {
                JOptionPane.showMessageDialog(frame, "Please select at least one NTC.");
                return;
            }

            output.append("Starting continuous measurement for " + selected + "...\n");
            startTime = System.currentTimeMillis();

            // Old series are dropped so a restart begins with empty curves for the new selection.
            dataset.removeAllSeries();
            seriesByNtc.clear();
            for (int ntc : selected) {
                XYSeries series = new XYSeries("NTC" + ntc);
                seriesByNtc.put(ntc, series);
                dataset.addSeries(series);
                FrameSender.send(Mince2018Device.buildNtcSelectCmd(ntc), device, connection, 1000);
            }

            running = true;
            btnStart.setEnabled(false);
            btnStop.setEnabled(true);

            // The thread captures this run's own selected list, so later checkbox changes do not
            // affect a running loop.
            pollThread = new Thread(() -> {
                while (running) {
                    try {
                        for (int ntc : selected) {
                            FrameSender.send(Mince2018Device.buildNtcIdCmd(ntc), device, connection, 1000);
                        }

                        // Gives the device 600 ms to answer the ID requests before the cached
                        // values are read. With the 400 ms pause below, one cycle takes about a
                        // second plus send time.
                        Thread.sleep(600);

                        // Whole seconds by integer division: 2599 ms gives 2, so samples within
                        // the same second share an x value.
                        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                        for (int ntc : selected) {
                            float val = ((Mince2018Device) device).getNtcValue(ntc);
                            // A NaN value means there is no reading for this channel, so nothing
                            // is plotted or logged for it.
                            if (!Float.isNaN(val)) {
                                XYSeries series = seriesByNtc.get(ntc);
                                if (series != null) {
                                    series.add(elapsed, val);
                                }
                                SwingUtilities.invokeLater(() -> output.append(String.format("NTC%d Temp = %.2f °C\n", ntc, val)));
                            }
                        }
                        Thread.sleep(400);

                    } catch (InterruptedException ex) {
                        break;
                    } catch (Exception ex) {
                        MathDspUtils.printTimestamped("pollLoop error: " + ex.getMessage());
                    }
                }
                // The buttons are reset on the event thread once the loop exits, whatever ended
                // it.
                SwingUtilities.invokeLater(() -> {
                    btnStart.setEnabled(true);
                    btnStop.setEnabled(false);
                });
            });
            // Daemon, so a loop that is still running does not keep the JVM alive.
            pollThread.setDaemon(true);
            pollThread.start();
        });

        btnStop.addActionListener(e -> stopMeasurement(output, btnStart, btnStop));

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopMeasurement(output, btnStart, btnStop);
            }
        });
    }

    private void stopMeasurement(JTextArea output, JButton btnStart, JButton btnStop) {
        if (!running) {
            return;
        }
        output.append("Stopping continuous measurement...\n");
        // Cleared before interrupting, so the loop sees false at its next check even if the
        // interrupt arrives outside a sleep.
        running = false;

        // Sends the getNtcCmd frame once for each NTC of the last run.
        for (int ntc : seriesByNtc.keySet()) {
            FrameSender.send(Mince2018Device.getNtcCmd(), device, connection, 1000);
        }

        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }

        btnStart.setEnabled(true);
        btnStop.setEnabled(false);
    }
}
