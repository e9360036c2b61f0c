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

    // A worker runs the job of the slot it was started for, then frees the slot for the callers
    // that wait on it.
    public void run() {
        int slot = BattleEngine.threadIndex;
        switch (slot) {
            case 0:
                BattleEngine.loadBoards();
                break;
            case 4:
                BattleEngine.processLoadQueue();
                break;
            case 5:
                BattleEngine.tick();
                break;
        }
        BattleEngine.workerThreads[slot] = null;
    }

    // The first start builds the canvas; every start sets the loop going, and the loop makes the
    // canvas current.
    protected void startApp() {
        if (BattleEngine.game == null) {
            BattleEngine.game = this;
            BattleEngine.createCanvas();
        }
        BattleEngine.needsShowNotify = true;
        BattleEngine.resumeGame();
    }

    protected void pauseApp() {
        BattleEngine.endGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        BattleEngine.endGame(true);
    }
}
