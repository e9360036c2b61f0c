import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BattleEngine {
    public static boolean running;
    public static short[] slotTable;
    public static short[] linkTable;
    // Draw order in the first entries, draw levels from index 65 on.
    public static byte[] attributes;
    public static int count;
    public static short[] unitNode;
    public static short[] classClaims;
    public static int stageOutcome;
    public static short[] nextLink;
    public static short[] firstState;
    public static short[] firstHandler;
    public static short[] handlerEvent;
    public static short[] firstOp;
    public static short[] opKind;
    public static short[] opArgStart;
    public static short[] opArgs;
    public static int frameKeysDown;
    public static short[] poolStarts;
    public static int poolSize;
    public static byte[] kindSizes;
    public static short[] cooldownTable;
    public static short[] carriedTime;
    public static byte[] paceStates;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileSize = 16;
    public static int frameCounter = 0;
    public static int tickCount = 0;
    public static int stepCount = 0;
    public static int waitCount = 0;
    public static int[] pendingIds = new int[8];
    public static int[] pendingValues = new int[8];
    public static Image bufferImage;
    public static boolean paused = false;
    public static boolean visible = true;
    public static boolean enabled = true;
    public static boolean redraw;
    private static long lastTime;
    public static String titleText;
    public static String messageText;
    public static String dialogText;
    public static String infoText;
    public static String hintText;
    public static int keysDown;
    public static int keyPresses;
    public static int keyReleases;
    public static boolean skipCache;
    public static int pendingAction;
    public static final int SLOT_23_GROUP = Unit.GROUP_FIFTH;
    public static final int SLOT_41_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_31_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_13_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_4_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_2_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_32_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_1_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_21_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_27_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_40_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_39_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_15_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_10_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_22_GROUP = Unit.GROUP_FOURTH;
    public static final int SLOT_6_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_17_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_19_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_42_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_11_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_0_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_35_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_34_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_3_GROUP = Unit.GROUP_THIRD;
    public static final int SLOT_36_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_43_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_37_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_29_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_20_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_14_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_33_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_24_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_26_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_8_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_7_GROUP = Unit.GROUP_SECOND;
    public static final int SLOT_30_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_28_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_5_GROUP = Unit.GROUP_FIFTH;
    public static final int SLOT_9_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_25_GROUP = Unit.GROUP_DEFAULT;
    public static final int SLOT_38_GROUP = Unit.GROUP_DEFAULT;

    /**
     * Tries the cached slot first and accepts it only if it still links back to idx; otherwise
     * scans every node.
     */
    public static int findIndex(int idx) {
        if (idx == -1) return -1;
        short slot = unitNode[idx];
        if (slot == -1) return -1;
        if (idx == getLinkTarget(slot)) return slot;
        int max = count;
        for (int i = 0; i < max; i++) {
            if (getLinkTarget(i) == idx) return i;
        }
        return -1;
    }

    // Node table entries are 16 shorts wide. No node (-1) links to no unit (-1).
    private static int getLinkTarget(int idx) {
        if (idx == -1) return -1;
        return slotTable[(idx << 4) + 1];
    }

    private static int getLinkOwner(int idx) {
        return slotTable[(idx << 4) + 0];
    }

    private static int findBySlot(int slot) {
        if (slot == -1) return -1;
        // A nonnegative claim value is a single claimant and is resolved directly. Negative values (no
        // claim or several) fall back to scanning the first count entries.
        short first = classClaims[slot];
        if (first >= 0) return findIndex(first);
        for (int i = 0; i < count; i++) {
            if (isLinkedTo(getLinkOwner(i), slot)) return i;
        }
        return -1;
    }

    private static int noneIndex() {
        return -1;
    }

    private static int nextMatch(int target, int from) {
        // Returns -1 when the class's single claimant is the link target at from; otherwise searches past
        // from.
        if (classClaims[target] == getLinkTarget(from)) return -1;
        return findNextMatch(target, from);
    }

    private static void refreshAll(int phase) {
        try {
            boolean refresh = stageOutcome == -1 ? true : changeState(stageOutcome);
            if (refresh) {
                for (int u = 0; u < Unit.count(); u++) {
                    Unit unit = Unit.get(u);
                    // An exception in one unit's update is swallowed so the remaining units still
                    // update.
                    try {
                        unit.updateFor(phase);
                    } catch (Exception e) {
                    }
                }
            }
            int maxLevel = 0;
            int n = 0;
            while (n < count) {
                // Levels live at 65 + n and the order at n, so count must not exceed 65 or the two
                // halves overlap.
                int drawLevelIndex = 65 + n;
                int target = getLinkTarget(n);
                int visibility = -1;
                int drawLevel = 100;
                if (target != -1) {
                    Unit peer = Unit.get(target);
                    visibility = peer.findSlot(22);
                }
                // An entry with no target, or whose unit reports -1 for attribute 22, gets level
                // 100.
                if (visibility != -1) drawLevel = getVisibilityKind(visibility);
                if (maxLevel < drawLevel) maxLevel = drawLevel;
                attributes[drawLevelIndex] = (byte) drawLevel;
                n++;
            }
            int writeIdx = 0;
            int threshold = maxLevel;
            // Sorts by level, highest first. Each pass appends every entry whose level equals
            // threshold, in ascending index order, and finds the next lower level. It stops once
            // no lower level exists. Levels [5, 100, 5, 2] give the order 1, 0, 2, 3.
            while (threshold > -100) {
                byte next = -100;
                int entry = 0;
                while (entry < count) {
                    byte entryLevel = attributes[65 + entry];
                    if (entryLevel == threshold) {
                        attributes[writeIdx] = (byte) entry;
                        writeIdx++;
                    }
                    if (entryLevel < threshold && next < entryLevel) next = entryLevel;
                    entry++;
                }
                threshold = next;
            }
            // Pacing states are cleared only on passes that also ran the unit updates.
            if (refresh) resetPacing();
        } catch (Exception e) {
        }
    }

    private static void drawRange(Graphics g, int minLevel, int maxLevel) {
        boolean sorted = stageOutcome == -1 ? true : isDisabled();
        if (sorted) {
            int n = 0;
            while (n < count) {
                // Walks the order refreshAll wrote and draws entries whose level lies in
                // [minLevel, maxLevel], both ends inclusive. The result depends on that order
                // being current.
                byte node = attributes[n];
                byte drawLevel = attributes[65 + node];
                int target;
                if (drawLevel >= minLevel && drawLevel <= maxLevel && (target = getLinkTarget(node)) != -1) {
                    Unit.get(target).draw(g);
                }
                n++;
            }
            return;
        }
        resetClip(g);
        drawLayer(g, 0);
    }

    private static int getChildCount(int idx) {
        return slotTable[(idx << 4) + 2];
    }

    private static void setChildCount(int idx, int val) {
        slotTable[(idx << 4) + 2] = (short) val;
    }

    private static void clearChildren(int node) {
        // Runs one exit-and-pop round per child counted at offset 2, then zeroes that count.
        for (int child = getChildCount(node); child > 0; child--) {
            exitState(node);
            popSlot(node);
        }
        setChildCount(node, 0);
    }

    private static void setNext(int node, int state) {
        // Applies threadThrough until it returns its argument unchanged, then stores that fixed
        // point as the head at offset 3.
        int slot = state, prev;
        do {
            prev = slot;
        } while ((slot = threadThrough(node, prev)) != prev);
        slotTable[(node << 4) + 3] = (short) slot;
    }

    private static void exitState(int idx) {
        int slot = getHeadOf(idx);
        while (true) {
            // The last slot is processed before the walk ends, which happens when nextInChain
            // returns the slot it was given.
            processSlot(idx, slot, 86);
            int next;
            if ((next = nextInChain(idx, slot)) == slot) {
                return;
            }
            slot = next;
        }
    }

    private static void enterState(int idx) {
        triggerSlot(idx, getHeadOf(idx), 85);
    }

    private static int getHeadOf(int idx) {
        return slotTable[(idx << 4) + 3];
    }

    private static void insertSlot(int idx, int slot) {
        // Resolves the slot the same way as setNext before pushing it.
        int target = slot, prev;
        do {
            prev = target;
        } while ((target = threadThrough(idx, prev)) != prev);
        // The stack occupies offsets 3 to 15, filling the rest of the 16-short entry. When all 13
        // places are in use, the bottom one is dropped.
        int base = (idx << 4) + 3;
        // Shift the 13-entry stack down by one to make room at its top.
        for (int i = base + 13 - 1; i > base; i--) {
            slotTable[i] = slotTable[i - 1];
        }
        slotTable[base] = (short) target;
    }

    private static int popSlot(int idx) {
        // -1 marks the end of the stack. Popping shifts every entry up by one, and the bottom
        // place becomes -1 when the stack was full.
        int base = (idx << 4) + 3;
        if (slotTable[base] == -1) return -1;
        short val = slotTable[base];
        for (int k = base; k < base + 13 - 1; k++) {
            slotTable[k] = slotTable[k + 1];
            if (slotTable[k] == -1) {
                if (k != base) return val;
                return -1;
            }
        }
        slotTable[base + 13 - 1] = -1;
        return val;
    }

    private static void addClaim(int idx, int claimant) {
        // classClaims counts claims: -1 means none, and a value of 0 or more is the single claimant.
        // -3 means two, and each further claim lowers it by one, so a third gives -4. These
        // transitions skip -2. The claim goes on idx and on every class after it along nextLink.
        int slot = idx;
        do {
            short head = classClaims[slot];
            if (head == -1) {
                classClaims[slot] = (short) claimant;
            } else if (head >= 0) {
                classClaims[slot] = -3;
            } else {
                classClaims[slot]--;
            }
        } while ((slot = nextOf(slot)) != -1);
    }

    private static void removeClaim(int idx) {
        // Turns a single claim back into -1 and collapses a double claim (-3) to one link target.
        // Counts below -3 stay as they are. Walks idx and its successors, like addClaim.
        int slot = idx;
        do {
            short head = classClaims[slot];
            if (head >= 0) classClaims[slot] = -1;
            else if (head == -3) {
                int node = findBySlot(slot);
                // findBySlot sees -3 as negative, so it scans the entries for one whose owner
                // chain reaches this slot.
                classClaims[slot] = (short) getLinkTarget(node);
            }
        } while ((slot = nextOf(slot)) != -1);
    }

    private static int findNextMatch(int slot, int from) {
        int max = count - 1;
        // Checks entries from + 1 through count - 1.
        while (from < max) {
            from++;
            if (isLinkedTo(getLinkOwner(from), slot)) return from;
        }
        return -1;
    }

    private static int getClassCount() {
        return nextLink.length;
    }

    private static int getGroupCount() {
        return firstHandler.length;
    }

    private static int getHeadCount() {
        return handlerEvent.length;
    }

    private static int getTailCount() {
        return opKind.length;
    }

    private static int getFirstState(int idx) {
        return firstState[idx];
    }

    private static void loadData(DataInputStream in) {
        // skipCache stays true while the tables are replaced. An IOException still clears skipCache: the
        // table being read stays partly filled and later tables keep their old contents. A
        // negative count throws NegativeArraySizeException, which escapes and leaves skipCache true.
        skipCache = true;
        try {
            // Layout: five counts, then nodeCount pairs (nextLink, firstState), groupCount single
            // shorts, headCount pairs, tailCount pairs and poolCount single shorts. All are
            // big-endian shorts as DataInputStream reads them.
            short nodeCount = in.readShort();
            short groupCount = in.readShort();
            short headCount = in.readShort();
            short tailCount = in.readShort();
            short poolCount = in.readShort();
            nextLink = new short[nodeCount];
            firstState = new short[nodeCount];
            short i = 0;
            while (i < nodeCount) {
                nextLink[i] = in.readShort();
                firstState[i] = in.readShort();
                i++;
            }
            firstHandler = new short[groupCount];
            i = 0;
            while (i < groupCount) {
                firstHandler[i] = in.readShort();
                i++;
            }
            handlerEvent = new short[headCount];
            firstOp = new short[headCount];
            i = 0;
            while (i < headCount) {
                handlerEvent[i] = in.readShort();
                firstOp[i] = in.readShort();
                i++;
            }
            opKind = new short[tailCount];
            opArgStart = new short[tailCount];
            i = 0;
            while (i < tailCount) {
                opKind[i] = in.readShort();
                opArgStart[i] = in.readShort();
                i++;
            }
            opArgs = new short[poolCount];
            i = 0;
            while (i < poolCount) {
                opArgs[i] = in.readShort();
                i++;
            }
        } catch (IOException e) {
        }
        skipCache = false;
    }

    private static boolean isLinkedTo(int node, int target) {
        // The starting node itself counts as linked. The chain must end in -1 or reach target; a
        // cycle that misses target never returns.
        int n = node;
        if (n == target) return true;
        while (true) {
            n = nextLink[n];
            if (n == target) return true;
            if (n == -1) return false;
        }
    }

    private static int nextOf(int node) {
        // -1 passes through, so callers can step off the end of a chain.
        if (node != -1) {
            return nextLink[node];
        }
        return node;
    }

    private static boolean anyKeyDown() {
        return frameKeysDown != 0;
    }

    private static void setFrameKeysDown(int val) {
        frameKeysDown = val;
    }

    private static void clearPending() {
        keyPresses = 0;
        keyReleases = 0;
    }

    private static void sendKeyEvents(int idx) {
        boolean facing = Unit.get(idx).flipped;
        if (keyPresses != 0 || keyReleases != 0) {
            // Bits 2^4 through 2^28 of keyPresses map in order to effects 136 to 160, so bit 2^4
            // gives 136.
            int bit = 16;
            int attr = 0;
            while (bit <= 268435456) {
                if ((keyPresses & bit) != 0) {
                    applySymbol(idx, 136 + attr);
                }
                bit <<= 1;
                attr++;
            }
            // Bits 2^4 through 2^24 of keyReleases map to effects 163 to 183.
            int n = 16;
            attr = 0;
            while (n <= 16777216) {
                if ((keyReleases & n) != 0) {
                    applySymbol(idx, 163 + attr);
                }
                n <<= 1;
                attr++;
            }
            int leftPressed = 0;
            // Mask 65600 covers bits 2^6 and 2^16, and facing picks 135 over 134. Mask 16416 below
            // (bits 2^5 and 2^14) picks the other one.
            if ((keyPresses & 65600) != 0) {
                if (facing) {
                    applySymbol(idx, 135);
                } else {
                    applySymbol(idx, 134);
                }
                leftPressed = 1;
            }
            if ((keyReleases & 65600) != 0) {
                // When both flag words hit the same mask, keyPresses is cleared and the method
                // returns before clearPending. keyReleases is then kept, and any later mask check is
                // skipped.
                if (leftPressed != 0) {
                    keyPresses = 0;
                    return;
                }
                if (facing) {
                    applySymbol(idx, 162);
                } else {
                    applySymbol(idx, 161);
                }
            }
            int rightPressed = 0;
            if ((keyPresses & 16416) != 0) {
                if (!facing) {
                    applySymbol(idx, 135);
                } else {
                    applySymbol(idx, 134);
                }
                rightPressed = 1;
            }
            if ((keyReleases & 16416) != 0) {
                if (rightPressed != 0) {
                    keyPresses = 0;
                    return;
                }
                if (!facing) {
                    applySymbol(idx, 162);
                } else {
                    applySymbol(idx, 161);
                }
            }
        }
        // Both flag words are cleared after being applied, and also when neither was set.
        clearPending();
    }

    private static void sendKeyDownEvents(int idx) {
        boolean facing = Unit.get(idx).flipped;
        // Same mapping as keyPresses, but only up to bit 2^24, giving effects 136 to 156. keysDown
        // is not cleared here.
        if (keysDown != 0) {
            int bit = 16;
            int attr = 0;
            while (bit <= 16777216) {
                if ((keysDown & bit) != 0) {
                    applySymbol(idx, 136 + attr);
                }
                bit <<= 1;
                attr++;
            }
            if ((keysDown & 65600) != 0) {
                if (facing) {
                    applySymbol(idx, 135);
                } else {
                    applySymbol(idx, 134);
                }
            }
            if ((keysDown & 16416) != 0) {
                if (!facing) {
                    applySymbol(idx, 135);
                } else {
                    applySymbol(idx, 134);
                }
            }
        }
    }

    /**
     * poolStarts holds running totals of 53 category sizes, so category c owns unit indexes from
     * poolStarts[c] up to but not including poolStarts[c + 1]. Category 0 is [0, 90) and category 1
     * is [90, 490). Category 44 has size 0, so findFreeIndex(44) always returns -1.
     */
    private static void initTables() {
        cooldownTable = new short[44];
        carriedTime = new short[44];
        paceStates = new byte[44];
        poolStarts = new short[54];
        // kindSizes keeps two values per category, the first at index c (0 to 52) and the second
        // at c + 53. getRecordSize reads the first and getParamEnd the second.
        kindSizes = new byte[106];
        poolStarts[1] = (short) (poolStarts[0] + 90);
        kindSizes[0] = 3;
        kindSizes[53] = 3;
        cooldownTable[0] = (short) SLOT_0_GROUP;
        poolStarts[2] = (short) (poolStarts[1] + 400);
        kindSizes[1] = 5;
        kindSizes[54] = 4;
        cooldownTable[1] = (short) SLOT_1_GROUP;
        poolStarts[3] = (short) (poolStarts[2] + 6);
        kindSizes[2] = 6;
        kindSizes[55] = 6;
        cooldownTable[2] = (short) SLOT_2_GROUP;
        poolStarts[4] = (short) (poolStarts[3] + 120);
        kindSizes[3] = 4;
        kindSizes[56] = 4;
        cooldownTable[3] = (short) SLOT_3_GROUP;
        poolStarts[5] = (short) (poolStarts[4] + 6);
        kindSizes[4] = 3;
        kindSizes[57] = 2;
        cooldownTable[4] = (short) SLOT_4_GROUP;
        poolStarts[6] = (short) (poolStarts[5] + 30);
        kindSizes[5] = 3;
        kindSizes[58] = 3;
        cooldownTable[5] = (short) SLOT_5_GROUP;
        poolStarts[7] = (short) (poolStarts[6] + 52);
        kindSizes[6] = 4;
        kindSizes[59] = 3;
        cooldownTable[6] = (short) SLOT_6_GROUP;
        poolStarts[8] = (short) (poolStarts[7] + 60);
        kindSizes[7] = 3;
        kindSizes[60] = 2;
        cooldownTable[7] = (short) SLOT_7_GROUP;
        poolStarts[9] = (short) (poolStarts[8] + 240);
        kindSizes[8] = 4;
        kindSizes[61] = 4;
        cooldownTable[8] = (short) SLOT_8_GROUP;
        poolStarts[10] = (short) (poolStarts[9] + 60);
        kindSizes[9] = 2;
        kindSizes[62] = 2;
        cooldownTable[9] = (short) SLOT_9_GROUP;
        poolStarts[11] = (short) (poolStarts[10] + 120);
        kindSizes[10] = 6;
        kindSizes[63] = 4;
        cooldownTable[10] = (short) SLOT_10_GROUP;
        poolStarts[12] = (short) (poolStarts[11] + 2);
        kindSizes[11] = 2;
        kindSizes[64] = 2;
        cooldownTable[11] = (short) SLOT_11_GROUP;
        poolStarts[13] = (short) (poolStarts[12] + 90);
        kindSizes[12] = 3;
        kindSizes[65] = 3;
        // Slots 12, 16 and 18 have no group constant and hold -32768 instead. Categories 44 to 52
        // have no cooldownTable entry.
        cooldownTable[12] = -32768;
        poolStarts[14] = (short) (poolStarts[13] + 40);
        kindSizes[13] = 2;
        kindSizes[66] = 2;
        cooldownTable[13] = (short) SLOT_13_GROUP;
        poolStarts[15] = (short) (poolStarts[14] + 2);
        kindSizes[14] = 2;
        kindSizes[67] = 2;
        cooldownTable[14] = (short) SLOT_14_GROUP;
        poolStarts[16] = (short) (poolStarts[15] + 30);
        kindSizes[15] = 3;
        kindSizes[68] = 3;
        cooldownTable[15] = (short) SLOT_15_GROUP;
        poolStarts[17] = (short) (poolStarts[16] + 520);
        kindSizes[16] = 4;
        kindSizes[69] = 4;
        cooldownTable[16] = -32768;
        poolStarts[18] = (short) (poolStarts[17] + 4);
        kindSizes[17] = 4;
        kindSizes[70] = 4;
        cooldownTable[17] = (short) SLOT_17_GROUP;
        poolStarts[19] = (short) (poolStarts[18] + 60);
        kindSizes[18] = 3;
        kindSizes[71] = 1;
        cooldownTable[18] = -32768;
        poolStarts[20] = (short) (poolStarts[19] + 20);
        kindSizes[19] = 1;
        kindSizes[72] = 1;
        cooldownTable[19] = (short) SLOT_19_GROUP;
        poolStarts[21] = (short) (poolStarts[20] + 180);
        kindSizes[20] = 9;
        kindSizes[73] = 7;
        cooldownTable[20] = (short) SLOT_20_GROUP;
        poolStarts[22] = (short) (poolStarts[21] + 270);
        kindSizes[21] = 9;
        kindSizes[74] = 7;
        cooldownTable[21] = (short) SLOT_21_GROUP;
        poolStarts[23] = (short) (poolStarts[22] + 600);
        kindSizes[22] = 4;
        kindSizes[75] = 3;
        cooldownTable[22] = (short) SLOT_22_GROUP;
        poolStarts[24] = (short) (poolStarts[23] + 256);
        kindSizes[23] = 4;
        kindSizes[76] = 3;
        cooldownTable[23] = (short) SLOT_23_GROUP;
        poolStarts[25] = (short) (poolStarts[24] + 30);
        kindSizes[24] = 3;
        kindSizes[77] = 2;
        cooldownTable[24] = (short) SLOT_24_GROUP;
        poolStarts[26] = (short) (poolStarts[25] + 160);
        kindSizes[25] = 8;
        kindSizes[78] = 7;
        cooldownTable[25] = (short) SLOT_25_GROUP;
        poolStarts[27] = (short) (poolStarts[26] + 20);
        kindSizes[26] = 2;
        kindSizes[79] = 2;
        cooldownTable[26] = (short) SLOT_26_GROUP;
        poolStarts[28] = (short) (poolStarts[27] + 16);
        kindSizes[27] = 4;
        kindSizes[80] = 2;
        cooldownTable[27] = (short) SLOT_27_GROUP;
        poolStarts[29] = (short) (poolStarts[28] + 4);
        kindSizes[28] = 1;
        kindSizes[81] = 1;
        cooldownTable[28] = (short) SLOT_28_GROUP;
        poolStarts[30] = (short) (poolStarts[29] + 3);
        kindSizes[29] = 3;
        kindSizes[82] = 3;
        cooldownTable[29] = (short) SLOT_29_GROUP;
        poolStarts[31] = (short) (poolStarts[30] + 3);
        kindSizes[30] = 3;
        kindSizes[83] = 3;
        cooldownTable[30] = (short) SLOT_30_GROUP;
        poolStarts[32] = (short) (poolStarts[31] + 3);
        kindSizes[31] = 3;
        kindSizes[84] = 3;
        cooldownTable[31] = (short) SLOT_31_GROUP;
        poolStarts[33] = (short) (poolStarts[32] + 2);
        kindSizes[32] = 2;
        kindSizes[85] = 2;
        cooldownTable[32] = (short) SLOT_32_GROUP;
        poolStarts[34] = (short) (poolStarts[33] + 2);
        kindSizes[33] = 2;
        kindSizes[86] = 2;
        cooldownTable[33] = (short) SLOT_33_GROUP;
        poolStarts[35] = (short) (poolStarts[34] + 4);
        kindSizes[34] = 4;
        kindSizes[87] = 1;
        cooldownTable[34] = (short) SLOT_34_GROUP;
        poolStarts[36] = (short) (poolStarts[35] + 2);
        kindSizes[35] = 2;
        kindSizes[88] = 2;
        cooldownTable[35] = (short) SLOT_35_GROUP;
        poolStarts[37] = (short) (poolStarts[36] + 40);
        kindSizes[36] = 4;
        kindSizes[89] = 4;
        cooldownTable[36] = (short) SLOT_36_GROUP;
        poolStarts[38] = (short) (poolStarts[37] + 60);
        kindSizes[37] = 4;
        kindSizes[90] = 3;
        cooldownTable[37] = (short) SLOT_37_GROUP;
        poolStarts[39] = (short) (poolStarts[38] + 40);
        kindSizes[38] = 4;
        kindSizes[91] = 3;
        cooldownTable[38] = (short) SLOT_38_GROUP;
        poolStarts[40] = (short) (poolStarts[39] + 30);
        kindSizes[39] = 3;
        kindSizes[92] = 2;
        cooldownTable[39] = (short) SLOT_39_GROUP;
        poolStarts[41] = (short) (poolStarts[40] + 12);
        kindSizes[40] = 12;
        kindSizes[93] = 6;
        cooldownTable[40] = (short) SLOT_40_GROUP;
        poolStarts[42] = (short) (poolStarts[41] + 6);
        kindSizes[41] = 3;
        kindSizes[94] = 3;
        cooldownTable[41] = (short) SLOT_41_GROUP;
        poolStarts[43] = (short) (poolStarts[42] + 21);
        kindSizes[42] = 21;
        kindSizes[95] = 21;
        cooldownTable[42] = (short) SLOT_42_GROUP;
        poolStarts[44] = (short) (poolStarts[43] + 1);
        kindSizes[43] = 1;
        kindSizes[96] = 1;
        cooldownTable[43] = (short) SLOT_43_GROUP;
        poolStarts[45] = (short) (poolStarts[44] + 0);
        kindSizes[44] = 3;
        kindSizes[97] = 2;
        poolStarts[46] = (short) (poolStarts[45] + 12);
        kindSizes[45] = 12;
        kindSizes[98] = 1;
        poolStarts[47] = (short) (poolStarts[46] + 3);
        kindSizes[46] = 3;
        kindSizes[99] = 2;
        poolStarts[48] = (short) (poolStarts[47] + 3);
        kindSizes[47] = 3;
        kindSizes[100] = 1;
        poolStarts[49] = (short) (poolStarts[48] + 200);
        kindSizes[48] = 4;
        kindSizes[101] = 3;
        poolStarts[50] = (short) (poolStarts[49] + 5);
        kindSizes[49] = 5;
        kindSizes[102] = 5;
        poolStarts[51] = (short) (poolStarts[50] + 24);
        kindSizes[50] = 6;
        kindSizes[103] = 5;
        poolStarts[52] = (short) (poolStarts[51] + 5);
        kindSizes[51] = 5;
        kindSizes[104] = 1;
        poolStarts[53] = (short) (poolStarts[52] + 6);
        kindSizes[52] = 6;
        kindSizes[105] = 4;
        // Total of all 53 category sizes; with these sizes it is 3975.
        poolSize = poolStarts[53];
    }

    private static int getRecordSize(int idx) {
        return kindSizes[idx];
    }

    private static int getParamEnd(int idx) {
        // 44 + 9 is 53, the start of the second half, so getParamEnd(0) reads kindSizes[53], which
        // is 3.
        return kindSizes[idx + 44 + 9];
    }

    private static int categoryOf(int idx) {
        // Boundary 44 matches the length of the per-slot tables, and 53 the number of categories.
        if (idx < 44) return 0;
        if (idx < 53) return 1;
        return idx < 85 ? 2 : 3;
    }

    public static final int findFreeIndex(int category) {
        int i;
        // category must be 0 to 52 so that category + 1 stays inside poolStarts. A Unit.unitIndex
        // entry equal to -32767 counts as free, and the lowest free index in the range is
        // returned.
        int start = poolStarts[category];
        int end = poolStarts[category + 1];
        for (i = start; i < end; i++) {
            if (Unit.unitIndex[i] == -32767) return i;
        }
        return -1;
    }

    private static void resetPacing() {
        int i = 0;
        while (i < 44) {
            // Kinds in pacing state 3 also lose their carriedTime, and every pacing state is reset to 0.
            if (paceStates[i] == 3) {
                carriedTime[i] = 0;
            }
            paceStates[i] = 0;
            i++;
        }
    }

    /**
     * Gives the unit a script node: +0 its type, +1 its id, +2 no children, and a state stack that
     * starts on the type's first state, which is entered at once. Returns the node, or -1 when all
     * 65 nodes are in use.
     */
    public static int buildCode(Unit unit) {
        if (count == 65) return -1;
        int idx = count++;
        int base = idx << 4;
        slotTable[base] = unit.group;
        slotTable[base + 1] = unit.id;
        slotTable[base + 2] = 0;
        for (int i = base + 3; i < base + 16; i++) {
            slotTable[i] = -1;
        }
        unitNode[unit.id] = (short) idx;
        addClaim(unit.group, unit.id);
        setNext(idx, unit.group);
        enterState(idx);
        return idx;
    }

    // An event for a unit without a node is dropped.
    public static void applySymbol(int id, int event) {
        sendToHandler(findIndex(id), event);
    }

    public static void sendToHandler(int node, int event) {
        if (node != -1) triggerSlot(node, getHeadOf(node), event);
    }

    // A class with a first state is entered through that state.
    private static int threadThrough(int idx, int slot) {
        int first = getFirstState(slot);
        return first == -1 ? slot : first;
    }

    // A state's chain runs through its parent classes up to the unit's base type.
    private static int nextInChain(int idx, int slot) {
        int parent = nextOf(slot);
        return parent == -1 ? slot : parent;
    }

    private static void processSlot(int idx, int slot, int event) {
        runHandler(Unit.get(getLinkTarget(idx)), slot, event);
    }

    // The event goes to the first class along the chain from slot that has a handler for it.
    private static void triggerSlot(int idx, int slot, int event) {
        Unit unit = Unit.get(getLinkTarget(idx));
        int next;
        while (!runHandler(unit, slot, event) && (next = nextInChain(idx, slot)) != slot) {
            slot = next;
        }
    }

    /**
     * Runs the commands that class cls gives for event on the unit, in order, and tells whether cls
     * has a handler for it. Kinds below 53 give the unit that component with the arguments as its
     * parameters; 53 to 84 are the one-shot commands. Stops once a command frees the unit. The
     * table layout is written down in src/data/MakeUnits.java.
     */
    static boolean runHandler(Unit unit, int cls, int event) {
        int end = cls + 1 < getGroupCount() ? firstHandler[cls + 1] : getHeadCount();
        for (int h = firstHandler[cls]; h < end; h++) {
            if (handlerEvent[h] == event) {
                int last = h + 1 < getHeadCount() ? firstOp[h + 1] : getTailCount();
                for (int t = firstOp[h]; t < last && unit.group != -1; t++) {
                    int kind = opKind[t];
                    if (categoryOf(kind) < 2) {
                        unit.addComponent(kind, opArgs, opArgStart[t]);
                    } else {
                        applyEffect(4, unit, kind, -1, 0, opArgStart[t], opArgs);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Gives the node up once its stack is empty; the last node moves into its place.
    private static void finishSlot(int idx) {
        int id = getLinkTarget(idx);
        int type = getLinkOwner(idx);
        int last = --count << 4;
        for (int i = 0; i < 16; i++) {
            slotTable[(idx << 4) + i] = slotTable[last + i];
            slotTable[last + i] = -1;
        }
        if (idx != count) unitNode[getLinkTarget(idx)] = (short) idx;
        unitNode[id] = -1;
        removeClaim(type);
    }

    // Empties the node tables for a new stage; Unit.resetAll then frees the units.
    private static void resetObjects() {
        count = 0;
        stageOutcome = -1;
        slotTable = new short[65 << 4];
        attributes = new byte[65 << 1];
        unitNode = new short[Unit.CAPACITY];
        classClaims = new short[getClassCount()];
        for (int i = 0; i < unitNode.length; i++) {
            unitNode[i] = -1;
        }
        for (int i = 0; i < classClaims.length; i++) {
            classClaims[i] = -1;
        }
    }

    // Frees the unit with its components and its node.
    private static void removeUnit(int id) {
        int node;
        if ((node = findIndex(id)) != -1) finishSlot(node);
        Unit.get(id).free();
    }

    // Moves the unit's script to the state, as command 53 does for the unit running it.
    public static void setEntityState(int id, int state) {
        cmdSetState(Unit.get(id), 0, new short[] {(short) state});
    }

    /**
     * Makes the unit one of type group, its node claiming the new type in place of the old. With
     * option 1 its script starts over in the new type.
     */
    private static void linkActor(int id, int group, int option) {
        Unit.get(id).group = (short) group;
        int node;
        if ((node = findIndex(id)) == -1) return;
        int old = getLinkOwner(node);
        slotTable[node << 4] = (short) group;
        removeClaim(old);
        addClaim(group, id);
        if (option == 1) setEntityState(id, group);
    }
  public Image[] frames;
  public static short[] shortTable;
  public static byte[] byteTable;
  public static short[] animStarts;
  public static short[] animLengths;
  public static short[] frameIds;
  public static short[] frameDurations;
  public static short[] moduleX;
  public static short[] moduleY;
  public static short[] moduleWidths;
  public static short[] moduleHeights;
  public static byte[] moduleFlags;
  public static int nextState = 0;
  public static int snapMode = 0;
  public static int focusUnit;
  public static int cursor;
  public static int maxScrollStep = 16;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int targetScrollX = 0;
  public static int targetScrollY = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static int bufferWidth;
  public static int bufferHeight;
  public static int bufferCols;
  public static int bufferRows;
  public static int hitIndex = -1;
  public static int[] slotValues = new int[8];
  public static int fineScrollX;
  public static int fineScrollY;
  public static int scrollCol;
  public static int scrollRow;
  public static int anchorPixelX;
  public static int anchorPixelY;
  public static int anchorX;
  public static int anchorY;
  public static int camX;
  public static int camY;
  public static Image backgroundImage;
  public static Graphics activeGraphics;
  public static boolean mapShown = false;
  public static int backgroundColor;
  public static Font2[] fonts = new Font2[3];
  private static int lastCacheKey = -1;
  private static char[][] textLines;
  private static int visibleLineCount = 0;
  public static Hashtable cache;
  public static String statusText;
  public static int level;
  public static int menuIndex;
  public static boolean loaded;
  public static boolean finished = false;
  public static boolean firstRun = true;
  public static String message;
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  public static int score;
  public static boolean hasSelection = false;
  public static int boardSize = 8;
  public static int areaWidth;
  public static int areaHeight;
  public static DataInputStream input;
  public static short[] mapData;
  private static Vector queue;
  public static boolean playChosenStage;
  public static int burstCount;
  public static boolean stageJustCleared = false;

  // Category 0 runs per-frame actions, 3 draws, 1 sets up a slot's parameters,
  // 2 tears a slot down, any other runs a one-shot command.
  public static final void applyEffect(int category, Unit unit, int kind, int handle, int value, int argStart, Object extra) {
    if(category == 0) {
      if(Unit.data[handle] != 0) {
        return;
      }
      // paceStates holds a per-entry pacing state for positive values. In state 0, value is added
      // to carriedTime. State 1 skips every later positive call. State 2 replays baseRate. Any other
      // state replays the accumulated total.
      short baseRate = cooldownTable[kind];
      byte paceState = paceStates[kind];
      if(value > 0) {
        if(paceState == 0) {
          carriedTime[kind]+= value;
          // For example, with baseRate 10, carriedTime 8 and value 4, the total becomes 12. That
          // exceeds 10, so 10 is passed on, 2 stays in carriedTime, and the state becomes 2. A total
          // of 10 or less instead parks the entry in state 1 and runs nothing.
          if(value < baseRate) {
            if(carriedTime[kind] <= baseRate) {
              paceStates[kind] = 1;
              return;
            }
            value = baseRate;
            carriedTime[kind]-= value;
            paceStates[kind] = 2;
          } else {
            value = carriedTime[kind];
            paceStates[kind] = 3;
          }
        } else if(paceState == 1) {
          return;
        } else if(paceState == 2) {
          value = baseRate;
        } else {
          value = carriedTime[kind];
        }
      }
      switch(kind) {
        case 0: {
          clampToScreen(unit, handle);
          return;
        }
        case 1: {
          updateAttach(unit, handle, value);
          return;
        }
        case 2: {
          updateCamera(unit, handle, value);
          return;
        }
        case 3: {
          moveActor(unit, handle, value);
          return;
        }
        case 4: {
          resolveCollision(unit, handle, value);
          return;
        }
        case 5: {
          return;
        }
        case 6: {
          applyGravity(unit, handle, value);
          return;
        }
        case 7: {
          scanTargets(unit, handle, value);
          return;
        }
        case 8: {
          stepUnitAnimation(unit, value);
          return;
        }
        case 9: {
          tickCountdown(unit, handle, value);
          return;
        }
        case 10: {
          updateChase(unit, handle, value);
          return;
        }
        case 11: {
          retreatActor(unit, handle, value);
          return;
        }
        case 12: {
          return;
        }
        case 13: {
          return;
        }
        case 14: {
          applyHealthRate(unit, handle, value);
          return;
        }
        case 15: {
          tickDecay(unit, handle, value);
          return;
        }
        case 16: {
          return;
        }
        case 17: {
          stepIconAnimation(unit, value);
          return;
        }
        case 18: {
          return;
        }
        case 19: {
          return;
        }
        case 20: {
          engageNearestTarget(unit, handle);
          return;
        }
        case 21: {
          updateApproach(unit, handle);
          return;
        }
        case 22: {
          updateVisibility(unit, handle);
          return;
        }
        case 23: {
          updateEntityState(unit, handle);
          return;
        }
        case 24: {
          resolveOverlap(unit, handle);
          return;
        }
        case 25: {
          steerActor(unit, handle);
          return;
        }
        case 26: {
          resolveChain(unit, handle);
          return;
        }
        case 27: {
          updateClimb(unit, handle);
          return;
        }
        case 28: {
          stepChainAnimation(unit, value);
          return;
        }
        case 29: {
          return;
        }
        case 30: {
          stepPowerBarAnimation(unit, value);
          return;
        }
        case 31: {
          stepGauge(unit, handle, value);
          return;
        }
        case 32: {
          return;
        }
        case 33: {
          addProgress(unit, handle, value);
          return;
        }
        case 34: {
          updateTimer(unit, handle);
          return;
        }
        case 35: {
          updateLoadingBar(unit, value);
          return;
        }
        case 36: {
          return;
        }
        case 37: {
          playSound(unit, handle);
          return;
        }
        case 38: {
          applyIdleCheck(unit, handle);
          return;
        }
        case 39: {
          checkCounter(unit, handle);
          return;
        }
        case 40: {
          updateGauge(handle, value);
          return;
        }
        case 41: {
          stepEntity(unit, handle, value);
          return;
        }
        case 42: {
          updateDialog(unit, handle, value);
          return;
        }
      }
      return;
    }
    if(category == 3) {
      // Category 3 handlers receive extra as a Graphics. Categories 1 and the one-shot commands
      // cast it to short[], so callers must match the category.
      if(Unit.data[handle + 0] != 0) {
        return;
      }
      switch(kind) {
        case 44: {
          return;
        }
        case 45: {
          drawProgressBar(unit, handle, (Graphics)extra);
          return;
        }
        case 46: {
          drawIcon(handle, (Graphics)extra);
          return;
        }
        case 47: {
          drawStatusBars(handle, (Graphics)extra);
          return;
        }
        case 48: {
          drawEntitySprite(unit, handle, (Graphics)extra);
          return;
        }
        case 49: {
          return;
        }
        case 50: {
          drawChain(unit, handle, (Graphics)extra);
          return;
        }
        case 51: {
          drawOverlay(unit, handle, (Graphics)extra);
          return;
        }
        case 52: {
          drawDialog(unit, handle, (Graphics)extra);
          return;
        }
      }
      return;
    }
    if(category == 1) {
      int length = getParamEnd(kind);
      int[] records = Unit.data;
      for(int i = 1; i < length; i++) {
        short param;
        // -32767 in the parameter data means "keep the slot's current value". A slot still holding
        // -32767 from a teardown is turned into 0 instead, so a reused slot never keeps the
        // marker. Parameters fill slots handle+1 to handle+length-1, so with length 3,
        // extra[argStart] lands at handle+1.
        if((param = ((short[])extra)[argStart + i - 1]) != -32767) {
          records[i + handle] = param;
        }
        else if(records[i + handle] == -32767) {
          records[i + handle] = 0;
        }
      }
      switch(kind) {
        case 8: {
          startUnitAnimation(unit, handle);
          break;
        }
        case 10: {
          resetChase(handle);
          break;
        }
        case 14: {
          endIfIdle(unit);
          break;
        }
        case 15: {
          applyResistance(unit, handle);
          break;
        }
        case 16: {
          clampCoordinates(handle);
          break;
        }
        case 17: {
          startIconAnimation(unit, handle);
          break;
        }
        case 20: {
          resetContactStatus(handle);
          break;
        }
        case 22: {
          resetVisibility(handle);
          break;
        }
        case 23: {
          clearState(handle);
          break;
        }
        case 24: {
          lookupPartner(unit, handle);
          break;
        }
        case 25: {
          clearSteerDir(handle);
          break;
        }
        case 27: {
          resetClimb(handle);
          break;
        }
        case 30: {
          startPowerBarAnimation(unit, handle);
          break;
        }
        case 31: {
          checkEntityTimeout(unit);
          break;
        }
        case 32: {
          updateEntityTimer(unit, handle);
          break;
        }
        case 34: {
          resetTimerPhase(handle);
          break;
        }
        case 37: {
          initSound(handle);
          break;
        }
        case 38: {
          refreshAim(handle);
          break;
        }
        case 39: {
          advanceCounter(unit, handle);
          break;
        }
        case 40: {
          initGauge(handle);
          break;
        }
        case 41: {
          chooseEntityTarget(unit, handle);
          break;
        }
        case 42: {
          resetDialog(handle);
          break;
        }
        case 43: {
          turnDialogPage(unit);
          break;
        }
        case 46: {
          initIcon(handle);
          break;
        }
        case 47: {
          initStatusBars(unit, handle);
          break;
        }
        case 48: {
          initEntitySprite(unit, handle);
          break;
        }
        case 50: {
          initChainSprite(unit, handle);
          break;
        }
        case 52: {
          initDialogSprites(unit, handle);
          break;
        }
      }
      // Slots past the parameter block that still carry the teardown marker are zeroed. This runs
      // after the per-type setup, so that setup still sees which slots were left unset.
      int end = getRecordSize(kind);
      for(int i = length; i < end; i++) {
        if(Unit.data[i + handle] == -32767) {
          Unit.data[i + handle] = 0;
        }
      }
      return;
    }
    if(category == 2) {
      switch(kind) {
        case 37: {
          releaseSound(handle);
          break;
        }
        case 46: {
          releaseIcon(handle);
          break;
        }
        case 47: {
          releaseStatusBars(handle);
          break;
        }
        case 48: {
          releaseEntitySprite(handle);
          break;
        }
        case 50: {
          releaseChainSprite(handle);
          break;
        }
        case 52: {
          releaseDialogSprites(handle);
          break;
        }
      }
      int end = getRecordSize(kind);
      // Starts at 1, so the flag at Unit.data[handle] survives a teardown. Categories 0 and 3
      // test that flag before doing anything.
      for(int i = 1; i < end; i++) {
        Unit.data[i + handle] = -32767;
      }
      return;
    }
    // One-shot commands read their arguments from the short[] in extra, starting at argStart.
    switch(kind) {
      case 53: {
        cmdSetState(unit, argStart, (short[])extra);
        return;
      }
      case 54: {
        cmdPushState(unit, argStart, (short[])extra);
        return;
      }
      case 55: {
        cmdPopState(unit, argStart, (short[])extra);
        return;
      }
      case 56: {
        cmdSendToType(argStart, (short[])extra);
        return;
      }
      case 57: {
        toggleFacing(unit);
        return;
      }
      case 58: {
        applyRandomEffect(unit, argStart, (short[])extra);
        return;
      }
      case 59: {
        cmdRemoveComponent(unit, argStart, (short[])extra);
        return;
      }
      case 60: {
        cmdResumeComponent(unit, argStart, (short[])extra);
        return;
      }
      case 61: {
        clearActor(unit);
        return;
      }
      case 62: {
        restoreActor(unit);
        return;
      }
      case 63: {
        cmdSendToSelf(unit, argStart, (short[])extra);
        return;
      }
      case 64: {
        cmdLoadLevel(unit, argStart, (short[])extra);
        return;
      }
      case 65: {
        applyLinkEffect(unit, argStart, (short[])extra);
        return;
      }
      case 66: {
        cmdStopComponent(unit, argStart, (short[])extra);
        return;
      }
      case 67: {
        cmdRestartComponent(unit, argStart, (short[])extra);
        return;
      }
      case 68: {
        return;
      }
      case 69: {
        applyFacingEffect(unit, argStart, (short[])extra);
        return;
      }
      case 70: {
        return;
      }
      case 71: {
        cmdFocusEntity(argStart, (short[])extra);
        return;
      }
      case 72: {
        cmdCreateEntity(argStart, (short[])extra);
        return;
      }
      case 73: {
        cmdSpawnAttached(unit, argStart, (short[])extra);
        return;
      }
      case 74: {
        cmdSetEntityState(unit, argStart, (short[])extra);
        return;
      }
      case 75: {
        releaseEntityHandle(unit);
        return;
      }
      case 76: {
        advanceStage();
        return;
      }
      case 77: {
        cmdSendToOwned(unit, argStart, (short[])extra);
        return;
      }
      case 78: {
        applyOwnerEffect(unit, argStart, (short[])extra);
        return;
      }
      case 79: {
        setActorFlags(argStart, (short[])extra);
        return;
      }
      case 80: {
        restoreActorFlags(argStart, (short[])extra);
        return;
      }
      case 81: {
        applyFlagEffect(argStart, (short[])extra);
        return;
      }
      case 82: {
        applyPairEffect(unit, argStart, (short[])extra);
        return;
      }
      case 83: {
        applyCheckEffect(unit);
        return;
      }
      case 84: {
        cmdOpenDialog(argStart, (short[])extra);
        return;
      }
    }
  }

  private static boolean changeState(int key) {
    switch(key) {
      case 1: {
        nextState = 44;
        stageOutcome = 2;
        break;
      }
      case 3: {
        nextState = 45;
        stageJustCleared = true;
        // The next stage is unlocked and started; 8, past the last stage, is never saved and
        // startLevel plays it as 7.
        burstCount = getLevel() + 1;
        unlockStage(burstCount);
        playChosenStage = true;
        stageOutcome = 2;
        break;
      }
      case 4: {
        nextState = 22;
        stageOutcome = 2;
        break;
      }
    }
    // Every path returns false, including unknown keys, which change nothing: units stay still
    // from the frame a stage ends until startLevel sets stageOutcome back to -1.
    return false;
  }

  private static boolean isDisabled() {
    return false;
  }

  private static boolean isEnabled() {
    return true;
  }

  private static int[] createBitmask(int size) {
    // Rounds up to whole 32-bit words. For example, 33 bits need 2 words.
    return new int[(size + 31) / 32];
  }

  private static void setBit(int[] masks, int index, boolean set) {
    int word = masks[index / 32];
    // Bit index / 32 picks the word, and index % 32 picks the bit within it.
    masks[index / 32] = set ? word | (1 << (index % 32)) : word & ~(1 << (index % 32));
  }

  private static boolean getBit(int[] masks, int index) {
    if((masks[index / 32] & ((1) << (index % 32))) != 0) {
      return true;
    }
    return false;
  }

  private static void reset() {
    mapShown = true;
    paused = false;
    hasSelection = false;updateSoftKeyIndexes(2);refreshSoftKeys();
  }

  private static void resetScale() {
    for(int i = 0; i < 8; i++) {
      // 1024 stands for 1.0 in these 10-bit fixed-point scales, matching the >> 10 used in
      // hitTestScaled.
      slotValues[i] = 1024;
      pendingValues[i] = 1024;
    }
  }

  // Sizes the off-screen tile buffer to cover the screen plus a margin of whole tiles.
  private static void setSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    viewWidth = width;
    viewHeight = height;
    // Reserves at least one spare tile, and two when the size is not a multiple of boardSize. For
    // example, with boardSize 8, a width of 240 gives 248 and a width of 241 gives 256.
    bufferWidth = width / boardSize * boardSize + boardSize;
    if(width % boardSize != 0) {
      bufferWidth+= boardSize;
    }
    bufferHeight = height / boardSize * boardSize + boardSize;
    if(height % boardSize != 0) {
      bufferHeight+= boardSize;
    }
    // bufferCols and bufferRows hold the buffer size in tiles, across and down.
    bufferCols = (bufferWidth) / boardSize;
    bufferRows = (bufferHeight) / boardSize;
    backgroundImage = Image.createImage(bufferWidth, bufferHeight);
    activeGraphics = backgroundImage.getGraphics();
    resetScroll();
  }

  private static void resetScroll() {
    scrollX = 0;
    scrollY = 0;
    targetScrollX = 0;
    targetScrollY = 0;
    mapShown = false;
    // A camera a full buffer width and height before the origin makes the next updateScroll take
    // the full-redraw path.
    camX = -bufferCols;
    camY = -bufferRows;
  }

  private static void setTarget(int px, int py, int mode) {
    moveTarget(scaleToPixels(px), scaleToPixels(py), mode);
  }

  // Mode 1 moves the target relative to the current one, otherwise centres it on (x, y).
  private static void moveTarget(int x, int y, int mode) {
    int newX;
    int newY;
    if(mode == 1) {
      newX = targetScrollX + x;
      newY = targetScrollY + y;
    } else {
      newX = x - (screenWidth >> 1);
      newY = y - (screenHeight >> 1);
    }
    // Clamps to [0, world size - screen size - 1]. The lower bound is checked last, so a world
    // smaller than the screen pins the view at 0.
    int maxx = areaWidth - screenWidth - 1;
    int maxy = areaHeight - screenHeight - 1;
    if(newX > maxx) {
      newX = maxx;
    }
    if(newX < 0) {
      newX = 0;
    }
    if(newY > maxy) {
      newY = maxy;
    }
    if(newY < 0) {
      newY = 0;
    }
    targetScrollX = newX;
    targetScrollY = newY;
    // In mode 1 of snapMode the view jumps straight to the target instead of easing toward it.
    if(snapMode == 1) {
      scrollX = targetScrollX;
      scrollY = targetScrollY;
      updateScroll(true);
    }
  }

  // Moves the view toward its target and redraws only the tile rows and columns that came into view.
  private static void updateScroll(boolean force) {
    if(scrollX != targetScrollX) {
      scrollX = approach(scrollX, targetScrollX);
      force = true;
    }
    if(scrollY != targetScrollY) {
      scrollY = approach(scrollY, targetScrollY);
      force = true;
    }
    if(!force) {
      return;
    } else {
      fineScrollX = scrollX % boardSize;
      fineScrollY = scrollY % boardSize;
      scrollCol = scrollX / boardSize;
      scrollRow = scrollY / boardSize;
      int changeInX = scrollCol - camX;
      int changeInY = scrollRow - camY;
      if(changeInX != 0 || changeInY != 0) {
        int qx = scrollCol % bufferCols;
        int qy = scrollRow % bufferRows;
        int px = qx * boardSize;
        int py = qy * boardSize;
        // A jump of a whole buffer width or height or more leaves nothing reusable. The whole view
        // is redrawn in up to four pieces, split at the wrap column and row.
        if(changeInX >= bufferCols || changeInX <= -bufferCols || changeInY >= bufferRows || changeInY <= -bufferRows) {
          drawMap(activeGraphics, px, py, scrollCol, scrollRow, bufferCols - qx, bufferRows - qy);
          if(qx != 0) {
            drawMap(activeGraphics, 0, py, scrollCol + (bufferCols - qx), scrollRow, qx, bufferRows - qy);
          }
          if(qy != 0) {
            drawMap(activeGraphics, px, 0, scrollCol, scrollRow + (bufferRows - qy), bufferCols - qx, qy);
          }
          if(qx != 0 && qy != 0) {
            drawMap(activeGraphics, 0, 0, scrollCol + (bufferCols - qx), scrollRow + (bufferRows - qy), qx, qy);
          }
        } else {
          // For a smaller move, only the newly exposed columns and rows are drawn. Moving right,
          // they start at the tile just past the old buffer end and overwrite the old leftmost
          // slot at anchorPixelX. Moving left, they start at the new first tile, at px.
          int x = anchorPixelX;
          int x2 = anchorX;
          int minX = camX + bufferCols;
          int changeX = changeInX;
          int y = anchorPixelY;
          int y2 = anchorY;
          int minY = camY + bufferRows;
          int changeY = changeInY;
          if(changeInX < 0) {
            x = px;
            x2 = qx;
            minX = scrollCol;
            changeX = -changeInX;
          }
          if(changeInY < 0) {
            y = py;
            y2 = qy;
            minY = scrollRow;
            changeY = -changeInY;
          }
          if(changeInX != 0) {
            // A strip that runs past the right edge of the buffer is split in two, with the
            // remainder wrapping to column 0.
            if(x2 + changeX < bufferCols) {
              drawMap(activeGraphics, x, py, minX, scrollRow, changeX, bufferRows - qy);
              // py is nonzero exactly when qy is, meaning the column strip also crosses the wrap
              // row and needs a second vertical piece.
              if(py != 0) {
                drawMap(activeGraphics, x, 0, minX, scrollRow + (bufferRows - qy), changeX, qy);
              }
            } else {
              drawMap(activeGraphics, x, py, minX, scrollRow, bufferCols - x2, bufferRows - qy);
              drawMap(activeGraphics, 0, py, minX, scrollRow, changeX - (bufferCols - x2), bufferRows - qy);
              if(py != 0) {
                drawMap(activeGraphics, x, 0, minX, scrollRow + (bufferRows - qy), bufferCols - x2, qy);
                drawMap(activeGraphics, 0, 0, minX, scrollRow + (bufferRows - qy), changeX - (bufferCols - x2), qy);
              }
            }
          }
          if(changeInY != 0) {
            if(y2 + changeY < bufferRows) {
              drawMap(activeGraphics, px, y, scrollCol, minY, bufferCols - qx, changeY);
              if(px != 0) {
                drawMap(activeGraphics, 0, y, scrollCol + (bufferCols - qx), minY, qx, changeY);
              }
            } else {
              drawMap(activeGraphics, px, y, scrollCol, minY, bufferCols - qx, bufferRows - y2);
              drawMap(activeGraphics, px, 0, scrollCol, minY, bufferCols - qx, changeY - (bufferRows - y2));
              if(px != 0) {
                drawMap(activeGraphics, 0, y, scrollCol + (bufferCols - qx), minY, qx, bufferRows - y2);
                drawMap(activeGraphics, 0, 0, scrollCol + (bufferCols - qx), minY, qx, changeY - (bufferRows - y2));
              }
            }
          }
        }
        // The anchors are saved only when the tile position changed. drawBuffer uses them to place
        // the wrap seam.
        anchorPixelX = px;
        anchorPixelY = py;
        anchorX = qx;
        anchorY = qy;
      }
      camX = scrollCol;
      camY = scrollRow;
      return;
    }
  }

  // Steps a quarter of the remaining distance, capped at maxScrollStep, and at least one pixel.
  private static int approach(int current, int target) {
    int change;
    if((change = (target - current) >> 2) != 0) {
      if(change > maxScrollStep) {
        change = maxScrollStep;
      }
      else if(change < -maxScrollStep) {
        change = -maxScrollStep;
      }
      current+= change;
    }
    else if(target > current) {
      current++;
    }
    else if(target < current) {
      current--;
    }
    return current;
  }

  private static void setColor(int r, int g, int b) {
    backgroundColor = (r << 16) + (g << 8) + b;
  }

  // Draws the wrapped tile buffer, split into up to four pieces.
  private static void drawBuffer(Graphics g) {
    // Nothing is drawn unless mapShown is set. reset() sets it, and resetScroll() clears it.
    if(!mapShown) {
      return;
    }
    if(anchorPixelX != 0 && anchorPixelY != 0) {
      // The image is drawn again one buffer width and/or height further on, so the part past the
      // wrap seam fills the rest of the screen.
      g.drawImage(backgroundImage, -anchorPixelX-fineScrollX, -anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backgroundImage, bufferWidth-anchorPixelX-fineScrollX, -anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backgroundImage, -anchorPixelX-fineScrollX, bufferHeight-anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backgroundImage, bufferWidth-anchorPixelX-fineScrollX, bufferHeight-anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if(anchorPixelX != 0) {
      g.drawImage(backgroundImage, -anchorPixelX-fineScrollX, -fineScrollY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backgroundImage, bufferWidth-anchorPixelX-fineScrollX, -fineScrollY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if(anchorPixelY != 0) {
      g.drawImage(backgroundImage, -fineScrollX, -anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backgroundImage, -fineScrollX, bufferHeight-anchorPixelY-fineScrollY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    g.drawImage(backgroundImage, -fineScrollX, -fineScrollY, Graphics.TOP | Graphics.LEFT);
  }

  private static int getScrollX() {
    return scrollX;
  }

  private static int getScrollY() {
    return scrollY;
  }

  private static int getOriginX() {
    return 0;
  }

  private static int getScaleX() {
    return 1024;
  }

  private static int getScaleY() {
    return 1024;
  }

  private static boolean hitTest(int x1, int y1, int w1, int h1) {
    return hitTestScaled(x1, y1, w1, h1, hitIndex);
  }

  private static boolean hitTestScaled(int x, int y, int w, int h, int scale) {
    if(!mapShown) {
      return false;
    }
    int sx = getScaleX();
    int sy = getScaleY();
    x = scaleToPixels(x) - scrollX;
    y = scaleToPixels(y) - scrollY;
    w = scaleToPixels(w);
    h = scaleToPixels(h);
    // Positions are converted to pixels, made relative to the scroll, then multiplied by the
    // 1024-based scale and shifted right by 10. rectsOverlap returning -1 counts as no overlap.
    if(rectsOverlap(0, 0, viewWidth, viewHeight, x * sx >> 10, y * sy >> 10, w * sx >> 10, h * sy >> 10) != -1) {
      return true;
    }
    return false;
  }

  private static int getFocus() {
    return focusUnit;
  }

  private static void setFocus(int focus) {
    focusUnit = focus;
  }

  private static void setCursor(int id) {
    cursor = id;
  }

  private static void setSnapMode(int mode) {
    snapMode = mode;
  }

  private static int getViewWidth() {
    return viewWidth;
  }

  private static int getViewHeight() {
    return viewHeight;
  }

  private static int rgb(int r, int g, int b) {
    // Each channel is masked to 0..255 before packing, so (255, 128, 0) gives 0xFF8000.
    return ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
  }

  private static void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb) {
    resetClip(g);
    g.setColor(rgb);
    g.fillRect(x, y, w, h);
  }

  private static void fillRectRgb(Graphics g, int x, int y, int w, int h, int r, int ga, int b) {
    resetClip(g);
    g.setColor(rgb(r, ga, b));
    g.fillRect(x, y, w, h);
  }

  private static boolean fitsText(int fontIndex, int stringId, int line, int w, int h) {
    if(lastCacheKey != stringId) {
      loadText(fontIndex, stringId, w, h, -1);
    }
    // Returns true once the lines from line onward fit in the visible line count, meaning the last
    // page is reached.
    if(visibleLineCount + line >= textLines[1].length) {
      return true;
    }
    return false;
  }

  private static void loadFonts(boolean advanced) {
    if(!advanced) {
      // Without advanced fonts, all three slots share one Font2 instance.
      fonts[0] = new Font2();
      fonts[0].setFont(Font.getDefaultFont(), 0xFFFFFF, 0);
      for(int i = 1; i < 3; i++) {
        fonts[i] = fonts[0];
      }
      return;
    }
    // Only slots 1 and 2 are created here, so fonts[0] must already exist before the advanced path
    // runs.
    for(int i = 1; i < 3; i++) {
      fonts[i] = new Font2();
    }
    fonts[0].loadBitmapFont(570622350, 587399549);
    fonts[1].loadBitmapFont(570622354, 587399555);
    fonts[2].loadBitmapFont(570622341, 587399559);
  }

  private static void drawText(Graphics g, int x, int y, int w, int h, int fontIndex, int stringId, int line, int align, int anchor, int number) {
    // Text with a number filled in is laid out again on every call, because it is never cached.
    if(lastCacheKey != stringId || number != -1) {
      loadText(fontIndex, stringId, w, h, number);
    }
    int cx = x;
    int alignment = align | anchor;
    int cy = y;
    int max = Math.min(line + visibleLineCount, textLines[1].length);
    for(int i = line; i < max; i++) {
      resetClip(g);
      char[] selector = textLines[0];
      char[] start = textLines[1];
      char[] end = textLines[2];
      if(align == 1) {
        cx = x + (w >> 1);
      }
      fonts[fontIndex].drawClipped(g, selector, start[i], end[i], cx, cy, x, y, w, h, alignment);
      cy+= fonts[fontIndex].height;
      y+= fonts[fontIndex].height;
    }
    resetClip(g);
  }

  private static int getFontHeight(int index) {
    return fonts[index].height;
  }

  // Lays out a text resource into lines; texts without a number filled in are cached by id.
  private static final void loadText(int fontIndex, int id, int w, int h, int insertedNumber) {
    lastCacheKey = id;
    Object o;
    if((o = cache.get(new Integer(id))) != null) {
      textLines = (char[][])o;
      // textLines[1] holds one start index per line, so its length is the line count. Visible
      // lines are limited by the box height, and at least one is always shown even if the box is
      // shorter than a line.
      visibleLineCount = Math.min(textLines[1].length, h / getFontHeight(fontIndex));
      if(visibleLineCount == 0) {
        visibleLineCount++;
      }
      return;
    }
    String text = getString(570360105 + id);
    // "%i" is replaced by the number before layout. Such texts are not cached, because the cache
    // is keyed by id alone.
    if(insertedNumber != -1) {
      text = replaceAll(text, "%i", insertedNumber + "");
    }
    textLines = fonts[fontIndex].layoutText(text, w);
    if(insertedNumber == -1) {
      cache.put(new Integer(id), textLines);
    }
    visibleLineCount = Math.min(textLines[1].length, h / getFontHeight(fontIndex));
    if(visibleLineCount == 0) {
      visibleLineCount++;
    }
  }

  private static int absolute(int a) {
    return Math.abs(a);
  }

  private static int min(int a, int b) {
    return Math.min(a, b);
  }

  private static int max(int a, int b) {
    return Math.max(a, b);
  }
    public static boolean started;
    public static short[] frameTable;
    public static short[] moduleTable;
    public static short[] offsetTable;
    public static short[] widthTable;
    public static short[] heightTable;
    public static short[] flagTable;
    public static int selectedIndex = -1;
    public static GameCanvas gameCanvas;
    public static GameMidlet game;
    public static int idleThreshold = 0;
    public static Thread[] workerThreads = new Thread[6];
    public static int threadIndex;
    public static Object[] pool;
    public static boolean gameStopped = true;
    public static Display display;
    public static boolean useDoubleBuffer;
    public static Image backBuffer = null;
    public static String currentLocale = null;
    private static long frameStartTime;
    private static long elapsedTime;
    private static long totalMillis;
    public static int focusIndex = 0;
    public static Thread mainThread;
    public static Thread loopOwner;
    public static String bodyText;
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
    public static String linkTarget;
    public static boolean cheatsEnabled;
    public static boolean active = true;
    public static int canvasVariance;
    public static String label;
    public static boolean needsShowNotify = false;
    public static boolean pauseRequested = false;
    public static boolean musicEnabled = true;
    private static Player currentPlayer = null;
    private static int[] crcTable;
    public static Random random = new Random(System.currentTimeMillis());
    private static boolean[] timerActive = new boolean[5];
    private static int[] timerRemaining = new int[5];
    private static int[] timerPeriods = new int[5];
    private static int clipX;
    private static int clipY;
    public static int frameKeyFlags;
    public static int pendingFlags;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int backKeyCode;
    public static boolean softKeysReversed;
    public static char[] okText;
    public static BattleEngine[] children = new BattleEngine[3];
    private static int plusPriority;
    private static int minusPriority;
    private static final char[] spaceChars = " ".toCharArray();
    public static final int[][] directionTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
    public static boolean gameStarted;
    public static boolean gameResumed;
    public static int activeScreenCount;
    private static int[] imageHeader = new int[3];
    public static BattleEngine levelData;
    public static boolean testLocalisation;
    public static boolean loadingSuspended;
    public static DataInputStream dataStream;
    public static int[] indirectIds;
    public static int currentState = 2;
    public static boolean gameOverFlag = false;
    public static int gateValue = 0;
    public static boolean creditsShown = false;
    public static byte codeByte;
    public static boolean stateChanged = false;

    private static int sqrt(int value) {
        return isqrt(value);
    }

    private static int squaredLength(int dx, int dy) {
        // Inputs are on a 1024 scale, so shifting the sum of squares right by 10 keeps the result
        // on that scale: (1024, 0) gives 1048576 >> 10 = 1024.
        return (((dx * dx) + (dy * dy)) >> 10);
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
        // A window that opened before time zero belongs to rectangles already moving apart.
        int entry = Math.max(entryX, entryY);
        return entry >= 0 ? entry : -1;
    }

    private static int randomRange(int low, int high) {
        return randomInRange(low, high);
    }

    public static GameCanvas createCanvas() {
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(game);
        // This is read before the first size update, which adds it to the height.
        canvasVariance = Integer.parseInt(game.getProperty("Glu-Canvas-Variance", "0"));
        updateScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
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
        linkTarget = game.getProperty("Glu-Upsell-URL", null);
        // Upsell is forced off when there is no URL.
        if (linkTarget == null || linkTarget.length() < 1) {
            autoFlagText = "false";
        }
        soundDisabled = parseBoolean(game.getProperty("Glu-No-Settings", null));
        useDoubleBuffer = parseBoolean(game.getProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(game.getProperty("Glu-Cheats-Enable", null));
        testLocalisation = parseBoolean(game.getProperty("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(game.getProperty("Glu-Idle-Threshold", "0"));
        selectLocale(game.getProperty("Glu-Locale", null));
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
            // leaves 2 stored after the first start. A spent count stays at -1, so the byte cannot
            // wrap round to plays again.
            if (coinCount > 0 && demoPlaysLeft >= 0) {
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
            writeRecord(0, 1, baos.toByteArray());
        } catch (IOException ignored) {
        }
    }

    static void updateScreenSize(int width, int height) {
        // The Glu-Canvas-Variance value is added to the height the canvas reports.
        int h = height + canvasVariance;
        // The back buffer is recreated only when it is missing or the size grows; a smaller size
        // keeps the larger image.
        if (useDoubleBuffer && (h > screenHeight || width > screenWidth || backBuffer == null)) {
            backBuffer = null;
            backBuffer = Image.createImage(width, h);
        }
        screenWidth = width;
        screenHeight = h;
        // Screens are resized only once any exist. setSize's resetScroll stops the drawing of the
        // map, which only the end of loading starts, so a stage on show keeps it.
        if (activeScreenCount > 0) {
            boolean shown = mapShown;
            setSize(screenWidth, screenHeight);
            mapShown = shown;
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
        // Only one thread runs the loop. loopOwner marks the owner, and a waiting thread returns
        // as soon as it is no longer mainThread.
        synchronized (gameCanvas) {
            while (loopOwner != null) {
                if (mainThread != loopThread) {
                    return;
                }
                sleep(50L);
            }
            loopOwner = loopThread;
        }
        // The loop runs until mainThread changes. Reaching state 39, an exception, or
        // endGame(true) clears it and ends this thread.
        while (mainThread == loopOwner) {
            try {
                if (!gameCanvas.isShown() && !needsShowNotify) {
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
                    if (idleThreshold > 0 && frameTime > idleThreshold) {
                        endGame(false);
                    }
                    // A stall over one second reuses the previous frame time, 1000 ms at first,
                    // instead of passing the whole stall to the update.
                    if (frameTime > 1000L) {
                        frameTime = elapsedTime;
                    }
                    elapsedTime = frameTime;
                    if (gameStopped || loadingDone) {
                        sleep(50L);
                    } else {
                        // Updates take the same lock as paint, so a frame is never drawn halfway
                        // through an update.
                        synchronized (game) {
                            // Input gathered since the last update is handed to this one update
                            // only and then cleared.
                            frameKeyFlags = pendingFlags;
                            pendingFlags = 0;
                            updateState((int) frameTime);
                        }
                        if (currentState == 39) {
                            mainThread = null;
                            if (currentLocale != null) {
                                GameCanvas.exitTo(game, currentLocale);
                                currentLocale = null;
                            } else {
                                stopSound();
                                game.notifyDestroyed();
                            }
                        }
                    }
                    frameKeyFlags = 0;
                    if (!gameStopped) {
                        // This flag tells paint a new frame is ready. paint clears it after
                        // drawing, so each update is drawn at most once.
                        enabled = true;
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();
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
        loopOwner = null;
    }

    public static void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        try {
            // With the double-buffer property set, drawing goes to the back buffer, which is then
            // copied to the screen in one step.
            Graphics spareG = useDoubleBuffer && backBuffer != null ? backBuffer.getGraphics() : g;
            synchronized (game) {
                render(spareG);
                paintSoftKeys(spareG);
            }
            if (useDoubleBuffer && backBuffer != null) {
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

    public static void endGame(boolean stopLoop) {
        stopSound();
        if (!gameStopped) {
            // With true, the loop thread stops and the game stays stopped until resumeGame. With
            // false, only the keys are cleared and the game-over flag is set.
            if (stopLoop) {
                mainThread = null;
                gameStopped = true;
                loadingSuspended = true;
            }
            clearAllKeyFlags();
            gameOverFlag = true;
        }
    }

    public static void resumeGame() {
        // This acts only when the game is stopped, so a repeated call starts no second thread.
        if (gameStopped) {
            gameStopped = false;
            loadingSuspended = false;
            startGameThread();
        }
    }

    private static void startThread(int slot, Object[] args) {
        threadIndex = slot;
        pool = args;
        workerThreads[slot] = new Thread(game);
        workerThreads[slot].start();
    }

    private static Player createPlayer(int resId) {
        Player player = null;
        String mime;
        // Bits 24 to 28 carry the resource type, which picks the MIME type; any unrecognised type
        // is played as WAV.
        int type = resId & 0x1f000000;
        if (type == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            closeStream();
            DataInputStream stream = openResource(resId);
            player = Manager.createPlayer(stream, mime);
        } catch (Exception e2) {
        }
        // Returns null when opening the resource or creating the player fails.
        return player;
    }

    private static void playSound(int resId, boolean loop) {
        if (soundOn && resId != 0) {
            playSoundInternal(resId, loop);
        }
    }

    private static void playSoundInternal(int resId, boolean loop) {
        if (soundOn) {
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
        return second == null ? first : copyWithPatch(first, second);
    }

    public static byte[] loadResource(int resId) {
        // The tag bits select how the id is read. For this tag with a zero middle byte, the low 15
        // bits index indirectIds, whose entries at index and index + 2 name a base resource and a
        // second one applied to it.
        if ((resId & 0x1f000000) == 100663296) {
            int index = resId & 0x7fff;
            int type = resId & 0xff0000;
            if (type == 0) {
                return loadResourceRange(indirectIds[index], indirectIds[index + 2]);
            }
        }
        return loadResourceBytes(resId);
    }

    private static byte[] loadResourceRange(int baseId, int patchId) {
        return appendBytes(loadResource(baseId), loadResourceBytes(patchId));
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
            crcTable = null;
            return 0;
        }

        // The table is built once, on first use, from the reflected polynomial 0xEDB88320 of
        // standard CRC-32.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int k = i;
                for (int j = 8; --j >= 0; ) {
                    if ((k & 1) != 0) {
                        k = 0xedb88320 ^ (k >>> 1);
                    } else {
                        k >>>= 1;
                    }
                }
                crcTable[i] = k;
            }
        }
        // The value is inverted on the way in and out, so a result can be passed back as oldCrc to
        // continue over more data. Start with 0.
        int crc = ~oldCrc;
        while(--len>=0){
            crc=crcTable[(crc^buf[pos++])&0xff]^(crc>>>8);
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
        return "superbat.1p_" + index;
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

    private static boolean isTimerActive(int index) {
        return timerActive[index];
    }

    private static void startTimer(int index, int duration) {
        // A zero reload makes this a one-shot timer that stops when it expires.
        timerPeriods[index] = 0;
        timerRemaining[index] = duration;
        timerActive[index] = true;
    }

    private static void startRepeatingTimer(int index, int interval) {
        startTimer(index, interval);
        // A nonzero reload makes the timer repeat with this period.
        timerPeriods[index] = interval;
    }

    // Counts the timer down; returns true when it expires (repeating timers are re-armed).
    private static boolean tickTimer(int index, int elapsed) {
        boolean expired = false;
        if (timerActive[index]) {
            timerRemaining[index] -= elapsed;
            if (timerRemaining[index] <= 0) {
                if (timerPeriods[index] > 0) {
                    // The period is added, not assigned, so overshoot carries over: period 100,
                    // count 30 and a tick of 50 give -20, then 80.
                    timerRemaining[index] += timerPeriods[index];
                } else {
                    timerActive[index] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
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

    private static void initCommands(boolean reversed) {
        softKeysReversed = reversed;
        if (softKeysReversed) {
            // plusPriority and minusPriority are the priorities of the "+" and "-" commands, and reversing the
            // softkeys swaps them.
            plusPriority = 2;
            minusPriority = 1;
        } else {
            plusPriority = 1;
            minusPriority = 2;
        }
        children[0] = new BattleEngine(loadResourceBytes(570622331));
        children[1] = new BattleEngine(loadResourceBytes(570622346));
        children[2] = new BattleEngine(loadResourceBytes(570622352));
        okText = "OK".toCharArray();
        // Command type 1 is Command.SCREEN.
        new Command("+", 1, plusPriority);
        new Command("-", 1, minusPriority);
    }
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
     * A key's bit stays in keysDown while it is held, and pendingFlags collects new presses. Any
     * release clears every held bit at once.
     */
    public static int lastKey = -1;
    public static int anchorDX;
    public static int anchorDY;
    public static int clipX2;
    public static int clipWidth;
    public static int clipHeight;
    public static int globalOffsetX;
    public static int contentHeight;
    private static long startTime;
    public static boolean isUpdating;
    public static boolean isLooping = true;
    public static char[] charBuffer;
    public static char[] textRegistry;
    private static int leftSoftKeyLabel;
    private static int rightSoftKeyLabel;
    public static int softKeyHeight = 0;
    /**
     * lastKeyFlag and lastKeyTime keep the last pressed key for double-press detection. A value of -1
     * means there is none yet.
     */
    public static int lastKeyFlag = -1;
    public static long lastKeyTime = -1L;
    public static final int[] parityTable = {0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
    public static int levelIndex;
    public static int levelEntitySet;
    public static int levelMapIndex;
    public static int levelTileSet;
    public static int levelScale;
    public static int loadingTick;
    public static boolean restarting;
    public static boolean loaderActive;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static byte[] mapCells;
    public static byte[] tileFlags;
    public static byte[] tileBackLayer;
    public static byte[] tileFrontLayer;
    public static BattleEngine[] tileImages;
    public static int hitPosX;
    public static int hitPosY;
    public static int hitFlags;
    public static int loadedMapId = -1;
    public static int loadedTileSet = -1;
    private static boolean slotActivated = false;
    /**
     * Indexed from 1 by activateSlot, so valid indexes run from 1 to 11.
     */
    public static final int[] slotSounds = {0, 721879394, 0, 0, 0, 721879395, 0, 0, 0, 721879396, 721879397};
    public static boolean useIndirection = true;
    public static boolean isSelecting;
    public static boolean confirmed;
    public static Hashtable registry = new Hashtable<>();
    public static short[] frameTable2;
    public static short[] frameTable3;
    public static short[] frameTable4;
    public static short[] frameTable5;
    public static short[] animTable2;
    public static boolean fastDrop;

    private static final long TIME_DOUBLE_PRESS = 450L;

    /**
     * keyDown is true for a press and false for a release. While paused, presses are ignored but
     * releases still update the flags.
     */
    public static void handleKey(int keyCode, boolean keyDown) {
        int keyFlag = keyMask(keyCode);
        if (keyDown) {
            if (paused) {
                return;
            }
            // Soft key codes are matched with either sign.
            if (keyCode != leftKeyCode && keyCode != -leftKeyCode) {
                if (keyCode != rightKeyCode && keyCode != -rightKeyCode) {
                    if (keyCode == backKeyCode) {
                        keyPresses |= 0x200000;
                        addHeldKeyFlags(2097152);
                        addNewKeyFlags(2097152);
                        return;
                    }
                    // The key is already held, so this is a repeat rather than a new press.
                    // Resetting lastKeyFlag keeps the next press from counting as a double press.
                    if ((keysDown & keyFlag) != 0) {
                        lastKeyFlag = 0;
                        return;
                    }
                    keyPresses |= keyFlag;
                    long time = System.currentTimeMillis();
                    // same key pressed twice in quick succession
                    if (keyFlag == lastKeyFlag && lastKeyTime != -1L && time - lastKeyTime <= TIME_DOUBLE_PRESS) {
                        // Only direction bits produce a double-press bit: up 0x100, down 0x80,
                        // left 0x40, right 0x20. The first one set wins.
                        if ((lastKeyFlag & 0x100) != 0) {
                            keyPresses |= 0x2000000;
                        } else if ((lastKeyFlag & 0x80) != 0) {
                            keyPresses |= 0x4000000;
                        } else if ((lastKeyFlag & 0x40) != 0) {
                            keyPresses |= 0x8000000;
                        } else if ((lastKeyFlag & 0x20) != 0) {
                            keyPresses |= 0x10000000;
                        }
                    }
                    addHeldKeyFlags(keyFlag);
                    addNewKeyFlags(keyFlag);
                    lastKeyFlag = keyFlag;
                    lastKeyTime = time;
                    return;
                }
                // right soft key, swapped when the soft keys are mirrored
                if (softKeysReversed) {
                    keyPresses |= 0x400000;
                    addHeldKeyFlags(4194304);
                    addNewKeyFlags(4194304);
                    return;
                }
                keyPresses |= 0x200000;
                addHeldKeyFlags(2097152);
                addNewKeyFlags(2097152);
                return;
            }
            // left soft key, swapped when the soft keys are mirrored
            if (softKeysReversed) {
                keyPresses |= 0x200000;
                addHeldKeyFlags(2097152);
                addNewKeyFlags(2097152);
                return;
            }
            keyPresses |= 0x400000;
            addHeldKeyFlags(4194304);
            addNewKeyFlags(4194304);
        } else {
            // Any release empties the whole held set, not only this key's bit.
            keyReleases |= keyFlag;
            clearHeldKeyFlags();
        }
    }

    /**
     * Keypad digits 2, 4, 6 and 8 carry a direction bit plus their own bit. For example '2' is
     * 262400 = 0x40000 | 0x100, where 0x100 is up. '5' is the FIRE mask 0x1000010 plus 0x8000.
     * Codes that match nothing give 0.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_NUM0:
                return 1048576;
            case Canvas.KEY_NUM1:
                return 524288;
            case Canvas.KEY_NUM2:
                return 262400;
            case Canvas.KEY_NUM3:
                return 131072;
            case Canvas.KEY_NUM4:
                return 65600;
            case Canvas.KEY_NUM5:
                return 16810000;
            case Canvas.KEY_NUM6:
                return 16416;
            case Canvas.KEY_NUM7:
                return 8192;
            case Canvas.KEY_NUM8:
                return 4224;
            case Canvas.KEY_NUM9:
                return 2048;
        }
        int action = 0;
        // getGameAction may reject an unknown key code. The exception leaves the action at 0, so
        // the mask is 0.
        try {
            action = gameCanvas.getGameAction(keyCode);
        } catch (Exception exception) {
        }
        switch (action) {
            case Canvas.UP:
                return 256;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16777232;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
        }
        return 0;
    }

    /**
     * True only when every bit of n is set. An n of 0 is always true.
     */
    private static boolean hasFlags(int n) {
        return (frameKeyFlags & n) == n;
    }

    private static void addNewKeyFlags(int keyFlag) {
        pendingFlags |= keyFlag;
    }

    private static void addHeldKeyFlags(int keyFlag) {
        keysDown |= keyFlag;
    }

    private static void clearHeldKeyFlags() {
        keysDown = 0;
    }

    private static void clearAllKeyFlags() {
        frameKeyFlags = 0;
        keysDown = 0;
    }

    public static void handleCommand(Command command) {
        if (command == null || paused) {
            return;
        }
        int priority = command.getPriority();
        // Commands are told apart only by priority, compared with plusPriority and minusPriority. They add
        // pending flags and never mark keys as held.
        if (priority == plusPriority) {
            addNewKeyFlags(20971520);
            return;
        }
        if (priority == minusPriority) {
            addNewKeyFlags(10485760);
        }
    }

    private static void refreshSoftKeys() {
        softKeyHeight = children[0].getHeight();
    }

    /**
     * The left label (index 0) shows when exactly one of bits 1 and 4 is set. The right label
     * (index 1) shows when exactly one of bits 2 and 8 is set. Both or neither hides it with -1.
     */
    private static void updateSoftKeyIndexes(int keyFlags) {
        switch (keyFlags & 0x5) {
            case 1:
                leftSoftKeyLabel = 0;
                break;

            case 4:
                leftSoftKeyLabel = 0;
                break;
            
            default:
                leftSoftKeyLabel = -1;
        }

        switch (keyFlags & 0xa) {
            case 2:
                rightSoftKeyLabel = 1;
                break;

            case 8:
                rightSoftKeyLabel = 1;
                break;
            
            default:
                rightSoftKeyLabel = -1;
        }

        // Needs children[0] loaded, because the label height is read from it.
        refreshSoftKeys();
    }

    private static void paintSoftKeys(Graphics graphics) {
        // A height of 0 or less means no labels are drawn.
        if (softKeyHeight <= 0) {
            return;
        }

        resetClip(graphics);

        // softKeysReversed swaps which label goes on which side.
        int n = softKeysReversed ? rightSoftKeyLabel : leftSoftKeyLabel;
        if (n != -1) {
            children[n].drawFrameFlags(graphics, 2, screenHeight - softKeyHeight, Graphics.LEFT | Graphics.TOP);
        }

        n = softKeysReversed ? leftSoftKeyLabel : rightSoftKeyLabel;
        if (n != -1) {
            children[n].drawFrameFlags(graphics, screenWidth - 2, screenHeight - softKeyHeight, Graphics.RIGHT | Graphics.TOP);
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
        levelIndex = level;
        stageOutcome = -1;
        skipCache = false;
        registry.clear();
        cache.clear();
        resetState();

        int node;
        // Slot 0 gets a unit created for it when none exists, so node always names a unit before the
        // states are added.
        if ((node = findBySlot(0)) == -1) {
            Unit item = Unit.create(0, 0, 0);
            setFocus(item.id);
            node = buildCode(item);
        }
        sendToHandler(node, 210);
        
        // The row comes from getCodeByte and must be 0 or 1. dir falls in 0..15, so the
        // last state added is in 184..199.
        int dir = directionTable[getCodeByte()][level];
        if (parityTable[dir] == 1) {
            sendToHandler(node, 309);
        } else {
            sendToHandler(node, 310);
        }
        sendToHandler(node, 184 + dir);
    }

    private static void ensureLoaded() {
        // Starts the loader thread only while loading steps remain and no loader is already
        // running.
        if (loadingTick > 5 || workerThreads[5] != null) {
            return;
        }
        loaderActive = true;
        // The loop holds its updates until tick clears this, as it does while loadBoards runs.
        setPaused(true);
        startThread(5, null);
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
                if (!restarting && levelTileSet != loadedTileSet) {
                    loadTileImages(levelTileSet);
                }
                break;
            case 2:
                if (!restarting && levelMapIndex != loadedMapId) {
                    loadMap(levelMapIndex);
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
                loadEntities(levelEntitySet);
                break;
            case 5:
                closeStream();
                loaderActive = false;
                restarting = false;
            default:
                break;
        }
        loadingTick++;
        setPaused(false);
        loaderActive = false;
    }

    private static void beginLoad() {
        restarting = true;
        resetState();
        startLevel(levelIndex);
    }

    private static void loadEntities(int index) {
        // Each index maps to its own resource, offset from a fixed base.
        int resId = index + 587333998;
        DataInputStream stream = openResource(resId);
        try {
            short count = stream.readShort();
            Unit[] units = new Unit[count];
            int[] xArr = new int[count];
            int[] yArr = new int[count];
            for (int i = 0; i < count; ++i) {
                short type = stream.readShort();
                // The high bit of the type marks the unit as mirrored, and the low 15 bits give
                // the item id.
                boolean isFlipped = ((type & ~0x7fff) != 0);
                int itemId = type & 0x7fff;
                // For example, a stored 48 becomes 48 * 1024 / 24 = 2048, which is two tiles.
                xArr[i] = (stream.readUnsignedShort() << 10) / 24; // map units to fixed point
                yArr[i] = (stream.readUnsignedShort() << 10) / 24;
                units[i] = Unit.create(itemId, xArr[i], yArr[i]);
                units[i].flipped = isFlipped;
            }
            // All units are created before any of them gets its code or animation.
            for (int i = 0; i < count; ++i) {
                buildCode(units[i]);
                units[i].stepAnimation(0);
                int slot = units[i].findSlot(5);
                // drop the unit onto the ground below it
                if (slot != -1 && checkCollisionY(xArr[i], yArr[i], 1, 1, yArr[i] + 1024)) {
                    units[i].posY = getHitY();
                }
                units[i].moving = false;
                units[i].airborne = false;
            }
        } catch (Exception exception) {
        }
        closeStream();
    }

    private static int getLevel() {
        return levelIndex;
    }

    /**
     * Setting new load parameters restarts the loading sequence at step 0.
     */
    private static void setLevelParams(int entitySet, int mapIndex, int tileSet, int scale) {
        levelEntitySet = entitySet;
        levelMapIndex = mapIndex;
        levelTileSet = tileSet;
        levelScale = scale;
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

    private static int getMapWidth() {
        return pixelsToTiles(areaWidth);
    }

    private static int getMapHeight() {
        return pixelsToTiles(areaHeight);
    }

    private static int getHitX() {
        return hitPosX;
    }

    private static int getHitY() {
        return hitPosY;
    }

    /**
     * The map header is followed by one triple per tile type (collision flags, back layer, front
     * layer), then one byte per cell in row-major order.
     */
    private static void loadMap(int index) {
        int[] mapIds = loadIntArray(622002553);
        int mapId = mapIds[index];
        DataInputStream stream = openResource(mapId);
        try {
            activeScreenCount = stream.readByte();
            stream.readUnsignedByte();
            mapWidthTiles = stream.readUnsignedShort(); // map width
            mapHeightTiles = stream.readUnsignedShort(); // map height
            areaWidth = mapWidthTiles * boardSize; // map width in pixels
            areaHeight = mapHeightTiles * boardSize; // map height in pixels

            int size = stream.readUnsignedShort(); // tile type count
            tileFlags = new byte[size];
            tileBackLayer = new byte[size];
            tileFrontLayer = new byte[size];

            for (int i = 0; i < size; ++i) {
                tileFlags[i] = stream.readByte(); // collision flags
                tileBackLayer[i] = stream.readByte(); // tileIds: background
                tileFrontLayer[i] = stream.readByte(); // tileIds: foreground
            }

            mapCells = new byte[mapWidthTiles * mapHeightTiles];
            stream.readFully(mapCells);
        } catch (Exception exception) {
        }
        closeStream();
        // This caches the resource id taken from the table, not index.
        loadedMapId = mapId;
    }

    private static void loadTileImages(int index) {
        // skipCache is set while images are loading.
        skipCache = true;
        int[] imageIds = loadIntArray(622002504 + index);
        tileImages = new BattleEngine[imageIds.length];
        for (int i = 0; i < imageIds.length; ++i) {
            tileImages[i] = new BattleEngine();
            byte[] data = loadResource(imageIds[i]);
            tileImages[i].loadFrame(data, 0);
        }
        skipCache = false;
        loadedTileSet = index;
    }

    /**
     * column, row, columns and rows are in tiles. The area is cut back at the map's right and
     * bottom edges.
     */
    private static void drawMap(Graphics graphics, int x, int y, int column, int row, int columns, int rows) {
        try {
            graphics.setColor(0);
            int index = row * mapWidthTiles + column;
            int drawX = x;
            int drawY = y;
            if (column + columns > mapWidthTiles) {
                columns = mapWidthTiles - column;
            }
            if (row + rows > mapHeightTiles) {
                rows = mapHeightTiles - row;
            }
            int drawn = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    int tile = mapCells[index] & 0xff;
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
                        if ((back = tileBackLayer[tile] - 1) >= 0) {
                            tileImages[back].drawFrame(graphics, drawX, drawY, 0, transform);
                        } else if (back != -1) {
                            back += 128;
                            tileImages[back].drawFrame(graphics, drawX, drawY, 0, 0);
                        }
                        int front;
                        if ((front = tileFrontLayer[tile] - 1) >= 0) {
                            tileImages[front].drawFrame(graphics, drawX, drawY, 0, transform);
                        } else if (front != -1) {
                            front += 128;
                            tileImages[front].drawFrame(graphics, drawX, drawY, 0, 2);
                        }
                    } catch (Exception exception) {
                    }
                    drawX += boardSize;
                    index++;
                }
                drawX = x;
                drawY += boardSize;
                // Skips the cells outside the drawn columns to reach the start of the next row.
                index += mapWidthTiles - columns;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static boolean checkCollisionX(int x, int y, int width, int height, int targetX) {
        return collideHorizontal(loadedMapId, 0, x, y, width, height, targetX);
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
                hitPosX = (hitPosX << 10) + offset;
                return true;
            }
        }
        return false;
    }

    private static boolean checkCollisionY(int x, int y, int width, int height, int targetY) {
        return collideVertical(loadedMapId, 0, x, y, width, height, targetY);
    }

    /**
     * Moving up tests flag mask 12 and moving down tests mask 3. The column range is clamped to
     * the map width.
     */
    private static boolean collideVertical(int mapId, int layer, int x, int y, int width, int height, int targetY) {
        if (mapId == -1) {
            mapId = loadedMapId;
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
            row = targetTop >> 10;
            endRow = top >> 10;
            mask = 12;
            offset = height + 1024;
        } else {
            row = top + height >> 10;
            endRow = targetTop + height >> 10;
            mask = 3;
            offset = -(1024 / boardSize);
        }
        int columns = getMapWidth() >> 10;
        if (findTile(min(columns - 1, max(0, leftColumn)), row, min(columns - 1, max(0, rightColumn)), endRow, mask)) {
            // Moving down places y 1024 / boardSize (128 at boardSize 8) above the hit row. Moving
            // up places the top one tile below the hit row.
            hitPosY = (hitPosY << 10) + offset;
            // Tiles with flag 0x20 lower the result by half a tile.
            if ((hitFlags & 0x20) != 0) {
                hitPosY += 512;
            }
            return true;
        }
        return false;
    }

    // Looks for a tile in the given area whose collision flags contain all bits of mask.
    private static boolean findTile(int column, int row, int endColumn, int endRow, int mask) {
        int index = row * mapWidthTiles + column;
        int width = endColumn - column + 1;
        while (row <= endRow) {
            while (column <= endColumn) {
                if (index >= 0 && index < mapCells.length) {
                    int tile = mapCells[index] & 0x7f;
                    if ((tileFlags[tile] & mask) == mask) {
                        hitPosX = column;
                        hitPosY = row;
                        hitFlags = tileFlags[tile];
                        return true;
                    }
                }
                column++;
                index++;
            }
            column -= width;
            row++;
            index += mapWidthTiles - width;
        }
        return false;
    }

    private static void releaseMapData() {
        mapCells = null;
        tileFlags = null;
        tileBackLayer = null;
        tileFrontLayer = null;
        loadedMapId = -1;
    }

    private static void releaseTileImages() {
        tileImages = null;
        loadedTileSet = -1;
    }

    private static int activateCode(int index) {
        return activateSlot(index);
    }

    private static int activateSlot(int index) {
        // index is 1-based, so 0 and any value past the table's end return -1.
        if (index > 0 && index <= slotSounds.length) {
            playSound(slotSounds[index - 1], false);
            slotActivated = true;
            return 0;
        }
        return -1;
    }

    private static int getCodeState(int index) {
        return 0;
    }

    private static boolean isActivated() {
        return slotActivated;
    }

    private static void resetActivation() {
        stopSound();
        slotActivated = false;
    }

    /**
     * Exchanges patch with bytes starting at 41 of image, so a second call restores both. In a
     * PNG, byte 41 is where the data of the chunk after the 13-byte IHDR begins.
     */
    private static void swapBytes(byte[] image, byte[] patch) {
        for (int i = 0; i < patch.length; ++i) {
            byte b = image[41 + i];
            image[41 + i] = patch[i];
            patch[i] = b;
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
        byte[] result;
        if ((mode & 4) != 0) {
            result = decodePixels(data, mode == 4);
            mode = (mode >>> 0 & 1) << 1 | (mode >>> 1 & 1) << 0;
        } else {
            // Works on a copy, so the caller's bytes are never changed.
            result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
        }
        applyTransform(result, mode);
        return result;
    }

    private static void applyTransform(byte[] data, int mode) {
        if (mode == 0) {
            return;
        }
        readHeader(data);
        int bitDepth = imageHeader[2];
        int imageWidth = imageHeader[0];
        int imageHeight = imageHeader[1];
        // Bytes per row plus the filter byte. For example, width 10 at 4 bits gives 5 + 1 = 6.
        int rowSize = (imageWidth * bitDepth + 7 >>> 3) + 1;
        // Chunks start at 33, right after the PNG signature and IHDR. Other chunks are skipped by
        // their length plus 12 (length, type, CRC).
        int i = 33;
        while (i < data.length) {
            int chunkLength = readInt32(data, i);
            switch (readInt32(data, i + 4)) {
                case 1229209940: { //IDAT
                    int chunkStart = i;
                    // The pixel data is treated as uncompressed rows. The 16 bytes skipped are
                    // length and type (8), the zlib header (2), the stored-block header (5) and
                    // the first filter byte.
                    i += 16;
                    switch (mode) {
                        case 1: { //flipped vertically
                            for (int j = 0; j < imageHeight >>> 1; ++j) {
                                copyBits(data, data, bitDepth, 0, 1, i + j * rowSize, i + (imageHeight - 1 - j) * rowSize, 0, imageWidth);
                            }
                            break;
                        }
                        case 2: { //flipped horizontally
                            for (int j = 0; j < imageHeight; ++j) {
                                copyBits(data, data, bitDepth, imageWidth - 1, -1, i + j * rowSize, i + j * rowSize, 0, imageWidth >>> 1);
                            }
                            break;
                        }
                        case 3: { //flipped both vertically and horizontally
                            for (int j = 0; j < imageHeight + 1 >>> 1; ++j) {
                                // On an odd height, the middle row swaps with itself. Only half of
                                // it is reversed, or it would end up unchanged.
                                copyBits(data, data, bitDepth, imageWidth - 1, -1, i + j * rowSize, i + (imageHeight - 1 - j) * rowSize, 0, imageHeight % 2 == 1 && j == imageHeight >>> 1 ? imageWidth >>> 1 : imageWidth);
                            }
                            break;
                        }
                    }
                    int dataSize = rowSize * imageHeight;
                    writeChecksum(data, chunkStart, dataSize);
                    // Steps past the rows, the trailing checksum bytes and the CRC to reach the
                    // next chunk.
                    i += dataSize + 7;
                    break;
                }
                default: {
                    i += chunkLength + 12;
                    break;
                }
            }
        }
    }

    private static void readHeader(byte[] data) {
        imageHeader[0] = readInt32(data, 16);
        imageHeader[1] = readInt32(data, 20);
        imageHeader[2] = data[24];
    }

    /**
     * bitDepth bits a pixel, high bits first. Pixel i is read from the row at srcOffset and
     * written to pixel dstPixel at byte dstOffset. After each, dstPixelStep steps the pixel and
     * dstOffsetStep the byte. For example, at depth 2, pixel 5 sits in byte 1 at shift 4.
     */
    private static void copyBits(byte[] src, byte[] dst, int bitDepth, int dstPixel, int dstPixelStep, int srcOffset, int dstOffset, int dstOffsetStep, int count) {
        int pixelsPerByte = 8 / bitDepth;
        int mask = 255 >>> 8 - bitDepth;
        for (int i = 0; i < count; ++i) {
            int srcByte = srcOffset + i / pixelsPerByte;
            int srcShift = (pixelsPerByte - 1 - i % pixelsPerByte) * bitDepth;
            int srcValue = (src[srcByte] & mask << srcShift) >>> srcShift;
            int dstByte = dstOffset + dstPixel / pixelsPerByte;
            int dstShift = (pixelsPerByte - 1 - dstPixel % pixelsPerByte) * bitDepth;
            // in place: swap the two pixels
            if (src == dst) {
                int dstValue = (dst[dstByte] & mask << dstShift) >>> dstShift;
                dst[srcByte] = (byte)((dst[srcByte] & ~(mask << srcShift)) | dstValue << srcShift);
            }
            dst[dstByte] = (byte)((dst[dstByte] & ~(mask << dstShift)) | srcValue << dstShift);
            dstPixel += dstPixelStep;
            dstOffset += dstOffsetStep;
        }
    }

    private static byte[] decodePixels(byte[] array, boolean hasValidChecksum) {
        readHeader(array);
        int bitDepth = imageHeader[2]; //bit depth
        int imageWidth = imageHeader[0]; //width
        int imageHeight = imageHeader[1]; //height
        int rowSize = 1 + (imageWidth * bitDepth + 7 >>> 3); //row size
        int rotatedRowSize = 1 + (imageHeight * bitDepth + 7 >>> 3); //row size of the transposed image
        int[] offsets = new int[1];
        // offsets[0] receives where the output's pixel data is based. Source rows are read from
        // that same offset, so both buffers must put IDAT at the same position.
        byte[] rotated = resizeImage(array, imageHeight, imageWidth, offsets);

        int idatStart;
        int srcRow;
        int dstStart = srcRow = (idatStart = offsets[0]) + 16;
        for (int i = 0; i < imageHeight; ++i) {
            // Source row i becomes destination column i, one destination row per source pixel.
            copyBits(array, rotated, bitDepth, i, 0, srcRow, dstStart, rotatedRowSize, imageWidth);
            srcRow += rowSize;
        }
        if (hasValidChecksum) {
            writeChecksum(rotated, idatStart, rotatedRowSize * imageWidth);
        }
        return rotated;
    }
	public static int frameSamples;
	public static int accumTicks;
	public static int averageFrameTime;
	public static long bestStamp = -1L;
	public static boolean autoScroll = false;
	public static int streamPos;
	public static int localeIndex;
	
	
	public static boolean betweenFrames = true;
	
	public static int flashTimer;
	
	public static int flagCount;
	
	public static int codeStep;
	
	public static short[] frameSeqA;
	
	public static int cursorX;
	
	public static boolean menuVisible = true;
	public static int[] localePackIds;
	
	public static int baseY = 0;
	public static int scrollX2;
	private static boolean[] dirtyFlags = new boolean[5];
	
	
	private static byte[] copyBuffer = new byte[128];
	public static int loadingIndex;
	public static int currentPack;
	public static int anchorZ2;
	public static int entryLength = -1;
	public static int[] entryIds;
	public static int[] entryOffsets;
	
	public static BattleEngine[] blocks;
	public static String[] localeCodes;
	public static String[] localeNames;
	public static byte[][] chunks;
	
	public static byte[] spriteParam;
	public static int[] extraValues;
	public static short[] coords;
	public static byte[] extraParams;
	public static short[] groupSizes;
	public static short[][] groupPrimary;
	public static short[][] groupSecondary;
	public static boolean[] flags;
	public static short[] layerCounts;
	public static short[] blockCounts;
	public static short[] cellCounts;
	public static boolean suspended;
	public static boolean showResourceIds;
	
	/**
	 * Rebuilds a PNG for a new size. It assumes the pixel data sits in one IDAT chunk holding a
	 * zlib stream with a single stored deflate block. The new scanlines are left zeroed, and
	 * offsets[0] receives the IDAT start for writeChecksum.
	 */
	private static byte[] resizeImage(byte[] src, int newWidth, int newHeight, int[] offsets) {
        readHeader(src);
        // Raw size is the packed pixel bytes plus one filter byte per row, taking
        // imageHeader[0], [1] and [2] as width, height and bits per pixel. Example: width 10 at
        // 4 bits gives (40+7)>>>3 = 5, plus 1 = 6 per row, so 3 rows give 18.
        int oldChunkSize = (((imageHeader[0] * imageHeader[2] + 7) >>> 3) + 1) * imageHeader[1];
        int newChunkSize = (((newWidth * imageHeader[2] + 7) >>> 3) + 1) * newHeight;
        
        byte[] dst = new byte[src.length - oldChunkSize + newChunkSize];
        // 33 bytes cover the 8-byte signature and the whole IHDR chunk (4 length, 4 type, 13 data,
        // 4 CRC).
        System.arraycopy(src, 0, dst, 0, 33);
        writeInt32(dst, 16, newWidth);
        writeInt32(dst, 20, newHeight);
        // The IHDR CRC covers type and data, 17 bytes from offset 12, so it must follow the size
        // patch.
        writeInt32(dst, 29, crc32(dst, 12, 17, 0));
        
        for (int srcPos = 33, dstPos = srcPos; srcPos < src.length;)
        {
            int chunkLen = readInt32(src, srcPos) + 12;
            switch (readInt32(src, srcPos + 4))
            {
                case 1229209940: // IDAT
                {
                    offsets[0] = dstPos;
                    System.arraycopy(src, srcPos, dst, dstPos, 4 + 4 + 1 + 2);
                    // Skips the whole old chunk: 8 for length and type, 3 header bytes, 4
                    // LEN/NLEN, the data, 4 Adler-32 and 4 CRC, which is oldChunkSize + 23.
                    srcPos += oldChunkSize + 23;
                    // Chunk data is 2 zlib header + 1 block header + 4 LEN/NLEN + data + 4
                    // Adler-32, so newChunkSize + 11.
                    writeInt32(dst, dstPos, newChunkSize + 11);
                    dstPos += 4 + 4 + 1 + 2;
                    // Deflate stores LEN little-endian and only the low 16 bits survive, so
                    // newChunkSize must stay under 65536. Example: 0x0123 becomes 0x2301.
                    int swapped = (newChunkSize << 8 & 0xFF00) | (newChunkSize >>> 8); // swap byte order
                    writeInt32(dst, dstPos, (swapped << 16) | (0xFFFF & ~swapped));
                    // Leaves room for the scanlines, Adler-32 and CRC, which are filled in later.
                    dstPos += newChunkSize + 12;
                    break;
                }
                default:
                {
                    System.arraycopy(src, srcPos, dst, dstPos, chunkLen);
                    srcPos += chunkLen;
                    dstPos += chunkLen;
                    break;
                }
            }
        }
        
        return dst;
    }
	
	/**
	 * off is the IDAT start from resizeImage and len the raw scanline size. Data begins 15 bytes
	 * in, after length, type, zlib header, block header and LEN/NLEN.
	 */
	private static void writeChecksum(byte[] data, int off, int len) {
        int start = off + 3 + 4 + 8;
        // Adler-32 must be written before the CRC, because the CRC span includes it.
        writeInt32(data, start + len, adler32(data, start, len));
        // The CRC runs from the type field over type, the 11 header and trailer bytes and the
        // data: 4 + 8 + len + 3.
        writeInt32(data, start + len + 4, crc32(data, off + 3 + 1, 4 + 8 + len + 3, 0));
    }
	
	private static void resetState(int mode) {
		frameSamples = 0;
		accumTicks = 0;
		averageFrameTime = 67;
		menuVisible = false;
		stopSound();
		updateSoftKeyIndexes(0);
		// Only mode 100 recreates the cache and restarts a level: burstCount when playChosenStage,
		// else 0.
		if (mode != 100) {
			return;
		}
		cache = new Hashtable();
		if (playChosenStage) {
			startLevel(burstCount);
		} else {
			startLevel(0);
		}
	}
	
	private static int advanceFrame(int elapsed) {
		// While bit 21 is set or the game is over, only pushState runs and 32 is returned. With
		// autoScroll the game-over flag is instead cleared once and 0 returned.
		boolean freeze = hasFlags(1 << 21);
		if (freeze || gameOverFlag) {
			if (gameOverFlag && autoScroll) {
				gameOverFlag = false;
				return 0;
			}
			pushState();
			return 1 << 5;
		}
		
		if (suspended) {
			return 0;
		}
		betweenFrames = false;
		accumTicks += elapsed;
		++frameSamples;
		// average the frame time over 16 frames
		if (frameSamples >= 16) {
			averageFrameTime = accumTicks >> 4;
			accumTicks = 0;
			frameSamples = 0;
			if (averageFrameTime > 67) {
				averageFrameTime = 67;
			}
		}
		int skipLevelKey;
		if (suspended || !cheatsEnabled) {
			skipLevelKey = 0;
		} else {
			skipLevelKey = keysDown & 2048;
		}
		if (skipLevelKey != 0) {
			unlockStage(levelIndex + 1);
			startLevel(levelIndex + 1);
			clearHeldKeyFlags();
		}
		sendKeyEvents(cursor);
		setFrameKeysDown(keysDown);
		// Zeroed so the result is the state changeState sets during refreshAll, or 0.
		nextState = 0;
		refreshAll(averageFrameTime);
		int newState = nextState;
		betweenFrames = true;
		return newState;
	}
	
	private static void paintFrame(Graphics g) {
		betweenFrames = false;
		if(mapShown)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawBuffer(g);
		if (areaHeight < screenHeight) {
			g.setColor(0);
			g.fillRect(0, areaHeight, screenWidth, screenHeight - areaHeight);
		}
		if (levelMapIndex != 1) {
			if (screenHeight - areaHeight >= 20 && mapShown) {
				if (levelData == null) {
					try {
						levelData= new BattleEngine(loadResourceBytes(33554812));
					} catch (Exception ignored) {
					}
				}
				// Centre of the strip below the play area. Example: height 320 and areaHeight 280
				// give 300.
				int centerY = screenHeight - (screenHeight - areaHeight) / 2;
				levelData.drawFrameFlags(g, screenWidth / 2, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		drawRange(g, 4, 100);
		drawRange(g, 0, 3);
		betweenFrames = true;
	
	}
	
	private static void loadIndex() {
		try {
			DataInputStream indexStream = openResource(538116471);
			indirectIds = new int[indexStream.readInt()];
			for (int i = 0; i < indirectIds.length; i++) {
				indirectIds[i] = indexStream.readInt();
			}
			localeCodes = new String[indexStream.readUnsignedByte()];
			localeNames = new String[localeCodes.length];
			localePackIds = new int[localeCodes.length];
			for (int i = 0; i < localeCodes.length; i++) {
				localeCodes[i] = indexStream.readUTF();
				localeNames[i] = indexStream.readUTF();
				localePackIds[i] = indexStream.readInt();
			}
			closeStream();
		} catch (IOException ignored) {
		}
	}
	
	private static void selectLocale(String name) {
		localeIndex = 0;
		// "multi" gives -1; an unknown name falls back to 0.
		if (!"multi".equals(name)) {
			for (int i = 0; i < localeCodes.length; i++) {
				if (localeCodes[i].equals(name)) {
					localeIndex = i;
					break;
				}
			}
		} else {
			localeIndex = -1;
		}
		// Entries may have been resolved through the old selection's pack 255, so the cache is
		// cleared.
		registry.clear();
	}
	
	//加载字节流
	private static byte[] loadResourceBytes(int resource) {
		// When bits 24-28 equal 6 the id is indirect: the low 15 bits index indirectIds.
		if ((resource & 0x1F000000) == 0x06000000) {
			resource = indirectIds[resource & 0x7FFF];
		}

		byte[] bytes = null;
		Integer key = new Integer(resource);
		Object obj;
		if ((obj = registry.get(key)) instanceof byte[]) {
			bytes = (byte[]) registry.get(key);
		}
		DataInputStream stream;

		if (bytes == null && (stream = openResource(resource)) != null) {
			try {
				// entryLength holds the entry length set by openResource. A value of -1 means a
				// whole file, read to end of stream.
				if (entryLength >= 0) {
					bytes = readBytes(stream, entryLength);
				} else {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int n;
					while ((n = stream.read(copyBuffer)) != -1) {
						outputStream.write(copyBuffer, 0, n);
					}
					bytes = outputStream.toByteArray();
					outputStream.close();
					closeStream();
				}
				// While skipCache is set nothing is cached, and an old entry for the id is dropped.
				if (bytes != null && !skipCache) {
					registry.put(key, bytes);
				}
			} catch (IOException ignored) {
			}
		}
		if (skipCache) {
			registry.remove(key);
		}
		return bytes;
	}
	
	public static DataInputStream openResource(int resource) {
		try {
			if ((resource & 0x1F000000) == 0x06000000) {
				resource = indirectIds[resource & 0x7FFF];
			}
			entryLength = -1;
			// Bit 29 marks an entry inside a pack. Bits 16-23 give the pack number and the low 15
			// bits the entry id.
			if ((resource & 0x20000000) != 0) {
				int packId = (resource & 0xFF0000) >>> 16;
				int entryId = resource & 0x7FFF;
				// Pack 255 means the pack of the current selection, localePackIds[localeIndex].
				if (packId == 255) {
					packId = localePackIds[localeIndex] & 0x7FFF;
				}
				if (packId != currentPack) {
					openPack(packId, true);
				}
				int entryIndex = 0;
				while (entryIndex < entryIds.length && (entryIds[entryIndex] & 0x7FFF) != entryId) {
					++entryIndex;
				}
				// Offsets are absolute in the file, and the next offset bounds the entry, hence
				// the extra slot in entryOffsets.
				int entryOffset = entryOffsets[entryIndex];
				int entrySize = entryOffsets[entryIndex + 1] - entryOffset;
				// streamPos tracks the stream position. A stream cannot seek back, so an earlier
				// entry forces a reopen.
				if (entryOffset < streamPos) {
					openPack(packId, true);
				}
				int toSkip;
				if ((toSkip = entryOffset - streamPos) > 0) {
					dataStream.skip(toSkip);
				}
				// This assumes the caller reads exactly the entrySize entry bytes before the next call.
				streamPos += toSkip + entrySize;
				entryLength = entrySize;
			} else {
				openPack(resource & 0x7FFF, false);
			}
		} catch (IOException ignored) {
		}
		return dataStream;
	}
	
	private static void openPack(int pack, boolean subresource) {
		try {
			currentPack = pack;
			// The name is the lowercase hex pack number, e.g. pack 26 opens "/1a".
			String filename = "/" + Integer.toHexString(pack & 0x7FFF);
			dataStream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			if (subresource) {
				int flags = dataStream.readUnsignedShort();
				boolean sequentialIds = (flags & 0x8000) != 0;
				boolean wideOffsets = (flags & 0x4000) != 0;
				entryIds = new int[dataStream.readUnsignedShort()];
				entryOffsets = new int[entryIds.length + 1];
				// streamPos starts at the header length: 2 flags + 2 count + 2 per short offset + 4
				// end offset. Wide offsets and stored ids add their bytes below.
				streamPos = 4 + entryIds.length * 2 + 4;
				if (wideOffsets) {
					streamPos += entryIds.length * 2;
				}
				int baseId = 0;
				if (sequentialIds) {
					baseId = dataStream.readUnsignedShort();
					streamPos += 2;
				}
				for (int i = 0; i < entryIds.length; i++) {
					if (sequentialIds) {
						entryIds[i] = (baseId + i);
					} else {
						entryIds[i] = dataStream.readUnsignedShort();
						streamPos += 2;
					}
					// Stored ids carry the pack number and bit 29, so they can be passed straight
					// back to openResource.
					entryIds[i] |= (currentPack << 16) | 0x20000000;
					entryOffsets[i] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
				}
				entryOffsets[entryIds.length] = dataStream.readInt();
			}
		} catch (IOException ignored) {
		}
	}
	
	//关闭资源
	private static void closeStream() {
		try {
			if (dataStream != null) dataStream.close();
		} catch (IOException ignored) {
		}
		dataStream = null;
		currentPack = 0;
		streamPos = 0; //指针位置
	}
	
	//加载文字资源
	public static String getString(int resource) {
		if (showResourceIds && (resource & 0x20000000) != 0 && (resource & 0xFF0000) >> 16 == 0xFF) {
			return String.valueOf(resource);
		} else if (resource == 0 || resource == 32767) {
			return null;
		}

		try {
			byte[] bytes = null;
			
			Object obj;
			Integer key = new Integer(resource);
			
			if ((obj = registry.get(key)) instanceof String) {
				return (String) obj;
			} else if ((bytes = (byte[]) registry.get(key)) == null) {
				bytes = loadResourceBytes(resource);
			}

			String result = new String(bytes, "UTF-8");
			if (skipCache) {
				registry.remove(key);
			} else {
				// The decoded String replaces the cached bytes, so later lookups skip decoding.
				registry.put(key, result);
			}
			return result;
		} catch (Exception ignored) {
		}
		return null;
	}
	
	private static int[] loadIntArray(int resource) {
		if ((resource & 0x1F000000) == 0x05000000) {
			try {
				DataInputStream dis = openResource(resource);
				int[] result = new int[dis.readUnsignedShort()];
				for (int i = 0; i < result.length; i++) {
					result[i] = dis.readInt();
				}
				closeStream();
				return result;
			} catch (IOException ignored) {
			}
		}
		if ((resource & 0x1F000000) == 0x08000000) {
			openPack(resource, true);
			int[] ret = new int[entryIds.length];
			System.arraycopy(entryIds, 0, ret, 0, entryIds.length);
			closeStream();
			return ret;
		}
		return new int[]{ resource };
	}
	
	private static byte[][] loadResources(int[] resources) {
		byte[][] bytes = new byte[resources.length][];
		for (loadingIndex = 0; loadingIndex < resources.length; loadingIndex++) {
			while (loadingSuspended) {
				sleep(100L);
			}
			bytes[loadingIndex] = loadResourceBytes(resources[loadingIndex]);
		}
		return bytes;
	}
	private static void evictResource(int resource) {
		registry.remove(new Integer(resource));
	}
	
	public static int[][] createState() {
		int[][] state = new int[2][];
		state[0] = new int[12];
		return state;
	}
	
	/**
	 * frames must not be empty. p[11] becomes the total duration; position p[4] runs between 0 and
	 * p[11], and the current frame spans p[5] to p[6]. Example: frames {3,5,2} total 10, and frame
	 * 1 spans 3 to 8 going forward.
	 */
	public static int[][] initSequence(int[][] state, int[] frames, int loopStart, int direction, boolean restart) {
		int[] params = state[0];
		state[1] = frames;
		params[7] = state[1].length;
		params[11] = 0;
		for (int i = 0; i < params[7]; i++) {
			params[11] += state[1][i];
		}
		params[1] = (restart ? 1 : 0);
		params[0] = loopStart;
		params[2] = 0;
		setupSequence(state, direction);
		return state;
	}
	
	private static int[][] setupSequence(int[][] state, int direction) {
		int[] array = state[0];
		resetPosition(state, direction);
		array[4] = array[5];
		array[3] = direction;
		updateCurrent(state);
		return state;
	}
	
	public static int[][] seekSequence(int[][] state, int targetFrame) {
		int[] params;
		int direction = (params = state[0])[3];
		int loop = params[2];
		// p[2] is zeroed during the replay and restored afterwards.
		params[2] = 0;
		setupSequence(state, direction);
		
		int positionOffset = 0;
		// Sums the durations passed before targetFrame from the starting end. Example: for
		// {3,5,2}, forward to frame 2 gives 3+5 = 8, and backward to frame 0 gives 2+5 = 7.
		int startIndex = (direction > 0) ? 0 : (params[7] - 1);
		int remaining = direction * (targetFrame - startIndex);
		for (int step = 0; step < remaining; step++) {
			int index = direction * (step - startIndex);
			positionOffset += state[1][index];
		}
		// advanceSequence scales this by direction and p[0], so the seek lands on targetFrame's
		// start when p[0] is 1.
		advanceSequence(state, positionOffset);
		params[2] = loop;
		return state;
	}
	
	/**
	 * Never true while p[1] is 1 (looping); a finished sequence ignores further advances.
	 */
	public static boolean isFinished(int[][] state) {
		int[] p = state[0];
		if (p[1] == 0) {
			int direction = p[3];
			int targetIndex = (direction > 0) ? (p[7] - 1) : 0;
			if (p[8] == targetIndex && p[4] == p[6]) {
				return true;
			}
		}
		return false;
	}
	
	public static void advanceSequence(int[][] state, int delta) {
		if (isFinished(state)) {
			return;
		}
		
		int[] p = state[0];
		int direction = p[3];
		// A zero step leaves the state untouched, derived fields included.
		delta *= (direction * p[0]);
		if (delta == 0) {
			return;
		}
		
		p[4] += delta;
		// A large delta can cross several frames in one call.
		while ((direction > 0) ? (p[4] >= p[6]) : (p[4] <= p[6])) {
			int targetIndex = (direction > 0) ? (p[7] - 1) : 0;
			boolean atBoundary = (p[8] == targetIndex);
			
			if (!atBoundary) {
				int newIndex = p[8] + direction;
				p[8] = newIndex;
				p[5] = p[6];
				p[6] += direction * state[1][newIndex];
				continue;
			}
			
			if (p[1] != 1) {
				// Clamping makes p[4] equal p[6] on the final frame, so isFinished becomes true.
				p[4] = (direction > 0) ? p[11] : 0;
				break;
			}
			// looping: wrap around and keep advancing
			p[4] -= direction * p[11];
			resetPosition(state, direction);
		}
		updateCurrent(state);
	}
	
	private static void resetPosition(int[][] state, int direction) {
		int[] p = state[0];
		if (direction == 1) {
			p[8] = 0;
			// Going backward the position counts down from the total.
			p[5] = 0;
			p[6] = state[1][0];
		} else {
			int lastIndex = p[7] - 1;
			p[8] = lastIndex;
			p[5] = p[11];
			p[6] = p[11] - state[1][lastIndex];
		}
	}
	
	private static void updateCurrent(int[][] state) {
		int[] p = state[0];
		int direction = p[3];
		// p[9] is the distance from the frame's lower edge: the elapsed part going forward, the
		// remaining part going backward.
		p[9] = (direction > 0) ? (p[4] - p[5]) : (p[4] - p[6]);
		p[10] = state[1][p[8]];
	}
	
	private static boolean isLoaded() {
		return levelLoaded != null;
	}
	
	private static void loadTables() {
		// levelLoaded is assigned only after every table is read, so a failed load is retried on the
		// next call.
		if (isLoaded()) return;
		try {
			DataInputStream dis = new DataInputStream(openResource(50332053));
			palettes = new byte[11][];
			for (int i = 0; i < 11; i++) {
				palettes[i] = new byte[dis.readShort()];
				dis.readFully(palettes[i]);
			}

			resourcesPerFile = new short[8];
			for (int i = 0; i < 8; i++) {
				resourcesPerFile[i] = dis.readShort();
			}
			
			imageResource = new short[305];
			imagePalette = new byte[305];
			images = new BattleEngine[305];
			for (int i = 0; i < 305; i++) {
				imageResource[i] = dis.readShort();
				imagePalette[i] = dis.readByte();
			}
			
			spriteImage = new short[630];
			spriteFrame= new byte[630];
			spriteParam = new byte[630];
			for (int i = 0; i < 630; i++) {
				spriteImage[i] = dis.readShort();
				spriteFrame[i] = dis.readByte();
				spriteParam[i] = dis.readByte();
			}

			extraValues = new int[59];
			extraWidths = new short[59];
			extraHeights = new short[59];
			extraParams = new byte[59];
			for (int i = 0; i < 59; i++) {
				extraValues[i] = dis.readInt();
				extraWidths[i] = dis.readShort();
				extraHeights[i] = dis.readShort();
				extraParams[i] = dis.readByte();
			}

			groupSizes = new short[4];
			groupPrimary = new short[4][];
			groupSecondary = new short[4][];
			for (short i = 0; i < groupSizes.length; i++) {
				groupSizes[i] = dis.readShort();
				groupPrimary[i] = new short[groupSizes[i]];
				groupSecondary[i] = new short[groupSizes[i]];
				for (int j = 0; j < groupSizes[i]; j++) {
					groupPrimary[i][j] = dis.readShort();
					groupSecondary[i][j] = dis.readShort();
				}
			}
			levelLoaded = new boolean[21];
			layerCounts = new short[21];
			layerTiles = new short[21][];
			layerMaps = new short[21][][];
			layerFlags = new int[21][][];
			blockCounts = new short[21];
			blockBytes = new byte[21][];
			blockMaps = new short[21][][];
			blockFlags = new int[21][][];
			cellCounts = new short[21];
			cellTiles = new short[21][];
			cellMaps = new short[21][][];
			cellFlags = new int[21][][];
			sectionCounts = new byte[21];
			sectionLoaded = new boolean[21][];
			sectionSprites = new int[21][][];
			sectionData = new byte[21][];
			dis.close();
		} catch (Exception ignored) {
		}
	}
	private static void ensureLoaded(int groupIndex, int sectionIndex) {
		loadGroup(groupIndex);
		loadSection(groupIndex, sectionIndex);
	}
	
	private static void tryUnload(int groupIndex, int sectionIndex) {
		if (!levelLoaded[groupIndex] || !unloadSection(groupIndex, sectionIndex)) {
			return;
		}
		boolean anyLoaded = false;
		// unloadLevel runs only when no sectionLoaded slot of the group is still set.
		for (int i = 0; i < sectionCounts[groupIndex]; i++) {
			if (sectionLoaded[groupIndex][i]) {
				anyLoaded = true;
				break;
			}
		}
		if (!anyLoaded) {
			unloadLevel(groupIndex);
		}
	}
	
	private static void loadGroup(int groupIndex) {
		try {
			if (levelLoaded[groupIndex]) {
				return;
			}
			// Set before reading, so a failed read is not retried and leaves the slot partly
			// filled.
			levelLoaded[groupIndex] = true;
			// Group ids follow the tables resource 50332053 one per slot.
			DataInputStream dis = new DataInputStream(openResource(50332054 + groupIndex));
			
			try {
				short layerCount = dis.readShort();
				layerCounts[groupIndex] = layerCount;
				layerTiles[groupIndex] = new short[layerCount];
				layerMaps[groupIndex] = new short[layerCount][];
				layerFlags[groupIndex] = new int[layerCount][];
				for (int i = 0; i < layerCount; i++) {
					int layerLength = dis.readUnsignedByte();
					layerTiles[groupIndex][i] = (short) layerLength;
					layerMaps[groupIndex][i] = new short[layerLength];
					layerFlags[groupIndex][i] = new int[layerLength];
					
					for (int j = 0; j < layerLength; j++) {
						layerMaps[groupIndex][i][j] = dis.readShort();
						// First short is the high half, second the low half unsigned. Example: 1
						// and -1 give 0x0001FFFF.
						layerFlags[groupIndex][i][j] = (dis.readShort() << 16) | (0xFFFF & dis.readShort());
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			short blockCount = dis.readShort();
			blockCounts[groupIndex] = blockCount;
			blockBytes[groupIndex] = new byte[blockCount];
			blockMaps[groupIndex] = new short[blockCount][];
			blockFlags[groupIndex] = new int[blockCount][];
			for (int i = 0; i < blockCount; i++) {
				// Counts here are signed bytes, so more than 127 entries throws and ends the load.
				byte blockLength = dis.readByte();
				blockBytes[groupIndex][i] = blockLength;
				blockMaps[groupIndex][i] = new short[blockLength];
				blockFlags[groupIndex][i] = new int[blockLength];
				for (int j = 0; j < blockLength; j++) {
					blockMaps[groupIndex][i][j] = dis.readShort();
					blockFlags[groupIndex][i][j] = (dis.readShort() << 16) | (0xFFFF & dis.readShort());
				}
			}
			
			short cellCount = dis.readShort();
			cellCounts[groupIndex] = cellCount;
			cellTiles[groupIndex] = new short[cellCount];
			cellMaps[groupIndex] = new short[cellCount][];
			cellFlags[groupIndex] = new int[cellCount][];
			for (int i = 0; i < cellCount; i++) {
				byte cellLength = dis.readByte();
				cellTiles[groupIndex][i] = cellLength;
				cellMaps[groupIndex][i] = new short[cellLength];
				cellFlags[groupIndex][i] = new int[cellLength];
				for (int j = 0; j < cellLength; j++) {
					cellMaps[groupIndex][i][j] = dis.readShort();
					cellFlags[groupIndex][i][j] = dis.readShort() * 10;
				}
			}
			
			byte sectionCount = dis.readByte();
			sectionCounts[groupIndex] = sectionCount;
			sectionLoaded[groupIndex] = new boolean[sectionCount];
			sectionSprites[groupIndex] = new int[sectionCount][];
			sectionData[groupIndex] = new byte[sectionCount];
			for (int i = 0; i < sectionCount; i++) {
				int[] spriteBits = createBitmask(630);
				// 20 ints give 640 bits, enough for 630.
				for (int k = 0; k < 20; k++) {
					spriteBits[k] = dis.readInt();
				}
				sectionSprites[groupIndex][i] = spriteBits;
				sectionData[groupIndex][i] = dis.readByte();
			}
			dis.close();

			
		} catch (Exception ignored) {
		}
	}

    /**
     * Advances one frame. elapsed is in milliseconds, as the 500 ms steps and the /1000 speed
     * below assume. States from 100 up are in play; lower states are front-end screens.
     */
    private static void updateState(int elapsed) {
        boolean canCancel = hasFlags(16);
        // Takes layoutMode before state 3 can reset it this frame. State 14 reads this copy.
        int layoutAtStart = layoutMode;
        boolean canConfirm = hasFlags(2097152);
        boolean canNavigate = hasFlags(16) || hasFlags(4194304);
        int nextState = 0;
        // logoDrawX and logoDrawY fall back to logoX and logoY every frame. Only state 9 moves them, and
        // render draws at them.
        logoDrawX = logoX;
        logoDrawY = logoY;
        if (currentState >= 100) {
            if (softKeyHeight > 0) {
                // Counts softKeyHeight down once per 500 ms. Subtracting 500 rather than zeroing
                // keeps the leftover time.
                countdownTime += elapsed;
                if (countdownTime > 500) {
                    countdownTime -= 500;
                    softKeyHeight--;
                }
            }
            nextState = advanceFrame(elapsed);
            if (demoEnabled && focusIndex == 0) {
                bonusCount += elapsed;
                // cursorRow 0 turns the demo time limit off.
                if (cursorRow > 0 && bonusCount > cursorRow) {
                    messageText = errorText;
                    nextState = 36;
                }
            }
        } else {
            gameOverFlag = false;
            if (canConfirm) {
                if (currentState == 32) {
                    keyReleases = -1;
                    clearHeldKeyFlags();
                    keyPresses = 0;
                    nextState = 101;
                } else if (currentState == 22) {
                    // This return skips setScreen and handleInput for this frame.
                    if (getSelectedEntry() == null) return;
                    dialogText = getString(570360086);
                    dialogYesState = 39;
                    nextState = 33;
                    pushState();
                } else if (stateStackSize > 0) {
                    if (currentState == 40) {
                        if (heroPickStep != 0 || footerLayer.isFinished()) nextState = 1;
                    } else if (isMenuAvailable()) {
                        nextState = 1;
                    }
                }
            }
            // heroPickStep steps the state-40 footer. At 0 it waits for the footer to finish. At 1 or
            // 2 keys 64 and 32 pick heroChoice 0 or 1. Navigate at 2 commits to 3, and a finished
            // footer at 3 leads to state 45.
            if (currentState == 40 && nextState != 1) {
                if (heroPickStep == 0) {
                    if (footerLayer.isFinished()) {
                        heroPickStep = 1;
                        footerLayer.show(1, 0, true);
                    }
                } else if (canNavigate && heroPickStep == 2) {
                    heroPickStep = 3;
                    if (heroChoice == 1) {
                        footerLayer.show(4, 0, false);
                    } else {
                        footerLayer.show(5, 0, false);
                    }
                } else if (hasFlags(64) && (heroPickStep == 1 || heroPickStep == 2)) {
                    heroPickStep = 2;
                    heroChoice = 0;
                    footerLayer.show(3, 0, true);
                    updateSoftKeyIndexes(3);
                } else if (hasFlags(32) && (heroPickStep == 1 || heroPickStep == 2)) {
                    heroPickStep = 2;
                    heroChoice = 1;
                    footerLayer.show(2, 0, true);
                    updateSoftKeyIndexes(3);
                }
                // Until the committed footer finishes, only the footer is updated. Input handling
                // and state changes are skipped.
                if (heroPickStep != 3 || !footerLayer.isFinished()) {
                    footerLayer.update(elapsed);
                    return;
                }
                nextState = 45;
                stageJustCleared = false;
                burstCount = 0;
                // The footer choice is kept in codeByte for state 45 onward.
                codeByte = heroChoice;
                pushState();
            }
            if (creditsShown && currentState == 22 && hasFlags(512)) unlockStage(7);
            if (canNavigate && getSelectedEntry() != null) {
                String entry = getSelectedEntry();
                switch (currentState) {
                    case 22:
                        if (entry.equals(getString(570360193))) {
                            if (isBonusGateShown()) {
                                playChosenStage = true;
                                nextState = 42;
                            } else {
                                playChosenStage = false;
                                nextState = 40;
                            }
                        } else if (entry.equals(getString(570360075))) {
                            playChosenStage = false;
                            nextState = 40;
                        } else if (entry.equals(getString(570360081))) {
                            playChosenStage = true;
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
                            offerReturnState = 1;
                            nextState = 35;
                        } else {
                            dialogText = getString(570360086);
                            dialogYesState = 39;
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
                            dialogText = getString(570360091);
                            if (demoEnabled) {
                                messageText = errorText;
                                dialogYesState = 36;
                            } else {
                                dialogYesState = 22;
                            }
                            nextState = 33;
                        } else {
                            keyReleases = -1;
                            nextState = 101;
                        }
                        clearHeldKeyFlags();
                        keyPresses = 0;
                        break;
                    case 42:
                        burstCount = getSelectedIndex();
                        stageJustCleared = false;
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
                        selectLocale(localeCodes[selectedRow]);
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
                        // (confirmEntries[1]) leads to dialogYesState; anything else leads to dialogNoState.
                        confirmed = getString(570360064).equals(getSelectedEntry());
                        nextState = confirmed ? dialogYesState : dialogNoState;
                        break;
                    default:
                        break;
                }
            }
            switch (currentState) {
                case 2:
                    // State 2 moves to 3 without setScreen. render draws the "..."
                    // placeholder for states 2, 3 and 5.
                    currentState = 3;
                    break;
                case 3:
                    loadIndex();
                    initDevice();
                    updateScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
                    initScreen();
                    resetMenuLayout(0);
                    loadFonts(false);
                    // localeIndex -1 sends the user to state 4 first, which picks
                    // localeCodes[selectedRow] before state 5.
                    if (localeIndex == -1) { nextState = 4; } else { nextState = 5; }
                    break;
                case 5:
                    initResources();
                    loadLocalizedStrings();
                    nextState = 6;
                    break;
                case 7:
                case 8:
                    soundOn = confirmed;
                    if (confirmed) musicEnabled = false;
                    nextState = 9;
                    break;
                case 9:
                    int i = 200;
                    // Caps each step at 200 ms so a long frame cannot skip most of the slide.
                    if (200 > elapsed) { i = elapsed; }
                    introTime += i;
                    if (canCancel) {
                        nextState = 12;
                        break;
                    } else if (introTime > 1500) {
                        nextState = 10;
                        break;
                    } else {
                        int phase = (introTime % 500) - 250;
                        // phase runs from -250 to 249, so phase * phase peaks at 62500 and logoDrawY runs from
                        // 0 up to bounceHeight. This gives a bounce every 500 ms that touches 0 at
                        // mid-cycle. The multiply comes before the divide to keep precision:
                        // introTime 125 gives a quarter of bounceHeight.
                        logoDrawY = bounceHeight * (phase * phase) / 62500;
                        // Slides logoDrawX from screenWidth at introTime 0 to screenWidth - slideDistance at
                        // 1500. With screenWidth 240, slideDistance 100 and introTime 750, logoDrawX is 140 +
                        // 50 = 190.
                        logoDrawX = (screenWidth - slideDistance) + ((slideDistance * (1500 - introTime)) / 1500);
                        activeScreen = boardList[0];
                        break;
                    }
                case 10:
                    if (canCancel) {
                        nextState = 12;
                        break;
                    }
                    // introTime is used here as the board index. The bounds check below guards
                    // boardList.
                    if (tickTimer(1, elapsed)) { introTime++; }
                    if (introTime < boardList.length) {
                        activeScreen = boardList[introTime];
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
                    // Waits until workerThreads[0] is null. Meanwhile animPhase cycles 0 to 3, one step
                    // per 200 ms.
                    if (workerThreads[0] == null) { nextState = 13; break; }
                    dotTimer += elapsed;
                    if (dotTimer >= 200) {
                        dotTimer = 0;
                        animPhase = (animPhase + 1) % 4;
                    }
                    break;
                case 13:
                    if (canCancel) {
                        nextState = 14;
                        logoImage = null;
                        break;
                    } else if (tickTimer(1, elapsed)) {
                        nextState = 14;
                        logoImage = null;
                        break;
                    } else {
                        introTime += elapsed;
                        break;
                    }
                case 14:
                    // Reenters state 14 while the layout captured at the start of the frame is
                    // mode 5.
                    if (layoutAtStart == 5) nextState = 14;
                    break;
                case 21:
                    nextState = 23;
                    playSound(0, false);
                    break;
                case 23:
                    menuPopup.update(elapsed);
                    if (menuPopup.isFinished()) { nextState = 24; }
                    break;
                case 24:
                    // Scrolls at half the screen height per second, with integer pixels.
                    // screenHeight 320 and elapsed 50 move 8 px, but elapsed below 7 moves 0 px
                    // that frame.
                    int scroll = (((screenHeight * 50) / 100) * elapsed) / 1000;
                    barY -= scroll;
                    // Clamping lands barY exactly on barTargetY, so the equality test below can
                    // fire.
                    if (barY <= barTargetY) { barY = barTargetY; }
                    if (barY == barTargetY) nextState = 22;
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
                    if (canNavigate && ("true".equals(autoFlagText) || stateStackSize == 0)) nextState = 39;
                    break;
                case 36:
                    if (canNavigate) {
                        offerReturnState = 39;
                        nextState = 35;
                    }
                    break;
                case 37:
                    if (canNavigate && "true".equals(autoFlagText)) nextState = 38;
                    break;
                case 38:
                    currentLocale = linkName;
                    nextState = 39;
                    break;
                case 45:
                    if (canNavigate) {
                        if (stageJustCleared) {
                            gameOverFlag = false;
                            nextState = 100;
                        } else nextState = 30;
                        // Demo limit on finished rounds. cursorMax 0 turns it off, and this check
                        // overrides the choice just made.
                        if (demoEnabled && cursorMax > 0 && burstCount >= cursorMax) {
                            messageText = errorText;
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
        if (nextState != 0) setScreen(nextState);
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
                    // 16777215 is white.
                    g.drawString("...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 9:
                case 10:
                case 11:
                    resetClip(g);
                    fillScreen(g, 0);
                    if (activeScreen != null) {
                        activeScreen.drawFrameAt(g, logoDrawX, logoDrawY);
                        if (paused) {
                            resetClip(g);
                        }
                    }
                    break;
                case 12:
                    resetClip(g);
                    fillScreen(g, 0);
                    logoImage.drawFrameAt(g, logoX, logoY);
                    break;
                case 13:
                    resetClip(g);
                    fillScreen(g, 0);
                    logoImage.drawFrameAt(g, logoX, logoY);
                    // The ten bands grow with introTime. With logo height 200 and introTime
                    // 250, height is 20 and each band is filled with 7 lines. logoDrawX and logoDrawY
                    // equal logoX and logoY here, because updateState resets them each frame.
                    int height = (((introTime * 4) * logoImage.getHeight()) / 1000) / 10;
                    int linesPerBand = (height / 3) + 1;
                    for (int bandIndex = 0; bandIndex < 10; bandIndex++) {
                        int logoWidth = logoImage.getWidth();
                        int bandY = logoDrawY + ((logoImage.getHeight() * bandIndex) / 10);
                        for (int line = 0; line < linesPerBand; line++) {
                            g.drawLine(logoDrawX, bandY + line, logoDrawX + logoWidth, bandY + line);
                        }
                    }
                    break;
                case 23:
                case 24:
                    fillScreen(g, 266531);
                    menuPopup.setPosition(screenWidth >> 1, barY);
                    menuPopup.paint(g);
                    break;
                case 40:
                    resetClip(g);
                    fillScreen(g, 0);
                    footerLayer.setPosition(screenWidth >> 1, screenHeight >> 1);
                    footerLayer.paint(g);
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
        stateStack[stateStackSize++] = currentState | selectedRow << 16;
    }

    private static void toggleAudio(int mode) {
        boolean musicState;
        if (mode == 0) {
            // Mode 0 flips sound and turns music off. Any other mode turns sound off and flips
            // music.
            soundOn = !soundOn;
            musicState = false;
        } else {
            soundOn = false;
            if (!musicEnabled) {
                musicState = true;
            } else {
                musicState = false;
            }
        }
        musicEnabled = musicState;
        // With sound on, the sound plays and the method returns before stopSound. Otherwise
        // stopSound always runs.
        if (soundOn) {
            playSound(721879393, false);
            return;
        }
        stopSound();
    }

    private static String[] buildMenuEntries() {
        menuItems.removeAllElements();
        menuItems.addElement(new StringBuffer().append(getString(570360071)).append(" ").append(soundOn ? getString(570360073) : getString(570360074)).toString());
        // The extra entry appears only when idle is false.
        if (!idle) { menuItems.addElement(getString(570360085)); }
        return vectorToArray(menuItems);
    }

    private static void initResources() {
        initTables();
        // The unit types and their scripts (src/data/MakeUnits.java).
        loadData(openResource(50332075));
        closeStream();
        loadResources(loadIntArray(622002550));
        confirmEntries = new String[]{getString(570360065), getString(570360064)};
        logoImage = new BattleEngine(loadResource(33554814));
        // Evicted only after logoImage has been built from it.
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
        loadTables();
        initAnimations();
        loadProgress = 100;
        showPanel(new BattleEngine(loadResource(50332034)), 90);
        loadProgress = 100;
        closeStream();
    }

    private static boolean isBonusGateShown() {
        return bonusGateShown;
    }

    private static int getGateValue() {
        return gateValue;
    }

    private static int getCodeByte() {
        return codeByte;
    }

    private static void unlockStage(int value) {
        // gateValue only rises, and values of 8 or more are ignored. Each raise is saved.
        if (value < 8 && value > gateValue) {
            gateValue = value;
            bonusGateShown = true;
            saveSettings();
        }
    }

    private static boolean isSoundOn() {
        return soundOn;
    }

    private static boolean isMusicEnabled() {
        return musicEnabled;
    }

    private static void resetGate() {
        gateValue = 0;
        bonusGateShown = false;
        saveSettings();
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
            selectionHighlight.show(9, 0, false);
            upArrow.show(10, 0, false);
            downArrow.show(11, 0, false);
        }
        boundsX = 0;
        boundsY = 0;
        boundsW = screenWidth;
        boundsH = screenHeight;
        boundsFlags = 0;
        menuVisible = true;
        focusBoard = null;
        menuEntries = null;
        textLayout = null;
        gap = 0;
        setFocusLabels(null, null);
    }

    private static void setFocusLabels(String left, String right) {
        menuTitle = left;
        menuSubtitle = right;
    }

    private static boolean isMenuAvailable() {
        return true;
    }

    private static void showList(String[] entries, String left, String right) {
        plainDialog = false;
        resetMenuLayout(1);
        menuEntries = entries;
        // The list is at least three quarters of the bounds width and widens to its widest entry.
        listWidth = boundsW * 3 / 4;
        for (int i = 0; i < menuEntries.length; i++) {
            listWidth = Math.max(listWidth, fonts[0].width(menuEntries[i]));
        }
        setFocusLabels(left, right);
        selectedRow = 0;
        layoutMenu();
        // Starts one and a half screens across: a width of 240 gives 360.
        slideOffset = screenWidth * 3 >> 1;
    }

    private static void showText(String text, String left, String right, boolean plain) {
        plainDialog = plain;
        resetMenuLayout(2);
        menuEntries = new String[]{text};
        setFocusLabels(left, right);
        layoutMenu();
        slideOffset = screenWidth * 3 >> 1;
    }

    private static void showBlank() {
        resetMenuLayout(3);
        layoutMenu();
    }

    private static void showPanel(BattleEngine menu, int timeout) {
        resetMenuLayout(4);
        focusBoard = menu;
        // A negative timeout means no timeout.
        if (timeout < 0) { timeout = Integer.MAX_VALUE; }
        panelTimeout = timeout;
        layoutMenu();
    }

    private static void layoutMenu() {
        String text = null;
        switch (layoutMode) {
            case 1:
                layoutList();
                break;
            case 2:
                text = menuEntries[0];
                break;
            case 3:
                layoutBoxSized(boundsW, boundsH);
                break;
            case 4:
                layoutBoxSized(focusBoard.getWidth(), focusBoard.getHeight());
                break;
            default:
                break;
        }
        if (text != null) {
            layoutTextMenu(text);
        }
    }

    private static boolean hasMenuDecor() {
        if (isLoaded() && !plainDialog && sectionLoaded[18] != null && sectionLoaded[18][0]) {
            return true;
        }
        return false;
    }

    private static void measurePopup() {
        menuPopup.seekFrame(menuPopup.rows[0][7] - 1);
        menuPopup.layout();
        menuPopup.show(8, 0, false);
        popupHeight = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void measureHighlight() {
        selectionHighlight.open(18, 0);
        selectionHighlight.show(9, 0, false);
        selectionHighlight.seekFrame(selectionHighlight.rows[0][7] - 1);
        selectionHighlight.layout();
        highlightHeight = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void measureArrows() {
        upArrow.open(18, 0);
        upArrow.show(10, 0, false);
        downArrow.open(18, 0);
        downArrow.show(11, 0, false);
        upArrow.layout();
        arrowHeight = Dialog.bounds[3] - Dialog.bounds[1];
    }

    private static void computeMenuBounds() {
        boundsX = 0;
        // With lineHeight 12 and no decoration, boundsY is 18 + 2 = 20 and boundsH is
        // screenHeight - 34.
        boundsY = (!hasMenuDecor() ? 0 : popupHeight) + fonts[0].height * 3 / 2 + 2;
        boundsW = screenWidth;
        boundsH = screenHeight - (!hasMenuDecor() ? 0 : popupHeight) - fonts[0].height * 3 / 2 - 4 - fonts[0].height;
        padding = 4;
    }

    private static void layoutList() {
        int optionsHeight = arrowHeight;
        if (hasMenuDecor()) {
            itemHeight = highlightHeight;
        } else {
            itemHeight = fonts[0].height + 6;
        }
        computeMenuBounds();
        boundsY += optionsHeight;
        boundsH -= optionsHeight;
        // itemHeight must be positive here. With decorations it comes from highlightHeight, which
        // measureHighlight sets.
        int maxVisibleItems = boundsH / itemHeight;
        int remainder = boundsH % itemHeight;
        int totalItems = menuEntries.length;
        if (maxVisibleItems > totalItems) {
            // A short list is centred: the top gains half of every unused row and the height loses
            // all of it. With boundsH 200, itemHeight 18 and 5 entries, there are 11 rows and a
            // remainder of 2. boundsY gains 54 + 1 and boundsH ends at 90 = 5 * 18.
            boundsY += (maxVisibleItems - totalItems) * (itemHeight / 2);
            boundsH -= (maxVisibleItems - totalItems) * itemHeight;
        }
        boundsY += remainder / 2;
        boundsH -= remainder;
        // visibleRows is the number of visible rows and firstVisibleRow the first visible one. selectIndex
        // keeps both in step.
        visibleRows = Math.min(totalItems, maxVisibleItems);
        firstVisibleRow = 0;
    }

    private static void layoutTextMenu(String text) {
        computeMenuBounds();
        int optionsHeight = arrowHeight;
        boundsY += optionsHeight;
        // The options height comes off the height twice but moves the top only once.
        boundsH -= optionsHeight * 2;
        if (text != null) {
            textLayout = fonts[0].layoutText(text, innerWidth());
            int len = textLayout[1].length;
            int innerH = innerHeight();
            int rowH = rowSpan();
            // scrollPositions counts scroll positions: 10 lines with 4 visible gives 7.
            visibleRows = Math.min(len, innerH / rowH);
            scrollPositions = (len - visibleRows) + 1;
            firstVisibleRow = 0;
            int maxWidth = 0;
            if ((boundsFlags & 64) != 0) {
                for (int i : textLayout[3]) { maxWidth = Math.max(i, maxWidth); }
            } else {
                maxWidth = boundsW;
            }
            int textWidth = maxWidth;
            int paddingX2 = 2 * padding;
            int textHeight = (visibleRows * rowSpan()) + paddingX2;
            layoutBoxSized(textWidth + paddingX2, textHeight);
        }
    }

    private static int getSelectedIndex() {
        return selectedRow;
    }

    private static String getSelectedEntry() {
        String entry = null;
        // Null unless a list is showing (layoutMode 1).
        if (isMenuAvailable() && layoutMode == 1) {
            entry = menuEntries[selectedRow];
        }
        return entry;
    }

    private static void selectIndex(int newIndex) {
        if (layoutMode == 1) {
            boolean scroll = false;
            // A jump of more than one (a wrap), stepping down from the last visible row, or
            // stepping up from the first visible row moves the window.
            if (Math.abs(selectedRow - newIndex) > 1) { scroll = true; }
            else if (selectedRow == (firstVisibleRow + visibleRows) - 1) { if (selectedRow < newIndex) scroll = true; }
            else if (selectedRow == firstVisibleRow && selectedRow > newIndex) scroll = true;
            // Wraps -1 to the last entry and length to 0. It holds for newIndex no lower than
            // -length.
            int idx = (newIndex + menuEntries.length) % menuEntries.length;
            if (scroll) {
                // Moving down leaves idx as the last visible row; a wrap up leaves it as the
                // first. With visibleRows 4 and 10 entries, going down from 3 to 4 gives firstVisibleRow 1.
                // Wrapping up from 0 to 9 gives firstVisibleRow 6, showing rows 6 to 9.
                if (idx >= visibleRows) { if (idx > selectedRow) { firstVisibleRow = (idx - visibleRows) + 1; } else { firstVisibleRow = idx; } }
                else if (idx == 0) { firstVisibleRow = 0; } else { firstVisibleRow--; firstVisibleRow = Math.max(firstVisibleRow, 0); }
            }
            selectedRow = idx;
        }
    }

    private static void moveSelection(int delta) {
        selectIndex(selectedRow + delta);
    }

    private static void setMenuEntries(String[] entries) {
        menuEntries = entries;
        layoutMenu();
    }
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
    public static int repaintMode;
    public static String appName;
    public static boolean idlePlus = false;
    private static int[] keyCodes;
    public static int ammoMax;
    public static int layoutCheckFlags;
    public static char[] charBufferA;
    public static char[] charBufferB;
    public static boolean settingsChanged;
    private static boolean soundReady = false;
    private static int[] softKeyCodes = new int[3];
    public static BattleEngine sharedEngine;
    public static boolean loadingDone;
    public static int[] resourceSizes;
    public static byte[] packData;
    public static byte[] imageData;
    public static byte[] soundData;
    public static Dialog[] dialogs;
    public static boolean idle = false;
    public static int dialogYesState;
    public static int dialogNoState = 1;
    private static int offerReturnState;
    private static String linkName;
    public static Dialog menuPopup = new Dialog();
    public static int barY;
    public static int barTargetY;
    public static Dialog footerLayer = new Dialog();
    public static byte heroChoice;
    public static byte heroPickStep;
    public static int[] stateStack = new int[10];
    public static int stateStackSize = 0;
    private static String[] confirmEntries;
    private static int countdownTime;
    public static int dotTimer = 0;
    public static int animPhase = 0;
    private static int logoDrawX;
    private static int logoDrawY;
    private static int slideDistance;
    private static int bounceHeight;
    private static int introTime;
    private static int logoX;
    private static int logoY;
    private static BattleEngine logoImage;
    private static BattleEngine activeScreen;
    private static BattleEngine[] boardList;
    private static int boardCount;
    public static int loadProgress;
    public static int[] boardTimings;
    public static boolean bonusGateShown = false;
    public static int padding = 6;
    public static BattleEngine focusBoard;
    public static String[] menuEntries;
    public static int listWidth;
    public static String menuTitle;
    public static String menuSubtitle;
    public static int selectedRow;
    public static int itemHeight;
    public static char[][] textLayout;
    public static int visibleRows;
    public static int scrollPositions;
    public static int firstVisibleRow;
    public static int boundsX;
    public static int boundsY;
    public static int boundsW;
    public static int boundsH;
    public static int boundsFlags;
    public static int gap;
    public static int layoutMode;
    public static int panelTimeout;
    public static Dialog selectionHighlight = new Dialog();
    public static Dialog upArrow = new Dialog();
    public static Dialog downArrow = new Dialog();
    public static int slideOffset;
    public static boolean plainDialog = false;
    public static int popupHeight;
    public static int highlightHeight;
    public static int arrowHeight;
    public static int boostSpeed;
    public static int boostLimit;
    public static int scrollY2;
    public static int activeSlot;
    public static int bonusMax;
    public static int dropLimit;
    public static short lookupTable[];
    public static int downKeyCode;
    private static boolean hidden;
    public static boolean bottomVisible;
    public static char dotChars[] = {
        '.'
    };
    public static String currentLabel;
    public static int axisResult[] = new int[2];
    public static int menuCenterX;
    public static final int EFFECT_ID_I = Unit.defaultId;
    public static final int EFFECT_ID_F = Unit.altId;
    public static final int EFFECT_ID_E = Unit.altId;
    public static final int EFFECT_ID_J = Unit.defaultId;
    public static final int EFFECT_ID_D = Unit.defaultId;

    private static void handleInput(int delta) {
        if(!menuVisible) {
            return;
        }
        // This is recomputed every frame so that text centring follows the current screen width.
        menuCenterX = screenWidth >> 1;
        boolean upPressed = hasFlags(256);
        boolean downPressed = hasFlags(128);
        switch(layoutMode) {
        case 1:
            if(upPressed && isMenuAvailable()) {
                moveSelection(-1);
                if(hasMenuDecor()) {
                    selectionHighlight.show(9, 0, false);
                    upArrow.show(10, 0, false);
                }
            } else
            if(downPressed && isMenuAvailable()) {
                moveSelection(1);
                if(hasMenuDecor()) {
                    selectionHighlight.show(9, 0, false);
                    downArrow.show(11, 0, false);
                }
            }
            if(hasMenuDecor() && isMenuAvailable()) {
                selectionHighlight.update(delta);
                upArrow.update(delta);
                downArrow.update(delta);
            }
            break;

        case 2:
            if(upPressed && isMenuAvailable()) {
                // firstVisibleRow is kept within 0..scrollPositions-1, so the scroll never passes the first or
                // last line.
                firstVisibleRow = Math.max(0, firstVisibleRow - 1);
                if(hasMenuDecor()) {
                    upArrow.show(10, 0, false);
                }
            } else
            if(downPressed && isMenuAvailable()) {
                firstVisibleRow = Math.min(firstVisibleRow + 1, scrollPositions - 1);
                if(hasMenuDecor()) {
                    downArrow.show(11, 0, false);
                }
            }
            if(hasMenuDecor() && isMenuAvailable()) {
                upArrow.update(delta);
                downArrow.update(delta);
            }
            break;

        // The timer starts on the first pass. Layout 5 follows when it runs out or flag 16 is
        // seen.
        case 4:
            if(!isTimerActive(0)) {
                startTimer(0, panelTimeout);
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
        int top = boundsY;
        int width = boundsW;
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
                font.drawChars(graphics, dotChars, dotX, dotY, Graphics.TOP | Graphics.LEFT);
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
            // The board is centred horizontally on the screen middle.
            focusBoard.drawFrameFlags(graphics, screenWidth >> 1, (screenHeight - focusBoard.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
            break;
        }
    }

    private static void paintFrame(Graphics graphics, boolean showTitle) {
        fillScreen(graphics, 0x41123);
        if(hasMenuDecor()) {
            menuPopup.setPosition(screenWidth >> 1, barY);
            menuPopup.paint(graphics);
        }
        if(showTitle && menuTitle != null) {
            // With the menu decoration the title sits below the popup; without it, one line down.
            // Either way it is offset by half a line.
            fonts[0].drawString(graphics, menuTitle, menuCenterX, (!hasMenuDecor() ? fonts[0].height : popupHeight) + (fonts[0].height >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void paintList(Graphics graphics) {
        int left = boundsX;
        int top = boundsY;
        int width = boundsW;
        int rowHeight = 0;
        int y = top - 2;
        if(hasMenuDecor() && isMenuAvailable()) {
            upArrow.setPosition(width >> 1, y);
            upArrow.paint(graphics);
        }
        int highlightX = (width - listWidth) / 2;
        // This draws a window of visibleRows rows starting at firstVisibleRow. menuEntries must have at least
        // firstVisibleRow + visibleRows entries.
        for(int row = firstVisibleRow; row < firstVisibleRow + visibleRows; row++) {
            // Only the selected row gets the selectionHighlight or the highlight bar, which is centred
            // using width listWidth.
            if(row == selectedRow) {
                int highlight = 0x225293;
                if(hasMenuDecor() && isMenuAvailable()) {
                    selectionHighlight.setPosition(screenWidth >> 1, top + (itemHeight >> 1));
                    selectionHighlight.paint(graphics);
                } else
                if(isMenuAvailable()) {
                    fillColorRect(graphics, left + highlightX, top, listWidth, itemHeight, highlight);
                }
            }
            graphics.setColor(0xffffff);
            fonts[0].drawString(graphics, menuEntries[row], menuCenterX, top + itemHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            top += itemHeight + rowHeight;
        }
        int bottom = top;
        if(hasMenuDecor() && isMenuAvailable()) {
            downArrow.setPosition(width >> 1, bottom + (arrowHeight << 1));
            downArrow.paint(graphics);
        }
    }

    private static void paintOptions(Graphics graphics) {
        int left = boundsX;
        int top = boundsY;
        int width = boundsW;
        int height = boundsH;
        if(textLayout == null) {
            return;
        }
        int arrowGap = arrowHeight;
        if(firstVisibleRow > 0) {
            int y = top;
            if(isMenuAvailable()) {
                upArrow.setPosition(width >> 1, y);
                upArrow.paint(graphics);
            }
        }
        if(firstVisibleRow < scrollPositions - 1) {
            int y = top + height + arrowGap;
            if(isMenuAvailable()) {
                downArrow.setPosition(width >> 1, y);
                downArrow.paint(graphics);
            }
        }
        graphics.setColor(0xffffff);
        // When the whole text fits there is no up arrow, so the text moves up by the arrow gap.
        int y = top + padding + (scrollPositions <= 1 ? -arrowGap : 0);
        if(menuSubtitle != null) {
            // textLayout row 0 holds the characters, and rows 1 and 2 hold each line's start and
            // end. The heading line is trimmed by one character at each end.
            fonts[0].drawClipped(graphics, textLayout[0], textLayout[1][0] + 1, textLayout[2][0] - 1, menuCenterX, y + gap / 2, left, top, width, height, Graphics.HCENTER | Graphics.TOP);
            y += rowSpan();
        }
        for(int row = firstVisibleRow; row < firstVisibleRow + visibleRows; row++) {
            // When a heading is shown, the first window row is not drawn again here. Away from the
            // top, it also skips one extra line.
            if(menuSubtitle != null && row == firstVisibleRow) {
                if(row != 0) {
                    y += rowSpan();
                    row++;
                }
            } else {
                fonts[0].drawClipped(graphics, textLayout[0], textLayout[1][row] + 0, textLayout[2][row] - 0, menuCenterX, y + gap / 2, left, top, width, height, Graphics.HCENTER | Graphics.TOP);
                y += rowSpan();
            }
        }
    }

    private static int innerWidth() {
        return boundsW - 2 * padding;
    }

    private static int innerHeight() {
        return boundsH - 2 * padding;
    }

    private static int rowSpan() {
        return fonts[0].height + gap;
    }

    private static void layoutBox(int x, int y, int w, int h, int flags) {
        boundsX = x;
        boundsY = y;
        boundsW = w;
        boundsH = h;
        boundsFlags = flags;
        // The flag bits per axis are: centre 0x10 for x and 0x20 for y, end 2 and 8, stretch
        // 0x100/0x40 and 0x200/0x80. Each result must be read from axisResult before the next call
        // overwrites it.
        alignAxis(boundsX, boundsW, screenWidth, (boundsFlags & 0x10) != 0, (boundsFlags & 2) != 0, (boundsFlags & 0x100) != 0, (boundsFlags & 0x40) != 0);
        boundsX = axisResult[0];
        boundsW = axisResult[1];
        alignAxis(boundsY, boundsH, screenHeight, (boundsFlags & 0x20) != 0, (boundsFlags & 8) != 0, (boundsFlags & 0x200) != 0, (boundsFlags & 0x80) != 0);
        boundsY = axisResult[0];
        boundsH = axisResult[1];
        layoutMenu();
    }

    private static void layoutBoxSized(int sizeW, int sizeH) {
        alignAxisFixed(boundsX, boundsW, sizeW, (boundsFlags & 0x10) != 0, (boundsFlags & 2) != 0, (boundsFlags & 0x40) != 0);
        boundsX = axisResult[0];
        boundsW = axisResult[1];
        alignAxisFixed(boundsY, boundsH, sizeH, (boundsFlags & 0x20) != 0, (boundsFlags & 8) != 0, (boundsFlags & 0x80) != 0);
        boundsY = axisResult[0];
        boundsH = axisResult[1];
        // The flags are consumed here, so any later layout pass sees no alignment bits.
        boundsFlags = 0;
    }

    // Resolves position and size along one axis; the result is left in axisResult.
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
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    /**
     * When stretched, size becomes extent. Centred keeps the same middle, so pos 10, size 100 and
     * extent 60 give pos 30. The result is left in axisResult.
     */
    private static void alignAxisFixed(int pos, int size, int extent, boolean centered, boolean anchoredEnd, boolean stretch) {
        if(stretch) {
            if(centered)
                pos += (size - extent) / 2;
            else
            if(anchoredEnd)
                pos += size - extent;
            size = extent;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    private static void clearState(int index) {
        setStateField(index, 0);
    }

    private static void updateEntityState(Unit unit, int index) {
        int offsetX = 0;
        int offsetY = 0;
        int posX = unit.posX;
        int posY = unit.posY;
        int slot = -1;
        if((slot = unit.findSlot(16)) != -1) {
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
        int state = getStateField(index);
        short target = unit.id;
        // The state cell holds 0 (not yet known), 1 (inside) or 2 (outside). A symbol is sent only
        // on a change: 130 on entering, 207 on leaving.
        if(inside && (state == 0 || state == 2)) {
            setStateField(index, 1);
            int idx = -1;
            if((idx = findIndex(unit.id)) == -1) {
                buildCode(unit);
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

    private static int getStateField(int index) {
        return Unit.data[index + 3];
    }

    private static void setStateField(int index, int value) {
        Unit.data[index + 3] = value;
    }

    private static void chooseEntityTarget(Unit unit, int index) {
        int slot = unit.findSlot(40);
        if(getHealth(index) > 0) {
            setGaugeLock(slot, getGaugeLock(slot) + 1);
            if(getGaugeLock(slot) > 1) {
                setAnimFrame(slot, getGaugeLock(slot));
            }
            setGaugeLockTimer(slot, 0);
            if(getGaugeLock(slot) > 1) {
                setGaugeFirstPercent(slot, 0);
                setGaugeSecondPercent(slot, 0);
                setGaugeFirstTimer(slot, 0);
                setGaugeSecondTimer(slot, 0);
                setGaugeExtra(slot, -1);
                int scaled = 0;
                // Repeated calls scale up. For example, count 3 and health 25 give 50, capped at
                // the slot's max level.
                scaled = (getGaugeLock(slot) - 1) * getHealth(index);
                scaled = min(scaled, getGaugeMax(slot));
                setCurrentHealth(index, scaled);
                return;
            }
            unit.removeComponent(41);
            return;
        }
        // Zero or negative health resets the slot to its starting values before any link lookup.
        // The early return below then skips only the frame update.
        setGaugeLock(slot, 0);
        setGaugeLockTimer(slot, 0);
        setGaugeFirstPercent(slot, 100);
        setGaugeSecondPercent(slot, 100);
        setGaugeFirstTimer(slot, 2000);
        setGaugeSecondTimer(slot, 2000);
        int linkNode = -1;
        if((linkNode = findBySlot(79)) == -1) {
            return;
        }
        int linkTarget = getLinkTarget(linkNode);
        Unit linked = Unit.get(linkTarget);
        int frameSlot = linked.findSlot(53);
        int animSlot = linked.findSlot(53);
        playSequence(getScreenSprite(frameSlot), getAnimBase(animSlot), 0, false);
    }

    private static void stepEntity(Unit unit, int index, int amount) {
        int maxHp = getMaxHealth(index);
        int hp = getHealth(index);
        int slot = unit.findSlot(40);
        int slotLimit = getGaugeValue(slot);
        // This guard keeps the division below from dividing by zero. A unit with no max loses
        // component 41 and adds nothing.
        if(maxHp <= 0) {
            unit.removeComponent(41);
        } else {
            int hpBefore = hp;
            // The amount drawn is proportional, so the hp/max ratio is preserved. For example, hp
            // 50, max 200 and amount 40 give 10, leaving 40 of 160 (still 25%). hp * amount must
            // fit in an int.
            int scaled = hp * amount / maxHp;
            int newMax = maxHp - amount;
            hp = min(scaled, hpBefore);
            setCurrentHealth(index, hpBefore - hp);
            setMaxHealth(index, newMax);
        }
        int total = slotLimit + hp;
        int maxLevel = getGaugeMax(slot);
        int linkNode = -1;
        if((linkNode = findBySlot(79)) == -1) {
            return;
        }
        int linkTarget = getLinkTarget(linkNode);
        Unit linked = Unit.get(linkTarget);
        int frameSlot = linked.findSlot(53);
        int animSlot = linked.findSlot(53);
        // This fires only on the step where the level crosses up to the maximum, not on every step
        // spent at it.
        if(slotLimit < maxLevel && total >= maxLevel) {
            playSequence(getScreenSprite(frameSlot), getFullAnimation(animSlot), 0, true);
        } else
        if(total < maxLevel) {
            int sprite = getScreenSprite(frameSlot);
            int animBase = getAnimBase(animSlot);
            if(getAnimationId(sprite) != animBase) {
                playSequence(sprite, animBase, 0, false);
            }
        }
        // The stored level is always kept within 0..max level.
        int clamped = max(min(total, getGaugeMax(slot)), 0);
        setGaugeValue(slot, clamped);
    }

    private static int getHealth(int index) {
        return Unit.data[index + 1];
    }

    private static void setCurrentHealth(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getMaxHealth(int index) {
        return Unit.data[index + 2];
    }

    private static void setMaxHealth(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void checkEntityTimeout(Unit unit) {
        int slot = -1;
        // A unit with no slot 12 loses component 31.
        if((slot = unit.findSlot(12)) == -1) {
            unit.removeComponent(31);
        }
    }

    private static void stepGauge(Unit unit, int index, int amount) {
        int maxSpeed = getMaxSpeed(index);
        int speed = getSpeed(index);
        int slot = unit.findSlot(29);
        int power = getPowerValue(slot);
        // This guard prevents division by zero and removes component 31 instead.
        if(maxSpeed <= 0) {
            unit.removeComponent(31);
        } else {
            int speedBefore = speed;
            // This is the same proportional draw as stepEntity. For example, speed 30, max 90 and
            // amount 30 give 10, leaving 20 of 60. Unlike stepEntity, the result is not capped by
            // the previous value.
            speed = speed * amount / maxSpeed;
            int newMaxSpeed = maxSpeed - amount;
            setSpeed(index, speedBefore - speed);
            setMaxSpeed(index, newMaxSpeed);
        }
        int sum = power + speed;
        int clamped = 0;
        clamped = max(min(sum, getMaxPower(slot)), 0);
        setPowerValue(slot, clamped);
    }

    private static int getSpeed(int index) {
        return Unit.data[index + 1];
    }

    private static void setSpeed(int index, int value) {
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

    private static void resolveCollision(Unit unit, int index, int maxDist) {
        int unitX = unit.posX;
        int unitY = unit.posY;
        int slot = unit.findSlot(16);
        int motionSlot = unit.findSlot(3);
        if(slot == -1)
            return;
        int dirX = 0;
        int dirY = 0;
        if(motionSlot != -1) {
            int dX = getDx(motionSlot);
            int dY = getDy(motionSlot);
            int flipFlag = getFlipFlag(motionSlot);
            boolean flipped = false;
            // Horizontal motion is mirrored only when the unit is flipped and its motion slot
            // allows flipping.
            if((flipped = unit.flipped) && flipFlag != 0)
                dX = -dX;
            dirX = dX;
            dirY = dY;
        }
        int width = getX(slot);
        int height = getY(slot);
        // A zero or negative size has no area to collide, so nothing is done.
        if(width <= 0 || height <= 0)
            return;
        int sx = unitX - (width >> 1);
        int sy = unitY - height;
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
            if((other = Unit.get(otherId = getLinkTarget(cur))) == unit || (otherSlot = other.findSlot(16)) == -1) {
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
                applySymbol(unit.id, 88);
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
            Unit hit = Unit.get(foundIdx);
            int hitX = hit.posX;
            int hitY = hit.posY;
            int cx = sx + (width >> 1);
            int cy = sy + height;
            // Horizontal push-back happens only when this unit is moving toward the hit unit's x.
            // A unit already moving away keeps its velocity.
            if(dirX > 0 && cx <= hitX || dirX < 0 && cx >= hitX) {
                setDx(motionSlot, 0);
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
                unit.posX = newX;
            }
            // Vertical separation is applied only for this pair of state ids (2 against 14), and
            // only when moving toward the hit unit's y.
            if(unit.group == 2 && hit.group == 14 && (dirY > 0 && cy <= hitY || dirY < 0 && cy >= hitY)) {
                setDy(motionSlot, 0);
                int gapY = height - absolute(cy - hitY) + 128;
                int newY = 0;
                if(cy <= hitY)
                    newY = cy - gapY;
                else
                    newY = cy + gapY;
                unit.posY = newY;
            }
            applySymbol(unit.id, 92);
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

    private static void updateCamera(Unit unit, int index, int amount) {
        // Only the unit the camera currently follows can steer it.
        int focus = getFocus();
        if(Unit.get(focus) != unit)
            return;
        int slot = unit.findSlot(3);
        int viewW = getViewWidth();
        int viewH = getViewHeight();
        boolean flipped = unit.flipped;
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
        int moveX = (dX * getMotionWeightX(index)) >> 10;
        moveX += (viewW * getViewWeightX(index)) >> 10;
        int moveY = (dY * getMotionWeightY(index)) >> 10;
        moveY += (viewH * getViewWeightY(index)) >> 10;
        // Mode 1 is in effect only for this single setTarget call, and it is reset to 0 straight
        // after.
        if(getSnapMode(index) == 1) {
            setSnapMode(1);
        }
        setTarget(unit.posX + pixelsToTiles(moveX), unit.posY + pixelsToTiles(moveY), 0);
        setSnapMode(0);
        updateScroll(true);
    }

    private static int getViewWeightX(int index) {
        return Unit.data[index + 1];
    }

    private static int getViewWeightY(int index) {
        return Unit.data[index + 2];
    }

    private static int getMotionWeightX(int index) {
        return Unit.data[index + 3];
    }

    private static int getMotionWeightY(int index) {
        return Unit.data[index + 4];
    }

    private static int getSnapMode(int index) {
        return Unit.data[index + 5];
    }

    private static void updateEntityTimer(Unit unit, int index) {
        int slot = -1;
        if((slot = unit.findSlot(29)) == -1) {
            return;
        }
        int power = getPowerValue(slot);
        int timer = getTimer(index);
        unit.removeComponent(32);
        // A timer at or below the power value sends 256; a later one sends 257. Component 32 is
        // removed in both cases.
        if(timer <= power) {
            applySymbol(unit.id, 256);
        } else {
            applySymbol(unit.id, 257);
        }
    }

    private static int getTimer(int index) {
        return Unit.data[index + 1];
    }
    public static short[] layerTable;
    public static short[] tileTable;
    public static short[] spriteTable;
    public static int mapColumns;
    public static int mapRows;
    public static GameCanvas stage;
    public static boolean redrawNeeded;
    public static int eventIndex = 0;
    public static int eventCount;
    public static int itemCount;
    public static int pageIndex;
    public static boolean busy = false;
    public static boolean firstFrame = true;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int marginX;
    public static int marginY;
    public static int waitTimer = 0;
    public static int shakeX;
    public static int shakeY;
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
    public static int blinkTimer;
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
    public static int textLineCount;
    public static short[] palette;
    public static int stageNumber;
    public static int lives;
    public static int bonus;
    public static int comboTimer;
    public static int bestScore;
    public static int rank;
    public static int speedLevel = 2;
    public static boolean gameOver;
    public static int clearedCount;
    public static int continueCount = 1;
    public static Dialog sequence = new Dialog();
    public static byte inputMode;
    public static int resumeX;
    public static int resumeY;

    // Attach component: +1 offset x, +2 offset y, +3 mode, +4 anchor (-1 none, -2/-3 screen)
    private static void updateAttach(Unit unit, int component, int segment) {
        int targetId = getTarget(component);
        Unit targetUnit = null;
        // Only the screen anchors -2 and -3 skip the handler check; every other target, including
        // -1, must pass it.
        if (targetId != -2 && targetId != -3 && findIndex(targetId) == -1) {
            return;
        }
        int targetPosX = 0, targetPosY = 0;
        switch (targetId) {
            default: {
                targetUnit = Unit.get(targetId);
                targetPosX = targetUnit.posX;
                targetPosY = targetUnit.posY;
                break;
            }
            case -1: {
                break;
            }
            case -2: case -3: {
                int unitCamX = getScrollX();
                int unitCamY = getScrollY();
                // -2 anchors to the horizontal centre of the bottom view edge; -3 anchors to the
                // view's top-left corner.
                targetPosX = pixelsToTiles(unitCamX + (getViewWidth() >> 1));
                targetPosY = pixelsToTiles(unitCamY + getViewHeight());
                if (targetId == -3) {
                    targetPosX = pixelsToTiles(unitCamX);
                    targetPosY = pixelsToTiles(unitCamY);
                }
                break;
            }
        }
        int offsetX = getAnchorX(component);
        int offsetY = getAnchorY(component);
        int speedSlot;
        if ((speedSlot = unit.findSlot(3)) != -1) {
            int speedX = getDx(speedSlot);
            int speedY = getDy(speedSlot);
            if (getFlipFlag(speedSlot) != 0 && unit.flipped) {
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
            boolean facingLeft = targetUnit != null && targetUnit.flipped;
            if (facingLeft) {
                offsetX = -offsetX;
            }
            unit.flipped = facingLeft;
        }
        unit.posX = targetPosX + offsetX;
        unit.posY = targetPosY + offsetY;
    }

    private static void setAttachHeader(int component, int value) {
        Unit.data[component] = value;
    }

    public static int getAnchorX(int component) {
        return Unit.data[component + 1];
    }

    public static void setAnchorX(int component, int value) {
        Unit.data[component + 1] = value;
    }

    public static int getAnchorY(int component) {
        return Unit.data[component + 2];
    }

    public static void setAnchorY(int component, int value) {
        Unit.data[component + 2] = value;
    }

    public static int getMode(int component) {
        return Unit.data[component + 3];
    }

    public static void setMode(int component, int value) {
        Unit.data[component + 3] = value;
    }

    public static int getTarget(int component) {
        return Unit.data[component + 4];
    }

    public static void setTarget(int component, int value) {
        Unit.data[component + 4] = value;
    }

    // Nearest unit in the given list, skipping the unit itself and the excluded id.
    private static int findNearest(Unit unit, int list, int excluded) {
        int first = findBySlot(list);
        int end = noneIndex();
        int x = unit.posX;
        int y = unit.posY;
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        for (int node = first; node != end; node = nextMatch(list, node)) {
            int id;
            Unit other;
            int distance;
            // Ties keep the earlier list entry because the test is strictly less. An empty list or
            // one holding only excluded units returns -1.
            if ((other = Unit.get(id = getLinkTarget(node))) != unit && (distance = distanceBetween(x, y, other.posX, other.posY)) < best && id != excluded) {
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
                sendToHandler(findIndex(unit.id), 200);
            }
            return;
        }
        Unit other = Unit.get(target);
        int otherX = other.posX;
        int otherY = other.posY;
        int bounds = unit.findSlot(16);
        int otherBounds = other.findSlot(16);
        // Without bounds on both units nothing is evaluated and the state stays as it is.
        if (bounds != -1 && otherBounds != -1) {
            int height = getY(bounds);
            int otherHeight = getY(otherBounds);
            // posY is the bottom of the bounds, so half the height up gives the centre used for
            // distance.
            int centerY = y - (height >> 1);
            int otherCenterY = otherY - (otherHeight >> 1);
            int near = getApproachNear(component);
            int far = getApproachFar(component);
            int distance = distanceBetween(x, centerY, otherX, otherCenterY);
            boolean facingLeft;
            // negative distance means the target is behind
            if (!(facingLeft = unit.flipped) && otherX - x < 0 || facingLeft && otherX - x >= 0) {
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
                    applySymbol(unit.id, 124);
                }
            }
            if (state != 3 && !changed) {
                if (distance > far * far >> 10) {
                    setApproachState(component, 3);
                    changed = true;
                    applySymbol(unit.id, 200);
                }
            }
            if (state != 4 && !changed) {
                if (distance < 0 && distance >= -(near * near >> 10)) {
                    setApproachState(component, 4);
                    changed = true;
                    applySymbol(unit.id, 125);
                }
            }
            if (state != 5 && !changed) {
                if (distance < -(far * far >> 10)) {
                    setApproachState(component, 5);
                    changed = true;
                    applySymbol(unit.id, 201);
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
        return Unit.data[component + 1];
    }

    private static int getApproachNear(int component) {
        return Unit.data[component + 2];
    }

    private static int getApproachFar(int component) {
        return Unit.data[component + 3];
    }

    private static int getApproachState(int component) {
        return Unit.data[component + 7];
    }

    private static void setApproachState(int component, int value) {
        Unit.data[component + 7] = value;
    }

    private static int getApproachTarget(int component) {
        return Unit.data[component + 8];
    }

    private static void setApproachTarget(int component, int value) {
        Unit.data[component + 8] = value;
    }

    private static int getSpanStart(int component) {
        return Unit.data[component + 1];
    }

    private static int getSpanEnd(int component) {
        return Unit.data[component + 2];
    }

    private static void resetClimb(int component) {
        setClimbLastY(component, 0);
    }

    // Climb component: +1 range, +2 ledge y, +3 last y
    private static void updateClimb(Unit unit, int component) {
        int anchorId;
        if ((anchorId = getLinkTarget(findBySlot(3))) == -1) {
            return;
        }
        Unit anchor = Unit.get(anchorId);
        int attach;
        if ((attach = unit.findSlot(1)) == -1) {
            return;
        }
        int attachY = anchor.posY + getAnchorY(attach);
        int y = unit.posY;
        if (unit.findSlot(50) == -1) {
            return;
        }
        unit.posX = anchor.posX;
        // x is snapped to the anchor before this check, so an out-of-range climb still leaves the
        // unit aligned with it.
        if (attachY - y > getClimbRange(component)) {
            applySymbol(unit.id, 251);
            return;
        }
        int anchorX = anchor.posX;
        int anchorTop;
        // Probing only runs when the anchor's top has more than one 4096 step of room above 0.
        int space = (anchorTop = anchor.posY - getY(anchor.findSlot(16))) - 4096;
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
                if (checkCollisionY(anchorX, probeY, 512, 512, anchorTop)) {
                    landingY = getHitY();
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
            sendToHandler(findIndex(unit.id), 113);
        }
    }

    private static int getClimbRange(int component) {
        return Unit.data[component + 1];
    }

    private static int getClimbLedge(int component) {
        return Unit.data[component + 2];
    }

    private static void setClimbLedge(int component, int value) {
        Unit.data[component + 2] = value;
    }

    private static int getClimbLastY(int component) {
        return Unit.data[component + 3];
    }

    private static void setClimbLastY(int component, int value) {
        Unit.data[component + 3] = value;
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
                setGaugeFirstPercent(component, min(percent, 100));
            }
            // readiness is written from the first timer and then again from the second, so the
            // second timer decides the final value. 1000 units of elapsed time fill 100%; a timer
            // of 250 gives 25%.
            setGaugeSecondTimer(component, getGaugeSecondTimer(component) + elapsed);
            int percent = getGaugeSecondTimer(component) * 100 / 1000;
            setGaugeReady(component, percent >= 100 ? 1 : 0);
            setGaugeSecondPercent(component, min(percent, 100));
        }
    }

    private static int getGaugeValue(int component) {
        return Unit.data[component + 1];
    }

    private static void setGaugeValue(int component, int value) {
        Unit.data[component + 1] = value;
    }

    private static int getGaugeMax(int component) {
        return Unit.data[component + 2];
    }

    private static int getGaugeLockTime(int component) {
        return Unit.data[component + 3];
    }

    private static int getGaugeLock(int component) {
        return Unit.data[component + 4];
    }

    private static void setGaugeLock(int component, int value) {
        Unit.data[component + 4] = value;
    }

    private static int getGaugeReady(int component) {
        return Unit.data[component + 11];
    }

    private static void setGaugeReady(int component, int value) {
        Unit.data[component + 11] = value;
    }

    private static void setGaugeFirstPercent(int component, int value) {
        Unit.data[component + 5] = value;
    }

    private static void setGaugeSecondPercent(int component, int value) {
        Unit.data[component + 6] = value;
    }

    private static int getGaugeLockTimer(int component) {
        return Unit.data[component + 7];
    }

    private static void setGaugeLockTimer(int component, int value) {
        Unit.data[component + 7] = value;
    }

    private static int getGaugeFirstTimer(int component) {
        return Unit.data[component + 8];
    }

    private static void setGaugeFirstTimer(int component, int value) {
        Unit.data[component + 8] = value;
    }

    private static int getGaugeSecondTimer(int component) {
        return Unit.data[component + 9];
    }

    private static void setGaugeSecondTimer(int component, int value) {
        Unit.data[component + 9] = value;
    }

    private static void setGaugeExtra(int component, int value) {
        Unit.data[component + 10] = value;
    }

    private static int getTickStart(int component) {
        return Unit.data[component + 1];
    }

    private static int getTickEnd(int component) {
        return Unit.data[component + 3];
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
            applySymbol(unit.id, 277);
            return;
        }
        // Values 1 to 9 send events 268 to 276, and larger values stay at 276 until the limit is
        // reached, which sends 277 instead.
        applySymbol(unit.id, 267 + (value > 9 ? 9 : value));
    }

    private static void checkCounter(Unit unit, int component) {
        if (getCounterValue(component) >= getCounterLimit(component)) {
            unit.removeComponent(39);
        }
    }

    private static int getCounterLimit(int component) {
        return Unit.data[component + 1];
    }

    private static int getCounterValue(int component) {
        return Unit.data[component + 2];
    }

    private static void setCounterValue(int component, int value) {
        Unit.data[component + 2] = value;
    }

    // Spreads the remaining amount over the remaining time and takes it from health.
    private static void applyDecay(Unit unit, int component, int elapsed, int kind) {
        int remaining = kind == 15 ? getDecayTime(component) : getAltDecayTime(component);
        int amount = kind == 15 ? getDecayAmount(component) : getAltDecayAmount(component);
        int healthSlot;
        if ((healthSlot = unit.findSlot(12)) != -1) {
            int current = getHealth(healthSlot);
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
            setCurrentHealth(healthSlot, current - amount);
            reportHealth(unit, healthSlot, current);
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
        return Unit.data[component + 1];
    }

    private static void setDecayAmount(int component, int value) {
        Unit.data[component + 1] = value;
    }

    private static int getDecayTime(int component) {
        return Unit.data[component + 2];
    }

    private static void setDecayTime(int component, int value) {
        Unit.data[component + 2] = value;
    }

    // Like findNearest, but only units whose vertical extent overlaps this unit's.
    private static int findNearestInReach(Unit unit, int list, int excluded) {
        int first = findBySlot(list);
        int end = noneIndex();
        int x = unit.posX;
        int y = unit.posY;
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        int height = 0;
        int bounds;
        if ((bounds = unit.findSlot(16)) != -1) {
            height = getY(bounds);
        }
        for (int node = first; node != end; node = nextMatch(list, node)) {
            int id;
            Unit other;
            int distance;
            if ((other = Unit.get(id = getLinkTarget(node))) != unit && (distance = distanceBetween(x, y, other.posX, other.posY)) < best && id != excluded) {
                int otherY = other.posY;
                int otherHeight = 1024;
                int otherBounds;
                if ((otherBounds = other.findSlot(16)) != -1) {
                    otherHeight = getY(otherBounds);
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
                sendToHandler(findIndex(unit.id), 203);
            }
            return;
        }
        short id = unit.id;
        int otherX = Unit.get(target).posX;
        int near = getChaseNear(component);
        int far = getChaseFar(component);
        // dx is mirrored so positive always means ahead. Unlike approach, only horizontal distance
        // is used, and it is compared to the ranges unsquared.
        int dx = otherX - x;
        if (unit.flipped) {
            dx = -dx;
        }
        int state = getChaseState(component);
        boolean changed = false;
        if (state != 1 && dx <= near && dx >= 0) {
            setChaseState(component, 1);
            changed = true;
            sendToHandler(findIndex(id), 126);
        }
        if (state != 3 && !changed && dx > far) {
            setChaseState(component, 3);
            changed = true;
            sendToHandler(findIndex(id), 203);
        }
        if (state != 4 && !changed && (dx < 0 && dx >= -near)) {
            setChaseState(component, 4);
            changed = true;
            sendToHandler(findIndex(id), 127);
        }
        if (state != 5 && !changed && dx < -far) {
            setChaseState(component, 5);
            changed = true;
            sendToHandler(findIndex(id), 204);
        }
        if (!changed && getChaseState(component) == 0) {
            setChaseState(component, 6);
        }
    }

    private static int getChaseList(int component) {
        return Unit.data[component + 1];
    }

    private static int getChaseNear(int component) {
        return Unit.data[component + 2];
    }

    private static int getChaseFar(int component) {
        return Unit.data[component + 3];
    }

    private static int getChaseState(int component) {
        return Unit.data[component + 4];
    }

    private static void setChaseState(int component, int value) {
        Unit.data[component + 4] = value;
    }

    private static int getChaseTarget(int component) {
        return Unit.data[component + 5];
    }

    private static void setChaseTarget(int component, int value) {
        Unit.data[component + 5] = value;
    }

    private static boolean isOnScreen(Unit unit) {
        int width = 0;
        int height = 0;
        int x = unit.posX;
        int y = unit.posY;
        int bounds;
        if ((bounds = unit.findSlot(16)) != -1) {
            width = getX(bounds);
            height = getY(bounds);
        }
        // The rectangle is centred on x and rises from y. A unit without bounds is tested as a
        // zero-size rectangle at its position.
        return hitTest(x - (width >> 1), y - height, width, height);
    }

    private static void resetVisibility(int component) {
        setVisibilityState(component, 0);
    }

    // Visibility component: +1 draw level, +2 enabled, +3 state (1/2 on screen, 3/4 off screen)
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
                    if (findIndex(unit.id) == -1) {
                        buildCode(unit);
                    }
                    applySymbol(unit.id, 131);
                    return;
                }
            } else {
                if (state == 4) {
                    setVisibilityState(component, 3);
                    return;
                }
                if (state == 0 || state == 1 || state == 2) {
                    setVisibilityState(component, 4);
                    applySymbol(unit.id, 208);
                }
            }
        }
    }

    private static int getVisibilityKind(int component) {
        return Unit.data[component + 1];
    }

    private static int getVisibilityEnabled(int component) {
        return Unit.data[component + 2];
    }

    private static int getVisibilityState(int component) {
        return Unit.data[component + 3];
    }

    private static void setVisibilityState(int component, int value) {
        Unit.data[component + 3] = value;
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
        int width = getX(bounds = unit.findSlot(16));
        int height = getY(bounds);
        int x = unit.posX;
        int y;
        // The extra 1024 / tile size (one pixel) makes the probe reach the row under a unit that
        // rests on it, since a landing places the unit that far above the row.
        int nextY = (y = unit.posY) + (newDy * elapsed >> 10) + 1024 / getTileSize();
        if (checkCollisionY(x, y, width, height, nextY)) {
            unit.posY = getHitY();
            // A unit already resting with zero dy is placed on the hit and left silent; only a
            // moving unit sends the three landing events.
            if (dy == 0) {
                return;
            }
            newDy = 0;
            applySymbol(id, 100);
            applySymbol(id, 90);
            applySymbol(id, 93);
        }
        setDy(motion, newDy);
        // Event 102 fires once, when the unit turns from rising or resting to falling.
        if (dy <= 0 && newDy > 0) {
            applySymbol(id, 102);
        }
        // Three quarters of the limit; for example a limit of 4096 gives 3072. Crossing it snaps
        // dy straight to the limit.
        int threshold = (fallLimit >> 1) + (fallLimit >> 2);
        if (dy < threshold && newDy >= threshold) {
            setDy(motion, fallLimit);
            applySymbol(id, 101);
        }
        if (dy < fallLimit && newDy >= fallLimit) {
            setDy(motion, fallLimit);
            applySymbol(id, 103);
        }
    }

    private static int getGravity(int component) {
        return Unit.data[component + 1];
    }

    private static int getFallLimit(int component) {
        return Unit.data[component + 2];
    }

    // Sends an event when health crosses one of the percentage bands.
    private static void reportHealth(Unit unit, int component, int previousHealth) {
        int health = getHealth(component);
        int maxHealth = getMaxHealth(component);
        short id = unit.id;
        if (health >= maxHealth) {
            setCurrentHealth(component, maxHealth);
            applySymbol(id, 123);
            return;
        }
        if (health <= 0) {
            setCurrentHealth(component, 0);
            applySymbol(id, 122);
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
            applySymbol(id, 121);
            return;
        }
        if (percent <= 75 && percent > 66 && (previousPercent > 75 || previousPercent <= 66)) {
            applySymbol(id, 120);
            return;
        }
        if (percent <= 66 && percent > 50 && (previousPercent > 66 || previousPercent <= 50)) {
            applySymbol(id, 119);
            return;
        }
        if (percent <= 50 && percent > 33 && (previousPercent > 50 || previousPercent <= 33)) {
            applySymbol(id, 118);
            return;
        }
        if (percent <= 33 && percent > 25 && (previousPercent > 33 || previousPercent <= 25)) {
            applySymbol(id, 117);
            return;
        }
        if (percent <= 25 && percent > 10 && (previousPercent > 25 || previousPercent <= 10)) {
            applySymbol(id, 116);
            return;
        }
        // The lowest band fires only when coming from above 10%, not from 0.
        if (percent <= 10 && percent > 0 && previousPercent > 10) {
            applySymbol(id, 115);
        }
    }

    public static int bonusTimer;

    public static int boostCount;

    public static int lastTileIndex = -1;

    public static int borderWidth = 0;

    public static final int EFFECT_ID_A = Unit.none;

    public static final int EFFECT_ID_B = Unit.defaultId;

    public static final int EFFECT_ID_C = Unit.defaultId;

    public static final int EFFECT_ID_G = Unit.defaultId;

    public static final int EFFECT_ID_H = Unit.altId;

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

    public static int cursorIndex;

    public static int activeMode;

    public static int cursorCol;

    public static short[] frameSeqK2;

    public static boolean dirty3;

    public static int hitCount;

    /**
     * This value is computed once at class initialisation. Changing boardSize later does not
     * update it.
     */
    public static int boardMax = boardSize - 1;

    public static boolean active2 = true;

    public static int ammoValue;

    public static int borderColor;
    public static int fillColor;

    public static int padLeft;

    public static int padTop;

    public static boolean dirty4;

    public static int density;
    public static int blockSize;

    public static int burstThreshold;

    public static int mixThreshold;

    // Component records live in Unit.data; each accessor reads or writes one field
    // at a fixed offset from the record's start index.
    private static int getFrame(int index) {
        return Unit.data[index + 1];
    }

    private static void setFrame(int index, int value) {
        Unit.data[index + 1] = value;
    }

    /**
     * Several record kinds reuse the same offsets (getFrame, getDelay and getPower all read offset
     * 1). The index must point at the matching kind of record.
     */
    private static int getEndFrame(int index) {
        return Unit.data[index + 2];
    }

    private static int getDelay(int index) {
        return Unit.data[index + 1];
    }

    private static void setDelay(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getRepeat(int index) {
        return Unit.data[index + 2];
    }

    private static void setRepeat(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void startIconAnimation(Unit unit, int index) {
        int linkIndex;
        if ((linkIndex = unit.findSlot(46)) != -1) {
            playSequence(getIconSprite(linkIndex), getPower(index), 0, getKind(index) == 1);
        }
    }

    private static void stepIconAnimation(Unit unit, int elapsed) {
        int linkIndex;
        if ((linkIndex = unit.findSlot(46)) == -1) {
            return;
        }
        int slot;
        updateAnimation(slot = getIconSprite(linkIndex), elapsed);
    }

    private static int getPower(int index) {
        return Unit.data[index + 1];
    }

    private static int getKind(int index) {
        return Unit.data[index + 2];
    }

    private static void resetDialog(int index) {
        setOpenTime(index, 0);
        setSlideTime(index, 0);
        setFullHeight(index, 1);
    }

    /**
     * The record at index holds the dialog box state: offset 10 is the time the portrait has slid and
     * offset 12 the resulting screen X. Both the box height and the slide distance are scaled by
     * getOpenSpeed / 1000, so a speed of 1000 moves one unit per unit of value.
     */
    private static void updateDialog(Unit unit, int index, int value) {
        int fontHeight = getFontHeight(1);
        // The default step is 30% of the view height, so a 320 pixel view gives 96. With a duration
        // above zero the step becomes the font height plus four times getBoxMargin instead.
        int step = getViewHeight() * 30 / 100;
        if (getDialogDuration(index) > 0) {
            step = fontHeight + (getBoxMargin(index) << 2);
        }
        setFullHeight(index, step);
        if (getBoxHeight(index) < step) {
            setOpenTime(index, getOpenTime(index) + value);
        }
        int height;
        if ((height = getOpenSpeed(index) * getOpenTime(index) / 1000) > step) {
            height = step;
        }
        setBoxHeight(index, height);
        int linkIndex;
        updateAnimation(getArrowSprite(linkIndex = unit.findSlot(52)), value);
        // When the portrait has no animation on side 1, the close event is sent at once and the distance
        // update below is skipped.
        if (getAnimationId(getPortraitSprite(linkIndex)) == -1) {
            int event;
            if ((event = getNextScript(index)) == -1) {
                event = 290;
            }
            if (getSide(index) == 1) {
                grantReward(event, getNextType(index));
                return;
            }
        }
        int max = getBoundsWidth(getPortraitSprite(linkIndex));
        setSlideTime(index, getSlideTime(index) + value);
        int distance;
        // The distance is clamped to the slot's max. On side 1, reaching max ends the trip: the
        // close event (290 when none is set) goes to the next type and the portrait x is left unchanged.
        if ((distance = getOpenSpeed(index) * getSlideTime(index) / 1000) > max) {
            distance = max;
            if (getSide(index) == 1) {
                int event;
                if ((event = getNextScript(index)) == -1) {
                    event = 290;
                }
                grantReward(event, getNextType(index));
                return;
            }
        }
        if (getSide(index) == 1) {
            if (getDirection(index) == 1) {
                setPortraitX(index, -distance);
                return;
            }
            // Side 1 moves outward past the screen edge. Direction 1 goes off the left edge
            // (portrait x = -distance), and any other direction goes off the right edge (viewWidth + distance).
            setPortraitX(index, getViewWidth() + distance);
            return;
        }
        if (getDirection(index) == 1) {
            // Side 0 moves inward from max pixels off screen. With max 40, distance 10 and
            // viewWidth 240, direction 1 gives -30 and the other direction gives 270. At distance
            // == max both sit exactly on the edge.
            setPortraitX(index, -max + distance);
            return;
        }
        setPortraitX(index, (getViewWidth() + max) - distance);
    }

    private static int getBoxMargin(int index) {
        return Unit.data[index + 1];
    }

    private static int getOpenSpeed(int index) {
        return Unit.data[index + 2];
    }

    private static int getOpenTime(int index) {
        return Unit.data[index + 3];
    }

    private static void setOpenTime(int index, int value) {
        Unit.data[index + 3] = value;
    }

    private static int getTextId(int index) {
        return Unit.data[index + 4];
    }

    private static void setTextId(int index, int value) {
        Unit.data[index + 4] = value;
    }

    private static int getBoxHeight(int index) {
        return Unit.data[index + 5];
    }

    private static void setBoxHeight(int index, int value) {
        Unit.data[index + 5] = value;
    }

    private static int getLimit(int index) {
        return Unit.data[index + 6];
    }

    private static int getDirection(int index) {
        return Unit.data[index + 8];
    }

    private static void setDirection(int index, int value) {
        Unit.data[index + 8] = value;
    }

    private static int getColor(int index) {
        return Unit.data[index + 9];
    }

    private static void setColor(int index, int value) {
        Unit.data[index + 9] = value;
    }

    private static int getSlideTime(int index) {
        return Unit.data[index + 10];
    }

    private static void setSlideTime(int index, int value) {
        Unit.data[index + 10] = value;
    }

    private static int getSide(int index) {
        return Unit.data[index + 11];
    }

    private static void setSide(int index, int value) {
        Unit.data[index + 11] = value;
    }

    private static int getPortraitX(int index) {
        return Unit.data[index + 12];
    }

    private static void setPortraitX(int index, int value) {
        Unit.data[index + 12] = value;
    }

    private static int getHealth2(int index) {
        return Unit.data[index + 13];
    }

    private static void setHealth(int index, int value) {
        Unit.data[index + 13] = value;
    }

    private static int getTextHeight(int index) {
        return Unit.data[index + 14];
    }

    private static void setTextHeight(int index, int value) {
        Unit.data[index + 14] = value;
    }

    private static int getTextWidth(int index) {
        return Unit.data[index + 15];
    }

    private static void setTextWidth(int index, int value) {
        Unit.data[index + 15] = value;
    }

    private static int getDialogDuration(int index) {
        return Unit.data[index + 16];
    }

    private static void setDialogDuration(int index, int value) {
        Unit.data[index + 16] = value;
    }

    private static int getNextScript(int index) {
        return Unit.data[index + 17];
    }

    private static void setNextScript(int index, int value) {
        Unit.data[index + 17] = value;
    }

    private static int getNextType(int index) {
        return Unit.data[index + 18];
    }

    private static void setNextType(int index, int value) {
        Unit.data[index + 18] = value;
    }

    private static int getFullHeight(int index) {
        return Unit.data[index + 19];
    }

    private static void setFullHeight(int index, int value) {
        Unit.data[index + 19] = value;
    }

    private static int getLevelLimit(int index) {
        return Unit.data[index + 20];
    }

    private static void setLevelLimit(int index, int value) {
        Unit.data[index + 20] = value;
    }

    private static int getOriginX(int index) {
        return Unit.data[index + 1];
    }

    private static void setOriginX(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getOriginY(int index) {
        return Unit.data[index + 2];
    }

    private static void setOriginY(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static void retreatActor(Unit unit, int index, int value) {
        if (anyKeyDown()) {
            int remaining;
            // While a key is down, the anchor counts down by value and the unit is removed once it
            // reaches zero or below. Anchor 5 with value 5 removes it. When no key is down, symbol
            // 133 is applied without touching the anchor.
            if ((remaining = getAnchor(index) - value) > 0) {
                setAnchor(index, remaining);
                return;
            }
            unit.removeComponent(11);
            removeUnit(unit.id);
            return;
        }
        unit.removeComponent(11);
        applySymbol(unit.id, 133);
    }

    private static int getAnchor(int index) {
        return Unit.data[index + 1];
    }

    private static void setAnchor(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static void clampToScreen(Unit unit, int index) {
        int posX = unit.posX;
        int posY = unit.posY;
        int linkIndex = unit.findSlot(16);
        int width = 0;
        int height = 0;
        if (linkIndex != -1) {
            width = getX(linkIndex);
            height = getY(linkIndex);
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
        // The right-edge check runs after the left one. When the box is wider than the map, the
        // right-edge position wins.
        if (right > getMapWidth()) {
            posX = getMapWidth() - (width >> 1);
        }
        if (top < 0) {
            posY = height;
        }
        // Bottom overflow is clamped only in clamp mode 1. In overflow mode 1 it applies symbol 298
        // and leaves the position unclamped, and with neither mode set the unit stays below the
        // map.
        if (bottom > getMapHeight()) {
            if (getClampMode(index) == 1) {
                posY = getMapHeight();
            } else if (getOverflowMode(index) == 1) {
                sendToHandler(findIndex(unit.id), 298);
            }
        }
        unit.posX = posX;
        unit.posY = posY;
    }

    private static int getClampMode(int index) {
        return Unit.data[index + 1];
    }

    private static int getOverflowMode(int index) {
        return Unit.data[index + 2];
    }

    private static void updateLoadingBar(Unit unit, int elapsed) {
        int linkIndex = unit.findSlot(45);
        int slot;
        if ((slot = unit.findSlot(34)) != -1) {
            int target;
            if ((target = unit.findSlot(51)) != -1) {
                setOverlayWidth(target, pixelsToTiles(getViewWidth()));
                setOverlayHeight(target, pixelsToTiles(getViewHeight()));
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
                setBarOffsetX(linkIndex, halfW - (halfW >> 1));
                setBarOffsetY(linkIndex, getViewHeight() * 3 / 4);
                setBarPaddingX(linkIndex, 1);
                setBarPaddingY(linkIndex, 1);
                setBarWidth(linkIndex, halfW);
                setBarHeight(linkIndex, step);
                setBarFillColor(linkIndex, rgb(65, 109, 156));
                setBarBorderColor(linkIndex, rgb(0, 0, 0));
                setBarFlags(linkIndex, getBarFlags(linkIndex) + elapsed);
                int alpha;
                // the blue channel fades down during the first second and back up during the next
                if ((alpha = getBarFlags(linkIndex)) / 1000 == 0) {
                    setBarBackColor(linkIndex, rgb(0, 0, 255 - alpha * 255 / 1000));
                } else if (alpha / 1000 == 1) {
                    setBarBackColor(linkIndex, rgb(0, 0, 0 + (alpha - 1000) * 255 / 1000));
                }
                int rest;
                // The alpha wraps every 2000 units. Subtracting 2000 rather than zeroing keeps the
                // overshoot, so the fade cycle does not drift.
                if ((rest = alpha - 2000) >= 0) {
                    setBarFlags(linkIndex, rest);
                }
                // This is a fixed-point scale with 10 fractional bits. Duration 10 and repeat 4
                // give (10-4+2)*100/10 = 80, shifted to 81920. The early return on duration 0
                // keeps this division safe.
                setBarValue(linkIndex, ((duration - repeat) + 2) * 100 / duration << 10);
            }
        }
    }

    private static void resetTimerPhase(int index) {
        setPhase(index, 0);
    }

    private static void updateTimer(Unit unit, int index) {
        int phase = getPhase(index);
        // The Unit engine delivers events at once, so none are ever pending.
        int count = 0;
        int extra = remainingFrames();
        // The repeat count is refreshed on every call before the phase check. This keeps readers
        // such as updateLoadingBar up to date.
        setRepeatCount(index, count + extra);
        if (phase == 0) {
            // Phase 0 waits for the first nonzero total and records it as the duration, which is
            // the denominator for the bar scale.
            if (count + extra > 0) {
                setPhase(index, 1);
                setDuration(index, count + extra);
            }
        } else if (phase == 1) {
            // When the total drops to zero in phase 1, the unit drops component 34, reset runs, and symbol
            // 264 is applied. Until then, pending events would be flushed first, and loading is
            // checked when only queued items are left.
            if (count + extra == 0) {
                unit.removeComponent(34);
                reset();
                applySymbol(unit.id, 264);
                int found;
                if ((found = findBySlot(0)) != -1) {
                    sendToHandler(found, 209);
                }
            } else if (count > 0) {
                flushPendingEvents();
            } else {
                checkLoading();
            }
        }
    }

    private static int getDuration(int index) {
        return Unit.data[index + 1];
    }

    private static void setDuration(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getRepeatCount(int index) {
        return Unit.data[index + 2];
    }

    private static void setRepeatCount(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static int getPhase(int index) {
        return Unit.data[index + 3];
    }

    private static void setPhase(int index, int value) {
        Unit.data[index + 3] = value;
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
        // Only X is mirrored, and only when the record's flip flag is set and the unit faces left.
        if (getFlipFlag(index) != 0 && unit.flipped) {
            moveX = -moveX;
        }
        int posX = unit.posX;
        int posY = unit.posY;
        int newX = posX + moveX;
        int newY = posY + moveY;
        int linkIndex;
        // The box test runs only for horizontal movement, and only when slot 5 exists with status
        // 0. When it blocks, dx is zeroed so later ticks stop pushing, X is replaced by the
        // fallback, and Y is still applied.
        if ((linkIndex = unit.findSlot(5)) != -1 && getStatusOf(linkIndex) == 0 && moveX != 0) {
            int otherIndex = unit.findSlot(16);
            int width = 0;
            int height = 0;
            if (otherIndex != -1) {
                width = getX(otherIndex);
                height = getY(otherIndex);
            }
            if (checkCollisionX(posX, posY, width, height, newX)) {
                setDx(index, 0);
                newX = getHitX();
                applySymbol(unit.id, 90);
            }
        }
        unit.posX = newX;
        unit.posY = newY;
    }

    private static int getDx(int index) {
        return Unit.data[index + 1];
    }

    private static void setDx(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getDy(int index) {
        return Unit.data[index + 2];
    }

    private static void setDy(int index, int value) {
        Unit.data[index + 2] = value;
    }

    private static int getFlipFlag(int index) {
        return Unit.data[index + 3];
    }

    private static void setFlipFlag(int index, int value) {
        Unit.data[index + 3] = value;
    }

    private static void turnDialogPage(Unit unit) {
        int linkIndex;
        int textHeight = getTextHeight(linkIndex = unit.findSlot(42));
        int boxHeight;
        // The component does nothing until the box height has reached its full height, the
        // step written by updateDialog.
        if ((boxHeight = getBoxHeight(linkIndex)) < getFullHeight(linkIndex)) {
            return;
        }
        int slot;
        int page;
        // The integer division happens before the multiplication. With text height 50 and font height
        // 12 the factor is 4, so page 3 gives 12, and any text height below the font height
        // gives 0.
        int firstLine = (page = getScrollLine(slot = unit.findSlot(52))) * (textHeight / getFontHeight(1));
        boolean lastPage;
        // The last page while still on side 0 flips the record to side 1 and zeroes the slide time.
        // updateDialog then measures the outward trip from 0 instead of continuing the inward
        // distance.
        if ((lastPage = fitsText(1, getTextId(linkIndex), firstLine, getTextWidth(linkIndex), textHeight)) && getSide(linkIndex) == 0) {
            setSide(linkIndex, 1);
            setSlideTime(linkIndex, 0);
        } else {
            setScrollLine(slot, page + 1);
            if (getDialogDuration(linkIndex) > 0) {
                unit.addComponent(9);
                writeCountdown(unit.findSlot(9), getDialogDuration(linkIndex));
            }
        }
        unit.removeComponent(43);
    }

    private static void initSound(int index) {
        int soundId = getSoundId(index);
        if (isMusicEnabled()) {
            setPlayResult(index, activateSlot(soundId));
        }
    }

    private static void playSound(Unit unit, int index) {
        // While paused, the method only removes component 37. With the loop flag set, the slot is activated
        // only if it is not already active and music is on.
        if (paused) {
            unit.removeComponent(37);
            return;
        }
        int soundId = getSoundId(index);
        int loop;
        if ((loop = (getLoop(index) != 0 ? 1 : 0)) != 0) {
            if (!isActivated() && isMusicEnabled()) {
                setPlayResult(index, activateSlot(soundId));
            }
            return;
        }
        if (!isActivated()) {
            unit.removeComponent(37);
            applySymbol(unit.id, 285);
        }
    }

    private static void releaseSound(int index) {
        if (!paused) {
            resetActivation();
        }
    }

    private static int getSoundId(int index) {
        return Unit.data[index + 1];
    }

    private static int getLoop(int index) {
        return Unit.data[index + 2];
    }

    private static void setPlayResult(int index, int value) {
        Unit.data[index + 3] = value;
    }

    private static int getPowerValue(int index) {
        return Unit.data[index + 1];
    }

    private static void setPowerValue(int index, int value) {
        Unit.data[index + 1] = value;
    }

    private static int getMaxPower(int index) {
        return Unit.data[index + 2];
    }

    private static int findNearestActor(Unit unit, int index, int exclude) {
        int current = index;
        int first = findBySlot(index);
        int last = noneIndex();
        int posX = unit.posX;
        int posY = unit.posY;
        int slotIdx;
        if ((slotIdx = unit.findSlot(16)) != -1) {
            // Positions are compared at the top of each box (posY minus height), not at the feet.
            posY -= getY(slotIdx);
        }
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Candidates in the same group, the unit itself, the excluded index and any unit carrying
        // slot 19 are skipped. Negative distances are also ignored.
        for (int walk = first; walk != last; walk = nextMatch(current, walk)) {
            int unitIndex;
            Unit other;
            if ((other = Unit.get(unitIndex = getLinkTarget(walk))).group != unit.group && other != unit) {
                int otherX = other.posX;
                int otherY = other.posY;
                int otherSlot;
                if ((otherSlot = other.findSlot(16)) != -1) {
                    otherY -= getY(otherSlot);
                }
                int dist;
                // The comparison is strict, so on equal distances the first candidate in walk
                // order wins. The method returns -1 when nothing qualifies.
                if ((dist = distanceBetween(posX, posY, otherX, otherY)) >= 0 && dist < bestDist && unitIndex != exclude && other.findSlot(19) == -1) {
                    best = unitIndex;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    private static void resetContactStatus(int index) {
        setStatus(index, 0);
    }

    private static void engageNearestTarget(Unit unit, int index) {
        int posX = unit.posX;
        int posY = unit.posY;
        boolean facing = unit.flipped;
        int nearest;
        if ((nearest = findNearestActor(unit, getContactList(index), -1)) == -1) {
            return;
        }
        Unit target = Unit.get(nearest);
        int targetW = 0;
        int targetH = 0;
        int targetX = target.posX;
        int targetY = target.posY;
        int slot;
        if ((slot = target.findSlot(16)) != -1) {
            targetW = getX(slot);
            targetH = getY(slot);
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
        int selfH = getY(selfSlot);
        int status;
        // The status moves through three values: 0 means not yet checked, 1 means inside the hit
        // box, and 2 means outside the alt box. States 0 and 2 test for entry, and states 0 and 1
        // test for exit. A repeated contact therefore fires 128/129 once and 205/206 once until
        // the state changes again.
        if ((status = getStatus(index)) == 0 || status == 2) {
            int hitW = getHitWidth(index);
            int hitH = getHitHeight(index);
            // Both boxes are centred on the unit's horizontal position and on its vertical
            // midpoint (posY - selfH/2). The target's box spans from its top, targetY - targetH,
            // down to its posY.
            if (rectsOverlap(posX - (hitW >> 1), (posY - (selfH >> 1)) - (hitH >> 1), hitW, hitH, targetX - (targetW >> 1), targetY - targetH, targetW, targetH) != -1) {
                setStatus(index, 1);
                int code = behind != 0 ? 129 : 128;
                applySymbol(unit.id, code);
                return;
            }
        }
        if (status == 0 || status == 1) {
            int altW = getAltWidth(index);
            int altH = getAltHeight(index);
            if (rectsOverlap(posX - (altW >> 1), (posY - (selfH >> 1)) - (altH >> 1), altW, altH, targetX - (targetW >> 1), targetY - targetH, targetW, targetH) == -1) {
                setStatus(index, 2);
                int code = behind != 0 ? 206 : 205;
                applySymbol(unit.id, code);
            }
        }
    }

    private static int getContactList(int index) {
        return Unit.data[index + 1];
    }

    private static int getHitWidth(int index) {
        return Unit.data[index + 2];
    }

    private static int getHitHeight(int index) {
        return Unit.data[index + 3];
    }

    private static int getAltWidth(int index) {
        return Unit.data[index + 4];
    }

    private static int getAltHeight(int index) {
        return Unit.data[index + 5];
    }

    private static int getHitMode(int index) {
        return Unit.data[index + 6];
    }

    private static int getStatus(int index) {
        return Unit.data[index + 7];
    }

    private static void setStatus(int index, int value) {
        Unit.data[index + 7] = value;
    }

    private static void endIfIdle(Unit unit) {
        if (unit.findSlot(12) == -1) {
            // Component 14 is removed whenever the unit has no slot 12. The method does nothing if the
            // slot is present.
            unit.removeComponent(14);
        }
    }

    private static void applyHealthRate(Unit unit, int index, int value) {
        int linkIndex;
        int current;
        int previous = current = getFrame(linkIndex = unit.findSlot(12));
        // The end frame is checked only before advancing, so one step can pass it. reportHealth
        // receives the frame as it was before the step.
        if (previous < getEndFrame(linkIndex)) {
            // This uses the same 1024 = 1.0 scale as movement, and so does addProgress.
            setFrame(linkIndex, current + ((getHealthRate(index) * value) >> 10));
            reportHealth(unit, linkIndex, previous);
        }
    }

    private static int getHealthRate(int index) {
        return Unit.data[index + 1];
    }

    private static void addProgress(Unit unit, int index, int value) {
        int linkIndex;
        if ((linkIndex = unit.findSlot(29)) == -1) {
            return;
        }
        int power;
        setPowerValue(linkIndex, (power = getPowerValue(linkIndex)) + ((getProgressRate(index) * value) >> 10));
    }

    private static int getProgressRate(int index) {
        return Unit.data[index + 1];
    }

    private static void lookupPartner(Unit unit, int index) {
        int kind = readLookupKind(index);
        int linkIndex = unit.findSlot(kind);
        int result = -1;
        if (linkIndex != -1) {
            switch (kind) {
                case 4 : {
                    result = getLastLink(linkIndex);
                    break;
                }
                case 7 : {
                    result = readTargetLink(linkIndex);
                    break;
                }
                case 10 : {
                    result = getChaseTarget(linkIndex);
                    break;
                }
                case 53 : {
                    // Case 53 reads the target link from the unit's slot 7, not from the slot
                    // found for 53.
                    result = readTargetLink(unit.findSlot(7));
                    break;
                }
                default : {
                    break;
                }
            }
        }
        // Result stays -1 when the slot is absent or its kind is not handled here.
        writePartnerId(index, result);
    }
    public static boolean initialized;
    public static short[] scriptTable;
    public static short[] eventTable;
    public static short[] actionTable;
    public static short[] pathTable;
    public static short[] triggerTable;
    public static int scriptLength;
    public static short[] soundTable;
    public static byte[] scriptBytes;
    public static short[] textTable;
    public static short[] stateTable;
    public static int currentLevel;
    public static int timer;
    public static int cameraX;
    public static int cameraY;
    public static GameCanvas gameView;
    public static int stateCode;
    public static int playerId;
    public static int scrollOffset;
    public static int targetX;
    public static int targetY;
    public static int delay;
    public static int levelLimit;
    public static short[] pathData;
    public static int anchorState;
    public static int speed = 2;
    public static int menuCursor;
    public static int difficulty = 1;
    public static Dialog dialog = new Dialog();
    public static int messageTimer;
    public static int messageId;
    public static int messageCount;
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
        int overlap = readPartnerId(i);
        // Flag 24 is cleared before the early returns, so it is dropped even when there is no
        // partner or the partner is no longer found.
        le.removeComponent(24);
        if (overlap == -1) {
            return;
        }
        if (findIndex(overlap) == -1) {
            return;
        }
        Unit other = Unit.get(overlap);
        boolean leFlipped = le.flipped;
        boolean otherFlipped = other.flipped;
        int leX = le.posX;
        int otherX = other.posX;
        int leY = le.posY;
        int otherY = other.posY;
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
        int bounds;
        // The height symbol is only considered when this unit has a component 16.
        if ((bounds = le.findSlot(16)) != -1) {
            int leWidth = getX(bounds);
            int otherBounds = other.findSlot(16);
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

    private static int readLookupKind(int i) {
        return Unit.data[i + 1];
    }

    private static int readPartnerId(int i) {
        return Unit.data[i + 2];
    }

    private static void writePartnerId(int i, int value) {
        Unit.data[i + 2] = value;
    }

    // Turns the unit and every unit of the chained slot towards each other.
    private static void resolveChain(Unit le, int i) {
        // The chain slot is read at i + 1, not i + 2 as in resolveOverlap, and flag 26 is cleared
        // even when the chain is -1.
        int chain = readSlotChain(i);
        le.removeComponent(26);
        if (chain == -1) {
            return;
        }
        int first = findBySlot(chain);
        int end = noneIndex();
        // This runs the same pairing as resolveOverlap once for every node linked to the chain
        // slot, so this unit receives one pair of symbols per partner.
        for (int node = first; node != end; node = nextMatch(chain, node)) {
            int otherId;
            Unit other = Unit.get(otherId = getLinkTarget(node));
            boolean leFlipped = le.flipped;
            boolean otherFlipped = other.flipped;
            int leX = le.posX;
            int otherX = other.posX;
            int leY = le.posY;
            int otherY = other.posY;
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
            int bounds;
            if ((bounds = le.findSlot(16)) != -1) {
                int leWidth = getX(bounds);
                int otherBounds = other.findSlot(16);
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

    private static void startUnitAnimation(Unit unit, int i) {
        int slot;
        // Attachment 48 takes priority over 53, and only one of them is applied. Orientation is 2
        // when flipped, otherwise 0, and the boolean is true only when the stored flag is exactly
        // 1.
        if ((slot = unit.findSlot(48)) != -1) {
            int sprite = getEntitySprite(slot);
            playSequence(sprite, readAnimationId(i), !unit.flipped ? 0 : 2, readAnimationLoop(i) == 1);
            return;
        }
        if ((slot = unit.findSlot(53)) != -1) {
            int sprite = getScreenSprite(slot);
            playSequence(sprite, readAnimationId(i), !unit.flipped ? 0 : 2, readAnimationLoop(i) == 1);
        }
    }

    private static void stepUnitAnimation(Unit unit, int elapsed) {
        int graphic = unit.findSlot(48);
        int sprite = -1;
        if (graphic != -1) {
            sprite = getEntitySprite(graphic);
        } else {
            int alt;
            if ((alt = unit.findSlot(53)) != -1) {
                sprite = getScreenSprite(alt);
            }
        }
        // Component 8 is stopped and symbol 87 sent only once the animation has finished; until
        // then it keeps running. Without component 48 or 53, component 8 is removed.
        if (sprite != -1) {
            setAnimationSequence(sprite, !unit.flipped ? 0 : 2);
            updateAnimation(sprite, elapsed);
            if (isAnimationFinished(sprite)) {
                unit.stopComponent(8);
                applySymbol(unit.id, 87);
            }
            return;
        }
        unit.removeComponent(8);
    }

    private static int readAnimationId(int i) {
        return Unit.data[i + 1];
    }

    private static int readAnimationLoop(int i) {
        return Unit.data[i + 2];
    }

    // Sweeps the unit's hit box against the units of the target slot and marks those hit within
    // the elapsed time.
    private static void scanTargets(Unit unit, int i, int elapsed) {
        boolean shouldEnd = false;
        int graphic;
        // The scan needs attachment 48. Without it, or with a target index outside
        // 0..getClassCount()-1, nothing is written or marked.
        if ((graphic = unit.findSlot(48)) != -1) {
            int sprite = getEntitySprite(graphic);
            int scanX = unit.posX;
            int scanY = unit.posY;
            int speedX = 0;
            int speedY = 0;
            int motion;
            if ((motion = unit.findSlot(3)) != -1) {
                speedX = getDx(motion);
                speedY = getDy(motion);
                int dir = getFlipFlag(motion);
                // The x speed is negated only when the unit is flipped and its velocity mirror
                // field is 1. The same rule is applied to each target below.
                if (unit.flipped && dir == 1) {
                    speedX = -speedX;
                }
            }
            int targetIdx;
            if ((targetIdx = readTargetIndex(i)) >= 0 && targetIdx < getClassCount()) {
                int targetNode = findBySlot(targetIdx);
                int tail = noneIndex();
                // The recorded link is reset before the sweep, so it ends up holding the first
                // unit hit in this pass, or -1 if none was hit.
                writeTargetLink(i, -1);
                for (int node = targetNode; node != tail; node = nextMatch(targetIdx, node)) {
                    int otherId;
                    Unit curr;
                    int bounds;
                    // The scan skips the scanning unit itself, any unit with a component 19, and
                    // any unit without bounds or with a zero or negative width or height.
                    if ((curr = Unit.get(otherId = getLinkTarget(node))) != unit && curr.findSlot(19) == -1
                            && (bounds = curr.findSlot(16)) != -1) {
                        int w = getX(bounds);
                        int h = getY(bounds);
                        if (w > 0 && h > 0) {
                            int currX = curr.posX;
                            int currY = curr.posY;
                            int dx = currX - scanX;
                            int dy = currY - scanY;
                            int szX2 = getBoundsWidth(sprite);
                            int szY2 = getBoundsHeight(sprite);
                            // A slot extent of zero or less ends the whole loop, not just this
                            // target, because the extent does not depend on the target.
                            if (szX2 <= 0 || szY2 <= 0) {
                                break;
                            }
                            int szX1 = getBoundsX(sprite);
                            int szY1 = getBoundsY(sprite);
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
                            if ((targetMotion = curr.findSlot(3)) != -1) {
                                targetSpeedX = getDx(targetMotion);
                                targetSpeedY = getDy(targetMotion);
                                int dir = getFlipFlag(targetMotion);
                                if (curr.flipped && dir == 1) {
                                    targetSpeedX = -targetSpeedX;
                                }
                            }
                            int contact;
                            if ((contact = sweepRects(targetX, targetY, w, h, tileX1, tileY1, tileX2, tileY2,
                                    speedX, speedY, targetSpeedX, targetSpeedY)) >= 0 && contact <= elapsed) {
                                int soundId = 93;
                                int anchor;
                                if ((anchor = curr.findSlot(18)) != -1) {
                                    setAnchorX(anchor, currX);
                                    // The anchor keeps the target's own x but takes the scanner's
                                    // y plus the top of the slot extent in tiles.
                                    setAnchorY(anchor, scanY + tileY1);
                                }
                                if (readTargetLink(i) == -1) {
                                    writeTargetLink(i, otherId);
                                }
                                int link;
                                // When the scanner has a component 53, the hit id is written into
                                // that component at offset + 2 and the scan stops. In that case
                                // this hit sends no symbols and does not set shouldEnd.
                                if ((link = unit.findSlot(53)) != -1) {
                                    writeTargetIndex(link, otherId);
                                    break;
                                }
                                // A sweep result of 0 selects symbol 92 instead of 93.
                                if (contact == 0) {
                                    soundId = 92;
                                }
                                applySymbol(otherId, 212);
                                applySymbol(otherId, soundId);
                                shouldEnd = true;
                            }
                        }
                    }
                }
                // Component 7 is stopped and symbol 211 sent once per scan, no matter how many targets were
                // hit.
                if (shouldEnd) {
                    unit.stopComponent(7);
                    applySymbol(unit.id, 211);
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

    private static void startPowerBarAnimation(Unit unit, int i) {
        int bars;
        if ((bars = unit.findSlot(47)) == -1) {
            return;
        }
        // The power bar animation always plays sequence 0 without looping, whichever way the unit
        // faces.
        playSequence(getPowerBarSprite(bars), readPowerBarAnim(i), 0, false);
    }

    private static void stepPowerBarAnimation(Unit unit, int elapsed) {
        int bars = unit.findSlot(47);
        int sprite = getPowerBarSprite(bars);
        updateAnimation(sprite, elapsed);
        if (isAnimationFinished(sprite)) {
            // Component 30 stops once the power bar animation has finished.
            unit.stopComponent(30);
        }
    }

    private static int readHealthBarAnim(int i) {
        return Unit.data[i + 1];
    }

    private static int readPowerBarAnim(int i) {
        return Unit.data[i + 2];
    }

    private static void stepChainAnimation(Unit unit, int elapsed) {
        int chain;
        if ((chain = unit.findSlot(50)) == -1) {
            return;
        }
        int sprite = getChainSprite(chain);
        updateAnimation(sprite, elapsed);
    }

    private static void writeTargetIndex(int i, int value) {
        Unit.data[i + 2] = value;
    }

    private static int readSlotBase(int i) {
        return Unit.data[i];
    }

    private static void tickCountdown(Unit unit, int i, int elapsed) {
        // The stored time may go negative. Once it is at or below zero, component 9 is removed
        // and symbol 222 is applied.
        int remaining = readCountdown(i) - elapsed;
        writeCountdown(i, remaining);
        if (remaining <= 0) {
            unit.removeComponent(9);
            applySymbol(unit.id, 222);
        }
    }

    private static int readCountdown(int i) {
        return Unit.data[i + 1];
    }

    private static void writeCountdown(int i, int value) {
        Unit.data[i + 1] = value;
    }

    private static void clearSteerDir(int i) {
        // A steer direction of 2 marks the unit as not steering, and steerActor does not count it
        // among its group's steering units.
        writeSteerDir(i, 2);
    }

    // Moves the unit towards a point beside its target, unless two units of its group are already steering.
    private static void steerActor(Unit unit, int i) {
        short group;
        int first = findBySlot(group = unit.group);
        int end = noneIndex();
        int steering = 0;
        int otherDir = 1;
        // This counts the other group members that hold a component 25 with a direction other than
        // 2, and keeps the last such direction in otherDir.
        for (int node = first; node != end; node = nextMatch(group, node)) {
            Unit other;
            int steer;
            if ((other = Unit.get(getLinkTarget(node))) != unit && (steer = other.findSlot(25)) != -1
                    && readSteerDir(steer) != 2) {
                steering++;
                otherDir = readSteerDir(steer);
            }
        }
        // At most two units of a group steer at once. A third returns here without touching its
        // motion.
        if (steering >= 2) {
            return;
        }
        int targetId;
        if ((targetId = findNearest(unit, readSteerTarget(i), -1)) == -1) {
            return;
        }
        int bounds;
        if ((bounds = unit.findSlot(16)) == -1) {
            return;
        }
        int height = getY(bounds);
        Unit target;
        int targetBounds;
        if ((targetBounds = (target = Unit.get(targetId)).findSlot(16)) == -1) {
            return;
        }
        // The target y is shifted by the difference between the two bound heights, so the unit
        // aims at a point matching its own height.
        int heightDiff = height - getY(targetBounds);
        int xa = unit.posX;
        int ya = unit.posY;
        int xb = target.posX;
        int yb = target.posY + heightDiff;
        boolean rightOfTarget = xa > xb;
        // The first steering unit takes the side it already stands on. The second takes the side
        // opposite to the other unit's direction.
        if (steering == 0) {
            writeSteerDir(i, rightOfTarget ? 0 : 1);
        } else {
            writeSteerDir(i, otherDir == 1 ? 0 : 1);
        }
        int motion;
        if ((motion = unit.findSlot(3)) == -1) {
            return;
        }
        // A unit facing away from its target stops when the steer mode is 0. Any other mode turns
        // it to face the target instead.
        if (rightOfTarget && !unit.flipped || !rightOfTarget && unit.flipped) {
            if (readSteerMode(i) == 0) {
                setDx(motion, 0);
                setDy(motion, 0);
                return;
            }
            unit.flipped = rightOfTarget;
        }
        int offset = readSteerOffset(i);
        int tx;
        // Direction 1 approaches on the target's left, at target x minus the offset. Any other
        // direction approaches on the right.
        if (readSteerDir(i) == 1) {
            tx = xb - offset;
        } else {
            tx = xb + offset;
        }
        int dist;
        // Within a distance value of 64 the unit halts. This also keeps the divisor below from
        // being zero.
        if ((dist = distanceBetween(tx, yb, xa, ya)) <= 64) {
            setStateField(motion, 0);
            setDx(motion, 0);
            setDy(motion, 0);
            return;
        }
        // Shifting dist left by 10 multiplies it by 1024, so its root is 32 times the root of dist.
        // For example, dist = 100 gives a divisor of 320. A dist above about two million overflows
        // the shift.
        int velX = (tx - xa) * readSteerSpeed(i) / sqrt(dist << 10);
        int velY = (yb - ya) * readSteerSpeed(i) / sqrt(dist << 10);
        // The axis switches zero a component after scaling. The other component is not rescaled to
        // make up for it.
        if (readSteerAxisX(i) == 0) {
            velX = 0;
        }
        if (readSteerAxisY(i) == 0) {
            velY = 0;
        }
        setStateField(motion, 0);
        setDx(motion, velX);
        setDy(motion, velY);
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
        if (isSoundOn()) {
            // The sound plays only while sound is on, as applyIdleCheck below requires.
            writeAimTarget(i, activateCode(readAimTarget(i)));
        }
    }

    private static void applyIdleCheck(Unit unit, int i) {
        if (!isSoundOn()) {
            unit.removeComponent(38);
        }
    }

    private static int readAimTarget(int i) {
        return Unit.data[i + 2];
    }

    private static void writeAimTarget(int i, int value) {
        Unit.data[i + 3] = value;
    }

    private static void sendToType(int event, int type) {
        int a = findBySlot(type);
        int end = noneIndex();
        int node = a;
        // The outer cursor advances only when the send left the node's link target unchanged or
        // set it to -1.
        while (node != end) {
            // Repeats on the same node while sending changed its link target.
            while (true) {
                int lastPos = getLinkTarget(node);
                if (isLinkedTo(getLinkOwner(node), type)) {
                    // Slot event ids are sent offset by 85. The same offset is used by the other
                    // effects that send a symbol from an argument.
                    sendToHandler(node, event + 85);
                }
                int currPos = getLinkTarget(node);
                if (lastPos == currPos || currPos == -1) {
                    node = nextMatch(type, node);
                    break;
                }
            }
        }
    }

    private static void cmdSendToType(int i, short[] args) {
        short event = args[i];
        i++;
        sendToType(event, args[i]);
    }

    private static void cmdSendToOwned(Unit unit, int i, short[] args) {
        short event = args[i];
        i++;
        short type;
        int first = findBySlot(type = args[i]);
        int tail = noneIndex();
        for (int node = first; node != tail; node = nextMatch(type, node)) {
            int link;
            // Only units whose component 1 names this unit as owner receive the event.
            if ((link = Unit.get(getLinkTarget(node)).findSlot(1)) != -1 && getTarget(link) == unit.id) {
                sendToHandler(node, event + 85);
            }
        }
    }

    private static void applyOwnerEffect(Unit unit, int i, short[] args) {
        short event = args[i];
        int link;
        int owner;
        // Only an owner id of zero or more receives the symbol.
        if ((link = unit.findSlot(1)) != -1 && (owner = getTarget(link)) >= 0) {
            applySymbol(owner, event + 85);
        }
    }

    private static void toggleFacing(Unit unit) {
        unit.flipped = !unit.flipped;
    }

    // Picks the next state by a roll out of 1024 against three cumulative chances.
    private static void applyRandomEffect(Unit unit, int i, short[] args) {
        short firstChance = args[i];
        i++;
        short secondChance = args[i];
        i++;
        short thirdChance = args[i];
        i++;
        short firstChoice = args[i];
        i++;
        short secondChoice = args[i];
        i++;
        short thirdChoice = args[i];
        i++;
        short otherChoice = args[i];
        // The roll is matched against cumulative bands. With firstChance, secondChance and
        // thirdChance each 256, rolls 0..255 pick firstChoice, 256..511 pick secondChoice, 512..767
        // pick thirdChoice, and any higher roll picks otherChoice.
        int roll = randomInRange(0, 1024);
        short state = otherChoice;
        if (roll < firstChance) {
            state = firstChoice;
        } else {
            int sum = firstChance + secondChance;
            if (roll < sum) {
                state = secondChoice;
            } else if (roll < sum + thirdChance) {
                state = thirdChoice;
            }
        }
        int node;
        // The slot's children are cleared and the old state gets its exit event before the next
        // state is set. The new state then gets its enter event.
        clearChildren(node = findIndex(unit.id));
        exitState(node);
        setNext(node, state);
        enterState(node);
    }

    private static void cmdSetState(Unit unit, int i, short[] args) {
        short state = args[i];
        int node;
        if ((node = findIndex(unit.id)) != -1) {
            clearChildren(node);
            exitState(node);
            setNext(node, state);
            enterState(node);
        }
    }

    private static void applyCheckEffect(Unit unit) {
        int gauge;
        if ((gauge = unit.findSlot(40)) == -1) {
            return;
        }
        // Symbol 326 fires on every call once the delay has reached the maximum level, not only on
        // the call that crosses it.
        if (getDelay(gauge) >= getGaugeMax(gauge)) {
            applySymbol(unit.id, 326);
        }
    }

    private static void clearActor(Unit unit) {
        unit.resetState();
    }

    private static void restoreActor(Unit unit) {
        unit.runCreateHandler();
    }

    private static void cmdRemoveComponent(Unit unit, int i, short[] args) {
        unit.removeComponent(args[i]);
    }

    private static void cmdResumeComponent(Unit unit, int i, short[] args) {
        unit.setMode(args[i]);
    }

    private static void applyFlagEffect(int i, short[] args) {
        stageOutcome = args[i];
    }

    private static void cmdSendToSelf(Unit unit, int i, short[] args) {
        short event = args[i];
        applySymbol(unit.id, event + 85);
    }

    private static void applyPairEffect(Unit unit, int i, short[] args) {
        short targetId = args[i];
        i++;
        short symbol = args[i];
        if (unit.findSlot(34) != -1) {
            applySymbol(targetId, symbol);
        }
    }

    private static void cmdLoadLevel(Unit unit, int i, short[] args) {
        short entitySet = args[i];
        i++;
        short map = args[i];
        i++;
        short tileSet = args[i];
        i++;
        short scale = args[i];
        i++;
        short red = args[i];
        i++;
        short green = args[i];
        i++;
        // The background colour is set on every call. The level's entity list, map, tile set and
        // scale start loading only for a unit with the loading timer (34).
        setColor(red, green, args[i]);
        if (unit.findSlot(34) != -1) {
            setLevelParams(entitySet, map, tileSet, scale);
            return;
        }
        cancelProjectile();
    }

    private static void advanceStage() {
        stageIndex = stageIndex + 1;
        stageOutcome = 3;
    }

    private static void applyLinkEffect(Unit unit, int i, short[] args) {
        short group = args[i];
        i++;
        short option = args[i];
        linkActor(unit.id, group, option);
    }

    private static void cmdStopComponent(Unit unit, int i, short[] args) {
        unit.stopComponent(args[i]);
    }

    private static void setActorFlags(int i, short[] args) {
        short type = args[i];
        i++;
        short hide = args[i];
        i++;
        short noCollision = args[i];
        int unitCount = Unit.count();
        for (int slot = 0; slot < unitCount; slot++) {
            Unit unit;
            short group;
            // Units with group -1 are never touched. Only an argument of exactly 1 hides a unit or
            // turns off its collision, and any other value leaves that property unchanged.
            if ((group = (unit = Unit.get(slot)).group) != -1 && isLinkedTo(group, type)) {
                if (hide == 1) {
                    unit.visible = false;
                }
                if (noCollision == 1) {
                    unit.collidable = false;
                }
            }
        }
    }

    private static void cmdPopState(Unit unit, int i, short[] args) {
        short enterPopped = args[i];
        int node;
        if ((node = findIndex(unit.id)) != -1) {
            clearChildren(node);
            exitState(node);
            // If the pop finds nothing, the slot is finished and enters no state. Otherwise the
            // popped state gets its enter event only when enterPopped is non-zero.
            if (popSlot(node) == -1) {
                finishSlot(node);
                return;
            }
            if (enterPopped != 0) {
                enterState(node);
            }
        }
    }

    private static void cmdPushState(Unit unit, int i, short[] args) {
        short state = args[i];
        int node;
        if ((node = findIndex(unit.id)) != -1) {
            clearChildren(node);
            insertSlot(node, state);
            enterState(node);
        }
    }

    private static void cmdRestartComponent(Unit unit, int i, short[] args) {
        unit.restartComponent(args[i]);
    }

    private static void restoreActorFlags(int i, short[] args) {
        short type = args[i];
        i++;
        short show = args[i];
        i++;
        short collide = args[i];
        int unitCount = Unit.count();
        for (int slot = 0; slot < unitCount; slot++) {
            Unit unit;
            short group;
            // This mirrors setActorFlags: an argument of exactly 1 shows the unit or turns its
            // collision back on.
            if ((group = (unit = Unit.get(slot)).group) != -1 && isLinkedTo(group, type)) {
                if (show == 1) {
                    unit.visible = true;
                }
                if (collide == 1) {
                    unit.collidable = true;
                }
            }
        }
    }

    private static void applyFacingEffect(Unit unit, int i, short[] args) {
        // Only -1 flips the unit. Every other value, including 1, leaves it unflipped.
        unit.flipped = args[i] == -1;
    }
  private int imageWidth;
  private int imageHeight;
  public static short[] scriptData;
  public static byte[] resourceData;
  public static short[] backLayer;
  public static short[] midLayer;
  public static short[] frontLayer;
  public static int scriptOffset;
  public static short[] collisionLayer;
  public static int tileWidth;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static Font2[] layers = new Font2[3];
  public static int gameState = 0;
  public static int nextGameState;
  public static boolean vibrationEnabled = true;
  private static int keyReleased;
  private static int pointerX;
  private static int pointerY;
  private static int pointerStartX;
  private static int pointerStartY;
  public static int maxSlots = 8;
  /**
   * Computed once at class initialisation, so later changes to maxSlots do not update it.
   */
  public static int lastSlotIndex = maxSlots - 1;
  public static int menuCount;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int pendingScript = -1;
  public static int pendingEvent = -1;
  public static int timerLimit;
  public static int activeDialog = -1;
  public static boolean dialogOpen;
  public static int dialogTimer;
  public static int coins;
  public static int bossIndex = -1;
  public static int bossHealth = 0;
  private static int bossTimer;
  public static int bonusCount = 0;
  public static int comboCount = 0;
  private static int fadeTarget;
  private static int flashColor;
  private static int quakeTimer;
  private static int quakeStrength;
  private static int loadTotal;
  public static int checkpoint;
  public static boolean levelComplete = false;
  public static int stageIndex = 0;
  public static boolean cutscene = false;
  public static int maxLives = 6;
  public static int playerX;
  public static int playerY;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int exitX;
  public static int exitY;
  public static int scrollMinX;
  public static int scrollMinY;
  public static int scrollMaxX;
  public static int scrollMaxY;
  public static final int POWER_ID = Unit.FIELD_SMALL;
  public static final int MAX_POWER_ID = Unit.FIELD_SMALL;
  public static final int ANIMATION_ID = Unit.FIELD_SMALL;
  public static final int ANIMATION_LOOP_ID = Unit.FIELD_FLAG;
  public static final int HEALTH_BAR_ID = Unit.FIELD_SMALL;
  public static final int POWER_BAR_ID = Unit.FIELD_SMALL;
  public static final int BAR_OFFSET_X_ID = Unit.FIELD_SMALL;
  public static final int BAR_OFFSET_Y_ID = Unit.FIELD_SMALL;
  public static final int BAR_WIDTH_ID = Unit.FIELD_SMALL;

  // Finds the entity of the given type and moves the view onto it.
  private static void focusEntityOfType(int type, int instant, int select) {
    int slot;
    if((slot = findBySlot(type)) != -1) {
      int index = getLinkTarget(slot);
      if(select == 1) {
        setCursor(index);
      }
      setFocus(index);
      Unit entity;
      int x = (entity = Unit.get(index)).posX;
      int y = entity.posY;
      if(instant == 1) {
        setSnapMode(1);
      }
      setTarget(x, y, 0);
      if(instant == 1) {
        setSnapMode(0);
      }
    }
  }

  /**
   * Reads three consecutive shorts: type, instant, select.
   */
  private static void cmdFocusEntity(int pos, short[] script) {
    short type = script[pos];
    pos++;
    short instant = script[pos];
    pos++;
    focusEntityOfType(type, instant, script[pos]);
  }

  /**
   * Reads four shorts: type, x, y, facing. Only a facing of exactly -1 creates the entity flipped.
   */
  private static void cmdCreateEntity(int pos, short[] script) {
    short type = script[pos];
    pos++;
    short x = script[pos];
    pos++;
    short y = script[pos];
    pos++;
    short facing = script[pos];
    Unit entity;
    (entity = Unit.create(type, x, y)).flipped = facing == -1;
    buildCode(entity);
  }

  /**
   * Reads nine shorts in order: type, anchor, offsetX, offsetY, attach, mirror, copyFacing,
   * sendEvent, event. Anchor values outside 1-6 keep the parent's own position.
   */
  private static void cmdSpawnAttached(Unit parent, int pos, short[] script) {
    short type = script[pos];
    pos++;
    short anchor = script[pos];
    pos++;
    int offsetX = script[pos];
    pos++;
    int offsetY = script[pos];
    pos++;
    short attach = script[pos];
    pos++;
    short mirror = script[pos];
    pos++;
    short copyFacing = script[pos];
    pos++;
    short sendEvent = script[pos];
    pos++;
    short event = script[pos];
    short parentId = parent.id;
    int x = parent.posX;
    int y = parent.posY;
    switch(anchor) {
      case 1:
      case 2: {
        int body = parent.findSlot(16);
        // Falls back to 1024 when the parent has no component 16. Anchor 2 lifts by the full
        // height, anchor 1 by half, so 1024 gives -1024 or -512.
        int height = 1024;
        if(body != -1) {
          height = getY(body);
        }
        if(anchor == 2) {
          offsetY -= height;
          break;
        }
        offsetY -= height >> 1;
        break;
      }
      case 3: {
        int graphic;
        if((graphic = parent.findSlot(48)) != -1) {
          int sprite = getEntitySprite(graphic);
          // Sprite coordinates are converted with pixelsToTiles so they add to offsets in entity
          // units.
          offsetX += pixelsToTiles(getBoundsX(sprite));
          offsetY += pixelsToTiles(getBoundsY(sprite));
        }
        break;
      }
      case 4: {
        int target;
        if((target = parent.findSlot(18)) != -1) {
          // Makes the offset relative to the parent, so that x + offsetX lands on the target plus
          // the scripted offset.
          offsetX += getAnchorX(target) - x;
          offsetY += getAnchorY(target) - y;
        }
        break;
      }
      case 5: {
        int viewLeft = getScrollX();
        int viewTop = getScrollY();
        // Anchor 5 is the bottom centre of the view and anchor 6 its top-left. The negative parent
        // ids -2 and -3 are stored in place of a real entity id.
        x = pixelsToTiles(viewLeft + (screenWidth >> 1));
        y = pixelsToTiles(viewTop + screenHeight);
        parentId = -2;
        break;
      }
      case 6:
        x = pixelsToTiles(getScrollX());
        y = pixelsToTiles(getScrollY());
        parentId = -3;
        break;
      default:
        break;
    }
    boolean flipped = parent.flipped;
    // Mirrors the spawn position to the parent's facing side.
    if(mirror == 1 && flipped) {
      offsetX = -offsetX;
    }
    Unit child = Unit.create(type, x + offsetX, y + offsetY);
    // Either flag copies the parent's facing. Otherwise the child keeps the facing Unit.create
    // gave it.
    if(mirror == 1) {
      child.flipped = flipped;
    }
    if(copyFacing == 1) {
      child.flipped = flipped;
    }
    buildCode(child);
    if(attach == 1) {
      // Negating a second time restores the scripted offset, so the stored attach offset is the
      // unmirrored one, with the mirror flag kept beside it.
      if(mirror == 1 && flipped) {
        offsetX = -offsetX;
      }
      int link;
      if((link = child.addComponent(1)) != -1) {
        setAnchorX(link, offsetX);
        setAnchorY(link, offsetY);
        setMode(link, mirror);
        setTarget(link, parentId);
        setAttachHeader(link, 0);
      }
    }
    if(sendEvent == 1) {
      // Script events are stored 85 below the value sent, so event 3 sends 88.
      applySymbol(child.id, event + 85);
    }
  }

  /**
   * Reads ten shorts in order: textId, portraitAnim, side, style, duration, counterType,
   * showEmpty, nextScript, nextType, sound.
   */
  private static void cmdOpenDialog(int pos, short[] script) {
    short textId = script[pos];
    pos++;
    short portraitAnim = script[pos];
    pos++;
    short side = script[pos];
    pos++;
    short style = script[pos];
    pos++;
    short duration = script[pos];
    pos++;
    short counterType = script[pos];
    pos++;
    short showEmpty = script[pos];
    pos++;
    short nextScript = script[pos];
    pos++;
    short nextType = script[pos];
    pos++;
    short sound = script[pos];
    // Stays -1 when counterType is -1 or no counter is found. Only a count of exactly 0 with
    // showEmpty 0 cancels, and it does so before any existing dialog is removed.
    int remaining = -1;
    if(counterType != -1) {
      int counterSlot = findBySlot(counterType);
      int counter = -1;
      if(counterSlot != -1) {
        counter = Unit.get(getLinkTarget(counterSlot)).findSlot(39);
      }
      if(counter != -1) {
        remaining = getCounterLimit(counter) - getCounterValue(counter);
      }
      if(showEmpty == 0 && remaining == 0) {
        return;
      }
    }
    int dialogSlot;
    // Keeps a single dialog entity: any existing one is removed before the new one is added.
    if((dialogSlot = findBySlot(81)) != -1) {
      removeUnit(getLinkTarget(dialogSlot));
    }
    Unit dialog;
    buildCode(dialog = Unit.create(81, 0, 0));
    int box = dialog.findSlot(42);
    // With no positive duration, the dialog gets no timer. Instead every entity of kind 61 is
    // hidden and the view focuses and marks the dialog. A positive duration arms a component 9
    // timer instead.
    if(duration <= 0) {
      int count = Unit.count();
      for(int i = 0; i < count; i++) {
        Unit other;
        short kind;
        if((kind = (other = Unit.get(i)).group) != -1 && isLinkedTo(kind, 61)) {
          other.visible = false;
        }
      }
      focusEntityOfType(81, 0, 1);
    } else {
      dialog.addComponent(9);
      writeCountdown(dialog.findSlot(9), duration);
    }
    setDialogDuration(box, duration);
    setTextId(box, textId);
    setDirection(box, side);
    setDialogStyle(box, style);
    setDialogSound(box, sound);
    setColor(box, remaining);
    int portrait;
    playSequence(portrait = getPortraitSprite(dialog.findSlot(52)), portraitAnim, 0, false);
    int width = getBoundsWidth(portrait);
    // the portrait starts outside the screen on its side
    if(side == 1) {
      setPortraitX(box, 0 - width);
    } else {
      setPortraitX(box, screenWidth + width);
    }
    setNextScript(box, nextScript);
    // If either value is -1, the next type becomes 81, while nextScript is still stored as given.
    if(nextScript == -1 || nextType == -1) {
      nextType = 81;
    }
    setNextType(box, nextType);
  }

  private static void cmdSetEntityState(Unit entity, int pos, short[] script) {
    short state = script[pos];
    setEntityState(entity.id, state);
  }

  private static void releaseEntityHandle(Unit entity) {
    removeUnit(entity.id);
  }

  /**
   * Draws the border at full size, then the background inset by the padding on each side. Width 40
   * with padX 2 gives an inner width of 36 starting at left + 2.
   */
  private static void drawProgressBar(Unit entity, int bar, Graphics g) {
    int screenX = scaleToPixels(entity.posX) - getScrollX();
    int screenY = scaleToPixels(entity.posY) - getScrollY();
    int left = screenX + getBarOffsetX(bar);
    int top = screenY + getBarOffsetY(bar);
    int width = getBarWidth(bar);
    int height = getBarHeight(bar);
    fillRectColor(g, left, top, width, height, getBarBorderColor(bar));
    int value = getBarValue(bar);
    int padX = getBarPaddingX(bar);
    int innerWidth = width - (padX << 1);
    int innerLeft = left + padX;
    int padY = getBarPaddingY(bar);
    int innerHeight = height - (padY << 1);
    int innerTop = top + padY;
    fillRectColor(g, innerLeft, innerTop, innerWidth, innerHeight, getBarBackColor(bar));
    int fillWidth = innerWidth * value >> 10;
    fillRectColor(g, innerLeft + padX, innerTop + padX, fillWidth / 100 - (padX << 1), innerHeight - (padX << 1), getBarFillColor(bar));
  }

  /**
   * Bar fields from bar+1 to bar+11: offsetX, offsetY, width, height, padX, padY, value, back
   * colour, fill colour, border colour, flags.
   */
  private static int getBarOffsetX(int bar) {
    return Unit.data[bar + 1];
  }

  private static void setBarOffsetX(int bar, int value) {
    Unit.data[bar + 1] = value;
  }

  private static int getBarOffsetY(int bar) {
    return Unit.data[bar + 2];
  }

  private static void setBarOffsetY(int bar, int value) {
    Unit.data[bar + 2] = value;
  }

  private static int getBarWidth(int bar) {
    return Unit.data[bar + 3];
  }

  private static void setBarWidth(int bar, int value) {
    Unit.data[bar + 3] = value;
  }

  private static int getBarHeight(int bar) {
    return Unit.data[bar + 4];
  }

  private static void setBarHeight(int bar, int value) {
    Unit.data[bar + 4] = value;
  }

  private static int getBarPaddingX(int bar) {
    return Unit.data[bar + 5];
  }

  private static void setBarPaddingX(int bar, int value) {
    Unit.data[bar + 5] = value;
  }

  private static int getBarPaddingY(int bar) {
    return Unit.data[bar + 6];
  }

  private static void setBarPaddingY(int bar, int value) {
    Unit.data[bar + 6] = value;
  }

  private static int getBarValue(int bar) {
    return Unit.data[bar + 7];
  }

  private static void setBarValue(int bar, int value) {
    Unit.data[bar + 7] = value;
  }

  private static int getBarBackColor(int bar) {
    return Unit.data[bar + 8];
  }

  private static void setBarBackColor(int bar, int value) {
    Unit.data[bar + 8] = value;
  }

  private static int getBarFillColor(int bar) {
    return Unit.data[bar + 9];
  }

  private static void setBarFillColor(int bar, int value) {
    Unit.data[bar + 9] = value;
  }

  private static int getBarBorderColor(int bar) {
    return Unit.data[bar + 10];
  }

  private static void setBarBorderColor(int bar, int value) {
    Unit.data[bar + 10] = value;
  }

  private static int getBarFlags(int bar) {
    return Unit.data[bar + 11];
  }

  private static void setBarFlags(int bar, int value) {
    Unit.data[bar + 11] = value;
  }

  private static int getOverlayColor(int overlay) {
    return Unit.data[overlay + 1];
  }

  private static int getOverlayShade(int overlay) {
    return Unit.data[overlay + 3];
  }

  private static int getOverlayAlpha(int overlay) {
    return Unit.data[overlay + 4];
  }

  private static int getOverlayDepth(int overlay) {
    return Unit.data[overlay + 3];
  }

  // 0 and -32767 both mean that no sprite is allocated yet
  private static void initIcon(int icon) {
    int sprite;
    if((sprite = getIconSprite(icon)) == 0 || sprite == -32767) {
      sprite = allocAnimation();
      setIconSprite(icon, sprite);
    }
    playAnimation(sprite, getIconAnimation(icon), 0);
    playSequence(sprite, 0, 0, false);
  }

  private static void drawIcon(int icon, Graphics g) {
    // Centred on the screen.
    drawAnimation(getIconSprite(icon), screenWidth >> 1, screenHeight >> 1, g);
  }

  /**
   * Storing -32767 after freeing makes the next init allocate a new sprite instead of reusing the
   * freed one.
   */
  private static void releaseIcon(int icon) {
    freeAnimation(getIconSprite(icon));
    setIconSprite(icon, -32767);
  }

  private static int getIconAnimation(int icon) {
    return Unit.data[icon + 1];
  }

  private static int getIconSprite(int icon) {
    return Unit.data[icon + 2];
  }

  private static void setIconSprite(int icon, int sprite) {
    Unit.data[icon + 2] = sprite;
  }

  /**
   * Both bar sprites use the sprite set and image of the entity's component 48, with animations
   * taken from component 30.
   */
  private static void initStatusBars(Unit entity, int bars) {
    int barInfo;
    int healthAnim = readHealthBarAnim(barInfo = entity.findSlot(30));
    int powerAnim = readPowerBarAnim(barInfo);
    int graphic;
    int spriteSet = getSpriteSetId(graphic = entity.findSlot(48));
    int spriteImage = getSpriteImageId(graphic);
    int healthSprite;
    if((healthSprite = getHealthBarSprite(bars)) == 0 || healthSprite == -32767) {
      healthSprite = allocAnimation();
      setHealthBarSprite(bars, healthSprite);
    }
    playAnimation(healthSprite, spriteSet, spriteImage);
    playSequence(healthSprite, healthAnim, 0, false);
    int powerSprite;
    if((powerSprite = getPowerBarSprite(bars)) == 0 || powerSprite == -32767) {
      powerSprite = allocAnimation();
      setPowerBarSprite(bars, powerSprite);
    }
    playAnimation(powerSprite, spriteSet, spriteImage);
    playSequence(powerSprite, powerAnim, 0, false);
  }

  /**
   * Uses an entity of type 2, else type 3, and draws nothing when neither exists or the entity has
   * no component 12.
   */
  private static void drawStatusBars(int bars, Graphics g) {
    int slot;
    if((slot = findBySlot(2)) == -1) {
      slot = findBySlot(3);
    }
    if(slot == -1) {
      return;
    }
    Unit player;
    int stats;
    if((stats = (player = Unit.get(getLinkTarget(slot))).findSlot(12)) == -1) {
      return;
    }
    int health = getHealth(stats);
    int maxHealth = getMaxHealth(stats);
    int power;
    int powerValue = getPower(power = player.findSlot(29));
    int maxPower = getMaxPower(power);
    int healthSprite;
    int healthWidth = getBoundsWidth(healthSprite = getHealthBarSprite(bars));
    int healthHeight = getBoundsHeight(healthSprite);
    int healthX = getBoundsX(healthSprite);
    int healthY = getBoundsY(healthSprite);
    // Only the missing share is drawn, at the right end of the bar. With width 40, maxHealth 100
    // and health 75, 10 pixels are drawn from x + 30. A maximum of 0 throws ArithmeticException.
    int healthEmpty = (maxHealth - health) * healthWidth / maxHealth;
    drawAnimationClipped(healthSprite, 0, 0, healthX + healthWidth - healthEmpty, healthY, healthEmpty, healthHeight, g);
    int powerSprite;
    int powerWidth = getBoundsWidth(powerSprite = getPowerBarSprite(bars));
    int powerHeight = getBoundsHeight(powerSprite);
    int powerX = getBoundsX(powerSprite);
    int powerY = getBoundsY(powerSprite);
    int powerEmpty = (maxPower - powerValue) * powerWidth / maxPower;
    drawAnimationClipped(powerSprite, 0, 0, powerX + powerWidth - powerEmpty, powerY, powerEmpty, powerHeight, g);
  }

  private static void releaseStatusBars(int bars) {
    freeAnimation(getHealthBarSprite(bars));
    setHealthBarSprite(bars, -32767);
    freeAnimation(getPowerBarSprite(bars));
    setPowerBarSprite(bars, -32767);
  }

  private static int getHealthBarSprite(int bars) {
    return Unit.data[bars + 1];
  }

  private static void setHealthBarSprite(int bars, int sprite) {
    Unit.data[bars + 1] = sprite;
  }

  private static int getPowerBarSprite(int bars) {
    return Unit.data[bars + 2];
  }

  private static void setPowerBarSprite(int bars, int sprite) {
    Unit.data[bars + 2] = sprite;
  }

  /**
   * The arrow animation loops. The portrait gets only its source here; its animation is set
   * elsewhere.
   */
  private static void initDialogSprites(Unit entity, int dialog) {
    int arrow;
    if((arrow = getArrowSprite(dialog)) == 0 || arrow == -32767) {
      arrow = allocAnimation();
      setArrowSprite(dialog, arrow);
    }
    playAnimation(arrow, getDialogSpriteSet(dialog), getDialogSpriteImage(dialog));
    playSequence(arrow, getArrowAnimation(entity.findSlot(42)), 0, true);
    int portrait;
    if((portrait = getPortraitSprite(dialog)) == 0 || portrait == -32767) {
      portrait = allocAnimation();
      setPortraitSprite(dialog, portrait);
    }
    playAnimation(portrait, getDialogSpriteSet(dialog), getDialogSpriteImage(dialog));
  }

  /**
   * While the box opens, it stays vertically centred in its full height: fullHeight 60, height 20
   * and margin 4 give top 24.
   */
  private static void drawDialog(Unit entity, int dialog, Graphics g) {
    int box;
    int height = getBoxHeight(box = entity.findSlot(42));
    int margin = getBoxMargin(box);
    int lineHeight = getFontHeight(1);
    int fullHeight = getFullHeight(box);
    int width = screenWidth - (margin << 1);
    int left = margin;
    int top = margin + (fullHeight - height >> 1);
    if(getClearScreen(box) == 1) {
      // A screen clear takes precedence over scanlines, which fill every second row.
      fillRectColor(g, 0, 0, screenWidth, screenHeight, 0);
    } else if(getScanlines(box) == 1) {
      for(int y = 0; y < screenHeight; y += 2) {
        fillRectColor(g, 0, y, screenWidth, 1, 857890);
      }
    }
    if(getAnimationId(getPortraitSprite(dialog)) != -1) {
      // The portrait is drawn even when the box is hidden.
      drawAnimation(getPortraitSprite(dialog), getPortraitX(box), screenHeight, g);
    }
    if(getHideBox(box) == 1) {
      return;
    }
    // Later fills paint over earlier ones. The first rectangle is offset by margin, so only its
    // right and bottom strips remain visible around the box.
    fillRectRgb(g, left + margin, top + margin, width, height, 0, 0, 0);
    fillRectColor(g, left, top, width, height, 4873835);
    fillRectRgb(g, left + margin, top + margin, width - (margin << 1), height - (margin << 1), 255, 255, 255);
    int textHeight = fullHeight - margin * 4;
    // Room for the arrow is reserved only for a dialog with no duration, which waits for a key.
    if(getDialogDuration(box) <= 0) {
      textHeight -= getBoundsHeight(getArrowSprite(dialog));
    }
    int textWidth = width - margin * 4;
    setTextHeight(box, textHeight);
    setTextWidth(box, textWidth);
    int firstLine = getScrollLine(dialog) * (textHeight / lineHeight);
    int leftover = textHeight % lineHeight;
    // text is drawn only once the box has fully opened
    if(height >= fullHeight) {
      int lineMode = getDialogDuration(box) <= 0 ? 4 : 1;
      drawText(g, left + (margin << 1), top + (margin << 1), textWidth, textHeight - leftover, 1, getTextId(box), firstLine, lineMode, 16, getColor(box));
      if(getDialogDuration(box) <= 0) {
        drawAnimation(getArrowSprite(dialog), left + (margin << 1) + textWidth, top + (margin << 2) + textHeight, g);
      }
    }
  }

  private static void releaseDialogSprites(int dialog) {
    freeAnimation(getArrowSprite(dialog));
    setArrowSprite(dialog, -32767);
    freeAnimation(getPortraitSprite(dialog));
    setPortraitSprite(dialog, -32767);
  }

  /**
   * Dialog fields: +1 scroll line, +2 sprite set, +3 image, +4 arrow sprite, +5 portrait sprite.
   */
  private static int getScrollLine(int dialog) {
    return Unit.data[dialog + 1];
  }

  private static void setScrollLine(int dialog, int line) {
    Unit.data[dialog + 1] = line;
  }

  private static int getDialogSpriteSet(int dialog) {
    return Unit.data[dialog + 2];
  }

  private static int getDialogSpriteImage(int dialog) {
    return Unit.data[dialog + 3];
  }

  private static int getArrowSprite(int dialog) {
    return Unit.data[dialog + 4];
  }

  private static void setArrowSprite(int dialog, int sprite) {
    Unit.data[dialog + 4] = sprite;
  }

  private static int getPortraitSprite(int dialog) {
    return Unit.data[dialog + 5];
  }

  private static void setPortraitSprite(int dialog, int sprite) {
    Unit.data[dialog + 5] = sprite;
  }

  private static void drawOverlay(Unit entity, int overlay, Graphics g) {
    int graphic;
    if((graphic = entity.findSlot(49)) != -1) {
      int color = getOverlayColor(graphic);
      int shade = getOverlayShade(graphic);
      int shade2 = getOverlayShade(graphic);
      if(getOverlayAlpha(graphic) > 0) {
        fillRectColor(g, getOverlayX(overlay), getOverlayY(overlay), getOverlayWidth(overlay), getOverlayHeight(overlay), blendColor(color, shade, shade2));
      }
    }
  }

  private static int getOverlayX(int overlay) {
    return Unit.data[overlay + 1];
  }

  private static int getOverlayY(int overlay) {
    return Unit.data[overlay + 2];
  }

  private static int getOverlayWidth(int overlay) {
    return Unit.data[overlay + 3];
  }

  private static void setOverlayWidth(int overlay, int value) {
    Unit.data[overlay + 3] = value;
  }

  private static int getOverlayHeight(int overlay) {
    return Unit.data[overlay + 4];
  }

  private static void setOverlayHeight(int overlay, int value) {
    Unit.data[overlay + 4] = value;
  }

  /**
   * Direction 2 when flipped, else 0. Without component 8, the source is set but no animation
   * starts.
   */
  private static void initEntitySprite(Unit entity, int graphic) {
    int sprite;
    if((sprite = getEntitySprite(graphic)) == 0 || sprite == -32767) {
      sprite = allocAnimation();
      setEntitySprite(graphic, sprite);
    }
    playAnimation(sprite, getSpriteSetId(graphic), getSpriteImageId(graphic));
    int anim;
    if((anim = entity.findSlot(8)) != -1) {
      boolean flipped = entity.flipped;
      playSequence(sprite, readAnimationId(anim), !flipped ? 0 : 2, readAnimationLoop(anim) == 1);
    }
  }

  /**
   * Draws nothing when the entity has neither component 8 nor 53. Without component 47, the world
   * position is made screen-relative; with it, drawing starts at 0,0.
   */
  private static void drawEntitySprite(Unit entity, int graphic, Graphics g) {
    int anim = entity.findSlot(8);
    int screenPos = entity.findSlot(53);
    if(anim == -1 && screenPos == -1) {
      return;
    }
    int x = 0;
    int y = 0;
    if(entity.findSlot(47) == -1) {
      x = scaleToPixels(entity.posX) - getScrollX();
      y = scaleToPixels(entity.posY) - getScrollY();
    }
    int fixedPos;
    int control;
    // The fixed screen position overrides the others only when component 22 is in control mode 3.
    if((fixedPos = entity.findSlot(53)) != -1 && (control = entity.findSlot(22)) != -1 && getControlMode(control) == 3) {
      x = getScreenX(fixedPos);
      y = getScreenY(fixedPos);
    }
    drawAnimation(getEntitySprite(graphic), x, y, g);
  }

  private static void releaseEntitySprite(int graphic) {
    freeAnimation(getEntitySprite(graphic));
    setEntitySprite(graphic, -32767);
  }

  /**
   * Graphic fields: +1 sprite set, +2 image, +3 sprite, +7 depth.
   */
  private static int getSpriteSetId(int graphic) {
    return Unit.data[graphic + 1];
  }

  private static int getSpriteImageId(int graphic) {
    return Unit.data[graphic + 2];
  }

  private static int getEntitySprite(int graphic) {
    return Unit.data[graphic + 3];
  }

  private static void setEntitySprite(int graphic, int sprite) {
    Unit.data[graphic + 3] = sprite;
  }

  private static int getSpriteDepth(int graphic) {
    return Unit.data[graphic + 7];
  }

  private static void initChainSprite(Unit entity, int chain) {
    int sprite;
    if((sprite = getChainSprite(chain)) == 0 || sprite == -32767) {
      sprite = allocAnimation();
      setChainSprite(chain, sprite);
    }
    playAnimation(sprite, getChainSpriteSet(chain), getChainSpriteImage(chain));
    boolean flipped = entity.flipped;
    playSequence(sprite, getChainAnimation(chain), !flipped ? 0 : 2, true);
  }

  // Draws the chain sprite repeatedly from the entity up to the top of the anchor entity.
  private static void drawChain(Unit entity, int chain, Graphics g) {
    int link;
    if((link = entity.findSlot(1)) == -1) {
      return;
    }
    // Runs on every draw. It also moves the entity onto the anchor's x, so drawing changes its
    // position.
    setAttachHeader(link, 1);
    int index;
    if((index = getLinkTarget(findBySlot(3))) == -1) {
      return;
    }
    Unit anchor;
    int halfHeight = getY((anchor = Unit.get(index)).findSlot(16)) >> 1;
    int top = anchor.posY - halfHeight;
    int startY = entity.posY;
    int spacing = getChainSpacing(chain);
    int anchorX = anchor.posX;
    entity.posX = anchorX;
    int screenX = scaleToPixels(anchorX) - getScrollX();
    // The first link sits one spacing below the start, and nothing is drawn when that is already
    // at or past the top. Spacing must be positive, or the loop never ends while the start lies
    // above the top.
    for(int y = startY + spacing; y < top; y += spacing) {
      int screenY = scaleToPixels(y) - getScrollY();
      drawAnimation(getChainSprite(chain), screenX, screenY, g);
    }
  }

  private static void releaseChainSprite(int chain) {
    freeAnimation(getChainSprite(chain));
    setChainSprite(chain, -32767);
  }

  /**
   * Chain fields: +1 sprite set, +2 image, +3 animation, +4 spacing, +5 sprite.
   */
  private static int getChainSpriteSet(int chain) {
    return Unit.data[chain + 1];
  }

  private static int getChainSpriteImage(int chain) {
    return Unit.data[chain + 2];
  }

  private static int getChainAnimation(int chain) {
    return Unit.data[chain + 3];
  }

  private static int getChainSpacing(int chain) {
    return Unit.data[chain + 4];
  }

  private static int getChainSprite(int chain) {
    return Unit.data[chain + 5];
  }

  private static void setChainSprite(int chain, int sprite) {
    Unit.data[chain + 5] = sprite;
  }
    public static short[] packedValues;
    public static short[] packedOffsets;
    public static short[] frameCounts;
    public static short[] frameStarts;
    public static short[] frameDelays;
    public static int posX;
    public static int posY;
    public static int velX;
    public static int velY;
    public static int viewLeft;
    public static int viewTop;
    public static Graphics screenGraphics;
    public static int loopCount = 0;
    public static int keysPressed;
    public static int limitExtra;
    public static int limitFlags;
    public static boolean soundDisabled = false;
    public static int selectedLevel;
    private static boolean[] keyFlags = new boolean[5];
    public static int menuScroll;
    public static char[] charTable;
    public static char[] charTableAlt;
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
    public static Hashtable strings = new Hashtable<>();
    public static int[] resourceOffsets;
    public static short[] resourcesPerFile;
    public static byte[][] palettes;
    public static short[] imageResource;
    public static BattleEngine[] images;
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
    public static int animBoundsX;
    public static int animBoundsY;
    public static int animBoundsWidth;
    public static int animBoundsHeight;
    public static int boundsAnimation;
    public static int cachedBoundsMode;
    public static byte[] animationSlotUsed;
    public static Dialog[] animations;
    public static int pendingCount;
    /**
     * Holds (level, section) byte pairs, so it has room for 30 queued sections.
     */
    public static byte[] pendingSections = new byte[60];
    private static boolean unloadDone;
    private static Vector menuItems;
    public static boolean menuReady;
    /**
     * Starts at -1 so the first visit to the stage list always builds the names.
     */
    public static int unlockedStages = -1;
    public static String[] stageNames;
    private static String[] mainMenu;
    private static String[] mainMenuContinue;
    private static String[] pauseMenu;
    public static int loadingStep = 0;
    private static int splashIndex;
    public static String aboutText;
    public static boolean inputLocked = false;
    public static boolean menuLocked = false;
    public static int topMargin;

    /**
     * Drops every per-level table. The levelLoaded guard makes a second call a no-op. After this,
     * sectionLoaded[level] is null and must not be indexed.
     */
    private static void unloadLevel(int level) {
        if (levelLoaded[level]) {
            levelLoaded[level] = false;
            layerTiles[level] = null;
            layerMaps[level] = null;
            layerFlags[level] = null;
            blockBytes[level] = null;
            blockMaps[level] = null;
            blockFlags[level] = null;
            cellTiles[level] = null;
            cellMaps[level] = null;
            cellFlags[level] = null;
            sectionLoaded[level] = null;
            sectionSprites[level] = null;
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
            int[] needed = createBitmask(173);
            loadingImages = true;
            // First pass: create images and mark the resources whose frames need file data
            for (int sprite = 0; sprite < 630; sprite++) {
                // Covers every sprite the section uses, not only sprites whose image is missing.
                if (getBit(sectionSprites[level][section], sprite)) {
                    short resource = imageResource[spriteImage[sprite]];
                    if (images[spriteImage[sprite]] == null) {
                        images[spriteImage[sprite]] = new BattleEngine();
                    }
                    // This is the image ensured non-null just above, since both look up
                    // images[spriteImage[sprite]].
                    BattleEngine image = getSpriteImage(sprite);
                    byte frame = spriteFrame[sprite];
                    if (!image.isFrameLoaded(frame)) {
                        if (image.needsData(frame)) {
                            if (!getBit(needed, resource)) {
                                setBit(needed, resource, true);
                            }
                        } else {
                            // Frames that need no file data are built at once, without reading a
                            // resource.
                            image.loadFrame(null, frame);
                        }
                    }
                }
            }
            // Second pass: load each marked resource once and feed it to its frames
            for (int resource = 0; resource < 173; resource++) {
                if (getBit(needed, resource)) {
                    byte[] data = loadResource(resourceId(resource));
                    for (int sprite = 0; sprite < 630; sprite++) {
                        if (getBit(sectionSprites[level][section], sprite) && resource == imageResource[spriteImage[sprite]]) {
                            BattleEngine image = getSpriteImage(sprite);
                            byte frame = spriteFrame[sprite];
                            if (imagePalette[spriteImage[sprite]] != -1) {
                                // The palette swap is applied around loadFrame, before and after.
                                // swapBytes undoes itself, so each sprite that shares this
                                // buffer starts from the same bytes.
                                swapBytes(data, palettes[imagePalette[spriteImage[sprite]]]);
                            }
                            image.loadFrame(data, frame);
                            if (imagePalette[spriteImage[sprite]] != -1) {
                                swapBytes(data, palettes[imagePalette[spriteImage[sprite]]]);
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
                BattleEngine image;
                if ((image = getSpriteImage(sprite)) != null) {
                    int stillUsed = 0;
                    // Keep the frame if any other loaded section still uses this sprite
                    for (int otherLevel = 0; otherLevel < 21 && stillUsed == 0; otherLevel++) {
                        if (levelLoaded[otherLevel]) {
                            for (int otherSection = 0; otherSection < sectionCounts[otherLevel]; otherSection++) {
                                if (sectionLoaded[otherLevel][otherSection] && getBit(sectionSprites[otherLevel][otherSection], sprite)) {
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
            BattleEngine image = getSpriteImage(sprite);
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
    public static BattleEngine getSpriteImage(int sprite) {
        return images[spriteImage[sprite]];
    }

    /**
     * Creates 40 pooled animations. Setting boundsAnimation to -1 empties the bounds cache.
     */
    private static void initAnimations() {
        boundsAnimation = -1;
        animationSlotUsed = new byte[40];
        animations = new Dialog[40];
        for (int slot = 0; slot < 40; slot++) {
            animations[slot] = new Dialog();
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
        getAnimation(handle).open(animationId, sequence);
    }

    private static void playSequence(int handle, int animationId, int sequence, boolean loop) {
        boundsAnimation = -1;
        getAnimation(handle).show(animationId, sequence, loop);
    }

    private static int getAnimationId(int handle) {
        return getAnimation(handle).animationId;
    }

    /**
     * Restarts only when the sequence differs and keeps the loop flag. Calling this every tick
     * with the same sequence does not rewind it.
     */
    private static void setAnimationSequence(int handle, int sequence) {
        Dialog animation;
        if ((animation = getAnimation(handle)).sequence != sequence) {
            animation.show(animation.animationId, sequence, animation.isLooping());
        }
    }

    private static void setAnimationFrame(int handle, int frame) {
        getAnimation(handle).seekFrame(frame);
        boundsAnimation = -1;
    }

    private static void updateAnimation(int handle, int elapsed) {
        getAnimation(handle).update(elapsed);
        boundsAnimation = -1;
    }

    private static void drawAnimation(int handle, int x, int y, Graphics graphics) {
        Dialog animation;
        (animation = getAnimation(handle)).setPosition(x, y);
        animation.paint(graphics);
    }

    /**
     * The clip stays set on the graphics after return.
     */
    private static void drawAnimationClipped(int handle, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Graphics graphics) {
        Dialog animation;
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
        return animBoundsX;
    }

    private static int getBoundsY(int handle) {
        updateBounds(handle, 0);
        return animBoundsY;
    }

    private static int getBoundsWidth(int handle) {
        updateBounds(handle, 0);
        return animBoundsWidth;
    }

    private static int getBoundsHeight(int handle) {
        updateBounds(handle, 0);
        return animBoundsHeight;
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
        if (pendingCount > 0 && workerThreads[4] == null) {
            loadRequested = false;
            setPaused(false);
            startThread(4, null);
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
                                    tryUnload(level, section);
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
            ensureLoaded(pendingSections[offset], pendingSections[offset + 1]);
            // Offset 0 means this is the last entry. The pack stream is closed once, before the
            // count drops to zero.
            if (offset == 0) {
                closeStream();
            }
            pendingCount--;
        }
        setPaused(false);
        loadRequested = false;
    }

    /**
     * The cache is keyed on both handle and mode, and only a successful update records the handle.
     * A failed update zeroes the bounds, so the next call tries again.
     */
    private static void updateBounds(int handle, int mode) {
        if (boundsAnimation == handle && mode == cachedBoundsMode) {
            return;
        }
        cachedBoundsMode = mode;
        Dialog animation = getAnimation(handle);
        boundsMode = 0;
        switch (mode) {
            case 0:
                boundsMode = 1;
                break;
            default:
                break;
        }
        if (animation.layout()) {
            boundsAnimation = handle;
            return;
        }
        boundsAnimation = -1;
        animBoundsX = 0;
        animBoundsY = 0;
        animBoundsWidth = 0;
        animBoundsHeight = 0;
    }

    private static Dialog getAnimation(int handle) {
        return animations[handle - 1];
    }

    /**
     * The top switch handles leaving the current state. Leaving options saves them, and leaving a
     * dialog resets it to defaults (yes 0, no 1).
     */
    private static void setScreen(int next) {
        switch (currentState) {
            case 27:
                saveSettings();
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
                if (splashIndex < boardList.length) {
                    activeScreen = boardList[splashIndex];
                    splashIndex++;
                    break;
                }
                boardList = null;
                splashIndex = 0;
                activeScreen = null;
                next = 21;
                break;
            case 30:
                if (demoEnabled) {
                    // When a limit is set and demoPlaysLeft has gone negative, the expired
                    // message is shown instead of the stats. With promo off, the state stays 30.
                    if (coinCount != 0 && demoPlaysLeft < 0) {
                        messageText = failText;
                        next = 36;
                        break;
                    }
                    next = 34;
                }
                break;
            case 35:
                if (demoEnabled) {
                    linkName = titleText;
                    dialogText = hintText;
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
                beginLoad();
                next = 101;
                break;
            case 44:
                next = 33;
                dialogYesState = 43;
                if (demoEnabled) {
                    messageText = errorText;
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
            currentState = next;
            resetState(next);
        } else {
            switch (next) {
                case 4:
                    showList(localeNames, null, null);
                    softKeys = 1;
                    break;
                case 9:
                    {
                        menuVisible = false;
                        int logoHeight = logoImage.getHeight();
                        boardList = new BattleEngine[3];
                        // Two crops of growing width, followed by the full logo, reveal the logo
                        // in steps.
                        boardList[0] = new BattleEngine(logoImage, 0, 0, 29, logoHeight);
                        boardList[1] = new BattleEngine(logoImage, 0, 0, 39, logoHeight);
                        boardList[2] = logoImage;
                        introTime = 0;
                        // With a 240 wide screen and a 100 wide logo, slideDistance is 170 and
                        // logoX is 70.
                        slideDistance = screenWidth + logoImage.getWidth() >> 1;
                        bounceHeight = (screenHeight - logoHeight) / 2;
                        logoX = (screenWidth - logoImage.getWidth()) / 2;
                        logoY = bounceHeight;
                        playSound(721879392, false);
                        break;
                    }
                case 10:
                    introTime = 0;
                    logoDrawX = logoX;
                    logoDrawY = logoY;
                    startRepeatingTimer(1, 250);
                    break;
                case 11:
                    activeScreen = logoImage;
                    startTimer(1, 800);
                    break;
                case 12:
                    currentLabel = getString(570360069);
                    showBlank();
                    // Places the loading box one text line plus 10 pixels below the centred logo.
                    layoutBox(screenWidth / 2, logoY + logoImage.getHeight() + fonts[0].height + 10, logoImage.getWidth(), 10, 16);
                    loadingStep = 0;
                    startThread(0, null);
                    break;
                case 13:
                    introTime = 0;
                    menuVisible = false;
                    startTimer(1, 1000);
                    break;
                case 14:
                    if (activeScreen != null) {
                        showPanel(activeScreen, 3000);
                    }
                    break;
                case 21:
                    {
                        clearAllKeyFlags();
                        ensureLoaded(18, 0);
                        menuPopup.open(18, 0);
                        menuPopup.show(8, 0, false);
                        layoutMenu();
                        footerLayer.open(18, 0);
                        layoutCursor();
                        measurePopup();
                        barY = screenHeight + topMargin >> 1;
                        barTargetY = 6 + topMargin;
                        menuItems = new Vector<>(20);
                        if (demoEnabled) {
                            menuItems.addElement(dataPath);
                            menuItems.addElement(getString(570360193));
                        } else {
                            menuItems.addElement(getString(570360075));
                        }
                        // A null autoFlagText still shows the entry; only "false" hides it.
                        if (!"false".equals(autoFlagText)) {
                            menuItems.addElement(getString(570360192));
                        }
                        if (!soundDisabled) {
                            menuItems.addElement(getString(570360076));
                        }
                        menuItems.addElement(getString(570360077));
                        menuItems.addElement(getString(570360079));
                        menuItems.addElement(getString(570360080));
                        // With promo off, the two main menus differ only in their first item.
                        if (demoEnabled) {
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
                        if (demoEnabled) {
                            subtitle = getString(570360196);
                        }
                        if (getGateValue() > 0) {
                            showList(mainMenuContinue, subtitle, null);
                        } else {
                            showList(mainMenu, subtitle, null);
                        }
                        linkName = null;
                        softKeys = 3;
                        // The main menu is the root, so there is no back soft key here.
                        stateStackSize = 0;
                        break;
                    }
                case 23:
                    menuVisible = false;
                    break;
                case 24:
                    menuVisible = false;
                    break;
                case 27:
                    showList(buildMenuEntries(), getString(570360076), null);
                    softKeys = 4;
                    break;
                case 28:
                    showText(getString(570360078), getString(570360077), null, false);
                    break;
                case 29:
                    if (aboutText == null) {
                        aboutText = new StringBuffer().append("Superman Batman\nv").append(label).append("\n")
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
                    showList(pauseMenu, getString(570360090), null);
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
                        showList(confirmEntries, title, subtitle);
                        softKeys = 1;
                        break;
                    }
                case 34:
                    {
                        // The second value is in whole seconds. For example, 90500 ms shows as
                        // "90".
                        String[] values = {String.valueOf(demoPlaysLeft), String.valueOf(cursorRow / 1000)};
                        String text;
                        showText(text = formatString(replaceAll(bannerText, "|", "\n"), values), null, null, false);
                        softKeys = 1;
                        break;
                    }
                case 35:
                    {
                        String template;
                        String text;
                        showText(text = formatString(template = replaceAll(bodyText, "|", "\n"), new String[]{titleText}), null, null, false);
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
                        if ("true".equals(autoFlagText)) {
                            linkName = linkTarget;
                            text = getString(570360200);
                            softKeys = 1;
                        } else {
                            text = replaceAll(replaceAll(getString(570360211), "|", "\n"), "%0s", linkName);
                        }
                        showText(text, null, null, false);
                        break;
                    }
                case 38:
                case 39:
                    menuVisible = false;
                    stateStackSize = 0;
                    break;
                case 40:
                    {
                        menuVisible = false;
                        heroPickStep = 0;
                        footerLayer.show(0, 0, false);
                        break;
                    }
                case 42:
                    // Rebuilds the stage names only when the unlocked count changed. The list has
                    // unlockedStages + 1 entries, labelled from 1.
                    if (unlockedStages != getGateValue()) {
                        menuItems.removeAllElements();
                        unlockedStages = getGateValue();
                        String stageLabel = getString(570360093);
                        for (int stage = 0; stage < unlockedStages + 1; stage++) {
                            menuItems.addElement(new StringBuffer().append(stageLabel).append(" ").append(stage + 1).toString());
                        }
                        stageNames = vectorToArray(menuItems);
                    }
                    showList(stageNames, getString(570360094), null);
                    // Preselects the highest unlocked stage.
                    selection = unlockedStages;
                    softKeys = 1;
                    break;
                case 45:
                    {
                        // The text id is chosen through directionTable, so the two rows can give
                        // different texts for the first two stages.
                        showText(getString(570360096 + directionTable[getCodeByte()][burstCount]),
                                new StringBuffer().append(getString(570360093)).append(" ").append(burstCount + 1).toString(), null,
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
                selectIndex(selection);
            }
            // Preselects index 1 rather than the first option for the confirm dialog whose yes
            // leads to state 43, the retry of the stage.
            if (next == 33 && dialogYesState == 43) {
                selectIndex(1);
            }
            if (stateStackSize > 0) {
                // Soft key bit 2 is added whenever there is a state to go back to.
                softKeys |= 2;
            }
            updateSoftKeyIndexes(softKeys);
        }
        // Assigned last, so the leaving switch at the top of the next call sees this state as the
        // one being left.
        currentState = next;
    }

    public BattleEngine() {
        frames = new Image[8];
    }

    public BattleEngine(byte[] data) {
        this();
        loadFrame(data, 0);
    }

    /** A part of the source's untransformed frame. */
    public BattleEngine(BattleEngine source, int x, int y, int width, int height) {
        this();
        frames[0] = Image.createImage(source.frames[0], x, y, width, height, 0);
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Frame f is the PNG turned by transform f (Sprite.TRANS_*). Without data the frame is made
     * from frame 0, which needsData says is loaded.
     */
    public void loadFrame(byte[] data, int frame) {
        if (data == null) {
            frames[frame] = Image.createImage(frames[0], 0, 0, imageWidth, imageHeight, frame);
            return;
        }
        byte[] png = decodeTransformed(data, frame);
        frames[frame] = Image.createImage(png, 0, png.length);
        readHeader(data);
        imageWidth = imageHeader[0];
        imageHeight = imageHeader[1];
    }

    public boolean isFrameLoaded(int frame) {
        return frames[frame] != null;
    }

    public boolean needsData(int frame) {
        return frames[0] == null;
    }

    public void unloadFrame(int frame) {
        frames[frame] = null;
    }

    public boolean hasFrames() {
        for (int i = 0; i < 8; i++) {
            if (frames[i] != null) {
                return true;
            }
        }
        return false;
    }

    /** Width of the untransformed image. */
    public int getWidth() {
        return imageWidth;
    }

    public int getHeight() {
        return imageHeight;
    }

    /** Draws a loaded frame turned once more by transform, its top left corner at x, y. */
    public void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        Image image = frames[frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameAt(Graphics g, int x, int y) {
        g.drawImage(frames[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameFlags(Graphics g, int x, int y, int anchor) {
        g.drawImage(frames[0], x, y, anchor);
    }

    // Runs after loadIndex, which the Glu-Locale lookup needs, and before the size update that
    // makes the back buffer once Glu-Use-Double-Buffer is read.
    private static void initDevice() {
        loadAppProperties();
        loadSettings();
    }

    private static void initScreen() {
        setSize(screenWidth, screenHeight);
    }

    /** Measures the row highlight and the up and down arrows of the menus. */
    private static void layoutCursor() {
        measureHighlight();
        measureArrows();
    }

    private static void loadScene() {
    }

    private static void loadMusic() {
    }

    private static void flushPendingEvents() {
    }

    private static void drawLayer(Graphics g, int layer) {
    }

    private static int blendColor(int color, int shade, int shade2) {
        return color;
    }

    private static void grantReward(int script, int type) {
        int node;
        if ((node = findBySlot(type)) != -1) {
            sendToHandler(node, script);
        }
    }

    private static void cancelProjectile() {
    }

    private static int getAltDecayAmount(int handle) {
        return 0;
    }

    private static int getAltDecayTime(int handle) {
        return 0;
    }

    private static void setAltDecayAmount(int handle, int value) {
    }

    private static void setAltDecayTime(int handle, int value) {
    }

    private static int getAnimBase(int handle) {
        return 0;
    }

    private static int getFullAnimation(int handle) {
        return 0;
    }

    private static int getScreenSprite(int handle) {
        return 0;
    }

    private static void setAnimFrame(int handle, int value) {
    }

    // The dialog box (kind 42) keeps it at +7, the one parameter its other accessors leave.
    private static int getArrowAnimation(int handle) {
        return Unit.data[handle + 7];
    }

    private static int getClearScreen(int handle) {
        return 0;
    }

    private static int getScanlines(int handle) {
        return 0;
    }

    private static int getHideBox(int handle) {
        return 0;
    }

    private static void setDialogSound(int handle, int value) {
    }

    private static void setDialogStyle(int handle, int value) {
    }

    private static int getControlMode(int handle) {
        return 0;
    }

    private static int getScreenX(int handle) {
        return 0;
    }

    private static int getScreenY(int handle) {
        return 0;
    }

    private static int getResistance(int handle) {
        return Unit.data[handle + 1];
    }

    // Kind 5 keeps it at +1; moveActor runs the wall test only while it is 0.
    private static int getStatusOf(int handle) {
        return Unit.data[handle + 1];
    }
}
