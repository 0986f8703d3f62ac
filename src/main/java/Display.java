import javax.microedition.lcdui.Graphics;

/**
 * Screen metrics and the viewport the screens draw in.
 */
public class Display {

    public static int width;
    public static int height;
    public static int centerX;
    public static int clipWidth;
    public static int clipHeight;
    /** Width that message texts are wrapped to. */
    public static int textWidth;

    public static Display screen;

    public static void setViewport(int w, int h) {
        clipWidth = w;
        clipHeight = h;
        textWidth = w * 3 >> 2;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    public void fill(Graphics g, int colour) {
        resetClip(g);
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
    }

    /** The loading text in the middle of the screen. */
    public void paintLoading(Graphics g) {
        GameConfig.whiteColor.drawString(g, GameConfig.texts[52], centerX, height / 2,
                Graphics.HCENTER | Graphics.BASELINE);
    }
}
