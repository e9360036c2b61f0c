/**
 * Each component is a block in Unit.componentData addressed by its base index, with fields at
 * fixed offsets. The same offsets mean different fields per component kind, so accessors must
 * match the block's kind.
 */
public final class BattleEngine {
    public static boolean paused;
    public static short[] frameTable;
    public static short[] offsetTable;
    public static short[] layerTable;
    public static short[] tileTable;
    public static short[] spriteTable;
    public static int mapColumns;
    public static int mapRows;
    public static int[] slotValues = new int[8];
    public static int currentState;
    public static int nextState;
    public static Stage stage;
    public static int frameCounter = 0;
    public static int tickCount;
    public static boolean soundEnabled = true;
    public static int cursorX;
    public static int cursorY;
    public static boolean redrawNeeded;
    public static int eventIndex = 0;
    public static int eventCount;
    public static int focusIndex;
    public static int menuIndex;
    public static int itemCount;
    public static int pageIndex;
    public static boolean busy = false;
    public static int score;
    public static String messageText;
    public static boolean firstFrame = true;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int areaWidth;
    public static int areaHeight;
    public static int marginX;
    public static int marginY;
    public static int waitTimer = 0;
    public static int shakeX;
    public static int shakeY;
    public static int selectedIndex = -1;
    public static int lastKey;
    public static int keyState;
    public static int keyPressed;
    public static int keyRepeat;
    public static int repeatDelay;
    public static int holdTime;
    public static int queueSize = 8;
    /**
     * The mask only works while queueSize is a power of two (8 gives 7). It is computed once, so
     * changing queueSize later leaves it stale.
     */
    public static int queueMask = queueSize - 1;
    public static int queueHead;
    public static int queueTail;
    public static int fadeLevel;
    public static int fadeStep;
    public static int flashTimer;
    public static int blinkTimer;
    public static int animFrame;
    public static int animTimer;
    public static int bgmIndex = -1;
    public static int soundIndex = -1;
    public static int volume;
    public static int vibration;
    public static int loadStep;
    public static int pendingMap = -1;
    public static boolean loading;
    public static int mapId;
    public static int spawnX;
    public static int spawnY;
    public static String[] textLines;
    public static int textLineCount;
    public static short[] palette;
    public static int stageNumber;
    public static int lives;
    public static int bonus;
    public static int comboCount;
    public static int comboTimer;
    public static int bestScore;
    public static int rank;
    public static int difficulty;
    public static int speedLevel = 2;
    public static boolean gameOver;
    public static int clearedCount;
    public static int continueCount = 1;
    public static Sequence sequence = new Sequence();
    public static byte inputMode;
    public static int resumeX;
    public static int resumeY;
    public static final int EFFECT_ID_D = Unit.EFFECT_ID_A;
    public static final int EFFECT_ID_E = Unit.EFFECT_ID_B;
    public static final int EFFECT_ID_F = Unit.EFFECT_ID_B;

