/*
 * Runs a checkers screen as a byte state machine. Each frame, update() compares state with
 * nextState, calls setState() to do the entry work of a new state, and then runs that state's
 * per-frame step; paint() draws by state, and handleKey() and the pointer methods drive the menu
 * and the human's move choice. The board is an 8x8 byte grid, and a move is an int packing
 * from-row, from-col, to-row and to-col into nibbles, with bit 31 for a capture and bit 30 for a
 * man reaching an edge row. In a one-player game the computer takes its opening moves from tables
 * and then runs an alpha-beta search that continueSearch() advances one step per frame, with
 * multi-jumps expanded into capture sequences through a capture tree. Two-player games flip the
 * board between turns, so the mover's pieces are always the black values. setState() saves the
 * game into GameConfig.saveData before leaving a playable state, and deserializeState() resumes a
 * save through state 20.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Checkers game screen. */
public final class CheckersGame implements GameScreen
{
    /**
     * These fields, like labels and menuLabels, are read when the class is initialised, and the
     * labels copy entries of GameConfig.texts at that moment. The texts must therefore be loaded
     * before this class is first used.
     */
    private static String[] texts = GameConfig.texts;

	/**
	 * Layout defaults; on a fresh start init() sets each of these again, using 14-pixel squares,
	 * offsets 1 and 2, and a king lift of 5.
	 */
	private boolean hasBackground		= true;
	private boolean hasBoardImage		= true;
	private boolean useRectHighlight	= false;
	private boolean showCoordinates		= false;
	private int squareWidth				= 20;
	private int squareHeight 			= 20;
	/**
	 * Offset of the piece grid inside the board image; loadResources() sets both to zero when the
	 * board is drawn from rectangles.
	 */
	private int offsetX				    = 4;
	private int offsetY				    = 2;
	/**
	 * Number of pixels the king overlay is raised above the piece's bottom edge in drawPiece().
	 */
	private int kingLift				= 7;

	/** Message texts indexed by message id; negative ids are resolved by labelFor(). */
	private static final String[] labels =
	    { texts[93], texts[94], texts[51], "wins!", "draw!", texts[92],
	      "", texts[95], texts[96], texts[98], texts[101], texts[102], texts[103] };

    // ---- Fonts ----

	private Font coordFont;
	private Font boldFont;
	private Font smallFont;

    // ---- Images ----

	public Image boardImage;
	/**
	 * highlightImage and moveImage are loaded only when useRectHighlight is false; in that case
	 * the cursor and target markers use them instead of rectangles.
	 */
	public Image highlightImage;
	public Image moveImage;
	public Image blackPiece;
	public Image whitePiece;
	public Image kingImage;
	/**
	 * A strip of animation frames spaced availableHeight pixels apart; drawMoveHints() shows one
	 * frame through a clip the size of a square.
	 */
	public Image availableImage;

    // ---- Animation state ----

	private int animFrame;
	private int availableHeight;

	/**
	 * Frame sequence for the pulsing hint, rising from 0 to 4 and back; update() steps through it
	 * once per 50 ms and wraps to the start.
	 */
	private int[] pulseFrames =
	{ 0,1,2,3,4,3,2,1,0 };

	/**
	 * Total running time in ms, used for the cursor blink with 800 ms per phase.
	 */
	private long elapsedTime;
	private long lastTime;
	/**
	 * Set to 500 ms on entering state 9; while it is positive, update() and paint() return early.
	 */
	private long pauseTimer;
	/**
	 * Collects time during a search so that update() requests a repaint about every 500 ms.
	 */
	private long repaintTimer;
	private long frameTimer;
	private boolean needsRepaint;

    // ---- Board/turn state ----
	public byte playerColor;

	/**
	 * In a one-player game playerColor is 1, opponentColor is 0, and a currentTurn of 0 is the
	 * human's turn; two-player games use 0 and 1.
	 */
	public byte opponentColor;

	/**
	 * Holds 0 or 1, and is switched between playerColor and opponentColor on entering state 10.
	 */
	private byte currentTurn;

	private String player1Label;
	private String player2Label;

	/**
	 * pieceSelected and moveSelected mark the two steps of the human's move; update() in state 6
	 * acts once both are set.
	 */
	public boolean pieceSelected;
	public boolean moveSelected;

	/**
	 * The selection squares; clearSelection() sets them to -1.
	 */
	public byte selCol;
	public byte selRow;
	public byte targetCol;
	public byte targetRow;
	/**
	 * Cursor square, wrapped to 0..7 by handleKey(); a new game starts it at (4, 4).
	 */
	public byte cursorRow;
	public byte cursorCol;

	/**
	 * The moves the side to move may play now, built in state 1; during a multi-jump it holds only
	 * the captures of the jumping piece.
	 */
	private int[] legalMoves;
	/**
	 * Index into legalMoves of the move being played. The human sets it in state 6, and state 7
	 * sets it from the opening tables or from the search.
	 */
	private int moveIndex;
	/**
	 * The last move played. State 8 reads it, and in state 1 its landing square marks the piece
	 * that continues a multi-jump.
	 */
	private int currentMove;
	/**
	 * The moves whose squares drawMoveHints() marks: either legalMoves or the moves of the
	 * selected piece.
	 */
	private int[] highlightMoves;

	private boolean showHighlights;
	private boolean singleMove;

	/**
	 * Index of the human's first move; pickRandomIndex() uses it to choose the computer's reply.
	 */
	private int savedMove;
	/**
	 * firstStepDone and secondStepDone count the first two moves of the game, by either side, and
	 * decide when the computer stops using the opening tables.
	 */
	private boolean firstStepDone;
	private boolean secondStepDone;

	/**
	 * An 8x8 grid indexed [row][col]: 0 is empty, 1 a black man, 2 a white man, 3 a black king and
	 * 4 a white king.
	 */
	public byte[][] board;

	/**
	 * Chooses piece images in drawPiece(): with 1, the white values draw whitePiece; with 0, they
	 * draw blackPiece. In two-player games it switches with each board flip.
	 */
	public static byte flipped;
	private int boardX;
	private int boardY;
	/**
	 * The y just below the board; loadResources() uses it to place the turn label.
	 */
	private int boardBottom;

	/**
	 * Piece counters that applyMove() keeps only on calls with its flag set; setState(0) sets them
	 * to 12 and 0 for a one-player game.
	 */
	private byte blackPieces;
	private byte blackKings;
	private byte whitePieces;
	private byte whiteKings;

    // ---- Search / AI state ----

	private static final int[] difficultyDepths = { 1, 3, 4 };
	/**
	 * Number of plies to search, taken from difficultyDepths: difficulty 0, 1 and 2 give 1, 3 and
	 * 4.
	 */
	private int searchDepth;

	/** True when the search depth is odd; kept in the save. */
	private boolean maximizing;
	/**
	 * True while the computer's search runs; during that time input is ignored and paint() draws
	 * nothing.
	 */
	private boolean searching;
	/**
	 * The state to enter after the state-20 popup closes: 1 for a new game, or the saved state for
	 * a loaded one.
	 */
	private byte pendingAction;
	/**
	 * Written by update(), the input handlers and showMessage(); update() calls setState()
	 * whenever it differs from state.
	 */
	private byte nextState;
	/**
	 * Negative values cover loading and the menu, 0 starts a game, 1 to 10 run a turn, 11 shows a
	 * message, 12 and 15 end the game, and 20 shows the start popup.
	 */
	private byte state;

	/**
	 * The states in which autoSave() stores the game; a game in any other state is not saved.
	 */
	private static final byte[] playableStates =
	{ 1,6,7,3,2,
      12,8,9,11 };

	/**
	 * Ranges over 0..3 while the player chooses in the menu; after the choice, 0 means a
	 * one-player game and 1 a two-player game.
	 */
	public byte menuSelection;
	public byte difficulty;
	/**
	 * Holds 0 or 1; in a one-player game, 0 gives the human the first move and sets flipped to 1.
	 */
	public byte startSide;
	/**
	 * True when the menu choice was a load; state -1 then goes to -3 to read the save.
	 */
	public boolean loadMode;
	private boolean showHelp;
	private String[] helpLines;
	private long helpTimer;
	/**
	 * The label ids shown in state 11, kept so that a loaded game can rebuild messageLines.
	 */
	private int[] messageIds;
	private String[] messageLines;
	private boolean messageShown;
	/**
	 * The state to return to once the message in state 11 is dismissed.
	 */
	private byte messageNext;
	public static boolean inSubmenu;
	public static boolean submenuDone;
	/**
	 * menuDirty makes state -1 act on the menu choices; init() sets it, and so does a confirmed
	 * choice.
	 */
	public static boolean menuDirty;

	/**
	 * Pixel centres of the start and end squares of the move, set in states 3 and 10 and kept in
	 * the save.
	 */
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	/** True if a multi-jump piece must continue jumping (captured but not done). */
	private boolean capturePending = false;
    // ---- Step-wise alpha-beta search state ----
	private static byte searchStep;
	/**
	 * The search state is static, so it is shared across instances; startSearch() resets all of
	 * it.
	 */
	private static boolean searchDone;
	/**
	 * Current depth in the search; level 0 is the position before the computer's move.
	 */
	private static int searchLevel;
	/**
	 * Index, in the root's expanded move list, of the best child found so far.
	 */
	private static int bestIndex;
	/**
	 * Set when a child position ends the game, so that step 0 scores it as a leaf before reaching
	 * searchDepth.
	 */
	private static boolean skipBranch;
	/**
	 * Per-level arrays, each sized searchDepth + 1: searchBoards holds the position at each level
	 * and searchMoves the move sequences expanded there.
	 */
	private static byte[][][] searchBoards;
	private static int[][][] searchMoves;
	/**
	 * The side to move at each level, true for white; it flips at each descent.
	 */
	private static boolean[] searchMaximizing;
	/**
	 * The root's side, copied down to every level. Levels whose mover matches it keep the highest
	 * child score; the other levels keep the lowest.
	 */
	private static boolean[] searchStartMax;
	/**
	 * Per level, alpha in [0] and beta in [1]; a child starts with its parent's bounds.
	 */
	private static int[][] searchBounds;
	/**
	 * Best score so far at each level; Integer.MIN_VALUE means no child has been scored yet.
	 */
	private static int[] searchScores;
	/**
	 * searchCursor is the next child to try at each level, and searchCount is the number of
	 * children there.
	 */
	private static int[] searchCursor;
	private static int[] searchCount;
	/**
	 * Holds { score, root index } from the latest continueSearch() step.
	 */
	private int[] searchResult;
	/**
	 * pathCount, treeDepth and maxDepth are the working counters of measureTree() and fillTree().
	 */
	private int pathCount;
	private int treeDepth;
	private int maxDepth;
	/**
	 * For each tree level, the number of flatTree rows already filled in that column.
	 */
	private int[] levelCounts;
	/**
	 * One row per capture path and one column per level, holding square numbers 1..32; shorter
	 * paths end in zeros.
	 */
	private int[][] flatTree;
	/**
	 * For each root sequence from expandMoves(), the index in legalMoves of its first move.
	 */
	private int[] moveSourceIds;

	/** Set once the move animation coordinates are computed. */
	private boolean pieceMoving = false;
    // ---- Menu labels ----

	private static final String[][] menuLabels =
	{ {"New 1P Game", "Load 1P Game", "New 2P Game", "Load 2P Game"},
	  { texts[11], texts[12], texts[13] }, {texts[23], texts[24] } };

	/**
	 * Goal texts; slotLabel() replaces %1 with the difficulty text and %2 with the goal number.
	 */
	public String[] goalLabels =
	{ texts[109],texts[110],texts[111],texts[112],
      texts[113] };

	/**
	 * Indexed by GameConfig.gameLevel, 0 to 14. For example, level 4, {4, 0, 4}, allows at most
	 * four lost pieces at difficulty 0.
	 */
	private byte[][] levelGoals =
    { {0,0}, {1,0,3}, {2,0,1}, {3,0,2}, {4,0,4},
	  {0,1}, {1,1,2}, {2,1,1}, {3,1,2}, {4,1,5},
	  {0,2}, {1,2,2}, {2,2,1}, {3,2,2}, {4,2,6} };

	/**
	 * goalType and goalValue come from levelGoals in state 20. Type 0 asks for a win, 1 for kings
	 * held of at least the value, 2 for promotions of at most the value, 3 for at least the value
	 * in captures in one turn, and 4 for pieces lost of at most the value.
	 */
	private byte goalType;
	private byte goalValue;
	/**
	 * goalReached is set when the game ends; goalDecided ends the game early once update() finds
	 * the goal settled.
	 */
	private boolean goalReached;
	private boolean goalDecided;
	/**
	 * Counts captures by the side with turn 0 during the current turn; state 9 resets it.
	 */
	private int turnCaptures;
	private int blackKingCount, whiteKingCount;
	private int blackManCount, whiteManCount;
	/**
	 * Promotion counts kept by applyMove(); blackPromotions grows only while currentTurn is 0.
	 */
	private int whitePromotions, blackPromotions;

