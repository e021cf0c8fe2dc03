package de.dalrero.mathdsp.gui.fx.input;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * This class manages the input of hex numbers in a text field. Each two chars are separated with a space.
 * Valid chars for hex numbers are "0123456789abcdefABCDEF".
 * 
 */
public final class HexInputHandler implements EventHandler
{
    
  /**
   * Constructor of the handler which requires a text field.
   * 
   * @param textfield A text field for the entry of hex numbers.
   */
  public HexInputHandler(final TextField textfield)
  {
    this.textField = textfield;
  }
  
  /**
   * Text field whose input is managed by this handler.
   */
  private final TextField textField;
  
  /**
   * Stores the current event to be able to consume it.
   */
  private KeyEvent currentEvent;
  
  /**
   * Gets the next entered numbers and inserts it into the current text  of the text field. Ensures that the text in
   * the text field is a valid hex number, made up of two hex chars per byte.
   * 
   * @param characters The entered number string.
   */
  private void insertText(String characters)
  {
    int caretPosition = textField.getCaretPosition();
    String oldValue = textField.getText();
    String newValue;
    String formatted;
    int newCaretPosition;
    // Difference between the formatted and raw length of the entered characters, i.e. the spaces
    // formatHex adds inside them; "ABC" becomes "AB C", so the adjustment is 1.
    int lengthAdjustment = formatHex(characters).length() - characters.length();
    
    if(textField.getSelection().getLength() > 0)                                /* text has been selected by the user */
    {
      /*replace the selected part with the entered characters*/
      int start = textField.getSelection().getStart();
      int end = textField.getSelection().getEnd();
      newValue = oldValue.substring(0,start)+characters+oldValue.substring(end,oldValue.length());
      formatted = formatHex(newValue);
      
      /*position the cursor depending on the selected part*/
      if(oldValue.substring(start,start + 1).equals(" "))
      {
        // When the selection starts on a separator space, the caret moves one further so it lands
        // after the space that formatting puts back.
        newCaretPosition = (oldValue.substring(0,start).length() + characters.length() + lengthAdjustment + 1);
      }
      else
      {
        newCaretPosition = (oldValue.substring(0,start).length() + characters.length() + lengthAdjustment);
      }
    }
    else                                                                        /* a part has not been selected */
    {
      if(oldValue.equals(""))                                 /* text is empty */
      {
        newValue = characters;
      }
      else                                                    /* text is not empty */
      {
        // The caret index is taken from the formatted text, so the characters go in between the
        // existing pairs and formatHex regroups the whole string afterwards.
        newValue = (oldValue.substring(0,caretPosition)+characters+oldValue.substring(caretPosition,oldValue.length()));
      }
      formatted = formatHex(newValue);
      
      /*position the cursor depending on the inserted characters*/
      if((characters.length()%2 != 0) && (caretPosition != oldValue.length())
      && (((caretPosition + 1) <= oldValue.length()) && (oldValue.substring(caretPosition,caretPosition + 1).equals(" "))) == false)
      {
        newCaretPosition = (caretPosition + characters.length() + lengthAdjustment);
      }
      else
      {
        newCaretPosition = (caretPosition + characters.length() + lengthAdjustment + 1);
      }
    }
    // Setting the text first and then the caret matters, because setText moves the caret; a
    // position past the end of the new text is left to positionCaret.
    textField.setText(formatted);
    textField.positionCaret(newCaretPosition);
    
    /*consume the event to avoid changes made by using the standard java text field*/
    currentEvent.consume();
  }
  
