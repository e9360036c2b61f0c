import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's canvas: hands paint, keys and the loop thread to BattleEngine. */
public final class GameCanvas extends Canvas implements Runnable {

    // The game draws its own soft-key labels, so the canvas takes the whole screen.
    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Opens the link, then ends the MIDlet.
    public static void exitTo(GameMidlet game, String url) {
        try {
            game.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
        game.notifyDestroyed();
    }

    public void run() {
        BattleEngine.runGameLoop();
    }

    protected void paint(Graphics g) {
        BattleEngine.paint(g);
    }

    protected void keyPressed(int keyCode) {
        BattleEngine.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        BattleEngine.handleKey(keyCode, false);
    }

    // The loop calls this while needsShowNotify is set, after making the canvas current.
    public void showNotify() {
        BattleEngine.needsShowNotify = false;
    }

    // Hiding the canvas in play opens the pause menu, unless Glu-Ignore-Notify is set.
    protected void hideNotify() {
        if (!BattleEngine.active) {
            BattleEngine.endGame(false);
        }
    }

    protected void sizeChanged(int w, int h) {
        BattleEngine.updateScreenSize(w, h);
    }
}
