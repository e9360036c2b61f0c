import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A text font: the system font, or a bitmap font loaded from the resource packs. */
public final class Font2 {

    /** Line step in pixels. */
    public int height;

    private Font font;
    private int color;
    /** The glyph strip of a bitmap font; null for the system font. */
    private Image glyphs;
    private int gap;
    private char[] glyphChars;
    private int[] glyphX;
    private int[] glyphWidth;

    public void setFont(Font font, int rgb, int leading) {
        this.font = font;
        color = rgb;
        glyphs = null;
        height = font.getHeight() + leading;
    }

    /**
     * Loads a bitmap font: imageId is the glyph strip, dataId its metrics (u8 line height, u8 gap,
     * u16 n, n x (u16 char, u16 x, u8 width)).
     */
    public void loadBitmapFont(int imageId, int dataId) {
        byte[] png = BattleEngine.loadResource(imageId);
        glyphs = Image.createImage(png, 0, png.length);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(BattleEngine.loadResource(dataId)));
            height = in.readUnsignedByte();
            gap = in.readUnsignedByte();
            int n = in.readUnsignedShort();
            glyphChars = new char[n];
            glyphX = new int[n];
            glyphWidth = new int[n];
            for (int i = 0; i < n; i++) {
                glyphChars[i] = in.readChar();
                glyphX[i] = in.readUnsignedShort();
                glyphWidth[i] = in.readUnsignedByte();
            }
        } catch (IOException e) {
        }
    }

    /** Index of the glyph of c, or -1; the glyphs are sorted by char. */
    private int glyph(char c) {
        int low = 0;
        int high = glyphChars.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (glyphChars[mid] < c) {
                low = mid + 1;
            } else if (glyphChars[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private int charWidth(char c) {
        if (glyphs == null) {
            return font.charWidth(c);
        }
        int i = glyph(c);
        return (i == -1 ? glyphWidth[glyph(' ')] : glyphWidth[i]) + gap;
    }

    public int width(String s) {
        return width(s.toCharArray(), 0, s.length());
    }

    public int width(char[] text, int off, int len) {
        if (glyphs == null) {
            return font.charsWidth(text, off, len);
        }
        int w = 0;
        for (int i = off; i < off + len; i++) {
            w += charWidth(text[i]);
        }
        return w;
    }

    /**
     * Breaks s into lines no wider than width, at spaces and at '\n'. Row 0 holds the characters,
     * rows 1, 2 and 3 each line's start, end and width.
     */
    public char[][] layoutText(String s, int width) {
        char[] text = s.toCharArray();
        StringBuffer starts = new StringBuffer();
        StringBuffer ends = new StringBuffer();
        StringBuffer widths = new StringBuffer();
        int start = 0;
        while (start <= text.length) {
            int end = start;
            int lineWidth = 0;
            int breakAt = -1;
            while (end < text.length && text[end] != '\n') {
                int w = charWidth(text[end]);
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    breakAt = end;
                }
                lineWidth += w;
                end++;
            }
            int next = end + 1;
            if (end < text.length && text[end] != '\n' && text[end] != ' ') {
                // The line is full in the middle of a word: break at its last space if it has one.
                if (breakAt != -1) {
                    end = breakAt;
                    next = breakAt + 1;
                } else {
                    next = end;
                }
            }
            starts.append((char) start);
            ends.append((char) end);
            widths.append((char) width(text, start, end - start));
            if (end >= text.length) {
                break;
            }
            start = next;
        }
        char[][] rows = new char[4][];
        rows[0] = text;
        rows[1] = starts.toString().toCharArray();
        rows[2] = ends.toString().toCharArray();
        rows[3] = widths.toString().toCharArray();
        return rows;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        drawRange(g, text, 0, text.length, x, y, anchor);
    }

    /** Draws text[start..end) clipped to the given rectangle. */
    public void drawClipped(Graphics g, char[] text, int start, int end, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        g.clipRect(clipX, clipY, clipW, clipH);
        drawRange(g, text, start, end, x, y, anchor);
    }

    private void drawRange(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        int w = width(text, start, end - start);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        if (glyphs == null) {
            g.setColor(color);
            g.setFont(font);
            g.drawChars(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = start; i < end; i++) {
            int k = glyph(text[i]);
            if (k != -1) {
                g.clipRect(x, y, glyphWidth[k], height);
                g.drawImage(glyphs, x - glyphX[k], y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += charWidth(text[i]);
        }
    }
}