  /**
   * Deletes chars depending on the cursor position.
   * 
   * @param keyCode The pressed key.
   */
  private void handleDelete(KeyCode keyCode)
  {
    int caretPosition = textField.getCaretPosition();
    String oldValue = textField.getText();
    String newValue = oldValue;
    String formatted;
    int newCaretPosition = caretPosition;
    
    /*deletes the selection, if anything has been selected*/
    if(textField.getSelection().getLength() > 0)
    {
      int start = textField.getSelection().getStart();
      int end = textField.getSelection().getEnd();
      newValue = (oldValue.substring(0, start) + oldValue.substring(end, oldValue.length()));
      newCaretPosition = start;
    }
    else
    {
      /*deletes the character before the caret*/
      if(keyCode == KeyCode.BACK_SPACE ? caretPosition > 0 : false)
      {
        // A space before the caret means the caret sits just after a separator, so the space and
        // the hex char before it are removed together; this needs caretPosition >= 2.
        if(oldValue.substring(caretPosition - 1,caretPosition).equals(" "))
        {
          newValue = (oldValue.substring(0,caretPosition - 2) + oldValue.substring(caretPosition, oldValue.length()));
          newCaretPosition = (caretPosition - 2);
        }
        else
        {
          newValue = (oldValue.substring(0,caretPosition - 1) + oldValue.substring(caretPosition, oldValue.length()));
          newCaretPosition = (caretPosition - 1);
        }
      }
      
      /*deletes the character after the caret*/
      if(keyCode == KeyCode.DELETE ? caretPosition < oldValue.length() : false)
      {
        if(oldValue.substring(caretPosition,caretPosition+1).equals(" "))
        {
          // A space after the caret is dropped together with the following hex char, so one Delete
          // removes one digit rather than only the separator.
          newValue = (oldValue.substring(0,caretPosition) + oldValue.substring(caretPosition + 2, oldValue.length()));
        }
        else
        {
          newValue = (oldValue.substring(0,caretPosition) + oldValue.substring(caretPosition + 1, oldValue.length()));
        }
        newCaretPosition = caretPosition;
      }
    }
    // The text is reformatted after every delete so the pairs are regrouped; deleting a char from
    // "AB CD" at index 1 gives "AC D".
    formatted = formatHex(newValue);
    textField.setText(formatted);
    textField.positionCaret(newCaretPosition);
    
    /*consume the event to avoid changes made by using the standard java text field*/
    currentEvent.consume();
  }
  
  /**
   * Executes a clipboard function depending on the given command string.
   * 
   * @param command The given command stands for "copy", "paste" or "cut".
   */
  private void clipboardAction(String command)
  {
    final Clipboard clipboard = Clipboard.getSystemClipboard();
    
    if(command.equals("copy"))
    {
      /*copies the selected text*/
      ClipboardContent content;
      
      content = new ClipboardContent();
      content.putString(textField.getSelectedText());
      clipboard.setContent(content);
    }
    if(command.equals("paste"))
    {
      /*takes a character only if it is a valid hex char*/
      if(!clipboard.hasString())
      {
        currentEvent.consume();
        return;
      }
      String clipboardString = clipboard.getString().toUpperCase(); 
      String validCharacters = "";
      char currentCharacter;
      
      for(int i=0;i<clipboardString.length();i++)
      {
        currentCharacter = clipboardString.charAt(i);
        if("0123456789ABCDEF".indexOf(currentCharacter)>=0)
        {
          validCharacters = validCharacters+currentCharacter;
        }
      }
      insertText(validCharacters);
    }
    if(command.equals("cut"))
    {
      /*copies the selected text and cuts it*/
      ClipboardContent content;
      content = new ClipboardContent();
      content.putString(textField.getSelectedText());
      clipboard.setContent(content);
      // DELETE with a selection removes exactly the selected range, so cut copies first and then
      // reuses the delete path.
      handleDelete(KeyCode.DELETE);
    }
  }
  
  /**
   * Removes all invalid characters from an input of a string.
   * 
   * @param input The regarded string.
   * @return The formatted string contains only hex representations of bytes (two chars each) separated by a space char.
   */
  private static String formatHex(String input)
  {
    int counter = 0;
    String validCharacters="";
    char c;
    // Existing spaces are stripped before regrouping, so the output is independent of the input
    // spacing and the result is always uppercase.
    input = input.replace(" ","").toUpperCase();
    for(int i=0;i<input.length();i++)
    {
      c=input.charAt(i);
      if("0123456789ABCDEF".indexOf(c)>=0)
      {
        validCharacters=validCharacters+c;
        /*append a space*/
        if(counter++ % 2 == 1 && i!=input.length()-1)
        {
          validCharacters = validCharacters + " ";
        }
      }
    }
    return validCharacters;
  }
  
