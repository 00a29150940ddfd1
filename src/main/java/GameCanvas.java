import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hosts the splash screens and the engine; run() is the loader thread body and also a callSerially
 * callback, so started and engine pick its branch.
 */
public final class GameCanvas extends Canvas
	implements Runnable
{ 
	public short width;
	public short height;
	
	public Image splashImage;
	public int backgroundColor;	
	
	
	// Number of resource groups already loaded.
	private int loadIndex;	
	

	// MIDlet properties.
	public String title;
	public String oomMessage;
	public String errorMessage;
	

	// Main hosting MIDlet.
	public wof2005 midlet;

	
	// Reference to current display.
	public Display display;
	
	
	// Custom render screen, which will do pretty much all work.
	private GameScreen engine;	
	
	
	// Becomes true after the first run() call spawned the loader thread.
	private boolean started = false;
	
	/**
	 * Becomes true when the engine is being started.
	 */
	private volatile boolean initialized;
	

	/**
	 * Becomes true when the splash sequence asks the engine to start.
	 */
	private volatile boolean startRequested;	

	
	/**
	 * True while the engine is running, false after hideNotify() or pause().
	 */
	private volatile boolean active;
	
	/**
	 * Becomes true when quit() was called.
	 */
	public volatile boolean finished;
		
	
	/**
	 * Becomes true when an error was detected. Can not resume for the second time on the MIDlet.
	 */
	public volatile boolean failed;
	
	
	/**
	 * Loads the error texts and sets up the full screen canvas.
	 */
	public GameCanvas( wof2005 midlet, String resName )
	{
		this.midlet = midlet;
		
		title			= midlet.readProperty( "Zaxis-Error-Title" );
		
		errorMessage	= midlet.readProperty( "Zaxis-Error-Message" );
		oomMessage		= midlet.readProperty( "Zaxis-OOME-Message" );
		
		display = Display.getDisplay( midlet );
		
		width = 176;
		height = 220;
		
		setFullScreenMode( true );
	} // end of constructor
	

	
	
	
	
	
	/**
	 * First call spawns the loader thread, the second creates the engine,
	 * later calls start the engine.
	 */
	public final void run()
	{
		try
		{
			if ( !started )
			{
				started = true;
				
				// Initiate engine creation.
				(new Thread( this )).start();
			}
			else if ( engine == null )
			{
				// Built outside the lock so a slow creation does not block scheduleStart or quit.
				GameScreen ng = GameScreen.create();
				ng.init( this );
				synchronized ( this )
				{
					// "publish" the completed engine so the app to be able to quit it.
					engine = ng;

					// The splash sequence may have ended before the engine existed, when
					// scheduleStart skipped the callback, so it is queued here.
					if ( startRequested )
					{
						scheduleStart();
					}

					if ( finished ) return;
				}
			}
			else
			{
				synchronized ( this )
				{
					if ( !initialized )
					{
						// Set before loading so a second queued callback does nothing.
						initialized = true;
						active = true;
						
						try
						{
							loadAll();
							engine.returnToMenu();
						}
						catch ( Throwable t )
						{
							handleError( t );
							return;
						}
						
						// Paused while starting - suspend the engine now.
						if ( !active )
						{
							// pause() suspends only while active is true, so it is set back first
							// for the deferred suspend to reach the engine.
							active = true;
							pause();
						}						
						

						// Quit if this was requested while starting.
						if ( finished )
						{
							// quit() returns at once while finished is set; clearing it lets this
							// deferred quit destroy the started engine and exit.
							finished = false;
							quit( true );
						}
					} // end if state is loading
				} // end of sync
			} // end if initing engine was inited
		}
		catch ( Throwable t )
		{
			handleError( t );
		}
	} // end of run()

	
	
	
	public final void scheduleStart()
	{
		synchronized ( this )
		{
			startRequested = true;
			
			// Before the engine exists the request is only recorded; the loader thread acts on it
			// after publishing the engine.
			if ( engine != null && !initialized )
			{
				display.callSerially( this );
			}
		}
		
	} // end of scheduleStart() method
	
	
	
	
	/**
	 * Counterpart for pauseApp() of the host midlet.
	 */
	public final void pause()
	{
		if ( !failed )
		{
			if ( initialized && active )
			{
				engine.pause();
			}
			
			active = false;
		}
		
	} // end of pause() method
	
	
	public final void start()
	{
		if ( failed )
		{
			midlet.notifyDestroyed();
			return;
		}

		try
		{
			if ( initialized && !active )
			{
				if ( engine != null )
				{
					active = true;
					splashImage = null;
					engine.resume();
				}
			}
		}
		catch ( Throwable t )
		{
			handleError( t );
		}				
	} // end of start() method
	
	
	/**
	 * Exits the game.
	 * @param exit whether to notify the system that the MIDlet is destroyed
	 */
	public final void quit( boolean exit )
	{
		synchronized ( this )
		{
			// No way to reinitialize from here.
			if ( finished ) return;
		
			finished = true;
			pause();
			// Only a started engine is destroyed, and none after handleError cleared it; a quit during
			// startup is carried out by run() after the start.
			if ( initialized && engine != null )
			{
				engine.destroy();
			}
		
			// Wake up the splash thread.
			synchronized ( midlet )
			{
				midlet.notifyAll();
			}
		
			if ( exit )
			{
				midlet.notifyDestroyed();
			}
		}
	} // end of quit() method
	
	
	
	

	/**
	 * Only pause if we are running.
	 */
	public final void hideNotify()
	{
		pause();
	}
	
	
	public final void showNotify()
	{
		start();
	}
	
	// Show the error message and stop the game.
	public final void handleError( Throwable t )
	{
		try
		{
			// This method may be invoked from a lot places at once so watch for that.
			if ( failed ) return;
			
			// Clearing engine stops paint and keyPressed from routing to it.
			engine = null;
			failed = true;
			t.printStackTrace();
			
			// Wake up the splash thread.
			synchronized ( midlet )
			{
				midlet.notifyAll();
			}
			
			if ( display != null )
			{
				String msg = t instanceof OutOfMemoryError
						? oomMessage
						: t.getMessage();

				
				if ( msg == null || msg.length() == 0 )
				{
					msg = errorMessage + "\n" + t.getClass().getName();
				}
				else
				{
					msg = errorMessage + "\n" + msg;					
				}
				
				Alert alert = new Alert( title, msg, null, AlertType.ERROR );
				
				// After the alert is dismissed the display returns to this canvas.
				display.setCurrent( alert, this );
				return;
			}
		}
		catch ( Throwable t2 )
		{
			// Ignored, the MIDlet is destroyed below.
		}		
		
		midlet.notifyDestroyed();		
	} // end of handleError() method
	

	
	public final int getGameAction( int keyCode )
	{
		switch ( keyCode )
		{
		case '*':
			return LEFT;
			
		case '#':
			return RIGHT;
			
		// Device key codes mapped to engine-specific actions.
		case -7:
			return -10;
			
		case -6:
			return -9;
			
			default:
				// Number keys yield no game action, so the device cannot map them to directions.
				if ( keyCode >= Canvas.KEY_NUM0
						&& keyCode <= Canvas.KEY_NUM9 )
				{
					return 0;
				}
				
				try
				{
					// Canvas.getGameAction throws IllegalArgumentException for an invalid key
					// code; such keys get 0.
					return super.getGameAction( keyCode );
				}
				catch ( Exception e )
				{
					return 0;
				}
		}
	} // end of getGameAction() method	
	
	
	/**
	 * @see javax.microedition.lcdui.Canvas#keyPressed (int)
	 */
	public final void keyPressed( int keyCode )
	{
		try
		{
			// Any key before the engine starts cuts the current splash wait short.
			if ( !initialized )
			{
				// Wake up the splash thread.
				synchronized ( midlet )
				{
					midlet.notifyAll();
				}
			}
			
			if ( engine == null || !active )
			{
				return;
			}

			int ga = getGameAction( keyCode );
			engine.keyPressed( keyCode, ga );
		}
		catch ( Throwable t )
		{
			handleError( t );
		}
	} // end of keyPressed() method
	
	
	
	/**
	 * Loads the resource groups up to the current splash index.
	 */
	public final void loadAll() throws Throwable
	{
		if ( engine != null )
		{
			// loadIndex persists, so each group loads once; with splashIndex 3, groups 0, 1 and 2
			// are loaded.
			while ( loadIndex < midlet.splashIndex )
			{
				engine.initScreen( loadIndex++ );
			}
		}
	} // end of loadAll() method


	/**
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint( Graphics g )
	{
		g.setClip( 0, 0, width, height );
		
		try
		{
			if ( active && engine != null )
			{
				engine.paint( g );
			}
			else
			{
				// Render whatever we can get - splash image and background color.
				g.setColor( backgroundColor );
				g.fillRect( 0, 0, width, height );
				
				if ( splashImage != null )
				{
					g.drawImage( splashImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER );
				}
			}
		}
		catch ( Throwable t )
		{
			handleError( t );
		}
	} // end of paint() method

	
} // end of GameCanvas class
