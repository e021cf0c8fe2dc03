/*
 * Builds a PlotWindow around a five-point signal on the Swing event thread before each test and
 * disposes it afterwards. render paints the first plotter into an off-screen image at its current
 * size, and countPixels counts the pixels of one RGB colour, alpha ignored, so tests can check
 * that the signal was drawn. Other tests change axis limits through the settings dialog's fields,
 * save the plot as a PNG, and use the graph table's right-click menu to open standard deviation
 * and statistics windows. They poll with ProgramDriver.waitFor for those windows because the menu
 * actions open them later on the event thread.
 */
package de.dalrero.mathdsp.plotter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.javagui.ProgramDriver;
import de.dalrero.mathdsp.mathdsp.datatypes.Signal;

/**
 * A signal shown in a plot window, its axes changed through the diagram configuration, the plot
 * saved as an image. Needs a display (xvfb-run).
 */
class PlotWindowTest {

	private PlotWindow window;
	private Plotter plotter;
	/**
	 * y runs from 10 to 30 over x from 1 to 5; the expected axis limits below are worked from
	 * these values.
	 */
	private final Signal signal = new Signal(new double[] {1, 2, 3, 4, 5}, new double[] {10, 20, 15, 30, 25});

	@BeforeEach
	void showSignal() throws Exception {
		// invokeAndWait makes sure window and plotter are set before the test body reads them.
		SwingUtilities.invokeAndWait(() -> {
			window = new PlotWindow(signal);
			window.showWindow();
			plotter = (Plotter) window.getPlotters().get(0);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	private BufferedImage render() throws Exception {
		BufferedImage[] image = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			// The plotter must already be laid out, because BufferedImage rejects a zero width or
			// height.
			image[0] = new BufferedImage(plotter.getWidth(), plotter.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image[0].createGraphics();
			plotter.paint(g);
			g.dispose();
		});
		return image[0];
	}

	private static int countPixels(BufferedImage image, Color color) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) count++;
		return count;
	}

	@Test
	void showsTheSignalInItsColor() throws Exception {
		assertTrue(window.isVisible());
		assertSame(signal, plotter.getSignals().get(0));
		BufferedImage image = render();
		// the view follows the data, 2 % of the range added on each side
		assertEquals(0.92, plotter.xMin, 1e-9);
		assertEquals(5.08, plotter.xMax, 1e-9);
		assertTrue(countPixels(image, plotter.getSignalColor(signal)) > 0);
	}

