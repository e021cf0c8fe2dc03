/*
 * Runs the owner's cable test on its own thread and reports pass or fail through a shared
 * one-element array. It then shows a text protocol in a modal dialog and stores everything in a
 * new folder. runCableTest returns an Object array whose slots 0 to 3 are read here as a Boolean
 * verdict, a detail String, and two two-dimensional FrequencySpectrum arrays for the plus and
 * minus sides. After the dialog closes, the user picks a parent folder. The protocol text and
 * every non-null spectrum are written below a timestamped directory, which is then zipped.
 */
package de.dalrero.mathdsp.hardware.tester;

import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.utility.ChannelGroupConfig;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.DalreroFileChooser;

import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class CableTestSaveThread extends Thread
{
    /**
     * Output holder shared with the caller: only index 0 is written, with the test verdict, before
     * any dialog appears.
     */
    private boolean[] result;
    private DeviceTester owner;

    CableTestSaveThread(DeviceTester owner, String name, boolean[] result){
        super(name);
        this.owner = owner;
        this.result = result;
    }

    public final void run()
    {
        // Blocks for the whole test; the casts below rely on the slot order described above.
        Object[] objects = this.owner.runCableTest();
        this.result[0] = (Boolean) objects[0];

        // The AWT TextArea is editable by default, so the copied and the later saved text is
        // whatever it holds at that moment, including user edits.
        TextArea description = new TextArea("");
        description.setSize(1200,2000);

        if(result[0]){
            description.append(" ====== Pass ====== ");
        }
        else{
            description.append(" ====== Fail ====== ");
        }

        description.append("\n");

        // Serial, control revision and date lines are added only when the device reports hardware
        // info.
        if (this.owner.eitDevice.getHardwareInfo() != null) {
            description.append(this.owner.eitDevice.getHardwareInfo().getSerialId() + "\n");
            description.append(this.owner.eitDevice.getHardwareInfo().getControlRevision() + "\n");
            description.append(this.owner.eitDevice.getHardwareInfo().getDate() + "\n");
        }

        String testName = " [Cable Test Result - single resistor SNR and absolute accuracy]";
        if(result[0]){
            description.append(testName  + " : Pass\n");
        }
        else{
            description.append(testName + " : Fail\n");
        }

        description.append((String)objects[1]);

        //button to copy the result to clipboard and paste everywhere
        JButton btCopyToClip = new JButton("Copy to Clipboard");
        JPanel buttonPane = new JPanel();
        buttonPane.setSize(5000,5000);
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(description);
        buttonPane.add(btCopyToClip);

        btCopyToClip.addActionListener(e2 -> {

            Toolkit t=Toolkit.getDefaultToolkit();
            Clipboard clipboard=t.getSystemClipboard();
            StringSelection strSel = new StringSelection(description.getText());
            clipboard.setContents(strSel, null);
        });

        // Modal: the save steps below wait until the user closes this dialog.
        JOptionPane.showConfirmDialog(owner.frame, buttonPane, "cableTestProtocol Test Result", JOptionPane.DEFAULT_OPTION);

        System.out.println("Save data!");

        final FrequencySpectrum[][] specsSaveAllPlus = (FrequencySpectrum[][]) objects[2];
        final FrequencySpectrum[][] specsSaveAllMinus = (FrequencySpectrum[][]) objects[3];

        final DalreroFileChooser chooser = new DalreroFileChooser(this.owner.frame, DalreroFileChooser.FileType.Folder, DalreroFileChooser.DialogMode.SAVE);

        // Cancelling here returns after the verdict is already in result[0]; nothing is written or
        // zipped.
        if (!chooser.confirmSelection()) {
            return;
        }

        String path = chooser.getSelectedFile().getAbsolutePath();
        String timestamp = MathDspUtils.formatFileTimestamp(System.currentTimeMillis());
        // Paths are joined with the platform's own separator.
        String saveDir = path + File.separator + "CableTestProtocol_" + timestamp;
        File newDir =  new File(saveDir);
        // A failed mkdir only prints a message and the run continues.
        if(!newDir.mkdir()){
            System.out.println("No permision to write");
        }

        System.out.println(description.getText());

        //write result text txt
        try{
            final String filename = "CableTestProtocol_Result.txt";
            File file =new File(saveDir + File.separator + filename);
            // Append mode: if the file already exists, the timestamp and text are added after its
            // content.
            final FileWriter fw = new FileWriter(file.getAbsoluteFile(), true); // true: append

            fw.write(timestamp + "\n");
            fw.write(description.getText());
            fw.close();
        }
        catch(IOException error){
            error.printStackTrace();
        }


        String pathCableTest = saveDir + File.separator + "CableTest";
        newDir =  new File(pathCableTest);
        newDir.mkdir();
        File dir =  new File(pathCableTest);
        if(dir.exists()){
            String filePath;
            // Indices become 1-based file names, so specsSaveAllPlus[0][2] is saved as
            // cableTestPlus_1_3.spec. The minus array is indexed with the plus array's dimensions,
            // and null entries are skipped.
            for (int i = 0; i < specsSaveAllPlus.length; i ++){
                for (int j = 0; j < specsSaveAllPlus[i].length; j ++){
                    if (specsSaveAllPlus[i][j] != null){
                        final FrequencySpectrum sp = specsSaveAllPlus[i][j];
                        filePath = pathCableTest + File.separator + "cableTestPlus_" + (i +1) + "_" + (j + 1) + ".spec";
                        sp.save(filePath, true, null);
                    }
                    if (specsSaveAllMinus[i][j] != null){
                        final FrequencySpectrum sp = specsSaveAllMinus[i][j];
                        filePath = pathCableTest + File.separator + "cableTestMinus_" + (i +1) + "_" + (j + 1) + ".spec";
                        sp.save(filePath, true, null);
                    }
                }
            }


        }

        // Runs last, after all files in saveDir are written.
        ChannelGroupConfig.zipDirectory(saveDir, true);
    }
}
