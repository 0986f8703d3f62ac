/*
 * Runs a patience card game screen driven by update, paint, handleKey and pointer calls. A state
 * machine moves from loading through an intro popup, play, a completion wait, an outro popup and
 * an end screen, or into a scripted tutorial. setNextState records a target and updateState
 * applies it once per tick. The player lifts a face-up descending run from one of seven piles into
 * the moving pile and drops it elsewhere. Dealing from the stock adds one card per pile, and full
 * same-suit runs go to the finished pile. Each change is pushed onto undoHistory, and the whole
 * game can be serialised into a save slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are public and several are static (stock, suit count, selection, tick counter), so
 * they are shared at class level rather than per instance.
 */
public class SolitaireGame implements GameScreen {

    // scripted tutorial moves: 0 = up, 1 = down, 2 = left, 3 = right, 4 = select
    public static final int[] tutorialStep5Moves = {3, 3, 3, 3, 3, 3, 4, 2, 4, 0, 4, 2, 4, 2, 4, 3, 4, 0, 2, 4, 3, 3, 4, 3, 4, 2, 4, 2,
            2, 0, 1, 3, 0, 0, 0, 4, 2, 4, 0, 0, 0, 0, 4, 3, 4, 0, 0, 0, 0, 0, 4, 3, 4, 3, 4, 2, 2, 2, 2, 2, 4, 3, 3, 3,
            4, 3, 3, 4, 2, 2, 4, 3, 4, 0, 2, 4, 3, 3, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 4, 3, 4};
    /**
     * The scripted lists hold only key presses, not card positions, so each one depends on the
     * layout produced by the fixed seed that advanceTutorial passes to startGame before it runs.
     */
    public static final int[] tutorialStep7Moves = {2, 4, 2, 4, 3, 2, 2, 3, 4, 2, 4, 0, 4, 3, 3, 4, 0, 0, 4, 2, 2, 4, 3, 3, 3, 4, 2, 2,
            2, 2, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2, 4, 1, 4, 0, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 0, 0, 4,
            3, 3, 3, 3, 4, 2, 2, 0, 0, 0, 1, 4, 3, 3, 4, 1, 4, 0, 2, 4, 2, 2, 4, 0, 0, 4, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2,
            2, 2, 4, 2, 0, 0, 0, 4, 3, 3, 3, 3, 4, 1, 4, 2, 2, 0, 3, 4, 2, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 3, 3, 4, 2,
            2, 2, 0, 4, 2, 2, 2, 4, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 3, 3, 0,
            0, 0, 4, 2, 4, 1, 4, 0, 2, 2, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 3, 4, 2, 2, 4, 3, 3, 4, 0, 0, 0, 4, 2, 2, 4,
            2, 0, 0, 1, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3, 4, 2, 2, 2, 4, 3, 3, 4, 2, 2, 0, 0, 0, 0, 0, 4, 3, 3, 3,
            3, 3, 4, 2, 2, 2, 0, 0, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 4, 3, 3, 0, 0, 0, 4, 2, 2, 4, 2, 2, 2, 4, 3, 4, 2,
            0, 0, 4, 3, 3, 3, 4, 2, 2, 2, 4, 3, 3, 4, 2, 2, 2, 4, 3, 4, 2, 4, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 3, 3, 4,
            2, 2, 4, 3, 3, 4, 3, 3, 0, 0, 4, 2, 2, 4, 3, 4, 2, 4, 3, 3, 3, 4, 2, 2, 2, 4, 2, 4, 3, 4};
    public static final int[] tutorialStep9Moves = {3, 3, 3, 3, 3, 4, 2, 2, 4, 2, 2, 2, 4, 3, 3, 3, 4, 3, 3, 3, 4, 2, 2, 2, 2, 2, 4, 3,
            4, 3, 3, 4};
    public static final int[] tutorialStep11Moves = {0, 0, 1, 4, 2, 2, 2, 2, 4};
    public static final int[] tutorialStep13Moves = {0, 3, 3, 3, 3, 4, 2, 2, 2, 2, 4, 3, 0, 4, 3, 3, 3, 4, 0, 0, 4, 3, 4, 0, 0, 0, 4, 2,
            4};
    public static final int[] tutorialStep15Moves = {1, 4, 4, 4, 4};

    /**
     * timedMoveIndex walks this list while runTimedMoves replays it. tutorialStep counts from 0 to
     * 16, and reaching 17 leaves the tutorial.
     */
    public int[] timedMoves;
    public int tutorialStep;

    // screen states
    public int state;
    /**
     * Target state written by setNextState. updateState copies it into state at the end of update,
     * so a state's entry work runs on the tick after it is requested.
     */
    public int nextState;

    // how many suits to deal...
    public static final int[] dealSuitsOne = {1, 1, 1, 1};
    /**
     * Each plan lists four suit numbers, and buildDeck makes thirteen cards of each, so every plan
     * gives 52 cards. One suit repeats suit 1 four times, two suits alternate 0 and 1, and four
     * suits use 0 to 3.
     */
    public static final int[] dealSuitsTwo = {0, 1, 0, 1};
    public static final int[] dealSuitsFour = {2, 3, 0, 1};
    /**
     * Set by initDifficulty from the quest level or difficulty, forced to 1 for tutorials and
     * resumed games, and passed to startGame when play begins.
     */
    public static int suitCount = 1;

    /**
     * Hand cursor images are loaded in loadResources and cleared in unloadResources. The "No"
     * variant shows while shaking, or when a held run cannot go on the pile under the hand.
     */
    public Image handImage;
    public Image handSelectedImage;
    public Image handSelectedNoImage;

    // animation timers
    public int shakeFrames;
    /**
     * Half a second's worth of frames. update counts shakeFrames down only while no popup is open.
     */
    public static final int shakeAmount = GameConfig.fps / 2;

    /**
     * Rebuilt by createPiles. Indices 0 to 6 are the pile numbers stored in move records, while
     * pileAt maps -1 to the stock and -2 to the finished pile.
     */
    public CardPile[] piles = new CardPile[7];
    /**
     * Static, and placed near the bottom right. Its y also sets CardPile.dealY in createPiles.
     */
    public static CardPile deck;
    /**
     * Collects completed thirteen-card runs. Its size drives makeSuitsLeftText, and it is saved
     * and restored with the game.
     */
    public CardPile finished;
    /**
     * Holds the run the player has picked up while holdingCards is true. It is drawn at the hand
     * position each frame and written into the save.
     */
    public CardPile moving;

    /**
     * Clock reading from the last updateTimer call, or -1 to make the next call only take a fresh
     * reading. elapsedTime is accumulated play time in milliseconds.
     */
    public long timerMark;
    public long elapsedTime;
    /**
     * Frame countdown shared by the show-back and completion waits and by the tutorial pauses set
     * through waitSeconds.
     */
    public int waitFrames;
    /**
     * Static, bumped once per update. runTimedMoves sends a scripted key only on ticks that are a
     * multiple of timedMoveDelay.
     */
    public static int tickCount;
    /**
     * Set to four seconds of frames at tutorial step 3 and counted down inside paintStock. It
     * therefore falls only while the tutorial table is painted, and updateTutorial waits for it to
     * reach 0.
     */
    public int flashFrames;
    public int timedMoveIndex;
    /**
     * Ticks between scripted keys. Pressing fire during step 7 drops it to 1.
     */
    public int timedMoveDelay;

    // current location defined by the pile and its selected card.
    public static int selectedPile;
    /**
     * Index into piles[selectedPile]. After refreshSelection it is the top card, size minus one,
     * which is -1 on an empty pile.
     */
    public static int selectedCard;

    // "state" booleans
    public boolean dealMode;
    /**
     * True while a picked-up run sits in moving. sourcePile then names the pile it came from,
     * where cancels and illegal drops return it.
     */
    public boolean holdingCards;

    // track where we moved from for cancel/rewind etc
    public int sourcePile;

    // capture every move
    public MoveHistory undoHistory;

    // restoring previous game?
    public boolean loadPending;

    /**
     * Copied from GameConfig.font only on a fresh start in init, then used to measure and draw the
     * timer and quest text.
     */
    public FontLoader font;

    /**
     * Moves waiting to be played one per gameplay or tutorial tick by playQueuedMove. While it is
     * not empty, isAnimating is true, and input and the selection hand are suppressed.
     */
    public MoveHistory animationQueue;

    public int moveCounter;
    public int stateTicks;

    /**
     * Set when a timed quest runs out. It picks the failure outro and stops exitAfterFinishing
     * from marking the level complete.
     */
    public boolean gameFailed;

    // quest type per level: 0 = timed, 1 = partial layout, 2 = restricted undo
    public static final int[] questTypeTable = {0, 2, 0, 1, 0, 1, 2, 0, 2, 0, 1, 0, 1, 2, 0};

