/*
 * Keeps only decimal digits in the field and reads or writes its content as an int, with -1 for
 * empty text. Document events record the insert and remove offsets and call filterDigits, which
 * queues one rewrite on the event thread. The updating flag suppresses the events raised by its
 * own setText until that rewrite ends.
 */
package de.dalrero.mathdsp.utility;

import java.awt.EventQueue;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class IntervalField extends JTextField implements DocumentListener{
    private boolean updating = false;
    int caretPos;
    /**
     * Offsets of the last removal and the last insertion, or -1 when there is none; each rewrite
     * resets both.
     */
    int removeOffset = -1;
    int insertOffset = -1;
    
    public IntervalField(){
        super();
        getDocument().addDocumentListener(this);
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        filterDigits();
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        insertOffset = e.getOffset();
        
        // setText during a rewrite inserts the filtered text at offset 0, and that event is
        // skipped.
        if(updating && insertOffset == 0){
            return;
        }
        
        filterDigits();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        if(updating){
            return;
        }
        removeOffset = e.getOffset();
        filterDigits();
    }
    
    private void filterDigits(){
         caretPos = getCaretPosition();
         
         if(updating){
             return;
         }
         updating = true;

         EventQueue.invokeLater(new Runnable(){
             public final void run(){
                 String text = getText().toUpperCase();
                 String filteredStr = "";
                 boolean correctionDone = false;
                 
                 for(int i=0; i<text.length(); i++){
                     char ch = text.charAt(i);
                     if(("0123456789").indexOf(ch) >= 0){
                        filteredStr += ch;
                     }
                 }
                 // The text is rewritten only when something was dropped, for example 5a becomes
                 // 5, so clean typing leaves the document untouched.
                 if(!text.equals(filteredStr)){
                     correctionDone = true;
                     setText(filteredStr);
                 }
                 updating = false;
                 try{
                     // After a clean insert at offset k, the caret goes to k+1, just past the
                     // typed digit. After a removal, it goes to the removal offset, and otherwise
                     // to the recorded caret. An out-of-range position throws
                     // IllegalArgumentException, which is ignored.
                     if(insertOffset != -1 && insertOffset+1 <= filteredStr.length() && !correctionDone){
                         setCaretPosition(insertOffset+1);
                     }
                     else if(removeOffset != -1){
                         setCaretPosition(removeOffset);
                     }
                     else{
                         setCaretPosition(caretPos);
                     }
                 }
                 catch(IllegalArgumentException e){
                     
                 }
                 catch(Exception e){
                     e.printStackTrace();
                 }
                 removeOffset = -1;
                 insertOffset = -1;
             }   
         });
    }
    
    public final int getValue(){
        String str = getText();
        
        // A digit string beyond the int range makes parseInt throw NumberFormatException.
        if(str.length() == 0){
            return -1;
        }
        else{
            return Integer.parseInt(str);
        }
    }
    
    public final void setValue(int value){
        setText(Integer.toString(value));
    }
}
