/*
 * Reads line-based text sources from the input folder and packs them into the game's binary
 * formats, writing each result as a file in the output folder. main drives it all: each l<n>.txt
 * becomes a string table, m.txt the menu script, and courses.txt fills slots of a 42-slot record
 * table beside two silent music records. Slots holding generated images, the figure pack or the
 * texture become separate files and are marked in r0's header by a negative length. The other
 * slots are laid end to end after that header. The folders in and out are set in main and read by
 * lines and write, so main must run first.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's binary resource files from the readable sources in src/res:
 * l0, l1 (strings), m (menu script), r0 (music and course records) and the
 * numbered files, whose art and music are blank placeholders.
 * Usage: java MakeResources.java <source folder> <output folder>
 */
public class MakeResources {
    /**
     * Input and output folders, null until main sets them from its two arguments.
     */
    static File in, out;

    public static void main(String[] args) throws IOException {
        in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Stops at the first missing number, so with l0 and l2 but no l1, l2 is never read.
        for (int i = 0; new File(in, "l" + i + ".txt").exists(); i++) {
            write("l" + i, strings(lines("l" + i + ".txt")));
        }
        write("m", menu(lines("m.txt")));
        // the separate files: 8 arrows, 15 sound prompt, 19-21 sky strips, 22 overlay, 40 figures, 41 texture
        byte[][] files = new byte[42][];
        files[8] = png(8, 24, 0x808080);
        files[15] = png(48, 48, 0x40a040);
        files[19] = png(176, 32, 0x80b0ff);
        files[20] = png(176, 32, 0xa0c0e0);
        files[21] = png(176, 32, 0xffc080);
        files[22] = png(176, 12, 0x306030);
        files[40] = figures();
        files[41] = texture();
        // the records packed in r0: 0 menu music, 1 game music, then the courses
        byte[][] records = new byte[42][];
        records[0] = midi();
        records[1] = midi();
        // Course lines name their own slot, so records 0 and 1 keep the music only if no course
        // uses those numbers.
        courses(lines("courses.txt"), records);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] header = new int[43];
        // One int per slot plus a closing end offset: 43 ints, 172 bytes, so the first record
        // starts at 172.
        int start = header.length * 4;
        for (int i = 41; i >= 0; i--) {
            // A slot with its own file gets minus that file's length, and any other slot its byte
            // offset in r0. An empty slot shares the next record's offset, so its length reads as
            // zero. With two 27-byte MIDI records, slot 0 is 172, slot 1 is 199 and slot 2 is 226.
            header[i] = files[i] != null ? -files[i].length : start + size(records, i);
        }
        for (int i = 0; i < 42; i++) {
            if (files[i] != null) {
                write("" + i, files[i]);
            } else if (records[i] != null) {
                body.write(records[i]);
            }
        }
        // End of the last record, so a reader can take each record's length as the next offset
        // minus its own.
        header[42] = start + body.size();
        ByteArrayOutputStream r0 = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(r0);
        for (int h : header) {
            d.writeInt(h);
        }
        body.writeTo(d);
        write("r0", r0.toByteArray());
    }

    /** The bytes of the records before record i: its offset from the end of the header. */
    static int size(byte[][] records, int i) {
        int n = 0;
        for (int k = 0; k < i; k++) {
            n += records[k] == null ? 0 : records[k].length;
        }
        return n;
    }

    /**
     * Keeps each non-blank line not starting with #, split into the keyword and the untouched
     * rest; a keyword alone gives a one-element array.
     */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\s+", 2));
            }
        }
        return rows;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
    }

    /**
     * Integer.decode takes 0x and # hex and reads a leading 0 as octal, so 010 becomes 8; anything
     * else throws NumberFormatException.
     */
    static int[] numbers(String text) {
        String[] parts = text.trim().split("\\s+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.decode(parts[i]);
        }
        return values;
    }

    /** l<n>: UTF code of 5 characters, UTF name, 125 offsets, then the 125 UTF strings back to back. */
    static byte[] strings(List<String[]> rows) throws IOException {
        // Indices never named stay empty strings; an index outside 0 to 124 throws.
        String[] text = new String[125];
        java.util.Arrays.fill(text, "");
        String code = null, name = null;
        for (String[] row : rows) {
            String value = row.length > 1 ? row[1] : "";
            if (row[0].equals("code")) {
                code = value;
            } else if (row[0].equals("name")) {
                name = value;
            } else {
                text[Integer.parseInt(row[0])] = value;
            }
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        // The code and name lines are required, since writeUTF of a null string throws.
        h.writeUTF(code);
        h.writeUTF(name);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Offsets count from the file start. With code abcde (7 bytes) and a 9-byte name the head
        // is 16 bytes, so the first string sits at 516, and after a 4-byte Hi the next at 520.
        int start = head.size() + 125 * 4;
        for (String s : text) {
            h.writeInt(start + body.size());
            b.writeUTF(s);
        }
        body.writeTo(head);
        return head.toByteArray();
    }

    /**
     * m: u8 scene count, an s16 entry per scene, 9 s32 colours, then the scene records.
     * Lines: "scenes n", "colours c0..c8", "scene s mode first back" (mode 7: "scene s 7 register targets..."),
     * "page style title", "head icon hide [label type]...", "row slot cond text icon target action
     * [options register labels...] [links register value...]", "message text action [links ...]".
     */
    static byte[] menu(List<String[]> rows) throws IOException {
        int count = 0;
        int[] colours = null;
        List<Integer> ids = new ArrayList<>();
        List<ByteArrayOutputStream> records = new ArrayList<>();
        List<int[][]> listRows = new ArrayList<>();
        DataOutputStream d = null;
        List<int[]> pending = null;
        for (String[] row : rows) {
            // Row text stays raw for rowValues because its options and links keywords are not
            // numbers; every other line must carry numbers after its keyword.
            int[] v = row[0].equals("row") ? null : numbers(row[1]);
            switch (row[0]) {
                case "scenes": count = v[0]; break;
                case "colours": colours = v; break;
                case "scene":
                    // Writes the previous scene's buffered rows into its record before a new
                    // record begins.
                    flushRows(d, pending);
                    ids.add(v[0]);
                    ByteArrayOutputStream record = new ByteArrayOutputStream();
                    records.add(record);
                    d = new DataOutputStream(record);
                    pending = new ArrayList<>();
                    d.writeByte(v[1]);
                    if (v[1] == 7) {
                        d.writeByte(0);
                    }
                    for (int i = 2; i < v.length; i++) {
                        d.writeByte(v[i]);
                    }
                    break;
                case "page": d.writeByte(v[0]); d.writeShort(v[1]); break;
                case "head":
                    d.writeInt(v[0]);
                    d.writeByte(v[1]);
                    d.writeByte((v.length - 2) / 2);
                    for (int i = 2; i < v.length; i += 2) {
                        d.writeShort(v[i]);
                        d.writeByte(v[i + 1]);
                    }
                    break;
                // Buffered until the next scene or the end, so within a scene the rows always
                // follow its page, head and message bytes, whatever their order in the text.
                case "row": pending.add(rowValues(row[1])); break;
                case "message":
                    d.writeShort(v[0]);
                    d.writeByte(v[1]);
                    int[] links = v.length > 2 ? java.util.Arrays.copyOfRange(v, 2, v.length) : new int[0];
                    d.writeByte(links.length);
                    for (int l : links) {
                        d.writeByte(l);
                    }
                    break;
                default: throw new IOException("unknown line " + row[0]);
            }
        }
        flushRows(d, pending);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(all);
        m.writeByte(count);
        int[] position = new int[count + 1];
        // Records follow the count byte, two bytes per scene and nine colour ints, so the colours
        // line should hold nine values.
        int at = 1 + count * 2 + 9 * 4;
        for (int i = 0; i < records.size(); i++) {
            // Scene numbers run from 1 to count; a larger number throws, and a scene left out
            // writes 0.
            position[ids.get(i)] = at;
            at += records.get(i).size();
        }
        for (int s = 1; s <= count; s++) {
            // Entry s ends at byte 2s+1 and stores the distance from there. With count 3, scene 1
            // at 43 writes 40; after a 10-byte scene 1, scene 2 at 53 writes 48.
            m.writeShort(position[s] == 0 ? 0 : position[s] - (2 * s + 1));
        }
        for (int c : colours) {
            m.writeInt(c);
        }
        for (ByteArrayOutputStream record : records) {
            record.writeTo(m);
        }
        return all.toByteArray();
    }

    /** A row as: slot cond text icon target action, option count, [register, labels], link count, links. */
    static int[] rowValues(String text) {
        // The lookahead splits just before each options or links keyword, leaving the six leading
        // numbers in parts[0].
        String[] parts = text.split("\\s+(?=options|links)");
        int[] head = numbers(parts[0]);
        int[] options = new int[0], links = new int[0];
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("\\s+", 2);
            if (kv[0].equals("options")) {
                options = numbers(kv[1]);
            } else {
                links = numbers(kv[1]);
            }
        }
        // For example, 1 0 5 2 3 4 options 9 10 11 links 7 becomes 1 0 5 2 3 4 2 9 10 11 1 7.
        List<Integer> values = new ArrayList<>();
        for (int h : head) {
            values.add(h);
        }
        // The first option value is the register, so options 9 10 11 give a label count of 2.
        values.add(Math.max(0, options.length - 1));
        for (int o : options) {
            values.add(o);
        }
        values.add(links.length);
        for (int l : links) {
            values.add(l);
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    static void flushRows(DataOutputStream d, List<int[]> rows) throws IOException {
        // d is null only before the first scene, when rows is null too; testing d first keeps rows
        // untouched.
        if (d == null || rows.isEmpty()) {
            return;
        }
        int labels = 0, links = 0;
        for (int[] r : rows) {
            labels += r[6];
            // The link count is at index 7 without labels, else at 8 plus the label count, which
            // is index 10 in the example row.
            links += r[r[6] > 0 ? 8 + r[6] : 7];
        }
        // These totals are single bytes and wrap past 255.
        d.writeByte(rows.size());
        d.writeByte(labels);
        d.writeByte(links);
        for (int[] r : rows) {
            d.writeByte(r[0]);
            d.writeByte(r[1]);
            d.writeShort(r[2]);
            d.writeInt(r[3]);
            d.writeByte(r[4]);
            d.writeByte(r[5]);
            int i = 6;
            d.writeByte(r[i]);
            if (r[i] > 0) {
                d.writeByte(r[++i]);
                for (int k = 0; k < r[6]; k++) {
                    d.writeShort(r[++i]);
                }
            }
            d.writeByte(r[++i]);
            for (int k = 0, n = r[i]; k < n; k++) {
                d.writeByte(r[++i]);
            }
        }
        rows.clear();
    }

    /**
     * A course record: u8 style, u8 holes; each hole u8 par, u8 columns, u8 rows, then tiles (type x1 y1 x2 y2
     * h1 h2), borders (0 x1 y1 x2 y2), objects (type x y height angle) and cameras (eyeX minX minY maxX maxY
     * eyeY eyeHeight), each as u8 count and byte rows. Lines: "course record style", "hole par columns rows",
     * "tile ...", "border ...", "object ...", "camera ...".
     */
    static void courses(List<String[]> rows, byte[][] records) throws IOException {
        List<String> kinds = java.util.Arrays.asList("tile", "border", "object", "camera");
        List<int[]> heads = new ArrayList<>();
        // Per course a list of holes; each hole has five parts: a one-row header of par, columns
        // and rows, then tile, border, object and camera rows.
        List<List<List<List<int[]>>>> holes = new ArrayList<>();
        for (String[] row : rows) {
            int[] v = numbers(row[1]);
            if (row[0].equals("course")) {
                heads.add(v);
                holes.add(new ArrayList<>());
            } else if (row[0].equals("hole")) {
                List<List<int[]>> hole = new ArrayList<>();
                hole.add(java.util.Collections.singletonList(v));
                for (int i = 0; i < kinds.size(); i++) {
                    hole.add(new ArrayList<>());
                }
                holes.get(holes.size() - 1).add(hole);
            } else {
                int kind = kinds.indexOf(row[0]);
                if (kind < 0) {
                    throw new IOException("unknown line " + row[0]);
                }
                // Tile, border, object and camera lines attach to the latest course and hole; one
                // before any course or hole throws an index error.
                List<List<List<int[]>>> course = holes.get(holes.size() - 1);
                // Border lines give four numbers; a leading 0 makes each border row five bytes.
                course.get(course.size() - 1).get(kind + 1).add(kind == 1 ? new int[] {0, v[0], v[1], v[2], v[3]} : v);
            }
        }
        for (int c = 0; c < heads.size(); c++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The course line's first number picks the slot, the second is the style byte.
            b.write(heads.get(c)[1]);
            b.write(holes.get(c).size());
            for (List<List<int[]>> hole : holes.get(c)) {
                for (int part = 0; part < hole.size(); part++) {
                    // The hole header goes out without a count; each other part is preceded by its
                    // row count.
                    if (part > 0) {
                        b.write(hole.get(part).size());
                    }
                    for (int[] r : hole.get(part)) {
                        for (int x : r) {
                            // write keeps only the low eight bits, so 300 is stored as 44 and -1
                            // as 255.
                            b.write(x);
                        }
                    }
                }
            }
            records[heads.get(c)[0]] = b.toByteArray();
        }
    }

    /** A blank image of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A silent MIDI file of two seconds. */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(5);
        // Delta 0x83 0x00 is 3 × 128 = 384 ticks before the end-of-track event. Without a tempo
        // event MIDI uses 120 beats a minute, so 384 / 96 = 4 quarters of half a second make two
        // seconds.
        d.write(new byte[] {(byte) 0x83, 0x00, (byte) 0xff, 0x2f, 0x00});
        return b.toByteArray();
    }

    /** The figure pack: every figure and action table FigureScene looks up, with placeholder bytes. */
    static byte[] figures() throws IOException {
        int[] figures = {25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 41, 42, 43, 44, 47, 49, 50, 51, 52, 53,
                55, 56, 57, 58, 59, 70, 71, 72, 73};
        int[] actions = {26, 27, 28, 29, 30, 32, 38, 42, 43, 44, 47, 49, 50, 51, 52, 56, 70, 71, 72, 73};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Counts first, then 31 figure entries of id, an int 4, the tag and a zero byte, then 20
        // action entries of id, an int 4 and the tag.
        d.writeInt(figures.length);
        d.writeInt(actions.length);
        for (int id : figures) {
            d.writeInt(id);
            d.writeInt(4);
            d.writeBytes("MBAC");
            d.writeByte(0);
        }
        for (int id : actions) {
            // The sign bit marks an action id, so 26 is written as -2147483622.
            d.writeInt(Integer.MIN_VALUE | id);
            d.writeInt(4);
            d.writeBytes("MTRA");
        }
        return b.toByteArray();
    }

    /** A blank 256x256 8-bit BMP texture. */
    static byte[] texture() throws IOException {
        // Pixels start after the 14-byte file header, 40-byte info header and 1024-byte palette,
        // at 1078, and the file is 66614 bytes.
        int size = 256, palette = 256 * 4, pixels = size * size, offset = 14 + 40 + palette;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(offset + pixels).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(offset + pixels).putInt(0).putInt(offset);
        b.putInt(40).putInt(size).putInt(size).putShort((short) 1).putShort((short) 8).putInt(0).putInt(pixels)
                .putInt(2835).putInt(2835).putInt(256).putInt(0);
        // allocate zero-fills, so every palette colour is black and every pixel uses index 0; the
        // positive height means rows are stored bottom-up.
        return b.array();
    }
}
