package de.dalrero.javagui.tester;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.javagui.gui.MainWindow;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Test helper for the tester windows: opens them from the main window's menus, finds them and their
 * FX buttons, and reads the messages their tests show.
 */
final class TesterWindows {

	/**
	 * Only static helpers; never instantiated.
	 */
	private TesterWindows() {
	}

	/** Clicks the menu item with this text (later, on the event thread). */
	static void clickMenu(MainWindow window, String text) throws Exception {
		JMenuItem item = ProgramDriver.waitFor(() -> {
			for (MenuElement menu : window.getJMenuBar().getSubElements()) {
				for (Component c : ((JMenu) menu).getMenuComponents()) {
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
						return (JMenuItem) c;
					}
				}
			}
			return null;
		});
		// invokeLater, not invokeAndWait: a menu action that opens a modal dialog would otherwise
		// block the caller until the dialog closes.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** The showing frame or dialog with this title (waits up to 60 s). */
	static Window window(String title) throws Exception {
		return ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Frames and dialogs carry the title; any other window gives null and never
				// matches.
				if (w.isShowing() && title.equals(w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null)) {
					return w;
				}
			}
			return null;
		});
	}

	/** The showing window with a button of this text (waits up to 60 s). */
	static Window windowWithButton(String text) throws Exception {
		return ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && ProgramDriver.find(w, c -> c instanceof JButton && text.equals(((JButton) c).getText())) != null) {
					return w;
				}
			}
			return null;
		});
	}

	/** Fires the FX button with this fx:id in the window's embedded scene. */
	static void fire(Window window, String fxId) throws Exception {
		Node node = node(window, fxId);
		// fire() runs the button's action directly, without a mouse event.
		Platform.runLater(((ButtonBase) node)::fire);
	}

	/** Clicks (mouse) the FX node with this fx:id in the window's embedded scene. */
	static void click(Window window, String fxId) throws Exception {
		click(node(window, fxId));
	}

	/** The FX node with this fx:id in the window's embedded scene (waits up to 60 s). */
	static Node node(Window window, String fxId) throws Exception {
		// The panel's scene is set later on the FX thread, so the wait is for a panel that has one
		// before the lookup.
		JFXPanel panel = (JFXPanel) ProgramDriver.waitFor(() -> ProgramDriver.find(window, c -> c instanceof JFXPanel && ((JFXPanel) c).getScene() != null));
		return ProgramDriver.waitFor(() -> panel.getScene().getRoot().lookup("#" + fxId));
	}

	/** The node with this fx:id in the showing FX stage with this title (waits up to 60 s). */
	static Node stageNode(String title, String fxId) throws Exception {
		Parent root = stageRoot(title);
		return ProgramDriver.waitFor(() -> fx(() -> root.lookup("#" + fxId)));
	}

	/** The scene root of the showing FX stage with this title (waits up to 60 s). */
	static Parent stageRoot(String title) throws Exception {
		return ProgramDriver.waitFor(() -> fx(() -> {
			for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
				if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
					return w.getScene().getRoot();
				}
			}
			return null;
		}));
	}

	/** The FX nodes of this type under a root, in layout order. */
	static <T extends Node> List<T> nodes(Parent root, Class<T> type) throws Exception {
		return fx(() -> {
			List<T> found = new ArrayList<>();
			for (Node n : root.lookupAll("*")) {
				if (type.isInstance(n)) {
					found.add(type.cast(n));
				}
			}
			return found;
		});
	}

	/** Clicks (mouse) an FX node. */
	static void click(Node node) {
		// A single primary-button click sent straight to the node, so no hit test decides where it
		// lands.
		Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, true, null)));
	}

	/** Runs on the FX thread (after the events queued before it) and returns the result. */
	static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		// Because runLater keeps order, the result sees the effect of every runLater queued before
		// it, such as a click. After 20 s it throws TimeoutException.
		return task.get(20, TimeUnit.SECONDS);
	}

	/** The showing option pane dialog whose message matches (waits up to 20 s, polling often: the mux test asks 130 times). */
	static Window optionDialog(Predicate<Object> message) throws Exception {
		// The 5 ms poll keeps up with dialogs that follow one another quickly; the search itself
		// runs on the event thread.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			Window found = ProgramDriver.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? (JOptionPane) ProgramDriver.find(w, c -> c instanceof JOptionPane) : null;
					if (pane != null && message.test(pane.getMessage())) {
						return w;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
		}
		// This is reached only when no matching dialog showed within 20 s.
		throw new TimeoutException("no dialog");
	}

	/** The message of the option pane in a dialog. */
	static String message(Window dialog) throws Exception {
		return ProgramDriver.onEdt(() -> String.valueOf(((JOptionPane) ProgramDriver.find(dialog, c -> c instanceof JOptionPane)).getMessage()));
	}

	/**
	 * Runs the job while System.out (and System.err, where asked) print into the buffer it gets, and
	 * restores them after.
	 */
	static void printing(boolean withErr, Printing job) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams write into the same buffer, so output and errors keep their order.
		System.setOut(new PrintStream(printed, true));
		if (withErr) {
			System.setErr(new PrintStream(printed, true));
		}
		try {
			job.run(printed);
		} finally {
			System.setOut(out);
			// System.err is restored even when it was not redirected, which leaves it unchanged.
			System.setErr(err);
		}
	}

	interface Printing {
		void run(ByteArrayOutputStream printed) throws Exception;
	}
}
