/*
 * Builds the game's data files into the directory named by the first argument: two locale string
 * tables, plain PNG images, glyph strips, animation sheets, silent MIDI tracks, a packed word-list
 * lookup file, a menu script and an index. Every numbered resource goes through writeFile, which
 * records its byte length in sizes, and writeIndex turns that map into r0, so it must run after
 * the last writeFile call. The named files l0, l1, m and r0 go through writeNamed and stay out of
 * the index. All binary output goes through DataOutputStream, so integers are big-endian and each
 * writeUTF string carries a two-byte length prefix.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes every data file of the game: r0, l0, l1, m and the numbered resources.
 * Run: java -Djava.awt.headless=true src/build/Packer.java <out-dir> [<dict-file>]
 */
public class Packer {

    /**
     * Fixes both the length of the array readStrings fills and the number of offset entries in
     * each locale file; an index in strings.txt at or above this throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int STRING_COUNT = 113;
    /**
     * Scenes are numbered 1 to SCENE_COUNT; the menu header holds one offset per scene and the
     * bodies array is one longer so that index 0 stays unused.
     */
    static final int SCENE_COUNT = 54;
    /**
     * Command type codes written after each soft-key label in page; SELECT_BACK and the text pages
     * pair them with label ids.
     */
    static final int OK = 4, BACK = 2;
    /**
     * letter() maps a character to its index here, so 'a' is 0 and 'z' is 25; pairIndex and
     * tripleIndex build on that.
     */
    static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Set once in main before any write; writeNamed resolves every output name against it.
     */
    static File outDir;
    /**
     * Maps resource id to byte length; the TreeMap keeps ids sorted, and writeIndex looks up ids 0
     * to 65 in it.
     */
    static final Map<Integer, Integer> sizes = new TreeMap<Integer, Integer>();

    // Plain images: id, width, height, colour
    static final int[][] ART = {
        {1, 160, 40, 0x3060c0},   // logo
        {5, 200, 80, 0xe0d0a0},   // splash
        {6, 200, 80, 0xa0d0e0},   // loading
        {11, 20, 20, 0xd04040},   // player 1 icon
        {12, 20, 20, 0x4040d0},   // player 2 icon
        {13, 20, 20, 0xe0a020},   // wipe hint icon
        {14, 20, 20, 0x20a0a0},   // submit hint icon
        {16, 60, 30, 0xf0f0f0},   // cloud
        {17, 24, 24, 0xfff080},   // highlighted cell
        {18, 24, 24, 0xf0e0c0},   // cell
        {19, 32, 32, 0x406080},   // menu background
        {20, 60, 40, 0x806040},   // tower top
        {21, 60, 40, 0x705030},   // tower
        {25, 4, 20, 0xa08050},    // rope
        {26, 10, 10, 0x2050a0},   // water
        {27, 20, 4, 0x303030},    // line
        {30, 80, 96, 0x605040},   // base panel
        {31, 32, 120, 0x80c0f0},  // sky, up to the gradient
        {32, 10, 30, 0x407020},   // ground left end
        {33, 30, 30, 0x508030},   // ground
        {34, 10, 30, 0x306010},   // ground right end
        {35, 40, 40, 0x909090},   // stage icons 35-41
        {36, 40, 40, 0x70a050},
        {37, 40, 40, 0x50a070},
        {38, 40, 40, 0xc0c0e0},
        {39, 40, 40, 0xa0a0a0},
        {40, 40, 40, 0x202060},
        {41, 40, 40, 0xc09030},
    };

    // Sheets: id, frame width, height, colour, hollow (1), then frames per animation
    static final int[][] SHEETS = {
        {10, 40, 6, 0xe04040, 0, 1, 1, 1, 1, 1, 1},          // level marker
        {15, 24, 24, 0xff2020, 1, 2},                        // cursor
        {22, 20, 30, 0xd06030, 0, 2, 10, 4},                 // climber 1
        {23, 20, 30, 0x3060d0, 0, 2, 10, 4},                 // climber 2
        {24, 30, 30, 0xffc040, 0, 4},                        // burst
        {29, 24, 24, 0x20c020, 1, 2},                        // cell selector
        {42, 40, 50, 0x60b060, 0, 2, 2, 2, 2, 2, 2, 2},      // companion
        {43, 24, 24, 0xf0a0f0, 0, 3},                        // pop
        {44, 20, 20, 0xf0f060, 0, 3},                        // hint
        {45, 24, 24, 0xa0a0a0, 0, 4},                        // wipe
        {46, 16, 16, 0xc0e0ff, 0, 2},                        // bubble
        {47, 16, 16, 0xffff80, 0, 8},                        // sparkles 47-49
        {48, 16, 16, 0xff80ff, 0, 8},
        {49, 16, 16, 0x80ffff, 0, 8},
    };

