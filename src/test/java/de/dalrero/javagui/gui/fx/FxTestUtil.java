package de.dalrero.javagui.gui.fx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

/** Runs test steps on the JavaFX thread of the program's windows. */
public final class FxTestUtil {

	private FxTestUtil() {
	}

	public interface FxStep {
		void run() throws Exception;
	}

	/** Runs the step on the FX thread and waits up to 20 s for it; its exception is thrown here. */
	public static void onFx(FxStep step) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> error = new AtomicReference<>();
		Platform.runLater(() -> {
			try {
				step.run();
			} catch (Exception e) {
				error.set(e);
			} finally {
				done.countDown();
			}
		});
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new TimeoutException("FX step timed out");
		}
		if (error.get() != null) {
			throw error.get();
		}
	}
}
