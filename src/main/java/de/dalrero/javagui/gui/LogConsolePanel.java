/*
 * Console panel with a read-only styled text pane for output and an input field for commands.
 * printError and printMessage append lines at the end of the document using named styles created
 * in the constructor. The up and down arrow keys walk a history list and put its entries into the
 * input field.
 */
package de.dalrero.javagui.gui;

import de.dalrero.javagui.measurement.MainController;
import de.dalrero.javagui.streamer.MeasurementUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

@SuppressWarnings("serial")
public final class LogConsolePanel extends JPanel implements KeyListener {
	
	private JTextPane textPane;
	private StyledDocument document;
	private JTextField inputField;
	private JScrollPane scrollPane;
	/**
	 * Entries reached by the arrow keys; the up arrow moves to higher indices.
	 */
	private Vector<String> history;
	/**
	 * A value of -1 means no history entry is shown in the input field.
	 */
	private int historyIndex;
	
	public LogConsolePanel(MainController controller) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		this.setLayout(gridBagLayout);
		
		this.setPreferredSize(new Dimension(330, 200));
		
		final HashMap< String, Object > variables = new HashMap< String, Object>();
		
		inputField = new JTextField();
		inputField.setPreferredSize(new Dimension(330,30));
		inputField.addKeyListener(this);
		
		textPane = new JTextPane();
		textPane.setPreferredSize(new Dimension(300,200));
		textPane.setEditable(false);
		
		document = textPane.getStyledDocument();
		// The regular style inherits from the default style, and err and msg inherit from regular.
		// Font and bold set on the default style therefore reach all three, and err only adds red
		// text.
		Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style regularStyle = document.addStyle("regular", defaultStyle);
		StyleConstants.setFontFamily(defaultStyle, "SansSerif");
		StyleConstants.setBold(defaultStyle, true);
		Style errorStyle = document.addStyle("err", regularStyle);
		StyleConstants.setForeground(errorStyle, Color.RED);
		Style messageStyle = document.addStyle("msg", regularStyle);
		
		JPanel panel = new JPanel();
		panel.add(textPane);
		
		// The text pane is wrapped in the scroll pane, which is what goes into the grid.
		scrollPane = new JScrollPane(textPane);
		scrollPane.setAutoscrolls(true);
		
		history = new Vector<String>();
		historyIndex = -1;
		
		MeasurementUtils.addToGrid(this, gridBagLayout, scrollPane, 	0, 0, 1, 1, 1, 1);
		MeasurementUtils.addToGrid(this, gridBagLayout, inputField, 	0, 1, 1, 1, 1, 0);
	
	}

	public final void printError(String error) {
		try {
			// Inserting at the current length appends the text plus a newline at the end, styled
			// by the "err" style added in the constructor.
			document.insertString(document.getLength(), error+"\n", document.getStyle("err"));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public final void printMessage(String message) {
		try {
			// Same as printError but with the "msg" style, which only inherits the regular font
			// settings.
			document.insertString(document.getLength(), message+"\n", document.getStyle("msg"));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void keyTyped(KeyEvent e) {
		char k = e.getKeyChar();
		
	}

	@Override
	public final void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			// With three entries and the index at -1, up shows entries 0, 1, 2 and then stays at
			// 2.
			if(history.size()>(historyIndex+1)) {
				historyIndex++;
				inputField.setText(history.get(historyIndex));
			}
		} else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
			// From index 2, down shows 1 and then 0; one more down resets to -1 and clears the
			// field.
			if((historyIndex-1) >= 0) {
				historyIndex--;
				inputField.setText(history.get(historyIndex));
			} else {
				historyIndex = -1;
				inputField.setText("");
			}
		}
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		
	}
}
