import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * All state here is static. Each behaviour method reads its parameters from Unit.data starting at
 * offset i, and each reader adds its own fixed field offset, so two readers that share an offset
 * read the same word.
 */
public final class BattleEngine {
    public static boolean initialized;
    public static short[] scriptTable;
    public static short[] eventTable;
    public static short[] actionTable;
    public static short[] frameTable;
    public static short[] tileTable;
    public static short[] layerTable;
    public static short[] pathTable;
    public static short[] triggerTable;
    public static int scriptLength;
    public static short[] soundTable;
    public static byte[] scriptBytes;
    public static short[] textTable;
    public static short[] stateTable;
    public static int baseX = 0;
    public static int currentLevel;
    public static int maxHits = 16;
    public static int score;
    public static int lives;
    public static int timer;
    public static int frameCounter;
    public static int lastKey = -1;
    public static int[] slotValues = new int[8];
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static int worldWidth;
    public static int worldHeight;
    public static int stageIndex;
    public static Image backgroundImage;
    public static int menuIndex;
    public static GameView gameView;
    public static int stateCode;
    public static boolean soundEnabled = true;
    public static boolean loaded;
    public static String statusText;
    public static int playerId;
    public static Random random = new Random(System.currentTimeMillis());
    public static int selectedIndex;
    public static int scrollOffset;
    public static int comboCount;
    public static int targetX;
    public static int targetY;
    public static int delay;
    public static int levelLimit;
    public static byte[] levelData;
    public static boolean vibrationOn;
    public static int[] palette;
    public static short[] pathData;
    public static byte[] mapData;
    public static int anchorX;
    public static int anchorY;
    public static int anchorState;
    public static int hitCount;
    public static int speed = 2;
    public static boolean debugEnabled = false;
    public static int menuCursor;
    public static int difficulty = 1;
    public static Dialog dialog = new Dialog();
    public static int messageTimer;
    public static int messageId;
    public static int messageCount;
    private static int pendingEvent;
    public static boolean creditsShown = false;
    public static boolean idle = false;
    public static final int VELOCITY_X_TYPE = Unit.FIELD_SMALL;
    public static final int VELOCITY_Y_TYPE = Unit.FIELD_WIDE;
    public static final int VELOCITY_MIRROR_TYPE = Unit.FIELD_WIDE;
    public static final int OVERLAP_ARG_TYPE = Unit.FIELD_SMALL;
    public static final int OVERLAP_TARGET_TYPE = Unit.FIELD_SMALL;
    public static final int CHAIN_TYPE = Unit.FIELD_SMALL;
    public static final int STRIKE_ARG_TYPE = Unit.FIELD_SMALL;
    public static final int STRIKE_FLAG_TYPE = Unit.FIELD_FLAG;
    public static final int TARGET_INDEX_TYPE = Unit.FIELD_SMALL;
    public static final int TARGET_LINK_TYPE = Unit.FIELD_SMALL;
    public static final int DASH_ARG_TYPE = Unit.FIELD_SMALL;
    public static final int DASH_TARGET_TYPE = Unit.FIELD_SMALL;
    public static final int SLOT_BASE_TYPE = Unit.FIELD_SMALL;
    public static final int STAMINA_TYPE = Unit.FIELD_SMALL;
    public static final int STEER_TARGET_TYPE = Unit.FIELD_SMALL;
    public static final int STEER_AXIS_X_TYPE = Unit.FIELD_SMALL;
    public static final int STEER_AXIS_Y_TYPE = Unit.FIELD_SMALL;
    public static final int STEER_SPEED_TYPE = Unit.FIELD_WIDE;
    public static final int STEER_OFFSET_TYPE = Unit.FIELD_WIDE;
    public static final int STEER_MODE_TYPE = Unit.FIELD_SMALL;
    public static final int STEER_DIR_TYPE = Unit.FIELD_SMALL;
    public static final int AIM_TARGET_TYPE = Unit.FIELD_REF;

