import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BattleEngine {

    /**
     * Advances one frame. elapsed is in milliseconds, as the 500 ms steps and the /1000 speed
     * below assume. States from 100 up are in play; lower states are front-end screens.
     */
    private static void updateState(int elapsed) {
        boolean canCancel = hasFlags(16);
        // Takes layoutMode before state 3 can reset it this frame. State 14 reads this copy.
        int canMenu = layoutMode;
        boolean canConfirm = hasFlags(2097152);
        boolean canNavigate = hasFlags(16) || hasFlags(4194304);
        int nextState = 0;
        // copyX and copyY fall back to the icon position every frame. Only state 9 moves them, and
        // render draws at them.
        copyX = iconA;
        copyY = iconB;
        if (currentState >= 100) {
            if (itemsPerPage > 0) {
                // Counts itemsPerPage down once per 500 ms. Subtracting 500 rather than zeroing
                // keeps the leftover time.
                optionIndex += elapsed;
                if (optionIndex > 500) {
                    optionIndex -= 500;
                    itemsPerPage--;
                }
            }
            nextState = advanceFrame(elapsed);
            if (demoEnabled && focusIndex == 0) {
                bonusCount += elapsed;
                // cursorRow 0 turns the demo time limit off.
                if (cursorRow > 0 && bonusCount > cursorRow) {
                    errorState = errorText;
                    nextState = 36;
                }
            }
        } else {
            gameOverFlag = false;
            if (canConfirm) {
                if (currentState == 32) {
                    keyFlagsB = -1;
                    clearReleasedKeyFlags();
                    keyFlagsA = 0;
                    nextState = 101;
                } else if (currentState == 22) {
                    // This return skips runScreenState and handleInput for this frame.
                    if (getSelectedEntry() == null) return;
                    labelText = getString(570360086);
                    healthValue = 39;
                    nextState = 33;
                    pushState();
                } else if (stateDepth > 0) {
                    if (currentState == 40) {
                        if (byteFlagB != 0 || footerLayer.isFinished()) nextState = 1;
                    } else if (isMenuAvailable()) {
                        nextState = 1;
                    }
                }
            }
            // byteFlagB steps the state-40 footer. At 0 it waits for the footer to finish. At 1 or
            // 2 keys 64 and 32 pick byteFlagA 0 or 1. Navigate at 2 commits to 3, and a finished
            // footer at 3 leads to state 45.
            if (currentState == 40 && nextState != 1) {
                if (byteFlagB == 0) {
                    if (footerLayer.isFinished()) {
                        byteFlagB = 1;
                        footerLayer.show(1, 0, true);
                    }
                } else if (canNavigate && byteFlagB == 2) {
                    byteFlagB = 3;
                    if (byteFlagA == 1) {
                        footerLayer.show(4, 0, false);
                    } else {
                        footerLayer.show(5, 0, false);
                    }
                } else if (hasFlags(64) && (byteFlagB == 1 || byteFlagB == 2)) {
                    byteFlagB = 2;
                    byteFlagA = 0;
                    footerLayer.show(3, 0, true);
                    updateSoftKeyIndexes(3);
                } else if (hasFlags(32) && (byteFlagB == 1 || byteFlagB == 2)) {
                    byteFlagB = 2;
                    byteFlagA = 1;
                    footerLayer.show(2, 0, true);
                    updateSoftKeyIndexes(3);
                }
                // Until the committed footer finishes, only the footer is updated. Input handling
                // and state changes are skipped.
                if (byteFlagB != 3 || !footerLayer.isFinished()) {
                    footerLayer.update(elapsed);
                    return;
                }
                nextState = 45;
                debugEnabled = false;
                burstCount = 0;
                // The footer choice is kept in codeByte for state 45 onward.
                codeByte = byteFlagA;
                pushState();
            }
            if (creditsShown && currentState == 22 && hasFlags(512)) startTransition(7);
            if (canNavigate && getSelectedEntry() != null) {
                String entry = getSelectedEntry();
                switch (currentState) {
                    case 22:
                        if (entry.equals(getString(570360193))) {
                            if (isTransitionReady()) {
                                bonusActive = true;
                                nextState = 42;
                            } else {
                                bonusActive = false;
                                nextState = 40;
                            }
                        } else if (entry.equals(getString(570360075))) {
                            bonusActive = false;
                            nextState = 40;
                        } else if (entry.equals(getString(570360081))) {
                            bonusActive = true;
                            nextState = 42;
                        } else if (entry.equals(getString(570360076))) {
                            idle = false;
                            nextState = 27;
                        } else if (entry.equals(getString(570360077))) {
                            nextState = 28;
                        } else if (entry.equals(getString(570360079))) {
                            nextState = 29;
                        } else if (entry.equals(getString(570360192))) {
                            nextState = 37;
                        } else if (demoEnabled && entry.equals(dataPath)) {
                            exitCode = 1;
                            nextState = 35;
                        } else {
                            labelText = getString(570360086);
                            healthValue = 39;
                            nextState = 33;
                        }
                        break;
                    case 32:
                        if (entry.equals(getString(570360077))) {
                            nextState = 28;
                        } else if (entry.equals(getString(570360076))) {
                            idle = true;
                            nextState = 27;
                        } else if (entry.equals(getString(570360089))) {
                            labelText = getString(570360091);
                            if (demoEnabled) {
                                errorState = errorText;
                                healthValue = 36;
                            } else {
                                healthValue = 22;
                            }
                            nextState = 33;
                        } else {
                            keyFlagsB = -1;
                            nextState = 101;
                        }
                        clearReleasedKeyFlags();
                        keyFlagsA = 0;
                        break;
                    case 42:
                        burstCount = getSelectedIndex();
                        debugEnabled = false;
                        nextState = 45;
                        break;
                    default:
                        break;
                }
                // The first switch covers states 22, 32 and 42 and the second covers 4, 27 and 33,
                // so they never both set nextState. The push saves the current state before it
                // changes at the end.
                if (nextState != 0) { pushState(); }
                switch (currentState) {
                    case 4:
                        selectResource(menuLabels[mixCount]);
                        nextState = 5;
                        break;
                    case 27:
                        if (entry.startsWith(getString(570360071))) {
                            toggleAudio(0);
                        } else { pushState(); nextState = 46; }
                        setMenuEntries(buildMenuEntries());
                        break;
                    case 33:
                        // State 33 is a yes/no prompt. The entry matching string 570360064
                        // (menuC[1]) leads to healthValue; anything else leads to stepSize.
                        confirmed = getString(570360064).equals(getSelectedEntry());
                        nextState = confirmed ? healthValue : stepSize;
                        break;
                    default:
                        break;
                }
            }
            switch (currentState) {
                case 2:
                    // State 2 moves to 3 without runScreenState. render draws the "..."
                    // placeholder for states 2, 3 and 5.
                    currentState = 3;
                    break;
                case 3:
                    loadIndex();
                    initDevice();
                    updateScreenSize(((Displayable) gameCanvas).getWidth(), ((Displayable) gameCanvas).getHeight());
                    initScreen();
                    resetMenuLayout(0);
                    loadFonts(false);
                    // ammoValue -1 sends the user to state 4 first, which picks
                    // menuLabels[mixCount] before state 5.
                    if (ammoValue == -1) { nextState = 4; } else { nextState = 5; }
                    break;
                case 5:
                    initResources();
                    loadLocalizedStrings();
                    nextState = 6;
                    break;
                case 7:
                case 8:
                    hintsOn = confirmed;
                    if (confirmed) musicEnabled = false;
                    nextState = 9;
                    break;
                case 9:
                    int i = 200;
                    // Caps each step at 200 ms so a long frame cannot skip most of the slide.
                    if (200 > elapsed) { i = elapsed; }
                    captionY += i;
                    if (canCancel) {
                        nextState = 12;
                        break;
                    } else if (captionY > 1500) {
                        nextState = 10;
                        break;
                    } else {
                        int i4 = (captionY % 500) - 250;
                        // i4 runs from -250 to 249, so i4 * i4 peaks at 62500 and copyY runs from
                        // 0 up to diff. This gives a bounce every 500 ms that touches 0 at
                        // mid-cycle. The multiply comes before the divide to keep precision:
                        // captionY 125 gives a quarter of diff.
                        copyY = diff * (i4 * i4) / 62500;
                        // Slides copyX from screenWidth at captionY 0 to screenWidth - barFill at
                        // 1500. With screenWidth 240, barFill 100 and captionY 750, copyX is 140 +
                        // 50 = 190.
                        copyX = (screenWidth - barFill) + ((barFill * (1500 - captionY)) / 1500);
                        activeScreen = boardList[0];
                        break;
                    }
                case 10:
                    if (canCancel) {
                        nextState = 12;
                        break;
                    }
                    // captionY is used here as the board index. The bounds check below guards
                    // boardList.
                    if (tickTimer(1, elapsed)) { captionY++; }
                    if (captionY < boardList.length) {
                        activeScreen = boardList[captionY];
                        break;
                    } else { nextState = 11; break; }
                case 11:
                    if (canCancel) {
                        nextState = 12;
                        break;
                    } else if (tickTimer(1, elapsed)) {
                        nextState = 12;
                        break;
                    } else {
                        break;
                    }
                case 12:
                    // Waits until workers[0] is null. Meanwhile animPhase cycles 0 to 3, one step
                    // per 200 ms.
                    if (workers[0] == null) { nextState = 13; break; }
                    animFrame += elapsed;
                    if (animFrame >= 200) {
                        animFrame = 0;
                        animPhase = (animPhase + 1) % 4;
                    }
                    break;
                case 13:
                    if (canCancel) {
                        nextState = 14;
                        currentPanel = null;
                        break;
                    } else if (tickTimer(1, elapsed)) {
                        nextState = 14;
                        currentPanel = null;
                        break;
                    } else {
                        captionY += elapsed;
                        break;
                    }
                case 14:
                    // Reenters state 14 while the layout captured at the start of the frame is
                    // mode 5.
                    if (canMenu == 5) nextState = 14;
                    break;
                case 21:
                    nextState = 23;
                    playSound(0, false);
                    break;
                case 23:
                    cache2.update(elapsed);
                    if (cache2.isFinished()) { nextState = 24; }
                    break;
                case 24:
                    int i3 = screenHeight;
                    // Scrolls at half the screen height per second, with integer pixels.
                    // screenHeight 320 and elapsed 50 move 8 px, but elapsed below 7 moves 0 px
                    // that frame.
                    int i4 = (((i3 * 50) / 100) * elapsed) / 1000;
                    barY -= i4;
                    // Clamping lands barY exactly on counterM, so the equality test below can
                    // fire.
                    if (barY <= counterM) { barY = counterM; }
                    if (barY == counterM) nextState = 22;
                    break;
                case 30:
                    gameOverFlag = false;
                    nextState = 100;
                    break;
                case 34:
                    if (canNavigate) nextState = 100;
                    break;
                case 35:
                    // "true".equals also covers a null autoFlagText.
                    if (canNavigate && ("true".equals(autoFlagText) || stateDepth == 0)) nextState = 39;
                    break;
                case 36:
                    if (canNavigate) {
                        exitCode = 39;
                        nextState = 35;
                    }
                    break;
                case 37:
                    if (canNavigate && "true".equals(autoFlagText)) nextState = 38;
                    break;
                case 38:
                    currentLocale = errorMessage;
                    nextState = 39;
                    break;
                case 45:
                    if (canNavigate) {
                        if (debugEnabled) {
                            gameOverFlag = false;
                            nextState = 100;
                        } else nextState = 30;
                        // Demo limit on finished rounds. cursorMax 0 turns it off, and this check
                        // overrides the choice just made.
                        if (demoEnabled && cursorMax > 0 && burstCount >= cursorMax) {
                            errorState = errorText;
                            nextState = 36;
                        }
                    }
                    break;
                case 46:
                    if (canNavigate) nextState = 41;
                    break;
                case 101:
                    gameOverFlag = false;
                    break;
                default:
                    break;
            }
        }
        // The state changes at most once per frame, after all the checks above.
        if (nextState != 0) runScreenState(nextState);
        handleInput(elapsed);
    }

    private static void render(Graphics g) {
        if (currentState >= 100) {
            paintFrame(g);
        } else {
            switch (currentState) {
                case 2:
                case 3:
                case 5:
                    resetClip(g);
                    fillScreen(g, 0);
                    g.setColor(16777215);
                    // Anchor 17 is HCENTER | TOP, and 16777215 is white.
                    g.drawString("...", screenWidth / 2, screenHeight / 2, 17);
                    break;
                case 9:
                case 10:
                case 11:
                    resetClip(g);
                    fillScreen(g, 0);
                    if (activeScreen != null) {
                        activeScreen.drawFrameAt(g, copyX, copyY);
                        if (paused) {
                            resetClip(g);
                        }
                    }
                    break;
                case 12:
                    resetClip(g);
                    fillScreen(g, 0);
                    currentPanel.drawFrameAt(g, iconA, iconB);
                    break;
                case 13:
                    resetClip(g);
                    fillScreen(g, 0);
                    currentPanel.drawFrameAt(g, iconA, iconB);
                    // Each of the ten bands grows with captionY. With packedY 200 and captionY
                    // 250, height is 20 and each band is filled with 7 lines. copyX and copyY
                    // equal iconA and iconB here, because updateState resets them each frame.
                    int height = (((captionY * 4) * currentPanel.getPackedY()) / 1000) / 10;
                    int i2 = (height / 3) + 1;
                    for (int i3 = 0; i3 < 10; i3++) {
                        int packedX = currentPanel.getPackedX();
                        int packedY = copyY + ((currentPanel.getPackedY() * i3) / 10);
                        for (int i4 = 0; i4 < i2; i4++) {
                            g.drawLine(copyX, packedY + i4, copyX + packedX, packedY + i4);
                        }
                    }
                    break;
                case 23:
                case 24:
                    fillScreen(g, 266531);
                    cache2.setPosition(screenWidth >> 1, barY);
                    cache2.draw(g);
                    break;
                case 40:
                    resetClip(g);
                    fillScreen(g, 0);
                    footerLayer.setPosition(screenWidth >> 1, screenHeight >> 1);
                    footerLayer.draw(g);
                    break;
                default:
                    break;
            }
        }
        paintScreen(g);
    }

    // Saves the current state, with the selected entry index in the upper 16 bits.
    private static void pushState() {
        // currentState must fit in the low 16 bits or it mixes with the index. State 101 with
        // index 2 packs to 101 | 131072 = 131173. stateStack has ten slots, so depth must stay
        // below 10 before each push.
        stateStack[stateDepth++] = currentState | mixCount << 16;
    }

    private static void toggleAudio(int mode) {
        boolean musicState;
        if (mode == 0) {
            // Mode 0 flips hints and turns music off. Any other mode turns hints off and flips
            // music.
            hintsOn = !hintsOn;
            musicState = false;
        } else {
            hintsOn = false;
            if (!musicEnabled) {
                musicState = true;
            } else {
                musicState = false;
            }
        }
        musicEnabled = musicState;
        // With hints on, the sound plays and the method returns before stopSound. Otherwise
        // stopSound always runs.
        if (hintsOn) {
            playSound(721879393, false);
            return;
        }
        if (musicEnabled) {}
        stopSound();
    }

    private static String[] buildMenuEntries() {
        itemList.removeAllElements();
        itemList.addElement(new StringBuffer().append(getString(570360071)).append(" ").append(hintsOn ? getString(570360073) : getString(570360074)).toString());
        // The extra entry appears only when idle is false.
        if (!idle) { itemList.addElement(getString(570360085)); }
        return vectorToArray(itemList);
    }

    private static void initResources() {
        loadResources(loadIntArray(622002550));
        menuC = new String[]{getString(570360065), getString(570360064)};
        currentPanel = new BattleEngine(loadResource(33554814));
        // Evicted only after currentPanel has been built from it.
        evictResource(33554814);
        charBuffer = getString(570360067).toCharArray();
        charBufferB = getString(570360068).toCharArray();
        charBufferA = getString(570360066).toCharArray();
        loadFonts(true);
        resetScale();
    }

    /**
     * loadProgress reports 0, 20, 40 and then 100. loadingDone is true only while boards are being
     * built.
     */
    public static void loadBoards() {
        loadProgress = 0;
        int[] ids = loadIntArray(622002554);
        boardCount = 0;
        loadProgress = 20;
        loadingDone = true;
        boardList = new BattleEngine[ids.length];
        for (int i = 0; i < ids.length; i++) {
            boardList[i] = new BattleEngine(loadResource(ids[i]));
            boardCount++;
        }
        boardTimings = loadIntArray(622002552);
        loadingDone = false;
        loadProgress = 40;
        initAnimations();
        loadProgress = 100;
        showPanel(loadPanel(50332034), 90);
        loadProgress = 100;
        finishLoading();
    }

    private static boolean isTransitionReady() {
        return bonusGateShown;
    }

    private static int getGateValue() {
        return gateValue;
    }

    private static int getCodeByte() {
        return codeByte;
    }

    private static void startTransition(int value) {
        // gateValue only rises, and values of 8 or more are ignored. Each raise is saved.
        if (value < 8 && value > gateValue) {
            gateValue = value;
            codeByte = byteFlagA;
            bonusGateShown = true;
            saveState();
        }
    }

    private static boolean isHintsOn() {
        return hintsOn;
    }

    private static boolean isMusicEnabled() {
        return musicEnabled;
    }

    private static void resetGate() {
        gateValue = 0;
        bonusGateShown = false;
        saveState();
    }

    public static int combineTransform(int first, int second) {
        // Bit 2 of first always passes through. For second in 0..3 the result is second ^ (first &
        // 7). For second in 4..7, bits 0 and 1 of first swap before the XOR. Examples: first 3,
        // second 0 gives 3; first 1, second 4 gives 2 ^ 4 = 6.
        return second ^ (first & 4 | first << (second >> 2) & 2 | first >> (second >> 2) & 1);
    }

    private static void resetMenuLayout(int mode) {
        layoutMode = mode;
        // Mode 4, the panel, leaves the decoration menus as they are.
        if (hasMenuDecor() && mode != 4) {
            cornerMenu.show(9, 0, false);
            optionsMenu.show(10, 0, false);
            downIcon.show(11, 0, false);
        }
        boundsX = 0;
        barLength = 0;
        boundsW = screenWidth;
        boundsH = screenHeight;
        boundsFlags = 0;
        menuVisible = true;
        focusBoard = null;
        focusNames = null;
        glyphGrid = (char[][]) null;
        gap = 0;
        setFocusLabels((String) null, (String) null);
    }

    private static void setFocusLabels(String left, String right) {
        focusA = left;
        focusB = right;
    }

    private static boolean isMenuAvailable() {
        return true;
    }

    private static void showList(String[] entries, String left, String right) {
        plainDialog = false;
        resetMenuLayout(1);
        focusNames = entries;
        // The list is at least three quarters of the bounds width and widens to its widest entry.
        listWidth = boundsW * 3 / 4;
        for (int i = 0; i < focusNames.length; i++) {
            listWidth = Math.max(listWidth, fonts[0].stringWidth(focusNames[i]));
        }
        setFocusLabels(left, right);
        mixCount = 0;
        layoutMenu();
        // Starts one and a half screens across: a width of 240 gives 360.
        slideOffset = screenWidth * 3 >> 1;
    }

    private static void showText(String text, String left, String right, boolean plain) {
        plainDialog = plain;
        resetMenuLayout(2);
        focusNames = new String[]{text};
        setFocusLabels(left, right);
        layoutMenu();
        slideOffset = screenWidth * 3 >> 1;
    }

    private static void showBlank() {
        resetMenuLayout(3);
        int[] keys = {0, 1};
        layoutMenu();
    }

    private static void showPanel(BattleEngine menu, int timeout) {
        resetMenuLayout(4);
        focusBoard = menu;
        // A negative timeout means no timeout.
        if (timeout < 0) { timeout = Integer.MAX_VALUE; }
        battleIndexX = timeout;
        layoutMenu();
    }

    private static void layoutMenu() {
        String text = null;
        switch (layoutMode) {
            case 1:
                layoutList();
                break;
            case 2:
                text = focusNames[0];
                break;
            case 3:
                layoutBoxSized(boundsW, boundsH);
                break;
            case 4:
                layoutBoxSized(focusBoard.getPackedX(), focusBoard.getPackedY());
                break;
            default:
                break;
        }
        if (text != null) {
            layoutTextMenu(text);
        }
    }

    private static boolean hasMenuDecor() {
        if (useDecorations() && !plainDialog && frameFlags[18] != null && frameFlags[18][0]) {
            return true;
        }
        return false;
    }

    private static void measurePopup() {
        cache2.setRowCount(cache2.rows[0][7] - 1);
        cache2.layout();
        cache2.show(8, 0, false);
        popupHeight = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void measureCorner() {
        cornerMenu.open(18, 0);
        cornerMenu.show(9, 0, false);
        cornerMenu.setRowCount(cornerMenu.rows[0][7] - 1);
        cornerMenu.layout();
        colorB = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void measureOptions() {
        optionsMenu.open(18, 0);
        optionsMenu.show(10, 0, false);
        downIcon.open(18, 0);
        downIcon.show(11, 0, false);
        optionsMenu.layout();
        colorC = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void computeMenuBounds() {
        boundsX = 0;
        // With lineHeight 12 and no decoration, barLength is 18 + 2 = 20 and boundsH is
        // screenHeight - 34.
        barLength = (!hasMenuDecor() ? 0 : popupHeight) + fonts[0].lineHeight * 3 / 2 + 2;
        boundsW = screenWidth;
        boundsH = screenHeight - (!hasMenuDecor() ? 0 : popupHeight) - fonts[0].lineHeight * 3 / 2 - 4 - fonts[0].lineHeight;
        padding = 4;
    }

    private static void layoutList() {
        int optionsHeight = colorC;
        if (hasMenuDecor()) {
            itemWidth = colorB;
        } else {
            itemWidth = fonts[0].lineHeight + 6;
        }
        computeMenuBounds();
        barLength += optionsHeight;
        boundsH -= optionsHeight;
        // itemWidth must be positive here. With decorations it comes from colorB, which
        // measureCorner sets.
        int maxVisibleItems = boundsH / (itemWidth + 0);
        int remainder = boundsH % (itemWidth + 0);
        int totalItems = focusNames.length;
        if (maxVisibleItems > totalItems) {
            // A short list is centred: the top gains half of every unused row and the height loses
            // all of it. With boundsH 200, itemWidth 18 and 5 entries, there are 11 rows and a
            // remainder of 2. barLength gains 54 + 1 and boundsH ends at 90 = 5 * 18.
            barLength += (maxVisibleItems - totalItems) * ((itemWidth + 0) / 2);
            boundsH -= (maxVisibleItems - totalItems) * (itemWidth + 0);
        }
        barLength += remainder / 2;
        boundsH -= remainder;
        // glyphW is the number of visible rows and colorIndex the first visible one. selectIndex
        // keeps both in step.
        glyphW = Math.min(totalItems, maxVisibleItems);
        colorIndex = 0;
    }

    private static void layoutTextMenu(String text) {
        computeMenuBounds();
        int optionsHeight = colorC;
        barLength += optionsHeight;
        // The options height comes off the height twice but moves the top only once.
        boundsH -= optionsHeight * 2;
        if (text != null) {
            glyphGrid = fonts[0].wrap(text, innerWidth());
            int len = glyphGrid[1].length;
            int innerH = innerHeight();
            int rowH = rowSpan();
            // glyphH counts scroll positions: 10 lines with 4 visible gives 7.
            glyphW = Math.min(len, innerH / rowH);
            glyphH = (len - glyphW) + 1;
            colorIndex = 0;
            int maxWidth = 0;
            if ((boundsFlags & 64) != 0) {
                for (int i : glyphGrid[3]) { maxWidth = Math.max(i, maxWidth); }
            } else {
                maxWidth = boundsW;
            }
            int textWidth = maxWidth;
            int paddingX2 = 2 * padding;
            int textHeight = (glyphW * rowSpan()) + paddingX2;
            layoutBoxSized(textWidth + paddingX2, textHeight);
        }
    }

    private static int getSelectedIndex() {
        return mixCount;
    }

    private static String getSelectedEntry() {
        String entry = null;
        // Null unless a list is showing (layoutMode 1).
        if (isMenuAvailable() && layoutMode == 1) {
            entry = focusNames[mixCount];
        }
        return entry;
    }

    private static void selectIndex(int newIndex) {
        if (layoutMode == 1) {
            boolean scroll = false;
            // A jump of more than one (a wrap), stepping down from the last visible row, or
            // stepping up from the first visible row moves the window.
            if (Math.abs(mixCount - newIndex) > 1) { scroll = true; }
            else if (mixCount == (colorIndex + glyphW) - 1) { if (mixCount < newIndex) scroll = true; }
            else if (mixCount == colorIndex && mixCount > newIndex) scroll = true;
            // Wraps -1 to the last entry and length to 0. It holds for newIndex no lower than
            // -length.
            int idx = (newIndex + focusNames.length) % focusNames.length;
            if (scroll) {
                // Moving down leaves idx as the last visible row; a wrap up leaves it as the
                // first. With glyphW 4 and 10 entries, going down from 3 to 4 gives colorIndex 1.
                // Wrapping up from 0 to 9 gives colorIndex 6, showing rows 6 to 9.
                if (idx >= glyphW) { if (idx > mixCount) { colorIndex = (idx - glyphW) + 1; } else { colorIndex = idx; } }
                else if (idx == 0) { colorIndex = 0; } else { colorIndex--; colorIndex = Math.max(colorIndex, 0); }
            }
            mixCount = idx;
        }
    }

    private static void moveSelection(int delta) {
        selectIndex(mixCount + delta);
    }

    private static void setMenuEntries(String[] entries) {
        focusNames = entries;
        layoutMenu();
    }

    public static boolean paused;
    public static short[] coordsX;
    public static short[] coordsY;
    public static short[] colors;
    public static short[] shapeStarts;
    public static short[] shapeCounts;
    public static short[] shapeData;
    public static int pressedKeys;
    public static int lastKeyCode = -1;
    public static int releasedKeys;
    public static int heldKeys;
    public static int frameCount;
    public static int fps;
    public static int frameTime;
    public static BitmapFont[] fonts = new BitmapFont[3];
    public static MainCanvas gameCanvas;
    public static int tickCount = 0;
    public static Thread[] workers = new Thread[6];
    public static int repaintMode;
    public static int screenHeight;
    public static int screenWidth;
    public static String currentLocale = null;
    private static long lastTime;
    private static boolean suspended;
    public static int focusIndex = 0;
    public static Thread mainThread;
    public static String appName;
    public static String dataPath;
    public static String errorText;
    public static int coinCount;
    public static int dropCount;
    public static int cursorRow;
    public static int bonusCount;
    public static int cursorMax;
    public static boolean demoEnabled;
    public static String autoFlagText;
    public static boolean creditsShown;
    public static int demoPlaysLeft;
    public static boolean idlePlus = false;
    public static boolean hintsOn = true;
    public static boolean musicEnabled = true;
    private static int[] keyCodes;
    private static int[] keyRepeatBuffer = new int[5];
    public static int ammoMax;
    public static int layoutCheckFlags;
    public static char[] charBufferA;
    public static char[] charBufferB;
    public static char[] charBuffer;
    public static int itemsPerPage = 0;
    public static int keyFlagsA;
    public static int keyFlagsB;
    public static final int[][] keyLayouts = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
    public static boolean settingsChanged;
    private static boolean soundReady = false;
    private static int[] softKeyCodes = new int[3];
    public static BattleEngine sharedEngine;
    public static boolean loadingDone;
    public static int[] entryOffsets;
    public static DataInputStream dataStream;
    public static String[] menuLabels;
    public static int[] resourceSizes;
    public static int ammoValue;
    public static byte[] packData;
    public static byte[] imageData;
    public static byte[] soundData;
    public static int[][][] animations;
    public static boolean[][] frameFlags;
    public static Dialog[] dialogs;
    public static int currentState = 2;
    public static boolean idle = false;
    public static boolean confirmed;
    public static int healthValue;
    public static int stepSize = 1;
    public static String labelText;
    private static int exitCode;
    private static String errorState;
    private static String errorMessage;
    public static boolean gameOverFlag = false;
    private static Vector itemList;
    public static Dialog cache2 = new Dialog();
    public static int barY;
    public static int counterM;
    public static Dialog footerLayer = new Dialog();
    public static byte byteFlagA;
    public static byte byteFlagB;
    public static boolean bonusActive;
    public static int burstCount;
    public static int[] stateStack = new int[10];
    public static int stateDepth = 0;
    private static String[] menuC;
    private static int optionIndex;
    public static int animFrame = 0;
    public static int animPhase = 0;
    private static int copyX;
    private static int copyY;
    private static int barFill;
    private static int diff;
    private static int captionY;
    private static int iconA;
    private static int iconB;
    private static BattleEngine currentPanel;
    private static BattleEngine activeScreen;
    private static BattleEngine[] boardList;
    private static int boardCount;
    public static int loadProgress;
    public static int[] boardTimings;
    public static boolean debugEnabled = false;
    public static int gateValue = 0;
    public static boolean bonusGateShown = false;
    public static byte codeByte;
    public static int padding = 6;
    public static BattleEngine focusBoard;
    public static String[] focusNames;
    public static int listWidth;
    public static String focusA;
    public static String focusB;
    public static int mixCount;
    public static int itemWidth;
    public static char[][] glyphGrid;
    public static int glyphW;
    public static int glyphH;
    public static int colorIndex;
    public static int boundsX;
    public static int barLength;
    public static int boundsW;
    public static int boundsH;
    public static int boundsFlags;
    public static boolean menuVisible = true;
    public static int gap;
    public static int layoutMode;
    public static int battleIndexX;
    public static Dialog cornerMenu = new Dialog();
    public static Dialog optionsMenu = new Dialog();
    public static Dialog downIcon = new Dialog();
    public static int slideOffset;
    public static boolean plainDialog = false;
    public static int popupHeight;
    public static int colorB;
    public static int colorC;
}
