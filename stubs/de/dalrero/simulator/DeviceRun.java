/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): a run the simulated device makes on a thread of its own (PgStatRun, MinceRun,
 * EitSystem, EfpRecording).
 */
package de.dalrero.simulator;

abstract class DeviceRun {

	/** Cleared to end the run. */
	volatile boolean running;
	private Thread run;

	/** Starts the run on a thread of its own (after stop() of one that goes on). */
	final void start(Runnable body, String name) {
		running = true;
		run = new Thread(body, name);
		run.setDaemon(true);
		run.start();
	}

	/** Ends the run and waits for its thread. */
	void stop() {
		running = false;
		Thread r = run;
		if (r != null && r != Thread.currentThread()) {
			r.interrupt();
			try {
				r.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		run = null;
	}
}
