/*
 * Static helpers drive the data tree's user actions. openNodeEditor opens an editor or viewer for
 * a double-clicked node, chosen by the type of its user object. showTreePopupMenu builds a context
 * menu chosen by the type of the first selected object, and saveSelectedData writes the selection
 * to files picked in a chooser. The menu listeners capture the selection array as it was when the
 * menu was built and hand the work to MainController, EitPlotController, the DataTree or the
 * measure panel. An instance, unlike the static part, holds two preconfigured JavaFX line charts
 * that share one time-axis label converter.
 */
package de.dalrero.javagui.menu;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.AbstractMeasurePanel;
import de.dalrero.javagui.gui.EpixEISSetupConfigurationDialog;
import de.dalrero.javagui.gui.EphysSetupConfigurationDialog;
import de.dalrero.javagui.gui.EITSetupDialog;
import de.dalrero.javagui.gui.MeasurementDialog;
import de.dalrero.javagui.gui.MeasurementSetupDialog;
import de.dalrero.javagui.gui.fx.MimetasMainWindow;
import de.dalrero.javagui.gui.ChannelConfigDialog;
import de.dalrero.javagui.gui.PgStatSettingsDialog;
import de.dalrero.javagui.gui.PlotterWindow;
import de.dalrero.javagui.gui.SetupDialog;
import de.dalrero.javagui.gui.SetupDialog2;
import de.dalrero.javagui.gui.SetupDialog3;
import de.dalrero.javagui.gui.SlotSetupDialog;
import de.dalrero.javagui.gui.DeviceSetupDialog;
import de.dalrero.javagui.measurement.EitPlotController;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.calibration.ImpedanceCompensation;
import de.dalrero.mathdsp.hardware.EpiXMeaDevice;
import de.dalrero.mathdsp.hardware.Isx3Device2;
import de.dalrero.mathdsp.hardware.OrganoPlateDevice;
import de.dalrero.mathdsp.hardware.PhenoCorDevice;
import de.dalrero.mathdsp.hardware.TvisDevice;
import de.dalrero.mathdsp.mathdsp.MathUtil;
import de.dalrero.mathdsp.mathdsp.datatypes.BioImpMeasurement;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.mathdsp.datatypes.Hdf5Loader;
import de.dalrero.mathdsp.mathdsp.datatypes.Matrix;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;
import de.dalrero.mathdsp.mathdsp.datatypes.XYData;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.BaseSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.DaqSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup2;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup3;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup4;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup5;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupECX2_32;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupCollection;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetupExperiment;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_Epix;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_FrequencySweep;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.MeasurementSetup_SCX_Timedata;
import de.dalrero.mathdsp.mathdsp.datatypes.setup.PgStatSetup;
import de.dalrero.mathdsp.plotter.BasePlotter;
import de.dalrero.mathdsp.plotter.Plotter;
import de.dalrero.mathdsp.plotter.PlotterFrame;
import de.dalrero.mathdsp.plotter.PlotWindow;
import de.dalrero.mathdsp.utility.ExcelFileFilter;
import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.MatrixFileFilter;
import de.dalrero.mathdsp.utility.MeasFileFilter;
import de.dalrero.mathdsp.utility.DalreroFileChooser;
import de.dalrero.mathdsp.utility.SignalFileFilter;
import de.dalrero.mathdsp.utility.SpecFileFilter;
import de.dalrero.mathdsp.utility.SpectrumDataFileFilter;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.util.StringConverter;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Apart from the chart fields and their constructor, every member is static and receives the
 * controller and the tree as parameters, so the data-tree code calls these helpers without
 * creating an instance.
 */
public class DataTreeActions {

	
	/**
	 * Groups spectra by display name and builds one combined FrequencySpectrum per group from its
	 * members, kept in input order. Example: inputs named A, B, A give the counts A=2 and B=1, so
	 * A is built from the first and third spectra and B from the second alone. The output order
	 * follows HashMap key iteration, not input order. Each result takes the module of its first
	 * member and that member's channel name plus " stitched". An empty input list gives an empty
	 * result.
	 */
	public static ArrayList<FrequencySpectrum> stitchSpectra(ArrayList<FrequencySpectrum> specOriginal){
		ArrayList<FrequencySpectrum> stichedSpecs=new ArrayList<FrequencySpectrum>();
		FrequencySpectrum[] specsPerChannel;
		// The first pass only counts members per display name, so the second pass can size each
		// group's array exactly.
		Map<String,Integer> channelCountSpecsMap=new HashMap<String,Integer>(); // number of spectra per channel
		FrequencySpectrum stitchedSpec;
		for(int i=0;i<specOriginal.size();i++){
			if(!channelCountSpecsMap.containsKey(specOriginal.get(i).getDisplayName())){
				channelCountSpecsMap.put(specOriginal.get(i).getDisplayName(), 1);
			}
			else{
				// remove returns the old count, which is put back increased by one.
				channelCountSpecsMap.put(specOriginal.get(i).getDisplayName(), channelCountSpecsMap.remove(specOriginal.get(i).getDisplayName()).intValue()+1);
			}
			
		}
		
		Set<String> keySet= channelCountSpecsMap.keySet();
		Iterator<String> keyItr=keySet.iterator();
		String channelName;
		
		while(keyItr.hasNext()){
			channelName=keyItr.next();
			
			 // The array is sized from the first-pass count, so the second scan fills it exactly.
			 // Both passes must key on getDisplayName, or the index would run past the array.
			 specsPerChannel=new FrequencySpectrum[channelCountSpecsMap.get(channelName).intValue()];
			 int index=0;
			 for(int i=0;i<specOriginal.size();i++){
				 if(specOriginal.get(i).getDisplayName().equals(channelName)){
					 specsPerChannel[index++]=specOriginal.get(i);
				 }
			 }
			 
			 // The combining itself happens in the FrequencySpectrum array constructor; a group
			 // with a single member still passes through it.
			 stitchedSpec=new FrequencySpectrum(specsPerChannel);
			 stitchedSpec.setModule(specsPerChannel[0].getModule());
			 stitchedSpec.setChannelName(specsPerChannel[0].getChannelName()+" stitched");
			 stichedSpecs.add(stitchedSpec);
		}
		
		
        
        return stichedSpecs;
	}

	
	/**
	 * Sorts the selection into measurements, complex or TVIS spectra, real spectra and signals,
	 * then shows each group in plotter windows. With more than one object selected, the user is
	 * asked whether everything goes into one plotter. A single selection skips the dialog and gets
	 * one window per object. The event's modifiers only matter on the real-spectrum path, where
	 * they decide whether a new window is cleared first.
	 */
	public static void openInNewWindow(final MainController controller,final Object[] selectedData, ActionEvent event){
		
	      boolean allInOne=false;
	      if(selectedData.length>1){
	    	  int op;
   		      // YES_OPTION is 0 and NO_OPTION is 1, so op==1 lets NO fall through with allInOne
   		      // still false. CANCEL (2) and a closed dialog (-1) reach the return, and nothing is
   		      // shown.
   		      if((op=JOptionPane.showConfirmDialog(controller.getMainWindow(), "More than one objects are selected. Show all data in the same plotter?",
   				      "Display option", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))==JOptionPane.YES_OPTION || op==1){
   		    	      if(op==0) allInOne=true;   		    			  
   		      }else
   		    	 return;

	      }

	      /* -------------------------------------Seperate data according to data types---------------------*/
	      ArrayList measureList = new ArrayList();
	      // Raw lists are used; the display loops below cast each element back to its type.
	      ArrayList datList = new ArrayList(); // store complex or TVIS spectra
	      ArrayList specList  = new ArrayList(); // store real spectra
	      ArrayList signalList  = new ArrayList();
	      Signal sig;
	      
	      for(int i=0; i<selectedData.length; i++){
	     
			  if ( selectedData[i] instanceof BioImpMeasurement )
	    		  measureList.add(selectedData[i]);
	    	  else if ( selectedData[i] instanceof FrequencySpectrum) {
	    		  
				// A spectrum counts as complex when it was loaded from a dat file or, whatever its
				// origin, when the current connection's handler is a TvisDevice. Each step of the
				// chain is null-checked, so the test also works with no device connected.
				if ( ((FrequencySpectrum)selectedData[i]).isDatFile()
						|| (controller.getConnection() != null
								&& controller.getConnection().getHandler() != null
								&& controller.getConnection().getHandler() instanceof TvisDevice)) {
	    			  
	    			  datList.add(selectedData[i]);
	    			  
	    		  }
	    		  else{
	    			  specList.add( (FrequencySpectrum)selectedData[i]);
	    		  }
	    	    	  
	    	  
	    	  }
	    	  else if(selectedData[i] instanceof Signal)
	    		  signalList.add(selectedData[i]);
	    	  else
	    		  System.err.println("datatyp handling is not implemented in openInNewWindow");
	      }
			/* -------------------------------------display separately---------------------*/
			  boolean signalsAdd=false;

	      // Measurements are converted to Signals of time against value. In one-plotter mode a
	      // single new plotter window is created first and every signal is inserted at index 0 of
	      // the newest window; otherwise showSignal handles each one on its own.
	      if(measureList.size()>0){
	    	  if(allInOne)
	    		  controller.createPlotterWindow();
	    	  for(Object measurement : measureList ){
	    		  sig = new Signal(((BioImpMeasurement)measurement).getTimes(),
	    				  ((BioImpMeasurement)measurement).getValues());
	    		  sig.setName(((BioImpMeasurement)measurement).toString());
	    		  if(!allInOne)
	    			  controller.showSignal( sig );
	    		  else{
	    			  // Relies on createPlotterWindow having appended the window to
	    			  // getPlotterWindows, so lastElement is the one just created.
	    			  controller.getPlotterWindows().lastElement().addSignalAt(0, sig);
	    		  }
	    	  }

	      }
	      if(datList.size()>0){// show complex spec
	    	  for(int o=0; o<datList.size();o++){
	    		  // In one-plotter mode only the first spectrum creates a PlotterFrame. Later ones
	    		  // reach the same frame as the plotter manager's last element.
	    		  if((allInOne && o==0) || !allInOne){
	    			  PlotterFrame plotter = new PlotterFrame("Complexe Plotter", null, controller.advancedMode, controller.getSettings());
					// Registering the frame with the plotter manager is what lets the plotSpectrum
					// call below find it through lastElement.
					controller.getPlotterManager().add(plotter);
	    			  controller.getMainWindow().getDesktop().add(plotter); // Plotter is added to the DesktopPane
	    			  plotter.pack();
	     			  plotter.setVisible(true);
	     			  // The internal frame may veto maximizing. The veto is only printed, and the
	     			  // frame stays at its packed size.
	     			  try{ plotter.setMaximum(true);   } catch (PropertyVetoException e) {      e.printStackTrace(); }
	    		  }
				controller.getPlotterManager().lastElement().plotSpectrum((FrequencySpectrum) datList.get(o));
	    	  }
	    	  // With one plotter and complex spectra present, the signals join the complex frame
	    	  // as well. signalsAdd then keeps the signal block at the end from drawing them a
	    	  // second time.
	    	  if(allInOne && signalList.size()>0){
	    		  signalsAdd=true;
	    		  for(Object signal : signalList)
						controller.getPlotterManager().lastElement().plotSignal((Signal) signal);
	    	  }

	      }
	      if(specList.size()>0 ){ // show real spec
	    	  for(int o=0; o<specList.size();o++){
	    		  if((allInOne && o==0) || !allInOne){
	    			  controller.createPlotterWindow();
	    			  // 17: button1 + shift, 18: button1 + ctrl
	    			  if(event.getModifiers() != 17 && event.getModifiers() != 18)
	    				  controller.getPlotterWindows().lastElement().clearPlotter();
	    		  }

	    		  // Each real spectrum is passed with the fixed flag 17, not with the event's own
	    		  // modifiers.
	    		  controller.showSpectrum((FrequencySpectrum)specList.get(o), 17);
	    	  }

	      }
	      // Signals are drawn here only if the complex-frame step above did not already add them.
	      // With one plotter, the first signal opens the window and the rest go into it at index
	      // 0.
	      if(signalList.size()>0 && !signalsAdd){
	    	  for(int o=0; o<signalList.size();o++){
	    		  if((allInOne && o==0) || !allInOne)
	    			  controller.createPlotterWindow();

	    		  controller.getPlotterWindows().lastElement().addSignalAt(0,(Signal)signalList.get(o));

	    	  }
	      }
	}
	

