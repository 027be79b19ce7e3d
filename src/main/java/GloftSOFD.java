import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet {

    static GloftSOFD instance;
    static GameCanvas gameCanvas = null;
    static Display display = null;

    public GloftSOFD() {
        instance = this;

    }

    public void startApp() {

        if (display == null) {
            display = Display.getDisplay(this);
        }

        // startApp also runs after a pause, so the canvas and its thread are created once; later
        // calls only reshow and resume it.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            // Setting the canvas that is still current would show it and then hide it again on
            // the emulator, which leaves the game paused.
            if (display.getCurrent() != gameCanvas) {
                display.setCurrent(gameCanvas);
            }
            GameCanvas.resumeRendering();
        }
    }

    public void pauseApp() {
        notifyPaused();
        GameCanvas.pauseRendering();
    }

    public void destroyApp(boolean unconditional) {

        // Nothing is saved if startApp never created the canvas.
        if (gameCanvas != null && GameCanvas.saveNeeded) {
            GameCanvas.saveState(true);
        }

        notifyDestroyed();
    }
}