	/**
	 * Cleared when a game ends, together with its save slot, so that autoSave() writes no more.
	 */
	private boolean saveEnabled;
	/**
	 * Kept so that init() can restore the same soft keys after a suspend.
	 */
	private int[] softKeys;
	/**
	 * Set by loadResources() when there is room below the board for the turn label.
	 */
	private boolean showTurnLabel;
	/**
	 * 64 boxes of {x, y, w, h} in row-major square order, so index k is row k / 8 and column k %
	 * 8.
	 */
	private int[][] hitBoxes;
	/**
	 * A key k maps to the index where k appears; for example, key 7 maps to index 0 and key 1 to
	 * index 4.
	 */
	private static final byte[] openingOrder =
	{ 7, 2, 5, 3, 1, 4, 6 };
	/**
	 * Each row holds 9 or 0 for each of the seven opening moves; pickRandomIndex() keeps columns
	 * according to the difficulty.
	 */
	private static final byte[][] openingReplies =
	{ {0,0,9,0,0,9,0},
	  {0,9,9,0,0,0,0},
	  {0,9,0,0,9,9,0},
	  {9,9,9,0,0,0,0},
	  {0,9,9,9,9,0,0},
	  {0,0,9,0,0,9,0},
	  {0,0,0,0,0,0,9} };

    // ---- Positional weights used by evaluateBoard() ----

	public static final byte[][] weightsP2 =
	{ {0,5,0,5,0,5,0,5},
	  {4,0,3,0,3,0,3,0},
	  {0,3,0,2,0,2,0,4},
	  {4,0,3,0,2,0,3,0},
	  {0,3,0,3,0,3,0,5},
	  {5,0,4,0,4,0,4,0},
	  {0,2,0,2,0,2,0,5},
	  {8,0,8,0,8,0,8,0} };

	/**
	 * weightsP1 adds a positional bonus for each black man (value 1), and weightsP2, above, does
	 * the same for each white man (value 2); both are indexed [row][col].
	 */
	public static final byte[][] weightsP1 =
	{ {0,8,0,8,0,8,0,8},
	  {2,0,2,0,2,0,5,0},
	  {0,5,0,4,0,4,0,4},
	  {3,0,3,0,3,0,5,0},
	  {0,4,0,3,0,2,0,3},
	  {3,0,2,0,2,0,4,0},
	  {0,4,0,3,0,3,0,3},
	  {5,0,5,0,5,0,5,0} };

	/**
	 * Positional bonus for a king of either colour; evaluateBoard() doubles it.
	 */
	public static final byte[][] kingWeights =
	{ {0,2,0,3,0,3,0,1},
	  {2,0,4,0,4,0,4,0},
	  {0,5,0,5,0,5,0,3},
	  {3,0,4,0,5,0,4,0},
	  {0,4,0,5,0,4,0,3},
	  {3,0,5,0,5,0,5,0},
	  {0,4,0,4,0,4,0,2},
	  {1,0,3,0,3,0,2,0} };

	/**
	 * When true, setupBoard() starts from presetBoard with presetTurn to move and skips the
	 * opening tables.
	 */
	private boolean loadFromPreset = false;
	private byte presetTurn = 0;

    /** P2 piece value. */

	public static byte player2Piece = 2;

	/** P1 piece value. */
	public static byte player1Piece = 1;

	/** P2 king value. */
	public static byte player2King = 4;

	/** P1 king value. */
	public static byte player1King = 3;

	/** Preset test board. */
	private static final byte[][] presetBoard =
	{ { 0,0,0,0,0,0,0,0 },
	  { 0,0,0,0,0,0,0,0 },
	  { 0,0,0,0,0,0,0,0 },
	  { 0,0,0,0,player2Piece,0,0,0 },
	  { 0,0,0,player1Piece,0,0,0,0 },
	  { 0,0,0,0,0,0,0,0 },
	  { 0,0,0,0,0,0,0,0 },
	  { 0,0,0,0,0,0,0,0 } };


	/** Further test layouts; built but not used. */
	static
	{
		byte[][] layoutA =
		{ { 0,0,0,3,0,0,0,2 },
		  { 0,0,0,0,1,0,0,0 },
		  { 0,2,0,0,0,0,0,1 },
		  { 0,0,0,0,0,0,0,0 },
		  { 0,2,0,0,0,0,0,0 },
		  { 1,0,0,0,0,0,0,0 },
		  { 0,0,0,0,0,0,0,4 },
		  { 1,0,1,0,1,0,0,0 } };
		byte[][] layoutB =
		{ { 0,player2Piece,0,0,0,player2Piece,0,player2Piece },
		  { player2Piece,0,0,0,player2Piece,0,0,0 },
		  { 0,player2Piece,0,player2Piece,0,player2Piece,0,player2Piece },
		  { player2Piece,0,player1Piece,0,player2Piece,0,0,0 },
		  { 0,player1Piece,0,0,0,player1Piece,0,player2Piece },
		  { player1Piece,0,player1Piece,0,player1Piece,0,player1Piece,0 },
		  { 0,0,0,player1Piece,0,0,0,player1Piece },
		  { player1Piece,0,player1Piece,0,0,0,player1Piece,0 } };
		byte[][] layoutC =
		{ { 0,0,0,player2Piece,0,0,0,0 },
		  { player2Piece,0,player2Piece,0,player2Piece,0,player2Piece,0 },
		  { 0,player1Piece,0,player2Piece,0,0,0,0 },
		  { player1Piece,0,0,0,player1Piece,0,player2Piece,0 },
		  { 0,player1Piece,0,player1Piece,0,player1Piece,0,0 },
		  { 0,0,0,0,0,0,player1Piece,0 },
		  { 0,player1Piece,0,player1Piece,0,player1Piece,0,0 },
		  { 0,0,0,0,0,0,0,0 } };
		byte[][] layoutD =
		{ { 0,player1King,0,player2Piece,0,0,0,0 },
		  { 0,0,0,0,0,0,0,0 },
		  { 0,player1Piece,0,0,0,0,0,0 },
		  { 0,0,0,0,0,0,0,0 },
		  { 0,0,0,player1Piece,0,0,0,0 },
		  { 0,0,0,0,0,0,0,0 },
		  { 0,0,0,player1Piece,0,player1Piece,0,player2Piece },
		  { 0,0,player2King,0,0,0,0,0 } };
	}


	public CheckersGame(World navigator)
	{
	}

	/**
	 * Prepares a new game; on return from a suspend it only restores the soft keys and keeps every
	 * field as it was.
	 */
	public final void init()
	{
		GameConfig.previousScreen = GameConfig.currentScreen;
		GameConfig.newUnlock = false;
		Popups.instance.active = false;
		if( Popups.instance.face != null )
			Popups.instance.textX = Popups.margin + Popups.instance.face.getWidth();
		// gameSuspended is set when the player leaves with key 10, so the game resumes without a
		// reset.
		if( GameConfig.gameSuspended )
		{
			setSoftKeys(softKeys);
			return;
		}
		setSoftKeys(GameConfig.softKeysNone);
		saveEnabled = true;
		hasBackground = true;
		hasBoardImage = true;
		useRectHighlight = false;
		showCoordinates = false;
		squareWidth = 14;
		squareHeight = 14;
		offsetX = 1;
		offsetY = 2;
		kingLift = 5;
		Display.setViewport(screenWidth(), screenHeight());
		// -50 differs from nextState and matches no case in setState(), update() or paint(). The
		// first update() therefore enters -5, and loading begins.
		state = -50;
		nextState = -5;
		menuSelection = GameConfig.savedMenuSelection;
		difficulty = GameConfig.difficulty;
		startSide = GameConfig.savedStartSide;
		loadMode = GameConfig.resumeGame;
		menuDirty = true;
		inSubmenu = false;
		submenuDone = false;
		blackPromotions = 0;
		whitePromotions = 0;
		goalDecided = false;
		blackKingCount = 0;
		whiteKingCount = 0;
		blackManCount = 0;
		whiteManCount = 0;
		// Quest games are always one-player games with the human moving first, and they use save
		// slot 6.
		if(GameConfig.questMode)
		{
			menuSelection = 0;
			startSide = 0;
			GameConfig.saveSlot = 6;
		}
		else if(menuSelection == 0)
			GameConfig.saveSlot = 0;
		elapsedTime = 0;
		lastTime = System.currentTimeMillis();
		repaintTimer = 0;
		pauseTimer = 0;
		needsRepaint = false;
		GameConfig.renderEnabled = true;
		singleMove = false;
		moveSelected = false;
		pieceSelected = false;
		legalMoves = null;
		moveIndex = 0;
		currentMove = 0;
		highlightMoves = null;
		showHighlights = false;
		board = null;
		flipped = 0;
		maximizing = false;
		searching = false;
		pieceMoving = false;
		capturePending = false;
		turnCaptures = 0;
		savedMove = 0;
		firstStepDone = false;
		secondStepDone = false;
		showHelp = false;
		helpLines = null;
		helpTimer = 0;
		messageShown = false;
		messageLines = null;
		player1Label = texts[23];
		player2Label = texts[24];
		currentTurn = 0;
	}

	/**
	 * Loads fonts and images, centres the board and builds the tap grid; it runs once, from state
	 * -4.
	 */
	private void loadResources()
	{
		coordFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		if(hasBackground)
		{
			GameConfig.backgroundImage = GameConfig.questMode
			               ? GameUtil.loadImage("/" + GameConfig.backgroundFiles[GameConfig.gameLevel])
			               : GameUtil.loadImage("/" + GameConfig.backgroundFiles[8]);
			// A missing image, or an image 1 pixel high, turns the background off.
			if(GameConfig.backgroundImage == null || GameConfig.backgroundImage.getHeight() == 1)
				hasBackground = false;
		}
		Popups.instance.setFace
		( GameConfig.questMode ?
		  GameUtil.loadImage("/Char" + GameConfig.characterIds[GameConfig.gameLevel] + ".png") :
		  GameUtil.loadImage("/Char3.png") );
		if(hasBoardImage)
		{
			boardImage = GameUtil.loadImage("/Checkers_Board.png");
			if(boardImage == null || boardImage.getHeight() == 1)
				hasBoardImage = false;
		}
		if(hasBoardImage)
		{
			// Centring uses (width - image width) >> 1, e.g. (176 - 120) >> 1 = 28; the
			// subtraction binds before the shift.
			boardX = screenWidth() - boardImage.getWidth() >> 1;
			boardY = screenHeight() - boardImage.getHeight() >> 1;
			boardBottom = boardY + boardImage.getHeight();
		}
		else
		{
			// Without the board image the grid is drawn from rectangles, so the piece offsets are
			// zero.
			offsetX = 0;
			offsetY = 0;
			boardX = screenWidth() - 8 * squareWidth >> 1;
			boardY = screenHeight() - 8 * squareHeight >> 1;
			boardBottom = boardY + 8 * squareHeight;
		}
		if(!useRectHighlight)
		{
			highlightImage = GameUtil.loadImage("/Checkers_Highlight.png");
			moveImage = GameUtil.loadImage("/Checkers_Move.png");
		}
		blackPiece = GameUtil.loadImage("/Checkers_PieceBlack.png");
		whitePiece = GameUtil.loadImage("/Checkers_PieceWhite.png");
		kingImage = GameUtil.loadImage("/Checkers_King.png");
		availableImage = GameUtil.loadImage("/Checkers_Available.png");
		availableHeight = availableImage.getHeight();
		// This is the space under the board for the turn label. If it already exceeds the font
		// height, the label fits. If twice the gap plus 2 exceeds it, the board moves up by the
		// gap, which doubles the space (gap 8 with font 12 gives 16). Otherwise the label is
		// hidden.
		int gap = Display.height - boardBottom;
		int th = GameConfig.font.height;
		if(gap > th)
		{
			showTurnLabel = true;
		}
		else if(gap * 2 + 2 > th)
		{
			boardY -= gap;
			boardBottom -= gap;
			showTurnLabel = true;
		}
		else
		{
			showTurnLabel = false;
		}
		// Built last so that the boxes follow the board after any upward shift.
		buildHitBoxes();
	}

	/**
	 * Drops the image references, including the shared background image, when leaving the game.
	 */
	public final void unload()
	{
		if(availableImage != null)
			availableImage = null;
		if(kingImage != null)
			kingImage = null;
		if(whitePiece != null)
			whitePiece = null;
		if(blackPiece != null)
			blackPiece = null;
		if(moveImage != null)
			moveImage = null;
		if(highlightImage != null)
			highlightImage = null;
		if(boardImage != null)
			boardImage = null;
		GameConfig.backgroundImage = null;
	}

	/** Stores the current game in its save slot while a game is in progress. */
	private void autoSave()
	{
		// Saves only when the state being left is in playableStates. setState() calls this before
		// it changes state, so the saved nextState is the state being entered.
		boolean found = false;
		for (int i = 0; i < playableStates.length; i++)
			if(state == playableStates[i])
				found = true;
		if(found)
		{
			// One-player games use the current saveSlot (0, or 6 in quest mode); two-player games
			// use slot 1.
			if(isOnePlayerGame())
				GameConfig.saveData[GameConfig.saveSlot] = serializeState();
			else
				GameConfig.saveData[1] = serializeState();
		}
	}

