/*
 * Builds and fills an EIT image plotter from the listener's selection on a separate thread. It
 * refreshes the analyzer's frequency choices and derives a reference from the selected channel
 * group. Data using a non-adjacent injection pattern is rejected on the 16-electrode circle and
 * rectangle domains. A plotter is then created, imaging modes 0 and 2 are checked for a reference,
 * and the plotter is updated with either every selected item or only the first one.
 */
package de.dalrero.javagui.menu;

import de.dalrero.javagui.gui.EITImagePlotter;
import de.dalrero.javagui.gui.EitDataAnalyzerWindow;
import de.dalrero.mathdsp.mathdsp.datatypes.EitData;

import javax.swing.JOptionPane;

final class EitReconstructRunnable implements Runnable
{
	private EitReconstructListener outer;
	
	EitReconstructRunnable(EitReconstructListener outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		EITImagePlotter eitImagePlotter=null;
		
		outer.eiTController.analyzerWindow.updateFrequencyChoices(outer.eitData);

		// get reference spectrum
		EitData ref = outer.eiTController.applyGroupToReference(outer.eiTController.analyzerWindow.getSelectedChannelGroup());
		
		
		// get (first) voltage spectrum
		EitData eitData = (EitData) outer.selectedData[0];
		
		//Check if is using Adjacent pattern
		if(eitData.getInjectionPatternIndex() != 0){
			if (  
				outer.eiTController.analyzerWindow.getDomain() ==  EitDataAnalyzerWindow.ImagingDomain.Circle16 ||
				outer.eiTController.analyzerWindow.getDomain() ==  EitDataAnalyzerWindow.ImagingDomain.Rectangle16 
			){
				JOptionPane.showMessageDialog(null,
			    		"EIT reconstruction is supported only for adjacent current injection pattern.");
				return;
			}
		}
		
		eitImagePlotter = outer.eiTController.analyzerWindow.createPlotter(eitData, ref);
		
		// imaging modes 0 and 2 need reference data
		if(eitImagePlotter.imagingMode == 0  || eitImagePlotter.imagingMode == 2)
		{
			if(ref == null){
				JOptionPane.showMessageDialog(null,
						"Please set a reference data.");
				eitImagePlotter.close();
				return;			
			}
			else{			
				//Check if is using Adjacent pattern
				if(ref.getInjectionPatternIndex() != 0){
					if (  
						outer.eiTController.analyzerWindow.getDomain() ==  EitDataAnalyzerWindow.ImagingDomain.Circle16 ||
						outer.eiTController.analyzerWindow.getDomain() ==  EitDataAnalyzerWindow.ImagingDomain.Rectangle16 
					){
						JOptionPane.showMessageDialog(null,
								"EIT reconstruction is supported only for adjacent current injection pattern (reference data).");
						return;
					}
				}
			
			
			}
		}
		
		// With several items, any non-EitData item ends the run with no update and no message. A
		// single item is plotted against ref, which may be null outside modes 0 and 2.
		if(outer.selectedData.length >1)
		{
			EitData[] eitDataArray = new EitData[outer.selectedData.length];
			for(int i=0; i<outer.selectedData.length; i++)
			{
				if(outer.selectedData[i] instanceof EitData) eitDataArray[i] = (EitData) outer.selectedData[i];
				else
				{
					return;
				}
			}
			
			outer.eiTController.analyzerWindow.updatePlotter(eitImagePlotter, eitDataArray);
		}
		else
		{
			outer.eiTController.analyzerWindow.updatePlotterImage(eitImagePlotter, eitData, ref);
		}
	}
}
