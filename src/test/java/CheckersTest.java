/*
 * Plays Checkers through GameHarness by pressing menu keys, soft keys and taps, then ticking until
 * the game reaches a state. It reaches private fields and methods by reflection to check the
 * rules, the search and the save format directly. A move is packed into four-bit fields (from row,
 * from column, to row, to column), with flag bits above them for a capture or a crowning. Boards
 * are 8 by 8 byte arrays. In them, 0 is empty, 1 is the human's man, 2 is white's man, and
 * crowning turns 1 into 3 and 2 into 4. The state values the tests wait for are 20 (the opening
 * popup) and 6 (a player choosing a move).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Checkers through the menu, the keys and touch, and its rules, search and saves. */
public class CheckersTest {

    /**
     * The top bit marks a capture and the next one a crowning; both are ORed onto a packed move.
     */
    private static final int CAPTURE = 0x80000000;
    private static final int CROWN = 0x40000000;

    /** A fresh program on the main menu, with no saves or progress from earlier runs. */
    private GameHarness start() {
        GameHarness h = new GameHarness();
        // One tick lets World.update init and show the menu.
        h.tick();
        assertEquals(World.MENU, h.shownScreen());
        return h;
    }

    private static CheckersGame game(GameHarness h) {
        return (CheckersGame) h.worldField("checkers");
    }

    private static int state(CheckersGame g) {
        // state and currentTurn are byte fields, so reflection returns them boxed as Byte.
        return ((Byte) GameHarness.read(g, "state")).intValue();
    }

    private static int turn(CheckersGame g) {
        return ((Byte) GameHarness.read(g, "currentTurn")).intValue();
    }

