import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * run() has three roles: the first call starts the engine, calls with splashIndex nonzero are UI
 * callbacks, and the thread started afterwards runs the splash loop.
 */
public class wof2005 extends MIDlet 
	implements Runnable
{
	public GameCanvas canvas;
	
	
	/**
	 * A reference to the running MIDlet.
	 */
	public static wof2005 instance;
	
	
	public wof2005()
	{
		instance = this;
		
		Display.getDisplay( this );
	} // end of constructor


	/**
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp()
	{
		try
		{
			if ( canvas == null )
			{
				canvas = new GameCanvas( this, readProperty( "Zaxis-App" ) );
				
				// Show the first splash image.
				showSplash();
				
				canvas.display.setCurrent( canvas );
				
				// Worker thread running the splash sequence.
				(new Thread( this )).start();
			} // end of if app not started
			else
			{
				canvas.start();
			}
		}
		catch ( Throwable t )
		{
			if ( canvas != null )
			{
				canvas.handleError( t );
			}
		}
	} // end of startApp() method

	

	/**
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp()
	{
		canvas.pause();
	} // end of pause() method


	

	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp( boolean os )
	{
		canvas.quit( true );
	} // end of quit() method


	/**
	 * Retrieves a parameter from app properties.
	 */
	public final String readProperty( String key )
	{
		String value = getAppProperty( key );
		if ( value != null )
		{
			value = value.trim();
		}

		return value;
	} // end of readProperty() method




	/**
	 * Tries to load the next splash screen.
	 */
	private boolean showSplash()
		throws IOException
	{
		String splashPath = readProperty( "Zaxis-Splash-" + (splashIndex + 1) ); 
		if ( splashPath == null )
		{
			// No more splash screens, notify the GameCanvas and quit.
			canvas.scheduleStart();
			return false;
		}
		
		String bkColor = readProperty( "Zaxis-Splash-Color-" + (splashIndex + 1) );
		
		canvas.splashImage = null;
		
		canvas.splashImage = Image.createImage( splashPath );
		
		// Take the backgroundColor.
		if ( bkColor != null )
		{
			// Read as decimal 0xRRGGBB, so 16777215 is white; other formats throw and end in
			// handleError.
			canvas.backgroundColor = Integer.parseInt( bkColor );
		}
		
		return true;
	} // end of showSplash() method


	/**
	 * Controls the splashing flow.
	 */
	public final void run()
	{
		try
		{
			if ( !splashStarted )
			{
				splashStarted = true;
				
				// Now, start the engine.
				canvas.run();
				
				// Without a first splash, showSplash already requested the engine start and no
				// loop is needed.
				if ( canvas.splashImage != null )
				{
					(new Thread( this )).start();
				}
				
				return;
			}
			else if ( splashIndex != 0 )
			{
				// Called back on the UI thread - wake up the splash thread.
				synchronized ( this )
				{
					this.notifyAll();
				}
				
				return;
			}
				
			while ( true )
			{
				// splashIndex now matches the splash on screen, so loadAll loads groups 0 to
				// splashIndex-1 and the time key uses the same number.
				splashIndex++;
				
				// Find the timeout value.
				String value = readProperty( "Zaxis-Splash-Time-" + (splashIndex) );
				
				// Load the resource groups while the splash is shown.
				canvas.loadAll();
				
				// Milliseconds; a key press, quit or error may end the wait early.
				long loadGroupTime = 1000;
				if ( value != null )
				{
					// Use the configured splash time.
					loadGroupTime = Integer.parseInt( value );
				}
				
				// Check to quit.
				synchronized ( this )
				{
					if ( canvas.failed || canvas.finished )
					{
						return;
					}
					
					// The flags are checked under the same lock as the wait, so a notifyAll from
					// quit or handleError cannot slip between them.
					this.wait( loadGroupTime );				
				}
				
				boolean showed = showSplash();
				if ( !showed )
				{
					return;
				}				
				
				synchronized ( this )
				{
					if ( canvas.failed || canvas.finished )
					{
						return;
					}
					
					// Repaint and schedule a run on the UI thread.
					canvas.repaint();				
					// The callback runs after pending repaints, so the next timed wait starts once
					// the new splash is painted.
					canvas.display.callSerially( this );
					
					// Wait until woken up again.
					this.wait();
				} // end of looking for splash time
			} // end for loop over each splash screen	
		}
		catch ( Throwable t )
		{
			canvas.handleError( t );
			return;
		}
	} // end of run() method

	
	
	/**
	 * A helper for the splash screen progress indication.
	 */
	public int splashIndex = 0;
	
	
	/**
	 * Becomes true after the first run() call.
	 */
	public boolean splashStarted = false;

	
} // end of wof2005 class
