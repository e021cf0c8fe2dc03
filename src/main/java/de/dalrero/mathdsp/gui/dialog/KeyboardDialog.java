/*
 * Shows an on-screen keypad in a dialog that edits a caller's text field directly. showFor stores
 * the target, picks the numeric or letter layout and rebuilds the panel before showing the dialog.
 * buildLayout makes fresh buttons through createButton on every run, so color, preview-style and
 * control-layout settings take effect only at the next rebuild. Character keys forward to
 * actionPerformed, which appends the event's action command, while function keys have their own
 * listeners; every edit goes through setTargetText so preview and target match.
 */
package de.dalrero.mathdsp.gui.dialog;

import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The keyboard dialog displays a calculator like window which allows editing of a text input.
 * 
 */
public final class KeyboardDialog extends JDialog implements ActionListener {
	/**
	 * Null until showFor runs; the key listeners and setTargetText read it, so keys must only be
	 * pressed after showFor has set a target.
	 */
	private JTextField targetField;
	/**
	 * One preview field is kept across rebuilds, so its text survives when the shift key rebuilds
	 * the panel.
	 */
	private JTextField previewField = new JTextField();
	
	/**
	 * Starts as a plain text field's default font until setPreviewStyle replaces it.
	 */
	private Font previewFont = previewField.getFont();
	private Color previewFontColor = Color.black;
		
	/**
	 * Flipped by the shift key; only the letter layout reads it, choosing upper-case over
	 * lower-case keys.
	 */
	private boolean shifted = false;
	
	/**
	 * Never changed in this class; while true, setTargetText also writes the preview field.
	 */
	private boolean showPreview = true;
	
	/**
	 * 0 builds the numeric pad and 1 the letter keyboard; any other value leaves the new panel
	 * empty before pack.
	 */
	private int layoutType = 0;
	/**
	 * 0 puts no DEL, CLR or ENT key on the numeric pad, while 1 and 2 choose between two
	 * placements of them; the letter layout ignores this value.
	 */
	private int controlLayout = 0;
	
	// the controls' color
	private Color primaryButtonColor	= Color.lightGray;
	private Color primaryButtonAccentColor	= Color.white;
	private Color primaryButtonLabelColor	= Color.black;
	
	/**
	 * Secondary colors serve type 1 keys: +/-, the decimal point and the letter layout's symbol
	 * keys.
	 */
	private Color secondaryButtonColor			= Color.lightGray;
	private Color secondaryButtonAccentColor	= Color.white;
	private Color secondaryButtonLabelColor	= Color.black;
	
	/**
	 * Accent colors serve every other type; all function keys are created with type 2.
	 */
	private Color accentButtonColor			= Color.lightGray;
	private Color accentButtonAccentColor	= Color.white;
	private Color accentButtonLabelColor		= Color.black;
		
	/**
	 * Creates a new KeyboardDialog.
	 */
	public KeyboardDialog() {
		// Built with no target yet, so no preview is added; showFor rebuilds before the dialog is
		// shown.
		buildLayout();
	}
	
// HELPER	
	/**
	 * Creates a key; type 0 uses the primary colors, 1 the secondary colors, any other value the accent colors.
	 * 
	 * @param label as <code>String</code>
	 * @param type as <code>int</code>
	 * @param forwardActionEvent as <code>boolean</code>
	 * @return <code>KeyboardButton</code>
	 */
	private KeyboardButton createButton(String label, int type, boolean forwardActionEvent) {
		KeyboardButton btn;
		if (type == 0) 
			btn = new KeyboardButton(label, primaryButtonColor, primaryButtonAccentColor, primaryButtonLabelColor);
		else if (type == 1)
			btn = new KeyboardButton(label, secondaryButtonColor, secondaryButtonAccentColor, secondaryButtonLabelColor);
		else 
			btn = new KeyboardButton(label, accentButtonColor, accentButtonAccentColor, accentButtonLabelColor);
		
		// Only character keys pass true; function keys get their own listener instead, so their
		// labels are never appended.
		if (forwardActionEvent) btn.addActionListener(this);
		btn.setFocusPainted(false);
		// A 60 by 60 preferred size, which pack uses when sizing the dialog.
		btn.setPreferredSize(new Dimension(60,60));
		
		Font f;
		// Enlarges the button font by two points, e.g. a 12-point font becomes 14-point.
		float currentFontSize = (f = btn.getFont()).getSize();
		btn.setFont(f.deriveFont(currentFontSize + 2));
		
		return btn;
	}
	
