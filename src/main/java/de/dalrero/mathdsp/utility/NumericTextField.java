/*
 * Keeps a text field's contents to a signed decimal number by re-filtering the text after every
 * document change. The filtering runs on the event queue because a document cannot be changed from
 * inside its own listener.
 */
package de.dalrero.mathdsp.utility;

import java.awt.EventQueue;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class NumericTextField extends JTextField implements DocumentListener{
	
	private boolean updatePending = false;
	
	public NumericTextField(){
		getDocument().addDocumentListener(this);
		setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
	}
	
	private void filterText(final String type){
		
		// The flag drops events while a filter is queued, including those raised by the filter's
		// own setText, which runs before the flag is cleared.
		if (updatePending){ return; }
		
		updatePending = true;
		
		EventQueue.invokeLater( new Runnable(){
			public final void run(){
				String input = getText();
				String filtered = "";
				int numbOfSeps = 0;
				char c;
				int position = getCaretPosition();
				for ( int i=0; i<input.length(); i++ ){
					c = input.charAt(i);
					// A minus survives only as the first character and only the first dot
					// survives, e.g. "-1.2.3a" becomes "-1.23".
					if ( "-".indexOf(c)>=0 && i==0 ){
						filtered += c;
					}
					if ( ".".indexOf(c)>=0 && ++numbOfSeps < 2 ){
						filtered += c;
					}
					if ( "0123456789".indexOf(c) >= 0 ){
						filtered += c;
					}
				}
				setText(filtered);
				
				updatePending = false;
				
				// The caret goes back to where it was: after an insert it is left unchanged if
				// that spot is out of range, and after a removal it is clamped to the new length.
				if (type.equals("INSERT")){
					try{
						setCaretPosition(position);
					}catch(IllegalArgumentException e){}
				}
				if (type.equals("REMOVE")){ setCaretPosition(Math.min(position, filtered.length())); }
				if (type.equals("CHANGE")){ setCaretPosition(position); }
			}
		});
	}
	
	public final void insertUpdate(DocumentEvent e){ filterText("INSERT"); }
	public final void removeUpdate(DocumentEvent e){ filterText("REMOVE"); }
	public final void changedUpdate(DocumentEvent e){ filterText("CHANGE"); }
		
}
