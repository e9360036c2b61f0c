import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Shared static state for loading, animation pooling and screen flow. The arrays indexed by level,
 * section or sprite must stay the same length as one another.
 */
public final class Picture {
    public static boolean initialized;
    public static short[] packedValues;
    public static short[] packedOffsets;
    public static int loadProgress;
    public static short[] frameCounts;
    public static short[] frameStarts;
    public static short[] frameDelays;
    public static int posX;
    public static int posY;
    public static int velX;
    public static int velY;
    public static int selectedIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int tickCount;
    public static Graphics screenGraphics;
    public static int frameTime;
    public static BitmapFont[] fonts = new BitmapFont[3];
    public static int loopCount = 0;
    public static Thread[] threads = new Thread[6];
    public static int keysPressed;
    public static int screenHeight;
    public static int screenWidth;
    private static long startTime;
    public static String offerName;
    public static String offerTemplate;
    public static String offerPrompt;
    public static String promoMenuLabel;
    public static String statsTemplate;
    public static String expiredText;
    public static String exitText;
    public static int limitType;
    public static int remainingCount;
    public static int remainingMillis;
    public static int limitExtra;
    public static int limitFlags;
    public static boolean promoEnabled;
    public static String linkSetting;
    public static String linkTarget;
    public static boolean soundDisabled = false;
    public static int selectedLevel;
    public static String version;
    public static boolean soundOn = true;
    private static boolean[] keyFlags = new boolean[5];
    public static int menuScroll;
    public static char[] charTable;
    public static char[] charTableAlt;
    /**
     * Each row maps a stage position to a stage text offset. The two rows differ only in the order
     * of the first two stages.
     */
    public static final int[][] levelOrder = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
    public static int requestedScene;
    public static int requestedMusic;
    public static boolean loadingBlocked;
    public static boolean loadRequested;
    public static byte[] scratchBytes;
    /**
     * Starts at -1 so that a first request for scene 0 or music 0 still differs from the loaded
     * value and triggers a load.
     */
    public static int loadedScene = -1;
    public static int loadedMusic = -1;
    public static boolean loadingImages;
    public static DataInputStream dataStream;
    public static Hashtable strings = new Hashtable<>();
    public static String[] languageNames;
    public static int[] resourceOffsets;
    public static short[] resourcesPerFile;
    public static byte[][] palettes;
    public static short[] imageResource;
    public static Picture[] images;
    public static byte[] imagePalette;
    public static short[] spriteImage;
    public static byte[] spriteFrame;
    public static short[] extraWidths;
    public static short[] extraHeights;
    public static boolean[] levelLoaded;
    public static short[][] layerTiles;
    public static short[][][] layerMaps;
    public static int[][][] layerFlags;
    public static byte[][] blockBytes;
    public static short[][][] blockMaps;
    public static int[][][] blockFlags;
    public static short[][] cellTiles;
    public static short[][][] cellMaps;
    public static int[][][] cellFlags;
    public static byte[] sectionCounts;
    public static boolean[][] sectionLoaded;
    public static int[][][] sectionSprites;
    public static byte[][] sectionData;
    public static int boundsMode;
    public static int boundsX;
    public static int boundsY;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int boundsAnimation;
    public static int boundsFrame;
    public static byte[] animationSlotUsed;
    public static Animation[] animations;
    public static int pendingCount;
    /**
     * Holds (level, section) byte pairs, so it has room for 30 queued sections.
     */
    public static byte[] pendingSections = new byte[60];
    private static boolean unloadDone;
    public static int screenState = 2;
    public static int dialogYesState;
    public static int dialogNoState = 1;
    public static String dialogText;
    private static int offerReturnState;
    private static String messageText;
    private static String linkName;
    public static boolean pauseRequested = false;
    private static Vector menuItems;
    public static Animation menuAnimation = new Animation();
    public static int menuAnimX;
    public static int menuAnimY;
    public static Animation cursorAnimation = new Animation();
    public static byte cursorState;
    public static boolean menuReady;
    public static int selectedStage;
    /**
     * Starts at -1 so the first visit to the stage list always builds the names.
     */
    public static int unlockedStages = -1;
    public static String[] stageNames;
    /**
     * Each entry packs a state in the low 16 bits and its menu selection in the high 16 bits.
     */
    public static int[] stateStack = new int[10];
    public static int stateStackSize = 0;
    private static String[] mainMenu;
    private static String[] mainMenuContinue;
    private static String[] dialogOptions;
    private static String[] pauseMenu;
    public static int loadingStep = 0;
    private static int logoDrawX;
    private static int logoDrawY;
    private static int logoRight;
    private static int logoTop;
    private static int splashTicks;
    private static int logoLeft;
    private static int logoBaseY;
    private static Picture logo;
    private static Picture currentSplash;
    private static Picture[] splashImages;
    private static int splashIndex;
    public static String loadingText;
    public static String aboutText;
    public static boolean inputLocked = false;
    public static boolean menuLocked = false;
    public static boolean fullRepaint = true;
    public static int topMargin;

