import javax.microedition.lcdui.Graphics;

/** Plays one animation of a sprite group: the menus' decorations and the pooled animation handles. */
public final class Dialog {

    /** Bounds of the last layout(): left, top, right, bottom. */
    public static int[] bounds = new int[4];

    public int[][] rows;
    public int animationId;
    public int sequence;
    public boolean pooled;

    public void open(int group, int section) {
    }

    public void show(int animation, int transform, boolean loop) {
    }

    public boolean isLooping() {
        return false;
    }

    public boolean isFinished() {
        return true;
    }

    public void update(int ms) {
    }

    public void setRowCount(int frame) {
    }

    public void setPosition(int x, int y) {
    }

    public void paint(Graphics g) {
    }

    public boolean layout() {
        return false;
    }
}
