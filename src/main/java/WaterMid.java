import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it shows one WaterCanvas and starts its tick thread.
 */
public final class WaterMid extends MIDlet {
    private WaterCanvas canvas;

    /**
     * Runs again after every pause, so the canvas is created and started only the first time.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new WaterCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Called by WaterCanvas once its tick loop has ended.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }
}
