package de.dalrero.mathdsp.utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A line of text with a link: clicking the link opens its address in the system's browser.
 */
@SuppressWarnings("serial")
public final class InfoLink extends JPanel
{
	private final URL url;

	/**
	 * @param prefix plain text in front of the link
	 * @param linkText text of the link
	 * @param url address the link opens
	 * @throws IOException when the address is no valid URL
	 */
	public InfoLink(String prefix, String linkText, String url) throws IOException
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// A malformed address throws MalformedURLException, an IOException, so a bad link fails
		// here rather than on click.
		this.url = new URL(url);
		JLabel link = new JLabel("<html><u>" + linkText + "</u></html>");
		link.setForeground(Color.BLUE);
		link.setToolTipText(url);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				openLink();
			}
		});
		add(new JLabel(prefix));
		add(link);
	}

	private void openLink()
	{
		try
		{
			Desktop.getDesktop().browse(url.toURI());
		}
		catch (IOException | URISyntaxException | UnsupportedOperationException e)
		{
			MathDspUtils.printTimestamped("Could not open " + url + ": " + e.getMessage());
		}
	}
}
