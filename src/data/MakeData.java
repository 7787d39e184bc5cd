/*
 * Generates the game's binary resources at build time: one-colour PNG images, sprite files, stage
 * files and a single data file, all written with DataOutputStream into the resources folder. main
 * runs four phases in a fixed order. The Spr builder collects frames and actions and serialises
 * them. The Sc builder collects script command lines and patches label jumps when built. Stage
 * collects tile layers, units, scripts and groups. The static text table TEXTS is filled through
 * t() while sprites' scripts and stages are built, so data() must run last to write the complete
 * table. The static scale field is shared by the shape helpers and changed only while a player
 * sprite is built.
 */
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Build-time tool (plain JDK, not game code): writes every binary resource of the game into
 * src/main/resources. Run from the project root: java src/data/MakeData.java
 * Formats: see the sprite, stage and data layouts read by SpriteData.load, Unit.loadFromStream
 * and GameCanvas. Art is placeholder: shape parts and one-colour images.
 */
public class MakeData {

    /**
     * Relative path, so output lands under whatever directory the tool is started from.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Shared script text table: a string's index is its position, fixed by the order of the first
     * t() call for it, and those indices are stored inside stage scripts before data() writes the
     * list.
     */
    static final List<String> TEXTS = new ArrayList<>();
    /**
     * At the default 10, s() returns its input unchanged; player() sets 13 for the larger form, so
     * a length of 10 becomes 13.
     */
    static int scale = 10; // shape helpers scale geometry by scale / 10

    public static void main(String[] args) throws IOException {
        // Set before any image is created, so BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        // Creates the folder and any missing parents; an existing folder is left as it is.
        new File(OUT).mkdirs();
        images();
        sprites();
        stages();
        data(); // last: the stages fill the text table
        // The count lists every entry in the folder, so files left by earlier runs are included.
        System.out.println("wrote " + new File(OUT).list().length + " files, " + TEXTS.size() + " texts");
    }

    static DataOutputStream open(String name) throws IOException {
        // FileOutputStream replaces any existing file; each caller closes the stream when done.
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    /** Index of a string in the script text table (added once). */
    static int t(String s) {
        // indexOf compares with equals, so a repeated string such as the NPC name gets one shared
        // index; the search is linear over the table.
        int i = TEXTS.indexOf(s);
        if (i < 0) {
            TEXTS.add(s);
            i = TEXTS.size() - 1;
        }
        return i;
    }

    /**
     * Every pixel gets the same colour with the alpha byte forced to opaque, giving a solid w by h
     * block.
     */
    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }

