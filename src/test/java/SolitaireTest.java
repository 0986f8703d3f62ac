import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Solitaire through the menu, the world and the keys, then its rules. */
public class SolitaireTest {

    /** A fresh program with no saves, showing the menu. */
    static GameHarness fresh() {
        GameHarness h = new GameHarness();
        h.tick();
        return h;
    }

    static SolitaireGame game(GameHarness h) {
        return (SolitaireGame) h.worldField("solitaire");
    }

    /** Main menu: Solitaire, then entry n of its list (New game, Continue, Quest, Tutorial). */
    static void solitaireEntry(GameHarness h, int n) {
        h.fire();
        for (int i = 0; i < n; i++) {
            h.down();
        }
        h.fire();
    }

    /** Ticks through the loading and closes the intro popup until the game is in play. */
    /** One step of play as a player who only closes popups: fire while one is open, else a tick. */
    static void fireOnPopupElseTick(GameHarness h) {
        if (Popups.instance.active) {
            h.fire();
        } else {
            h.tick();
        }
    }

    static SolitaireGame play(GameHarness h) {
        SolitaireGame g = game(h);
        for (int i = 0; i < 100 && (g.state != 5 || Popups.instance.active); i++) {
            fireOnPopupElseTick(h);
        }
        assertEquals(World.SOLITAIRE, h.shownScreen());
        assertEquals(5, g.state);
        return g;
    }

    static SolitaireGame newEasyGame(GameHarness h) {
        solitaireEntry(h, 0);
        h.fire();
        return play(h);
    }

    static SolitaireGame quest(GameHarness h, int level) {
        for (int i = 0; i < level; i++) {
            Progress.levels[i][2] = 10;
        }
        solitaireEntry(h, 2);
        for (int i = 0; i < level; i++) {
            h.down();
        }
        h.fire();
        SolitaireGame g = play(h);
        assertTrue(GameConfig.questMode);
        assertEquals(level, GameConfig.gameLevel);
        return g;
    }

    /** Cards as { suit, number, faceUp } triples. */
    static int[][] cards(int... v) {
        int[][] c = new int[v.length / 3][];
        for (int i = 0; i < c.length; i++) {
            c[i] = new int[] {v[3 * i], v[3 * i + 1], v[3 * i + 2]};
        }
        return c;
    }

    /** Face-up cards of one suit from number high down to low, over the cards given first. */
    static int[][] run(int suit, int high, int low, int... under) {
        int[][] c = new int[under.length / 3 + high - low + 1][];
        System.arraycopy(cards(under), 0, c, 0, under.length / 3);
        for (int n = high; n >= low; n--) {
            c[c.length - 1 - (n - low)] = new int[] {suit, n, 1};
        }
        return c;
    }