    /**
     * The order of steps matters: outDir must be set before the first write, and writeIndex comes
     * last because it reads sizes, which every earlier writeFile call fills.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java src/build/Packer.java <out-dir> [<dict-file>]");
            System.exit(2);
        }
        // The second argument is optional; without it a fixed system word list path is used.
        String dict = args.length > 1 ? args[1] : "/usr/share/dict/american-english";
        // Checked before the output directory is created, so a missing word list exits with status
        // 1 and leaves nothing on disk.
        if (!new File(dict).isFile()) {
            System.err.println("word list " + dict + " missing: install Debian package wamerican");
            System.exit(1);
        }
        outDir = new File(args[0]);
        outDir.mkdirs();

        // strings.txt sits next to this source file
        File src = new File(System.getProperty("jdk.launcher.sourcefile", "src/build/Packer.java"));
        // With no source-file property, the fallback path is relative to the working directory,
        // and strings.txt is looked up in that path's parent directory.
        String[] strings = readStrings(new File(src.getAbsoluteFile().getParentFile(), "strings.txt"));
        // Both locale files get the same strings; only the code and the display name differ.
        writeLocale("l0", "en-US", "United-States English", strings);
        writeLocale("l1", "en-GB", "English", strings);

        for (int[] a : ART) {
            // Only ids 5 and 6 get a centred text label; every other entry is a solid block of its
            // colour.
            String label = a[0] == 5 ? "Splash" : a[0] == 6 ? "Loading" : null;
            // TYPE_INT_RGB has no alpha channel, so these images are fully opaque.
            BufferedImage img = new BufferedImage(a[1], a[2], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = graphics(img, a[3]);
            if (label != null) {
                drawCentred(g, label, 0, 0, a[1], a[2], 20);
            }
            writeFile(a[0], png(img));
        }
        String[] letters = new String[26];
        for (int i = 0; i < 26; i++) {
            // Index 16 is 'q' - 'a', so that cell reads "Qu" to match tiles(), which keeps qu as
            // the single tile q; for example i = 0 gives "A" and i = 16 gives "Qu".
            letters[i] = i == 'q' - 'a' ? "Qu" : String.valueOf((char) ('A' + i));
        }
        // 26 cells of 24 pixels give a 624 x 16 strip, drawn with a 14-point font (h - 2).
        writeFile(7, strip(letters, 24, 16, 0xfff0c0));
        // Twelve one-character glyphs at 8 pixels each give a 96 x 12 strip.
        writeFile(8, strip(split("0123456789:-"), 8, 12, 0xe0e0e0));
        // This string has 13 characters, so the strip is 13 x 12 = 156 pixels wide.
        writeFile(9, strip(split("0123456789+-5"), 12, 16, 0xffffe0));

        for (int[] s : SHEETS) {
            writeSheet(s);
        }
        // Ids 52 to 60 inclusive: nine identical silent tracks.
        for (int id = 52; id <= 60; id++) {
            writeFile(id, silentMidi());
        }
        writeFile(61, dictionary(dict));
        // writeMenu and writeIndex write named files, so neither adds an entry to sizes.
        writeMenu();
        writeIndex();
        // The count is the indexed files plus the four named ones: r0, l0, l1 and m.
        System.out.println("wrote " + (sizes.size() + 4) + " files to " + outDir);
    }

    // ---- files ----

    static void writeFile(int id, byte[] data) throws IOException {
        // The file name is the decimal id, and the recorded length becomes that id's entry in r0.
        writeNamed(String.valueOf(id), data);
        sizes.put(id, data.length);
    }

    static void writeNamed(String name, byte[] data) throws IOException {
        // Any existing file of the same name is replaced.
        FileOutputStream fo = new FileOutputStream(new File(outDir, name));
        fo.write(data);
        fo.close();
    }

    // r0: minus the size of each separate file, -1 where none, then the pack end 0
    static void writeIndex() throws IOException {
        // r0 holds 66 ints for ids 0 to 65 plus the trailing 0, so 268 bytes; an id of 66 or more
        // would be written but never indexed.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int i = 0; i < 66; i++) {
            // Sizes are stored negated: a 300-byte file gives -300, and an id with no file gives
            // -1.
            o.writeInt(sizes.containsKey(i) ? -sizes.get(i) : -1);
        }
        o.writeInt(0);
        writeNamed("r0", bo.toByteArray());
    }

    // ---- strings ----

    static String[] readStrings(File f) throws IOException {
        // Indices that strings.txt never mentions stay empty strings, so every locale record still
        // has a valid writeUTF entry.
        String[] s = new String[STRING_COUNT];
        Arrays.fill(s, "");
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        // Each usable line is "index<TAB>text"; blank lines and lines starting with # are skipped,
        // and a later line with the same index overwrites an earlier one.
        for (String line; (line = r.readLine()) != null; ) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab gives indexOf -1, so substring(0, -1) throws; a non-numeric
            // prefix throws NumberFormatException.
            s[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        r.close();
        return s;
    }

    // code (5 chars), name, offsets of each string record, the strings
    static void writeLocale(String file, String code, String name, String[] strings) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        int[] offsets = new int[STRING_COUNT];
        // Header length: writeUTF's two-byte prefix plus the code, the same for the name, then one
        // int per string; it counts one byte per char, which holds for the ASCII literals passed
        // here. For "en-US" and "United-States English" it is 2 + 5 + 2 + 21 + 452 = 482.
        int base = 2 + code.length() + 2 + name.length() + 4 * STRING_COUNT;
        for (int i = 0; i < STRING_COUNT; i++) {
            // Offsets are absolute from the start of the file: the first record starts at base,
            // and one holding 4 ASCII characters takes 6 bytes, so the next starts at base + 6.
            offsets[i] = base + b.size();
            b.writeUTF(strings[i]);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeUTF(code);
        o.writeUTF(name);
        for (int off : offsets) {
            o.writeInt(off);
        }
        // The bodies go right after the offset table, which is where base places them.
        body.writeTo(o);
        writeNamed(file, bo.toByteArray());
    }

    // ---- images ----

    static Graphics2D graphics(BufferedImage img, int rgb) {
        Graphics2D g = img.createGraphics();
        // Antialiasing is off for shapes and text, so edges and glyphs are solid single colours.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(new Color(rgb));
        // The whole image is filled with the background colour before anything else is drawn.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    static void drawCentred(Graphics2D g, String text, int x, int y, int w, int h, int size) {
        // Text is always dark grey, whatever the background.
        g.setColor(new Color(0x202020));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        // The line box is centred in the cell and the ascent is added to reach the baseline; text
        // wider than the cell gets a negative offset and spills over both sides.
        g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /**
     * Turns each character into its own one-character string, so "0123456789:-" gives 12 glyphs.
     */
    static String[] split(String chars) {
        String[] s = new String[chars.length()];
        for (int i = 0; i < s.length; i++) {
            s[i] = chars.substring(i, i + 1);
        }
        return s;
    }

