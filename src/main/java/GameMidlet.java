import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas and the game loop, and runs the worker jobs that
 * BattleEngine.startThread hands out by slot.
 */
public final class GameMidlet extends MIDlet implements Runnable {

    public String getProperty(String key, String def) {
        String value = getAppProperty(key);
        return value == null ? def : value;
    }

    public void run() {
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
