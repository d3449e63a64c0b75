/*
 * Turns two readable source files into the binary resource and text files the game loads. main
 * hands res.txt to buildResources, which groups lines into entries keyed by index and writes a u16
 * count followed by one typed block per index. Each block comes from writeEntry: a number table, a
 * PNG drawn with Java2D (flat image, font sheet, digit strip), a glyph-width table, or a menu
 * block. buildTexts collects text.txt strings per language section, fills gaps from EN, and writes
 * a header of two-letter codes and offsets followed by one writeUTF block per language. CHARSET
 * and LANGUAGES are shared by both halves, and the readers depend on their order.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the game's data files from their readable sources.
 *
 *   data/res.txt  -> src/main/resources/res/res.bin   (GameData.loadResources / readResource)
 *   data/text.txt -> src/main/resources/res/text.lng  (GameData.loadLanguage)
 *
 * Run from the repository root:  java data/MakeData.java
 * The source formats are described at the top of data/res.txt and data/text.txt.
 */
public class MakeData {

    /** The 149-character charset of GlyphTable.init; glyph g sits in sheet cell (g & 15, g >> 4). */
    static final String CHARSET = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
            + "\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb"
            + "\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2"
            + "\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa"
            + "\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad";

    /** Glyphs that GlyphTable and drawText always treat as zero width. */
    static boolean zeroWidth(int g) {
        // Indices count from 0 in CHARSET, so these are among its last five entries; index 147
        // keeps its measured width.
        return g == 144 || g == 145 || g == 146 || g == 148;
    }

    /**
     * Sheets and widths use whatever font this family name resolves to on the build machine, so
     * output can differ between machines.
     */
    static final String FONT_FAMILY = "DejaVu Sans";

    /** GameData.languageCodes: text.lng languages are matched by position in this order. */
    static final String[] LANGUAGES = {"EN", "FR", "IT", "DE", "ES"};

    /** Lowest string count: the code reads text ids up to 315. */
    static final int MIN_TEXTS = 316;

    public static void main(String[] args) throws Exception {
        // Set before any image or font work so Java2D runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The sheet layout and width table assume exactly 149 glyph positions, so a wrong-length
        // charset stops the build before anything is written.
        if (CHARSET.length() != 149) throw new IllegalStateException("charset length " + CHARSET.length());
        Path out = Path.of("src/main/resources/res");
        Files.createDirectories(out);
        // Resources are built and written first, so an error in res.txt stops the run before
        // text.lng is touched.
        byte[] res = buildResources(Files.readAllLines(Path.of("data/res.txt"), StandardCharsets.UTF_8));
        Files.write(out.resolve("res.bin"), res);
        System.out.println("res.bin: " + res.length + " bytes");
        byte[] lng = buildTexts(Files.readAllLines(Path.of("data/text.txt"), StandardCharsets.UTF_8));
        Files.write(out.resolve("text.lng"), lng);
        System.out.println("text.lng: " + lng.length + " bytes");
    }

    // ------------------------------------------------------------------ res.txt -> res.bin

    /** One entry of res.txt: its header tokens and the tokens / lines that follow it. */
    static final class Entry {
        /**
         * index is the entry's key in res.bin, and line is its 1-based source line, used only in
         * error messages.
         */
        int index;
        int line;
        List<String> head = new ArrayList<>();
        /**
         * Gathers tokens from both the header line and every indented line, so a table's values
         * can wrap over several lines.
         */
        List<String> values = new ArrayList<>();   // tokens after ':' and on continuation lines
        List<String> lines = new ArrayList<>();    // continuation lines (for "menu")
    }