    // one glyph per cell, side by side
    static byte[] strip(String[] glyphs, int w, int h, int rgb) throws IOException {
        // The strip is one row of cells, glyphs.length * w wide and h high; each glyph is drawn at
        // size h - 2.
        BufferedImage img = new BufferedImage(glyphs.length * w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img, rgb);
        for (int i = 0; i < glyphs.length; i++) {
            drawCentred(g, glyphs[i], i * w, 0, w, h, h - 2);
        }
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The image is encoded as PNG into memory; the caller decides the file name.
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    // ---- animation sheets ----

    // header [0, 0, chunkArrayStart, 1], page offset 4, page (size + PNG), animation table
    static void writeSheet(int[] s) throws IOException {
        // Layout of a SHEETS row: id, frame width, frame height, colour, hollow flag, then one
        // frame count per animation from index 5 on.
        int w = s[1], h = s[2];
        boolean hollow = s[4] != 0;
        int total = 0;
        // Frames of all animations sit in one row: the climber row (2, 10, 4) gives 16 frames and
        // a 320 x 30 page.
        for (int i = 5; i < s.length; i++) {
            total += s[i];
        }
        // ARGB starts fully transparent, so the inside of a hollow frame stays see-through.
        BufferedImage img = new BufferedImage(total * w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int k = 0; k < total; k++) {
            // each frame a little lighter than the one before
            Color c = new Color(s[3]);
            // Brightness cycles with period 4: frames 0, 4 and 8 keep the base colour, and frame 3
            // is brightened three times.
            for (int j = 0; j < k % 4; j++) {
                c = c.brighter();
            }
            g.setColor(c);
            // A hollow frame is a 2-pixel border on each of its four sides.
            if (hollow) {
                g.fillRect(k * w, 0, w, 2);
                g.fillRect(k * w, h - 2, w, 2);
                g.fillRect(k * w, 0, 2, h);
                g.fillRect(k * w + w - 2, 0, 2, h);
            } else {
                g.fillRect(k * w, 0, w, h);
            }
        }
        byte[] page = png(img);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0);
        o.writeInt(0);
        // The first four ints and the page size take 24 bytes before the PNG, so the animation
        // table starts at 24 + page.length.
        o.writeInt(12 + page.length);   // table at 12 + this = 24 + page length
        o.writeInt(1);
        o.writeInt(4);                  // page 0 data right after this int
        o.writeInt(page.length);
        o.write(page);
        // One table entry per animation: the number of frame counts after index 4.
        o.writeInt(s.length - 5);
        // srcX is not reset between animations, so with 20-pixel frames and counts 2, 10, 4,
        // animation 1 starts at x = 40 and animation 2 at x = 240.
        int srcX = 0;
        for (int a = 5; a < s.length; a++) {
            // Animations are named a0, a1, ... and frames f0, f1, ... in file order.
            o.writeUTF("a" + (a - 5));
            o.writeShort(s[a]);
            for (int f = 0; f < s[a]; f++) {
                o.writeUTF("f" + f);
                o.writeShort(100);
                // The 2 matches the two action records written just below for each frame.
                o.writeShort(2);
                action(o, 1, w, h, 0);      // origin 0,0 and frame size
                action(o, 0, w, h, srcX);   // draw the frame's region
                srcX += w;
            }
            // Every animation refers to page 0, the only page in this file.
            o.writeShort(0);                // page
        }
        writeFile(s[0], bo.toByteArray());
    }

