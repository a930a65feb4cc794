package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class Midlet extends MIDlet {
   
    private MainCanvas engine;
    private Display display;
    private static Midlet instance;
    
    public Midlet() {
	instance = this;
	display = Display.getDisplay(this);
	engine = MainCanvas.getInstance();
    }
    
    public static Midlet getInstance() {
	return instance;
    }

    protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
	instance.notifyDestroyed();
    }

    protected void pauseApp() {
	engine.pause();
	instance.notifyPaused();
    }

    protected void startApp() {
	if (engine.isPaused()) {
	    engine.refresh();
	    engine.resume();
	}
    }
    
    public static void terminate() {
	try {
	    instance.destroyApp(true);
	    instance = null;
	} catch (MIDletStateChangeException e) {
	}
    }
    
    public final Display getDisplay() {
	return display;
    }
}
