/*
 * Creates the game screen only on the first startApp, runs it on its own thread, then toggles its
 * suspended flag as the platform pauses and resumes the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBasic extends MIDlet
{
    public MIDletBasic()
    {
		instance = this;
    }


    public void startApp()
    {
		if (gameCanvas == null) {
			gameCanvas = new GameScreen();
			Display.getDisplay(this).setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
		}
		gameCanvas.suspended = false;
    }


    public void pauseApp()
    {
		if (gameCanvas != null) {
			gameCanvas.suspended = true;
			// Pausing also flags a restart request for the screen to act on after resuming.
			gameCanvas.restartRequested = true;
		}
    }


    public void destroyApp(boolean forced)
    {
		if (instance != null) {
			instance = null;
		}
    }


	public static MIDletBasic instance;

    private GameScreen gameCanvas; 
}
