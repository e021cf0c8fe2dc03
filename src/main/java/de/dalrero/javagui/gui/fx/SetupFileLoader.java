/*
 * Runs for one row of the post-compensation dialog: lets the user pick a .setup file, parses it
 * into a MeasurementSetupExperiment and fills that row's time point choices. A parsed setup is
 * written into the dialog's shared setup array at this row's index, its parent directory is shown
 * in the row's text field and set as its time stamp path, and the four menu items are enabled.
 * Cancelling the chooser does nothing; a file that cannot be opened or parsed shows an error and
 * leaves the row's slot as it was.
 */
package de.dalrero.javagui.gui.fx;

import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Vector;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/*
 * [Description]
 * Process details of btSelData.setOnAction().
 */

final class SetupFileLoader implements Runnable	
{
	/**
	 * These arrays are shared with the dialog and the other rows' loaders; this loader touches
	 * only the element at index.
	 */
	private ObservableList[] timePointLists;
	private int index;
	private ComboBox[] timePointBoxes;
	private MeasurementSetupExperiment[] setupComps; 
	private TextField[] fileFields; 
	private RadioMenuItem menuItem1;
	private RadioMenuItem menuItem2;
	private RadioMenuItem menuItem3;
	private RadioMenuItem menuItem4;
	private PostCompensationDialog owner;
	SetupFileLoader(PostCompensationDialog owner, ObservableList[] timePointLists, int i, ComboBox[] timePointBoxes, MeasurementSetupExperiment[] setupComps, TextField[] fileFields, RadioMenuItem menuItem1, RadioMenuItem menuItem2, RadioMenuItem menuItem3, RadioMenuItem menuItem4) {
		this.owner = owner;
		this.timePointLists = timePointLists;
		this.index = i;
		this.timePointBoxes = timePointBoxes;
		this.setupComps = setupComps;
		this.fileFields = fileFields;
		this.menuItem1 = menuItem1;
		this.menuItem2 = menuItem2;
		this.menuItem3 = menuItem3;
		this.menuItem4 = menuItem4;
	}

	public final void run() {
		 MeasurementSetupExperiment setupComp;

		 FileChooser fileChooser;
		 (fileChooser = new FileChooser()).setTitle("Select Setup file");
		 File initDir = new File(owner.owner.mainWindow.getSetupPath());
		 // Falls back to the file system root when the configured setup directory does not exist.
		 if (!initDir.exists()) initDir = new File(File.separator);
		 fileChooser.setInitialDirectory(initDir);

		 FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Measurement Experiment Setup (.setup)", "*.setup");
		 fileChooser.getExtensionFilters().add(filter);
		 fileChooser.setSelectedExtensionFilter(filter);

		 File selectedFile;
		 // A null result means the chooser was cancelled.
		 if((selectedFile = fileChooser.showOpenDialog(owner.owner.mainWindow.getScene2().getWindow())) == null) return;

		 setupComp = null;
		         
		 try
		 {
			 BufferedReader fstream;
			 setupComp = MeasurementSetupExperiment.read(fstream = new BufferedReader(new FileReader(selectedFile)), owner.owner.mainWindow.getHardware(), true);
			 if (setupComp != null)
			 {
		
			 // One entry per time point of the first setup collection; three time points give
			 // "TimePoint 1" to "TimePoint 3".
			 int numOfTimePoints = setupComp.getFirstPlate().getFirstSetup().countTimepoints();
		  
			 Vector v = new Vector();
			 for (int k = 0; k < numOfTimePoints; k++) 
			 {
				 v.add("TimePoint " +(k + 1));
			 }
			 // Entries from an earlier selection are cleared before the new ones are added.
			 this.timePointLists[index].clear();
			 this.timePointLists[index].addAll(v);
			 // The first time point is preselected, so the dialog's Ok check for an unset
			 // selection passes for this row.
			 this.timePointBoxes[index].getSelectionModel().select(0);	
			 }
		 } 
		 catch (FileNotFoundException e1)
		 {
			 // setupComp stays null here, so the error alert below is shown.
			 MathDspUtils.printTimestamped("FileNotFoundException: "+ selectedFile);
		 }
		
		if (setupComp == null) {
			owner.owner.mainWindow.showAlert("This is Not measurement setup. Please select measurement setup", "Error");
			return;
		}
		
		this.setupComps[index] = setupComp;
		
        this.fileFields[index].setText(selectedFile.getParent());
        // The dialog's Ok handler uses this directory as the root under which the spectrum files
        // are looked up.
        setupComp.setTimeStampPath(selectedFile.getParent());	 
         
        this.menuItem1.setDisable(false);
        this.menuItem2.setDisable(false);
        this.menuItem3.setDisable(false);
        this.menuItem4.setDisable(false);
		
	}

}
