/*
 * Serves a folder holding one dataset through WaterfallDataServer on a free loopback port. It
 * launches WaterfallApplet.main on the Swing thread with that base URL and finds the applet inside
 * the static frame. The tests press buttons through doClick and read the static state of
 * ColorScale and WaterfallPanel. After each test, the repaint timer is stopped, the frame disposed
 * and the server socket closed, so the next test's main starts afresh.
 */
package de.dalrero.mathdsp.plotter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrero.dataserver.WaterfallDataServer;

/**
 * The waterfall viewer as its main starts it, against the data server's stand-in: it lists and loads
 * the server's datasets, and the "Set" button applies the maximum and the log setting to the shared
 * color scale. Needs a display (xvfb-run).
 */
class WaterfallAppletTest {

	private WaterfallApplet applet;
	private ServerSocket server;

	@BeforeEach
	void start(@TempDir Path data) throws Exception {
		// The file name makes the dataset "run7". As the only file it sorts first and so gets id
		// 1.
		Files.writeString(data.resolve("run7.properties"), "system=s\nproject=p\ncalibration=2.5 0.2\n");
		// Port 0 lets the system pick a free port, read back through getLocalPort.
		server = WaterfallDataServer.start(data.toFile(), 0);
		// invokeAndWait builds the GUI on the event thread and returns only after applet has been
		// assigned.
		SwingUtilities.invokeAndWait(() -> {
			WaterfallApplet.main(new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/"});
			applet = (WaterfallApplet) find(WaterfallApplet.frame.getContentPane(), WaterfallApplet.class, null);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The timer is static, so it is stopped here. Otherwise it would keep running into the
			// next test's frame.
			WaterfallPanel.repaintTimer.stop();
			WaterfallApplet.frame.dispose();
		});
		// Closing the socket makes the server's accept loop stop at its isClosed check.
		server.close();
	}

	/**
	 * Searches depth first and returns the first match, or null. When text is given, any component
	 * of the type must be an AbstractButton, or the cast throws.
	 */
	private static Component find(Container parent, Class<?> type, String text) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void set(String max, boolean log) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The fields and the click are changed inside one event-thread task, so "Set" reads
			// the new values.
			applet.maxField.setText(max);
			applet.logCheckBox.setSelected(log);
			((AbstractButton) find(applet, AbstractButton.class, "Set")).doClick();
		});
	}

	@Test
	void loadsTheListedDataset() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("run7", ((JComboBox<?>) find(applet, JComboBox.class, null)).getSelectedItem());
			((AbstractButton) find(applet, AbstractButton.class, "Load data")).doClick();
		});
		// The dataset id 1 is the one the server assigns to "run7".
		assertEquals(1, WaterfallPanel.getDataset());
		assertTrue(find(applet, AbstractButton.class, "Run").isEnabled());
	}

	@Test
	void setAppliesMaximumAndLogScale() throws Exception {
		set("100", true);
		assertEquals(100f, ColorScale.getMaxValue());
		assertTrue(ColorScale.isLogScale());
		set("50", false);
		assertEquals(50f, ColorScale.getMaxValue());
		assertFalse(ColorScale.isLogScale());
	}

	@Test
	void negativeMaximumFallsBackTo200() throws Exception {
		set("-3", false);
		// The negative entry is replaced by 200, and the field is rewritten with the float's text,
		// "200.0".
		assertEquals(200f, ColorScale.getMaxValue());
		assertEquals("200.0", applet.maxField.getText());
	}
}
