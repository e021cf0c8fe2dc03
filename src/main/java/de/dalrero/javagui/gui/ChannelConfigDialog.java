/*
 * Modal Swing dialog that edits a MeasurementSetup2 in place. It preloads the channel selector
 * from the setup's port settings and, outside calibration mode, the time interval. On ok it
 * rewrites the setup's channel and mux settings from the selection. The constructor builds the UI,
 * fills it from the setup and shows the dialog modally, so it returns only after the dialog is
 * disposed. getSetup then hands back the same setup object, changed only if ok was accepted. In
 * calibration mode the interval row is left out and the interval is neither checked nor written.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.utility.FixedChannelSelectPanel;
import de.dalrero.mathdsp.utility.IntervalField;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ChannelConfigDialog extends JDialog implements ActionListener {

    private MeasurementSetup2 setup;
    private JButton okButton, cancelButton;
    private FixedChannelSelectPanel channelSelector;
    private JLabel channelLabel;
    private JLabel messageLabel;
    private IntervalField intervalField;
    private int index = 0;
    /**
     * Chooses between compensation-channel selection (true) and measurement configuration with an
     * interval (false); it is fixed for the dialog's lifetime and read by both buildUi and
     * actionPerformed.
     */
    private boolean calibration;

    public ChannelConfigDialog(final MainController controller, final MeasurementSetup2 setup, final boolean calibration) {
        super(controller.getMainWindow(), "Configuration");

        this.calibration = calibration;

        if (setup != null) {
            this.setup = setup;
        }

        buildUi();
        setMinimumSize(new Dimension(220, 300));

        if (setup != null) {
            refreshChannels();
        }
        setModal(true);
        // The dialog is modal, so this call blocks until ok or cancel disposes it; callers can
        // read getSetup right after construction.
        setVisible(true);
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (e.getSource() == okButton) {

            final int[] channels = channelSelector.getSelectedChannels();

            if (!calibration) {
                // The minimum interval is 10000 per selected channel, so three channels need at
                // least 30000. A smaller value is replaced by that minimum, highlighted, and the
                // method returns with the dialog still open so the user can confirm again.
                if (intervalField.getValue() < 10000 * channels.length) {
                    messageLabel.setText("       Value can not be smaller than " + 10000 * channels.length);
                    messageLabel.setForeground(Color.red);
                    messageLabel.setVisible(true);

                    intervalField.setBackground(Color.orange);
                    intervalField.setValue(10000 * channels.length);

                    return;
                }
                setup.setTimeInterval(intervalField.getValue());
            }

            // The first mux setting is read before clearSetup wipes the setup and is then reused
            // for every selected channel. Each channel gets its own single-element channel setting
            // paired with that same mux string.
            final String muxSetting = setup.getMuxSettings().get(0);
            setup.clearSetup();

            for (int i = 0; i < channels.length; i++) {
                setup.addChannelSetting(new int[]{channels[i]});

            }

            for (int i = 0; i < channelSelector.getSelectedChannels().length; i++) {
                setup.addMuxSetting(muxSetting);

            }
            dispose();
            return;
        }

        if (e.getSource() == cancelButton) {
            dispose();
        }
    }

    private void buildUi() {
        if (calibration) {
            channelLabel = new JLabel("  Please select channels for compensation: ");
        } else {
            channelLabel = new JLabel("  Channel selection: ");

        }
        intervalField = new IntervalField();
        intervalField.setValue(0);
        intervalField.setColumns(13);
        messageLabel = new JLabel("");
        messageLabel.setVisible(false);

        okButton = new JButton("ok");
        okButton.addActionListener(this);
        cancelButton = new JButton("cancel");
        cancelButton.addActionListener(this);

        channelSelector = new FixedChannelSelectPanel();
        {
            // Each port setting is an Integer array whose first element is the channel number;
            // those numbers become the selector's initial selection.
            final Vector v = setup.getPortSettings();

            final int[] channels = new int[v.size()];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = ((Integer[]) v.get(i))[0].intValue();
            }

            channelSelector.setSelectedChannels(channels);
        }
        channelSelector.setChannelsEnabled(true);

        final JPanel contentPane = new JPanel(new GridBagLayout());

        int row = 0;
        // The interval row exists only outside calibration mode; when it is present, row shifts
        // the message, selector and buttons down by one.
        if (!calibration) {
            MathDspUtils.addToGridBag(contentPane, new JLabel("  Measurement interval [ms] "), 0, 0, 1, 1, 1.0, 1.0);
            MathDspUtils.addToGridBag(contentPane, intervalField, 1, 0, 1, 1, 1.0, 1.0);
            row++;
        }

        MathDspUtils.addToGridBag(contentPane, messageLabel, 0, row, 2, 1, 1.0, 1.0);
        row++;

        MathDspUtils.addToGridBag(contentPane, channelLabel, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(contentPane, channelSelector, 0, row, 2, 1, 1.0, 1.0);
        row++;
        MathDspUtils.addToGridBag(contentPane, okButton, 0, row, 1, 1, 1.0, 1.0);
        MathDspUtils.addToGridBag(contentPane, cancelButton, 1, row, 1, 1, 1.0, 1.0);

        setContentPane(contentPane);
    }

    private void refreshChannels() {
        if (!calibration) {
            // Replaces the initial 0 with the stored interval. In calibration mode the field is
            // never laid out, so it is left untouched.
            intervalField.setValue(setup.getTimeInterval());
        }

        final Vector v = setup.getPortSettings();

        final int[] channels = new int[v.size()];

        for (int i = 0; i < channels.length; i++) {
            channels[i] = ((Integer[]) v.get(i))[0].intValue();
        }

        channelSelector.setSelectedChannels(channels);
    }

    public final MeasurementSetup2 getSetup() {
        return setup;
    }
}