    // Turns the unit and the unit it overlaps towards each other.
    private static void resolveOverlap(Unit le, int i) {
        // The partner id lives at i + 2.
        int overlap = readSlotNext2(i);
        // Flag 24 is cleared before the early returns, so it is dropped even when there is no
        // partner or the partner is no longer found.
        le.clearFlag(24);
        if (overlap == -1) {
            return;
        }
        if (findIndex(overlap) == -1) {
            return;
        }
        Unit other = Unit.get(overlap);
        boolean leFlipped = le.flipped;
        boolean otherFlipped = other.flipped;
        int leX = le.x;
        int otherX = other.x;
        int leY = le.y;
        int otherY = other.y;
        int leBoundType;
        int otherBoundType;
        // Symbols 94 and 95 go out as a pair, chosen by both flipped states and by which side the
        // partner stands on. When leX equals otherX, "other is right of le" is false in every
        // branch.
        if (leFlipped) {
            if (!otherFlipped) {
                if (0 < otherX - leX) {
                    leBoundType = 94;
                    otherBoundType = 94;
                } else {
                    leBoundType = 95;
                    otherBoundType = 95;
                }
            } else if (0 >= otherX - leX) {
                leBoundType = 95;
                otherBoundType = 94;
            } else {
                leBoundType = 94;
                otherBoundType = 95;
            }
        } else if (otherFlipped) {
            if (leX < otherX) {
                leBoundType = 95;
                otherBoundType = 95;
            } else {
                leBoundType = 94;
                otherBoundType = 94;
            }
        } else if (leX < otherX) {
            leBoundType = 95;
            otherBoundType = 94;
        } else {
            leBoundType = 94;
            otherBoundType = 95;
        }
        int ae;
        // The height symbol is only considered when this unit has a component 16.
        if ((ae = le.getComponent(16)) != -1) {
            int leWidth = getX(ae);
            int otherBounds = other.getComponent(16);
            int otherH = 0;
            if (otherBounds != -1) {
                otherH = getY(otherBounds);
            }
            // The partner must stand within half of this unit's width on either side, inclusive.
            // With leX = 100 and a width of 40, otherX must lie in 80..120.
            if (otherX >= leX - (leWidth >> 1) && otherX <= leX + (leWidth >> 1)) {
                // The partner's mid height is its y minus half its height, treated as 0 when it
                // has no component 16. If that is below leY, 330 is applied, otherwise 329.
                applySymbol(overlap, otherY - (otherH >> 1) < leY ? 330 : 329);
            }
        }
        // At equal x both units get 248, because neither strict comparison holds.
        int lflip = otherX < leX ? 247 : 248;
        int oflip = leX < otherX ? 247 : 248;
        applySymbol(le.id, leBoundType);
        applySymbol(le.id, lflip);
        applySymbol(overlap, otherBoundType);
        applySymbol(overlap, oflip);
    }

    private static int readSlotNext(int i) {
        return Unit.data[i + 1];
    }

    private static int readSlotNext2(int i) {
        return Unit.data[i + 2];
    }

    private static void writeSlotNext2(int i, int value) {
        Unit.data[i + 2] = value;
    }

    // Turns the unit and every unit of the chained slot towards each other.
    private static void resolveChain(Unit le, int i) {
        // The chain slot is read at i + 1, not i + 2 as in resolveOverlap, and flag 26 is cleared
        // even when the chain is -1.
        int chain = readSlotChain(i);
        le.clearFlag(26);
        if (chain == -1) {
            return;
        }
        int a = findBySlot(chain);
        int b = noneIndex();
        // This runs the same pairing as resolveOverlap once for every node linked to the chain
        // slot, so this unit receives one pair of symbols per partner.
        for (int node = a; node != b; node = nextMatch(chain, node)) {
            int otherId;
            Unit other = Unit.get(otherId = getLinkTarget(node));
            boolean leFlipped = le.flipped;
            boolean otherFlipped = other.flipped;
            int leX = le.x;
            int otherX = other.x;
            int leY = le.y;
            int otherY = other.y;
            int btLe;
            int btOther;
            if (leFlipped) {
                if (!otherFlipped) {
                    if (0 < otherX - leX) {
                        btLe = 94;
                        btOther = 94;
                    } else {
                        btLe = 95;
                        btOther = 95;
                    }
                } else if (0 >= otherX - leX) {
                    btLe = 95;
                    btOther = 94;
                } else {
                    btLe = 94;
                    btOther = 95;
                }
            } else if (otherFlipped) {
                if (leX < otherX) {
                    btLe = 95;
                    btOther = 95;
                } else {
                    btLe = 94;
                    btOther = 94;
                }
            } else if (leX < otherX) {
                btLe = 95;
                btOther = 94;
            } else {
                btLe = 94;
                btOther = 95;
            }
            int ae;
            if ((ae = le.getComponent(16)) != -1) {
                int leWidth = getX(ae);
                int otherBounds = other.getComponent(16);
                int otherH = 0;
                if (otherBounds != -1) {
                    otherH = getY(otherBounds);
                }
                if (otherX >= leX - (leWidth >> 1) && otherX <= leX + (leWidth >> 1)) {
                    applySymbol(otherId, otherY - (otherH >> 1) < leY ? 330 : 329);
                }
            }
            int lflip = otherX < leX ? 247 : 248;
            int oflip = leX < otherX ? 247 : 248;
            applySymbol(le.id, btLe);
            applySymbol(le.id, lflip);
            applySymbol(otherId, btOther);
            applySymbol(otherId, oflip);
        }
    }

