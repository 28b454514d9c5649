/*
 * Acts as the MIDlet entry point: it builds the puzzle canvas and initializes its game at
 * construction, then shows the canvas and starts its thread whenever the platform calls startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SantasPuzzleParty extends MIDlet {
	
    PuzzleCanvas canvas = new PuzzleCanvas(this);
    Display display;
    
    public SantasPuzzleParty() {
        display = Display.getDisplay(this);
        canvas.initGame();
    }

    public void startApp() {
        display.setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
        // ignores pausing
    }

    public void destroyApp(boolean unconditional) {
        // The display is cleared before the canvas is notified and the MIDlet reports itself
        // destroyed.
        display.setCurrent(null);
        canvas.callHideNotify();
        notifyDestroyed();
    }

}
