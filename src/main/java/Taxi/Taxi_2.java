/*
 * MIDlet entry point: the constructor builds and starts the game canvas, startApp puts it on
 * screen, and pauseApp pauses the game. destroyApp requests garbage collection, waits 200 ms, then
 * tells the platform it is finished.
 */
package Taxi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Taxi_2 extends MIDlet {
	private TaxiCanvas canvas;
	private static Taxi_2 instance;
	
	public Taxi_2() {
		super();
		instance = this;
		canvas = new TaxiCanvas();
		canvas.resetScreen();
		canvas.start();
	}
	
	protected final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        canvas.pauseGame(); 
    }

    protected final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.gc();
        try { Thread.sleep(200L); } catch(InterruptedException e) { e.printStackTrace(); }
        notifyDestroyed();
    }
	
	/**
	 * Returns the most recently constructed instance, or null before any construction.
	 */
	public final static Taxi_2 getInstance() { return instance; }
}
