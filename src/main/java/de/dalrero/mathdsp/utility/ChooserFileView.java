/*
 * Supplies file-chooser icons by file extension. Directories and unknown extensions get null, so
 * the chooser's look and feel keeps its default icon. Files ending in .setup, .meas and .spec get
 * icons loaded once per instance from resources next to testerSW.
 */
package de.dalrero.mathdsp.utility;

import de.dalrero.mathdsp.testerSW;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public final class ChooserFileView extends FileView{
    
    private Icon setupIcon = new ImageIcon(testerSW.class.getResource("icons/Fire3.gif"));
    private Icon measIcon = new ImageIcon(testerSW.class.getResource("icons/textnew.png"));
    private Icon specIcon = new ImageIcon(testerSW.class.getResource("icons/textnew.png"));
    
    @Override
    public final Icon getIcon(File f){
        if(f.isDirectory()){
            return null;
        }
        
        Icon icon = null;
        // Lower-casing makes the match case-insensitive, so REPORT.MEAS also gets the meas icon.
        String fileName = f.getName().toLowerCase();
        
        if(fileName.endsWith(".setup")){
            icon = setupIcon;
        }
        else if(fileName.endsWith(".meas")){
            icon = measIcon;
        }
        else if(fileName.endsWith(".spec")){
            icon = specIcon;
        }
        return icon;
    }
}
