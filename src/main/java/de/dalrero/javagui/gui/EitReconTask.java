/*
 * Runs the stored-data reconstruction on a background thread for the tree nodes passed in by
 * EitButtonListener. It shows the first node's EitData in the analyzer, applies the selected
 * channel group to the reference data, refreshes the channel groups and creates a plotter. Imaging
 * modes 0 and 2 also need reference data whose injection pattern is accepted. A single node is
 * then drawn against the reference, while several nodes go to the plotter together.
 */
package de.dalrero.javagui.gui;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import de.dalrero.mathdsp.mathdsp.datatypes.EitData;

final class EitReconTask implements Runnable {

	/**
	 * The selected nodes; EitButtonListener has already checked that the first holds EitData
	 * before starting this task.
	 */
	private DefaultMutableTreeNode objs[];
	
	/**
	 * Reached through owner.window for the controller, the selected channel group and the analyzer
	 * window.
	 */
	private EitButtonListener owner;
	
	EitReconTask(EitButtonListener parent, DefaultMutableTreeNode nodes[]) {
		owner=parent;
		this.objs=nodes;
	}

	@Override
	public final void run() {

		EitData eitData = null;
		EitData eitDataRef;
		EITImagePlotter image;

		owner.window.eitController.showInAnalyzer((EitData) objs[0].getUserObject());

		eitDataRef = owner.window.eitController.applyGroupToReference(owner.window.selectedChannelGroup);
		owner.window.refreshChannelGroups();

		eitData=(EitData)objs[0].getUserObject();

		if(eitData.getInjectionPatternIndex()!=0 && 
				(owner.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Circle16
					|| owner.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Rectangle16)){

			JOptionPane.showMessageDialog(null,"EIT reconstruction is supported only for adjacent current injection pattern.");
			return;
		}


		image = owner.window.eitController.analyzerWindow.createPlotter(eitData, eitDataRef);

		// these imaging modes need reference data
		if(image.imagingMode==0||image.imagingMode==2){
			// Without a reference, the plotter that was just created is closed before returning.
			if(eitDataRef == null){
				JOptionPane.showMessageDialog(null,"Please set a reference data.");
				image.close();
				return;
			}
			if(eitDataRef.getInjectionPatternIndex()!=0 && 
					(owner.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Circle16
						|| owner.window.eitController.analyzerWindow.getDomain()==EitDataAnalyzerWindow.ImagingDomain.Rectangle16)){

				JOptionPane.showMessageDialog(null,"EIT reconstruction is supported only for " +
						"adjacent current injection pattern (reference data).");
				return;
			}


		}
		
		// With several nodes every one must hold EitData; datas keeps the selection order, and a
		// single non-EitData node ends the task without updating the plotter.
		if(objs.length>1){
			EitData datas[]=new EitData[objs.length];
			for(int i=0;i<objs.length;i++){
				if(objs[i].getUserObject() instanceof EitData){
					datas[i]=(EitData)objs[i].getUserObject();
				}else{
					return;
				}
			}
			owner.window.eitController.analyzerWindow.updatePlotter(image, datas);

		}else{
		owner.window.eitController.analyzerWindow.updatePlotterImage(image, eitData, eitDataRef);
		}
	}

}
