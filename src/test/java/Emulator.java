import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the built game (target/classes) in MicroEmulator without a display, and reaches its
 * static state through the MIDlet's class loader.
 */
public final class Emulator {

    private static RecordStoreManager keptStore;

    public final MIDlet midlet;
    private final Class<?> engine;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        engine = midlet.getClass().getClassLoader().loadClass("BattleEngine");
    }

    /** Starts the game with game.jad, where each "Key: value" given replaces that key's line. */
    public static Emulator start(String... jadLines) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File("game.jad").toPath(), StandardCharsets.UTF_8)) {
            String key = line.substring(0, line.indexOf(':') + 1);
            for (String given : jadLines) {
                if (given.startsWith(key)) {
                    line = given;
                }
            }
            lines.add(line);
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
        // As Headless.main, with the record store of a restart kept, on a new device (initParams
        // keeps any device set before, such as one another test made without a display).
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, null);
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "GameMidlet",
                "--propertiesjad", jad.getPath())), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (keptStore != null) {
            common.setRecordStoreManager(keptStore);
        }
        common.initMIDlet(true);
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game again on the record store the last start saved to, as a phone keeps it. */
    public static Emulator restart(String... jadLines) throws Exception {
        keptStore = MIDletBridge.getRecordStoreManager();
        try {
            return start(jadLines);
        } finally {
            keptStore = null;
        }
    }

    /** A static field of BattleEngine. */
    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Waits up to thirty seconds for a static field of BattleEngine to equal value. */
    public void waitFor(String name, Object value) throws Exception {
        waitUntil(name + " == " + value, () -> value.equals(get(name)));
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Keys go through MicroEmulator's display to the current canvas; each returns once handled. */
    public void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        delivered();
    }

    public void release(int keyCode) throws Exception {
        display().keyReleased(keyCode);
        delivered();
    }

    /** Presses and releases a key, then waits until the game has run an update with it. */
    public void tap(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        frames(2);
    }

    /** Waits until the loop has ended n more frames. */
    public void frames(int n) throws Exception {
        long[] last = {(Long) get("totalMillis")};
        int[] seen = {0};
        waitUntil(n + " frames", () -> {
            long now = (Long) get("totalMillis");
            if (now != last[0]) {
                last[0] = now;
                seen[0]++;
            }
            return seen[0] >= n;
        });
    }

    /** Gives the screen a new size and tells the current canvas, as the resizable device's Resize does. */
    public void resize(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        display().sizeChanged();
        delivered();
    }

    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** True while the game is MicroEmulator's current MIDlet (until it ends). */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Ends the game if it still runs. */
    public void stop() {
        if (running()) {
            midlet.notifyDestroyed();
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // Display events run in order, so a call queued after a key event runs once it is handled.
    private void delivered() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await();
    }

    private Field field(String name) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