    static String show(int[][] cards) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < cards.length; i++) {
            s.append(cards[i][0]).append('.').append(cards[i][1]).append(cards[i][2] != 0 ? "+ " : "- ");
        }
        return s.toString().trim();
    }

    static String show(CardPile p) {
        int[][] c = new int[p.size()][];
        for (int i = 0; i < c.length; i++) {
            Card card = p.cardAt(i);
            c[i] = new int[] {card.suit, card.number, card.faceUp ? 1 : 0};
        }
        return show(c);
    }

    /** Stock | finished | the seven piles. */
    static String table(SolitaireGame g) {
        StringBuffer s = new StringBuffer(show(SolitaireGame.deck)).append(" | ").append(show(g.finished));
        for (int p = 0; p < 7; p++) {
            s.append(" | ").append(show(g.piles[p]));
        }
        return s.toString();
    }

    /** Pile 0: a face-down 10 under a 6-5 run; pile 1: a 7. The selection on pile 0's top card. */
    static void position(GameHarness h, SolitaireGame g) {
        g.piles[0].setCards(cards(1, 9, 0, 1, 5, 1, 1, 4, 1));
        g.piles[1].setCards(cards(1, 6, 1));
        h.right();
        h.left();
    }

    /** From pile 0's top card: raise the selection over the run, pick it up, drop it on pile 1. */
    static void moveRun(GameHarness h) {
        h.up();
        h.fire();
        h.right();
        h.fire();
    }

    @Test
    public void newGameDealsMovesARunAndDealsTheStock() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        for (int p = 0; p < 7; p++) {
            assertEquals(p + 1, g.piles[p].size());
            for (int i = 0; i <= p; i++) {
                assertEquals(i == p, g.piles[p].cardAt(i).faceUp);
                assertEquals(1, g.piles[p].cardAt(i).suit);
            }
        }
        assertEquals(24, SolitaireGame.deck.size());
        assertEquals(0, g.finished.size());

        position(h, g);
        h.up();
        h.up(); // the face-down card stops the selection
        assertEquals(1, SolitaireGame.selectedCard);
        h.fire();
        assertTrue(g.holdingCards);
        assertEquals("1.5+ 1.4+", show(g.moving));
        h.right();
        h.fire();
        assertFalse(g.holdingCards);
        assertEquals("1.6+ 1.5+ 1.4+", show(g.piles[1]));
        assertEquals("1.9+", show(g.piles[0])); // the card under the run turned up

        Card[] next = new Card[7];
        int[] sizes = new int[7];
        for (int p = 0; p < 7; p++) {
            next[p] = SolitaireGame.deck.cardAt(23 - p);
            sizes[p] = g.piles[p].size();
        }
        h.down(); // from the top card down to the stock
        assertTrue(g.dealMode);
        h.fire();
        assertEquals(17, SolitaireGame.deck.size());
        for (int p = 0; p < 7; p++) {
            assertEquals(sizes[p] + 1, g.piles[p].size());
            assertSame(next[p], g.piles[p].topCard());
            assertTrue(next[p].faceUp);
        }
    }

    @Test
    public void undoTakesBackAMoveAndAStockDeal() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        position(h, g);
        String start = table(g);
        h.fire();
        assertTrue(g.holdingCards);
        h.key(57); // cards held go back without a record
        assertFalse(g.holdingCards);
        assertEquals(start, table(g));
        assertEquals(0, g.undoHistory.size());

        moveRun(h);
        String moved = table(g);
        h.down();
        h.fire();
        assertEquals(17, SolitaireGame.deck.size());
        h.key(57);
        assertEquals(moved, table(g)); // the dealt cards back in the stock, face down, in order
        h.key(57);
        assertEquals(start, table(g)); // the run back, the card under it face down again
        h.key(57); // nothing left to undo
        assertEquals(start, table(g));
    }

    @Test
    public void continueRestoresTheGameFromTheRecordStore() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        position(h, g);
        String start = table(g);
        moveRun(h);
        String saved = table(g);
        h.leftSoftKey(); // Menu: saves and suspends
        assertEquals(World.MENU, h.shownScreen());
        h.fire(); // Resume
        assertEquals(World.SOLITAIRE, h.shownScreen());
        assertEquals(saved, table(g));
        h.leftSoftKey();

        GameHarness h2 = new GameHarness(true); // statics cleared; the save comes from the record store
        assertNotNull(GameConfig.saveData[4]);
        h2.tick();
        solitaireEntry(h2, 1); // Continue
        SolitaireGame g2 = play(h2);
        assertNotSame(g, g2);
        assertEquals(saved, table(g2));
        h2.key(57); // the history came back too
        assertEquals(start, table(g2));
    }

    @Test
    public void questTimedLevelFailsLayoutLevelLoadsAndWinsUndoLevelCountsDown() {
        GameHarness h = fresh();
        SolitaireGame g = quest(h, 0);
        assertTrue(g.timerEnabled);
        assertEquals(1200000L, g.timeLimit);
        h.leftSoftKey();
        assertNotNull(GameConfig.saveData[7]);
        h.fire(); // Resume
        g.elapsedTime = g.timeLimit - 60000;
        h.tick();
        assertEquals(5, g.state);
        g.elapsedTime = g.timeLimit;
        h.tick();
        assertTrue(g.gameFailed);
        assertEquals(7, g.state);
        assertTrue(Popups.instance.active);
        h.fire();
        h.fire();
        assertEquals(World.MENU, h.shownScreen());
        assertEquals(0, Progress.levels[0][2]);
        assertNull(GameConfig.saveData[7]);

        h = fresh();
        g = quest(h, 3);
        assertEquals(1, g.questType);
        assertFalse(g.timerEnabled);
        int[] levels = {3, 5, 10, 12};
        int[][][][] layouts = {SolitaireGame.partialLayoutA, SolitaireGame.partialLayoutB,
            SolitaireGame.partialLayoutC, SolitaireGame.partialLayoutD};
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                GameConfig.gameLevel = levels[i];
                g.initPartialLayout();
            }
            String expected = show(layouts[i][0]) + " | " + show(layouts[i][1]);
            for (int p = 0; p < 7; p++) {
                expected += " | " + show(layouts[i][2 + p]);
            }
            assertEquals("level " + levels[i], expected, table(g));
        }
        GameConfig.gameLevel = 3;
        for (int p = 0; p < 7; p++) {
            g.piles[p].clear();
        }
        g.piles[0].setCards(run(1, 12, 1));
        g.piles[1].setCards(cards(1, 0, 1));
        h.right();
        h.fire();
        h.left();
        h.fire(); // the last suit: the table is clear
        assertEquals(6, g.state);
        for (int i = 0; i < 30 && !Popups.instance.active; i++) {
            h.tick();
        }
        h.fire();
        h.fire();
        assertEquals(World.MENU, h.shownScreen());
        assertEquals(10, Progress.levels[3][2]);
        assertTrue(Popups.instance.active); // the menu tells of the level opened

        h = fresh();
        g = quest(h, 1);
        assertEquals(2, g.questType);
        assertEquals(10, g.undosLeft);
        g.undosLeft = 1;
        position(h, g);
        String start = table(g);
        moveRun(h);
        h.rightSoftKey(); // Undo
        assertEquals(0, g.undosLeft);
        assertEquals(start, table(g));
        h.left();
        moveRun(h);
        String moved = table(g);
        h.key(57);
        h.rightSoftKey(); // no Undo key now
        assertEquals(0, g.undosLeft);
        assertEquals(moved, table(g));
    }

    @Test
    public void tutorialPlaysItsScriptsToTheEnd() {
        GameHarness h = fresh();
        solitaireEntry(h, 3);
        SolitaireGame g = game(h);
        int most = 0;
        for (int i = 0; i < 5000 && h.shownScreen() != World.MENU; i++) {
            if (g.finished != null) {
                most = Math.max(most, g.finished.size());
            }
            fireOnPopupElseTick(h);
        }
        assertEquals(World.MENU, h.shownScreen());
        assertEquals(17, g.tutorialStep);
        assertEquals("suits the scripted moves complete", 52, most);
        assertFalse(g.holdingCards);
        assertEquals(0, SolitaireGame.deck.size());
        assertNull(GameConfig.saveData[4]); // no game to continue
    }

    @Test
    public void touchPicksUpDropsDealsAndClosesThePopup() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        position(h, g);
        g.piles[2].clear();
        int x0 = g.piles[0].x + 5;
        int x1 = g.piles[1].x + 5;
        int x2 = g.piles[2].x + 5;
        h.drag(x0, 20, x1, 20); // press on the 6 of pile 0 (card 1), release on pile 1
        assertEquals("1.6+ 1.5+ 1.4+", show(g.piles[1]));
        assertEquals("1.9+", show(g.piles[0]));

        h.tap(130, 190); // the stock, with pile 2 empty: refused
        assertEquals(24, SolitaireGame.deck.size());
        assertTrue(Popups.instance.active);
        h.tap(88, 100);
        assertFalse(Popups.instance.active);

        h.tap(x1, 40); // pile 1's top card
        assertTrue(g.holdingCards);
        assertEquals("1.4+", show(g.moving));
        h.tap(x0, 20); // onto a 10: not allowed, back to pile 1
        assertFalse(g.holdingCards);
        assertEquals("1.6+ 1.5+ 1.4+", show(g.piles[1]));
        h.tap(x1, 20); // the 6-5 run
        h.tap(x2, 20); // onto the empty pile
        assertEquals("1.5+ 1.4+", show(g.piles[2]));
        h.tap(x0, 150); // below pile 0's one card: the hand moves there, nothing is picked up
        assertFalse(g.holdingCards);
        h.fire(); // and the keys go on from its top card
        assertEquals("1.9+", show(g.moving));
        h.fire();
        h.tap(160, 190);
        assertEquals(17, SolitaireGame.deck.size());
    }

    @Test
    public void runsMoveOntoOneHigherAndKingsOnlyOntoEmptyPiles() {
        SolitaireGame g = new SolitaireGame();
        CardPile src = new CardPile(0, 0, 0);
        CardPile dst = new CardPile(0, 0, 1);
        src.setCards(cards(1, 12, 1, 1, 11, 1));
        assertTrue(g.canMoveSequence(src, dst));
        src.setCards(cards(1, 5, 1, 1, 4, 1));
        assertTrue(g.canMoveSequence(src, dst));
        int[][] tops = {{0, 6, 1}, {1, 6, 0}, {1, 7, 1}, {1, 5, 1}, {1, 4, 1}};
        boolean[] legal = {true, false, false, false, false};
        for (int i = 0; i < tops.length; i++) {
            dst.setCards(new int[][] {{1, 9, 1}, tops[i]});
            assertEquals(show(dst), legal[i], g.canMoveSequence(src, dst));
        }

        CardPile p = new CardPile(0, 0, 0);
        p.setCards(cards(1, 9, 0, 1, 6, 1, 0, 5, 1, 0, 4, 1));
        assertTrue(g.isRun(p, 1, false)); // mixed suits may be picked up
        assertFalse(g.isRun(p, 1, true)); // but are no finished suit
        assertTrue(g.isRun(p, 2, true));
        assertFalse(g.isRun(p, 0, false)); // face down
        assertFalse(g.isRun(p, 4, false)); // past the top
        p.setCards(cards(1, 6, 1, 1, 4, 1));
        assertFalse(g.isRun(p, 0, false));
        p.setCards(cards(1, 4, 1, 1, 5, 1));
        assertFalse(g.isRun(p, 0, false));
        p.setCards(cards(1, 6, 1, 1, 5, 0));
        assertFalse(g.isRun(p, 0, false));
    }

    @Test
    public void aFullSuitLeavesTheTableAndUndoPutsItBack() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        g.piles[0].setCards(run(1, 12, 1, 1, 3, 0));
        g.piles[1].setCards(cards(1, 7, 1, 1, 0, 1));
        h.right();
        String start = table(g);
        h.fire();
        h.left();
        h.fire();
        assertEquals(show(run(1, 12, 0)), show(g.finished));
        assertEquals("1.3+", show(g.piles[0]));
        assertTrue(Popups.instance.active); // "Suit complete! 3 to go."
        h.fire();
        assertFalse(Popups.instance.active);
        h.key(57); // the flip, the finished suit and the move that made it
        assertEquals(start, table(g));

        int[][] mixed = run(1, 12, 1);
        mixed[5][0] = 0;
        g.piles[0].setCards(mixed);
        h.right();
        h.fire();
        h.left();
        h.fire();
        assertEquals(13, g.piles[0].size());
        assertEquals(0, g.finished.size());
        assertFalse(Popups.instance.active);

        // the last card of the stock deals the ace to pile 0 alone
        g.piles[0].setCards(run(1, 12, 1));
        SolitaireGame.deck.setCards(cards(1, 0, 0));
        h.right();
        h.left();
        String beforeDeal = table(g);
        h.down();
        h.fire();
        assertEquals(13, g.finished.size());
        assertEquals(0, g.piles[0].size());
        assertFalse(g.dealMode);
        h.fire();
        h.key(57);
        assertEquals(beforeDeal, table(g));
    }

    @Test
    public void saveAndLoadRoundTripAndRefuseABrokenSave() {
        GameHarness h = fresh();
        SolitaireGame g = newEasyGame(h);
        position(h, g);
        moveRun(h);
        h.right();
        h.fire(); // holding pile 2's top card
        g.elapsedTime = 123456;
        g.undosLeft = 3;
        String saved = table(g) + " " + show(g.moving) + " " + state(g);
        g.storeSave();
        byte[] data = GameConfig.saveData[GameConfig.saveSlot];

        g.startGame(4, 99);
        assertTrue(g.loadGame());
        assertEquals(saved, table(g) + " " + show(g.moving) + " " + state(g));

        byte[] cut = new byte[data.length - 5];
        System.arraycopy(data, 0, cut, 0, cut.length);
        GameConfig.saveData[GameConfig.saveSlot] = cut;
        g.undosLeft = 7;
        g.piles[0].clear();
        String now = table(g) + " " + state(g);
        assertFalse(g.loadGame());
        assertEquals(now, table(g) + " " + state(g)); // nothing taken from a broken save
        GameConfig.saveData[GameConfig.saveSlot] = null;
        assertFalse(g.loadGame());
        GameConfig.saveData[GameConfig.saveSlot] = new byte[3];
        g.loadPending = true;
        g.startGame(1, 5); // a broken save to continue: a new deal
        assertEquals(24, SolitaireGame.deck.size());
        assertEquals(7, g.piles[6].size());

        for (int i = 0; i < 130; i++) {
            g.pushFlip(i % 7);
        }
        g.storeSave();
        assertTrue(g.loadGame());
        assertEquals(127, g.undoHistory.size()); // the newest 127 records
        assertEquals(7, g.undosLeft);
    }

    static String state(SolitaireGame g) {
        return GameConfig.gameLevel + " " + g.questType + " " + g.timerEnabled + " " + g.timeLimit + " " + g.elapsedTime
            + " " + SolitaireGame.selectedPile + " " + SolitaireGame.selectedCard + " " + g.dealMode + " "
            + g.holdingCards + " " + g.sourcePile + " " + g.undoHistory.size() + " " + g.undosLeft;
    }

    @Test
    public void pileFansAboveTheStockAndHitsTheCardUnderAPoint() {
        new GameHarness(); // the world sets CardPile.screenHeight
        int bottom = CardPile.screenHeight;
        CardPile p = new CardPile(3, 5, 0);
        assertEquals(0, p.indexAt(5 + 44));
        assertEquals(-1, p.indexAt(5 + 45));
        SolitaireGame.selectedPile = 0;
        int[] sizes = {13, 14, 20, 30};
        for (int s = 0; s < sizes.length; s++) {
            int size = sizes[s];
            int[][] c = new int[size][];
            for (int i = 0; i < size; i++) {
                c[i] = new int[] {1, i % 13, 1};
            }
            p.setCards(c);
            // the budget keeps one fanned card each side of the focus; focus on card 0 or 1
            // fans more and is left out here
            for (int focus = 2; focus < size; focus++) {
                SolitaireGame.selectedCard = focus;
                String at = size + " cards, focus " + focus;
                int top = p.cardY(size - 1);
                assertTrue(at + ": bottom " + (top + 44), top + 44 <= bottom);
                for (int i = 0; i < size; i++) {
                    int y = p.offsetOf(i);
                    assertEquals(at, i, p.indexAt(y));
                    if (i > 0) {
                        assertTrue(at, y > p.offsetOf(i - 1));
                        assertEquals(at, i - 1, p.indexAt(y - 1));
                    }
                }
                if (size > 13 && focus < size - 1) {
                    assertEquals(at, 11, p.offsetOf(focus + 1) - p.offsetOf(focus));
                }
                assertEquals(at, size - 1, p.indexAt(top + 43));
                assertEquals(at, -1, p.indexAt(top + 44));
            }
        }
    }
}