	@Test
	void settingsDialogSetsTheAxisLimits() throws Exception {
		render();
		PlotSettingsDialog[] dialog = new PlotSettingsDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new PlotSettingsDialog(plotter, 0);
			// postActionEvent fires the field's action listeners as Enter would, which applies the
			// new limit.
			dialog[0].xMaxField.setText("3");
			dialog[0].xMaxField.postActionEvent();
		});
		render();
		SwingUtilities.invokeAndWait(() -> {
			dialog[0].yMinField.setText("12");
			dialog[0].yMinField.postActionEvent();
			dialog[0].dispose();
		});
		render();
		// xMin keeps its automatic 0.92; yMax keeps 30 + 2 % of the range 20 = 30.4, while only
		// xMax and yMin change.
		assertEquals(0.92, plotter.xMin, 1e-9);
		assertEquals(3, plotter.xMax, 1e-9);
		assertEquals(12, plotter.yMin, 1e-9);
		assertEquals(30.4, plotter.yMax, 1e-9);
	}

	@Test
	void savesThePlotAsImage(@TempDir Path dir) throws Exception {
		File file = dir.resolve("plot.png").toFile();
		SwingUtilities.invokeAndWait(() -> plotter.saveImage(file, true));
		BufferedImage image = ImageIO.read(file);
		assertEquals(plotter.getWidth(), image.getWidth());
		assertEquals(plotter.getHeight(), image.getHeight());
		// white background, the signal drawn on it
		assertTrue(countPixels(image, Color.WHITE) > image.getWidth() * image.getHeight() / 2);
		assertTrue(countPixels(image, plotter.getSignalColor(signal)) > 0);
	}

	@Test
	void standardDeviationOfTheSelectedSignals() throws Exception {
		// both signals selected in the graph list, its menu's standard deviation: 4 above the first
		// signal at every point, and two values a and b deviate by |a - b| / sqrt(2)
		Signal second = new Signal(new double[] {1, 2, 3, 4, 5}, new double[] {14, 24, 19, 34, 29});
		JTable table = ProgramDriver.onEdt(() -> {
			window.updateSignal(0, second);
			JTable t = window.getRefreshers().get(0).graphTable;
			t.selectAll();
			return t;
		});
		Rectangle row = ProgramDriver.onEdt(() -> table.getCellRect(0, 0, true));
		// A right-button press 5 px inside row 0, marked as popup trigger, posted with invokeLater
		// so the test thread can go on to wait for the popup.
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3)));
		ProgramDriver.press(ProgramDriver.shownPopupMenu(), "Standard Deviation");
		PlotWindow std = (PlotWindow) ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof PlotWindow && w.isShowing() && "Standard Deviation".equals(((PlotWindow) w).getTitle())) return w;
			return null;
		});
		try {
			double[] y = ProgramDriver.onEdt(() -> ((Signal) std.getPlotters().get(0).getSignals().get(0)).getY());
			for (double v : y) assertEquals(4 / Math.sqrt(2), v, 1e-9);
		} finally {
			// Disposes the result window even when an assertion fails.
			SwingUtilities.invokeAndWait(std::dispose);
		}
	}

	@Test
	void statisticsSavesTheSignalOfThePanelRightClicked(@TempDir Path dir) throws Exception {
		// both signals selected in the graph list, its menu's statistics, then "save signal" on the
		// second signal's panel: the file holds the second signal
		Signal second = new Signal(new double[] {1, 2, 3, 4, 5}, new double[] {14, 24, 19, 34, 29});
		JTable table = ProgramDriver.onEdt(() -> {
			window.updateSignal(0, second);
			JTable t = window.getRefreshers().get(0).graphTable;
			t.selectAll();
			return t;
		});
		Rectangle row = ProgramDriver.onEdt(() -> table.getCellRect(0, 0, true));
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3)));
		ProgramDriver.press(ProgramDriver.shownPopupMenu(), "Statistics");
		Component[] panels = ProgramDriver.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				Component stats = w.isShowing() ? ProgramDriver.find(w, c -> c instanceof SignalStatsPanel) : null;
				// The stats panel's direct children of type SignalPanel, one per selected signal,
				// in order.
				if (stats != null) return Arrays.stream(((SignalStatsPanel) stats).getComponents()).filter(c -> c instanceof SignalStatsPanel.SignalPanel).toArray(Component[]::new);
			}
			return null;
		});
		try {
			assertEquals(2, panels.length);
			// The panel of the second signal, the one added with updateSignal.
			ProgramDriver.contextMenu(panels[1], 5, 5, "save signal");
			JFileChooser chooser = (JFileChooser) ProgramDriver.waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && ProgramDriver.find(w, c -> c instanceof JFileChooser) != null) return ProgramDriver.find(w, c -> c instanceof JFileChooser);
				return null;
			});
			File file = dir.resolve("saved.sig").toFile();
			ProgramDriver.onEdt(() -> {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
				return null;
			});
			// the signal is written on the event thread once the chooser has closed: read it there after
			ProgramDriver.waitFor(() -> file.exists() ? file : null);
			Signal saved = ProgramDriver.onEdt(() -> Signal.loadFromFile(file.getPath()));
			assertArrayEquals(second.getY(), saved.getY(), 1e-9);
		} finally {
			// Closes the statistics window, reached from one of its panels.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panels[0]).dispose());
		}
	}
}
