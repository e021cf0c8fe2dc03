package de.dalrero.javagui.gui.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Runs test steps on the JavaFX thread of the program's windows. */
public final class FxTestUtil {

	private FxTestUtil() {
	}

	public interface FxStep {
		void run() throws Exception;
	}

	/** Runs the step on the FX thread and waits up to 20 s for it; its exception is thrown here. */
	public static void onFx(FxStep step) throws Exception {
		// The latch is counted down in finally, so a step that throws still releases the wait.
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> error = new AtomicReference<>();
		Platform.runLater(() -> {
			try {
				step.run();
			} catch (Exception e) {
				// The exception is kept so that it is thrown on the calling thread.
				error.set(e);
			} finally {
				done.countDown();
			}
		});
		// After a timeout the step may still run later on the FX thread.
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new TimeoutException("FX step timed out");
		}
		if (error.get() != null) {
			throw error.get();
		}
	}

	/** Runs the job on the FX thread and returns its result (waits up to 20 s). */
	static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		// Unlike onFx, the job's exception comes back wrapped in an ExecutionException.
		return task.get(20, TimeUnit.SECONDS);
	}

	/** The showing stage with this title, or null (call on the FX thread). */
	static Stage stage(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}
}
