/*
 * Runs both front-end tests in order through the tester and shows a combined pass/fail report in a
 * dialog with a copy-to-clipboard button. It then saves the report and raw results under a folder
 * the user chooses. Each test returns an Object array whose first entry is the pass flag and whose
 * second is report text; for test 2 that text is optional. Test 1 also returns plus and minus
 * spectrum grids at entries 2 and 3, and test 2 may return EitData at entry 2. Everything goes
 * into a new timestamped directory, which is zipped at the end.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class FrontEndTestReportThread extends Thread {

    /** Handle to the \p DeviceTester instance */
    private DeviceTester tester;

    /** Pass flags of the individual front end tests */
    private boolean[] results;

    /**
     * Creates a new \p FrontEndTestReportThread for the given \p DeviceTester.
     */
    FrontEndTestReportThread(DeviceTester tester, String inDummyParamDevice, boolean[] results) {

        super(inDummyParamDevice);
        this.tester = tester;
        this.results = results;
    }

    @Override
    public final void run() {

        // Writes results[0] and results[1], so the array needs at least two entries. Entries past
        // index 1 still count toward the verdict but get no test name.
        Object[] objsFront1 = tester.runFrontEndTest1();
        results[0] = (Boolean) objsFront1[0];
        Object[] objsFront2 = tester.runFrontEndTest2();
        results[1] = (Boolean) objsFront2[0];
        TextArea description = new TextArea(""); // text shown in the result dialog
        description.setSize(1200, 2000);
        int i;
        int j;

        // Overall pass needs every entry to be true; for example {true, false} gives Fail.
        boolean result = true;
        for (i = 0; i < results.length; i++) {

            result = result && results[i];
        }

        if (result) {
            description.append(" ====== Pass ====== ");
        } else {
            description.append(" ====== Fail ====== ");
        }
        description.append("\n");

        // The hardware info lines appear only when the device has reported it.
        if (tester.eitDevice.getHardwareInfo() != null) {
            description.append(tester.eitDevice.getHardwareInfo().getSerialId() + "\n");
            description.append(tester.eitDevice.getHardwareInfo().getControlRevision() + "\n");
            description.append(tester.eitDevice.getHardwareInfo().getDate()+ "\n");
        }

        for (i = 0; i < results.length; i++) {
            String testName = null;

            description.append("\n");
            switch (i) {
                case 0:
                    testName = " [FrontEndTest1 - single resistor SNR and absolute accuracy]";
                    break;
                case 1:
                    testName = "  [FrontEndTest2 - SNR on resistor network]";
                    break;

                default:
                    break;
            }
            if (results[i]) {
                description.append(testName + " : Pass\n");
            } else {
                description.append(testName + " : Fail\n");
            }
            if (i == 0) {
                // Test 1's text is read without a length check, while test 2's is appended only
                // when its array holds it.
                description.append((String) objsFront1[1]);
            }
            if (i == 1) {

                if (objsFront2.length > 1) {
                    description.append((String) objsFront2[1]);
                }
            }
        }

        JButton btCopyToClip = new JButton("Copy to Clipboard");

        JPanel buttonPane = new JPanel();
        buttonPane.setSize(5000, 5000);
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(description);
        buttonPane.add(btCopyToClip);

        // Copies whatever the text area holds at click time, including any edits typed into it.
        btCopyToClip.addActionListener((ActionEvent e) -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection strSel = new StringSelection(description.getText());
            clipboard.setContents(strSel, null);
        });

        // The dialog blocks until it is closed. Its result is ignored, and saving always follows.
        JOptionPane.showConfirmDialog(tester.frame, buttonPane, "frontEndTestProtocol Test Result", JOptionPane.DEFAULT_OPTION);
        System.out.println("Save data!"); // Save Data for all Front End Tests and Report

        // all FrontEnd Test1 spectra
        FrequencySpectrum[][] specsSaveAllPlus = (FrequencySpectrum[][]) objsFront1[2];
        FrequencySpectrum[][] specsSaveAllMinus = (FrequencySpectrum[][]) objsFront1[3];

        DalreroFileChooser chooser = new DalreroFileChooser(tester.frame,
                DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE);

        // Cancelling the chooser ends the thread, so the report has been shown but is not saved.
        if (!chooser.confirmSelection()) {
            return;
        }

        String path = chooser.getSelectedFile().getAbsolutePath();
        // The same timestamp names the directory and heads the text file.
        String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
        // The paths are joined with the platform's own separator.
        String saveDir = path + File.separator + "FrontEndTestProtocol_" + timestamp;

        // create dir for Protocol
        if (!(new File(saveDir)).mkdir()) {
            // mkdir returns false when the folder already exists or cannot be made; only a message
            // is printed, and the steps below still use the same path.
            System.out.println("No permision to write");
        }

        System.out.println(description.getText());

        try {
            File file = new File(saveDir + File.separator + "FrontEndTestProtocol_Result.txt");
            // Opened in append mode, so an existing file keeps its text and gains the new report
            // after it.
            FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);

            fw.write(timestamp + "\n");
            fw.write(description.getText());

            fw.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        File f;
        String pathFront1 = saveDir + File.separator + "FrontTest1"; // create dir for Front Test Spectra
        f = new File(pathFront1);
        f.mkdir();
        // The exists check passes for a new or an already present folder.
        if (f.exists()) {

            for (i = 0; i < specsSaveAllPlus.length; i++) {
                for (j = 0; j < specsSaveAllPlus[i].length; j++) {
                    // Both grids are walked with the plus grid's bounds, and file names use
                    // 1-based indices, so entry [0][2] is saved as frontEndTest1Plus_1_3.spec.
                    if (specsSaveAllPlus[i][j] != null) {
                        FrequencySpectrum plusSpectrum = specsSaveAllPlus[i][j];
                        String plusPath = pathFront1 + File.separator + "frontEndTest1Plus_" + (i + 1) + "_" + (j + 1) + ".spec";

                        plusSpectrum.save(plusPath, true, null);
                    }
                    if (specsSaveAllMinus[i][j] != null) {
                        FrequencySpectrum minusSpectrum = specsSaveAllMinus[i][j];
                        String minusPath = pathFront1 + File.separator + "frontEndTest1Minus_" + (i + 1) + "_" + (j + 1) + ".spec";

                        minusSpectrum.save(minusPath, true, null);
                    }
                }
            }
        }

        // The FrontTest2 folder is made only when test 2 returned EitData.
        if (objsFront2.length > 2) { // if EitData found for FrontEndTest2
            EitData[] eitData = (EitData[]) objsFront2[2];
            String pathFront2 = saveDir + File.separator + "FrontTest2"; // create dir
            f = new File(pathFront2);
            f.mkdir();
            if (f.exists()) {
                for (i = 0; i < eitData.length; i++) {
                    if (eitData[i] != null) {
                        eitData[i].save(pathFront2 + File.separator + "frontEndTest2_" + (i + 1) + ".eit");
                    }
                }
            }
        }

        // Runs last, so the archive holds every file written above.
        ChannelGroupConfig.zipDirectory(saveDir,true);
    }
}
