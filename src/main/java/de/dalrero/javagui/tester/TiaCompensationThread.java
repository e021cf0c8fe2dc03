/*
 * Resets or calibrates the TIA gains, which are written through gain stage 1 at indices 0 to 9. A
 * dialog offers two choices. Resetting defaults writes a fixed table chosen by the device
 * identifier. Compensating first writes gain 1.0 for indices 1 to 6. Then, for each reference
 * resistor the user connects, it measures a burst of spectra and sets the gain for that range to
 * the known resistance divided by the mean measured magnitude. Each batch of gain writes ends with
 * readConfig and an ACK wait of up to 200 × 10 ms.
 */
package de.dalrero.javagui.tester;

import de.dalrero.javagui.gui.LoopSetupsDialog;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.Isx5Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.SpectrumStatistics;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mux.CommandFactory;
import de.dalrero.mathdsp.utility.ChannelSelectionPanel2;
import de.dalrero.mathdsp.utility.MathDspUtils;

import javax.swing.JOptionPane;

final class TiaCompensationThread extends Thread {

    private MeasurementTester owner;

    TiaCompensationThread(MeasurementTester owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The channel panel is built only when the connection handler is an Isx3Device2; otherwise
        // the dialog shows no panel and this stays null.
        ChannelSelectionPanel2 channelSelectionPanel = null;
        if (owner.controller.getConnection() != null
                && owner.controller.getConnection().getHandler() instanceof Isx3Device2) {
            channelSelectionPanel = LoopSetupsDialog.createChannelSelectionPanel(owner.controller,
                    owner.controller.getConnection().getHandler(), null);
        }
        String[] options = new String[]{"reset Defaults", "Compensate"};
        int selectedOption;
        // Option 0 resets the defaults and option 1 compensates; any other result, such as closing
        // the dialog (-1), returns at the check below.
        if ((selectedOption = JOptionPane.showOptionDialog(null, channelSelectionPanel, "TIA Compensation", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1])) == 0) {
            // default TIA gains depend on the device id
            double[] tiaGain = new double[10];
            // Identifiers 33, 39 and 89 each get their own table; any other identifier leaves all
            // ten gains at 0.0, and these are still sent.
            if (owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 33) {
                tiaGain[1] = 136.0D;
                tiaGain[2] = 10136.0D;
                tiaGain[3] = 100136.0D;
                tiaGain[4] = 1000136.0D;
            } else if (owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 39) {
                tiaGain[1] = 100.0D;
                tiaGain[2] = 10000.0D;
                tiaGain[3] = 1000000.0D;
                tiaGain[4] = 1000000.0D;
            } else if (owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 89) {
                tiaGain[1] = 100.0D;
                tiaGain[2] = 9999.0D;
                tiaGain[3] = 0.0D;
                tiaGain[4] = 1000000.0D;
                tiaGain[6] = 1.E8D;
            }

            for (int i = 0; i < 10; i++) {
                owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, tiaGain[i]));
            }
            owner.controller.getCommLink().setWaitEnabled(true);
            owner.controller.getConnection().getHandler().resetAck();
            owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
            int timeout = 200;

            while (!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
                MathDspUtils.sleepMillis(10);
            }

            if (timeout <= 0) {
                System.out.println("CommunicationError ... No ACK on save Settings");
            }

            owner.controller.getCommLink().setWaitEnabled(false);
            return;
        }
        if (selectedOption != 1) {
            return;
        }

        String port;
        int[][] extPortChannels;
        // Without a panel, the measurement uses the main port with no external channel list.
        if (channelSelectionPanel != null) {
            port = channelSelectionPanel.getSelectedChannel();
            extPortChannels = channelSelectionPanel.getChannelSelection();
        } else {
            port = "MAIN PORT";
            extPortChannels = new int[0][];
        }

        String[] resString;
        int[] rRef;
        double[] calVals;
        // Identifier 89, from either the controller's device info or, on an Isx5Device, from
        // device, adds the 100M reference as a fourth step.
        if (owner.controller.getConnection().getDeviceId() != null && owner.controller.getConnection().getDeviceId().getIdentifiers() != null
                && owner.controller.getConnection().getDeviceId().getIdentifiers().length > 1
                && owner.controller.getConnection().getDeviceId().getIdentifiers()[1] == 89
                || owner.controller.getConnection().getHandler() instanceof Isx5Device
                && owner.device.getFirmwareInfo().getIdentifiers() != null
                && owner.device.getFirmwareInfo().getIdentifiers().length > 1
                && owner.device.getFirmwareInfo().getIdentifiers()[1] == 89) {
            resString = new String[]{"100", "10k", "1M", "100M"};
            rRef = new int[]{1, 2, 4, 6};
            calVals = new double[]{100.0D, 10000.0D, 1000000.0D, 100000000.0D};
        } else {
            resString = new String[]{"100", "10k", "1M"};
            rRef = new int[]{1, 2, 4};
            calVals = new double[]{100.0D, 10000.0D, 1000000.0D};
        }

        // parseRef turns each resistor label into the gain index that its step calibrates; channel
        // 1 and amplitude 0.3 are the same for every step.
        int[] tiaSetting = new int[resString.length];
        int[] channel = new int[resString.length];
        double[] amp = new double[resString.length];

        for (int i = 0; i < resString.length; i++) {
            tiaSetting[i] = CommandFactory.parseRef(resString[i]);
            channel[i] = 1;
            amp[i] = 0.3D;
        }

        // Starting gains are 1.0 for indices 1 to 6 and 0.0 for 0, 7, 8 and 9; they are written
        // before measuring, and each step then replaces the entry at its own index.
        double[] tiaGain = new double[10];
        tiaGain[1] = 1.0D;
        tiaGain[2] = 1.0D;
        tiaGain[3] = 1.0D;
        tiaGain[4] = 1.0D;
        tiaGain[5] = 1.0D;
        tiaGain[6] = 1.0D;
        // The compensation capacitances start at 1e-15 for indices 1 to 6, which is also the floor
        // enforced after each step.
        double[] tiaCompCap = new double[10];
        tiaCompCap[1] = 1.0E-15D;
        tiaCompCap[2] = 1.0E-15D;
        tiaCompCap[3] = 1.0E-15D;
        tiaCompCap[4] = 1.0E-15D;
        tiaCompCap[5] = 1.0E-15D;
        tiaCompCap[6] = 1.0E-15D;

        System.out.println("Configure StreamingMode Impedance");
        owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
        System.out.println("Reset TiaGain-values to their defaults");

        for (int i = 0; i < 10; i++) {
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, tiaGain[i]));
        }

        owner.controller.getCommLink().setWaitEnabled(true);
        owner.controller.getConnection().getHandler().resetAck();
        owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
        int timeout = 200;

        while (!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.out.println("CommunicationError ... No ACK on save Settings");
        }

        owner.controller.getCommLink().setWaitEnabled(false);
        FrequencySpectrum[] tmpSpecs = new FrequencySpectrum[40];
        MeasurementSetup2 setup = null;

        for (int i = 0; i < tiaSetting.length; i++) {
            double fMin = 1000.0D;
            // The 100M step starts at 10 Hz and the others at 1 kHz; every scan has 2 points up to
            // 1 MHz.
            if (tiaSetting[i] == CommandFactory.parseRef("100M")) {
                fMin = 10.0D;
            }
            // Any exception here is printed and ends the compensation before the setup is sent.
            try {
                (setup = new MeasurementSetup2(owner.device, 40, channelSelectionPanel.getMeasureConfig(), port,
                        extPortChannels, 0)).setMeasureConfigPort2(channelSelectionPanel.getSecondaryPortIndex());
                // The setup block takes the amplitude times 1000 (0.3 becomes 300), while the scan
                // command below takes 0.3 unchanged.
                setup.addBlock(fMin, 1000000.0D, 2, 1, 1.0D, amp[i] * 1000.0D, 20, 0.0D, 0.0D, 0.0D);

                setup.setZRef(CommandFactory.formatRef(rRef[i]));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            owner.controller.getCommLink().sendCommand(CommandFactory.enableOutput());
            owner.controller.getCommLink().transmitAll(owner.device.getElectrodeCommands(setup));
            owner.controller.getCommLink().sendCommand(CommandFactory.buildFrequencyScan(fMin, 1000000.0D, 2, 1, 1.0D, amp[i]));
            owner.device.applySetup(setup);
            // Any answer but Yes ends the run, and gains measured in earlier steps are then never
            // written.
            if (JOptionPane.showConfirmDialog(null, "Connect " + resString[i] + " Ohm resistor to the "
                    + CommandFactory.formatChannel(channel[i]) + " Terminals") != JOptionPane.YES_OPTION) {
                return;
            }

            // Drains spectra left from the previous step so that none of them enter this step's
            // statistics.
            while (owner.device.getPendingSpectraCount() > 0) {
                System.out.println("specs still in stack");
                owner.device.pollSpectra();
            }

            // Each step requests 140 spectra: the first 100 are dropped and the last 40 fill
            // tmpSpecs, so these counts must stay in step with each other.
            owner.controller.getCommLink().sendCommand(CommandFactory.startBurst(140));

            // the first spectra are discarded
            for (int j = 0; j < 100; j++) {
                while (owner.device.getPendingSpectraCount() == 0) {
                    MathDspUtils.sleepMillis(10);
                }

                owner.device.pollSpectra();
            }

            for (int j = 0; j < 40; j++) {
                while (owner.device.getPendingSpectraCount() == 0) {
                    MathDspUtils.sleepMillis(10);
                }

                tmpSpecs[j] = owner.device.pollSpectra()[0];
            }

            // The mean is taken over the 40 kept spectra, and only the first frequency point is
            // used.
            SpectrumStatistics statRes = new SpectrumStatistics(tmpSpecs);
            // For example, a 10k reference measured at a mean of 9950 gives a gain of 10000 / 9950
            // ≈ 1.005.
            tiaGain[tiaSetting[i]] = calVals[i] / statRes.getAbsMean()[0];
            if (tiaCompCap[tiaSetting[i]] < 1.0E-15D) {
                tiaCompCap[tiaSetting[i]] = 1.0E-15D;
            }

            System.out.println("---------------------------------------------------");
            System.out.println("TIA_CalValue:" + (float) tiaGain[tiaSetting[i]]);
            // A 1 s pause separates one resistor step from the next.
            MathDspUtils.sleepMillis(1000);
        }

        // All ten indices are written; index 3 is sent twice, the second time with index 4's gain,
        // so the last value written for index 3 equals index 4's.
        for (int i = 0; i < 10; i++) {
            owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, tiaGain[i]));
            if (i == 3) {
                owner.controller.getCommLink().sendCommand(CommandFactory.setGainStage1(i, tiaGain[4]));
            }
        }

        // This second ACK wait has the same reset, 200 × 10 ms bound and timeout check as the
        // first, and its result also picks the closing dialog.
        owner.controller.getCommLink().setWaitEnabled(true);
        owner.controller.getConnection().getHandler().resetAck();
        owner.controller.getCommLink().sendCommand(CommandFactory.readConfig());
        timeout = 200;

        while (!owner.controller.getConnection().getHandler().isAckReceived() && timeout-- > 0) {
            MathDspUtils.sleepMillis(10);
        }

        if (timeout <= 0) {
            System.out.println("CommunicationError ... No ACK on save Settings");
        }

        owner.controller.getCommLink().setWaitEnabled(false);
        // Switches the device back to standard mode before the closing dialog.
        owner.controller.getCommLink().sendCommand(owner.device.getStandardModeCommand());
        if (timeout <= 0) {
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "CommunicationError ... No ACK on save Settings");
        } else {
            JOptionPane.showMessageDialog(owner.controller.getMainWindow(), "TIA compensation completed");
        }

        System.out.println("TIA compensation completed");
    }
}