    private static int readSlotChain(int i) {
        return Unit.data[i + 1];
    }

    private static void applyStrikeLeft(Unit le, int i) {
        int ae;
        // Attachment 48 takes priority over 53, and only one of them is applied. Orientation is 2
        // when flipped, otherwise 0, and the boolean is true only when the stored flag is exactly
        // 1.
        if ((ae = le.getAttachment(48)) != -1) {
            int a = getLabelHandle(ae);
            setSlotFlag(a, readStrikeArg(i), !le.flipped ? 0 : 2, readStrikeFlag(i) == 1);
            return;
        }
        if ((ae = le.getAttachment(53)) != -1) {
            int a = getLabelFlags(ae);
            setSlotFlag(a, readStrikeArg(i), !le.flipped ? 0 : 2, readStrikeFlag(i) == 1);
        }
    }

    private static void applyStrikeRecover(Unit le, int i) {
        int ae = le.getAttachment(48);
        int a = -1;
        if (ae != -1) {
            a = getLabelHandle(ae);
        } else {
            int alt;
            if ((alt = le.getAttachment(53)) != -1) {
                a = getLabelFlags(alt);
            }
        }
        // Flag 8 and symbol 87 are set only once the slot reports ready. While it is not ready,
        // flag 8 keeps its earlier value. It is cleared only when neither attachment exists.
        if (a != -1) {
            setOrientation(a, !le.flipped ? 0 : 2);
            setFacing(a, i);
            if (isSlotReady(a)) {
                le.setFlag(8);
                applySymbol(le.id, 87);
            }
            return;
        }
        le.clearFlag(8);
    }

    private static int readStrikeArg(int i) {
        return Unit.data[i + 1];
    }

    private static int readStrikeFlag(int i) {
        return Unit.data[i + 2];
    }

