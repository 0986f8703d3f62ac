/*
 * Keeps settings and state the program shares as static fields with no methods, so any class reads
 * and writes them directly. The menu writes the mode flags, level, difficulty and target screen
 * here before a game runs. Saved games sit in saveData by slot, with null for an empty slot. It
 * also holds the loaded fonts, images and texts, the language tables and fixed soft-key sets.
 */
import javax.microedition.lcdui.Image;

/**
 * Settings and state shared by the canvas, the world and the screens.
 */
public class GameConfig {

    // ---- Canvas and properties ----
    public static int fps = 15;
    public static String versionString;
    public static boolean showVersion;
    public static String debugText;
    public static boolean debugMode;
    public static String defaultLanguage;
    /**
     * Each turn-upright message in languageStrings sits at the same index as its code here.
     */
    public static final String[] languageCodes = {"en", "fr", "it", "de", "es", "pt"};
    // The message shown while the phone is held the wrong way round.
    public static final String[] languageStrings = {
        "Please turn your phone upright to play.",
        "Veuillez tourner votre t\u00e9l\u00e9phone \u00e0 la verticale pour jouer.",
        "Gira il telefono in verticale per giocare.",
        "Bitte halte dein Telefon zum Spielen aufrecht.",
        "Gira el tel\u00e9fono en vertical para jugar.",
        "Vire o telefone na vertical para jogar."};
    public static int[] languageIndices;
    public static int languageIndex;
    public static boolean enabled;
    public static int operatorMode;
    public static String[] operatorMenu;
    public static String operatorUrl;
    public static String[] operatorPrompt;
    public static String[] operatorMessage;
    public static String operatorLogo;
    public static byte[] operatorData;

    // ---- Fonts ----
    public static FontLoader fontDefault;
    public static FontLoader whiteColor;
    public static FontLoader textColor;
    public static FontLoader smallFont;
    public static FontLoader font;

    // ---- Game loop ----
    public static boolean renderEnabled = true;
    public static boolean yieldWhenFast;
    public static int frameCount;

    /** Texts by id, from /texts.txt. */
    public static String[] texts;

    // ---- Screens and modes ----
    public static int currentScreen;
    public static int previousScreen;
    public static boolean gameSuspended;
    public static boolean questMode;
    public static boolean tutorialMode;
    public static boolean resumeGame;
    /**
     * The row, from 0, that the menu chose in a quest or campaign level list.
     */
    public static int gameLevel;
    /**
     * The row picked from the three-entry difficulty list, 0 to 2.
     */
    public static byte difficulty;
    public static byte savedMenuSelection;
    public static byte savedStartSide;

    /** Saved games: Checkers 0 (one player), 1 (two players), 6 (campaign); Solitaire 4, 7 (quest). */
    public static int saveSlot;
    /**
     * The menu treats a non-null slot as a game to resume: 4 and 7 for Solitaire, 0, 1 and 6 for
     * Checkers.
     */
    public static byte[][] saveData = new byte[8][];

    public static int soundVolume = 50;
    public static int pendingSound;

    // ---- Unlock message shown by the menu ----
    public static boolean newUnlock;
    public static String unlockMessage;
    public static int menuIndex;

    // ---- Art ----
    public static Image backgroundImage;
    public static Image tableImage;
    public static Image fontImage;
    /**
     * Fifteen entries cycling through three files; the menu loads index 0.
     */
    public static final String[] backgroundFiles = {
        "Background1.png", "Background2.png", "Background3.png", "Background1.png", "Background2.png",
        "Background3.png", "Background1.png", "Background2.png", "Background3.png", "Background1.png",
        "Background2.png", "Background3.png", "Background1.png", "Background2.png", "Background3.png"};
    public static final int[] characterIds = {1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5};
    public static String timeText;

    // ---- Soft-key sets: { leftTextId, leftAction, rightTextId, rightAction }, -1 for none ----
    public static final int[] softKeysNone = {};
    /**
     * GameMenu reads right action 58 as select and left action 10 as back, and maps action 12 to 5
     * while its popup is open.
     */
    public static final int[] softKeysGame = {14, 10, -1, -1};
    public static final int[] softKeysUndo = {14, 10, 15, 57};
    public static final int[] softKeysPopup = {-1, -1, 36, 12};
    public static final int[] softKeysTutorial = {16, 31, -1, -1};
    public static final int[] softKeysSelect = {14, 10, 17, 58};
    public static final int[] softKeysDeselect = {14, 10, 18, 58};
}