	public final void buildLayout() {
		// A fresh panel replaces the old one, dropping all earlier buttons so a rebuild never
		// stacks a second set of keys.
		setContentPane(new JPanel());
		getContentPane().setLayout(new GridBagLayout());
		
//----- CREATE CONTROLS
		
// ----- FUNCTION CONTROLS
		KeyboardButton signBtn = createButton("+/-", 1, false);
		signBtn.addActionListener(new ActionListener() {			
			public final void actionPerformed(ActionEvent e) {
				// Toggles a leading minus: "-12" becomes "12" and "12" becomes "-12".
				if(targetField.getText().startsWith("-")) setTargetText(targetField.getText().substring(1));	
				else setTargetText("-" + targetField.getText());			
			}			
		});
		
		KeyboardButton backBtn = createButton("DEL", 2, false);
		backBtn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Guards the empty case, where substring(0, -1) would throw.
				if(targetField.getText().length() > 0) 
					setTargetText(targetField.getText().substring(0, targetField.getText().length()-1));
			}			
		});
		
		KeyboardButton clearBtn = createButton("CLR", 2, false);
		clearBtn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				setTargetText("");
			}			
		});
		
		KeyboardButton enterBtn = createButton("ENT", 2, false);
		enterBtn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Only hides the dialog; the target field already holds every edit.
				setVisible(false);
			}			
		});
		
		KeyboardButton spaceBtn = createButton("SPACE", 2, false);
		spaceBtn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				setTargetText(targetField.getText() + " ");
			}			
		});
		
		KeyboardButton shiftBtn = createButton("shift", 2, false);
		shiftBtn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// The flag flip alone changes nothing on screen; the rebuild replaces the letter
				// keys with the other case and re-adds the same preview field.
				toggleShift();
				buildLayout();
			}			
		});
		
		
//---------- ALLOCATING ELEMENTS ON THE GRID
		
		if(layoutType == 0) {
// ----- ADDING NUMERIC KEYS
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(1), 0, true), 0, 1, 1, 1, 1, 1); 
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(2), 0, true), 1, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(3), 0, true), 2, 1, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(4), 0, true), 0, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(5), 0, true), 1, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(6), 0, true), 2, 2, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(7), 0, true), 0, 3, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(8), 0, true), 1, 3, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(Integer.toString(9), 0, true), 2, 3, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, signBtn, 0, 4, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton("0", 0, true), 1, 4, 1, 1, 1, 1);
		MathDspUtils.addToGridBag(this, createButton(".", 1, true), 2, 4, 1, 1, 1, 1);
		
// ---------- ADDING CONTROLLS
		if(controlLayout == 1) {
			MathDspUtils.addToGridBag(this, backBtn, 0, 5, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, clearBtn, 1, 5, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, enterBtn, 2, 5, 1, 1, 1, 1);
		} else if (controlLayout == 2) {
			MathDspUtils.addToGridBag(this, backBtn, 4, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, clearBtn, 4, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, enterBtn, 4, 3, 1, 1, 1, 1);
		}
		
// ---------- ADDING PREVIEW FIELD		
		if(showPreview && targetField != null) {
			// Reached only once a target exists, i.e. after showFor; the preview takes the latest
			// setPreviewStyle font and color and is right-aligned like a calculator display.
			previewField.setFont(previewFont);
			previewField.setForeground(previewFontColor);
			previewField.setHorizontalAlignment(SwingConstants.RIGHT);
			MathDspUtils.addToGridBag(this, previewField, 0,0,5,1,4,1);
		}
		
		} else if (layoutType == 1) {
			
// ---------- ADDING LETTER KEYS		
			
			if(shifted) {
			MathDspUtils.addToGridBag(this, createButton("Q", 0, true), 0, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("W", 0, true), 1, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("E", 0, true), 2, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("R", 0, true), 3, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("T", 0, true), 4, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("Z", 0, true), 5, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("U", 0, true), 6, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("I", 0, true), 7, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("O", 0, true), 8, 1, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("P", 0, true), 9, 1, 1, 1, 1, 1);
			
			MathDspUtils.addToGridBag(this, createButton("A", 0, true), 0, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("S", 0, true), 1, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("D", 0, true), 2, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("F", 0, true), 3, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("G", 0, true), 4, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("H", 0, true), 5, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("J", 0, true), 6, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("K", 0, true), 7, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("L", 0, true), 8, 2, 1, 1, 1, 1);
			
			MathDspUtils.addToGridBag(this, createButton("Y", 0, true), 0, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("X", 0, true), 1, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("C", 0, true), 2, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("V", 0, true), 3, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("B", 0, true), 4, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("N", 0, true), 5, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("M", 0, true), 6, 3, 1, 1, 1, 1);
			} else {
				MathDspUtils.addToGridBag(this, createButton("q", 0, true), 0, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("w", 0, true), 1, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("e", 0, true), 2, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("r", 0, true), 3, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("t", 0, true), 4, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("z", 0, true), 5, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("u", 0, true), 6, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("i", 0, true), 7, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("o", 0, true), 8, 1, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("p", 0, true), 9, 1, 1, 1, 1, 1);
				
				MathDspUtils.addToGridBag(this, createButton("a", 0, true), 0, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("s", 0, true), 1, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("d", 0, true), 2, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("f", 0, true), 3, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("g", 0, true), 4, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("h", 0, true), 5, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("j", 0, true), 6, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("k", 0, true), 7, 2, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("l", 0, true), 8, 2, 1, 1, 1, 1);
				
				MathDspUtils.addToGridBag(this, createButton("y", 0, true), 0, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("x", 0, true), 1, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("c", 0, true), 2, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("v", 0, true), 3, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("b", 0, true), 4, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("n", 0, true), 5, 3, 1, 1, 1, 1);
				MathDspUtils.addToGridBag(this, createButton("m", 0, true), 6, 3, 1, 1, 1, 1);
			}
			
// ---------- ADDING SYMBOL KEYS
			MathDspUtils.addToGridBag(this, createButton("+", 1, true), 10, 1, 1, 1, 1, 1);
			
			MathDspUtils.addToGridBag(this, createButton(";", 1, true), 9, 2, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton(":", 1, true), 10, 2, 1, 1, 1, 1);
			
			MathDspUtils.addToGridBag(this, createButton(",", 1, true), 7, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton(".", 1, true), 8, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("-", 1, true), 9, 3, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, createButton("_", 1, true), 10, 3, 1, 1, 1, 1);
			
// ---------- ADDING PREVIEW FIELD		
			if(showPreview && targetField != null) {
				previewField.setFont(previewFont);
				previewField.setForeground(previewFontColor);
				previewField.setHorizontalAlignment(SwingConstants.RIGHT);
				MathDspUtils.addToGridBag(this, previewField, 0,0,11,1,10,1);
			}
			
			// The letter layout always places shift, CLR, SPACE, ENT and DEL, whatever
			// controlLayout holds.
			MathDspUtils.addToGridBag(this, shiftBtn, 0, 4, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, clearBtn, 1, 4, 1, 1, 1, 1);
			MathDspUtils.addToGridBag(this, spaceBtn, 2, 4, 6, 1, 5, 1);
			MathDspUtils.addToGridBag(this, enterBtn, 8, 4, 2, 1, 1, 1);
			MathDspUtils.addToGridBag(this, backBtn, 10, 4, 1, 1, 1, 1);
			
		}
		
		// Resizes the dialog to the new content, so switching layouts changes the window size.
		pack();
	}
	