    // Sweeps the unit's hit box against the units of the target slot and marks those hit within skipCount steps.
    private static void scanTargets(Unit le, int i, int skipCount) {
        boolean shouldEnd = false;
        int ae;
        // The scan needs attachment 48. Without it, or with a target index outside
        // 0..getSpriteCount()-1, nothing is written or marked.
        if ((ae = le.getAttachment(48)) != -1) {
            int a = getLabelHandle(ae);
            int scanX = le.x;
            int scanY = le.y;
            int speedX = 0;
            int speedY = 0;
            int motion;
            if ((motion = le.getComponent(3)) != -1) {
                speedX = readVelocityX(motion);
                speedY = readVelocityY(motion);
                int dir = readVelocityMirror(motion);
                // The x speed is negated only when the unit is flipped and its velocity mirror
                // field is 1. The same rule is applied to each target below.
                if (le.flipped && dir == 1) {
                    speedX = -speedX;
                }
            }
            int targetIdx;
            if ((targetIdx = readTargetIndex(i)) >= 0 && targetIdx < getSpriteCount()) {
                int targetNode = findBySlot(targetIdx);
                int tail = noneIndex();
                // The recorded link is reset before the sweep, so it ends up holding the first
                // unit hit in this pass, or -1 if none was hit.
                writeTargetLink(i, -1);
                for (int node = targetNode; node != tail; node = nextMatch(targetIdx, node)) {
                    int prevId;
                    Unit curr;
                    int bounds;
                    // The scan skips the scanning unit itself, any unit with a component 19, and
                    // any unit without bounds or with a zero or negative width or height.
                    if ((curr = Unit.get(prevId = getLinkTarget(node))) != le && curr.getComponent(19) == -1
                            && (bounds = curr.getComponent(16)) != -1) {
                        int w = getX(bounds);
                        int h = getY(bounds);
                        if (w > 0 && h > 0) {
                            int currX = curr.x;
                            int currY = curr.y;
                            int dx = currX - scanX;
                            int dy = currY - scanY;
                            int szX2 = getSlotMaxX(a);
                            int szY2 = getSlotMaxY(a);
                            // A slot extent of zero or less ends the whole loop, not just this
                            // target, because the extent does not depend on the target.
                            if (szX2 <= 0 || szY2 <= 0) {
                                break;
                            }
                            int szX1 = getSlotMinX(a);
                            int szY1 = getSlotMinY(a);
                            int tileX1 = pixelsToTiles(szX1);
                            int tileY1 = pixelsToTiles(szY1);
                            int tileX2 = pixelsToTiles(szX2);
                            int tileY2 = pixelsToTiles(szY2);
                            // The target box is taken relative to the scanner and anchored at its
                            // bottom centre. A target at (130, 200) seen from (100, 200) with w =
                            // 20 and h = 30 gives a box corner at (20, -30).
                            int targetX = dx - (w >> 1);
                            int targetY = dy - h;
                            int targetSpeedX = 0;
                            int targetSpeedY = 0;
                            int targetMotion;
                            if ((targetMotion = curr.getComponent(3)) != -1) {
                                targetSpeedX = readVelocityX(targetMotion);
                                targetSpeedY = readVelocityY(targetMotion);
                                int dir = readVelocityMirror(targetMotion);
                                if (curr.flipped && dir == 1) {
                                    targetSpeedX = -targetSpeedX;
                                }
                            }
                            int sType;
                            if ((sType = sweepRects(targetX, targetY, w, h, tileX1, tileY1, tileX2, tileY2,
                                    speedX, speedY, targetSpeedX, targetSpeedY)) >= 0 && sType <= skipCount) {
                                int soundId = 93;
                                int anchor;
                                if ((anchor = curr.getComponent(18)) != -1) {
                                    setAnchorX(anchor, currX);
                                    // The anchor keeps the target's own x but takes the scanner's
                                    // y plus the top of the slot extent in tiles.
                                    setAnchorY(anchor, scanY + tileY1);
                                }
                                if (readTargetLink(i) == -1) {
                                    writeTargetLink(i, prevId);
                                }
                                int link;
                                // When the scanner has a component 53, the hit id is written into
                                // that component at offset + 2 and the scan stops. In that case
                                // this hit sends no symbols and does not set shouldEnd.
                                if ((link = le.getComponent(53)) != -1) {
                                    writeTargetIndex(link, prevId);
                                    break;
                                }
                                // A sweep result of 0 selects symbol 92 instead of 93.
                                if (sType == 0) {
                                    soundId = 92;
                                }
                                applySymbol(prevId, 212);
                                applySymbol(prevId, soundId);
                                shouldEnd = true;
                            }
                        }
                    }
                }
                // Flag 7 and symbol 211 are sent once per scan, no matter how many targets were
                // hit.
                if (shouldEnd) {
                    le.setFlag(7);
                    applySymbol(le.id, 211);
                }
                return;
            }
        }
    }

    private static int readTargetIndex(int i) {
        return Unit.data[i + 1];
    }

    private static int readTargetLink(int i) {
        return Unit.data[i + 2];
    }

    private static void writeTargetLink(int i, int value) {
        Unit.data[i + 2] = value;
    }

    private static void applyDashStrike(Unit le, int i) {
        int ae;
        if ((ae = le.getAttachment(47)) == -1) {
            return;
        }
        int a;
        // Dash strikes always use orientation 0 and a false flag, whichever way the unit faces.
        setSlotFlag(a = getPairHandleB(ae), readDashTarget(i), 0, false);
    }

    private static void applyDashRecover(Unit le, int i) {
        int ae = le.getAttachment(47);
        int a = getPairHandleB(ae);
        setFacing(a, i);
        if (isSlotReady(a)) {
            // Flag 30 is only ever set here, never cleared.
            le.setFlag(30);
        }
    }

    private static int readDashArg(int i) {
        return Unit.data[i + 1];
    }

    private static int readDashTarget(int i) {
        return Unit.data[i + 2];
    }

    private static void applyGuard(Unit le, int i) {
        int ae;
        if ((ae = le.getAttachment(50)) == -1) {
            return;
        }
        int a = getScrollHandle(ae);
        setFacing(a, i);
    }

