import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Writes the game's data files into the folder given as the first argument.
 *
 * A resource id is bit 29 (entry of a pack) | type << 24 | pack << 16 | entry. Pack 255 is the
 * pack of the chosen locale. A file is "/" + lowercase hex of the pack number (or of the entry,
 * for a whole-file id). All numbers are big-endian.
 *
 * Pack file: u16 flags (0x4000 = s32 offsets), u16 count, count x (u16 id, u16|s32 offset),
 * s32 end; offsets are absolute file positions and entry i runs to the next offset.
 *
 * The texts come from src/data/en.txt and src/data/fr.txt: one "id text" per line, "\n" is a
 * line break and "|" splits a dialog into title and second line.
 */
public class MakeData {

    static File out;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        out.mkdirs();
        String[] locales = {"en", "fr"};
        String[] names = {"English", "Fran\u00e7ais"};
        int[] localePacks = {1, 4};

        // Index (pack 19 entry 375): s32 n, n x s32 indirect ids; u8 locales, each UTF code,
        // UTF name, s32 pack of its texts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0);
        d.writeByte(locales.length);
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (int i = 0; i < locales.length; i++) {
            d.writeUTF(locales[i]);
            d.writeUTF(names[i]);
            d.writeInt(localePacks[i]);
            Pack texts = new Pack();
            for (Map.Entry<Integer, String> e : readTexts("src/data/" + locales[i] + ".txt").entrySet()) {
                texts.add(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
                for (char c : e.getValue().toCharArray()) {
                    chars.add(c);
                }
            }
            texts.write(localePacks[i]);
            for (char c : names[i].toCharArray()) {
                chars.add(c);
            }
        }
        Pack index = new Pack();
        index.add(375, bytes.toByteArray());
        // Int arrays (type 5): u16 n, n x s32. 374 = ids preloaded at start, 376 = board
        // times, 378 = the splash boards shown after loading.
        index.add(374, ints());
        index.add(376, ints(3000, 3000));
        index.add(378, ints(0x22030000 | 410, 0x22030000 | 411));
        stages(index);
        index.write(19);

        // Pack 3: soft-key labels 379 (select), 394 (back), 400; the boards; the three fonts
        // (image, metrics): 398/381, 402/387, 389/391.
        Pack images = new Pack();
        images.add(379, png(14, 10, 0x30c030));
        images.add(394, png(14, 10, 0xd03030));
        images.add(400, png(14, 10, 0xc0c0c0));
        images.add(410, png(150, 100, 0x2a5ca8));
        images.add(411, png(150, 100, 0x8a3a9a));
        String glyphs = charsOf(chars);
        font(images, 398, 381, glyphs, new Font("SansSerif", Font.BOLD, 11), 0xffffff);
        font(images, 402, 387, glyphs, new Font("SansSerif", Font.PLAIN, 11), 0x000000);
        font(images, 389, 391, glyphs, new Font("SansSerif", Font.PLAIN, 10), 0xffffff);
        images.write(3);

        // Whole files: the HUD strip 0x17c (full health and power bars, which the HUD covers from
        // the right as they drop), the logo 0x17e, the panel 0x182 shown after loading.
        byte[] strip = new byte[100 * 14];
        for (int i = 0; i < strip.length; i++) {
            int x = i % 100;
            int y = i / 100;
            strip[i] = (byte) (y < 4 || y >= 10 || x < 4 || x >= 96 || x >= 48 && x < 52 ? 1 : x < 48 ? 2 : 3);
        }
        file(0x17c, png(100, 14, new int[]{0, 0x404040, 0x30c040, 0x3050d0}, strip));
        file(0x17e, png(100, 50, 0xe0a020));
        file(0x182, png(120, 60, 0x20a0a0));

        // Pack 7: jingles (type 11, MIDI) 352 logo, 353 sound on, 354-357 game events.
        Pack sounds = new Pack();
        sounds.add(352, midi(60, 64, 67, 72));
        sounds.add(353, midi(72));
        for (int id = 354; id <= 357; id++) {
            sounds.add(id, midi(48 + id - 354));
        }
        sounds.write(7);

        sprites();
    }

