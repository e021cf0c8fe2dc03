/*
 * Modal dialog that collects the settings for a device test and can start a drift test directly.
 * The constructor builds every component and shows the dialog modally, so it returns only after
 * ok, cancel or closing the window. Callers then read the components through the getters and check
 * isCancelled. The test selector fills the frequency and burst fields with presets, a debug-only
 * toggle shows or hides the advanced fields, and the drift test button parses the fields, derives
 * channels and current pairs, and hands them to the tester.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.hardware.EitDevice;
import de.dalrero.mathdsp.utility.InfoLink;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * An Dialog for parameters for a measurement.
 *
 */
public final class SetupDialog extends JDialog implements ActionListener
{
    /**
     * These names are the items of testCombo. The selection listener compares the selected item
     * with DRIFT, so changing that text changes both the item and the check.
     */
    private static String PRECISION_ACCURACY = "Precision Accuracy";
    public static String DRIFT = "Drift"; 
    public static String FRAMERATE = "Framerate"; 
    public static String SEMICONDUCTOR_SWITCHES = "Semiconductor Switches"; 
    public static String DIFFERENTIAL_MEASUREMENT_MODE = "Differantial Measurement Modus"; 
    public static String GAIN = "Gain"; 
    public static String FULL = "Full";

    /**
     * Set only by the cancel button or by closing the window; ok leaves it false.
     */
    private boolean cancelled = false;
    private JButton okSBtn, cancelBtn;
    /**
     * These fields hold plain text. It is parsed only by the drift test listener or by callers
     * through the getters.
     */
    private JTextField minFreq, maxFreq, steps, burstCount, frameRate, amplitude, scaling;
    private JComboBox<String> linLog, chanCombo, deviceCombo, testCombo;
    /**
     * Hidden until showError fills it in.
     */
    private JLabel error = new JLabel("");
    private JToggleButton driftTestButton;

    /**
     * Supplies the channel count for the channel combo and receives the drift test parameters.
     */
    private DeviceTester tester;
    private boolean dbg;

    /**
     * Create a parameter dialog
     * @param frame the parent frame 
     * @param tester the tester that runs the drift test
     * @param debug shows the advanced settings and the info link
     */
    public SetupDialog( final Frame frame, final DeviceTester tester, final boolean debug )
    {
        super( frame, "Setup Configuration" );
        this.tester = tester;
        this.dbg = debug;
        // buildUi ends by showing the dialog modally, so this constructor blocks until the dialog
        // is closed.
        buildUi();
    }