    private static void writeTargetIndex(int i, int value) {
        Unit.data[i + 2] = value;
    }

    private static int readSlotBase(int i) {
        return Unit.data[i];
    }

    private static void reduceStamina(Unit le, int i, int entry) {
        // The stored stamina may go negative. Every later call made while it is at or below zero
        // clears flag 9 and applies symbol 222 again.
        int energy = readStamina(i) - entry;
        writeStamina(i, energy);
        if (energy <= 0) {
            le.clearFlag(9);
            applySymbol(le.id, 222);
        }
    }

    private static int readStamina(int i) {
        return Unit.data[i + 1];
    }

    private static void writeStamina(int i, int value) {
        Unit.data[i + 1] = value;
    }

    private static void markSlotTwo(int i) {
        // A steer direction of 2 marks the unit as not steering, and steerActor does not count it
        // among its group's steering units.
        writeSteerDir(i, 2);
    }

    // Moves the unit towards a point beside its target, unless two units of its group are already steering.
    private static void steerActor(Unit le, int i) {
        short currOpp;
        int c = findBySlot(currOpp = le.group);
        int b = noneIndex();
        int d = 0;
        int a = 1;
        // This counts the other group members that hold a component 25 with a direction other than
        // 2, and keeps the last such direction in a.
        for (int node = c; node != b; node = nextMatch(currOpp, node)) {
            Unit lc;
            int steer;
            if ((lc = Unit.get(getLinkTarget(node))) != le && (steer = lc.getComponent(25)) != -1
                    && readSteerDir(steer) != 2) {
                d++;
                a = readSteerDir(steer);
            }
        }
        // At most two units of a group steer at once. A third returns here without touching its
        // motion.
        if (d >= 2) {
            return;
        }
        int len;
        if ((len = findNearestTarget(le, readSteerTarget(i), -1)) == -1) {
            return;
        }
        int ae;
        if ((ae = le.getComponent(16)) == -1) {
            return;
        }
        int leCy = getY(ae);
        Unit tr;
        int trBounds;
        if ((trBounds = (tr = Unit.get(len)).getComponent(16)) == -1) {
            return;
        }
        // The target y is shifted by the difference between the two bound heights, so the unit
        // aims at a point matching its own height.
        int cyoff = leCy - getY(trBounds);
        int xa = le.x;
        int ya = le.y;
        int xb = tr.x;
        int yb = tr.y + cyoff;
        boolean e = xa > xb;
        // The first steering unit takes the side it already stands on. The second takes the side
        // opposite to the other unit's direction.
        if (d == 0) {
            writeSteerDir(i, e ? 0 : 1);
        } else {
            writeSteerDir(i, a == 1 ? 0 : 1);
        }
        int motion;
        if ((motion = le.getComponent(3)) == -1) {
            return;
        }
        // A unit facing away from its target stops when the steer mode is 0. Any other mode turns
        // it to face the target instead.
        if (e && !le.flipped || !e && le.flipped) {
            if (readSteerMode(i) == 0) {
                setDx(motion, 0);
                setDy(motion, 0);
                return;
            }
            le.flipped = e;
        }
        int cofs = readSteerOffset(i);
        int tx;
        // Direction 1 approaches on the target's left, at target x minus the offset. Any other
        // direction approaches on the right.
        if (readSteerDir(i) == 1) {
            tx = xb - cofs;
        } else {
            tx = xb + cofs;
        }
        int d2;
        // Within a distance value of 64 the unit halts. This also keeps the divisor below from
        // being zero.
        if ((d2 = distanceBetween(tx, yb, xa, ya)) <= 64) {
            setStateField(motion, 0);
            setDx(motion, 0);
            setDy(motion, 0);
            return;
        }
        // Shifting d2 left by 10 multiplies it by 1024, so its root is 32 times the root of d2.
        // For example, d2 = 100 gives a divisor of 320. A d2 above about two million overflows the
        // shift.
        int dxx = (tx - xa) * readSteerSpeed(i) / sqrt(d2 << 10);
        int dyy = (yb - ya) * readSteerSpeed(i) / sqrt(d2 << 10);
        // The axis switches zero a component after scaling. The other component is not rescaled to
        // make up for it.
        if (readSteerAxisX(i) == 0) {
            dxx = 0;
        }
        if (readSteerAxisY(i) == 0) {
            dyy = 0;
        }
        setStateField(motion, 0);
        setDx(motion, dxx);
        setDy(motion, dyy);
    }