    /**
     * Drops every per-level table. The levelLoaded guard makes a second call a no-op. After this,
     * sectionLoaded[level] is null and must not be indexed.
     */
    private static void unloadLevel(int level) {
        if (levelLoaded[level]) {
            levelLoaded[level] = false;
            layerTiles[level] = null;
            layerMaps[level] = (short[][]) null;
            layerFlags[level] = (int[][]) null;
            blockBytes[level] = null;
            blockMaps[level] = (short[][]) null;
            blockFlags[level] = (int[][]) null;
            cellTiles[level] = null;
            cellMaps[level] = (short[][]) null;
            cellFlags[level] = (int[][]) null;
            sectionLoaded[level] = null;
            sectionSprites[level] = (int[][]) null;
            sectionData[level] = null;
        }
    }

    /**
     * Does nothing if the section is already loaded. The flag is set first so a repeated request
     * during the load returns at once.
     */
    private static void loadSection(int level, int section) {
        if (!sectionLoaded[level][section]) {
            sectionLoaded[level][section] = true;
            int[] needed = newBitSet(173);
            loadingImages = true;
            // First pass: create images and mark the resources whose frames need file data
            for (int sprite = 0; sprite < 630; sprite++) {
                // Covers every sprite the section uses, not only sprites whose image is missing.
                if (testBit(sectionSprites[level][section], sprite)) {
                    short resource = imageResource[spriteImage[sprite]];
                    if (images[spriteImage[sprite]] == null) {
                        images[spriteImage[sprite]] = new Picture();
                    }
                    // This is the image ensured non-null just above, since both look up
                    // images[spriteImage[sprite]].
                    Picture image = getSpriteImage(sprite);
                    byte frame = spriteFrame[sprite];
                    if (!image.isFrameLoaded(frame)) {
                        if (image.needsData(frame)) {
                            if (!testBit(needed, resource)) {
                                setBit(needed, resource, true);
                            }
                        } else {
                            // Frames that need no file data are built at once, without reading a
                            // resource.
                            image.loadFrame((byte[]) null, (int) frame);
                        }
                    }
                }
            }
            // Second pass: load each marked resource once and feed it to its frames
            for (int resource = 0; resource < 173; resource++) {
                if (testBit(needed, resource)) {
                    int id;
                    byte[] data = loadResource(id = resourceId(resource));
                    for (int sprite = 0; sprite < 630; sprite++) {
                        if (testBit(sectionSprites[level][section], sprite) && resource == imageResource[spriteImage[sprite]]) {
                            Picture image = getSpriteImage(sprite);
                            byte frame = spriteFrame[sprite];
                            if (imagePalette[spriteImage[sprite]] != -1) {
                                // The palette swap is applied around loadFrame, before and after.
                                // If swapPalette undoes itself, each sprite that shares this
                                // buffer starts from the same bytes.
                                swapPalette(data, palettes[imagePalette[spriteImage[sprite]]]);
                            }
                            image.loadFrame(data, frame);
                            if (imagePalette[spriteImage[sprite]] != -1) {
                                swapPalette(data, palettes[imagePalette[spriteImage[sprite]]]);
                            }
                            // Yields every third sprite so other threads get time during a long
                            // load.
                            if (sprite % 3 == 0) {
                                Thread.yield();
                            }
                        }
                    }
                }
            }
            loadingImages = false;
        }
    }