    // 3x5 digit glyphs, one row of three bits each, drawn at twice the size in 10x12 cells
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};

    /**
     * Builds a 100x12 strip of ten 10-pixel cells. Bit i of a glyph maps to column i % 3 and row i
     * / 3, drawn as a 2x2 block, where k % 2 and k / 2 give the offsets inside the block. Example:
     * digit 1, bit 1 lands at x = 1*10 + 2 + 1*2 = 14 and 15, y = 1 and 2. Glyphs therefore span x
     * 2..7 and y 1..10 of their cell.
     */
    static void digits(String name, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(100, 12, BufferedImage.TYPE_INT_ARGB);
        for (int d = 0; d < 10; d++) {
            for (int i = 0; i < 15; i++) {
                if (DIGITS[d].charAt(i) == '1') {
                    for (int k = 0; k < 4; k++) {
                        img.setRGB(d * 10 + 2 + (i % 3) * 2 + k % 2, 1 + (i / 3) * 2 + k / 2, 0xFF000000 | rgb);
                    }
                }
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /**
     * The numbers in these file names match the image ids passed to the Spr constructors below:
     * 120, 121, 130, 131, 30 and 31.
     */
    static void images() throws IOException {
        png("image120.png", 10, 10, 0xF0C090); // form 12: head
        png("image121.png", 10, 10, 0x3366CC); // form 12: spare
        png("image130.png", 10, 10, 0xFFD0A0); // form 13: head
        png("image131.png", 10, 10, 0xCC3333); // form 13: spare
        png("costume6.png", 10, 10, 0x30C030); // costume item 6: replaces image index 0
        digits("image30.png", 0xFFFFFF); // damage numbers
        digits("image31.png", 0xFFD040); // second strip (action 1)
    }

    /** One sprite file: frames of parts with optional attack (A) and defence (B) boxes, actions of keyframes. */
    static final class Spr {
        /**
         * Written as the first int of the sprite file; callers pass 8 for players, 4 | 8 for
         * monsters, 0x40 for the NPC and 0 or 4 elsewhere.
         */
        final int typeFlags;
        /**
         * Image ids, written as shorts after a one-byte count.
         */
        final int[] index;
        /**
         * Each row is written verbatim as shorts; only player() adds one.
         */
        final List<int[]> params = new ArrayList<>();
        /**
         * In a part, a negative first element is a shape kind, whose part comes from shape(). A
         * non-negative first element is a param row index for an image part, which comes from
         * img().
         */
        final List<int[][]> frames = new ArrayList<>(); // {A, B, part, part, ...}
        /**
         * Keyframes follow as (frame, ticks) pairs from position 5. act() fills only the first two
         * of the four values, so the third and fourth stay 0.
         */
        final List<int[]> actions = new ArrayList<>(); // {mask, velX, velY, velZ, gravity, frame, ticks, ...}

        Spr(int typeFlags, int... index) {
            this.typeFlags = typeFlags;
            this.index = index;
        }

        /**
         * Returns the new frame's index, which act() keys then refer to. A null box means the
         * frame has no such box.
         */
        int frame(int[] a, int[] b, int[]... parts) {
            int[][] f = new int[parts.length + 2][];
            f[0] = a;
            f[1] = b;
            // Part arrays are stored by reference, so the same array can sit in several frames.
            System.arraycopy(parts, 0, f, 2, parts.length);
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * Returns this so that actions can be chained and followed by write().
         */
        Spr act(int mask, int v1, int v2, int... keys) {
            int[] a = new int[5 + keys.length];
            a[0] = mask;
            a[1] = v1;
            a[2] = v2;
            System.arraycopy(keys, 0, a, 5, keys.length);
            actions.add(a);
            return this;
        }

        /** The same keyframes for a run of n actions (a directional triple: n = 3). */
        Spr acts(int n, int mask, int... keys) {
            // Each copy has zero velocities and shares the same keys array.
            for (int i = 0; i < n; i++) {
                act(mask, 0, 0, keys);
            }
            return this;
        }

        /**
         * File order: header, per-kind shape counts, image ids, params, frames, then actions. The
         * first loop counts shapes by kind, putting kind -k in counts[k], so kinds must lie in
         * -1..-4. The rect and ring helpers used here always give -1.
         */
        void write(int type) throws IOException {
            int[] counts = new int[5];
            for (int[][] f : frames) {
                for (int i = 2; i < f.length; i++) {
                    if (f[i][0] < 0) {
                        counts[-f[i][0]]++;
                    }
                }
            }
            // The output name is sprite<type>.bin.
            DataOutputStream o = open("sprite" + type + ".bin");
            o.writeInt(typeFlags);
            o.writeByte(1); // partParamType: shorts
            o.writeShort(params.size());
            o.writeByte(1); // offsetType: shorts
            o.writeShort(frames.size());
            o.writeByte(1); // partType: shorts
            o.writeByte(0); // keyType: bytes
            o.writeShort(actions.size());
            o.writeByte(0); // indexType: bytes
            o.writeByte(index.length);
            // Counts for kinds 1..4 in order; slot 0 is never filled.
            for (int k = 1; k <= 4; k++) {
                o.writeShort(counts[k]);
            }
            for (int id : index) {
                o.writeShort(id);
            }
            for (int[] p : params) {
                for (int v : p) {
                    o.writeShort(v);
                }
            }
            // Per-kind running counter, so each shape gets a sequential id among all shapes of its
            // kind across every frame. Example: two rects in frame 0 and three in frame 1 get ids
            // 0, 1, 2, 3, 4. The last id is one below that kind's written count.
            int[] next = new int[5];
            for (int[][] f : frames) {
                // Flag 16 marks an A box and 8 a B box; the boxes present follow in that order as
                // four shorts each.
                o.writeByte((f[0] != null ? 16 : 0) | (f[1] != null ? 8 : 0));
                for (int s = 0; s < 2; s++) {
                    if (f[s] != null) {
                        for (int v : f[s]) {
                            o.writeShort(v);
                        }
                    }
                }
                // The part count leaves out the two box slots at the front of the frame array.
                o.writeShort(f.length - 2);
                for (int i = 2; i < f.length; i++) {
                    int[] p = f[i];
                    o.writeByte(0);
                    o.writeShort(p[0]);
                    if (p[0] < 0) { // shape: its index among shapes of its kind, x, then y, w, h, style
                        // The colour is shifted left by one with the filled bit in bit 0, then
                        // split into a high and a low short. Example: WHITE filled gives
                        // 0x1FFFFFF, written as 0x01FF then 0xFFFF.
                        int style = p[5] << 1 | p[6];
                        o.writeShort(next[-p[0]]++);
                        o.writeShort(p[1]);
                        o.writeShort(p[2]);
                        o.writeShort(p[3]);
                        o.writeShort(p[4]);
                        o.writeShort(style >> 16);
                        o.writeShort(style);
                    } else { // image part: x, y
                        o.writeShort(p[1]);
                        o.writeShort(p[2]);
                    }
                }
            }
            for (int[] a : actions) {
                // Pairs are written as single bytes because keyType is 0, so frame numbers and
                // tick counts must stay below 256.
                int keys = (a.length - 5) / 2;
                o.writeShort(keys);
                for (int i = 0; i < keys; i++) {
                    o.writeByte(a[5 + i * 2]);
                    o.writeByte(a[6 + i * 2]);
                }
                // The four values are written only when any of them is non-zero; bit 0 of the byte
                // flags this, and the mask sits in the upper four bits. Example: act(2, 0, -4,
                // ...) writes 0x21 and then the bytes 0, -4, 0, 0. An idle action with mask 3
                // writes just 0x30.
                boolean extra = a[1] != 0 || a[2] != 0 || a[3] != 0 || a[4] != 0;
                o.writeByte(a[0] << 4 | (extra ? 1 : 0));
                if (extra) {
                    for (int k = 1; k <= 4; k++) {
                        o.writeByte(a[k]);
                    }
                }
            }
            // Closing flushes the buffered stream to the file.
            o.close();
        }
    }

    /**
     * Integer division truncates toward zero. At scale 13, s(-44) = -572 / 10 = -57 and s(4) = 52
     * / 10 = 5.
     */
    static int s(int v) {
        return v * scale / 10;
    }

    /**
     * Order is left, top, right, bottom, the same order write() emits for A and B boxes.
     */
    static int[] box(int l, int t, int r, int b) {
        return new int[]{s(l), s(t), s(r), s(b)};
    }

    /**
     * Only the geometry is scaled. The colour and filled flag pass through unchanged, and kind
     * stays first so that write() can tell shapes from images.
     */
    static int[] shape(int kind, int x, int y, int w, int h, int rgb, int filled) {
        return new int[]{kind, s(x), s(y), s(w), s(h), rgb, filled};
    }

    static int[] rect(int x, int y, int w, int h, int rgb) {
        return shape(-1, x, y, w, h, rgb, 1);
    }

    static int[] ring(int x, int y, int w, int h, int rgb) {
        return shape(-1, x, y, w, h, rgb, 0);
    }

    /**
     * Example at scale 13: y = -52 gives s(-42) - 10 = -54 - 10 = -64. The x value is never
     * scaled.
     */
    static int[] img(int param, int x, int y) { // a 10x10 image: its bottom edge scales, its size does not
        return new int[]{param, x, s(y + 10) - 10};
    }

    /**
     * Returns a new array with a's parts followed by b's, sharing the part arrays themselves.
     */
    static int[][] cat(int[][] a, int[]... b) {
        int[][] r = new int[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Given unscaled: player() passes them through box() so that they grow with the form, while
     * monster() uses them directly.
     */
    static final int[] A_UP = {-30, -70, 30, 0};
    static final int[] A_DOWN = {-30, -30, 30, 30};
    static final int[] A_SIDE = {0, -40, 55, 8};
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFE040, SWORD = 0xE0E0F0;

    /** The player's forms: 30 actions, four combo attacks, casts; image index 0 is the head. */
    static void player(int type, int sc, int body, int leg, int img0, int img1) throws IOException {
        // Every shape helper reads this value until the reset at the end, which returns later
        // sprites to unscaled geometry.
        scale = sc;
        Spr p = new Spr(8, img0, img1);
        p.params.add(new int[]{0, 0, 0, 10, 10}); // image index 0, 10x10 from (0,0)
        // One defence box shared by every player frame.
        int[] b = box(-12, -44, 12, 4);
        int[][] base = {rect(-8, -16, 16, 16, leg), rect(-10, -42, 20, 26, body), img(0, -5, -52)};
        // Frames are numbered in the order they are added: idle 0, walk 1, wind 2, strike 3, down
        // 4, side 5, hurt 6, dead 7, cast 8, cast2 9.
        int idle = p.frame(null, b, base);
        int walk = p.frame(null, b, rect(-9, -16, 7, 16, leg), rect(2, -14, 7, 14, leg), rect(-10, -43, 20, 26, body), img(0, -5, -53));
        int wind = p.frame(null, b, cat(base, rect(-20, -34, 12, 4, SWORD)));
        // The three attack frames must be added one after another, because the combo loop reaches
        // them as strike + d.
        int strike = p.frame(box(A_UP[0], A_UP[1], A_UP[2], A_UP[3]), b, cat(base, rect(-2, -84, 4, 42, SWORD)));
        p.frame(box(A_DOWN[0], A_DOWN[1], A_DOWN[2], A_DOWN[3]), b, cat(base, rect(-2, -18, 4, 42, SWORD)));
        p.frame(box(A_SIDE[0], A_SIDE[1], A_SIDE[2], A_SIDE[3]), b, cat(base, rect(10, -32, 44, 4, SWORD)));
        int hurt = p.frame(null, b, rect(-8, -16, 16, 16, leg), rect(-13, -40, 20, 26, 0xFF6060), img(0, -9, -50));
        int dead = p.frame(null, b, rect(-20, -10, 36, 10, body), img(0, -32, -10));
        int cast = p.frame(null, b, cat(base, ring(-22, -76, 44, 44, 0x80E0FF)));
        int cast2 = p.frame(null, b, cat(base, rect(-14, -68, 28, 28, 0xC0F0FF)));
        p.acts(3, 3, idle, 10); // 0 idle (mask 3: stop)
        // The three walk actions carry velocity values of (0, -4), (0, 4) and (4, 0), each
        // alternating walk and idle for 4 ticks.
        p.act(2, 0, -4, walk, 4, idle, 4).act(2, 0, 4, walk, 4, idle, 4).act(1, 4, 0, walk, 4, idle, 4); // 3 walk
        for (int c = 0; c < 4; c++) { // 6, 9, 12, 15: the combo steps
            for (int d = 0; d < 3; d++) {
                // Combo c and direction d give action 6 + 3c + d. Example: c = 2, d = 1 is action
                // 13, which uses the down-strike frame 4. The last combo holds its strike for 5
                // ticks instead of 4.
                p.act(3, 0, 0, wind, 3, strike + d, c == 3 ? 5 : 4, wind, 3);
            }
        }
        p.acts(3, 3, hurt, 6); // 18 hurt
        p.acts(3, 3, dead, 20); // 21 death
        p.acts(6, 3, cast, 6, cast2, 6); // 24, 27 skill casts
        p.write(type);
        scale = 10;
    }

    /**
     * A monster: actions 0..23 in triples, each triple's role from roles: I idle, W walk (mask 0,
     * the AI sets speed), A attack (box A), H hurt, D dying, C cast, X death.
     */
    static void monster(int type, int w, int h, int body, String roles) throws IOException {
        // No image ids are given, so monster sprites are drawn from shapes only.
        Spr m = new Spr(4 | 8);
        // Halves each colour channel; the mask drops the bit that the shift moves into a
        // neighbouring channel. Example: 0xD8D8C8 becomes 0x6C6C64, and 0x010000 becomes 0.
        int dark = body >> 1 & 0x7F7F7F;
        // The body rectangle widened by 2 on each side and by 4 above and below. Example: w 24, h
        // 22 gives {-14, -26, 14, 4}.
        int[] b = box(-w / 2 - 2, -h - 4, w / 2 + 2, 4);
        int[] eye = rect(w / 2 - 8, -h + 6, 4, 4, WHITE);
        int[][] base = {rect(-w / 2, -h, w, h, body), eye};
        int idle = m.frame(null, b, base);
        int walk = m.frame(null, b, rect(-w / 2, -h - 3, w, h - 1, body), rect(w / 2 - 8, -h + 3, 4, 4, WHITE),
                rect(-w / 2 + 2, -5, 7, 5, dark), rect(w / 2 - 9, -5, 7, 5, dark));
        int wind = m.frame(null, b, cat(base, rect(-w / 2 - 10, -h / 2 - 2, 10, 5, dark)));
        // The attack boxes are used without box(); scale is 10 here, so that makes no difference.
        int strike = m.frame(A_UP, b, cat(base, rect(-3, -h - 22, 6, 22, WHITE)));
        m.frame(A_DOWN, b, cat(base, rect(-3, 0, 6, 22, WHITE)));
        m.frame(A_SIDE, b, cat(base, rect(w / 2, -h / 2 - 3, 26, 6, WHITE)));
        int hurt = m.frame(null, b, rect(-w / 2 - 3, -h, w, h, 0xFF8080), eye);
        int dying = m.frame(null, b, rect(-w / 2 - 4, -h / 2, w + 8, h / 2, body));
        int dead = m.frame(null, b, rect(-w / 2 - 6, -6, w + 12, 6, dark));
        int cast = m.frame(null, b, cat(base, rect(-10, -h - 26, 20, 20, 0xD080FF)));
        // Each role letter adds three actions, so role k starts at action 3k. Example: in
        // "IWAHDCXX" the C sits at position 5, giving actions 15..17. Any letter not listed, X
        // included, falls to the death case.
        for (char r : roles.toCharArray()) {
            for (int d = 0; d < 3; d++) {
                switch (r) {
                    case 'I': m.act(3, 0, 0, idle, 10); break;
                    // Walk is the only role with mask 0.
                    case 'W': m.act(0, 0, 0, walk, 4, idle, 4); break;
                    // Each of the three attack actions uses the matching directional strike frame
                    // through strike + d.
                    case 'A': m.act(3, 0, 0, wind, 4, strike + d, 4, wind, 3); break;
                    case 'H': m.act(3, 0, 0, hurt, 6); break;
                    case 'D': m.act(3, 0, 0, dying, 8); break;
                    case 'C': m.act(3, 0, 0, wind, 4, cast, 8); break;
                    default: m.act(3, 0, 0, dead, 16); break;
                }
            }
        }
        m.write(type);
    }

    /** An effect whose actions all loop over the same frames. */
    static void effect(int type, int typeFlags, int actions, int[] a, int[][]... frames) throws IOException {
        // Each parts array becomes one frame shown for 4 ticks, and every action repeats the same
        // keys. Example: effect 33 has five frames, so one pass takes 20 ticks. All frames share
        // box a, and none has a B box.
        Spr e = new Spr(typeFlags);
        int[] keys = new int[frames.length * 2];
        for (int i = 0; i < frames.length; i++) {
            keys[i * 2] = e.frame(a, null, frames[i]);
            keys[i * 2 + 1] = 4;
        }
        e.acts(actions, 0, keys);
        e.write(type);
    }

    /**
     * The type numbers passed to write() become the sprite<type>.bin file names.
     */
    static void sprites() throws IOException {
        player(12, 10, 0x3366CC, 0x223366, 120, 121);
        player(13, 13, 0xCC3333, 0x662222, 130, 131);
        monster(60, 24, 22, 0x50B050, "IWAHDCXX"); // default tables: attack 6, deaths 12, 18
        monster(61, 34, 24, 0x8A5A2A, "IWAHDCXA"); // attacks 6, 21
        monster(62, 20, 44, 0xD8D8C8, "IWAHDAXX"); // attacks 6, 15
        monster(63, 22, 46, 0x8040C0, "IWAHDCAX"); // attacks 6, 18; skill 15; death 21
        monster(65, 32, 52, 0x3A7A3A, "IWAHDAXA"); // attacks 6, 15, 21
        monster(70, 30, 50, 0xC03030, "IWAHDCXX"); // attack 6; skill 15

        Spr npc = new Spr(0x40); // 40 NPC: talk with key 16
        int[][] n = {rect(-9, -16, 18, 16, 0x705030), rect(-11, -40, 22, 26, 0x40A0A0), rect(-6, -50, 12, 10, 0xF0C090)};
        // NPC frames carry no boxes.
        int open = npc.frame(null, null, n);
        int blink = npc.frame(null, null, cat(n, rect(-4, -46, 8, 1, 0x202020)));
        // Three identical actions: 20 ticks open, then 4 ticks with the eye line drawn.
        npc.acts(3, 0, open, 20, blink, 4).write(40);

        Spr sign = new Spr(0); // 41 sign / exit marker
        sign.act(0, 0, 0, sign.frame(null, null, rect(-2, -30, 4, 30, 0x6B4A2A), rect(-14, -42, 28, 14, 0xA07040),
                rect(-10, -37, 20, 2, 0x302010)), 10).write(41);

        for (int type = 0; type <= 1; type++) { // 0, 1: invisible script holders
            Spr h = new Spr(0);
            // A frame with neither parts nor boxes, held for 10 ticks.
            h.act(0, 0, 0, h.frame(null, null), 10).write(type);
        }

        Spr spark = new Spr(0); // 2 hit spark, centred on its own point
        int s0 = spark.frame(null, null, rect(-8, -2, 16, 4, YELLOW), rect(-2, -8, 4, 16, YELLOW));
        int s1 = spark.frame(null, null, rect(-4, -1, 8, 2, WHITE), rect(-1, -4, 2, 8, WHITE));
        int s2 = spark.frame(null, null, rect(-14, -2, 28, 4, 0xFF9020), rect(-2, -14, 4, 28, 0xFF9020));
        // This gives eight actions: 0..2 alternate s0 and s1, action 3 uses the larger s2, and
        // 4..7 repeat s0 and s1.
        spark.acts(3, 0, s0, 3, s1, 3).act(0, 0, 0, s2, 3, s1, 3).acts(4, 0, s0, 3, s1, 3).write(2);

        Spr num = new Spr(0, 30, 31); // 3 damage number: drawn from image strips; frame 3 the critical mark
        // Frames 0..2 have no parts. Action 0 shows frame 0 and action 1 shows frame 1, each for
        // 10 ticks.
        int f0 = num.frame(null, null);
        num.frame(null, null);
        num.frame(null, null);
        // Unscaled shapes placed at x 60 inside the strip's coordinates.
        num.frame(null, null, rect(60, 0, 4, 8, 0xFF3030), rect(60, 10, 4, 3, 0xFF3030));
        num.act(0, 0, 0, f0, 10).act(0, 0, 0, f0 + 1, 10).write(3);

        Spr drop = new Spr(0); // 8 drop: item categories 0..3, 4 gold
        int[] dropColours = {0x9A8A60, 0xE04040, 0x40E040, 0x40C0E0, 0xFFD700};
        // One action per colour in array order, so action k matches category k and action 4 is
        // gold.
        for (int c : dropColours) {
            drop.act(0, 0, 0, drop.frame(null, null, rect(-6, -12, 12, 12, c), rect(-6, -12, 12, 2, WHITE)), 10);
        }
        drop.write(8);

        Spr aura = new Spr(0); // 10 skill aura: about 30 ticks
        // The same A box on both aura frames.
        int[] big = {-60, -50, 60, 20};
        int a0 = aura.frame(big, null, ring(-60, -50, 120, 70, 0x60E0FF), ring(-50, -44, 100, 58, WHITE));
        int a1 = aura.frame(big, null, ring(-56, -48, 112, 66, WHITE), ring(-44, -40, 88, 50, 0x60E0FF));
        // Six keys of 5 ticks each give 30 ticks.
        aura.act(0, 0, 0, a0, 5, a1, 5, a0, 5, a1, 5, a0, 5, a1, 5).write(10);

        Spr up = new Spr(0); // 26 level up: about 20 ticks
        // 7 + 7 + 6 ticks give the 20 of the comment above.
        up.act(0, 0, 0, up.frame(null, null, ring(-20, -10, 40, 16, YELLOW)), 7,
                up.frame(null, null, ring(-24, -30, 48, 20, YELLOW), rect(-2, -60, 4, 30, YELLOW)), 7,
                up.frame(null, null, ring(-28, -60, 56, 24, YELLOW), rect(-2, -90, 4, 30, YELLOW)), 6).write(26);

        Spr frame = new Spr(0); // 27 dialog frames: bytes 1, 2 of the action record are width, height
        int[][] sizes = {{250, 70}, {200, 130}, {250, 220}, {200, 40}};
        for (int[] wh : sizes) {
            // An outer border rectangle with a second one inset by 2 on every side.
            int f = frame.frame(null, null, rect(0, 0, wh[0], wh[1], 0xC0C8FF), rect(2, 2, wh[0] - 4, wh[1] - 4, 0x102060));
            // Width and height go into the action's first two values and are written as bytes, so
            // they must stay below 256.
            frame.act(0, wh[0], wh[1], f, 10);
        }
        frame.write(27);

        Spr signs = new Spr(0); // 31 over-head signs: !, ?, talk bubble
        // Action order is 0 for the exclamation mark, 1 for the question mark and 2 for the
        // bubble.
        signs.act(0, 0, 0, signs.frame(null, null, rect(-2, -24, 4, 13, YELLOW), rect(-2, -8, 4, 4, YELLOW)), 10);
        signs.act(0, 0, 0, signs.frame(null, null, rect(-6, -26, 12, 3, YELLOW), rect(3, -26, 3, 9, YELLOW),
                rect(-2, -18, 8, 3, YELLOW), rect(-2, -18, 3, 6, YELLOW), rect(-2, -8, 3, 3, YELLOW)), 10);
        signs.act(0, 0, 0, signs.frame(null, null, rect(-14, -24, 28, 18, WHITE), rect(-2, -7, 4, 6, WHITE),
                rect(-8, -17, 3, 3, 0x202020), rect(-1, -17, 3, 3, 0x202020), rect(6, -17, 3, 3, 0x202020)), 10);
        signs.write(31);

        effect(33, 0, 2, null, new int[][]{ring(-20, -60, 40, 60, WHITE)}, new int[][]{ring(-30, -76, 60, 84, YELLOW)},
                new int[][]{ring(-20, -60, 40, 60, YELLOW)}, new int[][]{ring(-30, -76, 60, 84, WHITE)},
                new int[][]{rect(-16, -56, 32, 52, WHITE)}); // 33 transform: 20 ticks
        effect(35, 0, 1, null, new int[][]{rect(-12, -62, 4, 4, YELLOW), rect(6, -66, 4, 4, YELLOW)},
                new int[][]{rect(-8, -66, 4, 4, YELLOW), rect(8, -61, 4, 4, YELLOW)}); // 35 dizzy stars

        Spr trap = new Spr(0); // 36: 0 emitter (no box), 1 fragment with box A
        trap.act(0, 0, 0, trap.frame(null, null, ring(-10, -6, 20, 8, 0x406040)), 10);
        int[] poison = {-20, -30, 20, 8};
        trap.act(0, 0, 0, trap.frame(poison, null, rect(-12, -20, 24, 20, 0x60C060)), 4,
                trap.frame(poison, null, rect(-16, -26, 32, 26, 0x80E080)), 4).write(36);

        int[] burst = {-40, -40, 40, 20}; // 37 burst: monster side
        effect(37, 4, 2, burst, new int[][]{rect(-8, -120, 16, 120, 0xFF9020)}, new int[][]{rect(-30, -30, 60, 40, 0xFF4020)},
                new int[][]{rect(-20, -20, 40, 25, 0xFFB040)});
        effect(56, 4, 1, new int[]{-25, -30, 25, 10}, new int[][]{rect(-20, -30, 40, 40, 0xFF4020)},
                new int[][]{ring(-25, -36, 50, 46, 0xFFA020)}, new int[][]{rect(-16, -26, 32, 32, 0xFF6020)}); // 56 ring

        Spr ice = new Spr(0); // 67: 0 fragment with box A, 1 emitter
        int[] shard = {-16, -30, 16, 8};
        ice.act(0, 0, 0, ice.frame(shard, null, rect(-6, -40, 12, 30, 0xC0F0FF)), 4,
                ice.frame(shard, null, rect(-10, -14, 20, 14, 0x80D0FF)), 4);
        ice.act(0, 0, 0, ice.frame(null, null), 10).write(67);

        effect(68, 0, 1, new int[]{-20, -40, 20, 10}, new int[][]{rect(-3, -110, 6, 110, YELLOW)},
                new int[][]{rect(-6, -110, 12, 110, WHITE), ring(-20, -12, 40, 16, YELLOW)},
                new int[][]{rect(-3, -110, 6, 110, YELLOW)}); // 68 lightning
    }

    /** A script: lines of shorts; jumps name labels (a jump to L stores L - 1: runScript advances after it). */
    static final class Sc {
        /**
         * Each line is a command number followed by its arguments, written as shorts.
         */
        final List<int[]> lines = new ArrayList<>();
        /**
         * A label maps to the index of the line added after the at() call; reusing a label
         * overwrites the earlier one.
         */
        final Map<String, Integer> labels = new HashMap<>();
        /**
         * Pairs of (line index, label) whose last element build() fills in.
         */
        final List<Object[]> fixups = new ArrayList<>();

        Sc add(int... v) {
            lines.add(v);
            return this;
        }

        Sc at(String label) {
            labels.put(label, lines.size());
            return this;
        }

        /** Goes on when choices[slot] op value (op 4 ==), else jumps to label (command 3). */
        Sc need(int slot, int op, int value, String label) {
            fixups.add(new Object[]{lines.size(), label});
            // Layout {3, slot, op, 0, value, -1, target}. The trailing 0 is replaced by build(),
            // so the jump is taken when the comparison fails.
            return add(3, slot, op, 0, value, -1, 0);
        }

        Sc go(String label) {
            fixups.add(new Object[]{lines.size(), label});
            // Layout {5, target}, with the target filled by build().
            return add(5, 0);
        }

        Sc msg(String title, String text) {
            // The title is -1 when null; otherwise both strings go through the shared text table.
            return add(12, title == null ? -1 : t(title), t(text), 0, 0);
        }

        /** Command 21: scrolling story text, up to 8 lines, length 15. */
        Sc story(int portrait, String... text) {
            // Text slots 2..9 hold text indices, with -1 for any missing line; lines past eight
            // are ignored. Slots 10..12 and 14 stay 0.
            int[] c = new int[15];
            c[0] = 21;
            c[1] = portrait;
            for (int i = 2; i <= 9; i++) {
                c[i] = i - 2 < text.length ? t(text[i - 2]) : -1;
            }
            c[13] = 1; // fire skips it
            return add(c);
        }

        int[][] build() {
            for (Object[] f : fixups) {
                int[] line = lines.get((Integer) f[0]);
                line[line.length - 1] = labels.get((String) f[1]) - 1;
            }
            add(-1);
            return lines.toArray(new int[0][]);
        }
    }

    /**
     * 43 slots: three header values plus room for 20 (item, stock) pairs. More pairs overflow the
     * arraycopy and throw.
     */
    static int[] shop(int buy, int... pairs) { // command 17: buy/sell, rate 100, (item, stock) pairs, -1 padded
        int[] c = new int[43];
        java.util.Arrays.fill(c, -1);
        c[0] = 17;
        c[1] = buy;
        c[2] = 100;
        System.arraycopy(pairs, 0, c, 3, pairs.length);
        return c;
    }

    static final class Stage {
        /**
         * cols and rows set the size of every layer; the two band values are written after the
         * layers.
         */
        final int cols, rows, bandTop, bandBottom;
        /**
         * Three layers, each cols * rows bytes in row-major order.
         */
        final byte[][] layers;
        final List<int[]> entries = new ArrayList<>();
        final List<int[]> units = new ArrayList<>();
        final List<Object[]> scripts = new ArrayList<>();
        /**
         * Each group is a list of spawn ids.
         */
        final List<int[]> groups = new ArrayList<>();

        Stage(int cols, int rows, int bandTop, int bandBottom) {
            this.cols = cols;
            this.rows = rows;
            this.bandTop = bandTop;
            this.bandBottom = bandBottom;
            layers = new byte[3][cols * rows];
        }

        /** Sets a tile rectangle (columns c0..c1, rows r0..r1) of a layer. */
        Stage fill(int layer, int c0, int r0, int c1, int r1, int v) {
            // Bounds are inclusive, and the index is r * cols + c. A rectangle past the grid
            // throws ArrayIndexOutOfBoundsException. The byte cast keeps the low 8 bits of v.
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    layers[layer][r * cols + c] = (byte) v;
                }
            }
            return this;
        }

        Stage wall(int c0, int r0, int c1, int r1) {
            // A wall sets layer 0 to 2 and layer 2 to 1 over the same rectangle.
            fill(0, c0, r0, c1, r1, 2);
            return fill(2, c0, r0, c1, r1, 1);
        }

        /** A unit record; returns its spawn id. spawn[0] is the level for monsters. */
        int unit(int type, int flags, int x, int y, int[] box, int level) {
            // Record layout: {type, 0, flags, x, y, box left, top, right, bottom, level}.
            units.add(new int[]{type, 0, flags, x, y, box[0], box[1], box[2], box[3], level});
            // The spawn id is the record's list position, the same number write() emits as the
            // unit id.
            return units.size() - 1;
        }

        void script(int spawnId, Sc sc) {
            // The script is built at once, so every line and label must already be added.
            scripts.add(new Object[]{spawnId, sc.build()});
        }

        void write(int n) throws IOException {
            DataOutputStream o = open("stage" + n + ".bin");
            o.writeBoolean(false);
            o.writeShort(cols);
            o.writeShort(rows);
            // Layers go out in order 0, 1, 2, each as raw bytes.
            for (byte[] layer : layers) {
                o.write(layer);
            }
            o.writeShort(bandTop);
            o.writeShort(bandBottom);
            o.writeShort(entries.size());
            for (int[] e : entries) {
                o.writeShort(e[0]);
                o.writeShort(e[1]);
            }
            o.writeShort(units.size());
            for (int i = 0; i < units.size(); i++) {
                int[] u = units.get(i);
                o.writeShort(i);
                // Type and the always-zero second field are written as bytes, flags as an int,
                // then the two constant bytes 10 and 2. The loop below writes the remaining seven
                // values, x through level, as shorts.
                o.writeByte(u[0]);
                o.writeByte(u[1]);
                o.writeInt(u[2]);
                o.writeByte(10);
                o.writeByte(2);
                for (int k = 3; k < u.length; k++) {
                    o.writeShort(u[k]);
                }
            }
            o.writeShort(scripts.size());
            for (Object[] s : scripts) {
                int[][] lines = (int[][]) s[1];
                // Spawn id, then the line count, with each line prefixed by its own length.
                o.writeShort((Integer) s[0]);
                o.writeShort(lines.length);
                for (int[] line : lines) {
                    o.writeShort(line.length);
                    for (int v : line) {
                        o.writeShort(v);
                    }
                }
            }
            o.writeShort(groups.size());
            for (int[] g : groups) {
                o.writeShort(g.length);
                for (int v : g) {
                    o.writeShort(v);
                }
            }
            o.close();
        }
    }

    /**
     * An all-zero box for units that need no area.
     */
    static final int[] NONE = {0, 0, 0, 0};
    static final int[] TOUCH = {-16, -80, 16, 80}; // spans the walkable band
    /**
     * Used as the title of every NPC message and quest line.
     */
    static final String NPC = "村长";

    static void stages() throws IOException {
        // Stage 0: the intro.
        Stage s0 = new Stage(20, 15, 90, 220);
        // Layer 0 gets a base tile over the whole grid, rows 9..10 set to 1 and walls on rows
        // 0..4; layer 1 gets two small patches.
        s0.fill(0, 0, 0, 19, 14, 5).fill(0, 0, 9, 19, 10, 1).wall(0, 0, 19, 4).fill(1, 3, 6, 4, 6, 4).fill(1, 15, 12, 16, 12, 4);
        s0.entries.add(new int[]{160, 160});
        // The player unit is placed on entry 0's position.
        s0.unit(12, 0, 160, 160, NONE, 0);
        // A type-0 holder whose only role is to carry the intro script.
        int story = s0.unit(0, 0, 160, 100, NONE, 0);
        s0.script(story, new Sc()
                .story(-1, "很久以前，魔物从北方的山脉涌来。", "村庄一个接一个地陷落，", "一位年轻的剑士踏上了旅途。")
                .add(20) // the name form
                .story(-1, "勇者，出发吧！", "前方的森林里魔物横行。")
                .add(43, 0, 0, 1, 0, -1, -1, 2) // to stage 1, entry 0, facing +x
                .add(38)); // hold here until the stage changes
        s0.write(0);

        // Stage 1: the first stage, 100x15 tiles.
        Stage s1 = new Stage(100, 15, 90, 220);
        // Same pattern over 100 columns, adding tile 3 on the bottom row and layer 2 set to 1
        // along it.
        s1.fill(0, 0, 0, 99, 14, 0).fill(0, 0, 9, 99, 10, 1).wall(0, 0, 99, 4).fill(0, 0, 14, 99, 14, 3).fill(2, 0, 14, 99, 14, 1);
        s1.wall(16, 9, 17, 10).wall(44, 11, 45, 12); // stone blocks inside the band
        // c runs over 2, 9, ..., 93, so c + 3 is at most 96 and stays inside the 100 columns.
        for (int c = 2; c < 98; c += 7) {
            s1.fill(1, c, 5, c + 1, 5, 4).fill(1, c + 3, 12, c + 3, 12, 5);
        }
        // Entry order matters: stage 2's return script asks for entry 1 here.
        s1.entries.add(new int[]{40, 160});
        s1.entries.add(new int[]{1520, 160});
        // Spawn ids follow insertion order: p 0, holder 1, npc 2, touch 3, the six monsters 4..9,
        // m70 10, wave 11, w1..w3 12..14, boss 15, exit 16.
        int p = s1.unit(12, 0, 40, 160, NONE, 0);
        int holder = s1.unit(0, 0, 20, 100, NONE, 0);
        int npc = s1.unit(40, 0, 120, 120, new int[]{-30, -20, 30, 20}, 0);
        int touch = s1.unit(41, 0, 220, 160, TOUCH, 0);
        // monsters stand about 170 px apart, so that one or two at a time take on the player
        s1.unit(60, 0, 360, 120, NONE, 1);
        s1.unit(61, 0, 530, 190, NONE, 1);
        s1.unit(61, 0, 700, 110, NONE, 1);
        s1.unit(62, 0, 870, 140, NONE, 2);
        s1.unit(63, 0, 1040, 190, NONE, 2);
        s1.unit(65, 0, 1210, 130, NONE, 3);
        int m70 = s1.unit(70, 0, 1380, 120, NONE, 3);
        int wave = s1.unit(41, 0, 1430, 160, TOUCH, 0);
        // Only the wave units carry flags 64 | 32 | 16, and the boss adds 0x100.
        int w1 = s1.unit(60, 64 | 32 | 16, 1480, 120, NONE, 1);
        int w2 = s1.unit(61, 64 | 32 | 16, 1490, 200, NONE, 1);
        int w3 = s1.unit(62, 64 | 32 | 16, 1510, 160, NONE, 2);
        int boss = s1.unit(65, 0x100 | 64 | 32 | 16, 1540, 160, NONE, 3);
        int exit = s1.unit(41, 0, 1584, 160, new int[]{-12, -80, 20, 80}, 0);
        // Group indices 0 and 1 are the ones the wave script passes to commands 18 and 19.
        s1.groups.add(new int[]{w1, w2, w3});
        s1.groups.add(new int[]{boss});

        s1.script(holder, new Sc().at("sign").add(65, npc, 0).add(0, 50).go("sign")); // the quest sign, put again now and then

        // Padded to 33 slots with -1; q fills all of them.
        int[] quest = new int[33]; // command 75: the offer of quest 0
        java.util.Arrays.fill(quest, -1);
        // The t() calls run left to right, which fixes the text indices these strings receive.
        int[] q = {75, 0, t(NPC), t("最近林中的野狼很猖獗。"), 0, 0, t(NPC), t("你能帮我打倒三只野狼吗？"), 0, 0, -1, -1, 0,
                0, t(NPC), t("太好了，拜托你了！"), 0, 0, t(NPC), t("那真是遗憾。"), 0, 0, t(NPC), t("还没打倒三只野狼吗？"), 0, 0, -1, -1, 0,
                0, 0, -1, -1};
        System.arraycopy(q, 0, quest, 0, q.length);
        // The menu's last argument 11 is the slot the following need() calls test. Each test goes
        // on only when choices[11] equals its value and otherwise jumps to the next label, forming
        // a chain. Example: choice 2 fails the tests for 0 and 1, reaching "compose", where
        // command 82 runs before jumping to "end". Choice 4 reads slots 21 and 20 to decide
        // between "done", re-showing the quest and "offer". The "more" menu repeats the same
        // pattern on slot 12.
        s1.script(npc, new Sc()
                .add(16, t("购买"), t("出售"), t("合成"), t("技能合成"), t("任务"), t("更多"), 11)
                .need(11, 4, 0, "sell").add(shop(0, 0, -1, 1, -1, 2, -1, 3, -1, 4, 2, 5, 2, 6, 1)).go("end")
                .at("sell").need(11, 4, 1, "compose").add(shop(1, 0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1)).go("end")
                .at("compose").need(11, 4, 2, "synth").add(82, 7, -1, -1, -1, -1, -1).go("end")
                .at("synth").need(11, 4, 3, "quest").add(83, 0, 1, 2, 3, -1, -1).go("end")
                .at("quest").need(11, 4, 4, "more").add(63, 0).add(69, 21, 0).need(21, 4, 0, "done")
                .add(68, 20, 0).need(20, 4, 1, "offer").add(73, 0, 1).add(65, npc, 0).go("end")
                .at("offer").add(quest).add(65, npc, 0).go("end")
                .at("done").msg(NPC, "谢谢你帮了大忙！").go("end")
                .at("more").need(11, 4, 5, "end")
                .add(16, t("保存"), t("状态"), t("礼物"), t("交谈"), t("离开"), -1, 12)
                .need(12, 4, 0, "status").add(84, 0, 1).go("end")
                .at("status").need(12, 4, 1, "gift").add(81).go("end")
                .at("gift").need(12, 4, 2, "talk").msg(NPC, "我这里有些东西送给你。").add(13, 13).need(13, 4, 1, "end")
                .add(55, p, 2, 2, 1, 1).add(55, p, 3, 1, 1, 0).add(55, p, 0, 3, 0, 0).add(55, p, 1, 3, 0, 0)
                .add(55, p, 6, 1, 0, 0).add(55, p, 5, 1, 1, 0).add(56, 1, 1, 1).add(57, 1, p, 5).go("end")
                .at("talk").need(12, 4, 3, "end").msg(NPC, "欢迎来到林间村。").add(13, 13)
                .add(14, t("靠近怪物按确认键攻击。"))
                .story(40, "北方的魔物越来越多了。", "据说森林深处有一个强大的首领。", "打倒它，村子就安全了。")
                .add(22, t("小心前进！"), 110, 120)
                .at("end").add(10));

        // The guard goes on only while choices[10] equals 0; otherwise the script jumps straight
        // to "end".
        s1.script(touch, new Sc() // once: variables, shake, camera (the player held: the screen's edges would pull it), fade
                .need(10, 4, 0, "end").add(2, 10, 0, 0, 1).add(2, 33, 1, 0, 5)
                .add(28, p, 3, 1).add(58, 4, 0).add(45, m70, 0).add(0, 20).add(45, p, 0).add(28, p, 3, 0) // player held while the camera is away
                .add(39).add(0, 5).add(40).add(14, t("地面在震动……"))
                .at("end").add(10));

        // Guarded on slot 32. The "wait" loop polls every 5 ticks until choices[30] equals 1, and
        // the "boss" loop polls slot 31 in the same way.
        s1.script(wave, new Sc() // once: the wave (group 0), then the boss (group 1)
                .need(32, 4, 0, "end").add(2, 32, 0, 0, 1).add(14, t("敌人来袭！"))
                .add(18, 0, 30, 1)
                .at("wait").add(0, 5).need(30, 4, 1, "wait")
                .add(19, 1).add(35, boss, boss).msg(null, "首领出现了！")
                .at("boss").add(0, 5).add(46, boss, 31).need(31, 4, 1, "boss")
                .msg(null, "首领被打倒了！")
                .at("end").add(10));

        // Command 43 with stage 2 and entry 0; command 38 then holds the script.
        s1.script(exit, new Sc().add(43, 0, 0, 2, 0, -1, -1, 2).add(38));
        s1.write(1);

        // Stage 2: the last stage.
        Stage s2 = new Stage(20, 15, 90, 220);
        // A 20-column stage; the two exits sit near its right and left edges.
        s2.fill(0, 0, 0, 19, 14, 6).fill(0, 0, 9, 19, 10, 1).wall(0, 0, 19, 4).fill(1, 8, 7, 11, 7, 4);
        s2.entries.add(new int[]{60, 160});
        s2.entries.add(new int[]{260, 160});
        s2.unit(12, 0, 60, 160, NONE, 0);
        int end = s2.unit(41, 0, 300, 160, new int[]{-12, -80, 20, 80}, 0);
        int back = s2.unit(41, 0, 14, 160, new int[]{-14, -80, 10, 80}, 0);
        s2.script(end, new Sc().story(-1, "魔物的首领倒下了，", "大陆重归和平。", "—— 全剧终 ——")
                .add(43, 0, 0, 3, 0, -1, -1, 2).add(38)); // stage 3 is past the last: the ending
        s2.script(back, new Sc().add(43, 0, 0, 1, 1, -1, -1, 3).add(38)); // back to stage 1, entry 1
        s2.write(2);
    }

    /**
     * Record: two UTF strings, two bytes, then seven shorts, eight stat shorts, an int price, a
     * stack byte and a length-prefixed list of material bytes. Arguments map by position, so for
     * the health potion the 200 lands in weight and 50 in shopPrice.
     */
    static void item(DataOutputStream o, String name, String desc, int cat, int sub, int strength, int price,
            int weight, int durability, int hpRegen, int mpRegen, int crit, int shopPrice, int stack, int... materials) throws IOException {
        o.writeUTF(name);
        o.writeUTF(desc);
        o.writeByte(cat);
        o.writeByte(sub);
        o.writeShort(strength);
        o.writeShort(price);
        o.writeShort(weight);
        o.writeShort(durability);
        o.writeShort(0); // duration
        o.writeShort(0); // cooldown
        o.writeShort(0); // requiredLevel
        o.writeShort(hpRegen); // stats[0]
        o.writeShort(mpRegen); // stats[1]
        // Stats 2..7 are 0 except slot 6.
        for (int i = 2; i < 8; i++) {
            o.writeShort(i == 6 ? crit : 0); // stats[6]: the critical chance in percent
        }
        o.writeInt(shopPrice);
        o.writeByte(stack);
        // Material values are item indices in record order, each written as one byte.
        o.writeByte(materials.length);
        for (int m : materials) {
            o.writeByte(m);
        }
    }

    /**
     * The fixed fields are written between the caller's values; the recipe is a length-prefixed
     * byte list.
     */
    static void skill(DataOutputStream o, String name, String desc, int type, int mp, int cooldown, int dizzy,
            int slow, int poison, int... recipe) throws IOException {
        o.writeUTF(name);
        o.writeUTF(desc);
        o.writeByte(type);
        o.writeByte(0); // element
        o.writeShort(mp); // manaCost
        o.writeShort(5); // hitInterval: ticks between hits of an aura
        o.writeShort(cooldown); // cooldown: in ticks
        o.writeByte(3); // shakeStrength
        o.writeByte(0); // targetType
        o.writeByte(5); // shakeFrame
        o.writeByte(dizzy);
        o.writeByte(slow);
        o.writeByte(poison);
        o.writeByte(0); // soundId
        o.writeByte(recipe.length);
        for (int r : recipe) {
            o.writeByte(r);
        }
    }

    static void data() throws IOException {
        DataOutputStream o = open("data.bin");
        o.writeShort(3); // stages 0..2
        // Written in index order, so the indices stored in scripts find their strings.
        o.writeShort(TEXTS.size());
        for (String s : TEXTS) {
            o.writeUTF(s);
        }
        // Eight item records. Their order defines item indices 0..7, which the shop pairs, the
        // sword's materials 0 and 1, and the quest reward 4 refer to.
        o.writeShort(8);
        item(o, "铁矿石", "合成用的材料", 0, 0, 0, 5, 0, 0, 0, 0, 0, 20, 0);
        item(o, "木材", "合成用的材料", 0, 0, 0, 5, 0, 0, 0, 0, 0, 15, 0);
        item(o, "生命药水", "恢复200点生命", 1, 0, 0, 0, 200, 0, 0, 0, 0, 50, 1);
        item(o, "法力药水", "恢复100点法力", 1, 0, 0, 0, 0, 100, 0, 0, 0, 60, 1);
        item(o, "铁剑", "攻击+20，暴击10%", 3, 0, 20, 0, 0, 0, 0, 0, 10, 300, 1);
        item(o, "皮甲", "防御+10，回复生命", 3, 1, 0, 10, 0, 0, 2, 0, 0, 300, 1);
        item(o, "绿色外衣", "换上新的外观，回复法力", 3, 5, 0, 0, 0, 0, 0, 2, 0, 500, 1);
        item(o, "精钢剑", "攻击+40，暴击20%，由铁矿石和木材合成", 3, 0, 40, 0, 0, 0, 0, 0, 20, 800, 1, 0, 1);
        // Seven skill records. Only the first four carry a four-byte recipe, for example 0, 1, 1,
        // 1.
        o.writeShort(7);
        skill(o, "旋风斩", "环身剑气，可使敌人眩晕", 0, 20, 40, 30, 0, 0, 0, 1, 1, 1);
        skill(o, "冰封术", "冰锥落下，可使敌人减速", 1, 25, 50, 0, 30, 0, 0, 1, 1, 1);
        skill(o, "雷霆击", "雷电打击眼前所有敌人", 2, 30, 60, 0, 0, 0, 0, 1, 1, 1);
        skill(o, "毒雾阵", "毒雾弥漫，可使敌人中毒", 3, 35, 70, 0, 0, 40, 0, 1, 1, 1);
        skill(o, "护体诀", "护住全身", 4, 20, 60, 0, 0, 0);
        skill(o, "火焰环", "四周燃起火焰", 5, 30, 60, 0, 0, 0);
        skill(o, "陨石术", "陨石从天而降", 6, 40, 80, 0, 0, 0);
        // Each row is a monster type followed by eight values.
        int[][] drops = {{60, 0, 20, 2, 10, 127, 30, 5, 10}, {61, 1, 20, 2, 10, 127, 30, 8, 15},
                {62, 0, 15, 3, 10, 127, 30, 10, 20}, {63, 3, 20, 1, 10, 127, 30, 12, 24},
                {65, 0, 20, 2, 15, 127, 30, 15, 30}, {70, 1, 20, 3, 15, 127, 30, 20, 40}};
        o.writeShort(drops.length);
        for (int[] d : drops) {
            o.writeShort(d[0]);
            // The count excludes the leading monster type.
            o.writeShort(d.length - 1);
            for (int i = 1; i < d.length; i++) {
                o.writeShort(d[i]);
            }
        }
        // One quest record follows.
        o.writeShort(1);
        o.writeUTF("讨伐野狼");
        o.writeUTF("打倒三只野狼");
        o.writeByte(61); // the monster type to kill
        o.writeByte(3); // kills needed
        o.writeShort(4); // reward: the sword
        o.writeBoolean(true);
        o.close();
    }
}