// ACTION LISTENER
	/**
	 * Appends the pressed key's label to the target text.
	 */
	public final void actionPerformed(ActionEvent e) {
		// With a command equal to the key's label "7", a target holding "12" becomes "127".
		String cmd = e.getActionCommand();
		setTargetText(targetField.getText() + cmd);
	}
	
// FUNCTIONS
	/**
	 * Shows the keyboard for the given text field; type 0 selects the numeric layout, 1 the letter layout.
	 * 
	 * @param target
	 * @param type
	 */
	public final void showFor(JTextField target, int type) {
		// Kept for all later edits; the keys write straight into this field.
		targetField = target;
		// Selects the layout requested by the caller.
		layoutType = type;
		// Rebuilding here applies the current colors, preview style and control layout, and adds
		// the preview now that a target is set.
		buildLayout();
		
		setVisible(true);
	}

	public final void setButtonColors(Color primaryButtonColor, Color primaryButtonAccentColor, Color primaryButtonLabelColor,
			Color secondaryButtonColor, Color secondaryButtonAccentColor, Color secondaryButtonLabelColor,
			Color accentButtonColor, Color accentButtonAccentColor, Color accentButtonLabelColor) {
		
		// Stored only; buttons already on screen keep their old colors until the next buildLayout.
		this.primaryButtonColor = primaryButtonColor;
		this.primaryButtonAccentColor = primaryButtonAccentColor;
		this.primaryButtonLabelColor = primaryButtonLabelColor;
		
		this.secondaryButtonColor 			= secondaryButtonColor;
		this.secondaryButtonAccentColor = secondaryButtonAccentColor;
		this.secondaryButtonLabelColor 	= secondaryButtonLabelColor;
		
		this.accentButtonColor 			= accentButtonColor;
		this.accentButtonAccentColor 	= accentButtonAccentColor; 
		this.accentButtonLabelColor 	= accentButtonLabelColor;
	}
	
	/**
	 * Always selects the control layout with the controls in a column beside the numeric keys; the argument is not used.
	 * 
	 * @param controlButtons
	 */
	public final void setControlLayout(int controlButtons) {
		this.controlLayout = 2;
	}
	
	public final void setTargetText(String text) {
		// Mirrors the text into the preview even when the preview is not on the panel.
		if(showPreview) previewField.setText(text);
		
		// Writes straight into the caller's field, so its value changes with each key press.
		targetField.setText(text);
	}
	
	public final void setPreviewStyle(Font font, Color fontColor) {
		// Applied at the next buildLayout, for example the one in showFor.
		this.previewFont = font;
		this.previewFontColor = fontColor;
	}
	
	private void toggleShift() {
		// Inverts the flag; buildLayout must run afterwards for the keys to change case.
		if(shifted)shifted = false;
		else shifted = true;
	}
}
