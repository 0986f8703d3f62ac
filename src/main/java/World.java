/*
 * Owns the menu and the two games and shows one at a time. The constructor sets the display size
 * and loads the texts, and start loads the saved data and asks for the menu. Each update inits a
 * screen once, when GameConfig.currentScreen has changed, and then updates it. Keys become actions
 * in handleKey and reach the shown screen through onAction. load and save read and write the save
 * slots and then the level progress in the same order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game world: the main menu and the two games, one shown at a time.
 */
public class World {

    /**
     * These ids index screens, whose slot 0 is null, so a shown value of 0 means no screen has
     * been shown yet.
     */
    public static final int MENU = 1;
    public static final int SOLITAIRE = 2;
    public static final int CHECKERS = 3;

    /** While the game is paused the world updates only when this is set. */
    public boolean needsUpdate;

    private GameView view;
    private GameMenu menu;
    private SolitaireGame solitaire;
    private CheckersGame checkers;
    private GameScreen[] screens;
    private int shown;

    public World(GameView view, GameMIDlet midlet, int w, int h) {
        this.view = view;
        Display.width = w;
        Display.height = h;
        Display.centerX = w / 2;
        Display.setViewport(w, h);
        Display.screen = new Display();
        // The piles fan out down to the top of the stock.
        CardPile.screenHeight = h - 34;
        GameConfig.texts = loadTexts("/texts.txt");
        GameConfig.font = GameConfig.fontDefault;
        solitaire = new SolitaireGame();
        checkers = new CheckersGame(this);
        menu = new GameMenu(view, solitaire, checkers);
        // The order matches the ids, with null at 0, so screens[shown] picks the shown screen.
        screens = new GameScreen[] {null, menu, solitaire, checkers};
    }

    /** Lines "id=text"; "\n" in a text breaks the line. */
    private static String[] loadTexts(String path) {
        // Text ids must be below 200, or the store throws ArrayIndexOutOfBoundsException; ids
        // missing from the file stay null.
        String[] texts = new String[200];
        StringBuffer content = new StringBuffer();
        try {
            Reader reader = new InputStreamReader(World.class.getResourceAsStream(path), "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                content.append((char) c);
            }
            reader.close();
        } catch (IOException e) {
            GameUtil.log("Texts not read: " + e);
        }
        // On a read error the text read so far is still parsed.
        String[] lines = GameUtil.split(content.toString(), "\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // eq > 0 skips lines with no '=' and lines that begin with it; a non-numeric id throws
            // NumberFormatException, which is not caught. A line "59=A\nB" stores A, a line break,
            // then B under 59.
            if (eq > 0) {
                texts[Integer.parseInt(lines[i].substring(0, eq).trim())] =
                    GameUtil.replace(lines[i].substring(eq + 1).trim(), "\\n", "\n");
            }
        }
        return texts;
    }

    public void start() {
        view.loadData();
        // Nothing is inited here: the next update sees currentScreen differ from shown and inits
        // the menu.
        GameConfig.currentScreen = MENU;
    }

    public void update() {
        if (GameConfig.currentScreen != shown) {
            // Saves only on the way from a game back to the menu, not on the first show (shown is
            // 0) and not when switching between games.
            if (shown > MENU && GameConfig.currentScreen == MENU) {
                view.saveData();
            }
            shown = GameConfig.currentScreen;
            screens[shown].init();
        }
        screens[shown].update();
    }

    public void draw(Graphics g) {
        // Before the first update has chosen a screen, nothing is drawn.
        if (shown > 0) {
            screens[shown].paint(g);
        }
    }

    /** The action of a key: 1 to 5 for the directions and fire, else the key code. */
    public int handleKey(int keyCode, int gameAction) {
        switch (gameAction) {
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.UP:
                return 3;
            case Canvas.DOWN:
                return 4;
            case Canvas.FIRE:
                return 5;
            default:
                return keyCode;
        }
    }

    /**
     * Actions that arrive before the first update are dropped.
     */
    public void onAction(int action) {
        if (shown > 0) {
            // The phone's menu key goes back to the menu.
            screens[shown].handleKey(action == 30 ? 10 : action);
        }
    }

    public void pointerDown(int x, int y) {
        if (shown == SOLITAIRE) {
            solitaire.pointerDown(x, y);
        } else if (shown == CHECKERS) {
            checkers.pointerDown(x, y);
        } else if (shown == MENU) {
            menu.pointerDown(x, y);
        }
    }

    /**
     * Only the games get pointer-up; the menu takes pointer-down alone.
     */
    public void pointerUp(int x, int y) {
        if (shown == SOLITAIRE) {
            solitaire.pointerUp(x, y);
        } else if (shown == CHECKERS) {
            checkers.pointerUp(x, y);
        }
    }

    public boolean canPause() {
        return true;
    }

    public void pauseWorld() {
        view.saveData();
    }

    public void resumeWorld() {
        solitaire.resetTimer();
    }

    /** The save slots, then the progress of each level. */
    public void load(DataInputStream dis) throws IOException {
        // Each slot is an int length and then that many bytes; -1 marks an empty slot, which stays
        // null. The slot count comes from the current table, so the stream must hold exactly that
        // many.
        byte[][] saveData = new byte[GameConfig.saveData.length][];
        for (int i = 0; i < saveData.length; i++) {
            int length = dis.readInt();
            if (length >= 0) {
                saveData[i] = new byte[length];
                dis.readFully(saveData[i]);
            }
        }
        // The progress is read row by row with the current table's sizes, in the order save writes
        // it.
        int[][] levels = new int[Progress.levels.length][Progress.levels[0].length];
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < levels[i].length; j++) {
                levels[i][j] = dis.readInt();
            }
        }
        // Both tables are replaced only after the whole stream has been read, so an IOException
        // partway leaves the old ones in place.
        GameConfig.saveData = saveData;
        Progress.levels = levels;
    }

    public void save(DataOutputStream dos) throws IOException {
        for (int i = 0; i < GameConfig.saveData.length; i++) {
            byte[] data = GameConfig.saveData[i];
            // A null slot is written as length -1, which load reads back as null.
            dos.writeInt(data == null ? -1 : data.length);
            if (data != null) {
                dos.write(data);
            }
        }
        for (int i = 0; i < Progress.levels.length; i++) {
            for (int j = 0; j < Progress.levels[i].length; j++) {
                dos.writeInt(Progress.levels[i][j]);
            }
        }
    }

    public void reset() {
        // Eight empty slots and a 15 by 3 progress table of zeros.
        GameConfig.saveData = new byte[8][];
        Progress.levels = new int[15][3];
    }
}
