import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text font: the system font, or a bitmap font loaded from the resource packs. */
public final class Font2 {

    /** Line step in pixels. */
    public int height;

    public void setFont(Font font, int rgb, int x) {
    }

    public void setColors(int imageId, int dataId) {
    }

    public int width(String s) {
        return 0;
    }

    public int width(char[] text, int off, int len) {
        return 0;
    }

    public char[][] layoutText(String s, int width) {
        return null;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
    }

    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
    }

    public void drawWrapped(Graphics g, char[] text, int start, int end, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
    }
}
