/*
 * Extends the Swing file chooser with preset file filters and a load or save mode. The constructor
 * registers the filters, preselects the one matching the requested file type and sets the dialog
 * type. confirmSelection then shows the dialog, adds the type's extension to a saved name and
 * records the chosen path. A shared static AppSettings, when set, supplies the starting directory
 * and receives that path. Callers construct the chooser, may call setSuggestedName or
 * setStartDirectory, then call confirmSelection and read the selected file or files.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;

public final class DalreroFileChooser extends JFileChooser
{
	public static enum DialogMode {LOAD,SAVE}

	/**
	 * Folder switches to directory selection; CSV has no branch of its own and falls back to the
	 * accept-all filter.
	 */
	public static enum FileType {CSV,Measurement,Spectrum,Dat,SpecMeas,SetUp,Signal,SpecSetup,CalData,Folder,Grid,Excel,HDF5};
	
	/**
	 * Starts as ".", the working directory, and is set to the full path of each confirmed file.
	 */
	private String currentPath = ".";
	
	private DialogMode  dialogMode;
	private Component    parentComponent;
	private FileType     fileType;
	
	/**
	 * Shared by every instance; while null, dialogs start in "." and no last location is saved.
	 */
	public static AppSettings settings=null;
	
	private String suggestedName;
	
	public DalreroFileChooser(Component parent, FileType type,DialogMode mode)
	{
	  // A settings location, when present, replaces the working directory set just before.
	  this.setCurrentDirectory(new File(currentPath));
		if(settings!=null)
		  this.setCurrentDirectory(new File(settings.getLastSaveLocation()));
		this.dialogMode = mode;
    this.parentComponent = parent;
    this.fileType = type;

    // Empty by default, so a save dialog opens with a blank name unless setSuggestedName was
    // called.
    suggestedName = "";

    MeasFileFilter measFilter      = new MeasFileFilter();
    SpecFileFilter spectrumFilter  = new SpecFileFilter();
    Hdf5FileFilter hdf5Filter=new Hdf5FileFilter();
    SpectrumDataFileFilter datFilter  = new SpectrumDataFileFilter();
    NeitFileFilter neitFilter = new NeitFileFilter();
    SetUpFileFilter setupfilter = new SetUpFileFilter();
    SignalFileFilter sigfilter =  new SignalFileFilter();
    SpecMeasFileFilter specmeasfilter = new SpecMeasFileFilter();
    SpecSetupFileFilter specsetupFilter = new SpecSetupFileFilter();
    ExcelFileFilter excelFileFilter=new ExcelFileFilter();
    CalFileFilter calFileFilter= new CalFileFilter();
    GridFileFilter gridFileFilter=new GridFileFilter();
    MatrixFileFilter matrixFileFilter=new MatrixFileFilter();
    // The filters appear in the chooser's list in the order they are added here.
    this.addChoosableFileFilter(excelFileFilter);
    this.addChoosableFileFilter(specsetupFilter);
    this.addChoosableFileFilter(matrixFileFilter);
    this.addChoosableFileFilter(measFilter);
    this.addChoosableFileFilter(spectrumFilter);
    this.addChoosableFileFilter(hdf5Filter);
    this.addChoosableFileFilter(datFilter);
    this.addChoosableFileFilter(neitFilter);
    this.addChoosableFileFilter(setupfilter);
    this.addChoosableFileFilter(sigfilter);
    this.addChoosableFileFilter(specmeasfilter);
    this.addChoosableFileFilter(gridFileFilter);
    // Picks the filter selected first for the requested type; the chain is checked in order and
    // the first match wins.
    if(type==FileType.SpecSetup)
      this.setFileFilter(specsetupFilter);
    else if(type==FileType.CalData)
      this.setFileFilter(calFileFilter);
    else if(type==FileType.HDF5)
            this.setFileFilter(hdf5Filter);
    else if(type==FileType.Measurement)
      this.setFileFilter(measFilter);
    else if(type==FileType.Spectrum)
      this.setFileFilter(spectrumFilter);
    else if(type==FileType.Dat)
      this.setFileFilter(datFilter);
    else if(type==FileType.SetUp)
      this.setFileFilter(setupfilter);
    else if(type==FileType.Signal)
      this.setFileFilter(sigfilter);
    else if(type==FileType.SpecMeas)
      this.setFileFilter(specmeasfilter);
    else if(type==FileType.Excel)
      this.setFileFilter(excelFileFilter);
    else if(type==FileType.Folder)
    {
      // Only directories can be chosen, and no extension filter is applied.
      this.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      this.setFileFilter(this.getAcceptAllFileFilter());
    }
    else if(type==FileType.Grid)
      this.setFileFilter(gridFileFilter);
    else
      this.setFileFilter(this.getAcceptAllFileFilter());

		if(mode == DialogMode.LOAD)
		{
			// Load dialogs allow several files, read with getSelectedFiles; save dialogs take one.
			this.setDialogType(JFileChooser.OPEN_DIALOG);
			this.setMultiSelectionEnabled(true);
		}
		else
		{
		  this.setDialogType(JFileChooser.SAVE_DIALOG);
		  this.setMultiSelectionEnabled(false);
		}
		this.setFileView(new ChooserFileView());
	}

	/**
	 * Takes effect only if called before confirmSelection, which applies the name when the save
	 * dialog opens.
	 */
	public final void setSuggestedName(String suggestion)
	{
	  this.suggestedName = suggestion;
	}

	/**
	 * Returns false on cancel after clearing the selection, otherwise true with the selection set
	 * and recorded.
	 */
	public final boolean confirmSelection()
	{
	  int retVal;

    if (dialogMode == DialogMode.LOAD)
    {
      retVal = this.showOpenDialog(parentComponent);

      // Only the cancel result returns false; an error result carries on below as an approval
      // does.
      if (retVal == JFileChooser.CANCEL_OPTION)
      {
        this.setSelectedFiles(null);
        return false;
      }
    }
    else
    {
      // Preloads the suggested name into the save dialog's name field.
      this.setSelectedFile(new File(suggestedName));
      retVal = this.showSaveDialog(parentComponent);
      if (retVal == JFileChooser.CANCEL_OPTION)
      {
        this.setSelectedFiles(null);
        return false;
      }
    }

    // Appends the type's extension when the name lacks it, compared case-insensitively: "run1"
    // becomes "run1.meas", while "RUN1.MEAS" is kept as it is.
    if(dialogMode == DialogMode.SAVE)
    {
      if (fileType == FileType.Measurement)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".meas"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".meas"));
        }
      }
      else if (fileType == FileType.Spectrum)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".spec"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".spec"));
        }
      }
      else if (fileType == FileType.Signal)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".sig"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".sig"));
        }
      }
      else if (fileType == FileType.SetUp)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".setup"))
        {
          // The check ignores case, so "a.SETUP" is kept, and a missing extension is added as
          // ".setUp".
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".setUp"));
        }
      }
      else if(fileType == FileType.CalData)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".cal"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".cal"));
        }
      }
      else if(fileType == FileType.Excel)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".xls"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".xls"));
        }
      }
      else if(fileType == FileType.Grid)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".grid"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".grid"));
        }
      }
      else if(fileType == FileType.Dat)
      {
        if (!this.getSelectedFile().getAbsoluteFile().getName().toLowerCase().endsWith(".dat"))
        {
          this.setSelectedFile(new File(this.getSelectedFile().getAbsoluteFile()+".dat"));
        }
      }
    }
		// The full file path, not just its folder, is stored.
		this.currentPath = this.getSelectedFile().getAbsolutePath();
		if(settings!=null)
		  settings.setLastSaveLocation(this.getSelectedFile().getAbsolutePath());
    return true;
	}

	/**
	 * Overrides the start directory, including one taken from settings, for the next dialog.
	 */
	public final void setStartDirectory(String path)
	{
	  this.currentPath = path;
		this.setCurrentDirectory(new File(this.currentPath));
	}
}
