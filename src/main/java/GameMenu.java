/*
 * Runs the main menu as a tree of lists that share one entries array, which open rebuilds whenever
 * the list changes. Keys, and taps turned into key 5, move the selection, confirm it or go back
 * through PARENT. Confirming either opens another list or records the chosen mode, level,
 * difficulty or side in GameConfig and switches the screen through start. Paint lays the rows out
 * again on every call, scrolling so the selection stays in view, and shows the selected level's
 * goal under the level lists.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu: starts the games with the settings they read from GameConfig.
 */
public class GameMenu implements GameScreen {

    /**
     * List ids index PARENT; QUEST and CAMPAIGN fall to open's default branch and list levels
     * instead of text ids.
     */
    private static final int MAIN = 0;
    private static final int SOLITAIRE = 1;
    private static final int DIFFICULTY = 2;
    private static final int QUEST = 3;
    private static final int CHECKERS = 4;
    private static final int CHECKERS_DIFFICULTY = 5;
    private static final int START_SIDE = 6;
    private static final int CAMPAIGN = 7;
    /** The list that back (10) returns to, per list. */
    private static final int[] PARENT = {MAIN, MAIN, SOLITAIRE, SOLITAIRE, MAIN, CHECKERS, CHECKERS_DIFFICULTY, CHECKERS};

    private GameView view;
    private SolitaireGame solitaire;
    private CheckersGame checkers;
    private int list;
    private int selection;
    /** Text ids of the entries shown; a level list holds the level numbers. */
    private int[] entries;
    /**
     * Whether each entry can be chosen; a closed one is drawn in fontDefault and ignored on
     * confirm.
     */
    private boolean[] open;
    /**
     * top, first, visible and lineHeight are rewritten by layout before each paint and each tap.
     */
    private int top;
    private int first;
    private int visible;
    private int lineHeight;
    private Font goalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** A level list's selected level's goal, wrapped, shown under the list. */
    private String[] goal;

    public GameMenu(GameView view, SolitaireGame solitaire, CheckersGame checkers) {
        this.view = view;
        this.solitaire = solitaire;
        this.checkers = checkers;
    }

    public void init() {
        // The games paint the background before they load their own.
        GameConfig.backgroundImage = GameUtil.loadImage("/" + GameConfig.backgroundFiles[0]);
        Popups.instance.active = false;
        Hud.setSoftKeys(GameConfig.softKeysSelect);
        if (GameConfig.newUnlock) {
            GameConfig.newUnlock = false;
            // The selection is restored after open, because open resets it to 0.
            open(GameConfig.previousScreen == World.CHECKERS ? CHECKERS : SOLITAIRE);
            selection = GameConfig.menuIndex;
            Hud.setSoftKeys(GameConfig.softKeysPopup);
            Popups.instance.show(GameConfig.unlockMessage);
        } else {
            open(MAIN);
        }
    }

    private void open(int newList) {
        list = newList;
        selection = 0;
        switch (list) {
            case MAIN:
                // Entry 19, which returns to previousScreen, is offered only while a game is
                // suspended.
                entries = GameConfig.gameSuspended ? new int[] {19, 20, 21, 16} : new int[] {20, 21, 16};
                break;
            case SOLITAIRE:
                entries = new int[] {22, 25, 26, 27};
                break;
            case DIFFICULTY:
            case CHECKERS_DIFFICULTY:
                entries = new int[] {11, 12, 13};
                break;
            case CHECKERS:
                entries = new int[] {28, 29, 30, 31, 32};
                break;
            case START_SIDE:
                entries = new int[] {23, 24};
                break;
            default:
                entries = new int[Progress.levels.length];
                break;
        }
        open = new boolean[entries.length];
        for (int i = 0; i < entries.length; i++) {
            open[i] = true;
            if (list == QUEST || list == CAMPAIGN) {
                // Level rows hold their own index. Level i opens when column 2 (quest) or column 0
                // (campaign) of the level before it equals 10, so i = 2 checks Progress.levels[1].
                entries[i] = i;
                // A level opens once the one before it is done.
                open[i] = i == 0 || Progress.levels[i - 1][list == QUEST ? 2 : 0] == 10;
            } else if (entries[i] == 25) {
                // Resume entries open only when their save slot is filled: 25 uses slot 4, 30 uses
                // slot 0 and 32 uses slot 1.
                open[i] = GameConfig.saveData[4] != null;
            } else if (entries[i] == 30 || entries[i] == 32) {
                open[i] = GameConfig.saveData[entries[i] == 30 ? 0 : 1] != null;
            }
        }
    }

    public void update() {
    }

    public void handleKey(int key) {
        if (Popups.instance.active) {
            // The popup takes every key, with action 12 passed on as 5; when its handler returns
            // false, the select soft keys come back.
            if (!Popups.instance.handleKey(key == 12 ? 5 : key)) {
                Hud.setSoftKeys(GameConfig.softKeysSelect);
            }
            return;
        }
        switch (key) {
            case 3:
                // Adding length - 1 steps back with wrap-around, e.g. from 0 of 4 entries to 3.
                selection = (selection + entries.length - 1) % entries.length;
                break;
            case 4:
                selection = (selection + 1) % entries.length;
                break;
            case 5:
            case 58:
                if (open[selection]) {
                    select(entries[selection]);
                }
                break;
            case 10:
                // MAIN is its own parent, so back on the main list just reopens it with the first
                // entry selected.
                open(PARENT[list]);
                break;
            default:
                break;
        }
    }

