package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class Midlet extends MIDlet {
   
    private MainCanvas canvas;
    private Display display;
    private static Midlet instance;
    
    public Midlet() {
	instance = this;
	display = Display.getDisplay(this);
	canvas = MainCanvas.getInstance();
    }
    
    public static Midlet getInstance() {
	return instance;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	instance.notifyDestroyed();
    }

    protected void pauseApp() {
	canvas.activate();
	instance.notifyPaused();
    }

    protected void startApp() {
	if (canvas.isActive()) {
	    canvas.refresh();
	    canvas.deactivate();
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
