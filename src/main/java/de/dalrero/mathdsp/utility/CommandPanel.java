/*
 * Takes hex bytes typed into a text field and writes them to the serial connection, reporting each
 * sent command through a VALUES property change. When the frame check is selected, the input is
 * validated and split into frames before sending; otherwise it is written as typed. The Up and
 * Down keys recall earlier entries from a history kept by the key listener, and input stays
 * disabled until enableInput is called.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import de.dalrero.mathdsp.serial.Connection;

public final class CommandPanel extends JPanel implements ActionListener{
	
	HexTextField output;
	/**
	 * The property name under which each sent command's text is fired, always with null as the old
	 * value.
	 */
	private static String VALUES_PROPERTY = "VALUES";
	private Connection transport;
	private JCheckBox frameCheck;
	
	public CommandPanel(final Connection _transport){
		super(new GridBagLayout());
		
		transport = _transport;
		
		output = new HexTextField();
		output.setBorder( BorderFactory.createTitledBorder("Output") );
		output.setPreferredSize(new Dimension(100,40));
		output.setEnabled(false);
		output.addActionListener(this);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		
		//up/down keys browse the history of entered commands
		final Vector<String> history = new Vector<String>();
		output.addKeyListener(new KeyAdapter(){
			// Counts steps back from the newest entry: 1 is the last entry added, 2 the one before
			// it.
			private int index=0;
			public final void keyPressed(KeyEvent event){
				int key;
				if ( (key = event.getKeyCode()) == KeyEvent.VK_UP ){
					index++;
					try{
						// Stepping past either end clears the field and resets the count; for
						// example, Down from the newest entry asks for index size and lands in the
						// catch.
						String toset = history.get( history.size()-index );
						output.setText( toset );
					}catch(Exception e){
						output.setText("");
						index = 0;
					}
					// Consuming the event keeps the field's own key handling from acting on the
					// arrow.
					event.consume();
				}else if ( key == KeyEvent.VK_DOWN ){
					index--;
					try{
						String toset = history.get( history.size()-index );
						output.setText( toset );
					}catch(Exception e){
						output.setText("");
						index = 0;
					}
					event.consume();
				}else if ( key == KeyEvent.VK_ENTER ){
					// Every Enter is recorded, including empty text, and browsing restarts from
					// the newest entry.
					history.add( output.getText() );
					index = 0;
				}
			}
		});
		
		frameCheck = new JCheckBox("frame check is activated", true);
		// Starts selected but locked until enableInput.
		frameCheck.setEnabled(false);
		
		MathDspUtils.addToGridBag(this, output, 0, 0);
		
		MathDspUtils.addToGridBag(this, frameCheck, 0,1);
	}
	
	private String getOutputText(){
		String outputStr = output.getText();
		return outputStr;
	}
	
	public final void actionPerformed(ActionEvent e){
		if (getOutputText().length() == 0){ return; }
		
		if ( !frameCheck.isSelected() ){
			
			firePropertyChange(VALUES_PROPERTY, null, getOutputText());
			int[] info = output.getBytes();
			transport.write2( info );
			output.setText("");
			return;
		
		}
		
		int[] info = output.getBytes();
		
		//parse the byte array: if more than one frame is written, split and send them separately
		int[] parseTarget = info;
		// A frame is a start byte, a length byte N, N payload bytes and an end byte equal to the
		// start byte, N+3 bytes in all; for example, 7E 01 AA 7E 7E 00 7E sends 7E 01 AA 7E,
		// leaves 7E 00 7E in the field, then sends that as the final frame.
		while ( parseTarget.length > 0 ){
			if ( parseTarget.length > 2 ){
				// A declared length longer than the remaining bytes aborts further sending, but
				// frames sent in earlier passes of the loop stay sent.
				if ( parseTarget.length < parseTarget[1] +3 ){
					JOptionPane.showMessageDialog(new Frame(), "Command is too short.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if( parseTarget[0]==parseTarget[parseTarget[1]+2] && parseTarget.length==parseTarget[1]+3 ){
					this.firePropertyChange(VALUES_PROPERTY, null, output.getText());
					transport.write2(parseTarget);
					output.setText("");
					return;
				}else if ( parseTarget[0]==parseTarget[ parseTarget[1]+2 ] && parseTarget.length>parseTarget[1]+3 ){
					int[] newTarget = Arrays.copyOfRange(parseTarget, 0, parseTarget[1]+3);
					String valuesStr = "";
					for( int i=0; i<newTarget.length; i++ ){
						valuesStr += String.format("%02X", newTarget[i]) + " ";
					}
					this.firePropertyChange(VALUES_PROPERTY, null, valuesStr);
					
					transport.write2( newTarget );
					
					parseTarget = Arrays.copyOfRange(parseTarget, parseTarget[1]+3, parseTarget.length);
					String parseTargetStr = "";
					for( int i=0; i<parseTarget.length; i++ ){
						parseTargetStr += String.format("%02X", parseTarget[i]) + " ";
					}
					// An error on a later frame therefore leaves only the unsent bytes in the
					// field.
					output.setText(parseTargetStr);
				}else{
					JOptionPane.showMessageDialog(new Frame(), "Please check your start and end byte.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}else{
				JOptionPane.showMessageDialog(new Frame(), "Command must have more than 2 bytes. ", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}		
	}
	
	public final void requestFocus(){
		output.requestFocus();
	}
	
	public final void enableInput(){
		output.setEnabled(true);
		output.requestFocus();
		frameCheck.setEnabled(true);
	}
	
	public final void disableInput(){
		output.setEnabled(false);
		frameCheck.setEnabled(false);
	}
	
}
