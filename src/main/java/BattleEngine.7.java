import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleEngine
{

    public static boolean paused;
    public static short frameOffsets[];
    public static byte[] bytesE;
    public static int coinCount;
    public static short fadeTable[];
    public static short coords[];
    public static short cosTable[];
    public static short delays[];
    public static int demoPlaysLeft;
    public static int boostSpeed;
    public static int boostLimit;
    public static int accumTicks;
    public static int averageFps;
    public static int slotValues[] = new int[8];
    public static int cursorX;
    public static int scrollX2;
    public static int cursorX2;
    public static int cursorX3;
    public static int cursorX4;
    public static int scrollY2;
    public static int cursorY;
    public static int anchorX3;
    public static int cursorY2;
    public static Font2 fonts[] = new Font2[3];
    private static char textLines[][];
    public static boolean active = true;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean dirty;
    private static boolean loadingDone;
    public static int focusIndex = 0;
    public static String labelText;
    public static int cursorY3;
    public static int anchorY2;
    public static int dropTimer;
    public static int camX;
    public static int camY;
    public static boolean dirty2;
    public static boolean autoScroll = false;
    public static boolean enabled2 = true;
    public static int boardTop;
    private static int bestSizes[];
    public static int cursorRow;
    public static int activeSlot;
    public static int cellHeight;
    public static int boardGap;
    public static int columnCount;
    public static int cursorMax;
    private static int cellH;
    private static final char spaceChars[] = " ".toCharArray();
    public static int itemsPerPage = 0;
    public static boolean hasSelection = false;
    public static int bonusMax;
    public static int dropLimit;
    public static int dropCount;
    private static boolean pathFound = false;
    public static int contentWidth;
    public static int count;
    public static boolean bonusActive;
    public static Hashtable registry = new Hashtable();
    public static short lookupTable[];
    public static byte attributes[];
    public static int bonusCount;
    public static int leftKeyCode;
    public static int downKeyCode;
    private static boolean hidden;
    public static String titleText;
    private static Vector itemList;
    public static Dialog cache2 = new Dialog();
    public static int barY;
    public static boolean bottomVisible;
    public static int animPhase = 0;
    public static char dotChars[] = {
        '.'
    };
    public static int loadProgress;
    public static String currentLabel;
    public static int padding = 6;
    public static BattleEngine focusBoard;
    public static String focusNames[];
    public static int focusIndex2;
    public static String focusA;
    public static String focusB;
    public static int mixCount;
    public static int itemWidth;
    public static char glyphGrid[][];
    public static int glyphW;
    public static int glyphH;
    public static int colorIndex;
    public static int boundsX;
    public static int barLength;
    public static int ammoValue;
    public static int boundsH;
    public static int boundsFlags;
    public static boolean menuVisible = true;
    public static int intsC[] = new int[2];
    public static int gap;
    public static int layoutMode;
    public static int battleIndexX;
    public static Dialog cornerMenu = new Dialog();
    public static Dialog optionsMenu = new Dialog();
    public static Dialog downIcon = new Dialog();
    public static int battleIndexY;
    public static int anchorIndex;
    public static int colorC;
    public static final int EFFECT_ID_I = Unit.EFFECT_ID_A;
    public static final int EFFECT_ID_F = Unit.EFFECT_ID_B;
    public static final int EFFECT_ID_E = Unit.EFFECT_ID_B;
    public static final int EFFECT_ID_J = Unit.EFFECT_ID_A;
    public static final int EFFECT_ID_D = Unit.EFFECT_ID_A;

    private static void handleInput(int delta) {
        if(!menuVisible) {
            return;
        }
        // This is recomputed every frame so that text centring follows the current screen width.
        battleIndexY = screenWidth >> 1;
        boolean upPressed = hasFlags(256);
        boolean downPressed = hasFlags(128);
        switch(layoutMode) {
        case 1:
            if(upPressed && isMenuAvailable()) {
                moveSelection(-1);
                if(hasCornerMenu()) {
                    cornerMenu.setItem(9, 0, false);
                    optionsMenu.setItem(10, 0, false);
                }
            } else
            if(downPressed && isMenuAvailable()) {
                moveSelection(1);
                if(hasCornerMenu()) {
                    cornerMenu.setItem(9, 0, false);
                    downIcon.setItem(11, 0, false);
                }
            }
            if(hasCornerMenu() && isMenuAvailable()) {
                cornerMenu.update(delta);
                optionsMenu.update(delta);
                downIcon.update(delta);
            }
            break;

        case 2:
            if(upPressed && isMenuAvailable()) {
                // colorIndex is kept within 0..glyphH-1, so the scroll never passes the first or
                // last line.
                colorIndex = Math.max(0, colorIndex - 1);
                if(hasCornerMenu()) {
                    optionsMenu.setItem(10, 0, false);
                }
            } else
            if(downPressed && isMenuAvailable()) {
                colorIndex = Math.min(colorIndex + 1, glyphH - 1);
                if(hasCornerMenu()) {
                    downIcon.setItem(11, 0, false);
                }
            }
            if(hasCornerMenu() && isMenuAvailable()) {
                optionsMenu.update(delta);
                downIcon.update(delta);
            }
            break;

        // The timer starts on the first pass. Layout 5 follows when it runs out or flag 16 is
        // seen.
        case 4:
            if(!isSlotActive(0)) {
                startTimer(0, battleIndexX);
            } else
            if(tickTimer(0, delta) || hasFlags(16)) {
                layoutMode = 5;
            }
            break;
        }
    }

    private static void paintScreen(Graphics graphics) {
        if(!menuVisible)
            return;
        int left = boundsX;
        int top = barLength;
        int width = ammoValue;
        int height = boundsH;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(layoutMode) {
        case 1:
            paintFrame(graphics, true);
            paintList(graphics);
            break;

        case 2:
            paintFrame(graphics, true);
            paintOptions(graphics);
            break;

        case 3:
        {
            Font2 font = fonts[0];
            String label = currentLabel;
            int labelWidth = font.width(label);
            int dotsWidth = font.width(dotChars, 0, dotChars.length);
            int labelX = (screenWidth - labelWidth) >> 1;
            int labelY = top - fonts[0].height - 2;
            font.drawString(graphics, label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
            int dotX = labelX + (labelWidth + 1);
            int dotY = top - font.height - 2;
            // The number of dots drawn equals animPhase.
            for(int i = 0; i < animPhase; i++) {
                font.drawChars(graphics, dotChars, dotX, dotY, Graphics.TOP | Graphics.HCENTER);
                dotX += dotsWidth + 2;
            }

            graphics.setColor(0xf2b700);
            graphics.drawRect(left, top, width - 1, height - 1);
            // The progress value is clamped and stored back before the fill width is computed. For
            // example, width 104 at 50 fills 50 pixels.
            loadProgress = Math.min(loadProgress, 100);
            graphics.fillRect(left + 2, top + 2, ((width - 4) * loadProgress) / 100, height - 4);
            break;
        }

        case 4:
            fillScreen(graphics, 0);
            // 17 is Graphics.HCENTER | Graphics.TOP, so the board is centred horizontally on the
            // screen middle.
            focusBoard.drawFrameFlags(graphics, screenWidth >> 1, (screenHeight - focusBoard.getPackedY()) >> 1, 17);
            break;
        }
    }

    private static void paintFrame(Graphics graphics, boolean showTitle) {
        fillScreen(graphics, 0x41123);
        if(hasCornerMenu()) {
            cache2.setPosition(screenWidth >> 1, barY);
            cache2.paint(graphics);
        }
        if(showTitle && focusA != null) {
            // With a corner menu the title sits at anchorIndex; without one it sits one line down.
            // Either way it is offset by half a line.
            fonts[0].drawString(graphics, focusA, battleIndexY, (!hasCornerMenu() ? fonts[0].height : anchorIndex) + (fonts[0].height >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void paintList(Graphics graphics) {
        int left = boundsX;
        int top = barLength;
        int width = ammoValue;
        int rowHeight = 0;
        int y = top - 2;
        if(hasCornerMenu() && isMenuAvailable()) {
            optionsMenu.setPosition(width >> 1, y);
            optionsMenu.paint(graphics);
        }
        int highlightX = (width - focusIndex2) / 2;
        // This draws a window of glyphW rows starting at colorIndex. focusNames must have at least
        // colorIndex + glyphW entries.
        for(int row = colorIndex; row < colorIndex + glyphW; row++) {
            // Only the selected row gets the corner menu or the highlight bar, which is centred
            // using width focusIndex2.
            if(row == mixCount) {
                int highlight = 0x225293;
                if(hasCornerMenu() && isMenuAvailable()) {
                    cornerMenu.setPosition(screenWidth >> 1, top + (itemWidth >> 1));
                    cornerMenu.paint(graphics);
                } else
                if(isMenuAvailable()) {
                    fillColorRect(graphics, left + highlightX, top, focusIndex2, itemWidth, highlight);
                }
            }
            graphics.setColor(0xffffff);
            fonts[0].drawString(graphics, focusNames[row], battleIndexY, top + itemWidth / 2, Graphics.VCENTER | Graphics.HCENTER);
            top += itemWidth + rowHeight;
        }
        int bottom = top;
        if(hasCornerMenu() && isMenuAvailable()) {
            downIcon.setPosition(width >> 1, bottom + (colorC << 1));
            downIcon.paint(graphics);
        }
    }

    private static void paintOptions(Graphics graphics) {
        int left = boundsX;
        int top = barLength;
        int width = ammoValue;
        int height = boundsH;
        if(glyphGrid == null) {
            return;
        }
        int arrowGap = colorC;
        int index = 0;
        if(colorIndex > 0) {
            int y = top;
            if(isMenuAvailable()) {
                optionsMenu.setPosition(width >> 1, y);
                optionsMenu.paint(graphics);
            }
        }
        if(colorIndex < glyphH - 1) {
            int y = top + height + arrowGap;
            if(isMenuAvailable()) {
                downIcon.setPosition(width >> 1, y);
                downIcon.paint(graphics);
            }
        }
        graphics.setColor(0xffffff);
        // With at most one line there is no up arrow, so the text moves up by the arrow gap.
        int y = top + padding + (glyphH <= 1 ? -arrowGap : 0);
        if(focusB != null) {
            // glyphGrid row 0 holds the characters, and rows 1 and 2 hold each line's start and
            // end. The heading line is trimmed by one character at each end.
            fonts[0].drawWrapped(graphics, glyphGrid[0], glyphGrid[1][0] + 1, glyphGrid[2][0] - 1, battleIndexY, y + gap / 2, left, top, width, height, Graphics.HCENTER | Graphics.TOP);
            y += rowSpan();
        }
        for(int row = colorIndex; row < colorIndex + glyphW; row++) {
            // When a heading is shown, the first window row is not drawn again here. Away from the
            // top, it also skips one extra line.
            if(focusB != null && row == colorIndex) {
                if(row != 0) {
                    y += rowSpan();
                    row++;
                }
            } else {
                fonts[0].drawWrapped(graphics, glyphGrid[0], glyphGrid[1][row] + 0, glyphGrid[2][row] - 0, battleIndexY, y + gap / 2, left, top, width, height, Graphics.HCENTER | Graphics.TOP);
                y += rowSpan();
            }
        }
    }

    private static int innerWidth() {
        return ammoValue - 2 * padding;
    }

    private static int innerHeight() {
        return boundsH - 2 * padding;
    }

    private static int rowSpan() {
        return fonts[0].height + gap;
    }

    private static void layoutBox(int x, int y, int w, int h, int flags) {
        boundsX = x;
        barLength = y;
        ammoValue = w;
        boundsH = h;
        boundsFlags = flags;
        // The flag bits per axis are: centre 0x10 for x and 0x20 for y, end 2 and 8, stretch
        // 0x100/0x40 and 0x200/0x80. Each result must be read from intsC before the next call
        // overwrites it.
        alignAxis(boundsX, ammoValue, screenWidth, (boundsFlags & 0x10) != 0, (boundsFlags & 2) != 0, (boundsFlags & 0x100) != 0, (boundsFlags & 0x40) != 0);
        boundsX = intsC[0];
        ammoValue = intsC[1];
        alignAxis(barLength, boundsH, screenHeight, (boundsFlags & 0x20) != 0, (boundsFlags & 8) != 0, (boundsFlags & 0x200) != 0, (boundsFlags & 0x80) != 0);
        barLength = intsC[0];
        boundsH = intsC[1];
        layoutMenu();
    }

    private static void layoutBoxSized(int sizeW, int sizeH) {
        alignAxisFixed(boundsX, ammoValue, sizeW, (boundsFlags & 0x10) != 0, (boundsFlags & 2) != 0, (boundsFlags & 0x40) != 0);
        boundsX = intsC[0];
        ammoValue = intsC[1];
        alignAxisFixed(barLength, boundsH, sizeH, (boundsFlags & 0x20) != 0, (boundsFlags & 8) != 0, (boundsFlags & 0x80) != 0);
        barLength = intsC[0];
        boundsH = intsC[1];
        // The flags are consumed here, so any later layout pass sees no alignment bits.
        boundsFlags = 0;
    }

    // Resolves position and size along one axis; the result is left in intsC.
    private static void alignAxis(int pos, int size, int extent, boolean centered, boolean anchoredEnd, boolean stretchFirst, boolean stretchSecond) {
        // Stretching replaces size. Centred fills the whole extent; end-anchored spans from 0 to
        // pos; otherwise it runs from pos to the far edge. For example, extent 240 and pos 40 give
        // size 200.
        if(stretchFirst || stretchSecond) {
            if(centered) {
                size = extent;
            } else
            if(anchoredEnd) {
                size = pos;
            } else {
                size = extent - pos;
            }
        }
        // Converts an anchor point into a left/top edge. Centred with pos 120 and size 100 gives
        // 70; end-anchored with pos 200 and size 50 gives 150.
        if(centered)
            pos -= size / 2;
        else
        if(anchoredEnd)
            pos -= size;
        intsC[0] = pos;
        intsC[1] = size;
    }

    /**
     * When stretched, size becomes extent. Centred keeps the same middle, so pos 10, size 100 and
     * extent 60 give pos 30. The result is left in intsC.
     */
    private static void alignAxisFixed(int pos, int size, int extent, boolean centered, boolean anchoredEnd, boolean stretch) {
        if(stretch) {
            if(centered)
                pos += (size - extent) / 2;
            else
            if(anchoredEnd)
                pos = size - extent;
            size = extent;
        }
        intsC[0] = pos;
        intsC[1] = size;
    }

    private static void clearState(int index) {
        setStateField(index, 0);
    }

    private static void updateEntityState(Unit le, int index) {
        int offsetX = 0;
        int offsetY = 0;
        int posX = le.posX;
        int posY = le.posY;
        int slot = -1;
        if((slot = le.findSlot(16)) != -1) {
            offsetX = getX(slot);
            offsetY = getY(slot);
        }
        // The box is centred on posX with its bottom edge at posY. The size-slot dimensions, if
        // present, are added to this entry's own extents.
        int entityWidth = offsetX + getWidthOffset(index);
        int entityHeight = offsetY + getHeightOffset(index);
        int entityX = posX - (entityWidth >> 1);
        int entityY = posY - entityHeight;
        boolean inside = hitTest(entityX, entityY, entityWidth, entityHeight);
        int state = getStateOffset(index);
        short target = le.target;
        // The state cell holds 0 (not yet known), 1 (inside) or 2 (outside). A symbol is sent only
        // on a change: 130 on entering, 207 on leaving.
        if(inside && (state == 0 || state == 2)) {
            setStateField(index, 1);
            int idx = -1;
            if((idx = findIndex(le.target)) == -1) {
                buildCode(le);
            }
            applySymbol(target, 130);
        } else
        if(!inside && (state == 0 || state == 1)) {
            setStateField(index, 2);
            applySymbol(target, 207);
        }
    }

    /**
     * Every accessor reads a cell after the index header. Different component kinds reuse the same
     * offsets with different meanings.
     */
    private static int getWidthOffset(int index) {
        return Unit.data[index + 1];
    }

    private static int getHeightOffset(int index) {
        return Unit.data[index + 2];
    }

    private static int getStateOffset(int index) {
        return Unit.data[index + 3];
    }

    private static void setStateField(int index, int value) {
        Unit.data[index + 3] = value;
    }

    private static void chooseEntityTarget(Unit le, int index) {
        int slot = le.findSlot(40);
        if(getHealth(index) > 0) {
            setCount(slot, getCount(slot) + 1);
            if(getCount(slot) > 1) {
                setAnimFrame(slot, getCount(slot));
            }
            setTimerA(slot, 0);
            if(getCount(slot) > 1) {
                setMaxHealth(slot, 0);
                setVelX(slot, 0);
                setRateA(slot, 0);
                setRateB(slot, 0);
                setFlag(slot, -1);
                int scaled = 0;
                // Repeated calls scale up. For example, count 3 and health 25 give 50, capped at
                // the slot's max level.
                scaled = (getCount(slot) - 1) * getHealth(index);
                scaled = min(scaled, getMaxLevel(slot));
                setHealth2(index, scaled);
                return;
            }
            le.setAction(41);
            return;
        }
        // Zero or negative health resets the slot to its starting values before any link lookup.
        // The early return below then skips only the frame update.
        setCount(slot, 0);
        setTimerA(slot, 0);
        setMaxHealth(slot, 100);
        setVelX(slot, 100);
        setRateA(slot, 2000);
        setRateB(slot, 2000);
        int f1 = -1;
        if((f1 = findBySlot(79)) == -1) {
            return;
        }
        int linkTarget = getLinkTarget(f1);
        Unit linked = Unit.fromIndex(linkTarget);
        int frameSlot = linked.getSlot(53);
        int animSlot = linked.findSlot(53);
        setSlotFlag(getFrameWidth(frameSlot), getAnimBase(animSlot), 0, false);
    }

    private static void stepEntity(Unit le, int index, int amount) {
        int maxHp = getMaxHealth(index);
        int hp = getHealth(index);
        int slot = le.findSlot(40);
        int slotLimit = getLevel(slot);
        int unused = 0;
        // This guard keeps the division below from dividing by zero. A unit with no max gets
        // action 41 and adds nothing.
        if(maxHp <= 0) {
            le.setAction(41);
        } else {
            int hpBefore = hp;
            // The amount drawn is proportional, so the hp/max ratio is preserved. For example, hp
            // 50, max 200 and amount 40 give 10, leaving 40 of 160 (still 25%). hp * amount must
            // fit in an int.
            int scaled = hp * amount / maxHp;
            int newMax = maxHp - amount;
            hp = min(scaled, hpBefore);
            setHealth2(index, hpBefore - hp);
            setMaxHealth2(index, newMax);
        }
        int total = slotLimit + hp;
        int maxLevel = getMaxLevel(slot);
        int f1 = -1;
        if((f1 = findBySlot(79)) == -1) {
            return;
        }
        int linkTarget = getLinkTarget(f1);
        Unit linked = Unit.fromIndex(linkTarget);
        int frameSlot = linked.getSlot(53);
        int animSlot = linked.findSlot(53);
        // This fires only on the step where the level crosses up to the maximum, not on every step
        // spent at it.
        if(slotLimit < maxLevel && total >= maxLevel) {
            setSlotFlag(getFrameWidth(frameSlot), getBaseY(animSlot), 0, true);
        } else
        if(total < maxLevel) {
            int frameW = getFrameWidth(frameSlot);
            int animBase = getAnimBase(animSlot);
            if(getSlotDepth(frameW) != animBase) {
                setSlotFlag(frameW, animBase, 0, false);
            }
        }
        // The stored level is always kept within 0..max level.
        int clamped = max(min(total, getMaxLevel(slot)), 0);
        setLevel(slot, clamped);
    }

    private static int getHealth(int index) {
        return Unit.data[index + 1];
    }

    private static void setHealth2(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getMaxHealth(int index) {
        return Unit.data[index + 2];
    }

    private static void setMaxHealth2(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void checkEntityTimeout(Unit le) {
        int slot = -1;
        // A unit with no slot 12 gets action 31.
        if((slot = le.findSlot(12)) == -1) {
            le.setAction(31);
        }
    }

    private static void stepGauge(Unit le, int index, int amount) {
        int maxSpeed = getMaxSpeed(index);
        int speed = getSpeed(index);
        int slot = le.findSlot(29);
        int slotOne = getSlotOne(slot);
        int unused = 0;
        // This guard prevents division by zero and sets action 31 instead.
        if(maxSpeed <= 0) {
            le.setAction(31);
        } else {
            int speedBefore = speed;
            // This is the same proportional draw as stepEntity. For example, speed 30, max 90 and
            // amount 30 give 10, leaving 20 of 60. Unlike stepEntity, the result is not capped by
            // the previous value.
            speed = speed * amount / maxSpeed;
            int newMaxSpeed = maxSpeed - amount;
            setSpeed2(index, speedBefore - speed);
            setMaxSpeed(index, newMaxSpeed);
        }
        int sum = slotOne + speed;
        int clamped = 0;
        clamped = max(min(sum, getSlotTwo(slot)), 0);
        setSlotOne(slot, clamped);
    }

    private static int getSpeed(int index) {
        return Unit.data[index + 1];
    }

    private static void setSpeed2(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getMaxSpeed(int index) {
        return Unit.data[index + 2];
    }

    private static void setMaxSpeed(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static int getCooldown(int index) {
        return Unit.data[index + 1];
    }

    private static void resolveCollision(Unit le, int index, int maxDist) {
        int leX = le.posX;
        int leY = le.posY;
        int slot = le.findSlot(16);
        int slot2 = le.findSlot(3);
        if(slot == -1)
            return;
        int dirX = 0;
        int dirY = 0;
        if(slot2 != -1) {
            int dX = getDx(slot2);
            int dY = getDy(slot2);
            int flipFlag = getFlipFlag(slot2);
            boolean flipped = false;
            // Horizontal motion is mirrored only when the unit is flipped and its motion slot
            // allows flipping.
            if((flipped = le.flipped) && flipFlag != 0)
                dX = -dX;
            dirX = dX;
            dirY = dY;
        }
        int width = getX(slot);
        int height = getY(slot);
        // A zero or negative size has no area to collide, so nothing is done.
        if(width <= 0 || height <= 0)
            return;
        int sx = leX - (width >> 1);
        int sy = leY - height;
        int lookup = getFirstLink(index);
        int first = findBySlot(lookup);
        int last = noneIndex();
        int found = 0;
        // The last-link cell is cleared on every call, so after this method it holds either this
        // call's blocker or -1.
        setLastLink(index, -1);
        int foundIdx = -1;
        int cur = first;
        int otherId = 0;
        Unit other = null;
        int otherSlot = 0;
        int ow = 0;
        int oh = 0;
        int ox = 0;
        int oy = 0;
        int ex = 0;
        int ey = 0;
        int otherMoveSlot = 0;
        int odx = 0;
        int ody = 0;
        while(cur != last) {
            // Skips this unit itself and any linked unit without a size slot (16). Every path
            // through the loop must advance cur, or it never reaches the end marker.
            if((other = Unit.fromIndex(otherId = getLinkTarget(cur))) == le || (otherSlot = other.findSlot(16)) == -1) {
                cur = nextMatch(lookup, cur);
                continue;
            }
            ow = getX(otherSlot);
            oh = getY(otherSlot);
            if(ow <= 0 || oh <= 0) {
                cur = nextMatch(lookup, cur);
                continue;
            }
            ox = other.posX;
            oy = other.posY;
            ex = ox - (ow >> 1);
            ey = oy - oh;
            otherMoveSlot = other.findSlot(3);
            odx = 0;
            ody = 0;
            if(otherMoveSlot != -1) {
                odx = getDx(otherMoveSlot);
                ody = getDy(otherMoveSlot);
                int oflip = getFlipFlag(otherMoveSlot);
                boolean oFlipped = false;
                if((oFlipped = other.flipped) && oflip != 0)
                    odx = -odx;
            }
            int time = -1;
            time = sweepRects(sx, sy, width, height, ex, ey, ow, oh, dirX, dirY, odx, ody);
            // A sweep result counts as a hit only when it is in [0, maxDist). Any negative result
            // is treated as no contact. The loop stops at the first such unit, so at most one
            // blocker is handled per call.
            if(time >= 0 && time < maxDist) {
                found = 1;
                int blocker = getLastLink(index);
                applySymbol(otherId, 89);
                applySymbol(le.target, 88);
                if(blocker == -1) {
                    setLastLink(index, otherId);
                    foundIdx = otherId;
                } else {
                    foundIdx = blocker;
                }
                applySymbol(otherId, 92);
                break;
            }
            cur = nextMatch(lookup, cur);
        }
        if(found != 0) {
            Unit hit = Unit.fromIndex(foundIdx);
            int hitX = hit.posX;
            int hitY = hit.posY;
            int cx = sx + (width >> 1);
            int cy = sy + height;
            // Horizontal push-back happens only when this unit is moving toward the hit unit's x.
            // A unit already moving away keeps its velocity.
            if(dirX > 0 && cx <= hitX || dirX < 0 && cx >= hitX) {
                setDx(slot2, 0);
                // Because + binds tighter than >>, this is (ow + width) / 2 minus the current
                // centre distance, plus 128. For example, ow 20, width 30 and a centre distance of
                // 10 give 25 - 10 + 128 = 143. Moving by that leaves the centres (ow + width) / 2
                // + 128 apart.
                int gapX = (ow + width >> 1) - absolute(cx - hitX) + 128;
                int newX = 0;
                if(cx <= hitX)
                    newX = cx - gapX;
                else
                    newX = cx + gapX;
                le.posX = newX;
            }
            // Vertical separation is applied only for this pair of state ids (2 against 14), and
            // only when moving toward the hit unit's y.
            if(le.stateId == 2 && hit.stateId == 14 && (dirY > 0 && cy <= hitY || dirY < 0 && cy >= hitY)) {
                setDy(slot2, 0);
                int gapY = height - absolute(cy - hitY) + 128;
                int newY = 0;
                if(cy <= hitY)
                    newY = cy - gapY;
                else
                    newY = cy + gapY;
                le.posY = newY;
            }
            applySymbol(le.target, 92);
        }
    }

    private static int getFirstLink(int index) {
        return Unit.data[index + 1];
    }

    private static int getLastLink(int index) {
        return Unit.data[index + 2];
    }

    private static void setLastLink(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void clampCoordinates(int index) {
        int x = getX(index);
        int y = getY(index);
        if(x < 0) {
            // A negative value wraps upward, so -1 becomes 0xfffe. Results stay below 0xffff for
            // inputs above -0xffff.
            setX(index, 0xffff + x);
        }
        if(y < 0) {
            setY(index, 0xffff + y);
        }
    }

    private static int getX(int index) {
        return Unit.data[index + 1];
    }

    private static void setX(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getY(int index) {
        return Unit.data[index + 2];
    }

    private static void setY(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void moveEntityByVelocity(Unit le, int index, int amount) {
        // Only the unit the camera currently follows can steer it.
        int focus = getFocus();
        if(Unit.fromIndex(focus) != le)
            return;
        int slot = le.findSlot(3);
        int viewW = getViewWidth();
        int viewH = getViewHeight();
        int zeroX = 0;
        int zeroY = 0;
        boolean flipped = le.flipped;
        int dX = 0;
        int dY = 0;
        if(slot != -1) {
            int rawDx = getDx(slot);
            int rawDy = getDy(slot);
            dX = scaleToPixels(rawDx);
            dY = scaleToPixels(rawDy);
            if(flipped) {
                int flip = getFlipFlag(slot);
                if(flip == 1)
                    dX = -dX;
            }
        }
        // The view lookahead is mirrored so that it points the way a flipped unit faces.
        if(flipped) {
            viewW = -viewW;
        }
        // These factors are in 1/1024 units, so 1024 means full weight. For example, dX 64 with
        // factor 512 gives 32.
        int moveX = (dX * getAccelX(index)) >> 10;
        moveX += (viewW * getVelX(index)) >> 10;
        int moveY = (dY * getAccelY(index)) >> 10;
        moveY += (viewH * getVelY(index)) >> 10;
        // Mode 1 is in effect only for this single setTarget call, and it is reset to 0 straight
        // after.
        if(getFlags(index) == 1) {
            setMode2(1);
        }
        setTarget(le.posX + pixelsToTiles(moveX), le.posY + pixelsToTiles(moveY), 0);
        setMode2(0);
        updateScroll(true);
    }

    private static int getVelX(int index) {
        return Unit.data[index + 1];
    }

    private static int getVelY(int index) {
        return Unit.data[index + 2];
    }

    private static int getAccelX(int index) {
        return Unit.data[index + 3];
    }

    private static int getAccelY(int index) {
        return Unit.data[index + 4];
    }

    private static int getFlags(int index) {
        return Unit.data[index + 5];
    }

    private static void updateEntityTimer(Unit le, int index) {
        int slot = -1;
        if((slot = le.findSlot(29)) == -1) {
            return;
        }
        int slotOne = getSlotOne(slot);
        int timer = getTimer(index);
        le.setAction(32);
        // A timer at or below the slot value sends 256; a later one sends 257. Action 32 is set in
        // both cases.
        if(timer <= slotOne) {
            applySymbol(le.target, 256);
        } else {
            applySymbol(le.target, 257);
        }
    }

    private static int getTimer(int index) {
        return Unit.data[index + 1];
    }
}