    // Attach component: +1 offset x, +2 offset y, +3 mode, +4 anchor (-1 none, -2/-3 screen)
    private static void updateAttach(Unit unit, int component, int segment) {
        int atkAddr = getTarget(component);
        Unit atkUnit = null;
        // Only the screen anchors -2 and -3 skip the handler check; every other target, including
        // -1, must pass it.
        if (atkAddr != -2 && atkAddr != -3 && handlerIndex(atkAddr) == -1) {
            return;
        }
        int targetPosX = 0, targetPosY = 0;
        switch (atkAddr) {
            default -> {
                atkUnit = Unit.unitAt(atkAddr);
                targetPosX = atkUnit.posX;
                targetPosY = atkUnit.posY;
            }
            case -1 -> {
            }
            case -2, -3 -> {
                int unitCamX = getScrollX();
                int unitCamY = getScrollY();
                // -2 anchors to the horizontal centre of the bottom view edge; -3 anchors to the
                // view's top-left corner.
                targetPosX = pixelsToTiles(unitCamX + (getViewWidth() >> 1));
                targetPosY = pixelsToTiles(unitCamY + getViewHeight());
                if (atkAddr == -3) {
                    targetPosX = pixelsToTiles(unitCamX);
                    targetPosY = pixelsToTiles(unitCamY);
                }
            }
        }
        int offsetX = getAnchorX(component);
        int offsetY = getAnchorY(component);
        int speedSlot;
        if ((speedSlot = unit.findSlot(3)) != -1) {
            int speedX = getDx(speedSlot);
            int speedY = getDy(speedSlot);
            if (getFlipMode(speedSlot) != 0 && unit.facingLeft) {
                speedX = -speedX;
            }
            // Speed times segment is a 10-bit fixed-point product; for example segment 512 and
            // speed 2048 add 1024. The offset is written back, so motion accumulates over calls.
            offsetX += (segment * speedX) >> 10;
            offsetY += (segment * speedY) >> 10;
        }
        setAnchorX(component, offsetX);
        setAnchorY(component, offsetY);
        // In mode 1 the target's facing is copied and the offset mirrored only for placement, so
        // the stored offset stays unmirrored. With no target unit the unit is made to face right.
        if (getMode(component) == 1) {
            boolean facingLeft = atkUnit != null && atkUnit.facingLeft;
            if (facingLeft) {
                offsetX = -offsetX;
            }
            unit.facingLeft = facingLeft;
        }
        unit.posX = targetPosX + offsetX;
        unit.posY = targetPosY + offsetY;
    }

    private static void setAttachHeader(int component, int value) {
        Unit.componentData[component] = value;
    }

    public static int getAnchorX(int component) {
        return Unit.componentData[component + 1];
    }

    public static void setAnchorX(int component, int value) {
        Unit.componentData[component + 1] = value;
    }

    public static int getAnchorY(int component) {
        return Unit.componentData[component + 2];
    }

    public static void setAnchorY(int component, int value) {
        Unit.componentData[component + 2] = value;
    }

    public static int getMode(int component) {
        return Unit.componentData[component + 3];
    }

    public static void setMode(int component, int value) {
        Unit.componentData[component + 3] = value;
    }

    public static int getTarget(int component) {
        return Unit.componentData[component + 4];
    }

    public static void setTarget(int component, int value) {
        Unit.componentData[component + 4] = value;
    }

    // Nearest unit in the given list, skipping the unit itself and the excluded id.
    private static int findNearest(Unit unit, int list, int excluded) {
        int listId = list;
        int first = listFirst(list);
        int end = listEnd();
        int x = unit.posX;
        int y = unit.posY;
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        for (int node = first; node != end; node = listNext(listId, node)) {
            int id;
            Unit other;
            int distance;
            // Ties keep the earlier list entry because the test is strictly less. An empty list or
            // one holding only excluded units returns -1.
            if ((other = Unit.unitAt(id = listValue(node))) != unit && (distance = distanceBetween(x, y, other.posX, other.posY)) < best && id != excluded) {
                best = distance;
                nearest = id;
            }
        }
        return nearest;
    }