    /**
     * The sprite tables 0x195: 11 x (s16 n, n bytes) palettes, each the PLTE data and its CRC
     * that replace the bytes from 41 on; 8 x s16 image resources per pack 11..18; 305 images x
     * (s16 resource, s8 palette or -1); 630 sprites x (s16 image, s8 transform as in
     * Sprite.TRANS_*, s8); 59 extra sprites x (s32, s16 w, s16 h, s8); 4 x (s16 n, n x 2 s16).
     * Image resource r is pack 11 entry 427 + r.
     *
     * Group g is file 0x196 + g: s16 nA frames x (u8 k, k x (s16 sprite, s16 x, s16 y)), the
     * sprites of the frame at their offsets from the origin (sprites from 630 on only count for
     * the bounds); s16 nB x (s8 k, k x 3 s16), not read; s16 nC animations x (s8 k, k x (s16
     * frame, s16 time / 10 ms)); s8 sections x (20 x s32 bit set of the sprites it loads, s8).
     */
    static void sprites() throws IOException {
        // 5.. the stages: hero, enemy, fist, HUD bar share, dialog arrow
        int[][] resources = {{150, 28, 0xc89b2a}, {140, 18, 0x225293}, {10, 5, 0xffffff},
                {50, 80, 0x7080a0}, {56, 86, 0xf2b700}, {16, 24, 0x3070e0}, {16, 24, 0xd04040},
                {10, 6, 0xf0e040}, {44, 6, 0x602020}, {6, 6, 0x4a5e6b}};
        Pack pack = new Pack();
        for (int r = 0; r < resources.length; r++) {
            pack.add(427 + r, png(resources[r][0], resources[r][1], resources[r][2]));
        }
        pack.write(11);
        // image: resource, palette; sprite: image, transform
        int[][] imageTable = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {3, 0}, {5, -1}, {6, -1},
                {7, -1}, {8, -1}, {9, -1}};
        int[][] spriteTable = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {3, 0}, {5, 2}, {4, 0}, {6, 0}, {7, 0},
                {8, 0}, {9, 0}, {10, 0}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(7);
        d.write(palette(0xa04040));
        for (int i = 1; i < 11; i++) {
            d.writeShort(0);
        }
        d.writeShort(173);
        for (int i = 1; i < 8; i++) {
            d.writeShort(0);
        }
        for (int i = 0; i < 305; i++) {
            int[] image = i < imageTable.length ? imageTable[i] : imageTable[0];
            d.writeShort(image[0]);
            d.writeByte(image[1]);
        }
        for (int i = 0; i < 630; i++) {
            int[] sprite = i < spriteTable.length ? spriteTable[i] : spriteTable[0];
            d.writeShort(sprite[0]);
            d.writeByte(sprite[1]);
            d.writeByte(0);
        }
        d.write(new byte[59 * 9 + 4 * 2]);
        file(0x195, bytes.toByteArray());