    static String stripComment(String s) {
        // A comment starts at '#' followed by a blank or the end of the line; '#RRGGBB' is a colour.
        for (int i = 0; i < s.length(); i++) {
            // A '#' counts only when it stands alone as a token, for example "3 image 8 8 #FF0000
            // # red" is cut before " # red" but keeps "#FF0000".
            if (s.charAt(i) == '#' && (i + 1 == s.length() || Character.isWhitespace(s.charAt(i + 1)))
                    && (i == 0 || Character.isWhitespace(s.charAt(i - 1)))) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    static List<String> tokens(String s) {
        List<String> t = new ArrayList<>();
        // Leading blanks are trimmed first so split yields no empty first token; an empty or blank
        // string gives an empty list.
        for (String p : s.trim().split("\\s+")) if (!p.isEmpty()) t.add(p);
        return t;
    }

    static byte[] buildResources(List<String> src) throws IOException {
        int total = -1;
        TreeMap<Integer, Entry> entries = new TreeMap<>();
        Entry cur = null;
        for (int n = 0; n < src.size(); n++) {
            String raw = stripComment(src.get(n));
            // Lines that are blank once their comment is removed are skipped entirely and do not
            // end the current entry.
            if (raw.trim().isEmpty()) continue;
            // Indentation alone marks a continuation, and it is judged on the comment-stripped
            // line.
            boolean continuation = Character.isWhitespace(raw.charAt(0));
            List<String> t = tokens(raw);
            if (continuation) {
                if (cur == null) throw err(n, "indented line before any entry");
                cur.lines.add(raw.trim());
                cur.values.addAll(t);
                continue;
            }
            // A "total" line also clears cur, so an indented line right after it is rejected
            // instead of joining the previous entry.
            if (t.get(0).equals("total")) {
                total = Integer.parseInt(t.get(1));
                cur = null;
                continue;
            }
            cur = new Entry();
            cur.line = n + 1;
            cur.index = Integer.parseInt(t.get(0));
            // The colon must be its own token; "image:" glued to a word is not found, and
            // everything then stays in head.
            int colon = t.indexOf(":");
            if (colon >= 0) {
                cur.head.addAll(t.subList(1, colon));
                cur.values.addAll(t.subList(colon + 1, t.size()));
            } else {
                cur.head.addAll(t.subList(1, t.size()));
            }
            // TreeMap.put returns the earlier entry, so a reused index is caught at its second
            // definition.
            if (entries.put(cur.index, cur) != null) throw err(n, "index " + cur.index + " given twice");
        }
        if (total < 0) throw new IllegalArgumentException("res.txt: missing 'total N'");
        // Every index must lie below total, since only indices 0 to total-1 are written.
        if (!entries.isEmpty() && entries.lastKey() >= total)
            throw new IllegalArgumentException("res.txt: index " + entries.lastKey() + " >= total " + total);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(total);
        for (int i = 0; i < total; i++) {
            Entry e = entries.get(i);
            // Gaps get the same 0x40 byte as an "empty" entry, so the reader sees exactly total
            // records in index order.
            if (e == null) {
                out.writeByte(0x40);    // no data
                continue;
            }
            try {
                writeEntry(out, e);
            } catch (RuntimeException ex) {
                // Wraps any parse or range error with the entry's source line and index.
                throw new IllegalArgumentException("res.txt line " + e.line + " (entry " + i + "): " + ex.getMessage(), ex);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    static IllegalArgumentException err(int line, String msg) {
        // n is 0-based, so one is added to match editor line numbers.
        return new IllegalArgumentException("line " + (line + 1) + ": " + msg);
    }

    static void writeEntry(DataOutputStream out, Entry e) throws IOException {
        // The first header token picks the block type byte: 0x40 empty, 1 PNG, 2 bytes, 3 shorts,
        // 4 ints, 7 menu.
        String kind = e.head.get(0);
        List<String> a = e.head.subList(1, e.head.size());
        switch (kind) {
            case "empty":
                out.writeByte(0x40);
                break;
            case "bytes":
                writeTable(out, 2, a, e.values, -128, 127);
                break;
            case "shorts":
                // The range admits both signed and unsigned forms; writeShort keeps the low 16
                // bits, so -1 and 65535 produce the same bytes.
                writeTable(out, 3, a, e.values, -32768, 65535);
                break;
            case "ints":
                writeTable(out, 4, a, e.values, Integer.MIN_VALUE, 0xFFFFFFFFL);
                break;
            case "image":
                // Alpha is forced to 0xFF here because colour() yields alpha 0.
                writePng(out, flatImage(num(a.get(0)), num(a.get(1)), 0xFF000000 | colour(a.get(2))));
                break;
            case "font":
                writePng(out, fontSheet(num(a.get(0)), colour(a.get(1))));
                break;
            case "glyphwidths": {
                // Written as a type-2 byte table of width 149 and height 1, one width per charset
                // entry.
                byte[] w = glyphWidths(num(a.get(0)));
                out.writeByte(2);
                out.writeShort(w.length);
                out.writeShort(1);
                out.write(w);
                break;
            }
            case "digits":
                writePng(out, digitStrip(num(a.get(0)), colour(a.get(1))));
                break;
            case "menu":
                writeMenu(out, e.lines);
                break;
            default:
                throw new IllegalArgumentException("unknown kind '" + kind + "'");
        }
    }

    static void writeTable(DataOutputStream out, int type, List<String> size, List<String> vals, long min, long max)
            throws IOException {
        // The two size tokens follow the kind in the header; values are written in source order,
        // so rows run left to right, top to bottom.
        int w = num(size.get(0)), h = num(size.get(1));
        // For example "5 bytes 2 2 : 1 2 3 4" writes 02 0002 0002 01 02 03 04; three values would
        // be rejected.
        if (vals.size() != w * h)
            throw new IllegalArgumentException("table " + w + "x" + h + " needs " + (w * h) + " values, has " + vals.size());
        out.writeByte(type);
        out.writeShort(w);
        out.writeShort(h);
        for (String s : vals) {
            long v = value(s);
            if (v < min || v > max) throw new IllegalArgumentException("value " + s + " out of range");
            switch (type) {
                case 2: out.writeByte((int) v); break;
                case 3: out.writeShort((int) v); break;
                default: out.writeInt((int) v); break;
            }
        }
    }

    /** Decimal, -decimal, 0x hex, or a colour #RRGGBB (alpha 0). */
    static long value(String s) {
        // Hex is parsed into a long so 0xFFFFFFFF fits before writeTable's range check; a leading
        // minus works only on decimal.
        if (s.startsWith("#")) return colour(s);
        if (s.startsWith("0x") || s.startsWith("0X")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }

    static int num(String s) {
        // The int cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1.
        return (int) value(s);
    }

    /** #RRGGBB gives 0x00RRGGBB; images draw it opaque. */
    static int colour(String s) {
        // Only the six-digit form is accepted; #RGB or #AARRGGBB are rejected. #FF8000 gives
        // 0x00FF8000.
        if (!s.startsWith("#") || s.length() != 7)
            throw new IllegalArgumentException("bad colour " + s);
        return Integer.parseInt(s.substring(1), 16);
    }

    static void writePng(DataOutputStream out, BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The block stores its length in an unsigned 16-bit field, so larger PNGs cannot be
        // described.
        if (png.size() > 65535) throw new IllegalArgumentException("PNG larger than 65535 bytes");
        out.writeByte(1);
        out.writeShort(png.size());
        out.write(png.toByteArray());
    }

    static BufferedImage flatImage(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    // ------------------------------------------------------------------ fonts and digits

    static Graphics2D textGraphics(BufferedImage img) {
        // Fractional metrics are off so advances are whole pixels, matching the integer widths
        // glyphWidths stores.
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static FontMetrics metrics(Font f) {
        // The 1x1 image serves only as a Graphics with the same hints, so measured widths agree
        // with drawn glyphs.
        return textGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
    }

    /** Cell size of a font sheet: the widest glyph advance by the line height. */
    static int[] cell(int px) {
        // Returns {cell width, cell height, ascent}. Only glyphs 0 to 143 are measured, the ones
        // laid out in the sheet, and width starts at 1 so a cell is never zero wide.
        FontMetrics fm = metrics(new Font(FONT_FAMILY, Font.PLAIN, px));
        int w = 1;
        for (int g = 0; g < 144; g++) w = Math.max(w, fm.charWidth(CHARSET.charAt(g)));
        return new int[] {w, fm.getAscent() + fm.getDescent(), fm.getAscent()};
    }

    static BufferedImage fontSheet(int px, int rgb) {
        int[] c = cell(px);
        Font f = new Font(FONT_FAMILY, Font.PLAIN, px);
        // Sixteen columns by nine rows gives the 144 cells for glyphs 0 to 143.
        BufferedImage img = new BufferedImage(16 * c[0], 9 * c[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = textGraphics(img);
        g.setFont(f);
        g.setColor(new Color(0xFF000000 | rgb, true));
        for (int i = 0; i < 144; i++) {
            char ch = CHARSET.charAt(i);
            if (ch == ' ' || zeroWidth(i)) continue;
            // For example glyph 33 lands in column 1, row 2, at (c[0], 2*c[1]).
            int x = (i & 15) * c[0], y = (i >> 4) * c[1];
            // The clip keeps ink that overhangs the cell out of neighbouring cells.
            g.setClip(x, y, c[0], c[1]);
            // Text is drawn at its baseline, so the ascent is added to place the glyph's top at
            // the cell top.
            g.drawString(String.valueOf(ch), x, y + c[2]);
        }
        g.dispose();
        return img;
    }

    static byte[] glyphWidths(int px) {
        FontMetrics fm = metrics(new Font(FONT_FAMILY, Font.PLAIN, px));
        byte[] w = new byte[CHARSET.length()];
        // Entries that zeroWidth marks are forced to 0 whatever the font reports.
        for (int i = 0; i < w.length; i++) w[i] = (byte) (zeroWidth(i) ? 0 : fm.charWidth(CHARSET.charAt(i)));
        return w;
    }

    /** Digits 0..9 stacked vertically, each frame as wide as a digit and as high as the digits' ink + 2. */
    static BufferedImage digitStrip(int px, int rgb) {
        Font f = new Font(FONT_FAMILY, Font.BOLD, px);
        FontMetrics fm = metrics(f);
        FontRenderContext frc = new FontRenderContext(null, true, false);
        // Ink bounds of all ten digits together, relative to the baseline, so top is negative and
        // every frame uses the same vertical extent.
        Rectangle2D ink = f.createGlyphVector(frc, "0123456789").getVisualBounds();
        int top = (int) Math.floor(ink.getY()), bottom = (int) Math.ceil(ink.getY() + ink.getHeight());
        // The extra 2 leaves one pixel above and below the ink. For top -11 and bottom 0, h is 13,
        // and digit 2's frame spans rows 26 to 38 with its baseline at 26 + 1 + 11 = 38.
        int w = fm.charWidth('0') + 1, h = bottom - top + 2;
        BufferedImage img = new BufferedImage(w, 10 * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = textGraphics(img);
        g.setFont(f);
        g.setColor(new Color(0xFF000000 | rgb, true));
        for (int d = 0; d < 10; d++) {
            g.setClip(0, d * h, w, h);
            // Each digit is centred by its own advance within the frame width.
            g.drawString(String.valueOf(d), (w - fm.charWidth('0' + d)) / 2, d * h + 1 - top);
        }
        g.dispose();
        System.out.println("digit strip: frame " + w + "x" + h);
        return img;
    }

    // ------------------------------------------------------------------ type 7 menu block

    static void writeMenu(DataOutputStream out, List<String> lines) throws IOException {
        // Each source line starts with a keyword and the rest are numbers; "map" lines may repeat
        // and all append to one list.
        List<int[]> entries = new ArrayList<>();
        List<Integer> map = new ArrayList<>();
        List<int[]> panels = new ArrayList<>();
        List<List<int[]>> rows = new ArrayList<>();
        for (String line : lines) {
            List<String> t = tokens(line);
            int[] v = new int[t.size() - 1];
            for (int i = 1; i < t.size(); i++) v[i - 1] = num(t.get(i));
            switch (t.get(0)) {
                case "entry": need(v, 3, line); entries.add(v); break;
                case "map": for (int x : v) map.add(x); break;
                // Each panel opens a new row group, so later row lines attach to the most recent
                // panel.
                case "panel": need(v, 5, line); panels.add(v); rows.add(new ArrayList<>()); break;
                case "row":
                    need(v, 5, line);
                    if (panels.isEmpty()) throw new IllegalArgumentException("row before any panel");
                    rows.get(rows.size() - 1).add(v);
                    break;
                default: throw new IllegalArgumentException("unknown menu line '" + line + "'");
            }
        }
        // Entries and map bytes use unsigned count bytes, while panel and row counts are capped at
        // 127 to fit the signed bytes noted below.
        if (entries.size() > 255 || map.size() > 255 || panels.size() > 127)
            throw new IllegalArgumentException("menu block: too many entries, map bytes or panels");
        out.writeByte(7);
        out.writeByte(entries.size());                       // u8 n1, 4 bytes each
        for (int[] v : entries) {
            out.writeShort(v[0]);
            out.writeByte(v[1]);
            out.writeByte(v[2]);
        }
        out.writeByte(map.size());                           // u8 n2, 1 byte each
        for (int x : map) out.writeByte(x);
        // The pair section is always written empty.
        out.writeByte(0);                                    // u8 n3: no pairs
        out.writeByte(panels.size());                        // s8 n4, 6 bytes each
        for (int[] v : panels) {
            out.writeShort(v[0]);
            for (int i = 1; i < 5; i++) out.writeByte(v[i]);
        }
        // Row groups follow all panels, in panel order, and a panel without rows still writes a
        // count of 0.
        for (List<int[]> group : rows) {                     // per panel: s8 g, 7 bytes each
            if (group.size() > 127) throw new IllegalArgumentException("more than 127 rows in a panel");
            out.writeByte(group.size());
            for (int[] v : group) {
                out.writeShort(v[0]);
                out.writeByte(v[1]);
                out.writeShort(v[2]);
                out.writeByte(v[3]);
                out.writeByte(v[4]);
            }
        }
    }

    static void need(int[] v, int n, String line) {
        // Requires an exact count; more numbers than needed are rejected too.
        if (v.length != n) throw new IllegalArgumentException("'" + line + "' needs " + n + " numbers");
    }

    // ------------------------------------------------------------------ text.txt -> text.lng

    static byte[] buildTexts(List<String> src) throws IOException {
        // Sections are kept in first-seen order, and a repeated [XX] header resumes the same map.
        Map<String, TreeMap<Integer, String>> langs = new LinkedHashMap<>();
        TreeMap<Integer, String> cur = null;
        int highest = -1;
        for (int n = 0; n < src.size(); n++) {
            String line = src.get(n);
            // Only a '#' in the first column starts a comment, so '#' inside a text is kept.
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                String code = line.substring(1, line.indexOf(']')).trim();
                if (indexOf(LANGUAGES, code) < 0) throw err(n, "unknown language " + code);
                cur = langs.computeIfAbsent(code, k -> new TreeMap<>());
                continue;
            }
            if (cur == null) throw err(n, "text before the first [LANGUAGE] line");
            int sp = line.indexOf(' ');
            // The id ends at the first space, and everything after that single space is the text,
            // leading blanks included; a bare id gives an empty string.
            int id = Integer.parseInt(sp < 0 ? line.trim() : line.substring(0, sp));
            String text = sp < 0 ? "" : unescape(line.substring(sp + 1));
            if (cur.put(id, text) != null) throw err(n, "text id " + id + " given twice");
            // Characters outside the charset only warn and are still written.
            for (int i = 0; i < text.length(); i++)
                if (CHARSET.indexOf(text.charAt(i)) < 0)
                    System.out.println("warning: text " + id + ": '" + text.charAt(i) + "' is not in the font charset");
            highest = Math.max(highest, id);
        }
        TreeMap<Integer, String> en = langs.get("EN");
        if (en == null) throw new IllegalArgumentException("text.txt: no [EN] section");
        // highest spans all languages, so every block has the same count. Highest id 400 gives
        // 401; highest 200 still gives 316.
        int count = Math.max(highest + 1, MIN_TEXTS);

        // Languages are written in the order of GameData.languageCodes, from EN on.
        List<byte[]> blocks = new ArrayList<>();
        for (int l = 0; l < langs.size(); l++) {
            TreeMap<Integer, String> lang = langs.get(LANGUAGES[l]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // A missing id falls back to the EN string, then to "". writeUTF stores a u16 length
            // and modified UTF-8.
            for (int id = 0; id < count; id++) d.writeUTF(lang.getOrDefault(id, en.getOrDefault(id, "")));
            blocks.add(b.toByteArray());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: three ignored bytes, the language count, the strings per language, then four
        // bytes per language.
        out.writeShort(0);                 // ignored
        out.writeByte(0);                  // ignored
        out.writeByte(blocks.size());      // language count
        out.writeShort(count);             // strings per language
        int offset = 0;
        for (int l = 0; l < blocks.size(); l++) {
            out.writeByte(LANGUAGES[l].charAt(0));
            out.writeByte(LANGUAGES[l].charAt(1));
            if (offset > 65535) throw new IllegalArgumentException("text.lng: language offset too large");
            // Offsets accumulate block sizes; with an EN block of 5000 bytes, EN gets 0 and the
            // next language 5000.
            out.writeShort(offset);        // from the end of this table
            offset += blocks.get(l).length;
        }
        for (byte[] b : blocks) out.write(b);
        out.flush();
        System.out.println("texts: " + count + " per language, " + blocks.size() + " language(s)");
        return bytes.toByteArray();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only \n and \\ are escapes; a backslash at the very end of the line is kept as a
            // literal backslash.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') b.append('\n');
                else if (n == '\\') b.append('\\');
                else throw new IllegalArgumentException("unknown escape \\" + n + " in: " + s);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static int indexOf(String[] a, String s) {
        // A linear search using equals that returns the first matching position, or -1 when
        // absent.
        for (int i = 0; i < a.length; i++) if (a[i].equals(s)) return i;
        return -1;
    }
}
