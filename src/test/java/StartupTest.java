/*
 * Starts the MIDlet in the emulator and checks three things: JAD attributes reach the game, a soft
 * key press changes the screen, and pausing stops the game loop while resuming restarts it, which
 * shows in totalMillis growing again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The MIDlet in MicroEmulator: start, keys, pause and resume (exit: ScreensTest). */
public class StartupTest {

    private Emulator game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void startsAndReadsTheJad() throws Exception {
        game = Emulator.start("Glu-Left-Key-Code: -21");
        Emulator.waitUntil("the loop past state 5", () -> (Integer) game.get("currentState") > 5);
        // The JAD sets only the left key; the right one keeps its default of -7.
        assertEquals(-21, game.get("leftKeyCode"));
        assertEquals(-7, game.get("rightKeyCode"));
    }

    // The first screen is the sound prompt; the left soft key answers it.
    @Test
    public void softKeyReachesTheGame() throws Exception {
        game = Emulator.start();
        game.waitFor("currentState", 33);
        game.tap(-6);
        Emulator.waitUntil("the prompt answered", () -> !game.get("currentState").equals(33));
    }

    @Test
    public void pauseThenResumeContinuesTheLoop() throws Exception {
        game = Emulator.start();
        game.waitFor("currentState", 33);
        game.pause();
        // loopOwner is null once the loop has stopped. The totalMillis read then must grow after
        // resume.
        Emulator.waitUntil("the loop stopped", () -> game.get("loopOwner") == null);
        long before = (Long) game.get("totalMillis");
        game.resume();
        Emulator.waitUntil("the loop running", () -> (Long) game.get("totalMillis") > before);
    }
}
