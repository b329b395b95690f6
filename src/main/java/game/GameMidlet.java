package game;

import game.tile.GameLoopCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Application root.  Owns the {@link Display} and the single
 * {@link GameLoopCanvas} shown on it.
 */
public final class GameMidlet extends MIDlet {

    private static GameMidlet instance;

    protected Display display;
    protected GameLoopCanvas engine;

    public GameMidlet() {
        // getInstance returns null until this constructor has run.
        instance = this;
        display = Display.getDisplay(this);
        engine = new GameScreen();
    }

    protected void startApp() {
        try {
            // Started before being shown; any exception is printed and swallowed, leaving the
            // previous screen current.
            engine.start();
            showScreen(engine);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        engine.shutdown();
    }

    public void exit() {
        // The platform does not call destroyApp after notifyDestroyed, so cleanup runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
        engine.stopThread();
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void showScreen(Displayable d) {
        display.setCurrent(d);
    }

    public boolean vibrate(int duration) {
        // Vibrates only while the vibrationSupported flag is set; otherwise returns false without
        // touching the display.
        if (GameLoopCanvas.vibrationSupported) {
            return display.vibrate(duration);
        }
        return false;
    }
}
