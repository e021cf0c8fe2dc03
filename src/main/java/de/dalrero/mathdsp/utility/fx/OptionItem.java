package de.dalrero.mathdsp.utility.fx;

import de.dalrero.mathdsp.utility.MathDspUtils;
import de.dalrero.mathdsp.utility.Observable2;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * A key/value option entry whose {@link #toString()} shows the key.
 * <p>
 * Also hosts a rather primitive event pump method; doesn't support multiple
 * threading in any very meaningful way.
 */
public class OptionItem
{
	private String key;
	private String value;
	
	
	/**
	 *	Methode, die statt Thread.sleep aufgerufen werden kann. Es wird etwa 5 ms gewartet,
	 *	der Parameter wird dabei nicht ausgewertet. Auf dem AWT-Event-Thread wird innerhalb 
	 *	dieser Zeit versucht, anstehende Events ( Windows-Messages/Paint/Layout ) zu bearbeiten.
	 *	Bei ungeschickter Verwendung kann ein Deadlock entstehen!
	 *	<br><br>
	 */
	public static void pumpEvents(int millis)
	{
		// Off both the AWT and JavaFX threads this is just a fixed 5 ms sleep, whatever millis is.
		if( !SwingUtilities.isEventDispatchThread() && ! Platform.isFxApplicationThread())
		{
			MathDspUtils.sleepMillis(5);
			return;
		}
		
		int timeout = 5;
		long t0 = System.currentTimeMillis();
		
		// The loop runs for roughly 5 ms of wall-clock time; millis never changes that.
		while( System.currentTimeMillis() - t0  <  timeout )
		{
			if( SwingUtilities.isEventDispatchThread() )
			{
				Observable2<SecondaryLoop> secondaryLoop = new Observable2<>( null );
				// The queued exit runs only once AWT gets back to the queue, which ends the
				// secondary loop entered below.
				SwingUtilities.invokeLater(() -> secondaryLoop.get2().exit()  );  // sobald AWT wieder am Zug ist, verlassen wir die Pump-Loop
				
				EventQueue eventQueue;
				AWTEvent event;
				// A nested loop is entered only when an event is already pending, so an empty
				// queue costs just the sleep.
				if( ( eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue() ) != null && ( event = eventQueue.peekEvent() ) != null  )
				{
					try 
					{
						// The loop is stored before enter() so the queued exit can reach it; if
						// this throws, get2() in that runnable finds no loop.
						secondaryLoop.set2( eventQueue.createSecondaryLoop());
						secondaryLoop.get2().enter();
					}
					catch( Exception e )
					{ }
				}
			}
			else if( Platform.isFxApplicationThread() )
				; // auf dem JavaFX-Thread wird nur gewartet
			 
			// The JavaFX thread only sleeps here, so its own events wait until this method
			// returns.
			MathDspUtils.sleepMillis(5);
		}		
	}	
	
	public OptionItem(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String toString() 
	{
		// The key is what lists and combo boxes show; the value is read through getValue.
		return key;
	}
	
	/**
	 * @return the value
	 */
	public String getValue() 
	{
		return value;
	}
	

}
