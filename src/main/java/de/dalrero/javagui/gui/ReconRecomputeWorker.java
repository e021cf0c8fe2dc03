/*
 * Recomputes the window's reconRect in the background by asking reconMatrix for its inverse at the
 * given regularization parameter; when reconMatrix is null, the previous reconRect stays and only
 * a message is printed.
 */
package de.dalrero.javagui.gui;

import javax.swing.SwingWorker;

final class ReconRecomputeWorker extends SwingWorker{

	private double regulParameter;
	private EitDataAnalyzerWindow window;
	
	ReconRecomputeWorker(EitDataAnalyzerWindow window, double val){
		this.window=window;
		regulParameter=val;
	}
	
	@Override
	public final void done() {
		System.out.println("Recomputation of Recon is completed");
	}

	@Override
	public final Object doInBackground() throws Exception {
		System.out.println("Recomputation of Recon is started");
		if(window.reconMatrix!=null){
			 window. reconRect=window.reconMatrix.computeInverse(regulParameter);
		}else{
			System.out.println("sensitivitySVD is null");
		}
		return null;
	}

}