    private static int readSteerTarget(int i) {
        return Unit.data[i + 1];
    }

    private static int readSteerAxisX(int i) {
        return Unit.data[i + 2];
    }

    private static int readSteerAxisY(int i) {
        return Unit.data[i + 3];
    }

    private static int readSteerSpeed(int i) {
        return Unit.data[i + 4];
    }

    private static int readSteerOffset(int i) {
        return Unit.data[i + 5];
    }

    private static int readSteerMode(int i) {
        return Unit.data[i + 6];
    }

    private static int readSteerDir(int i) {
        return Unit.data[i + 7];
    }

    private static void writeSteerDir(int i, int value) {
        Unit.data[i + 7] = value;
    }

    private static void refreshAim(int i) {
        if (isFinished()) {
            // The aim is refreshed only while isFinished() holds.
            writeAimTarget(i, seekSequence(readAimTarget(i)));
        }
    }

    private static void applyIdleCheck(Unit le, int i) {
        if (!isSfxOn()) {
            le.clearFlag(38);
        }
    }

    private static int readAimTarget(int i) {
        return Unit.data[i + 2];
    }

    private static void writeAimTarget(int i, int value) {
        Unit.data[i + 3] = value;
    }

    private static void spreadTiles(int i, int cr) {
        int a = findBySlot(cr);
        int b = noneIndex();
        int c = a;
        // The outer cursor advances only when the send left the node's link target unchanged or
        // set it to -1.
        while (c != b) {
            // Repeats on the same node while sending changed its link target.
            while (true) {
                int lastPos = getLinkTarget(c);
                if (isLinkedTo(getNodeGroup(c), cr)) {
                    // Slot event ids are sent offset by 85. The same offset is used by the other
                    // effects that send a symbol from an argument.
                    sendToNode(c, i + 85);
                }
                int currPos = getLinkTarget(c);
                if (lastPos == currPos || currPos == -1) {
                    c = nextMatch(cr, c);
                    break;
                }
            }
        }
    }

    private static void applyTileEffect(int i, short[] args) {
        short ct = args[i];
        i++;
        spreadTiles(ct, args[i]);
    }

