/*
 * Part of the instrument simulator, a stand-in for the impedance-spectroscopy instrument (it is not
 * the project's code): a run the simulated device makes on a thread of its own (the sweeps of a
 * Session, PgStatRun, MinceRun, EitSystem, EfpRecording, EpcosSampler, Daq96Module).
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

	/**
	 * Waits until a point of the run: seconds of device time after t0 (System.nanoTime()), each
	 * taking timeScale seconds of wall time.
	 */
	static void sleepUntil(long t0, double seconds, double timeScale) throws InterruptedException {
		long wait = (long) ((t0 + seconds * timeScale * 1e9 - System.nanoTime()) / 1e6);
		if (wait > 0) {
			Thread.sleep(wait);
		}
	}

	/** Ends the run and waits for its thread; true when it ended a thread other than the caller's. */
	boolean stop() {
		running = false;
		Thread r = run;
		run = null;
		if (r == null || r == Thread.currentThread()) {
			return false;
		}
		r.interrupt();
		try {
			r.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}
}
