import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The demo limits, the buy offer, the upsell link and the record store, through the real MIDlet. */
public class DemoTest {

    private static final String DEMO = "Glu-Demo-Enabled: true";
    private static final String URL = "Glu-Demo-URL: http://buy.example/";

    /** What the host was asked to show, among them the URLs given to platformRequest. */
    private static final List<String> host = new Vector<>();

    static {
        Message.addListener((level, title, text, error) -> host.add(text));
    }

    private Emulator game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void playLimitCountsDownAcrossStartsThenExpiresAndTheOffersNoExits() throws Exception {
        String[] jad = {DEMO, URL, "Glu-Demo-Play-Limit: 1"};
        menu(Emulator.start(jad));
        assertEquals(0, game.get("demoPlaysLeft"));
        play();
        assertEquals(34, game.get("currentState"));
        restart(jad);
        assertEquals(-1, game.get("demoPlaysLeft"));
        play();
        assertEquals(36, game.get("currentState"));
        next(53);
        choose("No");
        Emulator.waitUntil("the game to end", () -> !game.running());
        assertFalse(host.toString().contains("http://buy.example/"));
        // A spent count stays spent rather than counting on down to where the byte wraps.
        restart(jad);
        assertEquals(-1, game.get("demoPlaysLeft"));
    }

    @Test
    public void timeAndGameLimitsExpire() throws Exception {
        menu(Emulator.start(DEMO, URL, "Glu-Demo-Game-Limit: 1"));
        // The secret key opens all stages; the stage list then starts at the last one.
        game.set("creditsShown", true);
        key(42);
        game.waitFor("gateValue", 7);
        choose("Play");
        next(53);
        next(53);
        assertEquals(36, game.get("currentState"));
        game.stop();
        menu(Emulator.start(DEMO, URL, "Glu-Demo-Time-Limit: 300"));
        play();
        next(53);
        game.waitFor("currentState", 36);
    }

    @Test
    public void buyOffersYesAndTheUpsellEntryOpenTheirUrls() throws Exception {
        String[] jad = {DEMO, URL, "Glu-Demo-Play-Limit: 5", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://more.example/"};
        menu(Emulator.start(jad));
        choose("Buy");
        choose("Yes");
        Emulator.waitUntil("the game to end", () -> !game.running());
        assertTrue(host.toString().contains("http://buy.example/"));
        restart(jad);
        choose("More games");
        next(53);
        Emulator.waitUntil("the game to end", () -> !game.running());
        assertTrue(host.toString().contains("http://more.example/"));
    }

    /** Also: after a restart heroChoice is 0 while the saved hero is loaded, and an unlock keeps the hero. */
    @Test
    public void heroAndUnlockedStagesSurviveRestarts() throws Exception {
        menu(Emulator.start());
        choose("New game");
        game.waitFor("heroPickStep", (byte) 1);
        key(54);
        next(53);
        assertEquals(45, game.get("currentState"));
        next(-7);
        next(-7);
        // Leaving the options saves.
        choose("Options");
        next(-7);
        restart();
        assertEquals((byte) 1, game.get("codeByte"));
        // The secret key (with the credits seen) unlocks every stage and saves.
        game.set("creditsShown", true);
        key(42);
        game.waitFor("gateValue", 7);
        restart();
        assertEquals(7, game.get("gateValue"));
        assertEquals((byte) 1, game.get("codeByte"));
        assertEquals("Continue", ((String[]) game.get("menuEntries"))[0]);
    }

    @Test
    public void playLimitOfZeroCountsNoPlaysAndDemoWithoutUrlStaysOff() throws Exception {
        String[] jad = {DEMO, URL, "Glu-Demo-Play-Limit: 0", "Glu-Demo-Time-Limit: 60000"};
        menu(Emulator.start(jad));
        restart(jad);
        assertEquals(0, game.get("demoPlaysLeft"));
        play();
        assertEquals(34, game.get("currentState"));
        game.stop();
        menu(Emulator.start(DEMO, "Glu-Demo-Play-Limit: 3"));
        assertEquals(false, game.get("demoEnabled"));
        assertEquals("New game", ((String[]) game.get("menuEntries"))[0]);
    }

    /** Answers the sound prompt and skips the logo and splash screens up to the main menu. */
    private void menu(Emulator started) throws Exception {
        game = started;
        Emulator.waitUntil("the main menu", () -> {
            int state = (Integer) game.get("currentState");
            if (state == 33 || state == 9 || state == 13 || state == 14) {
                key(53);
                Thread.sleep(200);
            }
            return state == 22 && (Integer) game.get("layoutMode") == 1;
        });
    }

    /** Ends the game if it still runs and starts it again on the same record store. */
    private void restart(String... jad) throws Exception {
        game.stop();
        menu(Emulator.restart(jad));
    }

    /** From the main menu: Play, pick the hero, and leave the stage intro. */
    private void play() throws Exception {
        choose("Play");
        game.waitFor("heroPickStep", (byte) 1);
        key(52);
        next(53);
        next(53);
    }

    /** Moves the cursor down to the entry and picks it. */
    private void choose(String entry) throws Exception {
        Emulator.waitUntil(entry, () -> {
            String[] entries = (String[]) game.get("menuEntries");
            if (entries[(Integer) game.get("selectedRow")].equals(entry)) {
                return true;
            }
            key(56);
            Thread.sleep(150);
            return false;
        });
        next(53);
    }

    /** Presses the key until the game leaves its current state. */
    private void next(int keyCode) throws Exception {
        Object state = game.get("currentState");
        Emulator.waitUntil("a key to leave state " + state, () -> {
            key(keyCode);
            Thread.sleep(300);
            return !state.equals(game.get("currentState"));
        });
    }

    private void key(int keyCode) throws Exception {
        game.press(keyCode);
        game.release(keyCode);
    }
}
