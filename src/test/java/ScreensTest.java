/*
 * Drives the front-end screens of the emulated MIDlet by key presses: start-up, the locale and
 * sound prompts, the main menu with its Options, Help, About and Exit entries, and New game and
 * Continue. Each test starts a fresh emulator and reads the game's state number, menu entries,
 * highlighted row and title by name. It moves the highlight with DOWN and confirms with FIRE, and
 * the @After hook stops the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** The front-end screens, driven through the game's MIDlet in MicroEmulator. */
public class ScreensTest {

    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int FIRE = -5;
    private static final int BACK = -7;

    private Emulator game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    private int state() throws Exception {
        return (Integer) game.get("currentState");
    }

    private void key(int keyCode) throws Exception {
        game.press(keyCode);
        Thread.sleep(150);
        game.release(keyCode);
        Thread.sleep(150);
    }

    /** Answers the sound prompt with No and skips the logo and the boards. */
    private void toMenu() throws Exception {
        // State 33 first shows the sound prompt. FIRE answers it with the highlighted row.
        game.waitFor("currentState", 33);
        key(FIRE);
        Emulator.waitUntil("the main menu", () -> {
            // Only screens 9 to 14 get FIRE; any other state is simply waited out.
            if (state() >= 9 && state() <= 14) {
                key(FIRE);
            }
            return state() == 22;
        });
    }

    private String[] menu() throws Exception {
        return (String[]) game.get("menuEntries");
    }

    /** Moves the highlight down to the entry. */
    private void select(String entry) throws Exception {
        List<String> entries = Arrays.asList(menu());
        // The check makes a missing entry fail at once, instead of DOWN being pressed forever.
        assertTrue(entry + " in " + entries, entries.contains(entry));
        while (!entry.equals(entries.get((Integer) game.get("selectedRow")))) {
            key(DOWN);
        }
    }

    private void choose(String entry, int state) throws Exception {
        select(entry);
        key(FIRE);
        game.waitFor("currentState", state);
    }

    @Test
    public void startUpShowsTheScreensUpToTheMainMenu() throws Exception {
        game = Emulator.start();
        game.waitFor("currentState", 33);
        key(FIRE);
        Set<Integer> seen = new HashSet<>();
        Emulator.waitUntil("the main menu", () -> {
            // seen.add is true only the first time a state appears. So FIRE is pressed once, at
            // 14, and every other screen must pass by itself.
            if (seen.add(state()) && state() == 14) {
                key(FIRE);
            }
            return state() == 22;
        });
        // All eight screens, including 23 and 24, must show between the prompt and the main menu.
        for (int state : new int[]{9, 10, 11, 12, 13, 14, 23, 24}) {
            assertTrue("state " + state + " in " + seen, seen.contains(state));
        }
    }

    @Test
    public void multiLocaleOffersTheLanguages() throws Exception {
        game = Emulator.start("Glu-Locale: multi");
        // The multi locale shows a language list, state 4, before the sound prompt.
        game.waitFor("currentState", 4);
        assertArrayEquals(new String[]{"English", "Fran\u00e7ais"}, menu());
        choose("Fran\u00e7ais", 33);
        assertEquals("Activer le son ?", game.get("menuTitle"));
    }

    @Test
    public void soundPromptSetsTheSound() throws Exception {
        game = Emulator.start();
        game.waitFor("currentState", 33);
        // Yes and No both go on to state 9. soundOn reflects the answer, and each run is a fresh
        // start.
        choose("Yes", 9);
        assertEquals(true, game.get("soundOn"));
        game.stop();
        game = Emulator.start();
        game.waitFor("currentState", 33);
        choose("No", 9);
        assertEquals(false, game.get("soundOn"));
    }

    @Test
    public void mainMenuListsItsItemsAndBackAsksToExit() throws Exception {
        game = Emulator.start();
        toMenu();
        assertArrayEquals(new String[]{"New game", "Options", "Help", "About", "Exit"}, menu());
        choose("Help", 28);
        key(BACK);
        game.waitFor("currentState", 22);
        // BACK from Help returns to the main menu; BACK there asks to exit, again in state 33.
        key(BACK);
        game.waitFor("currentState", 33);
        assertEquals("Exit the game?", game.get("menuTitle"));
        choose("No", 22);
    }

    @Test
    public void optionsToggleTheSoundAndSaveTheSettings() throws Exception {
        game = Emulator.start();
        toMenu();
        choose("Options", 27);
        assertEquals("Sound Off", menu()[0]);
        // After the No at start-up the label reads "Sound Off". FIRE toggles it, and both the
        // label and soundOn change.
        key(FIRE);
        Emulator.waitUntil("Sound On", () -> menu()[0].equals("Sound On"));
        assertEquals(true, game.get("soundOn"));
        key(BACK);
        game.waitFor("currentState", 22);
        RecordStore store = RecordStore.openRecordStore("superbat.1p_0", false);
        // Leaving Options saves the settings as record 1, 512 bytes long.
        assertEquals(512, store.getRecord(1).length);
        store.closeRecordStore();
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        game = Emulator.start();
        toMenu();
        for (String entry : new String[]{"Help", "About"}) {
            choose(entry, entry.equals("Help") ? 28 : 29);
            assertEquals(0, game.get("firstVisibleRow"));
            // Each DOWN moves firstVisibleRow on by one and UP moves it back by one: 0, then 2,
            // then 1.
            key(DOWN);
            key(DOWN);
            assertEquals(2, game.get("firstVisibleRow"));
            key(UP);
            assertEquals(1, game.get("firstVisibleRow"));
            key(BACK);
            game.waitFor("currentState", 22);
        }
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        game = Emulator.start();
        toMenu();
        choose("Exit", 33);
        select("Yes");
        // FIRE is pressed and never released; the test then waits until the MIDlet no longer runs.
        game.press(FIRE);
        Emulator.waitUntil("the end of the MIDlet", () -> !game.running());
    }

    @Test
    public void newGameOpensTheHeroChoiceAndContinueTheStages() throws Exception {
        game = Emulator.start();
        toMenu();
        choose("New game", 40);
        // Progress as the end of the second stage saves it: the settings record with stage 3 open.
        byte[] record = new byte[512];
        record[2] = 2;
        RecordStore store = RecordStore.openRecordStore("superbat.1p_0", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        game.stop();
        game = Emulator.restart();
        toMenu();
        // The restarted game reads the record. Byte 2 set to 2 lists three stages, with the last
        // one highlighted.
        choose("Continue", 42);
        assertArrayEquals(new String[]{"Stage 1", "Stage 2", "Stage 3"}, menu());
        assertEquals(2, game.get("selectedRow"));
    }

    @Test
    public void pickedHeroLeadsToTheStageIntro() throws Exception {
        game = Emulator.start();
        toMenu();
        choose("New game", 40);
        // heroPickStep is a Byte; any non-zero value means the choice screen takes keys.
        Emulator.waitUntil("the opening", () -> (Byte) game.get("heroPickStep") != 0);
        key(LEFT);
        key(FIRE);
        game.waitFor("currentState", 45);
        assertEquals("Stage 1", game.get("menuTitle"));
        assertEquals("The city streets at night.", menu()[0]);
    }
}
