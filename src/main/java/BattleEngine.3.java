import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// This section covers start-up and configuration loading, saved settings and record-store
// access, the main game loop, sound playback, resource reading, checksums, and small drawing
// and math helpers.
public final class BattleEngine {
    public static boolean started;
    public static short[] frameTable;
    public static short[] moduleTable;
    public static short[] animTable;
    public static short[] offsetTable;
    public static short[] widthTable;
    public static short[] heightTable;
    public static short[] flagTable;
    public static int scrollX;
    public static int scrollY;
    public static int selectedIndex = -1;
    public static int nextState;
    public static GameCanvas gameCanvas;
    public static Game_SUPERBAT game;
    public static int countdown = 0;
    public static Thread[] mapToPool = new Thread[6];
    public static int threadIndex;
    public static Object[] pool;
    public static boolean enabled = true;
    public static boolean enabled2 = true;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean dirty;
    public static Image backBuffer = null;
    public static String currentLocale = null;
    private static long frameStartTime;
    private static long elapsedTime;
    private static long totalMillis;
    private static boolean loadingDone;
    public static int focusIndex = 0;
    public static Thread mainThread;
    public static Thread audioThread;
    public static String titleText;
    public static String bodyText;
    public static String hintText;
    public static String dataPath;
    public static String bannerText;
    public static String failText;
    public static String errorText;
    public static int coinCount;
    public static int demoPlaysLeft;
    public static int cursorRow;
    public static int cursorMax;
    public static boolean demoEnabled;
    public static String autoFlagText;
    public static String upsellUrl;
    public static boolean cheatsEnabled;
    public static boolean hasSelection = false;
    public static boolean active = true;
    public static int columnCount;
    public static String label;
    public static boolean needsShowNotify = false;
    public static boolean pauseRequested = false;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    private static Player currentPlayer = null;
    private static int[] bestSizes;
    public static Random random = new Random(System.currentTimeMillis());
    private static boolean[] slotIsActive = new boolean[5];
    private static int[] slotCounts = new int[5];
    private static int[] keyRepeatBuffer = new int[5];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int elapsedTicks;
    public static int pendingInput;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int backKeyCode;
    public static boolean softkeysReversed;
    public static char[] okText;
    public static BattleEngine[] children = new BattleEngine[3];
    private static int cellW;
    private static int cellH;
    private static final char[] spaceChars = " ".toCharArray();
    public static final int[][] directionMap = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
    public static boolean gameStarted;
    public static boolean gameResumed;
    public static int activeScreenCount;
    private static int[] screenHistory = new int[3];
    public static BattleEngine levelData;
    public static boolean testLocalisation;
    public static boolean clipFlag;
    public static DataInputStream dataStream;
    public static int[] indexTable2;
    public static short[] resourceShorts;
    public static byte[] byteTable;
    public static int currentState = 2;
    public static boolean gameOverFlag = false;
    public static int gateValue = 0;
    public static boolean creditsShown = false;
    public static byte codeByte;
    public static boolean stateChanged = false;

    private static int sqrt(int i2) {
        return isqrt(i2);
    }

    private static int squaredLength(int i2, int i3) {
        // Inputs are on a 1024 scale, so shifting the sum of squares right by 10 keeps the result
        // on that scale: (1024, 0) gives 1048576 >> 10 = 1024.
        return (((i2 * i2) + (i3 * i3)) >> 10);
    }

    /**
     * This gives the scaled squared distance, not the distance.
     */
    private static int distanceBetween(int x1, int y1, int x2, int y2) {
        return squaredLength(x2 - x1, y2 - y1);
    }

