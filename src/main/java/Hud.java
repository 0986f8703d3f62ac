import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the screen.
 */
public class Hud {

    public static int height;

    private static String leftLabel = "";
    private static int leftAction;
    private static String rightLabel = "";
    private static int rightAction;
    /** The set a screen asked for; kept while the pause key is shown. */
    private static int[] softKeys = GameConfig.softKeysNone;

    private int width;
    private int screenHeight;

    public Hud(GameView view, int w, int h) {
        width = w;
        screenHeight = h;
        height = GameConfig.fontDefault.height + 4;
    }

    /** Shows a set { leftTextId, leftAction, rightTextId, rightAction }; -1 for none. */
    public static void setSoftKeys(int[] set) {
        softKeys = set;
        if (set.length < 4) {
            showMessage("", 0, "", 0);
        } else {
            showMessage(label(set[0]), set[1], label(set[2]), set[3]);
        }
    }

    private static String label(int textId) {
        return textId < 0 ? "" : GameConfig.texts[textId];
    }

    public static void showMessage(String left, int leftAct, String right, int rightAct) {
        leftLabel = left;
        leftAction = leftAct;
        rightLabel = right;
        rightAction = rightAct;
    }

    public void init() {
        setSoftKeys(GameConfig.softKeysNone);
    }

    public void update() {
    }

    /** Each label on its own box in its corner, so the middle of the bar stays the game's. */
    public void draw(Graphics g) {
        int top = screenHeight - height;
        g.setClip(0, 0, width, screenHeight);
        g.setColor(0x000000);
        if (leftLabel.length() > 0) {
            g.fillRect(0, top, GameConfig.whiteColor.stringWidth(leftLabel) + 4, height);
        }
        if (rightLabel.length() > 0) {
            int w = GameConfig.whiteColor.stringWidth(rightLabel) + 4;
            g.fillRect(width - w, top, w, height);
        }
        GameConfig.whiteColor.drawString(g, leftLabel, 2, top + 2, Graphics.TOP | Graphics.LEFT);
        GameConfig.whiteColor.drawString(g, rightLabel, width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
    }

    public void pause() {
    }

    public void resume() {
        setSoftKeys(softKeys);
    }

    /** The action of the left (-1) or right (-2) soft key. */
    public int handleKey(int key) {
        return key == -1 ? leftAction : rightAction;
    }
}