	/**
	 * Writes spectra into an .xls workbook through JExcelApi (jxl), using one sheet named after
	 * the first spectrum's display name. Column 0 holds five header labels followed by the
	 * frequency list. For each index i, column i+1 gets the comment, channel, timestamp and Re
	 * label, column i+2 gets the Im label, and the real and imaginary values run from row 5
	 * downward. IO and jxl write errors are only printed, so the caller gets no sign of failure.
	 * saveSelectedData calls this with one-element arrays.
	 */
	public static void saveSpectraToExcel(final MainController controller,String fileName, FrequencySpectrum[] avgSpecs){
		
		try {
			File file = new File (fileName);
			jxl.write.WritableWorkbook workbook = jxl.Workbook.createWorkbook(file);

			jxl.write.WritableSheet sheet = workbook.createSheet(avgSpecs[0].getDisplayName(), 0);
			
			// The setup name is the last backslash-separated path segment with ".xls" removed; for
			// example, C:\data\run1.xls gives run1. A path written only with forward slashes is
			// kept whole.
			String[] fileNameSplit=fileName.split("\\\\");
			String setupName=fileNameSplit[fileNameSplit.length-1].replace(".xls", "");

			// After the five labels, row is 5, so row-4 to row-1 address the comment, channel,
			// time and unit rows, and data starts at row 5.
			int row=0;
			sheet.addCell(new jxl.write.Label(0,row++,setupName));
			sheet.addCell(new jxl.write.Label(0,row++,"Comment"));
			sheet.addCell(new jxl.write.Label(0,row++,"Channel"));
			sheet.addCell(new jxl.write.Label(0,row++,"Time"));
			sheet.addCell(new jxl.write.Label(0,row++,"frequency[Hz]"));


			
			for(int i=0; i<avgSpecs.length; i++){
			  // The values written come from FrequencySpectrum.average over the whole array. For
			  // the one-element arrays that saveSelectedData passes, this is just that single
			  // spectrum.
			  FrequencySpectrum impSepc = FrequencySpectrum.average(avgSpecs);

			  sheet.addCell(new jxl.write.Label(i+1,row-4,impSepc.getCommentary()));
			  sheet.addCell(new jxl.write.Label(i+1,row-3,impSepc.getDisplayName()));

			  // Locale.CANADA fixes the month and AM/PM text to English whatever the system locale
			  // is. hh is the 12-hour clock, which is why the aa marker is included.
			  sheet.addCell(new jxl.write.Label(i+1,row-2,new SimpleDateFormat( "dd-MMM-yyyy hh:mm:ss:SSS aa", Locale.CANADA ).format(impSepc.date)));


			  sheet.addCell(new jxl.write.Label(i+1,row-1,"Re[Ohm]"));
			  sheet.addCell(new jxl.write.Label(i+2,row-1,"Im[Ohm]"));

			  // Frequencies are written once, into column 0, taken from the first spectrum; every
			  // other spectrum is read against that frequency column.
			  if(i==0){
				  double[] freq = impSepc.getFrequencies();
				  for(int j=0; j<freq.length;j++){
					  jxl.write.Number frequency = new jxl.write.Number(0,j+row,freq[j]);
					  sheet.addCell(frequency);
				  }
			  }

			  double[] re = impSepc.getReal();
			  double[] im = impSepc.getImag();
			  // The loop is bounded by the phasor count, so getReal and getImag must return at
			  // least that many values.
			  for(int j=0; j<impSepc.phasors.length; j++){
				  sheet.addCell(new jxl.write.Number(i+1,j+row,re[j]));
				  sheet.addCell(new jxl.write.Number(i+2,j+row,im[j]));
			  }
			}

			// Write and close the workbook
			workbook.write();
			// The workbook's content only reaches the file through write; close then releases the
			// workbook.
			workbook.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (jxl.write.WriteException e) {
			e.printStackTrace();
		}
		
	}
	
	// display data in editor
	public static void openNodeEditor(MouseEvent evt,Object selectedObject,final MainController controller){
		
		// The node's user object decides what opens, and the first matching instanceof branch
		// wins, so an object that fits several branches gets the earlier branch's dialog or view.
		// selectedObject must be a DefaultMutableTreeNode, or the first cast throws
		// ClassCastException. evt is only read for its modifiers, which are forwarded to the
		// spectrum, dataset and matrix views. Most dialogs are only constructed here and not
		// stored.
		if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof BioImpMeasurement){

			controller.openMeasurement( (BioImpMeasurement) ((DefaultMutableTreeNode)selectedObject).getUserObject());
			
		}
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup5){

			// The dialog object is not kept, and no setVisible call follows here. Only what its
			// constructor does takes effect.
			SlotSetupDialog setupDialog = new SlotSetupDialog(controller,
					(MeasurementSetup5) ((DefaultMutableTreeNode) selectedObject)
							.getUserObject());
			

		}

		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof PgStatSetup){
			// With a connection, the PGStat dialog also receives the connection's handler;
			// offline, it is built from the setup alone.
			if (controller.getConnection() != null) {
				PgStatSettingsDialog pgStatSetup = new PgStatSettingsDialog(
						controller,controller.getConnection().getHandler(),
						(PgStatSetup) ((DefaultMutableTreeNode) selectedObject)
								.getUserObject());

			} else {
				PgStatSettingsDialog pgStatSetup = new PgStatSettingsDialog(
						controller,
						(PgStatSetup) ((DefaultMutableTreeNode) selectedObject)
								.getUserObject());

			}
		}
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof DaqSetup){
			SetupDialog2 generalSetup = new SetupDialog2(controller,
								(DaqSetup) ((DefaultMutableTreeNode) selectedObject)
										.getUserObject());
			
		}  
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup3){
			// A MeasurementSetup3 gets one of three editors. The measurement dialog opens when
			// NEIT mode is on. An EIT setup dialog bound to the Isx3Device2's EIT device opens
			// when that device reports EIT as configured. Otherwise SetupDialog3 opens, with the
			// handler if connected and without it offline.
			if(((MeasurementSetup3)((DefaultMutableTreeNode)selectedObject).getUserObject()).isNeitModusEnabled()){
				MeasurementSetup3 setup=(MeasurementSetup3)((DefaultMutableTreeNode)selectedObject).getUserObject();
				MeasurementDialog measurementDialog= new MeasurementDialog(controller,setup);
				measurementDialog.setVisible(true);
			}else if(controller.getConnection()!=null && controller.getConnection().getHandler()!=null
					&& controller.getConnection().getHandler() instanceof Isx3Device2 && ((Isx3Device2)controller.getConnection().getHandler()).isEitConfigured()){
				SetupDialog3 setupDialog3 = new SetupDialog3(controller,
						((Isx3Device2)controller.getConnection().getHandler()).getEitDevice(),
						(MeasurementSetup3) ((DefaultMutableTreeNode) selectedObject).getUserObject(), controller.getConnection().getHandler());
			}else {
				if(controller.getConnection()!=null){
					MeasurementSetup3 setup=(MeasurementSetup3)((DefaultMutableTreeNode)selectedObject).getUserObject();
					SetupDialog3 setupDialog3 = new SetupDialog3(controller,
							controller.getConnection().getHandler(),
							setup, controller.getConnection().getHandler());
				}else{
					
					SetupDialog3 setupDialog3 = new SetupDialog3(controller,
									(MeasurementSetup3) ((DefaultMutableTreeNode) selectedObject).getUserObject());
					

				}

				
			}
		}

		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup2){
			// A TvisDevice connection opens the channel configuration dialog. Other connections
			// open MeasurementSetupDialog with the handler, and offline editing uses the setup
			// alone.
			if((controller.getConnection()!=null) && (controller.getConnection().getHandler() instanceof TvisDevice)){
				ChannelConfigDialog channelDialog = new ChannelConfigDialog(controller,(MeasurementSetup2)((DefaultMutableTreeNode)selectedObject).getUserObject(), false);
			}else if(controller.getConnection()!=null){

				MeasurementSetupDialog measurementDialog= new MeasurementSetupDialog(controller,controller.getConnection().getHandler(),(MeasurementSetup2) ((DefaultMutableTreeNode) selectedObject)	.getUserObject());

			}else{
				MeasurementSetupDialog measurementDialog = new MeasurementSetupDialog(controller,
								(MeasurementSetup2) ((DefaultMutableTreeNode) selectedObject).getUserObject());

			}
		}
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup_SCX_Timedata){
			// SCX time-data setups are edited through their BaseSetup view, and the dialog is made
			// visible explicitly.
			de.dalrero.javagui.gui.EITSetupDialog eitSetupDialog =
					new de.dalrero.javagui.gui.EITSetupDialog(controller.getMainWindow(),
							(BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject(),controller.advancedMode );
			eitSetupDialog.setVisible(true);
		}
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup_Epix){
			// Epix setups whose device is a PhenoCorDevice use the generic DeviceSetupDialog; any
			// other device gets the ephys configuration dialog.
			if(((BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject()).getDevice() instanceof de.dalrero.mathdsp.hardware.PhenoCorDevice){
				DeviceSetupDialog deviceSetupDialog=new DeviceSetupDialog(controller,
					(MeasurementSetup_Epix)((DefaultMutableTreeNode)selectedObject).getUserObject());
					
					deviceSetupDialog.setVisible(true);
			}
			else{
			EphysSetupConfigurationDialog eitSetupDialog =
					new EphysSetupConfigurationDialog(controller.getMainWindow(),
							(BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject(),controller.advancedMode );
			eitSetupDialog.setVisible(true);
			}

		}else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup_FrequencySweep){
			// For frequency sweeps, a PhenoCorDevice opens DeviceSetupDialog and an EpiXMeaDevice
			// opens the EIS dialog; with any other device nothing opens.
			if(((BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject()).getDevice() instanceof de.dalrero.mathdsp.hardware.PhenoCorDevice){
				DeviceSetupDialog deviceSetupDialog=new DeviceSetupDialog(controller,
					(MeasurementSetup_FrequencySweep)((DefaultMutableTreeNode) selectedObject).getUserObject());
				
					deviceSetupDialog.setVisible(true);
			}
			else if(((BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject()).getDevice() instanceof de.dalrero.mathdsp.hardware.EpiXMeaDevice)
			{
				EpixEISSetupConfigurationDialog eisSetupDialog =
						new EpixEISSetupConfigurationDialog(controller.getMainWindow(),
								(BaseSetup)((DefaultMutableTreeNode)selectedObject).getUserObject());
				eisSetupDialog.setVisible(true);

			}
		}else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetupCollection){

				// Collections and experiments each open a MimetasMainWindow, with its first two
				// arguments null and the controller and setup passed in. The window object is not
				// kept.
				new MimetasMainWindow(null, null, controller,
					(MeasurementSetupCollection) ((DefaultMutableTreeNode) selectedObject)
							.getUserObject() );

		}else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetupExperiment){

			new MimetasMainWindow(null, null, controller,
				(MeasurementSetupExperiment) ((DefaultMutableTreeNode) selectedObject)
						.getUserObject() );

		}
		
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof MeasurementSetup){
			// This generic MeasurementSetup branch comes after the more specific setup branches,
			// so only setups that none of them matched reach SetupDialog.
			SetupDialog generalSetup = new SetupDialog(controller,
						(MeasurementSetup) ((DefaultMutableTreeNode) selectedObject)
								.getUserObject());
			
		}
		else if ((((DefaultMutableTreeNode) selectedObject).getUserObject() instanceof FrequencySpectrum) &&
				(( ( ( (FrequencySpectrum)((DefaultMutableTreeNode) selectedObject).getUserObject() ).isDatFile() ) ||
				                      ( ( (FrequencySpectrum)((DefaultMutableTreeNode) selectedObject).getUserObject() ).getChannelName().equals("TVIS") ) ) )){

			// Spectra from dat files or with the channel name "TVIS" get a maximized complex
			// PlotterFrame on the main window's desktop. Other spectra go to showSpectrum together
			// with the click's modifiers.
			PlotterFrame plotter = new PlotterFrame("Complexe Plotter", null, controller.advancedMode, controller.getSettings());
			controller.getMainWindow().getDesktop().add(plotter);
			plotter.pack();
 			plotter.setVisible(true);
 			try{ plotter.setMaximum(true);   } catch (PropertyVetoException e) {      e.printStackTrace(); }
 			
 			plotter.plotSpectrum((FrequencySpectrum) ((DefaultMutableTreeNode) selectedObject).getUserObject());
		}else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof FrequencySpectrum )
			controller.showSpectrum((FrequencySpectrum) ((DefaultMutableTreeNode) selectedObject).getUserObject(), evt.getModifiers());
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof Hdf5Loader ){
			// Hdf5 datasets receive the click's modifiers, as spectra and matrices do.
			controller.showDataset( (Hdf5Loader) ((DefaultMutableTreeNode)selectedObject).getUserObject(), evt.getModifiers());
		}
		else if(((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof EitData )
			controller.getEitPlotController().showEitData( (EitData)((DefaultMutableTreeNode)selectedObject).getUserObject() );
		else if((((DefaultMutableTreeNode) selectedObject).getUserObject() instanceof Matrix)){			   
			// The chained test reduces to: a handler is connected, it is an OrganoPlateDevice, and
			// its contact board type is 64. Only in that case is the matrix not shown, and a note
			// goes to stderr instead.
			if((controller.getConnection() != null &&
					controller.getConnection().getHandler() != null) &&// option only for OrganoPlate
					  (controller.getConnection() != null &&
							   controller.getConnection().getHandler() != null)&&
							  (controller.getConnection().getHandler() instanceof OrganoPlateDevice)&&
							  (controller.getConnection() == null ||
					   		   controller.getConnection().getHandler() == null ||
					   		  !(controller.getConnection().getHandler() instanceof OrganoPlateDevice) ||
					   		  ((OrganoPlateDevice)(controller.getConnection().getHandler())).getTypeContactBoard() == 64)){     
			   System.err.println("implement show Matrix data without current and voltage values");
			   return;
			}
			// null is passed where the "add to plotter" menu passes an existing plotter window.
			controller.showMatrix( (Matrix)( (DefaultMutableTreeNode)selectedObject ).getUserObject(), evt.getModifiers(), null);
			

		}else if( ((DefaultMutableTreeNode)selectedObject).getUserObject() instanceof Signal ){
			
			// XYData is tested inside the Signal branch, so it gets showXYData before the generic
			// showSignal.
			if( ( (DefaultMutableTreeNode)selectedObject ).getUserObject() instanceof XYData)
					controller.showXYData((XYData)( (DefaultMutableTreeNode)selectedObject ).getUserObject() );
			
			else
				controller.showSignal((Signal)( (DefaultMutableTreeNode)selectedObject ).getUserObject() );
		}
		
		
	}
	
	
	
	/**
	 * Builds and shows a right-click menu for the data tree, chosen by the type of the first
	 * selected object. Setup types, matrices and EIT data each get their own menu. Measurements,
	 * spectra and signals share the last, general menu. Other types return without a menu. Every
	 * listener captures selectedData as it stood when the menu was built. The shared delete item
	 * is created once and reused by several menus.
	 */
	public static void showTreePopupMenu(final MouseEvent evt,final DataTree dataTree,final MainController controller,final EitPlotController eitController,final AbstractMeasurePanel measurementPanel) {
		
        int[] selRows = dataTree.getSelectionRows();      
        int row=dataTree.getRowForLocation(evt.getX(), evt.getY());
        // A click outside any row, or no selection at all, ends the method before any menu is
        // built.
        if(row<0)
        	return;
        if(selRows==null)
        	return;
        boolean test=false;
        // The loop checks whether the clicked row is already selected. Right-clicking inside a
        // multi-selection keeps it; clicking elsewhere replaces the selection with the path
        // closest to the click.
        for(int i=0; i<selRows.length; i++)
       	{
     		if(selRows[i]==row)
     		{   		   
     	    	test=true;
     		    break;
     		}    		    	
    	}
    	if(!test)
    	{
    		dataTree.setSelectionPath(dataTree.getClosestPathForLocation(evt.getX(), evt.getY()));
    	}
    	
    JMenuItem delete =new JMenuItem("delete");
     	delete.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
           	
           	// Removal acts on whatever the tree has selected when the item fires, not on the
           	// captured selectedData.
           	dataTree.removeSelectedObjects();
        }
    });

    // Read after the selection adjustment, so this reflects the clicked row when it was not
    // selected before. selRows was non-null, so index 0 exists.
    final Object[] selectedData = dataTree.selectedObjects();
    // The "Measurements" label node gets its own small menu. The method continues afterwards, but
    // no later type test matches a String, so the final check returns.
    if( selectedData[0].equals("Measurements") ){
    	final JPopupMenu popupMenu3 = new JPopupMenu();

		JMenuItem collapseAll = new JMenuItem("collapse all");
		collapseAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {				
				dataTree.expandAll();
			}
		});
		
    	popupMenu3.add(collapseAll);
    	popupMenu3.show(evt.getComponent(), evt.getX(), evt.getY());

    }
     
    // All setup types share one menu. Every item is created for each of them, and the blocks below
    // decide which items are actually added.
    if( selectedData[0] instanceof MeasurementSetup5 || selectedData[0] instanceof PgStatSetup ||
    		selectedData[0] instanceof MeasurementSetup2 || selectedData[0] instanceof MeasurementSetupCollection || 
    		selectedData[0] instanceof MeasurementSetupExperiment) {
    	
	     	final JPopupMenu popupMenu = new JPopupMenu();  	
			JMenuItem addABSPlotterGrItem = new JMenuItem("add new PlotterGrid - ABS");

	        addABSPlotterGrItem.addActionListener(new ActionListener() {
	           public void actionPerformed(ActionEvent evt) {
	           // The listener casts every selected object to the first one's type, so a mixed
	           // selection raises ClassCastException partway through. Selections of other setup
	           // types do nothing here.
	           if(selectedData[0] instanceof MeasurementSetup5)
	      		   for(int i=0; i<selectedData.length; i++)
	      			 controller.addAbsGrid( (MeasurementSetup5) selectedData[i] );	                
	        	else if(selectedData[0] instanceof MeasurementSetup2)
	      		   for(int i=0; i<selectedData.length; i++)
	      			 controller.addAbsGrid( (MeasurementSetup2) selectedData[i] );	                
	        }
	    });
	       
	        JMenuItem addABS_PHASEPlotterGrItem = new JMenuItem("add new PlotterGrid - ABS/Phase");

	        addABS_PHASEPlotterGrItem.addActionListener(new ActionListener() {
	           public void actionPerformed(ActionEvent evt) {
	           if(selectedData[0] instanceof MeasurementSetup5)
	      		   for(int i=0; i<selectedData.length; i++)
	      			 controller.addAbsPhaseGrid( (MeasurementSetup5) selectedData[i] );	                
	        	else if(selectedData[0] instanceof MeasurementSetup2)
	      		   for(int i=0; i<selectedData.length; i++)
	      			 controller.addAbsPhaseGrid( (MeasurementSetup2) selectedData[i] );	   
	        }
	    });
	        
	        JMenuItem addCustomPlotterGrItem = new JMenuItem("add new custom PlotterGrid");
	        addCustomPlotterGrItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	// addCustomGrid takes the raw object, so both branches make the same call;
	            	// setup types other than these two are ignored.
	            	if(selectedData[0] instanceof MeasurementSetup5)
	            		for(int i=0; i<selectedData.length; i++)
	            			controller.addCustomGrid(selectedData[i]);
	            	else if(selectedData[0] instanceof MeasurementSetup2)
	            		for(int i=0; i<selectedData.length; i++)
	            			controller.addCustomGrid(selectedData[i]);
	             }
	         });
	        
	        JMenuItem addCONDUCTIVITY_PERMITTIVITYPlotterGrid =new JMenuItem("add new PlotterGrid - Conductivity and Permittivity");
	        addCONDUCTIVITY_PERMITTIVITYPlotterGrid.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	// The cast to MeasurementSetup2 relies on this item only being added to the
	            	// menu when the first selection is a MeasurementSetup2.
	            	for(int i=0; i<selectedData.length; i++)
	            		controller.addConductivityGrid( (MeasurementSetup2) selectedData[i] );
	             }
	         });
	        
	        JMenuItem addREAL_IMAGPlotterGrid =new JMenuItem("add new PlotterGrid - Complex Capacitance");
	        addREAL_IMAGPlotterGrid.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	for(int i=0; i<selectedData.length; i++)
	            		controller.addComplexCapacitanceGrid( (MeasurementSetup2) selectedData[i] );          
	             }
	         });

	        JMenuItem saveSetupItem =new JMenuItem("save setup");
	        // Ctrl+S saves the setup through the controller; Ctrl+Alt+S, below, saves through the
	        // measurement panel instead.
	        saveSetupItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
	        saveSetupItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	controller.saveSetup();
	            }
	        });
	        
	        JMenuItem superSaveSetupItem =new JMenuItem("save");
	        superSaveSetupItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
	        superSaveSetupItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	measurementPanel.saveData();
	            }
	        });
	        
	        
	        JMenuItem loadCompensationDataItem =new JMenuItem("load compensation data");
	        loadCompensationDataItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	controller.loadCompensationData();
	            }
	        });
	        
	        JMenuItem saveCompensationDataItem =new JMenuItem("save compensation data");
	        saveCompensationDataItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	controller.saveCompensationData();
	            }
	        });
	        
	        JMenuItem addCalSpecsItem =new JMenuItem("add compensation spectra in data tree");
	        addCalSpecsItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	controller.addCompensationSpectra();
	            }
	        });
	        
	        JMenuItem renameItem =new JMenuItem("rename");
	        renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
	        renameItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	dataTree.renameSelected();
	            	measurementPanel.stopMeasurement();
	            }
	        });

			JMenuItem para_LItem = new JMenuItem("compensate Parasitic Inductance");
			para_LItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The parasitic inductance is read from and written back to the setup's time
					// offset. The text field starts with the current value formatted by
					// formatSiPrefix to three digits.
					double paraL = ((MeasurementSetup2) selectedData[0]).getTimeOffset();
					JTextField tfParaInductance = new JTextField(MathDspUtils.formatSiPrefix(paraL, 3));
					int op = JOptionPane.showConfirmDialog(null, tfParaInductance, "Parasitics Inductance Setting (H)", JOptionPane.OK_CANCEL_OPTION);
					// OK_OPTION is 0, so Cancel (2) or closing the dialog (-1) leaves the setup
					// unchanged.
					if (op != 0)
						return;

					try {
						paraL = MathDspUtils.parseSiNumber(tfParaInductance.getText());
						((MeasurementSetup2) selectedData[0]).setTimeOffset(paraL);
						return;
					} catch (Exception ex) {
						System.out.println(ex);
						JOptionPane.showConfirmDialog(null, "Wrong input", null, JOptionPane.DEFAULT_OPTION);
						return;
					}
				}
			});

			JMenuItem para_CItem = new JMenuItem("compensate Parasitic Capacitance");
			para_CItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					MeasurementSetup2 setup = (MeasurementSetup2) selectedData[0];
					// The parasitic capacitance goes through the setup's phase offset, with the
					// same dialog and parse flow as the inductance item.
					double paraC = setup.getPhaseOffset();
					JTextField tfParaCapacitance = new JTextField(MathDspUtils.formatSiPrefix(paraC, 3));
					int op = JOptionPane.showConfirmDialog(null, tfParaCapacitance, "Parasitics Capacitance Setting (F)", JOptionPane.OK_CANCEL_OPTION);
					if (op != 0)
						return;

					try {
						paraC = MathDspUtils.parseSiNumber(tfParaCapacitance.getText());
						setup.setPhaseOffset(paraC);
						return;
					} catch (Exception ex) {
						System.out.println(ex);
						JOptionPane.showConfirmDialog(null, "Wrong input", null, JOptionPane.DEFAULT_OPTION);
						return;
					}
				}
			});

			// Add Plotter-Grid-Options
			if (selectedData[0] instanceof MeasurementSetup5 || (!(selectedData[0] instanceof MeasurementSetup3)
					&& selectedData[0] instanceof MeasurementSetup2 && (controller.getConnection() == null
							|| controller.getConnection().getHandler() == null
							|| !(controller.getConnection().getHandler() instanceof TvisDevice)))) {
				JMenu plotterGridMenu = new JMenu("PlotterGrid");
				plotterGridMenu.add(addABSPlotterGrItem);
				plotterGridMenu.add(addABS_PHASEPlotterGrItem);
				plotterGridMenu.add(addCustomPlotterGrItem);

				popupMenu.add(plotterGridMenu);

				if (selectedData[0] instanceof MeasurementSetup2) {
					// Measurement mode 4 adds the conductivity and permittivity grid; every other
					// mode adds the complex capacitance grid.
					if (((MeasurementSetup2) selectedData[0]).getMeasurementMode() == 4)
						plotterGridMenu.add(addCONDUCTIVITY_PERMITTIVITYPlotterGrid);
					else
						plotterGridMenu.add(addREAL_IMAGPlotterGrid);
				}
				popupMenu.add(new JSeparator(SwingConstants.HORIZONTAL));
			}

			// Add other setup items
			if (selectedData[0] instanceof PgStatSetup && ((PgStatSetup) selectedData[0]).getCompensation()
					 != null)
				popupMenu.add(addCalSpecsItem);

			// The parasitic items are for advanced mode only, and they cast selectedData[0] to
			// MeasurementSetup2, which this test guarantees.
			if (controller.advancedMode && selectedData[0] instanceof MeasurementSetup2) {
				popupMenu.add(para_LItem);
				popupMenu.add(para_CItem);
				popupMenu.add(new JSeparator(SwingConstants.HORIZONTAL));
			}

			popupMenu.add(renameItem);
			// Experiments get no "save setup" item; every other setup type does.
			if (!(selectedData[0] instanceof MeasurementSetupExperiment))
				popupMenu.add(saveSetupItem);
			// The compensation spectra are kept by PGStat setups only.
			if (selectedData[0] instanceof PgStatSetup) {
				popupMenu.add(loadCompensationDataItem);
				// Loading compensation data is always offered for PGStat setups; saving it needs
				// existing data.
				if (((PgStatSetup) selectedData[0]).getCompensation() != null)
					popupMenu.add(saveCompensationDataItem);
			}

			popupMenu.add(superSaveSetupItem);
			popupMenu.add(delete);
			// The menu opens at the click position, over the component that received the mouse
			// event.
			popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
		if (selectedData[0] instanceof Matrix) {
			JMenuItem addIVPlotterGrItem =new JMenuItem("add new plotter - I-V diagram");
			addIVPlotterGrItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// 24 is passed as the additional info for an I-V plot, the same value chosen
					// below for a window titled "I-V".
					controller.showMatrix((Matrix)selectedData[0], 24, null );
				}
			});
			final JMenu addToPlotterMenu = new JMenu("add to plotter");
			 // Check if there any PlotterWindows Open. If so add windowsname to menu
			 if (controller.getPlotterWindows().size() == 0) {
				 addToPlotterMenu.setEnabled(false);
			 }
			 for(int i = 0; i < controller.getPlotterWindows().size(); i++) {
				 JMenuItem item = new JMenuItem(controller.getPlotterWindows().get(i).getTitle());
				 // j copies the loop index so that each listener targets its own window; the
				 // anonymous class needs an effectively final variable.
				 final int j = i;
				 item.addActionListener(new ActionListener() {
					 public void actionPerformed(ActionEvent evt) {
						 if(selectedData[0] instanceof Matrix) {				
							 int additionalInfo=-1;
							 // A target window titled exactly "I-V" gets additionalInfo 24, so
							 // matrices are drawn there as I-V curves; any other title gets -1.
							 // Every selected object is cast to Matrix.
							 if(controller.getPlotterWindows().get(j).getTitle()!=null &&
									 controller.getPlotterWindows().get(j).getTitle().equals("I-V"))
								 additionalInfo=24;
							 for(int i=0; i<selectedData.length; i++)
								 controller.showMatrix((Matrix)selectedData[i], additionalInfo, controller.getPlotterWindows().get(j));//add them separately
						 }
					 }});
				 addToPlotterMenu.add(item);						
			 }
			JMenuItem renameItem =new JMenuItem("rename");
			renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
			renameItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dataTree.renameSelected();
				}
			});
			
			// This save item shares the Ctrl+S accelerator with the setup menu's "save setup", but
			// it calls the measurement panel's saveData.
			JMenuItem saveSetupItem =new JMenuItem("save");
	        saveSetupItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
	        saveSetupItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	measurementPanel.saveData();
	            }
	        });
		
			JMenuItem dataInfoItem =new JMenuItem("show Info");
			dataInfoItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					controller.showInfo();
				}
			});
			
			final JPopupMenu popupMenu2 = new JPopupMenu();
			popupMenu2.add(addIVPlotterGrItem);
			popupMenu2.add(addToPlotterMenu);
			popupMenu2.add(renameItem);
			popupMenu2.add(saveSetupItem);
			popupMenu2.add(delete);
			popupMenu2.add(dataInfoItem);
			popupMenu2.show(evt.getComponent(), evt.getX(), evt.getY());	
		}
		if (selectedData[0] instanceof EitData) {
			
			//handle eit node
			
			final EitData eitData = (EitData)selectedData[0];
			// Rows 0 and 1 of injectionPattern hold the two electrodes of each injection, one
			// column per injection. specs is indexed as [injection][channel].
			final int [][] injectionPattern = eitData.getInjectionPattern();
			final FrequencySpectrum[][] specs = eitData.getSpecs();		
			
			// The frequency base of the first spectrum labels the U-shape frequency items and is
			// used for the compensation frequency check.
			final double[] freqBase = specs[0][0].getFrequencies();
				
			//handle eit node voltage menu
			JMenu showVoltage = new JMenu("show voltage");
			// The menu's mouse listener only logs a press to stdout.
			showVoltage.addMouseListener(new MouseListener(){
				
				@Override
				public void mouseEntered(MouseEvent arg0) {
				}

				@Override
				public void mouseExited(MouseEvent arg0) {
				}

				@Override
				public void mousePressed(MouseEvent arg0) {
					System.out.println("Pressed");
				}

				@Override
				public void mouseClicked(MouseEvent arg0) {
				}

				@Override
				public void mouseReleased(MouseEvent arg0) {
				}
				
			});

			JMenuItem[] showInjectionItemsVolt = null;
			// With one data set selected, each injection pair is a plain item. With several, each
			// pair becomes a submenu with one item per electrode channel, and choosing one gathers
			// that channel from every selected data set.
			if (selectedData.length == 1) {
				showInjectionItemsVolt = new JMenuItem[injectionPattern[0].length];

				for(int i=0; i<showInjectionItemsVolt.length; i++){

					final int j = i;
					showInjectionItemsVolt[i] = new JMenuItem("Injection Pair ("+injectionPattern[0][i]+","+injectionPattern[1][i] +")");
					
					showVoltage.add(showInjectionItemsVolt[i]);

					// A mouse listener is used so that both the button and the Ctrl/Shift state
					// can be read from the MouseEvent. The mapping is: Ctrl+right gives 4, Ctrl
					// gives 1, Shift gives 2, right gives 3, and a plain press gives 0.
					showInjectionItemsVolt[i].addMouseListener(new MouseListener(){
						@Override
						public void mouseEntered(MouseEvent arg0) {
						}

						@Override
						public void mouseExited(MouseEvent arg0) {
						}

						@Override
						public void mousePressed(MouseEvent arg0) {
							if(arg0.isControlDown()) {
								if (arg0.getButton() == MouseEvent.BUTTON3)
									controller.showVoltageSpectra(specs[j], new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											null, eitData.getLabel(),4);
								else
									controller.showVoltageSpectra(specs[j], new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											null, eitData.getLabel(),1);
							} else if(arg0.isShiftDown())
								controller.showVoltageSpectra(specs[j], new int[] {injectionPattern[0][j], injectionPattern[1][j]},
										null, eitData.getLabel(),2);
							else {
								if (arg0.getButton() == MouseEvent.BUTTON3)
									controller.showVoltageSpectra(specs[j], new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											null, eitData.getLabel(), 3);
								else
									controller.showVoltageSpectra(specs[j], new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											null, eitData.getLabel(), 0);
							}
						}

						@Override
						public void mouseClicked(MouseEvent arg0) {
						}

						@Override
						public void mouseReleased(MouseEvent arg0) {
						}

					});


				}
			} else {
				JMenu[] showInjectionItemsVoltMultiple = new JMenu[injectionPattern[0].length];

				for (int i = 0; i < showInjectionItemsVoltMultiple.length; i++) {

					final int j = i;
					showInjectionItemsVoltMultiple[i] = new JMenu(
							"Injection Pair (" + injectionPattern[0][i] + "," + injectionPattern[1][i] + ")");

					showVoltage.add(showInjectionItemsVoltMultiple[i]);

					// The channel count comes from the first data set's electrode count. Every
					// selected data set must have at least that many channels and injections, or
					// the lookup below goes out of bounds.
					JMenuItem[] showChannel = new JMenuItem[eitData.getElectrodeCount()];
					for (int ch = 0; ch < showChannel.length; ch++) {

						showChannel[ch] = new JMenuItem("Channel " + (ch + 1));
						showInjectionItemsVoltMultiple[i].add(showChannel[ch]);

						final int chFinal = ch;
						showChannel[ch].addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent arg0) {
								 			
								FrequencySpectrum[] specsChannel = new FrequencySpectrum[selectedData.length];		
								String[] specsName = new String[selectedData.length];
								for (int ii=0; ii<specsChannel.length; ii++) {
									// A non-EIT object anywhere in the selection silently cancels
									// the whole action.
									if (!(selectedData[ii] instanceof EitData))
										return;
									specsChannel[ii] = ((EitData)selectedData[ii]).getSpecs()[j][chFinal];
									specsName[ii] = ((EitData)selectedData[ii]).getLabel();
								}
									
								// ActionEvent modifiers 18 (button1+ctrl) give mode 1, 17
								// (button1+shift) give mode 2, and anything else gives 0. A
								// Ctrl+Shift click (19) therefore falls through to mode 0.
								if( arg0.getModifiers()== 18 ) // button1 + ctrl
									controller.showChannelSpectra(specsChannel, 
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											"Channel "+(chFinal+1),
											specsName, 1);
								else if( arg0.getModifiers()== 17 ) // button1 + shift
									controller.showChannelSpectra(specsChannel, 
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											"Channel "+(chFinal+1),
											specsName, 2);
								else
									controller.showChannelSpectra(specsChannel,
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											"Channel "+(chFinal+1),
											specsName, 0);
							}
						});
					}
				}
			}


			
			//handle eit node difference voltage menu
			final JMenu showVoltageDiff = new JMenu("show voltage-difference");
			
			JMenuItem[] showInjectionItemsVoltDiff = null;

			// Same press mapping as the voltage items, but the electrode pattern is passed, and a
			// compensated U-shape view takes precedence when calibration applies.
			if (selectedData.length == 1) { // differences are derived from eitData
				showInjectionItemsVoltDiff = new JMenuItem[injectionPattern[0].length];

					for (int i = 0; i < showInjectionItemsVoltDiff.length; i++) {

						final int j = i;
						
						showInjectionItemsVoltDiff[i] = new JMenuItem("Injection Pair (" + injectionPattern[0][i] + ","
								+ injectionPattern[1][i] + ")");

						showVoltageDiff.add(showInjectionItemsVoltDiff[i]);

						showInjectionItemsVoltDiff[i].addMouseListener(new MouseListener() {
							@Override
							public void mouseEntered(MouseEvent arg0) {
							}

							@Override
							public void mouseExited(MouseEvent arg0) {
							}

							@Override
							public void mousePressed(MouseEvent arg0) {
								if (arg0.isControlDown()) {
									// Compensation applies when an EitPlotController exists,
									// compensation is enabled, and the integer parts of the first
									// frequency match those of the open calibration spectrum; for
									// example, 1000.4 Hz and 1000.9 Hz both floor to 1000. The
									// data is then marked calibrated and shown as a U-shape for
									// injection j.
									if (eitController != null && eitController.compensationEnabled && Math.floor(freqBase[0]) ==
											Math.floor(eitController.getCalOpenSpec().getFrequencies()[0])) {
										eitController.applyCompensation(eitData);
										eitData.setCalibrated(true);
										controller.showEitDataUShape(eitData, j, 1);
									} else if (arg0.getButton() == MouseEvent.BUTTON3)
										controller.showVoltageSpectra(specs[j],
												new int[]{injectionPattern[0][j], injectionPattern[1][j]},
												eitData.getElectrodePattern(),
												eitData.getLabel(), 4);
									else
										controller.showVoltageSpectra(specs[j],
												new int[]{injectionPattern[0][j], injectionPattern[1][j]},
												eitData.getElectrodePattern(),
												eitData.getLabel(), 1);
								} else if (arg0.isShiftDown()) {
									if (eitController != null && eitController.compensationEnabled && Math.floor(freqBase[0]) ==
											Math.floor(eitController.getCalOpenSpec().getFrequencies()[0])) {
										eitController.applyCompensation(eitData);
										eitData.setCalibrated(true);
										controller.showEitDataUShape(eitData, j, 2);
									} else
										controller.showVoltageSpectra(specs[j],
												new int[]{injectionPattern[0][j], injectionPattern[1][j]},
												eitData.getElectrodePattern(),
												eitData.getLabel(), 2);
								}
								else {
									if (eitController != null && eitController.compensationEnabled && Math.floor(freqBase[0]) ==
											Math.floor(eitController.getCalOpenSpec().getFrequencies()[0])) {
										eitController.applyCompensation(eitData);
										eitData.setCalibrated(true);
										controller.showEitDataUShape(eitData, j, 0);
									} else if (arg0.getButton() == MouseEvent.BUTTON3)
										controller.showVoltageSpectra(specs[j],
												new int[]{injectionPattern[0][j], injectionPattern[1][j]},
												eitData.getElectrodePattern(),
												eitData.getLabel(), 3);
									else
										controller.showVoltageSpectra(specs[j],
												new int[]{injectionPattern[0][j], injectionPattern[1][j]},
												eitData.getElectrodePattern(),
												eitData.getLabel(), 0);
								}
								}

							@Override
							public void mouseClicked(MouseEvent arg0) {
							}

							@Override
							public void mouseReleased(MouseEvent arg0) {
							}

						});
				

				}

			} else {
				JMenu[] showInjectionItemsVoltDiffMultiple = new JMenu[injectionPattern[0].length];

				for (int i = 0; i < showInjectionItemsVoltDiffMultiple.length; i++) {

					final int j = i;
					showInjectionItemsVoltDiffMultiple[i] = new JMenu(
							"Injection Pair (" + injectionPattern[0][i] + "," + injectionPattern[1][i] + ")");

					showVoltageDiff.add(showInjectionItemsVoltDiffMultiple[i]);

					// Here the channels follow the columns of the electrode pattern, and each item
					// is labelled "plus - minus" from its rows 0 and 1.
					JMenuItem[] showChannel = new JMenuItem[eitData.getElectrodePattern()[0].length];

					for (int ch = 0; ch < showChannel.length; ch++) {

						final String str_voltageMeasure = "" + eitData.getElectrodePattern()[0][ch] + " - "+ eitData.getElectrodePattern()[1][ch];

						showChannel[ch] = new JMenuItem(str_voltageMeasure);
						showInjectionItemsVoltDiffMultiple[i].add(showChannel[ch]);

						final int chFinal = ch;
						showChannel[ch].addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent arg0) {

								// Pattern electrodes are 1-based, and subtracting 1 gives array
								// indices; for example, pair 3 - 5 reads specTmp[2] and
								// specTmp[4].
								final int Mplus = eitData.getElectrodePattern()[0][chFinal] -1;
								final int Mminus = eitData.getElectrodePattern()[1][chFinal] -1;
								
								FrequencySpectrum[] specsChannel = new FrequencySpectrum[selectedData.length];		
								String[] specsName = new String[selectedData.length];
								for (int ii=0; ii<specsChannel.length; ii++) {
									if (!(selectedData[ii] instanceof EitData))
										return;
									FrequencySpectrum[] specTmp = ((EitData)selectedData[ii]).getSpecs()[j];									
									// The two electrode spectra of each data set are combined with
									// FrequencySpectrum.add into one spectrum for that data set.
									specsChannel[ii] = FrequencySpectrum.add(specTmp[Mplus], specTmp[Mminus]);
									specsName[ii] = ((EitData)selectedData[ii]).getLabel();								
								}								
								
								if(arg0.getModifiers() == 18 ) // button1 + ctrl
									controller.showChannelSpectra(specsChannel,
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											str_voltageMeasure,
											specsName, 1);
								else if(arg0.getModifiers() == 17 ) // button1 + shift
									controller.showChannelSpectra(specsChannel,
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											str_voltageMeasure,
											specsName, 2);
								else															
									controller.showChannelSpectra(specsChannel,
											new int[] {injectionPattern[0][j], injectionPattern[1][j]},
											str_voltageMeasure,
											specsName, 0);
							}
						});

					}
				}
			}
			
			// The single-selection U-shape item uses a mouse listener so that the right and middle
			// buttons choose the plot mode.
			final JMenuItem showUshapePlotItem = new JMenuItem("show U-shape Plot");

			showUshapePlotItem.addMouseListener(
					new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent evt) {

							MeasurementSetup3 setup=null;
							DefaultMutableTreeNode [] objs;
							AbstractMeasurePanel view = controller.getMainWindow().getDeviceView();
							// The setup is looked up two levels above the first selected node. The
							// EIT data must therefore sit under a node whose parent holds a
							// MeasurementSetup3; otherwise a message explains this and nothing is
							// plotted. The setup found is only checked, not passed on.
							if((objs =view.getData().selectedNodes())!=null
									&& objs[0].getUserObject() instanceof EitData){
								DefaultMutableTreeNode node=(DefaultMutableTreeNode)objs[0].getParent().getParent();
								if((node.getUserObject() instanceof MeasurementSetup3)){
									setup= (MeasurementSetup3)node.getUserObject();
								}
							}

							if(setup==null){
								JOptionPane.showMessageDialog(null, "Setup is missing. For U-shape plot, EIT data should be located under a setup "
										+ "in the data tree.");
								return;
							}

							// Right button: partial data, mode 1. Middle button: full data, mode
							// 2. Left button: full data, mode 0. Ctrl sets the first boolean flag.
							boolean isFullData=true;
							int mode = 0;
							if (evt.getButton() == MouseEvent.BUTTON3) {
								isFullData = false;
								mode = 1;
							} else if (evt.getButton() == MouseEvent.BUTTON2) {
								isFullData = true;
								mode = 2;
							}
							if (selectedData.length == 1) {
								if(evt.isControlDown())
									eitController.plotConvertedData(eitData, true, isFullData, mode);
								else
									eitController.plotConvertedData(eitData, false, isFullData, mode);
							}else {
								// Every selected object must be EIT data, or nothing is plotted.
								// The frequency index -1 is passed when no single frequency was
								// chosen.
								EitData[] eitDataArray = new EitData[selectedData.length];
								for (int ii=0; ii<eitDataArray.length; ii++) {
									if (!(selectedData[ii] instanceof EitData))
										return;
									eitDataArray[ii] = (EitData)selectedData[ii];									
								}

								if(evt.isControlDown())
									eitController.plotEitDataArray(eitDataArray, true, isFullData, -1, mode);
								else
									eitController.plotEitDataArray(eitDataArray, false, isFullData, -1, mode);
							}
						}
					});

			JMenu showUshapePlot = new JMenu("show U-shape Plot");
			// Per-frequency U-shape items are built only for multiple selections; a single
			// selection uses showUshapePlotItem instead.
			if (selectedData.length != 1) {

				JMenuItem[] showFreqSelection = new JMenuItem[freqBase.length];
				for (int i = 0; i < showFreqSelection.length; i++) {

					final int iFinal = i;

					showFreqSelection[i] = new JMenuItem(freqBase[i] + " Hz");

					showUshapePlot.add(showFreqSelection[i]);

					showFreqSelection[i].addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent evt) {

							if (eitController == null) {
								System.err.println("show U-shape Plot is not implemented for other devices");
								return;
							}
							MeasurementSetup3 setup = null;
							DefaultMutableTreeNode[] objs;
							AbstractMeasurePanel view = controller.getMainWindow().getDeviceView();
							// setup is never reset inside the loop. A node that lacks a setup
							// triggers the message only while no earlier node has resolved one;
							// once one has, later nodes pass.
							if ((objs = view.getData().selectedNodes()) != null) {
								DefaultMutableTreeNode node;
								for (int i = 0; i < objs.length; i++) {
									if ((objs[i].getUserObject() instanceof EitData)) {
										node = (DefaultMutableTreeNode) objs[i].getParent().getParent();
										if ((node.getUserObject() instanceof MeasurementSetup3)) {
											setup = (MeasurementSetup3) node.getUserObject();
										}
									}
									if (setup == null) {

										JOptionPane.showMessageDialog(null, "Setup is missing. For U-shape plot, EIT data should be located under a setup "
												+ "in the data tree.");
										return;
									}
								}
							}

							EitData[] eitDataArray = new EitData[selectedData.length];
							for (int ii = 0; ii < eitDataArray.length; ii++) {
								if (!(selectedData[ii] instanceof EitData))
									return;
								eitDataArray[ii] = (EitData) selectedData[ii];
							}


							boolean isFullData = true;
							int mode = 0;
							if (evt.getButton() == MouseEvent.BUTTON3) {
								isFullData = false;
								mode = 1;
							} else if (evt.getButton() == MouseEvent.BUTTON2) {
								isFullData = true;
								mode = 2;
							}

							// Here Ctrl is read from the event modifiers (18 = button1+ctrl),
							// while the button still picks the data mode.
							if (evt.getModifiers() == 18) // button1 + ctrl
								eitController.plotEitDataArray(eitDataArray, true, isFullData, iFinal, mode);
							else
								eitController.plotEitDataArray(eitDataArray, false, isFullData, iFinal, mode);
						}
					});

				}
			}
				
				// Built for any number of selected data sets, but each item plots only eitData,
				// the first selection, at frequency index i.
				JMenu showUshapePlot2 = new JMenu("show U-shape Plot (shifted & overlapped)");

				
				JMenuItem[] showFreqSelection = new JMenuItem[freqBase.length];
				for(int i=0; i<showFreqSelection.length; i++){
					
					final int iFinal=i;

					showFreqSelection[i] = new JMenuItem(freqBase[i]+" Hz");

					showUshapePlot2.add(showFreqSelection[i]);
					
					showFreqSelection[i].addActionListener(new ActionListener() {						
						public void actionPerformed(ActionEvent arg0) {
							
							if(eitController==null){
								System.err.println("show U-shape Plot (shifted & overlapped) is not implemented for other devices");
								return;
							}
							
							MeasurementSetup3 setup=null;
							DefaultMutableTreeNode [] objs;
							AbstractMeasurePanel view = controller.getMainWindow().getDeviceView();
							if((objs =view.getData().selectedNodes())!=null){
								DefaultMutableTreeNode node;
								for(int i=0; i<objs.length; i++){
									if(objs[i].getUserObject() instanceof EitData){
										node=(DefaultMutableTreeNode)objs[i].getParent().getParent();
										if( (node.getUserObject() instanceof MeasurementSetup3))
											setup = (MeasurementSetup3) node.getUserObject();											
									}
									if(setup==null){
										JOptionPane.showMessageDialog(null, "Setup is missing. For U-shape plot, EIT data should be located under a setup "
											+ "in the data tree.");
										return;
									}
								}
							}

							if(arg0.getModifiers()== 18) // button1 + ctrl
								eitController.plotShiftedOverlapped(eitData, iFinal, true);
							else
								eitController.plotShiftedOverlapped(eitData, iFinal, false);
						}
					});
					
				}
			
				// Only the first selected data set is evaluated; a Ctrl-click (modifiers 18)
				// passes true.
				final JMenuItem estimateContactImpedance =new JMenuItem("estimate contact impedance");
			
			estimateContactImpedance.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {		
					
					if( selectedData[0] instanceof EitData){	

						if(e.getModifiers() == 18)
							eitController.plotContactImpedance( (EitData) selectedData[0], true);
						else
							eitController.plotContactImpedance( (EitData) selectedData[0], false);								

					}
				}
			});
			
			final JMenuItem generateEITimage =new JMenuItem("show EIT image");
			
			// Image generation is delegated to EitReconstructListener, which receives the
			// controller, the first data set and the whole selection.
			generateEITimage.addActionListener(new EitReconstructListener(eitController,eitData,selectedData));
			
			final JMenuItem setReferenceItem =new JMenuItem("set as reference for time-diff imaging");
			setReferenceItem.addActionListener(new ActionListener() {
				            public void actionPerformed(ActionEvent evt) {
				            	if(eitController==null){
				            		System.err.println("not implemented for other devices");
				            		return;
				            	}
				            	// The first selected data set is handed to the analyzer as the
				            	// time-difference reference.
				            	eitController.showInAnalyzer((EitData)selectedData[0]);
				            }
				        });
			
			JMenuItem renameItem =new JMenuItem("rename");
			renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
			renameItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dataTree.renameSelected();
				}
			});
			
			JMenuItem saveItem =new JMenuItem("save");
	        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
	        saveItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	if(eitController==null){
	            		System.err.println("not implemented for other devices");
	            		return;
	            	}
				eitController.saveData();
	            }
	        });
			
			// The calibration items pass the first selected data set to EitPlotController. They
			// are added to the menu only in advanced mode with a non-null controller.
			JMenuItem useOpenItem =new JMenuItem("use as Open");
			useOpenItem.addActionListener(new ActionListener()  {
				public void actionPerformed(ActionEvent evt) {
					 EitPlotController.calibrationSpec(eitData);
				}
			});
			
			JMenuItem useShortItem =new JMenuItem("use as Short");
			useShortItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					eitController.setCalOpenSpec(eitData);
				}
			});
			
			JMenuItem useLoadItem =new JMenuItem("use as Load");
			useLoadItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					eitController.setCalShortSpec(eitData);
				}
			});
			
			JMenuItem useLoad2Item =new JMenuItem("use as Load2");
			useLoad2Item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					eitController.setCalLoadSpec(eitData);
				}
			});
			
			JMenuItem statsticsItem =new JMenuItem("statistics");
			statsticsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Timestamps are turned into seconds relative to the first data set. Example:
					// stamps of 1000, 1500 and 2100 ms give 0, 0.5 and 1.1 s, the differences 0.5
					// and 0.6, an average of 0.55 s, and an estimated rate of 1/0.55, about 1.82
					// frames per second.
					EitData[] selectedEitData = new EitData[selectedData.length];
					double[] timeStamp = new double[selectedData.length];
					// Sized length-1; the menu adds this item only for more than one selection, so
					// the average below never divides by zero.
					double[] timeStampDiff = new double[selectedData.length-1];
					double avgTimeDiff=0;
					for (int i=0; i<selectedData.length; i++) {
						if (!(selectedData[i] instanceof EitData))
							return;
						selectedEitData[i] = (EitData)selectedData[i];	
						timeStamp[i] = ((double)selectedEitData[i].getTimeStamp()-selectedEitData[0].getTimeStamp())/1000.;
						if (i!=0) {
							timeStampDiff[i-1] = (timeStamp[i]-timeStamp[i-1]);
							avgTimeDiff += timeStampDiff[i-1];
						}
					}
					avgTimeDiff = avgTimeDiff/(double)(selectedData.length-1);
					
					
					// The window's plotter 0 shows the relative timestamps and plotter 1 shows
					// their differences.
					PlotWindow pw = MathDspUtils.createPlotterWindow(2, "Time Stamp");
					pw.replaceYValues(0, timeStamp);
					((Plotter)pw.getPlotters().get(0)).setCaption("Avg time interval : "+avgTimeDiff
							+", expected frame rate : "+selectedEitData[0].computeMaxFrameRate()
							+", estimated frame rate : "+1./avgTimeDiff);
					((Plotter)pw.getPlotters().get(0)).setXAxisLabel("second");
					pw.replaceYValues(1, timeStampDiff);
					((Plotter)pw.getPlotters().get(1)).setCaption("Differential of Time stamp");
					((Plotter)pw.getPlotters().get(1)).setXAxisLabel("second");

					// Average, standard deviation and relative standard deviation are each shown
					// as a new EIT data view.
					eitController.showEitData(EitData.average(selectedEitData));
					eitController.showEitData(EitData.std(selectedEitData));
					eitController.showEitData(EitData.relativeStd(selectedEitData));
				}
			});
				
			
			
			final JPopupMenu popupMenu4 = new JPopupMenu();
			popupMenu4.add(showVoltage);							//one Frequency   ABS+Phase
			popupMenu4.add(showVoltageDiff);							//one Frequency   ABS+Phase
			// A single selection gets the plain U-shape item; several get the per-frequency
			// submenu.
			if (selectedData.length == 1)
				popupMenu4.add(showUshapePlotItem);									//U-Shape
			else
				popupMenu4.add(showUshapePlot);
			popupMenu4.add(showUshapePlot2);						//U-Shape
						
			if(controller.advancedMode)
				popupMenu4.add(estimateContactImpedance);					
			
			popupMenu4.add(new JSeparator(SwingConstants.HORIZONTAL));

			// Image and reference items need an EitPlotController, so they are left out for other
			// devices.
			if(eitController!=null){
				popupMenu4.add(generateEITimage);
				
				
				popupMenu4.add(setReferenceItem);
			}
			
			if(controller.advancedMode && eitController!=null){
				popupMenu4.add(new JSeparator(SwingConstants.HORIZONTAL));
				
				popupMenu4.add(useOpenItem);
				popupMenu4.add(useShortItem);
				popupMenu4.add(useLoadItem);

				popupMenu4.add(useLoad2Item);
				
				if (selectedData.length > 1) {
					popupMenu4.add(new JSeparator(SwingConstants.HORIZONTAL));
					popupMenu4.add(statsticsItem);
				}
			}
			
			popupMenu4.add(new JSeparator(SwingConstants.HORIZONTAL));
			popupMenu4.add(renameItem);
			if(eitController!=null)
				popupMenu4.add(saveItem);
			popupMenu4.add(delete);
			popupMenu4.show(evt.getComponent(), evt.getX(), evt.getY());

		}
		// Only measurements, spectra and signals get the general menu below; every other type has
		// finished with its own menu or gets none.
		if(!(selectedData[0] instanceof BioImpMeasurement)
				&& !(selectedData[0] instanceof FrequencySpectrum)
				&& !(selectedData[0] instanceof Signal)) {
			return;
		}
			
			
			JPopupMenu popupMenu1 = new JPopupMenu();

			
			// Lists open plotter windows by title; with none open, the submenu is disabled.
			JMenu newPlotterItem=new JMenu("open new Plotter in");
			// Check if there any PlotterWindows Open. If so add windowsname to menu
			if (controller.getPlotterWindows().size()==0)
				newPlotterItem.setEnabled(false);

			for(int i=0; i< controller.getPlotterWindows().size(); i++){
				JMenuItem item = new JMenuItem(controller.getPlotterWindows().get(i).getTitle());
				final int j=i;
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						if(selectedData[0] instanceof BioImpMeasurement){
							//add them separately
							for(int i=0; i<selectedData.length; i++)
							controller.getPlotterWindows().get(j).addMeasurement2( (BioImpMeasurement)selectedData[i] );
						}
						else if(selectedData[0] instanceof FrequencySpectrum){
							//add them separately
							for(int i=0; i<selectedData.length; i++){
								Signal s;
								// A Ctrl-click (18) plots phase in degrees against frequency with
								// the suffix "-Phase"; any other click plots magnitudes with
								// "-Amplitude".
								if(evt.getModifiers() == 18){
									s = new Signal(((FrequencySpectrum)selectedData[i]).getFrequencies(),
											((FrequencySpectrum)selectedData[i]).getPhaseDegrees());
									s.setName(((FrequencySpectrum)selectedData[i]).toString()+"-Phase");
								}
								else{
									s = new Signal(((FrequencySpectrum)selectedData[i]).getFrequencies(),
											((FrequencySpectrum)selectedData[i]).getMagnitudes());
									s.setName(((FrequencySpectrum)selectedData[i]).toString()+"-Amplitude");
								}
								controller.getPlotterWindows().get(j).showSignal(s);
							}
						}
						else if(selectedData[0] instanceof Signal){
							for(int i=0; i<selectedData.length; i++)
								controller.getPlotterWindows().get(j).showSignal( (Signal)selectedData[i] );
						}
				    }
				});
				newPlotterItem.add(item);
			}

			JMenuItem newWindowItem=new JMenuItem("open in new Window");
			newWindowItem.addActionListener(new ActionListener() {
				 public void actionPerformed(ActionEvent evt) {
					 // The item's own ActionEvent is passed, so its modifiers decide whether new
					 // real-spectrum windows are cleared.
					 openInNewWindow( controller, selectedData, evt);
				 }
			});

			
			JMenuItem writeToFileItem =new JMenuItem("save");
			writeToFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
			writeToFileItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// saveSelectedData reads the selection again from the device view's tree
					// instead of using selectedData.
					saveSelectedData(controller);
				}
			});

			if (selectedData[0] instanceof FrequencySpectrum) {
				JMenuItem nyquistSpectraItem = new JMenuItem("show Nyquist-Plot");
				nyquistSpectraItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// The Nyquist plot uses the tree's single selectedObject at click time,
						// with flag 24.
						Object userObj = dataTree.selectedObject();
						FrequencySpectrum spec = null;
						if (userObj instanceof FrequencySpectrum)
							spec = (FrequencySpectrum) userObj;
						if (spec == null)
							return;
						controller.showSpectrum(spec, 24);
					}
				});
				popupMenu1.add(nyquistSpectraItem);
			}
			
			JMenuItem writeToLeicesterFileItem =new JMenuItem("save Leicester");
			writeToLeicesterFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
			writeToLeicesterFileItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					controller.saveLeicesterFile();
				}
			});

			
			JMenu addGraphToTabItem=new JMenu("add new Graph in");
			if (controller.getPlotterWindows().size()==0)
				addGraphToTabItem.setEnabled(false);
			
			// add the ability to add a new Graph to a tab in a PlotterWindow and apply the selected data
			for(int i=0; i< controller.getPlotterWindows().size(); i++){
				
				// One submenu per window and one item per plotter. Windows without plotters are
				// disabled, and plotters that are not Plotter instances get no item.
				final PlotterWindow win=controller.getPlotterWindows().get(i);
				JMenu plotterItem= new JMenu(win.getTitle());
				if(win.getPlotters().size()==0)
					plotterItem.setEnabled(false);
			for(int j = 0; j< win.getPlotters().size(); j++){
				JMenuItem tabItem = new JMenuItem("Plotter #"+(j+1));
				tabItem.setActionCommand("addGraph "+i+" "+j );
				if( win.getPlotters().get(j) instanceof Plotter ){
					final Plotter p = (Plotter) win.getPlotters().get(j);
					
						tabItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {

								// Measurements go to the window's active plotter through
								// addMeasurementToActive; spectra and signals go to the chosen
								// plotter p.
								if(selectedData[0] instanceof BioImpMeasurement){
									//add them separately
									for(int i=0; i<selectedData.length; i++)
											win.addMeasurementToActive((BioImpMeasurement)selectedData[i]);
								}
								else if(selectedData[0] instanceof FrequencySpectrum){
									//add them separately
									for(int i=0; i<selectedData.length; i++){
										Signal s;
										if(evt.getModifiers() == 18){
											s = new Signal(((FrequencySpectrum)selectedData[i]).getFrequencies(),
													((FrequencySpectrum)selectedData[i]).getPhaseDegrees());
											s.setName(((FrequencySpectrum)selectedData[i]).toString()+"-Phase");
										}
										else{
											s = new Signal(((FrequencySpectrum)selectedData[i]).getFrequencies(),
													((FrequencySpectrum)selectedData[i]).getMagnitudes());
											s.setName(((FrequencySpectrum)selectedData[i]).toString()+"-Amplitude");
										}
										win.addSignalToPlotter(p, s );
									}
								}
								else if(selectedData[0] instanceof Signal){
									for(int i=0; i<selectedData.length; i++)
										win.addSignalToPlotter(p, (Signal)selectedData[i] );
								}
							}
						});
					plotterItem.add(tabItem);
				}
				
			}
			addGraphToTabItem.add(plotterItem);
			}
			

			JMenuItem item=new JMenuItem("show statistics panel");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					
					// Statistics cover only the first selected object; spectra are reduced to
					// magnitude against frequency.
					if(selectedData[0] instanceof BioImpMeasurement)
						controller.showStatistics( ((BioImpMeasurement)selectedData[0]).toSignal() );
					else if(selectedData[0] instanceof FrequencySpectrum){
						
						Signal s = new Signal(((FrequencySpectrum)selectedData[0]).getFrequencies(),
								((FrequencySpectrum)selectedData[0]).getMagnitudes());
						controller.showStatistics( s );
					}
					else if(selectedData[0] instanceof Signal)
						controller.showStatistics( (Signal)selectedData[0] );
						
				}
			});

			JMenuItem dataInfoItem =new JMenuItem("show Info");
			dataInfoItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					controller.showInfo();
				}
			});
			
			final JMenu showRelDiffMenu = new JMenu("show relative difference");
			
			JMenuItem showRelDiffAbsItem=new JMenuItem("abs");
			showRelDiffAbsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Comparison needs at least two objects, all of them spectra. compareSpectra's
					// boolean is true for a relative and false for an absolute difference; the
					// last argument is 1 for magnitude and 2 for phase.
					if(selectedData.length<2){
						JOptionPane.showMessageDialog(controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					FrequencySpectrum[] spec = new FrequencySpectrum[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof FrequencySpectrum)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							spec[i] = (FrequencySpectrum)selectedData[i];
					controller.compareSpectra(spec, true, 1);
				}
			});
			JMenuItem showRelDiffPhaseItem=new JMenuItem("phase");
			showRelDiffPhaseItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(selectedData.length<2){
						JOptionPane.showMessageDialog(controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					FrequencySpectrum[] spec = new FrequencySpectrum[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof FrequencySpectrum)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							spec[i] = (FrequencySpectrum)selectedData[i];
					controller.compareSpectra(spec, true, 2);
				}
			});
			showRelDiffMenu.add(showRelDiffAbsItem);
			showRelDiffMenu.add(showRelDiffPhaseItem);
			
			final JMenu showAbsDiffMenu = new JMenu("show absolute difference");
			JMenuItem showAbsDiffAbsItem=new JMenuItem("abs");
			showAbsDiffAbsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(selectedData.length<2){
						JOptionPane.showMessageDialog(controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					FrequencySpectrum[] spec = new FrequencySpectrum[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof FrequencySpectrum)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							spec[i] = (FrequencySpectrum)selectedData[i];
					controller.compareSpectra(spec, false, 1);
				}
			});
			JMenuItem showAbsDiffPhaseItem=new JMenuItem("phase");
			showAbsDiffPhaseItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(selectedData.length<2){
						JOptionPane.showMessageDialog(controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					FrequencySpectrum[] spec = new FrequencySpectrum[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof FrequencySpectrum)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							spec[i] = (FrequencySpectrum)selectedData[i];
					controller.compareSpectra(spec, false, 2);
				}
			});
			showAbsDiffMenu.add(showAbsDiffAbsItem);
			showAbsDiffMenu.add(showAbsDiffPhaseItem);
			
			final JMenuItem showAbsDiffMenuItem = new JMenuItem("show absolute difference");
			showAbsDiffMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The signal difference has no count check; it only requires that every
					// selected object be a Signal.
					Signal[] sigs = new Signal[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof Signal)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra or signals", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							sigs[i] = (Signal)selectedData[i];
					controller.showSignalDifference(sigs, false);
				}
			});
			final JMenuItem showRelDiffMenuItem = new JMenuItem("show relative difference");
			showRelDiffMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Signal[] sigs = new Signal[selectedData.length];
					for(int i=0; i<selectedData.length; i++)
						if(!(selectedData[i] instanceof Signal)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra or signals", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						else
							sigs[i] = (Signal)selectedData[i];
					controller.showSignalDifference(sigs, true);
				}
			});
			
			JMenu showDiffItem = new JMenu("show difference");
			if(selectedData[0] instanceof FrequencySpectrum){
				showDiffItem.add(showAbsDiffMenu);
				showDiffItem.add(showRelDiffMenu);
			}
			else if(selectedData[0] instanceof Signal){
				showDiffItem.add(showAbsDiffMenuItem);
				showDiffItem.add(showRelDiffMenuItem);
			}
			
			JMenuItem showSurfacePlotItem = new JMenuItem("show surfacePlot");
			showSurfacePlotItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					controller.showSurfacePlot();
				}
			});

			JMenuItem estimateInductance =new JMenuItem("estimate inductance");
			estimateInductance.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {		
					if( selectedData[0] instanceof FrequencySpectrum){	
						FrequencySpectrum spec = (FrequencySpectrum)selectedData[0];					
						JPanel panel = new JPanel(new GridLayout(0,2));
						panel.add(new JLabel("estimate inductance"));
						panel.add(new JLabel(spec.getName()));
						panel.add(new JLabel("freq. min.(Hz)"));
						panel.add(new JLabel("freq. max.(Hz)"));
						// The range defaults to the spectrum's first and last frequency, with the
						// last index taken from the phasor count.
						JTextField tfFreqMin = new JTextField(MathDspUtils.formatSiPrefix(spec.getFrequencies()[0],3));
						JTextField tfFreqMax = new JTextField(MathDspUtils.formatSiPrefix(spec.getFrequencies()[spec.phasors.length-1],3));
						panel.add(tfFreqMin);
						panel.add(tfFreqMax);
						
						int op = JOptionPane.showConfirmDialog(null, panel);
						
						if(op!=JOptionPane.OK_OPTION) return;
						
						double freqMin, freqMax;
						try{
							freqMin = MathDspUtils.parseSiNumber(tfFreqMin.getText()); 
							freqMax = MathDspUtils.parseSiNumber(tfFreqMax.getText());
						}catch(NumberFormatException ne){
							System.out.println(ne);
							return;
						}
		
						FrequencySpectrum zL = spec;
		
						// meanInductance evaluates the spectrum between freqMin and freqMax; its
						// value sets the fit curve and the caption.
						double L = ImpedanceCompensation.meanInductance(spec,freqMin,freqMax);
		
						Signal sigSpecAbs = new Signal(spec.getFrequencies(), spec.getAbsoluteValues(), spec.getName());
						Signal sigSpecPhase= new Signal(spec.getFrequencies(), spec.getPhases(), spec.getName());
						Signal sigSpecAbsZC = new Signal( zL.getFrequencies(), zL.getAbsoluteValues(), "ZL" );
						Signal sigSpecPhaseZC= new Signal( zL.getFrequencies(), zL.getPhases(), "ZL" );
						// The fit is an ideal inductor over 1001 log-spaced points, |Z| = 2πfL at
						// a phase of +90°. For example, L = 1 mH at 1 kHz gives about 6.28 Ω.
						final double[] freqFit = MathUtil.logspace(freqMin,freqMax,1001);
						final Signal sigFitAbs= new Signal(freqFit,MathUtil.scale(freqFit, 2*Math.PI*L), "inductance" );
						final Signal sigFitPhase= new Signal(freqFit,MathUtil.fill(90.,1001), "inductance" );

						// showSignal puts the magnitude into a plotter window, and the following
						// calls work on getPlotterWindows().lastElement(), so they depend on that
						// being the same window. After clearPlotter, the phase curves go into that
						// window on an x-log scale.
						controller.showSignal( sigSpecAbs );
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecAbsZC);
						controller.getPlotterWindows().lastElement().addSignal2(sigFitAbs);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
						
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption(
								"Inductance : "+MathDspUtils.formatSiPrefix(L,3)+" Henry");
						controller.getPlotterWindows().lastElement().clearPlotter();
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhase);
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhaseZC);
						controller.getPlotterWindows().lastElement().addSignal2(sigFitPhase);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
					}
				}
			});

			
			JMenuItem estimateCapacitance =new JMenuItem("estimate capacitance");
			estimateCapacitance.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {		
					if( selectedData[0] instanceof FrequencySpectrum){	
						FrequencySpectrum spec = (FrequencySpectrum)selectedData[0];					
						JPanel panel = new JPanel(new GridLayout(0,2));
						panel.add(new JLabel("estimate capacitance"));
						panel.add(new JLabel(spec.getName()));
						panel.add(new JLabel("freq. min.(Hz)"));
						panel.add(new JLabel("freq. max.(Hz)"));
						JTextField tfFreqMin = new JTextField(MathDspUtils.formatSiPrefix(spec.getFrequencies()[0],3));
						JTextField tfFreqMax = new JTextField(MathDspUtils.formatSiPrefix(spec.getFrequencies()[spec.phasors.length-1],3));
						panel.add(tfFreqMin);
						panel.add(tfFreqMax);
						int op = JOptionPane.showConfirmDialog(null, panel);
						if(op!=JOptionPane.OK_OPTION) return;
						
						double freqMin, freqMax;
						try{
							freqMin = MathDspUtils.parseSiNumber(tfFreqMin.getText()); 
							freqMax = MathDspUtils.parseSiNumber(tfFreqMax.getText());
						}catch(NumberFormatException ne){
							System.out.println(ne);
							return;
						}
		
						FrequencySpectrum zC = spec;
		
						double C = ImpedanceCompensation.meanCapacitance(spec,freqMin,freqMax);
		
						Signal sigSpecAbs = new Signal(spec.getFrequencies(), spec.getAbsoluteValues(), spec.getName());
						Signal sigSpecPhase= new Signal(spec.getFrequencies(), spec.getPhases(), spec.getName());
						Signal sigSpecAbsZC = new Signal( zC.getFrequencies(), zC.getAbsoluteValues(), "ZC" );
						Signal sigSpecPhaseZC= new Signal( zC.getFrequencies(), zC.getPhases(), "ZC" );
						final double[] freqFit = MathUtil.logspace(freqMin,freqMax,1001);
						// The fit is an ideal capacitor, |Z| = 1/(2πfC): the constant 1/(2πC) is
						// filled into the array and then divided by each frequency. For example, C
						// = 1 µF at 1 kHz gives about 159 Ω, at a phase of -90°.
						final Signal sigFitAbs= new Signal(freqFit,MathUtil.divide(MathUtil.fill(1/(2*Math.PI*C),1001),freqFit), "capacitance" );
						final Signal sigFitPhase= new Signal(freqFit,MathUtil.fill(-90.,1001), "capacitance" );
		
						controller.showSignal( sigSpecAbs );
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecAbsZC);
						controller.getPlotterWindows().lastElement().addSignal2(sigFitAbs);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption(
								"Capacitance : "+MathDspUtils.formatSiPrefix(C,3)+" Farad");
						controller.getPlotterWindows().lastElement().clearPlotter();
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhase);
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhaseZC);
						controller.getPlotterWindows().lastElement().addSignal2(sigFitPhase);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
					}
				}
			});
			
			
			JMenuItem divideSpectrum =new JMenuItem("divide spectra");
			divideSpectrum.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {		
					// Both objects must be spectra. The result's name joins the two display names
					// with "/", while the plot labels use the first sub-channel names.
					if( selectedData[0] instanceof FrequencySpectrum && selectedData[1] instanceof FrequencySpectrum ){	
						
						String name0 = ((FrequencySpectrum)selectedData[0]).getSubChannels()[0];
						String name1 = ((FrequencySpectrum)selectedData[1]).getSubChannels()[0];
						FrequencySpectrum spec = FrequencySpectrum.divide(((FrequencySpectrum)selectedData[0]),((FrequencySpectrum)selectedData[1]));
				
						spec.setName(((FrequencySpectrum)selectedData[0]).getDisplayName()+"/"+((FrequencySpectrum)selectedData[1]).getDisplayName());
						
						Signal sigSpecAbs = new Signal(spec.getFrequencies(), spec.getAbsoluteValues(), name0+"/"+name1);
						Signal sigSpecPhase = new Signal(spec.getFrequencies(), spec.getPhases(), name0+"/"+name1);
						
						controller.showSignal( sigSpecAbs );
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption(spec.getName());
						controller.getPlotterWindows().lastElement().clearPlotter();
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhase);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption("Phase");
					}
				 }
			});
			
			JMenuItem multiplySpectrum =new JMenuItem("multiply spectra");
			multiplySpectrum.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {		
					if( selectedData[0] instanceof FrequencySpectrum && selectedData[1] instanceof FrequencySpectrum ){
						
						String name0 = ((FrequencySpectrum)selectedData[0]).getSubChannels()[0];
						String name1 = ((FrequencySpectrum)selectedData[1]).getSubChannels()[0];
						// multiply is an instance method on the first spectrum, where divide is
						// static; the name and plot flow match the divide item.
						FrequencySpectrum spec = ((FrequencySpectrum)selectedData[0]).multiply((FrequencySpectrum)selectedData[1]);
						
						spec.setName(((FrequencySpectrum)selectedData[0]).getDisplayName()+"*"+((FrequencySpectrum)selectedData[1]).getDisplayName());				
						
						
						Signal sigSpecAbs = new Signal(spec.getFrequencies(), spec.getAbsoluteValues(), name0+"*"+name1);
						Signal sigSpecPhase = new Signal(spec.getFrequencies(), spec.getPhases(), name0+"*"+name1);
						
						controller.showSignal( sigSpecAbs );
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.doppelLog);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption(name0+"*"+name1);
						controller.getPlotterWindows().lastElement().clearPlotter();
						controller.getPlotterWindows().lastElement().addSignal2(sigSpecPhase);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCoordinateSystem(BasePlotter.CoordinateSystem.xLog);
						((Plotter)controller.getPlotterWindows().lastElement().getActivePlotter()).setCaption("Phase");
					}
				}
			});
			

			JMenuItem renameItem =new JMenuItem("rename");
			renameItem.setAccelerator(KeyStroke.getKeyStroke("F2"));
			renameItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dataTree.renameSelected();
				}
			});
			
			JMenuItem showKineticItem =new JMenuItem("show kinetic");
			showKineticItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					controller.showKinetic();
				}
			});

			// Stitching needs at least two objects, all of them spectra, before it hands them to
			// the controller.
			JMenuItem stitchingSpectraItem =new JMenuItem("stitching");
			stitchingSpectraItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Object[] objects=selectedData;
					if(objects.length<2){
						JOptionPane.showMessageDialog(controller.getMainWindow(), "Function needs at least two Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					FrequencySpectrum[] spec = new FrequencySpectrum[objects.length];
					for(int i=0; i<objects.length; i++)
						if(!(objects[i] instanceof FrequencySpectrum)){
							JOptionPane.showMessageDialog(controller.getMainWindow(), "Function is only applicable for Frequencyspectra", "Data-Error", JOptionPane.ERROR_MESSAGE);
							return;
						}else
							spec[i] = (FrequencySpectrum)objects[i];
					controller.showStitchedSpectrum(spec);
				}
			});
			
			
			// The menu is assembled by type. Signals get only the core items and the difference
			// submenu stays empty for them. Measurements and spectra get analysis items, and in
			// advanced mode the estimate items, plus divide and multiply when exactly two are
			// selected.
			popupMenu1.add(newWindowItem);
			popupMenu1.add(newPlotterItem);
			popupMenu1.add(addGraphToTabItem);			// submenu "add new Graph in" => to PlotterWindow
			popupMenu1.add(item);
			if(controller.advancedMode && !(selectedData[0] instanceof Signal) ){
				popupMenu1.add(estimateInductance);
				popupMenu1.add(estimateCapacitance);
				
				if(selectedData.length==2){
					popupMenu1.add(divideSpectrum);
					popupMenu1.add(multiplySpectrum);
				}
			}
			if(!(selectedData[0] instanceof Signal)){
			popupMenu1.add(showDiffItem);
			popupMenu1.add(showKineticItem);
			popupMenu1.add(stitchingSpectraItem);
			popupMenu1.add(showSurfacePlotItem);
			popupMenu1.add(dataInfoItem);
			}
			
			popupMenu1.add(renameItem);	
			popupMenu1.add(writeToFileItem);
			// The Leicester export is offered only when the first selection is a spectrum.
			if(selectedData[0] instanceof FrequencySpectrum)
				popupMenu1.add(writeToLeicesterFileItem);
			popupMenu1.add(delete);			
			popupMenu1.show(evt.getComponent(), evt.getX(), evt.getY());
			
	}
	
	// saves the selected data tree nodes into files chosen by the user
	public static void saveSelectedData(final MainController controller){
		// Works from the device view's current selection. It first decides whether setups are
		// saved with their sub-data, then picks the chooser type and filters, then either hands
		// everything to controller.saveData or saves node by node. In node-by-node mode, spectra
		// bound for one file are collected and written after the loop.
		DefaultMutableTreeNode[] selNodes = controller.getMainWindow().getDeviceView().getData().selectedNodes();
		if(selNodes==null){
			JOptionPane.showMessageDialog(controller.getMainWindow(), "No Data selected.", "", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		int op;
		// The sub-data question appears only when a setup-like node is selected and the first node
		// has children. Option 0 includes sub-data, 1 saves only the selection, and 2 or closing
		// the dialog (-1) aborts.
		if(containsSetup(selNodes) && selNodes[0].getChildCount()>0){
			Object[] options = {"include sub-data", "only selected", "cancel"};
			String message = "<html>Data saving option:<br><br>\t <strong>" + options[0]
					+ "</strong> to save the selected data including sub-data<br>\t <strong>" + options[1]
					+ "</strong> to only save selected data into one location<br>\t <strong>" + options[2]
					+ "</strong> to abort</html>";
			JLabel label = new JLabel(message);
			op = JOptionPane.showOptionDialog(controller.getMainWindow(), label, "Save Data",
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		}else
			op = 1;
		
		boolean saveAsSetup;
		if(op==0)
			saveAsSetup = true;
		else if(op==1)
			saveAsSetup = false;
		else
			return;
		
		// A setup with nothing to include, or the choice "only selected", is handled entirely by
		// controller.saveSetup.
		if(containsSetup(selNodes) && (selNodes[0].getChildCount()==0 || !saveAsSetup)){
			controller.saveSetup();
			return;
		}
		
		DalreroFileChooser.FileType chooserType;
		// The first matching test decides the chooser type. Mixed content saved with sub-data gets
		// a folder chooser; a Spectrum chooser needs a non-experiment node and no
		// OrganoPlateDevice whose contact board type is 64.
		if(saveAsSetup && hasMixedTypes(selNodes))
			chooserType = DalreroFileChooser.FileType.Folder;
		else if(selNodes[0].getUserObject() instanceof Signal)
			chooserType = DalreroFileChooser.FileType.Signal;
		else if(selNodes[0].getUserObject() instanceof FrequencySpectrum
				&& ((FrequencySpectrum)selNodes[0].getUserObject()).getChannelName().equals("TVIS"))
			chooserType = DalreroFileChooser.FileType.Dat;
		else if(containsSetup(selNodes))
			chooserType = DalreroFileChooser.FileType.SetUp;
		else if(!saveAsSetup && !(selNodes[0].getUserObject() instanceof MeasurementSetupExperiment)
				&& (controller.getConnection()==null
						|| !(controller.getConnection().getHandler() instanceof OrganoPlateDevice)
						|| ((OrganoPlateDevice)controller.getConnection().getHandler()).getTypeContactBoard()!=64))
			chooserType = DalreroFileChooser.FileType.Spectrum;
		else
			chooserType = DalreroFileChooser.FileType.Folder;
		
		DalreroFileChooser chooser = new DalreroFileChooser(controller.getMainWindow(), chooserType, DalreroFileChooser.DialogMode.SAVE);
		
		// The filter set through setFileFilter is preselected. Dat or TVIS spectra default to
		// .dat, other spectra to .spec, and Excel is offered for both.
		if(areAllSpectra(selNodes)){
			chooser.resetChoosableFileFilters();
			if(!((FrequencySpectrum)selNodes[0].getUserObject()).isDatFile()
					&& (controller.getConnection()==null || controller.getConnection().getHandler()==null
							|| !(controller.getConnection().getHandler() instanceof TvisDevice))){
				chooser.setFileFilter(new SpecFileFilter());
				chooser.addChoosableFileFilter(new SpectrumDataFileFilter());
				chooser.addChoosableFileFilter(new ExcelFileFilter());
			}else{
				chooser.setFileFilter(new SpectrumDataFileFilter());
				chooser.addChoosableFileFilter(new SpecFileFilter());
				chooser.addChoosableFileFilter(new ExcelFileFilter());
			}
		}else if(areAllSignals(selNodes)){
			chooser.resetChoosableFileFilters();
			chooser.setFileFilter(new SignalFileFilter());
		}else if(areAllMatrices(selNodes)){
			chooser.resetChoosableFileFilters();
			chooser.setFileFilter(new MatrixFileFilter());
		}else if(areAllMeasurements(selNodes)){
			chooser.resetChoosableFileFilters();
			chooser.setFileFilter(new MeasFileFilter());
		}
		
		if(!chooser.confirmSelection())
			return;
		
		// The chosen directory is stored on the controller as lastDirectory.
		controller.lastDirectory = chooser.getCurrentDirectory().toString();
		File file = chooser.getSelectedFile();
		FileFilter fileFilter = chooser.getFileFilter();
		
		// With sub-data included, the controller saves everything under the chosen path using the
		// chosen filter.
		if(saveAsSetup){
			controller.saveData(file.toString(), fileFilter);
			return;
		}
		
		boolean saveInSingleFile = true;
		// The single-or-separate question arises only for several nodes with the .spec or .dat
		// filter; otherwise saveInSingleFile stays true.
		if(selNodes.length>1 && (fileFilter instanceof SpecFileFilter || fileFilter instanceof SpectrumDataFileFilter)){
			String[] options = {"single file", "separate files", "cancel"};
			int saveOption = JOptionPane.showOptionDialog(controller.getMainWindow(),
					"Save selected spectra per channel into a single file or into separate files", "Save Option",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			if(saveOption==0)
				saveInSingleFile = true;
			else if(saveOption==1)
				saveInSingleFile = false;
			else
				return;
		}
		
		// specs collects spectra for the single-file write after the loop; in separate-file mode
		// it is replaced for each spectrum.
		Vector<FrequencySpectrum> specs = new Vector<FrequencySpectrum>();
		for(int i=0; i<selNodes.length; i++){
			DefaultMutableTreeNode node = selNodes[i];
			// Setup nodes are saved by their concrete type. MeasurementSetupECX2_32 writes itself
			// to a non-clashing file name.
			if(containsSetup(new DefaultMutableTreeNode[]{node})){
				if(selNodes[i].getUserObject() instanceof MeasurementSetup2)
					controller.saveSetup(file.toString(), (MeasurementSetup2)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof MeasurementSetup3)
					controller.saveSetup(file.toString(), (MeasurementSetup3)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof PgStatSetup)
					controller.saveSetup(file.toString(), (PgStatSetup)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof MeasurementSetupCollection)
					controller.saveSetup(file.toString(), (MeasurementSetupCollection)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof MeasurementSetup4)
					controller.saveSetup(file.toString(), (MeasurementSetup4)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof MeasurementSetupECX2_32)
					((MeasurementSetupECX2_32)selNodes[i].getUserObject()).saveToFile(new File(getUniqueFileName(file)));
				else if(selNodes[i].getUserObject() instanceof MeasurementSetupExperiment)
					controller.saveSetup(file.toString(), (MeasurementSetupExperiment)selNodes[i].getUserObject());
				else if(selNodes[i].getUserObject() instanceof MeasurementSetup5)
					controller.saveSetup(file.toString(), (MeasurementSetup5)selNodes[i].getUserObject());
			}else if(fileFilter instanceof SpecFileFilter && selNodes[i].getUserObject() instanceof FrequencySpectrum){
				// The chosen extension is replaced by the type's own; for example, D:\runs\a.txt
				// becomes D:\runs\a.spec. The name must contain a dot, since lastIndexOf would
				// return -1 and substring would throw. file keeps the new extension for the nodes
				// that follow.
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".spec");
				if(!saveInSingleFile){
					specs = new Vector<FrequencySpectrum>();
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
					saveSpectraInOneFile(controller, specs, getUniqueFileName(file));
				}else
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
			}else if(fileFilter instanceof SpectrumDataFileFilter && selNodes[i].getUserObject() instanceof FrequencySpectrum){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".dat");
				if(!saveInSingleFile){
					specs = new Vector<FrequencySpectrum>();
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
					controller.saveSpectra(specs, getUniqueFileName(file), file, null, false);
				}else
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
			}else if(fileFilter instanceof ExcelFileFilter && selNodes[i].getUserObject() instanceof FrequencySpectrum){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".xls");
				specs = new Vector<FrequencySpectrum>();
				specs.add((FrequencySpectrum)selNodes[i].getUserObject());
				// Each Excel export gets a one-element array holding just this node's spectrum.
				FrequencySpectrum[] avgSpecs = new FrequencySpectrum[specs.size()];
				for(int j=0; j<avgSpecs.length; j++)
					avgSpecs[j] = specs.get(0);
				saveSpectraToExcel(controller, file.toString(), avgSpecs);
			}else if(selNodes[i].getUserObject() instanceof EitData){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".eit");
				((EitData)selNodes[i].getUserObject()).save(getUniqueFileName(file));
			}else if(selNodes[i].getUserObject() instanceof Signal){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".sig");
				((Signal)selNodes[i].getUserObject()).saveToFile(getUniqueFileName(file));
			}else if(selNodes[i].getUserObject() instanceof Matrix){
				Matrix loadedMat = (Matrix)selNodes[i].getUserObject();
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".mat");
				loadedMat.save(getUniqueFileName(file), true, false, true);
			}else if(selNodes[i].getUserObject() instanceof BioImpMeasurement){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".meas");
				((BioImpMeasurement)selNodes[i].getUserObject()).save(new File(getUniqueFileName(file)), null);
			}else if(controller.getConnection()!=null && controller.getConnection().getHandler() instanceof TvisDevice){
				specs.add((FrequencySpectrum)selNodes[i].getUserObject());
				saveInSingleFile = true;
			}else if(selNodes[i].getUserObject() instanceof FrequencySpectrum){
				String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
				file = new File(file.toString().substring(0, file.toString().length()-fileType.length())+".spec");
				if(!saveInSingleFile){
					specs = new Vector<FrequencySpectrum>();
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
					saveSpectraInOneFile(controller, specs, getUniqueFileName(file));
				}else
					specs.add((FrequencySpectrum)selNodes[i].getUserObject());
			}
		}
		
		// The first node's type and the filter pick the writer: .spec goes to
		// saveSpectraInOneFile, which needs one shared frequency base, while .dat and TVIS data go
		// to controller.saveSpectra.
		if(saveInSingleFile){
			if(fileFilter instanceof SpecFileFilter && selNodes[0].getUserObject() instanceof FrequencySpectrum){
				saveSpectraInOneFile(controller, specs, getUniqueFileName(file));
				return;
			}
			if(fileFilter instanceof SpectrumDataFileFilter && selNodes[0].getUserObject() instanceof FrequencySpectrum){
				controller.saveSpectra(specs, getUniqueFileName(file), file, null, false);
				return;
			}
			if(controller.getConnection()!=null && controller.getConnection().getHandler() instanceof TvisDevice){
				controller.saveSpectra(specs, getUniqueFileName(file), file, null, false);
				return;
			}
			// Excel workbooks are written above, one per spectrum.
			if(selNodes[0].getUserObject() instanceof FrequencySpectrum && !(fileFilter instanceof ExcelFileFilter))
				controller.saveSpectra(specs, getUniqueFileName(file), file, null, false);
		}
	}
	
	/**
	 * Like areAllSignals, areAllMatrices and areAllMeasurements below, this returns true for an
	 * empty array, and false as soon as one node's user object has another type.
	 */
	private static boolean areAllSpectra(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++)
			if(!(selNodes[i].getUserObject() instanceof FrequencySpectrum))
				return false;
		return true;
	}
	
	private static boolean areAllSignals(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++)
			if(!(selNodes[i].getUserObject() instanceof Signal))
				return false;
		return true;
	}
	
	private static boolean areAllMatrices(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++)
			if(!(selNodes[i].getUserObject() instanceof Matrix))
				return false;
		return true;
	}
	
	private static boolean areAllMeasurements(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++)
			if(!(selNodes[i].getUserObject() instanceof BioImpMeasurement))
				return false;
		return true;
	}
	
	// true if any node holds a setup, a folder name or is the root
	private static boolean containsSetup(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++){
			// The tests use instanceof, so subclasses of the listed setup types count as well, and
			// so do String label nodes and the root.
			if(selNodes[i].getUserObject() instanceof MeasurementSetup3 || selNodes[i].getUserObject() instanceof MeasurementSetup2
					|| selNodes[i].getUserObject() instanceof MeasurementSetup5 || selNodes[i].getUserObject() instanceof MeasurementSetup_FrequencySweep
					|| selNodes[i].getUserObject() instanceof MeasurementSetup_Epix
					|| selNodes[i].getUserObject() instanceof MeasurementSetup4
					|| selNodes[i].getUserObject() instanceof String
					|| selNodes[i].getUserObject() instanceof PgStatSetup
					|| selNodes[i].getUserObject() instanceof MeasurementSetupCollection
					|| selNodes[i].getUserObject() instanceof MeasurementSetupExperiment || selNodes[i].isRoot())
				return true;
		}
		return false;
	}
	
	private static boolean hasMixedTypes(DefaultMutableTreeNode[] selNodes){
		for(int i=0; i<selNodes.length; i++){
			// Compares exact runtime classes with getClass, so a subclass of the first node's type
			// counts as a different type.
			if(i>0 && !selNodes[i].getUserObject().getClass().equals(selNodes[0].getUserObject().getClass()))
				return true;
			for(int j=0; j<selNodes[i].getChildCount(); j++)
				if(!selNodes[i].getChildAt(j).getClass().equals(selNodes[0].getUserObject().getClass()))
					return true;
		}
		return false;
	}
	
	// appends "_<n>" to the file name until no file with that name exists
	private static String getUniqueFileName(File file){
		// Repeated extensions are stripped first; for example, data.spec.spec becomes data. If
		// data.spec exists, data_1.spec is tried, then data_2.spec, until a free name is found.
		// The name must contain a dot.
		int extension = 1;
		String fileType = file.toString().substring(file.toString().lastIndexOf("."), file.toString().length());
		while(file.toString().endsWith(fileType))
			file = new File(file.toString().substring(0, file.toString().length()-fileType.length()));
		File tmpFile = new File(file.toString());
		while(new File(tmpFile.toString()+fileType).exists())
			tmpFile = new File(file.toString()+"_"+extension++);
		return tmpFile.toString()+fileType;
	}
	
	/**
	 * Writes all spectra to one file only if their frequency arrays are exactly equal, in length
	 * and in every double. Otherwise an error dialog appears and nothing is written. specs must
	 * not be empty, since element 0 is read.
	 */
	private static void saveSpectraInOneFile(final MainController controller, Vector<FrequencySpectrum> specs, String fileName){
		FrequencySpectrum[] specsToSave = new FrequencySpectrum[specs.size()];
		for(int i=0; i<specsToSave.length; i++)
			specsToSave[i] = specs.get(i);
		
		double[] freq = specsToSave[0].getFrequencies();
		for(int i=0; i<specsToSave.length; i++){
			if(!Arrays.equals(freq, specsToSave[i].getFrequencies())){
				JOptionPane.showMessageDialog(controller.getMainWindow(),
						"Frequencybase of selected spectra does not match.\nTo save spectra into one file, please select only spectra with the same frequencybase",
						"Save Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		FrequencySpectrum.writeSpectra(fileName, specsToSave);
	}
	
	/**
	 * The chart fields are set only by the constructor; none of the static methods use them.
	 */
	private LineChart<Number, Number> chart = null;
	private LineChart<Number, Number> secondChart = null;
	private StringConverter<Number> timeAxisConverter;
	
	  public LineChart<Number, Number> getChart() {
		  return chart;
	  }
	  public LineChart<Number, Number> getSecondChart() {
		  return secondChart;
	  }

	  /**
	   * Sets the same label on both charts, so the instance must have been built through the
	   * constructor.
	   */
	  public void setYAxisLabel(String axisLabel) {
		  chart.getYAxis().setLabel(axisLabel);
		  secondChart.getYAxis().setLabel(axisLabel);
	  }
	  
	  /**
	   * Builds two line charts with identical settings but separate axis objects, because a JavaFX
	   * axis is a node and can belong to only one chart.
	   */
	  public DataTreeActions(StringConverter<Number> timeAxisConverter) {
		  this.timeAxisConverter= timeAxisConverter;
			NumberAxis xAxis = new NumberAxis();
			NumberAxis yAxis = new NumberAxis();

			yAxis.setMinorTickVisible(false);
			// The converter turns the numeric x values into tick label text for the time axis.
			xAxis.setTickLabelFormatter     (timeAxisConverter);
			yAxis.setLabel("TEER (Ohm*cm2)");
			chart = new LineChart<Number, Number>(xAxis, yAxis);
			// Without forcing zero, the axis range fits the data; values from 500 to 600 are not
			// stretched down to 0.
			xAxis.setForceZeroInRange(false);
			
			// The style class lets the application's CSS target both charts.
			chart.getStyleClass().add("lineChartDataPreview");
			xAxis.setForceZeroInRange(false);
			yAxis.setForceZeroInRange(false);

			// With animation off, data changes redraw immediately instead of being animated.
			chart.setAnimated(false);
			
			xAxis = new NumberAxis();
			yAxis = new NumberAxis();

			yAxis.setMinorTickVisible(false);
			xAxis.setTickLabelFormatter     (timeAxisConverter);
			yAxis.setLabel("TEER (Ohm*cm2)");
			secondChart = new LineChart<Number, Number>(xAxis, yAxis);
			xAxis.setForceZeroInRange(false);
			
			secondChart.getStyleClass().add("lineChartDataPreview");
			xAxis.setForceZeroInRange(false);
			yAxis.setForceZeroInRange(false);
		}

}
