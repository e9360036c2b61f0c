import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite group: the menus' decorations and the pooled animation handles.
 * An animation of group g is a list of frames with their times (BattleEngine.cellMaps and
 * cellFlags); a frame is a list of sprites with their offsets (layerMaps, and layerFlags packing x
 * in the high and y in the low half).
 */
public final class Dialog {

    /** Bounds of the last layout(): left, top, right, bottom, from the position. */
    public static int[] bounds = new int[4];

    /** The timing state of BattleEngine.createState; rows[0][8] is the frame playing. */
    public int[][] rows;
    /** The animation playing, -1 for none. */
    public int animationId = -1;
    /** The transform the animation is drawn with: 0, or 2 mirrored. */
    public int sequence;
    public boolean pooled;
    private int group;
    private int x;
    private int y;

    /** Takes the animations of a group, whose section must be loaded to draw them. */
    public void open(int group, int section) {
        this.group = group;
        animationId = -1;
    }

    public void show(int animation, int transform, boolean loop) {
        animationId = animation;
        sequence = transform;
        if (animation < 0) {
            return;
        }
        if (rows == null) {
            rows = BattleEngine.createState();
        }
        BattleEngine.initSequence(rows, BattleEngine.cellFlags[group][animation], 1, 1, loop);
    }

    public boolean isLooping() {
        return animationId >= 0 && rows[0][1] == 1;
    }

    public boolean isFinished() {
        return animationId < 0 || BattleEngine.isFinished(rows);
    }

    public void update(int ms) {
        if (animationId >= 0) {
            BattleEngine.advanceSequence(rows, ms);
        }
    }

    public void seekFrame(int frame) {
        if (animationId >= 0) {
            BattleEngine.seekSequence(rows, frame);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (animationId < 0) {
            return;
        }
        int frame = BattleEngine.cellMaps[group][animationId][rows[0][8]];
        short[] sprites = BattleEngine.layerMaps[group][frame];
        for (int i = 0; i < sprites.length; i++) {
            int sprite = sprites[i];
            BattleEngine image;
            if (sprite < 630 && (image = BattleEngine.getSpriteImage(sprite)) != null) {
                int offset = BattleEngine.layerFlags[group][frame][i];
                int left = offset >> 16;
                if (sequence == 2) {
                    left = -left - (BattleEngine.getDimensions(sprite) >> 16);
                }
                image.drawFrame(g, x + left, y + (short) offset, BattleEngine.spriteFrame[sprite], sequence);
            }
        }
    }

    /**
     * Puts the bounds of the frame playing into bounds and BattleEngine.animBounds*; false when
     * nothing is playing or loaded.
     */
    public boolean layout() {
        if (animationId < 0) {
            return false;
        }
        int frame = BattleEngine.cellMaps[group][animationId][rows[0][8]];
        short[] sprites = BattleEngine.layerMaps[group][frame];
        boolean found = false;
        for (int i = 0; i < sprites.length; i++) {
            int sprite = sprites[i];
            if (sprite >= 630 || BattleEngine.getSpriteImage(sprite) != null) {
                int size = BattleEngine.getDimensions(sprite);
                int offset = BattleEngine.layerFlags[group][frame][i];
                int left = offset >> 16;
                if (sequence == 2) {
                    left = -left - (size >> 16);
                }
                int top = (short) offset;
                int right = left + (size >> 16);
                int bottom = top + (size & 0xffff);
                if (!found || left < bounds[0]) {
                    bounds[0] = left;
                }
                if (!found || top < bounds[1]) {
                    bounds[1] = top;
                }
                if (!found || right > bounds[2]) {
                    bounds[2] = right;
                }
                if (!found || bottom > bounds[3]) {
                    bounds[3] = bottom;
                }
                found = true;
            }
        }
        BattleEngine.animBoundsX = bounds[0];
        BattleEngine.animBoundsY = bounds[1];
        BattleEngine.animBoundsWidth = bounds[2] - bounds[0];
        BattleEngine.animBoundsHeight = bounds[3] - bounds[1];
        return found;
    }
}
