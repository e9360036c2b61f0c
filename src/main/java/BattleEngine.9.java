public final class BattleEngine {

    public static boolean paused = true;

    private static int loadProgress;

    public static int animFrame = 0;

    public static int animPhase = 0;

    public static short[] glyphSources;

    public static short[] glyphOffsets2;

    public static short[] glyphClips;

    private static int optionIndex;

    public static int battleIndexX;

    public static int battleIndexY;

    public static int anchorIndex;

    public static int bonusTimer;

    public static int boostSpeed;

    public static int boostLimit;

    public static int boostCount;

    public static int lastTileIndex = -1;

    public static int borderWidth = 0;

    public static int gateValue = 0;

    public static final int EFFECT_ID_A = Unit.none;

    public static final int EFFECT_ID_B = Unit.defaultId;

    public static final int EFFECT_ID_C = Unit.defaultId;

    public static final int EFFECT_ID_D = Unit.defaultId;

    public static final int EFFECT_ID_E = Unit.altId;

    public static final int EFFECT_ID_F = Unit.altId;

    public static final int EFFECT_ID_G = Unit.defaultId;

    public static final int EFFECT_ID_H = Unit.altId;

    public static final int EFFECT_ID_I = Unit.defaultId;

    public static final int EFFECT_ID_J = Unit.defaultId;

    public static final int EFFECT_ID_K = Unit.defaultId;

    public static final int EFFECT_ID_L = Unit.defaultId;

    public static final int EFFECT_ID_M = Unit.defaultId;

    public static final int EFFECT_ID_N = Unit.altId;

    public static final int EFFECT_ID_O = Unit.specialId;

    public static final int EFFECT_ID_P = Unit.altId;

    public static final int EFFECT_ID_Q = Unit.defaultId;

    public static final int EFFECT_ID_R = Unit.defaultId;

    public static final int EFFECT_ID_S = Unit.defaultId;

    public static final int EFFECT_ID_T = Unit.defaultId;

    public static final int EFFECT_ID_U = Unit.defaultId;

    public static final int EFFECT_ID_V = Unit.defaultId;

    public static int padding = 6;

    private static int barFill;
    private static int iconA;
    private static int iconB;

    public static byte[] byteBuffer2;
    public static short[] frameSeqA;
    public static short[] frameSeqJ;
    public static short[] frameSeqK;

    public static short[] fadeTable;

    public static short[] animTable;

    public static short[] frameOffsets;
    public static short[] cosTable;

    public static int stepSize = 1;

    public static int clipWidth;

    public static int count;

    public static byte[] audioBuffer;

    public static final int[] parityMask = {0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};

    public static Font2[] fonts = new Font2[3];

    public static short[] extraIndex;

    public static int screenHeight;

    public static int anchorX2;
    public static int anchorY;
    public static int anchorZ;

    public static int anchorX3;
    public static int camY;

    public static boolean dirty;
    public static boolean clipFlag;

    public static boolean dirty2;

    public static int contentWidth;
    public static int contentHeight;

    public static int mixCount;

    public static int lastSelectedY = -1;

    public static int hudPad;
    public static int hudCols;
    public static int hudScale;

    public static int cursorIndex;

    public static int activeSlot;

    public static int activeMode;

    public static int flashTimer;

    public static boolean bonusActive;

    public static int cursorX2;
    public static int cursorY;

    public static int cursorCol;

    public static int cursorMax;

    public static short[] frameSeqK2;

    public static int hoverIndex = -1;

    public static int focusIndex3 = -1;

    public static int focusIndex2;

    public static int scrollX2;

    public static int scrollY2;

    public static int burstCount;

    public static int boardTop;
    public static int boardGap;

    public static boolean dirty3;

    public static int dropCount;

    public static byte[] dataC;

    public static int areaHeight;

    public static int animationStep;

    public static int hitCount;

    public static int activeScreenCount;

    public static int cellHeight;

    public static int areaWidth;

    public static int boardSize = 8;

    /**
     * This value is computed once at class initialisation. Changing boardSize later does not
     * update it.
     */
    public static int boardMax = boardSize - 1;

    public static int colorC;
    public static int colorB;

    public static int accumTicks;
    public static int averageFps;

    public static boolean active2 = true;

    public static int columnCount;

    public static int colorIndex;

    public static int ammoValue;

    public static int borderColor;
    public static int fillColor;

    public static int barY;

    public static int gap;

    public static int healthValue;

    public static GameCanvas gameCanvas;

    public static int padLeft;

    public static int padTop;

    public static boolean dirty4;

    public static int barLength;

    public static int counterM;

    public static int density;
    public static int blockSize;

    public static int burstThreshold;

    public static int boundsX;

    public static int mixThreshold;

    public static int focusIndex;

    public static int[] slotValues = new int[8];

    // Component records live in Unit.attributes; each accessor reads or writes one field
    // at a fixed offset from the record's start index.
    private static int getFrame(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setFrame(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    /**
     * Several record kinds reuse the same offsets (getFrame, getDelay and getPower all read offset
     * 1). The index must point at the matching kind of record.
     */
    private static int getEndFrame(int index) {
        return Unit.attributes[index + 2];
    }

    private static int getDelay(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setDelay(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static int getRepeat(int index) {
        return Unit.attributes[index + 2];
    }

    private static void setRepeat(int index, int value) {
        Unit.attributes[index + 2] = value;
    }

    private static void fireAtTarget(Unit unit, int index) {
        int linkIndex;
        if ((linkIndex = unit.findLinked(46)) != -1) {
            int slot;
            setSlotFlag(slot = getSlotHandle(linkIndex), getPower(index), 0, getKind(index) == 1);
        }
    }

    private static void aimAtTarget(Unit unit, int index) {
        int linkIndex;
        if ((linkIndex = unit.findLinked(46)) == -1) {
            return;
        }
        int slot;
        setSlotFrame(slot = getSlotHandle(linkIndex), index);
    }

    private static int getPower(int index) {
        return Unit.attributes[index + 1];
    }

    private static int getKind(int index) {
        return Unit.attributes[index + 2];
    }

    private static void resetActor(int index) {
        setSpeed2(index, 0);
        setOffset(index, 0);
        setTimer(index, 1);
    }

    /**
     * The record at index holds the movement state: offset 10 is the distance already covered and
     * offset 12 the resulting screen X. Both speed and distance are scaled by getHeight3 / 1000,
     * so a height of 1000 moves one unit per unit of value.
     */
    private static void advanceMovement(Unit unit, int index, int value) {
        int fontHeight = getFontHeight(1);
        // The default step is 30% of the view height, so a 320 pixel view gives 96. With ammo
        // above zero the step becomes the font height plus four times getWidth3 instead.
        int step = getViewHeight() * 30 / 100;
        if (getAmmo(index) > 0) {
            step = fontHeight + (getWidth3(index) << 2);
        }
        setTimer(index, step);
        if (getCurrentSpeed(index) < step) {
            setSpeed2(index, getSpeed2(index) + value);
        }
        int speed;
        if ((speed = getHeight3(index) * getSpeed2(index) / 1000) > step) {
            speed = step;
        }
        setCurrentSpeed(index, speed);
        int linkIndex;
        setSlotFrame(getIconA(linkIndex = unit.findLinked(52)), value);
        // When getIconState reports -1 on side 1, the reward is granted at once and the distance
        // update below is skipped.
        if (getIconState(getIconB(linkIndex)) == -1) {
            int targetIndex;
            if ((targetIndex = getTarget2(index)) == -1) {
                targetIndex = 290;
            }
            if (getSide(index) == 1) {
                grantReward(targetIndex, getReward(index));
                return;
            }
        }
        int iconIndex;
        int max = getSlotMaxX(iconIndex = getIconB(linkIndex));
        setOffset(index, getOffset(index) + value);
        int distance;
        // The distance is clamped to the slot's max. On side 1, reaching max ends the trip: the
        // reward goes to the target (290 when none is set) and the range is left unchanged.
        if ((distance = getHeight3(index) * getOffset(index) / 1000) > max) {
            distance = max;
            if (getSide(index) == 1) {
                int targetIndex;
                if ((targetIndex = getTarget2(index)) == -1) {
                    targetIndex = 290;
                }
                grantReward(targetIndex, getReward(index));
                return;
            }
        }
        if (getSide(index) == 1) {
            if (getDirection(index) == 1) {
                setRange(index, -distance);
                return;
            }
            // Side 1 moves outward past the screen edge. Direction 1 goes off the left edge (range
            // -distance), and any other direction goes off the right edge (viewWidth + distance).
            setRange(index, getViewWidth() + distance);
            return;
        }
        if (getDirection(index) == 1) {
            // Side 0 moves inward from max pixels off screen. With max 40, distance 10 and
            // viewWidth 240, direction 1 gives -30 and the other direction gives 270. At distance
            // == max both sit exactly on the edge.
            setRange(index, -max + distance);
            return;
        }
        setRange(index, (getViewWidth() + max) - distance);
    }

    private static int getWidth3(int index) {
        return Unit.attributes[index + 1];
    }

    private static int getHeight3(int index) {
        return Unit.attributes[index + 2];
    }

    private static int getSpeed2(int index) {
        return Unit.attributes[index + 3];
    }

    private static void setSpeed2(int index, int value) {
        Unit.attributes[index + 3] = value;
    }

    private static int getWeight(int index) {
        return Unit.attributes[index + 4];
    }

    private static void setWeight(int index, int value) {
        Unit.attributes[index + 4] = value;
    }

    private static int getCurrentSpeed(int index) {
        return Unit.attributes[index + 5];
    }

    private static void setCurrentSpeed(int index, int value) {
        Unit.attributes[index + 5] = value;
    }

    private static int getLimit(int index) {
        return Unit.attributes[index + 6];
    }

    private static int getDirection(int index) {
        return Unit.attributes[index + 8];
    }

    private static void setDirection(int index, int value) {
        Unit.attributes[index + 8] = value;
    }

    private static int getColor(int index) {
        return Unit.attributes[index + 9];
    }

    private static void setColor(int index, int value) {
        Unit.attributes[index + 9] = value;
    }

    private static int getOffset(int index) {
        return Unit.attributes[index + 10];
    }

    private static void setOffset(int index, int value) {
        Unit.attributes[index + 10] = value;
    }

    private static int getSide(int index) {
        return Unit.attributes[index + 11];
    }

    private static void setSide(int index, int value) {
        Unit.attributes[index + 11] = value;
    }

    private static int getRange(int index) {
        return Unit.attributes[index + 12];
    }

    private static void setRange(int index, int value) {
        Unit.attributes[index + 12] = value;
    }

    private static int getHealth2(int index) {
        return Unit.attributes[index + 13];
    }

    private static void setHealth(int index, int value) {
        Unit.attributes[index + 13] = value;
    }

    private static int getShield(int index) {
        return Unit.attributes[index + 14];
    }

    private static void setShield(int index, int value) {
        Unit.attributes[index + 14] = value;
    }

    private static int getCooldown2(int index) {
        return Unit.attributes[index + 15];
    }

    private static void setCooldown(int index, int value) {
        Unit.attributes[index + 15] = value;
    }

    private static int getAmmo(int index) {
        return Unit.attributes[index + 16];
    }

    private static void setAmmo(int index, int value) {
        Unit.attributes[index + 16] = value;
    }

    private static int getTarget2(int index) {
        return Unit.attributes[index + 17];
    }

    private static void setTarget2(int index, int value) {
        Unit.attributes[index + 17] = value;
    }

    private static int getReward(int index) {
        return Unit.attributes[index + 18];
    }

    private static void setReward(int index, int value) {
        Unit.attributes[index + 18] = value;
    }

    private static int getTimer2(int index) {
        return Unit.attributes[index + 19];
    }

    private static void setTimer(int index, int value) {
        Unit.attributes[index + 19] = value;
    }

    private static int getLevelLimit(int index) {
        return Unit.attributes[index + 20];
    }

    private static void setLevelLimit(int index, int value) {
        Unit.attributes[index + 20] = value;
    }

    private static int getOriginX(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setOriginX(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static int getOriginY(int index) {
        return Unit.attributes[index + 2];
    }

    private static void setOriginY(int index, int value) {
        Unit.attributes[index + 2] = value;
    }

    private static void retreatActor(Unit unit, int index, int value) {
        if (isBusy()) {
            int anchor;
            int remaining;
            // While busy, the anchor counts down by value and the unit is removed once it reaches
            // zero or below. Anchor 5 with value 5 removes it. When not busy, symbol 133 is
            // applied without touching the anchor.
            if ((remaining = (anchor = getAnchor(index)) - value) > 0) {
                setAnchor(index, remaining);
                return;
            }
            unit.emit(11);
            removeUnit(unit.slot);
            return;
        }
        unit.emit(11);
        applySymbol(unit.slot, 133);
    }

    private static int getAnchor(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setAnchor(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static void clampToScreen(Unit unit, int index) {
        int posX = unit.posX;
        int posY = unit.posY;
        int linkIndex = unit.findSlot(16);
        int width = 0;
        int height = 0;
        if (linkIndex != -1) {
            width = getWidth(linkIndex);
            height = getHeight(linkIndex);
        }
        // The unit's position is bottom-centre: posX is the middle and posY the bottom of its box.
        // A missing slot 16 gives a zero-size box.
        int left = posX - (width >> 1);
        int right = posX + (width >> 1);
        int top = posY - height;
        int bottom = posY;
        if (left < 0) {
            posX = width >> 1;
        }
        // The right-edge check runs after the left one. When the box is wider than the view, the
        // right-edge position wins.
        if (right > getViewWidth2()) {
            posX = getViewWidth2() - (width >> 1);
        }
        if (top < 0) {
            posY = height;
        }
        // Bottom overflow is clamped only in left mode 1. In overflow mode 1 it applies symbol 298
        // and leaves the position unclamped, and with neither mode set the unit stays below the
        // view.
        if (bottom > getViewHeight2()) {
            if (getLeftMode(index) == 1) {
                posY = getViewHeight2();
            } else if (getOverflowMode(index) == 1) {
                updateSymbol(findIndex(unit.slot), 298);
            }
        }
        unit.posX = posX;
        unit.posY = posY;
    }

    private static int getLeftMode(int index) {
        return Unit.attributes[index + 1];
    }

    private static int getOverflowMode(int index) {
        return Unit.attributes[index + 2];
    }

    private static void initSpriteDefaults(Unit unit, int index) {
        int linkIndex = unit.findLinked(45);
        int slot;
        if ((slot = unit.findSlot(34)) != -1) {
            int target;
            if ((target = unit.findLinked(51)) != -1) {
                setIconWidth(target, pixelsToTiles(getViewWidth()));
                setIconHeight(target, pixelsToTiles(getViewHeight()));
            }
            int duration;
            if ((duration = getDuration(slot)) == 0) {
                return;
            }
            int repeat;
            // A repeat count of exactly 1 switches the unit to state 45 instead of laying out the
            // bar.
            if ((repeat = getRepeatCount(slot)) == 1) {
                unit.setState(45);
                return;
            }
            int halfW = getViewWidth() >> 1;
            int step = getViewHeight() / 25;
            if (linkIndex != -1) {
                // The bar is half the view wide and centred. A 240 pixel view gives halfW 120, so
                // the bar spans 60 to 180, at three quarters of the view height and one 25th of it
                // tall.
                setBarX(linkIndex, halfW - (halfW >> 1));
                setBarY(linkIndex, getViewHeight() * 3 / 4);
                setPadLeft(linkIndex, 1);
                setPadTop(linkIndex, 1);
                setWidth(linkIndex, halfW);
                setHeight(linkIndex, step);
                setFillColor(linkIndex, rgb(65, 109, 156));
                setBorderColor(linkIndex, rgb(0, 0, 0));
                setAlpha(linkIndex, getAlpha(linkIndex) + index);
                int alpha;
                // the blue channel fades down during the first second and back up during the next
                if ((alpha = getAlpha(linkIndex)) / 1000 == 0) {
                    setTextColor(linkIndex, rgb(0, 0, 255 - alpha * 255 / 1000));
                } else if (alpha / 1000 == 1) {
                    setTextColor(linkIndex, rgb(0, 0, 0 + (alpha - 1000) * 255 / 1000));
                }
                int rest;
                // The alpha wraps every 2000 units. Subtracting 2000 rather than zeroing keeps the
                // overshoot, so the fade cycle does not drift.
                if ((rest = alpha - 2000) >= 0) {
                    setAlpha(linkIndex, rest);
                }
                // This is a fixed-point scale with 10 fractional bits. Duration 10 and repeat 4
                // give (10-4+2)*100/10 = 80, shifted to 81920. The early return on duration 0
                // keeps this division safe.
                setScale(linkIndex, ((duration - repeat) + 2) * 100 / duration << 10);
            }
        }
    }

    private static void resetTimer2(int index) {
        setPhase(index, 0);
    }

    private static void updateTimer(Unit unit, int index) {
        int phase = getPhase(index);
        int count = getNodeCount();
        int extra = getQueuedCount();
        // The repeat count is refreshed on every call before the phase check. This keeps readers
        // such as initSpriteDefaults up to date.
        setRepeatCount(index, count + extra);
        if (phase == 0) {
            // Phase 0 waits for the first nonzero total and records it as the duration, which is
            // the denominator for the bar scale.
            if (count + extra > 0) {
                setPhase(index, 1);
                setDuration(index, count + extra);
            }
        } else if (phase == 1) {
            // When the total drops to zero in phase 1, the unit emits 34, reset runs, and symbol
            // 264 is applied. Until then, pending events are flushed while nodes remain, and
            // loading is checked when only queued items are left.
            if (count + extra == 0) {
                unit.emit(34);
                reset();
                applySymbol(unit.slot, 264);
                int found;
                if ((found = findFirst(0)) != -1) {
                    updateSymbol(found, 209);
                }
            } else if (count > 0) {
                flushPendingEvents();
            } else {
                checkLoading();
            }
        }
    }

    private static int getDuration(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setDuration(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static int getRepeatCount(int index) {
        return Unit.attributes[index + 2];
    }

    private static void setRepeatCount(int index, int value) {
        Unit.attributes[index + 2] = value;
    }

    private static int getPhase(int index) {
        return Unit.attributes[index + 3];
    }

    private static void setPhase(int index, int value) {
        Unit.attributes[index + 3] = value;
    }

    private static void moveActor(Unit unit, int index, int value) {
        if (value == 0) {
            return;
        }
        int dx = getDx(index);
        int dy = getDy(index);
        // The deltas use a fixed-point scale of 1024 = 1.0. For example, dx 2048 with value 16
        // moves 32. A value of 0 returns before any collision side effects.
        int moveX = (dx * value) >> 10;
        int moveY = (dy * value) >> 10;
        int flip;
        // Only X is mirrored, and only when the record's flip flag is set and the unit faces left.
        if ((flip = getFlipFlag(index)) != 0 && unit.facingLeft) {
            moveX = -moveX;
        }
        int posX = unit.posX;
        int posY = unit.posY;
        int newX = posX + moveX;
        int newY = posY + moveY;
        int linkIndex;
        int blocked;
        // The box test runs only for horizontal movement, and only when slot 5 exists with status
        // 0. When it blocks, dx is zeroed so later ticks stop pushing, X is replaced by the
        // fallback, and Y is still applied.
        if ((linkIndex = unit.findSlot(5)) != -1 && (blocked = getStatusOf(linkIndex)) == 0 && moveX != 0) {
            int otherIndex = unit.findSlot(16);
            int width = 0;
            int height = 0;
            if (otherIndex != -1) {
                width = getWidth(otherIndex);
                height = getHeight(otherIndex);
            }
            if (distanceBetweenBoxes(posX, posY, width, height, newX)) {
                setDx(index, 0);
                newX = getNewXFallback();
                applySymbol(unit.slot, 90);
            }
        }
        unit.posX = newX;
        unit.posY = newY;
    }

    private static int getDx(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setDx(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static int getDy(int index) {
        return Unit.attributes[index + 2];
    }

    private static void setDy(int index, int value) {
        Unit.attributes[index + 2] = value;
    }

    private static int getFlipFlag(int index) {
        return Unit.attributes[index + 3];
    }

    private static void setFlipFlag(int index, int value) {
        Unit.attributes[index + 3] = value;
    }

    private static void tryFire(Unit unit) {
        int linkIndex;
        int readyTimer = getShield(linkIndex = unit.findSlot(42));
        int timerA;
        // The component does nothing until its current speed has reached timer2. The timer is the
        // step written by advanceMovement.
        if ((timerA = getCurrentSpeed(linkIndex)) < getTimer2(linkIndex)) {
            return;
        }
        int slot;
        int barSize;
        // The integer division happens before the multiplication. With shield 50 and font height
        // 12 the factor is 4, so a bar fill of 3 gives 12, and any shield below the font height
        // gives 0.
        int amount = (barSize = getBarFill(slot = unit.findLinked(52))) * (readyTimer / getFontHeight(1));
        boolean fired;
        // A hit while still on side 0 flips the record to side 1 and zeroes the offset.
        // advanceMovement then measures the outward trip from 0 instead of continuing the inward
        // distance.
        if ((fired = sweepRectsHit(1, getWeight(linkIndex), amount, getCooldown2(linkIndex), readyTimer)) && getSide(linkIndex) == 0) {
            setSide(linkIndex, 1);
            setOffset(linkIndex, 0);
        } else {
            setBarFill(slot, barSize + 1);
            if (getAmmo(linkIndex) > 0) {
                unit.queue(9);
                int sound;
                setVolumeLevelSound(sound = unit.findSlot(9), getAmmo(linkIndex));
            }
        }
        unit.emit(43);
    }

    private static void syncVolume2(int index) {
        int volume = getVolume(index);
        if (isMusicOn()) {
            setVolumeLevel(index, activateSlot(volume));
        }
    }

    private static void playSound(Unit unit, int index) {
        // While paused, the method only emits 37. With the muted flag set, the slot is activated
        // only if it is not already active and music is on.
        if (paused) {
            unit.emit(37);
            return;
        }
        int volume = getVolume(index);
        int muted;
        if ((muted = (getMuted(index) != 0 ? 1 : 0)) != 0) {
            boolean active;
            if (!(active = isActivated()) && isMusicOn()) {
                setVolumeLevel(index, activateSlot(volume));
            }
            return;
        }
        boolean activated;
        if (!(activated = isActivated())) {
            unit.emit(37);
            applySymbol(unit.slot, 285);
        }
    }

    private static void resumeMusic2(int index) {
        if (!paused) {
            resetActivation();
        }
    }

    private static int getVolume(int index) {
        return Unit.attributes[index + 1];
    }

    private static int getMuted(int index) {
        return Unit.attributes[index + 2];
    }

    private static void setVolumeLevel(int index, int value) {
        Unit.attributes[index + 3] = value;
    }

    private static int getSlotOne(int index) {
        return Unit.attributes[index + 1];
    }

    private static void setSlotOne(int index, int value) {
        Unit.attributes[index + 1] = value;
    }

    private static int getSlotTwo(int index) {
        return Unit.attributes[index + 2];
    }

    private static int findNearestActor(Unit unit, int index, int exclude) {
        int current = index;
        int first = findFirst(index);
        int last = noneIndex();
        int posX = unit.posX;
        int posY = unit.posY;
        int slotIdx;
        if ((slotIdx = unit.findSlot(16)) != -1) {
            // Positions are compared at the top of each box (posY minus height), not at the feet.
            posY -= getHeight(slotIdx);
        }
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Candidates in the same group, the unit itself, the excluded index and any unit carrying
        // slot 19 are skipped. Negative distances are also ignored.
        for (int walk = first; walk != last; walk = nextMatch(current, walk)) {
            int unitIndex;
            Unit other;
            if ((other = Unit.getUnit(unitIndex = getLinkTarget(walk))).group != unit.group && other != unit) {
                int otherX = other.posX;
                int otherY = other.posY;
                int otherSlot;
                if ((otherSlot = other.findSlot(16)) != -1) {
                    otherY -= getHeight(otherSlot);
                }
                int dist;
                int blockSlot;
                // The comparison is strict, so on equal distances the first candidate in walk
                // order wins. The method returns -1 when nothing qualifies.
                if ((dist = distanceBetween(posX, posY, otherX, otherY)) >= 0 && dist < bestDist && unitIndex != exclude && (blockSlot = other.findSlot(19)) == -1) {
                    best = unitIndex;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    private static void resetAnimation2(int index) {
        setStatus(index, 0);
    }

    private static void engageNearestTarget(Unit unit, int index) {
        int posX = unit.posX;
        int posY = unit.posY;
        boolean facing = unit.facingLeft;
        int nearest;
        if ((nearest = findNearestActor(unit, getTargetId2(index), -1)) == -1) {
            return;
        }
        Unit target = Unit.getUnit(nearest);
        int targetW = 0;
        int targetH = 0;
        int targetX = target.posX;
        int targetY = target.posY;
        int slot;
        if ((slot = target.findSlot(16)) != -1) {
            targetW = getWidth(slot);
            targetH = getHeight(slot);
        }
        int behind = 0;
        // The flag is set only when hitMode is nonzero and the target lies on the side given by
        // the facing test. It selects codes 129/206 instead of 128/205.
        if (getHitMode(index) != 0 && ((posX < targetX && !facing) || (posX > targetX && facing))) {
            behind = 1;
        }
        int selfSlot;
        // A unit without a slot 16 never tests for contact. This holds even when a nearest actor
        // was found.
        if ((selfSlot = unit.findSlot(16)) == -1) {
            return;
        }
        int selfH = getHeight(selfSlot);
        int hitType;
        // The status moves through three values: 0 means not yet checked, 1 means inside the hit
        // box, and 2 means outside the alt box. States 0 and 2 test for entry, and states 0 and 1
        // test for exit. A repeated contact therefore fires 128/129 once and 205/206 once until
        // the state changes again.
        if ((hitType = getStatus(index)) == 0 || hitType == 2) {
            int hitW = getHitWidth(index);
            int hitH = getHitHeight(index);
            int hit;
            // Both boxes are centred on the unit's horizontal position and on its vertical
            // midpoint (posY - selfH/2). The target's box spans from its top, targetY - targetH,
            // down to its posY.
            if ((hit = rectsOverlap(posX - (hitW >> 1), (posY - (selfH >> 1)) - (hitH >> 1), hitW, hitH, targetX - (targetW >> 1), targetY - targetH, targetW, targetH)) != -1) {
                setStatus(index, 1);
                int code = behind != 0 ? 129 : 128;
                applySymbol(unit.slot, code);
                return;
            }
        }
        if (hitType == 0 || hitType == 1) {
            int altW = getAltWidth(index);
            int altH = getAltHeight(index);
            int hit;
            if ((hit = rectsOverlap(posX - (altW >> 1), (posY - (selfH >> 1)) - (altH >> 1), altW, altH, targetX - (targetW >> 1), targetY - targetH, targetW, targetH)) == -1) {
                setStatus(index, 2);
                int code = behind != 0 ? 206 : 205;
                applySymbol(unit.slot, code);
            }
        }
    }

    private static int getTargetId2(int index) {
        return Unit.attributes[index + 1];
    }

    private static int getHitWidth(int index) {
        return Unit.attributes[index + 2];
    }

    private static int getHitHeight(int index) {
        return Unit.attributes[index + 3];
    }

    private static int getAltWidth(int index) {
        return Unit.attributes[index + 4];
    }

    private static int getAltHeight(int index) {
        return Unit.attributes[index + 5];
    }

    private static int getHitMode(int index) {
        return Unit.attributes[index + 6];
    }

    private static int getStatus(int index) {
        return Unit.attributes[index + 7];
    }

    private static void setStatus(int index, int value) {
        Unit.attributes[index + 7] = value;
    }

    private static void endIfIdle(Unit unit) {
        int linkIndex;
        if ((linkIndex = unit.findSlot(12)) == -1) {
            // Event 14 is emitted whenever the unit has no slot 12. The method does nothing if the
            // slot is present.
            unit.emit(14);
        }
    }

    private static void advanceAnimation(Unit unit, int index, int value) {
        int linkIndex;
        int current;
        int next = current = getFrame(linkIndex = unit.findSlot(12));
        // The end frame is checked only before advancing, so one step can pass it. updateHealthBar
        // receives the frame as it was before the step.
        if (next < getEndFrame(linkIndex)) {
            // This uses the same 1024 = 1.0 scale as movement, and so does addProgress.
            setFrame(linkIndex, current + ((getSpeedFactor(index) * value) >> 10));
            updateHealthBar(unit, linkIndex, next);
        }
    }

    private static int getSpeedFactor(int index) {
        return Unit.attributes[index + 1];
    }

    private static void addProgress(Unit unit, int index, int value) {
        int linkIndex;
        if ((linkIndex = unit.findSlot(29)) == -1) {
            return;
        }
        int volume;
        setSlotOne(linkIndex, (volume = getSlotOne(linkIndex)) + ((getProgressRate(index) * value) >> 10));
    }

    private static int getProgressRate(int index) {
        return Unit.attributes[index + 1];
    }

    private static void lookupSubtype(Unit unit, int index) {
        int readIndex = readSlotNext(index);
        int linkIndex = unit.findSlot(readIndex);
        int result = -1;
        if (linkIndex != -1) {
            switch (readIndex) {
                case 4 : {
                    result = getLastLink(linkIndex);
                    break;
                }
                case 7 : {
                    result = readTargetLink(linkIndex);
                    break;
                }
                case 10 : {
                    result = getLastTarget(linkIndex);
                    break;
                }
                case 53 : {
                    int nestedIndex;
                    // Case 53 reads the target link from the unit's slot 7, not from the slot
                    // found for 53.
                    result = readTargetLink(nestedIndex = unit.findSlot(7));
                    break;
                }
                default : {
                    break;
                }
            }
        }
        // Result stays -1 when the slot is absent or its kind is not handled here.
        writeSlotNext2(index, result);
    }

}
