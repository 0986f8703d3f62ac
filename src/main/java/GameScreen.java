import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game world: the main menu or a game.
 */
public interface GameScreen {
    void init();
    void update();
    void paint(Graphics g);
    void handleKey(int key);
}