	/**
	 * Writes the game as a fixed sequence of fields, which deserializeState() must read in the
	 * same order. Returns null if writing fails.
	 */
	private byte[] serializeState()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(GameConfig.gameLevel);
			dos.writeByte(whitePromotions);
			dos.writeByte(blackPromotions);
			dos.writeByte(turnCaptures);
			// Read back as pendingAction, the state the loaded game resumes in; the state byte
			// after it is read and skipped.
			dos.writeByte(nextState);
			dos.writeByte(state);
			// Packs two values into one byte, so each value must fit in four bits.
			dos.writeByte(GameUtil.packNibbles(playerColor, opponentColor));
			dos.writeByte(currentTurn);
			dos.writeByte(GameUtil.packNibbles(menuSelection, difficulty));
			dos.writeByte(startSide);
			dos.writeByte(flipped);
			dos.writeInt(searchDepth);
			dos.writeByte(GameUtil.packNibbles(selCol, selRow));
			dos.writeByte(GameUtil.packNibbles(targetCol, targetRow));
			dos.writeByte(GameUtil.packNibbles(cursorRow, cursorCol));
			// The flag order here fixes the indexes 0..11 that deserializeState() reads.
			dos.writeInt(GameUtil.packFlags(new boolean[]
			                 { pieceSelected, moveSelected, showHighlights, singleMove,
			                   firstStepDone, secondStepDone, maximizing, searching,
			                   showHelp, capturePending, pieceMoving, messageShown }));
			GameUtil.writeIntArray(dos, legalMoves);
			GameUtil.writeIntArray(dos, highlightMoves);
			dos.writeInt(moveIndex);
			dos.writeInt(currentMove);
			dos.writeInt(savedMove);
			GameUtil.writeIntArray(dos, messageIds);
			dos.writeByte(messageNext);
			dos.writeShort(fromX);
			dos.writeShort(fromY);
			dos.writeShort(toX);
			dos.writeShort(toY);
			// The board is stored as eight ints, one per row.
			GameUtil.writeIntArray(dos, packBoard(board));
			GameUtil.writeString(dos, player1Label);
			GameUtil.writeString(dos, player2Label);
			dos.flush();
			data = baos.toByteArray();
			dos.close();
		}
		catch(Exception e) { }
		return data;
	}

	/**
	 * Restores a save written by serializeState(). The game resumes through state 20, which shows
	 * the load popup and then enters pendingAction.
	 */
	private void deserializeState(byte[] data)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			GameConfig.gameLevel = dis.readByte();
			whitePromotions = dis.readByte();
			blackPromotions = dis.readByte();
			turnCaptures = dis.readByte();
			pendingAction = dis.readByte();
			dis.readByte();
			nextState = 20;
			byte[] nibbles = GameUtil.unpackNibbles(dis.readByte());
			playerColor = nibbles[0];
			opponentColor = nibbles[1];
			currentTurn = dis.readByte();
			nibbles = GameUtil.unpackNibbles(dis.readByte());
			menuSelection = nibbles[0];
			difficulty = nibbles[1];
			startSide = dis.readByte();
			flipped = dis.readByte();
			// Also updates the menu defaults kept in GameConfig.
			GameConfig.savedMenuSelection = menuSelection;
			GameConfig.difficulty = difficulty;
			GameConfig.savedStartSide = startSide;
			searchDepth = dis.readInt();
			nibbles = GameUtil.unpackNibbles(dis.readByte());
			selCol = nibbles[0];
			selRow = nibbles[1];
			nibbles = GameUtil.unpackNibbles(dis.readByte());
			targetCol = nibbles[0];
			targetRow = nibbles[1];
			nibbles = GameUtil.unpackNibbles(dis.readByte());
			cursorRow = nibbles[0];
			cursorCol = nibbles[1];
			boolean[] flags = GameUtil.unpackFlags(dis.readInt());
			pieceSelected = flags[0];
			moveSelected = flags[1];
			showHighlights = flags[2];
			singleMove = flags[3];
			firstStepDone = flags[4];
			secondStepDone = flags[5];
			maximizing = flags[6];
			searching = flags[7];
			showHelp = flags[8];
			capturePending = flags[9];
			pieceMoving = flags[10];
			messageShown = flags[11];
			legalMoves = GameUtil.readIntArray(dis);
			highlightMoves = GameUtil.readIntArray(dis);
			moveIndex = dis.readInt();
			currentMove = dis.readInt();
			savedMove = dis.readInt();
			messageIds = GameUtil.readIntArray(dis);
			// Message lines are not saved; they are rebuilt from the ids at the current text
			// width.
			if(messageIds != null)
				messageLines = labelsToLines(messageIds, Display.textWidth);
			messageNext = dis.readByte();
			fromX = dis.readShort();
			fromY = dis.readShort();
			toX = dis.readShort();
			toY = dis.readShort();
			board = unpackBoard(GameUtil.readIntArray(dis));
			player1Label = GameUtil.readString(dis);
			player2Label = GameUtil.readString(dis);
			dis.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Saves the outgoing state if saving is allowed, then does the entry work of newState;
	 * update() calls it whenever nextState differs from state.
	 */
	private void setState(byte newState)
	{
		if(saveEnabled)
			autoSave();
		state = newState;
		switch(state)
		{
		// Starts a new game: a one-player game sets the counters and the search depth, while a
		// two-player game flips the board at once and sets flipped to 1.
		case 0:
			if(isOnePlayerGame())
			{
				setupBoard((byte)0);
				whitePieces = 12;
				blackPieces = 12;
				whiteKings = 0;
				blackKings = 0;
				searchDepth = difficultyDepths[difficulty];
				// maximizing records whether the depth is odd; for example, depth 3 gives true.
				maximizing = searchDepth % 2 != 0;
			}
			else
			{
				setupBoard((byte)0);
				board = flipBoard(board);
				flipped = 1;
			}
			clearSelection(true);
			setSoftKeys(GameConfig.softKeysNone);
			break;
		case 1:
		{
			// When capturePending is set, the landing square of currentMove holds the piece that
			// must keep jumping.
			int pickedRow = currentMove >> 4 & 0x0f;
			int pickedCol = currentMove & 0x0f;
			// In a one-player game, turn 0 is the human, who plays black; the computer plays white
			// and gets no highlights.
			if(isOnePlayerGame())
			{
				if(currentTurn == 0)
				{
					if(capturePending)
						legalMoves = movesFrom(board, pickedRow, pickedCol);
					else
						legalMoves = allMoves(board, humanPlaysWhite());
					highlightMoves = legalMoves;
					showHighlights = true;
					clearSelection(false);
				}
				else
				{
					if(capturePending)
						legalMoves = movesFrom(board, pickedRow, pickedCol);
					else
						legalMoves = allMoves(board, computerPlaysWhite());
					showHighlights = false;
				}
			}
			else
			{
				// Two-player games always move the black values, because the board is flipped
				// between turns.
				if(capturePending)
					legalMoves = movesFrom(board, pickedRow, pickedCol);
				else
					legalMoves = allMoves(board, false);
				highlightMoves = legalMoves;
				showHighlights = true;
				clearSelection(false);
			}
			// Cleared here, after use; state 8 sets it again if the chain of jumps continues.
			capturePending = false;
			break;
		}
		// Pixel centres of the move's start and end squares; for example, column 2 with boardX 20
		// and 14-pixel squares gives 20 + 28 + 7 = 55.
		case 3:
		{
			int p = legalMoves[moveIndex];
			int fromRow = p >> 12 & 0x0f;
			int fromCol = p >> 8 & 0x0f;
			int toRow = p >> 4 & 0x0f;
			int toCol = p & 0x0f;
			fromX = boardX + fromCol * squareWidth + (squareWidth >> 1);
			fromY = boardY + fromRow * squareHeight + (squareHeight >> 1);
			toX = boardX + toCol * squareWidth + (squareWidth >> 1);
			toY = boardY + toRow * squareHeight + (squareHeight >> 1);
			pieceMoving = true;
			break;
		}
		case 5:
			// When isCurrentColorMine() is true, applyMove() also updates the piece counters.
			board = applyMove(board, legalMoves[moveIndex], isCurrentColorMine());
			break;
		case 6:
			// singleMove marks a turn with exactly one legal move.
			if(legalMoves != null && legalMoves.length == 1)
				singleMove = true;
			updateCursorMode();
			break;
		case 7:
			// The game's first two moves, by either side, come from opening tables when the
			// computer makes them. The opening position gives each side seven moves, matching the
			// indexes 0..6.
			if(!firstStepDone)
			{
				// The game's first move is chosen by difficulty from openingOrder.
				moveIndex = pickOrderIndex(difficulty);
				firstStepDone = true;
			}
			else if(!secondStepDone)
			{
				// The second move is reached here only when the human moved first; it is a reply
				// to the human's first move, savedMove.
				moveIndex = pickRandomIndex(savedMove);
				secondStepDone = true;
			}
			else if(legalMoves != null && legalMoves.length == 1)
				moveIndex = 0;
			else
			{
				// Otherwise the search starts from the current position with white, the computer's
				// side, at the root; update() advances it in state 7.
				searching = true;
				GameConfig.yieldWhenFast = true;
				repaintTimer = 0;
				startSearch(board, computerPlaysWhite(), computerPlaysWhite(), 0, Integer.MIN_VALUE + 1, Integer.MAX_VALUE);
			}
			if(searching)
				setSoftKeys(GameConfig.softKeysNone);
			break;
		case 9:
		{
			// currentTurn still names the side that just moved, so the message names the other
			// player: after turn 1 it shows player1Label (id -1).
			int sid = currentTurn != 0 ? -1 : -2;
			// Holds update() and paint() for half a second before the turn changes.
			pauseTimer = 500L;
			if(!isOnePlayerGame())
			{
				showMessage(new int[]
				            { 5, sid }, (byte)10);
				setSoftKeys(GameConfig.softKeysPopup);
			}
		}
		break;
		case 10:
			if(currentTurn == playerColor)
				currentTurn = opponentColor;
			else
				currentTurn = playerColor;
			if(!isOnePlayerGame())
			{
				// Turns the board so that the next player also moves the black values, and mirrors
				// the move's coordinates as 7 - n to match; for example, row 5 becomes row 2.
				board = flipBoard(board);
				if(flipped == 0)
					flipped = 1;
				else
					flipped = 0;
				int m = legalMoves[moveIndex];
				int fr = m >> 12 & 0x0f;
				int fc = m >> 8 & 0x0f;
				int tr = m >> 4 & 0x0f;
				int tc = m & 0x0f;
				if(!isOnePlayerGame())
				{
					fr = 7 - fr;
					fc = 7 - fc;
					tr = 7 - tr;
					tc = 7 - tc;
				}
				fromX = boardX + fc * squareWidth + (squareWidth >> 1);
				fromY = boardY + fr * squareHeight + (squareHeight >> 1);
				toX = boardX + tc * squareWidth + (squareWidth >> 1);
				toY = boardY + tr * squareHeight + (squareHeight >> 1);
			}
			break;
		case 12:
		{
			String message;
			if(isOnePlayerGame())
			{
				// currentTurn changes only in state 10. At a normal end it therefore still names
				// the side whose move left the other side without moves.
				if(currentTurn == 0)
					message = (new StringBuffer()).append(texts[97]).append(" ").append(texts[98]).toString();
				else
					message = (new StringBuffer()).append(texts[99]).append(" ").append(texts[100]).toString();
			}
			else
			{
				if(currentTurn == 0)
					message = texts[102];
				else
					message = texts[103];
			}
			// Refreshes the king and man counts that the goal checks read.
			countPieces();
			if(GameConfig.questMode)
			{
				boolean myMove = currentTurn == 0;
				goalReached = false;
				String progress = "";
				switch(goalType)
				{
				case 0:
					if(myMove)
						goalReached = true;
					break;

				case 1:
					if(myMove && blackKingCount >= goalValue)
					{
						goalReached = true;
					}
					else
					{
						String t = GameUtil.replace(texts[116], "%1", "" + goalValue);
						progress = GameUtil.replace(t, "%2", "" + blackKingCount);
					}
					break;

				case 2:
					if(myMove && blackPromotions <= goalValue)
					{
						goalReached = true;
					}
					else
					{
						String t = GameUtil.replace(texts[117], "%1", "" + goalValue);
						progress = GameUtil.replace(t, "%2", "" + blackPromotions);
					}
					break;

				case 3:
					if(turnCaptures >= goalValue)
					{
						goalReached = true;
					}
					else
					{
						String t = GameUtil.replace(texts[118], "%1", "" + goalValue);
						progress = t;
					}
					break;

				case 4:
				{
					// Black pieces lost are 12 minus those on the board; for example, 3 kings and
					// 5 men left gives 4.
					int piecesLost = 12 - (blackKingCount + blackManCount);
					if(myMove && piecesLost <= goalValue)
					{
						goalReached = true;
					}
					else
					{
						String t = GameUtil.replace(texts[119], "%1", "" + piecesLost);
						progress = GameUtil.replace(t, "%2", "" + goalValue);
					}
				}
				break;
				}
				// A reached goal queues sound 3; a missed goal queues sound 4 and shows the
				// progress text in texts[115].
				if(goalReached)
				{
					Popups.instance.show(texts[114]);
					GameConfig.pendingSound = 3;
				}
				else
				{
					Popups.instance.show(GameUtil.replace(texts[115], "%1", progress));
					GameConfig.pendingSound = 4;
				}
			}
			else
			{
				Popups.instance.show(message);
				// In two-player games (menuSelection 1) the end sound is always 3.
				if(menuSelection == 1)
					GameConfig.pendingSound = 3;
				else if(currentTurn == 0)
					GameConfig.pendingSound = 3;
				else
					GameConfig.pendingSound = 4;
			}
			setSoftKeys(GameConfig.softKeysPopup);
			break;
		}
		case 15:
			setSoftKeys(GameConfig.softKeysTutorial);
			break;

		case 20:
			if(GameConfig.questMode)
			{
				// levelGoals rows are {goalType, difficulty, goalValue}. Rows with goal type 0 have
				// no third entry, so the value is read only for other types.
				goalType = levelGoals[GameConfig.gameLevel][0];
				difficulty = levelGoals[GameConfig.gameLevel][1];
				// State 0 set the search from the menu's difficulty; the level's replaces it.
				searchDepth = difficultyDepths[difficulty];
				maximizing = searchDepth % 2 != 0;
				if(goalType != 0)
					goalValue = levelGoals[GameConfig.gameLevel][2];
			}
			if(loadMode)
			{
				if(GameConfig.questMode)
					Popups.instance.show(GameUtil.replace(texts[105], "%1", slotLabel(GameConfig.gameLevel)));
				else if(menuSelection == 0)
					Popups.instance.show(GameUtil.replace(texts[106], "%1", menuLabels[1][difficulty]));
				else
					Popups.instance.show(texts[107]);
			}
			else if(GameConfig.questMode)
				Popups.instance.show(texts[108]);
			else if(menuSelection == 1)
				Popups.instance.show(texts[89]);
			else
				Popups.instance.show(texts[90]);
			// Sound 1 is queued only when the volume is above zero.
			if(GameConfig.soundVolume > 0)
				GameConfig.pendingSound = 1;
			setSoftKeys(GameConfig.softKeysPopup);
			break;
		}
		// State 11 has no entry case; in two-player games it gets the popup soft keys here.
		if(this.state == 11 && menuSelection == 1)
			setSoftKeys(GameConfig.softKeysPopup);
	}

	/**
	 * Per-frame driver: advances the timers, may end a quest game early, enters nextState through
	 * setState(), and then runs the current state's step.
	 */
	public final void update()
	{
		long dt = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		elapsedTime += dt;
		// During a search, rendering is turned on about every 500 ms, and paint() turns it off
		// again.
		if(searching)
		{
			repaintTimer += dt;
			if(repaintTimer > 500)
			{
				needsRepaint = true;
				GameConfig.renderEnabled = true;
				repaintTimer = 0;
			}
		}
		else
		{
			GameConfig.renderEnabled = true;
		}
		// While pauseTimer runs, animation and state changes wait, and paint also skips drawing.
		if(pauseTimer > 0)
		{
			pauseTimer -= dt;
			return;
		}
		// Moves the hint pulse on by one frame every 50 ms.
		if(frameTimer > 0)
		{
			frameTimer -= dt;
		}
		else
		{
			if(++animFrame >= pulseFrames.length)
				animFrame = 0;
			frameTimer = 50;
		}
		// While help is shown, this counts down helpTimer and the state machine does not run.
		if(showHelp)
		{
			if((helpTimer -= dt) <= 0)
				showHelp = !showHelp;
			return;
		}
		// On the human's turn, ends a quest game early once its goal is settled: too few pieces
		// left to reach the king count, too many promotions or lost pieces, or enough captures
		// this turn.
		if(GameConfig.questMode && currentTurn == 0 &&
		        !goalDecided && board != null)
		{
			countPieces();
			switch(goalType)
			{
			case 1:
				if(blackManCount + blackKingCount < goalValue)
					goalDecided = true;
				break;

			case 2:
				if(blackPromotions > goalValue)
					goalDecided = true;
				break;

			case 3:
				if(turnCaptures >= goalValue)
					goalDecided = true;
				break;

			case 4:
				if(12 - (blackManCount + blackKingCount) > goalValue)
					goalDecided = true;
				break;
			}
			if(goalDecided)
				nextState = 12;
		}
		// setState() runs before the step below, so a state's entry work runs before its first
		// step.
		if(state != nextState)
			setState(nextState);
		switch(state)
		{
		// States -5 and -4 spread loading over two frames, and the resources load at -4.
		case -5:
			nextState = -4;
			break;
		case -4:
			loadResources();
			nextState = -1;
			break;
		// If the slot is empty this returns and the state stays -3; otherwise deserializeState()
		// sets nextState to 20.
		case -3:
			if(menuSelection == 0)
			{
				if(GameConfig.saveData[GameConfig.saveSlot] == null)
					return;
				deserializeState(GameConfig.saveData[GameConfig.saveSlot]);
			}
			else
			{
				if(GameConfig.saveData[1] == null)
					return;
				deserializeState(GameConfig.saveData[1]);
			}
			break;
		// Acts once menuDirty is set: a load goes to -3; otherwise the colours and the first turn
		// are set and the game starts.
		case -1:
			if(menuDirty)
			{
				if(loadMode)
				{
					nextState = -3;
					break;
				}
				if(menuSelection == 0)
				{
					playerColor = 1;
					opponentColor = 0;
					// startSide 0 gives turn 0, the human, the first move.
					currentTurn = startSide == 0 ? opponentColor : playerColor;
					flipped = startSide == 0 ? (byte)1 : (byte)0;
				}
				else
				{
					playerColor = 0;
					opponentColor = 1;
				}
				nextState = 0;
			}
			break;
		// Sends a new game through the state-20 popup and then on to state 1.
		case 0:
			pendingAction = 1;
			nextState = 20;
			break;
		// Computer turns in a one-player game go to 7; all other turns wait for input in 6.
		case 1:
			if(isOnePlayerGame() && currentTurn != 0)
				nextState = 7;
			else
				nextState = 6;
			updateCursorMode();
			break;
		// States 3 and 4 each last one frame before the move is applied in 5.
		case 3:
			nextState = 4;
			break;
		case 4:
			nextState = 5;
			break;
		case 5:
			nextState = 2;
			break;
		// After a move, if the next side cannot move, the game ends and its save is cleared;
		// otherwise state 8 checks for further jumps.
		case 2:
			if(isOnePlayerGame())
			{
				// !isCurrentColorMine() is the side that moves next: white after a move on turn 0,
				// black after a move on turn 1.
				if(hasNoMoves(board, !isCurrentColorMine()))
				{
					// For a capture goal, a capture that ends the game still counts toward
					// turnCaptures.
					if(goalType == 3)
					{
						currentMove = legalMoves[moveIndex];
						if((currentMove & 0x80000000) != 0)
						{
							int toRow = currentMove >> 4 & 0x0f;
							int toCol = currentMove & 0x0f;
							movesFrom(board, toRow, toCol);
							if(currentTurn == 0)
								turnCaptures++;
						}
					}
					nextState = 12;
					GameConfig.saveData[GameConfig.saveSlot] = null;
					saveEnabled = false;
				}
				else
				{
					nextState = 8;
				}
			}
			else
			{
				// In two-player games the game ends as soon as either colour has no moves.
				if(!hasNoMoves(board, true) && !hasNoMoves(board, false))
				{
					nextState = 8;
				}
				else
				{
					nextState = 12;
					GameConfig.saveData[1] = null;
					saveEnabled = false;
				}
			}
			break;

		// Waits for the human to pick a piece and a target; a pair found in legalMoves starts the
		// move.
		case 6:
			if(pieceSelected && moveSelected)
			{
				moveIndex = indexOfMove(legalMoves, selRow, selCol, targetRow, targetCol);
				if(moveIndex > -1)
				{
					// The human's first move records savedMove; the second move only marks
					// secondStepDone.
					if(!firstStepDone)
					{
						savedMove = moveIndex;
						firstStepDone = true;
					}
					else if(!secondStepDone)
					{
						secondStepDone = true;
					}
					nextState = 3;
				}
			}
			break;
		case 7:
			if(!searching)
			{
				nextState = 3;
			}
			else if(!searchDone)
			{
				// Runs one search step per frame.
				searchResult = continueSearch();
			}
			else
			{
				// searchResult[1] indexes the expanded root list. This maps it to a position in
				// legalMoves, the list that expandMoves expands at the root.
				moveIndex = getMoveSource(searchResult[1]);
				searching = false;
				GameConfig.yieldWhenFast = false;
				nextState  = 3;
			}
			break;
		// After a capture, checks whether the landing piece can capture again; a move with bit 30,
		// a promotion, ends the turn.
		case 8:
			capturePending = false;
			currentMove = legalMoves[moveIndex];
			if((currentMove & 0x80000000) != 0)
			{
				int toRow = currentMove >> 4 & 0x0f;
				int toCol = currentMove & 0x0f;
				int[] furtherMoves = movesFrom(board, toRow, toCol);
				if(currentTurn == 0)
					turnCaptures++;
				// movesFrom() returns only captures when any exist, so checking the first entry is
				// enough.
				if(furtherMoves != null && furtherMoves.length > 0 &&
				        (furtherMoves[0] & 0x80000000) != 0 &&
				        !isFinalJump(currentMove))
				{
					legalMoves = furtherMoves;
					capturePending = true;
					nextState = 1;
				}
				else nextState = 9;
			}
			else nextState = 9;
			break;
		case 9:
			// turnCaptures is reset as the turn ends; in two-player games, showMessage() has
			// already set nextState to 11.
			turnCaptures = 0;
			if(isOnePlayerGame())
				nextState = 10;
			break;
		case 10:
			nextState = 1;
			break;
		// Waits until a key press dismisses the message.
		case 11:
			if(!messageShown)
				nextState = messageNext;
			break;
		// Waits for the end popup to close before moving to state 15.
		case 12:
			queueState((byte)15);
			break;
		case 20:
			queueState(pendingAction);
			break;
		}
	}

	/**
	 * Ignores keys during a search. An active popup receives the key, and a popup not yet closed
	 * blocks it. Otherwise the keys drive the menu (-1), the board (6) and messages (11).
	 */
	public final void handleKey(int key)
	{
		if(searching)
			return;
		if(Popups.instance.active)
		{
			Popups.instance.handleKey(key);
			return;
		}
		if(!Popups.instance.isClosed())
			return;
		// Leaves to screen 1 with gameSuspended set, so init later reattaches the saved mode instead
		// of starting over.
		if(key == 10)
		{
			GameConfig.yieldWhenFast = false;
			GameConfig.renderEnabled = true;
			GameConfig.currentScreen = World.MENU;
			GameConfig.gameSuspended = true;
			return;
		}
		// Key 31 in state 15 leaves the game for good: quest progress is recorded, the save is
		// cleared and the images are dropped.
		if(key == 31 && state == 15)
		{
			GameConfig.yieldWhenFast = false;
			GameConfig.renderEnabled = true;
			GameConfig.currentScreen = World.MENU;
			GameConfig.gameSuspended = false;
			if(GameConfig.questMode && goalReached)
			{
				// Level progress 10 marks completion; the unlock message shows only the first
				// time.
				if(Progress.levels[GameConfig.gameLevel][0] != 10)
				{
					GameConfig.newUnlock = true;
					GameConfig.unlockMessage = GameConfig.texts[59];
					GameConfig.menuIndex = 0;
				}
				Progress.levels[GameConfig.gameLevel][0] = 10;
			}
			if(isOnePlayerGame())
			{
				GameConfig.saveData[GameConfig.saveSlot] = null;
				saveEnabled = false;
			}
			else
			{
				GameConfig.saveData[1] = null;
				saveEnabled = false;
			}
			unload();
			return;
		}
		// Any key closes the help.
		if(showHelp)
			showHelp = !showHelp;
		switch(state)
		{
		// In the top menu, keys 1 and 2 cycle the four entries and key 5 confirms.
		case -1:
			if(!inSubmenu)
			{
				if(key == 1)
				{
					if(--menuSelection < 0)
						menuSelection = 3;
				}
				else if(key == 2)
				{
					if(++menuSelection > 3)
						menuSelection = 0;
				}
				else if(key == 5)
				{
					// Every entry but New 1P Game skips the difficulty submenu.
					if(menuSelection != 0)
					{
						menuDirty = true;
						submenuDone = true;
					}
					if(menuSelection == 1 || menuSelection == 3)
						loadMode = true;
					// Entries 0 and 1 become one-player games (0) and entries 2 and 3 two-player
					// games (1); for example, Load 2P Game (3) sets loadMode and menuSelection 1.
					if(menuSelection == 0 || menuSelection == 1)
						menuSelection = 0;
					else
						menuSelection = 1;
					inSubmenu = true;
				}
				return;
			}
			// In the difficulty submenu, keys 1 and 2 cycle 0..2 with wrap-around and key 5
			// confirms.
			if(!submenuDone)
			{
				if(key == 1)
				{
					if(--difficulty < 0)
						difficulty = 2;
				}
				else if(key == 2)
				{
					if(++difficulty > 2)
						difficulty = 0;
				}
				else if(key == 5)
				{
					submenuDone = true;
				}
				return;
			}
			// In the last step, keys 1 and 2 toggle startSide and key 5 sets menuDirty, so state
			// -1 starts the game.
			if(key != 1 && key != 2)
			{
				if(key == 5)
					menuDirty = true;
				return;
			}
			if(++startSide > 1)
				startSide = 0;
			return;
		// Keys 1 and 2 move the cursor column and keys 3 and 4 the row, wrapping at the board
		// edges.
		case 6:
			switch(key)
			{
			case 1:
				if(--cursorCol < 0)
					cursorCol = 7;
				updateCursorMode();
				break;
			case 2:
				if(++cursorCol >= 8)
					cursorCol = 0;
				updateCursorMode();
				break;
			case 3:
				if(--cursorRow < 0)
					cursorRow = 7;
				updateCursorMode();
				break;
			case 4:
				if(++cursorRow >= 8)
					cursorRow = 0;
				updateCursorMode();
				break;
			case 5: // fall through
			case 6: // fall through
			// One fire key handles the whole selection: pick a piece that has a legal move, pick
			// it again to drop it, or pick a legal target to commit the move.
			case 58:
				if(!pieceSelected)
				{
					if(canSelect(currentTurn, cursorRow, cursorCol, legalMoves))
					{
						selRow = cursorRow;
						selCol = cursorCol;
						pieceSelected = !pieceSelected;
						// Shows only the moves of the selected piece.
						highlightMoves = movesFrom(board, cursorRow, cursorCol);
						showHighlights = true;
					}
				}
				else if(pieceSelected)
				{
					if(selRow == cursorRow && selCol == cursorCol)
					{
						pieceSelected = !pieceSelected;
						if(isOnePlayerGame())
							highlightMoves = allMoves(board, humanPlaysWhite());
						else
							highlightMoves = allMoves(board, false);
						showHighlights = true;
					}
					else if(isLegalMove(currentTurn, selRow, selCol, cursorRow, cursorCol, legalMoves))
					{
						// Sets the target; in the next frame, update() in state 6 turns it into
						// moveIndex.
						moveSelected = true;
						targetRow = cursorRow;
						targetCol = cursorCol;
						if(singleMove)
							singleMove = false;
						showHighlights = false;
					}
				}
				updateCursorMode();
				break;
			default:
				if(key == 27)
				{
					allMoves(board, isWhite(board, cursorRow, cursorCol));
					break;
				}
				// singleMove is set only when legalMoves has one entry, so index 0 is that
				// move.
				if(key == -1 && singleMove)
				{
					moveIndex = 0;
					nextState = 3;
					singleMove = false;
				}
				break;
			}
			break;
		case 11:
			break;
		default:
			return;
		}
		// Keys 5 and 12 dismiss a message in state 11.
		if(key == 5 || key == 12)
			messageShown = false;
	}

	/**
	 * Picks the soft keys for what a fire press would do at the cursor: select, deselect or
	 * nothing.
	 */
	private void updateCursorMode()
	{
		if(!pieceSelected)
		{
			if(canSelect(currentTurn, cursorRow, cursorCol, legalMoves))
				setSoftKeys(GameConfig.softKeysSelect);
			else
				setSoftKeys(GameConfig.softKeysGame);
		}
		else if(isLegalMove(currentTurn, selRow, selCol, cursorRow, cursorCol, legalMoves))
		{
			setSoftKeys(GameConfig.softKeysSelect);
		}
		else if(cursorRow == selRow && cursorCol == selCol)
		{
			setSoftKeys(GameConfig.softKeysDeselect);
		}
		else
		{
			setSoftKeys(GameConfig.softKeysGame);
		}
	}

	private void setSoftKeys(int[] softKeys)
	{
		// Keeps the array so that init() can restore it after a suspend.
		this.softKeys = softKeys;
		Hud.setSoftKeys(softKeys);
	}

	private static int screenWidth()
	{
		return Display.width;
	}

	private static int screenHeight()
	{
		return Display.height;
	}

	/**
	 * Draws according to state; nothing is drawn during a search or during the pause after a move.
	 */
	public final void paint(Graphics g)
	{
		// On the first paint after update() requests one, clears needsRepaint and
		// GameConfig.renderEnabled.
		if(searching)
		{
			if(needsRepaint)
			{
				needsRepaint = false;
				GameConfig.renderEnabled = false;
			}
			return;
		}
		if(pauseTimer > 0)
			return;
		g.setColor(9544144);
		g.setClip(0, 0, screenWidth(), screenHeight());
		g.fillRect(0, 0, screenWidth() + 1, screenHeight() + 1);
		if(GameConfig.backgroundImage != null && hasBackground)
			g.drawImage(GameConfig.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The loading and menu states show only the texts[52] message, drawn twice with the second
		// copy 1 pixel up and to the left.
		switch(state)
		{
		case -5:
		case -4:
		case -3:
		case -1:
			g.setColor(16777215);
			GameConfig.fontDefault.drawString(g, texts[52], Display.centerX, Display.height / 2, Graphics.HCENTER | Graphics.VCENTER);
			GameConfig.whiteColor.drawString(g, texts[52], Display.centerX - 1, Display.height / 2 - 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 15:
			drawBoard(g, boardX, boardY);
			if(showCoordinates)
			{
				g.setFont(coordFont);
				g.setColor(0);
				int py = boardY + (squareHeight >> 1);
				for(int r = 1; r <= 8; r++)
				{
					int yOff = coordFont.getHeight() >> 1;
					g.drawString("" + r, boardX - 2, py - yOff, Graphics.TOP | Graphics.RIGHT);
					py += squareHeight;
				}
				int px = boardX + (squareWidth >> 1);
				for(int c = 0; c < 8; c++)
				{
					g.drawString("" + (char)(65 + c), px, boardY - 2, Graphics.BOTTOM | Graphics.HCENTER);
					px += squareWidth;
				}
			}
			// Cursor marker in state 6; the rectangle's colour switches every 800 ms.
			if(state == 6)
			{
				boolean blink = elapsedTime / 800L % 2L == 0L;
				int sqX = boardX + cursorCol * squareWidth + offsetX;
				int sqY = boardY + cursorRow * squareHeight + offsetY;
				if(useRectHighlight)
				{
					if(blink)
						g.setColor(16711680);
					else
						g.setColor(16753920);
					g.drawRect(sqX, sqY, squareWidth, squareHeight);
					g.drawRect(++sqX, ++sqY, squareWidth - 2, squareHeight - 2);
				}
				else
				{
					int cx = sqX + (squareWidth >> 1);
					// Centres the highlight image vertically in the square.
					int cy = sqY + ((squareHeight >> 1) - (highlightImage.getHeight() >> 1));
					g.drawImage(highlightImage, cx, cy, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if(showTurnLabel)
			{
				g.setFont(boldFont);
				g.setColor(0);
				String lbl;
				if(menuSelection == 0)
				{
					if(currentTurn == 1)
						lbl = labels[8];
					else
						lbl = labels[7];
				}
				else if(currentTurn == 0)
					lbl = player1Label;
				else
					lbl = player2Label;
				// Centres the label in the space below the board; for example, screen height 208,
				// board bottom 180 and font height 12 give 180 + 8 = 188.
				int lblY = boardBottom + (screenHeight() - boardBottom - GameConfig.font.height >> 1);
				int lblH = GameConfig.font.height;
				// The "WW" adds padding to the label's background box.
				int lblW = GameConfig.font.stringWidth(lbl + "WW");
				GameUtil.drawTextBackground(g, Display.centerX - lblW / 2, lblY, lblW, lblH);
				g.setColor(0);
				GameConfig.font.drawString(g, lbl, Display.centerX, lblY, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 11:
			drawMessage(g, messageLines);
			break;
		}
		// Popups and help are drawn over everything else.
		if(Popups.instance.active || !Popups.instance.isClosed())
			Popups.instance.paint(g);
		if(showHelp)
			drawMessage(g, helpLines);
	}

	/**
	 * Draws the board image or a rectangle grid, then the move hints and the pieces.
	 */
	private void drawBoard(Graphics g, int x0, int y0)
	{
		int baseX = x0;
		int baseY = y0;
		if(hasBoardImage)
		{
			g.drawImage(boardImage, x0, y0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			for(int r = 0; r < board.length; r++)
			{
				for(int c = 0; c < board[r].length; c++)
				{
					// Dark squares are those where the row and column parity differ; these are the
					// squares setupBoard() fills.
					boolean dark = (r % 2 == 0 && c % 2 != 0) || (r % 2 != 0 && c % 2 == 0);
					if(pieceSelected && r == selRow && c == selCol)
						g.setColor(8392831);
					else if(moveSelected && r == targetRow && c == targetCol)
						g.setColor(1136042);
					else if(!dark)
						g.setColor(14331471);
					else
						g.setColor(9924127);
					g.fillRect(x0, y0, squareWidth, squareHeight);
					g.drawRect(x0, y0, squareWidth, squareHeight);
					x0 += squareWidth;
				}
				x0 = baseX;
				y0 += squareHeight;
			}
		}
		// With no piece selected, the hints are drawn both under and over the pieces; with a piece
		// selected, they are drawn only over them.
		if(!pieceSelected && showHighlights)
			drawMoveHints(g, baseX + offsetX, baseY + offsetY, highlightMoves);
		int x = baseX + offsetX;
		int y = baseY + offsetY;
		for(int r = 0; r < board.length; r++)
		{
			for(int c = 0; c < board[r].length; c++)
			{
				if(!isEmptySquare(board, r, c))
					drawPiece(g, x, y, squareWidth, squareHeight,
					          isWhite(board, r, c), !isMan(board, r, c));
				x += squareWidth;
			}
			x = baseX + offsetX;
			y += squareHeight;
		}
		if(showHighlights)
			drawMoveHints(g, baseX + offsetX, baseY + offsetY, highlightMoves);
	}

	/**
	 * Anchors each piece at the square's bottom centre so taller images grow upward; the king
	 * overlay sits kingLift pixels higher.
	 */
	private void drawPiece(Graphics g, int x0, int y0, int w, int h,
	                       boolean isWhitePiece, boolean isKing)
	{
		Image pieceImage;
		// flipped decides which image each colour value uses, so each player's pieces keep their
		// look when the two-player board is flipped.
		if(flipped == 1)
			pieceImage = isWhitePiece ? whitePiece : blackPiece;
		else
			pieceImage = isWhitePiece ? blackPiece : whitePiece;
		int cx = x0 + (w >> 1);
		int cy = y0 + h;
		g.drawImage(pieceImage, cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
		if(isKing)
			g.drawImage(kingImage, cx, cy - kingLift, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * With no piece selected, marks the from square of each move with the pulsing strip; with a
	 * piece selected, marks each target and then the selected square.
	 */
	private void drawMoveHints(Graphics g, int x, int y, int[] moves)
	{
		g.setColor(16777215);
		for(int i = 0; i < moves.length; i++)
		{
			int fromRow = moves[i] >> 12 & 0x0f;
			int fromCol = moves[i] >> 8 & 0x0f;
			int toRow = moves[i] >> 4 & 0x0f;
			int toCol = moves[i] & 0x0f;
			if(!pieceSelected)
			{
				int px = x + fromCol * squareWidth;
				int py = y + fromRow * squareHeight;
				// Shifts the strip left so that one frame shows through the clip; for example,
				// frame 3 of a strip 12 pixels high is drawn 36 pixels to the left.
				int avOffset = availableHeight * pulseFrames[animFrame];
				g.setClip(px, py, squareWidth, squareHeight);
				g.drawImage(availableImage, px - avOffset, py - 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, Display.clipWidth, Display.clipHeight);
			}
			else
			{
				int px = x + toCol * squareWidth;
				int py = y + toRow * squareHeight;
				if(useRectHighlight)
				{
					px++;
					py++;
					g.drawRect(px, py, squareWidth - 2, squareHeight - 2);
				}
				else
				{
					int icx = px + (squareWidth >> 1);
					int icy = py + (squareHeight >> 1);
					g.drawImage(moveImage, icx, icy, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
		if(pieceSelected)
		{
			int px = x + selCol * squareWidth;
			int py = y + selRow * squareHeight;
			int avOffset = availableHeight * pulseFrames[animFrame];
			g.setClip(px, py, squareWidth, squareHeight);
			g.drawImage(availableImage, px - avOffset, py - 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, Display.clipWidth, Display.clipHeight);
		}
	}

	/**
	 * Makes two passes over the ids: the first counts the wrapped lines to size the array, and the
	 * second fills it.
	 */
	private String[] labelsToLines(int[] ids, int wrapWidth)
	{
		int lineCount = 0;
		String[] result = null;
		for(int i = 0; i < ids.length; i++)
			lineCount += GameUtil.wrapText(smallFont, labelFor(ids[i]), wrapWidth).length;
		result = new String[lineCount];
		int li = 0;
		for(int i = 0; i < ids.length; i++)
		{
			String text = labelFor(ids[i]);
			String lines[] = GameUtil.wrapText(smallFont, text, wrapWidth);
			for(int j = 0; j < lines.length; j++)
				result[li++] = lines[j];
		}
		return result;
	}

	/**
	 * Shows the messages in state 11 and returns to the state next once they are dismissed.
	 */
	private void showMessage(int[] ids, byte next)
	{
		messageIds = ids;
		messageLines = labelsToLines(messageIds, Display.textWidth);
		messageNext = next;
		messageShown = true;
		nextState = 11;
	}

	/**
	 * Covers the screen and centres the lines; a null array draws nothing.
	 */
	private void drawMessage(Graphics g, String[] lines)
	{
		if(lines == null)
			return;
		int textHeight = lines.length * smallFont.getHeight();
		int boxWidth = screenWidth() * 3 >> 2;
		int currentY = screenHeight() - textHeight >> 1;
		// This is the horizontal centre of a box three quarters of the screen wide, which equals
		// the screen centre.
		int x = (screenWidth() - boxWidth >> 1) + (boxWidth >> 1);
		g.setColor(8360703);
		g.fillRect(0, 0, screenWidth() + 1, screenHeight() + 1);
		g.setColor(4991);
		g.drawRect(0, 0, screenWidth() + 1, screenHeight() + 1);
		g.setColor(16777215);
		g.setFont(smallFont);
		for(int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], x, currentY, Graphics.TOP | Graphics.HCENTER);
			currentY += smallFont.getHeight();
		}
	}

	/**
	 * Fills the 12 dark squares of rows 0..2 and of rows 5..7; humanColor 0 puts white (2) at the
	 * top.
	 */
	private void setupBoard(byte humanColor)
	{
		boolean whiteOnTop = humanColor == 0;
		board = new byte[8][8];
		if(loadFromPreset)
		{
			// The preset board is shared, not copied, and both opening moves are marked as done.
			board = presetBoard;
			firstStepDone = true;
			secondStepDone = true;
			currentTurn = presetTurn;
			return;
		}
		for(int r = 0; r < 8; r++)
		{
			for(int c = 0; c < 8; c++)
			{
				board[r][c] = 0;
				if(r % 2 == 0 && c % 2 != 0)
				{
					if(r < 3)
						board[r][c] = whiteOnTop ? (byte)2 : (byte)1;
					else if(r > 4)
						board[r][c] = whiteOnTop ? (byte)1 : (byte)2;
				}
				else if(r % 2 != 0 && c % 2 == 0)
				{
					if(r < 3)
						board[r][c] = whiteOnTop ? (byte)2 : (byte)1;
					else if(r > 4)
						board[r][c] = whiteOnTop ? (byte)1 : (byte)2;
				}
			}
		}
	}

	/**
	 * Makes a deep copy, so moves and the search never change the source board.
	 */
	private static byte[][] copyBoard(byte[][] src)
	{
		byte[][] dst = new byte[8][8];
		for(int r = 0; r < 8; r++)
			for(int c = 0; c < 8; c++)
				dst[r][c] = src[r][c];
		return dst;
	}

	/**
	 * Turns the board 180 degrees and swaps the colours: (r, c) goes to (7 - r, 7 - c), and values
	 * 1, 2, 3 and 4 become 2, 1, 4 and 3.
	 */
	private static byte[][] flipBoard(byte[][] src)
	{
		int dstR = 7;
		int dstC = 7;
		byte[][] dst = new byte[8][8];
		for(int r = 0; r < 8; r++)
		{
			for(int c = 0; c < 8; c++)
			{
				byte cell;
				switch((cell = src[r][c]))
				{
				case 1:
					cell = 2;
					break;
				case 2:
					cell = 1;
					break;
				case 3:
					cell = 4;
					break;
				case 4:
					cell = 3;
					break;
				}
				dst[dstR][dstC--] = cell;
			}
			dstR--;
			dstC = 7;
		}
		return dst;
	}

	/**
	 * Moves of the piece at (r, c), packed as fromRow|fromCol|toRow|toCol nibbles.
	 * Captures set bit 31 and, when any exist, only captures are returned;
	 * a move ending on a promotion row sets bit 30.
	 */
	private int[] movesFrom(byte[][] b, int r, int c)
	{
		if(isEmptySquare(b, r, c))
			return null;
		int captureCount = 0;
		// Uses eight slots: even slots are steps and odd slots jumps. Slots 0..3 go forward left
		// and right, and slots 4..7 go backward for kings; -1 marks an empty slot.
		byte[][] targets = new byte[8][];
		boolean[] promotes = new boolean[8];
		for(int i = 0; i < targets.length; i++)
		{
			targets[i] = new byte[]
			{ -1, -1 };
			promotes[i] = false;
		}
		byte piece;
		boolean isMan;
		if((piece = b[r][c]) == 2 || piece == 1)
			isMan = true;
		else
			isMan = false;
		boolean isWhite = isWhite(b, r, c);
		// White moves toward higher rows and black toward lower rows.
		byte stepRow = (byte)(isWhite ? r + 1 : r - 1);
		byte jumpRow = (byte)(isWhite ? r + 2 : r - 2);
		byte leftCol = (byte)(c - 1);
		byte jumpLeftCol = (byte)(c - 2);
		byte rightCol = (byte)(c + 1);
		byte jumpRightCol = (byte)(c + 2);
		// A jump is tried only when the step square is occupied or off the board. isOpponentOf()
		// runs only after the landing square is known to be on the board, so the indexes it reads
		// stay in range.
		if(isEmptySquare(b,  stepRow, leftCol))
		{
			targets[0] = new byte[]
			{ stepRow, leftCol };
			// A man's step onto row 0 or row 7 sets the promotion flag.
			if(isMan && (stepRow == 0 || stepRow == 7))
				promotes[0] = true;
		}
		else if(isEmptySquare(b,  jumpRow, jumpLeftCol) && isOpponentOf(b,  stepRow, leftCol, isWhite))
		{
			targets[1] = new byte[]
			{ jumpRow, jumpLeftCol };
			captureCount++;
			if(isMan && (jumpRow == 0 || jumpRow == 7))
				promotes[1] = true;
		}
		if(isEmptySquare(b,  stepRow, rightCol))
		{
			targets[2] = new byte[]
			{ stepRow, rightCol };
			if(isMan && (stepRow == 0 || stepRow == 7))
				promotes[2] = true;
		}
		else if(isEmptySquare(b, jumpRow, jumpRightCol) && isOpponentOf(b, stepRow, rightCol, isWhite))
		{
			targets[3] = new byte[]
			{ jumpRow, jumpRightCol };
			captureCount++;
			if(isMan && (jumpRow == 0 || jumpRow == 7))
				promotes[3] = true;
		}
		// Kings also try the two backward diagonals, which never set promotion.
		if(!isMan)
		{
			byte backStepRow = (byte)(isWhite ? r - 1 : r + 1);
			byte backJumpRow = (byte)(isWhite ? r - 2 : r + 2);
			if(isEmptySquare(b, backStepRow, leftCol))
				targets[4] = new byte[]
				{ backStepRow, leftCol };
			else if(isEmptySquare(b, backJumpRow, jumpLeftCol) && isOpponentOf(b, backStepRow, leftCol, isWhite))
			{
				targets[5] = new byte[]
				{ backJumpRow, jumpLeftCol };
				captureCount++;
			}
			if(isEmptySquare(b, backStepRow, rightCol))
				targets[6] = new byte[]
				{ backStepRow, rightCol };
			else if(isEmptySquare(b, backJumpRow, jumpRightCol) && isOpponentOf(b, backStepRow, rightCol, isWhite))
			{
				targets[7] = new byte[]
				{ backJumpRow, jumpRightCol };
				captureCount++;
			}
		}
		int moveCount = 0;
		// When any capture exists, only jumps are kept, so the piece must capture.
		if(captureCount > 0)
		{
			moveCount = captureCount;
		}
		else
		{
			for(int i = 0; i < targets.length; i++)
				if(targets[i][0] > -1)
					moveCount++;
		}
		int result[] = new int[moveCount];
		int j = 0;
		for(int i = 0; i < targets.length; i++)
			if(targets[i][0] > -1)
			{
				if(captureCount > 0)
				{
					if(i % 2 != 0)
					{
						// For example, a jump from (5, 2) to (3, 0) packs to 0x80005230.
						result[j] = 0x80000000 | ((r << 4 | c) << 4 | targets[i][0]) << 4 | targets[i][1];
						if(promotes[i])
							result[j] |= 0x40000000;
						j++;
					}
				}
				else
				{
					// For example, a step from (5, 2) to (4, 3) packs to 0x5243.
					result[j] = ((r << 4 | c) << 4 | targets[i][0]) << 4 | targets[i][1];
					if(promotes[i])
						result[j] |= 0x40000000;
					j++;
				}
			}
		return result;
	}

	/**
	 * Collects the moves of every piece of one colour, scanning row by row; if any move is a
	 * capture, only captures are returned.
	 */
	private int[] allMoves(byte[][] b, boolean white)
	{
		int pieceCount = 0;
		for(int i = 0; i < 8; i++)
			for(int j = 0; j < 8; j++)
				if(white && isWhite(b, i, j) || !white && isBlack(b, i, j))
					pieceCount++;
		int[][] pieceMoves = new int[pieceCount][];
		int k = 0;
		for(byte r = 0; r < 8; r++)
			for(byte c = 0; c < 8; c++)
				if(white && isWhite(b, r, c) || !white && isBlack(b, r, c))
				{
					pieceMoves[k] = movesFrom(b, r, c);
					k++;
				}
		int possibleMoves = 0;
		int jumps = 0;
		for(int x = 0; x < pieceMoves.length; x++)
		{
			possibleMoves += pieceMoves[x].length;
			for(int j = 0; j < pieceMoves[x].length; j++)
				if((pieceMoves[x][j] & 0x80000000) != 0)
					jumps++;
		}
		if(jumps > 0)
			possibleMoves = jumps;
		int[] result = new int[possibleMoves];
		int next = 0;
		for(int i = 0; i < pieceMoves.length; i++)
			for(int y = 0; y < pieceMoves[i].length; y++)
				if(jumps <= 0 || (pieceMoves[i][y] & 0x80000000) != 0)
				{
					result[next] = pieceMoves[i][y];
					next++;
				}
		return result;
	}

	/**
	 * Finds the packed move with these four coordinates, ignoring its flags; returns -1 if it is
	 * absent.
	 */
	private static int indexOfMove(int[] list, byte ofr, byte ofc, byte otr, byte otc)
	{
		for(int i = 0; i < list.length; i++)
		{
			int fromRow = list[i] >> 12 & 15;
			int fromCol = list[i] >> 8 & 15;
			int toRow   = list[i] >> 4 & 15;
			int toCol   = list[i] & 15;
			if(fromRow == ofr && fromCol == ofc && toRow == otr && toCol == otc)
				return i;
		}
		return -1;
	}

	/**
	 * Returns a new board with the move played. A row change greater than 1 is a capture, and the
	 * piece jumped over is removed; a man reaching row 0 or row 7 becomes a king.
	 */
	private byte[][] applyMove(byte[][] b, int p, boolean flag)
	{
		int fromRow = p >> 12 & 0x0f;
		int fromCol = p >> 8 & 0x0f;
		int toRow = p >> 4 & 0x0f;
		int toCol = p & 0x0f;
		byte[][] result = copyBoard(b);
		boolean isWhitePiece = isWhite(b, fromRow, fromCol);
		boolean isManPiece = isMan(b, fromRow, fromCol);
		boolean isCapture    = false;
		if(Math.abs(toRow - fromRow) > 1)
			isCapture = true;
		if(isCapture)
		{
			result[toRow][toCol] = result[fromRow][fromCol];
			result[fromRow][fromCol] = 0;
			// For example, a jump from (5, 2) to (3, 4) removes the piece at (4, 3).
			int midRow = fromRow > toRow ? fromRow - 1 : fromRow + 1;
			int midCol = fromCol > toCol ? fromCol - 1 : fromCol + 1;
			// Only real moves update the piece counters; the search and the tree building pass
			// false.
			if(flag)
			{
				if(isWhite(b, midRow, midCol))
				{
					whitePieces--;
					if(!isMan(b, midRow, midCol))
						whiteKings--;
				}
				else
				{
					blackPieces--;
					if(!isMan(b, midRow, midCol))
						blackKings--;
				}
			}
			result[midRow][midCol] = 0;
			queueMoveSound(flag, (byte)5, (byte)11);
		}
		else
		{
			result[toRow][toCol] = result[fromRow][fromCol];
			result[fromRow][fromCol] = 0;
		}
		if(isManPiece && (toRow == 0 || toRow == 7))
		{
			if(isWhitePiece)
			{
				result[toRow][toCol] = 4;
				whitePromotions++;
				queueMoveSound(flag, (byte)7, (byte)7);
				if(flag)
					whiteKings++;
			}
			else
			{
				result[toRow][toCol] = 3;
				if(currentTurn == 0)
					blackPromotions++;
				queueMoveSound(flag, (byte)7, (byte)7);
				if(flag)
					blackKings++;
			}
		}
		return result;
	}

	/**
	 * Queues a move sound unless either side has no moves on the current board. Two-player games
	 * and turn 0 get otherIdx; the other side's turn gets playerIdx, and only on a real move.
	 */
	private void queueMoveSound(boolean isPly, byte otherIdx, byte playerIdx)
	{
		if(hasNoMoves(board, true))
			return;
		if(hasNoMoves(board, false))
			return;
		if(menuSelection != 0 || currentTurn == 0)
			GameConfig.pendingSound = otherIdx;
		else if(isPly)
			GameConfig.pendingSound = playerIdx;
	}

	private static int pickOrderIndex(byte mode)
	{
		int index = -1;
		int keyRange = 2;
		if(mode == 1)
			keyRange = 5;
		else if(mode == 0)
			keyRange = 7;
		// openingOrder holds each of 1..7 once, so any key in that range maps to an index 0..6. The
		// key range is 7 for mode 0, 5 for mode 1 and 2 otherwise.
		int patternKey = GameUtil.random(keyRange) + 1;
		// With the values shown, key 5 gives index 2 and key 1 gives index 4.
		for(int i = 0; i < openingOrder.length; i++)
		{
			if(openingOrder[i] != patternKey)
				continue;
			index = i;
			break;
		}
		return index;
	}

	private int pickRandomIndex(int first)
	{
		// first is the human's first move index (savedMove, 0..6), which selects a row 0..6 of
		// openingReplies. Difficulty 2 keeps columns marked 9, difficulty 0 keeps columns marked
		// 0, and difficulty 1 keeps all seven.
		int row = 6 - first;
		int matchCount = 0;
		int next;
		for(int i = 0; i < openingReplies[row].length; i++)
		{
			if(difficulty == 2 && openingReplies[row][i] == 9)
				matchCount++;
			else if(difficulty == 0 && openingReplies[row][i] == 0)
				matchCount++;
			else if(difficulty == 1)
				matchCount++;
		}
		int matchList[] = new int[matchCount];
		next = 0;
		for(int i = 0; i < openingReplies[row].length; i++)
		{
			if(difficulty == 2 && openingReplies[row][i] == 9)
				matchList[next++] = i;
			else if(difficulty == 0 && openingReplies[row][i] == 0)
				matchList[next++] = i;
			else if(difficulty == 1)
				matchList[next++] = i;
		}
		int shuffled[] = GameUtil.shuffledIndices(matchList.length);
		// Column i returns move 6 - i. For example, savedMove 0 selects row 6, {0,0,0,0,0,0,9}:
		// difficulty 2 keeps column 6 and returns 0, and difficulty 0 keeps columns 0..5 and
		// returns one of moves 6 down to 1.
		return 6 - matchList[shuffled[0]];
	}

	/**
	 * Resets every static search field; the arrays get searchDepth + 1 levels, and level
	 * searchDepth holds the leaves.
	 */
	private void startSearch(byte[][] start, boolean beginMax, boolean aiColor1, int startLevel, int alpha, int beta)
	{
		searchStep   = 0;
		searchDone   = false;
		searchLevel  = startLevel;
		bestIndex    = 0;
		skipBranch   = false;
		int len = searchDepth + 1;
		searchBoards    = new byte[len][][];
		searchBoards[0] = copyBoard(start);
		searchMoves = new int[len][][];
		searchMaximizing = new boolean[len];
		searchMaximizing[0] = beginMax;
		searchStartMax = new boolean[len];
		searchStartMax[0] = aiColor1;
		searchBounds = new int[len][2];
		searchBounds[0][0] = alpha;
		searchBounds[0][1] = beta;
		searchScores = new int[len];
		searchScores[0] = Integer.MIN_VALUE;
		searchCursor = new int[len];
		searchCount = new int[len];
	}

	/** Runs one step of the search; returns { score, best root move index }. */
	private int[] continueSearch()
	{
		// Does one step per call, driven from update() so the search is spread over many frames.
		// Step 0 expands a node or scores a leaf. Step 1 descends into the next child. Step 2
		// folds the child's score into the parent and cuts off when alpha meets beta. Step 3 pops
		// a level, and popping below level 0 ends the search.
		switch(searchStep)
		{
		case 0:
			// Expands a node below searchDepth unless its position has already ended the game.
			if(searchLevel != searchDepth && !skipBranch)
			{
				boolean atRoot = searchLevel == 0;
				searchMoves[searchLevel] =
				    expandMoves(searchBoards[searchLevel], searchMaximizing[searchLevel], atRoot);
				searchCursor[searchLevel] = 0;
				searchCount[searchLevel] = searchMoves[searchLevel].length;
				searchStep = 1;
			}
			else
			{
				// Leaf scores are taken from white's side, the computer's, at every level: the
				// levels above take the largest on its moves and the smallest on the player's.
				searchScores[searchLevel] = evaluateBoard(searchBoards[searchLevel], true);
				skipBranch = false;
				searchStep = 3;
			}
			break;

		case 1:
			if(searchCursor[searchLevel] < searchCount[searchLevel])
			{
				int[] move = searchMoves[searchLevel][searchCursor[searchLevel]];
				searchBoards[searchLevel + 1] =
				    applyMoveSequence(searchBoards[searchLevel], move);
				searchCursor[searchLevel]++;
				searchLevel++;
				searchScores[searchLevel] = Integer.MIN_VALUE;
				searchMaximizing[searchLevel] =
				    !searchMaximizing[searchLevel - 1];
				searchStartMax[searchLevel] =
				    searchStartMax[searchLevel - 1];
				searchBounds[searchLevel][0] =
				    searchBounds[searchLevel - 1][0];
				searchBounds[searchLevel][1] =
				    searchBounds[searchLevel - 1][1];
				searchStep = 0;
				// A finished game is scored as a leaf at the next step 0.
				if(isGameOver(searchBoards[searchLevel]))
					skipBranch = true;
			}
			else
			{
				searchStep = 3;
			}
			break;

		case 2:
		{
			int childScore = searchScores[searchLevel + 1];
			// Levels where the root's side moves keep the highest child score and raise alpha; the
			// other levels keep the lowest and lower beta.
			if(searchMaximizing[searchLevel] == searchStartMax[searchLevel])
			{
				if(searchScores[searchLevel] == Integer.MIN_VALUE ||
				        childScore > searchScores[searchLevel])
				{
					searchScores[searchLevel] = childScore;
					// The cursor was advanced before descending, so the child just scored is at
					// cursor - 1.
					if(searchLevel == 0)
						bestIndex = searchCursor[searchLevel] - 1;
				}
				if(searchScores[searchLevel] > searchBounds[searchLevel][0])
					searchBounds[searchLevel][0] = childScore;
			}
			else
			{
				if(searchScores[searchLevel] == Integer.MIN_VALUE ||
				        childScore < searchScores[searchLevel])
				{
					searchScores[searchLevel] = childScore;
					if(searchLevel == 0)
						bestIndex = searchCursor[searchLevel] - 1;
				}
				if(searchScores[searchLevel] < searchBounds[searchLevel][1])
					searchBounds[searchLevel][1] = childScore;
			}
			// Once alpha meets beta, the remaining children cannot change the result, so the level
			// is closed.
			if(searchBounds[searchLevel][0] >= searchBounds[searchLevel][1])
			{
				searchCursor[searchLevel] = searchCount[searchLevel];
				searchStep = 3;
			}
			else
			{
				searchStep = 1;
			}
		}
		break;

		case 3:
			searchLevel--;
			// Leaving level 0 ends the search, with level 0's score and bestIndex in the result.
			if(searchLevel < 0)
			{
				searchLevel = 0;
				searchDone  = true;
			}
			else
			{
				searchStep = 2;
			}
			break;
		}
		int[] out = new int[2];
		out[0] = searchScores[searchLevel];
		out[1] = bestIndex;
		return out;
	}

	/**
	 * True when the colour has no pieces or no legal move.
	 */
	private final boolean hasNoMoves(byte b[][], boolean white)
	{
		int pieceCount = 0;
		for(int i = 0; i < 8; i++)
			for(int j = 0; j < 8; j++)
				if(white && isWhite(b, i, j))
					pieceCount++;
				else if(!white && isBlack(b, i, j))
					pieceCount++;
		if(pieceCount == 0)
			return true;
		int moves[] = allMoves(b, white);
		if(moves.length == 0)
			return true;
		return false;
	}

	private final boolean isGameOver(byte b[][])
	{
		if(hasNoMoves(b, true) || hasNoMoves(b, false))
			return true;
		return false;
	}

	private final int evaluateBoard(byte b[][], boolean white)
	{
		// Returns Integer.MIN_VALUE + 1 rather than MIN_VALUE, which stays free as the "no score
		// yet" marker in searchScores.
		if(hasNoMoves(b, white))
			return Integer.MIN_VALUE + 1;
		if(hasNoMoves(b, !white))
			return Integer.MAX_VALUE;
		int blackScore = 0;
		int whiteScore = 0;
		int total;
		for(byte i = 0; i < 8; i++)
		{
			for(byte j = 0; j < 8; j++)
			{
				// For example, a white man at (2, 3) scores 30 + 2 and a black king at (4, 4)
				// scores 60 + 8; if both sides can move, white's view gives 32 - 68 = -36.
				switch(b[i][j])
				{
				case 1:
					blackScore += 30;
					blackScore += weightsP1[i][j];
					break;

				case 2:
					whiteScore += 30;
					whiteScore += weightsP2[i][j];
					break;

				case 3:
					blackScore += 60;
					blackScore += kingWeights[i][j] << 1;
					break;

				case 4:
					whiteScore += 60;
					whiteScore += kingWeights[i][j] << 1;
					break;
				}
			}
		}
		// The same board scores with the opposite sign for each of the two colours.
		if(white)
			total = whiteScore - blackScore;
		else
			total = blackScore - whiteScore;
		return total;
	}

	/**
	 * True when the square is a from square in moves. In a one-player game this holds only on turn
	 * 0 and only for a piece of the human's colour at the cursor.
	 */
	private boolean canSelect(byte turn, byte row, byte col, int moves[])
	{
		if(isOnePlayerGame())
		{
			if(turn == 0 && ((humanPlaysWhite() && isWhite(board, cursorRow, cursorCol)) || (!humanPlaysWhite() && isBlack(board, cursorRow, cursorCol)))
			        && legalMoves != null && legalMoves.length > 0)
			{
				for(int i = 0; i < moves.length; i++)
				{
					int fr = moves[i] >> 12 & 0x0f;
					int fc = moves[i] >> 8 & 0x0f;
					if(row == fr && col == fc)
						return true;
				}
			}
		}
		else if(legalMoves != null && legalMoves.length > 0)
		{
			for(int i = 0; i < moves.length; i++)
			{
				int fr = moves[i] >> 12 & 0x0f;
				int fc = moves[i] >> 8 & 0x0f;
				if(row == fr && col == fc)
					return true;
			}
		}
		return false;
	}

	/**
	 * True when the exact move is in moves; in a one-player game this holds only on turn 0.
	 */
	private boolean isLegalMove(byte turn, byte fromRow, byte fromCol, byte toRow, byte toCol, int moves[])
	{
		if(isOnePlayerGame())
		{
			if(turn == 0 && legalMoves != null && legalMoves.length > 0)
			{
				for(int i = 0; i < moves.length; i++)
				{
					int fr = moves[i] >> 12 & 0x0f;
					int fc = moves[i] >> 8 & 0x0f;
					int tr = moves[i] >> 4 & 0x0f;
					int tc = moves[i] & 0x0f;
					if(fromRow == fr && fromCol == fc && toRow == tr && toCol == tc)
						return true;
				}
			}
		}
		else if(legalMoves != null && legalMoves.length > 0)
		{
			for(int i = 0; i < moves.length; i++)
			{
				int fr = moves[i] >> 12 & 0x0f;
				int fc = moves[i] >> 8 & 0x0f;
				int tr = moves[i] >> 4 & 0x0f;
				int tc = moves[i] & 0x0f;
				if(fromRow == fr && fromCol == fc && toRow == tr && toCol == tc)
					return true;
			}
		}
		return false;
	}

	/**
	 * Off-board squares count as not empty, which keeps movesFrom() from stepping or jumping off
	 * the board.
	 */
	private static boolean isEmptySquare(byte[][] b, int r, int c)
	{
		if(r >= 0 && r < 8 && c >= 0 && c < 8 && b[r][c] == 0)
			return true;
		else
			return false;
	}

	/**
	 * Off-board indexes must not reach this method, because isWhite() and isBlack() index the
	 * array directly.
	 */
	private final boolean isOpponentOf(byte[][] b, int r, int c, boolean white)
	{
		if(white)
			return isBlack(b, r, c);
		else
			return isWhite(b, r, c);
	}

	/**
	 * Checks values 2 and 4; isBlack() checks 1 and 3, and isMan() checks 1 and 2.
	 */
	private static boolean isWhite(byte[][] b, int r, int c)
	{
		if(b[r][c] == 2 || b[r][c] == 4)
			return true;
		else
			return false;
	}

	private static boolean isBlack(byte[][] b, int r, int c)
	{
		if(b[r][c] == 1 || b[r][c] == 3)
			return true;
		else
			return false;
	}

	private static boolean isMan(byte[][] b, int r, int c)
	{
		if(b[r][c] == 2 || b[r][c] == 1)
			return true;
		else
			return false;
	}

	private final boolean isOnePlayerGame()
	{
		if(menuSelection == 0)
			return true;
		else
			return false;
	}

	/**
	 * One-player games set playerColor to 1, so the human plays black and computerPlaysWhite() is
	 * true.
	 */
	private final boolean humanPlaysWhite()
	{
		if(playerColor == 0)
			return true;
		else
			return false;
	}

	private boolean computerPlaysWhite()
	{
		if(playerColor == 1)
			return true;
		else
			return false;
	}

	private final boolean isCurrentColorMine()
	{
		if(currentTurn == playerColor)
			return true;
		else
			return false;
	}

	/**
	 * Drops the selection and marks those squares -1; resetCursor also centres the cursor at (4,
	 * 4).
	 */
	private void clearSelection(boolean resetCursor)
	{
		moveSelected = false;
		pieceSelected = false;
		selRow = -1;
		targetRow = -1;
		selCol = -1;
		targetCol = -1;
		if(resetCursor)
		{
			cursorRow = 4;
			cursorCol = 4;
		}
	}

	/** Builds flatTree: every capture path starting with move p, as square indices per level. */
	private void buildCaptureTree(byte[][] b, int p)
	{
		pathCount = 0;
		treeDepth = 0;
		maxDepth = 0;
		measureTree(b, p, true);
		// measureTree() sizes flatTree and fillTree() fills it; the counters start at zero for
		// each pass.
		levelCounts = new int[maxDepth + 1];
		for(int i = 0; i < levelCounts.length; i++)
			levelCounts[i] = 0;
		flatTree = new int[pathCount][maxDepth + 1];
		pathCount = 0;
		fillTree(b, p, true);
	}

	/**
	 * This is the first pass of the capture tree. It counts leaf paths into pathCount and the
	 * longest chain into maxDepth so fillTree can size flatTree. The first call starts from the
	 * from square of p and follows every capture from there; later calls start from the landing
	 * square.
	 */
	private void measureTree(byte[][] b, int p, boolean first)
	{
		int row = p >> 12 & 0x0f;
		int col = p >> 8 & 0x0f;
		if(!first)
		{
			row = p >> 4 & 0x0f;
			col = p & 0x0f;
		}
		int moves[] = movesFrom(b, row, col);
		int jumpCount = 0;
		for(int i = 0; i < moves.length; i++)
			if((moves[i] & 0x80000000) != 0)
				jumpCount++;
		// A landing square with no further capture, or a promotion, ends a path and counts as one
		// leaf.
		if(!first && jumpCount == 0)
		{
			pathCount++;
			return;
		}
		if(!first && isFinalJump(p))
		{
			pathCount++;
			return;
		}
		// Depth counts capture steps; for example, a double jump sets maxDepth to 2, which gives
		// flatTree three columns.
		treeDepth++;
		if(treeDepth > maxDepth)
			maxDepth = treeDepth;
		for(int i = 0; i < moves.length; i++)
			if((moves[i] & 0x80000000) != 0)
			{
				byte next[][] = applyMove(b, moves[i], false);
				measureTree(next, moves[i], false);
			}
		treeDepth--;
	}

	/**
	 * The second pass walks the tree the same way as measureTree(). Each leaf writes its square
	 * into the next free row of its column; after its children finish, a node writes its own
	 * square into the rows they filled.
	 */
	private void fillTree(byte[][] b, int p, boolean first)
	{
		int row = p >> 12 & 0x0f;
		int col = p >> 8 & 0x0f;
		if(!first)
		{
			row = p >> 4 & 0x0f;
			col = p & 0x0f;
		}
		byte[][] newB;
		int moves[] = movesFrom(b, row, col);
		int jumpCount = 0;
		for(int i = 0; i < moves.length; i++)
			if((moves[i] & 0x80000000) != 0)
				jumpCount++;
		if(!first && (jumpCount == 0 || isFinalJump(p)))
		{
			flatTree[levelCounts[treeDepth]][treeDepth] =
			    squareIndex(row, col);
			// A leaf also claims its row in every deeper column, which leaves zeros after a
			// shorter path.
			for(int level = treeDepth; level <= maxDepth; level++)
			{
				levelCounts[level]++;
			}

			return;
		}
		treeDepth++;
		if(treeDepth > maxDepth)
			maxDepth = treeDepth;
		for(int i = 0; i < moves.length; i++)
			if((moves[i] & 0x80000000) != 0)
			{
				newB = applyMove(b, moves[i], false);
				fillTree(newB, moves[i], false);
			}
		treeDepth--;
		// For example, a piece on square 10 with two single captures, landing on 17 and 19, yields
		// the rows {10, 17} and {10, 19}.
		int start = levelCounts[treeDepth];
		int end   = levelCounts[treeDepth + 1];
		for(int i = start; i < end; i++)
		{
			flatTree[i][treeDepth] = squareIndex(row, col);
			levelCounts[treeDepth]++;
		}
	}

	/** All moves of a side as move sequences; multi-jumps are expanded into full capture paths. */
	private int[][] expandMoves(byte[][] b, boolean white, boolean first)
	{
		// The root expands legalMoves, which state 1 filled for this board: all of the side's moves,
		// or only the jumping piece's when a multi-jump goes on.
		int[] moves = first ? legalMoves : allMoves(b, white);
		// The root uses legalMoves. Each capture becomes one or more full jump paths, and every
		// other move becomes a sequence of one move.
		int[][] paths = new int[10][];
		int count = 0;
		int[] sources = new int[10];
		for(int i = 0; i < moves.length; i++)
			if((moves[i] & 0x80000000) != 0)
			{
				buildCaptureTree(b, moves[i]);
				for(int j = 0; j < flatTree.length; j++)
				{
					// The tree holds all of the piece's paths; those that begin with moves[i] are its.
					if(flatTree[j][1] != squareIndex(moves[i] >> 4 & 0x0f, moves[i] & 0x0f))
						continue;
					paths[count] = flatTree[j];
					sources[count] = i;
					count++;
					// Grows both arrays by 10 when they are full, so the next write stays in
					// range.
					if(count >= paths.length)
					{
						paths = growPaths(paths, 10);
						sources = growArray(sources, 10);
					}
				}

			}
			else
			{
				paths[count] = (new int[]
				                        { moves[i] });
				sources[count] = i;
				count++;
				if(count >= paths.length)
				{
					paths = growPaths(paths, 10);
					sources = growArray(sources, 10);
				}
			}

		// At the root, records which legalMoves entry each sequence came from, for use by
		// getMoveSource().
		if(first)
		{
			moveSourceIds = new int[count];
			for(int i = 0; i < moveSourceIds.length; i++)
				moveSourceIds[i] = sources[i];

		}
		int[][] result = new int[count][];
		for(int i = 0; i < result.length; i++)
		{
			int sequence[];
			if(paths[i].length == 1)
			{
				sequence = paths[i];
			}
			else
			{
				// Square numbers run from 1 to 32, so the positive entries are the path's squares,
				// and one fewer jump joins them.
				int jumpCount = 0;
				for(int j = 0; j < paths[i].length; j++)
					if(paths[i][j] > 0)
						jumpCount++;

				sequence = new int[jumpCount - 1];
				for(int j = 0; j < sequence.length; j++)
				{
					int from[] = squareToCoords(paths[i][j]);
					int to[]   = squareToCoords(paths[i][j + 1]);
					// Each consecutive pair of squares becomes one capture move with bit 31 set.
					sequence[j] = 0x80000000 | ((from[0] << 4 | from[1]) << 4 | to[0]) << 4 | to[1];
				}

			}
			result[i] = sequence;
		}
		return result;
	}

	/**
	 * Plays a sequence on a copy without touching the counters; if an exception occurs, it stops
	 * and returns the board as played so far.
	 */
	private byte[][] applyMoveSequence(byte[][] b, int sequence[])
	{
		byte result[][] = copyBoard(b);
		try
		{
			for(int i = 0; i < sequence.length; i++)
				result = applyMove(result, sequence[i], false);
		}
		catch(Exception e)
		{
		}
		return result;
	}

	/**
	 * Maps an index into the root's expanded sequences to the legalMoves index of its first move.
	 */
	private int getMoveSource(int compressedRef)
	{
		return moveSourceIds[compressedRef];
	}

	private static int[] growArray(int array[], int size)
	{
		int grown[] = new int[array.length + size];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	/**
	 * Copies each row into a new array and adds size empty rows.
	 */
	private static int[][] growPaths(int paths[][], int size)
	{
		int grown[][] = new int[paths.length + size][];
		for(int i = 0; i < paths.length; i++)
		{
			grown[i] = new int[paths[i].length];
			System.arraycopy(paths[i], 0, grown[i], 0, paths[i].length);
		}
		return grown;
	}

	/** Number (1..32) of the dark square at the given row and column. */
	private static int squareIndex(int iRow, int iCol)
	{
		// Numbers the dark squares row by row, four per row; for example, (0, 1) is 1, (1, 0) is 5
		// and (2, 3) is 10.
		int square = iRow * 4 + (iCol - (iCol >> 1));
		if(iRow % 2 != 0)
			square++;
		return square;
	}

	/**
	 * The inverse of squareIndex(); for example, 5 gives row 1 and column 1, which moves to column
	 * 0 because the row is odd.
	 */
	private static int[] squareToCoords(int iSquare)
	{
		int row = iSquare - 1 >> 2;
		int col = ((iSquare - (row << 2)) << 1) - 1;
		if(row % 2 != 0)
			col--;
		int[] array = new int[2];
		array[0] = row;
		array[1] = col;
		return array;
	}

	/**
	 * Tests bit 30, which is set on a man's move onto an edge row; that bit ends a chain of jumps.
	 */
	private static boolean isFinalJump(int i)
	{
		if((i & 0x40000000) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Packs each row into one int, four bits per square with column 0 in the highest nibble; for
	 * example, {0,2,0,2,0,2,0,2} gives 0x02020202.
	 */
	private static int[] packBoard(byte[][] b)
	{
		int packed[] = new int[b.length];
		for(int i = 0; i < b.length; i++)
		{
			packed[i] = 0;
			for(int j = 0; j < b[i].length; j++)
			{
				packed[i] <<= 4;
				packed[i] |= b[i][j];
			}

		}
		return packed;
	}

	/**
	 * Reads the nibbles from the low end, filling column 7 first; only the int's 32 bits are read.
	 */
	private static byte[][] unpackBoard(int packed[])
	{
		byte result[][] = new byte[8][8];
		for(int i = 0; i < 8; i++)
		{
			long bits = packed[i];
			for(int j = 7; j >= 0; j--)
			{
				result[i][j] = (byte)(bits & 15L);
				bits >>>= 4;
			}

		}
		return result;
	}

	/**
	 * Ids -1 and -2 are the player labels, -3 is an empty line, and any other id is an index into
	 * labels.
	 */
	private String labelFor(int id)
	{
		if(id == -1)
			return player1Label;
		if(id == -2)
			return player2Label;
		if(id == -3)
			return "";
		else
			return labels[id];
	}

	/**
	 * Sets nextState only when no popup is active or still closing; the callers repeat the call
	 * each frame until then.
	 */
	private void queueState(byte next)
	{
		if(Popups.instance.active)
			return;
		if(!Popups.instance.isClosed())
		{
			return;
		} else
		{
			nextState = next;
			return;
		}
	}

	/**
	 * Counts the kings and men of each colour on the live board.
	 */
	private void countPieces()
	{
		blackKingCount = 0;
		whiteKingCount = 0;
		blackManCount = 0;
		whiteManCount = 0;
		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 8; j++)
			{
				if(board[i][j] == 3)
					blackKingCount++;
				if(board[i][j] == 4)
					whiteKingCount++;
				if(board[i][j] == 1)
					blackManCount++;
				if(board[i][j] == 2)
					whiteManCount++;
			}

		}
	}

	/**
	 * For example, level 4, {4, 0, 4}, fills goalLabels[4] with texts[11] and the number 4; type-0
	 * rows use the number 0.
	 */
	public final String slotLabel(int i)
	{
		String diff[] = { GameConfig.texts[11], GameConfig.texts[12], GameConfig.texts[13] };
		byte labelIndex = levelGoals[i][0];
		byte diffIndex = levelGoals[i][1];
		byte numIndex = 0;
		if(levelGoals[i].length > 2)
			numIndex = levelGoals[i][2];
		String simpleLabel = GameUtil.replace(goalLabels[labelIndex], "%1", diff[diffIndex]);
		return GameUtil.replace(simpleLabel, "%2", "" + numIndex);
	}

	/** Touch: a press on a square puts the cursor there and selects; elsewhere it works as fire. */
	public final void pointerDown(int x, int y)
	{
		// tapSquare() runs only when the first two tests pass, so a press off the board in state 6
		// fires key 5 once.
		if(state != 6 || !Popups.instance.isClosed() || !tapSquare(x, y))
			handleKey(5);
	}

	/** Touch: a release on another square moves the selected piece there. */
	public final void pointerUp(int x, int y)
	{
		// Compares the hit square with the selected square's box index, selRow * 8 + selCol.
		if(state == 6 && pieceSelected && Popups.instance.isClosed() &&
		        hitSquare(x, y) != selRow * 8 + selCol)
			tapSquare(x, y);
	}

	/**
	 * Returns false when the point hits no square, so pointerDown() fires key 5 instead.
	 */
	private boolean tapSquare(int x, int y)
	{
		int k = hitSquare(x, y);
		if(k < 0)
			return false;
		cursorRow = (byte)(k / 8);
		cursorCol = (byte)(k % 8);
		handleKey(5);
		return true;
	}

	/** Index r * 8 + c of the square under the point, or -1. */
	private int hitSquare(int x, int y)
	{
		for(int k = 0; k < hitBoxes.length; k++)
			if(x >= hitBoxes[k][0] && x < hitBoxes[k][0] + hitBoxes[k][2] &&
			        y >= hitBoxes[k][1] && y < hitBoxes[k][1] + hitBoxes[k][3])
				return k;
		return -1;
	}

	/**
	 * The boxes use the same offset grid as the pieces and the cursor.
	 */
	private void buildHitBoxes()
	{
		hitBoxes = new int[64][4];
		int k = 0;
		int y = boardY + offsetY;
		for(int r = 0; r < 8; r++)
		{
			int x = boardX + offsetX;
			for(int c = 0; c < 8; c++)
			{
				hitBoxes[k][0] = x;
				hitBoxes[k][1] = y;
				hitBoxes[k][2] = squareWidth;
				hitBoxes[k][3] = squareHeight;
				x += squareWidth;
				k++;
			}
			y += squareHeight;
		}
	}
}
