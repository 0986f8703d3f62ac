/*
 * Supplies static helpers used across the screens: debug logging, string splitting, wrapping and
 * replacement, image loading, a shared random generator, time formatting, bit packing, and reads
 * and writes of int arrays and strings on data streams that allow null. Each read method expects
 * exactly the layout its matching write method produces.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens.
 */
public class GameUtil {

    /** One generator for every deal and choice, so a fixed seed repeats a game. */
    private static Random random = new Random();

    /**
     * Output appears only while GameConfig.debugMode is set.
     */
    public static void log(String text) {
        if (GameConfig.debugMode) {
            System.out.println(text);
        }
    }

    public static String valueOrDefault(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        // The tail after the last separator is always added, so empty text gives one empty part
        // and "a||b" gives a, an empty part, and b.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Lines of a property value, separated by '|'. */
    public static String[] parseLines(String text) {
        return split(text, "|");
    }

    /** Breaks the text at spaces and at '\n' into lines no wider than width. */
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = split(text, "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = split(paragraphs[p], " ");
            // A word wider than width still gets a line of its own, and repeated spaces yield
            // empty words that are kept.
            String line = words[0];
            for (int w = 1; w < words.length; w++) {
                String longer = line + " " + words[w];
                if (font.stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = words[w];
                } else {
                    line = longer;
                }
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int end;
        while ((end = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, end)).append(to);
            // Scanning resumes after each match, so inserted text is never searched again.
            start = end + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /** The image, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            log("No image: " + path);
            return null;
        }
    }

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    public static long randomSeed() {
        return System.currentTimeMillis();
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        // The remainder lies between -(n - 1) and n - 1, and abs folds it into 0 to n - 1; n must
        // be positive, as 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % n);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Minutes and seconds, e.g. 0:07 or 12:30. */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long s = seconds % 60;
        // E.g. 750000 ms is 750 s, which gives 12 and 30 as "12:30"; 7000 ms gives "0:07".
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }

    /** A light box behind a text. */
    public static void drawTextBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(0x000000);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }

    /** 0 to n - 1 in a random order. */
    public static int[] shuffledIndices(int n) {
        int[] indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = i;
        }
        // Walks down from the end, swapping each slot with a random one at or below it.
        for (int i = n - 1; i > 0; i--) {
            int j = random(i + 1);
            int t = indices[i];
            indices[i] = indices[j];
            indices[j] = t;
        }
        return indices;
    }

    /** Two values of -8 to 7 in one byte. */
    public static byte packNibbles(int high, int low) {
        // Masking keeps low to 4 bits so its sign cannot spill into high; e.g. high -2 and low 5
        // give 0xE5, byte -27.
        return (byte) ((high << 4) | (low & 0x0F));
    }

    public static byte[] unpackNibbles(byte packed) {
        // Both halves come back sign-extended: -27 >> 4 is -2, and shifting left 28 then
        // arithmetic right 28 leaves the low nibble as 5.
        return new byte[] {(byte) (packed >> 4), (byte) (packed << 28 >> 28)};
    }

    public static int packFlags(boolean[] flags) {
        int packed = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                packed |= 1 << i;
            }
        }
        return packed;
    }

    public static boolean[] unpackFlags(int packed) {
        // Always 32 entries, whatever length was packed.
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            flags[i] = (packed & (1 << i)) != 0;
        }
        return flags;
    }

    /** The length (-1 for null), then the values. */
    public static void writeIntArray(DataOutputStream dos, int[] values) throws IOException {
        if (values == null) {
            // A -1 length marks null; readIntArray takes any negative length as null.
            dos.writeInt(-1);
            return;
        }
        dos.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            dos.writeInt(values[i]);
        }
    }

    public static int[] readIntArray(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) {
            return null;
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = dis.readInt();
        }
        return values;
    }

    public static void writeString(DataOutputStream dos, String text) throws IOException {
        // A presence flag precedes the text so that readString can return null.
        dos.writeBoolean(text != null);
        if (text != null) {
            dos.writeUTF(text);
        }
    }

    public static String readString(DataInputStream dis) throws IOException {
        if (dis.readBoolean()) {
            return dis.readUTF();
        }
        return null;
    }
}
