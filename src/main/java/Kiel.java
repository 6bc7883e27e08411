import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas and starts its game loop.
 */
public final class Kiel extends MIDlet {

	public static Kiel instance;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			HanDynastyCanvas canvas = new HanDynastyCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
