/*
 * Starts an EIT image reconstruction when its button is pressed, using either live or stored data.
 * If the device view's toggle button is selected, it applies the window's selected channel group
 * to the pending and reference data, opens a plotter at once and adds it to the window's plotters
 * list. Otherwise it takes the nodes selected in the device view's data tree. If the first of them
 * holds EitData, it hands them all to an EitReconTask on a new thread.
 */
package de.dalrero.javagui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.mathdsp.mathdsp.datatypes.EitData;

final class EitButtonListener implements ActionListener {

	final EitDataAnalyzerWindow window;
	
	EitButtonListener(EitDataAnalyzerWindow window) {
		this.window=window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
        
		EitData eitData;
		EitData eitDataRef;
		EITImagePlotter image;

		/****************** ON LINE MEASUREMENT **********************************************/
		AbstractMeasurePanel measPanel=this.window.imagingController.getMainWindow().getDeviceView(); 

		if(measPanel.getToggleButton()!=null && measPanel.getToggleButton().isSelected()){

			eitData=this.window.eitController.applyGroupToPending(this.window.selectedChannelGroup);

			eitDataRef = this.window.eitController.applyGroupToReference(this.window.selectedChannelGroup);

			// Only injection pattern index 0, which the message calls adjacent injection, passes
			// on the Circle16 and Rectangle16 domains; other domains skip this check.
			if(eitData.getInjectionPatternIndex()!=0 && 
					(this.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Circle16
						|| this.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Rectangle16)){

				JOptionPane.showMessageDialog(null,"EIT reconstruction is supported only for adjacent current injection pattern.");
				return;
			}

			image = this.window.createPlotter(eitData, eitDataRef);

			this.window.plotters.add(image);
			
			return;
		}

		//Select an EIT data
		DefaultMutableTreeNode[] objs = measPanel.getData().selectedNodes();
		
		if(objs == null){
			JOptionPane.showMessageDialog(null,"Select an EIT data or start measurement.");
			return;
		}

		// Only the first node's type is checked here; EitReconTask checks the others when several
		// are selected.
		if(objs[0].getUserObject() instanceof EitData){
			Thread t = new Thread(new EitReconTask(this,objs));
			t.start();
		}else{
			JOptionPane.showMessageDialog(null,"Select an EIT data or start measurement.");
			return;
		}

	}

}