    // Approach component: +1 list, +2 near range, +3 far range, +7 state, +8 current target
    private static void updateApproach(Unit unit, int component) {
        int target = findNearest(unit, getApproachList(component), -1);
        int x = unit.posX;
        int y = unit.posY;
        // A new target (including losing it) resets the state to 0, so the next band event fires
        // even if it matches the old target's band.
        if (target != getApproachTarget(component)) {
            setApproachState(component, 0);
            setApproachTarget(component, target);
        }
        // With no target, the lost state and event 200 are sent once, not every frame.
        if (target == -1) {
            if (getApproachState(component) != 3) {
                setApproachState(component, 3);
                sendToHandler(handlerIndex(unit.id), 200);
            }
            return;
        }
        Unit other = Unit.unitAt(target);
        int otherX = other.posX;
        int otherY = other.posY;
        int bounds = unit.findSlot(16);
        int otherBounds = other.findSlot(16);
        // Without bounds on both units nothing is evaluated and the state stays as it is.
        if (bounds != -1 && otherBounds != -1) {
            int height = getBoundsHeight(bounds);
            int otherHeight = getBoundsHeight(otherBounds);
            // posY is the bottom of the bounds, so half the height up gives the centre used for
            // distance.
            int centerY = y - (height >> 1);
            int otherCenterY = otherY - (otherHeight >> 1);
            int near = getApproachNear(component);
            int far = getApproachFar(component);
            int distance = distanceBetween(x, centerY, otherX, otherCenterY);
            boolean facingLeft;
            // negative distance means the target is behind
            if (!(facingLeft = unit.facingLeft) && otherX - x < 0 || facingLeft && otherX - x >= 0) {
                distance = -distance;
            }
            int state = getApproachState(component);
            boolean changed = false;
            // At most one transition fires per call, tried in this order: near ahead, far, near
            // behind, far behind. A distance between the near and far bands changes nothing.
            if (state != 1) {
                // The thresholds are squared ranges scaled down by 10 bits, so distance is
                // compared on that scale; for example near 4096 gives 4096*4096>>10 = 16384.
                if (distance >= 0 && distance < near * near >> 10) {
                    setApproachState(component, 1);
                    changed = true;
                    sendEvent(unit.id, 124);
                }
            }
            if (state != 3 && !changed) {
                if (distance > far * far >> 10) {
                    setApproachState(component, 3);
                    changed = true;
                    sendEvent(unit.id, 200);
                }
            }
            if (state != 4 && !changed) {
                if (distance < 0 && distance >= -(near * near >> 10)) {
                    setApproachState(component, 4);
                    changed = true;
                    sendEvent(unit.id, 125);
                }
            }
            if (state != 5 && !changed) {
                if (distance < -(far * far >> 10)) {
                    setApproachState(component, 5);
                    changed = true;
                    sendEvent(unit.id, 201);
                }
            }
            // A fresh target that lands between the bands moves from 0 to 6, so no band event
            // fires until it actually enters one.
            if (!changed && getApproachState(component) == 0) {
                setApproachState(component, 6);
            }
        }
    }

