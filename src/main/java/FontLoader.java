import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font in one colour. The .shf bitmap fonts are missing art: each .shf placeholder holds the
 * Font.SIZE_* it stands for, and the text is drawn with the phone's font of that size.
 */
public class FontLoader {

    public int height;
    private Font font;
    private int colour;

    private FontLoader(Font font, int colour) {
        this.font = font;
        this.colour = colour;
        height = font.getHeight();
    }

    public static FontLoader loadFont(String path) {
        return loadFont(path, 0x000000);
    }

    public static FontLoader loadFont(String path, int colour) {
        int size = Font.SIZE_MEDIUM;
        try {
            InputStream in = FontLoader.class.getResourceAsStream(path);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) > ' ') {
                text.append((char) c);
            }
            in.close();
            size = Integer.parseInt(text.toString());
        } catch (Exception e) {
            GameUtil.log("Font placeholder not read: " + path);
        }
        return new FontLoader(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size), colour);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
