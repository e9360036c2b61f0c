/*
 * Tests the unit and engine tables directly, without running the MIDlet. The tables are generated
 * once per class by running MakeUnits in a child JVM, and before each test they are reloaded into
 * BattleEngine and all units are cleared. Tests create units by type, find their components with
 * findSlot in the shared Unit.data array, run frames with refreshAll, send events with applySymbol
 * and check collision sweeps. image() installs a MicroEmulator J2SE device so that drawing works
 * on an 8x8 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Units made from types written by src/data/MakeUnits.java from src/test/resources/units.txt. */
public class UnitTest {
    /**
     * The generated table file, 1ab, in target/unit-test.
     */
    static File tables;

    @BeforeClass
    public static void makeTables() throws Exception {
        File dir = new File("target/unit-test");
        dir.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        // The java launcher under java.home runs MakeUnits as a single source file, with the
        // output directory and the input list. inheritIO shows its output in the test log, and the
        // exit code must be 0.
        Process p = new ProcessBuilder(java, "src/data/MakeUnits.java", dir.getPath(), "src/test/resources/units.txt").inheritIO().start();
        assertEquals(0, p.waitFor());
        tables = new File(dir, "1ab");
    }

    /**
     * Runs the first declared BattleEngine method whose name and argument count match, ignoring
     * parameter types, as a static call. The name and count must therefore pick out a single
     * method.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : BattleEngine.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void newStage() throws Exception {
        // Tables first, then the file's data, then objects and units cleared, so every test starts
        // from the same stage.
        call("initTables");
        call("loadData", new DataInputStream(new FileInputStream(tables)));
        call("resetObjects");
        Unit.resetAll();
    }

    @Test
    public void unitGetsItsTypesComponents() {
        Unit walker = Unit.create(1, 0, 0);
        // Type 1 has components of kinds 3, 22, 49 and 51, with cell 1 holding each one's first
        // value. It has no kind 11, so findSlot returns -1 for it.
        assertEquals(1024, Unit.data[walker.findSlot(3) + 1]);
        assertEquals(10, Unit.data[walker.findSlot(22) + 1]);
        assertEquals(0x00ff, Unit.data[walker.findSlot(49) + 1]);
        assertNotEquals(-1, walker.findSlot(51));
        assertEquals(-1, walker.findSlot(11));
    }

    @Test
    public void frameUpdatesAndDrawsByLevel() throws Exception {
        Unit marker = Unit.create(4, 0, 0);
        Unit walker = Unit.create(1, 0, 0);
        BattleEngine.buildCode(marker);
        BattleEngine.buildCode(walker);
        call("refreshAll", 50);
        // One refreshAll of 50 moves the walker from posX 0 to 50.
        assertEquals(50, walker.posX);

        BattleEngine.screenWidth = BattleEngine.screenHeight = 8;
        Image image = image();
        Graphics g = image.getGraphics();
        for (Unit u : new Unit[] {marker, walker}) {
            int box = u.findSlot(51);
            // Cells 3 and 4 of kind 51 are set to 4 for both units, so each draws over the sampled
            // pixel at (1, 1) on the 8x8 screen.
            Unit.data[box + 3] = Unit.data[box + 4] = 4;
        }
        marker.draw(g);
        int markerColour = pixel(image);
        walker.draw(g);
        assertNotEquals(markerColour, pixel(image));
        // Level 10 is drawn before level 5, though the marker's node comes first.
        call("drawRange", g, 0, 100);
        assertEquals(markerColour, pixel(image));
    }

    @Test
    public void eventRunsTheScript() {
        Unit walker = Unit.create(1, 0, 0);
        BattleEngine.buildCode(walker);
        // Event 100 runs the walker's script, which flips it and raises its kind 3 value from 1024
        // to 2048.
        BattleEngine.applySymbol(walker.id, 100);
        assertTrue(walker.flipped);
        assertEquals(2048, Unit.data[walker.findSlot(3) + 1]);
    }

    @Test
    public void componentEndsItself() throws Exception {
        Unit runner = Unit.create(5, 0, 0);
        // poolStarts[11] is the first entry of kind 11's pool. unitIndex holds its owner's id, and
        // -32767 once the component has ended.
        int entry = BattleEngine.poolStarts[11];
        assertEquals(runner.id, Unit.unitIndex[entry]);
        call("refreshAll", 50);
        assertEquals(-1, runner.findSlot(11));
        assertEquals(-32767, Unit.unitIndex[entry]);
    }

    @Test
    public void freedUnitGivesBackItsEntries() {
        Unit walker = Unit.create(1, 0, 0);
        int motion = walker.findSlot(3);
        BattleEngine.buildCode(walker);
        BattleEngine.applySymbol(walker.id, 100);
        // Event 101 after 100 frees the walker: group -1, no index and no owner entry left. A new
        // type 1 unit then reuses the same motion slot.
        BattleEngine.applySymbol(walker.id, 101);
        assertEquals(-1, walker.group);
        assertEquals(-1, BattleEngine.findIndex(walker.id));
        for (short owner : Unit.unitIndex) {
            assertFalse(owner == walker.id);
        }
        assertEquals(motion, Unit.create(1, 0, 0).findSlot(3));
    }

    @Test
    public void collisionsAheadAreFoundAndNoneBehind() throws Exception {
        // Moving the first box by +1024,+1024 toward the box at 2048,2048 gives 1024; the opposite
        // move finds nothing and gives -1.
        assertEquals(1024, call("sweepRects", 0, 0, 1024, 1024, 2048, 2048, 1024, 1024, 1024, 1024, 0, 0));
        assertEquals(-1, call("sweepRects", 0, 0, 1024, 1024, 2048, 2048, 1024, 1024, -1024, -1024, 0, 0));
        // A map two tiles wide whose top row blocks; a tile-sized unit rises from row 1 into row 0.
        BattleEngine.mapWidthTiles = 2;
        BattleEngine.areaWidth = 2 * BattleEngine.boardSize;
        BattleEngine.loadedMapId = 0;
        BattleEngine.mapCells = new byte[] {1, 1, 0, 0, 0, 0};
        BattleEngine.tileFlags = new byte[] {0, 0x0f};
        // Cells of value 1 use tileFlags entry 0x0f. Rising into row 0 reports a hit, and getHitY
        // then reads back 2048.
        assertEquals(true, call("checkCollisionY", 1024, 2253, 1024, 1024, 1843));
        assertEquals(2048, call("getHitY"));
    }

    static Image image() {
        // A minimal EmulatorContext with only a display and a font manager, enough for
        // Image.createImage and drawing outside a running emulator; every other method returns
        // null or false.
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        return Image.createImage(8, 8);
    }

    static int pixel(Image image) {
        int[] rgb = new int[1];
        // Reads the one pixel at (1, 1), alpha included.
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        return rgb[0];
    }
}