    /**
     * Indexed by GameConfig.gameLevel: 1 suit for levels 0 to 6, 2 for levels 7 to 13, and 4 for
     * level 14. makeQuestText hard-codes the same counts in its cases.
     */
    public static final int[] suitsForLevel = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4};

    // time limit per level in seconds
    public static final int[] timeLimits = {1200, 0, 900, 0, 600, 0, 0, 900, 0, 600, 0, 480, 0, 0, 1200};

    /**
     * The restricted-undo levels in questTypeTable are 1, 6, 8 and 13. They get 10, 10, 5 and 0
     * undos from this table, and the time limits are non-zero exactly at the timed levels.
     */
    public static final int[] undoLimits = {0, 10, 0, 0, 0, 0, 10, 0, 5, 0, 0, 0, 0, 0, 0};

    // partial layouts: deck, finished, then the seven piles; each card is { suit, number, faceUp }
    public static final int[][][] partialLayoutA = {{{1, 9, 0}, {1, 6, 0}, {1, 7, 0}},
            {{1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1},
            {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1},
            {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}}, new int[0][],
            new int[0][], {{1, 10, 0}, {1, 0, 0}, {1, 4, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}},
            {{1, 12, 0}, {1, 6, 0}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 2, 1}, {1, 1, 1}},
            {{1, 5, 0}, {1, 9, 0}, {1, 8, 0}, {1, 7, 1}}, {{1, 12, 1}, {1, 11, 1}}, {{1, 11, 0}, {1, 10, 1}, {1, 8, 1}}};

    /**
     * Each partial layout adds up to 52 cards, always with 26 already in the finished pile, which
     * makeSuitsLeftText reports as two suits left. Here 3 cards wait in the stock and 23 are
     * spread over the piles, as in the first layout.
     */
    public static final int[][][] partialLayoutB = {{{1, 7, 0}, {1, 2, 0}, {1, 12, 0}},
            {{1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1},
            {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1},
            {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}}, {{1, 10, 1}},
            {{1, 9, 0}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}}, {{1, 11, 0}, {1, 8, 1}, {1, 3, 1}},
            {{1, 8, 0}, {1, 11, 1}, {1, 0, 1}}, {{1, 10, 0}, {1, 1, 1}, {1, 0, 1}},
            {{1, 6, 0}, {1, 9, 0}, {1, 1, 0}, {1, 12, 1}}, {{1, 2, 0}, {1, 7, 0}, {1, 4, 0}, {1, 5, 1}}};

    /**
     * This layout mixes suits 0 and 1, with 5 stock cards and 21 on the piles.
     */
    public static final int[][][] partialLayoutC = {{{0, 11, 0}, {1, 10, 0}, {0, 0, 0}, {0, 7, 0}, {1, 6, 0}},
            {{0, 12, 1}, {0, 11, 1}, {0, 10, 1}, {0, 9, 1}, {0, 8, 1}, {0, 7, 1}, {0, 6, 1}, {0, 5, 1}, {0, 4, 1},
            {0, 3, 1}, {0, 2, 1}, {0, 1, 1}, {0, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1},
            {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}},
            {{1, 12, 1}, {1, 11, 1}}, {{1, 5, 1}}, {{0, 10, 0}, {0, 9, 1}}, {{0, 2, 0}, {0, 1, 1}, {1, 0, 1}},
            {{0, 3, 0}, {0, 4, 0}, {1, 3, 1}}, {{1, 2, 0}, {0, 8, 0}, {0, 12, 0}, {1, 1, 0}, {1, 4, 1}},
            {{1, 9, 1}, {1, 8, 1}, {1, 7, 1}, {0, 6, 1}, {0, 5, 1}}};

    /**
     * Also two suits, with 5 stock cards and 21 on the piles.
     */
    public static final int[][][] partialLayoutD = {{{1, 12, 0}, {1, 4, 0}, {0, 8, 0}, {0, 7, 0}, {0, 0, 0}},
            {{0, 12, 1}, {0, 11, 1}, {0, 10, 1}, {0, 9, 1}, {0, 8, 1}, {0, 7, 1}, {0, 6, 1}, {0, 5, 1}, {0, 4, 1},
            {0, 3, 1}, {0, 2, 1}, {0, 1, 1}, {0, 0, 1}, {1, 12, 1}, {1, 11, 1}, {1, 10, 1}, {1, 9, 1}, {1, 8, 1},
            {1, 7, 1}, {1, 6, 1}, {1, 5, 1}, {1, 4, 1}, {1, 3, 1}, {1, 2, 1}, {1, 1, 1}, {1, 0, 1}}, {{1, 1, 1}},
            {{0, 6, 1}}, {{1, 0, 0}, {0, 9, 1}}, {{1, 6, 0}, {1, 3, 0}, {0, 5, 0}, {1, 2, 1}},
            {{1, 5, 0}, {0, 4, 0}, {0, 1, 0}, {1, 10, 0}, {1, 7, 1}},
            {{1, 9, 0}, {1, 11, 0}, {0, 2, 0}, {1, 8, 0}, {0, 10, 0}, {0, 3, 1}}, {{0, 12, 1}, {0, 11, 1}}};

    // quest data
    public int undosLeft;

    // set by chooseQuestType.
    public int questType;

    /**
     * True only for timed quests with a positive limit, set in startTimer or restored by loadGame.
     * While it is set, timeLimit holds milliseconds.
     */
    public boolean timerEnabled;

    /**
     * Milliseconds after startTimer converts it; 0 when there is no limit.
     */
    public long timeLimit;

    // star thresholds in seconds
    public static final int[] starThresholds = {300, 600, 900, 1200, 1500};

    /**
     * Cleared by loadResources when the background image is missing or only one pixel high, so the
     * paint methods skip drawing it.
     */
    private boolean showBackground = true;

    /**
     * Entry point when the screen is shown. A fresh start picks save slot 7 for quests or 4
     * otherwise and restarts the state machine at state 0. A suspended game keeps its state and
     * only refreshes the soft keys.
     */
    public void init() {
        GameUtil.log("GameSolitaire:init");

        GameConfig.previousScreen = GameConfig.currentScreen;

        if (GameConfig.questMode) {
            GameConfig.saveSlot = 7;
        } else {
            GameConfig.saveSlot = 4;
        }
        // Forcing updateState makes state 0's entry work run even when state and nextState are
        // both already 0, which setNextState alone would ignore.
        if (!GameConfig.gameSuspended) {
            Hud.setSoftKeys(GameConfig.softKeysNone);
            setNextState(0);
            updateState(true);
            font = GameConfig.font;
        } else {
            updateSoftKeys();
        }
        GameUtil.log("~GameSolitaire:init");
    }

    // spread the seven 23px wide piles evenly across the screen
    public void createPiles() {
        GameUtil.log("createPiles");
        // 161 is seven pile widths of 23 pixels. The rest of the screen width is split into eight
        // gaps, and the pixels lost to integer division are centred below.
        int gap = Display.width - 161; // total gap
        GameUtil.log("total gap: " + gap);

        gap = gap / 8; // 8 gaps
        GameUtil.log("divided by 8 gaps: " + gap);

        // For example, on a 240px screen gap = 79 / 8 = 9 and nextX = (240 - 233) / 2 = 3, so the
        // piles start at x = 3 and sit 32px apart.
        int nextX = (Display.width - (161 + gap * 8)) / 2;

        for (int n = 0; n < piles.length; ++n) {
            piles[n] = new CardPile(nextX, 5, n);
            nextX += gap;
            nextX += Card.WIDTH;
        }
        // The stock sits 25 pixels from the right edge and 34 from the bottom, and the finished
        // pile mirrors it at the bottom left. The moving pile's position is reassigned whenever it
        // is drawn.
        deck = new CardPile(Display.width - 25, Display.height - 34, -1);

        // stock vertical spacing adjustment
        CardPile.dealY = deck.y - 32;

        finished = new CardPile(2, Display.height - 34, -2);
        moving = new CardPile(0, 0, -3);
        GameUtil.log("~createPiles");
    }

    /**
     * Construct new game. A seed of 0 picks a random one.
     */
    public void startGame(int numSuits, long seed) {
        // randomDeal is taken before seed is replaced, so it still tells whether the caller asked
        // for a random deal. setupNewGame uses it to decide whether a quest type is chosen.
        boolean randomDeal = (seed == 0);
        GameUtil.log("initGame: " + numSuits + " seed: " + seed);
        shakeFrames = 0;
        selectedPile = 0;

        dealMode = false;
        timerMark = -1;
        elapsedTime = 0;

        selectedPile = 0;
        animationQueue = new MoveHistory();
        moveCounter = 0;
        stateTicks = 0;
        gameFailed = false;
        timerEnabled = false;
        timeLimit = 0;
        holdingCards = false;
        // Both branches seed the shared generator before createPiles and buildDeck run.
        if (seed == 0) {
            seed = GameUtil.randomSeed();
            GameUtil.log("Using randomised seed: " + seed);
            GameUtil.setSeed(seed);
        } else {
            GameUtil.log("Overriding seed: " + seed);
            GameUtil.setSeed(seed);
        }
        // Piles are recreated for every game, which also resets CardPile.dealY from the new stock
        // position.
        createPiles();
        undoHistory = new MoveHistory();

        // A failed load falls back to a fresh deal with numSuits. loadPending is cleared either
        // way, so later starts deal normally.
        if (loadPending) {
            GameUtil.log("Trying to load state.");
            if (!loadGame()) {
                setupNewGame(numSuits, randomDeal);
            }
            loadPending = false;
        } else {
            GameUtil.log("Just creating new game.");
            setupNewGame(numSuits, randomDeal);
        }
        // moveSelection(0) keeps selectedPile and resets selectedCard to that pile's top card. A
        // restored game's saved card index is therefore replaced by the top card.
        moveSelection(0);
    }

    public void initPartialLayout() {
        GameUtil.log("Quest mode is partial, initialising...");
        // Only levels 3, 5, 10 and 12 have layouts, the same levels questTypeTable marks as
        // partial. Any other level keeps the random deal it already has.
        switch (GameConfig.gameLevel) {
            case 3:
                loadPartialLayout(partialLayoutA);
                break;
            case 5:
                loadPartialLayout(partialLayoutB);
                break;
            case 10:
                loadPartialLayout(partialLayoutC);
                break;
            case 12:
                loadPartialLayout(partialLayoutD);
                break;
            default:
                GameUtil.log("initPartialGame: EEEEEEK! unhandled level!");
                break;
        }
    }

    // set the time limit (in milliseconds) for the current level
    public void startTimer() {
        timerEnabled = true;
        int lvl = GameConfig.gameLevel;

        // An out-of-range level falls back to 600 seconds. Levels whose table entry is 0 are
        // untimed and return before the conversion. For level 2, 900 seconds becomes 900000
        // milliseconds.
        if (lvl < 0 || lvl >= timeLimits.length) {
            GameUtil.log("invalid game level: " + lvl + " using default: " + 600);
            timeLimit = 600;
        } else {
            timeLimit = timeLimits[lvl];

            if (timeLimit <= 0) {
                GameUtil.log("Not a timed game. Turning off timer mode.");
                timeLimit = 0;
                timerEnabled = false;
                return;
            }
            GameUtil.log("Using timer value for level " + lvl + ": " + timeLimit);
        }
        timeLimit *= 1000;
    }

    /**
     * Just setup new game without referring/rewriting the game configuration.
     */
    public void setupNewGame(int numSuits, boolean randomDeal) {
        GameUtil.log("setupNewGame");
        for (int n = 0; n < piles.length; ++n) {
            piles[n].clear();
        }
        buildDeck(numSuits);

        // Both branches deal the same way. Only a random deal outside the tutorial (state 8) in
        // quest mode also picks a quest type, and a partial-layout quest then overwrites the dealt
        // cards.
        if (randomDeal) {
            GameUtil.log("It's a real game, so queuing the deck for an animated deal.");
            dealCards();
            if (state != 8 && GameConfig.questMode) {
                chooseQuestType();
            }
        } else {
            GameUtil.log("Tutorial game (with specific seed) so not animating.");
            dealCards();
        }
    }

    public void chooseQuestType() {
        // A level at or past the end of the table defaults to timed. startTimer then also falls
        // back to its own 600-second default for that level.
        if (GameConfig.gameLevel >= questTypeTable.length) {
            GameUtil.log("getting type of quest: gameLevel out of range: " + GameConfig.gameLevel + " >= " + questTypeTable.length + " - defaulting to timed.");
            questType = 0;
        } else {
            questType = questTypeTable[GameConfig.gameLevel];
            GameUtil.log("getting type of quest: " + GameConfig.gameLevel + " -> " + questType);
        }

        switch (questType) {
            case 0: // timed
                GameUtil.log("Timed mode, setting up timer.");
                startTimer();
                break;
            case 1: // partial layout
                initPartialLayout();
                break;
            case 2: // restricted undo
                // For level 8 this gives 5 undos. handleKeyGame spends one per undo key press, and
                // canUndo reports no undo once the count reaches 0.
                undosLeft = undoLimits[GameConfig.gameLevel];
                GameUtil.log("Quest mode is restricted-undo. using " + undosLeft + " buffers");
                break;
            default:
                break;
        }
    }

    public void dealCards() {
        // pile n gets n + 1 cards
        for (int p = 0; p < 7; ++p) {
            // Pile p takes p + 1 cards, 28 in all. That leaves 24 of the 52 cards for
            // dealRemainingStock, which hands them out as 7, 7, 7 and then 3.
            deck.moveCards(piles[p], p + 1, 0);
        }
        // turn over the top cards
        piles[0].flipTopCard();

        GameUtil.log("Starting cards: ----------------------------");
        for (int n = 0; n < 7; ++n) {
            GameUtil.log("Pile: " + n + " num cards: " + piles[n].cards.size() + " ---------------");
            piles[n].logCards();
        }

        for (int n = 0; n < piles.length; ++n) {
            piles[n].flipTopCard();
        }
    }

    /**
     * Places all cards in the Stock pile
     */
    public void buildDeck(int numSuits) {
        // Only the stock and finished pile are cleared here; setupNewGame empties the seven piles
        // before calling this.
        deck.clear();
        finished.clear();

        Vector suits = new Vector();
        int[] suitPlan;
        // Any suit count other than 2 or 4 builds the one-suit plan.
        switch (numSuits) {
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

        for (int n = 0; n < suitPlan.length; ++n) {
            // The Card is used here only to carry a suit number; the loop below builds the real cards
            // with (number, suit).
            suits.addElement(new Card(0, suitPlan[n]));
        }
        for (int suit = 0; suit < suits.size(); ++suit) {
            Card s = (Card) (suits.elementAt(suit));
            for (int number = 0; number < 13; ++number) {
                deck.addCard(new Card(number, s.suit));
            }
        }
        deck.shuffle(10);
    }

    public void paint(Graphics graphics) {
        // The screen is filled with a flat colour first, so states that draw no background image
        // still cover the previous frame.
        Display.screen.fill(graphics, 0x91A1D0);

        // States 0 to 2 show the loading screen and 3 only the background. 4 shows the intro popup
        // over it, 5, 6 and 9 the table, 7 the table with the outro popup, and 8 the tutorial
        // table.
        switch (state) {
            case 0:
            case 1:
            case 2:
                paintBackground(graphics);
                Display.screen.paintLoading(graphics);
                break;
            case 3:
                paintIntro(graphics);
                break;
            case 4:
                paintPopupOverBackground(graphics);
                break;
            case 5:
            case 6:
                paintTable(graphics);
                break;
            case 7:
                paintPopupScreen(graphics);
                break;
            case 8:
                paintTutorial(graphics);
                break;
            case 9:
                paintTable(graphics);
                break;
            default:
                break;
        }
    }

    public void paintIntro(Graphics graphics) {
        paintBackground(graphics);
    }

    public void paintStock(Graphics graphics) {
        // For example, at 20 frames per second flashFrames starts at 80. While it is above 40,
        // ticks whose remainder modulo 10 is 6 to 9 return early, so the stock blinks every half
        // second. From 40 down it stays drawn.
        if (flashFrames > 0) {
            flashFrames--;
            // flash the stock on and off, then leave it on for the last phase
            if (flashFrames > (GameConfig.fps * 2)) {
                if ((flashFrames % (GameConfig.fps / 2)) > (GameConfig.fps / 4)) {
                    return;
                }
            }
        }
        deck.paintDeck(graphics);
    }

    public void paintTutorial(Graphics graphics) {
        if (showBackground) {
            graphics.drawImage(GameConfig.backgroundImage, Display.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
        for (int n = 0; n < piles.length; ++n) {
            piles[n].paint(graphics);
        }

        paintStock(graphics);

        finished.paintFinished(graphics);

        // The hand and held cards are drawn only during the odd steps that play scripted keys.
        // Popup steps show just the table and the popup.
        switch (tutorialStep) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
                paintSelection(graphics);
                break;
            default:
                break;
        }

        // Unlike paintTable, the popup is painted here even when it is not active.
        Popups.instance.paint(graphics);
    }

    public void paintBackground(Graphics graphics) {
        if (showBackground) {
            graphics.drawImage(GameConfig.backgroundImage, Display.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void paintPopupOverBackground(Graphics graphics) {
        paintBackground(graphics);
        Popups.instance.paint(graphics);
    }

    public void paintPopupScreen(Graphics graphics) {
        paintTable(graphics);
        Popups.instance.paint(graphics);
    }

    public void paintTable(Graphics graphics) {
        paintBackground(graphics);
        paintTimerAndUndos(graphics);
        for (int n = 0; n < piles.length; ++n) {
            piles[n].paint(graphics);
        }

        deck.paintDeck(graphics);
        finished.paintFinished(graphics);
        paintSelection(graphics);

        if (Popups.instance.active) {
            Popups.instance.paint(graphics);
        }
    }

    public void paintTimerAndUndos(Graphics g) {
        String timeStr;
        // Timed games count down from the limit and never show below zero; other games count play
        // time up. The padded string is also stored in GameConfig.timeText.
        if (timerEnabled) {
            long timeRemaining = (timeLimit - elapsedTime);
            if (timeRemaining < 0) {
                timeRemaining = 0;
            }
            timeStr = GameUtil.formatTime(timeRemaining);
        } else {
            timeStr = GameUtil.formatTime(elapsedTime);
        }
        timeStr = " " + timeStr + " ";
        GameConfig.timeText = timeStr;

        int textHeight = font.height;
        int textWidth = font.stringWidth(timeStr);

        // The text is centred on a level 18 pixels above the bottom edge. ty moves up by half the
        // font height so the box straddles that level.
        int y = Display.height - 2;
        y -= 16;

        int ty = y - (font.height / 2);
        int tx = Display.centerX - (textWidth / 2);
        GameUtil.drawTextBackground(g, tx, ty, textWidth, textHeight);
        font.drawString(g, timeStr, tx, ty, Graphics.TOP | Graphics.LEFT);

        // Only restricted-undo quests show the undo count.
        if (GameConfig.questMode && questType == 2) {  // restricted undo
            paintQuestText(g, ty);
        }
    }

    // undos remaining, shown above the timer
    public void paintQuestText(Graphics g, int y) {
        String questText;
        // The text template's %1 is replaced with the undos left, padded with spaces like the
        // timer.
        questText = GameUtil.replace(" " + GameConfig.texts[148] + " ", "%1", undosLeft + "");

        int textHeight = font.height;

        // The undo text box sits 32 pixels above the top of the timer text.
        y = y - 16 * 2;
        int textWidth = font.stringWidth(questText);
        int tx = Display.centerX - (textWidth / 2);
        GameUtil.drawTextBackground(g, tx, y, textWidth, textHeight);
        font.drawString(g, questText, tx, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paintStockHand(Graphics graphics) {
        Display.resetClip(graphics);
        int x = deck.x;

        int y = deck.y;
        // The hand shifts 5 pixels left for every whole seven cards in the stock, using integer
        // division. With 24 cards, 24 / 7 = 3, so x = deck.x - 15 + 11.
        x = x - deck.cards.size() / 7 * 5;
        x = x + 11;
        y += 16;
        Image img;
        if (shakeFrames > 0) {
            img = handSelectedNoImage;
        } else {
            img = handImage;
        }
        // y is clamped so the hand image never runs past the bottom of the screen.
        if (y > Display.height - img.getHeight()) {
            y = Display.height - img.getHeight();
        }
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A null queue, before the first startGame, counts as not animating.
     */
    public boolean isAnimating() {
        if (animationQueue == null) {
            return false;
        }

        if (animationQueue.size() == 0) {
            return false;
        }
        return true;
    }

    public void paintSelection(Graphics graphics) {
        // Nothing is drawn while waiting after a win, during the outro or end screens, or while
        // queued moves play.
        if (state == 6 || state == 7 || isAnimating() || state == 9) {
            return;
        }

        if (dealMode) {
            paintStockHand(graphics);
        } else {

            CardPile pile = piles[selectedPile];
            int x = pile.x + 11;
            int y = pile.cardY(selectedCard);

            // A card below the top gets the hand 2 pixels under its y. The top card, or the -1
            // index of an empty pile, gets it 16 pixels under.
            if (selectedCard < piles[selectedPile].cards.size() - 1) {
                y += 2;
            } else {
                y += 16;
            }

            Image img;
            if (holdingCards) {
                // The "No" hand shows when the held run cannot go on this pile. The tutorial and
                // the source pile are exceptions, since a drop there puts the cards back.
                boolean canMove = canMoveSequence(moving, pile);
                if (canMove == false
                        && state != 8
                        && selectedPile != sourcePile) {
                    img = handSelectedNoImage;
                } else {
                    img = handSelectedImage;
                }
                // moving is repositioned every frame so the held run follows the hand.
                moving.x = pile.x;
                moving.y = y - 2;
                moving.paint(graphics);
            } else if (shakeFrames > 0) {
                img = handSelectedNoImage;
            } else {
                img = handImage;
            }
            Display.resetClip(graphics);

            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // dump a pile as { suit, number, faceUp } entries
    public String pileToString(CardPile pile) {
        String text = "{ ";
        for (int n = 0; n < pile.size(); ++n) {
            Card c = pile.cardAt(n);
            int faceUp = (c.faceUp == true) ? 1 : 0;
            // Each card becomes { suit, number, faceUp } with faceUp as 0 or 1, the same shape as
            // the partialLayout tables.
            text += "{ " + c.suit + ", " + c.number + ", " + faceUp + " }, ";
        }
        text += " },\n";
        return text;
    }

    public void handleKey(int key) {
        // All input is ignored while queued moves play.
        if (isAnimating()) {
            return;
        }

        // Key 10 leaves for the menu from any state, saving first unless in the tutorial.
        if (key == 10) {
            exitToMenu();
            return;
        }

        // Popup and tutorial states route keys on before the general popup check. Gameplay keys
        // reach handleKeyGame only in state 5 with no popup open.
        if (state == 4) {
            handleKeyIntro(key);
            return;
        } else if (state == 7) {
            handleKeyOuttro(key);
            return;
        } else if (state == 9) {
            handleKeyExit(key);
            return;
        } else if (state == 8) {
            handleKeyTutorial(key);
            return;
        }

        if (Popups.instance.active) {
            Popups.instance.handleKey(key);
            return;
        }

        if (state == 5) {
            handleKeyGame(key);
        }
    }

    // touch: a press picks up the run from the card under it (below a pile's cards it only moves
    // the hand there), or deals on the stock; a tap elsewhere works as fire
    public void pointerDown(int x, int y) {
        if (isAnimating()) {
            return;
        }
        // Outside normal play, or while a popup is up, any press acts as fire (key 5).
        if (Popups.instance.active || state != 5) {
            handleKey(5);
            return;
        }
        int n = pileUnder(x);
        // The stock area is everything at or below the stock's top and right of a point 24 pixels
        // before its left edge. A press there deals only when nothing is held.
        if (!holdingCards && deck.size() > 0 && y >= deck.y && x >= deck.x - 24) {
            dealMode = true;
            selectOrMove(false);
        } else if (n >= 0) {
            dealMode = false;
            selectedPile = n;
            // A negative index means no card is under the press. A held run is still dropped on
            // this pile, but nothing new is picked up.
            int card = piles[n].indexAt(y);
            if (!holdingCards && card >= 0) {
                selectedCard = card;
            }
            if (holdingCards || card >= 0) {
                selectOrMove(false);
            }
            // When nothing is held after the action, the selection goes back to the pile's top
            // card. This covers a drop and a failed pick-up alike.
            if (!holdingCards) {
                refreshSelection();
            }
        }
        updateSoftKeys();
    }

    // touch: a release over another pile drops the cards held there
    public void pointerUp(int x, int y) {
        // Only a release over a pile other than the source drops the held run. Releasing over the
        // source or between piles leaves it held, so a later tap can place it.
        int n = holdingCards && state == 5 ? pileUnder(x) : -1;
        if (n >= 0 && n != sourcePile) {
            selectedPile = n;
            selectOrMove(false);
            updateSoftKeys();
        }
    }

    /**
     * Returns the first pile whose Card.WIDTH-wide column contains x, or -1 for the gaps between
     * piles and anywhere off the row.
     */
    public int pileUnder(int x) {
        for (int n = 0; n < piles.length; ++n) {
            if (x >= piles[n].x && x < piles[n].x + Card.WIDTH) {
                return n;
            }
        }
        return -1;
    }

    public void handleKeyIntro(int key) {
        // Key 12 is treated as fire, so either key closes the popup.
        if (key == 12) {
            key = 5;
        }
        Popups.instance.handleKey(key);
    }

    public void handleKeyOuttro(int key) {
        if (key == 12) {
            key = 5;
        }
        Popups.instance.handleKey(key);
    }

    public void handleKeyGame(int key) {
        switch (key) {
            // Left and right do nothing in deal mode; up leaves deal mode and down enters it.
            case 1: // left
                if (!dealMode) {
                    moveSelection(-1);
                }
                break;
            case 2: // right
                if (!dealMode) {
                    moveSelection(+1);
                }
                break;
            case 3: // up
                if (holdingCards) {
                    // nothing to do while holding cards
                } else if (dealMode) {
                    dealMode = false;
                    refreshSelection();
                } else if (selectedCard > 0) {

                    // only raise the selection over a movable run
                    if (canRaiseSelection() || state == 8) {
                        selectedCard--;
                    } else {
                        // In the tutorial the selection rises even over cards that would not lift,
                        // so the scripted keys are never turned into a shake.
                        shakeFrames = shakeAmount;
                    }
                }
                break;
            case 4: // down
                if (holdingCards) {
                    // nothing to do while holding cards
                } else if (dealMode) {
                    // already on the stock
                } else {
                    // Down walks toward the top card and then onto the stock. With an empty stock
                    // the hand shakes instead.
                    if (selectedCard < piles[selectedPile].cards.size() - 1) {
                        selectedCard++;
                    } else if (deck.size() > 0) {
                        dealMode = true;
                    } else {
                        shakeFrames = shakeAmount;
                    }
                }
                break;
            case 5: // fire
                selectOrMove(false);
                break;
            // Key 27 logs the current layout through traceState.
            case 27:
                traceState();
                break;
            case 57: // undo
                // A restricted quest spends one undo per press. At zero the count drops to -1 and
                // is reset to 0 without undoing. For example, with 1 left the first press undoes
                // and leaves 0, and the second does nothing.
                if (GameConfig.questMode && questType == 2) {
                    undosLeft--;
                    if (undosLeft < 0) {
                        undosLeft = 0;
                        GameUtil.log("No undos left, can't undo now!");
                    } else {
                        GameUtil.log("Now got: " + undosLeft + " undos left.");
                        undo();
                    }
                } else {
                    GameUtil.log("Undo without restrictions.");
                    undo();
                }
                // refresh the selection in case the selected card just disappeared
                refreshSelection();
                break;
            default:
                break;
        }
        updateSoftKeys();
    }

    /**
     * Used to choose the soft keys. A restricted quest with no undos left says no even while cards
     * are held. Otherwise any history entry, or a held run that could be put back, says yes.
     */
    public boolean canUndo() {
        GameUtil.log("gotUndo");

        if (GameConfig.questMode && questType == 2) {
            GameUtil.log("In quest mode...");
            if (undosLeft <= 0) {
                GameUtil.log("FALSE - no more undos allowed");
                return false;
            }
        }
        if (undoHistory.size() > 0) {
            GameUtil.log("TRUE: history size: " + undoHistory.size());
            return true;
        }
        if (holdingCards) {
            GameUtil.log("TRUE: in move mode.");
            return true; // can move back.
        }
        GameUtil.log("FALSE");
        return false;
    }

    public void updateSoftKeys() {
        GameUtil.log("updateSoftKeys. state: " + state + " gotundo: " + canUndo());
        // The tutorial keeps its own keys. Otherwise the undo set appears only while canUndo
        // holds.
        if (state == 8) {
            Hud.setSoftKeys(GameConfig.softKeysTutorial);
        } else if (canUndo()) {
            Hud.setSoftKeys(GameConfig.softKeysUndo);
        } else {
            Hud.setSoftKeys(GameConfig.softKeysGame);
        }
    }

    public void handleKeyTutorial(int key) {
        // Key 31 leaves the tutorial at any step without saving.
        if (key == 31) {
            exitFromTutorial();
            return;
        }

        // In step 7, fire sets the delay to 1, so the long scripted list then plays one key per
        // tick.
        if (tutorialStep == 7) {
            if (key == 5) {
                timedMoveDelay = 1;
                return;
            }
        }

        if (key == 5) {
            // skip wait!
            if (waitFrames > 0 && (timedMoves == null || timedMoveIndex >= timedMoves.length)) {
                GameUtil.log("Skipping timer.");
                waitFrames = 0;
            }
        }
        // Closing a popup moves to the next step, so popup steps wait here until the player
        // dismisses them.
        if (Popups.instance.active) {
            boolean continuePopup = Popups.instance.handleKey(key);
            if (!continuePopup) {
                GameUtil.log("message box no longer active.");
                advanceTutorial();
            }
            return;
        }
    }

    public void moveSelection(int dir) {
        // In play the index wraps: left from 0 gives 6, and right from 6 gives 0.
        selectedPile += dir;
        if (selectedPile < 0) {
            selectedPile = 6;
            // no wrapping in the tutorial
            if (state == 8) {
                selectedPile = 0;
            }
        } else if (selectedPile >= 7) {
            selectedPile = 0;
            // no wrapping in the tutorial
            if (state == 8) {
                selectedPile = 6;
            }
        }
        refreshSelection();
    }

    public void refreshSelection() {
        // re-calculate card
        selectedCard = piles[selectedPile].cards.size() - 1;
        // Leaves deal mode once the stock has emptied, so the hand goes back to the piles.
        if (dealMode && deck.size() == 0) {
            // exit deal mode
            dealMode = false;
        }
    }

    public void showNoMoveMessage() {
        // The shake and the popup together tell the player the stock cannot be dealt.
        shakeFrames = shakeAmount;
        Popups.instance.show(GameConfig.texts[150]);
    }

    /**
     * Deals from the stock in deal mode, otherwise picks up or drops the selected cards.
     */
    public void selectOrMove(boolean cancel) {
        if (dealMode) {
            // Dealing needs every pile to hold at least one card; otherwise the no-move message
            // and shake are shown.
            if (allPilesNonEmpty()) {
                dealRemainingStock();
                if (deck.size() == 0) {
                    // nothing left so exit the deal mode
                    dealMode = false;
                    refreshSelection();
                }
            } else {
                showNoMoveMessage();
            }
        } else {
            // The same-pile check runs even when nothing is held, but cancel only affects the drop
            // branch.
            if (selectedPile == sourcePile) {
                // auto cancel on same destination = source
                GameUtil.log("Converting valid move TO SAME DESTINATION into a cancel.");
                cancel = true;
            }
            CardPile pile = piles[selectedPile];

            if (holdingCards) {
                // An illegal drop sends the run back to the source, and a cancel or same-pile drop
                // lands there too. Only a legal drop on another pile is recorded, with the run's
                // length read before the cards leave moving.
                if (!canMoveSequence(moving, pile)) {
                    GameUtil.log("illegal move. returning to source pile.");
                    pile = piles[sourcePile];
                } else if (!cancel) {
                    pushMove(sourcePile, moving.cards.size(), selectedPile);
                }
                moving.moveCards(pile, moving.cards.size(), 0);
                holdingCards = false;

                // checkCompleteSuit runs on the selected pile even when the run went back to the
                // source. faceUpTopCards then turns a card left exposed on the source and records
                // that flip after the move.
                checkCompleteSuit(selectedPile);
                refreshSelection();
                faceUpTopCards();
            } else {
                // picking up
                faceUpTopCards();
                if (pile.cards.size() == 0) {
                    return;
                }
                Card c = (Card) pile.cards.elementAt(selectedCard);
                if (c.faceUp == false) {
                    return;
                }
                if (!isRun(pile, selectedCard, false)) {
                    return;
                }
                moving.clear();
                // Everything from selectedCard to the top moves. For example, index 3 of a 6-card
                // pile lifts 3 cards. Nothing is recorded yet; the history entry is written on the
                // drop.
                int numCards = pile.cards.size() - selectedCard;
                pile.moveCards(moving, numCards, 0);
                sourcePile = selectedPile;
                holdingCards = true;
                refreshSelection();
            }
        }
    }

    public boolean canRaiseSelection() {
        // At index 0 this returns true, but handleKeyGame only asks when selectedCard is above 0.
        if (selectedCard == 0) {
            return true;
        }

        CardPile pile = piles[selectedPile];
        int sel = selectedCard - 1;

        // Raising is allowed only if the card above is face up and heads a run to the top, so the
        // selection never covers a run that could not be lifted.
        Card c = (Card) pile.cards.elementAt(sel);

        // stop at face down cards
        if (c.faceUp == false) {
            return false;
        }

        // stop where the run is broken
        if (!isRun(pile, sel, false)) {
            return false;
        }
        return true;
    }

    public void faceUpTopCards() {
        // Each flip is pushed as its own record, which undo turns back before undoing the move
        // that came before it.
        for (int p = 0; p < 7; ++p) {
            Card c = piles[p].topCard();
            if (c != null && c.faceUp == false) {
                c.faceUp = true;
                pushFlip(p);
            }
        }
    }

    public void pushFlip(int pileIdx) {
        // undo treats a record with 0 in its middle byte as a flip and turns the card face down
        // when the last byte is positive.
        undoHistory.push(MoveHistory.encodeFlip(pileIdx, 1));
    }

    public void update() {
        // Each tick advances tickCount, counts the shake down unless a popup is open, runs the
        // current state's logic, and then applies any requested state change.
        tickCount++;
        if (!Popups.instance.active) {
            if (shakeFrames > 0) {
                shakeFrames--;
            }
        }
        switch (state) {
            case 3:
                updateShowBack();
                break;
            case 4:
                updateIntro();
                break;
            case 5:
                updateGameplay();
                break;
            case 6:
                updateWait();
                break;
            case 7:
                updateOuttro();
                break;
            case 8:
                updateTutorial();
                break;
            default:
                break;
        }
        updateState(false);
    }

    public void updateShowBack() {
        GameUtil.log("updateShowBack: " + waitFrames);
        if (waitFrames > 0) {
            waitFrames--;
        }
        // Reaching zero asks for the intro state.
        if (waitFrames == 0) {
            setNextState(4);
        }
    }

    public void updateWait() {
        if (waitFrames > 0) {
            waitFrames--;
        }
        if (waitFrames == 0) {
            setNextState(7);
        }
    }

    public void updateIntro() {
        // Play starts only once the popup is both inactive and fully closed.
        if (Popups.instance.active) {
            return;
        }

        if (Popups.instance.isClosed() == false) {
            return;
        }

        setNextState(5);
    }

    /**
     * The outro works the same way as the intro, but leads to the end state 9, where handleKeyExit
     * waits for a key.
     */
    public void updateOuttro() {
        if (Popups.instance.active) {
            return;
        }

        if (Popups.instance.isClosed() == false) {
            return;
        }

        setNextState(9);
    }

    public void exitAfterFinishing() {
        GameUtil.log("exitAfterFinishing");
        // The finished game's save is removed so it cannot be resumed.
        GameConfig.saveData[GameConfig.saveSlot] = null;

        if (gameFailed) {
            GameUtil.log("Failed, not unlocking anything.");
        } else if (GameConfig.questMode) {
            GameUtil.log("You've just completed level = " + GameConfig.gameLevel);

            // The unlock message is raised only the first time a level reaches the completed
            // marker 10.
            if (Progress.levels[GameConfig.gameLevel][2] != 10) {
                GameConfig.newUnlock = true;
                GameConfig.unlockMessage = GameConfig.texts[61];
                GameConfig.menuIndex = 2;
            }

            // save level completed
            Progress.levels[GameConfig.gameLevel][2] = 10;
        } else {
            // In normal mode the star count is only logged.
            logStars();
        }
        unloadResources();
        GameConfig.gameSuspended = false;
        GameConfig.currentScreen = World.MENU;
    }

    public int countStars() {
        GameUtil.log("getNumStars");

        int i;
        int maxStars = starThresholds.length;
        // One star is lost for each threshold the time has passed. 700 seconds passes 300 and 600
        // and stops at 900 with i = 2, giving 3 stars. 200 seconds gives 5, and anything over 1500
        // gives 0.
        for (i = 0; i < maxStars; ++i) {
            GameUtil.log("index: " + i);
            long thresholdMillis = starThresholds[i] * 1000L;
            if (elapsedTime <= thresholdMillis) {
                break;
            }
        }
        int starsAchieved = maxStars - i;
        GameUtil.log("starsAchieved: " + starsAchieved);
        return starsAchieved;
    }

    public void logStars() {
        int stars = countStars();
        GameUtil.log("Stars Achieved: " + stars);
    }

    public void exitFromTutorial() {
        GameUtil.log("exitFromTutorial - not saving, returning to menu.");
        GameConfig.gameSuspended = false;
        GameConfig.currentScreen = World.MENU;
    }

    public void exitToMenu() {
        // Clearing timerMark means time spent in the menu is not counted, because the next
        // updateTimer only takes a fresh reading.
        timerMark = -1;
        if (state == 8) {
            exitFromTutorial();
            return;
        }
        // Tutorials leave without saving. Other games are saved and marked suspended, so init
        // resumes them instead of restarting.
        storeSave();

        GameConfig.gameSuspended = true;
        GameConfig.currentScreen = World.MENU;
    }

    // handles timer and queued animations.
    public void updateGameplay() {
        updateTimer();

        if (isAnimating()) {
            playQueuedMove();
        }
    }

    // accumulate play time and fail the game when a timed game runs out
    public void updateTimer() {
        // Returns early while a popup is open.
        if (Popups.instance.active) {
            return;
        }
        long currMillis = GameUtil.now();
        if (timerMark == -1) {
            timerMark = currMillis;
            return;
        } else {
            // For example, marks 1000 ms apart in state 5 add 1000 to elapsedTime. Outside state 5
            // only the mark moves.
            if (state == 5) {
                elapsedTime += currMillis - timerMark;
            }
            timerMark = currMillis;
        }
        if (!timerEnabled) {
            return;
        }

        // The game fails once elapsed time reaches the limit. With a 600000 ms limit, 600000
        // elapsed leaves 0 and goes to the outro.
        if ((timeLimit - elapsedTime) > 0) {
            return;
        }

        GameUtil.log("Time out on a timed game. setting failed and going to outtro.");
        gameFailed = true;
        setNextState(7);
    }

    public void dealRemainingStock() {
        if (deck.cards.size() == 0) {
            return;
        }
        int n = 0;
        // One card goes to each pile in order until the stock runs out, and n counts the piles
        // reached, for example 3 with a 3-card stock. The record uses source -1, so undo takes one
        // card back from piles 0 to n - 1.
        for (int pile = 0; pile < 7 && deck.size() != 0; ++pile, ++n) {
            deck.moveCards(piles[pile], 1, 1);
        }
        pushMove(-1, n, 0);
        // A dealt card can finish a run on any pile, so all seven are checked.
        checkAllSuits();
    }

    public void checkAllSuits() {
        for (int p = 0; p < 7; ++p) {
            checkCompleteSuit(p);
        }
    }

    /**
     * A king run may only go onto an empty pile; anything else goes onto an empty pile
     * or onto a face up card one higher.
     */
    public boolean canMoveSequence(CardPile source, CardPile dest) {
        // Only the run's first card is compared, and suits are ignored. For example, a run
        // starting at number 6 fits on a face-up 7 or on an empty pile. Number 12 goes only onto
        // an empty pile.
        Card sourceCard = (Card) source.cards.elementAt(0);
        if (sourceCard.number == 12) {
            return (dest.cards.size() == 0);
        }

        if (dest.cards.size() == 0) {
            return true;
        }

        Card destCard = (Card) dest.cards.elementAt(dest.cards.size() - 1);
        if (!destCard.faceUp) {
            return false;
        }
        if (destCard.number == (sourceCard.number + 1)) {
            return true;
        }
        return false;
    }

    // checks that the cards from start to the end of the pile are face up and descending
    public boolean isRun(CardPile pile, int start, boolean strictSuitsMatter) {
        // A single face-up card is a run of one. For example, numbers 9, 8, 7 from start give
        // true, while 9, 8, 6 or any face-down card gives false. With strictSuitsMatter set, every
        // card must also share the first card's suit.
        Card c = pile.cardAt(start);
        if (c == null) {
            return false;
        }
        if (c.faceUp == false) {
            return false;
        }
        int suit = c.suit;
        int number = c.number;
        for (int n = start + 1; n < pile.size(); ++n) {
            c = pile.cardAt(n);
            if (c.faceUp == false) {
                return false;
            }
            if (strictSuitsMatter) {
                if (c.suit != suit) {
                    return false;
                }
            }
            if (c.number != (number - 1)) {
                return false;
            }
            number = c.number;
        }
        return true;
    }

    public void resetTimer() {
        timerMark = -1;
    }

    public void undo() {
        // A held run is put back on its source without a history entry, and nothing is popped.
        if (holdingCards) {
            selectedPile = sourcePile;
            selectOrMove(true);
            holdingCards = false;
            return;
        }

        if (undoHistory.size() <= 0) {
            GameUtil.log("No undo states.");
            return;
        }

        byte[] move = undoHistory.pop();
        // In the undo history a flip record has 0 as its count. A positive last byte means the
        // card was turned up, so it is turned down again.
        if (move[1] == 0) {
            // card flip
            byte pile = move[0];
            byte flip = move[2];
            Card c = piles[pile].topCard();
            if (c == null) {
                GameUtil.log("ARGH! null card!");
                return;
            }
            if (flip > 0) {
                c.faceUp = false;
            } else if (flip < 0) {
                c.faceUp = true;
            }
            // a flip always follows another move, so undo that too
            undo();
            return;
        }
        byte pileFrom = move[0];
        byte numCards = move[1];
        byte pileTo = move[2];
        // The deal record is undone from the highest pile down, returning one card from each of
        // piles n - 1 to 0 to the stock.
        if (pileFrom == -1) {
            // take one card from each dealt pile back to the deck
            for (int n = numCards - 1; n >= 0; --n) {
                piles[n].moveCards(deck, 1, -1);
            }
            return;
        }
        if (pileTo == -2) {
            // a completed suit, also undo the move that completed it
            finished.moveCards(piles[pileFrom], numCards, 0);
            undo();
            return;
        }
        if (pileTo == -1) {
            deck.moveCards(piles[pileFrom], numCards, 0);
            return;
        }
        // An ordinary move is reversed by moving the same number of cards from the destination
        // back to the source.
        piles[pileTo].moveCards(piles[pileFrom], numCards, 0);
    }

    // play the next queued move
    public void playQueuedMove() {
        if (animationQueue.size() == 0) {
            GameUtil.log("No animation queue items");
            return;
        }
        byte[] move = animationQueue.poll();
        // Here a flip record toggles the card instead of setting a side.
        if (move[1] == 0) {
            byte pile = move[0];
            Card c = piles[pile].topCard();
            if (c == null) {
                GameUtil.log("ARGH! null card!");
                return;
            }
            c.faceUp = !(c.faceUp);
            return;
        }
        byte pileFrom = move[0];
        byte numCards = move[1];
        byte pileTo = move[2];

        // pileAt turns -1 and -2 into the stock and finished pile, so queued deals and suit moves
        // use the same path as pile moves.
        CardPile from = pileAt(pileFrom);
        CardPile to = pileAt(pileTo);
        from.moveCards(to, numCards, 0);
        // refresh the selection in case the selected card just disappeared
        refreshSelection();
        checkGameComplete();
    }

    public CardPile pileAt(int n) {
        // Any value other than -1 or -2 indexes the seven piles directly.
        if (n == -1) {
            return deck;
        }
        if (n == -2) {
            return finished;
        }
        return piles[n];
    }

    // move a complete king-to-ace run of one suit to the finished pile
    public void checkCompleteSuit(int pileIndex) {
        CardPile pile = piles[pileIndex];
        Card c = pile.topCard();
        if (c == null) {
            GameUtil.log("checkCompleteSuit: nope, pile is empty (how??)");
            return;
        }

        // A complete run must end in number 0 on top.
        if (c.number != 0) {
            return;
        }

        int limit = 13;
        if (pile.size() < limit) {
            return;
        }

        int n;
        // The numbers fall by one per card down to 0, so a run from n to the top has at most 13
        // cards. The loop only tries starts leaving at least 13, so only n = size - 13 can
        // succeed.
        for (n = 0; n <= pile.size() - limit; ++n) {
            if (isRun(pile, n, true)) {
                break;
            }
        }
        if (n > pile.size() - limit) {
            return;
        }

        // The top 13 cards leave and are recorded as a move to -2, so undo can return them.
        // checkGameComplete may end the game; otherwise a popup reports the suits left.
        pile.moveCards(finished, limit, 0);
        GameUtil.log("GOT A RUN! transferred it to the finished pile.");
        pushMove(pileIndex, limit, -2);
        GameConfig.pendingSound = 7;
        if (checkGameComplete()) {
            return;
        }

        Popups.instance.show(makeSuitsLeftText());
    }

    public String makeSuitsLeftText() {
        // For example, 26 finished cards leave 26, which fills the %1 slot with 2.
        int cardsLeft = 52 - finished.size();
        int suitsLeft = cardsLeft / 13;
        return GameUtil.replace(GameConfig.texts[149], "%1", suitsLeft + "");
    }

    // no empty piles
    public boolean allPilesNonEmpty() {
        for (int n = 0; n < 7; ++n) {
            if (piles[n].size() == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean checkGameComplete() {
        // Only state 5 can end the game, so the tutorial never finishes this way. Completion means
        // all seven piles are empty; the stock is not looked at.
        if (state != 5) {
            return false;
        }
        for (int n = 0; n < 7; ++n) {
            if (piles[n].size() > 0) {
                return false;
            }
        }
        GameUtil.log("Game complete!!");
        setNextState(6);
        return true;
    }

    public void loadResources() {
        if (GameConfig.questMode) {
            // Quest levels use per-level background and character images, while normal play uses
            // background 3 and a fixed character image.
            GameConfig.backgroundImage = GameUtil.loadImage("/" + GameConfig.backgroundFiles[GameConfig.gameLevel]);
        } else {
            GameConfig.backgroundImage = GameUtil.loadImage("/" + GameConfig.backgroundFiles[3]);
        }
        showBackground = true;
        // A missing or one-pixel-high background turns background drawing off.
        if (GameConfig.backgroundImage == null || GameConfig.backgroundImage.getHeight() == 1) {
            showBackground = false;
        }

        if (GameConfig.questMode) {
            Popups.instance.setFace(GameUtil.loadImage("/Char" + GameConfig.characterIds[GameConfig.gameLevel] + ".png"));
        } else {
            Popups.instance.setFace(GameUtil.loadImage("/Char5.png"));
        }

        Card.frontsImage = GameUtil.loadImage("/Cards.png");
        Card.backImage = GameUtil.loadImage("/Cards_Back.png");

        handImage = GameUtil.loadImage("/Solitaire_Hand.png");

        handSelectedImage = GameUtil.loadImage("/Solitaire_Hand_Selected.png");

        handSelectedNoImage = GameUtil.loadImage("/Solitaire_Hand_Selected_No.png");
    }

    /**
     * Unload any graphics resources because we quit the game...
     */
    public void unloadResources() {
        GameUtil.log("Unload Solitaire resources...");

        if (handSelectedNoImage != null) {
            handSelectedNoImage = null;
        }
        if (handSelectedImage != null) {
            handSelectedImage = null;
        }
        if (handImage != null) {
            handImage = null;
        }
        if (Card.backImage != null) {
            Card.backImage = null;
        }
        if (Card.frontsImage != null) {
            Card.frontsImage = null;
        }
    }

    public void updateState(boolean forceUpdate) {
        // Without force, nothing happens unless a new state was requested, so each state's entry
        // work runs once per transition.
        if (!forceUpdate && state == nextState) {
            return;
        }
        GameUtil.log("updateState");
        state = nextState;
        switch (state) {
            // States 0 and 1 only step forward, one per tick, so state 2, which loads resources
            // and picks the difficulty, is entered two ticks after state 0.
            case 0:
                setNextState(1);
                break;
            case 1:
                setNextState(2);
                break;
            case 2:
                loadResources();
                initDifficulty();
                break;
            case 3:
                waitFrames = Timing.WAIT_AT_THE_END_SECONDS;
                break;
            case 4:
                initIntro();
                break;
            case 5:
                // A seed of 0 means a random deal, unless a saved game is loaded.
                startGame(suitCount, 0);
                updateSoftKeys();
                break;
            case 6:
                Hud.setSoftKeys(GameConfig.softKeysNone);
                waitFrames = Timing.WAIT_AT_THE_END_SHORT_SECONDS;
                break;
            case 7:
                initOuttro();
                break;
            case 8:
                resetTutorial();
                break;
            case 9:
                initEnd();
                break;
            default:
                break;
        }
        GameUtil.log("~updateState");
    }

    // make text for startup dialogs
    public String makeTimeText(int lvl, int suits, boolean showNoLimits) {
        String text;
        // Resumed quests pass showNoLimits as true and get a fixed text in place of the limit.
        if (showNoLimits) {
            return GameConfig.texts[144];
        }

        // The limit is shown in whole minutes, for example 480 seconds for level 11 gives 8.
        int limitMinutes = timeLimits[lvl] / 60;
        text = GameConfig.texts[143];
        text = GameUtil.replace(text, "%1", suits + "");
        text = GameUtil.replace(text, "%2", limitMinutes + "");
        return text;
    }

    // make text for startup dialogs
    public String makeLayoutText(int suits) {
        String text;

        text = GameConfig.texts[145];
        text = GameUtil.replace(text, "%1", suits + "");
        return text;
    }

    // make text for startup dialogs
    public String makeUndoLimitText(int lvl, int suits) {
        String text;
        int undoCount = undoLimits[lvl];
        text = GameConfig.texts[146];
        text = GameUtil.replace(text, "%1", undoCount + "");
        text = GameUtil.replace(text, "%2", suits + "");
        return text;
    }

    // make text for startup dialogs
    public String makeFewUndosText(int suits) {
        String text;
        text = GameConfig.texts[147];
        text = GameUtil.replace(text, "%1", suits + "");
        return text;
    }

    public String makeQuestText(int lvl, boolean showNoLimits) {
        String msg;

        // The cases follow questTypeTable and suitsForLevel. Timed levels show the time text,
        // levels 1 and 8 the undo limit, 3, 5, 10 and 12 the layout text, and 6 and 13 the
        // few-undos text.
        switch (lvl) {
            case 0:
            case 2:
            case 4:
                msg = makeTimeText(lvl, 1, showNoLimits);
                break;
            case 1:
                msg = makeUndoLimitText(lvl, 1);
                break;
            case 3:
            case 5:
                msg = makeLayoutText(1);
                break;
            case 6:
                msg = makeFewUndosText(1);
                break;
            case 7:
            case 9:
            case 11:
                msg = makeTimeText(lvl, 2, showNoLimits);
                break;
            case 8:
                msg = makeUndoLimitText(lvl, 2);
                break;
            case 10:
            case 12:
                msg = makeLayoutText(2);
                break;
            case 13:
                msg = makeFewUndosText(2);
                break;
            case 14:
                msg = makeTimeText(lvl, 4, showNoLimits);
                break;
            default:
                GameUtil.log("EEP! makeQuestText: Unhandled level: " + lvl);
                msg = "makeQuestText ERROR";
        }

        return msg;
    }

    public void initIntro() {
        GameUtil.log("Solitaire: InitIntro");

        Hud.setSoftKeys(GameConfig.softKeysPopup);

        if (GameConfig.soundVolume > 0) {
            GameConfig.pendingSound = 1;
        }

        // The popup text depends on quest or normal mode and on whether a save is being resumed. A
        // resumed quest also repeats its rules under the greeting.
        if (GameConfig.questMode) {
            String msgText;
            if (GameConfig.resumeGame) {
                GameUtil.log("Quest mode. Resuming Game.");
                msgText = GameConfig.texts[187] + "\n" + makeQuestText(GameConfig.gameLevel, true);
            } else {
                GameUtil.log("Quest mode. New game.");
                msgText = GameConfig.texts[186];
            }
            Popups.instance.show(msgText);
        } else {
            if (!GameConfig.resumeGame) {
                GameUtil.log("Normal mode. New game.");
                Popups.instance.show(GameConfig.texts[129]);
            } else {
                GameUtil.log("Normal mode. Resuming.");
                Popups.instance.show(GameConfig.texts[131]);
            }
        }
    }

    public void initDifficulty() {
        // Tutorials skip the show-back and intro states and go straight to state 8 with one suit.
        if (GameConfig.tutorialMode) {
            suitCount = 1;
            setNextState(8);
            return;
        }
        if (GameConfig.questMode) {
            suitCount = (suitsForLevel[GameConfig.gameLevel]);
        } else if (GameConfig.difficulty == 0) {
            suitCount = (1);
        } else if (GameConfig.difficulty == 1) {
            suitCount = (2);
        } else if (GameConfig.difficulty == 2) {
            suitCount = (4);
        }
        GameUtil.log("Game Difficulty: " + GameConfig.difficulty + " NUM_SUITS: " + suitCount);
        // Resuming overrides the suit count with 1 and sets loadPending. That count only matters
        // if loading fails and startGame deals a new game instead.
        if (GameConfig.resumeGame) {
            suitCount = 1;
            loadPending = true;
        }
        setNextState(3);
    }

    public void initOuttro() {
        GameUtil.log("initOuttro");
        Hud.setSoftKeys(GameConfig.softKeysPopup);

        // Quests pick a failure or success sound and text from gameFailed, while normal play
        // always gets the success sound and its own text.
        if (GameConfig.questMode) {
            GameUtil.log("Quest mode.");
            if (gameFailed) {
                GameUtil.log("... Failed!");
                GameConfig.pendingSound = 4;
                Popups.instance.show(GameConfig.texts[141]);
            } else {
                GameConfig.pendingSound = 3;
                Popups.instance.show(GameConfig.texts[142]);
            }
        } else {
            GameConfig.pendingSound = 3;
            GameUtil.log("Normal mode.");
            Popups.instance.show(GameConfig.texts[130]);
        }
    }

    // counts down waitFrames; false once it has run out
    public boolean tickWait() {
        // A negative count is clamped to zero.
        if (waitFrames <= 0) {
            waitFrames = 0;
            return false;
        } else {
            --waitFrames;
            return true;
        }
    }

    public void setTimedMoves(int[] moves, int delay) {
        // A new list restarts at index 0 with the given delay between keys.
        timedMoves = moves;
        timedMoveIndex = 0;
        timedMoveDelay = delay;
    }

    public void initEnd() {
        Hud.setSoftKeys(GameConfig.softKeysTutorial);
    }

    public void handleKeyExit(int key) {
        // On the end screen, key 31 or fire finishes the game and returns to the menu.
        if (key == 31 || key == 5) {
            exitAfterFinishing();
        }
    }

    public void runTimedMoves() {
        // Once the list is used up, the pause set by waitSeconds counts down here, so the two
        // seconds come after the scripted keys rather than before them.
        if (timedMoveIndex >= timedMoves.length) {
            // wait a moment and then move to next stage
            if (tickWait()) {
                return;
            }
            advanceTutorial();
            return;
        }
        // For example, with delay 4 a key is sent only when tickCount is a multiple of 4.
        if (tickCount % timedMoveDelay != 0) {
            return;
        }

        // Scripted codes are turned into handleKeyGame's key numbers, so they pass through the
        // same rules as a player's keys.
        switch (timedMoves[timedMoveIndex]) {
            case 0: // up
                handleKeyGame(3);
                break;
            case 1: // down
                handleKeyGame(4);
                break;
            case 2: // left
                handleKeyGame(1);
                break;
            case 3: // right
                handleKeyGame(2);
                break;
            case 4: // select
                handleKeyGame(5);
                break;
            default:
                break;
        }
        timedMoveIndex++;
    }

    public void updateTutorial() {
        // Popups are updated every tick here, and queued moves play before any step logic runs.
        Popups.instance.update();

        if (isAnimating()) {
            playQueuedMove();
            return;
        }

        // Popup steps fall to the default case and advance from handleKeyTutorial when the popup
        // closes.
        switch (tutorialStep) {
            case 1:
                // startup wait
                if (tickWait()) {
                    return;
                }
                advanceTutorial();
                break;
            case 3:
                // waiting for flash to end...
                if (flashFrames == 0) {
                    advanceTutorial();
                }
                break;
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
                runTimedMoves();
                break;
            default:
                break;
        }
    }

    public void resetTutorial() {
        // Piles are created here because the seeded game only starts at step 1. Step 0 waits for
        // this first popup to close.
        createPiles();
        selectedPile = 0;
        Hud.setSoftKeys(GameConfig.softKeysTutorial);
        Popups.instance.show(GameConfig.texts[132]);
        tutorialStep = 0;
        waitFrames = 0;
    }

    public void setNextState(int newState) {
        // Repeated requests for the same target are ignored.
        if (nextState == newState) {
            return;
        }
        nextState = newState;
    }

    public void pushMove(int source, int count, int dest) {
        // undo reads each record back as source, count and destination.
        undoHistory.push(MoveHistory.encodeMove(source, count, dest));
    }

    public void storeSave() {
        GameConfig.saveData[GameConfig.saveSlot] = serializeGame();
    }

    public byte[] serializeGame() {
        GameUtil.log("Solitaire: Saving.");
        byte[] data = null;
        // The field order here is the save format. loadGame reads the same fields in the same
        // order, so both must change together.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(GameConfig.gameLevel);
            GameUtil.log("Stored gameLevel: " + GameConfig.gameLevel);
            dos.writeInt(questType);
            dos.writeBoolean(timerEnabled);
            dos.writeLong(timeLimit);
            GameUtil.log("Saved timer data: " + timerEnabled + ":" + timeLimit);

            // all the piles, then the bits.
            for (int p = 0; p < 7; ++p) {
                dos.write(piles[p].toBytes());
            }

            dos.write(deck.toBytes());
            dos.write(finished.toBytes());
            dos.write(moving.toBytes());

            dos.writeLong(elapsedTime);

            dos.writeInt(selectedPile);
            dos.writeInt(selectedCard);
            dos.writeBoolean(dealMode);
            dos.writeBoolean(holdingCards);
            dos.writeInt(sourcePile);

            dos.write(undoHistory.toBytes());
            dos.writeInt(undosLeft);
            dos.flush();
            data = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
            // On an exception data stays null, so storeSave clears the slot and a later loadGame
            // finds no save.
            System.out.println("********************** Error saving Solitaire:\n\n" + e);
        }
        GameUtil.log("Solitaire: Saved.");
        return data;
    }

    public byte[] readPile(DataInputStream dis) {
        byte[] data = null;
        try {
            // A pile is read as a count byte followed by three bytes per card.
            byte size = dis.readByte();
            data = new byte[size * 3];
            dis.read(data, 0, size * 3);
        } catch (Exception e) {
            // On an error the result is null or a partly filled array.
            GameUtil.log("Error reading pile from datainputstream:\n\n" + e);
        }
        return data;
    }

    public boolean loadGame() {
        GameUtil.log("Solitaire: Loading.");

        byte[] snapshot = GameConfig.saveData[GameConfig.saveSlot];
        // No snapshot returns false, so startGame deals a new game.
        if (snapshot == null) {
            GameUtil.log("No save data found. NULL.");
            return false;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(snapshot);
            DataInputStream dis = new DataInputStream(bais);
            // Everything is read into locals first, so an exception while reading leaves the
            // game's fields as they were and returns false.
            int gameLevel = dis.readInt();
            GameUtil.log("gameLevel: " + gameLevel);
            int savedQuestType = dis.readInt();
            GameUtil.log("questMode: " + savedQuestType);
            boolean timerMode = dis.readBoolean();
            GameUtil.log("timerMode: " + timerMode);
            long maxTime = dis.readLong();
            GameUtil.log("maxTime: " + maxTime);

            byte[][] pileData = new byte[7][];
            for (int p = 0; p < 7; ++p) {
                pileData[p] = readPile(dis);
                GameUtil.log("read pile: " + p);
            }

            byte[] deckData = readPile(dis);
            GameUtil.log("read deck.");
            byte[] finishedData = readPile(dis);
            GameUtil.log("read finished.");
            byte[] movingData = readPile(dis);
            GameUtil.log("read moving.");
            long timeElapsed = dis.readLong();
            GameUtil.log("timeElapsed: " + timeElapsed);
            int pileSelect = dis.readInt();
            GameUtil.log("pileSelect: " + pileSelect);
            int cardSelect = dis.readInt();
            GameUtil.log("cardSelect: " + cardSelect);
            boolean deckSelected = dis.readBoolean();
            GameUtil.log("deckSelected: " + deckSelected);
            boolean moveMode = dis.readBoolean();
            GameUtil.log("moveMode: " + moveMode);
            int moveSource = dis.readInt();
            GameUtil.log("moveSourcePile: " + moveSource);
            // The history count is a single byte with three bytes per record, matching how
            // undoHistory.fromBytes receives it.
            byte numMoves = dis.readByte();
            GameUtil.log("historySize: " + numMoves);
            int historyLength = numMoves * 3;
            byte[] moves = new byte[historyLength];
            dis.read(moves, 0, historyLength);
            GameUtil.log("read history");
            int undoLeft = dis.readInt();
            GameUtil.log("undoLeft: " + undoLeft);
            GameUtil.log("Load completed successfully, copying in shadowed variables.");

            // The level comes from the save, so a resumed game keeps its own level.
            GameConfig.gameLevel = gameLevel;
            GameUtil.log("Restored gameLevel: " + GameConfig.gameLevel);
            questType = savedQuestType;
            // Timer settings come straight from the save, with timeLimit already in milliseconds,
            // so startTimer is not run again.
            timerEnabled = timerMode;
            timeLimit = maxTime;
            GameUtil.log("Loaded timer data: " + timerEnabled + ":" + timeLimit);

            for (int pl = 0; pl < 7; ++pl) {
                piles[pl].fromBytes(pileData[pl]);
            }
            deck.fromBytes(deckData);
            finished.fromBytes(finishedData);
            moving.fromBytes(movingData);

            elapsedTime = timeElapsed;
            selectedPile = pileSelect;
            selectedCard = cardSelect;
            dealMode = deckSelected;
            holdingCards = moveMode;
            sourcePile = moveSource;
            undoHistory.fromBytes(moves);
            undosLeft = undoLeft;
            dis.close();

            GameUtil.log("Solitaire: Loaded!");
            return true;
        } catch (Exception e) {
            System.out.println("*************** EEEEK Error loading Solitaire:\n\n" + e);
            return false;
        }
    }

    public void advanceTutorial() {
        tutorialStep++;
        GameUtil.log("Moved to tutorial state: " + tutorialStep);
        // Steps run from 0 to 16. Step 1 starts a seeded game and pauses, and step 3 flashes the
        // stock. Odd steps from 5 to 15 play a scripted list and then pause. Even steps show a
        // popup, and step 17 leaves.
        if (tutorialStep >= 17) {
            GameUtil.log("Finished last tutorial state");
            exitFromTutorial();
            return;
        }
        switch (tutorialStep) {
            case 0:
                Popups.instance.show(GameConfig.texts[132]);
                break;
            case 1:
                startGame(suitCount, 7863464377383008335L);
                waitSeconds(2);
                break;
            case 2:
                Popups.instance.show(GameConfig.texts[133]);
                break;
            case 3:
                flashFrames = GameConfig.fps * 4;
                break;
            case 4:
                Popups.instance.show(GameConfig.texts[134]);
                break;
            case 5:
                setTimedMoves(tutorialStep5Moves, 4);
                waitSeconds(2);
                break;
            case 6:
                Popups.instance.show(GameConfig.texts[135]);
                break;
            case 7:
                setTimedMoves(tutorialStep7Moves, 3);
                waitSeconds(2);
                break;
            case 8:
                // Step 8 starts a second seeded game for the remaining scripted steps.
                startGame(suitCount, 4078325726539578884L);
                Popups.instance.show(GameConfig.texts[136]);
                break;
            case 9:
                setTimedMoves(tutorialStep9Moves, 4);
                waitSeconds(2);
                break;
            case 10:
                Popups.instance.show(GameConfig.texts[137]);
                break;
            case 11:
                setTimedMoves(tutorialStep11Moves, 4);
                waitSeconds(2);
                break;
            case 12:
                Popups.instance.show(GameConfig.texts[138]);
                break;
            case 13:
                setTimedMoves(tutorialStep13Moves, 4);
                waitSeconds(2);
                break;
            case 14:
                Popups.instance.show(GameConfig.texts[139]);
                break;
            case 15:
                // Step 15 plays its five keys slowly, one every 12 ticks.
                setTimedMoves(tutorialStep15Moves, 12);
                waitSeconds(2);
                break;
            case 16:
                Popups.instance.show(GameConfig.texts[140]);
                break;
            default:
                break;
        }
    }

    public void waitSeconds(int seconds) {
        // For example, 2 seconds at 20 frames per second gives 40 frames.
        waitFrames = seconds * GameConfig.fps;
        GameUtil.log("Waiting for " + seconds + " seconds - " + waitFrames + " frames.");
    }

    // log the current layout in the format used by the partial layouts
    public void traceState() {
        // The output lists the deck, the finished pile and then the seven piles, the order
        // loadPartialLayout reads, so it can be pasted in as a new partialLayout table.
        String text = "final static int MY_SAVED_GAME[][][] = {\n" + "// deck\n";
        text += pileToString(deck);
        text += "// finished\n";
        text += pileToString(finished);
        text += "// piles\n";
        for (int n = 0; n < 7; ++n) {
            text += pileToString(piles[n]);
        }
        text += "};\n";
        GameUtil.log("traceAllPiles:");
        GameUtil.log(text);
    }

    public void loadPartialLayout(int[][][] layout) {
        GameUtil.log("Loading partial game...");
        // layout[0] is the stock, layout[1] the finished pile and layout[2] to layout[8] the seven
        // piles, so a layout needs 9 entries.
        deck.setCards(layout[0]);
        finished.setCards(layout[1]);
        for (int n = 0; n < 7; ++n) {
            piles[n].setCards(layout[2 + n]);
        }
        // moving is cleared so no held run survives from the dealt game; holdingCards keeps the
        // false value startGame set.
        moving.clear();
    }
}
