package de.dalrero.javagui.streamer;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;

/**
 * Base of the streamers: runs one measurement on its own thread and reports its state.<br>
 * State values: 0 created, 1 running, 3 paused, 2 finished, -1 stopped, -2 error.
 */
public abstract class MeasurementThread implements Runnable {

	protected MainController controller;
	/**
	 * device the spectra are streamed from
	 */
	protected Device device;
	/**
	 * device that takes the mode and reset commands, if it is not the streaming device
	 */
	protected Device dataDevice;
	/**
	 * These fields are volatile because the measurement thread writes them and other threads read
	 * them.
	 */
	protected volatile int state = 0;
	protected volatile int progress = 0;
	protected volatile boolean stopRequested = false;
	protected volatile boolean resetRequested = false;
	protected volatile boolean paused = false;

	/**
	 * -1 means no error code, and getErrorMessage then leaves the code out.
	 */
	private volatile int errorCode = -1;
	private volatile int[] command = null;
	private volatile Exception failure = null;
	private final Thread thread;

	public MeasurementThread(final String name) {
		// The thread runs this object's run(), which does nothing here, so subclasses override it
		// to measure.
		this.thread = new Thread(this, name);
	}

	@Override
	public void run() {
	}

	/**
	 * Stops the measurement on the device.
	 */
	public abstract void stopMeasurement();

	public final void start() {
		thread.start();
	}

	public final void interrupt() {
		thread.interrupt();
	}

	/**
	 * Waits until the measurement thread has ended.
	 */
	public final void join() throws InterruptedException {
		thread.join();
	}

	public final boolean isAlive() {
		return thread.isAlive();
	}

	public final String getName() {
		return thread.getName();
	}

	public final void setName(final String name) {
		thread.setName(name);
	}

	/**
	 * Marks the measurement as running and clears progress and error.
	 */
	protected final void reset() {
		// State 1 means running, and errorCode -1 again means there is no code.
		state = 1;
		progress = 0;
		errorCode = -1;
		command = null;
		failure = null;
	}

	/**
	 * Keeps the exception that ended the measurement, for the error message.
	 */
	protected final void setFailure(final Exception cause) {
		failure = cause;
	}

	public Object getSetup() {
		return null;
	}

	public FrequencySpectrum[][] getSpectra() {
		return null;
	}

	public final Device getDevice() {
		return device;
	}

	/**
	 * Each call returns a new one-element array.
	 */
	public int[] getState() {
		return new int[] {state};
	}

	public int[] getProgress() {
		return new int[] {progress};
	}

	/**
	 * Finished covers a normal end (2), a stop (-1) and an error (-2).
	 */
	public boolean isFinished() {
		return state == 2 || state == -1 || state == -2;
	}

	public boolean isBusy() {
		return state == -2;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void requestReset(final boolean doReset) {
		resetRequested = doReset;
	}

	public void setPaused(final boolean doPause) {
		paused = doPause;
	}

	/**
	 * @return the error code and the failed command of a stopped measurement, or the exception
	 *         that ended it, for the log
	 */
	public final String getErrorMessage() {
		// When both are set, the exception takes precedence over an error code.
		if (failure != null) {
			return getName() + ": " + failure.getMessage();
		}
		if (errorCode < 0) {
			return getName() + ": measurement stopped";
		}
		return getName() + ": measurement stopped, error " + errorCode
				+ (command != null ? ", command " + java.util.Arrays.toString(command) : "");
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the command that caused the error, or null
	 */
	public final int[] getCommand() {
		return command;
	}

	public final void setCommand(final int[] command) {
		this.command = command;
	}
}
