package de.dalrero.javagui;

import de.dalrero.javagui.data.DataTree;
import de.dalrero.javagui.gui.MainWindow;
import de.dalrero.javagui.gui.MuxRouting;
import de.dalrero.javagui.gui.fx.FxTestUtil;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.mathdsp.datatypes.AppSettings;
import de.dalrero.mathdsp.mathdsp.datatypes.FrequencySpectrum;
import de.dalrero.mathdsp.utility.MathDspUtils.Manufacturer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Test helper: starts the measurement program the way MainClass does (MainController.start() on the
 * event thread) and answers its start dialogs by pressing their buttons. The data folder is the
 * program's own ($APPDATA/AcmelabSoftware/, set for the tests in pom.xml); for a connection its
 * settings.prop is pointed at the simulator on 127.0.0.1.
 */
public final class ProgramDriver implements AutoCloseable {

	public final MainController controller;
	/** The main window (hidden for the MIMETAS line, whose plate window takes over). */
	public final MainWindow window;

	/** Starts the general program; port -1 cancels the connection dialog, else it connects over Ethernet to 127.0.0.1:port. */
	public ProgramDriver(int port) throws Exception {
		this(Manufacturer.NULL, port);
	}

	/** Starts the program for a product line, as MainClass does with that argument. */
	public ProgramDriver(Manufacturer manufacturer, int port) throws Exception {
		controller = new MainController(manufacturer);
		if (port >= 0) {
			// the program's own settings, read at its start, point it at 127.0.0.1:port
			pointSettingsAt(MainController.getDataPath(), port);
		}
		// invokeLater, not invokeAndWait: start opens modal dialogs that would block this thread
		// before it could answer them.
		SwingUtilities.invokeLater(controller::start);
		answerConnection(port >= 0);
		window = waitFor(controller::getMainWindow);
	}

	/** Points the settings in a data folder (which the IP dialogs prefill from) at 127.0.0.1:port. */
	public static void pointSettingsAt(String dataPath, int port) {
		new File(dataPath).mkdirs();
		AppSettings settings = new AppSettings(dataPath);
		// Loading first keeps the other stored properties through the save.
		settings.loadSettings();
		settings.setProperty("ipaddress", "127.0.0.1");
		settings.setProperty("port", Integer.toString(port));
		settings.saveSettings();
	}

	/**
	 * Answers the connection dialogs (at the start, or after File ▸ Disconnect/Reconnect): Ethernet
	 * to the address of the settings, or cancel.
	 */
	public static void answerConnection(boolean ethernet) throws Exception {
		Dialog choice = waitFor(() -> dialog("connection type"));
		if (!ethernet) {
			press(choice, "Cancel");
		} else {
			JComboBox<?> types = (JComboBox<?>) waitFor(() -> find(choice, c -> c instanceof JComboBox));
			// The item is chosen on the event thread before OK is pressed, so OK sees Ethernet.
			SwingUtilities.invokeAndWait(() -> types.setSelectedItem("Ethernet"));
			press(choice, "OK");
			press(waitFor(() -> dialog("IP address and port")), "OK");
		}
	}

