/*
 * Shows one modal dialog shared through instance: show wraps the text to the room left beside the
 * face and sets active, paint draws a white bordered box centred on the screen while active, and
 * handleKey clears active on fire or OK. setFace has to come before show, because show reads the
 * textX that setFace sets.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dialog box: a text with the speaker's face at its left.
 */
public class Popups {

    public static Popups instance = new Popups();
    public static int margin = 4;

    public boolean active;
    public Image face;
    public int textX = margin;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String[] lines = new String[0];

    public void setFace(Image image) {
        face = image;
        // The text's offset inside the box: with margin 4 and a 20-pixel face it is 4 + 20 + 4 =
        // 28, and with no face it is 4.
        textX = margin + (face == null ? 0 : face.getWidth() + margin);
    }

    public void show(String text) {
        // The wrap width is the box width minus the text offset and one more margin, e.g. 176 - 8
        // - 28 = 140 with the face above.
        lines = GameUtil.wrapText(font, text, Display.width - 2 * margin - textX);
        active = true;
    }

    /** Fire (5) or OK (12) closes it and answers false; other keys answer true. */
    public boolean handleKey(int key) {
        if (key == 5 || key == 12) {
            active = false;
            return false;
        }
        return true;
    }

    public boolean isClosed() {
        return !active;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        if (!active) {
            return;
        }
        Display.resetClip(g);
        int lineHeight = font.getHeight();
        int textHeight = lines.length * lineHeight;
        // The taller of the text and the face, plus a margin above and below: three 12-pixel lines
        // beside a 20-pixel face give 36 + 8 = 44.
        int boxHeight = Math.max(textHeight, face == null ? 0 : face.getHeight()) + 2 * margin;
        int x = margin;
        int y = (Display.height - boxHeight) / 2;
        int w = Display.width - 2 * margin;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, boxHeight);
        g.setColor(0x000000);
        // The width and height are one less because drawRect's outline covers one pixel more than
        // its arguments in each direction.
        g.drawRect(x, y, w - 1, boxHeight - 1);
        if (face != null) {
            g.drawImage(face, x + margin, y + margin, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + textX, y + margin + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
