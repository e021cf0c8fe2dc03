/*
 * Opens a Swing window that sends read and reset frames for a total-flow counter through
 * FrameSender and shows the value read back from the device, either on a button press or in a
 * repeating background loop. The connection passed to show is stored in transport and used by
 * every later send, so show must run before any button or the loop fires. Reads are not matched to
 * replies: each path sends a frame, sleeps a fixed time, then reads the stored total from the
 * device, getting NaN when that read throws. The running and worker fields keep one refresh loop
 * at a time and let closing the window end it.
 */
package de.dalrero.mathdsp.hardware.battery;

import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.Mince2018Device;
import de.dalrero.mathdsp.serial.Connection;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class EptFlowSensorPanel implements FrameSender {

    private final Device device;
    /**
     * Set by show and passed unchanged to each FrameSender.send call; null until show has run.
     */
    private Connection transport;

    // auto-run worker
    private volatile boolean running = false;
    /**
     * Volatile because the loop thread compares itself against this field on each pass; after
     * stopAutoRefresh clears it, or a later start replaces it, an older loop thread fails that
     * check and exits.
     */
    private volatile Thread worker = null;

    public EptFlowSensorPanel(Device device) {
        this.device = device;
    }

    @Override
	public final void show(Connection connection) {
        this.transport = connection;

        JFrame frame = new JFrame("EPT Flow Sensor Test (D9)");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final JTextArea outputArea = new JTextArea(6, 40);
        outputArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(outputArea);

        JButton btnRead = new JButton("Read Total Flow");
        JButton btnReset = new JButton("Reset Flow (clear)");
        JCheckBox cbAuto = new JCheckBox("Auto refresh");
        // Defaults to 1000 ms, limited to 200..10000 in steps of 200; the value is read only when
        // the checkbox is ticked, so changing it while a loop runs has no effect until the box is
        // ticked again.
        JSpinner spinnerInterval = new JSpinner(new SpinnerNumberModel(1000, 200, 10000, 200)); // ms

        // Read single-shot
        btnRead.addActionListener(e -> {
            outputArea.append("Sending read cmd (D9 01 01 D9)...\n");
            sendTotalFlowRead();
            // read value asynchronously after slight delay
            new Thread(() -> {
                try {
                    // The 300 ms pause gives the device time to answer before the stored total is
                    // read; an interrupt only cuts the wait short.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                float v = readTotalFlow();
                // The value is computed on the helper thread and appended on the event thread; a
                // NaN from readTotalFlow is printed as NaN by the format.
                SwingUtilities.invokeLater(() -> outputArea.append(String.format("Total flow: %.6f L\n", v)));
            }).start();
        });

        // Reset (clear)
        btnReset.addActionListener(e -> {
            outputArea.append("Sending reset cmd (D9 01 02 D9)...\n");
            int[] cmd = Mince2018Device.getEptResetCmd();
            // The boolean result of send is ignored, so the confirmation line below appears after
            // 200 ms whether or not the frame went out.
            FrameSender.send(cmd, device, transport, 1000);
            // report after a short delay
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                SwingUtilities.invokeLater(() -> outputArea.append("Reset command sent.\n"));
            }).start();
        });

        // Auto refresh toggles
        cbAuto.addActionListener(e -> {
            if (cbAuto.isSelected()) {
                int intervalMs = (Integer) spinnerInterval.getValue();
                startAutoRefresh(intervalMs, outputArea);
            } else {
                stopAutoRefresh();
            }
        });

        // layout
        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;
        MathDspUtils.addToGridBag(panel, btnRead, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, btnReset, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, new JLabel("Auto interval (ms):"), 0, row, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(panel, spinnerInterval, 1, row, 1, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, cbAuto, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(panel, scroll, 0, row, 2, 1, 1.0, 1.0);

        frame.setContentPane(panel);
        frame.pack();
        frame.setSize(420, 280);
        frame.setVisible(true);

        // ensure auto-refresh stops when frame closed
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopAutoRefresh();
            }
        });
    }

    private void startAutoRefresh(final int intervalMs, final JTextArea area) {
        // A second start while a loop runs is ignored, which keeps a single sender on the
        // connection.
        if (running) return;
        running = true;
        worker = new Thread(() -> {
            // The start and stop messages are appended straight from the worker thread, while the
            // values go through invokeLater.
            area.append("Auto refresh started.\n");
            while (running && worker == Thread.currentThread()) {
                sendTotalFlowRead();
                try {
                    // Each pass is send, sleep intervalMs, read; with 1000 ms that gives roughly
                    // one value per second plus the time send takes.
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ignored) {
                }
                float vv = readTotalFlow();
                SwingUtilities.invokeLater(() -> area.append(String.format("Total flow: %.6f L\n", vv)));
            }
            area.append("Auto refresh stopped.\n");
        });
        worker.setDaemon(true);
        worker.start();
    }

    private void stopAutoRefresh() {
        running = false;
        if (worker != null) {
            try {
                // Waits at most 200 ms; a loop still inside its sleep may append one more value
                // after this returns, then leaves at the next check.
                worker.join(200);
            } catch (InterruptedException ignored) {
            }
            // Clearing the field makes the old thread fail its identity check even if a new start
            // sets running again.
            worker = null;
        }
    }

    private void sendTotalFlowRead() {
        int[] cmd = Mince2018Device.getEptFlowCmd();
        FrameSender.send(cmd, device, transport, 1000);
    }

    private float readTotalFlow() {
        try {
            // The cast throws when the device is not a Mince2018Device; that and any other
            // exception give NaN.
            return ((Mince2018Device) device).getEptFlowTotal();
        } catch (Exception ex) {
            return Float.NaN;
        }
    }
}