    /**
     * Returns true only if the section was loaded.
     */
    private static boolean unloadSection(int level, int section) {
        if (sectionLoaded[level][section]) {
            // Cleared before the scan below so this section does not count as still using its own
            // sprites.
            sectionLoaded[level][section] = false;
            // Scans all 630 sprites, not only this section's. Any loaded frame that no loaded
            // section uses is released.
            for (int sprite = 0; sprite < 630; sprite++) {
                Picture image;
                if ((image = getSpriteImage(sprite)) != null) {
                    int stillUsed = 0;
                    // Keep the frame if any other loaded section still uses this sprite
                    for (int otherLevel = 0; otherLevel < 21 && stillUsed == 0; otherLevel++) {
                        if (levelLoaded[otherLevel]) {
                            for (int otherSection = 0; otherSection < sectionCounts[otherLevel]; otherSection++) {
                                if (sectionLoaded[otherLevel][otherSection] && testBit(sectionSprites[otherLevel][otherSection], sprite)) {
                                    stillUsed = 1;
                                    break;
                                }
                            }
                        }
                    }
                    if (stillUsed == 0) {
                        image.unloadFrame(spriteFrame[sprite]);
                        if (!image.hasFrames()) {
                            // Once an image has no frames, it is dropped. loadSection then creates
                            // a new one on the next load.
                            images[spriteImage[sprite]] = null;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    // Builds a packed resource id from the file index and the resource number.
    private static int resourceId(int resource) {
        int file = 0;
        for (int rest = resource; rest >= resourcesPerFile[file]; rest -= resourcesPerFile[file], file++) {}
        return 571146667 + file * 65536 + resource;
    }

    // Returns (width << 16) | height; flag 4 of a sprite frame swaps the two.
    public static int getDimensions(int sprite) {
        int width;
        int height;
        if (sprite < 630) {
            Picture image = getSpriteImage(sprite);
            if ((spriteFrame[sprite] & 4) == 0) {
                width = image.getWidth();
                height = image.getHeight();
            } else {
                width = image.getHeight();
                height = image.getWidth();
            }
        } else {
            int extra = sprite - 630;
            width = extraWidths[extra];
            height = extraHeights[extra];
        }
        return width << 16 | height;
    }

    /**
     * Returns null while no image exists for the sprite, for example after unloadSection dropped
     * it.
     */
    public static Picture getSpriteImage(int sprite) {
        Picture image;
        return image = images[spriteImage[sprite]];
    }

    /**
     * Creates 40 pooled animations. Setting boundsAnimation to -1 empties the bounds cache.
     */
    private static void initAnimations() {
        boundsAnimation = -1;
        animationSlotUsed = new byte[40];
        animations = new Animation[40];
        for (int slot = 0; slot < 40; slot++) {
            animations[slot] = new Animation();
            animations[slot].pooled = true;
        }
    }

    /**
     * Marks every slot free without resetting the Animation objects. Old handles still reach their
     * objects.
     */
    private static void freeAllAnimations() {
        for (int slot = 0; slot < 40; slot++) {
            animationSlotUsed[slot] = 0;
        }
    }

    // Returns a 1-based handle of a free animation slot, or -1 if none is left.
    private static int allocAnimation() {
        for (int slot = 0; slot < 40; slot++) {
            if (animationSlotUsed[slot] == 0) {
                animationSlotUsed[slot] = 1;
                return slot + 1;
            }
        }
        return -1;
    }

    /**
     * The handle must be one returned by allocAnimation (1 to 40). A -1 handle indexes out of
     * range.
     */
    private static void freeAnimation(int handle) {
        animationSlotUsed[handle - 1] = 0;
    }

    private static void playAnimation(int handle, int animationId, int sequence) {
        // Changing what an animation plays makes any cached bounds stale.
        boundsAnimation = -1;
        getAnimation(handle).setAnimation(animationId, sequence);
    }

    private static void playSequence(int handle, int animationId, int sequence, boolean loop) {
        boundsAnimation = -1;
        Animation animation;
        (animation = getAnimation(handle)).setSequence(animationId, sequence, loop);
    }

    private static int getAnimationId(int handle) {
        return getAnimation(handle).animationId;
    }

    /**
     * Restarts only when the sequence differs and keeps the loop flag. Calling this every tick
     * with the same sequence does not rewind it.
     */
    private static void setAnimationSequence(int handle, int sequence) {
        Animation animation;
        int current;
        if ((current = (animation = getAnimation(handle)).sequence) != sequence) {
            animation.setSequence(animation.animationId, sequence, animation.isLooping());
        }
    }

    private static void setAnimationFrame(int handle, int frame) {
        getAnimation(handle).setFrame(frame);
        boundsAnimation = -1;
    }

    private static void drawAnimation(int handle, int x, int y, Graphics graphics) {
        Animation animation;
        (animation = getAnimation(handle)).setPosition(x, y);
        animation.paint(graphics);
    }

    /**
     * The clip stays set on the graphics after return.
     */
    private static void drawAnimationClipped(int handle, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Graphics graphics) {
        Animation animation;
        (animation = getAnimation(handle)).setPosition(x, y);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        animation.paint(graphics);
    }

    private static boolean isAnimationFinished(int handle) {
        return getAnimation(handle).isFinished();
    }

    /**
     * All four bounds getters use mode 0. Called in a row for the same handle, they compute the
     * bounds once through the cache.
     */
    private static int getBoundsX(int handle) {
        updateBounds(handle, 0);
        return boundsX;
    }

    private static int getBoundsY(int handle) {
        updateBounds(handle, 0);
        return boundsY;
    }

    private static int getBoundsWidth(int handle) {
        updateBounds(handle, 0);
        return boundsWidth;
    }

    private static int getBoundsHeight(int handle) {
        updateBounds(handle, 0);
        return boundsHeight;
    }

    /**
     * Clearing unloadDone makes the next processLoadQueue call first release sections that are not
     * queued. Level and section must each fit a byte.
     */
    private static void queueSection(int level, int section) {
        unloadDone = false;
        int offset = pendingCount << 1;
        pendingSections[offset] = (byte) level;
        pendingSections[offset + 1] = (byte) section;
        pendingCount++;
    }

    private static int getPendingCount() {
        return pendingCount;
    }

    private static void startPendingLoad() {
        // Thread slot 4 runs the queue. The check stops a second loader from starting while one is
        // active.
        if (pendingCount > 0 && threads[4] == null) {
            loadRequested = false;
            setBusy(false);
            startThread(4, (Object[]) null);
        }
    }

    // First call releases loaded sections that are not queued; later calls load one queued section each.
    public static void processLoadQueue() {
        if (!unloadDone) {
            boolean[][] loaded;
            if ((loaded = sectionLoaded) != null) {
                for (int level = 0; level < loaded.length; level++) {
                    if (loaded[level] != null) {
                        for (int section = 0; section < loaded[level].length; section++) {
                            int notQueued = 1;
                            if (loaded[level][section]) {
                                for (int entry = 0; entry < pendingCount; entry++) {
                                    int offset = entry << 1;
                                    if (pendingSections[offset] == level && pendingSections[offset + 1] == section) {
                                        notQueued = 0;
                                        break;
                                    }
                                }
                                if (notQueued != 0) {
                                    // Only sections missing from the queue are released. Queued
                                    // ones stay loaded, so they are not read twice.
                                    releaseSection(level, section);
                                    // unloadLevel leaves this row null. Reading
                                    // loaded[level].length after that would throw, so the scan of
                                    // this level stops here.
                                    if (loaded[level] == null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after the releases above, so dropped sections are freed before scene and music
            // data are read.
            if (!loadingBlocked && requestedScene != loadedScene) {
                loadScene();
            }
            if (!loadingBlocked && requestedMusic != loadedMusic) {
                loadMusic();
            }
            unloadDone = true;
        } else if (pendingCount > 0) {
            // Entries are taken from the end of the queue, so the last queued section loads first.
            int offset = pendingCount - 1 << 1;
            ensureSection(pendingSections[offset], pendingSections[offset + 1]);
            // Offset 0 means this is the last entry. finishLoading runs once, before the count
            // drops to zero.
            if (offset == 0) {
                finishLoading();
            }
            pendingCount--;
        }
        setBusy(false);
        loadRequested = false;
    }

    /**
     * The cache is keyed on both handle and mode, and only a successful update records the handle.
     * A failed update zeroes the bounds, so the next call tries again.
     */
    private static void updateBounds(int handle, int mode) {
        if (boundsAnimation == handle && mode == boundsFrame) {
            return;
        }
        boundsFrame = mode;
        Animation animation = getAnimation(handle);
        boundsMode = 0;
        switch (mode) {
            case 0:
                boundsMode = 1;
                break;
            default:
                break;
        }
        if (animation.updateBounds()) {
            boundsAnimation = handle;
            return;
        }
        boundsAnimation = -1;
        boundsX = 0;
        boundsY = 0;
        boundsWidth = 0;
        boundsHeight = 0;
    }

    private static Animation getAnimation(int handle) {
        return animations[handle - 1];
    }

    /**
     * The top switch handles leaving the current state. Leaving options saves them, and leaving a
     * dialog resets it to defaults (yes 0, no 1).
     */
    private static void setScreen(int next) {
        switch (screenState) {
            case 27:
                saveOptions();
                break;
            case 33:
                dialogText = null;
                dialogYesState = 0;
                dialogNoState = 1;
                break;
            default:
                break;
        }
        int softKeys = 0;
        int selection = -1;
        switch (next) {
            case 1:
                {
                    // Go back: pop the previous state and its menu selection
                    int entry;
                    // Requires a non-empty stack. For example, entry (2 << 16) | 22 = 131094 gives
                    // state 22 with selection 2.
                    next = (entry = stateStack[--stateStackSize]) & 0xffff;
                    selection = entry >>> 16;
                    break;
                }
            case 6:
                // When sound is available, the player is asked through the dialog (yes goes to 7,
                // no to 8). Otherwise sound is turned off and the logo starts.
                if (!soundDisabled) {
                    dialogYesState = 7;
                    dialogNoState = 8;
                    dialogText = getString(570360070);
                    next = 33;
                    break;
                }
                soundOn = false;
                next = 9;
                break;
            case 14:
                // Each entry to state 14 shows the next splash image. After the last one, the list
                // is cleared and the menu setup at 21 follows.
                if (splashIndex < splashImages.length) {
                    currentSplash = splashImages[splashIndex];
                    splashIndex++;
                    break;
                }
                splashImages = null;
                splashIndex = 0;
                currentSplash = null;
                next = 21;
                break;
            case 30:
                if (promoEnabled) {
                    // When a limit is set and remainingCount has gone negative, the expired
                    // message is shown instead of the stats. With promo off, the state stays 30.
                    if (limitType != 0 && remainingCount < 0) {
                        messageText = expiredText;
                        next = 36;
                        break;
                    }
                    next = 34;
                }
                break;
            case 35:
                if (promoEnabled) {
                    linkName = offerName;
                    dialogText = offerPrompt;
                    dialogYesState = 38;
                    dialogNoState = offerReturnState;
                    next = 33;
                }
                break;
            case 41:
                resumeGame();
                next = 22;
                break;
            case 43:
                resetProgress();
                next = 101;
                break;
            case 44:
                next = 33;
                dialogYesState = 43;
                if (promoEnabled) {
                    messageText = exitText;
                    dialogNoState = 36;
                } else {
                    dialogNoState = 22;
                }
                dialogText = getString(570360095);
                break;
            default:
                break;
        }
        // Game states (100 and up) clear the back stack and skip menu setup and soft keys.
        if (next >= 100) {
            stateStackSize = 0;
            screenState = next;
            enterGameState(next);
        } else {
            switch (next) {
                case 4:
                    showMenu(languageNames, null, null);
                    softKeys = 1;
                    break;
                case 9:
                    {
                        fullRepaint = false;
                        int logoHeight = logo.getHeight();
                        splashImages = new Picture[3];
                        // Two crops of growing width, followed by the full logo, reveal the logo
                        // in steps.
                        splashImages[0] = new Picture(logo, 0, 0, 29, logoHeight);
                        splashImages[1] = new Picture(logo, 0, 0, 39, logoHeight);
                        splashImages[2] = logo;
                        splashTicks = 0;
                        // With a 240 wide screen and a 100 wide logo, logoRight is 170 and
                        // logoLeft is 70.
                        logoRight = screenWidth + logo.getWidth() >> 1;
                        logoTop = (screenHeight - logoHeight) / 2;
                        logoLeft = (screenWidth - logo.getWidth()) / 2;
                        logoBaseY = logoTop;
                        playSound(721879392, false);
                        break;
                    }
                case 10:
                    splashTicks = 0;
                    logoDrawX = logoLeft;
                    logoDrawY = logoBaseY;
                    startFade(1, 250);
                    break;
                case 11:
                    currentSplash = logo;
                    delayAdvance(1, 800);
                    break;
                case 12:
                    loadingText = getString(570360069);
                    prepareLoading();
                    // Places the loading box one text line plus 10 pixels below the centred logo.
                    layoutBox(screenWidth / 2, logoBaseY + logo.getHeight() + fonts[0].lineHeight + 10, logo.getWidth(), 10, 16);
                    loadingStep = 0;
                    startThread(0, (Object[]) null);
                    break;
                case 13:
                    splashTicks = 0;
                    fullRepaint = false;
                    delayAdvance(1, 1000);
                    break;
                case 14:
                    if (currentSplash != null) {
                        showSplash(currentSplash, 3000);
                    }
                    break;
                case 21:
                    {
                        resetInput();
                        ensureSection(18, 0);
                        menuAnimation.setAnimation(18, 0);
                        menuAnimation.setSequence(8, 0, false);
                        layoutMenu();
                        cursorAnimation.setAnimation(18, 0);
                        layoutCursor();
                        layoutTitle();
                        menuAnimX = screenHeight + topMargin >> 1;
                        menuAnimY = 6 + topMargin;
                        menuItems = new Vector<>(20);
                        if (promoEnabled) {
                            menuItems.addElement(promoMenuLabel);
                            menuItems.addElement(getString(570360193));
                        } else {
                            menuItems.addElement(getString(570360075));
                        }
                        // A null linkSetting still shows the entry; only "false" hides it.
                        if (!"false".equals(linkSetting)) {
                            menuItems.addElement(getString(570360192));
                        }
                        if (!soundDisabled) {
                            menuItems.addElement(getString(570360076));
                        }
                        menuItems.addElement(getString(570360077));
                        menuItems.addElement(getString(570360079));
                        menuItems.addElement(getString(570360080));
                        // With promo off, the two main menus differ only in their first item.
                        if (promoEnabled) {
                            mainMenu = vectorToArray(menuItems);
                            mainMenuContinue = vectorToArray(menuItems);
                        } else {
                            mainMenu = vectorToArray(menuItems);
                            menuItems.setElementAt(getString(570360081), 0);
                            mainMenuContinue = vectorToArray(menuItems);
                        }
                        menuItems.removeAllElements();
                        menuItems.addElement(getString(570360088));
                        if (!soundDisabled) {
                            menuItems.addElement(getString(570360076));
                        }
                        menuItems.addElement(getString(570360077));
                        menuItems.addElement(getString(570360089));
                        pauseMenu = vectorToArray(menuItems);
                        break;
                    }
                case 22:
                    {
                        String subtitle = null;
                        if (promoEnabled) {
                            subtitle = getString(570360196);
                        }
                        if (hasSavedGame()) {
                            showMenu(mainMenuContinue, subtitle, null);
                        } else {
                            showMenu(mainMenu, subtitle, null);
                        }
                        linkName = null;
                        softKeys = 3;
                        // The main menu is the root, so there is no back soft key here.
                        stateStackSize = 0;
                        break;
                    }
                case 23:
                    fullRepaint = false;
                    break;
                case 24:
                    fullRepaint = false;
                    break;
                case 27:
                    showMenu(buildOptionsMenu(), getString(570360076), null);
                    softKeys = 4;
                    break;
                case 28:
                    showText(getString(570360078), getString(570360077), null, false);
                    break;
                case 29:
                    if (aboutText == null) {
                        aboutText = new StringBuffer().append("Superman Batman\nv").append(version).append("\n")
                                .append("Example Studio").append("\n\n").append(getString(570360082)).append("\n\n")
                                .append(getString(570360083)).append("\n").append(getString(570360084)).toString();
                    }
                    showText(aboutText, getString(570360079), null, false);
                    break;
                case 30:
                    stateStackSize = 0;
                    menuScroll = 0;
                    break;
                case 32:
                    showMenu(pauseMenu, getString(570360090), null);
                    softKeys = 1;
                    pauseRequested = false;
                    break;
                case 33:
                    {
                        // Dialog text may hold a second line after '|'
                        String title = dialogText;
                        String subtitle = null;
                        int separator;
                        // Character 124 is '|'. Only the first one splits, and any later '|' stays
                        // in the subtitle.
                        if (dialogText != null && (separator = dialogText.indexOf(124)) != -1) {
                            title = dialogText.substring(0, separator);
                            subtitle = dialogText.substring(separator + 1);
                        }
                        showMenu(dialogOptions, title, subtitle);
                        softKeys = 1;
                        break;
                    }
                case 34:
                    {
                        // The second value is in whole seconds. For example, 90500 ms shows as
                        // "90".
                        String[] values = {String.valueOf(remainingCount), String.valueOf(remainingMillis / 1000)};
                        String text;
                        showText(text = format(replaceAll(statsTemplate, "|", "\n"), values), null, null, false);
                        softKeys = 1;
                        break;
                    }
                case 35:
                    {
                        String template;
                        String text;
                        showText(text = format(template = replaceAll(offerTemplate, "|", "\n"), new String[]{offerName}), null, null, false);
                        if (offerReturnState == 39) {
                            stateStackSize = 0;
                            softKeys = 1;
                        }
                        break;
                    }
                case 36:
                    {
                        String text;
                        showText(text = replaceAll(messageText, "|", "\n"), null, null, false);
                        stateStackSize = 0;
                        softKeys = 1;
                        break;
                    }
                case 37:
                    {
                        String text;
                        // The "true" setting shows the fixed link text for linkTarget. Any other
                        // value fills %0s in the template with linkName.
                        if ("true".equals(linkSetting)) {
                            linkName = linkTarget;
                            text = getString(570360200);
                            softKeys = 1;
                        } else {
                            String template;
                            text = replaceAll(template = replaceAll(getString(570360211), "|", "\n"), "%0s", linkName);
                        }
                        showText(text, null, null, false);
                        break;
                    }
                case 38:
                case 39:
                    fullRepaint = false;
                    stateStackSize = 0;
                    break;
                case 40:
                    {
                        fullRepaint = false;
                        cursorState = 0;
                        cursorAnimation.setSequence(0, 0, false);
                        break;
                    }
                case 42:
                    // Rebuilds the stage names only when the unlocked count changed. The list has
                    // unlockedStages + 1 entries, labelled from 1.
                    if (unlockedStages != getUnlockedStage()) {
                        menuItems.removeAllElements();
                        unlockedStages = getUnlockedStage();
                        String stageLabel = getString(570360093);
                        for (int stage = 0; stage < unlockedStages + 1; stage++) {
                            menuItems.addElement(new StringBuffer().append(stageLabel).append(" ").append(stage + 1).toString());
                        }
                        stageNames = vectorToArray(menuItems);
                    }
                    showMenu(stageNames, getString(570360094), null);
                    // Preselects the highest unlocked stage.
                    selection = unlockedStages;
                    softKeys = 1;
                    break;
                case 45:
                    {
                        Object extra = null;
                        int textId;
                        String text;
                        // The text id is chosen through levelOrder, so the two rows can give
                        // different texts for the first two stages.
                        showText(text = getString(textId = 570360096 + levelOrder[getStageOrderIndex()][selectedStage]),
                                new StringBuffer().append(getString(570360093)).append(" ").append(selectedStage + 1).toString(), null,
                                false);
                        softKeys = 1;
                        break;
                    }
                case 46:
                    showText(getString(570360092), null, null, false);
                    softKeys = 1;
                    break;
                default:
                    break;
            }
            if (selection != -1) {
                setMenuSelection(selection);
            }
            // Preselects index 1 rather than the first option for the confirm dialog whose yes
            // leads to resetProgress.
            if (next == 33 && dialogYesState == 43) {
                setMenuSelection(1);
            }
            if (stateStackSize > 0) {
                // Soft key bit 2 is added whenever there is a state to go back to.
                softKeys |= 2;
            }
            updateSoftKeys(softKeys);
        }
        // Assigned last, so the leaving switch at the top of the next call sees this state as the
        // one being left.
        screenState = next;
    }
}