    /** Ticks (in real time: the game waits 500 ms after a move) until the condition holds. */
    private static void until(GameHarness h, String what, BooleanSupplier cond) {
        // At most 4000 ticks, each followed by a short sleep, so the game's real-time waits can
        // pass.
        for (int i = 0; i < 4000 && !cond.getAsBoolean(); i++) {
            h.tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("not reached: " + what, cond.getAsBoolean());
    }

    private static void untilState(GameHarness h, final int s) {
        final CheckersGame g = game(h);
        until(h, "state " + s, () -> state(g) == s);
    }

    /** Menu: Checkers > New 1P game > Easy > Player 1, up to the intro popup. */
    private static void openOnePlayer(GameHarness h) {
        h.down();
        h.fire();
        h.down();
        h.fire();
        h.fire();
        h.fire();
        // The screen switch is allowed up to 5 ticks.
        h.ticksUntilScreen(World.CHECKERS, 5);
        untilState(h, 20);
    }

    /** A new one player game, past the intro popup to the human's turn. */
    private static CheckersGame newOnePlayer(GameHarness h) {
        openOnePlayer(h);
        // Fire closes the intro popup; state 6 is the human's turn.
        h.fire();
        untilState(h, 6);
        return game(h);
    }

    private static void cursorTo(GameHarness h, int row, int col) {
        CheckersGame g = game(h);
        // Rows are moved first, then columns, with at most 16 presses each, and the asserts catch
        // a cursor that did not arrive.
        for (int i = 0; i < 16 && g.cursorRow != row; i++) {
            if (g.cursorRow < row) {
                h.down();
            } else {
                h.up();
            }
        }
        for (int i = 0; i < 16 && g.cursorCol != col; i++) {
            if (g.cursorCol < col) {
                h.right();
            } else {
                h.left();
            }
        }
        assertEquals(row, g.cursorRow);
        assertEquals(col, g.cursorCol);
    }

    /** Cursor and fire on the piece, cursor and fire on the target. */
    private static void keyMove(GameHarness h, int fr, int fc, int tr, int tc) {
        cursorTo(h, fr, fc);
        h.fire();
        assertTrue(game(h).pieceSelected);
        cursorTo(h, tr, tc);
        h.fire();
        assertTrue(game(h).moveSelected);
    }

    private static byte[][] copy(byte[][] b) {
        byte[][] c = new byte[8][];
        for (int r = 0; r < 8; r++) {
            // Each row is cloned, so later moves on the game's board leave the copy as it was.
            c[r] = (byte[]) b[r].clone();
        }
        return c;
    }

    private static Object call(Object target, String name, Class[] types, Object... args) throws Exception {
        // Private methods are found by name and parameter types on CheckersGame and opened with
        // setAccessible.
        Method m = CheckersGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static int[] movesFrom(CheckersGame g, byte[][] b, int r, int c) throws Exception {
        return (int[]) call(g, "movesFrom", new Class[] {byte[][].class, int.class, int.class}, b, r, c);
    }

    private static int[] allMoves(CheckersGame g, byte[][] b, boolean white) throws Exception {
        return (int[]) call(g, "allMoves", new Class[] {byte[][].class, boolean.class}, b, white);
    }

    private static byte[][] applyMove(CheckersGame g, byte[][] b, int move) throws Exception {
        // The third argument of applyMove is always passed as false here.
        return (byte[][]) call(g, "applyMove", new Class[] {byte[][].class, int.class, boolean.class}, b, move, false);
    }

    private static int move(int fr, int fc, int tr, int tc) {
        // Example: move(5, 2, 3, 4) is 0x5234.
        return fr << 12 | fc << 8 | tr << 4 | tc;
    }

    private static byte[][] board(int[][] pieces) {
        byte[][] b = new byte[8][8];
        for (int i = 0; i < pieces.length; i++) {
            // Each entry is { row, col, value }; every other square stays 0.
            b[pieces[i][0]][pieces[i][1]] = (byte) pieces[i][2];
        }
        return b;
    }

    private static int count(byte[][] b, int value) {
        int n = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (b[r][c] == value) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- Jobs ----

    @Test
    public void onePlayerGameTheHumanMovesWithKeysAndTheComputerAnswers() {
        GameHarness h = start();
        final CheckersGame g = newOnePlayer(h);
        assertEquals(0, turn(g));
        byte[][] before = copy(g.board);
        keyMove(h, 5, 4, 4, 3);
        until(h, "the move starts", () -> state(g) != 6);
        // The human's turn comes back only after the computer has replied.
        until(h, "the human's turn again", () -> state(g) == 6 && turn(g) == 0);
        assertEquals(1, g.board[4][3]);
        assertEquals(0, g.board[5][4]);
        // All twelve white men remain, so the first move captured nothing.
        assertEquals(12, count(g.board, 2));
        boolean whiteMoved = false;
        // Rows 0 to 3 hold white's starting men, so any change there shows that the computer
        // moved.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 8; c++) {
                whiteMoved |= (before[r][c] == 2) != (g.board[r][c] == 2);
            }
        }
        assertTrue("the computer moved a white piece", whiteMoved);
    }

    @Test
    public void twoPlayersTheBoardTurnsAndTheOtherPlayerMoves() {
        GameHarness h = start();
        h.down();
        h.fire();
        h.down();
        h.down();
        h.down();
        // Down three times from New 1P game reaches the two player entry.
        h.fire();
        h.ticksUntilScreen(World.CHECKERS, 5);
        untilState(h, 20);
        h.fire();
        untilState(h, 6);
        final CheckersGame g = game(h);
        // While player 1 moves, flipped is 1.
        assertEquals(1, CheckersGame.flipped);
        assertEquals(0, turn(g));
        keyMove(h, 5, 4, 4, 3);
        untilState(h, 11); // "Next move: Player 2"
        h.fire();
        until(h, "player 2's turn", () -> state(g) == 6 && turn(g) == 1);
        assertEquals(0, CheckersGame.flipped);
        // Player 1's move seen from the other side, in the other colour.
        assertEquals(2, g.board[3][4]);
        // The board is turned for each player, with (r, c) becoming (7 - r, 7 - c) and the colours
        // swapped, so player 1's (5,4) to (4,3) now shows as (2,3) to (3,4).
        assertEquals(0, g.board[2][3]);
        keyMove(h, 5, 0, 4, 1);
        untilState(h, 11);
        h.fire();
        until(h, "player 1's turn", () -> state(g) == 6 && turn(g) == 0);
        assertEquals(1, CheckersGame.flipped);
        assertEquals(1, g.board[4][3]);
        // Player 2's (5,0) to (4,1) shows from player 1's side as (2,7) to (3,6).
        assertEquals(2, g.board[3][6]);
        assertEquals(0, g.board[2][7]);
    }

    @Test
    public void loadOnePlayerGameRestoresTheBoard() {
        GameHarness h = start();
        final CheckersGame g = newOnePlayer(h);
        keyMove(h, 5, 4, 4, 3);
        until(h, "the move starts", () -> state(g) != 6);
        until(h, "the human's turn again", () -> state(g) == 6 && turn(g) == 0);
        byte[][] saved = copy(g.board);
        // Going back to the menu saves the one player game in slot 0.
        h.leftSoftKey(); // Menu
        assertEquals(World.MENU, h.shownScreen());
        assertNotNull(GameConfig.saveData[0]);
        h.down();
        h.down();
        h.fire(); // Checkers (below Resume)
        h.down();
        h.down();
        h.fire(); // Load 1P game
        h.ticksUntilScreen(World.CHECKERS, 5);
        assertFalse(GameConfig.gameSuspended);
        untilState(h, 20);
        h.fire();
        untilState(h, 6);
        assertArrayEquals(saved, g.board);
        assertEquals(0, turn(g));
        // The restored game goes on: the human can pick a piece that has a move.
        int m = ((int[]) GameHarness.read(g, "legalMoves"))[0];
        cursorTo(h, m >> 12 & 15, m >> 8 & 15);
        h.fire();
        assertTrue(g.pieceSelected);
    }

    @Test
    public void campaignGoalMetRecordsProgressAndOpensTheNextLevel() {
        GameHarness h = start();
        byte[] questSave = {7};
        // The Solitaire quest slot is filled so the test can check that finishing the campaign
        // leaves it alone.
        GameConfig.saveData[7] = questSave;
        GameConfig.difficulty = 2; // Hard, chosen earlier for a one player game
        h.down();
        h.fire(); // Checkers
        h.fire(); // Campaign
        h.fire(); // Level 1
        h.ticksUntilScreen(World.CHECKERS, 5);
        final CheckersGame g = game(h);
        untilState(h, 20);
        assertTrue(GameConfig.questMode);
        // The campaign uses the level's own depth, not the Hard choice stored in
        // GameConfig.difficulty.
        assertEquals("the computer searches at level 1's difficulty, Easy", 1,
            ((Integer) GameHarness.read(g, "searchDepth")).intValue());
        // Level 0's goal is a win: one capture takes white's last piece.
        g.board = board(new int[][] {{5, 4, 1}, {4, 3, 2}, {7, 0, 1}});
        h.fire();
        untilState(h, 6);
        assertNotNull("the campaign saves in slot 6", GameConfig.saveData[6]);
        // The black man at (5,4) jumps (4,3) to (3,2), and that capture wins.
        keyMove(h, 5, 4, 3, 2);
        // State 12 shows the win popup.
        untilState(h, 12);
        assertTrue(Popups.instance.active);
        h.fire();
        untilState(h, 15);
        h.leftSoftKey(); // Exit (31)
        assertEquals(World.MENU, h.shownScreen());
        // 10 marks level 0 done in the campaign column.
        assertEquals(10, Progress.levels[0][0]);
        assertEquals(GameConfig.texts[59], GameConfig.unlockMessage);
        assertTrue("the menu shows the unlock message", Popups.instance.active);
        // The campaign slot is emptied once the level is done.
        assertNull(GameConfig.saveData[6]);
        assertSame("Solitaire's quest save is kept", questSave, GameConfig.saveData[7]);
        h.fire(); // close the message: the Checkers list
        h.fire(); // Campaign
        h.down();
        h.fire(); // Level 2, now open
        h.ticksUntilScreen(World.CHECKERS, 5);
        assertEquals(World.CHECKERS, h.shownScreen());
        // Levels count from zero, so the second level is 1.
        assertEquals(1, GameConfig.gameLevel);
    }

    @Test
    public void tapSelectsAPieceAndDragMovesIt() {
        GameHarness h = start();
        openOnePlayer(h);
        h.tap(100, 100); // closes the intro popup
        untilState(h, 6);
        final CheckersGame g = game(h);
        // Board at (32, 54), squares 14x14: the centre of (r, c) is (39 + 14c, 61 + 14r).
        h.tap(39 + 14 * 4, 61 + 14 * 5);
        assertTrue(g.pieceSelected);
        assertEquals(5, g.selRow);
        assertEquals(4, g.selCol);
        h.tap(39 + 14 * 4, 61 + 14 * 5);
        assertFalse("a second tap deselects", g.pieceSelected);
        // A drag from (5,2) to (4,3) picks the piece and the target in one gesture.
        h.drag(39 + 14 * 2, 61 + 14 * 5, 39 + 14 * 3, 61 + 14 * 4);
        assertTrue(g.moveSelected);
        until(h, "the piece moved", () -> g.board[4][3] == 1 && g.board[5][2] == 0);
    }

    // ---- Rules ----

    @Test
    public void capturesAreForcedMenAreCrownedAndKingsMoveBack() throws Exception {
        GameHarness h = start();
        CheckersGame g = game(h);
        // The man at (5,2) can jump (4,3), so that jump is the only legal move for the side.
        // movesFrom for (5,6) still lists its two plain steps, because the forcing is applied in
        // allMoves, not per piece.
        byte[][] b = board(new int[][] {{5, 2, 1}, {4, 3, 2}, {5, 6, 1}});
        g.board = b;
        int jump = CAPTURE | move(5, 2, 3, 4);
        assertArrayEquals(new int[] {jump}, allMoves(g, b, false));
        assertArrayEquals(new int[] {jump}, movesFrom(g, b, 5, 2));
        assertEquals(2, movesFrom(g, b, 5, 6).length);
        // applyMove returns a new board and takes the jumped piece off.
        byte[][] after = applyMove(g, b, jump);
        assertEquals(0, after[4][3]);
        assertEquals(0, after[5][2]);
        assertEquals(1, after[3][4]);
        assertEquals("the board passed in is unchanged", 2, b[4][3]);

        // A man reaching the far row is crowned.
        b = board(new int[][] {{1, 2, 1}, {6, 5, 2}});
        g.board = b;
        // Both steps onto row 0 carry the crown flag.
        assertArrayEquals(new int[] {CROWN | move(1, 2, 0, 1), CROWN | move(1, 2, 0, 3)}, movesFrom(g, b, 1, 2));
        assertEquals(3, applyMove(g, b, CROWN | move(1, 2, 0, 3))[0][3]);
        // White's men move down the rows and are crowned on row 7.
        assertArrayEquals(new int[] {CROWN | move(6, 5, 7, 4), CROWN | move(6, 5, 7, 6)}, movesFrom(g, b, 6, 5));
        assertEquals(4, applyMove(g, b, CROWN | move(6, 5, 7, 6))[7][6]);
        // A king is not crowned again, and it moves and captures backwards; a man does not.
        b = board(new int[][] {{3, 3, 3}, {4, 4, 2}});
        g.board = b;
        // The king (3) captures toward higher rows, and since that capture is forced, it is the
        // only move listed.
        assertArrayEquals(new int[] {CAPTURE | move(3, 3, 5, 5)}, movesFrom(g, b, 3, 3));
        b[3][3] = 1;
        // As a man, the same piece can only step toward row 0.
        assertArrayEquals(new int[] {move(3, 3, 2, 2), move(3, 3, 2, 4)}, movesFrom(g, b, 3, 3));

        // A double jump is one move of two captures for the search.
        b = board(new int[][] {{6, 1, 1}, {5, 2, 2}, {3, 4, 2}, {0, 7, 2}});
        g.board = b;
        // Jumps are chained: (6,1) over (5,2) to (4,3), then over (3,4) to (2,5). The white man at
        // (0,7) is out of reach, so there is one path of two steps.
        int[][] paths = (int[][]) call(g, "expandMoves", new Class[] {byte[][].class, boolean.class, boolean.class}, b,
            false, false);
        assertEquals(1, paths.length);
        assertArrayEquals(new int[] {CAPTURE | move(6, 1, 4, 3), CAPTURE | move(4, 3, 2, 5)}, paths[0]);
    }

    @Test
    public void searchPicksTheWinningCapture() throws Exception {
        GameHarness h = start();
        CheckersGame g = game(h);
        // White (the computer) has three captures; only taking (3,2) leaves black without a move.
        byte[][] b = board(new int[][] {{2, 1, 2}, {2, 5, 2}, {2, 7, 2}, {1, 4, 2}, {3, 2, 1}, {3, 6, 1}});
        g.board = b;
        // Taking (3,2) lands on (4,3).
        int win = CAPTURE | move(2, 1, 4, 3);
        int[] legal = allMoves(g, b, true);
        assertEquals(3, legal.length);
        // For each difficulty depth the test sets searchDepth, and sets maximizing to true for odd
        // depths.
        int[] depths = (int[]) GameHarness.field(CheckersGame.class, "difficultyDepths").get(null);
        for (int d = 0; d < depths.length; d++) {
            GameHarness.field(CheckersGame.class, "searchDepth").setInt(g, depths[d]);
            GameHarness.field(CheckersGame.class, "maximizing").setBoolean(g, depths[d] % 2 != 0);
            int chosen = search(g, b, legal)[0];
            // The packed moves are compared as hex so their fields show in a failure.
            assertEquals("difficulty " + d, Integer.toHexString(win), Integer.toHexString(legal[chosen]));
        }

        // A multi-jump goes on with the piece that jumped, though another can capture too: the
        // jump played is the first of the path the search chose.
        b = board(new int[][] {{2, 1, 2}, {3, 2, 1}, {2, 5, 2}, {3, 4, 1}, {3, 6, 1}, {7, 0, 1}});
        g.board = b;
        // White at (2,5) can jump (3,4) to (4,3) or (3,6) to (4,7).
        int[] jumps = movesFrom(g, b, 2, 5);
        assertEquals(2, jumps.length);
        int[] picked = search(g, b, jumps);
        int[][] root = ((int[][][]) GameHarness.read(g, "searchMoves"))[0];
        // The root entry the search chose is a path whose first step is the jump it returned.
        assertEquals(Integer.toHexString(root[picked[1]][0]), Integer.toHexString(jumps[picked[0]]));
    }

    /** The computer's search over legal, as state 1 leaves it: { index in legal, index in the root list }. */
    private static int[] search(CheckersGame g, byte[][] b, int[] legal) throws Exception {
        GameHarness.field(CheckersGame.class, "legalMoves").set(g, legal);
        call(g, "startSearch", new Class[] {byte[][].class, boolean.class, boolean.class, int.class, int.class,
            int.class}, b, true, true, 0, Integer.MIN_VALUE + 1, Integer.MAX_VALUE);
        int[] result = null;
        // continueSearch is stepped until searchDone, up to 200000 calls. Element 1 of its last
        // result indexes the root list, and getMoveSource maps that back to an index into legal.
        for (int i = 0; i < 200000 && !((Boolean) GameHarness.read(g, "searchDone")).booleanValue(); i++) {
            result = (int[]) call(g, "continueSearch", new Class[0]);
        }
        assertTrue(((Boolean) GameHarness.read(g, "searchDone")).booleanValue());
        int chosen = ((Integer) call(g, "getMoveSource", new Class[] {int.class}, result[1])).intValue();
        return new int[] {chosen, result[1]};
    }

    @Test
    public void saveRoundTripKeepsTheGameAndItsSettings() throws Exception {
        GameHarness h = start();
        CheckersGame g = game(h);
        byte[][] b = board(new int[][] {{5, 4, 1}, {4, 3, 2}, {0, 1, 4}, {7, 6, 3}});
        g.board = b;
        g.menuSelection = 0;
        g.difficulty = 2;
        g.startSide = 0;
        g.cursorRow = 3;
        g.cursorCol = 6;
        g.selRow = 5;
        g.selCol = 4;
        g.pieceSelected = true;
        // The statics flipped and gameLevel are set too, since the save carries them.
        CheckersGame.flipped = 1;
        GameConfig.gameLevel = 4;
        GameHarness.field(CheckersGame.class, "currentTurn").setByte(g, (byte) 1);
        GameHarness.field(CheckersGame.class, "nextState").setByte(g, (byte) 7);
        GameHarness.field(CheckersGame.class, "searchDepth").setInt(g, 4);
        GameHarness.field(CheckersGame.class, "firstStepDone").setBoolean(g, true);
        GameHarness.field(CheckersGame.class, "legalMoves").set(g, new int[] {CAPTURE | move(5, 4, 3, 2)});
        byte[] data = (byte[]) call(g, "serializeState", new Class[0]);
        assertNotNull(data);

        // The statics are changed before loading, so the asserts below prove the values come from
        // the data.
        CheckersGame.flipped = 0;
        GameConfig.gameLevel = 0;
        GameConfig.difficulty = 0;
        GameConfig.savedStartSide = 1;
        CheckersGame loaded = new CheckersGame(h.world);
        call(loaded, "deserializeState", new Class[] {byte[].class}, data);
        assertArrayEquals(b, loaded.board);
        assertEquals(1, CheckersGame.flipped);
        assertEquals(4, GameConfig.gameLevel);
        assertEquals(2, loaded.difficulty);
        assertEquals(2, GameConfig.difficulty);
        // Loading also writes the saved start side and difficulty back into GameConfig.
        assertEquals(0, GameConfig.savedStartSide);
        assertEquals(0, loaded.startSide);
        assertEquals(0, loaded.menuSelection);
        assertEquals(1, turn(loaded));
        assertEquals(3, loaded.cursorRow);
        assertEquals(6, loaded.cursorCol);
        assertEquals(5, loaded.selRow);
        assertEquals(4, loaded.selCol);
        assertTrue(loaded.pieceSelected);
        // moveSelected comes back false even though the other selection fields are restored.
        assertFalse(loaded.moveSelected);
        assertTrue(((Boolean) GameHarness.read(loaded, "firstStepDone")).booleanValue());
        assertEquals(4, ((Integer) GameHarness.read(loaded, "searchDepth")).intValue());
        assertArrayEquals(new int[] {CAPTURE | move(5, 4, 3, 2)}, (int[]) GameHarness.read(loaded, "legalMoves"));
        // The loaded game opens with its popup (state 20), then goes on where it was saved.
        assertEquals(20, ((Byte) GameHarness.read(loaded, "nextState")).intValue());
        // The saved nextState 7 is kept in pendingAction while the popup is shown.
        assertEquals(7, ((Byte) GameHarness.read(loaded, "pendingAction")).intValue());
    }
}
