import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the game state in static fields. Positions use 10-bit fixed point, where 1024 is one tile,
 * and pixels are that value times boardSize shifted right by 10. Instances serve only as image or
 * frame holders.
 */
public final class BattleEngine {
    public static boolean isRunning;
    public static short[] frameDataA;
    public static short[] frameDataB;
    public static short[] layerTable1;
    public static short[] layerTable2;
    public static short[] frameTable1;
    public static int currentIndex;
    public static int linkCountNeg;
    public static int linkCount;
    /**
     * A key's bit stays in dropTimer while it is held, and pendingFlags collects new presses. Any
     * release clears every held bit at once.
     */
    public static int lastKey = -1;
    public static int anchorX;
    public static int anchorDX;
    public static int anchorDY;
    public static int clipX2;
    public static int clipY2;
    public static int clipWidth;
    public static int clipHeight;
    public static int globalOffsetX;
    public static int contentHeight;
    public static int backgroundColor;
    public static Hashtable cache;
    public static MainCanvas gameCanvas;
    public static Thread[] thread = new Thread[6];
    public static int screenHeight;
    public static int screenWidth;
    public static String currentLocale = null;
    private static long startTime;
    public static Thread mainThread;
    public static boolean isUpdating;
    public static boolean autoPlay = false;
    public static boolean active = true;
    public static boolean isLooping = true;
    public static Random random = new Random(System.currentTimeMillis());
    public static int dropCount;
    public static int pendingFlags;
    public static int dropTimer;
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;
    public static int selectKeyCode;
    public static boolean clearAnim;
    public static char[] charBuffer;
    public static char[] textRegistry;
    private static int fontBase;
    private static int fontSize;
    public static BattleEngine[] children = new BattleEngine[3];
    private static int cellW;
    private static int cellH;
    public static int itemsPerPage = 0;
    public static int keyFlagsA;
    public static int keyFlagsB;
    /**
     * backMask and lastKeyTime keep the last pressed key for double-press detection. A value of -1
     * means there is none yet.
     */
    public static int backMask = -1;
    public static long lastKeyTime = -1L;
    public static boolean paused = false;
    public static final int[][] directionTable = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
        {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}
    };
    public static final int[] parityTable = {0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
    public static int hudGap;
    public static int hudRows;
    public static int hudCols;
    public static int hudPad;
    public static int hudScale;
    public static int loadingTick;
    public static boolean restarting;
    public static boolean dirty;
    public static int boardSize = 8; // tile size
    public static int activeScreenCount;
    public static int areaWidth;
    public static int areaHeight;
    public static int boardGap;
    public static int boardTop;
    public static byte[] dataA;
    public static byte[] dataB;
    public static byte[] dataC;
    public static byte[] byteTableB;
    public static BattleEngine[] subBoards;
    public static int capacity;
    public static int contentWidth;
    public static int hitFlags;
    public static int hoverIndex = -1;
    public static int lastSelectedY = -1;
    private static boolean pathFound = false;
    /**
     * Indexed from 1 by activateSlot, so valid indexes run from 1 to 11.
     */
    public static final int[] codeTable = {0, 721879394, 0, 0, 0, 721879395, 0, 0, 0, 721879396, 721879397};
    /**
     * Shared scratch space for the last image header read: width, height, bit depth. Every
     * readHeader call overwrites it.
     */
    private static int[] screenHistory = new int[3];
    public static boolean useIndirection = true;
    public static BattleEngine levelData;
    public static boolean isSelecting;
    public static boolean dirty2;
    public static boolean confirmed;
    public static Hashtable registry = new Hashtable<>();
    public static short[] frameTable2;
    public static short[] frameTable3;
    public static short[] frameTable4;
    public static short[] frameTable5;
    public static short[] animTable;
    public static short[] animTable2;
    public static short[] glyphCols;
    public static boolean idle;
    public static boolean finished = false;
    public static boolean fastDrop;

    private static final long TIME_DOUBLE_PRESS = 450L;

    /**
     * state is true for a press and false for a release. While paused, presses are ignored but
     * releases still update the flags.
     */
    public static void handleKey(int keyCode, boolean state) {
        int keyFlag = keyMask(keyCode);
        if (state) {
            if (paused) {
                return;
            }
            // Soft key codes are matched with either sign.
            if (keyCode != leftSoftKeyCode && keyCode != -leftSoftKeyCode) {
                if (keyCode != rightSoftKeyCode && keyCode != -rightSoftKeyCode) {
                    if (keyCode == selectKeyCode) {
                        keyFlagsA |= 0x200000;
                        addReleasedKeyFlags(2097152);
                        addNewKeyFlags(2097152);
                        return;
                    }
                    // The key is already held, so this is a repeat rather than a new press.
                    // Resetting backMask keeps the next press from counting as a double press.
                    if ((dropTimer & keyFlag) != 0) {
                        backMask = 0;
                        return;
                    }
                    keyFlagsA |= keyFlag;
                    long time = System.currentTimeMillis();
                    // same key pressed twice in quick succession
                    if (keyFlag == backMask && lastKeyTime != -1L && time - lastKeyTime <= TIME_DOUBLE_PRESS) {
                        // Only direction bits produce a double-press bit: up 0x100, down 0x80,
                        // left 0x40, right 0x20. The first one set wins.
                        if ((backMask & 0x100) != 0) {
                            keyFlagsA |= 0x2000000;
                        } else if ((backMask & 0x80) != 0) {
                            keyFlagsA |= 0x4000000;
                        } else if ((backMask & 0x40) != 0) {
                            keyFlagsA |= 0x8000000;
                        } else if ((backMask & 0x20) != 0) {
                            keyFlagsA |= 0x10000000;
                        }
                    }
                    addReleasedKeyFlags(keyFlag);
                    addNewKeyFlags(keyFlag);
                    backMask = keyFlag;
                    lastKeyTime = time;
                    return;
                }
                // right soft key, swapped when the soft keys are mirrored
                if (clearAnim) {
                    keyFlagsA |= 0x400000;
                    addReleasedKeyFlags(4194304);
                    addNewKeyFlags(4194304);
                    return;
                }
                keyFlagsA |= 0x200000;
                addReleasedKeyFlags(2097152);
                addNewKeyFlags(2097152);
                return;
            }
            // left soft key, swapped when the soft keys are mirrored
            if (clearAnim) {
                keyFlagsA |= 0x200000;
                addReleasedKeyFlags(2097152);
                addNewKeyFlags(2097152);
                return;
            }
            keyFlagsA |= 0x400000;
            addReleasedKeyFlags(4194304);
            addNewKeyFlags(4194304);
        } else {
            // Any release empties the whole held set, not only this key's bit.
            keyFlagsB |= keyFlag;
            clearReleasedKeyFlags();
        }
    }

    /**
     * Keypad digits 2, 4, 6 and 8 carry a direction bit plus their own bit. For example '2' is
     * 262400 = 0x40000 | 0x100, where 0x100 is up. '5' is the FIRE mask 0x1000010 plus 0x8000.
     * Codes that match nothing give 0.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case 35: // '#'
                return 1024;
            case 42: // '*'
                return 512;
            case 48: // '0'
                return 1048576;
            case 49: // '1'
                return 524288;
            case 50: // '2'
                return 262400;
            case 51: // '3'
                return 131072;
            case 52: // '4'
                return 65600;
            case 53: // '5'
                return 16810000;
            case 54: // '6'
                return 16416;
            case 55: // '7'
                return 8192;
            case 56: // '8'
                return 4224;
            case 57: // '9'
                return 2048;
        }
        int action = 0;
        // getGameAction may reject an unknown key code. The exception leaves the action at 0, so
        // the mask is 0.
        try {
            action = ((Canvas) gameCanvas).getGameAction(keyCode);
        } catch (Exception exception) {
        }
        switch (action) {
            case 1: // UP
                return 256;
            case 2: // LEFT
                return 64;
            case 5: // RIGHT
                return 32;
            case 6: // DOWN
                return 128;
            case 8: // FIRE
                return 16777232;
            case 9: // GAME_A
                return 8;
            case 10: // GAME_B
                return 4;
            case 11: // GAME_C
                return 2;
            case 12: // GAME_D
                return 1;
        }
        return 0;
    }

    /**
     * True only when every bit of n is set. An n of 0 is always true.
     */
    private static boolean hasFlags(int n) {
        return (dropCount & n) == n;
    }

    private static void addNewKeyFlags(int keyFlag) {
        pendingFlags |= keyFlag;
    }

    private static void addReleasedKeyFlags(int keyFlag) {
        dropTimer |= keyFlag;
    }

    private static void clearReleasedKeyFlags() {
        dropTimer = 0;
    }

    private static void clearAllKeyFlags() {
        dropCount = 0;
        dropTimer = 0;
    }

    public static void handleCommand(Command command) {
        if (command == null || paused) {
            return;
        }
        int priority = command.getPriority();
        // Commands are told apart only by priority, compared with cellW and cellH. They add
        // pending flags and never mark keys as held.
        if (priority == cellW) {
            addNewKeyFlags(20971520);
            return;
        }
        if (priority == cellH) {
            addNewKeyFlags(10485760);
        }
    }

    private static void refreshSoftKeys() {
        itemsPerPage = children[0].getPackedY();
    }

    /**
     * The left label (index 0) shows when exactly one of bits 1 and 4 is set. The right label
     * (index 1) shows when exactly one of bits 2 and 8 is set. Both or neither hides it with -1.
     */
    private static void updateSoftKeyIndexes(int keyFlags) {
        switch (keyFlags & 0x5) {
            case 1:
                fontBase = 0;
                break;

            case 4:
                fontBase = 0;
                break;
            
            default:
                fontBase = -1;
        }

        switch (keyFlags & 0xa) {
            case 2:
                fontSize = 1;
                break;

            case 8:
                fontSize = 1;
                break;
            
            default:
                fontSize = -1;
        }

        // Needs children[0] loaded, because the label height is read from it.
        refreshSoftKeys();
    }

    private static void paintSoftKeys(Graphics graphics) {
        // A height of 0 or less means no labels are drawn.
        if (itemsPerPage <= 0) {
            return;
        }

        resetClip(graphics);

        // clearAnim swaps which label goes on which side.
        int n = clearAnim ? fontSize : fontBase;
        if (n != -1) {
            children[n].drawFrameFlags(graphics, 2, screenHeight - itemsPerPage, 20); // LEFT | TOP
        }

        n = clearAnim ? fontBase : fontSize;
        if (n != -1) {
            children[n].drawFrameFlags(graphics, screenWidth - 2, screenHeight - itemsPerPage, 24); // RIGHT | TOP
        }
    }

    private static void resetState() {
        resetScroll();
        resetObjects();
        Unit.resetAll();
    }

    private static void startLevel(int level) {
        paused = true;
        // Levels above 7 are clamped to 7, matching the eight level columns used below.
        if (level >= 8) {
            level = 7;
        }
        hudGap = level;
        dirty2 = false;
        registry.clear();
        cache.clear();
        resetState();

        int n;
        // Slot 0 gets a unit created for it when none exists, so n always names a unit before the
        // states are added.
        if ((n = findBySlot(0)) == -1) {
            Unit item = Unit.create(0, 0, 0);
            setFocus(item.index);
            n = buildCode(item);
        }
        Unit.addState(n, 210);
        
        // The row comes from getTransitionSelection and must be 0 or 1. dir falls in 0..15, so the
        // last state added is in 184..199.
        int dir = directionTable[getTransitionSelection()][level];
        if (parityTable[dir] == 1) {
            Unit.addState(n, 309);
        } else {
            Unit.addState(n, 310);
        }
        Unit.addState(n, 184 + dir);
    }

    private static void ensureLoaded() {
        // Starts the loader thread only while loading steps remain and no loader is already
        // running.
        if (loadingTick > 5 || thread[5] != null) {
            return;
        }
        dirty = true;
        setPaused(false);
        startThread(5, (Object[]) null);
    }

    /**
     * Runs one loading step per call, from 0 to 5. Step 0 does nothing. After step 5, loadingTick
     * passes 5, remainingFrames returns 0 and ensureLoaded stops.
     */
    public static void tick() {
        switch (loadingTick) {
            case 1:
                // Tile images and the map are reloaded only when the requested index differs from
                // the cached one. A restart skips both.
                if (!restarting && hudPad != lastSelectedY) {
                    loadTileImages(hudPad);
                }
                break;
            case 2:
                if (!restarting && hudCols != hoverIndex) {
                    loadMap(hudCols);
                }
                break;
            case 3:
                if (currentIndex == 0 && linkCountNeg == 0) {
                    setSize(screenWidth, screenHeight);
                    break;
                }
                resetScroll();
                break;
            case 4:
                loadEntities(hudRows);
                break;
            case 5:
                closeStream();
                dirty = false;
                restarting = false;
            default:
                break;
        }
        loadingTick++;
        setPaused(false);
        dirty = false;
    }

    private static void beginLoad() {
        restarting = true;
        resetState();
        startLevel(hudGap);
    }

    private static void loadEntities(int index) {
        // Each index maps to its own resource, offset from a fixed base.
        int n = index + 587333998;
        DataInputStream stream = open(n);
        try {
            short count = stream.readShort();
            Unit[] units = new Unit[count];
            int[] xArr = new int[count];
            int[] yArr = new int[count];
            for (int i = 0; i < count; ++i) {
                short type = stream.readShort();
                // The high bit of the type marks the unit as mirrored, and the low 15 bits give
                // the item id.
                boolean flag = ((type & ~0x7fff) != 0);
                int itemId = type & 0x7fff;
                // For example, a stored 48 becomes 48 * 1024 / 24 = 2048, which is two tiles.
                xArr[i] = (stream.readUnsignedShort() << 10) / 24; // map units to fixed point
                yArr[i] = (stream.readUnsignedShort() << 10) / 24;
                units[i] = Unit.create(itemId, xArr[i], yArr[i]);
                units[i].mirrored = flag;
            }
            // All units are created before any of them gets its code or animation.
            for (int i = 0; i < count; ++i) {
                buildCode(units[i]);
                units[i].setAnimation(0);
                int n2 = units[i].getAttribute(5);
                // drop the unit onto the ground below it
                if (n2 != -1 && checkCollisionY(xArr[i], yArr[i], 1, 1, yArr[i] + 1024)) {
                    units[i].groundY = getHitY();
                }
                units[i].moving = false;
                units[i].airborne = false;
            }
        } catch (Exception exception) {
        }
        closeStream();
    }

    private static int getLevel() {
        return hudGap;
    }

    /**
     * Setting new load parameters restarts the loading sequence at step 0.
     */
    private static void setPosition(int x, int y, int pad, int scale) {
        hudRows = x;
        hudCols = y;
        hudPad = pad;
        hudScale = scale;
        loadingTick = 0;
    }

    private static void checkLoading() {
        ensureLoaded();
    }

    private static int remainingFrames() {
        if (loadingTick > 5) {
            return 0;
        }
        // For example, loadingTick 0 gives 6 and loadingTick 5 gives 1.
        return 5 - loadingTick + 1;
    }

    private static int scaleToPixels(int value) {
        // With boardSize 8, a value of 2048 becomes 16 pixels.
        return value * boardSize >> 10;
    }

    private static int pixelsToTiles(int value) {
        // With boardSize 8, 16 pixels becomes 2048, which is two tiles.
        return (value << 10) / boardSize;
    }

    private static int getTileSize() {
        return boardSize;
    }

    private static int getViewWidth2() {
        return pixelsToTiles(areaWidth);
    }

    private static int getViewHeight2() {
        return pixelsToTiles(areaHeight);
    }

    private static int getHitX() {
        return capacity;
    }

    private static int getHitY() {
        return contentWidth;
    }

    /**
     * The map header is followed by one triple per tile type (collision flags, back layer, front
     * layer), then one byte per cell in row-major order.
     */
    private static void loadMap(int index) {
        int[] itemIds = loadIntArray(622002553);
        int n = itemIds[index];
        DataInputStream stream = open(n);
        try {
            activeScreenCount = stream.readByte();
            stream.readUnsignedByte();
            boardGap = stream.readUnsignedShort(); // map width
            boardTop = stream.readUnsignedShort(); // map height
            areaWidth = boardGap * boardSize; // map width in pixels
            areaHeight = boardTop * boardSize; // map height in pixels

            int size = stream.readUnsignedShort(); // tile type count
            dataB = new byte[size];
            dataC = new byte[size];
            byteTableB = new byte[size];

            for (int i = 0; i < size; ++i) {
                dataB[i] = stream.readByte(); // collision flags
                dataC[i] = stream.readByte(); // tileIds: background
                byteTableB[i] = stream.readByte(); // tileIds: foreground
            }

            dataA = new byte[boardGap * boardTop];
            stream.read(dataA);
        } catch (Exception exception) {
        }
        closeStream();
        // This caches the resource id taken from the table, not index.
        hoverIndex = n;
    }

    private static void loadTileImages(int index) {
        // dirty2 is set while images are loading.
        dirty2 = true;
        int[] n = loadIntArray(622002504 + index);
        subBoards = new BattleEngine[n.length];
        for (int i = 0; i < n.length; ++i) {
            subBoards[i] = new BattleEngine();
            byte[] data = loadResource(n[i]);
            subBoards[i].loadFrame(data, 0);
        }
        dirty2 = false;
        lastSelectedY = index;
    }

    /**
     * column, row, columns and rows are in tiles. The area is cut back at the map's right and
     * bottom edges.
     */
    private static void drawMap(Graphics graphics, int x, int y, int column, int row, int columns, int rows) {
        try {
            graphics.setColor(0);
            int index = row * boardGap + column;
            int drawX = x;
            int drawY = y;
            if (column + columns > boardGap) {
                columns = boardGap - column;
            }
            if (row + rows > boardTop) {
                rows = boardTop - row;
            }
            int drawn = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    int tile = dataA[index] & 0xff;
                    int transform = 0;
                    // high bit marks a mirrored tile
                    if (tile >= 128) {
                        tile -= 128;
                        transform = 2;
                    }
                    try {
                        graphics.setColor(backgroundColor);
                        graphics.fillRect(drawX, drawY, boardSize, boardSize);
                        int back;
                        // Layer bytes are stored plus 1, so 0 means nothing is drawn. The values
                        // 1..127 select images 0..126 and use the tile's transform. A negative
                        // byte b selects image b + 127 with a fixed transform: none for the back
                        // layer, 2 for the front.
                        if ((back = dataC[tile] - 1) >= 0) {
                            subBoards[back].drawFrame(graphics, drawX, drawY, 0, transform);
                        } else if (back != -1) {
                            back += 128;
                            subBoards[back].drawFrame(graphics, drawX, drawY, 0, 0);
                        }
                        int front;
                        if ((front = byteTableB[tile] - 1) >= 0) {
                            subBoards[front].drawFrame(graphics, drawX, drawY, 0, transform);
                        } else if (front != -1) {
                            front += 128;
                            subBoards[front].drawFrame(graphics, drawX, drawY, 0, 2);
                        }
                    } catch (Exception exception) {
                    }
                    drawX += boardSize;
                    index++;
                }
                drawX = x;
                drawY += boardSize;
                // Skips the cells outside the drawn columns to reach the start of the next row.
                index += boardGap - columns;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static boolean checkCollisionX(int x, int y, int width, int height, int targetX) {
        return collideHorizontal(currentMapId(), 0, x, y, width, height, targetX);
    }

    /**
     * x is the box's horizontal centre and y is its bottom, both fixed point. Columns are scanned
     * from just beyond the leading edge to just beyond the target. Moving left tests flag mask 10
     * and moving right tests mask 5.
     */
    private static boolean collideHorizontal(int mapId, int layer, int x, int y, int width, int height, int targetX) {
        if (mapId == -1) {
            return false;
        }
        int left = x - (width >> 1);
        int top = y - height;
        int targetLeft = targetX - (width >> 1);
        int topRow = top >> 10;
        int bottomRow = top + height >> 10;
        int step;
        int column;
        int endColumn;
        int mask;
        int offset;
        if (targetLeft < left) {
            step = -1;
            column = (left >> 10) - 1;
            endColumn = (targetLeft >> 10) - 1;
            mask = 10;
            offset = (width >> 1) + 1024;
        } else {
            step = 1;
            column = (left + width >> 10) + 1;
            endColumn = (targetLeft + width >> 10) + 1;
            mask = 5;
            offset = -((width >> 1) + 1024 / boardSize);
        }
        for (; step > 0 && column < endColumn || step < 0 && column > endColumn; column += step) {
            if (findTile(column, topRow, column, bottomRow, mask)) {
                // The hit column becomes a fixed-point x that sets the box against that tile. For
                // example, moving left with a hit at column 3 and width 512 gives 3072 + 256 +
                // 1024 = 4352.
                capacity = (capacity << 10) + offset;
                return true;
            }
        }
        return false;
    }

    private static boolean checkCollisionY(int x, int y, int width, int height, int targetY) {
        return collideVertical(currentMapId(), 0, x, y, width, height, targetY);
    }

    /**
     * Moving up tests flag mask 12 and moving down tests mask 3. The column range is clamped to
     * the map width.
     */
    private static boolean collideVertical(int mapId, int layer, int x, int y, int width, int height, int targetY) {
        if (mapId == -1) {
            mapId = currentMapId();
        }
        if (mapId == -1) {
            return false;
        }
        int left = x - (width >> 1);
        int top = y - height;
        int targetTop = targetY - height;
        int leftColumn = left >> 10;
        int rightColumn = left + width >> 10;
        int row;
        int endRow;
        int mask;
        int offset;
        if (targetTop < top) {
            row = top >> 10;
            endRow = targetTop >> 10;
            mask = 12;
            offset = height + 1024;
        } else {
            row = top + height >> 10;
            endRow = targetTop + height >> 10;
            mask = 3;
            offset = -(1024 / boardSize);
        }
        int columns = getViewWidth2() >> 10;
        if (findTile(min(columns - 1, max(0, leftColumn)), row, min(columns - 1, max(0, rightColumn)), endRow, mask)) {
            // Moving down places y 1024 / boardSize (128 at boardSize 8) above the hit row. Moving
            // up places the top one tile below the hit row.
            contentWidth = (contentWidth << 10) + offset;
            // Tiles with flag 0x20 lower the result by half a tile.
            if ((hitFlags & 0x20) != 0) {
                contentWidth += 512;
            }
            return true;
        }
        return false;
    }

    // Looks for a tile in the given area whose collision flags contain all bits of mask.
    private static boolean findTile(int column, int row, int endColumn, int endRow, int mask) {
        int index = row * boardGap + column;
        int width = endColumn - column + 1;
        while (row <= endRow) {
            while (column <= endColumn) {
                if (index >= 0 && index < dataA.length) {
                    int tile = dataA[index] & 0x7f;
                    if ((dataB[tile] & mask) == mask) {
                        capacity = column;
                        contentWidth = row;
                        hitFlags = dataB[tile];
                        return true;
                    }
                }
                column++;
                index++;
            }
            column -= width;
            row++;
            index += boardGap - width;
        }
        return false;
    }

    private static void releaseMapData() {
        dataA = null;
        dataB = null;
        dataC = null;
        byteTableB = null;
        hoverIndex = -1;
    }

    private static void releaseTileImages() {
        subBoards = null;
        lastSelectedY = -1;
    }

    private static int activateCode(int index) {
        return activateSlot(index);
    }

    private static int activateSlot(int index) {
        // index is 1-based, so 0 and any value past the table's end return -1.
        if (index > 0 && index <= codeTable.length) {
            playSound(codeTable[index - 1], false);
            pathFound = true;
            return 0;
        }
        return -1;
    }

    private static int getCodeState(int index) {
        return 0;
    }

    private static boolean isActivated() {
        return pathFound;
    }

    private static boolean isDisabled2() {
        return false;
    }

    private static void resetActivation() {
        stopSound();
        pathFound = false;
    }

    /**
     * Exchanges data2 with bytes starting at 41 of data1, so a second call restores both. In a
     * PNG, byte 41 is where the data of the chunk after the 13-byte IHDR begins.
     */
    private static void swapBytes(byte[] data1, byte[] data2) {
        for (int i = 0; i < data2.length; ++i) {
            byte b = data1[41 + i];
            data1[41 + i] = data2[i];
            data2[i] = b;
        }
    }

    private static byte[] copyWithPatch(byte[] data, byte[] patch) {
        byte[] array = new byte[data.length];
        System.arraycopy(data, 0, array, 0, data.length);
        System.arraycopy(patch, 0, array, 41, patch.length);
        return array;
    }

    /**
     * Bit 4 transposes the image. The remaining bits 0 and 1 are then swapped, so 5 becomes 2, 6
     * becomes 1 and 7 becomes 3. A plain mode 4 has nothing left to flip, so decodePixels writes
     * the checksum itself.
     */
    private static byte[] decodeTransformed(byte[] data, int mode) {
        byte[] modeArray;
        if ((mode & 4) != 0) {
            modeArray = decodePixels(data, mode == 4);
            mode = (mode >>> 0 & 1) << 1 | (mode >>> 1 & 1) << 0;
        } else {
            // Works on a copy, so the caller's bytes are never changed.
            modeArray = new byte[data.length];
            System.arraycopy(data, 0, modeArray, 0, data.length);
        }
        applyTransform(modeArray, mode);
        return modeArray;
    }

    private static void applyTransform(byte[] data, int mode) {
        if (mode == 0) {
            return;
        }
        readHeader(data);
        int n2 = screenHistory[2];
        int n3 = screenHistory[0];
        int n4 = screenHistory[1];
        // Bytes per row plus the filter byte. For example, width 10 at 4 bits gives 5 + 1 = 6.
        int n5 = (n3 * n2 + 7 >>> 3) + 1;
        // Chunks start at 33, right after the PNG signature and IHDR. Other chunks are skipped by
        // their length plus 12 (length, type, CRC).
        int i = 33;
        while (i < data.length) {
            int n = readInt32(data, i);
            switch (readInt32(data, i + 4)) {
                case 1229209940: { //IDAT
                    int chunkStart = i;
                    // The pixel data is treated as uncompressed rows. The 16 bytes skipped are
                    // length and type (8), the zlib header (2), the stored-block header (5) and
                    // the first filter byte.
                    i += 16;
                    switch (mode) {
                        case 1: { //flipped vertically
                            for (int j = 0; j < n4 >>> 1; ++j) {
                                copyBits(data, data, n2, 0, 1, i + j * n5, i + (n4 - 1 - j) * n5, 0, n3);
                            }
                            break;
                        }
                        case 2: { //flipped horizontally
                            for (int j = 0; j < n4; ++j) {
                                copyBits(data, data, n2, n3 - 1, -1, i + j * n5, i + j * n5, 0, n3 >>> 1);
                            }
                            break;
                        }
                        case 3: { //flipped both vertically and horizontally
                            for (int j = 0; j < n4 + 1 >>> 1; ++j) {
                                // On an odd height, the middle row swaps with itself. Only half of
                                // it is reversed, or it would end up unchanged.
                                copyBits(data, data, n2, n3 - 1, -1, i + j * n5, i + (n4 - 1 - j) * n5, 0, n4 % 2 == 1 && j == n4 >>> 1 ? n3 >>> 1 : n3);
                            }
                            break;
                        }
                    }
                    int n6 = n5 * n4;
                    writeChecksum(data, chunkStart, n6);
                    // Steps past the rows, the trailing checksum bytes and the CRC to reach the
                    // next chunk.
                    i += n6 + 7;
                    break;
                }
                default: {
                    i += n + 12;
                    break;
                }
            }
        }
    }

    private static void readHeader(byte[] data) {
        screenHistory[0] = readInt32(data, 16);
        screenHistory[1] = readInt32(data, 20);
        screenHistory[2] = data[24];
    }

    /**
     * n is the bit depth, with pixels packed high bits first. Pixel i is read from the row at n4
     * and written to pixel n2 at byte n5. n3 steps the pixel and n6 steps the byte after each
     * pixel. For example, at depth 2, pixel 5 sits in byte 1 at shift 4.
     */
    private static void copyBits(byte[] data1, byte[] data2, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n8 = 8 / n;
        int n9 = 255 >>> 8 - n;
        for (int i = 0; i < n7; ++i) {
            int n10 = n4 + i / n8;
            int n11 = (n8 - 1 - i % n8) * n;
            int n12 = (data1[n10] & n9 << n11) >>> n11;
            int n13 = n5 + n2 / n8;
            int n14 = (n8 - 1 - n2 % n8) * n;
            // in place: swap the two pixels
            if (data1 == data2) {
                int n15 = (data2[n13] & n9 << n14) >>> n14;
                data2[n10] = (byte)((data2[n10] & ~(n9 << n11)) | n15 << n11);
            }
            data2[n13] = (byte)((data2[n13] & ~(n9 << n14)) | n12 << n14);
            n2 += n3;
            n5 += n6;
        }
    }

    private static byte[] decodePixels(byte[] array, boolean hasValidChecksum) {
        readHeader(array);
        int n = screenHistory[2]; //bit depth
        int n2 = screenHistory[0]; //width
        int n3 = screenHistory[1]; //height
        int n4 = 1 + (n2 * n + 7 >>> 3); //row size
        int rotatedRowSize = 1 + (n3 * n + 7 >>> 3); //row size of the transposed image
        int[] array2 = new int[1];
        // array2[0] receives where the output's pixel data is based. Source rows are read from
        // that same offset, so both buffers must put IDAT at the same position.
        byte[] array3 = resizeImage(array, n3, n2, array2);

        int n5;
        int n6;
        int n7 = n6 = (n5 = array2[0]) + 16;
        for (int i = 0; i < n3; ++i) {
            // Source row i becomes destination column i, one destination row per source pixel.
            copyBits(array, array3, n, i, 0, n6, n7, rotatedRowSize, n2);
            n6 += n4;
        }
        if (hasValidChecksum) {
            writeChecksum(array3, n5, rotatedRowSize * n2);
        }
        return array3;
    }
}
