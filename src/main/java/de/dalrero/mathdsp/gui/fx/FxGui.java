package de.dalrero.mathdsp.gui.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

public class FxGui extends Application{
	
	/** the underlying instance */
	private static Application application;
	
	/** FxThread instance */
	private static Thread fxThread;
	
	/** the single instance of **this** class */
	private static FxGui instance;
	
	/** if the FxThread is blocking (by being available but not running but finishing regulary)  */
	static Boolean threadBlocked = false;
	
	/** runnables which are in the runLater pipeline */
	private static List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<>());
	
	/** if the Runner thread is currently working through the pipeline */
	private static boolean runnerActive = false;
	
	@Override
	public void start(Stage stage) {
		application = this;
		instance = this;
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				// The first runLater call runs on the FX application thread, so its identity is
				// captured here for later thread checks in show() and the runLater error path.
				fxThread = Thread.currentThread();
				// Starting the watchdog occupies the FX thread in a loop until an embed or stage
				// is opened or the block is cleared.
				startBlockWatchdog();
			}
		});
	}
	
	public final FXMLLoader loaderFor(String classPath) {
		if(classPath.endsWith(".fxml")) {
			return new FXMLLoader(getClass().getResource(classPath));
		}else {
			return null;
		}
	}
	
	/** Create a Scene around a given Root-pane */
	public static Scene createScene(Pane root) {
		return new Scene(root, root.getPrefWidth(), root.getPrefHeight());
	}
	
	/**
	 * Attach a JFX-Panel and configure it for proper work<br>
	 * @param jfxPanel the embed, registered once it has a window ancestor
	 */
	public static void attachEmbed(JFXPanel jfxPanel) {
		StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		// Index 2 is the caller of attachEmbed, with 0 being getStackTrace and 1 this method; it
		// is used only in the timeout message.
		StackTraceElement stackTraceElement = stacktrace[2];
		
		Thread embedAwaitThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int x = 0;
				while(SwingUtilities.getWindowAncestor(jfxPanel) == null) {
					MathDspUtils.sleepMillis(20);
					x++;
					// The loop polls every 20 ms and gives up after 261 polls, which is roughly
					// 5.2 seconds without a window ancestor.
					if(x > 13 * 20) {
						// timeout, and it didn't work (time is >= 5 seconds)
						MathDspUtils.printTimestamped("Timeouted during getting window! " + stackTraceElement.getClassName() + "\n" + stackTraceElement);
						return; 
					}
				}
				
				FxGuiStages.embedOpened(jfxPanel);
				
				// Clearing the block lets the watchdog loop on the FX thread return, so queued FX
				// work can run for the new embed.
				clearThreadBlocked();
				Window window = SwingUtilities.getWindowAncestor(jfxPanel);
				window.addWindowListener(new WindowAdapter() { 
					@Override
					public void windowClosing(WindowEvent evt) {
						onEmbedClosed();
					}
				});
			}
		});
		embedAwaitThread.start();
	}
	
	/** embed has been closed, check whether watchdog should be started */
	public static void onEmbedClosed() {
		FxGuiStages.embedClosed();
		// The watchdog is restarted only when no stages are open; open embeds are not counted
		// here.
		if(FxGuiStages.getOpenStageCount() == 0) {
			startBlockWatchdog();
		}
	}
	
	/** launch the underlying instance, or JavaFX will be unusable */
	private static void launchApplication(String[] args) {
		try {
			// launch blocks until the JavaFX runtime exits, so the message below is printed only
			// after that.
			launch(args);
		}catch(Exception ex) {
			MathDspUtils.printTimestamped("Exception in createApplication " + ex.toString());
		}
		
		MathDspUtils.printTimestamped("JavaFx Runtime Thread died, JavaFx Embeds and Applications might not be displayable anymore!");
	}
	
	public static Thread getFxThread() {
		return fxThread;
	}
	
	public static Boolean isThreadBlocked() {
		return threadBlocked;
	}
	
	public static FxGui getInstance() {
		// If this is called again before start() has set instance, a second launch thread is
		// started.
		if(instance != null) return instance;
		
		Thread appRunner = new Thread(new Runnable() {
			
			@Override
			public void run() {
				launchApplication(new String[] {});
			}
		});
		appRunner.start();
		// This busy-waits in 20 ms steps with no timeout until start() has run.
		awaitStart();
		return instance;
	}
	
	/** start blocking the FxThread.<br>
	 * Only caught, if either Embed or Stage are open
	 */
	private static void startBlockWatchdog() {
		threadBlocked = true;
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				int i = 0;
				
				while(threadBlocked) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
					// Ten open-count checks of 20 ms each are needed, about 200 ms, before the
					// loop itself ends the block; the count is not reset when the open count drops
					// back to zero.
					if(FxGuiStages.getOpenCount() > 0) { i++; 
						if(i > 10) {
							// valid number of open gui objects, thread blocked and enough debounces. 
							// valid number for the escape of the block
							threadBlocked = false;
							MathDspUtils.printTimestamped("[FxGui] Broke out of Thread Block, Reason: There are " + FxGuiStages.getOpenStageCount() + " Stages and " + FxGuiStages.getOpenEmbedCount() + " Embeds open!");
						}
					}
				}
			}
		});
	}
	
	private static void clearThreadBlocked() {
		threadBlocked = false;
	}
	
	/**
	 * Adds a runnable to the runLater-queue of JavaFX.<br>
	 * The queue will be executed in a single, separate Thread, also called as Runner<br>
	 * Only Timeout will trigger, if its told to do so
	 */
	public static void runLater(Runnable runnable) {
		runLaterTimeoutable(runnable, false);
	}
	
	/** Adds a runnable to the runLater-queue of JavaFX;
	 * if timeoutable, the head of the queue is dropped when it is not executed for some time
	 * @param runnable the code to run on the FxThread
	 * @param timeoutable if the queue may time out while waiting
	 */
	public static void runLaterTimeoutable(Runnable runnable, Boolean timeoutable) {
		synchronized(pendingRunnables) {
			// each call is queued as its own entry, so a runnable queued twice is dispatched twice
			pendingRunnables.add(new Runnable() {
				@Override
				public void run() {
					runnable.run();
				}
			});
			
			// A runner is started only when this is the first queued entry; later entries are picked
			// up by the loop of the running runner.
			if(runnerActive || pendingRunnables.size() > 1) {
				return;
			}
			
			runnerActive = true;
		}
		Thread runner = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Runnable lastRunnable = null;
				int timeout = 0;
				
				// A blocked FX thread would never run the posted runnables, so the block is
				// released before anything is dispatched.
				if(threadBlocked) clearThreadBlocked();
				
				while(!stopIfIdle()) {
					boolean checkMoreThanOneElement = false;
					try {
						// The head is dispatched only once: while it equals the runnable last
						// posted, the runner waits for the FX thread to remove it.
						checkMoreThanOneElement = (pendingRunnables.size() > 0 && !pendingRunnables.isEmpty() ? lastRunnable != pendingRunnables.get(0) : false);
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					if(!checkMoreThanOneElement) {
						MathDspUtils.sleepMillis(10); 
						if(timeoutable) {
							timeout++;
							if(stopIfIdle()) {
								return;
							}
			  			  // With 10 ms sleeps, about 1000 waits, roughly 10 seconds, are needed
			  			  // before an unfinished head entry is dropped. Only timeoutable runners
			  			  // count this.
			  			  if(timeout > 1000) {
			  				  timeout = 0;
			  				  pendingRunnables.remove(0);
			  				MathDspUtils.printTimestamped("[FX-GUI RUN] Timeouted!");
			  			  }
						}
						continue;
					}
					if(pendingRunnables.size() > 0) {
						lastRunnable = pendingRunnables.get(0);
						timeout = 0;
					}else {
						continue;
					}
					
					final Runnable currentRunnable = lastRunnable;
					if(threadBlocked) clearThreadBlocked();
					
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							if(currentRunnable != null) {
								try {
									currentRunnable.run();
								}catch(Exception e) {
									System.out.println("");
									
									if(fxThread.isAlive()) {
										MathDspUtils.printTimestamped("Fatal Error in FxGui.runLater, FxThread is still alive"
												+ "\t\tCause:  " + e.toString().replace("\n", ""));
									}else{
										MathDspUtils.printTimestamped("Fatal Error in FxGui.runLater, FxThread died"
												+ "\t:\t" + e.toString().replace("\n", ""));
									}
									
									for (StackTraceElement element : e.getStackTrace()) {
										// Trace printing stops at the frame for the given file
										// position, so dispatcher frames below it are left out.
										if(element.toString().endsWith("(FxGui.java:321)")) break;
										MathDspUtils.printTimestamped("\tat " + element);
									}
									
									// tell FxGui this happened, 
									// its put to block mode and will wait for a new stage or embed
									pendingRunnables.remove(currentRunnable);
									MathDspUtils.printTimestamped("\tBroken Runnable got removed successfully");
									
									startBlockWatchdog();
									MathDspUtils.printTimestamped("\tFxGui blocked the FxThread");
									
									Throwable cause = e.getCause();
									while(cause != null) {
										MathDspUtils.printTimestamped("Caused by: " + cause.toString().replace("\n", ""));
										for (StackTraceElement element : cause.getStackTrace()) {
											if(element.toString().endsWith("(FxGui.java:321)")) break;
											MathDspUtils.printTimestamped("\tat " + element);
										}
										cause = cause.getCause();
									}
									
									return;
								}
								
								// executed right within a runLater-thread, so remove it on completion from the pipeline;
								pendingRunnables.remove(currentRunnable);
								// This sleep runs on the FX thread after every runnable and delays
								// the one that follows.
								MathDspUtils.sleepMillis(40);
								
								// When the queue is idle and nothing is open, the FX thread goes
								// back into the watchdog block.
								if(pendingRunnables.size() <= 0 && FxGuiStages.getOpenCount() <= 0 && !threadBlocked) {
									// no more stages and the queue is idle, this only manages to stop, if there are no more open stages;
									startBlockWatchdog();
								}
							}
						}
					});
				}
				
				// end of while --> not active anymore, runnerActive was reset by stopIfIdle
			}
		});
		runner.setName("Runner");
		runner.start();
	}
	
	/** resets runnerActive and returns true if the pipeline is empty */
	private static boolean stopIfIdle() {
		synchronized(pendingRunnables) {
			if(pendingRunnables.isEmpty()) {
				runnerActive = false;
				return true;
			}
			return false;
		}
	}
	
	private static void awaitStart() {
		while(application == null) {
			try { Thread.sleep(20); } 
			catch (InterruptedException e) {}
		}
	}
}
