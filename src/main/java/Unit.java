import javax.microedition.lcdui.Graphics;

/** A game object made of components whose data lives in one shared int array. */
public final class Unit {

    // Shortest step in ms that a component kind's update runs with (BattleEngine.cooldownTable,
    // by which applyEffect paces each kind): shorter frames add up until they pass it. 0 runs
    // every frame with the frame's own time.
    public static final int GROUP_DEFAULT = 0;
    public static final int GROUP_SECOND = 25;
    public static final int GROUP_THIRD = 25;
    public static final int GROUP_FOURTH = 100;
    public static final int GROUP_FIFTH = 200;
    public static final int none = 0;
    public static final int defaultId = 1;
    public static final int altId = 2;
    public static final int specialId = 3;
    public static final int FIELD_SMALL = 1;
    public static final int FIELD_WIDE = 2;
    public static final int FIELD_FLAG = 3;
    public static final int FIELD_REF = 4;

    static final int CAPACITY = 256;

    // Component records: kind k's pool entries (BattleEngine.poolStarts[k] up to poolStarts[k + 1])
    // lie one after another from base[k], kindSizes[k] cells each; +0 is the record's header.
    public static int[] data;
    // The owner id of each pool entry; -32767 marks it free.
    public static short[] unitIndex;
    private static int[] base;
    private static final Unit[] units = new Unit[CAPACITY];
    private static int unitCount;
    // Parameters that all keep their current values.
    private static final short[] KEEP = new short[20];

    static {
        for (int i = 0; i < KEEP.length; i++) {
            KEEP[i] = -32767;
        }
    }

    public int posX;
    public int posY;
    // true faces left.
    public boolean flipped;
    public short id;
    // The unit's type; -1 marks a free unit.
    public short group = -1;
    public boolean visible;
    public boolean collidable;
    public boolean moving;
    public boolean airborne;
    // The pool entry of each kind, -1 for none. Kind 53 has no pool and never gets one.
    private final short[] entries = new short[54];

    private Unit() {
        for (int k = 0; k < entries.length; k++) {
            entries[k] = -1;
        }
    }

    public static Unit get(int index) {
        return units[index];
    }

    public static int count() {
        return unitCount;
    }

    /**
     * Takes the lowest free id and gives the unit the components of its type, with their
     * parameters, from the type tables. The script node comes later, from buildCode.
     */
    public static Unit create(int type, int x, int y) {
        int i = 0;
        while (i < unitCount && units[i].group != -1) {
            i++;
        }
        if (i == unitCount) {
            if (units[i] == null) units[i] = new Unit();
            unitCount++;
        }
        Unit unit = units[i];
        unit.id = (short) i;
        unit.group = (short) type;
        unit.posX = x;
        unit.posY = y;
        unit.flipped = false;
        unit.visible = true;
        unit.collidable = true;
        unit.moving = false;
        unit.airborne = false;
        unit.runCreateHandler();
        return unit;
    }

    // Frees every unit and component; the first call lays out the pools that initTables sized.
    public static void resetAll() {
        if (data == null) {
            base = new int[54];
            for (int k = 0; k < 53; k++) {
                base[k + 1] = base[k] + (BattleEngine.poolStarts[k + 1] - BattleEngine.poolStarts[k]) * BattleEngine.kindSizes[k];
            }
            // A record never used reads as one torn down: -32767 after its header.
            data = new int[base[53]];
            for (int i = 0; i < data.length; i++) {
                data[i] = -32767;
            }
            unitIndex = new short[BattleEngine.poolSize];
            for (int i = 0; i < unitIndex.length; i++) {
                unitIndex[i] = -32767;
            }
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].free();
        }
        unitCount = 0;
    }

    void free() {
        resetState();
        group = -1;
    }

    public int findSlot(int kind) {
        int entry = entries[kind];
        if (entry == -1) return -1;
        return base[kind] + (entry - BattleEngine.poolStarts[kind]) * BattleEngine.kindSizes[kind];
    }

    // A kind the unit has already is set up again; its parameters stay.
    public int addComponent(int kind) {
        return addComponent(kind, KEEP, 0);
    }

    // Parameters come from args at offset at; -32767 keeps the current value. -1 when the pool is
    // full.
    int addComponent(int kind, short[] args, int at) {
        int entry = entries[kind];
        if (entry == -1) {
            if ((entry = BattleEngine.findFreeIndex(kind)) == -1) return -1;
            unitIndex[entry] = id;
            entries[kind] = (short) entry;
        }
        int handle = findSlot(kind);
        data[handle] = 0;
        BattleEngine.applyEffect(1, this, kind, handle, 0, at, args);
        return handle;
    }

    public void removeComponent(int kind) {
        int handle = findSlot(kind);
        if (handle == -1) return;
        BattleEngine.applyEffect(2, this, kind, handle, 0, 0, null);
        unitIndex[entries[kind]] = -32767;
        entries[kind] = -1;
    }

    // Marks the component done: it stays, but no longer updates or draws.
    public void stopComponent(int kind) {
        int handle = findSlot(kind);
        if (handle != -1) data[handle] = 1;
    }

    // Lets a component that stopComponent stopped run again.
    public void setMode(int kind) {
        int handle = findSlot(kind);
        if (handle != -1) data[handle] = 0;
    }

    // Starts a component the unit has over from its setup, with the parameters it holds.
    public void restartComponent(int kind) {
        if (findSlot(kind) != -1) addComponent(kind);
    }

    public void setState(int state) {
        BattleEngine.setEntityState(id, state);
    }

    // Drops every component.
    public void resetState() {
        for (int k = 0; k < 53; k++) {
            removeComponent(k);
        }
    }

    // Gives the components of the unit's type again; a type that lists none takes its parent's.
    public void runCreateHandler() {
        for (int c = group; c != -1 && !BattleEngine.runHandler(this, c, 0); c = BattleEngine.nextLink[c]) {
        }
    }

    // Runs the animation's step (kind 8) for elapsed ms; 0 only turns it to the unit's facing.
    public void stepAnimation(int elapsed) {
        int handle = findSlot(8);
        if (handle != -1) BattleEngine.applyEffect(0, this, 8, handle, elapsed, 0, null);
    }

    public void updateFor(int elapsed) {
        for (int k = 0; k < 44; k++) {
            int handle = findSlot(k);
            if (handle != -1) BattleEngine.applyEffect(0, this, k, handle, elapsed, 0, null);
        }
    }

    public void draw(Graphics g) {
        if (!visible) return;
        for (int k = 44; k < 53; k++) {
            int handle = findSlot(k);
            if (handle != -1) BattleEngine.applyEffect(3, this, k, handle, 0, 0, g);
        }
    }
}