	/** Waits up to 60 s for a non-null result, polling on the event thread. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		// An absolute deadline: each try runs on the event thread, then 50 ms sleep, so about 1200
		// tries at most.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			T t = onEdt(probe);
			// Boolean.FALSE counts as no result, so a yes/no probe can be waited on until it turns
			// true.
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new TimeoutException("timed out");
	}

	/** Connects to the program's server at this port of this machine once it listens; reads time out after 10 s. */
	public static Socket client(int port) throws Exception {
		Socket client = waitFor(() -> {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				// A refused connection gives null, so waitFor tries again until the server
				// listens.
				return null;
			}
		});
		// A read with no data for 10 s throws SocketTimeoutException instead of hanging the test.
		client.setSoTimeout(10000);
		return client;
	}

	/**
	 * Runs the job on the event thread and waits; its exception is rethrown on the calling thread.
	 * Must not be called on the event thread itself, where invokeAndWait throws an Error.
	 */
	public static <T> T onEdt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** The showing dialog with this title, or null. */
	public static Dialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}

	/** First component under c that matches, or null. */
	public static Component find(Container c, Predicate<Component> match) {
		// Depth first: a match among the children of an earlier child wins over later siblings.
		for (Component child : c.getComponents()) {
			if (match.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The components of this type under c, in layout order. */
	public static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}

	/** The menu item with this text in the menus (and sub-menus) of the bar, or null. */
	public static JMenuItem menuItem(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			// A JMenu is not returned but searched, so a sub-menu with the same text is not
			// mistaken for the item.
			if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText())) {
				return (JMenuItem) e;
			}
			JMenuItem found = menuItem(e, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the button with this text under c (later, on the event thread: the click may open a modal dialog). */
	public static void press(Container c, String text) throws Exception {
		AbstractButton b = (AbstractButton) waitFor(() -> find(c, x -> x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())));
		// invokeLater lets this thread return while a modal dialog opened by the click is showing.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Right-clicks the first selected row of the tree and presses the item with this text in the menu that opens. */
	public static void treeMenu(DataTree tree, String text) throws Exception {
		Rectangle row = onEdt(() -> {
			tree.scrollPathToVisible(tree.getSelectionPath());
			return tree.getPathBounds(tree.getSelectionPath());
		});
		// 5 px inside the row bounds, so the click lands on the row and not on its edge.
		contextMenu(tree, row.x + 5, row.y + 5, text);
	}

	/** Right-clicks the component at x, y and presses the item with this text in the menu that opens. */
	public static void contextMenu(Component component, int x, int y, String text) throws Exception {
		press(popupMenu(component, x, y), text);
	}

	/** Right-clicks the component at x, y and returns the menu that opens. */
	public static JPopupMenu popupMenu(Component component, int x, int y) throws Exception {
		// A click with popupTrigger set and button 3, so the component's popup handling sees a
		// right-click.
		SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				x, y, 1, true, MouseEvent.BUTTON3)));
		return shownPopupMenu();
	}

	/** Waits for a popup menu to show and returns it. */
	public static JPopupMenu shownPopupMenu() throws Exception {
		return (JPopupMenu) waitFor(() -> {
			for (Window w : Window.getWindows()) {
				Component menu = w.isShowing() ? find(w, c -> c instanceof JPopupMenu && c.isShowing()) : null;
				if (menu != null) {
					return menu;
				}
			}
			return null;
		});
	}

	/** Types one logarithmic block 100 Hz .. 100 kHz, 4 points, into the setup dialog's table and presses ok. */
	public static void typeSweep(Dialog dialog) throws Exception {
		JTable table = (JTable) waitFor(() -> find(dialog, c -> c instanceof JTable));
		onEdt(() -> {
			// Start, stop, points, scale, precision: 4 log points over 3 decades give 100, 1k, 10k
			// and 100k Hz.
			Object[] row = {"100", "100k", "4", "LOG", MuxRouting.getPrecisionNames()[0]};
			for (int i = 0; i < row.length; i++) {
				table.setValueAt(row[i], 0, i);
			}
			return null;
		});
		press(dialog, "ok");
	}

	/**
	 * In the setup dialog's Channel Setting tab: the internal mux "MUX32 (Int)" with a two-point
	 * channel of each pair of electrodes (C first), clicked in its pane; then the sweep and ok.
	 */
	public static void chooseMuxChannels(Dialog dialog, String[][] channels) throws Exception {
		JTabbedPane tabs = (JTabbedPane) waitFor(() -> find(dialog, c -> c instanceof JTabbedPane));
		onEdt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab("Channel Setting"));
			((JComboBox<?>) find(tabs, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 3)).setSelectedItem("MUX32 (Int)");
			return null;
		});
		// The scene of the FX panel is set later than the panel shows, so both are waited for.
		JFXPanel mux = (JFXPanel) waitFor(() -> find(tabs, c -> c instanceof JFXPanel && c.isShowing() && ((JFXPanel) c).getScene() != null));
		FxTestUtil.onFx(() -> {
			Parent root = mux.getScene().getRoot();
			((ButtonBase) fx(root, "Two Point")).fire();
			for (String[] electrodes : channels) {
				((ButtonBase) fx(root, "Clear")).fire();
				for (String electrode : electrodes) {
					// A primary click with the button down and stillSincePress set, fired straight
					// at the electrode circle.
					fx(root, electrode).fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
							MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
				}
				((ButtonBase) fx(root, "Add")).fire();
			}
		});
		typeSweep(dialog);
	}

	/** The button with this text, or the circle of the electrode with this number, under an FX node. */
	private static Node fx(Parent root, String text) {
		for (Node n : root.lookupAll("*")) {
			if (n instanceof StackPane && ((StackPane) n).getChildren().size() == 2 && ((StackPane) n).getChildren().get(1) instanceof Text
					&& text.equals(((Text) ((StackPane) n).getChildren().get(1)).getText())) {
				// The circle (child 0) is returned, not the label.
				return ((StackPane) n).getChildren().get(0);
			}
			if (n instanceof ButtonBase && text.equals(((ButtonBase) n).getText())) {
				return n;
			}
		}
		// An unknown text fails at once instead of waiting for a timeout.
		throw new IllegalArgumentException(text);
	}

	/** Selects the first setup of the tree, measures until a spectrum stands in the tree, stops, and returns the spectrum's node. */
	public DefaultMutableTreeNode measureSpectrum(DataTree tree) throws Exception {
		return measureSpectra(tree, 1).get(0);
	}

	/** Selects the first setup of the tree, measures until count spectra stand in the tree, stops, and returns their nodes. */
	public List<DefaultMutableTreeNode> measureSpectra(DataTree tree, int count) throws Exception {
		JToggleButton measure = window.getDeviceView().getToggleButton();
		onEdt(() -> {
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.rootNode.getFirstChild()).getPath()));
			measure.doClick();
			return null;
		});
		List<DefaultMutableTreeNode> nodes = waitFor(() -> {
			List<DefaultMutableTreeNode> found = new ArrayList<>();
			for (Object n : Collections.list(tree.rootNode.depthFirstEnumeration())) {
				if (((DefaultMutableTreeNode) n).getUserObject() instanceof FrequencySpectrum) {
					found.add((DefaultMutableTreeNode) n);
				}
			}
			// At least count: more spectra may have come in by the check, and all found are
			// returned.
			return found.size() >= count ? found : null;
		});
		onEdt(() -> {
			// The second click of the toggle button stops measuring.
			measure.doClick();
			return null;
		});
		// Returns only once the streamer has ended, so a following measurement or close finds it
		// stopped.
		waitFor(() -> MainController.streamer == null);
		return nodes;
	}

	/** Checks the 4 points of a spectrum of the simulator's model R100+(R1k|C100n): |Z| and phase. */
	public static void assertModelSpectrum(FrequencySpectrum spectrum) {
		double[] f = spectrum.getFrequencies();
		assertEquals(4, f.length, "the points of the setup");
		for (int i = 0; i < f.length; i++) {
			double w = 2 * Math.PI * f[i];
			double d = 1 + Math.pow(w * 1e3 * 100e-9, 2);
			// Z = 100 + R/(1+jωRC), R = 1 kΩ, C = 100 nF. Example at 1 kHz: ωRC = 0.628, re =
			// 816.9, im = -450.4, |Z| = 932.8, phase = -28.9°.
			double re = 100 + 1e3 / d, im = -1e3 * w * 1e3 * 100e-9 / d;
			// |Z| within 0.1 % of the model, phase within 0.1 degree.
			assertEquals(Math.hypot(re, im), spectrum.getAbsoluteValues()[i], 1e-3 * Math.hypot(re, im), "|Z| at " + f[i]);
			assertEquals(Math.toDegrees(Math.atan2(im, re)), spectrum.getPhaseDegrees()[i], 0.1, "phase at " + f[i]);
		}
	}

	/** Disconnects the device and closes every window the program opened. */
	@Override
	public void close() throws Exception {
		onEdt(() -> {
			controller.disconnect();
			// shutdownNow interrupts running tasks so no program thread keeps working after the
			// test.
			controller.executor.shutdownNow();
			for (Window w : Window.getWindows()) {
				// Disposes every window, dialogs left open included, so the next test starts
				// without them.
				w.dispose();
			}
			return null;
		});
	}
}
