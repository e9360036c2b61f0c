/*
 * Plays the game end to end in MicroEmulator. Each test starts the MIDlet, gets past the sound
 * prompt, the boards and the menus by key presses, picks a hero and closes the stage's start
 * dialog, then steers and inspects the live stage. Game state is read by name through game.get.
 * Units are read by reflection on the Unit class taken from the MIDlet's own class loader, whose
 * public fields posX, posY, group, id and flipped and whose static data array hold each unit's
 * components. The @After hook stops the emulator after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Playing the stages through the game's MIDlet in MicroEmulator (data: src/data/units.txt). */
public class PlayTest {

    /**
     * Negative key codes for the arrows, fire and the back key. BACK is -7, the value StartupTest
     * expects for the right soft key.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int BACK = -7;
    /**
     * Length of one map tile in position units. The hero's stop at the left wall is posX 2 * TILE,
     * and jump and walk distances are checked as multiples of it.
     */
    private static final int TILE = 1024;

    private Emulator game;
    /**
     * Set in menu(Emulator) from the MIDlet's class loader, so reflection reads the statics of the
     * game the emulator runs.
     */
    private Class<?> unitClass;

    @After
    public void stop() {
        // game is still null when a test fails before menu(Emulator) assigns it.
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void heroChoiceAndStageListStartAStage() throws Exception {
        play();
        assertEquals(0, game.get("levelIndex"));
        // Group 6 holds the stage's enemies; the first stage has three.
        assertEquals(3, units(6).size());
        // The stage list, with stage 2 open in the saved settings.
        byte[] record = new byte[512];
        // Byte 2 of the 512-byte settings record is the highest open stage index. Value 1 lists
        // Stage 1 and Stage 2; ScreensTest writes 2 and gets three stages.
        record[2] = 1;
        RecordStore store = RecordStore.openRecordStore("superbat.1p_0", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        // The record is written before the stop so that the restarted game finds it.
        game.stop();
        menu(Emulator.restart());
        choose("Continue", 42);
        // The highlight starts on the highest open stage, here row 1, "Stage 2".
        assertEquals("Stage 2", menu()[(Integer) game.get("selectedRow")]);
        key(FIRE);
        // FIRE picks the stage, state 45 is its intro, and the next FIRE leaves the intro.
        game.waitFor("currentState", 45);
        key(FIRE);
        heroPlays();
        assertEquals(1, game.get("levelIndex"));
        // The second stage starts with four enemies.
        assertEquals(4, units(6).size());
    }

    @Test
    public void heroJumpsWalksStrikesAndTheViewFollowsHimToTheWall() throws Exception {
        play();
        Object hero = units(2).get(0);
        int x = get(hero, "posX");
        int y = get(hero, "posY");
        game.tap(UP);
        // The hero must rise more than three tiles and then come back to exactly his starting
        // posY.
        Emulator.waitUntil("the jump", () -> get(hero, "posY") < y - 3 * TILE);
        Emulator.waitUntil("the landing", () -> get(hero, "posY") == y);
        // Holding RIGHT for 1.5 s must carry him more than six tiles.
        hold(RIGHT, 1500);
        assertTrue(get(hero, "posX") > x + 6 * TILE);
        Emulator.waitUntil("the view", () -> (Integer) game.get("scrollX") > 0);
        // FIRE is pressed rather than tapped, so the strike is inspected while the key is still
        // down, two frames in.
        game.press(FIRE);
        game.frames(2);
        assertEquals(14, cell(hero, 8, 1));
        assertTrue(slot(hero, 7) != -1);
        game.release(FIRE);
        // After release, cell 1 of kind 8 goes back to 12 and the kind 7 component is gone.
        Emulator.waitUntil("the strike's end", () -> cell(hero, 8, 1) == 12 && slot(hero, 7) == -1);
        // The cheat key does nothing without Glu-Cheats-Enable.
        hold(57, 200);
        // Three seconds of LEFT reach the left wall. There posX stops at 2 * TILE and the view is
        // back at scrollX 0.
        hold(LEFT, 3000);
        assertEquals(2 * TILE, get(hero, "posX"));
        assertEquals(0, game.get("scrollX"));
        // levelIndex is still 0, so the cheat key had no effect.
        assertEquals(0, game.get("levelIndex"));
    }

    @Test
    public void enemyApproachesAndStrikesTheHudShowsItAndTheHeroStrikesItDown() throws Exception {
        play();
        Object hero = units(2).get(0);
        Object enemy = units(6).get(0);
        int x = get(enemy, "posX");
        // Before any hit, this pixel of the health bar has the full-health colour.
        assertEquals(0x30c040, pixel(85, 210));
        hold(RIGHT, 2000);
        Emulator.waitUntil("the enemy near", () -> get(enemy, "posX") < x - TILE);
        // Cell 1 of kind 12 is the health. It starts at 100, as the retry test shows, so below 100
        // means the hero was struck.
        Emulator.waitUntil("a strike on the hero", () -> cell(hero, 12, 1) < 100);
        // The HUD covers the health bar from its right end by the share the hero lost.
        assertEquals(0x602020, pixel(85, 210));
        List<Integer> health = new ArrayList<>();
        // Each evaluation records the enemy's health and taps FIRE. It stops once the enemy's
        // group is -1, the mark of a freed unit in UnitTest.
        Emulator.waitUntil("the enemy down", () -> {
            if (get(enemy, "group") == -1) {
                return true;
            }
            health.add(cell(enemy, 12, 1));
            game.tap(FIRE);
            return false;
        });
        // Somewhere on the way down the enemy's health must read 25. On failure the message prints
        // the whole list.
        assertTrue(health.toString(), health.contains(25));
        // Two of the three enemies remain.
        assertEquals(2, units(6).size());
    }

    @Test
    public void dialogOpensShowsItsTextAndClosesOnFire() throws Exception {
        // enter leaves the intro but, unlike play, does not close the dialog.
        enter(LEFT);
        // Group 81 holds the dialogs.
        Emulator.waitUntil("the dialog", () -> !units(81).isEmpty());
        Object dialog = units(81).get(0);
        // While the dialog is open it has the keys: cursor holds its id. heroPlays waits until
        // cursor holds the hero's id instead.
        assertEquals(get(dialog, "id"), game.get("cursor"));
        // The box counts as open once cell 5 of kind 42 has reached cell 19. Requiring it to be
        // positive excludes the case where both are 0.
        Emulator.waitUntil("the box open", () -> cell(dialog, 42, 5) > 0 && cell(dialog, 42, 5) == cell(dialog, 42, 19));
        Emulator.waitUntil("the text laid out", () -> game.get("textLines") != null);
        assertEquals("The gang holds this street. Beat them all to move on.", new String(((char[][]) game.get("textLines"))[0]));
        heroPlays();
        // Closing frees the dialog unit, so its group becomes -1.
        assertEquals(-1, get(dialog, "group"));
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndQuitsToTheMainMenu() throws Exception {
        play();
        key(BACK);
        // BACK during a stage opens the pause menu, state 32.
        game.waitFor("currentState", 32);
        assertArrayEquals(new String[]{"Resume", "Options", "Help", "Main menu"}, menu());
        // Resume returns to state 101, and the short walk then shows that play goes on.
        choose("Resume", 101);
        Object hero = units(2).get(0);
        int x = get(hero, "posX");
        hold(RIGHT, 500);
        assertTrue(get(hero, "posX") > x);
        key(BACK);
        game.waitFor("currentState", 32);
        for (String entry : new String[]{"Options", "Help"}) {
            // Options opens state 27 and Help state 28, the same states as from the main menu.
            // BACK from either leads back to the pause menu.
            choose(entry, entry.equals("Options") ? 27 : 28);
            key(BACK);
            game.waitFor("currentState", 32);
        }
        // Main menu first asks for confirmation in state 33, the state also used for the sound
        // prompt and the exit question. Yes ends in the main menu, state 22.
        choose("Main menu", 33);
        assertEquals("Quit to the main menu?", game.get("menuTitle"));
        choose("Yes", 22);
    }

    @Test
    public void aSizeChangeInAStageRedrawsTheMapAndTheHud() throws Exception {
        play();
        // The left wall's tiles, and the health bar in the strip under the map.
        assertEquals(0x8a5a2a, pixel(4, 100));
        assertEquals(0x30c040, pixel(85, 210));
        // Landscape first, then back to portrait; five frames give the game time to redraw after
        // each change.
        game.resize(220, 176);
        game.frames(5);
        // In landscape only the wall is checked. The health bar pixel is checked again once the
        // screen is back to 176x220.
        assertEquals(0x8a5a2a, pixel(4, 100));
        game.resize(176, 220);
        game.frames(5);
        assertEquals(0x8a5a2a, pixel(4, 100));
        assertEquals(0x30c040, pixel(85, 210));
    }

    @Test
    public void clearingAStageByPlayOpensTheNextAndSavesIt() throws Exception {
        // The second hero starts on map 2: a wall at columns 22-23, a gap in the floor at 34-36.
        enter(RIGHT);
        heroPlays();
        Object hero = units(2).get(0);
        // Each evaluation makes one move of a simple bot, until the next stage's intro, state 45,
        // appears.
        Emulator.waitUntil("the stage cleared", () -> {
            if ((Integer) game.get("currentState") == 45) {
                return true;
            }
            int x;
            // dx starts at MAX_VALUE, so the first enemy always wins the comparison. With no enemy
            // left it stays there and toward is RIGHT.
            int dx = Integer.MAX_VALUE;
            boolean facing;
            synchronized (game.midlet) {
                x = get(hero, "posX");
                for (Object enemy : units(6)) {
                    int d = get(enemy, "posX") - x;
                    // Keeps the signed distance to the nearest enemy. Enemies 3 tiles to the left
                    // and 5 to the right give dx = -3 * TILE.
                    dx = Math.abs(d) < Math.abs(dx) ? d : dx;
                }
                // The test treats flipped as facing left: facing is true when flipped matches the
                // enemy being on the left.
                facing = unitClass.getField("flipped").getBoolean(hero) == dx < 0;
            }
            int toward = dx < 0 ? LEFT : RIGHT;
            if (Math.abs(dx) < 3 * TILE && facing) {
                game.tap(FIRE);
            } else if (toward == RIGHT && x > 31 * TILE && x < 33 * TILE) {
                jump(RIGHT);
            } else {
                hold(toward, 100);
                // If a 100 ms walk left posX unchanged while the enemy is still far, a wall blocks
                // the way and the hero jumps it.
                if (get(hero, "posX") == x && Math.abs(dx) >= 3 * TILE) {
                    jump(toward);
                }
            }
            return false;
        });
        assertEquals("Stage 2", game.get("menuTitle"));
        RecordStore store = RecordStore.openRecordStore("superbat.1p_0", false);
        // The save now marks stage index 1 as open in byte 2 of record 1.
        assertEquals(1, store.getRecord(1)[2]);
        store.closeRecordStore();
        key(FIRE);
        heroPlays();
        assertEquals(1, game.get("levelIndex"));
    }

    @Test
    public void defeatAsksToRetryAndYesStartsTheStageAgain() throws Exception {
        play();
        Object hero = units(2).get(0);
        int x = get(hero, "posX");
        // The hero walks off his start before the defeat, so the retry check shows that posX is
        // reset to x.
        hold(RIGHT, 500);
        // One health left, then a strike.
        ((int[]) unitClass.getField("data").get(null))[slot(hero, 12) + 1] = 1;
        // The event is sent under the MIDlet lock with the hero at 1 health. The defeat prompt,
        // state 33, must follow.
        send(hero, 212);
        game.waitFor("currentState", 33);
        assertEquals("Try this stage again?", game.get("menuTitle"));
        // Yes restarts the stage in state 101, with its start dialog again.
        choose("Yes", 101);
        heroPlays();
        // The hero is looked up again, so the checks read the unit the restarted stage holds.
        Object again = units(2).get(0);
        assertEquals(x, get(again, "posX"));
        assertEquals(100, cell(again, 12, 1));
    }

    @Test
    public void cheatKeySkipsToTheNextStage() throws Exception {
        // With the cheats attribute in the JAD, the key that did nothing in the walking test moves
        // the game to levelIndex 1.
        play("Glu-Cheats-Enable: true");
        hold(57, 200);
        game.waitFor("levelIndex", 1);
        heroPlays();
        assertEquals(4, units(6).size());
        assertEquals(1, game.get("gateValue"));
    }

    /** From the start through New game, the hero choice and the intro into the first stage. */
    private void enter(int hero, String... jad) throws Exception {
        menu(Emulator.start(jad));
        choose("New game", 40);
        // heroPickStep reaches 1 once the hero choice takes keys. The side key picks the hero:
        // LEFT the first, RIGHT the second.
        game.waitFor("heroPickStep", (byte) 1);
        key(hero);
        key(FIRE);
        game.waitFor("currentState", 45);
        key(FIRE);
    }

    /**
     * play is enter with the first hero, followed by closing the start dialog.
     */
    private void play(String... jad) throws Exception {
        enter(LEFT, jad);
        heroPlays();
    }

    /** Jumps, then walks toward the side until he lands: a key held against a wall moves him no more. */
    private void jump(int side) throws Exception {
        game.tap(UP);
        // The pause lets the jump begin before the side key is held.
        Thread.sleep(200);
        hold(side, 1000);
    }

    /** Closes the stage's start dialog: the hero has the keys. */
    private void heroPlays() throws Exception {
        // This first wait makes sure the dialog exists, so the FIRE presses go to it.
        Emulator.waitUntil("the dialog", () -> !units(81).isEmpty());
        // Each evaluation presses FIRE once, until cursor holds the hero's id.
        Emulator.waitUntil("the hero's keys", () -> {
            key(FIRE);
            return game.get("cursor").equals((int) get(units(2).get(0), "id"));
        });
    }

    /** Answers the sound prompt with No and skips the logo and the boards. */
    private void menu(Emulator started) throws Exception {
        game = started;
        unitClass = game.midlet.getClass().getClassLoader().loadClass("Unit");
        Emulator.waitUntil("the main menu", () -> {
            int state = (Integer) game.get("currentState");
            // State 33 is the sound prompt and states 9-14 are the start screens. FIRE answers the
            // prompt or skips the screen.
            if (state == 33 || state >= 9 && state <= 14) {
                key(FIRE);
            }
            // layoutMode is awaited as well as state 22 before any menu is driven.
            return state == 22 && (Integer) game.get("layoutMode") == 1;
        });
    }

    private String[] menu() throws Exception {
        return (String[]) game.get("menuEntries");
    }

    private void choose(String entry, int state) throws Exception {
        // Each evaluation moves the highlight down one row, until the highlighted entry is the
        // wanted one. Then FIRE is pressed and the test waits for the target state.
        Emulator.waitUntil(entry, () -> {
            if (entry.equals(menu()[(Integer) game.get("selectedRow")])) {
                return true;
            }
            key(DOWN);
            return false;
        });
        key(FIRE);
        game.waitFor("currentState", state);
    }

    private void key(int keyCode) throws Exception {
        game.press(keyCode);
        // The pauses let the game's loop run between the press and the release, and again before
        // the next key.
        Thread.sleep(150);
        game.release(keyCode);
        Thread.sleep(150);
    }

    private void hold(int keyCode, int ms) throws Exception {
        game.press(keyCode);
        Thread.sleep(ms);
        game.release(keyCode);
        // Two frames after release, so the last movement is applied before the caller reads
        // positions.
        game.frames(2);
    }

    /** The live units of a type. */
    private List<Object> units(int type) throws Exception {
        // The static units array is not read through getField and may hold null entries, which are
        // skipped.
        Field all = unitClass.getDeclaredField("units");
        all.setAccessible(true);
        List<Object> found = new ArrayList<>();
        for (Object unit : (Object[]) all.get(null)) {
            if (unit != null && get(unit, "group") == type) {
                found.add(unit);
            }
        }
        return found;
    }

    private int get(Object unit, String field) throws Exception {
        // byte, short and int fields are all read as int through Number.
        return ((Number) unitClass.getField(field).get(unit)).intValue();
    }

    private int slot(Object unit, int kind) throws Exception {
        // findSlot gives the index in Unit.data of the unit's component of that kind, or -1 if the
        // unit has none (see UnitTest).
        return (int) call(MethodHandles.publicLookup().findVirtual(unitClass, "findSlot", MethodType.methodType(int.class, int.class)), unit, kind);
    }

    /** Cell +offset of the unit's component of the kind. */
    private int cell(Object unit, int kind, int offset) throws Exception {
        return ((int[]) unitClass.getField("data").get(null))[slot(unit, kind) + offset];
    }

    /** Sends the unit the event, as the game's own code does, between two of its updates. */
    private void send(Object unit, int event) throws Exception {
        Class<?> engine = unitClass.getClassLoader().loadClass("BattleEngine");
        synchronized (game.midlet) {
            call(MethodHandles.publicLookup().findStatic(engine, "applySymbol", MethodType.methodType(void.class, int.class, int.class)), get(unit, "id"), event);
        }
    }

    /**
     * Exceptions and Errors are rethrown unchanged, so assertion failures keep their type. Any
     * other Throwable is wrapped in an AssertionError because the method declares only Exception.
     */
    private static Object call(MethodHandle method, Object... args) throws Exception {
        try {
            return method.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    /** The colour at x, y of the screen as the game draws it now. */
    private int pixel(int x, int y) throws Exception {
        // The image has the game's current screen size. render draws into it off screen, under the
        // MIDlet lock.
        Image image = Image.createImage((Integer) game.get("screenWidth"), (Integer) game.get("screenHeight"));
        Method render = unitClass.getClassLoader().loadClass("BattleEngine").getDeclaredMethod("render", Graphics.class);
        render.setAccessible(true);
        synchronized (game.midlet) {
            render.invoke(null, image.getGraphics());
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