  /**
   * Handles entered keys and preserve the format of the given string by {@link #formatHex(String)}.
   * 
   * @param event The event which provides the key code.
   */
  @Override
  public final void handle(Event event)
  {
    KeyEvent keyEvent = (KeyEvent) event;
    this.currentEvent = keyEvent;
    
    // Only key presses are handled here; the key is mapped to a hex char or command and the event
    // is consumed inside the helper methods.
    if(keyEvent.getEventType() == KeyEvent.KEY_PRESSED)
    {
      switch(keyEvent.getCode())
      {
        case NUMPAD1:
        case DIGIT1:
          this.insertText("1");
          break;
        case NUMPAD2:
        case DIGIT2:
          this.insertText("2");
          break;
        case NUMPAD3:
        case DIGIT3:
          this.insertText("3");
          break;
        case NUMPAD4:
        case DIGIT4:
          this.insertText("4");
          break;
        case NUMPAD5:
        case DIGIT5:
          this.insertText("5");
          break;
        case NUMPAD6:
        case DIGIT6:
          this.insertText("6");
          break;
        case NUMPAD7:
        case DIGIT7:
          this.insertText("7");
          break;
        case NUMPAD8:
        case DIGIT8:
          this.insertText("8");
          break;
        case NUMPAD9:
        case DIGIT9:
          this.insertText("9");
          break;
        case NUMPAD0:
        case DIGIT0:
          this.insertText("0");
          break;
        case A:
          // Control shortcuts are recognised while Control is held, so Ctrl held
          // down with the letter selects, copies, pastes or cuts instead of inserting.
          if(keyEvent.isControlDown())
          {
            this.textField.selectAll();
          }
          else
          {
            this.insertText("A");
          }
          break;
        case B:
          this.insertText("B");
          break;
        case C:
          if(keyEvent.isControlDown())
          {
            clipboardAction("copy");
          }
          else
          {
            this.insertText("C");
          }
          break;
        case D:
          this.insertText("D");
          break;
        case E:
          this.insertText("E");
          break;
        case F:
          this.insertText("F");
          break;
        // V and X insert nothing without Control, because they are not hex digits.
        case V:
          if(keyEvent.isControlDown())
          {
            clipboardAction("paste");
          }
          break;
        case X:
          if(keyEvent.isControlDown())
          {
            clipboardAction("cut");
          }
          break;
        case DELETE:
          handleDelete(keyEvent.getCode());
          break;
        case BACK_SPACE:
          handleDelete(keyEvent.getCode());
          break;
        // Arrow, Home and End keys position the caret here; UP acts like HOME and DOWN acts like
        // END.
        case LEFT:
        case RIGHT:
        case UP:
        case DOWN:
        case HOME:
        case END:
          KeyCode keyCode = keyEvent.getCode();
          int position = this.textField.getCaretPosition();
          int newPosition = 0;
          switch(keyCode)
          {
            case LEFT:
              newPosition = position-1;
              break;
            case RIGHT:
              newPosition = position+1;
              break;
            case UP:
            case HOME:
              newPosition = 0;
              break;
            case DOWN:
            case END:
              newPosition = this.textField.getText().length();
              break;
            default:
              break;
          }
          if(keyEvent.isShiftDown())
          {
            this.textField.selectPositionCaret(newPosition);
          }
          else
          {
            this.textField.positionCaret(newPosition);
          }
          keyEvent.consume();
          break;
        default:
          break;
      }

    }
    else
    {
      /*events other than key presses are consumed*/
      keyEvent.consume();
    }
  }
  
}
