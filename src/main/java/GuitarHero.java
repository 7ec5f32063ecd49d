import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the one game screen and answers the app properties
 * that GameScreen2.getProperty asks for.
 */
public class GuitarHero extends MIDlet{
	/** The running MIDlet, set before the screen is created. */
	public static GuitarHero properties;
	private GameScreen3 screen;

	/** The app property, or null when it is absent. */
	public String getProperty(String name){
		return getAppProperty(name);
	}

	protected void startApp(){
		if (screen == null)
		{
			properties = this;
			screen = new GameScreen3(this);
			Display.getDisplay(this).setCurrent(screen);
			Display.getDisplay(this).callSerially(screen);
		}
	}

	protected void pauseApp(){
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional){
		GameScreen2.soundManager.stopAll();
	}
}