    private static void applyAreaEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        i++;
        short cr;
        int target = findBySlot(cr = args[i]);
        int tail = noneIndex();
        for (int node = target; node != tail; node = nextMatch(cr, node)) {
            int ae;
            // Only units whose component 1 names this unit as owner receive the event.
            if ((ae = Unit.get(getLinkTarget(node)).getComponent(1)) != -1 && readOwnerId(ae) == le.id) {
                sendToNode(node, ct + 85);
            }
        }
    }

    private static void applyOwnerEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        int ae;
        int owner;
        // Only an owner id of zero or more receives the symbol.
        if ((ae = le.getComponent(1)) != -1 && (owner = readOwnerId(ae)) >= 0) {
            applySymbol(owner, ct + 85);
        }
    }

    private static void toggleFacing(Unit le) {
        le.flipped = !le.flipped;
    }

    // Picks the next state by a roll out of 1024 against three cumulative chances.
    private static void applyRandomEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        i++;
        short co = args[i];
        i++;
        short cc = args[i];
        i++;
        short cn = args[i];
        i++;
        short cs = args[i];
        i++;
        short cu = args[i];
        i++;
        short cn2 = args[i];
        // The roll is matched against cumulative bands. With ct, co and cc each 256, rolls 0..255
        // pick cn, 256..511 pick cs, 512..767 pick cu, and any higher roll picks cn2.
        int roll = rand(0, 1024);
        short aa = cn2;
        if (roll < ct) {
            aa = cn;
        } else {
            int sum = ct + co;
            if (roll < sum) {
                aa = cs;
            } else if (roll < sum + cc) {
                aa = cu;
            }
        }
        int ae;
        // The slot's children are cleared and the slot is prepended before the next state is set.
        // It is then relinked so the new state takes effect.
        clearChildren(ae = findIndex(le.id));
        prependSlot(ae);
        setNext(ae, aa);
        relinkSlot(ae);
    }

    private static void applySimpleEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        int ae;
        if ((ae = findIndex(le.id)) != -1) {
            clearChildren(ae);
            prependSlot(ae);
            setNext(ae, ct);
            relinkSlot(ae);
        }
    }

    private static void applyCheckEffect(Unit sc) {
        int ae;
        if ((ae = sc.getComponent(40)) == -1) {
            return;
        }
        // Symbol 326 fires on every call once the delay has reached the maximum level, not only on
        // the call that crosses it.
        if (getDelay(ae) >= getMaxLevel(ae)) {
            applySymbol(sc.id, 326);
        }
    }

    private static void clearActor(Unit le) {
        le.resetState();
    }

    private static void restoreActor(Unit le) {
        le.restoreState();
    }

    private static void applyLengthEffect(Unit le, int i, short[] args) {
        le.clearFlag(args[i]);
    }

    private static void applyTimedEffect(Unit le, int i, short[] args) {
        le.setMode(args[i]);
    }

    private static void applyFlagEffect(int i, short[] args) {
        short ct;
        setCurrentNode(ct = args[i]);
    }

    private static void applyTintEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        applySymbol(le.id, ct + 85);
    }

    private static void applyPairEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        i++;
        short ch = args[i];
        if (le.getComponent(34) != -1) {
            sendEvent(ct, ch);
        }
    }

    private static void applyWaitEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        i++;
        short ch = args[i];
        i++;
        short cl = args[i];
        i++;
        short ce = args[i];
        i++;
        short cs = args[i];
        i++;
        short it = args[i];
        i++;
        // The projectile is configured on every call, before the choice between creating and
        // cancelling, and the seven arguments are read in order.
        configureProjectile(cs, it, args[i]);
        if (le.getComponent(34) != -1) {
            createProjectileEx(ct, ch, cl, ce);
            return;
        }
        cancelProjectile();
    }

    private static void advanceStage() {
        setStage(getStage() + 1);
        setCurrentNode(3);
    }

    private static void applyLinkEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        i++;
        short co = args[i];
        linkActor(le.id, ct, co);
    }

    private static void applyCountEffect(Unit le, int i, short[] args) {
        le.setFlag(args[i]);
    }

    private static void setActorFlags(int i, short[] args) {
        short ct = args[i];
        i++;
        short clearMap = args[i];
        i++;
        short setCollision = args[i];
        int z = Unit.count();
        for (int slot = 0; slot < z; slot++) {
            Unit le;
            short group;
            // Units with group -1 are never touched. Only an argument of exactly 1 hides a unit or
            // turns off its collision, and any other value leaves that property unchanged.
            if ((group = (le = Unit.get(slot)).group) != -1 && isLinkedTo(group, ct)) {
                if (clearMap == 1) {
                    le.visible = false;
                }
                if (setCollision == 1) {
                    le.collidable = false;
                }
            }
        }
    }

    private static void applyRetryEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        int ae;
        if ((ae = findIndex(le.id)) != -1) {
            clearChildren(ae);
            prependSlot(ae);
            // If the pop finds nothing, the slot is finished and is not relinked. Otherwise it is
            // relinked only when ct is non-zero.
            if (popSlot(ae) == -1) {
                finishSlot(ae);
                return;
            }
            if (ct != 0) {
                relinkSlot(ae);
            }
        }
    }

    private static void applyHoldEffect(Unit le, int i, short[] args) {
        short ct = args[i];
        int ae;
        if ((ae = findIndex(le.id)) != -1) {
            clearChildren(ae);
            insertSlot(ae, ct);
            relinkSlot(ae);
        }
    }

    private static void applyReleaseEffect(Unit le, int i, short[] args) {
        le.playAction(args[i]);
    }

    private static void restoreActorFlags(int i, short[] args) {
        short ct = args[i];
        i++;
        short setMap = args[i];
        i++;
        short setCollision = args[i];
        int z = Unit.count();
        for (int slot = 0; slot < z; slot++) {
            Unit le;
            short group;
            // This mirrors setActorFlags: an argument of exactly 1 shows the unit or turns its
            // collision back on.
            if ((group = (le = Unit.get(slot)).group) != -1 && isLinkedTo(group, ct)) {
                if (setMap == 1) {
                    le.visible = true;
                }
                if (setCollision == 1) {
                    le.collidable = true;
                }
            }
        }
    }

    private static void applyFacingEffect(Unit le, int i, short[] args) {
        // Only -1 flips the unit. Every other value, including 1, leaves it unflipped.
        le.flipped = args[i] == -1;
    }
}
