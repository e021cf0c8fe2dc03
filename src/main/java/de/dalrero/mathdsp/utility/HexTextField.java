/*
 * Rewrites its text as upper-case hex bytes separated by spaces and returns them as ints from 0 to
 * 255. Every document event calls formatHexInput, which records the caret and queues one rewrite
 * on the event thread. The updating flag drops further events until that rewrite, including its
 * own setText, has run.
 */
package de.dalrero.mathdsp.utility;

import java.awt.EventQueue;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;


public final class HexTextField extends JTextField implements DocumentListener{
    private boolean updating = false;
    /**
     * Last non-zero caret position seen by any document event; it is used to restore the caret
     * after a rewrite.
     */
    int lastCaret = 1;
    
    public HexTextField(){
        super();
        getDocument().addDocumentListener(this);
    }
    
    public HexTextField(String text, int length){
        super(text, 4);
        getDocument().addDocumentListener(this);
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        formatHexInput();
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        formatHexInput();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        formatHexInput();
    }
    
    private void formatHexInput(){

         if(getCaretPosition() != 0){
             lastCaret = getCaretPosition();
         }

         if(updating){
             return;
         }
         updating = true;

         // The rewrite is deferred because a document cannot be changed from inside its own
         // listener; the events raised by setText here arrive while updating is still true, so
         // they are ignored.
         EventQueue.invokeLater(new Runnable(){
             public final void run(){
                 String text = getText().toUpperCase();
                 String filteredStr = "";
                 int validCounter = 0;
                 
                 // keep hex digits only and insert a space after every byte
                 for(int i=0; i<text.length(); i++){
                     char ch = text.charAt(i);
                     if(("0123456789ABCDEF").indexOf(ch) >= 0){
                        filteredStr += ch;
                        validCounter++;
                        // For example, abc1 becomes AB C1: a space follows every second digit
                        // unless that digit is the last character of the input.
                        if(validCounter % 2 == 0 && i != (text.length()-1)){
                            filteredStr += " ";
                        }
                     }
                 }

                 setText(filteredStr);
                 updating = false;
                 
                 // A caret at a multiple of 3 moves one further to skip the inserted space, so 3
                 // after ABC became AB C goes to 4. A caret past the new end makes
                 // setCaretPosition throw, and the caret falls back to 0.
                 if(lastCaret % 3 == 0 && (lastCaret + 1) <= filteredStr.length()){
                     setCaretPosition(lastCaret + 1);
                 }
                 else if(filteredStr.length() == 0){
                    setCaretPosition(0);
                 }
                 else{
                    try{
                        setCaretPosition(lastCaret);
                    }
                    catch(Exception e){
                        setCaretPosition(0);
                    }
                 }
             }   
         });
    }
    
    public final int[] getBytes(){
        String textStr = getText();
        
        textStr = textStr.replace(" ", "");
        
        // Empty or all-space text returns null, and so does an empty result from hexToBytes.
        if(textStr.length() == 0){
            return null;
        }
        
        // An odd digit count gives the last digit a leading zero: ABC becomes AB0C, which gives
        // 171 and 12.
        if(textStr.length() % 2 == 1){
            textStr = textStr.substring(0, textStr.length()-1) + "0" + textStr.charAt(textStr.length()-1);
        }
            
        byte[] byteVal;
        if((byteVal = MathDspUtils.hexToBytes(textStr)).length == 0){
            return null;
        }
        else{           
            int[] convIntVal = new int[byteVal.length];
            
            for(int i=0; i<byteVal.length; i++){
                // Masking turns the signed bytes into 0 to 255, so -1 becomes 255.
                convIntVal[i] = (int)byteVal[i] & 0xFF;
            }
            return convIntVal;
        }
    }
}