        // Group 18, the menus: 0 hero choice opening, 1 waiting for a side, 2/3 right/left
        // picked, 4/5 right/left confirmed, 8 title, 9 row highlight, 10/11 up/down arrows.
        // The stages draw from it too (frames from the unit's bottom centre; the HUD's at its
        // place on a 176 x 220 screen): 12/13/14 hero standing/walking/striking, 15/16/17 enemy,
        // 18/19 the health and power shares the HUD covers, 20 the dialog's arrow.
        int[] heroes = {4, -60, -40, 5, 10, -40};
        int[][] frames = {{0, -75, 0}, {1, -70, -9}, {2, -5, -5}, {3, -5, -5}, heroes,
                join(new int[]{6, -63, -43}, heroes), join(new int[]{6, 7, -43}, heroes),
                {7, -8, -24}, {7, -8, -23}, {7, -8, -24, 9, 6, -18}, {8, -8, -24}, {8, -8, -23},
                {8, -8, -24, 9, 6, -18}, {10, 42, 207}, {10, 90, 207}, {11, -6, -6}};
        int[][] animations = {{4, 80}, {5, 40, 6, 40}, {6, 30, 4, 30}, {5, 30, 4, 30},
                {6, 30, 4, 20, 6, 30}, {5, 30, 4, 20, 5, 30}, {4, 10}, {4, 10}, {0, 100}, {1, 20},
                {2, 10}, {3, 10}, {7, 100}, {8, 15, 7, 15}, {9, 25}, {10, 100}, {11, 20, 10, 20},
                {10, 30, 12, 25}, {13, 100}, {14, 100}, {15, 100}};
        file(0x196 + 18, group(frames, animations, new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}}));
    }

    /**
     * The stages: tile set i (pack 19 entry 328 + i) lists its 8 x 8 tile images; entry 377 lists
     * the maps. In pack 2, map i is entry 390 + i and the units it starts with are entry 366 + i.
     *
     * Map: s8 screens, u8, u16 width, u16 height (in tiles), u16 n tile types x (s8 collision
     * flags, s8 back image + 1, s8 front image + 1), then one byte a cell, row by row. Flags 0x0F
     * block every way; 0x03 is a floor that is passed from below.
     * Units: s16 n x (s16 type, high bit mirrored; u16 x, u16 y, in 1/24 tile: the bottom centre).
     */
    static void stages(Pack index) throws IOException {
        String[][] maps = {{
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#.......................................=======................#",
                "#..............................................................#",
                "#...........=======............................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#...........................##.................................#",
                "#..H..................E.....##.........E..........E............#",
                "################################################################",
                "################################################################"}, {
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#..............................................................#",
                "#.........................========.............................#",
                "#..........................................######..............#",
                "#..............................................................#",
                "#..............................................................#",
                "#.....................##.......................................#",
                "#..H...............E..##.......E.............E..........E......#",
                "##################################...###########################",
                "##################################...###########################"}};
        int[][] tileColours = {{0x8a5a2a, 0xc08040}, {0x606070, 0x9090a8}};
        Pack level = new Pack();
        int[] mapIds = new int[maps.length];
        for (int i = 0; i < maps.length; i++) {
            level.add(420 + 2 * i, png(8, 8, tileColours[i][0]));
            level.add(421 + 2 * i, png(8, 8, tileColours[i][1]));
            index.add(328 + i, ints(0x22020000 | 420 + 2 * i, 0x22020000 | 421 + 2 * i));
            mapIds[i] = 0x23020000 | 390 + i;
            String[] rows = maps[i];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(1);
            d.writeByte(0);
            d.writeShort(rows[0].length());
            d.writeShort(rows.length);
            d.writeShort(3);
            d.write(new byte[]{0, 0, 0, 0x0f, 1, 0, 0x03, 2, 0});
            // Units: the hero (type 2) at H, enemies (type 6) at E, the HUD (type 7).
            ByteArrayOutputStream units = new ByteArrayOutputStream();
            DataOutputStream u = new DataOutputStream(units);
            int n = 1;
            u.writeShort(0);
            u.writeShort(7);
            u.writeShort(0);
            u.writeShort(0);
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < rows[y].length(); x++) {
                    char c = rows[y].charAt(x);
                    d.writeByte(c == '#' ? 1 : c == '=' ? 2 : 0);
                    if (c == 'H' || c == 'E') {
                        u.writeShort(c == 'H' ? 2 : 6);
                        u.writeShort(x * 24 + 12);
                        u.writeShort(y * 24 + 24);
                        n++;
                    }
                }
            }
            level.add(390 + i, bytes.toByteArray());
            byte[] list = units.toByteArray();
            list[0] = (byte) (n >> 8);
            list[1] = (byte) n;
            level.add(366 + i, list);
        }
        // paintFrame leaves out the HUD strip on map 1, so the second map is listed again as 2.
        index.add(377, ints(mapIds[0], mapIds[1], mapIds[1]));
        level.write(2);
    }

    static byte[] group(int[][] frames, int[][] animations, int[][] sections) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(frames.length);
        for (int[] frame : frames) {
            d.writeByte(frame.length / 3);
            for (int v : frame) {
                d.writeShort(v);
            }
        }
        d.writeShort(0);
        d.writeShort(animations.length);
        for (int[] animation : animations) {
            d.writeByte(animation.length / 2);
            for (int v : animation) {
                d.writeShort(v);
            }
        }
        d.writeByte(sections.length);
        for (int[] section : sections) {
            int[] bits = new int[20];
            for (int sprite : section) {
                bits[sprite / 32] |= 1 << (sprite % 32);
            }
            for (int v : bits) {
                d.writeInt(v);
            }
            d.writeByte(0);
        }
        return bytes.toByteArray();
    }

    static int[] join(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static Map<Integer, String> readTexts(String path) throws IOException {
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1).replace("\\n", "\n"));
        }
        return texts;
    }

    static String charsOf(TreeSet<Character> chars) {
        StringBuilder s = new StringBuilder();
        for (char c : chars) {
            if (c >= 32) {
                s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * A bitmap font: the glyphs side by side in one image, white or black on transparent. The
     * metrics: u8 line height, u8 gap between glyphs, u16 n, n x (u16 char, u16 x, u8 width);
     * every glyph is as high as the image.
     */
    static void font(Pack pack, int imageId, int dataId, String glyphs, Font font, int rgb) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int height = metrics.getHeight();
        int width = 0;
        for (char c : glyphs.toCharArray()) {
            width += metrics.charWidth(c);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(height);
        d.writeByte(1);
        d.writeShort(glyphs.length());
        int x = 0;
        for (char c : glyphs.toCharArray()) {
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            d.writeShort(c);
            d.writeShort(x);
            d.writeByte(metrics.charWidth(c));
            x += metrics.charWidth(c);
        }
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) ((image.getRGB(i % width, i / width) >>> 24) >= 128 ? 1 : 0);
        }
        pack.add(imageId, png(width, height, new int[]{0, rgb}, pixels));
        pack.add(dataId, bytes.toByteArray());
    }

    /** A one-colour rectangle. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        return png(width, height, new int[]{rgb}, new byte[width * height]);
    }

    /**
     * An indexed 8-bit PNG laid out the way the game's PNG code edits it: IHDR, PLTE (colour 0
     * transparent through tRNS when there are two colours), one IDAT holding a single stored
     * deflate block of the raw rows, IEND.
     */
    static byte[] png(int width, int height, int[] colours, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 3, 0, 0, 0});
        chunk(d, "IHDR", header.toByteArray());
        byte[] plte = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            plte[i * 3] = (byte) (colours[i] >> 16);
            plte[i * 3 + 1] = (byte) (colours[i] >> 8);
            plte[i * 3 + 2] = (byte) colours[i];
        }
        chunk(d, "PLTE", plte);
        if (colours.length > 1) {
            chunk(d, "tRNS", new byte[]{0});
        }
        byte[] raw = new byte[height * (width + 1)];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(idat);
        z.write(new byte[]{0x78, 0x01, 0x01});
        z.write(raw.length & 255);
        z.write(raw.length >> 8);
        z.write(~raw.length & 255);
        z.write((~raw.length >> 8) & 255);
        z.write(raw);
        z.writeInt(adler32(raw));
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /** A palette for the swap: one colour and the CRC of its PLTE chunk. */
    static byte[] palette(int rgb) {
        byte[] data = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        long c = crc.getValue();
        return new byte[]{data[0], data[1], data[2], (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c};
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    static int adler32(byte[] data) {
        int a = 1;
        int b = 0;
        for (byte v : data) {
            a = (a + (v & 255)) % 65521;
            b = (b + a) % 65521;
        }
        return b << 16 | a;
    }

    /** A format-0 MIDI file playing the notes one after another. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
        return bytes.toByteArray();
    }

    static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(values.length);
        for (int v : values) {
            d.writeInt(v);
        }
        return bytes.toByteArray();
    }

    static void file(int number, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, Integer.toHexString(number)))) {
            f.write(data);
        }
    }

    /** Entries of one pack file, by entry id. */
    static class Pack {
        List<Integer> ids = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();

        void add(int id, byte[] data) {
            ids.add(id);
            entries.add(data);
        }

        void write(int number) throws IOException {
            int size = 0;
            for (byte[] e : entries) {
                size += e.length;
            }
            int n = ids.size();
            boolean wide = 8 + n * 4 + size > 65535;
            int offset = 8 + n * (wide ? 6 : 4);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(wide ? 0x4000 : 0);
            d.writeShort(n);
            for (int i = 0; i < n; i++) {
                d.writeShort(ids.get(i));
                if (wide) {
                    d.writeInt(offset);
                } else {
                    d.writeShort(offset);
                }
                offset += entries.get(i).length;
            }
            d.writeInt(offset);
            for (byte[] e : entries) {
                d.write(e);
            }
            file(number, bytes.toByteArray());
        }
    }
}
