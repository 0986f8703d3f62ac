/*
 * Runs one solitaire table of seven piles, a stock that deals one card onto each pile, and a
 * foundation that takes finished king-to-ace runs of one suit. update() drives a state machine
 * covering loading, deal delay, instructions, play, finish delay, result, final keys and a
 * scripted tutorial. Transitions are requested with setNextState and applied by setState at the
 * end of each tick; handleKey routes input to the current state and paint draws it. Play works on
 * shared fields: the piles, a cursor (selectedPile, selectedCard, stockSelected), a carried run in
 * dragPile, and an undo history of byte-encoded moves. Quest levels add a time limit, a preset
 * layout or an undo budget, and a game can be saved to a slot and restored on re-entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Solitaire game screen - handles level setup, demo playback, and rendering
public final class SolitaireCanvas implements GameScreen {
    // Tutorial scripted scenarios
    public static final int[] demoMovesA = {3, 3, 3, 3, 3, 3, 4, 2, 4, 0, 4, 2, 4, 2, 4, 3, 4, 0, 2, 4, 3, 3, 4, 3, 4, 2, 4, 2, 2, 0, 1, 3, 0, 0, 0, 4, 2, 4, 0, 0, 0, 0, 4, 3, 4, 0, 0, 0, 0, 0, 4, 3, 4, 3, 4, 2, 2, 2, 2, 2, 4, 3, 3, 3, 4, 3, 3, 4, 2, 2, 4, 3, 4, 0, 2, 4, 3, 3, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 4, 3, 4};
    public static final int[] demoMovesB = {2, 4, 2, 4, 3, 2, 2, 3, 4, 2, 4, 0, 4, 3, 3, 4, 0, 0, 4, 2, 2, 4, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2, 4, 1, 4, 0, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 0, 0, 4, 3, 3, 3, 3, 4, 2, 2, 0, 0, 0, 1, 4, 3, 3, 4, 1, 4, 0, 2, 4, 2, 2, 4, 0, 0, 4, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 2, 0, 0, 0, 4, 3, 3, 3, 3, 4, 1, 4, 2, 2, 0, 3, 4, 2, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 3, 3, 4, 2, 2, 2, 0, 4, 2, 2, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 0, 0, 0, 4, 2, 4, 1, 4, 0, 2, 2, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 3, 4, 2, 2, 4, 3, 3, 4, 0, 0, 0, 4, 2, 2, 4, 2, 0, 0, 1, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 4, 2, 2, 2, 4, 3, 3, 4, 2, 2, 0, 0, 0, 0, 0, 4, 3, 3, 3, 3, 3, 4, 2, 2, 2, 0, 0, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 4, 3, 3, 0, 0, 0, 4, 2, 2, 4, 2, 2, 2, 4, 3, 4, 2, 0, 0, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 4, 2, 2, 2, 4, 3, 4, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 4, 2, 2, 4, 3, 3, 4, 3, 3, 0, 0, 4, 2, 2, 4, 3, 4, 2, 4, 3, 3, 3, 4, 2, 2, 2, 4, 2, 4, 3, 4};
    public static final int[] demoMovesC = {3, 3, 3, 3, 3, 4, 2, 2, 4, 2, 2, 2, 4, 3, 3, 3, 4, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 4, 3, 3, 4};
    public static final int[] demoMovesD = {0, 0, 1, 4, 2, 2, 2, 2, 4};
    public static final int[] demoMovesE = {0, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 0, 4, 3, 3, 3, 4, 0, 0, 4, 3, 4, 0, 0, 0, 4, 2, 4};
    public static final int[] demoMovesF = {1, 4, 4, 4, 4};

    // Script currently played by the tutorial
    public int[] currentMoves;

    /**
     * Tutorial stage, counted up by advanceDemo; the odd stages 5 to 15 play a script, and stage
     * 17 or more leaves the screen.
     */
    public int demoStage;

    // Current screen state
    public int screenState;
    // Pending state set by state logic
    public int nextState;

    // Suit plans for one-, two- and four-suit deals
    public static final int[] dealSuitsOne = {1, 1, 1, 1};
    public static final int[] dealSuitsTwo = {0, 1, 0, 1};
    public static final int[] dealSuitsFour = {2, 3, 0, 1};

    /**
     * Suits in the next deal (1, 2 or 4), chosen by prepareDeal and passed to startLevel when
     * state 5 is entered.
     */
    public static int suitCount = 1;

    // Selection hand cursor artwork
    public Image handImage;
    public Image handSelectedImage;
    public Image handNoImage;

    // Ticks the "not allowed" hand stays visible
    public int flashTicks;

    /**
     * Half a second of ticks: with fps 20 the refused-move hand shows for 10 ticks.
     */
    public static final int flashDuration = GameConfig.fps / 2;

    // Tableau piles
    public CardPile[] piles = new CardPile[7];

    /**
     * Static, so every instance shares one stock; createPiles replaces it on each deal.
     */
    public static CardPile stock;

    /**
     * Receives each completed 13-card run; its size drives the completion message and the undo of
     * foundation moves.
     */
    public CardPile foundation;

    // Cards being moved between piles
    public CardPile dragPile;

    /**
     * -1 means the next timing tick only records the current time and adds nothing to elapsedTime.
     */
    public long lastTick;

    /**
     * Play time in milliseconds, saved and restored with the game.
     */
    public long elapsedTime;

    /**
     * Shared countdown for the deal delay (state 3), the finish delay (state 6) and the tutorial's
     * waits.
     */
    public int waitTicks;

    /**
     * Global tick counter that paces tutorial scripts through a modulo test in playDemoStep.
     */
    public static int tickCount;

    /**
     * Tutorial stock-blink countdown; it is decremented in paintStockBlink, so it only runs down
     * as frames are painted.
     */
    public int blinkTicks;

    /**
     * Index of the next scripted key in currentMoves.
     */
    public int sequenceIndex;

    /**
     * Ticks between scripted keys; 1 plays one key every tick.
     */
    public int sequenceSpeed;

    /**
     * Tableau pile under the cursor, 0 to 6.
     */
    public static int selectedPile;

    /**
     * Card index under the cursor; clampSelection sets it to the top card, or -1 for an empty
     * pile.
     */
    public static int selectedCard;

    public boolean stockSelected;

    public boolean dragging;

    /**
     * Pile the carried run was lifted from; a rejected or undone drop sends the run back here.
     */
    public int dragSourcePile;

    // Recorded moves used for undo
    public MoveHistory pendingMoves;

    /**
     * Set by prepareDeal for a resumed game so that startLevel tries loadGame before dealing.
     */
    public boolean restorePending;

    // Font used for the timer and undo labels
    public FontLoader statusLabel;

    // Moves applied automatically, one per tick
    public MoveHistory queuedMoves;

    /**
     * Set when a time limit runs out; it picks the result text and stops recordWin from marking
     * progress.
     */
    public boolean timedOut;

    // Level setup
    public static final int[] levelModes = {0, 2, 0, 1, 0, 1, 2, 0, 2, 0, 1, 0, 1, 2, 0};

    /**
     * Suits dealt per quest level; questText repeats these counts.
     */
    public static final int[] levelSuitCounts = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4};

    /**
     * Time limit per quest level in seconds; 0 marks a level without a limit.
     */
    public static final int[] levelTimeLimits = {1200, 0, 900, 0, 600, 0, 0, 900, 0, 600, 0, 480, 0, 0, 1200};

    /**
     * Undo budget per quest level, read only for levels of variant 2.
     */
    public static final int[] levelUndoLimits = {0, 10, 0, 0, 0, 0, 10, 0, 5, 0, 0, 0, 0, 0, 0};

    // Preset deals for levels 3, 5, 10 and 12: stock, foundation, then the seven piles
    public static final int[][][] layoutA = {
            {{1, 9, 0}, {1, 6, 0}, {1, 7, 0}},
            {{1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}},
            {}, {},
            {{1, 10, 0}, {1, 0, 0}, {1, 4, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}},
            {{1, 12, 0}, {1, 6, 0}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 2, 1}, {1, 1, 1}},
            {{1, 5, 0}, {1, 9, 0}, {1, 8, 0}, {1, 7, 1}},
            {{1, 12, 1}, {1, 11, 1}},
            {{1, 11, 0}, {1, 10, 1}, {1, 8, 1}}};
    public static final int[][][] layoutB = {
            {{1, 7, 0}, {1, 2, 0}, {1, 12, 0}},
            {{1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}},
            {{1, 10, 1}},
            {{1, 9, 0}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}},
            {{1, 11, 0}, {1, 8, 1}, {1, 3, 1}},
            {{1, 8, 0}, {1, 11, 1}, {1, 0, 1}},
            {{1, 10, 0}, {1, 1, 1}, {1, 0, 1}},
            {{1, 6, 0}, {1, 9, 0}, {1, 1, 0}, {1, 12, 1}},
            {{1, 2, 0}, {1, 7, 0}, {1, 4, 0}, {1, 5, 1}}};
    public static final int[][][] layoutC = {
            {{0, 11, 0}, {1, 10, 0}, {0, 0, 0}, {0, 7, 0}, {1, 6, 0}},
            {{0, 12, 1}, {0, 11, 1}, {0, 10, 1}, {0, 9, 1}, {0, 8, 1}, {0, 7, 1}, {0, 6, 1}, {0, 5, 1}, {0, 4, 1}, {0, 3, 1}, {0, 2, 1}, {0, 1, 1}, {0, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}},
            {{1, 12, 1}, {1, 11, 1}},
            {{1, 5, 1}},
            {{0, 10, 0}, {0, 9, 1}},
            {{0, 2, 0}, {0, 1, 1}, {1, 0, 1}},
            {{0, 3, 0}, {0, 4, 0}, {1, 3, 1}},
            {{1, 2, 0}, {0, 8, 0}, {0, 12, 0}, {1, 1, 0}, {1, 4, 1}},
            {{1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {0, 6, 1}, {0, 5, 1}}};
    public static final int[][][] layoutD = {
            {{1, 12, 0}, {1, 4, 0}, {0, 8, 0}, {0, 7, 0}, {0, 0, 0}},
            {{0, 12, 1}, {0, 11, 1}, {0, 10, 1}, {0, 9, 1}, {0, 8, 1}, {0, 7, 1}, {0, 6, 1}, {0, 5, 1}, {0, 4, 1}, {0, 3, 1}, {0, 2, 1}, {0, 1, 1}, {0, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}},
            {{1, 1, 1}},
            {{0, 6, 1}},
            {{1, 0, 0}, {0, 9, 1}},
            {{1, 6, 0}, {1, 3, 0}, {0, 5, 0}, {1, 2, 1}},
            {{1, 5, 0}, {0, 4, 0}, {0, 1, 0}, {1, 10, 0}, {1, 7, 1}},
            {{1, 9, 0}, {1, 11, 0}, {0, 2, 0}, {1, 8, 0}, {0, 10, 0}, {0, 3, 1}},
            {{0, 12, 1}, {0, 11, 1}}};

    /**
     * Undos still allowed on an undo-limited quest level; it is saved with the game.
     */
    public int undosLeft;

    /**
     * Quest rule of the level: 0 timed, 1 preset layout, 2 limited undos, as picked in
     * setupSpecialMode.
     */
    public int variant;

    /**
     * Whether paintTimer counts down and updateElapsedTime can end the game.
     */
    public boolean hasTimeLimit;

    /**
     * Time limit in milliseconds, compared against elapsedTime.
     */
    public long timeLimit;

    public static final int[] starThresholds = {300, 600, 900, 1200, 1500};

    /**
     * Cleared when the background image is missing or only one pixel high, which suppresses
     * drawing it.
     */
    private boolean hasBackground = true;

    // Enters the screen, either starting a new game or resuming one
    public final void init() {
        // Records the screen being left, then picks the save slot: quest games use slot 7 and free
        // games slot 4, and saveGame, loadGame and recordWin all index that slot.
        GameConfig.previousScreen = GameConfig.currentScreen;
        if (GameConfig.questMode) {
            GameConfig.saveSlot = 7;
        } else {
            GameConfig.saveSlot = 4;
        }
        // A game resumed from the pause path keeps all its state and only refreshes soft keys;
        // otherwise the state machine restarts at state 0.
        if (!GameConfig.gameSuspended) {
            Hud.setSoftKeys(GameConfig.softKeysNone);
            setNextState(0);
            // Forced because screenState and nextState may both already be 0 from an earlier
            // visit, which would otherwise skip state 0's entry work.
            setState(true);
            statusLabel = GameConfig.font;
        } else {
            updateSoftKeys();
        }
    }

    // Build tableau, stock, foundation and drag pile positions
    private void createPiles() {
        // Spreads seven columns across the width with 16 px per column plus an equal gap. With
        // width 240: available 128, gap 16, slack 0, so piles sit at x 0, 32, 64 and so on up to
        // 192.
        int availableWidth = Display.width - 112;
        int gap = availableWidth / 8;
        int slack = Display.width - (112 + gap * 8);
        int xPos = slack / 2;
        for (int i = 0; i < piles.length; i++) {
            piles[i] = new CardPile(xPos, 5, i);
            xPos += gap;
            xPos += 16;
        }
        // The stock sits at the bottom right and the foundation at the bottom left; the negative
        // indexes match the ones pileAt maps back to these piles.
        stock = new CardPile(Display.width - 18, Display.height - 26, -1);
        // The deal origin is set from the new stock position, 24 px above it.
        CardPile.dealY = stock.y - 24;
        foundation = new CardPile(2, Display.height - 26, -2);
        dragPile = new CardPile(0, 0, -3);
    }

    // Resets play state and deals; a zero seed picks a new random one
    private void startLevel(int suits, long randSeed) {
        // A zero seed means a new random deal, and only that case lets dealCards apply quest
        // rules.
        boolean newDeal = randSeed == 0L;
        flashTicks = 0;
        selectedPile = 0;
        stockSelected = false;
        lastTick = -1L;
        elapsedTime = 0L;
        selectedPile = 0;
        queuedMoves = new MoveHistory();
        timedOut = false;
        hasTimeLimit = false;
        timeLimit = 0L;
        dragging = false;
        // A fixed seed, as the tutorial passes, reproduces the same shuffle each time.
        if (randSeed != 0L) {
            GameUtil.setSeed(randSeed);
        } else {
            GameUtil.setSeed(GameUtil.randomSeed());
        }
        // createPiles replaces every pile object, dropping all old cards, so it must run before
        // loading or dealing fills them.
        createPiles();
        pendingMoves = new MoveHistory();
        // A resumed game is restored from its save slot; if nothing is saved or reading fails, a
        // fresh deal with the given suits follows.
        if (restorePending) {
            if (!loadGame()) {
                dealCards(suits, newDeal);
            }
            restorePending = false;
        } else {
            dealCards(suits, newDeal);
        }
        // A zero step keeps the current pile and puts the cursor on its top card, which replaces
        // any selectedCard that loadGame restored.
        moveSelection(0);
    }

    // Loads the preset deal of the current level, if it has one
    private void applyLayout() {
        switch (GameConfig.gameLevel) {
        case 3:
            loadLayout(layoutA);
            break;
        case 5:
            loadLayout(layoutB);
            break;
        case 10:
            loadLayout(layoutC);
            break;
        case 12:
            loadLayout(layoutD);
            break;
        default:
            break;
        }
    }

    // Sets the level's time limit in milliseconds
    private void startTimer() {
        // Converts seconds to milliseconds. Level 2 gives 900 s, so 900000 ms; level 1 has 0 and
        // ends up untimed.
        hasTimeLimit = true;
        int lvl = GameConfig.gameLevel;
        if (lvl >= 0 && lvl < levelTimeLimits.length) {
            timeLimit = levelTimeLimits[lvl];
            if (timeLimit <= 0L) {
                timeLimit = 0L;
                hasTimeLimit = false;
                return;
            }
        } else {
            // A level beyond the table is timed at 600 s.
            timeLimit = 600L;
        }
        timeLimit *= 1000L;
    }

    // Clears the piles and deals a fresh deck
    private void dealCards(int suits, boolean newDeal) {
        // Both branches deal the same way; only a new quest deal outside the tutorial gets the
        // level's special rule, applied after the deal so that a preset layout replaces the dealt
        // cards.
        for (int i = 0; i < piles.length; i++) {
            piles[i].clear();
        }
        dealDeck(suits);
        if (newDeal) {
            dealPiles();
            if (screenState != 8 && GameConfig.questMode) {
                setupSpecialMode();
            }
        } else {
            dealPiles();
        }
    }

    private void setupSpecialMode() {
        // Levels beyond the mode table fall back to variant 0, the timed rule.
        if (GameConfig.gameLevel >= levelModes.length) {
            variant = 0;
        } else {
            variant = levelModes[GameConfig.gameLevel];
        }
        switch (variant) {
            case 0:
                startTimer();
                return;
            case 1:
                applyLayout();
                return;
            case 2:
                // The budget comes from levelUndoLimits; levels 1 and 6 get 10 and level 8 gets 5.
                undosLeft = levelUndoLimits[GameConfig.gameLevel];
                break;
            default:
                break;
        }
    }

    // Initial tableau layout
    private void dealPiles() {
        // Pile i receives i + 1 cards, 28 in all, which leaves 24 of the 52 cards in the stock for
        // later deals.
        for (int i = 0; i < piles.length; i++) {
            stock.moveCards(piles[i], i + 1, 0);
        }
        piles[0].flipTopCard();
        for (int i = 0; i < piles.length; i++) {
            piles[i].flipTopCard();
        }
    }

    // Fills the stock with one 13-card run per suit entry of the plan
    private void dealDeck(int suits) {
        // Builds the deck from the four-entry suit plan: each entry adds ranks 0 to 12 of its
        // suit, so every plan yields 52 cards. The one-suit plan uses suit 1 four times; the
        // two-suit plan uses suits 0 and 1 twice each.
        stock.clear();
        foundation.clear();
        Vector runSuits = new Vector();
        int[] suitPlan;
        switch (suits) {
        case 2:
            suitPlan = dealSuitsTwo;
            break;
        case 4:
            suitPlan = dealSuitsFour;
            break;
        default:
            suitPlan = dealSuitsOne;
            break;
        }
        for (int i = 0; i < suitPlan.length; i++) {
            // These placeholder cards only carry a suit into the loop below.
            runSuits.addElement(new Card(0, suitPlan[i]));
        }
        for (int r = 0; r < runSuits.size(); r++) {
            Card suitCard = (Card) runSuits.elementAt(r);
            for (int rank = 0; rank < 13; rank++) {
                stock.addCard(new Card(rank, suitCard.suit));
            }
        }
        stock.shuffle(10);
    }

    // Clears then paints the current visual state
    public final void paint(Graphics g) {
        // Every frame is filled first; states 0 to 2 show the loading display, states 5, 6 and 9
        // the plain table, and 7 the table under the result popup.
        Display.screen.fill(g, 9544144);
        switch (screenState) {
            case 0:
            case 1:
            case 2:
                paintBackground(g);
                Display.screen.paintLoading(g);
                return;
            case 3:
                paintIntro(g);
                return;
            case 4:
                paintInstructions(g);
                return;
            case 5:
            case 6:
                paintTable(g);
                return;
            case 7:
                paintResult(g);
                return;
            case 8:
                paintDemo(g);
                return;
            case 9:
                paintTable(g);
                break;
            default:
                break;
        }
    }

    // Background alone while the deal delay runs
    private void paintIntro(Graphics g) {
        paintBackground(g);
    }

    // Blink the stock while the tutorial points at it
    private void paintStockBlink(Graphics g) {
        if (blinkTicks > 0) {
            blinkTicks--;
            // Blinks only during the first half of the 4-unit countdown, hidden for part of each
            // half-unit cycle. With fps 20: period 10, hidden at remainders 6 to 9.
            // fps must be at least 2 for a nonzero modulus.
            if (blinkTicks > GameConfig.fps * 2) {
                if (blinkTicks % (GameConfig.fps / 2) > GameConfig.fps / 4) {
                    return;
                }
            }
        }
        stock.paintDeck(g);
    }

    // Tutorial board, piles, and prompt layer
    private void paintDemo(Graphics g) {
        // The tutorial board draws the stock through the blink helper rather than directly.
        if (hasBackground) {
            g.drawImage(GameConfig.backgroundImage, Display.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < piles.length; i++) {
            piles[i].paint(g);
        }
        paintStockBlink(g);
        foundation.paintFinished(g);
        // The hand cursor is shown only in the stages that play a scripted key sequence, so the
        // viewer sees where each scripted key lands.
        switch (demoStage) {
        default:
            break;
        case 5:
        case 7:
        case 9:
        case 11:
        case 13:
        case 15:
            paintSelection(g);
        }
        Popups.instance.paint(g);
    }

    private void paintBackground(Graphics g) {
        if (hasBackground) {
            g.drawImage(GameConfig.backgroundImage, Display.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintInstructions(Graphics g) {
        paintBackground(g);
        Popups.instance.paint(g);
    }

    private void paintResult(Graphics g) {
        paintTable(g);
        Popups.instance.paint(g);
    }

    // Shared tableau and selection rendering
    private void paintTable(Graphics g) {
        paintBackground(g);
        paintTimer(g);
        for (int i = 0; i < piles.length; i++) {
            piles[i].paint(g);
        }
        stock.paintDeck(g);
        foundation.paintFinished(g);
        paintSelection(g);
        if (Popups.instance.active) {
            Popups.instance.paint(g);
        }
    }

    // Elapsed time or remaining time of a timed level
    private void paintTimer(Graphics g) {
        String text;
        if (hasTimeLimit) {
            // A countdown shows the time left, stopping at zero once the limit has passed;
            // otherwise elapsed time counts up.
            long left = timeLimit - elapsedTime;
            if (left < 0L) {
                left = 0L;
            }
            text = GameUtil.formatTime(left);
        } else {
            text = GameUtil.formatTime(elapsedTime);
        }
        // The label is padded with spaces and also stored in GameConfig.timeText.
        String label = " " + text + " ";
        GameConfig.timeText = label;
        int h = statusLabel.height;
        int w = statusLabel.stringWidth(label);
        int boxTop = Display.height - 2 - 12;
        int boxLeft = Display.centerX - w / 2;
        boxTop -= statusLabel.height / 2;
        GameUtil.drawTextBackground(g, boxLeft, boxTop, w, h);
        statusLabel.drawString(g, label, boxLeft, boxTop, Graphics.TOP | Graphics.LEFT);
        // Only undo-limited quest levels show the remaining-undo box, stacked above the timer.
        if (GameConfig.questMode && variant == 2) {
            paintUndosLeft(g, boxTop);
        }
    }

    // Remaining undo counter
    private void paintUndosLeft(Graphics g, int baseY) {
        // Text 148 holds a %1 placeholder that receives the remaining undo count.
        String label = " " + GameConfig.texts[148] + " ";
        label = GameUtil.replace(label, "%1", "" + undosLeft);
        int h = statusLabel.height;
        int w = statusLabel.stringWidth(label);
        // The undo box sits 24 px above the timer box.
        int boxTop = baseY - 24;
        int boxLeft = Display.centerX - w / 2;
        GameUtil.drawTextBackground(g, boxLeft, boxTop, w, h);
        statusLabel.drawString(g, label, boxLeft, boxTop, Graphics.TOP | Graphics.LEFT);
    }

    // Stock cursor
    private void paintStockSelection(Graphics g) {
        Display.resetClip(g);
        int handX = stock.x;
        int handY = stock.y;
        // The hand moves 4 px left for every full 7 cards in the stock: with 24 cards, 24 / 7 = 3,
        // so handX = x - 12 + 8 = x - 4.
        int stackHeight = stock.cards.size() / 7;
        handX -= 4 * stackHeight;
        handX += 8;
        handY += 12;
        Image handArt;
        if (flashTicks > 0) {
            handArt = handNoImage;
        } else {
            handArt = handImage;
        }
        // Keeps the whole hand image above the bottom edge of the screen.
        if (handY > Display.height - handArt.getHeight()) {
            handY = Display.height - handArt.getHeight();
        }
        g.drawImage(handArt, handX, handY, Graphics.TOP | Graphics.LEFT);
    }

    private boolean hasQueuedMoves() {
        if (queuedMoves == null) {
            return false;
        }
        if (queuedMoves.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    // Pile and card cursor
    private void paintSelection(Graphics g) {
        // No cursor in the finish-delay, result and final states, or while automatic moves are
        // being applied.
        if (screenState == 6 || screenState == 7 || hasQueuedMoves() || screenState == 9) {
            return;
        }
        if (stockSelected) {
            paintStockSelection(g);
            return;
        }
        CardPile selectedPileCards = piles[selectedPile];
        int handX = selectedPileCards.x + 8;
        // The hand points 2 px below a covered card's top edge, or 12 px into the top card, which
        // has its whole face showing.
        int handY = selectedPileCards.cardY(selectedCard);
        if (selectedCard < piles[selectedPile].cards.size() - 1) {
            handY += 2;
        } else {
            handY += 12;
        }
        Image handArt;
        if (dragging) {
            // While carrying, the hand shows whether a drop here would be accepted; the source
            // pile and the tutorial always show the accepting hand.
            if (canAcceptRun(dragPile, selectedPileCards) || screenState == 8 || selectedPile == dragSourcePile) {
                handArt = handSelectedImage;
            } else {
                handArt = handNoImage;
            }
            // The carried run follows the cursor and is painted before the hand so that the hand
            // stays on top.
            dragPile.x = selectedPileCards.x;
            dragPile.y = handY - 2;
            dragPile.paint(g);
        } else if (flashTicks > 0) {
            handArt = handNoImage;
        } else {
            handArt = handImage;
        }
        Display.resetClip(g);
        g.drawImage(handArt, handX, handY, Graphics.TOP | Graphics.LEFT);
    }

    // Routes a key to the handler of the current screen
    public final void handleKey(int key) {
        // Input, including the pause key, is ignored while automatic moves are pending.
        if (hasQueuedMoves()) {
            return;
        }
        // Key 10 takes the pause path from every state.
        if (key == 10) {
            openPauseMenu();
            return;
        }
        if (screenState == 4) {
            forwardInstructionsKey(key);
        } else if (screenState == 7) {
            forwardResultKey(key);
        } else if (screenState == 9) {
            handleFinishKey(key);
        } else if (screenState == 8) {
            handleDemoKey(key);
        } else if (Popups.instance.active) {
            Popups.instance.handleKey(key);
        } else if (screenState == 5) {
            handleGameKey(key);
        }
    }

    private static void forwardInstructionsKey(int key) {
        // Key 12 is passed on to the popup as key 5.
        if (key == 12) {
            key = 5;
        }
        Popups.instance.handleKey(key);
    }

    private static void forwardResultKey(int key) {
        if (key == 12) {
            key = 5;
        }
        Popups.instance.handleKey(key);
    }

    // Keys while playing
    private void handleGameKey(int key) {
        switch (key) {
            case 1:
                // Keys 1 and 2 step between piles and are ignored while the stock is selected.
                if (stockSelected) break;
                moveSelection(-1);
                break;
            case 2:
                if (stockSelected) break;
                moveSelection(1);
                break;
            case 3:
                if (dragging) break;
                // Stepping up from the stock returns the cursor to the top card of the current
                // pile.
                if (stockSelected) {
                    stockSelected = false;
                    clampSelection();
                } else {
                    if (selectedCard > 0) {
                        // The cursor may only climb onto a card that starts a descending face-up
                        // run down to the pile's top; otherwise the refusal hand flashes. The
                        // tutorial skips this check.
                        if (canMoveBack() || screenState == 8) {
                            selectedCard--;
                        } else {
                            flashTicks = flashDuration;
                        }
                    }
                }
                break;
            case 4:
                if (dragging) break;
                if (stockSelected) break;
                // Below the top card the cursor goes to the stock, but only while it still holds
                // cards.
                if (selectedCard < piles[selectedPile].cards.size() - 1) {
                    selectedCard++;
                } else if (stock.size() > 0) {
                    stockSelected = true;
                } else {
                    flashTicks = flashDuration;
                }
                break;
            case 5:
                // Key 5 deals, drops or picks up, depending on the cursor and drag state.
                handleSelect(false);
                break;
            case 27:
                // Key 27 builds a text dump of the board.
                dumpSavedGame();
                break;
            case 57:
                // Each press spends one undo even when there is nothing to undo. At zero the press
                // only re-clamps the cursor.
                if (GameConfig.questMode && variant == 2) {
                    // Each press spends one undo even when there is nothing to undo. At zero the
                    // press only re-clamps the cursor.
                    undosLeft--;
                    if (undosLeft < 0) {
                        undosLeft = 0;
                        clampSelection();
                    } else {
                        undo();
                        clampSelection();
                    }
                } else {
                    undo();
                    clampSelection();
                }
                break;
            default:
                break;
        }
        updateSoftKeys();
    }

    // Whether undo is currently possible
    private boolean hasMovesLeft() {
        // Undo is offered while history exists or a run is carried, unless an undo-limited quest
        // level has used its whole budget.
        if (GameConfig.questMode && variant == 2 && undosLeft <= 0) {
            return false;
        }
        if (pendingMoves.size() > 0 || dragging) {
            return true;
        } else {
            return false;
        }
    }

    // Refresh visible soft-key labels
    private void updateSoftKeys() {
        if (screenState == 8) {
            Hud.setSoftKeys(GameConfig.softKeysTutorial);
            return;
        }
        if (hasMovesLeft()) {
            Hud.setSoftKeys(GameConfig.softKeysUndo);
        } else {
            Hud.setSoftKeys(GameConfig.softKeysGame);
        }
    }

    // Keys during the tutorial
    private void handleDemoKey(int key) {
        // Key 31 leaves the tutorial at once.
        if (key == 31) {
            exitToMenu();
        } else if (demoStage == 7 && key == 5) {
            sequenceSpeed = 1;
        } else {
            // Key 5 cuts the post-script pause short, but only once the script has finished.
            if (key == 5 && waitTicks > 0 && (currentMoves == null || sequenceIndex >= currentMoves.length)) {
                waitTicks = 0;
            }
            // A key that the popup does not consume closes the prompt stage and starts the next
            // one.
            if (Popups.instance.active) {
                boolean consumed = Popups.instance.handleKey(key);
                if (!consumed) {
                    advanceDemo();
                }
            }
        }
    }

    // Moves the cursor to another pile, wrapping outside the tutorial
    private void moveSelection(int direction) {
        // Outside the tutorial the cursor wraps: moving right from pile 6 lands on pile 0. In the
        // tutorial it stops at the ends.
        selectedPile += direction;
        if (selectedPile < 0) {
            if (screenState == 8) {
                selectedPile = 0;
            } else {
                selectedPile = piles.length - 1;
            }
        } else if (selectedPile >= piles.length) {
            if (screenState == 8) {
                selectedPile = piles.length - 1;
            } else {
                selectedPile = 0;
            }
        }
        clampSelection();
    }

    // Fix selection after drag, stock, or pile change
    private void clampSelection() {
        // The cursor always lands on the top card; an empty pile gives -1. Stock selection is
        // dropped once the stock is empty.
        selectedCard = piles[selectedPile].cards.size() - 1;
        if (stockSelected) {
            if (stock.size() == 0) {
                stockSelected = false;
            }
        }
    }

    private void showError() {
        // Flashes the refusal hand and shows message 150.
        flashTicks = flashDuration;
        Popups.instance.show(GameConfig.texts[150]);
    }

    // Deals from the stock, drops a carried run, or picks up a run
    private void handleSelect(boolean force) {
        if (stockSelected) {
            // Dealing is refused while any pile is empty; the error popup appears instead.
            if (allPilesNonEmpty()) {
                dealStockToPiles();
                // After the last deal empties the stock, the cursor returns to the current pile.
                if (stock.size() == 0) {
                    stockSelected = false;
                    clampSelection();
                }
                return;
            }
            showError();
            return;
        }
        // Dropping back on the source pile is forced, so it is not recorded as a move.
        if (selectedPile == dragSourcePile) {
            force = true;
        }
        CardPile target = piles[selectedPile];
        if (dragging) {
            // A pile that cannot take the run sends it back to its source pile, also without a
            // record.
            if (!canAcceptRun(dragPile, target)) {
                target = piles[dragSourcePile];
            } else if (!force) {
                // This is recorded before the cards move. checkFinishedPile and revealTopCards push
                // their entries after it, so undo pops them in reverse order.
                addMove(dragSourcePile, dragPile.cards.size(), selectedPile);
            }
            dragPile.moveCards(target, dragPile.cards.size(), 0);
            dragging = false;
            // Only the pile under the cursor is checked for a completed run, and any face-down top
            // cards are then turned and recorded for undo.
            checkFinishedPile(selectedPile);
            clampSelection();
            revealTopCards();
            return;
        }
        // Reveals face-down tops before picking up; after that, an empty pile, a face-down card or
        // a broken run under the cursor does nothing.
        revealTopCards();
        if (target.cards.size() == 0) {
            return;
        }
        Card card = (Card) target.cards.elementAt(selectedCard);
        if (!card.faceUp) {
            return;
        }
        if (!isValidRun(target, selectedCard, false)) {
            return;
        }
        dragPile.clear();
        // The run is everything from the cursor card to the top: with 5 cards and selectedCard 2,
        // 3 cards move into dragPile.
        int count = target.cards.size() - selectedCard;
        target.moveCards(dragPile, count, 0);
        dragSourcePile = selectedPile;
        dragging = true;
        clampSelection();
    }

    // Whether the cursor may move up onto the previous card
    private boolean canMoveBack() {
        // Index 0 has no card above it to check.
        if (selectedCard == 0) {
            return true;
        }
        CardPile pile = piles[selectedPile];
        int index = selectedCard - 1;
        Card card = (Card) pile.cards.elementAt(index);
        if (!card.faceUp) {
            return false;
        }
        // Suits may differ; only the descending order and face-up state of the rest of the pile
        // count.
        if (!isValidRun(pile, index, false)) {
            return false;
        }
        return true;
    }

    // Reveal top card from each pile
    private void revealTopCards() {
        int i;
        Card top;
        // Each card turned here gets its own history entry, so undo can turn it face down again.
        for (i = 0; i < piles.length; i++) {
            top = piles[i].topCard();
            if (top != null && top.faceUp == false) {
                top.faceUp = true;
                addFlipMove(i);
            }
        }
    }

    // Per-frame update
    public final void update() {
        // Static, so the count continues across screen visits.
        tickCount++;
        // The refusal-hand countdown is held while a popup is open.
        if (!Popups.instance.active && flashTicks > 0) {
            flashTicks--;
        }

        switch (screenState) {
            case 3:
                tickDealDelay();
                break;
            case 4:
                tickAwaitInstructions();
                break;
            case 5:
                tickPlaying();
                break;
            case 6:
                tickFinishDelay();
                break;
            case 7:
                tickAwaitDismiss();
                break;
            case 8:
                tickDemo();
                break;
            default:
                break;
        }
        // Applies any state requested during this tick, so the new state's entry work runs before
        // the next paint.
        setState(false);
    }

    private void tickDealDelay() {
        // Counts the deal delay down to zero, then requests the instructions state; a zero wait
        // moves on at once.
        if (waitTicks > 0) {
            waitTicks--;
        }
        if (waitTicks == 0) {
            setNextState(4);
        }
    }

    private void tickFinishDelay() {
        // Same countdown pattern as the deal delay, leading to the result state.
        if (waitTicks > 0) {
            waitTicks--;
        }
        if (waitTicks == 0) {
            setNextState(7);
        }
    }

    private void tickAwaitInstructions() {
        // Waits until the popup has both gone inactive and reports itself closed before play
        // starts.
        if (Popups.instance.active) {
            return;
        }
        if (!Popups.instance.isClosed()) {
            return;
        }
        setNextState(5);
    }

    private void tickAwaitDismiss() {
        // Same wait as before play, leading to the final-keys state.
        if (Popups.instance.active) {
            return;
        }
        if (!Popups.instance.isClosed()) {
            return;
        }
        setNextState(9);
    }

    // Drops the saved game, records the level as won and leaves the screen
    private void recordWin() {
        // The save slot is always emptied. This method is also the exit after a timed-out level,
        // where it skips the progress update.
        GameConfig.saveData[GameConfig.saveSlot] = null;
        if (!timedOut && GameConfig.questMode) {
            // The first completion of a level sets the unlock flag, message 61 and menu index 2;
            // later completions only rewrite the same mark.
            if (Progress.levels[GameConfig.gameLevel][2] != 10) {
                GameConfig.newUnlock = true;
                GameConfig.unlockMessage = GameConfig.texts[61];
                GameConfig.menuIndex = 2;
            }
            Progress.levels[GameConfig.gameLevel][2] = 10;
        }
        // Image references are dropped before returning to the menu, and gameSuspended is cleared
        // so the next entry starts fresh.
        releaseImages();
        GameConfig.gameSuspended = false;
        GameConfig.currentScreen = World.MENU;
    }

    private static void exitToMenu() {
        GameConfig.gameSuspended = false;
        GameConfig.currentScreen = World.MENU;
    }

    // Saves the game and returns to the menu
    private void openPauseMenu() {
        // Resets timing so the time spent in the menu is not added when play resumes.
        lastTick = -1L;
        if (screenState == 8) {
            exitToMenu();
        } else {
            // The game is saved and gameSuspended stays true, so init() resumes it. The tutorial is
            // never saved.
            saveGame();
            GameConfig.gameSuspended = true;
            GameConfig.currentScreen = World.MENU;
        }
    }

    private void tickPlaying() {
        updateElapsedTime();
        if (hasQueuedMoves()) {
            applyQueuedMove();
        }
    }

    private void updateElapsedTime() {
        if (Popups.instance.active) {
            return;
        }
        long now = GameUtil.now();
        // The first tick after a reset only records the time.
        if (lastTick == -1L) {
            lastTick = now;
            return;
        }
        if (screenState == 5) {
            elapsedTime += now - lastTick;
        }
        lastTick = now;
        if (!hasTimeLimit) {
            return;
        }
        // When the limit is reached the game jumps straight to the result state, skipping the
        // finish delay.
        long left = timeLimit - elapsedTime;
        if (left > 0L) {
            return;
        }
        timedOut = true;
        setNextState(7);
    }

    // Deal one card per pile while stock remains
    private void dealStockToPiles() {
        // Returns without recording anything when the stock is already empty.
        if (stock.cards.size() == 0) {
            return;
        }
        int dealt = 0;
        // Stops early when the stock runs out: the 24 cards left after the deal go out as 7, 7, 7
        // and then 3, so the last deal covers piles 0 to 2.
        for (int i = 0; i < piles.length && stock.size() != 0; i++) {
            stock.moveCards(piles[i], 1, 1);
            dealt++;
        }
        // One entry covers the whole deal; its count tells undo how many piles to take a card back
        // from.
        addMove(-1, dealt, 0);
        // Any runs completed by the deal are recorded after the deal entry, so undo removes them
        // first.
        checkAllPiles();
    }

    // Clear any pile that now holds a complete king-to-ace run
    private void checkAllPiles() {
        for (int i = 0; i < piles.length; i++) {
            checkFinishedPile(i);
        }
    }

    // Undoes the last recorded move
    private void undo() {
        // A carried run is simply put back on its source pile; the forced select keeps this out of
        // the history.
        if (dragging) {
            selectedPile = dragSourcePile;
            handleSelect(true);
            dragging = false;
            return;
        }
        if (pendingMoves.size() <= 0) {
            return;
        }
        byte[] move = pendingMoves.pop();
        // Entries with zero in the count byte are flips. The third byte's sign decides whether the
        // card is turned face down or up, and the recursion then undoes the move that caused the
        // flip, so one press takes back a move together with its reveals.
        if (move[1] == 0) {
            byte fromPile = move[0];
            CardPile pile = piles[fromPile];
            Card card = pile.topCard();
            if (card == null) {
                return;
            }
            if (move[2] > 0) {
                card.faceUp = false;
            } else if (move[2] < 0) {
                card.faceUp = true;
            }
            undo();
            return;
        }
        byte fromPile = move[0];
        byte numCards = move[1];
        byte toPile = move[2];
        // A stock deal is reversed from the last pile dealt back to pile 0, taking one card from
        // each pile into the stock.
        if (fromPile == -1) {
            for (int i = numCards - 1; i >= 0; i--) {
                piles[i].moveCards(stock, 1, -1);
            }
        } else {
            // A completed run returns from the foundation first; the recursion then undoes the
            // move that completed it.
            if (toPile == -2) {
                foundation.moveCards(piles[fromPile], numCards, 0);
                undo();
            } else if (toPile == -1) {
                stock.moveCards(piles[fromPile], numCards, 0);
            } else {
                // A tableau move returns its cards from the target pile to the source pile.
                piles[toPile].moveCards(piles[fromPile], numCards, 0);
            }
        }
    }

    // Whether a carried run may be placed on the pile
    private static boolean canAcceptRun(CardPile run, CardPile pile) {
        // The carried run must hold at least one card. A king-led run (rank 12) goes only onto an
        // empty pile.
        Card runBase = (Card) run.cards.elementAt(0);
        if (runBase.number == 12) {
            if (pile.cards.size() == 0) {
                return true;
            } else {
                return false;
            }
        }
        // Any run may also go onto an empty pile.
        if (pile.cards.size() == 0) {
            return true;
        }
        Card top = (Card) pile.cards.elementAt(pile.cards.size() - 1);
        if (top.faceUp == false) {
            return false;
        }
        // Otherwise the face-up top must be exactly one rank higher, in any suit: a run led by a 5
        // fits on a 6.
        if (top.number == runBase.number + 1) {
            return true;
        } else {
            return false;
        }
    }

    // Check for a face-up descending run from the start index, optionally all in the first card's suit
    private static boolean isValidRun(CardPile pile, int startIndex, boolean sameSuit) {
        // Checks from startIndex to the top of the pile: ranks 7, 6, 5 pass, while 7, 5 fails, as
        // does any face-down card.
        Card current = pile.cardAt(startIndex);
        if (current == null) {
            return false;
        }
        if (current.faceUp == false) {
            return false;
        }
        int firstSuit = current.suit;
        int previousRank = current.number;
        for (int i = startIndex + 1; i < pile.size(); i++) {
            Card nextCard = pile.cardAt(i);
            if (nextCard.faceUp == false) {
                return false;
            }
            if (sameSuit && nextCard.suit == firstSuit) {
                // same suit, keep checking
            }
            // With sameSuit set, every card must share the first card's suit.
            if (sameSuit && nextCard.suit != firstSuit) {
                return false;
            }
            if (nextCard.number != previousRank - 1) {
                return false;
            } else {
                previousRank = nextCard.number;
            }
        }
        return true;
    }

    // Restarts timing from the next tick
    public final void resetClock() {
        lastTick = -1L;
    }

    // Executes one queued automatic move
    private void applyQueuedMove() {
        // Takes the oldest queued entry; a flip entry toggles the pile's top card instead of
        // moving cards.
        if (queuedMoves.size() == 0) {
            return;
        }
        byte[] move = queuedMoves.poll();
        if (move[1] == 0) {
            byte pileIndex = move[0];
            CardPile pile = piles[pileIndex];
            Card top = pile.topCard();
            if (top == null) {
                return;
            }
            top.faceUp = !top.faceUp;
            return;
        }
        byte fromPile = move[0];
        byte numCards = move[1];
        byte toPile = move[2];
        // After a queued move the cursor is re-clamped and a win is checked.
        pileAt(fromPile).moveCards(pileAt(toPile), numCards, 0);
        clampSelection();
        checkWin();
    }

    // -1 is the stock, -2 the foundation, others tableau piles
    private CardPile pileAt(int index) {
        if (index == -1) {
            return stock;
        }
        if (index == -2) {
            return foundation;
        }
        return piles[index];
    }

    // Check one pile's top card and move a completed suit to the foundation
    private void checkFinishedPile(int index) {
        CardPile pile = piles[index];
        Card top = pile.topCard();
        if (top == null) {
            return;
        }
        // Only a pile with an ace on top and at least 13 cards can hold a finished run.
        if (top.number != 0) {
            return;
        }
        if (pile.size() < 13) {
            return;
        }
        // A descending run ending at rank 0 has at most 13 cards, so only the start at size - 13
        // can pass: with 15 cards, starts 0 to 2 are tried and only 2 can match.
        for (int start = 0; start <= pile.size() - 13; start++) {
            if (!isValidRun(pile, start, true)) {
                continue;
            }
            // The top 13 cards go to the foundation and the move is recorded. Sound 7 is queued,
            // and unless this completion ends the game a popup reports the suits left.
            pile.moveCards(foundation, 13, 0);
            addMove(index, 13, -2);
            GameConfig.pendingSound = 7;
            if (checkWin()) {
                return;
            }
            Popups.instance.show(makeCompletionMessage());
            return;
        }
    }

    // Message with the number of suits still to complete
    private String makeCompletionMessage() {
        // Four suits' worth of cards make 52: with 26 in the foundation, 26 / 13 = 2 suits remain.
        int cardsRemaining = 52 - foundation.size();
        int suitsRemaining = cardsRemaining / 13;
        return GameUtil.replace(GameConfig.texts[149], "%1", "" + suitsRemaining);
    }

    // Return whether every tableau pile still has at least one card
    private boolean allPilesNonEmpty() {
        for (int i = 0; i < piles.length; i++) {
            if (piles[i].size() == 0) {
                return false;
            }
        }
        return true;
    }

    // Check whether all tableau piles are empty, then enter the won state
    private boolean checkWin() {
        // Only regular play can be won, so tutorial boards never end the game.
        if (screenState != 5) {
            return false;
        }
        for (int i = 0; i < piles.length; i++) {
            if (piles[i].size() > 0) {
                return false;
            }
        }
        // Every pile is empty here, so the finish delay is requested.
        setNextState(6);
        return true;
    }

    // Loads background, character and card images
    private void loadImages() {
        // Quest levels use their own background and character image; free games use background
        // entry 3 and Char5.
        if (GameConfig.questMode) {
            GameConfig.backgroundImage = GameUtil.loadImage("/" + GameConfig.backgroundFiles[GameConfig.gameLevel]);
        } else {
            GameConfig.backgroundImage = GameUtil.loadImage("/" + GameConfig.backgroundFiles[3]);
        }
        hasBackground = true;
        // A background one pixel high is treated as having no background.
        if (GameConfig.backgroundImage == null || GameConfig.backgroundImage.getHeight() == 1) {
            hasBackground = false;
        }
        Image character;
        if (GameConfig.questMode) {
            character = GameUtil.loadImage("/Char" + GameConfig.characterIds[GameConfig.gameLevel] + ".png");
            Popups.instance.setFace(character);
        } else {
            character = GameUtil.loadImage("/Char5.png");
            Popups.instance.setFace(character);
        }
        // Card art is shared through Card's static fields.
        Card.backImage = GameUtil.loadImage("/Cards_Back.png");
        Card.frontsImage = GameUtil.loadImage("/Cards.png");
        handImage = GameUtil.loadImage("/Solitaire_Hand.png");
        handSelectedImage = GameUtil.loadImage("/Solitaire_Hand_Selected.png");
        handNoImage = GameUtil.loadImage("/Solitaire_Hand_Selected_No.png");
    }

    // Drops the hand and card images
    public final void releaseImages() {
        // The background image is not dropped here.
        if (handNoImage != null) {
            handNoImage = null;
        }
        if (handSelectedImage != null) {
            handSelectedImage = null;
        }
        if (handImage != null) {
            handImage = null;
        }
        if (GameConfig.tableImage != null) {
            GameConfig.tableImage = null;
        }
        if (GameConfig.fontImage != null) {
            GameConfig.fontImage = null;
        }
        if (Card.frontsImage != null) {
            Card.frontsImage = null;
        }
        if (Card.backImage != null) {
            Card.backImage = null;
        }
    }

    // State machine
    private void setState(boolean force) {
        // Each state's entry work runs once, when nextState differs, or on forced entry from
        // init().
        if (!force && screenState == nextState) {
            // Only runs the entry work when the requested state differs from the current one, or
            // when forced from init.
            return;
        }
        screenState = nextState;
        switch (screenState) {
            // States 0 and 1 only request the next state, so loading begins two ticks later in
            // state 2.
            case 0:
                setNextState(1);
                return;
            case 1:
                setNextState(2);
                return;
            case 2:
                // After images load, prepareDeal requests the deal delay or the tutorial.
                loadImages();
                prepareDeal();
                return;
            case 3:
                waitTicks = Timing.WAIT_AT_THE_END_SECONDS;
                return;
            case 4:
                showInstructions();
                return;
            case 5:
                // A zero seed gives a new random deal, or a restored game when restorePending is
                // set.
                startLevel(suitCount, 0L);
                updateSoftKeys();
                return;
            case 6:
                // Soft keys are cleared during the finish delay.
                Hud.setSoftKeys(GameConfig.softKeysNone);
                waitTicks = Timing.WAIT_AT_THE_END_SHORT_SECONDS;
                return;
            case 7:
                showResult();
                return;
            case 8:
                showDemoIntro();
                return;
            case 9:
                showFinishSoftKeys();
                break;
            default:
                break;
        }
    }

    // Quest text for timed levels
    private static String makeTimeText(int level, int suits, boolean sentence) {
        if (sentence) {
            // The sentence form returns fixed text 144 without any numbers.
            return GameConfig.texts[144];
        }
        // The limit is converted from seconds to whole minutes: level 11 has 480 s, giving 8.
        int minutes = levelTimeLimits[level] / 60;
        String text = GameConfig.texts[143];
        text = GameUtil.replace(text, "%1", "" + suits);
        text = GameUtil.replace(text, "%2", "" + minutes);
        return text;
    }

    // Quest text for preset-layout levels
    private static String makeLayoutText(int suits) {
        String text = GameConfig.texts[145];
        text = GameUtil.replace(text, "%1", "" + suits);
        return text;
    }

    // Quest text for levels with a limited number of undos
    private static String makeUndoLimitText(int level, int suits) {
        String text = GameConfig.texts[146];
        // %1 receives the level's undo budget and %2 the suit count.
        text = GameUtil.replace(text, "%1", "" + levelUndoLimits[level]);
        text = GameUtil.replace(text, "%2", "" + suits);
        return text;
    }

    private static String makeFewUndosText(int suits) {
        String text = GameConfig.texts[147];
        text = GameUtil.replace(text, "%1", "" + suits);
        return text;
    }

    // Quest description of a level
    public final String questText(int level, boolean sentence) {
        // The counts passed here repeat levelSuitCounts for each level.
        switch (level) {
        // Only levels 0 to 14 are listed; any other level returns an error string.
        case 0:
        case 2:
        case 4:
            return makeTimeText(level, 1, sentence);
        case 7:
        case 9:
        case 11:
            return makeTimeText(level, 2, sentence);
        case 14:
            return makeTimeText(level, 4, sentence);
        case 3:
        case 5:
            return makeLayoutText(1);
        case 10:
        case 12:
            return makeLayoutText(2);
        case 1:
            return makeUndoLimitText(level, 1);
        case 8:
            return makeUndoLimitText(level, 2);
        case 6:
            return makeFewUndosText(1);
        case 13:
            return makeFewUndosText(2);
        }
        return "makeQuestText ERROR";
    }

    // Show instructions onscreen
    private void showInstructions() {
        Hud.setSoftKeys(GameConfig.softKeysPopup);
        // The popup sound is queued only when sound volume is above zero.
        if (GameConfig.soundVolume > 0) {
            GameConfig.pendingSound = 1;
        }
        String text;
        if (GameConfig.questMode) {
            // A resumed quest game adds the level description; only timed levels have a shorter
            // sentence form, and other levels give their full text.
            if (GameConfig.resumeGame) {
                text = GameConfig.texts[187];
                text += "\n" + questText(GameConfig.gameLevel, true);
            } else {
                text = GameConfig.texts[186];
            }
        } else {
            if (GameConfig.resumeGame) {
                text = GameConfig.texts[131];
            } else {
                text = GameConfig.texts[129];
            }
        }
        Popups.instance.show(text);
    }

    private void prepareDeal() {
        // The tutorial always uses one suit and goes to state 8 without a deal delay.
        if (GameConfig.tutorialMode) {
            suitCount = 1;
            setNextState(8);
            return;
        }
        if (GameConfig.questMode) {
            suitCount = levelSuitCounts[GameConfig.gameLevel];
        } else if (GameConfig.difficulty == 0) {
            suitCount = 1;
        } else if (GameConfig.difficulty == 1) {
            suitCount = 2;
        } else if (GameConfig.difficulty == 2) {
            suitCount = 4;
        }
        // For a resumed game, the suit count only matters if loading fails and a one-suit deal is
        // used instead.
        if (GameConfig.resumeGame) {
            suitCount = 1;
            restorePending = true;
        }
        setNextState(3);
    }

    private void showResult() {
        Hud.setSoftKeys(GameConfig.softKeysPopup);
        if (GameConfig.questMode) {
            // A quest result shows the timed-out text 141 with sound 4, or text 142 with sound 3;
            // free games show text 130.
            if (timedOut) {
                GameConfig.pendingSound = 4;
                Popups.instance.show(GameConfig.texts[141]);
            } else {
                GameConfig.pendingSound = 3;
                Popups.instance.show(GameConfig.texts[142]);
            }
        } else {
            GameConfig.pendingSound = 3;
            Popups.instance.show(GameConfig.texts[130]);
        }
    }

    // Returns true while the staged pause is still running
    private boolean tickWait() {
        // Also brings a negative count back to zero.
        if (waitTicks <= 0) {
            waitTicks = 0;
            return false;
        }
        waitTicks--;
        return true;
    }

    // Demo playback
    private void startDemo(int[] moves, int ticksPerStep) {
        // A script plays one entry every ticksPerStep ticks, counted on the global tickCount.
        currentMoves = moves;
        sequenceIndex = 0;
        sequenceSpeed = ticksPerStep;
    }

    private static void showFinishSoftKeys() {
        Hud.setSoftKeys(GameConfig.softKeysTutorial);
    }

    // Handle soft keys on the final screen
    private void handleFinishKey(int key) {
        // Keys 31 and 5 both leave the final screen through recordWin.
        if (key == 31 || key == 5) {
            recordWin();
        }
    }

    // Plays the next scripted key of the tutorial
    private void playDemoStep() {
        // The wait set when the script started only counts down once the script has run out, so
        // the full pause follows the last scripted key.
        if (sequenceIndex >= currentMoves.length) {
            if (tickWait()) {
                return;
            }
            advanceDemo();
            return;
        }
        // Keys are played only on ticks that are multiples of the script speed.
        if (tickCount % sequenceSpeed != 0) {
            return;
        }
        // Script values map to game keys: 0 steps up a card, 1 steps down, 2 and 3 move to the
        // previous and next pile, and 4 selects.
        switch (currentMoves[sequenceIndex]) {
        case 0:
            handleGameKey(3);
            break;
        case 1:
            handleGameKey(4);
            break;
        case 2:
            handleGameKey(1);
            break;
        case 3:
            handleGameKey(2);
            break;
        case 4:
            handleGameKey(5);
            break;
        default:
            break;
        }
        sequenceIndex++;
    }

    // Per-frame tutorial work
    private void tickDemo() {
        // Pending automatic moves are applied first and hold the stage for that tick.
        if (hasQueuedMoves()) {
            applyQueuedMove();
            return;
        }
        // Stage 0 and the even stages show a prompt and move on only through handleDemoKey. Stage
        // 1 waits out its pause, and stage 3 waits for the stock blink to finish.
        switch (demoStage) {
        case 1:
            if (tickWait()) {
                return;
            }
            advanceDemo();
            break;
        case 2:
            break;
        case 3:
            if (blinkTicks == 0) {
                advanceDemo();
            } else {
                return;
            }
            break;
        case 4:
            break;
        case 5:
            playDemoStep();
            break;
        case 6:
            break;
        case 7:
            playDemoStep();
            break;
        case 8:
            break;
        case 9:
            playDemoStep();
            break;
        case 10:
            break;
        case 11:
            playDemoStep();
            break;
        case 12:
            break;
        case 13:
            playDemoStep();
            break;
        case 14:
            break;
        case 15:
            playDemoStep();
            break;
        default:
            break;
        }
    }

    // Empty board with prompt
    private void showDemoIntro() {
        // The tutorial opens on empty piles, since no cards are dealt until stage 1.
        createPiles();
        selectedPile = 0;
        Hud.setSoftKeys(GameConfig.softKeysTutorial);
        Popups.instance.show(GameConfig.texts[132]);
        demoStage = 0;
        waitTicks = 0;
    }

    // Requests the next state
    private void setNextState(int next) {
        if (nextState == next) return;
        nextState = next;
    }

    // Records a move for undo
    private void addMove(int from, int count, int to) {
        // History is a stack, so undo reverses entries in the opposite order from how they were
        // pushed.
        pendingMoves.push(MoveHistory.encodeMove(from, count, to));
    }

    // Records a card turned face up for undo
    private void addFlipMove(int pileIndex) {
        pendingMoves.push(MoveHistory.encodeFlip(pileIndex, 1));
    }

    private void saveGame() {
        // A failed serialization stores null, which makes a later restore fall back to a new deal.
        GameConfig.saveData[GameConfig.saveSlot] = serializeGame();
    }

    private byte[] serializeGame() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Field order here must match loadGame exactly: the quest settings, seven piles,
            // stock, foundation, drag pile, then timing, cursor, drag state, history and undo
            // budget.
            dos.writeInt(GameConfig.gameLevel);
            dos.writeInt(variant);
            dos.writeBoolean(hasTimeLimit);
            dos.writeLong(timeLimit);

            for (int i = 0; i < 7; i++) {
                dos.write(piles[i].toBytes());
            }
            dos.write(stock.toBytes());
            dos.write(foundation.toBytes());
            dos.write(dragPile.toBytes());
            dos.writeLong(elapsedTime);
            dos.writeInt(selectedPile);
            dos.writeInt(selectedCard);
            dos.writeBoolean(stockSelected);
            dos.writeBoolean(dragging);
            dos.writeInt(dragSourcePile);
            dos.write(pendingMoves.toBytes());
            dos.writeInt(undosLeft);
            dos.flush();

            // The bytes are taken after the flush, so everything buffered is included.
            data = bos.toByteArray();
            dos.close();
        } catch (Exception e) {
        }
        return data;
    }

    private static byte[] readBytes(DataInputStream dis) {
        byte[] buffer = null;
        try {
            // The reader expects one count byte followed by three bytes per entry: a 10-card pile
            // takes 30 bytes.
            int count = dis.readByte();
            buffer = new byte[count * 3];
            dis.read(buffer, 0, count * 3);
        } catch (Exception e) {
        }
        return buffer;
    }

    private boolean loadGame() {
        byte[] data = GameConfig.saveData[GameConfig.saveSlot];
        if (data == null) {
            return false;
        }
        // Every field is read into locals before any is applied, so a save that ends early fails
        // before the board changes.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            int newLevel = dis.readInt();
            int newVariant = dis.readInt();
            boolean newHasTimeLimit = dis.readBoolean();
            long newTimeLimit = dis.readLong();

            byte[][] pileBuffers = new byte[7][];
            for (int i = 0; i < 7; i++) {
                pileBuffers[i] = readBytes(dis);
            }

            byte[] stockBuffer = readBytes(dis);
            byte[] finishedBuffer = readBytes(dis);
            byte[] dragBuffer = readBytes(dis);
            long newElapsedTime = dis.readLong();
            int newSelectedPile = dis.readInt();
            int newSelectedCard = dis.readInt();
            boolean newStockSelected = dis.readBoolean();
            boolean newDragging = dis.readBoolean();
            int newDragSourcePile = dis.readInt();
            int moveCount = dis.readByte();
            byte[] moveBuffer = new byte[moveCount * 3];
            dis.read(moveBuffer, 0, moveCount * 3);
            int newUndosLeft = dis.readInt();

            // The saved level and quest rule take the place of setupSpecialMode, which does not
            // run on this path.
            GameConfig.gameLevel = newLevel;
            variant = newVariant;
            hasTimeLimit = newHasTimeLimit;
            timeLimit = newTimeLimit;

            for (int i = 0; i < 7; i++) {
                piles[i].fromBytes(pileBuffers[i]);
            }
            stock.fromBytes(stockBuffer);
            foundation.fromBytes(finishedBuffer);
            dragPile.fromBytes(dragBuffer);
            elapsedTime = newElapsedTime;
            // The cursor is restored here, but startLevel then moves the card cursor to the top of
            // the restored pile.
            selectedPile = newSelectedPile;
            selectedCard = newSelectedCard;
            stockSelected = newStockSelected;
            dragging = newDragging;
            dragSourcePile = newDragSourcePile;
            pendingMoves.fromBytes(moveBuffer);
            undosLeft = newUndosLeft;
            dis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Moves the tutorial on to its next stage
    private void advanceDemo() {
        // Each call moves one stage on; stage 17 or beyond leaves the tutorial.
        demoStage++;
        if (demoStage >= 17) {
            exitToMenu();
            return;
        }
        switch (demoStage) {
            case 0:
                Popups.instance.show(GameConfig.texts[132]);
                break;
            case 1:
                // Fixed nonzero seed. Because the seed is nonzero, newDeal is false and no level
                // timer, layout or undo limit is applied to the tutorial board.
                startLevel(suitCount, 7863464377383008335L);
                setDemoWait(2);
                break;
            case 2:
                Popups.instance.show(GameConfig.texts[133]);
                break;
            case 3:
                // The stock blinks for four seconds' worth of ticks; stage 3 ends once this
                // reaches zero.
                blinkTicks = GameConfig.fps * 4;
                break;
            case 4:
                Popups.instance.show(GameConfig.texts[134]);
                break;
            case 5:
                startDemo(demoMovesA, 4);
                setDemoWait(2);
                break;
            case 6:
                Popups.instance.show(GameConfig.texts[135]);
                break;
            case 7:
                startDemo(demoMovesB, 3);
                setDemoWait(2);
                break;
            case 8:
                // Stage 8 replaces the board with a second fixed-seed deal before the next
                // scripts.
                startLevel(suitCount, 4078325726539578884L);
                Popups.instance.show(GameConfig.texts[136]);
                break;
            case 9:
                startDemo(demoMovesC, 4);
                setDemoWait(2);
                break;
            case 10:
                Popups.instance.show(GameConfig.texts[137]);
                break;
            case 11:
                startDemo(demoMovesD, 4);
                setDemoWait(2);
                break;
            case 12:
                Popups.instance.show(GameConfig.texts[138]);
                break;
            case 13:
                startDemo(demoMovesE, 4);
                setDemoWait(2);
                break;
            case 14:
                Popups.instance.show(GameConfig.texts[139]);
                break;
            case 15:
                startDemo(demoMovesF, 12);
                setDemoWait(2);
                break;
            case 16:
                Popups.instance.show(GameConfig.texts[140]);
                break;
            default:
                break;
        }
    }

    private void setDemoWait(int seconds) {
        // Ticks for a pause: 2 seconds at fps 20 gives 40.
        waitTicks = seconds * GameConfig.fps;
    }

    // Dump helpers for debugging saved game state
    private static String describePile(CardPile pile) {
        String output = "{ ";
        for (int i = 0; i < pile.size(); i++) {
            Card card = pile.cardAt(i);
            int shown;
            if (card.faceUp) {
                shown = 1;
            } else {
                shown = 0;
            }
            // Each card is written as suit, rank, then 1 for face up or 0, the same three-number
            // shape as the layout tables.
            output += "{ " + card.suit + ", " + card.number + ", " + shown + " }, ";
        }
        output += " },\n";
        return output;
    }

    private void dumpSavedGame() {
        // Lists the stock, the foundation and the seven piles in that order, the order loadLayout
        // reads.
        String output = "final static int MY_SAVED_GAME[][][] = {\n";
        output += "// deck\n";
        output += describePile(stock);
        output += "// finished\n";
        output += describePile(foundation);
        output += "// piles\n";
        for (int p = 0; p < 7; p++) {
            output += describePile(piles[p]);
        }
        output += "};\n";
    }

    private void loadLayout(int[][][] layout) {
        // A layout needs nine entries: index 0 is the stock, 1 the foundation, and 2 to 8 the
        // piles. The preset foundations hold 26 cards, so two suits are already done.
        stock.setCards(layout[0]);
        foundation.setCards(layout[1]);
        for (int i = 0; i < piles.length; i++) {
            piles[i].setCards(layout[i + 2]);
        }
        dragPile.clear();
    }

}