    private void buildUi() 
    {
        error.setVisible(false);
        error.setForeground(Color.RED);

        final JPanel okpan = new JPanel();
        okSBtn = new JButton("ok");
        okSBtn.addActionListener(this);
        cancelBtn = new JButton("cancel");
        cancelBtn.addActionListener(this);
        okpan.add(okSBtn);
        okpan.add(cancelBtn);

        /** Spectroscopy setup **/
        final int fnt = EitDevice.SETTING_ONE;
        final JToggleButton advancedBtn = new JToggleButton("Advanced <");

        // String concatenation of a double gives "1000.0" and "100000.0" as the initial text.
        minFreq = new JTextField( "" + 1e3 );
        maxFreq = new JTextField( "" + 100e3 );
        steps   = new JTextField( "" + 3 );
        linLog  = new JComboBox<>(new String[]{"lin", "log"});
        // Index 1 selects "log". The drift test passes this index on as fscale, so 0 means linear
        // and 1 logarithmic.
        linLog.setSelectedIndex( 1 );
        burstCount = new JTextField( "" + 20 );
        frameRate  = new JTextField( "" + 10.0 );
        amplitude  = new JTextField( "" + 5.0 );

        JLabel minFreqLabel   = new JLabel( "fMin(Hz)" );
        JLabel maxFreqLabel   = new JLabel( "fMax(Hz)" );
        JLabel stepsLabel     = new JLabel( "fsteps" );
        JLabel logLinLabel    = new JLabel( "fscale" );
        JLabel burstCountLabel= new JLabel( "burstCount" );
        JLabel frameRateLabel = new JLabel( "framerate" );
        JLabel amplitudeLabel = new JLabel( "amp(mA)" );

        JLabel phantomLabel = new JLabel( "Scaling" );
        scaling = new JTextField( "" + 1. );

            String[] puffer = new String[ 1 ];
            puffer[0] = "16-ch";
            deviceCombo = new JComboBox<String>( puffer );

        driftTestButton = new JToggleButton( "Drift Test" );
        // One entry per full block of 16 channels; 48 channels give three entries, "Channels from
        // 1 to 16" up to "33 to 48". Fewer than 16 channels leave the combo empty with a selected
        // index of -1.
        puffer = new String[ tester.eitDevice.getChannelCount() / 16 ];
        for ( int i = 0; i < puffer.length; i++ )
            puffer[i] = "Channels from " + ((i<<4)+1) + " to " + ((i<<4)+16);
        chanCombo  = new JComboBox<String>( puffer );

        testCombo = new JComboBox<String>( new String[]{
                PRECISION_ACCURACY,
                DRIFT,
                FRAMERATE,
                SEMICONDUCTOR_SWITCHES,
                DIFFERENTIAL_MEASUREMENT_MODE,
                GAIN,
                FULL
        } );

        // The selection listener is attached later, so this call does not run the presets and the
        // built defaults stay.
        testCombo.setSelectedIndex( 0 );

        final JPanel specPan = new JPanel(new GridBagLayout());
        final Insets insetsDefault = new Insets(2,2,2,2);

        MathDspUtils.addToGridBag( specPan, new JLabel("Resistor Phantom type"), 0, 0, insetsDefault );
        MathDspUtils.addToGridBag( specPan, deviceCombo,            0, 1, insetsDefault );
        MathDspUtils.addToGridBag( specPan, new JLabel("Channel Configuration"), 0, 2, insetsDefault );
        MathDspUtils.addToGridBag( specPan, chanCombo,              0, 3, insetsDefault );
        MathDspUtils.addToGridBag( specPan, new JLabel("Select Test"), 0, 4, insetsDefault );
        MathDspUtils.addToGridBag( specPan, testCombo,              0, 5, insetsDefault );

        // Without debug the toggle is never placed, so the advanced fields cannot be shown.
        if ( this.dbg ) MathDspUtils.addToGridBag( specPan, advancedBtn,   0, 7, insetsDefault );

        advancedBtn.addActionListener( arg0 -> {
            if ( advancedBtn.isSelected() ) {
                advancedBtn.setText("Advanced >");

                // The labels go into column 1 and the fields into column 2, on rows 0 to 7 next to
                // the basic column 0.
                MathDspUtils.addToGridBag( specPan, burstCountLabel, 1, 0, insetsDefault );
                MathDspUtils.addToGridBag( specPan, frameRateLabel,  1, 1, insetsDefault );
                MathDspUtils.addToGridBag( specPan, amplitudeLabel,  1, 2, insetsDefault );
                MathDspUtils.addToGridBag( specPan, minFreqLabel,    1, 3, insetsDefault );
                MathDspUtils.addToGridBag( specPan, maxFreqLabel,    1, 4, insetsDefault );
                MathDspUtils.addToGridBag( specPan, stepsLabel,      1, 5, insetsDefault );
                MathDspUtils.addToGridBag( specPan, logLinLabel,     1, 6, insetsDefault );
                MathDspUtils.addToGridBag( specPan, phantomLabel,    1, 7, insetsDefault );

                MathDspUtils.addToGridBag( specPan, burstCount,      2, 0, insetsDefault );
                MathDspUtils.addToGridBag( specPan, frameRate,  2, 1, insetsDefault );
                MathDspUtils.addToGridBag( specPan, amplitude,  2, 2, insetsDefault );
                MathDspUtils.addToGridBag( specPan, minFreq,    2, 3, insetsDefault );
                MathDspUtils.addToGridBag( specPan, maxFreq,    2, 4, insetsDefault );
                MathDspUtils.addToGridBag( specPan, steps,      2, 5, insetsDefault );
                MathDspUtils.addToGridBag( specPan, linLog,     2, 6, insetsDefault );
                MathDspUtils.addToGridBag( specPan, scaling,    2, 7, insetsDefault );

            }
            else {
                advancedBtn.setText("Advanced <");
                // Deselecting removes all sixteen advanced components added above.
                specPan.remove( burstCountLabel );
                specPan.remove( frameRateLabel );
                specPan.remove( amplitudeLabel );

                specPan.remove( burstCount );
                specPan.remove( frameRate );
                specPan.remove( amplitude );

                specPan.remove( minFreqLabel );
                specPan.remove( maxFreqLabel );
                specPan.remove( stepsLabel );
                specPan.remove( logLinLabel );

                specPan.remove( minFreq );
                specPan.remove( maxFreq );
                specPan.remove( steps );

                specPan.remove( phantomLabel );
                specPan.remove( linLog );
                specPan.remove( scaling );
            }
            // Validating and packing resize the dialog to the changed grid.
            specPan.repaint(); 
            specPan.validate();
            pack();
            setVisible( true );
        } );

        testCombo.addActionListener(e -> {
            // The drift preset measures one burst at a single 1000 Hz frequency. Every other test
            // restores 20 bursts over 1 kHz to 100 kHz in 3 steps; frame rate, amplitude and
            // scaling keep their text.
            if ( testCombo.getSelectedItem().equals( DRIFT ) ) {
                burstCount.setText( "" + 1 );
                minFreq.setText( "" + 1000 );
                maxFreq.setText( "" + 1000 );
                steps.setText( "" + 1 );
            }
            else {
                burstCount.setText( "" + 20 );
                minFreq.setText( "" + 1000 );
                maxFreq.setText( "" + 100000 );
                steps.setText( "" + 3 );
            }
        });

        driftTestButton.addActionListener(e -> {
            try {
                double fmin           = MathDspUtils.parseSiNumber(minFreq.getText());
                double fmax           = MathDspUtils.parseSiNumber(maxFreq.getText());
                int  fsteps           = Integer.parseInt(steps.getText());
                int  fscale           = linLog.getSelectedIndex();
                int  burstc           = Integer.parseInt(burstCount.getText());
                double frate          = Double.parseDouble(frameRate.getText());
                double amp            = Double.parseDouble(amplitude.getText());

                int[] channels        = new int[16];
                int device            = chanCombo.getSelectedIndex();
                for ( int i = 0; i < 16; i++ )
                    channels[i] = 16*device + i + 1;

                // Create current pairs
                int currentPairsLength = 16;
                int[][] currentPairs;
                currentPairs = new int[2][currentPairsLength];
                int injPlusIndx;
                int injMinusIndx;

                for (int i = 0; i < 16; i++)
                {
                    injPlusIndx = i;
                    // Each pair injects between neighbouring channels, wrapping at the end: block
                    // 0 gives (1,2), (2,3) up to (16,1).
                    injMinusIndx = (i + 1) % 16;
                    currentPairs[0][i] = channels[injPlusIndx];
                    currentPairs[1][i] = channels[injMinusIndx];

                }
                System.out.println( "Drift Test measures " + burstc + " data" );
                tester.startDriftTest(fmin, fmax, fsteps, fscale, burstc, frate, amp, channels, currentPairs);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        /**
         * Build UI
         */

            InfoLink info = null;
        try {
            info = new InfoLink( "info: ", "Performance Test Proposal", "http://203.0.113.50:8090/display/EN/2021-07+Performance+Test+Proposal" );
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        final JPanel mainPan = new JPanel(new GridBagLayout());
        // x counts grid rows: the info link (debug only), the error label, the settings panel,
        // then the button panel, which gets no vertical weight so extra height goes to the rows
        // above.
        int x = 0;
        if ( dbg && info != null ) {
            MathDspUtils.addToGridBag( mainPan, info, 0, x++, 1, 1, 1.0, 1.0 );
        }    MathDspUtils.addToGridBag( mainPan, error, 0, x++, 1, 1, 1.0, 1.0 );
             MathDspUtils.addToGridBag( mainPan, specPan, 0, x++, 1, 1, 1.0, 1.0 );
        MathDspUtils.addToGridBag( mainPan, okpan, 0, x, 1, 1, 1.0, 0.0 );

        setContentPane( mainPan );
        pack();
        // Closing the window counts as cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                cancelled = true;
            }
        });
        // The dialog must be modal before it is made visible so that setVisible blocks until it is
        // disposed.
        setModal(true);
        setVisible(true);
    }

    /**
     * Access for the minFreqField.
     * @return minFreqField
     */
    public final JTextField getMinFrequencyField()
    {
        // The getters return the live components, so their values can be read after the
        // constructor returns.
        return minFreq;
    }

    /**
     * Access for the maxFreqField.
     * @return maxFreqField
     */
    public final JTextField getMaxFrequencyField()
    {
        return maxFreq;
    }

    /**
     * Access for the stepsField.
     * @return stepsField
     */
    public final JTextField getStepsField()
    {
        return steps;
    }

    /**
     * Access for the burstCountField.
     * @return burstCountField
     */
    public final JTextField getBurstCountField()
    {
        return burstCount;
    }

    /**
     * Access for the frameRateField.
     * @return frameRateField
     */
    public final JTextField getFrameRateField()
    {
        return frameRate;
    }

    /**
     * Access for the amplitudeField.
     * @return amplitudeField
     */
    public final JTextField getAmplitudeField()
    {
        return amplitude;
    }

    /**
     * Access for the scalingField.
     * @return scalingField
     */
    public final JTextField getScalingField()
    {
        return scaling;
    }

    /**
     * Access for the linLogCombo.
     * @return linLogCombo
     */
    public final JComboBox<String> getLinLogCombo()
    {
        return linLog;
    }

    /**
     * Access for the channelCombo.
     * @return channelCombo
     */
    public final JComboBox<String> getChannelCombo()
    {
        return chanCombo;
    }

    /**
     * Access for the deviceCombo.
     * @return deviceCombo
     */
    public final JComboBox<String> getPhantomCombo()
    {
        // The combo offers a single "16-ch" entry.
        return deviceCombo;
    }

    /**
     * Access for the testCombo.
     * @return testCombo
     */
    public final JComboBox<String> getTestCombo()
    {
        return testCombo;
    }

    /**
     * Access to the cancel flag.
     * @return True is it was cancelled.
     */
    public final boolean isCancelled()
    {
        // False after ok, true after cancel or closing the window.
        return cancelled;
    }

    public final JToggleButton getDriftTestButton(){
        return driftTestButton;
    }

    /**
     * Displays an error.
     * @param info String to display
     */
    public final void showError(final String info)
    {
        // The label is already in its own row of the main panel, so showing it only needs text and
        // visibility.
        error.setText("Error: " + info);
        error.setVisible(true);
    }

    //======================================================================
    // logic
    //======================================================================
    // override
    @Override
    public final void actionPerformed( final ActionEvent e )
    {
        // ok
        if ( e.getSource() == okSBtn ) {
            // Ok disposes without touching cancelled, which tells callers to read the fields.
            dispose();
        }
        //cancel
        else if ( e.getSource() == cancelBtn ) {
            cancelled = true;
            dispose();
        }
    }
}