    // Returns 1 if the two rectangles overlap, -1 otherwise.
    private static int rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch count as overlap: x1 0 with width 10 against x2 10 overlaps.
        if ((x1 >= x2 && x2 + w2 >= x1 || x1 < x2 && x1 + w1 >= x2)
                && (y1 >= y2 && y2 + h2 >= y1 || y1 < y2 && y1 + h1 >= y2)) {
            return 1;
        }
        return -1;
    }

    // Sweep a moving rectangle against another one, returning the time of first contact
    // scaled to 1024 (0 if they already overlap), or -1 if they never meet.
    private static int sweepRects(int originX1, int originY1, int originW1, int originH1, int originX2, int originY2, int originW2, int originH2, int vx1, int vy1, int vx2, int vy2) {
        // If the first rectangle starts out already overlapping...
        if (rectsOverlap(originX1, originY1, originW1, originH1, originX2, originY2, originW2, originH2) == 1) {
            return 0;
        }
        int originX1W = originX1 + originW1;
        int originY1H = originY1 + originH1;
        int originX2W = originX2 + originW2;
        int originY2H = originY2 + originH2;
        int velocityDiffX = vx1 - vx2;
        int velocityDiffY = vy1 - vy2;
        int entryX = 0;
        int exitX = 1024;
        // Relative speeds under 102, about a tenth of a unit on the 1024 scale, count as no motion
        // on this axis. The rectangles must then already share this axis span, or they can never
        // meet.
        if (Math.abs(velocityDiffX) < 102) {
            if (originX1W < originX2 || originX1 >= originX2W) {
                return -1;
            }
        } else {
            // Entry and exit times are the gaps to the near and far edges divided by the relative
            // speed, scaled to 1024. A negative speed gives them in reverse order, hence the swap.
            entryX = ((originX2 - originX1W) << 10) / velocityDiffX;
            exitX = ((originX2W - originX1) << 10) / velocityDiffX;
            if (entryX > exitX) {
                int swap = entryX;
                entryX = exitX;
                exitX = swap;
            }
        }
        int entryY = 0;
        int exitY = 1024;
        if (Math.abs(velocityDiffY) < 102) {
            if (originY1H < originY2 || originY1 >= originY2H) {
                return -1;
            }
        } else {
            entryY = ((originY2 - originY1H) << 10) / velocityDiffY;
            exitY = ((originY2H - originY1) << 10) / velocityDiffY;
            if (entryY > exitY) {
                int swap = entryY;
                entryY = exitY;
                exitY = swap;
            }
        }
        // Contact needs the x and y time windows to intersect; if they are disjoint, the paths
        // pass without touching.
        if ((entryX > exitY) || (entryY > exitX)) {
            return -1;
        }
        int entry = Math.max(entryX, entryY);
        return entry >= 0 ? entry : -entry;
    }

    private static int randomRange(int i2, int i3) {
        return randomInRange(i2, i3);
    }

    public static GameCanvas createCanvas() {
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(game);
        // This is read before the first size update, which adds it to the height.
        columnCount = Integer.parseInt(game.getProperty("Glu-Canvas-Variance", "0"));
        updateScreenSize(((Displayable) gameCanvas).getWidth(), ((Displayable) gameCanvas).getHeight());
        return gameCanvas;
    }

    private static void loadLocalizedStrings() {
        if (demoEnabled) {
            // Demo texts load only in demo mode.
            dataPath = getString(570360212);
            bannerText = getString(570360191);
            failText = getString(570360203);
            errorText = getString(570360209);
            hintText = getString(570360201);
            bodyText = getString(570360204);
        }
    }

    private static void loadAppProperties() {
        label = game.getProperty("MIDlet-Version", "0.0.0");
        // The key codes default to -1, -4 and 255 when the descriptor gives none.
        leftKeyCode = Integer.parseInt(game.getProperty("Glu-Left-Key-Code", String.valueOf(-1)));
        rightKeyCode = Integer.parseInt(game.getProperty("Glu-Right-Key-Code", String.valueOf(-4)));
        backKeyCode = Integer.parseInt(game.getProperty("Glu-Back-Key-Code", String.valueOf(255)));
        initCommands(parseBoolean(game.getProperty("Glu-Softkey-Reverse", null)));
        demoEnabled = parseBoolean(game.getProperty("Glu-Demo-Enabled", null));
        if (demoEnabled) {
            titleText = game.getProperty("Glu-Demo-URL", null);
            coinCount = Integer.parseInt(game.getProperty("Glu-Demo-Play-Limit", "0"));
            cursorRow = Integer.parseInt(game.getProperty("Glu-Demo-Time-Limit", "0"));
            cursorMax = Integer.parseInt(game.getProperty("Glu-Demo-Game-Limit", "0"));
            // Demo mode stays on only with a non-empty URL and at least one nonzero limit.
            if (titleText == null || titleText.length() < 1 || (coinCount == 0 && cursorRow == 0 && cursorMax == 0)) {
                demoEnabled = false;
            }
        }
        active = parseBoolean(game.getProperty("Glu-Ignore-Notify", null));
        autoFlagText = game.getProperty("Glu-Upsell-Enabled", "false");
        upsellUrl = game.getProperty("Glu-Upsell-URL", null);
        // Upsell is forced off when there is no URL.
        if (upsellUrl == null || upsellUrl.length() < 1) {
            autoFlagText = "false";
        }
        hasSelection = parseBoolean(game.getProperty("Glu-No-Settings", null));
        dirty = parseBoolean(game.getProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(game.getProperty("Glu-Cheats-Enable", null));
        testLocalisation = parseBoolean(game.getProperty("Glu-Test-Localisation", null));
        countdown = Integer.parseInt(game.getProperty("Glu-Idle-Threshold", "0"));
        selectResource(game.getProperty("Glu-Locale", null));
    }

    private static void loadSettings() {
        boolean loaded = false;
        if (hasRecord(0)) {
            try {
                // Record layout: music flag, credits flag, gate byte, code byte, then zero padding
                // up to 512 bytes.
                byte[] record = readRecord(0, 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                musicEnabled = dis.readBoolean();
                creditsShown = dis.readBoolean();
                gateValue = dis.readByte();
                codeByte = dis.readByte();
                loaded = true;
            } catch (IOException e) {
                // An unreadable store is deleted so the next start uses defaults, and this start
                // then fails.
                deleteRecordStore(0);
                throw new RuntimeException("Control:  Could not load settings");
            }
        }
        // With no saved record, music starts off.
        if (!loaded) {
            musicEnabled = false;
        }
        if (demoEnabled) {
            // Store 2 keeps the remaining demo plays as one byte; without it, the count starts at
            // the play limit.
            if (hasRecord(2)) {
                byte[] record = readRecord(2, 1);
                demoPlaysLeft = record[0];
            } else {
                demoPlaysLeft = coinCount;
            }
            // Each start with a play limit uses one play and saves the count at once: a limit of 3
            // leaves 2 stored after the first start.
            if (coinCount > 0) {
                demoPlaysLeft--;
                writeRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
            }
        }
    }

    private static void saveSettings() {
        // Save failures are silent.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(creditsShown);
            dos.writeByte(gateValue);
            dos.writeByte(codeByte);
            // Pads the record to a fixed 512 bytes.
            for (int i = 512 - baos.size(); i-- > 0; ) {
                baos.write(0);
            }
            baos.close();
            byte[] saved = baos.toByteArray();
            writeRecord(0, 1, saved);
        } catch (IOException ignored) {
        }
    }

    private static void updateScreenSize(int width, int height) {
        // The Glu-Canvas-Variance value is added to the height the canvas reports.
        int h = height + columnCount;
        // The back buffer is recreated only when it is missing or the size grows; a smaller size
        // keeps the larger image.
        if (dirty && (h > screenHeight || width > screenWidth || backBuffer == null)) {
            backBuffer = null;
            backBuffer = Image.createImage(width, h);
        }
        screenWidth = width;
        screenHeight = h;
        // Screens are resized only once any exist.
        if (activeScreenCount > 0) {
            setSize(screenWidth, screenHeight);
        }
    }

    private static void startGameThread() {
        frameStartTime = System.currentTimeMillis();
        elapsedTime = 1000L;
        // An existing loop thread is kept; a new one starts only after it has been cleared.
        if (mainThread == null) {
            mainThread = new Thread(gameCanvas);
            mainThread.start();
        }
    }

    public static void runGameLoop() {
        Thread loopThread = Thread.currentThread();
        // Only one thread runs the loop. audioThread marks the owner, and a waiting thread returns
        // as soon as it is no longer mainThread.
        synchronized (gameCanvas) {
            while (audioThread != null) {
                if (mainThread != loopThread) {
                    return;
                }
                sleep(50L);
            }
            audioThread = loopThread;
        }
        // The loop runs until mainThread changes. Reaching state 39, an exception, or
        // endGame(true) clears it and ends this thread.
        while (mainThread == audioThread) {
            try {
                if (!((Displayable) gameCanvas).isShown() && !needsShowNotify) {
                    Thread.sleep(100L);
                } else {
                    if (display.getCurrent() != gameCanvas) {
                        display.setCurrent(gameCanvas);
                    }
                    if (needsShowNotify) {
                        gameCanvas.showNotify();
                    }
                    // Yields the CPU when less than 80 ms have passed or a paint is still pending.
                    if (System.currentTimeMillis() - frameStartTime < 80L || enabled) {
                        Thread.yield();
                    }
                    long now = System.currentTimeMillis();
                    // Busy-wait so every frame measures at least 10 ms.
                    while ((now - frameStartTime) < 10L) {
                        now = System.currentTimeMillis();
                    }
                    long frameTime = now - frameStartTime;
                    frameStartTime = now;
                    // A gap longer than the Glu-Idle-Threshold value in milliseconds ends the
                    // game; zero turns the check off.
                    if (countdown > 0 && frameTime > countdown) {
                        endGame(false);
                    }
                    // A stall over one second reuses the previous frame time, 1000 ms at first,
                    // instead of passing the whole stall to the update.
                    if (frameTime > 1000L) {
                        frameTime = elapsedTime;
                    }
                    elapsedTime = frameTime;
                    if (enabled2 || loadingDone) {
                        sleep(50L);
                    } else {
                        // Updates take the same lock as paint, so a frame is never drawn halfway
                        // through an update.
                        synchronized (game) {
                            // Input gathered since the last update is handed to this one update
                            // only and then cleared.
                            elapsedTicks = pendingInput;
                            pendingInput = 0;
                            updateState((int) frameTime);
                        }
                        if (currentState == 39) {
                            mainThread = null;
                            if (currentLocale != null) {
                                GameCanvas.exitTo(game, currentLocale);
                                currentLocale = null;
                            } else {
                                stopSound();
                                ((MIDlet) game).notifyDestroyed();
                            }
                        }
                    }
                    elapsedTicks = 0;
                    if (!enabled2) {
                        // This flag tells paint a new frame is ready. paint clears it after
                        // drawing, so each update is drawn at most once.
                        enabled = true;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    }
                    long sleepTime = 100L;
                    if (focusIndex == 0) {
                        // In this mode frames aim at 67 ms, about 15 per second, so a 20 ms frame
                        // sleeps 47 ms. Otherwise the sleep is a fixed 100 ms.
                        sleepTime = 67L - frameTime;
                        sleepTime = sleepTime < 0L ? 0L : sleepTime;
                    }
                    totalMillis += frameTime;
                    if (sleepTime > 0L) {
                        sleep(sleepTime);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop.
                mainThread = null;
            }
        }
        audioThread = null;
    }

    public static void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        try {
            // With the double-buffer property set, drawing goes to the back buffer, which is then
            // copied to the screen in one step.
            Graphics spareG = dirty && backBuffer != null ? backBuffer.getGraphics() : g;
            synchronized (game) {
                render(spareG);
                paintSoftKeys(spareG);
            }
            if (dirty && backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            enabled = false;
        } catch (Exception e) {
            mainThread = null;
        }
    }

    private static void setPaused(boolean paused) {
        loadingDone = paused;
    }

    public static void endGame(boolean startTimer) {
        stopSound();
        if (!enabled2) {
            // With true, the loop thread stops and the game stays stopped until resumeGame. With
            // false, only the keys are cleared and the game-over flag is set.
            if (startTimer) {
                mainThread = null;
                enabled2 = true;
                clipFlag = true;
            }
            clearAllKeyFlags();
            gameOverFlag = true;
        }
    }

    public static void resumeGame() {
        // This acts only when the game is stopped, so a repeated call starts no second thread.
        if (enabled2) {
            enabled2 = false;
            clipFlag = false;
            startGameThread();
            System.currentTimeMillis();
        }
    }

    private static void startThread(int key, Object[] count) {
        threadIndex = key;
        pool = count;
        mapToPool[key] = new Thread(game);
        mapToPool[key].start();
    }

    private static Player createPlayer(int resListB) {
        Player player = null;
        String mime;
        // Bits 24 to 28 carry the resource type, which picks the MIME type; any unrecognised type
        // is played as WAV.
        int type = resListB & 0x1f000000;
        if (type == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            closeStream();
            DataInputStream stream = openResource(resListB);
            player = Manager.createPlayer(stream, mime);
        } catch (Exception e2) {
        }
        // Returns null when opening the resource or creating the player fails.
        return player;
    }

    private static void playSound(int resId, boolean loop) {
        if (soundEnabled && resId != 0) {
            playSoundInternal(resId, loop);
        }
    }

    private static void playSoundInternal(int resId, boolean loop) {
        if (soundEnabled) {
            if (resId == 0) {
                return;
            }
            // Only one player exists at a time, so the previous one is stopped and closed first.
            stopSound();
            currentPlayer = createPlayer(resId);
            // A null player from a failed load throws inside this try and is swallowed, so the
            // sound simply does not play.
            try {
                if (loop) {
                    currentPlayer.setLoopCount(-1);
                }
                currentPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound() {
        // The field is read once into a local, and a failed stop still lets close run.
        Player player = currentPlayer;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        currentPlayer = null;
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int count) throws IOException {
        byte[] arr = new byte[count];
        // readFully throws EOFException if the stream ends before count bytes.
        dataInputStream.readFully(arr);
        return arr;
    }

    private static int readInt32(byte[] b, int pos) {
        // Big-endian. The masks strip each byte's sign extension, so bytes 0x12 0x34 0x56 0x78
        // read as 0x12345678.
        return ((b[pos] << 24) & 0xff000000) | ((b[pos + 1] << 16) & 0x00ff0000)
                | ((b[pos + 2] << 8) & 0x0000ff00) | (b[pos + 3] & 0xff);
    }

    private static int writeInt32(byte[] b, int pos, int n) {
        // This mirrors readInt32, high byte first, and returns n unchanged.
        b[pos] = (byte) ((n >> 24) & 0xff);
        b[pos + 1] = (byte) ((n >> 16) & 0xff);
        b[pos + 2] = (byte) ((n >> 8) & 0xff);
        b[pos + 3] = (byte) (n & 0xff);
        return n;
    }

    private static byte[] appendBytes(byte[] first, byte[] second) {
        // With no second part, the first array is returned as it is.
        return second == null ? first : applyPatch(first, second);
    }

    public static byte[] loadResource(int i1) {
        // The tag bits select how the id is read. For this tag with a zero middle byte, the low 15
        // bits index indexTable2, whose entries at index and index + 2 name a base resource and a
        // second one applied to it.
        if ((i1 & 0x1f000000) == 100663296) {
            int index = i1 & 0x7fff;
            int type = i1 & 0xff0000;
            if (type == 0) {
                return loadResourceRange(indexTable2[index], indexTable2[index + 2]);
            }
        }
        return loadResourceBytes(i1);
    }

    private static byte[] loadResourceRange(int index, int prefix) {
        return appendBytes(loadResource(index), loadResourceBytes(prefix));
    }

    // Integer square root by Newton iteration.
    private static int isqrt(int n) {
        // Negative input returns 65535 instead of throwing.
        if (n < 0) {
            return 65535;
        }
        if (n == 0) {
            return 0;
        }
        // Iterating on 4n and halving the result gives the same root, and the loop stops once the
        // guess stops shrinking. For 16 the guesses run 64, 32, 17, 10, 8, 8, and 8 halved is 4.
        int scaled = n << 2;
        int guess = scaled;
        while (true) {
            int next = (guess + scaled / guess) / 2;
            if (guess <= next) {
                return next >>> 1;
            }
            guess = next;
        }
    }

    private static int crc32(byte[] buf, int pos, int len, int oldCrc) {
        // A null buffer releases the lookup table; the next call rebuilds it.
        if (buf == null) {
            bestSizes = null;
            return 0;
        }

        // The table is built once, on first use, from the reflected polynomial 0xEDB88320 of
        // standard CRC-32.
        if (bestSizes == null) {
            bestSizes = new int[256];
            for (int i = 0; i < 256; i++) {
                int k = i;
                for (int j = 8; --j >= 0; ) {
                    if ((k & 1) != 0) {
                        k = 0xedb88320 ^ (k >>> 1);
                    } else {
                        k >>>= 1;
                    }
                }
                bestSizes[i] = k;
            }
        }
        // The value is inverted on the way in and out, so a result can be passed back as oldCrc to
        // continue over more data. Start with 0.
        int crc = ~oldCrc;
        while(--len>=0){
            crc=bestSizes[(crc^buf[pos++])&0xff]^(crc>>>8);
        }
        return ~crc;
    }

    private static int adler32(byte[] b, int pos, int len) {
        // Adler-32 starts with sum1 at 1 and sum2 at 0, so empty input returns 1.
        int init = 1;
        int sum1 = init & 0xFFFF;
        int sum2 = init >>> 16;
        while (len > 0) {
            // 5552 is the longest run of bytes whose sums cannot overflow 32 bits before the
            // modulo. 65521 is the largest prime below 65536.
            int i = len < 5552 ? len : 5552;
            len -= i;
            while (--i >= 0) {
                sum1 = sum1 + (b[pos++] & 0xFF);
                sum2 = sum2 + sum1;
            }
            sum1 %= 65521;
            sum2 %= 65521;
        }
        return (sum2 << 16) | sum1;
    }

    private static int randomInRange(int low, int high) {
        // The result lies in [low, high). high must exceed low, since equal bounds divide by zero.
        return low + Math.abs(random.nextInt()) % (high - low);
    }

    /**
     * Searches indices 0 to length inclusive of an array sorted ascending by entry & mask. A
     * negative mask compares all bits, and a negative length searches the whole array. Returns the
     * matching index, or -1.
     */
    public static int binarySearch(int[] array, int value, int mask, int length) {
        if (mask < 0) {
            mask = 0xFFFFFFFF;
        }
        if (length < 0) {
            length = array.length - 1;
        }

        int i = 0;
        value &= mask;

        while (i <= length) {
            int j = (i + length) >> 1;
            int array_entry = array[j] & mask;

            if (value < array_entry) {
                length = j - 1;
            } else if (value > array_entry) {
                i = j + 1;
            } else {
                return j;
            }
        }
        return -1;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private static String recordStoreName(int index) {
        // Store names are "superbat.1p_" plus the index, for example "superbat.1p_2".
        return String.valueOf("superbat.1p").concat("_").concat(String.valueOf(index));
    }

    private static void deleteRecordStore(int index) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(index));
        } catch (Exception e) {
        }
    }

    private static boolean hasRecord(int index) {
        boolean exists = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName(index), false);
            // This is true only if the store exists and holds a record; any error counts as
            // absent.
            exists = (0 != store.getNumRecords());
        } catch (Exception e) {
        }
        closeStore(store);
        return exists;
    }

    private static byte[] readRecord(int storeIndex, int id) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName(storeIndex), false);
            // Returns null when the store or record is missing or unreadable.
            data = store.getRecord(id);
        } catch (Exception e) {
        }
        closeStore(store);
        return data;
    }

    private static boolean writeRecord(int storeIndex, int id, byte[] data) {
        boolean success = false;
        RecordStore store = null;
        String storeName = recordStoreName(storeIndex);
        try {
            try {
                // Opens an existing store first and creates one only when that fails.
                store = RecordStore.openRecordStore(storeName, false);
            } catch (Exception e) {
                closeStore(null);
                store = RecordStore.openRecordStore(storeName, true);
            }
            // setRecord throws InvalidRecordIDException when the id does not exist yet, and the
            // record is then added. In a new store the first added record gets id 1, the id the
            // callers pass.
            store.setRecord(id, data, 0, data.length);
            success = true;
        } catch (InvalidRecordIDException e) {
            try {
                store.addRecord(data, 0, data.length);
                success = true;
            } catch (Exception ee) {
            }
        } catch (Exception e) {
        }
        closeStore(store);
        return success;
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String formatString(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Numbered placeholders %0s, %1s and so on are replaced in order, then any bare %s
            // becomes the letter s. "Level %0s of %1s" with {"3", "9"} gives "Level 3 of 9".
            template = replaceAll(template, "%" + i + "s", args[i]);
        }

        return replaceAll(template, "%s", "s");
    }

    private static String replaceAll(String template, String key, String replacement) {
        // A null replacement removes the key.
        if (replacement == null) {
            replacement = "";
        }
        int keyPos;
        while ((keyPos = template.indexOf(key)) != -1) {
            template = template.substring(0, keyPos) + replacement + template.substring(keyPos + key.length());
        }
        return template;
    }

    private static String[] vectorToArray(Vector v) {
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    private static boolean parseBoolean(String str) {
        // Only "true" or "1" count as true; null and any other text are false.
        return "true".equals(str) || "1".equals(str);
    }

    private static boolean isSlotActive(int index) {
        return slotIsActive[index];
    }

    private static void startTimer(int i2, int i3) {
        // A zero reload makes this a one-shot timer that stops when it expires.
        keyRepeatBuffer[i2] = 0;
        slotCounts[i2] = i3;
        slotIsActive[i2] = true;
    }

    private static void startRepeatingTimer(int i2, int i3) {
        startTimer(i2, i3);
        // A nonzero reload makes the timer repeat with this period.
        keyRepeatBuffer[i2] = i3;
    }

    // Counts the timer down; returns true when it expires (repeating timers are re-armed).
    private static boolean tickTimer(int i2, int i3) {
        boolean expired = false;
        if (slotIsActive[i2]) {
            slotCounts[i2] -= i3;
            if (slotCounts[i2] <= 0) {
                if (keyRepeatBuffer[i2] > 0) {
                    // The period is added, not assigned, so overshoot carries over: period 100,
                    // count 30 and a tick of 50 give -20, then 80.
                    slotCounts[i2] += keyRepeatBuffer[i2];
                } else {
                    slotIsActive[i2] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    private static void fillScreen(Graphics graphics, int i2) {
        graphics.setColor(i2);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void initCommands(boolean z) {
        softkeysReversed = z;
        if (softkeysReversed) {
            // cellW and cellH are the priorities of the "+" and "-" commands, and reversing the
            // softkeys swaps them.
            cellW = 2;
            cellH = 1;
        } else {
            cellW = 1;
            cellH = 2;
        }
        children[0] = new BattleEngine(loadResourceBytes(570622331));
        children[1] = new BattleEngine(loadResourceBytes(570622346));
        children[2] = new BattleEngine(loadResourceBytes(570622352));
        okText = "OK".toCharArray();
        // Command type 1 is Command.SCREEN.
        new Command("+", 1, cellW);
        new Command("-", 1, cellH);
    }
}