    /**
     * Each action record is 14 bytes: the type, a zero byte, then six shorts, with the frame size
     * in the third and fourth and the source x in the fifth.
     */
    static void action(DataOutputStream o, int type, int w, int h, int srcX) throws IOException {
        o.writeByte(type);
        o.writeByte(0);
        int[] v = {0, 0, w, h, srcX, 0};
        for (int x : v) {
            o.writeShort(x);
        }
    }

    // ---- sounds ----

    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // A standard MIDI file: a header chunk of length 6 with format 0, one track and 96 ticks
        // per quarter note.
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        // The single track holds only a zero delta time and the end-of-track meta event, so it
        // plays nothing; the whole file is 22 bytes.
        o.writeBytes("MTrk");
        o.writeInt(4);
        o.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        return bo.toByteArray();
    }

    // ---- word list ----

    static final int FILTER_BITS = 262139;

    /**
     * Reads the word list, keeps distinct one-tile words as an alphabet string and words of two to
     * seven tiles in a sorted set, then turns the set into letter-pair and letter-triple bit
     * tables plus three hash filters.
     */
    static byte[] dictionary(String file) throws IOException {
        TreeSet<String> words = new TreeSet<String>();
        StringBuilder singles = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            // Lines are trimmed first; tiles() rejects anything outside a-z and turns qu into q.
            String w = tiles(line.trim());
            if (w == null) {
                continue;
            }
            // One-tile words go into singles in first-seen order; longer words count q as two
            // letters, so "quiz" becomes "qiz" at 3 + 1 = 4, and a seven-tile word containing q
            // counts as 8 and is dropped.
            if (w.length() == 1) {
                if (singles.indexOf(w) < 0) {
                    singles.append(w);
                }
            } else if (w.length() <= 7 && w.length() + (w.indexOf('q') >= 0 ? 1 : 0) <= 7) {
                // a q word must fit 7 letters as qu too (the game refuses longer ones)
                words.add(w);
            }
        }
        r.close();

        // Size of the alphabet; the same value is written first in the file.
        int n = 26;
        // A pair table has 676 bits and takes (676 + 7) >> 3 = 85 bytes.
        byte[] mid = new byte[(n * n + 7) >> 3], start = new byte[mid.length], end = new byte[mid.length], pair = new byte[mid.length];
        // A triple table has 17576 bits and takes 17576 / 8 = 2197 bytes.
        byte[] midTri = new byte[(n * n * n + 7) >> 3], startTri = new byte[midTri.length],
            endTri = new byte[midTri.length], triple = new byte[midTri.length];
        byte[][] hash = new byte[3][(FILTER_BITS + 7) >> 3];
        for (String w : words) {
            int len = w.length();
            // Two- and three-tile words only set their whole-word bit; only words of four or more
            // tiles reach the edge, interior and hash tables.
            if (len == 2) {
                setBit(pair, pairIndex(w, 0));
            } else if (len == 3) {
                setBit(triple, tripleIndex(w, 0));
            } else {
                // For "tile": start "ti", end "le", start triple "til", end triple "ile", interior
                // pair "il" (i = 1 only), and no interior triple because 1 > len - 4 = 0.
                setBit(start, pairIndex(w, 0));
                setBit(end, pairIndex(w, len - 2));
                setBit(startTri, tripleIndex(w, 0));
                setBit(endTri, tripleIndex(w, len - 3));
                // Interior pairs start at 1 and end at len - 3, so they never include the first or
                // the last letter.
                for (int i = 1; i <= len - 3; i++) {
                    setBit(mid, pairIndex(w, i));
                }
                for (int i = 1; i <= len - 4; i++) {
                    setBit(midTri, tripleIndex(w, i));
                }
                for (int seed = 0; seed < 3; seed++) {
                    // hashWord never returns a negative value, so the remainder is a valid bit
                    // index from 0 to FILTER_BITS - 1.
                    setBit(hash[seed], hashWord(w, seed) % FILTER_BITS);
                }
            }
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(n);
        o.writeChar(0);
        // The alphabet is written as a count followed by UTF-16 chars, two bytes each.
        o.writeInt(singles.length());
        o.writeChars(singles.toString());
        // The four pair tables are interleaved byte by byte (mid, start, end, pair) rather than
        // written one after another.
        for (int i = 0; i < mid.length; i++) {
            o.writeByte(mid[i]);
            o.writeByte(start[i]);
            o.writeByte(end[i]);
            o.writeByte(pair[i]);
        }
        // The triple tables are interleaved the same way, as 2197 groups of four bytes.
        for (int i = 0; i < midTri.length; i++) {
            o.writeByte(midTri[i]);
            o.writeByte(startTri[i]);
            o.writeByte(endTri[i]);
            o.writeByte(triple[i]);
        }
        // The filter count, then for each filter its bit size, its seed and its 32768 bytes.
        o.writeInt(3);
        for (int seed = 0; seed < 3; seed++) {
            o.writeInt(FILTER_BITS);
            o.writeInt(seed);
            o.write(hash[seed]);
        }
        System.out.println("word list: " + words.size() + " words, alphabet " + singles);
        return bo.toByteArray();
    }

    // lower-case a-z only, qu as q; null if not usable
    static String tiles(String word) {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // Any character outside lower-case a-z rejects the whole word, so "Qatar" and words
            // with apostrophes give null.
            if (c < 'a' || c > 'z') {
                return null;
            }
            if (c == 'q') {
                // A q must be followed by u; both are consumed and stored as q, so "queen" gives
                // "qeen" and "iraq" gives null.
                if (i + 1 >= word.length() || word.charAt(i + 1) != 'u') {
                    return null;
                }
                i++;
            }
            t.append(c);
        }
        // An empty line produces no tiles and is rejected as well.
        return t.length() == 0 ? null : t.toString();
    }

    static void setBit(byte[] bits, int b) {
        // Bits are packed least significant first: bit 10 is bit 2 of byte 1.
        bits[b >> 3] |= 1 << (b & 7);
    }

    static int letter(char c) {
        // Gives -1 for a character outside the alphabet; callers only pass tiles that passed
        // tiles().
        return ALPHABET.indexOf(c);
    }

    static int pairIndex(String w, int pos) {
        // Gives 0 to 675: for "ti", 19 * 26 + 8 = 502.
        return letter(w.charAt(pos)) * 26 + letter(w.charAt(pos + 1));
    }

    static int tripleIndex(String w, int pos) {
        // Gives 0 to 17575 with 676 = 26 * 26: for "til", 19 * 676 + 8 * 26 + 11 = 13063.
        return letter(w.charAt(pos)) * 676 + letter(w.charAt(pos + 1)) * 26 + letter(w.charAt(pos + 2));
    }

    // same as WordChecker.hashWord
    static int hashWord(String word, int seed) {
        // The three seeds pick three string hashes computed in a long, which wraps modulo 2^64;
        // any other seed leaves the hash at 0.
        long hash = 0;
        switch (seed) {
            case 0:
                hash = 2147483647;
                for (int i = 0; i < word.length(); i++) {
                    hash ^= word.charAt(i);
                    hash *= 16777619;
                }
                break;
            case 1:
                for (int i = 0; i < word.length(); i++) {
                    // For seed 1, "ab" gives 97 * 131 + 98 = 12805; for seed 2 it gives 97 * 1313
                    // + 98 = 127459.
                    hash = (hash * 131) + word.charAt(i);
                }
                break;
            case 2:
                for (int i = 0; i < word.length(); i++) {
                    hash = (hash * 1313) + word.charAt(i);
                }
                break;
        }
        // Keeping only the low 31 bits makes the result non-negative before the remainder is
        // taken.
        return (int) (hash & 0x7FFFFFFF);
    }

    // ---- menu script ----

    static final byte[][] bodies = new byte[SCENE_COUNT + 1][];
    /**
     * Ten key strings, each ending with the digit of its own index.
     */
    static final String[] KEYS = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Two soft keys: label 60 of type OK and label 75 of type BACK.
     */
    static final int[] SELECT_BACK = {60, OK, 75, BACK};

    static void writeMenu() throws IOException {
        // game scenes: scene, mode (4 game, 5 restart, 6 hall of fame), success, fail
        game(1, 4, 16, 5);
        // Each game body is just its three bytes: mode, success scene and fail scene.
        game(2, 5, 16, 5);
        game(4, 6, 5, 5);
        game(13, 4, 10, 5);
        game(14, 4, 17, 5);
        game(16, 4, 5, 5);
        game(17, 4, 18, 5);
        game(18, 4, 4, 5);
        game(20, 4, 1, 5);
        game(21, 4, 22, 5);
        game(22, 4, 23, 5);
        game(23, 4, 5, 5);
        game(46, 4, 10, 5);
        // tutorial chain
        game(34, 4, 33, 5);
        // Success targets run 34, 33, 35, 40, 37, and 37 leads back to 40; every fail target is
        // scene 5.
        game(33, 4, 35, 5);
        game(35, 4, 40, 5);
        game(40, 4, 37, 5);
        game(37, 4, 40, 5);
        game(38, 4, 36, 5);
        game(36, 4, 41, 5);
        game(41, 4, 39, 5);
        game(39, 4, 11, 5);

        // The body is 7, 0, 12, 21, 17: slot 12 followed by its targets in order.
        jump(10, 12, 21, 17);   // two players or one
        jump(11, 7, 1, 5);

        // Each argument after the commands is one entry; Play has flag 5, label 1, target 1, mask
        // 33 and the refs 12, 1, 9, 0, which form the pairs (12, 1) and (9, 0).
        list(5, 5, 5, 0, new int[] {60, OK},
            flagged(5, 1, 1, 33, 12, 1, 9, 0),      // Play
            flagged(5, 22, 1, 33, 12, 0, 9, 0),     // Two players
            flagged(8, 25, 1, 33, 9, 1),            // Continue
            flagged(9, 26, 2, 1),                   // Restart
            item(27, 3, 1),                         // Options
            flagged(10, 28, 4, 33, 10, 1),          // High scores
            item(29, 6, 1),                         // Help
            flagged(11, 31, 9, 1),                  // About
            flagged(17, 32, 12, 1),                 // More games
            flagged(13, 33, 16, 1),                 // Main menu
            flagged(12, 35, 5, 2));                 // Exit
        list(3, 3, 5, 27, SELECT_BACK,
            option(36, 3, 3, 37, 38),               // Sound
            option(39, 3, 13, 38, 37),              // Timer
            option(40, 3, 15, 41, 56),              // Keypad
            item(57, 54, 1));                       // Language
        // The third item's refs 14, 4, 12, 1, 9, 0 form three slot and value pairs.
        list(6, 6, 5, 29, SELECT_BACK,
            item(69, 7, 1),
            item(70, 8, 1),
            item(71, 1, 33, 14, 4, 12, 1, 9, 0));
        // Scene 54 gets only the page header; list writes no entries for it.
        list(54, 3, 3, 57, SELECT_BACK);            // filled with the languages by the game

        text(7, 6, 6, 69, 76, 1, new int[] {75, BACK});
        text(8, 6, 6, 70, 77, 1, new int[] {75, BACK});
        text(12, 5, 5, 32, 79, 2, new int[] {80, OK, 75, BACK});
        panel(9, 5, 5, 78);

        // header, then the bodies; missing scenes share the main menu's body
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The fixed part is 1 + 108 + 36 + 2 = 147 bytes and the key strings add 41 characters
        // plus 10 length bytes, so the first body starts at byte 198.
        int header = 1 + 2 * SCENE_COUNT + 9 * 4 + 2;
        for (String k : KEYS) {
            header += 1 + k.length();
        }
        int[] pos = new int[SCENE_COUNT + 1];
        int p = header;
        // Defined bodies are packed one after another in scene order, so their positions are
        // running sums.
        for (int s = 1; s <= SCENE_COUNT; s++) {
            if (bodies[s] != null) {
                pos[s] = p;
                p += bodies[s].length;
            }
        }
        o.writeByte(SCENE_COUNT);
        for (int s = 1; s <= SCENE_COUNT; s++) {
            // The stored value is the body's position minus the end of that scene's own short:
            // scene 1 at byte 198 stores 198 - 3 = 195; an undefined scene points at scene 5's
            // body.
            o.writeShort((bodies[s] != null ? pos[s] : pos[5]) - (2 * s + 1));
        }
        // Nine zero ints and a zero short fill the 38 bytes counted in the header.
        for (int i = 0; i < 9; i++) {
            o.writeInt(0);
        }
        o.writeShort(0);
        for (String k : KEYS) {
            o.writeByte(k.length());
            o.writeBytes(k);
        }
        // Bodies are written in the same order their positions were computed, so the offsets
        // match.
        for (int s = 1; s <= SCENE_COUNT; s++) {
            if (bodies[s] != null) {
                o.write(bodies[s]);
            }
        }
        // Above 1140 bytes nothing is written to m and the build stops with an exception.
        if (o.size() > 1140) {
            throw new IllegalStateException("menu script too long: " + o.size());
        }
        writeNamed("m", bo.toByteArray());
    }

    /**
     * Shared by begin and its callers: each builder calls begin, writes through the returned
     * stream and copies this buffer into bodies, so one body must be finished before the next
     * begin.
     */
    static ByteArrayOutputStream bodyBytes;

    /**
     * DataOutputStream does not buffer, so bytes written through it are in bodyBytes at once and
     * toByteArray sees them all.
     */
    static DataOutputStream begin(int mode, int success, int fail) throws IOException {
        bodyBytes = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bodyBytes);
        b.writeByte(mode);
        b.writeByte(success);
        b.writeByte(fail);
        return b;
    }

    static void game(int scene, int mode, int success, int fail) throws IOException {
        begin(mode, success, fail);
        bodies[scene] = bodyBytes.toByteArray();
    }

    // mode 7: the value in the slot picks the target
    static void jump(int scene, int slot, int... targets) throws IOException {
        // Uses its own buffer rather than bodyBytes; the slot byte takes the place of the fail
        // byte in other bodies, and no target count is written.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bo);
        b.writeByte(7);
        b.writeByte(0);
        b.writeByte(slot);
        for (int t : targets) {
            b.writeByte(t);
        }
        bodies[scene] = bo.toByteArray();
    }

    /**
     * Mode 2 body: the three begin bytes, a zero byte and the text id, six bytes in all.
     */
    static void panel(int scene, int success, int fail, int textId) throws IOException {
        DataOutputStream b = begin(2, success, fail);
        b.writeByte(0);
        b.writeShort(textId);
        bodies[scene] = bodyBytes.toByteArray();
    }

    // colour scheme, title, no image, title shown, soft keys (label, type pairs)
    static DataOutputStream page(int mode, int success, int fail, int title, int[] commands) throws IOException {
        DataOutputStream b = begin(mode, success, fail);
        b.writeByte(0);
        b.writeShort(title);
        b.writeInt(-1);
        b.writeByte(0);
        b.writeByte(commands.length / 2);
        for (int i = 0; i < commands.length; i += 2) {
            b.writeShort(commands[i]);
            b.writeByte(commands[i + 1]);
        }
        return b;
    }

    /**
     * Mode 1 page followed by the text id, the mask and a zero byte.
     */
    static void text(int scene, int success, int fail, int title, int textId, int mask, int[] commands) throws IOException {
        DataOutputStream b = page(1, success, fail, title, commands);
        b.writeShort(textId);
        b.writeByte(mask);
        b.writeByte(0);
        bodies[scene] = bodyBytes.toByteArray();
    }

    /**
     * Mode 0 page; labels sums the option counts and refs sums the ref ints of all entries, each
     * written as one byte.
     */
    static void list(int scene, int success, int fail, int title, int[] commands, int[]... entries) throws IOException {
        DataOutputStream b = page(0, success, fail, title, commands);
        if (scene != 54) {
            int labels = 0, refs = 0;
            for (int[] e : entries) {
                labels += e[5];
                refs += refCount(e);
            }
            b.writeByte(entries.length);
            b.writeByte(labels);
            b.writeByte(refs);
            for (int[] e : entries) {
                // flag or slot, flagged, label, image, target, mask
                b.writeByte(e[0]);
                b.writeByte(e[1]);
                // The label is the only entry field written as a short.
                b.writeShort(e[2]);
                b.writeInt(-1);
                b.writeByte(e[3]);
                b.writeByte(e[4]);
                // options: count [, slot, labels]
                b.writeByte(e[5]);
                int i = 6;
                if (e[5] > 0) {
                    b.writeByte(e[6]);
                    for (i = 7; i < 7 + e[5]; i++) {
                        b.writeShort(e[i]);
                    }
                }
                // refs: slot, value pairs
                b.writeByte(e.length - i);
                for (; i < e.length; i++) {
                    b.writeByte(e[i]);
                }
            }
        }
        bodies[scene] = bodyBytes.toByteArray();
    }

    /**
     * Entry length minus its fixed part: six ints, plus the slot and option labels when there are
     * options.
     */
    static int refCount(int[] e) {
        return e.length - (e[5] > 0 ? 7 + e[5] : 6);
    }

    // entry layout: flag, flagged, label, target, mask, option count [, slot, options], refs
    static int[] entry(int flag, int flagged, int label, int target, int mask, int[] options, int[] refs) {
        int[] e = new int[6 + (options.length > 0 ? 1 + options.length : 0) + refs.length];
        e[0] = flag;
        e[1] = flagged;
        e[2] = label;
        e[3] = target;
        e[4] = mask;
        e[5] = options.length;
        int i = 6;
        if (options.length > 0) {
            e[i++] = flag;   // value slot
            for (int k = 0; k < options.length; k++) {
                e[i++] = options[k];
            }
        }
        System.arraycopy(refs, 0, e, i, refs.length);
        return e;
    }

    /**
     * Plain entry: flag and flagged are both 0.
     */
    static int[] item(int label, int target, int mask, int... refs) {
        return entry(0, 0, label, target, mask, new int[0], refs);
    }

    /**
     * Same as item but with flagged set to 1 and the given flag.
     */
    static int[] flagged(int flag, int label, int target, int mask, int... refs) {
        return entry(flag, 1, label, target, mask, new int[0], refs);
    }

    // left/right or fire cycles the value in the slot through the option labels
    static int[] option(int label, int target, int slot, int... options) {
        // Mask is fixed at 4 and the slot lands in both e[0] and e[6].
        return entry(slot, 0, label, target, 4, options, new int[0]);
    }
}
