import javax.microedition.lcdui.Graphics;

/** A game object made of components whose data lives in one shared int array. */
public final class Unit {

    public static final int GROUP_DEFAULT = 0;
    public static final int GROUP_SECOND = 0;
    public static final int GROUP_THIRD = 0;
    public static final int GROUP_FOURTH = 0;
    public static final int GROUP_FIFTH = 0;
    public static final int none = 0;
    public static final int defaultId = 1;
    public static final int altId = 2;
    public static final int specialId = 3;
    public static final int FIELD_SMALL = 1;
    public static final int FIELD_WIDE = 2;
    public static final int FIELD_FLAG = 3;
    public static final int FIELD_REF = 4;

    public static int[] data;
    public static short[] unitIndex;

    public int posX;
    public int posY;
    public boolean flipped;
    public short id;
    public short group;
    public boolean visible;
    public boolean collidable;
    public boolean moving;
    public boolean airborne;

    public static Unit get(int index) {
        return null;
    }

    public static int count() {
        return 0;
    }

    public static Unit create(int type, int x, int y) {
        return null;
    }

    public static void resetAll() {
    }

    public int findSlot(int kind) {
        return -1;
    }

    public int addComponent(int kind) {
        return -1;
    }

    public void removeComponent(int kind) {
    }

    public void setFlag(int kind) {
    }

    public void setState(int state) {
    }

    public void setMode(int mode) {
    }

    public void playAction(int action) {
    }

    public void resetState() {
    }

    public void restoreState() {
    }

    public void setAnimation(int animation) {
    }

    public void updateFor(int elapsed) {
    }

    public void draw(Graphics g) {
    }
}
