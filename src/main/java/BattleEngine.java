import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleEngine {
    public static boolean running;
    public static short[] slotTable;
    public static short[] linkTable;
    // Draw order in the first entries, draw levels from index 65 on.
    public static byte[] attributes;
    public static int count;
    public static short[] firstSlot;
    public static short[] headSlot;
    public static int currentNode;
    public static short[] nextLink;
    public static short[] fadeTable;
    public static short[] argsG;
    public static short[] frameSeqD;
    public static short[] cosTable;
    public static short[] frameOffsets;
    public static short[] delays;
    public static short[] extraIndex;
    public static int cursorX2;
    public static short[] animTable;
    public static int cursorY;
    public static byte[] byteBuffer;
    public static short[] cooldownTable;
    public static short[] currentVelX;
    public static byte[] weightTable;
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
    public static String labelText;
    public static String infoText;
    public static String hintText;
    public static int dropTimer;
    public static int keyFlagsA;
    public static int keyFlagsB;
    public static boolean dirty2;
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
        short slot = firstSlot[idx];
        if (slot == -1) return -1;
        if (idx == getLinkTarget(slot)) return slot;
        int max = getNodeCount();
        for (int i = 0; i < max; i++) {
            if (getLinkTarget(i) == idx) return i;
        }
        return -1;
    }

    // Node table entries are 16 shorts wide.
    private static int getLinkTarget(int idx) {
        return getNodeTable()[(idx << 4) + 1];
    }

    private static int getLinkOwner(int idx) {
        return getNodeTable()[(idx << 4) + 0];
    }

    private static int findBySlot(int slot) {
        if (slot == -1) return -1;
        // A nonnegative head is a single claimant and is resolved directly. Negative values (no
        // claim or several) fall back to scanning the first count entries.
        short first = headSlot[slot];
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
        // Returns -1 when the slot's head equals the link target at from; otherwise searches past
        // from.
        if (headSlot[target] == getLinkTarget(from)) return -1;
        return findNextMatch(target, from);
    }

    private static void refreshAll(int phase) {
        try {
            boolean refresh = currentNode == -1 ? true : changeState(currentNode);
            if (refresh) {
                for (int u = 0; u < Unit.unitCount; u++) {
                    Unit unit = Unit.getUnit(u);
                    // An exception in one unit's update is swallowed so the remaining units still
                    // update.
                    try {
                        unit.updateFor(phase);
                    } catch (Exception e) {
                    }
                }
            }
            int maxTimer = 0;
            int n = 0;
            while (n < count) {
                // Levels live at 65 + n and the order at n, so count must not exceed 65 or the two
                // halves overlap.
                int n2 = 65 + n;
                int target = getLinkTarget(n);
                int display = -1;
                int timerB = 100;
                if (target != -1) {
                    Unit peer = Unit.getUnit(target);
                    display = peer.getAttr(22);
                }
                // An entry with no target, or whose unit reports -1 for attribute 22, gets level
                // 100.
                if (display != -1) timerB = getTimerB(display);
                if (maxTimer < timerB) maxTimer = timerB;
                attributes[n2] = (byte) timerB;
                n++;
            }
            int writeIdx = 0;
            int threshold = maxTimer;
            // Sorts by level, highest first. Each pass appends every entry whose level equals
            // threshold, in ascending index order, and finds the next lower level. It stops once
            // no lower level exists. Levels [5, 100, 5, 2] give the order 1, 0, 2, 3.
            while (threshold > -100) {
                byte next = -100;
                int n3 = 0;
                while (n3 < count) {
                    byte timerB2 = attributes[65 + n3];
                    if (timerB2 == threshold) {
                        attributes[writeIdx] = (byte) n3;
                        writeIdx++;
                    }
                    if (timerB2 < threshold && next < timerB2) next = timerB2;
                    n3++;
                }
                threshold = next;
            }
            // Slot weights are cleared only on passes that also ran the unit updates.
            if (refresh) resetFlags();
        } catch (Exception e) {
        }
    }

    private static void drawRange(Graphics g, int minLevel, int maxLevel) {
        boolean sorted = currentNode == -1 ? true : isDisabled();
        if (sorted) {
            int n = 0;
            while (n < count) {
                // Walks the order refreshAll wrote and draws entries whose level lies in
                // [minLevel, maxLevel], both ends inclusive. The result depends on that order
                // being current.
                byte sortBase = attributes[n];
                byte timerB = attributes[65 + sortBase];
                int target;
                if (timerB >= minLevel && timerB <= maxLevel && (target = getLinkTarget(sortBase)) != -1) {
                    Unit.getUnit(target).draw(g);
                }
                n++;
            }
            return;
        }
        resetClip(g);
        drawLayer(g, 0);
    }

    private static int getFirstChild(int idx) {
        return getNodeTable()[(idx << 4) + 2];
    }

    private static void setFirstChild(int idx, int val) {
        getNodeTable()[(idx << 4) + 2] = (short) val;
    }

    private static void clearChildren(int parent) {
        // Runs one prepend-and-pop round per child counted at offset 2, then zeroes that count.
        for (int child = getFirstChild(parent); child > 0; child--) {
            prependSlot(parent);
            popSlot(parent);
        }
        setFirstChild(parent, 0);
    }

    private static void setNext(int parent, int child) {
        // Applies threadThrough until it returns its argument unchanged, then stores that fixed
        // point as the head at offset 3.
        int slot = child, prev;
        do {
            prev = slot;
        } while ((slot = threadThrough(parent, prev)) != prev);
        getNodeTable()[(parent << 4) + 3] = (short) slot;
    }

    private static void prependSlot(int idx) {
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

    private static void relinkSlot(int idx) {
        triggerSlot(idx, getHeadOf(idx), 85);
    }

    private static int getHeadOf(int idx) {
        return getNodeTable()[(idx << 4) + 3];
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

    private static void markDirty(int idx, int parentSlot) {
        // headSlot counts claims: -1 means none, and a value of 0 or more is the single claimant.
        // -3 means two, and each further claim lowers it by one, so a third gives -4. These
        // transitions skip -2. The mark goes on idx and on every slot after it along nextLink.
        int slot = idx;
        do {
            short head = headSlot[slot];
            if (head == -1) {
                headSlot[slot] = (short) parentSlot;
            } else if (head >= 0) {
                headSlot[slot] = -3;
            } else {
                headSlot[slot]--;
            }
        } while ((slot = nextOf(slot)) != -1);
    }

    private static void clearMarks(int idx) {
        // Turns a single claim back into -1 and collapses a double claim (-3) to one link target.
        // Counts below -3 stay as they are. Walks idx and its successors, like markDirty.
        int slot = idx;
        do {
            short head = headSlot[slot];
            if (head >= 0) headSlot[slot] = -1;
            else if (head == -3) {
                int idx2 = findBySlot(slot);
                // findBySlot sees -3 as negative, so it scans the entries for one whose owner
                // chain reaches this slot.
                headSlot[slot] = (short) getLinkTarget(idx2);
            }
        } while ((slot = nextOf(slot)) != -1);
    }

    private static int findNextMatch(int slot, int from) {
        int max = getNodeCount() - 1;
        // Checks entries from + 1 through getNodeCount() - 1.
        while (from < max) {
            from++;
            if (isLinkedTo(getLinkOwner(from), slot)) return from;
        }
        return -1;
    }

    private static int getSpriteCount() {
        return nextLink.length;
    }

    private static int getGroupCount() {
        return argsG.length;
    }

    private static int getHeadCount() {
        return frameSeqD.length;
    }

    private static int getTailCount() {
        return frameOffsets.length;
    }

    private static int getFlag2(int idx) {
        return fadeTable[idx];
    }

    private static void loadData(DataInputStream in) {
        // dirty2 stays true while the tables are replaced. An IOException still clears dirty2: the
        // table being read stays partly filled and later tables keep their old contents. A
        // negative count throws NegativeArraySizeException, which escapes and leaves dirty2 true.
        dirty2 = true;
        try {
            // Layout: five counts, then nodeCount pairs (nextLink, fadeTable), groupCount single
            // shorts, headCount pairs, tailCount pairs and poolCount single shorts. All are
            // big-endian shorts as DataInputStream reads them.
            short nodeCount = in.readShort();
            short groupCount = in.readShort();
            short headCount = in.readShort();
            short tailCount = in.readShort();
            short poolCount = in.readShort();
            nextLink = new short[nodeCount];
            fadeTable = new short[nodeCount];
            short i = 0;
            while (i < nodeCount) {
                nextLink[i] = in.readShort();
                fadeTable[i] = in.readShort();
                i++;
            }
            argsG = new short[groupCount];
            i = 0;
            while (i < groupCount) {
                argsG[i] = in.readShort();
                i++;
            }
            frameSeqD = new short[headCount];
            cosTable = new short[headCount];
            i = 0;
            while (i < headCount) {
                frameSeqD[i] = in.readShort();
                cosTable[i] = in.readShort();
                i++;
            }
            frameOffsets = new short[tailCount];
            delays = new short[tailCount];
            i = 0;
            while (i < tailCount) {
                frameOffsets[i] = in.readShort();
                delays[i] = in.readShort();
                i++;
            }
            extraIndex = new short[poolCount];
            i = 0;
            while (i < poolCount) {
                extraIndex[i] = in.readShort();
                i++;
            }
        } catch (IOException e) {
        }
        dirty2 = false;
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

    private static boolean isBusy() {
        return cursorX2 != 0;
    }

    private static void setMode(int val) {
        cursorX2 = val;
    }

    private static void clearPending() {
        keyFlagsA = 0;
        keyFlagsB = 0;
    }

    private static void applyLowFlags(int idx) {
        boolean facing = Unit.getUnit(idx).facing;
        if (keyFlagsA != 0 || keyFlagsB != 0) {
            // Bits 2^4 through 2^28 of keyFlagsA map in order to effects 136 to 160, so bit 2^4
            // gives 136.
            int bit = 16;
            int attr = 0;
            while (bit <= 268435456) {
                if ((keyFlagsA & bit) != 0) {
                    Unit.addEffect(idx, 136 + attr);
                }
                bit <<= 1;
                attr++;
            }
            // Bits 2^4 through 2^24 of keyFlagsB map to effects 163 to 183.
            int n = 16;
            attr = 0;
            while (n <= 16777216) {
                if ((keyFlagsB & n) != 0) {
                    Unit.addEffect(idx, 163 + attr);
                }
                n <<= 1;
                attr++;
            }
            int n1 = 0;
            // Mask 65600 covers bits 2^6 and 2^16, and facing picks 135 over 134. Mask 16416 below
            // (bits 2^5 and 2^14) picks the other one.
            if ((keyFlagsA & 65600) != 0) {
                if (facing) {
                    Unit.addEffect(idx, 135);
                } else {
                    Unit.addEffect(idx, 134);
                }
                n1 = 1;
            }
            if ((keyFlagsB & 65600) != 0) {
                // When both flag words hit the same mask, keyFlagsA is cleared and the method
                // returns before clearPending. keyFlagsB is then kept, and any later mask check is
                // skipped.
                if (n1 != 0) {
                    keyFlagsA = 0;
                    return;
                }
                if (facing) {
                    Unit.addEffect(idx, 162);
                } else {
                    Unit.addEffect(idx, 161);
                }
            }
            int n2 = 0;
            if ((keyFlagsA & 16416) != 0) {
                if (!facing) {
                    Unit.addEffect(idx, 135);
                } else {
                    Unit.addEffect(idx, 134);
                }
                n2 = 1;
            }
            if ((keyFlagsB & 16416) != 0) {
                if (n2 != 0) {
                    keyFlagsA = 0;
                    return;
                }
                if (!facing) {
                    Unit.addEffect(idx, 162);
                } else {
                    Unit.addEffect(idx, 161);
                }
            }
        }
        // Both flag words are cleared after being applied, and also when neither was set.
        clearPending();
    }

    private static void applyStatusFlags(int idx) {
        boolean facing = Unit.getUnit(idx).facing;
        // Same mapping as keyFlagsA, but only up to bit 2^24, giving effects 136 to 156. dropTimer
        // is not cleared here.
        if (dropTimer != 0) {
            int bit = 16;
            int attr = 0;
            while (bit <= 16777216) {
                if ((dropTimer & bit) != 0) {
                    Unit.addEffect(idx, 136 + attr);
                }
                bit <<= 1;
                attr++;
            }
            if ((dropTimer & 65600) != 0) {
                if (facing) {
                    Unit.addEffect(idx, 135);
                } else {
                    Unit.addEffect(idx, 134);
                }
            }
            if ((dropTimer & 16416) != 0) {
                if (!facing) {
                    Unit.addEffect(idx, 135);
                } else {
                    Unit.addEffect(idx, 134);
                }
            }
        }
    }

    /**
     * animTable holds running totals of 53 category sizes, so category c owns unit indexes from
     * animTable[c] up to but not including animTable[c + 1]. Category 0 is [0, 90) and category 1
     * is [90, 490). Category 44 has size 0, so findFreeIndex(44) always returns -1.
     */
    private static void initTables() {
        cooldownTable = new short[44];
        currentVelX = new short[44];
        weightTable = new byte[44];
        animTable = new short[54];
        // byteBuffer keeps two values per category, the first at index c (0 to 52) and the second
        // at c + 53. getKind2 reads the first and getWeight2 the second.
        byteBuffer = new byte[106];
        animTable[1] = (short) (animTable[0] + 90);
        byteBuffer[0] = 3;
        byteBuffer[53] = 3;
        cooldownTable[0] = (short) SLOT_0_GROUP;
        animTable[2] = (short) (animTable[1] + 400);
        byteBuffer[1] = 5;
        byteBuffer[54] = 4;
        cooldownTable[1] = (short) SLOT_1_GROUP;
        animTable[3] = (short) (animTable[2] + 6);
        byteBuffer[2] = 6;
        byteBuffer[55] = 6;
        cooldownTable[2] = (short) SLOT_2_GROUP;
        animTable[4] = (short) (animTable[3] + 120);
        byteBuffer[3] = 4;
        byteBuffer[56] = 4;
        cooldownTable[3] = (short) SLOT_3_GROUP;
        animTable[5] = (short) (animTable[4] + 6);
        byteBuffer[4] = 3;
        byteBuffer[57] = 2;
        cooldownTable[4] = (short) SLOT_4_GROUP;
        animTable[6] = (short) (animTable[5] + 30);
        byteBuffer[5] = 3;
        byteBuffer[58] = 3;
        cooldownTable[5] = (short) SLOT_5_GROUP;
        animTable[7] = (short) (animTable[6] + 52);
        byteBuffer[6] = 4;
        byteBuffer[59] = 3;
        cooldownTable[6] = (short) SLOT_6_GROUP;
        animTable[8] = (short) (animTable[7] + 60);
        byteBuffer[7] = 3;
        byteBuffer[60] = 2;
        cooldownTable[7] = (short) SLOT_7_GROUP;
        animTable[9] = (short) (animTable[8] + 240);
        byteBuffer[8] = 4;
        byteBuffer[61] = 4;
        cooldownTable[8] = (short) SLOT_8_GROUP;
        animTable[10] = (short) (animTable[9] + 60);
        byteBuffer[9] = 2;
        byteBuffer[62] = 2;
        cooldownTable[9] = (short) SLOT_9_GROUP;
        animTable[11] = (short) (animTable[10] + 120);
        byteBuffer[10] = 6;
        byteBuffer[63] = 4;
        cooldownTable[10] = (short) SLOT_10_GROUP;
        animTable[12] = (short) (animTable[11] + 2);
        byteBuffer[11] = 2;
        byteBuffer[64] = 2;
        cooldownTable[11] = (short) SLOT_11_GROUP;
        animTable[13] = (short) (animTable[12] + 90);
        byteBuffer[12] = 3;
        byteBuffer[65] = 3;
        // Slots 12, 16 and 18 have no group constant and hold -32768 instead. Categories 44 to 52
        // have no cooldownTable entry.
        cooldownTable[12] = -32768;
        animTable[14] = (short) (animTable[13] + 40);
        byteBuffer[13] = 2;
        byteBuffer[66] = 2;
        cooldownTable[13] = (short) SLOT_13_GROUP;
        animTable[15] = (short) (animTable[14] + 2);
        byteBuffer[14] = 2;
        byteBuffer[67] = 2;
        cooldownTable[14] = (short) SLOT_14_GROUP;
        animTable[16] = (short) (animTable[15] + 30);
        byteBuffer[15] = 3;
        byteBuffer[68] = 3;
        cooldownTable[15] = (short) SLOT_15_GROUP;
        animTable[17] = (short) (animTable[16] + 520);
        byteBuffer[16] = 4;
        byteBuffer[69] = 4;
        cooldownTable[16] = -32768;
        animTable[18] = (short) (animTable[17] + 4);
        byteBuffer[17] = 4;
        byteBuffer[70] = 4;
        cooldownTable[17] = (short) SLOT_17_GROUP;
        animTable[19] = (short) (animTable[18] + 60);
        byteBuffer[18] = 3;
        byteBuffer[71] = 1;
        cooldownTable[18] = -32768;
        animTable[20] = (short) (animTable[19] + 20);
        byteBuffer[19] = 1;
        byteBuffer[72] = 1;
        cooldownTable[19] = (short) SLOT_19_GROUP;
        animTable[21] = (short) (animTable[20] + 180);
        byteBuffer[20] = 9;
        byteBuffer[73] = 7;
        cooldownTable[20] = (short) SLOT_20_GROUP;
        animTable[22] = (short) (animTable[21] + 270);
        byteBuffer[21] = 9;
        byteBuffer[74] = 7;
        cooldownTable[21] = (short) SLOT_21_GROUP;
        animTable[23] = (short) (animTable[22] + 600);
        byteBuffer[22] = 4;
        byteBuffer[75] = 3;
        cooldownTable[22] = (short) SLOT_22_GROUP;
        animTable[24] = (short) (animTable[23] + 256);
        byteBuffer[23] = 4;
        byteBuffer[76] = 3;
        cooldownTable[23] = (short) SLOT_23_GROUP;
        animTable[25] = (short) (animTable[24] + 30);
        byteBuffer[24] = 3;
        byteBuffer[77] = 2;
        cooldownTable[24] = (short) SLOT_24_GROUP;
        animTable[26] = (short) (animTable[25] + 160);
        byteBuffer[25] = 8;
        byteBuffer[78] = 7;
        cooldownTable[25] = (short) SLOT_25_GROUP;
        animTable[27] = (short) (animTable[26] + 20);
        byteBuffer[26] = 2;
        byteBuffer[79] = 2;
        cooldownTable[26] = (short) SLOT_26_GROUP;
        animTable[28] = (short) (animTable[27] + 16);
        byteBuffer[27] = 4;
        byteBuffer[80] = 2;
        cooldownTable[27] = (short) SLOT_27_GROUP;
        animTable[29] = (short) (animTable[28] + 4);
        byteBuffer[28] = 1;
        byteBuffer[81] = 1;
        cooldownTable[28] = (short) SLOT_28_GROUP;
        animTable[30] = (short) (animTable[29] + 3);
        byteBuffer[29] = 3;
        byteBuffer[82] = 3;
        cooldownTable[29] = (short) SLOT_29_GROUP;
        animTable[31] = (short) (animTable[30] + 3);
        byteBuffer[30] = 3;
        byteBuffer[83] = 3;
        cooldownTable[30] = (short) SLOT_30_GROUP;
        animTable[32] = (short) (animTable[31] + 3);
        byteBuffer[31] = 3;
        byteBuffer[84] = 3;
        cooldownTable[31] = (short) SLOT_31_GROUP;
        animTable[33] = (short) (animTable[32] + 2);
        byteBuffer[32] = 2;
        byteBuffer[85] = 2;
        cooldownTable[32] = (short) SLOT_32_GROUP;
        animTable[34] = (short) (animTable[33] + 2);
        byteBuffer[33] = 2;
        byteBuffer[86] = 2;
        cooldownTable[33] = (short) SLOT_33_GROUP;
        animTable[35] = (short) (animTable[34] + 4);
        byteBuffer[34] = 4;
        byteBuffer[87] = 1;
        cooldownTable[34] = (short) SLOT_34_GROUP;
        animTable[36] = (short) (animTable[35] + 2);
        byteBuffer[35] = 2;
        byteBuffer[88] = 2;
        cooldownTable[35] = (short) SLOT_35_GROUP;
        animTable[37] = (short) (animTable[36] + 40);
        byteBuffer[36] = 4;
        byteBuffer[89] = 4;
        cooldownTable[36] = (short) SLOT_36_GROUP;
        animTable[38] = (short) (animTable[37] + 60);
        byteBuffer[37] = 4;
        byteBuffer[90] = 3;
        cooldownTable[37] = (short) SLOT_37_GROUP;
        animTable[39] = (short) (animTable[38] + 40);
        byteBuffer[38] = 4;
        byteBuffer[91] = 3;
        cooldownTable[38] = (short) SLOT_38_GROUP;
        animTable[40] = (short) (animTable[39] + 30);
        byteBuffer[39] = 3;
        byteBuffer[92] = 2;
        cooldownTable[39] = (short) SLOT_39_GROUP;
        animTable[41] = (short) (animTable[40] + 12);
        byteBuffer[40] = 12;
        byteBuffer[93] = 6;
        cooldownTable[40] = (short) SLOT_40_GROUP;
        animTable[42] = (short) (animTable[41] + 6);
        byteBuffer[41] = 3;
        byteBuffer[94] = 3;
        cooldownTable[41] = (short) SLOT_41_GROUP;
        animTable[43] = (short) (animTable[42] + 21);
        byteBuffer[42] = 21;
        byteBuffer[95] = 21;
        cooldownTable[42] = (short) SLOT_42_GROUP;
        animTable[44] = (short) (animTable[43] + 1);
        byteBuffer[43] = 1;
        byteBuffer[96] = 1;
        cooldownTable[43] = (short) SLOT_43_GROUP;
        animTable[45] = (short) (animTable[44] + 0);
        byteBuffer[44] = 3;
        byteBuffer[97] = 2;
        animTable[46] = (short) (animTable[45] + 12);
        byteBuffer[45] = 12;
        byteBuffer[98] = 1;
        animTable[47] = (short) (animTable[46] + 3);
        byteBuffer[46] = 3;
        byteBuffer[99] = 2;
        animTable[48] = (short) (animTable[47] + 3);
        byteBuffer[47] = 3;
        byteBuffer[100] = 1;
        animTable[49] = (short) (animTable[48] + 200);
        byteBuffer[48] = 4;
        byteBuffer[101] = 3;
        animTable[50] = (short) (animTable[49] + 5);
        byteBuffer[49] = 5;
        byteBuffer[102] = 5;
        animTable[51] = (short) (animTable[50] + 24);
        byteBuffer[50] = 6;
        byteBuffer[103] = 5;
        animTable[52] = (short) (animTable[51] + 5);
        byteBuffer[51] = 5;
        byteBuffer[104] = 1;
        animTable[53] = (short) (animTable[52] + 6);
        byteBuffer[52] = 6;
        byteBuffer[105] = 4;
        // Total of all 53 category sizes; with these sizes it is 3975.
        cursorY = animTable[53];
    }

    private static int getKind2(int idx) {
        return byteBuffer[idx];
    }

    private static int getWeight2(int idx) {
        // 44 + 9 is 53, the start of the second half, so getWeight2(0) reads byteBuffer[53], which
        // is 3.
        return byteBuffer[idx + 44 + 9];
    }

    private static int categoryOf(int idx) {
        // Boundary 44 matches the length of the per-slot tables, and 53 the number of categories.
        if (idx < 44) return 0;
        if (idx < 53) return 1;
        return idx < 85 ? 2 : 3;
    }

    public static final int findFreeIndex(int category) {
        int i;
        // category must be 0 to 52 so that category + 1 stays inside animTable. A Unit.unitIndex
        // entry equal to -32767 counts as free, and the lowest free index in the range is
        // returned.
        int start = animTable[category];
        int end = animTable[category + 1];
        for (i = start; i < end; i++) {
            if (Unit.unitIndex[i] == -32767) return i;
        }
        return -1;
    }

    private static void resetFlags() {
        int i = 0;
        while (i < 44) {
            // Slots with weight 3 also lose their currentVelX, and every weight is reset to 0.
            if (weightTable[i] == 3) {
                currentVelX[i] = 0;
            }
            weightTable[i] = 0;
            i++;
        }
    }

}
