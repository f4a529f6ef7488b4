import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameCanvas canvas;
    public static Display display;
    private static MIDlet midlet;

    public final void startApp() {
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
        // The canvas is null here if its construction failed in the constructor, so the guard
        // skips the hide call in that case.
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stopGameThread();
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Quitting reuses the destroy path, so the game thread is stopped before notifyDestroyed is
     * sent.
     */
    public final void quit() {
        destroyApp(false);
    }

    public GameMidlet() {
        midlet = this;
        display = Display.getDisplay(this);
        try {
            canvas = new GameCanvas(this);
            // Runs only after the canvas is built; if either step throws, the trace is printed and
            // startup continues.
            GameCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