    private void select(int entry) {
        switch (list) {
            case MAIN:
                if (entry == 19) {
                    GameConfig.currentScreen = GameConfig.previousScreen;
                } else if (entry == 20) {
                    open(SOLITAIRE);
                } else if (entry == 21) {
                    open(CHECKERS);
                } else {
                    // Entry 16, the remaining main entry, saves and stops the view.
                    view.saveData();
                    view.stop();
                }
                break;
            case SOLITAIRE:
                if (entry == 22) {
                    open(DIFFICULTY);
                } else if (entry == 26) {
                    open(QUEST);
                } else {
                    // Only entries 25 and 27 reach here: 25 resumes and 27 starts the tutorial.
                    start(World.SOLITAIRE, false, entry == 25, entry == 27);
                }
                break;
            case DIFFICULTY:
                GameConfig.difficulty = (byte) selection;
                start(World.SOLITAIRE, false, false, false);
                break;
            case QUEST:
                GameConfig.gameLevel = entry;
                // Quest resumes whenever slot 7 holds a save, whichever level is chosen.
                start(World.SOLITAIRE, true, GameConfig.saveData[7] != null, false);
                break;
            case CHECKERS:
                // 0 one player, 1 two players.
                GameConfig.savedMenuSelection = (byte) (entry < 31 ? 0 : 1);
                // The player count is stored above for every entry, so the campaign and difficulty
                // flows carry it: 28 to 30 give 0, and 31 and 32 give 1.
                if (entry == 28) {
                    open(CAMPAIGN);
                } else if (entry == 29) {
                    open(CHECKERS_DIFFICULTY);
                } else {
                    // 30 and 32 resume their saves; 31 starts a new two-player game.
                    start(World.CHECKERS, false, entry == 30 || entry == 32, false);
                }
                break;
            case CHECKERS_DIFFICULTY:
                GameConfig.difficulty = (byte) selection;
                open(START_SIDE);
                break;
            case START_SIDE:
                GameConfig.savedStartSide = (byte) selection;
                start(World.CHECKERS, false, false, false);
                break;
            default:
                GameConfig.gameLevel = entry;
                // Only CAMPAIGN reaches the default; it resumes whenever slot 6 holds a save.
                start(World.CHECKERS, true, GameConfig.saveData[6] != null, false);
                break;
        }
    }

    private void start(int screen, boolean quest, boolean resume, boolean tutorial) {
        // start only writes GameConfig; the menu does no loading itself.
        GameConfig.questMode = quest;
        GameConfig.resumeGame = resume;
        GameConfig.tutorialMode = tutorial;
        GameConfig.gameSuspended = false;
        GameConfig.currentScreen = screen;
    }

    private String label(int i) {
        if (list == QUEST || list == CAMPAIGN) {
            return GameUtil.replace(GameConfig.texts[33], "%1", (entries[i] + 1) + "");
        }
        return GameConfig.texts[entries[i]];
    }

    /** Places the entries: as many as fit above a level's goal, scrolled to keep the selection in view. */
    private void layout() {
        lineHeight = GameConfig.font.height + 4;
        goal = new String[0];
        if (list == QUEST || list == CAMPAIGN) {
            goal = GameUtil.wrapText(goalFont, list == QUEST ? solitaire.makeQuestText(selection, false)
                : checkers.slotLabel(selection), Display.width - 8);
        }
        int bottom = Display.height - Hud.height - goal.length * goalFont.getHeight();
        // Two line heights are kept free; e.g. bottom 200 and lineHeight 20 allow 8 rows.
        visible = Math.min(entries.length, (bottom - 2 * lineHeight) / lineHeight);
        // Centres the selection, clamped to the list ends; with 15 levels, 8 visible and selection
        // 10, first is min(6, 7) = 6.
        first = Math.max(0, Math.min(selection - visible / 2, entries.length - visible));
        top = (bottom - visible * lineHeight) / 2;
    }

    public void paint(Graphics g) {
        Display.screen.fill(g, 0x91A1D0);
        layout();
        for (int i = first; i < first + visible; i++) {
            int y = top + (i - first) * lineHeight;
            String text = label(i);
            // Open entries are white and closed ones fontDefault; the selected row always uses
            // fontDefault on a light box.
            FontLoader f = open[i] ? GameConfig.whiteColor : GameConfig.fontDefault;
            if (i == selection) {
                int w = f.stringWidth(text) + 8;
                GameUtil.drawTextBackground(g, Display.centerX - w / 2, y, w, lineHeight - 2);
                f = GameConfig.fontDefault;
            }
            f.drawString(g, text, Display.centerX, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(goalFont);
        g.setColor(0x000000);
        for (int i = 0; i < goal.length; i++) {
            // Goal lines stack upward so the last one ends just above the HUD.
            g.drawString(goal[i], Display.centerX, Display.height - Hud.height - (goal.length - i) * goalFont.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        }
        if (GameConfig.showVersion) {
            GameConfig.fontDefault.drawString(g, GameUtil.replace(GameConfig.texts[34], "%1", GameConfig.versionString),
                Display.centerX, Display.height - Hud.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        Popups.instance.paint(g);
    }

    /** A tap selects the entry under it, or closes the popup. */
    public void pointerDown(int x, int y) {
        if (Popups.instance.active) {
            handleKey(5);
            return;
        }
        layout();
        int i = first + (y - top) / lineHeight;
        // Division rounds toward zero, so a tap slightly above top would give first without the y
        // >= top check.
        if (y >= top && i < first + visible) {
            selection = i;
            // Going through handleKey keeps a tap from choosing a closed entry.
            handleKey(5);
        }
    }
}
