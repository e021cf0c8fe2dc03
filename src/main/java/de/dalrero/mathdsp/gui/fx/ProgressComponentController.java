package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

/**
 * Controller class to display a progress bar with some text showing what's happening. 
 *
 */
public class ProgressComponentController extends BorderPane{

	//FXML Components
	@FXML ProgressBar pbProgress;
	@FXML private TextField tfProgressText;
	
	/**
	 * Stored in the 0..1 scale of ProgressBar, while callers pass percent (0..100).
	 */
	double currentProgress = 0; 
	
	public ProgressComponentController(String txt){
		//Load the FXML config file
		try{
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/de/dalrero/mathdsp/fxml/ProgressComponent.fxml"));

			fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);

			fxmlLoader.load();
			
			tfProgressText.setText(txt);
		} catch(IOException e){
			e.printStackTrace();
			return;
		}
	}

	public final void animateProgressTo(double newProgress) {
		animateProgressTo(newProgress, null);
	}
	
	/**
	 * Method fills in the progress bar for 1.5 seconds (at max.).
	 * To the point you give.
	 * <p>
	 * The runnable given (optional, use null) is executed after newProgress
	 * is reached.
	 * 
	 * @param newProgress
	 * @param afterFinish - the runnable to be executed after the progress bar reaches
	 * {@code newProgress}. Use null to have no runnable executed.
	 */
	public final void animateProgressTo(double newProgress, Runnable afterFinish) {
		Thread progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A progress of 50 becomes 0.5 before the difference is taken.
				double difference = (newProgress/100) - currentProgress;
				//Define a divider for the difference by the amount of 1.5*1/100 seconds.
				//This way, the progress bar will always take at most 1.5 seconds to finish, and stop at specified point.
				int differenceDivider = (int)(difference*100*1.5);
				if (differenceDivider == 0) differenceDivider = difference < 0 ? -1 : 1;

				if ( (newProgress/100) > currentProgress) {
					double step = difference/differenceDivider;
					while(!(currentProgress >= (newProgress/100) )) {
						
						// The next value is based on the bar's shown progress, which lags behind
						// the queued runLater updates, so the steps may overshoot.
						currentProgress = pbProgress.getProgress() + step;
					
						FxGui.runLater(new Runnable() {
							@Override
							public void run() {
								pbProgress.setProgress(currentProgress);
							}
						});
						MathDspUtils.sleepMillis(10);
					}
				} else {
					double step = difference/-differenceDivider;
					while(!(currentProgress <= (newProgress/100) )) {
						
						currentProgress = pbProgress.getProgress() + step;
					
						FxGui.runLater(new Runnable() {
							@Override
							public void run() {
								pbProgress.setProgress(currentProgress);
							}
						});
						MathDspUtils.sleepMillis(10);
					}
				}
				
				// Runs on the worker thread, not the FX thread.
				if (afterFinish != null) afterFinish.run(); 

			}
		});
		
		String threadName = "CommissioningProgressBar";
		int i = 1;
		// Picks a suffix not yet taken by a running thread, so parallel animations get different
		// names.
		for (Thread thread : Thread.getAllStackTraces().keySet()) 
			if (thread.getName().equals(threadName+" ~"+i)) 
				++i;
		progressThread.setName(threadName+" ~"+i);
		progressThread.start();
	}
}
