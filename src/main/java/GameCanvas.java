import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's canvas: hands paint, keys and the loop thread to BattleEngine. */
public final class GameCanvas extends Canvas implements Runnable {

    public static void exitTo(GameMidlet game, String url) {
    }

    public void run() {
        BattleEngine.runGameLoop();
    }

    protected void paint(Graphics g) {
        BattleEngine.paint(g);
    }

    public void showNotify() {
    }
}