    private static int getApproachList(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getApproachNear(int component) {
        return Unit.componentData[component + 2];
    }

    private static int getApproachFar(int component) {
        return Unit.componentData[component + 3];
    }

    private static int getApproachState(int component) {
        return Unit.componentData[component + 7];
    }

    private static void setApproachState(int component, int value) {
        Unit.componentData[component + 7] = value;
    }

    private static int getApproachTarget(int component) {
        return Unit.componentData[component + 8];
    }

    private static void setApproachTarget(int component, int value) {
        Unit.componentData[component + 8] = value;
    }

    private static int getSpanStart(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getSpanEnd(int component) {
        return Unit.componentData[component + 2];
    }

    private static void resetClimb(int component) {
        setClimbLastY(component, 0);
    }

    // Climb component: +1 range, +2 ledge y, +3 last y
    private static void updateClimb(Unit unit, int component) {
        int anchorId;
        if ((anchorId = listValue(listFirst(3))) == -1) {
            return;
        }
        Unit anchor = Unit.unitAt(anchorId);
        int attach;
        if ((attach = unit.findSlot(1)) == -1) {
            return;
        }
        int attachY = anchor.posY + getAnchorY(attach);
        int y = unit.posY;
        if (unit.findChild(50) == -1) {
            return;
        }
        unit.posX = anchor.posX;
        // x is snapped to the anchor before this check, so an out-of-range climb still leaves the
        // unit aligned with it.
        if (attachY - y > getClimbRange(component)) {
            sendEvent(unit.id, 251);
            return;
        }
        int anchorX = anchor.posX;
        int anchorTop;
        // Probing only runs when the anchor's top has more than one 4096 step of room above 0.
        int space = (anchorTop = anchor.posY - getBoundsHeight(anchor.findSlot(16))) - 4096;
        int landingY = -1;
        if (space > 0) {
            int range = getClimbRange(component);
            int reach = 4096;
            boolean last = false;
            // probe upwards in steps of 4096 until the range is reached
            while (!last) {
                if (reach == range) {
                    last = true;
                }
                int probeY;
                if ((probeY = anchorTop - reach) < 0) {
                    probeY = 0;
                }
                if (hitTest(anchorX, probeY, 512, 512, anchorTop)) {
                    landingY = hitY();
                    // A hit is rejected only when it lies more than 2048 below the unit's y and
                    // the recorded last y is greater than it. Otherwise it becomes the ledge.
                    if (landingY - unit.posY > 2048 && getClimbLastY(component) > landingY) {
                        landingY = -1;
                    } else {
                        setClimbLedge(component, landingY);
                    }
                    if (landingY != -1) {
                        break;
                    }
                }
                // The unit's y is not changed inside the loop, so this only records the y seen
                // before the next probe.
                setClimbLastY(component, unit.posY);
                if ((reach += 4096) >= range) {
                    reach = range;
                }
            }
        }
        if (landingY == -1) {
            return;
        }
        int ledge = getClimbLedge(component);
        // The unit's y is raised to the ledge only when smaller than it, and event 113 goes to the
        // handler only then.
        if (unit.posY < ledge) {
            unit.posY = ledge;
            sendToHandler(handlerIndex(unit.id), 113);
        }
    }

    private static int getClimbRange(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getClimbLedge(int component) {
        return Unit.componentData[component + 2];
    }

    private static void setClimbLedge(int component, int value) {
        Unit.componentData[component + 2] = value;
    }

    private static int getClimbLastY(int component) {
        return Unit.componentData[component + 3];
    }

    private static void setClimbLastY(int component, int value) {
        Unit.componentData[component + 3] = value;
    }

    private static void initGauge(int component) {
        // Timers start at 5000, which is 500%, so a new gauge is capped at 100% and already ready.
        setGaugeFirstPercent(component, 100);
        setGaugeSecondPercent(component, 100);
        setGaugeFirstTimer(component, 5000);
        setGaugeSecondTimer(component, 5000);
        setGaugeReady(component, 1);
    }

    // Gauge component: +1 value, +2 max, +3 lock time, +4 lock, +5/+6 percents,
    // +7 lock timer, +8/+9 fill timers, +10 extra, +11 ready
    private static void updateGauge(int component, int elapsed) {
        if (getGaugeLock(component) > 0) {
            setGaugeLockTimer(component, getGaugeLockTimer(component) + elapsed);
            if (getGaugeLockTimer(component) >= getGaugeLockTime(component)) {
                setGaugeLock(component, 0);
                setGaugeReady(component, 0);
            }
        }
        if (getGaugeReady(component) == 0) {
            if (getGaugeValue(component) < getGaugeMax(component)) {
                setGaugeFirstTimer(component, getGaugeFirstTimer(component) + elapsed);
                int percent = getGaugeFirstTimer(component) * 100 / 1000;
                setGaugeReady(component, percent >= 100 ? 1 : 0);
                setGaugeFirstPercent(component, cap(percent, 100));
            }
            // readiness is written from the first timer and then again from the second, so the
            // second timer decides the final value. 1000 units of elapsed time fill 100%; a timer
            // of 250 gives 25%.
            setGaugeSecondTimer(component, getGaugeSecondTimer(component) + elapsed);
            int percent = getGaugeSecondTimer(component) * 100 / 1000;
            setGaugeReady(component, percent >= 100 ? 1 : 0);
            setGaugeSecondPercent(component, cap(percent, 100));
        }
    }

    private static int getGaugeValue(int component) {
        return Unit.componentData[component + 1];
    }

    private static void setGaugeValue(int component, int value) {
        Unit.componentData[component + 1] = value;
    }

    private static int getGaugeMax(int component) {
        return Unit.componentData[component + 2];
    }

    private static int getGaugeLockTime(int component) {
        return Unit.componentData[component + 3];
    }

    private static int getGaugeLock(int component) {
        return Unit.componentData[component + 4];
    }

    private static void setGaugeLock(int component, int value) {
        Unit.componentData[component + 4] = value;
    }

    private static int getGaugeReady(int component) {
        return Unit.componentData[component + 11];
    }

    private static void setGaugeReady(int component, int value) {
        Unit.componentData[component + 11] = value;
    }

    private static void setGaugeFirstPercent(int component, int value) {
        Unit.componentData[component + 5] = value;
    }

    private static void setGaugeSecondPercent(int component, int value) {
        Unit.componentData[component + 6] = value;
    }

    private static int getGaugeLockTimer(int component) {
        return Unit.componentData[component + 7];
    }

    private static void setGaugeLockTimer(int component, int value) {
        Unit.componentData[component + 7] = value;
    }

    private static int getGaugeFirstTimer(int component) {
        return Unit.componentData[component + 8];
    }

    private static void setGaugeFirstTimer(int component, int value) {
        Unit.componentData[component + 8] = value;
    }

    private static int getGaugeSecondTimer(int component) {
        return Unit.componentData[component + 9];
    }

    private static void setGaugeSecondTimer(int component, int value) {
        Unit.componentData[component + 9] = value;
    }

    private static void setGaugeExtra(int component, int value) {
        Unit.componentData[component + 10] = value;
    }

    private static int getTickStart(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getTickEnd(int component) {
        return Unit.componentData[component + 3];
    }

    // Counter component: +1 limit, +2 value (-32767 restarts the count)
    private static void advanceCounter(Unit unit, int component) {
        int value;
        // -32767 restarts the count at 0 without sending an event.
        if ((value = getCounterValue(component)) == -32767) {
            setCounterValue(component, 0);
            return;
        }
        value++;
        setCounterValue(component, value);
        if (value >= getCounterLimit(component)) {
            sendEvent(unit.id, 277);
            return;
        }
        // Values 1 to 9 send events 268 to 276, and larger values stay at 276 until the limit is
        // reached, which sends 277 instead.
        sendEvent(unit.id, 267 + (value > 9 ? 9 : value));
    }

    private static void checkCounter(Unit unit, int component) {
        if (getCounterValue(component) >= getCounterLimit(component)) {
            unit.removeComponent(39);
        }
    }

    private static int getCounterLimit(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getCounterValue(int component) {
        return Unit.componentData[component + 2];
    }

    private static void setCounterValue(int component, int value) {
        Unit.componentData[component + 2] = value;
    }

    // Spreads the remaining amount over the remaining time and takes it from health.
    private static void applyDecay(Unit unit, int component, int elapsed, int kind) {
        int remaining = kind == 15 ? getDecayTime(component) : getAltDecayTime(component);
        int amount = kind == 15 ? getDecayAmount(component) : getAltDecayAmount(component);
        int health;
        if ((health = unit.findSlot(12)) != -1) {
            int current = getHealth(health);
            // Once time runs out the component is removed, and the whole stored amount is taken in
            // this final call.
            if (remaining <= 0) {
                unit.removeComponent(15);
            } else {
                int total = amount;
                // The remaining amount is spread evenly over the remaining time. For example 300
                // over 1000 with elapsed 100 takes 30 and leaves 270 over 900. Rounding loss is
                // carried forward because the leftover is total minus what was taken.
                amount = amount * elapsed / remaining;
                int timeLeft = remaining - elapsed;
                int amountLeft = total - amount;
                if (kind == 15) {
                    setDecayAmount(component, amountLeft);
                } else {
                    setAltDecayAmount(component, amountLeft);
                }
                if (kind == 15) {
                    setDecayTime(component, timeLeft);
                } else {
                    setAltDecayTime(component, timeLeft);
                }
            }
            setHealth(health, current - amount);
            reportHealth(unit, health, current);
        }
    }

    private static void applyResistance(Unit unit, int component) {
        // Execution continues after the removal, so armor still scales the stored amount.
        if (unit.findSlot(12) == -1) {
            unit.removeComponent(15);
        }
        int armor;
        if ((armor = unit.findSlot(13)) != -1) {
            int amount = getDecayAmount(component);
            // Resistance is a 10-bit fraction of the amount; 256 removes a quarter, so 400 becomes
            // 300.
            setDecayAmount(component, amount - (amount * getResistance(armor) >> 10));
        }
    }

    private static void tickDecay(Unit unit, int component, int elapsed) {
        applyDecay(unit, component, elapsed, 15);
    }

    private static int getDecayAmount(int component) {
        return Unit.componentData[component + 1];
    }

    private static void setDecayAmount(int component, int value) {
        Unit.componentData[component + 1] = value;
    }

    private static int getDecayTime(int component) {
        return Unit.componentData[component + 2];
    }

    private static void setDecayTime(int component, int value) {
        Unit.componentData[component + 2] = value;
    }

    // Like findNearest, but only units whose vertical extent overlaps this unit's.
    private static int findNearestInReach(Unit unit, int list, int excluded) {
        int listId = list;
        int first = listFirst(list);
        int end = listEnd();
        int x = unit.posX;
        int y = unit.posY;
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        int height = 0;
        int bounds;
        if ((bounds = unit.findSlot(16)) != -1) {
            height = getBoundsHeight(bounds);
        }
        for (int node = first; node != end; node = listNext(listId, node)) {
            int id;
            Unit other;
            int distance;
            if ((other = Unit.unitAt(id = listValue(node))) != unit && (distance = distanceBetween(x, y, other.posX, other.posY)) < best && id != excluded) {
                int otherY = other.posY;
                int otherHeight = 1024;
                int otherBounds;
                if ((otherBounds = other.findSlot(16)) != -1) {
                    otherHeight = getBoundsHeight(otherBounds);
                }
                // posY is the bottom of a unit's extent. A candidate passes when its bottom lies
                // inside this unit's span or this unit's bottom lies inside the candidate's. A
                // candidate without bounds is given height 1024, and this unit without bounds gets
                // height 0.
                if (otherY <= y && otherY >= y - height || y <= otherY && y >= otherY - otherHeight) {
                    best = distance;
                    nearest = id;
                }
            }
        }
        return nearest;
    }

    private static void resetChase(int component) {
        setChaseState(component, 0);
        // Target -1 with state 0 makes the first update with no candidate send 203 once.
        setChaseTarget(component, -1);
    }

    // Chase component: +1 list, +2 near range, +3 far range, +4 state, +5 current target
    private static void updateChase(Unit unit, int component, int elapsed) {
        // With no elapsed time the state is left untouched, so paused frames send no chase events.
        if (elapsed == 0) {
            return;
        }
        int target = findNearestInReach(unit, getChaseList(component), -1);
        int x = unit.posX;
        if (target != getChaseTarget(component)) {
            setChaseState(component, 0);
            setChaseTarget(component, target);
        }
        if (target == -1) {
            if (getChaseState(component) != 3) {
                setChaseState(component, 3);
                sendToHandler(handlerIndex(unit.id), 203);
            }
            return;
        }
        short id = unit.id;
        int otherX = Unit.unitAt(target).posX;
        int near = getChaseNear(component);
        int far = getChaseFar(component);
        // dx is mirrored so positive always means ahead. Unlike approach, only horizontal distance
        // is used, and it is compared to the ranges unsquared.
        int dx = otherX - x;
        if (unit.facingLeft) {
            dx = -dx;
        }
        int state = getChaseState(component);
        boolean changed = false;
        if (state != 1 && dx <= near && dx >= 0) {
            setChaseState(component, 1);
            changed = true;
            sendToHandler(handlerIndex(id), 126);
        }
        if (state != 3 && !changed && dx > far) {
            setChaseState(component, 3);
            changed = true;
            sendToHandler(handlerIndex(id), 203);
        }
        if (state != 4 && !changed && (dx < 0 && dx >= -near)) {
            setChaseState(component, 4);
            changed = true;
            sendToHandler(handlerIndex(id), 127);
        }
        if (state != 5 && !changed && dx < -far) {
            setChaseState(component, 5);
            changed = true;
            sendToHandler(handlerIndex(id), 204);
        }
        if (!changed && getChaseState(component) == 0) {
            setChaseState(component, 6);
        }
    }

    private static int getChaseList(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getChaseNear(int component) {
        return Unit.componentData[component + 2];
    }

    private static int getChaseFar(int component) {
        return Unit.componentData[component + 3];
    }

    private static int getChaseState(int component) {
        return Unit.componentData[component + 4];
    }

    private static void setChaseState(int component, int value) {
        Unit.componentData[component + 4] = value;
    }

    private static int getChaseTarget(int component) {
        return Unit.componentData[component + 5];
    }

    private static void setChaseTarget(int component, int value) {
        Unit.componentData[component + 5] = value;
    }

    private static boolean isOnScreen(Unit unit) {
        int width = 0;
        int height = 0;
        int x = unit.posX;
        int y = unit.posY;
        int bounds;
        if ((bounds = unit.findSlot(16)) != -1) {
            width = getBoundsWidth(bounds);
            height = getBoundsHeight(bounds);
        }
        // The rectangle is centred on x and rises from y. A unit without bounds is tested as a
        // zero-size rectangle at its position.
        return isRectVisible(x - (width >> 1), y - height, width, height);
    }

    private static void resetVisibility(int component) {
        setVisibilityState(component, 0);
    }

    // Visibility component: +2 enabled, +3 state (1/2 on screen, 3/4 off screen)
    private static void updateVisibility(Unit unit, int component) {
        if (getVisibilityEnabled(component) != 0) {
            int state = getVisibilityState(component);
            if (isOnScreen(unit)) {
                if (state == 2) {
                    setVisibilityState(component, 1);
                    return;
                }
                // Entering the screen sets state 2 and sends 131 once; the next visible frame
                // settles to 1 quietly. Leaving works the same way through 4 and then 3.
                if (state == 0 || state == 3 || state == 4) {
                    setVisibilityState(component, 2);
                    // A handler is attached first so that event 131 has a receiver.
                    if (handlerIndex(unit.id) == -1) {
                        attachHandler(unit);
                    }
                    sendEvent(unit.id, 131);
                    return;
                }
            } else {
                if (state == 4) {
                    setVisibilityState(component, 3);
                    return;
                }
                if (state == 0 || state == 1 || state == 2) {
                    setVisibilityState(component, 4);
                    sendEvent(unit.id, 208);
                }
            }
        }
    }

    private static int getVisibilityKind(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getVisibilityEnabled(int component) {
        return Unit.componentData[component + 2];
    }

    private static int getVisibilityState(int component) {
        return Unit.componentData[component + 3];
    }

    private static void setVisibilityState(int component, int value) {
        Unit.componentData[component + 3] = value;
    }

    // Gravity component: +1 acceleration, +2 fall speed limit
    private static void applyGravity(Unit unit, int component, int elapsed) {
        int motion;
        int dy = getDy(motion = unit.findSlot(3));
        short id = unit.id;
        int gravity;
        if ((gravity = getGravity(component)) == 0) {
            return;
        }
        // Acceleration is 10-bit fixed point; for example gravity 2048 over elapsed 512 adds 1024
        // to dy.
        int accel = gravity * elapsed >> 10;
        int fallLimit = getFallLimit(component);
        int newDy;
        if ((newDy = dy + accel) > fallLimit) {
            newDy = fallLimit;
        }
        int bounds;
        int width = getBoundsWidth(bounds = unit.findSlot(16));
        int height = getBoundsHeight(bounds);
        int x = unit.posX;
        int y;
        // The extra 1024 / tick rate makes the probe reach slightly past the moved position.
        int nextY = (y = unit.posY) + (newDy * elapsed >> 10) + 1024 / getTickRate();
        if (hitTest(x, y, width, height, nextY)) {
            unit.posY = hitY();
            // A unit already resting with zero dy is placed on the hit and left silent; only a
            // moving unit sends the three landing events.
            if (dy == 0) {
                return;
            }
            newDy = 0;
            sendEvent(id, 100);
            sendEvent(id, 90);
            sendEvent(id, 93);
        }
        setDy(motion, newDy);
        // Event 102 fires once, when the unit turns from rising or resting to falling.
        if (dy <= 0 && newDy > 0) {
            sendEvent(id, 102);
        }
        // Three quarters of the limit; for example a limit of 4096 gives 3072. Crossing it snaps
        // dy straight to the limit.
        int threshold = (fallLimit >> 1) + (fallLimit >> 2);
        if (dy < threshold && newDy >= threshold) {
            setDy(motion, fallLimit);
            sendEvent(id, 101);
        }
        if (dy < fallLimit && newDy >= fallLimit) {
            setDy(motion, fallLimit);
            sendEvent(id, 103);
        }
    }

    private static int getGravity(int component) {
        return Unit.componentData[component + 1];
    }

    private static int getFallLimit(int component) {
        return Unit.componentData[component + 2];
    }

    // Sends an event when health crosses one of the percentage bands.
    private static void reportHealth(Unit unit, int component, int previousHealth) {
        int health = getHealth(component);
        int maxHealth = getMaxHealth(component);
        short id = unit.id;
        if (health >= maxHealth) {
            setHealth(component, maxHealth);
            sendEvent(id, 123);
            return;
        }
        if (health <= 0) {
            setHealth(component, 0);
            sendEvent(id, 122);
            return;
        }
        // This division is only reached when 0 < health < maxHealth, because the clamps above
        // return first, so maxHealth of 0 never divides.
        int percent = health * 100 / maxHealth;
        int previousPercent = previousHealth * 100 / maxHealth;
        // Each band fires once on entry, from either direction, because the previous percent must
        // lie outside it. For example max 200 going from 160 to 140 is 80% to 70%, which sends
        // 120. Only the first matching band is reported per call.
        if (percent <= 90 && percent > 75 && (previousPercent > 90 || previousPercent <= 75)) {
            sendEvent(id, 121);
            return;
        }
        if (percent <= 75 && percent > 66 && (previousPercent > 75 || previousPercent <= 66)) {
            sendEvent(id, 120);
            return;
        }
        if (percent <= 66 && percent > 50 && (previousPercent > 66 || previousPercent <= 50)) {
            sendEvent(id, 119);
            return;
        }
        if (percent <= 50 && percent > 33 && (previousPercent > 50 || previousPercent <= 33)) {
            sendEvent(id, 118);
            return;
        }
        if (percent <= 33 && percent > 25 && (previousPercent > 33 || previousPercent <= 25)) {
            sendEvent(id, 117);
            return;
        }
        if (percent <= 25 && percent > 10 && (previousPercent > 25 || previousPercent <= 10)) {
            sendEvent(id, 116);
            return;
        }
        // The lowest band fires only when coming from above 10%, not from 0.
        if (percent <= 10 && percent > 0 && previousPercent > 10) {
            sendEvent(id, 115);
        }
    }
}
